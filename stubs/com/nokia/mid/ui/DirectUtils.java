// Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no registry serves: it hands out the
// DirectGraphics that draws through a plain MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
