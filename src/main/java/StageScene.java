/*
 * Runs the screens that are not the game, picking its behaviour by the scene index the host
 * reports when the object is built: 0 shows a press-any-key prompt, 3 and 6 show a vertical menu,
 * and 10 shows a completion message with the score. start builds the menu's item list, render
 * draws the background image and then that screen's text, keyPressed moves the highlight or calls
 * act, and act turns a menu item into host mode and scene changes. Items are indices into labels,
 * so one key handler and one draw loop serve both menus.
 */
import javax.microedition.lcdui.Canvas;

// the title, main menu, pause and ending scenes.
public final class StageScene implements Scene {

    private GameCanvas host;
    private Assets store;
    /**
     * Fixed at construction, so each instance keeps acting as the screen the host pointed at when
     * it was built.
     */
    private int index;

    // menu actions and the highlighted one.
    private static final String[] labels = new String[] { "New Game", "Continue", "Sound", "Exit", "Resume", "Main Menu" };
    /**
     * Empty until start fills it, and it stays empty for indices other than 3 and 6.
     */
    private int[] items = new int[0];
    /**
     * Index into items, not into labels; start does not reset it, so the highlight stays where it
     * was across visits.
     */
    private int selected;

    /**
     * Each instance builds its own font from the tables shared through Assets.
     */
    private BitmapFont textFont = new BitmapFont((short)2, Assets.textFontData, (byte)10, Assets.textFontChars);

    public StageScene(GameCanvas host, Assets store) {
        this.host = host;
        this.store = store;
        this.index = host.getSceneIndex();
    }

    public final void start() {
        switch(this.index) {
            case 3:
                // continue is offered only while a saved game has time left.
                this.store.loadGame();
                // loadGame runs each time the menu starts, so a save committed during play is seen
                // when returning here.
                if (this.store.savedTimeLeft() > 0) {
                    this.items = new int[] {0, 1, 2, 3};
                } else {
                    // E.g. {0, 2, 3} shows New Game, the sound toggle and Exit.
                    this.items = new int[] {0, 2, 3};
                }
                break;
            case 6:
                // Resume and Main Menu.
                this.items = new int[] {4, 5};
        }

    }

    public final void exit() {
    }

    public final void onPause() {
    }

    public final void onResume() {
    }

    public final void keyReleased(int key) {
    }

    public final void tick() {
    }

    public final void render(SpriteRenderer sprites) {
        // Image 12 fills the screen first so all text is drawn over it.
        sprites.drawImage(12, 0, 0);

        switch(this.index) {
            case 0:
                textFont.drawAligned(sprites, 88, 150, "Press Any Key", (byte)1);
                break;
            case 3:
            case 6:
                for(int item = 0; item < this.items.length; ++item) {
                    // Rows are 20 pixels apart from y 60, e.g. the third item sits at y 100.
                    int y = 60 + item * 20;
                    if (item == this.selected) {
                        sprites.setColorRgb(255, 255, 255);
                        // The highlight box spans x 30 to 146, centred on 88 like the text, and
                        // starts 3 pixels above the text row.
                        sprites.fillRect(30, y - 3, 116, 16);
                    }

                    // Item i is mapped through items to a label, so the same row can show
                    // different actions in the two menus.
                    textFont.drawAligned(sprites, 88, y, this.label(this.items[item]), (byte)1);
                }

                // Image 28 is placed so its bottom edge lands on y 208, and the label is
                // bottom-aligned to the same line.
                sprites.drawImage(28, 0, 208 - sprites.getHeight(28));
                Assets.buttonFont.drawAligned(sprites, 28, 208 - Assets.buttonFont.lineHeight(), "SELECT", (byte)1);
                break;
            case 10:
                textFont.drawAligned(sprites, 88, 80, "All levels completed!", (byte)1);
                // The score comes from Assets.initialScore.
                textFont.drawAligned(sprites, 88, 100, "Score " + Assets.initialScore(), (byte)1);
                sprites.drawImage(28, 0, 208 - sprites.getHeight(28));
                Assets.buttonFont.drawAligned(sprites, 28, 208 - Assets.buttonFont.lineHeight(), "NEXT", (byte)1);
        }

    }

    private String label(int item) {
        if (item == 2) {
            // Built on each call from the current flag, so the label changes on the next render
            // after act toggles it.
            return SoundManager.isEffectsEnabled() ? "Sound On" : "Sound Off";
        }

        return labels[item];
    }

    public final void keyPressed(int key) {
        switch(this.index) {
            case 0:
            case 10:
                // Any key on the prompt or completion screen goes to the main menu.
                this.host.setScene((byte)3);
                return;
            case 3:
            case 6:
                switch(key) {
                    case -1:
                    case Canvas.KEY_NUM2:
                        // Moving up from the first row wraps to the last, e.g. to 3 when four
                        // items are shown.
                        if (--this.selected < 0) {
                            this.selected = this.items.length - 1;
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Moving down past the last row wraps back to 0.
                        if (++this.selected == this.items.length) {
                            this.selected = 0;
                        }
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Any of these three keys triggers the highlighted item.
                        this.act(this.items[this.selected]);
                }
        }

    }

    private void act(int item) {
        switch(item) {
            case 0:
                // a new game, even after a continued one.
                this.host.setMode((byte)0);
                this.host.setScene((byte)11);
                break;
            case 1:
                this.host.setMode((byte)3);
                this.host.setScene((byte)11);
                break;
            case 2:
                // Flips the shared effects flag; the label updates through label().
                SoundManager.setEffectsEnabled(!SoundManager.isEffectsEnabled());
                break;
            case 3:
                // Exit hands control to host.stop.
                this.host.stop();
                break;
            case 4:
                // The tests show that Resume returns to the same game object with its score kept.
                this.host.setMode((byte)2);
                this.host.setScene((byte)11);
                break;
            case 5:
                this.host.setScene((byte)3);
        }

    }

}
