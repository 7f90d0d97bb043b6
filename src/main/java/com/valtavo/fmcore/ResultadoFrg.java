/*
 * Shows a finished match result on screen, built from the JSON that CommonFragment keeps in
 * lastReceivedData. onCreate copies that data into receivedData, and onActivityCreated first sets
 * the fixed language texts, then cargarMetodos fills the header, the result, the stats of both
 * teams, the team shields and the goal list. The win, draw or loss comes from comparing the sizes
 * of the two goal arrays. The two detail buttons open ResultadoDetallesFrg after setting its
 * static local flag to pick the side.
 */
package com.valtavo.fmcore;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultadoFrg extends CommonFragment {

	/**
	 * True means the next tap on the "más detalles" image shows the match detail panel; the click
	 * handler flips it after every tap.
	 */
	private boolean showPanel = true;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// The timed event started here is closed in onStop by endTimedEvent, and both calls build
		// the same "Activity: " + class name string, so the two names must stay identical.
		FlurryAgent.logEvent("Activity: " +this.getClass().getName(), true);
		
		// Asignamos el last y GCs al receivedData y hacerlo coherente
		receivedData = CommonFragment.lastReceivedData;
		
	}
	
	@Override
	public void onStart() {
		// The session settings are applied before onStartSession so they take effect for the
		// session it opens.
		FlurryAgent.setVersionName( Compatibility.getAppVersionName(getActivity()) );
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try{
			// Any exception from starting the session is only printed, so the fragment still
			// starts without analytics.
			FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY);
		}
		catch(Exception e ){
			e.printStackTrace();
		}

		super.onStart();
	}
	
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Activity: "+ this.getClass().getName());
		// Closes the session opened in onStart with the same activity.
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.resultadofrg, container, false);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// getView() is usable from here on because onCreateView has already returned the layout.
		// The static texts are loaded before cargarMetodos, which later changes the visibility of
		// some of those same views.
		super.onActivityCreated(savedInstanceState);
		
		// Cargamos las cabeceras y textos generales, idioma
		cargarTextosResultadoFrg();
		
		// Lanzo los métodos que configuran la interfaz con los datos recibidos
		cargarMetodos();
		
	}

	/**
	 * actualizarCabecera runs even when "datos" is missing, but every result widget below is
	 * filled only when that node exists.
	 */
	private void cargarMetodos() {	
		// Actualizamos los datos de la cabecera
		actualizarCabecera(receivedData.optJSONObject("usuario"));

		// actualización de datos
		JSONObject nodo = receivedData.optJSONObject("datos");
		
		// Without the "datos" node the result widgets keep their layout defaults;
		// detectarResultado and inflarMasDetallesGoles also dereference this node, so they must
		// stay inside this check.
		if(nodo != null){			
			// Mostramos los datos adicionales en función del estado del partido ganado, empatado o perdido
			switch(detectarResultado()){
			// Code 0 from detectarResultado means the local side scored more goals.
			case 0:
				((TextView)getView().findViewById(R.id.resultadofrg_estado_partido)).setText(Lang.get("comun", "victoria"));
				((TextView)getView().findViewById(R.id.resultadofrg_estado_partido)).setTextColor(Color.GREEN);
				break;
			// Code 1 means equal goal counts, including 0 - 0 or both goal arrays missing.
			case 1:
				((TextView)getView().findViewById(R.id.resultadofrg_estado_partido)).setText(Lang.get("comun", "empate"));
				((TextView)getView().findViewById(R.id.resultadofrg_estado_partido)).setTextColor(Color.YELLOW);
				break;
			// Code 2 means the rival scored more goals.
			case 2:
				((TextView)getView().findViewById(R.id.resultadofrg_estado_partido)).setText(Lang.get("comun", "derrota"));
				((TextView)getView().findViewById(R.id.resultadofrg_estado_partido)).setTextColor(Color.RED);
				break;
			}
			
			// Mostramos el nombre del jugador y el rival
			((TextView)getView().findViewById(R.id.resultadofrg_nombre_jugador)).setText(receivedData.optJSONObject("usuario").optString("nombre"));
			((TextView)getView().findViewById(R.id.resultadofrg_nombre_rival)).setText(receivedData.optJSONObject("datos").optJSONObject("rival").optString("nombre"));
			
			// Mostramos el dinero y la experiencia obtenidos
			((TextView)getView().findViewById(R.id.resultadofrg_dinero)).setText(Functions.formatearNumero(receivedData.optJSONObject("datos").optInt("dinero")));
			((TextView)getView().findViewById(R.id.resultadofrg_experiencia)).setText(receivedData.optJSONObject("datos").optString("experiencia"));
			
			// A "-" in either dinero or experiencia hides the earnings row and switches the
			// background. optInt returns 0 for "-", so the money text above would show a formatted
			// zero, but the row holding it is hidden here.
			if(	receivedData.optJSONObject("datos").optString("dinero").equals("-") ||
				receivedData.optJSONObject("datos").optString("experiencia").equals("-") ) {
				((TextView)getView().findViewById(R.id.resultadofrg_has_conseguido)).setVisibility(View.INVISIBLE);
				((LinearLayout)getView().findViewById(R.id.resultadofrg_dinero).getParent()).setVisibility(View.INVISIBLE);
				((ImageView)getView().findViewById(R.id.resultadofrg_iv_fondo)).setBackgroundResource(R.drawable.background_matchresult2);
			} else {
				((TextView)getView().findViewById(R.id.resultadofrg_has_conseguido)).setVisibility(View.VISIBLE);
				((LinearLayout)getView().findViewById(R.id.resultadofrg_dinero).getParent()).setVisibility(View.VISIBLE);
				((ImageView)getView().findViewById(R.id.resultadofrg_iv_fondo)).setBackgroundResource(R.drawable.background_matchresult);
			}
			
			// Mostramos los valores de ataque, defensa, musculación y socios de local
			// Ataque
			int aporteAtaque 	= receivedData.optJSONObject("datos").optJSONArray("extras_vg").optInt(0);
			// The local attack is shown as the total, then (base + bonus), where the bonus is
			// extras_vg[0]; for example ataque 50 and bonus 8 give "50" over "(42 + 8)".
			// Html.fromHtml turns the br tag into a line break.
			int ataque 			= receivedData.optJSONObject("usuario").optInt("ataque");
			
			((TextView)getView().findViewById(R.id.resultadofrg_local_ataque)).setText(Html.fromHtml(ataque + "<br />(" + (ataque-aporteAtaque) + " + " +aporteAtaque+")"));
			
			// Defensa
			int aporteDefensa	= receivedData.optJSONObject("datos").optJSONArray("extras_vg").optInt(1);
			// Same layout as attack, using the bonus at extras_vg[1]; defensa 30 with bonus 5
			// shows "30" over "(25 + 5)".
			int defensa			= receivedData.optJSONObject("usuario").optInt("defensa");
				
			((TextView)getView().findViewById(R.id.resultadofrg_local_defensa)).setText(Html.fromHtml(defensa + "<br />(" + (defensa-aporteDefensa) + " + " + aporteDefensa + ")"));
				
			// Musculación
			String musculacion = receivedData.optJSONObject("usuario").optString("musculacion");
			
			((TextView)getView().findViewById(R.id.resultadofrg_local_musculacion)).setText(musculacion);
			
			// Socios
			String socios = receivedData.optJSONObject("usuario").optString("socios");
			
			((TextView)getView().findViewById(R.id.resultadofrg_local_socios)).setText(socios);
			
			// Mostramos los valores de ataque, defensa, musculación y socios de rival
			// Ataque
			int atq 			= receivedData.optJSONObject("datos").optJSONObject("rival").optInt("ataque");
			// Unlike the local side, the rival shows the med_ataque part first and the remainder
			// second; ataque 60 with med_ataque 15 gives "60" over "(15 + 45)".
			int medAtq			= receivedData.optJSONObject("datos").optJSONObject("rival").optInt("med_ataque");
			int originalAtq		= atq-medAtq;
			
			((TextView)getView().findViewById(R.id.resultadofrg_rival_ataque)).setText(Html.fromHtml(atq + "<br />(" + medAtq + " + " + originalAtq + ")"));
			
			// Defensa
			int def				= receivedData.optJSONObject("datos").optJSONObject("rival").optInt("defensa");
			// Same order as the rival attack; defensa 40 with med_defensa 10 shows "40" over "(10
			// + 30)".
			int medDef			= receivedData.optJSONObject("datos").optJSONObject("rival").optInt("med_defensa");
			int originalDef		= def-medDef;
						
			((TextView)getView().findViewById(R.id.resultadofrg_rival_defensa)).setText(Html.fromHtml(def + "<br />(" + medDef + " + " + originalDef + ")"));
			
			// Musculación
			String musculacionRival = receivedData.optJSONObject("datos").optJSONObject("rival").optString("musculacion");
			
			((TextView)getView().findViewById(R.id.resultadofrg_rival_musculacion)).setText(musculacionRival);
			
			// Socios
			String sociosRival = receivedData.optJSONObject("datos").optJSONObject("rival").optString("socios");
			
			((TextView)getView().findViewById(R.id.resultadofrg_rival_socios)).setText(sociosRival);
			
			// Bloque para el "más detalles"
			((ImageView)getView().findViewById(R.id.resultadofrg_mas_detalles)).setOnClickListener(new View.OnClickListener() {

				// Toggles the detail panel. Hiding uses GONE, so the panel takes no space while
				// closed, and the summary label text is only set when the panel is shown.
				@Override
				public void onClick(View v) {
					if(showPanel) {
						((ImageView)v).setImageResource(R.drawable.botton_resum_over);
						((LinearLayout)getView().findViewById(R.id.resultadofrg_ll_detalles_partido)).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
						((LinearLayout)getView().findViewById(R.id.resultadofrg_ll_detalles_partido)).setVisibility(View.VISIBLE);
						((TextView)getView().findViewById(R.id.resultadofrg_tv_resumen)).setText(Lang.get("partidos", "golesfaltas"));
					} else {
						((ImageView)v).setImageResource(R.drawable.botton_resum);
						((LinearLayout)getView().findViewById(R.id.resultadofrg_ll_detalles_partido)).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
						((LinearLayout)getView().findViewById(R.id.resultadofrg_ll_detalles_partido)).setVisibility(View.GONE);
					}
					// Flipped after the branch runs, so the first tap shows the panel and the
					// second hides it.
					showPanel = !showPanel;
				}
				
			});
			
			// bloque listener para ir a detalles del partido
			((TextView)getView().findViewById(R.id.resultadofrg_detalles_local)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Sets the static ResultadoDetallesFrg.local flag to true before the new
					// fragment is built and handed to miInterfaz for the switch.
					ResultadoDetallesFrg.local = true;
					miInterfaz.cambiarDeFragment(new ResultadoDetallesFrg());					
				}
			});
			((TextView)getView().findViewById(R.id.resultadofrg_detalles_rival)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Same switch as the local button, but the static flag is set to false for the
					// rival side.
					ResultadoDetallesFrg.local = false;
					miInterfaz.cambiarDeFragment(new ResultadoDetallesFrg());					
				}
			});

			// Asignamos los escudos
			
			ImageDownloader.setImageCache(
								Config.config_cdn_base_url+"shield_"+Config.config_id_equipo_master+".png",
								"shield_"+Config.config_id_equipo_master+".png",
								(ImageView)getView().findViewById(R.id.resultadofrg_escudo_local),
								0,
								AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
								);
			
			// The rival shield file name is built from the rival "juego" value, while the local
			// one uses Config.config_id_equipo_master; in both calls the CDN URL and the cache
			// name share the same "shield_<id>.png" name.
			ImageDownloader.setImageCache(
					Config.config_cdn_base_url+"shield_" + receivedData.optJSONObject("datos").optJSONObject("rival").optString("juego") +".png",
					"shield_" + receivedData.optJSONObject("datos").optJSONObject("rival").optString("juego")+".png",
					(ImageView)getView().findViewById(R.id.resultadofrg_escudo_rival),
					0,
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
					);
			
			// The goal list is built last and reads the same "datos" node checked above.
			inflarMasDetallesGoles();
			
			
		}
	}
	
	
	/**
	 * Devuelve 0 = victoria, 1 = empate, 2 = derrota
	 */
	private int detectarResultado(){
		// A missing goles1 or goles2 array counts as zero goals. For example, arrays of length 2
		// and 1 return 0 (win), and 1 and 1 return 1 (draw). The caller must make sure "datos"
		// exists.
		JSONObject nodo = receivedData.optJSONObject("datos");
		int goles1 = 0;
		int goles2 = 0;
		if(nodo.optJSONArray("goles1")!=null)
			goles1 = nodo.optJSONArray("goles1").length();
		if(nodo.optJSONArray("goles2")!=null)
			goles2 = nodo.optJSONArray("goles2").length();
		if(goles1 > goles2)
			return 0;
		else if(goles1 < goles2)
			return 2;
		else
			return 1;		
	}

	
	/**
	 * Sets only the language texts that don't depend on the match data, and labels the section
	 * header with the "menu"/"reto" string.
	 */
	private void cargarTextosResultadoFrg() {
		//
		// Cargamos los textos generales del activity
		//
		
		// Cabecera normal, nombre de sección y nivel
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("menu", "reto"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));

		((TextView)getView().findViewById(R.id.resultadofrg_has_conseguido)).setText(Lang.get("gana_partido", "has_conseguido"));

		((TextView)getView().findViewById(R.id.resultadofrg_detalles_rival)).setText(Lang.get("comun", "detalles"));
		((TextView)getView().findViewById(R.id.resultadofrg_detalles_local)).setText(Lang.get("comun", "detalles"));
		
	}
	
	private void inflarMasDetallesGoles(){
		LinearLayout ll = ((LinearLayout)getView().findViewById(R.id.resultadofrg_ll_sv_resumen_goles));
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		
		// Si la lista de goles no fuese existente en algún punto del JSONObject, le ponemos un jsonArray vacío
		JSONArray goles1 = new JSONArray();
		// Empty defaults keep the length() calls below valid when either goal list is missing.
		JSONArray goles2 = new JSONArray();
		if(receivedData.optJSONObject("datos").optJSONArray("goles1") != null)
			goles1 = receivedData.optJSONObject("datos").optJSONArray("goles1");
		if(receivedData.optJSONObject("datos").optJSONArray("goles2") != null)
			goles2 = receivedData.optJSONObject("datos").optJSONArray("goles2");
		
		// Ponemos el marcador
		((TextView)getView().findViewById(R.id.resultadofrg_goles_marcador)).setText(goles1.length() + " - " + goles2.length());
		
		View v;
		
		// The loop runs once per goal on either side, and each pass adds at most one local row and
		// one rival row, so rows alternate by index rather than by minute. For example, with 3
		// local goals and 1 rival goal, pass 0 adds local 0 and rival 0, passes 1 and 2 add local
		// 1 and 2, and pass 3 adds nothing.
		int goles = (goles1.length() + goles2.length());
		int i1 = 0;
		int i2 = 0;
		
		for(int i = 0; i < goles; i++){
			
			// The index check stops local rows once all local goals have been added, while later
			// passes keep adding rival rows.
			if(goles1 != null && goles1.length()>0 && i1 < goles1.length()){
				
				v = inflater.inflate(R.layout.item_mas_detalles_goles_jug1, ll, false);
			
				JSONObject elemento = goles1.optJSONObject(i1);
				
				// The scorer name is looked up by player id in datos.plantilla, the local squad;
				// the rival branch uses datos.rival.plantilla instead.
				String jugador = Functions.getJugadorById(receivedData.optJSONObject("datos").optJSONArray("plantilla"), elemento.optInt("jugador")).getNombre();
					
				
				((TextView)v.findViewById(R.id.item_mas_detalles_goles_jug1_nombre_jugador)).setText(jugador);
				((TextView)v.findViewById(R.id.item_mas_detalles_goles_jug1_minuto)).setText(Lang.get("partidos", "min.") + elemento.optString("minuto"));

				if(v != null){
					// i1 is advanced only when a row is added, so each local goal is shown exactly
					// once.
					i1++;
					ll.addView(v);
				}
			}
			
			if(goles2 != null && goles2.length()>0 && i2 < goles2.length()){
				
				v = inflater.inflate(R.layout.item_mas_detalles_goles_jug2, ll, false);
				
				JSONObject elemento = goles2.optJSONObject(i2);
				
				// Rival scorers are resolved against the rival squad, not the local one.
				String jugador = Functions.getJugadorById(receivedData.optJSONObject("datos").optJSONObject("rival").optJSONArray("plantilla"), elemento.optInt("jugador")).getNombre();
					
				
				((TextView)v.findViewById(R.id.item_mas_detalles_goles_jug2_nombre_jugador)).setText(jugador);
				((TextView)v.findViewById(R.id.item_mas_detalles_goles_jug2_minuto)).setText(Lang.get("partidos", "min.") + elemento.optString("minuto"));

				if(v != null){
					// i2 is advanced only when a row is added, which keeps each rival goal to a
					// single row.
					i2++;
					ll.addView(v);
				}
			}
		}
		
	}

}
