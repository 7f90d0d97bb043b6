/*
 * Shows the outcome of a gacha purchase: the pack that was bought and the cards received. The
 * buying screen fills the static fields myReceivedData (the gacha list response) and idGacha
 * before switching here. onActivityCreated fills the header texts, posts a scroll to the bottom,
 * looks up the bought pack by id to fill its details, and adds one small card view for each entry
 * of datos.cartas in lastReceivedData. The product title and description come from the first entry
 * of lastReceivedData's publicar array, not from the pack entry.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Jugador;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import org.json.JSONArray;
import org.json.JSONObject;

public class GachaFrgResultado extends CommonFragment {
	/**
	 * Set by the caller before this fragment is shown and cleared in onDestroyView; idGacha is not
	 * reset there.
	 */
	public static JSONObject myReceivedData = null;
	public static int idGacha = -1;

	// EVENTOS PARA FLURRY
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gachafrg_resultado, container, false);
	}

	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		// A session is kept alive if the app comes back within 30000 milliseconds (30 seconds).
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// Failures starting the Flurry session are printed and swallowed so the screen still
		// starts.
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		cargarTextosGachaFrgResultado();
		cargarMetodos();
		cargarSobre();
		cargarCartas();

	}

	private void cargarMetodos() {
		((ScrollView) getView().findViewById(R.id.gachafrg_resultado_scroll)).post(new Runnable() {
			@Override
			public void run() {
				((ScrollView) getView().findViewById(R.id.gachafrg_resultado_scroll)).fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	private void cargarCartas() {
		// De lastReceivedData cargamos las cartas que nos ha enviado
		if (lastReceivedData != null) {
			View v;
			LayoutInflater inflate = LayoutInflater.from(getActivity());
			// Expects datos.cartas to be present whenever lastReceivedData is non-null; each entry
			// is wrapped in a Jugador and drawn by cargarCartaFx.
			JSONArray jCartas = lastReceivedData.optJSONObject("datos").optJSONArray("cartas");
			for (int i = 0; i < jCartas.length(); i++) {
				v = inflate
						.inflate(R.layout.item_carta_peq, (LinearLayout) getView().findViewById(R.id.gachafrg_resultado_contenedor_cartas), false);
				Functions.cargarCartaFx(getActivity().getApplicationContext(), (RelativeLayout) v, new Jugador(jCartas.optJSONObject(i)), true);
				((LinearLayout) getView().findViewById(R.id.gachafrg_resultado_contenedor_cartas)).addView(v);

			}
		}
	}

	// Cargamos el sobre y recompensas
	private void cargarSobre() {
		JSONObject jga;
		// Without the list data, or when no entry matches idGacha, the pack area keeps its layout
		// defaults.
		if (myReceivedData != null) {
			jga = getGacha();
			if (jga != null) {
				((TextView) getView().findViewById(R.id.item_gachafrg_titulo)).setText(jga.optString("nombre"));

				ImageDownloader.setImageCache(Config.config_cdn_base_url + "mobile." + jga.optString("referencia_img"), jga.optString("referencia_img"),
						(RelativeLayout) getView().findViewById(R.id.item_gachafrg_rl_gacha), 1, AnimationUtils.loadAnimation(getActivity(),
								R.anim.fade_in));
				if (jga.optInt("escudos") > 0) {
					((TextView) getView().findViewById(R.id.item_gachafrg_coste)).setText(jga.optInt("escudos") + "");
				} else {
					((TextView) getView().findViewById(R.id.item_gachafrg_coste)).setText(jga.optInt("millones") + "");
				}
				((TextView) getView().findViewById(R.id.item_gachafrg_num_cartas)).setText(jga.optInt("total_cartas") + "");
				((TextView) getView().findViewById(R.id.item_lista_gachafrg_nom_producto)).setText(lastReceivedData.optJSONArray("publicar")
						.optJSONObject(0).optString("titulo"));
				((TextView) getView().findViewById(R.id.item_lista_gachafrg_descripcion)).setText(lastReceivedData.optJSONArray("publicar")
						.optJSONObject(0).optString("descripcion"));

			}
		}
	}

	private void cargarTextosGachaFrgResultado() {
		((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("menu", "sobres"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so a later instance does not show a stale list left over from an earlier
		// purchase.
		myReceivedData = null;
	}

	/**
	 * Linear search of datos.gachas for the first entry whose id equals idGacha; e.g. idGacha 7
	 * with ids [3, 7] returns the second entry, and no match returns null.
	 */
	private JSONObject getGacha() {
		JSONObject jga;
		if (myReceivedData != null) {
			JSONArray jGachas = myReceivedData.optJSONObject("datos").optJSONArray("gachas");
			for (int i = 0; i < jGachas.length(); i++) {
				jga = jGachas.optJSONObject(i);
				if (jga.optInt("id") == idGacha) {
					return jga;
				}
			}
		}
		return null;
	}

}
