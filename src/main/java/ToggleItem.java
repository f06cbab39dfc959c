import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Клас, що малює чекбокси та радіобатони
public final class ToggleItem extends BaseItem {
	// Посилання на об'єкт налаштувань
	private Setting setting;

	// Індекс у масиві елементів
	private int index;

	/**
	 * The index points into the items vector passed to paint.
	 */
	public ToggleItem(Setting set, int idx) {
		setting = set;
		index = idx;
	}

	// Малюємо чекбокси та радіобатони
	public final void paint(OffsetGraphics g, Vector items, boolean selected) {
		try {
			g.setStrokeStyle(Graphics.SOLID);
			Widget comp = (Widget)items.elementAt(index);

			// Відступ для чекбоксів
			int dx = 0;
			// Widgets taller than 10 px get a 2 px inset on every side, so the cross and the box
			// sit inside the widget. Smaller widgets use the full rectangle.
			if (comp.getHeight() > 10)
				dx = 2;

			// Хрестик для відміченого чекбокса
			if (setting instanceof CheckBox && setting.isUsable()) {
				g.setColor(0x000000);
				g.drawLine(comp.x + dx, comp.y + dx,
					       comp.x + comp.getWidth() - dx, comp.y + comp.getHeight() - dx);
				g.drawLine(comp.x + dx, comp.y + comp.getHeight() - dx,
					       comp.x + comp.getWidth() - dx, comp.y + dx);
			}

			// Радіобатони
			if (setting instanceof RadioButton) {
				// The circle diameter is capped at 10 px and shrinks to the widget height when
				// that is 10 or less. The offset (height - big) / 2 centres it; for example, a
				// height of 14 gives an offset of 2.
				int big = 10;

				// Розмір кружечка
				if (comp.getHeight() <= 10)
					big = comp.getHeight();

				g.setColor(0xffffff);
				g.fillArc(comp.x + (comp.getHeight() - big) / 2,
						  comp.y + (comp.getHeight() - big) / 2 + 1, big, big, 0, 360);

				g.setColor(0x000000);
				// The upper-left half of the ring is black and the lower-right half is grey. The
				// arcs start at 50 and 230 degrees and span 180 each, which gives a sunken look.
				g.drawArc(comp.x + (comp.getHeight() - big) / 2,
						  comp.y + (comp.getHeight() - big) / 2 + 1, big, big, 50, 180);

				g.setColor(0x808080);
				g.drawArc(comp.x + (comp.getHeight() - big) / 2,
						  comp.y + (comp.getHeight() - big) / 2 + 1, big, big, 230, 180);

				// Внутрішній кружечок
				if (setting.isUsable()) {
					g.setColor(0x000000);
					// The inner dot is 6 px wide, centred with the offset (height - 7) / 2, and is
					// drawn only while the button is on.
					g.fillArc(comp.x + (comp.getHeight() - 7) / 2,
							  comp.y + (comp.getHeight() - 7) / 2 + 1, 6, 6, 0, 360);
				}
			}

			// Пунктирний прямокутник для виділеного елемента
			if (selected)
				g.setStrokeStyle(Graphics.DOTTED);

			// Малюємо прямокутник для виділеного елемента або чекбокса
			if ((setting instanceof CheckBox) || selected) {
				g.setColor(0x000000);
				g.drawRect(comp.x + dx, comp.y + dx,
					       comp.getWidth() - 2 * dx, comp.getHeight() - 2 * dx);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// An index outside the items vector is only logged, and the rest of the drawing is
			// skipped.
			e.printStackTrace();
		}
	}

	// Повертає кількість віджетів елемента
	public final int getWidgetCount() { return 1; }

	public final int getIndex() {
		return index;
	}

	// Реагуємо на вибір користувача
	public final void show(PageCanvas page, Display display, Displayable previous, int item, int offset, boolean hit) {
		// Для чекбоксів і радіобатонів
		if (setting instanceof CheckBox) {
			((CheckBox)setting).setChecked(!setting.isUsable());
		} else {
			((RadioButton)setting).setEnabled(true);
		}
	}
}
