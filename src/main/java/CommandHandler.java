import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Command event handler for LCDUI commands
 */
final class CommandHandler implements CommandListener
{
    /**
     * Handles command events from LCDUI components
     * @param c the command that was triggered
     * @param d the displayable object that triggered the command
     */
    public final void commandAction(Command c, Displayable d)
    {
        // If this is the OK command and we're in an Alert state,
        // switch back to the game canvas
        if (c == GameCanvas.okCommand && d == GameCanvas.alert)
        {
            // Only the OK command on the alert is acted on; every other command pairing is
            // ignored.
            Display.getDisplay(GameCanvas.midlet).setCurrent(GameCanvas.canvasInstance);
        }
    }
}
