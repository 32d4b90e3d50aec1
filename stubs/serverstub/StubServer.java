// Stand-in for the app's own web server (the scripts behind ru.welverix.license.Proto): a small
// HTTP server on the loopback interface. It keeps what is posted to it (in memory, and in a folder
// when one is given), serves files from its data folder, and refuses every licence request.
package serverstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scripts: devicereg.php, mail.php, stats.php, inapp.php (posts, stored); challenge.php and
 * licreq.php (licence requests, always refused); azttstoken.php, sodarc/*, sodgif/*,
 * groups/catgroups.php, groups/group.php (served from the data folder); cognitiveservices/v1
 * (speech: PCM audio made from the posted text, for the token of azttstoken.txt).
 */
public final class StubServer
{
	// Layout of the app's licence request (LicenseRequest.Write)
	public static final int LIC_REQUEST_MAGIC = 35659816;
	public static final int LIC_REQUEST_SIZE = 1688;
	public static final int LIC_REQUEST_TYPE_OFFSET = 536;
	public static final int REQ_REGISTER = 0;
	// Result codes of licreq.php, as SendThread's callers read them
	public static final int RES_NOLICENSE = 3;
	public static final int RES_NOTRIAL = 20;

	public static final String DEFAULT_DATA = "stubs/serverstub/data";
	// Speech stand-in (cognitiveservices/v1): samples of audio per character of the text
	public static final int TTS_SAMPLES_PER_CHAR = 1600;

	/**
	 * One request as the server received it.
	 */
	public static final class Request
	{
		public final String Method, Script, Query;
		public final byte[] Body;

		Request(String method, String script, String query, byte[] body)
		{
			Method = method; Script = script; Query = query; Body = body;
		}

		public String Text() { return new String(Body, StandardCharsets.UTF_8); }

		// Fields of a URL-encoded form body (the last value of a repeated name)
		public Map<String, String> Form() { return ParseQuery(Text()); }
	}

	private final HttpServer m_Server;
	private final ExecutorService m_Pool;
	private final File m_Data, m_PostDir;
	private final List<Request> m_Requests = new ArrayList<>();
	private final SecureRandom m_Rand = new SecureRandom();

	private StubServer(int port, File dataDir, File postDir) throws IOException
	{
		m_Data = dataDir;
		m_PostDir = postDir;
		if (postDir != null)
			postDir.mkdirs();
		m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_Pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "StubServer"); t.setDaemon(true); return t; });
		m_Server.setExecutor(m_Pool);
		m_Server.createContext("/", this::Handle);
		m_Server.start();
	}

	/**
	 * port 0 picks a free one; postDir may be null (posts are then kept in memory only).
	 */
	public static StubServer Start(int port, File dataDir, File postDir) throws IOException
	{
		return new StubServer(port, dataDir, postDir);
	}

	public static StubServer Start() throws IOException
	{
		return Start(0, new File(DEFAULT_DATA), null);
	}

	// Value for the app's "ServerURL" preference
	public String URL() { return "http://127.0.0.1:" + m_Server.getAddress().getPort() + "/"; }

	public File DataDir() { return m_Data; }

	public void Stop()
	{
		m_Server.stop(0);
		m_Pool.shutdownNow();
	}

	// Every request so far, oldest first
	public synchronized List<Request> Requests() { return new ArrayList<>(m_Requests); }

	// The POSTs to one script, e.g. "mail.php"
	public synchronized List<Request> Posts(String script)
	{
		List<Request> res = new ArrayList<>();
		for (Request r : m_Requests)
			if (r.Method.equals("POST") && r.Script.equals(script))
				res.add(r);
		return res;
	}

	private void Handle(HttpExchange ex) throws IOException
	{
		try
		{
			String script = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			String query = ex.getRequestURI().getRawQuery();
			Request rq = new Request(ex.getRequestMethod(), script, query == null ? "" : query,
				ex.getRequestBody().readAllBytes());
			Store(rq);

			if (script.contains(".."))
				Reply(ex, 400, "text/plain", new byte[0]);
			else if (rq.Method.equals("POST"))
				HandlePost(ex, rq);
			else
				HandleGet(ex, rq);
		}
		catch (Exception e)
		{
			Reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			ex.close();
		}
	}

	private synchronized void Store(Request rq) throws IOException
	{
		m_Requests.add(rq);
		if (m_PostDir != null && rq.Method.equals("POST"))
			Files.write(new File(m_PostDir, String.format("%04d_%s", m_Requests.size(), rq.Script.replace('/', '_'))).toPath(), rq.Body);
	}

	private void HandlePost(HttpExchange ex, Request rq) throws IOException
	{
		switch (rq.Script)
		{
		case "licreq.php":
			ByteBuffer bb = ByteBuffer.wrap(rq.Body).order(ByteOrder.LITTLE_ENDIAN);
			if (rq.Body.length < LIC_REQUEST_SIZE || bb.getInt(0) != LIC_REQUEST_MAGIC)
			{
				Reply(ex, 400, "text/plain", new byte[0]);
				return;
			}
			// No trial for anyone, and no licence to pick up by key, order or e-mail.
			int code = bb.getInt(LIC_REQUEST_TYPE_OFFSET) == REQ_REGISTER ? RES_NOTRIAL : RES_NOLICENSE;
			Reply(ex, 200, "application/octet-stream",
				ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(code).array());
			return;
		case "devicereg.php":
		case "inapp.php":
			// No order is known for any device or purchase.
			Reply(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
			return;
		case "mail.php":
			Map<String, String> f = rq.Form();
			Reply(ex, f.containsKey("to") && f.containsKey("subj") && f.containsKey("body") ? 200 : 400, "text/plain", new byte[0]);
			return;
		case "stats.php":
			Reply(ex, rq.Body.length > 0 ? 200 : 400, "text/plain", new byte[0]);
			return;
		case "cognitiveservices/v1":
			File tok = new File(m_Data, "azttstoken.txt");
			if (!tok.isFile() || !("Bearer " + Text(tok).trim()).equals(ex.getRequestHeaders().getFirst("Authorization")))
				Reply(ex, 401, "text/plain", new byte[0]);
			else
				Reply(ex, 200, "audio/basic", Speech(rq.Text().replaceAll("<[^>]*>", "")));
			return;
		default:
			Reply(ex, 404, "text/plain", new byte[0]);
		}
	}

	private void HandleGet(HttpExchange ex, Request rq) throws IOException
	{
		String s = rq.Script;
		Map<String, String> q = ParseQuery(rq.Query);
		if (s.equals("challenge.php"))
		{
			byte[] c = new byte[20];
			m_Rand.nextBytes(c);
			Reply(ex, 200, "application/octet-stream", c);
		}
		else if (s.equals("azttstoken.php"))
		{
			if (!q.containsKey("t") || !q.containsKey("h"))
				Reply(ex, 400, "text/plain", new byte[0]);
			else
				ServeFile(ex, new File(m_Data, "azttstoken.txt"), "text/plain");
		}
		else if (s.equals("groups/catgroups.php"))
			ServeCatalog(ex);
		else if (s.equals("groups/group.php"))
		{
			File f = new File(m_Data, "groups/" + q.get("ID") + ".txt");
			if (!q.containsKey("ID") || !q.get("ID").matches("\\d+") || !f.isFile())
				Reply(ex, 404, "text/plain", new byte[0]);
			else
				Reply(ex, 200, "text/plain; charset=UTF-16LE", Text(f).trim().getBytes(StandardCharsets.UTF_16LE));
		}
		else if (s.startsWith("sodarc/"))
			ServeFile(ex, new File(m_Data, s), s.endsWith(".txt") ? "application/json" : "application/octet-stream");
		else if (s.startsWith("sodgif/"))
			ServeFile(ex, new File(m_Data, s), "image/gif");
		else
			Reply(ex, 404, "text/plain", new byte[0]);
	}

	/**
	 * Builds the catalog from groups/catalog.txt: "*<id> <name>" starts a category and
	 * "<id> <name>" adds a group to it. Output: categories split by \u0001, their id, name and
	 * group list by \u0002, groups by \u0003, a group's id and name by \u0004.
	 */
	private void ServeCatalog(HttpExchange ex) throws IOException
	{
		File f = new File(m_Data, "groups/catalog.txt");
		if (!f.isFile())
		{
			Reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		StringBuilder sb = new StringBuilder();
		boolean firstGroup = true;
		for (String line : Text(f).split("\n"))
		{
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			String[] idName = line.replaceFirst("^\\*", "").split("\\s+", 2);
			String name = idName.length > 1 ? idName[1] : "";
			if (line.startsWith("*"))
			{
				if (sb.length() > 0)
					sb.append('\u0001');
				sb.append(idName[0]).append('\u0002').append(name).append('\u0002');
				firstGroup = true;
			}
			else
			{
				if (!firstGroup)
					sb.append('\u0003');
				sb.append(idName[0]).append('\u0004').append(name);
				firstGroup = false;
			}
		}
		Reply(ex, 200, "text/plain; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Speech stand-in: 16 kHz 16-bit mono PCM, 0.1 s of a square wave per character of the text,
	 * its pitch from the character's code.
	 */
	static byte[] Speech(String text)
	{
		ByteBuffer bb = ByteBuffer.allocate(text.length() * TTS_SAMPLES_PER_CHAR * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < text.length(); i++)
		{
			int half = 8 + text.charAt(i) % 32;
			for (int j = 0; j < TTS_SAMPLES_PER_CHAR; j++)
				bb.putShort((short)((j / half) % 2 == 0 ? 8000 : -8000));
		}
		return bb.array();
	}

	private static void ServeFile(HttpExchange ex, File f, String type) throws IOException
	{
		if (f.isFile())
			Reply(ex, 200, type, Files.readAllBytes(f.toPath()));
		else
			Reply(ex, 404, "text/plain", new byte[0]);
	}

	private static String Text(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r", "");
	}

	private static void Reply(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
		{
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}

	static Map<String, String> ParseQuery(String s)
	{
		Map<String, String> res = new LinkedHashMap<>();
		if (s == null || s.length() == 0)
			return res;
		for (String kv : s.split("&"))
		{
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			res.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return res;
	}
}
