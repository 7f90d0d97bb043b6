/*
 * Shows the players picked so far for one position tab at a time, keeps the per-position counts
 * and the budget header current, and reveals the play button only when every position meets its
 * minimum and the budget is above zero. Players live in a static list that survives between
 * instances and is fetched from the server only when it is empty; counts live in static
 * numFichados and the budget in ConfMenuFrg_New's static fields. onCreate wires the views and the
 * adapter, then each onResume recounts, rebuilds the list for currentTab and revalidates. Removing
 * a row returns its getClausula() amount to the budget, and play finishes the activity with the
 * selected IDs as a result extra.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonAct;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Jugador;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfListaFrg_New extends CommonAct {

	/**
	 * currentTab is the tab index 0–3 whose players are listed; nextTab only holds the index
	 * parsed in oclTab before the swap.
	 */
	public static int currentTab = -1, nextTab = -1;
	/**
	 * Static, so the loaded players and their selected flags outlive this activity; cargarMetodos
	 * fetches only when the list is null or empty.
	 */
	public static ArrayList<Jugador> jugadores = new ArrayList<Jugador>();
	/**
	 * Counter views of the four tabs in position order; oclTab indexes this with currentTab and
	 * nextTab, and their tags must hold the matching index.
	 */
	private static int[] idTabs = { R.id.conf_listafrg_num_gk, R.id.conf_listafrg_num_df, R.id.conf_listafrg_num_mf, R.id.conf_listafrg_num_ff };
	/**
	 * Minimum players per position, indexed 0–3 in the same order as idTabs, bgTabs,
	 * nombresPosicion, bgs, numFichados and imgSlide[0..3]; 2+5+5+3 means a valid squad has at
	 * least 15 players.
	 */
	public final static int[] min = { 2, 5, 5, 3 };
	/**
	 * Selected players per position index 0–3; static, reduced here when a row is removed and read
	 * by actualizarFichados and validarPlantilla.
	 */
	public static int[] numFichados = new int[4];
	private static int totalFichados = 0;

	private boolean isSlideHidden = true;
	/**
	 * Per tab, element 0 is the background given to the tab being opened and element 1 the one
	 * given to the tab being left.
	 */
	private final int[][] bgTabs = { { R.drawable.menu_goalkepper_on, R.drawable.menu_goalkepper_off }, { R.drawable.menu_defense_on, R.drawable.menu_defense_off }, { R.drawable.menu_midfielder_on, R.drawable.menu_midfielder_off }, { R.drawable.menu_forward_on, R.drawable.menu_forward_off } };
	private SeccionAdapter adapter = null;
	/**
	 * Plural position labels, filled from Lang in cargarNombresPosicion and used in the search row
	 * text.
	 */
	private final String[] nombresPosicion = { "", "", "", "" };
	/**
	 * Only slots 0–4 are filled by cargarImgSlide: 0–3 are the per-position checks and 4 is the
	 * budget check.
	 */
	private ImageView[] imgSlide = new ImageView[7];
	private final int[] bgs = { R.drawable.bt_row_goalkepper_off, R.drawable.bt_row_defense_off, R.drawable.bt_row_midfielder_off, R.drawable.bt_row_forward_off };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conf_listafrg);

		// Statistics Engine
		FlurryAgent.onPageView();
		// Logged as a timed event; onStop ends it using the same name string.
		FlurryAgent.logEvent("Activity: " + this.getLocalClassName(), true);

		// currentTab is static and is reset on every creation, because populateList indexes
		// nombresPosicion, min and bgs with it during onResume.
		currentTab = 0;
		actualizarTextosConfLista();
		((TextView) findViewById(R.id.inc_cabecera_login_tv_presupuesto)).setText(Functions.formatearNumero(ConfMenuFrg_New.presupuesto));
		((TextView) findViewById(R.id.inc_cabecera_login_tv_escudos)).setText(Functions.formatearNumero(ConfMenuFrg_New.escudos));

		// Must run before onResume, because populateList needs adapter and nombresPosicion, and
		// validarPlantilla needs imgSlide filled.
		cargarMetodos();
		cargarPublicidad();

	} // oncreate

	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this.getApplicationContext()));
		FlurryAgent.setContinueSessionMillis(30000L);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// A failure starting the session is printed and ignored, so the activity still starts.
		try {
			FlurryAgent.onStartSession(this.getApplicationContext(), Config.FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Activity: " + this.getLocalClassName());
		FlurryAgent.onEndSession(getApplicationContext());
		super.onStop();
	}

	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so counts, list, header and requirement checks
		// are recomputed from the shared static state each time.
		actualizarFichados();
		validarPlantilla();
	}

	private void cargarMetodos() {

		cargarCabeceraTienda();
		((TextView) findViewById(R.id.conf_listafrg_bt_jugar)).setOnClickListener(oclJugar);
		((TextView) findViewById(R.id.login_btn_atras)).setOnClickListener(ocl_atras);
		((RelativeLayout) findViewById(R.id.slide)).setOnClickListener(ocl_slide);
		adapter = new SeccionAdapter();
		((ListView) findViewById(R.id.lista)).setAdapter(adapter);
		cargarNombresPosicion();
		cargarImgSlide();
		cargarOCLTab();
		// Loads the shield image for Config.config_id_equipo_master, built from the CDN base URL,
		// into the header ImageView.
		ImageDownloader.setImageCache(Config.config_cdn_base_url + "mobile.shield_" + Config.config_id_equipo_master, "shield_" + Config.config_id_equipo_master, (ImageView) findViewById(R.id.inc_cabecera_login_iv_escudo), 1, null);
		if (jugadores == null || (jugadores.isEmpty())) {
			jugadores = new ArrayList<Jugador>();
			loadJugadores();
		}

	} // cargarMetodos

	private void cargarNombresPosicion() {
		nombresPosicion[0] = Lang.get("plantilla_conf", "posicion_plural_gk");
		nombresPosicion[1] = Lang.get("plantilla_conf", "posicion_plural_df");
		nombresPosicion[2] = Lang.get("plantilla_conf", "posicion_plural_mf");
		nombresPosicion[3] = Lang.get("plantilla_conf", "posicion_plural_fw");
	}

	private void loadJugadores() {
		final Runnable jugadoresRun = new Runnable() {
			@Override
			public void run() {

				// Runs with the server response: unless isErrorManager() reports an error, it
				// reads datos.jugadores from the inherited receivedData and appends one Jugador
				// per element to the static list.
				if (!isErrorManager()) {

					JSONArray array_jug = receivedData.optJSONObject("datos").optJSONArray("jugadores");
					Jugador j;
					for (int i = 0; i < array_jug.length(); i++) {
						j = new Jugador(array_jug.optJSONObject(i));
						jugadores.add(j); // Add to the list of players
					}
				}
			}
		};

		ConnectToServerAsyncTask jugadoresAT = new ConnectToServerAsyncTask();
		jugadoresAT.execute(new Connect_Holder("plantilla_equipo_personalizado.php", null, Connect_Holder.MODE_ACTIVITY, null, jugadoresRun));
	}

	private void cargarOCLTab() {
		findViewById(R.id.conf_listafrg_num_gk).setOnClickListener(oclTab);
		findViewById(R.id.conf_listafrg_num_df).setOnClickListener(oclTab);
		findViewById(R.id.conf_listafrg_num_mf).setOnClickListener(oclTab);
		findViewById(R.id.conf_listafrg_num_ff).setOnClickListener(oclTab);
	}

	private void actualizarTextosConfLista() {
		((TextView) findViewById(R.id.login_btn_atras)).setText(Lang.get("comun", "atras"));
		((TextView) findViewById(R.id.conf_listafrg_tit_total)).setText(Lang.get("plantilla_conf", "total"));
		((TextView) findViewById(R.id.conf_listafrg_txt_requisitos)).setText(Lang.get("comun", "requisitos"));
		((TextView) findViewById(R.id.conf_listafrg_bt_jugar)).setText(Lang.get("plantilla_conf", "comenzar_a_jugar"));
		((TextView) findViewById(R.id.inc_conf_wizard_slide_minimo_gk)).setText(Lang.get("plantilla_conf", "requisito_porteros"));
		((TextView) findViewById(R.id.inc_conf_wizard_slide_minimo_df)).setText(Lang.get("plantilla_conf", "requisito_defensas"));
		((TextView) findViewById(R.id.inc_conf_wizard_slide_minimo_mf)).setText(Lang.get("plantilla_conf", "requisito_centrocampistas"));
		((TextView) findViewById(R.id.inc_conf_wizard_slide_minimo_ff)).setText(Lang.get("plantilla_conf", "requisito_delanteros"));
		((TextView) findViewById(R.id.inc_conf_wizard_slide_pres_positivo)).setText(Lang.get("plantilla_conf", "presupuesto_positivo"));

	}

	/**
	 * Rebuilds the visible list for currentTab: the adapter is emptied, refilled from jugadores by
	 * add() and redrawn; then the container is emptied and given one search row whose labels,
	 * minimum and background are picked by the same tab index.
	 */
	private void populateList() {
		// limpio el adaptador

		adapter.clear();
		adapter.add();
		adapter.notifyDataSetChanged();

		// AÑADO EL CONTROL DE COMPRA

		((LinearLayout) findViewById(R.id.cnfl_container)).removeAllViews();
		LayoutInflater inflate = LayoutInflater.from(this.getApplicationContext());

		// Passing the container as parent with attachToRoot false gives the row its layout params,
		// and the later addView attaches it.
		View view = inflate.inflate(R.layout.item_conf_plantilla_frg_jugtype, (LinearLayout) findViewById(R.id.cnfl_container), false);
		((TextView) view.findViewById(R.id.cfct_txt1)).setText(Lang.get("plantilla_conf", "buscar") + " " + nombresPosicion[currentTab]);
		((TextView) view.findViewById(R.id.cfct_txt2)).setText("(" + Lang.get("plantilla_conf", "minimo") + " " + min[currentTab] + " " + nombresPosicion[currentTab] + ")");
		((LinearLayout) view.findViewById(R.id.cfct_bg)).setBackgroundResource(bgs[currentTab]);
		((LinearLayout) view.findViewById(R.id.cfct_bg)).setOnClickListener(oclBuscar);
		((LinearLayout) findViewById(R.id.cnfl_container)).addView(view);
	}

	private void actualizarFichados() {
		// Example: counts {2, 5, 5, 3} give a total of 15, the smallest squad that passes the
		// per-position minimums.
		totalFichados = numFichados[0] + numFichados[1] + numFichados[2] + numFichados[3];
		((TextView) findViewById(R.id.conf_listafrg_txt_total)).setText(totalFichados + "");
		((TextView) findViewById(R.id.conf_listafrg_num_gk)).setText("x" + numFichados[0]);
		((TextView) findViewById(R.id.conf_listafrg_num_df)).setText("x" + numFichados[1]);
		((TextView) findViewById(R.id.conf_listafrg_num_mf)).setText("x" + numFichados[2]);
		((TextView) findViewById(R.id.conf_listafrg_num_ff)).setText("x" + numFichados[3]);

		((TextView) findViewById(R.id.inc_cabecera_login_tv_presupuesto)).setText(Functions.formatearNumero(ConfMenuFrg_New.presupuesto));
		((TextView) findViewById(R.id.inc_cabecera_login_tv_escudos)).setText(Functions.formatearNumero(ConfMenuFrg_New.escudos));
		// Called last, so every count change also rebuilds the list for the current tab.
		populateList();
	}

	/**
	 * Returns true only if every position reaches its minimum and the budget is positive, flipping
	 * each check image as it goes. Example: counts {2, 5, 4, 3} fail at index 2 (4 < 5), so the
	 * play container is hidden even if the others pass.
	 */
	public boolean validarPlantilla() {
		boolean valida = true;
		for (int i = 0; i < numFichados.length; i++) {

			if (numFichados[i] < min[i]) {
				valida = false;
				imgSlide[i].setImageResource(R.drawable.requirements_no);
			} else {
				imgSlide[i].setImageResource(R.drawable.requirements_ok);
			}
		}
		// valida el presupuesto positivo
		if (ConfMenuFrg_New.presupuesto <= 0) {
			imgSlide[4].setImageResource(R.drawable.requirements_no);
			valida = false;
		} else {
			imgSlide[4].setImageResource(R.drawable.requirements_ok);
		}

		if (valida) {
			findViewById(R.id.conf_listafrg_ll_jugar).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.conf_listafrg_ll_jugar).setVisibility(View.GONE);
		}

		return valida;
	}

	private void cargarImgSlide() {

		imgSlide[0] = (ImageView) findViewById(R.id.slide_chk1);
		imgSlide[1] = (ImageView) findViewById(R.id.slide_chk2);
		imgSlide[2] = (ImageView) findViewById(R.id.slide_chk3);
		imgSlide[3] = (ImageView) findViewById(R.id.slide_chk4);
		imgSlide[4] = (ImageView) findViewById(R.id.slide_chk5);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Rows are Holder snapshots of the selected jugadores of the current tab; pos in each Holder
	 * links the row back to its index in jugadores.
	 */
	private class SeccionAdapter extends BaseAdapter {
		// Adapter Class

		private ArrayList<Holder> list = new ArrayList<Holder>();

		public SeccionAdapter() {

		}

		public void clear() {
			list.clear();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Holder getItem(int position) {

			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return list.get(position).id_jugador;
		}

		/**
		 * Drops every row whose pos matches the jugadores index, then redraws the ListView.
		 */
		private void delete(int pos) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).pos == pos) {
					list.remove(i);
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Listener
		 */
		private View.OnClickListener oclEliminar = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the Holder.pos set in getView, that is the index into jugadores, not
				// the row number in the list.
				int pos = Integer.parseInt(v.getTag().toString());
				jugadores.get(pos).setSelected(false);
				// The row belongs to the open tab, so that tab's counter is the one reduced.
				numFichados[currentTab]--;
				// presupuesto real
				ConfMenuFrg_New.presupuesto += jugadores.get(pos).getClausula();
				// quitar del presupuesto comprado
				ConfMenuFrg_New.presupuesto_comprado -= jugadores.get(pos).getClausula();
				// Example: with presupuesto 70,000, presupuesto_comprado 30,000 and a clausula of
				// 5,000, the result is 75,000 and 25,000, so their sum stays 100,000, matching
				// refreshCabecera's server value minus the amount bought.
				delete(pos);
				// actualizarFichados redraws counts and rebuilds the list; validarPlantilla then
				// updates the checks and the play button.
				actualizarFichados();
				validarPlantilla();
			}
		};

		private class ViewHolder {
			TextView iccj_coste, iccj_boton, iccj_equipo, iccj_nombre, iccj_pos_lista;
			ImageView iccj_cara, iccj_camis;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			Holder h = list.get(pos);
			ViewHolder vh;
			// Rows are recycled: the ViewHolder kept in the view's tag spares repeated lookups,
			// and the remove listener is attached only once per inflated view.
			if (view == null) {
				LayoutInflater inflate = LayoutInflater.from(getApplicationContext());
				view = inflate.inflate(R.layout.item_conf_plantilla_frg, parent, false);
				vh = new ViewHolder();
				vh.iccj_boton = (TextView) view.findViewById(R.id.item_conf_plantilla_frg_bt_comprar);
				vh.iccj_nombre = (TextView) view.findViewById(R.id.item_conf_plantilla_frg_nombre_jugador);
				vh.iccj_coste = (TextView) view.findViewById(R.id.item_conf_plantilla_frg_coste);
				vh.iccj_equipo = (TextView) view.findViewById(R.id.item_conf_plantilla_frg_equipo);
				vh.iccj_boton = (TextView) view.findViewById(R.id.item_conf_plantilla_frg_bt_comprar);
				vh.iccj_cara = (ImageView) view.findViewById(R.id.item_conf_plantilla_frg_cara);
				vh.iccj_camis = (ImageView) view.findViewById(R.id.item_conf_plantilla_frg_camis);
				vh.iccj_pos_lista = (TextView) view.findViewById(R.id.item_conf_plantilla_frg_id_jug);
				vh.iccj_boton.setOnClickListener(oclEliminar);

				view.setTag(vh);

			} else {
				vh = (ViewHolder) view.getTag();
			}
			vh.iccj_nombre.setText(h.nombre);
			vh.iccj_equipo.setText(h.equipo_real);
			vh.iccj_coste.setText(Functions.formatearNumero(h.coste));
			vh.iccj_boton.setText(Lang.get("comun", "btn_eliminar"));
			// Set on every bind so that a recycled button points at the player it now shows.
			vh.iccj_boton.setTag(h.pos);
			vh.iccj_pos_lista.setText(h.pos + "");
			// For posicion 1 the second image key is the team ID prefixed with "pt_"; other
			// positions pass the bare team ID.
			if (h.posicion == 1) {
				ImageDownloader.setCaraCamiseta(vh.iccj_cara, vh.iccj_camis, h.id_jugador + "", "pt_" + h.id_equipo_real, h.id_equipo_real, null);
			} else {
				ImageDownloader.setCaraCamiseta(vh.iccj_cara, vh.iccj_camis, h.id_jugador + "", h.id_equipo_real + "", h.id_equipo_real, null);
			}

			return view;
		}

		/**
		 * Appends to the current rows, so callers clear first; nothing is added when jugadores is
		 * null or empty.
		 */
		public void add() {

			if (jugadores == null || (jugadores.size() == 0)) {
				// no hay array no hago nada
			} else {
				for (int i = 0; i < jugadores.size(); i++) {
					// si es el mismo tipo
					if (jugadores.get(i).getPosicion() == (currentTab + 1)) {
						if (jugadores.get(i).isSelected()) {
							Holder h = new Holder();
							h.pos = i;
							h.id_jugador = jugadores.get(i).getIdJugador();
							h.nombre = jugadores.get(i).getNombre();
							h.coste = jugadores.get(i).getClausula();
							h.posicion = jugadores.get(i).getPosicion();
							h.equipo_real = Functions.getNombreEquipo((jugadores.get(i).getIdEquipoReal()));
							h.id_equipo_real = jugadores.get(i).getIdEquipoReal();
							list.add(h);
						}
					}

				}
			}
		}

		/**
		 * Copy of the fields a row shows, plus pos, the player's index in jugadores.
		 */
		private class Holder {
			int id_jugador;
			int coste;
			int posicion;
			int id_equipo_real;
			String nombre;
			String equipo_real;
			int pos;
		}

	}

	@Override
	public void refreshCabecera(JSONObject rD) {
		// Does nothing when the response is null or has no usuario object.
		if (rD == null || (rD.optJSONObject("usuario") == null)) {
			// nothing to do
		} else {
			Functions.myLog("Update", "We have update the header. Nice job!");
			// The header budget is the server amount minus what has been bought here; example:
			// server 100,000 and bought 30,000 show 70,000.
			ConfMenuFrg_New.presupuesto = rD.optJSONObject("usuario").optInt("presupuesto") - ConfMenuFrg_New.presupuesto_comprado;
			ConfMenuFrg_New.escudos = rD.optJSONObject("usuario").optInt("escudos");
			((TextView) findViewById(R.id.inc_cabecera_login_tv_presupuesto)).setText(Functions.formatearNumero(ConfMenuFrg_New.presupuesto));
			((TextView) findViewById(R.id.inc_cabecera_login_tv_escudos)).setText(Functions.formatearNumero(rD.optJSONObject("usuario").optInt("escudos")));

		}
	}

	private View.OnClickListener oclJugar = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Builds a post parameter of quoted IDs of every selected player; example: selected
			// IDs 7 and 12 give jugadores={"jugadores":["7","12"]}.
			String postJugadores = "jugadores={\"jugadores\":[";
			for (int i = 0; i < jugadores.size(); i++) {
				if (jugadores.get(i).isSelected()) {
					// != compares references: until an ID is appended the variable still holds the
					// same literal, so the first ID gets no leading comma, and each concatenation
					// makes a new String, so later IDs get one.
					if (postJugadores != "jugadores={\"jugadores\":[") {
						postJugadores += ",\"" + jugadores.get(i).getIdJugador() + "\"";
					} else {
						postJugadores += "\"" + jugadores.get(i).getIdJugador() + "\"";
					}
				}
			}

			postJugadores += "]}";
			Functions.myLog("CrearEquipoPost: " + postJugadores);
			Intent resultIntent = new Intent();
			resultIntent.putExtra("jugadores", postJugadores);
			// The caller receives RESULT_FIRST_USER with the string under the extra key
			// "jugadores".
			setResult(RESULT_FIRST_USER, resultIntent);
			finish();
		}
	};

	private View.OnClickListener ocl_atras = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener ocl_slide = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// isSlideHidden starts true, so the first tap plays confslide_out and each later tap
			// alternates.
			if (isSlideHidden) {
				((RelativeLayout) findViewById(R.id.slide)).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.confslide_out));
			} else {
				((RelativeLayout) findViewById(R.id.slide)).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.confslide_in));
			}

			isSlideHidden = !isSlideHidden;
		}
	};

	private View.OnClickListener oclTab = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tapped counter's tag, parsed as an int, is the new tab index 0–3.
			nextTab = Integer.parseInt(v.getTag().toString());
			// The tab being left gets its off background before the new tab gets its on background
			// and becomes current.
			findViewById(idTabs[currentTab]).setBackgroundResource(bgTabs[currentTab][1]);
			findViewById(idTabs[nextTab]).setBackgroundResource(bgTabs[nextTab][0]);
			currentTab = nextTab;
			populateList();
		}
	}; // oclTab

	private View.OnClickListener oclBuscar = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(ConfListaFrg_New.this, ConfBuscarFrg_New.class);
			startActivity(i);
		}
	}; // oclBuscar

	/**
	 * Each of the two header counters has three click targets: budget ones open the shop, shield
	 * ones open EscudosFrg.
	 */
	private void cargarCabeceraTienda() {
		((TextView) findViewById(R.id.login_btn_sumar_dinero)).setOnClickListener(oclMasDinero);
		((TextView) findViewById(R.id.inc_cabecera_login_tv_presupuesto)).setOnClickListener(oclMasDinero);
		((ImageView) findViewById(R.id.inc_cabecera_login_iv_mas_dinero)).setOnClickListener(oclMasDinero);
		((ImageView) findViewById(R.id.inc_cabecera_login_mas_escudos)).setOnClickListener(oclMasEscudos);
		((TextView) findViewById(R.id.inc_cabecera_login_tv_escudos)).setOnClickListener(oclMasEscudos);
		((TextView) findViewById(R.id.login_btn_sumar_escudos)).setOnClickListener(oclMasEscudos);
	}

	private View.OnClickListener oclMasDinero = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// Static settings on TiendaComprarFrg are set before the fragment is created and
			// added.
			TiendaComprarFrg.modo = 0;
			TiendaComprarFrg.login = true;
			fragmentTransaction.add(R.id.realtabcontent, new TiendaComprarFrg());
			// On the back stack, so Back removes the added fragment instead of leaving the
			// activity.
			fragmentTransaction.addToBackStack(null);
			// Commit the transaction
			fragmentTransaction.commit();
		}
	};

	private View.OnClickListener oclMasEscudos = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// Added into the same realtabcontent container and back stack as the shop fragment.
			fragmentTransaction.add(R.id.realtabcontent, new EscudosFrg());
			fragmentTransaction.addToBackStack(null);
			// Commit the transaction
			fragmentTransaction.commit();
		}
	};

} // class
