import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean debugMode = false;
    private static Random random = new Random(System.currentTimeMillis());
    public static short cursorIndex = 0;
    public static short screenState = 200;
    public static short[] dialogImage = null;
    public static short[] itemOrder = null;
    public static int cursorX = 0;
    public static int bottomScrollPos = 0;
    private static short currentSlot = 0;
    private static short playerX = 0;
    private static short playerY = 0;
    private static byte[] cachedRect = null;
    private static short currentIndex = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int scrollStep = 8;
    private static int lastCol;
    private static int lastRow;
    private static int headCol;
    private static int headRow;
    private static int frameCount2 = 0;
    private static int maxOffsetY = 0;
    public static int frameCols = 6;
    public static int frameRows = 7;
    public static int frameCount = frameCols * frameRows;
    public static int tileSize = 8;
    public static int tileHeight = 8;
    public static int blockSize = 16;
    public static int gridSize = 16;
    public static int cellWidth = tileSize;
    public static int cellHeight = tileHeight;
    public static byte[] tileBytesA = null;
    public static byte[] mapIndex = null;
    public static byte[] buffer = null;
    public static short[] levelData = null;
    /**
     * This is sized from the initial 8-pixel cells: 175/8 + 3 = 24 columns, and 191/8 + 3 = 26
     * rows.
     */
    private static int visibleCols = 175 / cellWidth + 3;
    private static int visibleRows = (208 - gridSize - 1) / cellHeight + 3;
    private static int[] colCache = new int[visibleCols];
    private static int[] rowCache = new int[visibleRows];
    public static short baseDir = 12;
    public static byte[][] mapGrid = new byte[17][17];
    public static short mapWidth = 0;
    public static short mapHeight = 0;
    private static short hudFlag = 0;
    public static Graphics canvasGraphics;
    private static byte[] bufA = new byte[0];
    private static byte[] bufB = new byte[0];
    private static byte[] bufC = new byte[0];
    private static byte[] bufD = new byte[0];
    private static byte[] bufE = new byte[0];
    private static int pendingKey = 0;
    public static boolean moving = false;
    public static boolean battleActive = false;
    public static short activeSlot = 0;
    public static short[] slotTable;
    public static byte[] mapData;
    public static byte[] animBytes;
    public static short[] blockerTimers;
    public static byte[] blockerPos;
    public static int menuSelection = 0;
    public static int cursorCol2 = 0;
    public static int cursorRow = 0;
    public static int cursorCol = 0;
    public static int centerRow = 0;
    public static final int[] boundsRect = {
        0, 0, 176 + blockSize, 208
    };
    public static final byte[] keyMap = {
        0, 1, 6, 5, 9, 7, 17, 15, 4, 3, 2, 16, 4, 13, 11, 12, 10, 8, 6, 14, 14, 3, 18
    };
    /**
     * These are fixed at class load, 24*8 = 192 by 26*8 = 208, and do not follow later changes to
     * visibleCols.
     */
    public static final int imageWidth = visibleCols * cellWidth;
    public static final int imageHeight = visibleRows * cellHeight;
    private static final byte[] keysA = {
        6, 18, 30, 20, 8, 69, 72, 78
    };
    private static final byte[] keysB = {
        12, 14, 24, 26, 32, 34, 36, 70, 73, 79
    };
    private static final byte[] keysC = {
        13, 15, 25, 27, 33, 35, 37, 71, 74, 80
    };
    private static final byte[] keysD = {10, 16};
    private static final byte[] keysE = {11, 29};
    private static byte[] tileTypes = null;
    protected static Image[] iconImages = new Image[13];
    private static byte flagByte;
    public static long lastEventTime = 0L;
    public static long startTime = 0L;
    public static int anchorCol = 0;
    public static int anchorRow = 0;
    public static int oldX = 0;
    public static int oldY = 0;
    public static boolean stateFlag = false;
    public static boolean edgeHintShown = false;
    public static short actorId;

    /**
     * Loads the map file that belongs to the given stage.
     *
     * @param index stage index
     */
    public static void loadStage(short index) {
        if (index == 0) {
            loadMap(index, "" + baseDir + "");
        } else if (index == 3
                && actorId == 0) {
            loadMap(index, "i19");
        } else if (index == 1
                && cursorIndex == 0) {
            loadMap(index, "i21");
        } else if (index == 1
                && cursorIndex == 1) {
            loadMap(index, "i20");
        } else {
            // index must be below keyMap.length, 23.
            loadMap(index, "i" + (int) keyMap[index] + "");
        }
    }

    /**
     * Loads a map, configures the tile grid and scans its regions.
     *
     * @param index stage index
     * @param name map file name without extension
     */
    public static void loadMap(short index, String name) {
        // Stages 0 and 6 use 16-pixel cells and image 5. Others use 8-pixel cells and image 4.
        if ((index == 0) || (index == 6)) {
            cellWidth = blockSize;
            cellHeight = gridSize;
            hudFlag = 5;
        } else {
            cellWidth = tileSize;
            cellHeight = tileHeight;
            hudFlag = 4;
        }
        frameCols = getImage(hudFlag).getWidth() / cellWidth;
        frameRows = getImage(hudFlag).getHeight() / cellHeight;
        frameCount = frameCols * frameRows;
        try {
            mapGrid = loadGrid(name + ".tmp");
            mapWidth = (short) mapGrid.length;
            mapHeight = (short) mapGrid[0].length;
            // This is the largest offsetX, map width minus the 176-pixel screen: 30 columns of 8
            // give 240 - 176 = 64.
            frameCount2 = (mapWidth * cellWidth) - 176;
            // With 40 rows of 8 and tileHeight 8, this gives 320 - (208 - 32) = 144.
            maxOffsetY = mapHeight * cellHeight - (208 - tileHeight * 4);
            // 8-pixel cells give 23 columns and 26 rows, 16-pixel cells give 12 and 13. Both must
            // fit colCache and rowCache, sized once at class load.
            visibleCols = 175 / cellWidth + 2;
            visibleRows = (208 - cellHeight - 1) / cellHeight + 2;
            if (mapWidth < visibleCols) {
                visibleCols = mapWidth;
            }
            if (mapHeight < visibleRows) {
                visibleRows = mapHeight;
            }
            // Stages 0 and 6 keep the region buffers from the previous scan.
            if ((index != 0) && index != 6) {
                scanMapRegions(mapGrid);
            }
        } catch (Exception ex) {
        }

    }

    private static final void updateViewport() {
        int i;
        int j;
        int k;
        int l;
        int colIndex = offsetX / cellWidth;
        int rowIndex = offsetY / cellHeight;

        // The visible map is held as a ring of columns and rows: headCol and headRow are the slots
        // holding the leftmost column and top row. Only one column and one row are redrawn per
        // call, so offsets should move by at most one cell between calls.
        if (colIndex != lastCol) {
            if (colIndex < lastCol) {
                // Scrolling left steps the head back one slot, wrapping to the last slot, and
                // draws the new leftmost column, colIndex, there.
                headCol--;
                if (headCol < 0) {
                    headCol = visibleCols - 1;
                }
                k = colIndex;
                l = headCol;
            } else {
                // Scrolling right reuses the old leftmost slot for the new rightmost column,
                // colIndex + visibleCols - 1, then advances the head.
                l = headCol;
                headCol++;
                if (headCol >= visibleCols) {
                    headCol = 0;
                }
                k = (colIndex + visibleCols) - 1;
            }
            // colCache records which map column each slot now holds. The strip is drawn against
            // rowCache, so it matches the rows already in place.
            colCache[l] = k;
            for (int j1 = 0; j1 < visibleRows; j1++) {
                i = j1 * cellHeight;
                drawCell(canvasGraphics,
                        mapGrid,
                        hudFlag,
                        l * cellWidth,
                        i,
                        k,
                        rowCache[j1],
                        frameCols,
                        frameCount,
                        cellWidth,
                        cellHeight);

            }

        }
        if (rowIndex != lastRow) {
            if (rowIndex < lastRow) {
                headRow--;
                if (headRow < 0) {
                    headRow = visibleRows - 1;
                }
                k = rowIndex;
                l = headRow;
            } else {
                l = headRow;
                headRow++;
                if (headRow >= visibleRows) {
                    headRow = 0;
                }
                k = (rowIndex + visibleRows) - 1;
            }
            rowCache[l] = k;
            for (int k1 = 0; k1 < visibleCols; k1++) {
                j = k1 * cellWidth;
                drawCell(canvasGraphics,
                        mapGrid,
                        hudFlag,
                        j,
                        l * cellHeight,
                        colCache[k1],
                        k,
                        frameCols,
                        frameCount,
                        cellWidth,
                        cellHeight);

            }

        }
        lastCol = colIndex;
        lastRow = rowIndex;
        // randomly swap animated tiles after a random delay
        if (((!moving || !battleActive))
                && (System.currentTimeMillis() - lastEventTime) > startTime) {
            for (int l1 = 0; l1 < mapGrid.length; l1++) {
                for (int i2 = 0; i2 < mapGrid[0].length; i2++) {
                    if ((mapGrid[l1][i2] != 46)
                            && (mapGrid[l1][i2] != 47)
                            && (mapGrid[l1][i2] != 49)) {
                        continue;
                    }
                    // Each break leaves only the inner loop, so it ends the current column and the
                    // scan goes on with the next one.
                    if (randomUpTo(2) == 0) {
                        break;
                    }
                    i = randomUpTo(3);
                    if (i == 2) {
                        break;
                    }

                    // A roll of 2 ended the column above, so the tile becomes 46 + i.
                    mapGrid[l1][i2] = (byte) (46 + i);
                    int xi1 = l1 * cellWidth;
                    int yi1 = i2 * cellHeight;
                    // Pixel positions past the ring image wrap once and are then made relative to
                    // the anchor set by redrawViewport.
                    if (xi1 > imageWidth) {
                        xi1 -= imageWidth;
                    }
                    int xi = xi1 - anchorCol * cellWidth;
                    if (yi1 > imageHeight) {
                        yi1 -= imageHeight;
                    }
                    int yi = yi1 - anchorRow * cellHeight;
                    // A cell is drawn only if it lies strictly inside the screen, not on its first
                    // column or row and not in its bottom two cell rows. With cellWidth 8 and
                    // lastCol 3, x must lie between 24 and 200, both excluded.
                    if (((((l1 * cellWidth) > (lastCol * cellWidth)) && ((l1 * cellWidth) < (176 + lastCol * cellWidth)))) && ((((i2 * cellHeight) > (lastRow * cellHeight)) && ((i2 * cellHeight) < (208 - 2 * cellHeight + lastRow * cellHeight))))) {
                        drawCell(canvasGraphics, mapGrid, hudFlag, xi, yi, l1, i2, frameCols, frameCount, cellWidth, cellHeight);
                    }
                    lastEventTime = System.currentTimeMillis();
                    // This is the delay in milliseconds before the next pass. It is compared with
                    // elapsed time at the top of the block.
                    startTime = randomUpTo(10000);
                }

            }
        }
    }

    private static final void resetViewport() {
        short[] sArr = {
            0, 0, (short) (visibleCols - 1), (short) (visibleRows - 1)};
        redrawViewport(sArr);
    }

    /**
     * Resets the viewport caches and draws the cells inside the given range.
     *
     * @param td first column, first row, last column, last row
     */
    private static final void redrawViewport(short[] td) {
        // The anchor marks the offset the ring image was drawn from and is used by the tile
        // animation. Resetting the heads makes slot i hold column lastCol + i.
        lastCol = offsetX / cellWidth;
        lastRow = offsetY / cellHeight;
        anchorCol = lastCol;
        anchorRow = lastRow;
        headRow = 0;
        headCol = 0;
        for (int i = 0; i < visibleCols; i++) {
            colCache[i] = lastCol + i;
            for (int j = 0; j < visibleRows; j++) {
                rowCache[j] = lastRow + j;
                // td is in slot coordinates, inclusive. Slots outside it get cache entries but are
                // not redrawn.
                if (!(((i >= td[0])
                        && (i <= td[2])
                        && (j >= td[1])
                        && (j <= td[3])))) {
                    continue;
                }
                drawCell(canvasGraphics,
                        mapGrid,
                        hudFlag,
                        i * cellWidth,
                        j * cellHeight,
                        colCache[i],
                        rowCache[j],
                        frameCols,
                        frameCount,
                        cellWidth,
                        cellHeight);

            }

        }

    }

    static public int tileOffsetX(int x, int y, int z, int f) {
        if (x < z) {
            // Ids below cnt come from a regular sheet. With cols 6, w 8 and id 14, x is (14 % 6)*8
            // = 16 and y is (14/6)*8 = 16. Higher ids use per-id offset tables.
            return (x % y) * f;
        }
        if (f == tileSize) {
            return tileBytesA[x - z];
        }
        return mapIndex[x - z];
    }

    static public int tileOffsetY(int i, int k, int h, int z) {
        if (i < h) {
            return (i / k) * z;
        }
        if (z == tileHeight) {
            return buffer[i - h];
        }
        return levelData[i - h];
    }

    public static short getCellType(byte[][] m, int n, int p) {
        try {
            // An index exactly one past the last column or row reads the last one. Anything
            // further out, or negative, yields 0.
            return toUnsigned(m[n - ((n > mapWidth - 1) ? 1 : 0)][p - ((p > (mapHeight) - 1) ? 1 : 0)]);
        } catch (Exception ex) {
            return 0;
        }
    }

    public static void drawCell(Graphics g, byte[][] t, short s, int x, int y, int c, int r, int cols, int cnt, int w, int h) {
        drawTile(g, getCellType(t, c, r), s, x, y, cols, cnt, w, h);
        // In screenState 0, cells on the map border get character 36 drawn over them until
        // edgeHintShown is set.
        if (((screenState == 0)
                && !edgeHintShown)
                && ((c == 0)
                || (r == 0)
                || (c >= t.length - 1)
                || (r >= t[0].length - 1))) {
            drawChar(g, 36, x, y, 0, boundsRect);
        }
    }

    public static void drawTile(Graphics g, short t, short s, int x, int y, int cols, int cnt, int w, int h) {
        try {
            // The clip limits drawing to one cell and is left set after return. The whole sheet is
            // shifted so the wanted frame lands in it.
            g.setClip(x, y, w, h);
            g.drawImage(getImage(s)
                    , x - tileOffsetX(t, cols, cnt, w)
                    , y - tileOffsetY(t, cols, cnt, h)
                    , 0);
        } catch (Exception ex) {
            System.out.println("render_tile");
            ex.printStackTrace();
        }
    }

    static public void drawMapArea(Graphics g, byte[][] t, short s, int x, int y, int t_cols, int t_cnt, int t_w, int t_h) {
        for (int c = 0; c <= (t.length) - 1; c++) {
            for (int r = 0; r <= (t[0].length) - 1; r++) {
                drawCell(g, t, s, x + c * t_w, y + r * t_h, c, r, t_cols, t_cnt, t_w, t_h);
            }
        }
    }

    public static void scanMapRegions(byte[][] mp) {
        bufD = new byte[8];
        bufA = new byte[0];
        bufC = new byte[0];
        bufB = new byte[0];
        bufE = new byte[0];

        // Loop counters and region fields are bytes, so maps are assumed to be at most 127 cells
        // per side.
        for (byte y = 0; y < mapHeight; y++) {
            for (byte x2 = 0; x2 < mapWidth; x2++) {
                if (containsByte(mp[x2][y], keysA)) {
                    // walk down to the bottom edge, then right to the corner
                    byte x3 = x2;
                    byte y2 = y;
                    // These walks have no bounds. Every corner tile needs a keysB tile below it
                    // and a keysC tile to the right of that, or the index exception ends loadMap's
                    // scan.
                    while (!(containsByte(mp[x3][y2], keysB))) {
                        y2++;
                    }
                    while (!(containsByte(mp[x3][y2], keysC))) {
                        x3++;
                    }
                    byte[] region = new byte[]{
                        x2,
                        y,
                        x3,
                        y2
                    };
                    if (((mp[x2][y] == keysA[0]))
                            || (mp[x2][y] == keysA[1])
                            || (mp[x2][y] == keysA[2])) {
                        bufA = (byte[]) insertRecords(bufA, region, bufA.length, 0, 4);

                    } else if (((mp[x2][y] == keysA[3]))
                            || (mp[x2][y] == keysA[4])
                            || (mp[x2][y] == keysA[7])) {
                        bufC = (byte[]) insertRecords(bufC, region, bufC.length, 0, 4);

                    } else if (((mp[x2][y] == keysA[5]))
                            || (mp[x2][y] == keysA[6])) {
                        bufB = (byte[]) insertRecords(bufB, region, bufB.length, 0, 4);
                    }
                } else if (containsByte(mp[x2][y], keysD)) {
                    byte[] region = new byte[]{
                        x2,
                        y,
                        x2,
                        y
                    };
                    bufE = (byte[]) insertRecords(bufE, region, bufE.length, 0, 4);
                } else if ((mp[x2][y] == keysE[0])) {
                    // (0, 0) counts as unset. The first marker fills bytes 0..1, and each later
                    // one overwrites bytes 4..5.
                    if (((bufD[0] == 0)) && (bufD[1] == 0)) {
                        bufD[0] = x2;
                        bufD[1] = y;
                    } else {
                        bufD[4] = x2;
                        bufD[5] = y;
                    }
                } else if ((mp[x2][y] == keysE[1])) {
                    if (((bufD[2] == 0)) && (bufD[3] == 0)) {
                        bufD[2] = x2;
                        bufD[3] = y;
                    } else {
                        bufD[6] = x2;
                        bufD[7] = y;
                    }
                }

            }
        }
    }

    /**
     * Array copy for bytes
     *
     * @return bytes[]
     */
    public static byte[] resizeBytes(byte[] data, int d) {
        // Truncates or zero-pads to d bytes, so 3 bytes resized to 5 end in two zeros. A negative
        // d returns the same array.
        if (d < 0) {
            return data;
        }
        int len = data.length;
        byte[] arr = new byte[d];

        if (len > d) {
            System.arraycopy(data, 0, arr, 0, d);
        } else {
            System.arraycopy(data, 0, arr, 0, len);
        }
        return (byte[]) arr;
    }

    /**
     * Array copy for short
     *
     * @return short[]
     */
    public static short[] resizeShorts(short[] data, int d) {
        if (d < 0) {
            return data;
        }
        int len = data.length;
        short[] arr = new short[d];

        if (len > d) {
            System.arraycopy(data, 0, arr, 0, d);
        } else {
            System.arraycopy(data, 0, arr, 0, len);
        }
        return (short[]) arr;
    }

    public static byte[] removeRecord(byte[] data, int idx, int size) {
        int len = data.length;
        if ((idx < 0) || (idx > len - 1)) {
            return (byte[]) data;
        }
        // With 12 bytes, size 4 and idx 1, the result is 8 bytes and bytes 8..11 move to 4..7.
        byte[] arr = (byte[]) resizeBytes(data, len - size);
        System.arraycopy(data, (idx + 1) * size,
                arr, idx * size,
                len - ((idx + 1) * size));
        data = null;
        return (byte[]) arr;
    }

    public static byte[] copyBytesRange(byte[] data, int f, int s, int e) {
        byte[] arr = new byte[s * e];
        System.arraycopy(data, f, arr, 0, s * e);
        return (byte[]) arr;
    }

    /**
     * Replaces opt records of size e at offset f with the bytes of b.
     */
    public static byte[] insertRecords(byte[] data, byte[] b, int f, int opt, int e) {
        int len = b.length;
        // New length is data.length - e*opt + b.length. With 10 bytes, f 4, opt 1, e 2 and an
        // empty b, the result is 8 bytes and bytes 6..9 move to 4..7. opt 0 inserts and an empty b
        // deletes.
        byte[] arr = resizeBytes(data, (data.length - (e) * opt + len));
        System.arraycopy(b, 0, arr, f, len);
        System.arraycopy(data, (f + opt * e),
                arr, (f + len),
                data.length - (f + opt * e));
        return (byte[]) arr;
    }

    /**
     * Merges the entries of one slot area into another; quantities are capped at 120.
     *
     * @param dest receiving slot
     * @param src source slot
     * @param area area index within the slot
     */
    public static void addSlotItems(short dest, short src, int area) {
        int k;
        // Each slot owns 13 shorts. Short 2*area is the area's start offset in mapData and
        // 2*area+1 its count of two-byte id/quantity records.
        for (int i = 0; i < slotTable[(src * 13) + area * 2 + 1]; i++) {
            boolean flag = false;
            k = (slotTable[(src * 13) + area * 2]) + i * 2;
            for (int j = 0; j < slotTable[(dest * 13) + area * 2 + 1]; j++) {
                if (((mapData[(slotTable[(dest * 13) + area * 2]) + j * 2] != mapData[k]))
                        || (mapData[(slotTable[(dest * 13) + area * 2]) + j * 2 + 1] >= 120)) {
                    continue;
                }
                int qty = mapData[(slotTable[(dest * 13) + area * 2]) + j * 2 + 1] + mapData[k + 1];
                // Any amount over the cap is dropped: 100 + 50 stores 120.
                mapData[(slotTable[(dest * 13) + area * 2]) + j * 2 + 1] = (byte) ((qty < 120) ? qty : 120);
                flag = true;
                break;
            }
            if (!flag) {
                // Area 0 takes no new ids once the slot holds 5 entries. Ids already present still
                // merge.
                if ((area == 0) && (getCount(dest) >= 5)) {
                    break;
                }
                byte[] tmp = copyBytesRange(mapData, k, 1, 2);
                mapData = insertRecords(mapData, tmp, (slotTable[(dest * 13) + area * 2]) + slotTable[(dest * 13) + 1 + area * 2] * 2, 0, 2);
                // The insertion moves data of every later slot, so offsets are read from slotTable
                // again on the next pass.
                shiftSlotOffsets(dest, tmp.length, area);
            }
            if ((k == 3) && (area == 1)) {
                slotTable[9] = 45;
            }
        }
        if ((area == 0)
                && (slotTable[24] != 26)) {
            slotTable[24] = 26;
        }
    }

    /**
     * Remove slot data
     *
     * @param itemId entry id to remove
     * @param count number of records to remove
     * @param area area index within the slot
     */
    public static void removeSlotItem(int itemId, int count, int area) {
        for (int i = 0; i < slotTable[activeSlot * 13 + 2 * area + 1]; i++) {
            int pos = i * 2 + slotTable[activeSlot * 13 + 2 * area];

            if (mapData[pos] == itemId) {
                byte[] empty = new byte[0];
                // count records are removed starting at the matching one.
                mapData = insertRecords(mapData, empty, pos, count, 2);
                shiftSlotOffsets(activeSlot, -count * 2, area);
            }
            if ((itemId == 3)
                    && (area == 1)) {
                slotTable[9] = 30;
            }
        }

    }

    public static void removeSlotAt(int pos, int count) {
        // pos is a byte offset in mapData and must fall inside the active slot's area 0.
        if ((pos < slotTable[activeSlot * 13])
                || (pos >= (slotTable[activeSlot * 13] + getCount(activeSlot) * 2))) {
            return;
        }
        byte[] empty = new byte[0];
        mapData = insertRecords(mapData, empty, pos, count, 2);
        shiftSlotOffsets(activeSlot, -count * 2, 0);
    }

    public static void shiftSlotOffsets(int slotIdx, int delta, int top) {
        // delta is in bytes and must be even. The area's count changes by delta/2, the starts of
        // later areas in the same slot move, and all three starts of every later slot move.
        slotTable[(slotIdx * 13) + 1 + top * 2] += delta / 2;
        if (top < 1) {
            slotTable[(slotIdx * 13) + 2] += delta;
        }
        if (top < 2) {
            slotTable[(slotIdx * 13) + 4] += delta;
        }
        for (int k = slotIdx + 1; k < slotTable.length / 13; k++) {
            slotTable[k * 13] += delta;
            slotTable[(k * 13) + 2] += delta;
            slotTable[(k * 13) + 4] += delta;
        }
    }

    /**
     * Reads a field of the i-th four-byte region record.
     *
     * @param td region records
     * @param i record index
     * @return field value
     */
    public static final byte regionX(byte[] td, int i) {
        return td[i * 4];
    }

    public static final byte regionY(byte[] td, int i) {
        return td[i * 4 + 1];
    }

    public static final byte regionRight(byte[] td, int i) {
        return td[i * 4 + 2];
    }

    public static final byte regionBottom(byte[] td, int i) {
        return td[i * 4 + 3];
    }

    public static final byte regionWidth(byte[] td, int i) {
        // This returns bottom - y + 1: y 2 and bottom 5 give 4.
        return (byte) (td[i * 4 + 3] - td[i * 4 + 1] + 1);
    }

    /**
     * Builds a grid of 0 (free) and 100 (blocked) cells for the given mode.
     *
     * @param cutter map grid
     * @param i mode
     * @return passability grid
     */
    public static byte[][] buildPassability(byte[][] cutter, int i) {
        byte ret[][] = new byte[mapWidth][mapHeight];
        for (byte y = 0; y < mapHeight; y++) {
            for (byte x = 0; x < mapWidth; x++) {
                // A cell is free only if its tileTypes entry is 5. In debug mode this holds only
                // for mode 6, and every byte value needs a tileTypes entry.
                ret[x][y] = ((tileTypes[toUnsigned(cutter[x][y])] == 5))
                        && ((!debugMode) || (i == 6))
                        ? (byte) 0 : (byte) 100;
                if (ret[x][y] == 0) {
                    continue;
                }
                // Mode 0 also frees blocked cells that findEntry does not report as 100.
                if (i == 0) {
                    if ((findEntry((short) x, (short) y) != 100)) {
                        ret[x][y] = 0;
                    }
                } else if (i == 6) {
                    // Mode 6 also frees a blocked cell holding a listed blocker whose second timer
                    // short is above 0.
                    for (int q = 0; q < animBytes.length; q++) {
                        byte queue = animBytes[q];
                        if (((x == blockerPos[queue * 2]))
                                && (y == blockerPos[queue * 2 + 1])
                                && ((blockerTimers[queue * 2 + 1] > 0))) {
                            ret[x][y] = 0;
                        }

                    }
                }

            }
        }
        return ret;
    }

    /**
     * Scrolls the view toward the player while moving.
     */
    private static final void updateScroll() {
        if (!moving && !battleActive) {
            return;
        }
        oldX = offsetX;
        oldY = offsetY;
        short dx = playerX;
        short dy = playerY;
        if (offsetX > 0
                && ((dx - offsetX) < cellWidth * (visibleCols - 1) / 2 / cellWidth * cellWidth)) {
            offsetX -= scrollStep;
        } else if (offsetX < frameCount2
                && ((dx - offsetX) > ((88 + 2 * cellWidth) / cellWidth * cellWidth))) {
            offsetX += scrollStep;
        } else if (offsetX > 0 && ((dx - offsetX) < (88 - 2 * cellWidth) / cellWidth * cellWidth)) {
            offsetX -= scrollStep;
        }

        if (offsetY > 0 && (dy - offsetY) < cellHeight * (visibleRows - 1) / 2 / cellHeight * cellHeight) {
            offsetY -= scrollStep;
        } else if (offsetY < maxOffsetY && ((dy - offsetY) > ((104 + 2 * cellHeight) / cellHeight * cellHeight))) {
            offsetY += scrollStep;
        } else if (offsetY > 0 && ((dy - offsetY) < (104 - 2 * cellHeight) / cellHeight * cellHeight)) {
            offsetY -= scrollStep;
        }

        // A battle scroll ends on the first call that does not move. Offsets snap to cell
        // boundaries, and the cursor is placed relative to them in cells.
        if (((oldX == offsetX)) && (oldY == offsetY) && ((battleActive))) {
            offsetX = offsetX / cellWidth * cellWidth;
            offsetY = offsetY / cellHeight * cellHeight;
            oldX = offsetX;
            oldY = offsetY;
            battleActive = false;
            cursorCol = getRow(currentSlot) - offsetX / cellWidth;
            centerRow = getCol(currentSlot) - offsetY / cellHeight;
        }
    }

    private static final void moveViewport(int dx, int dy) {
        // A step that would leave 0..limit is dropped whole, not clipped.
        if (((offsetX + dx < 0)) || (offsetX + dx > frameCount2)) {
        } else {
            offsetX += dx;
        }
        if (((offsetY + dy < 0)) || (offsetY + dy > maxOffsetY)) {
        } else {
            offsetY += dy;
        }
    }

    private static final void updateCursor() {
        // bufB must hold at least one record, because the regionRight read below fails on an empty
        // buffer.
        int max = bufB.length / 4 - 1;
        if (pendingKey == 1) {
            if (menuSelection > 0) {
                menuSelection--;
            } else {
                menuSelection = max;
            }
        } else if (pendingKey == 6) {
            if (menuSelection < max) {
                menuSelection++;
            } else {
                menuSelection = 0;
            }
        }
        pendingKey = 0;
        cursorCol2 = regionRight(bufB, menuSelection);
        cursorRow = regionBottom(bufB, menuSelection);
    }

}
