/*
 * Displays a loaded page on a MIDP Canvas and handles how the user moves through it. It keeps the
 * page as vectors of widget items, links, backgrounds and forms, plus an anchor table, and paints
 * the visible slice with a scroll bar or scroll arrows, a status line with a progress bar, and a
 * bottom toolbar made of a menu bar, a pager and a status bar. Key and pointer events either move
 * the link focus, scroll the page or drive the toolbar, depending on focusArea and menuVisible.
 * loadPage snapshots the current page into cachedPages, resets the page fields, creates fresh
 * containers and hands them to a PageLoader thread that fills them; navigateHistory moves
 * cacheIndex through those snapshots for back and forward. initDisplay must run after the
 * constructor, setCacheSize before any caching, and setAutoHideToolbar (which calls initLayout)
 * before any key, pointer or command method that touches menuBar, pager or statusBar.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PageCanvas extends Canvas {
    public volatile String locale;
    public volatile int backgroundColor;
    public Vector backgrounds;
    public volatile boolean fullScreen;
    public volatile boolean autoHideToolbar;
    /**
     * Set by an anchor jump so the next paintPage skips forward over items above scrollY instead
     * of walking back; paintPage clears it after one pass.
     */
    private boolean jumpPending;
    public volatile boolean shortcutsEnabled;
    public volatile boolean skipCache;
    public volatile boolean repaintWhileLoading;
    /**
     * Set to true by loadPage when a loader thread is started for a new page.
     */
    public volatile boolean loading;
    public volatile boolean menuVisible;
    public volatile boolean viaWapGateway;
    public volatile boolean colorDisplay;
    public volatile boolean imagesEnabled;
    public volatile boolean smallScreenOptimized;
    /**
     * Recomputed by each content paint; true when the last item's bottom fits in the view, and
     * moveFocus stops scrolling down while it is set.
     */
    public volatile boolean atEnd;
    public volatile boolean wideLayout;
    public volatile boolean shadowConnection;
    /**
     * Set after any scroll so that the next paint moves linkIndex to the link found at the new top
     * item; paintPage clears it.
     */
    private boolean scrollDirty;
    public volatile boolean javaScriptEnabled;
    public volatile boolean cookiesEnabled;
    public volatile boolean reloading;
    /**
     * Capacity of cachedPages, set only by setCacheSize with a positive size; loadPage treats a
     * value of zero or less as caching turned off.
     */
    private int cacheSize;
    public Object currentScreen;
    public volatile String serialNumber;
    private TreeNode backTarget;
    private TreeNode forwardTarget;
    private TreeNode screenCommand;
    public Vector pageCommands;
    private Vector links;
    /**
     * Slot in cachedPages of the page being shown; navigateHistory moves it and loadPage sets it
     * to cacheCount after caching the current page.
     */
    public int cacheIndex;
    /**
     * Which toolbar part has the key focus: 0 for the menu bar, 1 for the pager, 2 for the status
     * bar, as handleToolbarKey switches between them.
     */
    public volatile int focusArea;
    /**
     * Index into items where painting starts; paintPage first moves it to the start of the line at
     * scrollY and, after painting, leaves it past the last item it visited, so the next search
     * starts from there.
     */
    private int topIndex;
    /**
     * Index into links of the focused link; the key, pointer and copy methods all read it and
     * check its range before use.
     */
    private int linkIndex;
    public volatile String pageUrl;
    public volatile Font font;
    public Display display;
    public volatile int viewportHeight;
    public volatile byte deviceType;
    public volatile int viewportWidth;
    public volatile int maxDownload;
    /**
     * Counts content paints since the last reset or toolbar action; while the status line is
     * shown, the toolbar is drawn only for the first two paints.
     */
    private int paintCount;
    public volatile String encoding;
    private Alert errorAlert;
    /**
     * Error text kept when setLoadState fails while the canvas is hidden; showNotify shows it and
     * clears it.
     */
    private String pendingError;
    public DocumentPickerCanvas listener;
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Height of the status line: the small font height plus two pixels of border.
     */
    private static final int lineHeight = smallFont.getHeight() + 2;
    public KeyValue[] formFields;
    private Vector forms;
    /**
     * Only created by initDisplay when the platform does not double-buffer, or for one fixed
     * screen configuration; paint then renders into offscreenImage and copies it out.
     */
    private Graphics offscreenGraphics;
    /**
     * Icon strip loaded by setToolbarVisible; initLayout cuts the first two icon widths off for
     * the menu bar, gives the rest to the pager and then drops the reference.
     */
    private Image icons;
    /**
     * Back and forward cache of page snapshots, slots 0 to cacheCount-1 in use; allocated by
     * setCacheSize.
     */
    private PageSnapshot[] cachedPages;
    private PageLoader loader;
    public MsnChatCanvas chat;
    /**
     * Page saved by openViewer before switching screens and put back by restoreSnapshot.
     */
    public PageSnapshot pendingSnapshot;
    private Image offscreenImage;
    public volatile Hashtable imageMap;
    public volatile int contentHeight;
    public volatile int scrollWidth;
    private Hashtable anchorIndex;
    /**
     * Toggled by key 1: with the initial value 1 the first press jumps to the end of the page, the
     * next back to the top.
     */
    private int jumpState;
    public volatile int imageMode;
    /**
     * Pairs of {pressed key, replacement code} read by mapKey; a row's first element is matched,
     * its second returned.
     */
    public volatile int[][] keyMap;
    public volatile int[][] softButtons;
    public volatile long minFreeMemory;
    public volatile String acceptHeader;
    public Hashtable properties;
    /**
     * Height reserved below the content area for the toolbar; 0 when the toolbar is hidden.
     */
    public volatile int bottomInset;
    public Pager pager;
    public String servletPath = "/WebModule/servlet";
    public volatile int colorCount;
    private int scrollX;
    public int scrollY;
    /**
     * Progress from 0 to 100 shown in the status line; only setLoadState and reset change it.
     */
    private volatile int loadPercent;
    public volatile int zoom;
    private int lastPointerX;
    private int lastPointerY;
    public volatile String statusText;
    public BrowserMidlet midlet;
    public volatile String proxyPort;
    public volatile String proxyHost;
    public volatile String extHeader;
    /**
     * Up to eight recent requests, newest at slot 0, filled by finishLoading.
     */
    public PageRequest[] history;
    public PageRequest currentPage;
    public Vector items;
    public int cacheCount;
    public MenuBar menuBar;
    /**
     * Height of the content area above the status line: viewportHeight minus lineHeight and
     * bottomPadding.
     */
    public volatile int viewHeight;
    /**
     * Thumb size and position as computed by the last paintScrollBar; scrollThumbY is in page
     * coordinates, so the pointer handlers add scrollY to screen y before comparing.
     */
    private int scrollThumbHeight;
    private int scrollThumbY;
    public int scrollBarWidth;
    public String baseUrl;
    public volatile String cver;
    public StatusBar statusBar;
    public volatile int pageSizeLimit;
    public ItemPanel toolBar;
    private TimerTask timeoutTask;
    public volatile int timeZoneOffset;
    private Timer timer;
    public volatile String pageName;
    /**
     * Extra space below the status line, set by initDisplay only for some screen sizes and 0
     * otherwise.
     */
    private int bottomPadding;
    /**
     * Referrer for the next request, set by rememberLink; loadPage clears it once the loader has
     * it, and fragment-only urls clear it too.
     */
    private String pendingReferrer;
    public volatile String platform;
    public volatile int browserType;

    /**
     * Only defaults are set here; most state is set up in initDisplay(), which has to run before the
     * canvas is painted or used.
     */
    public PageCanvas(Display display) {
        // With jumpState at 1 the first press of key 1 goes to the end of the page; fullScreen
        // true is applied on each paint.
        skipCache = false;
        proxyPort = "";
        proxyHost = "";
        repaintWhileLoading = true;
        shortcutsEnabled = true;
        bottomInset = 0;
        backgroundColor = 16777215;
        zoom = 3;
        timeZoneOffset = 0;
        minFreeMemory = 8000L;
        scrollBarWidth = 5;
        focusArea = 0;
        autoHideToolbar = false;
        menuVisible = false;
        fullScreen = true;
        jumpState = 1;
        this.display = display;
    }

    public static final void onTimeout(PageCanvas canvas) {
        // Runs on the Timer thread through TimeoutTask five seconds after startTimeout; it clears
        // the status bar alert and cancels both timer objects.
        canvas.stopTimers();
    }

    public final void activateLink() {
        // The link is shown with zero offsets and false, which marks a key activation;
        // pointerPressed passes the tap offset inside the item and true instead.
        try {
            if (links != null && linkIndex >= 0 && linkIndex < links.size()) {
                ((BaseItem) links.elementAt(linkIndex)).show(this, display, this, 0, 0, false);
                repaint(0, 0, viewportWidth, viewportHeight);
            }
            return;
        } catch (ArrayIndexOutOfBoundsException e) {
            return;
        }
    }

    public final void addItem(TreeNode command) {
        // Goes straight to the menu bar, so it needs initLayout to have run first.
        menuBar.addItem(command);
    }

    public final void addCommands(Vector commands) {
        if (commands != null) {
            // Adds from the last element down to the first, so the vector's first command is added
            // last.
            for (int size = commands.size(); size > 0; size--) {
                addItem((TreeNode) commands.elementAt(size - 1));
            }
            return;
        }
    }

    public final void notifyStatus(String text) {
        // Without a listener the text is dropped.
        if (listener != null) {
            listener.setStatus(text);
        }
    }

    /**
     * The snapshot holds the same vectors and tables as the canvas. Later changes to them also
     * show in the snapshot until reset or loadPage replaces the fields.
     */
    private PageSnapshot createSnapshot() {
        PageSnapshot snapshot = new PageSnapshot();
        snapshot.request = currentPage;
        snapshot.url = pageUrl;
        snapshot.title = pageName;
        snapshot.items = items;
        snapshot.backgrounds = backgrounds;
        snapshot.links = links;
        // Scroll offsets together with topIndex and linkIndex let restoreState bring back the same
        // view, not just the same content.
        snapshot.scrollY = scrollY;
        snapshot.scrollX = scrollX;
        snapshot.wideLayout = wideLayout;
        snapshot.contentWidth = scrollWidth;
        snapshot.topIndex = topIndex;
        snapshot.linkIndex = linkIndex;
        snapshot.forms = forms;
        snapshot.anchors = anchorIndex;
        snapshot.images = imageMap;
        snapshot.contentHeight = contentHeight;
        snapshot.commands = pageCommands;
        snapshot.properties = properties;
        snapshot.skipCache = skipCache;
        return snapshot;
    }

    // Appends the current page to the cache, dropping the oldest entry when full.
    private void pushSnapshot() {
        // An empty page is never cached. When the array is full, slots 1 to cacheSize-1 move down
        // one place and the oldest snapshot is dropped; cacheCount becomes cacheSize-1, so the new
        // snapshot lands in the last slot. With cacheSize 5 and cacheCount 5: old slots 1..4
        // become 0..3, the new one goes to slot 4 and cacheCount ends at 5.
        if (items != null && items.size() > 0) {
            if (cacheCount >= cacheSize) {
                PageSnapshot[] shifted = new PageSnapshot[cacheSize];
                System.arraycopy(cachedPages, 1, shifted, 0, cacheSize - 1);
                cachedPages = shifted;
                cacheCount = cachedPages.length - 1;
            }
            cachedPages[cacheCount++] = createSnapshot();
        }
    }

    private void scrollPageDown() {
        // Advances by one content view less the padding and one line, so the last line of the old
        // view stays at the top; with viewHeight 200, padding 0 and a 16 pixel font, scrollY grows
        // by 184. Callers check the page end, this does not clamp.
        scrollY += viewHeight - bottomPadding - font.getHeight();
    }

    public final void scrollToEnd() {
        // Puts the last viewportHeight pixels in view; a page shorter than the viewport stays at
        // 0. scrollDirty makes the next paint move the link focus to the new top.
        scrollY = contentHeight - viewportHeight;
        if (scrollY < 0) {
            scrollY = 0;
        }
        scrollDirty = true;
        repaint(0, 0, viewportWidth, viewportHeight);
    }

    private boolean isSameRequest(PageRequest request, String url, String method, String postData,
            String contentType, KeyValue[] params) {
        try {
            // The urls count as equal when identical or when either one is the other with a
            // trailing "/". Only in the case where the stored url is the given url plus "/" are
            // method, postData and contentType also compared, and that comparison is by reference.
            // A null request reaches request.url and lands in the catch, giving false.
            if ((request == null
                    || !request.url.equals(url) && !new StringBuffer().append(request.url).append("/").toString().equals(url))
                    && (!request.url.equals(new StringBuffer().append(url).append("/").toString()) || request.method != method
                    || request.postData != postData || request.contentType != contentType)) {
                return false;
            }
            // Parameters are compared pairwise in order by name and value; both arrays must be
            // present with equal length, or both must be null. One null array or unequal lengths
            // give false.
            if (request.params != null && params != null && params.length == request.params.length) {
                boolean differs = false;
                for (int i = 0; i < params.length; i++) {
                    if (!params[i].name.equals(request.params[i].name) || !params[i].value.equals(request.params[i].value)) {
                        differs = true;
                        break;
                    }
                }
                if (!differs) {
                    return true;
                }
                return false;
            }
            if (request.params != null || params != null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final synchronized void reset() {
        // Drops the page's containers and menu commands but not cachedPages, whose snapshots still
        // hold the old vectors.
        items = null;
        backgrounds = null;
        links = null;
        forms = null;
        removeCommands(pageCommands);
        pageCommands = null;
        properties = null;
        anchorIndex = null;
        imageMap = null;
        atEnd = true;
        contentHeight = 0;
        wideLayout = false;
        // A fixed message is put in the status line; any text other than "d" keeps the line
        // visible.
        statusText = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443...";
        loadPercent = 0;
        // paintCount 0 lets the toolbar be drawn again, and currentPage null stops loadPage and
        // navigateHistory from caching a page that no longer exists.
        viewHeight = viewportHeight - lineHeight - bottomPadding;
        paintCount = 0;
        currentPage = null;
        System.gc();
    }

    public final synchronized void removeOldPages(boolean releaseOnly, boolean releaseAll) {
        // With releaseOnly set, snapshots are released but kept in place: with releaseAll false,
        // it stops after the first snapshot that still holds items, so ensureMemory can free
        // memory one page at a time. Without releaseOnly, every snapshot is disposed, its slot
        // cleared and both counters reset.
        if (cachedPages != null) {
            for (int i = 0; i < cachedPages.length; i++) {
                if (cachedPages[i] != null) {
                    if (releaseOnly) {
                        if (cachedPages[i].items != null && !releaseAll) {
                            cachedPages[i].release();
                            break;
                        }
                        cachedPages[i].release();
                    } else {
                        cachedPages[i].dispose();
                        cachedPages[i] = null;
                    }
                }
            }
        }
        if (!releaseOnly) {
            cacheIndex = 0;
            cacheCount = 0;
        }
    }

    // Key handling while the toolbar (menu bar, pager, status bar) has the focus.
    private void handleToolbarKey(int key) {
        try {
            // Digits, pound, star and the soft keys are kept as raw key codes; any other key is
            // turned into a game action, so each branch below tests both the direction and its
            // digit.
            if ((key < KEY_NUM0 || key > KEY_NUM9) && key != KEY_POUND && key != KEY_STAR && key != AppUtil.leftSoftKey
                    && key != AppUtil.rightSoftKey) {
                try {
                    key = getGameAction(key);
                } catch (Exception e) {}
            }
            // Left and right cycle the focus menu bar (0), pager (1), status bar (2) and back to
            // the menu bar; up and down act inside the focused part.
            if (key == DOWN || key == KEY_NUM8) {
                if (focusArea == 0) {
                    menuBar.mode = MenuBar.EXPANDED;
                    menuBar.advance();
                } else if (focusArea == 1 && pager.selected >= pager.visibleCount - 1) {
                    if (pager.nextIndex() >= 0) {
                        pager.advance();
                    } else {
                        focusArea = 2;
                        setToolbarState(MenuBar.HIDDEN, 0, 1);
                    }
                }
            } else if (key == UP || key == KEY_NUM2) {
                if (focusArea == 0) {
                    menuBar.mode = MenuBar.EXPANDED;
                    menuBar.retreat();
                } else if (focusArea == 1 && pager.selected >= pager.visibleCount - 1) {
                    pager.retreat();
                }
            } else if (key == FIRE || key == KEY_NUM5) {
                if (focusArea == 0) {
                    // FIRE on a focused menu bar opens it at the first entry; on an open menu it
                    // runs the selected command and closes the menu, or enters the submenu when
                    // the entry has no command.
                    if (menuBar.mode == MenuBar.FOCUSED) {
                        menuBar.selectedIndex = 0;
                        setToolbarState(MenuBar.EXPANDED, 0, 0);
                    } else if (menuBar.mode == MenuBar.EXPANDED) {
                        TreeNode command;
                        if ((command = menuBar.getSelectedItem()) != null) {
                            MainMenu.loader.handleItem(command, this);
                            menuVisible = false;
                            setToolbarState(MenuBar.HIDDEN, 0, 0);
                        } else {
                            menuBar.enter();
                        }
                    }
                } else if (focusArea == 1) {
                    // A pager slot without a command shows a fixed info alert instead of running
                    // anything.
                    TreeNode command;
                    if ((command = pager.currentNode()) != null) {
                        MainMenu.loader.handleItem(command, this);
                        menuVisible = false;
                        setToolbarState(MenuBar.HIDDEN, 0, 0);
                    } else {
                        AppUtil.showInfoAlert(display,
                                "\u042d\u0442\u0430 \u0444\u0443\u043d\u043a\u0446\u0438\u044f \u0432\u0441\u0435 \u0435\u0449\u0435 \u0432\u0432\u0435\u0434\u0435\u043d\u0430.",
                                this);
                    }
                } else if (focusArea == 2) {
                    menuVisible = false;
                    setToolbarState(MenuBar.HIDDEN, 0, 0);
                    MainMenu.loader.handleItem(MainMenu.loader.chatItem, this);
                }
            } else if (key == LEFT || key == KEY_NUM4) {
                if (focusArea == 0) {
                    // Going back from the top level of the menu returns it to FOCUSED, which moves
                    // the key focus to the status bar.
                    if (menuBar.mode == MenuBar.EXPANDED) {
                        menuBar.goBack();
                        if (menuBar.mode == MenuBar.FOCUSED) {
                            statusBar.activeIndex = -1;
                            focusArea = 2;
                            statusBar.activeIndex = 0;
                            setToolbarState(MenuBar.HIDDEN, 0, 1);
                        }
                    } else {
                        focusArea = 2;
                        statusBar.activeIndex = 0;
                        setToolbarState(MenuBar.HIDDEN, 0, 1);
                    }
                } else if (focusArea == 1) {
                    // From the first pager entry, left returns to the focused menu bar with
                    // nothing selected.
                    if (pager.previousIndex() >= 0) {
                        pager.retreat();
                    } else {
                        menuBar.selectedIndex = -1;
                        setToolbarState(MenuBar.FOCUSED, 0, 0);
                        focusArea = 0;
                    }
                } else if (focusArea == 2) {
                    if (statusBar.previous() >= 0) {
                        statusBar.movePrevious();
                    } else {
                        setToolbarState(MenuBar.HIDDEN, 1, 0);
                        pager.selected = 0;
                        focusArea = 1;
                    }
                }
            } else if (key == RIGHT || key == KEY_NUM6) {
                if (focusArea == 0) {
                    if (menuBar.mode == MenuBar.EXPANDED) {
                        if (menuBar.getSelectedItem() == null) {
                            menuBar.enter();
                        }
                    } else {
                        setToolbarState(MenuBar.HIDDEN, 1, 0);
                        focusArea = 1;
                        pager.selected = 0;
                    }
                } else if (focusArea == 1) {
                    if (pager.nextIndex() >= 0) {
                        pager.advance();
                    } else {
                        focusArea = 2;
                        statusBar.activeIndex = 0;
                        setToolbarState(MenuBar.HIDDEN, 0, 1);
                    }
                } else if (focusArea == 2) {
                    if (statusBar.next() >= 0) {
                        statusBar.moveNext();
                    } else {
                        setToolbarState(MenuBar.FOCUSED, 0, 0);
                        menuBar.selectedIndex = -1;
                        focusArea = 0;
                    }
                }
            }
            // With auto-hide on and the menu closed, the inset is dropped; otherwise
            // setToolbarVisible recomputes the inset and viewHeight.
            if (autoHideToolbar && !menuVisible) {
                bottomInset = 0;
            } else {
                setToolbarVisible(true);
            }
        } catch (Exception e) {}
        // paintCount 0 makes the next paint draw the toolbar again.
        paintCount = 0;
        repaint();
    }

    // Mode 0: focused link text, 1: visible text, 2: whole page text.
    public final Object getCopySelection(int mode) {
        // The result is always a String. Mode 0 takes the captions of the TextItem widgets of the
        // focused link, counted from its firstIndex for widgetCount items.
        StringBuffer buffer = new StringBuffer();
        try {
            if (mode == 0) {
                try {
                    // Any failure here, such as no links or an item that is not a ContentItem,
                    // leaves the buffer empty.
                    ContentItem link = (ContentItem) links.elementAt(linkIndex);
                    for (int i = 0; i < link.widgetCount; i++) {
                        Widget item;
                        if ((item = (Widget) items.elementAt(i + link.firstIndex)) instanceof TextItem) {
                            buffer.append(item.getCaption());
                        }
                    }
                } catch (Exception e) {}
            } else if (mode == 1) {
                // Mode 1 walks items in order, takes text items that overlap the viewport and
                // stops at the first text item below it. A newline goes in when an item lies lower
                // than the one before and that earlier y was not 0: items at y 10, 10 and 30 with
                // captions a, b and c give "ab\nc".
                int lastY = 0;
                for (int i = 0; i < items.size(); i++) {
                    Widget item;
                    if ((item = (Widget) items.elementAt(i)) instanceof TextItem) {
                        if (item.y + item.getHeight() > scrollY && item.y < scrollY + viewportHeight) {
                            if (item.y > lastY && lastY != 0) {
                                buffer.append("\n");
                            }
                            buffer.append(item.getCaption());
                        } else if (item.y >= scrollY + viewportHeight) {
                            break;
                        }
                    }
                    lastY = item.y;
                }
            } else if (mode == 2) {
                int lastY = 0;
                for (int i = 0; i < items.size(); i++) {
                    Widget item;
                    if ((item = (Widget) items.elementAt(i)) instanceof TextItem) {
                        if (item.y > lastY && lastY != 0) {
                            buffer.append("\n");
                        }
                        buffer.append(item.getCaption());
                    }
                    lastY = item.y;
                }
            }
        } catch (OutOfMemoryError e) {}
        // Text longer than AppUtil.chunkSize is cut to 20 characters less than that limit.
        if (buffer.length() > AppUtil.chunkSize) {
            buffer.setLength(AppUtil.chunkSize - 20);
        }
        return buffer.toString();
    }

    private void initLayout() {
        Image menuIcons = null;
        // Without an icon strip, the icon size falls back to 14 and the menu bar and pager get no
        // images.
        int iconSize = 14;
        if (icons != null) {
            iconSize = icons.getHeight();
            menuIcons = Image.createImage(icons, 0, 0, iconSize * 2, iconSize, Sprite.TRANS_NONE);
            icons = Image.createImage(icons, iconSize * 2, 0, icons.getWidth() - iconSize * 2, iconSize, Sprite.TRANS_NONE);
        }
        // Each toolbar part is placed at y viewportHeight with height bottomInset, so
        // setToolbarVisible must have set the inset first. The status bar takes iconSize+4 pixels
        // at the right edge (with width 176 and icons of 14: x 158, width 18), the menu bar the
        // left, and the pager the width between them.
        toolBar = new ItemPanel(0, viewportHeight, viewportWidth, bottomInset, this);
        menuBar = new MenuBar(this, menuIcons, 0, viewportHeight, iconSize * 2 + 2, bottomInset);
        statusBar = new StatusBar(viewportWidth - iconSize - 4, viewportHeight, iconSize + 4, bottomInset);
        pager = new Pager(menuBar.width, viewportHeight, viewportWidth - menuBar.width - 1 - statusBar.width + 2,
                bottomInset, this, icons);
        toolBar.addItem(pager);
        pager.reorder(softButtons);
        // Runs after all three parts exist, because applyFont writes the font into each of them.
        applyFont(font);
        // The strip is released; setToolbarVisible loads it again the next time it is called.
        icons = null;
        toolBar.addItem(menuBar);
        toolBar.addItem(statusBar);
    }

    private void stopTimers() {
        // Needs startTimeout to have run first, because timer and timeoutTask are null otherwise.
        statusBar.setAlert(false, "");
        repaint();
        timer.cancel();
        timeoutTask.cancel();
        timer = null;
        timeoutTask = null;
    }

    public final void showTime() {
        Calendar calendar = Calendar.getInstance();
        // The offset is timeZoneOffset whole hours in milliseconds; an offset of 3 adds 10800000
        // ms to the current time before the Calendar reads it.
        long offset = 3600000 * timeZoneOffset;
        Date date = new Date();
        date.setTime(System.currentTimeMillis() + offset);
        calendar.setTime(date);
        // Calendar months start at 0, hence the +1; HOUR is the 12-hour field and minutes are not
        // zero-padded, so 14:05 on March 2 shows as "2024-3-2 2:5" (year as read).
        String time = new StringBuffer().append("").append(calendar.get(Calendar.YEAR)).append("-").append(calendar.get(Calendar.MONTH) + 1)
                .append("-").append(calendar.get(Calendar.DAY_OF_MONTH)).append(" ").append(calendar.get(Calendar.HOUR)).append(":")
                .append(calendar.get(Calendar.MINUTE)).toString();
        // The text is shown in a timed alert over this canvas for 3000 ms.
        AppUtil.showTimedAlert(display, time, this, 3000);
    }

    public final void setLoadState(String text, int percent, Throwable error, int code) {
        errorAlert.setImage(null);
        // Nothing happens unless the percent, the text reference or the error differs; text is
        // compared by reference, not by content.
        if (loadPercent != percent || this.statusText != text || error != null) {
            loadPercent = percent;
            if (error != null) {
                String message;
                // An error without a message gets a fixed text for OutOfMemoryError, a fixed text
                // for IOException only when percent is 0, and its toString otherwise. An
                // IOException with a null message past 0 percent shows no alert at all.
                if ((message = error.getMessage()) == null) {
                    if (error instanceof OutOfMemoryError) {
                        message = "\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043f\u0430\u043c\u044f\u0442\u0438!";
                    } else if (error instanceof IOException) {
                        if (percent == 0) {
                            message = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0447\u0442\u0435\u043d\u0438\u044f!";
                        }
                    } else {
                        message = error.toString();
                    }
                }
                if (message != null) {
                    Image image = null;
                    try {
                        image = Image.createImage("/l.png");
                    } catch (IOException e) {}
                    errorAlert.setImage(image);
                    // The alert is shown now if the canvas is visible, else the text waits in
                    // pendingError until showNotify.
                    if (isShown()) {
                        errorAlert.setString(message);
                        display.setCurrent(errorAlert, this);
                    } else {
                        pendingError = message;
                    }
                }
                // "d" marks the status line as hidden; it is compared by reference with the same
                // literal elsewhere.
                this.statusText = "d";
            } else {
                this.statusText = text;
            }
            // Only the status line is repainted, and paintPage skips the items when the clip
            // starts at or below viewHeight.
            repaint(0, viewHeight, viewportWidth, lineHeight);
        }
    }

    private synchronized void paintPage(Graphics graphics) {
        // Full-screen mode is reapplied on each paint, so a toggle takes effect on the next
        // repaint.
        setFullScreenMode(fullScreen);
        // viewportHeight is raised to the canvas height when that is larger, then reduced by the
        // toolbar inset; updateLayout moves the toolbar parts to that bottom edge.
        if (getHeight() > viewportHeight) {
            viewportHeight = getHeight();
        }
        viewportHeight -= bottomInset;
        updateLayout();
        this.viewHeight = viewportHeight - lineHeight - bottomPadding;
        int fillHeight = this.viewHeight;
        // With the status line hidden, the background fills the whole viewport instead of stopping
        // at the status line.
        if (this.statusText == "d") {
            fillHeight = viewportHeight;
        }
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, viewportWidth, fillHeight);
        graphics.setColor(0);
        OffsetGraphics painter = new OffsetGraphics(graphics);
        // Items are painted only when the clip reaches above the status line and the page has
        // content; a status-line-only repaint skips them.
        if (graphics.getClipY() < this.viewHeight && items != null && !items.isEmpty()) {
            if (scrollY > 0 || scrollX > 0) {
                // From here on the painter works in page coordinates, so item y values are
                // compared with scrollY directly.
                painter.translate(-scrollX, -scrollY);
            }
            boolean found = false;
            boolean forward = false;
            boolean skipping = false;
            // The walk starts from the topIndex left by the last paint. Without a jump it goes
            // backwards until it has passed an item spanning scrollY and reached a line start (x
            // of 0 or 2), then turns forward to the first item whose bottom is below scrollY. With
            // jumpPending set, items wholly above scrollY are skipped forward instead, stopping at
            // the first item that spans or lies below it.
            if (topIndex >= items.size()) {
                topIndex = items.size() - 1;
            }
            // Find the first item of the line at the top of the view.
            while (topIndex >= 0 && topIndex < items.size()) {
                Widget item = (Widget) items.elementAt(topIndex);
                if (forward) {
                    if (item.y + item.getHeight() > scrollY) {
                        break;
                    }
                } else if (item.y <= scrollY && item.y + item.getHeight() > scrollY) {
                    found = true;
                } else if (found) {
                    if (item.x == 0 || item.x == 2) {
                        forward = true;
                        continue;
                    }
                } else if (item.y + item.getHeight() <= scrollY) {
                    if (jumpPending) {
                        skipping = true;
                        topIndex++;
                        continue;
                    }
                    found = true;
                    if (item.x == 0 || item.x == 2) {
                        forward = true;
                        continue;
                    }
                }
                if (forward) {
                    topIndex++;
                    continue;
                }
                if (skipping) {
                    break;
                }
                topIndex--;
            }
            // The jump flag applies to one paint only, and topIndex is clamped back into the item
            // range in case the walk ran off either end.
            jumpPending = false;
            if (topIndex < 0) {
                topIndex = 0;
            } else if (topIndex >= items.size()) {
                topIndex = items.size() - 1;
            }
            // The link at the new top item becomes the focused link only after a scroll; otherwise
            // the focus stays where keys put it.
            int paintLinkIndex = findLinkIndex();
            if (scrollDirty) {
                linkIndex = paintLinkIndex;
                scrollDirty = false;
            }
            BaseItem paintedLink = null;
            BaseItem focusedLink = null;
            // focusedLink decides which items are drawn highlighted; paintedLink walks forward
            // through the links as their items are painted.
            if (links != null && links.size() > 0) {
                focusedLink = (BaseItem) links.elementAt(linkIndex);
                paintedLink = (BaseItem) links.elementAt(paintLinkIndex);
            }
            Widget item = null;
            boolean belowView = false;
            painter.setClip(scrollX, scrollY, viewportWidth, viewportHeight);
            // Backgrounds are painted first, starting at the entry that owns the top item (or at 0
            // when it owns none), and stop at the first one that starts below the view.
            if (this.backgrounds != null) {
                item = (Widget) items.elementAt(topIndex);
                int index;
                if ((index = this.backgrounds.indexOf(item.owner)) < 0) {
                    index = 0;
                }
                for (; index < this.backgrounds.size()
                        && (item = (Widget) this.backgrounds.elementAt(index)).y < scrollY + viewportHeight; index++) {
                    if (item.y + item.getHeight() >= scrollY && item.y < scrollY + viewportHeight) {
                        item.setFocused(painter, false);
                    }
                }
            }
            // Items are painted until the second item below the view that starts a line; the first
            // one below only sets belowView. Each visible item is highlighted when its index falls
            // inside the focused link's widget range.
            while (topIndex < items.size()) {
                if ((item = (Widget) items.elementAt(topIndex)).y >= scrollY + viewportHeight) {
                    if (belowView && item.x == 0) {
                        break;
                    }
                    belowView = true;
                } else {
                    item.setFocused(painter, focusedLink != null && focusedLink.getIndex() <= topIndex
                            && topIndex < focusedLink.getIndex() + focusedLink.getWidgetCount());
                    // A link is painted once the item loop reaches its end: for multi-widget links
                    // exactly at index plus widget count, for single-widget links anywhere up to
                    // that. It is told whether it is the focused link.
                    while (paintedLink != null && paintedLink.getIndex() <= topIndex
                            && (paintedLink.getWidgetCount() > 1 ? topIndex == paintedLink.getIndex() + paintedLink.getWidgetCount()
                                    : topIndex <= paintedLink.getIndex() + paintedLink.getWidgetCount())) {
                        paintedLink.paint(painter, items, linkIndex == paintLinkIndex);
                        if (paintLinkIndex < links.size() - 1) {
                            paintedLink = (BaseItem) links.elementAt(++paintLinkIndex);
                            continue;
                        }
                        paintedLink = null;
                    }
                }
                // topIndex is left past the last visited item; the next paint's search starts from
                // there.
                topIndex++;
            }
            paintCount++;
            // Normal layout gets a vertical scroll bar, wide layout gets arrows at the bottom-left
            // corner.
            if (!wideLayout) {
                paintScrollBar(graphics, painter);
            } else {
                paintScrollArrows(painter);
            }
            // atEnd is true when no item was visited, or when every item was visited and the last
            // one ends above the view's bottom minus the padding.
            atEnd = item == null || topIndex >= items.size() && item.y + item.getHeight() <= scrollY + this.viewHeight - bottomPadding;
            if (scrollY > 0 || scrollX > 0) {
                painter.translate(scrollX, scrollY);
            }
        }
        // The progress bar covers percent of the inner width: with a width of 176 and 50 percent
        // it is 87 pixels wide. The text is drawn twice under two clips so that its colour changes
        // at the bar's edge.
        if (this.statusText != "d") {
            graphics.setColor(16777215);
            graphics.setClip(0, viewportHeight - lineHeight - bottomPadding, viewportWidth, lineHeight + bottomPadding);
            graphics.fillRect(0, viewportHeight - lineHeight - bottomPadding, viewportWidth, lineHeight + bottomPadding);
            if (this.statusText != null) {
                graphics.setColor(0);
                graphics.setStrokeStyle(Graphics.SOLID);
                graphics.drawRect(0, viewportHeight - lineHeight - bottomPadding, viewportWidth - 1, lineHeight - 1);
                graphics.setColor(16711680);
                graphics.setFont(smallFont);
                int percent = loadPercent;
                String text = this.statusText;
                int progressWidth = percent * (viewportWidth - 2) / 100;
                graphics.fillRect(1, viewportHeight - lineHeight - bottomPadding + 1, progressWidth, lineHeight - 2);
                if (percent > 0) {
                    graphics.setColor(16777215);
                    graphics.setClip(1, viewportHeight - lineHeight - bottomPadding + 1, progressWidth, lineHeight - 2);
                    graphics.drawString(text, 2, viewportHeight - lineHeight - bottomPadding + 1, Graphics.TOP | Graphics.LEFT);
                }
                if (percent < 100) {
                    graphics.setColor(16711680);
                    graphics.setClip(1 + progressWidth, viewportHeight - lineHeight - bottomPadding + 1,
                            viewportWidth - 2 - progressWidth, lineHeight - 2);
                    graphics.drawString(text, 2, viewportHeight - lineHeight - bottomPadding + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // The toolbar is drawn when loading is idle (status hidden at 0 or 100 percent), in the
        // first two paints of a visible status line, or while the menu is open. With auto-hide on
        // it is drawn only while the menu is open.
        if ((this.statusText == "d" && (loadPercent == 0 || loadPercent == 100)
                || this.statusText != "d" && paintCount < 2 || menuVisible) && (!autoHideToolbar || menuVisible)) {
            toolBar.draw(graphics);
        }
    }

    private void paintScrollArrows(OffsetGraphics painter) {
        // Arrow size is an eighth of the width (22 pixels for 176). Positions are in page
        // coordinates because the painter is still translated, and each arrow appears only when
        // there is more content in its direction.
        int size = viewportWidth / 8;
        if (scrollX + viewportWidth < scrollWidth) {
            int x = scrollX + size + 1;
            int y = scrollY + viewportHeight - size / 2 - 1;
            int left = x - size / 4 + 1;
            painter.drawArrow(x, left, left, y - size / 4 + 1, y + size / 4 - 1, y, 1, 1, 65535);
        }
        if (scrollX > 0) {
            int x = scrollX + 1;
            int y = scrollY + viewportHeight - size / 2 - 1;
            int right = x + size / 4 - 1;
            painter.drawArrow(x, right, right, y - size / 4 + 1, y + size / 4 - 1, y, -1, 1, 65535);
        }
        if (scrollY > 0) {
            int x = scrollX + 1 + size / 2;
            int y = scrollY + viewportHeight - size - 2;
            int right = x + size / 4 - 1;
            int base = y + size / 4 - 1;
            painter.drawArrow(x, right, x - size / 4 + 1, base, base, y, 1, 2, 65535);
        }
        if (scrollY + viewportHeight < contentHeight) {
            int x = scrollX + 1 + size / 2;
            int y = scrollY + viewportHeight - 1;
            int right = x + size / 4 - 1;
            int base = y - size / 4 + 1;
            painter.drawArrow(x, right, x - size / 4 + 1, base, base, y, -1, 2, 65535);
        }
    }

    private void paintScrollBar(Graphics graphics, OffsetGraphics painter) {
        if (this.scrollBarWidth > 0) {
            int bottom;
            int total;
            // The scrolled length is the larger of the last item's bottom and contentHeight,
            // falling back to viewportHeight when that is 0 or less.
            if ((total = (bottom = ((Widget) items.elementAt(items.size() - 1)).y
                    + ((Widget) items.elementAt(items.size() - 1)).getHeight()) > contentHeight ? bottom
                    : contentHeight) <= 0) {
                total = viewportHeight;
            }
            // The thumb is proportional to the visible share and clamped to between 10 and
            // viewportHeight-5 pixels: a viewport of 200 over 800 pixels gives 50.
            scrollThumbHeight = viewportHeight * viewportHeight / total;
            if (scrollThumbHeight >= viewportHeight) {
                scrollThumbHeight = viewportHeight - 5;
            } else if (scrollThumbHeight < 10) {
                scrollThumbHeight = 10;
            }
            // The bar appears only when the last item ends below the viewport.
            if (bottom > viewportHeight) {
                graphics.setColor(16777215);
                graphics.setStrokeStyle(Graphics.SOLID);
                int barWidth = this.scrollBarWidth;
                // With barWidth equal to scrollBarWidth the second term is 0, so for width 176 and
                // bar 5 the centre is at 173, with left at 171 and right at 175.
                int centerX = viewportWidth - barWidth / 2 - (this.scrollBarWidth - barWidth) / 2 - 1;
                int topY = scrollY + 1;
                int right = centerX + barWidth / 2;
                int topBase = topY + barWidth / 2;
                int left = centerX - barWidth / 2;
                graphics.setColor(14540253);
                // graphics is untranslated while painter draws in page coordinates, so the strip
                // and thumb use screen y and the arrows use scrollY-based y.
                graphics.fillRect(left - 1, 0, viewportWidth - 1, viewportHeight);
                painter.drawArrow(centerX, right, left, topBase, topBase, topY, 1, 2, 14606046);
                graphics.setColor(0);
                painter.fillTriangle(centerX, topY, right, topBase, left, topBase);
                int bottomY = scrollY + viewportHeight - 1;
                int bottomBase = bottomY - barWidth / 2;
                painter.drawArrow(centerX, right, left, bottomBase, bottomBase, bottomY, -1, 2, 14606046);
                graphics.setColor(0);
                painter.fillTriangle(centerX, bottomY, right, bottomBase, left, bottomBase);
                // Thumb position in page coordinates: scrollY 400 with viewport 200 and length 800
                // gives 100 plus topBase (403) plus 1, that is 504. It is pinned below the top
                // arrow at scrollY 0 and kept above the bottom arrow.
                scrollThumbY = scrollY * viewportHeight / total + topBase + 1;
                if (scrollY == 0) {
                    scrollThumbY = topBase + 1;
                }
                if (scrollThumbY + scrollThumbHeight >= bottomBase) {
                    scrollThumbY = bottomBase - scrollThumbHeight - 1;
                }
                // Converts the thumb's page y back to screen y for the untranslated graphics.
                int thumbTop = scrollThumbY - scrollY;
                graphics.setColor(12632256);
                graphics.fillRect(left - 1, thumbTop, right - left + 2, scrollThumbHeight);
                graphics.setColor(16777215);
                graphics.drawRect(left - 1, thumbTop, right - left + 1, scrollThumbHeight);
                graphics.setColor(0);
                graphics.drawLine(left - 1, thumbTop + scrollThumbHeight, right + 1, thumbTop + scrollThumbHeight);
                graphics.drawLine(right, thumbTop + scrollThumbHeight, right, thumbTop);
            }
        }
    }

    private void handleAction(int action) {
        try {
            // Any action resets paintCount, so the toolbar is drawn again on the next paint.
            paintCount = 0;
            switch (action) {
                // The negative codes come only through keyMap in mapKey; here -1006 opens the home
                // url, -1005 shows the time, -1004 toggles full screen, -1003 runs the custom key
                // command, and -1002 and -1001 scroll a line down and up (a page in wide layout).
                case -1006:
                    stopLoader();
                    openAnchor(MainMenu.loader.homeUrl);
                    break;
                case -1005:
                    showTime();
                    break;
                case -1004:
                    fullScreen = !fullScreen;
                    setFullScreenMode(fullScreen);
                    // Switching modes changes the canvas size, so both viewport dimensions are
                    // read again.
                    viewportHeight = getHeight();
                    viewportWidth = getWidth();
                    repaint(0, 0, getWidth(), getHeight());
                    break;
                case -1003:
                    MainMenu.loader.handleItem(MainMenu.loader.customKeyCommand, this);
                    break;
                case -1002:
                    if (wideLayout) {
                        scrollPage(true);
                        break;
                    }
                    scrollBy(font.getHeight());
                    break;
                case -1001:
                    if (wideLayout) {
                        scrollPage(false);
                        break;
                    }
                    scrollBy(-font.getHeight());
                    break;
                // In normal layout up and down move the link focus and left and right scroll a
                // page; in wide layout up and down scroll a line and left and right pan 8 pixels.
                case UP:
                    if (wideLayout) {
                        scrollBy(-font.getHeight());
                        break;
                    }
                    moveFocus(false);
                    break;
                case LEFT:
                    if (wideLayout) {
                        scrollHorizontally(-8);
                        break;
                    }
                    scrollPage(false);
                    break;
                case RIGHT:
                    if (wideLayout) {
                        scrollHorizontally(8);
                        break;
                    }
                    scrollPage(true);
                    break;
                case DOWN:
                    if (wideLayout) {
                        scrollBy(font.getHeight());
                        break;
                    }
                    moveFocus(true);
                    break;
                case FIRE:
                    activateLink();
                    break;
                case KEY_POUND:
                    // Pound, star, 7 and 9 act only with shortcuts enabled; pound hands the canvas
                    // to openViewer.
                    if (shortcutsEnabled) {
                        openViewer(this);
                    }
                    break;
                case KEY_STAR:
                    if (shortcutsEnabled) {
                        MainMenu.loader.handleItem(MainMenu.loader.reloadItem, this);
                    }
                    break;
                case KEY_NUM0:
                    toggleMenu();
                    break;
                case KEY_NUM1:
                    // Jumps alternately to the top and to the end of the page.
                    if (jumpState == 0) {
                        jumpState = 1;
                        if (wideLayout) {
                            // In wide layout, the jump pans one viewport width less 8 pixels
                            // horizontally instead of scrolling.
                            scrollHorizontally(8 - viewportWidth);
                            break;
                        }
                        scrollToTop();
                        break;
                    }
                    jumpState = 0;
                    if (wideLayout) {
                        scrollHorizontally(viewportWidth - 8);
                        break;
                    }
                    scrollToEnd();
                    break;
                case KEY_NUM3:
                    MainMenu.loader.handleItem(MainMenu.loader.smsItem, this);
                    break;
                case KEY_NUM5:
                    activateLink();
                    break;
                case KEY_NUM7:
                    if (shortcutsEnabled) {
                        MainMenu.loader.handleItem(MainMenu.loader.backItem, this);
                    }
                    break;
                case KEY_NUM9:
                    if (shortcutsEnabled) {
                        MainMenu.loader.handleItem(MainMenu.loader.forwardItem, this);
                    }
                    break;
                default:
                    break;
            }
            // Exceptions from any action are swallowed, so a key press never fails.
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Finds the link that contains or follows the top item of the view.
    private int findLinkIndex() {
        // Starts from the focused link and picks a direction from whether that link starts before
        // topIndex. Going forward, it passes links that end before topIndex and returns the one
        // whose widgets include topIndex. When it was moving backwards and meets a link that
        // starts before topIndex without containing it, it returns the following link. Any failure
        // returns the index reached so far.
        int index = this.linkIndex;
        if (links != null && links.size() > 0 && topIndex < items.size()) {
            try {
                boolean forward = ((BaseItem) links.elementAt(index)).getIndex() < topIndex;
                BaseItem link;
                int first;
                while ((first = (link = (BaseItem) links.elementAt(index)).getIndex()) != topIndex) {
                    if (first < topIndex) {
                        for (int i = 1; i < link.getWidgetCount(); i++) {
                            first++;
                            if (first == topIndex) {
                                return index;
                            }
                        }
                        if (!forward) {
                            if (index < links.size() - 1) {
                                index++;
                            }
                            return index;
                        }
                        if (index >= links.size() - 1) {
                            return index;
                        }
                        index++;
                        continue;
                    }
                    if (forward || index <= 0) {
                        return index;
                    }
                    index--;
                }
                return index;
            } catch (Exception e) {}
        }
        return index;
    }

    public final String getImageUrl() {
        String url = null;
        if (links != null && items != null && linkIndex >= 0 && linkIndex < links.size()) {
            try {
                ContentItem link = (ContentItem) links.elementAt(linkIndex);
                ImageItem image = (ImageItem) items.elementAt(link.firstIndex);
                if ((url = image.key).startsWith("fullimg")) {
                    url = new StringBuffer().append("http").append(url.substring("fullimg".length())).toString();
                }
            } catch (Exception e) {}
        }
        return url;
    }

    public final String getLinkUrl() {
        String url = null;
        if (links != null && linkIndex >= 0 && linkIndex < links.size()) {
            try {
                String target;
                if ((target = ((ContentItem) links.elementAt(linkIndex)).describe(this, 0, 0)).length() > 0
                        && target.charAt(0) == '#') {
                    pendingReferrer = null;
                    int hash;
                    if ((hash = pageUrl.indexOf(35)) != -1) {
                        url = new StringBuffer().append(pageUrl.substring(0, hash)).append(target).toString();
                    } else {
                        url = new StringBuffer().append(pageUrl).append(target).toString();
                    }
                } else {
                    url = target;
                }
            } catch (Exception e) {
                url = pageUrl;
            }
        }
        return url;
    }

    public final void restoreSnapshot() {
        // Brings back the page saved by openViewer. When its items came back null, as after
        // openViewer released it under low memory, the request is loaded again with reload set,
        // which skips the cache lookup.
        if (pendingSnapshot != null) {
            restoreState(pendingSnapshot);
            pendingSnapshot.release();
            if (items == null && currentPage != null) {
                load(currentPage.url, currentPage.method, currentPage.postData, currentPage.params,
                        currentPage.contentType, currentPage.fromLink, currentPage.cacheable, false, false, true);
            }
        }
        pendingSnapshot = null;
        System.gc();
    }

    public final String getFontMetrics() {
        // Returns the pixel widths of a fixed word and of "A" in the current font, joined by ":",
        // for example "60:7".
        return new StringBuffer()
                .append(font.stringWidth("\u041f\u0440\u043e\u0446\u0432\u0435\u0442\u0430\u043d\u0438\u0435"))
                .append(":").append(font.stringWidth("A")).toString();
    }

    private void restoreState(PageSnapshot snapshot) {
        pageUrl = snapshot.url;
        items = snapshot.items;
        backgrounds = snapshot.backgrounds;
        currentPage = snapshot.request;
        links = snapshot.links;
        pageName = snapshot.title;
        scrollY = snapshot.scrollY;
        anchorIndex = snapshot.anchors;
        imageMap = snapshot.images;
        contentHeight = snapshot.contentHeight;
        scrollX = snapshot.scrollX;
        wideLayout = snapshot.wideLayout;
        scrollWidth = snapshot.contentWidth;
        topIndex = snapshot.topIndex;
        linkIndex = snapshot.linkIndex;
        forms = snapshot.forms;
        // The status line is hidden; the old page's menu commands are removed before the
        // snapshot's are added, so they never pile up.
        statusText = "d";
        removeCommands(pageCommands);
        pageCommands = snapshot.commands;
        properties = snapshot.properties;
        skipCache = snapshot.skipCache;
        addCommands(pageCommands);
        repaint(0, 0, viewportWidth, viewportHeight);
    }

    // Translates a key code through the key map into a game action.
    private int mapKey(int key) {
        // Only digits, pound, star and the soft keys go through keyMap. When a map is set, such a
        // key with no row becomes -99999, which no case in handleAction matches. A row {KEY_NUM1,
        // -1005} would make key 1 show the time.
        if (key >= KEY_NUM0 && key <= KEY_NUM9 || key == KEY_POUND || key == KEY_STAR || key == AppUtil.leftSoftKey
                || key == AppUtil.rightSoftKey) {
            if (keyMap != null) {
                int pressed = key;
                key = -99999;
                for (int i = 0; i < keyMap.length; i++) {
                    if (keyMap[i][0] == pressed) {
                        key = keyMap[i][1];
                        break;
                    }
                }
            }
            // After remapping, digits 2, 4, 6 and 8 become the four directions, so handleAction
            // never sees those digits.
            if (key == KEY_NUM4) {
                key = LEFT;
            }
            if (key == KEY_NUM2) {
                key = UP;
            }
            if (key == KEY_NUM8) {
                key = DOWN;
            }
            if (key == KEY_NUM6) {
                key = RIGHT;
            }
        } else {
            try {
                // Any other key becomes its game action; if the lookup throws, the raw code is
                // kept.
                key = getGameAction(key);
            } catch (Exception e) {}
        }
        return key;
    }

    /**
     * Takes page state from a Document. Unlike restoreState, it does not remove the commands
     * that were there before.
     */
    public final void applyLayout(Document layout) {
        scrollX = layout.scrollX;
        scrollY = layout.startY;
        topIndex = layout.topIndex;
        linkIndex = layout.linkIndex;
        contentHeight = layout.totalHeight;
        // A page shorter than the view gets a contentHeight of twice viewHeight plus two lines, so
        // scrolling still has room: viewHeight 180 and a 16 pixel font give 392.
        if (contentHeight < viewHeight) {
            contentHeight = viewHeight * 2 + font.getHeight() * 2;
        }
        wideLayout = layout.wideLayout;
        links = layout.notes;
        pageCommands = layout.links;
        items = layout.items;
        properties = layout.properties;
        pageName = layout.title;
        backgrounds = layout.ads;
        statusText = "d";
        pageUrl = layout.pageUrl;
        // The page commands are added to the menu bar as they are set.
        addCommands(pageCommands);
    }

    public final synchronized void navigateHistory(int step) {
        // step is -1 for back, +1 for forward, or the offset to a cached slot passed in by
        // loadPage. Moving below slot 0 clamps to 0 and removes the back command.
        if (cacheCount > 0) {
            int previousIndex = this.cacheIndex;
            this.cacheIndex += step;
            if (this.cacheIndex < 0) {
                this.cacheIndex = 0;
                if (backTarget != null) {
                    removeCommand(backTarget);
                }
                return;
            }
            if (step == -1) {
                // If the old index was at or beyond cacheSize, the new index is put at
                // cacheSize-2, but never below 0.
                if (this.cacheIndex - step >= cacheSize) {
                    this.cacheIndex = cacheSize - 2;
                    if (this.cacheIndex < 0) {
                        this.cacheIndex = 0;
                    }
                }
                // The forward command is removed before being added, so it appears once in the
                // menu bar.
                if (forwardTarget != null && cacheSize > 1) {
                    removeCommand(forwardTarget);
                    addItem(forwardTarget);
                }
                boolean updated = false;
                int cached;
                // The current page's snapshot is refreshed in place when it is cached; when it is
                // not cached and the old index equalled cacheCount, it is appended, so going back
                // from the newest page keeps it reachable with forward.
                if (currentPage != null && currentPage.cacheable && !skipCache
                        && (cached = findCachedPage(currentPage.url, currentPage.method, currentPage.postData,
                                currentPage.params, currentPage.contentType)) >= 0) {
                    updated = true;
                    cachedPages[cached] = createSnapshot();
                }
                if (cacheCount == previousIndex && cacheSize > 1 && !updated && currentPage != null
                        && currentPage.cacheable && !skipCache) {
                    pushSnapshot();
                }
                if (this.cacheIndex == 0 && backTarget != null) {
                    removeCommand(backTarget);
                }
            } else {
                // The forward command goes when the next step would pass the last cached page, and
                // a move past the end is undone.
                if (this.cacheIndex + step >= cacheCount && forwardTarget != null) {
                    removeCommand(forwardTarget);
                }
                if (this.cacheIndex >= cacheCount) {
                    this.cacheIndex -= step;
                    return;
                }
                if (backTarget != null) {
                    removeCommand(backTarget);
                    addItem(backTarget);
                }
                int cached;
                if (currentPage != null && !skipCache && currentPage.cacheable
                        && (cached = findCachedPage(currentPage.url, currentPage.method, currentPage.postData,
                                currentPage.params, currentPage.contentType)) >= 0) {
                    cachedPages[cached] = createSnapshot();
                }
            }
            stopLoader();
            PageSnapshot previous;
            // A previous slot holding a released snapshot (items null) gets a fresh one, so the
            // page being left can be restored later.
            if (previousIndex < cachedPages.length && previousIndex >= 0
                    && (previous = cachedPages[previousIndex]) != null && previous.items == null) {
                cachedPages[previousIndex] = createSnapshot();
            }
            PageSnapshot target = cachedPages[this.cacheIndex];
            pageUrl = target.url;
            items = target.items;
            currentPage = target.request;
            // A released target is loaded again from its request with reload set; a target without
            // a request reloads by pageUrl alone.
            if (items == null) {
                if (currentPage != null) {
                    loadPage(currentPage.url, currentPage.method, currentPage.postData, currentPage.params,
                            currentPage.contentType, currentPage.fromLink, currentPage.cacheable, true, false, true,
                            baseUrl, servletPath);
                    return;
                }
                loadPage(pageUrl, null, null, null, null, false, false, true, false, true, baseUrl, servletPath);
                return;
            }
            restoreState(target);
            return;
        }
        if (backTarget != null) {
            removeCommand(backTarget);
        }
    }

    public final void openUrl(String url, boolean cacheable) {
        // A fragment-only url only rewrites pageUrl's fragment (replacing an existing one) and
        // loads nothing; everything else starts a load marked as followed from a link, not as a
        // reload.
        if (url.length() > 0 && url.charAt(0) == '#') {
            pendingReferrer = null;
            int hash;
            if ((hash = pageUrl.indexOf(35)) != -1) {
                pageUrl = new StringBuffer().append(pageUrl.substring(0, hash)).append(url).toString();
                return;
            }
            pageUrl = new StringBuffer().append(pageUrl).append(url).toString();
            return;
        }
        loadPage(url, null, null, null, null, true, cacheable, true, false, false, baseUrl, servletPath);
    }

    // Scrolls to an anchor of the current page when known, otherwise loads the url.
    public final void openAnchor(String url) {
        int hash;
        // The index must be greater than 0, so a url starting with '#' skips the anchor lookup. A
        // known anchor sets scrollY to its stored position; the jump and dirty flags let the next
        // paint realign topIndex and the link focus. Unknown anchors, or a page without anchors,
        // fall back to openUrl.
        if ((hash = url.indexOf(35)) > 0) {
            String anchor;
            if ((anchor = url.substring(hash + 1)) != null) {
                if (anchorIndex != null && !anchorIndex.isEmpty()) {
                    Integer position;
                    if ((position = (Integer) anchorIndex.get(anchor)) != null) {
                        scrollY = position;
                        jumpPending = true;
                        scrollDirty = true;
                        repaint(0, 0, viewportWidth, viewportHeight);
                        return;
                    }
                    openUrl(url, true);
                    return;
                }
                openUrl(url, true);
                return;
            }
            openUrl(url, true);
            return;
        }
        openUrl(url, true);
    }

    public final void scrollToAnchor(String anchor) {
        Integer position;
        // Unlike openAnchor, an unknown anchor does nothing.
        if (anchorIndex != null && !anchorIndex.isEmpty() && (position = (Integer) anchorIndex.get(anchor)) != null) {
            scrollY = position;
            jumpPending = true;
            scrollDirty = true;
            repaint(0, 0, viewportWidth, viewportHeight);
        }
    }

    public final void initDisplay() {
        String formats = "";
        try {
            // Image.createImage throws when a bundled probe image is missing or the format cannot
            // be decoded, so each format is added to the Accept list only if its probe loads.
            formats = Image.createImage("/1.jpg") != null ? "image/jpeg," : "";
        } catch (Exception e) {}
        try {
            formats = new StringBuffer().append(formats).append(Image.createImage("/1.gif") != null ? "image/gif," : "")
                    .toString();
        } catch (Exception e) {}
        acceptHeader = new StringBuffer().append(Mime.getSupportedTypes()).append(formats).toString();
        pageUrl = null;
        history = null;
        baseUrl = null;
        setFullScreenMode(fullScreen);
        pageName = null;
        imageMap = null;
        imagesEnabled = true;
        cver = null;
        serialNumber = null;
        atEnd = true;
        font = Font.getDefaultFont();
        wideLayout = false;
        viaWapGateway = false;
        scrollWidth = 0;
        contentHeight = 0;
        deviceType = 0;
        pendingReferrer = null;
        scrollY = 0;
        scrollX = 0;
        topIndex = 0;
        linkIndex = 0;
        items = null;
        backgrounds = null;
        links = null;
        forms = null;
        anchorIndex = null;
        scrollDirty = false;
        jumpPending = false;
        loader = null;
        // The error alert stays up until the user dismisses it.
        errorAlert = new Alert("\u041e\u0448\u0438\u0431\u043a\u0430:", null, null, AlertType.ERROR);
        pendingError = null;
        errorAlert.setTimeout(Alert.FOREVER);
        colorDisplay = display.isColor();
        colorCount = display.numColors();
        platform = System.getProperty("microedition.platform");
        locale = System.getProperty("microedition.locale");
        encoding = System.getProperty("microedition.encoding");
        // A five-character locale is extended with its language as a weaker choice: "en-US"
        // becomes "en-US, en;q=0.5".
        if (locale != null && locale.length() == 5) {
            locale = new StringBuffer().append(locale).append(", ").append(locale.substring(0, 2)).append(";q=0.5").toString();
        }
        viewportWidth = getWidth();
        viewportHeight = getHeight();
        // Recognizes some handsets by screen size, colors and platform.
        if (platform != null) {
            if (viewportWidth == 128 && viewportHeight == 96 && platform.startsWith("Nokia")) {
                deviceType = 5;
            } else if (viewportWidth == 96 && (viewportHeight == 54 || viewportHeight == 55 || viewportHeight == 52)
                    && (display.numColors() == 2 && platform.equals("j2me") || platform.startsWith("Nokia"))) {
                deviceType = 6;
            } else if (((viewportWidth != 132 || viewportHeight != 144 || colorCount != 65536)
                    && (viewportWidth != 120 || viewportHeight != 96 || display.numColors() != 4096)
                    || !platform.equals("j2me")) && viewportWidth == 160
                    && viewportHeight == 142 && platform.equals("j2me")) {
                deviceType = 4;
            }
        } else if (viewportWidth == 111 && viewportHeight == 100 && colorCount == 4
                || viewportWidth == 120 && viewportHeight == 160 && display.numColors() == 256 && colorDisplay
                || viewportWidth == 130 && viewportHeight == 130 && colorCount == 65536 && colorDisplay
                || viewportWidth == 208 && viewportHeight == 218 && colorCount == 65536 && colorDisplay
                || viewportWidth == 119 && viewportHeight == 64 && colorCount == 2) {
            bottomPadding = 10;
            if (viewportWidth == 130) {
                bottomPadding = 14;
            } else if (viewportWidth == 208) {
                bottomPadding = 5;
            }
            deviceType = 1;
        } else if (viewportHeight == 238 && viewportWidth == 240) {
            deviceType = 2;
        } else if ((viewportWidth != 208 || colorCount != 4096) && (viewportWidth != 128 || viewportHeight != 127)) {
            deviceType = 3;
        }
        viewHeight = viewportHeight - lineHeight - bottomPadding;
        // An offscreen buffer is made when the platform does not double-buffer, and for 240x238
        // with 4 colours as well.
        if (!isDoubleBuffered() || viewportHeight == 238 && viewportWidth == 240 && colorCount == 4) {
            offscreenImage = Image.createImage(viewportWidth, viewportHeight);
            offscreenGraphics = offscreenImage.getGraphics();
        }
    }

    private int findCachedPage(String url, String method, String postData, KeyValue[] params, String contentType) {
        // Returns the first slot whose snapshot request matches under isSameRequest, or -1 when
        // nothing matches, the array is missing or the comparison throws.
        try {
            if (cachedPages != null) {
                for (int i = 0; i < cachedPages.length; i++) {
                    if (cachedPages[i] != null
                            && isSameRequest(cachedPages[i].request, url, method, postData, contentType, params)) {
                        return i;
                    }
                }
                return -1;
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    public final void keyPressed(int keyCode) {
        // -9999 stays only if mapKey throws, and no action matches it.
        int action = -9999;
        try {
            action = mapKey(keyCode);
        } catch (Exception e) {}
        try {
            // The left soft key always acts as the menu toggle, even when keyMap maps it to
            // something else.
            if (AppUtil.leftSoftKey == keyCode) {
                action = KEY_NUM0;
            }
            // With the menu closed and shortcuts on, the right soft key acts as key 7 (back).
            // While the menu is open, keys go unmapped to the toolbar handler, except the menu
            // toggle itself.
            if (keyCode == AppUtil.rightSoftKey && shortcutsEnabled && !menuVisible) {
                handleAction(KEY_NUM7);
            } else if (menuVisible && action != KEY_NUM0) {
                handleToolbarKey(keyCode);
            } else {
                handleAction(action);
            }
            return;
        } catch (OutOfMemoryError e) {
            // Running out of memory during a key press only triggers a collection; the key is
            // lost.
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void keyRepeated(int keyCode) {
        // A held key repeats the same handling, so scrolling and focus moves continue while it is
        // down.
        keyPressed(keyCode);
    }

    // Frees cached pages step by step until the requested memory is available.
    public final void ensureMemory(long required) {
        // The threshold is minFreeMemory plus the request: the default 8000 with openViewer's
        // 10000 gives 18000 bytes. Steps: collect; release cached pages up to the first one
        // holding items; collect again only if at least 1800 bytes were free; then release every
        // snapshot and the pending one. If memory is still short, an OutOfMemoryError is thrown to
        // the caller.
        if (Runtime.getRuntime().freeMemory() <= minFreeMemory + required) {
            System.gc();
            long freeAfterGc;
            if ((freeAfterGc = Runtime.getRuntime().freeMemory()) <= minFreeMemory + required) {
                removeOldPages(true, false);
                if (freeAfterGc >= 1800L) {
                    System.gc();
                }
                if (Runtime.getRuntime().freeMemory() <= minFreeMemory + required) {
                    removeOldPages(true, true);
                    if (pendingSnapshot != null) {
                        pendingSnapshot.release();
                    }
                    System.gc();
                    if (Runtime.getRuntime().freeMemory() <= minFreeMemory + required) {
                        throw new OutOfMemoryError();
                    }
                }
            }
        }
    }

    private void scrollDown() {
        // Moves two lines down; going past contentHeight puts the view one line above the end: a
        // 16 pixel font, scrollY 490 and contentHeight 500 give 522, which is then set to 484.
        scrollY += font.getHeight() * 2;
        if (scrollY > contentHeight) {
            scrollY = contentHeight - font.getHeight();
        }
    }

    public final void moveFocus(boolean down) {
        try {
            if (down) {
                // The scan stops at the first later link whose last widget has a size and steps
                // back one, so the ++ below lands on it and links with zero-size widgets are
                // skipped. If no later link has a size, the focus stays on the last link.
                if (links != null && this.linkIndex < links.size() - 1) {
                    int index = this.linkIndex;
                    while (index < links.size() - 1) {
                        BaseItem link = (BaseItem) links.elementAt(++index);
                        Widget item;
                        if ((item = (Widget) items.elementAt(link.getIndex() + link.getWidgetCount() - 1)).getHeight() != 0
                                || item.getWidth() != 0) {
                            index--;
                            break;
                        }
                    }
                    if (index == links.size()) {
                        return;
                    }
                    this.linkIndex = index;
                    BaseItem link = (BaseItem) links.elementAt(this.linkIndex);
                    Widget item;
                    // If the focused link ends above the bottom of the view less one line, focus
                    // moves to the next link, with a two-line scroll when that link starts below
                    // the view and the page has not ended.
                    if ((item = (Widget) items.elementAt(link.getIndex() + link.getWidgetCount() - 1)).y + item.getHeight()
                            < scrollY + viewHeight - font.getHeight()) {
                        this.linkIndex++;
                        if (((Widget) items.elementAt(((BaseItem) links.elementAt(this.linkIndex)).getIndex())).y
                                >= scrollY + viewHeight && !atEnd) {
                            scrollDown();
                        }
                        repaint(0, 0, viewportWidth, viewportHeight);
                        return;
                    }
                    // Otherwise the next link takes the focus if it starts inside the view. If
                    // not, a current link that runs past the view is scrolled two lines, and
                    // failing that the view moves a page unless the page has ended.
                    if (((Widget) items.elementAt(((BaseItem) links.elementAt(this.linkIndex + 1)).getIndex())).y
                            < scrollY + viewHeight) {
                        this.linkIndex++;
                        repaint(0, 0, viewportWidth, viewportHeight);
                        return;
                    }
                    if (item.y + item.getHeight() > scrollY + viewHeight - font.getHeight()) {
                        scrollDown();
                        repaint(0, 0, viewportWidth, viewportHeight);
                        return;
                    }
                    if (!atEnd) {
                        scrollPageDown();
                        repaint(0, 0, viewportWidth, viewportHeight);
                    }
                    return;
                }
                // With no later link, down only scrolls two lines until the page end.
                if (!atEnd) {
                    scrollDown();
                    repaint(0, 0, viewportWidth, viewportHeight);
                }
                return;
            }
            if (links != null && this.linkIndex > 0 && this.linkIndex < links.size()) {
                // Up changes focus only when the focused link's first item is not above the view;
                // a link above the view just scrolls up.
                if (((Widget) items.elementAt(((BaseItem) links.elementAt(this.linkIndex)).getIndex())).y >= scrollY) {
                    int index = this.linkIndex;
                    // The backward scan skips links whose last widget has no size, the same way as
                    // the downward scan; reaching index 0 means there is no earlier link to move
                    // to.
                    while (index > 0) {
                        BaseItem link = (BaseItem) links.elementAt(--index);
                        Widget item;
                        if ((item = (Widget) items.elementAt(link.getIndex() + link.getWidgetCount() - 1)).getHeight() != 0
                                || item.getWidth() != 0) {
                            index++;
                            break;
                        }
                    }
                    if (index == 0) {
                        return;
                    }
                    this.linkIndex = index;
                    BaseItem link = (BaseItem) links.elementAt(--this.linkIndex);
                    Widget item;
                    // When the new link ends above the view, the view scrolls up two lines; if it
                    // is still above after that, the focus goes back to the link that had it.
                    if ((item = (Widget) items.elementAt(link.getIndex() + link.getWidgetCount() - 1)).y + item.getHeight()
                            <= scrollY && scrollY > 0) {
                        scrollUp();
                        if (item.y + item.getHeight() <= scrollY) {
                            this.linkIndex++;
                        }
                    }
                } else {
                    scrollUp();
                }
                repaint(0, 0, viewportWidth, viewportHeight);
                return;
            }
            if (scrollY > 0) {
                scrollUp();
                repaint(0, 0, viewportWidth, viewportHeight);
            }
            return;
        } catch (ArrayIndexOutOfBoundsException e) {
            return;
        }
    }

    private void scrollUp() {
        // Moves two lines up, never above the top of the page.
        scrollY -= font.getHeight() * 2;
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    public final void paint(Graphics graphics) {
        try {
            if (offscreenGraphics == null) {
                paintPage(graphics);
            } else {
                // The offscreen buffer gets the same clip as the screen, and the whole image is
                // then copied, outside the clip staying clipped on the screen graphics.
                offscreenGraphics.setClip(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                        graphics.getClipHeight());
                paintPage(offscreenGraphics);
                graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            return;
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
    }

    private void handleToolbarPointer(int x, int y) {
        // Reached for taps below the content or while the menu or the pager is open. With the
        // pager expanded, a tap picks the entry under it (if any), then closes the pager and the
        // menu.
        if (menuBar.mode != MenuBar.EXPANDED && menuBar.mode != MenuBar.FOCUSED) {
            if (pager.visibleCount < pager.size() && pager.selected >= pager.visibleCount - 1) {
                TreeNode command = pager.nodeAt(x, y);
                focusArea = 1;
                if (command != null) {
                    MainMenu.loader.handleItem(command, this);
                }
                setToolbarState(MenuBar.HIDDEN, 0, 0);
                pager.selected = 0;
                menuVisible = false;
                repaint(0, 0, viewportWidth, getHeight());
                return;
            }
            // In the toolbar strip, unless auto-hidden: a tap on the menu bar opens it at the
            // first entry, a tap right of the status bar's x runs the chat command, and a tap in
            // between runs a pager entry with text or expands the pager for an entry without text.
            if (y > viewportHeight && !autoHideToolbar) {
                if (x < menuBar.x + menuBar.width) {
                    setToolbarState(MenuBar.EXPANDED, 0, 0);
                    menuBar.selectedIndex = 0;
                    focusArea = 0;
                    menuVisible = true;
                } else if (x > statusBar.x) {
                    menuVisible = false;
                    setToolbarState(MenuBar.HIDDEN, 0, 0);
                    MainMenu.loader.handleItem(MainMenu.loader.chatItem, this);
                } else {
                    TreeNode command = pager.nodeAt(x, y);
                    focusArea = 1;
                    if (command != null) {
                        if (command.text != null) {
                            MainMenu.loader.handleItem(command, this);
                            setToolbarState(MenuBar.HIDDEN, 0, 0);
                        } else {
                            pager.selected = pager.visibleCount - 1;
                            setToolbarState(MenuBar.HIDDEN, 1, 0);
                            menuVisible = true;
                        }
                    }
                }
                repaint(0, 0, viewportWidth, getHeight());
            }
            return;
        }
        TreeNode command;
        // With the menu open, a tap on an entry without text keeps it open (a submenu); an entry
        // with text closes the menu and runs its command. A tap outside closes the menu and
        // restores the toolbar to its auto-hide setting.
        if ((command = menuBar.itemAt(x, y)) != null) {
            if (command.text == null) {
                menuBar.mode = MenuBar.EXPANDED;
            } else {
                setToolbarState(MenuBar.HIDDEN, 0, 0);
                menuVisible = false;
                MainMenu.loader.handleItem(command, this);
            }
        } else {
            setToolbarVisible(!autoHideToolbar);
            setToolbarState(MenuBar.HIDDEN, 0, 0);
            menuVisible = false;
        }
        focusArea = 0;
        repaint(0, 0, viewportWidth, getHeight());
    }

    public final void pointerDragged(int x, int y) {
        // Acts only in the content area and only while the menu is closed and the pager is not
        // expanded, meaning the selection is before the last visible slot, or all entries fit.
        // Vertical moves scroll by the pointer's change unless the press began on the scroll bar
        // strip; horizontal moves pan, which scrollHorizontally ignores outside wide layout.
        if (y < viewportHeight && lastPointerY < viewportHeight && menuBar.mode != MenuBar.EXPANDED
                && menuBar.mode != MenuBar.FOCUSED
                && (pager.selected < pager.visibleCount - 1 && pager.visibleCount <= pager.size()
                        || pager.visibleCount > pager.size())) {
            if (y != lastPointerY && lastPointerX < viewportWidth - scrollBarWidth) {
                scrollBy(y - lastPointerY);
                // The last position is updated only on an axis that moved, so each call applies
                // only the movement since the previous one.
                lastPointerY = y;
            }
            if (x != lastPointerX) {
                scrollHorizontally(x - lastPointerX);
                lastPointerX = x;
            }
        }
    }

    public final void pointerPressed(int x, int y) {
        // The press position is kept for pointerDragged and pointerReleased, which read it for
        // drags and thumb moves.
        lastPointerX = x;
        lastPointerY = y;
        if (y < viewportHeight && menuBar.mode != MenuBar.EXPANDED && menuBar.mode != MenuBar.FOCUSED
                && (pager.selected < pager.visibleCount - 1 && pager.visibleCount <= pager.size()
                        || pager.visibleCount > pager.size())) {
            menuVisible = false;
            setToolbarState(MenuBar.HIDDEN, 0, 0);
            if (links != null) {
                try {
                    if (x >= viewportWidth - scrollBarWidth) {
                        // Tap on the scroll bar outside the thumb.
                        if (contentHeight > viewportHeight
                                && (y + scrollY < scrollThumbY || y + scrollY > scrollThumbY + scrollThumbHeight
                                        && y <= viewportHeight)
                                && (scrollY + y < scrollThumbY || scrollY + y > scrollThumbHeight + scrollThumbY)) {
                            if (scrollY + y > scrollThumbY && y < viewportHeight - scrollBarWidth / 2) {
                                scrollY += viewHeight;
                                if (scrollY > contentHeight) {
                                    scrollY = contentHeight - viewHeight;
                                }
                            } else if (scrollY + y < scrollThumbY && y > scrollBarWidth / 2) {
                                scrollY -= viewHeight;
                            } else if (y < scrollBarWidth / 2) {
                                scrollY -= font.getHeight();
                            } else if (y >= viewportHeight - scrollBarWidth / 2) {
                                scrollY += font.getHeight();
                                if (scrollY > contentHeight) {
                                    scrollY -= font.getHeight();
                                }
                            }
                            if (scrollY < 0) {
                                scrollY = 0;
                            }
                            scrollDirty = true;
                            repaint(0, 0, viewportWidth, viewportHeight);
                        }
                    } else {
                        // Searches the links around the focused one for the tapped item.
                        int pageY = scrollY + y;
                        int index = this.linkIndex;
                        boolean directionKnown = false;
                        boolean forward = true;
                        while (index >= 0 && index < links.size()) {
                            BaseItem link = (BaseItem) links.elementAt(index);
                            int itemIndex = link.getIndex();
                            if (directionKnown && !forward) {
                                itemIndex = itemIndex + link.getWidgetCount() - 1;
                            }
                            while (itemIndex >= link.getIndex() && itemIndex < link.getIndex() + link.getWidgetCount()) {
                                Widget item = (Widget) items.elementAt(itemIndex);
                                if (pageY < item.y) {
                                    if (!directionKnown) {
                                        forward = false;
                                        directionKnown = true;
                                    } else if (forward) {
                                        return;
                                    }
                                    itemIndex--;
                                    continue;
                                }
                                if (pageY > item.y + item.getHeight()) {
                                    if (!directionKnown) {
                                        forward = true;
                                        directionKnown = true;
                                    } else if (!forward) {
                                        return;
                                    }
                                    itemIndex++;
                                    continue;
                                }
                                if (x < item.x) {
                                    if (!directionKnown) {
                                        forward = false;
                                        directionKnown = true;
                                    } else if (forward) {
                                        return;
                                    }
                                    itemIndex--;
                                    continue;
                                }
                                if (x <= item.x + item.getWidth()) {
                                    link.show(this, display, this, x - item.x, pageY - item.y, true);
                                    repaint(0, 0, viewportWidth, viewportHeight);
                                    return;
                                }
                                if (!directionKnown) {
                                    forward = true;
                                    directionKnown = true;
                                } else if (!forward) {
                                    return;
                                }
                                itemIndex++;
                            }
                            if (forward) {
                                index++;
                                continue;
                            }
                            index--;
                        }
                    }
                } catch (OutOfMemoryError | ArrayIndexOutOfBoundsException e) {}
            }
            // The repaint includes the toolbar area, since a content tap also closes the menu.
            repaint(0, 0, viewportWidth, getHeight());
            return;
        }
        handleToolbarPointer(x, y);
    }

    public final void pointerReleased(int x, int y) {
        if (y < viewportHeight && menuBar.mode != MenuBar.EXPANDED && menuBar.mode != MenuBar.FOCUSED
                && (pager.selected < pager.visibleCount - 1 && pager.visibleCount <= pager.size()
                        || pager.visibleCount > pager.size())) {
            try {
                int bottom;
                // Uses the same scrolled length as paintScrollBar: the larger of the last item's
                // bottom and contentHeight.
                int total = (bottom = ((Widget) items.elementAt(items.size() - 1)).y
                        + ((Widget) items.elementAt(items.size() - 1)).getHeight()) > contentHeight ? bottom
                        : contentHeight;
                // Dragging the scroll bar thumb.
                if (!wideLayout && total > viewportHeight && lastPointerX > viewportWidth - scrollBarWidth
                        && lastPointerY + scrollY >= scrollThumbY
                        && lastPointerY + scrollY <= scrollThumbY + scrollThumbHeight && lastPointerY != y) {
                    scrollY = total * y / viewportHeight - y - 2 - scrollBarWidth / 2;
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                    scrollDirty = true;
                    repaint(0, 0, viewportWidth, viewportHeight);
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private void toggleMenu() {
        // Each toggle starts with the focus on the menu bar and the pager and status bar back at
        // their first entries.
        focusArea = 0;
        menuBar.selectedIndex = -1;
        pager.selected = 0;
        statusBar.activeIndex = 0;
        menuVisible = !menuVisible;
        // Without auto-hide the toolbar is always shown, and only the menu bar's state changes
        // between focused and hidden.
        if (menuVisible && !autoHideToolbar) {
            setToolbarState(MenuBar.FOCUSED, 0, 0);
        } else if (!autoHideToolbar) {
            setToolbarState(MenuBar.HIDDEN, 0, 0);
        }
        // With auto-hide, opening shows the toolbar and closing drops its inset; the menu bar is
        // left focused either way, and pager and status bar are cleared.
        if (autoHideToolbar) {
            if (menuVisible) {
                setToolbarVisible(true);
                menuBar.mode = MenuBar.FOCUSED;
            } else {
                bottomInset = 0;
                menuBar.mode = MenuBar.FOCUSED;
            }
            pager.focused = 0;
            statusBar.online = 0;
        }
        // The full canvas is repainted so the toolbar area is redrawn too.
        paintCount = 0;
        repaint(0, 0, getWidth(), getHeight());
    }

    public final void removeCommand(TreeNode command) {
        // Goes straight to the menu bar, so it needs initLayout to have run.
        menuBar.removeItem(command);
    }

    public final void removeCommands(Vector commands) {
        if (commands != null) {
            for (int i = 0; i < commands.size(); i++) {
                removeCommand((TreeNode) commands.elementAt(i));
            }
            return;
        }
    }

    public final void scrollPage(boolean down) {
        if (down) {
            // Down pages only while the view's bottom has not passed contentHeight, up only while
            // scrollY is above 0; both mark the focus for update.
            if (scrollY + viewportHeight <= contentHeight) {
                scrollPageDown();
                scrollDirty = true;
                repaint(0, 0, viewportWidth, viewportHeight);
                return;
            }
        } else if (scrollY > 0) {
            scrollPageUp();
            scrollDirty = true;
            repaint(0, 0, viewportWidth, viewportHeight);
        }
    }

    public final void scrollBy(int delta) {
        // The result stays within 0 and contentHeight itself, so the view can move until its top
        // reaches the end of the content; a repaint happens only when scrollY changes.
        if (scrollY + delta <= 0) {
            if (scrollY != 0) {
                scrollY = 0;
                scrollDirty = true;
                repaint(0, 0, viewportWidth, viewportHeight);
                return;
            }
        } else if (scrollY + delta >= contentHeight) {
            if (scrollY != contentHeight) {
                scrollY = contentHeight;
                scrollDirty = true;
                repaint(0, 0, viewportWidth, viewportHeight);
                return;
            }
        } else if (delta != 0) {
            scrollY += delta;
            scrollDirty = true;
            repaint(0, 0, viewportWidth, viewportHeight);
        }
    }

    /**
     * Works only in wide layout. Pans are clamped to [0, scrollWidth - viewportWidth]. A content
     * width of 0 or less means there is no right limit.
     */
    public final void scrollHorizontally(int delta) {
        if (wideLayout) {
            if (scrollX + delta <= 0) {
                scrollX = 0;
            } else if (scrollWidth > 0 && scrollX + delta >= scrollWidth - viewportWidth) {
                // When the content is narrower than the viewport, a move to the right leaves
                // scrollX unchanged.
                if (scrollWidth > viewportWidth) {
                    scrollX = scrollWidth - viewportWidth;
                }
            } else {
                scrollX += delta;
            }
            repaint(0, 0, viewportWidth, viewportHeight);
        }
    }

    public final void reloadForm() {
        // Sends the fields stored by the last submitForm again, with an empty url and method and
        // marked cacheable.
        if (formFields != null) {
            load("", "", null, formFields, null, false, true, true, false, false);
        }
    }

    public final synchronized void submitForm(KeyValue[] formFields, String host, String path) {
        if (formFields != null) {
            // Kept so that reloadForm can send the same fields again.
            this.formFields = formFields;
            // If either host or path is missing, both fall back to baseUrl and servletPath; the
            // form is posted with an empty url and is not cached.
            if (host == null || path == null) {
                host = baseUrl;
                path = servletPath;
            }
            loadPage("", "POST", null, formFields, null, false, false, false, false, false, host, path);
        }
    }

    public final synchronized void setCacheSize(int size) {
        // A positive size disposes all cached pages and allocates a new empty array; a size of
        // zero or less leaves cacheSize and the array as they are and only resets the counters.
        if (size > 0) {
            cacheSize = size;
            removeOldPages(false, true);
            cachedPages = new PageSnapshot[size];
        }
        cacheIndex = 0;
        cacheCount = 0;
    }

    public final void setFont(Font font) {
        // A null font falls back to the default font; the toolbar parts keep theirs, unlike
        // applyFont.
        if (font == null) {
            font = Font.getDefaultFont();
        }
        this.font = font;
    }

    private void updateLayout() {
        // Each part may still be null before initLayout, hence the checks; all of them are moved
        // to the content area's bottom edge with the inset as height.
        if (toolBar != null) {
            toolBar.y = viewportHeight;
            toolBar.height = bottomInset;
        }
        if (menuBar != null) {
            menuBar.y = viewportHeight;
            menuBar.height = bottomInset;
        }
        if (pager != null) {
            pager.y = viewportHeight;
            pager.height = bottomInset;
        }
        if (statusBar != null) {
            statusBar.y = viewportHeight;
            statusBar.height = bottomInset;
        }
    }

    public final void setNavigationTargets(TreeNode backTarget, TreeNode screenCommand,
            TreeNode forwardTarget) {
        // These three commands are added to and removed from the menu bar as navigation and screen
        // changes make them usable.
        this.backTarget = backTarget;
        this.screenCommand = screenCommand;
        this.forwardTarget = forwardTarget;
    }

    public final void setAutoHideToolbar(boolean autoHideToolbar) {
        // The inset is set before initLayout so the new toolbar parts get the right height; each
        // call builds all of them again.
        this.autoHideToolbar = autoHideToolbar;
        setToolbarVisible(!this.autoHideToolbar);
        initLayout();
    }

    public final void finishLoading(boolean add) {
        try {
            // Nothing is recorded unless add is true.
            if (!add) {
                return;
            }
            if (history == null) {
                history = new PageRequest[8];
            }
            // Entries are named after the page title or "unnamed", cut to nine characters when
            // longer than ten: "Weather forecast" becomes "Weather f".
            String name = "unnamed";
            if (pageName != null && pageName.length() > 0) {
                name = pageName;
            }
            if (name.length() > 10) {
                name = name.substring(0, 9);
            }
            boolean found = false;
            for (int i = 0; i < history.length; i++) {
                // An entry matches when its url equals the current one or differs only by a
                // trailing "/", and its params are equal pairwise or both null.
                if (history[i] != null && history[i].url != null && (history[i].url.equals(this.currentPage.url)
                        || this.currentPage.url != null
                        && (new StringBuffer().append(history[i].url).append("/").toString().equals(this.currentPage.url)
                        || history[i].url.equals(new StringBuffer().append(this.currentPage.url).append("/").toString())))) {
                    if (history[i].params != null && this.currentPage.params != null) {
                        if (history[i].params.length == this.currentPage.params.length) {
                            boolean differs = false;
                            for (int j = 0; j < this.currentPage.params.length; j++) {
                                if (!history[i].params[j].name.equals(this.currentPage.params[j].name)
                                        || !history[i].params[j].value.equals(this.currentPage.params[j].value)) {
                                    differs = true;
                                    break;
                                }
                            }
                            if (!differs) {
                                found = true;
                                break;
                            }
                        }
                    } else if (history[i].params == null && this.currentPage.params == null) {
                        found = true;
                        break;
                    }
                }
            }
            // A new request is stored as the same object that currentPage refers to, named in
            // place. When slot 0 holds something, every entry moves down one slot and the eighth
            // drops off.
            if (!found && this.currentPage != null) {
                PageRequest entry = this.currentPage;
                entry.name = name;
                if (history[0] != null && (history[0].params != null || history[0].url != null)) {
                    for (int i = history.length - 1; i > 0; i--) {
                        history[i] = history[i - 1];
                    }
                }
                history[0] = entry;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void setToolbarVisible(boolean visible) {
        // The icon strip is loaded once and kept until initLayout drops it.
        if (icons == null) {
            icons = MainMenu.loadIcon("t");
        }
        if (visible) {
            if (icons != null) {
                // The inset is the icon height plus 4, or 18 without icons: 14 pixel icons give
                // 18.
                bottomInset = icons.getHeight() + 4;
            } else {
                bottomInset = 18;
            }
        } else {
            bottomInset = 0;
        }
        // viewportHeight is reduced by the new inset and viewHeight is recomputed from it.
        viewportHeight -= bottomInset;
        viewHeight = viewportHeight - lineHeight - bottomPadding;
    }

    public final void setScreen(Object currentScreen) {
        // The screen command in the menu bar follows whether a screen is set.
        this.currentScreen = currentScreen;
        refreshScreen();
    }

    public final void saveState(Document layout) {
        // The counterpart of applyLayout, but it writes no vertical scroll position or total
        // height, which applyLayout reads as startY and totalHeight; it adds the viewport width
        // and font height instead.
        layout.scrollX = scrollX;
        layout.topIndex = topIndex;
        layout.linkIndex = linkIndex;
        layout.viewportWidth = viewportWidth;
        layout.fontHeight = font.getHeight();
        layout.wideLayout = wideLayout;
        layout.notes = links;
        layout.links = pageCommands;
        layout.items = items;
        layout.ads = backgrounds;
        layout.properties = properties;
        layout.title = pageName;
        layout.pageUrl = pageUrl;
    }

    public final void setScroll(int scrollY, int scrollX) {
        // The arguments come in the order y, x; nothing is repainted and the link focus is not
        // updated.
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    public final void applyFont(Font font) {
        this.font = font;
        // Needs initLayout to have created the menu bar, status bar and pager, which share this
        // font.
        menuBar.setFont(this.font);
        statusBar.font = this.font;
        pager.font = this.font;
    }

    public final void refreshScreen() {
        // The screen command stays in the menu bar only while a screen is set.
        if (currentScreen == null) {
            removeCommand(screenCommand);
            return;
        }
        addItem(screenCommand);
    }

    public final void notifyListener(String text) {
        if (listener != null) {
            listener.addEntry(text);
        }
    }

    private void setToolbarState(int mode, int pagerState, int statusState) {
        // Sets the pager's focus state, the status bar's state and the menu bar's mode in one
        // call; callers pass 0 or 1 for the first two.
        pager.focused = pagerState;
        statusBar.online = statusState;
        menuBar.mode = mode;
    }

    public final void rememberLink() {
        // The next request sends the current url as referrer; loadPage clears it after handing it
        // on, startRequest does not.
        pendingReferrer = pageUrl;
    }

    public final void showNotify() {
        // An error that came in while the canvas was hidden is shown as soon as it reappears.
        if (pendingError != null) {
            errorAlert.setString(pendingError);
            pendingError = null;
            display.setCurrent(errorAlert, this);
        }
        // Frees cached pages when free memory is below minFreeMemory; the OutOfMemoryError it can
        // throw reaches this method's caller.
        ensureMemory(0L);
        repaint();
    }

    public final synchronized void startRequest(String url, String method, String postData, KeyValue[] params,
            String contentType, String host, String path) {
        // Starts a request without clearing the page or touching the cache, using a loader that is
        // given none of the page containers.
        stopLoader();
        loader = new PageLoader(this, url, method, postData, params, contentType, pendingReferrer, host, path);
        new Thread(loader).start();
    }

    public final synchronized void loadPage(String url, String method, String postData, KeyValue[] params,
            String contentType, boolean fromLink, boolean cacheable, boolean interactive, boolean prefetch,
            boolean reload, String host, String path) {
        try {
            stopLoader();
            int cached = -1;
            // A link to the page already shown, when cacheable, not a reload and not in the cache,
            // does nothing. A cached match jumps to its slot through navigateHistory with the
            // offset from cacheIndex.
            if (fromLink && cacheable && !reload && (cached = findCachedPage(url, method, postData, params, contentType)) < 0
                    && currentPage != null && isSameRequest(currentPage, url, method, postData, contentType, params)) {
                return;
            }
            if (cached >= 0) {
                navigateHistory(cached - cacheIndex);
            } else {
                // When caching is on and the shown page is cacheable: pages after the current one
                // are dropped, the current one's snapshot is refreshed or appended, back is
                // offered, forward is removed and cacheIndex moves to the end.
                if (cacheSize > 0 && currentPage != null && currentPage.cacheable && !this.skipCache && !reload) {
                    // Drops the pages after the current one before caching it.
                    if (cacheCount > cacheIndex + 1) {
                        for (int i = cacheIndex + 1; i < cachedPages.length; i++) {
                            if (cachedPages[i] != null) {
                                cachedPages[i].dispose();
                                cachedPages[i] = null;
                            }
                        }
                        cacheCount = cacheIndex;
                    }
                    if (cachedPages != null && this.pageUrl != null) {
                        int current;
                        if ((current = findCachedPage(currentPage.url, currentPage.method, currentPage.postData,
                                currentPage.params, currentPage.contentType)) >= 0) {
                            cachedPages[current] = createSnapshot();
                            // A snapshot refreshed at the current index is counted when the count
                            // did not yet include it.
                            if (cacheCount - 1 < cacheIndex) {
                                cacheCount++;
                            }
                        } else if (cacheCount == cacheIndex) {
                            pushSnapshot();
                        }
                    }
                    if (cacheCount > 0 && backTarget != null) {
                        addItem(backTarget);
                    }
                    if (forwardTarget != null) {
                        removeCommand(forwardTarget);
                    }
                    cacheIndex = cacheCount;
                } else if (cacheSize <= 0) {
                    removeOldPages(false, true);
                    if (backTarget != null) {
                        removeCommand(backTarget);
                    }
                    removeCommand(forwardTarget);
                }
                // reset runs after the snapshot was taken, so the snapshot keeps the old
                // containers while the page fields are cleared.
                reset();
                if (url == null) {
                    url = "";
                }
                this.pageUrl = url;
                currentPage = new PageRequest();
                currentPage.url = url;
                currentPage.method = method;
                currentPage.postData = postData;
                currentPage.params = params;
                currentPage.contentType = contentType;
                currentPage.fromLink = fromLink;
                currentPage.cacheable = cacheable;
                scrollY = 0;
                this.scrollX = 0;
                topIndex = 0;
                this.skipCache = false;
                linkIndex = 0;
                // New containers are shared with the loader thread, which fills them while paint
                // reads them.
                items = new Vector<>();
                links = new Vector<>();
                backgrounds = new Vector<>();
                forms = new Vector<>();
                anchorIndex = new Hashtable<>();
                removeCommands(pageCommands);
                pageCommands = new Vector<>();
                properties = new Hashtable<>();
                loading = true;
                loader = new PageLoader(this, url, method, postData, params, contentType, pendingReferrer, items, links,
                        forms, anchorIndex, pageCommands, properties, interactive, prefetch, host, path);
                // A referrer kept by rememberLink is used for this one request only.
                pendingReferrer = null;
                new Thread(loader).start();
            }
            return;
        } catch (OutOfMemoryError e) {
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public final void startTimeout() {
        // Schedules a single TimeoutTask after 5000 ms, which calls onTimeout and then stopTimers;
        // a second call replaces the references to the first timer.
        timer = new Timer();
        timeoutTask = new TimeoutTask(this);
        timer.schedule(timeoutTask, 5000L);
    }

    public final void stopLoader() {
        // The menu is always closed, but the status line is hidden only when a loader was running.
        setToolbarState(MenuBar.HIDDEN, 0, 0);
        menuVisible = false;
        try {
            if (loader != null) {
                loader.cancel();
                loader = null;
                statusText = "d";
                repaint(0, 0, viewportWidth, viewportHeight);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void scrollPageUp() {
        // Mirrors scrollPageDown, but clamps at the top of the page.
        scrollY -= viewHeight - bottomPadding - font.getHeight();
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    public final void load(String url, String method, String postData, KeyValue[] params, String contentType,
            boolean fromLink, boolean cacheable, boolean interactive, boolean prefetch, boolean reload) {
        // A request needs a url or parameters; with both null a NullPointerException is thrown
        // before anything changes.
        if (url == null && params == null) {
            throw new NullPointerException();
        }
        loadPage(url, method, postData, params, contentType, fromLink, cacheable, interactive, prefetch, reload,
                baseUrl, servletPath);
    }

    public final void openViewer(Object content) {
        stopLoader();
        // When leaving for the chat canvas, memory is freed first (ensureMemory may throw
        // OutOfMemoryError to the caller). The current page is saved in pendingSnapshot and
        // released again if free memory is under 30000 bytes, in which case restoreSnapshot
        // reloads it.
        if (currentScreen != MainMenu.chatCanvas) {
            System.gc();
            ensureMemory(10000L);
            this.pendingSnapshot = createSnapshot();
            if (Runtime.getRuntime().freeMemory() < 30000L) {
                this.pendingSnapshot.release();
                System.gc();
            }
            statusBar.setAlert(false, null);
            MainMenu.chatCanvas.pendingExit = true;
            MainMenu.chatCanvas.previousScreen = content;
            display.setCurrent(MainMenu.chatCanvas);
        } else {
            MainMenu.loader.buildMenu(AppUtil.pageMenu);
            MainMenu.chatCanvas.returnToPrevious();
        }
        // The page is reset in both cases; the saved snapshot still holds the old containers.
        reset();
        System.gc();
    }

    public final void scrollToTop() {
        if (scrollY != 0) {
            scrollY = 0;
            scrollDirty = true;
            repaint(0, 0, viewportWidth, viewportHeight);
        }
    }

    public static final String urlEncode(String text) {
        // Form-encodes the UTF-8 bytes, falling back to the platform encoding; a null text gives
        // an empty string.
        if (text == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            byte b;
            // Space becomes '+'; digits, letters and . - _ * are kept; a line feed becomes
            // "%0D%0A"; every other byte is written as '%' and two lowercase hex digits.
            if ((b = bytes[i]) == 32) {
                buffer.append('+');
            } else if (b >= 48 && b <= 57 || b >= 65 && b <= 90 || b >= 97 && b <= 122 || b == 46 || b == 45 || b == 95
                    || b == 42) {
                buffer.append((char) b);
            } else if (b == 10) {
                buffer.append("%0D%0A");
            } else {
                buffer.append('%');
                String hex;
                // Bytes are signed, so a byte over 127 gives eight hex digits such as "ffffffc3",
                // which are cut to the last two: "é" encodes as "%c3%a9". Values below 16 get a
                // leading zero: a tab becomes "%09".
                if ((hex = Integer.toHexString(b)).length() < 2) {
                    buffer.append('0');
                } else if (hex.length() > 2) {
                    hex = hex.substring(hex.length() - 2);
                }
                buffer.append(hex);
            }
        }
        return buffer.toString();
    }
}
