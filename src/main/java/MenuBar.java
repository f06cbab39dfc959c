/*
 * Draws a cascading menu that opens upward from a bar at (x, y) and tracks keypad and pointer
 * navigation through it. Items are TreeNodes kept in allItems in ascending order, and the tree is
 * derived from each node's parent reference. currentNode marks the level being browsed. paint
 * draws one column for each level from the top down to currentNode's children, rebuilding
 * visibleItems and the hit areas that itemAt searches. advance, retreat, enter and goBack move
 * through visibleItems, so they act on the result of the last paint. setFont must run before
 * paint, because the font and row height come from it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuBar extends BaseComponent 
{
	/**
	 * Values of mode: FOCUSED and HIDDEN clear the browse state on each paint, FOCUSED and
	 * EXPANDED draw the columns, and HIDDEN draws only the bar.
	 */
	public static final int FOCUSED = 0, EXPANDED = 1, HIDDEN = 2;
	/**
	 * Children of currentNode as left by the last paint; null until such a paint, and the list
	 * that selectedIndex indexes.
	 */
	private Vector visibleItems;
	private Vector pathItems;
	private TreeNode currentNode = null;
	private Font font;
	public int height;
	public int selectedIndex;
	/**
	 * Rows drawn by the last paint, each mapping a rectangle to an index in allItems.
	 */
	private Vector hitAreas;
	private Vector allItems = new Vector();
	private Image icon;
	private int itemHeight;
	public int mode = HIDDEN;
	/**
	 * Top of the highlighted row in the column drawn last, or -1 before the first column; the next
	 * column aligns to it.
	 */
	private int selectedY;
	private Canvas canvas;
	public int width;
	public int x;
	public int y;
	
	public MenuBar (Canvas canvasRef, Image iconImg, int x, int y, int width, int height) 
	{
		canvas = canvasRef;
		icon = iconImg;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		mode = HIDDEN;
	}
	
	// Synchronized with reset and removeItem: a page loader's thread adds and removes the stop item
	// while the menu may be rebuilt on the UI thread.
	public final synchronized void addItem (TreeNode node) 
	{
		if (allItems.indexOf (node) < 0) 
		{
			allItems.addElement (node);
			// Kept sorted by order after each add, so parents come before their children in
			// allItems.
			allItems = sortByOrder (allItems);
		}

		return;
	}
	
	/**
	 * Draws one framed column from y to bottom, highlights row selected, adds a HitArea per drawn
	 * row and stops before a row that would cross bottom.
	 */
	private void drawColumn (Graphics g, int x, int y, int bottom, int width, Vector items, int selected)
	{
		g.setColor (12632256);
		--y;
		g.setClip (x, y - 3, width + 2, bottom - y + 5);
		g.fillRect (x, y - 2, width, bottom - y + 1);
		g.setColor (16777215);
		g.drawRect (x + 1, y - 1, width, bottom - y);
		g.setColor (0);
		g.drawLine (x + width, y - 1, x + width, bottom - 1);
		g.drawLine (x, bottom - 1, x + width, bottom - 1);
		x += 3;

		// skip leading items until the selected one fits into the column
		int first;
		// Example: itemHeight 20, a 100-pixel column and selected 7 give first 3, so rows 3 to 7
		// show with row 7 last.
		for (first = 0; (selected - first) * this.itemHeight + this.itemHeight > bottom - y; ++first) 
		{
		}

		for (int index = first; index < items.size(); ++index) 
		{
			g.setColor (0);
			TreeNode node = (TreeNode)items.elementAt (index);
			if (index == selected) 
			{
				g.setColor (99);
				g.fillRect (x, y - 1, width - 5, this.itemHeight + 1);
				g.setColor (13421772);
				g.drawRect (x, y - 1, width - 6, this.itemHeight + 1);
				g.setColor (16777215);
				this.selectedY = y;
			}
			g.drawString (node.text, x + 6, y, Graphics.TOP | Graphics.LEFT);

			// The area stores the node's position in allItems rather than in this column, so
			// itemAt can fetch the node directly.
			HitArea area = new HitArea (x + 6, y, this.itemHeight, width - 6, allItems.indexOf (node));
			this.hitAreas.addElement (area);
			if (this.hasChildren (node)) 
			{
				int arrowSize;
				// The submenu arrow is at least 8 pixels and is centred vertically in the row.
				if ((arrowSize = this.itemHeight - 6) < 8) 
				{
					arrowSize = 8;
				}
				int tipX = x + width - 8;
				int tipY = y + (this.itemHeight - arrowSize) / 2 + arrowSize / 2;
				int baseX = tipX - arrowSize / 2 + 1;
				g.fillTriangle (tipX, tipY, baseX, tipY - arrowSize / 2 + 1, baseX, tipY + arrowSize / 2 - 1);
			}

			y += this.itemHeight;
			if (index == items.size() - 1) 
			{
				g.setColor (16777215);
				g.drawLine (x + 6, y + 1, x + width - 12, y + 1);
				g.setColor (0);
				g.drawLine (x + 6, y, x + width - 12, y);
			}
			if (y + this.itemHeight > bottom) 
			{
				return;
			}
		}

		return;
	}
	
	public final void paint (Graphics g)
	{
		g.setStrokeStyle (0);
		g.setFont (this.font);
		g.setClip (this.x, this.y - 1, this.width + 2, this.y + this.height + 2);

		if (this.icon != null) 
		{
			g.setColor (6974058);
			g.drawImage (this.icon, this.x, this.y + 2, Graphics.TOP | Graphics.LEFT);

			g.drawLine (this.x + 1, this.y - 2 + this.height, this.x + this.width - 1, this.y - 2 + this.height);

			g.drawLine (this.x + this.width - 1, this.y + 2, this.x + this.width - 1, this.y - 2 + this.height);
		}
		else
		{
			g.setColor (8963327);
			g.fillRect (this.x + 2, this.y + 2, this.width - 4, this.height - 4);
		}

		// Hit areas are rebuilt on every paint, so itemAt only knows the rows of the most recent
		// paint.
		this.hitAreas = null;
		this.hitAreas = new Vector();

		if (this.mode == FOCUSED || this.mode == HIDDEN)
		{
			// Focused and hidden modes forget the browse state, so the next browse starts at the root.
			this.visibleItems = null;
			this.currentNode = null;
			g.setColor (6974058);
			if (this.mode == FOCUSED)
			{
				g.setStrokeStyle (1);
				g.setColor (0);
				g.drawRect (this.x + 1, this.y + 2, this.width - 2, this.height - 4);
				g.setStrokeStyle (0);
			}
		}

		if (this.mode == EXPANDED || this.mode == FOCUSED)
		{
			if (this.icon != null) 
			{
				g.setColor (6974058);

				g.drawLine (this.x + 1, this.y + 2, this.x + this.width - 1, this.y + 2);
				g.drawLine (this.x + 1, this.y + 2, this.x + 1, this.y - 1 + this.height);
			}

			this.pathItems = null;
			this.pathItems = new Vector();

			// pathItems[0] is currentNode and the last element is its top-level ancestor.
			for (TreeNode node = this.currentNode; node != null; node = node.parent) 
			{
				this.pathItems.addElement (node);
			}
			int columnX = 2;
			this.selectedY = -1;

			// Columns go from the top level (parent null) down to currentNode's children at level
			// 0, so visibleItems ends up holding that innermost list.
			for (int level = this.pathItems.size(); level >= 0; --level) 
			{
				TreeNode parent;
				if (level == this.pathItems.size()) 
				{
					parent = null;
				}
				else 
				{
					parent = (TreeNode)this.pathItems.elementAt (level);
				}

				this.visibleItems = new Vector();
				int selected = this.selectedIndex;
				this.visibleItems = this.childrenOf (parent);

				// Outer columns highlight the child on the path; only the innermost column uses
				// selectedIndex.
				if (level - 1 >= 0) 
				{
					TreeNode next = (TreeNode)this.pathItems.elementAt (level - 1);
					selected = this.visibleItems.indexOf (next);
				}

				int top;
				// If all rows fit above y, the column ends at y, or starts at the parent's
				// highlighted row when it still fits from there. Otherwise only (y - 2) /
				// itemHeight rows fit: y 200, itemHeight 20 and 12 items give 9 rows, top 20,
				// bottom clamped to 200.
				if (this.visibleItems.size() * this.itemHeight <= this.y - 2) 
				{
					if (this.selectedY == -1)
					{
						top = this.y - this.visibleItems.size() * this.itemHeight;
					}
					else 
					{
						if (this.visibleItems.size() * this.itemHeight + this.selectedY > this.y) 
						{
							top = this.y - this.visibleItems.size() * this.itemHeight;
						}
						else 
						{
							top = this.selectedY;
						}
					}
				}
				else 
				{
					int fitting = (this.y - 2) / this.itemHeight;
					top = this.y - fitting * this.itemHeight;
				}

				int bottom = top + this.visibleItems.size() * this.itemHeight;
				if (this.y < bottom) 
				{
					bottom = this.y;
				}

				int columnWidth = this.font.stringWidth ("Start raining \"") + 16;
				this.drawColumn (g, columnX, top, bottom + 2, columnWidth, this.visibleItems, selected);

				// Columns step right while another one fits, and are otherwise pinned to the right
				// edge so they overlap. Example: canvas width 176 and columnWidth 80 give columnX
				// 2, 82, then 93 for every further level.
				if (this.canvas.getWidth() - columnX - columnWidth * 2 + 3 > 0) 
				{
					columnX += columnWidth;
				}
				else 
				{
					columnX = this.canvas.getWidth() - columnWidth - 3;
				}
			}
			return;
		}
	}
	
	/**
	 * Descends into a selected node that has children and selects its first child; a leaf keeps
	 * selectedIndex, so getSelectedItem can return it.
	 */
	public final void enter() 
	{
		TreeNode node;
		if (this.visibleItems != null && (node = (TreeNode)this.visibleItems.elementAt (this.selectedIndex)) != null) 
		{
			if (this.hasChildren (node)) 
			{
				this.currentNode = node;
				this.selectedIndex = 0;
				return;
			}
			if (this.currentNode != null) 
			{
				this.currentNode = node.parent;
			}
		}

		return;
	}
	
	/**
	 * Matches parent by reference and keeps the order of allItems; null yields the top-level
	 * items.
	 */
	private Vector childrenOf (TreeNode parent) 
	{
		Vector children = new Vector();
		for (int i = 0; i < allItems.size(); ++i)
		{
			TreeNode node;
			if ((node = (TreeNode)allItems.elementAt (i)).parent == parent)
			{
				children.addElement (node);
			}
		}

		return children;
	}
	
	/**
	 * Uses the last paint's hit areas, and the last match wins, which is the column drawn later. A
	 * node with children becomes currentNode and a new placeholder TreeNode is returned in its
	 * place.
	 */
	public final TreeNode itemAt (int x, int y)
	{
		int found = -1;
		if (this.hitAreas != null)
		{
			for (int i = 0; i < this.hitAreas.size(); ++i) 
			{
				HitArea area = (HitArea)this.hitAreas.elementAt (i);
				if (x >= area.x && x < area.width + area.x && y >= area.y && y < area.y + area.height)
				{
					found = area.index;
				}
			}
		}

		if (found > -1) 
		{
			TreeNode node = (TreeNode)this.allItems.elementAt (found);
			if (this.hasChildren (node)) 
			{
				this.currentNode = node;
				node = new TreeNode (null, 0, 0, null, null);
				this.selectedIndex = 0;
			}
			return node;
		}

		return null;
	}
	
	/**
	 * Returns the selected leaf of visibleItems, or null for a node with children, a negative
	 * selectedIndex or no browse state.
	 */
	public final TreeNode getSelectedItem() 
	{
		TreeNode item = null;
		if (this.visibleItems != null && this.selectedIndex >= 0 && (item = (TreeNode)this.visibleItems.elementAt (this.selectedIndex)) != null && this.hasChildren (item)) 
		{
			item = null;
		}
		if (this.hasChildren (item)) 
		{
			return null;
		}
		return item;
	}
	
	/**
	 * For null this is true when any top-level item exists.
	 */
	private boolean hasChildren (TreeNode node)
	{
		if (this.allItems != null) 
		{
			for (int i = 0; i < this.allItems.size(); ++i) 
			{
				if (((TreeNode)this.allItems.elementAt (i)).parent == node) 
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Wraps to 0 after the last visible item; -1 also becomes 0.
	 */
	public final void advance() 
	{
		if (this.visibleItems != null) 
		{
			++this.selectedIndex;
			if (this.selectedIndex >= this.visibleItems.size()) 
			{
				this.selectedIndex = 0;
			}
		}

		return;
	}
	
	/**
	 * Drops every item and the browse position; mode is left unchanged.
	 */
	public final synchronized void reset() 
	{
		this.allItems = new Vector();
		this.selectedIndex = 0;
		this.hitAreas = null;
		this.hitAreas = new Vector();
		this.pathItems = null;
		this.pathItems = new Vector();
		this.currentNode = null;

		return;
	}
	
	public final synchronized void removeItem (TreeNode node) 
	{
		this.allItems.removeElement (node);
		// The index stays within the column that the current node shows.
		int count = this.childrenOf (this.currentNode).size();
		if (this.selectedIndex >= count) 
		{
			// With no children left, selectedIndex becomes -1, which getSelectedItem treats as no
			// selection.
			this.selectedIndex = count - 1;
		}

		return;
	}
	
	public final void setFont (Font f)
	{
		this.font = f;
		this.itemHeight = f.getHeight();

		return;
	}
	
	/**
	 * Stable exchange sort by order only; equal orders keep insertion order.
	 */
	private Vector sortByOrder (Vector vec) 
	{
		// Works on an array copy and returns a new Vector, so callers must use the result; each
		// call makes about n²/2 comparisons.
		TreeNode[] nodes = new TreeNode[vec.size()];
		vec.copyInto (nodes);

		if (vec != null) 
		{
			for (int i = 0; i < nodes.length; ++i) 
			{
				for (int j = i + 1; nodes.length - j > 0; ++j) 
				{
					if (nodes[i].order > nodes[j].order) 
					{
						TreeNode swap = nodes[i];
						nodes[i] = nodes[j];
						nodes[j] = swap;
					}
				}
			}
		}
		Vector sorted = new Vector();
		for (int i = 0; i < nodes.length; ++i) 
		{
			sorted.addElement (nodes[i]);
		}
		return sorted;
	}
	
	/**
	 * Steps up one level and reselects the node just left, or 0; at the top level it sets FOCUSED,
	 * which the next paint turns into a cleared browse state.
	 */
	public final void goBack() 
	{
		if (this.currentNode != null) 
		{
			TreeNode previous = this.currentNode;
			this.currentNode = this.currentNode.parent;

			this.selectedIndex = this.childrenOf (this.currentNode).indexOf (previous);
			if (this.selectedIndex < 0) 
			{
				this.selectedIndex = 0;
			}
		}
		else 
		{
			this.mode = FOCUSED;
		}

		return;
	}
	
	/**
	 * Wraps from 0 to the last visible item.
	 */
	public final void retreat() 
	{
		if (this.visibleItems != null) 
		{
			--this.selectedIndex;
			if (this.selectedIndex < 0) 
			{
				this.selectedIndex = this.visibleItems.size() - 1;
			}
		}

		return;
	}
}
