/*
 * Shows a list of rival teams the user can challenge, fetched from retos.php, and lets the user
 * filter the rivals by opposing team and launch a challenge. onActivityCreated builds the screen,
 * stores a callback in the inherited onceLoaded field and starts a ConnectToServerAsyncTask; when
 * an answer arrives without error, populateList refills SeccionAdapter from receivedData. Picking
 * a team in the change dialog calls cambiarEquipoReto, which stores the team in juegoElegido and
 * repeats the same request. Tapping a row's cost field starts PartidoManager, which posts the
 * challenge, updates session values and, on success, moves to ResultadoFrg. A Flurry page view, a
 * timed event and a session are tied to onCreate, onStart and onStop.
 */
package com.valtavo.fmcore;

import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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
import com.valtavo.fmcore.plantillas.Coorporativos;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Database;
import com.valtavo.utils.Functions;
import com.valtavo.utils.JSON;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works through state inherited from CommonFragment: receivedData, lastReceivedData, conAt,
 * onceLoaded, handler and miInterfaz, which this class reads and replaces.
 */
public class RetoFrg extends CommonFragment {

	private ListView lista;
	/**
	 * Created in onActivityCreated; populateList clears and refills it, so that callback must not
	 * run before the adapter exists.
	 */
	private SeccionAdapter adapter = null;
	/**
	 * Team id sent as equipo_enemigo_elegido; it starts as the master team, and 0 stands for any
	 * rival, as chosen from the dialog's first slot.
	 */
	private int juegoElegido =  Config.config_id_equipo_master;
	/**
	 * Cost read from the last list answer; getView shows this one value on every row, so a new
	 * answer changes it for all rows at once.
	 */
	private int costeReto = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Flurry
		FlurryAgent.onPageView();
		// Timed event keyed by the class name; onStop ends it with the same string, so both places
		// must build the key the same way.
		FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);
	}
	
	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		// A session resumed within 1000 * 30 = 30000 ms, that is 30 seconds, is continued.
		FlurryAgent.setContinueSessionMillis(1000 * 30);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// A failure to start the Flurry session is only printed, so the fragment still starts.
		try {
			FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		super.onStart();
	}
	
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Activity: " + this.getClass().getName());
		// Closes the session opened in onStart.
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.retofrg, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// El runnable lo ponemos aquí que sabemos el contexto
		onceLoaded = new Runnable() {
			@Override
			public void run() {
				// isErrorManager is inherited; only an answer it accepts refills the list.
				if (!isErrorManager()) {

					Functions.myLog("Hemos recibido datos buenos del servidor");
					
					populateList();
					
				}
			}
		};
		
		// A fresh task is built because an AsyncTask instance can execute only once;
		// cambiarEquipoReto does the same for each new request.
		conAt = new ConnectToServerAsyncTask();
		// Form-encoded body, for example equipo_enemigo_elegido=0 when any rival is chosen.
		String post="equipo_enemigo_elegido="+juegoElegido;
		cargarTextosRetoFrg();
		
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_historico)).setVisibility(View.VISIBLE);
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_historico)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The history link replaces the whole fragment through the host interface.
				miInterfaz.cambiarDeFragment(new HistoricoFrg());
			}
		});
		
		// Cargamos la lista
		lista = (ListView)getView().findViewById(R.id.lista_retos);
		
		// Each list row fades in as the list lays out its children.
		LayoutAnimationController controller = new LayoutAnimationController(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		lista.setLayoutAnimation(controller);
		
		adapter = new SeccionAdapter();
		lista.setAdapter(adapter);	
		
		// Header shields: the left one shows the master team, the right one shows the team
		// currently chosen as filter and is later replaced by cambiarEquipoReto.
		ImageDownloader.setImageCache(Config.config_cdn_base_url+"shield_"+Config.config_id_equipo_master, "shield_"+Config.config_id_equipo_master, (ImageView)getView().findViewById(R.id.retofrg_iv_escudo), 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		ImageDownloader.setImageCache(Config.config_cdn_base_url+"shield_"+juegoElegido, "shield_"+juegoElegido, (ImageView)getView().findViewById(R.id.retofrg_iv_cambiar), 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		
		((TextView)getView().findViewById(R.id.retofrg_tv_cambiar)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The change dialog is rebuilt on each tap from the current
				// Coorporativos.lCoorporativos list, so teams added since the last tap appear.
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				
				View vp = inflate.inflate(R.layout.inc_dlg_cambiar_equipos, null, false);
				vp.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));			
				
				// The close button pops the layer the dialog is shown in.
				vp.findViewById(R.id.plusx_bot_close).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						miInterfaz.removeLastLayer();			
					}
				});

				LinearLayout ll = (LinearLayout)vp.findViewById(R.id.inc_dlg_cambiar_equipos_ll);
				
				// Cada fila muestra hasta tres equipos; la primera empieza por "cualquiera"
				for (int i = 0; i < Coorporativos.lCoorporativos.size();i++) {
					// Each pass inflates one row of up to three slots; i is advanced inside the
					// body for every extra slot filled, so the loop step plus those increments
					// move past all teams placed. Example with five teams: row one holds any, team
					// 0 and team 1 and leaves i at 1; the next pass starts at 2 and holds teams 2,
					// 3 and 4, leaving i at 4, so two rows are added. With an empty list the loop
					// does not run and the dialog has no rows.
					View vFila = inflate.inflate(R.layout.inc_dlg_cambiar_equipos_fila, ll, false);

					// The first row reserves slot one for the any-rival choice, so it fits only
					// two listed teams.
					if (i == 0) {
						((ImageView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq1_iv)).setImageResource(R.drawable.shield_world);
						((TextView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq1_nombre)).setText(Lang.get("comun", "cualquiera"));
						
						((RelativeLayout)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq1_raiz)).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Id 0 makes cambiarEquipoReto show the world shield and ask the
								// server for any rival.
								cambiarEquipoReto(0);
								miInterfaz.removeLastLayer();				
							}
						});
						
						if (Coorporativos.lCoorporativos.size() > 0) {
							((ImageView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq2_iv)).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));			
							ImageDownloader.setImageCache(Config.config_cdn_base_url+"shield_"+Coorporativos.lCoorporativos.get(i).getIdEquipo()+".png", "shield_"+Coorporativos.lCoorporativos.get(i).getIdEquipo()+".png", ((ImageView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq2_iv)), 1 , AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

							((TextView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq2_nombre)).setText(Coorporativos.lCoorporativos.get(i).getNombre());
							
							// Copied to a final local because the listener runs later, after i has
							// moved on.
							final int eq2Id = i;	
							
							((RelativeLayout)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq2_raiz)).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									cambiarEquipoReto(Coorporativos.lCoorporativos.get(eq2Id).getIdEquipo());
									miInterfaz.removeLastLayer();				
								}
							});
							if (Coorporativos.lCoorporativos.size() > 1) {
								((ImageView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq3_iv)).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));			
								ImageDownloader.setImageCache(Config.config_cdn_base_url+"shield_"+Coorporativos.lCoorporativos.get(i+1).getIdEquipo()+".png", "shield_"+Coorporativos.lCoorporativos.get(i+1).getIdEquipo()+".png", ((ImageView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq3_iv)), 1 , AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
								((TextView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq3_nombre)).setText(Coorporativos.lCoorporativos.get(i+1).getNombre());
								
								final int eq3Id = i+1;
								((RelativeLayout)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq3_raiz)).setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										cambiarEquipoReto(Coorporativos.lCoorporativos.get(eq3Id).getIdEquipo());
										miInterfaz.removeLastLayer();				
									}
								});
								// Counts the team placed in slot three, so the next pass starts
								// after it.
								i++;
							}
							else {
								vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq3_raiz).setVisibility(View.GONE);
							}
						}
						else {
							vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq2_raiz).setVisibility(View.GONE);
							vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq3_raiz).setVisibility(View.GONE);							
						}
					}
					else {
						// Later rows put team i in slot one and then try i+1 for slots two and
						// three, advancing i after each slot filled so the next check looks at the
						// next unplaced team.
						if (i != 0 && Coorporativos.lCoorporativos.size() > i) { 
							((ImageView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq1_iv)).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));			
							ImageDownloader.setImageCache(Config.config_cdn_base_url+"shield_"+Coorporativos.lCoorporativos.get(i).getIdEquipo()+".png", "shield_"+Coorporativos.lCoorporativos.get(i).getIdEquipo()+".png", ((ImageView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq1_iv)), 1 , AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
							((TextView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq1_nombre)).setText(Coorporativos.lCoorporativos.get(i).getNombre());
							
							final int eq1Id = i;
							
							((RelativeLayout)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq1_raiz)).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									cambiarEquipoReto(Coorporativos.lCoorporativos.get(eq1Id).getIdEquipo());
									miInterfaz.removeLastLayer();				
								}
							});

							if (Coorporativos.lCoorporativos.size() > i+1) {
								vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq2_raiz).setVisibility(View.VISIBLE);
								((ImageView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq2_iv)).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));			
								ImageDownloader.setImageCache(Config.config_cdn_base_url+"shield_"+Coorporativos.lCoorporativos.get(i+1).getIdEquipo()+".png", "shield_"+Coorporativos.lCoorporativos.get(i+1).getIdEquipo()+".png", ((ImageView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq2_iv)), 1 , AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
								((TextView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq2_nombre)).setText(Coorporativos.lCoorporativos.get(i+1).getNombre());
								
								final int eq2Id = i+1;
								
								((RelativeLayout)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq2_raiz)).setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										cambiarEquipoReto(Coorporativos.lCoorporativos.get(eq2Id).getIdEquipo());
										miInterfaz.removeLastLayer();				
									}
								});
								
								i++;
							}
							else {
								vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq2_raiz).setVisibility(View.GONE);							
							}
							
							// i may just have been advanced by slot two, so i+1 here is the team
							// after the one in slot two. Example: at i = 2 with five teams, slot
							// two takes team 3, i becomes 3, and this slot takes team 4.
							if (Coorporativos.lCoorporativos.size() > i+1) {
								vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq3_raiz).setVisibility(View.VISIBLE);
								((ImageView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq3_iv)).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));			
								ImageDownloader.setImageCache(Config.config_cdn_base_url+"shield_"+Coorporativos.lCoorporativos.get(i+1).getIdEquipo()+".png", "shield_"+Coorporativos.lCoorporativos.get(i+1).getIdEquipo()+".png", ((ImageView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq3_iv)), 1 , AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
								((TextView)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq3_nombre)).setText(Coorporativos.lCoorporativos.get(i+1).getNombre());
								
								final int eq3Id = i+1;
								
								((RelativeLayout)vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq3_raiz)).setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										cambiarEquipoReto(Coorporativos.lCoorporativos.get(eq3Id).getIdEquipo());
										miInterfaz.removeLastLayer();				
									}
								});

								i++;
							}
							else {
								// A missing team hides its slot, so a short last row shows only
								// the filled ones.
								vFila.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq3_raiz).setVisibility(View.GONE);							
							}
						}
					}

					ll.addView(vFila);
				}	

				// Shown as a layer over the fragment; each team slot and the close button remove
				// it with removeLastLayer.
				miInterfaz.setLayer(vp);
			}
			
		});
		
		// Started last, after lista and adapter are assigned, since the callback's populateList
		// uses both.
		conAt.execute(new Connect_Holder("retos.php", post, Connect_Holder.MODE_ACTIVITY, null, onceLoaded));
	}
	
	/**
	 * Fills header and button labels from Lang by section and key; it needs the fragment's view,
	 * so it runs only after onCreateView.
	 */
	private void cargarTextosRetoFrg()
	{
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("menu", "reto"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_historico)).setText(Lang.get("sprints", "historico"));
		((TextView)getView().findViewById(R.id.retofrg_tv_cambiar)).setText(Lang.get("mi_cuenta", "cambiar"));
	}
	
	/**
	 * Si conseguimos una conexion buena y un resultado, metemos la lista
	 */
	
	private void populateList() {
		// The scroll position is saved before the data is replaced: the index of the first visible
		// row and the pixel offset of its top, 0 when no row is shown.
		int pos = lista.getFirstVisiblePosition();
		int posY = lista.getChildCount() > 0 ? lista.getChildAt(0).getTop() : 0;
		
		// The list is emptied first, so an answer without rivales leaves an empty list, and a null
		// receivedData empties it while costeReto keeps its old value.
		adapter.clear();
		if (receivedData != null) {
			JSONArray rivales = receivedData.optJSONObject("datos").optJSONArray("rivales");
			if (rivales != null) {
				adapter.add(rivales);
			}
			// optInt gives 0 when coste_reto is absent.
			costeReto = receivedData.optJSONObject("datos").optInt("coste_reto");
		}
		
		lista.setSelectionFromTop(pos, posY);
		adapter.notifyDataSetChanged();
	}
	
	private void cambiarEquipoReto(int idEquipo) {
		// Stored before the request so the body built below carries the new choice.
		juegoElegido = idEquipo;
		
		if (idEquipo == 0) { // Cualquier rival
			((ImageView)getView().findViewById(R.id.retofrg_iv_cambiar)).setImageResource(R.drawable.shield_world);
		}
		else {
			ImageDownloader.setImageCache(Config.config_cdn_base_url+"shield_"+idEquipo+".png", "shield_"+idEquipo+".png", ((ImageView)getView().findViewById(R.id.retofrg_iv_cambiar)), 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		}
		
		// As on the first load, an error answer leaves the list as it was.
		onceLoaded = new Runnable() {
			@Override
			public void run() {
				if (!isErrorManager()) populateList();
			}
		};
		
		// Both callback and task are replaced for each change, since a task instance can execute
		// only once.
		conAt = new ConnectToServerAsyncTask();
		String post="equipo_enemigo_elegido="+juegoElegido;
		conAt.execute(new Connect_Holder("retos.php", post, Connect_Holder.MODE_ACTIVITY, null, onceLoaded));
	}
	
	/**
	 * Launches one challenge: the request runs in the background, a processing layer with
	 * animations is shown meanwhile, and the answer is handled a second later on the handler.
	 * Takes two Integer params in order: the rival's id and the rival's team.
	 */
	private class PartidoManager extends AsyncTask<Integer, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Integer... params) {
			// params must hold at least two values; SeccionAdapter passes h.id then h.juego.
			int rival = params[0];
			int equipo_rival = params[1];
			
			// Example: rival 12 on team 5 gives lanzar_reto=1&rival=12&equipo_rival=5.
			String post="lanzar_reto=1&rival="+rival+"&equipo_rival="+equipo_rival;
			
			String miTicket = Config.ticket;
			// Logs only whether a ticket exists, as *** or as nothing, and never the ticket value.
			Functions.myLog("CA.java Mi ticket: "+(miTicket.length()==0?"":"***"));			
			// post is not null here, so a non-empty ticket is appended as &ticket= plus its value,
			// and an empty ticket adds nothing.
			JSONObject r = JSON.connect("retos.php", (post==null?"":post)+
			        (miTicket.length()==0?"":post==null?"ticket="+miTicket:"&ticket="+miTicket));
			// Only a non-null answer holding a session object updates the local session, and
			// session_ts is stamped with the current time in whole seconds, for example 1000500 ms
			// gives 1000.
			if(r != null && !r.isNull("session")) {		
				Database.db.session_Update(r.optJSONObject("session"));			
				Database.db.setVarSession("session_ts", System.currentTimeMillis()/1000+""); 				
			}					
			
		    return r;
		}
		
		@Override
		protected void onPreExecute() {
			// Sproket de carga
			LayoutInflater inflate = LayoutInflater.from(getActivity());
			// Inflated without a parent because miInterfaz.setLayer is what shows it.
			final View v = inflate.inflate(R.layout.procesando, null, false);
			
			// Cerramos las capas anteriores 
			miInterfaz.setCloseLayer();					
			((TextView)v.findViewById(R.id.procesando_tv_texto)).setText(Lang.get("enfrentamientos", "txt_anim"));
			ImageView iv = (ImageView)v.findViewById(R.id.procesando_iv_anim_ball);

			Animation a_ball = AnimationUtils.loadAnimation(getActivity(), R.anim.translation_ball);

			// The frame animation is read back from the background it was set as; an
			// AnimationDrawable is a Runnable, and posting it to the view runs it on the UI thread
			// once the view is attached.
			iv.setBackgroundResource(R.drawable.rotate_ball);
			AnimationDrawable ballDrawable = (AnimationDrawable) iv.getBackground();
			iv.post(ballDrawable);
			
			iv.setAnimation(a_ball);			    	    
		    
		    final ImageView ivPlayer = (ImageView)v.findViewById(R.id.procesando_iv_anim_player);

		    Animation playerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.translation);
		    
		    // The player image is hidden when its translation ends, so it does not stay on screen.
		    playerAnimation.setAnimationListener(new Animation.AnimationListener() {
			 public void onAnimationEnd(Animation animation) {
				 ivPlayer.setVisibility(View.GONE);				 
			 	}
			 	public void onAnimationRepeat(Animation animation) {	
			 		
			 	}
			 	public void onAnimationStart(Animation animation) {	
			 		
			 	}
		    });
			ivPlayer.setAnimation(playerAnimation);
		 
			miInterfaz.setLayer(v); 
		}
		
		/**
		 * Runs on the UI thread with doInBackground's answer; all handling is delayed 1000 ms
		 * through the inherited handler, so the processing layer stays up at least that long after
		 * the answer.
		 */
		protected void onPostExecute(final JSONObject result) 
		{
			handler.postDelayed(
			   	 new Runnable() {
					 public void run() {
						// A null answer removes the processing layer, clears lastReceivedData,
						// shows the connection error and keeps only the user id in the session.
						if (result == null) {
							miInterfaz.removeLastLayer();
							lastReceivedData = null;
							// The connection error dialog is only shown while the fragment is not
							// being removed, and any exception it throws is ignored.
							if (!isRemoving()) {
								try {
									miInterfaz.myShowDialog(DLG_ERROR_CONEXION);
								} catch (Exception e) {}
							}
							Database.db.session_ClearExceptUserID();
						}
						else {
						
							runAfterError = null; // En cada nueva comunicación se anula
							// Tenemos la copia para trabajar tranquilo
							JSONObject datosPrevios = receivedData;
							// El datos será quien marcará que hay algo
							receivedData = result;
							// Lo ponemos como última información recibida
							lastReceivedData = result;

							// Comprobamos que no se ha cancelado el Async antes de terminar
		                    if (!isCancelled() && lastReceivedData != null) {
		                    	// Controlamos los posibles error de Database y cualquier excepción
		                    	try {
		                    		// Como ha ido todo bien, podemos actualizar las energías
		                    		Database.db.setVarSession("energia", receivedData.optJSONObject("usuario").optString("energia"));
		                    		Database.db.setVarSession("last_update", receivedData.optJSONObject("usuario").optString("last_update"));
		                    		Database.db.setVarSession("energia_maxima", receivedData.optJSONObject("usuario").optString("energia_maxima"));
		                    		Database.db.setVarSession("countdown", receivedData.optJSONObject("usuario").optString("countdown"));
		                            // The header is refreshed from the same usuario object; any
		                            // exception in this block is dropped so the answer still
		                            // reaches the error check below.
		                            actualizarCabecera(lastReceivedData.optJSONObject("usuario"));                       
		                    	} catch (Exception e) {}
		                    }
		                    
		                    // errorManager is inherited and runs while receivedData holds the
		                    // challenge answer, so it checks that answer; the list's data is put
		                    // back right after.
		                    boolean algoMal = errorManager();
							// Lo volvemos a poner lo que había
							receivedData = datosPrevios;
							
							if (algoMal) { 
								// Si hay algo mal simplemente quito el procesando como sea
								miInterfaz.removeLayerN(0);
							}					
							else {
								// On success the level is updated, the screen moves to
								// ResultadoFrg and the processing layer is removed a further 1000
								// ms later.
								subirNivel();
								Functions.myLog("SALTAMOS A LA PANTALLA DE RESULTADO");
								miInterfaz.cambiarDeFragment(new ResultadoFrg());
								handler.postDelayed(
								   	 new Runnable() {
										 public void run() {
								        	miInterfaz.removeLastLayer();
								         }
									 }
									 , 1000);
							}
						}
					 }
				}
				, 1000);
		}
		
		/**
		 * Cancellation has no handling of its own.
		 */
		@Override
		protected void onCancelled(){
		}
	}
	
	/**
	 * Adapter over the rivals of the last answer; its items are Holder objects built by add and
	 * drawn through recycled row views.
	 */
	private class SeccionAdapter extends BaseAdapter {

		private ArrayList<Holder> list;
		
		
		public SeccionAdapter() {
			super();
			list = new ArrayList<Holder>();
		}
		
		public void clear() {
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
			// The row id is the rival's id from the answer.
			return list.get(position).id;
		}

		public View getView(int pos, View view, ViewGroup parent) {			
			final Holder h = list.get(pos);
			ViewHolder vh;			
			
			// A row view is inflated only when none is offered for reuse; its child views are
			// looked up once and kept in a ViewHolder tag, and recycled views get them back from
			// that tag.
			if (view == null) {
		        LayoutInflater inflate = LayoutInflater.from(getActivity());
		        view = inflate.inflate(R.layout.item_retofrg_fila, parent, false);

				vh = new ViewHolder();
				vh.imagen_escudo = ((ImageView)view.findViewById(R.id.item_retofrg_fila_iv_escudo));
				vh.tv_med_ataque = ((TextView)view.findViewById(R.id.item_retofrg_fila_tv_med_ataque));
				vh.tv_med_defensa = ((TextView)view.findViewById(R.id.item_retofrg_fila_tv_med_defensa));
				vh.tv_nivel = ((TextView)view.findViewById(R.id.item_retofrg_fila_tv_nivel));
				vh.tv_nombre = ((TextView)view.findViewById(R.id.item_retofrg_fila_tv_nombre));
				vh.tv_presupuesto = ((TextView)view.findViewById(R.id.item_retofrg_fila_tv_presupuesto));
				vh.tv_ganados = ((TextView)view.findViewById(R.id.item_retofrg_fila_tv_ganados));
				vh.tv_coste_reto = ((TextView)view.findViewById(R.id.item_retofrg_fila_coste_reto));
				
				view.setTag(vh);
		    }        
		    else {
			    vh = (ViewHolder)view.getTag();
		    }
		    
		    // Every field is set on each call, since a recycled view still shows the row it was
		    // last bound to.
		    vh.tv_ganados.setText(h.ganados+"%");
		    vh.tv_med_ataque.setText(h.med_ataque+"");
		    vh.tv_med_defensa.setText(h.med_defensa+"");
		    vh.tv_nivel.setText(Lang.get("comun", "nivel")+": "+h.nivel);
		    vh.tv_nombre.setText(h.nombre);
		    vh.tv_presupuesto.setText(Functions.formatearNumero(h.presupuesto));
		    // Every row shows the same cost, costeReto from the last answer.
		    vh.tv_coste_reto.setText(costeReto+"");
		    
		    // The shield is chosen by the rival's team, juego, not by the rival's id.
		    ImageDownloader.setImageCache(Config.config_cdn_base_url+"shield_"+h.juego+".png", "shield_"+h.juego+".png", vh.imagen_escudo, 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		 
		    // The listener is replaced on each bind so it captures this row's Holder; tapping the
		    // cost launches a challenge against that rival and team.
		    vh.tv_coste_reto.setOnClickListener(new View.OnClickListener(){
		    	@Override
		    	public void onClick(View v) {
		    		new PartidoManager().execute(h.id, h.juego);
		    	}
		    });
		    
		    return view;
		}
		
		/**
		 * Appends rather than replaces; populateList calls clear first. Missing keys become 0 or
		 * an empty string through optInt and optString.
		 */
		public void add(JSONArray rivales) {
			if (rivales != null) {
				for (int i = 0; i < rivales.length(); i++) {
					JSONObject  item = rivales.optJSONObject(i);					
					Holder h = new Holder();
					h.empatados =  item.optInt("empatados");
					h.ganados =  item.optInt("ganados");
					h.id =  item.optInt("id");
					h.juego = item.optInt("juego");
					h.med_ataque =  item.optInt("med_ataque");
					h.med_defensa =  item.optInt("med_defensa");	
					h.nivel =  item.optInt("nivel");
					h.nombre =  item.optString("nombre");
					h.nombre_juego =  item.optString("nombre_juego");
					h.perdidos =  item.optInt("perdidos");
					h.presupuesto =  item.optInt("presupuesto");
					
					list.add(h);
				}
			}
		}

		/**
		 * Child views of one row, cached in that row's tag so getView skips repeated lookups.
		 */
		private class ViewHolder {
			TextView tv_nombre;
			TextView tv_ganados;
			TextView tv_nivel;
			TextView tv_presupuesto;
			
			TextView tv_med_ataque;
			TextView tv_med_defensa;
			
			TextView tv_coste_reto;
			
			ImageView imagen_escudo;
		}
		
		/**
		 * One rival from the answer; id identifies the rival and juego its team, the two values
		 * sent to PartidoManager.
		 */
		private class Holder {
			int empatados;
			int id;
			int ganados;
			int juego;
			int med_ataque;
			int med_defensa;
			String nombre;
			String nombre_juego;
			int perdidos;
			int nivel;
			int presupuesto;
		}
	}
}
