package com.valtavo.fmcore.plantillas;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlantillasTest {

	public static final String APNS = "{config_version_obsoleta:'1', config_juego_abierto:'true', config_paypal_abierto:1,"
			+ " config_todos_equipos:[{id_equipo:7, nombre:'Rojos', pais:3, coorporativo:'1'}, {id_equipo:9, nombre:'Azules', pais:4, coorporativo:'0'}],"
			+ " config_ligas:[{id:3, nombre:'Liga A'}, {id:4, nombre:'Liga B'}],"
			+ " config_paises:[{abreviatura:'ES', nombre:'Espa\u00f1a'}, {abreviatura:'-', nombre:'Ninguno'}],"
			+ " config_listado_imagenes:null}";

	@Test
	public void configAddReadsFlagsListsAndCountries() throws Exception {
		Config.add(new JSONObject(APNS));
		assertTrue(Config.config_version_obsoleta);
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
		assertEquals(java.util.Arrays.asList("Espa\u00f1a"), Config.lista_config_paises);
		assertNull(Config.config_listado_imagenes);
		assertEquals("", Config.config_fecha_listado_imagenes);

		// A second answer rebuilds the lists instead of adding to them.
		Config.add(new JSONObject("{config_ligas:[{id:5, nombre:'Liga C'}], config_paises:[]}"));
		assertFalse(Config.config_version_obsoleta);
		assertTrue(Config.lista_config_todos_equipos.isEmpty());
		assertEquals(1, Config.lista_config_ligas.size());
		assertTrue(Config.lista_config_paises.isEmpty());
	}

	@Test(expected = RuntimeException.class)
	public void configAddRefusesNull() {
		Config.add(null);
	}

	@Test
	public void langGivesEmptyForMissingText() throws Exception {
		new Lang(new JSONObject("{comun:{btn_aceptar:'Aceptar'}}"));
		assertEquals("Aceptar", Lang.get("comun", "btn_aceptar"));
		assertEquals("", Lang.get("comun", "btn_cancelar"));
		assertEquals("", Lang.get("error", "btn_aceptar"));
		new Lang(null);
		assertEquals("", Lang.get("comun", "btn_aceptar"));
	}

	@Test
	public void connectHolderSplitsModeAndFlags() {
		Connect_Holder logout = new Connect_Holder("usuario_logout.php", null, 4097);
		assertEquals(Connect_Holder.MODE_ACTIVITY, logout.mode);
		assertTrue(logout.flag(Connect_Holder.FLAG_FB_LOGOUT));
		assertFalse(logout.flag(Connect_Holder.FLAG_DONTUPDATESESSION));

		Connect_Holder h = new Connect_Holder("a.php", null, Connect_Holder.MODE_NO_UPDATE_DATA | Connect_Holder.FLAG_NOSHADOW | Connect_Holder.FLAG_DONTSHOWDIALOG);
		assertEquals(Connect_Holder.MODE_NO_UPDATE_DATA, h.mode);
		assertEquals(256 | 2048, h.flags);
		assertTrue(h.flag(Connect_Holder.FLAG_NOSHADOW | Connect_Holder.FLAG_ANIMATIONBACK));
		assertFalse(new Connect_Holder("a.php", null, 1).flag(~Connect_Holder.FLAG_MASK));
	}
}
