/*
 * Shows the club bank screen, where the user sees the money kept in the bank and the money
 * available, and deposits or withdraws a typed amount or everything at once. Each request to
 * banco.php goes through ConnectToServerAsyncTask with a Runnable to run after the reply.
 * actualizarCabeceraBanco copies the two balances from the inherited receivedData into en_banco
 * and en_presupuesto and shows them. The two "all" buttons send those stored values, so they
 * depend on the last reply that was read.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.fmcore.plantillas.Layer;
import com.valtavo.utils.Functions;

public class BancoFrg extends CommonFragment {
	
	//Variables globales de la clase
	private int en_banco = 0;
	/**
	 * Last known bank balance and available money; both stay 0 until a reply with a datos object
	 * is read, so the "all" buttons send 0 before that.
	 */
	private int en_presupuesto = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// This timed event is closed in onStop by the same class-name string, so the two strings
		// must stay identical.
		FlurryAgent.logEvent("Activity: "+this.getClass().getName(), true);
	}
	
	@Override
	public void onStart() {
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
	    // A session restarted within 30 seconds of ending counts as the same Flurry session.
	    FlurryAgent.setContinueSessionMillis(30000);
	    FlurryAgent.setCaptureUncaughtExceptions(true);
	    // A failure to start the analytics session is only printed, so super.onStart still runs.
	    try{
	    	FlurryAgent.onStartSession(getActivity(), Config.FLURRY_API_KEY);
	    }catch(Exception ex){
	    	ex.printStackTrace();
	    }
	    
	    super.onStart();
	}
	
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Activity: "+this.getClass().getName());
	    FlurryAgent.onEndSession(getActivity());
	    super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bancofrg, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the initial banco.php request below, so the balances and the amount-field
		// handlers appear only once data is there.
		onceLoaded = new Runnable() {
			public void run() {
				Functions.myLog("BancoFrg.java: Hemos recibido datos buenos del servidor");
				cargarMetodos();
			}
		};
		
		conAt = new ConnectToServerAsyncTask();
		// The second argument is null here, where the deposit and withdraw calls pass meter= or
		// sacar=, so this request carries no amount.
		conAt.execute(new Connect_Holder("banco.php",
							null,
							Connect_Holder.MODE_ACTIVITY,
							null,
							onceLoaded));
		
		// Labels are filled and the four buttons wired at once, without waiting for the reply; the
		// amount fields get their input layer only when cargarMetodos runs from onceLoaded.
		cargarTextosBancoFrg();
		
		((TextView)getView().findViewById(R.id.bnk_btn_ingresar)).setOnClickListener(ingresarListener);
		((TextView)getView().findViewById(R.id.bnk_btn_retirar)).setOnClickListener(retirarListener);
		((TextView)getView().findViewById(R.id.bnk_btn_ingresar_todo)).setOnClickListener(ingresarTodoListener);
		((TextView)getView().findViewById(R.id.bnk_btn_retirar_todo)).setOnClickListener(retirarTodoListener);
	}
	
	private void cargarMetodos(){
		actualizarCabeceraBanco();
		
		//Gestionar EditText Ingresar
		((TextView)getView().findViewById(R.id.bnk_et_ingresar)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping an amount field opens a layer with a numeric keyboard for editing that
				// TextView; the layer is shown only if Layer returned a view.
				View capa = Layer.getViewEditText(getActivity(), miInterfaz, (TextView)v, InputType.TYPE_CLASS_NUMBER);
				if(capa!=null)
					miInterfaz.setLayer(capa);
			}
		});
		
		//Gestionar EditText Retirar
		((TextView)getView().findViewById(R.id.bnk_et_retirar)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View capa = Layer.getViewEditText(getActivity(), miInterfaz, (TextView)v, InputType.TYPE_CLASS_NUMBER);
				if(capa!=null)
					miInterfaz.setLayer(capa);
			}
		});
		
		
	}
	
	private void cargarTextosBancoFrg(){
		((TextView)getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("comun", "cab_banco"));
		((TextView)getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));
		((TextView)getView().findViewById(R.id.bnk_btn_ingresar)).setText(Lang.get("banco", "ingres"));
		((TextView)getView().findViewById(R.id.bnk_btn_ingresar_todo)).setText(Lang.get("banco", "ingresar_todo"));
		((TextView)getView().findViewById(R.id.bnk_btn_retirar_todo)).setText(Lang.get("banco", "retirar_todo"));
		((TextView)getView().findViewById(R.id.bnk_btn_retirar)).setText(Lang.get("banco", "ret_dine"));
		((TextView)getView().findViewById(R.id.banco_banco_dinero_disp)).setText(Lang.get("banco", "dinero_disp"));
		((TextView)getView().findViewById(R.id.banco_banco_dinero_banco)).setText(Lang.get("banco", "dinero_banco"));
		((TextView)getView().findViewById(R.id.banco_banco_sin_comision)).setText(Lang.get("banco", "sin_comision"));
		((TextView)getView().findViewById(R.id.banco_banco_comision_10)).setText(Lang.get("banco", "comision_10"));
		((TextView)getView().findViewById(R.id.banco_cantidad1)).setText(Lang.get("banco", "cant"));
		((TextView)getView().findViewById(R.id.banco_cantidad2)).setText(Lang.get("banco", "cant"));
		((TextView)getView().findViewById(R.id.banco_banco_ing_dinero)).setText(Lang.get("banco", "ingres"));
		((TextView)getView().findViewById(R.id.banco_banco_ret_dinero)).setText(Lang.get("banco", "ret_dine"));
		
		((TextView)getView().findViewById(R.id.bnk_tv_enbanco)).setText(Functions.formatearDinero(0));
		((TextView)getView().findViewById(R.id.bnk_tv_disponible)).setText(Functions.formatearDinero(0));
	}
	
	private void actualizarCabeceraBanco(){
		// Balances are read only when the reply has a datos object; otherwise the previous values
		// are kept and shown again. optInt gives 0 for a missing key, so a datos object without
		// cantidad_guardada shows 0 in the bank.
		if(receivedData.optJSONObject("datos") != null){
			en_banco = receivedData.optJSONObject("datos").optInt("cantidad_guardada");
			en_presupuesto = receivedData.optJSONObject("usuario").optInt("presupuesto");
		}
		
		// Any exception while writing the two labels, such as when the view is already gone, is
		// printed instead of thrown.
		try{
			((TextView)getView().findViewById(R.id.bnk_tv_enbanco)).setText(Functions.formatearDinero(en_banco));
			((TextView)getView().findViewById(R.id.bnk_tv_disponible)).setText(Functions.formatearDinero(en_presupuesto));
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Clears both amount fields after a request and moves focus to the content layout so that
	 * neither field keeps it; does nothing once the view has been destroyed.
	 */
	public void limpiarEditTexts(){
		if(getView() == null) return;
		((TextView)getView().findViewById(R.id.bnk_et_ingresar)).setText("");
		((TextView)getView().findViewById(R.id.bnk_et_retirar)).setText("");
		((LinearLayout)getView().findViewById(R.id.content)).requestFocus();
	}
	
	
	private OnClickListener ingresarListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			hideSoftKeyboard(v);
			// cantidad starts at Integer.MAX_VALUE and keeps that value if parsing fails, for
			// example on text outside the int range. An empty field is sent as meter=0, and "150"
			// is sent as meter=150.
			int cantidad= Integer.MAX_VALUE;
			try{
				String cad = ((TextView)getView().findViewById(R.id.bnk_et_ingresar)).getText().toString();
				if(cad==null || cad.equals(""))
					cad="0";
				cantidad = Integer.parseInt(cad);
			}catch(Exception ex){}
			
			// After the reply, the header is refreshed from the new data and the fields are
			// cleared.
			Runnable ingresarRun = new Runnable() {
				public void run() {
					actualizarCabeceraBanco();
					limpiarEditTexts();
				}
			};
			
			new ConnectToServerAsyncTask().execute(new Connect_Holder("banco.php",
					   			"meter="+cantidad,
					   			Connect_Holder.MODE_ACTIVITY,
					   			null,
					   			ingresarRun));
		}
	};
	
	private OnClickListener retirarListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			hideSoftKeyboard(v);
			// Same flow as ingresarListener, but it reads the withdraw field and sends sacar=, so
			// an empty field sends sacar=0.
			int cantidad= Integer.MAX_VALUE;
			try{
				String cad = ((TextView)getView().findViewById(R.id.bnk_et_retirar)).getText().toString();
				if(cad==null || cad.equals(""))
					cad="0";
				cantidad = Integer.parseInt(cad);
			}catch(Exception ex){}
			
			Runnable retirarRun = new Runnable() {
				public void run() {
					actualizarCabeceraBanco();
					limpiarEditTexts();
				}
			};
			
			new ConnectToServerAsyncTask().execute(new Connect_Holder("banco.php",
					   			"sacar="+cantidad,
					   			Connect_Holder.MODE_ACTIVITY,
					   			null,
					   			retirarRun));
		}
	};
	
	private OnClickListener ingresarTodoListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			hideSoftKeyboard(v);

			Runnable ingresarTodoRun = new Runnable() {
				public void run() {
					actualizarCabeceraBanco();
					limpiarEditTexts();
				}
			};
			
			// Deposits all available money by sending the stored en_presupuesto, the amount shown
			// in the available label, rather than a fresh value.
			new ConnectToServerAsyncTask().execute(new Connect_Holder("banco.php",
					   			"meter="+en_presupuesto,
					   			Connect_Holder.MODE_ACTIVITY,
					   			null,
					   			ingresarTodoRun));
		}
	};
	
	private OnClickListener retirarTodoListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			hideSoftKeyboard(v);

			Runnable retirarTodoRun = new Runnable() {
				public void run() {
					actualizarCabeceraBanco();
					limpiarEditTexts();
				}
			};
			
			// Withdraws the whole stored en_banco balance, as last read from a reply.
			new ConnectToServerAsyncTask().execute(new Connect_Holder("banco.php",
					"sacar="+en_banco,
					Connect_Holder.MODE_ACTIVITY,
					null,
					retirarTodoRun));
		}
	};
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Hides the soft keyboard when this screen's view is torn down.
		hideSoftKeyboard(getView());
	}
}
