// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: draws a flipped image through
// MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the whole image through drawRegion using only the flip bits; unlike the real
 * DirectGraphics, rotation values in manipulation are ignored.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int flip = manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL);
        int transform = flip == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR
                : flip == FLIP_VERTICAL ? Sprite.TRANS_MIRROR_ROT180
                : flip != 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
