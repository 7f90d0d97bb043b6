/*
 * Runs an Android activity screen where the user picks advanced search filters for league, team,
 * price band, name and sort order, then hands them back through static fields of
 * ConfBuscarFrg_New. onResume seeds the local filters from those statics, and the three selector
 * labels open context menus built in onCreateContextMenu. onContextItemSelected stores the chosen
 * item id in the matching filter, and the search button copies every filter back and finishes. The
 * header shows budget and shields from ConfMenuFrg_New statics, is refreshed by refreshCabecera,
 * and its buttons add shop fragments. A Flurry session runs from onStart to onStop.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonAct;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.fmcore.plantillas.LiberarMemoria;
import com.valtavo.utils.Functions;

import org.json.JSONObject;

public class ConfBuscarAvanzFrg_New extends CommonAct {

	/**
	 * Labels for the price menu; each item id is the array index 0 to 4, so filtroPrecio holds an
	 * index rather than an amount.
	 */
	private final String[] cost = { "1 -5 M", "6 - 10 M", "11 - 20 M", "21- 30 M", "+30 M"};
	
	/**
	 * For the three filters, -1 means any, which is also the item id of each menu's any entry.
	 */
	private int filtroLiga = -1;
	private int filtroEquipo = -1;
	private int filtroPrecio = -1;
	/**
	 * 0 is the alphabetical order button (orden1) and 1 is the price order button (orden2).
	 */
	private int ordenLista = 0;
	/**
	 * Holds the numeric tag of the selector whose menu is open (1 league, 2 team, 3 price),
	 * because the chosen MenuItem does not say which view it came from.
	 */
	private int contextMenuSeleccionado = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.conf_buscar_avanzrfrg);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + this.getLocalClassName(), true);

		actualizarTextosConfAdvBuscar();

		cargarCabeceraTienda();

		// The shield is fetched from a CDN URL built from the master team id and cached under
		// "shield_" plus that id.
		ImageDownloader.setImageCache(Config.config_cdn_base_url + "mobile.shield_" + Config.config_id_equipo_master, "shield_" + Config.config_id_equipo_master, (ImageView) this.findViewById(R.id.inc_cabecera_login_iv_escudo), 1, null);

		((TextView)this.findViewById(R.id.conf_buscar_avanzfrg_tv_liga)).setOnClickListener(oclSpinner);
		((TextView)this.findViewById(R.id.conf_buscar_avanzfrg_tv_equipo)).setOnClickListener(oclSpinner);
		((TextView)this.findViewById(R.id.conf_buscar_avanzfrg_tv_coste)).setOnClickListener(oclSpinner);

		((TextView) this.findViewById(R.id.login_btn_atras)).setOnClickListener(ocl_atras);

		((TextView) this.findViewById(R.id.conf_buscar_avanzfrg_bt_buscar)).setOnClickListener(oclBuscar);

		((TextView)this.findViewById(R.id.conf_buscar_avanzfrg_tv_orden_alfa)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Acts only when price order is active, so tapping the already active button
				// changes nothing; the two buttons behave as a radio pair.
				if(ordenLista == 1){
					((TextView)findViewById(R.id.conf_buscar_avanzfrg_tv_orden_alfa)).setBackgroundResource(R.drawable.orden1_on);
					((TextView)findViewById(R.id.conf_buscar_avanzfrg_tv_orden_precio)).setBackgroundResource(R.drawable.orden2_off);
					ordenLista = 0;
				}

			}
		});

		((TextView)this.findViewById(R.id.conf_buscar_avanzfrg_tv_orden_precio)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(ordenLista == 0){
					ordenLista = 1;
					((TextView)findViewById(R.id.conf_buscar_avanzfrg_tv_orden_precio)).setBackgroundResource(R.drawable.orden2_on);
					((TextView)findViewById(R.id.conf_buscar_avanzfrg_tv_orden_alfa)).setBackgroundResource(R.drawable.orden1_off);
				}

			}
		});

		cargarPublicidad();

	}

	@Override
	public void onResume() {

		((TextView) this.findViewById(R.id.inc_cabecera_login_tv_presupuesto)).setText(Functions.formatearNumero(ConfMenuFrg_New.presupuesto));

		((TextView) this.findViewById(R.id.inc_cabecera_login_tv_escudos)).setText(Functions.formatearNumero(ConfMenuFrg_New.escudos));

		((TextView) this.findViewById(R.id.conf_buscar_avanzfrg_tv_coste)).setText(Lang.get("comun", "cualquiera"));

		// Filters are reloaded on every resume, so choices not confirmed with the search button
		// are dropped; price and order always restart at any and alphabetical.
		filtroLiga = ConfBuscarFrg_New.filtroLiga;
		filtroEquipo = ConfBuscarFrg_New.filtroEquipo;
		filtroPrecio = -1;
		ordenLista = 0;
		
		cargarDatos();

		super.onResume();
	}
	
	/**
	 * Shows the names for the current team and league ids, or the any text when an id is negative.
	 */
	protected void cargarDatos() {

		if(filtroEquipo >= 0){
			((TextView)this.findViewById(R.id.conf_buscar_avanzfrg_tv_equipo)).setText(Functions.getNombreEquipo(filtroEquipo));
		}else{
			((TextView)this.findViewById(R.id.conf_buscar_avanzfrg_tv_equipo)).setText(Lang.get("comun", "cualquiera"));
		}

		if(filtroLiga >= 0){
			((TextView)this.findViewById(R.id.conf_buscar_avanzfrg_tv_liga)).setText(Functions.getNombreLiga(filtroLiga));
		}else{
			((TextView)this.findViewById(R.id.conf_buscar_avanzfrg_tv_liga)).setText(Lang.get("comun", "cualquiera"));
		}

	}

	private void actualizarTextosConfAdvBuscar() {

		((TextView) this.findViewById(R.id.conf_buscar_avanzfrg_et_nombre)).setHint(Lang.get("comun", "busqueda_avanzada_nombre"));

		((TextView) this.findViewById(R.id.login_btn_atras)).setText(Lang.get("comun", "atras"));

	}

	private View.OnClickListener oclBuscar = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Writes the selections into the static fields ConfBuscarFrg_New reads, then closes
			// this screen.
			ConfBuscarFrg_New.filtroLiga = filtroLiga;
			ConfBuscarFrg_New.filtroEquipo = filtroEquipo;
			ConfBuscarFrg_New.ordenLista = ordenLista;

			// An empty name field leaves the earlier filtroNombre in place; a non-empty one is
			// stored lowercased.
			if(((EditText)findViewById(R.id.conf_buscar_avanzfrg_et_nombre)).getText().length() > 0) {
				ConfBuscarFrg_New.filtroNombre = ((EditText)findViewById(R.id.conf_buscar_avanzfrg_et_nombre)).getEditableText().toString().toLowerCase();
			}
			
			ConfBuscarFrg_New.filtroPrecio = filtroPrecio;

			ConfBuscarAvanzFrg_New.this.finish();
		}
	};

	private View.OnClickListener oclSpinner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Registering, opening and unregistering in turn makes the menu open on a plain tap,
			// and a later long press on the label opens nothing.
			registerForContextMenu(v);
			openContextMenu(v);
			unregisterForContextMenu(v);

		}
	};

	private View.OnClickListener ocl_atras = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			ConfBuscarAvanzFrg_New.this.finish();

		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// Each selector's tag must parse as an integer, or parseInt throws NumberFormatException.
		contextMenuSeleccionado = Integer.parseInt(v.getTag().toString());

		switch(Integer.parseInt(v.getTag().toString())){
		case 1:
			Functions.myLog("Liga");

			// Item ids are real league ids, so the selected id goes straight into filtroLiga.
			menu.add(0, -1, 0, Lang.get("comun", "cualquiera"));

			for(int i = 0; i < Config.lista_config_ligas.size(); i++){

				menu.add(0, Config.lista_config_ligas.get(i).getId(), i, Config.lista_config_ligas.get(i).getNombre());

			}

			break;

		case 2:

			Functions.myLog("Equipo");

			menu.add(0, -1, 0, Lang.get("comun", "cualquiera"));

			for(int i = 0; i < Config.lista_config_todos_equipos.size(); i++){

				// When a league is chosen, only teams whose getIdPais equals that league id are
				// listed. Otherwise every team is listed.
				if(filtroLiga>0){
					if(Config.lista_config_todos_equipos.get(i).getIdPais() == filtroLiga)
						menu.add(0, Config.lista_config_todos_equipos.get(i).getIdEquipo(), i, Config.lista_config_todos_equipos.get(i).getNombre());
				}else{
					menu.add(0, Config.lista_config_todos_equipos.get(i).getIdEquipo(), i, Config.lista_config_todos_equipos.get(i).getNombre());
				}
			}
			break;

		case 3:
			Functions.myLog("Clausula");

			menu.add(0, -1, 0, Lang.get("comun", "cualquiera"));

			// Item i shows cost[i]; picking "11 - 20 M" gives id 2.
			for(int i = 0; i < cost.length; i++){

				menu.add(0, i, i, cost[i]);

			}

			break;
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Functions.myLog("Id Item: " + item.getItemId());

		// The menu to handle comes from the tag saved in onCreateContextMenu.
		switch(contextMenuSeleccionado){
		case 1:	//LIGA

			((TextView)this.findViewById(R.id.conf_buscar_avanzfrg_tv_liga)).setText(item.getTitle());
			filtroLiga = item.getItemId();
			// The team list depends on the league, so a new league resets the team to any.
			filtroEquipo = -1;
			((TextView)this.findViewById(R.id.conf_buscar_avanzfrg_tv_equipo)).setText(Lang.get("comun", "cualquiera"));

			break;
		case 2://EQUIPOS

			((TextView)this.findViewById(R.id.conf_buscar_avanzfrg_tv_equipo)).setText(item.getTitle());
			filtroEquipo = item.getItemId();

			break;

		case 3:
			
			((TextView)this.findViewById(R.id.conf_buscar_avanzfrg_tv_coste)).setText(item.getTitle());
			filtroPrecio = item.getItemId();

			break;

		default:
			// Any other tag value falls back to 0.
			contextMenuSeleccionado = 0;
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onStart() {

		// Flurry settings are applied before onStartSession; the 30000 ms continue time lets
		// screens opened within 30 seconds share one session.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getApplicationContext()));

		// configure session
		FlurryAgent.setContinueSessionMillis(30000);

		// configure error logging
		FlurryAgent.setCaptureUncaughtExceptions(true);

		// A failed session start is printed and does not stop the screen from starting.
		try{
			FlurryAgent.onStartSession(getApplicationContext(), Config.FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onStart();
	}

	@Override
	public void onStop() {

		// Ends the timed event opened in onCreate under the same name.
		FlurryAgent.endTimedEvent("Activity: " + this.getLocalClassName());

		FlurryAgent.onEndSession(getApplicationContext());

		// Only a screen that is leaving swaps in the empty layout and passes the root it replaced to
		// LiberarMemoria; a stopped screen keeps its views for the return.
		if(isFinishing()){
			View raiz = this.findViewById(R.id.raiz);
			setContentView(R.layout.vacio);
			LiberarMemoria.start(raiz);
		}

		super.onStop();
	}

	//Este método es llamado por el superclass commonAct
	@Override
	public void refreshCabecera(JSONObject response) {

		if(response != null && response.optJSONObject("usuario") != null){

			Functions.myLog("Update", "We have update the header. Nice job!");

			// The displayed budget is the server value minus presupuesto_comprado; a server budget
			// of 500 with 120 bought shows 380.
			ConfMenuFrg_New.presupuesto = response.optJSONObject("usuario").optInt("presupuesto") - ConfMenuFrg_New.presupuesto_comprado;
			ConfMenuFrg_New.escudos = response.optJSONObject("usuario").optInt("escudos");

			((TextView) this.findViewById(R.id.inc_cabecera_login_tv_presupuesto)).setText(Functions.formatearNumero(ConfMenuFrg_New.presupuesto));

			((TextView) this.findViewById(R.id.inc_cabecera_login_tv_escudos)).setText(Functions.formatearNumero(response.optJSONObject("usuario").optInt("escudos")));

		}

	}

	private View.OnClickListener oclMasDinero = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Adds the shop fragment over R.id.realtabcontent with a fade and puts it on the back
			// stack, so Back removes it.
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			// These statics are set before the fragment is created: mode 0 and login true.
			TiendaComprarFrg.modo = 0;
			TiendaComprarFrg.login = true;

			fragmentTransaction.add(R.id.realtabcontent, new TiendaComprarFrg());
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();

		}
	};

	private View.OnClickListener oclMasEscudos = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			// Same transaction as the money button, but with EscudosFrg and no statics set.
			fragmentTransaction.add(R.id.realtabcontent, new EscudosFrg());
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();

		}
	};

	/**
	 * Makes three header views open the money shop and three open the shields screen, so the icon,
	 * the amount and the plus button each act alike.
	 */
	private void cargarCabeceraTienda() {

		//Cargamos eventos propios de la tienda
		((TextView) this.findViewById(R.id.login_btn_sumar_dinero)).setOnClickListener(oclMasDinero);
		((TextView) this.findViewById(R.id.inc_cabecera_login_tv_presupuesto)).setOnClickListener(oclMasDinero);
		((ImageView) this.findViewById(R.id.inc_cabecera_login_iv_mas_dinero)).setOnClickListener(oclMasDinero);

		((ImageView) this.findViewById(R.id.inc_cabecera_login_mas_escudos)).setOnClickListener(oclMasEscudos);
		((TextView) this.findViewById(R.id.inc_cabecera_login_tv_escudos)).setOnClickListener(oclMasEscudos);
		((TextView) this.findViewById(R.id.login_btn_sumar_escudos)).setOnClickListener(oclMasEscudos);

	}

}
