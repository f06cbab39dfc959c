/**
 * One-pixel horizontal rule; color is passed to setStrokeStyle, so it acts as the line style, not
 * the colour.
 */
public final class Divider extends Widget {
	public int width;
	public int color;

	public Divider(int px, int py, int divWidth, int divColor)
	{
		super(px, py);
		width = divWidth;
		color = divColor;
	}
	
	public final void setFocused(OffsetGraphics canvas, boolean isFocused)
	{
		canvas.setColor(0x666666);
		canvas.setStrokeStyle(color);
		canvas.drawLine(x, y, x + width, y);
		// Resets the colour to black so later widgets do not inherit the grey.
		canvas.setColor(0);
	}
	
	public final void setWidth(int wid) {}
	public final void setHeight(int hi) {}
	
	public final int getColor()
	{
		// Returns -1 here, and the line length is reported through getWidth instead.
		return -1;
	}
	
	public final int getHeight()
	{
		return 1;
	}
	
	public final String getCaption()
	{
		return "";
	}
	
	public final int getWidth()
	{
		return width;
	}
}
