/*
 * Runs a full-screen instant-messaging screen that shows either a contact roster or one of up to
 * four conversation tabs, with a soft-key menu drawn over the bottom edge. User actions and timers
 * build KeyValue command arrays through buildCommand, and sendRequest passes them to the browser's
 * submitForm. Server replies come back through parseMessages, a pipe-separated seq|sender|text
 * stream, and updateRoster, a name|code|display stream. Incoming lines are held in messageQueue
 * per sender until that contact's conversation is opened. The inConversation flag decides whether
 * keys, taps and painting go to the roster or to currentConversation, and the poll and unread
 * timers run only while this canvas is shown.
 */
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class MsnChatCanvas extends Canvas implements CommandListener
{
    /**
     * Header height in pixels: font height plus 6, never below 18; recomputed by applyFont.
     */
    public int tabBarHeight;
    /**
     * Both are recomputed from getHeight() on every applyFont call; the chat area is the height
     * below the header, less two pixels.
     */
    private int canvasHeight;
    private int chatAreaHeight;

    private Font font;

    public int refreshInterval=60000;
    /**
     * The tasks and timers are built fresh each time they start, because a cancelled
     * java.util.Timer or TimerTask cannot be scheduled again.
     */
    private BlinkTask refreshTask;
    private NetworkTimeoutTask pollTask;
    private Timer refreshTimer;
    private Timer pollTimer;

    // status => icons
    private Hashtable icons;

    // status strings
    public static String statusOnline="online";
    public static String statusOffline="offline";
    public static String statusError="error";
    public static String statusShutdown="shutdown";
    public static String statusInvisible="invisible";

    private String onlineLabel,offlineLabel;
    private String currentStatus;

    // Unread message lines per sender
    private PairStore messageQueue;

    /**
     * The two top-level roster group nodes, both built with a null key and position 0;
     * updateRoster puts each contact under ownContact unless its code is "f", and those go under
     * offlineContact. Their labels carry the member counts.
     */
    public RosterNode ownContact,offlineContact;

    private TreeView roster;

    /**
     * True while a conversation tab is shown; input and painting then go to currentConversation
     * instead of the roster.
     */
    private boolean inConversation;

    /**
     * Open conversations, at most four; selectedIndex is the highlighted tab.
     */
    private Vector conversations;
    private int selectedIndex=0;
    public TextPanel currentConversation;

    private boolean voiceBlocked;

    public String servicePath;
    public String serverAddress;

    private PageCanvas browser;

    private int softKeyHeight;
    private Display display;

    private List statusList;
    private Command cancelCommand,okCommand;

    /**
     * Sequence numbers sent back to the server. Only messages with a higher sequence (or sequence
     * 0) are accepted in parseMessages, and connect resets both to -1.
     */
    public long lastMsgSeq=0,rosterSeq=-1;
    /**
     * Width in pixels of the icon area left of the tabs; taps at or left of this x go to the
     * roster or the unread queue.
     */
    private int tabsLeft;

    // Soft key menu items
    private TreeNode accountButton,closeButton,copyButton,helpButton,offlineButton;
    private TreeNode loadButton,historyButton,writeButton,readButton,backButton,conversationBackButton;
    private TreeNode blockButton,statusButton;
    private MenuBar softKeys;

    /**
     * Passed to roster.paint; the header icon is drawn only while it is 1, and stopRefresh always
     * sets it back to 1.
     */
    public int presenceMode=1;

    /**
     * Counts requests sent while in the error status; sendRequest stops sending at
     * AppUtil.maxRetries unless forced, and a non-empty server reply resets it to 0.
     */
    public int errorRetries=0;
    public boolean hasUnread;
    private String statusLine;

    private String usersLabel="Пользователи";

    /**
     * When set, the back action also stops the browser loader and restores its snapshot before
     * returning to previousScreen.
     */
    public boolean pendingExit;
    public Object previousScreen;
    /**
     * Browser screen saved before this canvas is installed as the browser's screen;
     * returnToPrevious and the back action put it back.
     */
    private Object savedScreen;
    public int idleCounter=0;
    public int isActive=1;
    public long lastUpdateTime;


    /**
     * The order matters: applyFont creates the roster and soft-key bar, which refreshContacts and
     * showButtons use afterwards.
     */
    public MsnChatCanvas(Display display,PageCanvas browser)
    {
        cancelCommand=new Command("Отменено",Command.BACK,1);
        okCommand=new Command("ОК",Command.OK,1);

        helpButton=new TreeNode("Помощь",4,50,null,null);
        copyButton=new TreeNode("Копировать",4,13,null,null);
        writeButton=new TreeNode("Написать",4,2,null,null);
        readButton=new TreeNode("Читать",4,1,null,null);
        blockButton=new TreeNode("Блокированные",4,8,null,null);
        statusButton=new TreeNode("Состояние",4,5,null,null);

        backButton=new TreeNode("Назад",4,4,null,null);
        loadButton=new TreeNode("Загрузить",4,2,null,null);
        accountButton=new TreeNode("Аккуант",4,6,null,null);
        historyButton=new TreeNode("История",4,7,null,null);
        offlineButton=new TreeNode("Оффлайн",4,3,null,null);

        conversationBackButton=new TreeNode("Назад",4,12,null,null);
        closeButton=new TreeNode("Закрыть",4,11,null,null);

        conversations=new Vector();

        messageQueue=new PairStore();

        icons=new Hashtable();

        onlineLabel="MSN"+usersLabel;
        offlineLabel="Оффлайн"+usersLabel;

        currentStatus=statusShutdown;

        tabsLeft=20;
        softKeyHeight=0;

        serverAddress="203.0.113.45:8080";
        servicePath="/ucutil3/msn/im.php";


        this.display=display;
        this.browser=browser;

        setFullScreenMode(true);

        applyFont(browser.font);

        // icons
        Image mainIcon=MainMenu.loadIcon("qq-msn");

        // The icon image is a strip of square frames, each as wide as the strip is high. For a
        // 16-pixel-high strip the frames start at x 0, 16, 32 and 48, and frame i is cut at
        // i*iconSize.
        int iconX=0;
        int iconSize=mainIcon!=null?mainIcon.getHeight():0;
        if(mainIcon!=null)
        {
            for(int i=0;i<4;i++)
            {
                Image icon=Image.createImage(mainIcon,iconX,0,iconSize,iconSize,0);

                if(i==0) icons.put("msn_online",icon);
                if(i==1) icons.put("msn_busy",icon);
                if(i==2) icons.put("msn_away",icon);
                if(i==3)
                {
                    // The fourth frame is shared by offline and invisible contacts.
                    icons.put("msn_"+statusOffline,icon);
                    icons.put("msn_"+statusInvisible,icon);
                }
                iconX=iconSize*(i+1);
            }
        }
        // The shutdown state reuses the offline icon.
        icons.put("msn_"+statusShutdown,(Image)icons.get("msn_offline"));

        ownContact=new RosterNode(onlineLabel,null,(Image)icons.get("msn_online"),0,null,0,null);
        offlineContact=new RosterNode(offlineLabel,null,(Image)icons.get("msn_offline"),0,null,0,null);

        refreshContacts();

        showButtons(0);
        setCommandListener(this);

        // Registers this canvas with the browser so the browser can reach it later.
        browser.chat=this;
    }
    /**
     * Clears the browser's alert and resets the idle counter each time the canvas becomes visible.
     */
    public final void showNotify()
    {
        browser.statusBar.setAlert(false,null);
        idleCounter=0;
        // startPolling always sets isActive to 1, so the earlier value is kept and put back
        // afterwards.
        int tmpActive=isActive;
        startPolling();
        isActive=tmpActive;
        restartRefresh();
        lastUpdateTime=System.currentTimeMillis();
    }
    public final void hideNotify()
    {
        // Timers stop only if another displayable has really replaced this one.
        if(display.getCurrent()!=this)
        {
            stopPolling();
            stopRefresh();
        }
    }
    /**
     * The unread timer runs only while hasUnread is set, firing immediately and then every 500 ms.
     */
    private void restartRefresh()
    {
        stopRefresh();
        if(hasUnread)
        {
            startRefreshTimer();
            refreshTimer.scheduleAtFixedRate(refreshTask,0,500);
        }
    }
    // Restart polling
    private void startPolling()
    {
        // Cancels any earlier poll so that only one poll timer is ever running; the first poll
        // fires after 2 s and then every 9 s.
        stopPolling();

        startPollTimer();

        isActive=1;
        pollTimer.schedule(pollTask,2000,9000);
    }
    public final void addButton(TreeNode button)
    {
        softKeys.addItem(button);
    }
    /**
     * Called again from each paint while the soft-key menu is closed, so the layout follows size
     * changes. Example: a 320-pixel canvas with a 10-pixel font gives a header of 16, raised to
     * 18, and a chat area of 300.
     */
    public final void applyFont(Font font)
    {
        this.font=font;

        canvasHeight=this.getHeight();

        // Tab bar
        tabBarHeight=font.getHeight()+6;
        if(tabBarHeight<18) tabBarHeight=18;

        // Chat window
        chatAreaHeight=canvasHeight-tabBarHeight-2;

        // The soft-key strip takes 15 pixels only on touch screens; otherwise its height stays 0
        // at the bottom edge.
        if(hasPointerEvents()) softKeyHeight=15;

        // The roster and menu bar are created once and only moved and resized on later calls.
        if(roster==null) roster=new TreeView(0,tabBarHeight+1,getWidth()-1,chatAreaHeight,this);
        roster.viewHeight=chatAreaHeight;

        if(softKeys==null) softKeys=new MenuBar(this,null,0,canvasHeight-softKeyHeight,softKeyHeight,softKeyHeight);
        softKeys.y=canvasHeight-softKeyHeight;
        softKeys.setFont(font);

        roster.configure(font,tabBarHeight+1,chatAreaHeight);

        // Each open conversation is given the new font and area so that tabs made earlier match
        // the new layout.
        if(conversations!=null) for(int i=0;i<conversations.size();i++)
        {
            ((TextPanel)conversations.elementAt(i)).setLayout(font,tabBarHeight+1,chatAreaHeight);
        }
    }
    /**
     * Adds one incoming line for a contact. The line is appended to that contact's open
     * conversation if there is one. It is also queued as unread when there is no such
     * conversation, or when the roster is being shown.
     */
    public final void processMessage(String contact,String text)
    {
        // Finding the conversation selects its tab; the tab shown stays selected.
        int shown=selectedIndex;
        // findConversation changes selectedIndex when it finds a match, so the shown tab is saved
        // before the call and put back after it.
        TextPanel convo=findConversation(contact);
        selectedIndex=shown;
        String lines[]=new String[1];
        lines[0]="Доступ:"+text;

        String englishName="";
        // The status line shows a fixed prefix plus the contact id minus its first character, and
        // only if that remainder is not empty.
        if(contact!=null && contact.length()>1)
        {
            englishName="Yediot Aharanot:"+contact.substring(1);
        }

        // Moves the sending contact to the front of the roster.
        roster.moveToFront(contact);

        if(convo!=null)
        {
            if(inConversation==false)
            {
                messageQueue.add(contact,lines[0]);
                statusLine=englishName;
            }
            convo.addLines(lines);
        }
        else
        {
            messageQueue.add(contact,lines[0]);
            statusLine=englishName;
        }
    }
    /**
     * Sets the online group's label and its icon for the current status, then adds both group
     * nodes; updateRoster calls this after clearing the roster.
     */
    private void refreshContacts()
    {
        setContactLabel(onlineLabel,"msn_"+currentStatus,ownContact);

        offlineContact.label=offlineLabel;
        roster.addItem(ownContact);
        roster.addItem(offlineContact);
    }
    /**
     * Both sequences are reset to -1, so the server is asked for the full message and roster
     * state. A timeout of 0 makes sendRequest send it whatever the status is.
     */
    private void connect()
    {
        rosterSeq=-1;
        lastMsgSeq=-1;
        sendRequest(buildCommand("connect",null,lastMsgSeq),0);
    }

    // Prepares the timer that runs while messages are unread
    private void startRefreshTimer()
    {
        refreshTask=new BlinkTask(this);
        refreshTimer=new Timer();
    }
    // Prepares the periodic polling timer
    private void startPollTimer()
    {
        pollTask=new NetworkTimeoutTask(this,display);
        pollTimer=new Timer();
    }
    /**
     * A status with no entry in icons leaves the node without an icon.
     */
    private void setContactLabel(String label,String status,RosterNode tn)
    {
        tn.label=label;
        tn.icon=(Image)icons.get(status);
    }
    public final Image getIcon(String key)
    {
        return (Image)icons.get(key);
    }
    public final void pointerPressed(int px,int py)
    {
        // A tap inside the soft-key strip opens the menu with the buttons for the current view.
        if(px>=softKeys.x && px<=softKeys.x+softKeys.width
                && py>=softKeys.y && py<=softKeys.y+softKeys.height)
        {
            if(inConversation) showButtons(1);
            else showButtons(0);

            softKeys.mode=MenuBar.EXPANDED;

            repaint();
            return;
        }
        if(softKeys.mode==MenuBar.EXPANDED)
        {
            // While the menu is open, a tap outside its items closes it, and a tap on a node
            // without text is passed to softKeys.enter().
            TreeNode node=softKeys.itemAt(px,py);
            if(node==null)
            {
                softKeys.mode=MenuBar.HIDDEN;
                repaint();
            }
            else if(node.text==null)
            {
                softKeys.enter();
            }
            else
            {
                handleButton(node);

                softKeys.mode=MenuBar.HIDDEN;
                repaint();
            }
        }
        else if(py<=tabBarHeight)
        {
            // In the header, the icon area opens the next unread sender or returns to the roster.
            if(px<=tabsLeft)
            {
                if(hasUnread) openNextUnread();
                else
                {
                    inConversation=false;
                    selectedIndex=0;
                    repaint();
                }
            }
            else if(conversations.size()>0)
            {
                // Tabs share the header width after the icon area in four equal slots. Example:
                // width 240 gives (240-20-2)/4 = 54, so a tap at x 130 selects tab (130-20)/54 = 2
                // when at least three tabs are open. paint uses (width-22)/4, the same value while
                // tabsLeft is 20.
                int tabWidth=(getWidth()-tabsLeft-2)/4;
                if(px<tabsLeft+tabWidth*conversations.size())
                {
                    selectedIndex=((px-tabsLeft)/tabWidth);
                    currentConversation=(TextPanel)conversations.elementAt(selectedIndex);
                    inConversation=true;
                    repaint();
                }
            }
        }
        else if(inConversation)
        {
            if (py>tabBarHeight && currentConversation.lineAt(px,py)!=-1)
            repaint();
        }
        else if(inConversation==false)
        {
            // A tap on a roster row acts like pressing 5 on the roster's selected item.
            int row=roster.rowAt(px,py);

            if(row!=-1)
            {
                handleKey(KEY_NUM5);
            }
        }
    }

    /**
     * Cancels both the timer and its task and nulls them, so restartRefresh can build new ones.
     */
    public final void stopRefresh()
    {
        presenceMode=1;

        if(refreshTimer!=null) refreshTimer.cancel();
        if(refreshTask!=null) refreshTask.cancel();

        refreshTask=null;
        refreshTimer=null;
    }
    /**
     * Also marks the canvas inactive through isActive = 0.
     */
    public final void stopPolling()
    {
        if(pollTimer!=null) pollTimer.cancel();
        if(pollTask!=null) pollTask.cancel();

        pollTimer=null;
        isActive=0;
        pollTask=null;
    }
    /**
     * Always returns five slots: command, act, optional status, optional msg_seq and roster_seq.
     * The status slot stays null when status is null, and the msg_seq slot stays null when msgSeq
     * is 0. For example, the disconnect command leaves both of them null.
     */
    public final KeyValue[] buildCommand(String act,String status,long msgSeq)
    {
        KeyValue command[];

        command=new KeyValue[5];
        command[0]=new KeyValue("command","imoper");
        command[1]=new KeyValue("act",act);

        if(status!=null) command[2]=new KeyValue("status",status);
        if(msgSeq!=0) command[3]=new KeyValue("msg_seq",String.valueOf(msgSeq));

        command[4]=new KeyValue("roster_seq",String.valueOf(rosterSeq));

        return command;
    }
    /**
     * Returns null instead of a refresh command unless the status is online or shutdown and the
     * browser is the current screen.
     */
    public final KeyValue[] refreshRequest()
    {
        // Only poll while online or shut down and the browser is showing
        if((currentStatus.equals(statusOnline)==false && currentStatus.equals(statusShutdown)==false)
                || display.getCurrent()!=browser)
        {
            return null;
        }

        return buildCommand("refresh",null,lastMsgSeq);
    }
    public final void sendRequest(KeyValue cmd[],int timeout)
    {

        lastUpdateTime=System.currentTimeMillis();

        // A request goes out in any active status, or in the error status while retries remain. A
        // timeout of 0 forces it through whatever the status is.
        if(currentStatus.equals(statusOnline)
                || currentStatus.equals("busy")
                || currentStatus.equals("invisible")
                || currentStatus.equals("away")
                || (currentStatus.equals(statusError) && errorRetries<AppUtil.maxRetries)
                || timeout==0)
        {
            // A null command becomes a plain refresh with the current message sequence.
            if(cmd==null) cmd=buildCommand("refresh",null,lastMsgSeq);
            if(currentStatus.equals(statusError)) errorRetries++;
            browser.submitForm(cmd,serverAddress,servicePath);
        }
    }
    /**
     * Does nothing unless a message text is given. For "msn_err" the online group is emptied and
     * relabelled with the error text, and the offline count is rebuilt from roster.offlineGroup.
     */
    public final void onError(String err,String msg)
    {
        if(msg!=null && msg.length()>0)
        {
            if(err.equals("msn_err"))
            {
                browser.statusBar.update(null,statusOffline);
                roster.removeChildren(ownContact);

                setContactLabel("MSN:"+msg,"msn_offline",ownContact);
                offlineContact.label=offlineLabel+"("+roster.offlineGroup.size()+")";
            }

            roster.setCursorIndex(0);
            repaint();
        }
    }
    /**
     * An "msn_st" event updates the status part of the browser's status bar and becomes
     * currentStatus; any other event text goes to the other slot of the status bar.
     */
    public final void onStatusChanged(String event,String status)
    {
        if(status!=null && status.length()>0)
        {
            if(event.equals("msn_st"))
            {
                browser.statusBar.update(null,status);
            }
            else
            {
                browser.statusBar.update(status,null);
            }

            if(event.equals("msn_st"))
            {
                currentStatus=status;

                // The own icon follows the new status; for "offline" the online group is emptied
                // and the label reset with the offline count.
                setContactLabel(ownContact.label,"msn_"+status,ownContact);
                if(statusOffline.equals(currentStatus))
                {
                    roster.removeChildren(ownContact);
                    setContactLabel(onlineLabel,"msn_offline",ownContact);
                    offlineContact.label=offlineLabel+"("+roster.offlineGroup.size()+")";
                }
            }
        }
    }
    /**
     * Matches on each conversation's current key. On a match, selectedIndex is set to that tab as
     * a side effect; if none matches, null is returned and selectedIndex is unchanged.
     */
    private TextPanel findConversation(String you)
    {
        TextPanel convo;

        for(int i=0;i<conversations.size();i++)
        {
            convo=(TextPanel)conversations.elementAt(i);

            if(convo.getCurrentKey()!=null && convo.getCurrentKey().equals(you))
            {
                selectedIndex=i;
                return convo;
            }
        }
        return null;
    }

    /**
     * In the roster this is the selected node's key, which is null for the two group nodes, so
     * callers check for null.
     */
    private String currentContactId()
    {
        if (inConversation)
        {
            return currentConversation.getCurrentKey();
        }

        return roster.getSelectedItem().key;
    }
    /**
     * OK, or choosing an entry of the implicit list (List.SELECT_COMMAND has type SCREEN), sends
     * the chosen status: index 0 online, 1 away, 2 busy, 3 invisible.
     */
    public final void commandAction(Command c,Displayable s)
    {
        if(c==okCommand || (s==statusList && c.getCommandType()==Command.SCREEN))
        {
            int index=statusList.getSelectedIndex();
            String status="online";
            if(index==1) status="away";
            else if(index==2) status="busy";
            else if(index==3) status="invisible";
            sendRequest(buildCommand("refresh",status,lastMsgSeq),0);
            display.setCurrent(this);

            return;
        }
        if(c==cancelCommand)
        {
            display.setCurrent(this);
        }
    }
    /**
     * Opens the conversation of the first sender in the unread queue, creating it from the queued
     * lines if needed. When four tabs are already open, the oldest is dropped first.
     */
    private void openNextUnread()
    {
        browser.statusBar.setAlert(false,null);

        if(messageQueue.size()<=0) return;

        TextPanel convo;
        String senderId=messageQueue.firstKey();

        if(senderId!=null)
        {
            convo=findConversation(senderId);
            if(convo==null)
            {
                if(conversations.size()>=4) conversations.removeElementAt(0);

                convo=createConversation();
                convo.current=roster.findItem(senderId);
                // A conversation that already existed got these lines in processMessage, so only a
                // new one is filled from the queue.
                convo.addLines(messageQueue.valuesOf(senderId));
            }
            dismissMessage(senderId);

            currentConversation=convo;
            inConversation=true;
            repaint();
        }
    }
    /**
     * Sends the form to the browser's own target, remembers the browser's screen, installs this
     * canvas as the screen to come back to, and then shows the browser.
     */
    private void submitRequest(KeyValue url[])
    {
        browser.submitForm(url,null,null);

        savedScreen=browser.currentScreen;
        browser.setScreen(this);

        MainMenu.loader.buildMenu(AppUtil.shortMenu);
        display.setCurrent(browser);
    }
    /**
     * Mode 0 fills the menu for the roster and mode 1 for a conversation; help and history come
     * first in both.
     */
    private void showButtons(int mode)
    {
        clearSoftKeys();

        addButton(helpButton);
        addButton(historyButton);

        if(mode==0)
        {
            addButton(readButton);
            addButton(blockButton);
            addButton(backButton);
            addButton(statusButton);
            addButton(accountButton);
            addButton(loadButton);
            addButton(offlineButton);
        }
        else
        {
            addButton(writeButton);
            addButton(conversationBackButton);
            addButton(closeButton);
            addButton(copyButton);
        }
    }
    public final void clearSoftKeys()
    {
        softKeys.reset();
    }
    /**
     * Appends a new tab and selects it; callers keep the count at four or below by dropping
     * element 0 first.
     */
    private TextPanel createConversation()
    {
        TextPanel convo=new TextPanel(0,tabBarHeight+1,getWidth()-1,chatAreaHeight,browser.font);
        conversations.addElement(convo);

        selectedIndex=conversations.size()-1;

        return convo;
    }
    /**
     * Once the queue is empty the unread flag is cleared and the unread timer stopped.
     */
    public final void dismissMessage(String senderId)
    {
        //Remove messages from messageQueue
        messageQueue.removeKey(senderId);

        if(messageQueue.size()<=0)
        {
            hasUnread=false;
            stopRefresh();
        }
    }
    /**
     * Runs the action for a menu node by comparing it against each button; every path ends by
     * closing the menu and repainting.
     */
    private void handleButton(TreeNode selected)
    {
        if(selected==writeButton)
        {
            // From the roster, the selected contact's conversation is found or created, made
            // current and cleared of unread lines before the compose form opens; the view stays on
            // the roster.
            if(inConversation==false)
            {
                String you;
                TextPanel convo;
                you=currentContactId();

                if(you!=null)
                {
                    convo=findConversation(you);
                    if(convo==null)
                    {
                        if(conversations.size()>=4) conversations.removeElementAt(0);

                        convo=createConversation();
                        convo.current=roster.findItem(you);
                    }
                    currentConversation=convo;

                    SentTextForm form=new SentTextForm(display,browser,this,null,you,0);

                    dismissMessage(you);
                    display.setCurrent(form);
                }
            }
            else
            {
                String you=currentConversation.getCurrentKey();
                SentTextForm form=new SentTextForm(display,browser,this,null,you,0);

                display.setCurrent(form);
            }
        }
        else if(selected==readButton)
        {
            openNextUnread();
        }
        else if(selected==blockButton)
        {
            // Toggles whether parseMessages plays the new-message sound, and relabels the button
            // to match.
            voiceBlocked=!voiceBlocked;

            if(voiceBlocked==true) blockButton.text="Открытый голос";
            else blockButton.text="Блокированные";
        }
        else if(selected==backButton)
        {
            browser.statusBar.setAlert(false,null);

            isActive=0;

            if(pendingExit)
            {
                browser.stopLoader();
                browser.restoreSnapshot();
                if(browser.currentScreen==this) browser.setScreen(savedScreen);
            }
            pendingExit=false;
            display.setCurrent((Displayable)previousScreen);
        }
        else if(selected==statusButton)
        {
            if(currentStatus.equals(statusShutdown) || currentStatus.equals(statusOffline))
            {
                AppUtil.showInfoAlert(display,"Неизвестная ошибка или в оффлайне!",this);
            }
            else
            {
                // The status list is built once and reused, with this canvas as its command
                // listener.
                if(statusList==null)
                {
                    statusList=new List("Изм. статус",List.IMPLICIT);
                    statusList.append("На связи",null);
                    statusList.append("Уйти",null);
                    statusList.append("Занят",null);
                    statusList.append("Невидимость",null);

                    statusList.addCommand(cancelCommand);
                    statusList.addCommand(okCommand);
                    statusList.setCommandListener(this);
                }
                display.setCurrent(statusList);
            }
        }
        else if(selected==accountButton)
        {
            KeyValue url[]=new KeyValue[1];
            url[0]=new KeyValue("command","imconf");

            submitRequest(url);
        }
        else if(selected==loadButton)
        {
            connect();
        }
        else if(selected==offlineButton)
        {
            sendRequest(buildCommand("disconnect",null,0),0);
        }
        else if(selected==historyButton)
        {
            String you=currentContactId();

            if(you!=null)
            {
                KeyValue url[]=new KeyValue[2];
                url[0]=new KeyValue("command","imhist");
                url[1]=new KeyValue("you",you);

                submitRequest(url);
            }
        }
        else if(selected==helpButton)
        {
            browser.loadPage("http://im-help.example/im.html",null,null,null,null,
                    false,false,true, false, true,
                    browser.baseUrl, browser.servletPath);
            savedScreen=browser.currentScreen;
            browser.setScreen(this); // Resume state when returning
            MainMenu.loader.buildMenu(AppUtil.shortMenu);
            display.setCurrent(browser);
        }
        else if(selected==conversationBackButton)
        {
            // Leaves the conversation open as a tab and returns to the roster.
            inConversation=false;

            statusLine=roster.getSelectedItem().label;

            repaint();
        }
        else if(selected==closeButton)
        {
            // Removes the tab, clears its content and drops the reference before returning to the
            // roster.
            inConversation=false;
            conversations.removeElement(currentConversation);
            currentConversation.clear();
            currentConversation=null;

            statusLine=roster.getSelectedItem().label;

            System.gc();
        }
        else if(selected==copyButton)
        {
            try
            {
                // An ArrayIndexOutOfBoundsException from reading the selection is swallowed, and
                // nothing is copied.
                String phone=currentConversation.getSelectedText();
                if(phone!=null && phone.length()>0) MainMenu.clipboard.showCopyResult(phone,display,null);
            }
            catch(ArrayIndexOutOfBoundsException ex) { }
        }
        softKeys.mode=MenuBar.HIDDEN;
        repaint();
    }
    /**
     * Raw codes 1, 2, 5, 6 and 8 equal the MIDP game-action values UP, LEFT, RIGHT, DOWN and FIRE,
     * so they, the digits, #, * and both soft keys are kept as they are. Other codes are turned
     * into game actions.
     */
    public final void keyPressed(int keyCode)
    {
        // Map keys other than digits, # and * to game actions
        if((keyCode<KEY_NUM0 || keyCode>KEY_NUM9) && keyCode!=KEY_POUND && keyCode!=KEY_STAR && keyCode!=2 && keyCode!=5
                && keyCode!=1 && keyCode!=6 && keyCode!=8 && keyCode!=AppUtil.leftSoftKey
                && keyCode!=AppUtil.rightSoftKey)
        {
            try
            {
                keyCode=getGameAction(keyCode);
            }
            catch(Exception ex) { }
        }
        // An open menu takes the key first, then an open conversation, then the roster.
        if(softKeys.mode==MenuBar.EXPANDED)
        {
            handleBarKey(keyCode);
            return;
        }
        if(inConversation)
        {
            handleConversationKey(keyCode);
            return;
        }
        handleKey(keyCode);
    }
    /**
     * 0 or the left soft key closes the menu. FIRE or 5 runs the selected item and puts the
     * selection back on the first item. Up/2 and down/8 move through the items.
     */
    private void handleBarKey(int keyCode)
    {
        if(keyCode==KEY_NUM0 || keyCode==AppUtil.leftSoftKey)
        {
            softKeys.mode=MenuBar.HIDDEN;
        }
        else if(keyCode==FIRE || keyCode==KEY_NUM5)
        {
            softKeys.mode=MenuBar.HIDDEN;
            handleButton(softKeys.getSelectedItem());
            softKeys.selectedIndex=0;
        }
        else if(keyCode==UP || keyCode==KEY_NUM2)
        {
            softKeys.retreat();
        }
        else if(keyCode==DOWN || keyCode==KEY_NUM8)
        {
            softKeys.advance();
        }
        repaint();
    }
    private void handleKey(int keyCode)
    {
        if(keyCode==KEY_NUM0 || keyCode==AppUtil.leftSoftKey)
        {
            showButtons(0);
            softKeys.mode=MenuBar.EXPANDED;
        }
        else if(keyCode==FIRE || keyCode==KEY_NUM5)
        {
            statusLine=roster.getSelectedItem().label;

            // A group node (position 0) expands or collapses; a contact opens its conversation,
            // fed from its queued lines if the tab is new, and its unread lines are dismissed.
            if(roster.getSelectedItem().position==0) roster.toggleExpanded();
            else
            {
                String you;
                TextPanel convo;

                you=currentContactId();
                if(you!=null)
                {
                    inConversation=true;

                    convo=findConversation(you);
                    if(convo==null)
                    {
                        // Limit simultaneous chat windows to 4 and remove the oldest
                        if(conversations.size()>=4) conversations.removeElementAt(0);

                        convo=createConversation();
                        convo.current=roster.findItem(you);

                        String lines[];

                        lines=messageQueue.valuesOf(you);

                        if(lines!=null)
                        {
                            convo.addLines(lines);
                        }
                    }
                    dismissMessage(you);
                    currentConversation=convo;
                }
            }
        }
        else if(keyCode==KEY_POUND)
        {
            handleButton(backButton);
        }
        else if(keyCode==KEY_STAR)
        {
            openNextUnread();
        }
        else if(keyCode==KEY_NUM3)
        {
            roster.scrollPage(false);
        }
        else if(keyCode==KEY_NUM9)
        {
            roster.scrollPage(true);
        }
        else if(keyCode==UP || keyCode==KEY_NUM2)
        {
            roster.moveUp();
            statusLine=roster.getSelectedItem().label;
        }
        else if(keyCode==DOWN || keyCode==KEY_NUM8)
        {
            roster.moveDown();
            statusLine=roster.getSelectedItem().label;
        }
        else if(keyCode==LEFT || keyCode==KEY_NUM4)
        {
            roster.activate();
            statusLine=roster.getSelectedItem().label;
        }
        else if(keyCode==RIGHT || keyCode==KEY_NUM6)
        {
            if(conversations.size()>0)
            {
                inConversation=true;
                selectedIndex=0;
                currentConversation=(TextPanel)conversations.elementAt(selectedIndex);
                dismissMessage(currentConversation.getCurrentKey());
            }
        }
        repaint();
    }
    private void handleConversationKey(int keyCode)
    {
        if(MenuBar.EXPANDED!=softKeys.mode)
        {
            if(keyCode==DOWN)
            {
                currentConversation.selectNext();
            }
            else if(keyCode==KEY_NUM0 || keyCode==AppUtil.leftSoftKey)
            {
                showButtons(1);
                softKeys.mode=MenuBar.EXPANDED;
            }
            else if(keyCode==AppUtil.rightSoftKey)
            {
                handleButton(closeButton);
            }
            else if(keyCode==FIRE || keyCode==KEY_NUM5)
            {
                handleButton(writeButton);
            }
            else if(keyCode==UP)
            {
                currentConversation.selectPrevious();
            }
            else if(keyCode==RIGHT)
            {
                selectedIndex++;
                if(selectedIndex>=conversations.size())
                {
                    inConversation=false;
                    selectedIndex=0;
                }
                currentConversation=(TextPanel)conversations.elementAt(selectedIndex);
                dismissMessage(currentConversation.getCurrentKey());
            }
            else if(keyCode==LEFT)
            {
                selectedIndex--;
                if(selectedIndex<0)
                {
                    inConversation=false;
                    selectedIndex=0;
                }
                currentConversation=(TextPanel)conversations.elementAt(selectedIndex);
                dismissMessage(currentConversation.getCurrentKey());
            }
            else if(keyCode==KEY_NUM3)
            {
                currentConversation.scroll(-1);
            }
            else if(keyCode==KEY_NUM9)
            {
                currentConversation.scroll(1);
            }
            else if(keyCode==KEY_POUND)
            {
                handleButton(backButton);
            }
        }
        repaint();
    }

    /**
     * While the menu is open, only the menu is painted, over what is already on screen.
     */
    public final void paint(Graphics g)
    {
        if(softKeys.mode!=MenuBar.EXPANDED)
        {
            g.setFont(font);
            setFullScreenMode(true);
            applyFont(font);

            g.setColor(0xc0c0c0);
            g.fillRect(0,0,getWidth(),canvasHeight);
            g.fillRect(1,1,getWidth()-3,tabBarHeight-2);

            Image icon=(Image)icons.get("msn_online");

            if(presenceMode==1 && icon!=null) g.drawImage(icon,3,4,Graphics.TOP|Graphics.LEFT);

            g.setColor(0);
            g.drawRect(1,1,getWidth()-3,tabBarHeight-2);

            g.setColor(0xFFFFFF);
            g.drawRect(0,0,getWidth()-1,tabBarHeight);

            g.setColor(0);

            // The status line is drawn in the header only when no tabs are open, since the tabs
            // take that space.
            if(statusLine!=null && conversations.size()==0)
            {
                g.setClip(1,1,getWidth()-3,tabBarHeight-2);
                g.drawString(statusLine,20,4,Graphics.TOP|Graphics.LEFT);
                g.setClip(0,0,getWidth(),getHeight());
            }

            // Paint tabs
            if(conversations.size()>0)
            {
                // Each tab is filled light or, when selected in a conversation, blue; the title is
                // cut and the outline drawn with chamfered top corners.
                int tx=tabsLeft,tabWidth=(getWidth()-22)/4;

                for(int i=0;i<conversations.size();i++)
                {
                    g.setColor(0xF7F3ED);

                    if(selectedIndex==i && inConversation) g.setColor(0x88C4FF);
                    g.fillRect(tx,2,tabWidth,tabBarHeight-3);

                    TextPanel tab=(TextPanel)conversations.elementAt(i);
                    String tabName=tab.getCurrentValue();

                    g.setColor(0);

                    // Cut the tab name to the tab width
                    int j=tabName.length();
                    if(browser.font.stringWidth(tabName)>=tabWidth)
                    {
                        j=0;
                        while(j<tabName.length())
                        {
                            j++;
                            if(browser.font.stringWidth(tabName.substring(0,j))>tabWidth)
                            {
                                j--;
                                break;
                            }
                        }
                    }
                    tabName=tabName.substring(0,j);
                    g.setColor(0xA0A0A0);

                    if(selectedIndex==i && inConversation) g.setColor(0);
                    g.drawString(tabName,tx+2,4,Graphics.TOP|Graphics.LEFT);

                    g.setColor(0xc0c0c0);
                    g.fillTriangle(tx,2,tx,5,tx+3,2);
                    tx+=tabWidth;

                    g.fillTriangle(tx,2,tx,5,tx-3,2);

                    g.setColor(0);
                    g.drawLine(tx-tabWidth+3,2,tx-tabWidth,5);
                    g.drawLine(tx-tabWidth,5,tx-tabWidth,tabBarHeight-2);
                    g.drawLine(tx-tabWidth+3,2,tx-3,2);
                    g.drawLine(tx-3,2,tx,5);
                    g.drawLine(tx,5,tx,tabBarHeight-2);
                }
            }

            // The roster gets presenceMode and the unread queue for its own drawing.
            if(inConversation) currentConversation.paint(g);
            else roster.paint(g,presenceMode,messageQueue);
        }
        softKeys.paint(g);
    }

    /**
     * Plays the bundled MIDI resource, or the player's fallback if it cannot be loaded.
     */
    private void playNotificationSound()
    {
        Mime mime=new Mime(display,this);

        if(mime.load(this.getClass().getResourceAsStream("/1.mid"),"audio/midi",false))
        {
            mime.startPlayer();

        }
        else mime.playFallback();

        System.gc();
    }

    /**
     * Sends shutdown only if the status is not already shutdown.
     */
    public final void sendShutdown()
    {
        if(!statusShutdown.equals(currentStatus)) sendRequest(buildCommand("shutdown",null,lastMsgSeq),0);
    }
    /**
     * Parses seq|sender|text records, and the last text may end without a pipe. Example:
     * "5|a1|hi|6|b2|yo" yields (5,a1,hi) and then (6,b2,yo), leaving "yo", which has no pipe and
     * ends the loop. Returns 1 if any record was accepted, otherwise 0.
     */
    public final int parseMessages(String result)
    {
        int pos=0,seq;
        int textEnd;
        int newMessages=0;

        if(result!=null && result.length()>0)
        {
            // Format: seq|sender|text|seq|sender|text...
            errorRetries=0;

            while((pos=result.indexOf("|"))>=0)
            {
                seq=Integer.parseInt(result.substring(0,pos));

                result=result.substring(pos+1);
                pos=result.indexOf("|");
                String you=result.substring(0,pos);

                result=result.substring(pos+1);
                textEnd=result.indexOf("|");

                String text;

                if(textEnd>=0)
                {
                    text=result.substring(0,textEnd);
                    result=result.substring(textEnd+1);
                }
                else text=result;

                // With lastMsgSeq at 5, records 5 and below are skipped and 6 is taken. A sequence
                // of 0 is always accepted and resets lastMsgSeq to 0.
                if(seq>lastMsgSeq || seq==0)
                {
                    newMessages=1;
                    lastMsgSeq=seq;

                    processMessage(you,text);
                }
            }

            // The sound plays only when not muted, something new arrived and this canvas is shown.
            if(voiceBlocked==false && newMessages>0 && display.getCurrent()==this)
            {
                playNotificationSound();
            }
        }
        repaint(0,0,getWidth(),canvasHeight);

        // The unread timer is restarted only while this canvas is visible; otherwise showNotify
        // starts it later from hasUnread.
        if(messageQueue.size()>0) hasUnread=true;

        // While this screen is shown, start the unread indicator
        if(display.getCurrent()==this)
        {
            if(messageQueue.size()>0) restartRefresh();
            idleCounter=0;
        }
        isActive=1;
        lastUpdateTime=System.currentTimeMillis();

        return newMessages;
    }
    /**
     * Rebuilds the roster from name|code|display records: it clears the roster, re-adds both
     * groups and then adds each contact under its group with running counts in the labels.
     */
    public final void updateRoster(String content)
    {
        if(content==null || content.length()<=0) return;

        String name,status,english;

        int pos,endPos;
        int newCount=0,offlineCount=0;

        RosterNode group;
        Image icon;

        int itemCount=roster.getItemCount();

        roster.clear();
        refreshContacts();

        // When offline, the roster sequence is reset so the next request asks for the full roster.
        if(currentStatus.equals(statusOffline)==true) rosterSeq=-1;

        if(content.length()>0)
        {
            // The loop needs a pipe after at least one character, so a record with an empty name
            // ends parsing.
            while((pos=content.indexOf("|"))>0)
            {
                name=content.substring(0,pos);
                content=content.substring(pos+1);
                pos=content.indexOf("|");
                status=content.substring(0,pos);

                content=content.substring(pos+1);
                endPos=content.indexOf("|");

                if(endPos>=0)
                {
                    english=content.substring(0,endPos);
                    content=content.substring(endPos+1);
                }
                else english=content;

                // Codes without a mapping give the key "msn_", which is not in icons, so the
                // contact takes its group's icon.
                icon=(Image)icons.get("msn_"+statusFromCode(status));

                if(status.equals("f"))
                {
                    group=offlineContact;
                    offlineContact.label=offlineLabel+"("+(++offlineCount)+")";
                }
                else
                {
                    group=ownContact;
                    ownContact.label=onlineLabel+ "("+(++newCount)+")";
                    browser.statusBar.update(null,statusOnline);
                }
                if(icon==null) icon=group.icon;
                roster.addItem(new RosterNode(english,group,icon,0,null,1,name));
            }
            // The cursor goes back to the top only when the number of roster items has changed.
            if(roster.getItemCount()!=itemCount) roster.setCursorIndex(0);
        }
        repaint();
    }

    // Convert code to local status string
    private String statusFromCode(String code)
    {
        if(code.equals("f")) return "offline";
        if(code.equals("b")) return "busy";
        else if(code.equals("a")) return "away";
        else if(code.equals("o")) return "online";
        return "";
    }
    /**
     * Puts back the browser screen saved by submitRequest or the help action, then shows this
     * canvas again.
     */
    public final void returnToPrevious()
    {
        browser.setScreen(savedScreen);
        display.setCurrent(this);
    }

}
