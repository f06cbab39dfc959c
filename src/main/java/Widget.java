/**
 * Base for items placed at x, y within an owning Container; subclasses supply focus drawing,
 * color, caption and width and height access.
 */
public abstract class Widget
{
    public Container owner;
    public int x, y;

    public Widget(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public abstract void setFocused(OffsetGraphics g, boolean focus);

    public abstract int getColor();

    public abstract int getHeight();

    public abstract String getCaption();

    public abstract int getWidth();

    public abstract void setWidth(int width);

    public abstract void setHeight(int height);
}
