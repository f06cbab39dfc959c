/**
 * Holds text, index, order and parent; the name argument is not stored.
 */
public final class TreeNode {
   public int order;
   public String text;
   public TreeNode parent;
   public int index;

   public TreeNode(String text, int index, int order, String name, TreeNode parent) {
      this.text = text;
      this.order = order;
      this.index = index;
      this.parent = parent;
   }
}
