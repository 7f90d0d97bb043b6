/*
 * Shows the user's tournaments in three tabs (en_curso, disponible, bloqueado) inside a horizontal
 * pager, and sends the server calls that join, leave, finish and rank them. onActivityCreated
 * requests torneos.php. When the reply lands in receivedData, cargarMetodos fills the tab counts,
 * picks the starting tab and calls populateList. populateList rebuilds the pager through one of
 * three cargarVistas methods, but only when the tab changes. Each page wires buttons that either
 * open dialog layers through miInterfaz or send further requests, whose Runnable callbacks read
 * the new receivedData. Available tournaments with a start delay get a per-id Timer that ticks a
 * TorneoTimerTask every second through myHandler, and onDestroyView cancels them all.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.HorizontalPager;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class TorneoFrg extends CommonFragment {
	/**
	 * Name from the torneos.php reply's usuario object. SeccionAdapter highlights the ranking row
	 * whose nombre equals it. Being static, it is shared by every instance of this fragment and
	 * keeps the last value written.
	 */
	private static String MI_USUARIO = "";
	/**
	 * tabSelected is the tab currently drawn in the pager and nextTab is the one requested: 0 is
	 * en_curso, 1 is disponible and 2 is bloqueado. Starting tabSelected at -1 makes the first
	 * populateList call draw, and resetting it to -1 later forces the same tab to redraw.
	 */
	private int tabSelected = -1, nextTab = -1;
	/**
	 * Seconds per day, hour and minute, used by TorneoTimerTask to split a seconds count into
	 * days, hours, minutes and seconds.
	 */
	private static long DAY = 60*60*24;
	private static long HOUR = 60*60;
	private static long MINUTE = 60;
	/**
	 * Both maps are keyed by tournament id. timerTasks holds the first countdown task for each
	 * tournament and timers holds the Timer that runs it.
	 */
	private Map<Integer,TorneoTimerTask> timerTasks = new HashMap<Integer,TorneoTimerTask>();
	private Map<Integer,Timer> timers = new HashMap<Integer,Timer>();
	/**
	 * Created with the fragment, so it is bound to the looper of the thread that constructs the
	 * fragment. TorneoTimerTask posts through it so text and visibility changes leave the Timer
	 * thread.
	 */
	private Handler myHandler = new Handler();
	HorizontalScrollView recompensa = null;
	/**
	 * The last datos.torneos object stored by cargarMetodos. populateList reads its three arrays
	 * on each tab switch.
	 */
	private JSONObject torneos = null;
	/**
	 * Adapter of the most recently opened ranking dialog. populateListClasificacion fills
	 * whichever instance is stored here when the ranking reply arrives.
	 */
	private SeccionAdapter adapter = null;
	
	/**
	 * Records a page view and starts a timed Flurry event named after the class. onStop ends an
	 * event built from the same string, so both places must build the name the same way.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);
	}
	
	@Override
 	public void onStart() {
		// Flurry is configured before the session starts. The 30000 ms continue-session window
		// lets activity resumed within 30 seconds count as the same session. A failure to start
		// the session is printed and swallowed, so the fragment still starts.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try {
			FlurryAgent.onStartSession(this.getActivity(), Config.FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStart();
	}
	
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Activity: " + this.getClass().getName());
		FlurryAgent.onEndSession(this.getActivity());
		super.onStop();
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.torneofrg,container,false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs once torneos.php has answered and its reply is in receivedData. Tab content is
		// built only when isErrorManager() is false. MI_USUARIO is read afterwards, but still
		// before any ranking dialog can open, because ranking buttons exist only after
		// cargarMetodos has built the pages.
		onceLoaded = new Runnable() {
		   	public void run(){
		   		Functions.myLog("TorneoFrg.java: Hemos recibido datos buenos del servidor");
		   		if(isErrorManager())
		   			Functions.myLog("Torneos cerrados");
		   		else
		   			cargarMetodos();
		   		MI_USUARIO = receivedData.optJSONObject("usuario").optString("nombre");
	    	}
		};
		// The request sends no parameters and carries onceLoaded as its callback. The task is kept
		// in the inherited conAt field.
		conAt = new ConnectToServerAsyncTask();
    	conAt.execute(new Connect_Holder("torneos.php",null,Connect_Holder.MODE_ACTIVITY,null,onceLoaded));	
    	
    	// Runs right after the request starts, without waiting for it. Until cargarMetodos
    	// replaces them, the header and the three tab labels show text with empty "()" counts.
    	cargarTextosTorneoFrg();
	}
	
	/**
	 * Called on the first reply and again after joining or leaving, and it always reads
	 * datos.torneos from whatever receivedData holds at that moment. It gives the tab labels their
	 * counts, then chooses the start tab: en_curso if it is non-empty, else disponible if
	 * non-empty, else bloqueado. With 0 en_curso and 2 disponible, nextTab becomes 1. populateList
	 * redraws only if that tab differs from tabSelected.
	 */
	private void cargarMetodos(){
		if(receivedData.optJSONObject("datos").optJSONObject("torneos")!=null){
			torneos = receivedData.optJSONObject("datos").optJSONObject("torneos");			
			((TextView)getView().findViewById(R.id.torneo_tv_disponibles)).setText(Lang.get("torneos", "disponibles")+" ("+torneos.optJSONArray("disponible").length() + ")"); 
			((TextView)getView().findViewById(R.id.torneo_tv_encurso)).setText(Lang.get("torneos", "en_curso")+" ("+torneos.optJSONArray("en_curso").length() + ")");
			((TextView)getView().findViewById(R.id.torneo_tv_bloqueados)).setText(Lang.get("torneos", "bloqueados")+" ("+torneos.optJSONArray("bloqueado").length() + ")");
			if(torneos.optJSONArray("en_curso").length()> 0)
				nextTab = 0;
			else if(torneos.optJSONArray("disponible").length() > 0)
				nextTab = 1;
			else
				nextTab = 2;			
			populateList();
		}
		
		((TextView)getView().findViewById(R.id.torneo_tv_encurso)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicking the tab already shown changes nothing, because populateList skips a
				// nextTab equal to tabSelected.
				nextTab = 0;
					populateList();
			}
		});
		
		((TextView)getView().findViewById(R.id.torneo_tv_disponibles)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextTab = 1;
					populateList();
			}
		});
		
		((TextView)getView().findViewById(R.id.torneo_tv_bloqueados)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextTab = 2;
					populateList();
			}
		});		
	}
	
	/**
	 * Fills the static header and tab texts through Lang. It calls getView(), so it can only run
	 * after onCreateView has returned a view.
	 */
	private void cargarTextosTorneoFrg(){
    	((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
    	((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("menu", "torneo"));
    	((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));

    	((TextView)getView().findViewById(R.id.torneo_tv_disponibles)).setText(Lang.get("torneos", "disponibles")+" ()");
    	((TextView)getView().findViewById(R.id.torneo_tv_encurso)).setText(Lang.get("torneos", "en_curso")+" ()");
    	((TextView)getView().findViewById(R.id.torneo_tv_bloqueados)).setText(Lang.get("torneos", "bloqueados")+" ()");
    }
	
	
	
	
	/**
	 * Rebuilds the pager for nextTab and restyles the tab buttons: the chosen tab gets its _on
	 * drawable and the other two get _off. It does nothing when nextTab equals tabSelected, and a
	 * value outside 0 to 2 leaves everything unchanged.
	 */
	private void populateList(){
		if(nextTab!=tabSelected) {
			Functions.myLog("TORNEO_LOG", "Tab: " + tabSelected);
			if(nextTab==1) {
				// A missing disponible array hides the whole pager instead of drawing pages.
				JSONArray objDisponible = torneos.optJSONArray("disponible");
				if(torneos.optJSONArray("disponible")!=null)				
					cargarVistasDisponibles(objDisponible);
				else{
					HorizontalPager sH = (HorizontalPager)getView().findViewById(R.id.torneo_main_scroll);
					sH.setVisibility(View.GONE);
				}
				// tabSelected is updated even when the array was missing, so another click on the
				// same tab does not try again.
				tabSelected = 1;
				((TextView)getView().findViewById(R.id.torneo_tv_disponibles)).setBackgroundResource(R.drawable.button_torneo_03_on);
				((TextView)getView().findViewById(R.id.torneo_tv_encurso)).setBackgroundResource(R.drawable.button_torneo_01_off);
				((TextView)getView().findViewById(R.id.torneo_tv_bloqueados)).setBackgroundResource(R.drawable.button_torneo_02_off);
			}
			else if(nextTab==0) {				
				JSONArray objEnCurso = torneos.optJSONArray("en_curso");
				if(objEnCurso!=null)
					cargarVistasEnCurso(objEnCurso);
				else{
					HorizontalPager sH = (HorizontalPager)getView().findViewById(R.id.torneo_main_scroll);
					sH.setVisibility(View.GONE);
				}
				
				tabSelected = 0;
				((TextView)getView().findViewById(R.id.torneo_tv_encurso)).setBackgroundResource(R.drawable.button_torneo_01_on);
				((TextView)getView().findViewById(R.id.torneo_tv_bloqueados)).setBackgroundResource(R.drawable.button_torneo_02_off);
				((TextView)getView().findViewById(R.id.torneo_tv_disponibles)).setBackgroundResource(R.drawable.button_torneo_03_off);
			}
			else if(nextTab==2) {
				JSONArray objBloqueado = torneos.optJSONArray("bloqueado");
				if(objBloqueado!=null)
					cargarVistasBloqueados(objBloqueado);
				else{
					HorizontalPager sH = (HorizontalPager)getView().findViewById(R.id.torneo_main_scroll);
					sH.setVisibility(View.GONE);
				}
				tabSelected = 2;
				((TextView)getView().findViewById(R.id.torneo_tv_bloqueados)).setBackgroundResource(R.drawable.button_torneo_02_on);
				((TextView)getView().findViewById(R.id.torneo_tv_encurso)).setBackgroundResource(R.drawable.button_torneo_01_off);
				((TextView)getView().findViewById(R.id.torneo_tv_disponibles)).setBackgroundResource(R.drawable.button_torneo_03_off);
			}
		}
	}

	/**
	 * Builds one item_torneo_main page per available tournament, after emptying the pager and
	 * snapping it to the first screen. Each page gets name, image, requirements and reward
	 * buttons, a cost line, a join button, and either the join row or a countdown row.
	 */
	private void cargarVistasDisponibles(JSONArray lista){
		
		final JSONArray root = lista;
		HorizontalPager sH;
		LayoutInflater inflate;
		sH = (HorizontalPager)getView().findViewById(R.id.torneo_main_scroll);
		sH.removeAllViews();
		sH.setCurrentScreen(0, true);
		inflate = LayoutInflater.from(getActivity());
		for (int i = 0; i<root.length(); i++) {
			final JSONObject e = root.optJSONObject(i);
			// Inflated with the pager as parent so the pager's layout params apply, but not
			// attached; addView at the end of the loop attaches it.
			View v = inflate.inflate(R.layout.item_torneo_main, sH,false);
			(((TextView)v.findViewById(R.id.item_torneo_main_tv_nombre))).setText(e.optString("nombre"));
			
			// The image URL is the CDN base plus "mobile." plus imagen, while the cache key is the
			// bare imagen value. Every tournament image in the three page builders follows this
			// pattern.
			ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+e.optString("imagen"), e.optString("imagen"), ((ImageView)v.findViewById(R.id.item_torneo_main_iv_general)), 1,
					AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_in));
			
			
			(((TextView)v.findViewById(R.id.item_torneo_main_bt_descripcion))).setText(Lang.get("comun", "requisitos"));
			(((TextView)v.findViewById(R.id.item_torneo_main_bt_descripcion))).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cargarDescripcionTorneo(v,e);					
				}
			});	
			
			cargarDescripcionRecompensasTorneo(v,e);
			// A non-zero coste_presupuesto shows iv_money and the formatted amount. Only when it
			// is 0 or absent is coste_escudos shown, with iv_escudos, so a page never shows both
			// costs.
			if(e.optInt("coste_presupuesto") != 0){
				(((ImageView)v.findViewById(R.id.item_torneo_main_iv_escudos))).setVisibility(View.GONE);
				(((ImageView)v.findViewById(R.id.item_torneo_main_iv_money))).setVisibility(View.VISIBLE);
				(((TextView)v.findViewById(R.id.item_torneo_main_coste_presupuesto))).setText(Functions.formatearDinero(e.optInt("coste_presupuesto")));
			}
			else {
				(((ImageView)v.findViewById(R.id.item_torneo_main_iv_escudos))).setVisibility(View.VISIBLE);
				(((ImageView)v.findViewById(R.id.item_torneo_main_iv_money))).setVisibility(View.GONE);
				(((TextView)v.findViewById(R.id.item_torneo_main_coste_presupuesto))).setText(String.valueOf(e.optInt("coste_escudos")));
			}
			
			(((TextView)v.findViewById(R.id.item_torneo_main_bt_empezar_torneo))).setText(Lang.get("torneos", "empezar_torneo"));
			(((TextView)v.findViewById(R.id.item_torneo_main_bt_empezar_torneo))).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Runs after the inscribir_torneo reply lands in receivedData. A
					// resultado.tipo of 1, 2 or 3 opens cargarMensajeAlerta with that code. Any
					// other value, including an absent tipo read as 0, shows the MSG_torneo_alta
					// dialog.
					Runnable inscribirRun = new Runnable(){
						public void run(){
							Functions.myLog("TORNEO_LOG", "Tipo: " + receivedData.optInt("status"));
							JSONObject resultado = receivedData.optJSONObject("datos").optJSONObject("resultado");
							if(resultado.optInt("tipo") == 1 || resultado.optInt("tipo") == 2 || resultado.optInt("tipo") == 3)
								cargarMensajeAlerta(v,resultado.optInt("tipo"));
							else{
							LayoutInflater inflate;
							inflate = LayoutInflater.from(getActivity());
							// Inflated with a null parent, so the dialog root's own layout
							// attributes are not applied at inflation.
							View view = inflate.inflate(R.layout.inc_dlg_alert_ok, null,false);
							(((TextView)view.findViewById(R.id.inc_dlg_alert_texto))).setText(Lang.get("torneos","MSG_torneo_alta"));
							(((ImageView)view.findViewById(R.id.inc_dlg_alert_ok_close))).setOnClickListener(new View.OnClickListener(){
								public void onClick(View view) {
									// Closing the confirmation re-runs cargarMetodos on the
									// receivedData present at that moment, then removes the dialog
									// layer.
									cargarMetodos();
									miInterfaz.removeLastLayer();
								}});
							miInterfaz.setLayer(view);
							}
						}
					};
					// The tournament id is sent as the inscribir_torneo parameter, and
					// inscribirRun reads the reply.
					new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos.php","inscribir_torneo="+e.optString("id"),Connect_Holder.MODE_ACTIVITY,null,inscribirRun));
				}
			});
			
			
			// comienza_en is a count of seconds. When it is 0 or absent, the tournament can be
			// joined now. Any other value shows the countdown row in place of the join row.
			if(e.optInt("comienza_en", 0) == 0) {
				((LinearLayout)v.findViewById(R.id.item_torneo_main_ll_empezar)).setVisibility(View.VISIBLE);
				((LinearLayout)v.findViewById(R.id.item_torneo_main_ll_contador)).setVisibility(View.GONE);
			}
			else {
				((LinearLayout)v.findViewById(R.id.item_torneo_main_ll_empezar)).setVisibility(View.GONE);
				((LinearLayout)v.findViewById(R.id.item_torneo_main_ll_contador)).setVisibility(View.VISIBLE);
				(((TextView)v.findViewById(R.id.item_torneo_main_hasta_dentro))).setText(Lang.get("torneos", "no_inscripcion"));
				// The first time an id is seen, a new Timer and task are created, started
				// immediately and repeated every 1000 ms, and both are stored under that id.
				if(!timerTasks.containsKey(e.optInt("id"))) {
					Timer torneoTimer = new Timer();
					TorneoTimerTask ttt = new TorneoTimerTask(((LinearLayout)v.findViewById(R.id.item_torneo_main_ll_empezar)),((LinearLayout)v.findViewById(R.id.item_torneo_main_ll_contador)),((TextView)v.findViewById(R.id.item_torneo_main_cuenta_atras)),e);
					torneoTimer.scheduleAtFixedRate(ttt,0,1000);
					timerTasks.put(e.optInt("id"), ttt);
					timers.put(e.optInt("id"), torneoTimer);
				}
				else {
					// A later rebuild has new views, so a new task is made for them and seeded
					// with the stored task's remaining seconds. The stored first task is never
					// replaced and keeps ticking on the same Timer, which keeps its count current
					// for the next rebuild. The new task is not stored, so only cancelling the
					// Timer in onDestroyView stops it.
					TorneoTimerTask reanudarT = new TorneoTimerTask(((LinearLayout)v.findViewById(R.id.item_torneo_main_ll_empezar)),((LinearLayout)v.findViewById(R.id.item_torneo_main_ll_contador)),((TextView)v.findViewById(R.id.item_torneo_main_cuenta_atras)),e);
					reanudarT.setRestante(timerTasks.get(e.optInt("id")).getRestante());
					timers.get(e.optInt("id")).scheduleAtFixedRate(reanudarT,0,1000);
				}
			}
			sH.addView(v);
		}
	}
	
	/**
	 * Builds one item_torneo_main_bloqueados page per locked tournament. The requirements button
	 * and the info icon both open the same description dialog, and no join or countdown controls
	 * are set up.
	 */
	private void cargarVistasBloqueados(JSONArray lista){
		
		final JSONArray root = lista;
		HorizontalPager sH;
		LayoutInflater inflate;
		sH = (HorizontalPager)getView().findViewById(R.id.torneo_main_scroll);
		sH.removeAllViews();
		sH.setCurrentScreen(0, true);
		
		inflate = LayoutInflater.from(getActivity());
		for (int i = 0; i<root.length(); i++) {
			final JSONObject e = root.optJSONObject(i);
			View v = inflate.inflate(R.layout.item_torneo_main_bloqueados, sH,false);
			(((TextView)v.findViewById(R.id.item_torneo_main_tv_nombre_bloq))).setText(e.optString("nombre"));
			(((TextView)v.findViewById(R.id.item_torneo_main_bloqueados_tv_bloq))).setText(Lang.get("torneos","bloqueado"));
			
			ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+e.optString("imagen"), e.optString("imagen"), ((ImageView)v.findViewById(R.id.item_torneo_bloqueado_iv_general)), 1,
					AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_in));
			(((TextView)v.findViewById(R.id.item_torneo_main_bt_descripcion))).setText(Lang.get("comun", "requisitos"));
			(((TextView)v.findViewById(R.id.item_torneo_main_bt_descripcion))).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cargarDescripcionTorneo(v,e);					
				}
			});	
			
			cargarDescripcionRecompensasTorneo(v,e);
			
			(((ImageView)v.findViewById(R.id.item_torneo_main_bloqueados_iv_info))).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cargarDescripcionTorneo(v,e);					
				}
			});	
			
			sH.addView(v);
		}
	}
	
	/**
	 * Builds one item_torneo_main_en_curso page per running tournament. A tournament counts as
	 * finished when jornada_actual exceeds tot_jornadas, and its page then offers only the reward
	 * claim. Otherwise the page shows a progress bar, a leave button and an enter button.
	 */
	private void cargarVistasEnCurso(JSONArray lista){
		HorizontalPager sH;
		LayoutInflater inflate;
		
		final JSONArray root = lista;
		sH = (HorizontalPager)getView().findViewById(R.id.torneo_main_scroll);
		sH.removeAllViews();
		sH.setCurrentScreen(0, true);
		
		inflate = LayoutInflater.from(getActivity());
		
		for (int i = 0; i<root.length(); i++) {
			// itemTorneo is read by index from receivedData.datos.torneos.en_curso, not from
			// lista. It matches e only while receivedData still holds the reply that lista came
			// from.
			JSONObject itemTorneo = receivedData.optJSONObject("datos").optJSONObject("torneos").optJSONArray("en_curso").optJSONObject(i);
			final JSONObject e = root.optJSONObject(i);
			View v = inflate.inflate(R.layout.item_torneo_main_en_curso, sH,false);
			
			(((TextView)v.findViewById(R.id.item_torneo_main_en_curso_tv_nombre))).setText(e.optString("nombre"));
			ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+e.optString("imagen"), e.optString("imagen"), ((ImageView)v.findViewById(R.id.item_torneo_main_en_curso_iv_general)), 1,
					AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_in));
			(((TextView)v.findViewById(R.id.item_torneo_main_en_curso_abandonar_torneo))).setText(Lang.get("torneos", "abandonar_torneo"));
			(((TextView)v.findViewById(R.id.item_torneo_main_en_curso_entrar_torneo))).setText(Lang.get("torneos", "entrar_torneo"));
			(((TextView)v.findViewById(R.id.item_torneo_main_bt_descripcion))).setText(Lang.get("comun", "requisitos"));
			(((TextView)v.findViewById(R.id.item_torneo_main_bt_descripcion))).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cargarDescripcionTorneo(v,e);					
				}
			});	
			
			
			cargarDescripcionRecompensasTorneo(v,e);
			
			cargarRankingTorneo(v,e);
			// Example: jornada_actual 11 with tot_jornadas 10 counts as finished, while
			// jornada_actual 10 of 10 still takes the progress branch.
			if (e.optInt("jornada_actual")>e.optInt("tot_jornadas")){
				enCursoCapas(v,false);
				(((TextView)v.findViewById(R.id.item_torneo_main_en_curso_recompensa))).setText(Lang.get("torneos", "obtener_recompensa"));
				(((TextView)v.findViewById(R.id.item_torneo_main_en_curso_recompensa))).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Runs after the terminar_torneo reply. Its datos supplies nombre_premio,
						// which picks the trophy tier in cargarDatosObtenerRecompensaTorneo, and
						// txt_posicion, which is shown as plain text.
						Runnable terminarRun = new Runnable(){
							public void run(){
								View vista;
								LayoutInflater inflate;
							
								inflate = LayoutInflater.from(getActivity());
								vista = inflate.inflate(R.layout.torneo_obtener_recompensa, null,false);
								
								String premio = receivedData.optJSONObject("datos").optString("nombre_premio");
								String posicion = receivedData.optJSONObject("datos").optString("txt_posicion");
								Functions.myLog("TORNEO_LOG", "Posicion: " + posicion); 
								cargarDatosObtenerRecompensaTorneo(vista,e,premio,posicion);														
								
								(((ImageView)vista.findViewById(R.id.torneo_obtener_recompensa_btn_closed))).setOnClickListener(new View.OnClickListener() {
									public void onClick(View vista) {
										// Closing removes the layer, finishes this fragment and
										// opens a new TorneoFrg, which requests torneos.php again
										// from the start.
										miInterfaz.removeLastLayer();
										finishFrg();
										miInterfaz.cambiarDeFragment(new TorneoFrg());
									}
								});
								
								miInterfaz.setLayer(vista);
							}
						};
						// The id is sent as terminar_torneo, and the result dialog is built only
						// inside the callback.
						new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos.php","terminar_torneo="+e.optString("id"),Connect_Holder.MODE_ACTIVITY,null,terminarRun));
					}
				});
			}
			else{
			enCursoCapas(v,true);
			// jor_actual is one more than jornada_actual, and every use subtracts that 1 again, so
			// the bar fraction is jornada_actual / tot_jornadas. Example: jornada_actual 3 with
			// tot_jornadas 10 gives 0.3 and a width of (int)(271 * 0.3) = 81. With tot_jornadas 0,
			// this branch sees jornada_actual 0 or below. For 0, the float division gives NaN and
			// the int cast turns it into width 0.
			int jor_actual = e.optInt("jornada_actual")+1;
			int tot_jornadas = e.optInt("tot_jornadas");
			float porcion = (jor_actual-1)/((float)tot_jornadas);
			int cantidad = (int)(271*porcion);
			
			ViewGroup.LayoutParams p = (((ImageView)v.findViewById(R.id.item_torneo_main_en_curso_progreso))).getLayoutParams();
			// The width goes straight into the layout params, so 271 is used as pixels, not scaled
			// for screen density.
			p.width = cantidad;
			(((ImageView)v.findViewById(R.id.item_torneo_main_en_curso_progreso))).setLayoutParams(p);
			(((TextView)v.findViewById(R.id.item_torneo_main_en_curso_jornada))).setText(Lang.get("torneos", "jornadas_completadas").replace("$$$", ""+(jor_actual-1)) + " " + tot_jornadas);
			(((TextView)v.findViewById(R.id.item_torneo_main_en_curso_abandonar_torneo))).setText(Lang.get("torneos", "abandonar_torneo"));
			(((TextView)v.findViewById(R.id.item_torneo_main_en_curso_abandonar_torneo))).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Resetting tabSelected to -1 makes the following cargarMetodos redraw the
					// pages from the baja_torneo reply, even when it picks the same tab again.
					Runnable abandonarRun = new Runnable(){
						public void run(){
							tabSelected = -1;
							cargarMetodos();
						}
					};
					new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos.php","baja_torneo="+e.optString("id"),Connect_Holder.MODE_ACTIVITY,null,abandonarRun));
				}
			});
			(((TextView)v.findViewById(R.id.item_torneo_main_en_curso_entrar_torneo))).setText(Lang.get("torneos", "entrar_torneo"));
			(((TextView)v.findViewById(R.id.item_torneo_main_en_curso_entrar_torneo))).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The chosen tournament is handed over through a static field of
					// TorneoInMainFrg, set just before switching to that fragment.
					TorneoInMainFrg.itemTorneo = itemTorneo;
					miInterfaz.cambiarDeFragment(new TorneoInMainFrg());
				}
			});
			}
			sH.addView(v);
		}
	}
	
	
	/**
	 * Fills the reward overview dialog for three tiers, read in order: oro, plata, then bronce.
	 * Within each tier's recompensa list, an entry's nombre code decides what it fills: "1" shows
	 * and fills the esc icon and text, "3" fills the dinero text through
	 * Functions.formatearDinero, and "4" fills the exp text. Only the oro tier also handles "6",
	 * through cargarDatosEspecialOro.
	 */
	private void cargarDatosRecompensas(View v, JSONObject datos){
		JSONObject auxDatos = datos.optJSONObject("oro");
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_nombre))).setText(auxDatos.optString("nombre"));
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_conseguiras))).setText(Lang.get("torneos", "conseguiras"));
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_oro_duracion))).setText(Lang.get("directiva", "duracion"));
		String auxImagen = auxDatos.optString("imagen");
		ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+auxImagen, auxImagen, ((ImageView)v.findViewById(R.id.item_torneo_trofeo_oro)), 1,
				AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_in));
		JSONArray premio = auxDatos.optJSONArray("recompensa");
		// i is declared once and reused as the counter of all three loops.
		int i = 0;
		for (i = 0; i<premio.length(); i++) {
			if(premio.optJSONObject(i).optString("nombre").equals("1")){
				(((ImageView)v.findViewById(R.id.item_torneo_oro_ico_esc))).setVisibility(View.VISIBLE);
				(((TextView)v.findViewById(R.id.item_torneo_oro_recompensa_esc))).setVisibility(View.VISIBLE);
				(((TextView)v.findViewById(R.id.item_torneo_oro_recompensa_esc))).setText(premio.optJSONObject(i).optString("cantidad"));
				
			}
			if(premio.optJSONObject(i).optString("nombre").equals("2")){
			}
			// Integer.parseInt throws NumberFormatException when cantidad is not a whole-number
			// string, such as "1.5" or an absent value. Money amounts must therefore arrive as
			// integers.
			if(premio.optJSONObject(i).optString("nombre").equals("3")){
				(((TextView)v.findViewById(R.id.item_torneo_oro_recompensa_dinero))).setText(Functions.formatearDinero(Integer.parseInt(auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("cantidad"))));				
			}
			if(premio.optJSONObject(i).optString("nombre").equals("4")){
				(((TextView)v.findViewById(R.id.item_torneo_oro_recompensa_exp))).setText(auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("cantidad"));
			}
			if(premio.optJSONObject(i).optString("nombre").equals("5")){
			}
			if(premio.optJSONObject(i).optString("nombre").equals("6")){
				// Fills the special-reward views from entry i of the same oro list; those views
				// belong to the dialog passed in as v.
				cargarDatosEspecialOro(v,auxDatos,i,auxImagen);	
			}
			if(premio.optJSONObject(i).optString("nombre").equals("7")){
			}						
		}
		
		// The plata and bronce tiers write view ids with the suffixes 2 and 3, and they have no
		// "6" branch.
		auxDatos = datos.optJSONObject("plata");
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_nombre2))).setText(auxDatos.optString("nombre"));
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_conseguiras2))).setText(Lang.get("torneos", "conseguiras"));
		auxImagen = auxDatos.optString("imagen");
		ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+auxImagen, auxImagen, ((ImageView)v.findViewById(R.id.item_torneo_trofeo_plata)), 1,
				AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_in));
		premio = auxDatos.optJSONArray("recompensa");
		for (i = 0; i<premio.length(); i++) {
			if(premio.optJSONObject(i).optString("nombre").equals("1")){
				(((ImageView)v.findViewById(R.id.item_torneo_ico_esc2))).setVisibility(View.VISIBLE);
				(((TextView)v.findViewById(R.id.item_torneo_recompensa_esc2))).setVisibility(View.VISIBLE);
				(((TextView)v.findViewById(R.id.item_torneo_recompensa_esc2))).setText(premio.optJSONObject(i).optString("cantidad"));
				
			}
			if(premio.optJSONObject(i).optString("nombre").equals("2")){
			}
			if(premio.optJSONObject(i).optString("nombre").equals("3")){
				(((TextView)v.findViewById(R.id.item_torneo_recompensa_dinero2))).setText(Functions.formatearDinero(Integer.parseInt(auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("cantidad"))));				
			}
			if(premio.optJSONObject(i).optString("nombre").equals("4")){
				(((TextView)v.findViewById(R.id.item_torneo_recompensa_exp2))).setText(auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("cantidad"));
			}
		}
		
		auxDatos = datos.optJSONObject("bronce");
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_nombre3))).setText(auxDatos.optString("nombre"));
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_conseguiras3))).setText(Lang.get("torneos", "conseguiras"));
		auxImagen = auxDatos.optString("imagen");
		ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+auxImagen, auxImagen, ((ImageView)v.findViewById(R.id.item_torneo_trofeo_bronce)), 1,
				AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_in));
		
		premio = auxDatos.optJSONArray("recompensa");
		for (i = 0; i<premio.length(); i++) {
			if(premio.optJSONObject(i).optString("nombre").equals("1")){				
				(((ImageView)v.findViewById(R.id.item_torneo_ico_esc3))).setVisibility(View.VISIBLE);
				(((TextView)v.findViewById(R.id.item_torneo_recompensa_esc3))).setVisibility(View.VISIBLE);
				(((TextView)v.findViewById(R.id.item_torneo_recompensa_esc3))).setText(premio.optJSONObject(i).optString("cantidad"));
				
			}
			if(premio.optJSONObject(i).optString("nombre").equals("2")){
			}
			if(premio.optJSONObject(i).optString("nombre").equals("3")){
				(((TextView)v.findViewById(R.id.item_torneo_recompensa_dinero3))).setText(Functions.formatearDinero(Integer.parseInt(auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("cantidad"))));				
			}
			if(premio.optJSONObject(i).optString("nombre").equals("4")){
				(((TextView)v.findViewById(R.id.item_torneo_recompensa_exp3))).setText(auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("cantidad"));
			}
		}
	}
	
	/**
	 * Swaps in the icon for one position: 1 goalkeeper, 2 defense, 3 midfielder, 4 striker, or all
	 * four for 5. Any other value leaves the images from the layout.
	 */
	private void activarPosiciones(View v, int pos){
		if(pos == 1){
			(((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_iv_portero))).setImageResource(R.drawable.goalkeeper);
		}
		else if(pos == 2){
			(((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_iv_defensa))).setImageResource(R.drawable.defense);
		}
		else if(pos == 3){
			(((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_iv_medio))).setImageResource(R.drawable.midfielder);
		}
		else if(pos == 4){
			(((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_iv_delantero))).setImageResource(R.drawable.striker);
		}
		else if(pos == 5){
			(((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_iv_portero))).setImageResource(R.drawable.goalkeeper);
			(((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_iv_defensa))).setImageResource(R.drawable.defense);
			(((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_iv_medio))).setImageResource(R.drawable.midfielder);
			(((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_iv_delantero))).setImageResource(R.drawable.striker);
		}
	}
	
	/**
	 * Builds the alert for a failed join. For code 1, it compares the server's resultado.texto
	 * with an exact literal: a match shows MSG_YA_TOY_TORNEO, and any other text falls back to
	 * maximo_torneos. Codes 2 and 3 show msg_ko_dinero and msg_ko_escudos. Any other code leaves
	 * the message text as inflated.
	 */
	private void cargarMensajeAlerta(View v, int opcion){
		LayoutInflater inflate = LayoutInflater.from(getActivity());
		View view = inflate.inflate(R.layout.inc_dlg_alerta_general, null, false);
		if(opcion == 1){
			if(receivedData.optJSONObject("datos").optJSONObject("resultado").optString("texto").equals("Ya est\u00e1s inscrito en este torneo."))
				(((TextView)view.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje))).setText(Lang.get("torneos", "MSG_YA_TOY_TORNEO"));
			else
				(((TextView)view.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje))).setText(Lang.get("torneos", "maximo_torneos"));
		}
		else if(opcion == 2){
			(((TextView)view.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje))).setText(Lang.get("directiva", "msg_ko_dinero"));
		}
		else if(opcion == 3){
			(((TextView)view.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje))).setText(Lang.get("directiva", "msg_ko_escudos"));
		}
		
		((TextView)view.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
		(((TextView)view.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.removeLastLayer();
			}
		});
		miInterfaz.setLayer(view);
	}

	/**
	 * Switches an en_curso page between the running and finished layouts. The finished case makes
	 * the progress bar INVISIBLE, which keeps its space, hides ll_3_curso, shows the reward row,
	 * and replaces the jornada text with fin_torneo. The running case leaves the progress bar as
	 * inflated.
	 */
	private void enCursoCapas(View v, boolean habilitar){
		if(habilitar){
			(((LinearLayout)v.findViewById(R.id.ll_2_curso))).setVisibility(View.VISIBLE);
			(((LinearLayout)v.findViewById(R.id.ll_3_curso))).setVisibility(View.VISIBLE);
			(((LinearLayout)v.findViewById(R.id.item_torneo_main_en_curso_ll_recompensa))).setVisibility(View.GONE);
		}
		else{
			(((RelativeLayout)v.findViewById(R.id.item_torneo_main_en_curso_barra_progreso))).setVisibility(View.INVISIBLE);
			(((LinearLayout)v.findViewById(R.id.ll_3_curso))).setVisibility(View.GONE);
			(((LinearLayout)v.findViewById(R.id.item_torneo_main_en_curso_ll_recompensa))).setVisibility(View.VISIBLE);
			(((TextView)v.findViewById(R.id.item_torneo_main_en_curso_jornada))).setText(Lang.get("torneos", "fin_torneo"));
		}
	}
	
	/**
	 * Fills the dialog shown after claiming a reward. Unlike the other images in this fragment,
	 * its cache key keeps the "mobile." prefix. premio must be exactly "oro", "plata" or "bronce"
	 * to fill a tier. Any other value hides the trophy, centre, position and special rows.
	 */
	private void cargarDatosObtenerRecompensaTorneo(View v, JSONObject datos, String premio, String posicion){
		(((TextView)v.findViewById(R.id.torneo_obtener_nombre))).setText(datos.optString("nombre"));
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_fin))).setText(Lang.get("torneos", "fin_torneo"));
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_posicion))).setText(posicion);
		ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+datos.optString("imagen"), "mobile."+datos.optString("imagen"), ((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_iv)), 1,
				AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_in));
		
		if(premio.equals("oro")){
			actualizarOro(v,datos);
		}
		else if(premio.equals("plata")){
			actualizarPlata(v,datos);
		}
		else if(premio.equals("bronce")){
			actualizarBronce(v,datos);			
		}
		else{
			(((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_iv_trofeo_posicion))).setVisibility(View.GONE);
			(((LinearLayout)v.findViewById(R.id.torneo_obtener_recompensa_centro))).setVisibility(View.GONE);
			(((LinearLayout)v.findViewById(R.id.torneo_obtener_recompensa_oro_ll_posicion))).setVisibility(View.GONE);
			(((LinearLayout)v.findViewById(R.id.torneo_obtener_recompensa_especial_oro))).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the shared result views for an oro result. actualizarPlata and actualizarBronce write
	 * the same oro-named view ids with their own tier's data. Only this method leaves the special
	 * row visible and handles code "6".
	 */
	private void actualizarOro(View v, JSONObject datos){
		JSONObject auxDatos = datos.optJSONObject("oro");
		Functions.myLog("TORNEO_LOG", "PRIMERA posicion");
		
		String auxImagen = auxDatos.optString("imagen");
		ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+auxImagen, auxImagen, ((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_iv_trofeos)), 1,
				AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_in));
		
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_oro_nombre))).setText(auxDatos.optString("nombre"));
		(((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_iv_trofeo_posicion))).setImageResource(R.drawable.oro);
		JSONArray premio = auxDatos.optJSONArray("recompensa");
		for (int i = 0; i<premio.length(); i++) {
			if(premio.optJSONObject(i).optString("nombre").equals("1")){
				(((LinearLayout)v.findViewById(R.id.torneo_recompensa_ll_escudos))).setVisibility(View.VISIBLE);
				(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_oro_tv_esc))).setText(premio.optJSONObject(i).optString("cantidad"));				
			}
			if(premio.optJSONObject(i).optString("nombre").equals("2")){
			}
			if(premio.optJSONObject(i).optString("nombre").equals("3")){
				(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_oro_pre))).setText(Functions.formatearDinero(Integer.parseInt(auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("cantidad"))));				
			}
			if(premio.optJSONObject(i).optString("nombre").equals("4")){
				(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_oro_exp))).setText(auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("cantidad"));
			}
			if(premio.optJSONObject(i).optString("nombre").equals("5")){
			}
			if(premio.optJSONObject(i).optString("nombre").equals("6")) {
				cargarDatosEspecialOro(v,auxDatos,i,auxImagen);	
			}
			if(premio.optJSONObject(i).optString("nombre").equals("7")){
			}
		}
	}
	
	/**
	 * Hides the special row first, because only actualizarOro fills it. It then writes the plata
	 * data into the same views that actualizarOro uses.
	 */
	private void actualizarPlata(View v, JSONObject datos){
		JSONObject auxDatos = datos.optJSONObject("plata");
		Functions.myLog("TORNEO_LOG", "SEGUNDA posicion");
		(((LinearLayout)v.findViewById(R.id.torneo_obtener_recompensa_especial_oro))).setVisibility(View.GONE);
		String auxImagen = auxDatos.optString("imagen");
		ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+auxImagen, auxImagen, ((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_iv_trofeos)), 1,
				AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_in));
		
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_oro_nombre))).setText(auxDatos.optString("nombre"));
		(((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_iv_trofeo_posicion))).setImageResource(R.drawable.plata);
		JSONArray premio = auxDatos.optJSONArray("recompensa");
		for (int i = 0; i<premio.length(); i++) {
			if(premio.optJSONObject(i).optString("nombre").equals("1")){
				(((LinearLayout)v.findViewById(R.id.torneo_recompensa_ll_escudos))).setVisibility(View.VISIBLE);
				(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_oro_tv_esc))).setText(premio.optJSONObject(i).optString("cantidad"));				
			}
			if(premio.optJSONObject(i).optString("nombre").equals("2")){
			}
			if(premio.optJSONObject(i).optString("nombre").equals("3")){
				(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_oro_pre))).setText(Functions.formatearDinero(Integer.parseInt(auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("cantidad"))));				
			}
			if(premio.optJSONObject(i).optString("nombre").equals("4")){
				(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_oro_exp))).setText(auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("cantidad"));
			}
		}
	}
	
	/**
	 * Works like actualizarPlata, but reads the bronce tier and sets the bronce trophy drawable.
	 */
	private void actualizarBronce(View v, JSONObject datos){
		JSONObject auxDatos = datos.optJSONObject("bronce");
		Functions.myLog("TORNEO_LOG", "TERCERA posicion");
		(((LinearLayout)v.findViewById(R.id.torneo_obtener_recompensa_especial_oro))).setVisibility(View.GONE);
		String auxImagen = auxDatos.optString("imagen");
		ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+auxImagen, auxImagen, ((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_iv_trofeos)), 1,
				AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_in));
		
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_oro_nombre))).setText(auxDatos.optString("nombre"));
		(((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_iv_trofeo_posicion))).setImageResource(R.drawable.bronce);
		JSONArray premio = auxDatos.optJSONArray("recompensa");
		for (int i = 0; i<premio.length(); i++) {
			if(premio.optJSONObject(i).optString("nombre").equals("1")){
				(((LinearLayout)v.findViewById(R.id.torneo_recompensa_ll_escudos))).setVisibility(View.VISIBLE);
				(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_oro_tv_esc))).setText(premio.optJSONObject(i).optString("cantidad"));				
			}
			if(premio.optJSONObject(i).optString("nombre").equals("2")){
			}
			if(premio.optJSONObject(i).optString("nombre").equals("3")){
				((TextView)v.findViewById(R.id.torneo_obtener_recompensa_oro_pre)).setText(Functions.formatearDinero(Integer.parseInt(auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("cantidad"))));				
			}
			if(premio.optJSONObject(i).optString("nombre").equals("4")){
				((TextView)v.findViewById(R.id.torneo_obtener_recompensa_oro_exp)).setText(auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("cantidad"));
			}
		}
	}
	
	/**
	 * Fills the special-reward block from recompensa entry i: titulo, ataque, defensa,
	 * partidos_valido followed by the partidos label, and the entry's own imagen. The entry's
	 * posicion then picks the position icons through activarPosiciones.
	 */
	private void cargarDatosEspecialOro(View v, JSONObject auxDatos, int i, String auxImagen){
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_oro_duracion))).setText(Lang.get("directiva", "duracion"));
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_vg_nombre))).setText(auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("titulo"));
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_vg_at))).setText(auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("ataque"));
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_vg_df))).setText(auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("defensa"));
		(((TextView)v.findViewById(R.id.torneo_obtener_recompensa_vg_cantidad))).setText(auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("partidos_valido")+" "+Lang.get("comun", "partidos"));
		auxImagen = auxDatos.optJSONArray("recompensa").optJSONObject(i).optString("imagen");
		ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+auxImagen, auxImagen, ((ImageView)v.findViewById(R.id.torneo_obtener_recompensa_vg_iv)), 1,
				AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_in));
		activarPosiciones(v,auxDatos.optJSONArray("recompensa").optJSONObject(i).optInt("posicion"));
	}		

	/**
	 * Opens a dialog layer with the tournament's nombre and descripcion, and its close icon
	 * removes the last layer.
	 */
	private void cargarDescripcionTorneo(View v, JSONObject e){
		View view1;
		LayoutInflater inflate;
		inflate = LayoutInflater.from(getActivity());
		view1 = inflate.inflate(R.layout.item_torneo_descripcion, null,false);
		
		(((TextView)view1.findViewById(R.id.item_torneo_descripcion_informacion))).setText(Lang.get("torneos", "informacion"));
		(((TextView)view1.findViewById(R.id.item_torneo_descripcion_nombre))).setText(e.optString("nombre"));
		(((TextView)view1.findViewById(R.id.item_torneo_descripcion_desc))).setText(e.optString("descripcion"));
		
		(((ImageView)view1.findViewById(R.id.torneo_descripcion_close))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.removeLastLayer();
			}
		});
		
		miInterfaz.setLayer(view1);
	}
	
	/**
	 * Sets up the recompensa button on a page. Each click inflates a new torneo_recompensa dialog,
	 * fills it through cargarDatosRecompensas, and shows it as a layer.
	 */
	private void cargarDescripcionRecompensasTorneo(final View v, final JSONObject e){
		(((TextView)v.findViewById(R.id.item_torneo_main_bt_recompensa))).setText(Lang.get("torneos", "recompensa"));
		(((TextView)v.findViewById(R.id.item_torneo_main_bt_recompensa))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				View vista;
				LayoutInflater inflate;
				inflate = LayoutInflater.from(getActivity());
				vista = inflate.inflate(R.layout.torneo_recompensa, null,false);
				(((ImageView)vista.findViewById(R.id.torneo_recompensa_btn_closed))).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						miInterfaz.removeLastLayer();
					}
				});
				
				// Centra el scroll sobre el contenido una vez medido
				(((HorizontalScrollView)vista.findViewById(R.id.torneo_recompensa_scroll))).post(new Runnable(){
				    public void run(){
				        int offsetX = (((LinearLayout)vista.findViewById(R.id.torneo_recompensa_base))).getWidth()/2;
				        offsetX -= ((HorizontalScrollView)vista.findViewById(R.id.torneo_recompensa_scroll)).getWidth()/2;
				        int offsetY = (((LinearLayout)vista.findViewById(R.id.torneo_recompensa_base))).getHeight()/2;
				        offsetY -= ((HorizontalScrollView)vista.findViewById(R.id.torneo_recompensa_scroll)).getHeight()/2;
				        (((HorizontalScrollView)vista.findViewById(R.id.torneo_recompensa_scroll))).scrollTo(offsetX+70,offsetY+70);
				    }
				});
				
				// Runs before the posted Runnable, which executes later on the UI thread, so the
				// content is already filled when the offset is measured.
				cargarDatosRecompensas(vista,e);
				
				miInterfaz.setLayer(vista);
			}
		});
	}
	
	/**
	 * Sets up the ranking button on an en_curso page. A click builds the classification dialog,
	 * installs a new SeccionAdapter in the adapter field, shows the layer, and then requests
	 * clasificacion_torneo.php for this id. The rows appear only when that reply arrives.
	 */
	private void cargarRankingTorneo(final View v, final JSONObject e){
		(((TextView)v.findViewById(R.id.item_torneo_main_en_curso_bt_ranking))).setText(Lang.get("comun", "ranking"));
		(((TextView)v.findViewById(R.id.item_torneo_main_en_curso_bt_ranking))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View view;
				LayoutInflater inflate;
				
				inflate = LayoutInflater.from(getActivity());
				view = inflate.inflate(R.layout.item_torneo_clasificacion, null,false);
				
				(((TextView)view.findViewById(R.id.torneo_clasificacion_nombre))).setText(e.optString("nombre"));
				(((TextView)view.findViewById(R.id.torneo_clasificacion_pg))).setText(Lang.get("torneos", "pg"));
				(((TextView)view.findViewById(R.id.torneo_clasificacion_pe))).setText(Lang.get("torneos", "pe"));
				(((TextView)view.findViewById(R.id.torneo_clasificacion_pp))).setText(Lang.get("torneos", "pp"));
				(((TextView)view.findViewById(R.id.torneo_clasificacion_gf))).setText(Lang.get("torneos", "gf"));
				(((TextView)view.findViewById(R.id.torneo_clasificacion_gc))).setText(Lang.get("torneos", "gc"));
				(((TextView)view.findViewById(R.id.torneo_clasificacion_ptos))).setText(Lang.get("torneos", "ptos"));
				(((TextView)view.findViewById(R.id.torneo_clasificacion_btn_terminar))).setText(Lang.get("torneos", "abandonar_torneo"));
				
				(((ListView)view.findViewById(R.id.torneo_clasificacion_lista))).setLayoutAnimation(new LayoutAnimationController(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)));
				adapter= new SeccionAdapter();
				((ListView)view.findViewById(R.id.torneo_clasificacion_lista)).setAdapter(adapter);
				
				(((TextView)view.findViewById(R.id.torneo_clasificacion_btn_terminar))).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Runnable abandonarRun = new Runnable(){
							public void run(){
								cargarMetodos();
							}
						};
						// The leave request is sent and the dialog removed at once. cargarMetodos
						// runs later from the reply, without resetting tabSelected, so the pages
						// redraw only if the chosen tab changes.
						new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos.php","baja_torneo="+e.optString("id"),Connect_Holder.MODE_ACTIVITY,null,abandonarRun));
						miInterfaz.removeLastLayer();
					}
				});
				
				(((ImageView)view.findViewById(R.id.item_torneo_clasificacion_btn_closed))).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						miInterfaz.removeLastLayer();
					}
				});
				
				miInterfaz.setLayer(view);
				
				
				Runnable clasificacionRun = new Runnable(){
					public void run(){
						populateListClasificacion();
					}
				};
				new ConnectToServerAsyncTask().execute(new Connect_Holder("clasificacion_torneo.php","id_torneo="+e.optString("id"),Connect_Holder.MODE_ACTIVITY,null,clasificacionRun));
			}
		});
	}

	/**
	 * Loads the ranking reply into adapter. Rows are replaced only when receivedData.datos is a
	 * JSON array; if datos is absent or is an object, the adapter keeps its current rows.
	 */
	private void populateListClasificacion() {
		JSONArray clasificacion = null; 		
		if(receivedData!= null && receivedData.optJSONArray("datos") != null) {
			clasificacion = receivedData.optJSONArray("datos");
			if(clasificacion == null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
			} else {
				adapter.clear();
				adapter.add(clasificacion);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * ListView adapter for ranking rows. list holds one Holder per reply entry, in the order of
	 * the reply.
	 */
	private class SeccionAdapter extends BaseAdapter {

			/**
			 * Keeps a row's child views in the row's tag, so recycled rows skip findViewById.
			 */
			private class ViewHolder {
				TextView item_torneo_clasificacion_posicion;
				ImageView item_torneo_clasificacion_escudo;
				TextView item_torneo_clasificacion_nom;
				TextView item_torneo_clasificacion_pg;
				TextView item_torneo_clasificacion_pe;
				TextView item_torneo_clasificacion_pp;
				TextView item_torneo_clasificacion_gf;
				TextView item_torneo_clasificacion_gc;
				TextView item_torneo_clasificacion_ptos;
				RelativeLayout item_torneo_clasificacion_fondo;
				
			}
			
			
			/**
			 * One ranking row as read from the reply: the stat strings, the juego number used for
			 * the shield image, and pos, the entry's index in the array.
			 */
			private class Holder {
				String clasNombre;
				String clasPG;
				String clasPE;
				String clasPP;
				String clasGF;
				String clasGC;
				String clasPtos;				
				int juego;
				int pos;
			}

			private ArrayList<Holder> list;
			public SeccionAdapter(){
				super();
				list = new ArrayList<Holder>();
			}
			
			public void clear(){
				list.clear();
			}
			
			public int getCount() { return list.size(); }
			public Holder getItem(int position) { return list.get(position); }
			public long getItemId(int position) { return position; 	}
			/**
			 * Reuses view and its ViewHolder tag when one is given; otherwise inflates a new row
			 * and tags it. The row's background marks the current user when clasNombre equals
			 * MI_USUARIO.
			 */
			public View getView(final int pos, View view, ViewGroup parent) {
				Holder h = list.get(pos);
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				ViewHolder vh = new ViewHolder();
				if (view == null) {

					view = inflate.inflate(R.layout.item_torneo_clasificacion_fila,parent,false);
					vh.item_torneo_clasificacion_fondo = (RelativeLayout)(view.findViewById(R.id.item_torneo_clasificacion_fila_rl_posicion));
					vh.item_torneo_clasificacion_posicion = (TextView)(view.findViewById(R.id.item_torneo_clasificacion_fila_posicion));
					vh.item_torneo_clasificacion_escudo = (ImageView)(view.findViewById(R.id.item_torneo_clasificacion_fila_escudo));
					vh.item_torneo_clasificacion_nom = (TextView)(view.findViewById(R.id.item_torneo_clasificacion_fila_name));
					vh.item_torneo_clasificacion_pg = (TextView)(view.findViewById(R.id.item_torneo_clasificacion_fila_pg));
					vh.item_torneo_clasificacion_pe = (TextView)(view.findViewById(R.id.item_torneo_clasificacion_fila_pe));
					vh.item_torneo_clasificacion_pp = (TextView)(view.findViewById(R.id.item_torneo_clasificacion_fila_pp));
					vh.item_torneo_clasificacion_gf = (TextView)(view.findViewById(R.id.item_torneo_clasificacion_fila_gf));
					vh.item_torneo_clasificacion_gc = (TextView)(view.findViewById(R.id.item_torneo_clasificacion_fila_gc));
					vh.item_torneo_clasificacion_ptos = (TextView)(view.findViewById(R.id.item_torneo_clasificacion_fila_ptos));					
					
					view.setTag(vh);
				} else
					vh = (ViewHolder)view.getTag();

				if(h.clasNombre.equals(MI_USUARIO))
					vh.item_torneo_clasificacion_fondo.setBackgroundResource(R.drawable.base_yourclassification);
				else
					vh.item_torneo_clasificacion_fondo.setBackgroundResource(R.drawable.base_classification);
				vh.item_torneo_clasificacion_pg.setText(h.clasPG);
				vh.item_torneo_clasificacion_pe.setText(h.clasPE);
				vh.item_torneo_clasificacion_pp.setText(h.clasPP);
				vh.item_torneo_clasificacion_gf.setText(h.clasGF);
				vh.item_torneo_clasificacion_gc.setText(h.clasGC);
				vh.item_torneo_clasificacion_ptos.setText(h.clasPtos);
				vh.item_torneo_clasificacion_nom.setText(h.clasNombre);
				// The position is shown 1-based with an ordinal sign, so pos 0 appears as 1º.
				vh.item_torneo_clasificacion_posicion.setText((h.pos+1)+"\u00ba");
				
				// The shield URL and the cache key are both built from "shield_" and juego, so
				// rows with the same juego share one cached image.
				ImageDownloader.setImageCache(Config.config_cdn_base_url+"shield_"+h.juego, "shield_"+h.juego, vh.item_torneo_clasificacion_escudo, 1,
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				
				return view;
			}			    
			/**
			 * Appends one Holder per array entry without clearing; populateListClasificacion
			 * clears first. pos is the array index, so the displayed rank follows the order of the
			 * reply.
			 */
			public void add(JSONArray root) {
				Holder h;
				for (int i = 0; i<root.length(); i++) {
					JSONObject item = root.optJSONObject(i);					
					h = new Holder();
					h.clasNombre	= item.optString("nombre");
					h.clasPG 	= item.optString("pg");
					h.clasPE 	= item.optString("pe");
					h.clasPP 	= item.optString("pp");
					h.clasGF 	= item.optString("gf");
					h.clasGC 	= item.optString("gc");
					h.clasPtos 	= item.optString("puntos");
					h.juego = item.optInt("juego");
					h.pos = i;
					list.add(h);
				}
				
			}
			
		}
	
	/**
	 * Public entry point for a caller that already holds a fresh reply, and only status 0 is
	 * handled. When datos.torneo has jornada_actual above tot_jornadas, it switches to
	 * ResultadoFrg. In every status-0 case it then redraws the en_curso pages directly from
	 * datos.torneos, bypassing populateList and tabSelected.
	 */
	public void refreshTorneos(JSONObject rD){
		if(rD.optInt("status") == 0){
			Functions.myLog("Hemos actualizado TorneoFrg");
			if(rD!= null){
				receivedData = rD;
			}
			// The finish check reads the singular torneo object, while the redraw below reads the
			// torneos list.
			if(receivedData.optJSONObject("datos").optJSONObject("torneo").optInt("jornada_actual")>receivedData.optJSONObject("datos").optJSONObject("torneo").optInt("tot_jornadas"))
				miInterfaz.cambiarDeFragment(new ResultadoFrg());
			cargarVistasEnCurso(receivedData.optJSONObject("datos").optJSONObject("torneos").optJSONArray("en_curso"));
		}
	}
	
	/**
	 * Countdown for one available tournament, run by a Timer once per second. Each tick posts its
	 * work to myHandler, so after construction the views and counters are only touched on the
	 * handler's thread.
	 */
	protected class TorneoTimerTask extends TimerTask {
		private TextView tvTime = null;
		private LinearLayout llInscribir = null;
		private LinearLayout llContador = null;
		/**
		 * Remaining seconds, seeded from comienza_en. setRestante overwrites it when a rebuilt
		 * page resumes an earlier count.
		 */
		private int tiempoAct = 0;
		/**
		 * While true, each tick shows the count and decrements it. Once false, each tick swaps the
		 * countdown row for the join row.
		 */
		private boolean decrementando = true;
		
		TorneoTimerTask(LinearLayout llInscribe, LinearLayout llCont, TextView tv , JSONObject torneo) {
			tvTime = tv;
			decrementando = true;
			tiempoAct = torneo.optInt("comienza_en");
			llInscribir = llInscribe;
			llContador = llCont;
		}
			
		public int getRestante(){ return tiempoAct;}
		public void setRestante(int r){ tiempoAct = r;}
		
		
		public void run() {
			myHandler.post(new Runnable(){
				public void run(){
					if(tvTime != null) {
						String cad = "";
						if(decrementando) {
							int d, h, m, s;
							int time = tiempoAct;
							// Splits the seconds into days, hours, minutes and seconds. Example:
							// 90061 gives d = 1 and h = 1; then time = 90061 % 3600 = 61, so m = 1
							// and s = 1.
							d = (int)(time/DAY); h = (int)((time%DAY)/HOUR); time = (int)(time%HOUR); m = (int)(time/MINUTE); s = (int)(time%MINUTE);
							// A zero day, hour or minute count prints a dash placeholder instead
							// of a number, while seconds are always printed.
							if(d != 0) cad += "   "+d + Lang.get("comun", "p_dia")+"       ";
							else{ cad += "      -         ";}
							if(h != 0) cad += " "+h + Lang.get("comun", "p_hora")+"     ";
							else{cad += "    -       ";}
							if(m != 0) cad += " "+m + Lang.get("comun", "p_min")+"      ";
							else{cad += "    -         ";}
							cad += s + Lang.get("comun", "p_seg");
							tvTime.setText(cad);
							// Trace from 2: the first tick shows 2 and leaves 1. The second shows
							// 1 and leaves 0, and the reassignment below sets decrementando false.
							// The third tick switches to the join row, so 0 is never displayed.
							if(tiempoAct > 0) tiempoAct--;
							else decrementando = false;
							
						}
						else {
							llContador.setVisibility(View.GONE);
							llInscribir.setVisibility(View.VISIBLE);
						}			
						// Recomputed after every tick, overriding the branch above. Once tiempoAct
						// reaches 0 it stays false, so the task keeps re-hiding the countdown row
						// every second until its Timer is cancelled.
						decrementando = tiempoAct > 0;
					}
				}
			});	
		}
	}
	
	/**
	 * Stops every countdown when the view goes away. Cancelling the stored tasks covers only the
	 * first task per id. Cancelling each Timer also drops the resumed tasks scheduled on it, and
	 * purge removes them from its queue. Both maps are then cleared, so the next build creates new
	 * Timers seeded from comienza_en.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		List<TorneoTimerTask> listaTareas = new ArrayList<TorneoTimerTask>(timerTasks.values());
		int i = 0;
		for(i = 0;i<listaTareas.size(); i++)
			listaTareas.get(i).cancel();
		timerTasks.clear();
		List<Timer> listaTimers = new ArrayList<Timer>(timers.values());
		for(i = 0;i<listaTimers.size(); i++) { 
			listaTimers.get(i).cancel();
			listaTimers.get(i).purge();
		}
		timers.clear();
	}
}
