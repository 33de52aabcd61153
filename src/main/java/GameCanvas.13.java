import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static short mapWidth;
    public static short mapHeight;
    /**
     * Indexed [x][y][layer]. The low six bits of layer 0 are a tile code: 12..26 ends an edge
     * walk, and 12..39 allows a step or a shortcut. The low six bits of layer 1, and layer 2 read
     * unmasked, are 1-based rows into blockSizes, with 0 meaning none.
     */
    public static byte[][][] tileData;
    /**
     * Each row is read as {x0, y0, x1, y1, flag}, with the block's edge lines at x0, x1, y0 and
     * y1. A nonzero flag makes findPath walk the edge looking for an opening when the destination
     * lies strictly inside or outside the block.
     */
    public static short[][] blockSizes;
    /**
     * Indexed [plane][point][0 = x, 1 = y]. Each plane's row must hold at least 19 points, because
     * findPath copies up to 19.
     */
    public static short[][][] pathTable;
    public static short[] pathLengths;
    public static byte chargeLevel;

    /**
     * Builds waypoints from the start toward the destination, going around or through blocks.
     * Points are gathered in a 50-entry buffer starting with the start point, then smoothed. At
     * most 19 are stored in pathTable[plane], with the count in pathLengths[plane].
     */
    public static void findPath(int plane, int startX, int startY, int destX, int destY) {
        boolean foundPath = false;
        // Set only in the layer-2 branch, when the tile also has a layer-1 block and the
        // destination is inside the layer-2 block. It lets the layer-1 branch take that same tile
        // on the next pass. That branch clears it once it finds the destination inside its own
        // block.
        boolean exitWasWalkable = false;
        // Has 50 rows although the loop stops at 25 points, because one iteration can append
        // several corners plus the exit and entry points before the check runs again.
        short[][] tempPath = new short[50][2];
        tempPath[0][0] = (short) startX;
        tempPath[0][1] = (short) startY;
        short pathIndex = 1;
        short currentX = (short) startX;
        short currentY = (short) startY;

        // Runs only while both coordinates differ from the destination, so reaching its row or its
        // column also ends the search. A set foundPath or a 25-point path ends it too.
        while (destX != currentX && destY != currentY && !foundPath && pathIndex < 25) {
            // The layer-1 block is used unless a layer-2 block is also set and exitWasWalkable is
            // still false.
            if ((tileData[currentX][currentY][1] & 0x3f) > 0
                    && (tileData[currentX][currentY][2] == 0 || exitWasWalkable)) {
                tempPath[pathIndex][0] = currentX;
                tempPath[pathIndex][1] = currentY;
                pathIndex++;
                // Stored values are 1-based, so 0 can mean no block.
                int blockIndex = (tileData[currentX][currentY][1] & 0x3f) - 1;

                // The comparisons are strict, so a destination lying on an edge line counts as
                // outside the block.
                if (destX > blockSizes[blockIndex][0]
                        && destX < blockSizes[blockIndex][2]
                        && destY > blockSizes[blockIndex][1]
                        && destY < blockSizes[blockIndex][3]) {
                    exitWasWalkable = false;
                    if (blockSizes[blockIndex][4] != 0) {
                        short exitX = 0;
                        short exitY = 0;
                        short clockWise = 0;
                        short counterClockWise = 0;

                        // Walk around the block edge: first one way, then the other,
                        // then once more along the shorter side while recording corners.
                        int phase = 0;
                        // Direction codes: 0 raises y, 1 raises x, 2 lowers y, 3 lowers x. Phase 0
                        // walks one way and counts steps into counterClockWise. Phase 1 starts the
                        // opposite way and counts into clockWise. Then phase 2 repeats phase 0's
                        // way, or phase 3 repeats phase 1's, and records a point at each turn.
                        while (phase < 4) {
                            short direction = 0;
                            exitX = currentX;
                            exitY = currentY;

                            // From one tile outside an edge, step onto the edge line and pick the
                            // direction that runs along it. At a corner several tests match, and
                            // the last one wins.
                            if (exitX == blockSizes[blockIndex][0] - 1) {
                                exitX = (short) (exitX + 1);
                                direction = 0;
                            }
                            if (exitX == blockSizes[blockIndex][2] + 1) {
                                exitX = (short) (exitX - 1);
                                direction = 2;
                            }
                            if (exitY == blockSizes[blockIndex][1] - 1) {
                                exitY = (short) (exitY + 1);
                                direction = 3;
                            }
                            if (exitY == blockSizes[blockIndex][3] + 1) {
                                exitY = (short) (exitY - 1);
                                direction = 1;
                            }

                            // Odd phases start in the opposite direction.
                            if (phase == 1 || phase == 3) {
                                direction = (short) ((direction + 2) % 4);
                            }
                            boolean mapEdge = false;

                            // Walks until the tile code is within 12..26 or the map border is
                            // reached.
                            while (((tileData[exitX][exitY][0] & 0x3f) < 12
                                    || (tileData[exitX][exitY][0] & 0x3f) > 26)
                                    && !mapEdge) {
                                if (phase == 0) {
                                    counterClockWise++;
                                } else {
                                    clockWise++;
                                }

                                if (direction == 0) {
                                    if (exitY == blockSizes[blockIndex][3]) {
                                        if (phase % 2 == 0) {
                                            direction = (short) (direction + 1);
                                        } else {
                                            direction = 3;
                                        }
                                        // Only the final pass writes points. It stores the tile
                                        // diagonally outside the corner just turned; turning at
                                        // (x0, y1) stores (x0 - 1, y1 + 1).
                                        if (phase > 1) {
                                            if (exitX == blockSizes[blockIndex][0]) {
                                                tempPath[pathIndex][0] = (short) (exitX - 1);
                                            }
                                            if (exitX == blockSizes[blockIndex][2]) {
                                                tempPath[pathIndex][0] = (short) (exitX + 1);
                                            }
                                            tempPath[pathIndex][1] = (short) (exitY + 1);
                                            pathIndex = (short) (pathIndex + 1);
                                        }
                                    } else if (exitY < mapHeight - 1) {
                                        exitY = (short) (exitY + 1);
                                    } else {
                                        // Reaching the map border marks this way as unusable. 9999
                                        // loses to any real count, and when both ways hit the
                                        // border the tie goes to phase 2.
                                        mapEdge = true;
                                        if (phase == 0) {
                                            counterClockWise = 9999;
                                        } else {
                                            clockWise = 9999;
                                        }
                                    }
                                } else if (direction == 1) {
                                    if (exitX == blockSizes[blockIndex][2]) {
                                        if (phase % 2 == 0) {
                                            direction = (short) (direction + 1);
                                        } else {
                                            direction = (short) (direction - 1);
                                        }
                                        if (phase > 1) {
                                            if (exitY == blockSizes[blockIndex][1]) {
                                                tempPath[pathIndex][1] = (short) (exitY - 1);
                                            }
                                            if (exitY == blockSizes[blockIndex][3]) {
                                                tempPath[pathIndex][1] = (short) (exitY + 1);
                                            }
                                            tempPath[pathIndex][0] = (short) (exitX + 1);
                                            pathIndex = (short) (pathIndex + 1);
                                        }
                                    } else if (exitX < mapWidth - 1) {
                                        exitX = (short) (exitX + 1);
                                    } else {
                                        mapEdge = true;
                                        if (phase == 0) {
                                            counterClockWise = 9999;
                                        } else {
                                            clockWise = 9999;
                                        }
                                    }
                                } else if (direction == 2) {
                                    if (exitY == blockSizes[blockIndex][1]) {
                                        if (phase % 2 == 0) {
                                            direction = (short) (direction + 1);
                                        } else {
                                            direction = (short) (direction - 1);
                                        }
                                        if (phase > 1) {
                                            if (exitX == blockSizes[blockIndex][0]) {
                                                tempPath[pathIndex][0] = (short) (exitX - 1);
                                            }
                                            if (exitX == blockSizes[blockIndex][2]) {
                                                tempPath[pathIndex][0] = (short) (exitX + 1);
                                            }
                                            tempPath[pathIndex][1] = (short) (exitY - 1);
                                            pathIndex = (short) (pathIndex + 1);
                                        }
                                    } else if (exitY > 1) {
                                        exitY = (short) (exitY - 1);
                                    } else {
                                        mapEdge = true;
                                        if (phase == 0) {
                                            counterClockWise = 9999;
                                        } else {
                                            clockWise = 9999;
                                        }
                                    }
                                } else if (direction == 3) {
                                    if (exitX == blockSizes[blockIndex][0]) {
                                        if (phase % 2 == 0) {
                                            direction = 0;
                                        } else {
                                            direction = (short) (direction - 1);
                                        }
                                        if (phase > 1) {
                                            if (exitY == blockSizes[blockIndex][1]) {
                                                tempPath[pathIndex][1] = (short) (exitY - 1);
                                            }
                                            if (exitY == blockSizes[blockIndex][3]) {
                                                tempPath[pathIndex][1] = (short) (exitY + 1);
                                            }
                                            tempPath[pathIndex][0] = (short) (exitX - 1);
                                            pathIndex = (short) (pathIndex + 1);
                                        }
                                    } else if (exitX > 1) {
                                        exitX = (short) (exitX - 1);
                                    } else {
                                        mapEdge = true;
                                        if (phase == 0) {
                                            counterClockWise = 9999;
                                        } else {
                                            clockWise = 9999;
                                        }
                                    }
                                }
                            }

                            if (phase == 0) {
                                phase = 1;
                            } else if (phase == 1) {
                                // The shorter way is repeated; on a tie, phase 0's way is kept.
                                if (counterClockWise > clockWise) {
                                    phase = 3;
                                } else {
                                    phase = 2;
                                }
                            } else if (phase > 1) {
                                phase = 4;
                            }
                        }

                        // Move the found opening one tile off the block, unless that would leave
                        // the map.
                        if (exitX == blockSizes[blockIndex][0] && exitX > 0) {
                            exitX = (short) (exitX - 1);
                        }
                        if (exitX == blockSizes[blockIndex][2]
                                && exitX < mapWidth - 1) {
                            exitX = (short) (exitX + 1);
                        }
                        if (exitY == blockSizes[blockIndex][1] && exitY > 0) {
                            exitY = (short) (exitY - 1);
                        }
                        if (exitY == blockSizes[blockIndex][3]
                                && exitY < mapHeight - 1) {
                            exitY = (short) (exitY + 1);
                        }

                        tempPath[pathIndex][0] = exitX;
                        tempPath[pathIndex][1] = exitY;
                        pathIndex = (short) (pathIndex + 1);

                        // Jump two tiles from the outside point across the edge line, landing on
                        // the first tile inside the block. For example exitX = x0 - 1 gives
                        // currentX = x0 + 1. If no test matches, current keeps its value and is
                        // recorded again.
                        if (exitX + 1 == blockSizes[blockIndex][0]) {
                            currentX = (short) (exitX + 2);
                            currentY = exitY;
                        }
                        if (exitX - 1 == blockSizes[blockIndex][2]) {
                            currentX = (short) (exitX - 2);
                            currentY = exitY;
                        }
                        if (exitY + 1 == blockSizes[blockIndex][1]) {
                            currentY = (short) (exitY + 2);
                            currentX = exitX;
                        }
                        if (exitY - 1 == blockSizes[blockIndex][3]) {
                            currentY = (short) (exitY - 2);
                            currentX = exitX;
                        }

                        tempPath[pathIndex][0] = currentX;
                        tempPath[pathIndex][1] = currentY;
                        pathIndex = (short) (pathIndex + 1);
                    } else {
                        foundPath = true;
                    }
                } else {
                    // The destination is outside this block, so go around it to the outside corner
                    // nearest the destination.
                    short dist = manhattanDistance((short) (blockSizes[blockIndex][0] - 1),
                            (short) (blockSizes[blockIndex][1] - 1), (short) destX, (short) destY);
                    if (destX == blockSizes[blockIndex][0] - 1 && destY == blockSizes[blockIndex][1] - 1
                            || destX == blockSizes[blockIndex][2] + 1 && destY == blockSizes[blockIndex][1] - 1
                            || destX == blockSizes[blockIndex][0] - 1 && destY == blockSizes[blockIndex][3] + 1
                            || destX == blockSizes[blockIndex][2] + 1) {
                    }

                    // Pick the block corner closest to the destination.
                    short bestDist = dist;
                    // Corners: 1 = (x0-1, y0-1), 2 = (x1+1, y0-1), 3 = (x1+1, y1+1), 4 = (x0-1,
                    // y1+1). The strict < keeps the earlier corner on ties.
                    short bestRef = 1;
                    short distNE = manhattanDistance((short) (blockSizes[blockIndex][2] + 1),
                            (short) (blockSizes[blockIndex][1] - 1), (short) destX, (short) destY);
                    if (distNE < bestDist) {
                        bestDist = distNE;
                        bestRef = 2;
                    }

                    short distSE = manhattanDistance((short) (blockSizes[blockIndex][2] + 1),
                            (short) (blockSizes[blockIndex][3] + 1), (short) destX, (short) destY);
                    if (distSE < bestDist) {
                        bestDist = distSE;
                        bestRef = 3;
                    }

                    short distSW = manhattanDistance((short) (blockSizes[blockIndex][0] - 1),
                            (short) (blockSizes[blockIndex][3] + 1), (short) destX, (short) destY);
                    if (distSW < bestDist) {
                        bestRef = 4;
                    }

                    short targetX = 0;
                    short targetY = 0;

                    if (bestRef == 1) {
                        targetX = (short) (blockSizes[blockIndex][0] - 1);
                        targetY = (short) (blockSizes[blockIndex][1] - 1);
                    } else if (bestRef == 2) {
                        targetX = (short) (blockSizes[blockIndex][2] + 1);
                        targetY = (short) (blockSizes[blockIndex][1] - 1);
                    } else if (bestRef == 3) {
                        targetX = (short) (blockSizes[blockIndex][2] + 1);
                        targetY = (short) (blockSizes[blockIndex][3] + 1);
                    } else {
                        targetX = (short) (blockSizes[blockIndex][0] - 1);
                        targetY = (short) (blockSizes[blockIndex][3] + 1);
                    }

                    // Already standing on that corner: record it here, since the loop below adds
                    // nothing.
                    if (targetX == currentX && targetY == currentY) {
                        tempPath[pathIndex][0] = currentX;
                        tempPath[pathIndex][1] = currentY;
                        pathIndex = (short) (pathIndex + 1);
                    }

                    // Moves in straight legs along the outside rows and columns, storing the end
                    // of each leg.
                    while (targetX != currentX || targetY != currentY) {
                        if ((targetX == currentX && targetY < currentY)
                                || (targetX == currentX && targetY > currentY)) {
                            currentY = targetY;
                        } else if ((targetY == currentY && targetX < currentX)
                                || (targetY == currentY && targetX > currentX)) {
                            currentX = targetX;
                        } else if (currentY != blockSizes[blockIndex][1] - 1
                                && currentY != blockSizes[blockIndex][3] + 1) {
                            if (currentX == blockSizes[blockIndex][0] - 1
                                    || currentX == blockSizes[blockIndex][2] + 1) {
                                currentY = targetY;
                                // The corner lies off the map when the block touches row 0 (y0 - 1
                                // = -1). Go around via the row below y1 instead, then head for the
                                // corner's column. Row mapHeight - 1 is handled the same way by
                                // the next test.
                                if (currentY < 0) {
                                    currentY = (short) (blockSizes[blockIndex][3] + 1);
                                    tempPath[pathIndex][0] = currentX;
                                    tempPath[pathIndex][1] = currentY;
                                    pathIndex = (short) (pathIndex + 1);
                                    currentX = targetX;
                                }
                                if (currentY > mapHeight - 1) {
                                    currentY = (short) (blockSizes[blockIndex][1] - 1);
                                    tempPath[pathIndex][0] = currentX;
                                    tempPath[pathIndex][1] = currentY;
                                    pathIndex = (short) (pathIndex + 1);
                                    currentX = targetX;
                                }
                            }
                        } else {
                            currentX = targetX;
                            if (currentX < 0) {
                                currentX = (short) (blockSizes[blockIndex][2] + 1);
                                tempPath[pathIndex][0] = currentX;
                                tempPath[pathIndex][1] = currentY;
                                pathIndex = (short) (pathIndex + 1);
                                currentY = targetY;
                            }
                            if (currentX > mapWidth - 1) {
                                currentX = (short) (blockSizes[blockIndex][0] - 1);
                                tempPath[pathIndex][0] = currentX;
                                tempPath[pathIndex][1] = currentY;
                                pathIndex = (short) (pathIndex + 1);
                                currentY = targetY;
                            }
                        }

                        // Store the point clamped to the map.
                        if (currentX < 0) {
                            tempPath[pathIndex][0] = 0;
                            tempPath[pathIndex][1] = currentY;
                        } else if (currentY < 0) {
                            tempPath[pathIndex][0] = currentX;
                            tempPath[pathIndex][1] = 0;
                        } else if (currentX > mapWidth - 1) {
                            tempPath[pathIndex][0] = (short) (mapWidth - 1);
                            tempPath[pathIndex][1] = currentY;
                        } else if (currentY > mapHeight - 1) {
                            tempPath[pathIndex][0] = currentX;
                            tempPath[pathIndex][1] = (short) (mapHeight - 1);
                        } else {
                            tempPath[pathIndex][0] = currentX;
                            tempPath[pathIndex][1] = currentY;
                        }
                        pathIndex = (short) (pathIndex + 1);
                    }

                    if (currentX < 0) {
                        currentX = 0;
                    }
                    if (currentY < 0) {
                        currentY = 0;
                    }
                    if (currentX > mapWidth - 1) {
                        currentX = (short) (mapWidth - 1);
                    }
                    if (currentY > mapHeight - 1) {
                        currentY = (short) (mapHeight - 1);
                    }
                    startX = currentX;
                    startY = currentY;
                    if (tileData[currentX][currentY][2] != 0
                            && !exitWasWalkable) {
                    } else {
                        // Take one step toward the destination: diagonally if that tile's code is
                        // within 12..39, otherwise along x only, then y only. Only a straight step
                        // is stored; a diagonal step is not.
                        int dirX = 0;
                        int dirY = 0;
                        if (currentX < destX) {
                            dirX = 1;
                        }
                        if (currentX > destX) {
                            dirX = -1;
                        }
                        if (currentY < destY) {
                            dirY = 1;
                        }
                        if (currentY > destY) {
                            dirY = -1;
                        }

                        if ((tileData[currentX + dirX][currentY + dirY][0] & 0x3f) <= 11
                                || (tileData[currentX + dirX][currentY + dirY][0] & 0x3f) >= 40) {
                            if ((tileData[currentX + dirX][currentY][0] & 0x3f) > 11
                                    && (tileData[currentX + dirX][currentY][0] & 0x3f) < 40) {
                                currentX += dirX;
                                tempPath[pathIndex][0] = currentX;
                                tempPath[pathIndex][1] = currentY;
                                pathIndex = (short) (pathIndex + 1);
                            } else if ((tileData[currentX][currentY + dirY][0] & 0x3f) > 11
                                    && (tileData[currentX][currentY + dirY][0] & 0x3f) < 40) {
                                currentY += dirY;
                                tempPath[pathIndex][0] = currentX;
                                tempPath[pathIndex][1] = currentY;
                                pathIndex = (short) (pathIndex + 1);
                            }
                        } else {
                            currentX += dirX;
                            currentY += dirY;
                        }
                    }
                }
            } else if (tileData[currentX][currentY][2] > 0) {
                // Layer 2 is used without the 0x3f mask, unlike layer 1.
                int blockIndex = tileData[currentX][currentY][2] - 1;
                if (destX > blockSizes[blockIndex][0]
                        && destX < blockSizes[blockIndex][2]
                        && destY > blockSizes[blockIndex][1]
                        && destY < blockSizes[blockIndex][3]) {
                    startX = currentX;
                    startY = currentY;
                    if ((tileData[currentX][currentY][1] & 0x3f) != 0) {
                        // Current is not moved. With the flag set, the next pass handles this same
                        // tile in the layer-1 branch.
                        exitWasWalkable = true;
                    } else {
                        int dirX = 0;
                        int dirY = 0;
                        if (currentX < destX) {
                            dirX = 1;
                        }
                        if (currentX > destX) {
                            dirX = -1;
                        }
                        if (currentY < destY) {
                            dirY = 1;
                        }
                        if (currentY > destY) {
                            dirY = -1;
                        }

                        if ((tileData[currentX + dirX][currentY + dirY][0] & 0x3f) <= 11
                                || (tileData[currentX + dirX][currentY + dirY][0] & 0x3f) >= 40) {
                            if ((tileData[currentX + dirX][currentY][0] & 0x3f) > 11
                                    && (tileData[currentX + dirX][currentY][0] & 0x3f) < 40) {
                                currentX += dirX;
                                tempPath[pathIndex][0] = currentX;
                                tempPath[pathIndex][1] = currentY;
                                pathIndex = (short) (pathIndex + 1);
                            } else if ((tileData[currentX][currentY + dirY][0] & 0x3f) > 11
                                    && (tileData[currentX][currentY + dirY][0] & 0x3f) < 40) {
                                currentY += dirY;
                                tempPath[pathIndex][0] = currentX;
                                tempPath[pathIndex][1] = currentY;
                                pathIndex = (short) (pathIndex + 1);
                            }
                        } else {
                            currentX += dirX;
                            currentY += dirY;
                        }
                    }
                } else if (blockSizes[blockIndex][4] != 0) {
                    short exitX = 0;
                    short exitY = 0;
                    short clockWise = 0;
                    short counterClockWise = 0;

                    // Same edge walk as above, seen from inside the block.
                    int phase = 0;
                    while (phase < 4) {
                        short direction = 0;
                        exitX = currentX;
                        exitY = currentY;

                        // From one tile inside an edge, step onto the edge line.
                        if (exitX == blockSizes[blockIndex][0] + 1) {
                            exitX = (short) (exitX - 1);
                            direction = 0;
                        }
                        if (exitX == blockSizes[blockIndex][2] - 1) {
                            exitX = (short) (exitX + 1);
                            direction = 2;
                        }
                        if (exitY == blockSizes[blockIndex][1] + 1) {
                            exitY = (short) (exitY - 1);
                            direction = 3;
                        }
                        if (exitY == blockSizes[blockIndex][3] - 1) {
                            exitY = (short) (exitY + 1);
                            direction = 1;
                        }

                        if (phase == 1 || phase == 3) {
                            direction = (short) ((direction + 2) % 4);
                        }
                        boolean mapEdge = false;

                        while (((tileData[exitX][exitY][0] & 0x3f) < 12
                                || (tileData[exitX][exitY][0] & 0x3f) > 26)
                                && !mapEdge) {
                            if (phase == 0) {
                                counterClockWise++;
                            } else {
                                clockWise++;
                            }

                            if (direction == 0) {
                                if (exitY == blockSizes[blockIndex][3]) {
                                    if (phase % 2 == 0) {
                                        direction = (short) (direction + 1);
                                    } else {
                                        direction = 3;
                                    }
                                    // Mirror of the outside walk: the stored point is diagonally
                                    // inside the corner, for example (x0 + 1, y1 - 1).
                                    if (phase > 1) {
                                        if (exitX == blockSizes[blockIndex][0]) {
                                            tempPath[pathIndex][0] = (short) (exitX + 1);
                                        }
                                        if (exitX == blockSizes[blockIndex][2]) {
                                            tempPath[pathIndex][0] = (short) (exitX - 1);
                                        }
                                        tempPath[pathIndex][1] = (short) (exitY - 1);
                                        pathIndex = (short) (pathIndex + 1);
                                    }
                                } else if (exitY < mapHeight - 1) {
                                    exitY = (short) (exitY + 1);
                                } else {
                                    mapEdge = true;
                                    if (phase == 0) {
                                        counterClockWise = 9999;
                                    } else {
                                        clockWise = 9999;
                                    }
                                }
                            } else if (direction == 1) {
                                if (exitX == blockSizes[blockIndex][2]) {
                                    if (phase % 2 == 0) {
                                        direction = (short) (direction + 1);
                                    } else {
                                        direction = (short) (direction - 1);
                                    }
                                    if (phase > 1) {
                                        if (exitY == blockSizes[blockIndex][1]) {
                                            tempPath[pathIndex][1] = (short) (exitY + 1);
                                        }
                                        if (exitY == blockSizes[blockIndex][3]) {
                                            tempPath[pathIndex][1] = (short) (exitY - 1);
                                        }
                                        tempPath[pathIndex][0] = (short) (exitX - 1);
                                        pathIndex = (short) (pathIndex + 1);
                                    }
                                } else if (exitX < mapWidth - 1) {
                                    exitX = (short) (exitX + 1);
                                } else {
                                    mapEdge = true;
                                    if (phase == 0) {
                                        counterClockWise = 9999;
                                    } else {
                                        clockWise = 9999;
                                    }
                                }
                            } else if (direction == 2) {
                                if (exitY == blockSizes[blockIndex][1]) {
                                    if (phase % 2 == 0) {
                                        direction = (short) (direction + 1);
                                    } else {
                                        direction = (short) (direction - 1);
                                    }
                                    if (phase > 1) {
                                        if (exitX == blockSizes[blockIndex][0]) {
                                            tempPath[pathIndex][0] = (short) (exitX + 1);
                                        }
                                        if (exitX == blockSizes[blockIndex][2]) {
                                            tempPath[pathIndex][0] = (short) (exitX - 1);
                                        }
                                        tempPath[pathIndex][1] = (short) (exitY + 1);
                                        pathIndex = (short) (pathIndex + 1);
                                    }
                                } else if (exitY > 1) {
                                    exitY = (short) (exitY - 1);
                                } else {
                                    mapEdge = true;
                                    if (phase == 0) {
                                        counterClockWise = 9999;
                                    } else {
                                        clockWise = 9999;
                                    }
                                }
                            } else if (direction == 3) {
                                if (exitX == blockSizes[blockIndex][0]) {
                                    if (phase % 2 == 0) {
                                        direction = 0;
                                    } else {
                                        direction = (short) (direction - 1);
                                    }
                                    if (phase > 1) {
                                        if (exitY == blockSizes[blockIndex][1]) {
                                            tempPath[pathIndex][1] = (short) (exitY + 1);
                                        }
                                        if (exitY == blockSizes[blockIndex][3]) {
                                            tempPath[pathIndex][1] = (short) (exitY - 1);
                                        }
                                        tempPath[pathIndex][0] = (short) (exitX + 1);
                                        pathIndex = (short) (pathIndex + 1);
                                    }
                                } else if (exitX > 1) {
                                    exitX = (short) (exitX - 1);
                                } else {
                                    mapEdge = true;
                                    if (phase == 0) {
                                        counterClockWise = 9999;
                                    } else {
                                        clockWise = 9999;
                                    }
                                }
                            }
                        }

                        if (phase == 0) {
                            phase = 1;
                        } else if (phase == 1) {
                            if (counterClockWise > clockWise) {
                                phase = 3;
                            } else {
                                phase = 2;
                            }
                        } else if (phase > 1) {
                            phase = 4;
                        }
                    }

                    // Move the found opening one tile back into the block.
                    if (exitX == blockSizes[blockIndex][0] && exitX > 0) {
                        exitX = (short) (exitX + 1);
                    }
                    if (exitX == blockSizes[blockIndex][2]
                            && exitX < mapWidth - 1) {
                        exitX = (short) (exitX - 1);
                    }
                    if (exitY == blockSizes[blockIndex][1] && exitY > 0) {
                        exitY = (short) (exitY + 1);
                    }
                    if (exitY == blockSizes[blockIndex][3]
                            && exitY < mapHeight - 1) {
                        exitY = (short) (exitY - 1);
                    }

                    tempPath[pathIndex][0] = exitX;
                    tempPath[pathIndex][1] = exitY;
                    pathIndex = (short) (pathIndex + 1);

                    // Jump two tiles out across the edge line. The guards keep the landing tile on
                    // the map; when none matches, current stays put and is recorded again.
                    if (exitX - 1 == blockSizes[blockIndex][0]
                            && exitX > 1) {
                        currentX = (short) (exitX - 2);
                        currentY = exitY;
                    }
                    if (exitX + 1 == blockSizes[blockIndex][2]
                            && exitX < mapWidth - 2) {
                        currentX = (short) (exitX + 2);
                        currentY = exitY;
                    }
                    if (exitY - 1 == blockSizes[blockIndex][1]
                            && exitY > 1) {
                        currentY = (short) (exitY - 2);
                        currentX = exitX;
                    }
                    if (exitY + 1 == blockSizes[blockIndex][3]
                            && exitY < mapHeight - 2) {
                        currentY = (short) (exitY + 2);
                        currentX = exitX;
                    }

                    tempPath[pathIndex][0] = currentX;
                    tempPath[pathIndex][1] = currentY;
                    pathIndex = (short) (pathIndex + 1);
                } else {
                    foundPath = true;
                }
            } else {
                // No block here: step diagonally toward the destination without checking tiles and
                // without recording the step.
                if (currentX < destX) {
                    currentX = (short) (currentX + 1);
                }
                if (currentX > destX) {
                    currentX = (short) (currentX - 1);
                }
                if (currentY < destY) {
                    currentY = (short) (currentY + 1);
                }
                if (currentY > destY) {
                    currentY = (short) (currentY - 1);
                }
            }
        }

        // Append the final position.
        tempPath[pathIndex][0] = currentX;
        tempPath[pathIndex][1] = currentY;
        pathIndex = (short) (pathIndex + 1);

        // At most 24 points go into smoothing. Any later ones, including the final position, are
        // dropped.
        if (pathIndex >= 25) {
            pathIndex = 24;
        }

        // Fewer smoothing passes while the charge is low.
        int optimizationCycles = 2;
        if (chargeLevel < 25) {
            optimizationCycles = 1;
        }
        if (chargeLevel < 15) {
            optimizationCycles = 0;
        }

        for (int optCycle = 0; optCycle < optimizationCycles; optCycle++) {
            for (int i = 0; i < pathIndex - 2; i++) {
                boolean bridgeBlocked = false;
                int distAB = manhattanDistance(tempPath[i][0], tempPath[i][1],
                        tempPath[i + 1][0], tempPath[i + 1][1]);
                int distBC = manhattanDistance(tempPath[i + 1][0], tempPath[i + 1][1],
                        tempPath[i + 2][0], tempPath[i + 2][1]);
                int distAC = manhattanDistance(tempPath[i][0], tempPath[i][1],
                        tempPath[i + 2][0], tempPath[i + 2][1]);

                // Only a middle point that makes a detour is tested for removal.
                if (distAB + distBC > distAC) {
                    int checkX = tempPath[i][0];
                    int checkY = tempPath[i][1];
                    short targetX = tempPath[i + 2][0];
                    short targetY = tempPath[i + 2][1];

                    // Walks diagonally from the first point and stops as soon as x or y matches
                    // the third. For example, from (2,2) toward (5,6) it tests (3,3), (4,4) and
                    // (5,5) but not the straight rest up to (5,6).
                    while (!bridgeBlocked && checkX != targetX && checkY != targetY) {
                        int dirX = 0;
                        int dirY = 0;
                        if (checkX < targetX) {
                            dirX = 1;
                        }
                        if (checkX > targetX) {
                            dirX = -1;
                        }
                        if (checkY < targetY) {
                            dirY = 1;
                        }
                        if (checkY > targetY) {
                            dirY = -1;
                        }

                        // Tile codes below 12, or 40 and above, block the shortcut.
                        if ((tileData[checkX + dirX][checkY + dirY][0] & 0x3f) < 12
                                || (tileData[checkX + dirX][checkY + dirY][0] & 0x3f) >= 40) {
                            bridgeBlocked = true;
                        } else {
                            checkX += dirX;
                            checkY += dirY;
                        }
                    }

                    // Drop the middle point when the direct line is walkable.
                    if (!bridgeBlocked) {
                        // Shift the later entries left to remove entry i + 1.
                        for (int j = i + 1; j < pathIndex - 1; j++) {
                            tempPath[j][0] = tempPath[j + 1][0];
                            tempPath[j][1] = tempPath[j + 1][1];
                        }
                        pathIndex = (short) (pathIndex - 1);
                        // Together with the loop's own increment, scanning resumes two entries on,
                        // so the new triple starting at i is not tested again in this pass.
                        i = i + 1;
                    }
                }
            }
        }

        // No more than 19 points are copied per plane; extra points are cut from the end.
        if (pathIndex >= 20) {
            pathIndex = 19;
        }

        pathLengths[plane] = pathIndex;
        for (int i = 0; i < pathIndex; i++) {
            pathTable[plane][i][0] = tempPath[i][0];
            pathTable[plane][i][1] = tempPath[i][1];
        }
    }

}
