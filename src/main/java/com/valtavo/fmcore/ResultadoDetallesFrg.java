/*
 * Shows one side of a match result, either the user's club or the rival, using the JSON object
 * copied from the shared lastReceivedData when the fragment is created. After the view exists,
 * onActivityCreated caches the rival's "juego" id, fills the static header texts and then calls
 * cargarMetodos. That method wires the bench toggle, adds the equipment rows, sets the name,
 * shield and stat lines, and finally calls cargarJugadores to place the starting eleven and the
 * bench. The static flag local decides which branch of the JSON every one of these reads uses.
 * Flurry session calls in onStart and onStop bracket the visible lifetime.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Jugador;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import java.util.ArrayList;

import org.json.JSONArray;

public class ResultadoDetallesFrg extends CommonFragment {
	/**
	 * Static, so it is shared by every instance and must be set before the view is built. True
	 * reads "usuario" and "datos", while false reads "datos.rival". Flipping it mid-display would
	 * mix the two sides.
	 */
	public static boolean local = true;
	/**
	 * Bench panel state. It starts false, so the first tap plays the slide-in animation.
	 */
	private boolean showPanel = false;
	/**
	 * Rival's "juego" value, used as the team id in jersey image keys whenever local is false.
	 */
	private String id_equipo_rival;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + getClass().getName(), true);
		// Every later step reads receivedData, so the shared data must already hold this result
		// when the fragment is created.
		receivedData = lastReceivedData;
	}
	
	@Override
	public void onStart() {
		// Version and the 30-second session continuation are set before the session starts, so
		// they apply to it.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		FlurryAgent.setContinueSessionMillis(30 * 1000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// A failure to start the session is only printed, so the fragment still reaches
		// super.onStart().
		try {
			FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onStart();
	}
	
	@Override
	public void onStop() {
		// Uses the same event name as the timed event started in onCreate, so that event is the
		// one closed.
		FlurryAgent.endTimedEvent("Activity: " + getClass().getName());
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.resultado_detallesfrg, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Cached before the loaders run because cargarJugadores builds its rival jersey keys from
		// it.
		id_equipo_rival = receivedData.optJSONObject("datos").optJSONObject("rival").optString("juego");
		
		cargarTextosResultadoDetallesFrg();
		cargarMetodos();
	}
	
	private void cargarMetodos() {
		actualizarCabecera(receivedData.optJSONObject("usuario"));
		
		((ImageView)getView().findViewById(R.id.resultado_detallesfrg_bt_banquillo)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The state is flipped before the animation is chosen, so in/out always matches
				// the new state.
				showPanel =! showPanel;
				Animation a = AnimationUtils.loadAnimation(getActivity(), 
					showPanel ? R.anim.masinfo_in : R.anim.masinfo_out);
				a.setAnimationListener(new Animation.AnimationListener() {
					
					// The panel is made visible at the start of both animations, so the slide-in
					// is seen and the slide-out runs on a shown view.
					@Override public void onAnimationStart(Animation animation) {
						((LinearLayout) getView().findViewById(R.id.resultado_detallesfrg_panel_banquillo)).setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) { }
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// showPanel is checked when the animation ends, so a quick second tap that
						// reopened the panel keeps it visible.
						if (!showPanel) {
							((LinearLayout) getView().findViewById(R.id.resultado_detallesfrg_panel_banquillo)).setVisibility(View.GONE);
						}
					}
				});
				((LinearLayout) getView().findViewById(R.id.resultado_detallesfrg_panel_banquillo)).startAnimation(a);
				((ImageView)v).setImageResource(showPanel ? R.drawable.bench : R.drawable.bench_2);
			}
		});
		
		inflarEquipamientos();
		
		((TextView) getView().findViewById(R.id.resultado_detallesfrg_nombre)).setText(local ?
				receivedData.optJSONObject("usuario").optString("nombre") :
					receivedData.optJSONObject("datos").optJSONObject("rival").optString("nombre"));
		// The CDN URL and the cache key share the file name "shield_<id>.png". The local side uses
		// the master team id and the rival uses its "juego".
		ImageDownloader.setImageCache(Config.config_cdn_base_url + "shield_" + 
				(local ? Config.config_id_equipo_master : receivedData.optJSONObject("datos").optJSONObject("rival").optString("juego")) + ".png",
				"shield_" + (local ? Config.config_id_equipo_master : receivedData.optJSONObject("datos").optJSONObject("rival").optString("juego")) + ".png",
				((ImageView) getView().findViewById(R.id.resultado_detallesfrg_shield)), 0,
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		
		// Attack is shown as "base (+bonus)". The local side takes its bonus from extras_vg[0],
		// e.g. total 120 and bonus 15 give "105 (+15)".
		int ataque_total = 0;
		if (local) {
			ataque_total = receivedData.optJSONObject("usuario").optInt("ataque");
		} else {
			ataque_total = receivedData.optJSONObject("datos").optJSONObject("rival").optInt("ataque");
		}
		int ataque_porcion = 0;
		if (local) {
			ataque_porcion = receivedData.optJSONObject("datos").optJSONArray("extras_vg").optInt(0);
		} else {
			// For the rival the bonus is derived so the base equals med_ataque, e.g. total 120 and
			// med_ataque 100 give "100 (+20)".
			ataque_porcion = ataque_total - receivedData.optJSONObject("datos").optJSONObject("rival").optInt("med_ataque");
		}
		((TextView) getView().findViewById(R.id.resultado_detallesfrg_ataque)).setText(
				(ataque_total - ataque_porcion) + " (+" + ataque_porcion + ")");
		
		int defensa_total = 0;
		if (local) {
			defensa_total = receivedData.optJSONObject("usuario").optInt("defensa");
		} else {
			defensa_total = receivedData.optJSONObject("datos").optJSONObject("rival").optInt("defensa");
		}
		int defensa_porcion = 0;
		if (local) {
			// Same scheme as attack, with index 1 of extras_vg for the local bonus and med_defensa
			// for the rival base.
			defensa_porcion = receivedData.optJSONObject("datos").optJSONArray("extras_vg").optInt(1);
		} else {
			defensa_porcion = defensa_total - receivedData.optJSONObject("datos").optJSONObject("rival").optInt("med_defensa");
		}
		((TextView) getView().findViewById(R.id.resultado_detallesfrg_defensa)).setText(
				(defensa_total - defensa_porcion) + " (+" + defensa_porcion + ")");
		
		((TextView) getView().findViewById(R.id.resultado_detallesfrg_musculacion)).setText(local ?
				receivedData.optJSONObject("usuario").optString("musculacion") :
				receivedData.optJSONObject("datos").optJSONObject("rival").optString("musculacion"));
		
		cargarJugadores();
	}
	
	private void cargarTextosResultadoDetallesFrg() {
		((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("comun", "cab_club"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
		((TextView) getView().findViewById(R.id.resultado_detallefrg_tv_equipamiento)).setText(Lang.get("comun", "equipamientos"));
	}
	
	/**
	 * Splits the squad by convocado. A value of 1 means a starter, sorted by posicion (1
	 * goalkeeper, 2 defence, 3 midfield, 4 attack). A value of 2 means bench. Any other value is
	 * not shown. The lineup is expected to hold one starting goalkeeper, since its slot is always
	 * filled from portero.
	 */
	private void cargarJugadores() {
		JSONArray plantilla = null;
		if (local) {
			plantilla = receivedData.optJSONObject("datos").optJSONArray("plantilla");
		} else {
			plantilla = receivedData.optJSONObject("datos").optJSONObject("rival").optJSONArray("plantilla");
		}
		
		Jugador portero = null;
		ArrayList<Jugador> defensas = new ArrayList<Jugador>();
		ArrayList<Jugador> medios = new ArrayList<Jugador>();
		ArrayList<Jugador> delanteros = new ArrayList<Jugador>();
		ArrayList<Jugador> banquillo = new ArrayList<Jugador>();
		
		for(int i = 0; i < plantilla.length(); i++) {
			Jugador jugadorTemp = new Jugador(plantilla.optJSONObject(i));
			// If several starters have posicion 1, the last one in the array is used.
			if (jugadorTemp.getConvocado() == 1 && jugadorTemp.getPosicion() == 1) portero = jugadorTemp;
			if (jugadorTemp.getConvocado() == 1 && jugadorTemp.getPosicion() == 2) defensas.add(jugadorTemp);
			if (jugadorTemp.getConvocado() == 1 && jugadorTemp.getPosicion() == 3) medios.add(jugadorTemp);
			if (jugadorTemp.getConvocado() == 1 && jugadorTemp.getPosicion() == 4) delanteros.add(jugadorTemp);
			if (jugadorTemp.getConvocado() == 2) banquillo.add(jugadorTemp);
		}
		
		// Portero
		RelativeLayout rlPortero = (RelativeLayout) getView().findViewById(R.id.resultado_detallesfrg_portero);
		// In each slot child 0 and child 1 go to the image loader, child 2 holds the stars and
		// child 3 the name. Goalkeeper jersey keys are prefixed "pt_".
		ImageDownloader.setCaraCamiseta(rlPortero.getChildAt(0),
				rlPortero.getChildAt(1),
				""+portero.getIdJugador(),
				"pt_" + (local ? Config.config_id_equipo_master : id_equipo_rival),
				portero.getIdEquipoReal(),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		Functions.pintarEstrellas(true, portero.getEstrellas(), ((LinearLayout) rlPortero.getChildAt(2)));
		((TextView) rlPortero.getChildAt(3)).setText(portero.getNombre());
		
		LinearLayout llDefensas = (LinearLayout) getView().findViewById(R.id.resultado_detallesfrg_defensas);
		int j = 0;
		// Every slot is hidden first and then one is shown per player. Each line therefore needs
		// at least as many child slots as players, and unused slots stay gone.
		for(j = 0; j < llDefensas.getChildCount(); j++) llDefensas.getChildAt(j).setVisibility(View.GONE);
		for(int i = 0; i < defensas.size(); i++) {
			RelativeLayout rlTmp = (RelativeLayout) llDefensas.getChildAt(i);
			rlTmp.setVisibility(View.VISIBLE);
			ImageDownloader.setCaraCamiseta(rlTmp.getChildAt(0),
					rlTmp.getChildAt(1),
					""+defensas.get(i).getIdJugador(),
					""+(local ? Config.config_id_equipo_master : id_equipo_rival),
					defensas.get(i).getIdEquipoReal(),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			Functions.pintarEstrellas(true, defensas.get(i).getEstrellas(), ((LinearLayout) rlTmp.getChildAt(2)));
			((TextView) rlTmp.getChildAt(3)).setText(defensas.get(i).getNombre());
		}

		LinearLayout llMedios = (LinearLayout) getView().findViewById(R.id.resultado_detallesfrg_medios);
		j = 0;
		// Midfield repeats the defence pattern: reset to GONE, then fill slots in array order.
		for(j = 0; j < llMedios.getChildCount(); j++) llMedios.getChildAt(j).setVisibility(View.GONE);
		for(int i = 0; i < medios.size(); i++) {
			RelativeLayout rlTmp = (RelativeLayout) llMedios.getChildAt(i);
			rlTmp.setVisibility(View.VISIBLE);
			ImageDownloader.setCaraCamiseta(rlTmp.getChildAt(0),
					rlTmp.getChildAt(1),
					medios.get(i).getIdJugador() + "",
					"" + (local ? Config.config_id_equipo_master : id_equipo_rival),
					medios.get(i).getIdEquipoReal(),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			Functions.pintarEstrellas(true, medios.get(i).getEstrellas(), ((LinearLayout) rlTmp.getChildAt(2)));
			((TextView) rlTmp.getChildAt(3)).setText(medios.get(i).getNombre());
		}

		LinearLayout llDelanteros = (LinearLayout) getView().findViewById(R.id.resultado_detallesfrg_delanteros);
		j = 0;
		// Attack repeats the same pattern.
		for(j = 0; j < llDelanteros.getChildCount(); j++) llDelanteros.getChildAt(j).setVisibility(View.GONE);
		for(int i = 0; i < delanteros.size(); i++) {
			RelativeLayout rlTmp = (RelativeLayout) llDelanteros.getChildAt(i);
			rlTmp.setVisibility(View.VISIBLE);
			ImageDownloader.setCaraCamiseta(rlTmp.getChildAt(0),
					rlTmp.getChildAt(1),
					delanteros.get(i).getIdJugador() + "",
					"" + (local ? Config.config_id_equipo_master : id_equipo_rival) + "",
					delanteros.get(i).getIdEquipoReal(),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			Functions.pintarEstrellas(true, delanteros.get(i).getEstrellas(), ((LinearLayout) rlTmp.getChildAt(2)));
			((TextView) rlTmp.getChildAt(3)).setText(delanteros.get(i).getNombre());
		}
		
		LinearLayout llLinea1 = (LinearLayout) getView().findViewById(R.id.resultado_detallesfrg_linea1);
		LinearLayout llLinea2 = (LinearLayout) getView().findViewById(R.id.resultado_detallesfrg_linea2);
		// Bench slots use INVISIBLE, not GONE, so the grid keeps its spacing. Only the first two
		// slots of the second row are reset.
		for(int i = 0; i < llLinea1.getChildCount(); i++) {
			if (i < 2) llLinea2.getChildAt(i).setVisibility(View.INVISIBLE);
			llLinea1.getChildAt(i).setVisibility(View.INVISIBLE);
		}
		// The bench fills rows of four. Indices 0–3 go to row 1 slot j, and later ones go to row 2
		// slot j % 4, e.g. j = 5 lands in row 2 slot 1.
		for(j = 0; j < banquillo.size(); j++) {
			int i = 0;
			if (j < 4) {
				i = j;
			} else {
				i = j % 4;
			}
			RelativeLayout rlTmp = null;
			if (j < 4) {
				rlTmp = (RelativeLayout) llLinea1.getChildAt(i);
			} else {
				rlTmp = (RelativeLayout) llLinea2.getChildAt(i);
			}
			rlTmp.setVisibility(View.VISIBLE);
			ImageDownloader.setCaraCamiseta(rlTmp.getChildAt(0),
					rlTmp.getChildAt(1),
					banquillo.get(j).getIdJugador() + "",
					(banquillo.get(j).getPosicion() == 1 ? "pt_" : "") + 
							(local ? Config.config_id_equipo_master : id_equipo_rival),
					banquillo.get(j).getIdEquipoReal(),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			Functions.pintarEstrellas(true, banquillo.get(j).getEstrellas(), ((LinearLayout) rlTmp.getChildAt(2)));
			((TextView) rlTmp.getChildAt(3)).setText(banquillo.get(j).getNombre());
		}
	}

	/**
	 * Inflates one item row per equipment entry and appends it to the container. Existing children
	 * are never removed, so each call adds another full set.
	 */
	private void inflarEquipamientos() {
		LinearLayout parent = (LinearLayout) getView().findViewById(R.id.resultado_detallesfrg_ll_equipamientos);
		View v = null;
		LayoutInflater inflate = LayoutInflater.from(getActivity());
		if (receivedData != null) {
			JSONArray equipamientos = null;
			if (local) {
				equipamientos = receivedData.optJSONObject("datos").optJSONArray("equipamientos");
			} else {
				equipamientos = receivedData.optJSONObject("datos").optJSONObject("rival").optJSONArray("equipamientos");
			}
			
			// A missing array leaves the container with no rows.
			if (equipamientos == null) {
				// No hay equipamientos
			} else {
				for (int i = 0; i < equipamientos.length(); i++) {
					v = inflate.inflate(R.layout.item_equipamiento, parent, false);
					((TextView) v.findViewById(R.id.item_equipamiento_titulo)).setText(
							equipamientos.optJSONObject(i).optString("titulo"));
					((TextView) v.findViewById(R.id.item_equipamiento_ataque)).setText(
							equipamientos.optJSONObject(i).optString("ataque"));
					((TextView) v.findViewById(R.id.item_equipamiento_defensa)).setText(
							equipamientos.optJSONObject(i).optString("defensa"));
					((TextView) v.findViewById(R.id.item_equipamiento_partidos_validos)).setText(
							Lang.get("comun", "partidos") + ": " + 
							equipamientos.optJSONObject(i).optString("partidos_valido"));
					// Downloaded from the CDN base plus "imagen", and cached under the bare
					// "imagen" value.
					ImageDownloader.setImageCache(
							Config.config_cdn_base_url +
							equipamientos.optJSONObject(i).optString("imagen"), 
							equipamientos.optJSONObject(i).optString("imagen"),
							((ImageView) v.findViewById(R.id.item_equipamiento_iv)), 0,
							AnimationUtils.loadAnimation(
									getActivity(), R.anim.fade_in));
					LinearLayout ll_ivs = (LinearLayout) v.findViewById(R.id.item_equipamiento_ll_ivs);
					// Values 1–4 show only the icon at index posicion − 1 and hide the rest. A
					// value of 5 shows all icons. Any other value leaves the layout's default
					// visibility.
					switch (equipamientos.optJSONObject(i).optInt("posicion")) {
						case 1: // Pt
							for (int j = 0; j < ll_ivs.getChildCount(); j++) {
								if (j == 0) ll_ivs.getChildAt(j).setVisibility(View.VISIBLE);
								else ll_ivs.getChildAt(j).setVisibility(View.INVISIBLE);
							}
							break;
						case 2: // DF
							for (int j = 0; j < ll_ivs.getChildCount(); j++) {
								if (j == 1) ll_ivs.getChildAt(j).setVisibility(View.VISIBLE);
								else ll_ivs.getChildAt(j).setVisibility(View.INVISIBLE);
							}
							break;
						case 3: // MC
							for (int j = 0; j < ll_ivs.getChildCount(); j++) {
								if (j == 2) ll_ivs.getChildAt(j).setVisibility(View.VISIBLE);
								else ll_ivs.getChildAt(j).setVisibility(View.INVISIBLE);
							}
							break;
						case 4: // DL
							for (int j = 0; j < ll_ivs.getChildCount(); j++) {
								if (j == 3) ll_ivs.getChildAt(j).setVisibility(View.VISIBLE);
								else ll_ivs.getChildAt(j).setVisibility(View.INVISIBLE);
							}
							break;
						case 5: // Todas
							for (int j = 0; j < ll_ivs.getChildCount(); j++) {
								ll_ivs.getChildAt(j).setVisibility(View.VISIBLE);
							}
							break;
					}
					// The row is added only after all its fields are set, so an entry appears
					// complete.
					parent.addView(v);
				}
			}
		}
	}
}
