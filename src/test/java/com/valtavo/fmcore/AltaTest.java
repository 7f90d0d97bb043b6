/*
 * Drives the new-player path end to end under Robolectric against the game server at
 * Config.gameURL. Each test starts Login_New on a fresh device id and steps through the screens by
 * tapping views and building each next started activity from its intent. Where one screen returns
 * a result to another, the test passes it on by hand with receiveResult. Afterwards preguntar
 * posts straight to the server to check what it stored. The squad statics are cleared before each
 * test, so candidate loads and signings from one test can't leak into the next.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Functions;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The new game: Facebook sign-in, account recovery, sign-up, the legal pages, the first squad and its search. */
public class AltaTest extends Partida {

	/**
	 * Sent both as the app's device id and as deviceuid in preguntar, so the server checks read
	 * the account the app just made.
	 */
	private static final String NUEVO = "dispositivo-nuevo";

	/** The squad being built lives in statics, which outlive a test. */
	@Before
	public void plantillaVacia() {
		ConfListaFrg_New.jugadores.clear();
		Arrays.fill(ConfListaFrg_New.numFichados, 0);
		ConfMenuFrg_New.presupuesto_comprado = 0;
		ConfBuscarFrg_New.ordenLista = 0;
	}

	/** A new device starts the app and stops at the login buttons. */
	private Login_New arrancarNuevo() {
		// Set before the activity is built, so the id is in place when Login_New starts.
		dispositivo(NUEVO);
		Login_New login = Robolectric.buildActivity(Login_New.class).setup().get();
		// setup() returns before the login screen's own loading ends, so the test waits until the
		// new-game button is shown.
		esperar(() -> login.findViewById(R.id.loginfrg_bt_nueva_partida).getVisibility() == View.VISIBLE);
		return login;
	}

	private static LoginName_New nuevaPartida(Login_New login) {
		pulsar(login, R.id.loginfrg_bt_nueva_partida);
		return siguiente(login, LoginName_New.class);
	}

	/** Signs in with the Facebook stand-in, which has no team yet: the squad set-up opens. */
	private ConfMenuFrg_New plantillaNueva(Login_New login) {
		pulsar(login, R.id.loginfrg_bt_fb_connect);
		ConfMenuFrg_New conf = siguiente(login, ConfMenuFrg_New.class);
		// The option buttons get their listeners only once the set-up screen is ready, and a tap
		// before that would do nothing.
		esperar(() -> conf.findViewById(R.id.conf_menufrg_ll_jugarya).hasOnClickListeners());
		return conf;
	}

	/** The squad is made: the congratulation's OK reaches the game and closes the login. */
	private void jugar(Login_New login, ConfMenuFrg_New conf) throws Exception {
		esperar(() -> conf.findViewById(R.id.loginfrg_alert).getVisibility() == View.VISIBLE);
		assertEquals(Lang.get("MSG_crear", "MSG_campeo_ok"), texto(conf, R.id.inc_dlg_alert_felicidades_texto));
		pulsar(conf, R.id.inc_dlg_alert_felicidades_tv_aceptar);
		MainMenu menu = siguiente(conf, MainMenu.class);
		// The set-up screen ends with RESULT_OK; passing that on to the login must make the login
		// finish, so only the game stays open.
		assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
		shadowOf(login).receiveResult(new Intent(login, ConfMenuFrg_New.class), Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		// The header budget is filled from a server answer, so the test waits until the field
		// holds text.
		esperar(() -> menu.findViewById(R.id.inc_cabecera_1_tv_presupuesto) != null
				&& texto(menu, R.id.inc_cabecera_1_tv_presupuesto).length() > 0);
		// jugando turns to 1 only once a squad has been created for this device.
		assertEquals(1, preguntar("usuario_login.php", "deviceuid=" + NUEVO).getJSONObject("usuario").getInt("jugando"));
	}

	private static <T extends Activity> ActivityController<T> abrir(Activity desde, Class<T> cls) {
		// peek waits without taking the intent; getNextStartedActivity then takes it, so a later
		// abrir only sees a newer start.
		esperar(() -> shadowOf(desde).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(cls, shadowOf(desde).getNextStartedActivity()).setup();
	}

	/** Opens the squad list of the custom set-up, with the candidates loaded. */
	private static ActivityController<ConfListaFrg_New> confeccionar(ConfMenuFrg_New conf) {
		pulsar(conf, R.id.conf_menufrg_ll_confeccionar);
		ActivityController<ConfListaFrg_New> lc = abrir(conf, ConfListaFrg_New.class);
		// The list is empty after @Before, so this waits for this screen's own candidate load.
		esperar(() -> !ConfListaFrg_New.jugadores.isEmpty());
		return lc;
	}

	/** Taps the list's "Buscar <position>" row. */
	private static ActivityController<ConfBuscarFrg_New> buscar(ActivityController<ConfListaFrg_New> lc) {
		((ViewGroup) lc.get().findViewById(R.id.cnfl_container)).getChildAt(0).findViewById(R.id.cfct_bg).performClick();
		// The list is paused as if the search screen covered it; the later lc.resume lets it show
		// the new signings.
		lc.pause();
		return abrir(lc.get(), ConfBuscarFrg_New.class);
	}

	private static View fila(ConfBuscarFrg_New buscar, int i) {
		ListView lista = (ListView) buscar.findViewById(R.id.lista);
		// Builds the row straight from the adapter, so rows that are off screen can be read
		// without scrolling.
		return lista.getAdapter().getView(i, null, lista);
	}

	private static List<String> nombres(ConfBuscarFrg_New buscar) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < ((ListView) buscar.findViewById(R.id.lista)).getAdapter().getCount(); i++) {
			r.add(((TextView) fila(buscar, i).findViewById(R.id.item_conf_plantilla_frg_nombre_jugador)).getText().toString());
		}
		return r;
	}

	/** What the stand-in now answers to a plain post. */
	private static JSONObject preguntar(String php, String post) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Config.gameURL + php).openConnection();
		// With output on, HttpURLConnection sends a POST; the body is the form text as given.
		c.setDoOutput(true);
		c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static void escribir(Activity a, int campo, String texto) {
		pulsar(a, campo);
		((EditText) a.findViewById(R.id.inc_dlg_caja_texto_et)).setText(texto);
		pulsar(a, R.id.inc_dlg_caja_texto_tv_aceptar);
	}

	/** Taps a context-menu field and picks the item with that title. */
	private static void elegir(Activity a, int campo, String titulo) {
		pulsar(a, campo);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// Items are matched by their text, so the title must equal the shown item exactly.
			if (menu.getListView().getAdapter().getItem(i).toString().equals(titulo)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		// Fails the test when the menu has no such item, instead of leaving the field unchanged.
		throw new AssertionError("no item " + titulo);
	}

	@Test
	public void facebookUserIsSentToTheLoginAndReachesTheSquadSetUp() throws Exception {
		plantillaNueva(arrancarNuevo());

		// usuario_check reports the device's account as a social sign-in.
		assertEquals(1, preguntar("usuario_check.php", "deviceuid=" + NUEVO).getJSONObject("datos").getInt("facebook"));
		JSONObject usuario = preguntar("usuario_login.php", "deviceuid=" + NUEVO).getJSONObject("usuario");
		assertEquals("Usuario Local", usuario.getString("nombre"));
		assertEquals("usuario@localhost", usuario.getString("mail"));
	}

	@Test
	public void accountRecoveryShowsTheTextOfEachAnswer() throws Exception {
		// Registers a second device with user_fb set and a mail of its own, so one recovery case
		// hits an account made by social sign-in.
		preguntar("usuario_login.php", "deviceuid=otro&user_fb=2&fb_name=Otro&fb_mail=fb@example.com");
		Login_New login = arrancarNuevo();
		// Three cases: the first device's mail gets recuperar_ok, the social-sign-in mail gets
		// email_facebook, and an unknown mail gets recuperar_ko.
		String[][] casos = { { mundo().getJSONArray("dispositivos").getJSONObject(0).getString("mail"), Lang.get("recuperar_cuenta", "recuperar_ok") },
				{ "fb@example.com", Lang.get("mi_cuenta", "email_facebook") }, { "nadie@example.com", Lang.get("recuperar_cuenta", "recuperar_ko") } };
		for (String[] c : casos) {
			pulsar(login, R.id.loginfrg_bt_restaurar);
			((EditText) login.findViewById(R.id.recuperar_cuenta_et_email)).setText(c[0]);
			pulsar(login, R.id.recuperar_cuenta_btn_enviar);
			esperar(() -> login.findViewById(R.id.loginfrg_dialog).getVisibility() == View.VISIBLE);
			assertEquals(c[1], texto(login, R.id.inc_dlg_alerta_general_tv_mensaje));
			// Accepting closes the alert, so the next case starts again from the recovery button.
			pulsar(login, R.id.inc_dlg_alerta_general_tv_aceptar);
		}
	}

	@Test
	public void signUpChecksNameAndTermsThenReachesTheSquadSetUp() throws Exception {
		Login_New login = arrancarNuevo();
		LoginName_New alta = nuevaPartida(login);

		pulsar(alta, R.id.cb_login_newgame_acepto_term);
		pulsar(alta, R.id.login_newgamefrg_btn_aceptar);
		// With every field empty, the empty-field message comes first, even though the terms are
		// ticked.
		assertEquals(Lang.get("MSG_alta", "MSG_entre_vacio"), texto(alta, R.id.inc_dlg_alerta_general_tv_mensaje));
		pulsar(alta, R.id.inc_dlg_alerta_general_tv_aceptar);

		// The "&" in the name and the "+" in the mail must reach the server unchanged, which the
		// checks at the end confirm.
		escribir(alta, R.id.login_newgamefrg_nombre, "Nuevo & Co");
		escribir(alta, R.id.login_newgamefrg_email, "nuevo+alta@example.com");
		elegir(alta, R.id.login_newgamefrg_nacionalidad, "Portugal");
		// This second tap unticks the box, so a complete form now fails on the terms with
		// politica_ko.
		pulsar(alta, R.id.cb_login_newgame_acepto_term);
		pulsar(alta, R.id.login_newgamefrg_btn_aceptar);
		assertEquals(Lang.get("email", "politica_ko"), texto(alta, R.id.inc_dlg_alerta_general_tv_mensaje));
		pulsar(alta, R.id.inc_dlg_alerta_general_tv_aceptar);

		// Ticks the box again; only now is the form accepted.
		pulsar(alta, R.id.cb_login_newgame_acepto_term);
		pulsar(alta, R.id.login_newgamefrg_btn_aceptar);
		siguiente(alta, ConfMenuFrg_New.class);
		assertEquals(Activity.RESULT_OK, shadowOf(alta).getResultCode());
		// The login gets the sign-up's own result code and must finish on it.
		shadowOf(login).receiveResult(new Intent(login, LoginName_New.class), shadowOf(alta).getResultCode(), null);
		assertTrue(login.isFinishing());

		JSONObject usuario = preguntar("usuario_login.php", "deviceuid=" + NUEVO).getJSONObject("usuario");
		assertEquals("Nuevo & Co", usuario.getString("nombre"));
		assertEquals("nuevo+alta@example.com", usuario.getString("mail"));
		// Picking "Portugal" in the menu is stored as the country code "pt".
		assertEquals("pt", usuario.getString("pais"));
	}

	@Test
	public void legalPageOfTheChosenSectionOpensInTheWebView() throws Exception {
		LoginName_New alta = nuevaPartida(arrancarNuevo());
		pulsar(alta, R.id.login_newgamefrg_terminos);
		// The page comes from ayuda_seccion.php with seccion=politica, and its body must hold the
		// policy text from mundo().
		pulsar(alta, R.id.bases_politica);

		assertEquals(View.VISIBLE, alta.findViewById(R.id.bases_parte1_parte2).getVisibility());
		String url = shadowOf((WebView) alta.findViewById(R.id.bases_parte2_webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(Config.gameURL + "help_iphone/ayuda_seccion.php?seccion=politica&"));
		String pagina = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(pagina, pagina.contains(mundo().getJSONObject("ayuda").getString("politica")));
	}

	@Test
	public void automaticSquadReachesTheGame() throws Exception {
		Login_New login = arrancarNuevo();
		ConfMenuFrg_New conf = plantillaNueva(login);
		pulsar(conf, R.id.conf_menufrg_ll_jugarya);
		jugar(login, conf);
	}

	@Test
	public void backOutOfTheSquadSetUpStillTellsTheLoginToLeave() {
		ConfMenuFrg_New conf = plantillaNueva(arrancarNuevo());
		conf.onBackPressed();
		assertTrue(conf.isFinishing());
		// Backing out still sets result 1, not RESULT_OK, so the login hears from the set-up
		// screen either way.
		assertEquals(1, shadowOf(conf).getResultCode());
	}

	@Test
	public void officialSquadShowsItsOfferAndIsBought() throws Exception {
		Login_New login = arrancarNuevo();
		ConfMenuFrg_New conf = plantillaNueva(login);
		pulsar(conf, R.id.conf_menufrg_ll_plantilla);
		esperar(() -> conf.findViewById(R.id.conf_menu_inc_dlg_conf_team).getVisibility() == View.VISIBLE);
		JSONObject oficial = mundo().getJSONObject("respuestas").getJSONObject("plantilla_equipo_oficial.php").getJSONObject("datos");
		// One row per player of the offered team, and the discounted price is formatted as
		// formatearNumero formats it.
		assertEquals(oficial.getJSONArray("equipo").length(), ((ViewGroup) conf.findViewById(R.id.lista_contenedor)).getChildCount());
		assertEquals(Functions.formatearNumero(oficial.getInt("precio_con_descuento")), texto(conf, R.id.inc_dlg_conf_teamfrg_precio_con_desc));

		pulsar(conf, R.id.inc_dlg_conf_teamfile_tv_comprar_bt);
		esperar(() -> conf.findViewById(R.id.loginfrg_alert).getVisibility() == View.VISIBLE);
		JSONObject tipo3 = mundo().getJSONObject("respuestas").getJSONObject("crear_equipo.php").getJSONObject("acciones").getJSONObject("tipo_plantilla=3");
		// The shield count kept in the static must equal the one the server returns for the
		// official-squad purchase, tipo_plantilla=3.
		assertEquals(tipo3.getJSONObject("usuario").getInt("escudos"), ConfMenuFrg_New.escudos);
		jugar(login, conf);
	}

	@Test
	public void customSquadWithTheMinimumsWithinBudgetReachesTheGame() throws Exception {
		Login_New login = arrancarNuevo();
		ConfMenuFrg_New conf = plantillaNueva(login);
		ActivityController<ConfListaFrg_New> lc = confeccionar(conf);
		ConfListaFrg_New lista = lc.get();
		int[] pestanas = { R.id.conf_listafrg_num_gk, R.id.conf_listafrg_num_df, R.id.conf_listafrg_num_mf, R.id.conf_listafrg_num_ff };
		for (int t = 0; t < pestanas.length; t++) {
			// The play button stays hidden until every position has reached its minimum.
			assertEquals(View.GONE, lista.findViewById(R.id.conf_listafrg_ll_jugar).getVisibility());
			pulsar(lista, pestanas[t]);
			ConfBuscarFrg_New buscar = buscar(lc).get();
			for (int n = 0; n < ConfListaFrg_New.min[t]; n++) {
				// Buys min[t] players for this position, tapping the first row each time.
				fila(buscar, 0).findViewById(R.id.item_conf_plantilla_frg_bt_comprar).performClick();
			}
			pulsar(buscar, R.id.login_btn_atras);
			// Resuming the list after the search closes makes it count the new signings.
			lc.resume();
		}
		assertEquals(View.VISIBLE, lista.findViewById(R.id.conf_listafrg_ll_jugar).getVisibility());
		pulsar(lista, R.id.conf_listafrg_bt_jugar);

		assertEquals(1, shadowOf(lista).getResultCode());
		Intent datos = shadowOf(lista).getResultIntent();
		// The extra is a post string: "jugadores=" followed by JSON, so the prefix is cut off
		// before parsing.
		JSONArray ids = new JSONObject(datos.getStringExtra("jugadores").substring("jugadores=".length())).getJSONArray("jugadores");
		assertEquals(15, ids.length());
		JSONArray candidatos = mundo().getJSONObject("respuestas").getJSONObject("plantilla_equipo_personalizado.php").getJSONObject("datos").getJSONArray("jugadores");
		int presupuesto = mundo().getJSONObject("usuario").getInt("presupuesto");
		for (int i = 0; i < candidatos.length(); i++) {
			// The ids in the result are compared in their quoted form; each candidate found there
			// takes its clausula off the budget, so a budget of 50,000,000 with signings of
			// 2,000,000 and 3,000,000 must show 45,000,000.
			if (ids.toString().contains("\"" + candidatos.getJSONObject(i).getInt("id_jugador") + "\"")) {
				presupuesto -= candidatos.getJSONObject(i).getInt("clausula");
			}
		}
		assertEquals(Functions.formatearNumero(presupuesto), texto(lista, R.id.inc_cabecera_login_tv_presupuesto));

		// Hands the list's result to the set-up screen, which then creates the team.
		shadowOf(conf).receiveResult(new Intent(conf, ConfListaFrg_New.class), 1, datos);
		jugar(login, conf);
	}

	@Test
	public void searchFiltersByLeagueTeamNameAndPrice() {
		ActivityController<ConfListaFrg_New> lc = confeccionar(plantillaNueva(arrancarNuevo()));
		pulsar(lc.get(), R.id.conf_listafrg_num_ff);
		ActivityController<ConfBuscarFrg_New> bc = buscar(lc);
		ConfBuscarFrg_New buscar = bc.get();
		// At first the master team's forwards, by name.
		assertEquals(Arrays.asList("Bruno S\u00e1ez", "Gael Rivas", "Izan Fuentes", "Teo Campos"), nombres(buscar));
		// Any team widens the list to forwards from other teams; choosing a league then narrows it
		// to that league's forwards.
		elegir(buscar, R.id.inc_pie_wizard_ll_equipo, Lang.get("comun", "cualquiera"));
		assertEquals(Arrays.asList("Bruno S\u00e1ez", "Gael Rivas", "Izan Fuentes", "Teo Campos", "V\u00edctor Lara"), nombres(buscar));
		elegir(buscar, R.id.inc_pie_wizard_ll_liga, "Liga Costera");
		assertEquals(Arrays.asList("Yeray Le\u00f3n"), nombres(buscar));

		pulsar(buscar, R.id.inc_pie_wizard_ll_busqueda);
		bc.pause();
		ActivityController<ConfBuscarAvanzFrg_New> ac = abrir(buscar, ConfBuscarAvanzFrg_New.class);
		// The user leaves the screen and comes back to it.
		ConfBuscarAvanzFrg_New avanzada = ac.pause().stop().restart().resume().get();
		elegir(avanzada, R.id.conf_buscar_avanzfrg_tv_liga, Lang.get("comun", "cualquiera"));
		elegir(avanzada, R.id.conf_buscar_avanzfrg_tv_coste, "1 -5 M");
		((EditText) avanzada.findViewById(R.id.conf_buscar_avanzfrg_et_nombre)).setText("N");
		pulsar(avanzada, R.id.conf_buscar_avanzfrg_tv_orden_precio);
		pulsar(avanzada, R.id.conf_buscar_avanzfrg_bt_buscar);
		// Searching closes the advanced screen; resuming the search list lets it show the filtered
		// result.
		assertTrue(avanzada.isFinishing());
		bc.resume();
		// Any league and team, a name holding "n", under 5 M, dearest first.
		assertEquals(Arrays.asList("Izan Fuentes", "Bruno S\u00e1ez"), nombres(buscar));
	}
}
