/*
 * Keeps an 8-bit paletted bitmap in a byte array, one palette index per pixel, and draws lines,
 * rectangles and scaled copies into it, loads it from a run-length resource, paints it to a
 * Graphics and turns it into a PNG Image. A palette shared by all instances must be loaded first
 * by loadPalette; it maps each index to RGB and, when app.isNokia, to 16-bit 4444 values, and the
 * same load picks the indices nearest to a few named colors. setPixel, drawLine and the scaled
 * blit never write transparentIndex. When trackChanges is set, writes mark per-pixel flags in
 * app.gameScreen.cells, laid out with app.gameScreen.rowStride, and per-row flags in dirtyRows,
 * and paint then redraws only the marked runs and clears their flags. toImage packs pixels and
 * palette into an uncompressed PNG byte stream that the platform decodes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pixels are stored row-major, pixel (x,y) at pixels[y*width+x]; resize, clear and loadRle set
 * width, height and pixels together.
 */
public class IndexedCanvas
{
	public int width=0, height=0;
	byte[] pixels=null;
	/**
	 * When true, writes mark app.gameScreen flags for paint's incremental redraw, so
	 * app.gameScreen must then exist.
	 */
	boolean trackChanges=false;
	/**
	 * Static, so the Main passed to a constructor is shared by every instance; change tracking,
	 * blit and paint reach app.gameScreen through it.
	 */
	static Main app;
	
	/**
	 * Holds 256 entries in 768 bytes; bytes are signed, so readers mask with 0xff or use
	 * toUnsigned.
	 */
	static byte[] palette = null;  //format: RGB,RGB,RGB,ad infinitum
	/**
	 * Filled only when app.isNokia; paint reads it whenever directGraphics exists, which also
	 * requires app.isNokia.
	 */
	static short[] palette444 = null;
	/**
	 * Palette indices nearest to fixed RGB colors, recomputed on every loadPalette;
	 * transparentIndex is the entry closest to magenta (255,0,255).
	 */
	public static byte transparentIndex, blackIndex, whiteIndex, redIndex, greenIndex, blueIndex, yellowIndex, orangeIndex, grayIndex;
	
	/**
	 * Obtained on the first Nokia paint and cached; pixelFormat holds the native format it
	 * reports, narrowed to 4444 or 444.
	 */
	DirectGraphics directGraphics = null;
	int pixelFormat = 0;
	
	/**
	 * Storing mainClass in the static app replaces it for all canvases.
	 */
	public IndexedCanvas(Main mainClass) { app = mainClass; }
	
	public IndexedCanvas() { }
	
	public void loadPalette(String filename)
	{
		DataInputStream ins = null;
		InputStream stream = null;
		try
		{
			// A missing resource leaves ins null, and the method returns without touching the
			// palette.
			stream = getClass().getResourceAsStream(filename); if (stream != null) ins = new DataInputStream(stream);
			if (ins != null)
			{
				try
				{
					// Reuses an existing array after zeroing it, otherwise allocates 768 bytes;
					// readFully needs all 768 bytes or throws, and the inner catch then only
					// closes the stream, leaving the named indices unchanged.
					if (palette != null) { for (int i = 0; i < 256*3; palette[i] = 0, i++); } else { palette=new byte[256*3]; }
					ins.readFully(palette);
					ins.close();
					// The 4444 table is rebuilt only on Nokia devices, since only the
					// DirectGraphics path in paint reads it.
					if (app.isNokia)
					{
						palette444 = null;
						palette444=new short[256*3];
						for (int i = 0; i < 256; i++)
						{
							palette444[i] = toPalette444(toSigned(i));
						}
					}
					
					transparentIndex = closestIndex(255,0,255);
					blackIndex = closestIndex(0,0,0);
					whiteIndex = closestIndex(255,255,255);
					redIndex = closestIndex(255,0,0);
					greenIndex = closestIndex(0,255,0);
					blueIndex = closestIndex(0,0,255);
					yellowIndex = closestIndex(255,255,0);
					orangeIndex = closestIndex(255,160,0);
					grayIndex = closestIndex(160,160,160);
				}
				catch (IOException e) { ins.close(); }
			}
		}
		catch (IOException e) { }
	}
	
	public static int toUnsigned(byte signed)
	{
		// Maps a byte back to 0..255, e.g. -56 becomes 200; same result as signed & 0xff.
		int result; if (signed < 0) { result=256+signed; } else { result=signed; }
		return result;
	}
	
	public static byte toSigned(int unsigned)
	{
		// Inverse of toUnsigned for 0..255, e.g. 200 becomes -56.
		byte result; if (unsigned < 128) { result=(byte) unsigned; } else { result=(byte) (unsigned-256); }
		return result;
	}
	
	/**
	 * Linear search over all 256 entries by Manhattan distance |dR|+|dG|+|dB|. maxDistance starts
	 * at 765, the largest possible sum, and the strict less-than keeps the first of equally near
	 * entries; if every entry is 765 away, index 0 is returned. Example: for (255,160,0) an entry
	 * (250,150,0) scores 5+10+0=15.
	 */
	public static int nearestIndex(int r, int g, int b)
	{
		int index = 0;
		int distance;
		int maxDistance = (255+255+255);
		for (int i = 0; i < 256; i++)
		{
			int palR=toUnsigned(palette[i*3+0]), palG=toUnsigned(palette[i*3+1]), palB=toUnsigned(palette[i*3+2]);
			distance = Math.abs(palR-r) + Math.abs(palG-g) + Math.abs(palB-b);
			if (distance < maxDistance) { index = i; maxDistance = distance; }
		}
		return index;
	}
	
	/**
	 * Same search, returned as the signed byte that pixels and the named index fields store.
	 */
	public static byte closestIndex(int r, int g, int b) { return toSigned(nearestIndex(r,g,b)); }
	
	public static int toRgb(byte color)
	{
		int index=toUnsigned(color);
		// Packs the entry as 0xRRGGBB for Graphics.setColor; masking with 0xff undoes sign
		// extension of bytes above 127.
		return ((palette[index*3+0]&0xff)<<16)|((palette[index*3+1]&0xff)<<8)|(palette[index*3+2]&0xff);
	}
	
	public static short toPalette444(byte color)
	{
		int index=toUnsigned(color);
		// Keeps the top four bits of each channel and sets alpha to 0xf, so (200,100,50) gives
		// 0xfc63; the shift sign-extends negative bytes but the 0x0f mask drops those bits.
		return (short) (0xf000 | (((palette[index*3+0] >> 4) & 0x0f) << 8) | (((palette[index*3+1] >> 4) & 0x0f) << 4) | ((palette[index*3+2] >> 4) & 0x0f));
	}
	
	/**
	 * Reads outside the canvas yield transparentIndex rather than throwing.
	 */
	public byte getPixel(int x, int y) { if (x < 0 || y < 0 || x >= width || y >= height) { return transparentIndex; } return pixels[y*width+x]; }
	
	/**
	 * Ignores out-of-range coordinates, the transparent color and writes that would not change the
	 * pixel, so only real changes reach gameScreen.setCell.
	 */
	public void setPixel(int x, int y, byte color) { if (x < 0 || y < 0 || x >= width || y >= height || color == transparentIndex || pixels[y*width+x] == color) { return; } if (trackChanges) { app.gameScreen.setCell(x,y); } pixels[y*width+x]=color; }
	
	/**
	 * Draws any line by recursive midpoint subdivision: ends at most 1 apart on both axes are
	 * plotted, otherwise the segment splits at the integer midpoint. Example: (0,0)-(4,2) splits
	 * at (2,1), then at (1,0) and (3,1), plotting (0,0),(1,0),(2,1),(3,1),(4,2). Points go through
	 * setPixel, which clips, skips transparency and drops the repeated write of a shared midpoint.
	 */
	public void drawSegment(int x1, int y1, int x2, int y2, byte color)
	{
		if (Math.abs(x2-x1) <= 1 && Math.abs(y2-y1) <= 1)
		{
			setPixel(x1, y1, color);
			// Skips the second write when the segment is a single point.
			if (x2 != x1 || y2 != y1) { setPixel(x2, y2, color); }
		}
		else
		{
			drawSegment(x1, y1, (x1+x2)/2, (y1+y2)/2, color);
			drawSegment((x1+x2)/2, (y1+y2)/2, x2, y2, color);
		}
	}
	
	public void drawLine(int x1, int y1, int x2, int y2, byte color)
	{
		// Transparent lines are no-ops; axis-aligned lines are clipped and written directly rather
		// than through setPixel.
		if (color == transparentIndex) { return; }
		if (y1 == y2 && x1 == x2) { setPixel(x1, y1, color); return; }
		else if (y1 == y2)
		{
			if (x2 < x1) { int temp=x1; x1=x2; x2=temp; }
			// After ordering x1<=x2, a row wholly off the canvas is rejected, then the ends are
			// clamped, e.g. x1=-5, x2=400 on a 320-wide canvas fills 0..319.
			if (x2 < 0 || x1 >= width || y1 < 0 || y1 >= height) { return; }
			if (x1 < 0) { x1 = 0; } if (x2 >= width) { x2 = width-1; }
			// Cells are indexed with rowStride, which may differ from width, and only pixels whose
			// value changes are marked.
			for (int x = x1; x <= x2; x++) { if (pixels[y1*width+x] != color) { if (trackChanges) { app.gameScreen.cells[y1*app.gameScreen.rowStride+x] = 1; } pixels[y1*width+x] = color; } } //fill in horizontal segments
			// The row is flagged dirty whenever the line reached the canvas, even if no pixel
			// changed.
			if (trackChanges) { app.gameScreen.dirtyRows[y1] = 1; } return;
		}
		else if (x1 == x2)
		{
			if (y2 < y1) { int temp=y1; y1=y2; y2=temp; }
			if (y2 < 0 || y1 >= height || x1 < 0 || x1 >= width) { return; }
			if (y1 < 0) { y1 = 0; } if (y2 >= height) { y2 = height-1; }
			// Here the row flag is set per changed pixel, so rows with no change stay clean.
			for (int y = y1; y <= y2; y++) { if (pixels[y*width+x1] != color) { if (trackChanges) { app.gameScreen.cells[y*app.gameScreen.rowStride+x1] = 1; app.gameScreen.dirtyRows[y] = 1; } pixels[y*width+x1] = color; } } //fill in vertical segments
			return;
		}
		// Diagonal lines fall back to drawSegment, which clips per pixel.
		drawSegment(x1, y1, x2, y2, color);
	}
	
	public void fillRect(int x1, int y1, int x2, int y2, byte color)
	{
		// Fast path needs ordered corners fully inside the canvas, a non-transparent color and
		// change tracking with a gameScreen; it writes rows directly and flags every row of the
		// rectangle dirty.
		if (x1 <= x2 && y1 <= y2 && x1 >= 0 && y1 >= 0 && x2 <= width-1 && y2 <= height-1 && app.gameScreen != null && trackChanges && color != transparentIndex)
		{
			for (int y = y1; y <= y2; y++)
			{
				int soff = y*width;
				int doff = y*app.gameScreen.rowStride;
				for (int x = x1; x <= x2; x++) { if (pixels[soff+x] != color) { pixels[soff+x] = color; app.gameScreen.cells[doff+x] = 1; } }
				app.gameScreen.dirtyRows[y] = 1;
			}
		}
		else
		{
			// Otherwise each row becomes a horizontal drawLine, which orders the x ends, clips and
			// skips transparency; only y needs ordering for the loop to run.
			if (y1 > y2) { int temp=y1; y1=y2; y2=temp; }
			for (int y = y1; y <= y2; y++) { drawLine(x1, y, x2, y, color); }
		}
	}
	
	/**
	 * Four inclusive edges; each corner is drawn twice, the second write being dropped as
	 * unchanged.
	 */
	public void drawRect(int x1, int y1, int x2, int y2, byte color) { drawLine(x1, y1, x2, y1, color); drawLine(x2, y1, x2, y2, color); drawLine(x2, y2, x1, y2, color); drawLine(x1, y2, x1, y1, color); }
	
	/**
	 * Dropping the old array through clear before allocating lets the old pixels be reclaimed
	 * first; the new array starts as all index 0. An OutOfMemoryError is reported via
	 * app.showMessage instead of propagating.
	 */
	public void resize(int newWidth, int newHeight) { try { if (pixels != null || newWidth != 0 || newHeight != 0) { clear(); } width=newWidth; height=newHeight; pixels=new byte[width*height]; } catch (OutOfMemoryError exc) { app.showMessage("Error","memoryfatal"); } }
	
	public void clear() { width = 0; height = 0; pixels = null; }
	
	/**
	 * Reads a resource whose header is width and height as 16-bit little-endian values and a mode
	 * byte: 0 means raw rows, 1 means (value, count) pairs, 2 means literal bytes where two equal
	 * bytes in a row are followed by the total run length. Returns false when the resource is
	 * missing or a read fails, including running out of data; the canvas is cleared first in every
	 * case.
	 */
	public boolean loadRle(String filename)
	{
		try
		{
			int fill, datapos=0;
			DataInputStream ins = null;
			InputStream stream = null;
			clear();
			try
			{
				stream = getClass().getResourceAsStream(filename); if (stream != null) ins = new DataInputStream(stream);
				if (ins != null)
				{
					try
					{
						// Low byte first, e.g. bytes 0x40 0x01 give width 320.
						width = ins.readUnsignedByte() | (ins.readUnsignedByte() << 8);
						height = ins.readUnsignedByte() | (ins.readUnsignedByte() << 8);
						pixels = new byte[width*height];
						// Any other mode value leaves pixels all zero and still returns true.
						fill = ins.readUnsignedByte();
						//raw rows
						if (fill==0) { for (int y = 0; y < height; y++) { ins.readFully(pixels, width*y, width); } }
						//single byte fill
						if (fill==1) { while (datapos < width*height) { byte od=ins.readByte(); fill=ins.readUnsignedByte(); for (int i = 0; i < fill; pixels[datapos]=od,datapos++,i++); } }
						//a repeated byte is followed by its run length
						if (fill==2)
						{
							// od is a one-byte lookahead holding the next unwritten value.
							// Example: with 6 pixels, bytes A B B 4 C decode as A, then the equal
							// pair B B with count 4 gives B B B B, then C, for A B B B B C.
							byte od = 0;
							while (datapos < width*height)
							{
								if (datapos == 0) { od=ins.readByte(); }
								// The final pixel is stored without reading a further lookahead,
								// and after a run the next lookahead is read only if pixels
								// remain, so the stream needs no byte past the last pixel.
								if (datapos+1 < width*height) { byte d=od; od=ins.readByte(); if (d == od) { fill=ins.readUnsignedByte(); for (int i=0; i<fill; pixels[datapos]=d,datapos++,i++); if (datapos < width*height) { od=ins.readByte(); } } else { pixels[datapos]=d; datapos++; } }
								else { pixels[datapos]=od; datapos++; }
							}
						}
						ins.close(); 
					}
					catch (IOException e) { ins.close(); return false; }
				}
				else { return false; }
			}
			catch (IOException e) { return false; }
		}
		catch (OutOfMemoryError exc) { app.showMessage("Error","memoryfatal"); return false; }
		return true;
	}
	
	/**
	 * Copies the inclusive source rectangle of this canvas onto the inclusive target rectangle of
	 * targetImage, scaling by nearest-neighbour sampling. Target corners are put in order; source
	 * corners are used as given. app.gameScreen must be non-null on the scaling path, since its
	 * rowStride is read for every row.
	 */
	public void blit(IndexedCanvas targetImage, int tX1, int tY1, int tX2, int tY2, int sX1, int sY1, int sX2, int sY2, boolean exactModeOk)
	{
		int x, y, tX, tY;
		int xm, ym, xerr, yerr, color;
		byte c, oc;
		if (tY2 < tY1) { int temp = tY2; tY2 = tY1; tY1 = temp; }
		if (tX2 < tX1) { int temp = tX2; tX2 = tX1; tX1 = temp; }
		// source step per target pixel, in 1/256 units
		xm = 256*(sX2-sX1+1)/(tX2-tX1+1);
		// Example: 10 source columns onto 20 target columns gives xm = 2560/20 = 128, so each
		// source column fills two target columns.
		ym = 256*(sY2-sY1+1)/(tY2-tY1+1);
		// Unscaled copy: whole rows via arraycopy, transparent bytes included, skipping rows
		// outside the target but not clipping columns, and marking no cells or rows.
		if (xm == 256 && ym == 256 && exactModeOk)
		{
			for (y = 0; y <= tY2-tY1; y++) { if (y+tY1 < 0 || y+tY1 >= targetImage.height) { continue; } System.arraycopy(pixels, (y+sY1)*width+sX1, targetImage.pixels, (y+tY1)*targetImage.width+tX1, tX2-tX1+1); }
		}
		else
		{
			// Source position in 8.8 fixed point; the arithmetic shift floors negative positions,
			// so they fall outside the source and sample as transparent.
			y=sY1<<8;
			for (tY = tY1; tY <= tY2; tY++)
			{
				int soff=tY*targetImage.width, doff=tY*app.gameScreen.rowStride;
				yerr=y>>8;
				x=sX1<<8;
				// Each target row is scanned into runs of equal sampled color, oc the run's color
				// and seclen its length, so clipping and writing happen once per run.
				oc=transparentIndex;
				int seclen=0;
				for (tX = tX1; tX <= tX2; tX++)
				{
					xerr=x>>8;
					if (xerr < 0 || yerr < 0 || xerr >= width || yerr >= height) { color=transparentIndex; }
					else { color=pixels[yerr*width+xerr]; }
					c=(byte) color;
					if (seclen == 0) { oc=c; seclen++; }
					else
					{
						if (oc != c)
						{
							// write out the finished run unless it is transparent
							if (oc != transparentIndex)
							{
								// The run covers target columns tX-seclen..tX-1; it is skipped
								// when off the target and otherwise clamped to the target width.
								int start = tX-seclen, end = tX-1;
								if (end >= 0 && start < targetImage.width && tY >= 0 && tY < targetImage.height)
								{
									if (start < 0) { start=0; }
									if (end >= targetImage.width) { end=targetImage.width-1; }
									// With tracking, only changed pixels are written and marked in
									// cells; the row flag is set after the row.
									if (targetImage.trackChanges)
									{
										for (int i = start; i <= end; i++) { if (targetImage.pixels[soff+i] != oc) { targetImage.pixels[soff+i] = oc; app.gameScreen.cells[doff+i] = 1; } }
									}
									else
									{
										for (int i = start; i <= end; i++) { targetImage.pixels[soff+i] = oc; }
									}
								}
							}
							oc=c; seclen=1;
						}
						else { seclen++; }
					}
					x+=xm;
				}
				// Flushes the run that reached tX2, which no color change could have ended.
				if (oc != transparentIndex)
				{
					int start = tX2-seclen+1, end = tX2;
					if (end >= 0 && start < targetImage.width && tY >= 0 && tY < targetImage.height)
					{
						if (start < 0) { start=0; }
						if (end >= targetImage.width) { end=targetImage.width-1; }
						if (targetImage.trackChanges)
						{
							for (int i = start; i <= end; i++) { if (targetImage.pixels[soff+i] != oc) { targetImage.pixels[soff+i] = oc; app.gameScreen.cells[doff+i] = 1; } }
						}
						else
						{
							for (int i = start; i <= end; i++) { targetImage.pixels[soff+i] = oc; }
						}
					}
				}
				y+=ym;
				// Every in-range target row is flagged dirty when tracking, whether or not a pixel
				// changed.
				if (targetImage.trackChanges && tY >= 0 && tY < targetImage.height) { app.gameScreen.dirtyRows[tY] = 1; }
			}
		}
	}
	
	/**
	 * Draws the canvas at offset (sx,sy) as horizontal one-color runs, through
	 * DirectGraphics.drawPixels when available and the run fits rgbBuffer, else with setColor and
	 * drawLine. With tracking and forceAll false it visits only rows flagged in dirtyRows and
	 * draws only runs of changed cells, clearing their flags; otherwise it draws every pixel.
	 * Transparent-index pixels are painted in their palette color like any other.
	 */
	public void paint(Graphics g, int sx, int sy, boolean forceAll)
	{
		try
		{
			// DirectGraphics comes from the first Graphics seen and is reused for later calls; a
			// failure leaves it null so drawLine is used.
			if (app.isNokia && directGraphics == null)
			{
				directGraphics = DirectUtils.getDirectGraphics(g);
				pixelFormat = directGraphics.getNativePixelFormat();
				// only the 4444 and 444 formats fit the 444 palette
				if (pixelFormat != 4444 && pixelFormat != 444) { pixelFormat = 444; }
			}
		}
		catch (IllegalArgumentException exc) { } 
		catch (NullPointerException exc) { }
		
		// A run reaches drawPixels only if it is at most 320 pixels, which is also the scanlength;
		// longer runs use drawLine.
		short[] rgbBuffer = new short[320];
		
		if (trackChanges && !forceAll && app.gameScreen != null && app.gameScreen.cells != null)
		{
			for (int row = 0; row < height; row++)
			{
				if (app.gameScreen.dirtyRows[row] == 0) { continue; }
				int offset = row*app.gameScreen.rowStride;
				int seclen = 0;
				byte oc = transparentIndex;
				int soff = row*width;
				for (int col = 0; col < width; col++)
				{
					if (app.gameScreen.cells[offset+col]==0)
					{
						// an unchanged cell ends the current run
						if (seclen > 0)
						{
							// The run ending at col started at col-seclen; its cells are reset to
							// 0 after drawing so the next paint skips them.
							int x = col-seclen;
							int y = row;
							boolean useDraw = false;
							if (directGraphics != null && seclen <= rgbBuffer.length)
							{
								int index = 0;
								if (oc < 0) { index = 256 + oc; } else { index = oc; }
								short rgb444 = palette444[index];
								for (int i = 0; i < seclen; i++) { rgbBuffer[i]=rgb444; }
								// With height 1 only the first seclen entries are read; an
								// IllegalArgumentException falls back to drawLine.
								try { directGraphics.drawPixels(rgbBuffer, false, 0, 320, sx+x, sy+y, seclen, 1, 0, pixelFormat); }
								catch (IllegalArgumentException e) { useDraw = true; }
							}
							else { useDraw = true; }
							if (useDraw)
							{
								try { g.setColor(toRgb(oc)); } catch (IllegalArgumentException exc) { }
								g.drawLine((sx+x), (sy+y), (sx+(x+seclen)-1), (sy+y));
							}
							for (int i=0; i<seclen; i++) { app.gameScreen.cells[offset+x+i] = 0; }
							seclen=0;
						}
						continue;
					}
					byte c=pixels[soff+col];
					if (seclen == 0) { oc=c; seclen++; }
					else
					{
						// A color change inside changed cells also ends the run, since each run is
						// drawn in one color.
						if (oc != c)
						{
							int x = col-seclen;
							int y = row;
							boolean useDraw = false;
							if (directGraphics != null && seclen <= rgbBuffer.length)
							{
								int index = 0;
								if (oc < 0) { index = 256 + oc; } else { index = oc; }
								short rgb444 = palette444[index];
								for (int i = 0; i < seclen; i++) { rgbBuffer[i]=rgb444; }
								try { directGraphics.drawPixels(rgbBuffer, false, 0, 320, sx+x, sy+y, seclen, 1, 0, pixelFormat); }
								catch (IllegalArgumentException e) { useDraw = true; }
							}
							else { useDraw = true; }
							if (useDraw)
							{
								try { g.setColor(toRgb(oc)); } catch (IllegalArgumentException exc) { }
								g.drawLine((sx+x), (sy+y), (sx+(x+seclen)-1), (sy+y));
							}
							for (int i=0; i<seclen; i++) { app.gameScreen.cells[offset+x+i] = 0; }
							seclen=1; oc=c;
						}
						else { seclen++; }
					}
				}
				// Flushes a run that reached the last column; the row's dirty flag is cleared
				// here.
				if (seclen>0)
				{
					int x = width-seclen;
					int y = row;
					boolean useDraw = false;
					if (directGraphics != null && seclen <= rgbBuffer.length)
					{
						int index = 0;
						if (oc < 0) { index = 256 + oc; } else { index = oc; }
						short rgb444 = palette444[index];
						for (int i = 0; i < seclen; i++) { rgbBuffer[i]=rgb444; }
						try { directGraphics.drawPixels(rgbBuffer, false, 0, 320, sx+x, sy+y, seclen, 1, 0, pixelFormat); }
						catch (IllegalArgumentException e) { useDraw = true; }
					}
					else { useDraw = true; }
					if (useDraw)
					{
						try { g.setColor(toRgb(oc)); } catch (IllegalArgumentException exc) { }
						g.drawLine((sx+x), (sy+y), (sx+(x+seclen)-1), (sy+y));
					}
					for (int i=0; i<seclen; i++) { app.gameScreen.cells[offset+x+i] = 0; }
					app.gameScreen.dirtyRows[row] = 0;
				}
			}
		}
		else
		{
			// Full repaint: every pixel is drawn regardless of flags, and tracking flags are reset
			// as runs are drawn.
			for (int row = 0; row < height; row++)
			{
				int seclen = 0;
				byte oc = transparentIndex;
				int soff = row*width;
				// Offset is 0 without a gameScreen; it is used only when tracking.
				int offset = (app.gameScreen != null) ? row*app.gameScreen.rowStride : 0;
				for (int col = 0; col < width; col++)
				{
					byte c=pixels[soff+col];
					if (seclen == 0) { oc=c; seclen++; }
					else
					{
						if (oc != c)
						{
							int x = col-seclen;
							int y = row;
							boolean useDraw = false;
							if (directGraphics != null && seclen <= rgbBuffer.length)
							{
								int index = 0;
								if (oc < 0) { index = 256 + oc; } else { index = oc; }
								short rgb444 = palette444[index];
								for (int i = 0; i < seclen; i++) { rgbBuffer[i]=rgb444; }
								try { directGraphics.drawPixels(rgbBuffer, false, 0, 320, sx+x, sy+y, seclen, 1, 0, pixelFormat); }
								catch (IllegalArgumentException e) { useDraw = true; }
							}
							else { useDraw = true; }
							if (useDraw)
							{
								try { g.setColor(toRgb(oc)); } catch (IllegalArgumentException exc) { }
								g.drawLine((sx+x), (sy+y), (sx+(x+seclen)-1), (sy+y));
							}
							if (trackChanges && app.gameScreen != null && app.gameScreen.cells != null) { for (int i=0; i<seclen; i++) { app.gameScreen.cells[offset+x+i] = 0; } }
							seclen=1; oc=c;
						}
						else { seclen++; }
					}
				}
				// For a nonzero width the last run always exists and starts at width-seclen.
				int x = width-seclen;
				int y = row;
				boolean useDraw = false;
				if (directGraphics != null && seclen <= rgbBuffer.length)
				{
					int index = 0;
					if (oc < 0) { index = 256 + oc; } else { index = oc; }
					short rgb444 = palette444[index];
					for (int i = 0; i < seclen; i++) { rgbBuffer[i]=rgb444; }
					try { directGraphics.drawPixels(rgbBuffer, false, 0, 320, sx+x, sy+y, seclen, 1, 0, pixelFormat); }
					catch (IllegalArgumentException e) { useDraw = true; }
				}
				else { useDraw = true; }
				if (useDraw)
				{
					try { g.setColor(toRgb(oc)); } catch (IllegalArgumentException exc) { }
					g.drawLine((sx+x), (sy+y), (sx+(x+seclen)-1), (sy+y));
				}
				if (trackChanges && app.gameScreen != null && app.gameScreen.cells != null && app.gameScreen.dirtyRows != null) { for (int i=0; i<seclen; i++) { app.gameScreen.cells[offset+x+i] = 0; } app.gameScreen.dirtyRows[row] = 0; }
			}
		}
	}
	
	/**
	 * Adler-32 modulus, the largest prime below 65536.
	 */
	static final int ADLER_MODULUS = 65521;
	
	// table used to generate CRCs for PNG
	static int[] crcTable = null;
	
	// polynomial used to generate the CRC table
	static final int CRC_POLYNOMIAL = 0xEDB88320;
	
	/**
	 * Scratch buffer for toImage, dropped after the image is created.
	 */
	byte[] pngBuffer=null;
	
	/**
	 * Table-driven CRC-32 over len bytes from offset, starting at 0xFFFFFFFF without the final
	 * inversion; callers store 255 minus each byte, which is that inversion. The 0xFF mask makes
	 * the byte's sign irrelevant.
	 */
	public int crc32(int offset, int len) { int x=offset; int crc=0xFFFFFFFF; while (len-->0) { crc=(crc>>>8)^crcTable[(crc^pngBuffer[x++])&0xFF]; } return crc; }
	
	/**
	 * Builds an uncompressed PNG in memory and decodes it with Image.createImage. Signature at 0,
	 * IHDR at 8, PLTE at 33 with palette bytes from 41, IDAT at 813 with the zlib stream from 821
	 * and raw rows from 828, then Adler-32, IDAT CRC and IEND. Returns null if decoding fails or
	 * memory runs out.
	 */
	public Image toImage()
	{
		Image result = null;
		
		try
		{
			// a stored deflate block holds at most 65535 bytes, each further one needs a 5 byte header
			int extra = 5*(((width+1)*height-1)/65535);
			// 828 header bytes, N data bytes, extra block headers, 4 Adler bytes, then 4 IDAT CRC
			// and 12 IEND bytes.
			pngBuffer=new byte[828+(width+1)*height+extra+4+16];
			
			// image rows, each preceded by filter type 0
			for (int y = 0; y < height; y++)
			{
				// Filter type 0 stores the row's bytes unchanged.
				pngBuffer[828+(width+1)*y+0]=(byte) 0;
				for (int x = 0; x < width; x++)
				{
					// Data is written contiguously first; the split into blocks happens after the
					// Adler sum.
					pngBuffer[828+(width+1)*y+1+x]=pixels[width*y+x];
				}
			}
			
			for (int x = 0; x < 256; x++)
			{
				pngBuffer[41 + x*3 + 0] = palette[x*3 + 0]; //R
				pngBuffer[41 + x*3 + 1] = palette[x*3 + 1]; //G
				pngBuffer[41 + x*3 + 2] = palette[x*3 + 2]; //B
			}
			
			// Built once and shared by all instances; entry n is the CRC step for byte value n.
			if (crcTable == null)
			{
				crcTable = new int[256];
				// make CRC table  
				for(int n=0; n<=255; n++)
				{
					int c = n;
					for(int k=8; k>0; --k)
					{
						if((c&1)==1)
						{
							c = CRC_POLYNOMIAL ^ (c >>> 1);
						}
						else
						{
							c >>>= 1;
						}
					}
					crcTable[n] = c;
				}
			}
			
			// PNG signature
			pngBuffer[0] = (byte)137;
			pngBuffer[1] = (byte) 80;
			pngBuffer[2] = (byte) 78;
			pngBuffer[3] = (byte) 71;
			pngBuffer[4] = (byte) 13;
			pngBuffer[5] = (byte) 10;
			pngBuffer[6] = (byte) 26;
			pngBuffer[7] = (byte) 10;
			
			////////////////////////////////////
			// IHDR chunk
			////////////////////////////////////
			
			// data size
			pngBuffer[8] = (byte) 0;
			pngBuffer[9] = (byte) 0;
			pngBuffer[10] = (byte) 0;
			pngBuffer[11] = (byte) 13;
			// chunk type
			pngBuffer[12] = (byte) 73;    // 'I'
			pngBuffer[13] = (byte) 72;    // 'H'
			pngBuffer[14] = (byte) 68;    // 'D'
			pngBuffer[15] = (byte) 82;    // 'R'
			// chunk data - width
			pngBuffer[16] = (byte) ((width>>24) & 0xff);  // format: MSB, LSB
			pngBuffer[17] = (byte) ((width>>16) & 0xff);
			pngBuffer[18] = (byte) ((width>>8) & 0xff);
			pngBuffer[19] = (byte) (width & 0xff);
			// chunk data - height
			pngBuffer[20] = (byte) ((height>>24) & 0xff);  // format: MSB, LSB
			pngBuffer[21] = (byte) ((height>>16) & 0xff);
			pngBuffer[22] = (byte) ((height>>8) & 0xff);
			pngBuffer[23] = (byte) (height & 0xff);
			// chunk data - bit depth
			pngBuffer[24] = (byte) 8;  // indexed 8-bit
			// chunk data - colour type
			pngBuffer[25] = (byte) 3;
			// chunk data - compression method
			pngBuffer[26] = (byte) 0;
			// chunk data - filter method
			pngBuffer[27] = (byte) 0;
			// chunk data - interlace method
			pngBuffer[28] = (byte) 0;
			// chunk CRC32 - size excluded, from type to data
			int chunkcrc32 = crc32(12, 17);
			// The 17 covered bytes are 4 type and 13 data bytes.
			pngBuffer[29] = (byte) (255-((chunkcrc32>>24) & 0xff));
			pngBuffer[30] = (byte) (255-((chunkcrc32>>16) & 0xff));
			pngBuffer[31] = (byte) (255-((chunkcrc32>>8) & 0xff));
			pngBuffer[32] = (byte) (255-(chunkcrc32 & 0xff));
			
			////////////////////////////////////
			// PLTE chunk
			////////////////////////////////////
			
			// data size
			pngBuffer[33] = (byte) 0;
			// Length 0x300 = 768, 256 entries of 3 bytes.
			pngBuffer[34] = (byte) 0;
			pngBuffer[35] = (byte) 3;
			pngBuffer[36] = (byte) 0;
			// chunk type
			pngBuffer[37] = (byte) 80;    // 'P'
			pngBuffer[38] = (byte) 76;    // 'L'
			pngBuffer[39] = (byte) 84;    // 'T'
			pngBuffer[40] = (byte) 69;    // 'E'
			// chunk data
			// (colors)
			// chunk CRC32 - size excluded, from type to data
			chunkcrc32 = crc32(37, 772);
			// Covers the 4 type bytes and the 768 color bytes ending at 808.
			pngBuffer[809] = (byte) (255-((chunkcrc32>>24) & 0xff));
			pngBuffer[810] = (byte) (255-((chunkcrc32>>16) & 0xff));
			pngBuffer[811] = (byte) (255-((chunkcrc32>>8) & 0xff));
			pngBuffer[812] = (byte) (255-(chunkcrc32 & 0xff));
			
			////////////////////////////////////
			// IDAT chunk
			////////////////////////////////////
			
			// data size
			pngBuffer[813] = (byte) ((((width+1)*height+extra+4+7)>>24) & 0xff);  // format: MSB, LSB
			// Length counts 2 zlib header bytes, the first 5-byte block header, N data bytes,
			// extra, and 4 Adler bytes.
			pngBuffer[814] = (byte) ((((width+1)*height+extra+4+7)>>16) & 0xff);
			pngBuffer[815] = (byte) ((((width+1)*height+extra+4+7)>>8) & 0xff);
			pngBuffer[816] = (byte) (((width+1)*height+extra+4+7) & 0xff);
			// chunk type
			pngBuffer[817] = (byte) 73;    // 'I'
			pngBuffer[818] = (byte) 68;    // 'D'
			pngBuffer[819] = (byte) 65;    // 'A'
			pngBuffer[820] = (byte) 84;    // 'T'
			// zlib header
			pngBuffer[821] = (byte) 120;
			// 0x78 0x01 selects deflate with a 32K window; 0x7801 is a multiple of 31, as the zlib
			// header check requires.
			pngBuffer[822] = (byte) 1;
			// deflate block header: final (unless more blocks follow), stored
			pngBuffer[823] = (byte) (extra == 0 ? 129 : 128);
			// stored block length and its complement
			pngBuffer[824] = toSigned(Math.min((width+1)*height, 65535)%256);
			// In the byte at 823, bit 0 marks the final block and zero bits 1-2 select a stored
			// block; the rest is padding. The length at 824-825 is little-endian, capped at 65535,
			// followed by its one's complement.
			pngBuffer[825] = toSigned(Math.min((width+1)*height, 65535)/256);
			pngBuffer[826] = (byte) (pngBuffer[824] ^ 0xff);
			pngBuffer[827] = (byte) (pngBuffer[825] ^ 0xff);
			
			// zlib uncompressed block here
			
			// zlib checksum placeholder
			pngBuffer[828+(width+1)*height+extra+0]=(byte) 0;
			// Adler and CRC slots are zeroed here and filled once their input is final.
			pngBuffer[828+(width+1)*height+extra+1]=(byte) 0;
			pngBuffer[828+(width+1)*height+extra+2]=(byte) 0;
			pngBuffer[828+(width+1)*height+extra+3]=(byte) 0;
			
			// IDAT chunk CRC32 placeholder
			pngBuffer[828+(width+1)*height+extra+4+0]=(byte) 0;
			pngBuffer[828+(width+1)*height+extra+4+1]=(byte) 0;
			pngBuffer[828+(width+1)*height+extra+4+2]=(byte) 0;
			pngBuffer[828+(width+1)*height+extra+4+3]=(byte) 0;
			
			////////////////////////////////////
			// IEND chunk
			////////////////////////////////////
			
			// data size
			pngBuffer[828+(width+1)*height+extra+4+4]=(byte) 0;
			pngBuffer[828+(width+1)*height+extra+4+5]=(byte) 0;
			pngBuffer[828+(width+1)*height+extra+4+6]=(byte) 0;
			pngBuffer[828+(width+1)*height+extra+4+7]=(byte) 0;
			// chunk type
			pngBuffer[828+(width+1)*height+extra+4+8] = (byte) 73;    // 'I'
			pngBuffer[828+(width+1)*height+extra+4+9] = (byte) 69;    // 'E'
			pngBuffer[828+(width+1)*height+extra+4+10] = (byte) 78;   // 'N'
			pngBuffer[828+(width+1)*height+extra+4+11] = (byte) 68;   // 'D'
			// chunk data (none)
			// chunk CRC32 - no data bytes
			chunkcrc32 = crc32(828+(width+1)*height+extra+4+8, 4);
			// IEND carries no data, so its CRC covers the four type bytes only.
			pngBuffer[828+(width+1)*height+extra+4+12] = (byte) (255-((chunkcrc32>>24) & 0xff));
			pngBuffer[828+(width+1)*height+extra+4+13] = (byte) (255-((chunkcrc32>>16) & 0xff));
			pngBuffer[828+(width+1)*height+extra+4+14] = (byte) (255-((chunkcrc32>>8) & 0xff));
			pngBuffer[828+(width+1)*height+extra+4+15] = (byte) (255-(chunkcrc32 & 0xff));
			
			// zlib checksum
			int s1 = 1;
			// Adler-32 runs over the N contiguous raw bytes before the split: s1 is 1 plus the
			// byte sum and s2 the sum of successive s1 values, both mod 65521.
			int s2 = 0;
			// adler32 generation
			int n = (width+1)*height;
			int start = 828;
			// Process each byte of the data in order
			for (int i = 0; i < n; i++) {
				// update the s1 variable
				s1 = (s1 + (pngBuffer[start+i]&0xFF)) % ADLER_MODULUS;
				// Update the s2 variable
				s2 = (s2 + s1) % ADLER_MODULUS;
			}
			
			// Stored big-endian, s2 in the high half.
			int zlibchecksum = (s2 << 16) | s1;
			pngBuffer[828+(width+1)*height+extra+0]=(byte) ((zlibchecksum>>24) & 0xff);
			pngBuffer[828+(width+1)*height+extra+1]=(byte) ((zlibchecksum>>16) & 0xff);
			pngBuffer[828+(width+1)*height+extra+2]=(byte) ((zlibchecksum>>8) & 0xff);
			pngBuffer[828+(width+1)*height+extra+3]=(byte) (zlibchecksum & 0xff);
			
			// move the data of the further blocks behind their own headers, the last block first
			for (int b = extra/5; b > 0; b--)
			{
				// While contiguous, block b's data starts at 828+b*65535 and must move to
				// 828+b*65540, past the 5-byte headers. Going from the last block down keeps a
				// move from overwriting unmoved data. Example: N=77040 moves 11505 bytes from
				// 66363 to 66368, with the header at 66363..66367.
				int len = Math.min(n-b*65535, 65535);
				System.arraycopy(pngBuffer, 828+b*65535, pngBuffer, 828+b*65540, len);
				// Only the last block carries the final bit.
				pngBuffer[823+b*65540] = (byte) (b == extra/5 ? 129 : 128);
				pngBuffer[824+b*65540] = toSigned(len%256);
				pngBuffer[825+b*65540] = toSigned(len/256);
				pngBuffer[826+b*65540] = (byte) (pngBuffer[824+b*65540] ^ 0xff);
				pngBuffer[827+b*65540] = (byte) (pngBuffer[825+b*65540] ^ 0xff);
			}
			
			// chunk CRC32 - size excluded, from type to data here
			chunkcrc32 = crc32(817, 11+(width+1)*height+extra+4);
			// Taken after the split so it covers the real block headers: 11 bytes of type, zlib
			// and first block header, N plus extra, and 4 Adler bytes.
			pngBuffer[828+(width+1)*height+extra+4] = (byte) (255-((chunkcrc32>>24) & 0xff));
			pngBuffer[828+(width+1)*height+extra+4+1] = (byte) (255-((chunkcrc32>>16) & 0xff));
			pngBuffer[828+(width+1)*height+extra+4+2] = (byte) (255-((chunkcrc32>>8) & 0xff));
			pngBuffer[828+(width+1)*height+extra+4+3] = (byte) (255-(chunkcrc32 & 0xff));
			
			// A decode failure leaves result null; the buffer is dropped either way.
			try { result = Image.createImage(pngBuffer, 0, 828+(width+1)*height+extra+4+16); } catch (IllegalArgumentException exc) { }
			pngBuffer = null;
		}
		catch (OutOfMemoryError exc) { app.showMessage("Error","memoryfatal"); }
		return result;
	}
}
