/*
 * Browsable tree of recommended sites built from a serialized string in a record store, shown as
 * nested Lists. loadItems splits and parses entries into items sorted by order, and the dots in
 * each entry's url set its tree level. The screen keeps a stack of Lists, one per level, with
 * depth and path naming the current branch; fillList and findItemIndex filter items by level and
 * path so list positions map back to items. Picking a leaf sends its url as the form field command
 * through the PageCanvas, or first asks for a keyword in an input form.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class RecommendScreen extends List implements CommandListener {
	/**
	 * Lists from root to current level; element depth-1 is the one on screen, so pushes and pops
	 * go with changes to depth.
	 */
	private Vector listStack;
	private Display display;
	private Object previous;
	private Item[] items;
	private int selectedIndex;
	private int depth;
	/**
	 * Url of the open branch, empty at the root; children are entries whose url contains path
	 * followed by a dot.
	 */
	private String path;
	private PageCanvas browser;
	private Command cmdBack;
	private Command cmdUp;
	private Command cmdOk;
	private Command cmdCancel;
	private Command cmdQuestions;
	private Command cmdCopy;
	private Command cmdLinks;
	private TextField input;
	private Form form;
	
	public RecommendScreen(PageCanvas pageViewer, Object backScreen, Display disp)
	{
		super("Рекомендовать сайт", List.IMPLICIT);
		cmdBack = new Command("Назад", Command.CANCEL, 3);
		cmdUp = new Command("Вверх", Command.CANCEL, 2);
		cmdOk = new Command("ОК", Command.OK, 1);
		depth = 1;
		cmdQuestions = new Command("Вопросы", Command.OK, 1);
		cmdCancel = new Command("Отменить", Command.CANCEL, 2);
		cmdCopy = new Command("Копировать", Command.OK, 4);
		cmdLinks = new Command("Ссылки", Command.OK, 3);
		path = "";
		browser = pageViewer;
		display = disp;
		previous = backScreen;
		listStack = new Vector();
		addListCommands(this);
		// Cached entries are read under key REWEB; when none produce a row, the browser is asked
		// to reload with command custom_update.
		StoreManager settings = new StoreManager(AppUtil.regionCodes[0]);
		loadItems(settings.readString("REWEB"));
		settings.close();
		fillList(this, null);
		browser.setScreen(this);
		if (size() < 1 && browser != null) {
			browser.formFields = new KeyValue[1];
			browser.formFields[0] = new KeyValue("command", "custom_update");
			browser.reloadForm();
		}
		
		System.gc();
	}
	
	public final void release()
	{
		listStack = null;
		form = null;
		items = null;
	}
	
	public final void commandAction(Command cmd, Displayable list)
	{
		if (cmd == cmdOk || cmd.getCommandType() == Command.SCREEN) {
			// The selected row is mapped to an item through findItemIndex, which relies on depth
			// and path still matching the shown list.
			List current = (List)listStack.elementAt(depth - 1);
			int idx = current.getSelectedIndex();
			selectedIndex = findItemIndex(idx);
			if (selectedIndex >= 0) {
				// Entries with iconKey "2" open a sub-list; depth is raised before addListCommands
				// so the new List also gets the up command.
				if (items[selectedIndex].iconKey.equals("2")) {
					depth++;
					path = items[selectedIndex].url;
					current = new List(items[selectedIndex].caption, List.IMPLICIT);
					fillList(current, null);
					addListCommands(current);
					display.setCurrent(current);
				} else if (browser != null) {
					// Urls containing google past the first character need a keyword first; others
					// are submitted at once.
					if (items[selectedIndex].url.indexOf("google") > 0)
						openInputForm();
					else {
						browser.formFields = new KeyValue[1];
						browser.formFields[0] = new KeyValue("command", items[selectedIndex].url);
						browser.reloadForm();
						display.setCurrent(browser);
					}
				}
			}
		} else if (cmd == cmdBack)
		{
			System.gc();
			display.setCurrent((Displayable)previous);
		} else if (cmd == cmdUp) {
			// Pops the current List; prev keeps the old path so the parent list can reselect the
			// branch just left. E.g. path news.sport becomes news.
			listStack.removeElementAt(depth - 1);
			depth--;
			if (depth < 1)
				depth = 1;

			String prev = path;
			if (depth == 1) {
				removeCommand(cmdUp);
				path = "";
			} else {
				int ind = path.lastIndexOf('.');
				path = path.substring(0, ind);
			}
			List current = (List)listStack.elementAt(depth - 1);
			fillList(current, prev);
			display.setCurrent(current);
		} else if (cmd == cmdQuestions) {
			// selectedIndex still points at the item that opened the input form, so its url is
			// sent with the trimmed keyword.
			if (input.getString().trim().equals("")) {
				AppUtil.showInfoAlert(display, "Заполните поле ввода!", null);
				return;
			}
			browser.formFields = new KeyValue[2];
			browser.formFields[0] = new KeyValue("command", items[selectedIndex].url);
			browser.formFields[1] = new KeyValue("keyword", input.getString().trim());
			browser.reloadForm();
			display.setCurrent(browser);
		} else if (cmd == cmdCancel) {
			List current = (List)listStack.elementAt(depth - 1);
			display.setCurrent(current);
		} else if (cmd == cmdCopy) {
			MainMenu.clipboard.showCopyResult(input.getString().trim(), display, null);
		} else if (cmd == cmdLinks) {
			display.setCurrent(new CopyTableScreen(ClipboardStore.lastIndex, display, form, input, null));
		}
	}
	
	private void addListCommands(List list)
	{
		list.addCommand(cmdOk);
		list.addCommand(cmdBack);
		// removeCommand before addCommand leaves a single up command on a list that already had
		// one.
		if (depth > 1) {
			list.removeCommand(cmdUp);
			list.addCommand(cmdUp);
		}
		list.setCommandListener(this);
		listStack.addElement(list);
	}
	
	private void fillList(List list, String prevURL)
	{
		AppUtil.clearList(list);
		Image placeholderIcon = MainMenu.loadIcon("l");
		Hashtable iconCache = new Hashtable();
		if (placeholderIcon != null) {
			iconCache.put("1", placeholderIcon);
			placeholderIcon = null;
		}
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				// Rows are items at the current depth; below the root their url must also contain
				// path plus a dot.
				if (items[i].level != depth
					|| (depth > 1 && items[i].url.indexOf(path + ".") < 0))
					continue;
				try {
					// Icons are loaded once per key per call; the placeholder stored under "1" is
					// used when a key yields no image.
					placeholderIcon = (Image) iconCache.get(items[i].iconKey);
					if (placeholderIcon == null) {
						placeholderIcon = MainMenu.loadIcon(items[i].iconKey);
						if (placeholderIcon != null)
							iconCache.put(items[i].iconKey, placeholderIcon);
					}
				} catch (Exception ex) {
				}
				if (placeholderIcon == null)
					placeholderIcon = (Image) iconCache.get("1");
				list.append(items[i].caption, placeholderIcon);
				// When prevURL matches an appended row, that row is selected, restoring the
				// position after going up.
				if (prevURL != null && prevURL.length() > 0) {
					if (prevURL.equals(items[i].url))
						list.setSelectedIndex(list.size() - 1, true);
				}
				placeholderIcon = null;
			}
		}
	}
	
	private void openInputForm()
	{
		form = new Form(items[selectedIndex].caption);
		input = new TextField(items[selectedIndex].caption, "", 512, TextField.ANY);
		form.addCommand(cmdCancel);
		form.addCommand(cmdQuestions);
		form.addCommand(cmdCopy);
		form.addCommand(cmdLinks);
		form.append(input);
		form.setCommandListener(this);
		display.setCurrent(form);
	}
	
	// Maps a position in the visible list to an index in items
	private int findItemIndex(int idx)
	{
		if (items != null) {
			int p = 0;
			for (int i = 0; i < items.length; i++) {
				if (items[i].level != depth
					|| (path.length() > 0 && items[i].url.indexOf(path + ".") < 0))
					continue;
				if (p == idx)
					return i;
				p++;
			}
		}
		return -1;
	}
	
	// Entry format: url|iconKey|caption|order; the level grows with each dot in the url
	private Item parseItem(String serialized)
	{
		if (serialized == null)
			return null;
		Item item = new Item();
		int sep = -1;
		if ((sep = serialized.indexOf("|")) < 0)
			return null;
		item.url = serialized.substring(0, sep).trim();
		serialized = serialized.substring(sep + 1);
		sep = serialized.indexOf("|");
		item.iconKey = serialized.substring(0, sep).trim();
		serialized = serialized.substring(sep + 1);
		sep = serialized.indexOf("|");
		item.caption = serialized.substring(0, sep).trim();
		item.order = Integer.parseInt(serialized.substring(sep + 1).trim());
		item.level = 1;
		// Urls containing top stay at level 1; otherwise each dot not at the start of the
		// remainder adds one, so a.b.c gets level 3.
		if (item.url.indexOf("top") < 0) {
			String tmp = item.url;
			int dotPos = -1;
			while ((dotPos = tmp.indexOf(".")) > 0) {
				tmp = tmp.substring(dotPos + 1);
				item.level++;
			}
		}
		return item;
	}
	
	public final void loadItems(String recommendData)
	{
		Vector collected = new Vector();
		// Entries are separated by backticks; a backtick at index 0, or none, ends the loop after
		// parsing the rest whole. E.g. "x|1|X|2`y|1|Y|1" yields two items, which sorting orders Y
		// then X.
		while (recommendData != null) {
			String current = recommendData;
			int marker = recommendData.indexOf("`");
			if (marker > 0) {
				current = recommendData.substring(0, marker);
				recommendData = recommendData.substring(marker + 1);
			}
			Item parsed = parseItem(current);
			if (parsed != null)
				collected.addElement(parsed);
			if (marker <= 0)
				break;
		}
		items = new Item[collected.size()];
		collected.copyInto(items);
		items = sortItems(items);
	}
	
	private Item[] sortItems(Item[] arr)
	{
		if (arr != null) {
			for (int i = 0; i < arr.length; i++) {
				int j = i + 1;
				while (arr.length - j > 0) {
					if (arr[i].order > arr[j].order) {
						Item it = arr[i];
						arr[i] = arr[j];
						arr[j] = it;
					}
					j++;
				}
			}
		}
		return arr;
	}
	
	public final void updateFrom(String newData)
	{
		// Replaces the items and refills the current List; if this root List has no rows after
		// that, depth and path reset and the root is refilled.
		loadItems(newData);
		List current = (List)listStack.elementAt(depth - 1);
		fillList(current, null);
		if (size() == 0) {
			depth = 1;
			path = "";
			fillList(this, null);
		}
	}
	
	public final void showCurrentList()
	{
		List current = (List)listStack.elementAt(depth - 1);
		display.setCurrent(current);
	}
	
	private static class Item {
		public String url;
		public String iconKey;
		public int level;
		public String caption;
		public int order;
	}
}
