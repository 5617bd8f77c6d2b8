/*
 * Tests TextRenderer's text drawing on images created off screen. The first test checks that
 * drawWrappedText, for each back style, draws the same pixels as drawOutlinedString. The second
 * checks the line counts drawWrappedText returns for empty text and for a box too narrow for a
 * character. start launches the MIDlet once so that TextRenderer's fonts are available.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRendererTest extends Harness {

	@BeforeClass
	public static void start() {
		launchToTitle();
	}

	@Test
	public void wrappedTextDrawsEachBackStyleAsAnOutlinedString() {
		Font font = TextRenderer.boldFont;
		for (int style = 1; style <= 5; style++) {
			Image wrapped = Image.createImage(80, 3 * font.getHeight()), outlined = Image.createImage(80, 3 * font.getHeight());
			// The box spans the whole image. The outlined string is drawn at 1,1, so wrapped text
			// is expected to start one pixel inside its box, leaving room for the outline.
			TextRenderer.drawWrappedText(wrapped.getGraphics(), 0, 0, 79, 3 * font.getHeight() - 1, "Top 5", font, 0xff0000, 0x0000ff, 0, style, 0);
			TextRenderer.drawOutlinedString(outlined.getGraphics(), 1, 1, "Top 5", font, 0xff0000, 0x0000ff, style);
			assertArrayEquals("back style " + style, rgb(outlined), rgb(wrapped));
		}
	}

	int[] rgb(Image image) {
		int[] argb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return argb;
	}

	/**
	 * The timeout makes the test fail instead of hanging if a character wider than the box loops
	 * forever.
	 */
	@Test(timeout = 5000)
	public void wrappedTextEndsOnEmptyTextAndOnACharWiderThanTheBox() {
		Graphics g = Image.createImage(40, 40).getGraphics();
		Font font = TextRenderer.mainFont;
		// With no text, the result is expected to be minus the number of whole lines that fit in
		// the 40-pixel box.
		assertEquals(-(40 / font.getHeight()), TextRenderer.drawWrappedText(g, 0, 0, 39, 39, "", font, 0, 0, 0, 0, 0));
		// a box one pixel wide inside its outline takes a char a line
		assertEquals(2 - 3 / font.getHeight(), TextRenderer.drawWrappedText(g, 0, 0, 2, 4, "WW", font, 0, 0, 0, 1, 0));
	}

}
