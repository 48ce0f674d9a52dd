// slot machine indicators.
public final class Indicator {
    
    // state.
    private byte state;
    /**
     * State the indicator falls back to when the number show (state 4) ends; starts as idle (2)
     * and is changed through setIdleState.
     */
    private byte idleState = 2;
    
    // current declaration.
    private byte symbol;  // symbol.
    /**
     * Zero means no number, in which case symbol picks what is drawn; after roll the value lies
     * between -9 and 9.
     */
    private int value;  // numeric value.

    // data.
    private static final byte[] offsetsByFrame = new byte[] { 0, -24 };
    /**
     * Clip width and horizontal source offset of the two guard frames in image 22, indexed by
     * frame.
     */
    private static final int[] widthsByFrame = new int[] { 24, 26 };
    private int frame;
    
    // transition.
    private int slideY = 72;
    /**
     * Vertical draw offset for state 4: it drops by 12 per update, so the boulder and number rise
     * from 24 pixels below into place over two updates.
     */
    private int timer = 24;
    /**
     * Counts updates within the guard and eat states; each of them zeroes it when it hands over.
     */
    private int tick;
    
    // position.
    private int x;
    private int y;
    
    // spinning.
    private int counter;
    /**
     * counter counts every spin update and is never reset, while spin is the overlay frame, 0 to
     * 2, taken from image 18.
     */
    private int spin;
    
    // fonts.
    public static final byte[] smallWidths = new byte[] { 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 7, 7, 7 };
    /**
     * Each char array lists glyphs in the same order as its widths array, and BitmapFont steps
     * through the strip image by those widths.
     */
    public static final char[] smallChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '?', '+', '-', 'X' };
    /**
     * Both fonts are static, so all indicators share them, along with the letter spacing each
     * constructor sets on bigFont.
     */
    public static final BitmapFont smallFont = new BitmapFont((short) 10, smallWidths, (byte) 13, smallChars);
    public static final byte[] bigWidths = new byte[] { 6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6 };
    public static final char[] bigChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-' };
    public static final BitmapFont bigFont = new BitmapFont((short) 11, bigWidths, (byte) 13, bigChars);
    
    public Indicator(int x, int y) {

        // init.
        this.x = x;
        this.y = y;
        // Rolls at once, so every new indicator starts with a random number or symbol.
        roll();
        
        // set spacing.
        bigFont.setLetterSpacing(1);
        
    }
    
    // roll indicator.
    public final void roll() {
        
        // set numeric value.
        setValue(BaseCanvas.randomInt(10));

        // positive or negative roll.
        if (value == 0) {
           
            // randomInt(n) returns 0 to n-1, so a zero value gets symbol 0, 1 or 2 and never a
            // sign flip.
            symbol = (byte) BaseCanvas.randomInt(3);
            return;

        }

        // invert value.
        if (BaseCanvas.randomInt(3) == 0) {
            // A value from 1 to 9 turns negative when randomInt(3) gives 0, about one roll in
            // three.
            setValue(value * -1);
        }

    }
    
    /**
     * Hold and empty (3 and 8) go back to idle 2; any other state, even one mid-animation, becomes
     * hold 3.
     */
    public final void toggleSelected() {
    	state = (state == 3 || state == 8) ? (byte) 2 : 3;
    }
    
    /**
     * Advances one animation step per call; states 2, 3 and 8 have no step and stay until set from
     * outside.
     */
    public final void update() {
                
        // selective transtion.
        switch (state) {
        
            // slide into place.
            case 0:
                  
                // tick.
                slideY -= 12;
                
                // From the initial 72 this takes six updates: 72, 60, 48, 36, 24, 12, then 0 ends
                // it.
                if (slideY <= 0) {
                    
                    // reset.
                    setState((byte) 2);
                    
                }
                
            break;
            
            // slide out upwards.
            case 1:
                
                // tick.
                slideY -= 12;
                
                // Runs until 144 pixels above, six boulder heights, which from 0 takes twelve
                // updates; slideY then returns to 0 for the resting position.
                if (slideY <= -24 * 6) {
                    
                    // reset.
                    setState((byte) 2);
                    slideY = 0;
                    
                }
                
            break;
    
            // show numbers.
            case 4:
                
                // tick.
                timer -= 12;
                
                if (timer <= 0) {
                   
                    // Ends in idleState, not always idle, and restores timer so the next show
                    // again starts 24 pixels down.
                    setState(idleState);
                    timer = 24;
                    
                }
                   
            break;
        
            // show guard.
            case 5:
                 
                // tick.
                if (++tick % 2 == 0) {
                    
                    // frame advances on every second update; after two advances, four updates in
                    // all, frame returns to 0 and the state becomes 9.
                    if (++frame == 2) {
                        
                        // progress.
                        frame = 0;
                        tick = 0;
                        // State 9 has no case in update or draw, so the indicator draws nothing
                        // until its state is set again.
                        setState((byte) 9);
                        
                    }
                    
                }
                
            break;
            
            // eat.
            case 6:

                // tick.
                if (++tick == 5) {
                    
                    //  reset.
                    setState((byte) 5);
                    // Eat lasts five updates and then hands over to the guard animation.
                    tick = 0;
                    
                }
                
            break;
        
            // spin.
            case 7: {
                
            	// advance spin frame every 5 ticks.
            	if (++counter % 5 == 0 ) {
            		
            		// spin.
            		if (++spin == 3) {
            		    
            		    // done.
            		    setSpin(0);
            		    // spin steps on every fifth counter value and after three steps resets to
            		    // 0 and returns to idle; since counter carries over, the first step of a
            		    // later spin can come sooner than five updates.
            		    setState((byte) 2);
            		    
            		}
            		
            	}
            	
            } break;
        
        }

    }
    
    /**
     * Image 17 is a strip of 24-pixel boulder frames: each draw clips a 24 by 24 box at the
     * indicator and shifts the strip left by 24 times the frame index, with hold and empty fixed
     * on frame 6.
     */
    public final void draw(final SpriteRenderer renderer) {
        
        // draw boulder.
        switch (state) {
            
            // slide.
            case 0:
            // Both slides draw the value's frame shifted down by slideY.
            case 1:
                
                // draw boulder.
                renderer.drawImageClipped(17, x, y + slideY, 24, 24, getSpriteIndex() * -24, 0);
                
            break;
            
            // idle.
            case 2:

            // spin.
            case 7:
            	
            	// draw rolling boulder.
            	renderer.drawImageClipped(17, x, y, 24, 24, getSpriteIndex() * -24, 0);
            	
            break;
        
            // hold.
            case 3:
            
            // empty.
            case 8:
            	
            	// draw boulder.
            	renderer.drawImageClipped(17, x, y, 24, 24, -24 * 6, 0);
        
            break;
        
            // show.
            case 4:

                // draw boulder.
                renderer.drawImageClipped(17, x, y + timer, 24, 24, getSpriteIndex() * -24, 0);

                // Zero shows "?", positives use the small font, and negatives use the big font
                // drawn 4 pixels further left.
                if (value == 0) {
                    smallFont.draw(renderer, x + 7, y + 5 + timer, "?");
                }

                else if (value > 0) {
                    smallFont.draw(renderer, x + 7, y + 5 + timer, value + "");
                }

                else {
                    bigFont.draw(renderer, x + 3, y + 5 + timer, value + "");
                }
                
            break;

            // guard.
            case 5:

                // draw guard.
                renderer.drawImageClipped(22, x, y, widthsByFrame[frame], 19, offsetsByFrame[frame], 0);

            break;

            // eat.
            case 6:

                // draw boulder.
                renderer.drawImageClipped(17, x, y, 24, 24, getSpriteIndex() * -24, 0);

                // draw symbol.
                switch (symbol) {

                    // Symbols 0, 1 and 2 draw X, + and - at their own offsets; any other symbol
                    // leaves only the boulder.
                    case 0:
                        smallFont.draw(renderer, x + 6, y + 5, "X");
                    break;
                
                    case 1:
                        smallFont.draw(renderer, x + 1, y + 6, "+");
                    break;
                
                    case 2:
                        smallFont.draw(renderer, x + 1, y + 5, "-");
                    break;

                }
            
            break;
        
        }
        
        // draw value.
        if (state == 2 || state == 3 || state == 7 || state == 8) {
            
            // Idle, hold, spin and empty all show the value text over the boulder at rest.
            if (value == 0) {
                smallFont.draw(renderer, x + 7, y + 5, "?");
            }
            
            else if (value > 0) {
                smallFont.draw(renderer, x + 7, y + 5, value + "");
            }

            else {
                bigFont.draw(renderer, x + 3, y + 5, value + "");
            }
            
        }
        
        // spinning.
        if (state == 7 || state == 8) {
            // Spin and empty overlay frame spin of image 18; a finished spin leaves it at 0.
            renderer.drawImageClipped(18, x, y, 24, 24, -24 * spin, 0);
        }

    }
    
    // getter/setters.
    public final int getValue(){
        return value;
    }
    
    public final void setValue(int n) {
        value = n;
    }
    
    public final byte getState() {
        return state;
    }

    public final byte getSymbol() {
        return symbol;
    }
    
    public final void setState(byte b) {
    	state = b;
    }
   
    public final void setIdleState(byte state) {
        // Lets a caller pick where a finished number show returns, idle or another state.
        this.idleState = state;
    }
    
    public final void setSpin(int s) {
        spin = s;
    }

    // get sprite, as determined by type.
    private int getSpriteIndex() {
        
        // Frame index into image 17, chosen from value, symbol and state.
        int spriteIndex = 0;

        // no set value.
        if (value == 0) {
            
            // A zero value shows frame 5, except while eating, where symbol 0 picks frame 2 and
            // symbols 1 and 2 pick frame 4.
            if (state != 6) {
                spriteIndex = 5;
            }
            
            // blank symbol.
            else if (symbol == 0) {
                spriteIndex = 2;
            }
            
            // + or - symbol.
            else if (symbol == 1 || symbol == 2) {
                spriteIndex = 4;
            }
            
        }
        
        // positive.
        else if (value > 0) {

            // Positive values alternate by parity, so 4 gives frame 3 and 7 gives frame 0; every
            // negative value uses frame 1.
            if (value % 2 == 0) {
                spriteIndex = 3;
            }

            else {
                spriteIndex = 0;
            }
        }

        // negative.
        else {
            spriteIndex = 1;
        }

        return spriteIndex;
        
    }
    
}
