import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static boolean autoPlay = true;
    public static boolean optionFlag = false;
    private static Random random = new Random(System.currentTimeMillis());
    public static short screenState = 200;
    public static short maxEnergy = 300;
    public static short[] dialogImage = null;
    public static short[] itemOrder = null;
    public static int listOffset = 0;
    public static boolean eventFlag = false;
    private static short currentSlot = 0;
    private static short playerX = 0;
    private static short playerY = 0;
    private static short currentIndex = 0;
    private static boolean blocked = false;
    private static boolean failed = false;
    private static int savedCameraX = 0;
    private static int savedCameraY = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    private static int headCol;
    private static int headRow;
    private static int frameCounter = 0;
    public static int frameCols = 6;
    /**
     * The class-qualified names let these read statics declared later in the class. Unless such a
     * field is a compile-time constant, it still holds its default 0 at this point.
     */
    public static int frameCount = frameCols * GameCanvas.frameRows;
    public static int tileHeight = 8;
    public static int gridSize = 16;
    public static int cellWidth = GameCanvas.tileWidth;
    public static int cellHeight = tileHeight;
    public static int doubleStep = GameCanvas.tileWidth * 2;
    public static int boardWidth = 176 - GameCanvas.tileWidth * 8;
    public static int boardOffsetY = doubleStep;
    public static short[] extraTable = null;
    public static byte[][] mapGrid = new byte[17][17];
    public static short mapWidth = 0;
    public static short mapHeight = 0;
    public static Image frameImage;
    public static Graphics frameGraphics;
    private static byte[] bufA = new byte[0];
    private static byte[] bufB = new byte[0];
    private static byte[] bufC = new byte[0];
    private static byte[] bufE = new byte[0];
    private static int pendingKey = 0;
    private static boolean firstRun = true;
    private static long fadeStartTime = 0L;
    public static long screenStartTime = 0L;
    static public boolean moving = false;
    static public boolean battleActive = false;
    static public byte difficulty = 1;
    static public int bonus = 0;
    static public int energy = 250;
    static public short activeSlot = 0;
    static public short endIndex = 1;
    /* -- 맵 -- */
    static public byte[] actorIds;
    static public byte[] activeIds;
    static public short[] slotTable;
    static public byte[] mapData;
    static public byte[] frameData;
    static public short[] frameOffsets;
    static public byte[] visitedFlags;
    public static byte recordSize = 9;
    static public byte[] tileInfo;
    public static byte altRecordStride = 4;
    static public byte[] altPageTable;
    static public byte[] removalFlags;
    static public short[] blockerTimers;

    public static int menuSelection = 0;
    public static int cursorCol2 = 0;
    public static int cursorRow = 0;
    public static int cursorCol = 0;
    public static int centerRow = 0;

    public static final int[] headerRect = {0, 0, 176, 208};
    public static final int[] colOffsets = {0, tileHeight, 176, 208 - tileHeight};
    /**
     * This starts as the same array object as headerRect.
     */
    public static int[] activeBounds = headerRect;

    public static final int imageWidth = GameCanvas.visibleCols * cellWidth;

   public static final int imageHeight = GameCanvas.visibleRows * cellHeight;   

   public static int activeIndex = -1;
       
    public static short[] charRects;
    /* -- 파일 -- */
    private static byte[] packedData;
    /* -- 일반 변수 -- */
    static public boolean canMove = false;  	
    
    static public long startTime = 0;    
    
    static public byte drawParamFirst = 1;
    
    static public byte drawParamSecond = 1;
    
    static public byte drawParamThird = 1;
    
    static public short introState = 1;
    
    static public short cursorPos = 0;
    
    static public byte[] optionalDigits = null;

    static public byte[] firstTeam;
    
    static public byte[] secondTeam;
    
    static public short actorId;
    
    static public byte sideIndex = 0;
    
    static public byte unitCursor = 0;
    
    static public byte optionCursor = 0;
    
    static public byte animPhase = 0;
    
    static public short healthNow = 0;
    
    static public short animTimer = 0;

    static public byte pageIndex = 0;
    
    static public byte pageItem = 0;
    
    static public byte pageStride = 0;
    
    static public byte stageIndex = 0;
    public static short entryIndex;

    public static short cellOffsetX;
    public static short cellOffsetY;
    public static boolean detailFlag;
    public static short chapterId;
    private static byte[] altTileData;
    public static boolean showProgress = false;
    public static int loadProgress = -1;
    public static Entity[] entities = null;

	public static void drawState(Graphics g) {
        // The intro and title fill the whole screen and return before any background or per-state
        // drawing.
        if (screenState == 200) { drawIntro(g); return; }
        if (screenState == 100) { drawTitle(g); return; }
        // The branch is empty on purpose: the background is drawn only when autoPlay is set or the
        // state is 6.
        if (!autoPlay && screenState != 6) ;
        else drawBackground(g);
        switch (screenState) {
            case 0:
                paintScreen(g);
                break;
            case 1:
                drawMenu(g);
                drawCursorMarker(g);
                break;
            case 2:
                // Each slot record in slotTable is 13 shorts. Fields 2 and 3 here give the mapData
                // range passed to copyBytesRange; states 17 and 18 use fields 0/1 and 4/5.
                drawGrid(g, (short)273, copyBytesRange(mapData, slotTable[activeSlot * 13 + 2], slotTable[activeSlot * 13 + 3], 2), altPageTable, altRecordStride);
                drawCursorMarker(g);
                break;
            case 3:
                // bufC holds 4 bytes per region, so length / 4 - 1 is its last region. The clip
                // runs from the top of region 0 to two rows below the last region.
                drawMap(g, new int[]{0, regionY(bufC, 0) * cellHeight, 176, (regionBottom(bufC, bufC.length / 4 - 1) + 2) * cellHeight});
                drawTeams(g, firstTeam, secondTeam, actorId);
                drawCursorMarker(g);
                break;
            case 4:
                drawLayout(g, 247, bufA);
                drawMenuButtons(g, 0, 229);
                
                drawLayoutItem(g, 245, bufA, 2, 0);
                
                if (optionalDigits != null) {
                    drawLayoutBox(g, optionalDigits, bufA, 3, 0);
                }
                
                drawLayoutItem(g, 285, bufA, 4, 0);
                // Difficulty 1 to 3 picks labels 269 to 271, and 4 or above reuses 271.
                drawLayoutItem(g, 269 + (difficulty < 4 ? difficulty : 3) - 1, bufA, 5, 0);
                drawSlotLabel(g, slotTable[currentSlot * 13 + 10], (short)-1, bufC, 0, 0);
                drawLayoutItem(g, 283, bufA, 6, 0);
                drawLayoutBox(g, toDigits(bonus), bufA, 7, 0);
                drawLayoutItem(g, 284, bufA, 8, 0);
                drawLayoutBox(g, toDigits(energy), bufA, 9, 0);
                drawLayoutItem(g, 268, bufA, 10, 0);
                drawLayoutBox(g, toDigits(difficulty), bufA, 11, 0);
                drawLayoutItem(g, 286, bufA, 12, 0);
                drawLayoutBox(g, toDigits(getType(activeSlot)), bufA, 13, 0);
                
                drawSprite(g, 2, 88, (regionBottom(bufA, bufA.length / 4 - 1) + 2) * cellHeight, 17, activeBounds);
                
                break;
            case 5:                
            	// Key 1 moves the option cursor up and key 6 moves it down, which keeps it in
            	// 0..1.
            	switch (pendingKey) {
	            	case 1:
	            		optionCursor = (byte)(optionCursor > 0 ? --optionCursor : optionCursor);
	            		break;
	            	case 6:
	            		optionCursor = (byte)(optionCursor == 0 ? ++optionCursor : optionCursor);
	            		break;
            	}
                cursorCol2 = regionRight(bufE, optionCursor);
                cursorRow = regionBottom(bufE, optionCursor);
                
                // autoPlay marks the first paint of this state. The labels go into the off-screen
                // frame once, before drawMap copies that frame to the screen.
                if (autoPlay) {
                	if (sideIndex == 0) {
                		
                		drawLayout(frameGraphics, 222, bufA);
                		drawMenuButtons(frameGraphics, 222, 229);
                		
	                    // With actorId 0, labels come from tileInfo records of recordSize bytes;
	                    // otherwise they come from altPageTable records of altRecordStride bytes.
	                    // The team arrays hold two bytes per unit, hence unitCursor * 2.
	                    if (actorId == 0) {
	                    	drawLayoutItem(frameGraphics, tileInfo[firstTeam[unitCursor * 2] * recordSize + 1], bufA, 6, 0);	
	                    } else {
	                    	drawLayoutItem(frameGraphics, altPageTable[firstTeam[unitCursor * 2] * altRecordStride + 1], bufA, 6, 0);
	                    }
	                } else {
                		
                		drawLayout(frameGraphics, 223, bufA);
                		drawMenuButtons(frameGraphics, 223, 229);
                		
	                    if (actorId == 0) {
	                    	drawLayoutItem(frameGraphics, tileInfo[secondTeam[unitCursor * 2] * recordSize + 1], bufA, 6, 0);
	                    } else {
	                    	drawLayoutItem(frameGraphics, altPageTable[secondTeam[unitCursor * 2] * altRecordStride + 1], bufA, 6, 0);
	                    }
	                }
                    
                    drawLayoutItem(frameGraphics, 224, bufA, 4, 0);
                    drawLayoutItem(frameGraphics, 225, bufA, 2, 4);
                    drawLayoutItem(frameGraphics, 226, bufA, 3, 4);
                    
                    // The first side gets four fifths of the stat, truncated: 50 becomes 40 and 7
                    // becomes 5. Side 1 gets the full value.
                    if (actorId == 0) {
                    	if (sideIndex == 0) {
                    		healthNow = (short)(tileInfo[firstTeam[unitCursor * 2] * recordSize + 7] * 4 / 5);
                    	} else {
                    		healthNow = (short)tileInfo[secondTeam[unitCursor * 2] * recordSize + 7];
                    	}
                    } else {
                    	if (sideIndex == 0) {
                    		healthNow = (short)(altPageTable[firstTeam[unitCursor * 2] * altRecordStride + 3] * 4 / 5);
                    	} else {
                    		healthNow = (short)altPageTable[secondTeam[unitCursor * 2] * altRecordStride + 3];
                    	}
                    }
                    
                    // After this, the off-screen labels and healthNow are rebuilt only when
                    // autoPlay is set again.
                    autoPlay = false;
                }
                
                drawMap(g, headerRect);
                drawCursorMarker(g);

                drawLayoutBox(g, toDigits(healthNow), bufA, 2, 6);
                drawLayoutBox(g, toDigits(animTimer), bufA, 3, 6);
                drawLayoutBox(g, toDigits(animPhase), bufA, 5, 0);
                
                if (sideIndex == 0) {
                	if (actorId == 0) {
                		drawSlotLabel(g, (short)tileInfo[firstTeam[unitCursor * 2] * recordSize], (short)firstTeam[unitCursor * 2 + 1], bufC, 0, unitCursor);	
                	} else {
                		drawSlotLabel(g, (short)altPageTable[firstTeam[unitCursor * 2] * altRecordStride], (short)firstTeam[unitCursor * 2 + 1], bufC, 0, unitCursor);
                	}
                } else {
                	if (actorId == 0) {
                		drawSlotLabel(g, (short)tileInfo[secondTeam[unitCursor * 2] * recordSize], (short)secondTeam[unitCursor * 2 + 1], bufC, 0, unitCursor);
                	} else {
                		drawSlotLabel(g, (short)altPageTable[secondTeam[unitCursor * 2] * altRecordStride], (short)secondTeam[unitCursor * 2 + 1], bufC, 0, unitCursor);
                	}
                }
                
                int[] clip1 = toScreenRect(bufA, 7);
                if (actorId == 0) {
                    cursorPos = drawScrollableList(g, packedData, dialogImage, cursorPos, clip1, 0, 0);
                    drawScrollableList(g, altTileData, itemOrder, cursorPos, clip1, 2, 0);
                } else {
                    cursorPos = drawScrollableList(g, packedData, dialogImage, cursorPos, clip1, 0, 0);
                }
                break;
            case 6:
                paintGame(g);
				break;
            case 7:
            case 11:
                if (autoPlay) {
                	drawLayout(g, 276, bufA);
                    drawLayoutItem(g, 232, bufB, 0, 0);

                    // This centres the cursor under region 0: a left edge of 2 and a right edge of
                    // 5 give column 4. The cursor goes one row below the region.
                    cursorCol2 = (regionX(bufB, 0) + regionRight(bufB, 0) + 1) / 2;
                    cursorRow = regionBottom(bufB, 0) + 1;

                    drawCursorMarker(g);
                }
                // A failure while drawing the map or the list is printed and swallowed, so
                // autoPlay is still cleared below.
                try {
                if (autoPlay || pendingKey != 0) {
                    drawMap(g, new int[]{0, doubleStep + 2 * cellHeight, 176, doubleStep + (mapGrid[0].length - 2) * cellHeight});
                    if (canMove) {
                        cursorPos = drawScrollableList(g, altTileData, itemOrder, cursorPos, toScreenRect(bufA, 1), 0, 0);
                    } else {
                        cursorPos = drawScrollableList(g, packedData, dialogImage, cursorPos, toScreenRect(bufA, 1), 0, 0);
                    }
                }
                } catch(Exception e) {
                	System.out.println("SCN_INFO_MESSAGE : 7");
                	e.printStackTrace();
                }
                autoPlay = false;
                break;
            case 8:
                drawLayout(g, 216, bufA);
                drawMenuButtons(g, 0, 227);
                drawScrollableList(g, packedData, dialogImage, (short)0, toScreenRect(bufA, 1), 1, 0);
                break;
            case 9:
                // The layout goes into the off-screen frame only once. Later paints redraw the
                // background and list only when a key is pending.
                if (autoPlay) {
                    autoPlay = false;
                    
                    drawLayout(frameGraphics, 215, bufA);
                    drawMenuButtons(frameGraphics, 0, 227);
                    
                    drawBackground(g);
                    cursorPos = drawScrollableList(g, packedData, dialogImage, cursorPos, toScreenRect(bufA, 1), 0, 0);
                }
                if (pendingKey != 0) {
                    drawBackground(g);
                    cursorPos = drawScrollableList(g, packedData, dialogImage, cursorPos, toScreenRect(bufA, 1), 0, 0);
                }
                break;
            case 10:
                updateMenu();
                drawBackground(g);
                drawCursorMarker(g);
                break;
            case 12:
                drawSelectionCursor(g);
                break;
            case 13:
                updateCursor();
                drawLayoutItem(g, 258, bufB, 0, 0);
                drawLayoutItem(g, 249, bufB, 1, 0);
                drawLayoutItem(g, 250, bufB, 2, 0);
                drawLayoutItem(g, 251, bufB, 3, 0);
                drawPlayer(g);
                drawCursorMarker(g);
                break;
            case 14:
                paintMenuPanel(g);
                break;
            case 15:
                updateCursor();
                drawLayoutItem(g, 261, bufB, 0, 0);
                drawLayoutItem(g, 262, bufB, 1, 0);
                drawLayoutItem(g, 249, bufB, 2, 0);
                drawLayoutItem(g, 272, bufB, 3, 0);
                drawLayoutItem(g, 264, bufB, 4, 0);
                drawLayoutItem(g, 263, bufB, 5, 0);
                drawLayoutItem(g, 230, bufB, 6, 0);
                drawPlayer(g);
                drawCursorMarker(g);
                break;
            case 16:
                drawDetail(g, cellOffsetX, cellOffsetY, detailFlag ? true : false);
                break;
            case 17:
                drawGrid(g, (short)272, copyBytesRange(mapData, slotTable[activeSlot * 13], slotTable[activeSlot * 13 + 1], 2), tileInfo, recordSize);
                drawCursorMarker(g);

                // Page and item combine into an entry number. Past the last entry of the active
                // slot, this state stops drawing here. Entries are two bytes each in mapData,
                // starting at getOffset(activeSlot).
                byte index = (byte)(pageIndex * (pageStride + listOffset) + pageItem);
                if (index > getCount(activeSlot) - 1)
                    return;
                entryIndex = (short)(index * 2 + getOffset(activeSlot));

                drawLogic((short)mapData[entryIndex], (short)mapData[entryIndex + 1], drawParamFirst, drawParamSecond, drawParamThird);

                drawLayoutItem(g, tileInfo[mapData[entryIndex] * recordSize + 1], bufA, 2, 1);

                drawScrollableList(g, altTileData, itemOrder, cursorPos, toScreenRect(bufA, 3), 2, 0);
                drawScrollableList(g, packedData, dialogImage, cursorPos, toScreenRect(bufA, 3), 0, 0);
                break;
            case 18:
                drawGrid(g, (short)249, copyBytesRange(mapData, slotTable[activeSlot * 13 + 4], slotTable[activeSlot * 13 + 5], 2), altPageTable, altRecordStride);
                drawCursorMarker(g);
                break;
            case 19:
                updateCursor();
                drawLayoutItem(g, 258, bufB, 0, 0);
                drawLayoutItem(g, chapterId == 18 && stageIndex == 6 ? 275 : 259, bufB, 1, 0);
                drawLayoutItem(g, 260, bufB, 2, 0);
                drawPlayer(g);
                drawCursorMarker(g);
                break;
            case 20:
                updateCursor();
                drawLayoutItem(g, 265, bufB, 0, 0);
                drawLayoutItem(g, 266, bufB, 1, 0);
                drawLayoutItem(g, 267, bufB, 2, 0);
                drawPlayer(g);
                drawMenuButtons(g, 0, 217);
                drawCursorMarker(g);
                break;
            case 21:
                drawLayout(g, 264, bufA);
                drawMenuButtons(g, 0, 229);
                cursorPos = drawScrollableList(g, altTileData, itemOrder, cursorPos, toScreenRect(bufA, 1), 0, 0);
                break;
            case 22:
            	if (autoPlay) {
            		drawLayout(g, 276, bufA);
            	}
            	if (autoPlay || pendingKey != 0) {
            		// Key 2 selects the first choice and key 5 the second.
            		switch (pendingKey) {
            		case 2:
                        if (menuSelection > 0) {
                        	menuSelection = 0;
                        }
                        break;
                    case 5:
                        if (menuSelection == 0) {
                        	menuSelection = 1;
                        }
                        break;
            		}
                	drawMap(g, new int[]{0, doubleStep + 2 * cellHeight, 176, doubleStep + mapGrid[0].length * cellHeight});
                    
                    drawLayoutItem(g, 289, bufB, 0, 0);
                    drawLayoutItem(g, 290, bufB, 1, 0);
                    cursorPos = drawScrollableList(g, packedData, dialogImage, cursorPos, toScreenRect(bufA, 1), 0, 0);
                    cursorCol2 = (regionX(bufB, menuSelection) + regionRight(bufB, menuSelection) + 1) / 2 + 1;
                    cursorRow = regionBottom(bufB, menuSelection);
                    drawCursorMarker(g);                   
                }
                autoPlay = false;
                break;
        }
    }
    
	public static final void drawPlayer(Graphics g) {
        
        // In states 15 and 20 the sprite sits two cell rows above the bottom edge; otherwise it
        // sits one row above.
        drawSheetFrame(g, (short)1, (short)4, cursorCol2 * cellWidth - charRects[2] + boardWidth + cellWidth, 208 - cellHeight * (screenState == 15 || screenState == 20 ? 2 : 1), frameCols, frameCount, cellWidth, cellHeight);
    }

    /**
     * Returns the decimal digits, most significant first: 305 gives {3, 0, 5}. Zero and negative
     * values skip the loop and give {0}.
     */
    public static byte[] toDigits(int value) 
    {
        // There is room for 7 digits, so the value must be below 10,000,000 or the writes run past
        // the array.
        byte[] digits = new byte[1 + 6];
        int count = 1;

        for (int place = 1; place <= value; place *= 10) {
            digits[count - 1] = (byte)((value % (place * 10)) / place);
            count++;
        }

        byte[] result = new byte[(count == 1) ? 1 : count - 1];

        for (int index = 0; index < count - 1; index++) {
            result[index] = digits[count - index - 2];
        }

        return result;
    }
    
    static public void drawIntro(Graphics g) {
    	// Each intro image is drawn once per autoPlay, and the timer restarts then. So image 1
    	// shows for 2 s, and image 12 needs 4 s measured from its own start.
    	if (autoPlay) {
    		autoPlay = false;
    		if (introState == 1) {
    			drawSprite(g, introState, 0, 0, 0, activeBounds);
    		} else if (introState == 12) {
    			drawSprite(g, introState, 0, 0, 0, activeBounds);
    		} else {
				g.setClip(0, 0, 176, 208);
		    	g.setColor(0x252525);
		    	g.fillRect(0, 0, 176, 208);
    			drawSprite(g, introState, 88 - getImage(2).getWidth() / 2, 104 - getImage(2).getHeight() / 2, 0, activeBounds);		
    		}
        	screenStartTime = System.currentTimeMillis();
		}
    	
    	// 로딩 진행 막대
    	if (showProgress) {
        	// Each step is twelve pixels, so 13 steps fill 156 of the 157-pixel frame. At -1 the
        	// width is negative and nothing is filled. From 14 on, the bar area is painted over in
        	// the background grey.
        	if (loadProgress < 14) {
            	g.setClip(9, 192, 159, 7);
            	g.setColor(0xFFFFFF);
            	g.drawRect(9, 192, 157, 6);
            	
            	g.setClip(9, 192, 157, 7);
            	g.setColor(0xFCAC00);
            	g.fillRect(10, 193, 12 * loadProgress, 5);
        	} else {
            	g.setClip(9, 192, 159, 7);
            	g.setColor(0x252525);
            	g.fillRect(9, 192, 159, 7);
        	}
    	}
		
    	int CountMax = 0;
		int stepMillis = 2000;
		
    	
    	if (System.currentTimeMillis() - screenStartTime >= stepMillis && introState == 1) {
    		unloadImage(1);
    		introState = 12;
    		autoPlay = true;
    	}
    	
    	if (System.currentTimeMillis() - screenStartTime >= (stepMillis * 2) && introState == 12) {
    		unloadImage(12);
    		introState = 2;
            showProgress = true;
    		autoPlay = true;
    	}
    	
    	// The intro ends only once loading has reached 13 and more than 6 s have passed since the
    	// last image was drawn.
    	if (System.currentTimeMillis() - screenStartTime > (stepMillis * 3) && loadProgress >= 13) {
    		unloadImage(2);
    		maxEnergy = 1;
    		showProgress = false;
    		loadProgress = 13;
        	screenStartTime = System.currentTimeMillis();
    	}
    }
    
    static private void drawTitle(Graphics g) {
		applyClip(g, activeBounds);

		g.setColor(0xFFFFFF);
		g.fillRect(8, gridSize + 3, 160, 208 - gridSize * 2 - 6);

		g.setColor(0x000000);
		g.fillRect(10, gridSize + 3 + 2, 156, 208 - gridSize * 2 - 6 - 4);

		drawTextLine(g, 293, 88, 104, 5, headerRect);
		
		// fadeStartTime is set only on the first title paint. The camera offsets are saved on each
		// paint once more than 1 ms has passed.
		if (firstRun) {
            firstRun = false;
            fadeStartTime = System.currentTimeMillis();
        }

        if (System.currentTimeMillis() - fadeStartTime > 1L) {
        	maxEnergy = 0;

            savedCameraX = offsetX;
            savedCameraY = offsetY;
        }
	}
    static private final void drawBackground(Graphics g) {
        drawMap(g, activeBounds);
    }    
    static private final void drawMap(Graphics g, int[] bounds) {
        applyClip(g, bounds);

        // The frame image shifts by the camera's pixel offset inside a cell plus headCol whole
        // cells.
        int shiftX = (offsetX % cellWidth) + headCol * cellWidth;
        int shiftY = (offsetY % cellHeight) + headRow * cellHeight - doubleStep;

        switch (screenState) {
            case 0:
                g.drawImage(frameImage, -shiftX, -shiftY, 0);
                // When the map is larger than the screen, the image is also drawn one image width
                // to the right, one image height down, and at both, so the wrapped parts cover the
                // screen.
                if (mapWidth * cellWidth > 176 || mapHeight * cellHeight > 208) {
                    g.drawImage(frameImage, imageWidth - shiftX, -shiftY, 0);
                    g.drawImage(frameImage, -shiftX, imageHeight - shiftY, 0);
                    g.drawImage(frameImage, imageWidth - shiftX, imageHeight - shiftY, 0);
                }
                break;
            case 6:
                // State 6 keeps tileHeight bands free at the top and bottom, and measures the
                // vertical shift from tileHeight instead of doubleStep.
                g.clipRect(0, tileHeight, 176, 208 - 2 * tileHeight);
                int clipTop = (offsetY % cellHeight) + headRow * cellHeight - tileHeight;
                g.drawImage(frameImage, -shiftX, -clipTop, 0);
                break;
            default:
                // Other states draw the map unscrolled at the board origin, clipped to the map's
                // size.
                g.clipRect(boardWidth, doubleStep, mapWidth * cellWidth, mapHeight * cellHeight);
                g.drawImage(frameImage, boardWidth, doubleStep, 0);
                break;
        }
    }
    
    static public void drawCursorMarker(Graphics g) {
        // States 10 and 5 put the marker a full cell lower than the others, without the
        // charRects[2] shift. State 22 lifts it by 2 pixels.
        if (screenState != 10 && screenState != 5) {
            if (screenState == 22) {
                drawChar(g, 0, cursorCol2 * cellWidth + cellWidth / 2 - charRects[2] + boardWidth, cursorRow * cellHeight - cellHeight / 2 + boardOffsetY - 2, 0x14, activeBounds);
            } else {
                drawChar(g, 0, cursorCol2 * cellWidth + cellWidth / 2 - charRects[2] + boardWidth, cursorRow * cellHeight - cellHeight / 2 + boardOffsetY, 0x14, activeBounds);
            }
        } else {
            drawChar(g, 0, cursorCol2 * cellWidth + cellWidth / 2 + boardWidth, cursorRow * cellHeight + cellHeight / 2 + boardOffsetY, 0x14, activeBounds);
        }
    }    
    
    static private final void drawTarget(Graphics g) {
        // Nothing is drawn while moving, in battle or blocked, or when another slot is current. So
        // below, currentSlot always equals activeSlot.
        if (moving || battleActive || blocked || currentSlot != activeSlot)
            return;
        int v = 0;
        if (screenState == 0) {
            v = 0;
        } else if (currentSlot == activeSlot) {
            short idx = findEntityAt(activeSlot, cursorCol, centerRow);
            // findEntityAt returns below 100 on a hit. A hit in the active slot shows 0x26 only if
            // field 4 of the blocker's record is positive. Failing that, a hit in endIndex shows
            // 0x27. failed overrides both with 0x28.
            if (idx < 100) {
                if (tileInfo[blockerTimers[currentIndex * 2] * recordSize + 4] > 0) {
                    v = 0x26;
                } else {
                    v = 0;
                }
            } else {
                idx = findEntityAt(endIndex, cursorCol, centerRow);
                if (idx < 100) {
                    v = 0x27;
                } else {
                    v = 0;
                }
            }
            if (failed)
                v = 0x28;
        }
        // Marker 0 is shifted by half a cell on both axes, while other markers sit at the cell
        // corner. State 6 uses the colOffsets bounds.
        drawChar(g, v, cursorCol * cellWidth + ((v == 0) ? cellWidth / 2 : 0), centerRow * cellHeight + boardOffsetY + ((v == 0) ? cellWidth / 2 : 0), 0, (screenState == 6) ? colOffsets : activeBounds);
    }   
	
	static public void drawActor(Graphics g, short i) {
		int halfCell = cellWidth / 2;
		int adjust = 0;
		// Field 10 of the 13-short slot record is the frame number, and -1 draws nothing.
		short frame_no = slotTable[i * 0x000D + 0x000A];
		
	    // The current unit is updated before its position is read.
	    if (i == activeIds[currentSlot])
	    	updateUnit(i);
		
	    int px, py;
	    // While moving, the current unit uses the pixel coordinates in playerX and playerY instead
	    // of its grid cell.
	    if (moving && i == activeIds[currentSlot]) {
	        px = halfCell + playerX;
	        py = playerY;
	    } else {
	        px = halfCell + getRow(i) * cellWidth;
	        py = getCol(i) * cellHeight;
	    }
	    if (frame_no != -1) {
	        // The actor is drawn once for each activeIds entry equal to i. The entry's index picks
	        // its animation state in visitedFlags.
	        for (int n = 0; n < actorIds.length; n++) {
	        	if (i == activeIds[n]) {
			    	 drawFrame(g, frame_no, px - offsetX, py - offsetY + cellHeight + boardOffsetY, n, 0, activeBounds);
	        	}
	        }
	    }
	}
    
    public static void drawFrame(Graphics g, int idx, int posX, int posY, int slotIndex, int anchor, int[] bounds) {
        short hdrOffset = frameOffsets[idx];
        short subLayers = getType(frameData[hdrOffset]);
        // A slot index of -1 draws the first frame of layer 0 and leaves all animation state
        // alone.
        if (slotIndex == -1) {
            drawString(g, getType(frameData[hdrOffset + 1 + subLayers]), posX, posY, anchor, bounds);
            return;
        }
        // 하위 3비트는 레이어, 나머지 비트는 틱 카운터
        byte subLayer = (byte)(visitedFlags[slotIndex] & 7);
        // The layer sits in the low 3 bits and a 5-bit tick sits above it. A byte widens with its
        // sign before >>>, so a stored -8 (0xF8) gives -1 here, and adding 32 below turns that
        // back into tick 31.
        byte subTick = (byte)(visitedFlags[slotIndex] >>> 3);
        if (subTick < 0)
            subTick = (byte)(32 + subTick);
        // The per-layer frame counts follow the layer count byte. Each frame shows for 4 ticks, so
        // a layer with 3 frames wraps after 12 ticks.
        short ticks = getType(frameData[hdrOffset + 1 + subLayer]);
        if (subLayer >= subLayers)
            return;
        // The frame indices for all layers sit back to back after the count table. With counts {3,
        // 2}, layer 1 and tick 5, the offset is 3 and the byte read is hdrOffset + 1 + 2 + 3 + 1.
        int tileOffset = 0;
        for (int l = 0; l < subLayer; l++) {
            tileOffset += getType(frameData[hdrOffset + 1 + l]);
        }
        int tileIdx = getType(frameData[hdrOffset + 1 + subLayers + tileOffset + subTick / 4]);
        drawString(g, tileIdx, posX, posY, anchor, bounds);
        subTick++;
        // Only layer 1 loops; any other layer falls back to layer 0 when its frames run out. When
        // layer 4 finishes in state 6, the slot is marked in removalFlags.
        if (subTick >= ticks * 4) {
            subTick = 0;
            if (screenState == 6 && subLayer == 4)
                removalFlags[slotIndex] = -1;
            if (slotIndex == activeIndex)
                activeIndex = -1;
            if (subLayer != 1)
                subLayer = 0;
        }
        // This packs layer and tick back into one byte. The tick has only 5 bits, so it must stay
        // in 0..31.
        visitedFlags[slotIndex] = (byte)((subLayer & 7) + (subTick << 3));
    }
}
