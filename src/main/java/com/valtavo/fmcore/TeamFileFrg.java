/*
 * Shows a team sheet screen with five tab buttons over one content area, and reports page views
 * and sessions to Flurry across the fragment lifecycle. Once the activity exists, header and tab
 * labels are set at once, while a server request is started whose completion Runnable wires the
 * tab listeners and inflates tab 0. A tab click reads the tab index from the view's tag and calls
 * inflarTab, which clears the content area and inflates that tab's layout. currentTab and lista
 * are shared between the click listener, inflarTab and the equipment adapter.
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
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import java.util.ArrayList;

import org.json.JSONArray;

public class TeamFileFrg extends CommonFragment{
	TextView bt_general, bt_plantilla, bt_equipamiento, bt_trofeo, bt_instalaciones;
	private int id_tab;
	/**
	 * Index into this array is the tab number used by cargarMetodos: 0 general, 1 squad, 2
	 * equipment, 3 trophies, 4 installations.
	 */
	private int[] rTab = {	R.id.teamfile_menu_general,R.id.teamfile_menu_plantilla,R.id.teamfile_menu_equipamientos,
							R.id.teamfile_menu_trofeos,R.id.teamfile_menu_instalaciones};
	/**
	 * inflarTab indexes this array by tab number; a tab number past its four entries, such as the
	 * installations tab (4), has no layout and leaves the content area empty. The order matches
	 * the switch cases there.
	 */
	int[] rLayout={R.layout.inc_teamfile_general,R.layout.inc_teamfile_plantilla, R.layout.inc_teamfile_equipamiento,R.layout.inc_teamfile_trofeos};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The timed event started here is ended in onStop under the same class-name string, so
		// both strings must stay equal.
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);
	}
	
	@Override
	public void onStart() {
		  // Session settings are applied before onStartSession so the session starts with them: a
		  // pause shorter than 30 000 ms continues the same session.
		  FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		  FlurryAgent.setContinueSessionMillis(30*1000);
		  FlurryAgent.setCaptureUncaughtExceptions(true); 
		try {
			// Any exception from starting the session is printed and swallowed, so super.onStart
			// still runs.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.teamfilefrg, container, false);
	}

	int nextTab;
	int currentTab = 0;
	private ListView lista = null;
	private SeccionAdapter adapter = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// onceLoaded and conAt are not declared in this class; they are assigned here.
		super.onActivityCreated(savedInstanceState);

		// Runs once the request below completes, so tab buttons have no click listeners and no tab
		// content is shown until then.
		onceLoaded = new Runnable() {
			public void run() {
				Functions.myLog("Hemos recibido datos buenos del servidor");
				cargarMetodos();
				inflarTab(0);				
			}
		};

		conAt = new ConnectToServerAsyncTask();
		// The Runnable travels inside the Connect_Holder, together with the script name and
		// activity mode.
		conAt.execute(new Connect_Holder("usuario_refresh.php", null, Connect_Holder.MODE_ACTIVITY, null,onceLoaded));

		// Runs straight away, not in onceLoaded, so header and tab labels appear before the server
		// responds.
		cargarTextosFichaTecnicaFrg();
	}

	private void inflarTab(int id_tab){
		// Every tab shares this container; clearing it first means each switch shows only one
		// tab's layout.
		LinearLayout parent = (LinearLayout) getView().findViewById(R.id.teamfilefrg_base);
		parent.removeAllViews();
		if (id_tab >= rLayout.length) return;
		LayoutInflater inflate = LayoutInflater.from(getActivity());
		View v = inflate.inflate(rLayout[id_tab], parent, false);
		parent.addView(v);

		switch (id_tab) {
		// General
		case 0:
			actualizarTextosTeamFileItemGeneral();
			break;

		// Plantilla
		case 1:
			cargarPlantilla();
			actualizarTextosTeamFileItemPlantilla();
			break;
		// Equipamiento
		case 2:
			// A new adapter is built on each visit to this tab, so its list starts empty and is
			// filled by populateListEquipamientos.
			lista = (ListView) getView().findViewById(R.id.lista); 
			lista.setVisibility(View.VISIBLE);	
			LayoutAnimationController anim = new LayoutAnimationController(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));	
			lista.setLayoutAnimation(anim);		
			adapter=new SeccionAdapter();
			lista.setAdapter(adapter);		
			populateListEquipamientos();
			break; 
		case 3:
			cargarTrofeos();
			actualizarTextosTeamFileItemTrofeos();
			break; 
		default: break;
		}
	}
	/**
	 * Fills the squad tab with 12 row views; the container is cleared first, so calling it again
	 * still leaves exactly 12.
	 */
	public void cargarPlantilla(){

		LinearLayout parent = (LinearLayout) getView().findViewById(R.id.inc_teamfile_plantilla_ll_plantilla);
		parent.removeAllViews();
		LayoutInflater inflate = LayoutInflater.from(getActivity());
		for (int i = 0; i < 12; i++) {			
			View v = inflate.inflate(R.layout.item_columna_plantilla, parent, false);
			parent.addView(v);
		}
	}

	/**
	 * Same pattern as cargarPlantilla for the trophy tab: clear, then 12 row views.
	 */
	public void cargarTrofeos(){

		LinearLayout parent = (LinearLayout) getView().findViewById(R.id.item_teamfile_trofeos_ll_content);
		parent.removeAllViews();
		LayoutInflater inflate = LayoutInflater.from(getActivity());
		for (int i = 0; i < 12; i++) {			
			View v = inflate.inflate(R.layout.item_columna_trofeos, parent, false);
			parent.addView(v);
		}
	}

	/**
	 * Adds 12 equipment row views to the list view found under R.id.lista.
	 */
	public void cargarEquipamientos(){

		ListView parent = (ListView) getView().findViewById(R.id.lista);
		LayoutInflater inflate = LayoutInflater.from(getActivity());
		for (int i = 0; i < 12; i++) {			
			View v = inflate.inflate(R.layout.item_columna_equipamiento, parent, false);
			parent.addView(v);
		}
	}

	/**
	 * Looks up the five tab buttons through rTab, so button i matches tab i in inflarTab, and
	 * gives them all one shared listener.
	 */
	private void cargarMetodos(){
		bt_general = ((TextView) getView().findViewById(rTab[0]));
		bt_plantilla = ((TextView) getView().findViewById(rTab[1]));
		bt_equipamiento = ((TextView) getView().findViewById(rTab[2]));
		bt_trofeo = ((TextView) getView().findViewById(rTab[3]));
		bt_instalaciones = ((TextView) getView().findViewById(rTab[4]));
		
		lista = (ListView) getView().findViewById(R.id.lista);

		
		bt_general.setOnClickListener(ocl_cambiar_tab);
		bt_plantilla.setOnClickListener(ocl_cambiar_tab);
		bt_equipamiento.setOnClickListener(ocl_cambiar_tab);
		bt_trofeo.setOnClickListener(ocl_cambiar_tab);
		bt_instalaciones.setOnClickListener(ocl_cambiar_tab);
		
		
		
	}

	/**=========================================================================================================================
	 * 															METODOS	 
	 *========================================================================================================================**/

	/**=========================================================================================================================
	 * 													ACCIONES discretas 
	 *========================================================================================================================**/



	// Switches to the tab whose index is stored in the clicked view's tag
	View.OnClickListener ocl_cambiar_tab = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			// The tag is turned into a string and parsed, so each tab button's tag must read as a
			// whole number; on a non-numeric tag parseInt throws NumberFormatException.
			nextTab=Integer.parseInt(v.getTag()+"");
			Functions.myLog("current:"+currentTab+" next:"+nextTab );

			// currentTab starts at 0, the tab onceLoaded shows first, so tapping General right
			// after loading rebuilds nothing; tapping another tab rebuilds the content area.
			if(nextTab!=currentTab){
				currentTab=nextTab;
				inflarTab(nextTab);
			}			
		}
	};

	/**=========================================================================================================================
	 * 															TEXTOS
	 *========================================================================================================================**/
	private void cargarTextosFichaTecnicaFrg(){
		((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("menu", "ficha"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
		((TextView) getView().findViewById(R.id.teamfile_menu_plantilla)).setText(Lang.get("comun", "cab_plantilla"));
		((TextView) getView().findViewById(R.id.teamfile_menu_general)).setText(Lang.get("menu", "general"));
		((TextView) getView().findViewById(R.id.teamfile_menu_equipamientos)).setText(Lang.get("comun", "equipamientos"));
		((TextView) getView().findViewById(R.id.teamfile_menu_trofeos)).setText(Lang.get("ficha_equipo", "trofeos"));
		((TextView) getView().findViewById(R.id.teamfile_menu_instalaciones)).setText(Lang.get("menu", "instalaciones"));

	}
	private void actualizarTextosTeamFileItemGeneral(){
		((TextView) getView().findViewById(R.id.inc_teamfile_datos_comun_presupuesto)).setText(Lang.get("ficha_equipo", "presupuesto"));
		((TextView) getView().findViewById(R.id.inc_teamfile_datos_comun_banco)).setText(Lang.get("ficha_equipo", "en_banco"));
		((TextView) getView().findViewById(R.id.inc_teamfile_datos_comun_ataque)).setText(Lang.get("ficha_equipo", "ataque"));
		((TextView) getView().findViewById(R.id.inc_teamfile_datos_comun_defensa)).setText(Lang.get("ficha_equipo", "defensa"));

		((TextView) getView().findViewById(R.id.teamfile_general_tv_ganados)).setText(Lang.get("ficha_equipo", "ganados"));
		((TextView) getView().findViewById(R.id.teamfile_general_tv_perdidos)).setText(Lang.get("ficha_equipo", "perdidos"));
		((TextView) getView().findViewById(R.id.teamfile_general_tv_empatados)).setText(Lang.get("ficha_equipo", "empatados"));

		((TextView) getView().findViewById(R.id.inc_teamfile_general_tv_level)).setText(Lang.get("comun", "nivel"));	
		((TextView) getView().findViewById(R.id.inc_teamfile_general_tv_no_isotonico)).setText(Lang.get("ficha_equipo", "no_bebidas"));
		
		((TextView) getView().findViewById(R.id.inc_teamfile_general_comprar)).setText(Lang.get("comun", "comprar_mas"));
		
	}
	private void actualizarTextosTeamFileItemPlantilla(){

	}
	private void actualizarTextosTeamFileItemEquipamientos(){

	}
	private void actualizarTextosTeamFileItemTrofeos(){

	}
	
	/**=========================================================================================================================
	 * 															ADAPTERS
	 *========================================================================================================================**/
	private void populateListEquipamientos(){
		
		// ja stays null, so add runs only its first loop: the list ends with ten empty holders and
		// getCount returns 10.
		adapter.clear();
		JSONArray ja=null;
	
		adapter.add(ja);				
		adapter.notifyDataSetChanged();
		
	}
	/**
	 * Backs the equipment ListView with an in-memory list of Holder entries, one row per entry.
	 */
	private class SeccionAdapter extends BaseAdapter{
		/**
		 * Row view cache kept in each row's tag so a recycled row is not set up again.
		 */
		private class ViewHolder{
			TextView tv_nombre;
			TextView tv_experiencia;
			TextView tv_dinero;
			TextView tv_energia;
			ImageView imagen_trabajo;
		}
		/**
		 * Per-row data: a name and three integer amounts.
		 */
		private class Holder{
			String nombre_trabajo;
			int experiencia_trabajo;
			int dinero_trabajo;
			int energia_trabajo;
		}
		private ArrayList<Holder> list=new ArrayList<Holder>();

		public SeccionAdapter(){			
		}
		public void clear(){			
			list.clear();			
		}
		@Override
		public int getCount(){			
			return list.size();
		}
		@Override
		public Holder getItem(int position){			
			return list.get(position);
		}
		@Override
		public long getItemId(int position){			
			// Ids are simply positions, so they are not stable across clear and add.
			return position;
		}
		@Override
		public View getView(final int pos, View convertView, final ViewGroup parent){
			View row=convertView;
			ViewHolder holder=null;
			Holder tempoDatos=list.get(pos);
			// Only a new row is inflated and given a ViewHolder; a recycled convertView reuses the
			// one stored in its tag.
			if(row==null){
				LayoutInflater inflater=LayoutInflater.from(getActivity());
				row=inflater.inflate(R.layout.item_teamfile_equipamiento, parent, false);
				holder=new ViewHolder();
				row.setTag(holder);
			}
			else{
				holder=(ViewHolder) row.getTag();
			}

			return row;}		
		/**
		 * Always appends ten blank holders; for a non-null array it appends ten more, twenty in
		 * all, so repeated calls without clear keep growing the list.
		 */
		public void add(JSONArray root){
			for(int i=0;i<10;i++){
				Holder tempo=new Holder();
				list.add(tempo);		
			}
			if(root!=null){
			for(int i=0;i<10;i++){
				root.optJSONObject(i);
				Holder tempo=new Holder();
				list.add(tempo);
			}
			}
		}
	}
}
