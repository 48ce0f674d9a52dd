import javax.microedition.midlet.MIDlet;

// concrete base engine.
public final class GameCanvas extends BaseCanvas {
    
    // state.
    private Assets state;
    private byte mode = 0;   // game mode, used across scenes.
    
    public GameCanvas(MIDlet midlet, byte sceneIndex, short imageCount, short soundCount) {
        
        // init.
        super(midlet, imageCount, soundCount);
        
        // create state.
        state = new Assets();
        scenes = new Scene[12];

        // go to first scene.
        setScene(sceneIndex);
        
    }
    
    // switch to scene.
    public final synchronized void setScene(byte i) {

        // drop current.
        if (mode != 1) {
            scenes[sceneIndex] = null;
        }
        
        // start.
        sceneIndex = i;

        if (mode != 2) {
            
            switch(i) {
        
                case(0):case(1):case(2):case(3):case(4):case(5):case(6)
                :case(7):case(8):case(9):case(10):
                    scenes[i] = new StageScene(this, state);
                break;

                case(11):
                    
                    // create new bubble game.
                    scenes[i] = new BubbleGame(this, state);
                    
                    // reset mode unless it is 3.
                    if (mode != 3) {
                        setMode((byte) 0);
                    }
                    
                break;
                
            }
            
        }

        // start scene.
        scenes[i].start();

    }
    
    public final void setMode(byte i) {
        mode = i;
    }
    
    public final int getMode() {
        return mode;
    }

}
