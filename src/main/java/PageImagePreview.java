import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

// Клас, що виводить сам малюнок, керує збільшенням та зменшенням
// малюнку
public final class PageImagePreview implements CommandListener {
	private Command back = new Command("Назад", Command.OK, 3);

	// Зменшення масштабу
	private Command zoomOut;

	// Збільшення масштабу
	private Command zoomIn = new Command("Усиление", Command.OK, 1);

	private Display disp;

	private Object prevItem;

	private PageCanvas pe;

	// Малюнок, що відображається
	private Image scaled,
				  img;

	// Масштаб малюнку
	private int scale = 1;

	public PageImagePreview(Display display, Object prev, Image image) {
		zoomOut = new Command("Узкий", Command.OK, 2);
		disp = display;
		prevItem = prev;
		img = image;

		// Створити сторінку для показу малюнку
		pe = new PageCanvas(display);
		pe.initDisplay();
		pe.setAutoHideToolbar(true);
		pe.statusText = "d";
		pe.fullScreen = false;
		pe.setCommandListener(this);

		// Додати команди на панель
		pe.addCommand(back);
		pe.addCommand(zoomOut);
		pe.addCommand(zoomIn);

		// Заблокувати клавіатуру
		pe.shortcutsEnabled = false;
		pe.wideLayout = true;

		// Додати спеціальний елемент
		if (pe.imageMap == null) {
			pe.imageMap = new Hashtable();
			// Встановити розміри сторінки відповідно до розміру малюнку
			pe.contentHeight = image.getHeight();
			pe.scrollWidth = image.getWidth();
			pe.items = new Vector();
			// Додати елемент, обов'язковий для портянки
			ImageItem e = new ImageItem(pe.imageMap, "1", 0, 0,
										image.getWidth(), image.getHeight());
			pe.items.addElement(e);
		}
		pe.imageMap.put("1", image);
		// Перемалювати портянку
		pe.repaint();
		// Відобразити компонент
		disp.setCurrent(pe);
	}

	public void commandAction(Command comm, Displayable disp) {
		if (comm == back) {		
			this.disp.setCurrent((Displayable)prevItem);
			// References are dropped so the images can be collected.
			pe = null;
			img = null;
			scaled = null;
			System.gc();
		} else if (comm == zoomIn) {
			if (img != null) {
				// Збільшення масштабу
				scale ++;
				// The scale stays within 1 to 5. The target size is the original size times the
				// scale; for example, 100x80 at scale 3 gives 300x240.
				if (scale > 5) scale = 5;

				ImageScaler scaler = new ImageScaler();
				scaled =
					scaler.scaleImage(img,
									  img.getWidth() * scale, img.getHeight() * scale, 0);
				// Встановити позиція скролінгу до мінімальних величин
				pe.setScroll(0, 0);
				// Зафіксувати розмір малюнку
				pe.scrollWidth = scaled.getWidth();
				pe.contentHeight = scaled.getHeight();
				// Перезалити малюнок
				pe.imageMap.put("1", scaled);
				// Перемалювати
				pe.repaint();
			}
		} else if (comm == zoomOut) {
			if (img != null) {
				// Зменшення масштабу
				scale --;
				// The scale never goes below 1, which is the original size.
				if (scale < 1) scale = 1;

				ImageScaler scaler = new ImageScaler();
				scaled =
					scaler.scaleImage(img,
									  img.getWidth() * scale, img.getHeight() * scale, 0);

				// Встановити позиція скролінгу до мінімальних величин
				pe.setScroll(0, 0);
				// Зафіксувати розмір малюнку
				pe.scrollWidth = scaled.getWidth();
				pe.contentHeight = scaled.getHeight();
				// Перезалити малюнок
				pe.imageMap.put("1", scaled);
				// Перемалювати
				pe.repaint();
			}
		}
	}
}
