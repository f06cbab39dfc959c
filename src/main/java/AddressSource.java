import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// Перелік функцій програми
public final class AddressSource extends List implements CommandListener {
	// Команди для управління
	private Command back,
					deleteItem,
					deleteAll,
					backToList,
					open,
					select = new Command("ОК", Command.OK, 1);

	// Дисплей, на якому показуються екрани
	private Display display;

	// Екран, на який треба повернутися
	private Object previous;

	// Список збережених у локальній пам'яті сторінок
	private List savedList;

	// Дані про збережені у локальній пам'яті сторінки
	private String[][] savedPages;

	// Сторінка програми
	private PageCanvas page;

	// Конструктор нашого складного класу
	public AddressSource(PageCanvas ps, Object prev, Display dis, boolean preserve) {
		super("Функции", List.IMPLICIT);

		back = new Command("Назад", Command.CANCEL, 1);

		open = new Command("ОК", Command.OK, 1);

		backToList = new Command("Назад", Command.CANCEL, 2);

		deleteItem = new Command("Удалено", Command.OK, 2);

		deleteAll = new Command("Удалить всё", Command.OK, 3);

		// Збереження параметрів
		page = ps;
		display = dis;
		previous = prev;
		// Показувати нову сторінку чи ні
		if (!preserve)
			page.setScreen(this);

		// Список функцій
		append("Подписка на RSS", null);
		append("Мобильный диск", null);
		append("Чат с друзьями", null);
		append("Локальная память", null);
		append("Буфер обмена", null);
		append("Адресная книга", null);
		append("Персональная информация", null);
		append("Удалить Cookie", null);

		// Доступні події
		addCommand(select);
		addCommand(back);
		// Слухач подій
		setCommandListener(this);
	}

	public final void commandAction(Command comm, Displayable displayable) {
		// OK, or a SCREEN command on this list, opens the highlighted function.
		if (comm == select ||
			(comm.getCommandType() == Command.SCREEN && displayable == this)) {
			// Ок
			openSelected();
		} else if (comm == back) {
			// Вихід
			System.gc();
			display.setCurrent((Displayable)previous);
		} else if (comm == backToList) {
			// Назад зі списку збережених сторінок
			page.setScreen(this);
			display.setCurrent(this);
		} else if (comm == open ||
				   (comm.getCommandType() == Command.SCREEN && displayable == savedList)) {
			try {
				int sel = savedList.getSelectedIndex();
				// The last row of the saved list is the free-space line, not a page, so it is
				// ignored.
				if (savedList.size() - 1 == sel) return;

				// Посилання на збережений файл
				int index = Integer.parseInt(savedPages[sel][0]);
				if (index > 0) {
					// Читаємо збережену сторінку
					Document doc = new Document();
					doc.loadRecord(index);
					page.applyLayout(doc);
					page.repaint();
					page.setScreen(savedList);
					display.setCurrent(page);
				}
			} catch (Exception e) {
				AppUtil.showInfoAlert(display, "Сбой:" + e.getMessage(), savedList);
			}
		} else if (comm == deleteAll) {
			// Удаление всех ранее сохраненных страниц
			Document doc = new Document();
			doc.deleteStore();
			savedPages = null;
			// After everything is deleted, only the free-space row remains.
			AppUtil.clearList(savedList);
			// Повідомити про зайняту пам'ять
			StoreManager storeMan = new StoreManager(AppUtil.regionCodes[2]);
			savedList.append("Всего места:" + storeMan.freeBytes, null);
			storeMan.close();
			// Вичищати пам'ять
			System.gc();
		} else if (comm == deleteItem) {
			// Видалений елемент з списку
			int sel = savedList.getSelectedIndex();
			if (savedList.size() - 1 == sel) return;

			// Посилання на збережений файл
			int rec = Integer.parseInt(savedPages[sel][0]);
			if (rec > 0) {
				StoreManager storeMan =
					new StoreManager(AppUtil.regionCodes[2]);
				// Delete the record
				storeMan.deleteRecord(rec);
				storeMan.close();

				// Повідомити про зайняту пам'ять
				savedList.set(savedList.size() - 1, "Всего места:" + storeMan.freeBytes, null);
				// Зняти з списку повідомлень
				savedList.delete(sel);
				// Видалити відповідне посилання в масиві посилань
				if (savedPages.length > 1) {
					// The array is rebuilt without entry sel so that rows and savedPages stay
					// aligned by index.
					String[][] newls = new String[savedPages.length - 1][2];

					int offset = 0;
					for (int count = 0; count < savedPages.length; count++) {
						if (count != sel) {
							newls[offset][0] = savedPages[count][0];
							newls[offset][1] = savedPages[count][1];
							offset ++;
						}
					}

					savedPages = newls;
				} else savedPages = null;
			}
		}
	}

	private void openSelected() {
		int sel = getSelectedIndex();
		if (sel < 0) return;

		// Назва обраного елемента
		String label = getString(sel);
		if (label.equals("Чат с друзьями")) {
			// Chat takes two selections: the first shows this screen inside the page, and a second
			// selection from it opens the chat canvas.
			if (page.currentScreen != this) {
				page.setScreen(this);
			} else {
				MainMenu.chatCanvas.previousScreen = this;
				MainMenu.chatCanvas.pendingExit = false;

				display.setCurrent(MainMenu.chatCanvas);
				return;
			}
		} else if (label.equals("Мобильный диск")) {
			// Several functions just set a single command field and reload the page form.
			KeyValue[] fields = new KeyValue[1];
			fields[0] = new KeyValue("command", "mydisk");
			page.formFields = fields;
			page.reloadForm();
			// Повернутися до сторінки
			display.setCurrent(page);
			return;
		} else if (label.equals("Подписка на RSS")) {
			KeyValue[] fields = new KeyValue[1];
			fields[0] = new KeyValue("command", "rss");
			page.formFields = fields;
			page.reloadForm();
			// Повернутися до сторінки
			display.setCurrent(page);
			return;
		} else if (label.equals("Коллекционная сетевая папка")) {
			KeyValue[] fields = new KeyValue[1];
			fields[0] = new KeyValue("command", "favo");
			page.formFields = fields;
			page.reloadForm();
			// Повернутися до сторінки
			display.setCurrent(page);
			return;
		} else if (label.equals("Буфер обмена")) {
			// Отримати вміст буфера
			display.setCurrent(
				new CopyTableScreen(ClipboardStore.deleteAllCode, display, this, null, null));
		} else if (label.equals("Адресная книга")) {
			// Перейти в адресну книгу
			AddressListScreen addrList = new AddressListScreen(display, this);
			display.setCurrent(addrList);
			return;
		} else if (label.equals("Локальная память")) {
			// Список збережених сторінок
			if (savedList == null) {
				// The saved-page list is created once and reused, and its commands are handled by
				// commandAction here.
				savedList = new List("Моя память", List.IMPLICIT);
				savedList.addCommand(open);
				savedList.addCommand(backToList);
				savedList.addCommand(deleteItem);
				savedList.addCommand(deleteAll);
				savedList.setCommandListener(this);
			}

			Document doc = new Document();
			// The rows are rebuilt from storage on each visit, with the free-space line appended
			// last.
			savedPages = doc.loadRecordList();
			AppUtil.clearList(savedList);

			for (int i = 0; i < savedPages.length; i++)
				savedList.append(savedPages[i][1], null);

			savedList.append("Всего места:" + doc.freeSpace, null);
			display.setCurrent(savedList);
			return;
		} else if (label.equals("Обновит страничку")) {
			KeyValue[] fields = new KeyValue[1];
			fields[0] = new KeyValue("command", "custom_update");
			page.formFields = fields;
			page.reloadForm();
			// Повернутися до сторінки
			display.setCurrent(page);
		} else if (label.equals("Удалить Cookie")) {
			// Команда удаления cookie
			KeyValue[] fields = new KeyValue[1];
			fields[0] = new KeyValue("command", "delck");
			page.formFields = fields;
			page.reloadForm();

			// Повернутись до сторінки
			display.setCurrent(page);
		} else if (label.equals("Персональная информация")) {
			KeyValue[] fields = new KeyValue[1];
			fields[0] = new KeyValue("command", "register");
			page.formFields = fields;
			page.reloadForm();

			// Повернутись до сторінки
			display.setCurrent(page);
		}
	}
}
