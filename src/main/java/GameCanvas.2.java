import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The class contains methods for drawing, animating and rendering the screens
 * of the game.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	public static boolean paused = false;
	public static boolean debugMode = false;

	/**
	 * A static instance of {@link Random} used for generating random number in
	 * the game.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	public static short cursorIndex = 0;
	/**
	 * The current screen of the game.
	 */
	public static short currentScreen = 200;
	public static short[] dialogImage = null;
	public static short[] itemOrder = null;
	public static int cursorX = 0;
	private static short currentSlot = 0;
	private static short currentIndex = 0;
	private static int frameCount2 = 0;
	public static int frameCols = 6;
	public static int frameCount = frameCols * frameRows;
	public static int tileSize = 8;
	public static int tileHeight = 8;
	public static int blockSize = 16;
	public static int gridSize = 16;
	/**
	 * The size of each cell, in pixels.
	 */
	public static int cellWidth = tileSize;
	public static int cellHeight = tileHeight;
	public static int doubleStep = tileSize * 2;
	/**
	 * The width of the board before the scroll bar.
	 */
	public static int boardWidth = 176 - tileSize * 8;
	/**
	 * Vertical offset added to the scroll bar's position.
	 */
	public static int scrollOffset = doubleStep;
	public static byte[] mapTiles = null;
	public static byte[] mapIndex = null;
	public static byte[] buffer = null;
	public static short[] levelData = null;
	public static byte[][] mapGrid = new byte[17][17];
	public static byte[][] bottomBand = new byte[1][16];
	public static Image frameImage;
	public static Graphics canvasGraphics;
	/**
	 * Holds x, start row and end row for each of three bar styles at indices 0 to 11; it must be
	 * filled before a scroll bar is drawn.
	 */
	private static byte[] scrollTable = new byte[0];
	/**
	 * Paging request for scrolled text: 1 pages up, 6 pages down.
	 */
	private static int pendingKey = 0;
	public static boolean moving = false;
	public static byte[] bytesH;
	public static short[] slotTable;
	public static byte[] mapData;
	public static short[] itemTable;
	public static byte[] itemFlags;
	public static byte[] flagsF;
	public static short[] frameOffsets;
	public static byte[] textData;
	public static byte[] textIndex;
	public static byte[] extraData;
	private static byte[] tileFrames = null;
	private static final int[] checkFrames = { 59139641, 120751204, 3511862, 418649, 73892727 };
	protected static Image[] fontImages = new Image[13];
	/**
	 * Right shift applied to a size for each alignment mode.
	 */
	private static final int[] checkFrames2 = { 31, 1, 0 };
	private static byte[] glyphX;
	private static byte[] glyphY;
	private static byte[] glyphWidths;
	private static byte fontHeight;
	private static byte spaceWidth;
	private static byte letterSpacing;
	private static short[] textOffsets;
	private static byte[] textBytes;
	public static long lastRefreshTime = 0L;

	/**
	 * Bit 2 centres and takes precedence over bit 0x20, which offsets by the full size; size 10
	 * gives -5 or -10.
	 */
	public static final int anchorOffset(int size, int anchor) {
		if ((anchor & 2) == 2) {
			return -(size >>> 1);
		}
		if ((anchor & 0x20) == 32) {
			return -size;
		}
		return 0;
	}

	public static final byte[][] readTable(String name) throws Exception {
		DataInputStream stream = openResource(name);
		short rows = stream.readShort();
		short cols = stream.readShort();
		byte[][] table = new byte[rows][cols];
		for (int row = 0; row < rows; row++) {
			table[row] = readBytes(stream, cols);
		}
		return table;
	}

	public static final void loadTileSet(int index) throws Exception {
		DataInputStream stream = openResource(new StringBuffer().append(index).append(".tst").toString());
		byte tileW = stream.readByte();
		byte tileH = stream.readByte();
		int base = 0;
		if (stream.readBoolean()) {
			// The count is a signed byte, so it must be 0 to 127.
			byte count = stream.readByte();
			int total = base + count;
			if (index == 0) {
				tileSize = tileW;
				tileHeight = tileH;
				mapTiles = new byte[count];
				buffer = new byte[count];
				mapTiles = readBytes(stream, count);
				buffer = readBytes(stream, count);
				int frames = total + getImage(4).getWidth() / tileW * (getImage(4).getHeight() / tileH);
			} else {
				blockSize = tileW;
				gridSize = tileH;
				mapIndex = new byte[count];
				levelData = new short[count];
				mapIndex = readBytes(stream, count);
				levelData = readShorts(stream, count);
				// Frames cover the listed tiles plus every whole tile of the sheet; a 48 by 32
				// sheet of 8 px tiles adds 6 * 4 = 24.
				int frames = total + getImage(5).getWidth() / tileW * (getImage(5).getHeight() / tileH);
				tileFrames = new byte[frames];
				tileFrames = readBytes(stream, frames);
			}
		}
	}

	public static final DataInputStream openResource(String name) {
		// A missing resource gives a stream over null, which fails on the first read.
		return new DataInputStream(GameMidlet.instance.getClass()
				.getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
	}

	public static final byte[] readBytes(DataInputStream stream, int length) throws Exception {
		byte[] bytes = new byte[length];
		// One read may fill fewer than length bytes; unfilled entries stay zero.
		stream.read(bytes);
		return bytes;
	}

	public static final short[] readShorts(DataInputStream stream, int length) throws Exception {
		short[] values = new short[length];
		for (int i = 0; i < length; i++) {
			values[i] = stream.readShort();
		}
		return values;
	}

	public static final int alignOffset(int mode, int size) {
		// Shift 31 gives 0 for any non-negative size, so for size 20 modes 0, 1 and 2 give 0, -10
		// and -20; mode must be 0 to 2.
		return -(size >>> checkFrames2[mode]);
	}

	/**
	 * Intersects the clip rectangle (x1, y1, x2, y2) with the given rectangle;
	 * returns null when they do not overlap.
	 */
	public static final int[] intersect(int[] clip, int x, int y, int width, int height) {
		int[] result = { Math.max(clip[0], x), Math.max(clip[1], y), Math.min(clip[2], x + width), Math.min(clip[3], y + height) };
		if (result[2] >= result[0] && result[3] >= result[1]) {
			return result;
		}
		return null;
	}

	public static final boolean isOutside(int[] clip, int x, int y, int width, int height) {
		// Rectangles that only touch at an edge count as outside.
		return clip[0] >= x + width || clip[1] >= y + height || clip[2] <= x || clip[3] <= y;
	}

	protected static final boolean applyClip(Graphics graphics, int[] clip) {
		graphics.setClip(clip[0], clip[1], rectWidth(clip), rectHeight(clip));
		return true;
	}

	public static final boolean clipTo(Graphics graphics, int[] clip, int x, int y, int width, int height) {
		if (isOutside(clip, x, y, width, height)) {
			return false;
		}
		int[] area = intersect(clip, x, y, width, height);
		if (area == null) {
			return false;
		}
		applyClip(graphics, area);
		return true;
	}

	protected static final int rectWidth(int[] rect) {
		return rect[2] - rect[0];
	}

	protected static final int rectHeight(int[] rect) {
		return rect[3] - rect[1];
	}

	public static final int drawChar(Graphics graphics, int ch, int x, int y, int align, int[] clip) {
		int width = charWidth(ch);
		// Negative codes draw nothing but still advance by the space width.
		if (ch >= 0) {
			byte height = fontHeight;
			int left = x + alignOffset(align & 3, width);
			int top = y + alignOffset(align >>> 2, (int) height);
			if (clipTo(graphics, clip, left, top, width, height)) {
				// The glyph sheet is shifted so the glyph's cell lands at left, top, and the clip
				// set above hides the rest; 20 is TOP | LEFT. The clip stays set afterwards.
				graphics.drawImage(fontImages[0], left - glyphX[ch], top - glyphY[ch], 20);
			}
		}
		return width;
	}

	public static final void loadFont(int index) {
		if (fontImages[index] == null) {
			try {
				DataInputStream stream = openResource(new StringBuffer().append(index).append(".def").toString());
				int count = stream.readUnsignedByte();
				glyphX = readBytes(stream, count);
				glyphY = readBytes(stream, count);
				glyphWidths = readBytes(stream, count);
				fontHeight = stream.readByte();
				spaceWidth = stream.readByte();
				letterSpacing = stream.readByte();
				fontImages[0] = getImage(index);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Blocks must be read in file order, each after its signed short count; a failure leaves later
	 * tables unchanged.
	 */
	public static final void loadContents() {
		try {
			DataInputStream stream = openResource("conts.data");
			textData = readBytes(stream, stream.readShort());
			textIndex = readBytes(stream, stream.readShort());
			mapData = readBytes(stream, stream.readShort());
			slotTable = readShorts(stream, stream.readShort());
			itemTable = readShorts(stream, stream.readShort());
			itemFlags = readBytes(stream, stream.readShort());
			flagsF = readBytes(stream, stream.readShort());
			frameOffsets = readShorts(stream, stream.readShort());
		} catch (Exception ex) {
		}
	}

	/**
	 * Re-reads the last column of 33 entries of the item table from the
	 * contents file.
	 */
	public static final void reloadItemIcons() {
		try {
			DataInputStream stream = openResource("conts.data");
			for (int i = 0; i < 3; i++) {
				stream.skipBytes(stream.readShort());
			}
			// Slot table entries are shorts, so its count is doubled to get bytes.
			stream.skipBytes(stream.readShort() * 2);
			stream.readShort();
			// Skipping 1142 bytes, which is 571 shorts, lands on entry 43 * 13 + 12 = 571 of the
			// item table, so rows of 13 shorts are assumed.
			stream.skipBytes(1142);
			for (int i = 0; i < 33; i++) {
				itemTable[(43 + i) * 13 + 12] = stream.readShort();
				// Reading one short and skipping 24 bytes gives a stride of 13 shorts, so each
				// read hits column 12 of the next row.
				stream.skipBytes(24);
			}
		} catch (Exception ex) {
		}
	}

	public static final int charWidth(int ch) {
		if (ch < 0) {
			return spaceWidth;
		}
		return glyphWidths[ch];
	}

	public static final void loadText(int index) throws Exception {
		DataInputStream stream = openResource(new StringBuffer().append("t").append(index).toString());
		int count = stream.readUnsignedShort();
		textOffsets = new short[count];
		for (int i = 0; i < count; i++) {
			textOffsets[i] = stream.readShort();
		}
		textBytes = readBytes(stream, stream.readUnsignedShort());
	}

	public static final int textWidth(int index) {
		return measure(textBytes, textOffsets[index], textOffsets[index + 1]);
	}

	public static final int measure(byte[] text, int start, int end) {
		int width = 0;
		if (start < end) {
			// Each character adds its width plus 1 - letterSpacing and the last gap is removed;
			// widths 4, 5, 3 with spacing 0 give 14. An empty range measures 0.
			int gap = 1 - letterSpacing;
			for (int i = start; i < end; i++) {
				width += charWidth((int) text[i]) + gap;
			}
			width -= gap;
		}
		return width;
	}

	public static final int lineHeight() {
		return fontHeight;
	}

	public static final void drawText(Graphics graphics, int index, int x, int y, int align, int[] clip) {
		if (index != -1) {
			drawString(graphics, textBytes, textOffsets[index], textOffsets[index + 1], x, y, align, clip);
		}
	}

	public static final void drawString(Graphics graphics, byte[] text, int start, int end, int x, int y, int align, int[] clip) {
		if ((align & 3) != 0) {
			x += alignOffset(align & 3, measure(text, start, end));
		}
		if (align >>> 2 != 0) {
			y += alignOffset(align >>> 2, (int) fontHeight);
		}
		for (int i = start; i < end; i++) {
			// Characters are drawn unaligned because the alignment offset was applied once above;
			// the advance matches measure.
			x += 1 - letterSpacing + drawChar(graphics, text[i], x, y, 0, clip);
		}
	}

	/**
	 * Draws the visible lines of a scrollable text starting at the given line
	 * and returns the possibly changed first line.
	 */
	public static final short drawScrollText(Graphics graphics, byte[] text, short[] lines, short top, int[] clip, int align, int barStyle) {
		if (lines != null && text != null) {
			// The loop below shows visible + 1 lines; for a 100 px clip and 10 px lines, visible
			// is 8 and 9 lines are shown.
			int visible = (clip[3] - clip[1]) / lineHeight() - 2;
			// Line offsets end with a sentinel, so lines.length - 1 is the line count and maxTop
			// is the first line of the last full page.
			short maxTop = (short) (lines.length - 1 - visible - 1);
			if (pendingKey == 1) {
				if (top - 1 >= 0) {
					// Paging moves a whole page and may overshoot either end; a negative top is
					// clamped below, and lines past the end are skipped by the loop.
					top -= visible + 1;
				}
			} else if (pendingKey == 6 && top + 1 <= maxTop) {
				top += visible + 1;
			}
			// A paging request is consumed by one call, whether or not it moved the text.
			pendingKey = 0;
			if (top < 0) {
				top = 0;
			}
			// When all lines fit, no scroll bar is drawn and every line is shown from the top.
			if (visible >= lines.length - 2) {
				top = 0;
				visible = lines.length - 2;
			} else if (currentScreen != 14) {
				int lastLine = lines.length - 1;
				int xIndex = 0;
				int startIndex = 1;
				int endIndex = 3;
				if (barStyle == 1) {
					xIndex = 4;
					startIndex = 5;
					endIndex = 7;
				} else if (barStyle == 2) {
					xIndex = 8;
					startIndex = 9;
					endIndex = 11;
				}
				// With track = (end - start - 1) * cellHeight, rows 1 to 11 and 8 px cells give 72
				// px; 36 lines with 9 visible give a thumb of 72 * 9 / 36 + 1 = 19 px.
				drawScrollBar(graphics, (scrollTable[startIndex] + 1) * cellHeight
						+ (top > maxTop ? maxTop : top) * ((scrollTable[endIndex] - scrollTable[startIndex] - 1) * cellHeight) / lastLine
						+ scrollOffset,
						(scrollTable[endIndex] - scrollTable[startIndex] - 1) * cellHeight * (visible + 1) / lastLine + 1,
						scrollTable[xIndex] * cellWidth);
			}
			for (int line = top; line <= top + visible; line++) {
				if (line + 1 < lines.length) {
					if (align == 0) {
						drawString(graphics, text, lines[line], lines[line + 1], clip[0] + cellWidth, clip[1] + cellHeight + lineHeight() * (line - top), align, clip);
					}
					if (align == 2) {
						drawString(graphics, text, lines[line], lines[line + 1], clip[2], clip[1] + cellHeight + lineHeight() * (line - top), align, clip);
					}
					if (align == 1) {
						drawString(graphics, text, lines[line], lines[line + 1], (clip[2] + clip[0]) / 2, clip[1] + cellHeight + lineHeight() * (line - top), align, clip);
					}
				}
			}
			return top;
		}
		return top;
	}

	public static void drawScrollBar(Graphics graphics, int y, int height, int x) {
		int barX = x + boardWidth;
		// Taller bars get a top cap, repeated middle tiles and a bottom cap ending 1 px above the
		// bar's end; shorter ones use clipped halves of the two caps.
		if (height > 2 * cellHeight) {
			drawTile(graphics, (short) 22, (short) 4, barX, y, frameCols, frameCount, cellWidth, cellHeight);
			int startY = y;
			while (y + cellHeight * 2 < startY + height) {
				y += cellHeight;
				drawTile(graphics, (short) 77, (short) 4, barX, y, frameCols, frameCount, cellWidth, cellHeight);
			}
			drawTile(graphics, (short) 28, (short) 4, barX, startY + height - cellHeight - 1, frameCols, frameCount, cellWidth, cellHeight);
		} else {
			graphics.setClip(barX, y, cellWidth, height / 2);
			graphics.drawImage(getImage(4), barX - tileSourceX(22, frameCols, frameCount, cellWidth), y - tileSourceY(22, frameCols, frameCount, cellHeight), 0);
			graphics.setClip(barX, y + height / 2, cellWidth, height / 2);
			graphics.drawImage(getImage(4), barX - tileSourceX(28, frameCols, frameCount, cellWidth), y + height - cellHeight - tileSourceY(28, frameCols, frameCount, cellHeight), 0);
		}
	}

	public static final short[] wrapText(int index, int maxWidth) {
		short end = textOffsets[index + 1];
		byte[] text = new byte[end - textOffsets[index]];
		System.arraycopy(textBytes, textOffsets[index], text, 0, end - textOffsets[index]);
		// Offsets are shifted by the text's start, so the result indexes textBytes directly.
		return splitLines(text, textOffsets[index], maxWidth);
	}

	/**
	 * Splits the text into lines no wider than maxWidth. A -2 byte forces a
	 * line break, a -1 byte marks a place where a line may be wrapped. The
	 * returned offsets are shifted by base and end with the text's end.
	 */
	public static final short[] splitLines(byte[] text, int base, int maxWidth) {
		if (text != null && maxWidth != 0) {
			short[] starts = new short[100];
			short lineStart = 0;
			short lastBreak = 0;
			short pos = 0;
			short count = 0;
			for (; pos < text.length; pos++) {
				if (text[pos] == -2) {
					if (measure(text, lineStart, pos) > maxWidth) {
						starts[count++] = lineStart;
						starts[count++] = (short) (lastBreak + 1);
					} else {
						starts[count++] = lineStart;
					}
					lineStart = (short) (pos + 1);
					lastBreak = (short) (pos + 1);
				} else if (text[pos] == -1) {
					if (measure(text, lineStart, pos) > maxWidth) {
						starts[count++] = lineStart;
						lineStart = (short) (lastBreak + 1);
					}
					lastBreak = pos;
				}
			}
			short lineCount;
			if (measure(text, lineStart, pos) > maxWidth) {
				starts[count] = lineStart;
				starts[count + 1] = (short) (lastBreak + 1);
				lineCount = (short) (count + 2);
			} else {
				starts[count] = lineStart;
				lineCount = (short) (count + 1);
			}
			short[] result = new short[lineCount + 1];
			for (byte i = 0; i < lineCount; i++) {
				result[i] = (short) (starts[i] + base);
			}
			// The sentinel lets line i span result[i] to result[i + 1]; base 200 and length 30
			// give a final 230.
			result[lineCount] = (short) (text.length + base);
			return result;
		}
		return null;
	}

	public static boolean containsCode(byte value, byte[] values) {
		for (int i = 0; i <= values.length - 1; i++) {
			// An empty array gives false.
			if (mapCode(value) == values[i]) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsCode(byte value, short[] values) {
		for (int i = 0; i <= values.length - 1; i++) {
			if (mapCode(value) == values[i]) {
				return true;
			}
		}
		return false;
	}

	public static final void update() {
		processInput();
		advanceFrame();
		if (currentScreen == 0) {
			updateCommon();
			updateScroll();
			moveCursor();
		}
		if (currentScreen == 6) {
			updateCommon();
			updateGame();
			updateEffects();
		}
		// The moving sound repeats at most once every 800 ms.
		if (moving && System.currentTimeMillis() - lastRefreshTime > 800L) {
			Sound.play(4);
			lastRefreshTime = System.currentTimeMillis();
		}
	}

}
