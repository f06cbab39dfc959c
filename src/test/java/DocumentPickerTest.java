import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 23: the "Обзор" button of a file field picks a document of the mobile disk; the form sends it. */
public class DocumentPickerTest {
	@Test
	public void picksNoteFromMobileDiskAndSendsIt() throws Exception {
		TestSite.startProgram();
		Emulator.select(0);
		UrlForm address = Emulator.waitFor(UrlForm.class);   // the stand-in's "new note" form puts a document on the disk
		((TextField) Emulator.field(address, UrlForm.class, "urlField")).setString("nemo://server.example:8080/svc/note");
		Emulator.command("ОК");
		PageCanvas page = TestSite.waitForPage();
		TestSite.type("todo.txt");
		Emulator.gameKey(Canvas.DOWN);
		TestSite.type("Buy milk");
		Emulator.gameKey(Canvas.DOWN);
		Emulator.gameKey(Canvas.FIRE);
		Emulator.waitUntil("note saved", () -> "Мобильный диск".equals(page.pageName));
		TestSite.waitForPage();

		TestSite.menu("Перейти", "Адрес");
		TestSite.open("upload.html");
		Emulator.gameKey(Canvas.FIRE);                         // Обзор
		DocumentPickerCanvas picker = Emulator.waitFor(DocumentPickerCanvas.class);
		ScrollList list = (ScrollList) Emulator.field(picker, DocumentPickerCanvas.class, "fileList");
		Emulator.waitUntil("the disk's rows", () -> list.getSelected() != null);
		assertEquals("Мои документы", list.getSelected().title);
		Emulator.screenshot();
		Emulator.key(Canvas.KEY_NUM5);                         // open the folder
		assertEquals("..", list.getSelected().title);
		Emulator.command("Выбрать");                           // a folder row is no document
		Emulator.waitFor(Alert.class);
		Emulator.waitUntil("back in the picker", () -> Emulator.current() == picker);
		while (!"todo.txt".equals(list.getSelected().title)) Emulator.key(Canvas.KEY_NUM8);
		Emulator.key(Canvas.KEY_NUM5);                         // choose the note
		Emulator.waitUntil("back on the page", () -> Emulator.current() == page);
		assertNull(page.listener);
		Emulator.screenshot();                                 // the field shows the document's name

		Emulator.gameKey(Canvas.DOWN);
		Emulator.gameKey(Canvas.FIRE);                         // Send
		Emulator.waitUntil("echo page", () -> "Echo".equals(page.pageName));
		assertTrue(TestSite.lastEcho, TestSite.lastEcho.contains("filename=\"todo.txt\"") && TestSite.lastEcho.contains("Buy milk"));
	}
}
