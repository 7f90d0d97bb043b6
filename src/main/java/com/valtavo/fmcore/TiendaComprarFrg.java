/*
 * Shows an in-game shop as a layer pushed through miInterfaz, with three tabs (general items from
 * "directiva", equipment, and stimuli) filled from one tienda.php response. When the activity is
 * created, the fragment requests the shop data and passes a Runnable with the request that builds
 * the tab chosen by the static modo. Each tab builder inflates the shared menu layout, wires the
 * tab, shield-purchase and close buttons, and fills a GridView through SeccionAdapter. Tapping a
 * price in a grid cell sends a purchase request to the same script; its callback rebuilds the
 * current tab and shows a confirmation layer through mostrarMensajeComprado. Flurry session and
 * timed-event calls bracket the fragment's start and stop.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class TiendaComprarFrg extends CommonFragment {

	private GridView gv;
	private SeccionAdapter adapter;
	/**
	 * Lets each tab builder skip removeLastLayer on its first run, when no shop layer has been
	 * pushed yet; every later rebuild pops the previous shop layer before pushing the new one, so
	 * tabs replace each other instead of piling up.
	 */
	private boolean firstTime = true;
	/**
	 * Tab shown when the data first loads: 0 general, 1 equipment, 2 stimuli. Being static, it
	 * must be set before onActivityCreated runs to pick a tab other than the default 0.
	 */
	public static int modo = 0;
	/**
	 * While true, the three tab buttons ignore taps and the stimulus purchase callback copies the
	 * user's "presupuesto" into ConfMenuFrg_New; the shield-purchase button resets it to false
	 * before leaving.
	 */
	public static boolean login = false;
	/**
	 * Position icons indexed by posicion minus one, so posicion must be 1 to 5; for example
	 * posicion 3 selects R.drawable.cen, and 5 selects icon_all.
	 */
	private final int[] imgPos = {R.drawable.por, R.drawable.def, R.drawable.cen, R.drawable.del, R.drawable.icon_all};

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// Passing true starts a timed event under this class name; onStop closes it with
		// endTimedEvent using the same string.
		FlurryAgent.logEvent("Activity: "+this.getClass().getName(), true);
	}
	
	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		
		// The Flurry settings are applied before onStartSession so the session starts with them; a
		// 30000 ms continuation lets a return within 30 seconds keep the same session.
		FlurryAgent.setContinueSessionMillis(30000L);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		
		// A failure to start the analytics session is only printed, so the fragment still starts.
		try {
			FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onStart();
	}
	
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Activity: "+this.getClass().getName());
		FlurryAgent.onEndSession(getActivity());
		
		// Hands the latest receivedData to idr.refreshCabecera while the fragment stops, after the
		// analytics session has ended.
		idr.refreshCabecera(receivedData);
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The fragment's own view is the vacio layout; the visible shop is added as a layer
		// through miInterfaz.setLayer by the tab builders.
		return inflater.inflate(R.layout.vacio, container, false);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState){		
		super.onActivityCreated(savedInstanceState);
		miInterfaz.setConsumirAlVolver();
		// Reads the static modo at this moment, so a later change only matters on the next load.
		cargarDatosTienda(modo);
		
		cargarTextosTiendaComprarFrg();
		
		cargarMetodos();		
	}
	
	
	private void cargarMetodos(){
		
	}
	
	
	private void cargarTextosTiendaComprarFrg(){
	}

	
	
	
	/**
	 * The parameter shadows the static field; any value other than 0, 1 or 2 makes the Runnable
	 * build nothing.
	 */
	protected void cargarDatosTienda(final int modo){
		
		Runnable datosTiendaRun = new Runnable(){
			@Override
			public void run(){
				if(modo==0){
					cargarVistaTiendaGeneral();
				}else if(modo==1){
					cargarVistaTiendaEquipamientos();
				}else if(modo==2){
					cargarVistaTiendaEstimulos();
				}
			}
		};
		ConnectToServerAsyncTask datosTiendaAT = new ConnectToServerAsyncTask();
		// The request has no parameters and carries the Runnable that picks the tab; the builders
		// then read receivedData, doing nothing if it or its "datos" object is null.
		datosTiendaAT.execute(new Connect_Holder("tienda.php", null, Connect_Holder.MODE_ACTIVITY, null,datosTiendaRun) );

	}
	
	

	
	/**
	 * Stimuli tab: the same steps as the other two builders, but it highlights the boots button
	 * and fills the grid from "datos"."estimulos" in adapter mode 2.
	 */
	private void cargarVistaTiendaEstimulos(){

		if(!firstTime){
			miInterfaz.removeLastLayer();
		}
		firstTime = false;
		
		if(receivedData!=null){
			
			if(receivedData.optJSONObject("datos")!=null){

				LayoutInflater inflate = LayoutInflater.from(getActivity());
				final View v = inflate.inflate(R.layout.tienda_menufrg, null, false);
				
				
				// GENERAL----------------------------------
				((TextView)v.findViewById(R.id.tienda_menu_general)).setBackgroundResource(R.drawable.button_general_off);
				// EQUIP-----------------------------
				((TextView)v.findViewById(R.id.tienda_menu_equip)).setBackgroundResource(R.drawable.button_equipment_off);
				// BOOTS---------------------------
				((TextView)v.findViewById(R.id.tienda_menu_boots)).setBackgroundResource(R.drawable.button_boots_on);
				// CABECERA-----------------------------------------
				((TextView)v.findViewById(R.id.tienda_tv_tienes)).setText(Lang.get("comun", "tienes"));
				((TextView)v.findViewById(R.id.tienda_tv_escudos)).setText(Lang.get("comun", "escudos"));
				((TextView)v.findViewById(R.id.tienda_comprar_escudos)).setText(Lang.get("pasarela", "compr_escu"));	
				((TextView)v.findViewById(R.id.tienda_comprar_escudos)).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {	
						login = false;
						miInterfaz.cambiarDeFragment(new EscudosFrg());
					}
				});		
				((TextView)v.findViewById(R.id.tienda_tv_num_escudos)).setText(receivedData.optJSONObject("usuario").optString("escudos"));
						
				
				// GENERAL----------------------------------
				((TextView)v.findViewById(R.id.tienda_menu_general)).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						if(!login){
							cargarVistaTiendaGeneral();
						}
					}
				});
				// EQUIP-----------------------------
				((TextView)v.findViewById(R.id.tienda_menu_equip)).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {	
						if(!login){
							cargarVistaTiendaEquipamientos();
						}
					}
				});
				// BOOTS---------------------------
				((TextView)v.findViewById(R.id.tienda_menu_boots)).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {	
						if(!login){
							cargarVistaTiendaEstimulos();
						}
					}
				});
				((ImageView)v.findViewById(R.id.tienda_btn_close)).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						miInterfaz.removeLastLayer();
						// Close pops the shop layer first and then ends the fragment.
						finishFrg();
					}
				});
				
				//----------------------------------------------------
				
		    	
		    	gv = (GridView)v.findViewById(R.id.gridview);
		    	// A new adapter per build starts with an empty list, so no items from the previous
		    	// tab remain.
		    	adapter = new SeccionAdapter();
		    	gv.setAdapter(adapter);
		    	
		    	adapter.add(receivedData.optJSONObject("datos").optJSONArray("estimulos"), 2);
		    	adapter.notifyDataSetChanged();
		    	
		    	
		    	miInterfaz.setLayer(v);

			}
			
		}
	}
	
	
	
	
	
	/**
	 * Equipment tab: highlights the equipment button and fills the grid from
	 * "datos"."equipamientos" in adapter mode 1.
	 */
	private void cargarVistaTiendaEquipamientos(){

		if(!firstTime){
			miInterfaz.removeLastLayer();
		}
		firstTime = false;
		
		if(receivedData!=null){
			
			if(receivedData.optJSONObject("datos")!=null){

				LayoutInflater inflate = LayoutInflater.from(getActivity());
				final View v = inflate.inflate(R.layout.tienda_menufrg, null, false);
				
				// GENERAL----------------------------------
				((TextView)v.findViewById(R.id.tienda_menu_general)).setBackgroundResource(R.drawable.button_general_off);
				// EQUIP-----------------------------
				((TextView)v.findViewById(R.id.tienda_menu_equip)).setBackgroundResource(R.drawable.button_equipment_on);
				// BOOTS---------------------------
				((TextView)v.findViewById(R.id.tienda_menu_boots)).setBackgroundResource(R.drawable.button_boots_off);
				// CABECERA-----------------------------------------
				((TextView)v.findViewById(R.id.tienda_tv_tienes)).setText(Lang.get("comun", "tienes"));
				((TextView)v.findViewById(R.id.tienda_tv_escudos)).setText(Lang.get("comun", "escudos"));
				((TextView)v.findViewById(R.id.tienda_comprar_escudos)).setText(Lang.get("pasarela", "compr_escu"));	
				((TextView)v.findViewById(R.id.tienda_comprar_escudos)).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {	
						login = false;
						miInterfaz.cambiarDeFragment(new EscudosFrg());
					}
				});		
				((TextView)v.findViewById(R.id.tienda_tv_num_escudos)).setText(receivedData.optJSONObject("usuario").optString("escudos"));
						
				
				// GENERAL----------------------------------
				((TextView)v.findViewById(R.id.tienda_menu_general)).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						if(!login){
							cargarVistaTiendaGeneral();
						}
					}
				});
				// EQUIP-----------------------------
				((TextView)v.findViewById(R.id.tienda_menu_equip)).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {	
						if(!login){
							cargarVistaTiendaEquipamientos();
						}
					}
				});
				// BOOTS---------------------------
				((TextView)v.findViewById(R.id.tienda_menu_boots)).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {	
						if(!login){
							cargarVistaTiendaEstimulos();
						}
					}
				});
				((ImageView)v.findViewById(R.id.tienda_btn_close)).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						miInterfaz.removeLastLayer();
						finishFrg();
					}
				});
				
				//----------------------------------------------------
				
		    	
		    	gv = (GridView)v.findViewById(R.id.gridview);
		    	adapter = new SeccionAdapter();
		    	gv.setAdapter(adapter);
		    	
		    	adapter.add(receivedData.optJSONObject("datos").optJSONArray("equipamientos"), 1);
		    	adapter.notifyDataSetChanged();	    	
		    	
		    	miInterfaz.setLayer(v);

			}
			
		}
	}
	
	
	
	/**
	 * General tab: highlights the general button and fills the grid from "datos"."directiva" in
	 * adapter mode 0. Its items may include limited ones that the adapter shows as equipment or
	 * stimuli.
	 */
	private void cargarVistaTiendaGeneral(){

		if(!firstTime){
			miInterfaz.removeLastLayer();
		}
		firstTime = false;
		
		if(receivedData!=null){
			
			if(receivedData.optJSONObject("datos")!=null){

				LayoutInflater inflate = LayoutInflater.from(getActivity());
				final View v = inflate.inflate(R.layout.tienda_menufrg, null, false);
				
				// GENERAL----------------------------------
				((TextView)v.findViewById(R.id.tienda_menu_general)).setBackgroundResource(R.drawable.button_general_on);
				// EQUIP-----------------------------
				((TextView)v.findViewById(R.id.tienda_menu_equip)).setBackgroundResource(R.drawable.button_equipment_off);
				// BOOTS---------------------------
				((TextView)v.findViewById(R.id.tienda_menu_boots)).setBackgroundResource(R.drawable.button_boots_off);
				// CABECERA-----------------------------------------
				((TextView)v.findViewById(R.id.tienda_tv_tienes)).setText(Lang.get("comun", "tienes"));
				((TextView)v.findViewById(R.id.tienda_tv_escudos)).setText(Lang.get("comun", "escudos"));
				((TextView)v.findViewById(R.id.tienda_comprar_escudos)).setText(Lang.get("pasarela", "compr_escu"));	
				((TextView)v.findViewById(R.id.tienda_comprar_escudos)).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {	
						login = false;
						miInterfaz.cambiarDeFragment(new EscudosFrg());
					}
				});		
				((TextView)v.findViewById(R.id.tienda_tv_num_escudos)).setText(receivedData.optJSONObject("usuario").optString("escudos"));
						
				
				// GENERAL----------------------------------
				((TextView)v.findViewById(R.id.tienda_menu_general)).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						if(!login){
							cargarVistaTiendaGeneral();
						}
					}
				});
				// EQUIP-----------------------------
				((TextView)v.findViewById(R.id.tienda_menu_equip)).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {	
						if(!login){
							cargarVistaTiendaEquipamientos();
						}
					}
				});
				// BOOTS---------------------------
				((TextView)v.findViewById(R.id.tienda_menu_boots)).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {	
						if(!login){
							cargarVistaTiendaEstimulos();
						}
					}
				});
				((ImageView)v.findViewById(R.id.tienda_btn_close)).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						miInterfaz.removeLastLayer();
						finishFrg();
					}
				});
				
				//----------------------------------------------------
				
		    	
		    	gv = (GridView)v.findViewById(R.id.gridview);
		    	adapter = new SeccionAdapter();
		    	gv.setAdapter(adapter);
		    	
		    	adapter.add(receivedData.optJSONObject("datos").optJSONArray("directiva"), 0);
		    	adapter.notifyDataSetChanged();
		    	
		    	
		    	miInterfaz.setLayer(v);

			}
			
		}
	}

	
	
	/**
	 * Builds the purchase confirmation from the same rules the adapter uses to pick a layout.
	 * Example: mode 0 with a limited item of tipo_limited 2 gets the stimulus text with "$$$"
	 * replaced by the item name. A non-limited mode 0 item matches neither branch, so the message
	 * view keeps the layout's own text.
	 */
	private void mostrarMensajeComprado(int mode, SeccionAdapter.Holder h, String nombre){
		//Creamos el objeto LayoutInflater
		LayoutInflater inflate = LayoutInflater.from(getActivity());
		//Inflamos el layout del aviso de compra
		final View v = inflate.inflate(R.layout.inc_dlg_alert_gacha, null, false);
		
		((TextView)v.findViewById(R.id.inc_dlg_alert_gacha_tv_enhorabuena)).setText(Lang.get("comun", "enhorabuena"));
		
		if(mode==1 || (mode==0 && h.limited && (h.tipo_limited==1)) ){
			((TextView)v.findViewById(R.id.inc_dlg_alert_gacha_mensaje)).setText(Lang.get("directiva", "msg_compra_equipamiento").replace("$$$", nombre));
		}else if(mode==2 || (mode==0 && h.limited && (h.tipo_limited==2))){
			((TextView)v.findViewById(R.id.inc_dlg_alert_gacha_mensaje)).setText(Lang.get("directiva", "msg_compra_estimulo").replace("$$$", nombre));
		}
		
		

		((TextView)v.findViewById(R.id.inc_dlg_alert_gacha_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
		((TextView)v.findViewById(R.id.inc_dlg_alert_gacha_tv_aceptar)).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Accept pops only this confirmation layer, leaving the rebuilt shop layer
				// underneath.
				miInterfaz.removeLastLayer();
			}
		});
		
		if(v!=null){
			miInterfaz.setLayer(v);
		}
	}
	

	/**
	 * Grid adapter holding the visible items of one JSON array; its modo, set by add, decides how
	 * getView lays each item out and which purchase request it sends.
	 */
	private class SeccionAdapter extends BaseAdapter {
	
		/**
		 * Shadows the fragment's static modo inside the adapter and its listeners, so purchase
		 * logic follows the array loaded here and not the tab chosen at start.
		 */
		private int modo = 0;
		
		private class ViewHolder {
			TextView tv_titulo1, tv_desc1, tv_comprar_escudos1, tv_comprar_coste1;
			TextView tv_titulo2, tv_atq, tv_def, tv_comprar_escudos2, tv_comprar_coste2, tv_tienes, tv_tienes_num, tv_cantidad, tv_bloqueado, tv_comprar2;
			ImageView iv1, iv2, iv2_lateral, iv_pos;			
		}

		private ArrayList<Holder> lista;

		public SeccionAdapter(){
			lista = new ArrayList<Holder>();
		}

		public void clear(){
			lista.clear();
		}

		@Override
		public int getCount() {
			return lista.size();
		}

		@Override
		public Holder getItem(int p) {
			return lista.get(p);
		}

		@Override
		public long getItemId(int position) {
			// Every position reports id 0; items are looked up by position through lista.
			return 0;
		}

		// Infla una vista nueva para cada elemento segun su tipo
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			
			// Layout choice per item: boots layout for mode 2, and for mode 0 items that are
			// non-limited or limited with tipo_limited 2; equipment layout for mode 1 and for mode
			// 0 limited items with tipo_limited 1. convertView is not reused, since a fresh view
			// is inflated for each call.
			final Holder h = lista.get(pos);			
			
			View view = convertView;
			LayoutInflater inflate = LayoutInflater.from(getActivity());
			
			if( (modo==0 && !h.limited) || (modo==0 && h.limited && (h.tipo_limited==2)) || (modo==2) ){
				view = inflate.inflate(R.layout.item_tienda_boots, parent, false);
			}else if( (modo==0 && h.limited && (h.tipo_limited==1)) || (modo==1)){
				view = inflate.inflate(R.layout.item_tienda_equipamiento, parent, false);
			}

			final ViewHolder vh = new ViewHolder();

			if( (modo==0 && !h.limited) || (modo==0 && h.limited && (h.tipo_limited==2)) || (modo==2) ){
				vh.tv_titulo1 = (TextView)view.findViewById(R.id.item_tienda_equip_titulo);
				vh.tv_desc1 = (TextView)view.findViewById(R.id.textView1);
				vh.iv1 = (ImageView)view.findViewById(R.id.imageView2);
				vh.tv_comprar_escudos1 = (TextView)view.findViewById(R.id.item_tienda_equip_tv_escudos);
				vh.tv_comprar_coste1 = (TextView)view.findViewById(R.id.item_tienda_equip_tv_dinero);
			}else if( (modo==0 && h.limited && (h.tipo_limited==1)) || (modo==1)){
				vh.tv_titulo2 = (TextView)view.findViewById(R.id.item_tienda_equip_titulo);
				vh.tv_atq = (TextView)view.findViewById(R.id.item_tienda_equip_atq);
				vh.tv_def = (TextView)view.findViewById(R.id.item_tienda_equip_def);
				vh.tv_tienes_num = (TextView)view.findViewById(R.id.item_tienda_equip_tv_tienes_num);
				vh.tv_tienes = (TextView)view.findViewById(R.id.item_tienda_equip_tv_tienes);
				vh.tv_comprar_escudos2 = (TextView)view.findViewById(R.id.item_tienda_equip_tv_escudos);
				vh.tv_comprar_coste2 = (TextView)view.findViewById(R.id.item_tienda_equip_tv_dinero);
				vh.tv_bloqueado = (TextView)view.findViewById(R.id.item_tienda_equip_tv_bloqueado);
				vh.iv2 = (ImageView)view.findViewById(R.id.imageView2);
				vh.tv_cantidad = (TextView)view.findViewById(R.id.item_tienda_equip_x);
				vh.iv2_lateral = (ImageView)view.findViewById(R.id.imageView1);
				vh.iv_pos = (ImageView)view.findViewById(R.id.item_tienda_equipamiento_pos);
			}
			// The same three-way condition is checked again below, so the ViewHolder fields that
			// were filled match the branch that uses them.
			view.setTag(vh);
			

			//DIRECTIVOS Y ESTIMULOS
			if( (modo==0 && !h.limited) || (modo==0 && h.limited && (h.tipo_limited==2)) || (modo==2) ){
			
				//EDICION LIMITED
				if(h.limited){
					((RelativeLayout)view).setBackgroundResource(R.drawable.base_editionlimited);
				}else{
					((RelativeLayout)view).setBackgroundResource(R.drawable.base_shop);
				}
	
				
				vh.tv_titulo1.setText(h.titulo);
				vh.tv_desc1.setText(h.descripcion);
				// Image URL is the CDN base plus "mobile." plus the item's imagen, and imagen is
				// also passed as the cache key.
				ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+h.imagen, h.imagen, vh.iv1, 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				
				
				// A positive shield price wins: shields are shown and the coin cost hidden; with
				// escudos 0, the cost is formatted and shown instead, for example coste 15000
				// through Functions.formatearNumero.
				if(h.escudos>0){
					vh.tv_comprar_escudos1.setText(h.escudos+"");
					vh.tv_comprar_escudos1.setVisibility(View.VISIBLE);
					vh.tv_comprar_coste1.setVisibility(View.GONE);
				}else{
					vh.tv_comprar_coste1.setText(Functions.formatearNumero(h.coste));
					vh.tv_comprar_coste1.setVisibility(View.VISIBLE);
					vh.tv_comprar_escudos1.setVisibility(View.GONE);
				}
				
				final Runnable comprarRun = new Runnable(){
					@Override
					public void run(){
						
						if(login){
							ConfMenuFrg_New.presupuesto = receivedData.optJSONObject("usuario").optInt("presupuesto");
						}
						
						// Rebuilds the tab only when isErrorManager reports no error, which also
						// keeps the success message from showing after a failed purchase; mode 0
						// reloads the general tab, and mode 2 reloads stimuli.
						if(!isErrorManager()){
							if(modo==0){
								cargarVistaTiendaGeneral();
							}else if(modo==2){
								cargarVistaTiendaEstimulos();
							}
							
							mostrarMensajeComprado(modo, h, h.titulo);
						}
					}
				};
				
				vh.tv_comprar_coste1.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						ConnectToServerAsyncTask comprarAT = new ConnectToServerAsyncTask();
						// Both price buttons send the same request: mode 0 sends
						// "comprar_directiva=" plus the id, otherwise "comprar_estimulo=". For
						// example, mode 2 with id 17 gives "comprar_estimulo=17"; a limited
						// stimulus listed in mode 0 is therefore bought as a directiva.
						comprarAT.execute(new Connect_Holder("tienda.php", (modo==0?"comprar_directiva=":"comprar_estimulo=")+h.id, Connect_Holder.MODE_ACTIVITY, null, comprarRun) );
	
					}				
				});
				
				vh.tv_comprar_escudos1.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						ConnectToServerAsyncTask comprarAT = new ConnectToServerAsyncTask();
						comprarAT.execute(new Connect_Holder("tienda.php", (modo==0?"comprar_directiva=":"comprar_estimulo=")+h.id, Connect_Holder.MODE_ACTIVITY, null, comprarRun) );
	
					}				
				});
			
			//EQUIPAMIENTOS
			}else if( (modo==0 && h.limited && (h.tipo_limited==1)) || (modo==1)){
				
				
				// Limited items get the edition-limited base and side panel; others get the normal
				// shop ones.
				if(h.limited){
					((RelativeLayout)view).setBackgroundResource(R.drawable.base_editionlimited);
					((ImageView)view.findViewById(R.id.imageView1)).setBackgroundResource(R.drawable.datos_editionlimited);
				}else{
					((RelativeLayout)view).setBackgroundResource(R.drawable.base_shop);
					((ImageView)view.findViewById(R.id.imageView1)).setBackgroundResource(R.drawable.datos_shop);
				}
	
				vh.tv_titulo2.setText(h.titulo);
				vh.tv_atq.setText(h.ataque+"");
				vh.tv_def.setText(h.defensa+"");
				
				vh.tv_tienes.setText(Lang.get("comun", "tienes"));
				vh.tv_tienes_num.setText(h.contador+"");
				
				// Throws ArrayIndexOutOfBoundsException if posicion is 0, which optInt returns for
				// a missing key, or above 5.
				vh.iv_pos.setImageResource(imgPos[h.posicion-1]);
				
				ImageDownloader.setImageCache(Config.config_cdn_base_url+"mobile."+h.imagen, h.imagen, vh.iv2, 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				
				// Price is shown only when the user's nivel reaches min_nivel. Otherwise both
				// price views go INVISIBLE and the locked text shows the required level in place
				// of "$$$"; for example, min_nivel 8 against nivel 5 is locked.
				if(receivedData.optJSONObject("usuario").optInt("nivel")>=h.min_nivel){
					vh.tv_bloqueado.setVisibility(View.INVISIBLE);
					if(h.escudos>0){
						vh.tv_comprar_escudos2.setText(h.escudos+"");
						vh.tv_comprar_escudos2.setVisibility(View.VISIBLE);
						// INVISIBLE here, unlike GONE in the other branch, keeps the coin view's
						// space when shields are shown.
						vh.tv_comprar_coste2.setVisibility(View.INVISIBLE);
					}else{
						vh.tv_comprar_coste2.setText(Functions.formatearNumero(h.coste));
						vh.tv_comprar_coste2.setVisibility(View.VISIBLE);
						vh.tv_comprar_escudos2.setVisibility(View.GONE);
					}
				}else{
					
					vh.tv_comprar_escudos2.setVisibility(View.INVISIBLE);
					vh.tv_comprar_coste2.setVisibility(View.INVISIBLE);
					
					vh.tv_bloqueado.setVisibility(View.VISIBLE);
					vh.tv_bloqueado.setText(Lang.get("comun", "bloqueado_nivel").replace("$$$", h.min_nivel+""));
				}
	
				// Quantity label is "x" followed by partidos_valido, for example "x3" for 3.
				vh.tv_cantidad.setText("x"+h.partidos_valido);
				
				
				final Runnable comprarRun = new Runnable(){
					@Override
					public void run(){
						
						if(!isErrorManager()){
							// Any mode other than 0 reloads the equipment tab. The
							// ConfMenuFrg_New.tienda flag is set only when login is false.
							if(modo==0){
								cargarVistaTiendaGeneral();
							}else{
								cargarVistaTiendaEquipamientos();
							}
							if(!login){
								ConfMenuFrg_New.tienda=true;
							}
							
							mostrarMensajeComprado(modo, h, h.titulo);
						}
					}
				};
				
				// Purchase listeners are attached only when the level requirement is met; a locked
				// item's price views are hidden and get no click action, because each view is
				// freshly inflated.
				if(h.min_nivel<=receivedData.optJSONObject("usuario").optInt("nivel")){
					
					//EL USUARIO TIENE EL NIVEL REQUERIDO
					
					vh.tv_comprar_coste2.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							ConnectToServerAsyncTask comprarAT = new ConnectToServerAsyncTask();
							comprarAT.execute(new Connect_Holder("tienda.php", "comprar_equipamiento="+h.id, Connect_Holder.MODE_ACTIVITY, null, comprarRun) );
		
						}				
					});
		
					vh.tv_comprar_escudos2.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							ConnectToServerAsyncTask comprarAT = new ConnectToServerAsyncTask();
							comprarAT.execute(new Connect_Holder("tienda.php", "comprar_equipamiento="+h.id, Connect_Holder.MODE_ACTIVITY, null, comprarRun) );
		
						}				
					});
					
				}

			}
			
			return view;
		}


		/**
		 * Records the mode even when datos is null; in that case the existing list is kept
		 * unchanged.
		 */
		private void add(JSONArray datos, int mode){

			modo = mode;
			
			if(datos!=null){
				lista.clear();
				for (int i = 0; i < datos.length(); i++) {
					// org.json's optInt and optString give 0 and "" for missing keys, so absent
					// flags count as false and absent numbers as zero.
					JSONObject j = datos.optJSONObject(i);
					
					Holder h = new Holder();
					h.ataque = j.optInt("ataque");
					h.bloqueado = (j.optInt("bloqueado")==1);
					h.contador = j.optInt("contador");
					h.coste = j.optInt("coste");
					h.defensa = j.optInt("defensa");
					h.escudos = j.optInt("escudos");
					h.fecha_limited = j.optInt("fecha_limited");
					h.id = j.optInt("id");
					h.imagen = j.optString("imagen");
					h.limited = (j.optInt("limited")==1);
					h.min_nivel = j.optInt("min_nivel");
					h.nuevo = (j.optInt("nuevo")==1);
					h.partidos_valido = j.optInt("partidos_valido");
					h.posicion = j.optInt("posicion");
					h.tienda = j.optInt("tienda");
					h.unidades = j.optInt("unidades");
					
					h.titulo = j.optString("titulo");
					h.descripcion = j.optString("descripcion");
					
					
					h.visible = (j.optInt("visible")==1);
					h.tipo_limited = j.optInt("tipo_limited");
					// Only items with visible equal to 1 enter the list, so getCount and positions
					// count visible items only.
					if(h.visible){
						lista.add(h);
					}
				}
			}

		}	

		/**
		 * Per-item values parsed from one element of the shop array; the int flags limited,
		 * bloqueado, nuevo and visible become booleans when they equal 1.
		 */
		private class Holder {
			//DEL JSON
			int ataque, contador, coste, defensa, escudos, fecha_limited, id, min_nivel, partidos_valido, posicion, tienda, unidades, tipo_limited;
			boolean bloqueado, limited, nuevo, visible;
			String titulo, descripcion, imagen;					
		}
		
	}
	

}
