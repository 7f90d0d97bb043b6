/*
 * Shows the competition menu, whose six tiles open the reto, torneo, alinear, entrenar and fusion
 * screens, and the liga tile a ComingSoonFrg. Each tile hands a new fragment to
 * miInterfaz.cambiarDeFragment. onActivityCreated fills the labels from Lang, wires the tiles and
 * hides the back control of the header. Like the other screens, it begins a Flurry timed event in
 * onCreate, starts a session in onStart and ends both in onStop.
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

public class CompeticionFrg extends CommonFragment {
	//Métodos propios del fragmento
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// The timed event started here is closed in onStop with the same class-name string.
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
		FlurryAgent.endTimedEvent("Activity: " + this.getClass().getName());
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to container, because the fragment manager adds the returned
		// view itself.
		return inflater.inflate(R.layout.competicionfrg, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both helpers look up views in getView(), which is set only after onCreateView;
		// afterwards the back area of the header is hidden, whereas BancoFrg leaves it visible.
		cargarTextosCompeticionFrg();
		cargarMetodos();
		
		((LinearLayout)getView().findViewById(R.id.inc_cabecera_2_ll_atras)).setVisibility(View.GONE);
	}

	/**
	 * Every tap builds a fresh fragment instance for the host to show; only the liga tile leads to
	 * the shared placeholder.
	 */
	private void cargarMetodos(){
		((ImageView)getView().findViewById(R.id.competicion_iv_reto)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new RetoFrg());
			}
		});
		
		((ImageView)getView().findViewById(R.id.competicion_iv_torneo)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new TorneoFrg());
			}
		});

		((ImageView)getView().findViewById(R.id.competicion_iv_liga)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new ComingSoonFrg());
			}
		});
		
		((ImageView)getView().findViewById(R.id.competicion_iv_alinear)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new AlinearFrg());
			}
		});
		
		((ImageView)getView().findViewById(R.id.competicion_iv_entrenar)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new EntrenarFrg());
			}
		});

		((ImageView)getView().findViewById(R.id.competicion_iv_fusion)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new FusionFrg());
			}
		});
	}
	
	
	//Cargar los textos del layout con el lenguaje seleccionado:
	private void cargarTextosCompeticionFrg(){
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("comun", "competicion"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
		
		((TextView)getView().findViewById(R.id.competicion_tv_reto)).setText(Lang.get("menu", "reto"));
		((TextView)getView().findViewById(R.id.competicion_tv_torneo)).setText(Lang.get("menu", "torneo"));
		((TextView)getView().findViewById(R.id.competicion_tv_liga)).setText(Lang.get("menu", "liga"));
		((TextView)getView().findViewById(R.id.competicion_tv_alinear)).setText(Lang.get("menu", "alinear"));
		((TextView)getView().findViewById(R.id.competicion_tv_entrenar)).setText(Lang.get("menu", "entrenar"));
		((TextView)getView().findViewById(R.id.competicion_tv_fusion)).setText(Lang.get("menu", "fusion"));
	}
	
	
}
