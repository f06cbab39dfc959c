/**
 * One-pixel horizontal rule in the stroke style it is given.
 */
public final class Divider extends Widget {
	public int width;
	public int strokeStyle;

	public Divider(int px, int py, int divWidth, int divStyle)
	{
		super(px, py);
		width = divWidth;
		strokeStyle = divStyle;
	}
	
	public final void setFocused(OffsetGraphics canvas, boolean isFocused)
	{
		canvas.setColor(0x666666);
		canvas.setStrokeStyle(strokeStyle);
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
