import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpServer;

import gateway.GatewayServer;

/**
 * The pages the tests browse (src/test/resources/www, served on 127.0.0.1) and the gateway stand-in
 * that the MIDlet reaches as its HTTP proxy. "echo" answers with the fields it was sent and keeps
 * the last query (GET) or body (POST) in {@link #lastEcho}.
 */
final class TestSite {
	static HttpServer web;
	static GatewayServer gateway;
	static volatile String lastEcho;

	/** Starts the page server and the gateway stand-in, and points the MIDlet's proxy at it. */
	static void start() throws Exception {
		// Port 0 lets the system choose a free port. url() reads back the port that was given.
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] body;
			String type = "text/html; charset=utf-8";
			if (path.endsWith("/echo")) {
				String sent = "POST".equals(ex.getRequestMethod()) ? new String(read(ex.getRequestBody()), "UTF-8")
						: ex.getRequestURI().getRawQuery();
				// A GET with no "?" has a null query, which is kept as an empty echo.
				lastEcho = URLDecoder.decode(sent == null ? "" : sent, "UTF-8");
				body = ("<html><head><title>Echo</title></head><body><p>" + lastEcho + "</p></body></html>").getBytes("UTF-8");
			} else {
				// The request path is looked up under /www among the test resources. A missing
				// resource gives 404, and -1 means the response has no body.
				InputStream in = TestSite.class.getResourceAsStream("/www" + path);
				if (in == null) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				body = read(in);
				if (path.endsWith(".png")) type = "image/png";
				else if (path.endsWith(".wav")) type = "audio/x-wav";
				else if (path.endsWith(".mid")) type = "audio/midi";
			}
			ex.getResponseHeaders().add("Content-Type", type);
			// The length sent here must equal the bytes written next.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		web.start();
		gateway = GatewayServer.start(0);
		// startProgram calls this before Emulator.start, so the program is started after the port
		// is set.
		System.setProperty("http.proxyPort", String.valueOf(gateway.port()));
	}

	/** The address of a page of the site. */
	static String url(String page) {
		return "http://127.0.0.1:" + web.getAddress().getPort() + "/" + page;
	}

	/** Starts the site and the program, and waits for the main menu. */
	static MainMenu startProgram() throws Exception {
		start();
		Emulator.start("WebClient");
		return Emulator.waitFor(MainMenu.class);
	}

	/** Starts the program and opens a page the way a user does: main menu row 0, address, OK. */
	static PageCanvas startAndOpen(String page) throws Exception {
		startProgram();
		Emulator.select(0);
		return open(page);
	}

	/** Types the address of a page into the address form on screen and waits for the page. */
	static PageCanvas open(String page) {
		go(page);
		return waitForPage();
	}

	/** Types the address of a page into the address form on screen and confirms it. */
	static void go(String page) {
		UrlForm form = Emulator.waitFor(UrlForm.class);
		((TextField) Emulator.field(form, UrlForm.class, "urlField")).setString(url(page));
		Emulator.command("ОК");
	}

	/** Waits until the page canvas is shown and its loader has finished (PageLoader.run clears platform at
	 *  its end); a page from the cache has no loader. */
	static PageCanvas waitForPage() {
		PageCanvas canvas = Emulator.waitFor(PageCanvas.class);
		Emulator.waitUntil("page loaded", () -> {
			Object loader = Emulator.field(canvas, PageCanvas.class, "loader");
			return loader == null || Emulator.field(loader, PageLoader.class, "platform") == null;
		});
		return canvas;
	}

	/** The program's page canvas (BrowserMidlet.browser). */
	static PageCanvas canvas() {
		return (PageCanvas) Emulator.field(MainMenu.loader, BrowserMidlet.class, "browser");
	}

	/** Runs the page-menu item at this path of labels (e.g. "Инструменты", "Копировать") through the
	 *  program's dispatcher, as choosing it in the menu bar does. */
	static void menu(String... path) {
		PageCanvas canvas = canvas();
		// The path is matched from its last label upward through the parents. An item matches only
		// when every label is used and the top is reached (parent null). Example: ("Инструменты",
		// "Копировать") matches a "Копировать" item whose parent is a top-level "Инструменты". The
		// same labels one level deeper do not match.
		for (Object o : (java.util.Vector<?>) Emulator.field(canvas.menuBar, MenuBar.class, "allItems")) {
			TreeNode node = (TreeNode) o;
			TreeNode at = node;
			int i = path.length - 1;
			while (i >= 0 && at != null && path[i].equals(at.text)) {
				at = at.parent;
				i--;
			}
			if (i < 0 && at == null) {
				// The item is run through Emulator.input, as a key press would be, not on the test
				// thread.
				Emulator.input(() -> MainMenu.loader.handleItem(node, canvas));
				return;
			}
		}
		throw new AssertionError("No menu item " + java.util.Arrays.toString(path));
	}

	/** What the program sent in its last gateway request: the page address ("uri") or a form field's value;
	 *  the whole request when it holds neither, so that a failed comparison shows what was sent. */
	static String sent(String name) throws Exception {
		String request = gateway.lastRequest;
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(name.equals("uri") ? "<uri\\b[^>]*>([^<]*)</uri>"
				: "<nv><n>" + name + "</n><v>([^<]*)</v></nv>").matcher(request);
		// When the pattern is missing, the raw request is returned, so the assertion message shows
		// what was sent.
		return m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : request;
	}

	/** The addresses of the page's links. */
	static java.util.List<String> links(PageCanvas page) {
		java.util.List<String> urls = new java.util.ArrayList<String>();
		for (Object o : (java.util.Vector<?>) Emulator.field(page, PageCanvas.class, "links")) urls.add(((ContentItem) o).text);
		return urls;
	}

	/** Opens the focused text field of the page, types the text and confirms it, back on the page. */
	static void type(String text) {
		Emulator.gameKey(javax.microedition.lcdui.Canvas.FIRE);
		Emulator.waitFor(javax.microedition.lcdui.TextBox.class).setString(text);
		Emulator.command("ОК");
		Emulator.waitFor(PageCanvas.class);
	}

	private static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read() returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
