import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's LCDUI {@link Canvas}.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static int screenWidth = 0;
    static int screenHeight = 0;

    public static int[] levelIds;

    /** Start value of {@link #timer}. */
    public static short defaultSpeed = 6000;
    /** Current game timer. */
    public static short timer = defaultSpeed;

    /** Player's x position. */
    public static short playerX;
    /** Player's y position. */
    public static short playerY2;

    /** Width of one map tile in pixels. */
    public static int tileWidth;
    /** Height of one map tile in pixels. */
    public static int tileHeight;
    /** Index into {@link #enemies} of the unit currently acted on. */
    public static short activeBallIndex;
    public static boolean attacking;
    public static short shotPower;
    public static short bonusPoints;
    public static short bonusGold;

    /** 64-entry direction table: sin and -cos, scaled by 1000. */
    public static short[][] offsetTable;

    public static short fontMetrics;
    public static short hpLevel;
    public static short levelCritMultiplier;
    public static short levelDropRate;
    public static short footerX;
    public static short footerY;

    public static short charge;
    public static short lives;
    public static short ammoTick;

    public static int currentScore;

    public static short powerPct;
    public static short comboA;
    public static short comboB;

    public static short kills;

    public static short chaseX;
    public static short chaseY;
    public static int messageId;

    public static short currentCount;
    public static short sceneHeight;

    /** Selects which value the bottom panel shows. */
    public static byte mode;
    public static byte currentWeaponAlt;

    public static short[][] blockGrid;
    public static short alertLevel;

    /** Set when any unit is within range in {@link #updateUnits()}. */
    public static boolean anyUnitHit;
    public static boolean autoFill;

    /** Divisor of the pixel scale factor {@code frameTick / scaleDivisor}. */
    public static short scaleDivisor;
    /** Numerator of the pixel scale factor {@code frameTick / scaleDivisor}. */
    public static short frameTick;

    /** Map size in tiles. */
    public static short mapWidth;
    public static short mapHeight;
    /**
     * Tile data, [x][y][byte]; the low six bits of byte 0 hold the tile type.
     */
    public static byte[][][] tileData;

    /**
     * Unit buffer, [index][x, y, value, state, min value, max value].
     */
    public static short[][] enemies;

    /** How many entries in {@link #enemies} are in use. */
    public static short enemyCount2;

    /** Path points, [index][x, y]. */
    public static short[][] effectData;
    /** Live entries in {@link #effectData}. */
    public static short effectCount2;

    /** Scratch buffer used to peel individual decimal digits for the HUD draw. */
    public static byte[] digits;
    public static short arrowAreaHeight;

    /** Spawns effects at the centre of tiles of certain types. */
    public static void drawMapObjects() {
        // Only the low six bits of byte 0 select the type. The two type sets below are disjoint,
        // so one tile gets at most one cluster.
        for ( int col = 0; col < mapWidth; col++ ) {
            for ( int row = 0; row < mapHeight; row++ ) {
                // these tile types always get a cluster of 3..5
                if (((tileData[col][row][0] & 0x3F) == 40)
                    || ((tileData[col][row][0] & 0x3F) == 42)
                    || ((tileData[col][row][0] & 0x3F) == 45)
                    || ((tileData[col][row][0] & 0x3F) == 47)) {
                    raiseTerrainArea(3 + Engine.randomBelow( 3 ),
                        (short) (col * tileWidth + tileWidth / 2),
                        (short) (row * tileHeight + tileHeight / 2),
                        (short) 15, (short) 45 );
                }
                // these tile types occasionally get a cluster of 2..3
                if (((tileData[col][row][0] & 0x3F) == 41) || ((tileData[col][row][0] & 0x3F) == 46)
                    || ((tileData[col][row][0] & 0x3F) == 48) || ((tileData[col][row][0] & 0x3F) == 49)) {
                    if (Engine.randomBelow( 5 ) == 0) {
                        raiseTerrainArea(2 + Engine.randomBelow( 2 ),
                            (short) (col * tileWidth + tileWidth / 2),
                            (short) (row * tileHeight + tileHeight / 2),
                            (short) 10, (short) 30 );
                    }
                }
            }
        }
    }

    /** Builds the 64-entry direction table (sin/-cos * 1000). */
    public static void initSinCosTable() {
        // Entry i points 5.625 * i degrees clockwise from straight up in screen axes, where y
        // grows downward: 0 is up, 16 right, 32 down and 48 left. Entry 8 is 45 degrees, 707 on
        // each axis. Values are 1000 times the unit vector, so divide by 1000 after multiplying by
        // a length.
        offsetTable = new short[64][2];

        offsetTable[0][0] = 0;
        offsetTable[0][1] = -1000;
        offsetTable[1][0] = 98;
        offsetTable[1][1] = -995;
        offsetTable[2][0] = 195;
        offsetTable[2][1] = -980;
        offsetTable[3][0] = 290;
        offsetTable[3][1] = -957;
        offsetTable[4][0] = 383;
        offsetTable[4][1] = -923;
        offsetTable[5][0] = 471;
        offsetTable[5][1] = -882;
        offsetTable[6][0] = 556;
        offsetTable[6][1] = -831;
        offsetTable[7][0] = 634;
        offsetTable[7][1] = -773;
        offsetTable[8][0] = 707;
        offsetTable[8][1] = -707;
        offsetTable[9][0] = 773;
        offsetTable[9][1] = -634;
        offsetTable[10][0] = 831;
        offsetTable[10][1] = -556;
        offsetTable[11][0] = 882;
        offsetTable[11][1] = -471;
        offsetTable[12][0] = 923;
        offsetTable[12][1] = -383;
        offsetTable[13][0] = 957;
        offsetTable[13][1] = -290;
        offsetTable[14][0] = 980;
        offsetTable[14][1] = -195;
        offsetTable[15][0] = 995;
        offsetTable[15][1] = -98;
        offsetTable[16][0] = 1000;
        offsetTable[16][1] = 0;
        offsetTable[17][0] = 995;
        offsetTable[17][1] = 98;
        offsetTable[18][0] = 980;
        offsetTable[18][1] = 195;
        offsetTable[19][0] = 957;
        offsetTable[19][1] = 290;
        offsetTable[20][0] = 923;
        offsetTable[20][1] = 383;
        offsetTable[21][0] = 882;
        offsetTable[21][1] = 471;
        offsetTable[22][0] = 831;
        offsetTable[22][1] = 556;
        offsetTable[23][0] = 773;
        offsetTable[23][1] = 634;
        offsetTable[24][0] = 707;
        offsetTable[24][1] = 707;
        offsetTable[25][0] = 634;
        offsetTable[25][1] = 773;
        offsetTable[26][0] = 556;
        offsetTable[26][1] = 831;
        offsetTable[27][0] = 471;
        offsetTable[27][1] = 882;
        offsetTable[28][0] = 383;
        offsetTable[28][1] = 923;
        offsetTable[29][0] = 290;
        offsetTable[29][1] = 957;
        offsetTable[30][0] = 195;
        offsetTable[30][1] = 980;
        offsetTable[31][0] = 98;
        offsetTable[31][1] = 995;
        offsetTable[32][0] = 0;
        offsetTable[32][1] = 1000;
        offsetTable[33][0] = -98;
        offsetTable[33][1] = 995;
        offsetTable[34][0] = -195;
        offsetTable[34][1] = 980;
        offsetTable[35][0] = -290;
        offsetTable[35][1] = 957;
        offsetTable[36][0] = -383;
        offsetTable[36][1] = 923;
        offsetTable[37][0] = -471;
        offsetTable[37][1] = 882;
        offsetTable[38][0] = -556;
        offsetTable[38][1] = 831;
        offsetTable[39][0] = -634;
        offsetTable[39][1] = 773;
        offsetTable[40][0] = -707;
        offsetTable[40][1] = 707;
        offsetTable[41][0] = -773;
        offsetTable[41][1] = 634;
        offsetTable[42][0] = -831;
        offsetTable[42][1] = 556;
        offsetTable[43][0] = -882;
        offsetTable[43][1] = 471;
        offsetTable[44][0] = -923;
        offsetTable[44][1] = 383;
        offsetTable[45][0] = -957;
        offsetTable[45][1] = 290;
        offsetTable[46][0] = -980;
        offsetTable[46][1] = 195;
        offsetTable[47][0] = -995;
        offsetTable[47][1] = 98;
        offsetTable[48][0] = -1000;
        offsetTable[48][1] = 0;
        offsetTable[49][0] = -995;
        offsetTable[49][1] = -98;
        offsetTable[50][0] = -980;
        offsetTable[50][1] = -195;
        offsetTable[51][0] = -957;
        offsetTable[51][1] = -290;
        offsetTable[52][0] = -923;
        offsetTable[52][1] = -383;
        offsetTable[53][0] = -882;
        offsetTable[53][1] = -471;
        offsetTable[54][0] = -831;
        offsetTable[54][1] = -556;
        offsetTable[55][0] = -773;
        offsetTable[55][1] = -634;
        offsetTable[56][0] = -707;
        offsetTable[56][1] = -707;
        offsetTable[57][0] = -634;
        offsetTable[57][1] = -773;
        offsetTable[58][0] = -556;
        offsetTable[58][1] = -831;
        offsetTable[59][0] = -471;
        offsetTable[59][1] = -882;
        offsetTable[60][0] = -383;
        offsetTable[60][1] = -923;
        offsetTable[61][0] = -290;
        offsetTable[61][1] = -957;
        offsetTable[62][0] = -195;
        offsetTable[62][1] = -980;
        offsetTable[63][0] = -98;
        offsetTable[63][1] = -995;
    }

    /** Adds one unit at tile (col,row), at most 19 and at most {@link #footerY}. */
    public static void spawnUnit(int col, int row) {
        if (enemyCount2 >= 19 || enemyCount2 >= footerY) return;

        // flag the tile and mark every tile within 3 tiles of it
        tileData[col][row][1] = (byte) (tileData[col][row][1] | 0x40);
        // Setting 0x40 in byte 2 over this 7x7 block keeps trySpawnRandomUnit from placing another
        // unit within 3 tiles. Only the neighbours are bounds-checked, so col and row themselves
        // must lie on the map.
        for (int nearCol = col - 3; nearCol <= col + 3; nearCol++) {
            for (int nearRow = row - 3; nearRow <= row + 3; nearRow++) {
                if (nearCol >= 0 && nearCol < mapWidth && nearRow >= 0 && nearRow < mapHeight) {
                    tileData[nearCol][nearRow][2] = (byte) (tileData[nearCol][nearRow][2] | 0x40);
                }
            }
        }

        // the unit is centred on the tile
        int x = col * tileWidth + (tileWidth / 2 - Engine.spriteData[284] / 2);
        // Throughout this class spriteData[id * 10 + 4] and [id * 10 + 5] serve as the width and
        // height of sprite id, here sprite 28.
        int y = row * tileHeight + (tileHeight / 2 - Engine.spriteData[285] / 2);
        enemies[enemyCount2][0] = (short) x;
        enemies[enemyCount2][1] = (short) y;
        // Column 2 starts at hpLevel * 100. Columns 4 and 5 become the floor and ceiling that
        // updateUnits clamps it to. Column 3 is not set here, so a reused row keeps its old state.
        enemies[enemyCount2][2] = (short) (hpLevel * 100);
        enemies[enemyCount2][4] = (short) (levelCritMultiplier * 100);
        enemies[enemyCount2][5] = (short) (levelDropRate * 100);
        // insertSorted receives the index plus 200, not the bare index.
        insertSorted( (short) (enemyCount2 + 200) );
        enemyCount2++;
    }

    /** Tries 400 random tiles and spawns a unit on each usable one until the unit limit is reached. */
    public static void trySpawnRandomUnit() {
        // A fixed 400 tries bounds the work, so a crowded map may end with fewer units than the
        // limit.
        for (int attempt = 0; attempt < 400; attempt++) {
            if (enemyCount2 >= 19 || enemyCount2 >= footerY) break;
            // The + 1 keeps row and column 0 out. The map must be more than 2 tiles wide and high.
            int col = Engine.randomBelow( mapWidth - 2 ) + 1;
            int row = Engine.randomBelow( mapHeight - 2 ) + 1;
            // only tile types 27..39, not flagged and not near another unit
            if ( (tileData[col][row][1] & 0x40) == 0 && (tileData[col][row][2] & 0x40) == 0
                && (tileData[col][row][0] & 0x3F) >= 0x1b && (tileData[col][row][0] & 0x3F) < 0x28) {
                // Types 27..39 stop just below the types 40..49 that drawMapObjects handles, so
                // unit tiles and cluster tiles never coincide.
                spawnUnit(col, row);
            }
        }
    }

    /** Per-frame unit update: value regeneration, range checks against the player and drain of the active unit. */
    public static void updateUnits() {
        // Both sides of the range test are squared, so no square root is needed. Integer division
        // runs left to right: with frameTick 3 and scaleDivisor 2, 16*3/2 = 24 and range = 576, a
        // 24-pixel radius.
        int range = 16 * frameTick / scaleDivisor * (16 * frameTick / scaleDivisor);
        int halfWidth = Engine.spriteData[284] / 2;
        int halfHeight = Engine.spriteData[285] / 2;
        // player centre
        int centerX = playerX + Engine.spriteData[154] / 2;
        int centerY = playerY2 + Engine.spriteData[155] / 2;
        anyUnitHit = false;

        // All 20 rows are visited whatever enemyCount2 is, so the buffer needs at least 20 rows
        // and unused rows are updated too.
        for (int idx = 0; idx < 20; idx++) {
            int dist = (centerX - (enemies[idx][0] + halfWidth)) * (centerX - (enemies[idx][0] + halfWidth))
                + (centerY - (enemies[idx][1] + halfHeight)) * (centerY - (enemies[idx][1] + halfHeight));

            // Regeneration pauses while attacking unless bonusPoints is above 2. The += narrows
            // back to short without a check.
            if (bonusPoints > 2 || !attacking) {
                enemies[idx][2] += footerX;
            }
            // Only the ceiling in column 5 is enforced here. The floor in column 4 is applied to
            // the active unit alone, after the drain.
            if (enemies[idx][2] > enemies[idx][5]) {
                enemies[idx][2] = enemies[idx][5];
            }

            // states 0/1: 1 while the player is in range
            if (enemies[idx][3] == 0 || enemies[idx][3] == 1) {
                if (dist <= range) {
                    enemies[idx][3] = 1;
                    anyUnitHit = true;
                } else {
                    enemies[idx][3] = 0;
                }
            }
            // states 2/3: 3 while the player is in range, unless it is the active unit
            if (enemies[idx][3] == 2 || enemies[idx][3] == 3) {
                // The active unit is always put in state 2, so the unit being drained never counts
                // as a hit.
                if (dist <= range && activeBallIndex != idx) {
                    enemies[idx][3] = 3;
                    anyUnitHit = true;
                } else {
                    enemies[idx][3] = 2;
                }
            }
        }

        // The drain is shotPower / 25 per frame: shotPower 100 takes 4, and anything below 25
        // takes nothing.
        if (attacking) {
            enemies[activeBallIndex][2] -= shotPower / 25;
            if (enemies[activeBallIndex][2] < enemies[activeBallIndex][4]) {
                enemies[activeBallIndex][2] = enemies[activeBallIndex][4];
            }
        }
    }

    /** Pulls the path points toward the straight line from the active unit to the path's last point. */
    public static void smoothPath(short weight) {
        // effectCount2 must be at least 1 for the end point read below. With one point the loop
        // does nothing.
        short baseX = enemies[activeBallIndex][0];
        short baseY = enemies[activeBallIndex][1];
        // The line starts 7 and 1 scaled pixels from the unit's top-left corner.
        int cursorX = baseX + 7 * frameTick / scaleDivisor;
        int cursorY = baseY + 1 * frameTick / scaleDivisor;
        short endX = effectData[effectCount2 - 1][0];
        short endY = effectData[effectCount2 - 1][1];
        int dx = endX - cursorX;
        int dy = endY - cursorY;

        // The last point is the fixed anchor and is never moved.
        for (int k = 0; k < effectCount2 - 1; k++) {
            // Point k is blended toward the spot (k + 1) / effectCount2 along the line, in the
            // ratio 50 to weight. With weight 50 it moves halfway, and with weight 0 it stays. A
            // weight of -50 would divide by zero.
            int px = effectData[k][0] * 50 + (cursorX + dx * (k + 1) / effectCount2) * weight;
            int py = effectData[k][1] * 50 + (cursorY + dy * (k + 1) / effectCount2) * weight;
            int nx = px / (50 + weight);
            int ny = py / (50 + weight);
            effectData[k][0] = (short) nx;
            effectData[k][1] = (short) ny;
        }
    }

    /** Halves the path by keeping every second point. */
    public static void trimPath() {
        int remaining = effectCount2;
        int i;
        // Keeps points 2, 4, 6 and so on. Copying in place works because the source (i + 1) * 2 is
        // always ahead of i. Example: 7 points leave 3 (old 2, 4, 6), so point 0 is always dropped
        // and the end point survives only when the count is odd.
        for (i = 0; i < (effectCount2 - 1) / 2; i++) {
            effectData[i][0] = effectData[ (i + 1) * 2][0];
            effectData[i][1] = effectData[ (i + 1) * 2][1];
            remaining--;
        }
        effectCount2 = (short) i;
    }

    /** Paints the top HUD strip: timer, score digits, three slot icons and the charge gauge. */
    public static void drawHud(Graphics graphics, boolean showTimer, boolean showScore, boolean showAmmo, short baseY) {
        // barWidth is the screen width left over after the fixed-width pieces. Half of it goes
        // before the six digits and half after.
        short barWidth = (short) (screenWidth - Engine.spriteData[844] - Engine.spriteData[904] * 6 - 30 * frameTick / scaleDivisor
            - Engine.spriteData[894] - Engine.spriteData[874]);
        short startX = (short) (Engine.spriteData[844] + barWidth / 2);
        short offsetX = (short) (Engine.spriteData[904] * 6 + barWidth / 2);

        Engine.drawSprite(graphics, 0, baseY, 74, 0);
        Engine.drawSprite(graphics, startX + offsetX + 28 * frameTick / scaleDivisor, baseY, 76, 0);
        Engine.drawSprite(graphics, startX + offsetX, baseY, 75, 0);

        if (showTimer) {
            drawTimer(graphics, 0 + 2 * frameTick / scaleDivisor, baseY + 2 * frameTick / scaleDivisor);
        }

        if (showScore) {
            drawDigits(graphics, startX, baseY, currentScore);
        }

        if (showAmmo) {
            short slotX = (short) (startX + offsetX + 1 * frameTick / scaleDivisor);
            for (short slot = 0; slot < 3; slot++) {
                short slotState = 0;
                // Slot s stands for life 3 - s. It shows frame 0 while lives is higher and a frame
                // from ammoTick while lives equals it; below that it is hidden. Example: ammoTick
                // 500 gives frame 4, and ammoTick 0 gives 8, which is not drawn.
                if (lives == 3 - slot) {
                    slotState = (short) ((1000 - ammoTick) / 125);
                }
                if (lives < 3 - slot) {
                    slotState = 8;
                }
                if (slotState < 8 && slot != 1) {
                    Engine.drawSprite(graphics, slotX, 2 * frameTick / scaleDivisor + baseY, 88, slotState);
                }
                // the middle slot sits lower
                if (slotState < 8 && slot == 1) {
                    Engine.drawSprite(graphics, slotX, 8 * frameTick / scaleDivisor + baseY, 88, slotState);
                }
                slotX += Engine.spriteData[884] - 5 * frameTick / scaleDivisor;
            }

            // gauge: the filled frame is clipped to the charge level
            short bulletX = (short) (startX + offsetX + 2 * frameTick / scaleDivisor + 30 * frameTick / scaleDivisor);
            Engine.drawSprite(graphics, bulletX, baseY, 89, 1);
            // Multiplying before dividing keeps precision: 40 inner pixels at charge 250 give 10.
            short gaugeHeight = (short) ((Engine.spriteData[895] - 6 * frameTick / scaleDivisor) * charge / 1000);
            // clipRect intersects with the current clip, so frame 0 shows only above the charge
            // level. At charge 1000 the clip height is 0 and only frame 1 remains.
            graphics.clipRect(bulletX, baseY, screenWidth,
                Engine.spriteData[895] - gaugeHeight - 6 * frameTick / scaleDivisor);
            Engine.drawSprite(graphics, bulletX, baseY, 89, 0);
            // This resets to the full screen rather than restoring, so any clip the caller set is
            // gone afterwards.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            Engine.drawSprite(graphics, (short) (bulletX + Engine.spriteData[894]), baseY, 87, bonusGold);
        }
    }

    /** Paints the timer dial; its hand blinks once the timer is below 50. */
    public static void drawTimer(Graphics graphics, int x, int y) {
        Engine.drawSprite(graphics, x, y, 84, 0);

        // blink rises toward 11 as the timer runs down. With defaultSpeed 6000, timer 3000 gives 5
        // and timer 0 gives 11. A full timer gives -1, which is clamped to 0.
        short blink = (short) (11 - timer * 12 / defaultSpeed);
        if (blink < 0) {
            blink = 0;
        }
        if (blink > 11) {
            blink = 11;
        }

        // Below 50 the hand shows for two ticks and hides for two. At 0 or below it is never
        // drawn.
        if (timer > 0 && ((timer < 50 && (timer / 2) % 2 == 0) || timer >= 50)) {
            Engine.drawSprite(graphics, x, y, 85, blink);
        }
    }

    /** Draws a 6-digit number by peeling decimal digits into {@link #digits} and stamping font sprite frames. */
    public static void drawDigits(Graphics graphics, int x, int y, int value) {
        // peel the decimal digits, least significant first
        int rest = value;
        // Only the lowest six digits are drawn, with leading zeros: 1234567 shows as 234567 and 42
        // as 000042. digits must hold at least 6 entries.
        for (int d = 0; d < 6; d++) {
            digits[d] = (byte) (rest % 10);
            rest /= 10;
        }
        // render most significant first
        for (int d = 0; d < 6; d++) {
            Engine.drawSprite(graphics, x, 1 * frameTick / scaleDivisor + y, 90, digits[5 - d]);
            x += Engine.spriteData[904];
        }
    }

    /** Paints the bottom panel strip: frame icons, the three slots and the value selected by {@link #mode}. */
    public static void drawUnitPanel(Graphics graphics, boolean showBars, boolean showIcons, boolean showStats, short baseY) {
        short panelY = (short) (screenHeight - 14 * frameTick / scaleDivisor - 2 * frameTick / scaleDivisor + baseY);

        if (showIcons) {
            Engine.drawSprite(graphics, -6 * frameTick / scaleDivisor, panelY - 2 * frameTick / scaleDivisor, 75, 0);
            Engine.drawSprite(graphics, 15 * frameTick / scaleDivisor, panelY - 2 * frameTick / scaleDivisor, 77, 0);
            Engine.drawSprite(graphics, 34 * frameTick / scaleDivisor, panelY - 2 * frameTick / scaleDivisor, 74, 0);
        }

        if (showBars) {
            for (short unit = 0; unit < 3; unit++) {
                int state;
                // Frame 1 is used when bit 2 of column 3 is set, or while any unit is hit,
                // attacking is on or autoFill is on.
                if ( (blockGrid[unit][3] & 2) != 2 && !anyUnitHit && !attacking && !autoFill) {
                    state = 0;
                } else {
                    state = 1;
                }
                Engine.drawSprite(graphics, (2 * unit + 2) * frameTick / scaleDivisor + unit * Engine.spriteData[794],
                    panelY + 1 * frameTick / scaleDivisor, 79, state);

                // Counts 1..8 map to frames 0..7. A count of 0 or above 8 draws no icon.
                if (blockGrid[unit][0] > 0 && blockGrid[unit][0] < 9) {
                    Engine.drawSprite(graphics, (2 * unit + 3) * frameTick / scaleDivisor + unit * Engine.spriteData[794],
                        panelY + 2 * frameTick / scaleDivisor, 83, blockGrid[unit][0] - 1);
                    // overlay clipped to the fill ratio
                    if ((blockGrid[unit][3] & 64) == 64) {
                        // Column 2 must not be 0. The clip starts barHeight above the bottom, so
                        // the overlay fills upward: at height 20 with 5 of 10, the lower 10 rows
                        // show.
                        short barHeight = (short) (Engine.spriteData[805] * blockGrid[unit][1] / blockGrid[unit][2]);
                        graphics.clipRect((2 * unit + 3) * frameTick / scaleDivisor + unit * Engine.spriteData[794],
                            panelY + 2 * frameTick / scaleDivisor + Engine.spriteData[805] - barHeight, screenWidth,
                            barHeight);
                        Engine.drawSprite(graphics, (2 * unit + 3) * frameTick / scaleDivisor + unit * Engine.spriteData[794],
                            panelY + 2 * frameTick / scaleDivisor, 80, 0);
                        Engine.popClip(graphics);
                    }
                }

                // highlight the selected slot
                if (unit == alertLevel - 1 && !anyUnitHit && !attacking && !autoFill) {
                    Engine.drawSprite(graphics, (2 * unit + 2) * frameTick / scaleDivisor + unit * Engine.spriteData[794],
                        panelY + 1 * frameTick / scaleDivisor, 81, 0);
                }
            }
        }

        if (showStats) {
            // -1 means not shown
            int iconIndex = -1;
            int value = -1;
            int subIcon = -1;
            int subValue = -1;
            int altIcon = -1;
            // At a scale of 1, textX = 24 + 3 * 14 = 66.
            short textX = (short) ((23 + 1) * frameTick / scaleDivisor + 3 * (14 * frameTick / scaleDivisor));
            Engine.drawSprite(graphics, textX - 8 * frameTick / scaleDivisor, panelY - 2 * frameTick / scaleDivisor, 76,
                    0);

            if (mode == 1) {
                // recount every third tick
                if (GameCanvas.timer % 3 == 0) {
                    powerPct = countFreeCells();
                }
                iconIndex = 2;
                // Example: on a 20x10 map with 50 counted cells and currentWeaponAlt 60, the value
                // is 60 - 25 = 35. mapWidth * mapHeight must not be 0.
                value = currentWeaponAlt
                        - powerPct * 100 / (mapWidth * mapHeight);
                if (value < 0) {
                    value = 0;
                }
                altIcon = 1;
            }

            if (mode == 2) {
                iconIndex = 0;
                value = comboB;
                subIcon = 0;
                subValue = currentWeaponAlt;
            }

            if (mode == 3) {
                iconIndex = 1;
                value = comboA;
                subIcon = 0;
                subValue = currentWeaponAlt;
            }

            if (mode == 6) {
                iconIndex = 5;
                value = kills;
                subIcon = 0;
                subValue = currentWeaponAlt;
            }

            if (mode == 4) {
                iconIndex = 3;
                value = currentCount;
                subIcon = 0;
                subValue = currentWeaponAlt;
            }

            // minutes and seconds
            if (mode == 5) {
                iconIndex = 6;
                // The split is 600 units per minute and 10 per second, so sceneHeight 1234 shows
                // as 2 and 03.
                value = sceneHeight / 600;
                subIcon = 2;
                subValue = (sceneHeight % 600) / 10;
            }

            if (mode == 7) {
                iconIndex = 4;
                value = createTextBuffer(playerX, playerY2, chaseX, chaseY);
            }

            Engine.drawSprite(graphics, textX - 1 * frameTick / scaleDivisor,
                    panelY + 1 * frameTick / scaleDivisor, 79, 1);

            Engine.drawSprite(graphics, textX, panelY + 2 * frameTick / scaleDivisor, 78, iconIndex);

            short valueX = (short) (textX + (Engine.spriteData[784] + 2 * frameTick / scaleDivisor));
            Engine.drawText(graphics, valueX, panelY + 5 * frameTick / scaleDivisor, "" + value, 99, 0,
                90, 0, 0);

            // advance past the digits of the value
            short digitX = (short) (valueX + Engine.spriteData[904]);
            // Only values of one to three digits get their own width here.
            if (value >= 10) {
                digitX += Engine.spriteData[904];
            }
            if (value >= 100) {
                digitX += Engine.spriteData[904];
            }

            if (subIcon != -1) {
                Engine.drawSprite(graphics, digitX, panelY + 5 * frameTick / scaleDivisor, 91, subIcon);
                digitX += Engine.spriteData[914];
            }
            if (subValue != -1) {
                if (subValue < 10 && subIcon == 2) {
                    // seconds keep the leading zero
                    Engine.drawText(graphics, digitX, panelY + 5 * frameTick / scaleDivisor, "0" + subValue, 99, 0,
                        90, 0, 0);
                } else {
                    Engine.drawText(graphics, digitX, panelY + 5 * frameTick / scaleDivisor, "" + subValue, 99, 0,
                        90, 0, 0);
                }
            } else if (altIcon != -1) {
                // altIcon is drawn only when there is no subValue, which happens only in mode 1.
                Engine.drawSprite(graphics, digitX, panelY + 5 * frameTick / scaleDivisor, 91, altIcon);
            }
        }
    }

    /** Stamps the left command sprite. */
    public static void drawLeftButton(Graphics graphics) {
        Engine.drawSprite(graphics, 2, screenHeight - Engine.spriteData[55] + 0, 5, 0);
    }

    /** Stamps the right command sprite. */
    public static void drawRightButton(Graphics graphics) {
        // The - 1 keeps the sprite one pixel off the right edge.
        Engine.drawSprite(graphics, screenWidth - 1 - Engine.spriteData[54],
                screenHeight - Engine.spriteData[55] + 0, 5, 2);
    }

    /** Draws an arrow at the screen edge pointing toward a target farther away than the threshold. */
    public static void drawOffscreenMarker(Graphics graphics, int originX, int originY, int targetX, int targetY, int threshold) {
        // The distance test multiplies the squared distance by scaleDivisor / frameTick only once.
        // At a scale of 2 a 100-pixel gap gives 5000, so threshold is in those units.
        int markerType = 0;
        int markerX = 0;
        int markerY = 0;

        // squared distance, scaled
        if (((targetX - originX) * (targetX - originX) + (targetY - originY) * (targetY - originY)) * scaleDivisor
                / frameTick > threshold) {
            // The four edge tests overlap on the diagonals and run in order, so a later match
            // wins: dx == dy > 0 ends on the bottom edge. Each branch divides only by a value its
            // own test has made nonzero.
            int dx = targetX - originX;
            int dy = targetY - originY;

            // right edge
            if (dx >= dy && dx > 0 && (dy > 0 || dx >= dy * -1)) {
                markerX = screenWidth - Engine.spriteData[864];
                // The offset is scaled by dy / dx, which this branch keeps within -1..1, so the
                // marker stays inside the arrow area.
                markerY = (arrowAreaHeight / 2) + dy * ((arrowAreaHeight / 2) - Engine.spriteData[865]) / dx;
                markerType = 3;
            }

            // bottom edge
            if (dy >= dx && dy > 0 && (dx > 0 || dy >= dx * -1)) {
                markerY = arrowAreaHeight - Engine.spriteData[865];
                markerX = screenWidth / 2 + dx * (screenWidth / 2 - Engine.spriteData[864]) / dy;
                markerType = 1;
            }

            // left edge
            if (dx <= dy && dx < 0 && (dy < 0 || dx <= dy * -1)) {
                markerX = 0;
                markerY = (arrowAreaHeight / 2) + -dy * ((arrowAreaHeight / 2) - Engine.spriteData[864]) / dx;
                markerType = 2;
            }

            // top edge
            if (dy <= dx && dy < 0 && (dx < 0 || dy <= dx * -1)) {
                markerY = 0;
                markerX = screenWidth / 2 + -dx * (screenWidth / 2 - Engine.spriteData[865]) / dy;
                markerType = 0;
            }

            // Frames by edge are 0 top, 1 bottom, 2 left and 3 right.
            Engine.drawSprite(graphics, markerX, markerY + 0, 86, markerType);
        }
    }

    /** Draws four pulsing corner brackets around a box. */
    public static void drawSelectionCorners(Graphics graphics, int camX, int camY, int boxX, int boxY, int kind) {
        // left top
        int left = boxX - (Engine.spriteData[824] - ((timer % 4 + 2) * frameTick / scaleDivisor));
        // timer % 4 + 2 runs 2..5. The left and top edges move inward as it rises, while the right
        // and bottom edges use 5 minus it, so all four brackets pulse together every 4 ticks.
        int top = boxY - (Engine.spriteData[825] - ((timer % 4 + 2) * frameTick / scaleDivisor));
        Engine.drawSprite(graphics, left - camX, top - camY, 82, 1);

        // right top
        Engine.drawSprite(
                graphics,
                boxX + Engine.spriteData[kind * 10 + 4] + ((5 - (timer % 4 + 2)) * frameTick / scaleDivisor)
                        - camX, top - camY, 82, 0);

        // left bottom
        int leftBottom = boxX - (Engine.spriteData[824] - ((timer % 4 + 2) * frameTick / scaleDivisor));
        // leftBottom equals left. kind selects the sprite whose width and height frame the box.
        int bottom = boxY + Engine.spriteData[kind * 10 + 5] + ((5 - (timer % 4 + 2)) * frameTick / scaleDivisor);
        Engine.drawSprite(graphics, leftBottom - camX, bottom - camY, 82, 3);

        // right bottom
        Engine.drawSprite(
                graphics,
                boxX + Engine.spriteData[kind * 10 + 4] + ((5 - (timer % 4 + 2)) * frameTick / scaleDivisor)
                        - camX, bottom - camY, 82, 2);
    }

    /** Draws pulsing arrows on the sides of the chased box selected by the bits of {@code edges}. */
    public static void drawTileEdges(Graphics graphics, int camX, int camY, byte edges) {
        // top arrow
        int centerX = chaseX + (Engine.spriteData[messageId * 10 + 4] - Engine.spriteData[864]) / 2;
        // timer % 6 + 2 pushes the arrows 2..7 scaled pixels out and repeats every 6 ticks.
        int topY = chaseY - Engine.spriteData[865] - ((timer % 6 + 2) * frameTick / scaleDivisor);
        // The bits of edges are 1 top, 2 bottom, 4 left and 8 right.
        if ((edges & 1) == 1) {
            Engine.drawSprite(graphics, centerX - camX, topY - camY, 86, 1);
        }

        // bottom arrow
        int bottomY = chaseY + Engine.spriteData[messageId * 10 + 5] + ((timer % 6 + 2) * frameTick / scaleDivisor);
        if ((edges & 2) == 2) {
            Engine.drawSprite(graphics, centerX - camX, bottomY - camY, 86, 0);
        }

        // left arrow
        int centerY = chaseY + (Engine.spriteData[messageId * 10 + 5] - Engine.spriteData[865]) / 2;
        int leftX = chaseX - Engine.spriteData[864] - ((timer % 6 + 2) * frameTick / scaleDivisor);
        if ((edges & 4) == 4) {
            Engine.drawSprite(graphics, leftX - camX, centerY - camY, 86, 3);
        }

        // right arrow
        int rightX = chaseX + Engine.spriteData[messageId * 10 + 4] + ((timer % 6 + 2) * frameTick / scaleDivisor);
        if ((edges & 8) == 8) {
            Engine.drawSprite(graphics, rightX - camX, centerY - camY, 86, 2);
        }
    }
}
