/*
 * Draws a picture looked up by key in a shared Hashtable at a fixed position, with a filled box as
 * fallback when no image is found. setFocused does all the painting and fetches the image on every
 * call, so replacing the table entry changes what is drawn next time. When focused, a dotted frame
 * is drawn around the image or box.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends Widget {
	private Hashtable images;
	public volatile String key;
	private int width;
	private int height;

	public ImageItem(Hashtable imgs, String imgKey, int px, int py, int imgWidth, int imgHeight)
	{
		super(px, py);
		images = imgs;
		key = imgKey;
		width = imgWidth;
		height = imgHeight;
	}
	
	public final void setFocused(OffsetGraphics canvas, boolean isFocused)
	{
		Image img = null;
		if (images != null) {
			img = (Image)images.get(key);
		}
		if (img != null) {
			canvas.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			if (!isFocused) {
				canvas.setStrokeStyle(Graphics.SOLID);
				canvas.drawRect(x, y, width - 1, height);
			}
			// Clip values are read before the fill and set back after it.
			int clipX = canvas.getClipX();
			int clipY = canvas.getClipY();
			int clipWidth = canvas.getClipWidth();
			int clipHeight = canvas.getClipHeight();
			canvas.fillRect(x, y, width, height);
			canvas.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		if (isFocused) {
			canvas.setStrokeStyle(Graphics.DOTTED);
			canvas.setColor(0);
			// With an image present, its real size replaces the stored width and height, so
			// getWidth and getHeight report the image size after a focused paint.
			if (img != null) {
				width = img.getWidth();
				height = img.getHeight();
			}
			canvas.drawRect(x, y, width, height);
		}
	}
	
	public final void setHeight(int hi)
	{
		height = hi;
	}
	
	public final void setWidth(int wid)
	{
		width = wid;
	}
	
	public final int getColor()
	{
		// Always -1 here; the stored width is returned by getWidth.
		return -1;
	}
	
	public final int getHeight()
	{
		return height;
	}
	
	public final String getCaption()
	{
		return key;
	}
	
	public final void setHandler(Container parent)
	{
		owner = parent;
	}
	
	public final int getWidth()
	{
		return width;
	}
}
