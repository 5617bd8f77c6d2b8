/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves.
 * Only what the game calls: 16-bit pixels in format 444 (0x0RGB) or 4444
 * (0xARGB) are turned into ARGB and drawn as a MIDP 2.0 RGB image
 * (MicroEmulator's drawRGB leaves out the Graphics' translation).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

	Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/** The format the screen takes without conversion. */
	public int getNativePixelFormat() {
		return 4444;
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		if (format != 444 && format != 4444) throw new IllegalArgumentException();
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int pixel = pixels[offset + row * scanlength + col];
				// the alpha nibble counts only in format 4444 with transparency
				int alpha = (format == 4444 && transparency) ? (pixel >> 12) & 0xf : 0xf;
				// each 4 bit channel n becomes the 8 bit value n*0x11
				argb[row * width + col] = (alpha * 0x11) << 24 | (((pixel >> 8) & 0xf) * 0x11) << 16
						| (((pixel >> 4) & 0xf) * 0x11) << 8 | (pixel & 0xf) * 0x11;
			}
		}
		graphics.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
	}

}
