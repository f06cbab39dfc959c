/*
 * Lets the user assign a key to each of 18 actions and stores the choice in the settings record
 * under "KEY". menuItems holds one row per action: the key code as a string and the label.
 * keyCodes holds pairs of assigned and default codes in the same order, so row i of both refers to
 * the same action. loadKeys overwrites the codes from the saved string, keyPressed moves the
 * selection or assigns the pressed key to it, and saveKeys writes the codes back. The no-argument
 * constructor builds only keyCodes, giving callers the saved map without any screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class KeyBindingScreen extends Canvas implements CommandListener {
	/**
	 * Font height plus one pixel; row i is drawn at y = i * lineHeight.
	 */
	private int lineHeight;
	private int selectedIndex;
	private String[][] menuItems;
	private int itemCount;
	/**
	 * Pixels scrolled off the top, subtracted from every row's y in paint.
	 */
	private int scrollOffset;
	private Object returnScreen;
	private Display display;
	/**
	 * keyCodes[i][0] is the assigned code and keyCodes[i][1] the default. It stays null when the
	 * screen constructor is used.
	 */
	public int[][] keyCodes;
	
	public KeyBindingScreen() {
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.itemCount = 18;
		this.lineHeight = Font.getDefaultFont().getHeight() + 1;
		initKeyCodes();
		// menuItems is still null here, so loadKeys only fills keyCodes.
		loadKeys();
	}
	
	public KeyBindingScreen(Display display, Object returnScreen) {
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.itemCount = 18;
		this.lineHeight = Font.getDefaultFont().getHeight() + 1;
		this.setFullScreenMode(false);
		this.display = display;
		this.returnScreen = returnScreen;
		this.addCommand(new Command("Сохранить", javax.microedition.lcdui.Command.OK, 1));
		this.addCommand(new Command("Возобновить", javax.microedition.lcdui.Command.HELP, 1));
		this.addCommand(new Command("Назад", javax.microedition.lcdui.Command.OK, 2));
		this.setCommandListener(this);
		initMenu();
		// keyCodes is null here, so loadKeys only overwrites menuItems.
		loadKeys();
	}
	
	public final void commandAction(final Command c, final Displayable d) {
        if (c.getCommandType() == javax.microedition.lcdui.Command.OK) {
            // Save and Back are both OK commands, told apart only by priority: 1 saves, and any
            // other priority returns without saving.
            if (c.getPriority() == 1) {
				saveKeys();
				if (!(this.returnScreen instanceof SettingsForm)) {
					// keyCodes is rebuilt with the defaults in the second column. The first column
					// then takes the edited codes, and the array is handed to the returning
					// canvas.
					initKeyCodes();
					for (int i = 0; i < this.menuItems.length; ++i) {
						this.keyCodes[i][0] = Integer.parseInt(this.menuItems[i][0]);
					}
					((PageCanvas)this.returnScreen).keyMap = this.keyCodes;
				}
				else {
					((SettingsForm)this.returnScreen).reinitBrowser();
				}
				AppUtil.showInfoAlert(this.display, "Сохранено!", (Displayable)this.returnScreen);
            }
            else {
				this.display.setCurrent((Displayable)this.returnScreen);
			}
		}
        else if (c.getCommandType() == javax.microedition.lcdui.Command.HELP) {
				// Restores the default layout on screen only; nothing is stored until Save.
				initMenu();
				repaint();
        }
	}
	
	private void initMenu() {
		// Codes from -1001 to -1006 are pseudo keys without a physical key assigned yet
		this.menuItems = new String[][] { 
				{ String.valueOf(Canvas.KEY_NUM0), "Меню" }, 
				{ String.valueOf(Canvas.KEY_NUM1), "Запуск/слежение" },
				{ String.valueOf(Canvas.KEY_NUM2), "Вверх" }, 
				{ String.valueOf(Canvas.KEY_NUM3), "СМС" },
				{ String.valueOf(Canvas.KEY_NUM4), "На странице" }, 
				{ String.valueOf(Canvas.KEY_NUM5), "Подтверждено" }, 
				{ String.valueOf(Canvas.KEY_NUM6), "Следующие страницы" }, 
				{ String.valueOf(Canvas.KEY_NUM7), "Отступить" },
				{ String.valueOf(Canvas.KEY_NUM8), "Вниз" }, 
				{ String.valueOf(Canvas.KEY_NUM9), "Дополнительно" }, 
				{ String.valueOf(Canvas.KEY_POUND), "IM" }, 
				{ String.valueOf(Canvas.KEY_STAR), "Установить" }, 
				{ "-1001", "На слайде" },
				{ "-1002", "Спад" }, 
				{ "-1003", "Since the losers" },
				{ "-1004", "Во весь экран" }, 
				{ "-1005", "Время" }, 
				{ "-1006", "Стоп" } };
	}
	
	/**
	 * Returns the last row whose code matches v, or -1 if none does.
	 */
	private int indexOfKey(final int v) {
		int index = -1;
		for (int i = 0; i < this.menuItems.length; ++i) {
			if (String.valueOf(v).equals(this.menuItems[i][0])) {
				index = i;
			}
		}
		return index;
	}
	
	private void loadKeys() {
		final StoreManager settings = new StoreManager(AppUtil.regionCodes[0]);
		String keys = settings.readString("KEY");
		settings.close();
		// Stored as "|code|code|..." in menu order
		if (keys != null && keys.indexOf("|") > -1) {
			// Example: "|48|49" first cuts to "48|49" and takes "48" for row 0. It then cuts to
			// "49", finds no further bar, takes "49" for row 1 and ends the loop.
			int index = 0;
			int position;
			do {
				position = keys.indexOf("|");
				if (position > -1) {
					keys = keys.substring(position + 1);
					position = keys.indexOf("|");
					String key;
					if (position > -1) {
						key = keys.substring(0, position);
					}
					else {
						key = keys;
					}
					if (this.menuItems != null) {
						this.menuItems[index][0] = key;
					}
					if (this.keyCodes != null) {
						this.keyCodes[index][0] = Integer.parseInt(key);
					}
				}
				// The loop stops after itemCount entries, even if the string holds more.
				++index;
			} while (position > -1 && index < this.itemCount);
		}
	}
	
	public final void keyPressed(int keyCode) {
		int action = keyCode;
		// Non-positive codes are mapped to game actions; positive codes are compared as they are.
		if (keyCode <= 0) {
			action = this.getGameAction(keyCode);
		}
		if (action == Canvas.DOWN) {
			++this.selectedIndex;
			if (this.selectedIndex > this.itemCount - 1) {
				this.selectedIndex = 0;
			}
			this.clampScroll();
			this.repaint();
			return;
		}
		if (action == Canvas.UP) {
			--this.selectedIndex;
			if (this.selectedIndex < 0) {
				this.selectedIndex = this.itemCount - 1;
			}
			this.clampScroll();
			this.repaint();
			return;
		}
		// Only positive codes can be assigned, so the pseudo codes -1001 to -1006 can be replaced
		// but never entered by pressing a key.
		if (keyCode > 0) {
			// Swap with the item that already uses this key
			final int index = this.indexOfKey(keyCode);
			// Example: rows 0 and 2 hold 48 and 50. With row 0 selected, pressing 50 gives row 2
			// the code 48 and row 0 the code 50.
			if (index >= 0) {
				this.menuItems[index][0] = this.menuItems[this.selectedIndex][0];
			}
			this.menuItems[this.selectedIndex][0] = String.valueOf(keyCode);
			this.repaint();
		}
	}
	
	public final void paint(final Graphics g) {
		this.setFullScreenMode(false);
		// setColor takes 0xRRGGBB values: a white background, then a highlight for the selected
		// row, then blue text.
		g.setColor(16777215);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		if (this.menuItems == null) {
			return;
		}
		for (int rowY, i = 0; i < this.menuItems.length; ++i) {
			rowY = i * this.lineHeight;
			// Rows whose top lies below the visible area are skipped. Rows above it are still
			// drawn, at negative y.
			if (rowY - 1 < this.scrollOffset + this.getHeight()) {
				if (i == this.selectedIndex) {
					g.setColor(16744548);
					g.fillRect(0, rowY - 1 - this.scrollOffset, this.getWidth(), this.lineHeight + 1);
				}
				g.setColor(255);
				String keyStr;
				// Codes between -1062 and -1001 show no key name, which covers the pseudo codes of
				// unassigned actions.
				if (Integer.parseInt(this.menuItems[i][0]) < -1000 && Integer.parseInt(this.menuItems[i][0]) > -1063) {
					keyStr = "";
				}
				else {
					keyStr = this.getKeyName(Integer.parseInt(this.menuItems[i][0]));
					if (Integer.parseInt(this.menuItems[i][0]) == Canvas.KEY_POUND) {
						keyStr = "#";
					}
					else if (Integer.parseInt(this.menuItems[i][0]) == Canvas.KEY_STAR) {
						keyStr = "*";
					}
				}
				g.drawString(this.menuItems[i][1] + "=>" + keyStr, 2, rowY - this.scrollOffset, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	private void saveKeys() {
		String keys = "";
		for (int i = 0; i < this.menuItems.length; ++i) {
			// Example: the default layout saves as "|48|49|...|35|42|-1001|...|-1006", the order
			// loadKeys reads back.
			keys = keys + "|" + this.menuItems[i][0];
		}
		final StoreManager settings = new StoreManager(AppUtil.regionCodes[0]);
		settings.putString("KEY", keys);
		settings.close();
	}
	
	private void initKeyCodes() {
		this.keyCodes = new int[][] { { Canvas.KEY_NUM0, Canvas.KEY_NUM0 }, 
				{ Canvas.KEY_NUM1, Canvas.KEY_NUM1 }, 
				{ Canvas.KEY_NUM2, Canvas.KEY_NUM2 }, 
				{ Canvas.KEY_NUM3, Canvas.KEY_NUM3 }, 
				{ Canvas.KEY_NUM4, Canvas.KEY_NUM4 }, 
				{ Canvas.KEY_NUM5, Canvas.KEY_NUM5 }, 
				{ Canvas.KEY_NUM6, Canvas.KEY_NUM6 }, 
				{ Canvas.KEY_NUM7, Canvas.KEY_NUM7 }, 
				{ Canvas.KEY_NUM8, Canvas.KEY_NUM8 }, 
				{ Canvas.KEY_NUM9, Canvas.KEY_NUM9 },
				{ Canvas.KEY_POUND, Canvas.KEY_POUND }, 
				{ Canvas.KEY_STAR, Canvas.KEY_STAR }, 
				{ -1001, -1001 }, 
				{ -1002, -1002 }, 
				{ -1003, -1003 }, 
				{ -1004, -1004 }, 
				{ -1005, -1005 }, 
				{ -1006, -1006 } };
	}
	
	private void clampScroll() {
		// A selected row above the view is scrolled to the top.
		if (this.selectedIndex * this.lineHeight < this.scrollOffset) {
			this.scrollOffset = this.selectedIndex * this.lineHeight;
		}
		// A row that overflows the bottom is also moved to the top. With lineHeight 15 and height
		// 100, selecting row 7 gives 120 > 100, so scrollOffset becomes 105.
		if (this.selectedIndex * this.lineHeight + this.lineHeight > this.getHeight() + this.scrollOffset) {
			this.scrollOffset = this.selectedIndex * this.lineHeight;
		}
	}
}
