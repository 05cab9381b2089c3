/*
 * Stand-in for the retired URL shortener web service, for tests and the example only; not part of
 * the tag library. Run from the project root: java stubs/ShortenerStub.java PORT [KEY]
 * It listens on localhost as the proxy that the tags' proxyHost/proxyPort name, accepts CONNECT,
 * then serves TLS on that connection as www.googleapis.com with stubs/googleapis.p12, made by:
 * keytool -genkeypair -alias googleapis -keyalg RSA -keysize 2048 -validity 36500
 *   -dname CN=www.googleapis.com -ext san=dns:www.googleapis.com
 *   -keystore stubs/googleapis.p12 -storetype PKCS12 -storepass changeit
 * POST /urlshortener/v1/url {"longUrl":"..."} stores a long URL and answers its short id;
 * GET /urlshortener/v1/url?shortUrl=... answers the stored long URL. With KEY, every request
 * must carry key=KEY.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class ShortenerStub {

	static final Pattern LONG_URL = Pattern.compile("\\s*\\{\\s*\"longUrl\"\\s*:\\s*\"((?:[^\"\\\\\\x00-\\x1f]|\\\\[\"\\\\/bfnrt]|\\\\u[0-9a-fA-F]{4})*)\"\\s*}\\s*");
	/**
	 * Short ids come from a counter in this process and live only in these maps, so they are lost
	 * when the stub stops, unlike links stored by the real service.
	 */
	static final Map<String, String> ids = new HashMap<>(), longUrls = new HashMap<>();
	static String key;
	static SSLSocketFactory tls;

	public static void main(String[] args) throws Exception {
		key = args.length > 1 ? args[1] : null;
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/googleapis.p12")) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		tls = ctx.getSocketFactory();
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("ShortenerStub listening on localhost:" + server.getLocalPort());
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static void serve(Socket raw) {
		try (Socket s = raw) {
			InputStream in = s.getInputStream();
			if (!readHead(in).get(0).startsWith("CONNECT "))
				return;
			s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			try (SSLSocket ssl = (SSLSocket) tls.createSocket(s, null, true)) {
				handle(ssl.getInputStream(), ssl.getOutputStream());
			}
		} catch (IOException e) {
			System.err.println("ShortenerStub: " + e);
		}
	}

	static void handle(InputStream in, OutputStream out) throws IOException {
		List<String> head = readHead(in);
		String[] line = head.get(0).split(" ");
		String target = line[1];
		Map<String, String> query = new HashMap<>();
		int q = target.indexOf('?');
		if (q >= 0)
			for (String pair : target.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		String path = q >= 0 ? target.substring(0, q) : target;
		if (!path.equals("/urlshortener/v1/url")) {
			reply(out, 404, error(404, "Not Found"));
			return;
		}
		if (key != null && !key.equals(query.get("key"))) {
			reply(out, 400, error(400, "Bad Request: API key not valid"));
			return;
		}
		synchronized (ids) {
			if (line[0].equals("POST")) {
				int length = 0;
				for (String h : head)
					if (h.toLowerCase(Locale.ROOT).startsWith("content-length:"))
						length = Integer.parseInt(h.substring(15).trim());
				byte[] body = new byte[length];
				new DataInputStream(in).readFully(body);
				Matcher m = LONG_URL.matcher(new String(body, StandardCharsets.UTF_8));
				if (!m.matches()) {
					reply(out, 400, error(400, "Required: longUrl"));
					return;
				}
				String longUrl = unescape(m.group(1));
				String id = ids.get(longUrl);
				if (id == null) {
					id = "https://goo.gl/" + Integer.toString(ids.size() + 1, 36);
					ids.put(longUrl, id);
					longUrls.put(id, longUrl);
				}
				reply(out, 200, answer(id, longUrl));
			} else {
				String id = query.get("shortUrl");
				String longUrl = longUrls.get(id);
				if (longUrl == null)
					reply(out, 404, error(404, "Not Found"));
				else
					reply(out, 200, answer(id, longUrl));
			}
		}
	}

	/** Reads the request line and headers, up to the blank line. */
	static List<String> readHead(InputStream in) throws IOException {
		List<String> lines = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n') {
				if (sb.length() == 0)
					return lines;
				lines.add(sb.toString());
				sb.setLength(0);
			} else if (c != '\r')
				sb.append((char) c);
		}
		throw new EOFException("request ended before its headers");
	}

	static void reply(OutputStream out, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + " Stub\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	static String answer(String id, String longUrl) {
		return "{\n \"kind\": \"urlshortener#url\",\n \"id\": " + quote(id) + ",\n \"longUrl\": " + quote(longUrl) + "\n}\n";
	}

	static String error(int code, String message) {
		return "{\n \"error\": {\n  \"code\": " + code + ",\n  \"message\": " + quote(message) + "\n }\n}\n";
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < ' ')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				c = s.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else if ("bfnrt".indexOf(c) >= 0)
					c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
