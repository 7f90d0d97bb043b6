package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.valtavo.utils.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: Login_New's requests, the desk of a known device, a new device, no server, the tabs. */
public class ArranqueTest extends Partida {

	@Test
	public void knownDeviceReachesTheDeskWithTheServersHeader() {
		MainMenu menu = entrar();
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof Escritorio);
		assertEquals(Functions.formatearNumero(mundo().optJSONObject("usuario").optInt("presupuesto")), texto(menu, R.id.inc_cabecera_1_tv_presupuesto));
	}
}
