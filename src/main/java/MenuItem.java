import javax.microedition.lcdui.Image;

/**
 * Plain holder for one menu entry; x, y and height are left at zero by the constructor and
 * set by callers.
 */
public final class MenuItem {
	public String title;
	public String url;
	public MenuItem parent;
	public int y;
	public String label;
	public int height;
	public Image icon;
	public int x;
	
	public MenuItem(String itemTitle, String itemUrl, MenuItem parentMenu, String itemLabel, Image itemIcon)
	{
		title = itemTitle;
		url = itemUrl;
		parent = parentMenu;
		label = itemLabel;
		icon = itemIcon;
	}
}
