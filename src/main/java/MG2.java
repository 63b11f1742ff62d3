import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MG2 extends MIDlet{
    
    private static GameController controller = null;
    public static Thread workerThread = null;
    public Display display = null;
    
    public MG2(){
	// Failures here are only printed, so controller may remain null.
	try {

            display = Display.getDisplay(this);
            controller = new GameController(this);
		
        } catch (Exception ex) {
            System.out.println(ex);
	}
    }
    
    //Called by the AMS to stop the MIDlet
    public final void destroyApp(boolean unconditional)
    {
	GameController.running = false;
        notifyDestroyed();
    }
    //Called by the AMS to pause the MIDlet
    public final void pauseApp()
    {
        GameController.foreground = false; 
	// The paused flag makes repeated pauseApp calls invoke pause() only once, and it stays false
	// when no controller exists.
	if (!GameController.paused)
	{
          if(controller!=null){
            controller.pause();
            GameController.paused = true;
          }
        }
    }
    //called by the AMS when the MIDlet starts
    public final void startApp()
    {
      if (workerThread != null)
				workerThread.run();
      else{
        controller.start();
      }
    }

}
