/*
 * Fetches sprint data from ranking_sprints.php and shows it under three tabs: a daily sprint card,
 * and weekly and monthly rankings that share one layout. When the request's callback runs, it
 * wires the tab buttons and renders the daily tab. Every tab method reads the shared receivedData
 * object and stores its own index in currentTab, which the ranking footer buttons later read to
 * pick the list to refresh. In state 1 the daily card starts a Timer countdown that ticks once a
 * second and posts each tick back through a Handler; the Timer is cancelled when the view is
 * destroyed. Header and tab labels are set from Lang as soon as the request is started, without
 * waiting for the reply.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tab indices 0, 1 and 2 mean daily, weekly and monthly throughout, and they index both image_bts
 * and id_imgs_titulo.
 */
public class Rankingfrg_sprints extends CommonFragment {
	
	/**
	 * currentTab is the tab on screen and nextTab the one being opened; each tab method uses both
	 * to switch the old button off and the new one on, then sets currentTab to its own index.
	 */
	int currentTab, nextTab;
	
	// Variables necesarias para el contador de sprints
	private Timer timer;
	/**
	 * Created on the thread that calls cargarContador, so ticks computed on the Timer thread are
	 * posted here before they touch views.
	 */
	private Handler myHandler;
	/**
	 * Epoch second at which the countdown reaches zero; for example, contador 90 read at second
	 * 1000 gives 1090.
	 */
	private long tiempo_restante = 0;
	/**
	 * Replaced by each tab: the daily tab stores datos.sprint, while weekly and monthly store
	 * datos itself.
	 */
	private JSONObject sprintJSON;
	
	/**
	 * Rows follow the tab index; column 0 is the off background and column 1 the on background.
	 */
	int[][] image_bts = {
		{R.drawable.button_torneo_01_off, R.drawable.button_torneo_01_on},
		{R.drawable.button_torneo_03_off, R.drawable.button_torneo_03_on},
		{R.drawable.button_torneo_02_off, R.drawable.button_torneo_02_on} };
	/**
	 * Icons for ranks 1 to 10; cargarRanking reads entry rank-1, so rank 1 maps to index 0 and
	 * rank 10 to index 9.
	 */
	private int[] images_pos = {
		R.drawable.ico_1, R.drawable.ico_2, R.drawable.ico_3, 
		R.drawable.ico_4, R.drawable.ico_5, R.drawable.ico_6, 
		R.drawable.ico_7, R.drawable.ico_8, R.drawable.ico_9, R.drawable.ico_10};
	
	/**
	 * Title image for each tab index, swapped in by the tab click listeners.
	 */
	private int[] id_imgs_titulo = { R.drawable.dailysprint_01,R.drawable.weeklysprint_01,R.drawable.monthlysprint_01};
	
	@Override
	public void onCreate (Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        
        FlurryAgent.onPageView();
		// The timed event opened here is closed in onStop by endTimedEvent, which is matched by
		// the same class-name string.
		FlurryAgent.logEvent("Activity: "+this.getClass().getName(), true);
    }
	
    @Override
    public void onStart() {
        // The version name, a 30-second session continuation window and crash capture are all set
        // before the session starts.
        FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
        // A failure in onStartSession is printed and swallowed, so onStart still reaches
        // super.onStart.
        try {
        	FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY);
        } catch (Exception e) {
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
	public void onDestroyView() {
		super.onDestroyView();
		// Stops further countdown ticks once the view is gone; any tick already posted is dropped
		// by the null-view check in the tick runnable.
		if (timer != null) timer.cancel();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.rankingfrg_sprint, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Completion callback for the request; the listeners are wired only here, because every
		// tab method reads receivedData.
		onceLoaded = new Runnable() {
			@Override
			public void run() {
				Functions.myLog("Hemos recibido datos buenos del servidor");
				cargarMetodos();

				nextTab = 0;
				// With -1 the guard in cargarDaily passes, and neither tab 2 nor tab 3 is switched
				// off, since neither was shown.
				currentTab = -1; // el -1 es de propio uso
				cargarDaily();
			}
		};
        conAt = new ConnectToServerAsyncTask();
		// Starts the asynchronous fetch with onceLoaded passed as the last Connect_Holder
		// argument, so onceLoaded runs after the reply.
		conAt.execute(new Connect_Holder("ranking_sprints.php", null, Connect_Holder.MODE_ACTIVITY, null, onceLoaded));
		
		// Labels are set straight away rather than in onceLoaded, so they appear before the server
		// replies.
		cargarTextosSprintsFrg();
	}
	
	/**
	 * Shows the daily sprint card and does nothing if daily is already on screen; both callers set
	 * nextTab to 0 first, so the on background comes from image_bts[0].
	 */
	private void cargarDaily() {
		if (currentTab != nextTab) {
			
			// Tab + modificacion
			((TextView)getView().findViewById(R.id.rankingfrg_sprint_tv_tab1)).setBackgroundResource(image_bts[nextTab][1]);
			if (currentTab == 1) ((TextView)getView().findViewById(R.id.rankingfrg_sprint_tv_tab2)).setBackgroundResource(image_bts[currentTab][0]);
			if (currentTab == 2) ((TextView)getView().findViewById(R.id.rankingfrg_sprint_tv_tab3)).setBackgroundResource(image_bts[currentTab][0]);
			currentTab = 0;
			
			// Activo daily / Desactivo weekly
			((LinearLayout)getView().findViewById(R.id.rankingfrg_sprint_item_daily)).setVisibility(View.VISIBLE);
			((LinearLayout)getView().findViewById(R.id.rankingfrg_sprint_item_week_month)).setVisibility(View.GONE);
			
			((ScrollView)getView().findViewById(R.id.rankingfrg_sprint_scrollview)).fullScroll(ScrollView.FOCUS_UP);
			
			// DAILY basicos
			sprintJSON = receivedData.optJSONObject("datos").optJSONObject("sprint");
	
			// Listo para controlar la fecha de inicio, el fin y el contador.
			long fecha;
			Date fecha_date;
			
			// estado picks the card: 1 is not yet started and has a countdown, 2 is running, 3 is
			// finished, and anything else is not active, including a missing key, which optInt
			// reads as 0.
			int estado = sprintJSON.optInt("estado");
			
			Functions.myLog(sprintJSON.toString());
			
			// Used only in state 1, to render datos.contador as HH:mm.
			SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm");
			switch (estado) {
				case 1: // Comienza en ... / Titulo / Inicio-fin / Texto / Contador
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_encurso)).setText(Lang.get("sprints", "empezara_en"));
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_iniFecha)).setText(sprintJSON.optString("inicio"));
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_finFecha)).setText(sprintJSON.optString("fin"));
					
					// Definimos el contador !
					fecha = receivedData.optJSONObject("datos").optLong("contador");
					// contador is in seconds, hence the factor 1000 for Date; this text is
					// overwritten almost at once, because cargarContador's first tick runs with no
					// delay.
					fecha_date = new Date(fecha*1000L);
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_tiempo_restante)).setText(sdfDate.format(fecha_date));
					
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_titulo)).setText(sprintJSON.optString("nombre"));
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_contenido)).setText(sprintJSON.optString("descripcion"));
					// The countdown only runs in state 1. Each call stops the Timer it replaces,
					// so reopening this tab in state 1 leaves one counter running.
					cargarContador();
					break;
				case 2: // En Curso / Título / Iniciofin definitivo / Texto / Borrar contador
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_encurso)).setText(Lang.get("sprints", "en_curso"));
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_iniFecha)).setText(sprintJSON.optString("inicio"));
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_finFecha)).setText(sprintJSON.optString("fin"));
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_tiempo_restante)).setText("");
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_titulo)).setText(sprintJSON.optString("nombre"));
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_contenido)).setText(sprintJSON.optString("descripcion"));
					break;
				// State 3 puts a fixed Lang string in the title and blanks the dates, their
				// Inicio/Fin labels and the countdown text.
				case 3: // Finalizado / Iniciofin borrado / Texto / Borrar contador
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_titulo)).setText(Lang.get("sprints", "finalizado_short"));
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_encurso)).setText(Lang.get("sprints", "finalizado"));
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_iniFecha)).setText("");
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_finFecha)).setText("");
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_iniText)).setText("");
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_finText)).setText("");
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_tiempo_restante)).setText("");
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_contenido)).setText(sprintJSON.optString("descripcion"));
					break;
				// Any other state blanks the same fields as state 3 plus the status line, and
				// shows a not-active title from Lang.
				default: // Sprint no activo / Titulo / IniFin borrado / Texto / Borrar contador
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_titulo)).setText(Lang.get("sprints", "daily_no_activo"));
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_encurso)).setText("");
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_iniFecha)).setText("");
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_finFecha)).setText("");
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_iniText)).setText("");
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_finText)).setText("");
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_tiempo_restante)).setText("");
					((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_contenido)).setText(sprintJSON.optString("descripcion"));
					break;
			}
			
			// Añadir imagen premios
			ImageDownloader.setImageCache(Config.config_cdn_base_url + sprintJSON.optString("imagen"), sprintJSON.optString("imagen"),
					(ImageView)getView().findViewById(R.id.item_ranking_sprint_premio_iv_sprint_premio), 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		}
	}
	
	/**
	 * Shows the weekly ranking; unlike cargarDaily it has no same-tab guard, so tapping the
	 * already open weekly tab rebuilds it.
	 */
	private void cargarWeekly() {
		
		
		((TextView)getView().findViewById(R.id.rankingfrg_sprint_tv_tab2)).setBackgroundResource(image_bts[nextTab][1]);
		if (currentTab == 0) ((TextView)getView().findViewById(R.id.rankingfrg_sprint_tv_tab1)).setBackgroundResource(image_bts[currentTab][0]);
		if (currentTab == 2) ((TextView)getView().findViewById(R.id.rankingfrg_sprint_tv_tab3)).setBackgroundResource(image_bts[currentTab][0]);
		currentTab = 1;
		
		long fecha;
		Date fecha_date;
		// Start and end show day-month-year only; the last-update field also shows HH:mm.
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
		SimpleDateFormat sdfDate2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		
		
		// Activo weekly / Desactivo daily
		((LinearLayout)getView().findViewById(R.id.rankingfrg_sprint_item_daily)).setVisibility(View.GONE);
		((LinearLayout)getView().findViewById(R.id.rankingfrg_sprint_item_week_month)).setVisibility(View.VISIBLE);
		
		((ScrollView)getView().findViewById(R.id.rankingfrg_sprint_scrollview)).fullScroll(ScrollView.FOCUS_UP);

		sprintJSON = receivedData.optJSONObject("datos");
		
		Functions.myLog("weekly: "+sprintJSON.toString());
		
		// Server values are epoch seconds; a missing key reads as 0 and formats as the epoch start
		// in the device time zone.
		fecha = sprintJSON.optLong("fecha_inicio_semanal");
		fecha_date = new Date(fecha*1000L);
		((TextView)getView().findViewById(R.id.item_ranking_sprint_week_inicio_fecha)).setText(sdfDate.format(fecha_date));
		
		fecha = sprintJSON.optLong("fecha_fin_semanal");
		fecha_date = new Date(fecha*1000L);
		((TextView)getView().findViewById(R.id.item_ranking_sprint_week_fin_fecha)).setText(sdfDate.format(fecha_date));
		
		fecha = sprintJSON.optLong("fecha_ultimo_update_semanal");
		fecha_date = new Date(fecha*1000L);
		((TextView)getView().findViewById(R.id.item_ranking_sprint_week_actualizacion_fecha)).setText(sdfDate2.format(fecha_date));
			
		// Añadir imagen premios
		ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+sprintJSON.optJSONObject("semanal").optString("imagen")+"mini", sprintJSON.optJSONObject("semanal").optString("imagen")+"mini",
				(ImageView)getView().findViewById(R.id.item_ranking_sprint_week_iv_premios), 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		
		((TextView)getView().findViewById(R.id.item_ranking_sprint_week_tv_titulo_premios)).setText(sprintJSON.optJSONObject("semanal").optString("titulo"));
		((TextView)getView().findViewById(R.id.item_ranking_sprint_week_tv_texto_premios)).setText(sprintJSON.optJSONObject("semanal").optString("desc"));
			
		// Fills the shared list view from datos.ranking_semanal.
		cargarRanking("ranking_semanal");
	}

	/**
	 * Monthly counterpart of cargarWeekly: it reads the _mensual keys and datos.mensual into the
	 * same week/month views and list, and it also has no same-tab guard.
	 */
	private void cargarMonthly() {
		long fecha;
		Date fecha_date;
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
		SimpleDateFormat sdfDate2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		
		
		((ScrollView)getView().findViewById(R.id.rankingfrg_sprint_scrollview)).fullScroll(ScrollView.FOCUS_UP);
		((TextView)getView().findViewById(R.id.rankingfrg_sprint_tv_tab3)).setBackgroundResource(image_bts[nextTab][1]);
		if (currentTab == 0) ((TextView)getView().findViewById(R.id.rankingfrg_sprint_tv_tab1)).setBackgroundResource(image_bts[currentTab][0]);
		if (currentTab == 1) ((TextView)getView().findViewById(R.id.rankingfrg_sprint_tv_tab2)).setBackgroundResource(image_bts[currentTab][0]);
		currentTab = 2;
		
		((LinearLayout)getView().findViewById(R.id.rankingfrg_sprint_item_daily)).setVisibility(View.GONE);
		((LinearLayout)getView().findViewById(R.id.rankingfrg_sprint_item_week_month)).setVisibility(View.VISIBLE);
		
		sprintJSON = receivedData.optJSONObject("datos");
		
		Functions.myLog("weekly: "+sprintJSON.toString());
		
		fecha = sprintJSON.optLong("fecha_inicio_mensual");
		fecha_date = new Date(fecha*1000L);
		((TextView)getView().findViewById(R.id.item_ranking_sprint_week_inicio_fecha)).setText(sdfDate.format(fecha_date));
		
		fecha = sprintJSON.optLong("fecha_fin_mensual");
		fecha_date = new Date(fecha*1000L);
		((TextView)getView().findViewById(R.id.item_ranking_sprint_week_fin_fecha)).setText(sdfDate.format(fecha_date));
		
		fecha = sprintJSON.optLong("fecha_ultimo_update_mensual");
		fecha_date = new Date(fecha*1000L);
		((TextView)getView().findViewById(R.id.item_ranking_sprint_week_actualizacion_fecha)).setText(sdfDate2.format(fecha_date));
			
		// Añadir imagen premios
		ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+sprintJSON.optJSONObject("mensual").optString("imagen")+"mini", sprintJSON.optJSONObject("mensual").optString("imagen")+"mini",
				(ImageView)getView().findViewById(R.id.item_ranking_sprint_week_iv_premios), 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		
		((TextView)getView().findViewById(R.id.item_ranking_sprint_week_tv_titulo_premios)).setText(sprintJSON.optJSONObject("mensual").optString("titulo"));
		((TextView)getView().findViewById(R.id.item_ranking_sprint_week_tv_texto_premios)).setText(sprintJSON.optJSONObject("mensual").optString("desc"));
		

		// Rebuilds the same list view the weekly tab uses, this time from datos.ranking_mensual.
		cargarRanking("ranking_mensual");
		}
		
	// Metodos para definir el onclick de cada boton!
	private void cargarMetodos() {
		((TextView)getView().findViewById(R.id.rankingfrg_sprint_tv_tab1)).setOnClickListener(new View.OnClickListener() {
			// Each listener swaps the title image, sets nextTab and calls its tab method, which
			// compares nextTab with currentTab to update the buttons.
			@Override
			public void onClick(View v) {
				((ImageView)getView().findViewById(R.id.rankingfrg_sprint_iv_titulo)).setImageResource(id_imgs_titulo[0]);
				nextTab = 0;
				cargarDaily();
			}
		});
		((TextView)getView().findViewById(R.id.rankingfrg_sprint_tv_tab2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ImageView)getView().findViewById(R.id.rankingfrg_sprint_iv_titulo)).setImageResource(id_imgs_titulo[1]);
				nextTab = 1;
				cargarWeekly();
				}
			});
		((TextView)getView().findViewById(R.id.rankingfrg_sprint_tv_tab3)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ImageView)getView().findViewById(R.id.rankingfrg_sprint_iv_titulo)).setImageResource(id_imgs_titulo[2]);
				nextTab = 2;
				cargarMonthly();
				}
			});
	}
	
	// Definir el contador / ATENCION SI HAY MUCHOS DISTINTOS CONTADORES
	private void cargarContador() {
		// Turns the remaining seconds into an absolute end second: contador 90 read at second 1000
		// gives 1090, so a tick at second 1030 shows 60.
		tiempo_restante = receivedData.optJSONObject("datos").optJSONObject("sprint").optInt("contador") + System.currentTimeMillis() / 1000;
		// Only one Timer is kept; the previous one is cancelled before the field is overwritten.
		if (timer != null) timer.cancel();
		timer = new Timer();
		// A Handler built with no arguments binds to the calling thread's Looper, which is the
		// thread that ran cargarDaily.
		myHandler = new Handler();
		
		// The first tick runs at once, then one runs every 1000 ms at a fixed rate.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Computed on the Timer thread; only the posted runnable below touches views.
				final long quedan = tiempo_restante - System.currentTimeMillis() / 1000;
				Functions.myLog("Contador", tiempo_restante + " - " + System.currentTimeMillis() / 1000 + " - " + quedan);

				myHandler.post(new Runnable() {
					@Override
					public void run() {
						// La vista puede haberse destruido mientras el contador sigue activo
						View vista = getView();
						// getView() returns null once the view is destroyed, so such a tick is
						// dropped instead of failing.
						if (vista == null) return;
						((TextView)vista.findViewById(R.id.item_ranking_sprint_premio_tv_tiempo_restante)).setText(Functions.getFormattedTextFromSecs(quedan));
					}
				});

				// The tick that reaches zero or below is still posted and shown, then this
				// TimerTask cancels itself; the Timer object stays until it is replaced or
				// cancelled in onDestroyView.
				if (quedan <= 0) {
					Functions.myLog("Contador", "quedan: " + quedan + " <= 0; Se termina.");
					cancel();
				}
			}
		}, 0, 1000);
	}
	
	/**
	 * Sets the localized header, tab and field labels; it needs only the inflated view, not
	 * receivedData.
	 */
	private void cargarTextosSprintsFrg() {
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras")); // Atras
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("comun", "sprints")); // Sprints
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel")); // Nivel
		((TextView)getView().findViewById(R.id.rankingfrg_sprint_tv_tab1)).setText(Lang.get("sprints", "diario")); // Diario
		((TextView)getView().findViewById(R.id.rankingfrg_sprint_tv_tab2)).setText(Lang.get("sprints", "semanal")); // Semanal
		((TextView)getView().findViewById(R.id.rankingfrg_sprint_tv_tab3)).setText(Lang.get("sprints", "mensual")); // Mensual
		
		((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_iniText)).setText(Lang.get("comun", "inicio")+": "); // Inicio
		((TextView)getView().findViewById(R.id.item_ranking_sprint_premio_tv_finText)).setText(Lang.get("comun", "fin")+": "); // Fin
		
		((TextView)getView().findViewById(R.id.item_ranking_sprint_week_inicio_txt)).setText(Lang.get("comun", "inicio")+": "); // Inicio
		((TextView)getView().findViewById(R.id.item_ranking_sprint_week_fin_txt)).setText(Lang.get("comun", "fin")+": "); // Fin
		((TextView)getView().findViewById(R.id.item_ranking_sprint_week_actualizacion_txt)).setText(Lang.get("ranking", "ult_act")+": "); // Ultima actualizacion
		
		
	}
	
	/**
	 * Rebuilds the shared ranking list from datos[tipo], an object keyed by rank number as text;
	 * if that object is missing, the list is left as it was.
	 */
	private void cargarRanking(String tipo) {
		JSONObject datos_ranking = receivedData.optJSONObject("datos").optJSONObject(tipo);
		LayoutInflater inflate = LayoutInflater.from(getActivity());
		ArrayList<Integer> listposiciones = new ArrayList<Integer>();
		View viewitems;

		if(datos_ranking != null){

			// Keys are parsed as integers and then sorted, so rows follow rank order whatever the
			// key order is; for example, "12","3","1" becomes 1, 3, 12, where a text sort would
			// put "12" before "3".
			JSONArray jsonArray = datos_ranking.names();
			((LinearLayout)getView().findViewById(R.id.item_ranking_sprint_week_lista)).removeAllViews();
			
			if(jsonArray != null){
				for (int i=0;i<jsonArray.length();i++){ 
					// Every key must be a decimal rank, or parseInt throws NumberFormatException.
					listposiciones.add(Integer.parseInt(jsonArray.opt(i).toString()));
				} 
				Collections.sort(listposiciones);
			}
			
			// The loop count is the object's key count, which equals the size of listposiciones,
			// so each sorted rank is visited once.
			for (int i=0;i<datos_ranking.length();i++){
				JSONObject item_datos = datos_ranking.optJSONObject(""+listposiciones.get(i));
				
				viewitems = inflate.inflate(R.layout.item_ranking,(LinearLayout)getView().findViewById(R.id.item_ranking_sprint_week_lista), false);
				((TextView)viewitems.findViewById(R.id.item_ranking_tv_nom_usu)).setText(item_datos.optString("nombre"));
				((TextView)viewitems.findViewById(R.id.item_ranking_tv_nivel)).setText(item_datos.optString("nivel"));
				
				// The row whose id matches usu_id in receivedData.usuario gets the highlight
				// background.
				if (item_datos.optInt("id") == receivedData.optJSONObject("usuario").optInt("usu_id"))
					((LinearLayout)viewitems.findViewById(R.id.item_ranking_content)).setBackgroundResource(R.drawable.yourposition_ranking);
				
				// Ranks 1 to 10 show an icon from images_pos; higher ranks show the number as text
				// instead.
				if (listposiciones.get(i) < 11){
					((ImageView)viewitems.findViewById(R.id.item_ranking_iv_pos)).setImageResource(images_pos[listposiciones.get(i)-1]);
					((ImageView)viewitems.findViewById(R.id.item_ranking_iv_pos)).setVisibility(View.VISIBLE);
					((TextView)viewitems.findViewById(R.id.item_ranking_tv_pos)).setVisibility(View.GONE);
				} 
				else {
					((ImageView)viewitems.findViewById(R.id.item_ranking_iv_pos)).setVisibility(View.GONE);
					((TextView)viewitems.findViewById(R.id.item_ranking_tv_pos)).setVisibility(View.VISIBLE);
					((TextView)viewitems.findViewById(R.id.item_ranking_tv_pos)).setText(""+listposiciones.get(i));
				}
				
				// A JSON null comes back from optString as the text "null", so such rows load no
				// flag and their flag view is cleared.
				if (!"null".equals(item_datos.optString("pais")) && item_datos.optString("pais")!= null){
					ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+item_datos.optString("pais"), item_datos.optString("pais"),
						(ImageView)viewitems.findViewById(R.id.item_ranking_iv_pais), 1, null);
				} else 
					((ImageView)viewitems.findViewById(R.id.item_ranking_iv_pais)).setImageDrawable(null);

				
				((LinearLayout)getView().findViewById(R.id.item_ranking_sprint_week_lista)).addView(viewitems);	
			}
			
			// After the rows, a footer holding the top and my-position buttons is appended; the
			// lookups below run after addView, so getView() can find its views.
			viewitems = inflate.inflate(R.layout.item_ranking_menu, (LinearLayout)getView().findViewById(R.id.item_ranking_sprint_week_lista), false);
		
			((LinearLayout)getView().findViewById(R.id.item_ranking_sprint_week_lista)).addView(viewitems);	
			
			((TextView)getView().findViewById(R.id.item_ranking_menu_top)).setOnClickListener(oclTopRanking);
			((TextView)getView().findViewById(R.id.item_ranking_menu_posicion)).setOnClickListener(oclMiPosicion);
			
			((TextView)getView().findViewById(R.id.item_ranking_menu_top)).setText(Lang.get("ranking", "ir_top"));
			((TextView)getView().findViewById(R.id.item_ranking_menu_posicion)).setText(Lang.get("ranking", "tu_pos"));
			
			((ScrollView)getView().findViewById(R.id.rankingfrg_sprint_scrollview)).fullScroll(ScrollView.FOCUS_UP);
		}
	}
	
    /**
     * Fetches ranking_sprints.php again with no POST data and, when the reply arrives, rebuilds
     * the list for the weekly or monthly tab; on the daily tab the callback does nothing.
     */
    private View.OnClickListener oclTopRanking = new View.OnClickListener(){
    	@Override
    	public void onClick(View v) {
    		
    		new ConnectToServerAsyncTask().execute(new Connect_Holder("ranking_sprints.php", null, Connect_Holder.MODE_ACTIVITY, null, 
    				new Runnable() {
						public void run() {
							// Cargar los rankings segun el tab en el que nos encontramos
							if (currentTab == 1) cargarRanking("ranking_semanal");
							if (currentTab == 2) cargarRanking("ranking_mensual");
						}
    				})
    		);
    	}
    };
    
    /**
     * Same fetch, but it sends mi_posicion_semanal=1 or mi_posicion_mensual=1 for the open tab, or
     * an empty string when the daily tab is open.
     */
    private View.OnClickListener oclMiPosicion = new View.OnClickListener() {
    	
		@Override
		public void onClick(View v) {

			String post = "";
			// Cargar los rankings segun el tab en el que nos encontramos
			if (currentTab == 1) post = "mi_posicion_semanal=1";
			else if (currentTab == 2) post = "mi_posicion_mensual=1";
    		
    		// The callback reads currentTab when the reply arrives, so switching tab while waiting
    		// redraws the list for the newly opened tab.
    		new ConnectToServerAsyncTask().execute(new Connect_Holder("ranking_sprints.php", post, Connect_Holder.MODE_ACTIVITY, null, 
    				new Runnable() {
						public void run() {
							// Cargar los rankings segun el tab en el que nos encontramos
							if (currentTab == 1) cargarRanking("ranking_semanal");
							if (currentTab == 2) cargarRanking("ranking_mensual");
						}
    				})
    		);
		}
	};
	
}
