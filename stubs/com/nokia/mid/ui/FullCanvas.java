// stand-in for the phone's nokia ui api: a canvas that fills the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {

        // take the whole screen.
        setFullScreenMode(true);

    }

}
