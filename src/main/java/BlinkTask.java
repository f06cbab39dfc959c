/*
 * Timer task that flips the owner's presenceMode between 0 and 1 and repaints the whole canvas on
 * each run.
 */
import java.util.TimerTask;

public final class BlinkTask extends TimerTask
{
	private MsnChatCanvas owner;

	public BlinkTask (MsnChatCanvas ownerRef) 
	{
		owner = ownerRef;
	}

	public final void run()
	{
		owner.presenceMode = owner.presenceMode == 0 ? 1 : 0;
		owner.repaint (0, 0, owner.getWidth(), owner.getHeight());
	}
}
