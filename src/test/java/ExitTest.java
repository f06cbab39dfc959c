import static org.junit.Assert.*;

import org.junit.Test;

/** Job 24: Выход on the main menu ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		TestSite.startProgram();
		Emulator.command("Выход");
		Emulator.waitUntil("MIDlet ended", () -> WebClient.instance == null);
		assertFalse(Emulator.midlet() instanceof WebClient);
	}
}
