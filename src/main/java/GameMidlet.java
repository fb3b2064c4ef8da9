import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet entry point
 */
public class GameMidlet extends MIDlet
{
    public static Display midletDisplay = null;
    private GameCanvas canvas = null;
    private Thread thread = null;

    /**
     * Called when the application starts or resumes
     * Initializes the display, canvas, and game thread
     */
    public void startApp()
    {
        // Initialize canvas if not already created
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
        }

        // Initialize display if not already set
        if (midletDisplay == null)
        {
            midletDisplay = Display.getDisplay(this);
        }

        // The canvas check always passes here, so the branch depends only on whether the game
        // thread has been started; every later call takes the resume path.
        if (canvas != null && thread == null)
        {
            // First time start
            midletDisplay.setCurrent(canvas);
            // The game is initialised before its thread starts so the run loop never sees an
            // uninitialised canvas.
            canvas.initGame();
            thread = new Thread(canvas);
            thread.start();
        }
        else
        {
            // Resume is routed through the canvas's own visibility callback, the same path the
            // display uses when the canvas reappears.
            canvas.showNotify(); // Resume from pause
        }
    }

    /**
     * Called when the application is paused
     * Pauses game activity and animation
     */
    public void pauseApp()
    {
        if (canvas != null)
        {
            canvas.hideNotify(); // Pause game activity and animation
        }
    }

    /**
     * Called when the application is destroyed
     * @param unconditional true if destroyed unconditionally, false if destroyed by request
     */
    public void destroyApp(boolean unconditional)
    {
    }
}
