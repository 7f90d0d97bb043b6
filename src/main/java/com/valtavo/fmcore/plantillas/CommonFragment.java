/*
 * Fragment that runs server requests in a background task and turns each JSON answer into stored
 * state, dialog layers and header updates; it also places a banner ad and runs an energy countdown
 * in the header. The host activity must implement both nested interfaces, because onAttach casts
 * it to them and every layer, transition and navigation step goes through miInterfaz. A request
 * runs onPreExecute, then doInBackground, which posts with the session ticket and stores the
 * language texts and session, then onPostExecute. onPostExecute stores the answer in receivedData,
 * writes user values into the session, refreshes the header, then calls errorManager and, for
 * status 0 or 100, subirNivel. The header refresh starts a Timer whose ticks post view updates
 * through the static handler; the timer is cancelled on reset and in onDestroyView, and a running
 * request is cancelled in onStop.
 */
package com.valtavo.fmcore.plantillas;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavo.fmcore.EscudosFrg;
import com.valtavo.fmcore.Login_New;
import com.valtavo.fmcore.R;
import com.valtavo.fmcore.TiendaComprarFrg;
import com.valtavo.utils.Database;
import com.valtavo.utils.Functions;
import com.valtavo.utils.JSON;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CommonFragment extends Fragment{
	
	/**
	 * Callbacks into the host activity, which onAttach casts to this type. This class pushes its
	 * dialog views with setLayer and closes them with removeLastLayer, or leaves through salir.
	 */
	public interface MiInterfaz{
		void reiniciar();
		void myShowDialog(int miIdActual);
		void openTapjoy(int miIdActual);
		void removeAllViews();
		void setTransition(final boolean activo);
		void showDialog(final String textoDialogo);
		void showDialog(final String textoDialogo, final Runnable callback);
		void setTab(final String idTab);
		void setLastTab();
		void cambiarDeFragment(final Fragment nuevoFragment);
		void cambiarDeFragment(final Fragment nuevoFragment, final boolean esCabecera);
		void setCloseLayer();
		
		void setLayer(final View nueva_capa);
		View removeLastLayer();
		View removeLayerN(final int i);
		View getLastLayer();
		View getLayerN(final int i);
		
		void setConsumirAlVolver();
		
		void salir();
	}
	/**
	 * Host activity seen as MiInterfaz, set in onAttach; the request task calls it from
	 * onPreExecute on, so a request must not start before the fragment is attached.
	 */
	protected MiInterfaz miInterfaz;
	
	/**
	 * Second view of the host activity, also cast in onAttach; a ClassCastException there names
	 * the activity that lacks it.
	 */
	public interface InterfazDeRetorno{
		void refreshFrg(JSONObject datos);
		void refreshTorneos(JSONObject datos);
		void refreshClubFrg(JSONObject datos);
		void refreshCabecera(JSONObject datos);
	}
	protected InterfazDeRetorno idr;
	
	/**
	 * Same number as the status for which errorManager shows the connection timeout layer (case
	 * 1000).
	 */
	public static final int DLG_ERROR_CONEXION = 1000;
	/**
	 * Static, so every instance shares it. A Handler built with no Looper argument binds to the
	 * Looper of the thread that creates it, here the thread that first initialises this class; the
	 * energy timer posts its view updates through it so they leave the Timer thread.
	 */
	public static final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{

				Bundle b = msg.getData();
				int type = -1;
				if(b != null)
				{
					type = b.getInt("type");
				}
	           	switch(msg.what)
	           	{
					default:
		           	break;
	           	}
		}
	};
	
	public static final int MSG_SHADOWENABLE = 10001;
	/**
	 * 10002; onPostExecute sends it at once in normal mode and after 2000 ms in activity mode.
	 */
	public static final int MSG_SHADOWDISABLE = MSG_SHADOWENABLE + 1;

	/**
	 * True from onPreExecute until onPostExecute of a request task.
	 */
	protected boolean connecting = false;
	
	/**
	 * Latest server answer for this fragment; errorManager, isErrorManager, subirNivel and the
	 * inflar methods read it instead of taking a parameter, so they must run after it is set.
	 */
	protected JSONObject receivedData = null;
	/**
	 * Static, so all instances share it: it keeps the last activity-mode answer and is reset to
	 * null when a request gets no answer.
	 */
	protected static JSONObject lastReceivedData = null;
	
	/**
	 * Cleared whenever a request returns a non-null answer.
	 */
	protected Runnable runAfterError = null;
	
	/**
	 * Post data, URL and flags come in a Connect_Holder; the result is the parsed answer, or null
	 * when JSON.connect returns null. As an inner class it reads and writes this fragment's fields
	 * directly.
	 */
	public class ConnectToServerAsyncTask extends AsyncTask<Connect_Holder, Void, JSONObject> {
		private Connect_Holder holder = null;
		/**
		 * Snapshot of receivedData taken before the request and set back to null at the end of
		 * onPostExecute.
		 */
		private JSONObject prevData = null;
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground; the transition stays on until
			// onPostExecute or onCancelled turns it off.
			connecting = true;
			miInterfaz.setTransition(true);
			prevData = receivedData;
		}
				
		@Override
		protected JSONObject doInBackground(final Connect_Holder... params){
			// Only the first holder is used; calling execute with none throws
			// ArrayIndexOutOfBoundsException here.
			holder = params[0];
			
			// Copied into dontShowDlg so onPostExecute, which runs later, reads the choice from
			// the same holder.
			if(holder.flag(Connect_Holder.FLAG_DONTSHOWDIALOG))
			{
				holder.dontShowDlg = true;
			}
			if(holder.flag(Connect_Holder.FLAG_FB_LOGOUT))
			{
				try {
					Login_New.facebook.logout(getActivity());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Config.ticket must not be null, since length() is called on it; an empty ticket
			// means none is sent.
			String miTicket = Config.ticket;
			
			// Only a mask is logged, so the ticket value never reaches the log.
			Functions.myLog("CA.java Mi ticket: "+(miTicket.length() == 0 ? "" : "****"));
			// Appends the ticket to the body: post "a=1" with ticket "T" gives "a=1&ticket=T", a
			// null post gives "ticket=T", and an empty ticket leaves the post as it is, or "" when
			// it is null.
			JSONObject ret = JSON.connect(holder.url, (holder.post == null ? "" : holder.post) + (miTicket.length() == 0 ? "" : (holder.post == null ? "ticket="+miTicket : "&ticket="+miTicket)));
			if(ret != null)
			{
				// Texts and session are saved here on the background thread, so they are kept even
				// if the task is cancelled before onPostExecute.
				if(ret.optJSONObject("textos") != null)
					Database.db.saveLanguage(ret.optJSONObject("textos").toString());
				// isNull is true both for a missing key and for a JSON null, so either one skips
				// the session update.
				if(!holder.flag(Connect_Holder.FLAG_DONTUPDATESESSION) && !ret.isNull("session"))
				{
					Database.db.session_Update(ret.optJSONObject("session"));
					// Seconds since the epoch, stored as a string.
					Database.db.setVarSession("session_ts", ""+System.currentTimeMillis()/1000);
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Runs on the UI thread only when the task was not cancelled.
			connecting = false;
			// A null answer drops the shared lastReceivedData and shows a timeout layer whose only
			// button leaves the app.
			if(result == null)
			{
				lastReceivedData = null;
				// Any exception while building the layer, for example LayoutInflater.from with a
				// null activity, is swallowed so the session is still cleared below.
				if(!CommonFragment.this.isRemoving())
				{
					try{
						LayoutInflater inflate = LayoutInflater.from(getActivity());
						
						// Reuses the general alert layout; its close icon is hidden so the accept
						// button, which calls salir, is the only way out.
						View v = inflate.inflate(R.layout.inc_dlg_alerta_general, null, false);
						
						((ImageView)v.findViewById(R.id.plusx_bot_close)).setVisibility(View.GONE);
						((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(Lang.get("error", "connection_timeout"));
						((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
						((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								miInterfaz.salir();
							}
						});
						
						miInterfaz.setLayer(v);
					}catch(Exception ex){
					}
				}
				// Runs even when the fragment is being removed, so a request with no answer always
				// clears the stored session except the user ID.
				Database.db.session_ClearExceptUserID();
			}else{
				// Any answer, even one with an error status, ends the retry kept in runAfterError.
				runAfterError = null;
				if(!holder.dontShowDlg)
				{
					// When both keys are present, msg wins because it is read second; a missing or
					// empty text shows no dialog.
					String errTxt = null;
					
					if(!result.isNull("error_txt"))
						errTxt = result.optString("error_txt");
					
					if(!result.isNull("msg"))
						errTxt = result.optString("msg");
					
					if(errTxt != null && !errTxt.equals(""))
						miInterfaz.showDialog(errTxt, holder.runDialog);
				}
				
				// holder.mode holds more than the mode; only the bits kept by FLAG_MASK are
				// compared with the MODE_ constants.
				final int mode = holder.mode & Connect_Holder.FLAG_MASK;
				
				if(mode == Connect_Holder.MODE_NORMAL){
					
					handler.sendEmptyMessage(MSG_SHADOWDISABLE);
					
					// Normal mode keeps the answer only in this fragment.
					receivedData = result;
				}
				
				// Activity mode also stores the answer in the static lastReceivedData and posts
				// holder.runAfter to the handler, so it runs after the current UI work rather than
				// inside onPostExecute.
				if(mode == Connect_Holder.MODE_ACTIVITY){
					
					receivedData = result;
					lastReceivedData = result;
					
					handler.sendEmptyMessageDelayed(MSG_SHADOWDISABLE, 2000);
					
					if(holder.runAfter!= null)
						handler.post(holder.runAfter);
				}
				
				// For modes other than normal and activity receivedData is not replaced above, so
				// these values come from whatever it already held. The session values are written
				// before actualizarCabecera because cargarContadorEnergia reads energia,
				// energia_maxima and countdown from the session. A missing usuario object throws
				// inside the try and skips the rest of the block, user_rm included.
				if(!isCancelled() && receivedData != null)
				{
					try{
						Database.db.setVarSession("energia", receivedData.optJSONObject("usuario").optString("energia"));
						Database.db.setVarSession("last_update", receivedData.optJSONObject("usuario").optString("last_update"));
						Database.db.setVarSession("energia_maxima", receivedData.optJSONObject("usuario").optString("energia_maxima"));
						Database.db.setVarSession("countdown", receivedData.optJSONObject("usuario").optString("countdown"));
						
						actualizarCabecera(receivedData.optJSONObject("usuario"));
						
						Database.db.setVarSession("user_rm", receivedData.optJSONObject("usuario").optString("usu_id"));
					}catch(Exception ex){
						
					}
				}
				
				
				// errorManager shows the layer for the status; subirNivel follows only when
				// isErrorManager sees status 0 or 100.
				errorManager();
				
				if(!isErrorManager())
					subirNivel();

					if(mode == Connect_Holder.MODE_NO_UPDATE_DATA){

						if(mode == Connect_Holder.MODE_NORMAL)
							receivedData = prevData;
						
						else if(mode == Connect_Holder.MODE_ACTIVITY)
						{
							receivedData = prevData;
							lastReceivedData = prevData;
						}
					}
			}
			// Reached on every path that is not cancelled, so the transition started in
			// onPreExecute ends here.
			prevData = null;
			miInterfaz.setTransition(false);
		}
		
		/**
		 * AsyncTask calls this instead of onPostExecute after cancel, so the transition must also
		 * be turned off here.
		 */
		@Override  
		protected void onCancelled(){  
		       super.onCancelled();  
		       miInterfaz.setTransition(false); 
		}
	}

	/**
	 * Not assigned in this class; onStop cancels it when it is set.
	 */
	protected ConnectToServerAsyncTask conAt = null;

	protected Runnable onceLoaded = null;
	
	@Override
	public void onAttach(final Activity activity){
		super.onAttach(activity);
		Functions.myLog("Fragment onAttach();");
		try {
			// Both casts fail at attach time with a message naming the activity, rather than at
			// the first callback.
			miInterfaz = (MiInterfaz) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement miInterfaz");
		}
			
		try {
			idr = (InterfazDeRetorno) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement InterfazDeRetorno");
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Functions.myLog("Fragment onCreate();");
	}
			
	@Override
	public void onActivityCreated(final Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		// Fragments without a layout skip the header and back-button setup.
		if(getView() == null) return;
		
		Functions.myLog("Fragment onActivityCreated();");
		
		// Fills the header from the saved header data before any request answers.
		actualizarCabecera(Config.getCabecera());
		
		Functions.myLog("Pila fuera: "+getFragmentManager().getBackStackEntryCount());
		
		// The listener goes on the text view inside the back-button layout, which only layouts
		// with the second header contain; pressing it pops the top back-stack entry, the same as
		// finishFrg.
		if(getView().findViewById(R.id.inc_cabecera_2_ll_atras) != null)
		{
			((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FragmentManager fm = getFragmentManager();
					fm.popBackStack();
					Functions.myLog("Pila onClick: "+fm.getBackStackEntryCount());
				}
			});
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		Functions.myLog("Fragment onStart();");
			
		// Called on every start, so the banner is also checked when the fragment comes back to the
		// foreground.
		cargarPublicidad();
	}

	@Override
	public void onResume(){
		super.onResume();
		Functions.myLog("Fragment onResume();");
	}

	@Override
	public void onPause(){
		super.onPause();
		Functions.myLog("Fragment onPause();");
	}

	@Override
	public void onStop(){
		super.onStop();
		Functions.myLog("Fragment onStop();");

		// Stops a pending request when the fragment stops; cancel(true) may interrupt
		// doInBackground, and onCancelled then turns the transition off.
		if(conAt != null)
			conAt.cancel(true);
	}

	@Override
	public void onDestroyView(){
		Functions.myLog("Fragment onDestroyView();");
			
		// The timer is cancelled before the view goes, since its posted runnables look up header
		// views; purge drops the cancelled tasks from the timer's queue.
		if(contadorEnergia != null)
		{
			contadorEnergia.cancel();
			contadorEnergia.purge();
			contadorEnergia = null;
			Functions.myLog("Contador", "Eliminamos contador al salir");
		}else{
			Functions.myLog("Contador", "No eliminamos contador porque no está seteado");
		}
			
		// Clears the activity's layers and frees this view's resources before super.onDestroyView,
		// while getView() still returns the view.
		miInterfaz.removeAllViews();
		
		LiberarMemoria.start(getView());
			
		super.onDestroyView();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		Functions.myLog("Fragment onDestroy();");
	}

	@Override
	public void onDetach(){
		super.onDetach();
		Functions.myLog("Fragment onDetach();");
	}
		
	/**
	 * Replaced by a new AdView when the view is rebuilt, because the old one's parent then belongs
	 * to the previous view.
	 */
	private AdView admob = null;
	
	public void cargarPublicidad(){
		Functions.myLog("publi", "llega a la funcion");
		// Fragments without a layout get no banner. When the banner placeholder exists, the layout
		// must also contain adViewParent. This runs on every onStart and adds the AdView only when
		// this view does not hold it yet.
		if(getView() != null && getView().findViewById(R.id.inc_admob_banner_view) != null
				&& (admob == null || admob.getParent() != getView().findViewById(R.id.adViewParent)))
		{
			Functions.myLog("publi", "encuentra el parent");
			// Banner size with the key from Config; the view is added to adViewParent before the
			// ad request is sent.
			admob = new AdView(getActivity(), AdSize.BANNER, Config.ADMOB_API_KEY);
			((LinearLayout)getView().findViewById(R.id.adViewParent)).addView(admob);
			AdRequest adRequest = new AdRequest();
			// In the legacy Google AdMob SDK, devices added with addTestDevice, here the emulator
			// and three device IDs, receive test ads instead of live ones.
			adRequest.addTestDevice(AdRequest.TEST_EMULATOR); 
			adRequest.addTestDevice("AC787D1CC57543F73883B9BBB8DCB31D");
			adRequest.addTestDevice("6D4785D8FAC26A570E818EF1F990E971");
			adRequest.addTestDevice("FB4B489F93FFBA5EE6F5D39CCADD9330");
			admob.loadAd(adRequest);
			Functions.myLog("publi", "carga la publi");
		}
	}
		
	/**
	 * Returns true, meaning error, unless the status is 0 or 100. optInt gives 0 for a missing or
	 * non-numeric status, so an answer without status counts as success, while null data counts as
	 * an error.
	 */
	protected boolean isErrorManager(){
		boolean errorfound = true;
		if(receivedData != null)
		{
			switch(receivedData.optInt("status")){
				case 0:
					errorfound = false;
					break;
				
				case 100:
					errorfound = false;
					break;
			}
		}
		return errorfound;
	}
		
	/**
	 * Shows a layer for each known status and returns false only for status 0. Null data, unknown
	 * statuses and an answer that comes after the fragment has left its activity return true and
	 * show nothing. Statuses -1, -5 and -6 call setCloseLayer first, and their buttons leave the
	 * app. The other layers only remove themselves.
	 */
	protected boolean errorManager(){
		boolean errorfound = true;
		// Returning here keeps the layer code from inflating with a null activity once the
		// fragment has been detached.
		if(receivedData == null || getActivity() == null)errorfound = true;
		else{
			LayoutInflater inflate = LayoutInflater.from(getActivity());
				
			View v = null;
			// Each case only builds the layer; it is pushed once after the switch, and status 0
			// returns before that.
			switch(receivedData.optInt("status")){
			case 0:
				return false;
				
			case 1:
				// Status 1 shows the server's mensaje with an accept button that only closes the
				// layer.
				v = inflate.inflate(R.layout.inc_dlg_alerta_general, null, false);
					
				((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
				((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener(new View.OnClickListener() {
						
					@Override
					public void onClick(View v) {
						miInterfaz.removeLastLayer();
					}
				});
				((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(receivedData.optString("mensaje"));
					
				break;
					
				case 2:
					// Status 2 adds a close icon, and its main button closes the layer and opens
					// TiendaComprarFrg; status 4 does the same with the energy icon, and status 3
					// opens EscudosFrg instead.
					v = inflate.inflate(R.layout.inc_dlg_alerta_general, null, false);
					
					((ImageView)v.findViewById(R.id.inc_dlg_alerta_general_iv_icono)).setImageResource(R.drawable.alert_budget);
					((ImageView)v.findViewById(R.id.plusx_bot_close)).setVisibility(View.VISIBLE);
					((ImageView)v.findViewById(R.id.plusx_bot_close)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							miInterfaz.removeLastLayer();
						}
					});
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setText(Lang.get("comun", "aumentar_presupuesto"));
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							miInterfaz.removeLastLayer();
							miInterfaz.cambiarDeFragment(new TiendaComprarFrg());
						}
					});
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(receivedData.optString("mensaje"));
				break;
				
				case 3:
					v = inflate.inflate(R.layout.inc_dlg_alerta_general, null, false);
						
					((ImageView)v.findViewById(R.id.inc_dlg_alerta_general_iv_icono)).setImageResource(R.drawable.alert_shield);
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setText(Lang.get("escudos", "compra_mas"));
					((ImageView)v.findViewById(R.id.plusx_bot_close)).setVisibility(View.VISIBLE);
					((ImageView)v.findViewById(R.id.plusx_bot_close)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							miInterfaz.removeLastLayer();
						}
					});
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							miInterfaz.removeLastLayer();
							miInterfaz.cambiarDeFragment(new EscudosFrg());
						}
					});
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(receivedData.optString("mensaje"));
						
				break;
					
				case 4:
					v = inflate.inflate(R.layout.inc_dlg_alerta_general, null, false);
						
					((ImageView)v.findViewById(R.id.inc_dlg_alerta_general_iv_icono)).setImageResource(R.drawable.alert_energy);
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setText(Lang.get("comun", "MSG_energia"));
					((ImageView)v.findViewById(R.id.plusx_bot_close)).setVisibility(View.VISIBLE);
					((ImageView)v.findViewById(R.id.plusx_bot_close)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							miInterfaz.removeLastLayer();
						}
					});
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							miInterfaz.removeLastLayer();
							miInterfaz.cambiarDeFragment(new TiendaComprarFrg());
						}
					});
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(receivedData.optString("mensaje"));
							
				break;
					
				case -1:
					// setCloseLayer runs before the maintenance layer is built; a tap anywhere on
					// its root calls salir.
					miInterfaz.setCloseLayer();
					
					v = inflate.inflate(R.layout.inc_dlg_mantenimiento, null, false);
					((TextView)v.findViewById(R.id.inc_dlg_mantenimiento_tv_01)).setText(Lang.get("mantenimiento", "tit_mantenimiento"));
					((TextView)v.findViewById(R.id.inc_dlg_mantenimiento_tv_02)).setText(Lang.get("mantenimiento", "txt_mantenimiento"));
					
					((RelativeLayout)v.findViewById(R.id.raiz_mantenimiento)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							miInterfaz.salir();
						}
					});
					
				break;
					
				case -4:
					// Statuses -4 and 1000 show local texts instead of the server's mensaje.
					v = inflate.inflate(R.layout.inc_dlg_alerta_general, null, false);
						
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener(new View.OnClickListener() {
							
						@Override
						public void onClick(View v) {
							miInterfaz.removeLastLayer();
						}
					});
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(Lang.get("mi_cuenta", "no_borrar_tramposo"));
						
				break;
					
				case -5:
					miInterfaz.setCloseLayer();
					
					v = inflate.inflate(R.layout.inc_dlg_alerta_general, null, false);
						
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							miInterfaz.salir();
						}
					});
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(Lang.get("comun", "sesion_perdida"));
						
				break;
					
				case -6:
					miInterfaz.setCloseLayer();
					
					// Status -6 uses the card alert layout, whose close icon is the only control
					// and calls salir.
					v = inflate.inflate(R.layout.inc_dlg_alerta_tarjetas, null, false);
						
					((TextView)v.findViewById(R.id.inc_dlg_alerta_tarjetas_titulo)).setText(Lang.get("consejos", "tit_bloqueado"));
					((TextView)v.findViewById(R.id.inc_dlg_alerta_tarjetas_mensaje)).setText(Lang.get("consejos", "txt_bloqueado"));
									
					((ImageView)v.findViewById(R.id.plusx_bot_close)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							miInterfaz.salir();
						}
					});
						
				break;
					
				case 99:
					v = inflate.inflate(R.layout.inc_dlg_alerta_general, null, false);
						
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							miInterfaz.removeLastLayer();
						}
					});
					
					((ImageView)v.findViewById(R.id.inc_dlg_alerta_general_iv_icono)).setImageResource(R.drawable.alert_ok);
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(receivedData.optString("mensaje"));
						
				break;
					
				case 100:
					v = inflate.inflate(R.layout.inc_dlg_inst_comprado, null, false);
					((TextView)v.findViewById(R.id.inc_dlg_inst_comprado_tv_cantidad)).setText(receivedData.optString("mensaje"));
					// Status 100 has no button: about 1200 ms after posting it removes the newest
					// layer, which is this one unless another layer was pushed in the meantime.
					v.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							miInterfaz.removeLastLayer();
						}
					}, 1200);
						
				break;
					
				case 1000:
					v = inflate.inflate(R.layout.inc_dlg_alerta_general, null, false);
						
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							miInterfaz.removeLastLayer();
						}
					});
					((TextView)v.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(Lang.get("error", "connection_timeout"));
						
				break;
			}
				
			// Unknown statuses leave v null, so nothing is pushed, yet the method still returns
			// true.
			if(v != null){
				miInterfaz.setLayer(v);
			}
			
			errorfound = true;
		}
		
		return errorfound;
	}
	
	/**
	 * Stores the user JSON in Config.toJSONCabecera first, so the saved header changes even when a
	 * view lookup below fails. All view work sits in one try, so a missing view or a bad session
	 * value stops the rest of the refresh and only prints the trace.
	 */
	protected void actualizarCabecera(final JSONObject usuario){
		if(usuario != null)
		{
			try{
				Config.toJSONCabecera = usuario.toString();
				
				// Compares the runtime class name, so only a fragment whose class is exactly
				// com.valtavo.fmcore.Escritorio gets the first header, the experience bar and
				// counter mode 0; any other class, a subclass of it included, gets the second
				// header and mode 1.
				if(getClass().getName().equals("com.valtavo.fmcore.Escritorio"))
				{
					((TextView)getView().findViewById(R.id.inc_cabecera_1_tv_presupuesto)).setText(Functions.formatearNumero(usuario.optInt("presupuesto")));
					((TextView)getView().findViewById(R.id.inc_cabecera_1_tv_escudos)).setText(usuario.optString("escudos", ""));
					((TextView)getView().findViewById(R.id.inc_cabecera_1_tv_socios)).setText(usuario.optString("socios", ""));
					
					((TextView)getView().findViewById(R.id.inc_cabecera_1_tv_energia)).setText(usuario.optString("energia", "")+"/"+usuario.optString("energia_maxima", ""));
					
					((TextView)getView().findViewById(R.id.inc_cabecera_1_tv_nivel)).setText(usuario.optString("nivel", ""));
					((TextView)getView().findViewById(R.id.inc_cabecera_1_tv_experiencia_txt)).setText("xp. "+Functions.formatearNumero(usuario.optInt("experiencia", 0)));
					
					((ImageView)getView().findViewById(R.id.inc_cabecera_1_iv_escudos)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							miInterfaz.cambiarDeFragment(new EscudosFrg());
						}
					});
					
					((ImageView)getView().findViewById(R.id.inc_cabecera_1_iv_presupuesto)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							// Each shop shortcut resets TiendaComprarFrg.modo to 0 before opening
							// it.
							TiendaComprarFrg.modo = 0;
							miInterfaz.cambiarDeFragment(new TiendaComprarFrg());
						}
					});
					
					((ImageView)getView().findViewById(R.id.inc_cabecera_1_iv_socios)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							TiendaComprarFrg.modo = 0;
							miInterfaz.cambiarDeFragment(new TiendaComprarFrg());
						}
					});
					
					((ImageView)getView().findViewById(R.id.inc_cabecera_1_iv_energia)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							TiendaComprarFrg.modo = 0;
							miInterfaz.cambiarDeFragment(new TiendaComprarFrg());
						}
					});
					
					
					// A max_nivel equal to min_nivel makes setExperienciaFx divide by zero, which
					// the catch below absorbs, skipping the counter and the panel stats.
					setExperienciaFx(usuario.optInt("min_nivel"), usuario.optInt("experiencia"), usuario.optInt("max_nivel"));
					
					// Starts or restarts the countdown from the session values onPostExecute wrote
					// before this call.
					cargarContadorEnergia(0);
				}else{
					((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_presupuesto)).setText(Functions.formatearNumero(usuario.optInt("presupuesto", 0)));
					((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_escudos)).setText(usuario.optString("escudos", ""));
					((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_socios)).setText(usuario.optString("socios", ""));
					
					((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_energia)).setText(usuario.optString("energia", "")+"/"+usuario.optString("energia_maxima", ""));
					
					((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_nivel)).setText(usuario.optString("nivel", ""));
					
					
					((ImageView)getView().findViewById(R.id.inc_cabecera_2_iv_escudos)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							miInterfaz.cambiarDeFragment(new EscudosFrg());
						}
					});
					
					((ImageView)getView().findViewById(R.id.inc_cabecera_2_iv_presupuesto)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							TiendaComprarFrg.modo = 0;
							miInterfaz.cambiarDeFragment(new TiendaComprarFrg());
						}
					});
					
					((ImageView)getView().findViewById(R.id.inc_cabecera_2_iv_socios)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							TiendaComprarFrg.modo = 0;
							miInterfaz.cambiarDeFragment(new TiendaComprarFrg());
						}
					});
					
					((ImageView)getView().findViewById(R.id.inc_cabecera_2_iv_energia)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							TiendaComprarFrg.modo = 0;
							miInterfaz.cambiarDeFragment(new TiendaComprarFrg());
						}
					});
					
					cargarContadorEnergia(1);
				}
				
				((TextView)getView().findViewById(R.id.panel_inside_tv_ataque)).setText(usuario.optString("ataque",""));
				((TextView)getView().findViewById(R.id.panel_inside_tv_defensa)).setText(usuario.optString("defensa",""));
				((TextView)getView().findViewById(R.id.panel_inside_tv_musculacion)).setText(usuario.optString("musculacion",""));
				((TextView)getView().findViewById(R.id.panel_inside_tv_manten_ef)).setText(usuario.optString("manten_ef",""));
				
				
				Functions.myLog("Hemos actualizado la cabecera");
				
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * miEnergia and contador_segundos change on the Timer thread and are copied into final locals
	 * before being posted to the handler.
	 */
	private int miEnergia = 0;
	/**
	 * Seconds left before the next energy point; set back to 60 after each point.
	 */
	private int contador_segundos = 60;
	/**
	 * Null when no counter has been started, or after a reset or onDestroyView cleared it.
	 */
	private Timer contadorEnergia;


	/**
	 * Reads energy, maximum and countdown from the session, so they must already be stored as
	 * integer strings. A missing or non-numeric value throws, and actualizarCabecera catches it.
	 * Any previous timer is cancelled first so that only one counter runs. Nothing is scheduled
	 * when energy is already at the maximum, and the counter then shows the full state.
	 */
	private void cargarContadorEnergia(final int modo)
	{
		if(contadorEnergia != null)
		{
			Functions.myLog("Contador", "Reseteamos el contador");
			contadorEnergia.cancel();
			contadorEnergia.purge();
			contadorEnergia = null;
		}
		
		Functions.myLog("Contador", "Iniciamos contador");
		final int energia = Integer.parseInt(Database.db.getVarSession("energia"));
		final int energia_maxima = Integer.parseInt(Database.db.getVarSession("energia_maxima"));
		final int countdown = Integer.parseInt(Database.db.getVarSession("countdown"));
	
		// Example: energia 3, energia_maxima 5, countdown 10. The first tick runs at once and
		// shows 9; the tenth tick reaches 0, raises energy to 4 and restarts at 60; sixty ticks
		// later energy reaches 5 and the task stops. A countdown of 0 or less adds a point on the
		// very first tick.
		if(energia < energia_maxima)
		{
			miEnergia = energia;
			contador_segundos = countdown;
			
			
			contadorEnergia = new Timer();
			// Delay 0 and period 1000 ms; ticks run on the Timer's own thread, so views are
			// touched only inside runnables posted to handler.
			contadorEnergia.scheduleAtFixedRate(new TimerTask(){
				@Override
				public void run(){
					contador_segundos -= 1;
					// Copied because the posted runnable may run after the next tick has changed
					// the field.
					final int segundos = contador_segundos;
					
					handler.post(new Runnable()
					{
						public void run()
						{
							
							// The view may be gone when the runnable runs, so each update first
							// checks getView().
							if(getView() != null)
							{
								if(modo == 0)
									((TextView)getView().findViewById(R.id.inc_cabecera_1_txt_energia)).setText("+ "+Lang.get("cabecera_iphone", "energia_recarga") + segundos);
								else{
									((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_energia_contador)).setText("+ "+Lang.get("cabecera_iphone", "energia_recarga") + segundos);
									((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_energia_contador)).setVisibility(View.VISIBLE);
								}
							}
						}
					});
					if(contador_segundos <= 0){
						
						miEnergia += 1;
						final int energiaActual = miEnergia;
						
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if(getView() != null)
									((TextView)getView().findViewById((modo == 0 ? R.id.inc_cabecera_1_tv_energia : R.id.inc_cabecera_2_tv_energia))).setText(""+ energiaActual +"/"+energia_maxima);
							}
						});
						
						contador_segundos = 60;
					}
					
					// Checked on every tick after any increment, so the task stops on the tick
					// that fills the energy.
					if(miEnergia >= energia_maxima)
					{
						// This cancels only the task. contadorEnergia keeps the Timer until the next reset
						// or onDestroyView.
						cancel();
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if(getView() == null)
									return;
								if(modo == 0)
									((TextView)getView().findViewById(R.id.inc_cabecera_1_txt_energia)).setText("+ "+Lang.get("cabecera_iphone", "energia"));
								else
									((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_energia_contador)).setVisibility(View.GONE);
							}
						});
					}
				}
			}, 0, 1000);
		}
		else if(modo == 0)
			((TextView)getView().findViewById(R.id.inc_cabecera_1_txt_energia)).setText("+ "+Lang.get("cabecera_iphone", "energia"));
		else
			((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_energia_contador)).setVisibility(View.GONE);
	}

	/**
	 * Sets the short bar to the part of the current level already earned: width = (exp - minN) *
	 * full / (maxN - minN). Example: minN 100, exp 150, maxN 200 and a full width of 300 give 50 *
	 * 300 / 100 = 150. Multiplying first keeps integer precision; the full width comes from the
	 * long bar's layout params, not its measured size.
	 */
	private void setExperienciaFx(final int minN, final int exp, final int maxN)
	{
		
		int anchoXCompleta = getView().findViewById(R.id.inc_cabecera_1_iv_barra_larga).getLayoutParams().width;

		int expR = exp-minN;
		int maxR = maxN-minN;
		
		int anchoCorta = (expR * anchoXCompleta / maxR);
		
		ViewGroup.LayoutParams lp = getView().findViewById(R.id.inc_cabecera_1_iv_barra_corta).getLayoutParams();
		
		lp.width = anchoCorta;
		
		getView().findViewById(R.id.inc_cabecera_1_iv_barra_corta).setLayoutParams(lp);
	}

	/**
	 * Same action as the header's back button: pops the top back-stack entry.
	 */
	protected void finishFrg()
	{
		FragmentManager fm = this.getFragmentManager();
		fm.popBackStack();
	}

	
	
		/**
		 * Does nothing unless usuario.sube_nivel is present and the fragment is still in its
		 * activity. Equipment takes priority over a player card. With neither, a gift image and an
		 * amount are shown.
		 */
		public void subirNivel()
		{
			// Each level of the nested path is checked, so an answer without usuario or sube_nivel
			// shows nothing.
			if(getActivity() == null || receivedData == null || receivedData.optJSONObject("usuario") == null || receivedData.optJSONObject("usuario").optJSONObject("sube_nivel") == null)
				return;
		
			JSONObject sube = receivedData.optJSONObject("usuario").optJSONObject("sube_nivel");
		
			LayoutInflater inflate = LayoutInflater.from(getActivity());

			View v = inflate.inflate(R.layout.inc_dlg_alert_sube_nivel, null, false);
			
			((TextView)v.findViewById(R.id.inc_dlg_alert_sube_nivel_tv_has_subido)).setText(Lang.get("comun", "mgs_sube_nivel"));
			((TextView)v.findViewById(R.id.inc_dlg_alert_sube_nivel_has_ganado)).setText(Lang.get("publicaciones", "has_obtenido"));
			((TextView)v.findViewById(R.id.inc_dlg_alert_sube_nivel_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
			((TextView)v.findViewById(R.id.inc_dlg_alert_sube_nivel_tv_aceptar)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					miInterfaz.removeLastLayer();
				}
			});
			
			// Equipment or card hides the normal section and shows its own. In the gift case
			// visibilities stay as the layout declares them, the image comes from the integer in
			// nombre and the amount is formatted by Functions.formatearNumero.
			if(sube.optJSONObject("equipamiento") != null)
			{
				((LinearLayout)v.findViewById(R.id.inc_dlg_sube_nivel_ll_normal)).setVisibility(View.GONE);
				v.findViewById(R.id.inc_dlg_sube_nivel_equipamiento).setVisibility(View.VISIBLE);
				v.findViewById(R.id.inc_dlg_sube_nivel_carta).setVisibility(View.GONE);
				
				inflarEquipamiento(v);
				
			}else if(sube.optJSONArray("jugador") != null)
			{
				((LinearLayout)v.findViewById(R.id.inc_dlg_sube_nivel_ll_normal)).setVisibility(View.GONE);
				v.findViewById(R.id.inc_dlg_sube_nivel_equipamiento).setVisibility(View.GONE);
				v.findViewById(R.id.inc_dlg_sube_nivel_carta).setVisibility(View.VISIBLE);
				
				inflarCarta(v);
				
			}else{
				((ImageView)v.findViewById(R.id.inc_dlg_sube_nivel_iv)).setImageResource(Functions.getImgRegalo(sube.optInt("nombre")));
				((TextView)v.findViewById(R.id.inc_dlg_sube_nivel_tv_cantidad)).setText(Functions.formatearNumero(sube.optInt("cantidad")));
			}
			
			miInterfaz.setLayer(v);
		}
		
		/**
		 * Reads the equipment from receivedData again instead of from the caller, relying on
		 * subirNivel having checked that usuario.sube_nivel.equipamiento exists.
		 */
		private void inflarEquipamiento(View contenedor)
		{
			View v = contenedor.findViewById(R.id.inc_dlg_sube_nivel_equipamiento);
			
			JSONObject equip = receivedData.optJSONObject("usuario").optJSONObject("sube_nivel").optJSONObject("equipamiento");
			
			((TextView)v.findViewById(R.id.item_equipamiento_titulo)).setText(equip.optString("titulo"));
			((TextView)v.findViewById(R.id.item_equipamiento_ataque)).setText(equip.optString("ataque"));
			((TextView)v.findViewById(R.id.item_equipamiento_defensa)).setText(equip.optString("defensa"));
			((TextView)v.findViewById(R.id.item_equipamiento_partidos_validos)).setText(Lang.get("comun", "partidos")+": "+equip.optString("partidos_valido"));
			
			// The image URL is the CDN base plus the imagen path, which also serves as the cache
			// key; the image fades in when it is set.
			ImageDownloader.setImageCache(Config.config_cdn_base_url + equip.optString("imagen"), equip.optString("imagen"), (ImageView)v.findViewById(R.id.item_equipamiento_iv), 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			LinearLayout ll_ivs = (LinearLayout)v.findViewById(R.id.item_equipamiento_ll_ivs);
	
			// posicion 1 to 4 shows only child posicion - 1 and makes the others invisible,
			// keeping their space; for example 3 shows child 2. Posicion 5 shows every child, and
			// any other value leaves them as they were.
			switch (equip.optInt("posicion"))
			{
         		case 1:
         			for(int j=0; j < ll_ivs.getChildCount(); j++)
         			{
         				ll_ivs.getChildAt(j).setVisibility(View.INVISIBLE);
         				if(j==0)
         				{
         					ll_ivs.getChildAt(j).setVisibility(View.VISIBLE);
         				}
         			}
         		break;
         		case 2:
         			for(int j=0; j < ll_ivs.getChildCount(); j++)
         			{
         				ll_ivs.getChildAt(j).setVisibility(View.INVISIBLE);
         				if(j==1)
         				{
         					ll_ivs.getChildAt(j).setVisibility(View.VISIBLE);
         				}
         			}
         		break;
         		case 3:
         			for(int j=0; j < ll_ivs.getChildCount(); j++)
         			{
         				ll_ivs.getChildAt(j).setVisibility(View.INVISIBLE);
         				if(j==2)
         				{
         					ll_ivs.getChildAt(j).setVisibility(View.VISIBLE);
         				}
         			}
         		break;
         		case 4:
         			for(int j=0; j < ll_ivs.getChildCount(); j++)
         			{
         				ll_ivs.getChildAt(j).setVisibility(View.INVISIBLE);
         				if(j==3)
         				{
         					ll_ivs.getChildAt(j).setVisibility(View.VISIBLE);
         				}
         			}
         		break;
         		case 5:
         			for(int j=0; j < ll_ivs.getChildCount(); j++)
         			{
         				ll_ivs.getChildAt(j).setVisibility(View.VISIBLE);
         			}
         		break;
			}
		}
		
		private void inflarCarta(View v)
		{	
			// Uses only the first player in the jugador array, whose presence subirNivel has
			// already checked.
			JSONObject raw = receivedData.optJSONObject("usuario").optJSONObject("sube_nivel").optJSONArray("jugador").optJSONObject(0);
			
			Jugador j = new Jugador(raw);
			
			Functions.cargarCartaFx(getActivity(), (RelativeLayout)v.findViewById(R.id.inc_dlg_sube_nivel_carta), j);
		}
	
		
	
	/**
	 * Needs the fragment attached, since getActivity() supplies the input method service; the same
	 * holds for the other keyboard methods.
	 */
	public void showSoftKeyboard(View v){
		((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
	}
		
	public void hideSoftKeyboard(View v){
		((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
		
	/**
	 * visor is shown or hidden right after the keyboard call, so it follows the keyboard's state.
	 */
	public void showSoftKeyboard(View v, View visor){
		((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
		visor.setVisibility(View.VISIBLE);
	}
		
	public void hideSoftKeyboard(View v, View visor){
		((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
		visor.setVisibility(View.GONE);
	}
	
	/**
	 * Takes a whole response and refreshes the header from its usuario object; a null response or
	 * one without usuario changes nothing.
	 */
	public void refreshCabeceraTodos(JSONObject rD)
	{
		Functions.myLog("frg", "Hemos actualizado la cabecera. \u00a1Bien!");
		
		if(rD != null && rD.optJSONObject("usuario") != null)
			actualizarCabecera(rD.optJSONObject("usuario"));
	}
}
