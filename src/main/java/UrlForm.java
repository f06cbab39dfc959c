/*
 * A form for entering or inspecting addresses that keeps a history of recently opened URLs,
 * persisted through StoreManager under one key. Both constructors call initForm, which loads the
 * history into a popup ChoiceGroup newest first after a blank first entry and registers this
 * object for form commands, item commands and item changes. Picking a history entry copies it into
 * the address field. OK sends the address through openUrl, which updates and saves the history and
 * then shows the browser. Copy, paste and clear act on the focused field through item commands, or
 * on the address field through form commands told apart by priority.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class UrlForm extends Form implements CommandListener, ItemStateListener, ItemCommandListener {
    private Display display;
    private Object parent;
    private PageCanvas browser;
    private TextField urlField;
    private TextField photoField;
    private TextField linkField;
    private String initialUrl;
    private Vector history;
    /**
     * backCommand and pickUrlCommand have the same OK type as okCommand, so both commandAction
     * methods tell them apart by identity, not by type.
     */
    private Command backCommand = new Command("Назад", Command.OK, 2);
    private Command pickUrlCommand = new Command("Выбрать URL", Command.OK, 2);
    private Command copyCommand;
    private Command pasteCommand;
    private Command okCommand = new Command("ОК", Command.OK, 1);
    private Command clearCommand;
    /**
     * Index 0 is a blank entry, so no history URL starts out selected.
     */
    private ChoiceGroup historyGroup = new ChoiceGroup("История", ChoiceGroup.POPUP);

    /**
     * Page-info variant: each non-null value gets its own editable field with copy, paste, OK and
     * clear commands. A null pageUrl leaves the address field off the form.
     */
    public UrlForm(PageCanvas page, String title, String pageUrl, String photoUrl, String linkUrl, Display display) {
        super(title);
        this.urlField = new TextField("Адрес", "http://www.", 512, TextField.URL);
        this.copyCommand = new Command("Копировать", Command.HELP, 3);
        this.pasteCommand = new Command("Вставить", Command.HELP, 2);
        this.clearCommand = new Command("Очистить", Command.HELP, 4);
        this.parent = page;
        if (pageUrl != null) {
            this.urlField.addCommand(this.copyCommand);
            this.urlField.addCommand(this.pasteCommand);
            this.urlField.addCommand(this.clearCommand);
            this.urlField.setLabel("Текущий URL");
            this.urlField.addCommand(this.okCommand);
            this.urlField.setItemCommandListener(this);
            append(this.urlField);
        }
        if (photoUrl != null) {
            this.photoField = new TextField("Photo URL", "", 512, TextField.URL);
            this.photoField.addCommand(this.copyCommand);
            this.photoField.addCommand(this.pasteCommand);
            this.photoField.addCommand(this.okCommand);
            this.photoField.addCommand(this.clearCommand);
            this.photoField.setItemCommandListener(this);
            this.photoField.setString(photoUrl);
            append(this.photoField);
        }
        if (linkUrl != null) {
            this.linkField = new TextField("Ссылка на URL", "", 512, TextField.URL);
            this.linkField.addCommand(this.copyCommand);
            this.linkField.addCommand(this.pasteCommand);
            this.linkField.addCommand(this.okCommand);
            this.linkField.addCommand(this.clearCommand);
            this.linkField.setItemCommandListener(this);
            this.linkField.setString(linkUrl);
            append(this.linkField);
        }
        // initForm fills the address field with pageUrl and registers the listeners; the history
        // group is appended after all fields, so it comes last.
        initForm(page, pageUrl, display);
        append(this.historyGroup);
    }

    /**
     * Address-entry variant: the form itself carries OK, copy, paste and clear, all acting on the
     * address field. A non-null url also makes openUrl call browser.load instead of openAnchor.
     */
    public UrlForm(PageCanvas page, String title, String url, Object parent, Display display) {
        super(title);
        this.urlField = new TextField("Адрес", "http://www.", 512, TextField.URL);
        this.copyCommand = new Command("Копировать", Command.HELP, 3);
        this.pasteCommand = new Command("Вставить", Command.HELP, 2);
        this.clearCommand = new Command("Очистить", Command.HELP, 4);
        this.parent = parent;
        initForm(page, url, display);
        append(this.urlField);
        this.initialUrl = url;
        addCommand(this.okCommand);
        addCommand(this.copyCommand);
        addCommand(this.pasteCommand);
        addCommand(this.clearCommand);
        // When the parent is not a PageCanvas, the browser's screen is set to null.
        if (!(parent instanceof PageCanvas)) {
            this.browser.setScreen(null);
        }
        append(this.historyGroup);
    }

    /**
     * Item commands act on the field that issued them; field stays null for the history group,
     * which has only pickUrlCommand.
     */
    public final void commandAction(Command command, Item item) {
        TextField field = null;
        if (item instanceof TextField) {
            field = (TextField) item;
        }
        if (command == this.copyCommand) {
            MainMenu.clipboard.showCopyResult(field.getString().trim(), this.display, null);
        } else if (command == this.okCommand) {
            openUrl(field.getString().trim());
        } else if (command == this.pasteCommand) {
            this.display.setCurrent(new CopyTableScreen(ClipboardStore.lastIndex, this.display, this, field, null));
        } else if (command == this.pickUrlCommand) {
            // Treats the picked entry like a selection change, so it is copied into the address
            // field.
            itemStateChanged(this.historyGroup);
        } else if (command == this.clearCommand) {
            field.setString("");
        }
    }

    /**
     * Form-level copy, paste and clear all have type HELP and are told apart by priority: 2
     * pastes, 3 copies, and any other value (4) clears.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            openUrl(this.urlField.getString().trim());
        } else if (command == this.backCommand) {
            System.gc();
            // Back returns to the parent given to the constructor, which is cast to Displayable
            // here.
            this.display.setCurrent((Displayable) this.parent);
        } else if (command.getCommandType() == Command.HELP) {
            if (command.getPriority() == 2) {
                this.display.setCurrent(new CopyTableScreen(ClipboardStore.lastIndex, this.display, this, this.urlField, null));
            } else if (command.getPriority() == 3) {
                MainMenu.clipboard.showCopyResult(this.urlField.getString().trim(), this.display, null);
            } else {
                this.urlField.setString("");
            }
        }
    }

    private void loadHistory() {
        StoreManager store = new StoreManager(AppUtil.regionCodes[0]);
        String stored = store.readString("ru");
        store.close();
        this.history = new Vector();
        if (stored != null) {
            // entries are stored one after another, each ending with a backtick
            while (true) {
                // The stored text "a`b`" yields a and b; an empty piece between adjacent backticks
                // is skipped, and text after the last backtick is ignored.
                int pos = stored.indexOf("`");
                if (pos >= 0) {
                    String url = AppUtil.safeSubstring(stored, 0, pos);
                    if (url != null && url.length() > 0) {
                        this.history.addElement(url);
                    }
                    stored = AppUtil.safeSubstring(stored, pos + 1, stored.length());
                } else {
                    break;
                }
            }
        }
        System.gc();
    }

    private void openUrl(String url) {
        // Blank input shows an alert and leaves the history untouched.
        if (url.trim().length() > 0) {
            // The oldest entry is dropped when ten are stored, before any duplicate is removed. So
            // with ten entries, repeating a newer one removes both and the list ends at nine after
            // the re-add.
            if (this.history.size() >= 10) {
                this.history.removeElementAt(0);
            }
            int i = 0;
            while (i < this.history.size()) {
                if (url.equals(this.history.elementAt(i))) {
                    this.history.removeElementAt(i);
                    break;
                }
                i++;
            }
            // The URL is appended at the end, so the newest entry is last in storage and first in
            // the popup.
            this.history.addElement(url);
            saveHistory();
            // initialUrl is non-null only when the address-entry constructor received a url.
            if (this.initialUrl != null) {
                this.browser.load(url, null, null, null, null, false, true, true, false, false);
            } else {
                this.browser.openAnchor(url);
            }
            this.display.setCurrent(this.browser);
            return;
        }
        AppUtil.showInfoAlert(this.display, "URL for air!", this);
    }

    /**
     * Sets browser and display for later commands, prefills the address field when url is
     * non-null, and fills the history popup after its blank entry.
     */
    private void initForm(PageCanvas page, String url, Display display) {
        this.browser = page;
        this.display = display;
        if (url != null) {
            this.urlField.setString(url);
        }
        Image icon = MainMenu.loadIcon("url");
        historyGroup.append("", null);
        loadHistory();
        if (this.history != null && this.history.size() > 0) {
            // Reverse order puts the most recent URL right after the blank entry.
            for (int i = this.history.size() - 1; i >= 0; i--) {
                historyGroup.append((String) this.history.elementAt(i), icon);
            }
        }
        setItemStateListener(this);
        this.historyGroup.addCommand(this.pickUrlCommand);
        this.historyGroup.setItemCommandListener(this);
        addCommand(this.backCommand);
        setCommandListener(this);
        System.gc();
    }

    public final void itemStateChanged(Item item) {
        if (item == this.historyGroup) {
            int index = this.historyGroup.getSelectedIndex();
            // Index 0 is the blank entry, so choosing it leaves the address field unchanged.
            if (index > 0) {
                this.urlField.setString(this.historyGroup.getString(index));
            }
        }
    }

    /**
     * Writes every entry followed by a backtick, the format loadHistory parses, replacing the
     * previous value under the same key.
     */
    private void saveHistory() {
        StoreManager store = new StoreManager(AppUtil.regionCodes[0]);
        String urls = "";
        for (int i = 0; i < this.history.size(); i++) {
            urls = new StringBuffer().append(urls).append((String) this.history.elementAt(i)).append("`").toString();
        }
        store.putString("ru", urls);
        store.close();
        System.gc();
    }
}
