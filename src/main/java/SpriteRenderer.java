import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// holds image data.
public final class SpriteRenderer {
    
    // image state.
    protected Image[] images;
    
    // direct graphics.
    private Graphics graphics;
    private DirectGraphics directGraphics;
    
    private boolean cacheImages = true;
    private byte[] atlasData;
    private int[] atlasOffsets;
    
    // cached fade image.
    private int markerOffset = -1;
    private int markerLength;
    private byte[] markerData;
    private int[] crcTable;
    
    protected SpriteRenderer(short length) {

        // create structures.
        images = new Image[length];
        
        // get offset table.
        loadOffsets();

    }
    
    private void loadOffsets() {
        
        // load jar offsets.
        try {

            DataInputStream in;

            // create data stream.
            if ((in = RecordStore.openResource("/image.dat")) != null) {

                int len = in.readInt() + 1;
                atlasOffsets = new int[len];

                // load offset table.
                for (int i = 0; i < len; i++) {
                    atlasOffsets[i] = in.readInt();
                }

                in.close();

            }

        } catch (Exception e) { }
        
    }
    
    // load image.
    private void loadImage(int i) {
  
        // load from atlas.
        if (atlasOffsets != null && i < atlasOffsets.length - 1
                && atlasOffsets[i + 1] - atlasOffsets[i] > 0) {

            // load buffer.
            loadAtlas();

            // create image from offset and length.
            images[i] = Image.createImage(atlasData, atlasOffsets[i], atlasOffsets[i + 1] - atlasOffsets[i]);
            
            if (!cacheImages) {
                atlasData = null;
            }

        }

        // load from png file.
        else {

            try {
                images[i] = Image.createImage("/" + i + ".png");
            }

            catch (Exception e) { }

        }
        
    }
    
    // get image.
    private Image getImage(int i) {
        
        // init if not done yet.
        if (images[i] == null) {
            loadImage(i);
        }
        
        return images[i];
        
    }
    
    // get width.
    public final int getWidth(int index) {
        return getImage(index).getWidth();
    }
    
    // get height.
    public final int getHeight(int index) {
        return getImage(index).getHeight();
    }

    // set graphics object used during rendering.
    protected final void setGraphics(Graphics g) {
        
    	// set graphics.
    	graphics = g;
    	directGraphics = DirectUtils.getDirectGraphics(graphics);

    }

    // draw image by ID.
    public final void drawImage(int index, int x, int y) {
        graphics.drawImage(getImage(index), x, y, 0);
    }
    
    // draw image in clipped subregion.
    public final void drawImageClipped(
    		int index, int clipX, int clipY, int clipW, int clipH, int dx, int dy) {

    	// set clip.
    	setClipRect(clipX, clipY, clipW, clipH);

    	// draw.
    	drawImage(index, clipX + dx, clipY + dy);

    }

    // clear specified portion of buffer as solid color.
    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    // set clip rectangle.
    public final void setClipRect(int x, int y, int w, int h) {

    	// set appropriate clip region in all orientations.
    	graphics.setClip(x, y, w, h);
    	graphics.clipRect(x, y, w, h);

    }
    
    public final void resetClip() {
        graphics.setClip(0, 0, 1000, 1000);
    }
    
    // set RGB paint color.
    public final void setColorRgb(int r, int g, int b) {

    	// set
    	graphics.setColor(r, g, b);

    }

    // set RGB paint color.
    public final void setColor(int rgb) {

    	// set
    	graphics.setColor(rgb);

    }
    
    // translate drawing.
    public final void translate(int x, int y) { 
    	graphics.translate(x, y);
    	
    }

    // draw clipped, with optional horizontal or vertical mirroring.
    public final void drawImageAnchored(
    		int index, int clipX, int clipY, int clipW, int clipH, int dx, int dy, int trans) {
    	
    	// set clip.
    	setClipRect(clipX, clipY, clipW, clipH);
    
    	// draw transformed image.
        switch(trans) {
        
            // no transform.
            case 0:
                drawImage(index, clipX + dx, clipY + dy);
            break;
        
            // mirror horizonal.
            case 1:
                directGraphics.drawImage(getImage(index), clipX - dx - getImage(index).getWidth() + clipW, clipY + dy, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;

            // mirror vertical.
            case 2:
                directGraphics.drawImage(getImage(index), clipX + dx, clipY - dy - getImage(index).getHeight() + clipH, 0, DirectGraphics.FLIP_VERTICAL);
            break;
        
        }
    }
    
    // draw a full screen image w/ transform.
    public final void drawImageFullClip(int index, int x, int y, int trans) {
        
        // save clip.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        
        // reset clip.
        resetClip();
        
        // draw full screen.
        switch(trans) {
            
            // no transform.
            case 0:
                drawImage(index, x, y);
            break;
        
            // mirror horizonal.
            case 1:
                directGraphics.drawImage(getImage(index), x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;

            // mirror vertical.
            case 2:
                directGraphics.drawImage(getImage(index), x, y, 0, DirectGraphics.FLIP_VERTICAL);
            break;
        
        }
        
        // restore clip.
        setClipRect(clipX, clipY, clipW, clipH);
        
    }
    
    // load the atlas when caching, else release it.
    public final void flush() {

        if (cacheImages) {

            loadAtlas();

        }

        else {

            atlasData = null;

        }

    }
    
    // load atlas bytes.
    private void loadAtlas() {

        if (atlasData == null) {

            try {

                DataInputStream in;

                // create data stream.
                in = RecordStore.openResource("/image.dat");

                // read offsets.
                int len = in.readInt() + 1;
                atlasOffsets = new int[len];

                // load offset table.
                for (int i = 0; i < len; i++) {
                    atlasOffsets[i] = in.readInt();
                }

                // create buffer.
                atlasData = new byte[atlasOffsets[len - 1]];

                // read atlas file into buffer.
                in.readFully(atlasData);
                in.close();

            } catch (Exception e) { }

        }

    }
    
    // load image from atlas.
    public final void loadImageFromAtlas(int index, int resIndex, int pcentShift, int r, int g, int b) {
        
        // refresh.
        loadAtlas();

        // get offset.
        int off = atlasOffsets[index];
        int len;

        // skip empty entries.
        if ((len = atlasOffsets[index + 1] - atlasOffsets[index]) == 0) {
            return;
        }

        // adjust colors.
        findMarker(off, len);
        applyFade(pcentShift, r, g, b);

        // initialize image.
        try {
            images[resIndex] = Image.createImage(atlasData, off, len);
        } catch (Exception e) { }

        if (!cacheImages) {

            // invalidate atlas.
            atlasData = null;

        }
        
        else if (markerOffset != -1) {
            
            // restore original marker bytes in atlas.
            System.arraycopy(markerData, 0, atlasData, markerOffset, markerLength + 8);
            
        }

        // free marker.
        markerData = null;

    }

    // apply % change in color.
    private void applyFade(int colorDelta, int rc, int gc, int bc) {

        // replace n% of hue in marker data.
        if (markerOffset != -1) {
            
            // premultiply.
            final int pR = rc * colorDelta;
            final int pG = gc * colorDelta;
            final int pB = bc * colorDelta;
            
            // alter data.
            for (int i = markerOffset + 4; i < markerLength + markerOffset + 4; i += 3) {

                // compute initial.
                int r = ((atlasData[i] & 0xFF) * (100 - colorDelta) + pR) / 100;
                int g = ((atlasData[i + 1] & 0xFF) * (100 - colorDelta) + pG) / 100;
                int b = ((atlasData[i + 2] & 0xFF) * (100 - colorDelta) + pB) / 100;

                // clamp.
                atlasData[i] = (r > 255 ? (byte) 0xFF : (byte) r);
                atlasData[i + 1] = (g > 255 ? (byte) 0xFF : (byte) g);
                atlasData[i + 2] = (b > 255 ? (byte) 0xFF : (byte) b);

            }

            computeCrc(atlasData, markerOffset, markerLength + 4);

        }

    }

    private void findMarker(int off, int len) {

        // locate marker.
        final byte[] seq = new byte[]{'P', 'L', 'T', 'E'};
        markerOffset = indexOf(atlasData, off, len, seq);

        // save marker bytes.
        if (markerOffset != -1) {

            markerLength = RecordStore.bytesToInt(atlasData[markerOffset - 4], atlasData[markerOffset - 3], atlasData[markerOffset - 2], atlasData[markerOffset - 1]);
            markerData = new byte[markerLength + 8];
            System.arraycopy(atlasData, markerOffset, markerData, 0, markerLength + 8);

        }

    }

    // compute crc32 over the range and store it right after it.
    private void computeCrc(byte[] buf, int off, int len) {

        // generate.
        if (crcTable == null) {

            final int cPolynomial = 0xEDB88320;
            crcTable = new int[256];
            int n, k, c;

            for (n = 0; n < 256; n++) {

                c = n;
                k = 8;

                while (--k >= 0) {
                    c = ((c & 1) != 0) ? (cPolynomial ^ (c >>> 1)) : (c >>> 1);
                }

                crcTable[n] = c;

            }

        }

        // compute crc.
        int crc = -1;

        while (--len >= 0) {
            crc = crcTable[(crc ^ buf[off++]) & 0xFF] ^ (crc >>> 8);
        }

        System.arraycopy(RecordStore.intToBytes(~crc), 0, buf, off + len + 1, 4);

    }

    private static int indexOf(byte[] src, int j, int max, byte[] target) {

        final int to = j + max - target.length;

        for (int i = j; i < to; i++) {

            if (src[i] == target[0]) {

                if (src[i + 1] == target[1] && src[i + 2] == target[2] && src[i + 3] == target[3]) {
                    return i;
                }

            }

        }

        return -1;

    }

}
