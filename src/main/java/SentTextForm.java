/*
 * Form for writing a chat message to one recipient and sending it through a PageCanvas. On send,
 * commandAction builds a five-field payload, appends the line to the chat's current conversation
 * locally, submits it to the chat canvas's server address and path, and switches back to that
 * canvas. The other commands go back without sending, copy or paste text through the clipboard
 * screens, or clear the field.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SentTextForm extends Form implements CommandListener {
	private Display display;
	private String text;
	private String recipient;
	private Command cmdSent;
	private Command cmdCancel;
	private Command cmdCopy;
	private Command cmdPaste;
	private Command cmdClear;
	private MsnChatCanvas chatScreen;
	private PageCanvas sender;
	private TextField bodyField;

	public SentTextForm(Display disp, PageCanvas msgSender, MsnChatCanvas parentChat, String msgText, String buddyId, int mode)
	{
		super("Текст послан");
		cmdSent = new Command("Послано", Command.OK, 1);
		cmdCancel = new Command("Отменено", Command.OK, 2);
		cmdCopy = new Command("Копировать", Command.OK, 4);
		cmdPaste = new Command("Вставить", Command.OK, 3);
		cmdClear = new Command("Очистить", Command.OK, 5);
		// Field length is capped at AppUtil.chunkSize; mode 1 prefills it with msgText.
		bodyField = new TextField("Инфо о тексте", "", AppUtil.chunkSize, TextField.ANY);
		display = disp;
		sender = msgSender;
		chatScreen = parentChat;
		text = msgText;
		recipient = buddyId;
		if (mode == 1)
			bodyField.setString(text);
		append(bodyField);
		addCommand(cmdSent);
		addCommand(cmdCancel);
		addCommand(cmdCopy);
		addCommand(cmdPaste);
		addCommand(cmdClear);
		setCommandListener(this);
	}
	
	public final void commandAction(Command cmd, Displayable screen)
	{
		if (cmd == cmdSent || cmd.getCommandType() == Command.SCREEN) {
			// Text is sent untrimmed, so only a fully empty field triggers the alert and keeps
			// this form shown.
			text = bodyField.getString();
			if (text.length() == 0) {
				AppUtil.showInfoAlert(display, "Отпралено новое хз что", this);
				return;
			}
			KeyValue[] payload;
			(payload = new KeyValue[5])[0] = new KeyValue("command", "imoper");
			payload[1] = new KeyValue("act", "send_message");
			payload[2] = new KeyValue("to", recipient);
			payload[3] = new KeyValue("body", text);
			// msg_seq is chatScreen.lastMsgSeq rendered as a string; it is not changed here.
			payload[4] = new KeyValue("msg_seq", new StringBuffer().append(chatScreen.lastMsgSeq).append("").toString());
			// The sent text is echoed into the conversation as Fat:text before the submit, and row
			// 0 is selected.
			String line = new StringBuffer().append("Fat").append(":").append(text).toString();
			String[] message = new String[1];
			message[0] = line;
			chatScreen.currentConversation.addLines(message);
			chatScreen.currentConversation.setSelected(0);
			chatScreen.isActive = 0;
			sender.submitForm(payload, chatScreen.serverAddress, chatScreen.servicePath);
			display.setCurrent(chatScreen);
		} else if (cmd == cmdCancel) {
			display.setCurrent(chatScreen);
		} else if (cmd == cmdCopy) {
			MainMenu.clipboard.showCopyResult(bodyField.getString().trim(), display, null);
		} else if (cmd == cmdPaste) {
			CopyTableScreen copyScreen = new CopyTableScreen(ClipboardStore.lastIndex, display, this, bodyField, null);
			display.setCurrent(copyScreen);
		} else if (cmd == cmdClear)
		{
			bodyField.setString("");
			System.gc();
		}
	}
}
