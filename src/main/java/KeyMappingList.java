/*
 * Lets the user choose which action each of nine soft keys triggers, and stores that order in the
 * settings store under BAR. Each row of bindings holds the slot's current action number (1 to 9)
 * in column 0 and its default in column 1. loadBindings overwrites column 0 from the stored
 * string, fillList shows it, moveSelected swaps entries and saveBindings writes them back. The
 * constructor with no arguments only loads the bindings, with no labels, commands or list rows.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class KeyMappingList extends List implements CommandListener
{
    private Display display;
    private Object  returnTarget;
    private String[][] labels;
    /**
     * fillList looks up labels by action minus one, so an action outside 1 to 9 throws.
     */
    public int[][] bindings;
    private int slotCount;
    
    public KeyMappingList() {
        super("Клавиши", List.IMPLICIT);
        this.slotCount = 9;
        resetBindings();
        loadBindings();
    }
    
    public KeyMappingList(Display display, Object returnTarget) {
        super("Клавиши", List.IMPLICIT);
        this.slotCount = 9;
        this.display = display;
        this.returnTarget = returnTarget;
        addCommand(new Command("Сохранить", Command.OK, 1));
        addCommand(new Command("По умолчанию", Command.HELP, 1));
        addCommand(new Command("Вверх", Command.OK, 2));
        addCommand(new Command("Вниз", Command.OK, 3));
        addCommand(new Command("Назад", Command.CANCEL, 1));
        setCommandListener(this);
        labels = new String[9][2];
        labels[0] = new String[] { "1", "Адрес"};
        labels[1] = new String[] { "2", "Отступить"};
        labels[2] = new String[] { "3", "Дополнительно"};
        labels[3] = new String[] { "4", "Закладки"};
        labels[4] = new String[] { "5", "Установить"};
        labels[5] = new String[] { "6", "Назад"};
        labels[6] = new String[] { "7", "Копировать"};
        labels[7] = new String[] { "8", "Загружено"};
        labels[8] = new String[] { "9", "Стоп"};
        resetBindings();
        loadBindings();
        fillList();
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        // Save, Up and Down share type OK and differ by priority, Defaults is type HELP, and any
        // other command, such as Back, just returns to the target.
        if (command.getCommandType() == Command.OK) {
            if (command.getPriority() == 1) {
                saveBindings();
                // A settings form is told to reinitialize; any other return target must be a
                // PageCanvas, which takes the new array directly.
                if (this.returnTarget instanceof SettingsForm) {
                    ((SettingsForm)this.returnTarget).reinitBrowser();
                } else {
                    ((PageCanvas)this.returnTarget).softButtons = this.bindings;
                    ((PageCanvas)this.returnTarget).pager.reorder(this.bindings);
                }
                AppUtil.showInfoAlert(this.display, "Сохранено!", (Displayable)this.returnTarget);
            } else if (command.getPriority() == 2) {
                moveSelected(-1);
            } else if (command.getPriority() == 3) {
                moveSelected(1);
            }
            return;
        }
        // Defaults only refills the list, and nothing is stored until Save.
        if (command.getCommandType() == Command.HELP) {
            resetBindings();
            fillList();
            return;
        }
        this.display.setCurrent((Displayable)this.returnTarget);
    }
    
    private void loadBindings() {
        StoreManager settingsStore = new StoreManager(AppUtil.regionCodes[0]);
        String bindingData = settingsStore.readString("BAR");
        settingsStore.close();
        // When there is no stored string, or it has no '|', the defaults from resetBindings stay.
        if (bindingData == null || bindingData.indexOf('|') <= -1) {
            return;
        }
        int slotIndex = 0;
        // Each pass skips past one '|' and parses up to the next one: "|2|1" sets slot 0 to 2 and
        // slot 1 to 1, then finds no '|' and returns, so slots 2 to 8 keep their defaults. A value
        // that is not a number makes parseInt throw NumberFormatException.
        do {
            int separatorPos = bindingData.indexOf('|');
            if (separatorPos <= -1) {
                return;
            }
            bindingData = bindingData.substring(separatorPos + 1);
            int nextSeparator = bindingData.indexOf('|');
            String key = null;
            if (nextSeparator > -1) {
                key = bindingData.substring(0, nextSeparator);
            } else {
                key = bindingData;
            }
            if (bindings != null) {
                bindings[slotIndex][0] = Integer.parseInt(key);
            }
            
            slotIndex++;
        } while (slotIndex < slotCount);
    }
    
    private void fillList() {
        AppUtil.clearList(this);
        for (int i = 0; i < this.labels.length; i++) {
            // Row i shows its slot number and the label of its action, so slot 1 bound to action 4
            // shows the label at labels[3].
            append((i + 1) + "-" + this.labels[this.bindings[i][0] - 1][1], null);
        }
    }
    
    private void moveSelected(int direction) {
        int selectedIndex = getSelectedIndex();
        if (direction < 0) {
            if (selectedIndex <= 0) {
                return;
            }
        } else {
            // With direction 1 the last row cannot move down; with -1 the first row, or no
            // selection, cannot move up.
            if (selectedIndex >= size() - direction) {
                return;
            }
        }
        // Swaps the action numbers, then writes the rows again so each keeps its slot number.
        int tmpValue = this.bindings[selectedIndex + direction][0];
        this.bindings[(selectedIndex + direction)][0] = this.bindings[selectedIndex][0];
        this.bindings[selectedIndex][0] = tmpValue;
        fillList();
        setSelectedIndex(selectedIndex + direction, true);
    }
    
    private void saveBindings() {
        String bindingData = "";
        for (int i = 0; i < this.bindings.length; i++) {
            // The defaults are saved as "|1|2|3|4|5|6|7|8|9", which is the form loadBindings
            // parses.
            bindingData = bindingData + "|" + this.bindings[i][0];
        }
        StoreManager settingsStore = new StoreManager(AppUtil.regionCodes[0]);
        settingsStore.putString("BAR", bindingData);
        settingsStore.close();
    }
    
    private void resetBindings() {
      // A new array is built on each call, so a PageCanvas that still holds the earlier array
      // keeps it until the next Save assigns this one.
      bindings = new int[9][];
      bindings[0] = new int[] {1, 1};
      bindings[1] = new int[] {2, 2};
      bindings[2] = new int[] {3, 3};
      bindings[3] = new int[] {4, 4};
      bindings[4] = new int[] {5, 5};
      bindings[5] = new int[] {6, 6};
      bindings[6] = new int[] {7, 7};
      bindings[7] = new int[] {8, 8};
      bindings[8] = new int[] {9, 9};
    }
}
