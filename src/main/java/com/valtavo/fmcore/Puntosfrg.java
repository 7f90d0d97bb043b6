/*
 * Static screen that lists how points are scored; unlike the prize screen it makes no server
 * request and only fills its labels with localized texts from Lang. onActivityCreated runs after
 * the layout returned by onCreateView is attached, so each getView() lookup in
 * cargarTextosPuntosFrg finds its TextView. The Flurry calls follow the same pattern as the other
 * fragments here: a timed page event opened in onCreate, a session started in onStart, and both
 * closed in onStop.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Lang;

public class Puntosfrg extends CommonFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// Timed event keyed by the class name; onStop ends it under the identical string.
		FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);
	}

	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		// The continuation window is 30000 ms, that is 30 s, and is set together with crash
		// capture before the session starts.
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try {
			// A thrown exception is printed and ignored, so super.onStart() below is still called.
			FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		// Ends the timed event begun in onCreate first, then the session begun in onStart.
		FlurryAgent.endTimedEvent("Activity: " + this.getClass().getName());
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to container, as a fragment's view is attached by the
		// fragment manager after it is returned.
		return inflater.inflate(R.layout.puntosfrg, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Labels are set here because they need the inflated view, which exists by this callback.
		cargarTextosPuntosFrg();
		cargarMetodos();
	}

	private void cargarMetodos() {
	}

	/**
	 * Each label is looked up with getView().findViewById and set from Lang by section and key;
	 * the inc_cabecera_2 header ids are the same ones Premiosfrg and RankingFrg fill. Section
	 * titles take the text as returned, while row labels get one space appended with concat. The
	 * tit_por_jugar title and the txt_por_jugar row both use key tit_jugar, only the row adding
	 * the space. The scoring rows pair plantilla_conf keys in descending order: nota_posicion4
	 * with forward, 3 with midfielder, 2 with defender, 1 with goalkeeper, so reordering the keys
	 * mislabels rows.
	 */
	private void cargarTextosPuntosFrg() {

		((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("menu", "puntos"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));

		((TextView) getView().findViewById(R.id.puntosfrg_tit_por_jugar)).setText(Lang.get("comun", "tit_jugar"));
		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_jugar)).setText(Lang.get("comun", "tit_jugar").concat(" "));
		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_titular)).setText(Lang.get("comun", "jugar_titular").concat(" "));

		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_ganar)).setText(Lang.get("comun", "ganar").concat(" "));
		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_empatar)).setText(Lang.get("comun", "empatar").concat(" "));

		((TextView) getView().findViewById(R.id.puntosfrg_tit_por_marcar_gol)).setText(Lang.get("comun", "tit_goles"));

		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_delantero)).setText(Lang.get("plantilla_conf", "nota_posicion4").concat(" "));
		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_centrocampista)).setText(Lang.get("plantilla_conf", "nota_posicion3").concat(" "));

		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_defensa)).setText(Lang.get("plantilla_conf", "nota_posicion2").concat(" "));
		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_portero)).setText(Lang.get("plantilla_conf", "nota_posicion1").concat(" "));

		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_propia_puerta)).setText(Lang.get("comun", "tit_propia").concat(" "));

		((TextView) getView().findViewById(R.id.puntosfrg_tit_por_encajar3)).setText(Lang.get("comun", "tit_goles2"));

		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_encajar3_delantero)).setText(Lang.get("comun", "delantero").concat(" "));
		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_encajar3_mediocentro)).setText(Lang.get("comun", "medio").concat(" "));
		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_encajar3_defensa)).setText(Lang.get("comun", "defensa").concat(" "));
		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_encajar3_portero)).setText(Lang.get("comun", "portero").concat(" "));

		((TextView) getView().findViewById(R.id.puntosfrg_tit_por_no_encajar)).setText(Lang.get("comun", "encajadef2"));

		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_no_encajar_delantero)).setText(Lang.get("comun", "delantero").concat(" "));
		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_no_encajar_mediocentro)).setText(Lang.get("comun", "medio").concat(" "));
		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_no_encajar_defensa)).setText(Lang.get("comun", "defensa").concat(" "));
		((TextView) getView().findViewById(R.id.puntosfrg_txt_por_no_encajar_portero)).setText(Lang.get("comun", "portero").concat(" "));

		((TextView) getView().findViewById(R.id.puntosfrg_tit_por_expulsado)).setText(Lang.get("comun", "jugador_expul"));

	}
}
