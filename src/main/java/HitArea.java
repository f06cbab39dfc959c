/**
 * A rectangle on screen that a tap can hit, with the index of the entry it stands for.
 * Height comes before width in the constructor.
 */
public final class HitArea {
    /**
     * MenuBar.itemAt tests x in [x, x + width) and y in [y, y + height).
     */
    public int x, y, width, height, index;

    public HitArea(int x, int y, int height, int width, int index) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
        this.index = index;
    }
}
