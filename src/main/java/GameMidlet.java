/*
 * Starts the game once per process: the first startApp call builds a GameCanvas on scene 0 and
 * starts its loop, while pause and destroy do nothing.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    // singleton.
    private static boolean started;

    public final void startApp() {

        // init.
        if (!started) {

            // start.
            new GameCanvas(this, (byte) 0, (short) 39, (short) 9).start();
            started = true;

        }

    }

    public final void pauseApp() { }

    public final void destroyApp(boolean unconditional) { }

}
