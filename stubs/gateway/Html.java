// Stand-in for the gateway server (not the real service): turns an HTML page (jsoup) into the
// client's body token stream (../shared/gateway-protocol.md §3) and scales images (§5).
package gateway;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.*;

import javax.imageio.ImageIO;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

final class Html {
	/** Loads an image for the page; returns null when it cannot be had. */
	interface Loader { byte[] load(String url); }

	private final Page pg;
	private final Loader loader;
	private final int width, mode, limit;
	private final boolean jpeg;
	private final Map<String, int[]> sizes = new HashMap<String, int[]>();
	private String charset;
	private boolean lineStart = true, pre, inColor, inBg, inLink, stop;
	private int cells;

	/** mode = request images (0 off); limit = body bytes (0 = none); jpeg = client decodes JPEG. */
	Html(Page pg, Loader loader, int width, int mode, int limit, boolean jpeg) {
		this.pg = pg;
		this.loader = loader;
		this.width = width;
		this.mode = mode;
		this.limit = limit;
		this.jpeg = jpeg;
	}

	void render(Document doc, String url) {
		charset = doc.charset().name();
		String t = doc.title().trim();
		pg.title(t.length() > 0 ? t : url);
		Element body = doc.body();
		if (body == null) return;
		int link = rgb(body.attr("link"));
		if (link > 0) pg.p(36).i(1, link).x();
		kids(body);
	}

	private void kids(Element e) {
		for (Node n : e.childNodes()) {
			if (stop) return;
			node(n);
		}
	}

	private void block(Element e) {
		pg.tok(1); lineStart = true;
		kids(e);
		pg.end(1); lineStart = true;
	}

	private void wrap(int t, Element e) { pg.tok(t); kids(e); pg.end(t); }

	private void node(Node n) {
		if (limit > 0 && pg.bodySize() > limit) {
			stop = true;
			pg.para("[...] Страница обрезана по размеру (" + limit / 1024 + "K).");
			return;
		}
		if (n instanceof TextNode) { text((TextNode) n); return; }
		if (!(n instanceof Element)) return;
		Element e = (Element) n;
		String tag = e.normalName();
		if (e.id().length() > 0) pg.p(34).s(0, e.id()).x();
		boolean blockTag = tag.matches("p|div|center|section|article|header|footer|nav|main|aside|figure|figcaption|"
				+ "tr|dl|dt|dd|caption|fieldset|legend|details|summary|h[1-6]|table|tbody|thead|tfoot|ul|ol|li|blockquote|address|pre");
		int color = rgb(e.hasAttr("color") && tag.equals("font") ? e.attr("color") : style(e, "color"));
		boolean colored = color >= 0 && !inColor && !inLink;
		if (colored) { pg.p(38).i(0, color).x(); inColor = true; }
		int bg = blockTag ? rgb(e.hasAttr("bgcolor") ? e.attr("bgcolor") : style(e, "background-color")) : -1;
		boolean boxed = bg > 0 && !inBg;
		if (boxed) { pg.p(40).i(0, bg).x(); inBg = true; }
		element(e, tag);
		if (boxed) { pg.end(40); inBg = false; }
		if (colored) { pg.end(38); inColor = false; }
	}

	private void element(Element e, String tag) {
		if (tag.matches("script|style|head|title|template|svg|math|canvas|map|object|embed|audio|video|noframes|datalist|option")) return;
		if (tag.equals("br")) { pg.br(); lineStart = true; return; }
		if (tag.equals("hr")) { pg.hr(); lineStart = true; return; }
		if (tag.matches("h[1-6]")) {
			boolean big = tag.charAt(1) <= '2';
			pg.tok(big ? 11 : 1); lineStart = true;
			wrap(8, e);
			pg.end(big ? 11 : 1); lineStart = true;
			return;
		}
		if (tag.equals("b") || tag.equals("strong")) { wrap(8, e); return; }
		if (tag.matches("i|em|cite|var|dfn")) { wrap(10, e); return; }
		if (tag.matches("s|strike|del")) { wrap(30, e); return; }
		if (tag.matches("small|sub|sup")) { wrap(13, e); return; }
		if (tag.matches("tt|code|kbd|samp")) { wrap(20, e); return; }
		if (tag.matches("pre|listing|xmp|plaintext")) {
			pg.tok(15); lineStart = true;
			boolean was = pre;
			pre = true;
			kids(e);
			pre = was;
			pg.end(15); lineStart = true;
			return;
		}
		if (tag.equals("blockquote") || tag.equals("address")) { pg.tok(17); lineStart = true; kids(e); pg.end(17); lineStart = true; return; }
		if (tag.matches("ul|menu|dir|ol")) { pg.tok(tag.equals("ol") ? 9 : 7); lineStart = true; kids(e); pg.end(tag.equals("ol") ? 9 : 7); lineStart = true; return; }
		if (tag.equals("li")) { pg.tok(5); lineStart = false; kids(e); pg.end(5); lineStart = true; return; }
		if (tag.equals("tr")) { int was = cells; cells = 0; block(e); cells = was; return; }
		if (tag.equals("td") || tag.equals("th")) {
			if (cells++ > 0 && !lineStart) pg.space();
			if (tag.equals("th")) wrap(8, e); else kids(e);
			return;
		}
		if (tag.equals("dt")) { pg.tok(1); lineStart = true; wrap(8, e); pg.end(1); lineStart = true; return; }
		if (tag.equals("a")) { anchor(e); return; }
		if (tag.equals("img")) { image(e); return; }
		if (tag.equals("form")) { form(e); return; }
		if (tag.equals("input")) { input(e); return; }
		if (tag.equals("textarea")) { textarea(e); return; }
		if (tag.equals("select")) { select(e); return; }
		if (tag.equals("button")) { button(e); return; }
		if (tag.equals("iframe") || tag.equals("frame")) {
			String src = e.absUrl("src");
			if (src.length() > 0) { pg.tok(1).link(q(src), "[Фрейм: " + (e.attr("name").length() > 0 ? e.attr("name") : src) + "]").end(1); lineStart = true; }
			return;
		}
		if (tag.matches("p|div|center|section|article|header|footer|nav|main|aside|figure|figcaption|dl|dd|caption|fieldset|legend|details|summary|table|body|frameset")) { block(e); return; }
		kids(e);
	}

	private void text(TextNode t) {
		if (pre) {
			String[] lines = t.getWholeText().replace("\r", "").split("\n", -1);
			for (int k = 0; k < lines.length; k++) {
				if (k > 0) { pg.br(); lineStart = true; }
				if (lines[k].length() > 0) { pg.text(lines[k].replace('\t', ' ')); lineStart = false; }
			}
			return;
		}
		String s = t.text();
		if (lineStart) s = s.replaceFirst("^[\\s\u00a0]+", "");
		if (s.length() == 0) return;
		if (s.trim().length() == 0) { pg.space(); return; }
		pg.text(s);
		lineStart = false;
	}

	private void anchor(Element e) {
		String name = e.attr("name");
		if (name.length() > 0 && !name.equals(e.id())) pg.p(34).s(0, name).x();
		String href = href(e, "href");
		if (href == null || inLink) { kids(e); return; }
		pg.p(4).s(0, href).x();
		inLink = true;
		int before = pg.bodySize();
		kids(e);
		if (pg.bodySize() == before) pg.text(e.attr("title").length() > 0 ? e.attr("title") : href);
		inLink = false;
		pg.end(4);
		lineStart = false;
	}

	/** Absolute URL of an attribute for the client (a #name link too: the client scrolls to the anchor only
	 *  when the # follows an address); script links are dropped. */
	private static String href(Element e, String attr) {
		String h = e.attr(attr).trim();
		if (h.length() == 0 || h.toLowerCase(Locale.ROOT).startsWith("javascript:")) return null;
		String abs = e.absUrl(attr);
		return q(abs.length() > 0 ? abs : h);
	}

	static String q(String url) { return url.replace("\"", "%22").replace(" ", "%20"); }

	private int[] load(String src) {
		if (mode == 0 || !src.startsWith("http")) return null;
		if (sizes.containsKey(src)) return sizes.get(src);
		int[] wh = null;
		if (pg.imageCount() < 40) {
			byte[] data = loader.load(src);
			Object[] r = data == null ? null : scale(data, mode == 1 ? Math.max(16, width / 2) : width, false, mode, jpeg);
			if (r != null && pg.image(src + "#" + r[1] + "," + r[2], (byte[]) r[0])) wh = new int[] {(Integer) r[1], (Integer) r[2]};
		}
		sizes.put(src, wh);
		return wh;
	}

	private void image(Element e) {
		String src = q(e.absUrl("src"));
		int[] wh = load(src);
		if (wh != null) {
			pg.p(6).s(0, src).i(0, wh[0]).i(1, wh[1]).f(1, inLink && e.hasAttr("ismap")).x();
			lineStart = false;
			return;
		}
		String alt = e.attr("alt").trim();
		if (alt.length() > 0) pg.text("[" + alt + "]");
		else if (inLink) pg.text("[img]");
		else return;
		lineStart = false;
	}

	private void form(Element e) {
		String action = e.attr("action").trim().length() > 0 ? href(e, "action") : null;
		if (action == null) action = q(e.ownerDocument() != null ? e.ownerDocument().location() : e.baseUri());
		int hash = action.indexOf('#');
		if (hash > 0) action = action.substring(0, hash);
		boolean post = e.attr("method").trim().equalsIgnoreCase("post");
		String enc = e.attr("enctype").trim();
		String cs = e.attr("accept-charset").trim();
		pg.p(3).s(0, action).s(1, enc.length() > 0 ? enc : null).s(2, cs.length() > 0 ? cs : charset);
		if (post) pg.b(0, 1);
		pg.x();
		lineStart = true;
		kids(e);
		pg.end(3);
		lineStart = true;
	}

	private void input(Element e) {
		String type = e.attr("type").trim().toLowerCase(Locale.ROOT);
		String name = e.hasAttr("name") ? e.attr("name") : null;
		String value = e.hasAttr("value") ? e.attr("value") : null;
		int kind = type.equals("password") ? 1 : type.equals("checkbox") ? 2 : type.equals("radio") ? 3
				: type.equals("submit") ? 4 : type.equals("reset") ? 5 : type.equals("file") ? 6
				: type.equals("hidden") ? 7 : type.equals("image") ? 8 : type.equals("button") ? 9 : 0;
		if (kind == 4 && (value == null || value.length() == 0)) value = "Submit";
		if (kind == 9 && value == null) value = "";
		if (kind == 8) {
			String src = q(e.absUrl("src"));
			String alt = e.attr("alt").length() > 0 ? e.attr("alt") : value != null ? value : "Submit";
			int[] wh = load(src);
			if (wh != null || mode == 0) {
				pg.p(12).b(1, 8).s(2, name).s(0, src).s(1, alt).i(0, wh == null ? 0 : wh[0]).i(1, wh == null ? 0 : wh[1]).x();
				lineStart = false;
				return;
			}
			kind = 4;   // image not available: a plain submit button
			value = alt;
		}
		pg.p(12).b(1, kind).s(2, name).s(3, value).f(0, e.hasAttr("checked")).x();
		if (kind != 7) lineStart = kind == 0 || kind == 1 || kind == 6;
	}

	private void textarea(Element e) {
		int rows = 3;
		try { rows = Integer.parseInt(e.attr("rows").trim()); } catch (NumberFormatException x) { }
		pg.p(18).s(0, e.hasAttr("name") ? e.attr("name") : null).i(0, Math.min(rows, 6)).x();
		String v = e.wholeText();
		if (v.startsWith("\r\n")) v = v.substring(2); else if (v.startsWith("\n")) v = v.substring(1);
		if (v.length() > 0) pg.text(v);
		pg.end(18);
		lineStart = true;
	}

	private void select(Element e) {
		if (e.select("option").isEmpty()) return;
		pg.p(14).s(0, e.hasAttr("name") ? e.attr("name") : null).f(0, e.hasAttr("multiple")).x();
		for (Element o : e.select("option")) {
			pg.p(16).s(0, o.hasAttr("value") ? o.attr("value") : o.text()).f(0, o.hasAttr("selected")).x();
			pg.text(o.text());
			pg.end(16);
		}
		pg.end(14);
		lineStart = false;
	}

	private void button(Element e) {
		String type = e.attr("type").trim().toLowerCase(Locale.ROOT);
		if (type.equals("button")) { kids(e); return; }
		pg.p(28).b(0, type.equals("reset") ? 1 : 0);
		if (!type.equals("reset")) pg.s(0, e.hasAttr("name") ? e.attr("name") : null).s(1, e.attr("value"));
		pg.x();
		int before = pg.bodySize();
		kids(e);
		if (pg.bodySize() == before) pg.text(type.equals("reset") ? "Reset" : "Submit");
		pg.end(28);
		lineStart = true;
	}

	private static String style(Element e, String prop) {
		for (String decl : e.attr("style").split(";")) {
			int c = decl.indexOf(':');
			if (c > 0 && decl.substring(0, c).trim().equalsIgnoreCase(prop)) return decl.substring(c + 1).trim();
		}
		return "";
	}

	private static final String[] NAMES = {"black", "000000", "white", "ffffff", "red", "ff0000", "green", "008000",
		"blue", "0000ff", "yellow", "ffff00", "gray", "808080", "grey", "808080", "silver", "c0c0c0", "maroon", "800000",
		"navy", "000080", "purple", "800080", "teal", "008080", "olive", "808000", "lime", "00ff00", "aqua", "00ffff",
		"fuchsia", "ff00ff", "orange", "ffa500"};

	/** RGB of an HTML colour (#rgb, #rrggbb or a basic name); -1 if none. */
	static int rgb(String c) {
		c = c.trim().toLowerCase(Locale.ROOT);
		for (int k = 0; k < NAMES.length; k += 2) if (c.equals(NAMES[k])) c = NAMES[k + 1];
		if (c.startsWith("#")) c = c.substring(1);
		if (c.length() == 3) c = "" + c.charAt(0) + c.charAt(0) + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2);
		if (!c.matches("[0-9a-f]{6}")) return -1;
		return Integer.parseInt(c, 16);
	}

	/**
	 * Decodes and scales an image to the given width (only down, unless up is set). Mode 2 ("few
	 * colours") reduces the palette. Returns {bytes, width, height} as PNG (JPEG for opaque photos
	 * when the client decodes JPEG), or null if javax.imageio cannot read it.
	 */
	static Object[] scale(byte[] data, int maxW, boolean up, int mode, boolean jpegOk) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
			if (src == null) return null;
			int w = src.getWidth(), h = src.getHeight();
			if (w > maxW || (up && w < maxW)) {
				h = Math.max(1, (int) ((long) h * maxW / w));
				w = maxW;
			}
			boolean asJpeg = jpegOk && !src.getColorModel().hasAlpha() && data.length > 3
					&& (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 && mode != 2;
			BufferedImage out = new BufferedImage(w, h, mode == 2 ? BufferedImage.TYPE_BYTE_INDEXED
					: asJpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			if (out.getType() != BufferedImage.TYPE_INT_ARGB) { g.setColor(Color.WHITE); g.fillRect(0, 0, w, h); }
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (!ImageIO.write(out, asJpeg ? "jpeg" : "png", bytes)) return null;
			return new Object[] {bytes.toByteArray(), w, h};
		} catch (Exception e) {
			return null;
		}
	}
}
