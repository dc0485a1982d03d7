/*
 * Stand-in for the Nokia UI API's DirectGraphics: fillPolygon draws through the MIDP Graphics.
 * The colour's alpha byte is honoured as far as MIDP allows: a fully transparent colour draws
 * nothing, any other is drawn opaque (MIDP Graphics has no alpha blending).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		if ((argbColor >>> 24) == 0 || nPoints < 3)
			return;
		int saved = g.getColor();
		g.setColor(argbColor & 0xFFFFFF);
		// A polygon is filled as a fan of triangles from its first point.
		for (int i = 1; i + 1 < nPoints; i++)
			g.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i], yPoints[yOffset + i],
					xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
		g.setColor(saved);
	}
}
