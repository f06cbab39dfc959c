/*
 * Draws a drop-down style button for a RadioGroup on a page. When show is called, it replaces the
 * current screen with an LCDUI List of the group's options. An optional group gets a MULTIPLE
 * list, where each AddressRecord's active flag maps to a checkbox; otherwise the list is EXCLUSIVE
 * and mirrors one selected index. commandAction writes the choice back to the model only on OK,
 * then restores the previous screen and drops list and display. So show must run before
 * commandAction, and each show builds a fresh list.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class ChoiceScreen extends BaseItem implements CommandListener {
    /**
     * Non-null only between show and the commandAction that closes the list.
     */
    private List list = null;
    /**
     * Position of this item's Widget in the vector handed to paint, which supplies its bounds.
     */
    private int index;
    private Font font;
    private Display display;
    private Displayable previous;
    private RadioGroup model;

    public ChoiceScreen(RadioGroup model, int index, Font font) {
        this.previous = null;
        this.display = null;
        this.model = model;
        this.index = index;
        this.font = font;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            // An optional group copies every row's checked state into the option at the same
            // position; the catch swallows an index that has no matching option.
            if (model.optional) {
                for (int i = 0; i < list.size(); i++) {
                    try {
                        ((AddressRecord) model.options.elementAt(i)).setActive(list.isSelected(i));
                    } catch (ArrayIndexOutOfBoundsException ignore) {
                    }
                }
            } else {
                // An exclusive group stores the single selected row as the model's selected index.
                model.setSelectedIndex(list.getSelectedIndex());
            }
        }
        // OK and every other command both return to the screen that was current before show;
        // clearing list and display means the next show builds them again.
        display.setCurrent(previous);
        list = null;
        display = null;
    }

    /**
     * Looks up its Widget by index, then draws the button frame, the model's display text, and a
     * raised square with an arrow at the right edge; an index outside the vector ends painting
     * without an exception.
     */
    public final void paint(OffsetGraphics g, Vector widgets, boolean focused) {
        try {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            Widget widget = (Widget) widgets.elementAt(index);
            g.setFont(font);
            g.setStrokeStyle(Graphics.SOLID);
            if (focused) {
                g.setColor(664682);
            } else {
                g.setColor(16777215);
            }
            g.drawButton(widget.x, widget.y, widget.getWidth(), widget.getHeight());
            String text;
            // Text is drawn only when the model returns some, 2 pixels in from the left edge, in a
            // colour paired with the frame colour chosen above.
            if ((text = model.getDisplayText()) != null) {
                if (focused) {
                    g.setColor(16777215);
                } else {
                    g.setColor(0);
                }
                g.drawString(text, widget.x + 2, widget.y, Graphics.TOP | Graphics.LEFT);
            }

            // The square is widget height wide at the right edge, inset by 2 pixels; with height
            // 20 and width 100 it spans x+82 to x+98.
            g.setColor(0xcccccc);
            g.fillRect(widget.x + widget.getWidth() - widget.getHeight() + 2, widget.y + 2, widget.getHeight() - 4, widget.getHeight() - 4);
            g.setColor(16777215);
            // A light rectangle one pixel inside the filled square.
            g.drawRect(widget.x + widget.getWidth() - widget.getHeight() + 3, widget.y + 3, widget.getHeight() - 6, widget.getHeight() - 6);
            g.setColor(0);
            // Dark bottom and right edges here, and a second pair one pixel further in below, give
            // the square its raised look.
            g.drawLine(widget.x + widget.getWidth() - widget.getHeight() + 2, widget.y + widget.getHeight() - 2, widget.x + widget.getWidth() - 2, widget.y + widget.getHeight() - 2);
            g.drawLine(widget.x + widget.getWidth() - 2, widget.y + widget.getHeight() - 2, widget.x + widget.getWidth() - 2, widget.y + 2);
            g.setColor(0x808080);
            g.drawLine(widget.x + widget.getWidth() - widget.getHeight() + 3, widget.y + widget.getHeight() - 3, widget.x + widget.getWidth() - 3, widget.y + widget.getHeight() - 3);
            g.drawLine(widget.x + widget.getWidth() - 3, widget.y + widget.getHeight() - 3, widget.x + widget.getWidth() - 3, widget.y + 3);

            // The arrow is 8 pixels but shrinks to height minus 6 for widgets under 14 pixels
            // tall, so height 10 gives size 4.
            int size = 8;
            if (widget.getHeight() < 14) {
                size = widget.getHeight() - 6;
            }

            // drop-down arrow inside the button
            g.setColor(0);
            // Centres the arrow in the square: with x 0, width 100, height 20 and size 8, hc is
            // 80+3+3 = 86 and midX is 90. The apex then lands at (90, y+11) and the base runs from
            // 87 to 93 at y+8, so the triangle points down.
            int hc = widget.x + widget.getWidth() - widget.getHeight() + 3 + ((widget.getHeight() - 6) - size) / 2;
            int midX = hc + size / 2;
            int midY = widget.y + widget.getHeight() - 4 - ((widget.getHeight() - 6) - (size / 2)) / 2;
            int x = midX + size / 2 - 1;
            int y = midY - size / 2 + 1;
            g.fillTriangle(midX, midY, x, y, midX - size / 2 + 1, y);

            g.drawArrow(midX, x, midX - size / 2 + 1, y, y, midY, -1, 2, 0xcccccc);

            g.setClip(clipX, clipY, clipW, clipH);
            return;
        } catch (ArrayIndexOutOfBoundsException ignore) {
            return;
        }
    }

    /**
     * Always takes exactly one widget slot.
     */
    public final int getWidgetCount() {
        return 1;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * Builds the list rows in the order of model.options, so row i matches option i, which
     * commandAction relies on when writing back.
     */
    public final void show(PageCanvas page, Display display, Displayable previous, int x, int y, boolean focused) {
        if (model.optional) {
            list = new List(null, List.MULTIPLE);
        } else {
            list = new List(null, List.EXCLUSIVE);
        }
        Enumeration options = model.options.elements();
        while (options.hasMoreElements()) {
            AddressRecord record = (AddressRecord) options.nextElement();
            list.append(record.address, null);
        }
        // For an optional group, each row starts checked from its record's active flag; otherwise
        // only the model's current index is selected.
        if (model.optional) {
            options = model.options.elements();
            int i = 0;
            while (options.hasMoreElements()) {
                AddressRecord record = (AddressRecord) options.nextElement();
                list.setSelectedIndex(i, record.active);
                i++;
            }
        } else {
            list.setSelectedIndex(model.getSelectedIndex(), true);
        }
        // commandAction checks only for the OK type, so the second command simply closes the list
        // without changes.
        list.addCommand(new Command("ОК", Command.OK, 1));
        list.addCommand(new Command("Отменить", Command.CANCEL, 69));
        list.setCommandListener(this);

        // Kept so commandAction can return to the screen shown before the list.
        this.previous = previous;
        this.display = display;
        this.display.setCurrent(list);
    }
}
