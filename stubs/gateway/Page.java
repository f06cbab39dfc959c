// Stand-in for the gateway server (not the real service): builds one binary response in the
// format the client's PageLoader reads (../shared/gateway-protocol.md §2-§5).
package gateway;

import java.io.ByteArrayOutputStream;
import java.util.*;

final class Page {
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private final ByteArrayOutputStream imageBlocks = new ByteArrayOutputStream();
	private final Set<String> imageKeys = new HashSet<String>();
	final List<String[]> pairs = new ArrayList<String[]>();
	String url;          // info token 0
	String serial;       // info token 1
	boolean hasBody = true;
	boolean imageOnly;   // body of size 0 followed by one image (§5)
	byte[] media;
	String mediaType;

	// --- body tokens (§3) ---
	Page tok(int t) { body.write(t); return this; }
	Page end(int t) { body.write(-t & 0xff); return this; }
	Page text(String s) {
		if (s == null) return this;
		for (int i = 0; i < s.length() || i == 0; i += 4000) {
			body.write(0);
			utf(body, s.substring(i, Math.min(s.length(), i + 4000)));
		}
		return this;
	}
	Page space() { body.write(32); return this; }
	Page p(int t) { body.write(60 + t); return this; }
	Page s(int k, String v) { if (v != null) { body.write(80 + k); utf(body, v); } return this; }
	Page i(int k, int v) { body.write(60 + k); i32(body, v); return this; }
	Page f(int k, boolean on) { if (on) body.write(40 + k); return this; }
	Page b(int k, int v) { body.write(20 + k); body.write(v); return this; }
	Page x() { body.write(0xff); return this; }
	int bodySize() { return body.size(); }

	Page title(String t) { return tok(2).text(t).end(2); }
	Page para(String t) { return tok(1).text(t).end(1); }
	Page bold(String t) { return tok(1).tok(8).text(t).end(8).end(1); }
	Page br() { return tok(1).end(1); }
	Page hr() { return tok(27).end(27); }
	Page link(String href, String label) { return p(4).s(0, href).x().text(label).end(4); }
	Page linkPara(String href, String label) { return tok(1).link(href, label).end(1); }
	Page form(String action) { return p(3).s(0, action).b(0, 1).x(); }   // POST form
	Page field(String label, String name, String value) { return para(label).p(12).b(1, 0).s(2, name).s(3, value).x(); }
	Page submit(String name, String label) { return p(12).b(1, 4).s(2, name).s(3, label).x().end(3); }
	Page pair(String name, String value) { pairs.add(new String[] {name, value == null ? "" : value}); return this; }

	/** Adds an image block once per key; returns false if the key was already sent. */
	boolean image(String key, byte[] data) {
		if (!imageKeys.add(key)) return false;
		i32(imageBlocks, 2);
		i32(imageBlocks, data.length);
		utf(imageBlocks, key);
		imageBlocks.write(data, 0, data.length);
		return true;
	}
	int imageCount() { return imageKeys.size(); }

	byte[] encode() {
		ByteArrayOutputStream o = new ByteArrayOutputStream(body.size() + imageBlocks.size() + 256);
		i32(o, 0);                                    // no headers
		if (url != null) { o.write(0); utf(o, url); }
		if (serial != null) { o.write(1); utf(o, serial); }
		o.write(0xff);
		if (hasBody || imageOnly) {
			if (!imageOnly) body.write(0xEA);          // close 22 = end of body
			int n = imageOnly ? 0 : body.size();
			i32(o, 1);
			i32(o, 8 + n);
			utf(o, "");
			i32(o, n);
			i32(o, imageKeys.size());
			if (n > 0) o.write(body.toByteArray(), 0, n);
			byte[] img = imageBlocks.toByteArray();
			o.write(img, 0, img.length);
		}
		if (media != null) {
			i32(o, 3);
			i32(o, media.length);
			utf(o, mediaType);
			o.write(media, 0, media.length);
		}
		if (!pairs.isEmpty()) {
			i32(o, 10001);
			i32(o, 0);
			utf(o, "");
			for (String[] kv : pairs) { i32(o, 0); utf(o, kv[0]); utf(o, kv[1]); }
			i32(o, -1);
		}
		i32(o, -1);
		return o.toByteArray();
	}

	static void i32(ByteArrayOutputStream o, int v) {
		o.write(v >>> 24); o.write(v >>> 16); o.write(v >>> 8); o.write(v);
	}

	/** DataOutput.writeUTF (modified UTF-8), cut to the 65535-byte limit instead of failing. */
	static void utf(ByteArrayOutputStream o, String s) {
		// A null string is written here as an empty one (two zero length bytes), whereas
		// DataOutput.writeUTF throws NullPointerException for null.
		if (s == null) s = "";
		ByteArrayOutputStream b = new ByteArrayOutputStream(s.length() + 8);
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			int n = (c >= 1 && c <= 0x7f) ? 1 : c <= 0x7ff ? 2 : 3;
			if (b.size() + n > 65535) break;
			if (n == 1) b.write(c);
			else if (n == 2) { b.write(0xc0 | (c >> 6)); b.write(0x80 | (c & 0x3f)); }
			else { b.write(0xe0 | (c >> 12)); b.write(0x80 | ((c >> 6) & 0x3f)); b.write(0x80 | (c & 0x3f)); }
		}
		o.write(b.size() >> 8); o.write(b.size());
		o.write(b.toByteArray(), 0, b.size());
	}
}
