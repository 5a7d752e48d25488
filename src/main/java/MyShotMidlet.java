/*
 * Builds the game canvas when the MIDlet is constructed, makes it the current display and keeps
 * static references to both. destroyApp stops the canvas by clearing its running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyShotMidlet extends MIDlet
{
    static SolarShooterCanvas gameCanvas;
    static MyShotMidlet instance;//singleton instanza
    public void destroyApp(boolean unconditional)
    {
      if (gameCanvas != null) {
        gameCanvas.running = false;
      }
    }

    public MyShotMidlet() {
        super();
        instance = this;
        gameCanvas = new SolarShooterCanvas(this);
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void pauseApp() {
    }

    public void startApp() {
    }
    
}
