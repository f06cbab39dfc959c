/**
 * Plain data holder for a page request; it has no behaviour of its own.
 */
public final class PageRequest
{
  /**
   * Every field starts as null or false, and nothing in this class sets them.
   */
  public KeyValue[] params;
  public boolean fromLink,
                 cacheable;
  public String url,
                method,
                postData,
                contentType,
                name;
}
