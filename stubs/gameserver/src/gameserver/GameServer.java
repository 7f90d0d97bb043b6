/*
 * Stand-in for the game server. The real server cannot be had: this plain HTTP server, bound to
 * 127.0.0.1, answers every "<name>.php" the client posts against Config.gameURL with the JSON
 * object that world.json holds for that name (and for the action the request names), adds the
 * "usuario" object to every answer, and keeps only the state the client's own flows read back:
 * the known devices and their manager data, the tickets handed out by usuario_login.php, the
 * saved line-ups, the tournaments each device enrolled in and who collected the daily gift. help_iphone/ayuda_seccion.php
 * answers a plain HTML page, and every image "cdn/....png" the same plain placeholder (cdn.png,
 * a violet disc); nothing else is served. "{base}" in an answer becomes this server's own URL.
 * Every request is logged on standard output.
 *
 * Start: java gameserver.GameServer [port, default 8080] [path of world.json, default the class path]
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer
{
	/** Endpoints the client calls before it has a ticket (or, for pagos_envio_android.php, never with one). */
	private static final String[] SIN_TICKET = { "apns.php", "textos_listado.php", "usuario_check.php", "usuario_alta.php",
			"usuario_login.php", "recuperar_cuenta.php", "pagos_envio_android.php" };
	private static final String AYUDA = "help_iphone/ayuda_seccion.php";

	private final HttpServer server;
	private final JSONObject mundo;
	/** Manager data per device uid, laid over the world's "usuario" in every answer. */
	private final Map<String, JSONObject> cuentas = new HashMap<String, JSONObject>();
	/** Devices whose account came from a Facebook login. */
	private final Map<String, Boolean> facebook = new HashMap<String, Boolean>();
	/** Saved line-up per device uid: id_user_jugadores -> convocado. */
	private final Map<String, Map<Integer, Integer>> alineaciones = new HashMap<String, Map<Integer, Integer>>();
	/** "device uid/tournament id" of every enrolment. */
	private final Set<String> inscritos = new HashSet<String>();
	/** Devices that collected the daily gift; daily_bonus.php refuses them another. */
	private final Set<String> recogidos = new HashSet<String>();
	/** Ticket -> device uid. */
	private final Map<String, String> tickets = new HashMap<String, String>();

	private GameServer(int port, String json) throws IOException, JSONException
	{
		mundo = new JSONObject(json);
		JSONArray conocidos = mundo.getJSONArray("dispositivos");
		for(int i = 0; i < conocidos.length(); i++)
		{
			JSONObject d = copia(conocidos.getJSONObject(i));
			String uid = String.valueOf(d.remove("deviceuid"));
			facebook.put(uid, d.optInt("facebook") == 1);
			d.remove("facebook");
			cuentas.put(uid, d);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::atender);
		server.start();
	}

	/** Starts on 127.0.0.1 with world.json from the class path; port 0 takes a free port. */
	public static GameServer start(int port)
	{
		try(InputStream is = GameServer.class.getResourceAsStream("/world.json"))
		{
			if(is == null) throw new IOException("world.json is not on the class path");
			return new GameServer(port, new String(leer(is), StandardCharsets.UTF_8));
		}
		catch(IOException e) { throw new UncheckedIOException(e); }
		catch(JSONException e) { throw new IllegalStateException("world.json: " + e.getMessage(), e); }
	}

	public int getPort() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		GameServer gs = args.length > 1
				? new GameServer(port, new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8))
				: start(port);
		System.out.println("[gameserver] listening on http://127.0.0.1:" + gs.getPort() + "/");
	}

	private synchronized void atender(HttpExchange ex) throws IOException
	{
		try
		{
			// Read from the raw target: a path such as "//help_iphone/..." is no authority here.
			String destino = ex.getRequestURI().toString();
			int q = destino.indexOf('?');
			String ruta = URLDecoder.decode(q < 0 ? destino : destino.substring(0, q), "UTF-8").replaceFirst("^/+", "");
			Map<String, String> p = new LinkedHashMap<String, String>();
			leerParametros(q < 0 ? null : destino.substring(q + 1), p);
			leerParametros(new String(leer(ex.getRequestBody()), StandardCharsets.UTF_8), p);
			System.out.println("[gameserver] " + ex.getRequestMethod() + " " + ruta + " " + p);

			JSONObject respuestas = mundo.getJSONObject("respuestas");
			if(ruta.equals(AYUDA))
				enviar(ex, 200, "text/html; charset=utf-8", ayuda(p.get("seccion")));
			else if(ruta.startsWith("cdn/") && ruta.endsWith(".png"))
				try(InputStream is = GameServer.class.getResourceAsStream("/cdn.png")) { enviar(ex, 200, "image/png", leer(is)); }
			else if(respuestas.has(ruta))
				enviar(ex, 200, "application/json; charset=utf-8",
						ascii(responder(ruta, p).toString().replace("{base}", "http://127.0.0.1:" + getPort() + "/")));
			else
				enviar(ex, 404, "text/plain", "not served");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			enviar(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private JSONObject responder(String ruta, Map<String, String> p) throws JSONException
	{
		boolean libre = false;
		for(String s : SIN_TICKET) libre |= s.equals(ruta);

		String uid;
		if(libre) uid = p.get("deviceuid");
		else
		{
			uid = p.get("ticket") == null ? null : tickets.get(p.get("ticket"));
			if(uid == null || !cuentas.containsKey(uid))
				return conUsuario(copia(mundo.getJSONObject("sin_ticket")), null);
		}

		JSONObject r = respuesta(ruta, accion(ruta, p, uid));
		int status = r.optInt("status");
		boolean ok = status == 0 || status == 100;

		if(ruta.equals("usuario_check.php"))
		{
			JSONObject datos = r.optJSONObject("datos") == null ? new JSONObject() : r.getJSONObject("datos");
			boolean conocido = uid != null && cuentas.containsKey(uid);
			datos.put("iphone", conocido && !facebook.get(uid) ? 1 : 0);
			datos.put("facebook", conocido && facebook.get(uid) ? 1 : 0);
			r.put("datos", datos);
		}
		else if(ruta.equals("usuario_alta.php") && ok && uid != null)
		{
			JSONObject c = new JSONObject();
			c.put("nombre", p.containsKey("nombre") ? p.get("nombre") : "");
			c.put("mail", p.containsKey("email") ? p.get("email") : "");
			if(p.containsKey("pais") && !"-".equals(p.get("pais"))) c.put("pais", p.get("pais"));
			c.put("jugando", 0);
			cuentas.put(uid, c);
			facebook.put(uid, false);
			alineaciones.remove(uid);
		}
		else if(ruta.equals("usuario_login.php") && ok && uid != null)
		{
			if(!cuentas.containsKey(uid))
			{
				// Only a Facebook login reaches here (accion() answers the rest as unknown).
				JSONObject c = new JSONObject();
				c.put("nombre", p.get("fb_name"));
				c.put("mail", p.containsKey("fb_mail") ? p.get("fb_mail") : "");
				c.put("jugando", 0);
				cuentas.put(uid, c);
				facebook.put(uid, true);
			}
			String ticket = UUID.randomUUID().toString().replace("-", "");
			tickets.put(ticket, uid);
			r.put("ticket", ticket);
		}
		else if(ruta.equals("crear_equipo.php") && ok)
			cuentas.get(uid).put("jugando", 1);
		else if(ruta.equals("mi_cuenta.php") && ok)
		{
			String[][] cambios = { { "cambio_email", "email", "mail" }, { "cambio_pais", "pais", "pais" },
					{ "cambio_fecha", "fecha_nac", "fecha_nac" }, { "cambio_idioma", "idioma", "idioma" } };
			for(String[] c : cambios)
				if(p.containsKey(c[0]) && p.containsKey(c[1])) cuentas.get(uid).put(c[2], p.get(c[1]));
		}
		else if(ruta.equals("guardar_alineacion.php") && ok && p.containsKey("datos"))
		{
			JSONObject datos = new JSONObject(p.get("datos"));
			Map<Integer, Integer> convocados = new HashMap<Integer, Integer>();
			String[] grupos = { "sin_usar", "alineados", "banquillo" };
			for(int g = 0; g < grupos.length; g++)
			{
				Object v = datos.opt(grupos[g]);
				JSONArray ids = v instanceof JSONArray ? (JSONArray)v : new JSONArray();
				if(v != null && !(v instanceof JSONArray)) ids.put(v);
				for(int i = 0; i < ids.length(); i++) convocados.put(ids.optInt(i), g);
			}
			alineaciones.put(uid, convocados);
		}
		else if(ruta.equals("torneos.php") && ok && p.containsKey("inscribir_torneo"))
			inscritos.add(uid + "/" + p.get("inscribir_torneo"));
		else if(ruta.equals("usuario_logout.php") && ok)
			tickets.remove(p.get("ticket"));
		else if(ruta.equals("usuario_baja.php") && ok)
		{
			while(tickets.values().remove(uid));
			cuentas.remove(uid);
			alineaciones.remove(uid);
		}

		// Every squad list carries the line-up the device saved.
		JSONArray jugadores = r.optJSONObject("datos") == null ? null : r.getJSONObject("datos").optJSONArray("jugadores");
		Map<Integer, Integer> convocados = uid == null ? null : alineaciones.get(uid);
		if(jugadores != null && convocados != null)
			for(int i = 0; i < jugadores.length(); i++)
			{
				JSONObject j = jugadores.optJSONObject(i);
				if(j != null && j.has("id_user_jugadores") && convocados.containsKey(j.optInt("id_user_jugadores")))
					j.put("convocado", convocados.get(j.optInt("id_user_jugadores")));
			}
		return conUsuario(r, uid);
	}

	/**
	 * The action of a request: the first key of the endpoint's "acciones" that the request names,
	 * as "param" (present) or "param=value"; keys starting with "#" are chosen here by state.
	 */
	private String accion(String ruta, Map<String, String> p, String uid) throws JSONException
	{
		if(ruta.equals("usuario_login.php") && (uid == null || !cuentas.containsKey(uid)) && !p.containsKey("user_fb"))
			return "#desconocido";
		if(ruta.equals("usuario_baja.php") && cuentas.get(uid).optInt("tramposo") == 1)
			return "#tramposo";
		if(ruta.equals("daily_bonus.php") && !recogidos.add(uid))
			return "#recogido";
		if(ruta.equals("torneos.php") && inscritos.contains(uid + "/" + p.get("inscribir_torneo")))
			return "#inscrito";
		if(ruta.equals("recuperar_cuenta.php"))
		{
			for(Map.Entry<String, JSONObject> c : cuentas.entrySet())
				if(p.get("email") != null && !p.get("email").isEmpty() && p.get("email").equalsIgnoreCase(c.getValue().optString("mail")))
					return facebook.get(c.getKey()) ? "#facebook" : "#encontrada";
			return null;
		}
		JSONObject acciones = mundo.getJSONObject("respuestas").getJSONObject(ruta).optJSONObject("acciones");
		if(acciones == null) return null;
		for(Iterator<String> it = acciones.keys(); it.hasNext();)
		{
			String a = it.next();
			int igual = a.indexOf('=');
			if(igual < 0 ? p.containsKey(a) : a.substring(igual + 1).equals(p.get(a.substring(0, igual))))
				return a;
		}
		return null;
	}

	/** The endpoint's answer, with the action's answer laid over it. */
	private JSONObject respuesta(String ruta, String accion) throws JSONException
	{
		JSONObject entrada = mundo.getJSONObject("respuestas").getJSONObject(ruta);
		JSONObject r = resolver(entrada);
		if(accion != null && entrada.getJSONObject("acciones").has(accion))
			r = fusionar(r, resolver(entrada.getJSONObject("acciones").getJSONObject(accion)));
		return r;
	}

	/** An entry without its "acciones", laid over the shared piece its "como" names. */
	private JSONObject resolver(JSONObject entrada) throws JSONException
	{
		JSONObject r = copia(entrada);
		r.remove("acciones");
		Object como = r.remove("como");
		return como == null ? r : fusionar(mundo.getJSONObject("comunes").getJSONObject((String)como), r);
	}

	/** A copy of base with encima laid over it: objects merge key by key, null removes, the rest replaces. */
	private static JSONObject fusionar(JSONObject base, JSONObject encima) throws JSONException
	{
		JSONObject r = copia(base);
		for(Iterator<String> it = encima.keys(); it.hasNext();)
		{
			String k = it.next();
			Object v = encima.get(k);
			if(v == JSONObject.NULL) r.remove(k);
			else if(v instanceof JSONObject && r.opt(k) instanceof JSONObject) r.put(k, fusionar(r.getJSONObject(k), (JSONObject)v));
			else r.put(k, v instanceof JSONObject ? copia((JSONObject)v) : v instanceof JSONArray ? new JSONArray(v.toString()) : v);
		}
		return r;
	}

	/** usuario = the world's usuario, the answer's own usuario over it, the device's account over both. */
	private JSONObject conUsuario(JSONObject r, String uid) throws JSONException
	{
		JSONObject u = mundo.getJSONObject("usuario");
		if(r.optJSONObject("usuario") != null) u = fusionar(u, r.getJSONObject("usuario"));
		if(uid != null && cuentas.containsKey(uid)) u = fusionar(u, cuentas.get(uid));
		r.put("usuario", u);
		if(!r.has("status")) r.put("status", 0);
		return r;
	}

	private String ayuda(String seccion)
	{
		String titulo = mundo.optJSONObject("ayuda") == null ? null : mundo.optJSONObject("ayuda").optString(String.valueOf(seccion), null);
		String s = (titulo == null ? "" : titulo + " - ") + seccion;
		s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<html><head><meta charset=\"utf-8\"><title>" + s + "</title></head><body><h1>" + s + "</h1><p>seccion: "
				+ String.valueOf(seccion).replace("<", "&lt;") + "</p></body></html>";
	}

	/** Form fields as the client sends them: "a=1&b=2", values not always URL-encoded. */
	private static void leerParametros(String s, Map<String, String> p)
	{
		if(s == null) return;
		for(String par : s.split("&"))
		{
			if(par.isEmpty()) continue;
			int igual = par.indexOf('=');
			String k = igual < 0 ? par : par.substring(0, igual);
			String v = igual < 0 ? "" : par.substring(igual + 1);
			try { v = URLDecoder.decode(v, "UTF-8"); }
			catch(Exception e) {}
			p.put(k, v);
		}
	}

	/** Non-ASCII characters as \\uXXXX escapes, so the client reads them whatever its default charset. */
	private static String ascii(String json)
	{
		StringBuilder sb = new StringBuilder(json.length());
		for(char c : json.toCharArray())
		{
			if(c < 0x7f) sb.append(c);
			else sb.append(String.format("\\u%04x", (int)c));
		}
		return sb.toString();
	}

	private static void enviar(HttpExchange ex, int codigo, String tipo, String cuerpo) throws IOException
	{
		enviar(ex, codigo, tipo, cuerpo.getBytes(StandardCharsets.UTF_8));
	}

	private static void enviar(HttpExchange ex, int codigo, String tipo, byte[] b) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codigo, b.length);
		try(OutputStream os = ex.getResponseBody()) { os.write(b); }
	}

	private static JSONObject copia(JSONObject o) throws JSONException { return new JSONObject(o.toString()); }

	private static byte[] leer(InputStream is) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for(int n; (n = is.read(buf)) > 0;) baos.write(buf, 0, n);
		return baos.toByteArray();
	}
}
