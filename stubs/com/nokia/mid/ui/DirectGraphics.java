/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member the
 * game calls. See README.md.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /**
     * Draws the image turned counter-clockwise by rotation degrees (0, 90, 180 or 270).
     */
    void drawImage(Image image, int x, int y, int anchor, int rotation);
}
