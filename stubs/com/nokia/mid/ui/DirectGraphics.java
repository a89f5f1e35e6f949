// Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which no registry serves: drawImage with
// the horizontal flip (8192) draws the mirrored image through MIDP 2.0 drawRegion, 0 draws it as is.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;
	private Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		if (manipulation == FLIP_HORIZONTAL) {
			graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
		} else {
			graphics.drawImage(image, x, y, anchor);
		}
	}
}
