/*
 * Base activity for the app's screens, holding the shared plumbing its subclasses use. On creation
 * it takes a partial wake lock (released in onDestroy) and adds a banner ad if the layout has a
 * slot for one. ConnectToServerAsyncTask sends a request with the session ticket, stores the JSON
 * reply in receivedData and session values, then calls errorManager, which turns the reply's
 * status code into a popup view. Popups are stacked as children of the layer_generic FrameLayout;
 * lCapas counts only those added through setLayer, and the index-based layer methods rely on that
 * count. Fragments are swapped into realtabcontent, and the static salirDelTodo flag makes finish
 * end the whole process.
 */
package com.valtavo.fmcore.plantillas;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavo.fmcore.AlinearFrg;
import com.valtavo.fmcore.ClubFrg;
import com.valtavo.fmcore.ConfMenuFrg_New;
import com.valtavo.fmcore.EscudosFrg;
import com.valtavo.fmcore.R;
import com.valtavo.fmcore.TiendaComprarFrg;
import com.valtavo.utils.Database;
import com.valtavo.utils.Functions;
import com.valtavo.utils.JSON;
import com.valtavo.utils.iPhoneDialog;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyVideoNotifier;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The overridden interface methods below let code that holds this activity as a MiInterfaz or
 * InterfazDeRetorno open and close layers, show dialogs and change fragments here.
 */
public abstract class CommonAct extends FragmentActivity implements CommonFragment.MiInterfaz, CommonFragment.InterfazDeRetorno, TapjoyVideoNotifier {
	
	

	protected ConnectToServerAsyncTask conAt = null;
	protected Runnable onceLoaded = null;
	/**
	 * Latest server reply, set in onPostExecute only for MODE_NORMAL and MODE_ACTIVITY requests;
	 * null until the first such reply. isErrorManager and errorManager both read it.
	 */
	protected JSONObject receivedData = null;
	/**
	 * Message codes sent to the static handler from onPostExecute when a reply arrives.
	 */
	static public final int MSG_SHADOWENABLE = 10001;
	static public final int MSG_SHADOWDISABLE = 10002;
	/**
	 * Static, so it is shared by every instance of every subclass. It is set only by MODE_ACTIVITY
	 * replies and reset to null when a request gets no reply.
	 */
	protected static JSONObject lastReceivedData = null;
	protected PowerManager.WakeLock mWakeLock;
	
	
	//Esto es para las capas genereicas
	private ArrayList <Integer> lCapas = new ArrayList <Integer> ();


	

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		// The flag is static and may still be true from an earlier activity, so each new activity
		// starts with it cleared.
		salirDelTodo=false;

		PowerManager powerManager = (PowerManager) this.getSystemService (Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen is off. It is held from
		// create until destroy.
		mWakeLock = powerManager.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, "WakeLock FantasyManager");
		// Acquired with no timeout; onDestroy is the only place it is released.
		mWakeLock.acquire();

		cargarPublicidad();
	} // FIN de onCreate
	
	
	/**
	 * Adds a test-enabled ad banner only when the current layout contains inc_admob_banner_view;
	 * otherwise it just logs and returns. The banner view itself goes into adViewParent.
	 */
	public void cargarPublicidad(){

		//Cargamos la publi
		Functions.myLog ("publi", "llega a la funcion");
		if (findViewById (R.id.inc_admob_banner_view) != null) {
			Functions.myLog ("publi", "encuentra el parent");
			AdView admob = new AdView (this, AdSize.BANNER, Config.ADMOB_API_KEY);
			((LinearLayout) findViewById (R.id.adViewParent)).addView (admob);
			AdRequest adRequest = new AdRequest();
			// Registered test devices and the emulator receive test ads instead of live ones.
			adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
			adRequest.addTestDevice("AC787D1CC57543F73883B9BBB8DCB31D");  // Testphone
			adRequest.addTestDevice("6D4785D8FAC26A570E818EF1F990E971");  // Testphone
			adRequest.addTestDevice("FB4B489F93FFBA5EE6F5D39CCADD9330");  // Testphone
			admob.loadAd (adRequest);
			Functions.myLog ("publi", "carga la publi");
		} // FIN de publi
	}
	
	@Override
	public void onDestroy () {

		Functions.myLog ("onDestroy", "Intentamos liberar memoria");
		// The root view tree is passed to LiberarMemoria before the activity goes away, and only
		// when the layout has a raiz view.
		if (findViewById (R.id.raiz) != null)  {
			LiberarMemoria.start (findViewById (R.id.raiz));}
		LiberarMemoria.showMemInfo ();
		// Releasing a wake lock that is not held throws, hence the check.
		if (mWakeLock.isHeld ()) {
			mWakeLock.release ();}

		super.onDestroy ();
	} // FIN de onDestroy
	
	
	/**
	 * Returns the device language when it appears in Config.idiomas, else
	 * Config.config_idioma_por_defecto. Example: a device set to "es" with "es" listed returns
	 * "es"; a device set to "fr" with no "fr" entry returns the configured default.
	 */
	protected String getCurrentLang () {

		String idioma = Locale.getDefault ().getLanguage ();
		
		if (idioma == null || idioma == "") {
			idioma = Config.config_idioma_por_defecto;}
		else {
			if (idioma != null && idioma != "") {
				
				// Verificamos el idioma
				boolean existe = false;
				// Linear scan that stops at the first entry equal to the device language.
				for (int i=0; i < Config.idiomas.length () && !existe; i++) {
					String auxI = Config.idiomas.optString (i, "idiomas");
					if (auxI.equals (idioma)) {
						existe = true;} // FIN  if !equals
				} // FIN del for
				if (existe) {
					idioma = idioma.substring (0,2);}
				else {
					idioma = Config.config_idioma_por_defecto;}
			} // FIN de idioma == null	
			else {
				idioma = "en";}
		  }
		return (idioma);
	} // FIN cargar idioma
	
	
	/**
	 * Only DLG_ERROR_CONEXION is built here, as a dialog whose button ends the process; every
	 * other id goes to the platform default.
	 */
	@Override
	protected Dialog onCreateDialog (int id) {

		Dialog dialog = null;
		if (id == CommonFragment.DLG_ERROR_CONEXION) {
			iPhoneDialog iphoneDialog = new iPhoneDialog (this);
			dialog = iphoneDialog;
			iphoneDialog.setMessage (Database.db.getTextoDB ("error", "connection_timeout"));
			iphoneDialog.setButton (Dialog.BUTTON_NEUTRAL, Lang.get ("comun", "btn_aceptar"), new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					exitAll ();
				}
			});
		} 
		else { 
			dialog = super.onCreateDialog (id);}
		return (dialog);
	} // FIN onCreateDialog
	

	/**
	 * Runs the pending finalizers now, then ends the process with status 0. Code after a
	 * call to this never runs.
	 */
	protected void exitAll () {

		Functions.myLog ("Salimos del todo");
		System.runFinalization ();
		System.exit (0);
	} // FIN de exitAll

	
	/**
	 * Shows or hides the all_transicion overlay with no animation; the server task uses it around
	 * each request. setTransition is the animated counterpart.
	 */
	private void setTransitionN (boolean show) {

		if (findViewById (R.id.all_transicion) != null) {
			((LinearLayout) findViewById (R.id.all_transicion)).setVisibility (show ? View.VISIBLE : View.GONE);}
	} // Fin de setTransitionN


	/**
	 * Checks receivedData without building any view. It returns false only for status 0 or 100 and
	 * true when there is no reply. optInt yields 0 when "status" is missing, so a reply with no
	 * status counts as no error.
	 */
	protected boolean isErrorManager () {

		boolean errorfound = true;

		if (receivedData != null) {
			switch (receivedData.optInt ("status")) {
			case 0:
			case 100:
				errorfound = false;
				break;
				default:
					break;
			} // FIN del switch
		} // FIN del receivedData != null

		return (errorfound);
	} // FIN de isErrorManager
	
	
	/**
	 * Builds a popup for each known status and adds it through setLayerN; returns false only for
	 * status 0. Status 100 still returns true, although isErrorManager treats 100 as no error. An
	 * unknown status adds nothing and returns true, and a null receivedData returns true with no
	 * popup.
	 */
	protected boolean errorManager () {

		boolean errorfound = true;
		View v = null;

		if (receivedData == null) {
			errorfound = true;} // FIN de if 
		else {
			LayoutInflater inflate = LayoutInflater.from (this);
			
			switch (receivedData.optInt ("status")) {
			case 0:
				errorfound = false;
				break;
				
			// The close button of this blocking notice ends the whole process through salir.
			case -6:	// Demasiado rápido o tramposo

				v = inflate.inflate (R.layout.inc_dlg_alerta_tarjetas, null, false);
				((TextView) v.findViewById (R.id.inc_dlg_alerta_tarjetas_titulo)).setText (Lang.get ("consejos", "tit_bloqueado"));
				((TextView) v.findViewById (R.id.inc_dlg_alerta_tarjetas_mensaje)).setText (Lang.get ("consejos", "txt_bloqueado"));
				((ImageView) v.findViewById (R.id.plusx_bot_close)).setOnClickListener (new OnClickListener() {
					@Override
					public void onClick (View v) {
						salir ();
					}
				});
				
				break;
				
			case -5:	// Sesión caducada
				// Accepting this popup ends the process, since the session can no longer be used.
				v = inflate.inflate (R.layout.inc_dlg_alerta_general, null, false);
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setText (Lang.get ("comun", "btn_aceptar"));
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener (new OnClickListener() {
					@Override
					public void onClick (View v) {
						exitAll ();
					}
				});
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_mensaje)).setText (Lang.get ("comun", "sesion_perdida"));
				break;
				
			case -4:	// No se borra la capa en RM y pabajo
				// Accepting only removes this popup and leaves the activity running.
				v = inflate.inflate (R.layout.inc_dlg_alerta_general, null, false);
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setText (Lang.get ("comun", "btn_aceptar"));
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener (new OnClickListener() {
					@Override
					public void onClick (View v) {
						removeLastLayerN ();
					}
				});
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_mensaje)).setText (Lang.get ("mi_cuenta", "no_borrar_tramposo"));
				break;
				
			// OK removes the newest child of layer_generic through removeLastLayerN.
			case 1:		// Alerta
				v = inflate.inflate (R.layout.inc_dlg_alerta_general, null, false);
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setText (Lang.get ("comun", "btn_aceptar"));
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener (new OnClickListener() {
					@Override
					public void onClick (View v) {
						removeLastLayerN ();
					}
				});
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_mensaje)).setText (receivedData.optString ("mensaje"));
				break;
				
			// Both buttons clear every layer. Accept then adds TiendaComprarFrg on top of
			// realtabcontent, while close only dismisses.
			case 2:		// No hay presupuesto
				v = inflate.inflate (R.layout.inc_dlg_alerta_general, null, false);
				((ImageView) v.findViewById (R.id.inc_dlg_alerta_general_iv_icono)).setImageResource (R.drawable.alert_budget);
				((ImageView) v.findViewById (R.id.plusx_bot_close)).setVisibility (View.VISIBLE);
				((ImageView) v.findViewById (R.id.plusx_bot_close)).setOnClickListener (new OnClickListener () {
					@Override
					public void onClick (View v) {
						removeAllViews ();
					}
				});
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setText (Lang.get ("comun", "aumentar_presupuesto"));
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener (new OnClickListener() {
					@Override
					public void onClick (View v) {
						removeAllViews ();
						cambiarDeFragment (new TiendaComprarFrg ());
					}
				});
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_mensaje)).setText (receivedData.optString ("mensaje"));
				break;
				
			// Same shape as the budget case, but accept opens EscudosFrg.
			case 3:		// No hay escudos
				v = inflate.inflate (R.layout.inc_dlg_alerta_general, null, false);
				((ImageView) v.findViewById (R.id.inc_dlg_alerta_general_iv_icono)).setImageResource (R.drawable.alert_shield);
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setText (Lang.get ("escudos", "compra_mas"));
				((ImageView) v.findViewById (R.id.plusx_bot_close)).setVisibility (View.VISIBLE);
				((ImageView) v.findViewById (R.id.plusx_bot_close)).setOnClickListener (new OnClickListener () {
					@Override
					public void onClick (View v) {
						removeAllViews ();
					}
				});
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener (new OnClickListener() {
					@Override
					public void onClick (View v) {
						removeAllViews ();
						cambiarDeFragment (new EscudosFrg ());
					}
				});
				
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_mensaje)).setText (receivedData.optString ("mensaje"));
				break;
				
			// Same shape as the budget case; accept also opens TiendaComprarFrg.
			case 4:		//Energía baja
				v = inflate.inflate (R.layout.inc_dlg_alerta_general, null, false);
				((ImageView) v.findViewById (R.id.inc_dlg_alerta_general_iv_icono)).setImageResource (R.drawable.alert_energy);
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setText (Lang.get ("comun", "MSG_energia"));
				((ImageView) v.findViewById (R.id.plusx_bot_close)).setVisibility (View.VISIBLE);
				((ImageView) v.findViewById (R.id.plusx_bot_close)).setOnClickListener (new OnClickListener () {
					@Override
					public void onClick (View v) {
						removeAllViews ();
					}
				});
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener (new OnClickListener() {
					@Override
					public void onClick (View v) {
						removeAllViews ();
						cambiarDeFragment (new TiendaComprarFrg ());
					}
				});
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_mensaje)).setText (receivedData.optString ("mensaje"));
				break;
				
			case 100:	// Instalación de amigo
				v = inflate.inflate (R.layout.inc_dlg_inst_comprado, null, false);
				((TextView) v.findViewById (R.id.inc_dlg_inst_comprado_tv_cantidad)).setText (receivedData.optString ("mensaje"));
				// The notice removes itself after 1200 ms. removeLastLayerN takes whatever child
				// is newest at that moment.
				v.postDelayed (new Runnable () {
					@Override
					public void run () {
						removeLastLayerN ();
					}}, 1200);
				break;
				
			case -1:
				v = inflate.inflate (R.layout.inc_dlg_mantenimiento, null, false);
				
				String titMan=Lang.get ("mantenimiento", "tit_mantenimiento");
				// When Lang has no maintenance text yet, for example before any reply has loaded
				// texts, the bundled string resources are used instead.
				if (titMan ==null || titMan.equals("")) titMan = getApplicationContext ().getResources().getString(R.string.titulo_mantenimiento);
				String txtMan=Lang.get ("mantenimiento", "txt_mantenimiento");
				if (txtMan ==null || txtMan.equals("")) txtMan = getApplicationContext ().getResources().getString(R.string.texto_mantenimiento);
				
				((TextView) v.findViewById (R.id.inc_dlg_mantenimiento_tv_01)).setText (titMan);
				((TextView) v.findViewById (R.id.inc_dlg_mantenimiento_tv_02)).setText (txtMan);
				((RelativeLayout) v.findViewById (R.id.raiz_mantenimiento)).setOnClickListener (new OnClickListener() {
					@Override
					public void onClick (View v) {
						exitAll ();
					}
				});
				break;
				
			case 99:
				v = inflate.inflate (R.layout.inc_dlg_alerta_general, null, false);
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setText (Lang.get ("comun", "btn_aceptar"));
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener (new OnClickListener() {
					@Override
					public void onClick (View v) {
						removeLastLayerN ();
					}
				});
				((ImageView) v.findViewById (R.id.inc_dlg_alerta_general_iv_icono)).setImageResource (R.drawable.alert_ok);
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_mensaje)).setText (receivedData.optString ("mensaje"));
				break;
				
			case 1000:
				v = inflate.inflate (R.layout.inc_dlg_alerta_general, null, false);
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setText (Lang.get ("comun", "btn_aceptar"));
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener (new OnClickListener() {
					@Override
					public void onClick (View v) {
						removeLastLayerN ();
					}
				});
				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_mensaje)).setText (Lang.get ("error", "connection_timeout"));
				break;
			} // FIN del switch

			// These popups go through setLayerN, so they are not counted in lCapas.
			if (v != null) {
				setLayerN (v);}
		} // FIN if receivedData

		return (errorfound);
	} // FIN de errorManager
	
	
	/**
	 * Adds v on top of layer_generic and sets the fade-in on the container rather than on v. It
	 * does not touch lCapas, so getLastLayer and removeLastLayer do not count views added here.
	 */
	protected void setLayerN (View v) {
		if (v != null) {
			if (findViewById (R.id.layer_generic) != null) {
				((FrameLayout) findViewById (R.id.layer_generic)).setAnimation (AnimationUtils.loadAnimation (getApplicationContext (), R.anim.fade_in));
				((FrameLayout) findViewById (R.id.layer_generic)).addView (v);}}
	} // FIN de setLayerN


	/**
	 * Removes the newest child of layer_generic, the popup that setLayerN added last. With no child
	 * it does nothing.
	 */
	protected void removeLastLayerN () {

		View v = null;

		if (findViewById (R.id.layer_generic) != null) {
			// The newest child is the last index, which is getChildCount() - 1.
			v = ((FrameLayout) findViewById (R.id.layer_generic)).getChildAt (((FrameLayout) findViewById (R.id.layer_generic)).getChildCount () - 1);
			// With no children the index is -1, and getChildAt returns null for an index out of
			// range.
			if (v == null) {
				return;}
			v.setAnimation (AnimationUtils.loadAnimation (getApplicationContext (), R.anim.fade_out));
			((FrameLayout) findViewById (R.id.layer_generic)).removeView (v);
		} // FIN del (findViewById (R.id.layer_generic) != null)
	} // FIN de removeLastLayerN
	
	
	/**
	 * Copies usuario.presupuesto and usuario.escudos from a reply into the header, only when both
	 * header text views exist in the current layout.
	 */
	protected void actualizarCabecera (JSONObject rd) {
		if (rd != null && rd.optJSONObject ("usuario") != null) {
			if (findViewById (R.id.inc_cabecera_login_tv_presupuesto) != null && findViewById (R.id.inc_cabecera_login_tv_escudos) != null) {
				((TextView) findViewById (R.id.inc_cabecera_login_tv_presupuesto)).setText (rd.optJSONObject ("usuario").optString ("presupuesto"));
				((TextView) findViewById (R.id.inc_cabecera_login_tv_escudos)).setText (rd.optJSONObject ("usuario").optString ("escudos"));}
		} // FIN de rd.optJSONObject ("usuario") != null
	} // FIN de actualizarCabecera
	

	@Override
	public void finish () {

		// When the static flag is set, finishing any of these activities ends the whole process
		// instead.
		if (salirDelTodo) {exitAll ();}
		super.finish ();
	} // FIN finish


	protected void finishResult (int resultCode) {

		setResult (resultCode);
		finish ();
	} // FIN finishResult


	/**
	 * Defaults to add, so the current fragment stays underneath the new one.
	 */
	public void cambiarDeFragment (Fragment fragmentACargar) {

		cambiarDeFragment (fragmentACargar, false);
	}	// FIN de cambiarDeFragment

	public static  boolean salirDelTodo=false;

	public void cambiarDeFragment (Fragment fragmentACargar, boolean replace) {

		FragmentManager fragmentManager = getSupportFragmentManager ();		// Creamos un objeto fragmentManager del tipo FragmentManager y se lo igualamos al método getSupportFragmentManager.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction ();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);					// Definimos el tipo de animacion
		if (!replace) {
			fragmentTransaction.add (R.id.realtabcontent, fragmentACargar);} 							// Añadimos un elemento a la sustitución
		else {
			fragmentTransaction.replace (R.id.realtabcontent, fragmentACargar);}						// Sustituimos un elemento por otro

		// Recording the transaction lets Back undo it, removing the added fragment or restoring
		// the replaced one.
		fragmentTransaction.addToBackStack (null);
		fragmentTransaction.commit ();														// Cargamos el elemento
	} // FIN de cambiarDeFragment


	/**
	 * Static Handler created with no looper argument, so it binds to the looper of the thread that
	 * initializes this class. onPostExecute sends it the MSG_SHADOW codes.
	 */
	static public final Handler handler = new Handler () {
		public void handleMessage (Message msg){

			int type = -1;
			Bundle b = msg.getData ();
			if (b != null) {
				type = b.getInt ("type");}

			switch (msg.what){

			default:
				break;
			} // FIN del msg.what 
		} // FIN handleMessage
	}; // FIN handler


	public void myShowDialog (int dlg) {
		showDialog (dlg);
	}

	@Override
	public void showDialog (String txt) {
		showDialog (txt, null);
	}

	/**
	 * The dialog can't be cancelled, so only its button closes it. runAfter is posted to
	 * CommonFragment.handler, so it runs after the click callback has returned.
	 */
	@Override
	public void showDialog (String txt, final Runnable runAfter) {

		iPhoneDialog dlg = new iPhoneDialog (this);
		dlg.setTitle ("");
		dlg.setMessage (txt);
		dlg.setCancelable (false);
		dlg.setButton (Dialog.BUTTON_NEUTRAL, Lang.get ("comun", "btn_aceptar"), new DialogInterface.OnClickListener () {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				if (runAfter != null) {
					CommonFragment.handler.post (runAfter);}
			}
		});
		dlg.show ();
	}

	/**
	 * True from onPreExecute until onPostExecute of a ConnectToServerAsyncTask.
	 */
	protected boolean connecting = false;

	/**
	 * One request per execute. onPreExecute and onPostExecute run on the UI thread, and the
	 * network call runs in doInBackground.
	 */
	public class ConnectToServerAsyncTask extends AsyncTask<Connect_Holder, Void, JSONObject> {

		private Connect_Holder holder = null;
		private JSONObject prevData = null;

		@Override
		protected void onPreExecute () {
			connecting = true;
			
			
			setTransitionN (true);
			// Copy of receivedData taken before the request.
			prevData = receivedData;
		} // FIN onPreExecute


		@Override
		protected JSONObject doInBackground (Connect_Holder... params) {

			// Only the first holder passed to execute is used.
			holder = params[0];
			
			if (holder.flag (Connect_Holder.FLAG_DONTSHOWDIALOG)) {
				holder.dontShowDlg = true;}

			String miTicket = Config.ticket;
			Functions.myLog ("CA.java Mi ticket: " + (miTicket == null || miTicket.length () == 0 ? "vacío" : "presente"));

			// Appends the ticket to the POST body. For example, post "a=1" with ticket T gives
			// "a=1&ticket=T", null post gives "ticket=T", and an empty ticket leaves the body
			// unchanged. Config.ticket must not be null here, because length() is called on it.
			JSONObject ret = JSON.connect (holder.url, (holder.post == null ? "" : holder.post) + (miTicket.length () == 0 ? "" : (holder.post == null ? "ticket="+miTicket : "&ticket="+miTicket)));

			if (ret != null) {
				if (!ret.isNull ("textos")) {
					// Any "textos" object in the reply is passed to a new Lang before
					// onPostExecute runs.
					new Lang (ret.optJSONObject ("textos"));} // FIN del textos
				
				if (!holder.flag (Connect_Holder.FLAG_DONTUPDATESESSION)) {
					ret.isNull ("session");
				}
			}		

			return (ret);
		}	// FIN doInBackground


		@Override
		protected void onPostExecute (final JSONObject result) {
			connecting = false;
			// A null result means no usable reply. The popup's button ends the process, and the
			// session is cleared apart from the user id.
			if (result == null) {
				// Error de conexión
				lastReceivedData = null;

				LayoutInflater inflate = LayoutInflater.from (getApplicationContext ());
				View v = inflate.inflate (R.layout.inc_dlg_alerta_general, null, false);

				((ImageView) v.findViewById (R.id.plusx_bot_close)).setVisibility (View.GONE);

				// An empty Lang text means server texts are not loaded, so string resources are
				// used instead.
				if (Lang.get ("error", "connection_timeout").equals ("")) {
					((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_mensaje)).setText (Html.fromHtml (getResources().getString (R.string.connection_error)));
					((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setText (getResources().getString (R.string.aceptar));}
				else {
					((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_mensaje)).setText (Lang.get ("error", "connection_timeout"));
					((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setText (Lang.get ("comun", "btn_aceptar"));
				}

				((TextView) v.findViewById (R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener (new OnClickListener () {
					@Override
					public void onClick (View v) {
						exitAll ();
					} // FIN de onClick
				});
				// Added with setLayer, so unlike the errorManager popups this one is counted in
				// lCapas.
				setLayer (v);
				Database.db.session_ClearExceptUserID ();
				
			} 
			else {

				// Avisamos al usuario
				if (!holder.dontShowDlg) {
					String errTxt = null;
					if (!result.isNull ("error_txt")) {
						errTxt = result.optString ("error_txt");}
					if (!result.isNull ("msg")) {
						errTxt = result.optString ("msg");}
					if (errTxt != null && !errTxt.equals ("")) {
						showDialog (errTxt, holder.runDialog);}
				}

				// FLAG_MASK strips the flag bits and keeps only the mode. Modes other than NORMAL
				// and ACTIVITY leave receivedData unchanged, so errorManager below then checks the
				// earlier reply.
				int mode = holder.mode & Connect_Holder.FLAG_MASK;
				
				if (mode == Connect_Holder.MODE_NORMAL) {
					handler.sendEmptyMessage (MSG_SHADOWDISABLE);

					receivedData = result;
				}
				if (mode == Connect_Holder.MODE_ACTIVITY) {
					receivedData = result;
					lastReceivedData = result;
					// MODE_ACTIVITY also fills the static copy, delays the shadow message by 2000
					// ms and posts holder.runAfter.
					handler.sendEmptyMessageDelayed (MSG_SHADOWDISABLE, 2000);
					
					if (holder.runAfter != null) {
						handler.post (holder.runAfter);}
				}

				// A reply with no "usuario" object throws NullPointerException on the first line.
				// The catch swallows it, so no session value is stored; a later failure keeps the
				// values already written.
				if (!isCancelled () && receivedData != null) {

					// Comprobaciones la primera vez y para utilizar en otras clases
					try {	// En algunos IDs de error falta el login
					Database.db.setVarSession ("energia", receivedData.optJSONObject ("usuario").optString ("energia"));
					Database.db.setVarSession ("last_update", receivedData.optJSONObject ("usuario").optString ("last_update"));
					Database.db.setVarSession ("energia_maxima", receivedData.optJSONObject ("usuario").optString ("energia_maxima"));
					Database.db.setVarSession ("countdown", receivedData.optJSONObject ("usuario").optString ("countdown"));
					
					ConfMenuFrg_New.escudos = receivedData.optJSONObject ("usuario").optInt ("escudos");
					Database.db.setVarSession("user_rm", receivedData.optJSONObject ("usuario").optString ("usu_id"));
					} catch (Exception e) {}
				} // FIN de ,isCancelled ()

				// Comprobamos los errores y avisamos de ellos
				errorManager ();

				// status para volver al estado anterior
				if (mode == Connect_Holder.MODE_NO_UPDATE_DATA) {
					if (mode == Connect_Holder.MODE_NORMAL) {
						receivedData = prevData;}
					else {
						if (mode == Connect_Holder.MODE_ACTIVITY) {
						receivedData = prevData;
						lastReceivedData = prevData;}}
				} // FIN de mode == 2
			} // FIN  if (result == null) {

			// Both success and failure paths end here, dropping the snapshot and hiding the
			// overlay.
			prevData = null;
			setTransitionN (false);

		} // FIN de onPostExecute


		/**
		 * A cancelled AsyncTask skips onPostExecute, so the overlay has to be hidden here.
		 */
		@Override
		protected void onCancelled () {
			super.onCancelled ();

			setTransitionN (false);
		} // FIN de onCancelled
	} // FIN de ConnectToServerAsyncTask


	/**
	 * Frees and removes every child of layer_generic, including popups added by setLayerN, and
	 * empties lCapas. The layout must contain layer_generic.
	 */
	@Override
	public void removeAllViews () {

		FrameLayout parent = ((FrameLayout) findViewById (R.id.layer_generic));
		LiberarMemoria.start (parent);
		parent.removeAllViews ();
		lCapas.clear ();
	} // FIN de removeAllViews


	@Override
	public void salir () {
		exitAll ();
	} // FIN de salir


	/**
	 * Uses lCapas.size() - 1 as the index. With an empty list the index is -1 and the result is
	 * null.
	 */
	@Override
	public View getLastLayer () {

		FrameLayout parent = ((FrameLayout) findViewById (R.id.layer_generic));
		View v = parent.getChildAt (lCapas.size ()-1);
		return (v);
	} // FIN de getLastLayer


	/**
	 * Returns null when n exceeds the count in lCapas; otherwise it returns child n, which
	 * getChildAt gives as null when n is past the last child.
	 */
	@Override
	public View getLayerN (int n) {
		View v = null;

		FrameLayout parent = ((FrameLayout) findViewById (R.id.layer_generic));
		if (n > lCapas.size ()) { 
			v = null;}
		else {
			v = parent.getChildAt (n);}
		return (v);
	} // FIN de getLayerN


	@Override
	public void setLastTab () {
	} // FIN de setLastTab


	@Override
	public void setTab (String tab) {
	}


	/**
	 * Adds v on top with a fade-in and records it in lCapas; a null v adds nothing.
	 */
	@Override
	public void setLayer (View v) {

		FrameLayout parent = ((FrameLayout) findViewById (R.id.layer_generic));

		if (v != null) {
			v.setAnimation (AnimationUtils.loadAnimation (getApplication (), R.anim.fade_in));
			parent.addView (v);
			lCapas.add (lCapas.size ());}
	} // FIN de setLayer


	/**
	 * Returns the removed view, or null when there was none. The view is freed through
	 * LiberarMemoria before it is detached, and the lCapas entry is dropped.
	 */
	@Override
	public View removeLastLayer () {

		FrameLayout parent = ((FrameLayout) findViewById (R.id.layer_generic));
		View v = parent.getChildAt (lCapas.size ()-1);

		if (v != null) {
			v.setAnimation (AnimationUtils.loadAnimation (getApplication (), R.anim.fade_out));
			LiberarMemoria.start (v);
			parent.removeView (v);
			lCapas.remove (lCapas.size ()-1);}
		return (v);
	} // FIN de removeLastLayer


	/**
	 * lCapas.remove(n) takes an int, so it removes by position rather than by value.
	 */
	@Override
	public View removeLayerN (int n) {

		View v = null;
		FrameLayout parent = ((FrameLayout) findViewById (R.id.layer_generic));

		if (n > lCapas.size ()) { 
			v = null;}
		else {
			v = parent.getChildAt (n);
			v.setAnimation (AnimationUtils.loadAnimation (getApplication (), R.anim.fade_out));
			parent.removeView (v);
			lCapas.remove (n);}

		return (v);
	} // FIN de removeLayerN


	/**
	 * The fragment in realtabcontent must be an AlinearFrg, otherwise the cast throws
	 * ClassCastException; refreshClubFrg below needs a ClubFrg in the same way.
	 */
	@Override
	public void refreshFrg (JSONObject rD) {

		FragmentManager fragmentManager = getSupportFragmentManager ();
		AlinearFrg frg = (AlinearFrg) fragmentManager.findFragmentById (R.id.realtabcontent);
		frg.refreshAlinearFrg (rD);
	} // FIN de refreshFrg


	@Override
	public void refreshClubFrg (JSONObject rD) {

		FragmentManager fragmentManager = getSupportFragmentManager ();
		ClubFrg frg = (ClubFrg) fragmentManager.findFragmentById (R.id.realtabcontent);
		frg.refresh (rD);
	} // FIN de refreshClubFrg


	@Override
	public void setCloseLayer () {
	}


	@Override
	public void reiniciar () {
	}


	@Override
	public void refreshTorneos (JSONObject rD) {
	}


	/**
	 * Connects to Tapjoy with the configured keys and registers the game user id as a string.
	 * Earned points are only logged, video ads are prepared with this activity as the notifier,
	 * and the offer wall opens.
	 */
	@Override
	public void openTapjoy (int id) {
		Functions.myLog ("Tapjoy","Tapjoy -> CommonAct: "+Config.TAPJOY_API_ID);
		TapjoyConnect.requestTapjoyConnect (getApplicationContext (), Config.TAPJOY_API_ID, Config.TAPJOY_API_KEY);
		TapjoyConnect.getTapjoyConnectInstance ().setUserID (id+"");

		Functions.myLog ("Tapjoy", "Id: " + id);
		TapjoyConnect.getTapjoyConnectInstance ().setEarnedPointsNotifier (new TapjoyEarnedPointsNotifier () {
			@Override public void earnedTapPoints (int amount) {
				Functions.myLog ("Tapjoy","Hemos ganado "+amount+" escudos.");}});

		TapjoyConnect.getTapjoyConnectInstance ().initVideoAd (this);
		TapjoyConnect.getTapjoyConnectInstance ().showOffers ();
			} // FIN de openTapjoy

	@Override
	public void setConsumirAlVolver () {
		} // FIN de setConsumirAlVolver

	/**
	 * Video callbacks required by TapjoyVideoNotifier; none of them does anything.
	 */
	@Override public void videoReady () {}
	@Override public void videoError (int err) {}
	@Override public void videoComplete () {}

	/**
	 * Animated version of setTransitionN. It fades the overlay in or out and only logs when the
	 * layout has no all_transicion.
	 */
	@Override
	public void setTransition (boolean show) {

		if (findViewById (R.id.all_transicion) != null) {
			findViewById (R.id.all_transicion).setAnimation (AnimationUtils.loadAnimation (getApplication (), show ? R.anim.fade_in : R.anim.fade_out));
			findViewById (R.id.all_transicion).setVisibility (show ? View.VISIBLE :View.GONE);}
		else {
			Functions.myLog ("Falta layout de transici\u00f3n");
		} // FIN de findViewById (R.id.all_transicion) != null
	} // FIN de setTransition
	
} // FIN CommonAct
