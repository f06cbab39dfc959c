import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job 15: Показать→Адрес shows the page's addresses, Инструменты→Перейти на сайт saves them to the
 *  network folder (command=saveto), Инструменты→Загрузить hands the picture (before the link) to the
 *  phone through meta dwurl; a page without links has nothing to download. */
public class DownloadTest {
	static final Vector<String> requests = new Vector<String>();

	@Test
	public void showsSavesAndDownloadsThePageAddresses() throws Exception {
		Message.addListener((level, title, text, error) -> requests.add(text)); // the phone's platformRequest
		TestSite.startAndOpen("tools.html"); // its first link, a picture, has the focus
		String page = TestSite.url("tools.html"), link = TestSite.url("second.html"), picture = TestSite.url("pic.png#40,30");

		TestSite.menu("Показать", "Адрес");
		Form info = Emulator.waitFor(UrlForm.class);
		assertEquals(3, info.size() - 1); // and the history
		assertEquals(page, ((TextField) info.get(0)).getString());
		assertEquals(picture, ((TextField) info.get(1)).getString());
		assertEquals(link, ((TextField) info.get(2)).getString());
		Emulator.command("Назад");

		TestSite.menu("Инструменты", "Перейти на сайт");
		PageCanvas saved = TestSite.waitForPage();
		assertEquals("Сетевая папка", saved.pageName);
		assertEquals(Arrays.asList(page, link, picture), TestSite.links(saved));

		TestSite.menu("Перейти", "Адрес");
		TestSite.open("tools.html");
		TestSite.menu("Инструменты", "Загрузить");
		Emulator.waitUntil("platform request", () -> !requests.isEmpty());
		assertTrue(requests.toString(), requests.get(0).endsWith(": " + picture));

		TestSite.menu("Перейти", "Адрес");
		TestSite.open("echo");
		TestSite.menu("Инструменты", "Загрузить");
		assertEquals("Нет ссылок для загрузки адреса!", ((Alert) Emulator.current()).getString());
		assertEquals(1, requests.size());
	}
}
