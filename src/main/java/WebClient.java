/*
 * Starts the application: the constructor shows a splash canvas, loads stored settings, builds the
 * main menu, then shows a password form or the menu. Password form commands unlock the menu on a
 * match or leave the application. exit goes through destroyApp and notifyDestroyed, then clears
 * the static instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class WebClient extends MIDlet implements CommandListener
{

	private Display display = Display.getDisplay(this);
	private MainMenu mainMenu;
	private String password;
	private Form passwordForm;
	private TextField passwordField;
	public static WebClient instance;

	public void startApp()
	{
	}

	public WebClient()
	{
		// splash screen shown while settings load
		Canvas c = new Canvas()
		{
				public final void paint(Graphics g)
					{
						setFullScreenMode(true);
						g.setColor(0);
						g.fillRect(0, 0, getWidth(), getHeight());
						// The text is centred by measuring it with the default font.
						String copy = "MOBIBROWSER 4.0b. Rus by Nemo.";
						g.setColor(0xFFFFFF);
						g.drawString(copy, (getWidth() - Font.getDefaultFont().stringWidth(copy)) / 2, 
								(getHeight() - Font.getDefaultFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
					}
		};
		display.setCurrent(c);
		
		instance = this;
		StoreManager cfg = new StoreManager(AppUtil.regionCodes[0]);
		try
		{
			// Load failures are ignored, so startup goes on with whatever the settings object
			// holds.
			cfg.loadSettings();
		} catch (Exception e)
		{
		}
		mainMenu = new MainMenu(display);
		password = cfg.password;
		// The password form holds the menu back until commandAction sees a match.
		if (cfg.passwordEnabled)
		{
			passwordForm = new Form("");
			passwordField = new TextField("Пароль", "", 10, TextField.PASSWORD);
			passwordForm.append(passwordField);
			passwordForm.addCommand(new Command("ОК", Command.OK, 1));
			passwordForm.addCommand(new Command("Выход", Command.EXIT, 1));
			passwordForm.setCommandListener(this);
			display.setCurrent(passwordForm);
		} else
			display.setCurrent(mainMenu);
		cfg.close();
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// Any command other than OK, such as Exit, ends the application through exit(false).
		if (command.getCommandType() == Command.OK)
		{
			// The entry is trimmed first, so spaces around it are ignored.
			if (password.equals(passwordField.getString().trim()))
			{
				display.setCurrent(mainMenu);
				// Dropping these references lets the form be collected once the main menu is
				// showing.
				passwordField = null;
				passwordForm = null;
				password = null;
			} else
				AppUtil.showInfoAlert(display, "Пароль неправильный!",
						passwordForm);

		} else
			exit(false);
	}

	public final void destroyApp(boolean unconditional)
	{
		// Only an unconditional destroy releases the main menu, so exit(false) from the password form
		// leaves it untouched.
		if (unconditional)
		{
			mainMenu.release();
			mainMenu = null;
		}
	}

	public final void pauseApp()
	{
		mainMenu.pauseAll();
	}

	public static final void exit(boolean unconditional)
	{
		// destroyApp runs while instance is still set, notifyDestroyed then tells the platform,
		// and instance is cleared last.
		instance.destroyApp(unconditional);
		instance.notifyDestroyed();
		instance = null;
	}
}
