/*
 * Abstract base for page items: subclasses report widget count and index and implement show, while
 * paint, addWidget and setScale default to doing nothing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public abstract class BaseItem {
    public void paint(OffsetGraphics g, Vector widgets, boolean focused) {
    }

    public abstract int getWidgetCount();

    public abstract int getIndex();

    public abstract void show(PageCanvas page, Display display, Displayable previous, int x, int y, boolean focused);

    public void addWidget(int index) {
    }

    public void setScale(int percent) {
    }
}
