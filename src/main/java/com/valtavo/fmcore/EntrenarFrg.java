/*
 * Shows the club's players as a grid of cards for training, filtered by position and call-up
 * status. When the activity is created it asks the server for "entrenar.php", and the callback
 * rebuilds the grid from the reply through populateList. Seven toggle icons flip entries in
 * filtros and rebuild the list locally without another request. Each card's train button sends
 * that player's id to the same endpoint and relists on success. The lifecycle methods open and
 * close a Flurry session and a timed page event.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Jugador;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import java.util.ArrayList;

import org.json.JSONArray;

public class EntrenarFrg extends CommonFragment {

	/**
	 * 0 GK 1 DF 2 MD 3 FW 4 ALIGNER 5 BENCH 6 NOT CALLED
	 */
	private boolean[] filtros = { true, true, true, true, true, true, true };

	/**
	 * 0 while the filter panel is hidden and 1 while it is shown; oclBtFiltro flips it and uses it
	 * to pick the next action.
	 */
	private int filtro_visible;
	private SeccionAdapter adapter = null;
	final ArrayList<Jugador> jugadores = new ArrayList<Jugador>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// The timed event is closed in onStop under the same name string, so both must stay in
		// step.
		FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);
	}

	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		// A restart within 30 seconds continues the same Flurry session instead of opening a new
		// one.
		FlurryAgent.setContinueSessionMillis(30 * 1000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try {
			// Any failure to start the session is printed and swallowed, so the fragment still
			// reaches super.onStart.
			FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onStart();
	}

	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Activity: " + this.getClass().getName());

		FlurryAgent.onEndSession(getActivity());

		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.entrenarfrg, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Passed to the initial request in its Connect_Holder; when run, it rebuilds the grid from
		// receivedData.
		onceLoaded = new Runnable() {

			@Override
			public void run() {
				Functions.myLog("EntrenarFrg.java: Hemos recibido datos buenos del servidor");
				populateList();
			}

		};

		// The filter panel starts hidden, and the header's save button is reused as the toggle
		// that shows it.
		filtro_visible = 0;
		((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_guardar)).setVisibility(View.VISIBLE);
		((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_guardar)).setOnClickListener(oclBtFiltro);

		cargarTextosEntrenarFrg();
		gridview = (GridView) getView().findViewById(R.id.gridview);
		// The adapter starts empty, so the grid shows nothing until the server reply has been
		// listed.
		adapter = new SeccionAdapter();
		gridview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Must run after the view exists, because it looks up the seven filter icons through
		// getView.
		cargarMetodos();
		conAt = new ConnectToServerAsyncTask();
		// The request sends no parameters, so it fetches the list without training anyone.
		conAt.execute(new Connect_Holder("entrenar.php", null, Connect_Holder.MODE_ACTIVITY, null, onceLoaded));

	}

	private View.OnClickListener oclBtFiltro = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each press alternates between showing the panel with a slide-in and hiding it with a
			// slide-out, and swaps the button label to match.
			if (filtro_visible == 0) {
				((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_guardar)).setText(Lang.get("comun", "ocultar"));
				getView().findViewById(R.id.cabecera_filtro).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left));
				getView().findViewById(R.id.cabecera_filtro).setVisibility(View.VISIBLE);

				filtro_visible = 1;
			} else {

				getView().findViewById(R.id.cabecera_filtro).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left));
				getView().findViewById(R.id.cabecera_filtro).setVisibility(View.GONE);

				((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_guardar)).setText(Lang.get("comun", "filtros"));
				filtro_visible = 0;
			}
		}

	};
	GridView gridview = null;

	private void cargarMetodos() {
		((ImageView) getView().findViewById(R.id.entrenarfrg_filtro_icon_gk)).setOnClickListener(oclFiltroPulsado);
		((ImageView) getView().findViewById(R.id.entrenarfrg_filtro_icon_df)).setOnClickListener(oclFiltroPulsado);
		((ImageView) getView().findViewById(R.id.entrenarfrg_filtro_icon_mf)).setOnClickListener(oclFiltroPulsado);
		((ImageView) getView().findViewById(R.id.entrenarfrg_filtro_icon_fw)).setOnClickListener(oclFiltroPulsado);
		((ImageView) getView().findViewById(R.id.entrenarfrg_filtro_icon_aligner)).setOnClickListener(oclFiltroPulsado);
		((ImageView) getView().findViewById(R.id.entrenarfrg_filtro_icon_bench)).setOnClickListener(oclFiltroPulsado);
		((ImageView) getView().findViewById(R.id.entrenarfrg__filtro_icon_notcalled)).setOnClickListener(oclFiltroPulsado);
	}

	private View.OnClickListener oclFiltroPulsado = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The icon's tag must be a numeric string, or parseInt throws; a number outside 0 to 6
			// is ignored. A tag of "2" flips the MD filter.
			int idx = Integer.parseInt((String) v.getTag());
			if (idx >= 0 && idx < filtros.length) {

				filtros[idx] = !filtros[idx];

				// Only the pressed icon's image changes, to its on or off drawable according to
				// the new value.
				switch (idx) {
				case 0:
					((ImageView) v).setImageResource(filtros[idx] ? R.drawable.bt_gk : R.drawable.bt_gk_off);
					break;

				case 1:
					((ImageView) v).setImageResource(filtros[idx] ? R.drawable.bt_df : R.drawable.bt_df_off);
					break;

				case 2:
					((ImageView) v).setImageResource(filtros[idx] ? R.drawable.bt_md : R.drawable.bt_md_off);
					break;

				case 3:
					((ImageView) v).setImageResource(filtros[idx] ? R.drawable.bt_fw : R.drawable.bt_fw_off);
					break;

				case 4:
					((ImageView) v).setImageResource(filtros[idx] ? R.drawable.icon_aligner_on : R.drawable.icon_aligner_off);
					break;

				case 5:
					((ImageView) v).setImageResource(filtros[idx] ? R.drawable.icon_bench_on : R.drawable.icon_bench_off);
					break;

				case 6:
					((ImageView) v).setImageResource(filtros[idx] ? R.drawable.icon_notcalled_on : R.drawable.icon_notcalled_off);
					break;
				}

				// Refilters the cached server data; no new request is sent.
				populateList();
			}

		}
	};

	private void populateList() {
		// Before the first reply arrives, a filter press changes only the icons.
		if (receivedData != null) {

			JSONArray datos = receivedData.optJSONObject("datos").optJSONArray("jugadores");

			// Clearing first makes the new filtered list replace the old one rather than append to
			// it.
			adapter.clear();
			adapter.add(datos);

			adapter.notifyDataSetChanged();

		}

	}

	private class SeccionAdapter extends BaseAdapter {

		private ArrayList<Jugador> lista = new ArrayList<Jugador>();

		public SeccionAdapter() {
			lista.clear();
		}

		public void clear() {
			lista.clear();
		}

		@Override
		public int getCount() {
			return lista.size();
		}

		@Override
		public Jugador getItem(int position) {
			return lista.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The grid uses the player's own id as the row id.
			return lista.get(position).getId();
		}

		@Override
		public View getView(final int pos, View v, ViewGroup parent) {

			// A recycled card is reused as is, so every field below must be set again for the new
			// player.
			if (v == null) {
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				v = inflate.inflate(R.layout.item_carta_entrenar, parent, false);
			}

			final Jugador jg = lista.get(pos);

			View carta = v.findViewById(R.id.item_carta_entrenar_carta_peq);

			((TextView) carta.findViewById(R.id.item_carta_peq_nombre_jug)).setText(jg.getNombre());
			((TextView) v.findViewById(R.id.item_carta_entrenar_tv_entrenar)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Relists the players after a training request, unless the error check reports
					// a failure.
					Runnable entrenarRun = new Runnable() {

						@Override
						public void run() {
							if (!isErrorManager()) {
								populateList();
							}
						}
					};

					ConnectToServerAsyncTask entrenarAT = new ConnectToServerAsyncTask();
					// Only players whose fitness is below 100 can be trained
					if (jg.getEf() < 100) {
						// Players at 100 or above send nothing; otherwise the player's
						// getIdUserJugadores value goes in the futbolista parameter.
						entrenarAT.execute(new Connect_Holder("entrenar.php", "futbolista=" + jg.getIdUserJugadores(), Connect_Holder.MODE_ACTIVITY, null, entrenarRun));
					}
				}

			});

			((TextView) carta.findViewById(R.id.item_carta_peq_nombre_jug)).setText(jg.getNombre());
			((TextView) carta.findViewById(R.id.item_carta_peq_equipo)).setText(jg.getEquipoReal());

			// The card shows the player's stars, position icon, attack, defence and fitness.
			Functions.pintarEstrellas(false, jg.getEstrellas(), (LinearLayout) carta.findViewById(R.id.item_carta_peq_ll_estrellas));

			Functions.pintarPosicion(jg.getPosicion(), ((ImageView) carta.findViewById(R.id.item_carta_peq)));

			((TextView) carta.findViewById(R.id.item_carta_peq_ataque)).setText(jg.getAtaque() + "");
			((TextView) carta.findViewById(R.id.item_carta_peq_defensa)).setText(jg.getDefensa() + "");
			((TextView) carta.findViewById(R.id.item_carta_peq_musculacion)).setText(jg.getEf() + "");

			((TextView) v.findViewById(R.id.item_carta_entrenar_tv_entrenar)).setText(receivedData.optJSONObject("datos").optString("coste_entreno"));

			// Position 1 (goalkeeper, per the filter order) adds the "pt_" prefix to the team id
			// used for the shirt image.
			ImageDownloader.setCaraCamiseta(((ImageView) carta.findViewById(R.id.item_carta_peq_cara)), ((ImageView) carta.findViewById(R.id.item_carta_peq_camiseta)), jg.getIdJugador() + "", (jg.getPosicion() == 1 ? "pt_" : "") + Config.config_id_equipo_master,
					jg.getIdEquipoReal(), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

			// Short bar width is proportional to the player's fitness over the long bar
			int ancho = ((ImageView) v.findViewById(R.id.item_carta_entrenar_iv_barra_larga)).getLayoutParams().width;
			// With a long bar 200 pixels wide and fitness 37, the short bar is 200 * 37 / 100 = 74
			// pixels.
			float anchoCorta = (ancho * jg.getEf()) / 100;

			ViewGroup.LayoutParams lp = ((ImageView) v.findViewById(R.id.item_carta_entrenar_iv_barra_corta)).getLayoutParams();
			// The cast drops any fraction, so the width is rounded down.
			lp.width = (int) anchoCorta;
			((ImageView) v.findViewById(R.id.item_carta_entrenar_iv_barra_corta)).setLayoutParams(lp);

			return v;
		}

		/**
		 * A player is kept only if their call-up status and their position each match an enabled
		 * filter. With only GK and BENCH on, a player of position 1 with convocado 2 is added,
		 * while one with convocado 1 is skipped. A null array adds nothing.
		 */
		public void add(JSONArray datos) {
			if (datos != null) {

				for (int i = 0; i < datos.length(); i++) {
					Jugador j = new Jugador(datos.optJSONObject(i));
					if ((filtros[4] || filtros[5] || filtros[6]) && (filtros[4] && j.getConvocado() == 1 || filtros[5] && j.getConvocado() == 2 || filtros[6] && j.getConvocado() == 0)) {
						if ((filtros[0] && j.getPosicion() == 1) || (filtros[1] && j.getPosicion() == 2) || (filtros[2] && j.getPosicion() == 3) || (filtros[3] && j.getPosicion() == 4)) {
							lista.add(j);
						}
					}
				}
			}
		}

	}

	/**
	 * Header labels come from the Lang table; the save button starts as the filters label, which
	 * oclBtFiltro later swaps.
	 */
	private void cargarTextosEntrenarFrg() {
		((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("menu", "entrenar"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_guardar)).setText(Lang.get("comun", "filtros"));
	}
}
