/*
 * Drives a screen for picking players into a squad, one position at a time. It lists unpicked
 * players from the shared ConfListaFrg_New.jugadores whose position matches
 * ConfListaFrg_New.currentTab, filtered by league, team, name and price bucket. onResume and every
 * context-menu choice rebuild the list through populateList, which sorts jugadores in place and
 * then fills SeccionAdapter. Tapping a row's buy button marks the player selected, moves its
 * clause from ConfMenuFrg_New.presupuesto into presupuesto_comprado, and refreshes the header and
 * the requirement icons. The filters and sort order are static and package-private, so other
 * classes in the package can change them between visits.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Jugador;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * Activity that shows the player list for the current position, with filter pickers, a
 * requirements slide and shop shortcuts in the header.
 */
public class ConfBuscarFrg_New extends CommonAct {

	/**
	 * Tag of the view whose context menu is open: 1 for league, 2 for team. onContextItemSelected
	 * reads it to decide which filter to set, then resets it to 0.
	 */
	private static int contextMenuSeleccionado = -1;

	/**
	 * League filter, compared with Functions.getPaisDeEquipo of each player's real team; -1, the
	 * id of the "any" menu item, switches it off.
	 */
	static int filtroLiga = -1;

	/**
	 * Team filter, compared with the player's getIdEquipoReal; -1 switches it off.
	 */
	static int filtroEquipo = -1;

	/**
	 * Name filter, matched as a substring of the lower-cased player name, so it must already be
	 * lower case to match names with capitals.
	 */
	static String filtroNombre = "";

	/**
	 * Index into rangoPrecios, from 0 to 4; -1 switches the price filter off.
	 */
	static int filtroPrecio = -1;

	/**
	 * Sort order applied before the list is built: 0 sorts by name, 1 by clause with the highest
	 * first, and any other value keeps the current order of jugadores.
	 */
	static int ordenLista = 0;

	/**
	 * Scratch flags, one per filter in the order league, team, name, price; populateList sets each
	 * to 1 or 0 and sums them to pick the branch in filtrar.
	 */
	private static int[] filtros = new int[4];

	/**
	 * Requirement icons on the slide: entries 0 to 3 show whether each position meets its minimum,
	 * and entry 4 shows whether the budget is not negative.
	 */
	private final ImageView[] imgSlide = new ImageView[5];

	/**
	 * Price buckets as {lower, upper}; a clause matches only when strictly between them, so bucket
	 * 1 accepts 7,000,000 but not 6,000,000 or 10,000,000.
	 */
	public final int[][] rangoPrecios = {{0, 5000000}, {6000000, 10000000}, {11000000, 20000000}, {21000000, 30000000}, {30000000, 1000000000}};

	/**
	 * Position titles, built from Lang when the activity is created and indexed by currentTab like
	 * bgs.
	 */
	private final String[] nombresPosicion = new String[]{Lang.get("plantilla_conf", "nota_posicion1"), Lang.get("plantilla_conf", "nota_posicion2"), Lang.get("plantilla_conf", "nota_posicion3"), Lang.get("plantilla_conf", "nota_posicion4")};

	/**
	 * Indexed by ConfListaFrg_New.currentTab, as is nombresPosicion, so currentTab must be between
	 * 0 and 3.
	 */
	private final int[] bgs = new int[]{R.drawable.menu_goalkepper_2, R.drawable.menu_defense_2, R.drawable.menu_midfielder_2, R.drawable.menu_forward_2};

	/**
	 * List view that shows the adapter rows; set in onCreate.
	 */
	private ListView lista = null;

	private SeccionAdapter adapter = null;

	/**
	 * Drives ocl_slide: true plays the out animation on the next tap, false plays the in
	 * animation.
	 */
	private boolean isSlideHidden = true;

	/**
	 * Builds the screen and sets the starting filters to the master team and its league, so the
	 * first populateList runs with two active filters and uses the league-plus-team branch of
	 * filtrar.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.conf_buscarfrg);

		// The timed event opened here is closed in onStop, which builds the same "Activity: "
		// name.
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);

		actualizarTextosConfBuscar();
		// The five icons must be bound before onResume, because validarPlantilla writes to every
		// slot.
		imgSlide[0] = (ImageView) findViewById(R.id.slide_chk1);
		imgSlide[1] = (ImageView) findViewById(R.id.slide_chk2);
		imgSlide[2] = (ImageView) findViewById(R.id.slide_chk3);
		imgSlide[3] = (ImageView) findViewById(R.id.slide_chk4);
		imgSlide[4] = (ImageView) findViewById(R.id.slide_chk5);

		((TextView) findViewById(R.id.inc_pie_wizard_txt_liga)).setText(Functions.getNombreLiga(Functions.getPaisDeEquipo(Config.config_id_equipo_master)));
		((TextView) findViewById(R.id.inc_pie_wizard_txt_equipo)).setText(Functions.getNombreEquipo(Config.config_id_equipo_master));

		// Overwrites any filters left from an earlier visit, since the fields are static and
		// outlive this instance.
		filtroEquipo = Config.config_id_equipo_master;
		filtroLiga = Functions.getPaisDeEquipo(Config.config_id_equipo_master);
		// Clears the price and name filters so only league and team are active at first.
		filtroPrecio = -1;
		filtroNombre = "";

		// Cargar cabecera.
		ImageDownloader.setImageCache(Config.config_cdn_base_url + "mobile.shield_" + Config.config_id_equipo_master, "shield_" + Config.config_id_equipo_master, (ImageView) findViewById(R.id.inc_cabecera_login_iv_escudo), 1, null);

		((LinearLayout) findViewById(R.id.inc_pie_wizard_ll_liga)).setOnClickListener(oclSpinner);
		((LinearLayout) findViewById(R.id.inc_pie_wizard_ll_equipo)).setOnClickListener(oclSpinner);
		((LinearLayout) findViewById(R.id.inc_pie_wizard_ll_busqueda)).setOnClickListener(oclBuscarAvanzada);
		((TextView) findViewById(R.id.login_btn_atras)).setOnClickListener(ocl_atras);
		((RelativeLayout) findViewById(R.id.slide)).setOnClickListener(ocl_slide);

		((TextView) findViewById(R.id.inc_cabecera_login_tv_presupuesto)).setText(Functions.formatearNumero(ConfMenuFrg_New.presupuesto));
		((TextView) findViewById(R.id.inc_cabecera_login_tv_escudos)).setText(Functions.formatearNumero(ConfMenuFrg_New.escudos));

		// The adapter has to be attached here, before onResume calls populateList and fills it.
		lista = (ListView) findViewById(R.id.lista);
		adapter = new SeccionAdapter(); // Asigno el adaptador a la lista.
		lista.setAdapter(adapter);

		// Wires the shop buttons in the header to the money and shield popups.
		cargarCabeceraTienda();
		cargarPublicidad();
	}

	/**
	 * Configures the analytics session before super.onStart.
	 */
	@Override
	public void onStart() {
		// Configuración.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getApplicationContext()));
		// A session resumed within 30,000 ms, that is 30 seconds, counts as the same session.
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);

		// Desde este activity.
		try {
			// A failure to start the session is only printed, so the activity keeps starting.
			FlurryAgent.onStartSession(getApplicationContext(), Config.FLURRY_API_KEY);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		super.onStart();
	}

	/**
	 * Closes the timed event and session opened in onCreate and onStart.
	 */
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(getApplicationContext());
		super.onStop();
	}

	/**
	 * Runs on each return to the front, so changes made on other screens to the shared counters,
	 * budget or filters show at once.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Functions.myLog("currentTab: " + ConfListaFrg_New.currentTab);

		// Header and icons are refreshed before the list so the counts match the rows shown.
		actualizarCabecera();
		validarPlantilla();
		populateList();
	}

	/**
	 * Rebuilds the rows from the current filters. For example, a league plus a price bucket gives
	 * sumFiltros 2, so filtrar takes its two-filter branch; with no filters the adapter lists
	 * every unpicked player of the current position.
	 */
	private void populateList() {
		int sumFiltros = 0;
		if (filtroLiga >= 0) {
			filtros[0] = 1;
		} else {
			filtros[0] = 0;
		}
		if (filtroEquipo >= 0) {
			filtros[1] = 1;
		} else {
			filtros[1] = 0;
		}
		if (filtroNombre != "") {
			filtros[2] = 1;
		} else {
			filtros[2] = 0;
		}
		if (filtroPrecio >= 0) {
			filtros[3] = 1;
		} else {
			filtros[3] = 0;
		}
		for (int i = 0; i < filtros.length; i++) {
			sumFiltros += filtros[i];
		}

		// Rows are cleared first because filtrar and add only append.
		adapter.clear(); // Limpio la lista.
		if (sumFiltros > 0) { // Si hay filtros.
			adapter.filtrar(sumFiltros);
		} else {
			adapter.add(); // Si no hay filtros, cargo todos los jugadores de una.
		}
		// Tells the list view to redraw after the rows change.
		adapter.notifyDataSetChanged();
		((LinearLayout) findViewById(R.id.cnfl_container)).removeAllViews();

		// Scrolls back to the top of a non-empty list after each rebuild.
		if (!adapter.isEmpty()) {
			lista.setSelectionAfterHeaderView();
		}
	}

	/**
	 * Sets each requirement icon and returns true only when every position meets its minimum and
	 * the budget is not negative.
	 */
	public boolean validarPlantilla() {
		boolean valida = true;
		for (int i = 0; i < ConfListaFrg_New.numFichados.length; i++) {
			// One failing position is enough to make the result false, but the loop still sets the
			// icon for every position.
			if (ConfListaFrg_New.numFichados[i] < ConfListaFrg_New.min[i]) {
				valida = false;
				imgSlide[i].setImageResource(R.drawable.requirements_no);
			} else {
				imgSlide[i].setImageResource(R.drawable.requirements_ok);
			}
		}
		// A budget below zero fails the last requirement, for example after buying players worth
		// more than what was left.
		if (ConfMenuFrg_New.presupuesto < 0) {
			imgSlide[4].setImageResource(R.drawable.requirements_no);
			valida = false;
		} else {
			imgSlide[4].setImageResource(R.drawable.requirements_ok);
		}
		return valida;
	}

	/**
	 * Writes the current position's background and title, the budget, the shield count and the
	 * number of players bought.
	 */
	public void actualizarCabecera() {

		((LinearLayout) findViewById(R.id.conf_buscarfrg_ll_cabecera)).setBackgroundResource(bgs[ConfListaFrg_New.currentTab]);
		((TextView) findViewById(R.id.inc_cabecera_login_tv_presupuesto)).setText(Functions.formatearNumero(ConfMenuFrg_New.presupuesto));
		((TextView) findViewById(R.id.inc_cabecera_login_tv_escudos)).setText(Functions.formatearNumero(ConfMenuFrg_New.escudos));

		Functions.myLog(nombresPosicion[ConfListaFrg_New.currentTab]);
		((TextView) findViewById(R.id.conf_buscarfrg_tv_posicion)).setText(nombresPosicion[ConfListaFrg_New.currentTab]);

		// Adds the first four counters, one per position; with 1, 4, 4 and 2 it shows 11.
		final int totalFichados = ConfListaFrg_New.numFichados[0] + ConfListaFrg_New.numFichados[1] + ConfListaFrg_New.numFichados[2] + ConfListaFrg_New.numFichados[3];
		((TextView) findViewById(R.id.conf_buscarfrg_txt_total)).setText(String.valueOf(totalFichados));

		((TextView) findViewById(R.id.conf_buscarfrg_tv_posicion)).setText(nombresPosicion[ConfListaFrg_New.currentTab] + " (" + ConfListaFrg_New.numFichados[ConfListaFrg_New.currentTab] + ")");
	}

	/** On Create Context Menu. */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {

		// The clicked view's tag must hold text that parses as an int, otherwise parseInt throws
		// NumberFormatException.
		contextMenuSeleccionado = Integer.parseInt(v.getTag().toString());

		// Tag 1 builds the league menu and tag 2 the team menu; each menu item's id is the league
		// or team id, and the leading "any" item has id -1.
		switch (Integer.parseInt(v.getTag().toString())) {
			case 1:
				Functions.myLog("Liga");
				// The "any" item comes first, and choosing it turns the league filter off.
				menu.add(0, -1, 0, Lang.get("comun", "cualquiera"));
				for (int i = 0; i < Config.lista_config_ligas.size(); i++) {
					menu.add(0, Config.lista_config_ligas.get(i).getId(), i, Config.lista_config_ligas.get(i).getNombre());
				}
				break;
			case 2:
				Functions.myLog("Equipo");
				menu.add(0, -1, 0, Lang.get("comun", "cualquiera"));
				for (int i = 0; i < Config.lista_config_todos_equipos.size(); i++) {
					// With a league chosen, only that league's teams are offered, so the team
					// filter stays inside it.
					if (filtroLiga >= 0) {
						if (Config.lista_config_todos_equipos.get(i).getIdPais() == filtroLiga) {
							menu.add(0, Config.lista_config_todos_equipos.get(i).getIdEquipo(), i, Config.lista_config_todos_equipos.get(i).getNombre());
						}
					} else {
						menu.add(0, Config.lista_config_todos_equipos.get(i).getIdEquipo(), i, Config.lista_config_todos_equipos.get(i).getNombre());
					}
				}
				break;
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/** On Context Item Selected. */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		// Copies the chosen item's title into the picker label and its id into the filter, then
		// rebuilds the list.
		Functions.myLog("Id Item: " + item.getItemId());
		if (contextMenuSeleccionado == 1) {
			((TextView) findViewById(R.id.inc_pie_wizard_txt_liga)).setText(item.getTitle());
			// A new league clears the team filter, since the old team may belong to another
			// league.
			filtroLiga = item.getItemId();
			filtroEquipo = -1;
			((TextView) findViewById(R.id.inc_pie_wizard_txt_equipo)).setText(Lang.get("comun", "cualquiera"));
		}
		if (contextMenuSeleccionado == 2) {
			((TextView) findViewById(R.id.inc_pie_wizard_txt_equipo)).setText(item.getTitle());
			filtroEquipo = item.getItemId();
		}
		// Reset so a later selection without a fresh menu changes no filter.
		contextMenuSeleccionado = 0;
		populateList();

		return super.onContextItemSelected(item);
	}

	/**
	 * Registers the view only while its menu opens, so the menu opens on a normal tap and a long
	 * press does not open it.
	 */
	View.OnClickListener oclSpinner = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			registerForContextMenu(v);
			openContextMenu(v);
			unregisterForContextMenu(v);
		}
	};

	/**
	 * Plays the slide-out and slide-in animations in turn, starting with slide-out, and flips
	 * isSlideHidden after each tap.
	 */
	private final View.OnClickListener ocl_slide = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (isSlideHidden) { // esconder slide
				((RelativeLayout) findViewById(R.id.slide)).startAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.confslide_out));
			} else { // mostrar slide
				((RelativeLayout) findViewById(R.id.slide)).startAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.confslide_in));
			}
			isSlideHidden = !isSlideHidden;

		}
	};

	/** Abre la busqueda avanzada. */
	private final View.OnClickListener oclBuscarAvanzada = new View.OnClickListener() {

		// Opens the advanced search screen; its choices take effect when onResume rebuilds the
		// list on return.
		@Override
		public void onClick(final View v) {
			final Intent i = new Intent(ConfBuscarFrg_New.this, ConfBuscarAvanzFrg_New.class);
			startActivity(i);
		}
	};

	/**
	 * Back button that finishes the activity.
	 */
	private final View.OnClickListener ocl_atras = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			finish();
		}
	};

	/**
	 * Sets the labels from Lang; the minimum for the current position is written once here, at
	 * onCreate time.
	 */
	private void actualizarTextosConfBuscar() {
		((TextView) findViewById(R.id.login_btn_atras)).setText(Lang.get("comun", "atras"));
		((TextView) findViewById(R.id.conf_buscarfrg_tit_total)).setText(Lang.get("plantilla_conf", "total"));
		((TextView) findViewById(R.id.conf_buscarfrg_txt_requisitos)).setText(Lang.get("comun", "requisitos"));
		((TextView) findViewById(R.id.conf_buscarfrg_min_posicion)).setText(Lang.get("plantilla_conf", "minimo") + ConfListaFrg_New.min[ConfListaFrg_New.currentTab]);
		((TextView) findViewById(R.id.inc_conf_wizard_slide_minimo_gk)).setText(Lang.get("plantilla_conf", "requisito_porteros"));
		((TextView) findViewById(R.id.inc_conf_wizard_slide_minimo_df)).setText(Lang.get("plantilla_conf", "requisito_defensas"));
		((TextView) findViewById(R.id.inc_conf_wizard_slide_minimo_mf)).setText(Lang.get("plantilla_conf", "requisito_centrocampistas"));
		((TextView) findViewById(R.id.inc_conf_wizard_slide_minimo_ff)).setText(Lang.get("plantilla_conf", "requisito_delanteros"));
		((TextView) findViewById(R.id.inc_conf_wizard_slide_pres_positivo)).setText(Lang.get("plantilla_conf", "presupuesto_positivo"));
		((TextView) findViewById(R.id.inc_pie_wizard_tit_liga)).setText(Lang.get("plantilla_conf", "busqueda_avanzada_liga"));
		((TextView) findViewById(R.id.inc_pie_wizard_tit_equipo)).setText(Lang.get("comun", "equipo"));
		((TextView) findViewById(R.id.inc_pie_wizard_tit_busqueda)).setText(Lang.get("comun", "busqueda_avanzada_titulo"));
	}

	/** Actualiza la cabecera en base a un JSON. */
	@Override
	public void refreshCabecera(final JSONObject json) {
		// Skips the update when the response is missing or has no "usuario" object.
		if (json != null && json.optJSONObject("usuario") != null) {
			Functions.myLog("Update", "We have update the header. Nice job!");
			// The server budget does not include players bought on this screen, so their total is
			// subtracted; 50,000,000 from the server with 8,000,000 bought shows 42,000,000.
			ConfMenuFrg_New.presupuesto = json.optJSONObject("usuario").optInt("presupuesto") - ConfMenuFrg_New.presupuesto_comprado;
			ConfMenuFrg_New.escudos = json.optJSONObject("usuario").optInt("escudos");
			((TextView) findViewById(R.id.inc_cabecera_login_tv_presupuesto)).setText(Functions.formatearNumero(ConfMenuFrg_New.presupuesto));
			((TextView) findViewById(R.id.inc_cabecera_login_tv_escudos)).setText(Functions.formatearNumero(json.optJSONObject("usuario").optInt("escudos")));
		}
	}

	/** Carga el popup de Comprar dinero. */
	private final View.OnClickListener oclMasDinero = new View.OnClickListener() {
		// Opens the money shop as a fragment added over R.id.realtabcontent.
		@Override
		public void onClick(final View v) {
			final FragmentManager fragmentManager = getSupportFragmentManager();
			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// Static settings on TiendaComprarFrg are set before the fragment is created and
			// added.
			TiendaComprarFrg.modo = 0;
			TiendaComprarFrg.login = true; // Indico que estoy logeado para mostrar presupuesto y escudos abajo.
			fragmentTransaction.add(R.id.realtabcontent, new TiendaComprarFrg());
			// Added to the back stack, so the back button closes the popup instead of the
			// activity.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	};

	/** Carga el popup de Escudos. */
	private final View.OnClickListener oclMasEscudos = new View.OnClickListener() {
		// Opens the shield popup the same way as the money popup, with no settings passed.
		@Override
		public void onClick(final View v) {
			final FragmentManager fragmentManager = getSupportFragmentManager();
			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.add(R.id.realtabcontent, new EscudosFrg());
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	};

	/**
	 * Every money control in the header opens the money popup and every shield control opens the
	 * shield popup.
	 */
	private void cargarCabeceraTienda() {
		((TextView) findViewById(R.id.login_btn_sumar_dinero)).setOnClickListener(oclMasDinero);
		((TextView) findViewById(R.id.inc_cabecera_login_tv_presupuesto)).setOnClickListener(oclMasDinero);
		((ImageView) findViewById(R.id.inc_cabecera_login_iv_mas_dinero)).setOnClickListener(oclMasDinero);
		((ImageView) findViewById(R.id.inc_cabecera_login_mas_escudos)).setOnClickListener(oclMasEscudos);
		((TextView) findViewById(R.id.inc_cabecera_login_tv_escudos)).setOnClickListener(oclMasEscudos);
		((TextView) findViewById(R.id.login_btn_sumar_escudos)).setOnClickListener(oclMasEscudos);
	}

	/** Adaptador encargado de montar la lista utilizando las vistas ciclicas. */
	private class SeccionAdapter extends BaseAdapter {

		/**
		 * One row's data, copied from a Jugador when the list is built; pos is the player's index
		 * in ConfListaFrg_New.jugadores at that time.
		 */
		private class Holder {
			int id_jugador;
			int coste;
			String nombre;
			int posicion;
			String equipo_real;
			int pos;
			int id_equipo_real;
		}

		/**
		 * Cached child views of a recycled row, stored as the row view's tag.
		 */
		private class ViewHolder {
			TextView iccj_nombre;
			TextView iccj_equipo;
			TextView iccj_coste;
			TextView iccj_boton;
			ImageView iccj_cara;
			ImageView iccj_camis;
			TextView iccj_pos_lista;
		}

		/**
		 * The rows shown, in the order of jugadores after sorting.
		 */
		private ArrayList<Holder> list = new ArrayList<Holder>();

		public SeccionAdapter() {
		}

		public void clear() {
			list.clear();
		}

		/**
		 * Number of rows, read by the list view.
		 */
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Holder getItem(final int position) {
			return list.get(position);
		}

		/**
		 * Uses the player id as the row id.
		 */
		@Override
		public long getItemId(final int position) {
			return list.get(position).id_jugador;
		}

		/**
		 * Removes the rows whose pos equals the given jugadores index and redraws the list.
		 */
		private void delete(final int pos) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).pos == pos) {
					list.remove(i);
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Buy handler shared by every row; it reads the jugadores index from the button's tag,
		 * which getView sets to h.pos.
		 */
		private final View.OnClickListener oclFichar = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// The tag is an Integer set by getView, so toString then parseInt gives back the
				// index.
				final int pos = Integer.parseInt(v.getTag().toString());

				// Sumatorio de los fichados actuales en esta posicion.
				// Modificar el array jugadores asignando True a los fichados.
				ConfListaFrg_New.jugadores.get(pos).setSelected(true);
				// Adds one to the count of the open position, which validarPlantilla and
				// actualizarCabecera read.
				ConfListaFrg_New.numFichados[ConfListaFrg_New.currentTab]++;

				// Modificar el presupuesto.
				ConfMenuFrg_New.presupuesto = ConfMenuFrg_New.presupuesto - ConfListaFrg_New.jugadores.get(pos).getClausula();
				// Adding the clause to presupuesto_comprado keeps it deducted when refreshCabecera
				// later loads the server budget.
				ConfMenuFrg_New.presupuesto_comprado += ConfListaFrg_New.jugadores.get(pos).getClausula();
				// Quitar el item de la lista.
				delete(pos);
				// Header and icons are refreshed after the row is removed, so the total and the
				// requirement icons show the purchase.
				actualizarCabecera();
				validarPlantilla();
			}
		};

		/**
		 * Builds or recycles a row view and fills it from the Holder at that position.
		 */
		@Override
		public View getView(final int pos, View view, final ViewGroup parent) {

			final Holder h = list.get(pos);
			ViewHolder vh;
			// Views are inflated and looked up only once; after that the ViewHolder is reused from
			// the tag.
			if (view == null) {
				final LayoutInflater inflate = LayoutInflater.from(getApplicationContext());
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
				// The listener is set once at inflate time; the tag set below changes on every
				// bind, so a recycled button always buys the row it now shows.
				vh.iccj_boton.setOnClickListener(oclFichar);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			// Each bind starts a fade-in animation on the row.
			view.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));

			vh.iccj_nombre.setText(h.nombre);
			vh.iccj_equipo.setText(h.equipo_real);
			vh.iccj_coste.setText(Functions.formatearNumero(h.coste));
			vh.iccj_boton.setText(Lang.get("plantilla_conf", "fichar"));
			// Stores the jugadores index on the button for oclFichar.
			vh.iccj_boton.setTag(h.pos);

			vh.iccj_pos_lista.setText(String.valueOf(h.pos));

			// Rows with posicion 1 pass a "pt_"-prefixed key for the shirt image; the rest pass
			// the plain team id.
			if (h.posicion == 1) {
				ImageDownloader.setCaraCamiseta(vh.iccj_cara, vh.iccj_camis, String.valueOf(h.id_jugador), "pt_" + h.id_equipo_real, h.id_equipo_real, null);
			}

			else {
				ImageDownloader.setCaraCamiseta(vh.iccj_cara, vh.iccj_camis, String.valueOf(h.id_jugador), String.valueOf(h.id_equipo_real), h.id_equipo_real, null);
			}

			return view;
		}

		/**
		 * Lists every unpicked player of the current position when no filter is active, after
		 * sorting jugadores in place.
		 */
		public void add() {

			// Ordenar jugadores.
			if (ordenLista == 1) { // Orden por precio.
				// Subtracting clauses puts the higher one first, so 12,000,000 sorts before
				// 7,000,000.
				Collections.sort(ConfListaFrg_New.jugadores, new Comparator<Jugador>() {

					@Override
					public int compare(final Jugador p1, final Jugador p2) {
						return p2.getClausula() - p1.getClausula();
					}
				});
			}
			// String.compareTo orders by character code, so capitals sort before lower-case
			// letters.
			if (ordenLista == 0) { // Orden alfabetico.
				Collections.sort(ConfListaFrg_New.jugadores, new Comparator<Jugador>() {

					@Override
					public int compare(final Jugador p1, final Jugador p2) {
						return p1.getNombre().compareTo(p2.getNombre());
					}
				});
			}

			// Indexes are taken after sorting, so each h.pos matches the current order of
			// jugadores until the next sort.
			for (int i = 0; i < ConfListaFrg_New.jugadores.size(); i++) {
				// Tab 0 shows players with posicion 1, tab 1 those with posicion 2, and so on;
				// picked players are left out.
				if (ConfListaFrg_New.jugadores.get(i).getPosicion() == ConfListaFrg_New.currentTab + 1 && !ConfListaFrg_New.jugadores.get(i).isSelected()) {

					final Holder h = new Holder();
					h.pos = i;
					h.id_jugador = ConfListaFrg_New.jugadores.get(i).getIdJugador();
					h.nombre = ConfListaFrg_New.jugadores.get(i).getNombre();
					h.coste = ConfListaFrg_New.jugadores.get(i).getClausula();
					h.posicion = ConfListaFrg_New.jugadores.get(i).getPosicion();
					h.equipo_real = Functions.getNombreEquipo(ConfListaFrg_New.jugadores.get(i).getIdEquipoReal());
					h.id_equipo_real = ConfListaFrg_New.jugadores.get(i).getIdEquipoReal();
					list.add(h);
				}
			}
		}

		/**
		 * Appends one row for jugadores index i; filtrar calls it for each player that passes.
		 */
		public void add(final int i) {
			final Holder h = new Holder();
			h.pos = i;
			h.id_jugador = ConfListaFrg_New.jugadores.get(i).getIdJugador();
			h.nombre = ConfListaFrg_New.jugadores.get(i).getNombre();
			h.coste = ConfListaFrg_New.jugadores.get(i).getClausula();
			h.posicion = ConfListaFrg_New.jugadores.get(i).getPosicion();
			h.equipo_real = Functions.getNombreEquipo(ConfListaFrg_New.jugadores.get(i).getIdEquipoReal());
			h.id_equipo_real = ConfListaFrg_New.jugadores.get(i).getIdEquipoReal();
			list.add(h);
		}

		/**
		 * Appends the players of the current position that pass every active filter; sumFiltros is
		 * the number of active filters, from 1 to 4.
		 */
		private void filtrar(final int sumFiltros) {
			// An empty jugadores list adds no rows.
			if (ConfListaFrg_New.jugadores.size() != 0) {
				int paisAux, clausulaAux;

				// Ordenar jugadores.
				if (ordenLista == 1) { // Orden por precio.
					// Same in-place sort as in add, so h.pos indexes match the order the user
					// sees.
					Collections.sort(ConfListaFrg_New.jugadores, new Comparator<Jugador>() {

						@Override
						public int compare(final Jugador p1, final Jugador p2) {
							return p2.getClausula() - p1.getClausula();
						}
					});
				}
				if (ordenLista == 0) { // Orden alfabetico.
					Collections.sort(ConfListaFrg_New.jugadores, new Comparator<Jugador>() {

						@Override
						public int compare(final Jugador p1, final Jugador p2) {
							return p1.getNombre().compareTo(p2.getNombre());
						}
					});
				}
				// Filtrar.
				for (int i = 0; i < ConfListaFrg_New.jugadores.size(); i++) {
					// Position and the picked flag are checked before any filter.
					if (ConfListaFrg_New.jugadores.get(i).getPosicion() == ConfListaFrg_New.currentTab + 1 && !ConfListaFrg_New.jugadores.get(i).isSelected()) {
						// Within a case, each branch tests one combination of filters; exactly
						// sumFiltros filters are active, so only one branch's guard holds and a
						// player is added at most once.
						switch (sumFiltros) {
							case 1: // Filtro simple (liga, equipo, nombre, precio).
								if (filtroLiga >= 0) { // liga
									paisAux = Functions.getPaisDeEquipo(ConfListaFrg_New.jugadores.get(i).getIdEquipoReal());
									if (paisAux == filtroLiga) {
										adapter.add(i);
									}
								}
								if (filtroEquipo >= 0) { // equipo
									if (ConfListaFrg_New.jugadores.get(i).getIdEquipoReal() == filtroEquipo) {
										adapter.add(i);
									}
								}
								if (filtroNombre != "") { // nombre
									if (ConfListaFrg_New.jugadores.get(i).getNombre().toLowerCase().contains(filtroNombre)) {
										adapter.add(i);
									}
								}
								// Looks up the price bucket only when the price filter is on,
								// since rangoPrecios[-1] would throw.
								if (filtroPrecio >= 0) { // precio
									clausulaAux = ConfListaFrg_New.jugadores.get(i).getClausula();
									if (clausulaAux > rangoPrecios[filtroPrecio][0] && ConfListaFrg_New.jugadores.get(i).getClausula() < rangoPrecios[filtroPrecio][1]) {
										adapter.add(i);
									}
								}
								break;
							// Two active filters: for example team plus name keeps a player of
							// that team whose lower-cased name contains the text.
							case 2: // Filtro doble.
								if (filtroLiga >= 0 && filtroEquipo >= 0) { // liga + equipo
									paisAux = Functions.getPaisDeEquipo(ConfListaFrg_New.jugadores.get(i).getIdEquipoReal());
									if (ConfListaFrg_New.jugadores.get(i).getIdEquipoReal() == filtroEquipo && paisAux == filtroLiga) {
										adapter.add(i);
									}
								}
								if (filtroLiga >= 0 && filtroNombre != "") { // liga + nombre
									paisAux = Functions.getPaisDeEquipo(ConfListaFrg_New.jugadores.get(i).getIdEquipoReal());
									if (paisAux == filtroLiga && ConfListaFrg_New.jugadores.get(i).getNombre().toLowerCase().contains(filtroNombre)) {
										adapter.add(i);
									}
								}
								if (filtroLiga >= 0 && filtroPrecio >= 0) { // liga + precio
									paisAux = Functions.getPaisDeEquipo(ConfListaFrg_New.jugadores.get(i).getIdEquipoReal());
									clausulaAux = ConfListaFrg_New.jugadores.get(i).getClausula();
									if (clausulaAux > rangoPrecios[filtroPrecio][0] && ConfListaFrg_New.jugadores.get(i).getClausula() < rangoPrecios[filtroPrecio][1] && paisAux == filtroLiga) {
										adapter.add(i);
									}
								}
								if (filtroEquipo >= 0 && filtroNombre != "") { // equipo + nombre
									if (ConfListaFrg_New.jugadores.get(i).getIdEquipoReal() == filtroEquipo && ConfListaFrg_New.jugadores.get(i).getNombre().toLowerCase().contains(filtroNombre)) {
										adapter.add(i);
									}
								}
								if (filtroEquipo >= 0 && filtroPrecio >= 0) { // equipo + precio
									clausulaAux = ConfListaFrg_New.jugadores.get(i).getClausula();
									if (clausulaAux > rangoPrecios[filtroPrecio][0] && ConfListaFrg_New.jugadores.get(i).getClausula() < rangoPrecios[filtroPrecio][1] && ConfListaFrg_New.jugadores.get(i).getIdEquipoReal() == filtroEquipo) {
										adapter.add(i);
									}
								}
								if (filtroNombre != "" && filtroPrecio >= 0) { // nombre + precio
									clausulaAux = ConfListaFrg_New.jugadores.get(i).getClausula();
									if (clausulaAux > rangoPrecios[filtroPrecio][0] && ConfListaFrg_New.jugadores.get(i).getClausula() < rangoPrecios[filtroPrecio][1] && ConfListaFrg_New.jugadores.get(i).getNombre().toLowerCase().contains(filtroNombre)) {
										adapter.add(i);
									}
								}
								break;
							// Three active filters: each branch covers one choice of three from
							// the four.
							case 3: // Filtro triple.
								if (filtroLiga >= 0 && filtroEquipo >= 0 && filtroNombre != "") { // liga + equipo + nombre
									paisAux = Functions.getPaisDeEquipo(ConfListaFrg_New.jugadores.get(i).getIdEquipoReal());
									if (ConfListaFrg_New.jugadores.get(i).getIdEquipoReal() == filtroEquipo && ConfListaFrg_New.jugadores.get(i).getNombre().toLowerCase().contains(filtroNombre) && paisAux == filtroLiga) {
										adapter.add(i);
									}
								}
								if (filtroLiga >= 0 && filtroEquipo >= 0 && filtroPrecio >= 0) { // liga + equipo + precio
									paisAux = Functions.getPaisDeEquipo(ConfListaFrg_New.jugadores.get(i).getIdEquipoReal());
									clausulaAux = ConfListaFrg_New.jugadores.get(i).getClausula();
									if (clausulaAux > rangoPrecios[filtroPrecio][0] && ConfListaFrg_New.jugadores.get(i).getClausula() < rangoPrecios[filtroPrecio][1] && ConfListaFrg_New.jugadores.get(i).getIdEquipoReal() == filtroEquipo && paisAux == filtroLiga) {
										adapter.add(i);
									}
								}
								if (filtroLiga >= 0 && filtroPrecio >= 0 && filtroNombre != "") { // liga + precio + nombre
									paisAux = Functions.getPaisDeEquipo(ConfListaFrg_New.jugadores.get(i).getIdEquipoReal());
									clausulaAux = ConfListaFrg_New.jugadores.get(i).getClausula();
									if (clausulaAux > rangoPrecios[filtroPrecio][0] && ConfListaFrg_New.jugadores.get(i).getClausula() < rangoPrecios[filtroPrecio][1] && paisAux == filtroLiga && ConfListaFrg_New.jugadores.get(i).getNombre().toLowerCase().contains(filtroNombre)) {
										adapter.add(i);
									}
								}
								if (filtroEquipo >= 0 && filtroPrecio >= 0 && filtroNombre != "") { // equipo + precio + nombre
									clausulaAux = ConfListaFrg_New.jugadores.get(i).getClausula();
									if (clausulaAux > rangoPrecios[filtroPrecio][0] && ConfListaFrg_New.jugadores.get(i).getClausula() < rangoPrecios[filtroPrecio][1] && ConfListaFrg_New.jugadores.get(i).getIdEquipoReal() == filtroEquipo && ConfListaFrg_New.jugadores.get(i).getNombre().toLowerCase().contains(filtroNombre)) {
										adapter.add(i);
									}
								}
								break;
							// All four filters are active, so no guard is needed before reading
							// the price bucket.
							case 4: // Filtro cuadruple
								paisAux = Functions.getPaisDeEquipo(ConfListaFrg_New.jugadores.get(i).getIdEquipoReal());
								clausulaAux = ConfListaFrg_New.jugadores.get(i).getClausula();
								// A player must pass the price bucket, team, name and league tests
								// together.
								if (clausulaAux > rangoPrecios[filtroPrecio][0] && ConfListaFrg_New.jugadores.get(i).getClausula() < rangoPrecios[filtroPrecio][1] && ConfListaFrg_New.jugadores.get(i).getIdEquipoReal() == filtroEquipo && ConfListaFrg_New.jugadores.get(i).getNombre().toLowerCase().contains(filtroNombre) && paisAux == filtroLiga) {
									adapter.add(i);
								}
								break;
						}
					}
				}
			}
		}
	}
}
