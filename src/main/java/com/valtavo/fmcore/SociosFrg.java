package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

/**
 * Partners screen with four tabs. Each tab swaps one layout into socios_base, and the tab buttons
 * are only wired after the server refresh returns.
 */
public class SociosFrg extends CommonFragment {

	private int id_tab;
	
	/**
	 * Declaramos los widgets en nuestro nivel de clase para poder manejar el método cambiar tab desde cualquier sitio
	 */
	TextView bt_socios;
	TextView bt_invitar;
	TextView bt_enviadas;
	TextView bt_recibidas;
	
	/**
	 * En el array rTab ponemos todas las referencias de los botones de los tabs
	 */
	private int[] rTab = {R.id.socios_menu_socios, R.id.socios_menu_invitar, R.id.socios_menu_enviadas, R.id.socios_menu_recibidas};
	
	/**
	 * inicializamos el array con las rLayouts que cargará cada botón que pulsemos, para cambiar el contenido del layout que
	 * se inflara al clicar
	 */
	int[] rLayout = {
			R.layout.inc_socios_tus_socios,
			R.layout.inc_socios_invitar,
			R.layout.inc_socios_enviadas,
			R.layout.inc_socios_recibidas
			};
	
	// Guardamos el tab en que estabamos
	int currentTab = 0;
	// Guardamos el tab que queremos ir
	int nextTab;
	// Método onClick para todos los tab buttons
	View.OnClickListener ocl_cambiar_tab = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The view tag must be a numeric index from 0 to 3, matching the order of rTab and
			// rLayout. A non-numeric or missing tag throws NumberFormatException.
			nextTab = Integer.parseInt(v.getTag()	+""); 		// Obtenemos el tab que hemos clicado
			Functions.myLog("current:" + currentTab + " next:" + nextTab);
			// Clicking the tab already shown does not re-inflate it, so its content is kept.
			if(nextTab != currentTab){				// Cambiamos de tab en función de si el tab Clicado es el mismo o no.
				currentTab = nextTab;
				inflarTab(nextTab);
			}		
		}

	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " +this.getClass().getName(), true);
	}
	
	@Override
	public void onStart() {
		FlurryAgent.setVersionName( Compatibility.getAppVersionName(getActivity()) );
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try{
			FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY);
		}
		catch(Exception e ){
			e.printStackTrace();
		}

		super.onStart();
	}
	
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Activity: "+ this.getClass().getName());
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sociosfrg, container, false);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Acción a realizar una vez se hayan recibido los datos del servidor
		onceLoaded = new Runnable() {
			
			@Override
			public void run() {
				Functions.myLog("SociosFrg.java : Hemos recibido datos buenos del servidor");
				cargarMetodos();
			}
		};
		
		// The refresh runs asynchronously. cargarMetodos (the tab listeners) only runs in
		// onceLoaded, so tabs ignore clicks until data arrives.
		conAt = new ConnectToServerAsyncTask();
		conAt.execute(new Connect_Holder("usuario_refresh.php", null, Connect_Holder.MODE_ACTIVITY, null, onceLoaded));
		
		// Cargamos las cabeceras y textos generales, idioma
		cargarTextosSociosFrg();
		
		// The first tab is shown immediately, matching currentTab's initial 0.
		inflarTab(0);
	}

	/**
	 * id_tab must be from 0 to 3 or rLayout indexing throws. The previous tab's views are
	 * discarded on every switch.
	 */
	private void inflarTab(int id_tab) {
		
		// borramos
		LinearLayout base = (LinearLayout)getView().findViewById(R.id.socios_base);
		base.removeAllViews();
		
		// inflamos
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// The layout is inflated with attachToRoot false so it takes base's layout params, then it
		// is added explicitly below.
		View v = inflater.inflate(rLayout[id_tab], base, false);
		
		// Añadimos la vista del tab
		base.addView(v);

	}

	/**
	 * Must run on the UI after the view exists. It is called from onceLoaded after the server
	 * response.
	 */
	private void cargarMetodos(){
		
		
		bt_socios = (TextView) getView().findViewById(rTab[0]);
		bt_invitar = (TextView) getView().findViewById(rTab[1]);
		bt_enviadas = (TextView) getView().findViewById(rTab[2]);
		bt_recibidas = (TextView) getView().findViewById(rTab[3]);		
		
		bt_socios.setOnClickListener(ocl_cambiar_tab);
		bt_invitar.setOnClickListener(ocl_cambiar_tab);
		bt_enviadas.setOnClickListener(ocl_cambiar_tab);
		bt_recibidas.setOnClickListener(ocl_cambiar_tab);
	}
	
	private void cargarTextosSociosFrg() {
		//
		// Cargamos los textos generales del activity
		//
		
		// Cabecera normal, nombre de sección y nivel
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("comun", "socios"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
		((TextView)getView().findViewById(R.id.socios_btn_conseguir_mas)).setText(Lang.get("comun", "conseguir_mas"));

		// Textos del menú de tabs
		
		((TextView)getView().findViewById(R.id.socios_menu_socios)).setText(Lang.get("socios", "tus_socios"));
		((TextView)getView().findViewById(R.id.socios_menu_enviadas)).setText(Lang.get("socios", "enviadas"));
		((TextView)getView().findViewById(R.id.socios_menu_recibidas)).setText(Lang.get("socios", "recibidas"));
		((TextView)getView().findViewById(R.id.socios_menu_invitar)).setText(Lang.get("socios", "invitar"));
	
		((TextView)getView().findViewById(R.id.socios_tv_socios)).setText(Lang.get("comun", "socios"));
		((TextView)getView().findViewById(R.id.socios_tv_tu_codigo)).setText(Lang.get("socios", "tu_codigo"));
		((TextView)getView().findViewById(R.id.socios_tv_otros_socios)).setText(Lang.get("socios", "socios_otros"));
	}
	

	private void populateList(){
	}


	
	/**
	 * Lists title/text pairs in item_mensajes rows. add appends to the list, and only clear
	 * empties it.
	 */
	private class SeccionAdapter extends BaseAdapter {

		private ArrayList<Holder> list = new ArrayList<SociosFrg.SeccionAdapter.Holder>();
		
		private class Holder{
			String titulo;
			String texto;
		}
		
		private class ViewHolder{
			RelativeLayout msg_base;
			TextView msg_titulo;
			TextView msg_texto;
		}

		public SeccionAdapter(){
			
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
			return position;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			Holder h = list.get(pos);
			ViewHolder vh;
			
			// Rows are recycled: the ViewHolder is stored in the view's tag on first inflation and
			// reused afterwards.
			if(view == null){
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				view = inflater.inflate(R.layout.item_mensajes, parent, false);
				
				vh = new ViewHolder();
				vh.msg_titulo = (TextView)view.findViewById(R.id.item_mensajes_subject);
				vh.msg_texto = (TextView)view.findViewById(R.id.item_mensajes_texto);
				view.setTag(vh);
			}
			else {
				vh = (ViewHolder)view.getTag();
			}
			
			
			vh.msg_titulo.setText(h.titulo+"");
			vh.msg_texto.setText(h.texto);
			
			return view;
		}		
		
		/**
		 * Si type es 0 añadimos todos los mensajes, si es diferente a 0 sólo añadimos los mensajes cuyo
		 * id_remitente sea igual a type
		 */
		public void add(JSONArray root, int type){
			// A null array adds nothing.
			if(root != null){
				// Any error mid-array (such as a non-object element failing the cast) stops the
				// loop. Items added before the error stay in the list.
				try {
					for(int i = 0; i < root.length(); i++){
						JSONObject childNode = (JSONObject) root.get(i);
						
						// A missing id_remitente reads as 0, so such messages are kept only when
						// type is 0.
						int id_remitente = childNode.optInt("id_remitente");
						
						// el type tendrá que ser igual al id_remitente
						if(type==0 || id_remitente==type ){
							Holder h = new Holder();
							h.titulo = childNode.optString("titulo");
							h.texto = childNode.optString("texto");
							list.add(h);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		
	}
	
} // Fin del Fragment
