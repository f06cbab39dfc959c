/*
 * Lists clipboard entries of one kind for pasting, previewing and deleting. Picking a kind-0 entry
 * appends its text to the target TextBox or TextField, clipped to the target's maximum size;
 * picking a kind-1 entry stores its bytes Base64-encoded after "img|" in the Setting. Paste, back
 * and delete-all call MainMenu.clipboard.release(); paste and back then show returnScreen.
 * Previews open images in PageImagePreview and text in a TextBox with its own back command.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class CopyTableScreen extends List implements CommandListener {
   private Command okCommand;
   private Command backCommand;
   private Command deleteCommand;
   private Command deleteAllCommand;
   private Display display;
   private Object returnScreen;
   private TextBox textBox;
   /**
    * Receives pasted text; when it is null the OK command is not added and selecting an item does
    * not paste.
    */
   private Object target;
   /**
    * Entry kind given to fillList and deleteRecords; the paste branch treats 0 as text and 1 as
    * image bytes.
    */
   private int mode;
   private Setting sink;
   private Command backFromTextCommand;
   private Command checkCommand;

   public CopyTableScreen(int sel, Display disp, Object returnTo, Object tgt, Setting setting) {
      super("Таблица копирования", List.IMPLICIT);
      this.okCommand = new Command("ОК", Command.OK, 1);
      this.backCommand = new Command("Назад", Command.CANCEL, 2);
      this.checkCommand = new Command("Проверка", Command.OK, 2);
      this.deleteCommand = new Command("Удалить", Command.OK, 2);
      this.deleteAllCommand = new Command("Удалить всё", Command.OK, 2);
      this.textBox = new TextBox("Копировать текст", "", AppUtil.chunkSize, TextField.ANY);
      this.backFromTextCommand = new Command("Назад", Command.CANCEL, 3);
      this.sink = setting;
      this.mode = sel;
      this.display = disp;
      this.returnScreen = returnTo;
      this.target = tgt;
      this.addCommand(this.backCommand);
      if (this.target != null) {
         this.addCommand(this.okCommand);
      }

      this.addCommand(this.checkCommand);
      this.addCommand(this.deleteCommand);
      this.addCommand(this.deleteAllCommand);
      // List positions are used as record indices by readEntry and deleteRecord below.
      MainMenu.clipboard.fillList(sel, this, true);
      this.textBox.addCommand(this.backFromTextCommand);
      this.textBox.setCommandListener(this);
      this.setCommandListener(this);
   }

   @Override
public final void commandAction(Command c, Displayable d) {
      // OK pastes, and so does the list's implicit select command, whose type is SCREEN, when a
      // target exists.
      if (c != this.okCommand && (c.getCommandType() != Command.SCREEN || this.target == null)) {
         if (c == this.backCommand) {
            MainMenu.clipboard.release();
            this.display.setCurrent((Displayable)this.returnScreen);
         } else {
            int selected;
            if (c == this.deleteCommand) {
               if ((selected = this.getSelectedIndex()) >= 0) {
                  MainMenu.clipboard.deleteRecord(selected);
                  // The same index is removed from the store and from the list, so later
                  // selections still match records.
                  this.delete(selected);
                  MainMenu.clipboard.fillList(this.mode, null, true);
               }
            } else if (c == this.deleteAllCommand) {
               MainMenu.clipboard.deleteRecords(this.mode);
               AppUtil.clearList(this);
               MainMenu.clipboard.release();
            } else if (c != this.checkCommand && (c.getCommandType() != Command.SCREEN || this.mode != ClipboardStore.deleteAllCode)) {
               if (c == this.backFromTextCommand) {
                  this.display.setCurrent(this);
                  System.gc();
               }
            } else if ((selected = this.getSelectedIndex()) >= 0) {
               Object obj;
               if ((obj = MainMenu.clipboard.readEntry(selected, 0)) == null) {
                  return;
               }

               if (obj instanceof Image) {
                  new PageImagePreview(this.display, this, (Image)obj);
               } else if (obj instanceof String) {
                  this.textBox.setString((String)obj);
                  this.display.setCurrent(this.textBox);
               }

               return;
            }
         }
      } else {
          int selected;
         if ((selected = this.getSelectedIndex()) >= 0 && this.mode == 0) {
             String text;
            if ((text = (String)MainMenu.clipboard.readEntry(selected, 0)) != null) {
               try {
                   StringBuffer buffer;
                  (buffer = new StringBuffer()).append(this.target instanceof TextBox ? ((TextBox)this.target).getString() : ((TextField)this.target).getString());
                  buffer.append(text);
                  if (this.target instanceof TextBox) {
                     if (buffer.length() > ((TextBox)this.target).getMaxSize()) {
                        buffer.setLength(((TextBox)this.target).getMaxSize());
                     }

                     ((TextBox)this.target).setString(buffer.toString());
                  } else if (this.target instanceof TextField) {
                     if (buffer.length() > ((TextField)this.target).getMaxSize()) {
                        buffer.setLength(((TextField)this.target).getMaxSize());
                     }

                     ((TextField)this.target).setString(buffer.toString());
                  }
               } catch (Exception ignored) {
               }
            }
         } else if (selected >= 0 && this.mode == 1 && this.sink != null) {
             byte[] bytes;
            if ((bytes = (byte[])MainMenu.clipboard.readEntry(selected, 1)) != null && bytes.length > 0) {
                // The sink is also cast to Section to set its caption.
                String encoded = Base64.encode(bytes, 0, bytes.length);
               this.sink.setValue("img|" + encoded);
               ((Section)this.sink).caption = "Картинки";
            }
         }

         MainMenu.clipboard.release();
         this.display.setCurrent((Displayable)this.returnScreen);
      }

   }
}
