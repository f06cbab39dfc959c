/*
 * Wraps a Graphics and adds an accumulated offset to every coordinate it passes on, while leaving
 * the wrapped object's own translation alone. Sizes, colors, fonts and stroke styles pass through
 * unchanged. The clip getters subtract the offset, so positions come back in the wrapper's
 * coordinates. drawArrow and drawButton are built from the wrapper's own primitives, so the offset
 * applies to them too. TextPanel's paint translates it by scrollOffset to scroll its lines.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffsetGraphics
{
	private Graphics graphics;
	private int offsetX = 0;
	private int offsetY = 0;

	public OffsetGraphics (Graphics graphics)
	{
		this.graphics = graphics;
	}

	public final void clipRect (int x, int y, int w, int h)
	{
		this.graphics.clipRect (x + this.offsetX, y + this.offsetY, w, h);
	}

	public final void drawArc (int x, int y, int w, int h, int startAngle, int arcAngle)
	{
		this.graphics.drawArc (x + this.offsetX, y + this.offsetY, w, h, startAngle, arcAngle);
	}

	/**
	 * Outlines the triangle (x1,y3), (x2,y1), (x3,y2) in black, then redraws the edges one pixel
	 * off in color: shadowMode 1 shifts them vertically and any other value horizontally, and mode
	 * shifts the closing edge further.
	 */
	public final void drawArrow (int x1, int x2, int x3, int y1, int y2, int y3, int mode, int shadowMode, int color)
	{
		this.setStrokeStyle (Graphics.SOLID);
		this.setColor (0);
		this.drawLine (x1, y3, x2, y1);
		this.drawLine (x1, y3, x3, y2);
		this.drawLine (x3, y2, x2, y1);

		this.setColor (color);
		if (shadowMode == 1)
		{
			this.drawLine (x1, y3 - 1, x2, y1 - 1);
			this.drawLine (x1, y3 + 1, x3, y2 + 1);
			this.drawLine (x2 - mode, y1 - 1, x3 - mode, y2 + 1);
		}
		else
		{
			this.drawLine (x1 + 1, y3, x2 + 1, y1);
			this.drawLine (x1 - 1, y3, x3 - 1, y2);
			this.drawLine (x2 + 1, y1 + mode, x3 - 1, y2 + mode);
		}
	}

	public final void drawImage (Image img, int x, int y, int anchor)
	{
		this.graphics.drawImage (img, x + this.offsetX, y + this.offsetY, anchor);
	}

	public final void drawLine (int x1, int y1, int x2, int y2)
	{
		this.graphics.drawLine (x1 + this.offsetX, y1 + this.offsetY, x2 + this.offsetX, y2 + this.offsetY);
	}

	public final void drawRect (int x, int y, int w, int h)
	{
		this.graphics.drawRect (x + this.offsetX, y + this.offsetY, w, h);
	}

	public final void drawString (String s, int x, int y, int anchor)
	{
		this.graphics.drawString (s, x + this.offsetX, y + this.offsetY, anchor);
	}

	/**
	 * Fills with the current color and adds bevelled edges; it replaces the clip with one just
	 * around the button, so callers must restore any clip they need.
	 */
	public final void drawButton (int x, int y, int w, int h)
	{
		this.setStrokeStyle (Graphics.SOLID);
		this.setClip (x - 1, y - 2, w + 2, h + 4);
		this.fillRect (x, y, w, h);

		this.setColor (8421504);
		this.drawRect (x, y - 1, w, h + 2);

		this.setColor (0);
		this.drawRect (x + 1, y, w - 1, h);

		this.setColor (14540253);
		this.drawLine (x + 1, y + h, x + w - 1, y + h);
		this.drawLine (x + w - 1, y + h, x + w - 1, y);

		this.setColor (16777215);
		this.drawLine (x, y + h + 1, x + w, y + h + 1);
		this.drawLine (x + w, y + h + 1, x + w, y - 1);
	}

	public final void fillArc (int x, int y, int w, int h, int startAngle, int arcAngle)
	{
		this.graphics.fillArc (x + this.offsetX, y + this.offsetY, w, h, startAngle, arcAngle);
	}

	public final void fillRect (int x, int y, int w, int h)
	{
		this.graphics.fillRect (x + this.offsetX, y + this.offsetY, w, h);
	}

	public final void fillTriangle (int x1, int y1, int x2, int y2, int x3, int y3)
	{
		this.graphics.fillTriangle (x1 + this.offsetX, y1 + this.offsetY, x2 + this.offsetX, y2 + this.offsetY, x3 + this.offsetX, y3 + this.offsetY);
	}

	/**
	 * Clip sizes need no offset, only positions do.
	 */
	public final int getClipHeight()
	{
		return this.graphics.getClipHeight();
	}

	public final int getClipWidth()
	{
		return this.graphics.getClipWidth();
	}

	public final int getClipX()
	{
		return this.graphics.getClipX() - this.offsetX;
	}

	public final int getClipY()
	{
		return this.graphics.getClipY() - this.offsetY;
	}

	public final int getColor()
	{
		return this.graphics.getColor();
	}

	public final void setClip (int x, int y, int w, int h)
	{
		this.graphics.setClip (x + this.offsetX, y + this.offsetY, w, h);
	}

	public final void setColor (int color)
	{
		this.graphics.setColor (color);
	}

	public final void setFont (Font f)
	{
		this.graphics.setFont (f);
	}

	/**
	 * Offsets add up across calls and apply only to coordinates passed through this wrapper.
	 */
	public final void translate (int tx, int ty)
	{
		this.offsetX += tx;
		this.offsetY += ty;
	}

	public final void setStrokeStyle (int style)
	{
		this.graphics.setStrokeStyle (style);
	}
}
