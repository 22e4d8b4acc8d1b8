/*
 * Sets the game up in the MIDlet constructor, not startApp: it builds the puzzle canvas with a
 * reference to this MIDlet, makes it full-screen and current, then runs it on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Our midlet which initializes and starts everything.
 */
public final class GameMIDlet extends MIDlet 
{
	protected void startApp() throws MIDletStateChangeException 
        {
	}

	protected void destroyApp(boolean flag) 
        {
	}

	protected void pauseApp() 
        {
	}

	private SquarePuzzleCanvas canvas;
        private Display display;

	public GameMIDlet() 
        {
          canvas = new SquarePuzzleCanvas(this);
          canvas.setFullScreenMode(true);
          display = Display.getDisplay(this);
          display.setCurrent(canvas);
          new Thread(canvas).start();
	}

	public final void quit() 
        {
          // destroyApp does nothing, so notifyDestroyed is what ends the MIDlet.
          destroyApp(true);
          notifyDestroyed();
	}
}
