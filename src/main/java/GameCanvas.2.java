import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose update() runs one tick of the active screen; the screen id is held in lastKey,
 * and all game state is static, so every screen reads and writes the same fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static boolean suspended = false;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int[] levelIds;
    static long epoch = 0;
    static Image logo = null;
    static int screenState = 0;
    static boolean logoReady = false;
    static int lastKey = -1;
    static byte[] keys = new byte[22];
    public static short defaultSpeed = 6000;
    public static short timer = 6000;
    public static short currentDelay = GameCanvas.timer;
    public static short idealRange;
    public static short playerY;
    public static short scrollY;
    public static short playerHeight;
    public static short scrollX;
    public static short cursorY;
    public static short focusY;
    public static short playerX;
    public static short playerY2;
    public static short prevX;
    public static short prevY;
    public static short rowCount;
    public static short columnCount;
    public static short speedLimitY;
    public static short speedLimitX;
    public static short facingDir2;
    public static short altWeaponA;
    public static short activeBallIndex;
    public static boolean canScroll;
    public static short subPixelX;
    public static short subPixelY;
    public static int tileWidth;
    public static int tileHeight;
    public static short targetEnemy;
    public static boolean attacking;
    public static short aimAngle;
    public static short shotPower;
    public static short anchorX;
    public static short anchorY;
    public static short aimStep;
    public static short bonusPoints;
    public static short chargeTicks;
    public static short comboTimer;
    public static short enemyCount3;
    public static short speedEffectTimer;
    public static short bonusTimer;
    public static short boostTimer;
    public static short guardTimer;
    public static short bonusLuck;
    public static short bonusMagic;
    public static short shakeTimer;
    public static boolean gameOverFlag;
    public static short flashTimer;
    public static short ammoAmount;
    public static short reloadTimer;
    public static short gearState;
    public static short[][] offsetTable;
    public static short alertTimer;
    public static int endCount;
    public static int nearDist = 0;
    public static int distSq = 0;
    public static int boardCellCount;
    public static int alertDist;
    public static int enemyCount;
    public static short[][] itemTable;
    public static short itemCount;
    public static short unitLimit;
    public static short activeOffset;
    public static short spawnLimit;
    public static byte inputMode;
    public static byte lastKey2;
    public static int frameTotal;
    public static short charge;
    public static short chargeScale;
    public static short lives;
    public static short ammoTick;
    public static int currentScore;
    public static int currentDepth;
    public static int gold;
    public static int goldPending;
    public static short timeBonusRate;
    public static int attackTimer;
    public static int cooldown;
    public static int attackAmount;
    public static int dropX;
    public static int dropY;
    public static short powerPct;
    public static short comboA;
    public static short comboB;
    public static short kills;
    public static short chaseX;
    public static short chaseY;
    public static short itemDistance;
    public static short nearestDistance;
    public static short sceneHeight;
    public static short bgId;
    public static byte introFlag;
    public static byte altWeaponB;
    public static byte levelSpriteB;
    public static byte altWeaponValue;
    public static byte levelSpriteF;
    public static byte levelSpriteH;
    public static short bonus;
    public static byte weaponType;
    public static byte mode;
    public static byte currentWeaponAlt;
    public static short[][] blockGrid;
    public static short alertLevel;
    public static int menuY;
    public static boolean autoFill;
    public static boolean fireHeld;
    public static boolean menuVisible;
    public static short menuIndex;
    public static short menuColumns;
    public static boolean bossSpawned;
    public static boolean waitFlag;
    public static boolean climbFlag;
    public static boolean bossFlag;
    public static short gravityX;
    public static short bossTimer;
    public static boolean comboBroken;
    public static boolean canAlert;
    public static short dashX;
    public static short shakeOffset;
    public static short countStep;
    public static int timeBonusScore;
    public static boolean countFinished;
    public static short keyCode;
    public static short actionType;
    public static short[][] highscoreTable;
    public static short eventTick;
    public static short eventInterval;
    public static byte lastDirection;
    public static int currentLevel2;
    public static int bestScore;
    public static int bestDepth;
    public static int bestLevel;
    public static short scaleDivisor;
    public static short frameTick;
    public static boolean hasAltExit;
    public static short mapWidth;
    public static short mapHeight;
    public static byte[][][] tileData;
    public static short[][] enemies;
    public static short[][] unitData;
    public static short[][] effectData;
    public static short effectCount2;
    public static boolean ballLost;
    public static short effectType;
    public static short currentStage;
    public static short stageStep;
    public static boolean fadeFlag;
    public static boolean canAdvance;
    public static boolean entering;
    public static short fadeAlpha;
    public static short[] presetX;
    public static short[] presetY;
    public static short animFrame;
    public static short effectVolume;
    public static short frameTimer;
    public static short frameDelay;
    public static boolean checkpointReached;
    public static short checkpointLevel;
    public static short expRequired;
    public static short comboTimer2;
    public static boolean bossMode;
    public static short dialogType;
    public static boolean collectedKey;
    public static boolean completed;
    public static short bonusCount;
    public static boolean bonusFlag;
    public static short viewHeight;
    public static short[] levelBonus;
    public static boolean dead;
    public static boolean forceAttack;
    public static boolean noStaminaLoss;
    public static int lastSelection;
    public static byte chargeLevel;
    public static byte attackRange;
    public static byte iconByte;
    public static short[][] stageEvents;

    /**
     * Runs one tick for the screen in lastKey: 1 and 2 step through splash images, 3 exits, 80
     * passes to 81, 81 is gameplay, 84 slides the menu, 97 counts down the time bonus, 113 runs
     * the result screen.
     */
    public void update() {
        switch (lastKey) {
            case 1:
                // An image is shown for at least 3000 ms. An epoch of 0 means the next image is
                // due at once, both on the first call and after a failed load.
                if (System.currentTimeMillis() >= epoch + 3000 || epoch == 0) {
                    epoch = System.currentTimeMillis();
                    try {
                        if (screenState == 3) {
                            new ProgressTask(GameMidlet.canvas, 1, 516);
                            logo = null;
                            logoReady = true;
                        } else if (screenState < 3) {
                            // States 0 to 2 load zero-padded names, so state 2 loads "/s02.png".
                            // Only the else branch below drops the zero.
                            logo = Image.createImage("/s0" + (screenState) + "." + ("png"));
                            logoReady = true;
                            screenState++;
                        } else {
                            logo = Image.createImage("/s" + (screenState) + "." + ("png"));
                            logoReady = true;
                            screenState++;
                        }
                    } catch (Exception e) {
                        screenState++;
                        logoReady = false;
                        logo = null;
                        epoch = 0;
                    }
                }
                break;
            case 2:
                if (System.currentTimeMillis() >= epoch + 3000 || epoch == 0) {
                    epoch = System.currentTimeMillis();
                    try {
                        // Indexes below 10 are zero-padded: 7 gives "/s07.png" and 12 gives
                        // "/s12.png".
                        if (screenState < 10) {
                            logo = Image.createImage("/s0" + (screenState) + "." + ("png"));
                        } else {
                            logo = Image.createImage("/s" + (screenState) + "." + ("png"));
                        }
                        screenState++;
                    } catch (Exception e) {
                        screenState++;
                        logoReady = false;
                        logo = null;
                        epoch = 0;
                        // The splash run ends only when a load fails after index 6. If "/s07.png"
                        // is missing, screenState becomes 8 and the game moves on to screen 14.
                        if (screenState > 6) {
                            setScreen(4);
                            GameMidlet.enterScreen(14);
                            GameMidlet.enableInput();
                        }
                    }
                }
                break;
            case 3:
                GameMidlet.midlet.destroyApp(false);
                break;
            case 80:
                setScreen(81);
                break;
            case 81:
                // Main gameplay tick
                gold = 0;
                dropX = -1;
                dropY = -1;
                if (!fadeFlag) {
                    // Charge gauge update
                    if (chargeLevel >= 50 || (chargeLevel > 25 && chargeLevel < 50 && timer % 2 == 0) || (chargeLevel < 25 && timer % 3 == 0)) {
                        frameTotal = scoreThreat(playerX + GameMidlet.spriteData[154] / 2, playerY2 + GameMidlet.spriteData[155], 6) * chargeScale / 100;
                    }
                    if (frameTotal > 5000)
                        frameTotal = 5000;

                    // The per-tick change is frameTotal/50 - 50: 5000 gives +50, 2500 gives 0 and
                    // 1000 gives -30. Below 250 a further 50 - frameTotal/5 is taken, so 0 costs
                    // 100 per tick. Charge is then kept in 0..1000, and is held at 0 while
                    // bonusLuck runs.
                    charge += frameTotal / 50 - 50;
                    if (frameTotal < 250)
                        charge -= 50 - frameTotal / 5;
                    if (bonusLuck > 0)
                        charge = 0;
                    if (charge < 0)
                        charge = 0;
                    if (charge > 1000)
                        charge = 1000;

                    if (charge > 500 && !bossMode && !dead) {
                        // The divisor falls as bonus rises. With bonus 0, a charge of 1000 drains
                        // 520/25 = 20 per tick; with bonus 750 (the cap set below) the divisor is
                        // 10. A charge of 501 drains 21/25 = 0.
                        int drain = (charge - 480) / (25 - bonus / 50);
                        ammoTick -= drain;
                    }
                    // gearState 1 survives the reset and the 300 threshold, but a charge above 600
                    // overrides it with 3.
                    if (gearState != 1)
                        gearState = 0;
                    if (charge > 300 && gearState != 1)
                        gearState = 2;
                    if (charge > 600)
                        gearState = 3;
                    if (charge > 500 && charge < 750 && timer % 10 == 0 && !fadeFlag && bonusLuck == 0) {
                    }
                    if (charge >= 750 && charge < 950 && timer % 10 == 0 && !fadeFlag && bonusLuck == 0) {
                    }
                    if (charge >= 950 && timer % 10 == 0 && !fadeFlag && bonusLuck == 0) {
                    }
                }

                // Running out of ammoTick costs a life and refills it to 1000. The last life
                // starts the end sequence with code 103, which is later copied to keyCode for
                // screen 112. The timeout at the end of the tick uses 104 instead.
                if (ammoTick < 0) {
                    lives--;
                    ammoTick = 1000;
                    if (lives == 0) {
                        climbFlag = true;
                        gravityX = 103;
                        bossFlag = true;
                        bossSpawned = true;
                        bossTimer = 16;
                        if (checkpointReached) {
                            bossTimer += 28;
                            addMessage(GameMidlet.getString(58));
                            if (currentScore > bestScore)
                                addMessage(GameMidlet.getString(69));
                        }
                    }
                }

                // Before the checkpoint, weaponType selects which pair of fields feeds mode and
                // currentWeaponAlt.
                if (!checkpointReached) {
                    if (weaponType == 1) {
                        mode = introFlag;
                        currentWeaponAlt = levelSpriteB;
                    }
                    if (weaponType == 2) {
                        mode = altWeaponB;
                        currentWeaponAlt = altWeaponValue;
                    }
                }

                if (mode == 5 && sceneHeight > 0)
                    sceneHeight--;

                if (bossMode && !fadeFlag && (dialogType == 8 || dialogType == 9 || dialogType == 10)) {
                    // Completion needs the filled count to reach the full cell count. With integer
                    // percent, 99 of 100 cells gives 99 and does not complete. mapWidth *
                    // mapHeight must not be zero.
                    powerPct = countFilledTiles();
                    if (powerPct * 100 / (mapWidth * mapHeight) >= 100)
                        completed = true;
                }

                if (!bossMode) {
                    // After the weaponType 1 branch runs, comboTimer2 blocks the button for 20
                    // ticks. forceAttack acts once and is then cleared.
                    if ((isButtonHeld(mode) && comboTimer2 == 0) || forceAttack) {
                        forceAttack = false;
                        if (checkpointReached) {
                            kills = 0;
                            comboB = 0;
                            comboA = 0;
                            collectReward();
                            gold += expRequired * 50;
                        } else if (weaponType == 1 && altWeaponB != 0) {
                            comboTimer2 = 20;
                            // The remaining time is quartered and topped up, so 6000 becomes 1500
                            // + 50 * levelSpriteF. defaultSpeed only ever rises.
                            timer = (short) (timer / 4 + levelSpriteF * 50);
                            if (timer > defaultSpeed)
                                defaultSpeed = timer;
                            if (inputMode != 0) {
                                currentStage = inputMode;
                                beginScene();
                                GameMidlet.releaseAll();
                                GameMidlet.requestTrack(4);
                            }
                        } else if (weaponType == 2 || (weaponType == 1 && altWeaponB == 0)) {
                            // weaponType 3 makes the check after this block start the 16-tick
                            // countdown once.
                            weaponType = 3;
                            if (lastKey2 != 0) {
                                currentStage = lastKey2;
                                beginScene();
                                GameMidlet.releaseAll();
                                GameMidlet.requestTrack(4);
                            }
                        }
                    }
                } else {
                    if (!fadeFlag) {
                        updateBoss();
                    }
                }

                if (weaponType == 3 && !fadeFlag && !bossSpawned) {
                    bossSpawned = true;
                    bossTimer = 16;
                }

                if (!fadeFlag) {
                    // iconByte is the modulus here and must not be zero. timer * 23 steps the
                    // offset through its range as timer falls.
                    spawnWave(bgId, (short) (timer * 23 % (iconByte)), (short) (iconByte));
                    updateUnits();
                }
                int i;
                // Unit slots are laid out as activeOffset own units, then enemyCount units from
                // activeOffset, then blockGrid kind-3 units at activeOffset + 6 + i.
                for (i = 0; i < (activeOffset); i++) {
                    updateUnit(i);
                }
                for (i = 0; i < enemyCount; i++) {
                    updateUnit(i + activeOffset);
                }
                for (i = 0; i < 3; i++) {
                    if (blockGrid[i][0] == 3 && (blockGrid[i][3] & 64) == 64) {
                        updateUnit(i + activeOffset + 6);
                    }
                }

                updateOffset(playerX + GameMidlet.spriteData[154] / 2, playerY2 + GameMidlet.spriteData[155] / 2);

                // px2 and py2 are this tick's velocity. The leash and tile effects below scale
                // them without changing rowCount or columnCount, except where those are written
                // directly.
                int px2 = rowCount;
                int py2 = columnCount;

                if (attacking) {
                    activeBallIndex = -1;

                    // aimAngle runs in 64 steps. Facing covers 16-step bands centred on 0, 16, 32
                    // and 48. activeBallIndex is set only within 3 of 8, 24, 40 or 56 and is
                    // otherwise -1. For example, 10 gives facing 3 and ball 3, while 13 gives
                    // facing 3 and ball -1.
                    if (aimAngle >= 56 || aimAngle < 8) facingDir2 = 1;
                    if (aimAngle >= 8 && aimAngle < 24) facingDir2 = 3;
                    if (aimAngle >= 24 && aimAngle < 40) facingDir2 = 0;
                    if (aimAngle >= 40 && aimAngle < 56) facingDir2 = 2;

                    if (aimAngle >= 5 && aimAngle <= 11) activeBallIndex = 3;
                    if (aimAngle >= 21 && aimAngle <= 27) activeBallIndex = 0;
                    if (aimAngle >= 37 && aimAngle <= 43) activeBallIndex = 1;
                    if (aimAngle >= 53 && aimAngle <= 59) activeBallIndex = 2;

                    bonusPoints++;
                    chargeTicks++;
                    if (chargeTicks >= 2)
                        enemyCount3 = 0;
                    if (bonusPoints >= 2)
                        comboTimer = 0;

                    aimStep = 1;

                    // From the 4th attacking tick shotPower decays, and the steps add up: at
                    // bonusPoints 21 it loses 1+2+3+4+5 = 15 per tick. Speed beyond 50 on either
                    // axis costs another 15.
                    if (chargeTicks >= 4) {
                        shotPower--;
                        if (bonusPoints > 5) shotPower -= 2;
                        if (bonusPoints > 10) shotPower -= 3;
                        if (bonusPoints > 15) shotPower -= 4;
                        if (bonusPoints > 20) shotPower -= 5;
                    }
                    if ((rowCount > 50 || columnCount > 50 || rowCount < -50 || columnCount < -50)) {
                        shotPower -= 15;
                    }

                    // aimStep goes 1 → 2 → 4 as enemyCount3 passes 5 and 10. comboBroken overrides
                    // it with 8.
                    if (enemyCount3 > 5) aimStep *= 2;
                    if (enemyCount3 > 10) aimStep *= 2;
                    if (comboBroken) {
                        aimStep = 8;
                        shotPower -= 15;
                    }

                    // shotPower never drops below 10. At that floor, aimStep is 4, or 8 once
                    // bonusPoints is positive.
                    if (shotPower <= 10) {
                        shotPower = 10;
                        aimStep = 4;
                        if (bonusPoints > 0) aimStep = 8;
                    }
                    // distSq keeps last tick's squared distance, so nearDist > distSq means the
                    // target is getting farther away.
                    distSq = nearDist;
                    nearDist = (playerX + GameMidlet.spriteData[154] / 2 - enemies[targetEnemy][0]) * (playerX + GameMidlet.spriteData[154] / 2 - enemies[targetEnemy][0]);
                    nearDist += (playerY2 + GameMidlet.spriteData[155] / 2 - enemies[targetEnemy][1]) * (playerY2 + GameMidlet.spriteData[155] / 2 - enemies[targetEnemy][1]);

                    // Pull only applies beyond alertDist and while moving away. pct falls linearly
                    // from 100 at alertDist to 0 at the limit. For example, limit 10000, alertDist
                    // 2500 and nearDist 4000 give 6000*100/7500 = 80, which plays the alert once.
                    // canAlert is re-armed only back inside alertDist.
                    if (nearDist > alertDist && nearDist > distSq) {
                        byte enemyIdx = -1;
                        // If several entries have kind 4, the last one wins. Its presence switches
                        // the limit from boardCellCount to endCount.
                        for (i = 0; i < 3; i++) {
                            if (blockGrid[i][0] == 4)
                                enemyIdx = (byte) i;
                        }

                        int pct;
                        if (enemyIdx == -1) {
                            pct = (boardCellCount - nearDist) * 100 / (boardCellCount - alertDist);
                        } else {
                            pct = (endCount - nearDist) * 100 / (endCount - alertDist);
                        }
                        if (pct <= 80 && canAlert) {
                            GameMidlet.requestTrack(14);
                            canAlert = false;
                        }
                        // The velocity scale never drops below a quarter.
                        if (pct < 25) pct = 25;
                        if (enemyIdx >= 0) {
                            blockGrid[enemyIdx][1]--;
                            blockGrid[enemyIdx][3] |= 64;
                        }
                        px2 = px2 * pct / 100;
                        py2 = py2 * pct / 100;

                        // Reaching the limit while still moving away ends the attack, clears the
                        // target's state 3 and starts the ballLost trail replay.
                        if (nearDist >= boardCellCount && nearDist > distSq && enemyIdx == -1
                                || nearDist >= endCount && nearDist > distSq && enemyIdx >= 0) {
                            attacking = false;
                            enemies[targetEnemy][3] = 0;
                            ballLost = true;
                            GameMidlet.requestTrack(17);
                            alertTimer = 10;
                        }
                    }
                    if (nearDist < alertDist)
                        canAlert = true;

                    // Every third tick the player's foot point is written into effectData. The
                    // index advances only when attackRange > 1, and reaching attackRange calls
                    // trimPath.
                    if (timer % 3 == 0) {
                        effectData[effectCount2][0] = (short) (playerX + GameMidlet.spriteData[154] / 2);
                        effectData[effectCount2][1] = (short) (playerY2 + GameMidlet.spriteData[155]);

                        if (attackRange > 1) {
                            effectCount2++;
                            if (effectCount2 >= (attackRange)) {
                                trimPath();
                                smoothPath((short) 15);
                            }
                        }
                    }

                    if (timer % 1 == 0) {
                        smoothPath((short) 15);
                    }

                    // Radius is 10 plus (shotPower - 50)/20, so 150 gives 15. Blast strength is
                    // shotPower/25 + 5, so 150 gives 11 and the floor of 10 gives 5.
                    int radius = 10;
                    if (shotPower > 50) radius += (shotPower - 50) / 20;

                    if (!fadeFlag)
                        applyBlast((short) (shotPower / 25 + 5), anchorX, anchorY, (short) 2, (short) radius, (short) 0);
                }

                // effectType steps once per tick until it catches up with effectCount2, then the
                // replay ends.
                if (ballLost) {
                    effectType++;
                    if (timer % 3 == 0) {
                        effectData[effectCount2][0] = (short) (playerX + GameMidlet.spriteData[154] / 2);
                        effectData[effectCount2][1] = (short) (playerY2 + GameMidlet.spriteData[155]);
                        if (attackRange > 1) {
                            effectCount2++;
                            if (effectCount2 == (attackRange - 1)) {
                                trimPath();
                                smoothPath((short) 15);
                            }
                            smoothPath((short) 15);
                        }
                    }
                    if (effectType >= effectCount2) {
                        ballLost = false;
                        effectType = 0;
                    }
                }

                // While fading, timer is held above 50 by reloading currentDelay. In boss mode, a
                // value in 28001..28999 jumps back to 29999, so a boss timer that starts above
                // 28000 never runs out.
                if (timer > 0) {
                    timer--;
                    if (fadeFlag && timer < 50) {
                        timer = currentDelay;
                    }
                    if (bossMode && timer < 29000 && timer > 28000) {
                        timer = 29999;
                    }
                    if ((timer == 150 || timer == 100 || timer == 50) && !bossSpawned && !fadeFlag) {
                        GameMidlet.requestTrack(16);
                    }
                }
                // climbFlag makes the timeout fire only once, with code 104. The checkpoint run
                // adds 28 ticks so its messages can show.
                if (timer <= 0 && !climbFlag) {
                    climbFlag = true;
                    bossSpawned = true;
                    bossFlag = true;
                    gravityX = 104;
                    bossTimer = 16;
                    if (checkpointReached) {
                        bossTimer += 28;
                        addMessage(GameMidlet.getString(58));
                        if (currentScore > bestScore)
                            addMessage(GameMidlet.getString(69));
                    }
                }

                if (cooldown > 0) cooldown--;
                if (comboTimer2 > 0) comboTimer2--;

                // In checkpoint mode bonus grows by 1 every 10 ticks, up to 750.
                if (checkpointReached && timer % 10 == 0) {
                    bonus++;
                    if (bonus > 750) bonus = 750;
                }

                // fadeAlpha rises 2 per tick up to 32, which takes 16 ticks from 0, matching the
                // 16-tick bossTimer.
                if (bossFlag && bossTimer <= 16) {
                    if (fadeAlpha < 32) fadeAlpha += 2;
                    else bossFlag = false;
                }

                // While fading, velocity decays to two thirds each tick; for example 90 → 60 → 40
                // → 26.
                if (fadeFlag) {
                    rowCount = (short) (rowCount * 2 / 3);
                    columnCount = (short) (columnCount * 2 / 3);

                    if (canAdvance) {
                        if (fadeAlpha < 32) fadeAlpha += 2;
                        else {
                            canAdvance = false;
                            // Stage-end effects apply only when the scene reached is the one named
                            // by inputMode. altWeaponB 5, 6 and 7 each select a different item or
                            // timer change.
                            if (currentStage == inputMode) {
                                weaponType = 2;
                                kills = 0;
                                comboB = 0;
                                comboA = 0;
                                if (altWeaponB == 6) {
                                    for (i = 0; i < itemCount; i++) {
                                        if (itemTable[i][2] == 100 && itemTable[i][4] == 1)
                                            itemTable[i][4] = 2;
                                    }
                                }
                                if (altWeaponB == 5) {
                                    // Mode 5 counts sceneHeight down every tick (see above). timer
                                    // is raised so it lasts at least that long; for example
                                    // altWeaponValue 4 gives 200.
                                    sceneHeight = (short) (altWeaponValue * 50);
                                    if (timer < sceneHeight) timer = sceneHeight;
                                }
                                if (altWeaponB == 7) {
                                    for (i = 0; i < itemCount; i++) {
                                        if ((itemTable[i][2] == 90 || itemTable[i][2] == 91) && itemTable[i][4] == 1) {
                                            itemTable[i][4] = 2;
                                        } else if (itemTable[i][2] == 91 && itemTable[i][4] == 2) {
                                            itemTable[i][4] = 0;
                                            removeSorted((short) (100 + i));
                                        }
                                    }
                                }
                                toggleUnitStates(levelSpriteH);
                                endLevel();
                            }
                        }
                    }

                    if (entering) {
                        if (fadeAlpha > 0) fadeAlpha -= 2;
                        else {
                            entering = false;
                            fadeFlag = false;
                            viewHeight = (short) screenHeight;
                            int key = -1;
                            // This scan covers a fixed 100 rows whatever itemCount is, so
                            // itemTable needs at least 100 rows. The last kind-50 row found gets a
                            // 10-tick timer.
                            for (i = 0; i < 100; i++)
                                if (itemTable[i][2] == 50) key = i;
                            if (key != -1) itemTable[key][3] = 10;
                            // String 99 goes with mode 1, 100 with mode 2, and so on.
                            if (weaponType < 3 && !bossMode) addMessage(GameMidlet.getString(99 + mode - 1));
                            if (weaponType != 3) {
                                GameMidlet.releaseAll();
                                GameMidlet.isSettingSet(3);
                                if (GameMidlet.isSettingSet(1))
                                    GameMidlet.requestTrack(6);
                            }
                        }
                    }
                }

                if (!fadeFlag) {
                    // While running, both limits scale as 300 * shakeOffset / 100, so shakeOffset
                    // 50 gives 150. The tick the timer reaches 0 restores 300. None of these
                    // timers count down during a fade.
                    if (speedEffectTimer > 0) {
                        speedEffectTimer--;
                        if (speedEffectTimer != 0) {
                            speedLimitX = (short) (300 * shakeOffset / 100);
                            speedLimitY = (short) (300 * shakeOffset / 100);
                        } else {
                            speedLimitX = 300;
                            speedLimitY = 300;
                        }
                    }
                    if (boostTimer > 0) boostTimer--;
                    if (guardTimer > 0) guardTimer--;
                    if (bonusLuck > 0) bonusLuck--;
                }

                if (ammoAmount > 0) {
                    ammoAmount--;
                    // When the countdown reaches exactly 12, the player is moved onto the kind-110
                    // item, offset by 6 and 38 scaled pixels. frameTick/scaleDivisor is the pixel
                    // scale used throughout.
                    if (ammoAmount == 12) {
                        for (i = 0; i < 100; i++) {
                            if (itemTable[i][2] == 110) {
                                playerX = (short) (itemTable[i][0] + 6 * frameTick / scaleDivisor);
                                playerY2 = (short) (itemTable[i][1] + 38 * frameTick / scaleDivisor);
                                if (prevY > playerY2) moveSorted((short) 300, true);
                                if (prevY < playerY2) moveSorted((short) 300, false);
                                prevX = playerX;
                                prevY = playerY2;
                            }
                        }
                    }
                }

                if (flashTimer > 0) {
                    flashTimer--;
                    // The blast grows by 2 per tick as flashTimer falls. On its last tick, units
                    // in state 2 or 3 return to state 1 with reloadTimer.
                    applyBlast(41 - flashTimer * 2, (short) (playerX + GameMidlet.spriteData[154] / 2), (short) (playerY2 + GameMidlet.spriteData[155] / 2), (short) 1, (short) 4, (short) 4);
                    if (flashTimer == 1) {
                        for (i = 0; i < activeOffset; i++) {
                            if (unitData[i][15] == 2 || unitData[i][15] == 3) {
                                unitData[i][15] = 1;
                                unitData[i][14] = reloadTimer;
                            }
                        }
                    }
                }

                if (bonusMagic > 0) {
                    bonusMagic--;
                    applyBlast(20 - bonusMagic, (short) (playerX + GameMidlet.spriteData[154] / 2), (short) (playerY2 + GameMidlet.spriteData[155] / 2), (short) 50, (short) 100, (short) 2);
                }

                // shakeTimer is not counted down here. It is halved or cleared by the blockGrid
                // pass below.
                if (shakeTimer > 0) {
                    applyBlast(shakeTimer / 2 + 1, (short) (playerX + GameMidlet.spriteData[154] / 2), (short) (playerY2 + GameMidlet.spriteData[155] / 2), (short) (5 * dashX / 100), (short) (15 * dashX / 100), (short) 1);
                }

                // When it runs out, idealRange reloads to a value from 5 to 54.
                if (idealRange > 0) idealRange--;
                else idealRange = (short) (GameMidlet.randomBelow(50) + 5);

                // When bossTimer runs out, one path is chosen. Without climbFlag it goes to screen
                // 96. With climbFlag before the checkpoint, screen 112 gets keyCode 103 or 104.
                // Otherwise the best score is saved and the game returns to screen 0. A boss win
                // resets bonus to 250 unless noStaminaLoss is set.
                if (bossSpawned || waitFlag) {
                    if (bossTimer > 0) bossTimer--;
                    else {
                        if (waitFlag) waitFlag = false;
                        if (bossSpawned) {
                            if (!bossMode) {
                                bossSpawned = false;
                                if (!climbFlag) {
                                    lastSelection = -1;
                                    setScreen(96);
                                } else if (!checkpointReached) {
                                    keyCode = gravityX;
                                    setScreen(112);
                                } else {
                                    if (currentScore > bestScore) {
                                        bestScore = currentScore;
                                        bestLevel = checkpointLevel;
                                        saveGame();
                                    }
                                    GameMidlet.releaseAll();
                                    lastDirection = -1;
                                    GameMidlet.requestTrack(1);
                                    GameMidlet.history.removeAllElements();
                                    GameMidlet.enterScreen(0);
                                    GameMidlet.enableInput();
                                }
                            } else {
                                bossMode = false;
                                bossSpawned = false;
                                if (!noStaminaLoss) bonus = 250;
                                if (hasAltExit) {
                                    setScreen(80);
                                } else {
                                    GameMidlet.releaseAll();
                                    lastDirection = -1;
                                    GameMidlet.requestTrack(1);
                                    GameMidlet.history.removeAllElements();
                                    GameMidlet.enterScreen(0);
                                    GameMidlet.enableInput();
                                }
                            }
                        }
                    }
                }

                // Column 3 is a per-item timer. A kind-50 item in state 2 is removed when its
                // timer reaches 1, and kinds 120..128 are removed when it reaches 0 outside a
                // fade. Sorted-list ids are unit index for units, 100 + index for items and 300
                // for the player.
                for (i = 0; i < itemCount; i++) {
                    if (itemTable[i][3] > 0) {
                        itemTable[i][3]--;
                        if (itemTable[i][3] == 1 && itemTable[i][2] == 50 && itemTable[i][4] == 2) {
                            itemTable[i][4] = 0;
                            removeSorted((short) (100 + i));
                        }
                        if (!fadeFlag) {
                            if (itemTable[i][3] <= 0 && itemTable[i][2] >= 120 && itemTable[i][2] < 129) {
                                itemTable[i][4] = 0;
                                removeSorted((short) (100 + i));
                            }
                            if (itemTable[i][2] == 10 && itemTable[i][4] != 0) {
                                // For kind 10 the timer is an animation phase: +7 per tick, plus a
                                // random 10..30 when it lands on a multiple of 5. size is (phase %
                                // 5 + 4) squared, giving 16..64. offsetTable needs 64 rows, and
                                // its values are in thousandths.
                                itemTable[i][3] += 7;
                                if (itemTable[i][3] % 5 == 0)
                                    itemTable[i][3] += (GameMidlet.randomBelow(5) + 2) * 5;
                                short size = (short) ((itemTable[i][3] % 5 * 1 + 4) * (itemTable[i][3] % 5 * 1 + 4));
                                applyBlast(4, (short) (itemTable[i][0] + 8 * frameTick / scaleDivisor + offsetTable[(itemTable[i][3] / 5) % 64][0] * size * frameTick / (1000 * scaleDivisor)), (short) (itemTable[i][1] + 2 * frameTick / scaleDivisor + offsetTable[(itemTable[i][3] / 5) % 64][1] * size * frameTick / (1000 * scaleDivisor)), (short) (5), (short) (15), (short) 0);
                            }
                        }
                    }
                }

                updateMessages();

                // Each tick adds 25. Going past 1000 converts to a life while lives < 3, otherwise
                // it is capped; for example 990 + 25 with 2 lives becomes 3 lives and 15.
                if (bonusTimer > 0) {
                    bonusTimer--;
                    ammoTick += 25;
                    if (ammoTick > 1000) {
                        if (lives < 3) {
                            ammoTick -= 1000;
                            lives++;
                        } else
                            ammoTick = 1000;
                    }
                }

                // i is reused as a flag for any active entry without bit 2. firstEnemy is 1-based,
                // so 0 means none.
                i = 0;
                int firstEnemy = 0;
                for (int s = 0; s < 3; s++) {
                    if (blockGrid[s][0] != 0 && (blockGrid[s][3] & 2) == 0) {
                        i = 1;
                        if (firstEnemy == 0) firstEnemy = s + 1;
                    }

                    // Entries with bit 64 count down column 1. Kind 4 is counted at the leash
                    // instead, and kind 1 only counts while gameOverFlag is set; otherwise it
                    // halves shakeTimer.
                    if (blockGrid[s][0] != 0 && (blockGrid[s][3] & 64) == 64) {
                        if (blockGrid[s][1] > 0 && blockGrid[s][0] != 1 && blockGrid[s][0] != 4) {
                            blockGrid[s][1]--;
                        }
                        if (blockGrid[s][0] == 1) {
                            if (gameOverFlag)
                                blockGrid[s][1]--;
                            else shakeTimer /= 2;
                        }
                        // On expiry, kind 3 frees unit column 4 and kind 2 frees item column 4.
                        // Every kind then has column 0 cleared, so the slot is empty afterwards.
                        if (blockGrid[s][1] <= 0) {
                            if (blockGrid[s][0] == 3) {
                                unitData[blockGrid[s][4]][15] = 0;
                                removeSorted((short) (0 + blockGrid[s][4]));
                            }
                            if (blockGrid[s][0] == 2) {
                                itemTable[blockGrid[s][4]][4] = 0;
                                removeSorted((short) (100 + blockGrid[s][4]));
                            }
                            if (blockGrid[s][0] == 1) {
                                shakeTimer = 0;
                                alertTimer = 10;
                                blockGrid[s][0] = 0;
                                blockGrid[s][3] = 2;
                                alertLevel = nextAlertLevel(alertLevel);
                            }
                            blockGrid[s][0] = 0;
                        }
                    }
                }

                if (i != 0 && alertLevel == 0) alertLevel = (short) firstEnemy;
                if (i == 0 && alertLevel > 0) alertLevel = 0;

                if (alertTimer > 0) alertTimer--;

                boolean moved = false;
                // With no velocity, the walk frame resets and all movement and pickup checks are
                // skipped.
                if (columnCount == 0 && rowCount == 0) {
                    altWeaponA = 0;
                } else {
                    prevX = playerX;
                    prevY = playerY2;
                    // The tile is sampled 6 scaled pixels above the feet. pxp and pyp, the offsets
                    // inside that tile, are divided back to unscaled pixels, so the ranges below
                    // hold at any scale.
                    short pxt = (short) ((playerX + GameMidlet.spriteData[154] / 2) / tileWidth);
                    short pyt = (short) ((playerY2 + GameMidlet.spriteData[155] - 6 * frameTick / scaleDivisor) / tileHeight);
                    short pxp = (short) (playerX + GameMidlet.spriteData[154] / 2 - pxt * tileWidth);
                    short pyp = (short) (playerY2 + GameMidlet.spriteData[155] - 6 * frameTick / scaleDivisor - pyt * tileHeight);
                    pxp = (short) (pxp * scaleDivisor / frameTick);
                    pyp = (short) (pyp * scaleDivisor / frameTick);
                    // Tile ids 12..20 change vertical speed and 21..26 change horizontal speed, in
                    // opposite ways depending on direction. For example, ids 12..17 cut upward
                    // speed to 70% and boost downward speed to 150%.
                    byte tid = (byte) (tileData[pxt][pyt][0] & 63);

                    if (tid >= 12 && tid <= 17 && py2 < 0 && pyp > 2 && pyp < 11) {
                        py2 = py2 * 70 / 100;
                        columnCount += 5;
                    }
                    if (tid >= 12 && tid <= 17 && py2 > 0 && pyp > 2 && pyp < 11) {
                        py2 = py2 * 150 / 100;
                        columnCount -= 5;
                        if (columnCount < 0) columnCount = 0;
                    }
                    if (tid >= 18 && tid <= 20 && py2 < 0 && pyp > 10 && pyp < 15) {
                        py2 = py2 * 175 / 100;
                        columnCount += 8;
                    }
                    if (tid >= 18 && tid <= 20 && py2 > 0 && pyp > 10 && pyp < 15) {
                        py2 = py2 * 60 / 100;
                        columnCount -= 8;
                        if (columnCount < 0) columnCount = 0;
                    }

                    if (tid >= 21 && tid <= 23 && px2 < 0 && pxp > 2 && pxp < 11) {
                        px2 = px2 * 70 / 100;
                        rowCount += 5;
                        if (rowCount < -100) columnCount = (short) (rowCount / 2);
                    }
                    if (tid >= 21 && tid <= 23 && px2 > 0 && pxp > 2 && pxp < 11) {
                        px2 = px2 * 150 / 100;
                        rowCount -= 5;
                        if (rowCount < 0) rowCount = 0;
                        if (rowCount > 100) columnCount = (short) (rowCount / 2);
                    }
                    if (tid >= 24 && tid <= 26 && px2 < 0 && pxp > 5 && pxp < 14) {
                        px2 = px2 * 150 / 100;
                        rowCount += 5;
                        if (rowCount < -100) columnCount = (short) (-rowCount / 2);
                    }
                    if (tid >= 24 && tid <= 26 && px2 > 0 && pxp > 5 && pxp < 14) {
                        px2 = px2 * 70 / 100;
                        rowCount -= 5;
                        if (rowCount < 0) rowCount = 0;
                        if (rowCount > 100) columnCount = (short) (-rowCount / 2);
                    }

                    // Position is kept in hundredths of a pixel. At scale 1, px2 250 moves 2
                    // pixels and leaves 50. The loops handle several pixels in one tick.
                    subPixelX += px2 * frameTick / scaleDivisor;
                    subPixelY += py2 * frameTick / scaleDivisor;

                    while (subPixelX >= 100) {
                        subPixelX -= 100;
                        playerX++;
                        moved = true;
                    }
                    while (subPixelX <= -100) {
                        subPixelX += 100;
                        playerX--;
                        moved = true;
                    }
                    while (subPixelY >= 100) {
                        subPixelY -= 100;
                        playerY2++;
                        moved = true;
                    }
                    while (subPixelY <= -100) {
                        subPixelY += 100;
                        playerY2--;
                        moved = true;
                    }

                    if (playerX < 0) playerX = 0;
                    // The top clamp lets the sprite rise partly above row 0. The bottom clamp
                    // keeps the feet 2 scaled pixels inside the map.
                    if (playerY2 < (-GameMidlet.spriteData[155] + 12 * frameTick / scaleDivisor)) playerY2 = (short) (-GameMidlet.spriteData[155] + 12 * frameTick / scaleDivisor);
                    if (playerX > mapWidth * tileWidth - GameMidlet.spriteData[154]) playerX = (short) (mapWidth * tileWidth - GameMidlet.spriteData[154]);
                    if (playerY2 > mapHeight * tileHeight - GameMidlet.spriteData[155] - 2 * frameTick / scaleDivisor) playerY2 = (short) (mapHeight * tileHeight - GameMidlet.spriteData[155] - 2 * frameTick / scaleDivisor);

                    short pxt2 = (short) ((playerX + GameMidlet.spriteData[154] / 2) / tileWidth);
                    short pyt2 = (short) ((playerY2 + GameMidlet.spriteData[155] - 2 * frameTick / scaleDivisor) / tileHeight);
                    // Two probes 3 scaled pixels either side of the centre, near the feet, are
                    // checked. A hit restores the previous position and stops all velocity, while
                    // the sub-pixel remainder is kept.
                    if (isBlocked((short) (playerX + GameMidlet.spriteData[154] / 2 - 3 * frameTick / scaleDivisor),
                            (short) (playerY2 + GameMidlet.spriteData[155] - 3 * frameTick / scaleDivisor)) ||
                            isBlocked((short) (playerX + GameMidlet.spriteData[154] / 2 + 3 * frameTick / scaleDivisor),
                                    (short) (playerY2 + GameMidlet.spriteData[155] - 3 * frameTick / scaleDivisor))) {
                        playerX = prevX;
                        playerY2 = prevY;
                        columnCount = 0;
                        rowCount = 0;
                        moved = false;
                    }

                    // The player, id 300, is re-sorted whenever its y changes. The flag gives the
                    // direction.
                    if (prevY > playerY2) moveSorted((short) 300, true);
                    if (prevY < playerY2) moveSorted((short) 300, false);

                    if (moved) {
                        if (bossMode) bonusCount++;
                        short px3 = (short) (playerX + GameMidlet.spriteData[154] / 2);
                        short py3 = (short) (playerY2 + GameMidlet.spriteData[155] - 8 * frameTick / scaleDivisor);
                        nearestDistance = (short) (29999);
                        // At low chargeLevel only every 2nd or 3rd item is checked, starting at
                        // timer % step, so each item is visited once every step ticks. The
                        // nearest-item search then covers only that subset.
                        int step = 1;
                        if (chargeLevel < 20) step = 2;
                        if (chargeLevel < 15) step = 3;
                        for (i = timer % step; i < itemCount; i += step) {
                            if (itemTable[i][2] == 100 && itemTable[i][4] == 2) {
                                itemDistance = (short) (Math.abs(px3 - itemTable[i][0]) + Math.abs(py3 - itemTable[i][1]));
                                if (nearestDistance > itemDistance) {
                                    chaseX = itemTable[i][0];
                                    chaseY = itemTable[i][1];
                                    nearestDistance = itemDistance;
                                }
                                // A kind-100 item is collected within an 8-pixel scaled margin.
                                // Clearing bits above 63 of tile layer 1 keeps only the low 6
                                // bits.
                                if (px3 > itemTable[i][0] - 8 * frameTick / scaleDivisor && px3 <= itemTable[i][0] + GameMidlet.spriteData[384] + 8 * frameTick / scaleDivisor && py3 > itemTable[i][1] - 8 * frameTick / scaleDivisor && py3 <= itemTable[i][1] + GameMidlet.spriteData[385] + 8 * frameTick / scaleDivisor) {
                                    tileData[itemTable[i][0] / tileWidth][itemTable[i][1] / tileHeight][1] &= 63;
                                    itemTable[i][4] = 0;
                                    kills++;
                                    removeSorted((short) (100 + i));
                                }
                            }
                            if ((itemTable[i][2] == 90 || itemTable[i][2] == 91) && itemTable[i][4] == 2) {
                                if (!bossMode) {
                                    chaseX = itemTable[i][0];
                                    chaseY = itemTable[i][1];
                                    if (px3 > itemTable[i][0] - 24 * frameTick / scaleDivisor && px3 <= itemTable[i][0] + GameMidlet.spriteData[384] + 24 * frameTick / scaleDivisor && py3 > itemTable[i][1] - 24 * frameTick / scaleDivisor && py3 <= itemTable[i][1] + GameMidlet.spriteData[385] + 24 * frameTick / scaleDivisor) {
                                        itemTable[i][2] = 0;
                                        kills++;
                                    }
                                } else {
                                    // In boss mode the box uses chaseX and chaseY as set by
                                    // earlier items in this scan, not this item's own position.
                                    if (px3 > chaseX - 2 * frameTick / scaleDivisor && px3 <= chaseX + 24 * frameTick / scaleDivisor && py3 > chaseY - 2 * frameTick / scaleDivisor && py3 <= chaseY + 24 * frameTick / scaleDivisor) {
                                        itemTable[i][2] = 0;
                                        collectedKey = true;
                                    }
                                }
                            }
                            if (itemTable[i][2] == 110) {
                                // autoFill is reset for each kind-110 item, so the last one
                                // scanned decides. It is only re-evaluated on ticks when the
                                // player moves.
                                autoFill = false;
                                if (px3 > itemTable[i][0] - 4 * frameTick / scaleDivisor && px3 <= itemTable[i][0] + GameMidlet.spriteData[74] + 4 * frameTick / scaleDivisor && py3 > itemTable[i][1] - 4 * frameTick / scaleDivisor && py3 <= itemTable[i][1] + GameMidlet.spriteData[75] + 4 * frameTick / scaleDivisor) {
                                    autoFill = true;
                                }
                            }
                            if (itemTable[i][2] >= 120 && itemTable[i][2] < 129 && itemTable[i][4] == 2) {
                                if (px3 > itemTable[i][0] - 4 * frameTick / scaleDivisor && px3 <= itemTable[i][0] + GameMidlet.spriteData[484] + 4 * frameTick / scaleDivisor && py3 > itemTable[i][1] - 4 * frameTick / scaleDivisor && py3 <= itemTable[i][1] + GameMidlet.spriteData[485] + 4 * frameTick / scaleDivisor) {
                                    // The power-up kind is re-rolled at pickup, and boss mode
                                    // always gives 128. Its message is string 108 + (kind - 120).
                                    itemTable[i][2] = (short) (120 + pickTileKind());
                                    if (bossMode) itemTable[i][2] = 128;
                                    if (itemTable[i][2] == 120) applyBonus(0);
                                    if (itemTable[i][2] == 121) applyBonus(1);
                                    if (itemTable[i][2] == 122) applyBonus(2);
                                    if (itemTable[i][2] == 123) triggerShield();
                                    if (itemTable[i][2] == 124) triggerSpeed();
                                    if (itemTable[i][2] == 125) triggerFreeze();
                                    if (itemTable[i][2] == 126) triggerDrain();
                                    if (itemTable[i][2] == 127) triggerBonusRound();
                                    if (itemTable[i][2] == 128) triggerSummon();
                                    addMessage(GameMidlet.getString(108 + (itemTable[i][2] - 120)));
                                    itemTable[i][4] = 0;
                                    removeSorted((short) (100 + i));
                                    GameMidlet.requestTrack(11);
                                }
                            }
                        }
                    }
                }

                if (moved) {
                    // The walk frame cycles 0..3 while moving and resets when stopped or when
                    // canScroll is false.
                    altWeaponA++;
                    if (altWeaponA > 3)
                        altWeaponA = 0;
                }
                if (!canScroll)
                    altWeaponA = 0;

                if (!bossFlag) {
                    // One unit of pending score per 50 gold. Each tick a random 0..goldPending/2
                    // is paid out, so 100 pending pays 0..50 and the rest trickles in over later
                    // ticks.
                    gold /= 50;
                    goldPending += gold;
                    attackTimer -= gold;
                    if (goldPending > 0) {
                        int drop = GameMidlet.randomBelow(goldPending / 2 + 1);
                        goldPending -= drop;
                        currentScore += drop;
                    }
                    // A drop needs the reward counter used up, a drop point, and cooldown 0.
                    // cooldown 3 spaces drops at least 3 ticks apart. A negative slot from spawnAt
                    // means no item was placed.
                    if (attackTimer <= 0 && dropX >= 0 && dropY >= 0 && cooldown == 0) {
                        cooldown = 3;
                        attackTimer += attackAmount;
                        i = spawnAt(120 + pickTileKind(), dropX, dropY, true);
                        if (i >= 0)
                            insertSorted((short) (i + 100));
                    }
                }

                if (timer % 2 == 0)
                    updateVisibility();

                // Above chargeLevel 30, frames advance every tick, otherwise on odd ticks only.
                if (chargeLevel > 30 || timer % 2 == 1)
                    advanceFrames();

                if (!fadeFlag) {
                    // The target is the top-left corner that centres the player. During a fade it
                    // follows the preset path indexed by animFrame.
                    cursorY = (short) (playerX + GameMidlet.spriteData[154] / 2 - screenWidth / 2);
                    focusY = (short) (playerY2 + GameMidlet.spriteData[155] / 2 - viewHeight / 2);
                } else {
                    cursorY = presetX[animFrame];
                    focusY = presetY[animFrame];
                }
                // Together these two tests always set playerHeight to cursorY.
                if (cursorY > playerHeight)
                    playerHeight = cursorY;
                if (cursorY < playerHeight)
                    playerHeight = cursorY;
                if (focusY > playerY)
                    playerY = focusY;
                if (focusY < playerY)
                    playerY = focusY;

                // While attacking, the view is pushed so the anchor stays at least 16 scaled
                // pixels inside each edge.
                if (attacking && !fadeFlag) {
                    int margin = 16 * frameTick / scaleDivisor;
                    if (anchorX - margin < playerHeight)
                        playerHeight = (short) (anchorX - margin);
                    if (anchorY - margin < playerY)
                        playerY = (short) (anchorY - margin);
                    if (anchorX + margin > playerHeight + screenWidth)
                        playerHeight = (short) (anchorX - screenWidth + margin);
                    if (anchorY + margin > playerY + viewHeight)
                        playerY = (short) (anchorY - viewHeight + margin);
                }

                if (playerHeight < 0) playerHeight = 0;
                // The bound uses 24 scaled pixels per map column or row, not tileWidth or
                // tileHeight.
                if (playerHeight > 24 * frameTick / scaleDivisor * mapWidth - screenWidth)
                    playerHeight = (short) (24 * frameTick / scaleDivisor * mapWidth - screenWidth);
                if (playerY < 0) playerY = 0;
                if (playerY > 24 * frameTick / scaleDivisor * mapHeight - viewHeight)
                    playerY = (short) (24 * frameTick / scaleDivisor * mapHeight - viewHeight);

                if (!fadeFlag) {
                    // The view closes half the gap each tick.
                    if (playerY < scrollY) scrollY += (playerY - scrollY) / 2;
                    if (playerY > scrollY) scrollY += (playerY - scrollY) / 2;
                    if (playerHeight < scrollX) scrollX += (playerHeight - scrollX) / 2;
                    if (playerHeight > scrollX) scrollX += (playerHeight - scrollX) / 2;
                } else {
                    // During a fade each step is capped at a quarter of the view, and the ±1 snap
                    // below lets the view land exactly on the target so the equality test can
                    // pass.
                    if (playerY < scrollY) {
                        int step = (playerY - scrollY) / 2;
                        if (step < -viewHeight / 4) step = -viewHeight / 4;
                        scrollY += step;
                    }
                    if (playerY > scrollY) {
                        int step = (playerY - scrollY) / 2;
                        if (step > viewHeight / 4) step = viewHeight / 4;
                        scrollY += step;
                    }
                    if (playerHeight < scrollX) {
                        int step = (playerHeight - scrollX) / 2;
                        if (step < -screenWidth / 4) step = -screenWidth / 4;
                        scrollX += step;
                    }
                    if (playerHeight > scrollX) {
                        int step = (playerHeight - scrollX) / 2;
                        if (step > screenWidth / 4) step = screenWidth / 4;
                        scrollX += step;
                    }

                    if (scrollX == playerHeight && scrollY == playerY) {
                        // currentStage and stageStep are 1-based. Event code 66 makes sure a
                        // kind-50 item exists and its timer is running.
                        if (stageEvents[currentStage - 1][(stageStep - 1) * 2 + 1] == 66) {
                            int keyEntry = -1;
                            for (i = 0; i < 100; i++)
                                if (itemTable[i][2] == 50) keyEntry = i;
                            if (keyEntry < 0) {
                                int kx = mapWidth / 2;
                                int ky = mapHeight / 2;
                                // Look for a free floor tile for the key
                                while ((tileData[kx][ky][1] & 64) == 64 || (tileData[kx][ky][0] & 63) < 12 || (tileData[kx][ky][0] & 63) > 39) {
                                    kx = GameMidlet.randomBelow(mapWidth - 4) + 2;
                                    ky = GameMidlet.randomBelow(mapHeight - 4) + 2;
                                }
                                i = spawnAt(50, kx * tileWidth, ky * tileHeight, true);
                                if (i >= 0) {
                                    insertSorted((short) (i + 100));
                                    itemTable[i][3] = 30000;
                                }
                            } else if (itemTable[keyEntry][3] == 0)
                                itemTable[keyEntry][3] = 30000;
                        }
                        // The preset index advances every frameDelay + 1 ticks and stops at the
                        // last of effectVolume entries.
                        if (animFrame < effectVolume - 1) {
                            if (frameTimer > 0)
                                frameTimer--;
                            else {
                                frameTimer = frameDelay;
                                animFrame++;
                            }
                        }
                    }

                    if (scrollY == playerY + 1 || scrollY == playerY - 1)
                        scrollY = playerY;
                    if (scrollX == playerHeight + 1 || scrollX == playerHeight - 1)
                        scrollX = playerHeight;
                }
                break;
            case 84:
                if (menuVisible) {
                    // The slide speed grows by 1 per tick up to 10 and stops at the target.
                    // Finishing the inward slide resumes gameplay on screen 81.
                    menuIndex -= menuColumns * frameTick / scaleDivisor;
                    if (menuColumns < 10) menuColumns++;
                    if (menuIndex <= GameMidlet.spriteData[665]) {
                        menuIndex = GameMidlet.spriteData[665];
                        menuVisible = false;
                    }
                }
                if (fireHeld) {
                    menuIndex += menuColumns * frameTick / scaleDivisor;
                    if (menuColumns < 10) menuColumns++;
                    if (menuIndex >= menuY) {
                        menuIndex = (short) menuY;
                        fireHeld = false;
                        GameMidlet.releaseAll();
                        GameMidlet.isSettingSet(3);
                        if (GameMidlet.isSettingSet(1)) GameMidlet.requestTrack(6);
                        setScreen(81);
                    }
                }
                break;
            case 97:
                // Count the remaining time into the bonus score
                timer -= countStep;
                if (timer < 0) {
                    timeBonusScore += timeBonusRate * countStep;
                    timeBonusScore += timer * timeBonusRate;
                    timer = 0;
                    countStep = 0;
                    if (!countFinished) {
                        countFinished = true;
                        GameMidlet.releaseAll();
                        GameMidlet.requestTrack(15);
                    }
                } else {
                    timeBonusScore += timeBonusRate * countStep;
                }
                if (countStep < 25 && timer > 0) {
                    countStep++;
                }
                break;
            case 113:
                if (alertTimer > 0) {
                    alertTimer--;
                }
                if (bossSpawned) {
                    bossTimer--;
                    // The countdown acts once bossTimer drops below 0. keyCode 102 resumes with
                    // bossMode taken from bonusFlag, and 107 saves and returns to screen 0. 103
                    // and 104, set by the lives and timeout paths, restore the score, take 50 from
                    // bonus into the 1-based levelBonus entry and retry.
                    if (bossTimer < 0) {
                        if (keyCode == 102) {
                            bossSpawned = false;
                            bossMode = bonusFlag;
                            setScreen(80);
                        }
                        if (keyCode == 107) {
                            bossSpawned = false;
                            GameMidlet.releaseAll();
                            lastDirection = -1;
                            GameMidlet.requestTrack(1);
                            if (bestDepth < currentScore)
                                bestDepth = currentScore;
                            saveGame();
                            GameMidlet.history.removeAllElements();
                            GameMidlet.enterScreen(0);
                            GameMidlet.enableInput();
                        }
                        if (keyCode == 103 || keyCode == 104) {
                            bossSpawned = false;
                            currentScore = currentDepth;
                            if (!noStaminaLoss) {
                                bonus -= 50;
                                if (bonus < 0) bonus = 0;
                                if (bonus > 1000) bonus = 1000;
                                levelBonus[currentLevel2 - 1] = bonus;
                            }
                            setScreen(80);
                        }
                    }
                }
                if (actionType == 43) {
                    eventTick++;
                    if (eventTick == eventInterval) {
                        eventInterval = (short) (10 + GameMidlet.randomBelow(8));
                        eventTick = 0;
                        int l = 0;
                        // Every 10..17 ticks the first free row (column 4 == 0) is started.
                        // Setting l to 10 ends the search.
                        while (l < 10) {
                            if (highscoreTable[l][4] == 0) {
                                highscoreTable[l][4] = 1;
                                highscoreTable[l][3] = (short) GameMidlet.randomBelow(32);
                                highscoreTable[l][2] = 0;
                                highscoreTable[l][0] = 0;
                                highscoreTable[l][1] = 0;
                                l = 10;
                            }
                            l++;
                        }
                    }
                    int j = 0;
                    while (j < 10) {
                        // Column 3 is age and column 2 a frame that cycles 0..3 every 4 ticks.
                        // Column 1 rises each tick and column 0 sways from offsetTable. A row is
                        // freed at age 50, and a random start age of 0..31 gives a life of 19..50
                        // ticks.
                        if (highscoreTable[j][4] == 1) {
                            highscoreTable[j][3]++;
                            if (highscoreTable[j][3] % 4 == 0) {
                                highscoreTable[j][2]++;
                                if (highscoreTable[j][2] > 3)
                                    highscoreTable[j][2] = 0;
                            }
                            highscoreTable[j][1] -= frameTick / scaleDivisor;
                            highscoreTable[j][0] = (short) (offsetTable[(highscoreTable[j][3] * 2) % 32][0] * frameTick / (scaleDivisor * 100));
                            if (highscoreTable[j][3] == 50) {
                                highscoreTable[j][4] = 0;
                            }
                        }
                        j++;
                    }
                }
                if (playerHeight < scrollX)
                    scrollX += (playerHeight - scrollX) / 2;
                if (playerHeight > scrollX)
                    scrollX += (playerHeight - scrollX) / 2;
                // Entering this screen starts the 16-tick countdown once.
                if (entering) {
                    entering = false;
                    bossSpawned = true;
                    bossTimer = 16;
                }
                break;
        }
    }
}
