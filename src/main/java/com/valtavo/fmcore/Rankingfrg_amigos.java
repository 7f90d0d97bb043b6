/*
 * Shows the friends ranking: onActivityCreated requests ranking_amigos.php and hands a Runnable
 * with the request, and that Runnable calls populateList to read the ranking object out of
 * receivedData into SeccionAdapter. The adapter parses each key of that object as a ranking
 * position, sorts the positions and builds one row per position. Positions 1 to 10 show an emblem
 * drawable and later positions show the number as text. FlurryAgent calls bracket the lifecycle: a
 * timed event opens in onCreate, a session starts in onStart, and both end in onStop.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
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
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class Rankingfrg_amigos  extends CommonFragment {
	private ListView lista;
	private SeccionAdapter adapter = null;
	private TextView no_amigos;
	private TextView bt_moveToTop;
	
	/**
	 * Emblems indexed by ranking position minus one, so position 1 reads index 0 and position 10
	 * reads index 9; getView reads this array only for positions below 11.
	 */
	int[] images_pos = new int[]
    {
        R.drawable.ico_1,
        R.drawable.ico_2,
        R.drawable.ico_3,
        R.drawable.ico_4,
        R.drawable.ico_5, 
        R.drawable.ico_6,
        R.drawable.ico_7,
        R.drawable.ico_8,
        R.drawable.ico_9,
        R.drawable.ico_10
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// Timed event (second argument true), closed in onStop by endTimedEvent with the same
		// class-name string.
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
        return inflater.inflate(R.layout.rankingfrg_amigos, container, false);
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
        
    	// The request starts here, but populateList uses lista, adapter and no_amigos, which are
    	// assigned by the steps below.
    	conAt = new ConnectToServerAsyncTask();
		conAt.execute(new Connect_Holder("ranking_amigos.php",null, Connect_Holder.MODE_ACTIVITY, null, onceLoaded));		
        
        lista = (ListView) getView().findViewById(R.id.rankingfrg_lv_amigos);
    	lista.setLayoutAnimation(new LayoutAnimationController(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)));
    	
		adapter = new SeccionAdapter();
		lista.setAdapter(adapter);
		
		cargarTextosRankingAmigosFrg();
		
		cargarMetodos();
    }
    
    private void cargarMetodos() {
    	no_amigos = (TextView) getView().findViewById(R.id.rankingfrg_amigos_tv_no_amigos);
    	
    	bt_moveToTop = (TextView) getView().findViewById(R.id.rankingfrg_amigos_ir_top);
    	bt_moveToTop.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Row 0 is ranking position 1, because add keeps rows in ascending position order.
				lista.setSelection(0);
			}
		});
    	
    }

    
    private void populateList() {
		// Recorda el scroll para que se quede en el mismo lugar de la vista.
	    int pos = lista.getFirstVisiblePosition();
	    // Pixel offset of the top child, so a partly scrolled row comes back at the same place; 0
	    // when no rows are laid out.
	    int posY = lista.getChildCount() > 0 ? lista.getChildAt(0).getTop() : 0;
	
	    if (receivedData!=null) {
	    	// The ranking sits under datos.ranking as an object keyed by position; optJSONObject
	    	// gives null when the key is missing or not an object.
	    	JSONObject datosRanking = receivedData.optJSONObject("datos").optJSONObject("ranking");
	    	
	    	if (datosRanking == null) {
	    		no_amigos.setVisibility(View.VISIBLE);
	    		no_amigos.setText(Lang.get("socios", "no_socios"));
	    	} else {
	    		// Clearing first means each response replaces the rows instead of appending to
	    		// them.
	    		adapter.clear();
	    		adapter.add(datosRanking);
	    		lista.setSelectionFromTop(pos, posY);	 // Para que no se mueva la vista
	    		adapter.notifyDataSetChanged();
	    	}
	    }
    }
	
	private void cargarTextosRankingAmigosFrg() {
		((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("ranking", "tit_ranking2_i"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
		((TextView) getView().findViewById(R.id.rankingfrg_amigos_tu_posicion)).setText(Lang.get("ranking", "tu_pos"));
		((TextView) getView().findViewById(R.id.rankingfrg_amigos_ir_top)).setText(Lang.get("ranking", "ir_top"));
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
			// The row id is the user's level, not the position.
			return list.get(position).nivel_usu;
		}
		 
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder vh;
			// final so the click listener below can capture this row's data.
			final Holder h = list.get(pos);
	 
			// A recycled view keeps its ViewHolder in the tag, so findViewById runs only when a
			// row is first inflated.
			if (view == null) {
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				view = inflate.inflate(R.layout.item_ranking, parent, false);
	 
				vh = new ViewHolder();
				vh.texto_pos = (TextView) view.findViewById(R.id.item_ranking_tv_pos);
				vh.imagen_pos = (ImageView) view.findViewById(R.id.item_ranking_iv_pos);
				vh.tv_nivel = (TextView) view.findViewById(R.id.item_ranking_tv_nivel);
				vh.tv_nombre = (TextView) view.findViewById(R.id.item_ranking_tv_nom_usu);
				vh.celda = (LinearLayout) view.findViewById(R.id.item_ranking_content);
				vh.img_pais = (ImageView) view.findViewById(R.id.item_ranking_iv_pais);
				
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			
			vh.tv_nivel.setText(h.nivel_usu+"");
			vh.tv_nombre.setText(h.nombre);
			
			// Cargamos Emblema
			if (h.pos_ranking < 11) {
				// Example: pos_ranking 3 shows images_pos[2] (ico_3) and hides the number;
				// pos_ranking 11 takes the else branch and shows the text 11.
				vh.imagen_pos.setBackgroundResource(images_pos[h.pos_ranking-1]);
				vh.imagen_pos.setVisibility(View.VISIBLE);
				vh.texto_pos.setText("");
				vh.texto_pos.setVisibility(View.GONE);
			} else {
				// Both branches set the emblem and the text, because a recycled row may still
				// carry the other branch's state.
				vh.imagen_pos.setBackgroundDrawable(null);
				vh.imagen_pos.setVisibility(View.GONE);
				vh.texto_pos.setText(h.pos_ranking+"");
				vh.texto_pos.setVisibility(View.VISIBLE);
			}
			
			if (h.pais != null) {
				// The flag URL is the CDN base plus "mobile." plus the country value, which also
				// serves as the cache key.
				ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+h.pais, h.pais, vh.img_pais, 1,null);
			} else
				vh.img_pais.setImageDrawable(null);
			// A new listener is set on each bind, so a recycled cell logs the current row's
			// id_usu.
			vh.celda.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					Functions.myLog("Llevar a la Ficha Equipo del Jugador: "+h.id_usu);
				}
			});

			return view;
		}
		
		public void add(JSONObject root) {
			if (root != null) {
				ArrayList<Integer> posiciones = new ArrayList<Integer>();
				
				// Las claves del objeto son las posiciones del ranking
				JSONArray jsonArray = root.names();
				if (jsonArray != null) {
					for (int i=0;i<jsonArray.length();i++) {
						// Keys must be integer strings, because Integer.parseInt throws
						// NumberFormatException on any other key.
						posiciones.add(Integer.parseInt(jsonArray.opt(i).toString()));
					}
					
					// Ascending sort: keys 3, 1, 2 become 1, 2, 3, so rows go in by ranking order
					// whatever order names() returns.
					Collections.sort(posiciones);
				}
				
				// root.length() equals the number of keys collected above, so each index reads one
				// sorted position.
				for (int i=0;i<root.length();i++) {
					JSONObject item = root.optJSONObject(posiciones.get(i)+"");
					Holder h = new Holder();
					h.id_usu = item.optInt("id");
					h.nombre = item.optString("nombre");
					h.nivel_usu = item.optInt("nivel");
					// The null fallback keeps pais null when the field is absent, and getView then
					// clears the flag instead of downloading one.
					h.pais = item.optString("pais", null);
					h.pos_ranking = posiciones.get(i);
					
					list.add(h);
				}
			} 
		}
		 
		private class Holder {
			int id_usu, nivel_usu, pos_ranking;
			String nombre, pais;
		}
		 
		private class ViewHolder {
			TextView texto_pos, tv_nivel, tv_nombre;
			LinearLayout celda;
			ImageView imagen_pos, img_pais;
		}
	}
	
}
