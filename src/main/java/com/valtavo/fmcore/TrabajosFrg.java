/*
 * Shows the jobs list fetched from "trabajos.php", splits it into four tabs, counts down jobs that
 * are cooling down, and sends a request to do a job when its energy area is tapped.
 * onActivityCreated sets up the list, adapter and a fresh RemainingTimers, then starts the
 * request; its onceLoaded callback runs populateList and wires the tabs. populateList feeds
 * receivedData to SeccionAdapter.add, which keeps only the jobs matching filtro. getView stores
 * each cooling job's deadline in tiemposHM and registers the row with timers, whose ticks redraw
 * those rows on the handler's thread.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrabajosFrg extends CommonFragment {
	
	private SeccionAdapter adapter = null;
	private ListView lista;
	/**
	 * Selected tab index, 0 to 3, taken from the tapped tab's tag; SeccionAdapter.add reads it to
	 * pick which jobs to keep.
	 */
	private int filtro =  0;
	/**
	 * Job id mapped to the absolute end of its cooldown in epoch seconds. It is cleared only in
	 * onActivityCreated, so switching tabs keeps a job's deadline.
	 */
	private HashMap <Integer, Long> tiemposHM = new HashMap<Integer, Long>();
	/**
	 * Each instance owns its own java.util.Timer thread, so the old one is cancelled before it is
	 * replaced.
	 */
	private RemainingTimers timers = null;

	// Handler para contadores
	private Handler myHandler = new Handler();
		
	/**
	 * Starts a timed Flurry event named after the class; onStop ends it with the same name string.
	 */
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    	     
	    FlurryAgent.onPageView ();
	    FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);
	}
	
    @Override
    public void onStart() {
            // Session options are set before onStartSession; a failure to start the session is
            // only printed, so the fragment still starts.
            FlurryAgent.setVersionName(Compatibility.getAppVersionName(this.getActivity()));
            FlurryAgent.setContinueSessionMillis (30000L);
            FlurryAgent.setCaptureUncaughtExceptions (true);

            try {
                    FlurryAgent.onStartSession(this.getActivity(), Config.FLURRY_API_KEY);
            } catch (Exception e) {
                    e.printStackTrace ();
            }
            super.onStart();
    }

    @Override
    public void onStop() {
            FlurryAgent.endTimedEvent ("Activity: " + this.getClass().getName());
            FlurryAgent.onEndSession(this.getActivity());
            super.onStop();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trabajosfrg, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

	    // Runs when the first reply arrives; the list is filled and the tabs get listeners only
	    // when isErrorManager() is false, so tabs stay inert after a failed load.
	    onceLoaded = new Runnable() {
	        public void run () {
	        	Functions.myLog ("Hemos recibido datos buenos del servidor");
        		if (!isErrorManager()) {
        			populateList();
        			cargarMetodos ();
        		}
	        }
	    };
    	
    	lista = (ListView) getView().findViewById(R.id.lista_trabajos);
    	LayoutAnimationController controller = new LayoutAnimationController (AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
    	lista.setLayoutAnimation(controller);
    	adapter = new SeccionAdapter ();
    	lista.setAdapter(adapter);
    	
    	cargarTextosTrabajosFrg ();

    	((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setVisibility(View.VISIBLE);

    	// This method can run again for a recreated view, so old deadlines are dropped and the
    	// previous Timer is stopped before a new one starts.
    	tiemposHM.clear ();
    	if (timers != null) {
    		timers.cancel();
    	}
    	timers = new RemainingTimers();
    	conAt = new ConnectToServerAsyncTask (); 
		
    	// The first request carries no parameters; onceLoaded is its completion callback.
    	conAt.execute (new Connect_Holder ("trabajos.php", null, Connect_Holder.MODE_ACTIVITY, null, onceLoaded));
    }

    private void cargarMetodos () {
    	
    	// Each tab's tag is its child index, so the tab's position in the layout is its filter
    	// value: the first child selects filter 0.
    	LinearLayout llParent = (LinearLayout) getView().findViewById(R.id.trabajosfrg_ll_tabs);

    	for (int i=0; i<llParent.getChildCount(); i++) {
    		((LinearLayout)llParent.getChildAt(i)).setTag (i);
    		((LinearLayout)llParent.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// Rows registered under the old filter no longer match the new list, so the
    				// timer is cancelled (which empties its row list) and a new one starts before
    				// repopulating.
    				filtro = (Integer) v.getTag();
    				timers.cancel();
    				timers = new RemainingTimers();
    				populateList();
    			}
    		});
    	}
    	
    }
    
    private void cargarTextosTrabajosFrg () {

    	((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
    	((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("comun", "cab_trabajos"));
    	((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
    	((TextView) getView().findViewById(R.id.trabajosfrg_tv_tab1)).setText(Lang.get("trabajos", "nuevos_trab"));
    	((TextView) getView().findViewById(R.id.trabajosfrg_tv_tab2)).setText(Lang.get("comun", "experiencia"));
    	((TextView) getView().findViewById(R.id.trabajosfrg_tv_tab3)).setText(Lang.get("trabajos", "dinero"));
    	((TextView) getView().findViewById(R.id.trabajosfrg_tv_tab4)).setText(Lang.get("trabajos", "dinero_mas_exp"));
    }
    
    /**
     * Rebuilds the rows from receivedData and expects it to hold a "datos" object; with a null
     * receivedData the list is left empty.
     */
    private void populateList () {

    	adapter.clear();
    	JSONArray datos = null;
    	
    	if (receivedData != null) {
    		datos = receivedData.optJSONObject("datos").optJSONArray("trabajos");
    		if (datos != null) {
    			adapter.add (datos);
    		}
    		// Registered rows belong to the old views; getView registers them again as rows are
    		// rebound.
    		timers.clearAll();
    	}
    	// Redraws the list, and setSelection(0) scrolls back to the top.
    	adapter.notifyDataSetChanged();
    	((ListView)getView().findViewById(R.id.lista_trabajos)).setSelection(0);
    }
    
    /**
     * Stops the Timer thread once the view is gone, so no more ticks are posted to rows that no
     * longer exist.
     */
    public void onDestroyView () {
    	super.onDestroyView();
    	
    	// Borramos los timers
		timers.cancel();    	
    }
    
    private class SeccionAdapter extends BaseAdapter {
    	
    	private ArrayList <Holder> list = new ArrayList<Holder>();
    	
    	/**
    	 * One job as parsed by add; finaliza holds the cooldown seconds sent by the server and is
    	 * set to 0 by the timer when the countdown ends.
    	 */
    	private class Holder {
    		int id;
    		int nivel;
    		String nombre;
    		String imagen;
    		boolean nuevo;
    		int coste_energia; 
    		int recarga;
    		int experiencia;
    		String dinero;
    		int dinero_sin_format;
    		boolean bloqueado; 
    		int bloqueo_nivel;
    		int bloqueo_socios;
    		int finaliza;
    		String bloqueo_nombre;
    	}

        /**
         * Caches a row's views plus the Holder currently bound to it, which is how the timer finds
         * the job behind a recycled row.
         */
        private class ViewHolder {
        	Holder holder;
        	TextView tv_nombre;
        	ImageView iv_trabajo;
        	TextView tv_dinero;
        	TextView tv_experiencia;
        	TextView tv_energia;
            ImageView iv_nuevo;
            LinearLayout ll_energia;
            ImageView iv_blocked; 
            TextView tv_contador;
            TextView tv_requisitos;
        }

    	public SeccionAdapter () {
    	}
    	
    	public void clear () {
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
    		return position;
    	}

    	@Override
    	public View getView(int pos, View view, ViewGroup parent) {

    		final Holder h = list.get(pos);
        	final ViewHolder vh;
    		
    		if (view == null) {
    			LayoutInflater inflate = LayoutInflater.from(getActivity());
    			view = inflate.inflate(R.layout.item_trabajosfrg_fila, parent, false);

    			vh = new ViewHolder();
    			vh.iv_trabajo = (ImageView) view.findViewById(R.id.item_trabajosfrg_fila_iv);
    			vh.tv_dinero = (TextView)view.findViewById(R.id.item_trabajosfrg_fila_tv_money);
    			vh.tv_nombre = (TextView)view.findViewById(R.id.item_trabajosfrg_fila_tv_nombre);
    			vh.tv_experiencia = (TextView)view.findViewById(R.id.item_trabajosfrg_fila_tv_exp);
    			vh.tv_energia = (TextView)view.findViewById(R.id.item_trabajosfrg_fila_energia);
    			vh.iv_nuevo = (ImageView)view.findViewById(R.id.item_trabajosfrg_fila_iv_new);
    			vh.ll_energia = (LinearLayout)view.findViewById(R.id.item_trabajosfrg_fila_ll_energia);
    			vh.iv_blocked = (ImageView)view.findViewById(R.id.item_trabajosfrg_fila_iv_blocked);
    			vh.tv_contador = (TextView)view.findViewById(R.id.item_trabajosfrg_tv_contador);
    			vh.tv_requisitos = (TextView)view.findViewById(R.id.item_trabajosfrg_tv_requisitos);

    			view.setTag (vh);
    		} else {
    			vh = (ViewHolder)view.getTag();
    		}
    		
    		// Rebinding replaces the job, so a recycled row already registered with timers counts
    		// down its new job.
    		vh.holder = h;
    		vh.iv_nuevo.setVisibility(h.nuevo ? View.VISIBLE : View.GONE);
    		
    		vh.tv_nombre.setText(h.nombre);
    		vh.tv_dinero.setText(h.dinero +"");
    		vh.tv_experiencia.setText(h.experiencia +"");
    		vh.tv_energia.setText(h.coste_energia +"");

    		// The image URL is the CDN base plus "mobile." plus the image name; the bare name is
    		// also passed in.
    		ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+h.imagen,h.imagen,vh.iv_trabajo,1,AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

    		// No ha usado el trabajo previamente, no tenemos el tiempo todavia
    		if (h.finaliza <= 0 && tiemposHM.get(h.id) == null) {
        		vh.ll_energia.setVisibility(View.VISIBLE);
        		vh.tv_contador.setVisibility(View.GONE);
    		} else {
        		vh.ll_energia.setVisibility(View.GONE);
        		vh.tv_contador.setVisibility(View.VISIBLE);
        		// The server's seconds are shown at first, and later ticks recompute from
        		// tiemposHM.
        		vh.tv_contador.setText(Functions.getFormattedTextFromSecs(h.finaliza));
        		// el tiempo aun no ha sido almacenado
        		if (tiemposHM.get(h.id) == null) {
        			// Stored only once, so rebinding does not push the deadline back. For example,
        			// finaliza 90 bound at second 1000 stores 1090; a tick at 1030 shows 60.
        			tiemposHM.put (h.id, h.finaliza + System.currentTimeMillis()/1000);
        		}
        		// Añadimos un nuevo timer
        		timers.add(vh);
    		}
    		
    		// A locked job hides both the countdown and the energy area, whatever the branch above
    		// chose.
    		if (h.bloqueado) {
    			vh.iv_blocked.setVisibility(View.VISIBLE);
    			vh.tv_requisitos.setText(Lang.get("instalaciones", "requisitos")+" "+h.bloqueo_nombre);
    			vh.tv_requisitos.setVisibility(View.VISIBLE);
				vh.tv_contador.setVisibility(View.GONE);
				vh.ll_energia.setVisibility (View.GONE);
				vh.iv_blocked.setVisibility (View.VISIBLE);
    		} else {
				vh.tv_requisitos.setVisibility(View.GONE);
				vh.iv_blocked.setVisibility (View.GONE);
    		}

    		view.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
    		
    		// Locked rows get a null listener, which also clears one left on a recycled row.
    		vh.ll_energia.setOnClickListener(h.bloqueado ? null : new View.OnClickListener() {
				public void onClick(View v) {
					// After the job request finishes, the list is rebuilt through populateList
					// unless isErrorManager() reports an error.
					Runnable trabajarRun = new Runnable () {
						public void run () {
							if (!isErrorManager()) {
								populateList();
							}
						}
					};
 		    		
		    		ConnectToServerAsyncTask trabajarAT = new ConnectToServerAsyncTask ();
		    		// Same endpoint as the first load, with the job id sent as realizar_trabajo.
		    		trabajarAT.execute(new Connect_Holder ("trabajos.php", "realizar_trabajo="+h.id, Connect_Holder.MODE_ACTIVITY, null, trabajarRun));
				}
			});
    		
    		return view;
    	}
    	
    	/**
    	 * Replaces the rows with the jobs from root that match filtro; a null root leaves the list
    	 * as it was.
    	 */
    	public void add (JSONArray root) {
    		
    		JSONObject item;
    		Holder h;
    		
    		if (root != null) {
    			list.clear();
        		for (int i=0; i<root.length(); i++) {
        			item = root.optJSONObject(i);
        			h = new Holder ();

        			h.id = item.optInt("id");
        			h.nivel = item.optInt("nivel");
        			h.nombre = item.optString("nombre");
        			h.imagen = item.optString("imagen");
        			h.nuevo = item.optInt("nuevo") == 1;
        			h.coste_energia = item.optInt("coste_energia");
        			h.recarga = item.optInt("recarga");
        			h.experiencia = item.optInt("experiencia");
        			h.dinero = item.optString("dinero");
        			h.dinero_sin_format = item.optInt("dinero_sin_format");
        			h.bloqueado = item.optInt("bloqueado") == 1;
        			h.bloqueo_nivel = item.optInt("bloqueo_nivel");
        			h.bloqueo_socios = item.optInt("bloqueo_socios");
        			h.bloqueo_nombre = item.optString("bloqueo_nombre");
        			// Jobs without "finaliza" get 0, which getView treats as not cooling down.
        			h.finaliza = item.optInt("finaliza",0);

        			// Tab 0 keeps new jobs; 1 keeps experience with no money; 2 keeps money with
        			// no experience; 3 keeps both. The check uses the numeric dinero_sin_format,
        			// not the formatted dinero. For example, experiencia 0 with dinero_sin_format
        			// 500 appears only under filter 2, or also under 0 if nuevo.
        			if (h.nuevo && filtro == 0) {
        				list.add(h);
        			} else if (filtro == 1 && h.experiencia > 0 && h.dinero_sin_format == 0) {
        				list.add(h);
        			} else if (filtro == 2 && h.experiencia == 0 && h.dinero_sin_format > 0) {
        				list.add(h);
        			} else if (filtro == 3 && h.experiencia > 0 && h.dinero_sin_format > 0) {
        				list.add(h);
        			}
        		}
    		}
    	}
    }
    	
    /**
     * Ticks every 200 ms from construction and redraws each registered row's countdown on the
     * handler's thread, dropping rows whose time has run out.
     */
    private class RemainingTimers {
    	private Timer timer = null;
    	private ArrayList <SeccionAdapter.ViewHolder> lVhTimer = new ArrayList <SeccionAdapter.ViewHolder>();

    	private TimerTask timerTask = new TimerTask() {

    		@Override
    		public void run() {

    			// Tenemos que usar un Handler para el timerTask, ya que lo regenera la interfaz gráfica
    			myHandler.post(new Runnable() {
    				public void run() {
    					// Leemos todos los timers que tenemos en tiemposHM y asignados a los ViewHolder
    					for (int i=0; i<lVhTimer.size(); i++) {
    						// A locked row keeps both the energy button and the countdown hidden.
    						if (null != lVhTimer.get(i) && !lVhTimer.get(i).holder.bloqueado) {
    							SeccionAdapter.Holder h = lVhTimer.get(i).holder;
    							// A job with no stored deadline counts from 0, so its remaining
    							// time is negative and it is treated as finished.
    							long tiempo = tiemposHM.get(h.id) != null ? tiemposHM.get(h.id) : 0;
    							tiempo -= (System.currentTimeMillis()/1000);
    							if (tiempo > 0) {
    								lVhTimer.get(i).tv_contador.setText(Functions.getFormattedTextFromSecs(tiempo));
    								lVhTimer.get(i).ll_energia.setVisibility (View.GONE);
    								lVhTimer.get(i).tv_contador.setVisibility (View.VISIBLE);
    							} else { // Se ha pasado el contador
    								lVhTimer.get(i).ll_energia.setVisibility (View.VISIBLE);
    								lVhTimer.get(i).tv_contador.setVisibility (View.GONE);
    								tiemposHM.remove(h.id);
    								// The job is free again, so a new binding of this row shows its
    								// energy button instead of counting finaliza down once more.
    								h.finaliza = 0;
    								// Removing shifts the next element into slot i, so i is
    								// stepped back to avoid skipping it.
    								lVhTimer.remove(i);
    								i--;
    							}
    						}
    					}
    				}
    			});
    		}
    	};

    	/**
    	 * The first tick is immediate (delay 0), then one every 200 ms.
    	 */
    	public RemainingTimers () {
    		timer = new Timer();
    		timer.scheduleAtFixedRate (timerTask, 0, 200);
    	}

    	/**
    	 * Forgets the registered rows but leaves the Timer running.
    	 */
    	synchronized public void clearAll () {
    		lVhTimer.clear();
    	}

    	synchronized public void add (SeccionAdapter.ViewHolder vh) {
    		lVhTimer.add(vh);
    	}

    	/**
    	 * A cancelled java.util.Timer cannot schedule again, which is why callers build a new
    	 * RemainingTimers instead of reusing this one.
    	 */
    	synchronized public void cancel () {
    		clearAll ();
    		if (timer != null) {
    			timer.cancel();
    			timer.purge ();
    		}
    	}
    }
}
