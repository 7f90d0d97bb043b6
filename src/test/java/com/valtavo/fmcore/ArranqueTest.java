/*
 * JUnit tests of the start-up flow, built on Partida's helpers and its servidor field. The known
 * device must land on MainMenu showing Escritorio and the budget header. An unknown device must
 * stay on Login_New with its three login buttons. A stopped server must bring up a popup with no
 * close button. The desk's facilities icon must switch to tab "3", and back from there must leave
 * ClubFrg.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.valtavo.utils.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: Login_New's requests, the desk of a known device, a new device, no server, the tabs. */
public class ArranqueTest extends Partida {

	@Test
	public void knownDeviceReachesTheDeskWithTheServersHeader() {
		MainMenu menu = entrar();
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof Escritorio);
		// The expected header is the fixture's usuario.presupuesto run through
		// Functions.formatearNumero, so the check follows the fixture data rather than a fixed
		// formatted string.
		assertEquals(Functions.formatearNumero(mundo().optJSONObject("usuario").optInt("presupuesto")), texto(menu, R.id.inc_cabecera_1_tv_presupuesto));
	}

	@Test
	public void newDeviceStopsAtTheLoginButtons() {
		dispositivo("dispositivo-nuevo");
		Login_New login = Robolectric.buildActivity(Login_New.class).setup().get();
		// The new-game button turning visible is the point at which the other two buttons are
		// checked; no activity may have been started, so the user stays on the login screen.
		esperar(() -> login.findViewById(R.id.loginfrg_bt_nueva_partida).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginfrg_bt_fb_connect).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginfrg_bt_restaurar).getVisibility());
		assertTrue(texto(login, R.id.loginfrg_bt_nueva_partida).length() > 0);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void noServerShowsTheConnectionPopup() {
		// The server is stopped first while the known device is kept, so the start can fail only
		// for lack of a connection.
		servidor.stop();
		dispositivo(CONOCIDO);
		Login_New login = Robolectric.buildActivity(Login_New.class).setup().get();
		FrameLayout capas = login.findViewById(R.id.layer_generic);
		// The popup is added as a child of layer_generic only after the failed request, so the
		// test waits for the first child before reading it.
		esperar(() -> capas.getChildCount() > 0);
		View popup = capas.getChildAt(0);
		assertTrue(((TextView) popup.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje)).getText().length() > 0);
		assertEquals(View.GONE, popup.findViewById(R.id.plusx_bot_close).getVisibility());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void theFacilitiesOfTheDeskSwitchToTheClubTab() {
		MainMenu menu = entrar();
		pulsar(menu, R.id.escritorio_iv_instalaciones);
		assertEquals("3", ((TabHost) menu.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof InstalacionesFrg);
		menu.onBackPressed();
		// Idling the main looper lets the back navigation finish before the fragment is read;
		// ClubFrg is the root screen of tab "3".
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Fragment raiz = menu.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		assertTrue(raiz instanceof ClubFrg);
	}
}
