/*
 * Shows the list of gacha packs fetched from gacha.php and runs the purchase flow for them.
 * onActivityCreated starts the request, and once it completes cargarGachas builds one row for each
 * entry of datos.gachas in receivedData, tagging each row with the gacha id and its list position.
 * Tapping a row opens an overlay layer with that pack's details and stores its id in idGacha; the
 * buy button calls comprarGacha, which posts comprar_gacha with that id. On success the list data
 * and the id are handed to GachaFrgResultado through its static fields before switching to it,
 * while Flurry sessions and a timed event bracket the fragment from onCreate/onStart to onStop.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import org.json.JSONArray;
import org.json.JSONObject;

public class GachaFrg extends CommonFragment {

	/**
	 * Id of the gacha whose detail layer is open, or -1 when none is selected; comprarGacha does
	 * nothing while it is -1, and closing the layer puts it back to -1.
	 */
	private int idGacha = -1;

	// PARA ERRORES DE COMPRA GACHA
	private JSONObject copyReceivedData = null;

	// EVENTOS PARA FLURRY
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// Timed event keyed by the class name; onStop ends it with the same string, so both names
		// must stay identical.
		FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gachafrg, container, false);
	}

	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		// A session is kept alive if the app comes back within 30000 milliseconds (30 seconds).
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// Failures starting the Flurry session are printed and swallowed, so analytics problems
		// never stop the fragment from starting.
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

		// Runs when the gacha.php request has finished, and only then, so the list is built from
		// the response rather than from empty data.
		onceLoaded = new Runnable() {

			@Override
			public void run() {
				Functions.myLog("Hemos recibido datos buenos del servidor");
				cargarMetodos();
				cargarGachas();
			}
		};
		conAt = new ConnectToServerAsyncTask();
		conAt.execute(new Connect_Holder("gacha.php", null, Connect_Holder.MODE_ACTIVITY, null, onceLoaded));
		// Header texts are set right away, independent of the server reply.
		cargarTextosGachaFrg();
	}

	private void cargarMetodos() {

	}

	private void cargarGachas() {
		// Each level is checked before use, so a missing or malformed response leaves the list
		// untouched instead of throwing.
		if ((receivedData != null) && (receivedData.optJSONObject("datos") != null)
				&& (receivedData.optJSONObject("datos").optJSONArray("gachas") != null)) {
			JSONArray jGachas = receivedData.optJSONObject("datos").optJSONArray("gachas");
			LayoutInflater inflate = LayoutInflater.from(getActivity());
			JSONObject jga;
			View v;
			((LinearLayout) getView().findViewById(R.id.lista_contenedor)).removeAllViews();
			// The container is emptied first so a repeated load replaces the rows instead of
			// appending duplicates.
			for (int i = 0; i < jGachas.length(); i++) {
				jga = jGachas.optJSONObject(i);
				v = inflate.inflate(R.layout.item_lista_gachafrg, (LinearLayout) getView().findViewById(R.id.lista_contenedor), false);
				((TextView) v.findViewById(R.id.item_gachafrg_titulo)).setText(jga.optString("nombre"));

				// The image URL is the CDN base plus "mobile." plus the reference, e.g. reference
				// "a.png" gives base + "mobile.a.png"; the reference alone is the cache key.
				ImageDownloader.setImageCache(Config.config_cdn_base_url + "mobile." + jga.optString("referencia_img"),
						jga.optString("referencia_img"), (RelativeLayout) v.findViewById(R.id.item_gachafrg_rl_gacha), 1, AnimationUtils
								.loadAnimation(getActivity(), R.anim.fade_in));
				// Cost shows shields when they are positive, otherwise millions; e.g. escudos 0
				// and millones 5 displays "5".
				if (jga.optInt("escudos") > 0) {
					((TextView) v.findViewById(R.id.item_gachafrg_coste)).setText(jga.optInt("escudos") + "");
				} else {
					((TextView) v.findViewById(R.id.item_gachafrg_coste)).setText(jga.optInt("millones") + "");
				}
				((TextView) v.findViewById(R.id.item_gachafrg_num_cartas)).setText(jga.optInt("total_cartas") + "");
				((TextView) v.findViewById(R.id.item_lista_gachafrg_nom_producto)).setText(jga.optString("nombre"));
				((TextView) v.findViewById(R.id.item_lista_gachafrg_descripcion)).setText(jga.optString("descripcion"));
				v.findViewById(R.id.item_lista_gachafrg_item).setTag(R.id.gacha_id, jga.optInt("id"));
				// The position is what the click handler uses to find this entry again in
				// receivedData, so the row order must match the array order.
				v.findViewById(R.id.item_lista_gachafrg_item).setTag(R.id.gacha_pos, i);
				v.findViewById(R.id.item_lista_gachafrg_item).setOnClickListener(oclComprarGacha);
				((LinearLayout) getView().findViewById(R.id.lista_contenedor)).addView(v);
			}

		}
	}

	private void comprarGacha() {
		if (idGacha != -1) {
			// Keeps a reference (not a deep copy) to the current list response so it can be put
			// back after the purchase call.
			copyReceivedData = receivedData;
			// Captured as a final local so the callback uses the id that was bought even if
			// idGacha changes before the reply arrives.
			final int idComprado = idGacha;
			Runnable comprarGachaRun = new Runnable() {

				@Override
				public void run() {
					if (isErrorManager()) {
						// On an error the saved list response is put back, so later taps, which
						// index receivedData by position, still find the gacha list.
						receivedData = copyReceivedData;
					} else {
						// GachaFrgResultado reads these static fields when it builds its view, so
						// they must be set before the fragment switch below.
						GachaFrgResultado.idGacha = idComprado;
						GachaFrgResultado.myReceivedData = copyReceivedData;
						receivedData = copyReceivedData;
						miInterfaz.cambiarDeFragment(new GachaFrgResultado());
					}
				}
			};
			ConnectToServerAsyncTask comprarGachaAT = new ConnectToServerAsyncTask();
			comprarGachaAT.execute(new Connect_Holder("gacha.php", "comprar_gacha=" + idGacha, Connect_Holder.MODE_ACTIVITY, null, comprarGachaRun));
			// The detail layer is closed immediately, without waiting for the purchase reply.
			miInterfaz.removeLastLayer();
		}
	}

	private void cargarTextosGachaFrg() {
		((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("menu", "sobres"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
	}

	private View.OnClickListener oclComprarGacha = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LayoutInflater inflate = LayoutInflater.from(getActivity());
			View vp = inflate.inflate(R.layout.inc_dlg_gachafrg, null, false);
			JSONObject jga;
			int pos = (Integer) v.getTag(R.id.gacha_pos);

			// Looks up the entry by list position, so receivedData must still hold the same gachas
			// array the rows were built from.
			jga = receivedData.optJSONObject("datos").optJSONArray("gachas").optJSONObject(pos);
			((TextView) vp.findViewById(R.id.item_gachafrg_titulo)).setText(jga.optString("nombre"));

			ImageDownloader.setImageCache(Config.config_cdn_base_url + "mobile." + jga.optString("referencia_img"), jga.optString("referencia_img"),
					(RelativeLayout) vp.findViewById(R.id.item_gachafrg_rl_gacha), 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			if (jga.optInt("escudos") > 0) {
				((TextView) vp.findViewById(R.id.item_gachafrg_coste)).setText(jga.optInt("escudos") + "");
			} else {
				((TextView) vp.findViewById(R.id.item_gachafrg_coste)).setText(jga.optInt("millones") + "");
			}
			((TextView) vp.findViewById(R.id.item_gachafrg_num_cartas)).setText(jga.optInt("total_cartas") + "");
			((TextView) vp.findViewById(R.id.inc_dlg_gachafrg_bt_comprar)).setText(Lang.get("comun", "comprar"));

			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_center);
			vp.setAnimation(anim);

			vp.findViewById(R.id.inc_dlg_gachafrg_bot_close).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					idGacha = -1;
					miInterfaz.removeLastLayer();
				}
			});

			// The selected id is set only when a detail layer opens, which is what enables the buy
			// button's comprarGacha call.
			idGacha = (Integer) v.getTag(R.id.gacha_id);
			vp.findViewById(R.id.inc_dlg_gachafrg_bt_comprar).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					comprarGacha();
				}
			});
			miInterfaz.setLayer(vp);
		}
	};
}
