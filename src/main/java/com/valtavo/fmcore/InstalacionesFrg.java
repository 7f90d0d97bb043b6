/*
 * Shows a scrollable scene of installation groups, each drawn in a fixed slot made of an image
 * view and a small pick icon, and lets the user collect earnings, inspect or buy installations
 * through overlay dialogs. Once the view exists it asks the server for the installation list, and
 * the completion callback runs cargarInstalaciones, which walks each group's members in order and
 * chooses the slot's icon, image and click action from each member's state and the previous
 * member's state. Taps open inflarComprar or inflarPlot, whose grid of the group's members comes
 * from SeccionAdapter and rewrites the open dialog in place. Purchases and collections are further
 * server requests whose callbacks call cargarInstalaciones again to redraw the scene.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Instalacion;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.fmcore.plantillas.Layer;
import com.valtavo.fmcore.plantillas.TwoDScrollView;
import com.valtavo.utils.Functions;

import java.util.ArrayList;

import org.json.JSONArray;

public class InstalacionesFrg extends CommonFragment {

	/**
	 * Slot image view ids, one per installation group. The index is the group's position in the
	 * server's instalaciones array, so a response can carry at most these 16 groups.
	 */
	private static final int[] ivInst = new int[] { R.id.instalacionesfrg_iv_estadio, R.id.instalacionesfrg_iv_parque, R.id.instalacionesfrg_iv_bota, R.id.instalacionesfrg_iv_teatro, R.id.instalacionesfrg_iv_hotel, R.id.instalacionesfrg_iv_museo, R.id.instalacionesfrg_iv_cafe, R.id.instalacionesfrg_iv_social_project, R.id.instalacionesfrg_iv_megastore, R.id.instalacionesfrg_iv_aparcamientos, R.id.instalacionesfrg_iv_juegos, R.id.instalacionesfrg_iv_burguer, R.id.instalacionesfrg_iv_oficinas, R.id.instalacionesfrg_iv_cine, R.id.instalacionesfrg_iv_supermercado, R.id.instalacionesfrg_iv_radio };
	/**
	 * Pick icon view for each slot, in the same order as ivInst. Icons, animations and click
	 * listeners set on it sit over the slot image of the same index.
	 */
	private static final int[] ivPicks = new int[] { R.id.instalacionesfrg_iv_estadio_pick, R.id.instalacionesfrg_iv_parque_pick, R.id.instalacionesfrg_iv_bota_pick, R.id.instalacionesfrg_iv_teatro_pick, R.id.instalacionesfrg_iv_hotel_pick, R.id.instalacionesfrg_iv_museo_pick, R.id.instalacionesfrg_iv_cafe_pick, R.id.instalacionesfrg_iv_social_project_pick, R.id.instalacionesfrg_iv_megastore_pick, R.id.instalacionesfrg_iv_aparcamientos_pick, R.id.instalacionesfrg_iv_juegos_pick, R.id.instalacionesfrg_iv_burguer_pick, R.id.instalacionesfrg_iv_oficinas_pick, R.id.instalacionesfrg_iv_cine_pick, R.id.instalacionesfrg_iv_supermercado_pick, R.id.instalacionesfrg_iv_radio_pick };

	/** Preparar Analytics */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// The true flag starts a timed Flurry event, and onStop ends it. The name is built from
		// the runtime class, so a subclass logs under its own name, and the two calls stay matched
		// only while both build it the same way.
		FlurryAgent.logEvent("Activity: " + getClass().getName(), true);
	}

	@Override
	public void onStart() {
		// Session settings are applied before onStartSession so the session opens with them. A
		// return to the app within 30000 ms continues the previous session instead of starting a
		// new one.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// A failure to start the analytics session is only printed, so the fragment still goes on
		// to start.
		try {
			FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		// Closes the timed event opened in onCreate and the session opened in onStart. The event
		// name has to match the one logged in onCreate or the timed event stays open.
		FlurryAgent.endTimedEvent("Activity: " + getClass().getName());
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.instalacionesfrg, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Cargar datos del server
		onceLoaded = new Runnable() {

			@Override
			public void run() {
				// onceLoaded travels in the Connect_Holder as the completion callback of the first
				// request. It only rebuilds the scene, and cargarInstalaciones then reads whatever
				// receivedData holds at that moment.
				Functions.myLog("Hemos recibido datos buenos del servidor");
				cargarInstalaciones();
			}
		};
		// Cargar datos del servidor
		conAt = new ConnectToServerAsyncTask();
		// The initial request sends no parameters and only fetches the list. The purchase and
		// collect requests further down use the same script with a query string.
		conAt.execute(new Connect_Holder("instalaciones.php", null, Connect_Holder.MODE_ACTIVITY, null, onceLoaded));

		// Centrar la escena en el fondo
		((TwoDScrollView) getView().findViewById(R.id.scene_scroller)).post(new Runnable() {

			@Override
			public void run() {

				// The centering runs from post so it executes after layout, when the widths are
				// known. Scrolling to half the background minus half the viewport centers the
				// background: a 1600 px wide background in a 480 px wide scroller gives x = 800 -
				// 240 = 560, and y works the same way.
				int x = ((ImageView) getView().findViewById(R.id.instalacionesfrg_iv_fondo)).getWidth() / 2;
				x -= ((TwoDScrollView) getView().findViewById(R.id.scene_scroller)).getWidth() / 2;
				int y = ((ImageView) getView().findViewById(R.id.instalacionesfrg_iv_fondo)).getHeight() / 2;
				y -= ((TwoDScrollView) getView().findViewById(R.id.scene_scroller)).getHeight() / 2;

				((TwoDScrollView) getView().findViewById(R.id.scene_scroller)).scrollTo(x, y);
			}
		});

		/**
		 * Cargar strings de la página
		 */
		cargarTextosInstalacionesFrg();

		// Header texts and the main button are set up right away. The slot listeners are only
		// attached later, once server data arrives.
		cargarMetodos();
	}

	/**
	 * Wires the main installations button. A tap zooms the whole scene around the stadium slot and
	 * switches to tab "1" when that animation ends.
	 */
	private void cargarMetodos() {

		((ImageView) getView().findViewById(R.id.instalaciones_iv_instalaciones)).setOnClickListener(new View.OnClickListener() {

			// Does nothing itself, but registering it makes the view clickable. Its default touch
			// handling then takes ACTION_DOWN, so the later ACTION_UP still reaches the touch
			// listener below.
			public void onClick(View v) {

			}

		});

		((ImageView) getView().findViewById(R.id.instalaciones_iv_instalaciones)).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only ACTION_UP is consumed. For ACTION_DOWN and moves, false lets the view's own
				// touch handling run.
				boolean resp = false;

				if (event.getAction() == MotionEvent.ACTION_UP) {

					// The pivot is always computed from the stadium slot, whatever point was
					// touched. The touch coordinates passed along are only logged.
					ScaleAnimation sa = getInstalacionesScaleAnimation(((ImageView) getView().findViewById(R.id.instalacionesfrg_iv_estadio)), event.getX(), event.getY());
					sa.setAnimationListener(new Animation.AnimationListener() {

						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {

							// The tab change waits for onAnimationEnd, so the 700 ms zoom plays in
							// full before the screen switches.
							miInterfaz.setTab("1");
						}
					});

					((RelativeLayout) getView().findViewById(R.id.scene_container)).startAnimation(sa);
					resp = true;
				}

				return resp;
			}
		});

	}

	/**
	 * Método encargado de cargar textos dinámicos de la página de instalacionesfrg
	 */
	private void cargarTextosInstalacionesFrg() {

		// Cabecera
		((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("comun", "cab_instalaciones"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
	}

	/**
	 * Does nothing unless receivedData holds datos.instalaciones, an array of groups in which each
	 * group is an array of member installations in order. Every member of a group writes to the
	 * same two slot views. Where several members set an icon or a listener, the last member
	 * processed wins.
	 */
	private void cargarInstalaciones() {

		if (receivedData != null && receivedData.optJSONObject("datos") != null && receivedData.optJSONObject("datos").optJSONArray("instalaciones") != null) {

			final JSONArray instalaciones = receivedData.optJSONObject("datos").optJSONArray("instalaciones");

			for (int i = 0; i < instalaciones.length(); i++) {

				Functions.myLog("Instalaciones", "Instalaci\u00f3n n\u00ba: " + i);

				// Becomes true once any member processed so far, the current one included, has
				// earnings to collect. Members later in the group are not yet counted when the
				// subir branch below checks it.
				Boolean recogerGrupo = false;

				final JSONArray inst = instalaciones.optJSONArray(i);

				// Holds the previous member's state. Starting at 2 means the first member matches
				// neither the anterior == 4 nor the anterior == 1 branch, so the first member sets
				// up its slot only when its own state is 1 or 4.
				int anterior = 2; // Valor inicial del estado anterior para la primera instalación del grupo

				for (int j = 0; j < inst.length(); j++) {

					// A fresh Instalacion is built from each member's JSON object. The listeners
					// below capture these objects, so a tap acts on the data from this pass.
					final Instalacion subInst = new Instalacion(inst.optJSONObject(j));

					if (subInst.isRecogerBeneficios()) {
						recogerGrupo = true;
					}

					// The thumbnail key uses the 1-based group number and the 0-based member
					// index. Group index 0, member 2 gives mobile.instalaciones.inst_mini_1_2,
					// plus the team suffix when the member is personalizable. SeccionAdapter.add
					// builds the same key.
					subInst.setImagen("mobile.instalaciones.inst_mini_" + (i + 1) + "_" + j + (subInst.isPersonalizable() ? "_" + Config.config_id_equipo_master : ""));

					// A final copy of i so the click listeners below can capture the group index.
					final int fi = i;

					// Group ids are 1-based. The group at index 0 is later sent to the server as
					// recoger_instalacion=1.
					subInst.setIdGrupo(i + 1);

					// States 1 and 4 load the built image into the slot. Any other state only gets
					// an icon or action when the previous member's state is 4, or is 1 with no
					// collection pending.
					if (subInst.getEstado() != 1 && subInst.getEstado() != 4) {
						// Comprobar el estado de la instalación anterior del grupo

						/**
						 * Si la anterior tiene estado 4 y esta estado 0, se muestra el icono de construir y se podrá comprar.
						 */
						if (anterior == 4 && subInst.getEstado() == 0) {

							((ImageView) getView().findViewById(ivPicks[i])).setImageResource(R.drawable.mobile_ico_construir);

							((ImageView) getView().findViewById(ivInst[i])).setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									inflarComprar(subInst, inst, fi);
								}
							});

							((ImageView) getView().findViewById(ivPicks[i])).setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									inflarComprar(subInst, inst, fi);

								}

							});
						}

						/**
						 * Si la anterior tiene estado 4 pero esta no tiene estado 0, solo se muestra la información de la instalación, sin poder comprarla.
						 */
						else if (anterior == 4 && subInst.getEstado() != 0) {

							((ImageView) getView().findViewById(ivInst[i])).setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									// Only the information dialog opens. The pick icon's listener
									// is cleared so it stops opening the purchase dialog that an
									// earlier member of the group may have set.
									inflarPlot(subInst, inst, fi);
								}
							});
							((ImageView) getView().findViewById(ivPicks[i])).setOnClickListener(null);
						}

						/**
						 * Se muestra el símbolo de subir y se podrá comprar, siempre que <b>NO</b> haya ninguna instalación del grupo pendiente de recoger beneficios.
						 */
						if (anterior == 1 && subInst.getEstado() == 0 && recogerGrupo == false) {

							((ImageView) getView().findViewById(ivPicks[i])).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_inout));
							((ImageView) getView().findViewById(ivPicks[i])).setImageResource(R.drawable.mobile_ico_subir);

							((ImageView) getView().findViewById(ivInst[i])).setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									inflarComprar(subInst, inst, fi);
								}
							});

							((ImageView) getView().findViewById(ivPicks[i])).setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									inflarComprar(subInst, inst, fi);

								}

							});
						}

						/**
						 * En otro caso no se muestra ningún tipo de imagen ni se podrá clicar sobre él para ver el diálogo de compra.
						 */
						else if (anterior == 1) {
						}

					} else {

						// Cargar la imagen de la instalación
						ImageDownloader.setInstalacionesImageCache(Config.config_cdn_base_url + "mobile.instalacion." + (i + 1) + "_" + j + (subInst.isPersonalizable() ? "_" + Config.config_id_equipo_master : ""), "mobile.instalacion." + (i + 1) + "_" + j + (subInst.isPersonalizable() ? "_" + Config.config_id_equipo_master : ""), ((ImageView) getView().findViewById(ivInst[i])), 0, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), 240);

						/**
						 * Comprobar si la instalación tiene beneficios sin recoger, de ser así, poner escucha en el botón de recoger y animar el icono.
						 */
						if (subInst.getEstado() == 1 && subInst.isRecogerBeneficios()) {

							((ImageView) getView().findViewById(ivPicks[i])).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.pick_bounce));
							((ImageView) getView().findViewById(ivPicks[i])).setImageResource(R.drawable.mobile_ico_instalacion);
							((ImageView) getView().findViewById(ivPicks[i])).setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									// The request carries only the group id, so the specific
									// member that showed the icon is not sent.
									recogerBeneficios(subInst.getIdGrupo());
								}

							});

							((ImageView) getView().findViewById(ivInst[i])).setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									recogerBeneficios(subInst.getIdGrupo());
								}
							});
						} else if (subInst.getEstado() == 1 && !subInst.isRecogerBeneficios()) {
							((ImageView) getView().findViewById(ivPicks[i])).setAnimation(null);
							((ImageView) getView().findViewById(ivPicks[i])).setImageResource(android.R.color.transparent);
							((ImageView) getView().findViewById(ivPicks[i])).setOnClickListener(null);

							((ImageView) getView().findViewById(ivInst[i])).setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// A built member with nothing to collect opens the purchase
									// dialog on tap. Because its state is 1, that dialog hides its
									// ll01 section.
									inflarComprar(subInst, inst, fi);
								}
							});
						}
					}

					/** Establecemos el valor de la instalación anterior. */
					anterior = subInst.getEstado();
				}
			}
		}
	}

	/**
	 * Método encargado de recoger los beneficios de cada instalación.
	 * 
	 * @param id_grupo
	 *            Representa el grupo de instalación (estadio = 1, parque = 2 ...)
	 */
	private void recogerBeneficios(final int id_grupo) {

		// Runs when the collect request completes. The scene is rebuilt only when isErrorManager
		// reports no error, so a failed request leaves the current icons as they are.
		Runnable beneficiosRun = new Runnable() {

			@Override
			public void run() {
				// Si no hay error cargamos instalaciones
				if (!isErrorManager()) {
					cargarInstalaciones();
				}
			}
		};

		ConnectToServerAsyncTask beneficiosAT = new ConnectToServerAsyncTask();
		// For example, group id 3 sends recoger_instalacion=3 to the same script as the initial
		// load.
		beneficiosAT.execute(new Connect_Holder("instalaciones.php", "recoger_instalacion=" + id_grupo, Connect_Holder.MODE_ACTIVITY, null, beneficiosRun));
	}

	/**
	 * Inflar layer sin botón comprar.
	 * 
	 * @param inst
	 *            Objeto Instalación que se necesita para mostrar su información
	 */
	private void inflarPlot(final Instalacion inst, JSONArray instTipo, int tipoInstalacion) {

		// Read-only form of the installation dialog. It fills the name, image, earnings, bonus,
		// requirements and price, but never tags or wires the buy button. A null layer from
		// Layer.inflar ends the fragment through finishFrg.
		View v = Layer.inflar(getActivity(), R.layout.inc_dlg_inst_plot, null, false);

		if (v == null) {
			finishFrg();
		} else {
			// Preparar botonera de salida
			((ImageView) v.findViewById(R.id.plusx_bot_close)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					miInterfaz.removeLastLayer();
				}
			});

			// Título inst seleccionada
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_nombre_inst)).setText(inst.getNombre());

			// Imagen inst seleccionada
			ImageDownloader.setImageCache(Config.config_cdn_base_url + inst.getImagen(), inst.getImagen(), ((ImageView) v.findViewById(R.id.inc_dlg_inst_plot_iv)), 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

			// Valor beneficio de la instalación
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_money)).setText(inst.getBeneficio() + "");

			/**
			 * Bonificación extra
			 */
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_bonus_txt)).setText(Lang.get("instalaciones", "bonus"));
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_bonus_money)).setText(inst.getBonus() + "");
			((LinearLayout) v.findViewById(R.id.inc_dlg_inst_plot_tv_bonus_money).getParent()).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each tap inflates a new bonus layer for the installation this dialog opened
					// with, until a tap on a grid item replaces this listener.
					inflarPlotBonus(inst);
				}
			});

			// Requisitos
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_requisitos)).setText(Lang.get("instalaciones", "requisitos"));
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_socios_txt)).setText(Lang.get("instalaciones", "socios"));
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_nivel_txt)).setText(Lang.get("instalaciones", "nivel"));

			// Si hay socios necesarios necesario en la instalación mostramos el TextView y el TextView que contendrá la cantidad necesaria de socios.
			if (inst.getMinSocios() > 0) {
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_socios_num)).setText(inst.getMinSocios() + "");
			} else {
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_socios_txt)).setVisibility(View.INVISIBLE);
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_socios_num)).setVisibility(View.INVISIBLE);
			}

			// Si hay niveles necesarios para la instalación mostramos el TextView 'Nivel' y el nivel que se necesita.
			if (inst.getMinNivel() > 0) {
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_nivel_num)).setText(inst.getMinNivel() + "");
			} else {
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_nivel_txt)).setVisibility(View.INVISIBLE);
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_nivel_num)).setVisibility(View.INVISIBLE);
			}

			// Coste de la instalación y costo del botón (en caso de que sea monedas o escudos también cambiará el input seleccionado en el diálogo)
			if (inst.getCosteEscudos() > 0) {
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_price)).setText(inst.getCosteEscudos() + "");
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setText(inst.getCosteEscudos() + "");
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setBackgroundResource(R.drawable.botsel_escudos_onoff);
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_price)).setBackgroundResource(R.drawable.botsel_escudos_onoff);
			} else {
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_price)).setText(inst.getCoste() + "");
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setText(inst.getCoste() + "");
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setBackgroundResource(R.drawable.button_shopbudget);
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_price)).setBackgroundResource(R.drawable.button_shopbudget);
			}

			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_mejora_tu_instalacion)).setText(Lang.get("instalaciones", "mejora"));

			// Generar grid con las instalaciones del tipo
			GridView gv = ((GridView) v.findViewById(R.id.inc_dlg_inst_plot_gv));

			// Each dialog gets a new adapter. add hands it this dialog view so that taps on grid
			// items can rewrite this same dialog. notifyDataSetChanged then makes the grid show
			// the list that add just built.
			SeccionAdapter adapter = new SeccionAdapter();
			gv.setAdapter(adapter);

			adapter.add(v, instTipo, tipoInstalacion);

			adapter.notifyDataSetChanged();

			// The layer is shown only after every field and the grid have been filled.
			miInterfaz.setLayer(v);
		}
	}

	/**
	 * Método encargado de mostrar el diálogo de confirmación de compra de una instalación a fin de comprarla y poder mejorarla.
	 * 
	 * @param inst
	 *            Instalación necesaria para mostrar en el diálogo
	 */
	private void inflarComprar(final Instalacion inst, final JSONArray instTipo, final int tipoInstalacion) {

		// Same dialog layout as inflarPlot, but here the requirements panel is hidden and the buy
		// panel is shown and wired to a purchase request.
		View v = Layer.inflar(getActivity(), R.layout.inc_dlg_inst_plot, null, false);

		if (v == null) {
			finishFrg();
		} else {

			// Members already in state 1 hide the ll01 section, and any other state shows it.
			if (inst.getEstado() == 1) {
				((LinearLayout) v.findViewById(R.id.inc_dlg_inst_plot_ll01)).setVisibility(View.GONE);
			} else {
				((LinearLayout) v.findViewById(R.id.inc_dlg_inst_plot_ll01)).setVisibility(View.VISIBLE);
			}

			// Preparar botonera de salida
			((ImageView) v.findViewById(R.id.plusx_bot_close)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					miInterfaz.removeLastLayer();
				}
			});

			// Título inst seleccionada
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_nombre_inst)).setText(inst.getNombre());

			// Imagen inst seleccionada
			ImageDownloader.setImageCache(Config.config_cdn_base_url + inst.getImagen(), inst.getImagen(), ((ImageView) v.findViewById(R.id.inc_dlg_inst_plot_iv)), 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

			// Valor beneficio de la instalación
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_money)).setText(inst.getBeneficio() + "");

			/**
			 * Bonificación extra
			 */
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_bonus_txt)).setText(Lang.get("instalaciones", "bonus"));
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_bonus_money)).setText(inst.getBonus() + "");
			((LinearLayout) v.findViewById(R.id.inc_dlg_inst_plot_tv_bonus_money).getParent()).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					inflarPlotBonus(inst);
				}
			});

			// Requisitos
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_requisitos)).setText(Lang.get("instalaciones", "requisitos"));
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_socios_txt)).setText(Lang.get("instalaciones", "socios"));
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_nivel_txt)).setText(Lang.get("instalaciones", "nivel"));

			((LinearLayout) v.findViewById(R.id.inc_dlg_inst_plot_requisitos)).setVisibility(View.GONE);

			((LinearLayout) v.findViewById(R.id.inc_dlg_inst_plot_ll_comprar)).setVisibility(View.VISIBLE);
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_comprar)).setText(Lang.get("comun", "comprar"));

			// Coste de la instalación y costo del botón (en caso de que sea monedas o escudos también cambiará el input seleccionado en el diálogo)
			if (inst.getCosteEscudos() > 0) {
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_price)).setText(inst.getCosteEscudos() + "");
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setText(inst.getCosteEscudos() + "");
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setBackgroundResource(R.drawable.botsel_escudos_onoff);
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_price)).setBackgroundResource(R.drawable.botsel_escudos_onoff);
			} else {
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_price)).setText(inst.getCoste() + "");
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setText(inst.getCoste() + "");
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setBackgroundResource(R.drawable.button_shopbudget);
				((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_price)).setBackgroundResource(R.drawable.button_shopbudget);
			}

			// The button buys the installation the dialog shows: a tap on the grid tags it anew.
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setTag(inst);
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View boton) {
					// The tag is read at tap time, so the purchase targets the installation last
					// picked in the grid, which is not necessarily inst.
					final Instalacion elegida = (Instalacion) boton.getTag();

					// The dialog is removed before the request starts, so whatever the request
					// returns, this dialog is no longer open.
					miInterfaz.removeLastLayer();

					Runnable comprarRun = new Runnable() {

						@Override
						public void run() {
							// Si no hay error mostramos layer OK comprado
							if (!isErrorManager()) {

								getActivity().getResources().flushLayoutCache();

								// The alert text comes from MSG_OK_COMPRA_INST with every $$$
								// replaced by the purchased installation's name. Its image is
								// loaded from the same thumbnail key as the dialog's image.
								View aviso = Layer.inflar(getActivity(), R.layout.inc_dlg_alert_instalaciones, null, false);

								if (aviso == null) {
									finishFrg();
								} else {
									((TextView) aviso.findViewById(R.id.inc_dlg_alert_instalaciones_tv_aceptar)).setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											miInterfaz.removeLastLayer();
										}
									});

									((TextView) aviso.findViewById(R.id.inc_dlg_alert_instalaciones_tv_desc)).setText(Lang.get("instalaciones", "MSG_OK_COMPRA_INST").replace("$$$", elegida.getNombre()));
									((TextView) aviso.findViewById(R.id.inc_dlg_alert_instalaciones_tv_felicidades)).setText(Lang.get("comun", "enhorabuena"));
									((TextView) aviso.findViewById(R.id.inc_dlg_alert_instalaciones_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));

									ImageDownloader.setImageCache(Config.config_cdn_base_url + elegida.getImagen(), elegida.getImagen(), ((ImageView) aviso.findViewById(R.id.inc_dlg_alert_instalaciones_iv)), 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

									miInterfaz.setLayer(aviso);

									// The scene is rebuilt only after a successful purchase. On
									// error neither the alert nor the refresh happens.
									cargarInstalaciones();
								}
							}
						}

					};

					ConnectToServerAsyncTask comprarAT = new ConnectToServerAsyncTask();
					// For example, an installation whose id is 57 sends comprar_instalacion=57.
					comprarAT.execute(new Connect_Holder("instalaciones.php", "comprar_instalacion=" + elegida.getId(), Connect_Holder.MODE_ACTIVITY, null, comprarRun));

				}
			});

			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_mejora_tu_instalacion)).setText(Lang.get("instalaciones", "mejora"));

			// Generar grid con las instalaciones del tipo
			GridView gv = ((GridView) v.findViewById(R.id.inc_dlg_inst_plot_gv));

			SeccionAdapter adapter = new SeccionAdapter();
			gv.setAdapter(adapter);

			adapter.add(v, instTipo, tipoInstalacion);

			adapter.notifyDataSetChanged();

			miInterfaz.setLayer(v);
		}
	}

	/**
	 * Inflar layer de bonus
	 * 
	 * @param inst
	 *            Objeto de instalación
	 */
	private void inflarPlotBonus(Instalacion inst) {

		// Bonus layer stacked on top of the installation dialog. The left column pairs one member
		// with the bonus amount, and the right column applies that bonus to the user's current
		// member count.
		View v = Layer.inflar(getActivity(), R.layout.inc_dlg_inst_plot_bonus, null, false);

		if (v == null) {
			finishFrg();
		} else {
			// Botón atrás
			((ImageView) v.findViewById(R.id.plusx_bot_close)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					miInterfaz.removeLastLayer();
				}
			});

			// Bonus y opciones
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_bonus_tv_bonus)).setText(Lang.get("instalaciones", "bonus"));
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_bonus_tv_nombre_inst)).setText(inst.getNombre());
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_bonus_tv_desc)).setText(Lang.get("instalaciones", "info_bonus"));
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_bonus_tv_socios)).setText("1 = ");
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_bonus_tv_dinero)).setText(inst.getBonus() + "");

			/**
			 * Bonus actual
			 */
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_bonus_tv_bonus_actual)).setText(Lang.get("instalaciones", "bonus_actual"));
			// The member count is read from the usuario object of the last server response. The
			// extra shown is bonus times members: a bonus of 5 with 120 members shows 600.
			int socios_user = receivedData.optJSONObject("usuario").optInt("socios");
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_bonus_tv_socios_act)).setText(socios_user + "");
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_bonus_tv_dinero_act)).setText(inst.getBonus() + "");
			((TextView) v.findViewById(R.id.inc_dlg_inst_plot_bonus_tv_mas_dinero_act)).setText((inst.getBonus() * socios_user) + "");

			miInterfaz.setLayer(v);
		}

	}

	/**
	 * Método para calcular el punto de ajuste a la animación que será calculada para mostrar el menú de instalaciones, siendo los valores x e y recibidos los del click hecho al botón.
	 * 
	 * @param ivItem
	 *            ImageView seleccionada
	 * @param x
	 *            Valor X donde se ha clicado
	 * @param y
	 *            Valor Y donde se ha clicado
	 * @return Objeto ScaleAnimation con el ajuste necesario de la imagen clicada para que su centro sea el zoom.
	 */
	private ScaleAnimation getInstalacionesScaleAnimation(ImageView ivItem, float x, float y) {

		// Builds a 2x zoom whose horizontal pivot comes from the slot's center within its parent,
		// the screen width and the current scroll. All three width branches compute totalX the
		// same way. Only widths of 240 or less rescale it and add a vertical pivot from the
		// scroll.
		Functions.myLog("Anim", "ScaleScreen: " + Compatibility.getScreenScale(getActivity()));
		Functions.myLog("Anim", "Resolution: " + Compatibility.getScreenSizeString(getActivity()));
		// loc is filled only for the log line below and takes no part in the pivot.
		int[] loc = new int[2];

		// Detectar la resolución
		int[] userScreen = Compatibility.getScreenSize(getActivity());
		ivItem.getLocationOnScreen(loc);
		Functions.myLog("Anim", "Location on Screen: " + loc[0] + ", y: " + loc[1]);

		float totalX = 0f, totalY = 0f;
		float scrollX = ((TwoDScrollView) getView().findViewById(R.id.scene_scroller)).getScrollX();
		// smallDevice is true when the third value of the screen-size array equals 160, and in
		// that case the horizontal pivot is halved.
		boolean smallDevice = (Compatibility.getScreenSize(getActivity())[2] == 160);

		Functions.myLog("Anim", "X: " + x + ", Y: " + y);

		int[] screen = Compatibility.getScreenSize(getActivity());

		if (userScreen[0] <= 240) {
			int pos = ivItem.getLeft() + (ivItem.getWidth() / 2);
			// The division is done in integers before the result is stored as a float. For
			// example, left 300 and width 200 give pos 400; on a 240 wide screen 400 + 120 = 520,
			// halved to 260 on a small device.
			totalX = (pos + (screen[0] / 2)) / (smallDevice ? 2 : 1);
			Functions.myLog("Anim", "scene_controller Width " + ((ImageView) getView().findViewById(R.id.instalacionesfrg_iv_fondo)).getWidth());

			// Once the scene is scrolled at least half the scroller's width, the pivot moves left
			// by scrollX / 1.1. For example, scrollX 220 takes 200 off.
			if (scrollX >= ((TwoDScrollView) getView().findViewById(R.id.scene_scroller)).getWidth() / 2) {
				totalX = totalX - scrollX / 1.1f;
			}

			// Rescales by 160 over the third screen value. When that value is 160 this leaves
			// totalX unchanged, and at 240 it becomes two thirds of it.
			totalX = (totalX * 160) / Compatibility.getScreenSize(getActivity())[2];

			float scrollY = ((TwoDScrollView) getView().findViewById(R.id.scene_scroller)).getScrollY();
			// Gives a negative vertical pivot proportional to the vertical scroll: scrollY 100
			// gives -60.
			totalY = -scrollY * 0.6f;

		} else if (userScreen[0] > 240 && userScreen[0] <= 720) {

			// Same horizontal pivot as the small-screen branch, but without the 160-based rescale
			// and with a vertical pivot of zero.
			int pos = ivItem.getLeft() + (ivItem.getWidth() / 2);
			totalX = (pos + (screen[0] / 2)) / (smallDevice ? 2 : 1);
			Functions.myLog("Anim", "scene_controller Width " + ((ImageView) getView().findViewById(R.id.instalacionesfrg_iv_fondo)).getWidth());
			if (scrollX >= ((TwoDScrollView) getView().findViewById(R.id.scene_scroller)).getWidth() / 2) {
				totalX = totalX - scrollX / 1.1f;
			}

			totalY = 0f;

		} else if (userScreen[0] > 720) {

			// Identical to the branch above, for screens wider than 720.
			int pos = ivItem.getLeft() + (ivItem.getWidth() / 2);
			totalX = (pos + (screen[0] / 2)) / (smallDevice ? 2 : 1);
			Functions.myLog("Anim", "scene_controller Width " + ((ImageView) getView().findViewById(R.id.instalacionesfrg_iv_fondo)).getWidth());
			if (scrollX >= ((TwoDScrollView) getView().findViewById(R.id.scene_scroller)).getWidth() / 2) {
				totalX = totalX - scrollX / 1.1f;
			}

			totalY = 0f;

		}

		Functions.myLog("Anim", "totalX: " + totalX);
		Functions.myLog("Anim", "totalY: " + totalY);

		// Pivot values are ABSOLUTE pixels in the animated container's own coordinates. The scale
		// grows from 1x to 2x on both axes over 700 ms and slows toward the end.
		ScaleAnimation sa = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, ScaleAnimation.ABSOLUTE, totalX, ScaleAnimation.ABSOLUTE, totalY);
		sa.setInterpolator(new DecelerateInterpolator());
		sa.setDuration(700);

		return sa;
	}

	/**
	 * Grid adapter listing the members of one group inside an open dialog. It keeps the dialog
	 * view passed to add, so tapping an item rewrites that dialog with the item's data.
	 */
	private class SeccionAdapter extends BaseAdapter {

		private ArrayList<Instalacion> lista;
		/**
		 * Set by add. Item taps write into it, so add has to run before any item can be tapped.
		 */
		private View dialogo;

		public SeccionAdapter() {

			lista = new ArrayList<Instalacion>();
			lista.clear();

		}

		public void clear() {
			lista.clear();
		}

		@Override
		public int getCount() {
			return lista.size();
		}

		@Override
		public Instalacion getItem(int position) {
			return lista.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are the installation ids rather than list positions.
			return lista.get(position).getId();
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {

			final Instalacion inst = lista.get(pos);
			final ViewHolder vh;

			LayoutInflater inflate = LayoutInflater.from(getActivity());
			// A new item view is inflated on every call and the recycled view is ignored.
			// ViewHolder only groups the lookups for this one call.
			view = inflate.inflate(R.layout.item_instalacion, parent, false);
			vh = new ViewHolder();

			vh.tv_nombre = ((TextView) view.findViewById(R.id.item_instalacion_tv_nombre));
			vh.iv_inst = ((ImageView) view.findViewById(R.id.item_instalacion_iv_inst));
			vh.rl_bloq = ((RelativeLayout) view.findViewById(R.id.item_instalacion_rl_bloqueada));
			vh.tv_bloq_socios_txt = ((TextView) view.findViewById(R.id.item_instalacion_tv_bloq_socios_txt));
			vh.tv_bloq_nivel_txt = ((TextView) view.findViewById(R.id.item_instalacion_tv_bloq_nivel_txt));
			vh.tv_bloq_socios_num = ((TextView) view.findViewById(R.id.item_instalacion_tv_bloq_socios_num));
			vh.tv_bloq_nivel_num = ((TextView) view.findViewById(R.id.item_instalacion_tv_bloq_nivel_num));

			// The name is set on a later pass through the fragment's handler instead of
			// immediately.
			handler.post(new Runnable() {
				public void run() {
					vh.tv_nombre.setText(inst.getNombre());
				}
			});

			ImageDownloader.setImageCache(Config.config_cdn_base_url + inst.getImagen(), inst.getImagen(), vh.iv_inst, 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

			// Instalación bloqueada: mostrar requisitos
			if (inst.getEstado() == 3) {
				// State 3 shows the lock overlay with the required level and member count. Every
				// other state hides it.
				vh.rl_bloq.setVisibility(View.VISIBLE);

				vh.tv_bloq_socios_txt.setText(Lang.get("instalaciones", "socios"));
				vh.tv_bloq_nivel_txt.setText(Lang.get("instalaciones", "nivel"));
				vh.tv_bloq_nivel_num.setText(inst.getMinNivel() + "");
				vh.tv_bloq_socios_num.setText(inst.getMinSocios() + "");

			} else {
				vh.rl_bloq.setVisibility(View.GONE);
			}

			// Al pulsar un elemento se actualiza el diálogo con sus datos
			vh.tv_nombre.getRootView().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The listener sits on the item's root, which is the inflated item itself
					// because it has no parent yet when getRootView is called. The update is
					// posted to the handler and rewrites the fields of dialogo for this member.
					// States 3 and 0 switch between the requirements and buy panels, and any other
					// state leaves both panels as they were.
					handler.post(new Runnable() {

						@Override
						public void run() {

							/**
							 * Mostrar u ocultar el panel de comprar según el estado de la instalación.
							 */
							if (inst.getEstado() == 1) {
								((LinearLayout) dialogo.findViewById(R.id.inc_dlg_inst_plot_ll01)).setVisibility(View.GONE);
							} else {
								((LinearLayout) dialogo.findViewById(R.id.inc_dlg_inst_plot_ll01)).setVisibility(View.VISIBLE);
							}

							// Título inst seleccionada
							((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_nombre_inst)).setText(inst.getNombre());
							// In a dialog opened by inflarPlot the button is tagged here as well,
							// but it has no listener there, so the tag is never read.
							dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt).setTag(inst);

							// Imagen inst seleccionada
							ImageDownloader.setImageCache(Config.config_cdn_base_url + inst.getImagen(), inst.getImagen(), ((ImageView) dialogo.findViewById(R.id.inc_dlg_inst_plot_iv)), 1, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

							// Valor beneficio de la instalación
							((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_money)).setText(inst.getBeneficio() + "");

							// Bonificación extra
							((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_bonus_money)).setText(inst.getBonus() + "");
							((LinearLayout) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_bonus_money).getParent()).setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									inflarPlotBonus(inst);
								}
							});

							// Si no hay socios necesarios necesario en la instalación ponemos invisible el TextView y el TextView que contendrá la cantidad necesaria de socios.
							if (inst.getMinSocios() > 0) {
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_socios_num)).setText(inst.getMinSocios() + "");
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_socios_txt)).setVisibility(View.VISIBLE);
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_socios_num)).setVisibility(View.VISIBLE);
							} else {
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_socios_txt)).setVisibility(View.INVISIBLE);
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_socios_num)).setVisibility(View.INVISIBLE);
							}

							// Si no hay niveles necesarios para la instalación ponemos nivel invisible.
							if (inst.getMinNivel() > 0) {
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_nivel_num)).setText(inst.getMinNivel() + "");
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_nivel_txt)).setVisibility(View.VISIBLE);
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_nivel_num)).setVisibility(View.VISIBLE);
							} else {
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_nivel_txt)).setVisibility(View.INVISIBLE);
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_nivel_num)).setVisibility(View.INVISIBLE);
							}

							// Mostrar requisitos o panel de comprar según el estado
							if (inst.getEstado() == 3) {
								((LinearLayout) dialogo.findViewById(R.id.inc_dlg_inst_plot_requisitos)).setVisibility(View.VISIBLE);
								((LinearLayout) dialogo.findViewById(R.id.inc_dlg_inst_plot_ll_comprar)).setVisibility(View.GONE);
							} else if (inst.getEstado() == 0) {
								((LinearLayout) dialogo.findViewById(R.id.inc_dlg_inst_plot_requisitos)).setVisibility(View.GONE);
								((LinearLayout) dialogo.findViewById(R.id.inc_dlg_inst_plot_ll_comprar)).setVisibility(View.VISIBLE);
							}

							((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_comprar)).setText(Lang.get("comun", "comprar"));

							// Coste de la instalación y costo del botón (en caso de que sea monedas o escudos también cambiará el input seleccionado en el diálogo)
							if (inst.getCosteEscudos() > 0) {
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_price)).setText(inst.getCosteEscudos() + "");
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setText(inst.getCosteEscudos() + "");
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setBackgroundResource(R.drawable.botsel_escudos_onoff);
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_price)).setBackgroundResource(R.drawable.botsel_escudos_onoff);
							} else {
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_price)).setText(inst.getCoste() + "");
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setText(inst.getCoste() + "");
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setBackgroundResource(R.drawable.button_shopbudget);
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_price)).setBackgroundResource(R.drawable.button_shopbudget);
							}

							if (inst.getCosteEscudos() > 0) {
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_price)).setText(inst.getCosteEscudos() + "");
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setText(inst.getCosteEscudos() + "");
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setBackgroundResource(R.drawable.botsel_escudos_onoff);
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_price)).setBackgroundResource(R.drawable.botsel_escudos_onoff);
							} else {
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_price)).setText(inst.getCoste() + "");
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setText(inst.getCoste() + "");
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_comprar_bt)).setBackgroundResource(R.drawable.button_shopbudget);
								((TextView) dialogo.findViewById(R.id.inc_dlg_inst_plot_tv_price)).setBackgroundResource(R.drawable.button_shopbudget);
							}

						}
					});
				}
			});

			return view;
		}

		/**
		 * Plain holder for the item's views. It is not stored as the view's tag, so nothing is
		 * carried over between calls.
		 */
		private class ViewHolder {
			ImageView iv_inst;
			TextView tv_nombre, tv_bloq_socios_txt, tv_bloq_nivel_txt, tv_bloq_socios_num, tv_bloq_nivel_num;
			RelativeLayout rl_bloq;
		}

		/**
		 * Replaces the list with the group's members, skipping states 2 and 4. Each thumbnail key
		 * is built as in cargarInstalaciones, from tipoInstalacionI + 1 and the member's index in
		 * the full array. Skipped members still use up an index: if member 0 has state 2, the
		 * first listed item gets the key ending in _1_1 when tipoInstalacionI is 0.
		 */
		public void add(View dialogo, JSONArray instalacionesTipo, int tipoInstalacionI) {
			this.dialogo = dialogo;

			lista.clear();
			for (int i = 0; i < instalacionesTipo.length(); i++) {
				Instalacion inst = new Instalacion(instalacionesTipo.optJSONObject(i));
				inst.setImagen("mobile.instalaciones.inst_mini_" + (tipoInstalacionI + 1) + "_" + i + (inst.isPersonalizable() ? "_" + Config.config_id_equipo_master : ""));

				if (inst.getEstado() != 2 && inst.getEstado() != 4) {
					lista.add(inst);
				}
			}
		}
	}

}
