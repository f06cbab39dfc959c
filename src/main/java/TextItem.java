/*
 * Draws one line of text at its position in a font and colour, measuring width and height from the
 * font; setWidth and setHeight change nothing. Style bit 1 selects the default blue, and bit 2
 * adds a strike-through line.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends Widget
{

	public String text;
	public int style;
	public Font font;
	public int color;

	public final int getColor()
	{
		return color;
	}

	public TextItem(String t, int x, int y, Font f, int style, int color)
	{
		super(x, y);
		text = t;
		font = f;
		this.style = style;
		this.color = color;
	}

	/**
	 * When focused, the text is white on a black bar. Otherwise a non-negative colour wins,
	 * then blue for style bit 1, then black.
	 */
	public final void setFocused(OffsetGraphics g, boolean f)
	{
		int oldcolor = g.getColor();
		g.setFont(font);
		if (f)
		{
			g.setColor(0);
			g.fillRect(x - 1, y, getWidth() + 1, getHeight());
			g.setColor(0xffffff);
		} else
		if (color >= 0)
			g.setColor(color);
		else
		if ((style & 1) != 0)
			g.setColor(0x0000ff);
		else
			g.setColor(0);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		if ((style & 2) != 0)
		{
			if ((style & 1) != 0 && (style & 4) == 0 && !f)
				g.setColor(0);
			// The strike line crosses at half the font height; with bit 1 set and bit 4 clear, an
			// unfocused line is black whatever the text colour.
			int yy = y + font.getHeight() / 2;
			g.drawLine(x, yy, x + getWidth(), yy);
		}
		g.setColor(oldcolor);
	}

	public final void setWidth(int width)
	{
	}

	public final int getHeight()
	{
		return font.getHeight();
	}

	public final void setHeight(int height)
	{
	}

	public final String getCaption()
	{
		return text;
	}

	public final int getWidth()
	{
		return font.stringWidth(text);
	}

	public final void setOwner(Container parent)
	{
		owner = parent;
	}
}
