/*
 * Draws a grey panel with a white top line, then paints each added component over it in the order
 * it was added, using the canvas font.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ItemPanel
{
  private Vector items = new Vector(); public int  y,
                        height;
  private int x,
              width;
  private PageCanvas context;

  public ItemPanel(int x, int y, int width, int height, PageCanvas context) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.context = context;
  }
  
  public final void addItem(BaseComponent item)
  {
    items.addElement(item);
  }

  public final void draw(Graphics graphics)
  {
    Font previousFont = graphics.getFont();
    graphics.setFont(this.context.font);
    // The clip reaches one pixel above the panel and a little past its width and height; only the
    // font is put back afterwards.
    graphics.setClip(this.x, this.y - 1, this.width + 2, this.height + 8);
    graphics.setStrokeStyle(Graphics.SOLID);
    graphics.setColor(0xC0C0C0);
    graphics.fillRect(this.x, this.y, this.width, this.height + 2);
    graphics.setColor(0xFFFFFF);
    graphics.drawLine(this.x, this.y + 1, this.x + this.width, this.y + 1);
    for (int i = 0; i < this.items.size(); ++i) {
      ((BaseComponent)this.items.elementAt(i)).paint(graphics);
    }
    graphics.setFont(previousFont);
  }
}
