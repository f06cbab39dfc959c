/*
 * Shows stored bookmarks and folders as a list and edits them in a record store. Bookmarks come
 * from the store named by AppUtil.regionCodes[1] and the last visited page from regionCodes[0].
 * loadEntries fills entries, refreshList turns the entries of currentFolder into rows, and
 * toEntryIndex maps a selected row back to an entry, allowing for the extra last-visited row that
 * only the root view has. Commands open, create, edit, delete, reorder and move entries, write
 * each change to the store and patch entries and rows in place, so both must keep the same order.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * List of bookmark entries; an entry whose address is empty is a folder named by its label,
 * otherwise address is the target address and folder holds the name of the folder it lives in (""
 * for root).
 */
public final class FavoritesList
extends List
implements CommandListener
{
    /**
     * Each constructor builds all of these, but only some are added to this list; pickOkCommand
     * and cancelCommand go on the picker list, and backCommand, parentCommand and
     * createFolderCommand are swapped by updateCommands.
     */
    private Command backCommand, cancelCommand, pickOkCommand, deleteCommand,
        deleteAllCommand, editCommand, downCommand, moveCommand, upCommand,
        createCommand, createFolderCommand, okCommand, parentCommand,
        syncCommand;
    /**
     * An empty string means the root view; otherwise it holds a folder label. refreshList,
     * toEntryIndex, updateCommands and the up and down bounds all branch on it.
     */
    public String currentFolder = "";

    /**
     * Holds every bookmark and folder from the store, not just the current folder's, so list rows
     * are a filtered view of it. It is null before loading and after reset or delete all.
     */
    private BookmarkRecord[] entries;

    private Display display;
    /**
     * The screen that the back command shows; it is cast to Displayable there.
     */
    private Object returnScreen;
    /**
     * Built on first use by showPicker and reused afterwards; reset drops it so the next move
     * builds a new one.
     */
    private List pickerList;

    /**
     * Set by the move command together with pendingEntry and read by moveEntry once the picker is
     * confirmed; -1 means nothing is pending.
     */
    private int pendingRow;

    /**
     * Read from the regionCodes[0] store; its value is the address opened from root row 0 and its
     * name is appended to that row's text.
     */
    public KeyValue lastVisited = null;

    private int pendingEntry;
    /**
     * initialize loads only while this is 0 and then sets it to 1; sync sets it back to 0 so the
     * next initialize reloads from the store.
     */
    public int loadState;

    private PageCanvas browser;

    /**
     * Loads and shows the list at once with only the OK and back commands; updateCommands is not
     * called here, so no folder commands are added.
     */
    public FavoritesList(PageCanvas browser, Display display)
    {
        super("\u0418\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435", List.IMPLICIT);

        okCommand = new Command("\u041e\u041a", Command.OK, 1);
        backCommand = new Command("\u0412 \u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e", Command.CANCEL, 1);

        createCommand = new Command("\u0421\u043e\u0437\u0434\u0430\u0442\u044c", Command.OK, 2);
        createFolderCommand = new Command("\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043f\u0430\u043f\u043a\u0443", Command.OK, 3);
        editCommand = new Command("\u0420\u0435\u0434\u0430\u043a\u0442\u043e\u0440", Command.OK, 4);
        deleteCommand = new Command("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", Command.OK, 5);
        deleteAllCommand = new Command("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0451", Command.OK, 6);
        upCommand = new Command("\u0412\u0432\u0435\u0440\u0445", Command.OK, 7);
        downCommand = new Command("\u0412\u043d\u0438\u0437", Command.OK, 8);
        moveCommand = new Command("\u041f\u0435\u0440\u0435\u043c\u0435\u0441\u0442\u0438\u0442\u044c", Command.OK, 10);
        pickOkCommand = new Command("\u041e\u041a", Command.OK, 10);
        cancelCommand = new Command("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c", Command.CANCEL, 10);

        syncCommand = new Command("\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f", Command.OK, 11);
        parentCommand = new Command("\u0412\u044b\u0448\u0435", Command.CANCEL, 10);

        pendingEntry = -1;
        pendingRow = -1;
        loadState = 0;

        this.browser = browser;
        this.display = display;
        returnScreen = browser;

        setCommandListener(this);
        // backCommand is replaced before it is added, so this second instance is the one on the
        // list and the one updateCommands later removes by reference.
        backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.CANCEL, 1);

        addCommand(okCommand);
        addCommand(backCommand);

        // Must run before refreshList, which reads entries and lastVisited.
        loadEntries();
        refreshList();
    }

    /**
     * Registers itself with the browser and adds the editing commands; loading waits for
     * initialize, which runs now because loadState was just set to 0.
     */
    public FavoritesList(
        PageCanvas browser, Object returnScreen, Display display, String title)
    {
        super(title, List.IMPLICIT);

        okCommand = new Command("\u041e\u041a", Command.OK, 1);
        backCommand = new Command("\u0412 \u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e", Command.CANCEL, 1);

        createCommand = new Command("\u0421\u043e\u0437\u0434\u0430\u0442\u044c", Command.OK, 2);
        createFolderCommand = new Command("\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043f\u0430\u043f\u043a\u0443", Command.OK, 3);
        editCommand = new Command("\u0420\u0435\u0434\u0430\u043a\u0442\u043e\u0440", Command.OK, 4);
        deleteCommand = new Command("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", Command.OK, 5);
        deleteAllCommand = new Command("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0451", Command.OK, 6);
        upCommand = new Command("\u0412\u0432\u0435\u0440\u0445", Command.OK, 7);
        downCommand = new Command("\u0412\u043d\u0438\u0437", Command.OK, 8);
        moveCommand = new Command("\u041f\u0435\u0440\u0435\u043c\u0435\u0441\u0442\u0438\u0442\u044c", Command.OK, 10);
        pickOkCommand = new Command("\u041e\u041a", Command.OK, 10);
        cancelCommand = new Command("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c", Command.CANCEL, 10);

        syncCommand = new Command("\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f", Command.OK, 11);
        parentCommand = new Command("\u0412\u044b\u0448\u0435", Command.CANCEL, 10);

        pendingEntry = -1;
        pendingRow = -1;
        loadState = 0;

        this.browser = browser;
        browser.setScreen(this);
        this.display = display;
        this.returnScreen = returnScreen;

        setCommandListener(this);

        addCommand(okCommand);
        addCommand(createCommand);
        addCommand(editCommand);
        addCommand(deleteCommand);
        addCommand(deleteAllCommand);
        addCommand(upCommand);
        addCommand(downCommand);
        addCommand(moveCommand);
        addCommand(syncCommand);

        initialize();
    }

    /**
     * Removing first keeps repeated folder changes from stacking copies of a command. Inside a
     * folder only the parent command is offered; at the root, back and create folder are, so
     * folders can only be created from the root view.
     */
    private void updateCommands()
    {
        removeCommand(backCommand);
        removeCommand(createFolderCommand);
        removeCommand(parentCommand);

        if (currentFolder.length() > 0)
        {
            addCommand(parentCommand);
        }
        else
        {
            addCommand(backCommand);
            addCommand(createFolderCommand);
        }
    }

    /**
     * Matches only folder entries (empty address) whose label equals the given text;
     * returns false when nothing is loaded.
     */
    public final boolean containsFavorite(String label)
    {
        int count = 0;

        if (entries != null)
        {
            for (int i = 0; i < entries.length; i++)
            {
                if ( (entries[i].address.equals(""))
                    && (entries[i].label.equals(label)))
                {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Drops cached data only; the visible rows stay until the next refreshList, and loadState is
     * not changed, so initialize reloads only if it is still 0.
     */
    public final void reset()
    {
        pickerList = null;
        entries = null;
    }

    public final void commandAction(Command c, Displayable s)
    {
        if (c == okCommand)
        {
            int row, entry;

            // At the root, row 0 is the last-visited row; it opens lastVisited.value only when
            // that is non-empty, and otherwise the command does nothing.
            if (((row = getSelectedIndex()) == 0) && currentFolder.equals(""))
            {
                if ((lastVisited != null) && (lastVisited.value.length() > 0))
                {
                    browser.openAnchor(lastVisited.value);
                    display.setCurrent(browser);

                    return;
                }
            }
            else if ((entry = toEntryIndex(row)) >= 0)
            {
                // An empty address marks a folder: selecting it enters that folder and rebuilds
                // rows and commands instead of opening a page.
                if (entries[entry].address.equals(""))
                {
                    currentFolder = entries[entry].label;
                    refreshList();
                    updateCommands();

                    return;
                }

                browser.openAnchor(entries[entry].address);
                display.setCurrent(browser);

                return;
            }
        }
        else if (c == createCommand)
        {
            // New bookmarks start in the current folder with a preset address prefix and id -1,
            // where editing passes the stored id.
            display.setCurrent(
                new BookmarkEditForm(
                    display, "\u0423\u0432\u0435\u043b\u0438\u0447\u0438\u0442\u044c \u043a\u043e\u043b\u043b\u0435\u043a\u0446\u0438\u044e", "", "http://www.",
                    currentFolder, this, null, -1));
        }
        else if (c == backCommand)
        {
            System.gc();
            display.setCurrent((Displayable) returnScreen);
        }
        else if (c == parentCommand)
        {
            // Going up always goes back to the root, not to an enclosing folder.
            currentFolder = "";
            refreshList();
            updateCommands();
        }
        else if (c == createFolderCommand)
        {
            // Empty address and empty folder make the new entry a folder that lives at the root.
            display.setCurrent(
                new BookmarkEditForm(
                    display, "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043f\u0430\u043f\u043a\u0443", "", "", "", this, null, -1));
        }
        else if (c == deleteCommand)
        {
            int row = getSelectedIndex();
            int entry;

            if ((entry = toEntryIndex(row)) >= 0)
            {
                // The store record is removed first, then entries is reloaded so its indices match
                // the store again, and only the one row is deleted instead of rebuilding the whole
                // list.
                StoreManager store = new StoreManager(AppUtil.regionCodes[1]);

                store.deleteRecord(entries[entry].id);
                store.close();
                loadEntries();
                delete(row);
            }
        }
        else if (c == deleteAllCommand)
        {
            try
            {
                // Drops the whole bookmark store; a failure, such as a store that does not exist,
                // is ignored and the list is still cleared.
                RecordStore.deleteRecordStore(AppUtil.regionCodes[1]);
            }
            catch (RecordStoreException rse) { }

            AppUtil.clearList(this);
            // With entries null, refreshList shows only the last-visited row of the root.
            entries = null;
            currentFolder = "";
            refreshList();
        }
        else if (c == editCommand)
        {
            int entry;

            // The form gets the entry's label, address and store id so the edit overwrites that
            // record.
            if ((entry = toEntryIndex(getSelectedIndex())) >= 0)
            {
                display.setCurrent(
                    new BookmarkEditForm(
                        display, "\u0420\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0430 \u043a\u043e\u043b\u043b\u0435\u043a\u0446\u0438\u044f", entries[entry].label, entries[entry].address, currentFolder, this, null, entries[entry].id));
            }
        }
        else if (c == upCommand)
        {
            int row = getSelectedIndex();
            int entry = toEntryIndex(row);
            int prevEntry = toEntryIndex(row - 1);

            // At the root, row 0 is the last-visited row, so only rows from 2 up may move up; in a
            // folder any row above 0 may. For example, root row 3 swaps with row 2 and the
            // selection follows to row 2 because dir is 1.
            if (currentFolder.equals(""))
            {
                if (row > 1)
                {
                    swapEntries(row, row - 1, entry, prevEntry, 1);
                }
            }
            else if ((row > 0))
            {
                swapEntries(row, row - 1, entry, prevEntry, 1);
            }
        }
        else if (c == downCommand)
        {
            int row = getSelectedIndex();
            int entry = toEntryIndex(row);
            int nextEntry = toEntryIndex(row + 1);
            // At the root, row 0 cannot move down into the entries and the last row has nothing
            // below it; the lower row is passed first so dir 0 moves the selection down.
            if (currentFolder.equals(""))
            {
                if ((row < (size() - 1)) && (row > 0))
                {
                    swapEntries(row + 1, row, nextEntry, entry, 0);
                }
            }
            else if ((row < (size() - 1)) && (row >= 0))
            {
                swapEntries(row + 1, row, nextEntry, entry, 0);
            }
        }
        else if (c == moveCommand)
        {
            // Only bookmarks can be moved: a folder row or the last-visited row leaves the command
            // without showing the picker.
            pendingRow = getSelectedIndex();
            pendingEntry = toEntryIndex(pendingRow);

            if (pendingEntry < 0)
            {
                return;
            }

            if (!entries[pendingEntry].address.equals(""))
            {
                showPicker();
                display.setCurrent(pickerList);
            }
        }
        else if (c == pickOkCommand)
        {
            // The picker row text is the target folder label, or the root row's fixed text.
            moveEntry(pickerList.getString(pickerList.getSelectedIndex()));
            display.setCurrent(this);
        }
        else if (c == cancelCommand)
        {
            display.setCurrent(this);
        }
        else if (c.getCommandType() == Command.SCREEN)
        {
            // A SCREEN-type command, such as an implicit list's select command, is sent on as OK
            // for this list and as pick OK for the picker.
            if (s == this)
            {
                commandAction(okCommand, this);
            }
            else if (s == pickerList)
            {
                commandAction(pickOkCommand, pickerList);
            }
        }
        else if (c == syncCommand)
        {
            // Replaces the browser's form fields with a single command pair and reloads the form;
            // loadState 0 makes the next initialize reload bookmarks from the store.
            browser.formFields = new KeyValue[1];
            browser.formFields[0] = new KeyValue("command", "getFavoInfo");

            browser.reloadForm();
            MainMenu.loader.buildMenu(AppUtil.shortMenu);

            loadState = 0;
            display.setCurrent(browser);
        }
    }

    /**
     * Rebuilds every row from entries, so it must follow any change to entries or currentFolder.
     */
    private void refreshList()
    {
        AppUtil.clearList(this);

        // The same icon marks folders and the last-visited row; bookmark rows have none.
        Image img = MainMenu.loadIcon("1");

        // the root folder starts with a row for the last visited page
        if (currentFolder.equals(""))
        {
            append(
                "\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0435 \u043f\u043e\u0441\u0435\u0449\u0451\u043d\u043d\u043d\u043e\u0435"
                + ((lastVisited != null) ? ("-" + lastVisited.name) : ""),
                img);
        }

        if (entries != null)
        {
            for (int i = 0; i < entries.length; i++)
            {
                // Shows only entries whose folder equals the current folder; folders get the icon,
                // bookmarks none.
                if (entries[i].folder.equals(currentFolder))
                {
                    append(
                        entries[i].label, (entries[i].address.equals("")) ? img : null);
                }
            }
        }
    }

    /**
     * Writes one KeyValue named favoData into param[paramIndex]; when nothing is loaded the slot
     * is left as it was.
     */
    public final void exportFavorites(KeyValue[] param, int paramIndex)
    {
        if (entries == null)
        {
            return;
        }

        String value = "\u0421\u043e\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u0435 | \u0434\u043e\u043c\u0435\u043d URL`";

        // each entry is written as label|folder|target followed by a backtick
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i] != null)
            {
                value = value + AppUtil.stripPipes(entries[i].label) + "|"
                        + AppUtil.stripPipes(entries[i].folder) + "|"
                        + AppUtil.stripPipes(entries[i].address) + "`";
            }
        }

        param[paramIndex] = new KeyValue("favoData", value);
    }

    /**
     * Opens, reads and closes the bookmark store and then the last-visited store in turn.
     */
    private void loadEntries()
    {
        StoreManager store = new StoreManager(AppUtil.regionCodes[1]);

        entries = store.loadBookmarks();
        store.close();

        store = new StoreManager(AppUtil.regionCodes[0]);
        lastVisited = store.readLastVisited();
        store.close();
    }

    /**
     * Also adds the folder-dependent commands, which the second constructor leaves out.
     */
    public final void initialize()
    {
        if (loadState == 0)
        {
            loadState = 1;
            loadEntries();
            refreshList();
            updateCommands();
        }
    }

    // maps a visible list row to its index in entries, or -1
    private int toEntryIndex(int row)
    {
        int entryIndex, index;

        // The root view's row 0 is the last-visited row, so rows shift down by one; row 0 becomes
        // -1, which matches no entry, and -1 is returned.
        if (currentFolder.equals(""))
        {
            row--;
        }

        entryIndex = 0;
        index = -1;

        if (entries != null)
        {
            for (int i = 0; i < entries.length; i++)
            {
                // At the root every entry with an empty folder counts, folders and root bookmarks
                // alike; inside a folder only bookmarks in that folder count. This follows the row
                // order of refreshList. Example: at the root with entries A (folder ""), B (folder
                // "x"), C (folder ""), row 2 becomes 1, A counts as 0, B is skipped and C returns
                // 2.
                if (currentFolder.equals(""))
                {
                    if (entries[i].folder.equals(""))
                    {
                        if (row == entryIndex)
                        {
                            return i;
                        }

                        entryIndex++;
                    }
                }
                else if (!entries[i].address.equals("") &&
                        entries[i].folder.equals(currentFolder))
                {
                    if (row == entryIndex)
                    {
                        return i;
                    }

                    entryIndex++;
                }
            }

            return index;
        }

        return index;
    }

    /**
     * Swaps label, address and folder between two entries while each keeps its own store id, so
     * the new order survives a reload. row1 and entry1 are the lower row, row2 and entry2 the
     * upper one.
     */
    private void swapEntries(
        int row1, int row2, int entry1, int entry2, int dir)
    {
        int[] id = new int[2];
        String[] name = new String[2];
        String[] address = new String[2];
        String[] folder = new String[2];
        Image[] img = new Image[2];

        id[0] = -1;
        id[1] = -1;

        StoreManager store = new StoreManager(AppUtil.regionCodes[1]);

        id[0] = entries[entry2].id;
        id[1] = entries[entry1].id;
        name[0] = entries[entry2].label;
        name[1] = entries[entry1].label;
        img[0] = getImage(row2);
        img[1] = getImage(row1);
        address[0] = entries[entry2].address;
        address[1] = entries[entry1].address;
        folder[0] = entries[entry2].folder;
        folder[1] = entries[entry1].folder;

        // Each record id gets the other entry's data, and the same swap is then copied into
        // entries so memory matches the store.
        store.writeEntry(id[1], name[0], address[0], folder[0]);
        store.writeEntry(id[0], name[1], address[1], folder[1]);

        entries[entry2].label = name[1];
        entries[entry2].address = address[1];
        entries[entry2].folder = folder[1];
        entries[entry1].label = name[0];
        entries[entry1].address = address[0];
        entries[entry1].folder = folder[0];

        set(row2, name[1], img[1]);
        set(row1, name[0], img[0]);
        // The selection follows the moved item: dir 0 (down) selects the lower row, anything else
        // selects the upper row.
        setSelectedIndex((dir == 0) ? row1 : row2, true);
        store.close();
    }

    /**
     * The first picker row stands for the root folder and is stored as an empty folder name.
     */
    private void moveEntry(String name)
    {
        // The picker's first row stands for the root, stored as an empty folder name.
        if (name.equals("Gen catalog"))
        {
            name = "";
        }

        StoreManager store = new StoreManager(AppUtil.regionCodes[1]);

        try
        {
            // The store is written first; the row is removed only when the folder really changes,
            // since the entry then leaves the current view. Any exception is swallowed and the
            // store is still closed.
            store.writeEntry(
                entries[pendingEntry].id, entries[pendingEntry].label,
                entries[pendingEntry].address, name);

            if (!entries[pendingEntry].folder.equals(name))
            {
                delete(pendingRow);
            }

            entries[pendingEntry].folder = name;
        }
        catch (Exception e) { }

        store.close();
    }

    private void showPicker()
    {
        // The listener is this list, so the picker's OK and cancel come back through
        // commandAction.
        if (pickerList == null)
        {
            pickerList = new List("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435", List.IMPLICIT);
            pickerList.addCommand(pickOkCommand);
            pickerList.addCommand(cancelCommand);
            pickerList.setCommandListener(this);
        }

        AppUtil.clearList(pickerList);

        Image img = MainMenu.loadIcon("1");

        // Rebuilt on every call: first the root row, then one row for each folder entry in store
        // order.
        pickerList.append("Gen catalog", img);

        if (entries != null)
        {
            for (int i = 0; i < entries.length; i++)
            {
                if (entries[i].address.equals(""))
                {
                    pickerList.append(entries[i].label, img);
                }
            }
        }
    }
}
