/*
 * Edits one address-book entry in a form whose name, email and phone fields are prefilled from
 * that entry. The name and email fields carry item commands: paste opens a clipboard table screen
 * aimed at the field, and copy hands the field's text to the shared clipboard. Save trims the
 * three fields back into the entry and validates them. For a new entry it also rejects a name
 * already in the list, then writes through a store manager, reloads the list and returns to it
 * behind an alert. Back returns to the list without saving.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class ContactEditForm extends Form implements 
CommandListener, ItemCommandListener
{
	/**
	 * The entry is overwritten in place as soon as save runs, before validation, so a refused save
	 * still leaves the trimmed form values in this object.
	 */
	private AddressEntry contact;
	private AddressListScreen contactList;
	private Display display;
	private Command saveCommand;
	private Command backCommand;
	private Command copyCommand;
	private Command pasteCommand;
	private TextField emailField;
	private TextField nameField;
	private TextField phoneField;

	public ContactEditForm(Display display, AddressEntry contact, 
AddressListScreen contactList)
	{
		super("Адресная кника");
		nameField = new TextField("Имя (*)", null, 50, 
TextField.ANY);
		emailField = new TextField("Почтовый адрес", "@", 50, TextField.URL);
		phoneField = new TextField("Номера", null, 20, TextField.PHONENUMBER);
		// The item handler tells the two item commands apart only by priority, with paste at 2 and
		// copy at 3, so changing these priorities changes which action runs.
		saveCommand = new Command("Сохранить", Command.OK, 1);
		backCommand = new Command("Назад", Command.CANCEL, 1);
		copyCommand = new Command("Копировать", Command.OK, 3);
		pasteCommand = new Command("Вставить", Command.OK, 2);
		this.display = display;
		this.contactList = contactList;
		this.contact = contact;
		setCommandListener(this);
		addCommand(saveCommand);
		addCommand(backCommand);
		append(nameField);
		append(emailField);
		append(phoneField);
		// Only the name and email fields get copy and paste; the phone field has no item commands
		// and no item listener.
		nameField.addCommand(copyCommand);
		nameField.addCommand(pasteCommand);
		nameField.setItemCommandListener(this);
		emailField.addCommand(copyCommand);
		emailField.addCommand(pasteCommand);
		emailField.setItemCommandListener(this);
		// The email field is created holding "@", and this call replaces that with the entry's
		// address.
		emailField.setString(contact.address);
		nameField.setString(contact.name);
		phoneField.setString(contact.phone);
	}

	/**
	 * Used after a successful save: it drops the fields, the two screen commands and the entry,
	 * then requests a garbage collection.
	 */
	private void releaseFields()
	{
		emailField = null;
		nameField = null;
		phoneField = null;
		saveCommand = null;
		backCommand = null;
		contact = null;
		System.gc();
	}

	public final void commandAction(Command c, Item item)
	{
		TextField textItem;
		int priority;
		// The cast holds because only the name and email text fields register this object as their
		// item listener.
		textItem = (TextField)item;
		priority = c.getPriority();
		// priority 2 is the paste command
		if(priority == 2)
		{
			CopyTableScreen copyPaste;
			// The clipboard screen receives this form as the screen to come back to and the text
			// field to paste into.
			copyPaste = new CopyTableScreen(ClipboardStore.lastIndex, this.display, this, textItem, null);
			this.display.setCurrent(copyPaste);
		}
		else
		{
			// Any item command other than paste copies the trimmed field text to the clipboard.
			MainMenu.clipboard.showCopyResult(textItem.getString().trim(), display, null);
		}
	}

	public final void commandAction(Command c, Displayable d)
	{
		StoreManager store;
		if(c == backCommand)
		{
			emailField = null;
			nameField = null;
			phoneField = null;
			saveCommand = null;
			backCommand = null;
			display.setCurrent(contactList);
			return;
		}
		if(c == saveCommand)
		{
			contact.address = emailField.getString().trim();
			contact.name = nameField.getString().trim();
			contact.phone = phoneField.getString().trim();
			// An empty name falls back to the address, so name "" with address "a@b" saves under
			// the name "a@b"; the save is refused only when both are empty.
			if(contact.name.length() == 0)
			{
				contact.name = contact.address;
			}
			if(contact.name.length() == 0)
			{
				AppUtil.showInfoAlert(
					this.display, 
					"Имя пустое!", this);
				return;
			}
			// A non-empty address must contain "@" after its first character; an empty address
			// passes.
			if((contact.address.length() > 0) && (!(contact.address.indexOf("@") > 0 && 
				contact.address.indexOf("@") < contact.address.length())))
			{
				AppUtil.showInfoAlert(
					this.display, 
					"Неправильный формат почтового адреса!", this);
				return;
			}
			// The store is opened with the fourth entry of AppUtil.regionCodes.
			store = new StoreManager(AppUtil.regionCodes[3]);
			try
			{
				// The duplicate-name check runs only for new entries, marked by record id -1; an
				// edited existing record keeps its name even if another entry shares it.
				if(contact.recordId == -1)
				{
					if(contactList.hasName(contact.name))
					{
						throw new Exception("Уже есть такое имя!");
					}
				}
				store.saveEntry(contact);
				store.close();
				// After writing, the list is reloaded and shown behind the alert, so the saved
				// entry appears there.
				contactList.reloadAddresses();
				releaseFields();
				AppUtil.showInfoAlert(this.display, 
					"Сохранено!", contactList);
				return;
			}
			catch(Exception e)
			{
				// Every failure, including the duplicate-name exception, closes the store and
				// shows the exception message after a prefix, leaving the user on this form.
				store.close();
				StringBuffer msg = new StringBuffer();
				msg.append("Ошибка:").append(e.getMessage());
				AppUtil.showInfoAlert(this.display, 
					msg.toString(), this);
				return;
			}
		}
	}

	
}
