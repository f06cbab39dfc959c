/*
 * A page widget that draws a Setting's current value inside a button frame at a fixed position and
 * size. setFocused repaints it in focus or normal colours and masks password values as asterisks.
 * It also wraps the text over as many font lines as fit within height. Width and height are set
 * only by the constructor, because the setters leave them unchanged.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class TextFieldItem extends Widget {
    private Setting source;
    public int width;
    public int height;
    private Font font;
    private int mask;

    public TextFieldItem(Setting source, int x, int y, int width, int height, int mask, Font font) {
        super(x, y);
        this.source = source;
        this.width = width;
        this.height = height;
        this.font = font;
        this.mask = mask;
    }

    /**
     * Saves the clip, narrows it to the widget while drawing text, and restores it at the end so
     * the caller's clip is kept.
     */
    public final void setFocused(OffsetGraphics g, boolean focused) {
        String text;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (focused) {
            int c = g.getColor();
            g.setColor(8847238);
            g.fillRect(x + 1, y + 1, width - 1, height - 1);
            g.setColor(c);
        }
        // Without a font, only the focus fill is drawn.
        if (font != null) {
            if (focused) {
                g.setColor(664682);
            } else {
                g.setColor(16777215);
            }
            g.drawButton(x, y, width, height);
            g.setFont(font);
            if ((text = source.getValue()) != null && text.length() > 0) {
                if (focused) {
                    g.setColor(16777215);
                } else {
                    g.setColor(0);
                }
                g.clipRect(x, y, width, height);
                // password fields are shown as asterisks
                if (mask == TextField.PASSWORD) {
                    // Same length as the value, so a 6-character password shows 6 asterisks.
                    char[] string = new char[text.length()];
                    for (int i = 0; i < string.length; i++) {
                        string[i] = '*';
                    }
                    text = new String(string);
                }
                int offset = 0;
                int ny = y;
                String str = text;
                // Each pass draws what fits on one line and carries the rest to the next; a
                // remainder no wider than width is drawn whole and ends the loop.
                while (offset < text.length()) {
                    if (font.stringWidth(str) <= width) {
                        g.drawString(str, x + 2, ny, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    // Finds the first prefix wider than width minus 2 and draws it one character
                    // shorter. At width 50 with 10-pixel characters, i reaches 5 (50 > 48), so 4
                    // characters are drawn.
                    for (int i = 0; i <= str.length(); i++) {
                        if (font.stringWidth(str.substring(0, i)) > width - 2) {
                            g.drawString(str.substring(0, i - 1), x + 2, ny, Graphics.TOP | Graphics.LEFT);
                            str = AppUtil.safeSubstring(str, i - 1, str.length());
                            break;
                        }
                    }
                    // Stops once the next line would start at or below the bottom edge.
                    ny += font.getHeight();
                    if (ny >= y + height) {
                        break;
                    }
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Returns -1, no colour; callers use getWidth for the horizontal extent.
     */
    public final int getColor() {
        return -1;
    }

    public final int getHeight() {
        return height;
    }

    public final String getCaption() {
        return null;
    }

    public final int getWidth() {
        return width;
    }

    public final void setOwner(Container owner) {
        super.owner = owner;
    }

    public final void setWidth(int width) {
    }

    public final void setHeight(int height) {
    }
}
