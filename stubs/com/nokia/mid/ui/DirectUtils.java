/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the member the game
 * calls. Its DirectGraphics draws through Graphics.drawRegion with the matching Sprite transform.
 * See README.md.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int rotation) {
                // Sprite turns clockwise, so a counter-clockwise 90 is its 270.
                int transform;
                switch (((rotation % 360) + 360) % 360) {
                case 90:
                    transform = Sprite.TRANS_ROT270;
                    break;
                case 180:
                    transform = Sprite.TRANS_ROT180;
                    break;
                case 270:
                    transform = Sprite.TRANS_ROT90;
                    break;
                default:
                    transform = Sprite.TRANS_NONE;
                    break;
                }
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
