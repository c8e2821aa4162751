import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static final GameCanvas instance = new GameCanvas();
    public static boolean statusDirty = true;
    public static boolean redrawAll = true;
    public static boolean introPending = false;
    public static boolean cheatMode = false;
    private static Random random = new Random(System.currentTimeMillis());
    public static short difficulty = 1;
    public static short speedLevel = 2;
    public static short turnPhase = 0;
    public static short gameState = 200;
    public static short pendingState = 300;
    public static short transitionState = 300;
    public static short[] sceneValues = null;
    public static short[] sceneOffsets = null;
    public static int frameCount = 0;
    public static int tickCount = 0;
    public static boolean paused = false;
    public static boolean menuVisible = false;
    public static boolean loading = false;
    public static boolean gameOver = false;
    private static short heroIndex = 0;
    private static short targetIndex = 0;
    private static short menuIndex = 0;
    private static byte[] pathData = null;
    private static short pathLength = 0;
    /**
     * 100 is the same no-unit value that findUnitAt returns.
     */
    private static short selectedUnit = 100;
    private static short targetUnit = 100;
    private static boolean moving = false;
    private static boolean busy = false;
    private static boolean attacking = false;
    private static short moveStep = 0;
    private static int scrollTargetX = 0;
    private static int scrollTargetY = 0;
    private static int scrollSpeed = 0;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static int cursorStep = 8;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int blinkTimer = 0;
    private static int blinkPhase = 0;
    private static int menuTop;
    private static int menuLeft;
    private static int menuHeight;
    private static int menuScroll = 0;
    private static int menuCount;
    private static int menuCursor = 0;
    public static int gridColumns = 6;
    public static int gridRows = 7;
    /**
     * Static fields initialise in source order, so these derived values must stay below the fields
     * they read. Moved above them, they would read 0. gridCells is 6 * 7 = 42, and later changes
     * to the inputs do not update it.
     */
    public static int gridCells = gridColumns * gridRows;
    public static int baseTileWidth = 8;
    public static int baseTileHeight = 8;
    public static int sidebarWidth = 16;
    public static int statusBarHeight = 16;
    public static int tileWidth = baseTileWidth;
    public static int tileHeight = baseTileHeight;
    public static int doubleTileWidth = baseTileWidth * 2;
    /**
     * With baseTileWidth 8, panelX is 176 - 64 = 112.
     */
    public static int panelX = 176 - baseTileWidth * 8;
    public static int panelMargin = doubleTileWidth;
    public static byte[] mapLayerBase = null;
    public static byte[] mapLayerObjects = null;
    public static byte[] mapLayerFlags = null;
    public static short[] mapHeights = null;
    /**
     * 175 / 8 + 3 gives 24 columns. Rows are (208 - 16 - 1) / 8 + 3, giving 26. If moved above
     * tileWidth, this would divide by zero.
     */
    private static int visibleColumns = 175 / tileWidth + 3;
    private static int visibleRows = (208 - statusBarHeight - 1) / tileHeight + 3;
    private static int[] columnOffsets = new int[visibleColumns];
    private static int[] rowOffsets = new int[visibleRows];
    public static short mapSize = 12;
    /**
     * Valid cell indices run from 0 to 16 in each direction.
     */
    public static byte[][] tileMap = new byte[17][17];
    public static byte[][] menuRows = new byte[2][16];
    public static byte[][] titleRow = new byte[1][16];
    public static byte[][] nameRow = new byte[1][16];
    public static byte[][] overlayMap = new byte[17][17];
    public static short mapWidth = 0;
    public static short mapHeight = 0;
    private static short mapOffset = 0;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    private static byte[] textBuffer = new byte[0];
    private static byte[] lineBuffer = new byte[0];
    private static byte[] wordBuffer = new byte[0];
    private static byte[] nameBuffer = new byte[0];
    private static byte[] scriptBuffer = new byte[0];
    private static int heldAction = 0;
    private static boolean firstFrame = true;
    private static long lastFrameTime = 0L;
    public static long startTime = 0L;
    public static boolean dialogOpen = false;
    public static boolean confirmOpen = false;
    public static boolean listOpen = false;
    public static boolean messageShowing = false;
    public static boolean shopOpen = false;
    public static int money = 1000;
    public static byte chapter = 1;
    public static int score = 0;
    public static int frameDelay = 250;
    public static short currentUnit = 0;
    public static short enemyUnit = 0;
    public static short day = 1;
    public static short turn = 1;
    public static short pendingEvent = -1;
    public static byte[] unitIds;
    public static byte[] enemyIds;
    public static short[] cityData;
    public static byte[] cityOwners;
    public static short[] unitData;
    public static byte[] troopData;
    public static byte[] troopTypes;
    public static short[] generalData;
    public static byte[] unitLocks;
    public static byte itemRecordSize = 9;
    public static byte[] itemData;
    public static byte troopRecordSize = 4;
    public static byte[] troopStats;
    public static byte[] progressFlags = new byte[11];
    public static byte[] eventFlags = new byte[16];
    public static byte[] skillData;
    public static byte[] skillLevels;
    public static short[] stockData;
    public static byte[] questData;
    public static byte[] questState;
    public static int messageX = 0;
    public static int messageY = 0;
    public static int messageLength = 0;
    public static int scrollColumn = 0;
    public static int scrollRow = 0;
    public static final int[] CLIP_FULL = {0, 0, 176, 208};
    /**
     * Clip rectangles are x, y, width, height. With baseTileHeight 8, this one is {0, 18, 176,
     * 192}.
     */
    public static final int[] CLIP_BELOW_TITLE = {0, baseTileHeight * 2 + 2, 176, 208 - baseTileHeight * 2};
    public static final int[] CLIP_BELOW_BAR = {0, baseTileHeight, 176, 208 - baseTileHeight};
    public static final int[] CLIP_WIDE = {0, 0, 176 + sidebarWidth, 208};
    public static final int[] CLIP_CONTENT = {0, baseTileHeight * 2 - 2, 176, 208 - baseTileHeight * 2};
    public static int[] currentClip = CLIP_FULL;
    public static final byte[] TYPE_ORDER = {0, 1, 6, 5, 9, 7, 17, 15, 4, 3, 2, 16, 4, 13, 11, 12, 10, 8, 6, 14, 14, 3, 18};
    /**
     * These evaluate to 24 * 8 = 192 and 26 * 8 = 208.
     */
    public static final int VISIBLE_WIDTH = visibleColumns * tileWidth;
    public static final int VISIBLE_HEIGHT = visibleRows * tileHeight;
    private static final byte[] SPECIAL_TILES = {6, 18, 30, 20, 8, 69, 72, 78};
    private static final byte[] PAIRED_TILES_FIRST = {12, 14, 24, 26, 32, 34, 36, 70, 73, 79};
    private static final byte[] PAIRED_TILES_SECOND = {13, 15, 25, 27, 33, 35, 37, 71, 74, 80};
    private static final byte[] EXTRA_TILES_FIRST = {10, 16};
    private static final byte[] EXTRA_TILES_SECOND = {11, 29};
    private static byte[] tileCache = null;
    private static final short[] OTHER_TRIGGER_TILES = {6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 156, 157, 158, 159,
            160, 161, 162, 163, 164, 165, 168, 169, 170, 171, 172, 173, 181, 182};
    private static final short[] NEARBY_TRIGGER_TILES = {0, 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 100, 176, 177, 178, 179, 180, 188, 189, 190,
            191};
    private static final int[] CHEAT_CODES = {59139641, 120751204, 3511862, 418649, 73892727};
    private static final int[] CHEAT_MASKS = {268435455, 268435455, 268435455, 268435455, 268435455};
    public static int cheatInput = -1;
    public static long lastKeyTime = 0L;
    public static int lastKeyCode = -235;
    public static int activeEffect = -1;
    public static int effectFrame = 0;
    protected static Image[] images = new Image[13];
    public static short[] spriteImages;
    public static short[] spriteRects;
    public static short[] frameStarts;
    public static short[] frameParts;
    private static final int[] COLOR_STEPS = {31, 1, 0};
    private static byte[] animData;
    private static byte[] animFrames;
    private static byte[] animDelays;
    private static byte animIndex;
    private static byte animFrame;
    private static byte animTimer;
    private static short[] animPositions;
    private static byte[] animFlags;
    public static long keyRepeatTime = 0L;
    public static boolean keyRepeatReady = true;
    public static short menuSelection = 0;
    public static boolean saveExists = false;
    public static boolean saving = false;
    public static long stateStartTime = 0L;
    public static long stateTime = 0L;
    public static int battleX = 0;
    public static int battleY = 0;
    public static int battleFrame = 0;
    public static int battleStep = 0;
    public static int battleTimer = 0;
    public static int battleResult = 0;
    public static int battleDamage = 0;
    public static boolean battleOver = false;
    public static byte tradeMode = 1;
    public static byte tradeSide = 1;
    public static byte tradeStep = 1;
    public static short selectedItem = 0;
    public static short selectedCount = 0;
    public static short selectedAmount = 1;
    public static int waitFrames = 0;
    public static boolean waiting = false;
    public static int scriptIndex = 0;
    public static boolean scriptRunning = false;
    public static short scriptTarget = 0;
    public static int scriptValue = 0;
    public static boolean eventPending = false;
    public static boolean eventDone = false;
    public static boolean victory = false;
    public static boolean defeat = false;
    public static byte[] messageText = null;
    public static int messageLine = 0;
    public static int messageLines = 0;
    public static int messageOffset = 0;
    public static int messageWidth = 0;
    public static int messageHeight = 0;
    public static boolean messageWaiting = false;
    public static boolean messageFinished = false;
    public static boolean messageScrolling = false;
    public static boolean starPressed = false;
    public static int soundIndex = 0;
    public static int currentSound = -1;
    public static int soundVolume = 0;
    public static boolean soundOn = false;
    public static boolean vibrationOn = false;
    public static short highlightedUnit = -1;
    public static short[] highlightX = null;
    public static short[] highlightY = null;
    public static short highlightCount = 0;
    public static short highlightIndex = 0;
    public static int highlightFrame = 0;
    public static boolean showGrid = false;
    public static boolean showRange = false;
    public static int listColumns = 6;
    public static int listRows = 3;
    public static int listTop = 0;
    public static int listCursor = 0;
    public static int listCount = 0;
    public static boolean listChanged = false;
    public static int pageSize = 3;
    public static int pageIndex = 0;
    public static int pageCount = 0;
    public static byte[] rewardData;
    public static byte[] rewardFlags;
    public static short rewardCount;
    public static byte battleAttacker = 0;
    public static byte battleDefender = 0;
    public static byte battleTerrain = 0;
    public static byte battleWeather = 0;
    public static short attackerTroops = 0;
    public static short defenderTroops = 0;
    public static int battleEvent = -1;
    public static byte effectType = 0;
    public static byte effectX = 0;
    public static byte effectY = 0;
    public static byte effectWidth = 0;
    public static byte effectHeight = 0;
    public static byte effectColor = 0;
    public static short selectedStock;
    public static short stockX;
    public static short stockY;
    public static short stockCount;
    public static boolean stockChanged;
    public static short returnState;
    private static byte[] stringData;
    private static short stringCount;
    public static boolean hintShown = false;
    public static short hintIndex = 0;
    public static int idleStatus = 0;
    public static long lastActivityTime = 0L;
    // pairs of (key code, game action) for two keypad layouts
    private static final byte[][] KEY_MAPPINGS = {{-3, 2, -4, 5, -1, 1, -2, 6, -6, 120, -7, 121, -5, 8},
            {51, 2, 56, 5, 50, 1, 55, 1, 52, 6, 57, 6, 53, 8}};
    private static int keySet = 0;
    public static boolean resumed = false;
    public static int resumeState = -1;
    public static long resumeTime = 0L;
    public static Entity[] entities = null;

    // each unit occupies 13 shorts in unitData
    public static final short getTroopStart(short unit) {
        return unitData[13 * unit];
    }

    /**
     * unitData offsets used here: 0 is troop start, 1 is troop count, 6 and 7 are x and y, 8 is
     * status and 9 is power.
     */
    public static final short getTroopCount(short unit) {
        return unitData[13 * unit + 1];
    }

    /**
     * Each troop record is two bytes, and the second byte is the count. The bytes are signed, so
     * counts above 127 would subtract.
     */
    public static final short getTotalTroops(short unit) {
        short total = 0;
        for (int index = 0; index < getTroopCount(unit); index++) {
            total += troopData[getTroopStart(unit) + index * 2 + 1];
        }
        return total;
    }

    // returns 100 when no unit stands on the given cell
    public static final short findUnitAt(short x, short y) {
        // Slots holding -1 in unitIds are skipped. If two units share a cell, the one earlier in
        // unitIds is returned.
        for (short index = 0; index <= unitIds.length - 1; index++) {
            short unit = (short) unitIds[index];
            if (unit != -1 && x == getUnitX(unit) && y == getUnitY(unit)) {
                return unit;
            }
        }
        return 100;
    }

    public static final short getUnitX(short unit) {
        return unitData[13 * unit + 6];
    }

    public static final short getUnitY(short unit) {
        return unitData[13 * unit + 7];
    }

    public static final short getUnitStatus(short unit) {
        return unitData[13 * unit + 8];
    }

    public static final short getUnitPower(short unit) {
        return unitData[13 * unit + 9];
    }

    public final void keyPressed(int keyCode) {
        // Keys are handled only while both pendingState and transitionState hold 300.
        if (pendingState == 300 && transitionState == 300) {
            // ignore a different key pressed too soon after the previous one
            if (lastKeyCode != keyCode && gameState != 0 && System.currentTimeMillis() - lastKeyTime < 200L) {
                return;
            }
            // && binds tighter than ||. In every state other than 0 and 6, keys pass even while a
            // dialog, message, busy flag or effect is active.
            if (!dialogOpen && !messageShowing && !busy && activeEffect == -1 || gameState != 0 && gameState != 6) {
                // In state 6, input is blocked while the selected unit has a nonzero lock.
                // selectedUnit 100 skips the check.
                if (selectedUnit != 100 && gameState == 6 && unitLocks[selectedUnit] != 0) {
                    return;
                }
                // The debounce time and key are recorded only after the filters above, so dropped
                // keys never extend the 200 ms window.
                lastKeyCode = keyCode;
                lastKeyTime = System.currentTimeMillis();
                if (gameState == 100) {
                    return;
                }
                // In state 0 the first accepted key only dismisses the intro and frees image 4. It
                // performs no other action.
                if (gameState == 0 && introPending) {
                    introPending = false;
                    releaseImage(4);
                    messageShowing = true;
                    return;
                }
                if (gameState == 0) {
                    // digit keys are collected into the cheat code buffer
                    if (keyCode >> 4 == 3) {
                        // Key codes 48 to 63 have 3 in their high nibble, which covers the digit
                        // keys 48 to 57. The low nibble of each such key is shifted into the
                        // buffer as one hex digit, so pressing 5 (code 53) appends 5.
                        cheatInput = (cheatInput << 4) + (keyCode & 0xf);
                        System.out.println(new StringBuffer().append("(cheat_data & cheatMask[i]) : ")
                                .append(cheatInput & CHEAT_MASKS[0]).toString());
                        for (int cheat = 0; cheat < 5; cheat++) {
                            // The mask 268435455 is 2^28 - 1, so only the last seven digits count.
                            // The buffer starts at -1, which leaves F nibbles in the low bits
                            // until seven digits have been entered. Every code is retested after
                            // each digit.
                            if ((cheatInput & CHEAT_MASKS[cheat]) == CHEAT_CODES[cheat]) {
                                if (cheat == 0) {
                                    money = 100000;
                                    statusDirty = true;
                                }
                                if (cheat == 1) {
                                    // Every troop of units 1 to 8 is set to a count of 100.
                                    short[] cheatUnits = {1, 2, 3, 4, 5, 6, 7, 8};
                                    for (int unitIndex = 0; unitIndex < cheatUnits.length; unitIndex++) {
                                        for (int troop = 0; troop < getTroopCount(cheatUnits[unitIndex]); troop++) {
                                            troopData[getTroopStart(cheatUnits[unitIndex]) + 2 * troop + 1] = 100;
                                        }
                                    }
                                }
                                if (cheat == 2) {
                                    cheatMode = true;
                                }
                                if (cheat == 3) {
                                    cheatMode = false;
                                }
                                if (cheat == 4) {
                                    // Offset 9 is the field getUnitPower reads.
                                    unitData[currentUnit * 13 + 9] = 120;
                                }
                            }
                        }
                    } else {
                        // Any key outside 48 to 63 clears the cheat buffer back to -1, so cheat
                        // digits must be entered with no other key in between.
                        cheatInput = -1;
                    }
                }
                int action = mapKeyToAction(keyCode);
                switch (action) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                        // The key-repeat timer restarts only in states 0 and 6. heldAction is set
                        // for any direction and cleared by keyReleased.
                        if (gameState == 0 || gameState == 6) {
                            keyRepeatTime = System.currentTimeMillis();
                            keyRepeatReady = true;
                        }
                        heldAction = action;
                        break;
                    case 8:
                        System.gc();
                        onFire();
                        break;
                    case 120:
                        System.gc();
                        onLeftSoftKey();
                        break;
                    case 121:
                        System.gc();
                        onRightSoftKey();
                        break;
                    default:
                        switch (gameState) {
                            case 0:
                                if (!dialogOpen && !messageShowing) {
                                    // 42 is the MIDP code for the star key and 35 for the pound
                                    // key.
                                    if (keyCode == 42) {
                                        short heroX = unitData[heroIndex * 13 + 6];
                                        short heroY = unitData[heroIndex * 13 + 7];
                                        // The grid has no bounds check: heroX and heroY must be
                                        // between 1 and 15, since tileMap is 17 by 17. Event 105
                                        // is queued only when progressFlags[1] is 1, while
                                        // starPressed is set either way.
                                        if (progressFlags[1] == 1 && (containsTile(tileMap[heroX][heroY], NEARBY_TRIGGER_TILES)
                                                || containsTile(tileMap[heroX - 1][heroY], NEARBY_TRIGGER_TILES)
                                                || containsTile(tileMap[heroX - 1][heroY + 1], NEARBY_TRIGGER_TILES)
                                                || containsTile(tileMap[heroX][heroY - 1], NEARBY_TRIGGER_TILES)
                                                || containsTile(tileMap[heroX][heroY + 1], NEARBY_TRIGGER_TILES)
                                                || containsTile(tileMap[heroX + 1][heroY - 1], NEARBY_TRIGGER_TILES)
                                                || containsTile(tileMap[heroX + 1][heroY], NEARBY_TRIGGER_TILES)
                                                || containsTile(tileMap[heroX + 1][heroY + 1], NEARBY_TRIGGER_TILES))) {
                                            pendingEvent = 105;
                                        }
                                        starPressed = true;
                                    }
                                    if (keyCode == 35) {
                                        // The cursor's pixel position is divided by the tile size
                                        // and the scroll offset is added. With scrollColumn 3,
                                        // cursorX 40 and tileWidth 8, the column is 8.
                                        short unit = findUnitAt((short) (scrollColumn + cursorX / tileWidth),
                                                (short) (scrollRow + cursorY / tileHeight));
                                        if (unit != 100) {
                                            short troops = getTotalTroops(unit);
                                            // A unit with zero troops in total gets no message.
                                            if (troops == 0) {
                                                return;
                                            }
                                            // Totals below 20 show message 294, totals from 20 to
                                            // 49 show 295, and 50 or more show 296.
                                            showMessage(troops < 20 ? (short) 294 : troops < 50 ? (short) 295 : (short) 296,
                                                    (short) 0, true);
                                        }
                                    }
                                    return;
                                }
                                return;
                            case 6:
                                // 48 is the MIDP code for the 0 key.
                                if (keyCode == 48) {
                                    selectedStock = findStockAt(-1, scrollColumn, scrollRow);
                                    if (selectedStock == 100) {
                                        return;
                                    }
                                    // Byte 2 of an item record is its pack size, and the stock
                                    // amount is rounded up to whole packs. An amount of 25 with
                                    // pack size 10 gives 3. A pack size of 0 would throw
                                    // ArithmeticException.
                                    byte packSize = itemData[stockData[selectedStock * 2] * itemRecordSize + 2];
                                    if (selectedStock != 100) {
                                        openTradeDialog(stockData[selectedStock * 2],
                                                (short) ((stockData[selectedStock * 2 + 1] + packSize - 1) / packSize),
                                                tradeMode, tradeSide, tradeStep);
                                        // The current state is stored before pendingState switches
                                        // to 16.
                                        returnState = gameState;
                                        pendingState = 16;
                                    }
                                }
                                return;
                            default:
                                return;
                        }
                }
                return;
            }
            return;
        }
    }

    protected void keyReleased(int keyCode) {
        heldAction = 0;
    }

    protected final void paint(Graphics graphics) {
        // idleStatus becomes -1 once 10 seconds pass since lastActivityTime. It is not reset here.
        if (System.currentTimeMillis() - lastActivityTime > 10000L) {
            idleStatus = -1;
        }
        // Update and render are guarded separately, so a failed update still lets the frame
        // render. Exceptions are printed and then dropped.
        try {
            update();
        } catch (Exception e) {
            System.out.println("-= UpDate =-");
            e.printStackTrace();
        }
        try {
            // The draw helpers narrow the clip with clipRect, so it is reset to the full 176 by
            // 208 screen before each render.
            graphics.setClip(0, 0, 176, 208);
            render(graphics);
        } catch (Exception e) {
            System.out.println("-= Render =-");
        }
    }

    public static final void releaseImage(int imageId) {
        // Only the reference is dropped. getImage reloads the image from its resource on the next
        // use.
        images[imageId] = null;
        System.gc();
    }

    public static final void loadImage(int imageId) {
        try {
            // Images load from /<id>.png. A failed load is ignored and leaves the slot null, so
            // getImage then returns null.
            images[imageId] = Image.createImage(new StringBuffer().append("/").append(imageId).append(".png").toString());
        } catch (Exception e) {}
    }

    // loads the image on first use
    public static final Image getImage(int imageId) {
        if (images[imageId] == null) {
            loadImage(imageId);
        }
        return images[imageId];
    }

    public static final void drawImageAnchored(Graphics graphics, int imageId, int x, int y, int anchor, int[] clip) {
        Image image = getImage(imageId);
        applyClip(graphics, clip);
        int width = image.getWidth();
        int height = image.getHeight();
        int left = x + anchorOffsetX(width, anchor);
        int top = y + anchorOffsetY(height, anchor);
        // clipRect intersects the image bounds with the clip set by applyClip, so the image draws
        // only where both overlap.
        graphics.clipRect(left, top, width, height);
        if ((graphics.getClipWidth() | graphics.getClipHeight()) > 0) {
            graphics.drawImage(image, left, top, 0);
        }
    }

    public static final short getSpriteHeight(int sprite) {
        // spriteRects holds four shorts per sprite: srcX, srcY, width, height.
        return spriteRects[(sprite << 2) + 3];
    }

    public static final void drawSprite(Graphics graphics, int sprite, int x, int y, int anchor, int[] clip) {
        if (sprite == -1) {
            return;
        }
        Image image = getImage(spriteImages[sprite]);
        int rect = sprite << 2;
        drawImageRegion(graphics, image, spriteRects[rect + 0], spriteRects[rect + 1], spriteRects[rect + 2],
                spriteRects[rect + 3], x, y, anchor, clip);
    }

    public static final void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
            int x, int y, int anchor, int[] clip) {
        int left = x + anchorOffsetX(width, anchor);
        int top = y + anchorOffsetY(height, anchor);
        if (clipToRect(graphics, clip, left, top, width, height)
                && (graphics.getClipWidth() | graphics.getClipHeight()) > 0) {
            // The whole image is drawn, shifted by -srcX and -srcY. The clip set by clipToRect
            // limits the output to the target rectangle, so only the source region appears.
            graphics.drawImage(image, left - srcX, top - srcY, 0);
        }
    }

    // reads sprite rectangles and animation frames from chars.img
    public static final void loadSpriteData() {
        try {
            DataInputStream stream = openResource("chars.img");
            short spriteCount = stream.readShort();
            int maxImage = 0;
            spriteImages = new short[spriteCount];
            spriteRects = new short[spriteCount << 2];
            for (int sprite = 0; sprite < spriteCount; sprite++) {
                // Layout per sprite in chars.img: one byte for the image id, then four shorts for
                // srcX, srcY, width and height.
                spriteImages[sprite] = (short) stream.readByte();
                maxImage = Math.max(maxImage, spriteImages[sprite]);
                spriteRects[(sprite << 2) + 0] = stream.readShort();
                spriteRects[(sprite << 2) + 1] = stream.readShort();
                spriteRects[(sprite << 2) + 2] = stream.readShort();
                spriteRects[(sprite << 2) + 3] = stream.readShort();
            }
            short frameCount = stream.readShort();
            frameStarts = new short[frameCount];
            for (int frame = 0; frame < frameCount; frame++) {
                frameStarts[frame] = stream.readShort();
            }
            short partCount = stream.readShort();
            // Parts use a stride of four shorts holding sprite, dx and dy. The fourth slot is
            // never read from the file.
            frameParts = new short[partCount << 2];
            for (int part = 0; part < partCount; part++) {
                frameParts[(part << 2) + 0] = stream.readShort();
                frameParts[(part << 2) + 1] = stream.readShort();
                frameParts[(part << 2) + 2] = stream.readShort();
            }
            for (int frame = 0; frame < frameStarts.length; frame++) {
                int unusedCount = 0;
                int minX = 0;
                int minY = 0;
                int maxX = 0;
                int maxY = 0;
                short sprite;
                // A part whose sprite index is negative ends a frame's part list, so each frame's
                // list in chars.img must end with one.
                for (int part = frameStarts[frame]; (sprite = frameParts[(part << 2) + 0]) >= 0; part++) {
                    int rect = sprite << 2;
                    minX = Math.min(minX, frameParts[(part << 2) + 1]);
                    minY = Math.min(minY, frameParts[(part << 2) + 2]);
                    maxX = Math.max(maxX, frameParts[(part << 2) + 1] + spriteRects[rect + 2]);
                    maxY = Math.max(maxY, frameParts[(part << 2) + 2] + spriteRects[rect + 3]);
                }
            }
        } catch (Exception e) {}
    }

    // draws all parts of an animation frame; flip == 1 mirrors it horizontally
    public static final void drawFrame(Graphics graphics, int frame, int x, int y, int flip, int[] clip) {
        if (frame == -1) {
            return;
        }
        int frameIndex = frame;
        if (frameIndex == -1) {
            return;
        }
        int unusedCount = 0;
        short sprite;
        for (int part = frameStarts[frameIndex]; (sprite = frameParts[(part << 2) + 0]) >= 0; part++) {
            int rect = sprite << 2;
            short imageId = spriteImages[sprite];
            Image image = getImage(imageId);
            short width = spriteRects[rect + 2];
            short height = spriteRects[rect + 3];
            // When flipped, each part is mirrored about x. With dx 4, width 10 and x 50, the
            // unflipped part spans 54 to 64. baseX becomes 36, and baseX + dx = 40 is added below,
            // giving 40 - spriteRects[rect + 0] + dx.
            int baseX = flip == 1 ? x - (width + (frameParts[(part << 2) + 1] << 1)) : x;
            int baseY = y;
            int drawX = flip == 1
                    ? baseX - (getImage(imageId).getWidth() - spriteRects[rect + 0] - width) + anchorOffsetX(width, 0)
                    : baseX - spriteRects[rect + 0] + anchorOffsetX(width, 0);
            int drawY = baseY - spriteRects[rect + 1] + anchorOffsetY(height, 0);
            if (clipToRect(graphics, clip, baseX + frameParts[(part << 2) + 1], baseY + frameParts[(part << 2) + 2], width,
                    Math.min(height, Math.max(-frameParts[(part << 2) + 2], 0)))
                    && (graphics.getClipWidth() | graphics.getClipHeight()) > 0) {
                if (flip == 1) {
                    // 8192 is DirectGraphics.FLIP_HORIZONTAL
                    DirectUtils.getDirectGraphics(graphics)
                            .drawImage(image, drawX + frameParts[(part << 2) + 1], drawY + frameParts[(part << 2) + 2], 0, 8192);
                } else {
                    graphics.drawImage(image, drawX + frameParts[(part << 2) + 1], drawY + frameParts[(part << 2) + 2], 0);
                }
            }
        }
    }

    // horizontal offset for an anchor: 1 centers, 8 aligns right
    public static final int anchorOffsetX(int size, int anchor) {
        if ((anchor & 1) == 1) {
            // An odd size rounds toward the left: a size of 9 gives -4. Any anchor without bit 1
            // or bit 8 aligns left.
            return -(size >>> 1);
        }
        if ((anchor & 8) == 8) {
            return -size;
        }
        return 0;
    }
}
