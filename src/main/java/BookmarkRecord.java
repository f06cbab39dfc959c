public final class BookmarkRecord
{
    public String url,
                  label,
                  comment;
    public int    id;

    /**
     * Empty strings and id -1 mark a record that is not yet stored.
     */
    public BookmarkRecord()
    {
        label = (comment = "");
        url = "";
        id = -1;
    }
}
