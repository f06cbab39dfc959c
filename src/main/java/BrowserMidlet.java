/*
 * Connects a PageCanvas browser to a tree of menu nodes and to the small list, text and form
 * screens that menu opens. The constructor builds the menu nodes and shared commands. initBrowser
 * (or getBrowser) creates the browser from stored settings, registers this object as its command
 * listener and fills its menu through buildMenu. handleItem dispatches a chosen menu node by
 * reference: it navigates, opens a popup screen, or fills browser.formFields and sends a server
 * request. commandAction then handles the OK and Cancel commands of those popups, applies the
 * choice and drops popup references so they can be rebuilt. handleItem, commandAction and
 * buildMenu dereference browser, so initBrowser must have run before any of them.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class  BrowserMidlet implements CommandListener {

    /**
     * Created once in the constructor and reused by every images list, so commandAction's identity
     * checks still match after imagesList is rebuilt.
     */
    private Command cancelImagesCommand,okImagesCommand;
    private Display display;
    /**
     * Image URL captured when the message form opens; the "Выбрть картинки" send option sends it,
     * and it is cleared after a send or a cancel.
     */
    private String pictureUrl;
    /**
     * Popup lists. defaultCommandFor compares the current screen against these to find its OK
     * command. zoomList is built once and kept, copyList is kept until its OK or Cancel nulls it,
     * and fontsList, imagesList and visitedList are built fresh each time they open.
     */
    private List copyList,fontsList,zoomList,visitedList,imagesList;
    /**
     * Screen shown when the user leaves the browser through mainMenuItem.
     */
    private MainMenu mainMenu;
    /**
     * The public nodes below are matched by reference in handleItem, so the instances added to the
     * browser menu must be these same objects.
     */
    public TreeNode addToCollectionItem;
    public TreeNode backItem;
    public TreeNode callItem;
    public TreeNode copyItem;
    public TreeNode addressItem;
    public TreeNode downloadItem;
    public TreeNode bookmarksItem;
    /**
     * Exist only after buildMenu runs in favorites mode, and the main menu and menu branches null
     * them again; while they are null, no node handed to handleItem can reach their branches.
     */
    private TreeNode downloadFavoItem,uploadFavoItem;
    public TreeNode fontsItem;
    public TreeNode forwardItem;
    public TreeNode fullScreenItem;
    public TreeNode enlargeImageItem;
    public TreeNode toggleMenuItem;
    public TreeNode chatItem;
    public TreeNode addressGoItem;
    public TreeNode functionsItem;
    public TreeNode historyItem;
    public TreeNode recommendedItem;
    public TreeNode reloadItem;
    public TreeNode menuItem;
    public TreeNode mainMenuItem;
    public TreeNode goToSiteItem;
    public TreeNode saveSiteItem;
    public TreeNode messageItem;
    public TreeNode hotKeysItem;
    public TreeNode smsItem;
    public TreeNode stopItem;
    public TreeNode imagesItem;
    public TreeNode keysItem;
    public TreeNode timeItem;
    public TreeNode blockItem;
    public TreeNode priorityItem;
    /**
     * Group nodes built with a null parent; the other nodes name one of them as their parent, and
     * backMenuItem is the parent of menuItem and mainMenuItem.
     */
    private TreeNode backMenuItem,showItem,phoneItem,navigationItem,goItem,settingsItem,toolsItem;
    /**
     * When non-null, the message form offers no send options and messageCommand sends this URL
     * instead; it is cleared after a send or a cancel.
     */
    public String presetUrl;
    public TreeNode customKeyCommand;
    public String homeUrl;
    /**
     * Built lazily by saveSiteItem; OK and Cancel null it along with its two commands, so the next
     * save starts from an empty box.
     */
    private TextBox saveUrlBox;
    /**
     * Replaced by initBrowser each time it runs; most branches below dereference it without a null
     * check.
     */
    private PageCanvas browser;
    /**
     * The message form and its fields are rebuilt each time messageItem opens it, and a send or a
     * cancel nulls them.
     */
    private Form messageForm;
    /**
     * Fallback host used by initBrowser when the stored "IP" value is missing or shorter than 9
     * characters.
     */
    private String defaultHost = "node1.webgate.example:8100";
    
    private TextField phoneField;
    private TextField messageField;
    /**
     * Send options, whose entries change from one opening to the next; messageCommand tells them
     * apart by label prefix.
     */
    private ChoiceGroup sendOptions;
    
    /**
     * Created once in the constructor and added to each newly built message form.
     */
    private Command cancelMessageCommand;
    private Command messageCommand;
    private Command copyCommand;
    private Command pasteCommand;
    private Command addressBookCommand;
    
    /**
     * These commands are created together with their popup and are null until then; a null field
     * never equals the non-null command commandAction receives.
     */
    private Command cancelVisitedCommand;
    private Command okVisitedCommand;
    private Command okTextCommand;
    private Command cancelTextCommand,cancelZoomCommand,okZoomCommand;
    private Command okFontCommand, cancelFontCommand;
    private Command okCopyCommand,cancelCopyCommand;

    /**
     * Builds the shared commands and the whole menu tree up front but creates no browser; that
     * happens only in initBrowser. Most of handleItem tells nodes apart by reference, so nodes
     * built with the same numbers, such as blockItem and priorityItem (both 4, 15), do not clash
     * there.
     */
    public BrowserMidlet(final Display display, final MainMenu mainMenu) {
        messageCommand=  new Command("Сообщение", Command.OK, 1);
        copyCommand=  new Command("Копировать", Command.OK, 12);
        pasteCommand=new Command("Вставить", Command.OK, 11);
        addressBookCommand = new Command("Адресная книга", Command.OK, 2);
        cancelMessageCommand = new Command("Отменено",Command.CANCEL, 1);
        
        // backMenuItem is built first because menuItem and mainMenuItem name it as their parent.
        backMenuItem=new TreeNode("Назад", 	4, 7, null, null);
	    menuItem=      new TreeNode("Меню",	3,8, null, backMenuItem);
	    mainMenuItem=  new TreeNode("Главное меню", 3, 9, null, backMenuItem);
	    settingsItem=         new TreeNode("Настройки", 			4, 6, null, null);
	    imagesItem=           new TreeNode("Картинки",                    4, 10, null, settingsItem);
	    fontsItem=             new TreeNode("Шрифты",                     4, 11, null, settingsItem);
	    hotKeysItem=            new TreeNode("ХотКей",                   4, 12, null, settingsItem);
	    keysItem=     new TreeNode("Клавиши",             4, 13, null, settingsItem);
	    toggleMenuItem=           new TreeNode("Выкл. меню",               4, 14, null, settingsItem);
	    priorityItem=         new TreeNode("Wap приоритет",               4, 15, null, settingsItem);
	    phoneItem=            new TreeNode("Телефон",                     4, 5, null, null);
	    blockItem=            new TreeNode("Блокировать",                      4, 15, null, phoneItem);
	    callItem=             new TreeNode("Звонок",                      4, 16, null, phoneItem);
	    smsItem=              new TreeNode("\u0421\u041c\u0421",                       4, 17, null,phoneItem);
	    showItem=             new TreeNode("Показать",                    4, 4, null, null);
		fullScreenItem=       new TreeNode("Во весь экран",               4, 19, null, showItem);
	    timeItem=       new TreeNode("Время",                      4, 20, null, showItem);
	    addressItem=          new TreeNode("Адрес",                   4, 18, null, showItem);
	    toolsItem=            new TreeNode("Инструменты",                     4, 3, null, null);
	    messageItem=          new TreeNode("Сообщение",                   4, 20, null, toolsItem);
	    copyItem=             new TreeNode("Копировать",                      4, 21, null, toolsItem);
	    chatItem=             new TreeNode("Чат",                      4, 24, null, toolsItem);
	    downloadItem=         new TreeNode("Загрузить",                  4, 22, null, toolsItem);
	    goToSiteItem=         new TreeNode("Перейти на сайт",                 4, 23, null, toolsItem);
	    saveSiteItem=         new TreeNode("Сохр. сайт",                 4, 27, null, toolsItem);
	    enlargeImageItem=     new TreeNode("Увеличить картинку",             4, 26,null, toolsItem);
	    navigationItem=       new TreeNode("Навигация",                4, 2, null, null);
	    reloadItem=            new TreeNode("Установить",                     3, 28, null, navigationItem);
	    stopItem=              new TreeNode("Стоп",                      6, 31, null, navigationItem);
	    backItem=             new TreeNode("Возврат", 2, 29, null, navigationItem);
	    forwardItem=          new TreeNode("Вперёд", 2, 30, null, navigationItem);
	    addToCollectionItem=new TreeNode("В коллекцию",4, 32, null, navigationItem);
	    goItem=               new TreeNode("Перейти",                        4, 1, null, null);
	    addressGoItem=        new TreeNode("Адрес",                   4, 33, null, goItem);
	    bookmarksItem=           new TreeNode("Закладки",             4, 35, null, goItem);
	    functionsItem=          new TreeNode("Функции",            4, 36, null, goItem);
	    recommendedItem=      new TreeNode("Рекомендованые",               4, 34, null, goItem);
	    historyItem= new TreeNode("История",         4, 37, null, goItem);
        // Image-list commands live for the whole object, unlike the other popups' commands, which
        // are created when their screen is first built.
        cancelImagesCommand = new Command("Отменено", Command.CANCEL, 1);
        okImagesCommand = new Command("\u041e\u041a", Command.OK, 1);
        // Only display and mainMenu are stored here; browser stays null until initBrowser.
        this.display = display;
        this.mainMenu = mainMenu;
    }

    /**
     * Stops any load, drops old pages and forgets the page URL. Does nothing while no browser
     * exists yet.
     */
    private void resetBrowser() {
        if (this.browser != null) {
            this.browser.stopLoader();
            this.browser.removeOldPages(false, true);
            this.browser.pageUrl = null;
        }
    }

    /**
     * Handles a chosen menu node. The stop node is checked first, then nodes with index 1, then
     * the remaining nodes by reference; a node that matches no branch does nothing.
     */
    public final void handleItem(TreeNode treeNode, Displayable caller) {
        if (treeNode == this.stopItem) {
            this.browser.stopLoader();
           	// Stop removes itself from the menu; onLoadProgress adds it again when the next load
           	// starts.
           	this.browser.removeCommand(this.stopItem);
        } else {
            // Index 1 acts like pressing OK on the caller. For the browser, defaultCommandFor
            // returns null and commandAction returns at once. For an unknown screen it returns a
            // blank OK command that matches no branch, so nothing happens either.
            if (treeNode.index == 1) {
                commandAction(defaultCommandFor(caller), caller);
            } else {
                String fullUrl;
                if (treeNode == this.backItem) {
                    this.browser.navigateHistory(-1);
                }
                else if (treeNode == this.forwardItem) {
                    this.browser.navigateHistory(1);
                }
                else if (treeNode == this.mainMenuItem) {
                    // Leaving for the main menu: the page menu is rebuilt, the favorites nodes are
                    // dropped, the browser is reset and its loading stopped, and memory is
                    // collected before the main menu is shown.
                    buildMenu(AppUtil.pageMenu);
                    this.browser.reloading = false;
                    this.downloadFavoItem = null;
                    this.uploadFavoItem = null;
                    this.browser.reset();
                    resetBrowser();
                    System.gc();
                    this.display.setCurrent(this.mainMenu);
                }
                else if (treeNode == this.menuItem) {
                    if (this.browser.currentScreen == null) {
                        // With no current screen there is nothing to return to, so this falls back
                        // to the main menu branch.
                        handleItem(this.mainMenuItem, caller);
                    } else {
                        this.browser.reset();
                        // A chat canvas keeps its loaded pages; for any other screen, loading
                        // stops and old pages are dropped.
                        if (!(this.browser.currentScreen instanceof MsnChatCanvas)) {
                            resetBrowser();
                        }
                        buildMenu(AppUtil.pageMenu);
                        this.downloadFavoItem = null;
                        this.uploadFavoItem = null;
                        System.gc();
                        if (this.browser.currentScreen instanceof FavoritesList) {
                        ((FavoritesList) this.browser.currentScreen).initialize();
                        }
                        if (this.browser.currentScreen instanceof MsnChatCanvas) {
                        ((MsnChatCanvas) this.browser.currentScreen).returnToPrevious();
                        } else if (this.browser.currentScreen instanceof RecommendScreen) {
                        ((RecommendScreen) this.browser.currentScreen).showCurrentList();
                        } else {
                        // Screens other than chat and recommendations are shown directly, so
                        // currentScreen must be a Displayable here or the cast throws.
                        this.display.setCurrent((Displayable)this.browser.currentScreen);
                        }                       
                    }
                }
                else if (treeNode.index == 5) {
                    // Index-5 nodes look up a base URL in browser.properties under the node's
                    // text, so that table must hold an entry for the label. A base that does not
                    // start with "para" gets the URL-encoded link URL appended, while one that
                    // does gets the raw page URL; for example, a base "s?q=" with link "a b"
                    // becomes "s?q=" plus the encoded form of "a b".
                    String baseUrl = (String) this.browser.properties.get(treeNode.text);
                    if (!baseUrl.startsWith("para")) {
                        fullUrl = baseUrl + PageCanvas.urlEncode(this.browser.getLinkUrl());
                    } else {
                        fullUrl = baseUrl + this.browser.pageUrl;
                    }
                    this.browser.openAnchor(fullUrl);
                }
                else if (treeNode == this.addToCollectionItem) {
                    // Each of the next three screens is constructed inside a try; on
                    // OutOfMemoryError memory is collected and the current screen stays as it was.
                    try {
                        this.display.setCurrent(new BookmarkEditForm(
                                this.display, "Пополнить коллекцию",
                                this.browser.pageName, this.browser.pageUrl, "", null, this.browser, -1));
                    } catch (OutOfMemoryError e) {
                        System.gc();
                    }
                }
                else if (treeNode == this.bookmarksItem) {
                    try {
                        this.display.setCurrent(new FavoritesList(this.browser, this.display));
                    } catch (OutOfMemoryError e) {
                        System.gc();
                    }
                }
                else if (treeNode == this.addressGoItem) {
                    try {
                            this.display.setCurrent(new UrlForm(this.browser, "Перейти на...", null, this.browser, this.display));
                    } catch (OutOfMemoryError e) {
                        System.gc();
                    }
                }
                else if (treeNode == this.enlargeImageItem) {
                    // Acts only when an image is selected; otherwise nothing is shown.
                    String imgUrl = this.browser.getImageUrl();
                    if (imgUrl != null) {
                        // Built once: the initial selection comes from browser.zoom - 1 at that
                        // moment, so zoom must be within 1..6 for the six rows. Later openings
                        // reuse the list with whatever row was last chosen.
                        if(this.zoomList==null){
                            zoomList = new List("Увеличить картинку",List.EXCLUSIVE);
                            String full_screen="Свернуть экран";
                            zoomList.append("Максимальное усиление", null);
                            zoomList.append("1"+full_screen, null);
                            zoomList.append("2"+full_screen, null);
                            zoomList.append("3"+full_screen, null);
                            zoomList.append("4"+full_screen, null);
                            zoomList.append("5"+full_screen, null);
                            zoomList.setSelectedIndex(this.browser.zoom - 1,true);
                            cancelZoomCommand=new Command("Отменено", Command.CANCEL, 1);
                            okZoomCommand= new Command("\u041e\u041a", Command.OK, 1);
                            zoomList.addCommand(okZoomCommand);
                            zoomList.addCommand(cancelZoomCommand);
                            
                            zoomList.setCommandListener(this);
                        }
                        this.display.setCurrent(this.zoomList);
                    }
                }
                 else if (treeNode == this.imagesItem) {               
                    // The image-setting list is built fresh each time. Its row index is the value
                    // stored in imageMode: 0 turns images off and 4 is full colour.
                    this.imagesList = new List("Настройка картинок", List.EXCLUSIVE);
                    this.imagesList.append("Отключить", null);
                    this.imagesList.append("Маленькие", null);
                    this.imagesList.append("Малоцветные", null);
                    this.imagesList.append("Стандартно", null);
                    this.imagesList.append("Полноцветное", null);
                    // imageMode must be 0..4 to select one of the five rows.
                    this.imagesList.setSelectedIndex(this.browser.imageMode, true);
                    this.imagesList.addCommand(this.cancelImagesCommand);
                    this.imagesList.addCommand(this.okImagesCommand);
                    this.imagesList.setCommandListener(this);
                    
                    this.display.setCurrent(this.imagesList);
                }
                else if (treeNode == this.historyItem) {
                    // With no history array, the item does nothing.
                    if (this.browser.history != null) {
                        // The visited list shows only history slots that have a URL;
                        // okVisitedCommand maps its row back to the slot.
                        this.visitedList = new List("Посещённая",List.IMPLICIT);
                    	// The commands are recreated with each list, and okVisitedCommand matches
                    	// only the latest pair.
                    	cancelVisitedCommand=new Command("Отменено", Command.CANCEL, 1);
                       okVisitedCommand= new Command("\u041e\u041a", Command.OK, 1);
                        this.visitedList.addCommand(okVisitedCommand);
                        this.visitedList.addCommand(cancelVisitedCommand);                        this.visitedList.setCommandListener(this);
                        for (int i = 0; i < this.browser.history.length; i++) {
                            if (this.browser.history[i] != null && this.browser.history[i].url != null) {
                             // Slots with a URL but no name are listed as "unnamed".
                             this.visitedList.append(this.browser.history[i].name == null ? "unnamed" : this.browser.history[i].name,null);
                            }
                        }
                        this.display.setCurrent(this.visitedList);

                    }
                }
                else if (treeNode == this.messageItem) {
                    // The message form is built only when there is something to share. On
                    // OutOfMemoryError the catch is empty, so the form is not shown and the
                    // current screen stays.
                    try {
                        StoreManager mobileStore = new StoreManager(AppUtil.regionCodes[0]);
                        mobileStore.readString("reg_mobile");
                        mobileStore.close();
                        this.pictureUrl = this.browser.getImageUrl();
                        // Nothing to send when there is no selected image, no page URL and no
                        // preset URL.
                        if (this.pictureUrl == null && this.browser.pageUrl == null && this.presetUrl == null)
                            return;
                           this.messageForm = new Form("Цветное сообщение");
                           this.sendOptions = new ChoiceGroup("Сообщение", ChoiceGroup.EXCLUSIVE);
                           this.phoneField = new TextField("Номер телефона", "", 50, TextField.PHONENUMBER);
                           // The text field is limited to AppUtil.chunkSize characters.
                           this.messageField = new TextField("Текст", "", AppUtil.chunkSize, TextField.ANY);
                        // With a preset URL, no option group is added to the form, and
                        // messageCommand never reads sendOptions.
                        if (this.presetUrl == null) {
                            if (this.pictureUrl != null) {
                                // The options vary from one opening to the next (picture only if
                                // an image is selected, link only if a non-"img" link exists), so
                                // their row indices shift; messageCommand therefore matches on
                                // label text rather than index.
                                this.sendOptions.append("Выбрть картинки", null);
                            }
                            this.sendOptions.append("Текущая страница", null);
                            if (this.browser.getLinkUrl()!=null && !this.browser.getLinkUrl().startsWith("img")) {
                                this.sendOptions.append("ГиперСвязанные документы", null);
                            }
                            this.sendOptions.append("Написать", null);
                            this.messageForm.append(this.sendOptions);
                        }
                        this.messageForm.append(this.phoneField);
                        // Pre-fills the phone number from the stored "reg_mobile" value.
                        StoreManager store = new StoreManager(AppUtil.regionCodes[0]);
                        // MIDP empties the field for null, but MicroEmulator's setString throws.
                        String mobile = store.readString("reg_mobile");
                        this.phoneField.setString(mobile == null ? "" : mobile);
                        store.close();
                        this.messageForm.append(this.messageField);
                        this.messageForm.addCommand(messageCommand);
                        this.messageForm.addCommand(addressBookCommand);
            		    this.messageForm.addCommand(this.cancelMessageCommand);
            		    this.messageForm.addCommand(copyCommand);
            		    this.messageForm.addCommand(pasteCommand);
                        
                        this.messageForm.setCommandListener(this);
                        this.display.setCurrent(this.messageForm);
                    } catch (OutOfMemoryError e) {
                        
                    }
                }
                else if (treeNode == this.reloadItem) {
                    // Reloads the current page with its stored method, post data, params, content
                    // type and cache flag, so browser.currentPage must be non-null.
                    this.browser.load(this.browser.currentPage.url, this.browser.currentPage.method, this.browser.currentPage.postData,
                            this.browser.currentPage.params, this.browser.currentPage.contentType, false,
                            this.browser.currentPage.cacheable, true, false, true);
                }
                else if (treeNode == this.saveSiteItem) {
                    // Built once and reused until OK or Cancel nulls it; the name box holds up to
                    // 35 characters.
                    if (this.saveUrlBox == null) {
                        this.saveUrlBox = new TextBox("Сохр. сайт", "", 35,TextField.ANY);
                        okTextCommand=new Command("\u041e\u041a", Command.OK, 1);
    
    	                cancelTextCommand=new Command("Отменено", Command.CANCEL, 1);
                        this.saveUrlBox.addCommand(this.okTextCommand);
                        this.saveUrlBox.addCommand(this.cancelTextCommand);
                        this.saveUrlBox.setCommandListener(this);
                    }
                    this.display.setCurrent(this.saveUrlBox);
                }
                else if (treeNode == this.goToSiteItem) {
                    String imageUrl = this.browser.getImageUrl();
                    String linkUrl = this.browser.getLinkUrl();
                    String pageUrl = this.browser.pageUrl;
                    // At least one of the image, link or page URL is needed for the save request;
                    // otherwise an alert is shown and nothing is sent.
                    if (imageUrl == null && linkUrl == null && pageUrl == null) {
                        AppUtil.showInfoAlert(this.display, "Не сохраняйте адрес!", this.browser);
                        return;
                    }
                    // Five slots are allocated, and the known URLs are packed after "command" with
                    // no gaps. With only a link and an image, the array reads [command, link_url,
                    // img_url, null, null], and any unused trailing slots stay null.
                    this.browser.formFields = new KeyValue[5];
                    this.browser.formFields[0] = new KeyValue("command", "saveto");
                    int paramIndex = 1;
                    if (pageUrl != null) {
                        this.browser.formFields[1] = new KeyValue("page_url", pageUrl);
                        paramIndex++;
                    }
                    if (linkUrl != null) {
                        this.browser.formFields[paramIndex] = new KeyValue("link_url", linkUrl);
                        paramIndex++;
                    }
                    if (imageUrl != null) {
                        this.browser.formFields[paramIndex] = new KeyValue("img_url", imageUrl);
                    }
                    // The request goes to the configured baseUrl and servletPath, and the browser
                    // is shown while it loads.
                    this.browser.loadPage(null, null, null, this.browser.formFields, null, false, true, true, false, false, this.browser.baseUrl, this.browser.servletPath);
                    this.display.setCurrent(this.browser);
                }
                else if (treeNode == this.downloadItem) {
                    // A selected image takes priority over a link. With neither, an alert is shown
                    // and nothing is sent; "ref" carries the page URL, which may be null.
                    String param = this.browser.getImageUrl();
                    if (param == null) param = this.browser.getLinkUrl();
                    if (param == null) {
                        AppUtil.showInfoAlert(this.display, "Нет ссылок для загрузки адреса!", this.browser);
                        return;
                    }
                    this.browser.formFields = new KeyValue[3];
                    this.browser.formFields[0] = new KeyValue("command", "download");
                    this.browser.formFields[1] = new KeyValue("url", param);
                    this.browser.formFields[2] = new KeyValue("ref", this.browser.pageUrl);
                    this.browser.loadPage(null, null, null, this.browser.formFields, null, false, true, true, false, false, this.browser.baseUrl, this.browser.servletPath);
                    this.display.setCurrent(this.browser);
                }
                else if (treeNode == this.functionsItem) {
                    // Opens the functions source screen; true is passed through as AddressSource's
                    // last argument.
                    this.display.setCurrent(new AddressSource(this.browser, this.browser, this.display,true));
                }
                else if (treeNode == this.copyItem) {
                    // Built once with row 0 preselected and reused until its OK or Cancel nulls
                    // it.
                    if (this.copyList == null) {
                        this.copyList = new List("Копировать",List.IMPLICIT);
                        okCopyCommand=new Command("\u041e\u041a", Command.OK, 1);
                        cancelCopyCommand=new Command("Отменено", Command.CANCEL, 1);
                        this.copyList.addCommand(okCopyCommand);
                        this.copyList.addCommand(cancelCopyCommand);                        this.copyList.setCommandListener(this);
                        this.copyList.append("Выбрть текст", null);
                        this.copyList.append("Экран", null);
                        this.copyList.append("Вся страница", null);
                        this.copyList.setSelectedIndex(0, true);
                    }
                    this.display.setCurrent(this.copyList);
                }
                else if (treeNode == this.downloadFavoItem) {
                    // Requests the favorites download as a single-field form through reloadForm.
                    this.browser.formFields = new KeyValue[1];
                    this.browser.formFields[0] = new KeyValue("command", "downloadFavo");
                    this.browser.reloadForm();
                }
                else if (treeNode == this.uploadFavoItem) {
                    // currentScreen must be a FavoritesList here. exportFavorites fills the array
                    // from index 1, and if slot 1 is still null there is nothing to upload, so an
                    // alert is shown instead of a request.
                    this.browser.formFields = new KeyValue[2];
                    this.browser.formFields[0] = new KeyValue("command", "uploadFavo");
                    ((FavoritesList) this.browser.currentScreen).exportFavorites(this.browser.formFields, 1);
                    if (this.browser.formFields[1] == null) {
                        AppUtil.showInfoAlert(this.display, "Нет записи! нет проповедования", this.browser);
                        return;
                    }
                    // The upload is posted to an empty URL with the exported favorites as its
                    // fields.
                    this.browser.load("", "POST", null, this.browser.formFields, null, false, true, true, false, false);
                }
                else if (treeNode == this.fullScreenItem) {
                    // After switching full-screen mode, the viewport is re-read from the canvas
                    // size, since that size changes with the mode, and the whole canvas is
                    // repainted.
                    this.browser.fullScreen = !this.browser.fullScreen;
                    this.browser.setFullScreenMode(this.browser.fullScreen);
                    this.browser.viewportHeight = this.browser.getHeight();
                    this.browser.viewportWidth = this.browser.getWidth();
                    this.browser.repaint(0, 0, this.browser.getWidth(), this.browser.getHeight());
                }
                else if (treeNode == this.timeItem) {
                    this.browser.showTime();
                }
                else if (treeNode == this.addressItem) {
                    String linkUrl = this.browser.getLinkUrl();
                    String imageUrl = this.browser.getImageUrl();
                    String pageUrl = this.browser.pageUrl;
                    // local and internal addresses are not shown
                    if (imageUrl != null && findUrlStart(imageUrl) >= 0) {
                        imageUrl = null;
                    }
                    if (pageUrl != null && findUrlStart(pageUrl) >= 0) {
                        pageUrl = null;
                    }
                    if (linkUrl != null && linkUrl.equals("img")) {
                        linkUrl = null;
                    }
                    if (linkUrl != null && findUrlStart(linkUrl) >= 0) {
                        linkUrl = null;
                    }
                    if (pageUrl == null && linkUrl == null && imageUrl == null) {
                        AppUtil.showInfoAlert(this.display, "Адрес неверен!", this.browser);
                    } else {
                        this.display.setCurrent(new UrlForm(this.browser, "\u041e странице", pageUrl, imageUrl, linkUrl, this.display));
                    }
                }
                else if (treeNode == this.chatItem) {
                    // The chat viewer is opened with the browser as its argument.
                    this.browser.openViewer(this.browser);
                }
                else if (treeNode == this.toggleMenuItem) {
                    // When the toolbar is set to hide, it is made invisible. The label always
                    // offers the opposite state: "Вкл. меню" (menu on) while hidden and "Выкл.
                    // меню" (menu off) while shown.
                    this.browser.autoHideToolbar = !this.browser.autoHideToolbar;
                    this.browser.setToolbarVisible(!this.browser.autoHideToolbar);
                    this.toggleMenuItem.text = this.browser.autoHideToolbar ? "Вкл. меню" : "Выкл. меню";
                    this.browser.repaint(0, 0, this.browser.getWidth(), this.browser.getHeight());
                } else if (treeNode == this.priorityItem) {
                    // The browserType value toggles between 0 (Web) and 1 (Wap), as in the settings'
                    // browser type, and the label shows the mode now in force. The alert text is
                    // computed after the toggle, so it reads "from old to new".
                    this.browser.browserType = this.browser.browserType == 0 ? 1 : 0;
                    this.priorityItem.text = this.browser.browserType == 0 ? "Web приоритет" : "Wap приоритет";
                    this.browser.repaint(0, 0, this.browser.getWidth(), this.browser.getHeight());
                    AppUtil.showInfoAlert(this.display, "Изменено с "
                            + (this.browser.browserType == 0 ? "Wap приоритет" : "Web приоритет") + " на "
                            + (this.browser.browserType == 1 ? "Wap приоритет" : "Web приоритет"), this.browser);
                }
                else if (treeNode == this.fontsItem) {
                    // Rebuilt on each opening; the preselected row follows the current font size:
                    // large gives 2, medium gives 1, and small or any other size gives 0.
                    this.fontsList = new List("Шрифты",List.IMPLICIT);
                    okFontCommand=new Command("\u041e\u041a", Command.OK, 1);
    
                    cancelFontCommand=new Command("Отменено", Command.CANCEL, 1);
                    this.fontsList.addCommand(okFontCommand);
                    this.fontsList.addCommand(cancelFontCommand);
                    this.fontsList.setCommandListener(this);
                    this.fontsList.append("Маленький", null);
                    this.fontsList.append("Нормальный", null);
                    this.fontsList.append("Большой", null);
                    int fontIndex = 0;
                    if (this.browser.font.getSize() == Font.SIZE_LARGE) {
                        fontIndex = 2;
                    } else if (this.browser.font.getSize() == Font.SIZE_MEDIUM) {
                        fontIndex = 1;
                    }
                    this.fontsList.setSelectedIndex(fontIndex, true);

                    display.setCurrent(this.fontsList);
                }
                else if (treeNode == this.recommendedItem) {
                    // An existing recommendations screen is reused. Otherwise a new one is built:
                    // the browser's currentScreen is saved before construction and set back to
                    // that saved value afterwards. An empty list returns to the browser.
                    if (this.browser.currentScreen != null && (this.browser.currentScreen instanceof RecommendScreen)) {
                        ((RecommendScreen) this.browser.currentScreen).showCurrentList();
                    } else {
                        final Object currentList = this.browser.currentScreen;
                        final RecommendScreen recommendList = new RecommendScreen(this.browser, this.browser,this.display);
                        this.browser.setScreen(currentList);
                        if (recommendList.size() < 1) {
                            this.display.setCurrent(this.browser);
                        } else {
                            this.display.setCurrent(recommendList);
                        }
                    }
                } 
                else if (treeNode == this.hotKeysItem) {
                    this.display.setCurrent(new KeyBindingScreen(this.display, this.browser));
                } else if (treeNode == this.keysItem) {
                    this.display.setCurrent(new KeyMappingList(this.display, this.browser));
                } else if (treeNode == this.callItem) {
                    // The same form class serves both calling (mode 0) and SMS (mode 1).
                    this.display.setCurrent(new PhoneSmsForm(this.display, 0, "Звонить", this.browser));
                } 
		else if (treeNode == this.smsItem) {
                    this.display.setCurrent(new PhoneSmsForm(this.display, 1, "Отправка сообщений", this.browser));
                }
		else if(treeNode == this.blockItem){
        	// Loading is stopped before the unlock screen takes over.
        	this.browser.stopLoader();
        	this.display.setCurrent(new UnlockScreen(this.display, this.browser));
        }
            }
        }
    }

    /**
     * Handles every command from the browser and the popups. A null command is ignored.
     * SCREEN-type commands are remapped through defaultCommandFor and dispatched again; the
     * recursion ends because the remapped command is an OK command, a blank OK, or null.
     */
    public final void commandAction(Command command, Displayable displayable) {
       if (command == null) return;
        if (command.getCommandType() == Command.SCREEN) {
            commandAction(defaultCommandFor(displayable), displayable);
            
        } else if (command == this.okTextCommand) {
            // Serialises the browser state into a Document saved under the trimmed name from the
            // box. The box and its commands are then dropped so the next save builds a new one.
            Document historyDoc = new Document();
            this.browser.saveState(historyDoc);
            historyDoc.save(this.saveUrlBox.getString().trim());
            AppUtil.showInfoAlert(this.display, "Сохранить", this.browser);
            this.browser.repaint(0, 0, this.browser.getWidth(), this.browser.getHeight());
            this.saveUrlBox = null;
            this.okTextCommand = null;
            this.cancelTextCommand = null;
        } else if (command == this.cancelTextCommand) {
            // Cancel drops the box and its commands just as OK does, so no half-typed name
            // survives.
            this.display.setCurrent(this.browser);
            this.saveUrlBox = null;
            this.okTextCommand = null;
            this.cancelTextCommand = null;
        }
                else if (command == this.cancelVisitedCommand) {
                    // Cancel drops the list and its commands; historyItem rebuilds them on the
                    // next opening.
                    this.display.setCurrent(this.browser);
                    this.visitedList = null;
                    this.cancelVisitedCommand = null;
                this.okVisitedCommand = null;
                }
                else if (command == this.okVisitedCommand) {
                    // Skipped without history; the list references are cleared below in either
                    // case.
                    if (this.browser.history != null) {
                        // The row counts only the slots with a URL, as the list was filled.
                        int row = this.visitedList.getSelectedIndex();
                        int selectedIndex = -1;
                        // Because of the && order, row is decremented only for slots with a URL,
                        // and the slot where it reaches zero is chosen. For slots [empty, url,
                        // url] and row 1, the first URL slot takes row from 1 to 0, the second
                        // matches and selects slot 2, and row becomes -1, which ends the loop.
                        // With no row selected (-1), the loop never runs and nothing loads.
                        for (int i = 0; i < this.browser.history.length && row >= 0; i++) {
                            if (this.browser.history[i] != null && this.browser.history[i].url != null && row-- == 0) {
                                selectedIndex = i;
                            }
                        }
                        if (selectedIndex >= 0) {
                            // Replays the stored request exactly: its URL, method, post data,
                            // params, content type, link flag and cache flag.
                            this.browser.load(this.browser.history[selectedIndex].url, this.browser.history[selectedIndex].method,
                                    this.browser.history[selectedIndex].postData, this.browser.history[selectedIndex].params,
                                    this.browser.history[selectedIndex].contentType, this.browser.history[selectedIndex].fromLink,
                                    this.browser.history[selectedIndex].cacheable, true, false, false);
                            this.display.setCurrent(this.browser);
                        }
                    }
                    this.visitedList = null;
                    this.cancelVisitedCommand = null;
                    this.okVisitedCommand = null;
                }
                else if (command == this.cancelZoomCommand) {
                    // Cancel keeps zoomList and its commands, so the next opening shows the last
                    // selection.
                    this.display.setCurrent(this.browser);
                }
                else if (command == this.okZoomCommand) {
                    // With no image selected now, nothing happens and the list stays current. Row
                    // 0 previews the cached image locally from imageMap without a request, and
                    // only if it was cached. Rows 1..5 become the zoom level and request the full
                    // image from the server; for example, row 3 sets zoom to 3 and sends zoom "3".
                    String imageUrl = this.browser.getImageUrl();
                    int zoom = this.zoomList.getSelectedIndex();
                    if (imageUrl != null) {
                        if (zoom != 0) {
                            this.browser.zoom = zoom;
                            this.browser.formFields = new KeyValue[3];
                            this.browser.formFields[0] = new KeyValue("command", "fullimg");
                            this.browser.formFields[1] = new KeyValue("url", imageUrl);
                            this.browser.formFields[2] = new KeyValue("zoom", String.valueOf(this.browser.zoom));
                            this.browser.reloadForm();
                            this.display.setCurrent(this.browser);
                            return;
                        }
                        Image fullImage = (Image) this.browser.imageMap.get(imageUrl);
                        if (fullImage != null) {
                            new PageImagePreview(this.display, this.browser, fullImage);
                        }
                    }
                }
                else if (command == this.cancelImagesCommand) {
                    // Only the list is dropped; its commands live for the object's lifetime.
                    this.display.setCurrent(this.browser);
                    this.imagesList = null;
                }
                else if (command == this.okImagesCommand) {
                    // The chosen row becomes imageMode directly, so rows 0..4 map one to one onto
                    // modes 0..4.
                    this.browser.imageMode = this.imagesList.getSelectedIndex();
                    // Image mode 0 (off) turns off imagesEnabled. Every other mode turns it on,
                    // the same rule initBrowser applies from the stored image mode.
                    if (this.browser.imageMode == 0) {
                        this.browser.imagesEnabled = false;
                    } else {
                        this.browser.imagesEnabled = true;
                    }
                    // The alert names the chosen row's label, read before the list is dropped.
                    AppUtil.showInfoAlert(this.display, "Switching to have" + imagesList.getString(browser.imageMode), this.browser);
                    this.imagesList = null;
                }
                else if (command == this.okCopyCommand) {
                    // The row (0 selection, 1 screen, 2 whole page) chooses what getCopySelection
                    // returns. A null result skips the clipboard and just returns to the browser.
                    Object selection = this.browser.getCopySelection(this.copyList.getSelectedIndex());
                    if (selection != null) {
                        MainMenu.clipboard.showCopyResult(selection, this.display, this.browser);
                        this.display.setCurrent(this.browser);
                    }else{
                    	this.display.setCurrent(this.browser);
                    }
                    // The list and its commands are dropped so the next copy builds them again
                    // with row 0 selected.
                    this.cancelCopyCommand = null;
                    this.okCopyCommand = null;
                    this.copyList = null;
                    System.gc();
                }
                else if (command == this.cancelCopyCommand) {
                	this.display.setCurrent(this.browser);
                    this.cancelCopyCommand = null;
                    this.okCopyCommand = null;
                    this.copyList = null;
                    System.gc();
                }
                else if (command == this.okFontCommand) {
                    // Rows map to sizes: 0 is small, 1 is medium, and any other index, including
                    // -1, is large. Face and style are kept from the current font and only the
                    // size changes.
                    if (this.fontsList != null) {
                        int fontSize;
                        int selected = this.fontsList.getSelectedIndex();
                        if (selected == 0) { 
                        	fontSize = Font.SIZE_SMALL;
                        } else {
                            if (selected == 1) {
                                 fontSize = Font.SIZE_MEDIUM;
                            } else {
                                fontSize = Font.SIZE_LARGE;
                            }
                        }
                        this.browser.applyFont(Font.getFont(this.browser.font.getFace(), this.browser.font.getStyle(), fontSize));
                        // The new font is pushed to the chat canvas as well, so both views
                        // stay alike.
                        MainMenu.chatCanvas.applyFont(this.browser.font);
                    }
                    this.display.setCurrent(this.browser);
                    this.okFontCommand = null;
                    this.cancelFontCommand = null;
                    this.fontsList = null;
                    System.gc();
                }
                else if (command == this.cancelFontCommand) {
                    // Cancel drops the list and its commands without collecting memory, unlike OK.
                    this.display.setCurrent(this.browser);
                    this.okFontCommand = null;
                    this.cancelFontCommand = null;
                    this.fontsList = null;
                }
                else if (command == this.addressBookCommand) {
                	// The address book screen receives the message form and the phone field.
                	this.display.setCurrent(new AddressListScreen(display, this.messageForm, this.phoneField));
                } 
               else if (command == this.messageCommand) {
            	// sendCommand is always "sendwp". url starts as "", so an option that matches none
            	// of the labels still leaves a non-null value.
            	String url = "";
            	String sendCommand="sendwp";           	
            	String phone = this.phoneField.getString().trim();
                 if (this.presetUrl != null) {
                    url = this.presetUrl;
                    
		    } else{
                        String val = this.sendOptions.getString(this.sendOptions.getSelectedIndex());
                        // Options are matched by label prefix, because their row positions depend
                        // on what was available when the form opened.
                        if (val.startsWith("Выбрть картинки")) url = this.pictureUrl;
                        else if (val.startsWith("Текущая страница")) url = this.browser.pageUrl;
                        else if (val.startsWith("ГиперСвязанные документы"))url = this.browser.getLinkUrl();
                        else if (val.startsWith("Написать")) url = "";
                    }
                // The phone must be non-empty and pass AppUtil.isValidInput with mode 0; otherwise
                // an alert is shown over the message form and nothing is sent.
                if (phone.equals("")||!AppUtil.isValidInput(phone, 0)){
                	AppUtil.showInfoAlert(this.display, "Неправильный номер", this.messageForm);
                			return;
                	}else if(url.length() <= 0 && this.messageField.getString().trim().length() == 0 ){
                		AppUtil.showInfoAlert(this.display, "Нет!", this.messageForm);
                		return;
                		}else{
                    // Fields are sent in the fixed order command, url, to, text, and then the
                    // message state is cleared so the next opening starts afresh.
                    this.browser.formFields = new KeyValue[4];
                    this.browser.formFields[0] = new KeyValue("command", sendCommand);
                    this.browser.formFields[1] = new KeyValue("url", url);
                    this.browser.formFields[2] = new KeyValue("to", phone);
                    this.browser.formFields[3] = new KeyValue("text",
                            this.messageField.getString().trim());   
                    this.browser.reloadForm();
                    this.presetUrl = null;
                    this.pictureUrl = null;
                    this.phoneField = null;
                    this.messageField = null;
                    this.messageForm = null;
                    this.display.setCurrent(this.browser);
                }
            	}
            	else if (command == this.cancelMessageCommand) {
                     // Cancel clears the same message state as a send but leaves sendOptions in
                     // place; a later form replaces it.
                     this.presetUrl = null;
            	     this.phoneField = null; 
            	     this.messageField = null; 
            	     this.messageForm = null; 
            	     this.pictureUrl = null;
                    this.display.setCurrent(this.browser);
                }else if(command == this.copyCommand){
                	// Copies the trimmed message text to the clipboard and shows the result; null
                	// is passed as the browser argument.
                	MainMenu.clipboard.showCopyResult(this.messageField.getString().trim(), this.display, null);
                }else if(command == this.pasteCommand){
                	// Opens the clipboard table at ClipboardStore.lastIndex so a stored entry can
                	// be pasted into the message field of this form.
                	this.display.setCurrent(new CopyTableScreen(ClipboardStore.lastIndex,this.display,this.messageForm,this.messageField,null));
                }
    }
    
    /**
     * This rebuilds the menu bar for a mode. pageMenu is the full page menu, favoritesMenu the favorites menu
     * with upload and download entries, and shortMenu a short menu. Any other mode leaves the bar
     * empty. refreshScreen runs before the trailing items are added.
     */
    public final void buildMenu(int mode){
        // The menu bar is reset first, so repeated rebuilds do not pile up duplicate items.
        this.browser.menuBar.reset();
        if (mode == AppUtil.pageMenu) {
            this.browser.addItem(mainMenuItem);
            this.browser.addItem(copyItem);
            this.browser.addItem(addressGoItem);
            this.browser.addItem(functionsItem);
            this.browser.addItem(bookmarksItem);
            this.browser.addItem(historyItem);
            this.browser.addItem(saveSiteItem);
            this.browser.addItem(enlargeImageItem);
            this.browser.addItem(imagesItem);
            this.browser.addItem(addToCollectionItem);
            this.browser.addItem(reloadItem);
            this.browser.addItem(downloadItem);
            this.browser.addItem(phoneItem);
            this.browser.addItem(fullScreenItem);
            this.browser.addItem(smsItem);
            this.browser.addItem(callItem);            
            this.browser.addItem(blockItem);
            this.browser.addItem(goToSiteItem);
            this.browser.addItem(backMenuItem);
            this.browser.addItem(showItem);
            this.browser.addItem(navigationItem);
            this.browser.addItem(goItem);
            this.browser.addItem(settingsItem);
            this.browser.addItem(toolsItem);
            this.browser.addItem(messageItem);
            this.browser.addItem(recommendedItem);
            this.browser.addItem(chatItem);
            this.browser.addItem(timeItem);
            this.browser.addItem(addressItem);
            this.browser.addItem(this.priorityItem);
            // The priority label is refreshed from browserType on each rebuild, so it matches the
            // mode even after initBrowser loads a stored value.
            priorityItem.text = browser.browserType==0 ? "Web приоритет" : "Wap приоритет";
            
            this.browser.addItem(fontsItem);
            this.browser.addItem(hotKeysItem);
            this.browser.addItem(keysItem);
            // The toggle label is set before the item is added, using the same rule as the
            // toggleMenuItem branch in handleItem.
            toggleMenuItem.text = this.browser.autoHideToolbar ? "Вкл. меню" : "Выкл. меню";
            this.browser.addItem(toggleMenuItem);
           
            this.browser.refreshScreen();
            // backItem is appended only when both cacheCount and cacheIndex are above zero.
            if (this.browser.cacheCount > 0 && this.browser.cacheIndex > 0) {
                this.browser.addItem(backItem);
            }
        } else if (mode == AppUtil.favoritesMenu) {
            // New favorites nodes are created on each rebuild, so handleItem's reference checks
            // match only the most recent pair.
            this.uploadFavoItem = new TreeNode("Выгружено", 4, 6, null, null);
            this.downloadFavoItem = new TreeNode("Загрузить", 4, 5, null, null);
            this.browser.addItem(navigationItem);
            this.browser.addItem(this.downloadFavoItem);
            this.browser.addItem(this.uploadFavoItem);
            
            this.browser.refreshScreen();
            // Back and main-menu entries are offered only when there is a current screen to leave.
            if (this.browser.currentScreen != null) {
                this.browser.addItem(backMenuItem);
                this.browser.addItem(mainMenuItem);
            }
            this.browser.addItem(reloadItem);
        } else if (mode == AppUtil.shortMenu ) {
        	this.browser.addItem(navigationItem);
            this.browser.addItem(toolsItem);
            this.browser.refreshScreen();
            this.browser.addItem(reloadItem);
            this.browser.addItem(copyItem);
            if (this.browser.currentScreen != null) {
                this.browser.addItem(backMenuItem);
                this.browser.addItem(mainMenuItem);
            }
        }
    }

    /**
     * Maps a popup to its OK command. The browser maps to null, which commandAction ignores. Any
     * other screen, such as the save box or the message form, gets a fresh blank OK command that
     * matches no branch.
     */
    private Command defaultCommandFor(Displayable displayable) {
        Command command = new Command("", Command.OK, 1);
        if (displayable == this.zoomList) {
            command = this.okZoomCommand;
        } else {
            if (displayable == this.visitedList) {
                command = this.okVisitedCommand;
            } else {
                if (displayable == this.imagesList) {
                    command = this.okImagesCommand;
                } else {
                    if (displayable == this.copyList) {
                        command = this.okCopyCommand;
                    } else {
                        if (displayable == this.fontsList) {
                            command = this.okFontCommand;
                        } else if (displayable == this.browser) {
                            command = null;
                        }
                    }
                }
            }
        }
    return command;
    }

    /**
     * Maps slot numbers 0..8 to fixed menu nodes; any other number gives null.
     */
    public final TreeNode getItemByIndex(int index) {
        TreeNode item = null;
        switch (index) {
            case 0 :
                item = this.addressGoItem;
                break;
            case 1:
                item = this.backItem;
                break;
            case 2:
                item = this.forwardItem;
                break;
            case 3:
                item = this.bookmarksItem;
                break;
            case 4:
                item = this.reloadItem;
                break;
            case 5:
                item = this.menuItem;
                break;
            case 6:
                item = this.copyItem;
                break;
            case 7:
                item = this.downloadItem;
                break;
            case 8:
                item = this.stopItem;
                break;
            default:
                break;
        }
        return item;
    }

    /**
     * Creates a new browser on every call through initBrowser, discarding the previous instance
     * and its pages.
     */
    public final PageCanvas getBrowser() {
        initBrowser();
        return this.browser;
    }

    /**
     * Builds a new browser from stored settings, then wires the menu and listener. fullScreen is
     * set before initDisplay. The scroll-bar bound below is checked against viewportWidth as it
     * stands after initDisplay has run.
     */
    public final void initBrowser() {
        this.browser = null;
        this.browser = new PageCanvas(this.display);
       	StoreManager store = new StoreManager(AppUtil.regionCodes[0]);
           try {
               // A failure to load settings is swallowed, and the store's fields are then read as
               // they stand.
               store.loadSettings();
           } catch (Exception e) {}
          this.browser.fullScreen = store.fullScreen;
         this.browser.initDisplay();
             this.browser.serialNumber = store.readString("SN");
             this.browser.cver = store.readString("CVER"); 
             this.browser.baseUrl = store.readString("IP");
            this.browser.setNavigationTargets(backItem,menuItem,forwardItem);
// Proxy host and port are copied only when the stored settings enable the proxy.
if(store.openProxy){
                this.browser.proxyHost = store.proxyHost;
                this.browser.proxyPort = store.proxyPort;
}              
          this.browser.timeZoneOffset = store.offset;
          this.browser.backgroundColor = store.background;
          this.browser.smallScreenOptimized = store.smallScreenOptimized;
          this.browser.minFreeMemory = store.reservedMemory;
          this.browser.shadowConnection = store.shadowConnection;
            // Hot-key codes and soft-button bindings come from the default constructors of their
            // settings screens.
            KeyBindingScreen mapping = new KeyBindingScreen();
            this.browser.keyMap = mapping.keyCodes;
            this.browser.setCacheSize( store.cacheSize);
            this.browser.viaWapGateway = store.viaWapGateway;
            if (this.browser.baseUrl == null || this.browser.baseUrl.length() < 9) {
                this.browser.baseUrl = defaultHost;
            }
            if (store.smallFont) {
                this.browser.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            }
            // Image mode 0 turns images off; any other mode turns them on.
            this.browser.imagesEnabled = store.imageMode != 0;
            this.browser.imageMode = store.imageMode;
            this.browser.cookiesEnabled = store.cookiesEnabled;
            this.browser.javaScriptEnabled = store.javaScriptEnabled;
            this.browser.pageSizeLimit = store.pageLimit;
            this.browser.scrollBarWidth = store.scrollBarWidth;
            // A width below 0 or wider than the viewport is replaced by 2.
            if (this.browser.scrollBarWidth < 0 || this.browser.scrollBarWidth > this.browser.viewportWidth) {
                this.browser.scrollBarWidth = 2;
            }
            
            KeyMappingList lowKeyMap = new KeyMappingList();
            this.browser.softButtons = lowKeyMap.bindings;
            this.browser.setAutoHideToolbar(store.panelHidden);
            this.browser.browserType = store.browserType;
            this.browser.maxDownload = store.maxDownload;
        // Listener and menu are wired after all settings are copied, so buildMenu's labels see the
        // stored browserType and autoHideToolbar.
        this.browser.setCommandListener(this);
        this.browser.addItem(mainMenuItem);
        buildMenu(AppUtil.pageMenu);
        // The chat canvas gets the same font only if it already exists.
        if(MainMenu.chatCanvas != null) MainMenu.chatCanvas.applyFont(this.browser.font);
        this.browser.midlet = this;
        store.close();
        System.gc();
    }

    // Position of a local network or internal address in the url, or -1
    private int findUrlStart(String url) {
        int index = url.indexOf("http://192.168.");
        if (index < 0) {
            index = url.indexOf("//sh:");
        }
        if (index < 0) {
            index = url.indexOf("nemo://");
        }
        return index;
    }

    /**
     * On load start (state 1 at 0%), the stop item is added. On an error, or on completion (state
     * 64 at 100% or more), it is removed.
     */
    public final void onLoadProgress(int state, int percent, Throwable error) {
        // The two checks are independent: an error reported at state 1 and 0% adds the stop item
        // and removes it in the same call.
        if (state == 1 && percent == 0) {
            this.browser.addItem(this.stopItem);
        }
        if (error != null || (percent >= 100 && state == 64)) {
            this.browser.removeCommand(this.stopItem);
        }
    }

    public final void saveLastPage() {
        if (this.browser.pageUrl != null) {
            if (this.browser.pageUrl.indexOf("192.168.") > 0 && this.browser.pageUrl.indexOf("web_gate_") <= 0){ return;}
            StoreManager store = new StoreManager(AppUtil.regionCodes[0]);
            store.saveLastVisited(this.browser.pageName, this.browser.pageUrl);
            store.close();
        }
    }
}
