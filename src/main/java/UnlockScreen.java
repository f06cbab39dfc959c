/*
 * Lock screen that shows a prompt and returns to returnScreen when the 1 key is followed by the
 * star key, or on any pointer press.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class UnlockScreen extends Canvas {
   private Display display;
   private Object returnScreen;
   /**
    * Only KEY_NUM1 arms the star key; any key other than 1 or star disarms it.
    */
   private int pressedKey = -1;

   public UnlockScreen(Display display, Object returnScreen) {
      this.display = display;
      this.returnScreen = returnScreen;
   }

   // unlocks when '1' is followed by '*'
   @Override
public final void keyPressed(int keyCode) {
      if (keyCode == Canvas.KEY_NUM1) {
         this.pressedKey = Canvas.KEY_NUM1;
      } else if (keyCode == Canvas.KEY_STAR) {
         if (this.pressedKey == Canvas.KEY_NUM1) {
            this.display.setCurrent((Displayable)this.returnScreen);
         }
      } else {
         this.pressedKey = -1;
      }

   }

   @Override
public final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(16777215);
      g.drawString("Нажмите 1 и * для разблокировки", 1, 1, Graphics.TOP | Graphics.LEFT);
      g.drawString("Переведено Nomad", 1, 30, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * A touch unlocks at once, with no key sequence.
    */
   @Override
public final void pointerPressed(int x, int y) {
      this.display.setCurrent((Displayable)this.returnScreen);
   }
}
