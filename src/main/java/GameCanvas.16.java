import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	static int screenWidth = 0, screenHeight = 0;
	static int[] levelIds;
	static byte[] keyStates = new byte[22];
	
	public static short defaultSpeed=6000, timer=6000, playerX, playerY2, aimAngle, shotPower, bonusMagic, reloadTimer;
	public static int tileWidth, tileHeight;
	public static boolean attacking;
	
	// values read from the level table
	public static short levelSpeed, densityWeight, aggression, distanceWeight, costSmall, anchorX2, activeCount, levelColumn9,
	fontMetrics, levelFireRate, idealRange, armorPenalty, baseTimer, iconSize, healAmount, levelSpread, effectTimer, boxWidth,
	armorPercent, boxY, levelColumn21, boxHeight, hpLevel, levelCritMultiplier, levelDropRate, friction, footerX, footerY,
	footerWidth, currentLevel, buttonX, levelOffset, exitX, exitY, bgId, mapWidth, mapHeight;
	public static byte levelColorA, levelColorB, levelColorC, difficulty, levelColorE, inputMode, lastKey2,
	facingDir, levelFlagB, highWeight, introFlag, levelSpriteB, helpFlag, altWeaponA, altWeaponB, levelSpriteF, exitFlag, levelSpriteH;
	
	public static int rotationStep, angleDelta, angleTotal, currentScore, effectX, effectY, messageId;
	public static short chaseX, chaseY;
	
	public static boolean fireHeld, menuVisible, hasShield, hasBoost, blockHitAllowed, 
	bossSpawned, bossFlag, enemyHitAllowed, ballReleased, collectedKey, blockHit, bossHitAllowed, completed, enemyPaused,
	endFlag, hitFlag, fadeFlag;
	public static short menuColumns, bossTimer, dialogType, roundTimer, bossPhase, maxLives, dashX, dashY, recoilX,
	scaleDivisor, frameTick, expRequired, bounceCount, holdCounter, delayCounter, bossX, bossScrollX, bossOffsetX, bossSpeedX, bossFrame;
	public static byte bossState;
	public static short[][] blockGrid;
	public static short[][] enemies;
	public static byte[] bitmapBytes;
	public static int menuOffset, slotOffset;
	public static int[] colorPalette;
	public static byte[][] levelTable;

	public static void spawnItem() {
		// look for a free item slot
		int item = -1;
		// Setting i to 3 stops at the first slot whose type is 0.
		for (int i = 0; i < 3; i++) {
			if (blockGrid[i][0] == 0) {
				item = i;
				i=3;
			}
		}
		if (item >= 0) {
			int id = colorPalette[slotOffset + menuOffset];
			// bitmapBytes holds 0 for an item not owned, giving level -1, so nothing is placed.
			int level = bitmapBytes[id] - 1;
			if (level >= 0) {
				if (id == 1) {
					blockGrid[item][0] = 1;
					blockGrid[item][3] = 1;
					// For level 2: 100 + 5 * 2 * 10 = 200, and dashX = 100 + 25 * 2 = 150.
					blockGrid[item][1] = (short) (100 + 5 * level * 10);
					dashX = (short) (100 + 25 * level);
				}
				if (id == 2) {
					blockGrid[item][0] = 2;
					blockGrid[item][3] = 1;
					blockGrid[item][1] = (short) (350 + 10 * level * 10);
				}
				if (id == 3) {
					blockGrid[item][0] = 3;
					blockGrid[item][3] = 1;
					blockGrid[item][1] = (short) (300 + 10 * level * 10);
					dashY = (short) (100 + 25 * level);
					recoilX = (short) (10 + level * 3);
				}
				if (id == 4) {
					blockGrid[item][0] = 4;
					blockGrid[item][3] = 2;
					blockGrid[item][1] = (short) (200 + 10 * level * 10);
				}
				if (id == 5) {
					blockGrid[item][0] = 5;
					blockGrid[item][3] = 1;
					blockGrid[item][1] = 20;
				}
				if (id == 6) {
					blockGrid[item][0] = 6;
					blockGrid[item][3] = 1;
					blockGrid[item][1] = (short) (17 + 8 * level);
				}
				if (id == 7) {
					reloadTimer = (short) (300 + 10 * level * 10);
					blockGrid[item][0] = 7;
					blockGrid[item][3] = 1;
					blockGrid[item][1] = reloadTimer;
				}
				if (id == 8) {
					blockGrid[item][0] = 8;
					blockGrid[item][3] = 1;
					blockGrid[item][1] = (short) (300 + 15 * level * 10);
				}
				// Column 2 starts equal to column 1 and column 4 starts at 0. An id outside 1 to 8
				// still writes these, but column 0 stays 0, so the slot remains free.
				blockGrid[item][2] = blockGrid[item][1];
				blockGrid[item][4] = 0;
			}
		}
		else if (!fireHeld) {
			fireHeld = true;
			menuVisible = false;
			menuColumns = 1;
		}
	}
	
	
	/**
	 * The step blocks run in order within one call, so a step that advances can be followed by the
	 * next step's block in the same call. Steps 19, 20 and 21 are chained with else-if, so 19 and
	 * 20 each advance no further than one step per call.
	 */
	public static void updateStage() {
		boolean msgAdded = false;
	    // remember the current step and switch to state 25
	    if (attacking || (dialogType <= 2 || dialogType >= 13)) {
	    } else {
	        maxLives = dialogType;
	        enemyHitAllowed = true;
	        enemyPaused = true;
	        bossState = 15;
	        chaseX = enemies[0][0];
	        chaseY = enemies[0][1];
	        messageId = 28;
	        dialogType = 25;
	        bossPhase = 87;
	        roundTimer = 0;
	        beginScene();
	    }
	    // return to the step before the remembered one and let it finish at once
	    if ((dialogType != 25 || !attacking)) {
	    } else {
	        dialogType = (short)(maxLives - 1);
	        msgAdded = true;
	    }
	    if ((dialogType != 1 || expRequired <= 20)) {
	    } else {
	        enemyHitAllowed = true;
	        enemyPaused = true;
	        bossState = 15;
	        chaseX = enemies[0][0];
	        chaseY = enemies[0][1];
	        messageId = 28;
	        dialogType += 1;
	        bossPhase = 82;
	        roundTimer = 0;
	        beginScene();
	    }
	    if (dialogType == 2) {
	        if (!fadeFlag && timer % 100 == 0) {
	            addMessage(GameMidlet.getString(11) + ":");
	            addMessage(GameMidlet.getString(30) + ", " + GameMidlet.getString(40));
	        }
	        if (attacking) {
	            hasShield = false;
	            hasBoost = false;
	            enemyPaused = false;
	            bounceCount = 0;
	            dialogType += 1;
	            bossPhase = 83;
	            roundTimer = 120;
	            beginScene();
	        }
	    }
	    if (dialogType == 3) {
	        if (bounceCount > 20) {
	            hasShield = false;
	            hasBoost = true;
	            holdCounter = 0;
	            bounceCount = 0;
	            enemyPaused = true;
	            bossState = 1;
	            chaseX = playerX;
	            // Offsets scale by frameTick / scaleDivisor, which must not be zero; with both
	            // equal this is 64 pixels below the player.
	            chaseY = (short)(playerY2 + (64 * frameTick / scaleDivisor));
	            messageId = 28;
	            dialogType += 1;
	            bossPhase = 84;
	            roundTimer = 0;
	            beginScene();
	        }
	    }
	    // steps 4 to 7: hold a strong shot in the asked direction
	    if (dialogType == 4) {
	        // aimAngle is split into 16-wide bands: 24..39 here, 56..63 or 0..7 in step 5, 40..55
	        // in step 6 and 8..23 in step 7. holdCounter is not reset on a miss, so the six
	        // qualifying calls need not be consecutive.
	        if (shotPower > 35 && 24 <= aimAngle && aimAngle < 40) {
	            holdCounter += 1;
	        }
	        if (holdCounter > 5) {
	            bossState = 2;
	            holdCounter = 0;
	            bounceCount = 0;
	            chaseX = playerX;
	            chaseY = (short)(playerY2 - (64 * frameTick / scaleDivisor));
	            messageId = 28;
	            dialogType += 1;
	        }
	    }
	    if (dialogType == 5) {
	        if ((aimAngle >= 56 || aimAngle < 8) && shotPower > 35) {
	            holdCounter += 1;
	        }
	        if (holdCounter > 5) {
	            bossState = 8;
	            holdCounter = 0;
	            bounceCount = 0;
	            chaseX = (short)(playerX - (64 * frameTick / scaleDivisor));
	            chaseY = playerY2;
	            messageId = 28;
	            dialogType += 1;
	        }
	    }
	    if (dialogType == 6) {
	        if (shotPower > 35 && 40 <= aimAngle && aimAngle < 56) {
	            holdCounter += 1;
	        }
	        if (holdCounter > 5) {
	            bossState = 4;
	            holdCounter = 0;
	            bounceCount = 0;
	            chaseX = (short)(playerX + (64 * frameTick / scaleDivisor));
	            chaseY = playerY2;
	            messageId = 28;
	            dialogType += 1;
	        }
	    }
	    if (dialogType == 7) {
	        if (shotPower > 30 && 8 <= aimAngle && aimAngle < 24) {
	            holdCounter += 1;
	        }
	        if (holdCounter > 5 || msgAdded) {
	            // Each step that reads msgAdded clears it, so one return from 25 skips at most one
	            // step.
	            msgAdded = false;
	            chaseX = playerX;
	            chaseY = (short)(playerY2 - (48 * frameTick / scaleDivisor));
	            raiseTerrainArea(5, chaseX, chaseY, (short)75, (short)100);
	            completed = false;
	            hitFlag = true;
	            enemyPaused = false;
	            bossState = 15;
	            dialogType += 1;
	            bossPhase = 85;
	            beginScene();
	        }
	    }
	    if (dialogType == 8 && (completed || msgAdded)) {
	        msgAdded = false;
	        completed = false;
	        enemyPaused = true;
	        hasShield = true;
	        chaseX = playerX;
	        chaseY = (short)(playerY2 - (64 * frameTick / scaleDivisor));
	        spawnObject(90, chaseX, chaseY, true);
	        raiseTerrainArea(5, chaseX, (short)(chaseY - (52 * frameTick / scaleDivisor)), (short)75, (short)100);
	        dialogType += 1;
	        bossPhase = 86;
	        beginScene();
	    }
	    if (dialogType == 9) {
	        if (collectedKey || msgAdded) {
	            collectedKey = false;
	            enemyPaused = false;
	            dialogType += 1;
	            msgAdded = false;
	        }
	        if (completed || msgAdded) {
	            dialogType += 1;
	            msgAdded = false;
	        }
	    }
	    if (dialogType == 10) {
	        if (completed || msgAdded) {
	            msgAdded = false;
	            completed = false;
	            enemyPaused = false;
	            hasShield = false;
	            effectX = -1;
	            effectY = -1;
	            currentScore = 0;
	            timer = 300;
	            defaultSpeed = 300;
	            endFlag = true;
	            dialogType += 1;
	            bossPhase = 88;
	            beginScene();
	        }
	    }
	    if (dialogType == 11) {
	        if (timer % 50 == 25) {
	            // random neighbouring cell, never the player's own
	            short dx = (short)(GameMidlet.randomBelow(3) - 1);
	            short dy = (short)(GameMidlet.randomBelow(3) - 1);
	            // Redraws until the pair is not (0, 0), so the terrain rises in one of the 8 cells
	            // around the player.
	            for (; dx == 0 && dy == 0;) {
	                dx = (short)(GameMidlet.randomBelow(3) - 1);
	                dy = (short)(GameMidlet.randomBelow(3) - 1);
	            }
	            raiseTerrainArea(
	                4,
	                (short)(playerX + GameMidlet.spriteData[154] / 2 + dx * 48 * frameTick / scaleDivisor),
	                (short)(playerY2 + GameMidlet.spriteData[155] / 2 + dy * 48 * frameTick / scaleDivisor),
	                (short)75,
	                (short)100
	            );
	        }
	        if (timer == 15) {
	            chaseX = (short)(playerX - 12 * frameTick / scaleDivisor);
	            chaseY = (short)(playerY2 + 6 * frameTick / scaleDivisor);
	            messageId = 48;
	            int space = spawnObject(128, (short)(chaseX + GameMidlet.spriteData[484] / 2), (short)(chaseY + GameMidlet.spriteData[485] / 2), true);
	            // A negative result means nothing was spawned, so nothing is inserted.
	            if (space >= 0) {
	                insertSorted((short)(space + 100));
	            }
	        }
	        // Setting timer and defaultSpeed to 30000 ends the countdown begun at 300 in step 10.
	        if (timer <= 5) {
	            hasShield = true;
	            enemyPaused = true;
	            timer = 30000;
	            defaultSpeed = 30000;
	            dialogType += 1;
	            bossPhase = 89;
	            beginScene();
	        }
	    }
	    if (dialogType == 12) {
	        if (bonusMagic > 15) {
	            hasShield = false;
	        }
	        if (bonusMagic == 1 || msgAdded) {
	            enemyPaused = false;
	            dialogType += 1;
	            bossPhase = 90;
	            bossX = (short)(playerY2 - (32 * frameTick / scaleDivisor));
	            bossScrollX = 0;
	            bossFrame = 0;
	            bossSpeedX = (short)(2 * frameTick / scaleDivisor);
	            bossOffsetX = (short)-GameMidlet.spriteData[1004];
	            delayCounter = 50;
	            beginScene();
	        }
	    }
	    // scroll in, then move back and forth
	    if (dialogType == 13) {
	        if (bossScrollX < mapWidth * tileWidth) {
	            bossScrollX += 8 * frameTick / scaleDivisor;
	        } else {
	            bossOffsetX += bossSpeedX;
	            // Once scrolled in, the boss turns back at half a screen past the player or at the
	            // map's right edge less the sprite width, and at zero or half a screen before the
	            // player.
	            if (bossOffsetX > playerX + screenWidth / 2 || bossOffsetX > mapWidth * tileWidth - GameMidlet.spriteData[1004]) {
	                bossSpeedX = (short)(-2 * frameTick / scaleDivisor);
	            }
	            if (bossOffsetX < 0 || bossOffsetX < playerX - screenWidth / 2) {
	                bossSpeedX = (short)(2 * frameTick / scaleDivisor);
	            }
	        }
	        if (bossFrame > 300) {
	            dialogType += 1;
	        }
	    }
	    // scroll back out
	    if (dialogType == 14) {
	        // The offset goes back to 0 before the scroll shrinks, and the next step starts only
	        // once both are 0.
	        if (bossOffsetX > 0) {
	            bossOffsetX -= 8 * frameTick / scaleDivisor;
	        } else {
	            if (bossScrollX > 0) {
	                bossScrollX -= 8 * frameTick / scaleDivisor;
	            } else {
	                hasShield = true;
	                dialogType += 1;
	                bossPhase = 91;
	                roundTimer = 80;
	                beginScene();
	            }
	        }
	    }
	    if (dialogType == 15) {
	        // With roundTimer starting at 80, the hint shows after 40 calls and then once in every
	        // 100-call repeat.
	        if (!fadeFlag && roundTimer == 40) {
	            addMessage(GameMidlet.getString(12) + ":");
	            addMessage(GameMidlet.getString(47));
	        }
	        if (!attacking) {
	            dialogType += 1;
	            bossPhase = 92;
	            roundTimer = 0;
	            chaseX = (short)(tileWidth * 2);
	            chaseY = (short)(tileHeight * 11);
	            messageId = 7;
	            bossHitAllowed = true;
	            enemyPaused = true;
	            beginScene();
	        }
	    }
	    if (dialogType == 16 && !attacking) {
	        dialogType += 1;
	    }
	    // wait until at least two item slots are in use
	    if (dialogType == 17) {
	        // Counts slots whose column 0 holds an item type, out of the three slots.
	        int count = 0;
	        for (int i = 0; i < 3; i++) {
	            if (blockGrid[i][0] != 0) {
	                count++;
	            }
	        }
	        if (count >= 2) {
	            ballReleased = false;
	            enemyPaused = false;
	            blockHitAllowed = false;
	            delayCounter = 10;
	            dialogType += 1;
	            bossPhase = 93;
	            roundTimer = 80;
	            beginScene();
	        }
	    }
	    if (dialogType == 18) {
	        if (!fadeFlag && roundTimer == 40) {
	            addMessage(GameMidlet.getString(15) + ":");
	            addMessage(GameMidlet.getString(47));
	        }
	        // The 10-call delay counts only while ballReleased is set.
	        if (ballReleased) {
	            delayCounter--;
	        }
	        if (delayCounter <= 0) {
	            blockHitAllowed = true;
	            ballReleased = false;
	            blockHit = false;
	            delayCounter = 30;
	            dialogType += 1;
	            bossPhase = 94;
	            roundTimer = 80;
	            beginScene();
	        }
	    }
	    if (dialogType == 19) {
	        if (blockHit) {
	            delayCounter--;
	        }
	        if (delayCounter <= 0) {
	            blockHit = false;
	            delayCounter = 60;
	            rotationStep = GameMidlet.randomBelow(mapWidth * tileWidth);
	            angleDelta = GameMidlet.randomBelow(mapHeight * tileHeight);
	            angleTotal = 2;
	            dialogType += 1;
	            bossPhase = 95;
	            roundTimer = 0;
	            beginScene();
	        }
	    } else if (dialogType == 20) {
	        // The counter drops before the test, so a new random centre is picked at 56, 49, ...,
	        // 7 and 0, and angleTotal restarts at 2 and then grows by 2 per call.
	        delayCounter--;
	        if (delayCounter % 7 == 0) {
	            rotationStep = GameMidlet.randomBelow(mapWidth * tileWidth);
	            angleDelta = GameMidlet.randomBelow(mapHeight * tileHeight);
	            angleTotal = 2;
	        }
	        spreadWave((short)angleTotal, (short)rotationStep, (short)angleDelta, (short)3, (short)7);
	        angleTotal += 2;
	        if (delayCounter <= 0) {
	            dialogType += 1;
	            bossPhase = 96;
	            beginScene();
	        }
	    } else if (dialogType == 21) {
	        // bossSpawned keeps the boss start to the first call in step 21.
	        if (!bossSpawned) {
	            bossSpawned = true;
	            bossTimer = 16;
	            bossFlag = true;
	        }
	    }
	    // repeat the hint of the current step when the timer runs out
	    if (roundTimer > 0) {
	        roundTimer--;
	        if (roundTimer == 0) {
	            roundTimer = 100;
	            if (dialogType == 1) {
	                bossPhase = 97;
	            }
	            if (dialogType == 3) {
	                bossPhase = 98;
	            }
	            if (dialogType == 15) {
	                bossPhase = 99;
	            }
	            if (dialogType == 18) {
	                bossPhase = 100;
	            }
	            if (dialogType == 19) {
	                bossPhase = 101;
	            }
	            beginScene();
	        }
	    }
	}
	
	/**
	 * levelNumber is 1-based; 0 or a number past the table throws. The row needs at least 55
	 * bytes, and the columns are not in field order.
	 */
	public static void loadLevel(byte levelNumber) {
		byte stage = (byte)(levelNumber - 1);
		// Each byte is sign-extended, so stored values read as -128 to 127; mapWidth and mapHeight
		// can be at most 127 tiles.
		levelSpeed = (short)levelTable[stage][0];
		densityWeight = (short)levelTable[stage][1];
		aggression = (short)levelTable[stage][2];
		distanceWeight = (short)levelTable[stage][3];
		costSmall = (short)levelTable[stage][4];
		anchorX2 = (short)levelTable[stage][5];
		activeCount = (short)levelTable[stage][6];
		fontMetrics = (short)levelTable[stage][7];
		levelFireRate = (short)levelTable[stage][8];
		levelColumn9 = (short)levelTable[stage][9];
		idealRange = (short)levelTable[stage][10];
		armorPenalty = (short)levelTable[stage][11];
		boxHeight = (short)levelTable[stage][12];
		iconSize = (short)levelTable[stage][13];
		levelSpread = (short)levelTable[stage][14];
		boxWidth = (short)levelTable[stage][15];
		armorPercent = (short)levelTable[stage][16];
		boxY = (short)levelTable[stage][17];
		baseTimer = (short)levelTable[stage][18];
		healAmount = (short)levelTable[stage][19];
		effectTimer = (short)levelTable[stage][20];
		levelColumn21 = (short)levelTable[stage][21];
		hpLevel = (short)levelTable[stage][22];
		levelCritMultiplier = (short)levelTable[stage][23];
		levelDropRate = (short)levelTable[stage][24];
		friction = (short)levelTable[stage][25];
		footerX = (short)levelTable[stage][26];
		footerY = (short)levelTable[stage][27];
		mapWidth = (short)levelTable[stage][28];
		mapHeight = (short)levelTable[stage][29];
		footerWidth = (short)levelTable[stage][30];
		currentLevel = (short)levelTable[stage][31];
		facingDir = levelTable[stage][32];
		levelFlagB = levelTable[stage][33];
		highWeight = levelTable[stage][34];
		buttonX = (short)levelTable[stage][35];
		introFlag = levelTable[stage][36];
		altWeaponA = levelTable[stage][37];
		helpFlag = levelTable[stage][38];
		exitFlag = levelTable[stage][39];
		levelSpriteB = levelTable[stage][40];
		altWeaponB = levelTable[stage][41];
		levelSpriteF = levelTable[stage][42];
		levelSpriteH = levelTable[stage][43];
		levelColorA = levelTable[stage][44];
		levelColorB = levelTable[stage][45];
		levelColorC = levelTable[stage][46];
		difficulty = levelTable[stage][47];
		levelColorE = levelTable[stage][48];
		inputMode = levelTable[stage][49];
		lastKey2 = levelTable[stage][50];
		exitX = (short)levelTable[stage][51];
		exitY = (short)levelTable[stage][52];
		bgId = (short)levelTable[stage][53];
		levelOffset = (short)levelTable[stage][54];
	}
	
	/**
	 * Format: a big-endian short row count, then per row a short length and that many bytes.
	 */
	public static void loadLevelTable() {
		DataInputStream is = null;

		try {
			is = new DataInputStream(((Object) GameMidlet.midlet).getClass().getResourceAsStream("/leveltable"));
			short tlen = is.readShort();
			levelTable = new byte[tlen][];
			
			for (int i = 0; i < tlen; i++) {
				short dlen = is.readShort();
				levelTable[i] = new byte[dlen];
				is.read(levelTable[i]);
			}
		}
	    catch (Exception ex) {
	    }
	    finally {
	    	// When the stream was never opened, close throws and is swallowed here too.
	    	try {
	    		is.close();
	    	}
	    	catch (Exception ex2) {
	    	}
	    }
	}
	
	// places the fixed areas and spawns of the given stage
	public static void buildStage(int levelId) {
		if (levelId == 3) {
			addDrawEntry(0, 0, 0, 0, 1);
			addDrawEntry(2, 0, 2, 0, 1);
			addDrawEntry(1, 1, 1, 1, 1);
			addDrawEntry(0, 2, 0, 2, 1);
			addDrawEntry(2, 2, 2, 2, 1);
		}
		
		if (levelId == 6) {
			// currentLevel picks a cell in a 4-column grid, and cells are 5 tiles apart. For
			// currentLevel 5: cell (1, 1), spawn at tile (6, 7).
			int xmaze = (currentLevel % 4) * 5 + 1;
			int ymaze = (currentLevel / 4) * 5 + 2;
			spawnObject(90, xmaze * tileWidth, ymaze * tileHeight, true);
			addDrawEntry(currentLevel % 4, currentLevel / 4, currentLevel % 4, currentLevel / 4, 0);
		}
		
		if (levelId == 10) {
			int id = spawnObject(91, 2 * tileWidth, 2 * tileHeight, false);
			if (id >= 0) {
				// Spawned objects are inserted with the same +100 offset as in updateStage.
				insertSorted((short)(id + 100));
			}
			
			addDrawEntry(2, 0, 3, 1, 3);
			addDrawEntry(0, 2, 1, 3, 3);
			addDrawEntry(3, 3, 3, 3, 1);
			addDrawEntry(0, 0, 0, 0, 0);
		}
		
		if (levelId == 13) {
			int id = spawnObject(91, 15 * tileWidth, 11 * tileHeight, true);
			if (id >= 0) {
				insertSorted((short)(id + 100));
			}
			addDrawEntry(0, 0, 3, 0, 2);
			addDrawEntry(0, 3, 3, 3, 2);
			addDrawEntry(0, 1, 1, 1, 0);
			addDrawEntry(1, 2, 3, 2, 0);
		}
		
		if (levelId == 14) {
			addDrawEntry(0, 3, 0, 3, 1);
			addDrawEntry(3, 3, 3, 3, 1);
			addDrawEntry(0, 0, 0, 0, 1);
			addDrawEntry(3, 0, 3, 0, 1);
			addDrawEntry(2, 1, 2, 1, 0);
		}
		
		if (levelId == 16) {
			addDrawEntry(0, 0, 0, 1, 1);
			addDrawEntry(1, 3, 3, 3, 1);
			addDrawEntry(1, 0, 3, 2, 2);
		}
		
		if (levelId == 17) {
			addDrawEntry(1, 1, 2, 2, 1);
			addDrawEntry(0, 0, 3, 0, 2);
			addDrawEntry(0, 3, 3, 3, 2);
			addDrawEntry(0, 1, 0, 2, 0);
			addDrawEntry(3, 1, 3, 2, 0);
			
			int id = spawnObject(91, 18 * tileWidth, 14 * tileHeight, false);
			if (id >= 0) {
				insertSorted((short)(id + 100));
			}
		}
		
		if (levelId == 18) {
			addDrawEntry(0, 0, 0, 1, 1);
			addDrawEntry(0, 3, 0, 3, 1);
			addDrawEntry(1, 0, 3, 1, 4);
			addDrawEntry(2, 3, 3, 3, 4);
		}
		
		if (levelId == 19) {
			addDrawEntry(0, 2, 0, 2, 0);
			addDrawEntry(2, 0, 3, 1, 3);
			addDrawEntry(2, 2, 3, 3, 3);
		}
		
		if (levelId == 20) {
			addDrawEntry(1, 1, 2, 2, 4);
			
			int id = spawnObject(91, 18 * tileWidth, 2 * tileHeight, true);
			if (id >= 0) {
				insertSorted((short)(id + 100));
			}
		}
		
		if (levelId == 21) {
			addDrawEntry(0, 0, 0, 0, 1);
			addDrawEntry(3, 0, 3, 0, 1);
			addDrawEntry(0, 3, 0, 3, 1);
			addDrawEntry(3, 3, 3, 3, 1);
		}
		
		if (levelId == 24) {
			addDrawEntry(0, 0, 0, 0, 1);
			addDrawEntry(3, 1, 3, 2, 1);
			addDrawEntry(1, 3, 1, 3, 1);
			
			int id = spawnObject(91, 18 * tileWidth, 18 * tileHeight, false);
			if (id >= 0) {
				insertSorted((short)(id + 100));
			}
		}
		
		if (levelId == 26) {
			addDrawEntry(1, 0, 3, 1, 4);
			addDrawEntry(0, 2, 3, 3, 3);
		}
		
		if (levelId == 27) {
			int id = spawnObject(91, 3 * tileWidth, 3 * tileHeight, true);
			if (id >= 0) {
				insertSorted((short)(id + 100));
			}
		}
		
		if (levelId == 28) {
			addDrawEntry(0, 0, 0, 0, 1);
			addDrawEntry(1, 1, 1, 1, 1);
			addDrawEntry(2, 0, 2, 0, 1);
			addDrawEntry(3, 1, 3, 1, 1);
			addDrawEntry(0, 2, 0, 2, 1);
			addDrawEntry(2, 2, 2, 2, 1);
			addDrawEntry(1, 3, 1, 3, 1);
			addDrawEntry(3, 3, 3, 3, 1);
		}
		
		if (levelId == 30) {
			addDrawEntry(2, 0, 3, 1, 3);
			addDrawEntry(3, 3, 3, 3, 4);
			addDrawEntry(0, 2, 0, 2, 4);
			addDrawEntry(1, 2, 1, 2, 0);
			addDrawEntry(0, 3, 0, 3, 1);
			addDrawEntry(0, 0, 1, 0, 1);
		}
	}

	
	public GameCanvas(GameMidlet parent) {
		// Full-screen mode is set first so the sizes read next are the full-screen ones; the sizes
		// are static, so the last canvas built sets them.
		setFullScreenMode(true);
	    screenWidth = getWidth();
		screenHeight = getHeight();
	}

	
	public void paint(Graphics g) {
		drawFrame(g);
	}
	
}
