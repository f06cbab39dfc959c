import javax.microedition.lcdui.Image;

/**
 * Tree node holding its label, icon, expanded flag and position; the data argument is not stored.
 */
public final class TreeNode2
{
    public String key;
    public Image icon;
    public String label;
    public int expanded;
    public int position;
    public TreeNode2 parent;

    public TreeNode2(
        String label, TreeNode2 parent, Image icon, int expanded, Object data,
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
