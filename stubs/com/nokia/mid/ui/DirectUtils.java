// Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no registry here serves.
// Written from this project's callers: it draws 16-bit ARGB 4444 pixels on a MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

    private static final int FLIP_HORIZONTAL = 8192;
    private static final int FLIP_VERTICAL   = 16384;

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                                   int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    // Only the two flips are applied; rotation bits and format are ignored, unlike
                    // the Nokia API, which honours them.
                    int dstRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                    for (int col = 0; col < width; col++) {
                        int dstCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                        int p = pixels[offset + row * scanlength + col];
                        // Each nibble is doubled into its byte: 0xF8A3 becomes 0xFF88AA33.
                        argb[dstRow * width + dstCol] = ((p & 0xf000) << 12 | (p & 0xf00) << 8
                                                       | (p & 0xf0) << 4 | (p & 0xf)) * 0x11;
                    }
                }
                // Drawn as an RGB image, which blends alpha where transparency is set: MicroEmulator's
                // drawRGB overwrites the target's pixels instead.
                g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
