import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 19: main menu Настройки: the saved settings show in the next gateway request and on screen, the start
 *  password is asked; compacting the stores keeps them and По умолчанию brings the defaults back. */
public class SettingsTest {
	@Test
	public void savedSettingsApplyCompactKeepsThemDefaultsResetThem() throws Exception {
		TestSite.startProgram();
		Form form = settings();
		// The cache must be 0 to 9, so 12 is refused.
		text(form, 0, "12");
		Emulator.command("ОК");
		alert("Кэш от 0 до 9!");
		text(form, 0, "3");
		choose(form, 1, 1); // Шлюз: Прямой доступ
		choose(form, 4, 0); // Картинки: Отключить
		choose(form, 5, 2); // Страница: 15K
		// -1 clears the Cookies box.
		choose(form, 6, -1); // Cookies off
		choose(form, 7, 0); // Ява скрипты on

		Emulator.command("Дополнительно");
		Form more = titled("Дополнительно");
		choose(more, 2, 2); // Цвет фона: Зелёный
		// A scroll bar 7 wide shows in the request as width = viewportWidth - 7.
		text(more, 4, "7"); // scroll bar width
		choose(more, 7, 0); // Защита паролем
		// An empty password is refused while password protection is chosen.
		text(more, 8, "");
		Emulator.command("ОК");
		alert("Пароль пустой!");
		text(more, 8, "4321");
		choose(more, 9, 0); // Открытый прокси
		text(more, 10, "127.0.0.1");
		// The proxy port is the test web server's own port.
		text(more, 11, String.valueOf(TestSite.web.getAddress().getPort()));
		Emulator.command("ОК");
		Emulator.waitUntil("back on the settings", () -> Emulator.current() == form);
		Emulator.command("ОК");
		alert("Выполнено!");

		PageCanvas page = openSecond();
		String sent = TestSite.gateway.lastRequest;
		assertTrue(sent, sent.startsWith("http://node1.webgate.example:8100/WebModule/servlet "));
		// 15K is sent as ssize 15, Отключить as images 0, and Cookies off as false.
		for (String attr : new String[] { "ssize=\"15\"", "psa=\"127.0.0.1\"", "psp=\"" + TestSite.web.getAddress().getPort() + "\"",
				"images=\"0\"", "cookies=\"false\"", "js=\"true\"", "width=\"" + (page.viewportWidth - 7) + "\"" })
			assertTrue(attr + " in " + sent, sent.contains(attr));
		assertEquals(3, Emulator.field(page, PageCanvas.class, "cacheSize"));
		Image shot = Emulator.screenshot();
		int[] px = new int[1];
		// Reads one pixel 2 from the left and 2 above the bottom of the view, where the background
		// shows.
		shot.getRGB(px, 0, 1, 2, page.viewHeight - 2, 1, 1);
		// The mask drops alpha, so only the colour chosen as Зелёный is compared.
		assertEquals(0xdfffff, px[0] & 0xffffff);

		Emulator.restart();
		// With the password set, the program starts on the password form.
		Form password = Emulator.waitFor(Form.class);
		text(password, 0, "4321");
		Emulator.command("ОК");
		Emulator.waitFor(MainMenu.class);

		settings();
		confirm("Время", "Время", "Выполнено!"); // compact the stores
		// Compacting keeps the cache size 3.
		assertEquals("3", ((TextField) settings().get(0)).getString());

		// After the defaults, requests go to the default address with ssize 50, images 2 and
		// cookies on.
		confirm("По умолчанию", "Перестановка", "Настройки восстановлены!");
		openSecond();
		sent = TestSite.gateway.lastRequest;
		assertTrue(sent, sent.startsWith("http://10.0.0.172:80/WebModule/servlet "));
		assertTrue(sent, sent.contains("ssize=\"50\"") && sent.contains("images=\"2\"") && sent.contains("cookies=\"true\""));
		Emulator.restart();
		Emulator.waitFor(MainMenu.class); // no password any more
	}

	private static Form settings() {
		Emulator.waitFor(MainMenu.class);
		Emulator.select(4);
		return Emulator.waitFor(SettingsForm.class);
	}

	private static PageCanvas openSecond() {
		Emulator.waitFor(MainMenu.class);
		Emulator.select(0);
		return TestSite.open("second.html");
	}

	/** Runs a settings command, says Да on its confirm form, checks the answer and goes back to the main menu. */
	private static void confirm(String command, String title, String answer) {
		Emulator.command(command);
		Form confirm = titled(title);
		Emulator.command("Да");
		assertEquals(answer, ((StringItem) confirm.get(0)).getText());
		Emulator.command("Выход");
		Emulator.waitFor(SettingsForm.class);
		Emulator.command("Главное меню");
	}

	private static Form titled(String title) {
		Emulator.waitUntil(title, () -> Emulator.current() instanceof Form && title.equals(Emulator.current().getTitle()));
		return (Form) Emulator.current();
	}

	private static void text(Form form, int item, String value) {
		((TextField) form.get(item)).setString(value);
	}

	/** Selects a choice (-1: clears the first choice of a multiple group). */
	private static void choose(Form form, int item, int choice) {
		ChoiceGroup group = (ChoiceGroup) form.get(item);
		// setSelectedIndex(0, false) clears the first choice, so -1 turns it off and 2 selects
		// index 2.
		group.setSelectedIndex(Math.max(choice, 0), choice >= 0);
	}

	private static void alert(String text) {
		assertEquals(text, Emulator.waitFor(Alert.class).getString());
		Emulator.command("OK");
		Emulator.waitUntil("alert gone", () -> !(Emulator.current() instanceof Alert));
	}
}
