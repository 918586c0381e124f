/*
 * Replacement for the Nokia UI API's DirectGraphics, which no package registry serves: only the
 * member the game calls, filling the polygon on the Graphics it was made for.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics _g) {
        g = _g;
    }

    /**
     * Fills the polygon with an ARGB colour, blended over what is drawn, by the even-odd rule:
     * each scanline through the pixel centres is filled between pairs of edge crossings.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE, top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left   = Math.min(left, xPoints[xOffset + i]);
            right  = Math.max(right, xPoints[xOffset + i]);
            top    = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int w = right - left, h = bottom - top;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] rgb = new int[w * h];
        int[] crossings = new int[nPoints];
        for (int y = 0; y < h; y++) {
            // pixel centres, doubled to stay in integers
            int cy = 2 * (top + y) + 1, n = 0;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                if ((2 * yi < cy) != (2 * yj < cy)) {
                    int x = xi + (cy - 2 * yi) * (xj - xi) / (2 * (yj - yi));
                    int k = n++;
                    for (; k > 0 && crossings[k - 1] > x; k--) {
                        crossings[k] = crossings[k - 1];
                    }
                    crossings[k] = x;
                }
            }
            for (int k = 0; k + 1 < n; k += 2) {
                for (int x = crossings[k]; x < crossings[k + 1]; x++) {
                    rgb[y * w + x - left] = argbColor;
                }
            }
        }
        g.drawImage(Image.createRGBImage(rgb, w, h, true), left, top, Graphics.LEFT | Graphics.TOP);
    }
}
