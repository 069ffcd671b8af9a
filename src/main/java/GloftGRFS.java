import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Creates the game canvas only on the first start; later starts reuse it, so state survives a
 * pause.
 */
public final class GloftGRFS extends MIDlet {

    public static GameCanvas game;
    public static GloftGRFS instance;

    public GloftGRFS() {
        instance = this;
    }

    // Called by the system to indicate that the MIDlet is open for user interaction.
    public final void startApp() {
        // Only the first startApp builds and initialises the canvas; every call, including the
        // first, then resumes it.
        if (game == null) {
            game = new GameCanvas(this, Display.getDisplay(this));
            game.init();
        }
        game.resume();
    }

    // Called by the system to put the MIDlet into the pause state.
    public final void pauseApp() {
        GameCanvas.pause();
    }

    // Called by the system to indicate that the MIDlet is to be shut down.
    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            // Skipped when startApp never ran, since there is then no canvas to tear down.
            GameCanvas.destroy();
        }
    }
}
