/*
 * A page element that draws a caption box with a button labelled Обзор and, when activated, opens
 * a document picker for its section. addWidget records which widget in the page's vector the
 * element sits on. paint places every shape relative to that widget, and show replaces the current
 * screen with the picker.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class OverviewTab extends BaseItem
{
    private int clickCount;
    private int selectedIndex;
    private Section section;
    
    public OverviewTab(Section section) {
        this.section = section;
    }
    
    /**
     * Draws the tab at the position of the widget picked by the first addWidget. It fails if that
     * index is outside the vector.
     */
    public final void paint(OffsetGraphics graphics, Vector widgets, boolean focused) {
        Widget widget = (Widget)widgets.elementAt(this.selectedIndex);
        if (widget == null) {
            return;
        }
        // The incoming clip is saved here and restored at the end, because the caption and button
        // steps narrow it.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int offsetY = 0;
        graphics.setColor(0xFFFFFF);
        // The outer box runs from x 2 to the widget's right edge and one pixel past the widget's
        // top and bottom.
        graphics.fillRect(2, widget.y - 1, widget.getWidth() + widget.x - 2, widget.getHeight() + 2);
        graphics.setColor(0x999999);
        graphics.drawRect(2, widget.y - 1, widget.getWidth() + widget.x - 2, widget.getHeight() + 2);
        // The caption text is clipped to the strip left of the widget, keeping it 4 pixels clear
        // of the button.
        graphics.setClip(2, widget.y - 1, widget.x - 2 - 4, widget.getHeight() + 2);
        if (this.section.caption != null) {
            graphics.drawString(this.section.caption, 2 + 1, widget.y, Graphics.TOP | Graphics.LEFT);
        }
        
        // The button is drawn as a raised bevel: a light grey fill, white top and left edges, and
        // grey, then black, bottom and right edges.
        graphics.setColor(0xCCCCCC);
        graphics.setClip(widget.x - 2 - 1, widget.y - 1, widget.getWidth() + 4 + 5, widget.getHeight() + 5 + 1);
        graphics.fillRect(widget.x - 2, widget.y - 1, widget.getWidth() + 2 + 2, widget.getHeight() + 1 + 1);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(widget.x - 2, widget.y, widget.x + widget.getWidth() + 2, widget.y);
        graphics.drawLine(widget.x - 2, widget.y - 1, widget.x - 2, widget.y + widget.getHeight() + 3);
        graphics.setColor(0x999999);
        graphics.drawLine(widget.x - 2, widget.y + widget.getHeight(), widget.x + widget.getWidth() + 3, widget.y + widget.getHeight());
        graphics.drawLine(widget.x + widget.getWidth() + 2, widget.y, widget.x + widget.getWidth() + 2, widget.y + widget.getHeight());
        graphics.drawLine(widget.x - 2 - 1, widget.y - 1, widget.x - 2 - 1, widget.y + widget.getHeight() + 1);
        graphics.setColor(0x000000);
        graphics.drawLine(widget.x - 2, widget.y + widget.getHeight() + 1, widget.x + widget.getWidth() + 3, widget.y + widget.getHeight() + 1);
        graphics.drawLine(widget.x + widget.getWidth() + 3, widget.y, widget.x + widget.getWidth() + 3, widget.y + widget.getHeight() + 1);
        graphics.drawString("Обзор", widget.x, widget.y, Graphics.TOP | Graphics.LEFT);
        // Focus adds a dotted outline over the label, and the stroke is set back to solid for
        // later drawing.
        if (focused) {
            graphics.setStrokeStyle(Graphics.DOTTED);
            graphics.drawRect(widget.x, widget.y, widget.getWidth(), widget.getHeight());
            graphics.setStrokeStyle(Graphics.SOLID);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Counts the addWidget calls, so calls with 5 and then 7 give 2 here and leave the index at 5.
     */
    public final int getWidgetCount() {
        return this.clickCount;
    }
    
    public final int getIndex() {
        return this.selectedIndex;
    }
    
    /**
     * Only display, canvas and section are used; the coordinates, the selected flag and
     * returnScreen are ignored.
     */
    public final void show(PageCanvas canvas, Display display, Displayable returnScreen, int x, int y, boolean selected) {
        DocumentPickerCanvas newPicker = new DocumentPickerCanvas(display, canvas, this.section);
        display.setCurrent(newPicker);
    }
    
    /**
     * Only the first call records the index; later calls just raise clickCount, which getWidgetCount
     * returns.
     */
    public final void addWidget(int index) {
        if (this.clickCount++ == 0) {
            this.selectedIndex = index;
        }
    }
}
