/**
 * Standard Base64 encoding with '=' padding.
 */
public final class Base64
{
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encode(byte[] data, int off, int len)
	{
		// Every started group of three bytes yields four characters, so len 4 reserves (4 + 2) / 3
		// * 4 = 8.
		StringBuffer out = new StringBuffer((len + 2) / 3 * 4);
		for(int i = off; i < off + len; i += 3)
		{
			int n = off + len - i;
			// Packs up to three bytes into a 24-bit value, with zero bits where n (the bytes left)
			// runs short; n = 1 ends the group in two '=' and n = 2 in one.
			int b = (data[i] & 0xff) << 16 | (n > 1 ? (data[i + 1] & 0xff) << 8 : 0) | (n > 2 ? data[i + 2] & 0xff : 0);
			out.append(ALPHABET.charAt(b >> 18 & 63)).append(ALPHABET.charAt(b >> 12 & 63));
			out.append(n > 1 ? ALPHABET.charAt(b >> 6 & 63) : '=').append(n > 2 ? ALPHABET.charAt(b & 63) : '=');
		}
		return out.toString();
	}
}
