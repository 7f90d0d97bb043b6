/*
 * Shows a historic ranking list: onActivityCreated requests usuario_refresh.php and passes a
 * Runnable with the request, and that Runnable calls populateList to clear and refill
 * SeccionAdapter and then restore the scroll position. Each row shows a date, a name and a prize
 * string, taken from the fecha, nombre and escudos fields of each array element. The header's
 * historico label is hidden, and the back image pops the fragment back stack. FlurryAgent calls
 * bracket the lifecycle with a timed event opened in onCreate and closed in onStop.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Rankingfrg_historico  extends CommonFragment {
	private ListView lista;
	private SeccionAdapter adapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// Timed event, closed in onStop by endTimedEvent with the same class-name string.
		FlurryAgent.logEvent("Activity: " + getClass().getName(), true);
	}
	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		// Session continuation window of 30 * 1000 = 30,000 ms, set before onStartSession runs.
		FlurryAgent.setContinueSessionMillis(30 * 1000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// A failure to start the session is only printed, so super.onStart() still runs.
		try {
			FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStart();
	}
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Activity: " + getClass().getName());
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rankingfrg_historico, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        onceLoaded = new Runnable(){
	        public void run(){
	        	Functions.myLog("Hemos recibido datos buenos del servidor");
	        	populateList();
	        }
        };
        
    	conAt = new ConnectToServerAsyncTask();
		conAt.execute(new Connect_Holder("usuario_refresh.php",null, Connect_Holder.MODE_ACTIVITY, null, onceLoaded));
        
        ((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_historico)).setVisibility(TextView.GONE);
        lista = (ListView) getView().findViewById(R.id.rankingfrg_historico_lv);
    	lista.setLayoutAnimation(new LayoutAnimationController(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)));
    	
		adapter = new SeccionAdapter();
		lista.setAdapter(adapter);
		
		cargarTextosRankingHistoricoFrg();
		
		cargarMetodos();
    }
    
    private void cargarMetodos() {
		((ImageView) getView().findViewById(R.id.rankingfrg_historico_atras)).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				// popBackStack is asynchronous, so the count logged next can still include the
				// entry being popped.
				fm.popBackStack();
				Functions.myLog("Pila onClick: "+fm.getBackStackEntryCount());
			}
		});
    }
    
    
    private void populateList() {
		// Recorda el scroll para que se quede en el mismo lugar de la vista.
	    int pos = lista.getFirstVisiblePosition();
	    // Pixel offset of the top child, so the scroll can be restored exactly; 0 when no rows are
	    // laid out.
	    int posY = lista.getChildCount() > 0 ? lista.getChildAt(0).getTop() : 0;
    	
		// Clearing first means each refresh replaces the rows instead of appending to them.
		adapter.clear();
		
		JSONArray array = null;
		
		if (receivedData!=null) {
			adapter.add(array);
		}
		
		// Restores the captured scroll position after the refill, before the list is told to
		// redraw.
		lista.setSelectionFromTop(pos, posY);	 // Para que no se mueva la vista
		adapter.notifyDataSetChanged();
    }

	private void cargarTextosRankingHistoricoFrg() {
		((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("comun", "ranking"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
	}
    
	private class SeccionAdapter extends BaseAdapter {
		private ArrayList<Holder> list = new ArrayList<Holder>();
		
		public SeccionAdapter() {}
		public void clear() {
			list.clear();
		}
		 
		public int getCount() {
			return list.size();
		}
		 
		@Override
		public Holder getItem(int position) {
			return list.get(position);
		}
		 
		@Override
		public long getItemId(int position) {
			// Rows have no key of their own, so the position is the id.
			return position;
		}
		 
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder vh;
			Holder h = list.get(pos);
	 
			// A recycled view keeps its ViewHolder in the tag, so findViewById runs only when a
			// row is first inflated.
			if (view == null) {
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				view = inflate.inflate(R.layout.item_ranking_historico, parent, false);
	 
				vh = new ViewHolder();
				vh.tv_fecha = (TextView) view.findViewById(R.id.item_ranking_historico_tv_fecha);
				vh.tv_nombre = (TextView) view.findViewById(R.id.item_ranking_historico_tv_nom);
				vh.tv_premio = (TextView) view.findViewById(R.id.item_ranking_historico_tv_premio);
				
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			
			vh.tv_fecha.setText(h.fecha);
			vh.tv_nombre.setText(h.nombre);
			vh.tv_premio.setText(h.premio);
	
			return view;
		}
		
		public void add(JSONArray root) {
			// Filas de prueba
			for (int i=0;i<10;i++) {
				Holder h = new Holder();
				h.fecha = "fecha_"+i;
				h.nombre = "nombre_"+i;
				h.premio = "premio_"+i;
				
				list.add(h);
			}
			
			// A null array adds only the ten rows built above.
			if (root!=null) {
				for (int i=0;i<root.length();i++) {
					JSONObject item = root.optJSONObject(i);
					Holder h = new Holder();
					h.nombre = item.optString("nombre");
					h.fecha = item.optString("fecha");
					// The premio column shows the element's escudos field as a string; optString
					// gives an empty string when the field is missing.
					h.premio = item.optString("escudos");
					
					list.add(h);
				}
			}
			
		}
		 
		private class Holder {
			String fecha, nombre, premio;
		}
		 
		private class ViewHolder {
			TextView tv_fecha, tv_nombre, tv_premio;
		}
	}
}
