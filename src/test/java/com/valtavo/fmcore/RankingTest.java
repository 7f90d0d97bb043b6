/*
 * Opens the ranking tab's screens through CompeticionTest's helpers and checks their lists against
 * the server's fixed data, then walks every section tab's menu. pestana selects a bottom tab by
 * its key and returns its root fragment, abrir taps an icon and returns the fragment that opens,
 * and capa gives the top layer. Counts and titles are awaited with esperar because answers arrive
 * on other threads.
 */
package com.valtavo.fmcore;

import static com.valtavo.fmcore.CompeticionTest.abrir;
import static com.valtavo.fmcore.CompeticionTest.actual;
import static com.valtavo.fmcore.CompeticionTest.capa;
import static com.valtavo.fmcore.CompeticionTest.filas;
import static com.valtavo.fmcore.CompeticionTest.pestana;
import static com.valtavo.fmcore.CompeticionTest.txt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

/** Rankings, sprints, prizes and points, and what each section menu opens. */
public class RankingTest extends Partida {

	/**
	 * Tab "2" is the ranking tab; the icon is looked up in its root fragment's view.
	 */
	private <T extends Fragment> T desdeRanking(MainMenu menu, int icono, Class<T> cls) {
		RankingFrg r = pestana(menu, "2", RankingFrg.class);
		return abrir(menu, r.getView().findViewById(icono), cls);
	}

	@Test
	public void seasonRankingAndAUserSearch() {
		MainMenu menu = entrar();
		Rankingfrg_ranking r = desdeRanking(menu, R.id.ranking_iv_ranking_general, Rankingfrg_ranking.class);
		ListView lista = (ListView) r.getView().findViewById(R.id.rankingfrg_ranking_lv);
		// Five rows in the season ranking, with the player's own position shown as 3.
		esperar(() -> lista.getAdapter().getCount() == 5);
		assertEquals("3", txt(r.getView(), R.id.rankingfrg_ranking_pos));
		assertEquals("Primer premio", txt(r.getView(), R.id.rankingfrg_ranking_tv_titulo_premios_1));
		assertEquals("Los Halcones", txt(filas(lista).getChildAt(0), R.id.item_ranking_tv_nom_usu));

		// Tapping the search field opens a text-box layer, and accepting it copies the text into
		// the field.
		r.getView().findViewById(R.id.rankingfrg_ranking_et_searcher).performClick();
		((EditText) capa(menu).findViewById(R.id.inc_dlg_caja_texto_et)).setText("Pruebas");
		capa(menu).findViewById(R.id.inc_dlg_caja_texto_tv_aceptar).performClick();
		assertEquals("Pruebas", txt(r.getView(), R.id.rankingfrg_ranking_et_searcher));
		// The magnifier sends the search, and the list is replaced by the single match.
		r.getView().findViewById(R.id.rankingfrg_ranking_iv_searcher).performClick();
		esperar(() -> lista.getAdapter().getCount() == 1);
		assertEquals("Míster Pruebas", txt(filas(lista).getChildAt(0), R.id.item_ranking_tv_nom_usu));
	}

	@Test
	public void friendsRanking() {
		MainMenu menu = entrar();
		Rankingfrg_amigos a = desdeRanking(menu, R.id.rankingfrg_iv_ranking_amigos, Rankingfrg_amigos.class);
		ListView lista = (ListView) a.getView().findViewById(R.id.rankingfrg_lv_amigos);
		// Three friends, in the server's order.
		esperar(() -> lista.getAdapter().getCount() == 3);
		assertEquals("Peña Sur", txt(filas(lista).getChildAt(2), R.id.item_ranking_tv_nom_usu));
	}

	@Test
	public void dailyWeeklyAndMonthlySprints() {
		MainMenu menu = entrar();
		Rankingfrg_sprints s = desdeRanking(menu, R.id.rankingfrg_iv_ranking_sprints, Rankingfrg_sprints.class);
		View v = s.getView();
		// The screen opens on the daily sprint; its title arrives with the answer.
		esperar(() -> txt(v, R.id.item_ranking_sprint_premio_tv_titulo).equals("Sprint diario"));
		assertEquals("10:00", txt(v, R.id.item_ranking_sprint_premio_tv_iniFecha));

		// Weekly and monthly share this container, so after each tab switch its first child is the
		// new tab's first row.
		ViewGroup filas = (ViewGroup) v.findViewById(R.id.item_ranking_sprint_week_lista);
		v.findViewById(R.id.rankingfrg_sprint_tv_tab2).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.rankingfrg_sprint_item_week_month).getVisibility());
		assertEquals("Sprint semanal", txt(v, R.id.item_ranking_sprint_week_tv_titulo_premios));
		assertEquals("Marea Azul", txt(filas.getChildAt(0), R.id.item_ranking_tv_nom_usu));

		v.findViewById(R.id.rankingfrg_sprint_tv_tab3).performClick();
		assertEquals("Sprint mensual", txt(v, R.id.item_ranking_sprint_week_tv_titulo_premios));
		View primera = filas.getChildAt(0);
		assertEquals("Los Halcones", txt(primera, R.id.item_ranking_tv_nom_usu));
		// The rows are rebuilt, which shows as a new first child view, and Los Halcones stays
		// first.
		v.findViewById(R.id.item_ranking_menu_posicion).performClick();
		esperar(() -> filas.getChildAt(0) != primera);
		assertEquals("Los Halcones", txt(filas.getChildAt(0), R.id.item_ranking_tv_nom_usu));
	}

	@Test
	public void prizesAndTheirRules() {
		MainMenu menu = entrar();
		Premiosfrg p = desdeRanking(menu, R.id.ranking_iv_premios, Premiosfrg.class);
		ViewGroup lista = (ViewGroup) p.getView().findViewById(R.id.lista_contenedor);
		// Three prizes; the second one's rules button is used below.
		esperar(() -> lista.getChildCount() == 3);
		assertEquals("Invicto", txt(lista.getChildAt(1), R.id.premiosfrg_tv_titulo));

		lista.getChildAt(1).findViewById(R.id.premiosfrg_tv_boton).performClick();
		WebView bases = (WebView) capa(menu).findViewById(R.id.bases_parte2_webview);
		// The rules open as a WebView layer loading the help section "bases" in Spanish.
		assertTrue(shadowOf(bases).getLastLoadedUrl().endsWith("/help_iphone/ayuda_seccion.php?seccion=bases&idioma=es"));
	}

	@Test
	public void pointsRules() {
		MainMenu menu = entrar();
		Puntosfrg p = desdeRanking(menu, R.id.ranking_iv_puntos, Puntosfrg.class);
		// The points screen shows fixed text, so no answer needs to be awaited.
		assertEquals("Por jugar", txt(p.getView(), R.id.puntosfrg_tit_por_jugar));
	}

	@Test
	public void sectionMenusOpenTheirScreens() {
		MainMenu menu = entrar();
		// Each row holds a tab key, its root fragment class, then pairs of icon id and expected
		// fragment class; the inner loop steps by two from index 2, so each row needs an even
		// length, e.g. row "1" has 14 entries, six pairs.
		Object[][] menus = {
				{ "1", CompeticionFrg.class, R.id.competicion_iv_reto, RetoFrg.class, R.id.competicion_iv_torneo, TorneoFrg.class,
						R.id.competicion_iv_liga, ComingSoonFrg.class, R.id.competicion_iv_alinear, AlinearFrg.class,
						R.id.competicion_iv_entrenar, EntrenarFrg.class, R.id.competicion_iv_fusion, FusionFrg.class },
				{ "2", RankingFrg.class, R.id.ranking_iv_ranking_general, Rankingfrg_ranking.class, R.id.rankingfrg_iv_ranking_amigos, Rankingfrg_amigos.class,
						R.id.rankingfrg_iv_ranking_sprints, Rankingfrg_sprints.class, R.id.ranking_iv_premios, Premiosfrg.class,
						R.id.ranking_iv_puntos, Puntosfrg.class },
				{ "3", ClubFrg.class, R.id.club_iv_instalaciones, InstalacionesFrg.class, R.id.club_iv_banco, BancoFrg.class,
						R.id.club_iv_ficha, ComingSoonFrg.class, R.id.club_iv_socios, ComingSoonFrg.class,
						R.id.club_iv_trabajos, TrabajosFrg.class, R.id.club_iv_empleados, ComingSoonFrg.class },
				{ "4", TiendaFrg.class, R.id.tienda_iv_general, TiendaComprarFrg.class, R.id.tienda_iv_equipamientos, TiendaComprarFrg.class,
						R.id.tienda_iv_estimulos, TiendaComprarFrg.class, R.id.tienda_iv_sobres, GachaFrg.class,
						R.id.tienda_iv_fichajes, FichajesFrg.class, R.id.tienda_iv_subasta, ComingSoonFrg.class } };
		for (Object[] m : menus) {
			// The casts are unchecked because the table is Object[][].
			@SuppressWarnings("unchecked")
			Fragment raiz = pestana(menu, (String) m[0], (Class<Fragment>) m[1]);
			for (int i = 2; i < m.length; i += 2) {
				@SuppressWarnings("unchecked")
				Fragment f = abrir(menu, raiz.getView().findViewById((Integer) m[i]), (Class<Fragment>) m[i + 1]);
				// Screens not yet built share ComingSoonFrg, whose header reads "Próximamente".
				if (f instanceof ComingSoonFrg)
					assertEquals("Próximamente", txt(f.getView(), R.id.inc_cabecera_2_txt_seccion));
				// The shop shows itself, once tienda.php answers, as a layer with its own close
				// button; the rest go back once their answer is in.
				if (f instanceof TiendaComprarFrg)
					ClubTest.capa(menu, R.id.tienda_btn_close).findViewById(R.id.tienda_btn_close).performClick();
				else {
					cargado(menu);
					menu.onBackPressed();
				}
				// Each icon is tapped from the root, waiting for it to be current again before the
				// next pair.
				esperar(() -> actual(menu) == raiz);
			}
		}
	}
}
