/*
 * Robolectric tests drive the shop, shield packs, bank, facilities and jobs screens through their
 * real views and dialogs, starting each time from the MainMenu that Partida's entrar() gives. Each
 * test opens a screen with ClubTest.abrir. It then acts on the screen through the pulsar and texto
 * helpers and the layers that capa returns, and checks the texts and visibilities the screens end
 * with. List rows are built by the list adapters themselves through fila, so a test reads and
 * clicks what the list would draw. Where a screen changes later, esperar is given the condition
 * that must hold before the next step.
 */
package com.valtavo.fmcore;

import static com.valtavo.fmcore.ClubTest.abrir;
import static com.valtavo.fmcore.ClubTest.arriba;
import static com.valtavo.fmcore.ClubTest.capa;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.tapjoy.TapjoyConnect;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.utils.Functions;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The shop, the shields, the bank, the facilities and the jobs. */
public class TiendaTest extends Partida {

	static void pulsar(View v, int id) {
		ClubTest.pulsar(v, id);
	}

	static String texto(View v, int id) {
		return ClubTest.texto(v, id);
	}

	/** The row the list's own adapter draws at that position. */
	static View fila(AdapterView<?> lista, int pos) {
		// A row past the adapter's count cannot be drawn, so this first waits until an adapter is
		// set and holds more than pos items; for pos 3 that means at least 4.
		esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > pos);
		// Passing null as convertView makes the adapter inflate a fresh row, with its own
		// listeners and texts, that is not the one the list has on screen.
		return lista.getAdapter().getView(pos, null, lista);
	}

	@Test
	public void shopItemsAreBoughtInEachSection() {
		MainMenu menu = entrar();
		abrir(menu, "4", R.id.tienda_iv_equipamientos, TiendaComprarFrg.class);
		// capa returns the layer holding the grid, and the grid itself is then looked up inside
		// that layer.
		AdapterView<?> grid = (AdapterView<?>) capa(menu, R.id.gridview).findViewById(R.id.gridview);
		// Row 3 is a locked item, so it shows the level it needs instead of a price.
		assertEquals("Nivel 12", texto(fila(grid, 3), R.id.item_tienda_equip_tv_bloqueado));

		// The first equipment row is paid with money, and its confirmation opens as a layer of its
		// own.
		pulsar(fila(grid, 0), R.id.item_tienda_equip_tv_dinero);
		View ok = capa(menu, R.id.inc_dlg_alert_gacha_mensaje);
		assertEquals("Has comprado Botas de tacos.", texto(ok, R.id.inc_dlg_alert_gacha_mensaje));
		pulsar(ok, R.id.inc_dlg_alert_gacha_tv_aceptar);

		pulsar(capa(menu, R.id.tienda_menu_boots), R.id.tienda_menu_boots);
		// Each section tab fills the grid again, so the grid is looked up anew before its rows are
		// read.
		grid = (AdapterView<?>) capa(menu, R.id.gridview).findViewById(R.id.gridview);
		// In the boots section, row 0 is paid with shields, and the shop header's shield counter
		// then reads 37.
		pulsar(fila(grid, 0), R.id.item_tienda_equip_tv_escudos);
		ok = capa(menu, R.id.inc_dlg_alert_gacha_mensaje);
		assertEquals("Has comprado Batido energético.", texto(ok, R.id.inc_dlg_alert_gacha_mensaje));
		pulsar(ok, R.id.inc_dlg_alert_gacha_tv_aceptar);
		assertEquals("37", texto(capa(menu, R.id.tienda_tv_num_escudos), R.id.tienda_tv_num_escudos));

		pulsar(capa(menu, R.id.tienda_menu_general), R.id.tienda_menu_general);
		grid = (AdapterView<?>) capa(menu, R.id.gridview).findViewById(R.id.gridview);
		pulsar(fila(grid, 0), R.id.item_tienda_equip_tv_dinero);
		ok = capa(menu, R.id.inc_dlg_alert_gacha_mensaje);
		// A staff hire shows the congratulation heading, while the message below it is checked
		// separately.
		assertEquals("¡Enhorabuena!", texto(ok, R.id.inc_dlg_alert_gacha_tv_enhorabuena));
		// Plain staff keep the popup's own sentence.
		assertEquals(menu.getString(R.string.compra_realizada), texto(ok, R.id.inc_dlg_alert_gacha_mensaje));
	}

	@Test
	public void shieldPacksShowAndEachWayToPayOpens() {
		MainMenu menu = entrar();
		// The shield icon in the header puts the shield shop on top, and its pack list arrives as
		// a layer.
		pulsar(menu, R.id.inc_cabecera_1_iv_escudos);
		arriba(menu, EscudosFrg.class);
		View packs = capa(menu, R.id.inc_dlg_comprar_escudos_list);
		AdapterView<?> lista = (AdapterView<?>) packs.findViewById(R.id.inc_dlg_comprar_escudos_list);
		assertEquals("40", texto(packs, R.id.inc_dlg_comprar_escudos_tienes_x));
		assertEquals(4, lista.getAdapter().getCount());
		// The second pack costs 1.99, the same amount the PayPal link carries further on.
		assertEquals("1.99", texto(fila(lista, 1), R.id.item_comprar_escudos_tv_coste));

		// The offer wall, with the manager's id.
		pulsar(fila(lista, 0), R.id.item_comprar_escudos_tv_comprar);
		// The offer wall keeps the manager id in a field with no getter, so the field is read by
		// reflection.
		assertEquals("1001", ReflectionHelpers.getField(TapjoyConnect.getTapjoyConnectInstance(), "userID"));

		// Google: the billing stand-in answers unpaid, so nothing is reported and the shields stay.
		pulsar(fila(lista, 1), R.id.item_comprar_escudos_tv_comprar);
		pulsar(capa(menu, R.id.metp_google), R.id.metp_google);
		// Idling the main looper lets the billing answer be handled before the shield count is
		// read again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("40", texto(packs, R.id.inc_dlg_comprar_escudos_tienes_x));

		// PayPal opens its page for this pack, with the notification going to the game server.
		pulsar(capa(menu, R.id.metp_paypal), R.id.metp_paypal);
		// PayPal is chosen for the pack picked last (row 1), so the browser intent that is started
		// carries that pack's 1.99.
		Intent pagina = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pagina.getAction());
		String url = pagina.getDataString();
		// endsWith makes notify_url the last parameter of the URL, pointing at the game server's
		// paypal/ipn.php.
		assertTrue(url, url.contains("paypal.com/cgi-bin/webscr") && url.contains("&amount=1.99&")
				&& url.endsWith("&notify_url=" + Config.gameURL + "paypal/ipn.php"));
	}

	/** Types an amount through the app's input layer. */
	static void escribir(MainMenu menu, View campo, String cantidad) {
		// Tapping the field opens the app's text box layer; the amount is typed and accepted
		// there, which is how the field receives it.
		campo.performClick();
		View caja = capa(menu, R.id.inc_dlg_caja_texto_et);
		((EditText) caja.findViewById(R.id.inc_dlg_caja_texto_et)).setText(cantidad);
		pulsar(caja, R.id.inc_dlg_caja_texto_tv_aceptar);
	}

	/** The bank's screen, once it shows what is in the bank. */
	static View banco(MainMenu menu) {
		// Tag "3" and the bank icon on the club screen lead to BancoFrg.
		View v = abrir(menu, "3", R.id.club_iv_banco, BancoFrg.class).getView();
		// Figures go through Functions.formatearDinero, so the check follows the app's money
		// format; 5,000,000 in the bank means the first answer is on show.
		esperar(() -> texto(v, R.id.bnk_tv_enbanco).equals(Functions.formatearDinero(5000000)));
		return v;
	}

	@Test
	public void depositAndWithdrawAtTheBank() {
		MainMenu menu = entrar();
		View v = banco(menu);

		escribir(menu, v.findViewById(R.id.bnk_et_ingresar), "1000000");
		pulsar(v, R.id.bnk_btn_ingresar);
		// Depositing 1,000,000 onto the 5,000,000 gives 6,000,000 in the bank, and available money
		// drops to 59,000,000.
		esperar(() -> texto(v, R.id.bnk_tv_enbanco).equals(Functions.formatearDinero(6000000)));
		assertEquals(Functions.formatearDinero(59000000), texto(v, R.id.bnk_tv_disponible));
		// The input is emptied once the deposit has gone through.
		assertEquals("", texto(v, R.id.bnk_et_ingresar));

		escribir(menu, v.findViewById(R.id.bnk_et_retirar), "1000000");
		pulsar(v, R.id.bnk_btn_retirar);
		esperar(() -> texto(v, R.id.bnk_tv_enbanco).equals(Functions.formatearDinero(4000000)));
		assertEquals(Functions.formatearDinero(60900000), texto(v, R.id.bnk_tv_disponible));

		// Back before the answer comes: the answer finds the bank gone, and the club stays on show.
		escribir(menu, v.findViewById(R.id.bnk_et_ingresar), "1000000");
		// The click goes straight to performClick rather than through pulsar, and back is pressed
		// right after it.
		v.findViewById(R.id.bnk_btn_ingresar).performClick();
		menu.onBackPressed();
		// The menu is handed to cargado before the current fragment is read.
		cargado(menu);
		assertTrue(CompeticionTest.actual(menu) instanceof ClubFrg);
	}

	@Test
	public void anEmptyAmountGoesAsZeroAndAnUnreadableOneAsTheLargest() {
		MainMenu menu = entrar();
		View v = banco(menu);

		// With the field left empty, the deposit brings up the prompt to write an amount.
		pulsar(v, R.id.bnk_btn_ingresar);
		View aviso = capa(menu, R.id.inc_dlg_alerta_general_tv_mensaje);
		assertEquals("Escribe la cantidad que quieres ingresar.", texto(aviso, R.id.inc_dlg_alerta_general_tv_mensaje));
		pulsar(aviso, R.id.inc_dlg_alerta_general_tv_aceptar);

		// 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647); with 5,000,000 in the bank,
		// the withdrawal is refused with the not-enough-money message.
		escribir(menu, v.findViewById(R.id.bnk_et_retirar), "3000000000");
		pulsar(v, R.id.bnk_btn_retirar);
		aviso = capa(menu, R.id.inc_dlg_alerta_general_tv_mensaje);
		assertEquals("No tienes tanto dinero en el banco.", texto(aviso, R.id.inc_dlg_alerta_general_tv_mensaje));
	}

	@Test
	public void facilitiesAreCollectedUpgradedAndBuilt() {
		MainMenu menu = entrar();
		InstalacionesFrg inst = abrir(menu, "3", R.id.club_iv_instalaciones, InstalacionesFrg.class);
		View v = inst.getView();
		// The stadium's pick icon has a click listener only once the screen is set up, so an
		// earlier click would do nothing.
		esperar(() -> v.findViewById(R.id.instalacionesfrg_iv_estadio_pick).hasOnClickListeners());

		pulsar(v, R.id.instalacionesfrg_iv_estadio_pick);
		// Collecting the stadium brings the budget in the header to 60,020,000.
		esperar(() -> texto(v, R.id.inc_cabecera_2_tv_presupuesto).equals(Functions.formatearNumero(60020000)));

		// The level picked in the dialog's grid is the one the button buys.
		pulsar(v, R.id.instalacionesfrg_iv_parque_pick);
		View dialogo = capa(menu, R.id.inc_dlg_inst_plot_gv);
		// Clicking row 0 of the plot dialog's level grid switches the dialog's name to the level
		// that its buy button will buy.
		fila((AdapterView<?>) dialogo.findViewById(R.id.inc_dlg_inst_plot_gv), 0).performClick();
		esperar(() -> texto(dialogo, R.id.inc_dlg_inst_plot_tv_nombre_inst).equals("Tienda del club"));
		pulsar(dialogo, R.id.inc_dlg_inst_plot_tv_comprar_bt);
		View hecho = capa(menu, R.id.inc_dlg_alert_instalaciones_tv_desc);
		assertEquals("Has comprado Tienda del club.", texto(hecho, R.id.inc_dlg_alert_instalaciones_tv_desc));
		pulsar(hecho, R.id.inc_dlg_alert_instalaciones_tv_aceptar);

		String[][] compras = { { "parque", "Megatienda" }, { "bota", "Museo del club" } };
		for (String[] c : compras) {
			// Pick ids are built from the plot name and found with getIdentifier, so "parque"
			// gives instalacionesfrg_iv_parque_pick; each purchase is that plot's next one.
			pulsar(v, menu.getResources().getIdentifier("instalacionesfrg_iv_" + c[0] + "_pick", "id", menu.getPackageName()));
			pulsar(capa(menu, R.id.inc_dlg_inst_plot_tv_comprar_bt), R.id.inc_dlg_inst_plot_tv_comprar_bt);
			View ok = capa(menu, R.id.inc_dlg_alert_instalaciones_tv_desc);
			assertEquals("Has comprado " + c[1] + ".", texto(ok, R.id.inc_dlg_alert_instalaciones_tv_desc));
			pulsar(ok, R.id.inc_dlg_alert_instalaciones_tv_aceptar);
		}
		// After the three purchases, the budget reads 57,000,000.
		assertEquals(Functions.formatearNumero(57000000), texto(v, R.id.inc_cabecera_2_tv_presupuesto));
	}

	@Test
	public void theStadiumLeadsToTheCompetitionTab() {
		MainMenu menu = entrar();
		InstalacionesFrg inst = abrir(menu, "3", R.id.club_iv_instalaciones, InstalacionesFrg.class);
		View estadio = inst.getView().findViewById(R.id.instalaciones_iv_instalaciones);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap on the stadium image.
		estadio.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		estadio.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		// Robolectric draws no frames: the zoom is moved to its last frame as drawing would.
		Animation zoom = inst.getView().findViewById(R.id.scene_container).getAnimation();
		// The first getTransformation starts the zoom at the current time, idleFor moves the clock
		// past computeDurationHint, and the second call reaches the last frame, after which the
		// competition screen is on top.
		zoom.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(zoom.computeDurationHint()));
		zoom.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		arriba(menu, CompeticionFrg.class);
		// The competition screen opens on the tab tagged "1".
		assertEquals("1", ((TabHost) menu.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void aJobIsDoneAndCoolsDown() {
		MainMenu menu = entrar();
		TrabajosFrg trabajos = abrir(menu, "3", R.id.club_iv_trabajos, TrabajosFrg.class);
		AdapterView<?> lista = (AdapterView<?>) trabajos.getView().findViewById(R.id.lista_trabajos);
		View fila = fila(lista, 0);
		assertEquals("Firmar autógrafos", texto(fila, R.id.item_trabajosfrg_fila_tv_nombre));
		// A job not yet done shows no countdown.
		assertEquals(View.GONE, fila.findViewById(R.id.item_trabajosfrg_tv_contador).getVisibility());

		// Tapping the energy block does the job, after which the header's energy starts with 17/.
		pulsar(fila, R.id.item_trabajosfrg_fila_ll_energia);
		esperar(() -> texto(trabajos.getView(), R.id.inc_cabecera_2_tv_energia).startsWith("17/"));
		// The earlier row is a detached copy, so the row is drawn again to see the new state.
		fila = fila(lista, 0);
		assertEquals(View.VISIBLE, fila.findViewById(R.id.item_trabajosfrg_tv_contador).getVisibility());
		// While the countdown shows, the energy block is hidden, so the job cannot be started
		// again.
		assertEquals(View.GONE, fila.findViewById(R.id.item_trabajosfrg_fila_ll_energia).getVisibility());
	}

	@Test
	public void aJobWhoseCountdownEndsIsOfferedAgain() {
		MainMenu menu = entrar();
		TrabajosFrg trabajos = abrir(menu, "3", R.id.club_iv_trabajos, TrabajosFrg.class);
		ListView lista = (ListView) trabajos.getView().findViewById(R.id.lista_trabajos);
		// Waiting for row 0 makes sure the list is filled before the tabs are used.
		fila(lista, 0);
		((ViewGroup) trabajos.getView().findViewById(R.id.trabajosfrg_ll_tabs)).getChildAt(1).performClick();
		View fila = CompeticionTest.filas(lista).getChildAt(1);
		assertEquals("Charla en un colegio", texto(fila, R.id.item_trabajosfrg_fila_tv_nombre));
		// The energy block coming back on marks the end of the countdown.
		esperar(() -> fila.findViewById(R.id.item_trabajosfrg_fila_ll_energia).getVisibility() == View.VISIBLE);

		// Drawn again, the row still offers the job.
		lista.getAdapter().getView(1, fila, lista);
		assertEquals(View.VISIBLE, fila.findViewById(R.id.item_trabajosfrg_fila_ll_energia).getVisibility());
		assertEquals(View.GONE, fila.findViewById(R.id.item_trabajosfrg_tv_contador).getVisibility());
	}
}
