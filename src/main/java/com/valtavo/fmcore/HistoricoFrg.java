/*
 * Shows the player's challenge history fetched from the server as a list, with three tabs that
 * filter it, a button that clears it, and a rematch button on some rows. onActivityCreated sets up
 * the list and sends the "historico=1" request; its callback, onceLoaded, fills the adapter from
 * receivedData and only then attaches the tab and clear listeners. Each tab sets tipo and calls
 * populateList, which rebuilds the adapter from the cached response; SeccionAdapter.add applies
 * the tipo filter by id_mensaje range. A rematch click runs PartidoManager, which posts the row's
 * link, shows a processing overlay and moves to ResultadoFrg when the reply is accepted.
 */
package com.valtavo.fmcore;

import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Connect_Holder;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Database;
import com.valtavo.utils.Functions;
import com.valtavo.utils.JSON;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoricoFrg extends CommonFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		// The second argument opens a timed event. onStop closes it with a name built the same
		// way, so the two strings must stay identical.
		FlurryAgent.logEvent("Activity: " + this.getClass().getName(), true);

	}

	@Override
	public void onStart() {
		// required details--
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		// optional params
		FlurryAgent.setContinueSessionMillis(30000L);
		// A session started again within 30 seconds of the last one ending continues that session
		// instead of opening a new one.
		FlurryAgent.setCaptureUncaughtExceptions(true);

		try {
			// Any failure to start the analytics session is only printed, so super.onStart still
			// runs.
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

	/**
	 * Created in onActivityCreated. populateList dereferences it, so populateList must not run
	 * before that point.
	 */
	private SeccionAdapter adapter = null;
	/**
	 * Filter for the list: 0 for all rows, 1 for received (id_mensaje 18–20), 2 for sent
	 * (id_mensaje 15–17). SeccionAdapter.add reads it while adding rows, so it must be set before
	 * populateList is called.
	 */
	private int tipo = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.historico, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The tab and clear listeners are attached only inside this callback, so those buttons do
		// nothing until the first history response has been handled.
		onceLoaded = new Runnable() {

			@Override
			public void run() {
				Functions.myLog("Hemos recibido datos buenos del servidor");
				populateList();
				cargarMetodos();
			}

		};

		cargarTextosHistoricoFrg();

		((ListView) getView().findViewById(R.id.lista_historico)).setLayoutAnimation(new LayoutAnimationController(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)));
		adapter = new SeccionAdapter();
		((ListView) getView().findViewById(R.id.lista_historico)).setAdapter(adapter);

		((TextView) getView().findViewById(R.id.historico_tv_todos)).setBackgroundResource(R.drawable.button_historico_on);
		((TextView) getView().findViewById(R.id.historico_tv_recibidos)).setBackgroundResource(R.drawable.button_historico_off);
		((TextView) getView().findViewById(R.id.historico_tv_enviados)).setBackgroundResource(R.drawable.button_historico_off);

		conAt = new ConnectToServerAsyncTask();
		// onceLoaded goes along as the callback, so populating the list and wiring the buttons
		// wait for this request.
		conAt.execute(new Connect_Holder("retos.php", "historico=1", Connect_Holder.MODE_ACTIVITY, null, onceLoaded));

	}

	/**
	 * Each tab highlights itself, dims the other two, stores its filter in tipo and rebuilds the
	 * list from the data already held. No new request is sent.
	 */
	private void cargarMetodos() {

		((TextView) getView().findViewById(R.id.historico_tv_todos)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) getView().findViewById(R.id.historico_tv_todos)).setBackgroundResource(R.drawable.button_historico_on);
				((TextView) getView().findViewById(R.id.historico_tv_recibidos)).setBackgroundResource(R.drawable.button_historico_off);
				((TextView) getView().findViewById(R.id.historico_tv_enviados)).setBackgroundResource(R.drawable.button_historico_off);
				tipo = 0;
				populateList();
			}
		});

		((TextView) getView().findViewById(R.id.historico_tv_recibidos)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) getView().findViewById(R.id.historico_tv_recibidos)).setBackgroundResource(R.drawable.button_historico_on);
				((TextView) getView().findViewById(R.id.historico_tv_todos)).setBackgroundResource(R.drawable.button_historico_off);
				((TextView) getView().findViewById(R.id.historico_tv_enviados)).setBackgroundResource(R.drawable.button_historico_off);
				tipo = 1;
				populateList();
			}
		});

		((TextView) getView().findViewById(R.id.historico_tv_enviados)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) getView().findViewById(R.id.historico_tv_enviados)).setBackgroundResource(R.drawable.button_historico_on);
				((TextView) getView().findViewById(R.id.historico_tv_recibidos)).setBackgroundResource(R.drawable.button_historico_off);
				((TextView) getView().findViewById(R.id.historico_tv_todos)).setBackgroundResource(R.drawable.button_historico_off);
				tipo = 2;
				populateList();
			}
		});

		((TextView) getView().findViewById(R.id.historico_tv_vaciar)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the delete request, the list is rebuilt from whatever receivedData holds
				// at that point.
				Runnable borrarRun = new Runnable() {
					@Override
					public void run() {
						populateList();
					}
				};
				new ConnectToServerAsyncTask().execute(new Connect_Holder("retos.php", "borrar_mensajes=1", Connect_Holder.MODE_ACTIVITY, null, borrarRun));
			}
		});

	}

	private void cargarTextosHistoricoFrg() {
		((TextView) getView().findViewById(R.id.inc_cabecera_2_tv_atras)).setText(Lang.get("comun", "atras"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_seccion)).setText(Lang.get("menu", "reto"));
		((TextView) getView().findViewById(R.id.inc_cabecera_2_txt_nivel)).setText(Lang.get("comun", "nivel"));

		((TextView) getView().findViewById(R.id.historico_tv_todos)).setText(Lang.get("comun", "tit_todos"));
		((TextView) getView().findViewById(R.id.historico_tv_recibidos)).setText(Lang.get("retos", "recibidos"));
		((TextView) getView().findViewById(R.id.historico_tv_enviados)).setText(Lang.get("retos", "enviados"));
		((TextView) getView().findViewById(R.id.historico_tv_vaciar)).setText(Lang.get("mi_cuenta", "borrar_part"));
	}

	/**
	 * The adapter is cleared first, so the list shows empty when there is no response, no "datos"
	 * object or no "historico" array. For example, a response of {"datos":{}} leaves zero rows.
	 */
	private void populateList() {

		adapter.clear();
		adapter.notifyDataSetChanged();

		if (receivedData != null && receivedData.optJSONObject("datos") != null) {

			JSONArray array = receivedData.optJSONObject("datos").optJSONArray("historico");
			if (array == null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
			} else {
				adapter.clear();
				adapter.add(array);
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Takes a row's rematch link as its only parameter. It posts it as a rematch request, shows a
	 * processing overlay while the request runs, and handles the reply on the UI thread after a
	 * further delay.
	 */
	private class PartidoManager extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... param) {

			String datosEquipo = param[0];

			//Preparamos los datos a enviar...
			String post = "lanzar_revancha=" + datosEquipo;
			String miTicket = Config.ticket;
			Functions.myLog("CA.java Mi ticket: " + miTicket);
			// post is never null after the concatenation above, so a non-empty ticket is always
			// appended as "&ticket=". With link X and ticket T the body becomes
			// "lanzar_revancha=X&ticket=T". An empty ticket adds nothing.
			post += miTicket.length() == 0 ? "" : post == null ? "ticket=" + miTicket : "&ticket=" + miTicket;

			//Enviamos los datos
			JSONObject jObj = JSON.connect("retos.php", post == null ? "" : post);
			// The session is refreshed only when the reply has a non-null "session". Its timestamp
			// is stored in whole seconds, for example 1700000000123 ms becomes "1700000000".
			if (jObj != null && !jObj.isNull("session")) {

				Database.db.session_Update(jObj.optJSONObject("session"));
				Database.db.setVarSession("session_ts", "" + System.currentTimeMillis() / 1000);
			}
			return jObj;
		}

		@Override
		protected void onPreExecute() {
			// Builds the overlay. A rotating ball moves along a path, and a player image is hidden
			// once its own animation ends.
			LayoutInflater inflate = LayoutInflater.from(getActivity());
			View v = inflate.inflate(R.layout.procesando, null, false);
			miInterfaz.setCloseLayer();

			((TextView) v.findViewById(R.id.procesando_tv_texto)).setText(Lang.get("enfrentamientos", "txt_anim"));

			ImageView iv = (ImageView) v.findViewById(R.id.procesando_iv_anim_ball);
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.translation_ball);

			iv.setBackgroundResource(R.drawable.rotate_ball);
			AnimationDrawable ad = (AnimationDrawable) iv.getBackground();

			// AnimationDrawable is a Runnable whose run starts the frames. Posting it defers the
			// start until the view has been attached.
			iv.post(ad);
			iv.setAnimation(animation);

			final ImageView ivPlayer = (ImageView) v.findViewById(R.id.procesando_iv_anim_player);

			Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.translation);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ivPlayer.setVisibility(View.GONE);
				}
			});
			ivPlayer.setAnimation(a);

			miInterfaz.setLayer(v);
		}

		@Override
		protected void onPostExecute(final JSONObject result) {

			// All handling of the reply waits 1000 ms, so the overlay stays up for at least a
			// second after the request finishes.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// With no reply, the overlay is removed and the connection error dialog is
					// shown unless the fragment is being removed. Every session value except the
					// user id is cleared.
					if (result == null) {
						miInterfaz.removeLastLayer();
						lastReceivedData = null;
						if (!isRemoving()) {
							try {
								miInterfaz.myShowDialog(DLG_ERROR_CONEXION);
							} catch (Exception e) {
							}
						}

						Database.db.session_ClearExceptUserID();

					} else {

						runAfterError = null;

						// receivedData is switched to the rematch reply for the session fields and
						// the errorManager call. It is restored right after errorManager, so
						// populateList keeps reading the history response.
						JSONObject datosPrevios = receivedData;

						receivedData = result;

						lastReceivedData = result;
						//Hemos recibido datos correctos.

						if (!isCancelled() && lastReceivedData != null) {
							// A reply without "usuario" throws here. The exception is swallowed,
							// which skips both the session fields and the header update.
							try {
								Database.db.setVarSession("energia", receivedData.optJSONObject("usuario").optString("energia"));
								Database.db.setVarSession("last_update", receivedData.optJSONObject("usuario").optString("last_update"));
								Database.db.setVarSession("energia_maxima", receivedData.optJSONObject("usuario").optString("energia_maxima"));
								Database.db.setVarSession("countdown", receivedData.optJSONObject("usuario").optString("countdown"));

								actualizarCabecera(lastReceivedData.optJSONObject("usuario"));

							} catch (Exception e) {
							}
						}

						boolean algoMal = errorManager();
						receivedData = datosPrevios;

						// When errorManager reports a problem, layer 0 is removed. Otherwise the
						// fragment changes to the result screen, and the overlay is removed a
						// second later.
						if (algoMal) {
							miInterfaz.removeLayerN(0);
						} else {

							subirNivel();

							Functions.myLog("SALTAMOS A LA PANTALLA DE RESULTADO");
							miInterfaz.cambiarDeFragment(new ResultadoFrg());
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									miInterfaz.removeLastLayer();
								}
							}, 1000);
						}
					}
				}
			}, 1000);

		}

		@Override
		protected void onCancelled() {

		}

	}

	/**
	 * Holds only the rows that pass the tipo filter in force when add ran. Changing the filter
	 * therefore needs a clear followed by a new add, which is what populateList does.
	 */
	private class SeccionAdapter extends BaseAdapter {

		/**
		 * Caches a row's child views in the view's tag, so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView	item_retofrg_historico_fila_tv_desc;
			TextView	item_retofrg_historico_fila_tv_presupuesto;
			TextView	item_retofrg_historico_fila_tv_exp;
			TextView	item_retofrg_historico_fila_tv_revancha;
			LinearLayout item_retofrg_historico_fila_fondo;
		}

		/**
		 * One history entry parsed from the server's JSON. datosEquipo holds the "enlace" value
		 * that is sent when a rematch is requested.
		 */
		private class Holder {

			int		id;
			String	desc;
			int		id_mensaje;
			String	titulo;
			String	datosEquipo;
			String	presupuesto;
			int		exp;

		}

		private ArrayList<Holder>	list;

		public SeccionAdapter() {
			list = new ArrayList<Holder>();
		}

		public void clear() {
			list.clear();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Holder getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the server's "id", which is 0 when that key is absent.
			return list.get(position).id;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {

			final Holder h = list.get(pos);
			ViewHolder vh;

	        if (view == null) {

	            LayoutInflater inflate = LayoutInflater.from(getActivity());
	            view = inflate.inflate(R.layout.item_retofrg_historico_fila, parent, false);

	            vh = new ViewHolder();
	            vh.item_retofrg_historico_fila_tv_desc = (TextView) view.findViewById(R.id.item_retofrg_historico_fila_tv_desc);
	            vh.item_retofrg_historico_fila_tv_presupuesto = (TextView) view.findViewById(R.id.item_retofrg_historico_fila_tv_presupuesto);
	            vh.item_retofrg_historico_fila_tv_exp = (TextView) view.findViewById(R.id.item_retofrg_historico_fila_tv_exp);
	            vh.item_retofrg_historico_fila_tv_revancha = (TextView) view.findViewById(R.id.item_retofrg_historico_fila_tv_revancha);
	            vh.item_retofrg_historico_fila_fondo = (LinearLayout) view.findViewById(R.id.item_retofrg_historico_fila_fondo);

	            view.setTag(vh);
	        } else {
	            vh = (ViewHolder) view.getTag();
	        }

	        // The description is rendered as HTML markup, not shown as plain text.
	        vh.item_retofrg_historico_fila_tv_desc.setText(Html.fromHtml(h.desc));
	        vh.item_retofrg_historico_fila_tv_presupuesto.setText(h.presupuesto);
	        // The int is turned into a String because setText(int) would treat the number as a
	        // resource id.
	        vh.item_retofrg_historico_fila_tv_exp.setText(h.exp+"");

	        // Rows with id_mensaje 18–20 get the received background and a rematch button. The
	        // listener is set again on every bind so that a recycled view captures this row's link
	        // and not the link of the row it showed before.
	        if (18 <= h.id_mensaje && h.id_mensaje <= 20) {
				vh.item_retofrg_historico_fila_fondo.setBackgroundResource(R.drawable.back_retorecibido);
				vh.item_retofrg_historico_fila_tv_revancha.setVisibility(View.VISIBLE);
				vh.item_retofrg_historico_fila_tv_revancha.setText(Lang.get("comun", "revancha"));
				vh.item_retofrg_historico_fila_tv_revancha.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PartidoManager revanchaAT = new PartidoManager();
						revanchaAT.execute(h.datosEquipo);
					}
				});
			} else {
				// The button is hidden explicitly because a recycled view may still have it
				// visible from a received row.
				vh.item_retofrg_historico_fila_tv_revancha.setVisibility(View.GONE);
				vh.item_retofrg_historico_fila_fondo.setBackgroundResource(R.drawable.back_retoenviado);
			}

	        return view;
		}

		/**
		 * Reads only the first inner array of root, so the expected shape is [[item, item, ...]].
		 * Each item's "parametros" array supplies the budget at index 2 and the experience at
		 * index 3. Missing entries there give "" and 0.
		 */
		public void add(JSONArray root) {

			if (root != null && root.optJSONArray(0) != null) {

				for (int i = 0; i < root.optJSONArray(0).length(); i++) {

					JSONObject item = root.optJSONArray(0).optJSONObject(i);

					Holder h = new Holder();
					h.id = item.optInt("id");
					h.desc = item.optString("desc");
					h.id_mensaje = item.optInt("id_mensaje");
					h.titulo = item.optString("titulo");
					h.datosEquipo = item.optString("enlace");
					h.presupuesto = item.optJSONArray("parametros").optString(2);
					h.exp = item.optJSONArray("parametros").optInt(3);

					// With tipo 2, only rows with id_mensaje 15–17 are kept. Any value other than
					// 0 or 2 falls to the last branch and keeps 18–20; an id_mensaje of 16, for
					// example, appears only under "all" and "sent".
					if (tipo == 0) {
						list.add(h);
					} else if (tipo == 2) {
						if (15 <= h.id_mensaje && h.id_mensaje <= 17) {
							list.add(h);
						}
					} else {
						if (18 <= h.id_mensaje && h.id_mensaje <= 20) {
							list.add(h);
						}
					}
				}
			}

		}
	}
}
