/*
 * Tests of matches and tournaments, driven through MainMenu against the server's answers. The
 * helpers differ from ClubTest's: abrir here clicks without idling the looper and relies on
 * esperar for the next screen, and capa returns the topmost layer or null without waiting, which
 * lets tests assert a popup is gone. filas lays out a ListView so rows exist as children, and
 * jugado advances the main looper's clock until the playing layer leaves. When a popup comes after
 * a request, the tests use ClubTest.capa, which waits.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.HorizontalPager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

/** Matches and tournaments: challenges, their history, results and team sheets, tournaments and their rounds. */
public class CompeticionTest extends Partida {

	static Fragment actual(MainMenu m) {
		// The fragment in realtabcontent is the screen on top; null when there is none.
		return m.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	/** Once the screen has its answer, the user picks a tab of the tab bar; its root menu shows. */
	static <T extends Fragment> T pestana(MainMenu m, String tab, Class<T> raiz) {
		// cargado runs first, so the tab is switched only once the current screen has its answer.
		cargado(m);
		((TabHost) m.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
		esperar(() -> raiz.isInstance(actual(m)));
		return raiz.cast(actual(m));
	}

	/** Taps a view and waits for the screen it opens. */
	static <T extends Fragment> T abrir(MainMenu m, View v, Class<T> cls) {
		// No explicit looper idle here; the wait below has to let the click's work run.
		v.performClick();
		esperar(() -> cls.isInstance(actual(m)));
		return cls.cast(actual(m));
	}

	/** The topmost layer (popup) in layer_generic. */
	static View capa(MainMenu m) {
		ViewGroup capas = (ViewGroup) m.findViewById(R.id.layer_generic);
		// null when layer_generic is empty, otherwise its last child, which is the layer drawn on
		// top.
		return capas.getChildCount() == 0 ? null : capas.getChildAt(capas.getChildCount() - 1);
	}

	/** Lays out a list so its rows exist as views. */
	static ListView filas(ListView lista) {
		// A 4000-pixel-tall exact size lays out every row of these short lists as a child.
		// ListView only creates views for rows it shows, so getChildAt(i) matches adapter position
		// i only while the first row is at the top.
		lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lista.layout(0, 0, 480, 4000);
		return lista;
	}

	/** Waits for the "playing" layer to leave, a second after the result shows, with the clock running on. */
	static void jugado(MainMenu m) {
		esperar(() -> {
			// Each check moves the main looper's clock 100 ms ahead, so delayed work such as the
			// one-second removal runs after about ten checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return capa(m) == null;
		});
	}

	static String txt(View raiz, int id) {
		return ((TextView) raiz.findViewById(id)).getText().toString();
	}

	/**
	 * Shared entry to the challenges: tab "1", the challenge icon, then a wait for the three
	 * rivals.
	 */
	private RetoFrg retos(MainMenu menu) {
		CompeticionFrg comp = pestana(menu, "1", CompeticionFrg.class);
		RetoFrg reto = abrir(menu, comp.getView().findViewById(R.id.competicion_iv_reto), RetoFrg.class);
		ListView lista = (ListView) reto.getView().findViewById(R.id.lista_retos);
		esperar(() -> lista.getAdapter().getCount() == 3);
		return reto;
	}

	@Test
	public void challengeARivalShowsTheMatchResult() {
		MainMenu menu = entrar();
		RetoFrg reto = retos(menu);
		ListView lista = filas((ListView) reto.getView().findViewById(R.id.lista_retos));
		// The first row is Los Halcones at a cost of 2.
		View fila = lista.getChildAt(0);
		assertEquals("Los Halcones", txt(fila, R.id.item_retofrg_fila_tv_nombre));
		assertEquals("2", txt(fila, R.id.item_retofrg_fila_coste_reto));

		// A challenge that the server refuses shows its message; the popup's button closes it.
		lista.getChildAt(2).findViewById(R.id.item_retofrg_fila_coste_reto).performClick();
		View aviso = ClubTest.capa(menu, R.id.inc_dlg_alerta_general_tv_mensaje);
		assertEquals("No te queda energía para retar a este club.", txt(aviso, R.id.inc_dlg_alerta_general_tv_mensaje));
		aviso.findViewById(R.id.plusx_bot_close).performClick();
		// The close button removes the popup, leaving layer_generic empty.
		assertTrue(capa(menu) == null);

		// A rival team that the server refuses: its message shows and the list stays.
		reto.getView().findViewById(R.id.retofrg_tv_cambiar).performClick();
		// The eq3 team in the team-choice layer is refused, with its own message.
		capa(menu).findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq3_raiz).performClick();
		aviso = ClubTest.capa(menu, R.id.inc_dlg_alerta_general_tv_mensaje);
		assertEquals("No hay rivales de ese equipo ahora.", txt(aviso, R.id.inc_dlg_alerta_general_tv_mensaje));
		aviso.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar).performClick();
		assertTrue(capa(menu) == null);
		// The refusal leaves the three rivals in place.
		assertEquals(3, lista.getAdapter().getCount());

		// Another rival team: the layer lists "any" and the corporate teams.
		reto.getView().findViewById(R.id.retofrg_tv_cambiar).performClick();
		View equipos = capa(menu);
		assertEquals("Atlético Valtavo", txt(equipos, R.id.inc_dlg_cambiar_equipos_fila_eq2_nombre));
		// Choosing eq2 closes the layer and reloads the rivals; cargado waits for that load before
		// the rows are laid out again with filas, because the adapter's data changed.
		equipos.findViewById(R.id.inc_dlg_cambiar_equipos_fila_eq2_raiz).performClick();
		assertTrue(capa(menu) == null);
		cargado(menu);
		assertEquals(3, lista.getAdapter().getCount());
		fila = filas(lista).getChildAt(0);

		// Tapping the first rival's cost plays the challenge and opens ResultadoFrg with the win,
		// the rival and the 2 - 1 score.
		ResultadoFrg res = abrir(menu, fila.findViewById(R.id.item_retofrg_fila_coste_reto), ResultadoFrg.class);
		View v = res.getView();
		assertEquals("Victoria", txt(v, R.id.resultadofrg_estado_partido));
		assertEquals("Real Ribera", txt(v, R.id.resultadofrg_nombre_rival));
		assertEquals("2 - 1", txt(v, R.id.resultadofrg_goles_marcador));
	}

	@Test
	public void challengeHistoryFiltersRematchesAndClears() {
		MainMenu menu = entrar();
		RetoFrg reto = retos(menu);
		HistoricoFrg hist = abrir(menu, reto.getView().findViewById(R.id.inc_cabecera_2_tv_historico), HistoricoFrg.class);
		ListView lista = (ListView) hist.getView().findViewById(R.id.lista_historico);
		esperar(() -> lista.getAdapter().getCount() == 2);

		// The sent filter keeps one row without a rematch button; the received filter keeps one
		// with it visible.
		hist.getView().findViewById(R.id.historico_tv_enviados).performClick();
		assertEquals(1, lista.getAdapter().getCount());
		assertEquals(View.GONE, filas(lista).getChildAt(0).findViewById(R.id.item_retofrg_historico_fila_tv_revancha).getVisibility());
		hist.getView().findViewById(R.id.historico_tv_recibidos).performClick();
		assertEquals(1, lista.getAdapter().getCount());
		View revancha = filas(lista).getChildAt(0).findViewById(R.id.item_retofrg_historico_fila_tv_revancha);
		assertEquals(View.VISIBLE, revancha.getVisibility());

		// The rematch plays against Real Ribera; jugado lets the playing layer leave before going
		// back to the same HistoricoFrg.
		ResultadoFrg res = abrir(menu, revancha, ResultadoFrg.class);
		assertEquals("Real Ribera", txt(res.getView(), R.id.resultadofrg_nombre_rival));
		jugado(menu);
		menu.onBackPressed();
		esperar(() -> actual(menu) == hist);

		// The all filter brings back both rows; clearing empties the list after the server
		// answers.
		hist.getView().findViewById(R.id.historico_tv_todos).performClick();
		assertEquals(2, lista.getAdapter().getCount());
		hist.getView().findViewById(R.id.historico_tv_vaciar).performClick();
		esperar(() -> lista.getAdapter().getCount() == 0);
	}

	@Test
	public void aResultOpensEitherSidesTeamSheet() {
		MainMenu menu = entrar();
		RetoFrg reto = retos(menu);
		View fila = filas((ListView) reto.getView().findViewById(R.id.lista_retos)).getChildAt(0);
		ResultadoFrg res = abrir(menu, fila.findViewById(R.id.item_retofrg_fila_coste_reto), ResultadoFrg.class);
		// jugado waits for the playing layer to go before the team sheets are opened.
		jugado(menu);

		ResultadoDetallesFrg local = abrir(menu, res.getView().findViewById(R.id.resultadofrg_detalles_local), ResultadoDetallesFrg.class);
		assertEquals("Míster Pruebas", txt(local.getView(), R.id.resultado_detallesfrg_nombre));
		// Child 3 of the goalkeeper's RelativeLayout is read as the name, by position, so a change
		// in that layout's child order breaks this check.
		assertEquals("Iker Salgado", ((TextView) ((RelativeLayout) local.getView().findViewById(R.id.resultado_detallesfrg_portero)).getChildAt(3)).getText().toString());
		// Five on the bench: four in the first row, the fifth opens the second.
		ViewGroup fila1 = (ViewGroup) local.getView().findViewById(R.id.resultado_detallesfrg_linea1);
		ViewGroup fila2 = (ViewGroup) local.getView().findViewById(R.id.resultado_detallesfrg_linea2);
		assertEquals("Pau Ferrer", ((TextView) ((ViewGroup) fila1.getChildAt(0)).getChildAt(3)).getText().toString());
		assertEquals("Teo Campos", ((TextView) ((ViewGroup) fila2.getChildAt(0)).getChildAt(3)).getText().toString());
		assertEquals(View.VISIBLE, fila2.getChildAt(0).getVisibility());
		menu.onBackPressed();
		// Back must return to the same ResultadoFrg instance, whose rival button then opens the
		// other team's sheet.
		esperar(() -> actual(menu) == res);

		ResultadoDetallesFrg rival = abrir(menu, res.getView().findViewById(R.id.resultadofrg_detalles_rival), ResultadoDetallesFrg.class);
		assertEquals("Real Ribera", txt(rival.getView(), R.id.resultado_detallesfrg_nombre));
		assertEquals("Mario Gil", ((TextView) ((RelativeLayout) rival.getView().findViewById(R.id.resultado_detallesfrg_portero)).getChildAt(3)).getText().toString());
	}

	private TorneoFrg torneos(MainMenu menu) {
		CompeticionFrg comp = pestana(menu, "1", CompeticionFrg.class);
		// Shared entry to the tournaments: tab "1", the tournament icon, then a wait for the first
		// card in the pager.
		TorneoFrg t = abrir(menu, comp.getView().findViewById(R.id.competicion_iv_torneo), TorneoFrg.class);
		HorizontalPager pager = (HorizontalPager) t.getView().findViewById(R.id.torneo_main_scroll);
		esperar(() -> pager.getChildCount() > 0);
		return t;
	}

	@Test
	public void tournamentsBrowseEnrolAndSeeRewards() throws Exception {
		MainMenu menu = entrar();
		TorneoFrg t = torneos(menu);
		View v = t.getView();
		HorizontalPager pager = (HorizontalPager) v.findViewById(R.id.torneo_main_scroll);
		// The ongoing label ends with its count of 2 tournaments.
		assertTrue(txt(v, R.id.torneo_tv_encurso).endsWith("(2)"));
		assertEquals("Liga Relámpago", txt(pager.getChildAt(0), R.id.item_torneo_main_en_curso_tv_nombre));

		// The locked filter redraws the pager; the available filter then shows two cards, the
		// first being Copa de Primavera.
		v.findViewById(R.id.torneo_tv_bloqueados).performClick();
		assertEquals("Torneo de Leyendas", txt(pager.getChildAt(0), R.id.item_torneo_main_tv_nombre_bloq));
		v.findViewById(R.id.torneo_tv_disponibles).performClick();
		assertEquals(2, pager.getChildCount());
		View copa = pager.getChildAt(0);
		assertEquals("Copa de Primavera", txt(copa, R.id.item_torneo_main_tv_nombre));

		// The description layer and the reward layer are each read through capa and closed by
		// their own buttons.
		copa.findViewById(R.id.item_torneo_main_bt_descripcion).performClick();
		assertEquals("Juega 3 jornadas contra otros clubes. Nivel mínimo 3.", txt(capa(menu), R.id.item_torneo_descripcion_desc));
		capa(menu).findViewById(R.id.torneo_descripcion_close).performClick();

		copa.findViewById(R.id.item_torneo_main_bt_recompensa).performClick();
		assertEquals("Oro", txt(capa(menu), R.id.torneo_obtener_recompensa_nombre));
		assertEquals("20", txt(capa(menu), R.id.item_torneo_oro_recompensa_esc));
		capa(menu).findViewById(R.id.torneo_recompensa_btn_closed).performClick();

		// Joining shows an alert whose text must equal the fixture's MSG_torneo_alta under
		// textos_listado.php, torneos.
		copa.findViewById(R.id.item_torneo_main_bt_empezar_torneo).performClick();
		esperar(() -> capa(menu) != null && capa(menu).findViewById(R.id.inc_dlg_alert_texto) != null);
		JSONObject textos = mundo().getJSONObject("respuestas").getJSONObject("textos_listado.php").getJSONObject("textos").getJSONObject("torneos");
		assertEquals(textos.getString("MSG_torneo_alta"), txt(capa(menu), R.id.inc_dlg_alert_texto));
		capa(menu).findViewById(R.id.inc_dlg_alert_ok_close).performClick();

		// Once joined, the server answers that the club is already in.
		v.findViewById(R.id.torneo_tv_disponibles).performClick();
		// The card is taken again from the pager because the filter tap redrew its children.
		pager.getChildAt(0).findViewById(R.id.item_torneo_main_bt_empezar_torneo).performClick();
		// ClubTest.capa waits, since the refusal popup comes after the request.
		View aviso = ClubTest.capa(menu, R.id.inc_dlg_alerta_general_tv_mensaje);
		assertEquals(textos.getString("MSG_YA_TOY_TORNEO"), txt(aviso, R.id.inc_dlg_alerta_general_tv_mensaje));
		aviso.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar).performClick();
	}

	@Test
	public void tournamentStandingsLeaveAndFinalReward() {
		MainMenu menu = entrar();
		TorneoFrg t = torneos(menu);
		HorizontalPager pager = (HorizontalPager) t.getView().findViewById(R.id.torneo_main_scroll);
		View liga = pager.getChildAt(0);

		liga.findViewById(R.id.item_torneo_main_en_curso_bt_ranking).performClick();
		ListView tabla = (ListView) capa(menu).findViewById(R.id.torneo_clasificacion_lista);
		// The standings layer fills after its request; four clubs, with Los Halcones first as
		// "1º".
		esperar(() -> tabla.getAdapter().getCount() == 4);
		assertEquals("Los Halcones", txt(filas(tabla).getChildAt(0), R.id.item_torneo_clasificacion_fila_name));
		assertEquals("1\u00ba", txt(tabla.getChildAt(0), R.id.item_torneo_clasificacion_fila_posicion));
		capa(menu).findViewById(R.id.item_torneo_clasificacion_btn_closed).performClick();

		liga.findViewById(R.id.item_torneo_main_en_curso_abandonar_torneo).performClick();
		// Leaving the tournament redraws the pager, so the wait ends when its first child is no
		// longer the old card.
		esperar(() -> pager.getChildAt(0) != liga);

		// The second card is a finished tournament that shows its reward block.
		View acabado = pager.getChildAt(1);
		assertEquals(View.VISIBLE, acabado.findViewById(R.id.item_torneo_main_en_curso_ll_recompensa).getVisibility());
		acabado.findViewById(R.id.item_torneo_main_en_curso_recompensa).performClick();
		esperar(() -> capa(menu) != null && capa(menu).findViewById(R.id.torneo_obtener_recompensa_posicion) != null);
		assertEquals("Primer puesto", txt(capa(menu), R.id.torneo_obtener_recompensa_posicion));
		capa(menu).findViewById(R.id.torneo_obtener_recompensa_btn_closed).performClick();
		// Closing the final reward replaces t with a new TorneoFrg; cargado then waits for that
		// screen's load.
		esperar(() -> actual(menu) instanceof TorneoFrg && actual(menu) != t);
		cargado(menu);
	}

	@Test
	public void playATournamentRoundAndBackToTheRefreshedList() {
		MainMenu menu = entrar();
		TorneoFrg t = torneos(menu);
		HorizontalPager pager = (HorizontalPager) t.getView().findViewById(R.id.torneo_main_scroll);
		View tarjeta = pager.getChildAt(0);
		// Inside the tournament two matches are listed; the previous-round button swaps the first
		// row from Marea Azul to Míster Pruebas.
		TorneoInMainFrg dentro = abrir(menu, tarjeta.findViewById(R.id.item_torneo_main_en_curso_entrar_torneo), TorneoInMainFrg.class);
		ListView partidos = (ListView) dentro.getView().findViewById(R.id.torneo_in_mainfrg_lista);
		esperar(() -> partidos.getAdapter().getCount() == 2);
		assertEquals("Marea Azul", txt(filas(partidos).getChildAt(0), R.id.item_torneo_in_main_fila_nombre_eq1));
		dentro.getView().findViewById(R.id.torneo_in_main_anterior).performClick();
		assertEquals("Míster Pruebas", txt(filas(partidos).getChildAt(0), R.id.item_torneo_in_main_fila_nombre_eq1));

		// Playing the round shows a layer with the played match and a next button that opens
		// ResultadoFrg.
		dentro.getView().findViewById(R.id.torneo_in_main_disputar_jornada).performClick();
		esperar(() -> capa(menu) != null && capa(menu).findViewById(R.id.item_torneo_disputar_jornada_btn_sig) != null);
		View jugada = capa(menu);
		assertEquals("Marea Azul", txt(jugada, R.id.item_torneo_in_main_fila_nombre_eq1));
		ResultadoFrg res = abrir(menu, jugada.findViewById(R.id.item_torneo_disputar_jornada_btn_sig), ResultadoFrg.class);
		menu.onBackPressed();
		esperar(() -> actual(menu) == dentro);
		// Two backs lead from the result to the tournament screen and then to the same TorneoFrg.
		menu.onBackPressed();
		esperar(() -> actual(menu) == t);
		// MainMenu.refreshTorneos has the cards drawn again from the round's answer.
		assertTrue(pager.getChildAt(0) != tarjeta);
		assertEquals("Liga Relámpago", txt(pager.getChildAt(0), R.id.item_torneo_main_en_curso_tv_nombre));
		// Waits for the pending load before the test ends.
		cargado(menu);
	}
}
