/*
 * Draws a two-level roster tree in a framed, scrollable rectangle and tracks a cursor over it.
 * addItem files each node into items and into topLevel or the child group of chat.ownContact or
 * chat.offlineContact. paint draws topLevel plus the groups of expanded parents and records each
 * drawn row as a HitArea in rows. Cursor moves, hit tests and scrolling work from rows, whose y
 * values are content coordinates shifted on screen by scrollY. configure must set the font before
 * the first paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TreeView {
   /**
    * Holds every node once; cursorIndex and each HitArea index are positions in this vector.
    */
   private Vector items;
   /**
    * Rows drawn by the last paint, in order; rows culled as off-screen are absent, so moveUp and
    * moveDown reach only painted rows.
    */
   private Vector rows;
   private Vector topLevel;
   private Vector onlineGroup;
   public Vector offlineGroup;
   private MsnChatCanvas chat;
   private int left;
   private int top;
   private int width;
   private int indentWidth;
   public int viewHeight;
   /**
    * Added to content y when drawing; kept at or below zero.
    */
   private int scrollY = 0;
   private int cursorIndex = 0;
   private Font font;
   /**
    * When set, the next paint gives the cursor to the first row whose bottom lies more than 5
    * pixels below top.
    */
   private boolean needsRecalc = false;
   private int selectedPos;

   public TreeView(int x, int y, int w, int h, MsnChatCanvas chat) {
      this.left = x;
      this.top = y;
      this.width = w;
      this.viewHeight = h;
      this.chat = chat;
      this.items = new Vector();
      this.rows = new Vector();
      this.topLevel = new Vector();
      this.onlineGroup = new Vector();
      this.offlineGroup = new Vector();
   }

   /**
    * Nodes matching an existing label and parent are ignored. Position-0 nodes go to topLevel;
    * others join a group only when their parent is chat.ownContact or chat.offlineContact.
    */
   public final void addItem(RosterNode node) {
      if (this.indexOfItem(node.label, node.parent) != -1) {
         return;
      }

      this.items.addElement(node);
      if (node.position == 0) {
         this.topLevel.addElement(node);
      } else if (node.parent == this.chat.ownContact) {
         this.onlineGroup.addElement(node);
      } else if (node.parent == this.chat.offlineContact) {
         this.offlineGroup.addElement(node);
      }

   }

   public final void paint(Graphics g, int phase, PairStore store) {
      int y = this.top + 4;
      int indent = 0;
      if (this.rows != null && this.rows.size() > 0) {
          HitArea last;
         // Stops the last row of the previous paint from scrolling above top. With top 20, font
         // height 12 and last.y 300, a scrollY of -300 becomes 20 - 300 + 11 = -269, placing that
         // row at 31.
         if ((last = (HitArea)this.rows.elementAt(this.rows.size() - 1)).y - this.font.getHeight() + 1 + this.scrollY < this.top) {
            this.scrollY = this.top - last.y + this.font.getHeight() - 1;
            this.needsRecalc = true;
         }
      } else {
         // There are no rows yet, as on the first paint or after clear, so the view starts from
         // the top and the first visible row takes the cursor.
         this.scrollY = 0;
         this.needsRecalc = true;
      }

      this.rows = null;
      this.rows = new Vector();
      this.selectedPos = 0;
      g.setFont(this.font);
      g.setClip(this.left, this.top, this.width, this.viewHeight);
      g.setColor(16777215);
      g.fillRect(this.left, this.top, this.width, this.viewHeight);
      g.setColor(12632256);
      g.drawRect(this.left, this.top, this.width, this.viewHeight);
      g.setColor(0);
      g.drawRect(this.left + 1, this.top + 1, this.width - 2, this.viewHeight - 2);
      g.setClip(this.left + 1, this.top + 2, this.width - 2, this.viewHeight - 3);
      OffsetGraphics gfx;
      (gfx = new OffsetGraphics(g)).translate(0, this.scrollY);
      // Removals can leave the cursor out of range; it then falls back to the first item.
      if (this.cursorIndex >= this.items.size() || this.cursorIndex < 0) {
         this.cursorIndex = 0;
      }

      int i;
       // Top-level rows are always drawn, each a font height plus one pixel tall, starting 4
       // pixels below top. Expanded ones are followed by their children, indented by indentWidth.
       for(i = 0; i < this.topLevel.size(); ++i) {
         int x = this.left + 2;
            RosterNode node = (RosterNode)this.topLevel.elementAt(i);
            this.paintItem(gfx, node, x, y, phase, store);
            y += this.font.getHeight() + 1;
            indent = this.indentWidth;
            int childX = x + indent;
            // expanded is 1 on an open node; toggleExpanded flips 0 and 1.
            if (node.expanded == 1) {
               y = this.paintChildren(gfx, node, childX, y, phase, store);
            }
         }

      System.gc();
   }

   /**
    * Returns the y after the last child handled. Only chat.ownContact and chat.offlineContact have
    * a group, which is scanned for entries whose parent is parentNode.
    */
   private int paintChildren(OffsetGraphics gfx, RosterNode parentNode, int x, int y, int phase, PairStore store) {
      int rowY = y;
      Vector group = null;
       if (parentNode == this.chat.ownContact) {
         group = this.onlineGroup;
      } else if (parentNode == this.chat.offlineContact) {
         group = this.offlineGroup;
      }

      int i = 0;

      while(true) {
         while(true) {
            if (i >= group.size()) {
               return rowY;
            }

            RosterNode child;
            if ((child = (RosterNode)group.elementAt(i)).parent == parentNode) {
               // stop once the row is well below the visible area
               if (rowY + this.scrollY > this.top + this.viewHeight + this.font.getHeight() * 2) {
                  return rowY;
               }

               // Rows three or more font heights above top are not drawn and get no HitArea, but
               // rowY still advances so later rows keep their positions.
               if (rowY + this.scrollY + this.font.getHeight() * 3 > this.top) {
                  this.paintItem(gfx, child, x, rowY, phase, store);
               }

               rowY += this.font.getHeight() + 1;
               if (child.position == 0 && child.expanded == 1) {
                  rowY = this.paintChildren(gfx, child, x + this.indentWidth, rowY, phase, store);
               }
            }

            ++i;
         }
      }
   }

   private void paintItem(OffsetGraphics gfx, RosterNode node, int x, int y, int phase, PairStore store) {
      gfx.setColor(0);
      int itemWidth = this.font.stringWidth(node.label);
       if (node.position == 0) {
         itemWidth += this.indentWidth;
      }

      if (node.icon != null) {
         itemWidth += node.icon.getWidth();
      }

      int itemIndex = this.items.indexOf(node);
      if (this.needsRecalc && y + this.scrollY + this.font.getHeight() > this.top + 5) {
         this.cursorIndex = itemIndex;
         this.needsRecalc = false;
      }

      if (this.cursorIndex == itemIndex) {
         gfx.setColor(8963327);
         gfx.fillRect(this.left + 3, y, this.width - 5, this.font.getHeight() + 1);
         gfx.setColor(0);
         // Taken before the HitArea is added, so it is this row's position in rows.
         this.selectedPos = this.rows.size();
      }

      this.rows.addElement(new HitArea(x, y, this.font.getHeight() + 1, itemWidth, itemIndex));
      if (node.position == 0) {
          String sign = "+";
         if (node.expanded == 1) {
            sign = " -";
         }

         gfx.drawString(sign, x, y, Graphics.TOP | Graphics.LEFT);
         x += this.indentWidth;
      }

      if (node.icon != null) {
         // When the store has values for the node's key, the icon is drawn only on phase-0 paints,
         // so alternating phases make it flash; otherwise it is always drawn.
         if (node.key != null && store.size() != 0) {
            if (store.valuesOf(node.key) != null) {
               if (phase == 0) {
                  gfx.drawImage(node.icon, x, y, Graphics.TOP | Graphics.LEFT);
               }
            } else {
               gfx.drawImage(node.icon, x, y, Graphics.TOP | Graphics.LEFT);
            }
         } else {
            gfx.drawImage(node.icon, x, y, Graphics.TOP | Graphics.LEFT);
         }

         x += node.icon.getWidth();
      }

      gfx.drawString(node.label, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final void toggleExpanded() {
       RosterNode node;
      if ((node = (RosterNode)this.items.elementAt(this.cursorIndex)).position == 0) {
         node.expanded = node.expanded == 0 ? 1 : 0;
      }
   }

   public final int getItemCount() {
      return this.items.size();
   }

   public final RosterNode findItem(String key) {
      for(int i = 0; i < this.items.size(); ++i) {
          RosterNode node;
         if ((node = (RosterNode)this.items.elementAt(i)).key != null && node.key.equals(key)) {
            return node;
         }
      }

      return null;
   }

   /**
    * Only y is tested: screen y minus scrollY is compared with each row's content y. A hit also
    * moves the cursor; the result is an item index or -1.
    */
   public final int rowAt(int x, int y) {
      int found = -1;
      if (this.rows != null) {
         for(int i = 0; i < this.rows.size(); ++i) {
             HitArea row = (HitArea)this.rows.elementAt(i);
            if (y - this.scrollY >= row.y && y - this.scrollY < row.y + row.height) {
               found = row.index;
               this.cursorIndex = found;
               break;
            }
         }
      }

      return found;
   }

   public final RosterNode getSelectedItem() {
      return this.cursorIndex < this.items.size() ? (RosterNode)this.items.elementAt(this.cursorIndex) : null;
   }

   /**
    * Sets scrollY to (group position + 3) row heights minus row.y, capped at 0. For group position
    * 5, font height 12 and row.y 400, this gives 8 * 13 - 400 = -296, so the row lands at 104.
    */
   private void scrollToRow(Vector group, HitArea row) {
      int rowsBefore = group.indexOf(this.items.elementAt(row.index)) + 3;
      this.scrollY += rowsBefore * (this.font.getHeight() + 1) - this.scrollY - row.y;
      if (this.scrollY > 0) {
         this.scrollY = 0;
      }

   }

   private int indexOfItem(String label, RosterNode parent) {
      for(int i = 0; i < this.items.size(); ++i) {
          RosterNode node;
         if ((node = (RosterNode)this.items.elementAt(i)).label.equals(label) && node.parent == parent) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Returns the row's position only when that row is scrolled above top; a visible or undrawn row
    * gives -1.
    */
   private int rowIndexOf(int index) {
       int found = -1;
      if (this.rows != null) {
         for(int i = 0; i < this.rows.size(); ++i) {
             HitArea row;
            if ((row = (HitArea)this.rows.elementAt(i)).index == index) {
               if (row.y + this.scrollY < this.top) {
                  found = i;
               }
               break;
            }
         }
      }

      return found;
   }

   /**
    * Reorders onlineGroup only, so item indices and cursorIndex stay valid; an unknown key or a
    * node outside that group changes nothing.
    */
   public final void moveToFront(String key) {
       RosterNode node = this.findItem(key);
      if (this.onlineGroup.indexOf(node) > -1) {
         this.onlineGroup.removeElement(node);
         this.onlineGroup.insertElementAt(node, 0);
      }

   }

   /**
    * When the new row lies past viewHeight on screen, the content scrolls up one row height.
    */
   public final void moveDown() {
      if (this.rows.size() > 0 && this.selectedPos < this.rows.size() - 1) {
          HitArea row;
         this.cursorIndex = (row = (HitArea)this.rows.elementAt(++this.selectedPos)).index;
         if (row.y + this.scrollY > this.viewHeight) {
            this.scrollY -= this.font.getHeight() + 1;
         }
      }

   }

   /**
    * cursorIndex and scrollY are kept; the next paint resets scrollY because rows is empty.
    */
   public final void clear() {
      this.selectedPos = 0;
      this.topLevel.removeAllElements();
      this.items.removeAllElements();
      this.rows.removeAllElements();
      this.topLevel.removeAllElements();
      this.onlineGroup.removeAllElements();
      this.offlineGroup.removeAllElements();
      System.gc();
   }

   /**
    * The offline loop runs for any parentNode, and both loops step i back after a removal so the
    * entry shifted into place is checked.
    */
   public final void removeChildren(RosterNode parentNode) {
      int i = 0;
      String prefix = "M";
      if (parentNode.position == 0 && parentNode.equals(this.chat.ownContact)) {
         this.onlineGroup = null;
         this.onlineGroup = new Vector();
      }

      RosterNode node;
      for(i = 0; i < this.offlineGroup.size(); ++i) {
         // offlineGroup entries whose key starts with "M" are removed. Their keys must be non-null.
         if ((node = (RosterNode)this.offlineGroup.elementAt(i)).key.startsWith(prefix)) {
            this.offlineGroup.removeElementAt(i);
            this.items.removeElement(node);
            --i;
         }
      }

      for(i = 0; i < this.items.size(); ++i) {
         // Position-1 children of parentNode are removed from items. onlineGroup is reset only for
         // ownContact.
         if ((node = (RosterNode)this.items.elementAt(i)).position == 1 && node.parent != null && node.parent.equals(parentNode)) {
            this.items.removeElement(node);
            --i;
         }
      }

      System.gc();
   }

   /**
    * A page is viewHeight less one row height, which is 187 pixels for viewHeight 200 and font
    * height 12. Forward paging is clamped as in paint; backward paging stops at 0 and puts the
    * cursor on the first item.
    */
   public final void scrollPage(boolean forward) {
      if (this.rows.size() > 0) {
         this.needsRecalc = true;
          HitArea last;
         if (forward) {
            this.scrollY -= this.viewHeight - (this.font.getHeight() + 1);
            if ((last = (HitArea)this.rows.elementAt(this.rows.size() - 1)).y - this.font.getHeight() + 1 + this.scrollY < this.top) {
               this.scrollY = this.top - last.y + this.font.getHeight() - 1;
            }
         } else {
            this.scrollY += this.viewHeight - (this.font.getHeight() + 1);
            if (this.scrollY > 0) {
               this.scrollY = 0;
               this.cursorIndex = 0;
            }
         }
      }

   }

   public final void setCursorIndex(int newIndex) {
      this.cursorIndex = newIndex;
      if (newIndex == 0) {
         this.scrollY = 0;
      }

   }

   public final void configure(Font fontSource, int topY, int height) {
      this.font = fontSource;
      // Width of the "+" sign plus one pixel, used per indent level and for the expander column.
      this.indentWidth = fontSource.stringWidth("+") + 1;
      this.top = topY;
      this.viewHeight = height;
   }

   /**
    * Needs a painted row at selectedPos. An expanded parent collapses; on a collapsed parent or a
    * child, the node's parent collapses and takes the cursor. If that parent's row is then above
    * top, scrollToRow uses the previously selected row and the group of the node's parent.
    */
   public final void activate() {
       RosterNode node =  (RosterNode)this.items.elementAt(this.cursorIndex);
       HitArea row = (HitArea)this.rows.elementAt(this.selectedPos);
       if (node.position == 0) {
         if (node.expanded == 0) {
            if (node.parent != null) {
               node.parent.expanded = 0;
               this.cursorIndex = this.items.indexOf(node.parent);
            }
         } else {
            node.expanded = 0;
         }
      } else if (node.parent != null) {
         node.parent.expanded = 0;
         this.cursorIndex = this.items.indexOf(node.parent);
      }

      int rowIndex;
      if ((rowIndex = this.rowIndexOf(this.cursorIndex)) != -1) {
         if (node.parent == this.chat.offlineContact) {
            this.scrollToRow(this.offlineGroup, row);
         } else if (node.parent == this.chat.ownContact) {
            this.scrollToRow(this.onlineGroup, row);
         }
      }

   }

   /**
    * Steps back one painted row; when that row sits at or above top, the content scrolls down one
    * row height, never past 0. Exceptions from stepping are swallowed.
    */
   public final void moveUp() {
      if (this.rows.size() > 0 && this.cursorIndex > 0) {
         try {
            HitArea row;
            this.cursorIndex = (row = (HitArea)this.rows.elementAt(--this.selectedPos)).index;
            if (row.y + this.scrollY < this.top + 1) {
               this.scrollY += this.font.getHeight() + 1;
            }

            if (this.scrollY > 0) {
               this.scrollY = 0;
            }
         } catch (Exception ignored) {
         }
      }

   }
}
