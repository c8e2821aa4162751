import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static boolean repaintAll = true;

	public static boolean isRunning = true;

	public static boolean isPaused = false;

	public static short speedLevel = 2;

	public static short selector2 = 0;

	public static short trans = 200;

	public static short state = 300;

	public static short pendingMapId = 300;

	public static short[] textLines = null;

	public static short[] questLines = null;

	public static int cursorIndex = 0;

	public static int pageStart = 0;

	public static boolean busy = false;

	private static short playerCharslot = 0;

	private static short scrollX = 0;

	private static short scrollY = 0;

	private static byte[] pathData = null;

	private static short entryIndex = 0;

	private static short moveTimer = 100;

	private static boolean hasStepped = false;

	private static int savedCameraX = 0;

	private static int savedCameraY = 0;

	public static int cameraX = 0;

	public static int cameraY = 0;

	public static int moveStep = 8;

	private static int tick = 0;

	private static int savedCol;

	private static int savedRow;

	private static int savedBoxWidth2;

	private static int savedBoxHeight2 = 0;

	private static int cursorUp;

	private static int cursorDown = 0;

	public static int boxWidth = 8;

	public static int boxHeight = 8;

	public static int blockSize = 16;

	public static int footerHeight = 16;

	public static int cellWidth = boxWidth;

	public static int cellHeight = boxHeight;

	public static int boxWidth2 = boxWidth * 2;

	/**
	 * 176 - 8*8 = 112 px with the initial box size.
	 */
	public static int drawWidth = 176 - boxWidth * 8;

	public static int boxHeight2 = boxWidth2;

	/**
	 * 175 / 8 + 3 = 24 columns and (208 - 16 - 1) / 8 + 3 = 26 rows with the initial cell size;
	 * two margin cells beyond the screen.
	 */
	private static int columns = 175 / cellWidth + 3;

	private static int rows = (208 - footerHeight - 1) / cellHeight + 3;

	public static short mapId = 12;

	public static byte[][] tilemap = new byte[17][17];

	public static byte[][] collision17 = new byte[17][17];

	public static short mapH = 0;

	private static byte[] mapRects = new byte[0];

	private static byte[] menuLayout = new byte[0];

	private static byte[] tileDrawingData = new byte[0];

	private static byte[] layoutData = new byte[0];

	private static byte[] hotspots = new byte[0];

	private static boolean changeFrame = true;

	public static boolean isMoving = false;

	public static boolean allowSleep = false;

	public static int gold = 1000;

	public static byte encounterMode = 1;

	public static int score = 0;

	public static short heroSlot = 0;

	public static short targetSlot = 1;

	public static short targetCharslot = -1;

	public static byte[] playertiledata;

	public static byte[] spawnPoints;

	public static short[] mapTinkerList;

	public static byte[] mapTinkerData;

	// 13 shorts per character record
	public static short[] characterTable;

	public static byte[] actionData;

	public static byte[] statusCodeList;

	public static byte commandStride = 4;

	public static byte[] commandTable;

	public static byte[] questStates = new byte[11];

	public static byte[] visitedMaps = new byte[16];

	public static byte[] battleUnits;

	public static byte[] entryPoints;

	public static byte[] battleField;

	public static int selector1 = 0;

	public static int markerX = 0;

	public static int markerY = 0;

	public static int cursorCol2 = 0;

	public static int cursorRow = 0;

	public static final int[] drawAreaDefault = {
		0, 0, 176, 208
	};

	/**
	 * Map scenes skip a top strip of boxHeight*2 + 2 = 18 px, leaving 176 x 190.
	 */
	public static final int[] drawAreaMap = {
		0, boxHeight * 2 + 2, 176, 208 - boxHeight * 2
	};

	public static int[] status2 = drawAreaDefault;

	private static final int[] password = {
		59139641, 120751204, 3511862, 418649, 73892727
	};

	public static int keyCodePressed = -1;

	protected static Image[] attributeImage = new Image[13];

	private static short[] textOffsets;

	private static byte[] textData;

	public static short lastCharslot = 0;

	public static boolean allowLoad = false;

	public static boolean initialized = false;

	public static long moveFrameCount = 0L;

	public static short rightMost = 0;

	public static short bottomMost = 0;

	public static int countL = 0;

	public static boolean menuFromStart = false;

	public static short instRequest = 0;

	public static int hotspotIndex = 0;

	public static boolean inMap = false;

	public static int currentLevel = 0;

	public static int continueLevel = -1;

	public static boolean pendingEvent = false;

	public static boolean encounterActive = false;

	public static short noticeTextId = -1;

	public static short[] noticeDetail = null;

	public static short[] pageTextIndex = null;

	public static short noticeCursor = 0;

	public static short noticeScroll = 0;

	public static int noticeTicks = 0;

	public static boolean noticeOpen = false;

	public static boolean noticeClosing = false;

	public static int rowCount = 6;

	public static int pageSize = 3;

	public static int listOffset = 0;

	public static int pageIndex = 0;

	public static byte[] heroActions;

	public static byte[] enemyActions;

	public static short actionKind;

	public static byte turnSide = 0;

	public static byte actionIndex = 0;

	public static byte textStep = 0;

	public static short textTimer = 0;

	public static byte listCursor = 0;

	public static byte listTop = 0;

	public static byte listMark = 0;

	public static byte listFlag = 0;

	public static short chapterId;

	private static byte[] questText;

	private static short helpTextId;

	/**
	 * Runs the queued map-script command, if any. targetCharslot indexes mapTinkerList, whose
	 * entry is the offset of the command in mapTinkerData: the first byte is the opcode and the
	 * following bytes are its operands. -1 means nothing is queued.
	 */
	private static void processScriptCommand() {
		if (targetCharslot != -1 && targetCharslot < mapTinkerList.length) {
			state = 0;
			isMoving = false;
			short charslot = mapTinkerList[targetCharslot];
			// The queue is cleared before dispatch, so a case that sets targetCharslot again (e.g.
			// quest flags 100 or 114 set it to 3) queues a follow-up command for a later call
			// instead of being lost.
			targetCharslot = -1;
			switch (mapTinkerData[charslot]) {
			case 0:
			case 1:
				selector2 = (short) ((byte) (recordExists("GAME") ? 1
						: 0));
				loadScene((short) 279, (short) 1, true);
				break;

			case 3: {
				lastCharslot = playerCharslot;
				// Mode 1 always gives chance 1 and modes other than 1 or 2 give 0. Chance 0 puts
				// the hero slot first at entry point 0; otherwise the target moves and starts
				// after the hero's entries.
				int chance = encounterMode == 1 ? 1
						: encounterMode == 2 ? randomInt(1) : 0;
				if (chance == 0) {
					playerCharslot = heroSlot;
					entryIndex = 0;
				} else {
					playerCharslot = targetSlot;
					entryIndex = getCount(heroSlot);
				}
				if (targetSlot == 49) {
					setDataSub(20, (byte) 114);
				}
				encounterActive = false;
				battleField = null;
				loadTerrain();
				state = 6;
				break;
			}

			case 4:
				// An operand of -1 means "the current targetSlot" instead of an explicit character
				// slot.
				if (mapTinkerData[charslot + 1] == -1) {
					characterTable[targetSlot * 13 + 11] = (short) (mapTinkerData[charslot + 2]);
				} else {
					characterTable[mapTinkerData[charslot + 1] * 13 + 11] = (short) (mapTinkerData[charslot + 2]);
				}
				break;

			case 5:
				gold += 500;
				resetCharlink(targetSlot);
				loadScene((short) 182, (short) 0, true);
				break;

			case 6: {
				short x = (short) mapTinkerData[charslot + 2];
				short y = (short) mapTinkerData[charslot + 3];
				characterTable[playerCharslot * 13 + 6] = (short) (byte) x;
				characterTable[playerCharslot * 13 + 7] = (short) (byte) y;
				// Tile to pixel: with cellWidth 8, tile x = 5 gives scrollX = 40.
				scrollX = (short) (x * cellWidth);
				scrollY = (short) (y * cellHeight);
				allowSleep = true;
				// Setting pendingMapId makes the next init() switch to that map; 300 means no
				// switch is pending.
				pendingMapId = (short) mapTinkerData[charslot + 1];
				if (pendingMapId == 20 || pendingMapId == 12) {
					initMap_scene_data();
				}
				break;
			}

			case 7:
				try {
					noticeTextId = toUnsigned(mapTinkerData[charslot + 1]);
					System.out.println("START : " + noticeTextId);
					short amount = (short) mapTinkerData[charslot + 2];
					// Layout: [0] = page count, [1..count] = start offset of each page, and at
					// each start the line count minus one followed by the lines. With 2 pages the
					// first starts at 3; a 4-line page fills 3..7 and the next starts at 8.
					// Overrunning the fixed 100 entries throws and is caught below, so state does
					// not become 14.
					noticeDetail = new short[100];
					pageTextIndex = new short[amount];
					noticeDetail[0] = amount;
					int size = amount + 1;
					for (int i = 0; i <= amount - 1; i++) {
						short[] tmpword = getWrappedLines(
								toUnsigned(mapTinkerData[charslot + 3
										+ i * 2]), 176 - 3 * boxWidth);
						noticeDetail[i + 1] = (short) size;
						noticeDetail[size] = (short) (tmpword.length - 1);
						System.arraycopy(tmpword, 0, noticeDetail, size + 1,
								tmpword.length);
						size += tmpword.length + 1;
						// Operands after the count come in pairs: a text id, then the byte stored
						// in pageTextIndex.
						pageTextIndex[i] = (short) mapTinkerData[charslot + 3
								+ i * 2 + 1];
					}
					textLines = getWrappedLines(noticeTextId, 176 - 3 * boxWidth);
					state = 14;
					System.out.println("Complitted : " + noticeTextId);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;

			case 8:
				actionKind = (short) mapTinkerData[charslot + 1];
				// In a character record, the word at actionKind*2 is an offset into actionData and
				// the next word is the number of two-byte action entries, hence the *2.
				heroActions = new byte[characterTable[13 * heroSlot
						+ actionKind * 2 + 1] * 2];
				System.arraycopy(actionData, characterTable[13 * heroSlot
						+ actionKind * 2], heroActions, 0,
						heroActions.length);
				enemyActions = new byte[characterTable[13 * targetSlot
						+ actionKind * 2 + 1] * 2];
				System.arraycopy(actionData, characterTable[13 * targetSlot
						+ actionKind * 2], enemyActions, 0, enemyActions.length);
				state = 3;
				break;

			case 9: {
				byte first = mapTinkerData[charslot + 1];
				resetCharlink(targetSlot);
				setCharlink(heroSlot, targetSlot, first);
				if (targetSlot == 49) {
					resetCharlink(20);
				}
				break;
			}

			case 10:
				// This writes the link field directly; unlike resetCharlink it does not rebuild
				// the unit list.
				characterTable[mapTinkerData[charslot + 1] * 13 + 12] = (short) mapTinkerData[charslot + 2];
				break;

			case 11:
				resetCharlink(mapTinkerData[charslot + 1]);
				break;

			case 12: {
				byte flag = mapTinkerData[charslot + 1];
				// Quest flags at or above questStates.length (the 100+ events) only trigger their
				// side effects and are not recorded. Recorded states are 1 = in progress and 2 =
				// finished, and state 21 lists quests in state 1.
				if (flag < questStates.length) {
					questStates[flag - 1] = 1;
				}
				switch (flag) {
				case 1:
					System.out.println("Quest : " + flag);
					setDataSub(17, (byte) 11);
					setDataSub(24, (byte) 20);
					break;

				case 2:
					loadScene((short) 168, (short) 0, true);
					break;

				case 4:
					setDataSub(37, (byte) 57);
					break;

				case 5:
					setDataSub(38, (byte) 66);
					continueLevel = currentLevel;
					break;

				case 6:
					setDataSub(28, (byte) 69);
					break;

				case 8:
					setDataSub(22, (byte) 73);
					break;

				case 10:
					setDataSub(20, (byte) 16);
					setDataSub(49, (byte) 119);
					break;

				case 100:
					setDataSub(20, (byte) 114);
					targetCharslot = 3;
					pendingEvent = true;
					break;

				case 110:
					setDataSub(2, (byte) 48);
					targetCharslot = 28;
					break;

				case 111:
					setDataSub(2, (byte) 48);
					targetCharslot = 27;
					break;

				case 112:
					setDataSub(21, (byte) 60);
					break;

				case 114:
					setDataSub(37, (byte) 109);
					targetCharslot = 3;
					pendingEvent = true;
					break;

				case 115:
					setDataSub(30, (byte) 107);
					loadScene((short) 173, (short) 0, true);
					break;

				case 116:
					resetCharlink(20);
					resetCharlink(targetSlot);
					setCharlink(heroSlot, targetSlot, 0);
					break;

				case 117:
					setDataSub(22, (byte) 112);
					targetCharslot = 3;
					pendingEvent = true;
					break;

				case 118:
					setDataSub(18, (byte) 16);
					setDataSub(17, (byte) 8);
					loadScene((short) 170, (short) 0, true);
					break;

				case 119:
					setDataSub(26, (byte) 108);
					targetCharslot = 3;
					pendingEvent = true;
					break;

				case 120:
					setDataSub(29, (byte) 115);
					targetCharslot = 3;
					pendingEvent = true;
					break;

				case 121:
					setDataSub(38, (byte) 110);
					targetCharslot = 3;
					pendingEvent = true;
					break;

				case 122:
					setDataSub(28, (byte) 111);
					characterTable[heroSlot * 13 + 9] += 20;
					targetCharslot = 3;
					pendingEvent = true;
					break;

				case 123:
					setDataSub(21, (byte) 99);
					setDataSub(57, (byte) 100);
					targetCharslot = 3;
					pendingEvent = true;
					break;

				case 124:
					setDataSub(18, (byte) 18);
					setCharlink(heroSlot, (short) 18, 1);
					setDataSub(23, (byte) 113);
					break;

				case 126:
					setDataSub(41, (byte) 81);
					setCharlink(heroSlot, (short) 27, 1);
					resetCharlink(27);
					break;

				case 127:
					setDataSub(25, (byte) 45);
					setDataSub(17, (byte) 106);
					setCharlink(heroSlot, (short) 25, 1);
					gold -= 50;
					break;

				default:
					break;
				}
				break;
			}

			case 13: {
				byte flag = mapTinkerData[charslot + 1];
				if (flag < questStates.length) {
					questStates[flag - 1] = 2;
				}
				int next = 168;
				switch (flag) {
				case 1:
					gold = gold + 250;
					setDataSub(18, (byte) 17);
					setItemState(0, 1, 1);
					setCharlink(heroSlot, (short) 17, 0);
					resetCharlink(17);
					next = 172;
					break;

				case 2:
					setDataSub(30, (byte) 52);
					setCharlink(heroSlot, (short) 30, 0);
					setCharlink(heroSlot, (short) 30, 2);
					gold = gold + 500;
					next = 175;
					break;

				case 3:
					resetCharlink(26);
					gold = gold + 1000;
					setItemState(9, 1, 1);
					setCharlink(heroSlot, (short) 26, 2);
					next = 174;
					break;

				case 4:
					gold = gold + 2500;
					resetCharlink(37);
					setItemState(10, 1, 1);
					setCharlink(heroSlot, (short) 37, 0);
					next = 175;
					break;

				case 5:
					gold = gold + 250;
					resetCharlink(38);
					setCharlink(heroSlot, (short) 38, 0);
					next = 176;
					break;

				case 6:
					resetCharlink(28);
					gold = gold + 1500;
					characterTable[heroSlot * 13 + 9] -= 20;
					setItemState(3, 1, 1);
					setCharlink(heroSlot, (short) 28, 1);
					next = 177;
					break;

				case 8:
					gold = gold + 1000;
					setDataSub(22, (byte) 103);
					setItemState(11, 1, 1);
					next = 180;
					targetCharslot = 103;
					break;

				case 9:
					resetCharlink(23);
					setItemState(1, 1, 1);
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
					setItemState(7, 1, 1);
					setCharlink(heroSlot, (short) 29, 1);
					next = 179;
					break;

				default:
					break;
				}
				// Every finishing flag adds 40 score and shows a scene, 168 unless the case picked
				// another.
				score = score + 40;
				loadScene((short) next, (short) 0, true);
				break;
			}

			case 14:
				loadScene(toUnsigned(mapTinkerData[charslot + 1]),
						(short) 0,
						true);
				break;

			case 15:
				setDataSub(mapTinkerData[charslot + 1],
						(byte) (0x18));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Wraps to 176 - 5*boxWidth = 136 px, narrower than the 152 px used elsewhere. It clears
	 * allowLoad, whereas loadSceneFromBytes sets it.
	 */
	public static final void loadScene(short line, short chapterId, boolean isGetry) {
		textLines = getWrappedLines(line, 176 - 5 * boxWidth);
		state = 7;
		GameCanvas.chapterId = chapterId;
		allowLoad = false;
		if (isGetry) {
			GameUtil.trigger(3);
		}
	}

	public static final void loadSceneFromBytes(byte[] data, short chapterId,
			boolean isGetry) {
		state = 7;
		GameCanvas.chapterId = chapterId;
		allowLoad = true;
		if (isGetry) {
			GameUtil.trigger(3);
		}
	}

	public static final void setDataSub(int charslot, byte value) {
		characterTable[charslot * 13 + 11] = (short) value;
	}

	public static final void resetCharlink(int charslot) {
		// Clearing the link to -1 must be followed by a rebuild so the unit list matches
		// characterTable.
		characterTable[charslot * 13 + 12] = -1;
		buildUnitList();
	}

	/**
	 * Builds the scene requested in state and then sets state back to 300, meaning nothing is
	 * pending. trans keeps the state of the last scene built.
	 */
	private static void init() {
		try {
			// After a map change, state 100 leads to trans = 100 and an immediate return. The next
			// scene built therefore sees trans == 100 and places the camera from the spawn point
			// rather than restoring the saved view.
			if (pendingMapId != 300) {
				state = 100;
				mapId = pendingMapId;
				buildUnitList();
				pendingMapId = 300;
			}
			if (state == 300) {
				return;
			}

			repaintAll = true;
			status2 = drawAreaDefault;
			if (state == 100) {
				trans = 100;
				changeFrame = true;
				state = 300;
				return;
			}
			// remember where the previous scene left off
			switch (trans) {
			// The saved values are restored when the same kind of scene is built again: map view
			// for 0, menu selection for 1, field cursor for 6.
			case 0:
				savedCol = cursorCol2;
				savedRow = cursorRow;
				savedBoxWidth2 = boxWidth2;
				savedBoxHeight2 = boxHeight2;
				savedCameraX = cameraX;
				savedCameraY = cameraY;
				break;
			case 1:
				countL = selector1;
				break;
			case 6:
				cursorUp = cursorCol2;
				cursorDown = cursorRow;
				break;
			default:
				break;
			}
			cameraX = 0;
			cameraY = 0;
			boxWidth2 = 0;
			boxHeight2 = 0;
			drawWidth = 0;
			instRequest = 0;
			keyCodePressed = -1;
			// Returning to the map drops the per-scene buffers and image sets before mapInit loads
			// the map's own.
			if (state == 0) {
				textLines = null;
				questLines = null;
				questText = null;
				mapRects = null;
				menuLayout = null;
				tileDrawingData = null;
				layoutData = null;
				hotspots = null;
				switchImages(2);
				switchImages(4);
			}
			if (state == 7) {
				// A text scene with more than 7 wrapped lines is promoted to scene 11.
				if (textLines != null && textLines.length > 7) {
					state = 11;
				}
				if (questLines != null && questLines.length > 7) {
					state = 11;
					System.out.println("2");
				}
			}
			mapInit(state);
			status2 = drawAreaDefault;

			switch (state) {
			case 0: {
				inMap = true;
				status2 = drawAreaMap;
				selector2 = 2;
				// Entering the map clears the field cursor saved from state 6, so the next field
				// starts at its entry point.
				cursorUp = 0;
				cursorDown = 0;
				if (mapId < 16) {
					visitedMaps[mapId] = 1;
				}
				scrollX = (short) (tileX((short) spawnPoints[playerCharslot]) * cellWidth);
				scrollY = (short) (tileY((short) spawnPoints[playerCharslot]) * cellHeight);
				isMoving = false;
				pathData = null;
				// speedLevel 0, 1 or anything else gives a step of 4, 8 or 16 px.
				moveStep = 4 * (speedLevel == 0 ? 1 : speedLevel == 1 ? 2 : 4);
				boxWidth2 = footerHeight;
				boxHeight2 = footerHeight;
				if (trans == 100) {
					// Places the spawn near the far edge of the view, clamped at 0. With columns =
					// 24 and spawn tileX 30: (30 - 24 + 1) * 16 = 112.
					int left = (tileX((short) spawnPoints[playerCharslot]) - columns + 1) * blockSize;
					int top = (tileY((short) spawnPoints[playerCharslot]) - rows + 1) * footerHeight;
					cameraX = left > 0 ? left : 0;
					cameraY = top > 0 ? top : 0;
				} else if (savedCol == 0 && savedRow == 0) {
					cursorCol2 = tileX((short) spawnPoints[playerCharslot]) - cameraX / cellWidth;
					cursorRow = tileY((short) spawnPoints[playerCharslot]) - cameraY / cellHeight;
				} else {
					cursorCol2 = savedCol;
					cursorRow = savedRow;
					cameraX = savedCameraX;
					cameraY = savedCameraY;
					boxWidth2 = savedBoxWidth2;
					boxHeight2 = savedBoxHeight2;
				}
				try {
					collision17 = scanField(tilemap, 0);
				} catch (Exception ex) {
					System.out.println("scan_game_field");
					ex.printStackTrace();
				}
				initView();
				allowSleep = true;
				statusCodeList = new byte[playertiledata.length];
				prepareScene(9);
				break;
			}

			case 1:
				if (selector2 == 0) {
					selector2 = (short) ((byte) (recordExists("GAME") ? 1
							: 0));
				}
				selector1 = countL;
				markerX = regionRight(menuLayout, selector1);
				markerY = regionBottom(menuLayout, selector1);
				pathData = null;
				switchImages(5);
				if (trans == 200 || trans == 20) {
					menuFromStart = true;
				}
				break;

			case 2:
			case 17:
			case 18:
				if (state == 17) {
					statusCodeList = new byte[getCount(playerCharslot)];
				}
				if (state == 2) {
					// The list length comes from a per-state count; the first entry is preselected
					// only when the list is non-empty.
					statusCodeList = new byte[characterTable[13 * playerCharslot + 3]];
				}
				if (state == 18) {
					statusCodeList = new byte[characterTable[13 * playerCharslot + 5]];
				}
				textLines = getWrappedLines(282, 176 - 3 * boxWidth);
				listCursor = 0;
				listTop = 0;
				listMark = 0;
				listFlag = 0;
				if (statusCodeList.length > 0) {
					statusCodeList[0] = 1;
				}
				cursorIndex = 0;
				markerX = tileDrawingData[2];
				markerY = tileDrawingData[3];
				break;

			case 3:
				// Eight bytes of tileDrawingData per row.
				rowCount = tileDrawingData.length / 8;
				pageSize = 3;
				initialized = false;
				cursorIndex = 0;
				pageStart = 0;
				markerX = regionRight(tileDrawingData, listOffset + pageSize
						* 2 * pageIndex);
				markerY = regionBottom(tileDrawingData, listOffset
						+ pageSize * 2 * pageIndex);
				if (actionKind == 0) {
					textLines = getWrappedLines(282, 176 - 3 * boxWidth);
				}
				// One status byte per two-byte action entry of both sides.
				statusCodeList = new byte[heroActions.length / 2
				                          + enemyActions.length / 2];
				break;

			case 5: {
				int bookid = 0;
				int textid;
				if (actionKind == 0) {
					textid = 282;
				} else if (turnSide == 0) {
					// commandTable records are commandStride bytes long, and the text id sits at
					// offset 2.
					textid = commandTable[heroActions[actionIndex * 2] * commandStride + 2];
				} else {
					textid = commandTable[enemyActions[actionIndex * 2] * commandStride + 2];
				}
				textLines = getWrappedLines(textid, 176 - 3 * boxWidth);
				textStep = 0;
				textTimer = 0;
				break;
			}

			case 6:
				boxWidth2 = boxHeight;
				boxHeight2 = boxHeight;
				allowSleep = false;
				isMoving = false;
				pathData = null;
				moveStep = 4;
				moveTimer = 100;
				// entryPoints holds (column, row) pairs; the pixel extent is column * blockSize.
				rightMost = (short) (entryPoints[entryIndex * 2] * blockSize);
				bottomMost = (short) (entryPoints[entryIndex * 2 + 1] * blockSize);
				if (cursorUp == 0 && cursorDown == 0) {
					cursorCol2 = entryPoints[entryIndex * 2];
					cursorRow = entryPoints[entryIndex * 2 + 1];
				} else {
					cursorCol2 = cursorUp;
					cursorRow = cursorDown;
				}
				setupField();
				statusCodeList = new byte[battleUnits.length + 1];
				hasStepped = false;
				break;

			case 7:
			case 11:
			case 22:
				instRequest = 0;
				selector1 = 0;
				drawWidth = boxWidth;
				// Centres the text block vertically: mapH 10 with cellHeight 8 gives (208 - 80) /
				// 2 = 64.
				boxWidth2 = (208 - mapH * cellHeight) / 2;
				boxHeight2 = (208 - mapH * cellHeight) / 2;
				break;

			case 8:
				textLines = getWrappedLines(252, 176 - 3 * boxWidth);
				break;

			case 9:
				textLines = getWrappedLines(300, 176 - 3 * boxWidth);
				break;

			case 10:
				if (hotspots != null) {
					markerX = regionX(hotspots, hotspotIndex);
					markerY = regionY(hotspots, hotspotIndex);
				}
				break;

			case 13:
			case 19:
				selector1 = 0;
				boxWidth2 = 208 - (mapH + 1) * cellHeight;
				boxHeight2 = 208 - (mapH + 1) * cellHeight;
				break;

			case 14:
				noticeOpen = true;
				noticeClosing = false;
				noticeCursor = 0;
				noticeScroll = 0;
				noticeTicks = 0;
				break;

			case 15:
				selector1 = 0;
				boxWidth2 = 208 - (mapH + 2) * cellHeight;
				boxHeight2 = 208 - (mapH + 2) * cellHeight;
				break;

			case 16:
				// Requires statusCodeList from an earlier scene with at least one entry.
				statusCodeList[0] = 1;
				textLines = getWrappedLines(helpTextId, 176 - 3 * boxWidth);
				instRequest = 0;
				break;

			case 20:
				drawWidth = 176 - boxWidth * 8;
				selector1 = 0;
				boxWidth2 = 208 - (mapH + 2) * cellHeight;
				boxHeight2 = 208 - (mapH + 2) * cellHeight;
				break;

			case 21: {
				// collect the text of every quest in progress
				questText = new byte[0];
				int total = 0;
				for (int i = 0; i < questStates.length; i++) {
					if (questStates[i] == 1) {
						// The text of quest i spans textOffsets[200 + i] up to textOffsets[201 +
						// i].
						byte[] part = extract(textData, textOffsets[200 + i], 1,
								textOffsets[201 + i] - textOffsets[200 + i]);
						questText = copyInto(questText, part, questText.length, 0, part.length);
						total += part.length;
					}
				}
				// Trims the buffer to the bytes actually gathered.
				questText = resize(questText, total);
				questLines = wrapText(questText, 0, 176 - 3 * boxWidth);
				break;
			}

			default:
				break;
			}
			// Recording the built state in trans lets the next init() know which scene it is
			// leaving.
			trans = state;
			state = 300;
			refreshScene();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("init_scene");
		}
	}
}
