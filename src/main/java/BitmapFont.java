// bitmap font.
public final class BitmapFont {

    // state.
    private byte[] advances;    // advance (x) of this character.
    private short[] offsets;    // position of this character in bitmap.
    private byte spacing;   // vertical distance between lines.
    private short baseIndex;
    private int letterSpacing;
    private int[] charIndex = new int[255];   // index table.
    private boolean imageMode;
    
    public BitmapFont(short baseIndex, byte[] widths, byte spacing, char[] charmap) {
        
        // init.
        this.baseIndex = baseIndex;
        advances = widths;
        this.spacing = spacing;
        offsets = new short[widths.length];

        // each offset is the one before it, plus the previous char's width.
        for (int i = 1; i < advances.length; i++) {
            offsets[i] += offsets[i - 1] + advances[i - 1];
        }
        
        // reverse index the specified character set.
        for (int i = 0; i < charIndex.length; i++) {
            
            charIndex[i] = -1;
            
            for (int j = 0; j < charmap.length; j++) {
                
                if (i == charmap[j]) {
                    
                    charIndex[i] = j;
                    break;
                    
                }
                
            }
            
        }
        
    }

    // render text with crude offset.
    public final void draw(final SpriteRenderer renderer, int x, int y, String s) {
        
        // do draw.
        drawChars(renderer, x, y, s.toCharArray(), 0, s.length());
        
    }
    
    // draw text beginning at specified offset in char array.
    private void drawChars(final SpriteRenderer renderer, int x, int y, final char[] chars, int j, int l) {

        // reset clip rect.
        renderer.resetClip();
        
        // loop.
        for (int i = j; i < l; i++) {
 
            // blit.
            if (chars[i] < charIndex.length && charIndex[chars[i]] != -1) {
                
                if (imageMode) {
                    renderer.drawImage(baseIndex + charIndex[chars[i]], x, y);   
                } else {
                    renderer.drawImageClipped(baseIndex, x, y, advances[charIndex[chars[i]]], spacing, -offsets[charIndex[chars[i]]], 0);   
                }
                 
                // increment.
                x += advances[charIndex[chars[i]]] - letterSpacing;
                
            }

        }
        
        // reset clip.
        renderer.resetClip();

    }

    // draw aligned to left, center, or right.
    public final void drawAligned(final SpriteRenderer renderer, int x, int y, String s, byte align) {
        
        // do draw.
        drawAlignedChars(renderer, x, y, s.toCharArray(), 0, s.length(), align);
        
    }

    private void drawAlignedChars(final SpriteRenderer renderer, int x, int y, char[] s, int k, int l, byte align) {

        // adjust base coordinate.
        switch(align) {
            
            // centered, so shift by half the width.
            case 1:
                x -= measureRange(s, k, l) / 2;
            break;
            
            // right aligned.
            case 2:
                x -= measureRange(s, k, l);
            break;
        
            // left aligned.
            default:
            break;
        
        }

        // draw.
        drawChars(renderer, x, y, s, k, l);

    }

    private int charAdvance(char c) {

        if (c >= charIndex.length || charIndex[c] == -1) {
            return 0;
        }
        
        return advances[charIndex[c]];

    }
        
    private int measure(char[] chars) {
        return measureRange(chars, 0, chars.length);
    }
    
    private int measureRange(final char[] chars, int j, int l) {
        
        // store.
        int w = 0;
        
        // loop.
        for (int i = j; i < l + j; i++) {
            
            // get advance.
            int c;
            
            // increment.
            if ((c = charAdvance(chars[i])) != -1) {
                w += c;
            }
            
        }
        
        // remove letter spacing between characters.
        if (chars.length > 0) {
            w -= (chars.length - 1) * letterSpacing;
        }
        
        // got.
        return w;

    }
    
    public final int textWidth(String s) {
        return measure(s.toCharArray());
    }
    
    public final int lineHeight() {
        return spacing;
    }

    public final String[] wrap(char[] chars, int width) {

        // store.
        int j = 0;  // start of current line.
        int count = 0;  // number of lines.
        int w = 0;  // width of current line.
        int[] toks = new int[chars.length];  // line end offsets.
        int lastSpace;  // last space character.

        // loop.
        while (j < chars.length) {

            // reset.
            w = 0;
            lastSpace = 0;

            // loop each char.
            int i;
            for (i = j; i < chars.length; i++) {

                // newline.
                if (chars[i] == '\n') {

                    chars[i] = ' ';
                    toks[count++] = i + 1;
                    j = i + 1;

                    break;

                }

                // increment.
                w += charAdvance(chars[i]) - letterSpacing;

                // test for wrapping.
                if (w > width) {

                    // break after the last space of this line.
                    if (lastSpace > j) {

                        toks[count++] = lastSpace + 1;
                        j = lastSpace + 1;

                    }

                    // character split, taking at least one character.
                    else {

                        if (i == j) {
                            i++;
                        }

                        toks[count++] = i;
                        j = i;

                    }

                    // next line.
                    break;


                    // store most recent space.
                } else if (chars[i] == 0x20) {
                    lastSpace = i;
                }

            }

            // end.
            if (i == chars.length) {
                break;
            }

        }

        // add leftover as last line.
        if (j != chars.length) {
            toks[count++] = chars.length;
        }

        // copy lines into array.
        String[] tokens = new String[count];
        int i = 0;
        int l = 0;

        // loop.
        for (j = 0; j < tokens.length; j++) {

            i = toks[j];
            tokens[j] = new String(chars, l, i - l);
            l = i;

        }

        return tokens;

    }

    public final void setLetterSpacing(int spacing) {
    	letterSpacing = spacing;
    }

}
