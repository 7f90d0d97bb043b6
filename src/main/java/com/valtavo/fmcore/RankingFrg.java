/*
 * Ranking hub: five image buttons each replace this screen with a new sub-screen through
 * miInterfaz.cambiarDeFragment, namely the general, friends and sprint rankings, the prize list
 * and the points rules. It loads no server data. onCreateView inflates through Layer.inflar; when
 * that yields null it calls finishFrg and returns null, and onActivityCreated then sees no view
 * and skips all label and listener setup. The header's back row is hidden, so this screen has no
 * back control of its own.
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
import com.valtavo.fmcore.plantillas.Layer;

public class RankingFrg extends CommonFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// Timed event closed in onStop under the same class-name string.
		FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);
	}

	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		// Same session settings as the other fragments, applied before onStartSession: a 30000 ms
		// continuation window and crash capture.
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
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

		// The container is passed with attach false, so the fragment manager still does the
		// attaching.
		View miV = Layer.inflar(getActivity(), R.layout.rankingfrg, container, false);
		if (miV == null) {
			// Ends the fragment when inflation fails; null is still returned, so no view exists
			// afterwards.
			finishFrg();
		}
		return miV;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every step below dereferences getView(), so it runs only when onCreateView produced a
		// view.
		if (getView() != null) {
			cargarTextosRankingFrg();
			// After the listeners, the header's back row is set to GONE, so it takes no layout
			// space.
			cargarMetodos();
			((LinearLayout) getView().findViewById(R.id.inc_cabecera_2_ll_atras)).setVisibility(View.GONE);
		}
	}

	/**
	 * Each click passes a newly built fragment instance rather than reusing an earlier one.
	 */
	private void cargarMetodos() {

		((ImageView) getView().findViewById(R.id.rankingfrg_iv_ranking_amigos)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Rankingfrg_amigos());

			}
		});
		((ImageView) getView().findViewById(R.id.rankingfrg_iv_ranking_sprints)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Rankingfrg_sprints());
			}
		});

		((ImageView) getView().findViewById(R.id.ranking_iv_premios)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Premiosfrg());

			}
		});
		((ImageView) getView().findViewById(R.id.ranking_iv_puntos)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Puntosfrg());

			}
		});
		((ImageView) getView().findViewById(R.id.ranking_iv_ranking_general)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Rankingfrg_ranking());

			}
		});
	}

	/**
	 * The back label is not set here, because onActivityCreated hides its row right after this
	 * call.
	 */
	private void cargarTextosRankingFrg() {
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("comun", "ranking"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
		((TextView) getView().findViewById(R.id.ranking_tv_ranking_general)).setText(Lang.get("ranking", "tit_ranking1_i"));
		((TextView) getView().findViewById(R.id.ranking_tv_ranking_amigos)).setText(Lang.get("menu", "ranking_amigos"));
		((TextView) getView().findViewById(R.id.ranking_tv_sprints)).setText(Lang.get("menu", "sprint"));
		((TextView) getView().findViewById(R.id.ranking_tv_premios)).setText(Lang.get("menu", "premios"));
		((TextView) getView().findViewById(R.id.ranking_tv_puntos)).setText(Lang.get("menu", "puntos"));
	}
}
