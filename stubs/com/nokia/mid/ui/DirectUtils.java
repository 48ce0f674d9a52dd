// stand-in for the phone's nokia ui api: mirrored drawing through midp 2.0 drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() { }

    public static DirectGraphics getDirectGraphics(final Graphics g) {

        return new DirectGraphics() {

            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {

                // map the flip onto a sprite transform.
                int transform = Sprite.TRANS_NONE;

                // Combined flips or rotations draw unmirrored here, unlike Nokia's DirectGraphics,
                // which applies them.
                if (manipulation == FLIP_HORIZONTAL) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (manipulation == FLIP_VERTICAL) {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                }

                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);

            }

        };

    }

}
