/*
 * Lets the user choose which squad players start (or, when the static banquillo flag is set, sit
 * on the bench), shows them as cards in a grid filtered by position, checks the resulting
 * formation and posts it to the server. populateList builds listaM once from lastReceivedData and
 * copies the players that pass the position filters into listaMostrar, which SeccionAdapter
 * renders. Tapping a card flips its selection, adjusts the per-position counters through
 * cargarNumJugadores and refreshes the validity icon through validarTitulares. The counters must
 * be seeded once by cargarNumJugadores(false, -1) before any card is tapped, which cargarMetodos
 * does right after the first populateList.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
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
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlinearModificarOnceFrg extends CommonFragment {
	private GridView gv;
	/**
	 * Every player, keyed by getIdUserJugadores and kept in JSON order; it holds the selection
	 * state, so a second player with the same id replaces the first.
	 */
	private final LinkedHashMap<Integer, Jugador> listaM = new LinkedHashMap<Integer, Jugador>();
	/**
	 * Subset of listaM that passes the filters, rebuilt on each populateList and read by the
	 * adapter.
	 */
	private final ArrayList<Jugador> listaMostrar = new ArrayList<Jugador>();
	/**
	 * One visibility flag per position: index 0 is position 1 (keeper) through index 3 for
	 * position 4 (forward).
	 */
	private boolean[] filtros = {true, true, true, true};
	/**
	 * Makes populateList build listaM only once, so later refilters keep the user's taps instead
	 * of reloading the JSON selection.
	 */
	private boolean firstTime=true;
	private SeccionAdapter adapter = null;
	/**
	 * Running count of selected players per position, shown as "xN" labels and checked by
	 * validarTitulares.
	 */
	private int porteros=0, defensas=0, medios=0, delanteros=0;
	/**
	 * Static, so it is shared by every instance and must be set before the view is created; when
	 * true, the screen edits the bench instead of the starting eleven.
	 */
	public static boolean banquillo = false;

	
	
	/**
	 * Starts a timed event keyed by the class name; onStop ends it with the same key.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// flurry
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true); 
	}
	
	public void onStart() {
		// flurry
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
        FlurryAgent.setContinueSessionMillis(30 * 1000);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        // A failed session start is only printed, so the screen still opens.
        try{
        	FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY);
        } catch (Exception e){
    		e.printStackTrace();
    	}
		super.onStart();
	}
	
	public void onStop() {
		// flurry
		FlurryAgent.endTimedEvent("Activity: " + this.getClass().getName());
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.alinear_modificar_once, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The adapter has to exist before cargarMetodos, because populateList calls
		// notifyDataSetChanged on it.
		gv = (GridView) getView().findViewById(R.id.alinear_modificar_once_grid);
		adapter = new SeccionAdapter();
		gv.setAdapter(adapter);
		
		 
		cargarTextosAlinearModificarOnce();
		
		// Each child of the filter container toggles the filtros entry at its own child index, so
		// the container is expected to hold at most four children.
		for (int i=0;i<((LinearLayout)getView().findViewById(R.id.alinear_modificar_once_ll_filtros_cont)).getChildCount();i++){
			final int j = i;
			((LinearLayout)getView().findViewById(R.id.alinear_modificar_once_ll_filtros_cont)).getChildAt(i).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					filtros[j] = !filtros[j];
					populateList();
					
				}
			});
		}
		
		cargarMetodos();		
		
		Functions.myLog(lastReceivedData.toString());
	}
	
	/**
	 * Order matters: populateList fills listaM, then the counters are seeded from the JSON starter
	 * or substitute flags.
	 */
	private void cargarMetodos(){
		populateList();
		cargarNumJugadores(false,-1);
		
		((ImageView)getView().findViewById(R.id.alinear_modificar_once_iv_tactics)).setVisibility(banquillo?View.GONE:View.VISIBLE);
		
		((ImageView)getView().findViewById(R.id.alinear_modificar_once_iv_tactics)).setOnClickListener(oclCargarTactics);
		
		
		
		
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_guardar)).setVisibility(View.VISIBLE);
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_guardar)).setText(Lang.get("comun", "guardar"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_guardar)).setOnClickListener(oclModificarAli);
		
		
		((ImageView)getView().findViewById(R.id.alinear_modificar_once_iv_gk)).setOnClickListener(oclFiltroPulsado);
		((ImageView)getView().findViewById(R.id.alinear_modificar_once_iv_df)).setOnClickListener(oclFiltroPulsado);
		((ImageView)getView().findViewById(R.id.alinear_modificar_once_iv_md)).setOnClickListener(oclFiltroPulsado);
		((ImageView)getView().findViewById(R.id.alinear_modificar_once_iv_fw)).setOnClickListener(oclFiltroPulsado);
		
		
	
	}
	
	/**
	 * The view's tag is a string index; for example, tag "2" toggles midfielders and, when they
	 * are turned off, shows ico_md_off. Indexes outside 0..3 are ignored, and a non-numeric tag
	 * would throw NumberFormatException.
	 */
	private OnClickListener oclFiltroPulsado = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int idx = Integer.parseInt((String)v.getTag());
			if(idx>=0 && idx<filtros.length){
				filtros[idx]= !filtros[idx];
				switch (idx) {
				case 0:
					((ImageView)v).setImageResource(filtros[idx]?R.drawable.ico_gk:R.drawable.ico_gk_off);
					break;
				case 1:
					((ImageView)v).setImageResource(filtros[idx]?R.drawable.ico_df:R.drawable.ico_df_off);
					break;
				case 2:
					((ImageView)v).setImageResource(filtros[idx]?R.drawable.ico_md:R.drawable.ico_md_off);
					break;
				case 3:
					((ImageView)v).setImageResource(filtros[idx]?R.drawable.ico_fw:R.drawable.ico_fw_off);
					break;					

				default:
					break;
				}
				
				populateList();
			}
		}
	};
	
	/**
	 * An invalid lineup shows an alert whose button removes the top layer. A valid one posts
	 * "datos=" plus the JSON from obtenerAlineacion, and onceLoaded runs after the reply.
	 */
	private OnClickListener oclModificarAli = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(!validarTitulares()){
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				View view = inflate.inflate(R.layout.inc_dlg_alerta_general, null, false);
				((TextView)view.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
				((TextView)view.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						miInterfaz.removeLastLayer();
					}
				});
				if (banquillo)
					((TextView)view.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(Lang.get("equipo", "ko_alinear_banquillo"));
				else
					((TextView)view.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).setText(Lang.get("alineacion", "MSG_error_titulares"));

				miInterfaz.setLayer(view);
			}
			else{
				conAt = new ConnectToServerAsyncTask();
				String post = "datos="+obtenerAlineacion();
				onceLoaded = new Runnable() {

					@Override
					public void run() {
						// The success dialog appears only when no server error was recorded;
						// closing it finishes the fragment.
						if (!isErrorManager()) {
							LayoutInflater inflater = LayoutInflater.from(getActivity());
							View v = inflater.inflate(R.layout.inc_dlg_alert_ok, null, false);
							((TextView)v.findViewById(R.id.inc_dlg_alert_texto)).setText(Lang.get("alineacion", "MSG_guardado_ok"));
							((ImageView)v.findViewById(R.id.inc_dlg_alert_ok_close)).setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									finishFrg();
								}
							});
							miInterfaz.setLayer(v);
						}
					}
				};
				conAt.execute(new Connect_Holder("guardar_alineacion.php", post,
						Connect_Holder.MODE_ACTIVITY, null, onceLoaded));
			}			
		}
	};
	
	/**
	 * Opens a dialog whose only action is closing itself by removing the top layer.
	 */
	private OnClickListener oclCargarTactics = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View vDlg = inflater.inflate(R.layout.inc_dlg_tactics, null, false);
			
			ImageView ivDlgClose = (ImageView)vDlg.findViewById(R.id.plusx_bot_close);
			ivDlgClose.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					miInterfaz.removeLastLayer();
					
				}
			});
			miInterfaz.setLayer(vDlg);
			
		}
	};
	

	
	/**
	 * For starters the checks run in order and the first failure decides: 11 players in total,
	 * exactly 1 keeper, 3 to 5 defenders, 3 to 5 midfielders and 1 to 3 forwards. So 1-4-4-2
	 * passes, while 1-2-5-3 totals 11 but fails on defenders. It also swaps the validation icon,
	 * which is why card taps call it and ignore the result.
	 */
	private boolean validarTitulares(){
		boolean valida = true;
		
		if (!banquillo){
			if (!(porteros+defensas+medios+delanteros == 11))
				valida = false;
			else if (!(porteros == 1))
				valida = false;
			else if (!(defensas >= 3 && defensas <=5))
				valida = false;
			else if (!(medios >= 3 && medios <=5))
				valida = false;
			else if (!(delanteros >= 1 && delanteros <=3))
				valida = false;
		}
		else{
			// The bench has only a ceiling of six and no minimum, so an empty bench passes.
			if (porteros+defensas+medios+delanteros > 6) valida = false;
		}
		
		
		if (valida){
			((ImageView)getView().findViewById(R.id.alinear_modificar_once_iv_tactics_validar)).setImageResource(R.drawable.button_tactics_ok);
		}
		else{
			((ImageView)getView().findViewById(R.id.alinear_modificar_once_iv_tactics_validar)).setImageResource(R.drawable.button_tactics_ko);
		}
				
		return valida;
	}

	/**
	 * JSONObject.accumulate stores the first value under a key as a single number and turns the
	 * key into an array from the second value on, so a key with one id is not an array.
	 */
	private String obtenerAlineacion(){
		JSONObject jAlineacion = new JSONObject();
		ArrayList<Jugador> lJ = new ArrayList<Jugador>(  listaM.values()  );
		Jugador tmp;
		ArrayList<Jugador> lTmp = new ArrayList<Jugador>();
		int totalJugadores = lastReceivedData.optJSONObject("datos")
				.optJSONArray("jugadores").length();
		// Re-reads the JSON for players whose convocado value matches the mode: 1 on the bench
		// screen, 0 otherwise.
		for (int i = 0; i < totalJugadores; i++) {
			tmp = new Jugador(lastReceivedData.optJSONObject("datos")
					.optJSONArray("jugadores").optJSONObject(i));
			if (banquillo){
				if (tmp.getConvocado() == 1){	
					tmp.setSelected((banquillo)?tmp.getConvocado()==2:tmp.getConvocado()==1);
					lTmp.add(tmp);
				}
			}
			else{
				if (tmp.getConvocado() == 0){			
					tmp.setSelected((banquillo)?tmp.getConvocado()==2:tmp.getConvocado()==1);					
					lTmp.add(tmp);
				}
			}
		}
		// On the bench screen listaM already excludes starters (convocado 1), so its players split
		// into banquillo or sin_usar. The starters from the JSON are then sent unchanged under
		// alineados.
		if (banquillo){
			try{
				for (Jugador j: lJ){
					jAlineacion.accumulate(((j.isSelected()?"banquillo":"sin_usar")), j.getIdUserJugadores());			
				}
				for (Jugador j: lTmp){
					jAlineacion.accumulate("alineados",j.getIdUserJugadores());
				}
				
			} catch (JSONException e){}
		}
		else{
			try{
				// Selected players become starters; an unselected player whose convocado is 2
				// stays on the bench, and any other goes to sin_usar.
				for (Jugador j: lJ){
					if (j.isSelected())
						jAlineacion.accumulate("alineados", j.getIdUserJugadores());
					else if (j.getConvocado() == 2)
						jAlineacion.accumulate("banquillo", j.getIdUserJugadores());
					else
						jAlineacion.accumulate("sin_usar", j.getIdUserJugadores());
				}
			}catch (JSONException e){}
		}
	
		
		
		return jAlineacion.toString();
	}

	/**
	 * With seleccion false, adds every JSON starter (or substitute on the bench screen) to the
	 * counters without resetting them. With seleccion true, moves one player's position count by
	 * one according to his new selected state, so it must run after the toggle. For example,
	 * selecting a defender takes defensas from 4 to 5, and deselecting him brings it back to 4.
	 */
	private void cargarNumJugadores(boolean seleccion, int numJugador) {
		
		int totalJugadores = lastReceivedData.optJSONObject("datos").optJSONArray("jugadores").length();
		Jugador tmp;

		if (!seleccion) {
			for (int i = 0; i < totalJugadores; i++) {
				tmp = new Jugador(lastReceivedData.optJSONObject("datos")
						.optJSONArray("jugadores").optJSONObject(i));
				if (!banquillo){
					if (tmp.isTitular()) {
					switch (tmp.getPosicion()) {
					case 1:
						porteros ++;
						break;
					case 2:
						defensas ++;
						break;
					case 3:
						medios ++;
						break;
					case 4:
						delanteros ++;
						break;
					// Positions outside 1..4 are not counted.
					default:
						break;
					}
				}
				}
				 else{  //banquillo
					 if (tmp.isSuplente()){ 
						 
							switch (tmp.getPosicion()) {
							case 1:
								porteros ++;
								break;
							case 2:
								defensas ++;
								break;
							case 3:
								medios ++;
								break;
							case 4:
								delanteros ++;
								break;
							default:
								break;
							}
					 }
				 }
			}
		} else {

			// An id missing from listaM leaves the counts unchanged, but the labels below are
			// still redrawn.
			tmp = listaM.get(numJugador);
			if (tmp!=null){

				if (tmp.isSelected()){
					switch (tmp.getPosicion()) {
					case 1:
						porteros ++;
						break;
					case 2:
						defensas ++;
						break;
					case 3:
						medios ++;
						break;
					case 4:
						delanteros ++;
						break;
					default:
						break;
					}
				}
				else{
					switch (tmp.getPosicion()) {
					case 1:
						porteros --;
						break;
					case 2:
						defensas --;
						break;
					case 3:
						medios --;
						break;
					case 4:
						delanteros --;
						break;
					default:
						break;
					}
				}
			}
		}
		
		((TextView) this.getView().findViewById(R.id.alinear_modificar_once_filtro_1))
		.setText("x" + porteros);
		((TextView) this.getView().findViewById(R.id.alinear_modificar_once_filtro_2))
		.setText("x" + defensas);
		((TextView) this.getView().findViewById(R.id.alinear_modificar_once_filtro_3))
		.setText("x" + medios);
		((TextView) this.getView().findViewById(R.id.alinear_modificar_once_filtro_4))
		.setText("x" + delanteros);
		
	}
	private void cargarTextosAlinearModificarOnce() {		
		((TextView) this.getView().findViewById(R.id.inc_cabecera_2_tv_atras))
				.setText(Lang.get("comun", "atras"));
		((TextView) this.getView().findViewById(R.id.inc_cabecera_2_txt_nivel))
				.setText(Lang.get("comun", "nivel"));
		// The section title names the bench or the lineup, depending on the mode.
		if (banquillo)
		((TextView) this.getView().findViewById(R.id.inc_cabecera_2_txt_seccion))
				.setText(Lang.get("comun", "banquillo"));
		else
			((TextView) this.getView().findViewById(R.id.inc_cabecera_2_txt_seccion))
			.setText(Lang.get("menu", "alinear"));
	}
	
	  /**
	   * The tapped view is the card root, and the player id comes from the tag that getView put on
	   * its team TextView. The order is: flip the selection, adjust the counter, recolor the card,
	   * then refresh the validity icon.
	   */
	  private OnClickListener oclSelUnselCarta = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            int ptrId = (Integer) ((TextView)v.findViewById(R.id.item_carta_peq_equipo)).getTag();
	            listaM.get(ptrId).setSelected(!listaM.get(ptrId).isSelected());
	            cargarNumJugadores(true, ptrId);
	            
	            ((RelativeLayout) v).setBackgroundResource(listaM.get(ptrId).isSelected()
	                    ? R.drawable.card_selected : R.drawable.back_card);
	            
	            validarTitulares();
	        }
	    };
	/**
	 * On the first call each JSON player is added with his initial selection: convocado 2 on the
	 * bench screen, convocado 1 otherwise. Bench mode skips starters (convocado 1) entirely, so
	 * they cannot be picked as substitutes.
	 */
	private void populateList() {
		Jugador tmp;
		if (firstTime) {
		
			int totalJugadores = lastReceivedData.optJSONObject("datos")
					.optJSONArray("jugadores").length();
			for (int i = 0; i < totalJugadores; i++){
				tmp = new Jugador(lastReceivedData.optJSONObject("datos")
						.optJSONArray("jugadores").optJSONObject(i));
				if (banquillo && tmp.getConvocado() == 1) continue;
				tmp.setSelected((banquillo)?tmp.getConvocado()==2:tmp.getConvocado()==1);
				listaM.put(tmp.getIdUserJugadores(), tmp);
			}
		}

		listaMostrar.clear();
		
		ArrayList<Jugador> jugadoresL = new ArrayList<Jugador>(
				listaM.values());
		
		for (Jugador j: jugadoresL){

			// Because this is an else-if chain, each player is added at most once, and players
			// with a position outside 1..4 never appear.
			if (filtros[0] && j.getPosicion() == 1){ // Portero
				listaMostrar.add(j);
			}
			else if (filtros[1] && j.getPosicion() == 2){ // Defensa
				listaMostrar.add(j);
			}
			else if (filtros[2] && j.getPosicion() == 3){ // Medio
				listaMostrar.add(j);
			}
			else if (filtros[3] && j.getPosicion() == 4){ // Delantero
				listaMostrar.add(j);
			}
			
		}
		
		// Only the temporary copy is emptied; listaM keeps its players.
		jugadoresL.clear();
		adapter.notifyDataSetChanged();
		firstTime = false;
	}
		
	
	/**
	 * Draws listaMostrar as player cards, reusing rows through a ViewHolder.
	 */
	private class SeccionAdapter extends BaseAdapter {
		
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

		/**
		 * Empties the shared display list itself, so getCount returns 0 until populateList refills
		 * it.
		 */
		public void clear() {
			listaMostrar.clear();
		}

		@Override
		public int getCount() {
			return listaMostrar.size();
		}

		@Override
		public Jugador getItem(int position) {
			return listaMostrar.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id comes from getId, while selection and clicks use getIdUserJugadores.
			return listaMostrar.get(position).getId();
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			Jugador jg = listaMostrar.get(pos);
			ViewHolder vh;
			// A new row is inflated only when no recycled view is passed in; otherwise its holder
			// is read back from the tag.
			if (view == null) {
				LayoutInflater inflate = LayoutInflater
						.from(getActivity());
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
			}
			else {
				vh = (ViewHolder)view.getTag();
			}
			vh.rlRaiz.setBackgroundResource(jg.isSelected()?R.drawable.card_selected:R.drawable.back_card);
			// Tags are reset on every bind because rows are recycled; the click handler reads the
			// id from tv_equipo, so a tap acts on the player currently shown.
			vh.tv_nombre.setTag(pos);
			vh.tv_equipo.setTag(jg.getIdUserJugadores());
			vh.rlRaiz.setOnClickListener(oclSelUnselCarta);
			
			
			
			vh.tv_nombre.setText(jg.getNombre());
			vh.tv_equipo.setText(jg.getEquipoReal());
			Functions.pintarEstrellas(false, jg.getEstrellas(),vh.llEstrellas);
			Functions.pintarPosicion(jg.getPosicion(), vh.iv_posicion);
			vh.tv_ataque.setText(jg.getAtaque()+"");
			vh.tv_defensa.setText(jg.getDefensa()+"");
			vh.tv_musculacion.setText(jg.getEf()+"");
			Animation anim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.fade_in);
			// Keepers get a "pt_" prefix on the team parameter, so a different image set is
			// requested for them.
			ImageDownloader.setCaraCamiseta(vh.iv_cara, vh.iv_camiseta, jg.getIdJugador()+"", (jg.getPosicion() == 1?"pt_":"") + Config.config_id_equipo_master, jg.getIdEquipoReal(), anim);
			
			
			return view;
		}
	}
	
	public void onDestroyView() {
		super.onDestroyView();
		
		// When the view is torn down, the latest receivedData is handed to idr.refreshFrg.
		idr.refreshFrg(receivedData);
	}
	

	


}
