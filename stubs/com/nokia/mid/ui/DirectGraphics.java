// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
// fillPolygon fills the polygon in the given ARGB colour with MIDP's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // MIDP draws opaque: the alpha byte of argbColor is dropped
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int color = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        // Fan triangles fill convex polygons only, unlike Nokia's fillPolygon.
        for (int i = 1; i + 1 < nPoints; i++) {
            g.fillTriangle(xPoints[xOffset], yPoints[yOffset],
                    xPoints[xOffset + i], yPoints[yOffset + i],
                    xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
        }
        g.setColor(color);
    }
}
