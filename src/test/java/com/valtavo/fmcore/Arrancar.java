/*
 * Starts a GameServer on the port named by the system property "puerto", opens Login_New under
 * Robolectric with the device id from "dispositivo", and tries to follow it to MainMenu until the
 * budget header shows text. Whichever screen it ends on is measured and laid out at 480 by 800,
 * drawn into a bitmap, written to target/arranque.png, and then its visible texts are printed
 * depth first. The server is stopped in the finally block, so the port is released even when a
 * step throws.
 */
package com.valtavo.fmcore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the game server stand-in on the port the app's setting names, then
 * the launcher activity, run until its first screen settles; saves that screen as
 * target/arranque.png and prints its texts. It plays no part of the user. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arrancar {

	@Test
	public void arrancar() throws Exception {
		// Integer.getInteger falls back to 8080 when the property is unset or is not a valid
		// integer.
		GameServer servidor = GameServer.start(Integer.getInteger("puerto", 8080));
		try {
			// The device id is set before the activity is built, because setup() runs the
			// activity's create, start and resume at once.
			Partida.dispositivo(System.getProperty("dispositivo", Partida.CONOCIDO));
			Activity pantalla = Robolectric.buildActivity(Login_New.class).setup().get();
			try {
				pantalla = Partida.siguiente(pantalla, MainMenu.class);
				// A final copy is needed because the lambda cannot capture pantalla, which is
				// reassigned just above.
				final Activity menu = pantalla;
				Partida.esperar(() -> Partida.texto(menu, R.id.inc_cabecera_1_tv_presupuesto) != null
						&& Partida.texto(menu, R.id.inc_cabecera_1_tv_presupuesto).length() > 0);
			} catch (AssertionError e) {
				// pantalla keeps the last screen assigned to it: Login_New if siguiente failed, or
				// MainMenu if only the wait for the header failed.
				System.out.println("Login_New started no other screen");
			}
			View raiz = pantalla.getWindow().getDecorView();
			// An explicit exact measure and layout give the root the same 480 by 800 size as the
			// bitmap; a view that was never laid out has zero size and draws nothing.
			raiz.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			raiz.layout(0, 0, 480, 800);
			Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			raiz.draw(new Canvas(bmp));
			File png = new File("target/arranque.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen: " + pantalla.getClass().getSimpleName() + ", saved as " + png.getPath());
			textos(raiz);
		} finally {
			servidor.stop();
		}
	}

	/**
	 * Skips a view that is not VISIBLE together with its whole subtree, and skips empty texts;
	 * each view is printed before its children.
	 */
	private static void textos(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i));
	}
}
