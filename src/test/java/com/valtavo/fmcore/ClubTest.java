/*
 * Tests of the club and squad screens, driven through MainMenu against the answers of the server.
 * The static helpers are shared with other tests (CompeticionTest calls capa). abrir switches the
 * TabHost and taps a root icon, arriba waits for a fragment class in realtabcontent, and capa
 * waits for a popup layer. posicion and fila find an adapter row by player id. pulsar idles the
 * main looper after each click, so posted work runs before the next step.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.Jugador;

import org.junit.Test;

/** The club and the squad: training, the line-up, the market, fusion and card packs. */
public class ClubTest extends Partida {

	/** Opens the tab and taps the icon of its root screen; returns the screen the app put on top. */
	static <T extends Fragment> T abrir(MainMenu menu, String tab, int icono, Class<T> cls) {
		((TabHost) menu.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
		// Idling after the tab switch commits the tab's root fragment, so its icon exists when
		// pulsar looks it up.
		shadowOf(Looper.getMainLooper()).idle();
		pulsar(menu, icono);
		return arriba(menu, cls);
	}

	static <T extends Fragment> T arriba(MainMenu menu, Class<T> cls) {
		// The fragment held in realtabcontent is the screen on top; waiting covers transactions
		// and loads that finish later.
		esperar(() -> cls.isInstance(menu.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)));
		return cls.cast(menu.getSupportFragmentManager().findFragmentById(R.id.realtabcontent));
	}

	/** The layer on top of layer_generic, once one holding the view id is shown. */
	static View capa(MainMenu menu, int id) {
		ViewGroup capas = (ViewGroup) menu.findViewById(R.id.layer_generic);
		// Only the last child, the topmost layer, counts: a lower layer that holds the id does not
		// end the wait. An earlier popup that is still on top keeps the wait going until a new one
		// covers it.
		esperar(() -> capas.getChildCount() > 0 && capas.getChildAt(capas.getChildCount() - 1).findViewById(id) != null);
		return capas.getChildAt(capas.getChildCount() - 1);
	}

	static String texto(View v, int id) {
		// Throws ClassCastException when the id is not a TextView, and NullPointerException when
		// no view has that id.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void pulsar(View v, int id) {
		v.findViewById(id).performClick();
		// Runs the click handlers' posted work on the main looper before the caller asserts
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Where the list holds the player with that user id (or, in the market, that player id). */
	static int posicion(AdapterView<?> lista, int id) {
		// Linear scan in adapter order; the first row whose user id or player id equals id wins,
		// so a user id equal to another row's player id matches whichever row comes first. Every
		// item must be a Jugador, or the cast throws.
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			Jugador j = (Jugador) lista.getAdapter().getItem(i);
			if (j.getIdUserJugadores() == id || j.getIdJugador() == id) return i;
		}
		// -1 when no row matches, including an empty adapter.
		return -1;
	}

	/** The row the list's own adapter draws for that player. */
	static View fila(AdapterView<?> lista, int id) {
		// Waits until the adapter is set and holds the player. getView with a null convertView
		// builds a fresh row that is not attached to the list, so each call shows the item's
		// current data; the test re-calls fila to read values after a change.
		esperar(() -> lista.getAdapter() != null && posicion(lista, id) >= 0);
		return lista.getAdapter().getView(posicion(lista, id), null, lista);
	}

	@Test
	public void trainingRaisesFitnessAndLowEnergyLeadsToTheShop() {
		MainMenu menu = entrar();
		EntrenarFrg entrenar = abrir(menu, "1", R.id.competicion_iv_entrenar, EntrenarFrg.class);
		AdapterView<?> grid = (AdapterView<?>) entrenar.getView().findViewById(R.id.gridview);

		// Trains player 505 and waits on the model's ef value reaching 74 before checking the
		// redrawn row and the energy header of 19 out of 30.
		pulsar(fila(grid, 505), R.id.item_carta_entrenar_tv_entrenar);
		esperar(() -> ((Jugador) grid.getAdapter().getItem(posicion(grid, 505))).getEf() == 74);
		assertEquals("74", texto(fila(grid, 505), R.id.item_carta_peq_musculacion));
		assertEquals("19/30", texto(entrenar.getView(), R.id.inc_cabecera_2_tv_energia));

		// Player 511 cannot be trained with the energy left; accepting the warning must move the
		// user to TiendaComprarFrg.
		pulsar(fila(grid, 511), R.id.item_carta_entrenar_tv_entrenar);
		View aviso = capa(menu, R.id.inc_dlg_alerta_general_tv_mensaje);
		assertEquals("No te queda energía para entrenar.", texto(aviso, R.id.inc_dlg_alerta_general_tv_mensaje));
		pulsar(aviso, R.id.inc_dlg_alerta_general_tv_aceptar);
		arriba(menu, TiendaComprarFrg.class);
	}

	/** The line of the line-up screen for a position, 1 to 4. */
	static ViewGroup linea(AlinearFrg alinear, int posicion) {
		// Index posicion - 1: 1 is the goalkeeper line and 4 the forwards; 0 or 5 throws
		// ArrayIndexOutOfBoundsException.
		int[] ids = { R.id.alinearfrg_portero, R.id.alinearfrg_defensas, R.id.alinearfrg_medios, R.id.alinearfrg_delanteros };
		return (ViewGroup) alinear.getView().findViewById(ids[posicion - 1]);
	}

	/** Opens the line-up and its editor of the eleven, and takes the midfielder Raúl Pino out. */
	static AlinearModificarOnceFrg sinUnMedio(MainMenu menu, AlinearFrg alinear) {
		// Four midfielders mark the loaded 1-4-4-2 line-up; opening the editor before that would
		// edit an empty squad. Player 512 is then tapped out in the editor's grid.
		esperar(() -> linea(alinear, 3).getChildCount() == 4);
		pulsar(alinear.getView(), R.id.alinearfr_modificar);
		AlinearModificarOnceFrg once = arriba(menu, AlinearModificarOnceFrg.class);
		pulsar(fila((AdapterView<?>) once.getView().findViewById(R.id.alinear_modificar_once_grid), 512), R.id.item_carta_peq_raiz);
		return once;
	}

	@Test
	public void theElevenPickedIsSavedAndRedrawn() {
		MainMenu menu = entrar();
		AlinearFrg alinear = abrir(menu, "1", R.id.competicion_iv_alinear, AlinearFrg.class);
		AlinearModificarOnceFrg once = sinUnMedio(menu, alinear);

		// 1-4-4-2 becomes 1-4-3-3 with the forward who was not called.
		pulsar(fila((AdapterView<?>) once.getView().findViewById(R.id.alinear_modificar_once_grid), 518), R.id.item_carta_peq_raiz);
		// Saving shows a confirmation layer, found by its close button, whose text is checked
		// before it is closed.
		pulsar(once.getView(), R.id.inc_cabecera_2_tv_guardar);
		View ok = capa(menu, R.id.inc_dlg_alert_ok_close);
		assertEquals("Alineación guardada.", texto(ok, R.id.inc_dlg_alert_texto));
		pulsar(ok, R.id.inc_dlg_alert_ok_close);

		// Identity check: the same AlinearFrg instance comes back rather than a new one.
		assertTrue(arriba(menu, AlinearFrg.class) == alinear);
		// Three forwards and three midfielders show the 1-4-3-3 redrawn from the saved eleven.
		esperar(() -> linea(alinear, 4).getChildCount() == 3);
		assertEquals(3, linea(alinear, 3).getChildCount());
	}

	@Test
	public void anElevenTheCodeRefusesIsNotSent() {
		MainMenu menu = entrar();
		AlinearFrg alinear = abrir(menu, "1", R.id.competicion_iv_alinear, AlinearFrg.class);
		AlinearModificarOnceFrg once = sinUnMedio(menu, alinear);

		// Saving with only ten picked must show the fixture's MSG_error_titulares text from
		// textos_listado.php under alineacion.
		pulsar(once.getView(), R.id.inc_cabecera_2_tv_guardar);
		View aviso = capa(menu, R.id.inc_dlg_alerta_general_tv_mensaje);
		assertEquals(mundo().optJSONObject("respuestas").optJSONObject("textos_listado.php").optJSONObject("textos")
				.optJSONObject("alineacion").optString("MSG_error_titulares"), texto(aviso, R.id.inc_dlg_alerta_general_tv_mensaje));
		pulsar(aviso, R.id.inc_dlg_alerta_general_tv_aceptar);

		// Back on the line-up, which loads the squad again: the server kept the old eleven.
		pulsar(once.getView(), R.id.inc_cabecera_2_tv_atras);
		assertTrue(arriba(menu, AlinearFrg.class) == alinear);
		// Four midfielders again prove the line-up still shows the old 1-4-4-2.
		esperar(() -> linea(alinear, 3).getChildCount() == 4);
	}

	@Test
	public void signingsWithMoneyShieldsAndALimitedOne() {
		MainMenu menu = entrar();
		FichajesFrg fichajes = abrir(menu, "4", R.id.tienda_iv_fichajes, FichajesFrg.class);
		AdapterView<?> lista = (AdapterView<?>) fichajes.getView().findViewById(R.id.fichajesfrg_lista);

		// Each pair holds a player id and the button that buys him; mensajes is aligned with it by
		// index, so row i expects mensajes[i].
		int[][] compras = { { 301, R.id.item_fichajesfrg_bt_dinero }, { 302, R.id.item_fichajesfrg_bt_escudos },
				{ 305, R.id.item_fichajesfrg_bt_escudos_new } };
		String[] mensajes = { "Has fichado a Samu Ibarra.", "Has fichado a Quique Vera con escudos.",
				"Has fichado a Tomás Aranda, edición limitada." };
		for (int i = 0; i < compras.length; i++) {
			pulsar(fila(lista, compras[i][0]), compras[i][1]);
			View ok = capa(menu, R.id.inc_dlg_alert_fichaje_has_fichado);
			assertEquals(mensajes[i], texto(ok, R.id.inc_dlg_alert_fichaje_has_fichado));
			// Each confirmation is closed before the next purchase, so capa finds the next popup
			// on top and not the previous one.
			pulsar(ok, R.id.inc_dlg_alert_fichaje_tv_aceptar);
		}
	}

	@Test
	public void signingsTheServerRefusesLeadToTheShopAndToTheShields() {
		MainMenu menu = entrar();
		FichajesFrg fichajes = abrir(menu, "4", R.id.tienda_iv_fichajes, FichajesFrg.class);
		AdapterView<?> lista = (AdapterView<?>) fichajes.getView().findViewById(R.id.fichajesfrg_lista);

		// Player 303 bought with shields is refused; accepting leads to EscudosFrg, and back
		// returns to the market.
		pulsar(fila(lista, 303), R.id.item_fichajesfrg_bt_escudos);
		View aviso = capa(menu, R.id.inc_dlg_alerta_general_tv_mensaje);
		assertEquals("No tienes escudos para este fichaje.", texto(aviso, R.id.inc_dlg_alerta_general_tv_mensaje));
		pulsar(aviso, R.id.inc_dlg_alerta_general_tv_aceptar);
		arriba(menu, EscudosFrg.class);
		menu.onBackPressed();

		// The list is looked up again from the FichajesFrg now on top, rather than reusing lista,
		// after the round trip to EscudosFrg.
		pulsar(fila((AdapterView<?>) arriba(menu, FichajesFrg.class).getView().findViewById(R.id.fichajesfrg_lista), 304), R.id.item_fichajesfrg_bt_dinero);
		aviso = capa(menu, R.id.inc_dlg_alerta_general_tv_mensaje);
		assertEquals("No tienes presupuesto para este fichaje.", texto(aviso, R.id.inc_dlg_alerta_general_tv_mensaje));
		pulsar(aviso, R.id.inc_dlg_alerta_general_tv_aceptar);
		// A refused money purchase (player 304) leads to the shop instead.
		arriba(menu, TiendaComprarFrg.class);
	}

	@Test
	public void refreshingTheMarketIsPaidAndBringsANewList() {
		MainMenu menu = entrar();
		FichajesFrg fichajes = abrir(menu, "4", R.id.tienda_iv_fichajes, FichajesFrg.class);
		AdapterView<?> lista = (AdapterView<?>) fichajes.getView().findViewById(R.id.fichajesfrg_lista);
		// Five offers before the refresh; tapping the cost label pays for it, the list drops to
		// one player and the shields header reads 38.
		esperar(() -> lista.getAdapter().getCount() == 5);

		pulsar(fichajes.getView(), R.id.fichajesfrg_tv_coste_recarga);
		esperar(() -> lista.getAdapter().getCount() == 1);
		assertEquals("Iván Toledo", ((Jugador) lista.getAdapter().getItem(0)).getNombre());
		assertEquals("38", texto(fichajes.getView(), R.id.inc_cabecera_2_tv_escudos));
	}

	@Test
	public void fusingCardsRaisesTheStars() {
		MainMenu menu = entrar();
		FusionFrg fusion = abrir(menu, "1", R.id.competicion_iv_fusion, FusionFrg.class);
		// The energy cost label reading "5" marks the fusion screen as loaded.
		esperar(() -> texto(fusion.getView(), R.id.fusionfrg_coste_energia).equals("5"));

		// Taps the main card slot, then picks player 504 in the chooser layer.
		pulsar(fusion.getView(), R.id.fusionfrg_item_carta_principal);
		pulsar(fila((AdapterView<?>) capa(menu, R.id.fusionfrg_elegir_grid).findViewById(R.id.fusionfrg_elegir_grid), 504), R.id.item_carta_peq_raiz);
		ViewGroup izq = (ViewGroup) fusion.getView().findViewById(R.id.fusionfrg_contenedor_col_izq);
		// The first child of the left column is the first material slot; tapping it opens the
		// chooser again, listing three candidates.
		pulsar(izq.getChildAt(0), R.id.item_carta_peq_fusion_i_content);
		AdapterView<?> materiales = (AdapterView<?>) capa(menu, R.id.fusionfrg_elegir_grid).findViewById(R.id.fusionfrg_elegir_grid);
		assertEquals(3, materiales.getAdapter().getCount());
		pulsar(fila(materiales, 508), R.id.item_carta_peq_raiz);
		// After picking 508 as material, the fusion button must open FusionResultadoFrg with the
		// star, bonus and name texts.
		pulsar(fusion.getView(), R.id.fusionfrg_ll_button_fusion);

		FusionResultadoFrg resultado = arriba(menu, FusionResultadoFrg.class);
		assertEquals("Tu jugador pasa a 3 estrellas.", texto(resultado.getView(), R.id.fusionfrg_estrellas_estrellas));
		assertEquals("Bonus 5, ataque y defensa +400%, 18 puntos base.", texto(resultado.getView(), R.id.fusionfrg_estrellas_msg));
		assertEquals("Hugo Marín", texto(resultado.getView(), R.id.item_carta_peq_nombre_jug));
	}

	@Test
	public void aCardPackOpensIntoNewCards() {
		MainMenu menu = entrar();
		GachaFrg gacha = abrir(menu, "4", R.id.tienda_iv_sobres, GachaFrg.class);
		ViewGroup sobres = (ViewGroup) gacha.getView().findViewById(R.id.lista_contenedor);
		// Two packs are listed; the second is tapped and bought from the popup's own button.
		esperar(() -> sobres.getChildCount() == 2);

		pulsar(sobres.getChildAt(1), R.id.item_lista_gachafrg_item);
		pulsar(capa(menu, R.id.inc_dlg_gachafrg_bt_comprar), R.id.inc_dlg_gachafrg_bt_comprar);

		GachaFrgResultado resultado = arriba(menu, GachaFrgResultado.class);
		// The opened pack shows three cards, with its title and product name.
		assertEquals(3, ((ViewGroup) resultado.getView().findViewById(R.id.gachafrg_resultado_contenedor_cartas)).getChildCount());
		assertEquals("¡Sobre abierto!", texto(resultado.getView(), R.id.item_lista_gachafrg_nom_producto));
		assertEquals("Sobre oro", texto(resultado.getView(), R.id.item_gachafrg_titulo));
	}
}
