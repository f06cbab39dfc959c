/*
 * Builds the application's implicit start list of six icon entries and routes each selection to a
 * newly built screen or to a help submenu. The constructor creates the BrowserMidlet loader and
 * gets the shared PageCanvas and chat canvas through initBrowser. display, loader, clipboard and
 * chatCanvas are static so other classes can reach them. Before any screen opens, clearScreens
 * releases the screens built last time and resets the browser. release and pauseAll shut down or
 * pause the browser loader and chat.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class MainMenu extends List implements CommandListener {
    private AddressSource functionsScreen;
    private FavoritesList linksScreen;
    private RecommendScreen recommendScreen;
    private List helpMenu;
    private SettingsForm settingsScreen;
    public static MsnChatCanvas chatCanvas;
    private UrlForm urlScreen;
    /**
     * selectCommand and selectSubCommand share label and type but are separate objects;
     * commandAction tells the main list from the help list by identity.
     */
    private Command exitCommand = new Command("Выход", Command.EXIT, 1);
    private Command selectCommand = new Command("Выбор", Command.OK, 1);
    private Command selectSubCommand = new Command("Выбор", Command.OK, 1);
    private Command homeCommand = new Command("В главное меню", Command.CANCEL, 1);
    public static Display display;

    /**
     * Shared page canvas that every screen opened from this menu receives.
     */
    private PageCanvas browser;
    public static BrowserMidlet loader;
    public static ClipboardStore clipboard = new ClipboardStore();

    public MainMenu(Display display) {
        super(AppUtil.getAppName(), List.IMPLICIT);

        MainMenu.display = display;
        // Row order fixes the indexes handled in commandAction's switch; a missing icon file
        // leaves its row without an image.
        append("Перейти на сайт", loadIcon("url"));
        append("Рекомендовать сайт", loadIcon("tui"));
        append("Закладки", loadIcon("2"));
        append("Функции", loadIcon("my"));
        append("Настройки", loadIcon("set"));
        append("Справка", loadIcon("hp"));
        addCommand(selectCommand);
        addCommand(exitCommand);
        setCommandListener(this);

        // The loader must exist before initBrowser, which asks it for the browser.
        loader = new BrowserMidlet(display, this);
        initBrowser();

        System.gc();
    }

    /**
     * Releases or resets the screens left from the previous selection and drops their references.
     * It then empties the browser's page state (reset, old pages, pending snapshot, pageUrl) so
     * the next screen starts fresh.
     */
    private void clearScreens() {
        if (recommendScreen != null) {
            recommendScreen.release();
        }
        if (linksScreen != null) {
            linksScreen.reset();
        }
        linksScreen = null;
        settingsScreen = null;
        helpMenu = null;
        functionsScreen = null;
        if (clipboard != null) {
            clipboard.release();
        }
        if (browser != null) {
            browser.reset();
            browser.removeOldPages(false, true);
            if (browser.pendingSnapshot != null) {
                browser.pendingSnapshot.release();
            }
            browser.pageUrl = null;
        }
        urlScreen = null;
        recommendScreen = null;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // An implicit list reports a row choice through List.SELECT_COMMAND, whose type is SCREEN,
        // so this test catches it as well as the explicit select command.
        if ((command == selectCommand) || ((command.getCommandType() == Command.SCREEN) && (displayable == this))) {
            if (browser == null) {
                initBrowser();
            }
            int index = getSelectedIndex();
            // The label is read before clearScreens and is reused as the title of the address form
            // and the favorites list.
            String label = getString(index);
            clearScreens();
            System.gc();
            switch (index) {
                case 0:
                    urlScreen = new UrlForm(browser, label, null, this, display);
                    display.setCurrent(urlScreen);
                    break;
                case 1:
                    recommendScreen = new RecommendScreen(browser, this, display);
                    // When the new RecommendScreen has no items, the browser is shown directly
                    // instead.
                    if (recommendScreen.size() < 1) {
                        display.setCurrent(browser);
                    } else {
                        display.setCurrent(recommendScreen);
                    }
                    break;
                case 2:
                    linksScreen = new FavoritesList(browser, this, display, label);
                    display.setCurrent(linksScreen);
                    break;
                case 3:
                    functionsScreen = new AddressSource(browser, this, display, false);
                    display.setCurrent(functionsScreen);
                    break;
                case 4:
                    settingsScreen = new SettingsForm(this, display, browser);
                    display.setCurrent(settingsScreen);
                    break;
                case 5:
                    // The help list is rebuilt on every visit and uses this object as its
                    // listener, so its commands come back to the branches below.
                    helpMenu = new List("Справка", List.IMPLICIT);
                    helpMenu.append("Справка", null);
                    helpMenu.append("Рекомендовать друзьям", null);
                    helpMenu.append("Советовать", null);
                    helpMenu.append("Опровергнуть", null);
                    helpMenu.addCommand(selectSubCommand);
                    helpMenu.addCommand(homeCommand);
                    helpMenu.setCommandListener(this);
                    display.setCurrent(helpMenu);
                    break;
            }
        } else if ((command == selectSubCommand) || ((displayable == helpMenu) && (command.getCommandType() == Command.SCREEN))) {
            // Indexes 0 and 3 append a page name to the help base address, 1 and 2 replace it with
            // a server query, and any other index keeps the bare base address.
            int index = helpMenu.getSelectedIndex();
            String url = "http://server.example:8080/help/";
            if (index == 0) {
                url += "wh40.htm";
            } else if (index == 2) {
                url = "nemo://server.example:8080/ucutil3/login_util.php?command=advice";
            } else if (index == 1) {
                url = "nemo://server.example:8080/ucutil3/login_util.php?command=recommend";
            } else if (index == 3) {
                url += "wm40.htm";
            }
            // The help list is handed to the browser before the page opens, and only then is the
            // browser made current.
            browser.setScreen(helpMenu);
            browser.openAnchor(url);
            display.setCurrent(browser);
        } else if (command == homeCommand) {
            // Returns from the help list to this menu.
            display.setCurrent(this);
        } else if (command == exitCommand) {
            WebClient.exit(true);
        }
    }

    /**
     * Stops chat first, then clears browser pages and all retained screens; screens are cleared
     * only when a browser exists.
     */
    public final void release() {
        if (chatCanvas != null) {
            chatCanvas.sendShutdown();
        }

        if (browser != null) {
            browser.removeOldPages(false, true);
            browser.reset();
            clearScreens();
        }
    }

    /**
     * Loads /name.png from the application resources; an IOException yields null, which
     * List.append accepts as no image.
     */
    public static final Image loadIcon(String icon) {
        Image img = null;
        try {
            img = Image.createImage("/" + icon + ".png");
        } catch (IOException ignore) {
        }
        return img;
    }

    /**
     * Each call replaces the static chatCanvas with a new one bound to the current browser and
     * sets the status bar to offline.
     */
    public final void initBrowser() {
        browser = loader.getBrowser();
        chatCanvas = new MsnChatCanvas(display, browser);
        browser.statusBar.update("offline", "offline");
    }

    /**
     * Stops the browser loader and the chat's polling and refresh; an OutOfMemoryError raised
     * meanwhile is swallowed, so pausing does not throw it.
     */
    public final void pauseAll() {
        try {
            if (browser != null) {
                browser.stopLoader();
            }
            if (chatCanvas != null) {
                chatCanvas.stopPolling();
                chatCanvas.stopRefresh();
            }
        } catch (OutOfMemoryError ignore) {
        }
    }
}
