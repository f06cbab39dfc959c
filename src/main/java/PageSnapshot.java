/*
 * Holds a page's state as public fields that other classes set and read: its items, forms, links,
 * images, anchors, properties, commands, backgrounds, title, request, scroll and link positions,
 * and layout size. dispose empties the three hashtables and then nulls every object field, partly
 * through release. Calling release alone nulls the collections without clearing them, so another
 * holder of the same table keeps its entries.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class PageSnapshot {
   public Hashtable anchors;
   public Hashtable images;
   public String url;
   public Vector items;
   public Vector forms;
   public Vector links;
   public int topIndex;
   public int linkIndex;
   public int scrollX;
   public int scrollY;
   public boolean wideLayout;
   public boolean skipCache;
   public Hashtable properties;
   public PageRequest request;
   public Vector commands;
   public Vector backgrounds;
   public int contentWidth;
   public int contentHeight;
   public String title;

   /**
    * Clearing empties tables that other references to the same Hashtable still see; nulling alone
    * would only drop this object's reference.
    */
   public final void dispose() {
      if (this.anchors != null) {
         this.anchors.clear();
      }

      if (this.properties != null) {
         this.properties.clear();
      }

      if (this.images != null) {
         this.images.clear();
      }

      this.release();
      this.images = null;
      this.properties = null;
      this.anchors = null;
      this.request = null;
      this.title = null;
      this.url = null;
   }

   /**
    * Leaves url, title, request and the scroll, index and size fields in place, so the snapshot
    * still names its page after its contents are dropped.
    */
   public final void release() {
      this.forms = null;
      this.links = null;
      this.backgrounds = null;
      this.commands = null;
      this.items = null;
      this.anchors = null;
      this.properties = null;
      this.images = null;
   }
}
