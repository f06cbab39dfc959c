// Stand-in for the gateway server (not the real service). The MIDlet's JVM reaches it as its
// HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests for both the gateway
// (/WebModule/servlet) and the chat (/ucutil3/msn/im.php) arrive here and are told apart by path.
// It fetches pages directly (never through a proxy), turns them into the client's token stream,
// runs the commands and a small chat between its clients. See ../shared/gateway-protocol.md.
package gateway;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import com.sun.net.httpserver.*;

public final class GatewayServer {
	/** Base of the stand-in's own service pages (the client hides nemo:// addresses). */
	static final String SVC = "nemo://server.example:8080/svc/";
	private static final Set<String> INTERNAL_HOSTS = new HashSet<String>(Arrays.asList("server.example", "im-help.example"));

	private final HttpServer http;
	private final ExecutorService pool;
	private final Map<String, Client> clients = new HashMap<String, Client>();
	private final Map<String, Client> accounts = new LinkedHashMap<String, Client>();
	private final List<Msg> history = new ArrayList<Msg>();
	private final List<String[]> catalogue = loadCatalogue();
	private int serialNo = 100000, msgSeq, rosterVersion = 1;
	/** The address and body of the last request received (for checking what the client sent). */
	public volatile String lastRequest;

	/** Per-client state, keyed by the serial handed out in info token 1. */
	static final class Client {
		final String sn;
		final CookieManager jar = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		final List<String[]> favorites = new ArrayList<String[]>();   // label|url|comment
		final List<Doc> disk = new ArrayList<Doc>();
		int nextDoc = 4;
		String regName = "", regMobile = "", account, nick;
		String status = "offline";
		final List<Msg> inbox = new ArrayList<Msg>();
		Client(String sn) {
			this.sn = sn;
			disk.add(new Doc(0, 1, 0, "Мои документы", null));
			disk.add(new Doc(1, 2, 1, "readme.txt", "Мобильный диск стенда шлюза. Сюда попадают сохранённые адреса."));
			disk.add(new Doc(0, 3, 0, "Сохранённые адреса", null));
		}
	}
	static final class Doc {
		final int kind, id, parent; final String name, content;
		Doc(int kind, int id, int parent, String name, String content) { this.kind = kind; this.id = id; this.parent = parent; this.name = name; this.content = content; }
	}
	static final class Msg {
		final int seq; final String from, to, text; final long time = System.currentTimeMillis();
		Msg(int seq, String from, String to, String text) { this.seq = seq; this.from = from; this.to = to; this.text = text; }
	}

	/** One parsed request (protocol §1). */
	static final class Req {
		final Map<String, String> attrs = new HashMap<String, String>(), disp = new HashMap<String, String>();
		String uri = "", ref;
		final List<Form> forms = new ArrayList<Form>();
		int num(String key, int def) {
			try { return Integer.parseInt(disp.get(key)); } catch (Exception e) { return def; }
		}
		int images() { return num("images", 0); }
		Set<String> mt() {
			Set<String> s = new HashSet<String>();
			String v = attrs.get("mt");
			if (v != null) for (String t : v.split(",")) if (t.trim().length() > 0) s.add(t.trim().toLowerCase(Locale.ROOT));
			return s;
		}
	}
	static final class Form {
		final Map<String, String> attrs;
		final List<String[]> nv = new ArrayList<String[]>();
		Form(Map<String, String> attrs) { this.attrs = attrs; }
		String get(String name) {
			for (String[] p : nv) if (p[0].equals(name)) return p[1];
			return null;
		}
	}

	private GatewayServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "gateway-stand-in");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException { serve(ex); }
		});
	}

	/** Starts the stand-in on 127.0.0.1 (port 0 = any free port). */
	public static GatewayServer start(int port) throws IOException {
		GatewayServer g = new GatewayServer(port);
		g.http.start();
		return g;
	}

	public int port() { return http.getAddress().getPort(); }

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		GatewayServer g = start(args.length > 0 ? Integer.parseInt(args[0]) : 8100);
		System.out.println("Gateway stand-in on 127.0.0.1:" + g.port()
				+ " (start the MIDlet's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + g.port() + ")");
	}

	// ------------------------------------------------------------------ transport

	private void serve(HttpExchange ex) throws IOException {
		byte[] out;
		try {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0 && buf.size() < (4 << 20)) buf.write(b, 0, n);
			String path = ex.getRequestURI().getPath();
			lastRequest = ex.getRequestURI() + " " + new String(buf.toByteArray(), "ISO-8859-1");
			out = answer(parse(new String(buf.toByteArray(), "ISO-8859-1")), path == null ? "" : path).encode();
		} catch (Throwable t) {
			out = error("Внутренняя ошибка стенда шлюза: " + t, null, null).encode();
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static final Pattern ATTR = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");
	private static final Pattern ENTITY = Pattern.compile("&(#\\d+|#x[0-9a-fA-F]+|amp|lt|gt|quot|apos);");

	static Req parse(String xml) {
		Req r = new Req();
		Matcher m = Pattern.compile("<req\\b([^>]*)>").matcher(xml);
		if (m.find()) attrs(m.group(1), r.attrs);
		m = Pattern.compile("<uri\\b([^>]*)>([\\s\\S]*?)</uri>").matcher(xml);
		if (m.find()) {
			Map<String, String> a = attrs(m.group(1), new HashMap<String, String>());
			r.ref = a.get("ref");
			r.uri = unescape(m.group(2)).trim();
		}
		m = Pattern.compile("<display\\b([^>]*)>").matcher(xml);
		if (m.find()) attrs(m.group(1), r.disp);
		m = Pattern.compile("<f(\\s[^>]*)?>([\\s\\S]*?)</f>").matcher(xml);
		while (m.find()) {
			Form f = new Form(attrs(m.group(1) == null ? "" : m.group(1), new HashMap<String, String>()));
			Matcher nv = Pattern.compile("<nv><n>([\\s\\S]*?)</n><v>([\\s\\S]*?)</v></nv>").matcher(m.group(2));
			while (nv.find()) f.nv.add(new String[] {urlDecode(unescape(nv.group(1))), urlDecode(unescape(nv.group(2)))});
			r.forms.add(f);
		}
		return r;
	}

	private static Map<String, String> attrs(String s, Map<String, String> into) {
		Matcher m = ATTR.matcher(s);
		while (m.find()) into.put(m.group(1), unescape(m.group(2)));
		return into;
	}

	private static String unescape(String s) {
		Matcher m = ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1), v;
			if (e.startsWith("#x")) v = String.valueOf((char) Integer.parseInt(e.substring(2), 16));
			else if (e.startsWith("#")) v = String.valueOf((char) Integer.parseInt(e.substring(1)));
			else v = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : "'";
			m.appendReplacement(sb, Matcher.quoteReplacement(v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String urlDecode(String s) {
		try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
	}

	// ------------------------------------------------------------------ dispatch

	Page answer(Req r, String path) {
		Client c = client(r.attrs.get("SN"));
		Form im = null, cmd = null;
		for (Form f : r.forms) {
			if ("imoper".equals(f.get("command"))) { if (im == null) im = f; }
			else if (cmd == null) cmd = f;
		}
		String name = cmd == null ? "" : String.valueOf(cmd.get("command"));
		Page pg;
		if (path.startsWith("/ucutil3/msn/") || (r.uri.length() == 0 && cmd == null && im != null)) {
			pg = new Page();
			pg.hasBody = false;
			im(c, im, pg, true);
		} else {
			try {
				pg = r.uri.length() == 0 ? command(c, r, cmd, name) : page(c, r, cmd, r.uri);
			} catch (Exception e) {
				pg = error("Не удалось загрузить страницу: " + (e.getMessage() != null ? e.getMessage() : e.toString()), r.uri, r.ref);
			}
			if (im != null) im(c, im, pg, false);
		}
		if (!(r.uri.length() == 0 && name.equals("syncmdisk"))) pg.serial = c.sn;
		return pg;
	}

	private synchronized Client client(String sn) {
		if (sn == null || sn.length() <= 5) sn = "SN" + (++serialNo);
		Client c = clients.get(sn);
		if (c == null) clients.put(sn, c = new Client(sn));
		return c;
	}

	static Page error(String reason, String url, String back) {
		Page pg = new Page();
		pg.title("Ошибка").para(reason);
		if (url != null && url.length() > 0) pg.para("Адрес: " + url);
		if (back != null && back.length() > 0) pg.linkPara(back, "Назад");
		return pg;
	}

	private static Page textPage(String title, String... lines) {
		Page pg = new Page();
		pg.title(title);
		for (String l : lines) if (l != null) pg.para(l);
		return pg;
	}

	// ------------------------------------------------------------------ pages

	private Fetch.Opts opts(Client c, Req r) {
		Fetch.Opts o = new Fetch.Opts();
		if (!"false".equals(r.disp.get("cookies"))) o.cookies = c.jar;
		if (r.attrs.get("u") != null) o.userAgent = "Mozilla/5.0 (" + r.attrs.get("u") + "; gateway-stand-in)";
		o.language = r.attrs.get("l");
		if ("1".equals(r.attrs.get("bt"))) o.accept = "text/vnd.wap.wml,application/xhtml+xml,text/html;q=0.9,*/*;q=0.8";
		o.proxyHost = r.attrs.get("psa");
		try { o.proxyPort = Integer.parseInt(r.attrs.get("psp")); } catch (Exception e) { }
		return o;
	}

	private Page page(Client c, Req r, Form f, String url) throws IOException {
		if (url.indexOf("://") < 0 && url.indexOf(':') < 0) url = "http://" + url;
		String low = url.toLowerCase(Locale.ROOT);
		if (low.startsWith("nemo:") || INTERNAL_HOSTS.contains(host(low))) return internal(c, r, f, url);
		Fetch.Opts o = opts(c, r);
		o.referer = r.ref;
		String method = f == null ? null : f.attrs.get("method");
		List<String[]> fields = f == null ? Collections.<String[]>emptyList() : f.nv;
		String cs = charset(f == null ? null : f.attrs.get("charset"));
		if ("post".equalsIgnoreCase(method)) {
			o.method = "POST";
			String enc = f.attrs.get("enctype");
			if (enc != null && enc.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
				String boundary = "----gateway" + System.nanoTime();
				o.body = multipart(c, fields, cs, boundary);
				o.contentType = "multipart/form-data; boundary=" + boundary;
			} else {
				o.body = formEncode(fields, cs).getBytes("ISO-8859-1");
				o.contentType = "application/x-www-form-urlencoded";
			}
		} else if (!fields.isEmpty()) {
			if ("get".equalsIgnoreCase(method) && url.indexOf('?') >= 0) url = url.substring(0, url.indexOf('?'));
			url += (url.indexOf('?') >= 0 ? "&" : "?") + formEncode(fields, cs);
		}
		return render(c, r, Fetch.get(url, o));
	}

	private Page render(final Client c, final Req r, final Fetch res) throws IOException {
		String t = res.type;
		int images = r.images();
		boolean jpeg = r.mt().contains("image/jpeg");
		if (t.length() == 0) t = new String(res.data, 0, Math.min(res.data.length, 200), "ISO-8859-1").trim().startsWith("<") ? "text/html" : "text/plain";
		if (t.startsWith("image/") && res.status < 400) return imagePage(r, noFragment(res.url), noFragment(res.url), res.data, false);
		if (r.mt().contains(t) && !t.startsWith("text/") && res.status < 400) {
			Page pg = new Page();
			pg.hasBody = false;
			pg.media = res.data;
			pg.mediaType = t;
			return pg;
		}
		if (t.contains("html") || t.contains("wml")) {
			String cs = res.charset != null && Charset.isSupported(res.charset) ? res.charset : null;
			Document doc = Jsoup.parse(new ByteArrayInputStream(res.data), cs, res.url);
			Page pg = new Page();
			pg.url = Html.q(noFragment(res.url));
			final String pageUrl = res.url;
			Html.Loader loader = new Html.Loader() {
				public byte[] load(String src) {
					try {
						Fetch.Opts o = opts(c, r);
						o.referer = pageUrl;
						o.accept = "image/png,image/*;q=0.8";
						o.maxBytes = 1 << 20;
						Fetch f = Fetch.get(src, o);
						return f.status == 200 && !f.truncated ? f.data : null;
					} catch (Exception e) {
						return null;
					}
				}
			};
			new Html(pg, loader, Math.max(16, r.num("width", 176)), images, ssize(r), jpeg).render(doc, res.url);
			return pg;
		}
		String cs = res.charset != null && Charset.isSupported(res.charset) ? res.charset : "UTF-8";
		String text = new String(res.data, cs);
		if (t.contains("xml")) {
			Page feed = feed(Jsoup.parse(text, res.url, Parser.xmlParser()), noFragment(res.url));
			if (feed != null) return feed;
		}
		if (t.startsWith("text/") || t.contains("xml")) {
			Page pg = new Page();
			pg.url = Html.q(noFragment(res.url));
			pg.title(res.url).tok(15);
			for (String line : text.replace("\r", "").split("\n")) pg.text(line.replace('\t', ' ')).br();
			pg.end(15);
			return pg;
		}
		Page pg = textPage("Файл", "Тип " + t + " (" + res.data.length / 1024 + "K) не показывается и не поддерживается телефоном.",
				res.status >= 400 ? "Ответ сервера: " + res.status : null);
		pg.linkPara(Html.q(res.url), res.url);
		return pg;
	}

	private static int ssize(Req r) {
		try { return Integer.parseInt(r.attrs.get("ssize")) * 1024; } catch (Exception e) { return 0; }
	}

	/** Image-only response (§5); key starting with "fullimg" turns on the client's wide layout. */
	private Page imagePage(Req r, String key, String url, byte[] data, boolean zoomed) {
		if (r.images() == 0) {
			Page pg = textPage("Картинка", "Показ картинок выключен в настройках.");
			pg.url = Html.q(url);
			pg.linkPara(pg.url, url);
			return pg;
		}
		int width = Math.max(16, r.num("width", 176));
		int zoom = 1;
		if (zoomed) {
			try { zoom = Math.max(1, Math.min(5, Integer.parseInt(key.substring(key.lastIndexOf('#') + 1)))); } catch (Exception e) { }
			key = key.substring(0, key.lastIndexOf('#'));
		}
		Object[] s = Html.scale(data, Math.min(2000, width * zoom), zoomed, r.images(), r.mt().contains("image/jpeg"));
		if (s == null) return error("Не удалось прочитать картинку.", url, null);
		Page pg = new Page();
		pg.imageOnly = true;
		pg.url = Html.q(url);
		pg.image(Html.q(key), (byte[]) s[0]);
		return pg;
	}

	private static Page feed(Document x, String url) {
		List<Element> items = x.select("item, entry");
		if (items.isEmpty()) return null;
		Element title = x.selectFirst("channel > title, feed > title");
		Page pg = new Page();
		pg.url = Html.q(url);
		pg.title(title != null ? title.text() : url);
		for (Element it : items) {
			Element t = it.selectFirst("title"), l = it.selectFirst("link"), d = it.selectFirst("description, summary, content");
			String link = l == null ? "" : l.hasAttr("href") ? l.attr("href") : l.text();
			String label = t != null ? t.text() : link;
			pg.tok(1);
			if (link.length() > 0) pg.link(Html.q(link), label); else pg.tok(8).text(label).end(8);
			pg.end(1);
			if (d != null) {
				String s = Jsoup.parse(d.text()).text();
				pg.para(s.length() > 300 ? s.substring(0, 300) + "..." : s);
			}
		}
		return pg;
	}

	private static String noFragment(String url) {
		return url.indexOf('#') >= 0 ? url.substring(0, url.indexOf('#')) : url;
	}

	private static String host(String url) {
		int a = url.indexOf("://");
		if (a < 0) return "";
		String h = url.substring(a + 3);
		for (char ch : new char[] {'/', '?', '#'}) if (h.indexOf(ch) >= 0) h = h.substring(0, h.indexOf(ch));
		if (h.indexOf('@') >= 0) h = h.substring(h.lastIndexOf('@') + 1);
		return h.indexOf(':') >= 0 ? h.substring(0, h.indexOf(':')) : h;
	}

	private static String charset(String s) {
		if (s != null) for (String cs : s.split("[,\\s]+")) {
			try { if (cs.length() > 0 && Charset.isSupported(cs)) return cs; } catch (Exception e) { }
		}
		return "UTF-8";
	}

	private static String formEncode(List<String[]> fields, String cs) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (String[] p : fields) {
			String v = p[1].startsWith("file|mdisk://") ? p[1].substring(13) : p[1];
			sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(p[0], cs)).append('=').append(URLEncoder.encode(v, cs));
		}
		return sb.toString();
	}

	private byte[] multipart(Client c, List<String[]> fields, String cs, String boundary) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (String[] p : fields) {
			StringBuilder h = new StringBuilder("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"");
			String value = p[1];
			if (value.startsWith("file|mdisk://")) {
				Doc d = doc(c, value.substring(13));
				h.append("; filename=\"").append(d == null ? "" : d.name).append("\"\r\nContent-Type: text/plain");
				value = d == null || d.content == null ? "" : d.content;
			}
			o.write(h.append("\r\n\r\n").toString().getBytes(cs));
			o.write(value.getBytes(cs));
			o.write("\r\n".getBytes(cs));
		}
		o.write(("--" + boundary + "--\r\n").getBytes(cs));
		return o.toByteArray();
	}

	private synchronized Doc doc(Client c, String id) {
		for (Doc d : c.disk) if (String.valueOf(d.id).equals(id)) return d;
		return null;
	}

	// ------------------------------------------------------------------ the stand-in's own pages

	private static Map<String, String> query(String url) {
		Map<String, String> q = new HashMap<String, String>();
		int a = url.indexOf('?');
		if (a >= 0) for (String kv : url.substring(a + 1).split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) q.put(urlDecode(kv.substring(0, e)), urlDecode(kv.substring(e + 1)));
		}
		return q;
	}

	private Page internal(Client c, Req r, Form f, String url) {
		Map<String, String> q = query(url);
		if (f != null) for (String[] p : f.nv) q.put(p[0], p[1]);
		String path = url.substring(url.indexOf("://") + 3);
		path = path.indexOf('/') >= 0 ? path.substring(path.indexOf('/')) : "/";
		if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
		Page pg;
		if (path.equals("/svc/imconf")) pg = imconf(c, q.get("account"), q.get("nick"));
		else if (path.equals("/svc/register")) pg = register(c, q.get("name"), q.get("mobile"));
		else if (path.equals("/svc/doc")) {
			Doc d = doc(c, q.get("id"));
			pg = d == null ? error("Документ не найден.", null, null) : textPage(d.name, d.content);
		} else if (path.equals("/svc/sent"))
			pg = textPage("Спасибо!", "Получено (" + q.get("kind") + ")", q.get("to") != null ? "Кому: " + q.get("to") : null,
					"Текст: " + q.get("text"), "Стенд шлюза принял сообщение; дальше оно никуда не отправляется.");
		else if ("advice".equals(q.get("command")) || "advise".equals(q.get("command"))) pg = advice(false);
		else if ("recommend".equals(q.get("command"))) pg = advice(true);
		else if (path.startsWith("/help/wm")) pg = textPage("Отказ от ответственности",
				"Страницы показываются через стенд шлюза. Содержимое сайтов принадлежит их владельцам.");
		else pg = help(url);
		if (pg.url == null) pg.url = url;
		return pg;
	}

	private Page help(String url) {
		Page pg = textPage("Справка", "Справка стенда шлюза (" + url + ").",
				"Введите адрес страницы, переходите по ссылкам и заполняйте формы: шлюз загрузит страницу и передаст её телефону.",
				"Функции: закладки на сервере, мобильный диск, личные данные, удаление cookie, рекомендованные сайты, чат.");
		pg.linkPara(SVC + "imconf", "Учётная запись чата");
		pg.linkPara(SVC + "register", "Личные данные");
		return pg;
	}

	private static Page advice(boolean recommend) {
		Page pg = new Page();
		pg.title(recommend ? "Рекомендовать друзьям" : "Советовать");
		pg.form(SVC + "sent");
		pg.p(12).b(1, 7).s(2, "kind").s(3, recommend ? "recommend" : "advice").x();
		if (recommend) {
			pg.field("Номер телефона друга:", "to", "");
		}
		pg.para(recommend ? "Сообщение:" : "Ваш совет:");
		pg.p(18).s(0, "text").i(0, 3).x().text(recommend ? "Попробуй этот браузер!" : "").end(18);
		pg.submit("send", "Отправить");
		return pg;
	}

	private synchronized Page register(Client c, String name, String mobile) {
		Page pg = new Page();
		if (name != null || mobile != null) {
			if (name != null) c.regName = name.trim();
			if (mobile != null) c.regMobile = mobile.trim();
			pg.title("Личные данные").para("Сохранено: " + c.regName + ", " + c.regMobile);
		} else {
			pg.title("Личные данные");
		}
		pg.form(SVC + "register");
		pg.field("Имя:", "name", c.regName);
		pg.field("Мобильный телефон:", "mobile", c.regMobile);
		pg.submit("save", "Сохранить");
		if (c.regName.length() > 0) pg.pair("reg_name", c.regName);
		if (c.regMobile.length() > 0) pg.pair("reg_mobile", c.regMobile);
		return pg;
	}

	// ------------------------------------------------------------------ commands (protocol §6)

	private Page command(Client c, Req r, Form f, String name) throws IOException {
		if (f == null) return help("");
		if (name.equals("getFavoInfo")) return favorites(c, "pt");
		if (name.equals("downloadFavo")) return favorites(c, "favorec");
		if (name.equals("favo")) return favorites(c, null);
		if (name.equals("uploadFavo")) return uploadFavo(c, f.get("favoData"));
		if (name.equals("saveto")) return saveto(c, f);
		if (name.equals("mydisk")) return mydisk(c);
		if (name.equals("syncmdisk")) return syncmdisk(c);
		if (name.equals("register")) return register(c, null, null);
		if (name.equals("delck")) return delck(c);
		if (name.equals("fullimg") || name.equals("download")) {
			String url = f.get("url");
			if (url == null || url.length() == 0) return error("Адрес не указан.", null, null);
			Fetch.Opts o = opts(c, r);
			o.referer = f.get("ref");
			o.maxBytes = 4 << 20;
			Fetch res = Fetch.get(url, o);
			if (res.status >= 400) return error("Ответ сервера: " + res.status, url, null);
			if (name.equals("fullimg")) {
				String key = url.startsWith("http") ? "fullimg" + url.substring(4) : "fullimg:" + url;
				return imagePage(r, key + "#" + f.get("zoom"), url, res.data, true);
			}
			if (r.mt().contains(res.type) && !res.truncated) return render(c, r, res);
			Page pg = textPage("Загрузка", "Файл " + (res.type.length() > 0 ? res.type : "") + (res.truncated ? " (больше 4M)" : " (" + res.data.length / 1024 + "K)")
					+ " передан телефону для загрузки.");
			pg.linkPara(Html.q(url), url);
			pg.pair("dwurl", url);
			return pg;
		}
		if (name.equals("custom_update")) return customUpdate();
		if (name.equals("sendwp")) {
			Page pg = textPage("Сообщение", "Кому: " + f.get("to"), "Текст: " + f.get("text"),
					"Стенд шлюза принял сообщение; на телефон оно не отправляется.");
			String url = f.get("url");
			if (url != null && url.length() > 0) pg.linkPara(Html.q(url), url);
			return pg;
		}
		if (name.equals("rss")) return textPage("Подписка на RSS",
				"Откройте адрес ленты RSS или Atom как обычную страницу: стенд шлюза покажет её записи списком ссылок.");
		if (name.equals("imconf")) return imconf(c, null, null);
		if (name.equals("imhist")) return imhist(c, f.get("you"));
		if (name.equals("help")) return help("");
		if (name.equals("advise") || name.equals("advice") || name.equals("recommend")) return advice(name.equals("recommend"));
		for (String[] e : catalogue) if (e[0].equals(name)) return entry(c, r, e, f.get("keyword"));
		Page pg = textPage("Команда «" + name + "»", "Стенд шлюза не знает этой команды. Получены параметры:");
		for (String[] p : f.nv) pg.para(p[0] + " = " + p[1]);
		return pg;
	}

	private synchronized Page favorites(Client c, String mode) {
		Page pg = new Page();
		pg.title("Закладки на сервере");
		pg.para("Записей на сервере: " + c.favorites.size());
		for (String[] fv : c.favorites) {
			if (fv[2].startsWith("http") || fv[2].startsWith("nemo:")) pg.linkPara(Html.q(fv[2]), fv[0]);
			else if (fv[1].startsWith("http")) pg.linkPara(Html.q(fv[1]), fv[0]);
			else pg.para(fv[0]);
			if ("favorec".equals(mode)) pg.pair("favorec", fv[0] + "|" + fv[1] + "|" + fv[2]);
		}
		if ("favorec".equals(mode)) pg.para(c.favorites.isEmpty() ? "Нечего загружать: закладки телефона не изменены." : "Закладки загружены в телефон.");
		if ("pt".equals(mode)) pg.pair("pt", "favoinfo");
		return pg;
	}

	private synchronized Page uploadFavo(Client c, String data) {
		if (data == null) return error("Нет данных закладок.", null, null);
		String head = "Содержание | домен URL";
		if (data.startsWith(head)) data = data.substring(head.length());
		List<String[]> list = new ArrayList<String[]>();
		for (String rec : data.split("`")) {
			String[] p = rec.split("\\|", -1);
			if (p.length >= 3) list.add(new String[] {p[0], p[1], p[2]});
		}
		c.favorites.clear();
		c.favorites.addAll(list);
		return textPage("Закладки на сервере", "Сохранено записей: " + list.size() + ".");
	}

	private synchronized Page saveto(Client c, Form f) {
		Page pg = new Page();
		pg.title("Сетевая папка");
		String[][] kinds = {{"page_url", "Страница"}, {"link_url", "Ссылка"}, {"img_url", "Картинка"}};
		for (String[] k : kinds) {
			String u = f.get(k[0]);
			if (u == null || u.length() == 0) continue;
			c.disk.add(new Doc(1, c.nextDoc++, 3, (k[1] + ": " + u).replace('|', '/').replace('`', '\''), u));
			pg.tok(1).text(k[1] + " сохранена: ").link(Html.q(u), u).end(1);
		}
		pg.para("Всё сохранённое лежит на мобильном диске в папке «Сохранённые адреса».");
		return pg;
	}

	private synchronized Page mydisk(Client c) {
		Page pg = new Page();
		pg.title("Мобильный диск");
		for (Doc folder : c.disk) {
			if (folder.kind != 0) continue;
			pg.bold(folder.name);
			pg.tok(7);
			for (Doc d : c.disk) {
				if (d.parent != folder.id || d.kind == 0) continue;
				String target = d.content != null && d.content.matches("(?s)https?://\\S+") ? d.content : SVC + "doc?id=" + d.id;
				pg.tok(5).link(Html.q(target), d.name).end(5);
			}
			pg.end(7);
		}
		return pg;
	}

	private synchronized Page syncmdisk(Client c) {
		Page pg = new Page();
		pg.hasBody = false;   // the document picker has no layout state: pairs only
		for (Doc d : c.disk) pg.pair("mdiskrec", d.kind + "|" + d.id + "|" + d.parent + "|" + d.name);
		pg.pair("info", "Документов: " + c.disk.size());
		return pg;
	}

	private Page delck(Client c) {
		int n = c.jar.getCookieStore().getCookies().size();
		c.jar.getCookieStore().removeAll();
		return textPage("Cookie", "Удалено cookie: " + n + ".");
	}

	private static List<String[]> loadCatalogue() {
		List<String[]> list = new ArrayList<String[]>();
		InputStream in = GatewayServer.class.getResourceAsStream("/gateway/catalogue.txt");
		if (in == null) return list;
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = rd.readLine()) != null) {
				if (line.trim().length() == 0 || line.startsWith("#")) continue;
				String[] p = line.split("\\|", 5);
				if (p.length == 5) list.add(p);
			}
			rd.close();
		} catch (IOException e) { }
		return list;
	}

	private Page customUpdate() {
		Page pg = new Page();
		pg.title("Рекомендованные сайты");
		StringBuilder citem = new StringBuilder();
		for (String[] e : catalogue) {
			citem.append(citem.length() > 0 ? "`" : "").append(e[0]).append('|').append(e[1]).append('|').append(e[2]).append('|').append(e[3]);
			if (e[1].equals("2")) pg.bold(e[2]);
			else if (e[4].startsWith("http") || e[4].startsWith("nemo:")) pg.linkPara(Html.q(e[4]), e[2]);
			else pg.para(e[2]);
		}
		pg.para("Каталог обновлён: " + catalogue.size() + " записей.");
		pg.pair("citem", citem.toString());
		return pg;
	}

	private Page entry(Client c, Req r, String[] e, String keyword) throws IOException {
		String target = e[4];
		if (target.startsWith("http") || target.startsWith("nemo:")) return page(c, r, null, target);
		if (target.startsWith("page:")) return textPage(e[2], target.substring(5));
		if (target.startsWith("search:")) {
			String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
			Page pg = textPage("Поиск: " + (keyword == null ? "" : keyword));
			int found = 0;
			for (String[] x : catalogue) {
				if (x[1].equals("2") || x == e || k.length() == 0 || (x[2] + " " + x[4]).toLowerCase(Locale.ROOT).indexOf(k) < 0) continue;
				found++;
				if (x[4].startsWith("http") || x[4].startsWith("nemo:")) pg.linkPara(Html.q(x[4]), x[2]);
				else pg.bold(x[2]).para(x[4].substring(x[4].indexOf(':') + 1));
			}
			pg.para("Найдено: " + found);
			return pg;
		}
		Page pg = textPage(e[2], "Раздел каталога:");
		for (String[] x : catalogue) if (x[0].startsWith(e[0] + ".")) pg.para(x[2]);
		return pg;
	}

	// ------------------------------------------------------------------ chat

	private synchronized Page imconf(Client c, String account, String nick) {
		Page pg = new Page();
		pg.title("Учётная запись чата");
		if (account != null) {
			account = account.trim().replace('|', '/').replace('`', '\'');
			Client other = accounts.get(account);
			if (account.length() == 0) pg.para("Введите имя учётной записи.");
			else if (other != null && other != c) pg.para("Имя «" + account + "» уже занято.");
			else {
				if (c.account != null) accounts.remove(c.account);
				c.account = account;
				c.nick = nick == null || nick.trim().length() == 0 ? account : nick.trim().replace('|', '/');
				accounts.put(account, c);
				rosterVersion++;
				pg.para("Учётная запись сохранена. Теперь можно подключиться к чату.");
			}
		}
		pg.para(c.account == null ? "Учётная запись не задана." : "Сейчас: " + c.account + " (" + c.nick + "), " + c.status);
		pg.form(SVC + "imconf");
		pg.field("Имя (логин):", "account", c.account == null ? "" : c.account);
		pg.field("Отображаемое имя:", "nick", c.nick == null ? "" : c.nick);
		pg.submit("save", "Сохранить");
		if (accounts.size() > (c.account == null ? 0 : 1)) {
			pg.bold("Другие участники:");
			for (Client o : accounts.values()) if (o != c) pg.para(o.account + " (" + o.nick + "): " + o.status);
		}
		return pg;
	}

	private synchronized Page imhist(Client c, String you) {
		Page pg = new Page();
		pg.title("История: " + you);
		SimpleDateFormat fmt = new SimpleDateFormat("dd.MM HH:mm");
		int n = 0;
		for (Msg m : history) {
			if (c.account == null || !((m.from.equals(c.account) && m.to.equals(you)) || (m.from.equals(you) && m.to.equals(c.account)))) continue;
			pg.tok(1).tok(8).text(fmt.format(new Date(m.time)) + " " + m.from + ": ").end(8).text(m.text).end(1);
			n++;
		}
		if (n == 0) pg.para("Сообщений нет.");
		return pg;
	}

	private static String code(String status) {
		return status.equals("online") ? "o" : status.equals("away") ? "a" : status.equals("busy") ? "b" : "f";
	}

	/** Handles command=imoper; direct = sent to the chat endpoint (not a piggy-back on a page). */
	private synchronized void im(Client c, Form f, Page pg, boolean direct) {
		String act = f == null || f.get("act") == null ? "refresh" : f.get("act");
		String status = f == null ? null : f.get("status");
		long ackSeq = 0, rosterSeq = -1;
		try { ackSeq = Long.parseLong(f.get("msg_seq")); } catch (Exception e) { }
		try { rosterSeq = Long.parseLong(f.get("roster_seq")); } catch (Exception e) { }
		boolean valid = status != null && status.matches("online|away|busy|invisible");
		if (act.equals("connect")) {
			if (c.account == null) {
				pg.pair("msn_st", "offline");
				pg.pair("msn_err", "нет учётной записи (меню: Учётная запись)");
				return;
			}
			c.status = valid ? status : "online";
			rosterVersion++;
			rosterSeq = -1;
			pg.pair("msn_st", c.status);
		} else if (act.equals("disconnect") || act.equals("shutdown")) {
			if (!c.status.equals("offline")) { c.status = "offline"; rosterVersion++; }
			pg.pair("msn_st", act.equals("shutdown") ? "shutdown" : "offline");
			return;
		} else if (c.account == null || c.status.equals("offline")) {
			if (direct) pg.pair("msn_st", "offline");
			return;
		} else if (valid && !status.equals(c.status)) {
			c.status = status;
			rosterVersion++;
			pg.pair("msn_st", status);
		}
		if (act.equals("send_message") && f.get("to") != null && f.get("body") != null) {
			Msg m = new Msg(++msgSeq, c.account, f.get("to"), f.get("body").replace('|', '/'));
			history.add(m);
			Client to = accounts.get(m.to);
			if (to != null && to.inbox.size() < 200) to.inbox.add(m);
		}
		if (rosterSeq < rosterVersion) {
			StringBuilder sb = new StringBuilder();
			for (Client o : accounts.values()) {
				if (o == c) continue;
				sb.append(sb.length() > 0 ? "|" : "").append(o.account).append('|').append(code(o.status)).append('|').append(o.nick);
			}
			pg.pair("roster", sb.toString());
			pg.pair("roster_seq", String.valueOf(rosterVersion));
		}
		StringBuilder msgs = new StringBuilder();
		for (int k = c.inbox.size() - 1; k >= 0; k--) if (c.inbox.get(k).seq <= ackSeq) c.inbox.remove(k);
		for (Msg m : c.inbox) msgs.append(msgs.length() > 0 ? "|" : "").append(m.seq).append('|').append(m.from).append('|').append(m.text);
		pg.pair("new_msg", msgs.toString());   // empty too: the client's poll takes any new_msg as the server's answer
	}
}
