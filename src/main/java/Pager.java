import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Клас, що відображає панель для перемикання кнопок
public final class Pager extends BaseComponent {
	// Координати, розмір
	public int x, y, width, height;

	// Шрифт
	public Font font;

	// Індекс виділеної кнопки
	public int selected = 0;

	// Кількість кнопок, що вміщаються на панелі
	public int visibleCount;

	// Стан фокусу (1 - фокус на панелі)
	public int focused;

	// Висота кнопки
	private int itemHeight;

	private Image baseImage;

	// Перша частина малюнку, що показується замість кнопок, які не вмістилися
	private Image firstImage;

	// Ширина першої частини малюнку
	private int firstWidth = 6;

	private Vector images;

	// Мапа для відповідності індексу та вузлу форми
	private Hashtable nodeMap;

	// Координата по х на екрані
	private int itemX;

	// Ширина відведена для картки
	private int slotWidth;

	private Vector hitAreas;

	// Сторінка, на якій розташована панель
	private PageCanvas page;

	/**
	 * The button height comes from the base image height, or is 14 when there is no image.
	 */
	public Pager(int x, int y, int width, int height, PageCanvas page, Image base) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.page = page;
		baseImage = base;
		int imageWidth = 8;
		if (base != null) {
			itemHeight = base.getHeight();
			imageWidth = base.getWidth();
		} else {
			itemHeight = 7 + 7;
		}
		images = new Vector();
		int border = 1 + 1 + 8;
		// If the strip width is 8 plus a whole multiple of the button height, the first part is 8
		// px wide and the border is 14; otherwise they are 6 and 10. For example, a height of 14
		// and a width of 50 gives 42 / 14 * 14 + 8 = 50, so the width is 8.
		if ((imageWidth - 8) / itemHeight * itemHeight + 8 == imageWidth) {
			firstWidth = 8;
			border = 14;
		}
		// For example, a width of 80, a border of 14 and a height of 14 gives 66 / 14 + 1 = 5
		// visible buttons.
		visibleCount = (this.width - border) / itemHeight + 1;
		slotWidth = itemHeight + firstWidth;
	}

	// Нарізантя малюнку на окремі прямокутні частини
	private void splitImage(Image all) {
		// Початок координат обрізки
		int startX = 0;
		images = new Vector();
		int firstItemWidth = firstWidth;
		nodeMap = new Hashtable();

		if (all != null) {
			// Почнемо нарізати
			for (int count = 0; count < (all.getWidth() - firstWidth) / itemHeight + 1; count++) {
				if (count != 0) firstItemWidth = itemHeight;

				Image part = Image.createImage(all, startX, 0, firstItemWidth, itemHeight, 0);

				startX += firstItemWidth;

				// Зберегти перше положення для скролінга
				if (count == 0) {
					firstImage = part;
				} else if (part != null) {
					// Зберегти посилання на елемент
					TreeNode node = MainMenu.loader.getItemByIndex(count - 1);
					if (node != null)
						nodeMap.put(new Integer(count - 1), node);
					images.addElement(part);
				}
			}
		}
		all = null;
	}

	public void paint(Graphics g) {
		g.setFont(font);
		hitAreas = new Vector();
		g.setClip(x, y, width, height);

		// Малюємо лінію
		g.setColor(0x666666);
		g.drawLine(x + 2, y + 3,
			       x + 2, y + height - 4);

		// Тіні
		g.setColor(0xebebeb);
		g.drawLine(x + 1, y + 3,
			       x + 1, y + height - 4);

		// Позиція наступної кнопки по х
		int idx = x + 3;

		// Елементи, що відображуться
		itemX = idx;

		// Малюємо тільки видимі кнопки
		for (int count = 0; count < images.size(); count++) {
			// Позиція поточної кнопки
			itemX = idx;
			Image curr;

			// Для останньої видимої покажемо перший елемент
			if (visibleCount - 1 == count && images.size() > visibleCount) {
				curr = firstImage;
				count = images.size();
			} else {
				// Інакше тут показуємо елемент
				curr = (Image)images.elementAt(count);
			}

			if (curr != null) {
				g.setClip(itemX, y, width, height);
				g.drawImage(curr, itemX, y + (height - curr.getHeight())/2 + 1, g.TOP | g.LEFT);

				// Виділений елемент
				if (count == selected && focused == 1) {
					g.setColor(0x000000);
					g.setStrokeStyle(g.DOTTED);
					g.drawRect(itemX, y + (height - curr.getHeight())/2,
							   curr.getWidth(), curr.getHeight());
					g.setStrokeStyle(g.SOLID);

					try {
						// Виведення назви виділеного елемента над панеллю
						int off = y - font.getHeight() - 2;

						// A missing node throws here and the catch below skips the label.
						String msg = ((TreeNode)nodeMap.get(new Integer(selected))).text;

						// Для пункту меню показуємо «Назад»
						if (msg.equals("Меню"))
							msg = "Назад";

						int msgWidth = font.stringWidth(msg) + 2;

						// Затінений прямокутник з заголовним
						g.setClip(itemX, off - 1, msgWidth + 3, font.getHeight() + 5);
						g.setColor(0xffff80);
						g.fillRect(itemX, off - 1, msgWidth, font.getHeight() + 2);
						
						// Повідомлення
						g.setColor(0x000000);
						g.drawString(msg, itemX + 1, off,
									 Graphics.TOP | Graphics.LEFT);
						g.drawRect(itemX, off, msgWidth, font.getHeight());
					} catch (Exception e) {
					}
				}

				idx += curr.getWidth();
			}
		}

		// The pop-up list is drawn only when the focused selection lies among the buttons that did
		// not fit.
		if (selected >= visibleCount - 1 && images.size() > visibleCount &&
			focused == 1) {
			// Малюємо майбутню панель
			// Внутрішній прямокутник виділеного пункта
			g.setColor(0x000000);
			g.drawRect(itemX, y + 2, idx - itemX, itemHeight);

			int pnlX = itemX;
			int pnlY = 1;

			// The pop-up is one row per hidden button plus one. It is anchored to the bottom of
			// the view when that fits, otherwise its top is at 1.
			if ((images.size() - visibleCount + 1) * itemHeight <
				page.viewHeight - 1)
				pnlY = page.viewHeight - 1 - (images.size() - visibleCount + 1) * itemHeight;

			g.setClip(pnlX - 1, pnlY - 1, slotWidth + 2,
					  page.viewHeight - pnlY + 2);

			// Тло плашки
			g.setColor(0xc0c0c0);
			g.fillRect(pnlX - 1, pnlY - 1,
					   slotWidth,
					   page.viewHeight - pnlY + 1);

			// Рама плашки
			g.setColor(0xffffff);
			g.drawRect(pnlX, pnlY, slotWidth - 3,
					   page.viewHeight - pnlY - 1);

			// Позиція першого малюнку, що буде на екрані
			pnlX ++;
			pnlY ++;

			int first = 0;
			// The leading hidden buttons are skipped until the selected one fits inside the
			// pop-up.
			for (int count = 0; count <= selected - visibleCount; count++) {
				if ((selected - visibleCount + 2 - count) *
					itemHeight <= page.viewHeight - pnlY) {
					first = count;
					break;
				}
			}

			for (int count = visibleCount - 1 + first; count < images.size(); count ++) {
				Image curr = (Image)images.elementAt(count);

				if (curr != null) {
					// Малюємо поточний елемент на плашці
					g.setClip(pnlX, pnlY, curr.getWidth() + 1, curr.getHeight() + 1);
					g.drawImage(curr, pnlX, pnlY, g.TOP | g.LEFT);

					// Зберегти положення кнопок
					HitArea locator = new HitArea(pnlX, pnlY,
										curr.getHeight() + 1, slotWidth, count);

					hitAreas.addElement(locator);

					if (count == selected && focused == 1) {
						// Виділена кнопка
						g.setColor(0x000000);
						g.setStrokeStyle(g.DOTTED);
						g.drawRect(pnlX, pnlY, curr.getWidth(), curr.getHeight());
						g.setStrokeStyle(g.SOLID);

						// Назва компоненту
						try {
							int off = pnlY;

							// Повідомлення
							String msg = ((TreeNode)nodeMap.get(new Integer(selected))).text;

							// Для пункту меню показуємо «Назад»
							if (msg.equals("Меню"))
								msg = "Назад";

							int msgWidth = font.stringWidth(msg) + 2;

							int coffX = pnlX + curr.getWidth();

							// The label is shifted left so it does not run past the right edge of
							// the page.
							if (coffX + msgWidth> page.getWidth())
								coffX = page.getWidth() - msgWidth;

							// Затінений прямокутник з заголовним
							g.setClip(coffX, off - 1, msgWidth + 2, font.getHeight() + 5);
							g.setColor(0xffff80);
							g.fillRect(coffX, off - 1, msgWidth, font.getHeight() + 2);
							g.setColor(0x000000);
							g.drawString(msg,
										 coffX + 1, off,
										 g.TOP | g.LEFT);
							g.drawRect(coffX, off, msgWidth, font.getHeight());
						} catch (Exception e) {
						}
					}

					pnlY += itemHeight;

					// Якщо малюнок такого розміру не поміщається на панель
					if (pnlY + itemHeight > page.viewHeight) {
						break;
					}
				}
			}
		}
	}

	// Повертає поточний вибраний елемент
	public TreeNode currentNode() {
		return (TreeNode)nodeMap.get(new Integer(selected));
	}

	// Повертає об'єкт останній елемент, на який вказали пальцем
	public TreeNode nodeAt(int cx, int cy) {
		if ((cx >= x && 
			 cx <= x + width &&
			 cy >= y)) {
			// The slot is the tap offset from the left edge divided by the button height.
			int idx = (cx - x) / itemHeight;

			// Чи вірно вказано на канал
			if (idx >= visibleCount - 1 &&
				images.size() > visibleCount) {
				// A tap on the overflow slot returns an empty placeholder node and leaves the
				// selection unchanged.
				return new TreeNode(null, 0, 0, null, null);
			} else if (idx < images.size()) {
				// Обрати цей елемент
				selected = idx;
				return currentNode();
			}
			return null;
		} else if (selected >= visibleCount - 1 &&
				   images.size() > visibleCount &&
				   hitAreas != null) {
			// Вказали в панель
			for (int count = 0; count < hitAreas.size(); count++) {
				HitArea loc = (HitArea)hitAreas.elementAt(count);
				if (cx >= loc.x &&
					cx < loc.x + loc.width &&
					cy >= loc.y &&
					cy < loc.y + loc.height)
				{
					selected = loc.index;
					return currentNode();
				}
			}
			return null;
		} else return null;
	}

	public int nextIndex() {
		int sel = selected + 1;
		// This returns -1 past the last button. previousIndex likewise returns -1 before the
		// first.
		if (sel >= images.size()) return -1;
		return sel;
	}

	public int size() { return images.size(); }

	public int previousIndex() {
		return selected - 1;
	}

	// Перейти на елемент вперед
	public void advance() {
		// Moving forward past the end wraps to 0.
		selected ++;
		if (selected >= images.size()) {
			// На початок списку
			selected = 0;
		}
	}

	// Переміщає елементи відповідно до масиву-карти
	public void reorder(int[][] map) {
		// Зробити нарізку з бази
		splitImage(baseImage);
		// Неприпустима карта
		if ((map == null) || (baseImage == null) || map.length > images.size())
			return;

		// The parts were just re-cut from the base image, so map always applies to the original
		// order. Map entries are 1-based: map[i][0] = 3 places original part 2 at position i.
		Vector newImages = new Vector();
		Hashtable newNodeMap = new Hashtable();

		for (int count = 0; count < map.length; count++) {
			// Копіюємо зовнішній вигляд у відповідності до
			// порядку в map
			int idx = map[count][0] - 1;

			TreeNode node = (TreeNode)nodeMap.get(new Integer(idx));
			if (node != null) {
				newNodeMap.put(new Integer(count), node);
			}
			newImages.addElement(images.elementAt(idx));
		}

		images = newImages;
		nodeMap = newNodeMap;
	}

	// Повернутися на елемент назад
	public void retreat() {
		selected--;
		if (selected < 0) {
			// На кінець списку
			selected = images.size() - 1;
		}
	}
}
