/*
 * Robolectric tests run JSON.connect and NetUtils.sendFile against a local HttpServer, and also
 * cover the Database session store and the team and league lookups in Functions. Each network test
 * binds the server to a free port, points Config.gameURL or the URL at it, and stops the server in
 * a finally block. answer() registers a path that records each posted body in a shared list and
 * replies with a fixed code and body, so the number of entries in that list counts the requests
 * made.
 */
package com.valtavo.utils;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.PlantillasTest;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/**
	 * The body is recorded before the reply is sent, so a request is counted even when it is
	 * answered with a failure code.
	 */
	private static void answer(HttpServer server, String path, final int code, final byte[] body, final List<String> posts) {
		server.createContext(path, ex -> {
			posts.add(new String(ex.getRequestBody().readAllBytes()));
			ex.sendResponseHeaders(code, body.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(body); }
		});
	}

	@Test
	public void connectReadsPlainAndGzipBodiesAndRefusesNon200() throws Exception {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		// The gzip body goes out with no Content-Encoding header, so connect has to recognise the
		// compressed bytes on its own.
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) { out.write("{\"status\":0,\"datos\":{\"n\":2}}".getBytes()); }
		List<String> posts = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		answer(server, "/plano.php", 200, "{\"status\":0,\"mensaje\":\"ok\"}".getBytes(), posts);
		answer(server, "/gz.php", 200, gz.toByteArray(), posts);
		answer(server, "/fallo.php", 500, "{\"status\":0}".getBytes(), posts);
		server.start();
		try {
			Config.gameURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			JSONObject plano = JSON.connect("plano.php", "a=1&b=2");
			assertEquals("ok", plano.optString("mensaje"));
			// The posted body arrives exactly as it was passed.
			assertEquals("a=1&b=2", posts.get(0));
			assertEquals(2, JSON.connect("gz.php", "x=1").optJSONObject("datos").optInt("n"));
			// A 500 gives null even though its body is valid JSON.
			assertNull(JSON.connect("fallo.php", "x=1"));
			assertEquals("a 500 is not retried", 3, posts.size());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void requestsOnTwoThreadsEachGetTheirOwnAnswer() throws Exception {
		List<String> posts = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A long answer takes a while to log, the time another request has to reach the result.
		String lista = java.util.Collections.nCopies(5000, "0").toString();
		for (int n = 1; n <= 2; n++) answer(server, "/" + n + ".php", 200, ("{\"n\":" + n + ",\"lista\":" + lista + "}").getBytes(), posts);
		server.start();
		ExecutorService hilos = Executors.newFixedThreadPool(2);
		try {
			Config.gameURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			List<Future<Integer>> malas = new ArrayList<Future<Integer>>();
			for (int n = 1; n <= 2; n++) {
				final int k = n;
				malas.add(hilos.submit(() -> {
					int mal = 0;
					for (int i = 0; i < 200; i++) {
						JSONObject r = JSON.connect(k + ".php", "x=1");
						// A null answer or another thread's n counts as wrong, and 200 calls per
						// thread give a mix-up many chances to show.
						if (r == null || r.optInt("n") != k) mal++;
					}
					return mal;
				}));
			}
			// f.get() waits for each thread and rethrows any exception it ended with.
			for (Future<Integer> f : malas) assertEquals(0, (int) f.get());
		} finally {
			hilos.shutdown();
			server.stop(0);
		}
	}

	@Test
	public void sendFileReadsAStreamedAnswerWhole() throws Exception {
		byte[] cuerpo = new byte[100000];
		java.util.Arrays.fill(cuerpo, (byte) 'a');
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/subir.php", ex -> {
			// Length 0 streams the 100,000 bytes without a Content-Length, so sendFile must read
			// on to the end of the stream.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream os = ex.getResponseBody()) { os.write(cuerpo); }
		});
		server.start();
		try {
			assertArrayEquals(cuerpo, NetUtils.sendFile("http://127.0.0.1:" + server.getAddress().getPort() + "/subir.php", null, null, null));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void sessionStoreKeepsValuesAndClearsAllButUserId() throws Exception {
		// initialize sets the static Database.db used below.
		Database.initialize(RuntimeEnvironment.getApplication());
		Database db = Database.db;
		db.setVarSession("energia", "12");
		db.setVarSession("email", "");
		assertEquals("12", db.getVarSession("energia"));
		assertEquals(12, db.getVarSessionInt("energia", 0));
		// A stored empty string comes back as it is, not replaced by the default.
		assertEquals("", db.getVarSession("email", "x@y"));
		// An unset key gives null, or the default where one is passed.
		assertNull(db.getVarSession("idioma"));
		assertEquals("x@y", db.getVarSession("idioma", "x@y"));
		assertEquals(5, db.getVarSessionInt("login_fb", 5));

		db.session_Update(new JSONObject("{user_rm:'44', login_fb:1, idioma:'es'}"));
		// A null update changes nothing, so login_fb stays 1.
		db.session_Update(null);
		assertEquals(1, db.getVarSessionInt("login_fb", 0));
		db.setVariable("email_fb", "a@b");
		// Of the keys read back, only user_rm survives this clear.
		db.session_ClearExceptUserID();
		assertEquals("44", db.getVarSession("user_rm"));
		assertNull(db.getVarSession("idioma"));
		assertNull(db.getVarSession("energia"));
		// ClearAll removes user_rm too.
		db.session_ClearAll();
		assertNull(db.getVarSession("user_rm"));
	}

	@Test
	public void teamAndLeagueLookUps() throws Exception {
		// With no team list loaded, the lookup gives an empty name.
		Config.lista_config_todos_equipos = null;
		assertEquals("", Functions.getNombreEquipo(7));
		Config.add(new JSONObject(PlantillasTest.APNS));
		assertEquals("Azules", Functions.getNombreEquipo(9));
		assertEquals("", Functions.getNombreEquipo(8));
		assertEquals(3, Functions.getPaisDeEquipo(7));
		// An unknown team gives country 0.
		assertEquals(0, Functions.getPaisDeEquipo(8));
		// Team 9 is in country 4, and league 4 is Liga B, so the league is found by the country
		// id; id 0 gives an empty name.
		assertEquals("Liga B", Functions.getNombreLiga(Functions.getPaisDeEquipo(9)));
		assertEquals("", Functions.getNombreLiga(0));
	}
}
