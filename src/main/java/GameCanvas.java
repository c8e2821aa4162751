/*
 * Runs the whole game on one full-screen canvas whose state lives entirely in static fields. Keys
 * arrive through keyPressed and keyReleased. A thread started by runTask calls repaint in a loop,
 * and each paint runs update (game logic) and then drawState for the current screen. A screen
 * change is requested by writing a screen number to pendingState, or a map number to nextArea.
 * init applies the request on the next update: it saves the old screen's cursor, loads the new
 * screen's layout map, runs that screen's setup and then sets screenState. Map-script commands
 * queued in pendingEvent are run by processScriptCommand, which edits the shared unit, troop and
 * quest tables. Resources are read from the jar with DataInputStream, and settings and saved games
 * are kept in the record stores SETT and GAME.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The class contains methods for drawing, animating and rendering the screens
 * of the game.
 *
 * All state is static. Unit data lives in parallel arrays indexed by unit: battleUnits and
 * battlePositions in pairs, plus removalFlags and unitStates.
 *
 * Screen state logic, where each screen number in screenState maps input to a next screen number
 * stored in pendingState.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * The one canvas object. runTask passes it to every new Thread, so run executes on this object
     * and both task loops synchronize on it, which keeps a loading step and a frame from running
     * at the same time.
     */
    public static final GameCanvas instance = new GameCanvas();
    // Set while the current screen still needs its one-time setup; cleared once that setup has run.
    public static boolean repaintAll = true;
    public static boolean actionReady2 = true;
    /**
     * Set by option 5 of the in-map menu (screen 15). While it is set, paintScreen draws only the
     * overview of visited maps, once per repaintAll, and the next key press on the map clears it
     * and releases image 4.
     */
    public static boolean paused = false;
    /**
     * Cheat entries 2 and 3 turn this on and off. While it is set, buildPassability in mode 0
     * treats kind-5 terrain as free, while battle passability (mode 6) still blocks it.
     */
    public static boolean debugMode = false;
    public static boolean historyUpdated = false;
    /**
     * A static instance of {@link Random} used for generating random number in
     * the game.
     */
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Ranges from 0 to 2. It is cycled by settings hotspots 2 and 3 and stored in the SETT record.
     * A new game starts with 6000, 3000 or 1500 gold for 0, 1 or 2, and updateMenu shows label 238
     * + difficulty.
     */
    public static short difficulty = 1;
    /**
     * Ranges from 0 to 2 and is saved with the settings. Entering the map sets scrollStep to 4, 8
     * or 16 pixels per frame for speed 0, 1 or 2, which sets how fast the camera and walking units
     * move.
     */
    public static short speedLevel = 2;
    /**
     * 0 when no GAME record exists, 1 when one does, and 2 once the map has been entered.
     * updateState subtracts it from the title-menu index and drawMenu subtracts it from the label
     * ids, so the title menu's first items shift with it. loadStage picks layout i21, i20 or i1
     * for it.
     */
    public static short titleMenuMode = 0;
    /**
     * The current screen of the game.
     */
    public static short screenState = 200;
    /**
     * The screen to switch to, or 300 for none. keyPressed ignores keys while it is not 300. init
     * applies it on the next update, so a requested screen appears one frame later. Screen 200 is
     * the intro and 100 the one-frame map-loading title.
     */
    public static short pendingState = 300;
    /**
     * Map number to enter, or 300 for none. init turns a request into screen 100 with currentArea
     * set and the unit list rebuilt. The map screen itself follows one frame later, when drawTitle
     * requests screen 0.
     */
    public static short nextArea = 300;
    /**
     * Line starts from getWrappedLines or splitLines for the current text in textBytes, followed
     * by one end offset, so length - 1 is the number of lines.
     */
    public static short[] textLines = null;
    /**
     * Same layout as textLines, but the offsets index stringData, the buffer built by
     * composeDetail, by the quest list or by the battle report.
     */
    public static short[] stringLines = null;
    /**
     * Rows scrolled in the left and right lists of the trade screen. drawGrid also uses
     * topScrollPos for its single list.
     */
    public static int topScrollPos = 0;
    public static int bottomScrollPos = 0;
    /**
     * One-shot requests, set when UP is pressed on the top row or DOWN on the bottom row.
     * adjustScroll and drawGrid clear them after deciding whether the list can scroll.
     */
    public static boolean scrollUpPending = false;
    public static boolean scrollDownPending = false;
    public static boolean loading = false;
    public static boolean gameOver = false;
    /**
     * Index of the unit whose turn it is. On the map it indexes activeIds and moves on through
     * advanceCommand. In battle, advanceEntity sets it to activeSlot or targetSlot, whichever side
     * the acting unit belongs to.
     */
    private static short currentSlot = 0;
    /**
     * Pixel position of the walking map unit. updateUnit steps it toward the next path cell and
     * writes the cell back into the unit record when the walk ends.
     */
    private static short playerX = 0;
    private static short playerY = 0;
    /**
     * (x, y) byte pairs from findPath, starting with the first step and ending on the destination
     * cell. pathStep walks it two bytes at a time, and null means no path is planned.
     */
    private static byte[] pathData = null;
    /**
     * Index into battleUnits and battlePositions of the battle unit whose turn it is.
     * advanceEntity moves it on to the next living unit.
     */
    private static short currentIndex = 0;
    /**
     * 100 is the same no-unit value that findUnitAt returns.
     *
     * 100 means no unit.
     */
    // 100 means no target
    private static short targetUnit = 100;
    /**
     * Index of the last unit that struck through applyDamage. updateLevel makes the struck unit
     * hit back at it once the target's hit animation has finished.
     */
    private static short attackerUnit = 100;
    /**
     * A ranged shot is being animated. paintGame moves the projectile's clip window two steps per
     * frame and applies scripted damage when animStep passes cellWidth.
     */
    private static boolean attacking = false;
    /**
     * An item effect is playing on the battle field. While it is set, the map and battle screens
     * drop key presses, and paintGame clears it once the effect animation has played through once.
     */
    private static boolean blocked = false;
    /**
     * Set when an item is used from the battle item menu. The next FIRE on the battle screen
     * starts its effect at the cursor cell and clears this flag.
     */
    private static boolean itemUsePending = false;
    /**
     * Id of the item being used in battle. 18 marks the cursor cell as blocked, 19 and 20 restore
     * the amount of a unit on the player's side, and 2, 12, 13, 14, 21 and 22 take a fixed amount
     * from an enemy unit.
     */
    private static short actionId = 0;
    /**
     * Camera offsets saved when leaving the map, restored when returning to it with a saved
     * cursor.
     */
    private static int savedCameraX = 0;
    private static int savedCameraY = 0;
    private static int scrollSpeed = 0;
    /**
     * Camera scroll in pixels from the map's top-left corner. moveViewport keeps it between 0 and
     * maxOffsetX or maxOffsetY.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Pixels moved per frame by updateScroll and approach. The map sets it from speedLevel and the
     * battle screen sets 4. It must divide the tile size, so walkers land exactly on cell corners.
     */
    public static int scrollStep = 8;
    /**
     * The camera's top-left cell at the previous frame. updateViewport compares it with the
     * current cell to find which ring column or row must be refilled.
     */
    private static int lastCol;
    private static int lastRow;
    /**
     * Ring slot of frameImage that currently holds the leftmost visible map column (headCol) and
     * the topmost visible map row (headRow).
     */
    private static int headCol;
    private static int headRow;
    /**
     * Largest camera offsets, set by loadMap from the map's pixel size minus the visible area.
     */
    private static int maxOffsetX = 0;
    private static int maxOffsetY = 0;
    /**
     * Map cursor, scroll and board offsets remembered by init when leaving screen 0, so the map
     * comes back where it was.
     */
    private static int savedCol;
    private static int savedRow;
    private static int savedVerticalOffset;
    private static int savedBoardOffsetY = 0;
    /**
     * Battle cursor saved when leaving screen 6. (0, 0) means nothing was saved, and screen 6 then
     * puts the cursor on the acting unit.
     */
    private static int savedBattleCol;
    private static int savedBattleRow = 0;
    /**
     * Columns and rows of the tile sheet in use, recomputed by loadMap from the sheet's size. Tile
     * ids below frameCount are cut from this grid.
     */
    public static int frameCols = 6;
    public static int frameRows = 7;
    /**
     * Static fields initialise in source order, so these derived values must stay below the fields
     * they read. Moved above them, they would read 0. frameCount is 6 * 7 = 42, and later changes
     * to the inputs do not update it.
     *
     * The class-qualified names let these read statics declared later in the class. Unless such a
     * field is a compile-time constant, it still holds its default 0 at this point.
     */
    public static int frameCount = frameCols * frameRows;
    /**
     * Small tile size. loadTileSet(0) replaces it with the value from 0.tst during loading, and
     * tileOffsetX and tileOffsetY compare against it to pick the small extra-tile tables.
     */
    public static int baseTileWidth = 8;
    public static int baseTileHeight = 8;
    /**
     * Large tile width (blockSize) and height (gridSize), replaced by loadTileSet(1). The map and
     * battle screens use them as their cell size.
     */
    public static int blockSize = 16;
    public static int gridSize = 16;
    /**
     * The size of each cell, in pixels.
     *
     * These are computed once at class load from baseTileWidth and baseTileHeight. Assigning baseTileWidth later
     * does not update them.
     *
     * These are copied from baseTileWidth and baseTileHeight once, at class initialisation, so later
     * changes to baseTileWidth or baseTileHeight do not reach them.
     */
    public static int cellWidth = baseTileWidth;
    public static int cellHeight = baseTileHeight;
    /**
     * Pixel y at which the map frame is drawn, below the header. init resets it for each screen:
     * gridSize on the map, baseTileHeight in battle, and a centred or bottom-anchored value on
     * message and menu screens.
     */
    public static int verticalOffset = baseTileWidth * 2;
    /**
     * With baseTileWidth 8, panelX is 176 - 64 = 112.
     *
     * The width of the board before the scroll bar.
     *
     * 176 - 8*8 = 112 px with the initial box size.
     *
     * With baseTileWidth 8 this is 176 - 64 = 112.
     */
    public static int panelX = 176 - baseTileWidth * 8;
    /**
     * Vertical offset added to the scroll bar's position.
     */
    public static int boardOffsetY = verticalOffset;
    /**
     * Sheet offsets of tile ids at or above frameCount, indexed by id - frameCount. The small
     * tables serve image 4 and the large ones image 5; all are read by loadTileSet.
     */
    public static byte[] smallTileOffsetX = null;
    public static byte[] largeTileOffsetX = null;
    public static byte[] smallTileOffsetY = null;
    public static short[] largeTileOffsetY = null;
    /**
     * 175 / 8 + 3 gives 24 columns. Rows are (208 - 16 - 1) / 8 + 3, giving 26. If moved above
     * cellWidth, this would divide by zero.
     *
     * 175 / 8 + 3 = 24 columns and (208 - 16 - 1) / 8 + 3 = 26 rows with the initial cell size;
     * two margin cells beyond the screen.
     *
     * This is sized from the initial 8-pixel cells: 175/8 + 3 = 24 columns, and 191/8 + 3 = 26
     * rows.
     *
     * With cellWidth 8 this gives 175 / 8 + 3 = 24 columns.
     */
    private static int visibleCols = 175 / cellWidth + 3;
    private static int visibleRows = (208 - gridSize - 1) / cellHeight + 3;
    /**
     * For each ring slot of frameImage, the map column (colCache) or map row (rowCache) currently
     * drawn there.
     */
    private static int[] colCache = new int[visibleCols];
    private static int[] rowCache = new int[visibleRows];
    /**
     * Current map number. updateUnit treats the maps as a grid four wide: leaving west or east
     * changes it by -1 or +1, north or south by -4 or +4. Maps below 16 are recorded in
     * visitedMaps.
     */
    public static short currentArea = 12;
    /**
     * Valid cell indices run from 0 to 16 in each direction.
     *
     * Indexed [x][y] on a 17 by 17 map.
     */
    public static byte[][] mapGrid = new byte[17][17];
    /**
     * topBand, bgBand and bottomBand are small-tile layouts for the map header, the battle header
     * and the bottom bar. They are read from m3, m1 and m2 during loading and drawn with
     * drawMapArea.
     */
    public static byte[][] topBand = new byte[2][16];
    public static byte[][] bgBand = new byte[1][16];
    public static byte[][] bottomBand = new byte[1][16];
    /**
     * Passability grid for the current map. buildPassability fills it with 0 and 100,
     * fillDistances overwrites it in place with step counts, and computeReach leaves 100 only on
     * reachable cells.
     */
    public static byte[][] distanceGrid = new byte[17][17];
    public static short mapWidth = 0;
    public static short mapHeight = 0;
    /**
     * Image slot of the tile sheet used by the current layout: 5 for the large tiles of screens 0
     * and 6, otherwise 4.
     */
    private static short tileImageId = 0;
    /**
     * Off-screen image of imageWidth by imageHeight pixels. On the map and battle screens it is a
     * ring buffer of tiles filled by redrawViewport and updateViewport. Other screens draw their
     * layout, and some labels, into it once and then copy it to the screen.
     */
    public static Image frameImage;
    public static Graphics frameGraphics;
    /**
     * Region records of four bytes (left, top, right, bottom, in cells) found by scanMapRegions in
     * the current layout. They are replaced on every layout load and set to null when the map is
     * entered.
     */
    private static byte[] mapRects = new byte[0];
    private static byte[] menuLayout = new byte[0];
    private static byte[] slotRects = new byte[0];
    private static byte[] scrollTable = new byte[0];
    private static byte[] hotspots = new byte[0];
    /**
     * Paging request for scrolled text: UP pages up, DOWN pages down.
     */
    private static int pendingKey = 0;
    /**
     * drawTitle uses these to time its single frame: the first call stamps fadeStartTime, and once
     * more than 1 ms has passed it requests the map.
     */
    private static boolean firstRun = true;
    private static long fadeStartTime = 0L;
    /**
     * Start time of the current intro image, reset each time drawIntro redraws.
     */
    public static long screenStartTime = 0L;
    /**
     * A map or battle unit is walking its pathData. Input, camera, drawing and footstep code all
     * test it.
     */
    public static boolean moving = false;
    public static boolean hasTarget = false;
    public static boolean listOpen = false;
    /**
     * The map camera is still catching up with the player. updateScroll clears it once a frame
     * passes without scrolling, and then puts the cursor on the current unit.
     */
    public static boolean cameraFollow = false;
    /**
     * Asks drawTileMap to rebuild distanceGrid on the next idle map frame. This is needed because
     * the flood in findPath overwrites that grid in place.
     */
    public static boolean passabilityDirty = false;
    /**
     * Money, saved as a short. Quests, battles, turns and trades change it. Taking from the
     * right-hand trade list needs unitPrice times the amount to fit within it.
     */
    public static int gold = 1000;
    /**
     * Player level, starting at 1. It rises when score passes levelUpScore, which then doubles
     * (250, 500, 1000, ...). Level 1 battles open with the other side, level 2 picks at random,
     * and level 3 and up open with the player's side.
     */
    public static byte level = 1;
    public static int score = 0;
    public static int levelUpScore = 250;
    /**
     * Unit slot of the player's side in the current meeting or battle; targetSlot is the other
     * side. activeActorIndex and otherIndex are their positions in actorIds.
     */
    public static short activeSlot = 0;
    public static short activeActorIndex = 0;
    public static short targetSlot = 1;
    public static short otherIndex = 1;
    /**
     * Index into scriptOffsets of the map-script command to run on the next update, or -1. A
     * meeting loads it from the met unit's field 11, and quest commands can queue a follow-up.
     */
    public static short pendingEvent = -1;
    /* -- map -- */
    public static byte[] actorIds;
    public static byte[] activeIds;
    /**
     * scriptOffsets[e] is the offset in scriptData of command e, which is an opcode byte followed
     * by its operands.
     */
    public static short[] scriptOffsets;
    public static byte[] scriptData;
    // 13 shorts per character record
    public static short[] unitData;
    /**
     * (id, amount) byte pairs for the three areas of every slot, stored slot by slot with each
     * slot's areas in order. Any insertion or removal must be followed by shiftSlotOffsets, so the
     * start fields in unitData stay correct.
     */
    public static byte[] troopData;
    /**
     * Animation records read by the seven-argument drawFrame: frameOffsets[i] is the offset of
     * record i in frameData.
     */
    public static byte[] frameData;
    public static short[] frameOffsets;
    /**
     * Per-entry animation or highlight state. For animations, the low three bits hold the layer
     * and the upper bits the tick. Lists also use it to mark the highlighted entry with 1. It is
     * reallocated for each screen.
     */
    public static byte[] unitStates;
    public static byte recordSize = 9;
    // unit type data
    public static byte[] unitTypes;
    /**
     * commandTable records are commandStride bytes long: 0 the animation, 1 the name text, 2 the
     * help text and 3 the price.
     */
    public static byte commandStride = 4;
    public static byte[] commandTable;
    /**
     * Quest state for each quest number minus one: 0 not started, 1 in progress, 2 finished. A new
     * game reallocates it with 12 entries.
     */
    public static byte[] progressFlags = new byte[11];
    /**
     * One byte per map below 16, set to 1 when that map is entered. The paused overview draws only
     * visited maps.
     */
    public static byte[] visitedMaps = new byte[16];
    /**
     * Battle unit indices in drawing order. sortRanksByKey sorts them by row, so lower units are
     * drawn over higher ones.
     */
    public static byte[] unitOrder;
    /**
     * Set to -1 once a unit's death animation (layer 4) has finished on the battle screen.
     * drawEntities skips such units, and updateLevel waits for it before ending a battle.
     */
    public static byte[] removalFlags;
    /**
     * Two shorts per battle unit: type id and current amount. The first getTroopCount(activeSlot)
     * units are the player's side.
     */
    public static short[] battleUnits;
    /**
     * Two bytes per battle unit: column and row on the battle field.
     */
    public static byte[] battlePositions;
    /**
     * Cell blocked by item 18, or null. fillDistances writes 0 into it, so no path crosses it.
     */
    public static byte[] blockedCell;
    /**
     * menuSelection is the highlighted entry of the current menu layout. markerX and markerY are
     * the cell where drawCursorMarker draws the cursor sprite.
     */
    public static int menuSelection = 0;
    public static int markerX = 0;
    public static int markerY = 0;
    /**
     * Cursor cell, relative to the camera on the map and absolute on the battle field.
     */
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    /**
     * Bounds arrays hold the left, top, right and bottom edges. applyClip turns them into a width
     * of clip[2] - clip[0] and a height of clip[3] - clip[1], and intersect and isOutside compare
     * edges the same way.
     */
    public static final int[] defaultBounds = {0, 0, 176, 208};
    /**
     * Clip rectangles are x, y, width, height. With baseTileHeight 8, this one is {0, 18, 176,
     * 192}.
     *
     * Map scenes skip a top strip of baseTileHeight*2 + 2 = 18 px, leaving 176 x 190.
     */
    public static final int[] drawAreaMap = {0, baseTileHeight * 2 + 2, 176, 208 - baseTileHeight * 2};
    /**
     * Clip below a header band baseTileHeight high, {0, 8, 176, 200} as left, top, right and
     * bottom.
     */
    public static final int[] CLIP_BELOW_BAR = {0, baseTileHeight, 176, 208 - baseTileHeight};
    /**
     * {0, 0, 192, 208} with the initial blockSize of 16, so this clip reaches one large tile past
     * the right edge of the screen.
     */
    public static final int[] boundsRect = {0, 0, 176 + blockSize, 208};
    /**
     * Built once from baseTileHeight 8: {0, 14, 176, 192}.
     */
    public static final int[] CLIP_CONTENT = {0, baseTileHeight * 2 - 2, 176, 208 - baseTileHeight * 2};
    /**
     * This starts as the same array object as defaultBounds.
     *
     * Refers to the defaultBounds array itself, not to a copy of it.
     *
     * Starts as the same array as defaultBounds, so a write through either one changes both.
     */
    public static int[] activeBounds = defaultBounds;
    /**
     * Layout file number for each screen number. loadStage loads "i" followed by this entry, so
     * screen 4 loads i9.tmp. Screens 0, 1 and 3 are partly handled by special names instead.
     */
    public static final byte[] mapFileIds = {0, 1, 6, 5, 9, 7, 17, 15, 4, 3, 2, 16, 4, 13, 11, 12, 10, 8, 6, 14, 14, 3, 18};
    /**
     * These evaluate to 24 * 8 = 192 and 26 * 8 = 208.
     *
     * These are fixed at class load, 24*8 = 192 by 26*8 = 208, and do not follow later changes to
     * visibleCols.
     */
    public static final int imageWidth = visibleCols * cellWidth;
    public static final int imageHeight = visibleRows * cellHeight;
    /**
     * Top-left corner codes of framed regions found by scanMapRegions. Entries 0 to 2 start
     * mapRects regions, 3, 4 and 7 start slotRects regions, and 5 and 6 start menuLayout regions.
     */
    private static final byte[] SPECIAL_TILES = {6, 18, 30, 20, 8, 69, 72, 78};
    /**
     * Bottom-left and bottom-right corner codes. From a corner, scanMapRegions walks down to a
     * tile in the first list and then right to a tile in the second.
     */
    private static final byte[] PAIRED_TILES_FIRST = {12, 14, 24, 26, 32, 34, 36, 70, 73, 79};
    private static final byte[] PAIRED_TILES_SECOND = {13, 15, 25, 27, 33, 35, 37, 71, 74, 80};
    /**
     * Codes 10 and 16 mark one-cell hotspots. Code 11 marks the top of a scroll track and code 29
     * its bottom; the first of each goes to scrollTable 0-1 and 2-3, and a second one to 4-5 and
     * 6-7.
     */
    private static final byte[] EXTRA_TILES_FIRST = {10, 16};
    private static final byte[] EXTRA_TILES_SECOND = {11, 29};
    /**
     * Terrain kind for each large-tile id, read by loadTileSet(1). 5 blocks movement, and 1 ends a
     * map walk one cell early with a random scene from 192 to 197.
     */
    private static byte[] terrainKinds = null;
    /**
     * Tile codes that findPath avoids stepping onto when it has a choice of neighbour.
     */
    private static final short[] avoidedTiles = {6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 168, 169, 170, 171, 172, 173, 181, 182};
    /**
     * Tile codes that count as being next to the hero when the star key ends a turn while quest 1
     * is in progress.
     */
    private static final short[] NEARBY_TRIGGER_TILES = {0, 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 100, 176, 177, 178, 179, 180, 188, 189, 190, 191};
    /**
     * Digit keys on the map are packed four bits each into cheatInput. Each entry is compared with
     * cheatInput masked by the matching CHEAT_MASKS entry, and a non-digit key resets the buffer
     * to -1.
     */
    private static final int[] cheatCodes = {59139641, 120751204, 3511862, 418649, 73892727};
    private static final int[] CHEAT_MASKS = {268435455, 268435455, 268435455, 268435455, 268435455};
    public static int cheatInput = -1;
    /**
     * Time and code of the last accepted key. A different key within 200 ms is ignored except on
     * screen 0. The start value -235 matches no real key, so the first press is never filtered.
     */
    public static long lastKeyTime = 0L;
    public static int lastKeyCode = -235;
    /**
     * Battle unit whose hit animation is playing, or -1. drawFrame clears it when that unit's
     * animation ends. While it is set, keys on screens 0 and 6 are ignored.
     */
    public static int activeEffect = -1;
    public static int effectFrame = 0;
    /**
     * Images loaded from /n.png by slot number. Slot 0 is the current font's glyph sheet, and
     * slots 4 and 5 hold the small and large tile sheets.
     */
    protected static Image[] images = new Image[13];
    /**
     * Sprite tables from chars.img. spriteImages gives each sprite's image slot, and spriteRects
     * four shorts per sprite: x, y, width and height within that image. frameStarts gives each
     * frame's first part, and frameParts four shorts per part (sprite, dx, dy, unused), with a
     * negative sprite ending the frame.
     */
    public static short[] spriteImages;
    public static short[] spriteRects;
    public static short[] frameStarts;
    public static short[] frameParts;
    /**
     * Right shift applied to a size for each alignment mode.
     */
    private static final int[] anchorShifts = {31, 1, 0};
    /**
     * Per-glyph x, y and width in the font image, followed by the font's height, space width and
     * letter spacing, all read by loadFont.
     */
    private static byte[] glyphX;
    private static byte[] glyphY;
    private static byte[] glyphWidths;
    private static byte fontHeight;
    private static byte spaceWidth;
    private static byte letterSpacing;
    // the font whose glyphs are loaded and whose image is in slot 0; -1 before the first
    private static int fontIndex = -1;
    /**
     * textOffsets[i] is where text i starts in textBytes, and textOffsets[i + 1] is where it ends.
     */
    private static short[] textOffsets;
    /* -- files -- */
    private static byte[] textBytes;
    /**
     * When a direction key was pressed on screens 0 and 6. Through keyRepeatReady, moveCursor lets
     * the first step through at once and later steps every 500 ms.
     */
    public static long keyRepeatTime = 0L;
    public static boolean keyRepeatReady = true;
    /**
     * Unit that was acting on the map before a battle; fleeing hands the turn back to it.
     */
    public static short prevSlot = 0;
    /* -- general variables -- */
    public static boolean sceneFromBytes = false;
    /**
     * Set when the player chooses to keep a bought stack apart on screen 22. The trade then
     * appends a new pair instead of merging.
     */
    public static boolean separateStacks = false;
    /**
     * Time of the last random tile change, and the random wait of up to 10 s before the next one.
     */
    public static long lastEventTime = 0L;
    public static long eventDelay = 0L;
    /**
     * Camera cell at the last full redraw, used to place randomly changed tiles in the ring.
     */
    public static int anchorCol = 0;
    public static int anchorRow = 0;
    /**
     * Camera offsets before this frame's scroll, which updateScroll uses to see whether the camera
     * moved.
     */
    public static int oldX = 0;
    public static int oldY = 0;
    public static int prevCursorCol = 0;
    public static int prevCursorRow = 0;
    /**
     * Byte index of the next (x, y) pair in pathData, advanced by 2 each time a cell is reached.
     */
    public static int pathStep = 0;
    /**
     * Asks paintScreen to redraw the counter of remaining moves.
     */
    public static boolean dirtyFlag = false;
    /**
     * Battle multipliers. setupBattle resets them to 1 and doubles them for each matching id in
     * slot 0's area 1. Only the player's side uses them.
     */
    public static byte attackBonus = 1;
    public static byte skillBonus = 1;
    public static byte defenseBonus = 1;
    /**
     * Pixel position of the acting battle unit, moved by approach while it walks.
     */
    public static short unitPixelX = 0;
    public static short unitPixelY = 0;
    /**
     * Image shown by the intro: 1, then 12, then 2 while loading runs.
     */
    public static short introState = 1;
    /**
     * Title-menu selection restored when returning to screen 1.
     */
    public static int savedMenuSelection = 0;
    /**
     * Scratch flag used by updateLevel. drawEntities draws nothing while it is set.
     */
    public static boolean sideDefeated = false;
    public static int scriptIndex = 0;
    public static boolean titleMusicPending = false;
    /**
     * First visible line of the scrolling text on the current screen, as returned by
     * drawScrollText.
     */
    public static short cursorPos = 0;
    /**
     * Highlighted setting on screen 10: 0 and 1 toggle sound, 2 and 3 lower and raise difficulty,
     * 4 and 5 lower and raise speed.
     */
    public static int hotspotIndex = 0;
    /**
     * Set when a setting changes, so that updateMenu redraws that setting's label.
     */
    public static boolean toggleOptionDirty = false;
    public static boolean levelOptionDirty = false;
    public static boolean speedOptionDirty = false;
    public static boolean aiRangedAttack = false;
    /**
     * Player name as glyph bytes, at most 6. It is typed on screen 12 and saved with the game.
     */
    public static byte[] inputText = null;
    /**
     * Character-grid cursor on screen 12 (selCol, selRow) and its previous cell, whose frame
     * drawSelectionCursor repaints in the background colour.
     */
    public static int prevCol = 0;
    public static int prevRow = 0;
    public static int selCol = 0;
    public static int selRow = 0;
    /**
     * Frame counter for the name caret: white while below 5, background colour from 5, and reset
     * after 10.
     */
    public static int blinkTimer = 0;
    public static boolean mapDirty = false;
    /**
     * Set by a new game, so that the first map frame shows scene 198.
     */
    public static boolean introScenePending = false;
    /**
     * While false, drawCell marks the border cells of the map with sprite 36. paintScreen sets it
     * while drawing the header bands.
     */
    public static boolean edgeHintShown = false;
    /**
     * End-of-turn request from the star key or the in-map menu. paintScreen performs the turn
     * change.
     */
    public static boolean finished = false;
    /**
     * turnCount counts ended turns. eventTurn is the turn at which quest 5 started, or -1.
     */
    public static int turnCount = 0;
    public static int eventTurn = -1;
    /**
     * Frame counter for item effects and ranged shots in battle.
     */
    public static int animStep = 0;
    /**
     * Set by quest events that start a battle. The battle cannot be fled while it is set.
     */
    public static boolean forcedBattle = false;
    /**
     * Shows sprite 120 on blockedCell once the effect that placed it has played.
     */
    public static boolean markerVisible = false;
    /**
     * Notice screen (14) state. noticeTextId is the main text. noticeDetail holds the page records
     * built by script command 7, and pageTextIndex the event each page queues. noticeCursor is the
     * first main-text line shown and noticePage the chosen page.
     */
    public static short noticeTextId = -1;
    public static short[] noticeDetail = null;
    public static short[] pageTextIndex = null;
    public static short noticeCursor = 0;
    public static short noticePage = 0;
    /**
     * 0 while the main notice text is paged with FIRE, and 1 once a page can be chosen.
     */
    public static int scrollMode = 0;
    /**
     * Redraw requests for the notice text area and the page area.
     */
    public static boolean listDirty = false;
    public static boolean pageDirty = false;
    /**
     * Trade grid sizes. recordCount is half the slotRects regions, because each row has three
     * slots per side, and itemsPerPage is the number of columns per side.
     */
    public static int recordCount = 6;
    public static int itemsPerPage = 3;
    /**
     * Trade cursor. Columns 0 to itemsPerPage - 1 are the left list and the rest are the right
     * list.
     */
    public static int gridCursorCol = 0;
    public static int gridCursorRow = 0;
    /**
     * 0 while the cursor is in the left list and 1 in the right. listChanged asks for the soft-key
     * labels to be redrawn.
     */
    public static int activeList = 0;
    public static boolean listChanged = false;
    /**
     * Rows visible per list. leftPageCount and rightPageCount are the row counts of the two lists,
     * and a scroll bar is shown when one exceeds pageSize.
     */
    public static int pageSize = 3;
    public static int leftPageCount = 0;
    public static int rightPageCount = 0;
    /**
     * Copies of the two sides' area actionKind being traded, as (id, amount) pairs. advanceState
     * writes them back into troopData.
     */
    public static byte[] firstTeam;
    public static byte[] secondTeam;
    /**
     * Area being traded. 0 uses unitTypes records, any other value uses commandTable records.
     */
    public static short actionKind;
    /**
     * sideIndex 0 sells from firstTeam and 1 buys from secondTeam. unitCursor is the pair index,
     * and optionCursor is the raise or lower choice on screen 5.
     */
    public static byte sideIndex = 0;
    public static byte unitCursor = 0;
    public static byte optionCursor = 0;
    /**
     * Amount chosen on screen 5, its unit price and their product.
     */
    public static byte tradeAmount = 0;
    public static short unitPrice = 0;
    public static short totalPrice = 0;
    /**
     * Pair shown in the trade detail panel, or -1 to force a redraw.
     */
    public static int lastDetailIndex = -1;
    /**
     * drawGrid state: regions in use, columns per row and the cursor cell.
     */
    public static byte regionCount = 0;
    public static byte slotColumns = 0;
    public static byte slotCol = 0;
    public static byte slotRow = 0;
    /**
     * Screen that the item list (18) returns to: 0 for the map menu, 6 for battle.
     */
    public static byte detailReturnState = 0;
    public static byte effectColor = 0;
    /**
     * Detail screen (16) contents. entryIndex is the entry's byte offset in troopData or its
     * battle index. The other fields are the frame, the amount, the name text and whether the
     * frame animates.
     */
    public static short entryIndex;
    public static short detailFrame;
    public static short detailAmount;
    public static short detailNameId;
    public static boolean detailFlag;
    /**
     * Screen that the detail, message and confirm screens return to.
     */
    public static short returnState;
    private static byte[] stringData;
    private static short helpTextId;
    /**
     * Set by handleState when the selected list entry exists, so updateState opens the confirm
     * menu only then.
     */
    public static boolean actionReady = false;
    /**
     * Smallest amount already held of the chosen type in firstTeam, or 0 when there is none. A
     * purchase is capped so that this plus the bought amount stays at most 120.
     */
    public static short maxAmount = 0;
    /**
     * Battle unit that last acted, and when it did. paint clears lastActedUnit after 10 s, so the
     * same unit can be ordered again.
     */
    public static int lastActedUnit = 0;
    public static long attackStart = 0L;
    // pairs of (key code, game action) for two keypad layouts
    // Pairs of key code and mapped value; row 0 holds navigation keys, row 1 digit keys
    private static final byte[][] KEY_MAPPINGS = {{-3, 2, -4, 5, -1, 1, -2, 6, -6, 120, -7, 121, -5, 8}, {51, 2, 56, 5, 50, 1, 55, 1, 52, 6, 57, 6, 53, 8}};
    /**
     * Task id handed from runTask to the new thread. The thread resets it to 0 to tell runTask
     * that the id has been read.
     */
    private static int pendingTask = 0;
    /**
     * While set, task -2 performs one more loading step per pass, and drawIntro shows the progress
     * bar at 12 pixels per step.
     */
    public static boolean loadingActive = false;
    public static int loadStep = -1;
    /**
     * Time of the last footstep sound. update plays sound 4 every 800 ms while a unit walks.
     */
    public static long footstepTime = 0L;
    /**
     * The eleven sound clips loaded at loading step 12.
     */
    public static GameUtil[] gameSound = null;

    // each unit occupies 13 shorts in unitData
    public static final short getTroopStart(short unit) {
        // Area 0's byte offset in troopData, which is field 0 of the record.
        return unitData[13 * unit];
    }

    public static final short getTroopCount(short unit) {
        return unitData[13 * unit + 1];
    }

    /**
     * Adds the amounts of all area-0 pairs; for example, pairs (3, 10) and (5, 4) give 14.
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
        // Slots holding -1 in actorIds are skipped. If two units share a cell, the one earlier in
        // actorIds is returned.
        for (short index = 0; index <= actorIds.length - 1; index++) {
            short unit = actorIds[index];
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

    /**
     * Turns a key into screen input. Keys are dropped while a screen or map change is pending.
     * Directions only set pendingKey, for the current screen's update or draw code to use. FIRE
     * and the two soft keys call handleState, updateState and advanceState, and the star, pound
     * and zero keys are shortcuts on the map and battle screens.
     */
    public final void keyPressed(int keyCode) {
        // Keys are handled only while both pendingState and nextArea hold 300.
        if (pendingState == 300 && nextArea == 300) {
            // ignore a different key pressed too soon after the previous one
            if (lastKeyCode != keyCode && screenState != 0 && System.currentTimeMillis() - lastKeyTime < 200L) {
                return;
            }
            // By operator precedence this reads (idle and no effect) or (a screen other than 0 and
            // 6). The map and battle screens drop keys while a unit walks, the camera follows, an
            // item effect plays or a hit animation runs; every other screen takes them.
            if (!moving && !cameraFollow && !blocked && activeEffect == -1 || screenState != 0 && screenState != 6) {
                // In state 6, input is blocked while the selected unit has a nonzero lock.
                // targetUnit 100 skips the check.
                if (targetUnit != 100 && screenState == 6 && unitStates[targetUnit] != 0) {
                    return;
                }
                lastKeyCode = keyCode;
                lastKeyTime = System.currentTimeMillis();
                // Screen 100 lasts a single frame before the map. A key pressed during it still
                // updates the 200 ms filter but does nothing else.
                if (screenState == 100) {
                    return;
                }
                // On the paused overview, a key only unpauses. Releasing image 4 and following the
                // camera make the next frames redraw the map.
                if (screenState == 0 && paused) {
                    paused = false;
                    releaseImage(4);
                    cameraFollow = true;
                    return;
                }
                if (screenState == 0) {
                    // digit keys are collected into the cheat code buffer
                    if (keyCode >> 4 == 3) {
                        // Shifts in the digit's low four bits, so after the keys 1 and then 2, the
                        // lowest byte reads 0x12.
                        cheatInput = (cheatInput << 4) + (keyCode & 0xf);
                        System.out.println(new StringBuffer().append("(cheat_data & cheatMask[i]) : ")
                                .append(cheatInput & CHEAT_MASKS[0]).toString());
                        // All five codes are tested, and the effect of every code that matches is
                        // applied.
                        for (int cheat = 0; cheat < 5; cheat++) {
                            if ((cheatInput & CHEAT_MASKS[cheat]) == cheatCodes[cheat]) {
                                if (cheat == 0) {
                                    gold = 100000;
                                    repaintAll = true;
                                }
                                if (cheat == 1) {
                                    // Sets every area-0 amount of slots 1 to 8 to 100.
                                    short[] cheatUnits = {1, 2, 3, 4, 5, 6, 7, 8};
                                    for (int unitIndex = 0; unitIndex < cheatUnits.length; unitIndex++) {
                                        for (int troop = 0; troop < getTroopCount(cheatUnits[unitIndex]); troop++) {
                                            troopData[getTroopStart(cheatUnits[unitIndex]) + 2 * troop + 1] = 100;
                                        }
                                    }
                                }
                                if (cheat == 2) {
                                    debugMode = true;
                                    passabilityDirty = true;
                                }
                                if (cheat == 3) {
                                    debugMode = false;
                                    passabilityDirty = true;
                                }
                                if (cheat == 4) {
                                    // Gives the active slot 120 steps per turn.
                                    unitData[activeSlot * 13 + 9] = 120;
                                }
                            }
                        }
                    } else {
                        cheatInput = -1;
                    }
                }
                // Returns a Canvas direction or FIRE, 120 or 121 for the soft keys, or 0 for an
                // unmapped key, which falls through to the per-screen shortcuts.
                int action = mapKeyToAction(keyCode);
                switch (action) {
                    case Canvas.UP:
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                    case Canvas.DOWN:
                        // The key-repeat timer restarts only in states 0 and 6. pendingKey is set
                        // for any direction and cleared by keyReleased.
                        if (screenState == 0 || screenState == 6) {
                            keyRepeatTime = System.currentTimeMillis();
                            keyRepeatReady = true;
                        }
                        pendingKey = action;
                        break;
                    case Canvas.FIRE:
                        System.gc();
                        handleState();
                        break;
                    case 120:
                        System.gc();
                        updateState();
                        break;
                    case 121:
                        System.gc();
                        advanceState();
                        break;
                    default:
                        switch (screenState) {
                            case 0:
                                if (!moving && !cameraFollow) {
                                    // The star key ends the current turn: paintScreen sees
                                    // finished, advances turnCount and hands play to the next
                                    // unit.
                                    if (keyCode == Canvas.KEY_STAR) {
                                        short heroX = unitData[currentSlot * 13 + 6];
                                        short heroY = unitData[currentSlot * 13 + 7];
                                        // The grid has no bounds check: heroX and heroY must be
                                        // between 1 and 15, since mapGrid is 17 by 17. Event 105
                                        // is queued only when progressFlags[1] is 1, while
                                        // finished is set either way.
                                        if (progressFlags[1] == 1 && (containsCode(mapGrid[heroX][heroY], NEARBY_TRIGGER_TILES)
                                                || containsCode(mapGrid[heroX - 1][heroY - 1], NEARBY_TRIGGER_TILES)
                                                || containsCode(mapGrid[heroX - 1][heroY], NEARBY_TRIGGER_TILES)
                                                || containsCode(mapGrid[heroX - 1][heroY + 1], NEARBY_TRIGGER_TILES)
                                                || containsCode(mapGrid[heroX][heroY - 1], NEARBY_TRIGGER_TILES)
                                                || containsCode(mapGrid[heroX][heroY + 1], NEARBY_TRIGGER_TILES)
                                                || containsCode(mapGrid[heroX + 1][heroY - 1], NEARBY_TRIGGER_TILES)
                                                || containsCode(mapGrid[heroX + 1][heroY], NEARBY_TRIGGER_TILES)
                                                || containsCode(mapGrid[heroX + 1][heroY + 1], NEARBY_TRIGGER_TILES))) {
                                            pendingEvent = 105;
                                        }
                                        finished = true;
                                    }
                                    if (keyCode == Canvas.KEY_POUND) {
                                        // The cursor's pixel position is divided by the tile size
                                        // and the scroll offset is added. With cursorCol 3,
                                        // offsetX 40 and cellWidth 8, the column is 8.
                                        short unit = findUnitAt((short) (cursorCol + offsetX / cellWidth),
                                                (short) (cursorRow + offsetY / cellHeight));
                                        // findUnitAt returns 100 for an empty cell, so only an
                                        // occupied cell shows a size message.
                                        if (unit != 100) {
                                            short troops = getTotalTroops(unit);
                                            if (troops == 0) {
                                                return;
                                            }
                                            // The unit's total troops choose the text: 12 gives
                                            // scene 294, 35 gives 295 and 80 gives 296. A unit
                                            // with no troops shows nothing.
                                            loadScene(troops < 20 ? (short) 294 : troops < 50 ? (short) 295 : (short) 296,
                                                    (short) 0, true);
                                        }
                                    }
                                    return;
                                }
                                return;
                            case 6:
                                // Zero on the battle screen opens the detail screen for the unit
                                // under the cursor, on either side, because slotType -1 makes
                                // findEntityAt return the raw index.
                                if (keyCode == Canvas.KEY_NUM0) {
                                    entryIndex = findEntityAt(-1, cursorCol, cursorRow);
                                    if (entryIndex == 100) {
                                        return;
                                    }
                                    // The displayed count rounds the amount up to whole units: an
                                    // amount of 25 with a packSize of 10 shows 3.
                                    byte packSize = unitTypes[battleUnits[entryIndex * 2] * recordSize + 2];
                                    if (entryIndex != 100) {
                                        composeDetail(battleUnits[entryIndex * 2],
                                                (short) ((battleUnits[entryIndex * 2 + 1] + packSize - 1) / packSize),
                                                attackBonus, skillBonus, defenseBonus);
                                        returnState = screenState;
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

    /**
     * Clearing the request stops cursor repeat as soon as a key is let go.
     */
    protected void keyReleased(int keyCode) {
        pendingKey = 0;
    }

    /**
     * Called once per repaint from the -1 task: game logic first, then drawing, each in its own
     * try block.
     */
    protected final void paint(Graphics graphics) {
        // lastActedUnit becomes -1 once 10 seconds pass since attackStart. It is not reset here.
        if (System.currentTimeMillis() - attackStart > 10000L) {
            lastActedUnit = -1;
        }
        // Update and drawState are guarded separately, so a failed update still lets the frame
        // drawState. Exceptions are printed and then dropped.
        try {
            update();
        } catch (Exception e) {
            System.out.println("-= UpDate =-");
            e.printStackTrace();
        }
        try {
            // The draw helpers narrow the clip with clipRect, so it is reset to the full 176 by
            // 208 screen before each drawState.
            graphics.setClip(0, 0, 176, 208);
            drawState(graphics);
        } catch (Exception e) {
            System.out.println("-= Render =-");
        }
    }

    /**
     * Drops the cached image and runs the collector. getImage loads it again from the jar on next
     * use.
     */
    public static final void releaseImage(int imageId) {
        images[imageId] = null;
        System.gc();
    }

    /**
     * A missing or unreadable file leaves the slot null, and getImage then tries again on every
     * call.
     */
    public static final void loadImage(int imageId) {
        try {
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

    // last step of the map-scene build: makes the overview image ready for the paused map
    static final void prepareScene(int imageId) {
        getImage(imageId);
    }

    /**
     * Sets the clip to clip, narrows it to the image's anchored rectangle, and draws only if
     * something remains. The clip is left narrowed afterwards.
     */
    public static final void drawImageAnchored(Graphics graphics, int imageId, int x, int y, int anchor, int[] clip) {
        Image image = getImage(imageId);
        applyClip(graphics, clip);
        int width = image.getWidth();
        int height = image.getHeight();
        int left = x + anchorOffsetX(width, anchor);
        int top = y + anchorOffsetY(height, anchor);
        graphics.clipRect(left, top, width, height);
        if ((graphics.getClipWidth() | graphics.getClipHeight()) > 0) {
            graphics.drawImage(image, left, top, 0);
        }
    }

    /**
     * Height of the sprite, the fourth of its four spriteRects entries.
     */
    public static final short getSpriteHeight(int sprite) {
        return spriteRects[(sprite << 2) + 3];
    }

    /**
     * A sprite of -1 draws nothing.
     */
    public static final void drawSprite(Graphics graphics, int sprite, int x, int y, int anchor, int[] clip) {
        if (sprite == -1) {
            return;
        }
        Image image = getImage(spriteImages[sprite]);
        int rect = sprite << 2;
        drawImageRegion(graphics, image, spriteRects[rect + 0], spriteRects[rect + 1], spriteRects[rect + 2],
                spriteRects[rect + 3], x, y, anchor, clip);
    }

    /**
     * Works out the anchored corner from the HCENTER, RIGHT, VCENTER and BOTTOM bits, narrows the
     * clip to that rectangle inside clip, and draws only when something remains.
     */
    public static final void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
            int x, int y, int anchor, int[] clip) {
        int left = x + anchorOffsetX(width, anchor);
        int top = y + anchorOffsetY(height, anchor);
        if (clipTo(graphics, clip, left, top, width, height)
                && (graphics.getClipWidth() | graphics.getClipHeight()) > 0) {
            // The whole image is drawn, shifted by -srcX and -srcY. The clip set by clipTo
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
                spriteImages[sprite] = stream.readByte();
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
            frameParts = new short[partCount << 2];
            for (int part = 0; part < partCount; part++) {
                frameParts[(part << 2) + 0] = stream.readShort();
                frameParts[(part << 2) + 1] = stream.readShort();
                frameParts[(part << 2) + 2] = stream.readShort();
            }
            stream.close();
            for (int frame = 0; frame < frameStarts.length; frame++) {
                int minX = 0;
                int minY = 0;
                int maxX = 0;
                int maxY = 0;
                short sprite;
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
        short sprite;
        // Parts run from frameStarts[frame] until one with a negative sprite index. Each part's dx
        // and dy place it relative to x and y.
        for (int part = frameStarts[frame]; (sprite = frameParts[(part << 2) + 0]) >= 0; part++) {
            int rect = sprite << 2;
            short imageId = spriteImages[sprite];
            Image image = getImage(imageId);
            short width = spriteRects[rect + 2];
            short height = spriteRects[rect + 3];
            // With flip 1 the part is mirrored about x. Unflipped it spans x + dx to x + dx +
            // width; flipped it spans x - dx - width to x - dx.
            int baseX = flip == 1 ? x - (width + (frameParts[(part << 2) + 1] << 1)) : x;
            int baseY = y;
            // The mirrored sheet puts the source region at sheetWidth - srcX - width, which is why
            // the flipped case measures from the sheet's right edge.
            int drawX = flip == 1
                    ? baseX - (getImage(imageId).getWidth() - spriteRects[rect + 0] - width) + anchorOffsetX(width, 0)
                    : baseX - spriteRects[rect + 0] + anchorOffsetX(width, 0);
            int drawY = baseY - spriteRects[rect + 1] + anchorOffsetY(height, 0);
            // The clip height min(height, -dy) shows a part only above y. A part 20 high at dy -12
            // shows its top 12 rows, and a part at dy 0 or below shows nothing.
            if (clipTo(graphics, clip, baseX + frameParts[(part << 2) + 1], baseY + frameParts[(part << 2) + 2], width,
                    Math.min(height, Math.max(-frameParts[(part << 2) + 2], 0)))
                    && (graphics.getClipWidth() | graphics.getClipHeight()) > 0) {
                if (flip == 1) {
                    // DirectGraphics draws the whole sheet mirrored, and the clip set above keeps
                    // only this part.
                    DirectUtils.getDirectGraphics(graphics)
                            .drawImage(image, drawX + frameParts[(part << 2) + 1], drawY + frameParts[(part << 2) + 2], 0, DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    graphics.drawImage(image, drawX + frameParts[(part << 2) + 1], drawY + frameParts[(part << 2) + 2], 0);
                }
            }
        }
    }

    // horizontal offset for an anchor: HCENTER centers, RIGHT aligns right
    public static final int anchorOffsetX(int size, int anchor) {
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            // An odd size rounds toward the left: a size of 9 gives -4. Any anchor without HCENTER
            // or RIGHT aligns left.
            return -(size >>> 1);
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            return -size;
        }
        return 0;
    }

	/**
	 * VCENTER centres and takes precedence over BOTTOM, which offsets by the full size; size 10
	 * gives -5 or -10.
	 */
	public static final int anchorOffsetY(int size, int anchor) {
		if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			return -(size >>> 1);
		}
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			return -size;
		}
		return 0;
	}

	/**
	 * The file holds two shorts, then that many rows of bytes. The first short becomes the outer
	 * array size, which loadMap treats as the map's width, so each stored row is one map column.
	 */
	public static final byte[][] readTable(String name) throws Exception {
		DataInputStream stream = openResource(name);
		short rows = stream.readShort();
		short cols = stream.readShort();
		byte[][] table = new byte[rows][cols];
		for (int row = 0; row < rows; row++) {
			table[row] = readBytes(stream, cols);
		}
		stream.close();
		return table;
	}

	/**
	 * Reads n.tst: tile width and height bytes, then a flag, then, if the flag is set, a count of
	 * extra tiles and their sheet offsets. Set 0 (small tiles, image 4) sets baseTileWidth and
	 * baseTileHeight and byte offsets. Set 1 (large tiles, image 5) sets blockSize and gridSize,
	 * reads short y offsets and one terrain kind per tile id.
	 */
	public static final void loadTileSet(int index) throws Exception {
		DataInputStream stream = openResource(new StringBuffer().append(index).append(".tst").toString());
		byte tileW = stream.readByte();
		byte tileH = stream.readByte();
		if (stream.readBoolean()) {
			byte count = stream.readByte();
			int total = count;
			if (index == 0) {
				baseTileWidth = tileW;
				baseTileHeight = tileH;
				smallTileOffsetX = readBytes(stream, count);
				smallTileOffsetY = readBytes(stream, count);
				int frames = total + getImage(4).getWidth() / tileW * (getImage(4).getHeight() / tileH);
			} else {
				blockSize = tileW;
				gridSize = tileH;
				largeTileOffsetX = readBytes(stream, count);
				largeTileOffsetY = new short[count];
				largeTileOffsetY = readShorts(stream, count);
				int frames = total + getImage(5).getWidth() / tileW * (getImage(5).getHeight() / tileH);
				// terrainKinds has one entry for each regular sheet cell plus each extra tile; a
				// 96 by 64 sheet of 16-pixel tiles with 4 extras gives 6 * 4 + 4 = 28.
				terrainKinds = readBytes(stream, frames);
			}
		}
		stream.close();
	}

	/**
	 * Names are looked up from the jar root through AppState's class. A missing resource gives a
	 * null stream, so the first read throws.
	 */
	public static final DataInputStream openResource(String name) {
		return new DataInputStream(AppState.instance.getClass()
				.getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
	}

	public static final byte[] readBytes(DataInputStream stream, int length) throws Exception {
		byte[] bytes = new byte[length];
		// Reads until length bytes are in or the stream ends; unfilled entries stay zero.
		for (int n = 0, count; n < length && (count = stream.read(bytes, n, length - n)) > 0; n += count) {
		}
		return bytes;
	}

	public static final short[] readShorts(DataInputStream stream, int length) throws Exception {
		short[] values = new short[length];
		for (int i = 0; i < length; i++) {
			values[i] = stream.readShort();
		}
		return values;
	}

	/**
	 * The mode picks a shift from anchorShifts: mode 0 gives 0 (left or top), mode 1 minus half
	 * the size (9 gives -4) and mode 2 minus the full size. drawChar and drawString keep the
	 * horizontal mode in bits 0-1 of align and the vertical mode in bits 2-3, so 5 centres both
	 * ways, 8 is left and bottom, and 10 is right and bottom.
	 */
	public static final int alignOffset(int mode, int size) {
		return -(size >>> anchorShifts[mode]);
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

	/**
	 * True when the rectangle lies wholly past one edge of clip. Touching an edge counts as
	 * outside, for example x + width equal to clip[0].
	 */
	public static final boolean isOutside(int[] clip, int x, int y, int width, int height) {
		return clip[0] >= x + width || clip[1] >= y + height || clip[2] <= x || clip[3] <= y;
	}

	/**
	 * Replaces the current clip instead of intersecting with it, and always returns true.
	 */
	protected static final boolean applyClip(Graphics graphics, int[] clip) {
		graphics.setClip(clip[0], clip[1], rectWidth(clip), rectHeight(clip));
		return true;
	}

	/**
	 * Sets the clip to the overlap of clip and the rectangle. When they do not overlap it returns
	 * false and leaves the clip as it was.
	 */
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

	/**
	 * Draws glyph ch from the font sheet in image slot 0 and returns its width. A negative ch,
	 * which includes the -1 and -2 markers used by splitLines, draws nothing and counts as a
	 * space.
	 */
	public static final int drawChar(Graphics graphics, int ch, int x, int y, int align, int[] clip) {
		int width = charWidth(ch);
		if (ch >= 0) {
			byte height = fontHeight;
			int left = x + alignOffset(align & 3, width);
			int top = y + alignOffset(align >>> 2, height);
			if (clipTo(graphics, clip, left, top, width, height)) {
				// The glyph sheet is shifted so the glyph's cell lands at left, top, and the clip
				// set above hides the rest. The clip stays set afterwards.
				graphics.drawImage(images[0], left - glyphX[ch], top - glyphY[ch], Graphics.TOP | Graphics.LEFT);
			}
		}
		return width;
	}

	/**
	 * Reads n.def: an unsigned glyph count, the x, y and width bytes of every glyph, then the
	 * height, space width and letter spacing. It does nothing when that font is already loaded. On
	 * failure fontIndex is left as it was, so the next call tries again.
	 */
	public static final void loadFont(int index) {
		if (fontIndex != index) {
			try {
				DataInputStream stream = openResource(new StringBuffer().append(index).append(".def").toString());
				int count = stream.readUnsignedByte();
				glyphX = readBytes(stream, count);
				glyphY = readBytes(stream, count);
				glyphWidths = readBytes(stream, count);
				fontHeight = stream.readByte();
				spaceWidth = stream.readByte();
				letterSpacing = stream.readByte();
				stream.close();
				// Slot 0 also holds font 0's own image, so the file is read again.
				loadImage(index);
				images[0] = images[index];
				fontIndex = index;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * conts.data is eight blocks, each a short length followed by that many bytes or shorts, in
	 * the order read here; reloadItemIcons depends on this order. loadGame and a new game call
	 * this to reset every table before applying their own changes.
	 */
	public static final void loadContents() {
		try {
			DataInputStream stream = openResource("conts.data");
			unitTypes = readBytes(stream, stream.readShort());
			commandTable = readBytes(stream, stream.readShort());
			scriptData = readBytes(stream, stream.readShort());
			scriptOffsets = readShorts(stream, stream.readShort());
			unitData = readShorts(stream, stream.readShort());
			troopData = readBytes(stream, stream.readShort());
			frameData = readBytes(stream, stream.readShort());
			frameOffsets = readShorts(stream, stream.readShort());
			stream.close();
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
			// Skips the byte blocks of unitTypes, commandTable and scriptData, then the
			// scriptOffsets shorts.
			for (int i = 0; i < 3; i++) {
				stream.skipBytes(stream.readShort());
			}
			stream.skipBytes(stream.readShort() * 2);
			stream.readShort();
			// After the unitData count, 1142 bytes are 43 records of 13 shorts (1118 bytes) plus
			// 12 shorts, which lands on field 12 of record 43. Each pass then reads that field and
			// skips the next record's first 12 shorts, restoring the map links of records 43 to
			// 75.
			stream.skipBytes(1142);
			for (int i = 0; i < 33; i++) {
				unitData[(43 + i) * 13 + 12] = stream.readShort();
				stream.skipBytes(24);
			}
			stream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Negative glyph bytes, including the -1 and -2 markers used by splitLines, are as wide as a
	 * space.
	 */
	public static final int charWidth(int ch) {
		if (ch < 0) {
			return spaceWidth;
		}
		return glyphWidths[ch];
	}

	/**
	 * File t<n> holds an unsigned count of start offsets, the offsets themselves, then an unsigned
	 * byte length and the text bytes. Text i spans textOffsets[i] to textOffsets[i + 1].
	 */
	public static final void loadText(int index) throws Exception {
		DataInputStream stream = openResource(new StringBuffer().append("t").append(index).toString());
		int count = stream.readUnsignedShort();
		textOffsets = new short[count];
		for (int i = 0; i < count; i++) {
			textOffsets[i] = stream.readShort();
		}
		textBytes = readBytes(stream, stream.readUnsignedShort());
		stream.close();
	}

	/**
	 * Width in pixels of text index, measured with the current font.
	 */
	public static final int textWidth(int index) {
		return measure(textBytes, textOffsets[index], textOffsets[index + 1]);
	}

	/**
	 * Adds each glyph width plus a gap of 1 - letterSpacing, then removes the last gap; three
	 * glyphs 5 wide with letterSpacing 0 give 5 + 1 + 5 + 1 + 5 = 17. An empty range is 0 wide.
	 */
	public static final int measure(byte[] text, int start, int end) {
		int width = 0;
		if (start < end) {
			int gap = 1 - letterSpacing;
			for (int i = start; i < end; i++) {
				width += charWidth(text[i]) + gap;
			}
			width -= gap;
		}
		return width;
	}

	public static final int lineHeight() {
		return fontHeight;
	}

	/**
	 * Index -1 draws nothing.
	 */
	public static final void drawText(Graphics graphics, int index, int x, int y, int align, int[] clip) {
		if (index != -1) {
			drawString(graphics, textBytes, textOffsets[index], textOffsets[index + 1], x, y, align, clip);
		}
	}

	/**
	 * The whole range is measured once for horizontal alignment. Glyphs are then drawn
	 * left-aligned, each advancing x by its width plus the letter gap.
	 */
	public static final void drawString(Graphics graphics, byte[] text, int start, int end, int x, int y, int align, int[] clip) {
		if ((align & 3) != 0) {
			x += alignOffset(align & 3, measure(text, start, end));
		}
		if (align >>> 2 != 0) {
			y += alignOffset(align >>> 2, fontHeight);
		}
		for (int i = start; i < end; i++) {
			x += 1 - letterSpacing + drawChar(graphics, text[i], x, y, 0, clip);
		}
	}

	/**
	 * Draws the visible lines of a scrollable text starting at the given line
	 * and returns the possibly changed first line.
	 */
	public static final short drawScrollText(Graphics graphics, byte[] text, short[] lines, short top, int[] clip, int align, int barStyle) {
		if (lines != null && text != null) {
			// visible is one less than the number of lines shown: a clip 80 high with 10-pixel
			// lines gives 6, so lines top to top + 6 are drawn, and each page step moves 7 lines.
			int visible = (clip[3] - clip[1]) / lineHeight() - 2;
			// Last top line that still leaves a full page. lines ends with one extra end offset,
			// so lines.length - 1 is the line count.
			short maxTop = (short) (lines.length - 1 - visible - 1);
			if (pendingKey == Canvas.UP) {
				if (top - 1 >= 0) {
					// UP moves back a whole page, and the result is clamped to 0 below.
					top -= visible + 1;
				}
			} else if (pendingKey == Canvas.DOWN && top + 1 <= maxTop) {
				top += visible + 1;
			}
			pendingKey = 0;
			if (top < 0) {
				top = 0;
			}
			// Text that fits on one page is drawn from its first line, with no scroll bar.
			if (visible >= lines.length - 2) {
				top = 0;
				visible = lines.length - 2;
			} else if (screenState != 14) {
				int lastLine = lines.length - 1;
				int xIndex = 0;
				int startIndex = 1;
				int endIndex = 3;
				// barStyle selects which scrollTable entries give the bar's column and its track's
				// top and bottom rows. Style 0 uses the first track and style 1 the second.
				if (barStyle == 1) {
					xIndex = 4;
					startIndex = 5;
					endIndex = 7;
				} else if (barStyle == 2) {
					xIndex = 8;
					startIndex = 9;
					endIndex = 11;
				}
				// The thumb starts one cell below the track's top tile, moved down by top over the
				// line count times the track length. Its height is the shown share of the track,
				// plus one pixel.
				drawScrollBar(graphics, (scrollTable[startIndex] + 1) * cellHeight
						+ (top > maxTop ? maxTop : top) * ((scrollTable[endIndex] - scrollTable[startIndex] - 1) * cellHeight) / lastLine
						+ boardOffsetY,
						(scrollTable[endIndex] - scrollTable[startIndex] - 1) * cellHeight * (visible + 1) / lastLine + 1,
						scrollTable[xIndex] * cellWidth);
			}
			for (int line = top; line <= top + visible; line++) {
				if (line + 1 < lines.length) {
					// Align 0 starts one cell in from the clip's left edge, 2 right-aligns to
					// clip[2] and 1 centres. Each line sits one cell below the clip's top plus its
					// row times the line height.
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

	/**
	 * x is relative to panelX. A bar taller than two cells gets cap tile 22 on top, tile 77 for
	 * each middle cell and cap tile 28 at the bottom. A shorter bar shows the top half of cap 22
	 * and the bottom half of cap 28.
	 */
	public static void drawScrollBar(Graphics graphics, int y, int height, int x) {
		int barX = x + panelX;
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
			graphics.drawImage(getImage(4), barX - tileOffsetX(22, frameCols, frameCount, cellWidth), y - tileOffsetY(22, frameCols, frameCount, cellHeight), 0);
			graphics.setClip(barX, y + height / 2, cellWidth, height / 2);
			graphics.drawImage(getImage(4), barX - tileOffsetX(28, frameCols, frameCount, cellWidth), y + height - cellHeight - tileOffsetY(28, frameCols, frameCount, cellHeight), 0);
		}
	}

	/**
	 * Copies text index so splitLines can work on offsets from 0. The base argument then adds
	 * textOffsets[index] back, so the returned offsets index textBytes.
	 */
	public static final short[] getWrappedLines(int index, int maxWidth) {
		short end = textOffsets[index + 1];
		byte[] text = new byte[end - textOffsets[index]];
		System.arraycopy(textBytes, textOffsets[index], text, 0, end - textOffsets[index]);
		return splitLines(text, textOffsets[index], maxWidth);
	}

	/**
	 * Splits the text into lines no wider than maxWidth. A -2 byte forces a
	 * line break, a -1 byte marks a place where a line may be wrapped. The
	 * returned offsets are shifted by base and end with the text's end.
	 */
	public static final short[] splitLines(byte[] text, int base, int maxWidth) {
		if (text != null && maxWidth != 0) {
			// The scratch array holds up to 100 line starts.
			short[] starts = new short[100];
			short lineStart = 0;
			short lastBreak = 0;
			short pos = 0;
			short count = 0;
			for (; pos < text.length; pos++) {
				// A -2 byte ends the line. If the line is too wide, it is first split once at the
				// last -1 break before the -2.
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
					// When the text up to this -1 break is too wide, the line ends at the previous
					// break and the next line starts just after it. With maxWidth 50 and words 30
					// wide, the second break ends the line at the first break.
					if (measure(text, lineStart, pos) > maxWidth) {
						starts[count++] = lineStart;
						lineStart = (short) (lastBreak + 1);
					}
					lastBreak = pos;
				}
			}
			short lineCount;
			// The last line gets the same single split at the last break when it is too wide.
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
			result[lineCount] = (short) (text.length + base);
			return result;
		}
		return null;
	}

	/**
	 * Compares the unsigned value, so tile byte -100 matches code 156.
	 */
	public static boolean containsCode(byte value, byte[] values) {
		for (int i = 0; i <= values.length - 1; i++) {
			if (toUnsigned(value) == values[i]) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsCode(byte value, short[] values) {
		for (int i = 0; i <= values.length - 1; i++) {
			if (toUnsigned(value) == values[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs once per frame. The script command goes first, because it may request a screen, and
	 * init then applies any request. After that, the map and battle screens move the cursor,
	 * camera and walkers.
	 */
	public static final void update() {
		processScriptCommand();
		init();
		if (screenState == 0) {
			moveCursor();
			updateScroll();
			updateViewport();
		}
		if (screenState == 6) {
			moveCursor();
			updateSelection();
			updateLevel();
		}
		if (moving && System.currentTimeMillis() - footstepTime > 800L) {
			GameUtil.play(4);
			footstepTime = System.currentTimeMillis();
		}
	}

	/**
	 * Runs the queued map-script command, if any. pendingEvent indexes scriptOffsets, whose
	 * entry is the offset of the command in scriptData: the first byte is the opcode and the
	 * following bytes are its operands. -1 means nothing is queued.
	 */
	private static void processScriptCommand() {
		if (pendingEvent != -1 && pendingEvent < scriptOffsets.length) {
			// Every script command first asks for a return to the map. A case that sets another
			// screen or scene overrides this.
			pendingState = 0;
			moving = false;
			short commandOffset = scriptOffsets[pendingEvent];
			// The queue is cleared before dispatch, so a case that sets pendingEvent again (e.g.
			// quest flags 100 or 114 set it to 3) queues a follow-up command for a later call
			// instead of being lost.
			pendingEvent = -1;
			switch (scriptData[commandOffset]) {
			// Commands 0 and 1 go back to the title: scene 279 returns to screen 1, with the menu
			// matching whether a save exists.
			case 0:
			case 1:
				titleMenuMode = (short) (recordExists("GAME") ? 1
						: 0);
				loadScene((short) 279, (short) 1, true);
				break;

			case 3: {
				prevSlot = currentSlot;
				// Level 1 always starts with the targetSlot side, level 2 picks either side at
				// random, and higher levels always start with the activeSlot side. currentIndex 0,
				// or getTroopCount(activeSlot), is the first unit of that side.
				int chance = level == 1 ? 1
						: level == 2 ? randomUpTo(1) : 0;
				if (chance == 0) {
					currentSlot = activeSlot;
					currentIndex = 0;
				} else {
					currentSlot = targetSlot;
					currentIndex = getTroopCount(activeSlot);
				}
				if (targetSlot == 49) {
					setSlotScript(20, (byte) 114);
				}
				markerVisible = false;
				blockedCell = null;
				setupBattle();
				pendingState = 6;
				break;
			}

			// Operands are a slot (-1 means targetSlot) and the script event to store in that
			// slot's field 11.
			case 4:
				if (scriptData[commandOffset + 1] == -1) {
					unitData[targetSlot * 13 + 11] = scriptData[commandOffset + 2];
				} else {
					unitData[scriptData[commandOffset + 1] * 13 + 11] = scriptData[commandOffset + 2];
				}
				break;

			// Adds 500 gold, removes the met unit from the map and shows scene 182.
			case 5:
				gold += 500;
				resetCharlink(targetSlot);
				loadScene((short) 182, (short) 0, true);
				break;

			// Operands are a map number, x and y. The current unit is placed on that cell of the
			// new map.
			case 6: {
				short x = scriptData[commandOffset + 2];
				short y = scriptData[commandOffset + 3];
				unitData[currentSlot * 13 + 6] = x;
				unitData[currentSlot * 13 + 7] = y;
				// Tile to pixel: with cellWidth 8, tile x = 5 gives playerX = 40.
				playerX = (short) (x * cellWidth);
				playerY = (short) (y * cellHeight);
				cameraFollow = true;
				// Setting nextArea makes the next init() switch to that map; 300 means no
				// switch is pending.
				nextArea = scriptData[commandOffset + 1];
				// Entering map 20 or 12 also restores the map links of slots 43 to 75 from
				// conts.data.
				if (nextArea == 20 || nextArea == 12) {
					reloadItemIcons();
				}
				break;
			}

			// Operands are the main text id, the page count, then a (text id, event) pair for each
			// page.
			case 7:
				try {
					noticeTextId = toUnsigned(scriptData[commandOffset + 1]);
					System.out.println("START : " + noticeTextId);
					short amount = scriptData[commandOffset + 2];
					// noticeDetail[0] is the page count, and noticeDetail[1 + p] the offset of
					// page p's record: its line count followed by its line offsets and end offset.
					// Two pages of 3 and 2 lines put records at 3 and 8, ending before 12.
					noticeDetail = new short[100];
					pageTextIndex = new short[amount];
					noticeDetail[0] = amount;
					int size = amount + 1;
					for (int i = 0; i <= amount - 1; i++) {
						short[] pageLines = getWrappedLines(
								toUnsigned(scriptData[commandOffset + 3
										+ i * 2]), 176 - 3 * baseTileWidth);
						noticeDetail[i + 1] = (short) size;
						noticeDetail[size] = (short) (pageLines.length - 1);
						System.arraycopy(pageLines, 0, noticeDetail, size + 1,
								pageLines.length);
						size += pageLines.length + 1;
						// The event byte of each page is queued into pendingEvent when that page
						// is chosen on screen 14.
						pageTextIndex[i] = scriptData[commandOffset + 3
								+ i * 2 + 1];
					}
					textLines = getWrappedLines(noticeTextId, 176 - 3 * baseTileWidth);
					pendingState = 14;
					System.out.println("Complitted : " + noticeTextId);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;

			case 8:
				// Operand is the area to trade. Both sides' pairs are copied out, and advanceState
				// writes the copies back when the trade screen is left.
				actionKind = scriptData[commandOffset + 1];
				// In a character record, the word at actionKind*2 is an offset into troopData and
				// the next word is the number of two-byte action entries, hence the *2.
				firstTeam = new byte[unitData[13 * activeSlot
						+ actionKind * 2 + 1] * 2];
				System.arraycopy(troopData, unitData[13 * activeSlot
						+ actionKind * 2], firstTeam, 0,
						firstTeam.length);
				secondTeam = new byte[unitData[13 * targetSlot
						+ actionKind * 2 + 1] * 2];
				System.arraycopy(troopData, unitData[13 * targetSlot
						+ actionKind * 2], secondTeam, 0, secondTeam.length);
				pendingState = 3;
				break;

			// Moves the met unit's area (the operand) into the active slot's area and removes the
			// met unit from the map. Slot 49 also takes slot 20 off its map.
			case 9: {
				byte area = scriptData[commandOffset + 1];
				resetCharlink(targetSlot);
				addSlotItems(activeSlot, targetSlot, area);
				if (targetSlot == 49) {
					resetCharlink(20);
				}
				break;
			}

			case 10:
				// This writes the link field directly; like resetCharlink it then rebuilds the
				// unit list.
				unitData[scriptData[commandOffset + 1] * 13 + 12] = scriptData[commandOffset + 2];
				buildUnitList();
				break;

			// Takes the slot named by the operand off every map.
			case 11:
				resetCharlink(scriptData[commandOffset + 1]);
				break;

			case 12: {
				byte flag = scriptData[commandOffset + 1];
				// Quest flags at or above progressFlags.length (the 100+ events) only trigger their
				// side effects and are not recorded. Recorded states are 1 = in progress and 2 =
				// finished, and state 21 lists quests in state 1.
				if (flag < progressFlags.length) {
					// Quest 1 is stored at index 0, so quest numbers run from 1 to
					// progressFlags.length - 1.
					progressFlags[flag - 1] = 1;
				}
				switch (flag) {
				case 1:
					System.out.println("Quest : " + flag);
					setSlotScript(17, (byte) 11);
					setSlotScript(24, (byte) 20);
					break;

				case 2:
					loadScene((short) 168, (short) 0, true);
					break;

				case 4:
					setSlotScript(37, (byte) 57);
					break;

				case 5:
					setSlotScript(38, (byte) 66);
					eventTurn = turnCount;
					break;

				case 6:
					setSlotScript(28, (byte) 69);
					break;

				case 8:
					setSlotScript(22, (byte) 73);
					break;

				case 10:
					setSlotScript(20, (byte) 16);
					setSlotScript(49, (byte) 119);
					break;

				case 100:
					setSlotScript(20, (byte) 114);
					pendingEvent = 3;
					forcedBattle = true;
					break;

				case 110:
					setSlotScript(2, (byte) 48);
					pendingEvent = 28;
					break;

				case 111:
					setSlotScript(2, (byte) 48);
					pendingEvent = 27;
					break;

				case 112:
					setSlotScript(21, (byte) 60);
					break;

				case 114:
					setSlotScript(37, (byte) 109);
					pendingEvent = 3;
					forcedBattle = true;
					break;

				case 115:
					setSlotScript(30, (byte) 107);
					loadScene((short) 173, (short) 0, true);
					break;

				case 116:
					resetCharlink(20);
					resetCharlink(targetSlot);
					addSlotItems(activeSlot, targetSlot, 0);
					break;

				case 117:
					setSlotScript(22, (byte) 112);
					pendingEvent = 3;
					forcedBattle = true;
					break;

				case 118:
					setSlotScript(18, (byte) 16);
					setSlotScript(17, (byte) 8);
					loadScene((short) 170, (short) 0, true);
					break;

				case 119:
					setSlotScript(26, (byte) 108);
					pendingEvent = 3;
					forcedBattle = true;
					break;

				case 120:
					setSlotScript(29, (byte) 115);
					pendingEvent = 3;
					forcedBattle = true;
					break;

				case 121:
					setSlotScript(38, (byte) 110);
					pendingEvent = 3;
					forcedBattle = true;
					break;

				case 122:
					setSlotScript(28, (byte) 111);
					unitData[activeSlot * 13 + 9] += 20;
					pendingEvent = 3;
					forcedBattle = true;
					break;

				case 123:
					setSlotScript(21, (byte) 99);
					setSlotScript(57, (byte) 100);
					pendingEvent = 3;
					forcedBattle = true;
					break;

				case 124:
					setSlotScript(18, (byte) 18);
					addSlotItems(activeSlot, (short) 18, 1);
					setSlotScript(23, (byte) 113);
					break;

				case 126:
					setSlotScript(41, (byte) 81);
					addSlotItems(activeSlot, (short) 27, 1);
					resetCharlink(27);
					break;

				case 127:
					setSlotScript(25, (byte) 45);
					setSlotScript(17, (byte) 106);
					addSlotItems(activeSlot, (short) 25, 1);
					gold -= 50;
					break;

				default:
					break;
				}
				break;
			}

			// Finishes quest flag: it records state 2, applies the quest's rewards and item
			// changes, adds 40 score and shows the closing scene, 168 when the quest has no case
			// of its own.
			case 13: {
				byte flag = scriptData[commandOffset + 1];
				if (flag < progressFlags.length) {
					progressFlags[flag - 1] = 2;
				}
				int next = 168;
				switch (flag) {
				case 1:
					gold = gold + 250;
					setSlotScript(18, (byte) 17);
					removeSlotItem(0, 1, 1);
					addSlotItems(activeSlot, (short) 17, 0);
					resetCharlink(17);
					next = 172;
					break;

				case 2:
					setSlotScript(30, (byte) 52);
					addSlotItems(activeSlot, (short) 30, 0);
					addSlotItems(activeSlot, (short) 30, 2);
					gold = gold + 500;
					next = 175;
					break;

				case 3:
					resetCharlink(26);
					gold = gold + 1000;
					removeSlotItem(9, 1, 1);
					addSlotItems(activeSlot, (short) 26, 2);
					next = 174;
					break;

				case 4:
					gold = gold + 2500;
					resetCharlink(37);
					removeSlotItem(10, 1, 1);
					addSlotItems(activeSlot, (short) 37, 0);
					next = 175;
					break;

				case 5:
					gold = gold + 250;
					resetCharlink(38);
					addSlotItems(activeSlot, (short) 38, 0);
					next = 176;
					break;

				case 6:
					resetCharlink(28);
					gold = gold + 1500;
					unitData[activeSlot * 13 + 9] -= 20;
					removeSlotItem(3, 1, 1);
					addSlotItems(activeSlot, (short) 28, 1);
					next = 177;
					break;

				case 8:
					gold = gold + 1000;
					setSlotScript(22, (byte) 103);
					removeSlotItem(11, 1, 1);
					next = 180;
					pendingEvent = 103;
					break;

				case 9:
					resetCharlink(23);
					removeSlotItem(1, 1, 1);
					next = 180;
					break;

				case 10:
					gold = gold + 1000;
					resetCharlink(20);
					next = 178;
					break;

				case 11:
					gold = gold + 1000;
					resetCharlink(29);
					removeSlotItem(7, 1, 1);
					addSlotItems(activeSlot, (short) 29, 1);
					next = 179;
					break;

				default:
					break;
				}
				score = score + 40;
				loadScene((short) next, (short) 0, true);
				break;
			}

			// Shows the scene whose text id is the unsigned operand, returning to the map.
			case 14:
				loadScene(toUnsigned(scriptData[commandOffset + 1]),
						(short) 0,
						true);
				break;

			// Sets the script event of the slot given by the operand to 24.
			case 15:
				setSlotScript(scriptData[commandOffset + 1],
						(byte) (0x18));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Wraps to 176 - 5*baseTileWidth = 136 px, narrower than the 152 px used elsewhere. It clears
	 * sceneFromBytes, whereas loadSceneFromBytes sets it.
	 */
	public static final void loadScene(short textId, short returnTo, boolean playSound) {
		textLines = getWrappedLines(textId, 176 - 5 * baseTileWidth);
		// init turns screen 7 into screen 11 when the text has more than six lines (textLines
		// holds the line starts plus one end entry).
		pendingState = 7;
		returnState = returnTo;
		sceneFromBytes = false;
		if (playSound) {
			GameUtil.play(3);
		}
	}

	public static final void loadSceneFromBytes(byte[] data, short returnTo,
			boolean playSound) {
		// The text must already be in stringData and stringLines; screen 7 draws them while
		// sceneFromBytes is set.
		pendingState = 7;
		returnState = returnTo;
		sceneFromBytes = true;
		if (playSound) {
			GameUtil.play(3);
		}
	}

	/**
	 * Field 11 is the event queued when the player's unit walks into this slot's unit on the map.
	 */
	public static final void setSlotScript(int slot, byte value) {
		unitData[slot * 13 + 11] = value;
	}

	public static final void resetCharlink(int charslot) {
		// Clearing the link to -1 must be followed by a rebuild so the unit list matches
		// unitData.
		unitData[charslot * 13 + 12] = -1;
		buildUnitList();
	}

	/**
	 * Applies a change requested through nextArea or pendingState. A map change first shows screen
	 * 100 for one frame. Otherwise it saves the old screen's cursor, clears offsets, loads the new
	 * screen's layout with loadStage, runs that screen's setup, then commits screenState and
	 * redraws the whole ring. An exception is printed, and the request stays pending.
	 */
	private static void init() {
		try {
			if (nextArea != 300) {
				pendingState = 100;
				currentArea = nextArea;
				buildUnitList();
				nextArea = 300;
			}
			if (pendingState == 300) {
				return;
			}

			// Every switch redraws the new screen in full on its first frame.
			repaintAll = true;
			activeBounds = defaultBounds;
			if (pendingState == 100) {
				screenState = 100;
				firstRun = true;
				pendingState = 300;
				return;
			}
			// remember where the previous scene left off
			switch (screenState) {
			case 0:
				savedCol = cursorCol;
				savedRow = cursorRow;
				savedVerticalOffset = verticalOffset;
				savedBoardOffsetY = boardOffsetY;
				savedCameraX = offsetX;
				savedCameraY = offsetY;
				break;
			case 1:
				savedMenuSelection = menuSelection;
				break;
			case 6:
				savedBattleCol = cursorCol;
				savedBattleRow = cursorRow;
				break;
			default:
				break;
			}
			// Each screen starts unscrolled, with the layout at the top-left, until its setup
			// below sets its own offsets.
			offsetX = 0;
			offsetY = 0;
			verticalOffset = 0;
			boardOffsetY = 0;
			panelX = 0;
			cursorPos = 0;
			activeEffect = -1;
			// Returning to the map drops the per-scene buffers and image sets before loadStage loads
			// the map's own.
			if (pendingState == 0) {
				textLines = null;
				stringLines = null;
				stringData = null;
				mapRects = null;
				menuLayout = null;
				slotRects = null;
				scrollTable = null;
				hotspots = null;
				releaseImage(2);
				releaseImage(4);
			}
			// Screen 11 is the same scene as 7, drawn with another layout file (mapFileIds gives
			// 15 for screen 7 and 16 for screen 11).
			if (pendingState == 7) {
				if (textLines != null && textLines.length > 7) {
					pendingState = 11;
				}
				if (stringLines != null && stringLines.length > 7) {
					pendingState = 11;
					System.out.println("2");
				}
			}
			// The menu layout follows titleMenuMode (i21 without a save, i20 with one), so it is
			// set before loadStage; otherwise the first menu with a save lacks its exit item.
			if (pendingState == 1 && titleMenuMode == 0) {
				titleMenuMode = (short) (recordExists("GAME") ? 1 : 0);
			}
			// Loads the layout and sets the cell size and regions, which the setups below read
			// (menuLayout, slotRects, mapHeight).
			loadStage(pendingState);
			activeBounds = defaultBounds;

			switch (pendingState) {
			case 0: {
				mapDirty = true;
				activeBounds = drawAreaMap;
				titleMenuMode = 2;
				savedBattleCol = 0;
				savedBattleRow = 0;
				if (currentArea < 16) {
					visitedMaps[currentArea] = 1;
				}
				// buildUnitList set currentSlot to 0, so this is slot 0's position in pixels.
				playerX = (short) (getUnitX(activeIds[currentSlot]) * cellWidth);
				playerY = (short) (getUnitY(activeIds[currentSlot]) * cellHeight);
				moving = false;
				pathData = null;
				// Speed 0, 1 and 2 give 4, 8 and 16 pixels per frame.
				scrollStep = 4 * (speedLevel == 0 ? 1 : speedLevel == 1 ? 2 : 4);
				verticalOffset = gridSize;
				boardOffsetY = gridSize;
				if (screenState == 100) {
					// Places the spawn near the far edge of the view, clamped at 0. With columns =
					// 24 and spawn getUnitX 30: (30 - 24 + 1) * 16 = 112.
					int left = (getUnitX(activeIds[currentSlot]) - visibleCols + 1) * blockSize;
					int top = (getUnitY(activeIds[currentSlot]) - visibleRows + 1) * gridSize;
					offsetX = left > 0 ? left : 0;
					offsetY = top > 0 ? top : 0;
				} else if (savedCol == 0 && savedRow == 0) {
					cursorCol = getUnitX(activeIds[currentSlot]) - offsetX / cellWidth;
					cursorRow = getUnitY(activeIds[currentSlot]) - offsetY / cellHeight;
				} else {
					cursorCol = savedCol;
					cursorRow = savedRow;
					offsetX = savedCameraX;
					offsetY = savedCameraY;
					verticalOffset = savedVerticalOffset;
					boardOffsetY = savedBoardOffsetY;
				}
				try {
					distanceGrid = buildPassability(mapGrid, 0);
				} catch (Exception ex) {
					System.out.println("scan_game_field");
					ex.printStackTrace();
				}
				// Actors are drawn in row order, so units further down overlap those above.
				sortItemOrder();
				cameraFollow = true;
				// One animation state per actor, indexed like actorIds.
				unitStates = new byte[actorIds.length];
				// Loads image 9, which the paused overview needs.
				prepareScene(9);
				break;
			}

			case 1:
				menuSelection = savedMenuSelection;
				// The cursor marker sits at the right and bottom cells of the selected menu
				// region.
				markerX = regionRight(menuLayout, menuSelection);
				markerY = regionBottom(menuLayout, menuSelection);
				pathData = null;
				releaseImage(5);
				// Coming from the intro (200) or the save menu (20), the title music starts on the
				// first menu frame.
				if (screenState == 200 || screenState == 20) {
					titleMusicPending = true;
				}
				break;

			// unitStates gets one entry per pair of the area shown: area 0 for screen 17, area 1
			// (field 3) for 2 and area 2 (field 5) for 18.
			case 2:
			case 17:
			case 18:
				if (pendingState == 17) {
					unitStates = new byte[getTroopCount(currentSlot)];
				}
				if (pendingState == 2) {
					unitStates = new byte[unitData[13 * currentSlot + 3]];
				}
				if (pendingState == 18) {
					unitStates = new byte[unitData[13 * currentSlot + 5]];
				}
				textLines = getWrappedLines(282, 176 - 3 * baseTileWidth);
				regionCount = 0;
				slotColumns = 0;
				slotCol = 0;
				slotRow = 0;
				// The first entry starts highlighted when the list is not empty.
				if (unitStates.length > 0) {
					unitStates[0] = 1;
				}
				topScrollPos = 0;
				markerX = slotRects[2];
				markerY = slotRects[3];
				break;

			case 3:
				// Eight bytes of slotRects per row.
				recordCount = slotRects.length / 8;
				itemsPerPage = 3;
				separateStacks = false;
				topScrollPos = 0;
				bottomScrollPos = 0;
				markerX = regionRight(slotRects, gridCursorCol + itemsPerPage
						* 2 * gridCursorRow);
				markerY = regionBottom(slotRects, gridCursorCol
						+ itemsPerPage * 2 * gridCursorRow);
				if (actionKind == 0) {
					textLines = getWrappedLines(282, 176 - 3 * baseTileWidth);
				}
				// One state per pair in either trade list, left list first.
				unitStates = new byte[firstTeam.length / 2
				                          + secondTeam.length / 2];
				break;

			case 5: {
				int textid;
				// The help text is 282 for the troop trade, otherwise the help text of the chosen
				// command record.
				if (actionKind == 0) {
					textid = 282;
				} else if (sideIndex == 0) {
					textid = commandTable[firstTeam[unitCursor * 2] * commandStride + 2];
				} else {
					textid = commandTable[secondTeam[unitCursor * 2] * commandStride + 2];
				}
				textLines = getWrappedLines(textid, 176 - 3 * baseTileWidth);
				tradeAmount = 0;
				totalPrice = 0;
				break;
			}

			// Battle setup: the frame sits one small tile below the top, and the reach of the
			// first unit is computed at once.
			case 6:
				verticalOffset = baseTileHeight;
				boardOffsetY = baseTileHeight;
				cameraFollow = false;
				moving = false;
				pathData = null;
				scrollStep = 4;
				targetUnit = 100;
				// battlePositions holds (column, row) pairs; the pixel extent is column * blockSize.
				unitPixelX = (short) (battlePositions[currentIndex * 2] * blockSize);
				unitPixelY = (short) (battlePositions[currentIndex * 2 + 1] * blockSize);
				if (savedBattleCol == 0 && savedBattleRow == 0) {
					cursorCol = battlePositions[currentIndex * 2];
					cursorRow = battlePositions[currentIndex * 2 + 1];
				} else {
					cursorCol = savedBattleCol;
					cursorRow = savedBattleRow;
				}
				// Marks the cells the acting unit can reach, for drawReachableTiles.
				computeReach();
				// One state per battle unit, plus a last entry used by item effects.
				unitStates = new byte[unitOrder.length + 1];
				attacking = false;
				break;

			case 7:
			case 11:
			case 22:
				cursorPos = 0;
				menuSelection = 0;
				panelX = baseTileWidth;
				// Centres the text block vertically: mapHeight 10 with cellHeight 8 gives (208 - 80) /
				// 2 = 64.
				verticalOffset = (208 - mapHeight * cellHeight) / 2;
				boardOffsetY = (208 - mapHeight * cellHeight) / 2;
				break;

			case 8:
				textLines = getWrappedLines(252, 176 - 3 * baseTileWidth);
				break;

			case 9:
				textLines = getWrappedLines(300, 176 - 3 * baseTileWidth);
				break;

			case 10:
				if (hotspots != null) {
					markerX = regionX(hotspots, hotspotIndex);
					markerY = regionY(hotspots, hotspotIndex);
				}
				break;

			// Menus 13 and 19 sit one cell above the bottom of the screen, and 15 and 20 two cells
			// above.
			case 13:
			case 19:
				menuSelection = 0;
				verticalOffset = 208 - (mapHeight + 1) * cellHeight;
				boardOffsetY = 208 - (mapHeight + 1) * cellHeight;
				break;

			case 14:
				listDirty = true;
				pageDirty = false;
				noticeCursor = 0;
				noticePage = 0;
				scrollMode = 0;
				break;

			case 15:
				menuSelection = 0;
				verticalOffset = 208 - (mapHeight + 2) * cellHeight;
				boardOffsetY = 208 - (mapHeight + 2) * cellHeight;
				break;

			case 16:
				// Requires unitStates from an earlier scene with at least one entry.
				unitStates[0] = 1;
				textLines = getWrappedLines(helpTextId, 176 - 3 * baseTileWidth);
				cursorPos = 0;
				break;

			case 20:
				panelX = 176 - baseTileWidth * 8;
				menuSelection = 0;
				verticalOffset = 208 - (mapHeight + 2) * cellHeight;
				boardOffsetY = 208 - (mapHeight + 2) * cellHeight;
				break;

			case 21: {
				// collect the text of every quest in progress
				stringData = new byte[0];
				int total = 0;
				for (int i = 0; i < progressFlags.length; i++) {
					// Each in-progress quest contributes text 200 + its index.
					if (progressFlags[i] == 1) {
						byte[] part = copyBytesRange(textBytes, textOffsets[200 + i], 1,
								textOffsets[201 + i] - textOffsets[200 + i]);
						stringData = insertRecords(stringData, part, stringData.length, 0, part.length);
						total += part.length;
					}
				}
				// Trims the buffer to the total length of the appended texts.
				stringData = resizeBytes(stringData, total);
				stringLines = splitLines(stringData, 0, 176 - 3 * baseTileWidth);
				break;
			}

			default:
				break;
			}
			// The switch is committed only after setup succeeded, and pendingState returns to
			// "none".
			screenState = pendingState;
			pendingState = 300;
			resetViewport();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("init_scene");
		}
	}

    /**
     * Loads the map file that belongs to the given stage.
     *
     * @param index stage index
     */
    public static void loadStage(short index) {
        if (index == 0) {
            // The map layout is named after its area number, so area 12 loads 12.tmp.
            loadMap(index, "" + currentArea + "");
        } else if (index == 3
                && actionKind == 0) {
            // The troop trade (screen 3 with actionKind 0) uses layout i19, and the title menu
            // uses i21 without a save and i20 with one.
            loadMap(index, "i19");
        } else if (index == 1
                && titleMenuMode == 0) {
            loadMap(index, "i21");
        } else if (index == 1
                && titleMenuMode == 1) {
            loadMap(index, "i20");
        } else {
            // index must be below mapFileIds.length, 23.
            loadMap(index, "i" + mapFileIds[index] + "");
        }
    }

    /**
     * Loads a map, configures the tile grid and scans its regions.
     *
     * @param index stage index
     * @param name map file name without extension
     */
    public static void loadMap(short index, String name) {
        // Screens 0 and 6 use the large tile set on image 5. Every other screen uses small tiles
        // on image 4 and has its layout scanned for regions.
        if ((index == 0) || (index == 6)) {
            cellWidth = blockSize;
            cellHeight = gridSize;
            tileImageId = 5;
        } else {
            cellWidth = baseTileWidth;
            cellHeight = baseTileHeight;
            tileImageId = 4;
        }
        // The sheet is cut into cells of the chosen size; a 96-pixel-wide sheet of 16-pixel tiles
        // gives 6 columns.
        frameCols = getImage(tileImageId).getWidth() / cellWidth;
        frameRows = getImage(tileImageId).getHeight() / cellHeight;
        frameCount = frameCols * frameRows;
        try {
            mapGrid = readTable(name + ".tmp");
            mapWidth = (short) mapGrid.length;
            mapHeight = (short) mapGrid[0].length;
            // A map 20 columns of 16 pixels wide gives 320 - 176 = 144.
            maxOffsetX = (mapWidth * cellWidth) - 176;
            // With 40 rows of 8 and baseTileHeight 8, this gives 320 - (208 - 32) = 144.
            maxOffsetY = mapHeight * cellHeight - (208 - baseTileHeight * 4);
            // With 16-pixel tiles this gives 175 / 16 + 2 = 12 columns and (208 - 17) / 16 + 2 =
            // 13 rows, so the ring is exactly the 192 by 208 frame image. A map smaller than the
            // screen caps both values.
            visibleCols = 175 / cellWidth + 2;
            visibleRows = (208 - cellHeight - 1) / cellHeight + 2;
            if (mapWidth < visibleCols) {
                visibleCols = mapWidth;
            }
            if (mapHeight < visibleRows) {
                visibleRows = mapHeight;
            }
            if ((index != 0) && index != 6) {
                // On failure the previous layout stays in place.
                scanMapRegions(mapGrid);
            }
        } catch (Exception ex) {
        }

    }

    /**
     * frameImage is a ring buffer of visibleCols by visibleRows cells. When the camera crosses a
     * cell boundary, only the newly exposed column or row is drawn into the slot that scrolled
     * out, and headCol or headRow moves, so drawMap can copy the ring in up to four pieces.
     */
    private static final void updateViewport() {
        int i;
        int j;
        int mapLine;
        int ringSlot;
        int colIndex = offsetX / cellWidth;
        int rowIndex = offsetY / cellHeight;

        if (colIndex != lastCol) {
            if (colIndex < lastCol) {
                headCol--;
                if (headCol < 0) {
                    headCol = visibleCols - 1;
                }
                mapLine = colIndex;
                ringSlot = headCol;
            } else {
                // Moving right, the leftmost slot receives the column entering on the right and
                // the head moves on: with 12 columns and head 0, going from column 0 to 1 draws
                // column 12 into slot 0 and makes slot 1 the head.
                ringSlot = headCol;
                headCol++;
                if (headCol >= visibleCols) {
                    headCol = 0;
                }
                mapLine = (colIndex + visibleCols) - 1;
            }
            // Each slot in the new column is drawn with the map row cached for its ring row.
            colCache[ringSlot] = mapLine;
            for (int ringRow = 0; ringRow < visibleRows; ringRow++) {
                i = ringRow * cellHeight;
                drawCell(frameGraphics,
                        mapGrid,
                        tileImageId,
                        ringSlot * cellWidth,
                        i,
                        mapLine,
                        rowCache[ringRow],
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
                mapLine = rowIndex;
                ringSlot = headRow;
            } else {
                ringSlot = headRow;
                headRow++;
                if (headRow >= visibleRows) {
                    headRow = 0;
                }
                mapLine = (rowIndex + visibleRows) - 1;
            }
            rowCache[ringSlot] = mapLine;
            for (int ringCol = 0; ringCol < visibleCols; ringCol++) {
                j = ringCol * cellWidth;
                drawCell(frameGraphics,
                        mapGrid,
                        tileImageId,
                        j,
                        ringSlot * cellHeight,
                        colCache[ringCol],
                        mapLine,
                        frameCols,
                        frameCount,
                        cellWidth,
                        cellHeight);

            }

        }
        lastCol = colIndex;
        lastRow = rowIndex;
        // randomly swap animated tiles after a random delay
        if (((!moving || !cameraFollow))
                && (System.currentTimeMillis() - lastEventTime) > eventDelay) {
            for (int mapCol = 0; mapCol < mapGrid.length; mapCol++) {
                for (int mapRow = 0; mapRow < mapGrid[0].length; mapRow++) {
                    if ((mapGrid[mapCol][mapRow] != 46)
                            && (mapGrid[mapCol][mapRow] != 47)
                            && (mapGrid[mapCol][mapRow] != 49)) {
                        continue;
                    }
                    // Tiles 46, 47 and 49 change at random to 46 or 47. A draw of 0 out of 0-2, or
                    // 2 out of 0-2, ends the scan of that map column early.
                    if (randomUpTo(2) == 0) {
                        break;
                    }
                    i = randomUpTo(3);
                    if (i == 2) {
                        break;
                    }

                    mapGrid[mapCol][mapRow] = (byte) (46 + i);
                    int ringX = mapCol * cellWidth;
                    int ringY = mapRow * cellHeight;
                    // Wraps the tile's map position into the ring and shifts it by the anchor cell
                    // from the last full redraw.
                    if (ringX > visibleCols * cellWidth) {
                        ringX -= visibleCols * cellWidth;
                    }
                    int drawX = ringX - anchorCol * cellWidth;
                    if (ringY > imageHeight) {
                        ringY -= imageHeight;
                    }
                    int drawY = ringY - anchorRow * cellHeight;
                    // Only tiles inside the visible area are redrawn into the ring.
                    if (((((mapCol * cellWidth) > (lastCol * cellWidth)) && ((mapCol * cellWidth) < (176 + lastCol * cellWidth)))) && ((((mapRow * cellHeight) > (lastRow * cellHeight)) && ((mapRow * cellHeight) < (208 - 2 * cellHeight + lastRow * cellHeight))))) {
                        drawCell(frameGraphics, mapGrid, tileImageId, drawX, drawY, mapCol, mapRow, frameCols, frameCount, cellWidth, cellHeight);
                    }
                    lastEventTime = System.currentTimeMillis();
                    eventDelay = randomUpTo(10000);
                }

            }
        }
    }

    /**
     * Redraws every ring slot, which re-bases the ring at the current camera cell.
     */
    private static final void resetViewport() {
        short[] fullRange = {
            0, 0, (short) (visibleCols - 1), (short) (visibleRows - 1)};
        redrawViewport(fullRange);
    }

    /**
     * Resets the viewport caches and draws the cells inside the given range.
     *
     * @param range first column, first row, last column, last row
     */
    private static final void redrawViewport(short[] range) {
        // Re-bases the ring: slot i holds column lastCol + i and slot j holds row lastRow + j,
        // with both heads at 0. The anchor cell is recorded for random tile updates.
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
                // range is in slot coordinates, inclusive. Slots outside it get cache entries but are
                // not redrawn.
                if (!(((i >= range[0])
                        && (i <= range[2])
                        && (j >= range[1])
                        && (j <= range[3])))) {
                    continue;
                }
                drawCell(frameGraphics,
                        mapGrid,
                        tileImageId,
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

    static public int tileOffsetX(int tileId, int cols, int count, int width) {
        if (tileId < count) {
            // Ids below count come from a regular sheet. With cols 6, width 8 and id 14, x is (14 % 6)*8
            // = 16 and y is (14/6)*8 = 16. Higher ids use per-id offset tables.
            return (tileId % cols) * width;
        }
        // Ids at or above count use the extra-tile offset tables, small or large chosen by
        // comparing the tile width with baseTileWidth.
        if (width == baseTileWidth) {
            return smallTileOffsetX[tileId - count];
        }
        return largeTileOffsetX[tileId - count];
    }

    static public int tileOffsetY(int tileId, int cols, int count, int height) {
        if (tileId < count) {
            return (tileId / cols) * height;
        }
        if (height == baseTileHeight) {
            return smallTileOffsetY[tileId - count];
        }
        return largeTileOffsetY[tileId - count];
    }

    /**
     * A coordinate one past the last column or row reads the last one, so x = mapWidth reads
     * mapWidth - 1. Anything further out returns 0 through the caught exception.
     */
    public static short getCellType(byte[][] grid, int x, int y) {
        try {
            return toUnsigned(grid[x - ((x > mapWidth - 1) ? 1 : 0)][y - ((y > (mapHeight) - 1) ? 1 : 0)]);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * On the map, border cells also get sprite 36, unless edgeHintShown is set.
     */
    public static void drawCell(Graphics g, byte[][] grid, short imageId, int x, int y, int c, int r, int cols, int cnt, int w, int h) {
        drawTile(g, getCellType(grid, c, r), imageId, x, y, cols, cnt, w, h);
        if (((screenState == 0)
                && !edgeHintShown)
                && ((c == 0)
                || (r == 0)
                || (c >= grid.length - 1)
                || (r >= grid[0].length - 1))) {
            drawSprite(g, 36, x, y, 0, boundsRect);
        }
    }

    /**
     * The clip is set to the cell and the whole sheet is drawn shifted, so only the tile's own
     * cell shows. A failure is printed, and drawing goes on.
     */
    public static void drawTile(Graphics g, short tileId, short imageId, int x, int y, int cols, int cnt, int w, int h) {
        try {
            g.setClip(x, y, w, h);
            g.drawImage(getImage(imageId)
                    , x - tileOffsetX(tileId, cols, cnt, w)
                    , y - tileOffsetY(tileId, cols, cnt, h)
                    , 0);
        } catch (Exception ex) {
            System.out.println("render_tile");
            ex.printStackTrace();
        }
    }

    /**
     * Draws every cell of grid with its top-left at x, y.
     */
    static public void drawMapArea(Graphics g, byte[][] grid, short imageId, int x, int y, int cols, int count, int width, int height) {
        for (int c = 0; c <= (grid.length) - 1; c++) {
            for (int r = 0; r <= (grid[0].length) - 1; r++) {
                drawCell(g, grid, imageId, x + c * width, y + r * height, c, r, cols, count, width, height);
            }
        }
    }

    /**
     * Records every framed region in a small-tile layout. Records are (left, top, right, bottom)
     * in cells and are added in scan order, row by row, so region numbers follow the order of
     * their top-left corners. The scroll-track ends go into scrollTable, where a track end at cell
     * (0, 0) counts as unset.
     */
    public static void scanMapRegions(byte[][] grid) {
        scrollTable = new byte[8];
        mapRects = new byte[0];
        slotRects = new byte[0];
        menuLayout = new byte[0];
        hotspots = new byte[0];

        for (byte y = 0; y < mapHeight; y++) {
            for (byte x = 0; x < mapWidth; x++) {
                if (containsCode(grid[x][y], SPECIAL_TILES)) {
                    // walk down to the bottom edge, then right to the corner
                    byte right = x;
                    byte bottom = y;
                    // These walks have no bounds. Every corner tile needs a PAIRED_TILES_FIRST tile below it
                    // and a PAIRED_TILES_SECOND tile to the right of that, or the index exception ends loadMap's
                    // scan.
                    while (!(containsCode(grid[right][bottom], PAIRED_TILES_FIRST))) {
                        bottom++;
                    }
                    while (!(containsCode(grid[right][bottom], PAIRED_TILES_SECOND))) {
                        right++;
                    }
                    byte[] region = new byte[]{
                        x,
                        y,
                        right,
                        bottom
                    };
                    // The corner code decides which buffer receives the region. A corner with any
                    // other special code is walked but not stored.
                    if (((grid[x][y] == SPECIAL_TILES[0]))
                            || (grid[x][y] == SPECIAL_TILES[1])
                            || (grid[x][y] == SPECIAL_TILES[2])) {
                        mapRects = insertRecords(mapRects, region, mapRects.length, 0, 4);

                    } else if (((grid[x][y] == SPECIAL_TILES[3]))
                            || (grid[x][y] == SPECIAL_TILES[4])
                            || (grid[x][y] == SPECIAL_TILES[7])) {
                        slotRects = insertRecords(slotRects, region, slotRects.length, 0, 4);

                    } else if (((grid[x][y] == SPECIAL_TILES[5]))
                            || (grid[x][y] == SPECIAL_TILES[6])) {
                        menuLayout = insertRecords(menuLayout, region, menuLayout.length, 0, 4);
                    }
                } else if (containsCode(grid[x][y], EXTRA_TILES_FIRST)) {
                    byte[] region = new byte[]{
                        x,
                        y,
                        x,
                        y
                    };
                    hotspots = insertRecords(hotspots, region, hotspots.length, 0, 4);
                } else if ((grid[x][y] == EXTRA_TILES_SECOND[0])) {
                    if (((scrollTable[0] == 0)) && (scrollTable[1] == 0)) {
                        scrollTable[0] = x;
                        scrollTable[1] = y;
                    } else {
                        scrollTable[4] = x;
                        scrollTable[5] = y;
                    }
                } else if ((grid[x][y] == EXTRA_TILES_SECOND[1])) {
                    if (((scrollTable[2] == 0)) && (scrollTable[3] == 0)) {
                        scrollTable[2] = x;
                        scrollTable[3] = y;
                    } else {
                        scrollTable[6] = x;
                        scrollTable[7] = y;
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
    public static byte[] resizeBytes(byte[] data, int newLength) {
        // Truncates or zero-pads to newLength bytes, so 3 bytes resized to 5 end in two zeros. A
        // negative newLength returns the same array.
        if (newLength < 0) {
            return data;
        }
        int len = data.length;
        byte[] result = new byte[newLength];

        if (len > newLength) {
            System.arraycopy(data, 0, result, 0, newLength);
        } else {
            System.arraycopy(data, 0, result, 0, len);
        }
        return result;
    }

    /**
     * Array copy for short
     *
     * @return short[]
     */
    public static short[] resizeShorts(short[] data, int newLength) {
        // Same as resizeBytes, for shorts.
        if (newLength < 0) {
            return data;
        }
        int len = data.length;
        short[] result = new short[newLength];

        if (len > newLength) {
            System.arraycopy(data, 0, result, 0, newLength);
        } else {
            System.arraycopy(data, 0, result, 0, len);
        }
        return result;
    }

    /**
     * idx counts records of size bytes. The result drops that record and moves later ones down:
     * [a, b, c, d, e, f] with idx 1 and size 2 gives [a, b, e, f].
     */
    public static byte[] removeRecord(byte[] data, int idx, int size) {
        int len = data.length;
        if ((idx < 0) || (idx > len - 1)) {
            return data;
        }
        byte[] result = resizeBytes(data, len - size);
        System.arraycopy(data, (idx + 1) * size,
                result, idx * size,
                len - ((idx + 1) * size));
        data = null;
        return result;
    }

    /**
     * Copies count records of size bytes from offset. Callers often pass count 1 and a byte length
     * as size.
     */
    public static byte[] copyBytesRange(byte[] data, int offset, int count, int size) {
        byte[] result = new byte[count * size];
        System.arraycopy(data, offset, result, 0, count * size);
        return result;
    }

    /**
     * Replaces removeCount records of size bytes each, starting at byte offset, with the bytes of newBytes.
     */
    public static byte[] insertRecords(byte[] data, byte[] newBytes, int offset, int removeCount, int size) {
        int len = newBytes.length;
        // New length is data.length - size*removeCount + newBytes.length. With 10 bytes, offset 4,
        // removeCount 1, size 2 and an empty newBytes, the result is 8 bytes and bytes 6..9 move to
        // 4..7. removeCount 0 inserts and an empty newBytes deletes.
        byte[] result = resizeBytes(data, (data.length - (size) * removeCount + len));
        System.arraycopy(newBytes, 0, result, offset, len);
        System.arraycopy(data, (offset + removeCount * size),
                result, (offset + len),
                data.length - (offset + removeCount * size));
        return result;
    }

    /**
     * Merges the entries of one slot area into another; quantities are capped at 120.
     *
     * @param dest receiving slot
     * @param src source slot
     * @param area area index within the slot
     */
    public static void addSlotItems(short dest, short src, int area) {
        int srcPos;
        // Each slot owns 13 shorts. Short 2*area is the area's start offset in troopData and
        // 2*area+1 its count of two-byte id/quantity records.
        for (int i = 0; i < unitData[(src * 13) + area * 2 + 1]; i++) {
            boolean merged = false;
            srcPos = (unitData[(src * 13) + area * 2]) + i * 2;
            // An existing entry with the same id absorbs the amount only while below 120, and the
            // total is capped at 120: 110 plus 30 stores 120.
            for (int j = 0; j < unitData[(dest * 13) + area * 2 + 1]; j++) {
                if (((troopData[(unitData[(dest * 13) + area * 2]) + j * 2] != troopData[srcPos]))
                        || (troopData[(unitData[(dest * 13) + area * 2]) + j * 2 + 1] >= 120)) {
                    continue;
                }
                int qty = troopData[(unitData[(dest * 13) + area * 2]) + j * 2 + 1] + troopData[srcPos + 1];
                troopData[(unitData[(dest * 13) + area * 2]) + j * 2 + 1] = (byte) ((qty < 120) ? qty : 120);
                merged = true;
                break;
            }
            if (!merged) {
                // Area 0 of the receiving slot holds at most five entries, and further unmatched
                // entries are dropped.
                if ((area == 0) && (getTroopCount(dest) >= 5)) {
                    continue;
                }
                byte[] record = copyBytesRange(troopData, srcPos, 1, 2);
                troopData = insertRecords(troopData, record, (unitData[(dest * 13) + area * 2]) + unitData[(dest * 13) + 1 + area * 2] * 2, 0, 2);
                // The insertion moves data of every later slot, so offsets are read from unitData
                // again on the next pass.
                shiftSlotOffsets(dest, record.length, area);
            }
            // Receiving id 3 in area 1 sets slot 0's step field (unitData[9]) to 45;
            // removeSlotItem sets it to 30.
            if ((troopData[(unitData[(src * 13) + area * 2]) + i * 2] == 3) && (area == 1)) {
                unitData[9] = 45;
            }
        }
        // After an area-0 merge, field 11 of slot 1 (unitData[24]) is set to 26.
        if ((area == 0)
                && (unitData[24] != 26)) {
            unitData[24] = 26;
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
        // Looks for itemId in the active slot's area. Each match removes count records and shrinks
        // the area through shiftSlotOffsets.
        for (int i = 0; i < unitData[activeSlot * 13 + 2 * area + 1]; i++) {
            int pos = i * 2 + unitData[activeSlot * 13 + 2 * area];

            if (troopData[pos] == itemId) {
                byte[] empty = new byte[0];
                troopData = insertRecords(troopData, empty, pos, count, 2);
                shiftSlotOffsets(activeSlot, -count * 2, area);
            }
            // For item 3 in area 1, slot 0's step field is set to 30 whenever the area has
            // entries.
            if ((itemId == 3)
                    && (area == 1)) {
                unitData[9] = 30;
            }
        }

    }

    public static void removeSlotAt(int pos, int count) {
        // pos is a byte offset in troopData and must fall inside the active slot's area 0.
        if ((pos < unitData[activeSlot * 13])
                || (pos >= (unitData[activeSlot * 13] + getTroopCount(activeSlot) * 2))) {
            return;
        }
        byte[] empty = new byte[0];
        troopData = insertRecords(troopData, empty, pos, count, 2);
        shiftSlotOffsets(activeSlot, -count * 2, 0);
    }

    /**
     * delta is in bytes. The area's count grows by delta / 2, the starts of this slot's later
     * areas (area 0 moves 1 and 2, area 1 moves 2) shift by delta, and so do all three starts of
     * every later slot. Gaining one pair in area 0 of slot 3 adds 1 to field 1, 2 to fields 2 and
     * 4, and 2 to fields 0, 2 and 4 of slots 4 and up.
     */
    public static void shiftSlotOffsets(int slotIdx, int delta, int area) {
        unitData[(slotIdx * 13) + 1 + area * 2] += delta / 2;
        if (area < 1) {
            unitData[(slotIdx * 13) + 2] += delta;
        }
        if (area < 2) {
            unitData[(slotIdx * 13) + 4] += delta;
        }
        for (int k = slotIdx + 1; k < unitData.length / 13; k++) {
            unitData[k * 13] += delta;
            unitData[(k * 13) + 2] += delta;
            unitData[(k * 13) + 4] += delta;
        }
    }

    /**
     * Reads a field of the i-th four-byte region record.
     *
     * @param regions region records
     * @param i record index
     * @return field value
     */
    public static final byte regionX(byte[] regions, int i) {
        return regions[i * 4];
    }

    public static final byte regionY(byte[] regions, int i) {
        return regions[i * 4 + 1];
    }

    public static final byte regionRight(byte[] regions, int i) {
        return regions[i * 4 + 2];
    }

    public static final byte regionBottom(byte[] regions, int i) {
        return regions[i * 4 + 3];
    }

    /**
     * Rows covered by the region, both ends included: top 3 and bottom 5 give 3.
     */
    public static final byte regionHeight(byte[] regions, int i) {
        return (byte) (regions[i * 4 + 3] - regions[i * 4 + 1] + 1);
    }

    /**
     * Builds a grid of 0 (blocked) and 100 (free) cells for the given mode.
     *
     * @param grid map grid
     * @param mode 0 for the map, 6 for battle
     * @return passability grid
     */
    public static byte[][] buildPassability(byte[][] grid, int mode) {
        byte ret[][] = new byte[mapWidth][mapHeight];
        for (byte y = 0; y < mapHeight; y++) {
            for (byte x = 0; x < mapWidth; x++) {
                // A cell is blocked only if its terrainKinds entry is 5. In debug mode (walk
                // anywhere) this holds only for mode 6, and every byte value needs a terrainKinds entry.
                ret[x][y] = ((terrainKinds[toUnsigned(grid[x][y])] == 5))
                        && ((!debugMode) || (mode == 6))
                        ? (byte) 0 : (byte) 100;
                if (ret[x][y] == 0) {
                    continue;
                }
                // Mode 0 also blocks free cells where findUnitAt finds a unit (not 100).
                if (mode == 0) {
                    if ((findUnitAt(x, y) != 100)) {
                        ret[x][y] = 0;
                    }
                } else if (mode == 6) {
                    // Mode 6 (battle) also blocks free cells where a living battle unit stands.
                    for (int q = 0; q < unitOrder.length; q++) {
                        byte unitIndex = unitOrder[q];
                        if (((x == battlePositions[unitIndex * 2]))
                                && (y == battlePositions[unitIndex * 2 + 1])
                                && ((battleUnits[unitIndex * 2 + 1] > 0))) {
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
        if (!moving && !cameraFollow) {
            return;
        }
        oldX = offsetX;
        oldY = offsetY;
        // With 16-pixel cells and 12 columns, the view scrolls left while the player is within 80
        // pixels of the view's left edge and right when the player is more than 120 pixels in.
        if (offsetX > 0
                && ((playerX - offsetX) < cellWidth * (visibleCols - 1) / 2 / cellWidth * cellWidth)) {
            offsetX -= scrollStep;
        } else if (offsetX < maxOffsetX
                && ((playerX - offsetX) > ((88 + 2 * cellWidth) / cellWidth * cellWidth))) {
            offsetX += scrollStep;
        } else if (offsetX > 0 && ((playerX - offsetX) < (88 - 2 * cellWidth) / cellWidth * cellWidth)) {
            offsetX -= scrollStep;
        }

        // Vertically, with 13 rows of 16 pixels, the thresholds are 96 and 128 pixels.
        if (offsetY > 0 && (playerY - offsetY) < cellHeight * (visibleRows - 1) / 2 / cellHeight * cellHeight) {
            offsetY -= scrollStep;
        } else if (offsetY < maxOffsetY && ((playerY - offsetY) > ((104 + 2 * cellHeight) / cellHeight * cellHeight))) {
            offsetY += scrollStep;
        } else if (offsetY > 0 && ((playerY - offsetY) < (104 - 2 * cellHeight) / cellHeight * cellHeight)) {
            offsetY -= scrollStep;
        }

        // Once a following camera stops, it snaps to whole cells, ends following, and puts the
        // cursor on the current unit.
        if (((oldX == offsetX)) && (oldY == offsetY) && ((cameraFollow))) {
            offsetX = offsetX / cellWidth * cellWidth;
            offsetY = offsetY / cellHeight * cellHeight;
            oldX = offsetX;
            oldY = offsetY;
            cameraFollow = false;
            cursorCol = getUnitX(currentSlot) - offsetX / cellWidth;
            cursorRow = getUnitY(currentSlot) - offsetY / cellHeight;
        }
    }

    private static final void moveViewport(int dx, int dy) {
        // A move that would leave 0 to max is dropped entirely, not clamped.
        if (((offsetX + dx < 0)) || (offsetX + dx > maxOffsetX)) {
        } else {
            offsetX += dx;
        }
        if (((offsetY + dy < 0)) || (offsetY + dy > maxOffsetY)) {
        } else {
            offsetY += dy;
        }
    }

    private static final void updateCursor() {
        // menuLayout must hold at least one record, because the regionRight read below fails on an empty
        // buffer.
        int max = menuLayout.length / 4 - 1;
        // UP from the first entry wraps to the last, and DOWN from the last wraps to the first.
        if (pendingKey == Canvas.UP) {
            if (menuSelection > 0) {
                menuSelection--;
            } else {
                menuSelection = max;
            }
        } else if (pendingKey == Canvas.DOWN) {
            if (menuSelection < max) {
                menuSelection++;
            } else {
                menuSelection = 0;
            }
        }
        pendingKey = 0;
        markerX = regionRight(menuLayout, menuSelection);
        markerY = regionBottom(menuLayout, menuSelection);
    }

    /**
     * Directions: UP, LEFT, RIGHT, DOWN. Repeats wait 500 ms except the first move, and at
     * a screen edge the view scrolls instead of the cursor.
     */
    private static final void moveCursor() {
        if (pendingKey == 0) {
            return;
        }
        // keyPressed sets keyRepeatReady, so the first step happens at once; a held key then
        // repeats every 500 ms.
        if (System.currentTimeMillis() - keyRepeatTime < 500L && !keyRepeatReady) {
            return;
        }
        keyRepeatReady = false;
        prevCursorCol = cursorCol;
        prevCursorRow = cursorRow;
        switch (pendingKey) {
            case Canvas.UP:
                if (cursorRow > 0) {
                    cursorRow--;
                } else if (offsetY > 0) {
                    moveViewport(0, -1 * cellHeight);
                    mapDirty = true;
                }
                break;
            case Canvas.LEFT:
                if (cursorCol > 0) {
                    cursorCol--;
                } else if (offsetX > 0) {
                    moveViewport(-1 * cellWidth, 0);
                    mapDirty = true;
                }
                break;
            case Canvas.RIGHT:
                // Battle lets the cursor reach the last visible column and row. The map stops one
                // column and three rows earlier and scrolls beyond that.
                if (cursorCol < (screenState == 6 ? visibleCols - 1 : visibleCols - 1 - 1)) {
                    cursorCol++;
                } else if (offsetX < maxOffsetX) {
                    moveViewport(1 * cellWidth, 0);
                    mapDirty = true;
                }
                break;
            case Canvas.DOWN:
                if (cursorRow < (screenState == 6 ? visibleRows - 1 : visibleRows - 1 - 1 - 1)) {
                    cursorRow++;
                } else if (offsetY < maxOffsetY) {
                    moveViewport(0, 1 * cellHeight);
                    mapDirty = true;
                }
        }
    }

    // Floods layer by layer from (startX,startY) and returns the step count on reaching (goalX,goalY), or 0 if it is unreachable
    public static byte fillDistances(byte[][] grid, byte goalX, byte goalY, byte startX, byte startY) {
        // grid must hold 0 for blocked cells and a value above 99 for free ones, as
        // buildPassability makes. The goal is marked 99 to stop the flood, and cells are numbered
        // by their step count from the start, which is 1. A goal two cells away returns 2.
        // computeReach passes the start as the goal, so the mark is overwritten and the flood
        // numbers every reachable cell, returning 0.
        grid[goalX][goalY] = 99;
        grid[startX][startY] = 1;
        byte dist = 1;
        boolean reached = false;
        if (blockedCell != null) {
            grid[blockedCell[0]][blockedCell[1]] = 0;
        }
		byte c;
		byte r;
        // Each pass grows the flood by one step from every cell numbered dist.
        for (byte iteration = 0; iteration < grid.length * grid[0].length; iteration++) {
            boolean changed = false;
            for (c = 0; c < grid[0].length; c++) {
                for (r = 0; r < grid.length; r++) {
                    if (grid[r][c] == dist) {
                        if (r < grid.length - 1 && grid[r + 1][c] > dist) {
                            if (grid[r + 1][c] == 99) {
                                reached = true;
                                break;
                            }
                            grid[r + 1][c] = (byte) (dist + 1);
                            changed = true;
                        }
                        if (r > 0 && grid[r - 1][c] > dist) {
                            if (grid[r - 1][c] == 99) {
                                reached = true;
                                break;
                            }
                            grid[r - 1][c] = (byte) (dist + 1);
                            changed = true;
                        }
                        if (c < grid[0].length - 1 && grid[r][c + 1] > dist) {
                            if (grid[r][c + 1] == 99) {
                                reached = true;
                                break;
                            }
                            grid[r][c + 1] = (byte) (dist + 1);
                            changed = true;
                        }
                        if (c > 0 && grid[r][c - 1] > dist) {
                            if (grid[r][c - 1] == 99) {
                                reached = true;
                                break;
                            }
                            grid[r][c - 1] = (byte) (dist + 1);
                            changed = true;
                        }
                    }
                }
                if (reached) {
                    break;
                }
            }
            if (reached) {
                return dist;
            }
            // A pass that numbers no new cell means the goal cannot be reached.
            if (!changed) {
                dist = 0;
                reached = true;
                break;
            }
            dist++;
        }
        return dist;
    }

    // Returns the (x,y) pairs of the walk from (targetX,targetY) to (startX,startY), or null if it is unreachable
    public static byte[] findPath(byte[][] cellTypes, byte[][] distances, byte targetX, byte targetY, byte startX, byte startY) {
        try {
            // Returns null without a search when the second cell is blocking terrain or both cells
            // are the same. On the map, a blocked second cell shows scene 291.
            if (terrainKinds[toUnsigned(cellTypes[startX][startY])] == 5 || (startX == targetX && startY == targetY)) {
                if (screenState == 0) {
                    if (startX != targetX || startY != targetY) {
                        loadScene((short) 291, (short) 0, true);
                    }
                }
                return null;
            }
            // A neighbouring second cell is a one-step path.
            if ((Math.abs(targetX - startX) == 1 && targetY == startY) || (Math.abs(targetY - startY) == 1 && targetX == startX)) {
                return new byte[]{startX, startY};
            }
            // The flood starts at the second cell, so the path is traced from the first cell back
            // toward the second.
            byte dist = fillDistances(distances, targetX, targetY, startX, startY);
            // On the map, an unreachable cell or one more than 63 steps away shows scene 292.
            if (dist == 0 || dist > 63) {
                if (screenState == 0) {
                    loadScene((short) 292, screenState, true);
                }
                return null;
            }
            short px;
            short py;
            // The first step is a neighbour of the first cell that carries the highest step
            // number.
            if (targetX < distances.length - 1 && distances[targetX + 1][targetY] == dist) {
                px = (short) (targetX + 1);
                py = targetY;
            } else if (targetX > 0 && distances[targetX - 1][targetY] == dist) {
                px = (short) (targetX - 1);
                py = targetY;
            } else if (targetY < distances[0].length - 1 && distances[targetX][targetY + 1] == dist) {
                px = targetX;
                py = (short) (targetY + 1);
            } else if (targetY > 0 && distances[targetX][targetY - 1] == dist) {
                px = targetX;
                py = (short) (targetY - 1);
            } else {
                return null;
            }
            int index = 0;
            // dist steps take dist pairs. A unit at (5, 5) and a cursor at (7, 5) give dist 2 and
            // the path [6, 5, 7, 5].
            byte[] path = new byte[dist * 2];
            byte nextIndex = (byte) (index + 1);
            path[index] = (byte) px;
            byte writeIndex = (byte) (nextIndex + 1);
            path[nextIndex] = (byte) py;
            while (dist-- > 2) {
                boolean valid = true;
                byte dir = 0;
                // Among neighbours one step closer, a later one in the order +x, -x, +y, -y
                // replaces the earlier choice, and checking stops once the chosen cell is in
                // avoidedTiles.
                if (px < distances.length - 1 && distances[px + 1][py] == dist) {
                    dir = 1;
                    valid = !containsCode(cellTypes[px + 1][py], avoidedTiles);
                }
                if (px > 0 && distances[px - 1][py] == dist && valid) {
                    dir = 2;
                    valid = !containsCode(cellTypes[px - 1][py], avoidedTiles);
                }
                if (py < distances[0].length - 1 && distances[px][py + 1] == dist && valid) {
                    dir = 3;
                    valid = !containsCode(cellTypes[px][py + 1], avoidedTiles);
                }
                if (py > 0 && distances[px][py - 1] == dist && valid) {
                    dir = 4;
                    valid = !containsCode(cellTypes[px][py - 1], avoidedTiles);
                }
                if (dir == 1) {
                    px++;
                }
                if (dir == 2) {
                    px--;
                }
                if (dir == 3) {
                    py++;
                }
                if (dir == 4) {
                    py--;
                }
                byte yIndex = (byte) (writeIndex + 1);
                path[writeIndex] = (byte) px;
                writeIndex = (byte) (yIndex + 1);
                path[yIndex] = (byte) py;
            }
            // The last pair is always the second cell itself.
            byte xIndex = (byte) (writeIndex + 1);
            path[writeIndex] = startX;
            byte yIndex = (byte) (xIndex + 1);
            path[xIndex] = startY;
            return path;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Advances the map unit that is being drawn as the current actor. An idle computer unit (any
     * slot but 0) with steps left plans a walk toward slot 0 and starts it if the walk fits its
     * steps, or else hands the turn on. While walking, it steps playerX and playerY, counts steps
     * in field 8, handles meetings, encounters and map edges at the end, and rebuilds passability.
     */
    public static void updateUnit(short unit) {
        byte blockW = (byte) blockSize;
        byte blockH = (byte) gridSize;
        // Planning waits until the camera has settled and the screen has been fully redrawn.
        if (!moving && !cameraFollow && !repaintAll) {
            if (unit != 0 && getUnitPower(unit) != 0) {
                // The walk goes from this unit's cell toward slot 0's cell, so it ends on slot 0.
                pathData = findPath(mapGrid, distanceGrid, (byte) unitData[unit * 13 + 6],
                        (byte) unitData[unit * 13 + 7],
                        (byte) unitData[6],
                        (byte) unitData[7]);
                // The half length is the number of steps and must not exceed getUnitPower(unit).
                if (pathData != null && pathData.length / 2 <= getUnitPower(unit)) {
                    moving = true;
                    unitStates[currentSlot] = 1;
                } else {
                    pathData = null;
                    advanceCommand();
                }
            }
            return;
        }
        int walkFrame = getUnitStatus(unit);
        // The walk only advances while the walker is on screen.
        if (playerX - offsetX < 0 || playerX - offsetX > 176 || playerY - offsetY < 0 || playerY - offsetY > 208) {
            return;
        }
        if (pathData != null) {
            if (pathStep > pathData.length - 2) {
                pathStep = 0;
                pathData = null;
                moving = false;
                unitStates[currentSlot] = 0;
                dirtyFlag = true;
                // A walk ending on the first column leaves to the map on the left (area - 1), with
                // the unit placed on the second-to-last column; the other edges work the same way,
                // with +1, -4 and +4.
                if ((playerX + offsetX) / blockW <= 0) {
                    playerX = (short) ((mapGrid.length - 2) * blockW);
                    nextArea = (short) (byte) (currentArea - 1);
                } else if (offsetX == maxOffsetX && playerX >= (mapGrid.length - 1) * blockW) {
                    playerX = (short) blockW;
                    nextArea = (short) (byte) (currentArea + 1);
                } else if ((playerY + offsetY) / blockH <= 0) {
                    playerY = (short) ((mapGrid[0].length - 2) * blockH);
                    nextArea = (short) (byte) (currentArea - 4);
                } else if (offsetY == maxOffsetY && playerY >= (mapGrid[0].length - 1) * blockH) {
                    playerY = (short) blockH;
                    nextArea = (short) (byte) (currentArea + 4);
                }
                unitData[unit * 13 + 6] = (short) (byte) (playerX / blockW);
                unitData[unit * 13 + 7] = (short) (byte) (playerY / blockH);
                cursorCol = (playerX - offsetX) / blockW;
                cursorRow = (playerY - offsetY) / blockH;
                // The unit's old cell is freed and its new one blocked for the next path.
                distanceGrid = buildPassability(mapGrid, 0);
                sortItemOrder();
                return;
            }
            // Before entering the last cell, the walk checks for another unit there. If there is
            // one, the walker stops a cell short and the meeting's event is queued.
            if (pathStep == pathData.length - 2) {
                for (int i = 0; i <= actorIds.length - 1; i++) {
                    short otherUnit = actorIds[i];
                    if (otherUnit != -1 && otherUnit != unit && pathData[pathStep] == getUnitX(otherUnit) && pathData[pathStep + 1] == getUnitY(otherUnit)) {
                        pathStep = 0;
                        pathData = null;
                        unitData[unit * 13 + 6] = (short) (byte) (playerX / blockW);
                        unitData[unit * 13 + 7] = (short) (byte) (playerY / blockH);
                        moving = false;
                        unitStates[currentSlot] = 0;
                        cursorCol = (playerX - offsetX) / blockW;
                        cursorRow = (playerY - offsetY) / blockH;
                        // If the mover is unit 0 it becomes activeSlot and the occupant targetSlot.
                        // Otherwise the mover becomes targetSlot and the occupant activeSlot.
                        if (unit == 0) {
                            activeSlot = unit;
                            for (int j = 0; j < actorIds.length; j++) {
                                if (actorIds[j] == unit) {
                                    activeActorIndex = (short) j;
                                    break;
                                }
                            }
                            targetSlot = otherUnit;
                            otherIndex = (short) i;
                        } else {
                            targetSlot = unit;
                            for (int j = 0; j < actorIds.length; j++) {
                                if (actorIds[j] == unit) {
                                    otherIndex = (short) j;
                                    break;
                                }
                            }
                            activeSlot = otherUnit;
                            activeActorIndex = (short) i;
                        }
                        // The event comes from field 11 of the targetSlot unit, as set by the
                        // branch above.
                        pendingEvent = unitData[targetSlot * 13 + 11];
                        return;
                    }
                }
                // Kind-1 terrain in the last cell stops the walk a cell short and shows a random
                // scene from 192 to 197.
                if (terrainKinds[toUnsigned(mapGrid[pathData[pathStep]][pathData[pathStep + 1]])] == 1) {
                    pathStep = 0;
                    pathData = null;
                    unitData[unit * 13 + 6] = (short) (byte) (playerX / blockW);
                    unitData[unit * 13 + 7] = (short) (byte) (playerY / blockH);
                    moving = false;
                    unitStates[currentSlot] = 0;
                    cursorCol = (playerX - offsetX) / blockW;
                    cursorRow = (playerY - offsetY) / blockH;
                    loadScene((short) (192 + randomUpTo(5)), (short) 0, true);
                    return;
                }
            }
            playerX = approach(playerX, pathData[pathStep]);
            playerY = approach(playerY, pathData[pathStep + 1]);
            // Reaching a cell corner moves to the next pair and counts one step into field 8.
            if (playerX == pathData[pathStep] * blockW && playerY == pathData[pathStep + 1] * blockH) {
                pathStep += 2;
                walkFrame++;
            }
        }
        unitData[unit * 13 + 8] = (short) (byte) walkFrame;
    }

    /**
     * Runs the battle walk and the computer's turns. A walk stops one cell short of an enemy and
     * attacks it, or ends by passing the turn on. A computer unit with a nonzero second attack
     * value shoots its best target at once; others walk toward the nearest player unit, cut to
     * their range.
     */
    public static void updateSelection() {
        if (pathData != null) {
            // findEntityAt(currentSlot) returns a raw index only for a unit of the other side, so
            // only an enemy on the last cell triggers the attack.
            if (pathStep == pathData.length - 2) {
                short entryIndex = findEntityAt(currentSlot, pathData[pathStep], pathData[pathStep + 1]);
                if (entryIndex < 100 && entryIndex != currentIndex) {
                    pathStep = 0;
                    pathData = null;
                    moving = false;
                    unitStates[currentIndex] = 0;
                    actionReady2 = true;
                    battlePositions[currentIndex * 2] = (byte) (unitPixelX / blockSize);
                    battlePositions[currentIndex * 2 + 1] = (byte) (unitPixelY / gridSize);
                    applyDamage(currentIndex, entryIndex, false);
                    return;
                }
            }
            if (pathStep > pathData.length - 2) {
                pathStep = 0;
                pathData = null;
                moving = false;
                unitStates[currentIndex] = 0;
                battlePositions[currentIndex * 2] = (byte) (unitPixelX / blockSize);
                battlePositions[currentIndex * 2 + 1] = (byte) (unitPixelY / gridSize);
                advanceEntity();
                sortRanksByKey();
                computeReach();
            } else {
                unitPixelX = approach(unitPixelX, pathData[pathStep]);
                unitPixelY = approach(unitPixelY, pathData[pathStep + 1]);
                if (unitPixelX == pathData[pathStep] * blockSize && unitPixelY == pathData[pathStep + 1] * gridSize) {
                    pathStep += 2;
                    return;
                }
            }
        } else if (currentSlot == targetSlot && battleUnits[currentIndex * 2 + 1] > 0 && targetUnit == 100) {
            short typeId = battleUnits[currentIndex * 2];
            if (unitStates[currentIndex] != 0) {
                return;
            }
            if (unitTypes[typeId * recordSize + 4] > 0) {
                targetUnit = findBestTarget();
                attacking = true;
                unitStates[currentIndex] = 2;
                aiRangedAttack = true;
                GameUtil.play(5);
                return;
            }
            passabilityDirty = true;
            computePath(currentIndex);
            if (pathData != null) {
                // The walk is cut to range steps; with range 3 the path keeps 6 bytes.
                int maxPathLength = unitTypes[typeId * recordSize + 6] * 2;
                if (maxPathLength < pathData.length) {
                    pathData = resizeBytes(pathData, maxPathLength);
                }
                moving = true;
                unitStates[currentIndex] = 1;
                hasTarget = true;
                actionReady2 = false;
            } else {
                advanceEntity();
                computeReach();
            }
        }
    }

    /**
     * Scans the player's side: the first living unit with a nonzero second attack value is chosen
     * at once, and otherwise the living unit with the largest amount. 100 means no living unit.
     */
    public static short findBestTarget() {
        short bestIndex = 100;
        short bestStrength = 0;
        for (short unitIndex = 0; unitIndex < getTroopCount(activeSlot); unitIndex++) {
            if (battleUnits[unitIndex * 2 + 1] > 0) {
                if (unitTypes[battleUnits[unitIndex * 2] * recordSize + 4] * 2 > 0) {
                    return unitIndex;
                }
                if (bestStrength < battleUnits[unitIndex * 2 + 1]) {
                    bestStrength = battleUnits[unitIndex * 2 + 1];
                    bestIndex = unitIndex;
                }
            }
        }
        return bestIndex;
    }

    /**
     * Picks the living unit of the activeSlot side with the shortest path from unit moverIndex.
     */
    public static final void computePath(short moverIndex) {
        short targetCount = getTroopCount(activeSlot);
        short bestLength = 127;
        short bestIndex = -100;
        pathData = null;

        for (int i = 0; i < targetCount; i++) {
            if (battleUnits[i * 2 + 1] > 0) {
                // Each search needs a fresh 0/100 grid, because findPath's flood overwrites it.
                distanceGrid = buildPassability(mapGrid, 6);
                pathData = findPath(mapGrid, distanceGrid, battlePositions[moverIndex * 2], battlePositions[moverIndex * 2 + 1],
                        battlePositions[i * 2], battlePositions[i * 2 + 1]);
                if (pathData != null) {
                    short pathLength = (short) (pathData.length / 2);
                    if (pathLength < bestLength) {
                        bestLength = pathLength;
                        bestIndex = (short) i;
                    }
                }
            }
        }

        // The last search left pathData for unit targetCount - 1, so a repeat is needed only when a
        // different unit won. With no path at all, bestIndex stays -100 and pathData stays null.
        if (bestIndex != targetCount - 1 && bestIndex != -100) {
            distanceGrid = buildPassability(mapGrid, 6);
            pathData = findPath(mapGrid, distanceGrid, battlePositions[moverIndex * 2], battlePositions[moverIndex * 2 + 1],
                    battlePositions[bestIndex * 2], battlePositions[bestIndex * 2 + 1]);
        }
    }

    /**
     * Damage per unit is attack minus armor, at least 1. The target's amount drops by the
     * attacker's whole units times that damage, without going below 0. An attacker with amount 35,
     * per-unit amount 10, attack 8 against armor 3 removes 3 * 5 = 15. It sets animation states 2
     * (attack), 3 (hit) or 4 (death) and records the pair for the counterattack.
     */
    public static void applyDamage(short attackerIndex, short targetIndex, boolean scripted) {
        byte powerScale = 1;
        byte bonusScale = 1;
        byte armorScale = 1;
        // An attacker on the player's side gets attackBonus and skillBonus; otherwise the player's
        // defender gets defenseBonus on armor.
        if (attackerIndex < getTroopCount(activeSlot)) {
            powerScale = attackBonus;
            bonusScale = skillBonus;
        } else {
            armorScale = defenseBonus;
        }

        short attackerType = battleUnits[attackerIndex * 2];
        short targetType = battleUnits[targetIndex * 2];
        // A plain attack uses byte 3, plus 50 when the attacker's byte 4 is zero and the target's
        // is not. A scripted attack, used for shots, uses byte 4.
        int damage = (scripted
                ? unitTypes[attackerType * recordSize + 4] * bonusScale
                : unitTypes[attackerType * recordSize + 3] * powerScale +
                (unitTypes[attackerType * recordSize + 4] == 0 &&
                        unitTypes[targetType * recordSize + 4] != 0 ? 50 : 0))
                - unitTypes[targetType * recordSize + 5] * armorScale;

        // A strong armor still costs the target at least one point per attacking unit.
        if (damage < 1) {
            damage = 1;
        }

        battleUnits[targetIndex * 2 + 1] -=
                battleUnits[attackerIndex * 2 + 1]
                        / unitTypes[attackerType * recordSize + 2] * damage;

        if (battleUnits[targetIndex * 2 + 1] < 0) {
            battleUnits[targetIndex * 2 + 1] = 0;
        }

        if (!scripted) {
            unitStates[attackerIndex] = 2;
        }

        if (battleUnits[targetIndex * 2 + 1] > 0) {
            unitStates[targetIndex] = 3;
        } else {
            unitStates[targetIndex] = 4;
        }

        // Starts the target's hit animation and blocks map and battle keys until it ends.
        activeEffect = targetIndex;
        targetUnit = targetIndex;
        attackerUnit = attackerIndex;

        if (!scripted) {
            GameUtil.play(1);
        }
    }

    /**
     * Lists slot 0 followed by every slot whose field 12 equals currentArea, and resets
     * currentSlot to 0. activeIds keeps this order, while actorIds is later reordered by row and
     * marked with -1.
     */
    public static final void buildUnitList() {
        currentSlot = 0;
        int count = 0;
        actorIds = new byte[100];

        actorIds[count] = (byte) currentSlot;
        count++;
        for (int slot = 1; slot < unitData.length / 13; slot++) {
            if (unitData[slot * 13 + 12] == currentArea) {
                actorIds[count] = (byte) slot;
                count++;
            }
        }

        actorIds = resizeBytes(actorIds, count);
        activeIds = new byte[count];
        System.arraycopy(actorIds, 0, activeIds, 0, count);
    }

    
	/**
	 * Each matching code in the pairs starting at unitData[2], unitData[3] pairs long, doubles a
	 * bonus. Code 6 doubles both attack and defense.
	 */
	public static void setupBattle() {
        attackBonus = 1;
        skillBonus = 1;
        defenseBonus = 1;
        for (int i = 0; i < unitData[3]; i++) {
            int offset = i * 2 + unitData[2];

            if (troopData[offset] == 10) {
                attackBonus = (byte) (attackBonus * 2);
            }
            if (troopData[offset] == 5) {
                skillBonus = (byte) (skillBonus * 2);
            }
            if (troopData[offset] == 8) {
                defenseBonus = (byte) (defenseBonus * 2);
            }
            if (troopData[offset] == 6) {
                attackBonus = (byte) (attackBonus * 2);
                defenseBonus = (byte) (defenseBonus * 2);
            }
        }

        // The activeSlot side fills the battle arrays first and the targetSlot side follows.
        short activeStart = getTroopStart(activeSlot);
        short activeCount = getTroopCount(activeSlot);
        short targetStart = getTroopStart(targetSlot);
        unitOrder = new byte[activeCount + getTroopCount(targetSlot)];
        removalFlags = new byte[activeCount + getTroopCount(targetSlot)];
        battlePositions = new byte[unitOrder.length * 2];
        battleUnits = new short[unitOrder.length * 2];

        // Each unit starts with its stored count times its type's per-unit amount, so 4 with an
        // amount of 10 gives 40. The player's side stands in column 0 from row 1 down.
        for (int i = 0; i <= unitOrder.length - 1; i++) {
            unitOrder[i] = (byte) i;
            removalFlags[i] = (byte) i;
            int offset = i * 2;
            if (i < activeCount) {
                battlePositions[offset] = 0;
                battlePositions[offset + 1] = (byte) (i + 1);
                short unitType = troopData[offset + activeStart];
                battleUnits[offset] = unitType;
                battleUnits[offset + 1] = (short) (troopData[offset + 1 + activeStart] * unitTypes[unitType * recordSize + 2]);
                continue;
            }

            // The other side stands in column (176 - 16) / 16 = 10 when blockSize is 16.
            battlePositions[offset] = (byte) ((176 - blockSize) / blockSize);
            battlePositions[offset + 1] = (byte) (i - activeCount + 1);
            short unitType = troopData[(i - activeCount) * 2 + targetStart];
            battleUnits[offset] = unitType;
            battleUnits[offset + 1] = (short) (troopData[(i - activeCount) * 2 + 1 + targetStart] * unitTypes[unitType * recordSize + 2]);
        }
    }

	
	/**
	 * Marks the cells the acting battle unit can move to. After flooding from its cell, cells
	 * numbered 1 to range + 1 become 100 and all others 0; the unit's own cell is numbered 1, so
	 * range 2 keeps cells up to two steps away.
	 */
	public static void computeReach(){
		actionReady2=true;
		distanceGrid = buildPassability(mapGrid, 6);
		byte unitCol = battlePositions[currentIndex * 2];
        byte unitRow = battlePositions[currentIndex * 2 + 1];
        fillDistances(distanceGrid, unitCol, unitRow, unitCol, unitRow);
        for (byte b = 0; b < distanceGrid[0].length; b++) {
        	for (byte c = 0; c < distanceGrid.length; c++) {
                if (distanceGrid[c][b] > 0 && distanceGrid[c][b] <= unitTypes[battleUnits[currentIndex * 2] * recordSize + 6] + 1) {
                    distanceGrid[c][b] = 100;
                } else {
                    distanceGrid[c][b] = 0;
                }
            }
        }
	}

	/**
	 * Moves one scrollStep toward goal times blockSize; blockSize is also used for y. With
	 * blockSize 16 and scrollStep 8, going from 32 to cell 3 takes two calls: 40, then 48. The
	 * tile size must be a multiple of scrollStep for the exact goal to be hit.
	 */
	public static short approach(short current, short goal) {
        if (current != goal * blockSize) {
            current += (current > goal * blockSize ? -scrollStep : scrollStep);
        }
        return current;
    }

	/**
	 * Draws the current screen. Screens 200 and 100 are drawn alone. Other screens first copy
	 * frameImage when repaintAll is set (always for screen 6), then draw their own content.
	 * Several screens also move their cursor here from pendingKey.
	 */
	public static void drawState(Graphics g) {
        if (screenState == 200) { drawIntro(g); return; }
        if (screenState == 100) { drawTitle(g); return; }
        // The branch is empty on purpose: the background is drawn only when repaintAll is set or the
        // state is 6.
        if (!repaintAll && screenState != 6) ;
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
                // Each slot record in unitData is 13 shorts. Fields 2 and 3 here give the troopData
                // range passed to copyBytesRange; states 17 and 18 use fields 0/1 and 4/5.
                drawGrid(g, (short)273, copyBytesRange(troopData, unitData[activeSlot * 13 + 2], unitData[activeSlot * 13 + 3], 2), commandTable, commandStride);
                drawCursorMarker(g);
                break;
            case 3:
                // slotRects holds 4 bytes per region, so length / 4 - 1 is its last region. The clip
                // runs from the top of region 0 to two rows below the last region.
                drawMap(g, new int[]{0, regionY(slotRects, 0) * cellHeight, 176, (regionBottom(slotRects, slotRects.length / 4 - 1) + 2) * cellHeight});
                drawTeams(g, firstTeam, secondTeam, actionKind);
                drawCursorMarker(g);
                break;
            // Status screen: each label goes into its mapRects region with its value in the next
            // one. The level text is 269, 270 or 271 for level 1, 2, or 3 and above.
            case 4:
                drawStatus(g, 247, mapRects);
                drawMenuButtons(g, 0, 229);
                
                drawLayoutItem(g, 245, mapRects, 2, 0);
                
                if (inputText != null) {
                    drawLayoutBox(g, inputText, mapRects, 3, 0);
                }
                
                drawLayoutItem(g, 285, mapRects, 4, 0);
                drawLayoutItem(g, 269 + (level < 4 ? level : 3) - 1, mapRects, 5, 0);
                drawSlotLabel(g, unitData[currentSlot * 13 + 10], (short)-1, slotRects, 0, 0);
                drawLayoutItem(g, 283, mapRects, 6, 0);
                drawLayoutBox(g, toDigits(score), mapRects, 7, 0);
                drawLayoutItem(g, 284, mapRects, 8, 0);
                drawLayoutBox(g, toDigits(levelUpScore), mapRects, 9, 0);
                drawLayoutItem(g, 268, mapRects, 10, 0);
                drawLayoutBox(g, toDigits(level), mapRects, 11, 0);
                drawLayoutItem(g, 286, mapRects, 12, 0);
                drawLayoutBox(g, toDigits(getUnitPower(activeSlot)), mapRects, 13, 0);
                
                // Image 2 is centred below the last mapRects region.
                drawImageAnchored(g, 2, 88, (regionBottom(mapRects, mapRects.length / 4 - 1) + 2) * cellHeight, Graphics.TOP | Graphics.HCENTER, activeBounds);
                
                break;
            case 5:                
            	// UP moves the option cursor up and DOWN moves it down, which keeps it in
            	// 0..1.
            	switch (pendingKey) {
	            	case Canvas.UP:
	            		optionCursor = optionCursor > 0 ? --optionCursor : optionCursor;
	            		break;
	            	case Canvas.DOWN:
	            		optionCursor = optionCursor == 0 ? ++optionCursor : optionCursor;
	            		break;
            	}
                markerX = regionRight(hotspots, optionCursor);
                markerY = regionBottom(hotspots, optionCursor);
                
                // repaintAll marks the first paint of this state. The labels go into the off-screen
                // frame once, before drawMap copies that frame to the screen.
                if (repaintAll) {
                	if (sideIndex == 0) {
                		
                		drawStatus(frameGraphics, 222, mapRects);
                		drawMenuButtons(frameGraphics, 222, 229);
                		
	                    // With actionKind 0, labels come from unitTypes records of recordSize bytes;
	                    // otherwise they come from commandTable records of commandStride bytes.
	                    // The team arrays hold two bytes per unit, hence unitCursor * 2.
	                    if (actionKind == 0) {
	                    	drawLayoutItem(frameGraphics, unitTypes[firstTeam[unitCursor * 2] * recordSize + 1], mapRects, 6, 0);	
	                    } else {
	                    	drawLayoutItem(frameGraphics, commandTable[firstTeam[unitCursor * 2] * commandStride + 1], mapRects, 6, 0);
	                    }
	                } else {
                		
                		drawStatus(frameGraphics, 223, mapRects);
                		drawMenuButtons(frameGraphics, 223, 229);
                		
	                    if (actionKind == 0) {
	                    	drawLayoutItem(frameGraphics, unitTypes[secondTeam[unitCursor * 2] * recordSize + 1], mapRects, 6, 0);
	                    } else {
	                    	drawLayoutItem(frameGraphics, commandTable[secondTeam[unitCursor * 2] * commandStride + 1], mapRects, 6, 0);
	                    }
	                }
                    
                    drawLayoutItem(frameGraphics, 224, mapRects, 4, 0);
                    drawLayoutItem(frameGraphics, 225, mapRects, 2, 4);
                    drawLayoutItem(frameGraphics, 226, mapRects, 3, 4);
                    
                    if (actionKind == 0) {
                    	if (sideIndex == 0) {
                    		// Selling from the left list pays 4/5 of the price, so 50 becomes 40.
                    		// Buying pays the full price.
                    		unitPrice = (short)(unitTypes[firstTeam[unitCursor * 2] * recordSize + 7] * 4 / 5);
                    	} else {
                    		unitPrice = unitTypes[secondTeam[unitCursor * 2] * recordSize + 7];
                    	}
                    } else {
                    	if (sideIndex == 0) {
                    		unitPrice = (short)(commandTable[firstTeam[unitCursor * 2] * commandStride + 3] * 4 / 5);
                    	} else {
                    		unitPrice = commandTable[secondTeam[unitCursor * 2] * commandStride + 3];
                    	}
                    }
                    
                    // After this, the off-screen labels and unitPrice are rebuilt only when
                    // repaintAll is set again.
                    repaintAll = false;
                }
                
                drawMap(g, defaultBounds);
                drawCursorMarker(g);

                drawLayoutBox(g, toDigits(unitPrice), mapRects, 2, 6);
                drawLayoutBox(g, toDigits(totalPrice), mapRects, 3, 6);
                drawLayoutBox(g, toDigits(tradeAmount), mapRects, 5, 0);
                
                if (sideIndex == 0) {
                	if (actionKind == 0) {
                		drawSlotLabel(g, unitTypes[firstTeam[unitCursor * 2] * recordSize], firstTeam[unitCursor * 2 + 1], slotRects, 0, unitCursor);	
                	} else {
                		drawSlotLabel(g, commandTable[firstTeam[unitCursor * 2] * commandStride], firstTeam[unitCursor * 2 + 1], slotRects, 0, unitCursor);
                	}
                } else {
                	if (actionKind == 0) {
                		drawSlotLabel(g, unitTypes[secondTeam[unitCursor * 2] * recordSize], secondTeam[unitCursor * 2 + 1], slotRects, 0, unitCursor);
                	} else {
                		drawSlotLabel(g, commandTable[secondTeam[unitCursor * 2] * commandStride], secondTeam[unitCursor * 2 + 1], slotRects, 0, unitCursor);
                	}
                }
                
                // The text rectangle is mapRects region 7 in pixels.
                int[] textClip = toScreenRect(mapRects, 7);
                if (actionKind == 0) {
                    cursorPos = drawScrollText(g, textBytes, textLines, cursorPos, textClip, 0, 0);
                    drawScrollText(g, stringData, stringLines, cursorPos, textClip, 2, 0);
                } else {
                    cursorPos = drawScrollText(g, textBytes, textLines, cursorPos, textClip, 0, 0);
                }
                break;
            case 6:
                paintGame(g);
				break;
            case 7:
            case 11:
                if (repaintAll) {
                	drawStatus(g, 276, mapRects);
                    drawLayoutItem(g, 232, menuLayout, 0, 0);

                    markerX = (regionX(menuLayout, 0) + regionRight(menuLayout, 0) + 1) / 2;
                    markerY = regionBottom(menuLayout, 0) + 1;

                    drawCursorMarker(g);
                }
                // A failure while drawing the map or the list is printed and swallowed, so
                // repaintAll is still cleared below.
                try {
                if (repaintAll || pendingKey != 0) {
                    drawMap(g, new int[]{0, verticalOffset + 2 * cellHeight, 176, verticalOffset + (mapGrid[0].length - 2) * cellHeight});
                    if (sceneFromBytes) {
                        cursorPos = drawScrollText(g, stringData, stringLines, cursorPos, toScreenRect(mapRects, 1), 0, 0);
                    } else {
                        cursorPos = drawScrollText(g, textBytes, textLines, cursorPos, toScreenRect(mapRects, 1), 0, 0);
                    }
                }
                } catch(Exception e) {
                	System.out.println("SCN_INFO_MESSAGE : 7");
                	e.printStackTrace();
                }
                repaintAll = false;
                break;
            case 8:
                drawStatus(g, 216, mapRects);
                drawMenuButtons(g, 0, 227);
                drawScrollText(g, textBytes, textLines, (short)0, toScreenRect(mapRects, 1), 1, 0);
                break;
            case 9:
                // Labels are drawn into frameImage once, and the text is drawn again only when the
                // page changes.
                if (repaintAll) {
                    repaintAll = false;
                    
                    drawStatus(frameGraphics, 215, mapRects);
                    drawMenuButtons(frameGraphics, 0, 227);
                    
                    drawBackground(g);
                    cursorPos = drawScrollText(g, textBytes, textLines, cursorPos, toScreenRect(mapRects, 1), 0, 0);
                }
                if (pendingKey != 0) {
                    drawBackground(g);
                    cursorPos = drawScrollText(g, textBytes, textLines, cursorPos, toScreenRect(mapRects, 1), 0, 0);
                }
                break;
            // updateMenu draws changed settings into frameImage, which is then copied to the
            // screen.
            case 10:
                updateMenu();
                drawBackground(g);
                drawCursorMarker(g);
                break;
            // Name entry screen.
            case 12:
                drawSelectionCursor(g);
                break;
            case 13:
                updateCursor();
                drawLayoutItem(g, 258, menuLayout, 0, 0);
                drawLayoutItem(g, 249, menuLayout, 1, 0);
                drawLayoutItem(g, 250, menuLayout, 2, 0);
                drawLayoutItem(g, 251, menuLayout, 3, 0);
                drawPlayer(g);
                drawCursorMarker(g);
                break;
            case 14:
                paintMenuPanel(g);
                break;
            case 15:
                updateCursor();
                drawLayoutItem(g, 261, menuLayout, 0, 0);
                drawLayoutItem(g, 262, menuLayout, 1, 0);
                drawLayoutItem(g, 249, menuLayout, 2, 0);
                drawLayoutItem(g, 272, menuLayout, 3, 0);
                drawLayoutItem(g, 264, menuLayout, 4, 0);
                drawLayoutItem(g, 263, menuLayout, 5, 0);
                drawLayoutItem(g, 230, menuLayout, 6, 0);
                drawPlayer(g);
                drawCursorMarker(g);
                break;
            case 16:
                drawDetail(g, detailFrame, detailAmount, detailFlag);
                break;
            case 17:
                drawGrid(g, (short)272, copyBytesRange(troopData, unitData[activeSlot * 13], unitData[activeSlot * 13 + 1], 2), unitTypes, recordSize);
                drawCursorMarker(g);

                // Page and item combine into an entry number. Past the last entry of the active
                // slot, this state stops drawing here. Entries are two bytes each in troopData,
                // starting at getTroopStart(activeSlot).
                byte index = (byte)(slotColumns * (slotRow + topScrollPos) + slotCol);
                if (index > getTroopCount(activeSlot) - 1)
                    return;
                entryIndex = (short)(index * 2 + getTroopStart(activeSlot));

                composeDetail(troopData[entryIndex], troopData[entryIndex + 1], attackBonus, skillBonus, defenseBonus);

                drawLayoutItem(g, unitTypes[troopData[entryIndex] * recordSize + 1], mapRects, 2, 1);

                drawScrollText(g, stringData, stringLines, cursorPos, toScreenRect(mapRects, 3), 2, 0);
                drawScrollText(g, textBytes, textLines, cursorPos, toScreenRect(mapRects, 3), 0, 0);
                break;
            case 18:
                drawGrid(g, (short)249, copyBytesRange(troopData, unitData[activeSlot * 13 + 4], unitData[activeSlot * 13 + 5], 2), commandTable, commandStride);
                drawCursorMarker(g);
                break;
            case 19:
                updateCursor();
                drawLayoutItem(g, 258, menuLayout, 0, 0);
                // Opened from the battle item list, the second entry reads 275 instead of 259.
                drawLayoutItem(g, returnState == 18 && detailReturnState == 6 ? 275 : 259, menuLayout, 1, 0);
                drawLayoutItem(g, 260, menuLayout, 2, 0);
                drawPlayer(g);
                drawCursorMarker(g);
                break;
            case 20:
                updateCursor();
                drawLayoutItem(g, 265, menuLayout, 0, 0);
                drawLayoutItem(g, 266, menuLayout, 1, 0);
                drawLayoutItem(g, 267, menuLayout, 2, 0);
                drawPlayer(g);
                drawMenuButtons(g, 0, 217);
                drawCursorMarker(g);
                break;
            case 21:
                drawStatus(g, 264, mapRects);
                drawMenuButtons(g, 0, 229);
                cursorPos = drawScrollText(g, stringData, stringLines, cursorPos, toScreenRect(mapRects, 1), 0, 0);
                break;
            case 22:
            	if (repaintAll) {
            		drawStatus(g, 276, mapRects);
            	}
            	if (repaintAll || pendingKey != 0) {
            		// LEFT selects the first choice and RIGHT the second.
            		switch (pendingKey) {
            		case Canvas.LEFT:
                        if (menuSelection > 0) {
                        	menuSelection = 0;
                        }
                        break;
                    case Canvas.RIGHT:
                        if (menuSelection == 0) {
                        	menuSelection = 1;
                        }
                        break;
            		}
                	drawMap(g, new int[]{0, verticalOffset + 2 * cellHeight, 176, verticalOffset + mapGrid[0].length * cellHeight});
                    
                    drawLayoutItem(g, 289, menuLayout, 0, 0);
                    drawLayoutItem(g, 290, menuLayout, 1, 0);
                    cursorPos = drawScrollText(g, textBytes, textLines, cursorPos, toScreenRect(mapRects, 1), 0, 0);
                    markerX = (regionX(menuLayout, menuSelection) + regionRight(menuLayout, menuSelection) + 1) / 2 + 1;
                    markerY = regionBottom(menuLayout, menuSelection);
                    drawCursorMarker(g);                   
                }
                repaintAll = false;
                break;
        }
    }

    	/**
    	 * Draws tile 1 beside the marker, one cell right of its column minus the width of sprite
    	 * 0, on the bottom row, or two rows up on screens 15 and 20.
    	 */
    	public static final void drawPlayer(Graphics g) {
        
        drawTile(g, (short)1, (short)4, markerX * cellWidth - spriteRects[2] + panelX + cellWidth, 208 - cellHeight * (screenState == 15 || screenState == 20 ? 2 : 1), frameCols, frameCount, cellWidth, cellHeight);
    }

    /**
     * Returns the decimal digits as byte values 0 to 9, most significant first, for drawing with
     * glyphs 0 to 9. 305 gives {3, 0, 5}, and 0 or a negative value gives {0}. Up to seven digits
     * fit.
     */
    public static byte[] toDigits(int value) 
    {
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
    	// Each intro image is drawn once per repaintAll, and the timer restarts then. So image 1
    	// shows for 2 s, and image 12 needs 4 s measured from its own start.
    	if (repaintAll) {
    		repaintAll = false;
    		if (introState == 1) {
    			drawImageAnchored(g, introState, 0, 0, 0, activeBounds);
    		} else if (introState == 12) {
    			drawImageAnchored(g, introState, 0, 0, 0, activeBounds);
    		} else {
				g.setClip(0, 0, 176, 208);
		    	g.setColor(0x252525);
		    	g.fillRect(0, 0, 176, 208);
    			drawImageAnchored(g, introState, 88 - getImage(2).getWidth() / 2, 104 - getImage(2).getHeight() / 2, 0, activeBounds);		
    		}
        	screenStartTime = System.currentTimeMillis();
		}
    	
    	// loading progress bar
    	if (loadingActive) {
        	// The bar grows 12 pixels per step, reaching 156 at step 13 inside its frame; from
        	// step 14 the area is painted over.
        	if (loadStep < 14) {
            	g.setClip(9, 192, 159, 7);
            	g.setColor(0xFFFFFF);
            	g.drawRect(9, 192, 157, 6);
            	
            	g.setClip(9, 192, 157, 7);
            	g.setColor(0xFCAC00);
            	g.fillRect(10, 193, 12 * loadStep, 5);
        	} else {
            	g.setClip(9, 192, 159, 7);
            	g.setColor(0x252525);
            	g.fillRect(9, 192, 159, 7);
        	}
    	}
		
		int stepMillis = 2000;
		
    	
    	if (System.currentTimeMillis() - screenStartTime >= stepMillis && introState == 1) {
    		releaseImage(1);
    		introState = 12;
    		repaintAll = true;
    	}
    	
    	if (System.currentTimeMillis() - screenStartTime >= (stepMillis * 2) && introState == 12) {
    		releaseImage(12);
    		introState = 2;
            loadingActive = true;
    		repaintAll = true;
    	}
    	
    	// Six seconds after image 2 appeared, and once loading has reached step 13, the title menu
    	// is requested and loading stops.
    	if (System.currentTimeMillis() - screenStartTime > (stepMillis * 3) && loadStep >= 13) {
    		releaseImage(2);
    		pendingState = 1;
    		loadingActive = false;
    		loadStep = 13;
        	screenStartTime = System.currentTimeMillis();
    	}
    }

        /**
         * Shows the loading box with text 293 for one frame, then requests the map.
         */
        static private void drawTitle(Graphics g) {
		applyClip(g, activeBounds);

		g.setColor(0xFFFFFF);
		g.fillRect(8, gridSize + 3, 160, 208 - gridSize * 2 - 6);

		g.setColor(0x000000);
		g.fillRect(10, gridSize + 3 + 2, 156, 208 - gridSize * 2 - 6 - 4);

		drawText(g, 293, 88, 104, 5, defaultBounds);
		
		if (firstRun) {
            firstRun = false;
            fadeStartTime = System.currentTimeMillis();
        }

        if (System.currentTimeMillis() - fadeStartTime > 1L) {
        	pendingState = 0;

            savedCameraX = offsetX;
            savedCameraY = offsetY;
        }
	}

    static private final void drawBackground(Graphics g) {
        drawMap(g, activeBounds);
    }

        /**
         * On the map, the ring slot headCol holds the leftmost visible column, so shifting by
         * headCol cells plus the part-cell offset puts that column at x 0. When the map is larger
         * than the screen, three more copies one image width or height away fill the wrap. Other
         * screens draw the image unscrolled at panelX and verticalOffset, clipped to the layout's
         * size.
         */
        static private final void drawMap(Graphics g, int[] bounds) {
        applyClip(g, bounds);

        int shiftX = (offsetX % cellWidth) + headCol * cellWidth;
        int shiftY = (offsetY % cellHeight) + headRow * cellHeight - verticalOffset;

        switch (screenState) {
            case 0:
                g.drawImage(frameImage, -shiftX, -shiftY, 0);
                // With 16-pixel tiles the ring is 192 by 208 pixels, matching imageWidth and
                // imageHeight, so the copies join without a gap.
                if (mapWidth * cellWidth > 176 || mapHeight * cellHeight > 208) {
                    g.drawImage(frameImage, imageWidth - shiftX, -shiftY, 0);
                    g.drawImage(frameImage, -shiftX, imageHeight - shiftY, 0);
                    g.drawImage(frameImage, imageWidth - shiftX, imageHeight - shiftY, 0);
                }
                break;
            case 6:
                // State 6 keeps baseTileHeight bands free at the top and bottom, and measures the
                // vertical shift from baseTileHeight instead of verticalOffset.
                g.clipRect(0, baseTileHeight, 176, 208 - 2 * baseTileHeight);
                int battleShiftY = (offsetY % cellHeight) + headRow * cellHeight - baseTileHeight;
                g.drawImage(frameImage, -shiftX, -battleShiftY, 0);
                break;
            default:
                g.clipRect(panelX, verticalOffset, mapWidth * cellWidth, mapHeight * cellHeight);
                g.drawImage(frameImage, panelX, verticalOffset, 0);
                break;
        }
    }

        static public void drawCursorMarker(Graphics g) {
        // States 10 and 5 put the marker a full cell lower than the others, without the
        // spriteRects[2] shift. State 22 lifts it by 2 pixels.
        if (screenState != 10 && screenState != 5) {
            if (screenState == 22) {
                drawSprite(g, 0, markerX * cellWidth + cellWidth / 2 - spriteRects[2] + panelX, markerY * cellHeight - cellHeight / 2 + boardOffsetY - 2, Graphics.TOP | Graphics.LEFT, activeBounds);
            } else {
                drawSprite(g, 0, markerX * cellWidth + cellWidth / 2 - spriteRects[2] + panelX, markerY * cellHeight - cellHeight / 2 + boardOffsetY, Graphics.TOP | Graphics.LEFT, activeBounds);
            }
        } else {
            drawSprite(g, 0, markerX * cellWidth + cellWidth / 2 + panelX, markerY * cellHeight + cellHeight / 2 + boardOffsetY, Graphics.TOP | Graphics.LEFT, activeBounds);
        }
    }

    
        static private final void drawTarget(Graphics g) {
        // Drawn only while nothing moves, no effect plays, and the current unit belongs to the
        // player's slot.
        if (moving || cameraFollow || blocked || currentSlot != activeSlot)
            return;
        int marker = 0;
        if (screenState == 0) {
            marker = 0;
        } else if (currentSlot == activeSlot) {
            short idx = findEntityAt(activeSlot, cursorCol, cursorRow);
            // findEntityAt returns below 100 on a hit. A hit in the active slot shows 0x26 only if
            // field 4 of the blocker's record is positive. Failing that, a hit in targetSlot shows
            // 0x27. itemUsePending overrides both with 0x28.
            if (idx < 100) {
                if (unitTypes[battleUnits[currentIndex * 2] * recordSize + 4] > 0) {
                    marker = 0x26;
                } else {
                    marker = 0;
                }
            } else {
                idx = findEntityAt(targetSlot, cursorCol, cursorRow);
                if (idx < 100) {
                    marker = 0x27;
                } else {
                    marker = 0;
                }
            }
            if (itemUsePending)
                marker = 0x28;
        }
        // Marker 0 is shifted by half a cell on both axes, while other markers sit at the cell
        // corner. State 6 uses the CLIP_BELOW_BAR bounds.
        drawSprite(g, marker, cursorCol * cellWidth + ((marker == 0) ? cellWidth / 2 : 0), cursorRow * cellHeight + boardOffsetY + ((marker == 0) ? cellWidth / 2 : 0), 0, (screenState == 6) ? CLIP_BELOW_BAR : activeBounds);
    }

   
		/**
		 * Draws one map unit with its animation frame (field 10). The acting unit's walk is
		 * advanced here, during drawing, once per frame, and while it walks its pixel position
		 * replaces its cell.
		 */
		static public void drawActor(Graphics g, short unit) {
		int halfCell = cellWidth / 2;
		short frame = unitData[unit * 13 + 10];
		
	    if (unit == activeIds[currentSlot])
	    	updateUnit(unit);
		
	    int px, py;
	    if (moving && unit == activeIds[currentSlot]) {
	        px = halfCell + playerX;
	        py = playerY;
	    } else {
	        px = halfCell + getUnitX(unit) * cellWidth;
	        py = getUnitY(unit) * cellHeight;
	    }
	    if (frame != -1) {
	        // The actor is drawn once for each activeIds entry equal to unit. The entry's index picks
	        // its animation state in unitStates.
	        for (int n = 0; n < actorIds.length; n++) {
	        	if (unit == activeIds[n]) {
			    	 drawFrame(g, frame, px - offsetX, py - offsetY + cellHeight + boardOffsetY, n, 0, activeBounds);
	        	}
	        }
	    }
	}

        /**
         * Plays animation record idx. The record holds a layer count L, L frame counts, then every
         * layer's frames in order, each shown for 4 paints. The layer and tick live in
         * unitStates[slotIndex]; for counts {4, 6, 3}, layer 2 starts at offset 14 and plays for
         * 12 paints. slotIndex -1 shows layer 0's first frame.
         */
        public static void drawFrame(Graphics g, int idx, int posX, int posY, int slotIndex, int flip, int[] bounds) {
        short hdrOffset = frameOffsets[idx];
        short subLayers = toUnsigned(frameData[hdrOffset]);
        if (slotIndex == -1) {
            drawFrame(g, toUnsigned(frameData[hdrOffset + 1 + subLayers]), posX, posY, flip, bounds);
            return;
        }
        byte subLayer = (byte)(unitStates[slotIndex] & 7);
        byte subTick = (byte)(unitStates[slotIndex] >>> 3);
        // Ticks of 16 to 31 make the state byte negative. The unsigned shift and byte cast then
        // give the tick minus 32, which this corrects: state -128 gives -16 and then 16.
        if (subTick < 0)
            subTick = (byte)(32 + subTick);
        short ticks = toUnsigned(frameData[hdrOffset + 1 + subLayer]);
        if (subLayer >= subLayers)
            return;
        int tileOffset = 0;
        for (int l = 0; l < subLayer; l++) {
            tileOffset += toUnsigned(frameData[hdrOffset + 1 + l]);
        }
        int tileIdx = toUnsigned(frameData[hdrOffset + 1 + subLayers + tileOffset + subTick / 4]);
        drawFrame(g, tileIdx, posX, posY, flip, bounds);
        subTick++;
        // At the end of a layer, a battle death animation (layer 4) marks the unit for removal, a
        // playing hit effect is cleared, and every layer except the walk loop (1) falls back to
        // layer 0.
        if (subTick >= ticks * 4) {
            subTick = 0;
            if (screenState == 6 && subLayer == 4)
                removalFlags[slotIndex] = -1;
            if (slotIndex == activeEffect)
                activeEffect = -1;
            if (subLayer != 1)
                subLayer = 0;
        }
        unitStates[slotIndex] = (byte)((subLayer & 7) + (subTick << 3));
    }

    /**
     * Reads a byte as 0 to 255, so -1 gives 255.
     */
    public static short toUnsigned(byte b) {
        if (b < 0) return (short) (256 + b); else return b;
    }

    /**
     * Moves the turn to the next actor on the map, wrapping to 0, and skips units with no steps or
     * that are no longer in actorIds. Slot 0's turn shows scene 278.
     */
    public static void advanceCommand() {
        currentSlot++;
        if (currentSlot >= actorIds.length) currentSlot = 0;
        short slot = activeIds[currentSlot];
        if (getUnitPower(slot) != 0 && containsCode((byte) slot, actorIds)) {
            if (slot == 0) loadScene((short) 278, (short) 0, true);
            playerX = (short) (getUnitX(slot) * cellWidth);
            playerY = (short) (getUnitY(slot) * cellHeight);
            moving = false;
            return;
        } else advanceCommand();
    }

    /**
     * Moves the battle turn to the next living unit, wrapping at the end. It sets currentSlot to
     * that unit's side and puts the cursor and pixel position on it.
     */
    public static void advanceEntity() {
        currentIndex++;
        if (currentIndex >= unitOrder.length) {
            currentIndex = 0;
        }
        if (battleUnits[currentIndex * 2 + 1] <= 0) {
            advanceEntity();
            return;
        }
        lastActedUnit = -1;
        // Units below getTroopCount(activeSlot) belong to activeSlot and the rest to targetSlot. This
        // split is used across the class.
        currentSlot = currentIndex < getTroopCount(activeSlot) ? activeSlot : targetSlot;
        cursorCol = battlePositions[currentIndex * 2];
        cursorRow = battlePositions[currentIndex * 2 + 1];
        unitPixelX = (short) (cursorCol * blockSize);
        unitPixelY = (short) (cursorRow * blockSize);
    }

    // Returns the index of the living unit at (col, row), 110 + index when it is not on
    // the requested side, or 100 when the cell is empty.
    public static short findEntityAt(int slotType, int col, int row) {
        short firstGroup = getTroopCount(activeSlot);
        for (short s = 0; s <= unitOrder.length - 1; s++) {
            if (col == battlePositions[s * 2] && row == battlePositions[s * 2 + 1] && battleUnits[s * 2 + 1] > 0) {
                // With slotType -1 the raw index always comes back. With slotType equal to
                // activeSlot, units in the first group give 110 + index and units past it give
                // their raw index; targetSlot is the reverse, and any other slotType always gives
                // 110 + index. Fewer than 100 units keep the raw index apart from 100 and from 110
                // and up.
                if (slotType != -1 && (slotType != activeSlot || s < firstGroup) && (slotType != targetSlot || s >= firstGroup)) {
                    return (short) (100 + 10 + s);
                } else {
                    return s;
                }
            }
        }
        return 100;
    }

    /**
     * Draws every battle unit not yet removed, in row order. The acting unit is drawn at its
     * walking pixel position only when showCursor is set. Each count rounds the amount up to whole
     * units.
     */
    public static void drawEntities(Graphics graphics, boolean showCursor) {
        if (sideDefeated) return;
        applyClip(graphics, boundsRect);

        for (int i = 0; i < unitOrder.length; i++) {
            // unitOrder gives the drawing order as unit indices. battleUnits holds (type,
            // amount) pairs per unit.
            byte entity = unitOrder[i];
            short unitType = battleUnits[entity * 2];
            short amount = battleUnits[entity * 2 + 1];
            if (removalFlags[entity] < 0) continue;

            byte packSize = unitTypes[unitType * recordSize + 2];
            byte glyph = unitTypes[unitType * recordSize];
            int dir = entity < getTroopCount(activeSlot) ? 0 : 1;

            if (entity == currentIndex) {
                if (showCursor) {
                    drawEntity(graphics, glyph,
                        unitPixelX + cellWidth / 2,
                        unitPixelY + cellHeight + boardOffsetY,
                        (amount + packSize - 1) / packSize,
                        dir, entity, true, boundsRect);
                }
            } else {
                drawEntity(graphics, glyph,
                    battlePositions[entity * 2] * cellWidth + cellWidth / 2,
                    battlePositions[entity * 2 + 1] * cellHeight + cellHeight + boardOffsetY,
                    (amount + packSize - 1) / packSize,
                    dir, entity, false, boundsRect);
            }
        }
    }

    public static void drawEntity(Graphics graphics, int glyph, int x, int y, int count, int dir, int index, boolean selected, int[] clip) {
        try {
            // If pathData is null or pathStep is out of range, the exception is caught and the
            // side's default facing is kept.
            if (index == currentIndex && moving) {
                if (unitPixelX > pathData[pathStep] * cellWidth) dir = 1;
                if (unitPixelX < pathData[pathStep] * cellWidth) dir = 0;
            }
            if (targetUnit != 100) {
                if (index == currentIndex) {
                    if (battlePositions[targetUnit * 2] > battlePositions[currentIndex * 2]) dir = 0;
                    else if (battlePositions[targetUnit * 2] < battlePositions[currentIndex * 2]) dir = 1;
                }
                if (index == targetUnit) {
                    if (battlePositions[targetUnit * 2] < battlePositions[currentIndex * 2]) dir = 0;
                    else if (battlePositions[targetUnit * 2] > battlePositions[currentIndex * 2]) dir = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Side 0 faces one way and side 1 is mirrored; while walking or fighting, each unit turns
        // toward the other.
        drawFrame(graphics, glyph, x, y, index, dir, activeBounds);
        applyClip(graphics, clip);

        if (selected) {
            graphics.setColor(0xFFFF00);
            graphics.drawArc(x - 7 + 1 - 3, y - 5 - 1, 21, 6, 120, 300);
        }

        // The count is drawn on a black box 5 pixels per digit, and only while no unit walks.
        if (!moving && count > 0) {
            byte[] digits = toDigits(count);
            graphics.clipRect(x - 5, y - 5 - 1, 5 * digits.length, 5);
            graphics.setColor(0x000000);
            graphics.fillRect(x - 5, y - 5 - 1, 5 * digits.length, 5);
            drawString(graphics, digits, 0, digits.length, x - 5, y, 8, activeBounds);
        }
    }

    /**
     * Runs each battle frame after movement. It ends the battle when one side has no unit that is
     * alive or still animating, and carries out a pending counterattack.
     */
    public static void updateLevel() {
        // A player with no troops at all loses at once and returns to the title.
        if (getTroopCount(activeSlot) == 0) {
            titleMenuMode = (short) (recordExists("GAME") ? 1 : 0);
            loadScene((short) 279, (short) 1, true);
            forcedBattle = false;
        }

        short firstGroup = getTroopCount(activeSlot);

        for (int i = 0; i < unitOrder.length; i++) {
            if (battleUnits[i * 2 + 1] <= 0) {
                // sideDefeated is used here as scratch. A side counts as finished only when every unit in
                // it has amount <= 0 and a negative removalFlags. sideDefeated is always reset before leaving,
                // because drawEntities skips drawing while it is set.
                sideDefeated = true;
                if (i < firstGroup) {
                    for (int k = 0; k <= firstGroup - 1; k++) {
                        if (battleUnits[k * 2 + 1] > 0) sideDefeated = false;
                        if (removalFlags[k] >= 0) sideDefeated = false;
                    }
                    if (sideDefeated) {
                        sideDefeated = false;
                        titleMenuMode = (short) (recordExists("GAME") ? 1 : 0);
                        loadScene((short) 279, (short) 1, true);
                        forcedBattle = false;
                    }
                } else {
                    for (int k = firstGroup; k <= unitOrder.length - 1; k++) {
                        if (battleUnits[k * 2 + 1] > 0) sideDefeated = false;
                        if (removalFlags[k] >= 0) sideDefeated = false;
                    }
                    if (sideDefeated) {
                        sideDefeated = false;
                        // Beating slot 63 shows scene 281 and returns to the title menu instead of
                        // the battle report.
                        if (targetSlot == 63) {
                            titleMenuMode = (short) (recordExists("GAME") ? 1 : 0);
                            loadScene((short) 281, (short) 1, false);
                        } else {
                            // Builds the victory message: losses per unit type on both sides
                            try {
                                stringData = new byte[0];
                                byte[] chunk = copyBytesRange(textBytes, textOffsets[280], 1, textOffsets[281] - textOffsets[280]);
                                stringData = insertRecords(stringData, chunk, stringData.length, 0, chunk.length);
                                chunk = copyBytesRange(textBytes, textOffsets[297], 1, textOffsets[298] - textOffsets[297]);
                                stringData = insertRecords(stringData, chunk, stringData.length, 0, chunk.length);
                                short[] lossPairs = new short[2];
                                lossPairs[0] = battleUnits[0];
                                // Losses for one unit are the starting count in troopData minus the
                                // current count, rounded up from the amount. For example start 5,
                                // amount 25, per-unit 10 gives 5 - 3 = 2.
                                lossPairs[1] = (byte) (troopData[getTroopStart(activeSlot) + 1] -
                                    (battleUnits[1] + unitTypes[battleUnits[0] * recordSize + 2] - 1) / unitTypes[battleUnits[0] * recordSize + 2]);

                                // lossPairs holds (type, losses) pairs, and units of the same type
                                // are summed into one pair, so each type is listed once.
                                for (int k = 1; k < getTroopCount(activeSlot); k++) {
                                    int found = 0;
                                    for (int m = 0; m < lossPairs.length / 2; m++) {
                                        if (lossPairs[m * 2] == battleUnits[k * 2] && found == 0) {
                                            found = 1;
                                            lossPairs[m * 2 + 1] += (byte) (troopData[getTroopStart(activeSlot) + k * 2 + 1] -
                                                (battleUnits[k * 2 + 1] + unitTypes[battleUnits[k * 2] * recordSize + 2] - 1) / unitTypes[battleUnits[k * 2] * recordSize + 2]);
                                            break;
                                        }
                                    }
                                    if (found == 0) {
                                        lossPairs = resizeShorts(lossPairs, lossPairs.length + 2);
                                        lossPairs[lossPairs.length - 2] = battleUnits[k * 2];
                                        lossPairs[lossPairs.length - 1] = (byte) (troopData[getTroopStart(activeSlot) + k * 2 + 1] -
                                            (battleUnits[k * 2 + 1] + unitTypes[battleUnits[k * 2] * recordSize + 2] - 1) / unitTypes[battleUnits[k * 2] * recordSize + 2]);
                                    }
                                }

                                try {
                                    for (int k = 0; k < lossPairs.length / 2; k++) {
                                        chunk = copyBytesRange(textBytes, textOffsets[unitTypes[lossPairs[k * 2] * recordSize + 1]], 1,
                                            textOffsets[unitTypes[lossPairs[k * 2] * recordSize + 1] + 1] - textOffsets[unitTypes[lossPairs[k * 2] * recordSize + 1]]);
                                        stringData = insertRecords(stringData, chunk, stringData.length, 0, chunk.length);

                                        byte digits[] = toDigits(lossPairs[k * 2 + 1]);
                                        chunk = new byte[0];
                                        chunk = resizeBytes(chunk,  chunk.length + digits.length + 2);
                                        // Each count becomes [-1, digits, -2]: a wrap point before
                                        // the number and a line break after it.
                                        chunk[chunk.length - digits.length - 2] = (byte) 255;
                                        chunk = insertRecords(chunk, digits, chunk.length - 1 - digits.length, 1, digits.length );
                                        chunk[chunk.length - 1] = (byte) 254;
                                        stringData = insertRecords(stringData, chunk, stringData.length, 0, chunk.length);
                                        System.out.println(troopData[getTroopStart(activeSlot) + k * 2 + 1]);
                                        System.out.println((battleUnits[k * 2 + 1] + unitTypes[battleUnits[k * 2] * recordSize + 2] - 1) / unitTypes[battleUnits[k * 2] * recordSize + 2]);
                                    }
                                } catch (Exception e) {System.out.println("!!!!!"); e.printStackTrace();}

                                chunk = resizeBytes(chunk, chunk.length + 2);
                                chunk[chunk.length - 2] = (byte) 254;
                                chunk[chunk.length - 1] = (byte) 254;

                                chunk = copyBytesRange(textBytes, textOffsets[298], 1, textOffsets[299] - textOffsets[298]);
                                stringData = insertRecords(stringData, chunk, stringData.length, 0, chunk.length);

                                lossPairs = new short[2];
                                // Units of the targetSlot side start right after the activeSlot
                                // group, at getTroopCount(activeSlot) * 2 in battleUnits. Their
                                // starting counts come from getTroopStart(targetSlot).
                                lossPairs[0] = battleUnits[getTroopCount(activeSlot) * 2];
                                lossPairs[1] = (byte) (troopData[getTroopStart(targetSlot) + 1] -
                                    (battleUnits[getTroopCount(activeSlot) * 2 + 1] + unitTypes[battleUnits[getTroopCount(activeSlot) * 2] * recordSize + 2] - 1) / unitTypes[battleUnits[getTroopCount(activeSlot) * 2] * recordSize + 2]);

                                for (int k = 1; k < getTroopCount(targetSlot); k++) {
                                    System.out.println("------------------z : " + k);
                                    int found = 0;
                                    for (int m = 0; m < lossPairs.length / 2; m++) {
                                        if (lossPairs[m * 2] == battleUnits[getTroopCount(activeSlot) * 2 + k * 2] && found == 0) {
                                            found = 1;
                                            lossPairs[m * 2 + 1] += (byte) (troopData[getTroopStart(targetSlot) + k * 2 + 1] -
                                                (battleUnits[getTroopCount(activeSlot) * 2 + k * 2 + 1] + unitTypes[battleUnits[getTroopCount(activeSlot) * 2 + k * 2] * recordSize + 2] - 1) / unitTypes[battleUnits[getTroopCount(activeSlot) * 2 + k * 2] * recordSize + 2]);
                                            break;
                                        }
                                    }
                                    if (found == 0) {
                                        lossPairs = resizeShorts(lossPairs, lossPairs.length + 2);
                                        lossPairs[lossPairs.length - 2] = battleUnits[getTroopCount(activeSlot) * 2 + k * 2];
                                        lossPairs[lossPairs.length - 1] = (byte) (troopData[getTroopStart(targetSlot) + k * 2 + 1] -
                                            (battleUnits[getTroopCount(activeSlot) * 2 + k * 2 + 1] + unitTypes[battleUnits[getTroopCount(activeSlot) * 2 + k * 2] * recordSize + 2] - 1) / unitTypes[battleUnits[getTroopCount(activeSlot) * 2 + k * 2] * recordSize + 2]);
                                    }
                                }

                                try {
                                    for (int k = 0; k < lossPairs.length / 2; k++) {
                                        System.out.println(" mass_data 1 : " + lossPairs[k * 2]);
                                        System.out.println(" mass_data 2 : " + lossPairs[k * 2 + 1]);
                                        System.out.println("T_IND : " + unitTypes[lossPairs[k * 2] * recordSize + 1]);
                                        chunk = copyBytesRange(textBytes, textOffsets[unitTypes[lossPairs[k * 2] * recordSize + 1]], 1,
                                            textOffsets[unitTypes[lossPairs[k * 2] * recordSize + 1] + 1] - textOffsets[unitTypes[lossPairs[k * 2] * recordSize + 1]]);
                                        stringData = insertRecords(stringData, chunk, stringData.length, 0, chunk.length);

                                        byte digits[] = toDigits(lossPairs[k * 2 + 1]);

                                        System.out.println("cnt : " + digits.length);
                                        chunk = new byte[0];
                                        chunk = resizeBytes(chunk,  chunk.length + digits.length + 2);

                                        chunk[chunk.length - digits.length - 2] = (byte) 255;
                                        chunk = insertRecords(chunk, digits, chunk.length - 1 - digits.length, 1, digits.length );
                                        chunk[chunk.length - 1] = (byte) 254;
                                        stringData = insertRecords(stringData, chunk, stringData.length, 0, chunk.length);

                                        System.out.println(troopData[getTroopStart(activeSlot) + k * 2 + 1]);
                                        System.out.println((battleUnits[k * 2 + 1] + unitTypes[battleUnits[k * 2] * recordSize + 2] - 1) / unitTypes[battleUnits[k * 2] * recordSize + 2]);

                                    }
                                    // Drops the final byte of the report.
                                    stringData = resizeBytes(stringData, stringData.length - 1);
                                } catch (Exception e) {System.out.println("!!!!!"); e.printStackTrace();}

                                textLines = null;
                                // With baseTileWidth 8 the wrap width is 176 - 24 = 152.
                                stringLines = splitLines(stringData, 0, 176 - 3 * baseTileWidth);
                            loadSceneFromBytes(stringData, (short) 0, false);
                                } catch (Exception e) {System.out.println("view mess"); e.printStackTrace();}
                        }

                        // Removes the beaten unit from the map. Survivors are stored whole, the
                        // beaten unit's area 1 is looted, and the unit is taken off every map.
                        actorIds[otherIndex] = -1;
                        storeSlotItems(1);
                        addSlotItems(activeSlot, targetSlot, 1);
                        resetCharlink(targetSlot);
                        forcedBattle = false;
                        // Score grows 5 and gold 100 per enemy entry, so three entries give 15
                        // score and 300 gold.
                        score += 5 * getTroopCount(targetSlot);
                        if (score > levelUpScore) {
                            level++;
                            levelUpScore *= 2;
                        }
                        gold += 100 * getTroopCount(targetSlot);
                        // unitData[3] pairs start at unitData[2] in troopData. Each pair whose
                        // first byte is 17 adds 6 gold per enemy unit.
                        for (int k = 0; k < unitData[3]; k++) {
                            int offset = k * 2 + unitData[2];
                            if (troopData[offset] == 17) gold += 6 * getTroopCount(targetSlot);
                        }
                        currentSlot = activeSlot;
                        GameUtil.play(2);
                        return;
                    }
                }
            }
        }
        if (targetUnit != 100 && !attacking) {
            // The pending attack waits while the target is flagged in unitStates. targetUnit
            // stays set, so the check repeats on the next call.
            if (unitStates[targetUnit] != 0) return;

            short targetAmount = battleUnits[targetUnit * 2 + 1];
            if (battleUnits[attackerUnit * 2 + 1] > 0 && targetAmount > 0) {
                // The struck unit hits back at its attacker once, if both are still alive, and
                // then the turn passes on.
                applyDamage(targetUnit, attackerUnit, false);
            }
            targetUnit = 100;
            advanceEntity();
            computeReach();
        }
    }

    /**
     * Sprite 36 at cell position x, y, below the header.
     */
    public static void drawSelector(Graphics graphics, int x, int y) {
        drawSprite(graphics, 36, x, y + boardOffsetY, 0, activeBounds);
    }

    public static void drawReachableTiles(Graphics graphics, int index) {
        short typeId = battleUnits[index * 2];
        // unitTypes has recordSize bytes per unit type. Byte 0 is the glyph, byte 1 the name text
        // index, byte 2 the amount per shown unit and byte 6 the range.
        byte range = unitTypes[typeId * recordSize + 6];
        byte col = battlePositions[index * 2];
        byte row = battlePositions[index * 2 + 1];

        // Marks cells within Manhattan distance range that distanceGrid allows. Range 2 covers 13
        // cells. Cells on an axis are reached from several quadrants and drawn more than once.
        for (int i = 0; i <= range; i++) {
            for (int j = 0; j <= range; j++) {
                if (i + j <= range) {
                    if (col + i >= 0 && col + i < mapWidth && row + j >= 0 && row + j < mapHeight) {
                        if (distanceGrid[col + i][row + j] != 0) {
                            drawSelector(graphics, (col + i) * cellWidth, (row + j) * cellHeight);
                        }
                    }
                    if (col + i >= 0 && col + i < mapWidth && row - j >= 0 && row - j < mapHeight) {
                        if (distanceGrid[col + i][row - j] != 0) {
                            drawSelector(graphics, (col + i) * cellWidth, (row - j) * cellHeight);
                        }
                    }
                    if (col - i >= 0 && col - i < mapWidth && row + j >= 0 && row + j < mapHeight) {
                        if (distanceGrid[col - i][row + j] != 0) {
                            drawSelector(graphics, (col - i) * cellWidth, (row + j) * cellHeight);
                        }
                    }
                    if (col - i >= 0 && col - i < mapWidth && row - j >= 0 && row - j < mapHeight) {
                        if (distanceGrid[col - i][row - j] != 0) {
                            drawSelector(graphics, (col - i) * cellWidth, (row - j) * cellHeight);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the planned path while nothing moves, and rebuilds the 0/100 grid that the last path
     * search overwrote.
     */
    private static final void drawTileMap(Graphics graphics) {
        if (moving || cameraFollow) return;

        short status = getUnitStatus(currentSlot);
        short power = getUnitPower(currentSlot);

        if (pathData != null) {
            for (int i = 0; i <= pathData.length / 2 - 1; i++) {
                // Each node gets an arrow or the end marker, shaded darker past the steps left
                // this turn.
                drawPath(graphics, pathData, i, power - status, power);
            }
        }

        if (passabilityDirty) {
            passabilityDirty = false;
            distanceGrid = buildPassability(mapGrid, 0);
        }
    }

    public static void drawPath(Graphics graphics, byte[] path, int start, int end, int count) {
        // Coordinates come from pathData, while path only decides which node is last, so callers
        // must pass pathData itself.
        int x = pathData[start * 2] * cellWidth - offsetX + cellWidth / 2;
        int y = pathData[start * 2 + 1] * cellHeight - offsetY + boardOffsetY + (cellHeight - getSpriteHeight(29)) / 2;
        // Path nodes before end use the first glyph set and later ones the set 5 further on.
        // drawTileMap passes getUnitPower - getUnitStatus of the current slot as end.
        int shade = start < end ? 0 : 5;

        if (path.length / 2 - 1 == start) {
            drawSprite(graphics, 29 + shade, x, y, 5, activeBounds);
            graphics.setColor(0x000000);
            applyClip(graphics, activeBounds);

            if (y < 178 + 8 - cellHeight + lineHeight()) {
                graphics.clipRect(x - 1, y + 6 + cellHeight - lineHeight(), 13, lineHeight());
                graphics.fillRect(x - 1, y + 6 + cellHeight - lineHeight(), 13, lineHeight());

                drawText(graphics, 255 + 2, x, y + 6 + cellHeight, 8, activeBounds);

                // Rounds up (path length + unitData entry 8 of this slot) / count. unitData has
                // 13 shorts per slot. For example 7 + 2 with count 4 gives (9 + 3) / 4 = 3.
                byte[] digits = toDigits((pathData.length / 2 + unitData[currentSlot * 13 + 8] + count - 1) / count);
                drawString(graphics, digits, 0, digits.length, x + cellWidth / 2, y + 6 + cellHeight, 8, activeBounds);
            }
        } else {
            int arrow = 0;
            int nextX = pathData[start * 2 + 2] * cellWidth - offsetX + cellWidth / 2;
            int nextY = pathData[start * 2 + 3] * cellHeight - offsetY + boardOffsetY + (cellHeight - getSpriteHeight(29)) / 2;

            // Arrows 28, 27, 25 and 26 point up, down, left and right.
            if (nextX == x && nextY < y) {
                arrow = 28 + shade;
            } else if (nextX == x && nextY > y) {
                arrow = 27 + shade;
            } else if (nextX < x && nextY == y) {
                arrow = 25 + shade;
            } else if (nextX > x && nextY == y) {
                arrow = 26 + shade;
            }

            drawSprite(graphics, arrow, x, y, 5, activeBounds);
        }
    }

    /**
     * Draws the title text in region 0 and, except on the text and menu screens listed, the gold
     * in region 1.
     */
    public static void drawStatus(Graphics graphics, int textId, byte[] record) {
        if (textId != -1) drawLayoutItem(graphics, textId, record, 0, 0);

        if (screenState != 21 && screenState != 8 && screenState != 12 &&
            screenState != 10 && screenState != 9 && screenState != 7 &&
            screenState != 11 && screenState != 22) {
            drawLayoutBox(graphics, toDigits(gold), record, 1, 0);
        }
    }

    /**
     * The left label is left-aligned at x 2 and the right one right-aligned at 174, both
     * bottom-aligned at y 204 on screens 0 and 20 and 208 elsewhere. Text id 0 draws nothing.
     */
    public static void drawMenuButtons(Graphics graphics, int left, int right) {
        int y = (screenState == 0 || screenState == 20) ? 204 : 208;

        if (left != 0) drawText(graphics, left, 2, y, 8, defaultBounds);
        if (right != 0) drawText(graphics, right, 174, y, 10, defaultBounds);
    }

    private static final void drawMenu(Graphics graphics) {
        int last = menuLayout.length / 4 - 1;

        // UP moves up and DOWN moves down, both wrapping. menuLayout holds 4 bytes per item.
        if (pendingKey == Canvas.UP) {
            if (menuSelection > 0) menuSelection--; else menuSelection = last;
        } else if (pendingKey == Canvas.DOWN) {
            if (menuSelection < last) menuSelection++; else menuSelection = 0;
        }

        markerY = regionBottom(menuLayout, menuSelection);
        pendingKey = 0;

        // Background and item texts are drawn into frameGraphics only on the first pass. Later
        // calls only blit frameImage.
        if (repaintAll) {
            // Image 2 sits 15 pixels from the top, centred.
            drawImageAnchored(frameGraphics, 2, 88 - getImage(2).getWidth() / 2, 15, Graphics.TOP | Graphics.LEFT, activeBounds);
            for (int i = 0; i <= last; i++) {
                // Text ids shift down by one when titleMenuMode is 1, which is when the "GAME"
                // record exists.
                drawLayoutItem(frameGraphics, 211 + i + 2 - titleMenuMode, menuLayout, i, 0);
            }
            repaintAll = false;
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(frameImage, 0, 0, 0);

        if (titleMusicPending) {
            titleMusicPending = false;
            GameUtil.play(0);
        }
    }

    public static void updateMenu() {
        // repaintAll forces a full redraw. Otherwise each option repaints only when its own flag is
        // set.
        if (repaintAll || toggleOptionDirty) {
            // Each setting repaints its own region of the ring before its new label is drawn, so
            // the old label disappears.
            redrawViewport(toShortRect(mapRects, 2));
            drawLayoutItem(frameGraphics, GameUtil.isEnabled() ? 235 : 236, mapRects, 2, 0);
        }
        if (repaintAll || levelOptionDirty) {
            redrawViewport(toShortRect(mapRects, 4));
            // The label index follows difficulty, so level 1 uses 239.
            drawLayoutItem(frameGraphics, 238 + difficulty, mapRects, 4, 0);
        }
        if (repaintAll || speedOptionDirty) {
            redrawViewport(toShortRect(mapRects, 6));
            drawLayoutItem(frameGraphics, 242 + speedLevel, mapRects, 6, 0);
        }
        if (repaintAll) {
            drawStatus(frameGraphics, 214, mapRects);
            drawMenuButtons(frameGraphics, 0, 227);
            drawImageAnchored(frameGraphics, 2, 88, cellHeight * 2 + 10, Graphics.TOP | Graphics.HCENTER, activeBounds);
            drawLayoutItem(frameGraphics, 233, mapRects, 1, 0);
            drawLayoutItem(frameGraphics, 237, mapRects, 3, 0);
            drawLayoutItem(frameGraphics, 241, mapRects, 5, 0);
            repaintAll = false;
        }
        if (pendingKey != 0) {
            switch (pendingKey) {
                case Canvas.UP:
                    if (hotspotIndex > 0) {
                        hotspotIndex--;
                        break;
                    }
                    // Moving up from the first item wraps to the last one. hotspots holds four bytes
                    // per item.
                    hotspotIndex = hotspots.length / 4 - 1;
                    break;
                case Canvas.DOWN:
                    if (hotspotIndex < hotspots.length / 4 - 1) {
                        hotspotIndex++;
                        break;
                    }
                    hotspotIndex = 0;
                    break;
                default:
                    break;
            }
            pendingKey = 0;
            markerX = regionRight(hotspots, hotspotIndex);
            markerY = regionBottom(hotspots, hotspotIndex);
        }
    }

    /**
     * Converts region cells to pixels: x times cellWidth plus panelX, and y times cellHeight
     * plus boardOffsetY. With the defaults, cell (1, 2) maps to (120, 32). Right and bottom give the
     * far cell's top-left corner, so callers add one cell for the outer edge.
     */
    public static int[] toScreenRect(byte[] data, int index) {
        return new int[]{regionX(data, index) * cellWidth + panelX, regionY(data, index) * cellHeight + boardOffsetY, regionRight(data, index) * cellWidth + panelX, regionBottom(data, index) * cellHeight + boardOffsetY};
    }

    /**
     * Returns the region's cells. Here they are used as ring-slot ranges, which match cells
     * because layout screens are unscrolled.
     */
    public static short[] toShortRect(byte[] data, int index) {
        return new short[]{regionX(data, index), regionY(data, index), regionRight(data, index), regionBottom(data, index)};
    }

    public static void drawLayoutItem(Graphics graphics, int index, byte[] record, int pos, int mode) {
        drawLayoutBoxAt(graphics, textBytes, textOffsets[index], textOffsets[index + 1], record, pos, mode);
    }

    public static void drawLayoutBox(Graphics graphics, byte[] layout, byte[] record, int index, int mode) {
        drawLayoutBoxAt(graphics, layout, (short) 0, (short) layout.length, record, index, mode);
    }

    /**
     * Mode 4 draws left-aligned one cell in, mode 6 right-aligned at the right cell, and any other
     * mode centred; every mode is centred vertically. The region's right and bottom cells are
     * their top-left corners, so one cell is added: cells 2 to 5 at 8 pixels centre on (16 + 40 +
     * 8) / 2 = 32.
     */
    public static void drawLayoutBoxAt(Graphics graphics, byte[] layout, short start, short count, byte[] record, int index, int mode) {
        int[] rect = toScreenRect(record, index);
        if (mode == 4) {
            drawString(graphics, layout, start, count, rect[0] + cellWidth, (rect[1] + rect[3] + cellHeight) / 2, 4, activeBounds);
        } else if (mode == 6) {
            drawString(graphics, layout, start, count, rect[2], (rect[1] + rect[3] + cellHeight) / 2, 6, activeBounds);
        } else {
            drawString(graphics, layout, start, count, (rect[0] + rect[2] + cellWidth) / 2, (rect[1] + rect[3] + cellHeight) / 2, 5, activeBounds);
        }
    }

    /**
     * Draws animation id centred above the region's bottom, with mode as its unitStates index (-1
     * for the first frame only), and a non-negative extra as a number one and a half cells below.
     */
    public static void drawSlotLabel(Graphics graphics, short id, short extra, byte[] record, int index, int mode) {
        int[] rect = toScreenRect(record, index);
        drawFrame(graphics, id, (rect[0] + rect[2] + cellWidth) / 2, rect[3] + cellHeight - 2, mode, 0, defaultBounds);
        if (extra >= 0) {
            byte[] label = toDigits(extra);
            drawString(graphics, label, 0, label.length, (rect[0] + rect[2] + cellWidth) / 2, rect[3] + cellHeight * 3 / 2 - 2, 5, defaultBounds);
        }
    }

    protected static final void drawSelectionCursor(Graphics graphics) {
        // Text 219 supplies the grid's characters, seven per row: 4 rows, or 5 when it has more
        // than 28.
        int rowCount = textOffsets[220] - textOffsets[219] > 28 ? 5 : 4;
        if (pendingKey != 0) {
            prevCol = selCol;
            prevRow = selRow;
            switch (pendingKey) {
                case Canvas.UP:
                    selRow--;
                    if (selRow < 0) {
                        selRow = rowCount - 1;
                    }
                    break;
                case Canvas.LEFT:
                    selCol--;
                    if (selCol < 0) {
                        selCol = 6;
                    }
                    break;
                case Canvas.RIGHT:
                    selCol++;
                    if (selCol > 6) {
                        selCol = 0;
                    }
                    break;
                case Canvas.DOWN:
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
        // Grid rows start two steps below the input box. Columns sit at x = 8 + 160 * (col + 1) /
        // 8, so 28, 48, up to 148.
        int top = (regionY(mapRects, 1) + 2) * cellHeight;
        int rowStep = (regionBottom(mapRects, 1) * cellHeight - top) / (rowCount + 4);
        if (repaintAll) {
            repaintAll = false;
            drawStatus(graphics, 220, mapRects);
            drawMenuButtons(graphics, 228, 231);
            graphics.setClip(10, top, 156, lineHeight() + 6);
            graphics.setColor(8347984);
            graphics.fillRect(10, top, 156, lineHeight() + 6);
            if (inputText != null) {
                drawString(graphics, inputText, 0, inputText.length, 88, top + 7, 5, activeBounds);
            }
            int y = top + rowStep * 2;
            int cellIndex = 0;
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < 7; col++) {
                    drawChar(graphics, textBytes[textOffsets[219] + cellIndex], 8 + 160 * (col + 1) / 8, y, 5, activeBounds);
                    cellIndex++;
                }
                y += lineHeight() + rowStep;
            }
        } else {
            // blinking input cursor
            blinkTimer++;
            graphics.setClip(0, 0, 176, 208);
            if (blinkTimer < 5) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(8347984);
            }
            if (inputText != null) {
                // The caret follows the centred name and disappears once 6 glyphs are typed.
                int caretX = 89 + measure(inputText, 0, inputText.length) / 2;
                if (inputText.length < 6) {
                    graphics.drawLine(caretX, top + 2, caretX, top + 12);
                }
            } else {
                graphics.drawLine(89, top + 2, 89, top + 12);
            }
            if (blinkTimer > 10) {
                blinkTimer = 0;
            }
            int y = top + rowStep * 2;
            graphics.setColor(921899);
            // The previous cell's frame is repainted in the background colour before the current
            // one is framed in white.
            graphics.drawRect(8 + 160 * (prevCol + 1) / 8 - 7 - 1, y + (lineHeight() + rowStep) * prevRow - 7, 17, 14);
            graphics.setColor(16777215);
            graphics.drawRect(8 + 160 * (selCol + 1) / 8 - 7 - 1, y + (lineHeight() + rowStep) * selRow - 7, 17, 14);
        }
    }

    /**
     * Sorts actorIds by each unit's row so lower units are drawn later. Removed entries (-1) sort
     * as row 0. activeIds is unaffected.
     */
    public static void sortItemOrder() {
        short[] sorted = new short[actorIds.length];
        for (int i = 0; i <= actorIds.length - 1; i++) {
            sorted[i] = actorIds[i] != -1 ? getUnitY(actorIds[i]) : 0;
        }
        sortParallel(actorIds, sorted);
    }

    /**
     * Sorts the battle drawing order by row in the same way.
     */
    public static void sortRanksByKey() {
        short[] sorted = new short[unitOrder.length];
        for (int i = 0; i <= unitOrder.length - 1; i++) {
            sorted[i] = unitOrder[i] != -1 ? battlePositions[unitOrder[i] * 2 + 1] : 0;
        }
        sortParallel(unitOrder, sorted);
    }

    // Bubble-sorts keys ascending and swaps items along with them
    public static void sortParallel(byte[] items, short[] keys) {
        for (int outer = 0; outer <= items.length - 1; outer++) {
            for (int inner = items.length - 1; inner > outer; inner--) {
                if (keys[inner - 1] > keys[inner]) {
                    byte item = items[inner - 1];
                    short key = keys[inner - 1];
                    items[inner - 1] = items[inner];
                    keys[inner - 1] = keys[inner];
                    items[inner] = item;
                    keys[inner] = key;
                }
            }
        }
    }

    /**
     * Draws the map screen. On a full redraw it paints the header and bottom bands with gold,
     * level, score and steps left. It performs a pending end of turn, draws the overview while
     * paused, and otherwise copies the map, the path, every actor and the cursor target.
     */
    public static void paintScreen(Graphics graphics) {
        try {
            if (repaintAll) {
                int cols = getImage(4).getWidth() / baseTileWidth;
                int rows = cols * (getImage(4).getHeight() / baseTileHeight);
                edgeHintShown = true;
                // Bands are drawn with the edge marker off, and image 4 is released afterwards; it
                // reloads when next used.
                drawMapArea(graphics, topBand, (short) 4, 0, 0, cols, rows, baseTileWidth, baseTileHeight);
                graphics.setClip(0, 15, 176, 4);
                graphics.setColor(3544320);
                graphics.fillRect(0, 15, 176, 4);
                drawMapArea(graphics, bottomBand, (short) 4, 0, 208 - baseTileHeight * bottomBand[0].length, cols, rows, baseTileWidth, baseTileHeight);
                releaseImage(4);
                edgeHintShown = false;
                drawMenuButtons(graphics, 227, 217);
                drawText(graphics, 254, 2, -1, 0, defaultBounds);
                drawText(graphics, 256, 2, baseTileHeight, 0, defaultBounds);
                drawText(graphics, 268, 166, baseTileHeight, 2, defaultBounds);
                byte[] goldDigits = toDigits(gold);
                drawString(graphics, goldDigits, 0, goldDigits.length, 175, -1, 2, defaultBounds);
                byte[] levelDigits = toDigits(level);
                drawString(graphics, levelDigits, 0, levelDigits.length, 175, baseTileHeight, 2, defaultBounds);
                byte[] scoreDigits = toDigits(score);
                drawString(graphics, scoreDigits, 0, scoreDigits.length, textWidth(256) + 5, baseTileHeight, 0, defaultBounds);
                byte[] movesDigits = toDigits(getUnitPower(currentSlot) - getUnitStatus(currentSlot));
                drawString(graphics, movesDigits, 0, movesDigits.length, textWidth(254) + 5, -1, 0, defaultBounds);
            }
            // An ended turn resets the active slot's step count, pays 10 gold per unit of each
            // kind-15 pair in slot 0's area 1, and hands the turn on.
            if (finished) {
                turnCount++;
                finished = false;
                pathData = null;
                // unitData holds 13 shorts per slot.
                unitData[activeSlot * 13 + 8] = 0;
                // unitData[3] pairs start at index unitData[2] in troopData. Each pair of kind 15
                // pays 10 gold per unit, so (15, 3) adds 30.
                for (int k = 0; k < unitData[3]; k++) {
                    int idx = k * 2 + unitData[2];
                    if (troopData[idx] == 15) {
                        gold += 10 * troopData[idx + 1];
                    }
                }
                pendingState = 0;
                advanceCommand();
                dirtyFlag = true;
                // Every 14 turns, slots 1 to 8 each receive items from slots 9 to 16, and item 15
                // is taken from area 1.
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
                // Runs only after more than three turns have passed since eventTurn was set.
                if (eventTurn != -1 && turnCount - eventTurn > 3 && unitData[506] != -1) {
                    // unitData[506] is field 12 of slot 38, so this takes slot 38 off its map once
                    // it is on one.
                    resetCharlink(38);
                }
            }
            if (paused) {
                if (!repaintAll) {
                    return;
                }
                repaintAll = false;
                cameraFollow = false;
                releaseImage(5);
                releaseImage(4);
                releaseImage(7);
                int width = getImage(9).getWidth();
                int height = getImage(9).getHeight();
                int x0 = (176 - width) / 2;
                int y0 = verticalOffset + 5;
                applyClip(graphics, defaultBounds);
                graphics.setColor(-1);
                graphics.fillRect(x0 - 3, y0 - 3, width + 6, height + 6);
                graphics.setColor(0);
                graphics.fillRect(x0, y0, width, height);
                // visitedMaps is read as a 4x4 grid, so index 6 maps to column 2, row 1.
                int step = width / 4;
                for (int idx = 0; idx < visitedMaps.length; idx++) {
                    if (visitedMaps[idx] != 0) {
                        int cx = x0 + idx % 4 * step;
                        int cy = y0 + idx / 4 * step;
                        drawImageAnchored(graphics, 9, x0, y0, 0, new int[]{cx, cy, cx + step, cy + step});
                    }
                }
                if (currentArea < 16) {
                    applyClip(graphics, defaultBounds);
                    graphics.setColor(16711680);
                    // The red dot marks the player's cell at 2 pixels per tile inside the current
                    // map's square.
                    graphics.fillRect(x0 + currentArea % 4 * step + playerX / cellWidth * 2 - 2, y0 + currentArea / 4 * step + playerY / cellHeight * 2 + 1, 2, 2);
                }
                return;
            }
            // The map, and the path on it, are redrawn only while something changes.
            if (mapDirty || moving || cameraFollow) {
                drawBackground(graphics);
                drawTileMap(graphics);
            }
            if (repaintAll || dirtyFlag) {
                repaintAll = false;
                dirtyFlag = false;
                byte[] digits = toDigits(getUnitPower(currentSlot) - getUnitStatus(currentSlot));
                graphics.setClip(textWidth(254) + 5, 1, 16, baseTileHeight - 1);
                graphics.setColor(5518098);
                graphics.fillRect(textWidth(254) + 5, 1, 16, baseTileHeight - 1);
                drawString(graphics, digits, 0, digits.length, textWidth(254) + 5, -1, 0, defaultBounds);
            }
            // Actors are drawn in actorIds order, which sortItemOrder keeps sorted by row.
            for (short id = 0; id <= actorIds.length - 1; id++) {
                if (actorIds[id] != -1) {
                    drawActor(graphics, actorIds[id]);
                }
            }
            drawTarget(graphics);
        } catch (Exception e) {
            // ignored
        }
        // A new game's first map frame queues scene 198.
        if (introScenePending) {
            introScenePending = false;
            loadScene((short) 198, (short) 0, true);
        }
    }

    /**
     * Draws the battle field: header and bottom bands on a full redraw, then the blocked cell, the
     * reach of the player's acting unit, all units and the cursor target. It then runs any item
     * effect or ranged shot and applies its result when the animation ends.
     */
    public static void paintGame(Graphics graphics) {
        if (repaintAll) {
            repaintAll = false;
            int cols = getImage(4).getWidth() / baseTileWidth;
            int rows = cols * (getImage(4).getHeight() / baseTileHeight);
            drawMapArea(graphics, bgBand, (short) 4, 0, 0, cols, rows, baseTileWidth, baseTileHeight);
            drawMapArea(graphics, bottomBand, (short) 4, 0, 208 - baseTileHeight, cols, rows, baseTileWidth, baseTileHeight);
            releaseImage(4);
            drawText(graphics, 248, 88, cellHeight / 4, 5, activeBounds);
            drawMenuButtons(graphics, 227, 0);
        }
        if (blockedCell != null && markerVisible) {
            drawSprite(graphics, 120, blockedCell[0] * cellWidth, blockedCell[1] * cellHeight + boardOffsetY, 0, activeBounds);
        }
        if (currentIndex < getTroopCount(activeSlot)) {
            drawReachableTiles(graphics, currentIndex);
        }
        drawEntities(graphics, true);
        if (!moving && currentSlot == activeSlot) {
            drawTarget(graphics);
        }
        // The last unitStates entry plays the effect in layer 1, which loops. After drawFrame it
        // equals exactly 1 again only when the tick wraps, that is after one full play.
        if (blocked) {
            animStep++;
            if (animStep == 1) {
                // The last unitStates entry serves as the effect's completion flag, checked
                // below.
                unitStates[unitStates.length - 1] = 1;
                // Item 18 places its block at the cursor cell at the start and recomputes the
                // reach around it.
                if (actionId == 18) {
                    markerVisible = false;
                    blockedCell = new byte[2];
                    blockedCell[0] = (byte) cursorCol;
                    blockedCell[1] = (byte) cursorRow;
                    computeReach();
                }
            }
            drawFrame(graphics, commandTable[actionId * commandStride], cursorCol * cellWidth + cellWidth / 2, (cursorRow + 1) * cellHeight + boardOffsetY, unitStates.length - 1, 0, activeBounds);
            if (unitStates[unitStates.length - 1] == 1) {
                blocked = false;
                if (actionId == 18) {
                    markerVisible = true;
                }
                animStep = 0;
                if (actionId == 18) {
                    unitStates[unitStates.length - 1] = 0;
                } else {
                    // 0 to 99 are units, from 110 on another kind of target
                    short entity = findEntityAt(currentSlot, cursorCol, cursorRow);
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
                            battleUnits[entity * 2 + 1] -= amount;
                            if (battleUnits[entity * 2 + 1] < 0) {
                                battleUnits[entity * 2 + 1] = 0;
                            }
                            if (battleUnits[entity * 2 + 1] > 0) {
                                unitStates[entity] = 3;
                            } else {
                                unitStates[entity] = 4;
                            }
                            activeEffect = entity;
                        }
                        if (entity >= 110) {
                            int slot = entity - 110;
                            short kind = battleUnits[slot * 2];
                            byte unit = unitTypes[kind * recordSize + 2];
                            switch (actionId) {
                                case 19:
                                    // Rounds the amount up to the next whole unit above it, so 25
                                    // with a unit of 10 becomes 30.
                                    battleUnits[slot * 2 + 1] = (short) ((battleUnits[slot * 2 + 1] / unit + 1) * unit);
                                    break;
                                case 20:
                                    // Resets to this slot's stored count times unit, read from the
                                    // active slot's pairs in troopData.
                                    battleUnits[slot * 2 + 1] = (short) (troopData[getTroopStart(activeSlot) + slot * 2 + 1] * unit);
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
            if (animStep + 2 <= cellWidth) {
                if (targetUnit != 100) {
                    animStep += 2;
                    int x1 = battlePositions[currentIndex * 2] * cellWidth;
                    int y1 = battlePositions[currentIndex * 2 + 1] * cellWidth;
                    int x2 = battlePositions[targetUnit * 2] * cellWidth;
                    int y2 = battlePositions[targetUnit * 2 + 1] * cellWidth;
                    graphics.setColor(-1);
                    // The clip window slides along the line, so only a cell-sized piece of it
                    // shows. A target three 16-pixel cells to the right gives 3 * animStep,
                    // reaching 48 pixels at step 16.
                    graphics.setClip(x1 + (x2 - x1) / cellWidth * animStep, y1 + (y2 - y1) / cellHeight * animStep, cellWidth, cellHeight);
                    graphics.drawLine(x1 + cellWidth / 2, y1 + cellHeight / 2, x2 + cellWidth / 2, y2 + cellHeight / 2);
                }
            } else {
                animStep = 0;
                attacking = false;
                applyDamage(currentIndex, targetUnit, true);
                targetUnit = 100;
                advanceEntity();
                computeReach();
            }
        }
    }

    // Returns a random number in 0..max, or 0 when max is negative
    public static int randomUpTo(int max) {
        if (max < 0) {
            return 0;
        }
        return (random.nextInt() & 2147483647) % (max + 1);
    }

    /**
     * Draws the notice screen. The main text is paged with FIRE while scrollMode is 0. Once the
     * text is done, or fits on one page, the pages in noticeDetail are listed from one before the
     * chosen page, and UP and DOWN pick a page whose event FIRE queues.
     */
    public static void paintMenuPanel(Graphics graphics) {
        int[] rect = toScreenRect(mapRects, 3);
        // noticeDetail[0] is the page count, and noticeDetail[page + 1] points at a page record whose
        // first value is its line count.
        short count = noticeDetail[0];
        if (scrollMode != 0) {
            if (pendingKey == Canvas.UP && noticePage > 0) {
                noticePage--;
                pageDirty = true;
            }
            if (pendingKey == Canvas.DOWN && noticePage < count - 1) {
                noticePage++;
                pageDirty = true;
            }
        }
        pendingKey = 0;
        if (repaintAll) {
            drawStatus(graphics, 253, mapRects);
            int[] listRect = toScreenRect(mapRects, 2);
            // A main text with no more lines than the box holds skips paging.
            int rowsVisible = (listRect[3] - listRect[1]) / lineHeight() - 1;
            if (textLines.length - 1 <= rowsVisible) {
                scrollMode = 1;
            }
        }
        if (listDirty || repaintAll) {
            graphics.setClip(0, regionY(mapRects, 2) * cellHeight, 176, (regionBottom(mapRects, 2) + 1) * cellHeight);
            graphics.drawImage(frameImage, 0, 0, 0);
            drawScrollText(graphics, textBytes, textLines, noticeCursor, toScreenRect(mapRects, 2), 0, 0);
            if (scrollMode == 1) {
                listDirty = false;
                pageDirty = true;
            }
        }
        if (pageDirty || repaintAll) {
            byte rowTop = regionY(mapRects, 3);
            byte rowCount = regionHeight(mapRects, 3);
            markerX = 176 / cellWidth - 1;
            if (scrollMode == 0) {
                drawLayoutItem(graphics, 274, mapRects, 3, 0);
                markerY = rowTop + rowCount / 2 + 1;
            } else {
                pageDirty = false;
                graphics.setClip(0, rowTop * cellHeight, 176, rowCount * cellHeight);
                graphics.drawImage(frameImage, 0, 0, 0);
                int y = (rowTop + 1) * cellHeight;
                // Starts one page before noticePage so the previous page stays in view.
                for (int page = noticePage > 1 ? noticePage - 1 : 0; page <= count - 1; page++) {
                    for (int line = 0; line <= noticeDetail[noticeDetail[page + 1]] - 1; line++) {
                        drawString(graphics, textBytes, noticeDetail[noticeDetail[page + 1] + line + 1], noticeDetail[noticeDetail[page + 1] + line + 2], 88, y, 5, rect);
                        y += lineHeight();
                    }
                    y += lineHeight();
                }
                short total = noticeDetail[0];
                // A scroll bar appears only for more than two pages. Its thumb is two pages' share
                // of the track.
                if (total > 2) {
                    int track = (scrollTable[3] - scrollTable[1]) * cellHeight;
                    int thumb = track * 2 / total;
                    drawScrollBar(graphics, (scrollTable[1] + 1) * cellHeight + noticePage * ((track - thumb) / count - 1), thumb, scrollTable[0] * cellWidth);
                }
                markerY = rowTop + 2 + (noticePage > 0 ? 2 : 0);
            }
            drawCursorMarker(graphics);
            repaintAll = false;
        }
    }

    /**
     * Draws the trade screen. Two lists of itemsPerPage columns share one grid of slots, the left
     * list for firstTeam and the right for secondTeam. It handles the cursor and paging, the
     * scroll bars, and a detail panel for the entry under the cursor, redrawn only when the
     * selection changes.
     */
    public static void drawTeams(Graphics g, byte[] record, byte[] list, short parentId) {
        int recordItems = record.length / 2;
        int listItems = list.length / 2;
        if (repaintAll) {
            drawStatus(frameGraphics, 221, mapRects);
            listChanged = true;
            // Rows needed per list, rounded up: 7 entries at 3 per row give 3.
            leftPageCount = recordItems / itemsPerPage + (recordItems % itemsPerPage > 0 ? 1 : 0);
            rightPageCount = listItems / itemsPerPage + (listItems % itemsPerPage > 0 ? 1 : 0);
            pageSize = recordCount / itemsPerPage;
            if (gridCursorCol < itemsPerPage) {
                activeList = 0;
            } else {
                activeList = 1;
            }
            listChanged = true;
            if (activeList == 0) {
                drawMenuButtons(frameGraphics, 222, 217);
            } else {
                drawMenuButtons(frameGraphics, 223, 217);
            }
            lastDetailIndex = -1;
            drawBackground(g);
            repaintAll = false;
        }
        switch (pendingKey) {
            case Canvas.UP: {
                if (gridCursorRow > 0) {
                    gridCursorRow--;
                } else {
                    scrollUpPending = true;
                }
                break;
            }
            case Canvas.LEFT: {
                if (gridCursorCol > 0) {
                    gridCursorCol--;
                    // With actionKind 0 on the last visible row, column 2 is skipped, so moving left
                    // from 3 lands on 1 and moving right from 1 lands on 3.
                    if (gridCursorCol == 2 && actionKind == 0 && gridCursorRow == recordCount / itemsPerPage - 1) {
                        gridCursorCol--;
                    }
                    if (gridCursorCol < itemsPerPage && activeList == 1) {
                        activeList = 0;
                        listChanged = true;
                    }
                }
                break;
            }
            case Canvas.RIGHT: {
                if (gridCursorCol < itemsPerPage * 2 - 1) {
                    gridCursorCol++;
                    if (gridCursorCol == 2 && actionKind == 0 && gridCursorRow == recordCount / itemsPerPage - 1) {
                        gridCursorCol++;
                    }
                    if (gridCursorCol >= itemsPerPage && activeList == 0) {
                        activeList = 1;
                        listChanged = true;
                    }
                }
                break;
            }
            case Canvas.DOWN: {
                if (gridCursorRow < recordCount / itemsPerPage - 1) {
                    gridCursorRow++;
                    // With actionKind 0, moving down from the last left-hand column is undone, so the
                    // cursor stays on its row.
                    if (gridCursorCol == itemsPerPage - 1 && actionKind == 0) {
                        gridCursorRow--;
                    }
                } else {
                    scrollDownPending = true;
                }
                break;
            }
            default:
                break;
        }
        if (pendingKey != 0) {
            // slotRects holds 2 * itemsPerPage slots per row; for example, column 4 on row 1 is slot 4
            // + 6 = 10.
            int slot = gridCursorCol + itemsPerPage * 2 * gridCursorRow;
            markerX = regionRight(slotRects, slot);
            markerY = regionBottom(slotRects, slot);
            pendingKey = 0;
        }
        if (listChanged) {
            listChanged = false;
            // Repaints the bottom-left band of the ring under the soft-key labels before they
            // change.
            redrawViewport(new short[]{0, (short) (visibleRows - 2), (short) (visibleCols / 2), (short) visibleRows});
            if (activeList == 0) {
                drawMenuButtons(frameGraphics, 222, 217);
            } else {
                drawMenuButtons(frameGraphics, 223, 217);
            }
        }
        // The cursor column decides which list the pending scroll request applies to.
        if (markerX < visibleCols / 2) {
            topScrollPos = adjustScroll(g, topScrollPos, record, parentId, 0);
        } else {
            bottomScrollPos = adjustScroll(g, bottomScrollPos, list, parentId, 1);
        }
        drawItems(g, 0, record, parentId, topScrollPos, 0,
                actionKind == 0 ? -1 : gridCursorCol < itemsPerPage && gridCursorCol + itemsPerPage * gridCursorRow < record.length / 2 ? gridCursorCol + itemsPerPage * gridCursorRow : -1);
        drawItems(g, 1, list, parentId, bottomScrollPos, record.length / 2,
                actionKind == 0 ? -1 : gridCursorCol >= itemsPerPage && gridCursorCol + itemsPerPage * gridCursorRow - 3 < list.length / 2 ? gridCursorCol + itemsPerPage * gridCursorRow - 3 + record.length / 2 : -1);
        if (leftPageCount > pageSize) {
            drawScrollBar(g, (scrollTable[1] + 1) * cellHeight + topScrollPos * ((scrollTable[3] - scrollTable[1] - 1) * cellHeight) / leftPageCount, (scrollTable[3] - scrollTable[1] - 1) * cellHeight * pageSize / leftPageCount + 1, scrollTable[0] * cellWidth);
        }
        if (rightPageCount > pageSize) {
            if (actionKind == 0) {
                drawScrollBar(g, (scrollTable[1] + 1) * cellHeight + bottomScrollPos * ((scrollTable[3] - scrollTable[1] - 1) * cellHeight) / rightPageCount, (scrollTable[3] - scrollTable[1] - 1) * cellHeight * pageSize / rightPageCount + 1, scrollTable[0] * cellWidth);
            } else {
                drawScrollBar(g, (scrollTable[5] + 1) * cellHeight + bottomScrollPos * ((scrollTable[7] - scrollTable[5] - 1) * cellHeight) / rightPageCount, (scrollTable[7] - scrollTable[5] - 1) * cellHeight * pageSize / rightPageCount + 1, scrollTable[4] * cellWidth);
            }
        }
        byte[] infoTable = actionKind == 0 ? unitTypes : commandTable;
        byte stride = actionKind == 0 ? recordSize : commandStride;
        int listMode = actionKind == 0 ? 1 : 2;
        // Entry under the cursor: left columns index firstTeam, and right columns, minus three,
        // index secondTeam.
        int selected = gridCursorCol < itemsPerPage ? gridCursorCol + itemsPerPage * gridCursorRow : gridCursorCol + itemsPerPage * gridCursorRow - 3;
        // lastDetailIndex is set to -1 during setup, so the detail panel is always drawn on the first frame
        // and afterwards only when the selection changes.
        if (lastDetailIndex == selected) {
            return;
        }
        drawMap(g, new int[]{0, regionY(mapRects, 2) * cellHeight, 176, 208});
        if (gridCursorCol < itemsPerPage) {
            if (selected < record.length / 2) {
                drawLayoutItem(g, infoTable[record[selected * 2] * stride + 1], mapRects, 2, 1);
                if (actionKind == 0) {
                    composeDetail(record[selected * 2], record[selected * 2 + 1], (byte) 1, (byte) 1, (byte) 1);
                    drawScrollText(g, stringData, stringLines, cursorPos, toScreenRect(mapRects, 3), 2, listMode);
                } else {
                    // The wrap width with baseTileWidth 8 is 176 - 24 = 152.
                    textLines = getWrappedLines(infoTable[record[selected * 2] * stride + 2], 176 - 3 * baseTileWidth);
                }
                drawScrollText(g, textBytes, textLines, cursorPos, toScreenRect(mapRects, 3), 0, listMode);
            } else {
                unitStates = new byte[unitStates.length];
            }
        } else if (selected < list.length / 2) {
            drawLayoutItem(g, infoTable[list[selected * 2] * stride + 1], mapRects, 2, 1);
            if (actionKind == 0) {
                composeDetail(list[selected * 2], list[selected * 2 + 1], (byte) 1, (byte) 1, (byte) 1);
                drawScrollText(g, stringData, stringLines, cursorPos, toScreenRect(mapRects, 3), 2, listMode);
            } else {
                textLines = getWrappedLines(infoTable[list[selected * 2] * stride + 2], 176 - 3 * baseTileWidth);
            }
            drawScrollText(g, textBytes, textLines, cursorPos, toScreenRect(mapRects, 3), 0, listMode);
        } else {
            unitStates = new byte[unitStates.length];
        }
        lastDetailIndex = selected;
    }

    public static final int adjustScroll(Graphics graphics, int scroll, byte[] list, short parentId, int mode) {
        // dirty and scrollDownPending are one-shot requests set when UP is pressed at the top or DOWN at
        // the bottom; each is cleared when read.
        if (scrollUpPending) {
            scrollUpPending = false;
            if (scroll - 1 >= 0) {
                scroll--;
            }
        } else if (scrollDownPending) {
            scrollDownPending = false;
            // With 6 visible slots, 3 per row and 10 entries, scroll can reach 2, since (2 + 1) *
            // 3 + 6 = 15 is not below 13.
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
        // The entry under the cursor becomes the only highlighted one.
        if (cursor != -1 && unitStates[cursor] == 0) {
            unitStates = new byte[unitStates.length];
            unitStates[cursor] = 1;
        }
        byte[] infoTable = parentId == 0 ? unitTypes : commandTable;
        short stride = parentId == 0 ? recordSize : commandStride;
        if (recordCount >= itemCount) {
            for (int i = 0; i <= itemCount - 1; i++) {
                // Entry i goes to grid slot i / 3 * 6 + i % 3, plus 3 on the right: entry 4 of the
                // right list is slot 10.
                drawSlotLabel(graphics, infoTable[list[i * 2] * stride], list[i * 2 + 1], slotRects, i / itemsPerPage * (itemsPerPage * 2) + i % itemsPerPage + (column > 0 ? 3 : 0), i + indexOffset);
            }
        } else {
            // Only the rows from scroll on, up to recordCount entries, are drawn.
            for (int i = itemsPerPage * scroll; i <= (recordCount + itemsPerPage * scroll > itemCount - 1 ? itemCount - 1 : recordCount + itemsPerPage * scroll - 1); i++) {
                drawSlotLabel(graphics, infoTable[list[i * 2] * stride], list[i * 2 + 1], slotRects, (i - itemsPerPage * scroll) / itemsPerPage * (itemsPerPage * 2) + (i - itemsPerPage * scroll) % itemsPerPage + (column > 0 ? 3 : 0), i + indexOffset + scroll);
            }
        }
    }

    public static final void drawGrid(Graphics graphics, short textId, byte[] list, byte[] infoTable, byte stride) {
        if (repaintAll) {
            repaintAll = false;
            drawStatus(graphics, textId, mapRects);
            drawMenuButtons(graphics, 227, 229);
            activeBounds = CLIP_CONTENT;
            // slotRects holds 4 bytes per region. regionCount counts regions with a nonzero right or bottom
            // edge, and slotColumns counts those on slot 0's row, which gives the grid's column count.
            for (int i = 0; i <= slotRects.length / 4 - 1; i++) {
                if (regionRight(slotRects, i) != 0 || regionBottom(slotRects, i) != 0) {
                    regionCount++;
                    if (regionY(slotRects, i) == regionY(slotRects, 0)) {
                        slotColumns++;
                    }
                }
            }
        } else {
            drawBackground(graphics);
        }
        // slotColumns must be nonzero here, or the division throws; it is nonzero only if slot 0 or
        // another slot on its row has a nonzero right or bottom edge.
        int rows = regionCount / slotColumns;
        if (slotCol > 0 && pendingKey == Canvas.LEFT) {
            slotCol--;
        }
        if (slotCol < slotColumns - 1 && pendingKey == Canvas.RIGHT) {
            slotCol++;
        }
        if (pendingKey == Canvas.UP) {
            if (slotRow > 0) {
                slotRow--;
            } else {
                scrollUpPending = true;
            }
        }
        if (pendingKey == Canvas.DOWN) {
            if (slotRow < rows - 1) {
                slotRow++;
            } else {
                scrollDownPending = true;
            }
        }
        markerX = regionRight(slotRects, slotColumns * slotRow + slotCol);
        markerY = regionBottom(slotRects, slotColumns * slotRow + slotCol);
        if (list.length <= 0) {
            return;
        }
        int itemCount = list.length / 2;
        // Rows of the whole list, rounded up.
        int pageCount = itemCount / slotColumns + (itemCount % slotColumns > 0 ? 1 : 0);
        if (scrollUpPending && topScrollPos - 1 >= 0) {
            topScrollPos--;
        }
        scrollUpPending = false;
        // Same limit as adjustScroll, with slotColumns columns and regionCount visible slots.
        if (scrollDownPending && (topScrollPos + 1) * slotColumns + regionCount < itemCount + slotColumns) {
            topScrollPos++;
        }
        scrollDownPending = false;
        if (pendingKey != 0) {
            unitStates = new byte[unitStates.length];
            // topScrollPos scrolls by whole rows, so it is added to the cursor row before the result is
            // multiplied by slotColumns.
            int selected = slotCol + slotColumns * (topScrollPos + slotRow);
            if (selected < list.length / 2) {
                unitStates[selected] = 1;
            }
        }
        pendingKey = 0;
        if (regionCount < itemCount) {
            int trackRows = scrollTable[3] - scrollTable[1];
            drawScrollBar(graphics, (scrollTable[1] + 1) * cellHeight + topScrollPos * (trackRows * cellHeight) / pageCount, (trackRows - 1) * cellHeight * rows / pageCount + 1, scrollTable[0] * cellWidth);
        }
        int first = slotColumns * topScrollPos;
        // Draws the visible page: regionCount entries starting at row topScrollPos.
        for (int i = first; i <= (regionCount + first > itemCount - 1 ? itemCount - 1 : regionCount + first - 1); i++) {
            int slot = i - first;
            drawSlotLabel(graphics, infoTable[list[i * 2] * stride], list[i * 2 + 1], slotRects, slot, infoTable == unitTypes ? -1 : slot);
        }
        int current = slotCol + slotColumns * (topScrollPos + slotRow);
        // Command entries also show their name and wrapped help text for the entry under the
        // cursor.
        if (current < list.length / 2 && infoTable == commandTable) {
            byte layoutId = infoTable[list[current * 2] * stride + 1];
            textLines = getWrappedLines(infoTable[list[current * 2] * stride + 2], 176 - 3 * baseTileWidth);
            drawLayoutItem(graphics, layoutId, mapRects, 2, 1);
            cursorPos = drawScrollText(graphics, textBytes, textLines, cursorPos, toScreenRect(mapRects, 3), 0, 1);
        }
    }

    /**
     * Draws the detail screen: title and labels once, then the frame or icon, the help text
     * left-aligned and the values from composeDetail right-aligned in region 3.
     */
    public static final void drawDetail(Graphics graphics, short frame, short amount, boolean highlight) {
        if (repaintAll) {
            repaintAll = false;
            drawStatus(graphics, 258, mapRects);
            drawMenuButtons(graphics, 0, 229);
            drawLayoutItem(graphics, detailNameId, mapRects, 2, 0);
            activeBounds = new int[]{0, 7 * baseTileHeight, 176, 208 - baseTileHeight * 2};
        }
        drawMap(graphics, new int[]{0, cellHeight * 2, 3 * cellWidth, cellHeight * 6});
        drawBackground(graphics);
        drawSlotLabel(graphics, frame, amount, slotRects, 0, highlight ? 0 : -1);
        int[] rect = toScreenRect(mapRects, 3);
        cursorPos = drawScrollText(graphics, textBytes, textLines, cursorPos, rect, 0, 0);
        drawScrollText(graphics, stringData, stringLines, cursorPos, rect, 2, 0);
    }

    // Joins the record's text pieces into stringData, separated by -2 and ended by -1, then wraps them into stringLines.
    public static final void composeDetail(short recordId, short value, byte mulA, byte mulB, byte mulC) {
        // Any exception, such as a record id outside unitTypes or more than 500 bytes of text,
        // silently ends the build, leaving stringData as the new buffer and stringLines unchanged.
        try {
            detailFrame = unitTypes[recordId * recordSize];
            detailFlag = false;
            detailAmount = value;
            detailNameId = unitTypes[recordId * recordSize + 1];
            helpTextId = 282;
            // Values in order: per-unit amount, attack (bytes 3 and 4) times mulA and mulB, armor
            // times mulC, and range. Negative pieces stand for text: -1 is text 235 and -2 text
            // 236, the first chosen by whether byte 4 is nonzero.
            short[] pieces = {unitTypes[recordId * recordSize + 2], (short) ((unitTypes[recordId * recordSize + 4] + unitTypes[recordId * recordSize + 3]) * mulA * mulB), (short) (unitTypes[recordId * recordSize + 5] * mulC), unitTypes[recordId * recordSize + 6], (short) (unitTypes[recordId * recordSize + 4] == 0 ? -2 : -1), -2, -2};
            int length = 0;
            stringData = new byte[500];
            int piece = 0;
            while (piece < pieces.length) {
                byte[] text;
                if (pieces[piece] >= 0) {
                    text = toDigits(pieces[piece]);
                } else {
                    int entry = pieces[piece] == -1 ? 235 : 236;
                    int size = textOffsets[entry + 1] - textOffsets[entry];
                    text = new byte[size];
                    System.arraycopy(textBytes, textOffsets[entry], text, 0, size);
                }
                System.arraycopy(text, 0, stringData, length, text.length);
                length += text.length;
                piece++;
                // Every piece but the last is followed by a -2 line break, the first by two, and
                // the last by a -1.
                stringData[length] = piece < pieces.length ? (byte) -2 : (byte) -1;
                length++;
                if (piece == 1) {
                    stringData[length] = -2;
                    length++;
                }
            }
            stringData = resizeBytes(stringData, length);
            stringLines = splitLines(stringData, 0, 176 - 3 * baseTileWidth);
        } catch (Exception e) {
        }
    }

	/**
	 * Handles the first soft key (action 120), and FIRE on some screens through handleState. It
	 * opens menus, confirms choices on the title, trade, settings and name screens, and applies
	 * trades.
	 */
	protected static final void updateState() {
		switch (screenState) {
			case 0:
				// Opens the in-map menu (15) only when nothing moves and the overview is not
				// shown.
				if (!moving) {
					if (!cameraFollow) {
						if (!paused) {
							pendingState = 15;
						}
					}
					break;
				}
				break;
			case 1:
			{
				// The index is shifted by titleMenuMode. With titleMenuMode 0, menuSelection 0 lands
				// on case 2, which starts a new game. With titleMenuMode 2, menuSelection maps to
				// the cases one to one.
				switch (menuSelection + 2 - titleMenuMode) {
					case 0: {
						// unitData holds 13 shorts per slot, and field 12 is copied into currentArea
						// here and written back when saving.
						currentArea = unitData[13 * activeSlot + 12];
						buildUnitList();
						pendingState = 0;
					}
					break;
					// Loading starts from fresh contents, then continues on the saved map.
					case 1:
						if (!recordExists("GAME")) {
							loadScene((short) 218, (short) 1, true);
							return;
						}

						releaseImage(2);
						releaseImage(7);
						currentSlot = 0;
						activeSlot = 0;
						loadGame();
						currentArea = unitData[13 * activeSlot + 12];
						buildUnitList();
						pendingState = 0;
						break;
					// A new game resets turns, gives slot 0 the three areas of slot 76, sets gold
					// by difficulty and opens name entry.
					case 2:
						currentSlot = 0;
						activeSlot = 0;
						moving = false;
						turnCount = 0;
						eventTurn = -1;
						introScenePending = true;
						loadContents();
						addSlotItems(activeSlot, (short) 76, 1);
						addSlotItems(activeSlot, (short) 76, 2);
						addSlotItems(activeSlot, (short) 76, 0);
						currentArea = unitData[13 * activeSlot + 12];
						progressFlags = new byte[12];
						// Starting gold depends on difficulty, which the settings screen keeps
						// in 0..2.
						gold = difficulty == 0 ? 6000 : (difficulty == 1 ? 3000 : 1500);
						buildUnitList();
						pendingState = 12;
						break;
					// Settings are reloaded from SETT before the settings screen opens.
					case 3: {
						loadSettings();
						pendingState = 10;
					}
					break;
					case 4: {
						pendingState = 9;
					}
					break;
					case 5: {
						pendingState = 8;
					}
					break;
					// Stops all sound and ends the application.
					case 6: {
						GameUtil.stopAll();

						try {
							AppState.instance.destroyApp(true);
						} catch (Exception e) {
						}
					}
				}
			}
			break;
			// Opens the confirm menu (19) for the selected list entry, if handleState found one.
			case 2:
			case 17:
			case 18:
				handleState();
				if (!actionReady) {
					return;
				}

				// The screen number is kept in returnState so that later screens can return to it
				// through pendingState.
				returnState = screenState;
				pendingState = 19;
				break;
			case 3:
				// visibleCols is 175/8+3 = 24 with the default baseTileWidth, so cursor columns below
				// 12 pick firstTeam and the rest pick secondTeam.
				if (markerX < visibleCols / 2) {
					maxAmount = 0;
					sideIndex = 0;
					// This is the pair index in firstTeam, for example gridCursorCol 2, gridCursorRow 1, topScrollPos 0
					// and 3 per page give 5. It is truncated to a byte.
					unitCursor = (byte) (gridCursorCol + (gridCursorRow + topScrollPos) * itemsPerPage);
					if (unitCursor >= firstTeam.length / 2) {
						// Selling from the left list of any area other than troops is refused with
						// scene 199, returning to screen 3.
						return;
					} else if (actionKind == 1) {
						sceneFromBytes = false;
						loadScene((short) 199, (short) 3, true);
						return;
					}
				} else {
					sideIndex = 1;
					// The right-hand columns start itemsPerPage columns into gridCursorCol, so that
					// offset is removed before indexing secondTeam.
					unitCursor = (byte) (gridCursorCol - itemsPerPage + (gridCursorRow + bottomScrollPos) * itemsPerPage);
					if (unitCursor >= secondTeam.length / 2) {
						return;
					} else {
						// smallest amount of the same kind already in the first list
						maxAmount = 120;
						boolean found = false;

						int index;
						for (index = 0; index < firstTeam.length / 2; ++index) {
							if (firstTeam[index * 2] == secondTeam[unitCursor * 2]) {
								found = true;
								if (firstTeam[index * 2 + 1] < maxAmount) {
									maxAmount = firstTeam[index * 2 + 1];
								}
							}
						}

						if (!found) {
							maxAmount = 0;
						}

						// This takes one path when firstTeam has fewer than five pairs and another
						// when it has five or more.
						if (firstTeam.length < 10) {
							// With fewer than five pairs, buying a troop type already held asks on
							// screen 22 whether to keep it apart. With five or more, buying a type
							// not held is refused with scene 277.
							if (found && actionKind == 0) {
								sceneFromBytes = false;
								textLines = getWrappedLines(288, 176 - 3 * baseTileWidth);
								pendingState = 22;
								break;
							}
						} else {
							if (!found && actionKind == 0) {
								sceneFromBytes = false;
								loadScene((short) 277, (short) 3, true);
								break;
							}
						}
					}
				}

				pendingState = 5;
				break;
			case 5:
				if (tradeAmount != 0) {
					// move the chosen amount from one list to the other
					int index;
					boolean merged;
					// sideIndex 0 moves tradeAmount units from firstTeam into secondTeam and adds totalPrice to
					// gold. sideIndex 1 moves the other way and subtracts it. A move merges into an
					// existing entry of the same id only if that entry stays under the 120 cap,
					// strictly below 120 here and at most 120 in the other direction. Otherwise a
					// new pair is appended. The source pair is removed once its whole amount is
					// moved.
					if (sideIndex == 0) {
						merged = false;

						for (index = 0; index < secondTeam.length / 2; ++index) {
							if (secondTeam[index * 2] == firstTeam[unitCursor * 2] && secondTeam[index * 2 + 1] + tradeAmount < 120) {
								merged = true;
								secondTeam[index * 2 + 1] += tradeAmount;
								break;
							}
						}

						if (!merged) {
							secondTeam = resizeBytes(secondTeam, secondTeam.length + 2);
							secondTeam[secondTeam.length - 2] = firstTeam[unitCursor * 2];
							secondTeam[secondTeam.length - 1] = tradeAmount;
						}

						if (tradeAmount >= firstTeam[unitCursor * 2 + 1]) {
							firstTeam = removeRecord(firstTeam, unitCursor, 2);
						} else {
							firstTeam[unitCursor * 2 + 1] -= tradeAmount;
						}

						gold += totalPrice;
					} else {
						merged = false;
						// With separateStacks set, merging is skipped, so the moved amount always becomes a
						// new pair.
						if (!separateStacks) {
							for (index = 0; index < firstTeam.length / 2; ++index) {
								if (firstTeam[index * 2] == secondTeam[unitCursor * 2] && firstTeam[index * 2 + 1] + tradeAmount <= 120) {
									merged = true;
									firstTeam[index * 2 + 1] += tradeAmount;
									break;
								}
							}
						}

						if (!merged) {
							firstTeam = resizeBytes(firstTeam, firstTeam.length + 2);
							firstTeam[firstTeam.length - 2] = secondTeam[unitCursor * 2];
							firstTeam[firstTeam.length - 1] = tradeAmount;
						}

						if (tradeAmount >= secondTeam[unitCursor * 2 + 1]) {
							secondTeam = removeRecord(secondTeam, unitCursor, 2);
						} else {
							secondTeam[unitCursor * 2 + 1] -= tradeAmount;
						}

						gold -= totalPrice;
					}

					pendingState = 3;
					break;
				}

				return;
			// The battle menu (13) opens only on a player's unit.
			case 6:
				if (currentIndex >= getTroopCount(activeSlot)) {
					return;
				}

				pendingState = 13;
				break;
			case 10:
				switch (hotspotIndex) {
					case 0:
					case 1: {
						GameUtil.setEnabled(!GameUtil.isEnabled());
						toggleOptionDirty = true;
					}
					break;
					case 2: {
						--difficulty;
						if (difficulty < 0) {
							difficulty = 2;
						}
						levelOptionDirty = true;
					}
					break;
					case 3: {
						++difficulty;
						if (difficulty > 2) {
							difficulty = 0;
						}
						levelOptionDirty = true;
					}
					break;
					case 4: {
						--speedLevel;
						if (speedLevel < 0) {
							speedLevel = 2;
						}
						speedOptionDirty = true;
					}
					break;
					case 5: {
						++speedLevel;
						if (speedLevel > 2) {
							speedLevel = 0;
						}
						speedOptionDirty = true;
					}
				}
				break;
			// Adds the glyph under the cursor to the name, up to 6, or deletes one with the grid's
			// last cell.
			case 12: {
				repaintAll = true;
				int charIndex = selCol + selRow * 7;
				if (inputText == null) {
					inputText = new byte[0];
				}

				// last cell of the character grid deletes the last entry
				if (charIndex == 7 * (textOffsets[219 + 1] - textOffsets[219] > 28 ? 5 : 4) - 1) {
					inputText = resizeBytes(inputText, inputText.length - 1);
					break;
				}

				if (inputText.length < 6) {
					inputText = resizeBytes(inputText, inputText.length + 1);
					inputText[inputText.length - 1] = textBytes[textOffsets[219] + charIndex];
				}
			}
			break;
			case 13:
				pendingState = 6;
				break;
			case 15:
			case 20:
				pendingState = 0;
				break;
			case 19:
				pendingState = returnState;
				break;
			default:
				break;
		}
	}

	/**
	 * Handles the second soft key (action 121): leaves lists and menus for their parent screen,
	 * writes the trade back, saves settings and finishes name entry.
	 */
	protected static final void advanceState() {
		switch (screenState) {
			case 0: {
				if (!moving && !cameraFollow && !paused) {
					pendingState = 20;
				}
				break;
			}
			// These screens return to the map and drop the composed text.
			case 2:
			case 4:
			case 15:
			case 17:
			case 20:
			case 21:
				stringData = null;
				stringLines = null;
				pendingState = 0;
				break;
			case 3:
			{
				// Both lists are written back into troopData as (id, amount) byte pairs. Slot field
				// 2*actionKind is the start offset and field 2*actionKind+1 the pair count. delta counts
				// pairs, so the offset shift is delta*2 bytes. targetSlot's start is read only after
				// the first shift, so any offset change that shift makes is picked up before the
				// second insert.
				short start = unitData[13 * activeSlot + 2 * actionKind];
				short count = unitData[13 * activeSlot + 2 * actionKind + 1];
				int delta = firstTeam.length / 2 - count;
				troopData = insertRecords(troopData, firstTeam, start, count, 2);
				shiftSlotOffsets(activeSlot, delta * 2, actionKind);
				start = unitData[13 * targetSlot + 2 * actionKind];
				count = unitData[13 * targetSlot + 2 * actionKind + 1];
				delta = secondTeam.length / 2 - count;
				troopData = insertRecords(troopData, secondTeam, start, count, 2);
				shiftSlotOffsets(targetSlot, delta * 2, actionKind);
				pendingState = 0;
				break;
			}
			case 5: {
				pendingState = 3;
				break;
			}
			case 8:
			case 9: {
				pendingState = 1;
				break;
			}
			case 10: {
				saveSettings();
				pendingState = 1;
				break;
			}
			case 12: {
				// An empty name becomes three copies of glyph 83.
				if (inputText == null) {
					inputText = new byte[3];
					inputText[0] = 83;
					inputText[1] = 83;
					inputText[2] = 83;
				}

				saveSettings();
				pendingState = 0;
			}
			break;
			// The detail screen returns to the screen that opened it, dropping the composed text.
			case 16:
				stringData = null;
				stringLines = null;
				pendingState = returnState;
				return;
			case 18: {
				pendingState = detailReturnState;
				break;
			}
			case 19: {
				pendingState = returnState;
				break;
			}
		}
	}

	/**
	 * Handles FIRE for the current screen: walking on the map, opening details from lists, trade
	 * amounts, battle orders, notices, and the in-map, item, confirm and save menus.
	 */
	protected static final void handleState() {
		switch (screenState) {
			case 0:
				// cursor is on the end of the computed path: start moving along it
				if (pathData != null && cursorCol == pathData[pathData.length - 2] - offsetX / cellWidth && cursorRow == pathData[pathData.length - 1] - offsetY / cellHeight) {
					// The path is cut to the steps left: 3 steps left cut a 5-step path to 6
					// bytes, and none left cancels it.
					if ((getUnitPower(currentSlot) - getUnitStatus(currentSlot)) * 2 < pathData.length) {
						pathData = resizeBytes(pathData, (getUnitPower(currentSlot) - getUnitStatus(currentSlot)) * 2);
					}

					if (pathData.length == 0) {
						pathData = null;
						return;
					}

					// Set 300 ms back, so the first footstep plays 500 ms into the walk.
					footstepTime = System.currentTimeMillis() - 300L;
					moving = true;
					cameraFollow = true;
					unitStates[currentSlot] = 1;
				}

				// A FIRE elsewhere plans a path from the current unit to the cursor cell, and the
				// next FIRE on its end starts the walk.
				if (!moving) {
					passabilityDirty = true;
					pathData = findPath(mapGrid, distanceGrid, (byte) getUnitX(currentSlot), (byte) getUnitY(currentSlot), (byte) (cursorCol + offsetX / cellWidth), (byte) (cursorRow + offsetY / cellHeight));
					if (pathData != null) {
						mapDirty = true;
					}
				}
				break;
			case 1:
			case 10:
			case 12:
				updateState();
				break;
			case 2:
			case 17:
			case 18: {
				// The row under the cursor picks an entry. Screen 2 opens command details
				// directly, and screen 17 builds troop details with composeDetail.
				actionReady = false;

				// This is the list row under the cursor. Screen 2 reads slot fields 2 and 3 (start
				// and count), screen 18 reads fields 4 and 5, and screen 17 uses
				// getTroopStart/getTroopCount. Each entry takes two bytes in troopData.
				byte row = (byte) (slotColumns * (slotRow + topScrollPos) + slotCol);
				stringData = null;
				if (screenState == 2) {
					if (row > unitData[activeSlot * 13 + 3] - 1) {
						return;
					} else {
						entryIndex = (short) (row * 2 + unitData[activeSlot * 13 + 2]);

						// commandTable rows are commandStride bytes long, and fields 0, 1 and 2
						// are read from the row of the entry's id.
						detailFrame = commandTable[commandStride * troopData[entryIndex]];
						detailFlag = true;
						detailAmount = troopData[entryIndex + 1];
						detailNameId = commandTable[commandStride * troopData[entryIndex] + 1];
						helpTextId = commandTable[commandStride * troopData[entryIndex] + 2];
					}
				} else if (screenState == 18) {
					if (row > unitData[activeSlot * 13 + 5] - 1) {
						return;
					} else {
						entryIndex = (short) (row * 2 + unitData[activeSlot * 13 + 4]);

						detailFrame = commandTable[commandStride * troopData[entryIndex]];
						detailFlag = true;
						detailAmount = troopData[entryIndex + 1];
						detailNameId = commandTable[commandStride * troopData[entryIndex] + 1];
						helpTextId = commandTable[commandStride * troopData[entryIndex] + 2];
					}
				} else if (row > getTroopCount(activeSlot) - 1) {
					return;
				} else {
					entryIndex = (short) (row * 2 + getTroopStart(activeSlot));

					composeDetail(troopData[entryIndex], troopData[entryIndex + 1], attackBonus, skillBonus, defenseBonus);
				}

				actionReady = true;
				returnState = screenState;
				pendingState = 16;
			}
			break;
			// Opens details for the trade entry under the cursor, from the list its column belongs
			// to.
			case 3: {
				if (markerX < visibleCols / 2) {
					if (firstTeam == null || firstTeam.length == 0) {
						return;
					}

					unitCursor = (byte) (gridCursorCol + (gridCursorRow + topScrollPos) * itemsPerPage);
					if (unitCursor * 2 > firstTeam.length - 1) {
						return;
					}
					byte itemId = firstTeam[unitCursor * 2];
					detailAmount = firstTeam[unitCursor * 2 + 1];

					if (actionKind == 0) {
						composeDetail(itemId, detailAmount, (byte) 1, (byte) 1, (byte) 1);
					} else {
						detailFrame = commandTable[commandStride * itemId];
						detailFlag = true;
						detailNameId = commandTable[commandStride * itemId + 1];
						helpTextId = commandTable[commandStride * itemId + 2];
					}
				} else {
					if (secondTeam == null || secondTeam.length == 0) {
						return;
					}
					unitCursor = (byte) (gridCursorCol - itemsPerPage + (gridCursorRow + bottomScrollPos) * itemsPerPage);
					if (unitCursor * 2 > secondTeam.length - 1) {
						return;
					}

					byte itemId = secondTeam[unitCursor * 2];
					detailAmount = secondTeam[unitCursor * 2 + 1];

					if (actionKind == 0) {
						composeDetail(itemId, detailAmount, (byte) 1, (byte) 1, (byte) 1);
					} else {
						detailFrame = commandTable[commandStride * itemId];
						detailFlag = true;
						detailNameId = commandTable[commandStride * itemId + 1];
						helpTextId = commandTable[commandStride * itemId + 2];
					}
				}

				returnState = 3;
				pendingState = 16;
			}
			break;
			case 5:
				if (optionCursor != 1) {
					// Increases are limited by the amount in the source pair. When taking from
					// secondTeam, the total cost unitPrice*(tradeAmount+1) must also fit in gold.
					if (sideIndex == 0 && tradeAmount < firstTeam[unitCursor * 2 + 1] || sideIndex == 1 && tradeAmount < secondTeam[unitCursor * 2 + 1] && unitPrice * (tradeAmount + 1) <= gold) {
						// Moving the last unit of the only firstTeam entry while actionKind is 0 opens
						// dialog 287 instead of counting up.
						if (sideIndex == 0 && tradeAmount == firstTeam[unitCursor * 2 + 1] - 1 && firstTeam.length == 2 && actionKind == 0) {
							pendingState = 7;
							textLines = getWrappedLines(287, 176 - 3 * baseTileWidth);
							returnState = 5;
						} else {
							++tradeAmount;
							// A purchase never lifts the held stack above 120: with 110 held, at
							// most 10 can be bought.
							if (maxAmount + tradeAmount > 120) {
								tradeAmount = (byte) (120 - maxAmount);
							}
						}
					}
				} else if (tradeAmount > 0) {
					--tradeAmount;
				}

				// totalPrice is the total value of the amount chosen, for example tradeAmount 3 and
				// unitPrice 50 give 150.
				totalPrice = (short) (tradeAmount * unitPrice);
				break;
			case 6: {
				// itemUsePending is set by case 19 after an item is used, so this branch runs once and
				// clears it. Action 18 needs the cursor cell to be empty, which findEntityAt marks
				// with 100.
				if (itemUsePending) {
					if (actionId == 18 && findEntityAt(-1, cursorCol, cursorRow) != 100) {
						return;
					}

					itemUsePending = false;
					blocked = true;
					animStep = 0;
					if (actionId != 19 && actionId != 20) {
						GameUtil.play(6);
					} else {
						GameUtil.play(7);
					}

					return;
				}

				// This runs only when the low three bits of unitStates show the unit has not yet
				// acted this turn. A cursor within Manhattan distance range starts a move.
				// Otherwise a unit with a direct action attacks whatever is on the cursor cell.
				if (!moving && (unitStates[currentIndex] & 7) == 0) {
					if (lastActedUnit != currentIndex) {
						short unitType = battleUnits[currentIndex * 2];
						byte range = unitTypes[unitType * recordSize + 6];
						byte directAction = unitTypes[unitType * recordSize + 4];

						// A cursor within range starts a walk, which attacks if it ends beside an
						// enemy. A free cell that cannot be reached, with no enemy on it, is
						// ignored.
						if (Math.abs(cursorCol - battlePositions[currentIndex * 2]) + Math.abs(cursorRow - battlePositions[currentIndex * 2 + 1]) <= range) {
							if (distanceGrid[cursorCol][cursorRow] == 0 && findEntityAt(currentSlot, cursorCol, cursorRow) >= 100) {
								return;
							}

							passabilityDirty = true;
							pathData = findPath(mapGrid, distanceGrid, battlePositions[currentIndex * 2], battlePositions[currentIndex * 2 + 1], (byte) cursorCol, (byte) cursorRow);
							if (pathData != null) {
								lastActedUnit = currentIndex;
								attackStart = System.currentTimeMillis();
								moving = true;
								unitStates[currentIndex] = 1;
								hasTarget = true;
								actionReady2 = false;
							}
						} else if (directAction > 0) {
							pathStep = 0;
							pathData = null;
							moving = false;
							short target = findEntityAt(currentSlot, cursorCol, cursorRow);
							if (target < 100) {
								lastActedUnit = currentIndex;
								attackStart = System.currentTimeMillis();
								targetUnit = target;
								unitStates[currentIndex] = 2;
								attacking = true;
								GameUtil.play(5);

								break;
							}
						}
					}
				}
			}
			break;
			case 7:
			case 11:
				pendingState = returnState;
				break;
			// Battle menu: 0 opens the details of the unit under the cursor, 1 the item list, 2
			// flees, and 3 ends the acting unit's turn.
			case 13: {
				switch (menuSelection) {
					case 0:
						entryIndex = findEntityAt(-1, cursorCol, cursorRow);
						if (entryIndex != 100) {
							byte packSize = unitTypes[battleUnits[entryIndex * 2] * recordSize + 2];

							// This is the ceiling of the stored value over packSize, for example 25
							// with packSize 10 gives 3.
							composeDetail(battleUnits[entryIndex * 2], (short) ((battleUnits[entryIndex * 2 + 1] + packSize - 1) / packSize), attackBonus, skillBonus, defenseBonus);
							returnState = 6;

							pendingState = 16;
						}
						break;
					case 1: {
						pendingState = 18;
						detailReturnState = 6;
						break;
					}
					// Fleeing keeps half of each surviving stack larger than 1 and gives the turn
					// back to the unit that was acting before, unless the battle is forced, which
					// shows scene 181.
					case 2: {
						if (!forcedBattle) {
							storeSlotItems(2);
							currentSlot = prevSlot;
							if (currentSlot != 0) {
								advanceCommand();
							}
							pendingState = 0;
							break;
						}
						loadScene((short) 181, (short) 6, true);
						break;
					}
					case 3:
						pendingState = 6;
						advanceEntity();
						savedBattleCol = battlePositions[currentIndex * 2];
						savedBattleRow = battlePositions[currentIndex * 2 + 1];

				}
			}
			break;
			case 14: {
				int[] rect = toScreenRect(mapRects, 2);
				// Lines that fit the box, minus one, for example a height of 60 with 12-pixel
				// glyphs gives 4. Paging stops before the last page and then scrollMode moves on.
				int linesPerPage = (rect[3] - rect[1]) / lineHeight() - 1;
				if (scrollMode == 0) {
					if (noticeCursor < textLines.length - linesPerPage - 1) {
						noticeCursor = (short) (noticeCursor + linesPerPage);
					} else {
						++scrollMode;
					}

					listDirty = true;
				} else {
					// Queues the event of the chosen page.
					pendingEvent = pageTextIndex[noticePage];
				}
				break;
			}
			// In-map menu: status, area 1 list, area 2 list, troops, quests, overview map and end
			// of turn.
			case 15: {
				if (menuSelection == 0) {
					pendingState = 4;
				} else if (menuSelection == 1) {
					pendingState = 2;
				} else if (menuSelection == 2) {
					pendingState = 18;
					detailReturnState = 0;
				} else if (menuSelection == 3) {
					pendingState = 17;
				} else if (menuSelection == 4) {
					pendingState = 21;
				} else if (menuSelection == 5) {
					// Pausing frees the large images; the overview is drawn on the next map frame.
					paused = true;
					releaseImage(5);
					releaseImage(2);
					releaseImage(8);
					pendingState = 0;
				} else if (menuSelection == 6) {
					finished = true;
					pendingState = 0;
				}
				break;
			}
			// Confirm menu: 0 shows details, 1 uses an item (only from the battle item list), and
			// 2 discards the entry.
			case 19: {
				if (menuSelection == 0) {
					pendingState = 16;
				} else if (menuSelection == 1) {
					if (returnState == 18 && detailReturnState == 6) {
						// Using an item takes one from its stack, removing the entry at the last
						// one, and returns to battle with the effect pending.
						actionId = troopData[entryIndex];
						if (detailAmount == 1) {
							removeSlotItem(troopData[entryIndex], 1, 2);
						} else {
							--troopData[entryIndex + 1];
						}

						itemUsePending = true;
						pendingState = detailReturnState;
					} else {
						pendingState = 16;
					}
				} else if (menuSelection == 2) {
					// The last troop entry cannot be discarded (text 287), and area 1 entries
					// cannot be discarded at all (text 199).
					if (returnState == 17 && unitData[activeSlot * 13 + 1] == 1) {
						pendingState = 7;
						textLines = getWrappedLines(287, 176 - 3 * baseTileWidth);
						return;
					}

					if (returnState == 2) {
						pendingState = 7;
						textLines = getWrappedLines(199, 176 - 3 * baseTileWidth);
						returnState = 2;
						return;
					}

					if (returnState == 18) {
						removeSlotItem(troopData[entryIndex], 1, 2);
					} else if (returnState == 17) {
						removeSlotAt(entryIndex, 1);
					}

					pendingState = returnState;
				}
			}
			break;
			// Save menu: 0 saves and shows scene 299, 1 loads, and 2 returns to the title.
			case 20: {
				if (menuSelection == 0) {
					releaseImage(7);
					// The current map is written into the player's record before saving.
					unitData[activeSlot * 13 + 12] = (byte) currentArea;
					try {
						saveGame();
					} catch (Exception e) {
					}

					loadScene((short) 299, (short) 0, true);
				}
				// Loading requests a change to the saved map, which rebuilds the screen.
				if (menuSelection == 1) {
					if (!recordExists("GAME")) {
						loadScene((short) 218, (short) 0, true);
						return;
					}
					releaseImage(7);
					loadGame();
					nextArea = unitData[activeSlot * 13 + 12];
				}
				if (menuSelection == 2) {
					titleMusicPending = true;
					releaseImage(5);
					releaseImage(7);
					unitData[activeSlot * 13 + 12] = (byte) currentArea;
					pendingState = 1;
				}
				break;
			}
			// Choosing 0 keeps the bought stack apart, and either way the amount screen opens.
			case 22: {
				if (menuSelection == 0) {
					separateStacks = true;
					maxAmount = 0;
				}
				pendingState = 5;
			}
			break;
		}
	}

    // Packs the active slot's non-empty entries as (type, stacks) pairs and writes them back into troopData
    public static final void storeSlotItems(int divisor)
    {
        // At most five pairs fit. With divisor 2, a unit of 35 with stack size 10 rounds up to 4
        // stacks and keeps 2; a single stack is kept whole.
        byte[] packed = new byte[10];
        int kept = 0;
        int skipped = 0;
        for (int i = 0; i < getTroopCount(activeSlot); i++)
        {
            if (battleUnits[i * 2 + 1] > 0)
            {
                packed[(i - skipped) * 2] = (byte) battleUnits[i * 2];
                byte stackSize = unitTypes[battleUnits[i * 2] * recordSize + 2];
                int stacks = (battleUnits[i * 2 + 1] + stackSize - 1) / stackSize;
                packed[(i - skipped) * 2 + 1] = (byte) (stacks > 1 ? stacks / divisor : stacks);
                kept++;
            }
            else
            {
                skipped++;
            }
        }
        troopData = insertRecords(troopData, resizeBytes(packed, kept * 2), getTroopStart(activeSlot), getTroopCount(activeSlot), 2);
        shiftSlotOffsets(activeSlot, (kept - getTroopCount(activeSlot)) * 2, 0);
    }

    protected final void showNotify()
    {
        // Coming back into view redraws the current screen in full and reapplies the saved
        // settings.
        repaintAll = true;
        loadSettings();
    }

    protected final void hideNotify()
    {
        // The screen is redrawn in full when it is shown again.
        repaintAll = true;
    }

    public static final int lookupValue(int key, int row)
    {
        // Scans the even positions of one row and returns the paired value, or 0 when the key is
        // not in that row.
        byte[] pairs = KEY_MAPPINGS[row];
        for (int j = 0; j < pairs.length; j += 2)
        {
            if (pairs[j] == key)
            {
                return pairs[j + 1];
            }
        }
        return 0;
    }

    public static final int mapKeyToAction(int key)
    {
        // The navigation row is searched first, then the digit row.
        int val = lookupValue(key, 0);
        if (val != 0)
        {
            return val;
        }
        return lookupValue(key, 1);
    }

    public static final void runTask(int taskId)
    {
        // Waits until the new thread has taken the id, so a second call cannot overwrite it.
        pendingTask = taskId;
        (new Thread(instance)).start();

        while (pendingTask != 0)
        {
            Thread.yield();
        }
    }

    // Task -2 performs the loading steps one by one, task -1 keeps repainting
    public final void run()
    {
        // Task -2 performs the next loading step on each pass while loadingActive is set;
        // drawIntro starts and stops loading and draws the bar from loadStep. Task -1 repaints,
        // waits for the frame and sleeps 10 ms. Both loops end when AppState.exitRequested is set.
        int task = pendingTask;
        pendingTask = 0;
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        do
        {
            if (AppState.exitRequested)
            {
                break;
            }
            switch (task)
            {
                case -2:
                    synchronized (this)
                    {
                        if (loadingActive)
                        {
                            loadStep++;
                            try
                            {
                                switch (loadStep)
                                {
                                    case 1:
                                        loadText(0);
                                        break;

                                    case 2:
                                        loadFont(0);
                                        break;

                                    case 3:
                                        loadContents();
                                        break;

                                    case 4:
                                        loadSpriteData();
                                        break;

                                    case 5:
                                        loadTileSet(0);
                                        break;

                                    case 6:
                                        loadTileSet(1);
                                        break;

                                    case 7:
                                        topBand = readTable("m3.tmp");
                                        break;

                                    case 8:
                                        bgBand = readTable("m1.tmp");
                                        break;

                                    case 9:
                                        bottomBand = readTable("m2.tmp");
                                        break;

                                    case 10:
                                        frameImage = Image.createImage(imageWidth, imageHeight);
                                        frameGraphics = frameImage.getGraphics();
                                        repaintAll = true;
                                        break;

                                    case 11:
                                        loadSettings();
                                        break;

                                    case 12:
                                        loadSounds();
                                        break;
                                }
                            }
                            catch (Exception exception)
                            {
                            }
                        }
                        break;
                    }

                case -1:
                    synchronized (this)
                    {
                        // serviceRepaints blocks until paint has run, so each pass is one whole
                        // frame.
                        repaint();
                        serviceRepaints();
                        try
                        {
                            Thread.sleep(10L);
                        }
                        catch (InterruptedException e)
                        {
                        }
                        break;
                    }
            }
            Thread.yield();
        }
        while (true);
    }

    public static final void saveRecord(ByteArrayOutputStream bytes, String name)
    {
        try
        {
            // Overwrites record 1, or adds it when the store is still empty, and swallows store
            // errors.
            RecordStore store = RecordStore.openRecordStore(name, true);
            try
            {
                store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            }
            catch (RecordStoreException e)
            {
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
    }

    /**
     * SETT holds the sound and music flags, then difficulty and speed as bytes.
     */
    public static final void saveSettings()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(GameUtil.soundEnabled);
            out.writeBoolean(GameUtil.musicEnabled);
            out.writeByte(difficulty);
            out.writeByte(speedLevel);
            saveRecord(bytes, "SETT");
        }
        catch (IOException e)
        {
        }
    }

    public static final void loadSettings()
    {
        // Reads SETT in the order saveSettings writes it, and ignores a missing or short record.
        if (recordExists("SETT"))
        {
            DataInputStream in = null;
            try
            {
                RecordStore store = RecordStore.openRecordStore("SETT", false);
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                GameUtil.setSoundEnabled(in.readBoolean());
                GameUtil.setMusicEnabled(in.readBoolean());
                difficulty = in.readByte();
                speedLevel = in.readByte();
                store.closeRecordStore();
            }
            catch (Exception exception)
            {
            }
        }
    }

    /**
     * GAME holds turns, the name, gold, score, level, visited maps and quest flags. Then come slot
     * 0's thirteen fields as bytes, eight fields of every other slot as shorts, and all of
     * troopData. inputText must be set; handleState wraps this call in a catch.
     */
    public static final void saveGame()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(turnCount);
            out.writeInt(eventTurn);
            out.writeByte(inputText.length);
            out.write(inputText);
            out.writeShort(gold);
            out.writeShort(score);
            out.writeByte(level);
            out.writeShort(levelUpScore);
            out.writeShort(visitedMaps.length);
            out.write(visitedMaps);
            out.writeShort(progressFlags.length);
            out.write(progressFlags);

            short slotCount = (short)(unitData.length / 13);
            out.writeShort(slotCount);
            // The player's record gets the current map before it is written.
            unitData[activeSlot * 13 + 12] = (byte) currentArea;
            for (int i = 0; i < 13; i++)
            {
                out.writeByte(unitData[i]);
            }
            for (int i = 1; i < slotCount; i++)
            {
                out.writeShort(unitData[i * 13]);
                out.writeShort(unitData[i * 13 + 1]);
                out.writeShort(unitData[i * 13 + 2]);
                out.writeShort(unitData[i * 13 + 3]);
                out.writeShort(unitData[i * 13 + 4]);
                out.writeShort(unitData[i * 13 + 5]);
                out.writeShort(unitData[i * 13 + 11]);
                out.writeShort(unitData[i * 13 + 12]);
            }
            out.writeShort(troopData.length);
            out.write(troopData);
            saveRecord(bytes, "GAME");
        }
        catch (IOException e)
        {
        }
    }

    public static final void loadGame()
    {
        if (recordExists("GAME"))
        {
            // Fresh contents first supply the fields the save does not hold, such as the other
            // slots' positions and frames.
            loadContents();
            DataInputStream in = null;
            try
            {
                RecordStore store = RecordStore.openRecordStore("GAME", false);
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                turnCount = in.readInt();
                eventTurn = in.readInt();
                inputText = new byte[in.readByte()];
                in.read(inputText);
                gold = in.readShort();
                score = in.readShort();
                level = in.readByte();
                levelUpScore = in.readShort();
                visitedMaps = readBytes(in, in.readShort());
                progressFlags = readBytes(in, in.readShort());
                short slotCount = in.readShort();
                // Slot rows are written into the existing unitData, so it must already have room
                // for slotCount rows. Fields 6-10 of rows after 0 keep their current values.
                for (int i = 0; i < 13; i++)
                {
                    unitData[i] = in.readByte();
                }
                for (int i = 1; i < slotCount; i++)
                {
                    unitData[i * 13] = in.readShort();
                    unitData[i * 13 + 1] = in.readShort();
                    unitData[i * 13 + 2] = in.readShort();
                    unitData[i * 13 + 3] = in.readShort();
                    unitData[i * 13 + 4] = in.readShort();
                    unitData[i * 13 + 5] = in.readShort();
                    unitData[i * 13 + 11] = in.readShort();
                    unitData[i * 13 + 12] = in.readShort();
                }
                troopData = readBytes(in, in.readShort());
                store.closeRecordStore();
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Opening without create fails for a missing store, which is reported as false.
     */
    public static final boolean recordExists(String name)
    {
        try
        {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    public static final void loadSounds()
    {
        try
        {
            // The clips are named "0.amr" to "10.amr". GameUtil keeps a clip that cannot be loaded
            // silent, so the later ones still load.
            gameSound = new GameUtil[11];
            for (int i = 0; i < 11; i++)
            {
                gameSound[i] = new GameUtil(i + ".amr");
            }
        }
        catch (Exception exception)
        {
        }
    }
}
