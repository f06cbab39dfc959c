/*
 * Tests bookmarks end to end on one emulator, started once per class. Before each test the
 * bookmark store is deleted and the MIDlet restarted on the main menu. The tests add bookmarks
 * from pages and from the list, and open them from both the main menu's list and the page menu's
 * list. They also refuse an empty and a taken name, edit, move up, move into a folder, delete, and
 * upload to the gateway and download back. create and save fill BookmarkEditForm through its
 * declared fields by reflection, and rows joins a list's labels into one string for comparison.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: bookmarks (store F41) added from pages and the list, opened, edited, foldered, moved, deleted
 *  and synced with the gateway. Each test starts from the main menu with no bookmarks. */
public class BookmarksTest {
	@BeforeClass
	public static void startSite() throws Exception {
		TestSite.start();
		Emulator.start("WebClient");
	}

	@Before
	public void noBookmarks() throws Exception {
		// Deleting a store that does not exist throws; that is ignored, since there is then
		// nothing to remove.
		try {
			RecordStore.deleteRecordStore(AppUtil.regionCodes[1]);
		} catch (Exception none) {
		}
		// Restarting after the delete makes the new MIDlet instance start without the bookmarks
		// the previous test stored.
		Emulator.restart();
		Emulator.waitFor(MainMenu.class);
	}

	@Test
	public void addsFromPagesAndOpensThemFromBothLists() throws Exception {
		Emulator.select(0);
		TestSite.open("index.html");
		TestSite.menu("Навигация", "В коллекцию");
		// The form's name field is filled in with the page's title.
		assertEquals("Home page", field(Emulator.waitFor(BookmarkEditForm.class), "nameField").getString());
		Emulator.command("Сохранить");
		TestSite.waitForPage();
		TestSite.menu("Перейти", "Адрес");
		TestSite.open("second.html");
		TestSite.menu("Навигация", "В коллекцию");
		Emulator.waitFor(BookmarkEditForm.class);
		Emulator.command("Сохранить");
		TestSite.waitForPage();

		TestSite.menu("Назад", "Главное меню");
		Emulator.waitFor(MainMenu.class);
		Emulator.select(2);
		List list = Emulator.waitFor(FavoritesList.class);
		// Both bookmarks appear in the order they were added.
		assertEquals("Home page, Second page", rows(list, 1));
		// Row 1 is the first bookmark, Home page, since rows above skipped row 0.
		Emulator.select(1);
		assertEquals("Home page", TestSite.waitForPage().pageName);

		TestSite.menu("Перейти", "Закладки"); // the page menu's own list opens entries too
		Emulator.waitFor(FavoritesList.class);
		// In this list too, row 2 is the second bookmark.
		Emulator.select(2);
		assertEquals("Second page", TestSite.waitForPage().pageName);
	}

	@Test
	public void refusesAnEmptyNameAndEditsFoldersMovesDeletes() throws Exception {
		Emulator.select(2);
		FavoritesList list = Emulator.waitFor(FavoritesList.class);
		Emulator.command("Создать");
		// A name of only a space counts as empty.
		save(" ", TestSite.url("index.html"));
		assertEquals("Имя пустое!", Emulator.waitFor(Alert.class).getString());
		// The refusal returns to the same form, so save fills it again without a new Создать.
		Emulator.waitFor(BookmarkEditForm.class);
		save("Home", TestSite.url("index.html"));
		Emulator.waitFor(FavoritesList.class);
		create("Second", "second.html");
		create("Form", "form.html");

		// Rows are Home, Second, Form; moving row 3 up swaps it with Second.
		list.setSelectedIndex(3, true);
		Emulator.command("Вверх");
		assertEquals("Home, Form, Second", rows(list, 1));
		// Row 1 is Home; renaming it to Start keeps its position in the list.
		list.setSelectedIndex(1, true);
		Emulator.command("Редактор");
		BookmarkEditForm form = Emulator.waitFor(BookmarkEditForm.class);
		assertEquals(TestSite.url("index.html"), field(form, "addressField").getString());
		save("Start", TestSite.url("index.html"));
		Emulator.waitFor(FavoritesList.class);
		assertEquals("Start, Form, Second", rows(list, 1));

		Emulator.command("Создать папку");
		// The folder form is filled through the same helper, with an empty address.
		save("Dir", "");
		Emulator.waitFor(FavoritesList.class);
		Emulator.command("Создать папку");
		save("Dir", "");
		// A second folder named like the first is refused; Назад below leaves the form without
		// saving it.
		assertEquals("Уже есть такое имя!", Emulator.waitFor(Alert.class).getString());
		Emulator.waitFor(BookmarkEditForm.class);
		Emulator.command("Назад");
		Emulator.waitFor(FavoritesList.class);
		list.setSelectedIndex(2, true); // Form into Dir
		Emulator.command("Переместить");
		Emulator.waitUntil("folder picker", () -> Emulator.current() instanceof List && Emulator.current() != list);
		// The picker lists the root catalog first, then each folder, so row 1 chooses Dir.
		assertEquals("Gen catalog, Dir", rows((List) Emulator.current(), 0));
		Emulator.select(1);
		Emulator.waitFor(FavoritesList.class);
		// With Form gone from the root, Dir rises to row 3.
		assertEquals("Start, Second, Dir", rows(list, 1));
		// Selecting the folder row opens it; the folder's list has no last-visited row, so its
		// rows start at 0.
		Emulator.select(3);
		assertEquals("Form", rows(list, 0));
		Emulator.command("Выше");

		// Row 2 is now Second.
		list.setSelectedIndex(2, true);
		Emulator.command("Удалить");
		assertEquals("Start, Dir", rows(list, 1));
		Emulator.restart(); // what is left was stored
		Emulator.waitFor(MainMenu.class);
		Emulator.select(2);
		FavoritesList again = Emulator.waitFor(FavoritesList.class);
		assertEquals("Start, Dir", rows(again, 1));
		Emulator.command("Удалить всё");
		// Only row 0 remains, and with no bookmarks stored loadBookmarks gives null.
		assertEquals(1, again.size());
		assertNull(new StoreManager(AppUtil.regionCodes[1]).loadBookmarks());
	}

	@Test
	public void uploadsToTheGatewayAndDownloadsBack() throws Exception {
		Emulator.select(2);
		FavoritesList list = Emulator.waitFor(FavoritesList.class);
		// Builds Home and the folder Dir at the root, with Second inside Dir; Выше returns to the
		// root before syncing.
		create("Home", "index.html");
		Emulator.command("Создать папку");
		save("Dir", "");
		Emulator.waitFor(FavoritesList.class);
		Emulator.select(2);
		create("Second", "second.html");
		Emulator.command("Выше");

		Emulator.command("Синхронизация");
		// The gateway starts with no records for this phone.
		assertTrue(text(TestSite.waitForPage()).startsWith("Записей на сервере: 0"));
		TestSite.menu("Выгружено");
		// Three records: both bookmarks and the folder.
		assertEquals("Сохранено записей: 3.", text(TestSite.waitForPage()));
		TestSite.menu("Назад", "Меню");
		Emulator.waitFor(FavoritesList.class);
		// Empties the local list so the download below has to restore everything.
		Emulator.command("Удалить всё");

		Emulator.command("Синхронизация");
		TestSite.waitForPage();
		TestSite.menu("Загрузить");
		assertTrue(text(TestSite.waitForPage()).endsWith("Закладки загружены в телефон."));
		TestSite.menu("Назад", "Меню");
		Emulator.waitFor(FavoritesList.class);
		// The download restores the root rows and, inside Dir, Second.
		assertEquals("Home, Dir", rows(list, 1));
		Emulator.select(2);
		assertEquals("Second", rows(list, 0));
		// Row 0 inside Dir is Second itself and opens its page.
		Emulator.select(0);
		assertEquals("Second page", TestSite.waitForPage().pageName);
	}

	/** Создать on the list: a bookmark to a page of the test site. */
	private static void create(String name, String page) {
		Emulator.command("Создать");
		Emulator.waitFor(BookmarkEditForm.class);
		save(name, TestSite.url(page));
		Emulator.waitFor(FavoritesList.class);
	}

	/** Types the name (and the address, where the form has one) into the form on screen and saves. */
	private static void save(String name, String address) {
		// Looks the form up on screen instead of taking it as an argument, so the same helper
		// serves a first save and a retry after a refusal.
		BookmarkEditForm form = Emulator.waitFor(BookmarkEditForm.class);
		field(form, "nameField").setString(name);
		field(form, "addressField").setString(address);
		Emulator.command("Сохранить");
	}

	private static TextField field(BookmarkEditForm form, String name) {
		// Reads the field declared by BookmarkEditForm by reflection, whatever its access.
		return (TextField) Emulator.field(form, BookmarkEditForm.class, name);
	}

	private static String text(PageCanvas page) {
		// Selection kind 2 gives the page's text, which the sync checks compare with the gateway's
		// messages.
		return (String) page.getCopySelection(2);
	}

	/** The rows of a list from row first on (row 0 of the root list is the last visited page). */
	private static String rows(List list, int first) {
		StringBuilder sb = new StringBuilder();
		// The separator goes before every row but the first; an empty range yields an empty
		// string.
		for (int i = first; i < list.size(); i++) sb.append(i > first ? ", " : "").append(list.getString(i));
		return sb.toString();
	}
}
