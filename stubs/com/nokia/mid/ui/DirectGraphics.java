// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves:
// draws 16-bit ARGB 4444 pixels through the MIDP 2.0 Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format)
    {
        int[] rgb = new int[width * height];
        for(int row = 0; row < height; row++)
            for(int col = 0; col < width; col++)
            {
                int p = pixels[offset + row * scanlength + col];
                int argb = 0;
                for(int shift = 0; shift < 16; shift += 4)
                    argb |= (p >> shift & 0xf) * 0x11 << (shift << 1);
                rgb[row * width + col] = transparency ? argb : argb | 0xff000000;
            }
        graphics.drawRGB(rgb, 0, width, x, y, width, height, transparency);
    }
}
