/*
 * Drives a known device from Login_New into the desk (MainMenu) and checks what the desk shows
 * against world.json, the data the game server started by Partida answers from. Tests begin either
 * with entrar or with despejado, which also closes the card alert, plays through the daily bonus
 * and closes the newspaper so that layer_generic holds no layers. On arrival the layers stack as
 * newspaper, daily bonus, then alert, and getLastLayer is the one on top. Requests answer on their
 * own threads, so each step that needs an answer goes through esperar, which idles the main looper
 * until its condition holds.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valtavo.fmcore.plantillas.HorizontalPager;
import com.valtavo.fmcore.plantillas.Lang;
import com.valtavo.utils.Database;
import com.valtavo.utils.Functions;

import java.io.InputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The desk: header, newspaper, daily bonus, messages, the account, logout and deleting the game. */
public class EscritorioTest extends Partida {

	@Before
	public void dispositivoMovil() {
		// A fresh process: nobody has signed in with Facebook yet.
		com.valtavo.fmcore.plantillas.Config.facebook_login = false;
	}

	@Test
	public void deskShowsHeaderCountdownBadgeAndAlert_andEachBuildingOpensItsScreen() throws Exception {
		// entrar returns only once the header budget is filled and the loading shade is gone, so
		// the header reads below come from the desk's answer.
		MainMenu menu = entrar();
		JSONObject u = mundo().getJSONObject("usuario");
		// Energy shows as current over maximum: energia 7 with energia_maxima 10 must read "7/10".
		assertEquals(u.getString("energia") + "/" + u.getString("energia_maxima"), texto(menu, R.id.inc_cabecera_1_tv_energia));
		assertEquals(u.getString("nivel"), texto(menu, R.id.inc_cabecera_1_tv_nivel));
		assertEquals("xp. " + Functions.formatearNumero(u.getInt("experiencia")), texto(menu, R.id.inc_cabecera_1_tv_experiencia_txt));
		// The short bar's width is the long bar's width scaled by progress through the level, in
		// integer arithmetic: experiencia 150, min_nivel 100, max_nivel 200 and a long width of
		// 300 give (150-100)*300/(200-100) = 150.
		int larga = menu.findViewById(R.id.inc_cabecera_1_iv_barra_larga).getLayoutParams().width;
		assertEquals((u.getInt("experiencia") - u.getInt("min_nivel")) * larga / (u.getInt("max_nivel") - u.getInt("min_nivel")),
				menu.findViewById(R.id.inc_cabecera_1_iv_barra_corta).getLayoutParams().width);
		// Energy below its maximum: the label counts down to the next point.
		esperar(() -> texto(menu, R.id.inc_cabecera_1_txt_energia).startsWith("+ " + Lang.get("cabecera_iphone", "energia_recarga")));

		// The badge for facilities not yet collected is visible and shows the server's count.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.escritorio_tv_ins_no_recogidas).getVisibility());
		assertEquals(u.getString("num_instalaciones_no_recogidas"), texto(menu, R.id.escritorio_tv_ins_no_recogidas));
		// The first of escritorio.php's alertas_usuario; its titulo is a key of the "alertas"
		// texts, and the top layer shows the translated text.
		JSONObject alerta = mundo().getJSONObject("respuestas").getJSONObject("escritorio.php").getJSONArray("alertas_usuario").getJSONObject(0);
		assertEquals(Lang.get("alertas", alerta.getString("titulo")), ((TextView) menu.getLastLayer().findViewById(R.id.inc_dlg_alerta_tarjetas_titulo)).getText().toString());

		// edificios and pantallas are parallel arrays: the building at index i must open the
		// fragment class at the same index.
		int[] edificios = { R.id.escritorio_iv_alineacion, R.id.escritorio_iv_gimnasio, R.id.escritorio_iv_torneo, R.id.escritorio_iv_banco,
				R.id.escritorio_iv_oficinas, R.id.escritorio_iv_trabajos, R.id.escritorio_iv_sprints, R.id.escritorio_iv_estadio };
		Class<?>[] pantallas = { AlinearFrg.class, EntrenarFrg.class, TorneoFrg.class, BancoFrg.class,
				FichajesFrg.class, TrabajosFrg.class, Rankingfrg_sprints.class, RetoFrg.class };
		for (int i = 0; i < edificios.length; i++) {
			View edificio = menu.findViewById(edificios[i]);
			// The building receives a bare ACTION_UP touch at (1,1) rather than a click.
			edificio.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
			// idleFor moves the looper's clock 800 ms ahead, running messages posted with a delay
			// up to then.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
			// Copied into a local because the lambda cannot capture the changing loop index.
			Class<?> pantalla = pantallas[i];
			esperar(() -> pantalla.isInstance(arriba(menu)));
			// Going back, then waiting for Escritorio in realtabcontent, ensures each building is
			// tapped from the desk.
			menu.getSupportFragmentManager().popBackStack();
			esperar(() -> arriba(menu) instanceof Escritorio);
		}
		// The facilities building is checked on its own, with an ordinary click.
		pulsar(menu, R.id.escritorio_iv_instalaciones);
		esperar(() -> arriba(menu) instanceof InstalacionesFrg);
	}

	@Test
	public void newspaperShowsItsPagesBeneathTheDailyBonusAndTheAlert() throws Exception {
		MainMenu menu = entrar();
		JSONArray noticias = mundo().getJSONObject("respuestas").getJSONObject("noticias.php").getJSONObject("datos").getJSONArray("noticias");
		FrameLayout capas = (FrameLayout) menu.findViewById(R.id.layer_generic);
		// Waits for all three layers and for the newspaper pager to hold one page per noticia.
		esperar(() -> capas.getChildCount() == 3 && ((ViewGroup) capas.getChildAt(0).findViewById(R.id.inc_dlg_periodico_scroll_noticias)).getChildCount() == noticias.length());
		// Layer 0, at the bottom, is the newspaper; its pages follow the order of noticias.
		HorizontalPager paginas = (HorizontalPager) capas.getChildAt(0).findViewById(R.id.inc_dlg_periodico_scroll_noticias);
		for (int i = 0; i < noticias.length(); i++)
			assertEquals(noticias.getJSONObject(i).getString("titulo"), ((TextView) paginas.getChildAt(i).findViewById(R.id.item_periodico_noticia_titulo)).getText().toString());
		// The daily bonus sits at index 1 and the card alert at index 2, on top.
		assertNotNull(capas.getChildAt(1).findViewById(R.id.daily_bonus_iv_fondo));
		assertNotNull(capas.getChildAt(2).findViewById(R.id.inc_dlg_alerta_tarjetas_titulo));
	}

	@Test
	public void dailyBonusPlaysTheClipThenShowsTheGiftAndRefillsTheStrip() throws Exception {
		MainMenu menu = entrar();
		// The alert covers the bonus, so it is closed first, leaving the bonus as the last layer.
		cerrarAlerta(menu);
		JSONObject daily = mundo().getJSONObject("respuestas").getJSONObject("daily_bonus.php").getJSONObject("daily");
		// Kept as a reference, since later steps change which layer is on top.
		View bonus = menu.getLastLayer();
		pulsar(menu, R.id.daily_bonus_iv_fondo);
		VideoView video = (VideoView) bonus.findViewById(R.id.daily_bonus_vv);
		// A completion listener on the VideoView shows that the clip has been started.
		esperar(() -> shadowOf(video).getOnCompletionListener() != null);
		// The clip's URI must open through the content resolver and hold at least one byte; read
		// returns -1 on an empty stream.
		try (InputStream clip = menu.getContentResolver().openInputStream(Uri.parse(shadowOf(video).getVideoURIString()))) {
			assertTrue(clip.read() >= 0);
		}
		// Robolectric plays no video, so completion is triggered by hand; idling then lets the
		// gift view update.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, bonus.findViewById(R.id.daily_bonus_ll_normal).getVisibility());
		assertEquals(Functions.formatearNumero(daily.getInt("cantidad")), ((TextView) bonus.findViewById(R.id.daily_bonus_tv_cantidad_2)).getText().toString());
		// The strip is the first child of db_scroll, with one child per day; today's is the last
		// entry of conseguidos, so with 3 entries it is index 2.
		ViewGroup tira = (ViewGroup) ((ViewGroup) bonus.findViewById(R.id.db_scroll)).getChildAt(0);
		JSONArray conseguidos = daily.getJSONArray("conseguidos");
		int hoy = conseguidos.length() - 1;
		assertEquals(conseguidos.getJSONObject(hoy).getString("cantidad"), ((TextView) tira.getChildAt(hoy).findViewById(R.id.item_daily_bonus_tv_cantidad)).getText().toString());
		// Continuing closes the bonus and leaves the newspaper on top.
		bonus.findViewById(R.id.daily_bonus_tv_continuar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.getLastLayer().findViewById(R.id.inc_dlg_periodico_scroll_noticias) != null);
	}

	@Test
	public void dailyBonusThatTheServerRefusesPlaysNoClipAndCanBeTappedAgain() throws Exception {
		// despejado claims today's bonus for CONOCIDO on the server, which stays up for the whole
		// test, so the next login finds it already collected.
		despejado(CONOCIDO);
		// The next start shows the gift again, but the server has given today's already.
		Login_New.firstTime = true;
		MainMenu menu = entrar();
		cerrarAlerta(menu);
		View bonus = menu.getLastLayer();
		pulsar(menu, R.id.daily_bonus_iv_fondo);
		esperar(() -> menu.getLastLayer().findViewById(R.id.inc_dlg_alerta_general_tv_mensaje) != null);
		// The refusal text is the one world.json keeps under daily_bonus.php's acciones
		// "#recogido".
		assertEquals(mundo().getJSONObject("respuestas").getJSONObject("daily_bonus.php").getJSONObject("acciones").getJSONObject("#recogido").getString("mensaje"), mensaje(menu));
		// No listener means no clip was started, and the background keeps its click listener so it
		// can be tapped again.
		assertNull(shadowOf((VideoView) bonus.findViewById(R.id.daily_bonus_vv)).getOnCompletionListener());
		assertTrue(bonus.findViewById(R.id.daily_bonus_iv_fondo).hasOnClickListeners());
	}

	@Test
	public void messagesAreReadAndDeleted() throws Exception {
		// despejado leaves no layers open, so the messages layer becomes the last layer.
		MainMenu menu = despejado(CONOCIDO);
		pulsar(menu, R.id.escritorio_menu_mensajes);
		ListView lista = (ListView) menu.getLastLayer().findViewById(R.id.mensajes_lista);
		JSONArray mensajes = mundo().getJSONObject("respuestas").getJSONObject("mensajes.php").getJSONObject("datos").getJSONArray("mensajes");
		// Waits for both the adapter count and the laid-out rows, so that getChildAt(1) exists.
		esperar(() -> lista.getAdapter().getCount() == mensajes.length() && lista.getChildCount() == mensajes.length());
		lista.getChildAt(1).findViewById(R.id.item_mensajes_base).performClick();
		esperar(() -> menu.getLastLayer().findViewById(R.id.mensajefrg_mensaje) != null);
		View detalle = menu.getLastLayer();
		assertEquals(mensajes.getJSONObject(1).getString("desc"), ((TextView) detalle.findViewById(R.id.mensajefrg_mensaje)).getText().toString());
		detalle.findViewById(R.id.mensajefrg_borrar_mensaje).performClick();
		// After the delete, the same ListView instance is back on top with one item fewer.
		esperar(() -> menu.getLastLayer().findViewById(R.id.mensajes_lista) == lista && lista.getAdapter().getCount() == mensajes.length() - 1);
	}

	@Test
	@Config(qualifiers = "es")
	public void accountChangesEmailCountryBirthDateAndLanguage_andTheLanguageIsKeptForTheNextStart() throws Exception {
		// The es qualifier gives a Spanish device locale, so English texts on the next start can
		// only come from the stored choice.
		MainMenu menu = despejado(CONOCIDO);
		View cuenta = abrirCuenta(menu);

		// Each new value shown comes back in mi_cuenta.php's answer, which carries it only when
		// the request named the change and its value.
		cuenta.findViewById(R.id.bases_cuenta_btn_cambiar1).performClick();
		((EditText) cuenta.findViewById(R.id.bases_cuenta_et_email)).setText("nuevo@example.com");
		// The new address is typed between two presses of the same button, and it is sent on the
		// second press.
		cuenta.findViewById(R.id.bases_cuenta_btn_cambiar1).performClick();
		esperar(() -> "nuevo@example.com".equals(((TextView) cuenta.findViewById(R.id.bases_cuenta_tv_email)).getText().toString()));

		cuenta.findViewById(R.id.bases_cuenta_btn_cambiar2).performClick();
		// elegir selects an entry of the list dialog by its shown title.
		elegir("Portugal");
		esperar(() -> "Portugal".equals(((TextView) cuenta.findViewById(R.id.bases_cuenta_tv_pais)).getText().toString()));

		cuenta.findViewById(R.id.bases_cuenta_btn_cambiar3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((android.widget.DatePicker) menu.getLastLayer().findViewById(R.id.inc_dlg_datepicker_dt)).updateDate(1990, 2, 5);
		menu.getLastLayer().findViewById(R.id.inc_dlg_datepicker_tv_aceptar).performClick();
		esperar(() -> "1990-3-5".equals(((TextView) cuenta.findViewById(R.id.bases_cuenta_fecha)).getText().toString()));

		cuenta.findViewById(R.id.bases_cuenta_btn_cambiar4).performClick();
		// Languages are listed by their mi_cuenta texts, so the entry is selected by its
		// translated label.
		elegir(Lang.get("mi_cuenta", "en"));
		esperar(() -> Lang.get("mi_cuenta", "en").equals(((TextView) cuenta.findViewById(R.id.bases_cuenta_idioma)).getText().toString()));
		// A change that the server answers with an error (it no longer knows the session) keeps it.
		com.valtavo.fmcore.plantillas.Config.ticket = "caducado";
		// With an unknown ticket the server rejects the change, and the popup shows
		// comun.sesion_perdida.
		cuenta.findViewById(R.id.bases_cuenta_btn_cambiar4).performClick();
		elegir(Lang.get("mi_cuenta", "es"));
		esperar(() -> menu.getLastLayer().findViewById(R.id.inc_dlg_alerta_general_tv_mensaje) != null);
		assertEquals(Lang.get("comun", "sesion_perdida"), mensaje(menu));

		// The next start asks for the texts in the language chosen.
		Login_New.firstTime = true;
		MainMenu otra = entrar();
		// Still under the es locale, the header reads in English, showing that the chosen language
		// was kept.
		assertEquals("Budget", texto(otra, R.id.inc_cabecera_1_txt_presupuesto));
	}

	@Test
	public void facebookUserLogsOutBackToTheLoginButtons() throws Exception {
		// For this device the account button asks seguro_logout; for CONOCIDO it asks seguro_baja.
		MainMenu menu = despejado("dispositivo-facebook");
		aceptarBorrar(menu, "seguro_logout");
		// siguiente waits until MainMenu starts an activity and checks that it is Login_New.
		Login_New login = siguiente(menu, Login_New.class);
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginfrg_bt_nueva_partida).getVisibility());
	}

	@Test
	public void deviceUserDeletesTheGameBackToTheLogin() throws Exception {
		MainMenu menu = despejado(CONOCIDO);
		aceptarBorrar(menu, "seguro_baja");
		Login_New login = siguiente(menu, Login_New.class);
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginfrg_bt_nueva_partida).getVisibility());
		// Nothing of the deleted game's session is kept.
		assertEquals("", com.valtavo.fmcore.plantillas.Config.ticket);
		// The deletion also clears the stored user_rm session value.
		assertNull(Database.db.getVarSession("user_rm"));
	}

	@Test
	public void cheaterCannotDeleteTheGame() throws Exception {
		// For this device the server refuses the delete, and the popup shows
		// mi_cuenta.no_borrar_tramposo.
		MainMenu menu = despejado("dispositivo-tramposo");
		View cuenta = aceptarBorrar(menu, "seguro_baja");
		esperar(() -> Lang.get("mi_cuenta", "no_borrar_tramposo").equals(mensaje(menu)));
		// The confirmation closes; the account stays beneath the popup.
		assertEquals(3, ((FrameLayout) menu.findViewById(R.id.layer_generic)).getChildCount());
		assertTrue(menu.getLayerN(1) == cuenta);
		// No activity was started, so the app never returned to the login.
		assertTrue(shadowOf(menu).peekNextStartedActivity() == null);
	}

	/**
	 * The fragment currently in realtabcontent, the container where the desk's screens replace one
	 * another.
	 */
	private static Fragment arriba(MainMenu menu) {
		return menu.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	private static void cerrarAlerta(MainMenu menu) {
		// Waits until the card alert is the top layer, then closes it with its close button.
		esperar(() -> menu.getLastLayer() != null && menu.getLastLayer().findViewById(R.id.inc_dlg_alerta_tarjetas_titulo) != null);
		menu.getLastLayer().findViewById(R.id.plusx_bot_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device's desk with the layers it opens on its own closed, as a user leaves it. */
	private static MainMenu despejado(String uid) {
		// ANDROID_ID is set before the login starts, since the login identifies the device by it.
		dispositivo(uid);
		MainMenu menu = siguiente(Robolectric.buildActivity(Login_New.class).setup().get(), MainMenu.class);
		cerrarAlerta(menu);
		View bonus = menu.getLastLayer();
		// Tapping the bonus claims it; its clip is then completed by hand, as in the tests.
		bonus.findViewById(R.id.daily_bonus_iv_fondo).performClick();
		VideoView video = (VideoView) bonus.findViewById(R.id.daily_bonus_vv);
		esperar(() -> shadowOf(video).getOnCompletionListener() != null);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		bonus.findViewById(R.id.daily_bonus_tv_continuar).performClick();
		// Waits until the newspaper is on top with at least one page before closing it.
		esperar(() -> menu.getLastLayer() != null && ((ViewGroup) menu.getLastLayer().findViewById(R.id.inc_dlg_periodico_scroll_noticias)).getChildCount() > 0);
		menu.getLastLayer().findViewById(R.id.inc_dlg_periodico_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An empty stack lets callers work on the bare desk.
		assertEquals(0, ((FrameLayout) menu.findViewById(R.id.layer_generic)).getChildCount());
		return menu;
	}

	private static View abrirCuenta(MainMenu menu) {
		// The options menu opens as a layer, and its bases_cuenta entry opens the account on top
		// of it.
		pulsar(menu, R.id.escritorio_menu_opciones);
		menu.getLastLayer().findViewById(R.id.bases_cuenta).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return menu.getLastLayer();
	}

	/** Accepts the account's delete or logout button after its question, comun.clave. */
	private static View aceptarBorrar(MainMenu menu, String clave) {
		// The delete button's question depends on the device's account; it is checked before
		// accepting.
		View cuenta = abrirCuenta(menu);
		cuenta.findViewById(R.id.bases_cuenta_btn_borrar).performClick();
		assertEquals(Lang.get("comun", clave), mensaje(menu));
		menu.getLastLayer().findViewById(R.id.inc_dlg_alerta_general_tv_aceptar).performClick();
		// Returned so that callers can check the account is still on screen afterwards.
		return cuenta;
	}

	private static String mensaje(MainMenu menu) {
		// Reads the text of the general popup, which must be the top layer.
		return ((TextView) menu.getLastLayer().findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).getText().toString();
	}

	/** Picks the entry of the context menu just opened. */
	private static void elegir(String titulo) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		int i = 0;
		while (!shadowOf(dlg).getAdapter().getItem(i).toString().equals(titulo)) i++;
		shadowOf(dlg).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
