/*
 * Paints a status bar: a row of icons left to right, a sunken bevel frame, and yellow tags that
 * rise above the bar's top edge. When online is 1 the active slot's icon gets a frame and an "MSN"
 * tag, and setAlert toggles a text label above the right end. moveNext and movePrevious step
 * activeIndex and clamp it at 0, and update replaces the single icon by name.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusBar extends BaseComponent
{

	public int x;
	public int y;
	public int width;
	public int activeIndex;
	private boolean labelVisible;
	private String label;
	private Image[] icons;
	public Font font;
	public int height;
	public int online;

	public StatusBar(int x, int y, int width, int height)
	{
		labelVisible = false;
		label = "";
		icons = new Image[1];
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		activeIndex = 0;
		online = 0;
	}

	private void drawBadge(int iconX, Image icon, Graphics g)
	{
		if (online == 1 && icon != null)
		{
			g.setColor(0);
			g.setStrokeStyle(1);
			g.drawRect(iconX, y + 3, icon.getWidth() - 1, icon.getHeight() - 2);
			String text = "MSN";
			g.setFont(font);
			int comboWidth = font.stringWidth(text) + 1;
			// The tag is right-aligned with a 2 pixel margin and sits above y, outside the bar's
			// own area.
			int comboX = (x + width - comboWidth) - 2;
			int comboY = y - font.getHeight() - 2;
			int comboHeight = font.getHeight();
			g.setClip(comboX - 3, comboY - 1, comboWidth + 6, comboHeight + 3);
			g.setStrokeStyle(0);
			g.setColor(0xffff80);
			g.fillRect(comboX, comboY, comboWidth, comboHeight);
			g.setColor(0);
			g.drawRect(comboX, comboY - 1, comboWidth, comboHeight + 2);
			g.drawString(text, comboX + 1, comboY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void paint(Graphics g)
	{
		int nextX;
		int iconX = nextX = x + 2;
		int labelWidth = 0;
		for (int i = 0; i < icons.length; i++)
		{
			// The clip is reset each pass because drawBadge narrows it to the tag area.
			g.setClip(x, y, width, height);
			if (icons[i] != null)
			{
				g.drawImage(icons[i], nextX, y + 2, Graphics.TOP | Graphics.LEFT);
				nextX += icons[i].getWidth();
			} else
			{
				// A missing icon still reserves 14 pixels so later slots keep their places.
				nextX += 14;
			}
			if (i == activeIndex)
				drawBadge(iconX, icons[i], g);
			iconX = nextX;
		}
		g.setClip(x, y, width, height);
		g.setColor(0x6a6a6a);
		g.setStrokeStyle(0);
		g.drawLine(x + 1, y + 2, (x + width) - 1, y + 2);
		g.drawLine(x + 1, y + 2, x + 1, (y + height) - 2);
		g.setColor(0xffffff);
		g.drawLine(x + 1, (y + height) - 2, (x + width) - 1, (y + height) - 2);
		g.drawLine((x + width) - 1, y + 2, (x + width) - 1, (y + height) - 2);
		if (labelVisible && label != null)
		{
			labelWidth = font.stringWidth(label);
			// The label box has the bar's height and sits above it at the right; a label 40 wide
			// on a bar at x 0, width 240, is filled from x 198.
			g.setClip((x + width) - labelWidth - 3, (y - height) - 3, labelWidth + 3, height + 3);
			g.setStrokeStyle(0);
			g.setColor(0xffff80);
			g.fillRect((x + width) - labelWidth - 2, (y - height) - 2, labelWidth + 1, height + 1);
			g.setColor(0);
			g.drawRect((x + width) - labelWidth - 2, (y - height) - 2, labelWidth + 1, height + 1);
			g.setFont(font);
			g.drawString(label, (x + width) - labelWidth - 1, (y - height) - 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final int next()
	{
		// With activeIndex 0 this gives 1, which is above 0, so -1 is returned; activeIndex -1
		// gives 0.
		int t = activeIndex + 1;
		if (t > 0)
			t = -1;
		return t;
	}

	public final int previous()
	{
		return activeIndex - 1;
	}

	public final void moveNext()
	{
		activeIndex++;
		if (activeIndex > 0)
			activeIndex = 0;
	}

	public final void update(String str, String name)
	{
		if (name != null)
			icons[0] = MainMenu.chatCanvas.getIcon("msn_" + name);
	}

	public final void setAlert(boolean visible, String text)
	{
		labelVisible = visible;
		label = text;
	}

	public final void movePrevious()
	{
		activeIndex--;
		if (activeIndex < 0)
			activeIndex = 0;
	}
}
