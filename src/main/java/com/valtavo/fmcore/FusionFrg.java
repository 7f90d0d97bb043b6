/*
 * Drives a player-fusion screen: it loads a player list and a star-level table from fusionar.php,
 * lets the user pick one destination player and several source players through a filterable grid
 * layer, and posts the chosen ids back to the same endpoint. A tap on any slot stores that slot's
 * number in tipo and opens the picker, whose rows then write the picked player into jDestino or
 * jFusionables[tipo-1] and redraw that slot. Source slots get tap listeners only after the first
 * destination is chosen, and the star-minimum check reads the destination's level, so a
 * destination must exist before sources are picked. After each pick or removal, the quality bar is
 * recomputed from the destination's quality plus the sources' getEscudosValor values against the
 * star table. A successful fusion hands the first reply and any star gain to FusionResultadoFrg
 * through its static fields.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Jugador;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Screen state lives in fields shared by the listeners, the adapter and the drawing methods; tipo
 * selects the slot the open picker writes to: 0 for the destination, 1–5 for the left column and
 * 6–10 for the right.
 */
public class FusionFrg extends CommonFragment {

	/**
	 * Player sent as destino; null until first chosen with tipo 0, and required by the fusion
	 * button, the quality bar and the star-minimum check.
	 */
	private Jugador jDestino;
	/**
	 * Most recently placed source player, read by setJugadorFusionableFx to fill its slot; a
	 * slot's close button sets it back to null.
	 */
	private Jugador jFusionable;
	/**
	 * True until the first destination pick, which shows the empty-slot prompts and attaches the
	 * source-slot tap listeners exactly once.
	 */
	private boolean firstTime = true;
	/**
	 * Backing list of the picker grid's adapter, rebuilt by populateList each time the picker
	 * opens or a filter is toggled.
	 */
	private ArrayList<Jugador> jNoConvocadosAElegir = new ArrayList<Jugador>();
	private GridView gv;
	/**
	 * Source slots indexed by tipo-1, so the left column uses 0–4 and the right 5–9; null entries
	 * are empty slots and are skipped when posting and when summing quality.
	 */
	private Jugador jFusionables[] = new Jugador[10];
	/**
	 * Visibility flags for position codes 1 to 4 in order, toggled by the filter buttons and reset
	 * to all true each time the picker opens.
	 */
	private boolean filtros[] = {true, true, true, true};
	private SeccionAdapter adapter = null;
	private int tipo = 0;
	/**
	 * Keeps the first reply, which holds the player list and star table, so it can still be read
	 * after receivedData has been replaced.
	 */
	private JSONObject copyReceivedData = null;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// The timed event started here is ended by name in onStop, so both calls must build the
		// same getClass().getName() string.
		FlurryAgent.logEvent("Activity: " + getClass().getName(), true);
	}
	
	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		
		FlurryAgent.setContinueSessionMillis(30000L); // 30 seggs
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// A failure to start the analytics session is only printed, so the screen keeps loading.
		try {
			FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		super.onStart();
	}
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Activity: " + getClass().getName());
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fusionfrg, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs once the initial request, made with a null post argument, succeeds; only then do
		// the main slot and the fusion button become tappable, so nothing can be picked or posted
		// before the player list exists.
		onceLoaded = new Runnable() {
			public void run() {
				Functions.myLog("Hemos recibido datos buenos del servidor");
				copyReceivedData = receivedData; /// HAY QUE COPIAR LA REFERENCIA PORQUE SI NO ES PARA PROBLEMAS (la variable se sobreescribe por algun motivo)
				((LinearLayout)FusionFrg.this.getView().findViewById(R.id.fusionfrg_item_carta_principal)).setTag(0);
				((LinearLayout)FusionFrg.this.getView().findViewById(R.id.fusionfrg_item_carta_principal)).setOnClickListener(oclTap);
				((TextView)FusionFrg.this.getView().findViewById(R.id.fusionfrg_coste_energia)).setText(receivedData.optJSONObject("datos").optString("coste_energia"));
				((LinearLayout)FusionFrg.this.getView().findViewById(R.id.fusionfrg_ll_button_fusion)).setOnClickListener(oclFusionar);
				
			}
		};
		// The request is asynchronous, so the two calls below draw the empty layout and the labels
		// before any data arrives.
		conAt = new ConnectToServerAsyncTask();
		conAt.execute(new Connect_Holder("fusionar.php", null, Connect_Holder.MODE_ACTIVITY, null, onceLoaded));
		
		cargarMetodos();
		cargarTextosFusionFrg();
	}
		
	private void cargarMetodos() {
		setCartasVacias();
	}
	
	/**
	 * Fills the header and the fixed labels with localized strings that Lang looks up by section
	 * and key.
	 */
	private void cargarTextosFusionFrg() {
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("menu", "fusion"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
		((TextView)getView().findViewById(R.id.fusionfrg_tv_fusionar)).setText(Lang.get("fusion", "fusionar"));
		((TextView)getView().findViewById(R.id.fusionfrg_tv_jug_principal)).setText(Lang.get("fusion", "jugador_principal"));
		
	}
	
	/**
	 * Shared by the main card and every source slot: the view's tag holds the slot number (0, 1–5
	 * or 6–10), which onceLoaded, setJugadorDestinoFx and cargarListenersFusionables set.
	 */
	private OnClickListener oclTap = new OnClickListener() {
		public void onClick(View v) {
			// tipo must be set before inflarElegir, because the counts, the list filter and the
			// row click handler all read it.
			tipo = Integer.parseInt(v.getTag().toString());
			inflarElegir();
		}
	};
	
	/**
	 * Each button flips one position flag and swaps its on/off drawable, and any view that matches
	 * none of the first three ids is treated as the fourth filter; the grid list is then rebuilt
	 * with the new flags.
	 */
	private OnClickListener oclFiltro = new OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.fusionfrg_elegir_filtro_0) {
				filtros[0] = !filtros[0];
				((RelativeLayout)v).setBackgroundResource(filtros[0] ? R.drawable.filtro_gk_on : R.drawable.filtro_gk_off);
			} else if (v.getId() == R.id.fusionfrg_elegir_filtro_1) {
				filtros[1] = !filtros[1];
				((RelativeLayout)v).setBackgroundResource(filtros[1] ? R.drawable.filtro_df_on : R.drawable.filtro_df_off);
			} else if (v.getId() == R.id.fusionfrg_elegir_filtro_2) {
				filtros[2] = !filtros[2];
				((RelativeLayout)v).setBackgroundResource(filtros[2] ? R.drawable.filtro_md_on : R.drawable.filtro_md_off);
			} else {
				filtros[3] = !filtros[3];
				((RelativeLayout)v).setBackgroundResource(filtros[3] ? R.drawable.filtro_fw_on : R.drawable.filtro_fw_off);
			}
			populateList();
		}
	};
	
	private OnClickListener oclFusionar = new OnClickListener() {
		public void onClick(View v) {
			// Does nothing unless a destination and at least one source are set.
			if (jDestino != null && isThereFusionables()) {
				
				String post = "destino="+jDestino.getIdUserJugadores();
				post += "&origenes=";
				for (int i = 0; i < jFusionables.length; i++) {
					if (jFusionables[i] != null) {
						post += jFusionables[i].getIdUserJugadores()+",";
					}
				}
				// Example: destination id 7 with sources 12 and 40 builds
				// "destino=7&origenes=12,40,", and the substring drops the final comma;
				// isThereFusionables guarantees at least one id, so the last character is always
				// that comma.
				post = post.substring(0, post.length()-1);
				
				// By the time this runs, receivedData holds the fusion reply, whose "datos" is an
				// object with a single "estrellas" value, while the per-level star table is read
				// from copyReceivedData.
				Runnable fusionarRun = new Runnable() {
					public void run() {
						// On a server error, receivedData is pointed back at the first reply so
						// the picker, bar and star checks keep working on this screen.
						if (FusionFrg.this.isErrorManager()) {
							receivedData = copyReceivedData; // RELLENAMOS DEL DATA ... LETS COPY THE REFERENCE
						} else {
							/// CUIDADA, AQUI "DATOS ES UN OBJETO"... NO UNA LISTA
							if (jDestino.getEstrellas() < receivedData.optJSONObject("datos").optDouble("estrellas")) {
								FusionResultadoFrg.MODO_ESTRELLAS = true;
								// ataque_defensa is multiplied by 100 before being stored;
								// base_puntos is stored as read.
								FusionResultadoFrg.ataque_defensa = copyReceivedData.optJSONObject("datos").optJSONObject("estrellas").optJSONObject(receivedData.optJSONObject("datos").optString("estrellas")).optInt("ataque_defensa")*100;
								FusionResultadoFrg.base_punto = copyReceivedData.optJSONObject("datos").optJSONObject("estrellas").optJSONObject(receivedData.optJSONObject("datos").optString("estrellas")).optInt("base_puntos");
								
							} else {
								FusionResultadoFrg.MODO_ESTRELLAS = false;
							}
							
							// The result screen reads the first reply through a static field, so
							// these assignments must happen before cambiarDeFragment creates it.
							FusionResultadoFrg.previousData = copyReceivedData;
							miInterfaz.cambiarDeFragment(new FusionResultadoFrg(), true);
						}
					}
				};
				
				// Each press builds a new task that posts the ids to the same fusionar.php
				// endpoint that was loaded on start.
				ConnectToServerAsyncTask fusionarAT = new ConnectToServerAsyncTask();
				fusionarAT.execute(new Connect_Holder("fusionar.php", post, Connect_Holder.MODE_ACTIVITY, null, fusionarRun));
			}
		}
	};
	
	/**
	 * Resets every slot in both columns to empty: card and prompt hidden, prompt text set, info
	 * label invisible and close button inactive. The prompts stay hidden until
	 * setTextoSeleccionarJugadores shows them after the first destination pick.
	 */
	private void setCartasVacias() {
		RelativeLayout rl;
		// The number of slots comes from the column's children in the layout, not from the length
		// of jFusionables.
		for (int i = 0; i < ((RelativeLayout)getView().findViewById(R.id.fusionfrg_contenedor_col_izq)).getChildCount(); i++) {
			rl = (RelativeLayout)((RelativeLayout)getView().findViewById(R.id.fusionfrg_contenedor_col_izq)).getChildAt(i);
			rl.findViewById(R.id.item_carta_peq_fusion_i_carta).setVisibility(View.GONE);
			rl.findViewById(R.id.item_carta_peq_fusion_i_txt).setVisibility(View.GONE);
			((TextView)rl.findViewById(R.id.item_carta_peq_fusion_i_txt)).setText(Lang.get("fusion", "agrega_jugador"));
			rl.findViewById(R.id.item_carta_peq_fusion_i_tv_info).setVisibility(View.INVISIBLE);
			rl.findViewById(R.id.item_carta_peq_fusion_close).setOnClickListener(null);
		}
		for (int i = 0; i < ((RelativeLayout)getView().findViewById(R.id.fusionfrg_contenedor_col_der)).getChildCount(); i++) {
			rl = (RelativeLayout)((RelativeLayout)getView().findViewById(R.id.fusionfrg_contenedor_col_der)).getChildAt(i);
			rl.findViewById(R.id.item_carta_peq_fusion_d_carta).setVisibility(View.GONE);
			rl.findViewById(R.id.item_carta_peq_fusion_d_txt).setVisibility(View.GONE);
			((TextView)rl.findViewById(R.id.item_carta_peq_fusion_d_txt)).setText(Lang.get("fusion", "agrega_jugador"));
			rl.findViewById(R.id.item_carta_peq_fusion_d_tv_info).setVisibility(View.INVISIBLE);
			rl.findViewById(R.id.item_carta_peq_fusion_close).setOnClickListener(null);
		}
		((LinearLayout)getView().findViewById(R.id.fusionfrg_item_carta_principal)).getChildAt(0).setVisibility(View.GONE);
		((TextView)getView().findViewById(R.id.fusionfrg_tv_jug_rango)).setText("");		
	}
	
	/**
	 * Builds the picker layer for the current tipo: per-position counts on the four filter
	 * buttons, a fresh adapter over jNoConvocadosAElegir, the filled list, and then setLayer to
	 * show it.
	 */
	private void inflarElegir() {
		LayoutInflater inflate = LayoutInflater.from(getActivity());
		View v = inflate.inflate(R.layout.fusionfrg_elegir, null, false);
		
		// Closing the layer leaves every selection unchanged.
		v.findViewById(R.id.plusx_bot_close).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				miInterfaz.removeLastLayer();
			}
		});
		
		int porteros = 0;
		int defensas = 0;
		int medios = 0;
		int delanteros = 0;
		
		// Filters restart as all on at each open, so a new picker lists every position.
		for (int i = 0; i < filtros.length; i++) {
			filtros[i] = true;
		}
		
		Jugador jTmp;
		
		// Eligibility mirrors populateList: a player already in any slot is skipped; for the
		// destination slot, any player under 5 stars qualifies; for a source slot, only players
		// with getConvocado() 0 whose stars reach the destination level's estrellas_minimas
		// qualify. Example: a minimum of 1.5 accepts 1.5- or 3-star free players but not 1-star
		// ones.
		for (int i = 0; i < receivedData.optJSONObject("datos").optJSONArray("jugadores").length(); i++) {
			jTmp = new Jugador(receivedData.optJSONObject("datos").optJSONArray("jugadores").optJSONObject(i));
			if (!isJugadorYaElegido(jTmp)) {
				// The four blocks test the same condition, and each counts one position code from
				// 1 to 4.
				if ((tipo == 0 && jTmp.getEstrellas() < 5) || (tipo > 0 && jTmp.getConvocado() == 0 && isJugadorEstrellasMinimas(jTmp))) {
					if (jTmp.getPosicion() == 1) porteros++;
				}
				if ((tipo == 0 && jTmp.getEstrellas() < 5) || (tipo > 0 && jTmp.getConvocado() == 0 && isJugadorEstrellasMinimas(jTmp))) {
					if (jTmp.getPosicion() == 2) defensas++;
				}
				if ((tipo == 0 && jTmp.getEstrellas() < 5) || (tipo > 0 && jTmp.getConvocado() == 0 && isJugadorEstrellasMinimas(jTmp))) {
					if (jTmp.getPosicion() == 3) medios++;
				}
				if ((tipo == 0 && jTmp.getEstrellas() < 5) || (tipo > 0 && jTmp.getConvocado() == 0 && isJugadorEstrellasMinimas(jTmp))) {
					if (jTmp.getPosicion() == 4) delanteros++;
				}
			}
		}
		
		((RelativeLayout)v.findViewById(R.id.fusionfrg_elegir_filtro_0)).setOnClickListener(oclFiltro);
		((TextView)((RelativeLayout)v.findViewById(R.id.fusionfrg_elegir_filtro_0)).getChildAt(0)).setText("x"+String.valueOf(porteros));
		((RelativeLayout)v.findViewById(R.id.fusionfrg_elegir_filtro_1)).setOnClickListener(oclFiltro);
		((TextView)((RelativeLayout)v.findViewById(R.id.fusionfrg_elegir_filtro_1)).getChildAt(0)).setText("x"+String.valueOf(defensas));
		((RelativeLayout)v.findViewById(R.id.fusionfrg_elegir_filtro_2)).setOnClickListener(oclFiltro);
		((TextView)((RelativeLayout)v.findViewById(R.id.fusionfrg_elegir_filtro_2)).getChildAt(0)).setText("x"+String.valueOf(medios));
		((RelativeLayout)v.findViewById(R.id.fusionfrg_elegir_filtro_3)).setOnClickListener(oclFiltro);
		((TextView)((RelativeLayout)v.findViewById(R.id.fusionfrg_elegir_filtro_3)).getChildAt(0)).setText("x"+String.valueOf(delanteros));

		// The new adapter reads this list directly, so the list is emptied before the adapter is
		// attached.
		jNoConvocadosAElegir.clear();
		
		gv = (GridView)v.findViewById(R.id.fusionfrg_elegir_grid);
		adapter = new SeccionAdapter();
		gv.setAdapter(adapter);
		
		populateList();
		
		miInterfaz.setLayer(v);
	}
	
	/**
	 * Rebuilds the grid list from receivedData with the same eligibility as inflarElegir plus the
	 * position flags, then has the adapter redraw; when receivedData is null, the list and grid
	 * are left as they were.
	 */
	private void populateList() {
		if (receivedData != null) {
			jNoConvocadosAElegir.clear();
			Jugador jTmp;
			for (int i = 0; i < receivedData.optJSONObject("datos").optJSONArray("jugadores").length(); i++) {
				jTmp = new Jugador(receivedData.optJSONObject("datos").optJSONArray("jugadores").optJSONObject(i));
				if (!isJugadorYaElegido(jTmp)) {
					if ((tipo == 0 && jTmp.getEstrellas() < 5) || (tipo > 0 && jTmp.getConvocado() == 0 && isJugadorEstrellasMinimas(jTmp))) {
						// Example: with only filtros[0] and filtros[3] true, only players with
						// position 1 or 4 are added.
						if ((filtros[0] && jTmp.getPosicion() == 1) || (filtros[1] && jTmp.getPosicion() == 2) || (filtros[2] && jTmp.getPosicion() == 3)
								|| (filtros[3] && jTmp.getPosicion() == 4)) {
							jNoConvocadosAElegir.add(jTmp);
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Matches by getIdUserJugadores against the destination and every non-null source, so a player
	 * already in any slot is left out of the picker.
	 */
	private boolean isJugadorYaElegido(Jugador j) {
		if (jDestino != null) {
			if (jDestino.getIdUserJugadores() == j.getIdUserJugadores())
				return true;
		}
		if (jFusionables != null) {
			for (int i = 0; i < jFusionables.length; i++) {
				if (jFusionables[i] != null) {
					if (jFusionables[i].getIdUserJugadores() == j.getIdUserJugadores())
						return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Uses the estrellas_minimas entry of the star table keyed by the destination's star string.
	 * It dereferences jDestino, so the short-circuit in callers reaches it only for tipo above 0,
	 * and those slots are tappable only after a destination is chosen.
	 */
	private boolean isJugadorEstrellasMinimas(Jugador j) {
		Double estrellas_minimas = receivedData.optJSONObject("datos").optJSONObject("estrellas").optJSONObject(jDestino.getEstrellasString()).optDouble("estrellas_minimas");
		return j.getEstrellas() >= estrellas_minimas;
	}
	
	/**
	 * Grid adapter over jNoConvocadosAElegir; getItemId returns getId, while the click handler and
	 * tags use getIdUserJugadores.
	 */
	private class SeccionAdapter extends BaseAdapter {
		
		public SeccionAdapter() {}
		
		public void clear() {
			jNoConvocadosAElegir.clear();
		}
	
		public int getCount() {
			return jNoConvocadosAElegir.size();
		}
	
		public Jugador getItem(int position) {
			return jNoConvocadosAElegir.get(position);
		}
	
		public long getItemId(int position) {
			return jNoConvocadosAElegir.get(position).getId();
		}
	
		/**
		 * Recycles row views through a ViewHolder stored as the view's tag, so findViewById runs
		 * only when a row is first inflated.
		 */
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder vh;
			final Jugador jg = jNoConvocadosAElegir.get(pos);
			if (view == null) {
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				view = inflate.inflate(R.layout.item_carta_peq, parent, false);
				vh = new ViewHolder();
				vh.tv_nombre = (TextView) view.findViewById(R.id.item_carta_peq_nombre_jug);
				vh.tv_equipo = (TextView) view.findViewById(R.id.item_carta_peq_equipo);
				vh.tv_ataque = (TextView) view.findViewById(R.id.item_carta_peq_ataque);
				vh.tv_defensa = (TextView) view.findViewById(R.id.item_carta_peq_defensa);
				vh.tv_musculacion = (TextView) view.findViewById(R.id.item_carta_peq_musculacion);
				vh.rlRaiz = (RelativeLayout) view.findViewById(R.id.item_carta_peq_raiz);
				vh.llEstrellas = (LinearLayout) view.findViewById(R.id.item_carta_peq_ll_estrellas);
				vh.iv_posicion = (ImageView) view.findViewById(R.id.item_carta_peq);
				vh.iv_cara = (ImageView) view.findViewById(R.id.item_carta_peq_cara);
				vh.iv_camiseta = (ImageView) view.findViewById(R.id.item_carta_peq_camiseta);				
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			
			vh.tv_nombre.setTag(pos);
			vh.tv_equipo.setTag(jg.getIdUserJugadores());
			// Each bind creates a listener that captures this row's player; tipo is read at click
			// time, and at that point it still holds the slot that opened the picker.
			vh.rlRaiz.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Choosing a destination closes the picker and draws the main card; on the
					// first pick it also shows the empty-slot prompts and enables the source
					// slots.
					if (tipo == 0) {
						jDestino = jg;
						miInterfaz.removeLastLayer();
						setJugadorDestinoFx();
						if (firstTime) {
							setTextoSeleccionarJugadores();
							cargarListenersFusionables();
							firstTime = false;
						}
					} else {
						// A source pick fills index tipo-1, replacing whatever that slot held.
						jFusionable = jg;
						jFusionables[tipo - 1] = jg;
						miInterfaz.removeLastLayer();
						setJugadorFusionableFx();
					}
				}
			});
			
			vh.tv_nombre.setText(jg.getNombre());
			vh.tv_equipo.setText(jg.getEquipoReal());
			Functions.pintarEstrellas(false, jg.getEstrellas(),vh.llEstrellas);
			Functions.pintarPosicion(jg.getPosicion(), vh.iv_posicion);
			vh.tv_ataque.setText(String.valueOf(jg.getAtaque()));
			vh.tv_defensa.setText(String.valueOf(jg.getDefensa()));
			vh.tv_musculacion.setText(String.valueOf(jg.getEf()));
			// Position 1 players get the "pt_" prefix on the value passed for the face and shirt
			// images, which fade in once they are set.
			ImageDownloader.setCaraCamiseta(vh.iv_cara, vh.iv_camiseta, String.valueOf(jg.getIdJugador()), (jg.getPosicion() == 1 ? "pt_" : "")+
					Config.config_id_equipo_master, jg.getIdEquipoReal(), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			return view;
		}
	
		private class ViewHolder {
			TextView tv_nombre;
			TextView tv_equipo;
			TextView tv_ataque;
			TextView tv_defensa;
			TextView tv_musculacion;
			RelativeLayout rlRaiz;
			LinearLayout llEstrellas;
			ImageView iv_posicion;
			ImageView iv_cara;
			ImageView iv_camiseta;
		}
	}
	
	/**
	 * Fills the main card from jDestino and re-tags it 0 with oclTap, so tapping it reopens the
	 * picker to change the destination; it then updates the name label and redraws the bar.
	 */
	private void setJugadorDestinoFx() {
		if (jDestino != null) {
			RelativeLayout rlCartaDestino = (RelativeLayout)((LinearLayout)getView().findViewById(R.id.fusionfrg_item_carta_principal)).getChildAt(0);
			rlCartaDestino.setVisibility(View.VISIBLE);
			rlCartaDestino.setTag(0);
			rlCartaDestino.setOnClickListener(oclTap);
			((TextView)rlCartaDestino.findViewById(R.id.item_carta_peq_nombre_jug)).setText(jDestino.getNombre());
			((TextView)rlCartaDestino.findViewById(R.id.item_carta_peq_equipo)).setText(jDestino.getEquipoReal());
			Functions.pintarEstrellas(false, jDestino.getEstrellas(), (LinearLayout)rlCartaDestino.findViewById(R.id.item_carta_peq_ll_estrellas));
			Functions.pintarPosicion(jDestino.getPosicion(), (ImageView)rlCartaDestino.findViewById(R.id.item_carta_peq));
			((TextView)rlCartaDestino.findViewById(R.id.item_carta_peq_ataque)).setText(String.valueOf(jDestino.getAtaque()));
			((TextView)rlCartaDestino.findViewById(R.id.item_carta_peq_defensa)).setText(String.valueOf(jDestino.getDefensa()));
			((TextView)rlCartaDestino.findViewById(R.id.item_carta_peq_musculacion)).setText(String.valueOf(jDestino.getEf()));
			((TextView)getView().findViewById(R.id.fusionfrg_tv_jug_principal)).setText(jDestino.getNombre());
			ImageDownloader.setCaraCamiseta((ImageView)rlCartaDestino.findViewById(R.id.item_carta_peq_cara), (ImageView)rlCartaDestino.findViewById(R.id.item_carta_peq_camiseta), String.valueOf(jDestino.getIdJugador()), (jDestino.getPosicion() == 1 ? "pt_" : "")+
					Config.config_id_equipo_master, jDestino.getIdEquipoReal(), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			pintarBarraCalidad();
		}
	}
	
	/**
	 * Draws jFusionable into slot tipo: values 1–5 map to left-column children 0–4, and values
	 * above 5 map to right-column child tipo-6.
	 */
	private void setJugadorFusionableFx() {
		if (jFusionable != null) { 
			// tipo is copied because the close handler runs later, after other taps may have
			// changed the field, and must clear this slot's own index.
			final int ptrTipo = tipo;
			if (tipo <= 5) { // Col izq
				final RelativeLayout rlPadre = (RelativeLayout)((RelativeLayout)getView().findViewById(R.id.fusionfrg_contenedor_col_izq)).getChildAt(tipo-1);
				((TextView)rlPadre.findViewById(R.id.item_carta_peq_fusion_i_txt)).setVisibility(View.GONE);
				((TextView)rlPadre.findViewById(R.id.item_carta_peq_fusion_i_tv_info)).setText(String.valueOf(jFusionable.getEscudosValor()));
				((TextView)rlPadre.findViewById(R.id.item_carta_peq_fusion_i_tv_info)).setVisibility(View.VISIBLE);
				Functions.cargarCartaFx(getActivity(), (RelativeLayout)((LinearLayout)rlPadre.findViewById(R.id.item_carta_peq_fusion_i_carta)).getChildAt(0), jFusionable);
				((LinearLayout)rlPadre.findViewById(R.id.item_carta_peq_fusion_i_carta)).setVisibility(View.VISIBLE);
				((RelativeLayout)rlPadre.findViewById(R.id.item_carta_peq_fusion_i_content)).setOnClickListener(null);
				((ImageView)rlPadre.findViewById(R.id.item_carta_peq_fusion_close)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						((TextView)rlPadre.findViewById(R.id.item_carta_peq_fusion_i_txt)).setVisibility(View.VISIBLE);
						((LinearLayout)rlPadre.findViewById(R.id.item_carta_peq_fusion_i_carta)).setVisibility(View.GONE);
						((TextView)rlPadre.findViewById(R.id.item_carta_peq_fusion_i_tv_info)).setVisibility(View.INVISIBLE);
						// The close handler disarms itself, clears this slot's entry and redraws
						// the bar, and only then re-enables tap-to-pick on the slot.
						v.setOnClickListener(null);
						jFusionable = null;
						jFusionables[ptrTipo - 1] = null;
						pintarBarraCalidad();
						((RelativeLayout)rlPadre.findViewById(R.id.item_carta_peq_fusion_i_content)).setOnClickListener(oclTap);
						
					}
				});	
			} else { // Col der
				final RelativeLayout rlPadre = (RelativeLayout)((RelativeLayout)getView().findViewById(R.id.fusionfrg_contenedor_col_der)).getChildAt(tipo-6);
				((TextView)rlPadre.findViewById(R.id.item_carta_peq_fusion_d_txt)).setVisibility(View.GONE);
				((TextView)rlPadre.findViewById(R.id.item_carta_peq_fusion_d_tv_info)).setText(String.valueOf(jFusionable.getEscudosValor()));
				((TextView)rlPadre.findViewById(R.id.item_carta_peq_fusion_d_tv_info)).setVisibility(View.VISIBLE);
				Functions.cargarCartaFx(getActivity(), (RelativeLayout)((LinearLayout)rlPadre.findViewById(R.id.item_carta_peq_fusion_d_carta)).getChildAt(0), jFusionable);
				((LinearLayout)rlPadre.findViewById(R.id.item_carta_peq_fusion_d_carta)).setVisibility(View.VISIBLE);
				((RelativeLayout)rlPadre.findViewById(R.id.item_carta_peq_fusion_d_content)).setOnClickListener(null);
				((ImageView)rlPadre.findViewById(R.id.item_carta_peq_fusion_close)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						((TextView)rlPadre.findViewById(R.id.item_carta_peq_fusion_d_txt)).setVisibility(View.VISIBLE);
						((LinearLayout)rlPadre.findViewById(R.id.item_carta_peq_fusion_d_carta)).setVisibility(View.GONE);
						((TextView)rlPadre.findViewById(R.id.item_carta_peq_fusion_d_tv_info)).setVisibility(View.INVISIBLE);
						v.setOnClickListener(null);
						jFusionable = null;
						jFusionables[ptrTipo - 1] = null;
						pintarBarraCalidad();
						((RelativeLayout)rlPadre.findViewById(R.id.item_carta_peq_fusion_d_content)).setOnClickListener(oclTap);
					}
				});
			}
			pintarBarraCalidad();
		}
	}
	/**
	 * The bar spans from the current level's calidad_minima to the next level's, scaled to the
	 * container's layout-param width, which must be a fixed pixel value. Example: minimum 100,
	 * maximum 200, quality 150 and width 300 give 150 px; when minimum equals maximum, as at level
	 * "5", the bar is full width.
	 */
	private void pintarBarraCalidad() {
		
		int minimo = receivedData.optJSONObject("datos").optJSONObject("estrellas").optJSONObject(jDestino.getEstrellasString()).optInt("calidad_minima");
		int maximo = receivedData.optJSONObject("datos").optJSONObject("estrellas").optJSONObject(nextEstrellas(jDestino.getEstrellasString())).optInt("calidad_minima");
		((TextView)getView().findViewById(R.id.fusionfrg_tv_jug_rango)).setText(String.valueOf(jDestino.getCalidad())+" / "+maximo);		
		
		ImageView barra = (ImageView)getView().findViewById(R.id.fusionfrg_barra_verde);
		float maxAnchoRl = ((RelativeLayout)getView().findViewById(R.id.fusionfrg_rl_barra)).getLayoutParams().width;
		float ancho = maximo == minimo ? maxAnchoRl : (jDestino.getCalidad()-minimo)*maxAnchoRl/(maximo-minimo);
		ViewGroup.LayoutParams lp = barra.getLayoutParams();
		lp.width = (int)ancho;
		barra.setLayoutParams(lp);
		
		
		// jFusionables is always non-null here, so this block runs and replaces the text and width
		// set above with values for the combined quality. Example: destination 120 plus sources
		// worth 30 and 25 gives 175; with levels "2" and "2.5" at 150 and 200, the level is "2"
		// and the width is (175-150)*w/50.
		if (jFusionables != null) {
			int calidadTotal = jDestino.getCalidad();
			for (int i = 0; i < jFusionables.length; i++) {
				calidadTotal += jFusionables[i] == null ? 0 : jFusionables[i].getEscudosValor();
			}
			String estrellas = getEstrellasFromCalidad(calidadTotal);
			minimo = receivedData.optJSONObject("datos").optJSONObject("estrellas").optJSONObject(estrellas).optInt("calidad_minima");
			maximo = receivedData.optJSONObject("datos").optJSONObject("estrellas").optJSONObject(nextEstrellas(estrellas)).optInt("calidad_minima");
			((TextView)getView().findViewById(R.id.fusionfrg_tv_jug_rango)).setText(String.valueOf(calidadTotal)+" / "+maximo);		
			ancho = maximo == minimo ? maxAnchoRl : (calidadTotal-minimo)*maxAnchoRl/(maximo-minimo);
			lp = barra.getLayoutParams();
			lp.width = (int)ancho;
			barra.setLayoutParams(lp);
			
			LinearLayout ll = ((LinearLayout)getView().findViewById(R.id.fusionfrg_item_carta_principal));
			// The main card's stars show the level the combined quality would reach, not the
			// destination's current stars.
			Functions.pintarEstrellas(false, Float.parseFloat(estrellas), (LinearLayout)ll.findViewById(R.id.item_carta_peq_ll_estrellas));
			
		}
	}
	
	/**
	 * Walks the calidad_minima thresholds from "1.5" upward and returns the level just below the
	 * first threshold the total does not reach, or "5" when all are reached. Example: with "2" at
	 * 150 and "2.5" at 200, a total of 175 gives "2".
	 */
	private String getEstrellasFromCalidad(int calidadTotal) {
		return calidadTotal < receivedData.optJSONObject("datos").optJSONObject("estrellas").optJSONObject("1.5").optInt("calidad_minima") ? "1" :
						(calidadTotal < receivedData.optJSONObject("datos").optJSONObject("estrellas").optJSONObject("2").optInt("calidad_minima") ? "1.5" :
						(calidadTotal < receivedData.optJSONObject("datos").optJSONObject("estrellas").optJSONObject("2.5").optInt("calidad_minima") ? "2" :
						(calidadTotal < receivedData.optJSONObject("datos").optJSONObject("estrellas").optJSONObject("3").optInt("calidad_minima") ? "2.5" :
						(calidadTotal < receivedData.optJSONObject("datos").optJSONObject("estrellas").optJSONObject("3.5").optInt("calidad_minima") ? "3" :
						(calidadTotal < receivedData.optJSONObject("datos").optJSONObject("estrellas").optJSONObject("4").optInt("calidad_minima") ? "3.5" :
						(calidadTotal < receivedData.optJSONObject("datos").optJSONObject("estrellas").optJSONObject("4.5").optInt("calidad_minima") ? "4" :
						(calidadTotal < receivedData.optJSONObject("datos").optJSONObject("estrellas").optJSONObject("5").optInt("calidad_minima") ? "4.5" :
								"5")))))));
	}
	/**
	 * Returns the next half-step level key; "5" and any unlisted string map to "5", which makes
	 * the minimum equal the maximum in pintarBarraCalidad.
	 */
	private String nextEstrellas(String s) {
		return s.equals("1") ? "1.5" : s.equals("1.5") ? "2" : s.equals("2") ? "2.5" : s.equals("2.5") ? "3" : s.equals("3") ? "3.5" :
			s.equals("3.5") ? "4" : s.equals("4") ? "4.5" : s.equals("4.5") ? "5" : "5";
	}
	/**
	 * Reveals the prompt text in every slot; it is called once, from the first destination pick.
	 */
	private void setTextoSeleccionarJugadores() {
		RelativeLayout rl;
		for (int i = 0; i < ((RelativeLayout)getView().findViewById(R.id.fusionfrg_contenedor_col_izq)).getChildCount(); i++) {
			rl = (RelativeLayout)((RelativeLayout)getView().findViewById(R.id.fusionfrg_contenedor_col_izq)).getChildAt(i);
			rl.findViewById(R.id.item_carta_peq_fusion_i_txt).setVisibility(View.VISIBLE);
		}
		for (int i = 0; i < ((RelativeLayout)getView().findViewById(R.id.fusionfrg_contenedor_col_der)).getChildCount(); i++) {
			rl = (RelativeLayout)((RelativeLayout)getView().findViewById(R.id.fusionfrg_contenedor_col_der)).getChildAt(i);
			rl.findViewById(R.id.item_carta_peq_fusion_d_txt).setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Tags left slots from 1 and right slots from 6, so oclTap yields tipo values that are
	 * jFusionables indexes plus one; with five children per column, that covers all ten entries.
	 */
	private void cargarListenersFusionables() {
		for (int i = 0; i < ((RelativeLayout)getView().findViewById(R.id.fusionfrg_contenedor_col_izq)).getChildCount(); i++) {
			RelativeLayout rl = (RelativeLayout)((RelativeLayout)getView().findViewById(R.id.fusionfrg_contenedor_col_izq)).getChildAt(i);
			((RelativeLayout)rl.findViewById(R.id.item_carta_peq_fusion_i_content)).setTag(i+1);
			((RelativeLayout)rl.findViewById(R.id.item_carta_peq_fusion_i_content)).setOnClickListener(oclTap);
		}
		for (int i = 0; i < ((RelativeLayout)getView().findViewById(R.id.fusionfrg_contenedor_col_der)).getChildCount(); i++) {
			RelativeLayout rl = (RelativeLayout)((RelativeLayout)getView().findViewById(R.id.fusionfrg_contenedor_col_der)).getChildAt(i);
			((RelativeLayout)rl.findViewById(R.id.item_carta_peq_fusion_d_content)).setTag(i+6);
			((RelativeLayout)rl.findViewById(R.id.item_carta_peq_fusion_d_content)).setOnClickListener(oclTap);
		}
	}
	/**
	 * True when any slot holds a player; together with a chosen destination, this gates the fusion
	 * request.
	 */
	private boolean isThereFusionables() {
		if (jFusionables != null) {
			for (int i = 0; i < jFusionables.length; i++) {
				if (jFusionables[i] != null) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
}
