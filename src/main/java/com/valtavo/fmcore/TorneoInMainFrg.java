/*
 * Shows one tournament's match days as a list, lets the user page through them and play the next
 * one. itemTorneo must be set before the fragment starts, because its id drives the
 * detalles_torneo.php request whose response (receivedData) feeds every later step. jornadaActual
 * is the round on screen and jornadaReal is the round to be played next; tipoLayout switches
 * SeccionAdapter between plain fixtures (1) and played results (2). Playing a round sends a second
 * request, then shows an overlay layer with the user's own match, and its button moves the list on
 * to the next round or closes the fragment after the last one.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Jornada;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import java.util.ArrayList;

import org.json.JSONObject;

public class TorneoInMainFrg extends CommonFragment {
	
	/**
	 * User id taken from the response's usuario.usu_id; it stays empty until the first load, so no
	 * row is highlighted as the user's before then.
	 */
	private static String MI_USUARIO = "";
	/**
	 * Static and read in onActivityCreated, so it must be set before this fragment is created; it
	 * supplies id, nombre, tot_jornadas and imagen.
	 */
	public static JSONObject itemTorneo = null;
	public static JSONObject datosIniciales = null;
	private SeccionAdapter adapter = null;
	/**
	 * Next round the user can play; starts equal to jornadaActual and goes up by one after each
	 * successful play, so it can end one past jornadasTotales.
	 */
	private int jornadaReal = 1;
	/**
	 * Round currently listed; the arrow buttons keep it within 1..jornadasTotales.
	 */
	private int jornadaActual = 1;
	private int jornadasTotales = 0;
	/**
	 * 1 lists fixtures for jornadaActual, 2 lists results for jornadaReal and pulls the user's
	 * match out into jor.
	 */
	private int tipoLayout = 1;
	/**
	 * The user's own match from the last results load, read by the play overlay to fill in its
	 * header row.
	 */
	private Jornada jor = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FlurryAgent.onPageView();
		// Passing true makes this a timed event, which onStop closes with endTimedEvent under the
		// same name.
		FlurryAgent.logEvent("Activity: "+this.getClass().getName(), true);	
	}
	
	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
        FlurryAgent.setContinueSessionMillis(30000);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        
        // A failure to start the analytics session is only printed, so the fragment still starts.
        try{
        	FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY);
        }catch (Exception e) {
			e.printStackTrace();
		}
        
        super.onStart();
	}

	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Activity: "+this.getClass().getName());
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.torneo_in_mainfrg, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Defined before the request so it can be handed to the task as the callback to run once
		// valid data has arrived.
		onceLoaded = new Runnable() {
			
			@Override
			public void run() {
				Functions.myLog("TorneoInMainFrg.java: Hemos recibido datos buenos del servidor");
				
				// Must run first: it sets the round counters and user id that the label and list
				// below depend on.
				cargarMetodos();
				((TextView)getView().findViewById(R.id.torneo_in_main_disputar_jornada)).setText(Lang.get("torneos", "disputar_jornada")+receivedData.optJSONObject("datos").optInt("coste_partido_torneo"));
				actualizarTextosTorneoInMainFrg();
				populateList(tipoLayout);				
			}
		};
						
		conAt = new ConnectToServerAsyncTask();
		// Only the tournament id is sent; the reply's datos holds torneo, jornadas, rivales and
		// the cost, and usuario holds the user id.
		conAt.execute(new Connect_Holder("detalles_torneo.php", "id_torneo="+itemTorneo.optString("id"),Connect_Holder.MODE_ACTIVITY, null, onceLoaded));
		
		// Fills the static texts straight away so the screen is labelled while the request is
		// still running.
		cargarTextosTorneoInMainFrg();
		
		// populateList in the callback uses this adapter, so it has to exist by the time the
		// response is handled.
		adapter = new SeccionAdapter();		
		
		((ListView)getView().findViewById(R.id.torneo_in_mainfrg_lista)).setLayoutAnimation(new LayoutAnimationController(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)));
		((ListView)getView().findViewById(R.id.torneo_in_mainfrg_lista)).setAdapter(adapter);
	}
	
	/**
	 * Reads the round state from the response and wires the four buttons; until this runs the
	 * buttons have no listeners and do nothing.
	 */
	private void cargarMetodos(){
		Functions.myLog("TORNEO: "+itemTorneo.toString());			

		//Obtenemos la jornada actual a la que estamos
		jornadaActual = receivedData.optJSONObject("datos").optJSONObject("torneo").optInt("jornada_actual");
		jornadaReal = jornadaActual;
		
		// The round count comes from itemTorneo, not from the response.
		jornadasTotales = itemTorneo.optInt("tot_jornadas");
		
		//Obtenemos el user ID
		MI_USUARIO = receivedData.optJSONObject("usuario").optString("usu_id");
		
		//Establecemos los clicks
		((ImageView)getView().findViewById(R.id.torneo_in_main_siguiente)).setOnClickListener(oclSiguienteJornada);
		((ImageView)getView().findViewById(R.id.torneo_in_main_anterior)).setOnClickListener(oclAnteriorJornada);
		((TextView)getView().findViewById(R.id.torneo_in_main_disputar_jornada)).setOnClickListener(oclDisputarJornada);
		((TextView)getView().findViewById(R.id.torneo_in_main_reforzar_equipo)).setOnClickListener(oclReforzar);
	}
	
	/**
	 * Builds the round label by putting jornadaActual in place of $$$ in the translated text and
	 * adding the total, e.g. round 3 of 10 gives that text with 3, a space and 10.
	 */
	private void actualizarTextosTorneoInMainFrg(){
		//Ponemos los datos de la jornada
		((TextView)getView().findViewById(R.id.torneo_in_main_jornada_activa)).setText(Lang.get("torneos", "jornada_de").replace("$$$", jornadaActual+"")+" "+jornadasTotales);
	}
	
	private void cargarTextosTorneoInMainFrg(){
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("menu", "torneo"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
		((TextView)getView().findViewById(R.id.torneo_in_main_empieza)).setText(itemTorneo.optString("nombre"));
		((TextView)getView().findViewById(R.id.torneo_in_main_reforzar_equipo)).setText(Lang.get("torneos", "reforzar_equipo"));
		((TextView)getView().findViewById(R.id.torneo_in_main_disputar_jornada)).setText(Lang.get("torneos", "disputar_jornada"));
	}

	/**
	 * Moves forward one round in fixture view; at jornadasTotales the click is ignored.
	 */
	private View.OnClickListener oclSiguienteJornada = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(jornadaActual<jornadasTotales){
				jornadaActual++;
				populateList(tipoLayout);
				actualizarTextosTorneoInMainFrg();
			}	
		}
	};
	
	/**
	 * Moves back one round; at round 1 the click is ignored.
	 */
	private View.OnClickListener oclAnteriorJornada = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(jornadaActual>1){
				jornadaActual--;
				populateList(tipoLayout);
				actualizarTextosTorneoInMainFrg();
			}			
		}
	};
	
	private View.OnClickListener oclReforzar = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The mode is a static field, so it is set before the shop fragment is built and
			// shown.
			TiendaComprarFrg.modo = 1;
			miInterfaz.cambiarDeFragment(new TiendaComprarFrg());				
		}
	};
	
	/**
	 * Plays the next round on the server; the reply's callback switches the list to results and
	 * opens the overlay layer.
	 */
	private View.OnClickListener oclDisputarJornada = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Runnable jugarRun = new Runnable() {
				
				@Override
				public void run() {
					// On error nothing changes, so jornadaReal and the list stay as they were and
					// the user can try again.
					if(isErrorManager()) Functions.myLog("Error al disputar la jornada");
					else{
						tipoLayout = 2;
						// Must run before jornadaReal++ so the results shown, and jor, come from
						// the round just played.
						populateList(tipoLayout);
						jornadaReal++;
						
						LayoutInflater inflate = LayoutInflater.from(getActivity());
						// The overlay reuses the fragment's adapter, so its list shows the same
						// results rows, minus the user's match.
						final View vista = inflate.inflate(R.layout.item_torneo_disputar_jornada, null, false);
						((ListView)vista.findViewById(R.id.item_torneo_disputar_lista_partidos)).setLayoutAnimation(new LayoutAnimationController(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)));
						((ListView)vista.findViewById(R.id.item_torneo_disputar_lista_partidos)).setAdapter(adapter);

						ImageDownloader.setImageCache(Config.config_cdn_base_url +"shield_"+jor.getJuego1(), "shield_"+jor.getJuego1(), (ImageView)vista.findViewById(R.id.item_torneo_in_main_fila_escudo_eq1),1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
						ImageDownloader.setImageCache(Config.config_cdn_base_url +"shield_"+jor.getJuego2(), "shield_"+jor.getJuego2(), (ImageView)vista.findViewById(R.id.item_torneo_in_main_fila_escudo_eq2),1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
						
						// Same highlight rule as the list rows, but jor's team ids are compared
						// with MI_USUARIO parsed as an Integer.
						if(jor.getId_equipo1() == Integer.valueOf(MI_USUARIO)){
							((TextView)vista.findViewById(R.id.item_torneo_in_main_fila_nombre_eq1)).setBackgroundResource(R.drawable.playround_yourteamhome);
						}else{
							((TextView)vista.findViewById(R.id.item_torneo_in_main_fila_nombre_eq1)).setBackgroundResource(R.drawable.playround_team01);
							if(jor.getId_equipo2() == Integer.valueOf(MI_USUARIO)){	
								((TextView)vista.findViewById(R.id.item_torneo_in_main_fila_nombre_eq2)).setBackgroundResource(R.drawable.playround_yourteamaway);
							}else{
								((TextView)vista.findViewById(R.id.item_torneo_in_main_fila_nombre_eq2)).setBackgroundResource(R.drawable.playround_team02);
							}
						}
						
						((TextView)vista.findViewById(R.id.item_torneo_in_main_fila_nombre_eq1)).setText(jor.getNombre_equipo1());
						((TextView)vista.findViewById(R.id.item_torneo_in_main_fila_nombre_eq2)).setText(jor.getNombre_equipo2());
						((TextView)vista.findViewById(R.id.item_torneo_disputar_tupartido)).setText(Lang.get("torneos", "tu_partido"));
						
						//Mostramos la image del torneo en el que estamos
						ImageDownloader.setImageCache(Config.config_cdn_base_url +"mobile."+itemTorneo.optString("imagen"), itemTorneo.optString("imagen"), (ImageView)vista.findViewById(R.id.item_torneo_disputar_iv),1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
						
						
						((ImageView)vista.findViewById(R.id.item_torneo_disputar_jornada_btn_sig)).setOnClickListener(new View.OnClickListener() {
							
							// Closes the overlay; the order here matters, because the result
							// screen and the return to fixture mode happen only while rounds
							// remain.
							@Override
							public void onClick(View v) {
								// Example with 10 rounds: after playing round 9 jornadaReal is 10,
								// so the list jumps to round 10 as fixtures; after round 10 it is
								// 11, so this is skipped and the fragment finishes.
								if(jornadaReal <= jornadasTotales){
									miInterfaz.cambiarDeFragment(new ResultadoFrg());
									jornadaActual = jornadaReal;
									tipoLayout = 1;
									populateList(tipoLayout);
									actualizarTextosTorneoInMainFrg();
								}
								miInterfaz.removeLastLayer();
								
								if(jornadaReal > jornadasTotales){
									finishFrg();
								}
							}
						});
						
						miInterfaz.setLayer(vista);
						
					}
				}
			};
						
			new ConnectToServerAsyncTask().execute(new Connect_Holder("detalles_torneo.php","jugar_torneo="+itemTorneo.optString("id"),Connect_Holder.MODE_ACTIVITY, null, jugarRun));
		}
	};

	/**
	 * Rebuilds the adapter from datos.jornadas and datos.rivales; with no data yet it does
	 * nothing, and if either object is missing the list is emptied.
	 */
	private void populateList(int tipo){
		if(receivedData != null && receivedData.optJSONObject("datos") != null){
			Functions.myLog("LAYOUT: "+tipoLayout);
			JSONObject jornadas = receivedData.optJSONObject("datos").optJSONObject("jornadas");
			JSONObject rivales = receivedData.optJSONObject("datos").optJSONObject("rivales");
			
			if(jornadas !=null && rivales != null){
				Functions.myLog("Jornadas: "+jornadas.toString(), "Rivales: "+rivales.toString());
				// Clearing first keeps rows from an earlier round or mode from piling up, since
				// add only appends.
				adapter.clear();
				adapter.add(jornadas, rivales, tipo);
				adapter.notifyDataSetChanged();
			}else{
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Holds one row per match of the selected round, built in add; the row layout follows the
	 * fragment's tipoLayout field at the time getView runs.
	 */
	private class SeccionAdapter extends BaseAdapter{

		/**
		 * Row data for the round being shown; emptied by clear and filled by add.
		 */
		private ArrayList<Holder> list = new ArrayList<Holder>();
		
		public SeccionAdapter(){}
		
		public void clear(){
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
			return position;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			Holder h = list.get(pos);
			LayoutInflater inflate = LayoutInflater.from(getActivity());
			
			ViewHolder vh = new ViewHolder();
			// Both branches inflate a new row, so a recycled view is never reused and each row
			// always matches the current tipoLayout.
			if(view==null){
				if(tipoLayout==1){					
					view = inflate.inflate(R.layout.item_torneo_in_main_fila, parent,false);
					vh.item_torneo_in_main_fila_escudo1 = (ImageView)view.findViewById(R.id.item_torneo_in_main_fila_escudo_eq1);
					vh.item_torneo_in_main_fila_escudo2 = (ImageView)view.findViewById(R.id.item_torneo_in_main_fila_escudo_eq2);
					vh.item_torneo_in_main_fila_nombre1 = (TextView)view.findViewById(R.id.item_torneo_in_main_fila_nombre_eq1);
					vh.item_torneo_in_main_fila_nombre2 = (TextView)view.findViewById(R.id.item_torneo_in_main_fila_nombre_eq2);

				}else{		
					view = inflate.inflate(R.layout.item_torneo_in_main_fila_resultado, parent, false);
					vh.item_torneo_in_main_fila_escudo1 = (ImageView)view.findViewById(R.id.item_torneo_in_main_fila_escudo_eq1_res);
					vh.item_torneo_in_main_fila_escudo2 = (ImageView)view.findViewById(R.id.item_torneo_in_main_fila_escudo_eq2_res);
					vh.item_torneo_in_main_fila_nombre1 = (TextView)view.findViewById(R.id.item_torneo_in_main_fila_nombre_eq1_res);
					vh.item_torneo_in_main_fila_nombre2 = (TextView)view.findViewById(R.id.item_torneo_in_main_fila_nombre_eq2_res);
					vh.item_torneo_in_main_fila_resultado = (TextView)view.findViewById(R.id.item_torneo_in_main_fila_res_txt);
				}
				
				view.setTag(vh);
				
			}else{
				if(tipoLayout==1){
					view = inflate.inflate(R.layout.item_torneo_in_main_fila, parent, false);
					vh.item_torneo_in_main_fila_escudo1 = (ImageView)view.findViewById(R.id.item_torneo_in_main_fila_escudo_eq1);
					vh.item_torneo_in_main_fila_escudo2 = (ImageView)view.findViewById(R.id.item_torneo_in_main_fila_escudo_eq2);
					vh.item_torneo_in_main_fila_nombre1 = (TextView)view.findViewById(R.id.item_torneo_in_main_fila_nombre_eq1);
					vh.item_torneo_in_main_fila_nombre2 = (TextView)view.findViewById(R.id.item_torneo_in_main_fila_nombre_eq2);

				}else{
					view = inflate.inflate(R.layout.item_torneo_in_main_fila_resultado, parent, false);
					vh.item_torneo_in_main_fila_escudo1 = (ImageView)view.findViewById(R.id.item_torneo_in_main_fila_escudo_eq1_res);
					vh.item_torneo_in_main_fila_escudo2 = (ImageView)view.findViewById(R.id.item_torneo_in_main_fila_escudo_eq2_res);
					vh.item_torneo_in_main_fila_nombre1 = (TextView)view.findViewById(R.id.item_torneo_in_main_fila_nombre_eq1_res);
					vh.item_torneo_in_main_fila_nombre2 = (TextView)view.findViewById(R.id.item_torneo_in_main_fila_nombre_eq2_res);
					vh.item_torneo_in_main_fila_resultado = (TextView)view.findViewById(R.id.item_torneo_in_main_fila_res_txt);
				}
				
				view.setTag(vh);
				
			}
			
			// The user's team gets the home highlight when it is team 1, leaving team 2 with its
			// layout default; otherwise team 1 gets the plain style and team 2 is highlighted only
			// if it is the user's.
			if(h.eq1Id.equals(MI_USUARIO)){
				vh.item_torneo_in_main_fila_nombre1.setBackgroundResource(R.drawable.playround_yourteamhome);
			}else{
				vh.item_torneo_in_main_fila_nombre1.setBackgroundResource(R.drawable.playround_team01);
				if(h.eq2Id.equals(MI_USUARIO)){
					vh.item_torneo_in_main_fila_nombre2.setBackgroundResource(R.drawable.playround_yourteamaway);
				}else{
					vh.item_torneo_in_main_fila_nombre2.setBackgroundResource(R.drawable.playround_team02);
				}
			}
			
			vh.item_torneo_in_main_fila_nombre1.setText(h.eq1Nombre);
			vh.item_torneo_in_main_fila_nombre2.setText(h.eq2Nombre);
			
			// Only the results layout has a score field, so the score, e.g. 2-1, is set only in
			// mode 2.
			if(tipoLayout == 2)	vh.item_torneo_in_main_fila_resultado.setText(h.eq1res+"-"+h.eq2res);
			
			// Shield file names come from each team's juego number, e.g. juego 7 gives
			// shield_7.png under the CDN base URL, and that name is also the cache key.
			ImageDownloader.setImageCache(Config.config_cdn_base_url +"shield_"+h.juego1+".png", "shield_"+h.juego1+".png", vh.item_torneo_in_main_fila_escudo1,1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			ImageDownloader.setImageCache(Config.config_cdn_base_url +"shield_"+h.juego2+".png", "shield_"+h.juego2+".png", vh.item_torneo_in_main_fila_escudo2,1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			return view;
		}
		
		/**
		 * Picks the round object by its number as a string key, e.g. "3", then reads matches p1 to
		 * pN, where N is the number of keys in that object.
		 */
		public void add(JSONObject jornadas, JSONObject rivales, int tipoLayout) {
			JSONObject jornada = null;
			
			if(tipoLayout == 1) jornada = jornadas.optJSONObject(jornadaActual+"");
			else if (tipoLayout == 2) jornada = jornadas.optJSONObject(jornadaReal+"");
			
			for (int i=0;i<jornada.length(); i++) {
				JSONObject partido = jornada.optJSONObject("p"+(i+1));
				Holder h = new Holder();
				h.eq1Id = partido.optString("equipo1_id");
				// Team names and juego numbers are looked up in rivales by the team id taken from
				// the match.
				h.eq1Nombre = rivales.optJSONObject(h.eq1Id).optString("nombre");
				h.eq1res = partido.optString("equipo1_resultado");
				h.juego1 = rivales.optJSONObject(h.eq1Id).optInt("juego");
				h.eq2Id = partido.optString("equipo2_id");
				h.eq2Nombre = rivales.optJSONObject(h.eq2Id).optString("nombre");
				h.eq2res = partido.optString("equipo2_resultado");
				h.juego2 = rivales.optJSONObject(h.eq2Id).optInt("juego");
					
				// In fixture mode every match is listed; in results mode the user's match goes to
				// jor instead of the list, with ids and scores parsed as integers.
				if(tipoLayout == 1) list.add(h);
				else if (h.eq1Id.equals(MI_USUARIO)|| h.eq2Id.equals(MI_USUARIO)) jor = new Jornada(Integer.valueOf(h.eq1Id), h.eq1Nombre, Integer.valueOf(h.eq1res), h.juego1, Integer.valueOf(h.eq2Id), h.eq2Nombre, Integer.valueOf(h.eq2res), h.juego2); 
				else list.add(h);
			}
		}
		
		/**
		 * Raw values for one match; ids and scores are kept as strings, as read from the JSON.
		 */
		private class Holder {
			String eq1Id;
			String eq1Nombre;
			String eq1res;
			int juego1;
			String eq2Id;
			String eq2Nombre;
			String eq2res;
			int juego2;
		}
		
		/**
		 * Row views for one row; resultado is set only when the results layout is inflated.
		 */
		private class ViewHolder{
			ImageView item_torneo_in_main_fila_escudo1;
			TextView item_torneo_in_main_fila_nombre1;
			ImageView item_torneo_in_main_fila_escudo2;
			TextView item_torneo_in_main_fila_nombre2;
			TextView item_torneo_in_main_fila_resultado;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Passes the last server response to idr.refreshTorneos when the view is destroyed.
		idr.refreshTorneos(receivedData);
	}
}
