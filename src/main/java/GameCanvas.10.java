import javax.microedition.lcdui.Canvas;

/**
 * All game state is static, so only one level exists at a time.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int[] intTable;
    public static short playerX;
    public static short playerY;
    public static short scroll_x;
    public static short scroll_y;
    public static int tileWidth;
    public static int tileHeight;
    public static int enemyCount;
    public static int enemiesSpawned;
    public static byte[][] dialogFlags;
    public static short[][] itemTable;
    public static short entitiesOnScreen;
    public static short unitDelayStep;
    public static short unitCount;
    public static short minCellCount;
    public static short regionX;
    public static short regionY;
    public static byte levelFlag;
    public static int currentLevel;
    public static short iceSpeed;
    public static short tick;
    public static short mapWidth;
    public static short mapHeight;
    /**
     * Per-tile layers: [0] holds the shape in its low 6 bits, [1] holds the outer effect stamp
     * plus flag 64 for taken tiles, and [2] holds the inner effect stamp.
     */
    public static byte[][][] tileData;
    public static short[][] enemies;
    public static byte[][] colorTable;
    public static short[][] unitData;
    public static short[] sortedIds;
    public static short sortedCount;
    public static short[][] effectData;
    public static short[][] blockSizes;
    public static short effectCount;
    public static short[][][] pathTable;
    public static short[] pathLengths;
    public static boolean bossState;
    public static boolean spawnsDisabled;
    public static byte m_freezeCount;

    /**
     * Creates 64 entries of (127, 127, 0); the first 12 end up as (0, 0, 0).
     */
    public static void initColorTable() {
        colorTable = new byte[64][3];
        for (int i = 0; i < 64; i++) {
            colorTable[i][0] = 127;
            colorTable[i][1] = 127;
            colorTable[i][2] = 0;
        }
        for (int i = 0; i < 12; i++) {
            colorTable[i][0] = 0;
            colorTable[i][1] = 0;
        }
    }

    // Ids 0-99 are units, 100-199 items, 200-299 enemies; anything else is the player.
    public static int getStat(short id) {
        // This is the key that orders sortedIds. The tick-based adjustments divide by iceSpeed in
        // integer arithmetic, so iceSpeed must be non-zero whenever one of them runs. For example,
        // tick 5 and iceSpeed 10 make 8 * tick / iceSpeed = 4. Ids outside 0-299, including
        // negatives, fall through to playerY.
        int speed = 0;
        if (id >= 0 && id < 100) {
            int i = id - 0;
            short type = unitData[i][2];
            if (type == 1 || type == 101) {
                speed = unitData[i][1] - 8 * tick / iceSpeed;
            }
            if (type == 100) {
                speed = unitData[i][1] + 9 * tick / iceSpeed;
            }
        } else if (id >= 100 && id < 200) {
            int i = id - 100;
            speed = itemTable[i][1];
            short type = itemTable[i][2];
            if (type == 100) {
                speed -= 6 * tick / iceSpeed;
            }
            if (type >= 120 && type < 129) {
                speed -= 8 * tick / iceSpeed;
            }
            if (type == 150) {
                speed -= 6 * tick / iceSpeed;
            }
            if (type == 151) {
                speed -= 6 * tick / iceSpeed;
            }
            if (type == 91) {
                speed += 12 * tick / iceSpeed;
            }
            if (type == 170) {
                speed += 4 * tick / iceSpeed;
            }
            if (type == 171) {
                speed -= 8 * tick / iceSpeed;
            }
            if (type == 110) {
                speed += 24 * tick / iceSpeed;
            }
            if (type == 50) {
                speed += 1 * tick / iceSpeed;
            }
            if (type >= 160 && type <= 162) {
                speed -= 6 * tick / iceSpeed;
            }
        } else if (id >= 200 && id < 300) {
            speed = enemies[id - 200][1];
        } else {
            speed = playerY;
        }
        return speed;
    }

    /**
     * Keeps sortedIds in ascending getStat order. A new id goes before the first entry whose stat
     * is equal or larger, so ties land in front. Setting i to sortedCount ends the scan early. The
     * shift starts at the incremented count, so sortedIds needs room for one element past it.
     */
    public static void insertSorted(short id) {
        int stat = getStat(id);
        int pos = 0;
        for (int i = 0; i < sortedCount; i++) {
            if (getStat(sortedIds[i]) < stat) {
                pos = i + 1;
            } else {
                pos = i;
                i = sortedCount;
            }
        }
        sortedCount++;
        for (int i = sortedCount; i > pos; i--) {
            sortedIds[i] = sortedIds[i - 1];
        }
        sortedIds[pos] = id;
    }

    /**
     * Removes only the first occurrence; setting i past sortedCount ends the loop. An absent id
     * leaves the list unchanged.
     */
    public static void removeSorted(short id) {
        for (int i = 0; i < sortedCount; i++) {
            if (sortedIds[i] == id) {
                sortedCount--;
                for (int j = i; j < sortedCount; j++) {
                    sortedIds[j] = sortedIds[j + 1];
                }
                i = sortedCount + 1;
            }
        }
    }

    /**
     * Moves one entry toward its place after its stat changed. It swaps only while strictly out of
     * order and stops at the first neighbour in order, so it assumes the rest of the list is
     * sorted. If the id appears more than once, the last match is moved. An absent id is treated
     * as position 0.
     */
    public static void moveSorted(short id, boolean up) {
        int pos = 0;
        for (int i = 0; i < sortedCount; i++) {
            if (sortedIds[i] == id) {
                pos = i;
            }
        }
        int stat = getStat(id);
        if (up && pos > 0) {
            int i = pos;
            while (i > 0) {
                if (stat < getStat(sortedIds[i - 1])) {
                    short temp = sortedIds[i];
                    sortedIds[i] = sortedIds[i - 1];
                    sortedIds[i - 1] = (short) temp;
                    i--;
                } else {
                    i = 0;
                }
            }
        } else if (!up && pos < sortedCount - 1) {
            int i = pos;
            while (i < sortedCount - 1) {
                if (stat > getStat(sortedIds[i + 1])) {
                    short temp = sortedIds[i];
                    sortedIds[i] = sortedIds[i + 1];
                    sortedIds[i + 1] = (short) temp;
                    i++;
                } else {
                    i = sortedCount - 1;
                }
            }
        }
    }

    // Each tile is split into an 8x8 grid; cells set to false are blocked.
    public static boolean isBlocked(short x, short y) {
        boolean[][] holes = new boolean[8][8];
        boolean blocked = false;
        int cellWidth = tileWidth * 10 / 8;
        int cellHeight = tileHeight * 10 / 8;
        int startX = 0;
        int startY = 0;
        int endX = 0;
        int endY = 0;
        // This is the cell index inside the tile, computed in tenths to keep precision. With
        // tileWidth 16, cellWidth is 20, and x = 37 gives (37 - 32) * 10 / 20 = 2.
        int x1 = (x - (x / tileWidth) * tileWidth) * 10 / cellWidth;
        int y1 = (y - (y / tileHeight) * tileHeight) * 10 / cellHeight;
        int x_offset = (x / tileWidth) * 8;
        int y_offset = (y / tileHeight) * 8;
        // Only the low 6 bits of layer 0 name the shape. x and y must be inside the map, or this
        // index throws.
        int id = tileData[x / tileWidth][y / tileHeight][0] & 0x3F;
        for (int i = 0; i < 8; i++) {
            for (int k = 0; k < 8; k++) {
                holes[i][k] = true;
            }
        }
        if (id == 0) {
            startX = 0;
            startY = 1;
            endX = 8;
            endY = 6;
        }
        if (id == 1) {
            startX = 1;
            startY = 0;
            endX = 5;
            endY = 8;
        }
        if (id == 2) {
            startX = 0;
            startY = 6;
            endX = 8;
            endY = 8;
        }
        if (id == 3) {
            startX = 4;
            startY = 0;
            endX = 7;
            endY = 8;
        }
        if (id == 4) {
            startX = 4;
            startY = 0;
            endX = 8;
            endY = 6;
        }
        if (id == 5) {
            startX = 0;
            startY = 0;
            endX = 5;
            endY = 5;
        }
        if (id == 6) {
            startX = 4;
            startY = 6;
            endX = 8;
            endY = 8;
        }
        if (id == 7) {
            startX = 0;
            startY = 6;
            endX = 4;
            endY = 8;
        }
        if (id == 8) {
            startX = 0;
            startY = 1;
            endX = 7;
            endY = 8;
        }
        if (id == 9) {
            startX = 0;
            startY = 1;
            endX = 8;
            endY = 8;
        }
        if (id == 10) {
            startX = 4;
            startY = 0;
            endX = 7;
            endY = 8;
            holes[0][7] = false;
            holes[1][7] = false;
            holes[2][7] = false;
            holes[0][6] = false;
            holes[1][6] = false;
            holes[2][6] = false;
        }
        if (id == 11) {
            startX = 1;
            startY = 0;
            endX = 5;
            endY = 8;
            holes[5][7] = false;
            holes[6][7] = false;
            holes[7][7] = false;
            holes[5][6] = false;
            holes[6][6] = false;
            holes[7][6] = false;
        }
        if (id == 15) {
            startX = 0;
            startY = 1;
            endX = 2;
            endY = 6;
        }
        if (id == 17) {
            startX = 5;
            startY = 1;
            endX = 8;
            endY = 6;
        }
        if (id == 18) {
            startX = 0;
            startY = 6;
            endX = 2;
            endY = 8;
        }
        if (id == 20) {
            startX = 5;
            startY = 6;
            endX = 5;
            endY = 8;
        }
        if (id == 21) {
            startX = 1;
            startY = 0;
            endX = 5;
            endY = 3;
        }
        if (id == 23) {
            startX = 1;
            startY = 6;
            endX = 5;
            endY = 8;
        }
        if (id == 24) {
            startX = 4;
            startY = 0;
            endX = 7;
            endY = 3;
        }
        if (id == 26) {
            startX = 4;
            startY = 6;
            endX = 7;
            endY = 8;
        }
        if (id == 40) {
            startX = 1;
            startY = 0;
            endX = 8;
            endY = 8;
        }
        if (id == 41) {
            startX = 0;
            startY = 0;
            endX = 8;
            endY = 8;
        }
        if (id == 42) {
            startX = 0;
            startY = 0;
            endX = 7;
            endY = 8;
        }
        if (id == 43 || id == 44) {
            startX = 0;
            startY = 0;
            endX = 8;
            endY = 8;
        }
        if (id == 45) {
            startX = 1;
            startY = 1;
            endX = 8;
            endY = 8;
        }
        if (id == 46) {
            startX = 0;
            startY = 1;
            endX = 8;
            endY = 6;
        }
        if (id == 47) {
            startX = 0;
            startY = 1;
            endX = 7;
            endY = 8;
        }
        if (id == 48) {
            startX = 1;
            startY = 0;
            endX = 8;
            endY = 8;
        }
        if (id == 49) {
            startX = 0;
            startY = 0;
            endX = 7;
            endY = 8;
        }
        if (id == 50) {
            startX = 2;
            startY = 3;
            endX = 8;
            endY = 8;
        }
        if (id == 51) {
            startX = 0;
            startY = 3;
            endX = 6;
            endY = 8;
        }
        if (id == 52) {
            startX = 2;
            startY = 0;
            endX = 8;
            endY = 6;
        }
        if (id == 53) {
            startX = 0;
            startY = 0;
            endX = 6;
            endY = 6;
        }
        // Each shape blocks the half-open rectangle [startX,endX) x [startY,endY). Ids not listed
        // keep 0..0 and leave the tile fully open. The cutouts below run after this fill, so they
        // can reopen cells inside it. Ids 10 and 11 block extra cells beforehand, outside their
        // rectangle.
        for (int i = startX; i < endX; i++) {
            for (int k = startY; k < endY; k++) {
                holes[i][k] = false;
            }
        }
        if (id == 8) {
            holes[0][6] = true;
            holes[1][6] = true;
            holes[2][6] = true;
            holes[3][6] = true;
            holes[0][7] = true;
            holes[1][7] = true;
            holes[2][7] = true;
            holes[3][7] = true;
        }
        if (id == 9) {
            holes[5][6] = true;
            holes[6][6] = true;
            holes[7][6] = true;
            holes[5][7] = true;
            holes[6][7] = true;
            holes[7][7] = true;
        }
        if (id == 50) {
            holes[2][3] = true;
        }
        if (id == 51) {
            holes[6][3] = true;
        }
        if (id == 52) {
            holes[2][6] = true;
        }
        if (id == 53) {
            holes[6][6] = true;
        }
        if (!holes[x1][y1]) {
            blocked = true;
        }
        // Outside boss state, a fixed window of cells tied to scroll_x and scroll_y is blocked
        // whatever the tile. It is compared in whole-map cell units (tile index * 8 + cell), and
        // all bounds are exclusive.
        if (!bossState && x_offset + x1 > scroll_x * 8 && x_offset + x1 < scroll_x * 8 + 10 && y_offset + y1 > scroll_y * 8 + 2 && y_offset + y1 < scroll_y * 8 + 15) {
            blocked = true;
        }
        return blocked;
    }

    public static void addEffect(int tx, int ty, int tx1, int ty1, int kind) {
        blockSizes[effectCount][0] = (short) tx;
        blockSizes[effectCount][1] = (short) ty;
        blockSizes[effectCount][2] = (short) tx1;
        blockSizes[effectCount][3] = (short) ty1;
        blockSizes[effectCount][4] = (short) kind;
        effectCount++;
        // The outer ring assigns layer 1 outright, which wipes any earlier 64 flag on those tiles.
        // The kind 0 pass below runs afterwards, so its flag survives. The stamp is effectCount
        // after the increment, so record k is stamped as k+1. Since blockSizes has 50 rows, the
        // stamp stays within 1-50 and never sets the 64 bit by itself.
        for (int i = tx - 1; i <= tx1 + 1; i++) {
            if (ty > 0 && i >= 0 && i < mapWidth) {
                tileData[i][ty - 1][1] = (byte) effectCount;
            }
            if (ty1 < mapHeight - 1 && i >= 0 && i < mapWidth) {
                tileData[i][ty1 + 1][1] = (byte) effectCount;
            }
        }
        for (int i = ty - 1; i <= ty1 + 1; i++) {
            if (tx > 0 && i >= 0 && i < mapHeight) {
                tileData[tx - 1][i][1] = (byte) effectCount;
            }
            if (tx1 < mapWidth - 1 && i >= 0 && i < mapHeight) {
                tileData[tx1 + 1][i][1] = (byte) effectCount;
            }
        }
        // The inner ring is written without bounds checks, so the rectangle must lie inside the
        // map. A rectangle narrower than three tiles writes only part of the ring, or none of it.
        for (int i = tx + 1; i <= tx1 - 1; i++) {
            tileData[i][ty + 1][2] = (byte) effectCount;
            tileData[i][ty1 - 1][2] = (byte) effectCount;
        }
        for (int i = ty + 1; i <= ty1 - 1; i++) {
            tileData[tx + 1][i][2] = (byte) effectCount;
            tileData[tx1 - 1][i][2] = (byte) effectCount;
        }
        if (kind == 0) {
            for (int k = tx - 1; k <= tx1 + 1; k++) {
                for (int l = ty - 1; l <= ty1 + 1; l++) {
                    if (k >= 0 && l >= 0 && l < mapHeight && k < mapWidth) {
                        tileData[k][l][1] = (byte) (tileData[k][l][1] | 64);
                    }
                }
            }
        }
    }

    /**
     * Each of the three type groups gets n / 3 spawns, so n = 10 yields 3 per group and the
     * remainder is dropped. An unsuitable tile repeats the attempt via i--, so each loop ends only
     * once enough untaken tiles with shape 27-39 are drawn. A map without such tiles never
     * finishes. A negative findSpawnSlot result still uses up an attempt.
     */
    public static void spawnMonsters(int n) {
        int x;
        int y;
        int type;
        for (int i = 0; i < n / 3; i++) {
            x = GameMidlet.randomBelow(mapWidth);
            y = GameMidlet.randomBelow(mapHeight);
            type = GameMidlet.randomBelow(2) + 150;
            if ((tileData[x][y][1] & 64) == 0 && (tileData[x][y][0] & 63) >= 27 && (tileData[x][y][0] & 63) < 40) {
                int freeSlot = findSpawnSlot(type, x * tileWidth, y * tileHeight, true);
                if (freeSlot >= 0) {
                    // Flag 64 marks the tile as taken, so later draws in every group skip it.
                    // Adding 100 to the slot puts the id in getStat's item range.
                    tileData[x][y][1] = (byte) (tileData[x][y][1] | 64);
                    insertSorted((short) (freeSlot + 100));
                }
            } else {
                i--;
            }
        }
        for (int i = 0; i < n / 3; i++) {
            x = GameMidlet.randomBelow(mapWidth);
            y = GameMidlet.randomBelow(mapHeight);
            type = GameMidlet.randomBelow(3) + 160;
            if ((tileData[x][y][1] & 64) == 0 && (tileData[x][y][0] & 63) >= 27 && (tileData[x][y][0] & 63) < 40) {
                int freeSlot = findSpawnSlot(type, x * tileWidth, y * tileHeight, true);
                if (freeSlot >= 0) {
                    tileData[x][y][1] = (byte) (tileData[x][y][1] | 64);
                    insertSorted((short) (freeSlot + 100));
                }
            } else {
                i--;
            }
        }
        for (int i = 0; i < n / 3; i++) {
            x = GameMidlet.randomBelow(mapWidth);
            y = GameMidlet.randomBelow(mapHeight);
            type = GameMidlet.randomBelow(2) + 170;
            if ((tileData[x][y][1] & 64) == 0 && (tileData[x][y][0] & 63) >= 27 && (tileData[x][y][0] & 63) < 40) {
                int freeSlot = findSpawnSlot(type, x * tileWidth, y * tileHeight, true);
                if (freeSlot >= 0) {
                    tileData[x][y][1] = (byte) (tileData[x][y][1] | 64);
                    insertSorted((short) (freeSlot + 100));
                }
            } else {
                i--;
            }
        }
    }

    public static void fixTileEdges() {
        for (int v = 0; v < mapHeight; v++) {
            for (int u = 1; u < mapWidth - 1; u++) {
                // Shape 28 must have 29 to its right, and 35 must have 36. A broken pair is reset
                // to 27 on whichever side is unmatched. The last column is never compared as the
                // right-hand tile. Writing 27 replaces the whole byte, clearing any upper bits.
                if ((tileData[u - 1][v][0] & 63) == 28 && (tileData[u][v][0] & 63) != 29 || (tileData[u - 1][v][0] & 63) == 35 && (tileData[u][v][0] & 63) != 36) {
                    tileData[u - 1][v][0] = 27;
                }
                if ((tileData[u - 1][v][0] & 63) != 28 && (tileData[u][v][0] & 63) == 29 || (tileData[u - 1][v][0] & 63) != 35 && (tileData[u][v][0] & 63) == 36) {
                    tileData[u][v][0] = 27;
                }
            }
        }
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                // A border tile whose shape opens past the map edge becomes 62. Corner shapes
                // become a straight shape (0-3) away from the map corners and 62 at them.
                if (y == 0 && ((tileData[x][y][0] & 63) == 0 || (tileData[x][y][0] & 63) == 2)) {
                    tileData[x][y][0] = 62;
                }
                if (y == mapHeight - 1 && ((tileData[x][y][0] & 63) == 0 || (tileData[x][y][0] & 63) == 2)) {
                    tileData[x][y][0] = 62;
                }
                if (x == 0 && ((tileData[x][y][0] & 63) == 1 || (tileData[x][y][0] & 63) == 3)) {
                    tileData[x][y][0] = 62;
                }
                if (x == mapWidth - 1 && ((tileData[x][y][0] & 63) == 1 || (tileData[x][y][0] & 63) == 3)) {
                    tileData[x][y][0] = 62;
                }
                if (y == 0 && ((tileData[x][y][0] & 63) == 6 || (tileData[x][y][0] & 63) == 8)) {
                    if (x > 0 && x < mapWidth - 1) {
                        tileData[x][y][0] = 3;
                    } else {
                        tileData[x][y][0] = 62;
                    }
                }
                if (y == 0 && ((tileData[x][y][0] & 63) == 7 || (tileData[x][y][0] & 63) == 9)) {
                    if (x > 0 && x < mapWidth - 1) {
                        tileData[x][y][0] = 1;
                    } else {
                        tileData[x][y][0] = 62;
                    }
                }
                if (y == mapHeight - 1 && ((tileData[x][y][0] & 63) == 4 || (tileData[x][y][0] & 63) == 10)) {
                    if (x > 0 && x < mapWidth - 1) {
                        tileData[x][y][0] = 3;
                    } else {
                        tileData[x][y][0] = 62;
                    }
                }
                if (y == mapHeight - 1 && ((tileData[x][y][0] & 63) == 5 || (tileData[x][y][0] & 63) == 11)) {
                    if (x > 0 && x < mapWidth - 1) {
                        tileData[x][y][0] = 1;
                    } else {
                        tileData[x][y][0] = 62;
                    }
                }
                if (x == 0 && ((tileData[x][y][0] & 63) == 4 || (tileData[x][y][0] & 63) == 9)) {
                    if (y > 0 && y < mapHeight - 1) {
                        tileData[x][y][0] = 0;
                    } else {
                        tileData[x][y][0] = 62;
                    }
                }
                if (x == 0 && ((tileData[x][y][0] & 63) == 11 || (tileData[x][y][0] & 63) == 6)) {
                    if (y > 0 && y < mapHeight - 1) {
                        tileData[x][y][0] = 2;
                    } else {
                        tileData[x][y][0] = 62;
                    }
                }
                if (x == mapWidth - 1 && ((tileData[x][y][0] & 63) == 5 || (tileData[x][y][0] & 63) == 8)) {
                    if (y > 0 && y < mapHeight - 1) {
                        tileData[x][y][0] = 0;
                    } else {
                        tileData[x][y][0] = 62;
                    }
                }
                if (x == mapWidth - 1 && ((tileData[x][y][0] & 63) == 10 || (tileData[x][y][0] & 63) == 7)) {
                    if (y > 0 && y < mapHeight - 1) {
                        tileData[x][y][0] = 2;
                    } else {
                        tileData[x][y][0] = 62;
                    }
                }
                // Only border tiles reach the replacement below. This test reads the full byte
                // rather than the masked shape, so a tile with upper bits set is left alone.
                if (y != 0 && y != mapHeight - 1 && x != 0 && x != mapWidth - 1 || tileData[x][y][0] < 12 || tileData[x][y][0] > 26) {
                    continue;
                }
                tileData[x][y][0] = 62;
            }
        }
    }

    /**
     * Recreates the per-level arrays, but sortedCount and effectCount are not reset here.
     * tileData, mapWidth and mapHeight must be valid before fixTileEdges and the spawning steps
     * read them.
     */
    public static void loadLevel() {
        enemies = new short[20][6];
        unitData = new short[30][18];
        sortedIds = new short[200];
        effectData = new short[200][2];
        blockSizes = new short[50][5];
        pathTable = new short[30][20][2];
        pathLengths = new short[30];
        dialogFlags = new byte[6][7];
        itemTable = new short[100][5];
        markBlocked(currentLevel);
        fixTileEdges();
        if (!spawnsDisabled) {
            // The spawn budget scales with map area and treats m_freezeCount as a percentage. A
            // 40x30 map gives 1200 / 20 + 2 = 62, and m_freezeCount 50 makes that 31, which is 10
            // per group.
            spawnMonsters(((mapWidth * mapHeight) / 20 + 2) * m_freezeCount / 100);
        }
        trySpawnRandomUnit();
        clearTileFlags();
        if (!bossState) {
            addRandomBlots(regionX, regionY, playerX, playerY, 10);
        }
        for (int i = 0; i < unitCount; i++) {
            if (i < entitiesOnScreen) {
                unitData[i][15] = 9;
            } else {
                unitData[i][15] = 8;
                // Units past the first entitiesOnScreen start in state 8, staggered by twice
                // unitDelayStep each. With a step of 5, the unit where i - entitiesOnScreen = 2
                // gets 20.
                unitData[i][13] = (short) (unitDelayStep * 2 * (i - entitiesOnScreen));
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            int x = GameMidlet.randomBelow(mapWidth);
            int y = GameMidlet.randomBelow(mapHeight);
            // This redraws until the tile has shape 27-39 and isInBounds accepts it. If no such
            // tile exists, it never ends.
            while ((tileData[x][y][0] & 63) < 27 || (tileData[x][y][0] & 63) > 39 || !isInBounds(i, x, y)) {
                x = GameMidlet.randomBelow(mapWidth);
                y = GameMidlet.randomBelow(mapHeight);
            }
            spawnUnit(x, y, i + minCellCount);
            // getStat treats this id as a unit and indexes unitData, which has 30 rows, so
            // minCellCount + enemyCount must not exceed 30.
            insertSorted((short) (i + minCellCount + 0));
            setDestinationUnit(i + minCellCount);
            enemiesSpawned++;
        }
        markLevel(levelFlag);
        markBlockedCells();
        initColorTable();
        drawMapObjects();
        if (!spawnsDisabled) {
            markWallFlags(true);
        }
    }

}
