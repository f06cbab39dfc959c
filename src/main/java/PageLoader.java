/*
 * Fetches a page through a proxy as one XML request sent by POST, then reads a binary response of
 * typed blocks and turns the page-body block into positioned widgets on a PageCanvas. run() drives
 * the work on a background thread. fetch() splits off the fragment, sendRequest() writes the XML,
 * and openInput(), readHeaders() and readInfoTokens() consume the response preamble. A block loop
 * then dispatches to readBody (which calls parseStream), readImage, readMedia or readPairs. The
 * layout helpers share the pen state curX, curY and lineHeight: advance() starts a new line and
 * growLine() lets a taller item enlarge the current one. The cancelled flag, set by cancel() from
 * another thread, is polled between steps so each stage can stop early.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Downloads a page from the proxy server, parses its token stream and lays it out.
 * Implements Runnable to execute on a background thread.
 */
public final class PageLoader implements Runnable {

    /**
     * Connection for the current request; closeStreams() closes it and nulls it, together with
     * writer, input and rawStream, after each fetch attempt.
     */
    public HttpConnection connection;
    public OutputStreamWriter writer;
    public DataInputStream input;
    /**
     * Raw response stream, kept as Object and cast to InputStream where used; readBody wraps it in
     * a LimitedInputStream for the body and afterwards rebuilds input on top of it so block
     * reading carries on.
     */
    public Object rawStream;
    /**
     * Source of display settings (font, viewport, flags) and target of layout output such as
     * contentHeight, backgrounds and repaints.
     */
    private PageCanvas canvas;

    private String url;
    private String charset;
    private String statusText;
    private String method;
    private String enctype;
    private String host;
    private String requestPath;
    /**
     * True between the open and close of token 40; layoutText then moves a word that would
     * overflow to a fresh line and leaves a 2px gap after each text run.
     */
    private boolean inContainer;
    private boolean imagesEnabled;
    private String ref;
    private String locale;
    private String platform;

    // Track anchors for fragment navigation after page loads
    private Hashtable anchorPositions;  // Anchor name -> Y position
    /**
     * Set by splitFragment(); recordAnchor() scrolls when an anchor of this name is recorded, then
     * clears it so only the first match scrolls.
     */
    private String fragment;  // Fragment to scroll to after page loads

    /**
     * Receives one TreeNode for each opening token 50 in the body.
     */
    private Vector treeNodes;
    /**
     * Interactive items (links, fields, buttons, choice screens) in page order; each stores the
     * index its widget has in layoutItems.
     */
    private Vector pageItems;
    /**
     * Positioned widgets in the order they were added; reflow(), alignItems() and maxLineHeight()
     * rely on this order following the layout, scanning neighbours until they leave the current
     * line.
     */
    private Vector layoutItems;
    private Vector formList;
    /**
     * Maps the most recent token-50 value to the value of the token 51 that follows it.
     */
    private Hashtable aliases;

    // Images whose dimensions were unknown when they were laid out ("index#key")
    private Vector deferredImages;
    /**
     * Holds decoded images whose keys match a deferred entry; they reach canvas.imageMap only
     * through restoreImageMap(), after relayoutImages() has given their widgets real sizes.
     */
    private Hashtable cachedImages; // Deferred images loaded during this request

    /**
     * Background box opened by token 40 with a positive value; text and widgets laid out meanwhile
     * get it as owner or handler, and closing the token sets its height and adds it to
     * canvas.backgrounds.
     */
    private Container container;
    /**
     * Fonts saved by nested style tokens; popFont() ignores underflow, so an unmatched close keeps
     * the current font.
     */
    private Stack fontStack;
    private Font font;

    /**
     * -1 means no override; token 36 with a positive value sets it, and layoutText uses it for
     * text that has an owner but no explicit colour.
     */
    private int linkColor = -1;
    /**
     * Right edge used for wrapping, centring and image scaling: the viewport width less the
     * scrollbar.
     */
    private int textWidth;
    private int viewportWidth;
    private int viewportHeight;
    /**
     * Pen x; advance() resets it to margin, the left edge of every new line.
     */
    private int curX;
    /**
     * Top of the current line; yPos() places each item so its bottom sits at curY + lineHeight.
     */
    public int curY;
    /**
     * Running total of image bytes, used only for the status text.
     */
    private int imageBytes;
    /**
     * Together with lastStage, lets setProgress() skip reporting the same stage and percent to the
     * midlet twice in a row.
     */
    private int lastPercent;
    /**
     * Bit 1 is set inside a link, bit 2 inside token 30, and bit 4 when token 30 opens inside a
     * link; each TextItem receives the current value.
     */
    private int flags;
    /**
     * Height of the current line; growLine() only raises it and advance() replaces it with the
     * next line's height.
     */
    private int lineHeight;
    /**
     * Counts text runs since the last progressive repaint; layoutText repaints once it exceeds 5
     * while the run is visible.
     */
    private int lineCount;
    private int lastStage;
    /**
     * Image count announced in the body block header; readImage() ignores image blocks while it is
     * 0 and uses it as the progress denominator.
     */
    private int imageTotal;
    private int imagesLoaded;
    /**
     * 0 until the first "favorec" meta of a response, which deletes the bookmark store once;
     * splitFragment() resets it to 0 for each fetch.
     */
    private int favoritesState;
    /**
     * Left inset in pixels; layoutText never starts text left of it.
     */
    private int margin = 2;

    /**
     * Value of the "remain" header; run() repeats the fetch while it is 1 and a request id came
     * back, and any non-zero value suppresses the early progress stages of follow-up requests.
     */
    private int remaining = 0;
    private KeyValue[] formParams;
    /**
     * False only with the short constructor, which makes setProgress() a no-op.
     */
    private boolean ready;
    /**
     * Volatile because cancel() sets it from another thread while the loader thread polls it.
     */
    private volatile boolean cancelled;
    private boolean variable;
    private boolean remember;
    /**
     * Value of the "reqid" header; sendRequest() sends it back as reqid when shadowConnection is
     * on so the server can continue the same response.
     */
    private String requestId;             // Request ID for follow-up requests

    /**
     * Non-null between the open and close of token 41; fields and choice groups are then
     * registered in it instead of the form, and a form token 3 no longer forces line breaks.
     */
    private SettingsStore itemStore = null;

    /**
     * Lightweight constructor that stores the request parameters only; ready stays false so
     * setProgress() reports nothing, and the font, layout vectors and display settings used by the
     * layout code are left unset.
     */
    public PageLoader(PageCanvas canvas, String url, String method, String enctype, KeyValue[] formParams,
            String charset, String ref,
            String host, String requestPath) {
        this.url = url;
        this.method = method;
        this.enctype = enctype;
        this.formParams = formParams;
        this.charset = charset;
        this.ref = ref;
        this.host = host;
        this.requestPath = requestPath;
        this.canvas = canvas;

        // Minimal initialization
        this.ready = false;
    }

    /**
     * Full constructor: the caller's collections are stored by reference, so parsed widgets,
     * items, forms, anchors and aliases land directly in them, and display settings are copied
     * from the canvas once. For example, a viewport width of 240 with a 6px scrollbar gives
     * textWidth 234, and lineHeight starts at the base font height so the first line is one text
     * line tall.
     */
    public PageLoader(PageCanvas canvas, String url, String method, String enctype, KeyValue[] formParams,
            String charset, String ref,
            Vector layoutItems, Vector pageItems, Vector formList,
            Hashtable anchorPositions, Vector treeNodes, Hashtable aliases,
            boolean remember, boolean variable,
            String host, String requestPath) {
        this.cancelled = false;
        this.variable = variable;
        this.canvas = canvas;
        this.lastPercent = 0;
        this.lastStage = 1;
        this.host = host;
        this.requestPath = requestPath;
        // Initial status text, shown until sendRequest() or openInput() replaces it.
        this.statusText = "Соединение...";
        this.curX = margin;
        this.curY = 0;
        this.remember = remember;
        this.flags = 0;
        this.url = url;
        this.method = method;
        this.enctype = enctype;
        this.formParams = formParams;
        this.charset = charset;
        this.ref = ref;
        this.layoutItems = layoutItems;
        this.pageItems = pageItems;
        this.aliases = aliases;
        this.treeNodes = treeNodes;
        this.formList = formList;
        this.anchorPositions = anchorPositions;
        this.platform = canvas.platform;
        this.locale = canvas.locale;
        this.imagesEnabled = canvas.imagesEnabled;
        this.viewportWidth = canvas.viewportWidth;
        this.textWidth = viewportWidth - canvas.scrollBarWidth;
        this.viewportHeight = canvas.viewportHeight;
        this.font = canvas.font;
        this.lineHeight = this.font.getHeight();
        this.ready = true;
    }

    /**
     * Check if image at URL is a deferred image
     */
    private boolean isDeferred(String url) {
        if (deferredImages == null) {
            return false;
        }
        for (int index = 0; index < deferredImages.size(); index++) {
            String value = (String) deferredImages.elementAt(index);
            if (value.endsWith(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Record anchor position on page
     */
    private void recordAnchor(String anchorName) {
        if (anchorPositions == null) {
            return;
        }
        anchorPositions.put(anchorName, new Integer(curY));
        if (fragment != null && fragment.equals(anchorName)) {
            canvas.scrollToAnchor(anchorName);
            fragment = null;
        }
    }

    /**
     * Layout text with word wrapping
     */
    private int layoutText(String text, BaseItem owner, int indent, int wrapWidth, Vector outputItems, int color) {
        // Clamps the indent so no text starts inside the left inset.
        if (indent < margin) {
            indent = margin;
        }

        int startX = indent;
        int startY = this.curY;
        int nextX = indent;
        int length = text.length();
        int startIdx = 0;

        // The width is measured before the emptiness check; an empty run returns startX unchanged
        // and adds no item.
        int width = this.font.stringWidth(text);

        if (text.length() <= 0) {
            return startX;
        }

        // Runs longer than 50 characters ask the canvas for memory first, because the wrapping
        // loop allocates a substring per character.
        if (length > 50) {
            canvas.ensureMemory(0L);
        }

        // A run is laid out when it has 5 or more characters or any non-blank character, or when
        // it fits after an indent past 2px; a shorter whitespace-only run skips to the tail, where
        // it can only force a line break.
        if ((startX > 2 && width < textWidth - startX) || text.length() >= 5 || !isBlank(text)) {
            // The link colour applies only to runs with an owner and only when the caller passed
            // no explicit colour (negative).
            if (owner != null && this.linkColor >= 0 && color < 0) {
                color = this.linkColor;
            }

            if (this.cancelled) {
                return startX;
            }

            // Move a word that would fit on a fresh line instead of breaking it
            if ((inContainer || owner != null) && width + startX >= textWidth && width < textWidth && startX > textWidth / 2) {
                advance(this.font.getHeight());
                startX = this.curX;
                nextX = this.curX;
            }

            layout: {
                if (length > 0) {
                    // Counted for the repaint throttle further down.
                    this.lineCount++;

                    // The wrapping path is taken only when the run does not fit in the space right
                    // of startX; otherwise a single item is emitted below.
                    if (width >= textWidth - startX) {
                        int chunkLength = 0;

                        // Grows the chunk by one character per pass; a cancel ends the loop and
                        // the method returns startX with the run only partly laid out.
                        while (!this.cancelled) {
                            chunkLength++;
                            String str = text.substring(startIdx, chunkLength + startIdx);

                            // The overflow test uses wrapWidth while the other fit checks use
                            // textWidth; every caller here passes textWidth for both.
                            if (this.font.stringWidth(str) >= wrapWidth - startX) {
                                // nextSpace is relative to startIdx and negative when no space
                                // follows; current drops the last character, which is the one that
                                // overflowed.
                                int nextSpace = text.indexOf(' ', startIdx) - startIdx;
                                String current = text.substring(startIdx, startIdx + chunkLength - 1);
                                int lastSpace = current.lastIndexOf(' ');

                                // When these checks pass, the chunk is either shortened to end
                                // just after its last space or, if it has no usable space and
                                // would fit a whole line, moved to a fresh line at the margin and
                                // retried; otherwise it is cut at the overflowing character.
                                if ((nextSpace >= 0 || (lastSpace < 0 && nextSpace < 0))
                                        && AppUtil.isValidInput(current, 1)
                                        && (startX > textWidth / 4 || AppUtil.isValidInput(current, 2))) {
                                    // Example: with current "hello wor", lastSpace is 5, so
                                    // chunkLength becomes 6 and "hello" (chunkLength − 1
                                    // characters) is emitted, and the next line resumes at the
                                    // space before "wor".
                                    if (lastSpace > 0 && lastSpace + startIdx < text.length() - 1) {
                                        chunkLength = lastSpace + 1;
                                    } else if (((lastSpace < 0 && nextSpace < 0) || (current.indexOf(' ') < 0 && nextSpace > startIdx + chunkLength - 1))
                                            && this.font.stringWidth(current) <= textWidth
                                            && startX > margin) {
                                        // Restarts the same chunk at the margin on a new line;
                                        // startIdx is unchanged, so no text is lost.
                                        advance(this.font.getHeight());
                                        chunkLength = 0;
                                        startX = margin;
                                        continue;
                                    }
                                }

                                // Registers the index the TextItem will get; this matches because
                                // the only caller passes layoutItems as outputItems.
                                if (owner != null) {
                                    owner.addWidget(this.layoutItems.size());
                                }

                                // Emits all but the last character of the chunk, leaving the
                                // overflowing character, or the space chosen above, for the next
                                // line.
                                String finalStr = text.substring(startIdx, startIdx + chunkLength - 1);
                                this.font.stringWidth(finalStr);
                                // The line is grown before yPos() is computed, so the item's
                                // bottom aligns with a line that may just have become taller.
                                growLine(this.font.getHeight());
                                int yPos = yPos(this.font.getHeight(), true);
                                TextItem textItem = new TextItem(finalStr, startX, yPos, this.font, this.flags, color);
                                textItem.setOwner(this.container);
                                outputItems.addElement(textItem);

                                // The next chunk starts at the first character not yet emitted.
                                startIdx = startIdx + chunkLength - 1;
                                chunkLength = 0;
                                // Continuation lines always restart at the margin, not at the
                                // original indent.
                                this.advance(this.font.getHeight());
                                startX = margin;
                                continue;
                            }

                            // The rest of the text fits: emit it as the last line and leave the
                            // pen right after it.
                            if (startIdx + chunkLength == length) {
                                if (owner != null) {
                                    owner.addWidget(this.layoutItems.size());
                                }

                                String finalStr = text.substring(startIdx, length);
                                int lineWidth = this.font.stringWidth(finalStr);
                                growLine(this.font.getHeight());
                                int yPos = yPos(this.font.getHeight(), true);
                                TextItem textItem = new TextItem(finalStr, startX, yPos, this.font, this.flags, color);
                                textItem.setOwner(this.container);
                                outputItems.addElement(textItem);

                                int endX = lineWidth + startX;

                                // For popup owners that already hold more than one item,
                                // bumpLines() moves on to the next line.
                                if (owner != null && (owner instanceof PopupMenu)) {
                                    bumpLines(owner);
                                }

                                nextX = endX;
                                break layout;
                            }
                        }

                        // Reached only when a cancel stops the wrapping loop.
                        return startX;
                    }

                    // Fitting path: the whole run becomes one TextItem on the current line.
                    if (owner != null) {
                        owner.addWidget(this.layoutItems.size());
                    }

                    growLine(this.font.getHeight());
                    int yPos = yPos(this.font.getHeight(), true);
                    TextItem textItem = new TextItem(text, startX, yPos, this.font, this.flags, color);
                    textItem.setOwner(this.container);
                    outputItems.addElement(textItem);

                    int endX = startX + width;

                    if (owner != null && (owner instanceof PopupMenu)) {
                        bumpLines(owner);
                    }

                    nextX = endX;
                }
            }

            // Progressive repaint, done only while the run's start is in the viewport (or up to
            // 20px below it) and either more than 5 runs have piled up since the last repaint or
            // the run was full-width; the counter resets each time.
            if (this.canvas.repaintWhileLoading && startY - 20 <= (this.canvas.scrollY + this.viewportHeight) && (startY >= this.canvas.scrollY)
                    && (this.lineCount > 5 || width >= textWidth)) {
                this.lineCount = 0;
                this.canvas.repaint(0, 0, this.viewportWidth, this.viewportHeight);
            }

            this.curX = nextX;

            // Inside a container or a widget, a 2px gap follows each run so neighbouring parts do
            // not touch.
            if (inContainer || owner != null) {
                nextX += 2;
                this.curX = nextX;
            }

            return nextX;
        }

        // A skipped whitespace run still forces a new line when it would not fit, sized to the
        // canvas base font.
        if (width >= textWidth - startX) {
            this.advance(this.canvas.font.getHeight());
        }
        return startX;
    }

    /**
     * Layout text at the current position, wrapping at the text width
     * and appending to the page layout items.
     */
    private int layoutText(String text, BaseItem owner, int color) {
        return this.layoutText(text, owner, this.curX, this.textWidth, this.layoutItems, color);
    }

    /**
     * Add image to layout
     */
    private void addImage(String[] params, int[] nums, byte[] flags, boolean[] states, BaseItem owner) throws IOException {
        String imgName = params[0];
        int imgWidth = nums[0];
        int imgHeight = nums[1];
        int startY = this.curY;

        if ((imgName != null) && (imgWidth >= 0) && (imgHeight >= 0)) {
            // The key uses the unscaled size, e.g. "logo#468,60"; ImageItem looks the picture up
            // in canvas.imageMap by this key, so it must equal the key the image block carries.
            String imgKey = new StringBuffer().append(imgName).append('#').append(imgWidth).append(',').append(imgHeight).toString();
            int scalePercent = 100;

            if (imgWidth > this.textWidth) {
                // The percentage is computed before the width is overwritten; integer division
                // rounds down.
                scalePercent = (100 * this.textWidth) / imgWidth;
                imgHeight = ((this.textWidth * imgHeight) / imgWidth);
                imgWidth = this.textWidth;

                // Keeps very flat images visible: 1000x3 scaled into 234px would give height 0, so
                // it becomes 1.
                if (imgHeight == 0) {
                    imgHeight = 1;
                }
            }

            // The owner receives the scale and the index the widget is about to take in
            // layoutItems.
            if (owner != null) {
                if (states[1] && (owner instanceof ContentItem)) {
                    ((ContentItem) owner).isClickable = true;
                }

                owner.setScale(scalePercent);
                owner.addWidget(this.layoutItems.size());
            }

            // Centred images break the line if anything is on it, make the line as tall as the
            // image and start at curX + (free width − image width) / 2; e.g. curX 2, textWidth 234
            // and width 100 give x 68.
            if (states[0]) {
                if (this.curX > margin) {
                    this.advance(this.canvas.font.getHeight());
                }

                this.lineHeight = imgHeight;
                this.curX = (((this.textWidth - this.curX) - imgWidth) / 2) + this.curX;
            } else if (imgWidth > (this.textWidth - this.curX)) {
                advance(imgHeight);
            } else {
                growLine(imgHeight);
            }

            int finalHeight = imgHeight;

            // Unknown size: the index and key are recorded for relayoutImages(), and the widget is
            // aligned to the current line height so layout can continue.
            if (imgWidth == 0 && imgHeight == 0) {
                if (deferredImages == null) {
                    deferredImages = new Vector();
                }

                deferredImages.addElement(new StringBuffer().append(String.valueOf(layoutItems.size())).append("#").append(imgKey).toString());
                finalHeight = lineHeight;
            }

            // The widget draws from the shared canvas.imageMap, so it shows the picture once an
            // image with this key is stored there.
            ImageItem imageWidget = new ImageItem(this.canvas.imageMap, imgKey, this.curX, this.yPos(finalHeight, true), imgWidth, imgHeight);
            imageWidget.setHandler(this.container);
            this.layoutItems.addElement(imageWidget);

            // After a centred image the pen moves below it plus 2px, contentHeight grows by the
            // line height (the image height set above), and the next line starts at text height.
            if (states[0]) {
                this.curY += imgHeight + 2;
                this.canvas.contentHeight += this.lineHeight;
                this.lineHeight = this.canvas.font.getHeight();
                this.curX = margin;
            } else {
                // Inline images move the pen past their width plus the margin; images 5px wide or
                // less, including 0-width placeholders, leave x unchanged.
                this.curX += imgWidth > 5 ? imgWidth + this.margin : 0;
            }

            // Same progressive repaint rule as for text, but without the run counter.
            if (this.canvas.repaintWhileLoading && startY - 20 <= (this.canvas.scrollY + this.viewportHeight) && (startY >= this.canvas.scrollY)) {
                this.canvas.repaint(0, 0, this.viewportWidth, this.viewportHeight);
            }
        }
    }

    /**
     * Close a link and add to page items
     */
    private void closeLink(ContentItem item) {
        if (item.widgetCount > 0) {
            pageItems.addElement(item);
        }
        flags &= ~1;
        popFont();
    }

    /**
     * Align items vertically
     */
    private int alignItems(int newY, int index, int oldX) {
        int imageHeight = 0;
        int offset = -1;
        Widget item;

        for (int k = index; k < layoutItems.size(); k++) {
            item = (Widget) layoutItems.elementAt(k);

            if ((item.y - newY) < 5 && (item.y - newY) > -5 && oldX <= item.x) {
                if (imageHeight < item.getHeight()) {
                    imageHeight = item.getHeight();
                }

                if ((offset == -1) && !(item instanceof ImageItem)) {
                    offset = item.x;
                }

                item.x = item.x - offset + margin;
            } else {
                break;
            }
        }

        return imageHeight;
    }

    /**
     * Insert line break between input elements
     */
    private void bumpLines(BaseItem owner) {
        PopupMenu element;

        element = (PopupMenu) owner;

        if (element.itemCount > 1) {
            this.advance(this.lineHeight);
        }
    }

    /**
     * Re-align items of the current line after the line grew
     */
    private void reflow() {
        Widget item;

        for (int index = this.layoutItems.size() - 1; index >= 0; index--) {
            item = (Widget) this.layoutItems.elementAt(index);

            if (item.y > this.curY) {
                item.y = yPos(item.getHeight(), (item instanceof TextItem));
            } else {
                return;
            }
        }
    }

    /**
     * Close all streams safely
     */
    private void closeStreams() {
        try {
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (Exception e) {
                }
            }

            if (this.input != null) {
                try {
                    this.input.close();
                } catch (Exception e) {
                }
            }

            if (this.rawStream != null) {
                try {
                    ((InputStream) this.rawStream).close();
                } catch (Exception e) {
                }
            }

            if (this.writer != null) {
                try {
                    this.writer.close();
                } catch (Exception e) {
                }
            }
        } finally {
            connection = null;
            writer = null;
            input = null;
            rawStream = null;
        }

        System.gc();
    }

    /**
     * Send HTTP request
     */
    private int sendRequest() throws IOException {
        connection = null;
        writer = null;
        input = null;
        rawStream = null;

        // Only the first request of a series shows the connecting stage; follow-ups, which have
        // remaining or requestId set, stay quiet.
        if ((this.remaining == 0)
                && (this.requestId == null)) {
            statusText = "Подключение к сети...";
            setProgress(1, 0, null);
        }

        // In gateway mode the connection goes to a fixed gateway and the real host travels in the
        // X-Online-Host header.
        if (this.canvas.viaWapGateway) {
            connection = (HttpConnection) Connector.open(new StringBuffer().append("http://10.0.0.172:80").append(requestPath).toString());
            connection.setRequestProperty("X-Online-Host", this.host);
        } else {
            connection = (HttpConnection) Connector.open(new StringBuffer().append("http://").append(this.host).append(requestPath).toString());
        }

        // Always POST, whatever the form's method; the form method is sent inside the XML instead.
        connection.setRequestMethod("POST");
        // Echoes the "ext" value that readHeaders() stored from a previous response.
        String headerExt = this.canvas.extHeader;

        if (headerExt != null) {
            connection.setRequestProperty("ext", headerExt);
        }

        connection.setRequestProperty("Content-Type", "text/xml");
        connection.setRequestProperty("Accept", "application/xml");

        if (this.canvas.deviceType == 1) {
            connection.setRequestProperty("Connection", "close");
        }

        // Gives other threads a chance to run after the connection is set up, then checks for a
        // cancel.
        Thread.yield();

        if (this.cancelled) {
            closeStreams();
            return 2;
        }

        StringBuffer requestXml = new StringBuffer();
        // Attributes are chained as value, quote, next name: each append closes the previous value
        // and opens the next, so after ver the SN append yields ver="…" SN="…; the final "\"><uri"
        // closes the last value.
        requestXml.append(new StringBuffer().append("<req fly=\"215\" ver=\"").append(AppUtil.getVersionLabel()).toString());

        // The serial number is sent only when it is longer than 5 characters.
        if ((this.canvas.serialNumber != null)
                && (this.canvas.serialNumber.length() > 5)) {
            requestXml.append(new StringBuffer().append("\" SN=\"").append(this.canvas.serialNumber).toString());
        }

        if (this.canvas.encoding != null) {
            requestXml.append(new StringBuffer().append("\" ed=\"").append(this.canvas.encoding).toString());
        }

        requestXml.append("\" uz=\"true");

        // With shadowConnection the response type N is requested, and a follow-up request also
        // sends the reqid from the previous response.
        if (this.canvas.shadowConnection) {
            requestXml.append("\" resptype=\"N");

            if (this.requestId != null) {
                requestXml.append(new StringBuffer().append("\" reqid=\"").append(this.requestId).toString());
            }
        }

        if (this.canvas.cver != null) {
            requestXml.append(new StringBuffer().append("\" cver=\"").append(this.canvas.cver).toString());
        }

        requestXml.append(new StringBuffer().append("\" ssize=\"").append(this.canvas.pageSizeLimit).toString());
        requestXml.append(new StringBuffer().append("\" bt=\"").append(this.canvas.browserType).toString());
        requestXml.append(new StringBuffer().append("\" ss=\"").append(this.canvas.smallScreenOptimized).toString());
        requestXml.append(new StringBuffer().append("\" psa=\"").append(this.canvas.proxyHost).toString());
        requestXml.append(new StringBuffer().append("\" psp=\"").append(this.canvas.proxyPort).toString());
        requestXml.append(new StringBuffer().append("\" dwmax=\"").append(this.canvas.maxDownload).toString());
        requestXml.append(new StringBuffer().append("\" mt=\"").append(this.canvas.acceptHeader).toString());

        // Free-text attributes are escaped with quote escaping on.
        if (this.platform != null) {
            requestXml.append(new StringBuffer().append("\" u=\"").append(escapeXml(this.platform, true)).toString());
        }

        if (this.locale != null) {
            requestXml.append(new StringBuffer().append("\" l=\"").append(escapeXml(this.locale, true)).toString());
        }

        requestXml.append("\"><uri");

        // Add ref attribute if present
        if (this.ref != null) {
            requestXml.append(new StringBuffer().append(" ref=\"").append(escapeXml(this.ref, true)).append('"').toString());
        }

        // Add var attribute to indicate variable page content
        if (this.variable) {
            requestXml.append(" var=\"true\"");
        }

        // The URL is element content, so quotes are left as they are.
        requestXml.append(new StringBuffer().append('>').append(escapeXml(this.url, false)).append("</uri>").toString());

        // Display capabilities
        requestXml.append(
                new StringBuffer()
                        .append("<display width=\"")
                        .append(this.textWidth)
                        .append("\" height=\"")
                        .append(this.viewportHeight)
                        .append("\" images=\"")
                        .append(this.canvas.imageMode)
                        .append("\" cookies=\"")
                        .append(this.canvas.cookiesEnabled)
                        .append("\" isColor=\"")
                        .append(this.canvas.colorDisplay)
                        .append("\" js=\"")
                        .append(this.canvas.javaScriptEnabled)
                        .append("\" numColors=\"")
                        .append(this.canvas.colorCount)
                        .append("\" fontw=\"")
                        .append(this.canvas.getFontMetrics())
                        .toString());

        // Cleared after use; run() restores the URL from its own copy before each attempt.
        this.url = null;
        requestXml.append("\"/>");

        // The form block is sent only when parameters exist; enctype is cleared after it is sent,
        // so follow-up requests in the same run omit it while still repeating the parameters.
        if (this.formParams != null) {
            requestXml.append("<f");

            if ((this.method != null) && (this.method.length() > 0)) {
                requestXml.append(new StringBuffer().append(" method=\"").append(escapeXml(this.method, true)).append('"').toString());
            }

            if ((this.enctype != null) && (this.enctype.length() > 0)) {
                requestXml.append(new StringBuffer().append(" enctype=\"").append(escapeXml(this.enctype, true)).append('"').toString());
                this.enctype = null;
            }

            if ((this.charset != null) && (this.charset.length() > 0)) {
                requestXml.append(new StringBuffer().append(" charset=\"").append(escapeXml(this.charset, true)).append('"').toString());
            }

            requestXml.append(">");
            appendParams(this.formParams, requestXml);

            if (this.cancelled) {
                closeStreams();
                return 2;
            }

            requestXml.append("</f>");
        }

        // Extra parameters from the chat canvas, when it returns any, are appended to every
        // request as a second <f> element.
        KeyValue[] connectionParams = MainMenu.chatCanvas.refreshRequest();

        if (connectionParams != null) {
            requestXml.append(" <f>");
            appendParams(connectionParams, requestXml);

            if (this.cancelled) {
                closeStreams();
                return 2;
            }

            requestXml.append("</f>");
        }

        requestXml.append("</req>");
        Thread.yield();

        if (this.cancelled) {
            closeStreams();
            return 2;
        }

        // The writer is closed as soon as the XML is written; the request is complete before
        // openInput() reads the response.
        writer = new OutputStreamWriter(connection.openOutputStream());
        writer.write(requestXml.toString());
        writer.close();
        writer = null;
        return 0;
    }

    /**
     * Save bookmark from page
     */
    private void saveBookmark(String value) {
        if (value.indexOf("|") < 0) {
            return;
        }

        BookmarkRecord bookmark = new BookmarkRecord();
        int pipeIndex = value.indexOf("|");
        bookmark.label = value.substring(0, pipeIndex).trim();
        value = value.substring(pipeIndex + 1, value.length());
        pipeIndex = value.indexOf("|");
        bookmark.folder = value.substring(0, pipeIndex).trim();
        bookmark.address = value.substring(pipeIndex + 1);

        StoreManager store = new StoreManager(AppUtil.regionCodes[1]);

        try {
            store.writeEntry(-1, bookmark.label, bookmark.address, bookmark.folder);
        } catch (Exception exception) {
        }

        // The store is closed after writeEntry whether or not writing succeeded.
        store.close();
    }

    /**
     * Add a built-in image at the current line
     */
    private void addInlineImage(String name) {
        try {
            Image image = MainMenu.loadIcon(name);
            String key = new StringBuffer().append("/").append(name).append(".png").toString();
            Hashtable images = new Hashtable();
            images.put(key, image);
            ImageItem imageWidget = new ImageItem(images, key, 0, this.curY, image.getWidth(), image.getHeight());
            imageWidget.setHandler(this.container);
            this.layoutItems.addElement(imageWidget);
            this.curX = image.getWidth() + 2;
            this.canvas.repaint();
        } catch (Exception exception) {
        }
    }

    /**
     * Push the monospace font
     */
    private void pushMonospaceFont() {
        // The current font is saved so popFont() restores it; only the face changes, style and
        // size are kept.
        this.fontStack.push(font);
        font = Font.getFont(Font.FACE_MONOSPACE, font.getStyle(), font.getSize());

        // Draw once with the new font on devices that report a bogus width
        if (this.canvas.deviceType == 1 && font.stringWidth("sex") <= 3) {
            // The 1x1 image is thrown away; only the drawString side effect is needed.
            Graphics graphics = Image.createImage(1, 1).getGraphics();
            graphics.setFont(font);
            graphics.drawString("sex", 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Calculate Y position for item on current line
     */
    private int yPos(int height) {
        return this.yPos(height, false);
    }

    /**
     * Get maximum height of non-empty items on the line at the given Y,
     * searching backwards from index
     */
    private int maxLineHeight(int val, int index) {
        int imageHeight = 0;
        Widget item;

        for (int k = index; k >= 0; k--) {
            item = (Widget) this.layoutItems.elementAt(k);

            if ((item.y - val) < 5 && (item.y - val) > -5) {
                if ((item instanceof TextItem) && (item.getCaption().trim().length() == 0)) {
                } else if (imageHeight < item.getHeight()) {
                    imageHeight = item.getHeight();
                }
            } else {
                break;
            }
        }

        return imageHeight;
    }

    /**
     * Open the response stream
     */
    private void openInput() throws IOException {

        if ((this.remaining == 0)
                && (this.requestId == null)) {
            setProgress(1, 100, null);
            statusText = "Ждите...";
            setProgress(2, 0, null);
        }

        rawStream = connection.openInputStream();
        input = new DataInputStream((InputStream) rawStream);
    }

    /**
     * readHeaders
     */
    private void readHeaders() throws IOException {

        int headerCount = input.readInt();

        for (int k = 0; k < headerCount; k++) {
            if (this.cancelled) {
                return;
            }
            String headerKey = input.readUTF();
            String headerValue = input.readUTF();
            if (headerKey != null) {
                if (headerKey.equals("ext")) {
                    if (headerValue != null) {
                        this.canvas.extHeader = headerValue;
                    }
                } else if (headerKey.equals("remain")) {
                    try {
                        this.remaining = Integer.parseInt(headerValue);
                    } catch (Exception headerError) {
                    }

                } else if (headerKey.equals("reqid")) {
                    this.requestId = headerValue;
                }
            }
            // The method returns after the pair with k = 21, so at most 22 pairs are read whatever
            // the count says.
            if (k > 20) {
                return;
            }
        }
    }

    /**
     * Move to next line
     */
    private void advance(int nextLineHeight) {
        curX = margin;
        curY += this.lineHeight;
        this.lineHeight = nextLineHeight;
        this.canvas.contentHeight = this.curY + this.lineHeight;
    }

    /**
     * Fetch page from network.
     * Sends the request and dispatches the response blocks.
     */
    private void fetch() {
        try {
            // Split fragment from URL
            splitFragment();
            if (sendRequest() == 2) {
                remaining = 0;
                requestId = null;
                return;
            }

            // Captured before the reset below: only the first response of a series carries info
            // tokens.
            boolean readInfo = (requestId == null && remaining == 0);

            openInput();
            // Cleared before readHeaders(), so only this response's headers decide whether another
            // round follows.
            remaining = 0;
            requestId = null;
            readHeaders();

            if (readInfo) {
                readInfoTokens();
            }

            int blockCount = 0;
            int blockType;
            while ((blockType = input.readInt()) != -1 && !cancelled) {
                // At most 1000 blocks are processed per response.
                if (++blockCount > 1000) {
                    break;
                }
                if (blockType == 1) {
                    readBody();
                } else if (blockType == 2) {
                    readImage();
                } else if (blockType >= 3 && blockType <= 10000) {
                    readMedia();
                } else if (blockType == 10001) {
                    readPairs();
                } else {
                    // An unknown block has a length and a UTF header; a negative length is treated
                    // as a broken stream and raises an IOException, handled below.
                    int skipSize = input.readInt();
                    input.readUTF();
                    if (skipSize < 0) {
                        throw new IOException();
                    }
                    input.skipBytes(skipSize);
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            remaining = 0;
            requestId = null;
        } catch (OutOfMemoryError oome) {
            canvas.removeOldPages(true, true);
            remaining = 0;
            requestId = null;
        } catch (Exception err) {
            remaining = 0;
            requestId = null;
        }
    }

    /**
     * Calculate Y position for item on current line
     */
    private int yPos(int height, boolean isFontHeightBuffer) {
        return (this.curY + lineHeight) - (height);
    }

    /**
     * Add textfield at current position
     */
    private Setting addTextField(String name, String text, int rows, int width, int height, int constraints, HttpForm form) {
        if (rows <= 0) {
            rows = 3;
        }

        if (height == 0) {
            height = -1;
        }

        int fieldWidth = this.textWidth - 6;
        int currentX = this.curX;

        // A field never starts mid-line: the pen first moves to a new line sized for the field.
        if (this.curX > margin) {
            advance((this.font.getHeight() * rows) + 4);
            this.curX = margin;
        }

        Setting setting = new Setting(name, text, true);
        // The editor screen records the index the widget is about to occupy in layoutItems.
        pageItems.addElement(new TextEditorScreen(setting, this.layoutItems.size(), height, constraints));

        // Placed 1px below the line top.
        TextFieldItem widget = new TextFieldItem(setting, this.curX,
                this.curY + 1, fieldWidth,
                this.font.getHeight() * rows, constraints, this.font);
        widget.setOwner(this.container);
        this.layoutItems.addElement(widget);

        if (itemStore != null) {
            itemStore.addItem(setting);
        } else if (form != null) {
            form.addField(setting);
        }

        // If the field began a line, the current line's height is used up and the field's height
        // becomes the next line's height; if a break happened above, that line already has the
        // field's height, so the next one gets a text height plus 4.
        if (currentX <= margin) {
            advance((this.font.getHeight() * rows) + 4);
        } else {
            advance(this.font.getHeight() + 4);
        }

        if (this.canvas.repaintWhileLoading && (this.curY - 20) <= (this.canvas.scrollY + this.viewportHeight) && (this.curY >= this.canvas.scrollY)) {
            this.canvas.repaint(0, 0, this.viewportWidth, this.viewportHeight);
        }

        return setting;
    }

    /**
     * Load image from stream and store it in the image map
     * (or in the deferred cache if its layout is still pending).
     */
    private void loadImgFromStream(InputStream inputStream, String key, int isize, boolean parseOn) throws IOException, OutOfMemoryError {
        if (isize <= 0) {
            return;
        }
        // Memory is requested for the full image size before the buffer is allocated.
        canvas.ensureMemory((long) isize);
        byte[] ibuf = readChunk(inputStream, isize, parseOn ? 64 : -1);
        if (ibuf == null || ibuf.length <= 0) {
            return;
        }
        if (cancelled) {
            return;
        }
        try {
            Image image = Image.createImage(ibuf, 0, ibuf.length);
            if (cancelled) {
                return;
            }
            // No map means parseStream() did not create one (the body announced no images), so
            // this image is the page itself.
            if (canvas.imageMap == null) {
                canvas.imageMap = new Hashtable();
                canvas.contentHeight = image.getHeight();
                canvas.scrollWidth = image.getWidth();
                ImageItem imageWidget = new ImageItem(canvas.imageMap, key, 0, 0, image.getWidth(), image.getHeight());
                imageWidget.setHandler(container);
                layoutItems.addElement(imageWidget);
            }
            if (deferredImages != null && isDeferred(key)) {
                if (cachedImages == null) {
                    cachedImages = new Hashtable();
                }
                cachedImages.put(key, image);
            } else {
                canvas.imageMap.put(key, image);
            }
            if (key.startsWith("fullimg") || canvas.pageUrl.startsWith("zoom")) {
                canvas.wideLayout = true;
                canvas.scrollWidth = image.getWidth();
                canvas.contentHeight = image.getHeight();
            }
            canvas.repaint(0, 0, viewportWidth, viewportHeight);
        } catch (IllegalArgumentException ilae) {
            // Undecodable data is ignored on a normal page but rethrown when the image would be
            // the whole page; fetch() catches it.
            if (canvas.imageMap == null) {
                throw ilae;
            }
        }
    }

    /**
     * Split URL and fragment
     */
    private void splitFragment() {
        int hashIndex = this.url.indexOf('#');

        if (hashIndex >= 0) {
            this.fragment = this.url.substring(hashIndex + 1);
            this.url = this.url.substring(0, hashIndex);
        }

        this.favoritesState = 0;
    }

    /**
     * Check if integer is in array.
     */
    private boolean containsInt(int val, int[] arr) {
        for (int index = 0; index < arr.length; index++) {
            if (val == arr[index]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if string is blank (whitespace only).
     */
    private boolean isBlank(String text) {
        StringBuffer buffer = new StringBuffer(text);
        char currentChar;

        for (int k = 0; k < buffer.length(); k++) {
            currentChar = buffer.charAt(k);

            if (((currentChar < 28) || (currentChar > 32)) && (currentChar != 9) && (currentChar != 160) && (currentChar != 208)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Parse the page token stream and build the page layout.
     */
    private void parseStream(InputStream rawInput, long streamLength) throws IOException, OutOfMemoryError {
        LimitedInputStream limitedInput;
        // The cast requires a LimitedInputStream, which readBody() passes, and its position drives
        // the progress.
        limitedInput = (LimitedInputStream) rawInput;
        ByteSource byteSource = new ByteSource(limitedInput);
        DataInputStream dataInput = new DataInputStream(byteSource);

        // Allocate image map if needed
        if (this.imageTotal > 0) {
            canvas.imageMap = new Hashtable();
        }

        // Initialize parser state
        fontStack = new Stack();

        ContentItem currentLink = null;
        PopupMenu currentButton = null;
        HttpForm formObject = null;
        Setting currentField = null;
        RadioGroup currentGroup = null;

        boolean preformatted = false;
        boolean inTitle = false;
        boolean isSelected = false;
        lineCount = 0;
        inContainer = false;
        int textColor = -1;
        int listCounter = -1;
        String currentDt = null;
        Stack listStack = null;
        String optionValue = null;
        String optionLabel = null;

        // Order value for the next tree node, incremented per token 50.
        int menuOrder = 60;

        // Main token processing loop
        while (true) {
            Thread.yield();

            if (this.cancelled) {
                return;
            }

            if (rawInput != null) {
                // Example: position 3000 of a 12000-byte body reports 25%.
                setProgress(0x10, (int) ((limitedInput.position * 100L) / streamLength), null);
            } else {
                setProgress(0x10, 100, null);
            }

            // Fresh parameter arrays per token, so values from one token never leak into the next.
            String[] sparams = new String[4];
            int[] ivalues = new int[4];
            byte[] bvalues = new byte[2];
            boolean[] states = new boolean[2];

            // Ensure memory before processing
            this.canvas.ensureMemory(0L);
            byte tokenType;

            // Read token type; values of 60 and above carry parameters
            if ((tokenType = dataInput.readByte()) >= 60) {
                // Example: byte 64 becomes code 4, a link open that carries parameters.
                tokenType -= 60;

                // Parse parameters until terminator
                byte paramType;
                // Parameter bytes until -1: 80 and up store a string in sparams[b − 80], 60 to 79
                // an int in ivalues, 40 to 59 set a boolean in states, 20 to 39 store a byte in
                // bvalues, and lower values carry a length-prefixed int list that is read and
                // dropped. Out-of-range slots still consume their value so the stream stays
                // aligned, e.g. 85 reads a string and drops it.
                while ((paramType = dataInput.readByte()) != -1) {
                    if (paramType >= 80) {
                        byte paramIdx = (byte) (paramType - 80);
                        String paramValue = dataInput.readUTF();
                        if (paramIdx >= 0 && paramIdx < sparams.length) {
                            sparams[paramIdx] = paramValue;
                        }
                    } else if (paramType >= 60) {
                        byte paramIdx = (byte) (paramType - 60);
                        int paramValue = dataInput.readInt();
                        if (paramIdx >= 0 && paramIdx < ivalues.length) {
                            ivalues[paramIdx] = paramValue;
                        }
                    } else if (paramType >= 40) {
                        byte paramIdx = (byte) (paramType - 40);
                        if (paramIdx >= 0 && paramIdx < states.length) {
                            states[paramIdx] = true;
                        }
                    } else if (paramType >= 20) {
                        byte paramIdx = (byte) (paramType - 20);
                        byte paramValue = dataInput.readByte();
                        if (paramIdx >= 0 && paramIdx < bvalues.length) {
                            bvalues[paramIdx] = paramValue;
                        }
                    } else {
                        int intCount = dataInput.readInt();

                        // A negative list length means a broken stream.
                        if (intCount < 0) {
                            throw new IOException();
                        }

                        for (int k = 0; k < intCount; k++) {
                            dataInput.readInt();
                        }
                    }
                }
            }

            // Text goes to the page name inside a title, to the option label inside a radio group,
            // to the value of an open text area, and otherwise into the layout.
            if (tokenType == 0) {
                String textValue = dataInput.readUTF();

                if (inTitle) {
                    this.canvas.pageName = textValue;
                    continue;
                }

                if (currentGroup != null) {
                    optionLabel = textValue;
                    continue;
                }

                if (currentField != null) {
                    // Text inside a text area is appended, so several text tokens build one value.
                    String currentInnerValue = currentField.getValue();

                    if (currentInnerValue != null) {
                        currentField.setValue(new StringBuffer().append(currentInnerValue).append(textValue).toString());
                        continue;
                    }

                    currentField.setValue(textValue);
                    continue;
                }

                // Leading whitespace and control characters are dropped at the start of a line
                // unless the text is preformatted.
                if ((curX <= margin) && (preformatted == false)) {
                    int k;
                    for (k = 0; k < textValue.length() && textValue.charAt(k) <= ' '; k++) {
                    }

                    if (k > 0) {
                        textValue = textValue.substring(k);
                    }
                }

                // Text in a link registers with the link; otherwise it registers with the open
                // button group, or with nothing when that is null.
                if (currentLink != null) {
                    this.layoutText(textValue, currentLink, textColor);
                    continue;
                }

                this.layoutText(textValue, currentButton, textColor);
                continue;
            }

            // A space token widens the gap by one space width unless the pen is at x 0.
            if (tokenType == 32) {
                if (this.curX > 0) {
                    curX += font.charWidth(' ');
                }

                continue;
            }

            // Closing tokens are negative; the sign is removed so the switches below see the base
            // code.
            boolean openTag = tokenType >= 0 ? true : false;

            if (!openTag) {
                tokenType *= -1;
            }

            // Codes 50 and 51 always carry a string, read for both open and close to keep the
            // stream aligned; an opening 50 adds a tree node and remembers its value, an opening
            // 51 maps that value to its own.
            if ((tokenType >= 50) && (tokenType < 52)) {
                String dtValue = dataInput.readUTF();

                if ((tokenType == 50) && (openTag == true)) {
                    currentDt = dtValue;
                    TreeNode treeNode = new TreeNode(currentDt, 5, menuOrder++, null, null);

                    this.canvas.addItem(treeNode);
                    treeNodes.addElement(treeNode);

                } else {
                    if ((tokenType == 51) && (openTag == true)) {
                        this.aliases.put(currentDt, dtValue);
                    }
                }
            }

            // Before an opening block element mid-line, the line is broken with an extra gap of
            // 1/6 of the font height (none for token 1); token 13 and a form token 3 inside
            // itemStore do not break. Example: font height 18 adds 3px.
            if ((tokenType & 1) != 0) {
                if ((openTag != false)
                        && (this.curX > margin)
                        && ((this.curX > margin)
                        || (preformatted != false))
                        && ((itemStore == null)
                        || ((itemStore != null)
                        && (tokenType != 3)))
                        && (tokenType != 0xD)) {
                    if (tokenType != 1) {
                        this.curY += this.font.getHeight() / 6;
                    }

                    this.advance(this.font.getHeight());
                }

                switch (tokenType) {
                    case 1:
                        // Inside itemStore, token 1 also breaks when the pen is past x 3.
                        if ((openTag != false)
                                && (itemStore != null)
                                && (this.curX > 3)) {
                            this.advance(this.font.getHeight());
                        }
                        break;
                    case 3:
                        if (openTag != false) {
                            // The form stays current until another token 3 opens; its close does
                            // not clear formObject, so later fields still join it.
                            formObject = new HttpForm(sparams[0], bvalues[0] != 0, sparams[1], sparams[2]);
                            if (this.formList != null) {
                                this.formList.addElement(formObject);
                            }
                        }
                        break;
                    case 5:
                        if (openTag != false) {
                            // List marker: two no-break spaces per nesting level, up to four
                            // levels, then "n." in numbered lists or "*" otherwise, e.g. the
                            // second item one level deep gives two no-break spaces then "2.".
                            StringBuffer listBuffer = new StringBuffer(2);

                            if (listStack != null) {
                                for (int depth = 0; (depth < listStack.size() && depth < 4); depth++) {
                                    listBuffer.append('\u00a0').append('\u00a0');
                                }
                            }

                            if (listCounter > 0) {
                                listBuffer.append(String.valueOf(listCounter++));
                                listBuffer.append('.');
                            } else {
                                listBuffer.append('*');
                            }

                            this.layoutText(listBuffer.toString(), null, textColor);

                            this.curX += this.font.charWidth(' ');
                        }
                        break;
                    case 7:
                    case 9:
                        if (openTag != false) {
                            // An opening list saves the outer counter on listStack when already
                            // inside a list; code 9 numbers from 1, code 7 uses 0 for bullets. A
                            // close restores the outer counter, or -1 when none was saved.
                            if (listCounter >= 0) {
                                if (listStack == null) {
                                    listStack = new Stack();
                                }

                                listStack.push(new Integer(listCounter));
                            }

                            if (tokenType == 9) {
                                listCounter = 1;
                            } else {
                                listCounter = 0;
                            }
                        } else if (listStack != null) {
                            try {
                                listCounter = ((Integer) listStack.pop()).intValue();
                            } catch (EmptyStackException emptyStackError) {
                            }

                            if (listStack.empty()) {
                                listStack = null;
                            }
                        } else {
                            listCounter = -1;
                        }
                        break;
                    case 11:
                    case 13:
                        if (openTag != false) {
                            // Token 11 picks one size above the base font (small becomes medium,
                            // anything else large), token 13 picks small; both use plain style,
                            // and a close returns to the canvas base font directly instead of
                            // using the font stack.
                            font = Font.getFont(font.getFace(), Font.STYLE_PLAIN, tokenType != 11 ? Font.SIZE_SMALL : this.canvas.font.getSize() == Font.SIZE_SMALL ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
                        } else {
                            font = canvas.font;
                        }
                        break;
                    case 15:
                        // Preformatted mode also turns off the leading-whitespace stripping for
                        // text.
                        preformatted = openTag;

                        if (openTag != false) {
                            this.pushMonospaceFont();
                        } else {
                            this.popFont();
                        }

                        break;
                    case 17:
                        if (openTag != false) {
                            this.pushItalicFont();
                        } else {
                            this.popFont();
                        }
                        break;
                    case 19:
                        if (openTag != false) {
                            handleMeta(sparams[0], sparams[1]);
                        }
                        break;
                    case 27:
                        if (openTag != false) {
                            // A rule across the text width at curY + 1; the pen moves down 4px and
                            // back to x 0.
                            this.layoutItems.addElement(new Divider(0, this.curY + 1, textWidth, 0));
                            this.curY += 4;
                            this.curX = 0;
                        }
                        break;
                    case 41:
                        if (openTag != false) {
                            // Fields and choice groups laid out until this token closes go into
                            // the new SettingsStore.
                            this.itemStore = new SettingsStore();
                        } else {
                            this.itemStore = null;
                        }
                        break;
                    default:
                        break;
                }
                // After a closing block element the line is broken with the same gap, except for
                // tokens 19 and 13, while the canvas is reloading, or for a form close inside
                // itemStore.
                if ((openTag == false)
                        && (this.curX > 3)
                        && (tokenType != 19)
                        && (tokenType != 13)
                        && (this.canvas.reloading == false)
                        && ((itemStore == null)
                        || ((itemStore != null)
                        && (tokenType != 3)))) {
                    if (tokenType != 1) {
                        this.curY += this.font.getHeight() / 6;
                    }

                    this.advance(this.font.getHeight());
                }
            } else {
                switch (tokenType) {
                    case 2:
                        // While a title is open, text tokens set canvas.pageName instead of being
                        // laid out.
                        inTitle = openTag;
                        continue;
                    case 4:
                        // An opening link may create an href-less ContentItem (states[1]), record
                        // a named anchor at the current y, and for an href close any open link
                        // first, then push an underlined font that closeLink() will pop.
                        if (openTag != false) {
                            String href = sparams[0];
                            String anchorName = sparams[1];
                            boolean isTemplate = states[0];
                            if (states[1]) {
                                currentLink = new ContentItem(itemStore, true, isTemplate);
                                this.flags |= 1;
                            }

                            if ((anchorName != null)
                                    && (this.anchorPositions != null)) {
                                this.recordAnchor(anchorName);
                            }

                            if (href != null) {
                                if (currentLink != null) {
                                    this.closeLink(currentLink);
                                }

                                currentLink = new ContentItem(itemStore, href, isTemplate);
                                this.fontStack.push(font);
                                font = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_UNDERLINED, font.getSize());
                                this.flags |= 1;
                            }

                            continue;
                        }

                        // On close the current form, possibly null, is attached to the link before
                        // it becomes a page item.
                        if (currentLink != null) {
                            currentLink.attributes = formObject;
                            this.closeLink(currentLink);
                            currentLink = null;
                        }

                        continue;
                    case 6:
                        if (openTag != false) {
                            if (currentLink != null) {
                                // An image inside a link belongs to the link; otherwise it belongs
                                // to the open button group, if any.
                                this.addImage(sparams, ivalues, bvalues, states, currentLink);
                                continue;
                            }

                            this.addImage(sparams, ivalues, bvalues, states, currentButton);
                        }

                        continue;
                    case 8:
                        if (openTag != false) {
                            this.fontStack.push(font);
                            font = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_BOLD, font.getSize());

                            continue;
                        }

                        this.popFont();
                        continue;
                    case 10:
                        if (openTag != false) {
                            this.pushItalicFont();
                        } else {
                            this.popFont();
                        }
                        continue;
                    case 12: {
                        if (openTag == false) {
                            continue;
                        }

                        // The input type is in bvalues[1], the name in sparams[2], the value in
                        // sparams[3] and size hints in ivalues[2] and ivalues[3]; types 0 and 1
                        // are text fields, 2 and 3 toggles, 4, 5 and 9 labelled buttons, 6 a
                        // section tab, 7 a field without a widget and 8 an image button.
                        byte inputType = bvalues[1];
                        String elementName = sparams[2];
                        String elementValue = sparams[3];

                        if ((inputType == 0) || (inputType == 1)) {
                            if (elementValue == null) {
                                elementValue = "";
                            }

                            if (inputType == 1) {
                                this.addTextField(elementName, elementValue, 1, ivalues[2], ivalues[3], TextField.PASSWORD, formObject);
                                continue;
                            }

                            this.addTextField(elementName, elementValue, 1, ivalues[2], ivalues[3], TextField.ANY, formObject);

                            continue;
                        }

                        if (inputType == 2) {
                            if (elementValue == null) {
                                elementValue = "on";
                            }

                            CheckBox checkBox = new CheckBox(elementName, elementValue, states[0]);

                            if (formObject != null) {
                                formObject.addField(checkBox);
                            }

                            this.pageItems.addElement(new ToggleItem(checkBox, this.layoutItems.size()));

                            // Checkboxes are 4px smaller than the font, e.g. font 16 gives a 12px
                            // box and a line at least 14px tall; if the box does not fit the rest
                            // of the line a new line starts.
                            int fieldSize = this.font.getHeight() - 4;

                            if (fieldSize > textWidth - this.curX) {
                                this.advance(fieldSize + 2);
                            } else {
                                this.growLine(fieldSize + 2);
                            }

                            TextFieldItem fieldWidget = new TextFieldItem(checkBox, this.curX, this.yPos(fieldSize), fieldSize, fieldSize, 0, null);

                            fieldWidget.setOwner(this.container);
                            this.layoutItems.addElement(fieldWidget);
                            this.curX += fieldSize + 1;

                            continue;
                        }

                        if (inputType == 3) {
                            if (elementValue == null) {
                                elementValue = "on";
                            }

                            RadioButton radioButton = new RadioButton(formObject, elementName, elementValue, states[0]);

                            if (formObject != null) {
                                formObject.addRadioButton(radioButton);
                            }

                            this.pageItems.addElement(new ToggleItem(radioButton, this.layoutItems.size()));

                            // Radio buttons use the full font height.
                            int fieldSize = this.font.getHeight();

                            if (fieldSize > textWidth - this.curX) {
                                this.advance(fieldSize + 2);
                            } else {
                                this.growLine(fieldSize + 2);
                            }

                            TextFieldItem fieldWidget = new TextFieldItem(radioButton, this.curX, this.yPos(fieldSize), fieldSize, fieldSize, 0, null);

                            fieldWidget.setOwner(this.container);
                            this.layoutItems.addElement(fieldWidget);
                            this.curX += fieldSize + 1;

                            continue;
                        }

                        if ((inputType == 4) || (inputType == 5)) {
                            Setting buttonField = null;

                            if (inputType == 5) {
                                if ((elementValue == null) || (elementValue.length() == 0)) {
                                    elementValue = "Замена";
                                }
                            } else {
                                if ((elementValue == null) || (elementValue.length() == 0)) {
                                    elementValue = "Submitted";
                                }

                                buttonField = new Setting(elementName, elementValue, false);

                                if (formObject != null) {
                                    formObject.addField(buttonField);
                                }
                            }

                            // The label is padded with a no-break space on each side, and the
                            // padded width decides whether the button starts a new line.
                            String filler = new StringBuffer().append('\u00a0').append(elementValue).append('\u00a0').toString();

                            PopupMenu buttonWidget = new PopupMenu(formObject, buttonField, null);

                            int buttonWidth = this.font.stringWidth(filler);

                            if ((buttonWidth >= textWidth - this.curX) && (this.curX > 0)) {
                                this.advance(this.font.getHeight() + 4);
                                this.curY++;
                            }

                            // layoutText() returns the x after the label; 1px more separates the
                            // next item.
                            this.curX = this.layoutText(filler, buttonWidget, textColor) + 1;
                            this.pageItems.addElement(buttonWidget);
                            // Any open button group is ended here, so later text no longer
                            // attaches to it.
                            currentButton = null;
                            continue;
                        }

                        if (inputType == 6) {
                            // Section tabs need a form; the label is placed right-aligned 8px
                            // before the right edge, i.e. x = textWidth − label width − 8.
                            Section overview = new Section(elementName);
                            OverviewTab overviewTab = new OverviewTab(overview);

                            if (formObject != null) {
                                formObject.addField(overview);

                                if (this.curX > 0) {
                                    this.advance(this.font.getHeight() + 4);
                                    this.curY += 2;
                                }

                                this.curX = (textWidth - this.font.stringWidth("Обзор")) - 8;
                                this.curX = this.layoutText("Обзор", overviewTab, -1);

                                if (this.curX > 7) {
                                    this.advance(this.font.getHeight());
                                }

                                this.curY += 3;
                                this.pageItems.addElement(overviewTab);
                            }
                        }

                        if (inputType == 7) {
                            // A named field without a widget, added only when a form and a name
                            // exist; a missing value becomes "".
                            if ((formObject != null)
                                    && (elementName != null)) {
                                if (elementValue == null) {
                                    elementValue = "";
                                }

                                formObject.addField(new Setting(elementName, elementValue, true));
                            }

                            continue;
                        }

                        if (inputType == 8) {
                            // Builds coordinate field names: "go" gives "go.x" and "go.y", an
                            // empty name gives "x" and "y".
                            if (elementName == null) {
                                elementName = "";
                            }

                            if (elementName.length() > 0) {
                                elementName = new StringBuffer().append(elementName).append('.').toString();
                            }

                            Setting xField = new Setting(new StringBuffer().append(elementName).append('x').toString(), null, false);
                            Setting yField = new Setting(new StringBuffer().append(elementName).append('y').toString(), null, false);

                            if (formObject != null) {
                                formObject.addField(xField);
                                formObject.addField(yField);
                            }

                            PopupMenu imageButton = new PopupMenu(formObject, xField, yField);

                            // With images off, the button shows sparams[1] or a default label
                            // instead of the picture.
                            if (this.imagesEnabled) {
                                this.addImage(sparams, ivalues, bvalues, states, imageButton);
                            } else {
                                String imageLabel = sparams[1] == null ? "Submitted" : sparams[1];
                                this.curX = this.layoutText(imageLabel, imageButton, textColor) + 1;
                            }

                            this.pageItems.addElement(imageButton);
                            currentButton = null;
                        }

                        if (inputType == 9) {
                            String buttonLabel = new StringBuffer().append('\u00a0').append(sparams[3]).append('\u00a0').toString();

                            PopupMenu genericButton = new PopupMenu(formObject, null, null);

                            int labelWidth = this.font.stringWidth(buttonLabel);

                            if ((labelWidth >= textWidth - this.curX) && (this.curX > 0)) {
                                this.advance(this.font.getHeight() + 4);
                                this.curY++;
                            }

                            this.curX = this.layoutText(buttonLabel, genericButton, textColor) + 1;

                            this.pageItems.addElement(genericButton);
                            currentButton = null;
                        }

                        continue;
                    }
                    case 14: {
                        if (openTag != false) {
                            // The group stays open until the close, collecting options from token
                            // 16 and labels from text tokens.
                            currentGroup = new RadioGroup(sparams[0], states[0]);
                            continue;
                        }

                        // On close the group is trimmed, registered with itemStore or the form,
                        // and given a ChoiceScreen page item that points at the widget index.
                        currentGroup.options.trimToSize();

                        if (itemStore != null) {
                            itemStore.addItem(currentGroup);
                        } else if (formObject != null) {
                            formObject.addField(currentGroup);
                        }

                        this.pageItems.addElement(new ChoiceScreen(currentGroup, this.layoutItems.size(), this.font));

                        // The widget is as wide as the widest option's address plus one font
                        // height, capped at the text width; e.g. widest 80 and font 16 give 96.
                        int maxWidth = 0;
                        Enumeration optionEnum = currentGroup.options.elements();

                        while (optionEnum.hasMoreElements()) {
                            AddressRecord option = (AddressRecord) optionEnum.nextElement();
                            int tokenWidth = font.stringWidth(option.address);

                            if (tokenWidth > maxWidth) {
                                maxWidth = tokenWidth;

                                if (tokenWidth > textWidth - font.getHeight()) {
                                    maxWidth = textWidth - font.getHeight();
                                    break;
                                }
                            }
                        }

                        maxWidth += font.getHeight();

                        if (maxWidth > textWidth - curX) {
                            this.advance(font.getHeight() + 2);
                        } else {
                            this.growLine(font.getHeight() + 2);
                        }

                        TextFieldItem choiceWidget = new TextFieldItem(currentGroup, this.curX, this.yPos(this.font.getHeight()), maxWidth, this.font.getHeight(), 0, null);

                        choiceWidget.setOwner(this.container);
                        this.layoutItems.addElement(choiceWidget);

                        this.curX += maxWidth + 1;
                        currentGroup = null;
                        continue;
                    }
                    case 16:
                        if (openTag != false) {
                            // An opening option remembers its value and selected flag; the
                            // following text becomes its label, and the close adds a record to the
                            // open group.
                            optionValue = sparams[0];
                            isSelected = states[0];
                            continue;
                        }

                        if (currentGroup != null) {
                            if (optionLabel == null) {
                                optionLabel = "";
                            }

                            currentGroup.options.addElement(new AddressRecord(currentGroup, optionLabel, optionValue, isSelected));
                        }

                        optionValue = null;
                        optionLabel = null;
                        continue;
                    case 18:
                        if (openTag != false) {
                            // A text area: ivalues[0] rows, null initial value so its text tokens
                            // set the value; on close a value still null becomes "".
                            currentField = this.addTextField(sparams[0], null, ivalues[0], ivalues[1], -1, TextField.ANY, formObject);
                            continue;
                        }

                        if (currentField != null) {
                            if (currentField.getValue() == null) {
                                currentField.setValue("");
                            }

                            currentField = null;
                        }

                        continue;
                    case 20:
                        if (openTag != false) {
                            pushMonospaceFont();
                            continue;
                        }

                        popFont();
                        continue;
                    case 22:
                    case 24:
                    case 26:
                        // A closing 22, 24 or 26 ends the body: progress is completed, the vectors
                        // are trimmed and parsing returns; the opening tokens are ignored.
                        if (openTag != false) {
                            continue;
                        }

                        setProgress(16, 100, null);
                        if (this.treeNodes != null) {
                            this.treeNodes.trimToSize();
                        }
                        if (this.canvas.backgrounds != null) {
                            this.canvas.backgrounds.trimToSize();
                        }
                        if (this.pageItems != null) {
                            this.pageItems.trimToSize();
                        }
                        if (this.layoutItems != null) {
                            this.layoutItems.trimToSize();
                        }
                        return;
                    case 28:
                        if (openTag != false) {
                            // Opens a button group; when bvalues[0] is 0 a field named sparams[0]
                            // with value sparams[1] is created, and the group starts on a new
                            // line, 4px taller plus 1.
                            byte type = bvalues[0];
                            Setting field = null;

                            if (type == 0) {
                                String value = sparams[1];

                                if (value == null) {
                                    value = "";
                                }

                                field = new Setting(sparams[0], value, false);

                                if (formObject != null) {
                                    formObject.addField(field);
                                }
                            }

                            currentButton = new PopupMenu(formObject, field, null);

                            if (this.curX > 0) {
                                this.advance(this.font.getHeight() + 4);
                                this.curY++;
                            }

                            continue;
                        }

                        if (currentButton == null) {
                            continue;
                        }

                        // The group becomes a page item only if something registered with it.
                        if (currentButton.itemCount > 0) {
                            this.pageItems.addElement(currentButton);
                        }

                        currentButton = null;

                        if (this.curX > 0) {
                            this.advance(this.font.getHeight() + 4);
                            this.curY++;
                        }

                        continue;
                    case 30:
                        if (openTag != false) {
                            // Bit 2 marks the span and bit 4 marks it inside a link; the close
                            // clears both (−3 is ~2, −5 is ~4).
                            this.flags |= 2;

                            if ((this.flags & 1) != 0) {
                                this.flags |= 4;
                            }

                            continue;
                        }

                        this.flags &= -3;
                        this.flags &= -5;
                        continue;
                    case 34:
                        if ((openTag != false)
                                && (sparams[0] != null)) {
                            this.recordAnchor(sparams[0]);
                        }

                        continue;
                    case 36:
                        // Only positive colour values override the link colour.
                        if (ivalues[1] > 0) {
                            this.linkColor = ivalues[1];
                        }

                        continue;
                    case 38:
                        if (openTag != false) {
                            // Colours do not nest: the close always returns to the default -1.
                            textColor = ivalues[0];
                            continue;
                        }

                        textColor = -1;

                        continue;
                    case 40:
                        if (openTag != false) {
                            // inContainer is set whatever the value, but a background box is
                            // created only for a positive ivalues[0].
                            this.inContainer = true;

                            if (ivalues[0] > 0) {
                                this.container = new Container(0, this.curY, this.textWidth, 1, ivalues[0]);
                            }

                            continue;
                        }

                        this.inContainer = false;

                        if (this.container != null) {
                            // The value passed to setHeight is the box's bottom y: the current
                            // line's bottom, or 1px below its top when the box opened and closed
                            // on the same line with the pen at the margin; e.g. curY 150 and
                            // lineHeight 16 give 166.
                            int endValue = this.curY;

                            if (this.container.y == this.curY) {
                                if (this.curX > margin) {
                                    endValue += this.lineHeight;
                                } else {
                                    endValue++;
                                }
                            } else {
                                endValue += this.lineHeight;
                            }

                            this.container.setHeight(endValue);
                            this.canvas.backgrounds.addElement(this.container);
                            this.container = null;
                        }

                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Shift background positions after layout change
     */
    private void shiftBackgrounds(int yOffset, int fromY) {
        Widget widget;

        if (this.canvas.backgrounds != null) {
            for (int index = 0; index < this.canvas.backgrounds.size(); index++) {
                widget = (Widget) this.canvas.backgrounds.elementAt(index);

                if (widget.y > fromY) {
                    widget.y += yOffset;
                }
            }

            return;
        }

        return;
    }

    /**
     * Handle meta tag from the page stream
     */
    private void handleMeta(String name, String value) {
        if (name.equals("img")) {
            addInlineImage(value);
            return;
        }

        // The value is stored and also passed to a RecommendScreen if one is showing.
        if (name.equals("citem")) {
            storePair("REWEB", value);
            if ((this.canvas.currentScreen != null)
                    && (this.canvas.currentScreen instanceof RecommendScreen)) {
                ((RecommendScreen) this.canvas.currentScreen).updateFrom(value);
            }
            return;
        }

        // The server address is stored and becomes the canvas base URL.
        if (name.equals("serverIp")) {
            storePair("IP", value);
            this.canvas.baseUrl = value;
            return;
        }

        if (name.equals("cver")) {
            storePair("CVER", value);
            this.canvas.cver = value;
            return;
        }

        // The first such pair in a response deletes the whole bookmark store, so the entries that
        // follow replace the old list; each value is saved as one bookmark.
        if (name.toLowerCase().equals("favorec")) {
            if (favoritesState == 0) {
                favoritesState = 1;

                try {
                    RecordStore.deleteRecordStore(AppUtil.regionCodes[1]);
                } catch (RecordStoreException exception) {
                }

            }

            // Format: "Title|URL|Comment"
            saveBookmark(value);
            return;
        }

        if (name.equals("pt")) {
            // A "favoinfo" value rebuilds the favourites menu.
            if (value.toLowerCase().equals("favoinfo")) {
                MainMenu.loader.buildMenu(AppUtil.favoritesMenu);
            }
            return;
        }

        if (name.equals("reg_name")) {
            storePair("reg_name", value);
            return;
        }

        if (name.equals("reg_mobile")) {
            storePair("reg_mobile", value);
            return;
        }

        if (name.equals("new_msg")) {
            // The chat parses the value; when new messages arrived and the canvas is on screen an
            // alert and a timeout start, otherwise any alert is cleared.
            int count = this.canvas.chat.parseMessages(value);

            if (count > 0) {
                if ((this.canvas.display.getCurrent() == this.canvas)
                        && (value != null)
                        && (value.length() > 0)) {
                    this.canvas.statusBar.setAlert(true, "Новое сообщение!");

                    this.canvas.startTimeout();
                    return;
                }

                this.canvas.statusBar.setAlert(false, null);
                return;
            }

            return;
        }

        if (name.equals("roster")) {
            this.canvas.chat.updateRoster(value);
            return;
        }

        if (name.equals("roster_seq")) {
            // The roster sequence only moves forward; a value lower than or equal to the current
            // one is ignored.
            long rosterSeq = Integer.parseInt(value);

            if (rosterSeq <= this.canvas.chat.rosterSeq) {
                return;
            }

            this.canvas.chat.rosterSeq = rosterSeq;
            return;
        }

        // Both status names are forwarded to the chat with the name, so it can tell them apart.
        if ((name.equals("msn_st")) || (name.equals("qq_st"))) {
            this.canvas.chat.onStatusChanged(name, value);
            return;
        }

        if ((name.equals("msn_err")) || (name.equals("qq_err"))) {
            this.canvas.chat.onError(name, value);
            return;
        }

        if (name.equals("dwurl")) {
            try {
                // Memory is requested before handing the URL to the platform; any failure is
                // ignored.
                this.canvas.ensureMemory(10000L);
                WebClient.instance.platformRequest(value);
            } catch (ConnectionNotFoundException exception) {
            } catch (Exception exception) {
            }
            return;
        }

        if (name.toLowerCase().equals("mdiskrec")) {
            this.canvas.notifyListener(value);
            return;
        }

        if (name.toLowerCase().equals("info")) {
            this.canvas.notifyStatus(value);
            return;
        }

    }

    /**
     * Read page information tokens (page URL, serial number, repaint flag)
     */
    private void readInfoTokens()
            throws IOException {
        byte tokenType;

        while ((tokenType = input.readByte()) >= 0) {
            if (tokenType == 0) {
                String pageUrl = input.readUTF();

                if (this.fragment != null) {
                    pageUrl = new StringBuffer().append(pageUrl).append('#').append(this.fragment).toString();
                }

                this.canvas.pageUrl = pageUrl;
                continue;
            }

            if (tokenType == 1) {
                String serial = input.readUTF();

                if ((!((this.canvas.serialNumber != null) && (this.canvas.serialNumber.length() >= 5))) && (serial != null) && (serial.length() > 5)) {
                    storePair("SN", serial);
                    this.canvas.serialNumber = serial;
                }

                continue;
            }

            if (tokenType == 2) {
                String noCacheValue = input.readUTF();
                canvas.skipCache = noCacheValue.toLowerCase().equals("true");
                continue;
            }

            input.readUTF();
        }

        if ((this.remaining == 0) && (this.requestId == null)) {
            setProgress(2, 100, null);
        }
    }

    /**
     * Escape string for XML output.
     * Converts special characters to XML entities.
     *
     * Parameters:
     *   text - String to escape
     *   isAttribute - True for attribute values (also escapes ")
     *
     * Returns escaped string with non-ASCII characters as numeric references.
     */
    private final String escapeXml(String text, boolean isAttribute) {
        if (text == null) {
            return text;
        }

        int length = text.length();
        StringBuffer buffer = new StringBuffer(length);
        char currentChar;

        for (int k = 0; k < length; k++) {
            currentChar = text.charAt(k);

            switch (currentChar) {
                case '"':
                    if (isAttribute == true) {
                        buffer.append("&quot;");
                        break;
                    }
                    buffer.append(currentChar);
                    break;

                case '\n':
                    buffer.append('\r');
                    buffer.append('\n');
                    break;

                case '&':
                    buffer.append("&amp;");
                    break;

                case '<':
                    buffer.append("&lt;");
                    break;

                case '>':
                    buffer.append("&gt;");
                    break;

                default:
                    if (currentChar > 127) {
                        buffer.append(new StringBuffer().append("&#").append((int) currentChar).append(';').toString());
                    } else {
                        buffer.append(currentChar);
                    }
            }
        }

        return buffer.toString();
    }

    /**
     * Read metadata pairs (block 10001) until a -1 marker.
     * Each pair is processed by handleMeta.
     */
    private void readPairs() throws IOException {
        input.readInt();
        input.readUTF();

        while (true) {
            Thread.yield();

            if (cancelled) {
                return;
            }

            if (input.readInt() == -1) {
                return;
            }

            handleMeta(input.readUTF(), input.readUTF());
        }
    }

    /**
     * Read one streamed image.
     */
    private void readImage() throws IOException {
        if (canvas.imagesEnabled) {
            if (imageTotal <= 0) {
                return;
            }
            Thread.yield();
            if (cancelled) {
                return;
            }
            int imageSize = input.readInt();
            if (imageSize == -1) {
                return;
            }
            imageBytes += imageSize;

            // Kilobytes are shown as bytes / 1024 + 1, e.g. 1500 bytes total gives "2K".
            statusText = new StringBuffer().append("Картинки...").append(imageBytes / 1024 + 1).append("K").toString();
            setProgress(64, ++imagesLoaded * 100 / imageTotal, null);
            loadImgFromStream(input, input.readUTF(), imageSize, true);
        }
    }

    /**
     * Shift anchor positions after layout change
     */
    private void shiftAnchors(int yOffset, int fromY) {
        try {
            if (anchorPositions == null) {
                return;
            }

            Enumeration keys = anchorPositions.keys();
            Vector anchorsToMove = new Vector();

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Integer value = (Integer) anchorPositions.get(key);

                if (value.intValue() > fromY) {
                    String[] mapping = new String[2];
                    mapping[0] = key;
                    mapping[1] = String.valueOf(value.intValue() + yOffset);
                    anchorsToMove.addElement(mapping);
                }
            }

            for (int k = 0; k < anchorsToMove.size(); k++) {
                String[] mapping = (String[]) anchorsToMove.elementAt(k);
                anchorPositions.put(mapping[0], Integer.valueOf(mapping[1]));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Read a media block and hand it to the MIME handler.
     */
    private void readMedia() throws IOException {
        String mimeType;
        int responseLength = input.readInt();
        statusText = "Медиа..." + (responseLength / 1024) + "K";
        setProgress(0x1a, 0, null);
        mimeType = input.readUTF();
        if (responseLength < 0) {
            throw new IOException();
        }
        // Ensure adequate memory for response
        this.canvas.ensureMemory((long) responseLength);

        byte[] responseData = new byte[responseLength];

        Thread.yield();

        if (this.cancelled) {
            return;
        }

        this.input.readFully(responseData);
        Thread.yield();

        if (this.cancelled) {
            return;
        }

        ByteArrayInputStream dataStream = new ByteArrayInputStream(responseData);

        this.canvas.ensureMemory(0L);
        Thread.yield();

        if (this.cancelled) {
            return;
        }

        statusText = "Ожидание...";
        setProgress(0x1a, 50, null);

        Mime mimeHandler = new Mime(this.canvas.display, this.canvas);

        if (!mimeHandler.load(dataStream, mimeType, true)) {
            this.canvas.navigateHistory(-1);
            mimeHandler.close();
        }

        statusText = "Инициализация завершена";
        setProgress(0x1a, 100, null);

        System.gc();
    }

    /**
     * Read page body content from server response.
     */
    private void readBody() throws IOException, OutOfMemoryError {
        input.readInt();
        input.readUTF();
        long bodySize = (long) input.readInt();
        this.imageTotal = input.readInt();
        // Create input limited by actual body size
        LimitedInputStream limitedStream = new LimitedInputStream((InputStream) rawStream, bodySize);

        if (bodySize > 0L) {
            this.statusText = new StringBuffer().append("Текст...").append((bodySize / 1024L) + 1L).append('K').toString();
            // A label too wide for the status area (viewport width less 2) is replaced by the
            // alternative form.
            if (PageCanvas.smallFont.stringWidth(statusText) >= (this.viewportWidth - 2)) {
                this.statusText = new StringBuffer().append("Текст - ").append(bodySize / 1024L + 1L).append('K').toString();
            }
            this.parseStream(limitedStream, bodySize);
        }

        this.input = new DataInputStream((InputStream) this.rawStream);
    }

    /**
     * Restore the previous font
     */
    private void popFont() {
        try {
            font = (Font) fontStack.pop();
        } catch (EmptyStackException exception) {
        }
    }

    /**
     * Push an italic variant of the current font
     */
    private void pushItalicFont() {
        fontStack.push(font);
        font = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_ITALIC, font.getSize());
    }

    /**
     * Restore images from cache to active map
     */
    private void restoreImageMap() {
        System.gc();

        Enumeration imageKeys = cachedImages.keys();

        while (imageKeys.hasMoreElements()) {
            String imageKey = (String) imageKeys.nextElement();
            this.canvas.imageMap.put(imageKey, this.cachedImages.get(imageKey));
        }
    }

    /**
     * Re-layout images that were deferred
     */
    private void relayoutImages() {
        System.gc();

        try {
            Enumeration enumeration = deferredImages.elements();
            int enumIndex = 0;
            int[] indices = new int[deferredImages.size()];

            while (enumeration.hasMoreElements()) {
                String entry = (String) enumeration.nextElement();
                int hashIndex = entry.indexOf("#");

                // Each entry is "index#key", so the text before the first '#' is the widget index.
                indices[enumIndex++] = Integer.parseInt(entry.substring(0, hashIndex));
            }

            // Sorted ascending so the walk starts at the first deferred widget.
            indices = this.sortInts(indices);

            if (indices.length > 0) {
                int offset = 0;
                int lastOffset = 0;
                int prevLastOffset = 0;
                int lastImageSpacing = 0;
                int pendingSpacing = 0;
                int oldY = -1;

                for (int index = indices[0]; (index < this.layoutItems.size()); index++) {
                    Widget item = (Widget) this.layoutItems.elementAt(index);
                    int imgWidth;
                    int imgHeight;

                    if (containsInt(index, indices) && item instanceof ImageItem) {
                        Image image = (Image) this.cachedImages.get(((ImageItem) item).key);

                        if (image == null) {
                            item.y += offset;
                        } else {
                            imgWidth = image.getWidth();
                            imgHeight = image.getHeight();

                            int shift = offset;

                            // A second image on the same original line shifts relative to the
                            // first image's placement instead of by the full offset.
                            if (oldY == item.y) {
                                shift = offset - pendingSpacing + lastImageSpacing;
                            }

                            oldY = item.y;

                            int oldX = item.x;
                            int lineHeight = 0;

                            // An image that did not start at the left edge moves below the tallest
                            // item already on its line.
                            if (item.x > margin) {
                                lineHeight = maxLineHeight(item.y + shift, index - 1);
                            }

                            item.y = item.y + lineHeight + shift;

                            // Center the image if it is narrower than the text area
                            if (textWidth > imgWidth) {
                                // Example: textWidth 234 and an image 100 wide give x 67.
                                item.x = (textWidth - imgWidth) / 2;
                            }

                            lastImageSpacing = lineHeight;
                            // Items after the image that sat on its old line are realigned to the
                            // left margin; their height adds spacing only if the image itself was
                            // pushed down.
                            int alignedHeight = alignItems(oldY, index + 1, oldX);
                            pendingSpacing = alignedHeight;

                            if (lastImageSpacing == 0) {
                                pendingSpacing = 0;
                            }

                            // Example: a 50px image pushed under a 16px line with 16px of items
                            // after it raises the offset by 66.
                            offset += imgHeight + pendingSpacing;

                            // Move the following backgrounds and anchors down
                            shiftBackgrounds(offset - prevLastOffset, oldY + prevLastOffset);
                            shiftAnchors(offset - lastOffset, oldY + lastOffset);

                            lastOffset = offset;
                            prevLastOffset = offset;

                            // An owning box taller than 2px is extended by the added height.
                            if ((alignedHeight > 0) && (item.owner != null) && (item.owner.height > 2)) {
                                item.owner.setHeight(item.owner.height + item.owner.y + (pendingSpacing + imgHeight));
                            }

                            item.setHeight(imgHeight);
                            item.setWidth(imgWidth);
                            this.canvas.contentHeight += pendingSpacing + imgHeight;
                        }
                    } else if (oldY == item.y) {
                        item.y += offset - pendingSpacing + lastImageSpacing;
                    } else {
                        item.y += offset;
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        this.canvas.repaint(0, 0, this.canvas.viewportWidth, this.canvas.viewportHeight);
    }

    /**
     * Read data in chunks - safe on restricted streams
     */
    private byte[] readChunk(InputStream inputStream, int size, int maxSize) throws IOException {
        byte[] buffer = new byte[size];
        int bytesRead = 0;

        while (bytesRead < size) {
            if (this.canvas.deviceType == 3) {
                int byteRead;
                while ((byteRead = inputStream.read()) != -1) {
                    buffer[bytesRead++] = (byte) byteRead;

                    if ((bytesRead % 128) == 0) {
                        break;
                    }

                    if (bytesRead >= size) {
                        break;
                    }
                }

                Thread.yield();

                if ((this.cancelled) || (byteRead == -1)) {
                    return buffer;
                }
                continue;
            }

            int toRead = ((size - bytesRead) < 256) ? (size - bytesRead) : 256;
            int byteRead = inputStream.read(buffer, bytesRead, toRead);

            if ((this.cancelled) || (byteRead == -1)) {
                break;
            }

            bytesRead += byteRead;
        }

        return buffer;
    }

    /**
     * Loads the page, retrying follow-up requests while the server
     * reports remaining parts.
     */
    public final void run() {
        this.requestId = null;
        // Kept because sendRequest() clears url and splitFragment() cuts the fragment off it.
        String originalUrl = this.url;

        this.deferredImages = null;
        this.container = null;
        int fetchAttempts = 0;
        statusText = "Подключение к сети...";
        this.canvas.ensureMemory(5000L);
        setProgress(1, 0, null);
        do {
            fetchAttempts++;
            this.url = originalUrl;

            this.fetch();
            // Streams are closed after each attempt, even a failed one.
            this.closeStreams();
        } while ((fetchAttempts <= 10) && (this.remaining == 1) && (this.requestId != null));

        MainMenu.loader.saveLastPage();

        this.canvas.finishLoading(remember);
        this.canvas.notifyStatus("check");
        this.canvas.listener = null;

        // If deferred images were loaded and not cancelled, lay them out
        if ((this.cachedImages != null) && (!this.cancelled) && (this.deferredImages != null) && (!this.deferredImages.isEmpty())) {
            this.relayoutImages();
            this.restoreImageMap();
        }

        if (this.cachedImages != null) {
            this.cachedImages.clear();
        }

        this.cachedImages = null;
        this.deferredImages = null;

        // The final progress report is skipped only when the load was cancelled and the canvas is
        // no longer loading, which is the state cancel() leaves.
        if ((!this.canvas.loading) || (!this.cancelled)) {
            setProgress(64, 100, null);
        }

        this.canvas.repaint(0, 0, this.canvas.viewportWidth, this.canvas.viewportHeight);

        // Request data is released so a finished loader holds no large references.
        this.formParams = null;
        this.platform = null;
        this.locale = null;
        this.url = null;
        this.charset = null;
        this.method = null;
        this.rawStream = null;
        this.ref = null;

        System.gc();
    }

    /**
     * Store value in serialized form
     */
    private void storePair(String key, String value) {
        StoreManager store;
        store = new StoreManager(AppUtil.regionCodes[0]);
        store.putString(key, value);
        store.close();
    }

    /**
     * Cancel the loader and abort the loading thread
     */
    public final void cancel() {
        this.cancelled = true;
        this.canvas.loading = false;
    }

    /**
     * Report loading progress
     */
    private void setProgress(int stage, int percent, Throwable error) {
        if (this.ready == false) {
            return;
        }

        if ((stage == 64) && (percent == 100)) {
            statusText = "d";
        }

        canvas.setLoadState(statusText, percent, error, stage);

        BrowserMidlet browser;

        if (((browser = this.canvas.midlet) == null) || ((percent == this.lastPercent) && (this.lastStage == stage) && (error == null) && (stage != 1))) {
        } else {
            browser.onLoadProgress(stage, percent, error);

            this.lastPercent = percent;
        }

        this.lastStage = stage;
    }

    /**
     * Sort integer array in place.
     *
     * Returns null if ints is null.
     */
    private int[] sortInts(int[] ints) {
        if (ints != null) {
            for (int index = 0; index < ints.length; index++) {
                for (int k = index + 1; (ints.length - k) > 0; k++) {
                    if (ints[index] > ints[k]) {
                        int tempVal = ints[index];

                        ints[index] = ints[k];
                        ints[k] = tempVal;
                    }
                }
            }

            return ints;
        }

        return ints;
    }

    /**
     * Expand line height if new item is taller
     */
    private void growLine(int newLineHeight) {
        if (newLineHeight > this.lineHeight) {
            this.lineHeight = newLineHeight;

            this.canvas.contentHeight = this.curY + this.lineHeight;

            if (this.curX > margin) {
                this.reflow();
            }
        }
    }

    /**
     * Append key-value pairs to StringBuffer for request building.
     */
    private void appendParams(KeyValue[] params, StringBuffer buffer) throws IOException {
        if (params == null) {
            return;
        }

        for (int k = 0; k < params.length; k++) {
            if (params[k] != null) {
                buffer.append("<nv>");

                buffer.append("<n>");
                buffer.append(PageCanvas.urlEncode(params[k].name));
                buffer.append("</n>");

                buffer.append("<v>");

                if ((params[k].value != null)
                        && (params[k].value.length() > 4096)) {
                    statusText = "Обработка...";
                    setProgress(0x01, 2, null);
                }

                buffer.append(PageCanvas.urlEncode(params[k].value));
                buffer.append("</v>");

                buffer.append("</nv>");

                Thread.yield();
                if (cancelled) {
                    closeStreams();
                }
            }
        }
    }
}
