/*
 * Keeps a flat list of menu items that form a tree through parent links, and shows the children of
 * one current path in a scrolling window with a selection bar and a scrollbar. addItem stores
 * every item and lays it out at once when it belongs to the current path. openSelected changes the
 * path and rebuilds the visible rows with listChildren, which adds a ".." row. Each row's y is
 * stored in list coordinates, paint shifts drawing up by scrollOffset, and after a page or end
 * jump scrollPending makes the next paint select the first row it draws.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollList
{
	private int originX;
	private int originY;
	private int listWidth;
	private int viewHeight;
	private int scrollbarWidth;
	private int selectedIndex;
	/**
	 * Pixels scrolled from the top of the list; rows are visible while y lies between originY plus
	 * this and that plus viewHeight.
	 */
	private int scrollOffset;
	private String currentPath = "";
	private Vector items;
	private Vector visibleItems;
	/**
	 * Set by page and end jumps; paint moves the selection to the first row it draws, then clears
	 * it.
	 */
	private boolean scrollPending;
	private Font font;

	/**
	 * The scrollbar takes 5 pixels on the right, so listWidth is width minus 5, and rows start at
	 * left and top.
	 */
	public ScrollList(int unused, int left, int top, int width, int viewHeight)
	{
		font = Font.getDefaultFont();
		originX = left;
		originY = top;
		scrollbarWidth = 5;
		listWidth = width - scrollbarWidth;
		this.viewHeight = viewHeight;
		scrollOffset = 0;
		selectedIndex = 0;
		items = new Vector();
		visibleItems = new Vector();
	}

	public final void addItem(MenuItem menuItem)
	{
		items.addElement(menuItem);
		// An item shows when its parent's URL equals the current path, or when it has no parent
		// while at the root. Rows are placed in arrival order at originY plus the row count times
		// font height plus 2; with font height 14 and top 18, the third row gets y = 18 + 2×16 =
		// 50.
		if (
			((menuItem.parent != null) && 
			(menuItem.parent.url.equals(currentPath))) || 
			((menuItem.parent == null) && (currentPath == ""))
		)
		{
			menuItem.x = originX;
			menuItem.y = originY + visibleItems.size() * 
				(font.getHeight() + 2);
			menuItem.height = font.getHeight() + 2;
			visibleItems.addElement(menuItem);
		}
	}

	public final void scrollToEnd()
	{
		int lineHeight;
		lineHeight = font.getHeight() + 2;
		// Only when the listing is taller than the view, the offset is set so the last full page
		// of rows fills it. With 20 rows of 16 pixels and a 100-pixel view, 6 rows fit, so the
		// offset becomes 320 − 96 = 224.
		if(scrollOffset + viewHeight + originY < (lineHeight * 
			visibleItems.size()) + originY)
		{
			int visibleItemCount;
			visibleItemCount = viewHeight / lineHeight;
			scrollOffset = lineHeight * visibleItems.size() - lineHeight * 
				visibleItemCount;
			scrollPending = true;
		}
	}

	public final void openSelected()
	{
		MenuItem item;
		item = (MenuItem)visibleItems.elementAt(selectedIndex);
		// Only label "0" rows (folders and "..") open; files are left to the caller.
		if(item != null && item.label.equals("0"))
		{
			if(item.url.equals(".."))
			{
				// A ".." row's parent is the folder being shown, so going up moves to that
				// folder's parent URL, or to the root if it has none; a ".." without a parent does
				// nothing.
				if(item.parent != null)
				{
					if(item.parent.parent != null)
					{
						currentPath = item.parent.parent.url;
					}
					else
					{
						currentPath = "";
					}
				}
				else
				{
					return;
				}
			}
			else
			{
				currentPath = item.url;
			}
			// Opening always returns the selection and scroll to the top of the new listing.
			visibleItems = listChildren(currentPath);
			selectedIndex = 0;
			scrollOffset = 0;
		}
	}


	/**
	 * Returns null for an empty listing or any index out of range.
	 */
	public final MenuItem getSelected()
	{
		MenuItem item;
		item = null;
		try
		{
			item = (MenuItem)visibleItems.elementAt(selectedIndex);
		}
		catch(Exception e)
		{
			return null;
		}
		return item;
	}

	/**
	 * Scans all items in insertion order and lays out the children of urlPath in that order.
	 * Before the first child that has a parent, a ".." row is inserted, so the root listing gets
	 * none. currentItem ends as the last item whose URL matches. If that folder has no children,
	 * the result is a lone ".." parented to it, so opening it leads to the folder's own parent.
	 */
	public final Vector listChildren(String urlPath)
	{
		Vector childItems;
		MenuItem upItem;
		MenuItem currentItem;
		currentItem = null;
		childItems = new Vector();
		upItem = null;
		if(items != null)
		{
			for( int i = 0; i < items.size(); i++)
			{
				MenuItem menuItem;
				menuItem = (MenuItem)items.elementAt(i);
				if(menuItem.url.equals(urlPath))
				{
					currentItem = menuItem;
				}
				if(
					((menuItem.parent != null) && 
					(menuItem.parent.url.equals(urlPath))) 
					|| ((menuItem.parent == null) && 
					(urlPath.length() == 0))
				)
				{
					if((upItem == null) && (menuItem.parent != null))
					{
						upItem = new MenuItem("..", "..", menuItem.parent, "0", null);
						upItem.x = originX;
						upItem.y = originY + childItems.size() * 
							(font.getHeight() + 2);
						upItem.height = font.getHeight() + 2;
						childItems.addElement(upItem);
					}
					menuItem.x = originX;
					menuItem.y = originY + childItems.size() * 
						(font.getHeight() + 2);
					menuItem.height = font.getHeight() + 2;
					childItems.addElement(menuItem);
				}
			}
		}
		if((childItems.size() == 0) && (currentItem != null))
		{
			upItem = new MenuItem("..", "..", currentItem, "0", null);
			upItem.x = originX;
			upItem.y = originY + childItems.size() * 
				(font.getHeight() + 2);
			upItem.height = font.getHeight() + 2;
			childItems.addElement(upItem);
		}
		return childItems;
	}

	/**
	 * Searches from newest to oldest, so when URLs repeat the most recently added item wins;
	 * returns null when none matches.
	 */
	public final MenuItem findItem(String urlPath)
	{
		MenuItem item;
		item = null;
		if(items != null)
		{
			for( int i = items.size() - 1; i >= 0; i--)
			{
				item = (MenuItem)items.elementAt(i);
				if(item.url.equals(urlPath))
				{
					break;
				}
				item = null;
			}
		}
		return item;
	}

	/**
	 * Does nothing on the last row; otherwise it scrolls down by one row height when the next row
	 * would cross the bottom of the view.
	 */
	public final void selectNext()
	{
		if (selectedIndex < visibleItems.size() - 1)
		{
			MenuItem item;
			item = (MenuItem)visibleItems.elementAt(selectedIndex + 1);
			if(item.y + item.height > scrollOffset + originY + viewHeight)
			{
				scrollOffset += item.height;
			}
			selectedIndex += 1;
		}
	}

	public final void paint(Graphics canvasGraphics)
	{
		OffsetGraphics graphics;
		int lineHeight;
		MenuItem item;
		canvasGraphics.setColor(0xFFFFFF);
		canvasGraphics.setClip(originX, originY, listWidth + scrollbarWidth, 
			viewHeight);
		canvasGraphics.fillRect(originX, originY, listWidth + scrollbarWidth, 
			viewHeight);
		graphics = new OffsetGraphics(canvasGraphics);
		graphics.translate(0, -scrollOffset);
		lineHeight = font.getHeight() + 2;
		if( visibleItems != null)
		{
			for(int idx = 0; idx < visibleItems.size(); idx++)
			{
				item = (MenuItem) visibleItems.elementAt(idx);
				// Only rows whose top lies inside the window are drawn; the loop stops at the
				// first row below it, since y grows with the row index.
				if((item.y >= scrollOffset + originY) &&
					(item.y <= scrollOffset + originY + viewHeight))
				{
					if(scrollPending == true)
					{
						selectedIndex = idx;
						scrollPending = false;
					}
					if(selectedIndex == idx)
					{
						graphics.setColor(0x999999);
						graphics.fillRect(item.x, item.y, listWidth, 
							item.height);
					}
					if(item.icon != null)
					{
						graphics.drawImage(
							item.icon, 
							item.x, 
							item.y, 
							Graphics.TOP | Graphics.LEFT);
					}
					graphics.setColor(0);
					graphics.drawString(
						item.title, 
						item.x + (item.icon != null ? item.icon.getWidth()
						+ 1 : 0), 
						item.y, 
						Graphics.TOP | Graphics.LEFT);
				}
				if(item.y > scrollOffset + viewHeight + originY)
				{
					break;
				}
			}
			// The scrollbar appears only when all rows are taller than the view. The thumb sits at
			// originY + viewHeight × scrollOffset / total height; with top 18, a 100-pixel view,
			// offset 160 and 20 rows of 16, it is at 18 + 50 = 68. It is pinned to the bottom when
			// it would overrun or when the end of the list is in view.
			if(visibleItems.size() * lineHeight > viewHeight)
			{
				int thumbY;
				canvasGraphics.setColor(0x999999);
				canvasGraphics.fillRect(
					originX + listWidth + 1, 
					originY, 
					scrollbarWidth - 1, 
					viewHeight);
				canvasGraphics.setColor(0x255);
				thumbY = originY + (viewHeight * scrollOffset) / 
					(lineHeight * visibleItems.size());
				if(thumbY < 0)
				{
					thumbY = 0;
				}
				if ((thumbY > originY + viewHeight - scrollbarWidth) || 
					(scrollOffset + viewHeight + originY >= lineHeight * 
					visibleItems.size()))
				{
					thumbY = originY + viewHeight - scrollbarWidth;
				}
				canvasGraphics.fillRect(
					originX + listWidth + 1, 
					thumbY, 
					scrollbarWidth, 
					scrollbarWidth - 1);
			}
			return;
		}
	}

	/**
	 * Forward moves by whole visible rows unless the view's bottom is already past the last row,
	 * in which case nothing changes. Backward moves by the same amount but stops at zero, and
	 * always sets scrollPending.
	 */
	public final void pageScroll(boolean pageForward)
	{
		int lineHeight;
		int visibleCount;
		lineHeight = font.getHeight() + 2;
		visibleCount = viewHeight / lineHeight;
		if(pageForward)
		{
			if(scrollOffset + originY + viewHeight - lineHeight <
				lineHeight * visibleItems.size())
			{
				scrollOffset += lineHeight * visibleCount;
				scrollPending = true;
				return;
			}
		}
		else
		{
			if(scrollOffset - lineHeight * visibleCount < 0)
			{
				scrollOffset = 0;
				scrollPending = true;
				return;
			}
			scrollOffset -= lineHeight * visibleCount;
			scrollPending = true;
		}
	}

	/**
	 * Returns to the top row of the current listing; the current path stays as it is.
	 */
	public final void reset()
	{
		scrollOffset = 0;
		selectedIndex = 0;
	}

	/**
	 * Mirrors selectNext: it scrolls up by one row height when the previous row starts above the
	 * window, and does nothing on the first row.
	 */
	public final void selectPrevious()
	{
		if (selectedIndex > 0)
		{
			MenuItem item;
			item = (MenuItem)visibleItems.elementAt(selectedIndex - 1);
			if(item.y < scrollOffset + originY)
			{
				scrollOffset -= item.height;
			}
			selectedIndex -= 1;
		}
	}

}
