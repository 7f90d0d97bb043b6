package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.Jugador;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Line-up screen: the starting eleven by position and the bench, from the squad that
 * alineacion.php sends in datos.jugadores. Its buttons open AlinearModificarOnceFrg for the eleven
 * or for the bench.
 */
public class AlinearFrg extends CommonFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// The timed event is closed in onStop under the same name.
		FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);
	}

	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		FlurryAgent.setContinueSessionMillis(30 * 1000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try {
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
		return inflater.inflate(R.layout.alinearfrg, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		cargarTextosAlinearFrg();
		cargarAlineacion();
	}

	private void cargarTextosAlinearFrg() {
		((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("menu", "alinear"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
		((TextView) getView().findViewById(R.id.alinearfr_modificar)).setText(Lang.get("menu", "alinear"));
		((TextView) getView().findViewById(R.id.panel_alinear_tv_banquillo)).setText(Lang.get("comun", "banquillo"));
		((TextView) getView().findViewById(R.id.panel_inside_alinear_tv_modificar_banquillo)).setText(Lang.get("mi_cuenta", "cambiar"));
	}

	/**
	 * Mode 1, so the squad is also left in lastReceivedData. The buttons work once it has arrived.
	 */
	private void cargarAlineacion() {
		onceLoaded = new Runnable() {
			@Override
			public void run() {
				if (!isErrorManager()) {
					pintarAlineacion();
					cargarMetodos();
				}
			}
		};
		conAt = new ConnectToServerAsyncTask();
		conAt.execute(new Connect_Holder("alineacion.php", null, Connect_Holder.MODE_ACTIVITY, null, onceLoaded));
	}

	private void cargarMetodos() {
		getView().findViewById(R.id.alinearfr_modificar).setOnClickListener(oclModificar);
		getView().findViewById(R.id.panel_inside_alinear_tv_modificar_banquillo).setOnClickListener(oclModificar);
	}

	private OnClickListener oclModificar = new OnClickListener() {
		@Override
		public void onClick(View v) {
			AlinearModificarOnceFrg.banquillo = (v.getId() == R.id.panel_inside_alinear_tv_modificar_banquillo);
			// The editor reads the squad from lastReceivedData, so it gets this screen's squad
			// whatever was loaded since.
			lastReceivedData = receivedData;
			miInterfaz.cambiarDeFragment(new AlinearModificarOnceFrg());
		}
	};

	/**
	 * Starters (convocado 1) go to the line of their position, 1 to 4, and substitutes
	 * (convocado 2) to the bench, two a row.
	 */
	private void pintarAlineacion() {
		LinearLayout[] lineas = { (LinearLayout) getView().findViewById(R.id.alinearfrg_portero),
				(LinearLayout) getView().findViewById(R.id.alinearfrg_defensas),
				(LinearLayout) getView().findViewById(R.id.alinearfrg_medios),
				(LinearLayout) getView().findViewById(R.id.alinearfrg_delanteros) };
		LinearLayout[] filasBanquillo = { (LinearLayout) getView().findViewById(R.id.panel_inside_alinear_l1),
				(LinearLayout) getView().findViewById(R.id.panel_inside_alinear_l2),
				(LinearLayout) getView().findViewById(R.id.panel_inside_alinear_l3) };
		for (LinearLayout ll : lineas) ll.removeAllViews();
		for (LinearLayout ll : filasBanquillo) ll.removeAllViews();

		JSONArray jugadores = receivedData.optJSONObject("datos").optJSONArray("jugadores");
		int suplentes = 0;
		for (int i = 0; i < jugadores.length(); i++) {
			Jugador j = new Jugador(jugadores.optJSONObject(i));
			if (j.isTitular() && j.getPosicion() >= 1 && j.getPosicion() <= 4)
				ponerCarta(lineas[j.getPosicion() - 1], j);
			if (j.isSuplente())
				ponerCarta(filasBanquillo[Math.min(suplentes++ / 2, 2)], j);
		}
	}

	private void ponerCarta(LinearLayout ll, Jugador j) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_carta_peq, ll, false);
		Functions.cargarCartaFx(getActivity(), (RelativeLayout) v, j);
		ll.addView(v);
	}

	/**
	 * Called when the editor closes: rD is the saved line-up when it carries datos.jugadores;
	 * otherwise (null when nothing was saved) the squad is loaded again.
	 */
	public void refreshAlinearFrg(JSONObject rD) {
		if (rD != null && rD.optJSONObject("datos") != null && rD.optJSONObject("datos").optJSONArray("jugadores") != null) {
			receivedData = rD;
			pintarAlineacion();
		} else {
			cargarAlineacion();
		}
	}
}
