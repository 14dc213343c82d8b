/*
 * Stand-in for the phone's Nokia UI API (not served by any registry): only drawPixels, for the one
 * pixel format the game uses, 4444 ARGB, with no manipulation or a horizontal flip (8192). The
 * pixels are turned into ARGB ints and drawn through the wrapped Graphics as an RGB image, which
 * keeps alpha 0 transparent and clips at the screen's edges (the emulator's drawRGB does neither).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Draws width x height pixels read from offset, scanlength apart; manipulation 8192 mirrors
	 * them left to right. Without transparency every pixel is drawn opaque.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int pixel = pixels[offset + row * scanlength + col];
				int alpha = transparency ? pixel >> 12 & 0xf : 0xf;
				// Each 4-bit channel n becomes n * 17, so 0xf gives 0xff.
				int color = alpha * 17 << 24 | (pixel >> 8 & 0xf) * 17 << 16 | (pixel >> 4 & 0xf) * 17 << 8 | (pixel & 0xf) * 17;
				argb[row * width + (manipulation == 8192 ? width - 1 - col : col)] = color;
			}
		}
		graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
