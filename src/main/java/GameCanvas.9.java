import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static byte[] bufA = new byte[0];
    private static byte[] bufD = new byte[0];
    private static byte[] bufC = new byte[0];

    // Set while the current screen still needs its one-time setup; cleared once that setup has run.
    public static boolean autoPlay = true;
    public static short[] itemOrder = null;
    public static Graphics canvasGraphics;

    private static int pendingKey = 0;
    public static short[] dialogImage = null;
    public static int cursorX = 0;
    public static int bottomScrollPos = 0;
    public static boolean dirty = false;
    public static boolean gameOver = false;
    public static int tileSize = 8;
    public static int tileHeight = 8;
    /**
     * These are copied from tileSize and tileHeight once, at class initialisation, so later
     * changes to tileSize or tileHeight do not reach them.
     */
    public static int cellWidth = tileSize;
    public static int cellHeight = tileHeight;
    public static int doubleStep = tileSize * 2;
    /**
     * With cellWidth 8 this gives 175 / 8 + 3 = 24 columns.
     */
    private static int visibleCols = 175 / cellWidth + 3;
    private static int visibleRows = (208 - gridSize - 1) / cellHeight + 3;
    public static byte[] visitedFlags;
    public static byte recordSize = 9;
    public static byte[] tileInfo;
    public static byte altRecordStride = 4;
    public static byte[] altPageTable;
    public static byte[] animBytes;
    private static short[] offsetTable;
    private static byte[] packedData;
    public static long startTime = 0;
    public static short cursorPos = 0;
    public static int recordCount = 6;
    public static int itemsPerPage = 3;
    public static int cursorCol2 = 0;
    public static int cursorRow = 0;
    public static int countA4 = 0;
    public static int countU = 0;
    public static int countK = 0;
    public static boolean flagD8 = false;
    public static int lives2 = 3;
    public static int countI4 = 0;
    public static int countV = 0;
    public static short actorId = 0;
    public static int indexC = -1;
    public static byte byteK = 0;
    public static byte byteP = 0;
    public static byte byteJ = 0;
    public static byte byteQ = 0;
    public static short cellOffsetX = 0;
    public static short cellOffsetY = 0;
    public static short bestTargetIndex = 0;
    public static boolean flagH4 = false;
    /**
     * Built once from tileHeight 8: {0, 14, 176, 192}.
     */
    public static final int[] heightOffsets = {0, tileHeight * 2 - 2, 176, 208 - tileHeight * 2};
    public static int[] activeBounds = defaultBounds;
    private static final int[] cheatCodes = {59139641, 120751204, 3511862, 418649, 73892727};
    private static byte[] altTileData;
    private static short finalStageId;
    public static Entity[] entities = null;

    public static void drawFrame(Graphics g, byte[] record, byte[] list, short parentId) {
        int recordItems = record.length / 2;
        int listItems = list.length / 2;
        if (autoPlay) {
            drawStatus(canvasGraphics, 221, bufA);
            flagD8 = true;
            // Page count rounded up: 7 items at 3 per page give 2 + 1 = 3.
            countI4 = recordItems / itemsPerPage + (recordItems % itemsPerPage > 0 ? 1 : 0);
            countV = listItems / itemsPerPage + (listItems % itemsPerPage > 0 ? 1 : 0);
            // Rows visible at once; with recordCount 6 and itemsPerPage 3 this is 2.
            lives2 = recordCount / itemsPerPage;
            if (countA4 < itemsPerPage) {
                countK = 0;
            } else {
                countK = 1;
            }
            flagD8 = true;
            if (countK == 0) {
                drawMenuButtons(canvasGraphics, 222, 217);
            } else {
                drawMenuButtons(canvasGraphics, 223, 217);
            }
            indexC = -1;
            drawBackground(g);
            autoPlay = false;
        }
        switch (pendingKey) {
            case Canvas.UP: {
                if (countU > 0) {
                    countU--;
                } else {
                    dirty = true;
                }
                break;
            }
            case Canvas.LEFT: {
                if (countA4 > 0) {
                    countA4--;
                    // With actorId 0 on the last visible row, column 2 is skipped, so moving left
                    // from 3 lands on 1 and moving right from 1 lands on 3.
                    if (countA4 == 2 && actorId == 0 && countU == recordCount / itemsPerPage - 1) {
                        countA4--;
                    }
                    if (countA4 < itemsPerPage && countK == 1) {
                        countK = 0;
                        flagD8 = true;
                    }
                }
                break;
            }
            case Canvas.RIGHT: {
                if (countA4 < itemsPerPage * 2 - 1) {
                    countA4++;
                    if (countA4 == 2 && actorId == 0 && countU == recordCount / itemsPerPage - 1) {
                        countA4++;
                    }
                    if (countA4 >= itemsPerPage && countK == 0) {
                        countK = 1;
                        flagD8 = true;
                    }
                }
                break;
            }
            case Canvas.DOWN: {
                if (countU < recordCount / itemsPerPage - 1) {
                    countU++;
                    // With actorId 0, moving down from the last left-hand column is undone, so the
                    // cursor stays on its row.
                    if (countA4 == itemsPerPage - 1 && actorId == 0) {
                        countU--;
                    }
                } else {
                    gameOver = true;
                }
                break;
            }
            default:
                break;
        }
        if (pendingKey != 0) {
            // bufC holds 2 * itemsPerPage slots per row; for example, column 4 on row 1 is slot 4
            // + 6 = 10.
            int slot = countA4 + itemsPerPage * 2 * countU;
            cursorCol2 = regionRight(bufC, slot);
            cursorRow = regionBottom(bufC, slot);
            pendingKey = 0;
        }
        if (flagD8) {
            flagD8 = false;
            redrawViewport(new short[]{0, (short) (visibleRows - 2), (short) (visibleCols / 2), (short) visibleRows});
            if (countK == 0) {
                drawMenuButtons(canvasGraphics, 222, 217);
            } else {
                drawMenuButtons(canvasGraphics, 223, 217);
            }
        }
        if (cursorCol2 < visibleCols / 2) {
            cursorX = adjustScroll(g, cursorX, record, parentId, 0);
        } else {
            bottomScrollPos = adjustScroll(g, bottomScrollPos, list, parentId, 1);
        }
        drawItems(g, 0, record, parentId, cursorX, 0,
                actorId == 0 ? -1 : countA4 < itemsPerPage && countA4 + itemsPerPage * countU < record.length / 2 ? countA4 + itemsPerPage * countU : -1);
        drawItems(g, 1, list, parentId, bottomScrollPos, record.length / 2,
                actorId == 0 ? -1 : countA4 >= itemsPerPage && countA4 + itemsPerPage * countU - 3 < list.length / 2 ? countA4 + itemsPerPage * countU - 3 + record.length / 2 : -1);
        if (countI4 > lives2) {
            // Thumb top is track top plus scroll * trackHeight / pages, and its length is
            // trackHeight * visibleRows / pages + 1. With a 72-pixel track, 4 pages and 2 visible
            // rows, the thumb is 37 pixels and starts 18 pixels down at scroll 1.
            drawScrollBar(g, (bufD[1] + 1) * cellHeight + cursorX * ((bufD[3] - bufD[1] - 1) * cellHeight) / countI4, (bufD[3] - bufD[1] - 1) * cellHeight * lives2 / countI4 + 1, bufD[0] * cellWidth);
        }
        if (countV > lives2) {
            if (actorId == 0) {
                drawScrollBar(g, (bufD[1] + 1) * cellHeight + bottomScrollPos * ((bufD[3] - bufD[1] - 1) * cellHeight) / countV, (bufD[3] - bufD[1] - 1) * cellHeight * lives2 / countV + 1, bufD[0] * cellWidth);
            } else {
                drawScrollBar(g, (bufD[5] + 1) * cellHeight + bottomScrollPos * ((bufD[7] - bufD[5] - 1) * cellHeight) / countV, (bufD[7] - bufD[5] - 1) * cellHeight * lives2 / countV + 1, bufD[4] * cellWidth);
            }
        }
        byte[] infoTable = actorId == 0 ? tileInfo : altPageTable;
        byte stride = actorId == 0 ? recordSize : altRecordStride;
        int listMode = actorId == 0 ? 1 : 2;
        int selected = countA4 < itemsPerPage ? countA4 + itemsPerPage * countU : countA4 + itemsPerPage * countU - 3;
        // indexC is set to -1 during setup, so the detail panel is always drawn on the first frame
        // and afterwards only when the selection changes.
        if (indexC == selected) {
            return;
        }
        drawMap(g, new int[]{0, regionY(bufA, 2) * cellHeight, 176, 208});
        if (countA4 < itemsPerPage) {
            if (selected < record.length / 2) {
                // Each record or list entry is an (id, value) byte pair; within infoTable, id *
                // stride + 1 holds the layout id and id * stride + 2 the text id.
                drawLayoutItem(g, infoTable[record[selected * 2] * stride + 1], bufA, 2, 1);
                if (actorId == 0) {
                    composeSprite((short) (record[selected * 2]), (short) (record[selected * 2 + 1]), (byte) 1, (byte) 1, (byte) 1);
                    drawScrollableList(g, altTileData, itemOrder, cursorPos, toScreenRect(bufA, 3), 2, listMode);
                } else {
                    // The wrap width with tileSize 8 is 176 - 24 = 152.
                    dialogImage = getWrappedLines(infoTable[record[selected * 2] * stride + 2], 176 - 3 * tileSize);
                }
                drawScrollableList(g, packedData, dialogImage, cursorPos, toScreenRect(bufA, 3), 0, listMode);
            } else {
                // A selection past the end of the list clears every visited flag by swapping in a
                // zeroed array of the same length.
                visitedFlags = new byte[visitedFlags.length];
            }
        } else if (selected < list.length / 2) {
            drawLayoutItem(g, infoTable[list[selected * 2] * stride + 1], bufA, 2, 1);
            if (actorId == 0) {
                composeSprite((short) (list[selected * 2]), (short) (list[selected * 2 + 1]), (byte) 1, (byte) 1, (byte) 1);
                drawScrollableList(g, altTileData, itemOrder, cursorPos, toScreenRect(bufA, 3), 2, listMode);
            } else {
                dialogImage = getWrappedLines(infoTable[list[selected * 2] * stride + 2], 176 - 3 * tileSize);
            }
            drawScrollableList(g, packedData, dialogImage, cursorPos, toScreenRect(bufA, 3), 0, listMode);
        } else {
            visitedFlags = new byte[visitedFlags.length];
        }
        indexC = selected;
    }

    public static final int adjustScroll(Graphics graphics, int scroll, byte[] list, short parentId, int mode) {
        // dirty and gameOver are one-shot requests set when UP is pressed at the top or DOWN at
        // the bottom; each is cleared when read.
        if (dirty) {
            dirty = false;
            if (scroll - 1 >= 0) {
                scroll--;
            }
        } else if (gameOver) {
            gameOver = false;
            // Scrolls only while items remain. For 10 items, itemsPerPage 3 and recordCount 6,
            // scroll stops at 2, where items 6 to 9 are shown.
            if ((scroll + 1) * itemsPerPage + recordCount < list.length / 2 + itemsPerPage) {
                scroll++;
            }
        }
        return scroll;
    }

    public static final void drawItems(Graphics graphics, int column, byte[] list, short parentId, int scroll, int indexOffset, int cursor) {
        if (list == null) {
            return;
        }
        int itemCount = list.length / 2;
        // At most one entry stays marked: marking a new cursor resets all the others.
        if (cursor != -1 && visitedFlags[cursor] == 0) {
            visitedFlags = new byte[visitedFlags.length];
            visitedFlags[cursor] = 1;
        }
        byte[] infoTable = parentId == 0 ? tileInfo : altPageTable;
        short stride = parentId == 0 ? (short) recordSize : (short) altRecordStride;
        if (recordCount >= itemCount) {
            for (int i = 0; i <= itemCount - 1; i++) {
                // Item i goes to slot (i / itemsPerPage) * (2 * itemsPerPage) + i % itemsPerPage,
                // shifted by 3 in the right column; for i = 4 on the right, that is 6 + 1 + 3 =
                // 10.
                drawSlotLabel(graphics, (short) (infoTable[list[i * 2] * stride]), (short) (list[i * 2 + 1]), bufC, i / itemsPerPage * (itemsPerPage * 2) + i % itemsPerPage + (column > 0 ? 3 : 0), i + indexOffset);
            }
        } else {
            // The upper bound is clamped to the last item, so a partly filled final page draws
            // only existing items.
            for (int i = itemsPerPage * scroll; i <= (recordCount + itemsPerPage * scroll > itemCount - 1 ? itemCount - 1 : recordCount + itemsPerPage * scroll - 1); i++) {
                drawSlotLabel(graphics, (short) (infoTable[list[i * 2] * stride]), (short) (list[i * 2 + 1]), bufC, (i - itemsPerPage * scroll) / itemsPerPage * (itemsPerPage * 2) + (i - itemsPerPage * scroll) % itemsPerPage + (column > 0 ? 3 : 0), i + indexOffset + scroll);
            }
        }
    }

    public static final void drawGrid(Graphics graphics, short textId, byte[] list, byte[] infoTable, byte stride) {
        if (autoPlay) {
            autoPlay = false;
            drawStatus(graphics, textId, bufA);
            drawMenuButtons(graphics, 227, 229);
            activeBounds = heightOffsets;
            // bufC holds 4 bytes per region. byteK counts regions with a nonzero right or bottom
            // edge, and byteP counts those on slot 0's row, which gives the grid's column count.
            for (int i = 0; i <= bufC.length / 4 - 1; i++) {
                if (regionRight(bufC, i) != 0 || regionBottom(bufC, i) != 0) {
                    byteK++;
                    if (regionY(bufC, i) == regionY(bufC, 0)) {
                        byteP++;
                    }
                }
            }
        } else {
            drawBackground(graphics);
        }
        // byteP must be nonzero here, or the division throws; it is nonzero only if slot 0 or
        // another slot on its row has a nonzero right or bottom edge.
        int rows = byteK / byteP;
        // The raw 2 and 5 equal Canvas.LEFT and Canvas.RIGHT, so these two tests move the column
        // the same way the named cases do.
        if (byteJ > 0 && pendingKey == 2) {
            byteJ--;
        }
        if (byteJ < byteP - 1 && pendingKey == 5) {
            byteJ++;
        }
        if (pendingKey == Canvas.UP) {
            if (byteQ > 0) {
                byteQ--;
            } else {
                dirty = true;
            }
        }
        if (pendingKey == Canvas.DOWN) {
            if (byteQ < rows - 1) {
                byteQ++;
            } else {
                gameOver = true;
            }
        }
        cursorCol2 = regionRight(bufC, byteP * byteQ + byteJ);
        cursorRow = regionBottom(bufC, byteP * byteQ + byteJ);
        if (list.length <= 0) {
            return;
        }
        int itemCount = list.length / 2;
        int pageCount = itemCount / byteP + (itemCount % byteP > 0 ? 1 : 0);
        if (dirty && cursorX - 1 >= 0) {
            cursorX--;
        }
        dirty = false;
        // Same limit as adjustScroll, with byteP columns and byteK visible slots.
        if (gameOver && (cursorX + 1) * byteP + byteK < itemCount + byteP) {
            cursorX++;
        }
        gameOver = false;
        if (pendingKey != 0) {
            visitedFlags = new byte[visitedFlags.length];
            // cursorX scrolls by whole rows, so it is added to the cursor row before the result is
            // multiplied by byteP.
            int selected = byteJ + byteP * (cursorX + byteQ);
            if (selected < list.length / 2) {
                visitedFlags[selected] = 1;
            }
        }
        pendingKey = 0;
        if (byteK < itemCount) {
            int trackRows = bufD[3] - bufD[1];
            drawScrollBar(graphics, (bufD[1] + 1) * cellHeight + cursorX * (trackRows * cellHeight) / pageCount, (trackRows - 1) * cellHeight * rows / pageCount + 1, bufD[0] * cellWidth);
        }
        int first = byteP * cursorX;
        for (int i = first; i <= (byteK + first > itemCount - 1 ? itemCount - 1 : byteK + first - 1); i++) {
            int slot = i - first;
            drawSlotLabel(graphics, (short) (infoTable[list[i * 2] * stride]), (short) (list[i * 2 + 1]), bufC, slot, infoTable == tileInfo ? -1 : slot);
        }
        int current = byteJ + byteP * (cursorX + byteQ);
        if (current < list.length / 2 && infoTable == altPageTable) {
            byte layoutId = infoTable[list[current * 2] * stride + 1];
            dialogImage = getWrappedLines(infoTable[list[current * 2] * stride + 2], 176 - 3 * tileSize);
            drawLayoutItem(graphics, layoutId, bufA, 2, 1);
            cursorPos = drawScrollableList(graphics, packedData, dialogImage, cursorPos, toScreenRect(bufA, 3), 0, 1);
        }
    }

    public static final void drawDetail(Graphics graphics, short textId, short itemRow, boolean highlight) {
        if (autoPlay) {
            autoPlay = false;
            drawStatus(graphics, 258, bufA);
            drawMenuButtons(graphics, 0, 229);
            drawLayoutItem(graphics, bestTargetIndex, bufA, 2, 0);
            activeBounds = new int[]{0, 7 * tileHeight, 176, 208 - tileHeight * 2};
        }
        drawMap(graphics, new int[]{0, cellHeight * 2, 3 * cellWidth, cellHeight * 6});
        drawBackground(graphics);
        drawSlotLabel(graphics, textId, itemRow, bufC, 0, highlight ? 0 : -1);
        int[] rect = toScreenRect(bufA, 3);
        cursorPos = drawScrollableList(graphics, packedData, dialogImage, cursorPos, rect, 0, 0);
        drawScrollableList(graphics, altTileData, itemOrder, cursorPos, rect, 2, 0);
    }

    // Joins the record's text pieces into altTileData, separated by -2 and ended by -1, then wraps them into itemOrder.
    public static final void composeSprite(short recordId, short value, byte mulA, byte mulB, byte mulC) {
        // Any exception, such as a record id outside tileInfo or more than 500 bytes of text,
        // silently ends the build, leaving altTileData as the new buffer and itemOrder unchanged.
        try {
            cellOffsetX = (short) (tileInfo[recordId * recordSize]);
            flagH4 = false;
            cellOffsetY = value;
            bestTargetIndex = (short) (tileInfo[recordId * recordSize + 1]);
            finalStageId = 282;
            // A negative piece selects a stored text instead of digits: -1 selects entry 235 and
            // -2 selects entry 236. Piece 4 is -2 when field 4 is zero.
            short[] pieces = {(short) (tileInfo[recordId * recordSize + 2]), (short) ((tileInfo[recordId * recordSize + 4] + tileInfo[recordId * recordSize + 3]) * mulA * mulB), (short) (tileInfo[recordId * recordSize + 5] * mulC), (short) (tileInfo[recordId * recordSize + 6]), (short) (tileInfo[recordId * recordSize + 4] == 0 ? -2 : -1), -2, -2};
            int length = 0;
            // The fixed 500-byte buffer is trimmed to the used length once all pieces are joined.
            altTileData = new byte[500];
            int piece = 0;
            while (piece < pieces.length) {
                byte[] text;
                if (pieces[piece] >= 0) {
                    text = toDigits(pieces[piece]);
                } else {
                    int entry = pieces[piece] == -1 ? 235 : 236;
                    // An entry's bytes run from its offset up to the next entry's offset.
                    int size = offsetTable[entry + 1] - offsetTable[entry];
                    text = new byte[size];
                    System.arraycopy(packedData, offsetTable[entry], text, 0, size);
                }
                System.arraycopy(text, 0, altTileData, length, text.length);
                length += text.length;
                piece++;
                altTileData[length] = piece < pieces.length ? (byte) -2 : (byte) -1;
                length++;
                // After the first piece a second -2 follows, so the text has an empty piece there.
                if (piece == 1) {
                    altTileData[length] = -2;
                    length++;
                }
            }
            altTileData = resizeBytes(altTileData, length);
            itemOrder = wrapText(altTileData, 0, 176 - 3 * tileSize);
        } catch (Exception e) {
        }
    }
}
