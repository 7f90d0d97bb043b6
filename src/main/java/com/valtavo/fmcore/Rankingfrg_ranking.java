/*
 * Shows a season ranking screen. When the activity is created it starts a background request to
 * ranking_temporada.php. Once that data arrives without error, it fills the search, date,
 * own-position and prize widgets, then fills the list. SeccionAdapter turns the ranking JSON
 * object, keyed by position, into rows sorted by position. The search button sends the same
 * request with a buscar_usuario parameter and only repopulates the list. Analytics sessions open
 * in onStart and close in onStop, and a timed event spans onCreate to onStop.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.text.InputType;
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
import com.valtavo.fmcore.plantillas.Layer;
import com.valtavo.utils.Functions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Rankingfrg_ranking extends CommonFragment{
	private SeccionAdapter adapter;
	private ListView lista;
	private LinearLayout premio1;
	private TextView tituloPremio_1;
	private TextView textoPremio_1;
	private ImageView imagePremio_1;
	private LinearLayout premio2;
	private TextView tituloPremio_2;
	private TextView textoPremio_2;
	private ImageView imagePremio_2;
	private TextView bt_moveToTop;
	private ImageView bt_buscar_usuario;
	private TextView et_buscar_usuario;
	private TextView fechaInicio;
	private TextView fechaFin;
	private TextView fechaActualizacion;

	
	/**
	 * Row icons for positions 1 to 10, indexed by position minus one: position 3 reads index 2,
	 * ico_3.
	 */
	int[] images_pos =   {R.drawable.ico_1,
						R.drawable.ico_2,
						R.drawable.ico_3,
						R.drawable.ico_4,
						R.drawable.ico_5,
						R.drawable.ico_6,
						R.drawable.ico_7,
						R.drawable.ico_8,
						R.drawable.ico_9,
						R.drawable.ico_10};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// The event name is built from the class name, and onStop ends it with the same string, so
		// both must stay identical for the timed event to close.
		FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);
	}

	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		// A return within 30000 ms (30 seconds) continues the previous analytics session instead
		// of starting a new one.
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// A failure to start the session is only printed, so the fragment still starts.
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
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	 }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.rankingfrg_ranking, container, false); 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs when the request finishes. cargarMetodos reads receivedData and looks up the prize
		// views, so it must run before populateList; on an error response neither runs.
		onceLoaded = new Runnable() {
			
			@Override
			public void run() {
				if (!isErrorManager()) {
					Functions.myLog("Hemos recibido datos buenos del servidor: ranking_temporada.php");
					cargarMetodos();
					populateList();
				}
			}
		};
		
		conAt = new ConnectToServerAsyncTask();
		conAt.execute(new Connect_Holder("ranking_temporada.php", null, Connect_Holder.MODE_ACTIVITY, null, onceLoaded));
		
		lista = (ListView) getView().findViewById(R.id.rankingfrg_ranking_lv);
		// Each row fades in when the list lays out its children.
		lista.setLayoutAnimation(new LayoutAnimationController(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)));
		adapter = new SeccionAdapter();
		lista.setAdapter(adapter);

		//Cargando Idiomas en los textView
		cargarTextosRankingFrg_ranking();
		
	}

	/**
	 * Fills the two prize blocks from datos.primer_premio and datos.resto_premio, and hides a
	 * block whose object is missing. The image URL is the CDN base plus "mobile." plus imagen plus
	 * "mini"; for imagen "abc" that gives base + "mobile.abcmini", cached under "abcmini". It uses
	 * views found in cargarMetodos, so it runs last there.
	 */
	private void cargarPremios() {
		JSONObject primerPremio = receivedData.optJSONObject("datos").optJSONObject("primer_premio");
		JSONObject restoPremio = receivedData.optJSONObject("datos").optJSONObject("resto_premio");
		
	if(primerPremio!=null)
	{
		tituloPremio_1.setText(primerPremio.optString("titulo"));
		textoPremio_1.setText(primerPremio.optString("desc"));
		ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+primerPremio.optString("imagen")+"mini", primerPremio.optString("imagen")+"mini", imagePremio_1, 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
	}
	else
	{
		premio1.setVisibility(View.GONE);
	}
	if(restoPremio!=null)
	{
		tituloPremio_2.setText(restoPremio.optString("titulo"));
		textoPremio_2.setText(restoPremio.optString("desc"));
		ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+restoPremio.optString("imagen")+"mini", restoPremio.optString("imagen")+"mini", imagePremio_2, 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
	}
	else
	{
		premio2.setVisibility(View.GONE);
	}
	}

	/**
	 * Looks up the widgets, wires the click handlers and writes the dates and own position from
	 * the first response's datos object.
	 */
	private void cargarMetodos() {
		
		//EditTexts
		TextView et_buscar=(TextView) getView().findViewById(R.id.rankingfrg_ranking_et_searcher);
		et_buscar.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				// Opens an input layer for the search field; the layer is shown only when one is
				// returned.
				View v = Layer.getViewEditText(getActivity(), miInterfaz, (TextView)view, InputType.TYPE_CLASS_TEXT);
				if (v != null) miInterfaz.setLayer(v);
			}
		});
			
		bt_moveToTop = (TextView)getView().findViewById(R.id.rankingfrg_ranking_ir_top);
		bt_buscar_usuario =  (ImageView)getView().findViewById(R.id.rankingfrg_ranking_iv_searcher);
		et_buscar_usuario =  (TextView)getView().findViewById(R.id.rankingfrg_ranking_et_searcher);
		fechaInicio = (TextView)getView().findViewById(R.id.rankingfrg_ranking_inicio_fecha);
		fechaFin = (TextView)getView().findViewById(R.id.rankingfrg_ranking_fin_fecha);
		fechaActualizacion=(TextView)getView().findViewById(R.id.rankingfrg_ranking_actualizacion_fecha);
		//Premios
		premio1 = (LinearLayout)getView().findViewById(R.id.rankingfrg_ranking_ll_premios_1);
		tituloPremio_1=(TextView)getView().findViewById(R.id.rankingfrg_ranking_tv_titulo_premios_1);
		textoPremio_1=(TextView)getView().findViewById(R.id.rankingfrg_ranking_tv_texto_premios_1);
		imagePremio_1=(ImageView)getView().findViewById(R.id.rankingfrg_ranking_iv_premios_1);
		premio2 = (LinearLayout)getView().findViewById(R.id.rankingfrg_ranking_ll_premios_2);
		tituloPremio_2=(TextView)getView().findViewById(R.id.rankingfrg_ranking_tv_titulo_premios_2);
		textoPremio_2=(TextView)getView().findViewById(R.id.rankingfrg_ranking_tv_texto_premios_2);
		imagePremio_2=(ImageView)getView().findViewById(R.id.rankingfrg_ranking_iv_premios_2);
		
		
		
		bt_moveToTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps the list back to its first row.
				lista.setSelection(0);
			}
		});
		
		bt_buscar_usuario.setOnClickListener(oclBuscarUsuario);
	
		// Both formats use the device's default locale and time zone.
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
	    SimpleDateFormat sdfDate2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		
		// The server sends seconds since the epoch, so each value is multiplied by 1000 for Date.
		// For example, 86400 becomes 86400000 ms, one day after the epoch. A missing field gives
		// 0, which shows the epoch date.
		long fechaAux = receivedData.optJSONObject("datos").optLong("fecha_inicio");
	    Date dateAux = new Date(fechaAux * 1000);
		fechaInicio.setText(sdfDate.format(dateAux));
		
		fechaAux = receivedData.optJSONObject("datos").optLong("fecha_fin");
	    Date dateAux1 = new Date(fechaAux * 1000);
		fechaFin.setText(sdfDate.format(dateAux1));
		
		fechaAux = receivedData.optJSONObject("datos").optLong("fecha_ultimo_update");
	    Date dateAux2 = new Date(fechaAux * 1000);
		fechaActualizacion.setText(sdfDate2.format(dateAux2));
		
		
		((TextView)getView().findViewById(R.id.rankingfrg_ranking_pos)).setText(receivedData.optJSONObject("datos").optString("mi_posicion"));
		
		cargarPremios();	
	}
	
	
	/**
	 * Sends a new request carrying the search text. Its callback only repopulates the list, so the
	 * dates, prizes and own position keep their first values.
	 */
	private View.OnClickListener oclBuscarUsuario = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Runnable buscarUsuarioRun = new Runnable() {
				@Override
				public void run() {
					if (!isErrorManager()) {
						populateList();		
					}
				}
			};
			
			ConnectToServerAsyncTask buscarUsuarioAT = new ConnectToServerAsyncTask();
			buscarUsuarioAT.execute(new Connect_Holder("ranking_temporada.php", "buscar_usuario="+et_buscar_usuario.getText(), Connect_Holder.MODE_ACTIVITY, null, buscarUsuarioRun));
		}
	};
	
	
	
	/**
	 * Replaces the rows with datos.ranking from the latest response and keeps the scroll place. It
	 * saves the first visible index and that row's pixel offset, using 0 when there are no
	 * children. If receivedData is null the list is left unchanged.
	 */
	private void populateList() {
		
		int pos = lista.getFirstVisiblePosition();
		int posY = lista.getChildCount() > 0 ? lista.getChildAt(0).getTop() : 0;
		if (receivedData != null){
			JSONObject datosRanking = receivedData.optJSONObject("datos").optJSONObject("ranking");
			adapter.clear();
			adapter.add(datosRanking);
			lista.setSelectionFromTop(pos, posY);
			adapter.notifyDataSetChanged();

		}
	}
	
	
	/**
	 * Holds the rows built from the ranking JSON. clear and add change the list only; the caller
	 * must call notifyDataSetChanged afterwards.
	 */
	private class SeccionAdapter extends BaseAdapter {
		private ArrayList<Holder> list;
	
		public SeccionAdapter() {
			super();
			this.list  = new ArrayList<Holder>();
		}
		
		public void clear(){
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
			// The id returned is the row's level value.
			return list.get(position).nivel_usu;
		}
		
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder vh;
			final Holder h = list.get(pos);
						
			// A recycled row already carries its ViewHolder as a tag, so its subviews are not
			// looked up again.
			if (view != null) {
				vh = (ViewHolder) view.getTag();
			} else {
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				view = inflate.inflate(R.layout.item_ranking, parent, false);
				
				vh = new ViewHolder();
				vh.imagen_pos  	= (ImageView)view.findViewById(R.id.item_ranking_iv_pos);
				vh.texto_pos  	= (TextView)view.findViewById(R.id.item_ranking_tv_pos);
				vh.tv_nivel  	= (TextView)view.findViewById(R.id.item_ranking_tv_nivel);
				vh.tv_nombre    =(TextView)view.findViewById(R.id.item_ranking_tv_nom_usu);
				vh.celda    	= (LinearLayout)view.findViewById(R.id.item_ranking_content);
				vh.img_pais 	= (ImageView)view.findViewById(R.id.item_ranking_iv_pais); 
				view.setTag(vh);
			}

			vh.tv_nivel.setText(h.nivel_usu+"");
			vh.tv_nombre.setText(h.nombre);
					
			// Positions up to 10 show a medal icon (position 1 uses images_pos[0]); higher
			// positions show the number as text.
			if (h.pos_ranking < 11){
				vh.imagen_pos.setBackgroundResource(images_pos[h.pos_ranking - 1]);	
				vh.imagen_pos.setVisibility(View.VISIBLE);
				vh.texto_pos.setText("");
				vh.texto_pos.setVisibility(View.GONE);	
							
			}else{
				// Clears the icon so a recycled row that showed a medal does not keep it.
				vh.imagen_pos.setBackgroundDrawable(null);
				vh.imagen_pos.setVisibility(View.GONE);
				vh.texto_pos.setText(h.pos_ranking+"");
				vh.texto_pos.setVisibility(View.VISIBLE);		
								
			}
            // pais is null when the item has no such key. The flag is then cleared so a recycled
            // row does not show a stale flag.
            if (h.pais != null){
                ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+h.pais, h.pais, vh.img_pais, 1, null);
            } else {
            	vh.img_pais.setImageDrawable(null);
            }
			// A click only logs the row's user id.
			vh.celda.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					Functions.myLog("Llevar a la Ficha Equipo del Jugador: "+h.id_usu);
				}
			});
							
			return view;
		}
			
		/**
		 * The keys of root are ranking positions written as strings. They are parsed and sorted as
		 * numbers, so keys "1", "10", "2" give rows 1, 2, 10 rather than string order. A key that
		 * is not a number makes parseInt throw NumberFormatException. A null root adds nothing.
		 */
		public void add(JSONObject root) {
			int i;
			JSONObject item;
			
			if (root != null){
				ArrayList<Integer> posiciones = new ArrayList<Integer>();
				
				//ORDENAR CLAVES
				JSONArray claves = root.names();
				if(claves!=null)
				{
					for (i=0; i < claves.length(); i++ ){
						posiciones.add(Integer.parseInt(claves.opt(i).toString()));
					}
					Collections.sort(posiciones);
				}
				
				// root.length() equals the number of keys, so i stays within posiciones.
				for (i = 0; i < root.length(); i++) {   
					item = root.optJSONObject(""+String.valueOf(posiciones.get(i)));
					 Holder h = new Holder();
					h.id_usu = item.optInt("id");
					h.nombre = item.optString("nombre");
					h.nivel_usu = item.optInt("nivel");
					// The null default lets getView tell an absent country from an empty string.
					h.pais = item.optString("pais", null);
					h.pos_ranking = posiciones.get(i);
					list.add(h);
				}
			}
		}
		
		/**
		 * Caches a row's subviews in the view's tag, so recycling skips findViewById.
		 */
		private class ViewHolder {
			ImageView imagen_pos;
			TextView texto_pos;
			TextView tv_nivel;
			TextView tv_nombre;
			LinearLayout celda;
			ImageView img_pais;
		}
		
		/**
		 * Data for one ranking row, filled in add.
		 */
		private class Holder {
			int id_usu;
			int nivel_usu;
			int pos_ranking;
			String pais;
			String nombre;
		}
		
	}
	
	/**
	 * Sets the localized labels through Lang, and blanks the date fields until the server data
	 * fills them.
	 */
	private void cargarTextosRankingFrg_ranking() {
		//Cabecera compartida
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("ranking", "tit_ranking1_i"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
		
		//Inicio-fin 
		((TextView)getView().findViewById(R.id.rankingfrg_ranking_inicio_txt)).setText(Lang.get("comun", "inicio"));
		((TextView)getView().findViewById(R.id.rankingfrg_ranking_fin_txt)).setText(Lang.get("comun", "fin"));
		((TextView)getView().findViewById(R.id.rankingfrg_ranking_actualizacion_txt)).setText(Lang.get("ranking", "ult_act"));
		//Tu posicion
		((TextView)getView().findViewById(R.id.rankingfrg_ranking_tu_posicion)).setText(Lang.get("ranking", "tu_pos"));
		//Boton Top
		((TextView)getView().findViewById(R.id.rankingfrg_ranking_ir_top)).setText(Lang.get("ranking", "ir_top"));
		//Buscar usuario
		((TextView)getView().findViewById(R.id.rankingfrg_ranking_et_searcher)).setHint(Lang.get("comun", "nombre_usu"));
		//Fecha vacia
		((TextView)getView().findViewById(R.id.rankingfrg_ranking_inicio_fecha)).setText("");
		((TextView)getView().findViewById(R.id.rankingfrg_ranking_fin_fecha)).setText("");
		((TextView)getView().findViewById(R.id.rankingfrg_ranking_actualizacion_fecha)).setText("");
		
	}	
	
}
