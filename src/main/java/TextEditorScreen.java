/*
 * Edits a Setting's string in a full-screen TextBox. show builds the box from the current value
 * and switches to it, keeping the box, display and return screen in fields. commandAction reads
 * those fields and then clears them, so it relies on show having been called first.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextEditorScreen extends BaseItem implements CommandListener
{
  private int id,
              slot,
              constraints;
  private Setting source;
  private TextBox textBox = null;
  private Displayable returnScreen = null;
  private Display display = null;

  public TextEditorScreen(Setting source, int id, int slot, int constraints) {
    this.source = source;
    this.id = id;
    this.slot = slot;
    this.constraints = constraints;
  }

  /**
   * Command type OK stores the text and type CANCEL discards it. Both release the box and
   * its references.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (command.getCommandType() == Command.OK) {
      this.source.setValue(this.textBox.getString());
      this.display.setCurrent(this.returnScreen);
      this.returnScreen = null;
      this.textBox = null;
      this.display = null;
      return;
    }

    if (command.getCommandType() == Command.CANCEL) {
      this.display.setCurrent(this.returnScreen);
      this.returnScreen = null;
      this.textBox = null;
      this.display = null;
      return;
    }

    // HELP commands are told apart by priority: 2 pastes, 3 copies the trimmed text, 4 clears.
    // An out-of-memory error leaves the editor open.
    if (command.getCommandType() == Command.HELP) {
      if (command.getPriority() == 2) {
        try {
          // The box serves both as the screen to return to and as the target to paste into.
          CopyTableScreen pasteScreen = new CopyTableScreen(ClipboardStore.lastIndex, this.display, this.textBox, this.textBox, null);
          this.display.setCurrent(pasteScreen);
        } catch (OutOfMemoryError e) {
        }
        return;
      }

      if (command.getPriority() == 3) {
        try {
          MainMenu.clipboard.showCopyResult(this.textBox.getString().trim(), this.display, null);
        } catch (OutOfMemoryError e) {
        }

        return;
      }

      if (command.getPriority() == 4)
        this.textBox.setString("");
    }
  }

  /**
   * Always one widget, and getIndex returns the id given to the constructor.
   */
  public final int getWidgetCount() {
    return 1;
  }

  public final int getIndex() {
    return this.id;
  }

  public final void show(PageCanvas canvas, Display display, Displayable returnScreen, int x, int y, boolean selected)
  {
    String value = this.source.getValue();

    int maxSize = 0;
    // A password constraint is edited as plain text
    if (this.constraints == TextField.PASSWORD) {
      // The change is kept in the field, so every later show also uses ANY and offers the
      // clipboard commands.
      this.constraints = TextField.ANY;
    }
    // The box asks for AppUtil.chunkSize characters, but the platform may allow fewer; a value
    // longer than getMaxSize is cut, so 300 characters against a maximum of 256 keep the first
    // 256.
    this.textBox = new TextBox(null, null, AppUtil.chunkSize, this.constraints);
    maxSize = this.textBox.getMaxSize();
    if (maxSize < value.length()) {
      value = value.substring(0, maxSize);
    }

    this.textBox.setString(value);
    this.textBox.addCommand(new Command("ОК", Command.OK, 1));
    // Copy, paste and clear are offered only for the free text, URL and e-mail constraints.
    if (this.constraints == TextField.ANY || this.constraints == TextField.URL || this.constraints == TextField.EMAILADDR) {
      this.textBox.addCommand(new Command("Копировать", Command.HELP, 3));
      this.textBox.addCommand(new Command("Вставить", Command.HELP, 2));
      this.textBox.addCommand(new Command("Очистить", Command.HELP, 4));
    }
    // Cancel is matched by its type alone, so its priority only affects where it is placed.
    this.textBox.addCommand(new Command("Отменить", Command.CANCEL, 69));
    this.textBox.setCommandListener(this);
    this.returnScreen = returnScreen;
    this.display = display;
    display.setCurrent(this.textBox);
  }
}
