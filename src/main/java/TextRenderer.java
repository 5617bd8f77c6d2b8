import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TextRenderer {

	/** Standard text drawing font. */
	public static Font mainFont;

	/** Bold secondary text drawing font. */
	public static Font smallFont;

	/** Bold text drawing font. */
	public static Font boldFont;

	/** Italic text drawing font. */
	public static Font headingFont;

	/** Bold italic text drawing font. */
	public static Font captionFont;

	/** Bold italic screen title font. */
	public static Font titleFont;

	static int mainFace = Font.FACE_SYSTEM;
	static int mainStyle = Font.STYLE_PLAIN;
	static int mainSize = Font.SIZE_SMALL;

	static int smallFace = Font.FACE_SYSTEM;
	static int smallStyle = Font.STYLE_BOLD;
	static int smallSize = Font.SIZE_SMALL;

	static int boldFace = Font.FACE_SYSTEM;
	static int boldStyle = Font.STYLE_BOLD;
	static int boldSize = Font.SIZE_SMALL;

	static int headingFace = Font.FACE_SYSTEM;
	static int headingStyle = Font.STYLE_ITALIC;
	static int headingSize = Font.SIZE_SMALL;

	static int captionFace = Font.FACE_SYSTEM;
	static int captionStyle = Font.STYLE_BOLD | Font.STYLE_ITALIC;
	static int captionSize = Font.SIZE_SMALL;

	static int titleFace = Font.FACE_SYSTEM;
	static int titleStyle = Font.STYLE_BOLD | Font.STYLE_ITALIC;
	static int titleSize = Font.SIZE_SMALL;

	/**
	 * When the plain small font is at most 8% of the screen height, the small, bold, caption and
	 * title fonts go medium; when the medium small font is then at most 12%, bold and title go
	 * large. For a height of 208 the limits are 16 and 24 pixels. Main and heading fonts stay
	 * small.
	 */
	public static void initFonts(int screenHeight) {
		// on taller screens some fonts get larger sizes
		if (Font.getFont(mainFace, mainStyle, mainSize).getHeight() <= screenHeight*8/100) {
			smallSize = Font.SIZE_MEDIUM;
			boldSize = Font.SIZE_MEDIUM;
			captionSize = Font.SIZE_MEDIUM;
			titleSize = Font.SIZE_MEDIUM;
			if (Font.getFont(smallFace, smallStyle, smallSize).getHeight() <= screenHeight*12/100) {
				boldSize = Font.SIZE_LARGE;
				titleSize = Font.SIZE_LARGE;
			}
		}
		mainFont = Font.getFont(mainFace, mainStyle, mainSize);
		smallFont = Font.getFont(smallFace, smallStyle, smallSize);
		boldFont = Font.getFont(boldFace, boldStyle, boldSize);
		headingFont = Font.getFont(headingFace, headingStyle, headingSize);
		captionFont = Font.getFont(captionFace, captionStyle, captionSize);
		titleFont = Font.getFont(titleFace, titleStyle, titleSize);
	}
	
	/**
	 * Draws text word-wrapped in the inclusive box (x1,y1)-(x2,y2), skipping the first startLine
	 * lines. It returns the line count minus the lines the box height holds: 10 lines in a
	 * 60-pixel box with a 12-pixel font give 5, and a negative result means spare room. align 0 is
	 * left, 1 center, 2 right.
	 */
	public static int drawWrappedText(Graphics g,
			int x1,
			int y1,
			int x2,
			int y2,
			String text,
			Font textFont,
			int textColor,
			int outlineColor,
			int align,
			int backStyle,
			int startLine) {

		// a flag for determining if there are more line to print out
		boolean isThereMoreLine = text.length() > 0;
		
		// flipping y-coordinates
		if (y2 < y1) {
			int y1temp = y2;
			y2 = y1;
			y1 = y1temp;
		}
		
		// flipping x-coordinates
		if (x2 < x1) {
			int x1temp = x2;
			x2 = x1;
			x1 = x1temp;
		}
		
		// shrinking borders to leave room for the outline
		if (backStyle > 0) {
			// Outlined styles shrink the box one pixel per side so outline pixels stay inside it.
			x1++;
			y1++;
			x2--;
			y2--;
		}
		
		// where to start the next line
		int xpos = x1;
		int ypos = y1;
		
		// the line counter for interpreting the 'startLine' parameter
		int currentLine = 0;
		
		// sets the font
		g.setFont(textFont);
		
		// interpret the text string
		int currPosition = 0;
		while (isThereMoreLine) {
			// determination of the current line string
			boolean spaceWritten = false;
			boolean currRead = false;
			int lastSpace = 0;
			int currSpace = 0;
			String currLine = "";
			// Grows the line one character at a time until it is wider than the box or the text
			// ends. On overflow the line is cut before the last space and the next line starts
			// after that space; without a space it is cut before the overflowing character.
			while (!currRead) {
				// read in forth char by char
				currLine = text.substring(currPosition, currPosition + currSpace + 1);
				
				// if a space passed, save its position (for line wrapping)
				if (text.charAt(currPosition + currSpace) == ' ') {
					spaceWritten = true;
					lastSpace = currSpace;
				}
				
				// check the string size
				if (textFont.stringWidth(currLine) > x2 - x1 + 1) {
					// if a space passed previously
					if (spaceWritten) {
						// write from the current position to the lastSpace
						currLine = text.substring(currPosition, currPosition + lastSpace - 1 + 1);
						// the currSpace has to be after the lastSpace to correcly start
						// with the next first character
						currSpace = lastSpace + 1;
					} else {
						// else write from the currentPosition to the curr - 1
						// so not to cut a char in half, but take at least one char
						if (currSpace == 0) {
							// Keeps one character even if it alone is wider than the box, so the
							// position always advances.
							currSpace = 1;
						}
						currLine = text.substring(currPosition, currPosition + currSpace - 1 + 1);
					}
					// the currLine was set in both cases, so it can not change
					// any more
					// exit while cycle
					currRead = true; 
				}
				// else 
				else {
					// add a char to the curr for next measurements
					currSpace++;

					// if it is writting the last position
					if (currPosition + currSpace >= text.length()) {
						// save the writting
						currRead = true;
					}
				}
			}
			
			// if the start line is reached
			if (currentLine >= startLine) {

				// if the window contains still all the heeding space
				if (ypos + textFont.getHeight() < y2) {
				
					// calculates the current print width
					int sw = textFont.stringWidth(currLine);

					// aligns the text
					if (align == 0) { // left
						xpos = x1;
					}
					if (align == 1) { // center
						// e.g. x1 = 0, x2 = 99 and a 40-pixel line give xpos 30.
						xpos = x1 + (x2 - x1 + 1 - sw)/2;
					}
					if (align == 2) { // right
						xpos = x2 - sw + 1;
					}
					
					// drawing errors are ignored
					try {
							// updates the outline color
							if (backStyle >= 1) {
								// Styles 1 and 2 outline in four or eight directions, 3 and 4 cast
								// a shadow 1 or 2 pixels down-right, and 5 offsets one pixel
								// right. The text colour goes last so it lies on top, and an
								// IllegalArgumentException from drawString is swallowed.
								g.setColor(outlineColor);
							}
							// updates the background
							if (backStyle == 1 || backStyle == 2) {
								g.drawString(currLine, xpos - 1, ypos, Graphics.LEFT | Graphics.TOP);
								g.drawString(currLine, xpos, ypos - 1, Graphics.LEFT | Graphics.TOP);
								g.drawString(currLine, xpos + 1, ypos, Graphics.LEFT | Graphics.TOP);
								g.drawString(currLine, xpos, ypos + 1, Graphics.LEFT | Graphics.TOP);
							}
							if (backStyle == 2) {
								g.drawString(currLine, xpos - 1, ypos - 1, Graphics.LEFT | Graphics.TOP);
								g.drawString(currLine, xpos + 1, ypos - 1, Graphics.LEFT | Graphics.TOP);
								g.drawString(currLine, xpos + 1, ypos + 1, Graphics.LEFT | Graphics.TOP);
								g.drawString(currLine, xpos - 1, ypos + 1, Graphics.LEFT | Graphics.TOP);
							}
							if (backStyle == 3) {
								g.drawString(currLine, xpos + 1, ypos + 1, Graphics.LEFT | Graphics.TOP);
							}
							if (backStyle == 4) {
								g.drawString(currLine, xpos + 2, ypos + 2, Graphics.LEFT | Graphics.TOP);
							}
							if (backStyle == 5) {
								g.drawString(currLine, xpos + 1, ypos, Graphics.LEFT | Graphics.TOP);
							}
							// or not, only the text color
							g.setColor(textColor);
							// writes the text
							g.drawString(currLine, xpos, ypos, Graphics.LEFT | Graphics.TOP);
					} catch (IllegalArgumentException e) {
					}
					
					// moves ypos a line height (+1) lower
					if (backStyle == 0) {
						ypos = ypos + textFont.getHeight() + 0;
					} else {
						// Outlined text leaves one extra pixel between lines.
						ypos = ypos + textFont.getHeight() + 1;
					}
				}
			}

			// next line
			currentLine++;
			// Lines before startLine or below the box are not drawn but still count towards the
			// return value.
			currPosition = currPosition + currSpace;
			
			// if we reached the end of the text
			if (currPosition >= text.length()) {
				isThereMoreLine = false;
			}
			
		}

		// the number of lines minus the number of lines that fit in the window
		return currentLine - ((y2 - y1 + 1)/textFont.getHeight());

	}

	/**
	 * Draws one unwrapped line with its top-left at (x1,y1), using the same backStyle scheme as
	 * drawWrappedText but without shrinking.
	 */
	public static void drawOutlinedString(Graphics g,
			int x1,
			int y1,
			String text,
			Font textFont,
			int textColor,
			int outlineColor,
			int backStyle) {

		g.setFont(textFont);
	
		try {
				// updates the outline color
				if (backStyle >= 1) {
					g.setColor(outlineColor);
				}
				// updates the background
				if (backStyle == 1 || backStyle == 2) {
					g.drawString(text, x1 - 1, y1, Graphics.LEFT | Graphics.TOP);
					g.drawString(text, x1, y1 - 1, Graphics.LEFT | Graphics.TOP);
					g.drawString(text, x1 + 1, y1, Graphics.LEFT | Graphics.TOP);
					g.drawString(text, x1, y1 + 1, Graphics.LEFT | Graphics.TOP);
				}
				if (backStyle == 2) {
					g.drawString(text, x1 - 1, y1 - 1, Graphics.LEFT | Graphics.TOP);
					g.drawString(text, x1 + 1, y1 - 1, Graphics.LEFT | Graphics.TOP);
					g.drawString(text, x1 + 1, y1 + 1, Graphics.LEFT | Graphics.TOP);
					g.drawString(text, x1 - 1, y1 + 1, Graphics.LEFT | Graphics.TOP);
				}
				if (backStyle == 3) {
					g.drawString(text, x1 + 1, y1 + 1, Graphics.LEFT | Graphics.TOP);
				}
				if (backStyle == 4) {
					g.drawString(text, x1 + 2, y1 + 2, Graphics.LEFT | Graphics.TOP);
				}
				if (backStyle == 5) {
					g.drawString(text, x1 + 1, y1, Graphics.LEFT | Graphics.TOP);
				}
				// or not, only the text color
				g.setColor(textColor);
				// writes the text
				g.drawString(text, x1, y1, Graphics.LEFT | Graphics.TOP);
		} catch (IllegalArgumentException e) {
			// drawing errors are ignored
		}
	
	}

}
