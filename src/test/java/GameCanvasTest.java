/*
 * Tests how GameCanvas lays out on-screen messages and how it detects a message outside the grid.
 * Each message's alignment and anchor point set its bounding box, which is stored in the
 * messageLeft, messageRight, messageTop and messageBottom arrays. isOutOfBounds checks those boxes
 * against gridWidth and gridHeight. Both tests build a fresh GameCanvas on the MIDlet that start
 * launches once, so no messages carry over between tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest extends Harness {

	static Main main;

	@BeforeClass
	public static void start() {
		main = launchToTitle();
	}

	@Test
	public void addMessageAlignsTheTextToItsAnchor() {
		GameCanvas canvas = new GameCanvas(main);
		Font font = TextRenderer.boldFont;
		// For each of the three alignments, the box is w by h pixels. Alignment 0 starts the box
		// at the anchor, 1 centres it with a w/2 offset, and 2 ends it on the anchor. For example,
		// if w were 40, alignment 2 at x=50 gives a left edge of 50-40+1=11 and a right edge of
		// 50.
		int w = font.stringWidth("Result"), h = font.getHeight();
		for (int align = 0; align < 3; align++)
			canvas.addMessage("Result", false, align, align, 50, 40, 0, 0, font, 0, 0, 0, 0);
		// A wrapped message ignores alignment: its box is exactly the given corners, 5,6 to 70,80,
		// as the fourth entry of each array shows.
		canvas.addMessage("Wrapped text", true, 1, 1, 5, 6, 70, 80, font, 0, 0, 0, 0);
		assertArrayEquals(new int[] {50, 50 - w / 2, 50 - w + 1, 5}, new int[] {canvas.messageLeft[0], canvas.messageLeft[1], canvas.messageLeft[2], canvas.messageLeft[3]});
		assertArrayEquals(new int[] {50 + w - 1, 50 - w / 2 + w - 1, 50, 70}, new int[] {canvas.messageRight[0], canvas.messageRight[1], canvas.messageRight[2], canvas.messageRight[3]});
		assertArrayEquals(new int[] {40, 40 - h / 2, 40 - h + 1, 6}, new int[] {canvas.messageTop[0], canvas.messageTop[1], canvas.messageTop[2], canvas.messageTop[3]});
		assertArrayEquals(new int[] {40 + h - 1, 40 - h / 2 + h - 1, 40, 80}, new int[] {canvas.messageBottom[0], canvas.messageBottom[1], canvas.messageBottom[2], canvas.messageBottom[3]});
	}

	@Test
	public void isOutOfBoundsFindsAMessageBeyondTheGrid() {
		GameCanvas canvas = new GameCanvas(main);
		Font font = TextRenderer.smallFont;
		// The message is centred and bottom-anchored on gridHeight-1, so its last row is the
		// grid's last row; anchoring it on gridHeight instead puts it one row past.
		canvas.addMessage("T: 1", false, 1, 2, canvas.gridWidth / 2, canvas.gridHeight - 1, 0, 0, font, 0, 0, 0, 0);
		assertFalse(canvas.isOutOfBounds());
		canvas.clearMessages();
		canvas.addMessage("T: 1", false, 1, 2, canvas.gridWidth / 2, canvas.gridHeight, 0, 0, font, 0, 0, 0, 0);
		assertTrue(canvas.isOutOfBounds());
		canvas.clearMessages();
		// This message is right-aligned on x=3 at the top. The test expects its box to start left
		// of column 0, since the text is wider than four pixels.
		canvas.addMessage("T: 1", false, 2, 0, 3, 0, 0, 0, font, 0, 0, 0, 0);
		assertTrue(canvas.isOutOfBounds());
	}

}
