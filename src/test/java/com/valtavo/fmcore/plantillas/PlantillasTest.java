/*
 * Robolectric tests cover Config.add reading the server's configuration, the CommonAct and
 * CommonFragment lifecycles, CommonAct's popup layers, ImageDownloader against a local HttpServer,
 * Lang texts and Connect_Holder's mode and flag bits. Pantalla and ConBanner are the smallest
 * screen and fragment that bring in the base classes' behaviour: the main_menu layout and a place
 * for the banner. Config is static state, so each test sets what it reads, and later Config.add
 * calls are checked to replace, not extend, earlier lists. UtilsTest also reads APNS for its team
 * and league lookups.
 */
package com.valtavo.fmcore.plantillas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;
import com.valtavo.fmcore.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PlantillasTest {

	/** A bare screen of the app: the game's layout, with its layers and its fragment container. */
	public static class Pantalla extends CommonAct {
		@Override
		protected void onCreate(Bundle b) {
			super.onCreate(b);
			// main_menu supplies the layer_generic and realtabcontent containers that the tests
			// reach by id.
			setContentView(R.layout.main_menu);
		}

		/**
		 * Nothing here shows a header, so the header refresh is left empty.
		 */
		@Override
		public void refreshCabecera(JSONObject datos) {}
	}

	/** A fragment whose layout holds the banner's place. */
	public static class ConBanner extends CommonFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
			// The layout is built in code with the ids the base fragment looks for: adViewParent
			// holding inc_admob_banner_view.
			LinearLayout padre = new LinearLayout(getActivity());
			padre.setId(R.id.adViewParent);
			View sitio = new View(getActivity());
			sitio.setId(R.id.inc_admob_banner_view);
			padre.addView(sitio);
			return padre;
		}
	}

	/**
	 * Flags come in three forms ('1', 'true' and the number 1), the countries include a '-' entry
	 * and the image list is null.
	 */
	public static final String APNS = "{config_version_obsoleta:'1', config_juego_abierto:'true', config_paypal_abierto:1,"
			+ " config_todos_equipos:[{id_equipo:7, nombre:'Rojos', pais:3, coorporativo:'1'}, {id_equipo:9, nombre:'Azules', pais:4, coorporativo:'0'}],"
			+ " config_ligas:[{id:3, nombre:'Liga A'}, {id:4, nombre:'Liga B'}],"
			+ " config_paises:[{abreviatura:'ES', nombre:'Espa\u00f1a'}, {abreviatura:'-', nombre:'Ninguno'}],"
			+ " config_listado_imagenes:null}";

	@Test
	public void configAddReadsFlagsListsAndCountries() throws Exception {
		Config.add(new JSONObject(APNS));
		assertTrue(Config.config_version_obsoleta);
		// 'true' reads as false and an absent flag reads as false, so only 1, as a string or a
		// number, turns a flag on.
		assertFalse(Config.config_juego_abierto);
		assertTrue(Config.config_paypal_abierto);
		assertFalse(Config.config_android_inappbilling);
		assertEquals(2, Config.lista_config_todos_equipos.size());
		EquipoC rojos = Config.lista_config_todos_equipos.get(0);
		assertEquals(7, rojos.getIdEquipo());
		assertEquals(3, rojos.getIdPais());
		assertTrue(rojos.isCoorperativo());
		assertFalse(Config.lista_config_todos_equipos.get(1).isCoorperativo());
		assertEquals(4, Config.lista_config_ligas.get(1).getId());
		assertEquals("Liga B", Config.lista_config_ligas.get(1).getNombre());
		assertEquals(2, Config.config_paises.length());
		// Two countries are stored, but the name list keeps only one, because the '-' entry is
		// left out.
		assertEquals(java.util.Arrays.asList("Espa\u00f1a"), Config.lista_config_paises);
		assertNull(Config.config_listado_imagenes);
		// A null image list leaves the date as an empty string.
		assertEquals("", Config.config_fecha_listado_imagenes);

		// A second answer rebuilds the lists instead of adding to them.
		Config.add(new JSONObject("{config_ligas:[{id:5, nombre:'Liga C'}], config_paises:[]}"));
		// A flag missing from the answer falls back to false, and a missing team list becomes
		// empty.
		assertFalse(Config.config_version_obsoleta);
		assertTrue(Config.lista_config_todos_equipos.isEmpty());
		assertEquals(1, Config.lista_config_ligas.size());
		assertTrue(Config.lista_config_paises.isEmpty());

		// An answer without the countries still loads what follows them.
		Config.add(new JSONObject("{config_listado_imagenes:'a:1'}"));
		assertTrue(Config.lista_config_paises.isEmpty());
		assertEquals("a:1", Config.config_listado_imagenes);
	}

	@Test
	public void fragmentsStartAgainWithOneBannerAndTheWakeLockGoesWithTheScreen() {
		ActivityController<Pantalla> c = Robolectric.buildActivity(Pantalla.class).setup();
		ConBanner banner = new ConBanner();
		// The second fragment is added by tag, with no container and no view, so the start-up code
		// must cope with a fragment whose getView is null.
		c.get().getSupportFragmentManager().beginTransaction().add(R.id.realtabcontent, banner).add(new CommonFragment(), "sin vista").commit();
		shadowOf(Looper.getMainLooper()).idle();
		c.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Two children after a pause, stop and restart are the placeholder plus one banner, so
		// starting again adds no second banner.
		assertEquals(2, ((ViewGroup) banner.getView().findViewById(R.id.adViewParent)).getChildCount());
		// The screen holds a wake lock while it is shown and lets it go on destroy.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		c.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void eachPopupOfTheScreenClosesItselfAboveTheLayers() throws Exception {
		Pantalla p = Robolectric.buildActivity(Pantalla.class).setup().get();
		FrameLayout capas = (FrameLayout) p.findViewById(R.id.layer_generic);
		View capa = new View(p);
		// The screen's own layer is set first, so each popup can be checked to sit above it at
		// index 1.
		p.setLayer(capa);
		// Statuses 1 and -4 each open a general alert through errorManager.
		for (int status : new int[] { 1, -4 }) {
			p.receivedData = new JSONObject().put("status", status);
			p.errorManager();
			assertEquals(2, capas.getChildCount());
			// Accepting the alert removes just that layer, and the layer set before stays at index
			// 0.
			capas.getChildAt(1).findViewById(R.id.inc_dlg_alerta_general_tv_aceptar).performClick();
			assertEquals(1, capas.getChildCount());
			assertSame(capa, capas.getChildAt(0));
		}
		// Called on the layers left over, these two calls must return without an exception.
		p.removeAllViews();
		p.removeLastLayerN();
	}

	@Test
	public void aCutDownloadLeavesNoFileAndEveryListEntryIsApplied() throws Exception {
		File cache = Files.createTempDirectory("cache").toFile();
		Config.ruta_images_cache = cache.getPath() + "/";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cortada.png", ex -> {
			// A length of 0 makes the server stream the body, and the exception after 5000 bytes
			// cuts the answer before its end.
			ex.sendResponseHeaders(200, 0);
			OutputStream os = ex.getResponseBody();
			os.write(new byte[5000]);
			os.flush();
			throw new IOException("connection lost");
		});
		server.start();
		try {
			assertFalse(ImageDownloader.downloadImg("http://127.0.0.1:" + server.getAddress().getPort() + "/cortada", Config.ruta_images_cache + "cortada", ".png"));
			// The failed download must leave no partial file behind.
			assertFalse(new File(cache, "cortada.png").exists());
		} finally {
			server.stop(0);
		}

		File b = new File(cache, "b.png"), c = new File(cache, "c.jpg");
		assertTrue(b.createNewFile() && c.createNewFile());
		Config.config_fecha_listado_imagenes = "2024-05-01";
		// Entries ending in :0 name files to delete: c:0 has no extension, yet c.jpg is expected
		// gone, and sin_accion has no colon but must not stop the entries after it.
		Config.config_listado_imagenes = "sin_accion,b.png:0,c:0";
		ImageDownloader.updateCache(RuntimeEnvironment.getApplication());
		// updateCache finishes off the test thread, so the files are polled every 10 ms for up to
		// 10 s.
		long fin = System.currentTimeMillis() + 10000;
		while ((b.exists() || c.exists()) && System.currentTimeMillis() < fin) Thread.sleep(10);
		assertFalse(b.exists());
		assertFalse(c.exists());
	}

	@Test(expected = RuntimeException.class)
	public void configAddRefusesNull() {
		Config.add(null);
	}

	@Test
	public void langGivesEmptyForMissingText() throws Exception {
		new Lang(new JSONObject("{comun:{btn_aceptar:'Aceptar'}}"));
		assertEquals("Aceptar", Lang.get("comun", "btn_aceptar"));
		// A missing key and a missing section both give an empty string.
		assertEquals("", Lang.get("comun", "btn_cancelar"));
		assertEquals("", Lang.get("error", "btn_aceptar"));
		// A null object leaves no texts, so even the key read before now gives an empty string.
		new Lang(null);
		assertEquals("", Lang.get("comun", "btn_aceptar"));
	}

	@Test
	public void connectHolderSplitsModeAndFlags() {
		Connect_Holder logout = new Connect_Holder("usuario_logout.php", null, 4097);
		// One int splits into a mode and flag bits, read here as MODE_ACTIVITY with
		// FLAG_FB_LOGOUT.
		assertEquals(Connect_Holder.MODE_ACTIVITY, logout.mode);
		assertTrue(logout.flag(Connect_Holder.FLAG_FB_LOGOUT));
		assertFalse(logout.flag(Connect_Holder.FLAG_DONTUPDATESESSION));

		Connect_Holder h = new Connect_Holder("a.php", null, Connect_Holder.MODE_NO_UPDATE_DATA | Connect_Holder.FLAG_NOSHADOW | Connect_Holder.FLAG_DONTSHOWDIALOG);
		assertEquals(Connect_Holder.MODE_NO_UPDATE_DATA, h.mode);
		assertEquals(256 | 2048, h.flags);
		// flag() is true when any of the given bits is set: NOSHADOW is set here and ANIMATIONBACK
		// is not.
		assertTrue(h.flag(Connect_Holder.FLAG_NOSHADOW | Connect_Holder.FLAG_ANIMATIONBACK));
		// Bits outside FLAG_MASK never count as flags.
		assertFalse(new Connect_Holder("a.php", null, 1).flag(~Connect_Holder.FLAG_MASK));
	}
}
