/*
 * Activity where the user gets a squad in one of three ways: building it in ConfListaFrg_New,
 * taking one at once, or buying an official team whose players are first loaded from
 * plantilla_equipo_oficial.php. Each server call runs through ConnectToServerAsyncTask with a
 * Connect_Holder carrying a script, parameters and a Runnable that reads the reply from
 * receivedData. Every successful creation ends in cargarFelicitacion, whose accept button opens
 * MainMenu and finishes with RESULT_OK. Budget and shields live in static fields shared by
 * onResume, cargarMetodos and refreshCabecera. onResume treats the first display differently from
 * later ones, because onStop swaps the layout out.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonAct;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.fmcore.plantillas.LiberarMemoria;
import com.valtavo.utils.Functions;

import org.json.JSONObject;

public class ConfMenuFrg_New extends CommonAct {
	public static boolean reloadEscudos = false;
	
	/**
	 * Header budget: the server budget minus presupuesto_comprado. It is static, so a later resume
	 * can redraw it without fetching the budget again.
	 */
	public static int presupuesto = 0;
	public static int escudos = 0;
	/**
	 * Subtracted from the server budget both in onceLoaded and in refreshCabecera. Nothing in this
	 * class assigns it.
	 */
	public static int presupuesto_comprado = 0;
	
	/**
	 * Chooses the onResume branch. It stays true until the first resume has started the user data
	 * fetch.
	 */
	private boolean firstTime = true;
	
	public static boolean tienda = false;
	
		 
	 @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.conf_menufrg);
			
			FlurryAgent.onPageView();
			// The timed event is named after the activity, and onStop ends it under the same name.
			FlurryAgent.logEvent("Activity: " + this.getLocalClassName(), true);
			
			// The caller receives 1 (Login_New then leaves the app) unless the squad is made, which
			// sets RESULT_OK.
			setResult(RESULT_FIRST_USER);
			
	 }
	 
	 @Override
	 	public void onStart(){
	        // These session settings are applied before onStartSession. Any exception from
	        // starting the session is printed and swallowed, so onStart still reaches
	        // super.onStart.
	        FlurryAgent.setVersionName (Compatibility.getAppVersionName(getApplicationContext()));
	        FlurryAgent.setContinueSessionMillis(30000);
	        FlurryAgent.setCaptureUncaughtExceptions (true);
	        try {
	            FlurryAgent.onStartSession(getApplicationContext(), Config.FLURRY_API_KEY);
	        }catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        super.onStart();
	    }
	    
	    @Override
	    public void onStop(){   
	        FlurryAgent.endTimedEvent("Activity: " + this.getLocalClassName());
	        FlurryAgent.onEndSession(getApplicationContext());
	        
	        // Swap to an empty layout, then release the views' memory of the screen it replaced
	    	 View raiz = findViewById(R.id.raiz);
	    	 // After this swap the conf_menufrg views are gone, so the next onResume must inflate
	    	 // the layout again. The non-first branch does that.
	    	 setContentView(R.layout.vacio);
	    	 LiberarMemoria.start(raiz);
	    	 
	        super.onStop();
	    }
	    
	    @Override
	    public void onResume(){
	    	Functions.myLog("pres", "onresume");
	    	
	    	// On the first resume the texts are set at once. Listeners and the header wait for the
	    	// user reply, because onceLoaded calls cargarMetodos.
	    	if(firstTime){
		    	cargarTextosConfMenuFrg();
		    	
		    	onceLoaded = new Runnable(){
					@Override
					public void run() {
						// The shown budget is the server budget minus presupuesto_comprado. For
						// example, 500000 from the server with 100000 bought shows 400000.
						// refreshCabecera applies the same rule. An error reply leaves the header.
						if(!isErrorManager()){
							presupuesto = receivedData.optJSONObject("usuario").optInt("presupuesto") - presupuesto_comprado;
							escudos = receivedData.optJSONObject("usuario").optInt("escudos");
							((TextView)findViewById(R.id.inc_cabecera_login_tv_presupuesto)).setText(Functions.formatearNumero(presupuesto));
							((TextView)findViewById(R.id.inc_cabecera_login_tv_escudos)).setText(Functions.formatearNumero(escudos));
						}
						
						// Runs on an error reply too, so the menu still works and the header shows
						// the static values from before.
						cargarMetodos();
						
						cargarCabeceraTienda();
					}
		    	};
		    	
		    	conAt = new ConnectToServerAsyncTask();
		    	conAt.execute(new Connect_Holder("usuario_refresh.php", null, Connect_Holder.MODE_ACTIVITY, null, onceLoaded));
		    	
		    	firstTime = false;
		    	
	    	}else{
	    		// Re-inflating creates new views. Texts, listeners and header values must all be
	    		// set again below.
	    		setContentView(R.layout.conf_menufrg);
	    		
	    		// Refresh the shields count while keeping the previously received data
	    		final JSONObject copyReceivedData = receivedData;
		    	// The shields call replaces receivedData with the user reply. On both outcomes the
		    	// reply held before the call is put back.
		    	Runnable escudosRun = new Runnable() {
					@Override
					public void run() {
						if(isErrorManager()){
							receivedData = copyReceivedData;
						}else{
							escudos = receivedData.optJSONObject("usuario").optInt("escudos");
							((TextView)findViewById(R.id.inc_cabecera_login_tv_escudos)).setText(Functions.formatearNumero(escudos));
							receivedData = copyReceivedData;
						}
					}
    			};
    			
    			ConnectToServerAsyncTask escudosAT = new ConnectToServerAsyncTask();
    			escudosAT.execute(new Connect_Holder("usuario_refresh.php", null, Connect_Holder.MODE_ACTIVITY, null, escudosRun));
	    		
	    		// The listeners are wired at once, before the shields reply arrives. The header
	    		// shows the static presupuesto and escudos from earlier.
	    		cargarMetodos();
		    	
		    	cargarTextosConfMenuFrg();
		    	cargarCabeceraTienda();
		    	
		    	((TextView)findViewById(R.id.inc_cabecera_login_tv_escudos)).setText(Functions.formatearNumero(escudos));
	    	}
	    	
	    	super.onResume();
	    }
	    
	    /**
	     * Wires the menu on the current conf_menufrg views, so it must run again after every
	     * setContentView. It loads the header crest and budget, the three creation options, and
	     * the close and official-team listeners.
	     */
	    private void cargarMetodos(){
	    	((LinearLayout)findViewById(R.id.conf_menufrg_ll_confeccionar)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ConfMenuFrg_New.this, ConfListaFrg_New.class);
				    // RESULT_FIRST_USER doubles as the request code. onActivityResult checks only the
				    // result code.
				    startActivityForResult(i, RESULT_FIRST_USER);
				}
			});
	    	
	    	((LinearLayout)findViewById(R.id.conf_menufrg_ll_jugarya)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The immediate-team option posts tipo_plantilla=2 to crear_equipo.php. Only a
					// reply without an error shows the congratulations panel.
					Runnable jugarYaRun = new Runnable() {
						@Override
						public void run() {
							if(!isErrorManager()){
								cargarFelicitacion();
							}
						}
	     			};
	     			
	     			ConnectToServerAsyncTask jugarYaAT = new ConnectToServerAsyncTask();
	     			jugarYaAT.execute(new Connect_Holder("crear_equipo.php", "tipo_plantilla=2", Connect_Holder.MODE_ACTIVITY, null, jugarYaRun));
					
				}
			});
	    	
	    	((TextView)findViewById(R.id.inc_dlg_conf_teamfile_tv_comprar_bt)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The buy button sits inside the official team panel that oclPlantilla opens.
					// It posts tipo_plantilla=3 and then follows the same success path.
					Runnable comprarRun = new Runnable() {
						@Override
						public void run() {
							if(!isErrorManager()){
								cargarFelicitacion();
							}
						}
	     			};
	     			
	     			ConnectToServerAsyncTask comprarAT = new ConnectToServerAsyncTask();
	     			comprarAT.execute(new Connect_Holder("crear_equipo.php", "tipo_plantilla=3", Connect_Holder.MODE_ACTIVITY, null, comprarRun));
					
				}
			});
	    	
	    	final ImageView heraldica = (ImageView) findViewById(R.id.inc_cabecera_login_iv_escudo);
	    	
	    	String imageUrl = "";
        	
	    	// The URL is the CDN base followed by mobile.shield_ and the master team id. With id
	    	// 12 the cache key is shield_12.
	    	imageUrl = Config.config_cdn_base_url + "mobile.shield_" + Config.config_id_equipo_master;
	    	
	        ImageDownloader.setImageCache(imageUrl, "shield_" + Config.config_id_equipo_master, heraldica, 1, null);
	        
	        ((TextView)findViewById(R.id.login_btn_atras)).setVisibility(View.GONE);
			
			((TextView)findViewById(R.id.inc_cabecera_login_tv_presupuesto)).setText(Functions.formatearNumero(presupuesto));
			((TextView)findViewById(R.id.inc_cabecera_login_tv_escudos)).setText(Functions.formatearNumero(escudos));
			
			((ImageView)findViewById(R.id.inc_dlg_conf_teamfrg_bt_cerrar)).setOnClickListener(oclAtras);
			((LinearLayout)findViewById(R.id.conf_menufrg_ll_plantilla)).setOnClickListener(oclPlantilla);
			
	    }
	    
	    /**
	     * Shared by all three creation paths: the server call with tipo_plantilla 1, 2 or 3 must
	     * succeed before the panel with the localized texts appears.
	     */
	    private void cargarFelicitacion(){
	    	 ((TextView)findViewById(R.id.inc_dlg_alert_felicidades_enhorabuena)).setText(Lang.get("comun", "enhorabuena"));
	 		((TextView)findViewById(R.id.inc_dlg_alert_felicidades_texto)).setText(Lang.get("MSG_crear", "MSG_campeo_ok"));
	 		((TextView)findViewById(R.id.inc_dlg_alert_felicidades_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
	        ((LinearLayout)findViewById(R.id.loginfrg_alert)).setVisibility(View.VISIBLE);
	        
	        ((TextView)findViewById(R.id.inc_dlg_alert_felicidades_tv_aceptar)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ConfMenuFrg_New.this, MainMenu.class);
				     
				    startActivity(i);
					// The result is set before finish, so the caller sees RESULT_OK instead of the
					// RESULT_FIRST_USER set in onCreate.
					salirDelTodo = false;
					setResult(RESULT_OK);
					finish();
				}
			});
	    }
	    
	    /**
	     * Closes in two steps: a visible official-team panel is hidden first. Only when it is
	     * already hidden does the activity finish, keeping the result set in onCreate.
	     */
	    private View.OnClickListener oclAtras = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Functions.myLog("onclick->atras");
				if(((LinearLayout)findViewById(R.id.conf_menu_inc_dlg_conf_team)).getVisibility() == View.VISIBLE)
					((LinearLayout)findViewById(R.id.conf_menu_inc_dlg_conf_team)).setVisibility(View.GONE);
				else
					finish();
			}
	    };
	    
	    private View.OnClickListener oclPlantilla = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Acts only while the panel is hidden. A player row already in lista_contenedor
				// means the team was loaded, so the panel is shown again without a new request.
				if(((LinearLayout)findViewById(R.id.conf_menu_inc_dlg_conf_team)).getVisibility() == View.GONE){
					
					if(((LinearLayout)findViewById(R.id.lista_contenedor)).getChildAt(0) != null){
						((LinearLayout)findViewById(R.id.conf_menu_inc_dlg_conf_team)).setVisibility(View.VISIBLE);
					}else{
						Runnable oficialRun = new Runnable() {
							@Override
							public void run() {
								if(!isErrorManager()){
									((TextView)findViewById(R.id.inc_cabecera_login_tv_escudos)).setText(Functions.formatearNumero(escudos));
							        // The shields text comes from the static escudos, not from
							        // this reply. actualizarOficialTeam then fills the rows from
							        // receivedData.
							        actualizarOficialTeam();
									((LinearLayout)findViewById(R.id.conf_menu_inc_dlg_conf_team)).setVisibility(View.VISIBLE);
								}
							}
						};
						
						ConnectToServerAsyncTask oficialAT = new ConnectToServerAsyncTask();
						oficialAT.execute(new Connect_Holder("plantilla_equipo_oficial.php", null, Connect_Holder.MODE_ACTIVITY, null, oficialRun));
					}
				}
				
			}
	    };
	    
	    /**
	     * Reads the plantilla_equipo_oficial.php reply from receivedData: datos.equipo gives one
	     * row per player, and datos gives the prices, shields and discount shown under the list.
	     */
	    private void actualizarOficialTeam(){
	    	Functions.myLog(receivedData.toString()); 
	    	
	        LinearLayout contenedor = ((LinearLayout)findViewById(R.id.lista_contenedor));
	        
	        if(contenedor.getChildAt(0) != null)
	        	contenedor.removeViewAt(0);
	        
	        LayoutInflater inflate = LayoutInflater.from(this);
	        
	        // For a player with posicion 1 the shirt key gets the pt_ prefix. With master id 12
	        // that player gets pt_12 and the others get 12. The face always uses the player id.
	        for(int i = 0; i < receivedData.optJSONObject("datos").optJSONArray("equipo").length(); i++){
	         JSONObject item = receivedData.optJSONObject("datos").optJSONArray("equipo").optJSONObject(i);
	         
	         // The row is inflated with attachToRoot false, so the container's layout params
	         // apply, and it is added explicitly below.
	         View view = inflate.inflate(R.layout.item_confteam_jugador, contenedor, false);
	         
	         Functions.myLog("Cara: mobile.r_" + item.optInt("id"));
	         
	         ImageDownloader.setCaraCamiseta((ImageView)view.findViewById(R.id.ictm_cara), (ImageView)view.findViewById(R.id.ictm_camis), item.optInt("id") + "", (item.optInt("posicion") == 1 ? "pt_" : "") + Config.config_id_equipo_master, Config.config_id_equipo_master);
	         
	         contenedor.addView(view);
	        }
	        
	        ((TextView)findViewById(R.id.inc_dlg_conf_teamfrg_precio_con_desc)).setText(Functions.formatearNumero(receivedData.optJSONObject("datos").optInt("precio_con_descuento")));
	        ((TextView)findViewById(R.id.inc_dlg_conf_teamfile_precio_sin_descuento)).setText(Functions.formatearNumero(receivedData.optJSONObject("datos").optInt("precio_sin_descuento")));
	        ((TextView)findViewById(R.id.inc_dlg_conf_teamfrg_escudos_con_desc)).setText(Functions.formatearNumero(receivedData.optJSONObject("datos").optInt("escudos_con_descuento")));
	        ((TextView)findViewById(R.id.inc_dlg_conf_teamfile_escudos_sin_descuento)).setText(Functions.formatearNumero(receivedData.optJSONObject("datos").optInt("escudos_sin_descuento")));
	        
	        ((TextView)findViewById(R.id.inc_dlg_conf_teamfile_tv_descuento)).setText(Lang.get("plantilla_conf", "oficial_team_discount").replace("$$$", receivedData.optJSONObject("datos").optInt("descuento") + ""));
	    }
	    

	    /**
	     * Each resume path creates new views, so all labels, including those in the official team
	     * panel, must be set again from Lang.
	     */
	    private void cargarTextosConfMenuFrg(){
	    	((TextView)findViewById(R.id.login_btn_atras)).setText(Lang.get("comun", "atras"));
	    	
	    	((TextView)findViewById(R.id.conf_menufrg_titulo_empiezaya)).setText(Lang.get("plantilla_conf", "menu_inicial_1_title"));
	    	((TextView)findViewById(R.id.conf_menufrg_texto_empiezaya)).setText(Lang.get("plantilla_conf", "menu_inicial_1_subtitle"));
	    	
	    	((TextView)findViewById(R.id.conf_menufrg_titulo_plantilla)).setText(Lang.get("plantilla_conf", "menu_inicial_2_title"));
	    	((TextView)findViewById(R.id.conf_menufrg_texto_plantilla)).setText(Lang.get("plantilla_conf", "menu_inicial_2_subtitle"));
	    	
	    	((TextView)findViewById(R.id.conf_menufrg_titulo_crear)).setText(Lang.get("plantilla_conf", "menu_inicial_3_title"));
	    	((TextView)findViewById(R.id.conf_menufrg_texto_crear)).setText(Lang.get("plantilla_conf", "menu_inicial_3_subtitle"));
	    	
	    	((TextView)findViewById(R.id.inc_dlg_conf_teamfile_tv_titulo)).setText(Lang.get("plantilla_conf", "menu_inicial_2_title"));
	    	((TextView)findViewById(R.id.inc_dlg_conf_teamfile_tv_subtitulo)).setText(Lang.get("plantilla_conf", "oficial_team_subtitle"));
	    	((TextView)findViewById(R.id.inc_dlg_conf_teamfile_tv_coste_bt)).setText(Lang.get("comun", "coste"));
	    	((TextView)findViewById(R.id.inc_dlg_conf_teamfile_tv_oferta_bt)).setText(Lang.get("plantilla_conf", "oficial_team_offer"));
	    	((TextView)findViewById(R.id.inc_dlg_conf_teamfile_tv_comprar_bt)).setText(Lang.get("comun", "comprar"));
	    	
	    }
	    
	    
	    
	    /**
	     * A builder return with RESULT_FIRST_USER posts tipo_plantilla=1 followed by & and the
	     * jugadores extra as further parameters. Any other result code is only passed to super.
	     */
	    @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (resultCode == RESULT_FIRST_USER) {
				Runnable confRun = new Runnable() {
					@Override
					public void run() {
						if(!isErrorManager()){
							cargarFelicitacion();
						}
					}
     			};
				ConnectToServerAsyncTask confAT = new ConnectToServerAsyncTask();
				confAT.execute(new Connect_Holder("crear_equipo.php", "tipo_plantilla=1&" + data.getStringExtra("jugadores"), Connect_Holder.MODE_ACTIVITY, null, confRun));
				
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	    
	    /**
	     * Three header views open the money shop and three open the shields screen. It is called
	     * again after each re-inflate.
	     */
	    private void cargarCabeceraTienda(){
	    	((TextView)findViewById(R.id.login_btn_sumar_dinero)).setOnClickListener(oclMasDinero);
			((TextView)findViewById(R.id.inc_cabecera_login_tv_presupuesto)).setOnClickListener(oclMasDinero);
			((ImageView)findViewById(R.id.inc_cabecera_login_iv_mas_dinero)).setOnClickListener(oclMasDinero);
	    	
			((ImageView)findViewById(R.id.inc_cabecera_login_mas_escudos)).setOnClickListener(oclMasEscudos);
	    	((TextView)findViewById(R.id.inc_cabecera_login_tv_escudos)).setOnClickListener(oclMasEscudos);
	    	((TextView)findViewById(R.id.login_btn_sumar_escudos)).setOnClickListener(oclMasEscudos);
			
	    }
	    
	    /**
	     * TiendaComprarFrg is set up through static fields, modo 0 and login true, before it is
	     * created. It is added over realtabcontent on the back stack, so Back removes it.
	     */
	    private View.OnClickListener oclMasDinero = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE); 
				
				TiendaComprarFrg.modo = 0;
				TiendaComprarFrg.login = true;
				fragmentTransaction.add(R.id.realtabcontent, new TiendaComprarFrg());
				
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		};
		
		/**
		 * EscudosFrg is added over the same container and is also put on the back stack.
		 */
		private View.OnClickListener oclMasEscudos = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE); 
				
				fragmentTransaction.add(R.id.realtabcontent, new EscudosFrg());
				
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		};
		
		@Override
		public void refreshCabecera(JSONObject rD){
			if(rD != null && rD.optJSONObject("usuario") != null){
		    	Functions.myLog("Update", "We have update the header. Nice job!");
		    	
		    	try{
					presupuesto = rD.optJSONObject("usuario").optInt("presupuesto") - presupuesto_comprado;
					escudos = rD.optJSONObject("usuario").optInt("escudos");
					((TextView)findViewById(R.id.inc_cabecera_login_tv_presupuesto)).setText(Functions.formatearNumero(presupuesto));
					((TextView)findViewById(R.id.inc_cabecera_login_tv_escudos)).setText(Functions.formatearNumero(rD.optJSONObject("usuario").optInt("escudos")));
				}catch (Exception ex) {
					
				}
			}
		}
	}
