/*
 * A timer check on the chat canvas that resends a request or stops polling, depending on how long
 * ago the canvas last updated.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public final class NetworkTimeoutTask extends TimerTask {
    private Display display;
    private MsnChatCanvas connection;

    public NetworkTimeoutTask(MsnChatCanvas connection, Display display) {
        this.connection = connection;
        this.display = display;
    }

    public final void run() {
        // When the canvas is inactive, not on screen or has idleCounter set, a gap since
        // lastUpdateTime longer than refreshInterval counts as a network error. Refresh then
        // stops, both error slots are set and the sequence numbers reset to -1. Polling stops once
        // errorRetries passes the limit; otherwise a request is resent when more than 20 seconds
        // have gone by.
        if (connection.isActive == 0 || display.getCurrent() != connection
                || connection.idleCounter != 0) {
            if (System.currentTimeMillis() - connection.lastUpdateTime
                    > connection.refreshInterval) {
                connection.stopRefresh();
                connection.onError("msn_err", "Ошибка в сети!");
                connection.onError("qq_err", "");
                connection.rosterSeq = -1L;
                connection.lastMsgSeq = -1L;
                if (connection.errorRetries > AppUtil.maxErrorRetries) {
                    connection.stopPolling();
                    return;
                }
                if (System.currentTimeMillis() - connection.lastUpdateTime > 20000L) {
                    connection.sendRequest(null, 1);
                }
            }
        } else if (System.currentTimeMillis() - connection.lastUpdateTime > 8000L) {
            connection.idleCounter = 1;
            connection.sendRequest(null, 1);
        }
    }
}
