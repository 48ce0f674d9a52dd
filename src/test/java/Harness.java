/*
 * Boots the emulator headless once per JVM, waits for the midlet to show a GameCanvas, and then
 * freezes its engine loop by setting paused, so tests move time forward only through tick. press,
 * tick and paint call the canvas directly on the test thread, and get, set and getInt reach
 * private fields by reflection. All state is static and shared by every test class, so tests use
 * scene() to reset the scene and mode rather than getting a fresh device.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// boots the headless device once, freezes the engine loop and drives the running game.
final class Harness {

    /**
     * Null until the first call to canvas() boots the device.
     */
    static GameCanvas canvas;
    /**
     * Stays -1 until boot, then holds the scene the midlet started on.
     */
    static int bootScene = -1;
    static Thread loop;

    private Harness() { }

    // the started game's canvas, with the loop held so tests step time themselves.
    static synchronized GameCanvas canvas() throws Exception {

        if (canvas == null) {

            // Uses in-memory rms, loads the midlet with the system classloader so tests see the
            // same classes, and reads jad properties from the built manifest.
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "GameMidlet" });

            // Polls up to 100 times at 100 ms, about ten seconds, for the display to show a
            // GameCanvas.
            for (int i = 0; i < 100 && canvas == null; i++) {

                Thread.sleep(100);
                Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();

                if (current instanceof GameCanvas) {
                    canvas = (GameCanvas) current;
                }

            }

            bootScene = canvas.getSceneIndex();
            loop = loopThread();
            // The 300 ms sleep gives the running loop time to see the flag before tests start
            // stepping scenes.
            canvas.paused = true;
            Thread.sleep(300);

        }

        return canvas;

    }

    // a fresh scene in mode 0.
    static GameCanvas scene(int index) throws Exception {

        GameCanvas c = canvas();
        // The mode is set before switching scenes, as the menu does for a new game.
        c.setMode((byte) 0);
        c.setScene((byte) index);
        return c;

    }

    // the thread running the engine loop.
    private static Thread loopThread() {

        // Eight extra slots allow for threads started between activeCount and enumerate, which
        // silently drops any that do not fit.
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        int n = Thread.enumerate(threads);

        for (int i = 0; i < n; i++) {

            StackTraceElement[] trace = threads[i].getStackTrace();

            for (int j = 0; j < trace.length; j++) {

                // The loop thread is found by having BaseCanvas.run on its stack.
                if (trace[j].getClassName().equals("BaseCanvas") && trace[j].getMethodName().equals("run")) {
                    return threads[i];
                }

            }

        }

        return null;

    }

    static Scene current() {
        // Scenes are stored by index, so this is whatever scene the canvas currently points at.
        return canvas.scenes[canvas.getSceneIndex()];
    }

    static void press(int... keys) {

        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
        }

    }

    static void tick(int n) {

        for (int i = 0; i < n; i++) {
            canvas.updateScene();
        }

    }

    // the screen as the player sees it.
    static Image paint() {

        Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(img.getGraphics());
        return img;

    }

    static int pixel(Image img, int x, int y) {

        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so only RGB is compared.
        return rgb[0] & 0xFFFFFF;

    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static int getInt(Object o, String name) throws Exception {
        // Goes through Number so both byte and int fields can be read.
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    private static Field field(Object o, String name) throws Exception {

        // getDeclaredField looks only at the object's own class, so inherited fields cannot be
        // reached this way.
        Field f = o.getClass().getDeclaredField(name);
        // Needed to read and write private fields.
        f.setAccessible(true);
        return f;

    }

}
