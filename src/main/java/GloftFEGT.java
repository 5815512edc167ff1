import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFEGT extends MIDlet
{
    static Display display = null;
    static GloftFEGT instance;
    static GameCanvas gameCanvas = null;

    public GloftFEGT()
    {
        // Kept static so other classes can reach this MIDlet.
        instance = this;
    }

    public final void startApp()
    {
        if (display == null)
            display = Display.getDisplay(this);
        // startApp also runs after every pause, so the canvas and its thread are created only
        // once; later calls just resume.
        if (gameCanvas == null)
        {
            gameCanvas = new GameCanvas();
            display.setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
            return;
        } else
        {
            // After a pause the canvas is still current. Setting it again makes MicroEmulator
            // queue a hideNotify behind the showNotify, which would leave the game paused.
            if (display.getCurrent() != gameCanvas)
                display.setCurrent(gameCanvas);
            GameCanvas.resume();
            return;
        }
    }

    public final void pauseApp()
    {
        GameCanvas.pause();
    }

    public final void destroyApp(boolean flag)
    {
        if (gameCanvas != null)
            GameCanvas.destroy();
        notifyDestroyed();
    }
}
