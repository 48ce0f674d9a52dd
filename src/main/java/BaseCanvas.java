import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas extends FullCanvas implements Runnable {

    // scenes and current index.
    protected byte sceneIndex;
    protected Scene[] scenes;
    
    // rendering.
    private SpriteRenderer renderer;
    
    // random instance shared across all canvases.
    private static Random random;

    // engine state.
    private int frameDelay = 100;
    private MIDlet midlet;
    protected boolean stopped;
    protected boolean paused;
    protected boolean resumeRequested;
    
    // centering and speed.
    private boolean centered = true;
    private int speed;
    
    // font used by all.
    protected static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int offsetX;
    private int offsetY;
    private int backgroundColor;

    public BaseCanvas(MIDlet midlet, short imageCount, short soundCount) {
       
        // init.
        this.midlet = midlet;
        renderer = new SpriteRenderer(imageCount);
        new SoundManager(soundCount);
        
    }

    // start engine.
    public final void start() {

        // start loop.
        new Thread(this).start();

        // set canvas.
        Display.getDisplay(midlet).setCurrent(this);

    }

    // pause.
    protected final synchronized void pauseCurrent() {
        scenes[sceneIndex].exit();
    }

    // resume.
    protected final synchronized void resumeCurrent() {
      
        // hook.
        scenes[sceneIndex].onResume();
     
    }
    
    // paint scene to screen, using true device coords.
    protected final synchronized void paint(final Graphics g) {
       
        // render scene.
        g.setFont(font);
        renderer.setGraphics(g);
        renderer.translate(offsetX, offsetY);
        scenes[sceneIndex].render(renderer);

        // undo offset, reset clip and set border color.
        if (offsetY > 0 || offsetX > 0) {
            
            renderer.translate(-offsetX, -offsetY);
            renderer.setClipRect(0, 0, getWidth(), getHeight());
            renderer.setColor(backgroundColor);
            
        }
        
        // draw letterboxes.
        if (offsetY > 0) {

            renderer.fillRect(0, 0, getWidth(), offsetY);
            renderer.fillRect(0, 208 + offsetY, getWidth(), offsetY + 1);

        }

        // draw pillarboxes.
        if (offsetX > 0) {

            renderer.fillRect(0, offsetY, offsetX, 208);
            renderer.fillRect(176 + offsetX, offsetY, offsetX + 1, 208);

        }

    }

    // handle key events.
    protected final synchronized void keyReleased(int e) {
        scenes[sceneIndex].keyReleased(e);
    }

    // input.
    protected final synchronized void keyPressed(int e) {
        scenes[sceneIndex].keyPressed(e);
    }

    // update scene.
    protected final synchronized void updateScene() {
        scenes[sceneIndex].tick();
    }

    // delay scaler.
    public final void setSpeed(int scale) {
        speed = scale;
    }

    public final void run() {

        // loop.
        while (!stopped) {

            int delay = frameDelay * (speed + 1);
            long start = System.currentTimeMillis();

            // engine.
            if (!paused) {

                // resume.
                if (resumeRequested) {
                    resumeCurrent();
                    resumeRequested = false;
                }

                // update game.
                for (int i = 0; i <= speed; i++) {
                    updateScene();
                }

                // repaint.
                repaint();
                serviceRepaints();
                
                // flash lights.
                SoundManager.flashLights();

            }

            // sleep to keep framerate constant.
            long e = System.currentTimeMillis() - start;

            if (e < delay) {

                try {
                    Thread.sleep(delay - e);
                } catch (Exception ex) {}

            }

        }

        // thread died.
        midlet.notifyDestroyed();

    }

    // getter for renderer.
    public final SpriteRenderer getRenderer() {
        return renderer;
    }
    
    public final int getSceneIndex() {
        return sceneIndex;
    }

    // rng for all.
    public static int randomInt(int range) {

        // create.
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        // get.
        int i;

        while ((i = (Math.abs(random.nextInt()) % (range + 1))) == 0) ;

        // got.
        return i - 1;

    }

    public final void stop() {
        stopped = true;
    }

    protected final void hideNotify() {
        paused = true;
        pauseCurrent();
    }

    protected final void showNotify() {

        // if returning from a pause, mark as to-be-resumed next game loop.
        // otherwise, just center the canvas.
        if (paused) {

            paused = false;
            resumeRequested = true;

        }

        else {
            setCentered(centered, backgroundColor);
        }

    }
    
    // toggle canvas centering.
    public final void setCentered(boolean centered, int backgroundColor) {
        
        // set.
        this.centered = centered;

        if (this.centered) {

            offsetX = (getWidth() - 176) / 2;
            offsetY = (getHeight() - 208) / 2;
            this.backgroundColor = backgroundColor;

        }

        else {

            offsetX = 0;
            offsetY = 0;

        }
        
    }
    
    public final String readProperty(String name) {
        
        // safe read for app properties.
        try {
            return midlet.getAppProperty(name);    
        } catch (Exception e) { }
        
        return null;
        
    }

}
