/*
 * Shows address entries loaded from a StoreManager as an implicit list and lets the user create,
 * edit, delete or pick one. Both constructors run setup, which stores the display and next screen,
 * adds the shared commands, registers this object as listener and fills the list through
 * reloadAddresses. The addresses vector and the list rows share indexes, so every action reads the
 * selected index and looks up the same position in the vector. Picking an entry copies its phone
 * value into the given text field and shows the next screen, while the back command shows the next
 * screen unchanged.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class AddressListScreen extends List implements CommandListener {

    private Vector addresses;       /* список адресов */
    private Display display;        /* экран - менеджер */
    /**
     * Held as Object; it is cast to Displayable when shown and tested for AddressSource to decide
     * whether selecting a row edits the entry or picks it.
     */
    private Object nextScreen;      /* следующий экран */
    private TextField addressField; /* редактируемый текст адреса */

    private Command editCommand = new Command("Редактор", Command.OK, 1);
    private Command createCommand = new Command("Создать", Command.OK, 2);
    private Command deleteCommand = new Command("Удалить", Command.OK, 3);
    private Command settingsCommand;
    private Command backCommand = new Command("Назад", Command.CANCEL, 2);

    public AddressListScreen(Display d, Object nextSc, TextField addr) {
        super("Адрес установлен", List.IMPLICIT);
        // Created in both constructors so commandAction can compare against it, but only the
        // constructor taking a text field adds it to the screen.
        settingsCommand = new Command("Настройка адреса", Command.OK, 5);
        addressField = addr;
        setup(d, nextSc);
        addCommand(settingsCommand);
    }

    public AddressListScreen(Display d, Object nextSc) {
        super("Адрес установлен", List.IMPLICIT);
        settingsCommand = new Command("Настройка адреса", Command.OK, 5);
        setup(d, nextSc);
    }

    public final void commandAction(Command comm, Displayable d) {
        if (comm == deleteCommand) {
            if (size() > 0) {
                // The same index addresses the vector and the list row, which reloadAddresses
                // builds in the same order; removing from both below keeps them aligned.
                int i = getSelectedIndex();
                AddressEntry aEnt = (AddressEntry) addresses.elementAt(i);
                // A new store is opened for each delete and closed right after, using the record
                // id kept in the entry.
                StoreManager store = new StoreManager(AppUtil.regionCodes[3]);
                /* удаляем адрес из хранилища */
                store.deleteRecord(aEnt.recordId);
                store.close();
                /* вызываем сборщик мусора */
                System.gc();
                /* удаляем запись из списка */
                addresses.removeElementAt(i);
                delete(i);
            }
        }
        else if (comm == createCommand) {
            ContactEditForm editForm = new ContactEditForm(display,
                /* передаем адрес для создания */
                new AddressEntry(), this
            );
            display.setCurrent(editForm);
        }
        else if ((comm == editCommand) || (comm.getCommandType() == Command.SCREEN)) {
            if (!(nextScreen instanceof AddressSource)) {
                // Without an AddressSource as next screen, selection acts as the settings command
                // and picks the entry instead of editing it.
                commandAction(settingsCommand, d);
            }
            else {
                if (size() > 0) {
                    int i = getSelectedIndex();
                    AddressEntry foundEnt = (AddressEntry)addresses.elementAt(i);
                    ContactEditForm editForm = new ContactEditForm(display, foundEnt, this);
                    display.setCurrent(editForm);
                }
            }
        }
        else if (comm == settingsCommand) {
            if (size() > 0) {
                int i = this.getSelectedIndex();
                /* переносим адрес в поле и возвращаемся на следующий экран */
                AddressEntry foundEnt = (AddressEntry)addresses.elementAt(i);
                addressField.setString(foundEnt.phone);
                display.setCurrent((Displayable)nextScreen);
            }
        }
        else if (comm == backCommand) {
            System.gc();
            display.setCurrent((Displayable)nextScreen);
        }
    }

    private void setup(Display d, Object nextSc) {
        display = d;
        nextScreen = nextSc;
        addCommand(editCommand);
        addCommand(createCommand);
        addCommand(deleteCommand);
        addCommand(backCommand);
        setCommandListener(this);
        reloadAddresses();
    }

    /**
     * Rebuilds the list from the store. The list is cleared before appending, so row order matches
     * vector order. If the store returns null, the list stays empty and hasName returns false.
     */
    public final void reloadAddresses() {
        StoreManager store = new StoreManager(AppUtil.regionCodes[3]);
        addresses = store.loadEntries();
        store.close();
        /* очищаем список контактов */
        AppUtil.clearList(this);
        /* переносим записи в список */
        if (addresses != null) {
            for (int i = 0; i < addresses.size(); i++) {
                // Address and name are joined with nothing between them, so address 12 and name
                // Ann show as 12Ann.
                append(((AddressEntry) addresses.elementAt(i)).address + "" +
                       ((AddressEntry) addresses.elementAt(i)).name, null);
            }
        }
    }

    /***
     * Проверяет наличие заданного имени в записной книжке
     ***/
    public final boolean hasName(String name) {
        // Compares names exactly. A null argument throws NullPointerException once any entry
        // exists.
        if (addresses != null) {
            for (int i = 0; i < addresses.size(); i++) {
                if (name.equals(((AddressEntry) addresses.elementAt(i)).name)) {
                    return true;
                }
            }
            return false;
        }
        else {
            return false;
        }
    }
}
