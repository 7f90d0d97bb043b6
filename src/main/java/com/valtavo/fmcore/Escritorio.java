/*
 * Runs the app's main scene screen as a fragment. It loads the scene data from escritorio.php,
 * shows a scrollable scene whose buildings zoom and then open other fragments, and stacks pop-up
 * layers through miInterfaz.setLayer and removeLastLayer: newspaper, daily bonus, alerts,
 * messages, options, account editing and web pages. Every server exchange follows one pattern: a
 * ConnectToServerAsyncTask runs a Connect_Holder that names a script, its query string and a
 * Runnable. That Runnable first checks isErrorManager() and then reads the answer out of the
 * inherited receivedData JSON. The callbacks share the message layer's adapter, list and
 * empty-text view, the email edit flag and the static showNewspaper flag. Flurry sessions open in
 * onStart and close in onStop.
 */
package com.valtavo.fmcore;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.Coorporativos;
import com.valtavo.fmcore.plantillas.HorizontalPager;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Jugador;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.fmcore.plantillas.Layer;
import com.valtavo.fmcore.plantillas.TwoDScrollView;
import com.valtavo.utils.Database;
import com.valtavo.utils.Functions;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for the scene screen. This class does not declare onceLoaded, conAt, receivedData,
 * handler or miInterfaz; it inherits them from CommonFragment.
 */
public class Escritorio extends CommonFragment {
	/**
	 * Static, so once a successful noticias.php answer clears it in cargarVistaNewspaper, the
	 * newspaper stops opening on its own for every later instance in this process. The news button
	 * still opens it.
	 */
	public static boolean showNewspaper=true;
	/**
	 * Created anew each time the messages layer opens; populateList and the delete-all handler use
	 * whichever adapter was made last.
	 */
	private SeccionAdapter adapter = null;
	/**
	 * True while the email row shows its EditText instead of its label. cargarVistaMiCuenta resets
	 * it to false, and a successful email save sets it back to false.
	 */
	private boolean modoEdicion=false;
	private ListView lista = null;
	/**
	 * The no-messages text of the latest messages layer. Every populateList call passes this view,
	 * so deletes and reloads update the layer that is open.
	 */
	private TextView mensajes = null;
	
	/**
	 * Opens a confirmation alert for the account button. The same Config.facebook_login check
	 * picks both the question text and the accept handler, so the logout wording always goes with
	 * the logout request and the deletion wording with the deletion request.
	 */
	private final OnClickListener oclBorrarCerrarPartida = new OnClickListener() {
		@Override
		public void onClick(View v) {
			View vAlerta = Layer.inflar(getActivity(), R.layout.inc_dlg_alerta_general, null, false);
			// Layer.inflar may return null, and then no alert is shown at all.
			if(vAlerta!=null)
			{
				((TextView)vAlerta.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(Lang.get("comun", Config.facebook_login?"seguro_logout":"seguro_baja"));
								
				((TextView)vAlerta.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
				((TextView)vAlerta.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener(Config.facebook_login?oclCerrarSesion:oclBorrarCuenta);
				
				((ImageView)vAlerta.findViewById(R.id.plusx_bot_close)).setVisibility(View.VISIBLE);
				((ImageView)vAlerta.findViewById(R.id.plusx_bot_close)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Dismisses only the alert and leaves the account layer beneath it in
						// place.
						miInterfaz.removeLastLayer();								
					}
				});
				
				
				miInterfaz.setLayer(vAlerta);
			}			
		}
	};
	
	/**
	 * Logs the user out on the server. The ticket and the stored session are cleared and the
	 * interface restarted only when usuario_logout.php answers without error; on an error nothing
	 * further is done here.
	 */
	private OnClickListener oclCerrarSesion = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Runnable logoutRun = new Runnable() {
				@Override
				public void run() {
					if(!isErrorManager())
					{
						Functions.myLog("borrar","Hemos cerrado sesión de FB");
						Config.ticket = "";
						Database.db.session_ClearAll();
						miInterfaz.reiniciar();
					}
				}
			};
			ConnectToServerAsyncTask logoutAT = new ConnectToServerAsyncTask();
	    	// FLAG_FB_LOGOUT is combined with MODE_ACTIVITY by a bitwise OR, so both options
	    	// travel in one int.
	    	logoutAT.execute(new Connect_Holder("usuario_logout.php", null, Connect_Holder.MODE_ACTIVITY | Connect_Holder.FLAG_FB_LOGOUT, null, logoutRun));
		}
	};
	/**
	 * Deletes the account through usuario_baja.php. On success it clears the ticket and the stored
	 * session and restarts, just as logout does; on an error answer it calls removeLayerN(2)
	 * instead.
	 */
	private OnClickListener oclBorrarCuenta = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			Runnable borrarRun = new Runnable() {
				@Override
				public void run() {
					if(isErrorManager())
					{
						miInterfaz.removeLayerN(2);
					}else
					{
						Functions.myLog("borrar","Hemos cerrado sesión de FB");
						Config.ticket = "";
						Database.db.session_ClearAll();
						miInterfaz.reiniciar();
						
					}
				}
			};
			ConnectToServerAsyncTask borrarAT = new ConnectToServerAsyncTask();
	    	borrarAT.execute(new Connect_Holder("usuario_baja.php", null, Connect_Holder.MODE_ACTIVITY, null, borrarRun));
		}
	};
	
	/**
	 * Shows a date picker layer. Accepting sends the picked date to mi_cuenta.php as fecha_nac and
	 * writes the value the server returns back into the account layer.
	 */
	private OnClickListener oclDatePicker = new OnClickListener() {
		@Override
		public void onClick(View v) {
			LayoutInflater li = LayoutInflater.from(getActivity());
	    	final View view = li.inflate(R.layout.inc_dlg_datepicker, null, false);		    	
	    	
	    	((TextView)view.findViewById(R.id.inc_dlg_datepicker_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));	    	
	    	((TextView)view.findViewById(R.id.inc_dlg_datepicker_tv_aceptar)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					View parent = v.getRootView();
					
					// DatePicker months are zero-based, hence the +1. Nothing is zero-padded, so
					// month index 2 with day 5 gives the string year-3-5.
					final String fecha = ""+(((DatePicker)parent.findViewById(R.id.inc_dlg_datepicker_dt)).getYear()) + '-' + (((DatePicker)parent.findViewById(R.id.inc_dlg_datepicker_dt)).getMonth()+1) + '-' + (((DatePicker)parent.findViewById(R.id.inc_dlg_datepicker_dt)).getDayOfMonth());
					Runnable cambiarFechaNacRun = new Runnable() {						
						@Override
						public void run() {
							// On success the date row shows the fecha_nac the server returns, not
							// the string just sent.
							if(!isErrorManager())
								((TextView)miInterfaz.getLayerN(1).findViewById(R.id.bases_cuenta_fecha)).setText(receivedData.optJSONObject("usuario").optString("fecha_nac"));
						}
					};
					
					ConnectToServerAsyncTask cambiarFechaNacAT = new ConnectToServerAsyncTask();
			    	cambiarFechaNacAT.execute(new Connect_Holder("mi_cuenta.php", "cambio_fecha=1&fecha_nac="+fecha, Connect_Holder.MODE_ACTIVITY, null, cambiarFechaNacRun));
			    	
					// The picker layer is removed right away, before the answer arrives. When the
					// callback runs, the picker is gone, and the date field is reached through
					// getLayerN(1).
					miInterfaz.removeLastLayer();
				}
			});
	    	
	    	((TextView)view.findViewById(R.id.inc_dlg_datepicker_tv_cancelar)).setText(Lang.get("comun", "btn_cancelar"));
	    	((TextView)view.findViewById(R.id.inc_dlg_datepicker_tv_cancelar)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					miInterfaz.removeLastLayer();								
				}
			});
	    	
			miInterfaz.setLayer(view);
		}
	};
	
	/**
	 * Switches the email row between its label and an emptied EditText. Entering edit mode also
	 * turns the button into an accept button wired to oclGuardarEmail, so the next tap saves
	 * instead of toggling back.
	 */
	private OnClickListener oclCambiarEmail = new OnClickListener() {
		@Override
		public void onClick(View v) {
			View parent = v.getRootView();
			if(modoEdicion)
			{
				((EditText)parent.findViewById(R.id.bases_cuenta_et_email)).setVisibility(View.GONE);
				((TextView)parent.findViewById(R.id.bases_cuenta_tv_email)).setVisibility(View.VISIBLE);
				((TextView)v).setText(Lang.get("mi_cuenta", "cambiar"));
				v.setOnClickListener(oclCambiarEmail);
			}else
			{
				((TextView)parent.findViewById(R.id.bases_cuenta_tv_email)).setVisibility(View.GONE);
				((EditText)parent.findViewById(R.id.bases_cuenta_et_email)).setVisibility(View.VISIBLE);
				((EditText)parent.findViewById(R.id.bases_cuenta_et_email)).setText("");
				((TextView)v).setText(Lang.get("comun", "btn_aceptar"));
				v.setOnClickListener(oclGuardarEmail);
			}
			// Flipped after either branch, so the flag matches whichever of the two views was just
			// made visible.
			modoEdicion=!modoEdicion;
		}
	};
	
	/**
	 * Sends the typed address, passed through Functions.codificarUrl before it is appended to the
	 * query string. Success shows the mail the server returns, hides the editor and the keyboard,
	 * and rewires the button to oclCambiarEmail. An error leaves the editor open with its text for
	 * another try.
	 */
	private OnClickListener oclGuardarEmail = new OnClickListener() {		
		@Override
		public void onClick(final View v) {
			final View parent = v.getRootView();
			Runnable cambiarEmailRun = new Runnable() {
				@Override
				public void run() {
					if(!isErrorManager())
					{
						((TextView)parent.findViewById(R.id.bases_cuenta_tv_email)).setText(receivedData.optJSONObject("usuario").optString("mail"));
						modoEdicion=false;
						((EditText)parent.findViewById(R.id.bases_cuenta_et_email)).setVisibility(View.GONE);
						((TextView)parent.findViewById(R.id.bases_cuenta_tv_email)).setVisibility(View.VISIBLE);
						((TextView)v).setText(Lang.get("mi_cuenta", "cambiar"));
						v.setOnClickListener(oclCambiarEmail);
						hideSoftKeyboard(v);
					}
				}
			};
			
			ConnectToServerAsyncTask cambiarEmailAT = new ConnectToServerAsyncTask();
	    	cambiarEmailAT.execute(new Connect_Holder("mi_cuenta.php", "cambio_email=1&email="+Functions.codificarUrl(((EditText)parent.findViewById(R.id.bases_cuenta_et_email)).getEditableText().toString()), Connect_Holder.MODE_ACTIVITY, null, cambiarEmailRun));
		}
	};
	
	/**
	 * Counts a page view and opens a timed event named after this class. onStop ends the event
	 * under the same name, so the two strings must stay identical.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		FlurryAgent.onPageView();
		
		//simplemente ponemos el evento...para luego seguir la duración con endTimedEvent()
		FlurryAgent.logEvent("Activity: "+this.getClass().getName(), true);
	}
	
	/**
	 * Configures Flurry before starting its session: the app version, the session-continuation gap
	 * and capture of uncaught exceptions.
	 */
	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		FlurryAgent.setContinueSessionMillis(30000);  // maximum number of millis between user sessions 30 SECONDS
		FlurryAgent.setCaptureUncaughtExceptions(true);
		
		// A failure to start the Flurry session is printed and ignored, so the fragment still
		// reaches super.onStart().
		try 
		{
			FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
			
		super.onStart();
	}
	
	/**
	 * Mirrors onStart: ends the timed event opened in onCreate and the Flurry session before the
	 * fragment stops.
	 */
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Activity: "+this.getClass().getName());
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}
			
	/**
	 * Steps run in a set order. onceLoaded is assigned before escritorio.php is requested, so the
	 * callback handed to Connect_Holder is in place. Then the labels, the centring and the
	 * handlers are applied to the view that onCreateView inflated; getView() must already be
	 * non-null here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
								
		onceLoaded = new Runnable() {								
			@Override
			public void run() {
				// Runs after escritorio.php answers. Every step below reads that answer from
				// receivedData and is skipped entirely when isErrorManager() reports an error.
				if(!isErrorManager())
				{
					Functions.myLog("Escritorio.java: Hemos recibido datos buenos del servidor");
					// Opens the newspaper only until one noticias.php load has succeeded, because
					// that success clears showNewspaper.
					if(showNewspaper)
						cargarVistaNewspaper();
					// optInt also gives 0 for a missing key, so an answer without haRecibidoHoy
					// opens the daily bonus layer too.
					if(receivedData.optJSONObject("daily").optInt("haRecibidoHoy") == 0)
						cargarVistaDailyBonus();
					// The badge shows the count only when it is above 0. A count of 3 shows "3",
					// while 0 or a missing value hides the view with GONE.
					if(receivedData.optJSONObject("usuario").optInt("num_instalaciones_no_recogidas")>0)
					{
						((TextView)getView().findViewById(R.id.escritorio_tv_ins_no_recogidas)).setVisibility(View.VISIBLE);
						((TextView)getView().findViewById(R.id.escritorio_tv_ins_no_recogidas)).setText(""+receivedData.optJSONObject("usuario").optInt("num_instalaciones_no_recogidas"));
					}else
					{
						((TextView)getView().findViewById(R.id.escritorio_tv_ins_no_recogidas)).setVisibility(View.GONE);
					}
					// Only the first entry of alertas_usuario is checked, and cargarVistaAlertas
					// also shows only that entry.
					if(receivedData.optJSONArray("alertas_usuario").optJSONObject(0)!=null)
					{
						cargarVistaAlertas();
					}
				}
			}
		};
		// Kept in the inherited conAt field, unlike the local tasks used elsewhere in this class.
		conAt = new ConnectToServerAsyncTask();
    	conAt.execute(new Connect_Holder("escritorio.php", null, Connect_Holder.MODE_ACTIVITY, null, onceLoaded));	    	    	
    	
    	//Mostramos los strings correspondientes
    	cargarTextosEscritorio();
    	
    	//Centramos el eje
    	((TwoDScrollView)getView().findViewById(R.id.scene_scroller)).post(new Runnable() {			
			@Override
			public void run() {				
				// Posted, so the widths and heights are read later on the UI thread rather than
				// inside onActivityCreated. The target centres the background in the scroller: a
				// 2000 px wide background in an 800 px scroller gives 1000 - 400 = 600. The
				// vertical offset is worked out the same way, with integer division.
				int x = ((ImageView)getView().findViewById(R.id.escritorio_iv_fondo)).getWidth()/2;
				x = x - ((TwoDScrollView)getView().findViewById(R.id.scene_scroller)).getWidth()/2;
				
				int y = ((ImageView)getView().findViewById(R.id.escritorio_iv_fondo)).getHeight()/2;
				y = y - ((TwoDScrollView)getView().findViewById(R.id.scene_scroller)).getHeight()/2;
				
				((TwoDScrollView)getView().findViewById(R.id.scene_scroller)).smoothScrollTo(x, y);
			}
		});
    	
    	//Cargamos los métodos pendientes
    	cargarMetodos();    	
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// attachToRoot is false because the fragment machinery adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.escritorio, container, false);
	}
	
	/**
	 * Fills the header and building labels with Lang.get(section, key) texts; it needs getView()
	 * to be non-null.
	 */
	private void cargarTextosEscritorio()
	{
		((TextView)getView().findViewById(R.id.inc_cabecera_1_txt_presupuesto)).setText(Lang.get("cabecera_iphone", "presupuesto"));
		((TextView)getView().findViewById(R.id.inc_cabecera_1_txt_escudos)).setText(Lang.get("cabecera_iphone", "escudos"));
		((TextView)getView().findViewById(R.id.inc_cabecera_1_txt_socios)).setText(Lang.get("cabecera_iphone", "socios"));
		((TextView)getView().findViewById(R.id.inc_cabecera_1_txt_energia)).setText(Lang.get("cabecera_iphone", "energia"));
		((TextView)getView().findViewById(R.id.inc_cabecera_1_txt_nivel)).setText(Lang.get("cabecera_iphone", "nivel"));
		
		((TextView)getView().findViewById(R.id.escritorio_tv_entrenar)).setText(Lang.get("menu","entrenar"));
		((TextView)getView().findViewById(R.id.escritorio_tv_alineacion)).setText(Lang.get("menu","alinear"));
		((TextView)getView().findViewById(R.id.escritorio_tv_banco)).setText(Lang.get("menu","banco"));
		((TextView)getView().findViewById(R.id.escritorio_tv_retos)).setText(Lang.get("menu", "reto"));
		((TextView)getView().findViewById(R.id.escritorio_tv_torneo)).setText(Lang.get("menu", "torneo"));
		((TextView)getView().findViewById(R.id.escritorio_tv_trabajos)).setText(Lang.get("menu", "trabajos"));
		((TextView)getView().findViewById(R.id.escritorio_tv_sprints)).setText(Lang.get("comun", "sprints"));
		((TextView)getView().findViewById(R.id.escritorio_tv_fichajes)).setText(Lang.get("menu", "fichajes"));
	}
	
	/**
	 * Binds every scene element. Each building gets an empty click listener plus a touch listener.
	 * Setting an OnClickListener makes the view clickable, so it keeps receiving the touch stream
	 * through ACTION_UP. On that event the touch listener starts the zoom from
	 * getEscritorioScaleAnimation on scene_container and switches fragments only once the
	 * animation ends.
	 */
	@SuppressWarnings("deprecation")
	private void cargarMetodos()
	{		
		((ImageView)getView().findViewById(R.id.escritorio_iv_alineacion)).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_iv_alineacion)).setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Only ACTION_UP is consumed. Returning false for ACTION_DOWN and moves lets the
				// view's own clickable handling keep the gesture alive until the finger lifts.
				boolean result = false;
				if(event.getAction()==MotionEvent.ACTION_UP)
				{
					ScaleAnimation sa = getEscritorioScaleAnimation((ImageView)getView().findViewById(R.id.escritorio_iv_alineacion), event.getX(), event.getY()); 
					
					sa.setAnimationListener(new AnimationListener() {						
						@Override
						public void onAnimationStart(Animation animation) {	}						
						@Override
						public void onAnimationRepeat(Animation animation) {}						
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							// The fragment change waits for onAnimationEnd, so the 700 ms zoom
							// plays out before the new screen replaces this one.
							miInterfaz.cambiarDeFragment(new AlinearFrg());
						}
					});														
					((RelativeLayout)getView().findViewById(R.id.scene_container)).startAnimation(sa);
					
					// Returning true on ACTION_UP keeps the view's own onTouchEvent from seeing
					// the lift, so the empty click listener is not triggered.
					result=true;
				}			
				return result;
			}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_iv_gimnasio)).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_iv_gimnasio)).setOnTouchListener(new OnTouchListener() {			
			// Same zoom-then-switch pattern as escritorio_iv_alineacion; the gimnasio image leads
			// to EntrenarFrg.
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean result = false;
				if(event.getAction()==MotionEvent.ACTION_UP)
				{
					ScaleAnimation sa = getEscritorioScaleAnimation((ImageView)getView().findViewById(R.id.escritorio_iv_gimnasio), event.getX(), event.getY()); 
					
					sa.setAnimationListener(new AnimationListener() {						
						@Override
						public void onAnimationStart(Animation animation) {	}						
						@Override
						public void onAnimationRepeat(Animation animation) {}						
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							miInterfaz.cambiarDeFragment(new EntrenarFrg());
						}
					});														
					((RelativeLayout)getView().findViewById(R.id.scene_container)).startAnimation(sa);
					
					result=true;
				}			
				return result;
			}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_iv_torneo)).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_iv_torneo)).setOnTouchListener(new OnTouchListener() {			
			// Same pattern again; escritorio_iv_torneo leads to TorneoFrg once its zoom ends.
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean result = false;
				if(event.getAction()==MotionEvent.ACTION_UP)
				{
					ScaleAnimation sa = getEscritorioScaleAnimation((ImageView)getView().findViewById(R.id.escritorio_iv_torneo), event.getX(), event.getY()); 
					
					sa.setAnimationListener(new AnimationListener() {						
						@Override
						public void onAnimationStart(Animation animation) {	}						
						@Override
						public void onAnimationRepeat(Animation animation) {}						
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							miInterfaz.cambiarDeFragment(new TorneoFrg());
						}
					});														
					((RelativeLayout)getView().findViewById(R.id.scene_container)).startAnimation(sa);
					
					result=true;
				}			
				return result;
			}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_iv_banco)).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_iv_banco)).setOnTouchListener(new OnTouchListener() {			
			// Same pattern; escritorio_iv_banco leads to BancoFrg.
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean result = false;
				if(event.getAction()==MotionEvent.ACTION_UP)
				{
					ScaleAnimation sa = getEscritorioScaleAnimation((ImageView)getView().findViewById(R.id.escritorio_iv_banco), event.getX(), event.getY()); 
					
					sa.setAnimationListener(new AnimationListener() {						
						@Override
						public void onAnimationStart(Animation animation) {	}						
						@Override
						public void onAnimationRepeat(Animation animation) {}						
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							miInterfaz.cambiarDeFragment(new BancoFrg());
						}
					});														
					((RelativeLayout)getView().findViewById(R.id.scene_container)).startAnimation(sa);
					
					result=true;
				}			
				return result;
			}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_iv_oficinas)).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_iv_oficinas)).setOnTouchListener(new OnTouchListener() {			
			// Same pattern; escritorio_iv_oficinas leads to FichajesFrg.
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean result = false;
				if(event.getAction()==MotionEvent.ACTION_UP)
				{
					ScaleAnimation sa = getEscritorioScaleAnimation((ImageView)getView().findViewById(R.id.escritorio_iv_oficinas), event.getX(), event.getY()); 
					
					sa.setAnimationListener(new AnimationListener() {						
						@Override
						public void onAnimationStart(Animation animation) {	}						
						@Override
						public void onAnimationRepeat(Animation animation) {}						
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							miInterfaz.cambiarDeFragment(new FichajesFrg());
						}
					});														
					((RelativeLayout)getView().findViewById(R.id.scene_container)).startAnimation(sa);
					
					result=true;
				}			
				return result;
			}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_iv_trabajos)).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_iv_trabajos)).setOnTouchListener(new OnTouchListener() {			
			// Same pattern; escritorio_iv_trabajos leads to TrabajosFrg.
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean result = false;
				if(event.getAction()==MotionEvent.ACTION_UP)
				{
					ScaleAnimation sa = getEscritorioScaleAnimation((ImageView)getView().findViewById(R.id.escritorio_iv_trabajos), event.getX(), event.getY()); 
					
					sa.setAnimationListener(new AnimationListener() {						
						@Override
						public void onAnimationStart(Animation animation) {	}						
						@Override
						public void onAnimationRepeat(Animation animation) {}						
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							miInterfaz.cambiarDeFragment(new TrabajosFrg());
						}
					});														
					((RelativeLayout)getView().findViewById(R.id.scene_container)).startAnimation(sa);
					
					result=true;
				}			
				return result;
			}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_iv_sprints)).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_iv_sprints)).setOnTouchListener(new OnTouchListener() {			
			// Same pattern; escritorio_iv_sprints leads to Rankingfrg_sprints.
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean result = false;
				if(event.getAction()==MotionEvent.ACTION_UP)
				{
					ScaleAnimation sa = getEscritorioScaleAnimation((ImageView)getView().findViewById(R.id.escritorio_iv_sprints), event.getX(), event.getY()); 
					
					sa.setAnimationListener(new AnimationListener() {						
						@Override
						public void onAnimationStart(Animation animation) {	}						
						@Override
						public void onAnimationRepeat(Animation animation) {}						
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							miInterfaz.cambiarDeFragment(new Rankingfrg_sprints());
						}
					});														
					((RelativeLayout)getView().findViewById(R.id.scene_container)).startAnimation(sa);
					
					result=true;
				}			
				return result;
			}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_iv_estadio)).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_iv_estadio)).setOnTouchListener(new OnTouchListener() {			
			// Same pattern; escritorio_iv_estadio leads to RetoFrg.
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean result = false;
				if(event.getAction()==MotionEvent.ACTION_UP)
				{
					ScaleAnimation sa = getEscritorioScaleAnimation((ImageView)getView().findViewById(R.id.escritorio_iv_estadio), event.getX(), event.getY()); 
					
					sa.setAnimationListener(new AnimationListener() {						
						@Override
						public void onAnimationStart(Animation animation) {	}						
						@Override
						public void onAnimationRepeat(Animation animation) {}						
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							miInterfaz.cambiarDeFragment(new RetoFrg());
						}
					});														
					((RelativeLayout)getView().findViewById(R.id.scene_container)).startAnimation(sa);
					
					result=true;
				}			
				return result;
			}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_iv_instalaciones)).setOnClickListener(new OnClickListener() {			
			// This image skips the zoom: a plain click selects tab "3" on miInterfaz and switches
			// to InstalacionesFrg directly.
			@Override
			public void onClick(View v) 
			{
				miInterfaz.setTab("3");
				miInterfaz.cambiarDeFragment(new InstalacionesFrg());
			}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_menu_mensajes)).setOnClickListener(new OnClickListener() {			
			// Opens the messages layer. It replaces the shared lista, adapter and mensajes fields
			// with the new layer's views and shows the layer at once with an empty list whose rows
			// fade in. Then it requests mensajes.php, and the callback fills the list through
			// populateList.
			@Override
			public void onClick(View v) {
				LayoutInflater li = LayoutInflater.from(getActivity());
				final View view = li.inflate(R.layout.mensajelistfrg, null, false);
				lista = (ListView)view.findViewById(R.id.mensajes_lista);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
				lista.setLayoutAnimation(new LayoutAnimationController(anim));
		        adapter = new SeccionAdapter();
		        
		        lista.setAdapter(adapter);
		        
		        mensajes = ((TextView)view.findViewById(R.id.msg_no_hay_mensajes));
		        
		        ((TextView)view.findViewById(R.id.msg_no_hay_mensajes)).setText(Lang.get("MSG_mensajes", "MSG_sin_mensajes"));
		        
		        ((TextView)view.findViewById(R.id.msg_tv_vaciar_entrada)).setText(Lang.get("mensajes", "borrar_todos"));
		        ((TextView)view.findViewById(R.id.msg_tv_vaciar_entrada)).setOnClickListener(new OnClickListener() {		        				
					@Override
					public void onClick(View v) 
					{
						Runnable eliminarTodosRun = new Runnable() {							
							@Override
							public void run() {
								if(!isErrorManager())
								{
									populateList(mensajes);								
								}		
							}
						};
						
						ConnectToServerAsyncTask eliminarTodosAT = new ConnectToServerAsyncTask();
						
						// With no rows loaded, the delete-all tap sends nothing. Otherwise
						// eliminar_mensajes=1 is sent and the list is rebuilt from the answer.
						if(adapter.getCount()>0)
							eliminarTodosAT.execute(new Connect_Holder("mensajes.php", "eliminar_mensajes=1", Connect_Holder.MODE_ACTIVITY, null, eliminarTodosRun));								
					}
				});
						        
		        
		        ((ImageView)view.findViewById(R.id.msg_close)).setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) 
					{
						miInterfaz.removeLastLayer();						
					}
				});
		        
				miInterfaz.setLayer(view);
				
				//Lanzamos la recepción de mensajes
				Runnable cargarMensajesRun = new Runnable() {						
					@Override
					public void run() {
						if(!isErrorManager())
						{
							populateList(mensajes);
						}
					}
				};
				
				ConnectToServerAsyncTask cargarMensajesAT = new ConnectToServerAsyncTask();
				cargarMensajesAT.execute(new Connect_Holder("mensajes.php", null, Connect_Holder.MODE_ACTIVITY, null, cargarMensajesRun));				
			}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_menu_opciones)).setOnClickListener(new OnClickListener() {			
			// Opens the options layer. The account entry opens cargarVistaMiCuenta. The other four
			// entries each open cargarVistaWebview on help_iphone/ayuda_seccion.php with seccion
			// aviso, bases, politica or portada and the user's idioma, read from receivedData at
			// the moment of the tap.
			@Override
			public void onClick(View v) 
			{				
				LayoutInflater li = LayoutInflater.from(getActivity());
				final View view = li.inflate(R.layout.bases_parte1, null, false);
				
				((TextView)view.findViewById(R.id.bases_cuenta)).setText(Lang.get("comun", "cab_cuenta"));				
				((TextView)view.findViewById(R.id.bases_cuenta)).setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) 
					{
						cargarVistaMiCuenta();
					}
				});

				((TextView)view.findViewById(R.id.bases_aviso)).setText(Lang.get("comun", "tit_aviso"));
				((TextView)view.findViewById(R.id.bases_aviso)).setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) 
					{
						cargarVistaWebview(Config.config_php_base_url+"help_iphone/ayuda_seccion.php?seccion=aviso&idioma="+receivedData.optJSONObject("usuario").optString("idioma"));
					}
				});

				((TextView)view.findViewById(R.id.bases_premios)).setText(Lang.get("comun", "base_de_premios"));
				((TextView)view.findViewById(R.id.bases_premios)).setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) 
					{
						cargarVistaWebview(Config.config_php_base_url+"help_iphone/ayuda_seccion.php?seccion=bases&idioma="+receivedData.optJSONObject("usuario").optString("idioma"));
					}
				});

				((TextView)view.findViewById(R.id.bases_politica)).setText(Lang.get("comun", "politica_privacidad"));
				((TextView)view.findViewById(R.id.bases_politica)).setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) 
					{
						cargarVistaWebview(Config.config_php_base_url+"help_iphone/ayuda_seccion.php?seccion=politica&idioma="+receivedData.optJSONObject("usuario").optString("idioma"));
					}
				});
				
				((TextView)view.findViewById(R.id.bases_ayuda)).setText(Lang.get("comun", "ayuda"));
				((TextView)view.findViewById(R.id.bases_ayuda)).setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) 
					{
						// The help entry differs from the other three: it asks for seccion=portada
						// and adds ancla=ayuda to the query.
						String web = "help_iphone/ayuda_seccion.php?&seccion=portada&idioma="+receivedData.optJSONObject("usuario").optString("idioma")+"&ancla="+"ayuda";
						cargarVistaWebview(Config.config_php_base_url+web);
					}
				});
				
				((ImageView)view.findViewById(R.id.opciones_btn_closed)).setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {						
						miInterfaz.removeLastLayer();						
					}
				});
				
				miInterfaz.setLayer(view);				
			}
		});
		
		((ImageView)getView().findViewById(R.id.escritorio_menu_noticias)).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
				// The news button opens the newspaper whatever showNewspaper holds.
				cargarVistaNewspaper();					
			}
		});
	}
	
	/**
	 * Builds the zoom played when a building is released: a scale from 1 to 2 on both axes around
	 * a pivot placed at the item. The pivot x is scrollX plus the item's screen x plus half its
	 * width. Example: scrollX 300, screen x 80 and width 120 give 300 + 80 + 60 = 440, and on 160
	 * dpi screens that is halved to 220.
	 */
	private ScaleAnimation getEscritorioScaleAnimation(ImageView ivItem, float x, float y)
	{
		Functions.myLog("Anim","ScaleScreen: "+Compatibility.getScreenScale(getActivity()));
		Functions.myLog("Anim","Resolution: "+Compatibility.getScreenSizeString(getActivity()));
		
		// getLocationOnScreen fills loc with the item's x at index 0 and its y at index 1, in
		// screen pixels.
		int[] loc = new int[2];
		ivItem.getLocationOnScreen(loc);
		Functions.myLog("Anim","Location on Screen: "+loc[0]+", y: "+loc[1]);
		
		float totalX=0;
		float totalY=0;
		
		// Scroll offsets of the scene scroller. They are added to the screen positions below, so
		// the pivot follows the part of the scene currently scrolled into view.
		float scrollX = ((TwoDScrollView)getView().findViewById(R.id.scene_scroller)).getScrollX();
		float scrollY = ((TwoDScrollView)getView().findViewById(R.id.scene_scroller)).getScrollY();
		
		float start_x=1;
		float end_x=2;
		int pivotXType=Animation.ABSOLUTE;	//0=ABSOLUTE, 1=RELATIVE_TO_SELF, 2=RELATIVE_TO_PARENT
		
		float start_y=1;
		float end_y=2;
		int pivotYType=Animation.ABSOLUTE;	//0=ABSOLUTE, 1=RELATIVE_TO_SELF, 2=RELATIVE_TO_PARENT
		
		float pivotX = 0;
		float pivotY = 0;
		
		// Index 2 of getScreenSize is compared with DENSITY_MEDIUM (160). The inline comments treat
		// that as 160 dpi, and there both pivot coordinates are halved, so 470 becomes 235.
		boolean densidadMedia=Compatibility.getScreenSize(getActivity())[2] == DisplayMetrics.DENSITY_MEDIUM;
		
		Functions.myLog("Anim","X: "+x+", Y: "+y);
		
		//totalX: centro del ImageView en la escena, origen del escalado
		totalX = scrollX+loc[0]+(ivItem.getWidth()/2);
		if(densidadMedia)
			totalX=totalX/2;	//En pantallas de 160 dpi se divide entre 2
		
		pivotX = totalX;
		
		Functions.myLog("Anim","totalX: "+totalX);
		
		// Vertical pivot, which unlike totalX depends on where the finger lifted. A touch at y 40
		// with scrollY 200, screen y 500 and a 120 px tall item gives 40 + 200 + 500 - 120 = 620,
		// halved to 310 on 160 dpi screens.
		totalY = y+scrollY+loc[1]-ivItem.getHeight();
		if(densidadMedia)
			totalY = totalY/2;
		
		pivotY = totalY;		
		
		Functions.myLog("Anim","totalY: "+totalY);
		
		// Argument order is fromX, toX, fromY, toY, pivotXType, pivotXValue, pivotYType,
		// pivotYValue. Both types are ABSOLUTE, so the pivots are pixel positions in the scene
		// container, not fractions.
		ScaleAnimation sa = new ScaleAnimation(start_x, end_x, start_y, end_y, pivotXType, pivotX, pivotYType, pivotY);
		// AccelerateInterpolator starts the zoom slowly and speeds it up toward the end of its 700
		// ms.
		sa.setInterpolator(new AccelerateInterpolator());
		sa.setDuration(700);
		
		return sa;
	}		
		
		
	
	/**
	 * Shows the newspaper layer at once and fills it when noticias.php answers. On an error the
	 * callback calls removeLayerN(1). On success it clears showNewspaper and hands the captured
	 * layer view to actualizarNewspaper.
	 */
	private void cargarVistaNewspaper()
	{
		LayoutInflater li = LayoutInflater.from(getActivity());
    	final View view = li.inflate(R.layout.inc_dlg_periodicofrg, null, false);
    	
    	((ImageView)view.findViewById(R.id.inc_dlg_periodico_close)).setOnClickListener(new OnClickListener() {    				
			@Override
			public void onClick(View v) 
			{
				miInterfaz.removeLastLayer();						
			}
		});
    	
		Runnable noticiasRun = new Runnable() {    		
			@Override
			public void run() {
				if(isErrorManager())
				{
					miInterfaz.removeLayerN(1);
				}else
				{
					showNewspaper = false;
					actualizarNewspaper(view);
				}
			}
		};
		
		ConnectToServerAsyncTask noticiasAT = new ConnectToServerAsyncTask();
		noticiasAT.execute(new Connect_Holder("noticias.php", null, Connect_Holder.MODE_ACTIVITY, null, noticiasRun));
    	
    	// Set before the answer returns, so the empty newspaper frame is on screen while the pages
    	// load.
    	miInterfaz.setLayer(view);
	}
	
	/**
	 * Shows url in a WebView layer with a back button. JavaScript is on, caching uses
	 * WebSettings.LOAD_DEFAULT, and the background is transparent so the layer's own backdrop
	 * shows through.
	 */
	private void cargarVistaWebview(String url)
	{
		Functions.myLog("URL: "+url);
		
		LayoutInflater li = LayoutInflater.from(getActivity());
		View v = li.inflate(R.layout.bases_parte2, null, false);

		((TextView)v.findViewById(R.id.bases_parte2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView)v.findViewById(R.id.bases_parte2_tv_atras)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{								
				miInterfaz.removeLastLayer();						
			}
		});

		WebView web = (WebView)v.findViewById(R.id.bases_parte2_webview);
		web.setHorizontalScrollbarOverlay(false);
		web.setVerticalFadingEdgeEnabled(true);
		web.getSettings().setJavaScriptEnabled(true);		
		web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		web.setBackgroundColor(Color.TRANSPARENT);

		// Installing a WebViewClient keeps link clicks inside this WebView instead of handing them
		// to another app.
		web.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) 
			{
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		web.loadUrl(url);

		miInterfaz.setLayer(v);
	}
	
	/**
	 * Builds the account layer from receivedData.usuario and wires its buttons. optString returns
	 * a JSON null as the text "null", which the pais, fecha_nac and idioma rows replace with "-"
	 * or a localized default. The fan_code row needs nivel 5 or more; at nivel 4 it shows the
	 * requiere_lvl text instead.
	 */
	private void cargarVistaMiCuenta()
	{
		LayoutInflater li = LayoutInflater.from(getActivity());
		final View view = li.inflate(R.layout.bases_cuenta, null, false);
		// A new account layer shows the email label, not the editor.
		modoEdicion=false;
		
		((TextView)view.findViewById(R.id.bases_cuenta_tv_mi_cuenta)).setText(Lang.get("comun", "cab_cuenta"));
		((TextView)view.findViewById(R.id.bases_cuenta_tv_nombre_manager)).setText(Lang.get("mi_cuenta", "entrenado"));
		((TextView)view.findViewById(R.id.bases_cuenta_tv_id)).setText(Lang.get("mi_cuenta", "mi_cuenta_id"));
		((TextView)view.findViewById(R.id.bases_cuenta_tv_codigo)).setText(Lang.get("mi_cuenta", "id_socio"));
		((TextView)view.findViewById(R.id.bases_cuenta_borrar)).setText(Lang.get("mi_cuenta", Config.facebook_login?"logout_cuenta":"borrar_cuenta"));
		((TextView)view.findViewById(R.id.bases_cuenta_consejos)).setText(Lang.get("comun", "consejos"));
		((TextView)view.findViewById(R.id.bases_cuenta_btn_borrar)).setText(Lang.get("mi_cuenta", Config.facebook_login?"cerrar_ses":"borrar_part"));
				
		((TextView)view.findViewById(R.id.bases_cuenta_btn_cambiar1)).setText(Lang.get("mi_cuenta", "cambiar"));
		((TextView)view.findViewById(R.id.bases_cuenta_btn_cambiar2)).setText(Lang.get("mi_cuenta", "cambiar"));
		((TextView)view.findViewById(R.id.bases_cuenta_btn_cambiar3)).setText(Lang.get("mi_cuenta", "cambiar"));
		((TextView)view.findViewById(R.id.bases_cuenta_btn_cambiar4)).setText(Lang.get("mi_cuenta", "cambiar"));
	
		((TextView)view.findViewById(R.id.bases_cuenta_btn_atras)).setText(Lang.get("comun", "atras"));


		((TextView)view.findViewById(R.id.bases_cuenta_tv_mi_nombre)).setText(receivedData.optJSONObject("usuario").optString("nombre"));
		((TextView)view.findViewById(R.id.bases_cuenta_tv_mi_id)).setText(receivedData.optJSONObject("usuario").optString("usu_id"));
		//Checkeamos el nivel... (mínimo 5)
		if(receivedData.optJSONObject("usuario").optInt("nivel")<5)
		{
			((TextView)view.findViewById(R.id.bases_cuenta_tv_mi_codigo)).setText(Lang.get("comun","requiere_lvl"));
		}else
		{
			((TextView)view.findViewById(R.id.bases_cuenta_tv_mi_codigo)).setText(receivedData.optJSONObject("usuario").optString("fan_code"));
		}

		// An empty mail shows the localized "email" placeholder instead. optString returns "" for
		// a missing key, so that case lands here too.
		if(receivedData.optJSONObject("usuario").optString("mail").equals("") || receivedData.optJSONObject("usuario").optString("mail")==null)
		{
			((TextView)view.findViewById(R.id.bases_cuenta_tv_email)).setText(Lang.get("comun", "email"));									
		}else
		{
			((TextView)view.findViewById(R.id.bases_cuenta_tv_email)).setText(receivedData.optJSONObject("usuario").optString("mail"));									
		}
		
		((TextView)view.findViewById(R.id.bases_cuenta_tv_pais)).setText(receivedData.optJSONObject("usuario").optString("pais").equals("null")?"-":Functions.getNombreCompletoPais(receivedData.optJSONObject("usuario").optString("pais")));
		((TextView)view.findViewById(R.id.bases_cuenta_fecha)).setText(receivedData.optJSONObject("usuario").optString("fecha_nac").equals("null")?Lang.get("mi_cuenta", "fec_nac"):receivedData.optJSONObject("usuario").optString("fecha_nac"));
		((TextView)view.findViewById(R.id.bases_cuenta_idioma)).setText(receivedData.optJSONObject("usuario").optString("idioma").equals("null")?"-":Lang.get("mi_cuenta", receivedData.optJSONObject("usuario").optString("idioma")));

		((TextView)view.findViewById(R.id.bases_cuenta_btn_cambiar1)).setOnClickListener(oclCambiarEmail);
		
		((TextView)view.findViewById(R.id.bases_cuenta_btn_cambiar2)).setOnClickListener(new OnClickListener() {
			// Country picker. The button is registered for a context menu only for the span of the
			// openContextMenu call, so the menu built in onCreateContextMenu is tied to this tap
			// rather than to a long press.
			@Override
			public void onClick(View v) 
			{						
				//Inicializando
				registerForContextMenu(view.findViewById(R.id.bases_cuenta_btn_cambiar2));
				getActivity().openContextMenu(view.findViewById(R.id.bases_cuenta_btn_cambiar2));
				unregisterForContextMenu(view.findViewById(R.id.bases_cuenta_btn_cambiar2));
			}
		});
		
		((TextView)view.findViewById(R.id.bases_cuenta_btn_cambiar3)).setOnClickListener(oclDatePicker);
		
		((TextView)view.findViewById(R.id.bases_cuenta_btn_cambiar4)).setOnClickListener(new OnClickListener() {
			// Language picker, opened the same way; onCreateContextMenu tells the two menus apart
			// by view id.
			@Override
			public void onClick(View v) 
			{						
				//Inicializando
				registerForContextMenu(view.findViewById(R.id.bases_cuenta_btn_cambiar4));
				getActivity().openContextMenu(view.findViewById(R.id.bases_cuenta_btn_cambiar4));
				unregisterForContextMenu(view.findViewById(R.id.bases_cuenta_btn_cambiar4));
			}
		});
		
		((TextView)view.findViewById(R.id.bases_cuenta_btn_borrar)).setOnClickListener(oclBorrarCerrarPartida);
		
		((TextView)view.findViewById(R.id.bases_cuenta_btn_atras)).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) 
			{					
				// Hides the keyboard first, in case the email editor still has focus, then drops
				// the account layer.
				hideSoftKeyboard(v);
				miInterfaz.removeLastLayer();											
			}
		});				
		
		miInterfaz.setLayer(view);
	}
	
	/**
	 * Sends leer_mensaje for the message before showing it. The detail layer is then built from
	 * the Holder h that the list row passed in, not from the answer.
	 */
	private void cargarVistaMensaje(final SeccionAdapter.Holder h)
	{
		Runnable cargarMensajeRun = new Runnable() {		
			@Override
			public void run() 
			{
				LayoutInflater li = LayoutInflater.from(getActivity());
		    	final View v = li.inflate(R.layout.mensajefrg, null, false);
		    	
		    	//Botón para cerrar todas las capas
				((ImageView)v.findViewById(R.id.mensajefrg_close)).setOnClickListener(new OnClickListener() {
		    		public void onClick(View v) {
		    			// Close clears every layer through removeAllViews, the message list
		    			// included, while the back text removes only this message.
		    			miInterfaz.removeAllViews();
		    		}
		    	});
				
				((TextView)v.findViewById(R.id.mensajefrg_atras)).setText(Lang.get("comun", "atras"));
				((TextView)v.findViewById(R.id.mensajefrg_atras)).setOnClickListener(new OnClickListener() {
		    		public void onClick(View v) {	    			
		    			miInterfaz.removeLastLayer();
		    		}
		    	});

		    	// INVISIBLE rather than GONE keeps the delete button's space, so the layout does
		    	// not shift for messages that cannot be deleted.
		    	if(h.no_borrar)
		    	{
		    		((TextView)v.findViewById(R.id.mensajefrg_borrar_mensaje)).setVisibility(View.INVISIBLE);
		    	}else
		    	{
		    		((TextView)v.findViewById(R.id.mensajefrg_borrar_mensaje)).setVisibility(View.VISIBLE);
		    	
		    		((TextView)v.findViewById(R.id.mensajefrg_borrar_mensaje)).setText(Lang.get("comun", "btn_eliminar"));
		    		((TextView)v.findViewById(R.id.mensajefrg_borrar_mensaje)).setOnClickListener(new OnClickListener() {								
		    			@Override
		    			public void onClick(View v) 
		    			{
		    				// After a delete succeeds, the detail layer is closed and the list
		    				// beneath it is rebuilt from the answer's datos.mensajes.
		    				Runnable eliminarMensajeRun = new Runnable() {							
		    					@Override
		    					public void run() {
		    						if(!isErrorManager())
		    						{						 
		    							miInterfaz.removeLastLayer();
		    							populateList(mensajes);								
		    						}		
		    					}
		    				};

		    				ConnectToServerAsyncTask eliminarMensajeAT = new ConnectToServerAsyncTask();
		    				eliminarMensajeAT.execute(new Connect_Holder("mensajes.php", "eliminar_mensaje=1&id_mensaje="+h.id, Connect_Holder.MODE_ACTIVITY, null, eliminarMensajeRun));								

		    			}
		    		});
		    	}
		    	
		    	((TextView)v.findViewById(R.id.mensajefrg_remitente)).setText(h.remitente);
		    	((TextView)v.findViewById(R.id.mensajefrg_hora)).setText(h.fecha);
		    	// The CDN base plus h.imagen is the download address, while h.imagen on its own is
		    	// the cache key.
		    	ImageDownloader.setImageCache(Config.config_cdn_base_url+h.imagen, h.imagen,(ImageView)v.findViewById(R.id.mensajefrg_iv),1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		    	((TextView)v.findViewById(R.id.mensajefrg_mensaje)).setText(h.desc);
		    	
				if(v!=null)
				{
				  miInterfaz.setLayer(v);	
				}
			}
		};
		
		ConnectToServerAsyncTask cargarMensaje = new ConnectToServerAsyncTask(); 
		cargarMensaje.execute(new Connect_Holder("mensajes.php", "leer_mensaje=1&id_mensaje="+h.id, Connect_Holder.MODE_ACTIVITY, null, cargarMensajeRun));
	}

	/**
	 * Rebuilds the shared adapter from receivedData.datos.mensajes. An answer without datos leaves
	 * the list as it was. With datos but no mensajes array, the list is cleared and msg shows the
	 * localized no-messages text.
	 */
	private void populateList(TextView msg)
	{
		if(this.receivedData!=null && this.receivedData.optJSONObject("datos")!=null)
		{
			JSONArray datos = this.receivedData.optJSONObject("datos").optJSONArray("mensajes");
			
			if(datos == null)
			{
				msg.setVisibility(View.VISIBLE);
				msg.setText(Lang.get("MSG_mensajes", "MSG_sin_mensajes"));
				adapter.clear();
				adapter.notifyDataSetChanged();
			}else
			{
				adapter.clear();
				adapter.add(datos);
				adapter.notifyDataSetChanged();
			}			
		}
	}
	
	/**
	 * List adapter for message rows. add turns each JSON message into a Holder, getView draws its
	 * sender and title, and a row tap opens cargarVistaMensaje for that Holder.
	 */
	private class SeccionAdapter extends BaseAdapter 
	{
		/**
		 * Data parsed from one message object; id is the value the read and delete requests send.
		 */
		private class Holder{	    	
	    	int id;
	    	String desc;
	    	String enlace;
	    	String fecha;
	    	String imagen;
	    	String remitente;
	    	String titulo;
	    	boolean leido;
	    	int id_mensaje;
	    	int id_remitente;
	    	boolean no_borrar;
	    }
		
		
		/**
		 * Caches a row's three views in the row's tag, so a recycled row skips the findViewById
		 * lookups.
		 */
		private class ViewHolder
	    {	    	
			TextView tv_titulo;
			TextView tv_texto;
			RelativeLayout rl_base;
	    }
		
		/**
		 * Rows in display order; clear and add are the only methods that change it.
		 */
		private ArrayList<Holder> list = new ArrayList<Holder>();

	    public SeccionAdapter() 
	    {
	    }

	    public void clear() {
	        list.clear();
	    }

	    @Override
	    public int getCount() 
	    {
	        return list.size();
	    }

	    @Override
	    public Holder getItem(int position) 
	    {
	        return list.get(position);
	    }

	    @Override
	    public long getItemId(int position) 
	    {
	        return 0;
	    }

	    @Override
	    public View getView(int pos, View view, ViewGroup parent)
	    {	
	    	final Holder h = list.get(pos);	    	        

	    	ViewHolder vh;
	    	// ListView passes in a previously used row when it has one; a new item_mensajes row is
	    	// inflated only when view is null.
	    	if (view == null) 
	        {
	        	LayoutInflater li = LayoutInflater.from(getActivity());
	            view = li.inflate(R.layout.item_mensajes, parent, false);
	            
	            vh = new ViewHolder();
	            vh.rl_base = (RelativeLayout)view.findViewById(R.id.item_mensajes_base);
	            vh.tv_titulo = (TextView) view.findViewById(R.id.item_mensajes_subject);
	            vh.tv_texto = (TextView) view.findViewById(R.id.item_mensajes_texto);	            	            
	            view.setTag(vh);
	        } else 
	        	vh = (ViewHolder) view.getTag();
	        	    	
	        vh.tv_titulo.setText(h.remitente);
	        vh.tv_texto.setText(h.titulo);
	        // A leido value of true gets list_message and false gets list_message_leido. The click
	        // handler below sets list_message on the tapped row before opening the message.
	        vh.rl_base.setBackgroundResource(h.leido?R.drawable.list_message:R.drawable.list_message_leido);
			// A fresh listener is attached on every bind, so a recycled row opens the Holder for
			// its current position rather than the one it first showed.
			vh.rl_base.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) 
				{
					v.setBackgroundResource(R.drawable.list_message);
					cargarVistaMensaje(h);					
				}
			});
			
	        return view;   
	    }

	    /**
	     * Appends one Holder per array entry, and a null array adds nothing. leido and no_borrar
	     * are true only for the value 1, so 0, 2 or a missing key all give false.
	     */
	    public void add(JSONArray root) 
	    {
	    	if(root!=null)
	    	{
	    		for(int i=0; i<root.length(); i++)
		    	{    
	    			JSONObject item = root.optJSONObject(i);
	    			
		    		Holder h = new Holder();
		    		// optInt and optString fall back to 0 and "" for absent keys, so a message
		    		// with missing fields still produces a row.
		    		h.id = item.optInt("id");
		    		h.id_mensaje = item.optInt("id_mensaje");
		    		h.id_remitente = item.optInt("id_remitente");
		    		h.desc = item.optString("desc");
		    		h.enlace = item.optString("enlace");
		    		h.fecha = item.optString("fecha");
		    		h.imagen = item.optString("imagen");
		    		h.remitente = item.optString("remitente");
		    		h.titulo = item.optString("titulo");
		    		h.leido = item.optInt("leido")==1;
		    		h.no_borrar = item.optInt("no_borrar")==1;
		    	    list.add(h);	    	    		    	
		    	}
	    	}	    	
	    }
	}
	
	/**
	 * Refills the newspaper layer from receivedData.datos, and does nothing when receivedData is
	 * null. It empties the HorizontalPager, links it to its separator, resets it to screen 0 and
	 * adds one page per entry of noticias. Then it loads the banner and sets today's date in
	 * dd/MM/yy and the name texts.
	 */
	private void actualizarNewspaper(View vNewspaper)
	{
		if(this.receivedData!=null)
		{
			HorizontalPager parent = ((HorizontalPager)vNewspaper.findViewById(R.id.inc_dlg_periodico_scroll_noticias));
			parent.setFadingEdgeLength(10);
			parent.removeAllViews();
			parent.setSeparadorView((LinearLayout)vNewspaper.findViewById(R.id.inc_dlg_periodico_separador));
			parent.setCurrentScreen(0, true);
			
			LayoutInflater li = LayoutInflater.from(getActivity());

			JSONArray noticias = receivedData.optJSONObject("datos").optJSONArray("noticias");
			for(int i=0; i<noticias.length(); i++)
			{
				final JSONObject noticiaSingle = noticias.optJSONObject(i);
				// Each page is inflated with the pager as parent but not attached, then added with
				// addView at the end of the loop. Its image is fetched from the CDN base plus
				// "mobile." plus the name, while the bare name is the cache key.
				View v = li.inflate(R.layout.item_periodico_noticia, parent, false);
				
				//Cargamos la imagen
				ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+noticiaSingle.optString("imagen"), noticiaSingle.optString("imagen"), (ImageView)v.findViewById(R.id.item_periodico_noticia_imagen), 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				
				((TextView)v.findViewById(R.id.item_periodico_noticia_titulo)).setText(noticiaSingle.optString("titulo"));
				((TextView)v.findViewById(R.id.item_periodico_noticia_desc)).setText(noticiaSingle.optString("desc"));
				
				
				((ImageView)v.findViewById(R.id.item_periodico_noticia_imagen)).setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) 
					{
						switch(noticiaSingle.optInt("tipo"))
						{
							default:
								break;
						}
					}
				});
				
				parent.addView(v);
			}
			
			//Cargamos el banner
			ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+receivedData.optJSONObject("datos").optJSONObject("banner").optString("imagen"), receivedData.optJSONObject("datos").optJSONObject("banner").optString("imagen"), (ImageView)vNewspaper.findViewById(R.id.inc_dlg_periodico_banner), 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			//Cargamos en "HOY" la fecha
			((TextView)vNewspaper.findViewById(R.id.inc_dlg_periodico_fecha)).setText(DateFormat.format("dd/MM/yy", Calendar.getInstance()).toString());
			((TextView)vNewspaper.findViewById(R.id.inc_dlg_periodico_nombre_empresa)).setText("SAMPLE STUDIO");
			((TextView)vNewspaper.findViewById(R.id.inc_dlg_periodico_nombre_juego)).setText((Coorporativos.getNombreEquipo(Config.config_id_equipo_master).toUpperCase()) + " " + "FANTASY MANAGER");
			
		}
	}
	
	/**
	 * Builds one of three context menus, chosen by the id of the view that opened it. Language
	 * items get ids from 1000 upward and country items keep their array index as id;
	 * onContextItemSelected uses these ids to tell the two apart.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) 
	{
		if(v.getId() == R.id.bases_cuenta_btn_cambiar4)
		{
			// Three entries in Config.idiomas give items 1000, 1001 and 1002, titled with the
			// localized language names.
			for(int i=0; i<Config.idiomas.length(); i++)
				menu.add(0, 1000+i, i, Lang.get("mi_cuenta", Config.idiomas.optString(i)));
		}
		
		if(v.getId() == R.id.bases_cuenta_btn_cambiar2)
		{
			// Starts at 1, so with 40 countries the items are 1 to 39 and entry 0 never appears.
			for(int i=1; i<Config.config_paises.length(); i++)
			{
				menu.add(0, i, i, Config.config_paises.optJSONObject(i).optString("nombre"));
			}
		}
		
		// Support topics use fixed ids 0 to 6 and titles that are not passed through Lang.
		if(v.getId() == R.id.bases_soporte_btn_cambiar)
		{
			menu.add(0, 0, 0, "Conexion");
			menu.add(0, 1, 1, "Cuenta");
			menu.add(0, 2, 2, "Escudos");
			menu.add(0, 3, 3, "Errores");
			menu.add(0, 4, 4, "Premios");
			menu.add(0, 5, 5, "Sugerencias");
			menu.add(0, 6, 6, "Reglas");
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Dispatches on item id ranges: 1000 to 1300 sends a language change, and 0 to 900 a country
	 * change. Each request sends a value derived from the item's title, through
	 * Functions.getNombreCompletoIdioma or Functions.getAbrevPais, not from the id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{	
		if(item.getItemId()>=1000 && item.getItemId()<=1300)
		{
			// Captured now, while the account layer is on top, so the callback updates that view
			// even though the answer arrives later.
			final View capaCuenta = miInterfaz.getLastLayer();
			
			Runnable cambiarIdiomaRun = new Runnable() {
				@Override
				public void run() {
					if(isErrorManager())
						return;
					((TextView)capaCuenta.findViewById(R.id.bases_cuenta_idioma)).setText(Lang.get("mi_cuenta", receivedData.optJSONObject("usuario").optString("idioma")));
					// The new language is also saved in the session store under "idioma".
					Database.db.setVarSession("idioma",receivedData.optJSONObject("usuario").optString("idioma"));
				}
			};		
			
			ConnectToServerAsyncTask cambiarIdiomaAT = new ConnectToServerAsyncTask();
			cambiarIdiomaAT.execute(new Connect_Holder("mi_cuenta.php", "cambio_idioma=1&idioma="+Functions.getNombreCompletoIdioma(item.getTitle().toString()), Connect_Holder.MODE_ACTIVITY, null, cambiarIdiomaRun));
		}else if(item.getItemId()>=0 && item.getItemId()<=900)
		{
			final View capaCuenta = miInterfaz.getLastLayer();
			
			Runnable cambiarPaisRun = new Runnable() {
				@Override
				public void run() {
					if(capaCuenta!=null && !isErrorManager())
						((TextView)capaCuenta.findViewById(R.id.bases_cuenta_tv_pais)).setText(receivedData.optJSONObject("usuario").optString("pais").equals("null")?"-":Functions.getNombreCompletoPais(receivedData.optJSONObject("usuario").optString("pais")));
				}
			};
			
			ConnectToServerAsyncTask cambiarPaisAT = new ConnectToServerAsyncTask();
			cambiarPaisAT.execute(new Connect_Holder("mi_cuenta.php", "cambio_pais=1&pais="+Functions.getAbrevPais(item.getTitle().toString()), Connect_Holder.MODE_ACTIVITY, null, cambiarPaisRun));
		}	
		
		
		return super.onContextItemSelected(item);
	}
	
	
	//RECOMPENSAS DIARIAS
	private void cargarVistaDailyBonus()
	{ 
		// Shows the daily bonus layer when receivedData is set. The layer first shows the streak
		// strip, scrolled near day_inRow, and a gift to tap. The tap requests daily_bonus.php,
		// plays a clip and then reveals the prize whose kind comes from daily.concepto. A null
		// from Layer.inflar is only logged.
		if(this.receivedData!=null)
		{
			//Inflamos los datos...
			final View v = Layer.inflar(getActivity(), R.layout.daily_bonus, null, false);
			
			if(v==null)
			{
				Functions.myLog("ERROR","No hay memoria suficiente");
			}else
			{
				// Streak day from the answer; it sets both the strip scroll and the texts below.
				int dia = this.receivedData.optJSONObject("daily").optInt("day_inRow");
				
				setScrollDailyTo(v,dia);
							
				((RelativeLayout)v.findViewById(R.id.daily_bonus_rl_first1)).setVisibility(View.VISIBLE);
				((LinearLayout)v.findViewById(R.id.daily_bonus_ll_second)).setVisibility(View.GONE);
				
				((TextView)v.findViewById(R.id.daily_bonus_tv_consigue)).setText(Lang.get("daily", "txtRow_0"));
				((TextView)v.findViewById(R.id.daily_bonus_nuevo)).setText(Lang.get("daily", "tit_dai_1"));
				((TextView)v.findViewById(R.id.daily_bonus_cuantos)).setText(Lang.get("daily", "con_dai_1"));
				((TextView)v.findViewById(R.id.daily_bonus_recoge)).setText(Lang.get("daily", "con_dai_gen"));
				((TextView)v.findViewById(R.id.daily_bonus_haz)).setText(Lang.get("daily", "dai_click"));
				
				// Texts by streak day. Day 1 keeps tit_dai_1. Days 2 to 9 use tit_dai_3 with the
				// day number in front, so day 4 gives "4 " plus con_dai_3. Above 9 uses tit_dai_2
				// and con_dai_4, and 0 or less keeps the defaults set just above.
				if(dia==1)
				{
					((TextView)v.findViewById(R.id.daily_bonus_nuevo)).setText(Lang.get("daily", "tit_dai_1"));
					((TextView)v.findViewById(R.id.daily_bonus_cuantos)).setText(Lang.get("daily", "con_dai_1"));
				}else if(dia>1 && dia<=9)
				{
					((TextView)v.findViewById(R.id.daily_bonus_nuevo)).setText(Lang.get("daily", "tit_dai_3"));
					((TextView)v.findViewById(R.id.daily_bonus_cuantos)).setText(""+dia+" "+Lang.get("daily", "con_dai_3"));
				}else if(dia>9)
				{
					((TextView)v.findViewById(R.id.daily_bonus_nuevo)).setText(Lang.get("daily", "tit_dai_2"));
					((TextView)v.findViewById(R.id.daily_bonus_cuantos)).setText(Lang.get("daily", "con_dai_4"));
				}
				
				
				//Ponemos el callback para hacer click..
				((ImageView)v.findViewById(R.id.daily_bonus_iv_fondo)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View fondo) 
					{
						// The tap handler removes itself at once, so a second tap cannot send
						// another daily_bonus.php request while the first is running; an error
						// answer puts it back, with no clip, so the gift can be tapped again.
						final View.OnClickListener pulsarRegalo = this;
						fondo.setOnClickListener(null);
						
						//Conectamos
						Runnable dailyRun = new Runnable() {
							@Override
							public void run() 
							{
								if(isErrorManager())
								{
									fondo.setOnClickListener(pulsarRegalo);
									return;
								}
								// new Handler() binds to the looper of the thread running this
								// callback, and post defers the video setup to a later message on
								// it.
								new Handler().post(new Runnable() {
									@Override
									public void run() 
									{
										// The clip is chosen by screen shape in getVideoUri.
										final Uri uriVideo = getVideoUri();
						    				
										// v is the daily-bonus layer captured from
										// cargarVistaDailyBonus, not the tapped fondo. All lookups
										// after the video ends go through it.
										final VideoView video = (VideoView)v.getRootView().findViewById(R.id.daily_bonus_vv);
										video.setVideoURI(uriVideo);										
										// When the clip finishes, the first panel is swapped for
										// the prize panel and the background gets
										// bonus_video_last_frame. The prize area shown depends on
										// concepto.
										video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {									    
											@Override
											public void onCompletion(MediaPlayer mp) 
											{
												Functions.myLog("Video","Ha terminado el video");
										    	
												//Le quitamos el focus de la pantalla
												((RelativeLayout)v.findViewById(R.id.daily_bonus_rl_first1)).setVisibility(View.GONE);												
												((LinearLayout)v.findViewById(R.id.daily_bonus_ll_second)).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
												((LinearLayout)v.findViewById(R.id.daily_bonus_ll_second)).setVisibility(View.VISIBLE);												
												((ImageView)v.getRootView().findViewById(R.id.daily_bonus_iv_fondo)).setImageResource(R.drawable.bonus_video_last_frame);
												
												// concepto 5 or below shows Functions.getImgRegalo's
												// image and the formatted cantidad, 6 an equipment
												// item and 7 a player card. Any other value leaves
												// all three prize areas as the layout set them.
												int concepto = receivedData.optJSONObject("daily").optInt("concepto");
												
												if(concepto<=5)
												{
													((LinearLayout)v.findViewById(R.id.daily_bonus_ll_normal)).setVisibility(View.VISIBLE);
													v.findViewById(R.id.daily_bonus_equipamiento).setVisibility(View.GONE);
													v.findViewById(R.id.daily_bonus_carta).setVisibility(View.GONE);
													((ImageView)v.findViewById(R.id.daily_bonus_iv_2)).setImageResource(Functions.getImgRegalo(concepto));
													((TextView)v.findViewById(R.id.daily_bonus_tv_cantidad_2)).setText(Functions.formatearNumero(Integer.parseInt(receivedData.optJSONObject("daily").optString("cantidad"))));													
												}else if(concepto==6)
												{	
													((LinearLayout)v.findViewById(R.id.daily_bonus_ll_normal)).setVisibility(View.GONE);
													v.findViewById(R.id.daily_bonus_equipamiento).setVisibility(View.VISIBLE);
													v.findViewById(R.id.daily_bonus_carta).setVisibility(View.GONE);
													inflarEquipamiento(v);													
												}else if(concepto==7)
												{
													((LinearLayout)v.findViewById(R.id.daily_bonus_ll_normal)).setVisibility(View.GONE);
													v.findViewById(R.id.daily_bonus_equipamiento).setVisibility(View.GONE);
													v.findViewById(R.id.daily_bonus_carta).setVisibility(View.VISIBLE);
													inflarCarta(v);													
												}
												
												// The strip is redrawn from receivedData once the
												// prize is shown, so it reflects the daily data in
												// place at that point.
												inflarDailys(v);												
												video.setVisibility(View.GONE);
												
												((TextView)v.findViewById(R.id.daily_bonus_tv_continuar)).setText(Lang.get("comun", "continuar"));
												((TextView)v.findViewById(R.id.daily_bonus_tv_continuar)).setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) 
													{
														// Continue closes the whole daily bonus layer.
														miInterfaz.removeLastLayer();
													}
												});
												
											}
										});
										
										// Keeps the VideoView's surface beneath the window rather
										// than above it; the view is then shown, faded in with
										// fade_in_quick and started.
										video.setZOrderOnTop(false);
										video.setVisibility(View.VISIBLE);
										video.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_quick));
										video.start();								
									}
								});
							}
						};
						
						ConnectToServerAsyncTask dailyAT = new ConnectToServerAsyncTask();		    	
				    	dailyAT.execute(new Connect_Holder("daily_bonus.php", null, Connect_Holder.MODE_ACTIVITY, null, dailyRun));
					}
				});
				
				//Antes de enseñar la especial... enseñamos ya los regalos que se lleva por dias obtenidos hasta ahora
				inflarDailys(v);
				
				// The strip is drawn before the layer is added, so the earned days are already in
				// place when it appears.
				miInterfaz.setLayer(v);
			}
		}
	}
	
	
	/**
	 * Picks a bundled clip by the shape and size from Compatibility.getScreenSize. A res[0] /
	 * res[1] ratio below 0.6 gives r320x480; 480 by 854 gives about 0.56. Otherwise r240x320 is
	 * used only when res[0] is at most 320 and res[1] at most 480, as for 320 by 480 (ratio 0.67).
	 * Larger screens such as 480 by 800, with a ratio of exactly 0.6f, get r320x480.
	 */
	private Uri getVideoUri()
	{
		int[] res = Compatibility.getScreenSize(getActivity());
		
		Functions.myLog("Daily",""+res[0]+"-"+res[1]);
		float ratio = (float)res[0]/res[1];
		Functions.myLog("Daily","Ratio: "+ratio);
		
		String uri="";
		
		if(ratio<0.6f)
		{			
			// android.resource URIs are resolved by package name: the clips are this app's own.
			uri = "android.resource://"+getActivity().getPackageName()+"/raw/r320x480";
		}else
		{
			if(res[0]<=320 && res[1]<=480)
			    uri = "android.resource://"+getActivity().getPackageName()+"/raw/r240x320";
			else
				uri = "android.resource://"+getActivity().getPackageName()+"/raw/r320x480";
		}
		
		Functions.myLog("Daily",uri);
		
		return Uri.parse(uri);
	}
	
	
	
	/**
	 * Draws the streak strip. The slot count comes from the layout, as the children of db_scroll's
	 * first child, not from the JSON. Slot i is day i + 1 and uses conseguidos[i] when present.
	 * Claimed days show their amount (partidos_valido when nombre is 6) and image on an open
	 * background. Unclaimed days show "?", and the one equal to day_inRow gets the onfire
	 * background.
	 */
	private void inflarDailys(View v)
	{
		final LinearLayout parent = (LinearLayout)((HorizontalScrollView)v.findViewById(R.id.db_scroll)).getChildAt(0);
		
		JSONObject daily = this.receivedData.optJSONObject("daily");
		
		if(daily!=null)
		{
			JSONArray conseguidos = daily.optJSONArray("conseguidos");		
			
			if(conseguidos!=null)
			{
				LinearLayout l;
				JSONObject datos;
				
				// With day_inRow 4 and three conseguidos entries, days 1 to 3 open, with day 3
				// using the special artwork. Day 4 is onfire and the rest stay closed, with days 6
				// and 9 labelled dai_special and dai_super.
				for(int i=0; i<parent.getChildCount(); i++)
				{
					datos = conseguidos.optJSONObject(i);
					
					l = (LinearLayout)parent.getChildAt(i);
					
					((TextView)l.findViewById(R.id.item_daily_bonus_tv_dia)).setText(""+(i+1));
					
					if(datos!=null)
					{
						int concepto = datos.optInt("nombre");
						((TextView)l.findViewById(R.id.item_daily_bonus_tv_cantidad)).setText(concepto==6?datos.optString("partidos_valido"):datos.optString("cantidad"));
						((ImageView)l.findViewById(R.id.item_daily_bonus_iv)).setVisibility(View.VISIBLE);
						
						ImageDownloader.setImageCache(Config.config_cdn_base_url+datos.optString("imagen"), datos.optString("imagen"), (ImageView)l.findViewById(R.id.item_daily_bonus_iv), 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
						switch(i+1)
						{
							case 3:
								((LinearLayout)l.findViewById(R.id.db_daybg)).setBackgroundResource(R.drawable.bonus_special_open);
								break;
							case 6:
								((LinearLayout)l.findViewById(R.id.db_daybg)).setBackgroundResource(R.drawable.bonus_special_open);
								break;
							case 9:
								((LinearLayout)l.findViewById(R.id.db_daybg)).setBackgroundResource(R.drawable.bonus_super_open);
								break;
							default:
								((LinearLayout)l.findViewById(R.id.db_daybg)).setBackgroundResource(R.drawable.bonus_open);
								break;
						}
					}else
					{
						((TextView)l.findViewById(R.id.item_daily_bonus_tv_cantidad)).setText("?");
						((ImageView)l.findViewById(R.id.item_daily_bonus_iv)).setVisibility(View.GONE);
						
						switch(i+1)
						{
							case 3:
								((LinearLayout)l.findViewById(R.id.db_daybg)).setBackgroundResource(i+1==daily.optInt("day_inRow")?R.drawable.bonus_special_onfire:R.drawable.bonus_special_closed);
								((TextView)l.findViewById(R.id.item_daily_bonus_tv_cantidad)).setText(Lang.get("daily", "dai_special"));
								break;
							case 6:
								((LinearLayout)l.findViewById(R.id.db_daybg)).setBackgroundResource(i+1==daily.optInt("day_inRow")?R.drawable.bonus_special_onfire:R.drawable.bonus_special_closed);
								((TextView)l.findViewById(R.id.item_daily_bonus_tv_cantidad)).setText(Lang.get("daily", "dai_special"));
								break;
							case 9:
								((LinearLayout)l.findViewById(R.id.db_daybg)).setBackgroundResource(i+1==daily.optInt("day_inRow")?R.drawable.bonus_super_onfire:R.drawable.bonus_super_closed);
								((TextView)l.findViewById(R.id.item_daily_bonus_tv_cantidad)).setText(Lang.get("daily", "dai_super"));
								break;
							default:
								((LinearLayout)l.findViewById(R.id.db_daybg)).setBackgroundResource(i+1==daily.optInt("day_inRow")?R.drawable.bonus_onfire:R.drawable.bonus_closed);								
								break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Fills the equipment prize from daily.equipamiento. posicion 1 to 4 shows only the child at
	 * index posicion - 1 of item_equipamiento_ll_ivs, so posicion 3 shows child 2 and makes the
	 * others INVISIBLE. A posicion of 5 shows them all, and any other value leaves them unchanged.
	 */
	private void inflarEquipamiento(View vDaily)
	{
		View v = vDaily.findViewById(R.id.daily_bonus_equipamiento);
		
		JSONObject equip = this.receivedData.optJSONObject("daily").optJSONObject("equipamiento");
		
		((TextView)v.findViewById(R.id.item_equipamiento_titulo)).setText(equip.optString("titulo"));
		((TextView)v.findViewById(R.id.item_equipamiento_ataque)).setText(equip.optString("ataque"));
		((TextView)v.findViewById(R.id.item_equipamiento_defensa)).setText(equip.optString("defensa"));
		((TextView)v.findViewById(R.id.item_equipamiento_partidos_validos)).setText(Lang.get("comun", "partidos")+": "+equip.optString("partidos_valido"));
		ImageDownloader.setImageCache(Config.config_cdn_base_url+equip.optString("imagen"), equip.optString("imagen"), (ImageView)v.findViewById(R.id.item_equipamiento_iv), 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		
		LinearLayout ll_ivs = (LinearLayout)v.findViewById(R.id.item_equipamiento_ll_ivs);
		switch(equip.optInt("posicion"))
		{
			case 1:
				for(int j=0; j<ll_ivs.getChildCount(); j++)
				{
					if(j==0)
						ll_ivs.getChildAt(j).setVisibility(View.VISIBLE);
					else
						ll_ivs.getChildAt(j).setVisibility(View.INVISIBLE);
				}
				break;
			case 2:
				for(int j=0; j<ll_ivs.getChildCount(); j++)
				{
					if(j==1)
						ll_ivs.getChildAt(j).setVisibility(View.VISIBLE);
					else
						ll_ivs.getChildAt(j).setVisibility(View.INVISIBLE);
				}
				break;
			case 3:
				for(int j=0; j<ll_ivs.getChildCount(); j++)
				{
					if(j==2)
						ll_ivs.getChildAt(j).setVisibility(View.VISIBLE);
					else
						ll_ivs.getChildAt(j).setVisibility(View.INVISIBLE);
				}
				break;
			case 4:
				for(int j=0; j<ll_ivs.getChildCount(); j++)
				{
					if(j==3)
						ll_ivs.getChildAt(j).setVisibility(View.VISIBLE);
					else
						ll_ivs.getChildAt(j).setVisibility(View.INVISIBLE);
				}
				break;
			case 5:
				for(int j=0; j<ll_ivs.getChildCount(); j++)
				{
					ll_ivs.getChildAt(j).setVisibility(View.VISIBLE);					
				}
				break;
		}
	}		
	
	private void inflarCarta(View v)
	{
		// Only the first player of daily.jugador is used, and Functions.cargarCartaFx draws it
		// into the card area.
		Jugador j = new Jugador(this.receivedData.optJSONObject("daily").optJSONArray("jugador").optJSONObject(0));
		Functions.cargarCartaFx(getActivity(), (RelativeLayout)v.findViewById(R.id.daily_bonus_carta), j);
	}
	
	/**
	 * Scrolls the streak strip so the current day sits near the left edge. The item width is read
	 * from the first slot's LayoutParams at call time, and the scroll is posted on the inherited
	 * handler to run later.
	 */
	private void setScrollDailyTo(View v, final int diaActual)
	{
		final HorizontalScrollView hsv = (HorizontalScrollView)v.findViewById(R.id.db_scroll);
		final int anchoItem = ((LinearLayout)hsv.getChildAt(0)).getChildAt(0).getLayoutParams().width;
		
		handler.post(new Runnable() {			
			@Override
			public void run() 
			{
				int dia = diaActual;
				if(diaActual>=9)
				   dia=0;
				
				// The offset is (day - 3) item widths, floored at 0, and a day of 9 or more
				// scrolls back to 0. With 80 px items, day 5 gives 160, day 2 gives -80 and so 0,
				// and day 9 gives 0.
				int offset = (dia-3)*anchoItem;
				if(offset<0)
					offset=0;
				
				hsv.smoothScrollTo(offset,0);
			}
		});
	}				
	
	/**
	 * Shows the first entry of alertas_usuario as an alert layer. icono names a drawable in this
	 * app; a .png or .jpg ending is cut off first, so badge.png becomes badge. titulo and texto
	 * are Lang keys in the alertas section, not display text.
	 */
	private void cargarVistaAlertas()
	{
		final View v = Layer.inflar(getActivity(), R.layout.inc_dlg_alerta_tarjetas, null, false);				
	
		String iv_name = this.receivedData.optJSONArray("alertas_usuario").optJSONObject(0).optString("icono");
		if(iv_name.endsWith(".png") || iv_name.endsWith(".jpg"))
			iv_name = iv_name.substring(0, iv_name.length()-4);
		
		// getIdentifier returns 0 when no drawable has that name.
		int resId = getResources().getIdentifier(iv_name,"drawable",getActivity().getApplicationContext().getPackageName());
		((ImageView)v.findViewById(R.id.inc_dlg_alerta_tarjetas_iv)).setImageResource(resId);
		
		((TextView)v.findViewById(R.id.inc_dlg_alerta_tarjetas_titulo)).setText(Lang.get("alertas", this.receivedData.optJSONArray("alertas_usuario").optJSONObject(0).optString("titulo")));
		((TextView)v.findViewById(R.id.inc_dlg_alerta_tarjetas_mensaje)).setText(Lang.get("alertas",this.receivedData.optJSONArray("alertas_usuario").optJSONObject(0).optString("texto")));
		
		((ImageView)v.findViewById(R.id.plusx_bot_close)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				miInterfaz.removeLastLayer();	
			}
		});
		
		miInterfaz.setLayer(v);
	}
}
