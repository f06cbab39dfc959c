import javax.microedition.lcdui.Image;

/**
 * Tree node holding its label, icon, expanded flag and position; the data argument is not stored.
 */
public final class RosterNode
{
    public String key;
    public Image icon;
    public String label;
    /**
     * An int rather than a boolean; this class gives its values no meaning.
     */
    public int expanded;
    public int position;
    public RosterNode parent;

    /**
     * The parameter order differs from the field order, and data is dropped, so passing key or
     * label in the wrong slot compiles without error.
     */
    public RosterNode(
        String label, RosterNode parent, Image icon, int expanded, Object data,
        int position, String key)
    {
        this.label = label;
        this.parent = parent;
        this.icon = icon;
        this.expanded = expanded;
        this.position = position;
        this.key = key;
    }
}
