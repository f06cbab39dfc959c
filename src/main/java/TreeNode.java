public final class TreeNode {
   public int depth;
   public String text;
   public TreeNode parent;
   public int index;

   /**
    * The name argument is not stored.
    */
   public TreeNode(String text, int index, int depth, String name, TreeNode parent) {
      this.text = text;
      this.depth = depth;
      this.index = index;
      this.parent = parent;
   }
}
