/*
 * Tests IndexedCanvas, an image of palette indexes, one byte per pixel, held in pixels with its
 * width and height. The first test writes small run-length files into the test classes' folder and
 * reads them back with loadRle. Other tests convert indexes to an Image with toImage, scale
 * indexes onto another canvas with blit, draw with paint, and map RGB to the closest palette
 * index. The launch in loadPalette has to happen before any test: the tests rely on the palette
 * indexes and on the running game's gameScreen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class IndexedCanvasTest extends Harness {

	static Main main;

	@BeforeClass
	public static void loadPalette() {
		main = launchToTitle();
	}

	@Test
	public void loadRleReadsRawRowsRunPairsAndRepeatedBytes() throws Exception {
		// In mode 0 the six bytes are the pixels as they are. In mode 1 the bytes are value/count
		// pairs, so 7,4 gives four 7s and 9,2 gives two 9s. In mode 2 the test expects 5,5,3 to
		// give three 5s, with 7,8,9 copied as they are.
		checkRle(0, new int[] {1, 2, 3, 4, 5, 6}, new byte[] {1, 2, 3, 4, 5, 6});
		checkRle(1, new int[] {7, 4, 9, 2}, new byte[] {7, 7, 7, 7, 9, 9});
		checkRle(2, new int[] {5, 5, 3, 7, 8, 9}, new byte[] {5, 5, 5, 7, 8, 9});
		// A resource that cannot be found makes loadRle return false instead of throwing.
		assertFalse(new IndexedCanvas().loadRle("/missing.imp"));
		// raw rows cut short
		writeImp("short.imp", new byte[] {3, 0, 2, 0, 0, 1, 2, 3, 4});
		assertFalse(new IndexedCanvas().loadRle("/short.imp"));
	}

	/** Writes a 3x2 image in the given mode beside the test classes and loads it back. */
	void checkRle(int mode, int[] data, byte[] pixels) throws Exception {
		// The header is five bytes: width 3 in byte 0, height 2 in byte 2 and the mode in byte 4.
		// The data follows from byte 5; the other header bytes stay 0.
		byte[] bytes = new byte[5 + data.length];
		bytes[0] = 3;
		bytes[2] = 2;
		bytes[4] = (byte) mode;
		for (int i = 0; i < data.length; i++) bytes[5 + i] = (byte) data[i];
		writeImp("mode" + mode + ".imp", bytes);
		IndexedCanvas canvas = new IndexedCanvas();
		assertTrue(canvas.loadRle("/mode" + mode + ".imp"));
		assertEquals(3, canvas.width);
		assertEquals(2, canvas.height);
		assertArrayEquals(pixels, canvas.pixels);
	}

	void writeImp(String name, byte[] bytes) throws Exception {
		// The file goes into the folder of the compiled test class, so the leading-slash name used
		// by loadRle can find it as a resource.
		FileOutputStream out = new FileOutputStream(new File(new File(IndexedCanvasTest.class.getResource("IndexedCanvasTest.class").toURI()).getParentFile(), name));
		out.write(bytes);
		out.close();
	}

	@Test
	public void toImageGivesAPngOfThePaletteColours() {
		byte[] colours = {IndexedCanvas.blackIndex, IndexedCanvas.whiteIndex, IndexedCanvas.redIndex,
				IndexedCanvas.greenIndex, IndexedCanvas.blueIndex, IndexedCanvas.yellowIndex};
		IndexedCanvas canvas = new IndexedCanvas();
		canvas.resize(3, 2);
		System.arraycopy(colours, 0, canvas.pixels, 0, 6);
		Image image = canvas.toImage();
		int[] argb = new int[6];
		image.getRGB(argb, 0, 3, 0, 0, 3, 2);
		// getRGB also returns alpha, so only the low 24 bits are compared with the palette colour.
		for (int i = 0; i < 6; i++) assertEquals(IndexedCanvas.toRgb(colours[i]), argb[i] & 0xffffff);
		// the 300x300 grid of a 320x320 screen holds more than one stored block
		canvas.resize(300, 300);
		Arrays.fill(canvas.pixels, IndexedCanvas.whiteIndex);
		canvas.pixels[300 * 300 - 1] = IndexedCanvas.redIndex;
		image = canvas.toImage();
		// This reads the last two pixels of the bottom row, columns 298 and 299. Only the very
		// last pixel was set to red.
		image.getRGB(argb, 0, 2, 298, 299, 2, 1);
		assertEquals(0xffffff, argb[0] & 0xffffff);
		assertEquals(0xff0000, argb[1] & 0xffffff);
	}

	@Test
	public void blitScalesAndLeavesTheTransparentIndexOut() {
		byte red = IndexedCanvas.redIndex, white = IndexedCanvas.whiteIndex, clear = IndexedCanvas.transparentIndex;
		IndexedCanvas source = new IndexedCanvas();
		source.resize(3, 1);
		source.pixels[0] = clear;
		source.pixels[1] = red;
		source.pixels[2] = clear;
		IndexedCanvas target = new IndexedCanvas();
		target.resize(6, 2);
		Arrays.fill(target.pixels, white);
		// The 3x1 source is doubled onto the 6x2 target. The red middle pixel covers columns 2 and
		// 3 of both rows, and the transparent pixels at both ends leave the white in place.
		source.blit(target, 0, 0, 5, 1, 0, 0, 2, 0, false);
		assertArrayEquals(new byte[] {white, white, red, red, white, white, white, white, red, red, white, white}, target.pixels);
		// at 1:1 the exact mode copies the rows as they are
		source.blit(target, 3, 1, 5, 1, 0, 0, 2, 0, true);
		// The exact copy puts all three source bytes at columns 3 to 5 of row 1, transparent index
		// included. This replaces the red the first blit left at column 3.
		assertArrayEquals(new byte[] {white, white, red, red, white, white, white, white, red, clear, red, clear}, target.pixels);
		// a tracked target marks only its own rows
		GameCanvas screen = main.gameScreen;
		target.resize(screen.gridWidth, screen.gridHeight);
		target.trackChanges = true;
		// The target has the game screen's grid size, and the arguments reach past its top and
		// bottom. The test expects the red pixel to land at index 2 and the game screen's
		// dirtyRows entry for row 0 to be 1.
		source.blit(target, 0, -2, 5, screen.gridHeight + 1, 0, 0, 2, 0, false);
		assertEquals(red, target.pixels[2]);
		assertEquals(1, screen.dirtyRows[0]);
	}

	@Test
	public void paintDrawsEveryRowWithoutTheScreensCells() {
		IndexedCanvas canvas = new IndexedCanvas();
		canvas.resize(2, 1);
		canvas.pixels[0] = IndexedCanvas.redIndex;
		canvas.pixels[1] = IndexedCanvas.blueIndex;
		canvas.trackChanges = true;
		Image image = Image.createImage(2, 1);
		byte[] cells = main.gameScreen.cells;
		// With cells set to null, paint has to draw both pixels without the screen's cells. The
		// finally block puts them back, so later tests and the game loop find them again.
		main.gameScreen.cells = null;
		try {
			canvas.paint(image.getGraphics(), 0, 0, false);
		} finally {
			main.gameScreen.cells = cells;
		}
		int[] argb = new int[2];
		image.getRGB(argb, 0, 2, 0, 0, 2, 1);
		assertEquals(0xff0000, argb[0] & 0xffffff);
		assertEquals(0x0000ff, argb[1] & 0xffffff);
	}

	@Test
	public void closestIndexPicksTheNearestPaletteColour() {
		// Magenta is nearest to the transparent index, whose colour MainTest shows to be 0xff00ff.
		assertEquals(IndexedCanvas.transparentIndex, IndexedCanvas.closestIndex(250, 5, 250));
		assertEquals(0x0033cc, IndexedCanvas.toRgb(IndexedCanvas.closestIndex(0x0e, 0x33, 0xb6)));
		// of two as near, the first
		assertEquals(IndexedCanvas.blackIndex, IndexedCanvas.closestIndex(3, 3, 3));
		assertEquals(0xffffff, IndexedCanvas.toRgb(IndexedCanvas.whiteIndex));
		assertEquals(0xff0000, IndexedCanvas.toRgb(IndexedCanvas.redIndex));
		byte[] named = {IndexedCanvas.transparentIndex, IndexedCanvas.blackIndex, IndexedCanvas.whiteIndex, IndexedCanvas.redIndex,
				IndexedCanvas.greenIndex, IndexedCanvas.blueIndex, IndexedCanvas.yellowIndex, IndexedCanvas.orangeIndex, IndexedCanvas.grayIndex};
		// Every pair of named indexes is compared once, so no two names share a palette slot.
		for (int i = 0; i < named.length; i++)
			for (int j = i + 1; j < named.length; j++) assertTrue(named[i] != named[j]);
	}

}
