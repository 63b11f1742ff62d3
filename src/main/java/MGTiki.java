import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Only the engine thread reference is static; the display is read through the instance.
 */
public class MGTiki extends MIDlet {
	
	private static MiningCanvas engine = null;
	public static Thread gameThread = null;
	public Display display = null;
	
	public MGTiki() {        
		try {
			// Failures are only printed, so engine can stay null after construction.
			display = Display.getDisplay(this);
			engine = new MiningCanvas(this);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public final void destroyApp(boolean unconditional) {
		MiningCanvas.running = false;
		notifyDestroyed();
	}
  
	public final void pauseApp() {
		MiningCanvas.resumePending = false;
		
		// The paused flag keeps repeated pauseApp calls from pausing the engine twice.
		if (!MiningCanvas.paused && engine != null) {
			engine.pauseGame();
			MiningCanvas.paused = true;
		}
	}

	public final void startApp() {
		// After a pause the tick chain that start() began is still running.
		if (gameThread == null)
			engine.start();
	}
	
}
