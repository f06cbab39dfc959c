/*
 * Wraps one record store, opened or created by name in the constructor, and reads and writes
 * several record layouts in it. Named records start with a key string. findRecord scans for a key
 * and leaves the id of the match in currentId, and loadSettings, readString, saveSettings and
 * putString each call it first and then use that id. Settings live in public fields that start
 * with defaults and are read from or written to the "SET" record in one fixed field order. Other
 * methods read or write address entries, bookmarks, raw records and saved pages, and callers
 * release the store with close.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class StoreManager
{
    public boolean smallFont;
    public boolean cookiesEnabled;
    public boolean javaScriptEnabled;
    public int background;
    public boolean fullScreen;
    public boolean panelHidden;
    public boolean passwordEnabled;
    public boolean smallScreenOptimized;
    public boolean shadowConnection;
    public int cacheSize;
    public boolean viaWapGateway;
    /**
     * Id of the record matched by the last findRecord call, or -1 when it found none.
     */
    private int currentId;
    public int maxDownload;
    public int imageMode;
    public long reservedMemory;
    public String password;
    public String proxyHost;
    public String proxyPort;
    private RecordStore store;
    public int scrollBarWidth;
    public int pageLimit;
    public int offset;
    /**
     * Space left in the store, as reported when it was opened.
     */
    public int freeBytes;
    public boolean openProxy;
    public int browserType;

    public StoreManager(String name)
    {
        // Defaults that stay in effect until loadSettings finds a SET record.
        currentId = -1;
        cacheSize = 6;
        smallFont = true;
        viaWapGateway = true;
        openProxy = false;
        proxyHost = "";
        proxyPort = "";
        background = 0xffffff;
        password = "";
        passwordEnabled = false;
        reservedMemory = 8000L;
        smallScreenOptimized = true;
        offset = 0;
        shadowConnection = true;
        pageLimit = 50;
        imageMode = 2;
        cookiesEnabled = true;
        javaScriptEnabled = false;
        panelHidden = false;
        maxDownload = 300;
        browserType = 1;
        scrollBarWidth = 2;
        fullScreen = true;

        try
        {
            // Creates the store if it is absent; auth mode 0 with writable false keeps it private
            // to the MIDlet suite. If opening fails the exception is swallowed and freeBytes stays
            // 0.
            store = RecordStore.openRecordStore(name, true, 0, false);
            freeBytes = store.getSizeAvailable();
            return;
        }
        catch(RecordStoreException recordstoreexception) { }
    }

    /**
     * Errors from closing, including a store that is already closed, are ignored; RMS counts
     * opens, so each open needs its own close.
     */
    public final void close()
    {
        try
        {
            store.closeRecordStore();
            return;
        }
        catch(RecordStoreNotOpenException recordstorenotopenexception) { }
        catch(RecordStoreException recordstoreexception) { }
    }

    /**
     * Invalid ids and other store errors are ignored.
     */
    public final void deleteRecord(int i)
    {
        try
        {
            store.deleteRecord(i);
            return;
        }
        catch(InvalidRecordIDException invalidrecordidexception) { }
        catch(RecordStoreNotOpenException recordstorenotopenexception) { }
        catch(RecordStoreException recordstoreexception) { }
    }

    /**
     * Each record holds name, address and phone as UTF strings; a record that fails to read is
     * skipped, and each entry keeps its record id so saveEntry can overwrite it.
     */
    public final Vector loadEntries()
    {
        AddressEntry entry = null;
        Vector v = new Vector();
        RecordEnumeration renum = null;

        try
        {
            renum = store.enumerateRecords(null, null, false);
        }
        catch(RecordStoreNotOpenException recordstorenotopenexception) { }

        // numRecords is checked on each pass, and nextRecordId advances the enumeration once per
        // pass.
        for(int i = 1; i <= renum.numRecords(); i++)
        {
            entry = null;
            try
            {
                int recordId = renum.nextRecordId();
                byte buf[] = store.getRecord(recordId);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(buf);
                java.io.DataInputStream in = new DataInputStream(byteStream);
                entry = new AddressEntry();
                entry.name = in.readUTF();
                entry.address = in.readUTF();
                entry.phone = in.readUTF();
                entry.recordId = recordId;
                v.addElement(entry);
                in.close();
                byteStream.close();
            }
            catch(Exception e) {}
        }

        return v;
    }

    /**
     * Type 0 collects raw byte arrays and type 1 wraps each record in an InputRecord with its id;
     * any other type yields an empty vector. Records that fail are skipped.
     */
    public final Vector loadRecords(int type)
    {
        Vector v = new Vector();
        RecordEnumeration renum = null;
        Object obj = null;

        try
        {
            renum = store.enumerateRecords(null, null, false);
        }
        catch(RecordStoreNotOpenException recordstorenotopenexception) { }

        for(int i = 1; i <= renum.numRecords(); i++)
        {
            obj = null;
            try
            {
                int recordId = renum.nextRecordId();
                if(type == 0)
                    v.addElement(store.getRecord(recordId));
                else
                    if(type == 1)
                        v.addElement(new InputRecord(recordId, new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)))));
            }
            catch(Exception e) { }
        }

        return v;
    }

    /**
     * Same as loadRecords(0).
     */
    public final Vector loadRawRecords()
    {
        return loadRecords(0);
    }

    /**
     * Each record holds label, address and folder as UTF strings. The result is sorted by record id,
     * and is null when no record could be read.
     */
    public final BookmarkRecord[] loadBookmarks()
    {
        BookmarkRecord bookmark = null;
        Vector v = new Vector();
        RecordEnumeration renum = null;

        try
        {
            renum = store.enumerateRecords(null, null, false);
        }
        catch(RecordStoreNotOpenException recordstorenotopenexception) { }

        for(int i = 1; i <= renum.numRecords(); i++)
        {
            bookmark = null;
            try
            {
                int recordId = renum.nextRecordId();
                byte buf[] = store.getRecord(recordId);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(buf);
                java.io.DataInputStream in = new DataInputStream(byteStream);
                bookmark = new BookmarkRecord();
                bookmark.label = in.readUTF();
                bookmark.address = in.readUTF();
                bookmark.folder = in.readUTF();
                bookmark.id = recordId;
                v.addElement(bookmark);
                in.close();
                byteStream.close();
            }
            catch(Exception e) {}
        }

        // Stays null when nothing was read, and sortBookmarks passes null through.
        BookmarkRecord bookmarks[] = null;
        if(v.size() > 0)
        {
            bookmarks = new BookmarkRecord[v.size()];
            v.copyInto(bookmarks);
        }

        return sortBookmarks(bookmarks);
    }

    /**
     * Each row holds the record id as a string and the record's first UTF string. An exception
     * partway returns the array with the later rows null, and a failed enumeration returns null.
     */
    public final String[][] listRecords()
    {
        Object obj = null;
        String props[][] = null;

        try
        {
            RecordEnumeration renum = store.enumerateRecords(null, null, false);
            // Sized from numRecords before any record is read.
            props = new String[renum.numRecords()][2];

            for(int i = 1; i <= renum.numRecords(); i++)
            {
                int recordId = renum.nextRecordId();
                byte buf[] = store.getRecord(recordId);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(buf);
                java.io.DataInputStream in = new DataInputStream(byteStream);
                props[i - 1][0] = String.valueOf(recordId);
                props[i - 1][1] = in.readUTF();
                byteStream.close();
                in.close();
            }

            return props;
        }
        catch(RecordStoreNotOpenException recordstorenotopenexception) { }
        catch(RecordStoreException recordstoreexception) { }
        catch(IOException ioexception) { }
        catch(Exception e) { }
        return props;
    }

    /**
     * Expects "title|`$url". Because index must be greater than 0, an empty title yields null.
     */
    public final KeyValue readLastVisited()
    {
        KeyValue pair = null;
        String value = readString("RA");
        // Example: "News|`$x" gives index 4, key "News" and value "x".
        int index = value != null ? value.indexOf("|`$") : -1;
        if(index > 0)
        {
            String key = value.substring(0, index);
            String val = value.substring(index + "|`$".length());
            pair = new KeyValue(key, val);
        }
        return pair;
    }

    /**
     * Returns 0 when the store is not open.
     */
    public final int getRecordCount()
    {
        try
        {
            return store.getNumRecords();
        }
        catch(RecordStoreNotOpenException recordstorenotopenexception)
        {
            return 0;
        }
    }

    /**
     * Throws if the id is invalid or the store is not open; Document.loadRecord catches these.
     */
    public final DataInputStream openRecord(int recordId)
        throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException
    {
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
    }

    /**
     * Reads the fields in exactly the order saveSettings writes them; without a SET record the
     * defaults stay. Read errors propagate to the caller.
     */
    public final void loadSettings()
        throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException, IOException
    {
        ByteArrayInputStream byteStream = null;
        DataInputStream di = null;

        if(findRecord("SET") == 1)
        {
            byteStream = null;
            di = null;
            byte buf[] = store.getRecord(currentId);
            byteStream = new ByteArrayInputStream(buf);
            di = new DataInputStream(byteStream);
            // Skips the "SET" key.
            di.readUTF();
            cacheSize = di.readInt();
            smallFont = di.readBoolean();
            imageMode = di.readInt();
            viaWapGateway = di.readBoolean();
            cookiesEnabled = di.readBoolean();
            javaScriptEnabled = di.readBoolean();
            pageLimit = di.readInt();
            panelHidden = di.readBoolean();
            browserType = di.readInt();
            scrollBarWidth = di.readInt();
            password = di.readUTF();
            passwordEnabled = di.readBoolean();
            offset = di.readInt();
            background = di.readInt();
            reservedMemory = di.readLong();
            openProxy = di.readBoolean();
            proxyHost = di.readUTF();
            proxyPort = di.readUTF();
            smallScreenOptimized = di.readBoolean();
            shadowConnection = di.readBoolean();
            maxDownload = di.readInt();
            fullScreen = di.readBoolean();
            byteStream.close();
            di.close();
        }
    }

    /**
     * Returns the second string of the record whose key matches, or null when there is none or
     * reading fails.
     */
    public final String readString(String key)
    {
        String value = null;
        if(findRecord(key) == 1)
        {
            try
            {
                ByteArrayInputStream byteStream = null;
                DataInputStream di = null;
                byte buf[] = store.getRecord(currentId);
                byteStream = new ByteArrayInputStream(buf);
                di = new DataInputStream(byteStream);
                di.readUTF();
                value = di.readUTF();
                di.close();
                byteStream.close();
            }
            catch(Exception e) { }
        }
        return value;
    }

    /**
     * Linear scan that compares each record's first UTF string with name. It returns 1 and sets
     * currentId on the first match, and returns 0 otherwise, including when any exception ends the
     * scan early.
     */
    private int findRecord(String name)
    {
        int recordId = 0;
        RecordEnumeration renum = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream di = null;
        currentId = -1;

        try
        {
            renum = store.enumerateRecords(null, null, false);

            for(int i = 1; i <= renum.numRecords(); i++)
            {
                recordId = renum.nextRecordId();
                byte buf[] = store.getRecord(recordId);
                byteStream = new ByteArrayInputStream(buf);
                di = new DataInputStream(byteStream);
                String recordName = di.readUTF();
                byteStream.close();
                di.close();

                if(name.equals(recordName))
                {
                    currentId = recordId;
                    return 1;
                }
            }

            return 0;
        }
        catch(Exception e) { }
        return 0;
    }

    /**
     * Writes name, address and phone in loadEntries' layout. An id of -1 adds a record and stores
     * its new id in contact; any other id overwrites that record.
     */
    public final void saveEntry(AddressEntry contact)
        throws IOException, InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        out.writeUTF(contact.name);
        out.writeUTF(contact.address);
        out.writeUTF(contact.phone);
        out.flush();
        out.close();
        byteStream.close();
        // Closing a ByteArrayOutputStream has no effect, so its bytes are still available here.
        byte buf[] = byteStream.toByteArray();

        if(contact.recordId != -1)
            store.setRecord(contact.recordId, buf, 0, buf.length);
        else
            contact.recordId = store.addRecord(buf, 0, buf.length);
    }

    /**
     * Adds the records from the last element to the first; a failure on one record is ignored and
     * the loop continues.
     */
    public final void addRecords(Vector records)
    {
        byte buf[] = null;

        for(int i = records.size() - 1; i >= 0; i--)
        {
            buf = (byte[])records.elementAt(i);
            try
            {
                store.addRecord(buf, 0, buf.length);
            }
            catch(Exception e) { }
        }
    }

    /**
     * Writes in loadBookmarks' layout and returns 0 on success or -1 on any failure; the id of a
     * newly added record is not returned.
     */
    public final int writeEntry(int id, String name, String address, String folder)
    {
        int res = -1;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try
        {
            out.writeUTF(name);
            out.writeUTF(address);
            out.writeUTF(folder);
            out.flush();
            byte buf[] = byteStream.toByteArray();
            byteStream.close();
            out.close();
            if(id != -1)
                store.setRecord(id, buf, 0, buf.length);
            else
                store.addRecord(buf, 0, buf.length);
            res = 0;
        }
        catch(Exception e) { }
        return res;
    }

    public final void saveLastVisited(String title, String url)
    {
        // A null or empty url saves nothing; a missing title becomes "Unnamed".
        if(url != null && url.length() > 0)
        {
            if(title == null || title.length() == 0)
                title = "Unnamed";
            // Example: a title of 12 characters is cut to its first 10.
            if(title.length() > 10)
                title = title.substring(0, 10);
            // Stored under key "RA" as title, separator and url, the form readLastVisited splits.
            putString("RA", title + "|`$" + url);
        }
    }

    /**
     * Field order must match loadSettings; only IOException is caught here, so record store errors
     * reach the caller.
     */
    public final void saveSettings()
        throws IOException, InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException
    {
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeUTF("SET");
            out.writeInt(cacheSize);
            out.writeBoolean(smallFont);
            out.writeInt(imageMode);
            out.writeBoolean(viaWapGateway);
            out.writeBoolean(cookiesEnabled);
            out.writeBoolean(javaScriptEnabled);
            out.writeInt(pageLimit);
            out.writeBoolean(panelHidden);
            out.writeInt(browserType);
            out.writeInt(scrollBarWidth);
            out.writeUTF(password);
            out.writeBoolean(passwordEnabled);
            out.writeInt(offset);
            out.writeInt(background);
            out.writeLong(reservedMemory);
            out.writeBoolean(openProxy);
            out.writeUTF(proxyHost);
            out.writeUTF(proxyPort);
            out.writeBoolean(smallScreenOptimized);
            out.writeBoolean(shadowConnection);
            out.writeInt(maxDownload);
            out.writeBoolean(fullScreen);
            out.flush();
            byte buf[] = byteStream.toByteArray();

            // Overwrites the existing SET record or adds the first one.
            if(findRecord("SET") == 1)
                store.setRecord(currentId, buf, 0, buf.length);
            else
                store.addRecord(buf, 0, buf.length);
        }
        catch(IOException ioexception) { }
    }

    /**
     * Stores the key then the value; a null value is stored as "", and recordId -1 adds a new
     * record. Errors are ignored.
     */
    private void writeRecord(String name, String parameter, int recordId)
    {
        if(parameter == null)
            parameter = "";
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream oo = new DataOutputStream(out);
            oo.writeUTF(name);
            oo.writeUTF(parameter);
            oo.flush();
            byte buf[] = out.toByteArray();

            if(recordId != -1)
                store.setRecord(recordId, buf, 0, buf.length);
            else
                store.addRecord(buf, 0, buf.length);
        }
        catch(Exception e) { }
    }

    /**
     * findRecord leaves currentId at the matching record or at -1, so the value either replaces
     * that key's record or is added as a new one.
     */
    public final void putString(String name, String parameter)
    {
        findRecord(name);
        writeRecord(name, parameter, currentId);
    }

    /**
     * Sorts in place by ascending id by exchanging pairs; ids 5, 2, 9 become 2, 5, 9 after one
     * swap at i 0 and j 1. A null array is returned as is.
     */
    private BookmarkRecord[] sortBookmarks(BookmarkRecord[] startItem)
    {
        Object obj = null;

        if(startItem != null)
        {
            for(int i = 0; i < startItem.length; i++)
            {
                for(int j = i + 1; startItem.length - j > 0; j++)
                    if(startItem[i].id > startItem[j].id)
                    {
                        BookmarkRecord swap = startItem[i];
                        startItem[i] = startItem[j];
                        startItem[j] = swap;
                    }
            }
        }
        return startItem;
    }

    /**
     * Stores the stream's current bytes as a new record; Document.save uses this for saved pages.
     */
    public final void addRecord(ByteArrayOutputStream out)
        throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException
    {
        byte buf[] = out.toByteArray();
        store.addRecord(buf, 0, buf.length);
    }
}
