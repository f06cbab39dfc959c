// Stand-in for the gateway server (not the real service): fetches pages and images for a client,
// always directly (Proxy.NO_PROXY), following redirects itself and keeping the client's cookies.
package gateway;

import java.io.*;
import java.net.*;
import java.util.*;

final class Fetch {
	/** Addresses the stand-in must never contact (the chat's fixed IP, the MonterNet gateway). */
	private static final String[] BLOCKED = {"203.0.113.45", "10.0.0.172"};

	String url;          // final URL after redirects
	int status;
	String type = "";    // lower-case media type without parameters
	String charset;      // from Content-Type, or null
	byte[] data;
	boolean truncated;

	/** Options of one request. */
	static final class Opts {
		String method = "GET", contentType, referer, userAgent, language, accept;
		byte[] body;
		CookieManager cookies;       // null: no cookies
		String proxyHost; int proxyPort;
		int maxBytes = 2 << 20;
	}

	static Fetch get(String url, Opts o) throws IOException {
		String method = o.method == null ? "GET" : o.method.toUpperCase();
		byte[] body = o.body;
		for (int hop = 0; hop < 8; hop++) {
			URL u = new URL(url);
			String scheme = u.getProtocol().toLowerCase();
			if (!scheme.equals("http") && !scheme.equals("https")) throw new IOException("Неподдерживаемая схема: " + scheme);
			for (String b : BLOCKED) if (b.equals(u.getHost())) throw new IOException("Адрес недоступен: " + u.getHost());
			HttpURLConnection c = (HttpURLConnection) u.openConnection(proxy(o));
			c.setInstanceFollowRedirects(false);
			c.setUseCaches(false);
			c.setConnectTimeout(10000);
			c.setReadTimeout(20000);
			c.setRequestProperty("User-Agent", o.userAgent != null ? o.userAgent : "Mozilla/5.0 (compatible; gateway-stand-in)");
			c.setRequestProperty("Accept", o.accept != null ? o.accept : "text/html,application/xhtml+xml,*/*;q=0.8");
			if (o.language != null) c.setRequestProperty("Accept-Language", o.language);
			if (o.referer != null && o.referer.startsWith("http")) c.setRequestProperty("Referer", o.referer);
			URI uri = null;
			try { uri = u.toURI(); } catch (Exception e) { }
			if (o.cookies != null && uri != null) {
				Map<String, List<String>> h = o.cookies.get(uri, Collections.<String, List<String>>emptyMap());
				for (Map.Entry<String, List<String>> e : h.entrySet())
					if (!e.getValue().isEmpty()) c.setRequestProperty(e.getKey(), String.join("; ", e.getValue()));
			}
			c.setRequestMethod(method);
			if (body != null && !method.equals("GET")) {
				c.setDoOutput(true);
				if (o.contentType != null) c.setRequestProperty("Content-Type", o.contentType);
				c.setFixedLengthStreamingMode(body.length);
				OutputStream out = c.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = c.getResponseCode();
			if (o.cookies != null && uri != null) o.cookies.put(uri, c.getHeaderFields());
			String loc = c.getHeaderField("Location");
			if (status >= 300 && status < 400 && status != 304 && loc != null) {
				url = new URL(u, loc.trim()).toString();
				if (status == 303 || ((status == 301 || status == 302) && !method.equals("GET") && !method.equals("HEAD"))) {
					method = "GET";
					body = null;
				}
				o.referer = null;
				drain(c);
				continue;
			}
			Fetch f = new Fetch();
			f.url = u.toString();
			f.status = status;
			String ct = c.getContentType();
			if (ct != null) {
				String[] parts = ct.split(";");
				f.type = parts[0].trim().toLowerCase();
				for (int k = 1; k < parts.length; k++) {
					String p = parts[k].trim();
					if (p.toLowerCase().startsWith("charset=")) f.charset = p.substring(8).replace("\"", "").trim();
				}
			}
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[8192];
				int n;
				while ((n = in.read(b)) > 0) {
					if (buf.size() + n > o.maxBytes) { f.truncated = true; break; }
					buf.write(b, 0, n);
				}
				in.close();
			}
			f.data = buf.toByteArray();
			return f;
		}
		throw new IOException("Слишком много перенаправлений");
	}

	private static Proxy proxy(Opts o) {
		// The client's own upstream proxy setting is honoured only when it names this machine.
		if (o.proxyHost != null && o.proxyHost.length() > 0 && o.proxyPort > 0) {
			try {
				if (InetAddress.getByName(o.proxyHost).isLoopbackAddress())
					return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(o.proxyHost, o.proxyPort));
			} catch (IOException e) { }
		}
		return Proxy.NO_PROXY;
	}

	private static void drain(HttpURLConnection c) {
		try {
			InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
			if (in != null) in.close();
		} catch (IOException e) { }
	}
}
