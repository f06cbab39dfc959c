import java.util.TimerTask;

/**
 * Ends the loading timeout of the canvas.
 */
public final class TimeoutTask extends TimerTask {
	private final PageCanvas canvas;
	
	TimeoutTask(final PageCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Runs on the Timer thread once the delay set in startTimeout has passed.
	 */
	@Override
	public final void run() {
		PageCanvas.onTimeout(canvas);
	}
}
