package com.valtavo.fmcore;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.valtavo.fmcore.plantillas.Layer;
import com.valtavo.fmcore.plantillas.LiberarMemoria;
import com.valtavo.utils.Database;
import com.valtavo.utils.Functions;

import java.util.Locale;

import org.json.JSONObject;

public class LoginName_New extends CommonAct {

	/**
	 * This value is sent as pais when neither the locale match nor the country menu has set a
	 * country.
	 */
	private String abrev_pais = "-";

	
	public static int NOCERRAR=10;

	@Override
	/*
	 * Carga del LOGIN
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_newgamefrg);
		
		FlurryAgent.onPageView();
		// Marco entrada en la actividad
		FlurryAgent.logEvent("Activity: "+this.getLocalClassName(), true);
		
		//no cerramos todo cuando salimos a otra actividad
		salirDelTodo=false;
		// This default result stays unless a later finishResult sets another one, so leaving the
		// screen any other way reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	public void onStart() {

		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getApplicationContext()));
		// 30*1000 ms = 30 s. An analytics session restarted within 30 seconds continues the
		// previous one.
		FlurryAgent.setContinueSessionMillis(30*1000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try {
			// A failure while starting analytics is only logged, so it never stops the screen from
			// starting.
			FlurryAgent.onStartSession(getApplicationContext(), Config.FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStart();
	}
	

	@Override
	public void onStop() {

		// Marco salida en la actividad
		FlurryAgent.endTimedEvent("Activity: "+this.getLocalClassName());

		FlurryAgent.onEndSession(getApplicationContext());
		
		// Borro todas las capas
		View raiz = findViewById(R.id.raiz);
		setContentView(R.layout.vacio);
		// Releases the screen that the empty layout replaced. The real screen is rebuilt in
		// onResume.
		LiberarMemoria.start(raiz);
		super.onStop();
		
	}

	/**
	 * Looks views up by id, so it must run after setContentView. Because cargarMetodos calls it on
	 * every resume, the texts follow the current Lang strings.
	 */
	private void actualizarTextosLoginName() {
		((TextView) findViewById(R.id.login_newgamefrg_nombre)).setHint(Lang.get("comun", "nombre_jugador"));
		((TextView) findViewById(R.id.login_newgamefrg_email)).setHint(Lang.get("email", "escribe_email"));
		((TextView) findViewById(R.id.login_newgamefrg_nacionalidad)).setText(Lang.get("comun", "nacionalidad"));		
		
		((TextView) findViewById(R.id.login_newgamefrg_btn_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
		((TextView) findViewById(R.id.login_btn_atras)).setText(Lang.get("comun", "atras"));
		SpannableString spanString = new SpannableString(Lang.get("comun", "acepto_terms_cond"));
		// The whole terms text is underlined so it reads as a link. Tapping it opens the terms
		// panel through oclAviso.
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);		
		((TextView) findViewById(R.id.login_newgamefrg_terminos)).setText(spanString);

	}
	/** 
	 * Registra los listeners de la pantalla de alta, la cabecera y el pais por defecto.
	 */	
	private void cargarMetodos() {
		((TextView) findViewById(R.id.login_newgamefrg_nombre)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text input dialog is pushed as a layer on top of the screen. Both the close
				// and accept buttons pop it with removeLastLayer.
				final View cajaTexto = Layer.inflar(getApplicationContext(), R.layout.inc_dlg_caja_texto,null,false);
				if (cajaTexto != null) {
					((EditText) cajaTexto.findViewById(R.id.inc_dlg_caja_texto_et))
					.post(new Runnable() {
						public void run() {
						    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.toggleSoftInputFromWindow(((EditText)cajaTexto.findViewById(R.id.inc_dlg_caja_texto_et)).getApplicationWindowToken(),InputMethodManager.SHOW_FORCED, 0);
						    ((EditText)cajaTexto.findViewById(R.id.inc_dlg_caja_texto_et)).requestFocus();
						}
					});

					((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(cajaTexto,0);

					((ImageView) cajaTexto.findViewById(R.id.plusx_bot_close))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(cajaTexto.getWindowToken(), 0);							
							LoginName_New.this.removeLastLayer();
						}
					});
					((EditText) cajaTexto.findViewById(R.id.inc_dlg_caja_texto_et)).setInputType(InputType.TYPE_CLASS_TEXT);

					((TextView) cajaTexto.findViewById(R.id.inc_dlg_caja_texto_tv_aceptar))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							((TextView) findViewById(R.id.login_newgamefrg_nombre)).setText(((EditText) cajaTexto.findViewById(R.id.inc_dlg_caja_texto_et)).getEditableText().toString());
							((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(cajaTexto.getWindowToken(), 0);
							LoginName_New.this.removeLastLayer();
						}
					});
					setLayer(cajaTexto);

				}            
			}
		});
		
		((TextView) findViewById(R.id.login_newgamefrg_email)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final View cajaTexto = Layer.inflar(getApplicationContext(), R.layout.inc_dlg_caja_texto,null,false);
				if (cajaTexto != null) {
					((EditText) cajaTexto.findViewById(R.id.inc_dlg_caja_texto_et))
					.post(new Runnable() {
						public void run() {
						    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.toggleSoftInputFromWindow(((EditText)cajaTexto.findViewById(R.id.inc_dlg_caja_texto_et)).getApplicationWindowToken(),InputMethodManager.SHOW_FORCED, 0);
						    ((EditText)cajaTexto.findViewById(R.id.inc_dlg_caja_texto_et)).requestFocus();
						}
					});

					((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(cajaTexto,0);

					((ImageView) cajaTexto.findViewById(R.id.plusx_bot_close))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(cajaTexto.getWindowToken(), 0);							
							LoginName_New.this.removeLastLayer();
						}
					});
					((EditText) cajaTexto.findViewById(R.id.inc_dlg_caja_texto_et)).setInputType(InputType.TYPE_CLASS_TEXT);

					((TextView) cajaTexto.findViewById(R.id.inc_dlg_caja_texto_tv_aceptar))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							((TextView) findViewById(R.id.login_newgamefrg_email)).setText(((EditText) cajaTexto.findViewById(R.id.inc_dlg_caja_texto_et)).getEditableText().toString());
							((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(cajaTexto.getWindowToken(), 0);
							LoginName_New.this.removeLastLayer();
						}
					});
					setLayer(cajaTexto);

				}            
			}
		});		// logo
		ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile.shield_"+Config.config_id_equipo_master,"shield_"+Config.config_id_equipo_master,(ImageView)findViewById(R.id.inc_cabecera_login_iv_escudo),1,null);
		((LinearLayout) findViewById(R.id.inc_cabecera_login_datos_usu)).setVisibility(View.INVISIBLE);

		
		((TextView) findViewById(R.id.login_newgamefrg_nacionalidad)).setOnClickListener(oclSpinner);
		
		((TextView) findViewById(R.id.login_newgamefrg_btn_aceptar)).setOnClickListener(oclAlta);
		((TextView) findViewById(R.id.login_btn_atras)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishResult(RESULT_CANCELED);
			}
		});	
		
		((TextView) findViewById(R.id.login_newgamefrg_terminos)).setOnClickListener(oclAviso);

		//Actualizamos los textos del Login=
		actualizarTextosLoginName();
		
		//Ponemos el Pais seleccionado por defecto:
		//obetenemos las iniciales del pais (ES,PT,EN...) y la comparamos
		//una vez detectado lo mostramos
		
		for (int i=0;i<Config.config_paises.length();i++        ) {
			// Matches the lowercased device country, for example "ES" from es_ES becomes "es",
			// against each abreviatura. If several entries match, the last one wins. With no
			// match, abrev_pais stays "-" and the label keeps the generic nationality text.
			if (Config.config_paises.optJSONObject(i).optString("abreviatura").equals(getApplicationContext().getResources().getConfiguration().locale.getCountry().toLowerCase())) {
				//nos cogemos la abreviatura que mandaremos en el servicio
				abrev_pais = Config.config_paises.optJSONObject(i).optString("abreviatura");
				//cogemos el nombre del pais detectado para mostrarlo en el TextView
				((TextView) findViewById(R.id.login_newgamefrg_nacionalidad)).setText(Config.config_paises.optJSONObject(i).optString("nombre"));
			}
		}

		// Registramos el evento del boton cancelar de la cabecera
		((TextView) findViewById(R.id.login_btn_atras)).setOnClickListener(oclAtras);
	}
	
	/* LISTENER -----------------------------------------------------------------------------------------------------------------------------------------------------*/

	private View.OnClickListener oclSpinner=new View.OnClickListener() {
		// Registering, opening and unregistering in one go shows the country list only on a plain
		// click. After unregistering, a long press on the field opens nothing.
		public void onClick(View v) {
			registerForContextMenu(v);
			openContextMenu(v);
			unregisterForContextMenu(v);
		}
	};

	private View.OnClickListener oclAlta=new View.OnClickListener() {
		public void onClick(View v) {
			View vista =Layer.inflar(getApplicationContext(), R.layout.inc_dlg_alerta_general,null,false);
			((ImageView)vista.findViewById(R.id.plusx_bot_close)).setVisibility(View.GONE);
			//Si el nombre esta vacio muestra error:
			if (((TextView)findViewById(R.id.login_newgamefrg_nombre)).getText().length()==0){
				((TextView)vista.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(Lang.get("MSG_alta", "MSG_entre_vacio"));
				((TextView)vista.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
				vista.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v2) {
						removeLastLayer();
					}
				});
				setLayer(vista);
			//Si no ha Aceptado la Politica muestra error:
			} else if (!((CheckBox)findViewById(R.id.cb_login_newgame_acepto_term)).isChecked()){
				((TextView)vista.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(Lang.get("email", "politica_ko"));
				((TextView)vista.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
				vista.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v2) {
						removeLastLayer();
					}
				});
				setLayer(vista);
			}else{
				loadAlta();
			}
		}
	};

	private View.OnClickListener oclAtras=new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	



	/**
	 * The user data part of the header is hidden on this screen, so there is nothing to refresh.
	 */
	@Override
	public void refreshCabecera(JSONObject rD) {
		//NO HACE NADA
	}

	/**
	 * Metodo que da de alta al usuario en el servidor
	 */
	private void loadAlta() {

		//Recogemos por POST el nombre y el pais del usuario.
		String postParams = "nombre="+Functions.codificarUrl(((TextView) findViewById(R.id.login_newgamefrg_nombre)).getText().toString())+
					"&email="+Functions.codificarUrl(((TextView) findViewById(R.id.login_newgamefrg_email)).getText().toString())+
					"&pais="+abrev_pais+
					"&deviceuid="+Compatibility.getUniqueUserID(this)+
					"&deviceuid2="+Compatibility.getUserIMSI(this)+
					"&deviceuid3="+Compatibility.getDeviceAndroID(this)+
					"&devicemaker="+Compatibility.getDeviceManufacturer()+
					"&devicemodel="+Compatibility.getDeviceModel()+
					"&deviceversion="+Compatibility.versionName()+
					"&devicelang="+getCurrentLang()+
					"&forzarConector=android";

		//Si esta todo ok, entramos al Login Principal, si no dejamos al usuario en el menu
		Runnable altaRun = new Runnable() {
			public void run() {
				//Detecta error del Manager:
				Functions.myLog("Alta: "+receivedData.toString());
				// Login runs only after a successful sign-up response, so the two requests always
				// run one after the other and never in parallel.
				if (!isErrorManager()){
					loadLogin();
				}
			}
		};


		// The Runnable runs once the server response is in receivedData. Each request uses a new
		// task instance because an AsyncTask can execute only once.
		ConnectToServerAsyncTask altaAT = new ConnectToServerAsyncTask(); 
		altaAT.execute(new Connect_Holder("usuario_alta.php", postParams,Connect_Holder.MODE_ACTIVITY,null,altaRun));

	}

	/**
	 * Clears the layout and frees its views before finishing, the same way onStop does.
	 */
	@Override
	public void finish() {
		View raiz = findViewById(R.id.raiz);
		setContentView(R.layout.vacio);
		LiberarMemoria.start(raiz);
		super.finish();
	}

	/**
	 * Metodo que hace login del usuario en el servidor
	 */
	private void loadLogin() {

		//Recogemos por POST los datos del dispositivo y el email del usuario.
		String postParams = "deviceuid="+Compatibility.getUniqueUserID(this)+
		                    "&deviceuid2="+Compatibility.getUserIMSI(this)+
		                    "&deviceuid3="+Compatibility.getDeviceAndroID(this)+
		                    "&appversion="+Compatibility.getAppVersionName(this)+
		                    "&devicemaker="+Compatibility.getDeviceManufacturer()+
		                    "&devicemodel="+Compatibility.getDeviceModel()+
		                    "&deviceversion="+Compatibility.versionName()+
		                    "&devicescreen="+Compatibility.getScreenSizeString(LoginName_New.this)+
		                    "&email="+Database.db.getVarSession("email", "")+
		                    "&idioma="+getCurrentLang()+
		                    "&num_version="+Compatibility.getAppVersionName(LoginName_New.this);

		//Vamos luego al LOGIN_1, es decir, el primer paso del jugador es elegir equipo, si esta todo ok, entramos al Login Principal, si no dejamos al usuario en el menu
		Runnable loginRun = new Runnable() {
			public void run() {

				//Detecta error del Manager:
				if (!isErrorManager()){
					JSONObject session=receivedData.optJSONObject("usuario");
					//Comprobamos si tenemos el ticket si lo tenemos guardamos el ticket
					if (!receivedData.isNull("ticket")){
						// The ticket is kept in Config so later requests in the session can use
						// it.
						Config.ticket=receivedData.optString("ticket");
					}
					//Miramos si ha seleccionado equipo antes o no.
					if (session.optInt("jugando", 0)==0) {
						 // esto va a habrirse como una activity
						Functions.myLog("DEV", "Session jugando = 0: s\u00ed");
						// jugando 0 means no team has been chosen yet. Both branches go on into the
						// game, so the caller gets RESULT_OK either way and closes the login.
						Intent intent = new Intent(LoginName_New.this, ConfMenuFrg_New.class);
						startActivity(intent);
						finishResult(RESULT_OK);
					} else {
						Functions.myLog("DEV", "Session jugando = 1 ");
						// hay que llamar a MAINMENU pero todo lo que esta activo tiene que ser de una activity, sino todo peta
						Intent intent = new Intent(LoginName_New.this, MainMenu.class);
						startActivity(intent);  
						finishResult(RESULT_OK);
						
					}
				}


			}
		};



		ConnectToServerAsyncTask loginAT = new ConnectToServerAsyncTask(); 
		loginAT.execute(new Connect_Holder("usuario_login.php", postParams,Connect_Holder.MODE_ACTIVITY,null,loginRun));

	}

	/**
	 * onStop swaps in the empty layout and frees the old view tree, so every resume must inflate
	 * the login layout again and re-register all listeners on the new views. cargarMetodos runs
	 * after super.onResume for that reason, and onCreate does not call it.
	 */
	@Override
	public void onResume() {
		//load layout again
		setContentView(R.layout.login_newgamefrg);
		super.onResume();
		cargarMetodos();
	}

	/*						********************************************  NACIONALIDAD **************************************/
	// Menu contextual del TexView que muestra la lista de paises

	/**
	 * Creación del menú spinner, debe de ir acompañado del override onContextItemSelected
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {

		 for (int i=0;i<Config.config_paises.length();i++        ) {
			 // Item id and order both equal the index in config_paises. onContextItemSelected uses
			 // the id directly as that index, so the two must stay aligned.
			 menu.add(0, i, i, Config.config_paises.optJSONObject(i).optString("nombre"));
		 }
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Functions.myLog("Id Item: "+	item.getItemId());
		//el ID es el indice por lo que. cogemos la abreviatura y el nombre en base al indice
		abrev_pais= Config.config_paises.optJSONObject(item.getItemId()).optString("abreviatura");
		//evitamos que se ponga el titulo del item seleccionado en caso de ser el primero: sin pais, el texto generico
		((TextView) findViewById(R.id.login_newgamefrg_nacionalidad)).setText(item.getItemId() != 0 ? item.getTitle() : Lang.get("comun", "nacionalidad"));
		return super.onContextItemSelected(item);
	}

	
	//-------------------------------------------------------------   BASES Y CONDICONES ----------------------------------------------------------------------------------------

	private View.OnClickListener oclAviso=new View.OnClickListener() {
		public void onClick(View v) {
			((TextView)findViewById(R.id.bases_aviso)).setText(Lang.get("comun", "tit_aviso"));			
			((TextView)findViewById(R.id.bases_premios)).setText(Lang.get("comun", "base_de_premios"));			
			((TextView)findViewById(R.id.bases_politica)).setText(Lang.get("comun", "politica_privacidad"));
			((TextView)findViewById(R.id.bases_ayuda)).setText(Lang.get("comun", "ayuda"));
			((TextView)findViewById(R.id.bases_cuenta)).setVisibility(View.INVISIBLE);
			

			((ImageView)findViewById(R.id.opciones_btn_closed)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((LinearLayout)findViewById(R.id.login_newgamefrg_bases)).setVisibility(View.GONE);
				}
			});
			
			((TextView)findViewById(R.id.bases_aviso)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// idioma is the default locale language, for example "es". It selects the
					// language of the help page.
					cargarVistaWebview(Config.config_php_base_url+"help_iphone/ayuda_seccion.php?seccion=aviso&idioma="+Locale.getDefault().getLanguage());				
				}
			});
			
			((TextView)findViewById(R.id.bases_premios)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cargarVistaWebview(Config.config_php_base_url+"help_iphone/ayuda_seccion.php?seccion=bases&idioma="+Locale.getDefault().getLanguage());						
				}
			});
			
			((TextView)findViewById(R.id.bases_politica)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cargarVistaWebview(Config.config_php_base_url+"help_iphone/ayuda_seccion.php?seccion=politica&idioma="+Locale.getDefault().getLanguage());						
				}
			});					
			
			((TextView)findViewById(R.id.bases_ayuda)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String enlace = "help_iphone/ayuda_seccion.php?&seccion=portada_no_premios&idioma="+Locale.getDefault().getLanguage()+"&ancla=ayuda"; 
					cargarVistaWebview(Config.config_php_base_url+enlace);
					
				}
			});										
			
			((LinearLayout)findViewById(R.id.login_newgamefrg_bases)).setVisibility(View.VISIBLE);
		}
	};
	
	/** 
	 * Muestra la url indicada en el WebView de las bases.
	 * @param url -> direccion a cargar
	 */	
	private void cargarVistaWebview(String url ) {
		((TextView)findViewById(R.id.bases_parte2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView)findViewById(R.id.bases_parte2_tv_atras)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((LinearLayout)findViewById(R.id.bases_parte1_parte2)).setVisibility(View.GONE);
			}
		});
		
		WebView myWebView = (WebView)findViewById( R.id.bases_parte2_webview);
		myWebView.setHorizontalScrollbarOverlay(false);   
		//activamos el efecto fading para scrollear
		myWebView.setVerticalFadingEdgeEnabled(true);
		//Para activar los javaScript del objeto
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		//fondo transparente
		myWebView.setBackgroundColor(Color.TRANSPARENT);
		
		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to a browser. Load errors are ignored, so a failed page just stays blank.
		class MyWebViewClient extends WebViewClient {

			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				//ignoramos los errores de carga
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			
		}

		//Eventos del WebView
		myWebView.setWebViewClient(new MyWebViewClient());

		myWebView.loadUrl(url);
		((LinearLayout)findViewById(R.id.bases_parte1_parte2)).setVisibility(View.VISIBLE);
		
	}


}
