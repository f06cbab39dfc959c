/*
 * Starts the program to its main menu, then writes a start password into the stored settings
 * through StoreManager and restarts. A wrong entry must bring an alert and a return to the form,
 * and the right one must reach the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 1: start to the main menu; with the start password set, a wrong password is refused. */
public class StartTest {
	@Test
	public void startsToMainMenuAndAsksForTheStoredPassword() throws Exception {
		TestSite.startProgram();
		assertNotNull("browser built by initBrowser", MainMenu.loader);

		// The settings are saved and the store closed before the restart, so the new run reads the
		// password.
		StoreManager settings = new StoreManager(AppUtil.regionCodes[0]);
		settings.loadSettings();
		settings.passwordEnabled = true;
		settings.password = "4321";
		settings.saveSettings();
		settings.close();
		Emulator.restart();

		Form form = Emulator.waitFor(Form.class);
		TextField password = (TextField) form.get(0);
		password.setString("1111");
		Emulator.command("ОК");
		Emulator.waitFor(Alert.class);
		Emulator.waitUntil("back on the password form", () -> Emulator.current() == form);
		password.setString("4321");
		Emulator.command("ОК");
		Emulator.waitFor(MainMenu.class);
	}
}
