import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends Canvas
implements Runnable {
    static byte[] keyStates = new byte[22];
    public static short timer = 6000;
    public static short menuCursor;
    public static short playerX;
    public static short playerY2;
    public static short facingDir2;
    public static short animFrame2;
    public static short aimDir;
    public static int tileWidth;
    public static int tileHeight;
    public static short activeBallIndex;
    public static boolean attacking;
    public static short bonusPoints;
    public static short ammoAmount;
    /**
     * Rows hold a target tile: <code>[4]</code> tile x, <code>[5]</code> tile y.
     */
    public static byte[][] dialogFlags;

    public static short[][] itemTable;
    public static short fontMetrics;
    public static short activeOffset;
    public static short baseTimer;
    public static short effectTimer;
    public static short bossHealth;
    public static boolean autoFill;
    public static short scaleDivisor;
    public static short frameTick;
    public static short mapWidth;
    public static short mapHeight;
    public static byte[][][] tileData;
    public static short[][] enemies;
    /**
     * <ul>
     * <li><code>[i][0]</code>  x</li>
     * <li><code>[i][1]</code>  y</li>
     * <li><code>[i][2]</code>  id</li>
     * <li><code>[i][3]</code>  speed x</li>
     * <li><code>[i][4]</code>  speed y</li>
     * <li><code>[i][7]</code>  health</li>
     * <li><code>[i][8]</code>  max health</li>
     * <li><code>[i][13]</code> timer</li>
     * <li><code>[i][14]</code> animation frame</li>
     * <li><code>[i][15]</code> state</li>
     * <li><code>[i][17]</code> charge, drawn as sparkles</li>
     * </ul>
     */
    public static short[][] unitData;
    /**
     * Ids 0 to 99 are unitData slots, 100 to 199 itemTable slots and 200 to 299 enemies slots. Any
     * other id draws the player.
     */
    public static short[] sortedIds;
    public static short sortedCount;
    /**
     * <ul>
     * <li><code>[i][0]</code> x</li>
     * <li><code>[i][1]</code> y</li>
     * </ul>
     */
    public static short[][] effectData;
    public static short effectCount2;
    public static boolean ballLost;
    public static short effectType;
    public static boolean bossMode;
    public static boolean enemyHitAllowed;
    public static boolean bossHitAllowed;
    public static boolean backlightFlag;
    public static byte colorModeByte;

    /**
     * A tile whose byte [0] is 64 or more blocks. Neighbours outside the map never block.
     */
    public static boolean isBlockedSouthEast(int x, int y) {
        boolean result = false;
        if (y < mapHeight - 1 && x < mapWidth - 1 && tileData[x + 1][y + 1][0] >= 64) {
            result = true;
        }
        return result;
    }

    public static boolean isBlockedSouthWest(int x, int y) {
        boolean result = false;
        if (y < mapHeight - 1 && x > 0 && tileData[x - 1][y + 1][0] >= 64) {
            result = true;
        }
        return result;
    }

    /**
     * Only x is bounds-checked here, so y must already be inside the map.
     */
    public static boolean isBlockedWest(int x, int y) {
        boolean result = false;
        if (x > 0 && tileData[x - 1][y][0] >= 64) {
            result = true;
        }
        return result;
    }

    public static boolean isBlockedEast(int x, int y) {
        boolean result = false;
        if (x < mapWidth - 1 && tileData[x + 1][y][0] >= 64) {
            result = true;
        }
        return result;
    }

    /**
     * Draws every entry of the sorted draw list relative to the camera.
     */
    public static void drawSprites(Graphics graphics, int cameraX, int cameraY) {
        int sparkRange = 0;
        int sparkDx = 0;
        int sparkDy = 0;

        for (int index = 0; index < sortedCount; ++index) {
            short id = sortedIds[index];
            if (id >= 0 && id < 100) {
                int slot = id - 0;
                // Only states 1 to 7 and 10 are drawn. Any other state skips the unit, including
                // its sparkles.
                if (!(unitData[slot][15] != 0 && unitData[slot][15] < 8 || unitData[slot][15] == 10)) continue;
                int facing = 0;
                int frame = 0;
                // Eight facings from speed, with a dead zone of 30: 0 down, 1 down-left, 2 left, 3
                // up-left, 4 up, 5 up-right, 6 right, 7 down-right. Below 30 on both axes, facing
                // stays 0.
                if (unitData[slot][4] >= 30 && unitData[slot][3] < 30 && unitData[slot][3] > -30) {
                    facing = 0;
                }
                if (unitData[slot][4] >= 30 && unitData[slot][3] <= -30) {
                    facing = 1;
                }
                if (unitData[slot][3] <= -30 && unitData[slot][4] < 30 && unitData[slot][4] > -30) {
                    facing = 2;
                }
                if (unitData[slot][4] <= -30 && unitData[slot][3] <= -30) {
                    facing = 3;
                }
                if (unitData[slot][4] <= -30 && unitData[slot][3] < 30 && unitData[slot][3] > -30) {
                    facing = 4;
                }
                if (unitData[slot][4] <= -30 && unitData[slot][3] >= 30) {
                    facing = 5;
                }
                if (unitData[slot][3] >= 30 && unitData[slot][4] < 30 && unitData[slot][4] > -30) {
                    facing = 6;
                }
                if (unitData[slot][4] >= 30 && unitData[slot][3] >= 30) {
                    facing = 7;
                }
                // Frames 1 and 3 of the 4-step cycle select walk frames 1 and 2. Frames 0 and 2
                // use the standing frame 0.
                if (unitData[slot][14] % 4 == 1) {
                    frame = 1;
                }
                if (unitData[slot][14] % 4 == 3) {
                    frame = 2;
                }
                if (unitData[slot][2] == 101) {
                    // Unit sprites pack facing into the low nibble and frame into the high nibble.
                    GameMidlet.drawSprite(graphics, (int)unitData[slot][0] - cameraX, (int)unitData[slot][1] - cameraY, 33, (facing << 0) + (frame << 4));
                }
                if (unitData[slot][2] == 1) {
                    if (unitData[slot][15] == 7) {
                        if (unitData[slot][13] > 4) {
                            // Timer 10 down to 5 gives frames 0 to 2. At 4 and below, nothing is
                            // drawn.
                            frame = (10 - unitData[slot][13]) / 2;
                            GameMidlet.drawSprite(graphics, (int)unitData[slot][0] - cameraX, (int)unitData[slot][1] - cameraY, 34, frame);
                        }
                    } else if (unitData[slot][15] == 10) {
                        if (unitData[slot][13] > 2) {
                            frame = (10 - unitData[slot][13]) / 2;
                            GameMidlet.drawSprite(graphics, (int)unitData[slot][0] - cameraX, (int)unitData[slot][1] - cameraY, 35, frame);
                        } else {
                            GameMidlet.drawSprite(graphics, (int)unitData[slot][0] - cameraX, (int)unitData[slot][1] - cameraY, 32, 0);
                        }
                    } else {
                        int variant;
                        // State 1 draws a still unit: facing, frame and glow variant are all 0.
                        if (unitData[slot][15] == 1) {
                            variant = frame = 0;
                            facing = 0;
                        } else {
                            variant = GameMidlet.randomBelow(4);
                        }
                        GameMidlet.drawSprite(graphics, (int)unitData[slot][0] - cameraX, (int)unitData[slot][1] - cameraY, 32, facing << 0 | frame << 4);
                        // Charge level: [13] / 2000, capped at 4. For example, 5000 gives 2 and
                        // 9000 gives 4.
                        int intensity = unitData[slot][13] / 2000;
                        if (intensity > 4) {
                            intensity = 4;
                        }
                        int glowFrame = intensity + GameMidlet.randomBelow(2);
                        // The glow is skipped while backlightFlag is set.
                        if (!backlightFlag) {
                            GameMidlet.drawSprite(graphics, (int)unitData[slot][0] - cameraX + 2 * frameTick / scaleDivisor, (int)unitData[slot][1] - cameraY - GameMidlet.spriteData[195] + 3 * frameTick / scaleDivisor, 19, glowFrame << 0 | variant << 4);
                        }
                        if (unitData[slot][15] == 1) {
                            GameMidlet.drawSprite(graphics, (int)unitData[slot][0] - cameraX + -1 * frameTick / scaleDivisor, (int)unitData[slot][1] - cameraY + 7 * frameTick / scaleDivisor, 54, 0);
                        }
                    }
                }
                if (unitData[slot][2] == 100) {
                    if (unitData[slot][15] == 7) {
                        if (unitData[slot][13] > 2) {
                            int shrinkFrame = (10 - unitData[slot][13]) / 2;
                            if (shrinkFrame > 3) {
                                shrinkFrame = 3;
                            }
                            GameMidlet.drawSprite(graphics, (int)unitData[slot][0] - cameraX, (int)unitData[slot][1] - cameraY, 25, shrinkFrame);
                        }
                    } else if (unitData[slot][15] == 10) {
                        if (unitData[slot][13] > 2) {
                            int sleepFrame = (10 - unitData[slot][13]) / 2;
                            if (sleepFrame > 3) {
                                sleepFrame = 3;
                            }
                            GameMidlet.drawSprite(graphics, (int)unitData[slot][0] - cameraX, (int)unitData[slot][1] - cameraY, 23, sleepFrame);
                        } else {
                            GameMidlet.drawSprite(graphics, (int)unitData[slot][0] - cameraX, (int)unitData[slot][1] - cameraY, 22, 0);
                        }
                    } else {
                        if (unitData[slot][15] == 5 || unitData[slot][15] == 4) {
                            frame = timer % 2;
                            facing = 0;
                            // Vector from the unit's centre to the centre of its target tile, in
                            // pixels. dialogFlags is indexed by slot - activeOffset, so slot must
                            // not be below activeOffset.
                            int targetDx = dialogFlags[slot - activeOffset][4] * tileWidth + tileWidth / 2 - (unitData[slot][0] + GameMidlet.spriteData[224] / 2);
                            int targetDy = dialogFlags[slot - activeOffset][5] * tileHeight + tileHeight / 2 - (unitData[slot][1] + GameMidlet.spriteData[225] / 2);
                            // sparkDx and sparkDy outlive the loop iteration, and the sparkle code
                            // overwrites them. They are reset here before the beam uses them.
                            sparkDx = 0;
                            sparkDy = 0;
                            // An axis is chosen when the other component is within half of it.
                            // Otherwise the diagonal quadrant decides. If both are 0, facing stays
                            // 0 and sparkDx stays 0.
                            if (targetDy >= 1 && targetDx < targetDy / 2 && targetDx > -targetDy / 2) {
                                facing = 0;
                                sparkDx = 3 * frameTick / scaleDivisor;
                            } else if (targetDy <= -1 && targetDx < -targetDy / 2 && targetDx > targetDy / 2) {
                                facing = 4;
                            } else if (targetDx <= -1 && targetDy < -targetDx / 2 && targetDy > targetDx / 2) {
                                facing = 2;
                                sparkDx = -1 * frameTick / scaleDivisor;
                            } else if (targetDx >= 1 && targetDy < targetDx / 2 && targetDy > -targetDx / 2) {
                                facing = 6;
                                sparkDx = 10 * frameTick / scaleDivisor;
                            } else {
                                if (targetDy >= 1 && targetDx <= -1) {
                                    facing = 1;
                                    sparkDx = -1 * frameTick / scaleDivisor;
                                }
                                if (targetDy <= -1 && targetDx <= -1) {
                                    facing = 3;
                                    sparkDx = 2 * frameTick / scaleDivisor;
                                }
                                if (targetDy <= -1 && targetDx >= 1) {
                                    facing = 5;
                                    sparkDx = 4 * frameTick / scaleDivisor;
                                }
                                if (targetDy >= 1 && targetDx >= 1) {
                                    facing = 7;
                                    sparkDx = 8 * frameTick / scaleDivisor;
                                }
                            }
                            // Facings 3 to 5 are drawn after the beam, so the body covers it.
                            // Every other facing is drawn here, before the beam, so the beam lies
                            // on top.
                            if (facing < 3 || facing > 5) {
                                GameMidlet.drawSprite(graphics, (int)unitData[slot][0] - cameraX, (int)unitData[slot][1] - cameraY, 24, facing << 0 | frame << 4);
                            }
                        }
                        if (unitData[slot][15] == 5) {
                            // Beam progress in percent, capped at 100. For example, baseTimer 200,
                            // [13] 150 and effectTimer 50 give (200 - 100) * 100 / 200 = 50.
                            // baseTimer must be nonzero.
                            int progress = (baseTimer - (unitData[slot][13] - (int)effectTimer)) * 100 / (int)baseTimer;
                            if (progress > 100) {
                                progress = 100;
                            }
                            GameCanvas.drawBeam(graphics, cameraX, cameraY, (int)unitData[slot][0] + sparkDx, (int)unitData[slot][1] + sparkDy, dialogFlags[slot - activeOffset][4] * tileWidth + tileWidth / 2, dialogFlags[slot - activeOffset][5] * tileHeight + tileHeight / 2, progress, colorModeByte);
                        }
                        if (unitData[slot][15] == 4) {
                            // Same as state 5, but with a fixed 10 where state 5 uses effectTimer.
                            int progress = (baseTimer - (unitData[slot][13] - 10)) * 100 / (int)baseTimer;
                            if (progress > 100) {
                                progress = 100;
                            }
                            GameCanvas.drawBeam(graphics, cameraX, cameraY, (int)unitData[slot][0] + sparkDx, (int)unitData[slot][1] + sparkDy, dialogFlags[slot - activeOffset][4] * tileWidth + tileWidth / 2, dialogFlags[slot - activeOffset][5] * tileHeight + tileHeight / 2, progress, colorModeByte);
                        }
                        if (unitData[slot][15] == 5 || unitData[slot][15] == 4) {
                            if (facing >= 3 && facing <= 5) {
                                GameMidlet.drawSprite(graphics, (int)unitData[slot][0] - cameraX, (int)unitData[slot][1] - cameraY, 24, facing << 0 | frame << 4);
                            }
                        } else {
                            GameMidlet.drawSprite(graphics, (int)unitData[slot][0] - cameraX, (int)unitData[slot][1] - cameraY, 22, facing << 0 | frame << 4);
                        }
                        int maxHealth = GameMidlet.spriteData[224];
                        // Fill width scales with health. For example, health 3 of 4 with a
                        // 24-pixel bar gives 18. Max health must be nonzero.
                        int healthWidth = unitData[slot][7] * maxHealth / (int)unitData[slot][8];
                        // Dark red background, bright red fill, then a black outline on top.
                        graphics.setColor(127, 0, 0);
                        graphics.fillRect((int)unitData[slot][0] - cameraX, (int)unitData[slot][1] - cameraY - 6 * frameTick / scaleDivisor, maxHealth, 4 * frameTick / scaleDivisor);
                        graphics.setColor(255, 0, 0);
                        graphics.fillRect((int)unitData[slot][0] - cameraX, (int)unitData[slot][1] - cameraY - 6 * frameTick / scaleDivisor, healthWidth, 4 * frameTick / scaleDivisor);
                        graphics.setColor(0, 0, 0);
                        graphics.drawRect((int)unitData[slot][0] - cameraX, (int)unitData[slot][1] - cameraY - 6 * frameTick / scaleDivisor, maxHealth, 4 * frameTick / scaleDivisor);
                    }
                }
                if (unitData[slot][17] > 1) {
                    int numSparkles = 0;
                    // The sparkle count is charge / (7500 / colorModeByte). With colorModeByte 3
                    // and charge 6000 that is 6000 / 2500 = 2. colorModeByte must be between 1 and
                    // 7500, or the inner division is by zero.
                    while (numSparkles < unitData[slot][17] / (7500 / (int)colorModeByte)) {
                        // Only ids 1 and 100 set sparkRange, and the modulo below needs it
                        // nonzero. Any other id keeps the range left from an earlier unit, or 0.
                        if (unitData[slot][2] == 1) {
                            sparkRange = GameMidlet.spriteData[324] * 2 / 3;
                            sparkDx = GameMidlet.spriteData[324] / 8;
                            sparkDy = GameMidlet.spriteData[324] / 8;
                        }
                        if (unitData[slot][2] == 100) {
                            sparkRange = GameMidlet.spriteData[224] * 2 / 3;
                            sparkDx = GameMidlet.spriteData[224] / 8;
                            sparkDy = GameMidlet.spriteData[224] / 8;
                        }
                        // Positions are hashed from timer, sparkle index and slot. Dividing by 5
                        // keeps each sparkle in place for 5 timer ticks.
                        int sparkX = ((10000 - timer + numSparkles * 37 + slot) / 5 * 7331 + 0) % sparkRange;
                        // The squared (…) % 5 term lifts the sparkle along a parabola that
                        // restarts every 5 ticks.
                        int sparkY = -((10000 - timer + numSparkles + slot) % 5 * ((10000 - timer + numSparkles + slot) % 5) * (frameTick / scaleDivisor) / 2) + ((timer + numSparkles * 37 + slot) / 5 * 1337 + 0) % sparkRange + sparkDy;
                        GameMidlet.drawSprite(graphics, sparkX + sparkDx + (int)unitData[slot][0] - cameraX, sparkY + (int)unitData[slot][1] - cameraY, 36, GameMidlet.randomBelow(3));
                        ++numSparkles;
                    }
                }
                continue;
            }
            if (id >= 100 && id < 200) {
                int slot = id - 100;
                if (itemTable[slot][2] == 100 && itemTable[slot][4] == 2) {
                    GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX, (int)itemTable[slot][1] - cameraY, 38, 0);
                }
                if (itemTable[slot][2] == 110 && itemTable[slot][4] == 2) {
                    int selectedFace;
                    GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX, (int)itemTable[slot][1] - cameraY, 7, 0);
                    if (menuCursor > 0 && menuCursor < 4) {
                        // Cursor 1 or 3 shows face 0 and cursor 2 face 1. The face is shifted into
                        // the high nibble of the frame.
                        selectedFace = menuCursor == 1 || menuCursor == 3 ? 0 : 1;
                        GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX + 3 * frameTick / scaleDivisor, (int)itemTable[slot][1] - cameraY + 38 * frameTick / scaleDivisor, 8, selectedFace * 16);
                    }
                    // The item's corners show only under autoFill. The enemy corners below need
                    // autoFill off, so the two never show together.
                    if (autoFill && (!bossMode || bossHitAllowed)) {
                        GameCanvas.drawSelectionCorners(graphics, cameraX, cameraY, (int)itemTable[slot][0] - 3 * frameTick / scaleDivisor, (int)itemTable[slot][1] - 2 * frameTick / scaleDivisor, 7);
                    }
                }
                if (itemTable[slot][2] == 50 && itemTable[slot][4] == 2) {
                    // The counter runs from 1 up to 29999. The body shows from 4 to 29996. Sprite
                    // 51 plays frames 0 to 4 over counts 1 to 5, and 4 to 0 over counts 29995 to
                    // 29999.
                    if (itemTable[slot][3] > 3 && itemTable[slot][3] < 29997) {
                        GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX, (int)itemTable[slot][1] - cameraY, 46, 0);
                    }
                    if (itemTable[slot][3] > 0 && itemTable[slot][3] < 6) {
                        GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX + 4 * frameTick / scaleDivisor, (int)itemTable[slot][1] - cameraY + 6 * frameTick / scaleDivisor, 51, itemTable[slot][3] - 1);
                    }
                    if (itemTable[slot][3] > 29994 && itemTable[slot][3] < 30000) {
                        GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX + 4 * frameTick / scaleDivisor, (int)itemTable[slot][1] - cameraY + 6 * frameTick / scaleDivisor, 51, 29999 - itemTable[slot][3]);
                    }
                }
                if (itemTable[slot][2] == 10 && itemTable[slot][4] == 2) {
                    GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX, (int)itemTable[slot][1] - cameraY, 29, timer % 4);
                    // Count 23 gives (3 + 4)² = 49 for the ring size and 23 / 5 % 64 = 4 for its
                    // phase. Sizes run from 16 to 64.
                    GameCanvas.drawSparkRing(graphics, cameraX, cameraY, (int)itemTable[slot][0] + 8 * frameTick / scaleDivisor, (int)itemTable[slot][1] + 2 * frameTick / scaleDivisor, ((int)itemTable[slot][3] % 5 * 1 + 4) * ((int)itemTable[slot][3] % 5 * 1 + 4), (int)itemTable[slot][3] / 5 % 64, colorModeByte);
                }
                if (itemTable[slot][2] >= 120 && itemTable[slot][2] < 129 && itemTable[slot][4] == 2) {
                    // The last two counts before bossHealth show sprite 49. Count bossHealth gives
                    // frame 0, and bossHealth - 1 gives frame 1.
                    if (itemTable[slot][3] > (int)bossHealth - 2) {
                        GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX, (int)itemTable[slot][1] - cameraY, 49, (int)bossHealth - itemTable[slot][3]);
                    } else if (itemTable[slot][3] > 50 || itemTable[slot][3] % 4 < 2) {
                        GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX, (int)itemTable[slot][1] - cameraY, 48, timer % 4);
                    }
                }
                if (itemTable[slot][2] >= 150 && itemTable[slot][2] <= 151) {
                    // Bit 64 of the tile under the item selects the still sprite. The item's pixel
                    // position must lie inside the map.
                    if ((tileData[itemTable[slot][0] / tileWidth][itemTable[slot][1] / tileHeight][0] & 64) == 64) {
                        GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX, (int)itemTable[slot][1] - cameraY, 42, 0);
                    } else {
                        int spriteId = 0;
                        // Phase 0 to 15 walks a 16-step loop. Frames 0 to 3 and 16 to 19 slide
                        // between -3 and +3 scaled pixels. A negative remainder matches no branch
                        // and leaves frame 0 at offset 0.
                        int phase = ((int)itemTable[slot][0] * 17 + (int)itemTable[slot][1] * 47 - (int)timer) % 32 / 2;
                        int offsetX = 0;
                        int phaseFrame = 0;
                        if (phase < 4) {
                            // Here the scale is truncated before multiplying. With frameTick 3 and
                            // scaleDivisor 2, each step is 1 pixel, while 3 * frameTick /
                            // scaleDivisor elsewhere gives 4.
                            offsetX = -phase * (frameTick / scaleDivisor);
                            phaseFrame = phase;
                        }
                        if (phase == 4) {
                            offsetX = -3 * (frameTick / scaleDivisor);
                            phaseFrame = 3;
                        }
                        if (phase > 4 && phase < 8) {
                            offsetX = (-7 + phase) * (frameTick / scaleDivisor);
                            phaseFrame = 16 + phase - 5;
                        }
                        if (phase > 7 && phase < 12) {
                            offsetX = (-8 + phase) * (frameTick / scaleDivisor);
                            phaseFrame = 16 + phase - 8;
                        }
                        if (phase == 12) {
                            offsetX = 3 * (frameTick / scaleDivisor);
                            phaseFrame = 19;
                        }
                        if (phase > 12 && phase < 16) {
                            offsetX = (15 - phase) * (frameTick / scaleDivisor);
                            phaseFrame = phase - 13;
                        }
                        if (itemTable[slot][2] == 150) {
                            spriteId = 41;
                        }
                        if (itemTable[slot][2] == 151) {
                            spriteId = 40;
                        }
                        if (phaseFrame >= 0 && phaseFrame <= 3 || phaseFrame >= 16 && phaseFrame <= 19) {
                            GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX + offsetX, (int)itemTable[slot][1] - cameraY, spriteId, phaseFrame);
                        }
                    }
                }
                if (itemTable[slot][2] >= 160 && itemTable[slot][2] <= 162) {
                    if ((tileData[itemTable[slot][0] / tileWidth][itemTable[slot][1] / tileHeight][0] & 64) == 64) {
                        GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX, (int)itemTable[slot][1] - cameraY, 43, itemTable[slot][2] - 160);
                    } else {
                        // With bit 64 clear, the frame moves to the second row, 16 frames on.
                        GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX, (int)itemTable[slot][1] - cameraY, 43, itemTable[slot][2] - 160 + 16);
                    }
                }
                if (itemTable[slot][2] == 170) {
                    // This tile test looks 4 scaled pixels below the item's position.
                    if ((tileData[itemTable[slot][0] / tileWidth][(itemTable[slot][1] + 4 * frameTick / scaleDivisor) / tileHeight][0] & 64) == 64) {
                        GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX, (int)itemTable[slot][1] - cameraY, 44, 1);
                    } else {
                        GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX, (int)itemTable[slot][1] - cameraY, 44, 0);
                    }
                }
                if (itemTable[slot][2] == 171) {
                    if ((tileData[itemTable[slot][0] / tileWidth][itemTable[slot][1] / tileHeight][0] & 64) == 64) {
                        GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX, (int)itemTable[slot][1] - cameraY, 45, 1);
                    } else {
                        GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX, (int)itemTable[slot][1] - cameraY, 45, 0);
                    }
                }
                if (itemTable[slot][2] == 91 && itemTable[slot][4] == 2) {
                    GameMidlet.drawSprite(graphics, (int)itemTable[slot][0] - cameraX, (int)itemTable[slot][1] - cameraY, 39, timer % 4);
                }
                continue;
            }
            if (id >= 200 && id < 300) {
                int slot = id - 200;
                // Enemy level is [2] / 2500. For example, 7600 gives 3. The result is clamped to 0
                // to 4 after the flicker.
                int level = enemies[slot][2] / 2500;
                if (attacking && activeBallIndex == slot && bonusPoints < 5 && level > 0) {
                    int flicker = timer % (level * 2 + 1);
                    // A triangle wave over timer: with level 3 the flicker values 0 to 6 give
                    // levels 3, 2, 1, 0, 1, 2, 3. It applies only to the slot of the active ball,
                    // and only while bonusPoints is below 5.
                    level = flicker <= level ? (level -= flicker) : (level -= level - (flicker - level));
                }
                if (level > 4) {
                    level = 4;
                }
                if (level < 0) {
                    level = 0;
                }
                GameMidlet.drawSprite(graphics, (int)enemies[slot][0] - cameraX, (int)enemies[slot][1] - cameraY, 28, level);
                // Corners need [3] == 1 and autoFill off. In boss mode they also need
                // enemyHitAllowed.
                if (enemies[slot][3] == 1 && !(bossMode && !enemyHitAllowed) && !autoFill) {
                    GameCanvas.drawSelectionCorners(graphics, cameraX, cameraY, (int)enemies[slot][0] - 2 * frameTick / scaleDivisor, (int)enemies[slot][1] - 2 * frameTick / scaleDivisor, 28);
                }
                continue;
            }
            // every other id is the player
            if (ammoAmount < 5 || ammoAmount > 15) {
                if (attacking || ballLost) {
                    // the last path point follows the player
                    if (facingDir2 == 0) {
                        effectData[effectCount2 - 1][0] = (short) (playerX + GameMidlet.spriteData[154] / 2 - 2 * frameTick / scaleDivisor);
                        effectData[effectCount2 - 1][1] = (short) (playerY2 + GameMidlet.spriteData[155] / 2);
                        GameCanvas.drawEffectPath(graphics, cameraX, cameraY, effectType);
                    }
                    if (facingDir2 == 2) {
                        effectData[effectCount2 - 1][0] = (short) (playerX + GameMidlet.spriteData[154] / 2 + 4 * frameTick / scaleDivisor);
                        effectData[effectCount2 - 1][1] = (short) (playerY2 + GameMidlet.spriteData[155] / 2 + 3 * frameTick / scaleDivisor);
                        GameCanvas.drawEffectPath(graphics, cameraX, cameraY, effectType);
                    }
                    if (facingDir2 == 3) {
                        effectData[effectCount2 - 1][0] = (short) (playerX + GameMidlet.spriteData[154] / 2 - 4 * frameTick / scaleDivisor);
                        effectData[effectCount2 - 1][1] = (short) (playerY2 + GameMidlet.spriteData[155] / 2 + 3 * frameTick / scaleDivisor);
                        GameCanvas.drawEffectPath(graphics, cameraX, cameraY, effectType);
                    }
                }
                short playerFacing = facingDir2;
                int playerFrame = 0;
                if (animFrame2 == 1) {
                    playerFrame = 1;
                }
                if (animFrame2 == 3) {
                    playerFrame = 2;
                }
                if (aimDir < 0 || !attacking) {
                    // The player's packing is the reverse: frame in the low nibble, facing in the
                    // high nibble.
                    GameMidlet.drawSprite(graphics, (int)playerX - cameraX, (int)playerY2 - cameraY, 15, playerFrame << 0 | playerFacing << 4);
                }
                if (!attacking && !ballLost) {
                    GameMidlet.drawSprite(graphics, (int)playerX - cameraX + 4 * frameTick / scaleDivisor, (int)playerY2 - cameraY + 10 * frameTick / scaleDivisor, 16, playerFrame << 0 | playerFacing << 4);
                } else {
                    if (aimDir < 0) {
                        GameMidlet.drawSprite(graphics, (int)playerX - cameraX, (int)playerY2 - cameraY + 8 * frameTick / scaleDivisor, 18, playerFrame << 0 | playerFacing << 4);
                    } else {
                        // While aiming, the aim direction alone picks the frame, in the high
                        // nibble.
                        GameMidlet.drawSprite(graphics, (int)playerX - cameraX, (int)playerY2 - cameraY, 17, 0 | aimDir << 4);
                    }
                    // Facing 1 draws the path after the body, so the path lies on top.
                    if (facingDir2 == 1) {
                        effectData[effectCount2 - 1][0] = (short) (playerX + GameMidlet.spriteData[154] / 2 + 3 * frameTick / scaleDivisor);
                        effectData[effectCount2 - 1][1] = (short) (playerY2 + GameMidlet.spriteData[155] / 2 + 5 * frameTick / scaleDivisor);
                        GameCanvas.drawEffectPath(graphics, cameraX, cameraY, effectType);
                    }
                }
            }
            // Amounts 1 to 5 play frames 0 to 4 and amounts 15 to 19 play frames 4 to 0. Both
            // reach frame 4 at the hidden-body limits 5 and 15.
            if (ammoAmount > 0 && ammoAmount < 6) {
                GameMidlet.drawSprite(graphics, (int)playerX - cameraX + 4 * frameTick / scaleDivisor, (int)playerY2 - cameraY, 51, ammoAmount - 1);
            }
            if (ammoAmount > 14 && ammoAmount < 20) {
                GameMidlet.drawSprite(graphics, (int)playerX - cameraX + 4 * frameTick / scaleDivisor, (int)playerY2 - cameraY, 51, 19 - ammoAmount);
            }
        }
    }

}
