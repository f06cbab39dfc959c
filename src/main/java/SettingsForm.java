/*
 * Presents the browser's settings screen, a secondary "advanced" form and a yes/cancel
 * confirmation form, and handles the commands of all three in one listener. The constructor fills
 * the fields from the record store through a short-lived StoreManager held in `store`, then builds
 * both forms from those values. The advanced form's OK button only validates its inputs and copies
 * them into this object's fields. The main OK button then writes every value to a new StoreManager
 * and asks the parent to reinitialise the browser. The confirmation form either deletes all region
 * stores or rewrites them, and its title decides which.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class SettingsForm extends Form implements CommandListener
{
    private Display display;
    private int maxDownload;
    /**
     * Bytes of heap held back from the settings' memory limit; the advanced form shows and accepts
     * the limit as total heap minus this value, in K.
     */
    private long reservedMemory;
    private long totalMemory;
    private String proxyPort;
    private String proxyHost;
    private String password;
    private ChoiceGroup backgroundColor;
    private boolean openProxy;
    private boolean passwordEnabled;
    private StringItem messageItem;
    private boolean panelHidden;
    private int scrollbarWidth;
    private int pathDepth;
    private int bgColor;
    private int browserTypeIndex;
    private PageCanvas page;
    /**
     * Used both as the Displayable to return to and as a MainMenu in reinitBrowser, so it must be
     * both.
     */
    private Object parent;
    private Command timeCommand;
    private Command defaultCommand;
    private TextField memoryLimitField;
    private Command buttonsCommand;
    private Command yesCommand;
    private Command exitCommand;
    private Command hotkeyCommand;
    private Command advancedCommand;
    /**
     * Non-null only while settings are being loaded in the constructor, saved in commandAction or
     * rewritten per store; each of those paths closes it and sets it back to null.
     */
    private StoreManager store;
    private TextField passwordField;
    private TextField proxyPortField;
    private TextField proxyHostField;
    private Command advancedOkCommand;
    private Command cancelCommand;
    private ChoiceGroup hidePanel;
    private ChoiceGroup fullScreenView;
    private TextField maxDownloadField;
    private TextField pathsField;
    private ChoiceGroup proxyAgents;
    private TextField scrollbarWidthField;
    private ChoiceGroup browserType;

    /**
     * Instance initialisers such as saveCommand's have already run when this body starts, so
     * adding saveCommand below does not add null.
     */
    public SettingsForm( Object parent,  Display display, PageCanvas page)
    {
        super("Установить");
        mainMenuCommand = new Command("Главное меню", Command.CANCEL, 1);
        cacheSizeField = new TextField("Кеш", null, 5, TextField.NUMERIC);
        cookies = new ChoiceGroup("Cookies", ChoiceGroup.MULTIPLE);
        gateway = new ChoiceGroup("Шлюз", ChoiceGroup.EXCLUSIVE);
        javaScripts = new ChoiceGroup("Ява скрипты", ChoiceGroup.MULTIPLE);
        images = new ChoiceGroup("Картинки", ChoiceGroup.EXCLUSIVE);

        font = new ChoiceGroup("Шрифт", ChoiceGroup.MULTIPLE);

        pageSize = new ChoiceGroup("Страница", ChoiceGroup.EXCLUSIVE);
        store = null;

        timeCommand = new Command("Время", Command.OK, 5);
        defaultCommand = new Command("По умолчанию", Command.OK, 6);

        buttonsCommand = new Command("Кнопки", Command.OK, 3);

        yesCommand = new Command("Да", Command.OK, 1);
        exitCommand = new Command("Выход", Command.CANCEL, 1);

        hotkeyCommand = new Command("ХотКей", Command.OK, 2);

        advancedCommand = new Command("Дополнительно", Command.OK, 4);

        advancedOkCommand = new Command("ОК", Command.OK, 1);
        cancelCommand = new Command("Отменить", Command.CANCEL, 1);

        advancedForm = new Form("Дополнительно");

        proxyAgents = new ChoiceGroup("Агенты", ChoiceGroup.MULTIPLE);

        proxyHostField = new TextField("Прокси", null, 512, TextField.URL);
        proxyPortField = new TextField("Прокси порт", null, 10, TextField.NUMERIC);
        scrollbarWidthField = new TextField("Ширина полосы прокрутки", null, 2, TextField.NUMERIC);
        maxDownloadField = new TextField("Межсетевой наибольшой объем загрузки (K)", null, 3, TextField.NUMERIC);

        // These starting values hold only if reading the store fails; a successful loadSettings
        // overwrites them.
        maxDownload=300;

        hidePanel = new ChoiceGroup("Скрыть панель", ChoiceGroup.MULTIPLE);
        fullScreenView = new ChoiceGroup("Просмотр во весь экран",  ChoiceGroup.MULTIPLE);
        browserType = new ChoiceGroup("Тип браузера", ChoiceGroup.EXCLUSIVE);

        network = new ChoiceGroup("Сеть", ChoiceGroup.MULTIPLE);
        smallScreenOptimize = new ChoiceGroup("Оптимизировать для малых экранов", ChoiceGroup.MULTIPLE);
        pathsField = new TextField("Пути", null, 2, TextField.NUMERIC);

        backgroundColor = new ChoiceGroup("Цвет фона", ChoiceGroup.EXCLUSIVE);

        memoryLimitField = new TextField("", null, 8, TextField.NUMERIC);
        reservedMemory = 8000;
        bgColor = 0xffffff;
        pathDepth = 0;
        passwordProtection = new ChoiceGroup("Безопасность", ChoiceGroup.MULTIPLE);
        passwordField = new TextField("Пароль:", "", 10, TextField.PASSWORD);

        browserTypeIndex = 0;

        this.parent = parent;
        this.display = display;
        this.page = page;

        // loadSettings adds saveCommand again; in MIDP, adding a command that a screen already has
        // has no effect.
        addCommand(saveCommand);
        addCommand(mainMenuCommand);
        setCommandListener(this);

        // Settings always live under the first region code; the other codes matter only when
        // resetting or rewriting.
        store = new StoreManager(AppUtil.regionCodes[0]);

        try
        {
            // A failure here is ignored, so the form falls back to whatever defaults StoreManager
            // already holds.
            store.loadSettings();
        }
        catch(Exception e)
        {
            ;
        }

        try
        {
            // If this throws partway, the form keeps only the items appended before the failure
            // and the advanced form may not be built.
            loadSettings();
        }
        catch(Exception e)
        {
            ;
        }

        // The store is closed right after its values are copied into fields, so nothing stays open
        // while the form is shown.
        store.close();
        store = null;
    }

    /**
     * Appends choices and items each time it runs, so it must run only once; loadSettings is its
     * only caller, and it runs from the constructor.
     */
    private void populateAdvancedForm()
    {
        advancedForm.addCommand(cancelCommand);
        advancedForm.addCommand(advancedOkCommand);

        advancedForm.setCommandListener(this);

        hidePanel.append("Скрыть панель", null);
        advancedForm.append(hidePanel);
        // Selection is set after append so that index 0 exists; setting it on an empty group would
        // fail.
        hidePanel.setSelectedIndex(0, panelHidden);

        browserType.append("Web", null);
        browserType.append("Wap", null);
        advancedForm.append(browserType);
        // browserTypeIndex must be 0 or 1 here, since only two entries exist.
        browserType.setSelectedIndex(browserTypeIndex, true);

        advancedForm.append(backgroundColor);
        backgroundColor.append("Нет", null);
        backgroundColor.append("Стандартно", null);
        backgroundColor.append("Зелёный", null);
        backgroundColor.append("Розовый", null);

        // Maps the stored colour to a choice; any other value, including the 0xffffff default,
        // selects index 0, which saving maps back to 0xffffff.
        if (bgColor == 0xe6e6e6)
        {
            backgroundColor.setSelectedIndex(1, true);
        }
        else if (bgColor == 0xdfffff)
        {
            backgroundColor.setSelectedIndex(2, true);
        }
        else if (bgColor == 0xf8bcfe)
        {
            backgroundColor.setSelectedIndex(3, true);
        }
        else
        {
            backgroundColor.setSelectedIndex(0, true);
        }

        // Values outside ±99 cannot fit the two-character field, so they reset before display;
        // e.g. a stored 150 is shown and later saved as 0.
        if (pathDepth > 99 || pathDepth < -99)
        {
            pathDepth = 0;
        }
        pathsField.setString("" + pathDepth);

        advancedForm.append(pathsField);

        // The clamp runs before setString, so a stored 120 is shown as 2.
        if (scrollbarWidth > 99 || scrollbarWidth < -99)
        {
            scrollbarWidth = 2;
        }
        advancedForm.append(scrollbarWidthField);
        scrollbarWidthField.setString(String.valueOf(scrollbarWidth));
        advancedForm.append(maxDownloadField);
        // The three-character field holds at most 999; e.g. a stored 1200 is shown as 300.
        if (maxDownload > 999 || maxDownload < -999)
        {
            maxDownload = 300;
        }
        maxDownloadField.setString("" + maxDownload);

        // Allowed memory range is shown in K, from half the heap up to the heap minus the reserve
        totalMemory = Runtime.getRuntime().totalMemory();
        // With totalMemory 2,048,000 bytes the label reads 1000-1992K, and with the default
        // reserve of 8000 the field shows (2,048,000 - 8000) / 1024 = 1992.
        memoryLimitField.setLabel("Максимальное использование памяти (" + totalMemory / 2048 + "-" + ((totalMemory - 8000) / 1024) + "K)");
        memoryLimitField.setString((((totalMemory - reservedMemory) / 1024) + ""));
        advancedForm.append(memoryLimitField);

        passwordProtection.append("Защита паролем", null);
        passwordProtection.setSelectedIndex(0, passwordEnabled);
        passwordField.setString(password);

        advancedForm.append(passwordProtection);
        advancedForm.append(passwordField);

        proxyAgents.append("Открытый прокси", null);
        proxyAgents.setSelectedIndex(0, openProxy);
        advancedForm.append(proxyAgents);

        proxyHostField.setString(proxyHost);
        proxyPortField.setString(proxyPort);
        advancedForm.append(proxyHostField);
        advancedForm.append(proxyPortField);
    }

    /**
     * The same listener serves this form, the advanced form and the confirmation form, so each
     * branch compares against the specific command instance that was pressed.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if (c == mainMenuCommand)
        {
            // Garbage collection is requested before leaving this screen; no state is saved on
            // this path.
            System.gc();
            display.setCurrent((Displayable) parent);
        }
        else if (c == timeCommand)
        {
            showConfirm("Подтверждаете запуск?", "Время");
        }
        else if (c == exitCommand)
        {
            // Closes the confirmation form; the same command returns here after a reset or rewrite
            // finishes.
            display.setCurrent(this);
        }
        else if (c == defaultCommand)
        {
            showConfirm("Сбросить настройки в начальное состояние?", "Перестановка");
        }
        else if (c == saveCommand)
        {
            int cachesize;
            // An empty or non-numeric field throws here, outside the try, so no alert is shown.
            cachesize = Integer.parseInt(cacheSizeField.getString().trim());
            // Cache sizes must be 0 to 9; e.g. 12 raises an alert and returns to this form without
            // opening the store.
            if (cachesize > 9 || cachesize < 0)
            {
                AppUtil.showInfoAlert(display, "Кэш от 0 до 9!", this);
                return;
            }
            // A new StoreManager is created rather than loading one, so every persisted field must
            // be set below before saveSettings.
            store = new StoreManager(AppUtil.regionCodes[0]);

            {
                try
                {
                    store.cacheSize = cachesize;

                    store.viaWapGateway = gateway.isSelected(0);
                    store.smallFont = font.isSelected(0);

                    store.imageMode = images.getSelectedIndex();

                    // These values come from fields, not from the advanced widgets, so edits on
                    // the advanced form reach the store only after its OK was pressed.
                    store.password = password;
                    store.passwordEnabled = passwordEnabled;
                    store.reservedMemory = reservedMemory;
                    store.offset = pathDepth;
                    store.background = bgColor;

                    store.proxyHost = proxyHost;
                    store.proxyPort = proxyPort;
                    store.openProxy = openProxy;
                    store.browserType = browserTypeIndex;
                    store.scrollBarWidth = scrollbarWidth;
                    store.smallScreenOptimized = smallScreenOptimize.isSelected(0);
                    store.shadowConnection = network.isSelected(0);

                    store.cookiesEnabled = cookies.isSelected(0);
                    store.maxDownload = maxDownload;
                    store.panelHidden = panelHidden;
                    store.fullScreen = fullScreenView.isSelected(0);

                    // Page size choice index to limit in K
                    int pageLimit = pageSize.getSelectedIndex();
                    // Turns the choice index into a limit in K; e.g. index 3 becomes 25, and
                    // loadSettings maps 25 back to index 3.
                    if (pageLimit == 0)
                    {
                        pageLimit = 0;
                    }
                    else if (pageLimit == 1)
                    {
                        pageLimit = 8;
                    }
                    else if (pageLimit == 2)
                    {
                        pageLimit = 15;
                    }
                    else if (pageLimit == 3)
                    {
                        pageLimit = 25;
                    }
                    else if (pageLimit == 4)
                    {
                        pageLimit = 50;
                    }
                    else if (pageLimit == 5)
                    {
                        pageLimit = 100;
                    }
                    else if (pageLimit == 6)
                    {
                        pageLimit = 200;
                    }
                    store.pageLimit = pageLimit;
                    store.javaScriptEnabled = javaScripts.isSelected(0);

                    // Saving happens before the browser is reinitialised, so the reinitialised
                    // browser can see the new values.
                    store.saveSettings();

                    store.close();
                    // Success returns to the parent screen after the alert; failure stays on this
                    // form.
                    reinitBrowser();
                    AppUtil.showInfoAlert(display, "Выполнено!", (Displayable) parent);
                }
                catch(Exception e)
                {
                    // The store is closed on failure too, and the field is cleared below on either
                    // path.
                    store.close();
                    AppUtil.showInfoAlert(display, "Сбой:" + e.getMessage(), this);
                }

                store = null;
            }
        }
        else if (c == yesCommand)
        {
            // One confirmation form serves both actions; the title given to showConfirm decides
            // which, and anything other than the reset title runs the rewrite.
            if (this.confirmForm.getTitle().equals("Перестановка"))
            {
                restoreDefaults();
            }
            else
            {
                sortCache();
            }
        }
        else if (c == buttonsCommand)
        {
            display.setCurrent(new KeyMappingList(display, this));
        }
        else if (c == hotkeyCommand)
        {
            display.setCurrent(new KeyBindingScreen(display, this));
        }
        else if (c == advancedCommand)
        {
            display.setCurrent(advancedForm);
        }
        else if (c == cancelCommand)
        {
            display.setCurrent(this);
        }
        else if (c == advancedOkCommand)
        {
            // The width may not exceed the page canvas viewport width; a wider value alerts and
            // keeps the advanced form open.
            int width = Integer.parseInt(scrollbarWidthField.getString().trim());
            if (width > page.viewportWidth)
            {
                AppUtil.showInfoAlert(display, "не может превышать ширину экранной прокрутки!", advancedForm);
                return;
            }

            // Protection needs a non-empty trimmed password; turning protection off stores an
            // empty string.
            String tmpPwd = null;
            boolean protect = passwordProtection.isSelected(0);
            if (protect)
            {
                tmpPwd = passwordField.getString().trim();
                if (tmpPwd.length() == 0)
                {
                    AppUtil.showInfoAlert(display, "Пароль пустой!", advancedForm);
                    return;
                }
            }
            else
            {
                tmpPwd = "";
            }
            // Accepts limits from half the heap up to the heap minus 8000 bytes; e.g. with
            // 2,048,000 bytes, 1500 gives 1,536,000 and passes, while 900 gives 921,600 and fails.
            long memLimit = Integer.parseInt(memoryLimitField.getString().trim());
            if (memLimit * 1024 > (totalMemory - 8000) ||
                    (memLimit * 1024) < totalMemory / 2)
            {
                AppUtil.showInfoAlert(display, "Память установлена за пределами допустимых значений!", advancedForm);
                return;
            }
            // Continuing the example, the reserve becomes 2,048,000 - 1,536,000 = 512,000 bytes.
            reservedMemory = totalMemory - (memLimit * 1024);
            password = tmpPwd;
            passwordEnabled = protect;
            openProxy = proxyAgents.isSelected(0);
            proxyPort = proxyPortField.getString().trim();
            proxyHost = proxyHostField.getString().trim();

            scrollbarWidth = width;

            // Fields are assigned only after every check has passed, so a rejected entry leaves
            // all earlier values unchanged.
            if (pathsField.getString().length() > 0)
            {
                pathDepth = Integer.parseInt(pathsField.getString());
            }
            else
            {
                pathDepth = 0;
            }
            browserTypeIndex = browserType.getSelectedIndex();

            panelHidden = hidePanel.isSelected(0);

            // An empty field means 0 rather than the 300 default.
            String maxDownloadText = maxDownloadField.getString();
            if (maxDownloadText.length() == 0)
            {
                maxDownload = 0;
            }
            else
            {
                maxDownload = Integer.parseInt(maxDownloadText);
            }

            // Inverse of the mapping in populateAdvancedForm; index 0 and any other index give
            // 0xffffff.
            if (backgroundColor.getSelectedIndex() == 1)
            {
                bgColor = 0xe6e6e6;
            }
            else if (backgroundColor.getSelectedIndex() == 2)
            {
                bgColor = 0xdfffff;
            }
            else if (backgroundColor.getSelectedIndex() == 3)
            {
                bgColor = 0xf8bcfe;
            }
            else
            {
                bgColor = 0xffffff;
            }

            display.setCurrent(this);
        }
    }

    // Rewrites a record store by reading all records, deleting it and writing them back
    private void rewriteStore(String storeName)
    {
        // The records are read and the store closed before deletion, because the store is removed
        // while no manager holds it.
        store = new StoreManager(storeName);
        Vector v = store.loadRawRecords();
        store.close();
        store = null;
        // deleteStore ignores failures, so the records are re-added whether or not the deletion
        // succeeded.
        deleteStore(storeName);
        store = new StoreManager(storeName);
        store.addRecords(v);
        store.close();
        store = null;
    }

    /**
     * Swallows any exception, so a store that does not exist does not stop a loop over region
     * codes.
     */
    private void deleteStore(String storeName)
    {
        try
        {
            RecordStore.deleteRecordStore(storeName);
        }
        catch(Exception e)
        {
            ;
        }
    }

    /**
     * Requires `store` to be set; the constructor calls it only between creating and closing the
     * store.
     */
    private void loadSettings() throws Exception
    {
        // Commands other than the main-menu one are added here, so they appear only if loading
        // reaches this point.
        setCommandListener(this);
        addCommand(saveCommand);
        addCommand(defaultCommand);
        addCommand(buttonsCommand);
        addCommand(timeCommand);
        addCommand(hotkeyCommand);
        addCommand(advancedCommand);

        // Values shown on the advanced form are copied into fields first, because
        // populateAdvancedForm reads the fields, not the store.
        proxyPort = store.proxyPort;
        proxyHost = store.proxyHost;
        openProxy = store.openProxy;
        password = store.password;
        passwordEnabled = store.passwordEnabled;
        reservedMemory = store.reservedMemory;
        bgColor = store.background;
        pathDepth = store.offset;
        scrollbarWidth = store.scrollBarWidth;
        browserTypeIndex = store.browserType;
        maxDownload = store.maxDownload;
        panelHidden = store.panelHidden;

        String cachesize = String.valueOf(store.cacheSize);

        cacheSizeField.setString(cachesize);

        append(cacheSizeField);

        gateway.append("MonterNet", null);
        gateway.append("Прямой доступ", null);
        // Exactly one of the two exclusive choices is selected, based on the stored gateway flag.
        if (store.viaWapGateway)
        {
            gateway.setSelectedIndex(0, true);
        }
        else
        {
            gateway.setSelectedIndex(1, true);
        }
        append(gateway);

        append(network);
        network.append("Теневое соединение", null);
        network.setSelectedIndex(0, store.shadowConnection);
        font.append("Маленький шрифт", null);
        font.setSelectedIndex(0, store.smallFont);
        append(font);
        images.append("Отключить", null);
        images.append("Маленькие", null);
        images.append("Мало цветов", null);
        images.append("Стандартно", null);
        images.append("Полноцветные", null);
        // store.imageMode must be 0 to 4 to match the five entries above.
        images.setSelectedIndex(store.imageMode, true);
        append(images);

        String[] layout = new String[]{"Нет", "8K", "15K", "25K", "50K", "100K", "200K"};
        pageSize.append(layout[0], null);
        pageSize.append(layout[1], null);
        pageSize.append(layout[2], null);
        pageSize.append(layout[3], null);
        pageSize.append(layout[4], null);
        pageSize.append(layout[5], null);
        pageSize.append(layout[6], null);

        // A stored limit that matches no listed size, e.g. 30, selects index 0 and is later saved
        // as 0.
        if (store.pageLimit == 8)
        {
            pageSize.setSelectedIndex(1, true);
        }
        else if (store.pageLimit == 15)
        {
            pageSize.setSelectedIndex(2, true);
        }
        else if (store.pageLimit == 25)
        {
            pageSize.setSelectedIndex(3, true);
        }
        else if (store.pageLimit == 50)
        {
            pageSize.setSelectedIndex(4, true);
        }
        else if (store.pageLimit == 100)
        {
            pageSize.setSelectedIndex(5, true);
        }
        else if (store.pageLimit == 200)
        {
            pageSize.setSelectedIndex(6, true);
        }
        else
        {
            pageSize.setSelectedIndex(0, true);
        }
        append(pageSize);
        cookies.append("Использовать куки", null);
        cookies.setSelectedIndex(0, store.cookiesEnabled);
        append(cookies);

        javaScripts.append("Включить", null);
        javaScripts.setSelectedIndex(0, store.javaScriptEnabled);
        append(javaScripts);

        smallScreenOptimize.append("Оптимизировать для малых экранов", null);
        append(smallScreenOptimize);
        smallScreenOptimize.setSelectedIndex(0, store.smallScreenOptimized);

        fullScreenView.append("Просмотр во весь экран", null);
        append(fullScreenView);
        fullScreenView.setSelectedIndex(0, store.fullScreen);

        // Runs last, after every field it reads has been loaded.
        populateAdvancedForm();
    }

    /**
     * Delegates to the parent, which must be a MainMenu; it is called after a save and after a
     * reset.
     */
    public final void reinitBrowser()
    {
        ((MainMenu) parent).initBrowser();
    }

    /**
     * Commands are removed first so that neither can be pressed again while the stores are
     * deleted.
     */
    private void restoreDefaults()
    {
        confirmForm.removeCommand(exitCommand);
        confirmForm.removeCommand(yesCommand);

        // Every region's store is deleted, not only the one the settings are read from.
        for (int i = 0; i < AppUtil.regionCodes.length; i++)
        {
            deleteStore(AppUtil.regionCodes[i]);
        }

        // Only the exit command comes back, so a finished reset cannot be confirmed a second time.
        this.confirmForm.addCommand(exitCommand);
        reinitBrowser();
        messageItem.setText("Настройки восстановлены!");
    }

    private Command mainMenuCommand;
    private ChoiceGroup network;
    private Form advancedForm;
    /**
     * Initialised here rather than in the constructor, so it already exists when the constructor
     * adds it.
     */
    private Command saveCommand = new Command("ОК", Command.OK, 1);
    private ChoiceGroup cookies;
    private ChoiceGroup gateway;
    private ChoiceGroup font;
    private ChoiceGroup images;
    private ChoiceGroup javaScripts;
    private ChoiceGroup pageSize;
    private ChoiceGroup smallScreenOptimize;
    private TextField cacheSizeField;
    private ChoiceGroup passwordProtection;
    /**
     * Recreated on each showConfirm; its title tells the yes branch what to do.
     */
    private Form confirmForm;

    private void showConfirm(String message, String title)
    {
        // A new message item is made each time, so restoreDefaults and sortCache always write to
        // the form being shown.
        messageItem = new StringItem("", message);
        confirmForm = null;
        confirmForm = new Form(title);
        confirmForm.setCommandListener(this);
        confirmForm.append(messageItem);
        confirmForm.addCommand(exitCommand);
        confirmForm.addCommand(yesCommand);
        display.setCurrent(confirmForm);
    }

    /**
     * Despite the name, this rewrites each region's store through rewriteStore and reports the
     * result on the confirmation form.
     */
    private void sortCache()
    {
        // As in restoreDefaults, both commands are removed for the duration of the work and only
        // exit is restored.
        this.confirmForm.removeCommand(exitCommand);
        this.confirmForm.removeCommand(yesCommand);
        messageItem.setLabel("Сортировка... Ждите");
        try
        {
            messageItem.setLabel("Сортировка...");

            // A failure in any store stops the loop, and stores after it are not rewritten.
            for (int i = 0; i < AppUtil.regionCodes.length; i++)
            {
                rewriteStore(AppUtil.regionCodes[i]);
            }
            messageItem.setText("Выполнено!");
            this.confirmForm.addCommand(exitCommand);
        }
        catch(Exception e)
        {
            messageItem.setText("Сбой:" + e.getMessage());
            this.confirmForm.addCommand(exitCommand);
            return;
        }
    }
}
