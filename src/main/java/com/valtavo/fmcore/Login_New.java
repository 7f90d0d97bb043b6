/*
 * Runs the start-up and sign-in screen. On the first resume it chains server calls: apns.php sends
 * device data and loads config, textos_listado.php loads texts, and usuario_check.php asks whether
 * this device already has an account. It then either logs in at once through usuario_login.php or
 * shows the new-game, Facebook and account-recovery buttons. Each call runs in
 * ConnectToServerAsyncTask with a Runnable that reads receivedData afterwards, so each step starts
 * only inside the previous step's Runnable. The static flags fromLogout and firstTime carry state
 * across resumes, and launchGame2 picks the next screen from the latest login response.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonAct;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.Coorporativos;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.fmcore.plantillas.LiberarMemoria;
import com.valtavo.utils.Database;
import com.valtavo.utils.Functions;
import com.valtavo.utils.JSON;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class Login_New extends CommonAct implements AsyncFacebookRunner.RequestListener {
	/**
	 * Passed as the state object of the me/friends request; onComplete receives it back but
	 * ignores the response.
	 */
	private static final int FACEBOOK_GETFRIENDS = 1001;
    /**
     * Request code handed to facebook.authorize for its dialog; onActivityResult acts only on
     * request code 0, so this code never reaches its finish branch.
     */
    public static final int Facebook_Activity_ResultCode = -87130097;//vuelta de dialogo facebook
	
    /**
     * Read from the "logout" extra in onCreate and set true by loadLogin; the next onResume takes
     * its branch, shows the buttons without running the start-up chain, and clears it.
     */
    public static boolean fromLogout = false;
    /**
     * Static and replaced on every onCreate; the background "me" request, launchGameFB and
     * getFacebookFriends all use this shared instance.
     */
    public static Facebook facebook = null;
    /**
     * While true, onResume deletes stored texts and runs the start-up chain; it is re-armed only
     * on the salirDelTodo exit path.
     */
    public static boolean firstTime = true;    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginfrg);
		
		com.flurry.android.FlurryAgent.onPageView();
		com.flurry.android.FlurryAgent.logEvent("Activity: "+getLocalClassName(),true);
		
		// Must run before any Database.db access, which starts in onResume and the click handlers.
		Database.initialize(this);
		
		facebook = new Facebook(Config.FB_APP_KEY);
		
		//Devolver a escritorio despues de hacer un logout
		fromLogout = getIntent().getBooleanExtra("logout", false);
	}
	
	 @Override
	    public void onStart() {   	
	        // Flurry is configured here, before the session starts; if onStartSession throws, the
	        // exception is only printed and the activity still starts.
	        FlurryAgent.setVersionName(Compatibility.getAppVersionName(getApplicationContext()));       
	        // configure session
	        FlurryAgent.setContinueSessionMillis(30 * 1000);//Tiempo para crear nueva sesion
	        FlurryAgent.setCaptureUncaughtExceptions(true);//Controlar excepciones
	        try{
	        	FlurryAgent.onStartSession(getApplicationContext(), Config.FLURRY_API_KEY);
	        }catch(Exception e){	        	
	        	e.printStackTrace();
	        	
	        }
	       
	        super.onStart();
	    }
		
	    @Override
	    public void onStop() {
	    	// Closes the timed event opened in onCreate under the same class-name key.
	    	com.flurry.android.FlurryAgent.endTimedEvent("Activity: "+getLocalClassName());        	
	    	
	        FlurryAgent.onEndSession(getApplicationContext());
	        // The root is captured before the empty layout replaces it so LiberarMemoria can
	        // release the old view tree; onResume inflates loginfrg again, which is why listeners
	        // are re-bound there.
	        View raiz = findViewById(R.id.raiz);
	        setContentView(R.layout.vacio);
			LiberarMemoria.start(raiz);
	        super.onStop();
	    }


	/**
	 * Binds every listener on the freshly inflated layout, so it has to run after each
	 * setContentView in onResume.
	 */
	private void cargarMetodos(){
		
		actualizarTextosLogin();
			
		((TextView)findViewById(R.id.loginfrg_bt_restaurar)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				((LinearLayout) findViewById(R.id.loginfrg_recuperar_cuenta)).setVisibility(View.VISIBLE);
				// The login buttons stay hidden while the recovery panel is open; the close icon
				// and the result dialog's accept button show them again.
				enableLoginButtons(false);
			}
		});
		
		((TextView)findViewById(R.id.recuperar_cuenta_btn_enviar)).setOnClickListener(oclRecuperar);
		
		
		((TextView) findViewById(R.id.loginfrg_bt_fb_connect)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the outcome is known, so it stays true even if authorization fails or
				// is cancelled.
				Config.facebook_login = true;				
				
				// A login_fb of 0 means no Facebook login has been stored yet, so it authorizes
				// with publish_stream and email. onPostExecute stores "1", which later sends the
				// button to launchGameFB.
				if (Database.db.getVarSessionInt("login_fb", 0) == 0) {
					facebook.authorize(Login_New.this, new String[] { "publish_stream", "email" }, Facebook_Activity_ResultCode,
									   new Facebook.DialogListener() {
				        					@Override
						                	   public void onComplete(Bundle values) {						                		   
						                		   	// The buttons stay hidden while the profile is
						                		   	// fetched; a null result or a cancelled task shows
						                		   	// them again.
						                		   	enableLoginButtons(false);						                		   	
											       	new getUserInfoAsyncTask().execute();
						                	}
						
											// Errors and cancellation do nothing, so the buttons
											// stay visible for another try.
											@Override
						                	   public void onFacebookError(FacebookError error) {}
						
											@Override
						                	   public void onError(DialogError e) {}
						
											@Override
											public void onCancel() {}
						
						               });
				} else {
					launchGameFB();
				}
			}
		});
		
		((ImageView)findViewById(R.id.recuperar_cuenta_btn_closed)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LinearLayout) findViewById(R.id.loginfrg_recuperar_cuenta)).setVisibility(View.GONE);
				enableLoginButtons(true);
			}
		});
		
		((TextView) findViewById(R.id.loginfrg_bt_nueva_partida)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 0: when the child returns RESULT_OK, onActivityResult finishes this
				// screen.
				startActivityForResult(new Intent(Login_New.this, LoginName_New.class), 0);
			}
		});		
	}


	/**
	 * Always hides the progress view, then shows or hides the three buttons together. The null
	 * checks let it run when the current layout lacks these views, such as after onStop has
	 * swapped in R.layout.vacio.
	 */
	private void enableLoginButtons(boolean enable)	{
		if(findViewById(R.id.loginfrg_progress)!=null){
			findViewById(R.id.loginfrg_progress).setVisibility(View.GONE);
		}		
		
		if(findViewById(R.id.loginfrg_bt_nueva_partida) != null){
			((TextView) findViewById(R.id.loginfrg_bt_nueva_partida)).setVisibility(enable?View.VISIBLE:View.GONE);
		}
		
		if(findViewById(R.id.loginfrg_bt_fb_connect) != null){
			((TextView) findViewById(R.id.loginfrg_bt_fb_connect)).setVisibility(enable?View.VISIBLE:View.GONE);
		}
		
		if(findViewById(R.id.loginfrg_bt_restaurar) != null){
			((TextView) findViewById(R.id.loginfrg_bt_restaurar)).setVisibility(enable?View.VISIBLE:View.GONE);
		}
	}
	
	/**
	 * Fills labels through Lang by section and key; usuario_check calls it again after
	 * textos_listado has run, so the labels are refreshed.
	 */
	@SuppressWarnings("deprecation")
	private void actualizarTextosLogin(){
		
		((TextView)findViewById(R.id.loginfrg_bt_nueva_partida)).setText(Lang.get("alta", "titulo_pantalla"));
		((TextView)findViewById(R.id.loginfrg_bt_restaurar)).setText(Lang.get("recuperar_cuenta", "btn_recuperar"));
		((TextView)findViewById(R.id.recuperar_cuenta_texto_info)).setText(Lang.get("recuperar_cuenta", "tit_recuperar"));
		((TextView)findViewById(R.id.recuperar_cuenta_texto_introduce)).setText(Lang.get("recuperar_cuenta", "txt_recuperar"));
		((TextView)findViewById(R.id.recuperar_cuenta_btn_enviar)).setText(Lang.get("recuperar_cuenta", "btn_enviar_a_email"));
		((TextView)findViewById(R.id.recuperar_cuenta_et_email)).setHint(Lang.get("email", "escribe_email"));

		((TextView) findViewById(R.id.login_version)).setText("v" + Compatibility.getAppVersionName(this));
	}
	
	@Override
	public void onResume() {
		
		// onStop left the empty layout in place, so the real one is inflated again before the
		// listeners are bound.
		setContentView(R.layout.loginfrg);				
		super.onResume();
		
		Escritorio.showNewspaper = true;
		cargarMetodos();
	
		// Three paths: right after a logout or login only the buttons are shown; on the first run
		// the start-up chain runs; otherwise salirDelTodo decides between quitting and showing the
		// buttons.
		if(fromLogout){
			enableLoginButtons(true);
			fromLogout=false;
		}else{
			if (firstTime) {					
				// Se borran los textos guardados para forzar de nuevo toda la carga
				Database.db.deleteLang();  
				
				Functions.myLog(getPost());
			
				// firstTime is cleared straight away, so resumes caused by the Facebook dialog or
				// a child activity do not restart the chain.
				loadRegister();
				firstTime = false;
			} else {
				// salirDelTodo is set by onBackPressed; blanking the screen and re-arming
				// firstTime means a later launch starts the chain again.
				if (salirDelTodo) {
					setContentView(R.layout.vacio);	
					firstTime = true;
					exitAll();
					
						
				} else {						
						firstTime= false;
						enableLoginButtons(true);
						fromLogout=false;
					}
	
			}
		}
		
		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();		
	
	}
	
	private class getUserInfoAsyncTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			String ret = null;
			try {
				// A blocking Graph call on the worker thread; any exception leaves ret null, and
				// onPostExecute then shows the buttons again.
				ret = facebook.request("me");
			} catch (Exception e) {
				if (Compatibility.debuggable)
					e.printStackTrace();
			}
			Functions.myLog("Retorono FB: ", ret);
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				Functions.myLog("#FACEBOOK#", result);
				JSONObject data = JSON.parse(result);

				// The profile goes into session variables; login_fb "1" routes later Facebook
				// presses to launchGameFB, and the email is also kept as a persistent variable.
				Database.db.setVarSession("user_fb", data.optString("id", ""));
				Database.db.setVarSession("nombre", data.optString("name", ""));
				Database.db.setVarSession("email", data.optString("email", ""));
				Database.db.setVariable("email_fb", data.optString("email", ""));				
				Database.db.setVarSession("deviceuid", Compatibility.getUniqueUserID(Login_New.this));
				Database.db.setVarSession("login_i", "0");
				Database.db.setVarSession("login_fb", "1");
				Database.db.setVarSession("activo", "1");
				Database.db.setVarSession("idioma", data.optString("idioma", ""));

				Functions.myLog(data.toString());

				// A locale of "es_ES" gives "es"; a missing locale yields "", whose split gives
				// [""], so pais is empty rather than failing.
				String pais = data.optString("locale").split("_")[0];

				// Appends the Facebook fields to the device query from getPost, so the server gets
				// both sets in one usuario_login call.
				String post = getPost("fb_name=" + data.optString("name")
						+ "&user_fb=" + data.optString("id") + "&fb_mail="
						+ data.optString("email") + "&fb_pais=" + pais);
				loadLogin(post);

			} else {
				enableLoginButtons(true);
			}
		}

		@Override
		protected void onCancelled() {
			enableLoginButtons(true);
		}
	}	
	
	/**
	 * Receives the me/friends response from getFacebookFriends; it and the error callbacks below
	 * are empty, so that request's result is dropped.
	 */
	@Override
	public void onComplete(String response, Object state) {}// respuesta de me/friends

	@Override
	public void onIOException(IOException e, Object state) {}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
	}

	/**
	 * Sends the URL-encoded email and the device id to recuperar_cuenta.php, then shows the
	 * outcome in the general alert dialog.
	 */
	private View.OnClickListener oclRecuperar = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String post = "email="
					+ Functions.codificarUrl(((EditText) findViewById(R.id.recuperar_cuenta_et_email))
							.getText().toString()) + "&deviceuid="
					+ Compatibility.getUniqueUserID(Login_New.this);

			
			//Funcion en caso de OK a la llamada al servidor recuperar_cuenta
			Runnable recuperarRun = new Runnable() {

				@Override
				public void run() {
					((LinearLayout) findViewById(R.id.loginfrg_recuperar_cuenta)).setVisibility(View.GONE);
					((LinearLayout) findViewById(R.id.loginfrg_dialog)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.recuperar_cuenta_et_email)).setText("");
					
					// Status 0 and 600 both show recuperar_ok, 601 shows the email_facebook text
					// and 602 shows recuperar_ko; any other status leaves the message view
					// unchanged.
					switch (receivedData.optInt("status")) {
					case 0:
						((TextView)findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(Lang.get("recuperar_cuenta", "recuperar_ok"));					
						break;
					case 600:
						((TextView)findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(Lang.get("recuperar_cuenta", "recuperar_ok"));
						break;
					case 601:
						((TextView)findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(Lang.get("mi_cuenta", "email_facebook"));
						break;
					case 602:
						((TextView)findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(Lang.get("recuperar_cuenta", "recuperar_ko"));
						break;
					}
					((TextView)findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
					((TextView)findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							((LinearLayout) findViewById(R.id.loginfrg_dialog)).setVisibility(View.GONE);
							enableLoginButtons(true);
						}
					});
				}
			};
			
			ConnectToServerAsyncTask recuperarAT = new ConnectToServerAsyncTask();
			// The Runnable runs once the response arrives and reads it through receivedData, like
			// every other step in this class.
			recuperarAT.execute(new Connect_Holder("recuperar_cuenta.php", post, Connect_Holder.MODE_ACTIVITY, null, recuperarRun));
		
		}
	};

	/**
	 * Does nothing while the version is obsolete. Status 0 with usuario.jugando == 1 opens
	 * MainMenu and closes this screen; any other jugando opens ConfMenuFrg_New; a non-zero status
	 * opens LoginName_New. It reads whatever receivedData the most recent server call left.
	 */
	private void launchGame2() {
		if (!Config.config_version_obsoleta) {
			if(receivedData.optInt("status")==0){
			
				if (receivedData.optJSONObject("usuario").optInt("jugando") == 1) {
					enableLoginButtons(false);
					startActivityForResult(new Intent(this, MainMenu.class), 0);
					
					finish();
				} else {					
					startActivityForResult(new Intent(this, ConfMenuFrg_New.class), 0);
				}
			}else{
				startActivityForResult(new Intent(this, LoginName_New.class), 0);
			}
		}		
	}

	/**
	 * With login_fb == 1 it reuses a valid session or authorizes again with publish_stream; any
	 * other value goes straight to launchGame2. In every success path the friends request is fired
	 * without waiting for it.
	 */
	private void launchGameFB() {

		if (Database.db.getVarSessionInt("login_fb", 0) == 1) {
			if (facebook.isSessionValid()) {
				Config.facebook_login = true;
				getFacebookFriends();
				launchGame2();
				
			} else {
				facebook.authorize(this, new String[] { "publish_stream" },
						Facebook_Activity_ResultCode, new Facebook.DialogListener() {
							@Override
							public void onComplete(Bundle values) {
								Config.facebook_login = true;
								
								getFacebookFriends();
								launchGame2();
								
								
							}

							@Override
							public void onFacebookError(FacebookError error) {
								// A Facebook error shows its message and closes the screen when
								// the dialog is dismissed; a DialogError instead continues into
								// launchGame2.
								showDialog(error.getMessage(), new Runnable() {
									@Override
									public void run() {
										finish();
									}
								});
							}

							@Override
							public void onError(DialogError e) {
								launchGame2();
							}

							@Override
							public void onCancel() {								
							}
						});
			}
		} else {
			Config.facebook_login = true;
			
			launchGame2();
		}
	}

	private void getFacebookFriends() {
		Functions.myLog("getFacebookFriends()");
		if (facebook != null) {
			AsyncFacebookRunner afbr = new AsyncFacebookRunner(facebook);
			// Asynchronous; the answer arrives in onComplete with FACEBOOK_GETFRIENDS as its
			// state.
			afbr.request("me/friends", this, FACEBOOK_GETFRIENDS);
		}
	}

	private void loadUsuarioCheck() {
		Runnable usuarioCheckRun = new Runnable() {
			@Override
			public void run() {
				// Nothing in the Runnable runs when isErrorManager() reports true.
				if (!isErrorManager()) {
					//Comprobamos version obsoleta
					if (Config.config_version_obsoleta) {
						// Builds the maintenance layout with only the obsolete-version panel shown
						// and lays it over the screen through setLayer.
						LayoutInflater inflate = LayoutInflater.from(getApplicationContext());
						View v = inflate.inflate(R.layout.inc_dlg_mantenimiento, null, false);
						((RelativeLayout)v.findViewById(R.id.inc_dlg_mantenimiento_rl_obsoleto)).setVisibility(View.VISIBLE);
						((RelativeLayout)v.findViewById(R.id.inc_dlg_mantenimiento_rl_cerrado)).setVisibility(View.GONE);

						((ImageView)v.findViewById(R.id.inc_dlg_mantenimiento_bt_google_play)).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Functions.myLog("ir al google play");
								
								try{
									Uri uri = Uri.parse("market://details?id=" +  getApplication().getPackageName());
									Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(goToMarket);
									exitAll();
								}catch(Exception e){
									
								}
								
								
								
							}
						});
						
						((TextView)v.findViewById(R.id.inc_dlg_mantenimiento_tv_obsoleta)).setText(Lang.get("comun", "version_obsoleta_android"));
						setLayer(v);
						
					} else {
						//Comprobamos si es usuario movil o facebook
						boolean usuarioMobil = false;
						boolean usuarioFB = false;
						
						// An iphone or facebook flag of 1 in datos means the device already has an
						// account, which triggers an automatic login with the plain device query.
						if (receivedData.optJSONObject("datos").optInt("iphone") == 1) {
							usuarioMobil = true;
						}
						if (receivedData.optJSONObject("datos").optInt("facebook") == 1) {
							usuarioFB = true;
							Config.facebook_login = true;
						}
						if ( usuarioFB || usuarioMobil) {
							Functions.myLog("TENEMOS USUARIO");							
							loadLogin(getPost());
						} else{
							enableLoginButtons(true);							
							actualizarTextosLogin();
						}
						// Hides the progress view on both paths; on the login path nothing else
						// hides it before the login response.
						findViewById(R.id.loginfrg_progress).setVisibility(View.GONE);
					}
				}
			}
		};
		
		ConnectToServerAsyncTask usuarioCheckAT = new ConnectToServerAsyncTask();
		usuarioCheckAT.execute(new Connect_Holder("usuario_check.php", "deviceuid=" + Compatibility.getUniqueUserID(this), Connect_Holder.MODE_ACTIVITY, null, usuarioCheckRun));
	}

	private void loadLogin(String post){
		Runnable loginRun = new Runnable() {
			@Override
			public void run() {
				// On a non-zero status nothing happens, so the screen stays as it is.
				if (receivedData.optInt("status") == 0) {
					if (!receivedData.isNull("ticket")) {
						Config.ticket = receivedData.optString("ticket");
						Functions.myLog("TICKET GUARDADO USUARIO_LOGIN");
					}
					
					// This makes the next onResume take the fromLogout branch, which skips the
					// salirDelTodo check.
					fromLogout = true;
					launchGame2();
				}
			}
		};
		ConnectToServerAsyncTask loginAT = new ConnectToServerAsyncTask();
		loginAT.execute(new Connect_Holder("usuario_login.php", post, Connect_Holder.MODE_ACTIVITY, null, loginRun));
	}
	
	 /**
	  * Builds the device query: three device ids, the app version, which also appears again as
	  * num_version, the maker, model, OS version and screen size, the session email and the
	  * default language.
	  */
	 private String getPost() {
			String post = "deviceuid="
					+ Compatibility.getUniqueUserID(this)
					+ "&deviceuid2="
					+ Compatibility.getUserIMSI(this)
					+ "&deviceuid3="
					+ Compatibility.getDeviceAndroID(this)
					+ "&appversion="
					+ Compatibility.getAppVersionName(this)
					+ "&devicemaker="
					+ Compatibility.getDeviceManufacturer()
					+ "&devicemodel="
					+ Compatibility.getDeviceModel()
					+ "&deviceversion="
					+ Compatibility.versionName()
					+ "&devicescreen="
					+ Compatibility.getScreenSizeString(this)
					+ "&email="
					+ Database.db.getVarSession("email", "")
					+ "&idioma="
					+ Config.config_idioma_por_defecto
					+ "&num_version="
					+ Compatibility.getAppVersionName(this);
			

			return post;
		}
	
	
	private String getPost(String concat) {

		// Gives getPost() + "&" + concat, so concat must be key=value pairs without a leading "&".
		return getPost() + "&" + concat;
	}
	
	private void loadRegister() {
		Runnable registerRun = new Runnable() {
			@Override
			public void run() {
				
				// Without datos the chain stops here and loadTextos is never called.
				if (!receivedData.isNull("datos")) {
					Functions.myLog(receivedData.optJSONObject("datos").toString());				
					Functions.myLog("apns.php: " + receivedData.toString());
					// Config is filled from datos before the cache directory and the country list
					// are set up from it.
					Config.add(receivedData.optJSONObject("datos"));
					Config.setCacheDir(getApplicationContext());
					Coorporativos.cargarPaisesC(receivedData.optJSONObject("datos").optJSONArray("config_todos_equipos"));
				
					// A density of 1.5 gives a scale of 2.0; 3.0 gives 3.5.
					Config.scale = getResources().getDisplayMetrics().density + 0.5f;
					loadTextos();
				}
			}
		};
		
		ConnectToServerAsyncTask registerAT = new ConnectToServerAsyncTask();
		registerAT.execute(new Connect_Holder("apns.php", getPost() + "&fechaUpdate=" + ImageDownloader.getFechaUpdate(getApplicationContext()), Connect_Holder.MODE_ACTIVITY, null, registerRun));
	}	

	private void loadTextos() {
		Runnable textosRun = new Runnable() {
			@Override
			public void run() {
				// Runs whatever the texts response holds, so usuario_check always follows.
				loadUsuarioCheck();
			}
		};
		
		String varIdioma;
		
		// Uses the non-empty session language, such as one stored from the Facebook profile, and
		// otherwise getCurrentLang().
		if (Database.db.getVarSession("idioma") != null &&
				!Database.db.getVarSession("idioma").equals("")) {
			
			Functions.myLog("Idioma", "Cogemos idioma por sesi\u00f3n interna");
			varIdioma = Database.db.getVarSession("idioma");
		} else {
			Functions.myLog("Idioma", "Cogemos idioma por defecto");
			varIdioma = getCurrentLang();
		}
		
		Functions.myLog("Idioma", "Idioma a enviar: " + varIdioma);
		ConnectToServerAsyncTask textosAT = new ConnectToServerAsyncTask();
		textosAT.execute(new Connect_Holder("textos_listado.php", "idioma=" + varIdioma, Connect_Holder.MODE_ACTIVITY, null, textosRun));
	}	
	
	private void finishLogin(){
		finish();
	}

	@Override
	public void onBackPressed() {
		// Set before super so a later onResume of this activity takes the exit path.
		salirDelTodo = true;
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// RESULT_OK finishes only for request 0; RESULT_FIRST_USER quits from any request; any
		// other result, such as RESULT_CANCELED, is only logged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				Functions.myLog("result", "finish");
				finishLogin();
				
			} 
		} else if (resultCode == RESULT_FIRST_USER) {
			Functions.myLog("result", "onResult: Vamos a salir del todo");
			exitAll();
		}else{
			Functions.myLog("result", "requestCode == 0 && resultCode == 0");
		}
	}

	
	@Override
	public void refreshCabecera(JSONObject datos) {
	}
}
