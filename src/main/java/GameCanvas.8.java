import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean autoPlay = true;
    public static boolean actionReady2 = true;
    public static boolean paused = false;
    public static boolean debugMode = false;
    public static boolean historyUpdated = false;
    private static Random random = new Random(System.currentTimeMillis());
    public static short currentLevel = 1;
    public static short bgIndex = 2;
    public static short lastBgIndex = 300;
    public static short[] railOpenStates = null;
    public static short[] itemOrder = null;
    public static int cursorX = 0;
    public static boolean dirty = false;
    public static boolean gameOver = false;
    public static boolean hasWon = false;
    private static short currentSlot = 0;
    private static short playerX = 0;
    private static short playerY = 0;
    private static byte[] cachedRect = null;
    private static short currentIndex = 0;
    // 100 表示没有目标
    private static short gridW = 100;
    private static boolean attacking = false;
    private static boolean blocked = false;
    private static short actionId = 0;
    private static int frameCount2 = 0;
    public static int tileSize = 8;
    public static int tileHeight = 8;
    public static int gridSize = 16;
    /**
     * These are computed once at class load from tileSize and tileHeight. Assigning tileSize later
     * does not update them.
     */
    public static int cellWidth = tileSize;
    public static int cellHeight = tileHeight;
    public static int doubleStep = tileSize * 2;
    /**
     * With tileSize 8 this is 176 - 64 = 112.
     */
    public static int boardWidth = 176 - tileSize * 8;
    public static int offsetX = doubleStep;
    public static short[] levelData = null;
    public static short selectedSlot = 12;
    public static byte[][] mapGrid = new byte[17][17];
    public static byte[][] panel2 = new byte[2][16];
    public static byte[][] bgBand = new byte[1][16];
    public static byte[][] bottomBand = new byte[1][16];
    public static Image frameImage;
    public static Graphics canvasGraphics;
    private static byte[] bufA = new byte[0];
    private static byte[] bufD = new byte[0];
    private static byte[] bufE = new byte[0];
    private static int pendingKey = 0;
    public static boolean moving = false;
    public static boolean battleActive = false;
    public static int gold = 1000;
    public static byte difficulty = 1;
    public static int bonus = 0;
    public static short activeSlot = 0;
    public static byte[] actorIds;
    public static short[] cellBonus;
    public static short[] slotTable;
    public static byte[] mapData;
    public static byte[] visitedFlags;
    public static byte recordSize = 9;
    public static byte[] tileInfo;
    public static byte altRecordStride = 4;
    public static byte[] altPageTable;
    public static byte[] keyBuffer = new byte[16];
    public static byte[] animBytes;
    public static short[] blockerTimers;
    public static byte[] blockerPos;
    public static byte[] bgBuffer;
    public static int cursorCol2 = 0;
    public static int cursorRow = 0;
    public static int cursorCol = 0;
    public static int centerRow = 0;
    public static final int[] headerRect = {0, 0, 176, 208};
    /**
     * Starts as the same array as headerRect, so a write through either one changes both.
     */
    public static int[] activeBounds = headerRect;
    public static int activeIndex = -1;
    private static short[] offsetTable;
    private static byte[] packedData;
    public static long startTime = 0L;
    public static boolean dirtyFlag = false;
    public static int menuIndex = 0;
    public static boolean toggleOptionDirty = false;
    public static boolean levelOptionDirty = false;
    public static boolean bgOptionDirty = false;
    public static byte[] inputText = null;
    public static int prevCol = 0;
    public static int prevRow = 0;
    public static int selCol = 0;
    public static int selRow = 0;
    public static int blinkTimer = 0;
    public static boolean firstEnter = false;
    public static boolean cursorActive = false;
    public static boolean edgeHintShown = false;
    public static boolean finished = false;
    public static int turnCount = 0;
    public static int continueLevel = -1;
    public static int animStep = 0;
    public static boolean markerVisible = false;
    public static short[] queueData = null;
    public static short queueOffset = 0;
    public static short actionCounter = 0;
    public static int scrollMode = 0;
    public static boolean listDirty = false;
    public static boolean pageDirty = false;
    public static GameUtil[] entries = null;


    public static void updateMenu() {
        // autoPlay forces a full redraw. Otherwise each option repaints only when its own flag is
        // set.
        if (autoPlay || toggleOptionDirty) {
            redrawViewport(toShortRect(bufA, 2));
            drawLayoutItem(canvasGraphics, GameUtil.isEnabled() ? 235 : 236, bufA, 2, 0);
        }
        if (autoPlay || levelOptionDirty) {
            redrawViewport(toShortRect(bufA, 4));
            // The label index follows currentLevel, so level 1 uses 239.
            drawLayoutItem(canvasGraphics, 238 + currentLevel, bufA, 4, 0);
        }
        if (autoPlay || bgOptionDirty) {
            redrawViewport(toShortRect(bufA, 6));
            drawLayoutItem(canvasGraphics, 242 + bgIndex, bufA, 6, 0);
        }
        if (autoPlay) {
            drawStatus(canvasGraphics, 214, bufA);
            drawMenuButtons(canvasGraphics, 0, 227);
            drawSprite(canvasGraphics, 2, 88, cellHeight * 2 + 10, 17, activeBounds);
            drawLayoutItem(canvasGraphics, 233, bufA, 1, 0);
            drawLayoutItem(canvasGraphics, 237, bufA, 3, 0);
            drawLayoutItem(canvasGraphics, 241, bufA, 5, 0);
            // Cleared only after every static item is drawn, so later frames repaint only what
            // changed.
            autoPlay = false;
        }
        if (pendingKey != 0) {
            switch (pendingKey) {
                case 1:
                    if (menuIndex > 0) {
                        menuIndex--;
                        break;
                    }
                    // Moving up from the first item wraps to the last one. bufE holds four bytes
                    // per item.
                    menuIndex = bufE.length / 4 - 1;
                    break;
                case 6:
                    if (menuIndex < bufE.length / 4 - 1) {
                        menuIndex++;
                        break;
                    }
                    menuIndex = 0;
                    break;
                default:
                    break;
            }
            // Cleared so that one key press moves the selection only once.
            pendingKey = 0;
            cursorCol2 = regionRight(bufE, menuIndex);
            cursorRow = regionBottom(bufE, menuIndex);
        }
    }

    /**
     * Converts region cells to pixels: x times cellWidth plus boardWidth, and y times cellHeight
     * plus offsetX. With the defaults, cell (1, 2) maps to (120, 32). Right and bottom give the
     * far cell's top-left corner, so callers add one cell for the outer edge.
     */
    public static int[] toScreenRect(byte[] data, int index) {
        return new int[]{regionX(data, index) * cellWidth + boardWidth, regionY(data, index) * cellHeight + offsetX, regionRight(data, index) * cellWidth + boardWidth, regionBottom(data, index) * cellHeight + offsetX};
    }

    public static short[] toShortRect(byte[] data, int index) {
        return new short[]{(short) regionX(data, index), (short) regionY(data, index), (short) regionRight(data, index), (short) regionBottom(data, index)};
    }

    public static void drawLayoutItem(Graphics graphics, int index, byte[] record, int pos, int mode) {
        drawLayoutBoxAt(graphics, packedData, offsetTable[index], offsetTable[index + 1], record, pos, mode);
    }

    public static void drawLayoutBox(Graphics graphics, byte[] layout, byte[] record, int index, int mode) {
        drawLayoutBoxAt(graphics, layout, (short) 0, (short) layout.length, record, index, mode);
    }

    public static void drawLayoutBoxAt(Graphics graphics, byte[] layout, short start, short count, byte[] record, int index, int mode) {
        int[] rect = toScreenRect(record, index);
        // Mode 4 anchors one cell in from the left edge, mode 6 at the right, and any other mode
        // at the centre. All modes are centred vertically.
        if (mode == 4) {
            drawLayoutFrame(graphics, layout, start, count, rect[0] + cellWidth, (rect[1] + rect[3] + cellHeight) / 2, 4, activeBounds);
        } else if (mode == 6) {
            drawLayoutFrame(graphics, layout, start, count, rect[2], (rect[1] + rect[3] + cellHeight) / 2, 6, activeBounds);
        } else {
            drawLayoutFrame(graphics, layout, start, count, (rect[0] + rect[2] + cellWidth) / 2, (rect[1] + rect[3] + cellHeight) / 2, 5, activeBounds);
        }
    }

    public static void drawSlotLabel(Graphics graphics, short id, short extra, byte[] record, int index, int mode) {
        int[] rect = toScreenRect(record, index);
        // The label sits just below the region, and the digits go half a cell lower still. A
        // negative extra draws no digits.
        drawFrame(graphics, id, (rect[0] + rect[2] + cellWidth) / 2, rect[3] + cellHeight - 2, mode, 0, headerRect);
        if (extra >= 0) {
            byte[] label = toDigits(extra);
            drawGlyphs(graphics, label, 0, label.length, (rect[0] + rect[2] + cellWidth) / 2, rect[3] + cellHeight * 3 / 2 - 2, 5, headerRect);
        }
    }


    protected static final void drawSelectionCursor(Graphics graphics) {
        // 28 is four rows of seven, so a character table longer than that needs a fifth row.
        int rowCount = offsetTable[220] - offsetTable[219] > 28 ? 5 : 4;
        if (pendingKey != 0) {
            prevCol = selCol;
            prevRow = selRow;
            switch (pendingKey) {
                case 1:
                    selRow--;
                    if (selRow < 0) {
                        selRow = rowCount - 1;
                    }
                    break;
                case 2:
                    selCol--;
                    if (selCol < 0) {
                        selCol = 6;
                    }
                    break;
                case 5:
                    selCol++;
                    if (selCol > 6) {
                        selCol = 0;
                    }
                    break;
                case 6:
                    selRow++;
                    if (selRow > rowCount - 1) {
                        selRow = 0;
                    }
                    break;
                default:
                    break;
            }
            pendingKey = 0;
        }
        int top = (regionY(bufA, 1) + 2) * cellHeight;
        // The region height below the top is split into rowCount + 4 equal gaps.
        int rowStep = (regionBottom(bufA, 1) * cellHeight - top) / (rowCount + 4);
        if (autoPlay) {
            autoPlay = false;
            drawStatus(graphics, 220, bufA);
            drawMenuButtons(graphics, 228, 231);
            graphics.setClip(10, top, 156, getGlyphOrigin() + 6);
            graphics.setColor(8347984);
            graphics.fillRect(10, top, 156, getGlyphOrigin() + 6);
            if (inputText != null) {
                drawGlyphs(graphics, inputText, 0, inputText.length, 88, top + 7, 5, activeBounds);
            }
            int y = top + rowStep * 2;
            int cellIndex = 0;
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < 7; col++) {
                    // Column centres are at 8 + 160*(col+1)/8, so col 0 sits at 28 and col 6 at
                    // 148, 20 pixels apart.
                    drawCursorSprite(graphics, packedData[offsetTable[219] + cellIndex], 8 + 160 * (col + 1) / 8, y, 5, activeBounds);
                    cellIndex++;
                }
                y += getGlyphOrigin() + rowStep;
            }
        } else {
            // 闪烁的输入光标
            blinkTimer++;
            graphics.setClip(0, 0, 176, 208);
            // blinkTimer runs from 1 to 11: four frames in white, seven in the background colour,
            // then it restarts.
            if (blinkTimer < 5) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(8347984);
            }
            if (inputText != null) {
                // This is the caret's horizontal position, just right of the text centred on x 88.
                int y = 89 + measureBytes(inputText, 0, inputText.length) / 2;
                // Once the input reaches six characters it is full, and no caret is drawn.
                if (inputText.length < 6) {
                    graphics.drawLine(y, top + 2, y, top + 12);
                }
            } else {
                graphics.drawLine(89, top + 2, 89, top + 12);
            }
            if (blinkTimer > 10) {
                blinkTimer = 0;
            }
            int y = top + rowStep * 2;
            graphics.setColor(921899);
            // The old highlight is overdrawn in the grid colour before the new one is drawn, so
            // moving leaves no trace.
            graphics.drawRect(8 + 160 * (prevCol + 1) / 8 - 7 - 1, y + (getGlyphOrigin() + rowStep) * prevRow - 7, 17, 14);
            graphics.setColor(16777215);
            graphics.drawRect(8 + 160 * (selCol + 1) / 8 - 7 - 1, y + (getGlyphOrigin() + rowStep) * selRow - 7, 17, 14);
        }
    }

    public static void sortItemOrder() {
        short[] sorted = new short[actorIds.length];
        for (int i = 0; i <= actorIds.length - 1; i++) {
            sorted[i] = actorIds[i] != -1 ? getCol((short) actorIds[i]) : (short) 0;
        }
        sortParallel(actorIds, sorted);
    }

    public static void sortRanksByKey() {
        short[] sorted = new short[animBytes.length];
        for (int i = 0; i <= animBytes.length - 1; i++) {
            sorted[i] = animBytes[i] != -1 ? (short) blockerPos[animBytes[i] * 2 + 1] : (short) 0;
        }
        sortParallel(animBytes, sorted);
    }

    // 按 keys 升序冒泡排序，items 随之交换
    public static void sortParallel(byte[] items, short[] keys) {
        // Each outer pass moves the smallest remaining key down to index outer. The strict
        // comparison leaves equal keys in their existing order. keys must be at least as long as
        // items, and empty arrays do nothing.
        for (int outer = 0; outer <= items.length - 1; outer++) {
            for (int inner = items.length - 1; inner > outer; inner--) {
                if (keys[inner - 1] > keys[inner]) {
                    byte tmpByte = items[inner - 1];
                    short tmpShort = keys[inner - 1];
                    items[inner - 1] = items[inner];
                    keys[inner - 1] = keys[inner];
                    items[inner] = tmpByte;
                    keys[inner] = tmpShort;
                }
            }
        }
    }

    public static void paintScreen(Graphics graphics) {
        try {
            if (autoPlay) {
                // cols is the number of tiles per sheet row, and rows holds the total tile count.
                // For example, a 64x32 sheet with 8-pixel tiles gives 8 and 32.
                int cols = getImage(4).getWidth() / tileSize;
                int rows = cols * (getImage(4).getHeight() / tileHeight);
                // edgeHintShown is true only while these bands are being drawn.
                edgeHintShown = true;
                drawMapArea(graphics, panel2, (short) 4, 0, 0, cols, rows, tileSize, tileHeight);
                graphics.setClip(0, 15, 176, 4);
                graphics.setColor(3544320);
                graphics.fillRect(0, 15, 176, 4);
                drawMapArea(graphics, bottomBand, (short) 4, 0, 208 - tileHeight * bottomBand[0].length, cols, rows, tileSize, tileHeight);
                // Sheet 4 is released as soon as the bands are drawn.
                unloadImage(4);
                edgeHintShown = false;
                drawMenuButtons(graphics, 227, 217);
                drawTextLine(graphics, 254, 2, -1, 0, headerRect);
                drawTextLine(graphics, 256, 2, tileHeight, 0, headerRect);
                drawTextLine(graphics, 268, 166, tileHeight, 2, headerRect);
                byte[] digits = toDigits(gold);
                drawGlyphs(graphics, digits, 0, digits.length, 175, -1, 2, headerRect);
                byte[] digits2 = toDigits(difficulty);
                drawGlyphs(graphics, digits2, 0, digits2.length, 175, tileHeight, 2, headerRect);
                byte[] digits3 = toDigits(bonus);
                drawGlyphs(graphics, digits3, 0, digits3.length, measureText(256) + 5, tileHeight, 0, headerRect);
                byte[] digits4 = toDigits(getType(currentSlot) - getHeight2(currentSlot));
                drawGlyphs(graphics, digits4, 0, digits4.length, measureText(254) + 5, -1, 0, headerRect);
            }
            // End-of-turn work runs once for each finished turn.
            if (finished) {
                turnCount++;
                finished = false;
                cachedRect = null;
                // slotTable holds 13 shorts per slot.
                slotTable[activeSlot * 13 + 8] = 0;
                // slotTable[3] pairs start at index slotTable[2] in mapData. Each pair of kind 15
                // pays 10 gold per unit, so (15, 3) adds 30.
                for (int k = 0; k < slotTable[3]; k++) {
                    int idx = k * 2 + slotTable[2];
                    if (mapData[idx] == 15) {
                        gold += 10 * mapData[idx + 1];
                    }
                }
                lastBgIndex = 0;
                advanceCommand();
                dirtyFlag = true;
                // The restock runs on every 14th turn.
                if (turnCount % 14 == 0) {
                    addSlotItems((short) 1, (short) 9, 0);
                    addSlotItems((short) 2, (short) 10, 1);
                    addSlotItems((short) 2, (short) 10, 2);
                    addSlotItems((short) 3, (short) 11, 0);
                    addSlotItems((short) 4, (short) 12, 1);
                    addSlotItems((short) 5, (short) 13, 0);
                    addSlotItems((short) 6, (short) 14, 0);
                    addSlotItems((short) 7, (short) 15, 2);
                    addSlotItems((short) 8, (short) 16, 0);
                    removeSlotItem(15, 1, 1);
                }
                // Runs only after more than three turns have passed since continueLevel was set.
                if (continueLevel != -1 && turnCount - continueLevel > 3 && slotTable[506] != -1) {
                    resetSlotLink(38);
                }
            }
            if (paused) {
                // While paused, the map is drawn once, and later frames leave it untouched.
                if (!autoPlay) {
                    return;
                }
                autoPlay = false;
                battleActive = false;
                unloadImage(5);
                unloadImage(4);
                unloadImage(7);
                int width = getImage(9).getWidth();
                int height = getImage(9).getHeight();
                int x0 = (176 - width) / 2;
                int y0 = doubleStep + 5;
                applyClip(graphics, headerRect);
                graphics.setColor(-1);
                graphics.fillRect(x0 - 3, y0 - 3, width + 6, height + 6);
                graphics.setColor(0);
                graphics.fillRect(x0, y0, width, height);
                // keyBuffer is read as a 4x4 grid, so index 6 maps to column 2, row 1.
                int step = width / 4;
                for (int idx = 0; idx < keyBuffer.length; idx++) {
                    if (keyBuffer[idx] != 0) {
                        int cx = x0 + idx % 4 * step;
                        int cy = y0 + idx / 4 * step;
                        // The clip rect limits the sprite to that one cell, so only cells with a
                        // nonzero key are shown.
                        drawSprite(graphics, 9, x0, y0, 0, new int[]{cx, cy, cx + step, cy + step});
                    }
                }
                if (selectedSlot < 16) {
                    applyClip(graphics, headerRect);
                    graphics.setColor(16711680);
                    // The marker is offset within the cell by the player's cell coordinates, two
                    // pixels per cell.
                    graphics.fillRect(x0 + selectedSlot % 4 * step + playerX / cellWidth * 2 - 2, y0 + selectedSlot / 4 * step + playerY / cellHeight * 2 + 1, 2, 2);
                }
                return;
            }
            if (firstEnter || moving || battleActive) {
                drawBackground(graphics);
                drawTileMap(graphics);
            }
            if (autoPlay || dirtyFlag) {
                autoPlay = false;
                dirtyFlag = false;
                byte[] digits = toDigits(getType(currentSlot) - getHeight2(currentSlot));
                graphics.setClip(measureText(254) + 5, 1, 16, tileHeight - 1);
                graphics.setColor(5518098);
                graphics.fillRect(measureText(254) + 5, 1, 16, tileHeight - 1);
                drawGlyphs(graphics, digits, 0, digits.length, measureText(254) + 5, -1, 0, headerRect);
            }
            for (short id = 0; id <= actorIds.length - 1; id++) {
                if (actorIds[id] != -1) {
                    drawActor(graphics, (short) actorIds[id]);
                }
            }
            drawTarget(graphics);
        } catch (Exception e) {
            // ignored
        }
        if (cursorActive) {
            cursorActive = false;
            loadScene((short) 198, (short) 0, true);
        }
    }

    public static void paintGame(Graphics graphics) {
        if (autoPlay) {
            autoPlay = false;
            int cols = getImage(4).getWidth() / tileSize;
            int rows = cols * (getImage(4).getHeight() / tileHeight);
            drawMapArea(graphics, bgBand, (short) 4, 0, 0, cols, rows, tileSize, tileHeight);
            drawMapArea(graphics, bottomBand, (short) 4, 0, 208 - tileHeight, cols, rows, tileSize, tileHeight);
            unloadImage(4);
            drawTextLine(graphics, 248, 88, cellHeight / 4, 5, activeBounds);
            drawMenuButtons(graphics, 227, 0);
        }
        if (bgBuffer != null && markerVisible) {
            drawChar(graphics, 120, bgBuffer[0] * cellWidth, bgBuffer[1] * cellHeight + offsetX, 0, activeBounds);
        }
        if (currentIndex < getCount(activeSlot)) {
            drawReachableTiles(graphics, currentIndex);
        }
        drawEntities(graphics, true);
        if (!moving && currentSlot == activeSlot) {
            drawTarget(graphics);
        }
        if (blocked) {
            animStep++;
            if (animStep == 1) {
                // The last visitedFlags entry serves as the effect's completion flag, checked
                // below.
                visitedFlags[visitedFlags.length - 1] = 1;
                if (actionId == 18) {
                    markerVisible = false;
                    bgBuffer = new byte[2];
                    bgBuffer[0] = (byte) cursorCol;
                    bgBuffer[1] = (byte) centerRow;
                    computeReach();
                }
            }
            drawFrame(graphics, altPageTable[actionId * altRecordStride], cursorCol * cellWidth + cellWidth / 2, (centerRow + 1) * cellHeight + offsetX, visitedFlags.length - 1, 0, activeBounds);
            if (visitedFlags[visitedFlags.length - 1] == 1) {
                blocked = false;
                if (actionId == 18) {
                    markerVisible = true;
                }
                animStep = 0;
                if (actionId == 18) {
                    visitedFlags[visitedFlags.length - 1] = 0;
                } else {
                    // 0~99 为单位，110 起为另一类目标
                    short entity = findEntityAt(currentSlot, cursorCol, centerRow);
                    // Ids 100 to 109 fall through with no effect, but actionReady2 is still set
                    // below.
                    if (entity < 100 || entity >= 110) {
                        if (entity < 100) {
                            int amount = 0;
                            switch (actionId) {
                                case 2:
                                    amount = 500;
                                    break;
                                case 12:
                                    amount = 80;
                                    break;
                                case 13:
                                    amount = 90;
                                    break;
                                case 14:
                                    amount = 100;
                                    break;
                                case 21:
                                    amount = 120;
                                    break;
                                case 22:
                                    amount = 105;
                                    break;
                                default:
                                    break;
                            }
                            // Damage is subtracted and clamped at 0. A value of 150 hit by action
                            // 13 leaves 60 and state 3, while 80 hit by 90 leaves 0 and state 4.
                            blockerTimers[entity * 2 + 1] -= amount;
                            if (blockerTimers[entity * 2 + 1] < 0) {
                                blockerTimers[entity * 2 + 1] = 0;
                            }
                            if (blockerTimers[entity * 2 + 1] > 0) {
                                visitedFlags[entity] = 3;
                            } else {
                                visitedFlags[entity] = 4;
                            }
                            activeIndex = entity;
                        }
                        if (entity >= 110) {
                            int slot = entity - 110;
                            short kind = blockerTimers[slot * 2];
                            byte unit = tileInfo[kind * recordSize + 2];
                            switch (actionId) {
                                case 19:
                                    // Rounds up to the next multiple of unit: 25 with unit 10
                                    // becomes 30, and an exact 30 becomes 40.
                                    blockerTimers[slot * 2 + 1] = (short) ((blockerTimers[slot * 2 + 1] / unit + 1) * unit);
                                    break;
                                case 20:
                                    // Resets to this slot's stored count times unit, read from the
                                    // active slot's pairs in mapData.
                                    blockerTimers[slot * 2 + 1] = (short) (mapData[getOffset(activeSlot) + slot * 2 + 1] * unit);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    actionReady2 = true;
                }
            }
        }
        if (attacking) {
            int stepLimit = cellWidth;
            // With cellWidth 8, the shot advances on four frames (2, 4, 6, 8), and the hit is
            // applied on the fifth.
            if (animStep + 2 <= stepLimit) {
                if (gridW != 100) {
                    animStep += 2;
                    int x1 = blockerPos[currentIndex * 2] * cellWidth;
                    int y1 = blockerPos[currentIndex * 2 + 1] * cellWidth;
                    int x2 = blockerPos[gridW * 2] * cellWidth;
                    int y2 = blockerPos[gridW * 2 + 1] * cellWidth;
                    graphics.setColor(-1);
                    // The clip is a one-cell window sliding along the line, so each frame reveals
                    // only one segment of the full line.
                    graphics.setClip(x1 + (x2 - x1) / cellWidth * animStep, y1 + (y2 - y1) / cellHeight * animStep, cellWidth, cellHeight);
                    graphics.drawLine(x1 + cellWidth / 2, y1 + cellHeight / 2, x2 + cellWidth / 2, y2 + cellHeight / 2);
                }
            } else {
                animStep = 0;
                attacking = false;
                applyDamage(currentIndex, gridW, true);
                // Set back to 100 so no target stays selected once the damage is applied.
                gridW = 100;
                advanceEntity();
                computeReach();
            }
        }
    }

    // 返回 0..max 之间的随机数，max 为负时返回 0
    public static int randomUpTo(int max) {
        if (max < 0) {
            return 0;
        }
        // Masking with 2147483647 clears the sign bit, so the remainder is never negative. For
        // example, max = 5 yields a value from 0 to 5.
        return (random.nextInt() & 2147483647) % (max + 1);
    }

    public static void paintMenuPanel(Graphics graphics) {
        int[] rect = toScreenRect(bufA, 3);
        // queueData[0] is the page count, and queueData[page + 1] points at a page record whose
        // first value is its line count.
        short count = queueData[0];
        if (scrollMode != 0) {
            if (pendingKey == 1 && actionCounter > 0) {
                actionCounter--;
                pageDirty = true;
            }
            if (pendingKey == 6 && actionCounter < count - 1) {
                actionCounter++;
                pageDirty = true;
            }
        }
        pendingKey = 0;
        if (autoPlay) {
            drawStatus(graphics, 253, bufA);
            int[] rect1 = toScreenRect(bufA, 2);
            int rowsVisible = (rect1[3] - rect1[1]) / getGlyphOrigin() - 1;
            // scrollMode 1 is set only when the whole list fits in the visible rows.
            if (railOpenStates.length - 1 <= rowsVisible) {
                scrollMode = 1;
            }
        }
        if (listDirty || autoPlay) {
            graphics.setClip(0, regionY(bufA, 2) * cellHeight, 176, (regionBottom(bufA, 2) + 1) * cellHeight);
            graphics.drawImage(frameImage, 0, 0, 0);
            drawScrollableList(graphics, packedData, railOpenStates, queueOffset, toScreenRect(bufA, 2), 0, 0);
            if (scrollMode == 1) {
                listDirty = false;
                pageDirty = true;
            }
        }
        if (pageDirty || autoPlay) {
            byte rowTop = regionY(bufA, 3);
            byte rowWidth = regionWidth(bufA, 3);
            // This is the last cell column of the screen, 21 with 8-pixel cells.
            cursorCol2 = 176 / cellWidth - 1;
            if (scrollMode == 0) {
                drawLayoutItem(graphics, 274, bufA, 3, 0);
                cursorRow = rowTop + rowWidth / 2 + 1;
            } else {
                pageDirty = false;
                graphics.setClip(0, rowTop * cellHeight, 176, rowWidth * cellHeight);
                graphics.drawImage(frameImage, 0, 0, 0);
                int y = (rowTop + 1) * cellHeight;
                // Starts one page before actionCounter so the previous page stays in view.
                for (int page = actionCounter > 1 ? actionCounter - 1 : 0; page <= count - 1; page++) {
                    for (int line = 0; line <= queueData[queueData[page + 1]] - 1; line++) {
                        // Line boundaries are consecutive values, so line i spans from entry i to
                        // entry i + 1, and n lines need n + 1 entries.
                        drawLayoutFrame(graphics, packedData, queueData[queueData[page + 1] + line + 1], queueData[queueData[page + 1] + line + 2], 88, y, 5, rect);
                        y += getGlyphOrigin();
                    }
                    y += getGlyphOrigin();
                }
                short total = queueData[0];
                if (total > 2) {
                    int track = (bufD[3] - bufD[1]) * cellHeight;
                    // The thumb covers two pages' share of the track. For example, a track of 80
                    // with 4 pages gives a thumb of 40.
                    int thumb = track * 2 / total;
                    drawScrollBar(graphics, (bufD[1] + 1) * cellHeight + actionCounter * ((track - thumb) / count - 1), thumb, bufD[0] * cellWidth);
                }
                cursorRow = rowTop + 2 + (actionCounter > 0 ? 2 : 0);
            }
            drawCursorMarker(graphics);
            autoPlay = false;
        }
    }
}
