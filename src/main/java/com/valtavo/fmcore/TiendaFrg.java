/*
 * Shows the shop menu and sends each shop image tap to the matching fragment through
 * miInterfaz.cambiarDeFragment, with the same Flurry page-view and session handling as the other
 * screens. Header and item labels come from Lang. Three taps open TiendaComprarFrg after setting
 * its static modo to 0, 1 or 2; the others open GachaFrg, FichajesFrg or ComingSoonFrg.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Lang;

public class TiendaFrg extends CommonFragment{
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// Starts a timed event that onStop ends under the same class-name string.
		FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);
	}
	
	@Override
	public void onStart() {
		// Applied before onStartSession so the new session uses these settings.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		FlurryAgent.setContinueSessionMillis(30*1000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try {
			// A failure here is printed and swallowed so super.onStart still runs.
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
		return inflater.inflate(R.layout.tiendafrg, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		
		// Listeners and texts need the view from onCreateView, which already exists at this point.
		cargarMetodos();
		cargarTextosTiendaFrg();
		
		((LinearLayout) getView().findViewById(R.id.inc_cabecera_2_ll_atras)).setVisibility(View.GONE);

	}
	/**
	 * Each handler builds a new fragment on every tap, so no fragment state is kept across visits.
	 */
	private void cargarMetodos(){
		//*** GENERAL *** //
		((ImageView) getView().findViewById(R.id.tienda_iv_general)).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// modo is static and set before the fragment is created, so the new
				// TiendaComprarFrg sees the value for the image tapped: 0 here, 1 for equipment, 2
				// for stimuli.
				TiendaComprarFrg.modo=0;
				miInterfaz.cambiarDeFragment(new TiendaComprarFrg());			
			}
		});
		
		((ImageView) getView().findViewById(R.id.tienda_iv_equipamientos)).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				TiendaComprarFrg.modo=1;
				miInterfaz.cambiarDeFragment(new TiendaComprarFrg());			
			}
		});	
		
		((ImageView) getView().findViewById(R.id.tienda_iv_estimulos)).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				TiendaComprarFrg.modo=2;
				miInterfaz.cambiarDeFragment(new TiendaComprarFrg());			
			}
		});	
		
		((ImageView) getView().findViewById(R.id.tienda_iv_sobres)).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new GachaFrg());			
			}
		});	
		((ImageView) getView().findViewById(R.id.tienda_iv_fichajes)).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new FichajesFrg());			
			}
		});	
		((ImageView) getView().findViewById(R.id.tienda_iv_subasta)).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new ComingSoonFrg());			
			}
		});	
	
	}
	/**
	 * Header labels match those set by other screens; the back label is still set although
	 * onActivityCreated hides its row.
	 */
	private void cargarTextosTiendaFrg(){		
		((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("comun", "tienda"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));		
		
		((TextView) getView().findViewById(R.id.tienda_tv_tienda_general)).setText(Lang.get("menu", "general"));	
		((TextView) getView().findViewById(R.id.tienda_tv_tienda_sobres)).setText(Lang.get("menu", "sobres"));
		((TextView) getView().findViewById(R.id.tienda_tv_equipamientos)).setText(Lang.get("menu", "equipamiento"));
		((TextView) getView().findViewById(R.id.tienda_tv_estimulos)).setText(Lang.get("menu", "estimulo"));
		((TextView) getView().findViewById(R.id.tienda_tv_fichajes)).setText(Lang.get("menu", "fichajes"));
		((TextView) getView().findViewById(R.id.tienda_tv_subasta)).setText(Lang.get("menu", "subasta"));
	}

	
}
