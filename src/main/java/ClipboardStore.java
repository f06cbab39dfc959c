/*
 * Keeps text snippets in a record store and builds the list the user picks them from. storeText
 * writes each snippet as a type byte and a short label, then a second type byte and the full text,
 * and showCopyResult reports the outcome in an alert. fillList with reload loads the records into
 * the records vector and rebuilds indexMap, which maps each list row to a position in records.
 * deleteRecord, deleteRecords and readEntry look rows up through that map, so fillList must have
 * run since the last release. Values read from a record's stream are cached on the record, so
 * repeated calls do not read it further.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public final class ClipboardStore {
    public static int lastIndex = 0;
    /**
     * Page code that fillList treats as "list every record" and deleteRecords treats as "drop the
     * whole store".
     */
    public static int deleteAllCode = 3;
    private Vector records = null;
    // Maps list positions to indices in records
    private Hashtable indexMap = null;

    /**
     * Drops the cached records, their streams and the row map. Afterwards, every operation except
     * deleting all needs fillList(..., true) first, because each one dereferences indexMap and
     * records.
     */
    public final void release() {
        this.indexMap = null;
        if (this.records != null) {
            for (int i = 0; i < this.records.size(); ++i) {
                final InputRecord r = (InputRecord)this.records.elementAt(i);
                r.name = null;
                r.stream = null;
            }
        }
        this.records = null;
        System.gc();
    }

    /**
     * Text that is not a String leaves stat at -2. storeText returns 0 on success, -1 when the
     * store is full and -3 when writing fails. Any nonzero status replaces the message, and the
     * alert returns to returnTo.
     */
    public final void showCopyResult(final Object text, final Display display, final Object returnTo) {
        String msg = "";
        int stat = -2;
        if (text instanceof String) {
            stat = this.storeText((String)text);
            msg = "\u041a\u043e\u043F\u0438\u0440\u043E\u0432\u0430\u0442\u044C \u0442\u0435\u043A\u0441\u0442";
        }
        if (stat != 0) {
            if (stat == -1) {
                msg = "\u0411\u0443\u0444\u0435\u0440 \u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043D\u0438\u044f \u043f\u0435\u0440\u0435\u043f\u043e\u043b\u043d\u0435\u043d! \u041e\u0447\u0438\u0441\u0442\u0438\u0442\u0435 \u0435\u0433\u043E.";
            }
            else if (stat == -2) {
                msg = "\u041d\u0435\u0442 \u0434\u0430\u043D\u043D\u044B\u0445 \u0434\u043B\u044F \u043A\u043E\u043F\u0438\u0440\u043E\u0432\u0430\u043D\u0438\u044F!";
            }
            else {
                msg = "\u041D\u0435 \u0441\u043A\u043E\u043F\u0438\u0440\u043E\u0432\u0430\u043D\u043E!";
            }
        }
        AppUtil.showInfoAlert(display, msg, (Displayable)returnTo);
    }

    /**
     * index is a list row, translated to a records position through indexMap. The record is
     * removed from the store by its recordId first and then from the vector.
     */
    public final void deleteRecord(final int index) {
        final int subIndex = (Integer)this.indexMap.get(new Integer(index));
        final InputRecord record = (InputRecord)this.records.elementAt(subIndex);
        final StoreManager sm = new StoreManager(AppUtil.regionCodes[4]);
        sm.deleteRecord(record.recordId);
        sm.close();
        this.records.removeElementAt(subIndex);
    }

    public final void deleteRecords(final int pageCode) {
        // Deleting the whole store ignores any exception, for example when the store does not
        // exist.
        if (pageCode == ClipboardStore.deleteAllCode) {
            try {
                RecordStore.deleteRecordStore(AppUtil.regionCodes[4]);
            }
            catch (Exception ex) {}
            return;
        }
        if (this.indexMap.size() <= 0) {
            return;
        }
        final Enumeration keys = this.indexMap.keys();
        if (keys == null) {
            return;
        }
        // Each row listed by the last fillList is removed from the store by recordId. The records
        // vector itself is not changed here.
        final StoreManager sm = new StoreManager(AppUtil.regionCodes[4]);
        while (keys.hasMoreElements()) {
            // The keys of indexMap are list rows; their values are positions in records.
            final int index = (Integer)this.indexMap.get(keys.nextElement());
            final InputRecord record = (InputRecord)this.records.elementAt(index);
            sm.deleteRecord(record.recordId);
        }
        sm.close();
    }

    /**
     * With reload the records are read again from the store; without it the loaded records and
     * their cached labels are listed.
     */
    public final void fillList(final int requestedPageCode, final List list, boolean reload) {
        // release runs first, so the old streams are dropped before loadRecords replaces the
        // vector.
        if (reload) {
            this.release();
            final StoreManager sm = new StoreManager(AppUtil.regionCodes[4]);
            this.records = sm.loadRecords(1);
            sm.close();
        }
        int index = 0;
        if (this.records != null) {
            // Rows are numbered from 0 in append order, so index counts only records that pass the
            // page filter. Example: with types 0, 1, 0 and requested code 0, rows 0 and 1 map to
            // positions 0 and 2.
            this.indexMap = new Hashtable();
            for (int i = 0; i < this.records.size(); ++i) {
                final InputRecord record = (InputRecord)this.records.elementAt(i);
                // A read failure skips the record. It gets neither a row nor a map entry, because
                // put runs only after the reads.
                try {
                    int v = record.entryType;
                    // Records whose type is not 0 keep this default label.
                    String value = "\u041A\u0430\u0440\u0442\u0438\u043D\u043A\u0430";
                    // Page code 3 lists every record regardless of type. Other codes list only
                    // records whose type byte equals the code.
                    if (requestedPageCode == 3) {
                        if (reload) {
                            // On reload the stream is read once, and the type byte and label are
                            // cached in entryType and value, so later calls without reload do not read
                            // the stream again.
                            v = record.stream.readByte();
                            record.entryType = v;
                        }
                        if (v == 0) {
                            if (reload) {
                                value = "\u042F\u0437\u044B\u043A:" + record.stream.readUTF();
                                record.value = value;
                            }
                            else {
                                value = record.value;
                            }
                        }
                        this.indexMap.put(new Integer(index++), new Integer(i));
                        if (list != null) {
                            list.append(value, null);
                        }
                    }
                    else {
                        if (reload) {
                            v = record.stream.readByte();
                            record.entryType = v;
                        }
                        if (v == requestedPageCode) {
                            if (requestedPageCode == 0) {
                                if (reload) {
                                    value = "\u042F\u0437\u044B\u043A:" + record.stream.readUTF();
                                    record.value = value;
                                }
                                else {
                                    value = record.value;
                                }
                            }
                            this.indexMap.put(new Integer(index++), new Integer(i));
                            if (list != null) {
                                list.append(value, null);
                            }
                        }
                    }
                }
                catch (IOException ex) {}
            }
        }
    }

    /**
     * The first call on a record reads its type byte and text from the stream; later calls return
     * the cached name, because entryRead is set to 1 even when the read fails.
     */
    public final Object readEntry(final int itemPos, final int pageCode) {
        // itemPos is a list row. The result is null for records whose type is not 0, or when the
        // read fails.
        final int index = (Integer)this.indexMap.get(new Integer(itemPos));
        final InputRecord record = (InputRecord)this.records.elementAt(index);
        String res = null;
        try {
            int v;
            if (record.entryRead == 0) {
                // If fillList reloaded this record, the first type byte and label are already
                // consumed. With the layout storeText writes, this readByte then gets the second
                // type byte, and the readUTF below gets the full text.
                v = record.stream.readByte();
                record.entryType = v;
            }
            else {
                v = record.entryType;
            }
            if (v == 0) {
                if (record.entryRead == 0) {
                    res = record.stream.readUTF();
                    record.name = res;
                }
                else {
                    res = record.name;
                }
            }
            record.entryRead = 1;
        }
        catch (IOException ex) {}
        return res;
    }

    private int storeText(final String txtData) {
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(byteStream);
        final StoreManager sm = new StoreManager(AppUtil.regionCodes[4]);
        int stat = 0;
        // The store refuses only when more than 20 records exist, so a store holding exactly 20
        // still accepts a 21st.
        if (sm.getRecordCount() > 20) {
            stat = -1;
        }
        else {
            try {
                if (txtData != null) {
                    dos.writeByte(0);
                    // Labels longer than 20 characters are cut to their first 19. A 25-character
                    // text stores characters 0 to 18 as its label, while a 20-character text is
                    // stored whole.
                    if (txtData.length() > 20) {
                        dos.writeUTF(txtData.substring(0, 19));
                    }
                    else {
                        dos.writeUTF(txtData);
                    }
                    // The second type byte and the full text follow the label.
                    dos.writeByte(0);
                    dos.writeUTF(txtData);
                    sm.addRecord(byteStream);
                }
            }
            catch (Exception ex) {
                // Any failure while encoding or adding becomes status -3, which showCopyResult
                // reports with its generic failure message.
                stat = -3;
            }
        }
        // The manager is closed on every path, including the full-store case.
        sm.close();
        return stat;
    }

}
