/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only what the
 * game calls. A manipulation code is drawn with the MIDP drawRegion transform at the same index,
 * as ScreenRenderer's own drawRegion branch does.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private static final int[] MANIPULATIONS = {0, 8372, 8192, 180, 8462, 90, 270, 8282};

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = 0;
        for (int i = 0; i < MANIPULATIONS.length; i++) {
            if (MANIPULATIONS[i] == manipulation) {
                transform = i;
            }
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
