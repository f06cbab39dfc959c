/**
 * Plain holder for one bookmark, which starts with empty strings and id -1.
 */
public final class BookmarkRecord
{
    public String folder,
                  label,
                  address;
    public int    id;

    public BookmarkRecord()
    {
        label = (address = "");
        folder = "";
        id = -1;
    }
}
