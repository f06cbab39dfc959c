/*
 * Form that either dials a phone number or sends a text message, chosen by mode in the
 * constructor. Mode 0 shows a call command and puts a hint into the text field; any other mode
 * adds send, copy and paste commands. commandAction handles every command: it checks the number,
 * then hands a tel: address to the platform or sends an SMS through a message connection,
 * reporting results with info alerts.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class PhoneSmsForm extends Form implements CommandListener {
	private Display display;
	private Object previous;
	private TextField phoneField;
	private TextField bodyField;
	private Command cmdCall;
	private Command cmdBack;
	private Command cmdSend;
	private Command cmdCopy;
	private Command cmdPaste;

	/**
	 * backScreen must be a Displayable, since the back command casts it when returning.
	 */
	public PhoneSmsForm(Display disp, int mode, String prompt, Object backScreen)
	{
		super(prompt);
		cmdCall = new Command("Звонить", Command.OK, 1);
		cmdBack = new Command("Отменить", Command.CANCEL, 1);
		cmdSend = new Command("Послать", Command.OK, 1);
		new Command("ОК", Command.OK, 1);
		new Command("Отменить", Command.CANCEL, 1);
		cmdCopy = new Command("Копировать", Command.OK, 3);
		cmdPaste = new Command("Вставить", Command.OK, 4);
		phoneField = new TextField("Номер телефона", "", 16, TextField.PHONENUMBER);
		bodyField = new TextField("Текст", "", 512, TextField.ANY);
		previous = backScreen;
		display = disp;
		append(phoneField);
		append(bodyField);
		if (mode == 0) {
			bodyField.setString("Некоторые телефоны не могут звонить прямо из программы!");
			bodyField.setLabel("Дружеский совет:");
			addCommand(cmdCall);
		} else {
			addCommand(cmdSend);
			addCommand(cmdCopy);
			addCommand(cmdPaste);
		}
		addCommand(cmdBack);
		setCommandListener(this);
	}
	
	public final void commandAction(Command cmd, Displayable list)
	{
		if (cmd == cmdCall) {
			String number = phoneField.getString().trim();
			// Fewer than three characters after trimming is rejected; e.g. "12 " trims to length 2
			// and shows the alert.
			if (number.length() < 3) {
				AppUtil.showInfoAlert(display, "Введите нормальный номер!", this);
			} else {
				number = new StringBuffer().append("tel:").append(number).toString();
				try {
					// A ConnectionNotFoundException is swallowed, so a failed dial leaves the form
					// as it is with no message.
					WebClient.instance.platformRequest(number);
				} catch (ConnectionNotFoundException ex) {
				}
			}
		} else if (cmd == cmdBack) {
			display.setCurrent((Displayable)previous);
		} else if (cmd == cmdSend) {
			String number = phoneField.getString().trim();
			// Sending needs at least six characters, more than the three needed for a call.
			if (number.length() < 6) {
				AppUtil.showInfoAlert(display, "Введите нормальный номер!", this);
			} else {
				String body = bodyField.getString().trim();
				if (body.length() == 0) {
					AppUtil.showInfoAlert(display, "Отправка нового сообщения", this);
				} else {
					String smsAddress = new StringBuffer().append("sms://").append(number).append(":5000").toString();
					MessageConnection conn = null;
					try {
						conn = (MessageConnection) Connector.open(smsAddress);
						TextMessage message = (TextMessage) conn.newMessage("text");
						message.setPayloadText(body);
						conn.send(message);
						AppUtil.showInfoAlert(display, "Отправлено!", this);
					} catch (Throwable err) {
						AppUtil.showInfoAlert(display, "Не отправлено!", this);
					} finally {
						// Once opened, the connection is closed whatever the outcome; close errors
						// are ignored.
						try {
							if (conn != null) conn.close();
						} catch (IOException e) {
						}
					}
				}
			}
		} else if (cmd == cmdCopy) {
			MainMenu.clipboard.showCopyResult(bodyField.getString().trim(), display, null);
		} else if (cmd == cmdPaste) {
			// Paste opens a chooser built from ClipboardStore.lastIndex, given this form and
			// bodyField as the target.
			CopyTableScreen copyScreen = new CopyTableScreen(ClipboardStore.lastIndex, display, this, bodyField, null);
			display.setCurrent(copyScreen);
		}
	}
}
