import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static. Unit data lives in parallel arrays indexed by unit: blockerTimers and
 * blockerPos in pairs, plus bytesG and visitedFlags.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static short currentLevel = 1;
    public static short cursorIndex = 0;
    public static short screenState = 200;

    public static int cursorX = 0;
    public static boolean dirty = false;
    public static boolean gameOver = false;

    private static short currentSlot = 0;

    private static byte[] cachedRect = null;

    private static short targetIndex = 100;

    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int tileSize = 8;
    public static int blockSize = 16;
    public static int gridSize = 16;
    public static int cellWidth = tileSize;
    public static int cellHeight = tileHeight;
    public static int doubleStep = verticalOffset;
    public static byte[][] mapGrid = new byte[17][17];
    public static byte[][] grid17b = new byte[17][17];
    public static short mapWidth = 0;
    public static short mapHeight = 0;
    public static Image frameImage;
    public static Graphics canvasGraphics;
    private static byte[] bufB = new byte[0];
    private static int pendingKey = 0;
    public static boolean moving = false;
    public static boolean battleActive = false;
    public static boolean attackPending = false;
    public static int gold = 1000;
    public static byte difficulty = 1;
    public static int bonus = 0;
    public static int energy = 250;
    public static short activeSlot = 0;
    public static short endIndex = 1;
    public static short otherIndex = 1;
    public static byte[] actorIds;
    public static byte[] activeIds;
    public static short[] slotTable;
    public static byte[] mapData;
    public static byte[] visitedFlags;
    public static byte recordSize = 9;
    public static byte[] tileInfo;
    public static byte[] animBytes;
    public static byte[] bytesG;
    public static short[] blockerTimers;
    public static byte[] blockerPos;
    public static int menuSelection = 0;
    public static int cursorRow = 0;
    public static int cursorCol = 0;
    public static int centerRow = 0;
    public static final int[] headerRect = {0, 0, 176, 208};
    /**
     * Wider than the 176 x 208 screen by blockSize, 192 with blockSize 16.
     */
    public static final int[] boundsRect = {0, 0, 176 + blockSize, 208};
    /**
     * Refers to the headerRect array itself, not to a copy of it.
     */
    public static int[] activeBounds = headerRect;

    public static short toUnsigned(byte b) {
        // Maps a signed byte to 0..255, for example -1 to 255.
        if (b < 0) return (short) (256 + b); else return (short) b;
    }

    public static void advanceCommand() {
        currentSlot++;
        // Wraps the slot index, then recurses until a slot has a nonzero type and is listed in
        // actorIds. At least one slot must qualify or the recursion never ends. activeIds must be
        // at least as long as actorIds.
        if (currentSlot >= actorIds.length) currentSlot = 0;
        short slot = (short) activeIds[currentSlot];
        if (getType(slot) != 0 && containsByte((byte) slot, actorIds)) {
            if (slot == 0) loadScene((short) 278, (short) 0, true);
            playerX = (short) (getRow(slot) * cellWidth);
            playerY = (short) (getCol(slot) * cellHeight);
            moving = false;
            return;
        } else advanceCommand();
    }

    public static void advanceEntity() {
        currentIndex++;
        // Steps to the next unit with wraparound and skips units whose amount is zero or less. At
        // least one living unit is needed for the recursion to end.
        if (currentIndex >= animBytes.length) {
            currentIndex = 0;
        }
        if (blockerTimers[currentIndex * 2 + 1] <= 0) {
            advanceEntity();
            return;
        }
        countAu = -1;
        // Units below getCount(activeSlot) belong to activeSlot and the rest to endIndex. This
        // split is used across the class.
        currentSlot = currentIndex < getCount(activeSlot) ? activeSlot : endIndex;
        cursorCol = blockerPos[currentIndex * 2];
        centerRow = blockerPos[currentIndex * 2 + 1];
        cameraPixelX = (short) (cursorCol * blockSize);
        cameraPixelY = (short) (centerRow * blockSize);
    }

    // Returns the index of the living unit at (col, row), 110 + index when it is not on
    // the requested side, or 100 when the cell is empty.
    public static short findEntityAt(int slotType, int col, int row) {
        short firstGroup = getCount(activeSlot);
        for (short s = 0; s <= animBytes.length - 1; s++) {
            if (col == blockerPos[s * 2] && row == blockerPos[s * 2 + 1] && blockerTimers[s * 2 + 1] > 0) {
                // With slotType -1 the raw index always comes back. With slotType equal to
                // activeSlot, units in the first group give 110 + index and units past it give
                // their raw index; endIndex is the reverse, and any other slotType always gives
                // 110 + index. Fewer than 100 units keep the raw index apart from 100 and from 110
                // and up.
                if (slotType != -1 && (slotType != activeSlot || s < firstGroup) && (slotType != endIndex || s >= firstGroup)) {
                    return (short) (100 + 10 + s);
                } else {
                    return s;
                }
            }
        }
        return 100;
    }

    public static void drawEntities(Graphics graphics, boolean showCursor) {
        if (flagH) return;
        applyClip(graphics, boundsRect);

        for (int i = 0; i < animBytes.length; i++) {
            // animBytes gives the drawing order as unit indices. blockerTimers holds (type,
            // amount) pairs per unit.
            byte entity = animBytes[i];
            short entityCol = blockerTimers[entity * 2];
            short entityRow = blockerTimers[entity * 2 + 1];
            if (bytesG[entity] < 0) continue;

            byte frameH = tileInfo[entityCol * recordSize + 2];
            byte glyph = tileInfo[entityCol * recordSize];
            int dir = entity < getCount(activeSlot) ? 0 : 1;

            // The selected unit is drawn at the camera position, so it follows movement, and only
            // when showCursor is set.
            if (entity == currentIndex) {
                if (showCursor) {
                    drawEntity(graphics, glyph,
                        cameraPixelX + cellWidth / 2,
                        cameraPixelY + cellHeight + doubleStep,
                        (entityRow + frameH - 1) / frameH,
                        dir, entity, true, boundsRect);
                }
            } else {
                drawEntity(graphics, glyph,
                    blockerPos[entity * 2] * cellWidth + cellWidth / 2,
                    blockerPos[entity * 2 + 1] * cellHeight + cellHeight + doubleStep,
                    (entityRow + frameH - 1) / frameH,
                    dir, entity, false, boundsRect);
            }
        }
    }

    public static void drawEntity(Graphics graphics, int glyph, int x, int y, int count, int dir, int index, boolean selected, int[] clip) {
        try {
            // If cachedRect is null or countG is out of range, the exception is caught and the
            // side's default facing is kept.
            if (index == currentIndex && moving) {
                if (cameraPixelX > cachedRect[countG] * cellWidth) dir = 1;
                if (cameraPixelX < cachedRect[countG] * cellWidth) dir = 0;
            }
            // Attacker and target turn to face each other. Equal columns keep the facing given.
            if (targetIndex != 100) {
                if (index == currentIndex) {
                    if (blockerPos[targetIndex * 2] > blockerPos[currentIndex * 2]) dir = 0;
                    else if (blockerPos[targetIndex * 2] < blockerPos[currentIndex * 2]) dir = 1;
                }
                if (index == targetIndex) {
                    if (blockerPos[targetIndex * 2] < blockerPos[currentIndex * 2]) dir = 0;
                    else if (blockerPos[targetIndex * 2] > blockerPos[currentIndex * 2]) dir = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        drawFrame(graphics, glyph, x, y, index, dir, activeBounds);
        // drawFrame clips to activeBounds, so the caller's clip is restored before the ring and
        // badge.
        applyClip(graphics, clip);

        if (selected) {
            graphics.setColor(0xFFFF00);
            graphics.drawArc(x - 7 + 1 - 3, y - 5 - 1, 21, 6, 120, 300);
        }

        // The count badge is hidden during movement and for counts of zero. Each digit takes a
        // 5-pixel-wide black cell.
        if (!moving && count > 0) {
            byte[] digits = toDigits(count);
            graphics.clipRect(x - 5, y - 5 - 1, 5 * digits.length, 5);
            graphics.setColor(0x000000);
            graphics.fillRect(x - 5, y - 5 - 1, 5 * digits.length, 5);
            drawGlyphs(graphics, digits, 0, digits.length, x - 5, y, 8, activeBounds);
        }
    }

    public static void updateLevel() {
        if (getCount(activeSlot) == 0) {
            cursorIndex = (short) (recordExists("GAME") ? 1 : 0);
            loadScene((short) 279, (short) 1, true);
            dataLoading = false;
        }

        short firstGroup = getCount(activeSlot);

        for (int i = 0; i < (int)animBytes.length; i++) {
            if (blockerTimers[i * 2 + 1] <= 0) {
                // flagH is used here as scratch. A side counts as finished only when every unit in
                // it has amount <= 0 and a negative bytesG. flagH is always reset before leaving,
                // because drawEntities skips drawing while it is set.
                flagH = true;
                if (i < firstGroup) {
                    for (int k = 0; k <= firstGroup - 1; k++) {
                        if (blockerTimers[k * 2 + 1] > 0) flagH = false;
                        if (bytesG[k] >= 0) flagH = false;
                    }
                    if (flagH) {
                        flagH = false;
                        cursorIndex = (short) (recordExists("GAME") ? 1 : 0);
                        loadScene((short) 279, (short) 1, true);
                        dataLoading = false;
                    }
                } else {
                    for (int k = firstGroup; k <= animBytes.length - 1; k++) {
                        if (blockerTimers[k * 2 + 1] > 0) flagH = false;
                        if (bytesG[k] >= 0) flagH = false;
                    }
                    if (flagH) {
                        flagH = false;
                        if (endIndex == 63) {
                            cursorIndex = (short) (recordExists("GAME") ? 1 : 0);
                            loadScene((short) 281, (short) 1, false);
                        } else {
                            // Builds the victory message: losses per unit type on both sides
                            try {
                                altTileData = new byte[0];
                                byte[] temp = copyBytesRange(packedData, offsetTable[280], 1, offsetTable[281] - offsetTable[280]);
                                altTileData = insertRecords(altTileData, temp, altTileData.length, 0, temp.length);
                                temp = copyBytesRange(packedData, offsetTable[297], 1, offsetTable[298] - offsetTable[297]);
                                altTileData = insertRecords(altTileData, temp, altTileData.length, 0, temp.length);
                                short[] massData = new short[2];
                                massData[0] = (short) blockerTimers[0];
                                // Losses for one unit are the starting count in mapData minus the
                                // current count, rounded up from the amount. For example start 5,
                                // amount 25, per-unit 10 gives 5 - 3 = 2.
                                massData[1] = (short) ((byte) (mapData[getOffset(activeSlot) + 1] -
                                    ((int)blockerTimers[1] + (int)(tileInfo[(int)blockerTimers[0] * (int)recordSize + 2]) - 1) / (int)(tileInfo[(int)blockerTimers[0] * (int)recordSize + 2])));

                                // massData holds (type, losses) pairs, and units of the same type
                                // are summed into one pair, so each type is listed once.
                                for (int k = 1; k < getCount(activeSlot); k++) {
                                    int found = 0;
                                    for (int m = 0; m < massData.length / 2; m++) {
                                        if (massData[m * 2] == (int)blockerTimers[k * 2] && found == 0) {
                                            found = 1;
                                            massData[m * 2 + 1] += (byte) (mapData[getOffset(activeSlot) + k * 2 + 1] -
                                                ((int)blockerTimers[k * 2 + 1] + (int)(tileInfo[(int)blockerTimers[k * 2] * (int)recordSize + 2]) - 1) / (int)(tileInfo[(int)blockerTimers[k * 2] * (int)recordSize + 2]));
                                            break;
                                        }
                                    }
                                    if (found == 0) {
                                        massData = resizeShorts(massData, massData.length + 2);
                                        massData[massData.length - 2] = (short) blockerTimers[k * 2];
                                        massData[massData.length - 1] = (short) ((byte) (mapData[getOffset(activeSlot) + k * 2 + 1] -
                                            ((int)blockerTimers[k * 2 + 1] + (int)(tileInfo[(int)blockerTimers[k * 2] * (int)recordSize + 2]) - 1) / (int)(tileInfo[(int)blockerTimers[k * 2] * (int)recordSize + 2])));
                                    }
                                }

                                try {
                                    for (int k = 0; k < massData.length / 2; k++) {
                                        temp = copyBytesRange(packedData, offsetTable[(byte) (tileInfo[(int)massData[k * 2] * (int)recordSize + 1])], 1,
                                            offsetTable[((byte) (tileInfo[(int)massData[k * 2] * (int)recordSize + 1]) + 1)] - offsetTable[(byte) (tileInfo[(int)massData[k * 2] * (int)recordSize + 1])]);
                                        altTileData = insertRecords(altTileData, temp, altTileData.length, 0, temp.length);

                                        byte cnt[] = toDigits((int) massData[k * 2 + 1]);
                                        temp = new byte[0];
                                        temp = resizeBytes(temp,  temp.length + cnt.length + 2);
                                        // Each entry is the type's name text, then 255 ahead of
                                        // the loss digits and 254 at the end.
                                        temp[temp.length - cnt.length - 2] = (byte) 255;
                                        temp = insertRecords(temp, cnt, temp.length - 1 - cnt.length, 1, cnt.length );
                                        temp[temp.length - 1] = (byte) 254;
                                        altTileData = insertRecords(altTileData, temp, altTileData.length, 0, temp.length);
                                        System.out.println(mapData[getOffset(activeSlot) + k * 2 + 1]);
                                        System.out.println(((int)blockerTimers[k * 2 + 1] + (int)(tileInfo[(int)blockerTimers[k * 2] * (int)recordSize + 2]) - 1) / (int)(tileInfo[(int)blockerTimers[k * 2] * (int)recordSize + 2]));
                                    }
                                } catch (Exception e) {System.out.println("!!!!!"); e.printStackTrace();}

                                temp = resizeBytes(temp, temp.length + 2);
                                temp[temp.length - 2] = (byte) 254;
                                temp[temp.length - 1] = (byte) 254;

                                temp = copyBytesRange(packedData, offsetTable[298], 1, offsetTable[299] - offsetTable[298]);
                                altTileData = insertRecords(altTileData, temp, altTileData.length, 0, temp.length);

                                massData = new short[2];
                                // Units of the endIndex side start right after the activeSlot
                                // group, at getCount(activeSlot) * 2 in blockerTimers. Their
                                // starting counts come from getOffset(endIndex).
                                massData[0] = (short) blockerTimers[getCount(activeSlot) * 2];
                                massData[1] = (short) ((byte) (mapData[getOffset(endIndex) + 1] -
                                    ((int)blockerTimers[getCount(activeSlot) * 2 + 1] + (int)(tileInfo[(int)blockerTimers[getCount(activeSlot) * 2] * (int)recordSize + 2]) - 1) / (int)(tileInfo[(int)blockerTimers[getCount(activeSlot) * 2] * (int)recordSize + 2])));

                                for (int k = 1; k < getCount(endIndex); k++) {
                                    System.out.println("------------------z : " + k);
                                    int found = 0;
                                    for (int m = 0; m < massData.length / 2; m++) {
                                        if (massData[(int)m * 2] == (int)blockerTimers[getCount(activeSlot) * 2 + k * 2] && found == 0) {
                                            found = 1;
                                            massData[m * 2 + 1] += (byte) (mapData[getOffset(endIndex) + k * 2 + 1] -
                                                ((int)blockerTimers[getCount(activeSlot) * 2 + k * 2 + 1] + (int)(tileInfo[(int)blockerTimers[getCount(activeSlot) * 2 + k * 2] * (int)recordSize + 2]) - 1) / (int)(tileInfo[(int)blockerTimers[getCount(activeSlot) * 2 + k * 2] * (int)recordSize + 2]));
                                            break;
                                        }
                                    }
                                    if (found == 0) {
                                        massData = resizeShorts(massData, massData.length + 2);
                                        massData[massData.length - 2] = (short) blockerTimers[getCount(activeSlot) * 2 + k * 2];
                                        massData[massData.length - 1] = (short) ((byte) (mapData[getOffset(endIndex) + k * 2 + 1] -
                                            ((int)blockerTimers[getCount(activeSlot) * 2 + k * 2 + 1] + (int)(tileInfo[(int)blockerTimers[getCount(activeSlot) * 2 + k * 2] * (int)recordSize + 2]) - 1) / (int)(tileInfo[(int)blockerTimers[getCount(activeSlot) * 2 + k * 2] * (int)recordSize + 2])));
                                    }
                                }

                                try {
                                    for (int k = 0; k < massData.length / 2; k++) {
                                        System.out.println(" mass_data 1 : " + (int)massData[k * 2]);
                                        System.out.println(" mass_data 2 : " + (int)massData[k * 2 + 1]);
                                        System.out.println("T_IND : " + (byte)(tileInfo[(int)massData[k * 2] * (int)recordSize + 1]));
                                        temp = copyBytesRange(packedData, offsetTable[(byte) (tileInfo[(int)massData[k * 2] * (int)recordSize + 1])], 1,
                                            offsetTable[((byte) (tileInfo[(int)massData[k * 2] * (int)recordSize + 1]) + 1)] - offsetTable[(byte) (tileInfo[(int)massData[k * 2] * (int)recordSize + 1])]);
                                        altTileData = insertRecords(altTileData, temp, altTileData.length, 0, temp.length);

                                        byte cnt[] = toDigits((int) massData[k * 2 + 1]);

                                        System.out.println("cnt : " + cnt.length);
                                        temp = new byte[0];
                                        temp = resizeBytes(temp,  temp.length + cnt.length + 2);

                                        temp[temp.length - cnt.length - 2] = (byte) 255;
                                        temp = insertRecords(temp, cnt, temp.length - 1 - cnt.length, 1, cnt.length );
                                        temp[temp.length - 1] = (byte) 254;
                                        altTileData = insertRecords(altTileData, temp, altTileData.length, 0, temp.length);

                                        System.out.println(mapData[getOffset(activeSlot) + k * 2 + 1]);
                                        System.out.println(((int)blockerTimers[k * 2 + 1] + (int)(tileInfo[(int)blockerTimers[k * 2] * (int)recordSize + 2]) - 1) / (int)(tileInfo[(int)blockerTimers[k * 2] * (int)recordSize + 2]));

                                    }
                                    // Drops the last byte, the 254 closing the final entry.
                                    altTileData = resizeBytes(altTileData, altTileData.length - 1);
                                } catch (Exception e) {System.out.println("!!!!!"); e.printStackTrace();}

                                dialogImage = null;
                                // With tileSize 8 the wrap width is 176 - 24 = 152.
                                itemOrder = wrapText(altTileData, 0, 176 - 3 * tileSize);
                            loadSceneFromBytes(altTileData, (short) 0, false);
                                } catch (Exception e) {System.out.println("view mess"); e.printStackTrace();}
                        }

                        actorIds[otherIndex] = -1;
                        rebuildMap(1);
                        addSlotItems(activeSlot, endIndex, 1);
                        resetSlotLink(endIndex);
                        dataLoading = false;
                        // One level-up at most per win. For example bonus 0 plus 5 * 60 = 300 >
                        // 250 raises difficulty once and the threshold becomes 500.
                        bonus += 5 * getCount(endIndex);
                        if (bonus > energy) {
                            difficulty++;
                            energy *= 2;
                        }
                        gold += 100 * getCount(endIndex);
                        // slotTable[3] pairs start at slotTable[2] in mapData. Each pair whose
                        // first byte is 17 adds 6 gold per enemy unit.
                        for (int k = 0; k < slotTable[3]; k++) {
                            int at2 = k * 2 + slotTable[2];
                            if (mapData[at2] == (byte) 17) gold += 6 * getCount(endIndex);
                        }
                        currentSlot = (short) activeSlot;
                        GameUtil.play(2);
                        return;
                    }
                }
            }
        }
        if (targetIndex != 100 && !attacking) {
            // The pending attack waits while the target is flagged in visitedFlags. targetIndex
            // stays set, so the check repeats on the next call.
            if (visitedFlags[targetIndex] != 0) return;

            short targetTimer = blockerTimers[targetIndex * 2 + 1];
            // Damage applies only when both attacker and target still have a positive amount. The
            // target is then cleared before moving to the next unit.
            if (blockerTimers[gridH * 2 + 1] > 0 && targetTimer > 0) {
                applyDamage(targetIndex, gridH, false);
            }
            targetIndex = 100;
            advanceEntity();
            computeReach();
        }
    }

    public static void drawSelector(Graphics graphics, int x, int y) {
        drawChar(graphics, 36, x, y + doubleStep, 0, activeBounds);
    }

    public static void drawReachableTiles(Graphics graphics, int index) {
        short typeId = blockerTimers[index * 2];
        // tileInfo has recordSize bytes per unit type. Byte 0 is the glyph, byte 1 the name text
        // index, byte 2 the amount per shown unit and byte 6 the range.
        byte range = tileInfo[(int)(typeId * recordSize + 6)];
        byte col = blockerPos[index * 2];
        byte row = blockerPos[index * 2 + 1];

        // Marks cells within Manhattan distance range that grid17b allows. Range 2 covers 13
        // cells. Cells on an axis are reached from several quadrants and drawn more than once.
        for (int i = 0; i <= range; i++) {
            for (int j = 0; j <= range; j++) {
                if (i + j <= range) {
                    // Bounds come from mapWidth and mapHeight, which must not exceed the 17 x 17
                    // grid.
                    if (col + i >= 0 && col + i < mapWidth && row + j >= 0 && row + j < mapHeight) {
                        if (grid17b[col + i][row + j] != 0) {
                            drawSelector(graphics, (col + i) * cellWidth, (row + j) * cellHeight);
                        }
                    }
                    if (col + i >= 0 && col + i < mapWidth && row - j >= 0 && row - j < mapHeight) {
                        if (grid17b[col + i][row - j] != 0) {
                            drawSelector(graphics, (col + i) * cellWidth, (row - j) * cellHeight);
                        }
                    }
                    if (col - i >= 0 && col - i < mapWidth && row + j >= 0 && row + j < mapHeight) {
                        if (grid17b[col - i][row + j] != 0) {
                            drawSelector(graphics, (col - i) * cellWidth, (row + j) * cellHeight);
                        }
                    }
                    if (col - i >= 0 && col - i < mapWidth && row - j >= 0 && row - j < mapHeight) {
                        if (grid17b[col - i][row - j] != 0) {
                            drawSelector(graphics, (col - i) * cellWidth, (row - j) * cellHeight);
                        }
                    }
                }
            }
        }
    }

    private static final void drawTileMap(Graphics graphics) {
        if (moving || battleActive) return;

        short top = getHeight2(currentSlot);
        short bottom = getType(currentSlot);

        if (cachedRect != null) {
            for (int i = 0; i <= cachedRect.length / 2 - 1; i++) {
                drawPath(graphics, cachedRect, i, bottom - top, bottom);
            }
        }

        // The passability grid is rebuilt once per request, then the flag is cleared.
        if (attackPending) {
            attackPending = false;
            grid17b = buildPassability(mapGrid, 0);
        }
    }

    public static void drawPath(Graphics graphics, byte[] bs, int start, int end, int count) {
        // Coordinates come from cachedRect, while bs only decides which node is last, so callers
        // must pass cachedRect itself.
        int x = cachedRect[start * 2] * cellWidth - offsetX + cellWidth / 2;
        int y = cachedRect[start * 2 + 1] * cellHeight - offsetY + doubleStep + (cellHeight - getGlyphHeight(29)) / 2;
        // Path nodes before end use the first glyph set and later ones the set 5 further on.
        // drawTileMap passes getType - getHeight2 of the current slot as end.
        int shade = start < end ? 0 : 5;

        if (bs.length / 2 - 1 == start) {
            drawChar(graphics, 29 + shade, x, y, 5, activeBounds);
            graphics.setColor(0x000000);
            applyClip(graphics, activeBounds);

            // The label under the final node is drawn only when it fits above the bottom of the
            // screen area.
            if (y < 178 + 8 - cellHeight + getGlyphOrigin()) {
                graphics.clipRect(x - 1, y + 6 + cellHeight - getGlyphOrigin(), 13, getGlyphOrigin());
                graphics.fillRect(x - 1, y + 6 + cellHeight - getGlyphOrigin(), 13, getGlyphOrigin());

                drawTextLine(graphics, 255 + 2, x, y + 6 + cellHeight, 8, activeBounds);

                // Rounds up (path length + slotTable entry 8 of this slot) / count. slotTable has
                // 13 shorts per slot. For example 7 + 2 with count 4 gives (9 + 3) / 4 = 3.
                byte[] digits = toDigits((cachedRect.length / 2 + slotTable[currentSlot * 13 + 8] + count - 1) / count);
                drawGlyphs(graphics, digits, 0, digits.length, x + cellWidth / 2, y + 6 + cellHeight, 8, activeBounds);
            }
        } else {
            int dir = 0;
            int nextX = cachedRect[start * 2 + 2] * cellWidth - offsetX + cellWidth / 2;
            int nextY = cachedRect[start * 2 + 3] * cellHeight - offsetY + doubleStep + (cellHeight - getGlyphHeight(29)) / 2;

            // Up, down, left and right get glyphs 28, 27, 25 and 26. A diagonal step leaves 0.
            if (nextX == x && nextY < y) {
                dir = 28 + shade;
            } else if (nextX == x && nextY > y) {
                dir = 27 + shade;
            } else if (nextX < x && nextY == y) {
                dir = 25 + shade;
            } else if (nextX > x && nextY == y) {
                dir = 26 + shade;
            }

            drawChar(graphics, dir, x, y, 5, activeBounds);
        }
    }

    public static void drawStatus(Graphics graphics, int mode, byte[] bs) {
        if (mode != -1) drawLayoutItem(graphics, mode, bs, 0, 0);

        // Gold is hidden in the listed screen states.
        if (screenState != 21 && screenState != 8 && screenState != 12 &&
            screenState != 10 && screenState != 9 && screenState != 7 &&
            screenState != 11 && screenState != 22) {
            drawLayoutBox(graphics, toDigits(gold), bs, 1, 0);
        }
    }

    public static void drawMenuButtons(Graphics graphics, int left, int right) {
        // States 0 and 20 draw the soft-key labels 4 pixels higher.
        int y = (screenState == 0 || screenState == 20) ? 204 : 208;

        if (left != 0) drawTextLine(graphics, left, 2, y, 8, headerRect);
        if (right != 0) drawTextLine(graphics, right, 174, y, 10, headerRect);
    }

    private static final void drawMenu(Graphics graphics) {
        int last = bufB.length / 4 - 1;
        int unused = -1;

        // Key 1 moves up and key 6 moves down, both wrapping. bufB holds 4 bytes per item.
        if (pendingKey == 1) {
            if (menuSelection > 0) menuSelection--; else menuSelection = last;
        } else if (pendingKey == 6) {
            if (menuSelection < last) menuSelection++; else menuSelection = 0;
        }

        cursorRow = regionBottom(bufB, menuSelection);
        // Cleared so one key press moves the selection only once.
        pendingKey = 0;

        // Background and item texts are drawn into canvasGraphics only on the first pass. Later
        // calls only blit frameImage.
        if (autoPlay) {
            drawSprite(canvasGraphics, 2, 88 - getImage(2).getWidth() / 2, 15, 20, activeBounds);
            for (int i = 0; i <= last; i++) {
                // Text ids shift down by one when cursorIndex is 1, which is when the "GAME"
                // record exists.
                drawLayoutItem(canvasGraphics, 211 + i + 2 - cursorIndex, bufB, i, 0);
            }
            autoPlay = false;
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(frameImage, 0, 0, 0);

        if (exitRequested) {
            exitRequested = false;
            GameUtil.play(0);
        }
    }

    public static boolean autoPlay = true;
    public static boolean actionReady2 = true;
    public static boolean paused = false;
    public static boolean debugMode = false;

    private static Random random = new Random(System.currentTimeMillis());
    private static short currentIndex = 0;
    private static short gridH = 100;
    private static boolean attacking = false;

    public static short[] dialogImage = null;
    public static short[] itemOrder = null;

    private static short playerX = 0;
    private static short playerY = 0;

    public static final int[] cheatCodes = {
            59139641, 120751204, 3511862, 418649, 73892727
    };

    private static short[] offsetTable;
    private static byte[] packedData;

    public static int countG = 0;

    public static short cameraPixelX = 0;
    public static short cameraPixelY = 0;
    public static boolean flagH = false;
    public static boolean exitRequested = false;
    public static boolean dataLoading = false;
    private static byte[] altTileData;

    public static int countAu = 0;

    public static GameUtil[] entries = null;
}
