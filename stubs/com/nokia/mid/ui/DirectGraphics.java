// Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry here serves.
// It holds only the member that this project calls; DirectUtils gives the working object.
package com.nokia.mid.ui;

public interface DirectGraphics {

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format);
}
