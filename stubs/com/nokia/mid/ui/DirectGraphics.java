// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves:
// draws 16-bit ARGB 4444 pixels through the MIDP 2.0 Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    /**
     * Unlike the Nokia class, manipulation is ignored here (no flip or rotation) and format is too
     * (always ARGB 4444).
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format)
    {
        // only the part inside the clip: drawRGB refuses pixels off the screen
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        if(left >= right || top >= bottom)
            return;
        int w = right - left;
        int[] rgb = new int[w * (bottom - top)];
        for(int row = top; row < bottom; row++)
            for(int col = left; col < right; col++)
            {
                int p = pixels[offset + (row - y) * scanlength + col - x];
                int argb = 0;
                for(int shift = 0; shift < 16; shift += 4)
                    argb |= (p >> shift & 0xf) * 0x11 << (shift << 1);
                rgb[(row - top) * w + col - left] = transparency ? argb : argb | 0xff000000;
            }
        graphics.drawRGB(rgb, 0, w, left, top, w, bottom - top, transparency);
    }
}
