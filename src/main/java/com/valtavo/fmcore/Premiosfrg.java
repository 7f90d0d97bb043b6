/*
 * Shows the prize list fetched from the server as inflated rows, each with a title, a description,
 * a CDN image and a button that opens the prize rules in a web view layer. onActivityCreated
 * starts a ConnectToServerAsyncTask for logros.php and hands it the onceLoaded Runnable. That
 * Runnable reads receivedData to find the container, add one row per prize and then set the header
 * texts. The rules button listener is shared by every row and reads the user's language from the
 * same receivedData. Flurry calls span onCreate through onStop, opening a timed event that onStop
 * closes.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.fmcore.plantillas.Layer;
import com.valtavo.utils.Functions;

import org.json.JSONArray;
import org.json.JSONObject;

public class Premiosfrg extends CommonFragment {

	/**
	 * Prize array read from receivedData under datos.premios each time cargarPremios runs.
	 */
	private JSONArray premiosJSON;
	/**
	 * Row container; cargarMetodos assigns it before cargarPremios appends to it, so that order
	 * must be kept.
	 */
	private LinearLayout contenedor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// The true flag makes this a timed event; onStop ends it with the same class-name string,
		// so the two strings must stay identical.
		FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);
	}

	@Override
	public void onStart() {
		// Session settings are applied before onStartSession: the app version name, a 30000 ms (30
		// s) continuation window and capture of uncaught exceptions.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// A failure to start the session is only printed, so onStart still reaches
		// super.onStart().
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
		return inflater.inflate(R.layout.premiosfrg, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Si todo va bien esto sera el codigo que se ejecute
		onceLoaded = new Runnable() {

			@Override
			public void run() {
				Functions.myLog("Hemos recibido datos buenos del servidor");
				cargarMetodos();
				cargarTextosPremiosFrg();
			}
		};

		conAt = new ConnectToServerAsyncTask();
		// onceLoaded travels inside the Connect_Holder with the logros.php request; the list and
		// header are filled only from that Runnable, not here.
		conAt.execute(new Connect_Holder("logros.php", null, Connect_Holder.MODE_ACTIVITY, null, onceLoaded));
	}

	private void cargarMetodos() {
		contenedor = (LinearLayout) getView().findViewById(R.id.lista_contenedor);
		cargarPremios();
	}

	private void cargarPremios() {
		premiosJSON = receivedData.optJSONObject("datos").optJSONArray("premios");
		JSONObject premioActual;
		// One row per array entry, so an empty array adds no rows; addView appends each row after
		// any children the container already has.
		for (int x = 0; x < premiosJSON.length(); x++) {
			View item;
			premioActual = premiosJSON.optJSONObject(x);
			item = Layer.inflar(getActivity(), R.layout.item_premiosfrg, null, false);
			// Layer.inflar can yield null, and that entry is then skipped.
			if (item != null) {
				((TextView) item.findViewById(R.id.premiosfrg_tv_titulo)).setText(premioActual.optString("titulo"));
				((TextView) item.findViewById(R.id.premiosfrg_tv_desc)).setText(premioActual.optString("desc"));
				// The download URL is the CDN base plus "mobile." plus the image name, and the
				// same prefixed name is the cache key; for imagen "a.png" the key is
				// "mobile.a.png".
				ImageDownloader.setImageCache(Config.config_cdn_base_url + "mobile." + premioActual.optString("imagen"),
						"mobile." + premioActual.optString("imagen"), item.findViewById(R.id.premiosfrg_iv_imagen),
						1, null);
				((TextView) item.findViewById(R.id.premiosfrg_tv_boton)).setText(Lang.get("comun", "bases_premios"));
				((TextView) item.findViewById(R.id.premiosfrg_tv_boton)).setOnClickListener(oclBases);
				contenedor.addView(item);
			}

		}

	}

	private void cargarTextosPremiosFrg() {
		((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("comun", "premios"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));

	}

	/**
	 * A single listener is set on every row's button, so the clicked row makes no difference and
	 * the same rules page opens.
	 */
	View.OnClickListener oclBases = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			LayoutInflater inflate = LayoutInflater.from(getActivity());
			View miV = inflate.inflate(R.layout.bases_parte2, null, false);

			TextView bt_atras = (TextView) miV.findViewById(R.id.bases_parte2_tv_atras);
			bt_atras.setText(Lang.get("comun", "atras"));
			bt_atras.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Undoes the setLayer call below, returning to the prize list.
					miInterfaz.removeLastLayer();
				}
			});

			android.webkit.WebView webView = (android.webkit.WebView) miV.findViewById(R.id.bases_parte2_webview);
			webView.setVerticalScrollbarOverlay(true);
			webView.clearView();
			// The language comes from receivedData under usuario; for idioma "es" the URL ends in
			// ayuda_seccion.php?seccion=bases&idioma=es.
			String url = Config.config_php_base_url + "/help_iphone/ayuda_seccion.php?seccion=bases&idioma=" + receivedData.optJSONObject("usuario").optString("idioma");
			Functions.myLog(url);
			webView.loadUrl(url);

			miInterfaz.setLayer(miV);
		}
	};
}
