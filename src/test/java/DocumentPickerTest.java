import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 23: the "Обзор" button of a file field picks a document of the mobile disk; the form sends it. */
public class DocumentPickerTest {
	@Test
	public void picksSavedAddressFromMobileDiskAndSendsIt() throws Exception {
		TestSite.startAndOpen("second.html");
		TestSite.menu("Инструменты", "Перейти на сайт");       // save-to puts the page's address on the disk
		TestSite.waitForPage();
		String saved = "Страница: " + TestSite.url("second.html");

		TestSite.menu("Перейти", "Адрес");
		PageCanvas page = TestSite.open("upload.html");
		Emulator.gameKey(Canvas.FIRE);                         // Обзор
		DocumentPickerCanvas picker = Emulator.waitFor(DocumentPickerCanvas.class);
		ScrollList list = (ScrollList) Emulator.field(picker, DocumentPickerCanvas.class, "fileList");
		Emulator.waitUntil("the disk's rows", () -> list.getSelected() != null);
		assertEquals("Мои документы", list.getSelected().title);
		Emulator.command("Выбрать");                           // a folder row is no document
		Emulator.waitFor(Alert.class);
		Emulator.waitUntil("back in the picker", () -> Emulator.current() == picker);
		Emulator.key(Canvas.KEY_NUM8);
		assertEquals("Сохранённые адреса", list.getSelected().title);
		Emulator.key(Canvas.KEY_NUM5);                         // open the folder
		assertEquals("..", list.getSelected().title);
		while (!saved.equals(list.getSelected().title)) Emulator.key(Canvas.KEY_NUM8);
		Emulator.key(Canvas.KEY_NUM5);                         // choose the document
		Emulator.waitUntil("back on the page", () -> Emulator.current() == page);
		assertNull(page.listener);
		assertEquals(saved, ((Section) Emulator.field(picker, DocumentPickerCanvas.class, "field")).caption);

		Emulator.gameKey(Canvas.DOWN);
		Emulator.gameKey(Canvas.FIRE);                         // Send
		Emulator.waitUntil("echo page", () -> "Echo".equals(page.pageName));
		assertTrue(TestSite.lastEcho, TestSite.lastEcho.contains("filename=\"" + saved + "\""));
	}
}
