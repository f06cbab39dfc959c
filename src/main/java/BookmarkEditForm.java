/*
 * Edits a bookmark record in a form with a name field and, for addresses other than local ones, an
 * address field. The constructor picks a mode: when both folder and address arrive empty it is
 * mode 1, which asks only for a title, and otherwise it is mode 0, which asks for a name and an
 * address. Copy and paste on the fields go through the item listener, while Save and Back go
 * through the form listener. Save checks the trimmed fields and writes the record through
 * StoreManager under recordId. It then hands the display back to the page canvas if one was given,
 * or else to the reloaded favorites list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class BookmarkEditForm extends Form implements CommandListener, ItemCommandListener {
    private TextField nameField;
    private TextField addressField;
    /**
     * All four commands have type OK, so the item handler tells them apart by priority: 1 is save,
     * 2 is back, 3 is paste and 4 is copy.
     */
    private Command   saveCommand,
                      backCommand,
                      copyCommand,
                      pasteCommand;
    private Display   display;
    private String    address,
                      name,
                      folder;
    private PageCanvas returnContext;
    private FavoritesList listScreen;
    /**
     * mode is 1 when folder and address both arrive empty, and 0 otherwise; recordId is passed
     * unchanged to writeEntry.
     */
    private int mode,
                recordId;
    
    public BookmarkEditForm(Display display, String formTitle, String name, String address, String folder, FavoritesList listScreen, PageCanvas returnContext, int recordId) {
        super(formTitle);
        this.backCommand =   new Command("Назад", Command.OK, 2);
        this.saveCommand =   new Command("Сохранить", Command.OK, 1);
        this.copyCommand =   new Command("Копировать", Command.OK, 4);
        this.pasteCommand =  new Command("Вставить", Command.OK, 3);
        String nameLabel =   "Имя";
        this.display =       display;
        this.returnContext = returnContext;
        this.recordId =      recordId;
        if (name == null) {
            name = "";
        }
        // A name longer than 20 characters is cut to its first 19, so a 25-character name keeps
        // 19; the field itself accepts up to 22.
        if (name.length() > 20) {
            name = name.substring(0, 19);
        }
        this.name = name;
        if (address == null) {
            address = "";
        }
        // folder must be non-null here, since equals is called on it; mode 1 also relabels the
        // name field.
        if (folder.equals("") && address.equals("")) {
            this.mode = 1;
            nameLabel = "Название";
        } else {
            this.mode = 0;
        }
        this.nameField = new TextField(nameLabel, "", 22, TextField.ANY);
        this.addressField = new TextField("Адрес", "", 512, TextField.URL);
        this.address = address;
        this.folder = folder;
        this.listScreen = listScreen;
        append(nameField);
        nameField.setString(name);
        // Local network and internal addresses keep the address field hidden
        int localIndex = address.indexOf("http://192.168.");
        if (localIndex < 0) {
            localIndex = address.indexOf("//sh:");
        }
        // In mode 0 the address field is appended only when the address is not a local or
        // internal one. Otherwise it stays off the form but still holds the address, so saving
        // writes it back unchanged.
        if (mode == 0) {
            if (localIndex == -1) {
                append(addressField);
                addressField.addCommand(this.copyCommand);
                addressField.addCommand(this.pasteCommand);
                addressField.setItemCommandListener(this);
            }
            addressField.setString(address);
        }
        addCommand(this.saveCommand);
        addCommand(this.backCommand);
        // The name field gets copy and paste in both modes, but the address field gets them only
        // when it is shown.
        nameField.addCommand(this.copyCommand);
        nameField.addCommand(this.pasteCommand);
        nameField.setItemCommandListener(this);
        setCommandListener(this);
    }
    
    public final void commandAction(Command command, Item item) {
        // Only the two text fields register this listener, so the cast holds for every item that
        // reaches here.
        TextField activeField = (TextField)item;
        if (command.getPriority() == 3) { // Paste
            // The paste screen gets this form to return to and the field to fill, and it starts at
            // the clipboard's last index.
            CopyTableScreen pasteSelectionScreen = new CopyTableScreen(
                    ClipboardStore.lastIndex, this.display, this, activeField, null);
            this.display.setCurrent(pasteSelectionScreen);
            return;
        }
        if (command.getPriority() == 4) { // Copy
            MainMenu.clipboard.showCopyResult(activeField.getString().trim(), display, null);
        }
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        // Back drops the edits and prefers the page canvas that opened the form over the list.
        if (command == this.backCommand) {
            if (this.returnContext != null) {
                this.display.setCurrent(this.returnContext);
                return;
            }
            this.display.setCurrent(this.listScreen);
            return;
        }
        if (command == this.saveCommand) {
            try {
                // The store is opened before the checks, and a failed check returns without
                // writing.
                StoreManager buffer = new StoreManager(AppUtil.regionCodes[1]);
                  this.name =    this.nameField.getString().trim();
                  this.address = this.addressField.getString().trim();
                // In mode 1 the address field was never filled, so only the name is checked, and
                // it must not match an existing favorite; mode 0 needs both a name and an address.
                if (mode == 1) {
                    if (this.name.equals("")) {
                        AppUtil.showInfoAlert(display, "Контент по воздуху!", this);
                        return;
                    }
                    if (listScreen.containsFavorite(name)) {
                        AppUtil.showInfoAlert(display, "Уже есть такое имя!", this);
                        return;
                    }
                } else {
                    if (this.name.equals("")) {
                        AppUtil.showInfoAlert(display, "Имя пустое!", this);
                        return;
                    }
                    if (this.address.equals("")) {
                        AppUtil.showInfoAlert(display, "По воздуху!", this);
                        return;
                    }
                }
                try {
                    // After a write the form returns to the page it came from, or else reloads the
                    // list with loadState reset to 0. A failure is shown over the form.
                    buffer.writeEntry(recordId, name, address, folder);
                    buffer.close();
                    System.gc();
                    if (returnContext != null) {
                        display.setCurrent(returnContext);
                    } else {
                        listScreen.loadState = 0;
                        listScreen.initialize();
                        display.setCurrent(listScreen);
                    }
                }
                catch (Exception e) {
                    AppUtil.showInfoAlert(display, "Сбой:" + e.getMessage(), this);
                }
            }
            catch (OutOfMemoryError ignored) { }
        }
    }
}
