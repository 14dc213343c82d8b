/*
 * Stand-in for the phone's Nokia UI API (not served by any registry): only the member the game
 * calls. It hands out a DirectGraphics that draws through the MIDP Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
