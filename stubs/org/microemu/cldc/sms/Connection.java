/*
 * Stand-in for the phone's SMS radio. MicroEmulator looks up org.microemu.cldc.sms.Connection for
 * "sms://" addresses, and its own one returns null, so this one comes first on the class path. It
 * gives text messages and records each sent message (address, text) in SENT, where a try or a test
 * can read them; nothing leaves the machine.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    /** Every message sent so far, as String[] {address, text}. */
    public static final Vector SENT = new Vector();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text message = new Text();
        message.setAddress(to);
        return message;
    }

    /**
     * Always 1, where WMA counts the segments the text needs.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no incoming messages");
    }

    public void send(Message message) throws IOException {
        if (message.getAddress() == null) {
            throw new IOException("no address");
        }
        SENT.addElement(new String[] {message.getAddress(), ((TextMessage) message).getPayloadText()});
    }

    /**
     * The listener is dropped, so no message ever arrives.
     */
    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        private String address, text;
        private final Date time = new Date();

        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public Date getTimestamp() { return time; }
        public String getPayloadText() { return text; }
        public void setPayloadText(String text) { this.text = text; }
    }
}
