import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point. The constructor stores the instance in theApp, which activateDisplayable
 * needs, so no screen can be shown before the constructor runs.
 */
public class TwinKingdomValley extends MIDlet {
	private Displayable currentDisplayable;
	public static TwinKingdomValley theApp;
	
	// Main game screen (created at first and reused each time)
	public GameScreen mainGame = null;
	
	public static boolean resumeSaveAvailable = false;
	
	public TwinKingdomValley() {
		theApp = this;
  	
  	// Display splash screen
  	currentDisplayable = new SplashCanvas(this);
	}

	public static TwinKingdomValley getApp() {
		return theApp;
	}

	public void startApp() throws MIDletStateChangeException {
		// Display the screen prepared until now
		activateDisplayable(currentDisplayable);
	}

	public void pauseApp() {}

	/**
	 * The resume slot is saved only on an unconditional destroy, and only once resumeSaveAvailable
	 * is set. Any exception is swallowed so that shutdown still completes.
	 */
	public void destroyApp(boolean unconditional) {
		if (unconditional) {
			try {
	      /* If a real resume context is available, save it before quitting */
    		if (resumeSaveAvailable)
    	    SaveStore.saveGame("tkv_demo_resume");
				} catch (Exception e) {};
		}
	}
	
  /**
   * Records the game screen as current and shows it.
   */
  public void activateMainGame() {
  	/* Screen initiation */
  	
  	// If game screen hasn't been created yet, create it
  	if (mainGame == null)
  		mainGame = new GameScreen(this);
  	
  	// Remember the game screen as the current one
  	currentDisplayable = mainGame;
  	activateDisplayable(currentDisplayable);
  }
	
	public static void activateDisplayable(Displayable d) {
		try {
  		Display disp = Display.getDisplay(TwinKingdomValley.getApp());
  		disp.setCurrent(d);
		} catch (Exception e) {};
	}
	
}
