// stand-in for the phone's nokia ui api: drawing with mirroring.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    // manipulations.
    int FLIP_HORIZONTAL = 1;
    int FLIP_VERTICAL = 2;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

}
