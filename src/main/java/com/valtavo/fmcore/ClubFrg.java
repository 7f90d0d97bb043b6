/*
 * Shows the club menu, where six image tiles each open another screen by passing a new fragment to
 * the host's cambiarDeFragment. Three of the tiles lead to the ComingSoonFrg placeholder.
 * onActivityCreated fills the labels from Lang, wires the tiles and hides the back area of the
 * shared header. refresh stores new data in receivedData but redraws nothing.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import org.json.JSONObject;

public class ClubFrg extends CommonFragment {
	//Métodos propios del fragmento
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// The timed event started here is ended in onStop by the same class-name string.
		FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);
	}

	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		// A session restarted within 30 seconds continues the previous one.
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// A failure starting the session is printed, and super.onStart still runs.
		try {
			FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		super.onStart();
	}

	@Override
	public void onStop() {
		// Closes the timed event begun in onCreate and ends the analytics session for this
		// activity.
		FlurryAgent.endTimedEvent("Activity: " + this.getClass().getName());
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.clubfrg, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Texts and listeners look up views in getView(), which is set only once onCreateView has
		// returned the layout; the back area of the header is hidden after them.
		cargarTextosClubFrg();
		cargarMetodos();
		
		((LinearLayout)getView().findViewById(R.id.inc_cabecera_2_ll_atras)).setVisibility(View.GONE);
	}

	/**
	 * Each tap builds a fresh fragment and hands it to miInterfaz; the ficha, socios and empleados
	 * tiles all go to ComingSoonFrg.
	 */
	private void cargarMetodos(){
		((ImageView)getView().findViewById(R.id.club_iv_instalaciones)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new InstalacionesFrg());
			}
		});
		
		((ImageView)getView().findViewById(R.id.club_iv_banco)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new BancoFrg());
			}
		});

		((ImageView)getView().findViewById(R.id.club_iv_ficha)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new ComingSoonFrg());
			}
		});
		
		((ImageView)getView().findViewById(R.id.club_iv_socios)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new ComingSoonFrg());
			}
		});
		
		((ImageView)getView().findViewById(R.id.club_iv_trabajos)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new TrabajosFrg());
			}
		});

		((ImageView)getView().findViewById(R.id.club_iv_empleados)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new ComingSoonFrg());
			}
		});
	}
	
	
	//Recargar los datos del propio fragmento
	public void refresh(JSONObject rD){
		Functions.myLog("Hemos actualizado ClubFrg");
		
		// receivedData is replaced only when rD is non-null, and nothing on this screen is redrawn
		// from it.
		if(rD!=null)
			receivedData = rD;
		
		
	}
	
	//Cargar los textos del layout con el lenguaje seleccionado:
	private void cargarTextosClubFrg(){
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("comun", "cab_club"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
		
		((TextView)getView().findViewById(R.id.club_tv_instalaciones)).setText(Lang.get("menu", "instalaciones"));
		((TextView)getView().findViewById(R.id.club_tv_banco)).setText(Lang.get("menu", "banco"));
		((TextView)getView().findViewById(R.id.club_tv_ficha_tecnica)).setText(Lang.get("menu", "ficha"));
		((TextView)getView().findViewById(R.id.club_tv_socios)).setText(Lang.get("menu", "socios"));
		((TextView)getView().findViewById(R.id.club_tv_trabajos)).setText(Lang.get("menu", "trabajos"));
		((TextView)getView().findViewById(R.id.club_tv_empleados)).setText(Lang.get("menu", "empleados"));
	}
	
	
}
