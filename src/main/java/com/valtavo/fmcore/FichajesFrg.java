/*
 * Shows a list of players for sale fetched from "fichajes.php", with position filters, purchases
 * paid in shields or money, and a countdown shown on screen. onActivityCreated starts the first
 * request, and its callback fills the reload cost, starts the countdown, resets the filter to
 * "all" and fills the list. receivedData holds whichever server response arrived last. Before a
 * reload or a purchase, copyReceivedData saves it so it can be put back. The filtro field is
 * shared by the filter icons, their listeners and SeccionAdapter.add, which reads it when
 * rebuilding the list.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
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
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Jugador;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.fmcore.plantillas.Layer;
import com.valtavo.utils.Functions;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FichajesFrg extends CommonFragment {
	
	private SeccionAdapter adapter = null;
	/**
	 * Snapshot of receivedData taken just before a reload or purchase request. It is put back on
	 * error, and after a successful purchase, so later filtering and purchases keep reading the
	 * market response instead of the purchase reply.
	 */
	private JSONObject copyReceivedData;
	
	/**
	 * 0 means all players; 1 to 4 are compared with Jugador.getPosicion() and are also the child
	 * index of the selected icon in the filter bar.
	 */
	private int filtro = 0;
	
	/**
	 * Absolute deadline in epoch seconds, not the remaining time; cargarContador derives it and
	 * each timer tick subtracts the current time from it.
	 */
	private long tiempo_restante = 0;
	private Timer timer;
	private Handler myHandler;
	
	/**
	 * Starts a timed Flurry event named after this class; onStop ends the same event.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);
	}
	
	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// A failure to start the analytics session is only printed, so the fragment still starts.
		try { FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY); } catch (Exception e) { e.printStackTrace(); }
		super.onStart();
	}
    @Override
    public void onStop() {
    	FlurryAgent.endTimedEvent("Activity: " + this.getClass().getName());
        FlurryAgent.onEndSession(getActivity());
        super.onStop();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fichajesfrg, container, false);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        
        // Runs once the first server response is available; it reads "datos" from receivedData, so
        // it depends on that response having that object.
        onceLoaded = new Runnable() {
			@Override
			public void run() {
				Functions.myLog("FichajesFrg.java: Hemos recibido datos buenos del servidor");
				
				((TextView)getView().findViewById(R.id.fichajesfrg_tv_coste_recarga)).setText(receivedData.optJSONObject("datos").optString("coste_recarga"));
				
				cargarContador();
				
				// The filter is reset before filling, because SeccionAdapter.add applies filtro; a
				// value of 0 lets every player through.
				activarFiltro(0);
				populateList();
			}
		};
		conAt = new ConnectToServerAsyncTask();
        conAt.execute(new Connect_Holder[] { new Connect_Holder("fichajes.php", null, Connect_Holder.MODE_ACTIVITY, null, onceLoaded) });
		
		// Creamos la animación y se la cargamos bien maja a la lista.
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		LayoutAnimationController controller = new LayoutAnimationController(anim);
		((ListView)getView().findViewById(R.id.fichajesfrg_lista)).setLayoutAnimation(controller);
		
		// The adapter starts empty and is only filled when a response arrives, through
		// populateList.
		adapter = new SeccionAdapter();
		((ListView)getView().findViewById(R.id.fichajesfrg_lista)).setAdapter(adapter);
		
		cargarTextosFichajesFrg();
		cargarMetodos();
	}
	
	private void cargarMetodos() {
		
		setListenersFiltros();
		((TextView)getView().findViewById(R.id.fichajesfrg_tv_coste_recarga)).setOnClickListener(oclRecargarLista);
	}
	
	/**
	 * Tapping the reload cost label asks the server for a new list with "recarga_listado=1". On
	 * success the list is rebuilt from the new response with the current filter. On error the
	 * previous data is restored.
	 */
	private OnClickListener oclRecargarLista = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Runnable recargarRun = new Runnable() {
				@Override
				public void run() {
					if(!isErrorManager()) {
						populateList();
					} else {
						receivedData = copyReceivedData;
					}
				}
			};
			// The snapshot is taken before the request starts, because the response replaces
			// receivedData before recargarRun runs.
			copyReceivedData = receivedData;
			ConnectToServerAsyncTask recargarAT = new ConnectToServerAsyncTask();
			recargarAT.execute(new Connect_Holder[] { new Connect_Holder("fichajes.php", "recarga_listado=1", Connect_Holder.MODE_ACTIVITY, null, recargarRun) });
		}
	};
	
	/**
	 * Does nothing when the response lacks datos.jugadores, so the list keeps its current rows.
	 * Otherwise it rebuilds the list from the whole array, and add applies the filter again.
	 */
	private void populateList() {
		if(receivedData != null && receivedData.optJSONObject("datos") != null && receivedData.optJSONObject("datos").optJSONArray("jugadores") != null) {
			JSONArray array = receivedData.optJSONObject("datos").optJSONArray("jugadores");
			adapter.clear();
			adapter.add(array);
			adapter.notifyDataSetChanged();
		}
	}
	private void cargarTextosFichajesFrg() {
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("comun", "cab_fichajes"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
		
		// Textos que no necesitan de servidor
		((TextView)getView().findViewById(R.id.fichajesfrg_regargar_en)).setText(Lang.get("mercado", "tit_reloj_i"));
		((TextView)getView().findViewById(R.id.fichajesfrg_regargar_por)).setText(Lang.get("mercado", "bt_reloj_i"));
		
		// Textos que necesitan cargar el servidor
		((TextView)getView().findViewById(R.id.fichajesfrg_tv_coste_recarga)).setText("");
	}
	
	/**
	 * Every icon is first reset to its plain image by child index: 0 all, 1 goalkeeper, 2 defence,
	 * 3 midfield, and any later index uses the forward image. Then the selected icon gets its
	 * framed image. For example, index 2 resets all icons and gives child 2 def_marco. An index
	 * above 4 still sets filtro but frames no icon.
	 */
	private void activarFiltro(int index) {
		LinearLayout ll_filtros = ((LinearLayout)getView().findViewById(R.id.fichajesfrg_ll_filtros));
		
		for(int i=0; i<ll_filtros.getChildCount(); i++)
			((ImageView)ll_filtros.getChildAt(i)).setImageResource(i == 0 ? R.drawable.icon_all : i == 1 ? R.drawable.por : i == 2 ? R.drawable.def : i == 3 ? R.drawable.cen : R.drawable.del);
		filtro = index;
		switch(index) {
			case 0: ((ImageView)ll_filtros.getChildAt(index)).setImageResource(R.drawable.all_players_with_marquin); break;
			case 1: ((ImageView)ll_filtros.getChildAt(index)).setImageResource(R.drawable.por_marco); break;
			case 2: ((ImageView)ll_filtros.getChildAt(index)).setImageResource(R.drawable.def_marco); break;
			case 3: ((ImageView)ll_filtros.getChildAt(index)).setImageResource(R.drawable.cen_marco); break;
			case 4: ((ImageView)ll_filtros.getChildAt(index)).setImageResource(R.drawable.del_marco); break;
			default: break;
		}
	}

	/**
	 * Each icon's listener captures its own child index. Tapping the active filter again is
	 * ignored. Any other tap re-filters the data already held, with no server call.
	 */
	private void setListenersFiltros() {
		LinearLayout ll_filtros = ((LinearLayout)getView().findViewById(R.id.fichajesfrg_ll_filtros));
		
		for(int i=0; i<ll_filtros.getChildCount(); i++) {
			final int index = i;
			((ImageView)ll_filtros.getChildAt(i)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(index != filtro) {
						activarFiltro(index);
						populateList();
					}
				}
			});
		}
	}
	
	/**
	 * Buy handler shared by the price buttons of every row, which identifies the player from the
	 * tags set in getView. The money button sends tipo_compra=2, the normal shields button sends
	 * 1, and the limited shields button sends "1&limitado=1". For example, player 57 bought
	 * through the limited button posts "comprar_jugador=57&tipo_compra=1&limitado=1".
	 */
	private OnClickListener oclComprarJugador = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final int idJug = (Integer) v.getTag(R.id.fichaje_id);
			final String nombreJug = v.getTag(R.id.fichaje_nombre).toString();
			String post = "comprar_jugador=" + idJug + "&tipo_compra=";
			if(v.getId() == R.id.item_fichajesfrg_bt_escudos) post += "1";
			else if(v.getId() == R.id.item_fichajesfrg_bt_escudos_new) post += "1&limitado=1";
			else post += "2";
			
			// Si hay conexión, y si tenemos los escudos / dinero suficiente, se hace la llamada al servidor.
			// Antes debemos de saber cuántos escudos y cuánto dinero cuesta el jugador.
			Jugador j = Functions.getJugadorById(receivedData.optJSONObject("datos").optJSONArray("jugadores"), idJug, false);
			
			// If the id is not in the current list, the tap does nothing. Otherwise the balance is
			// checked locally first, and a short balance shows a notice and returns without
			// contacting the server.
			if(j != null) {
				
				// Comprobamos si el usuario tiene suficiente presupuesto para comprar al jugador
				if(v.getId() == R.id.item_fichajesfrg_bt_escudos || v.getId() == R.id.item_fichajesfrg_bt_escudos_new) {
					// The shields check compares against getEscudos() for both shields buttons.
					// optInt yields 0 when the user has no "escudos" value.
					int escudos = receivedData.optJSONObject("usuario").optInt("escudos");
					if(escudos < j.getEscudos()) {
						View layerView = Layer.getViewNoEscudos(getActivity(), miInterfaz);
						// The notice layer is only shown when Layer returns a view.
						if(layerView != null) miInterfaz.setLayer(layerView);
						return;
					}
				} else {
					// Money purchases compare the "presupuesto" budget with the player's price.
					int dinero = receivedData.optJSONObject("usuario").optInt("presupuesto");
					if(dinero < j.getPrecio()) {
						View layerView = Layer.getViewNoDinero(getActivity(), miInterfaz);
						if(layerView != null) miInterfaz.setLayer(layerView);
						return;
					}
				}
				
				// Una vez sabido eso, se hace la llamada al servidor.
				Runnable comprarJugadorRun = new Runnable() {
					@Override
					public void run() {
						// On success, the server's "mensaje" has "$$$" replaced by the player name
						// and is shown in a dialog whose accept button closes the top layer. The
						// market snapshot is then restored into receivedData.
						if(isErrorManager()) {
							receivedData = copyReceivedData;
						} else {
							
							LayoutInflater inflate = LayoutInflater.from(getActivity());
							View v = inflate.inflate(R.layout.inc_dlg_alert_fichaje, null, false);
							((TextView)v.findViewById(R.id.inc_dlg_alert_fichaje_tv_enhorabuena)).setText(Lang.get("comun", "enhorabuena"));
							((TextView)v.findViewById(R.id.inc_dlg_alert_fichaje_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
							((TextView)v.findViewById(R.id.inc_dlg_alert_fichaje_has_fichado)).setText(receivedData.optString("mensaje").replace("$$$", nombreJug));
							((TextView)v.findViewById(R.id.inc_dlg_alert_fichaje_tv_aceptar)).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									miInterfaz.removeLastLayer();
								}
							});
							if(v != null) miInterfaz.setLayer(v);
							
							receivedData = copyReceivedData;
						}
					}
				};
				// Saved before the request so that either branch of comprarJugadorRun can restore
				// the market data.
				copyReceivedData = receivedData;
				ConnectToServerAsyncTask comprarJugadorAT = new ConnectToServerAsyncTask();
				comprarJugadorAT.execute(new Connect_Holder[] { new Connect_Holder("fichajes.php", post, Connect_Holder.MODE_ACTIVITY, null, comprarJugadorRun) });
			}
		}
	};
	
	/**
	 * Holds only the players that pass the current filter, so positions refer to this filtered
	 * list, and getItemId returns the position itself.
	 */
	private class SeccionAdapter extends BaseAdapter {
		
		private ArrayList<Jugador> list = new ArrayList<Jugador>();
		
		public SeccionAdapter() {
		}
		public void clear() {
			list.clear();
		}
		
		@Override public int getCount() {
			return list.size();
		}
		@Override public Jugador getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			
			Jugador j = list.get(pos);
			ViewHolder vh;
			// Views are recycled through a ViewHolder stored in the row's tag, so every field set
			// below must be set again on each call.
			if(view == null) {
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				view = inflate.inflate(R.layout.item_fichajesfrg, parent, false);
				vh = new ViewHolder();
				vh.camiseta = (ImageView)view.findViewById(R.id.item_fichajesfrg_camis);
				vh.cara = (ImageView)view.findViewById(R.id.item_fichajesfrg_cara);
				vh.tv_nombre = (TextView)view.findViewById(R.id.item_fichajesfrg_nom_jug);
				vh.tv_equipo = (TextView)view.findViewById(R.id.item_fichajesfrg_equipo);
				vh.tv_coste_dinero = (TextView)view.findViewById(R.id.item_fichajesfrg_bt_dinero);
				vh.tv_coste_escudos = (TextView)view.findViewById(R.id.item_fichajesfrg_bt_escudos);
				vh.tv_coste_escudos_new = (TextView)view.findViewById(R.id.item_fichajesfrg_bt_escudos_new);
				// Off by default; it only takes taps in limited rows, where a listener is
				// attached.
				vh.tv_coste_escudos_new.setClickable(false);
				vh.tv_ataque = (TextView)view.findViewById(R.id.item_fichajesfrg_tv_ataque);
				vh.tv_defensa = (TextView)view.findViewById(R.id.item_fichajesfrg_defensa);
				vh.iv_posicion = (ImageView)view.findViewById(R.id.item_fichajesfrg_pos_jugador);
				vh.rl_fondo = (RelativeLayout)view.findViewById(R.id.item_fichajesfrg_rl_back);
				vh.tv_unidades = (TextView)view.findViewById(R.id.item_fichajesfrg_unidades);
				view.setTag(vh);
			} else {
				vh = (ViewHolder)view.getTag();
			}
			vh.tv_nombre.setText(j.getNombre());
			vh.tv_equipo.setText(j.getEquipoReal()); // Nombre del equipo
			vh.tv_ataque.setText(j.getAtaque() + "");
			vh.tv_defensa.setText(j.getDefensa() + "");
			vh.tv_coste_dinero.setText(Functions.formatearNumero(j.getPrecio()));
			vh.tv_coste_escudos.setText(j.getEscudos() + "");
			// For goalkeepers (position 1) the team id is prefixed with "pt_", so team 12 becomes
			// "pt_12"; for other positions it stays "12".
			ImageDownloader.setCaraCamiseta(vh.cara, vh.camiseta, j.getIdJugador() + "", (j.getPosicion() == 1 ? "pt_" : "") + j.getIdEquipoReal(), j.getIdEquipoReal(), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			// Positions other than 1 to 4 leave the icon image unchanged.
			switch(j.getPosicion()) {
				case 1: vh.iv_posicion.setImageResource(R.drawable.ico_pt); break;
				case 2: vh.iv_posicion.setImageResource(R.drawable.ico_df); break;
				case 3: vh.iv_posicion.setImageResource(R.drawable.ico_md); break;
				case 4: vh.iv_posicion.setImageResource(R.drawable.ico_fw); break;
				default: break;
			}
			
			// Cargamos el ID y el nombre del jugador en los botones para poder trabajar con el jugador más adelante... (en cuestión de coste)
			vh.tv_coste_dinero.setTag(R.id.fichaje_id, j.getIdJugador());
			// oclComprarJugador reads these id and name tags to find the player and build the
			// request.
			vh.tv_coste_escudos.setTag(R.id.fichaje_id, j.getIdJugador());
			vh.tv_coste_escudos_new.setTag(R.id.fichaje_id, j.getIdJugador());
			vh.tv_coste_dinero.setTag(R.id.fichaje_nombre, String.valueOf(j.getNombre()));
			vh.tv_coste_escudos.setTag(R.id.fichaje_nombre, String.valueOf(j.getNombre()));
			vh.tv_coste_escudos_new.setTag(R.id.fichaje_nombre, String.valueOf(j.getNombre()));
			vh.tv_coste_dinero.setOnClickListener(oclComprarJugador);
			vh.tv_coste_escudos.setOnClickListener(oclComprarJugador);
			
			
			// Limited players show getEscudosSin() on a disabled normal shields button and
			// getEscudos() on the new button, which is the one that buys. The money button is
			// hidden and the remaining units are shown. The else branch undoes each of these, so a
			// recycled row never keeps the other state.
			if(j.isLimited()) {
				vh.rl_fondo.setBackgroundResource(R.drawable.back_signing_limited);
				vh.tv_coste_escudos.setText(j.getEscudosSin() + "");
				vh.tv_coste_escudos.setOnClickListener(null);
				vh.tv_coste_escudos.setBackgroundResource(R.drawable.button_shopshields_off);
				vh.tv_coste_escudos_new.setText(j.getEscudos() + "");
				vh.tv_coste_escudos_new.setOnClickListener(oclComprarJugador);
				vh.tv_coste_escudos_new.setVisibility(View.VISIBLE);
				vh.tv_coste_dinero.setVisibility(View.GONE);
				vh.tv_unidades.setText(j.getUnidadesRestantes() + " " + Lang.get("comun", "unidades"));
				vh.tv_unidades.setVisibility(View.VISIBLE);
			} else {
				vh.rl_fondo.setBackgroundResource(R.drawable.back_signings);
				vh.tv_coste_escudos.setBackgroundResource(R.drawable.botsel_escudos_onoff);
				vh.tv_coste_escudos.setOnClickListener(oclComprarJugador);
				vh.tv_coste_escudos_new.setVisibility(View.GONE);
				vh.tv_coste_dinero.setVisibility(View.VISIBLE);
				vh.tv_unidades.setVisibility(View.GONE);
			}
			
			return view;
		}
		/**
		 * Replaces the list with the entries that pass filtro. For example, filtro 3 keeps only
		 * position 3, and filtro 0 keeps all. A null array leaves the list as it was.
		 */
		public void add(JSONArray root) {
			if(root != null) {
				list.clear();
				for(int i=0; i<root.length(); i++) {
					Jugador j = new Jugador(root.optJSONObject(i));
					if(filtro == 0 || filtro == j.getPosicion()) {
						list.add(j);
					}
				}
			}
		}
		
		private class ViewHolder {
			ImageView camiseta, cara, iv_posicion;
			TextView tv_nombre, tv_ataque, tv_defensa, tv_equipo, tv_coste_dinero, tv_coste_escudos, tv_coste_escudos_new, tv_unidades;
			RelativeLayout rl_fondo;
		}
	}
	
	/**
	 * Turns the server's remaining seconds into a deadline. For example, 90 seconds at epoch
	 * second 1000 gives 1090, and each tick shows 1090 minus the current second.
	 */
	private void cargarContador() {
		tiempo_restante = receivedData.optJSONObject("datos").optInt("tiempo_restante") + System.currentTimeMillis() / 1000;
		
		timer = new Timer();
		// The Handler binds to the thread that calls this method, so the label updates posted to
		// it run there and not on the Timer thread.
		myHandler = new Handler();
		
		// The timer fires at once and then every 1000 ms.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				
				final long quedan = tiempo_restante - System.currentTimeMillis() / 1000;
				
				Functions.myLog("Contador", tiempo_restante + " - " + (System.currentTimeMillis() / 1000) + " - " + quedan);
				
				myHandler.post(new Runnable() {
					@Override
					public void run() {
						// The view may be gone when an update queued before onDestroyView runs.
						if(getView() == null) return;
						((TextView)getView().findViewById(R.id.fichajesfrg_tv_contador)).setText(Functions.getFormattedTextFromSecs(quedan));
					}
				});
				
				// The last value, 0 or below, has already been posted before the task cancels
				// itself, so the label ends on that value.
				if(quedan <= 0) { Functions.myLog("Contador", "quedan: "+quedan+" <= 0; Se termina."); cancel(); }
			}
		}, 0, 1000);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops future ticks once the view is gone; purge drops the cancelled task from the timer
		// queue.
		if(timer != null) {
			timer.cancel();
			timer.purge();
		}
	}
}
