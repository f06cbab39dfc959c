import java.util.Hashtable;
import java.util.Vector;

public final class PageData {
   public Hashtable lookup;
   public Hashtable cache;
   public String url;
   public Vector rows;
   public Vector names;
   public Vector entries;
   public int offset;
   public int count;
   public int x;
   public int y;
   public boolean dirty;
   public boolean loaded;
   public Hashtable index;
   public ProfileData source;
   public Vector values;
   public Vector columns;
   public int width;
   public int height;
   public String title;

   /**
    * The tables are cleared before being dropped, so any other holder of them sees them empty.
    */
   public final void reset() {
      if (this.lookup != null) {
         this.lookup.clear();
      }

      if (this.index != null) {
         this.index.clear();
      }

      if (this.cache != null) {
         this.cache.clear();
      }

      this.releaseLists();
      this.cache = null;
      this.index = null;
      this.lookup = null;
      this.source = null;
      this.title = null;
      this.url = null;
   }

   /**
    * Only drops references; nothing is cleared.
    */
   public final void releaseLists() {
      this.names = null;
      this.entries = null;
      this.columns = null;
      this.values = null;
      this.rows = null;
      this.lookup = null;
      this.index = null;
      this.cache = null;
   }
}
