/*
 * Saves the current page's layout as one record of a record store and reads it back. save walks
 * items, lays text items and dividers out into rows no wider than viewportWidth, and writes each
 * one as a tagged entry followed by its matching note. It then writes a header (tag 6), ads, links
 * and properties, and ends with a -1 byte; the record starts with a name string. readRecord clears
 * the collections and dispatches on each tag byte to a read method, which appends to items, notes,
 * links, properties or ads, or sets the header fields. Each operation opens a StoreManager and
 * closes it again.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class Document
{
    /**
     * Ad boxes restored from tag 7 entries; save writes them only when this is not null.
     */
    public Vector ads;
    public boolean wideLayout;
    
    /**
     * Laid-out widgets; save writes only the TextItem and Divider entries from it and writes
     * nothing when it is empty.
     */
    public Vector items;
    public int scrollX;
    /**
     * Key-value strings stored as tag 5 entries; readProperty keeps the last value read for a
     * repeated key.
     */
    public Hashtable properties;
    public String pageUrl;
    /**
     * Used only to pad totalHeight by two font heights in save.
     */
    public int fontHeight;
    /**
     * Note items, matched to widgets by their firstIndex when saving.
     */
    public Vector notes;
    public Vector links;
    /**
     * Set to 0 by save before the header is written.
     */
    public int linkIndex;
    /**
     * Recomputed by save from the laid-out rows.
     */
    public int totalHeight;
    public String title;
    /**
     * Vertical offset of the row where the top widget lands during save.
     */
    public int startY;
    private Display display = MainMenu.display;
    /**
     * Row width limit that save uses to decide when to wrap.
     */
    public int viewportWidth;
    /**
     * Before save, the index in items of the top widget; save uses it to find startY and then
     * writes 0.
     */
    public int topIndex;
    /**
     * Counts the notes written during the current save.
     */
    private int noteCount;
    /**
     * Bytes left in the store, refreshed by loadRecordList.
     */
    public int freeSpace;

    /**
     * Reads x, y, width, height and color in the order writeAd writes them after its tag.
     */
    private void readAd(DataInputStream di) throws IOException
    {
        int x = di.readInt();
        int y = di.readInt();
        int width = di.readInt();
        int height = di.readInt();
        int color = di.readInt();
        ads.addElement(new Container(x, y, width, height, color));
    }

    /**
     * The third int is written by writeLinks from the node's order and read back here as depth;
     * the last two constructor arguments are null.
     */
    private void readLink(DataInputStream di) throws IOException
    {
        String text = di.readUTF();
        int index = di.readInt();
        int depth = di.readInt();
        links.addElement(new TreeNode(text, index, depth, null, null));
    }

    /**
     * Reads a divider in writeItem's layout: divider width, stroke style, x, y, then the trailing
     * int that writeItem writes as color, which is read to keep the stream aligned and is not
     * passed on.
     */
    private void readDivider(DataInputStream di) throws IOException
    {
        int divWidth = di.readInt();
        int divStyle = di.readInt();
        int x = di.readInt();
        int y = di.readInt();
        int width = di.readInt();
        items.addElement(new Divider(x, y, divWidth, divStyle));
    }

    /**
     * Field order must match writeNote: index, count, scale, clickable flag, then text.
     */
    private void readNote(DataInputStream di) throws IOException
    {
        int index = di.readInt();
        int count = di.readInt();
        int scale = di.readInt();
        boolean isClickable = di.readBoolean();
        String text = di.readUTF();
        notes.addElement(new ContentItem(text, index, count, scale, isClickable));
    }

    private void readProperty(DataInputStream di) throws IOException
    {
        String key = di.readUTF();
        String value = di.readUTF();
        properties.put(key, value);
    }

    /**
     * Field order must match the tag 6 block in save; a title or url that was null at save comes
     * back as an empty string.
     */
    private void readHeader(DataInputStream di) throws IOException
    {
        title = di.readUTF();
        startY = di.readInt();
        totalHeight = di.readInt();
        scrollX = di.readInt();
        linkIndex = di.readInt();
        topIndex = di.readInt();
        wideLayout = di.readBoolean();
        pageUrl = di.readUTF();
    }

    private void readTextItem(DataInputStream di) throws IOException
    {
        String text = di.readUTF();

        // The three ints are font face, style and size, in the order writeItem writes them.
        Font font = Font.getFont(di.readInt(), di.readInt(), di.readInt());

        int style = di.readInt();
        int x = di.readInt();
        int y = di.readInt();
        int color = di.readInt();
        items.addElement(new TextItem(text, x, y, font, style, color));
    }

    /**
     * Replaces every collection before reading, so a record that fails partway leaves only the
     * entries read so far.
     */
    private void readRecord(DataInputStream di) throws IOException
    {
        items = new Vector();
        links = new Vector();
        notes = new Vector();
        properties = new Hashtable();
        ads = new Vector();
        // Skips the record name that save writes first; listRecords reads the same string as the
        // display name.
        di.readUTF();

        // Each entry starts with a tag byte; -1 marks the end of the record
        int t;
        do
        {
            t = di.readByte();
            // A tag other than 1 to 7 and -1 reads nothing further, and the loop moves on to the
            // next byte.
            if(t == 1)
                readTextItem(di);
            else
                if(t == 2)
                    readDivider(di);
                else
                    if(t == 3)
                        readNote(di);
                    else
                        if(t == 4)
                            readLink(di);
                        else
                            if(t == 5)
                                readProperty(di);
                            else
                                if(t == 6)
                                    readHeader(di);
                                else
                                    if(t == 7)
                                        readAd(di);
        } while(t != -1);
    }

    /**
     * Deletes the whole store of saved pages; any RecordStoreException, for example when the store
     * does not exist or is still open, is ignored.
     */
    public final void deleteStore()
    {
        try
        {
            RecordStore.deleteRecordStore(AppUtil.regionCodes[2]);
        }
        catch(RecordStoreException recordstoreexception) { }
    }

    /**
     * Returns rows of record id and name from the page store, and copies the store's free bytes
     * into freeSpace before closing it.
     */
    public final String[][] loadRecordList()
    {
        StoreManager storemanager = new StoreManager(AppUtil.regionCodes[2]);
        String as[][] = storemanager.listRecords();
        freeSpace = storemanager.freeBytes;
        storemanager.close();
        return as;
    }

    /**
     * Reads record i into this document; any store or read error is swallowed, so the fields keep
     * whatever readRecord had set.
     */
    public final void loadRecord(int i)
    {
        StoreManager storemanager = new StoreManager(AppUtil.regionCodes[2]);

        try
        {
            readRecord(storemanager.openRecord(i));
        }
        catch(RecordStoreNotOpenException recordstorenotopenexception) { }
        catch(InvalidRecordIDException invalidrecordidexception) { }
        catch(RecordStoreException recordstoreexception) { }
        catch(IOException ioexception) { }

        storemanager.close();
    }

    public final void save(String filename)
    {
        // An empty layout writes nothing, not even a record.
        if(items.size() <= 0)
            return;
        int k = 0;
        int currentX = 0;
        int currentY = 0;
        int maxHeight = 0;
        noteCount = 0;

        ByteArrayOutputStream byteS = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteS);

        try
        {
            try
            {
                // An empty name falls back to the title, or to "Unnamed" when the title is null or
                // blank; for example, name "" with title "News" is saved as "News".
                if(filename.equals(""))
                {
                    filename = "Unnamed";
                    if(title != null && !title.trim().equals(""))
                        filename = title;
                }
                dos.writeUTF(filename);

                int objCount = items.size();
                for(int i = 0; i < objCount; i++)
                {
                    // Below 8000 free bytes the loop stops by throwing OutOfMemoryError, which the
                    // catch just below handles, so the bytes written up to then are still stored.
                    if(Runtime.getRuntime().freeMemory() < 8000L)
                        throw new OutOfMemoryError();
                    Widget widget = (Widget)items.elementAt(i);

                    // When the original top widget is reached, topIndex becomes -1, so the next
                    // text item or divider (this one or a later one) records its new index k and
                    // the current row offset in startY.
                    if(topIndex == i)
                        topIndex = -1;
                    if(((widget instanceof TextItem) || (widget instanceof Divider)))
                    {
                        if(topIndex == -1)
                        {
                            topIndex = k;
                            startY = currentY;
                        }
                        // Wrap to a new row when the item does not fit or starts a new line
                        if(currentX + widget.getWidth() > viewportWidth && k != 0 || (widget.x == 2 || widget.x == 0) && k != 0 && !widget.getCaption().equals(""))
                        {
                            // Example: viewportWidth 100, currentX 80 and width 30 give 110 > 100,
                            // so the item starts a new row at x 0.
                            currentX = 0;
                            currentY += maxHeight;
                        }
                        int divWidth = 0;
                        int t = 0;
                        Font f = null;
                        int style = 0;
                        if(widget instanceof Divider)
                        {
                            t = 2;
                            Divider div = (Divider)widget;
                            style = div.strokeStyle;
                            divWidth = div.width;
                        } else
                        {
                            t = 1;
                            TextItem textItem = (TextItem)widget;
                            style = textItem.style;
                            f = textItem.font;
                        }
                        writeItem(dos, currentX, currentY, (byte)t, divWidth, style, widget.getCaption(), f, widget.getColor());
                        currentX += widget.getWidth();
                        // The next wrap moves currentY down by this value, which is the height of
                        // the item just placed.
                        maxHeight = widget.getHeight();

                        // Looks up the note whose firstIndex is the item's position i in items and
                        // writes it with the index k, the item's position among the written
                        // entries.
                        writeNote(dos, i, k);
                        k++;
                    }
                }

                // Example: last row at 120 with font height 5 gives a total height of 130.
                totalHeight = currentY + fontHeight * 2;
                linkIndex = 0;
                topIndex = 0;

                // Header block, tag 6, in readHeader's field order.
                dos.writeByte(6);
                dos.writeUTF(title == null ? "" : title);
                dos.writeInt(startY);
                dos.writeInt(totalHeight);
                dos.writeInt(scrollX);
                dos.writeInt(linkIndex);
                dos.writeInt(topIndex);
                dos.writeBoolean(wideLayout);
                dos.writeUTF(pageUrl == null ? "" : pageUrl);

                writeAds(dos);
                writeLinks(dos, links);
                writeProperties(dos, properties);

                // End marker that stops readRecord's loop.
                dos.writeByte(-1);
            }
            catch(OutOfMemoryError noProps) { }
            // Also reached after the memory check has cut the stream short.
            StoreManager storemanager = new StoreManager(AppUtil.regionCodes[2]);
            try
            {
                storemanager.addRecord(byteS);
                dos.close();
                storemanager.close();
            }
            catch(RecordStoreNotOpenException _ex) { }
            catch(RecordStoreFullException e)
            {
                // Store full: shows an info alert with a fixed message.
                AppUtil.showInfoAlert(display, "\u041F\u0430\u043C\u044F\u0442\u044C \u043F\u0435\u0440\u0435\u043F\u043E\u043B\u043D\u0435\u043D\u0430!", null);
            }
            catch(InvalidRecordIDException _ex) { }
            catch(RecordStoreException _ex) { }
            finally
            {
                // close runs here again after the success path; StoreManager.close ignores RMS
                // errors.
                storemanager.close();
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }
          catch(OutOfMemoryError oome) { }

        // Requests a collection of the buffers built for this save.
        System.gc();
    }

    /**
     * Writes a tag followed by the five values that readAd reads.
     */
    private void writeAd(DataOutputStream dos, int x, int y, int width, int h, int color) throws IOException
    {
        dos.writeInt(7);
        dos.writeInt(x);
        dos.writeInt(y);
        dos.writeInt(width);
        dos.writeInt(h);
        dos.writeInt(color);
    }

    /**
     * Writes nothing when ads is null.
     */
    private void writeAds(DataOutputStream out) throws IOException
    {
        if(ads != null)
        {
            for(int i = 0; i < ads.size(); i++)
            {
                Widget ad = (Widget)ads.elementAt(i);
                writeAd(out, ad.x, ad.y, ad.getWidth(), ad.getHeight(), ad.getColor());
            }

        }
    }

    /**
     * Writes one tag 4 entry per TreeNode: text, index, then order.
     */
    private void writeLinks(DataOutputStream out, Vector linkNotes) throws IOException
    {
        for(int i = 0; i < linkNotes.size(); i++)
        {
            TreeNode linkNote = (TreeNode)linkNotes.elementAt(i);
            out.writeByte(4);
            out.writeUTF(linkNote.text);
            out.writeInt(linkNote.index);
            out.writeInt(linkNote.order);
        }
    }

    /**
     * Writes only the first note whose firstIndex equals eidx, using the renumbered index idx.
     */
    private void writeNote(DataOutputStream out, int eidx, int idx) throws IOException
    {
        for(int i = 0; i < notes.size(); i++)
        {
            BaseItem baseitem = (BaseItem)notes.elementAt(i);
            if(baseitem instanceof ContentItem)
            {
                ContentItem contentitem = (ContentItem)baseitem;
                if(contentitem.firstIndex != eidx)
                    continue;
                out.writeByte(3);
                out.writeInt(idx);
                out.writeInt(contentitem.widgetCount);
                out.writeInt(contentitem.scale);
                out.writeBoolean(contentitem.isClickable);
                out.writeUTF(contentitem.text);
                // Tallies the notes written during this save.
                noteCount++;
                break;
            }
        }
    }

    /**
     * Writes one tag 5 entry per key; keys and values are cast to String.
     */
    private void writeProperties(DataOutputStream out, Hashtable props) throws IOException
    {
        for(Enumeration e = props.keys(); e.hasMoreElements();)
        {
            out.writeByte(5);
            String s = (String)e.nextElement();
            out.writeUTF(s);
            out.writeUTF((String)props.get(s));
        }
    }

    /**
     * Text items carry caption and font. Dividers carry their width in their place. Both
     * then end with style, x, y and color.
     */
    private void writeItem(DataOutputStream out, int x, int y, byte type, int divWidth, int style, String caption, Font font, int color) throws IOException
    {
        out.writeByte(type);
        if(type == 1)
        {
            out.writeUTF(caption);
            out.writeInt(font.getFace());
            out.writeInt(font.getStyle());
            out.writeInt(font.getSize());
        } else
        {
            out.writeInt(divWidth);
        }
        out.writeInt(style);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(color);
    }
}
