import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a fixed 120x120 design scaled to the screen, centered, from a byte-per-cell grid of
 * pending redraws plus up to 50 text messages. Painting runs only for frames requested through
 * requestRepaint.
 */
class GameCanvas extends Canvas {
    // Screen metrics
    int screenWidth,    // This MIDlet's screen width in pixels.
        screenHeight;   // This MIDlet's screen height in pixels.
    boolean doubleBuffered; // True if device supports double buffering, false otherwise.
    boolean colorDisplay;   // True if device supports color, false otherwise.
    
    // Canvas update flag; used to synchronize game thread with the Canvas's rendering thread.
    boolean frameReady = true, // True when Canvas has finished painting a frame to the display, false otherwise.
            updateReady = true; // True when game thread has finished updating, false otherwise.
    boolean visible = false;   // True if the canvas display is visible, false otherwise.
    int redrawCount = 1; // Number of complete redraws left to do.
    
    // Game grid values
    byte[] cells = null;     // Per-cell flags of the playing field; non-zero cells need redrawing.
    byte[] dirtyRows = null; // Non-zero for simulation rows which have been updated (before buffering).
    Random random = new Random(); // Random number generator.
    IndexedCanvas buffer; // Off-screen drawing buffer and color index information.
    int rowStride,   // Width of a single row in buffer and in grid array
        cellCount;   // Total cells of playing field.

    // FPS (frames-per-second) values
    long lastRepaintTime; // Time of last repaint.
    long frameTime;      // Time of latest frame rendered.
    int fps = 0,         // Actual average value.
        maxFps = 0;      // Maximum achieved so far.
    long lowestFreeMemory = 0; // Lowest free memory seen after a gc when painting.

    // Game screen values
    Main main;
    boolean idle = true,  // When true, this canvas is not doing anything asynchronously.
    		directDraw = true; // When false, always use off-screen buffer instead of directDraw for screen updates.
    final int maxMessages = 50,             // Maximum number of messages to display.
    	keyRepeatDelay = 125;  // Minimum number of milliseconds between repeat key processings
    long lastKeyTime = 0;
    final int designWidth  = 120,          // The game's design width (px).
              designHeight = 120,          // The game's design height (px).
              scaleBase    = 0x400;        // Scale base value (1:1).
    int scale,                             // The game's scale with respect to the design width/height and this canvas.
        gridWidth,                         // Width of the game playing field in pixels.
        gridHeight,                        // Height of the game playing field in pixels.
        offsetX,                           // Where game grid should start drawing on Screen, x axis (px).
        offsetY;                           // Where game grid should start drawing on Screen, y axis (px).
    final int messageCapacity = maxMessages;  // Maximum on-screen messages (used internally for creating string arrays)
    String[] messages            = new String[messageCapacity];  // Messages to display at next screen draw.
    boolean[] messageFlags       = new boolean[messageCapacity]; // True: allow wrapping in message
    int[]     messageHAlign      = new int[messageCapacity],     // 0 = left, 1 = center, 2 = right
              messageVAlign      = new int[messageCapacity],     // 0 = top, 1 = center, 2 = bottom
              messageLeft        = new int[messageCapacity],     // Internal working rectangle
              messageTop         = new int[messageCapacity],     // Internal working rectangle
              messageRight       = new int[messageCapacity],     // Internal working rectangle
              messageBottom      = new int[messageCapacity]; // Internal working rectangle
    Font[]    messageFonts       = new Font[messageCapacity];
    int[]     messageColor       = new int[messageCapacity],
    		  messageOutline     = new int[messageCapacity],
    		  messageBackStyle   = new int[messageCapacity],
    		  messageStartLine   = new int[messageCapacity];

    // Constructor
    public GameCanvas(Main main) {
        // To help with scaling, get the screen's height and width.
        this.main = main;
        screenWidth = getWidth();
        screenHeight = getHeight();

        // Check to see if display is double-buffered and what color capabilities it has.
        doubleBuffered = isDoubleBuffered();
        colorDisplay = Main.display.isColor();

        // Scale the playing field based on screen size.
        int scaleH = (screenHeight*scaleBase) / designHeight,
        	scaleW = (screenWidth*scaleBase) / designWidth;
        // Takes the smaller ratio so the whole design fits on both axes. scaleBase 1024 means 1:1.
        if (scaleH < scaleW)
                scale = scaleH;
        else
                scale = scaleW;
        // Ratios between 1:1 and 2:1 snap down to 1.0 or 1.5. For example, a 176x208 screen gives
        // scaleW 1501, which is below 1536, so scale becomes 1024 and the grid is 120x120. Ratios
        // below 1:1 are not snapped.
        if (scale > 1024 && scale < 2048) {
                if (scale < 1536)
                        scale = 1024;
                else
                        scale = 1536;
        }
        // Ratios between 2:1 and 3:1 snap down to 2.0 or 2.5. Exactly 2048 and 3072 are kept as
        // they are.
        if (scale > 2048 && scale < 3072) {
                if (scale < 2560)
                        scale = 2048;
                else
                        scale = 2560;
        }
        gridWidth = (scale*designWidth) / scaleBase;
        gridHeight = (scale*designHeight) / scaleBase;

        // Include a 2 pixel leeway for small screens so we don't have to scale
        if (screenWidth - gridWidth == 2) {
                gridWidth = screenWidth;
                scale = (gridWidth*scaleBase) / designWidth;
                gridHeight = (scale*designHeight) / scaleBase;
        }
        // This uses gridHeight as possibly already changed by the width leeway above.
        if (screenHeight - gridHeight == 2) {
                gridHeight = screenHeight;
                scale = (gridHeight*scaleBase) / designHeight;
                gridWidth = (scale*designWidth) / scaleBase;
        }

        // Where to start drawing this buffer on screen
        offsetX = (screenWidth-gridWidth)/2;
        offsetY = (screenHeight-gridHeight)/2;
        
        // Set up computed grid values
        rowStride = gridWidth;
        cellCount = rowStride * gridHeight;
        
        // Create the drawing buffer and clear it
        try {
        	cells = new byte[cellCount];
        	dirtyRows = new byte[gridHeight];
        	buffer = new IndexedCanvas();
	        buffer.resize(gridWidth,gridHeight);
	        // The initial clear is not recorded as a change. fillGrid then marks every cell
	        // pending, so the first paint redraws everything.
	        buffer.trackChanges = false;
	        fillBuffer(IndexedCanvas.whiteIndex);
	        buffer.trackChanges = true;
	        fillGrid();
        	clearMessages();
        } catch (OutOfMemoryError me) {
        	// Allocation failed, so cells, dirtyRows or buffer may stay null.
        	this.main.showMessage("Error","memoryfatal");
        }
    } // constructor
    
    /***********************************************************
     * 
     * Methods revolving around the fact of the grid: row/col coordinates, painting, etc
     * 
     */
    // Clear the grid array
    public void clearGrid() {
    	for (int i=0;i<cellCount;i++) cells[i]=0;
    	for (int i=0;i<gridHeight;i++) dirtyRows[i]=0;
    }
    // Set all grid array positions to filled
    public void fillGrid() {
    	for (int i=0;i<cellCount;i++) cells[i]=1;
    	for (int i=0;i<gridHeight;i++) dirtyRows[i]=1;
    }
    // Quick determination of full grid (using % of filled cells)
    public byte fillPercent() {
        int fillPercent = 0;
        // Count the filled cells of the grid:
        for (int i=0;i<cellCount;i++)
        	if (cells[i] != (byte)0) fillPercent++;
        if (fillPercent != 0) {
            fillPercent = (byte)((fillPercent*100)/cellCount);
            if (fillPercent == 0) fillPercent++;
        }
        return (byte)fillPercent;
    }
    // Fill the whole buffer with one color index
    public void fillBuffer(byte color) {
        buffer.fillRect(0, 0, gridWidth, gridHeight, color);
        // Need to redraw the screen
        redrawCount = 1;
    }
    // Get cell value at row/col
    public boolean isCellFilled(int col, int row) {
    	// Coordinates outside the grid report false rather than throwing.
    	boolean isFilled = false;
    	if ((col>=0) && (col<gridWidth) && (row>=0) && (row<gridHeight)) {
    		isFilled = (cells[row*rowStride+col] != (byte)0);
    	}
    	return isFilled;
    }
    // Set cell at row/col
    public void setCell(int col, int row) {
    	// Coordinates outside the grid are ignored.
    	if ((col>=0) && (col<gridWidth) && (row>=0) && (row<gridHeight)) {
    		cells[row*rowStride+col] = (byte)1;
    		dirtyRows[row] = (byte)1;
    	}
    }
    
    /***********************************************************
     * 
     * Methods handling Canvas events, mainly paint redraws and losing focus
     * 
     */
    /*
     * Called from Display when canvas is switched to.
     */
    public void showNotify() {
        // Wait for previous drawing and updates to finish
        waitForFrame(null);
        waitForUpdate(null);
        redrawCount = 1;
        requestRepaint(false, false);
    	visible = true;
    }

    /*
     * Called from Display when canvas is switched away from.
     */
    public void hideNotify() {
    	visible = false;
    }

    // Draw single frame to the display.
    public void paint(Graphics g) {
    	// Abort draw if not in Idle state, paused, or not at game screen
    	if (idle||main.paused||main.fatalError||!(main.currentScreen==main.gameScreen)) return;
    	
    	// Set canvas state as "in frame" (plus some GC management)
        frameReady = false;
        
        // Check to see if any messages will carry off beyond screen bounds
        boolean tileOutofBounds = (redrawCount == 0) ? isOutOfBounds() : false;
        if(redrawCount == 0) stampMessages();

        // Calculate share of grid cells that need redrawing
        byte fillPercent = (byte)100;
        // A pending full redraw keeps 100 and always takes the whole-image path. Without
        // directDraw, the fixed 20 always lets the buffer paint itself.
        if (redrawCount == 0) {
        	if (directDraw)
        		fillPercent = fillPercent();
        	else
        		fillPercent = (byte)20;
        }

        // Draw the whole image when more than half of the grid changed, else let the buffer paint itself
        boolean bufferPaint = true;
        if (fillPercent > 50) bufferPaint = false;

        if (!bufferPaint) {
        	if (directDraw) {
        		Main.runtime.gc();
        		// Keep the lowest free memory seen so far
        		if (lowestFreeMemory == 0 || Main.runtime.freeMemory() < lowestFreeMemory) lowestFreeMemory = Main.runtime.freeMemory();
        		// The whole-image path needs 4 bytes per grid pixel free after gc, otherwise it
        		// falls back to the buffer.
        		if (Main.runtime.freeMemory() < gridWidth*gridHeight*4) {
        			bufferPaint = true;
        		} else {
        			if (main.isNokia) {
        				try {
        					short[] pixels = new short[gridWidth*gridHeight];
        					byte lastIndex = 0;
        					short color = 0;
        					DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        					int format = dg.getNativePixelFormat();
        					// Only 4444 and 444 pixel formats are produced. Any other native
        					// format is drawn as 444.
        					if (format != 4444 && format != 444)
        						format = 444;
        					for (int row=0; row<gridHeight; row++) {
        						int rowStart = row*buffer.width;
        						for (int col=0; col<gridWidth; col++) {
        							byte index = buffer.pixels[rowStart+col];
        							if (index != lastIndex) {
        								lastIndex = index;
        								// Convert the palette entry to 4 bits per channel
        								int paletteIndex = (lastIndex < 0) ? 256+lastIndex : lastIndex;
        								// Keeps the top 4 bits of each palette channel. The 0xf000
        								// part sets full alpha in 4444.
        								color = (short)(0xf000
        										| (((IndexedCanvas.palette[paletteIndex*3+0] >> 4) & 0xf) << 8)
        										| (((IndexedCanvas.palette[paletteIndex*3+1] >> 4) & 0xf) << 4)
        										| ((IndexedCanvas.palette[paletteIndex*3+2] >> 4) & 0xf));
        							}
        							pixels[rowStart+col] = color;
        						}
        					}
        					dg.drawPixels(pixels, false, 0, gridWidth, offsetX, offsetY, gridWidth, gridHeight, 0, format);
        				}
        				catch (Exception e) { }
        			} else {
        				Image image = buffer.toImage();
        				if (image != null) {
        					try {
        						g.drawImage(image, offsetX, offsetY, Graphics.TOP|Graphics.LEFT);
        					}
        					catch (IllegalArgumentException e) {
        						bufferPaint = true;
        					}
        				} else {
        					bufferPaint = true;
        				}
        			}
        			// The whole image went to the screen, so every pending cell flag is reset.
        			if (!bufferPaint) clearGrid();
        		}
        	} else {
        		bufferPaint = true;
        	}
        }

        if (bufferPaint)
        	buffer.paint(g,offsetX,offsetY,(redrawCount>0));
        
        // Forces the border fill below, which wipes message text drawn outside the grid on the
        // previous frame.
        if (tileOutofBounds)
        	redrawCount = 1;

        // Manage off-buffer screen repaints
        if (redrawCount > 0) {
                g.setColor(IndexedCanvas.toRgb(IndexedCanvas.whiteIndex));
                if (gridWidth != screenWidth) {
                	g.fillRect(0,0,offsetX,screenHeight);
                        g.fillRect(offsetX+gridWidth,0,screenWidth-offsetX-gridWidth,screenHeight);
                }
                if (gridHeight != screenHeight) {
                	g.fillRect(offsetX,0,gridWidth,offsetY);
                        g.fillRect(offsetX,offsetY+gridHeight,gridWidth,screenHeight-offsetY-gridHeight);
                }
        }

        // Put an outline around the grid while playing
        if (redrawCount > 0 && main.gameLoop.state == main.gameLoop.statePlaying) {
                g.setColor(IndexedCanvas.toRgb(IndexedCanvas.grayIndex));
                if (offsetX > 0) {
                        g.drawLine(offsetX-1,offsetY,offsetX-1,offsetY+gridHeight-1);
                        g.drawLine(offsetX+gridWidth,offsetY,offsetX+gridWidth,offsetY+gridHeight-1);
                }
                if (offsetY > 0) {
                        g.drawLine(offsetX,offsetY-1,offsetX+gridWidth-1,offsetY-1);
                        g.drawLine(offsetX,offsetY+gridHeight,offsetX+gridWidth-1,offsetY+gridHeight);
                }
        }

        // Count down the additional screen redraws
        if (redrawCount > 0) redrawCount--;

        // Drawn last so text stays on top of the grid, borders and outline.
        drawMessages(g);

        // Record painting status and set end-of-frame operations
        frameReady = true;
        frameTime = (new java.util.Date()).getTime();
        // Calculate frames per second
        if ((frameTime-lastRepaintTime < 1000) && (frameTime-lastRepaintTime > 0)) {
               int newFps = (int)(1000 / (frameTime-lastRepaintTime));
               if (fps > 0)
                       fps = (3*fps + newFps) / 4; // average last few frames
               else
                       fps = newFps;
               if (newFps > maxFps)
                       maxFps = newFps;
        }
        // Waiters block on these flags and on idle, so they must be released only after all
        // drawing is done.
        updateReady = true;
        idle = true;
    } // paint().

    
    /***********************************************************
     * 
     * Repaint management methods
     * 
     */
    // Method which uses requestPaint and keeps track of time and thread state.
    public void requestRepaint(boolean waitForPriorDrawing, boolean useDirectDraw) {
        // When waitForPriorDrawing is true, the request is made only while the canvas is visible.
        // When false, it is made regardless.
        if (!waitForPriorDrawing || visible) {
                if (main.initialized&&!main.paused&&!main.fatalError&&(main.currentScreen==main.gameScreen)) {
                        // Cleared before repaint() so waitForFrame and waitForUpdate block until
                        // paint sets them again.
                        updateReady = false;
       	                frameReady = false;
                        lastRepaintTime = (new java.util.Date()).getTime();
                        directDraw = useDirectDraw;
                        // Get painting/control back to the Canvas
                        idle = false; // request drawing by Display
                        repaint(); // repaint whole display
                } // if the MIDlet is initialized.
        } // if Canvas is currently being displayed.
    }

    // Hold up the thread until the previous frame is finished drawing.
    public void waitForFrame(Thread thread) {
    	// Abort if paused
    	if (main.paused) {
    		return;
    	}
        long startTime = (new java.util.Date()).getTime(),
             currentTime = startTime;
        // Wait for the frame ready flag to be set by paint().
        while (frameReady == false) {
        	// Call sleep if not in main thread
        	if (thread != null) {
		        try {
		               Thread.sleep(20);
		        }
		        catch (InterruptedException ie) { }
        	}
	        if (((currentTime = (new java.util.Date()).getTime()) - startTime) > 1000) {
	               frameReady = true;
	        }
        } // while not ready to update.
    }
    // Hold up the thread until the game logic has finished rendering the frame.
    public void waitForUpdate(Thread thread) {
    	// Abort if paused
    	if (main.paused) {
    		return;
    	}
        long startTime = (new java.util.Date()).getTime(),
             currentTime = startTime;
        // Wait for the update ready flag to be set by paint().
        while (updateReady == false) {
        	// Call sleep if not in main thread
        	if (thread != null) {
		        try {
		               Thread.sleep(20);
		        }
		        catch (InterruptedException ie) { }
        	}
	        if (((currentTime = (new java.util.Date()).getTime()) - startTime) > 1000) {
	               updateReady = true;
	        }
        } // while not ready to update.
    }

    /*
     * Interface game actions with native actions
     */
    protected void keyPressed(int keyCode) {
    	int action;
    	if (main.paused) return;
    	// getGameAction throws IllegalArgumentException for an invalid key code; such keys are
    	// dropped.
    	try {
    		action = getGameAction(keyCode);
	    	long thisTime = (new java.util.Date()).getTime();
	    	// Presses within 125 ms of the last accepted one are dropped. Key repeats pass through
	    	// here too.
	    	if (thisTime-lastKeyTime > keyRepeatDelay) {
	    		if (!main.paused) main.gameLoop.queueKey(action);
	    		lastKeyTime = thisTime;
	    	}
    	}
    	catch (IllegalArgumentException ae) {
    	}
    }
    protected void keyReleased(int keyCode) {
    }
    protected void keyRepeated(int keyCode) {
    	if (main.paused) return;
    	keyPressed(keyCode);
    }


    /***********************************************************
     * 
     * Message management
     * 
     */
    // Remove all messages from on-screen messages
    public void clearMessages() {
        for (int i=0;i<maxMessages;i++) {
    		messages[i]            = "";
    		messageFlags[i]        = false;
    		messageHAlign[i]       = 0;
    		messageVAlign[i]       = 0;
    		messageLeft[i]         = 0;
    		messageTop[i]          = 0;
    		messageRight[i]        = 0;
    		messageBottom[i]       = 0;
    		messageFonts[i]        = null;
    		messageColor[i]        = 0;
    		messageOutline[i]      = 0;
    		messageBackStyle[i]    = 0;
    		messageStartLine[i]    = 0;
        }
    }
    // Add message to on-screen messages (in next available slot)
    public void addMessage(String message, boolean allowWrap, int hAlign, int vAlign, int x, int y, int right, int bottom,
			Font font, int color, int outlineColor, int backStyle, int startLine) {
    	int j=0;
    	// Find an available slot
    	while ((j<maxMessages) && !messages[j].equals("")) j++;
    	if (j<maxMessages) {
        		messages[j]            =  message;
        		messageFlags[j]        =  allowWrap;
        		messageHAlign[j]       =  hAlign;
        		messageVAlign[j]       =  vAlign;
        		messageLeft[j]         =  x;
        		messageTop[j]          =  y;
        		messageRight[j]        =  right;
        		messageBottom[j]       =  bottom;
        		messageFonts[j]        =  font;
        		messageColor[j]        =  color;
        		messageOutline[j]      =  outlineColor;
        		messageBackStyle[j]    =  backStyle;
        		messageStartLine[j]    =  startLine;
				// Only unwrapped messages get bounds from the font, so the font must be non-null
				// here. Wrapped messages keep the given rectangle. For example, a centered message
				// with sW 30 at x 60 gets left 45 and right 74.
				if (!allowWrap) {
					// Calculate and finalize message boundaries
					int sW = font.stringWidth(message);
					int sH = font.getHeight();
					if (hAlign == 0)
						messageRight[j] = messageLeft[j]+sW-1;
					if (hAlign == 1) {
						messageLeft[j] = messageLeft[j]-sW/2;
						messageRight[j] = messageLeft[j]+sW-1;
					}
					if (hAlign == 2) {
						messageRight[j]  = messageLeft[j];
						messageLeft[j]  = messageLeft[j]-sW+1;
					}
					if (vAlign == 0)
						messageBottom[j] = messageTop[j]+sH-1;
					if (vAlign == 1) {
						messageTop[j] = messageTop[j]-sH/2;
						messageBottom[j] = messageTop[j]+sH-1;
					}
					if (vAlign == 2) {
						messageBottom[j]  = messageTop[j];
						messageTop[j]  = messageTop[j]-sH+1;
					}
				}
	}
    }
    // Stamp messages into game array
    public void stampMessages() {
    	for (int j=0;j<maxMessages;j++)
		if (!messages[j].equals("")) {
			// if outlined, stamp a bit bigger
			if (messageBackStyle[j]>0) {
				messageLeft[j]-=1;
				messageTop[j]-=1;
				messageRight[j]+=1;
				messageBottom[j]+=1;
			}
			for (int row=messageTop[j]; row <= messageBottom[j]; row++) {
				int rowStart = row*rowStride;
				for (int col=messageLeft[j]; col <= messageRight[j]; col++) {
					if ((col >= 0) && (col < gridWidth) &&
							(row >= 0) && (row < gridHeight))
						cells[rowStart+col] = (byte)1;
				}
	    		if ((row>=0)&&(row<gridHeight)) dirtyRows[row]=(byte)1;
			}
			if (messageBackStyle[j]>0) {
				messageLeft[j]+=1;
				messageTop[j]+=1;
				messageRight[j]-=1;
				messageBottom[j]-=1;
			}
			// Advance messages that are on their way out
			if (messages[j].equals("-#-")) messages[j]="";
		}
    }
    // Detects whether any messages will be out of bounds when stamped
    public boolean isOutOfBounds() {
    	boolean tooBigElement = false;
        for (int j=0; j<maxMessages && (tooBigElement == false); j++)
			if (!messages[j].equals("")) {
				if ((messageLeft[j] < 0)||(messageTop[j] < 0)||
					(messageRight[j] >= gridWidth)||(messageBottom[j] >= gridHeight))
					tooBigElement = true;
			}
    	return tooBigElement;
    }
    // Draw messages to screen
    public void drawMessages(Graphics g) {
    	for (int j=0; j<maxMessages; j++)
			if (!messages[j].equals("") && !messages[j].equals("-#-")) {
				if (messageFlags[j])
					TextRenderer.drawWrappedText(g,offsetX+messageLeft[j],offsetY+messageTop[j],offsetX+messageRight[j],offsetY+messageBottom[j],
							messages[j],
							messageFonts[j], messageColor[j], messageOutline[j],messageHAlign[j],messageBackStyle[j],messageStartLine[j]);
				else
					TextRenderer.drawOutlinedString(g,offsetX+messageLeft[j],offsetY+messageTop[j],messages[j],
							messageFonts[j],messageColor[j],messageOutline[j],messageBackStyle[j]);
			}
    }
    // Expire messages on screen
    public void expireMessages() {
    	for (int j=0; j<maxMessages; j++)
			if (!messages[j].equals("") && !messages[j].equals("-#-"))
				messages[j] = "-#-"; // message flag for removal
    }
}
