import com.nokia.mid.ui.FullCanvas;

/**
 * Screen state logic, where each screen number in screenState maps input to a next screen number
 * stored in maxEnergy.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	public static boolean autoPlay = true;
	public static boolean actionReady2 = true;
	public static boolean paused = false;
	public static boolean debugMode = false;
	public static short currentLevel = 1;
	public static short bgIndex = 2;
	public static short cursorIndex = 0;
	public static short screenState = 200;
	public static short maxEnergy = 300;
	public static short facing = 300;
	public static short[] dialogImage = null;
	public static short[] itemOrder = null;
	public static int cursorX = 0;
	public static int bottomScrollPos = 0;
	public static boolean gameOver = false;
	private static short currentSlot = 0;
	private static short playerY = 0;
	private static byte[] cachedRect = null;
	private static short currentIndex = 0;
	private static short gridW = 100;
	private static boolean attacking = false;
	private static boolean blocked = false;
	private static boolean failed = false;
	private static short actionId = 0;
	public static int offsetX = 0;
	public static int offsetY = 0;
	private static int listTop;
	private static int listOffset = 0;
	public static int tileSize = 8;
	public static int gridSize = 16;
	public static int cellWidth = tileSize;
	public static int cellHeight = tileHeight;
	public static short[] levelData = null;
	private static int visibleCols = 175 / cellWidth + 3;
	public static short baseDir = 12;
	public static byte[][] mapGrid = new byte[17][17];
	public static byte[][] grid17b = new byte[17][17];
	public static short mapWidth = 0;
	public static short mapHeight = 0;
	private static byte[] bufA = new byte[0];
	private static boolean firstRun = true;
	public static boolean moving = false;
	public static boolean hasTarget = false;
	public static boolean battleActive = false;
	public static boolean attackPending = false;
	public static int gold = 1000;
	public static short activeSlot = 0;
	public static short endIndex = 1;
	public static short nextFrame = -1;
	public static short[] slotTable;
	public static byte[] mapData;
	public static byte[] visitedFlags;
	public static byte recordSize = 9;
	public static byte[] tileInfo;
	public static byte altRecordStride = 4;
	public static byte[] altPageTable;
	public static byte[] inventory = new byte[11];
	public static byte[] animBytes;
	public static short[] blockerTimers;
	public static byte[] blockerPos;
	public static int menuSelection = 0;
	public static int cursorCol2 = 0;
	public static int cursorCol = 0;
	public static int centerRow = 0;
	private static byte byteA;
	private static short[] offsetTable;
	private static byte[] packedData;
	public static short prevSlot = 0;
	public static boolean canMove = false;
	public static boolean flagE = false;
	public static int countG = 0;
	public static byte byteC = 1;
	public static byte byteF = 1;
	public static byte byteD = 1;
	public static boolean exitRequested = false;
	public static int countAl = 0;
	public static boolean flagU = false;
	public static boolean flagZ = false;
	public static boolean flagY = false;
	public static byte[] bytesI = null;
	public static int countAa = 0;
	public static int countAn = 0;
	public static boolean firstEnter = false;
	public static boolean cursorActive = false;
	public static boolean finished = false;
	public static int countAz = 0;
	public static int continueLevel = -1;
	public static int animStep = 0;
	public static boolean dataLoading = false;
	public static short[] enemyTable = null;
	public static short queueOffset = 0;
	public static short actionCounter = 0;
	public static int countAk = 0;
	public static boolean flagB4 = false;
	public static int itemsPerPage = 3;
	public static int countA4 = 0;
	public static int countU = 0;
	public static byte[] bytesU;
	public static byte[] bytesE;
	public static short actorId;
	public static byte byteH = 0;
	public static byte byteL = 0;
	public static byte byteR = 0;
	public static byte animPhase = 0;
	public static short healthNow = 0;
	public static short animTimer = 0;
	public static byte byteP = 0;
	public static byte byteJ = 0;
	public static byte byteQ = 0;
	public static byte byteO = 0;
	public static short entryIndex;
	public static short cellOffsetX;
	public static short cellOffsetY;
	public static short bestTargetIndex;
	public static boolean flagH4;
	public static short chapterId;
	private static byte[] altTileData;
	private static short finalStageId;
	public static boolean actionReady = false;
	public static short attackDamage = 0;
	public static int countAu = 0;
	public static long attackStart = 0L;
	public static long lastRefreshTime = 0L;

	protected static final void updateState() {
		switch (screenState) {
			case 0:
				if (!moving) {
					if (!battleActive) {
						if (!paused) {
							maxEnergy = 15;
						}
					}
					break;
				}
				break;
			case 1:
			{
				// The index is shifted by cursorIndex. With cursorIndex 0, menuSelection 0 lands
				// on case 2, which starts a new game. With cursorIndex 2, menuSelection maps to
				// the cases one to one.
				switch (menuSelection + 2 - cursorIndex) {
					case 0: {
						// slotTable holds 13 shorts per slot, and field 12 is copied into baseDir
						// here and written back when saving.
						baseDir = slotTable[13 * activeSlot + 12];
						buildUnitList();
						maxEnergy = 0;
					}
					break;
					case 1:
						// Without a stored "GAME" record, scene 218 is shown and the screen state
						// is left unchanged.
						if (!recordExists("GAME")) {
							loadScene((short) 218, (short) 1, true);
							return;
						}

						unloadImage(2);
						unloadImage(7);
						currentSlot = 0;
						activeSlot = 0;
						loadGame();
						baseDir = slotTable[13 * activeSlot + 12];
						buildUnitList();
						maxEnergy = 0;
						break;
					case 2:
						currentSlot = 0;
						activeSlot = 0;
						moving = false;
						countAz = 0;
						continueLevel = -1;
						cursorActive = true;
						loadContents();
						addSlotItems(activeSlot, (short) 76, 1);
						addSlotItems(activeSlot, (short) 76, 2);
						addSlotItems(activeSlot, (short) 76, 0);
						baseDir = slotTable[13 * activeSlot + 12];
						inventory = new byte[12];
						// Starting gold depends on currentLevel, which the settings screen keeps
						// in 0..2.
						gold = currentLevel == 0 ? 6000 : (currentLevel == 1 ? 3000 : 1500);
						buildUnitList();
						maxEnergy = 12;
						break;
					case 3: {
						loadSettings();
						maxEnergy = 10;
					}
					break;
					case 4: {
						maxEnergy = 9;
					}
					break;
					case 5: {
						maxEnergy = 8;
					}
					break;
					case 6: {
						GameUtil.stopAll();

						try {
							// Failures during exit are ignored because the application is closing
							// anyway.
							AppState.instance.destroyApp(true);
						} catch (Exception e) {
						}
					}
				}
			}
			break;
			case 2:
			case 17:
			case 18:
				handleState();
				// handleState sets actionReady only when the cursor row names an existing entry.
				// Otherwise the screen stays as it is.
				if (!actionReady) {
					return;
				}

				// The screen number is kept in chapterId so that later screens can return to it
				// through maxEnergy.
				chapterId = screenState;
				maxEnergy = 19;
				break;
			case 3:
				// visibleCols is 175/8+3 = 24 with the default tileSize, so cursor columns below
				// 12 pick bytesU and the rest pick bytesE.
				if (cursorCol2 < visibleCols / 2) {
					attackDamage = 0;
					byteH = 0;
					// This is the pair index in bytesU, for example countA4 2, countU 1, cursorX 0
					// and 3 per page give 5. It is truncated to a byte.
					byteL = (byte) (countA4 + (countU + cursorX) * itemsPerPage);
					if (byteL >= bytesU.length / 2) {
						return;
					} else if (actorId == 1) {
						canMove = false;
						loadScene((short) 199, (short) 3, true);
						return;
					}
				} else {
					byteH = 1;
					// The right-hand columns start itemsPerPage columns into countA4, so that
					// offset is removed before indexing bytesE.
					byteL = (byte) (countA4 - itemsPerPage + (countU + bottomScrollPos) * itemsPerPage);
					if (byteL >= bytesE.length / 2) {
						return;
					} else {
						// smallest amount of the same kind already in the first list
						attackDamage = 120;
						boolean found = false;

						int index;
						for (index = 0; index < bytesU.length / 2; ++index) {
							if (bytesU[index * 2] == bytesE[byteL * 2]) {
								found = true;
								if (bytesU[index * 2 + 1] < attackDamage) {
									attackDamage = bytesU[index * 2 + 1];
								}
							}
						}

						if (!found) {
							attackDamage = 0;
						}

						// This takes one path when bytesU has fewer than five pairs and another
						// when it has five or more.
						if (bytesU.length < 10) {
							if (found && actorId == 0) {
								canMove = false;
								dialogImage = getWrappedLines(288, 176 - 3 * tileSize);
								maxEnergy = 22;
								break;
							}
						} else {
							if (!found && actorId == 0) {
								canMove = false;
								loadScene((short) 277, (short) 3, true);
								break;
							}
						}
					}
				}

				maxEnergy = 5;
				break;
			case 5:
				if (animPhase != 0) {
					// move the chosen amount from one list to the other
					int index;
					boolean merged;
					// byteH 0 moves animPhase units from bytesU into bytesE and adds animTimer to
					// gold. byteH 1 moves the other way and subtracts it. A move merges into an
					// existing entry of the same id only if that entry stays under the 120 cap,
					// strictly below 120 here and at most 120 in the other direction. Otherwise a
					// new pair is appended. The source pair is removed once its whole amount is
					// moved.
					if (byteH == 0) {
						merged = false;

						for (index = 0; index < bytesE.length / 2; ++index) {
							if (bytesE[index * 2] == bytesU[byteL * 2] && bytesE[index * 2 + 1] + animPhase < 120) {
								merged = true;
								bytesE[index * 2 + 1] += animPhase;
								break;
							}
						}

						if (!merged) {
							bytesE = resizeBytes(bytesE, bytesE.length + 2);
							bytesE[bytesE.length - 2] = bytesU[byteL * 2];
							bytesE[bytesE.length - 1] = animPhase;
						}

						if (animPhase >= bytesU[byteL * 2 + 1]) {
							bytesU = removeRecord(bytesU, byteL, 2);
						} else {
							bytesU[byteL * 2 + 1] -= animPhase;
						}

						gold += animTimer;
					} else {
						merged = false;
						// With flagE set, merging is skipped, so the moved amount always becomes a
						// new pair.
						if (!flagE) {
							for (index = 0; index < bytesU.length / 2; ++index) {
								if (bytesU[index * 2] == bytesE[byteL * 2] && bytesU[index * 2 + 1] + animPhase <= 120) {
									merged = true;
									bytesU[index * 2 + 1] += animPhase;
									break;
								}
							}
						}

						if (!merged) {
							bytesU = resizeBytes(bytesU, bytesU.length + 2);
							bytesU[bytesU.length - 2] = bytesE[byteL * 2];
							bytesU[bytesU.length - 1] = animPhase;
						}

						if (animPhase >= bytesE[byteL * 2 + 1]) {
							bytesE = removeRecord(bytesE, byteL, 2);
						} else {
							bytesE[byteL * 2 + 1] -= animPhase;
						}

						gold -= animTimer;
					}

					maxEnergy = 3;
					break;
				}

				return;
			case 6:
				if (currentIndex >= getCount(activeSlot)) {
					return;
				}

				maxEnergy = 13;
				break;
			case 10:
				switch (countAl) {
					case 0:
					case 1: {
						GameUtil.setEnabled(!GameUtil.isEnabled());
						flagU = true;
					}
					break;
					case 2: {
						// Levels and backgrounds wrap around within 0..2.
						--currentLevel;
						if (currentLevel < 0) {
							currentLevel = 2;
						}
						flagZ = true;
					}
					break;
					case 3: {
						++currentLevel;
						if (currentLevel > 2) {
							currentLevel = 0;
						}
						flagZ = true;
					}
					break;
					case 4: {
						--bgIndex;
						if (bgIndex < 0) {
							bgIndex = 2;
						}
						flagY = true;
					}
					break;
					case 5: {
						++bgIndex;
						if (bgIndex > 2) {
							bgIndex = 0;
						}
						flagY = true;
					}
				}
				break;
			case 12: {
				autoPlay = true;
				int charIndex = countAa + countAn * 7;
				if (bytesI == null) {
					bytesI = new byte[0];
				}

				// last cell of the character grid deletes the last entry
				if (charIndex == 7 * (offsetTable[219 + 1] - offsetTable[219] > 28 ? 5 : 4) - 1) {
					bytesI = resizeBytes(bytesI, bytesI.length - 1);
					break;
				}

				// The entered name is capped at 6 bytes, and further cells are ignored.
				if (bytesI.length < 6) {
					bytesI = resizeBytes(bytesI, bytesI.length + 1);
					bytesI[bytesI.length - 1] = packedData[offsetTable[219] + charIndex];
				}
			}
			break;
			case 13:
				maxEnergy = 6;
				break;
			case 15:
			case 20:
				maxEnergy = 0;
				break;
			case 19:
				maxEnergy = chapterId;
				break;
			default:
				break;
		}
	}

	protected static final void advanceState() {
		switch (screenState) {
			case 0: {
				if (!moving && !battleActive && !paused) {
					maxEnergy = 20;
				}
				break;
			}
			case 2:
			case 4:
			case 15:
			case 17:
			case 20:
			case 21:
				altTileData = null;
				itemOrder = null;
				maxEnergy = 0;
				break;
			case 3:
			{
				// Both lists are written back into mapData as (id, amount) byte pairs. Slot field
				// 2*actorId is the start offset and field 2*actorId+1 the pair count. delta counts
				// pairs, so the offset shift is delta*2 bytes. endIndex's start is read only after
				// the first shift, so any offset change that shift makes is picked up before the
				// second insert.
				short start = slotTable[13 * activeSlot + 2 * actorId];
				short count = slotTable[13 * activeSlot + 2 * actorId + 1];
				int delta = bytesU.length / 2 - count;
				mapData = insertRecords(mapData, bytesU, start, count, 2);
				shiftSlotOffsets(activeSlot, delta * 2, actorId);
				start = slotTable[13 * endIndex + 2 * actorId];
				count = slotTable[13 * endIndex + 2 * actorId + 1];
				delta = bytesE.length / 2 - count;
				mapData = insertRecords(mapData, bytesE, start, count, 2);
				shiftSlotOffsets(endIndex, delta * 2, actorId);
				maxEnergy = 0;
				break;
			}
			case 5: {
				maxEnergy = 3;
				break;
			}
			case 8:
			case 9: {
				maxEnergy = 1;
				break;
			}
			case 10: {
				saveSettings();
				maxEnergy = 1;
				break;
			}
			case 12: {
				// If no name was entered, a default three-byte name is stored before saving.
				if (bytesI == null) {
					bytesI = new byte[3];
					bytesI[0] = 83;
					bytesI[1] = 83;
					bytesI[2] = 83;
				}

				saveSettings();
				maxEnergy = 0;
			}
			break;
			case 16:
				altTileData = null;
				itemOrder = null;
				maxEnergy = chapterId;
				return;
			case 18: {
				maxEnergy = (short) byteO;
				break;
			}
			case 19: {
				maxEnergy = chapterId;
				break;
			}
		}
	}

	protected static final void handleState() {
		switch (screenState) {
			case 0:
				// cursor is on the end of the computed path: start moving along it
				if (cachedRect != null && cursorCol == cachedRect[cachedRect.length - 2] - offsetX / cellWidth && centerRow == cachedRect[cachedRect.length - 1] - offsetY / cellHeight) {
					// The path is cut to the steps left to this unit, two bytes per step. A path
					// cut to nothing is dropped and no move starts.
					if ((getType(currentSlot) - getHeight2(currentSlot)) * 2 < cachedRect.length) {
						cachedRect = resizeBytes(cachedRect, (getType(currentSlot) - getHeight2(currentSlot)) * 2);
					}

					if (cachedRect.length == 0) {
						cachedRect = null;
						return;
					}

					lastRefreshTime = System.currentTimeMillis() - 300L;
					moving = true;
					battleActive = true;
					visitedFlags[currentSlot] = 1;
				}

				// This is reached only when no move was started. The path to the cursor is
				// recomputed, and the next selection of the same cell confirms it.
				if (!moving) {
					attackPending = true;
					cachedRect = findPath(mapGrid, grid17b, (byte) getRow(currentSlot), (byte) getCol(currentSlot), (byte) (cursorCol + offsetX / cellWidth), (byte) (centerRow + offsetY / cellHeight));
					if (cachedRect != null) {
						firstEnter = true;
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
				actionReady = false;

				// This is the list row under the cursor. Screen 2 reads slot fields 2 and 3 (start
				// and count), screen 18 reads fields 4 and 5, and screen 17 uses
				// getOffset/getCount. Each entry takes two bytes in mapData.
				byte row = (byte) (byteP * (byteQ + cursorX) + byteJ);
				altTileData = null;
				if (screenState == 2) {
					if (row > slotTable[activeSlot * 13 + 3] - 1) {
						return;
					} else {
						entryIndex = (short) (row * 2 + slotTable[activeSlot * 13 + 2]);

						// altPageTable rows are altRecordStride bytes long, and fields 0, 1 and 2
						// are read from the row of the entry's id.
						cellOffsetX = (short) altPageTable[altRecordStride * mapData[entryIndex]];
						flagH4 = true;
						cellOffsetY = (short) mapData[entryIndex + 1];
						bestTargetIndex = (short) altPageTable[altRecordStride * mapData[entryIndex] + 1];
						finalStageId = (short) altPageTable[altRecordStride * mapData[entryIndex] + 2];
					}
				} else if (screenState == 18) {
					if (row > slotTable[activeSlot * 13 + 5] - 1) {
						return;
					} else {
						entryIndex = (short) (row * 2 + slotTable[activeSlot * 13 + 4]);

						cellOffsetX = (short) altPageTable[altRecordStride * mapData[entryIndex]];
						flagH4 = true;
						cellOffsetY = (short) mapData[entryIndex + 1];
						bestTargetIndex = (short) altPageTable[altRecordStride * mapData[entryIndex] + 1];
						finalStageId = (short) altPageTable[altRecordStride * mapData[entryIndex] + 2];
					}
				} else if (row > getCount(activeSlot) - 1) {
					return;
				} else {
					entryIndex = (short) (row * 2 + getOffset(activeSlot));

					composeSprite((short) mapData[entryIndex], (short) mapData[entryIndex + 1], byteC, byteF, byteD);
				}

				actionReady = true;
				chapterId = screenState;
				maxEnergy = 16;
			}
			break;
			case 3: {
				if (cursorCol2 < visibleCols / 2) {
					if (bytesU == null || bytesU.length == 0) {
						return;
					}

					byteL = (byte) (countA4 + (countU + cursorX) * itemsPerPage);
					if (byteL * 2 > bytesU.length - 1) {
						return;
					}
					byte itemId = bytesU[byteL * 2];
					cellOffsetY = (short) bytesU[byteL * 2 + 1];

					if (actorId == 0) {
						composeSprite((short) itemId, cellOffsetY, (byte) 1, (byte) 1, (byte) 1);
					} else {
						cellOffsetX = (short) altPageTable[altRecordStride * itemId];
						flagH4 = true;
						bestTargetIndex = (short) altPageTable[altRecordStride * itemId + 1];
						finalStageId = (short) altPageTable[altRecordStride * itemId + 2];
					}
				} else {
					if (bytesE == null || bytesE.length == 0) {
						return;
					}
					byteL = (byte) (countA4 - itemsPerPage + (countU + bottomScrollPos) * itemsPerPage);
					if (byteL * 2 > bytesE.length - 1) {
						return;
					}

					byte itemId = bytesE[byteL * 2];
					cellOffsetY = (short) bytesE[byteL * 2 + 1];

					if (actorId == 0) {
						composeSprite((short) itemId, cellOffsetY, (byte) 1, (byte) 1, (byte) 1);
					} else {
						cellOffsetX = (short) altPageTable[altRecordStride * itemId];
						flagH4 = true;
						bestTargetIndex = (short) altPageTable[altRecordStride * itemId + 1];
						finalStageId = (short) altPageTable[altRecordStride * itemId + 2];
					}
				}

				chapterId = 3;
				maxEnergy = 16;
			}
			break;
			case 5:
				if (byteR != 1) {
					// Increases are limited by the amount in the source pair. When taking from
					// bytesE, the total cost healthNow*(animPhase+1) must also fit in gold.
					if (byteH == 0 && animPhase < bytesU[byteL * 2 + 1] || byteH == 1 && animPhase < bytesE[byteL * 2 + 1] && healthNow * (animPhase + 1) <= gold) {
						// Moving the last unit of the only bytesU entry while actorId is 0 opens
						// dialog 287 instead of counting up.
						if (byteH == 0 && animPhase == bytesU[byteL * 2 + 1] - 1 && bytesU.length == 2 && actorId == 0) {
							maxEnergy = 7;
							dialogImage = getWrappedLines(287, 176 - 3 * tileSize);
							chapterId = 5;
						} else {
							++animPhase;
							if (attackDamage + animPhase > 120) {
								animPhase = (byte) (120 - attackDamage);
							}
						}
					}
				} else if (animPhase > 0) {
					--animPhase;
				}

				// animTimer is the total value of the amount chosen, for example animPhase 3 and
				// healthNow 50 give 150.
				animTimer = (short) (animPhase * healthNow);
				break;
			case 6: {
				// failed is set by case 19 after an item is used, so this branch runs once and
				// clears it. Action 18 needs the cursor cell to be empty, which findEntityAt marks
				// with 100.
				if (failed) {
					if (actionId == 18 && findEntityAt(-1, cursorCol, centerRow) != 100) {
						return;
					}

					failed = false;
					blocked = true;
					animStep = 0;
					if (actionId != 19 && actionId != 20) {
						GameUtil.play(6);
					} else {
						GameUtil.play(7);
					}

					return;
				}

				// This runs only when the low three bits of visitedFlags show the unit has not yet
				// acted this turn. A cursor within Manhattan distance range starts a move.
				// Otherwise a unit with a direct action attacks whatever is on the cursor cell.
				if (!moving && (visitedFlags[currentIndex] & 7) == 0) {
					if (countAu != currentIndex) {
						short unitType = blockerTimers[currentIndex * 2];
						byte range = tileInfo[unitType * recordSize + 6];
						byte directAction = tileInfo[unitType * recordSize + 4];

						if (Math.abs(cursorCol - blockerPos[currentIndex * 2]) + Math.abs(centerRow - blockerPos[currentIndex * 2 + 1]) <= range) {
							// Moving onto a cell that findEntityAt reports as occupied is refused
							// here. Values of 100 and above mean no entity was found.
							if (grid17b[cursorCol][centerRow] == 0 && findEntityAt(currentSlot, cursorCol, centerRow) >= 100) {
								return;
							}

							attackPending = true;
							cachedRect = findPath(mapGrid, grid17b, blockerPos[currentIndex * 2], blockerPos[currentIndex * 2 + 1], (byte) cursorCol, (byte) centerRow);
							if (cachedRect != null) {
								countAu = currentIndex;
								attackStart = System.currentTimeMillis();
								moving = true;
								visitedFlags[currentIndex] = 1;
								hasTarget = true;
								actionReady2 = false;
							}
						} else if (directAction > 0) {
							countG = 0;
							cachedRect = null;
							moving = false;
							short target = findEntityAt(currentSlot, cursorCol, centerRow);
							if (target < 100) {
								countAu = currentIndex;
								attackStart = System.currentTimeMillis();
								gridW = target;
								visitedFlags[currentIndex] = 2;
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
				maxEnergy = chapterId;
				break;
			case 13: {
				switch (menuSelection) {
					case 0:
						entryIndex = findEntityAt(-1, cursorCol, centerRow);
						if (entryIndex != 100) {
							byte divisor = tileInfo[blockerTimers[entryIndex * 2] * recordSize + 2];

							// This is the ceiling of the stored value over divisor, for example 25
							// with divisor 10 gives 3.
							composeSprite(blockerTimers[entryIndex * 2], (short) ((blockerTimers[entryIndex * 2 + 1] + divisor - 1) / divisor), byteC, byteF, byteD);
							chapterId = 6;

							maxEnergy = 16;
						}
						break;
					case 1: {
						maxEnergy = 18;
						byteO = 6;
						break;
					}
					case 2: {
						if (!dataLoading) {
							rebuildMap(2);
							currentSlot = prevSlot;
							if (currentSlot != 0) {
								advanceCommand();
							}
							maxEnergy = 0;
							break;
						}
						loadScene((short) 181, (short) 6, true);
						break;
					}
					case 3:
						maxEnergy = 6;
						advanceEntity();
						listTop = blockerPos[currentIndex * 2];
						listOffset = blockerPos[currentIndex * 2 + 1];

				}
			}
			break;
			case 14: {
				int[] rect = toScreenRect(bufA, 2);
				// Lines that fit the box, minus one, for example a height of 60 with 12-pixel
				// glyphs gives 4. Paging stops before the last page and then countAk moves on.
				int linesPerPage = (rect[3] - rect[1]) / getGlyphOrigin() - 1;
				if (countAk == 0) {
					if (queueOffset < dialogImage.length - linesPerPage - 1) {
						queueOffset = (short) (queueOffset + linesPerPage);
					} else {
						++countAk;
					}

					flagB4 = true;
				} else {
					nextFrame = (short) enemyTable[actionCounter];
				}
				break;
			}
			case 15: {
				if (menuSelection == 0) {
					maxEnergy = 4;
				} else if (menuSelection == 1) {
					maxEnergy = 2;
				} else if (menuSelection == 2) {
					maxEnergy = 18;
					byteO = 0;
				} else if (menuSelection == 3) {
					maxEnergy = 17;
				} else if (menuSelection == 4) {
					maxEnergy = 21;
				} else if (menuSelection == 5) {
					paused = true;
					unloadImage(5);
					unloadImage(2);
					unloadImage(8);
					maxEnergy = 0;
				} else if (menuSelection == 6) {
					finished = true;
					maxEnergy = 0;
				}
				break;
			}
			case 19: {
				if (menuSelection == 0) {
					maxEnergy = 16;
				} else if (menuSelection == 1) {
					if (chapterId == 18 && byteO == 6) {
						actionId = mapData[entryIndex];
						// An amount of 1 removes the whole record. Otherwise only the stored
						// amount is decremented.
						if (cellOffsetY == 1) {
							removeSlotItem(mapData[entryIndex], 1, 2);
						} else {
							--mapData[entryIndex + 1];
						}

						failed = true;
						maxEnergy = (short) byteO;
					} else {
						maxEnergy = 16;
					}
				} else if (menuSelection == 2) {
					if (chapterId == 17 && slotTable[activeSlot * 13 + 1] == 1) {
						maxEnergy = 7;
						dialogImage = getWrappedLines(287, 176 - 3 * tileSize);
						return;
					}

					if (chapterId == 2) {
						maxEnergy = 7;
						dialogImage = getWrappedLines(199, 176 - 3 * tileSize);
						chapterId = 2;
						return;
					}

					if (chapterId == 18) {
						removeSlotItem(mapData[entryIndex], 1, 2);
					} else if (chapterId == 17) {
						removeSlotAt(entryIndex, 1);
					}

					maxEnergy = chapterId;
				}
			}
			break;
			case 20: {
				if (menuSelection == 0) {
					unloadImage(7);
					// The short direction is stored through a byte cast, so only byte-range values
					// survive.
					slotTable[activeSlot * 13 + 12] = (byte) baseDir;
					// Save failures are ignored and the scene still changes.
					try {
						saveGame();
					} catch (Exception e) {
					}

					loadScene((short) 299, (short) 0, true);
				}
				if (menuSelection == 1) {
					if (!recordExists("GAME")) {
						loadScene((short) 218, (short) 0, true);
						return;
					}
					unloadImage(7);
					loadGame();
					facing = slotTable[activeSlot * 13 + 12];
				}
				if (menuSelection == 2) {
					exitRequested = true;
					unloadImage(5);
					unloadImage(7);
					slotTable[activeSlot * 13 + 12] = (byte) baseDir;
					maxEnergy = 1;
				}
				break;
			}
			case 22: {
				if (menuSelection == 0) {
					flagE = true;
					attackDamage = 0;
				}
				maxEnergy = 5;
			}
			break;
		}
	}
}
