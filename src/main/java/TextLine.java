/*
 * Holds one text line's position, size and index, and paints it in black, over a light blue fill
 * when it is the current line.
 */
import javax.microedition.lcdui.Graphics;

// Стрічка, що відображається
public final class TextLine {
	public int x, y;

	public int width, height;

	public String text;

	public int index;

	/**
	 * Height comes before width in the parameters, so a caller passing (w, h) swaps them.
	 */
	public TextLine(String text, int px, int py, int h, int w, int i) {
		x = px;
		y = py;
		width = w;
		height = h;
		this.text = text;
		index = i;
	}

	public final void paint(OffsetGraphics g, boolean current) {
		if (current) {
			// Затінений фон
			g.setColor(0x88c4ff);
			// The fill starts one pixel right of x, while the text is drawn at x.
			g.fillRect(x + 1, y, width, height);
		}

		// Текст
		g.setColor(0x000000);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void moveBy(int delta) {
		y += delta;
	}
}
