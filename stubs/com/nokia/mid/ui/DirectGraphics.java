// Stand-in for Nokia's UI extension (com.nokia.mid.ui), which no registry serves: drawPixels for the
// ARGB 8888 format, drawn through MIDP's Graphics as an RGB image (MicroEmulator's drawRGB paints
// transparent pixels black).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
    public static final int TYPE_INT_8888_ARGB = 8888;

    private final Graphics graphics;

    DirectGraphics(Graphics g)
    {
        graphics = g;
    }

    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
    {
        // Unlike Nokia's, rejects other pixel formats and flips or rotations.
        if(format != TYPE_INT_8888_ARGB || manipulation != 0)
            throw new IllegalArgumentException();
        int[] region = new int[width * height];
        for(int row = 0; row < height; row++)
            System.arraycopy(pixels, offset + row * scanlength, region, row * width, width);
        graphics.drawImage(Image.createRGBImage(region, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
