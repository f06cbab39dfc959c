import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 2: open a page by its address; the address form offers it again from its history. */
public class OpenPageTest {
	@Test
	public void opensTypedAddressAndKeepsItInHistory() throws Exception {
		PageCanvas page = TestSite.startAndOpen("second.html");
		assertEquals("Second page", page.pageName);

		TestSite.menu("Перейти", "Адрес");
		UrlForm form = Emulator.waitFor(UrlForm.class);
		ChoiceGroup history = (ChoiceGroup) Emulator.field(form, UrlForm.class, "historyGroup");
		// Picks the second history entry, which the assert below expects to be second.html.
		history.setSelectedIndex(1, true);
		// Выбрать URL copies the chosen history entry into the address field.
		Emulator.command("Выбрать URL");
		TextField address = (TextField) Emulator.field(form, UrlForm.class, "urlField");
		assertEquals(TestSite.url("second.html"), address.getString());
	}
}
