package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.Config;

import gameserver.GameServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the job tests: a fresh game server stand-in on a free loopback port for each test, and
 * the app's own activities joined as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Partida {

	/** The device that the stand-in's world knows (world.json, "dispositivos"). */
	public static final String CONOCIDO = "dispositivo-conocido";

	protected GameServer servidor;

	@Before
	public void arrancarServidor() {
		servidor = GameServer.start(0);
		Config.gameURL = "http://127.0.0.1:" + servidor.getPort() + "/";
		Login_New.firstTime = true;
		Login_New.fromLogout = false;
	}

	@After
	public void pararServidor() {
		servidor.stop();
	}

	/** The stand-in's world, as world.json gives it. */
	protected static JSONObject mundo() {
		try (InputStream is = Partida.class.getResourceAsStream("/world.json")) {
			return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected static void dispositivo(String uid) {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, uid);
	}

	/** Runs the main looper until cond holds; the requests run on their own threads. */
	protected static void esperar(BooleanSupplier cond) {
		long fin = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > fin) fail("the screen did not settle");
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** Starts the activity that desde started, with the intent it gave. */
	protected static <T extends Activity> T siguiente(Activity desde, Class<T> cls) {
		esperar(() -> shadowOf(desde).peekNextStartedActivity() != null);
		Intent i = shadowOf(desde).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	protected static String texto(Activity a, int id) {
		View v = a.findViewById(id);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	protected static void pulsar(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the screen has its answer: a request shows the loading shade from the moment it
	 * starts until its answer is handled.
	 */
	protected static void cargado(MainMenu m) {
		esperar(() -> m.findViewById(R.id.all_transicion).getVisibility() == View.GONE);
	}

	/**
	 * A known device starts the app and reaches the desk, once the desk has its answer. The header
	 * may show before that: the desk first fills it from the last header that the process kept.
	 */
	protected MainMenu entrar() {
		dispositivo(CONOCIDO);
		Login_New login = Robolectric.buildActivity(Login_New.class).setup().get();
		MainMenu menu = siguiente(login, MainMenu.class);
		esperar(() -> menu.findViewById(R.id.inc_cabecera_1_tv_presupuesto) != null
				&& texto(menu, R.id.inc_cabecera_1_tv_presupuesto).length() > 0);
		cargado(menu);
		return menu;
	}
}
