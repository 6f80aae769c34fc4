/*
 * Entry point of the application. The first startApp creates the Game canvas, shows it and starts
 * it on its own thread; later startApp calls after a pause reuse the same canvas. destroyApp
 * clears the display and drops the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    public static Game gameCanvas;
    public static Midlet instance;

    public Midlet() {
        instance = this;
    }

    @Override
    public void startApp() {
        if (gameCanvas == null) {
            gameCanvas = new Game();
            Display.getDisplay(this).setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
        }
    }

    @Override
    public void pauseApp() {
        notifyPaused();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        gameCanvas = null;
    }
}
