/*
 * Shows the result of a player fusion from lastReceivedData, in either a star layout or a quality
 * layout chosen by the static MODO_ESTRELLAS. The message values ataque_defensa and base_punto
 * come from static fields rather than arguments, so they must hold the intended values before the
 * view is created. The resulting player's card is drawn from datos.jugador.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Jugador;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import org.json.JSONObject;

public class FusionResultadoFrg extends CommonFragment {

	/**
	 * Read both when the layout is inflated and when the view ids and texts are chosen, so it must
	 * not change in between.
	 */
	public static boolean MODO_ESTRELLAS = true;
	public static JSONObject previousData = null;
	/**
	 * These fill the second and third "$$" placeholders of the star message.
	 */
	public static int ataque_defensa = 0, base_punto = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);
	}
	
	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try { FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY); } catch (Exception e) { e.printStackTrace(); }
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
		return inflater.inflate(MODO_ESTRELLAS ? R.layout.fusionfrg_estrellas : R.layout.fusionfrg_calidad, container, false);
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	
      super.onActivityCreated(savedInstanceState);
      cargarTextosFusionResultadoFrg();
      
    	// Cargamos la carta del jugador resultante
		RelativeLayout rlCarta = (RelativeLayout)((LinearLayout)getView().findViewById(MODO_ESTRELLAS ? R.id.fusionfrg_estrellas_carta : R.id.fusionfrg_calidad_carta)).getChildAt(0);
		// The card view is the first child of the card container in whichever layout was inflated.
		Functions.cargarCartaFx(getActivity(), rlCarta, new Jugador(lastReceivedData.optJSONObject("datos").optJSONObject("jugador")));
    }
    
    private void cargarTextosFusionResultadoFrg() {
    	((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("menu", "fusion"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
    	
		// Star mode shows the new star count and a message with three placeholders. Quality mode
		// shows only the new quality and a fixed text.
		if(MODO_ESTRELLAS) {
			((TextView)getView().findViewById(R.id.fusionfrg_estrellas_felicidades)).setText(Lang.get("fusion", "felicidades"));
			((TextView)getView().findViewById(R.id.fusionfrg_estrellas_estrellas)).setText(Lang.get("fusion","jugador_pasa").replace("$$$", lastReceivedData.optJSONObject("datos").optString("estrellas")));
			
			String msg = Lang.get("fusion", "marco_felicidades");
			// replaceFirst consumes the "$$" placeholders in order: bonus, then ataque_defensa,
			// then base_punto. For example, bonus 5, 2 and 1 turn "$$ $$ $$" into "5 2 1".
			msg = msg.replaceFirst("\\$\\$", lastReceivedData.optJSONObject("datos").optString("bonus"));
			msg = msg.replaceFirst("\\$\\$", ataque_defensa + "");
			msg = msg.replaceFirst("\\$\\$", base_punto + "");
			
			((TextView)getView().findViewById(R.id.fusionfrg_estrellas_msg)).setText(msg);
		} else {
			((TextView)getView().findViewById(R.id.fusionfrg_has_incrementado)).setText(Lang.get("fusion", "incrementa_calidad").replace("$$$", lastReceivedData.optJSONObject("datos").optString("calidad")));
			((TextView)getView().findViewById(R.id.fusionfrg_calidad_estas_mas_cerca)).setText(Lang.get("fusion", "estas_cerca"));
		}
    }
}
