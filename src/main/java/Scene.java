// a screen the engine runs: started, ticked, drawn and fed keys.
public interface Scene {

    void start();

    void exit();

    void onPause();

    void onResume();

    void tick();

    void render(SpriteRenderer renderer);

    void keyPressed(int key);

    void keyReleased(int key);

}
