/**
 * Fills a rectangle in its colour at the inherited x, y, sized by the width and height given at
 * construction, whatever the focus flag, then restores the old colour. setHeight keeps a bottom
 * coordinate only when it lies below y.
 */
public final class Container extends Widget
{

	public int height;
	private int color;
	private int size;

	public final int getColor()
	{
		// Returns the fill colour.
		return color;
	}

	public final int getHeight()
	{
		return height;
	}

	public Container(int x, int y, int w, int h, int color)
	{
		super(x, y);
		this.color = color;
		size = w;
		height = h;
	}

	public final void setFocused(OffsetGraphics g, boolean f)
	{
		int oldcolor = g.getColor();
		g.setColor(color);
		g.fillRect(x, y, size, height);
		g.setColor(oldcolor);
	}

	public final void setHeight(int bottom)
	{
		if (bottom - y > 0) 
			height = bottom - y;
	}

	public final void setWidth(int width)
	{
	}

	public final String getCaption()
	{
		return "";
	}

	public final int getWidth()
	{
		return size;
	}
}
