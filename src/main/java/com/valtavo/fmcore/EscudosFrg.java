/*
 * Shows a purchase screen for escudos. Once the server call for comprar_escudos.php returns,
 * receivedData drives a dialog layer with the user's balance and a list of offers. Each offer row
 * opens a payment-method layer, which leads either to the in-app billing service, using the static
 * BILLING_CATALOG built alongside the list, or to a PayPal checkout page in the browser.
 * EscudosPurchaseObserver receives billing callbacks, reports accepted purchase requests to the
 * server and refreshes the header. Billing objects are created in onActivityCreated and released
 * in onDestroyView, while Flurry sessions bracket onStart and onStop.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.billing.BillingService;
import com.valtavo.billing.BillingService.RequestPurchase;
import com.valtavo.billing.BillingService.RestoreTransactions;
import com.valtavo.billing.Consts;
import com.valtavo.billing.Consts.Managed;
import com.valtavo.billing.Consts.PurchaseState;
import com.valtavo.billing.Consts.ResponseCode;
import com.valtavo.billing.PurchaseDatabase;
import com.valtavo.billing.PurchaseObserver;
import com.valtavo.billing.ResponseHandler;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Base64;
import com.valtavo.utils.Database;
import com.valtavo.utils.Functions;
import com.valtavo.utils.NetUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EscudosFrg extends CommonFragment {
    /**
     * Product value that marks the extra row which calls miInterfaz.openTapjoy instead of starting
     * a payment.
     */
    private static final String TAPJOY = "tapjoy";	
	
	/**
	 * Records whether in-app billing is available. It is set first in cargarMetodos and again by
	 * the observer's onBillingSupported callback.
	 */
	private boolean inAppBilling = false;


	private SeccionAdapter 							adapter;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: "+getClass().getName(), true);
	}
	
	@Override
	public void onStart() {
		//startFlurry
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		// Keeps the Flurry session alive for 30000 ms (30 s) after a stop, so a quick stop and
		// restart continues the same session.
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// A failure to start the session is printed and swallowed, so analytics cannot stop the
		// fragment from starting.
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
		// Closes the timed event begun in onCreate under the same class-name key.
		FlurryAgent.endTimedEvent("Activity: "+getClass().getName());
        FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		// The returned view stays a placeholder; the visible screens are pushed through
		// miInterfaz.setLayer.
		return inflater.inflate(R.layout.vacio, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		miInterfaz.setConsumirAlVolver(); // Hacemos que este fragment consuma siempre el botón antes de que pueda hacerlo otro
		// This is handed to the async task through Connect_Holder. cargarDatosEscudos reads
		// receivedData, so it must run only after the reply arrives.
		onceLoaded = new Runnable() {
			public void run() {
				Functions.myLog("Hemos recibido datos buenos del servidor");
				
				cargarDatosEscudos();
			}
		};
		conAt = new ConnectToServerAsyncTask();
		conAt.execute(new Connect_Holder("comprar_escudos.php", null, 1, null, onceLoaded));
		
		cargarTextosEscudosFrg();
		
		// Billing setup runs while the request is in flight; the observer has to be registered
		// before any purchase is started from the list.
		cargarMetodos();
	}
	private void cargarMetodos() {
		// The observer is registered with ResponseHandler so billing callbacks reach it;
		// onDestroyView unregisters it and unbinds the service.
		mEscudosPurchaseObserver = new EscudosPurchaseObserver(handler);
		mBillingService = new BillingService();
		mBillingService.setContext(getActivity());
		mPurchaseDatabase = new PurchaseDatabase(getActivity());
		ResponseHandler.register(mEscudosPurchaseObserver);
		if (mBillingService.checkBillingSupported()) {
			inAppBilling = true;
		}
		else {
			inAppBilling = false;
		}
		
	}

	private void cargarTextosEscudosFrg() {
	}
	
	private void cargarDatosEscudos() {
		LayoutInflater inflate = LayoutInflater.from(getActivity());
		View v = inflate.inflate(R.layout.inc_dlg_comprar_escudos, null, false);
		
		((ImageView) v.findViewById(R.id.inc_dlg_comprar_escudos_close)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				miInterfaz.removeLastLayer();
			}
		});
		
		((TextView) v.findViewById(R.id.inc_dlg_comprar_escudos_comprar_mas)).setText(Lang.get("escudos", "compra_mas"));
		((TextView) v.findViewById(R.id.inc_dlg_comprar_escudos_tienes)).setText(Lang.get("comun", "tienes"));
		((TextView) v.findViewById(R.id.inc_dlg_comprar_escudos_tienes_x)).setText(receivedData.optJSONObject("usuario").optString("escudos"));
		
		ListView lv = (ListView) v.findViewById(R.id.inc_dlg_comprar_escudos_list);
		adapter = new SeccionAdapter();
		lv.setAdapter(adapter);
		
		// Filling the adapter also rebuilds BILLING_CATALOG, which the buy buttons index into.
		populateList();
		
		// Pushes the dialog as a new layer; its close button pops it again with removeLastLayer.
		miInterfaz.setLayer(v);
	}	
	
	private void populateList()
	{
	    // With no reply data the list stays empty and BILLING_CATALOG keeps its previous value.
	    if (receivedData != null)
	    {		
	    	adapter.add(receivedData.optJSONArray("datos"));
	    	adapter.notifyDataSetChanged();
	    }		
	}	

	

	/**
	 * Holds one Holder per visible row. Row 0 is the Tapjoy row when Config.config_tapjoy_abierto
	 * is set, and the remaining rows mirror the datos array in order.
	 */
	private class SeccionAdapter extends BaseAdapter {
		private ArrayList<Holder> lista = new ArrayList<Holder>();
		
		@Override
		public int getCount() {
			return lista.size();
		}

		@Override
		public Object getItem(int position) {
			return lista.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final Holder h = lista.get(position);
			ViewHolder vh;
			// Recycled rows reuse the TextViews cached in the view tag, avoiding repeated
			// findViewById calls.
			if (v == null) {
				vh = new ViewHolder();
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				v = inflate.inflate(R.layout.item_comprar_escudos, parent, false);
				
				vh.tv_cantidad = (TextView) v.findViewById(R.id.item_comprar_escudos_tv_cantidad);
				vh.tv_comprar = (TextView) v.findViewById(R.id.item_comprar_escudos_tv_comprar);
				vh.tv_coste = (TextView) v.findViewById(R.id.item_comprar_escudos_tv_coste);
				
				v.setTag(vh);
			} else {
				vh = (ViewHolder) v.getTag();
			}
			
			vh.tv_cantidad.setText(h.escudos + " " + Lang.get("comun", "escudos"));
			vh.tv_comprar.setText(Lang.get("comun", "comprar"));
			vh.tv_coste.setText(h.precio + "");
			
			// Listeners are set on every bind, not only on inflation, because a recycled view may
			// have shown a different row.
			if (h.product.equals(TAPJOY)) {
				vh.tv_comprar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						miInterfaz.openTapjoy(receivedData.optJSONObject("usuario").optInt("usu_id"));
					}
				});
			}
			else {
				// Converts the row position to the BILLING_CATALOG index by skipping the Tapjoy
				// row. With Tapjoy shown, row 2 maps to entry 1, which is datos index 1; without
				// it, row 2 maps to entry 2.
				if (Config.config_tapjoy_abierto) {
					h.id = position-1;
				}
				else {
					h.id = position;
				}
				
				vh.tv_comprar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setMetodoPago(h);
					}
				});
			}
			return v;
		}
		
		public void add(JSONArray datos) {
			// Replaces rather than appends, so repeated calls do not duplicate rows.
			lista.clear();

			if (Config.config_tapjoy_abierto) {
				Holder tapjoy = new Holder();
				tapjoy.escudos = "";
				tapjoy.precio = Lang.get("recompensa", "tit_propia2");
				tapjoy.product = TAPJOY;
	
				lista.add(tapjoy);
			}
			
			if (datos != null) {
				// The catalog is static and sized to datos only, so its indexes match the list
				// positions minus the optional Tapjoy row.
				BILLING_CATALOG = new CatalogEntry[datos.length()];
				
				for (int i = 0; i < datos.length(); i++) {
					final JSONObject j = datos.optJSONObject(i);
	
					final Holder h = new Holder();
					h.escudos = j.optString("escudos");
					h.precio = j.optString("precio");
					h.product = j.optString("product");
					
					// Each server offer is registered as unmanaged, with a payload carrying its
					// escudos and price for the billing request.
					BILLING_CATALOG[i] = new CatalogEntry(h.product, h.escudos, h.precio, Managed.UNMANAGED);
					
					lista.add(h);
				}
			}
		}
		
		private class Holder {
			String escudos;
			String precio;
			String product;
			
			int id; //Esta variable es la que nos sirve para saber unequivocamente que elemento es
		}

		private class ViewHolder {
			private TextView tv_cantidad;
			private TextView tv_comprar;
			private TextView tv_coste;
		}
	}	

	
	/**
	 * Builds the payment-method layer. Each method is wired only when its Config flag is on;
	 * otherwise its whole row is hidden.
	 */
	private void setMetodoPago(final SeccionAdapter.Holder h) {
		LayoutInflater inflate = LayoutInflater.from(getActivity());
		View v = inflate.inflate(R.layout.inc_dlg_selecciona_metodo_pago, null, false);
		
		((TextView) v.findViewById(R.id.inc_dlg_selecciona_metodo_pago_pasarela_sel_metodo)).setText(Lang.get("pasarela", "sel_metodo"));
		
		((ImageView) v.findViewById(R.id.inc_dlg_selecciona_metodo_pago_close)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				miInterfaz.removeLastLayer();
			}
		});

		if (Config.config_android_inappbilling) {
			((ImageView) v.findViewById(R.id.metp_google)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					comprarGoogleCheckout(h);
				}
			});
		}
		else {
			((RelativeLayout) v.findViewById(R.id.inc_dlg_selecciona_metodo_pago_rl_checkout)).setVisibility(View.GONE);
		}
		if (Config.config_paypal_abierto) {
			((ImageView) v.findViewById(R.id.metp_paypal)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					comprarPaypal(h);
				}
			});
		}
		else {
			((RelativeLayout) v.findViewById(R.id.inc_dlg_selecciona_metodo_pago_rl_paypal)).setVisibility(View.GONE);
		}
		
		miInterfaz.setLayer(v);
	}
	
	private void comprarPaypal(SeccionAdapter.Holder h) {

		// Builds the item description, which ends with a code made of the team id padded to two
		// digits plus the user id. For example, team 7 and user 345 give cod:07345, and team 12
		// gives cod:12345.
		String id = Lang.get("pasarela", "txt_comprar") + " "+h.escudos+" "+Lang.get("comun", "escudos")+" \""+getString(R.string.app_name)+"\" cod:"+(Config.config_id_equipo_master < 10 ? "0"+Config.config_id_equipo_master : Config.config_id_equipo_master + "")+receivedData.optJSONObject("usuario").optString("usu_id");

		String link;
		// Debuggable builds go to the PayPal sandbox and release builds to the live checkout. The
		// $$$, ### and @@@ markers are filled in below.
		if (Compatibility.debuggable) {
			link = "https://www.sandbox.paypal.com/cgi-bin/webscr"
					+ "?cmd=_xclick&business=sandbox-seller@shop.example"
				+ "&lc=ES"
				+ "&item_name=$$$"+ "&item_number=###"+ "&amount=@@@"
				+ "&currency_code=EUR" 
				+ "&button_subtype=services"
				+ "&no_note=1"
				+ "&bn=ExampleStudio";			
		}
		else {
			link = "https://www.paypal.com/cgi-bin/webscr"
					+ "?cmd=_xclick&business=payments@shop.example"
				+ "&lc=ES"
				+ "&item_name=$$$"+ "&item_number=###"+ "&amount=@@@"
				+ "&currency_code=EUR" 
				+ "&button_subtype=services"
				+ "&no_note=1"
				+ "&bn=ExampleStudio";	
		}
		
			// Only the description is URL-encoded; the catalog index from h.id and the price are
			// inserted as they are.
			link = link.replace("$$$", URLEncoder.encode(id));
			link = link.replace("###", h.id+"");
			link = link.replace("@@@", h.precio);
			
		// The notify URL points at the game server, which receives PayPal's payment notification
		// for this order.
		link = link + "&notify_url="+Config.gameURL+"paypal/ipn.php";
		Functions.myLog("PAYPAL", id);
		Functions.myLog("PAYPAL", link);
		
		// Hands the finished URL to whichever app handles VIEW intents, normally a browser.
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		startActivity(launchBrowser);
	}
	
	private void comprarGoogleCheckout(final SeccionAdapter.Holder h) 
	{
		try
		{
			// Stamps the payload with the current time as an order id. The shared catalog entry
			// itself is changed, so a later purchase of the same offer overwrites the earlier oid.
			BILLING_CATALOG[h.id].payload.put("oid", System.currentTimeMillis());
		}
		catch(JSONException e)
		{
			Functions.myLog("DEV", "Escudos.java: No hemos podido a\ufffdadir oid al payload en Checkout");
		}

		Functions.myLog("DEV", "Escudos.java: Payload enviado: " + Base64.encodeWebSafe(BILLING_CATALOG[h.id].payload.toString().getBytes(), false));

		try 
		{
			// Sends the payload JSON as web-safe Base64; onRequestPurchaseResponse decodes the
			// same form to recover oid, pvp and esc.
			mBillingService.requestPurchase(BILLING_CATALOG[h.id].sku, Base64.encodeWebSafe(BILLING_CATALOG[h.id].payload.toString().getBytes(), false));
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	
	private BillingService 				mBillingService;
	private EscudosPurchaseObserver 	mEscudosPurchaseObserver;
	private PurchaseDatabase 			mPurchaseDatabase;
	/**
	 * Shared by all instances and rebuilt by SeccionAdapter.add; it is indexed by Holder.id.
	 */
	private static CatalogEntry[] 		BILLING_CATALOG = null;
	private static class CatalogEntry {
        public String sku;
        public String escudos;
        public String precio;
        public Managed managed;
        public JSONObject payload;
        
		public CatalogEntry(String sku, String escudos, String precio, Managed managed) 
        {
            this.sku = sku;
            this.escudos = escudos;
            this.precio = precio;
            this.managed = managed;
            
            try 
            {
				// The payload starts as {"esc":escudos,"pvp":precio}, for example
				// {"esc":"100","pvp":"0.99"}; comprarGoogleCheckout later adds oid.
				this.payload = new JSONObject("{}");
				this.payload.put("esc", this.escudos+"");
				this.payload.put("pvp", this.precio+"");
			}
            catch (JSONException e) 
            {
				e.printStackTrace();
            }
        }		
        
		public CatalogEntry(String sku, String escudos, String precio, Managed managed, String payload) 
        {
            this.sku = sku;
            this.escudos = escudos;
            this.precio = precio;
            this.managed = managed;
            
            try 
            {
				// Parses a ready-made payload string; on bad JSON the error is printed and payload
				// stays null.
				this.payload = new JSONObject(payload);
			}
            catch (JSONException e) 
            {
				e.printStackTrace();
            }
        }		
    }	
	
	
	private class EscudosPurchaseObserver extends PurchaseObserver {

		public EscudosPurchaseObserver(Handler handler) {
			super(getActivity(), handler);
		}

		@Override
		public void onBillingSupported(boolean supported) 
		{
			if (supported) 
			{
				inAppBilling = true;
			} 
			else 
			{
				inAppBilling = false;
			}
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) 
		{
			// On a completed purchase the developer payload is decoded back to JSON, and the
			// header is refreshed only when that decoding succeeds.
			if (purchaseState == PurchaseState.PURCHASED) 
			{
				JSONObject j = null;
				if (developerPayload != null)
				{
					try 
					{
						j = new JSONObject(new String(Base64.decodeWebSafe(developerPayload)));
					}
					catch (Exception e) {

					}					
				}

				if (j != null) 
				{
					int cantidad = (j != null ?  j.optInt("esc", 0) : 0);
					
					actualizarCabecera(null);
				}
				
			}
			else if (purchaseState == PurchaseState.CANCELED) 
			{

			}
		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) 
		{
			Functions.myLog("DEV", "Escudos.java: responseCode=" + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK) 
			{
				try
				{
					String foid = "";
					String fpvp = "";
					String fesc = "";
					
					try
					{
						// A payload that fails to decode leaves oid, pvp and esc as empty strings,
						// and the report below is still sent with them.
						JSONObject j = new JSONObject(new String(Base64.decodeWebSafe(request.mDeveloperPayload)));
						foid = j.optString("oid");
						fpvp = j.optString("pvp");
						fesc = j.optString("esc");
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					final String oid = foid;
					final String pvp = fpvp;
					final String esc = fesc;
					
					// Posts the report to the message loop of the current thread, so it runs after
					// this callback returns.
					new Handler().post(new Runnable()
					{
						public void run()
						{
							// Tells the server about the accepted request, sending the order id,
							// price, escudos amount and the user_rm session value.
							NetUtils.doConnect("pagos_envio_android.php", "oid="+oid+"&pvp="+pvp+"&escudos="+esc+"&user_rm="+Database.db.getVarSession("user_rm"));
						}
					});
					
					Functions.myLog("PAGO", "oid="+oid+"&pvp="+pvp+"&escudos="+esc);
					
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (responseCode == ResponseCode.RESULT_USER_CANCELED) 
			{

			}
			else {

			}
		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
			// Marks in the default preferences that restored transactions have been received.
			if (responseCode == ResponseCode.RESULT_OK) 
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				Editor edit = prefs.edit();
				edit.putBoolean("db_initialized", true);
				edit.commit();
			}
		}
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops billing callbacks first, then closes the purchase database and unbinds the service
		// created in cargarMetodos.
		ResponseHandler.unregister(mEscudosPurchaseObserver);
		mPurchaseDatabase.close();
		mBillingService.unbind();
		
		// Refreshes the shared header with the last server reply as the screen goes away.
		idr.refreshCabecera(receivedData);
	}	
}
