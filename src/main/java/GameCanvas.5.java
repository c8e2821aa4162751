import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas
        extends FullCanvas implements Runnable {

    public static boolean autoPlay = true;
    public static boolean actionReady2 = true;
	public static boolean debugMode = false;
    public static short currentLevel = 1;
    public static short screenState = 200;
    public static short maxEnergy = 300;
    public static short nextArea = 300;
    public static short[] dialogImage = null;
    public static short[] itemOrder = null;
    public static int cursorX = 0;
	public static boolean gameOver = false;
    private static short currentSlot = 0;
    private static short playerX = 0;
    private static short playerY = 0;
    private static byte[] currentPath = null;
    private static short currentIndex = 0;
    /**
     * 100 means no unit.
     */
    private static short targetUnit = 100;
    private static short attackerUnit = 100;
    private static boolean attacking = false;
    private static boolean blocked = false;
    private static boolean failed = false;
    private static short actionId = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int scrollStep = 8;
    private static int maxOffsetX = 0;
    private static int maxOffsetY = 0;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int viewStepX = mapTileWidth;
    public static int viewStepY = mapTileHeight;
    public static int doubleViewStepX = mapTileWidth * 2;
    private static int visibleCols = 175 / viewStepX + 3;
    private static int visibleRows = (208 - tileHeight - 1) / viewStepY + 3;
    public static short currentArea = 12;
    /**
     * Indexed [x][y] on a 17 by 17 map.
     */
    public static byte[][] mapGrid = new byte[17][17];
    public static byte[][] distanceGrid = new byte[17][17];
    private static int moveMode = 0;
    public static boolean moving = false;
    public static boolean hasTarget = false;
    public static boolean battleActive = false;
    public static boolean attackPending = false;
    public static short activeSlot = 0;
    public static short cursorIndexB = 0;
    public static short endIndex = 1;
    public static short otherIndex = 1;
    public static short nextFrame = -1;
    public static byte[] actorIds;
    public static byte[] activeIds;
    public static short[] slotTable;
    public static byte[] mapData;
    public static byte[] unitStates;
    /**
     * Bytes per type record in unitTypes; fields 2 to 6 are read here.
     */
    public static byte recordSize = 9;
	//unit type数据
    public static byte[] unitTypes;
    public static byte[] unitOrder;
    public static byte[] unitOrderCopy;
    public static short[] battleUnits;
    public static byte[] battlePositions;
    public static byte[] blockedCell;
    public static int cursorCol = 0;	
    public static int cursorRow = 0;
    private static byte[] terrainKinds = null;
    /**
     * Tile codes checked in findPath's backtrack step.
     */
    private static final short[] avoidedTiles = new short[]{
            6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
            156, 157, 158, 159, 160, 161, 162, 163, 164, 165,
            168, 169, 170, 171, 172, 173, 181, 182
    };
    public static int activeIndex = -1;
    public static long lastMoveTime = 0L;
    public static boolean firstMove = true;
    public static int prevCursorCol = 0;
    public static int prevCursorRow = 0;
    public static int pathStep = 0;
    public static boolean dirtyFlag = false;
    public static byte attackBonus = 1;
    public static byte skillBonus = 1;
    public static byte defenseBonus = 1;
    public static short cameraPixelX = 0;
    public static short cameraPixelY = 0;
    public static boolean exitRequested = false;
    public static boolean firstEnter = false;
    public static boolean cursorActive = false;
    public static short bestTargetIndex;

    /**
     * Directions: 1 up, 2 left, 5 right, 6 down. Repeats wait 500 ms except the first move, and at
     * a screen edge the view scrolls instead of the cursor.
     */
    private static final void moveCursor() {
        if (moveMode == 0) {
            return;
        }
        if (System.currentTimeMillis() - lastMoveTime < 500L && !firstMove) {
            return;
        }
        firstMove = false;
        prevCursorCol = cursorCol;
        prevCursorRow = cursorRow;
        switch (moveMode) {
            case 1:
                if (cursorRow > 0) {
                    cursorRow--;
                } else if (offsetY > 0) {
                    moveViewport(0, -1 * viewStepY);
                    firstEnter = true;
                }
                break;
            case 2:
                if (cursorCol > 0) {
                    cursorCol--;
                } else if (offsetX > 0) {
                    moveViewport(-1 * viewStepX, 0);
                    firstEnter = true;
                }
                break;
            case 5:
                // Outside screen state 6 the cursor stops one column and two rows earlier.
                if (cursorCol < (screenState == 6 ? visibleCols - 1 : visibleCols - 1 - 1)) {
                    cursorCol++;
                } else if (offsetX < maxOffsetX) {
                    moveViewport(1 * viewStepX, 0);
                    firstEnter = true;
                }
                break;
            case 6:
                if (cursorRow < (screenState == 6 ? visibleRows - 1 : visibleRows - 1 - 1 - 1)) {
                    cursorRow++;
                } else if (offsetY < maxOffsetY) {
                    moveViewport(0, 1 * viewStepY);
                    firstEnter = true;
                }
        }
    }

    // 从(startX,startY)开始逐层泛洪，返回到达(goalX,goalY)时的步数，无法到达时返回0
    public static byte fillDistances(byte[][] grid, byte goalX, byte goalY, byte startX, byte startY) {
        // The goal is marked 99 and the start 1. A cell is entered only while its value is above
        // the current layer, so 0 blocks it and passable cells must hold values above every layer
        // reached.
        grid[goalX][goalY] = 99;
        grid[startX][startY] = 1;
        byte dist = 1;
        boolean reached = false;
        // When blockedCell is set, that cell is walled off with 0 before the flood.
        if (blockedCell != null) {
            grid[blockedCell[0]][blockedCell[1]] = 0;
        }
		byte c;
		byte r;
        for (byte iteration = 0; iteration < grid.length * grid[0].length; iteration++) {
            boolean changed = false;
            for (c = 0; c < grid[0].length; c++) {
                for (r = 0; r < grid.length; r++) {
                    // Only cells equal to the current layer expand, so cells given dist + 1 in
                    // this pass wait for the next pass; this keeps the numbering breadth-first.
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
            // The result is the layer of the cell next to the goal, which is the step count.
            // Example: start (0,0) is 1, (0,1) gets 2, (0,2) gets 3, and the goal (0,3) is found
            // from layer 3, so 3 is returned.
            if (reached) {
                return dist;
            }
            // A pass that changes nothing means the goal is cut off, and 0 is returned.
            if (!changed) {
                dist = 0;
                reached = true;
                break;
            }
            dist++;
        }
        return dist;
    }

    // 返回从(targetX,targetY)出发走到(startX,startY)的坐标序列(x,y成对)，不可达时返回null
    public static byte[] findPath(byte[][] cellTypes, byte[][] distances, byte targetX, byte targetY, byte startX, byte startY) {
        try {
            // A start cell of terrain kind 5 gives no path. The message is shown only on screen 0
            // and only when the two cells differ, so asking for the same cell fails without a
            // message.
            if (terrainKinds[toUnsigned(cellTypes[startX][startY])] == 5 || (startX == targetX && startY == targetY)) {
                if (screenState == 0) {
                    if (startX != targetX || startY != targetY) {
                        showMessage((short) 291, (short) 0, true);
                    }
                }
                return null;
            }
            // Orthogonally adjacent cells skip the flood and return just the start pair.
            if ((Math.abs(targetX - startX) == 1 && targetY == startY) || (Math.abs(targetY - startY) == 1 && targetX == startX)) {
                return new byte[]{startX, startY};
            }
            byte dist = fillDistances(distances, targetX, targetY, startX, startY);
            // Path indexes are bytes, so the path must stay under 128 entries; 63 steps give 126
            // bytes.
            if (dist == 0 || dist > 63) {
                if (screenState == 0) {
                    showMessage((short) 292, screenState, true);
                }
                return null;
            }
            short px;
            short py;
            // The first entry is the neighbour of (targetX,targetY) that holds the last layer; the
            // target cell itself is never in the path.
            if (targetX < distances.length - 1 && distances[targetX + 1][targetY] == dist) {
                px = (short) (targetX + 1);
                py = (short) targetY;
            } else if (targetX > 0 && distances[targetX - 1][targetY] == dist) {
                px = (short) (targetX - 1);
                py = (short) targetY;
            } else if (targetY < distances[0].length - 1 && distances[targetX][targetY + 1] == dist) {
                px = (short) targetX;
                py = (short) (targetY + 1);
            } else if (targetY > 0 && distances[targetX][targetY - 1] == dist) {
                px = (short) targetX;
                py = (short) (targetY - 1);
            } else {
                return null;
            }
            int index = 0;
            // The path holds one x,y pair per layer from dist down to 1. With dist 3 that is the
            // layer-3 cell, one layer-2 cell from the loop, then the start: six bytes.
            byte[] path = new byte[dist * 2];
            byte nextIndex = (byte) (index + 1);
            path[index] = (byte) px;
            byte writeIndex = (byte) (nextIndex + 1);
            path[nextIndex] = (byte) py;
            // The post-decrement makes the body look for layers dist-1 down to 2. Layer 1 is the
            // start, written after the loop.
            while (dist-- > 2) {
                boolean valid = true;
                byte dir = 0;
                if (px < distances.length - 1 && distances[px + 1][py] == dist) {
                    dir = 1;
                    valid = !containsShort(cellTypes[px + 1][py], avoidedTiles);
                }
                if (px > 0 && distances[px - 1][py] == dist && valid) {
                    dir = 2;
                    valid = !containsShort(cellTypes[px - 1][py], avoidedTiles);
                }
                if (py < distances[0].length - 1 && distances[px][py + 1] == dist && valid) {
                    dir = 3;
                    valid = !containsShort(cellTypes[px][py + 1], avoidedTiles);
                }
                if (py > 0 && distances[px][py - 1] == dist && valid) {
                    dir = 4;
                    valid = !containsShort(cellTypes[px][py - 1], avoidedTiles);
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
            byte xIndex = (byte) (writeIndex + 1);
            path[writeIndex] = startX;
            byte yIndex = (byte) (xIndex + 1);
            path[xIndex] = startY;
            return path;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void updateUnit(short unit) {
        byte blockW = (byte) tileWidth;
        byte blockH = (byte) tileHeight;
        if (!moving && !battleActive && !autoPlay) {
            if (unit != 0 && getType(unit) != 0) {
                // A path is sought from this unit's cell to the cell in record 0 (fields 6 and 7),
                // so the unit walks toward unit 0.
                currentPath = findPath(mapGrid, distanceGrid, (byte) slotTable[unit * 13 + 6],
                        (byte) slotTable[unit * 13 + 7],
                        (byte) slotTable[6],
                        (byte) slotTable[7]);
                // The half length is the number of steps and must not exceed getType(unit).
                if (currentPath != null && currentPath.length / 2 <= getType(unit)) {
                    moving = true;
                    unitStates[currentSlot] = 1;
                } else {
                    currentPath = null;
                    skipMapUnit();
                }
            }
            return;
        }
        int walkFrame = getWalkFrame(unit);
        // While the unit is outside the 176 by 208 screen nothing advances, not even the stored
        // walk frame.
        if (playerX - offsetX < 0 || playerX - offsetX > 176 || playerY - offsetY < 0 || playerY - offsetY > 208) {
            return;
        }
        if (currentPath != null) {
            // All pairs are used up. Leaving through a map edge sets nextArea one lower or higher
            // horizontally and four lower or higher vertically, and puts the unit just inside the
            // opposite edge.
            if (pathStep > currentPath.length - 2) {
                pathStep = 0;
                currentPath = null;
                moving = false;
                unitStates[currentSlot] = 0;
                dirtyFlag = true;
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
                slotTable[unit * 13 + 6] = (short) (byte) (playerX / blockW);
                slotTable[unit * 13 + 7] = (short) (byte) (playerY / blockH);
                cursorCol = (playerX - offsetX) / blockW;
                cursorRow = (playerY - offsetY) / blockH;
                distanceGrid = buildPassability(mapGrid, 0);
                refreshArea();
                return;
            }
            // The last cell is checked before stepping onto it. An occupant there ends the walk
            // and sets up an encounter instead.
            if (pathStep == currentPath.length - 2) {
                for (int i = 0; i <= actorIds.length - 1; i++) {
                    short otherUnit = (short) actorIds[i];
                    if (otherUnit != -1 && otherUnit != unit && currentPath[pathStep] == getRow(otherUnit) && currentPath[pathStep + 1] == getCol(otherUnit)) {
                        pathStep = 0;
                        currentPath = null;
                        slotTable[unit * 13 + 6] = (short) (byte) (playerX / blockW);
                        slotTable[unit * 13 + 7] = (short) (byte) (playerY / blockH);
                        moving = false;
                        unitStates[currentSlot] = 0;
                        cursorCol = (playerX - offsetX) / blockW;
                        cursorRow = (playerY - offsetY) / blockH;
                        // If the mover is unit 0 it becomes activeSlot and the occupant endIndex.
                        // Otherwise the mover becomes endIndex and the occupant activeSlot.
                        if (unit == 0) {
                            activeSlot = unit;
                            for (int j = 0; j < actorIds.length; j++) {
                                if (actorIds[j] == unit) {
                                    cursorIndexB = (short) j;
                                    break;
                                }
                            }
                            endIndex = otherUnit;
                            otherIndex = (short) i;
                        } else {
                            endIndex = unit;
                            for (int j = 0; j < actorIds.length; j++) {
                                if (actorIds[j] == unit) {
                                    otherIndex = (short) j;
                                    break;
                                }
                            }
                            activeSlot = otherUnit;
                            cursorIndexB = (short) i;
                        }
                        nextFrame = slotTable[endIndex * 13 + 11];
                        return;
                    }
                }
                // Terrain kind 1 on the last cell also stops the walk one cell short, with a
                // message from 192 upward.
                if (terrainKinds[toUnsigned(mapGrid[currentPath[pathStep]][currentPath[pathStep + 1]])] == 1) {
                    pathStep = 0;
                    currentPath = null;
                    slotTable[unit * 13 + 6] = (short) (byte) (playerX / blockW);
                    slotTable[unit * 13 + 7] = (short) (byte) (playerY / blockH);
                    moving = false;
                    unitStates[currentSlot] = 0;
                    cursorCol = (playerX - offsetX) / blockW;
                    cursorRow = (playerY - offsetY) / blockH;
                    showMessage((short) (192 + randomInt(5)), (short) 0, true);
                    return;
                }
            }
            playerX = approach(playerX, (short) currentPath[pathStep]);
            playerY = approach(playerY, (short) currentPath[pathStep + 1]);
            // A cell counts as reached only at exact pixel equality.
            if (playerX == currentPath[pathStep] * blockW && playerY == currentPath[pathStep + 1] * blockH) {
                pathStep += 2;
                walkFrame++;
            }
        }
        slotTable[unit * 13 + 8] = (short) (byte) walkFrame;
    }

    public static void updateSelection() {
        if (currentPath != null) {
            if (pathStep == currentPath.length - 2) {
                // A different unit on the last cell is attacked instead of entered; 100 or more
                // means the cell is empty.
                short entryIndex = findEntityAt(currentSlot, currentPath[pathStep], currentPath[pathStep + 1]);
                if (entryIndex < 100 && entryIndex != currentIndex) {
                    pathStep = 0;
                    currentPath = null;
                    moving = false;
                    unitStates[currentIndex] = 0;
                    actionReady2 = true;
                    battlePositions[currentIndex * 2] = (byte) (cameraPixelX / tileWidth);
                    battlePositions[currentIndex * 2 + 1] = (byte) (cameraPixelY / tileHeight);
                    applyDamage(currentIndex, entryIndex, false);
                    return;
                }
            }
            // At path end the unit's cell is saved from its pixel position and the turn passes on.
            if (pathStep > currentPath.length - 2) {
                pathStep = 0;
                currentPath = null;
                moving = false;
                unitStates[currentIndex] = 0;
                battlePositions[currentIndex * 2] = (byte) (cameraPixelX / tileWidth);
                battlePositions[currentIndex * 2 + 1] = (byte) (cameraPixelY / tileHeight);
                advanceEntity();
                sortRanksByKey();
                computeReach();
            } else {
                cameraPixelX = approach(cameraPixelX, (short) currentPath[pathStep]);
                cameraPixelY = approach(cameraPixelY, (short) currentPath[pathStep + 1]);
                if (cameraPixelX == currentPath[pathStep] * tileWidth && cameraPixelY == currentPath[pathStep + 1] * tileHeight) {
                    pathStep += 2;
                    return;
                }
            }
        } else if (currentSlot == endIndex && battleUnits[currentIndex * 2 + 1] > 0 && targetUnit == 100) {
            short s1 = battleUnits[currentIndex * 2];
            if (unitStates[currentIndex] != 0) {
                return;
            }
            // Types with a nonzero field 4 attack without moving.
            if (unitTypes[s1 * recordSize + 4] > 0) {
                targetUnit = findBestTarget();
                attacking = true;
                unitStates[currentIndex] = 2;
                exitRequested = true;
                GameUtil.playSound(5);
                return;
            }
            attackPending = true;
            computePath(currentIndex);
            if (currentPath != null) {
                // The path is cut to field 6 cells of the type. With field 6 = 3, only the first
                // six bytes are kept: the three cells nearest the mover.
                int i1 = unitTypes[s1 * recordSize + 6] * 2;
                if (i1 < currentPath.length) {
                    currentPath = resizeBytes(currentPath, i1);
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
     * Scans only the activeSlot side. The first living unit with a nonzero field 4 wins; otherwise
     * the living one with the most strength wins; 100 is returned if none is alive.
     */
    public static short findBestTarget() {
        short s1 = 100;
        short s2 = 0;
        for (short s3 = 0; s3 < getCount(activeSlot); s3++) {
            if (battleUnits[s3 * 2 + 1] > 0) {
                if (unitTypes[battleUnits[s3 * 2] * recordSize + 4] * 2 > 0) {
                    return s3;
                }
                if (s2 < battleUnits[s3 * 2 + 1]) {
                    s2 = battleUnits[s3 * 2 + 1];
                    s1 = s3;
                }
            }
        }
        return s1;
    }

    /**
     * Picks the living unit of the activeSlot side with the shortest path from unit s1.
     */
    public static final void computePath(short s1) {
        short g1 = getCount(activeSlot);
        short s2 = 127;
        short s3 = -100;
        currentPath = null;

        for (int i1 = 0; i1 < g1; i1++) {
            if (battleUnits[i1 * 2 + 1] > 0) {
                // fillDistances writes into the grid, so it is rebuilt before each search.
                distanceGrid = buildPassability(mapGrid, 6);
                currentPath = findPath(mapGrid, distanceGrid, battlePositions[s1 * 2], battlePositions[s1 * 2 + 1],
                        battlePositions[i1 * 2], battlePositions[i1 * 2 + 1]);
                if (currentPath != null) {
                    short s4 = (short) (currentPath.length / 2);
                    if (s4 < s2) {
                        s2 = s4;
                        s3 = (short) i1;
                    }
                }
            }
        }

        // The last search left currentPath for unit g1 - 1, so a repeat is needed only when a
        // different unit won. With no path at all, s3 stays -100 and currentPath stays null.
        if (s3 != g1 - 1 && s3 != -100) {
            distanceGrid = buildPassability(mapGrid, 6);
            currentPath = findPath(mapGrid, distanceGrid, battlePositions[s1 * 2], battlePositions[s1 * 2 + 1],
                    battlePositions[s3 * 2], battlePositions[s3 * 2 + 1]);
        }
    }

    /**
     * An attacker from the activeSlot side (index below its count) uses attackBonus and
     * skillBonus. When the other side attacks, the target's armour is scaled by defenseBonus.
     */
    public static void applyDamage(short attackerIndex, short targetIndex, boolean scripted) {
        byte powerScale = 1;
        byte bonusScale = 1;
        byte armorScale = 1;
        if (attackerIndex < getCount(activeSlot)) {
            powerScale = attackBonus;
            bonusScale = skillBonus;
        } else {
            armorScale = defenseBonus;
        }

        short attackerType = battleUnits[attackerIndex * 2];
        short targetType = battleUnits[targetIndex * 2];
        // Scripted damage is field 4 times bonusScale. A normal hit is field 3 times powerScale,
        // plus 50 when the attacker's field 4 is 0 and the target's is not. The target's field 5
        // times armorScale is subtracted, and the result is at least 1.
        int damage = (scripted
                ? unitTypes[attackerType * recordSize + 4] * bonusScale
                : unitTypes[attackerType * recordSize + 3] * powerScale +
                (unitTypes[attackerType * recordSize + 4] == 0 &&
                        unitTypes[targetType * recordSize + 4] != 0 ? 50 : 0))
                - unitTypes[targetType * recordSize + 5] * armorScale;

        if (damage < 1) {
            damage = 1;
        }

        // Strength divided by field 2 is the whole number of units left, because setupBattle sets
        // strength to count times field 2. Field 2 must not be 0. Example: field 2 = 10, strength
        // 35 and damage 20 remove 3 * 20 = 60.
        battleUnits[targetIndex * 2 + 1] -=
                battleUnits[attackerIndex * 2 + 1]
                        / unitTypes[attackerType * recordSize + 2] * damage;

        if (battleUnits[targetIndex * 2 + 1] < 0) {
            battleUnits[targetIndex * 2 + 1] = 0;
        }

        if (!scripted) {
            unitStates[attackerIndex] = 2;
        }

        // State 3 marks a hit unit that survives and 4 one that is destroyed; 2 marks the
        // attacker.
        if (battleUnits[targetIndex * 2 + 1] > 0) {
            unitStates[targetIndex] = 3;
        } else {
            unitStates[targetIndex] = 4;
        }

        activeIndex = targetIndex;
        targetUnit = targetIndex;
        attackerUnit = attackerIndex;

        if (!scripted) {
            GameUtil.playSound(1);
        }
    }

    /**
     * Slot 0 always comes first, then every slot whose field 12 equals currentArea. Room is fixed
     * at 100 entries.
     */
    public static final void buildUnitList() {
        currentSlot = 0;
        int i1 = 0;
        actorIds = new byte[100];

        actorIds[i1] = (byte) currentSlot;
        i1++;
        for (int i2 = 1; i2 < slotTable.length / 13; i2++) {
            if (slotTable[i2 * 13 + 12] == currentArea) {
                actorIds[i1] = (byte) i2;
                i1++;
            }
        }

        actorIds = resizeBytes(actorIds, i1);
        activeIds = new byte[i1];
        System.arraycopy(actorIds, 0, activeIds, 0, i1);
    }
    
	/**
	 * Each matching code in the pairs starting at slotTable[2], slotTable[3] pairs long, doubles a
	 * bonus. Code 6 doubles both attack and defense.
	 */
	public static void setupBattle() {
        attackBonus = 1;
        skillBonus = 1;
        defenseBonus = 1;
        for (int i1 = 0; i1 < slotTable[3]; i1++) {
            int i2 = i1 * 2 + slotTable[2];

            if (mapData[i2] == 10) {
                attackBonus = (byte) (attackBonus * 2);
            }
            if (mapData[i2] == 5) {
                skillBonus = (byte) (skillBonus * 2);
            }
            if (mapData[i2] == 8) {
                defenseBonus = (byte) (defenseBonus * 2);
            }
            if (mapData[i2] == 6) {
                attackBonus = (byte) (attackBonus * 2);
                defenseBonus = (byte) (defenseBonus * 2);
            }
        }

        // The activeSlot side fills the battle arrays first and the endIndex side follows.
        short b1 = getOffset(activeSlot);
        short g1 = getCount(activeSlot);
        short b2 = getOffset(endIndex);
        unitOrder = new byte[g1 + getCount(endIndex)];
        unitOrderCopy = new byte[g1 + getCount(endIndex)];
        battlePositions = new byte[unitOrder.length * 2];
        battleUnits = new short[unitOrder.length * 2];

        for (int i1 = 0; i1 <= unitOrder.length - 1; i1++) {
            unitOrder[i1] = (byte) i1;
            unitOrderCopy[i1] = (byte) i1;
            int i2 = i1 * 2;
            if (i1 < g1) {
                // The activeSlot side stands in column 0 from row 1 down, with strength set to
                // count times field 2.
                battlePositions[i2] = 0;
                battlePositions[i2 + 1] = (byte) (i1 + 1);
                short s1 = (short) mapData[i2 + b1];
                battleUnits[i2] = s1;
                battleUnits[i2 + 1] = (short) (mapData[i2 + 1 + b1] * unitTypes[s1 * recordSize + 2]);
                continue;
            }

            // The other side stands in column (176 - 16) / 16 = 10 when tileWidth is 16.
            battlePositions[i2] = (byte) ((176 - tileWidth) / tileWidth);
            battlePositions[i2 + 1] = (byte) (i1 - g1 + 1);
            short s1 = (short) mapData[(i1 - g1) * 2 + b2];
            battleUnits[i2] = s1;
            battleUnits[i2 + 1] = (short) (mapData[(i1 - g1) * 2 + 1 + b2] * unitTypes[s1 * recordSize + 2]);
        }
    }
	
	/**
	 * Marks with 100 every cell within field 6 steps, the unit's own cell included since it holds
	 * 1; all others get 0. With field 6 = 2, layers 1 to 3 are kept.
	 */
	public static void computeReach(){
		actionReady2=true;
		distanceGrid = buildPassability(mapGrid, 6);
		byte b1 = battlePositions[currentIndex * 2];
        byte b2 = battlePositions[currentIndex * 2 + 1];
        // Goal and start are the same cell, so the 1 overwrites the 99 and the flood runs until
        // nothing changes.
        fillDistances(distanceGrid, b1, b2, b1, b2);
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
	 * Moves one scrollStep toward goal times tileWidth; tileWidth is also used for y. With
	 * tileWidth 16 and scrollStep 8, going from 32 to cell 3 takes two calls: 40, then 48. The
	 * tile size must be a multiple of scrollStep for the exact goal to be hit.
	 */
	public static short approach(short current, short goal) {
        if (current != goal * tileWidth) {
            current += (current > goal * tileWidth ? -scrollStep : scrollStep);
        }
        return current;
    }
}
