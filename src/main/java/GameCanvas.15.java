import javax.microedition.lcdui.Canvas;

/**
 * 主游戏画布类
 */
public final class GameCanvas extends Canvas implements Runnable {
    // 屏幕尺寸
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int[] scratchInts;

    // 按键状态数组
    static byte[] keyStates = new byte[22];

    public static short timer = 6000;
    public static short currentDelay = GameCanvas.timer;
    public static short idleTicks;
    public static short hintArrowOffset;
    public static short baseX;
    public static short baseY;
    public static short maxSupply;
    public static short supply;
    public static int tileWidth;
    public static int tileHeight;
    public static boolean alertActive;
    public static short killCount;
    public static short lossCount;
    public static short builtCount;
    public static short destroyedCount;
    public static short bonusScore;
    public static short comboCount;
    public static short waveTimer;
    public static short[][] sineTable;
    public static short missionBonus;
    public static int squadSize;
    public static short[][] objects;
    public static short pickupCount;
    public static short unitCount;
    public static short reserveCount;
    public static short squadStart;
    public static int elapsedTicks;
    public static short alarmTimer;
    public static short alarmDelay;
    public static short lives;
    public static short baseHealth;
    public static short reinforcements;
    public static int reinforcementTimer;
    public static int reinforcementDelay;
    public static short[][] unitStats;
    public static short selectedUnit;
    public static byte[][] rooms;
    public static short roomCount;
    public static short selectedRoom;
    public static byte gameMode;
    public static short spawnDelay;
    public static short spawnTimer;
    public static short[][] weaponSlots;
    public static byte[] upgradeLevels;
    public static short upgradePoints;
    public static int portraitId;
    public static int portraitPose;
    public static boolean spawnBeacon;
    public static int upgradeMenuWidth;
    public static int upgradeMenuX;
    public static int upgradeColumns;
    public static int upgradeMenuY;
    public static int upgradeScroll;
    public static int upgradeCursor;
    public static boolean upgradeMenuOpen;
    public static int[] upgradeOrder;
    public static boolean upgradeConfirmed;
    public static boolean upgradeMenuVisible;
    public static short upgradeMenuSlideY;
    public static short upgradeMenuSlideStep;
    public static boolean victoryPending;
    public static boolean helpShown;
    public static boolean gameOverShown;
    public static short victoryDelay;
    public static String[] floatingTexts;
    public static short[][] floatingTextData;
    public static short faction;
    public static short hintTarget;
    public static short scaleDenominator;
    public static short scaleNumerator;
    public static short mapWidth;
    public static short mapHeight;
    public static byte[][][] tileMap;
    public static short tickCounter;
    public static short[][] units;
    public static short eventTimer;
    public static boolean alarmOn;
    public static short selectedAction;
    public static short missionNumber;
    public static short scriptStep;
    public static boolean scriptRunning;
    public static boolean scriptVisible;
    public static boolean scriptFinished;
    public static short scriptTimer;
    public static short[] hintX;
    public static short[] hintY;
    public static short hintFrame;
    public static short hintCount;
    public static short hintBlinkTimer;
    public static short hintBlinkPeriod;
    public static byte[] buildQueue;
    public static short cameraX;
    public static short cameraY;
    public static short bonusTimer;
    public static boolean plainMessage;
    public static short viewHeight;
    public static Object[] messageBox;
    public static int messageHeight;
    public static int messageWidth;
    public static Object[] upgradeInfoBox;
    public static int upgradeInfoHeight;
    public static int upgradeInfoWidth;
    public static int upgradeInfoX;
    public static int upgradeInfoY;
    public static int[] plainStyle;
    public static int[] bodyStyle;
    public static int[] titleStyle;
    public static int[] spacerStyle;
    public static short messagePanelHeight;
    public static boolean bonusActive;
    public static int lastSelection;
    public static boolean reduceParticles;
    public static boolean minimalGraphics;
    public static boolean reduceAnimations;
    public static boolean reduceExplosions;
    public static boolean smoothScrolling;
    public static byte detailLevel;
    public static byte performanceLevel;
    public static byte targetFps;
    public static byte particleLimit;
    public static byte frameDelay;
    public static byte frameSkip;
    public static short[][] missionScripts;

    /**
     * Reads scaleNumerator, scaleDenominator and targetFps, so those must be set before this runs.
     */
    public static void resetGameState() {
        buildQueue = new byte[10];
        unitStats = new short[9][2];
        weaponSlots = new short[3][5];
        upgradeLevels = new byte[9];
        rooms = new byte[10][4];
        hintX = new short[10];
        hintY = new short[10];
        floatingTexts = new String[5];
        floatingTextData = new short[5][5];
        plainStyle = new int[7];
        plainStyle[0] = 1;
        plainStyle[4] = 0;
        plainStyle[3] = 2;
        plainStyle[5] = 0;
        plainStyle[6] = 0;
        bodyStyle = new int[7];
        bodyStyle[0] = 1;
        bodyStyle[4] = 0;
        bodyStyle[3] = 2;
        bodyStyle[5] = 16777215;
        bodyStyle[6] = 0;
        titleStyle = new int[7];
        titleStyle[0] = 1;
        titleStyle[4] = 3;
        titleStyle[3] = 2;
        titleStyle[5] = 16776960;
        titleStyle[6] = 16711680;
        spacerStyle = new int[3];
        spacerStyle[0] = 1;
        unitStats[0][0] = 12;
        unitStats[1][0] = 15;
        unitStats[2][0] = 12;
        unitStats[3][0] = 10;
        unitStats[4][0] = 10;
        unitStats[5][0] = 10;
        unitStats[6][0] = 10;
        unitStats[7][0] = 10;
        unitStats[8][0] = 10;
        // Multiplying before dividing keeps precision. With a 3/2 scale, 30*3/2 = 45, while 3/2
        // first would give 30.
        messagePanelHeight = (short) (30 * scaleNumerator / scaleDenominator);
        supply = 300;
        maxSupply = 300;
        killCount = 0;
        lossCount = 0;
        builtCount = 0;
        destroyedCount = 0;
        bonusScore = 0;
        comboCount = 0;
        waveTimer = 0;
        alarmTimer = 0;
        alarmDelay = 200;
        spawnTimer = 0;
        eventTimer = 0;
        idleTicks = 0;
        alertActive = false;
        alarmOn = false;
        helpShown = false;
        gameOverShown = false;
        bonusActive = false;
        upgradeMenuOpen = false;
        selectedAction = 0;
        portraitId = -1;
        selectedRoom = -1;
        lastSelection = -1;
        lives = 3;
        baseHealth = 1000;
        tickCounter = 0;
        reinforcementDelay = 600;
        spawnDelay = 200;
        bonusTimer = 2000;
        cameraX = 0;
        cameraY = 0;
        pickupCount = 0;
        elapsedTicks = 0;
        alarmTimer = 0;
        selectedUnit = 0;
        reinforcements = 5;
        upgradePoints = 0;
        reinforcementTimer = 0;
        weaponSlots[0][3] = 2;
        weaponSlots[1][3] = 2;
        weaponSlots[2][3] = 2;
        // Upgrade ids run 1 to 8; index 0 is not reset.
        for (int i = 1; i <= 8; i++) {
            upgradeLevels[i] = 0;
        }
        // Ids 1, 6 and 8 start owned; they are also the first three entries of upgradeOrder.
        upgradeLevels[1] = 1;
        upgradeLevels[6] = 1;
        upgradeLevels[8] = 1;
        // Milliseconds per frame, capped at 22. targetFps 100 from configurePerformance gives 10,
        // and a zero targetFps throws ArithmeticException.
        frameDelay = (byte) (1000 / targetFps);
        if (frameDelay > 22) {
            frameDelay = 22;
        }
    }

    // 更新飘字：先左右摆动，再向上飘走
    public static void updateFloatingTexts() {
        // Per slot: [0] x, [1] y, [2] age with 0 meaning free, [3] ticks of extra rise left, [4]
        // set to 1 on push.
        for (int i = 0; i < 5; i++) {
            if (floatingTextData[i][2] > 0) {
                // Age advances before the checks, and a slot is freed in the tick its age reaches
                // 46.
                floatingTextData[i][2]++;
                if (floatingTextData[i][2] < 20) {
                    // The swing around the screen centre shrinks to 0 at age 20. The sine index
                    // steps by 4 through 64 entries from an offset of 48; for example, age 10
                    // reads entry 24 with weight 10.
                    int swing = sineTable[(floatingTextData[i][2] * 4 + 48) % 64][0] * (20 - floatingTextData[i][2]) * scaleNumerator / (scaleDenominator * 500);
                    floatingTextData[i][0] = (short) (screenWidth / 2 + swing);
                }
                if (floatingTextData[i][2] > 30) {
                    // From age 31 the text rises faster each tick by 2, 3 and so on scaled pixels;
                    // age 35 moves 6.
                    floatingTextData[i][1] -= (floatingTextData[i][2] - 29) * scaleNumerator / scaleDenominator;
                }
                if (floatingTextData[i][2] > 45) {
                    floatingTextData[i][2] = 0;
                }
                // Extra rise granted by pushFloatingText, so older texts move away from the new
                // one.
                if (floatingTextData[i][3] > 0) {
                    floatingTextData[i][3]--;
                    int rise = GameData.randomValue(2) / 4 + 1;
                    rise--;
                    floatingTextData[i][1] -= rise;
                }
            }
        }
    }

    // 新飘字插入队首，旧的依次后移
    public static void pushFloatingText(String s) {
        // Runs from the back so each slot is copied before it is overwritten; the old slot 4 is
        // dropped.
        for (int i = 3; i >= 0; i--) {
            for (int j = 0; j < 5; j++) {
                floatingTextData[i + 1][j] = floatingTextData[i][j];
            }
            floatingTexts[i + 1] = floatingTexts[i];
            // Every shifted slot, in use or free, gets 4 more ticks of extra rise.
            floatingTextData[i + 1][3] += 4;
        }
        floatingTexts[0] = s;
        // x is replaced by a position around the centre on the next update, while age is below 20.
        floatingTextData[0][0] = 0;
        floatingTextData[0][1] = (short) (screenHeight / 2);
        floatingTextData[0][2] = 1;
        floatingTextData[0][3] = 0;
        floatingTextData[0][4] = 1;
    }

    /**
     * performanceLevel is fixed at 100 here, so every threshold below takes its high branch. That
     * means no reductions, smooth scrolling on, 15 particles and frameSkip 4.
     */
    public static void configurePerformance() {
        performanceLevel = 100;
        targetFps = 100;
        if (performanceLevel < 35) {
            reduceParticles = true;
        } else {
            reduceParticles = false;
        }
        if (performanceLevel < 10) {
            minimalGraphics = true;
        } else {
            minimalGraphics = false;
        }
        if (performanceLevel < 75) {
            reduceAnimations = true;
        } else {
            reduceAnimations = false;
        }
        if (performanceLevel < 40) {
            reduceExplosions = true;
        } else {
            reduceExplosions = false;
        }
        if (performanceLevel < 50) {
            smoothScrolling = false;
        } else {
            smoothScrolling = true;
        }
        detailLevel = performanceLevel;
        particleLimit = 15;
        // The thresholds descend, so the lowest one passed wins; a level of 50 would give 7.
        if (performanceLevel < 80) {
            particleLimit = 10;
        }
        if (performanceLevel < 60) {
            particleLimit = 7;
        }
        if (performanceLevel < 40) {
            particleLimit = 5;
        }
        if (performanceLevel < 20) {
            particleLimit = 1;
        }
        frameSkip = 4;
        if (performanceLevel < 45) {
            frameSkip *= 2;
        }
    }

    // 执行任务脚本的下一步：设置提示位置并生成对话框
    public static void nextScriptStep() {
        int textId = 0;
        // Each mission row holds pairs: the even index is a text code and the odd index is a hint
        // target. missionNumber is 1-based. The raw value 2500 ends the script, and scriptStep is
        // not advanced here, so later calls keep landing on the terminator.
        if (missionScripts[missionNumber - 1][scriptStep * 2] == 2500) {
            // This guard stops mode 3 from restarting its 16-tick victory delay on every call
            // after the end is reached.
            if (!victoryPending) {
                if (gameMode == 3) {
                    victoryPending = true;
                    victoryDelay = 16;
                } else {
                    scriptFinished = true;
                }
                // A hint position is the camera origin that centres the target: target x plus half
                // its sprite width minus half the screen. The vertical part uses viewHeight, not
                // screenHeight.
                hintX[0] = (short) (baseX + GameData.spriteData[154] / 2 - screenWidth / 2);
                hintY[0] = (short) (baseY + GameData.spriteData[155] / 2 - viewHeight / 2);
                hintCount = 1;
                // Restores the value saved into currentDelay by startMissionScript.
                timer = currentDelay;
            }
        } else {
            // hintCount starts at 1, so single-target cases need not set it. Only the multi-target
            // cases below can leave it at 0.
            hintFrame = 0;
            hintCount = 1;
            hintBlinkPeriod = 5;
            hintX[0] = 0;
            hintY[0] = 0;
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 1) {
                hintX[0] = (short) (baseX + GameData.spriteData[154] / 2 - screenWidth / 2);
                hintY[0] = (short) (baseY + GameData.spriteData[155] / 2 - viewHeight / 2);
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 2 || missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 66) {
                for (int j = 0; j < 100; j++) {
                    // There is no break, so if several objects match, the last one in the table
                    // wins.
                    if (objects[j][2] == 50) {
                        hintX[0] = (short) (objects[j][0] + GameData.spriteData[464] / 2 - screenWidth / 2);
                        hintY[0] = (short) (objects[j][1] + GameData.spriteData[465] / 2 - viewHeight / 2);
                    }
                }
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 3) {
                // Writes squadSize entries into hintX and hintY, which hold 10, so squadSize must
                // not exceed 10.
                for (int j = 0; j < squadSize; j++) {
                    hintX[j] = (short) (units[j + squadStart][0] + GameData.spriteData[224] / 2 - screenWidth / 2);
                    hintY[j] = (short) (units[j + squadStart][1] + GameData.spriteData[225] / 2 - viewHeight / 2);
                }
                hintCount = (short) squadSize;
            }
            // Targets 4 to 9 pick one squad member; target 4 is the unit at squadStart.
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] >= 4 && missionScripts[missionNumber - 1][scriptStep * 2 + 1] <= 9) {
                hintX[0] = (short) (units[missionScripts[missionNumber - 1][scriptStep * 2 + 1] - 4 + squadStart][0] + GameData.spriteData[224] / 2 - screenWidth / 2);
                hintY[0] = (short) (units[missionScripts[missionNumber - 1][scriptStep * 2 + 1] - 4 + squadStart][1] + GameData.spriteData[225] / 2 - viewHeight / 2);
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 10) {
                for (int j = 0; j < 100; j++) {
                    if (objects[j][2] == 110) {
                        hintX[0] = (short) (objects[j][0] + GameData.spriteData[74] / 2 - screenWidth / 2);
                        hintY[0] = (short) (objects[j][1] + GameData.spriteData[75] / 2 - viewHeight / 2);
                    }
                }
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 11) {
                int room = GameData.random(GameCanvas.roomCount);
                // Integer midpoint of the room's tile bounds, scaled to pixels. For example,
                // columns 3 and 8 give tile 5, and the tileWidth/2 below centres on that tile.
                int x = (rooms[room][0] + rooms[room][2]) / 2 * tileWidth;
                int y = (rooms[room][1] + rooms[room][3]) / 2 * tileHeight;
                hintX[0] = (short) (x + tileWidth / 2 - screenWidth / 2);
                hintY[0] = (short) (y + tileHeight / 2 - viewHeight / 2);
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 12) {
                short count = GameCanvas.roomCount;
                if (count > 10) {
                    count = 10;
                }
                for (int j = 0; j < count; j++) {
                    int x = (rooms[j][0] + rooms[j][2]) / 2 * tileWidth;
                    int y = (rooms[j][1] + rooms[j][3]) / 2 * tileHeight;
                    hintX[j] = (short) (x + tileWidth / 2 - screenWidth / 2);
                    hintY[j] = (short) (y + tileHeight / 2 - viewHeight / 2);
                }
                hintCount = GameCanvas.roomCount;
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 13) {
                short count = GameCanvas.unitCount;
                if (count > 10) {
                    count = 10;
                }
                int found = 0;
                // Only the first 10 units are scanned, so the hint arrays cannot overrun.
                for (int j = 0; j < count; j++) {
                    if (units[j][2] == 1 && units[j][15] >= 1 && units[j][15] <= 3) {
                        hintX[found] = (short) (units[j][0] + GameData.spriteData[324] / 2 - screenWidth / 2);
                        hintY[found] = (short) (units[j][1] + GameData.spriteData[325] / 2 - viewHeight / 2);
                        found++;
                        // 只取第一个
                        j = count;
                    }
                }
                hintCount = (short) found;
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 14) {
                short count = GameCanvas.unitCount;
                if (count > 10) {
                    count = 10;
                }
                int found = 0;
                for (int j = 0; j < count; j++) {
                    if (units[j][2] == 1 && units[j][15] >= 1 && units[j][15] <= 3) {
                        hintX[found] = (short) (units[j][0] + GameData.spriteData[324] / 2 - screenWidth / 2);
                        hintY[found] = (short) (units[j][1] + GameData.spriteData[325] / 2 - viewHeight / 2);
                        found++;
                    }
                }
                hintCount = (short) found;
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 15) {
                for (int j = 0; j < 100; j++) {
                    if (objects[j][2] == 90 || objects[j][2] == 91) {
                        // Types 90/91 and 100 use the object position directly, with no
                        // half-sprite offset.
                        hintX[0] = (short) (objects[j][0] - screenWidth / 2);
                        hintY[0] = (short) (objects[j][1] - viewHeight / 2);
                    }
                }
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 16) {
                for (int j = 0; j < 100; j++) {
                    if (objects[j][2] == 100) {
                        hintX[0] = (short) (objects[j][0] - screenWidth / 2);
                        hintY[0] = (short) (objects[j][1] - viewHeight / 2);
                    }
                }
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 17) {
                int found = 0;
                // All 100 object slots are scanned, so at most 10 objects of type 100 may exist or
                // hintX and hintY overrun.
                for (int j = 0; j < 100; j++) {
                    if (objects[j][2] == 100) {
                        hintX[found] = (short) (objects[j][0] - screenWidth / 2);
                        hintY[found] = (short) (objects[j][1] - viewHeight / 2);
                        found++;
                    }
                }
                hintCount = (short) found;
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] >= 32 && missionScripts[missionNumber - 1][scriptStep * 2 + 1] <= 43) {
                hintTarget = missionScripts[missionNumber - 1][scriptStep * 2 + 1];
                // Targets 35, 36, 37, 39 and 41 get no arrow offset; the rest of 32..43 get 20
                // scaled pixels.
                if (hintTarget != 35 && hintTarget != 36 && hintTarget != 37 && hintTarget != 39 && hintTarget != 41) {
                    hintArrowOffset = (short) (20 * scaleNumerator / scaleDenominator);
                } else {
                    hintArrowOffset = 0;
                }
            }
            // Falls back to the base when a multi-target search found nothing, for example target
            // 14 with no matching unit.
            if (hintCount == 0) {
                hintX[0] = (short) (baseX + GameData.spriteData[154] / 2 - screenWidth / 2);
                hintY[0] = (short) (baseY + GameData.spriteData[155] / 2 - viewHeight / 2);
                hintCount = 1;
            }
            hintBlinkTimer = hintBlinkPeriod;
            if (missionScripts[missionNumber - 1][scriptStep * 2] == 2500) {
                if (gameMode == 3) {
                    victoryPending = true;
                    victoryDelay = 16;
                } else {
                    scriptFinished = true;
                }
            }
            // 低12位按区间决定说话人头像及文本编号
            if ((missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0xfff) >= 0 && (missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0xfff) <= 499) {
                portraitId = 97;
                textId = (missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0xfff) - 0 + 65794 - 1;
            }
            if ((missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0xfff) >= 500 && (missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0xfff) <= 999) {
                portraitId = 98;
                // textId is the range base plus the offset within the range, minus 1. For example,
                // code 503 gives 65959 + 3 - 1 = 65961.
                textId = (missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0xfff) - 500 + 65959 - 1;
            }
            if ((missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0xfff) >= 1000 && (missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0xfff) <= 1499) {
                portraitId = 96;
                textId = (missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0xfff) - 1000 + 65603 - 1;
            }
            if ((missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0xfff) >= 1500 && (missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0xfff) <= 1999) {
                portraitId = 94;
                textId = (missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0xfff) - 1500 + 65538 - 1;
            }
            if ((missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0xfff) >= 2000 && (missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0xfff) <= 2499) {
                portraitId = 95;
                textId = (missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0xfff) - 2000 + 65595 - 1;
            }
            // Code 2501 shows no portrait and spans the screen minus an 8-pixel scaled margin. Its
            // text depends on faction, each such step adds 5 to missionBonus, and its panel is 40
            // scaled pixels tall instead of 30.
            if ((missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0xfff) == 2501) {
                portraitPose = 0;
                portraitId = 0;
                messageWidth = (short) (screenWidth - 8 * scaleNumerator / scaleDenominator);
                plainMessage = true;
                if (faction == 102) {
                    textId = 65537;
                }
                if (faction == 103 || faction == 104) {
                    textId = 65536;
                }
                missionBonus += 5;
                messagePanelHeight = (short) (40 * scaleNumerator / scaleDenominator);
            } else {
                // Bits 12-13 select pose 0..3. For example, code 0x2000 | 10 gives pose 2 with
                // text offset 10 in the first range.
                portraitPose = (missionScripts[missionNumber - 1][(scriptStep - 0) * 2] & 0x3000) / 4096;
                // Leaves room for the portrait chosen above, read from its sprite entry, so a
                // range match must have set portraitId first.
                messageWidth = (short) (screenWidth - GameData.spriteData[portraitId * 10 + 4] - GameData.spriteData[374] - 0 * scaleNumerator / scaleDenominator);
                plainMessage = false;
                messagePanelHeight = (short) (30 * scaleNumerator / scaleDenominator);
            }
            // The text area is 8 scaled pixels shorter than its panel.
            messageHeight = (short) (messagePanelHeight - 8 * scaleNumerator / scaleDenominator);
            messageBox = null;
            messageBox = createTextBox(messageWidth, messageHeight, 0, 37);
            addTextItem(messageBox, null, null);
            String s = GameData.getText(textId);
            addTextItem(messageBox, s, plainStyle);
            // Advanced only after the box is built, so the next call reads the following pair.
            scriptStep++;
        }
    }

    /**
     * Scans the current mission's script once for flags, may place the beacon object, then shows
     * the first step.
     */
    public static void startMissionScript() {
        int step = 0;
        int markBeacon = 1;
        scriptStep = 0;
        scriptRunning = true;
        scriptVisible = true;
        scriptFinished = false;
        scriptTimer = 0;
        // Saved so nextScriptStep can restore timer when the script ends.
        currentDelay = timer;
        spawnBeacon = false;
        // Relies on the row ending with 2500; without it the scan runs off the array.
        for (; missionScripts[missionNumber - 1][step * 2] != 2500; step++) {
            // Any speaker code in 500..999 requests the beacon. Any step targeting 66 stops the
            // beacon being marked with 30000.
            if ((missionScripts[missionNumber - 1][step * 2] & 0xfff) >= 500 && (missionScripts[missionNumber - 1][step * 2] & 0xfff) <= 999) {
                spawnBeacon = true;
            }
            if (missionScripts[missionNumber - 1][step * 2 + 1] == 66) {
                markBeacon = 0;
            }
        }
        if (spawnBeacon) {
            int tileX = mapWidth / 2;
            int tileY = mapHeight / 2;
            // 随机寻找一个可放置的地块
            for (; (tileMap[tileX][tileY][1] & 0x40) == 64 || (tileMap[tileX][tileY][0] & 0x3f) < 12 || (tileMap[tileX][tileY][0] & 0x3f) > 39; tileX = GameData.random(mapWidth
                    - 4) + 2, tileY = GameData.random(mapHeight - 4) + 2) {}
            // Type 50 is the object that hint targets 2 and 66 look for.
            int index = spawnObject(50, tileX * tileWidth, tileY * tileHeight, true);
            if (index >= 0) {
                selectObject((short) (index + 100));
                if (markBeacon != 0) {
                    objects[index][3] = 30000;
                }
            }
        }
        // Shows the first step at once.
        nextScriptStep();
    }

    public static void initUpgradeMenu() {
        upgradeColumns = 8;
        upgradeMenuWidth = upgradeColumns * GameData.spriteData[794] + (upgradeColumns + 1) * (2 * scaleNumerator / scaleDenominator);
        // Drops columns until the row fits the screen minus an 8-pixel scaled margin. For example,
        // with 20-pixel icons, a gap of 2 and a 176-pixel screen, 8 columns need 178 and 7 need
        // 156.
        while (upgradeMenuWidth > screenWidth - 8 * scaleNumerator / scaleDenominator) {
            upgradeColumns--;
            upgradeMenuWidth = upgradeColumns * GameData.spriteData[794] + (upgradeColumns + 1) * (2 * scaleNumerator / scaleDenominator);
        }
        upgradeMenuX = (screenWidth - upgradeMenuWidth) / 2;
        upgradeMenuY = screenHeight - 28 * scaleNumerator / scaleDenominator;
        // Display order of upgrade ids. Cursor plus scroll indexes this array, so the sum must
        // stay below 8.
        upgradeOrder = new int[8];
        upgradeOrder[0] = 1;
        upgradeOrder[1] = 6;
        upgradeOrder[2] = 8;
        upgradeOrder[3] = 4;
        upgradeOrder[4] = 5;
        upgradeOrder[5] = 2;
        upgradeOrder[6] = 7;
        upgradeOrder[7] = 3;
        upgradeScroll = 0;
        upgradeCursor = 0;
        upgradeConfirmed = false;
        upgradeMenuVisible = true;
        upgradeMenuSlideY = (short) upgradeMenuY;
        upgradeMenuSlideStep = 1;
        upgradeInfoWidth = (short) (upgradeMenuWidth - 8 * scaleNumerator / scaleDenominator);
        // The info box fills the space between the header sprites and the menu row, less 6 scaled
        // pixels.
        upgradeInfoHeight = (short) (upgradeMenuY - GameData.spriteData[665] - 6 * scaleNumerator / scaleDenominator - GameData.spriteData[685] - GameData.spriteData[795] - GameData.spriteData[695] - GameData.spriteData[705]);
        upgradeInfoX = (short) (upgradeMenuX + 4 * scaleNumerator / scaleDenominator);
        upgradeInfoY = (short) (GameData.spriteData[665] + 0 * scaleNumerator / scaleDenominator + GameData.spriteData[685] + GameData.spriteData[795] + GameData.spriteData[695] + GameData.spriteData[705]);
        // Called last because it reads the order, cursor and box size set above.
        updateUpgradeInfo();
    }

    // 根据当前选中的升级项重建说明文本框
    public static void updateUpgradeInfo() {
        upgradeInfoBox = null;
        upgradeInfoBox = createTextBox(upgradeInfoWidth, upgradeInfoHeight, 0, 72);
        addTextItem(upgradeInfoBox, null, null);
        String s = GameData.getText(65783 + upgradeOrder[upgradeCursor + upgradeScroll] - 1);
        addTextItem(upgradeInfoBox, s, titleStyle);
        // Spacer items carry their height as a Byte, scaled like the other sizes.
        addTextItem(upgradeInfoBox, new Byte((byte) (2 * scaleNumerator / scaleDenominator)), spacerStyle);
        // Unowned upgrades (level 0) show only one fixed text.
        if (upgradeLevels[upgradeOrder[upgradeCursor + upgradeScroll]] > 0) {
            String s1 = GameData.getText(65769 + upgradeOrder[upgradeCursor + upgradeScroll] - 1);
            addTextItem(upgradeInfoBox, s1, bodyStyle);
            addTextItem(upgradeInfoBox, new Byte((byte) (4 * scaleNumerator / scaleDenominator)), spacerStyle);
            // Stored level 1 shows the base values; for example, id 1 at stored level 3 shows 150%
            // and 20.
            int level = upgradeLevels[upgradeOrder[upgradeCursor + upgradeScroll]] - 1;
            if (upgradeOrder[upgradeCursor + upgradeScroll] == 1) {
                String s2 = new StringBuffer().append(GameData.getText(65768)).append(": ").append(100 + level * 25).append("%")
                        .toString();
                addTextItem(upgradeInfoBox, s2, bodyStyle);
                String s3 = new StringBuffer().append(GameData.getText(65777)).append(": ").append(10 + level * 5).append(GameData.getText(65793))
                        .toString();
                addTextItem(upgradeInfoBox, s3, bodyStyle);
            }
            if (upgradeOrder[upgradeCursor + upgradeScroll] == 2) {
                String s2 = new StringBuffer().append(GameData.getText(65768)).append(": ").append(100 + level * 25).append("%")
                        .toString();
                addTextItem(upgradeInfoBox, s2, bodyStyle);
                String s3 = new StringBuffer().append(GameData.getText(65777)).append(": ").append(35 + level * 10).append(GameData.getText(65793))
                        .toString();
                addTextItem(upgradeInfoBox, s3, bodyStyle);
            }
            if (upgradeOrder[upgradeCursor + upgradeScroll] == 3) {
                String s2 = new StringBuffer().append(GameData.getText(65782)).append(": ").append(100 + level * 25).append("%")
                        .toString();
                addTextItem(upgradeInfoBox, s2, bodyStyle);
                String s3 = new StringBuffer().append(GameData.getText(65777)).append(": ").append(30 + level * 10).append(GameData.getText(65793))
                        .toString();
                addTextItem(upgradeInfoBox, s3, bodyStyle);
            }
            if (upgradeOrder[upgradeCursor + upgradeScroll] == 4) {
                String s2 = new StringBuffer().append(GameData.getText(65792)).append(": ").append(125 + level * 25).append("%")
                        .toString();
                addTextItem(upgradeInfoBox, s2, bodyStyle);
                String s3 = new StringBuffer().append(GameData.getText(65777)).append(": ").append(20 + level * 10).append(GameData.getText(65793))
                        .toString();
                addTextItem(upgradeInfoBox, s3, bodyStyle);
            }
            if (upgradeOrder[upgradeCursor + upgradeScroll] == 6) {
                // Id 6 shows a different text per level instead of numbers.
                String s2 = GameData.getText(65778 + level);
                addTextItem(upgradeInfoBox, s2, bodyStyle);
            }
            if (upgradeOrder[upgradeCursor + upgradeScroll] == 7) {
                String s2 = new StringBuffer().append(GameData.getText(65777)).append(": ").append(30 + level * 10).append(GameData.getText(65793))
                        .toString();
                addTextItem(upgradeInfoBox, s2, bodyStyle);
            }
            if (upgradeOrder[upgradeCursor + upgradeScroll] == 8) {
                String s2 = new StringBuffer().append(GameData.getText(65782)).append(": ").append(150 + level * 15).append("%")
                        .toString();
                addTextItem(upgradeInfoBox, s2, bodyStyle);
                String s3 = new StringBuffer().append(GameData.getText(65777)).append(": ").append(30 + level * 15).append(GameData.getText(65793))
                        .toString();
                addTextItem(upgradeInfoBox, s3, bodyStyle);
            }
        } else {
            String s1 = GameData.getText(65791);
            addTextItem(upgradeInfoBox, s1, bodyStyle);
        }
        addTextItem(upgradeInfoBox, new Byte((byte) (4 * scaleNumerator / scaleDenominator)), spacerStyle);
    }
}
