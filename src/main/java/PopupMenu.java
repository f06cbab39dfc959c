import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Items are registered through addWidget, and paint reads itemCount consecutive widgets from slices
 * starting at firstIndex.
 */
public final class PopupMenu extends BaseItem
{

	private int firstIndex;
	private Setting buttonField;
	private Setting yField;
	private HttpForm handler;
	public int itemCount;
	private int scale;

	public PopupMenu(HttpForm openPage, Setting buttonField, Setting yField)
	{
		firstIndex = -1;
		itemCount = 0;
		// At 100, tap positions pass through unchanged as percentages until setScale sets a
		// real scale.
		scale = 100;
		handler = openPage;
		this.buttonField = buttonField;
		this.yField = yField;
	}

	public final void paint(OffsetGraphics g, Vector slices, boolean f)
	{
		if (itemCount > 0)
		{
			int x = -1;
			int y = -1;
			int width = 0;
			int height = 0;
			Widget prev = null;
			Vector opts = new Vector();
			try
			{
				for (int i = 0; i < itemCount; i++)
				{
					// An index beyond slices throws ArrayIndexOutOfBoundsException, which is
					// caught below and drops the whole paint.
					Widget opt = (Widget) slices.elementAt(firstIndex + i);
					opts.addElement(opt);
					if (i == 0)
					{
						x = opt.x;
						y = opt.y;
					} else
					{
						if (opt.y < y)
							y = opt.y;
					}
					// a new row starts: the previous item closes the old one
					if (i != 0 && opt.y > prev.y)
					{
						// The row width is the right edge of the previous row's last item,
						// measured from the first item's x.
						int itemWidth = prev.x + prev.getWidth() - x;
						if (itemWidth > width)
							width = itemWidth;
						height = opt.y + opt.getHeight() - y;
					}
					if (i == itemCount - 1)
					{
						int itemWidth = opt.x + opt.getWidth() - x;
						if (itemWidth > width)
							width = itemWidth;
					}
					// Height grows to the lowest bottom edge of any item, measured from the
					// topmost y.
					int itemHeight = opt.y + opt.getHeight() - y;
					if (itemHeight > height)
						height = itemHeight;
					prev = opt;
				}
				g.setStrokeStyle(Graphics.SOLID);
				// The bevelled box is drawn only when there is no y field.
				if (yField == null)
				{
					try
					{
						// Two extra pixels make room for the bevel lines.
						height += 2;
						g.setColor(0xcccccc);
						g.fillRect(x - 1, y - 1, width, height);
						g.setColor(0xffffff);
						g.drawLine(x, y, x, y + height - 1);
						g.drawLine(x, y, x + width - 1, y);
						g.setColor(0x999999);
						g.drawLine(x + width - 2, y - 1, x + width - 2, y + height
								- 2);
						g.drawLine(x - 1, y + height - 3, x + width - 2, y
								+ height - 3);
						g.setColor(0);
						g.drawLine(x + width - 1, y - 1, x + width - 1, y
								+ height - 2);
						g.drawLine(x - 1, y + height - 2, x + width - 1, y
								+ height - 2);

						for (int i = 0; i < opts.size(); i++)
						{
							try
							{
								if (opts.elementAt(i) instanceof TextItem)
								{
									TextItem it = (TextItem) opts.elementAt(i);
									g.drawString(it.text, it.x, it.y,
											Graphics.TOP | Graphics.LEFT);
								}
							} catch (Exception exception)
							{
							}
						}

						if (f)
						{
							g.setColor(0);
							g.setStrokeStyle(Graphics.DOTTED);
							// The focus mark is a dotted rectangle inset inside the bevel.
							g.drawRect(x + 2, y + 2, width - 6, height - 6);
							g.setStrokeStyle(Graphics.SOLID);
						}
					} catch (Exception exception)
					{
					}
				}
			} catch (ArrayIndexOutOfBoundsException e)
			{
			}
		}
	}

	public final int getWidgetCount()
	{
		// Returns the count of registered items.
		return itemCount;
	}

	public final int getIndex()
	{
		return firstIndex;
	}

	/**
	 * With buttonField set, the button fields are enabled only around submit, so any later submit
	 * sends them disabled. Without buttonField, the form fields are reset.
	 */
	public final void show(PageCanvas pagecanvas, Display display,
			Displayable prev, int y1, int y2, boolean flag)
	{
		if (handler != null)
		{
			if (buttonField != null)
			{
				buttonField.enabled = true;
				if (yField != null)
				{
					// Undoes the scale: y1 50 with scale 200 gives 25.
					buttonField.setValue(String.valueOf((y1 * 100) / scale));
					yField
							.setValue(String.valueOf((y2 * 100) / scale));
					yField.enabled = true;
				}
				handler.submit(pagecanvas);
				buttonField.enabled = false;
				if (yField != null)
					yField.enabled = false;
			} else
			{
				handler.resetFields();
			}
		}
	}

	public final void addWidget(int index)
	{
		// Only the first call records the start index. Later indexes are not checked and are
		// assumed to follow it.
		if (itemCount++ == 0)
		{
			firstIndex = index;
		}
	}

	public final void setScale(int percent)
	{
		// Stored as the divisor for the percentages computed in show.
		scale = percent;
	}
}
