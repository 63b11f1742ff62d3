/*
 * Starts the program as a MIDlet: the constructor reads the more-games app properties into static
 * fields, builds the GameCanvas, and starts it on its own thread together with a Watchdog thread.
 * startApp then makes the canvas current, pauseApp forwards to GameCanvas.pause, and destroyApp
 * clears the display and stops the game loop and the watchdog through flags they poll.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MG extends MIDlet
{
    public Display      display;
    public static Thread        gameThread;
	private static GameCanvas     game       = null;
	private static Watchdog     watchdog   = null;
	public static boolean  	    moreGamesEnabled= false;
	public static String        moreGamesMode;
	public static String        moreGamesUri = "";

    public MG()
    {
		// Without MoreGames_Impl the more-games entry is off; without MoreGames_WAP_URI the mode
		// is static.
		try
		{
			//read the more-games settings from the app properties
			moreGamesMode  = this.getAppProperty("MoreGames_Impl");
			// A missing property becomes "off"; lowercasing means "OFF" or "Off" also disables the
			// more-games entry.
			moreGamesMode  = moreGamesMode == null ? "off" : moreGamesMode.toLowerCase();
			if(moreGamesMode.equals("off")) moreGamesEnabled = false;
			else moreGamesEnabled = true;

			moreGamesUri   = this.getAppProperty("MoreGames_WAP_URI");
			if(moreGamesUri == null) moreGamesUri = "";
			// A missing, empty or literal "null" URI forces "static" mode but leaves
			// moreGamesEnabled as set above.
			if(moreGamesUri.equals("null") || moreGamesUri.equals(""))
			    moreGamesMode = "static";

			//init the game canvas
			display = Display.getDisplay(this);
			game = new GameCanvas(this);
		}
		catch(Exception e) { }
		//start game in new thread
        gameThread = new Thread(game);
        // The game thread runs from construction, before startApp makes the canvas current.
        gameThread.start();

		//start watchdog in new thread
		watchdog = new Watchdog();
		new Thread(watchdog).start();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
		Display.getDisplay(this).setCurrent(null);
		GameCanvas.running = false;
		watchdog.stopped = true;
		notifyDestroyed();
    }

    public final void pauseApp()
    {
        if(game != null) game.pause();
        notifyPaused();
    }

    public final void startApp() throws MIDletStateChangeException
    {
		try{ display.setCurrent(game); }
		catch(Exception e){ System.out.println(e); }
    }

	public static final GameCanvas getGame(){ return game; }


	//***********************************************************************
	/**
	* Once a second, cancels the active request while its status is not 400.
	**/
	private static final class Watchdog implements Runnable
	{
		public boolean stopped = false;

		//************************************************
		public final void run()
		{
			while (!stopped)
			{
				// Indexes requests only while a request is pending and activeRequest is
				// non-negative; any exception from getStatus or cancel is swallowed so the loop
				// keeps running.
				if(MG.getGame().requestPending && GameCanvas.activeRequest >= 0)
					try{ if(MG.getGame().requests[GameCanvas.activeRequest].getStatus() != 400 )
                            MG.getGame().requests[GameCanvas.activeRequest].cancel(); }
					catch(Exception e){}

				try{ Thread.sleep(1000);} catch(Exception e){}
			}
		}
	}


}
