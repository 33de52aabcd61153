import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
   static int[] levelIds;
   public static short defaultSpeed = 6000;
   public static short timer = 6000;
   public static short playerX;
   public static short playerY2;
   public static short pageIndex;
   public static short pageCount;
   public static int tileWidth;
   public static int tileHeight;
   public static short bonusAttack;
   public static short bonusTimer;
   public static short bonusDefense;
   public static short bonusSpeed;
   public static short bonusLuck;
   public static short bonusMagic;
   public static int activeUnits;
   public static int enemyCount;
   public static int minCellCount;
   public static short[][] itemTable;
   public static short itemCount;
   public static short levelSpeed;
   public static short densityWeight;
   public static short aggression;
   public static short distanceWeight;
   public static short costSmall;
   public static short anchorX2;
   public static short activeCount;
   public static short fontMetrics;
   public static short levelFireRate;
   public static short activeOffset;
   public static short idealRange;
   public static short armorPenalty;
   public static short baseTimer;
   public static short iconSize;
   public static short healAmount;
   public static short levelSpread;
   public static short effectTimer;
   public static short levelSpeedBoost;
   public static short armorPercent;
   public static short boxY;
   public static short boxWidth;
   public static short boxHeight;
   public static short hpLevel;
   public static short levelCritMultiplier;
   public static short levelDropRate;
   public static short friction;
   public static short footerX;
   public static short footerY;
   public static short footerWidth;
   public static short currentLevel;
   public static short buttonX;
   public static byte levelColorA;
   public static byte levelColorB;
   public static byte levelColorC;
   public static byte difficulty;
   public static byte levelColorE;
   public static byte inputMode;
   public static byte lastKey2;
   public static short levelOffset;
   public static int frameTotal;
   public static short charge;
   public static short lives;
   public static int gold;
   public static int effectX;
   public static int effectY;
   public static short[][] enemyStats;
   public static byte facingDir;
   public static byte levelFlagB;
   public static byte highWeight;
   public static short powerPct;
   public static short comboA;
   public static short comboB;
   public static short kills;
   public static short markerX;
   public static short markerY;
   public static short baseCount;
   public static short currentCount;
   public static short sceneHeight;
   public static short exitX;
   public static short exitY;
   public static short bgId;
   public static byte introFlag;
   public static byte levelSpriteB;
   public static byte helpFlag;
   public static byte altWeaponA;
   public static byte altWeaponB;
   public static byte exitFlag;
   public static byte levelSpriteH;
   public static short bonus;
   public static byte weaponType;
   public static byte mode;
   public static byte currentWeaponAlt;
   public static short bossHealth;
   public static short[][] blockGrid;
   public static byte[] bitmapBytes;
   public static short scaleDivisor;
   public static short frameTick;
   public static short mapWidth;
   public static short mapHeight;
   public static byte[][][] tileData;
   public static byte[][] densityMap;
   public static byte[][] overlayMap;
   public static short sortedCount;
   public static byte[][] levelTable;
   public static short effectCount;
   public static boolean checkpointReached;
   public static boolean tutorialFlag;
   public static short checkpointLevel;
   public static short hintY;
   public static short hintWidth;
   public static short comboTimer2;
   public static boolean bossMode;
   public static byte chargeLevel;

   /**
    * Tests whether the current mode's goal is met against the target in currentWeaponAlt. Mode 1
    * compares a whole percentage of map cells. For example, powerPct 113 on a 15x15 map gives
    * 113*100/225 = 50. Mode 5 is met once sceneHeight drops to 0, and mode 7 only when kills is
    * exactly 1.
    */
   public static boolean checkGoal(int value) {
      boolean reached = false;
      if (mode == 1 && powerPct * 100 / (mapWidth * mapHeight) >= currentWeaponAlt) {
         reached = true;
      }

      if (mode == 2 && comboB >= currentWeaponAlt) {
         reached = true;
      }

      if (mode == 3 && comboA >= currentWeaponAlt) {
         reached = true;
      }

      if (mode == 6 && kills >= currentWeaponAlt) {
         reached = true;
      }

      if (mode == 4 && currentCount >= currentWeaponAlt) {
         reached = true;
      }

      if (mode == 5 && sceneHeight <= 0) {
         reached = true;
      }

      if (mode == 7 && kills == 1) {
         reached = true;
      }

      return reached;
   }

   /**
    * Each level colour byte is centred on 50, and 50 leaves a stat unchanged. With levelColorB 60,
    * distanceWeight gains 10, fontMetrics becomes 80% and costSmall 110%. Products are truncated
    * by integer division.
    */
   public static void scaleStats() {
      bgId += (levelColorA - 50) * 5;
      if (bgId < 1) {
         bgId = 1;
      }

      distanceWeight = (short)(distanceWeight + (levelColorB - 50));
      // Keeps distanceWeight within -100 to 100, and fontMetrics and bgId at least 1.
      if (distanceWeight > 100) {
         distanceWeight = 100;
      }

      if (distanceWeight < -100) {
         distanceWeight = -100;
      }

      fontMetrics = (short)(fontMetrics * (100 - (levelColorB - 50) * 2) / 100);
      if (fontMetrics < 1) {
         fontMetrics = 1;
      }

      costSmall = (short)(costSmall * (100 + (levelColorB - 50) * 1) / 100);
      boxY = (short)(boxY * (100 + (difficulty - 50) * 2) / 100);
      boxHeight = (short)(boxHeight * (100 + (difficulty - 50) * 1) / 100);
      healAmount = (short)(healAmount * (100 + (difficulty - 50) * 1) / 100);
      effectTimer = (short)(effectTimer * (100 + (difficulty - 50) * 1) / 100);
      baseTimer = (short)(baseTimer * (100 - (difficulty - 50) * 1) / 100);
      friction = (short)(friction * (100 - (levelColorC - 50) * 2) / 100);
      footerX = (short)(footerX * (100 + (levelColorC - 50) * 2) / 100);
   }

   /**
    * Resets per-level counters, then configures the map in one of three ways: generated after a
    * checkpoint, the fixed boss layout, or loadLevel. It then fills and decorates the tile grid,
    * places base, player and units, and finally converts the raw tuning values.
    */
   public static void startLevel(int level) {
      weaponType = 1;
      baseCount = 0;
      powerPct = 0;
      comboA = 0;
      comboB = 0;
      kills = 0;
      markerX = -1;
      markerY = -1;
      baseCount = 0;
      currentCount = 0;
      if (checkpointReached) {
         mapWidth = 15;
         mapHeight = 15;
         facingDir = (byte)(GameData.randomBelow(30) + 5);
         levelFlagB = (byte)(GameData.randomBelow(20) + 5);
         highWeight = (byte)(GameData.randomBelow(10) + 5);
         idealRange = 4;
         armorPenalty = 25;
         iconSize = 10;
         levelSpread = 15;
         levelSpeedBoost = 15;
         armorPercent = 10;
         boxY = 50;
         boxWidth = 50;
         boxHeight = 20;
         hpLevel = 100;
         levelCritMultiplier = 1;
         levelDropRate = 125;
         friction = 70;
         footerX = 60;
         footerY = 12;
         activeCount = 2;
         levelFireRate = 10;
         activeOffset = 15;
         fontMetrics = 75;
         if (chargeLevel < 20) {
            levelFireRate = 5;
            activeOffset = 7;
            fontMetrics = 50;
         }

         levelSpeed = 50;
         densityWeight = 70;
         aggression = 60;
         distanceWeight = 60;
         costSmall = 30;
         anchorX2 = 40;
         bgId = 20;
         baseTimer = 25;
         healAmount = 20;
         effectTimer = 5;
         levelColorE = 0;
         inputMode = 0;
         lastKey2 = 0;
      } else if (bossMode) {
         loadLevel((byte)level);
         footerY = 1;
         mapWidth = 10;
         mapHeight = 15;
         friction = 25;
         footerX = 50;
         exitY = 0;
         exitX = 0;
         hpLevel = 75;
         levelCritMultiplier = 75;
         levelDropRate = 50;
         facingDir = 0;
         levelFlagB = 0;
         highWeight = 100;
         footerWidth = 8;
         currentLevel = 8;
         bgId = 0;
         levelColorE = 81;
         timer = 30000;
         defaultSpeed = 30000;
         tutorialFlag = true;
      } else {
         loadLevel((byte)level);
         if (level == 1 && tutorialFlag) {
            levelColorE = 105;
         }

         tutorialFlag = false;
      }

      activeUnits = 0;
      enemyCount = 0;
      minCellCount = 0;
      tileData = new byte[mapWidth][mapHeight][3];
      densityMap = new byte[mapWidth * 4][mapHeight * 4];
      overlayMap = new byte[mapWidth][mapHeight];
      sortedCount = 0;
      effectCount = 0;

      // fill the map with random floor tiles; 28/29 and 35/36 are two-tile pieces
      for(int y = 0; y < mapHeight; ++y) {
         for(int x = 0; x < mapWidth; ++x) {
            overlayMap[x][y] = 64;
            // 13 tile types starting at 27. If randomBelow(n) yields 0 to n-1, these are 27 to 39,
            // the range the later placement loops accept as floor. Types 29 and 36 are folded into
            // 28 and 35 so they only ever appear as the right half of a pair.
            int tileType = 0 + GameData.randomBelow(13) + 27;
            if (tileType == 29) {
               tileType = 28;
            }

            if (tileType == 36) {
               tileType = 35;
            }

            tileData[x][y][0] = (byte)tileType;
            // A 28 or 35 in the last column stays unpaired, because its right half would fall off
            // the map.
            if (tileType == 28 && x < mapWidth - 1) {
               // Advances x so the pair's right half is not overwritten on the next pass.
               ++x;
               tileData[x][y][0] = 29;
            }

            if (tileType == 35 && x < mapWidth - 1) {
               ++x;
               tileData[x][y][0] = 36;
            }
         }
      }

      for(int layer = 0; layer < 6; ++layer) {
         setTileData(layer, 1, 1, mapWidth - 2, mapHeight - 2);
      }

      if (checkpointReached) {
         defaultSpeed = 1800;
      } else if (bossMode) {
         addDrawEntry(0, 1, 0, 1, 2);
         addDrawEntry(1, 2, 1, 2, 2);
      } else {
         buildStage(level);
         markLevelTiles(level);
      }

      carveRooms((short)(mapWidth / 5), (short)(mapHeight / 5), buttonX, footerWidth % 4, footerWidth / 4);
      if (checkpointReached) {
         spawnWave();
         exitFlag = 0;
         levelSpriteH = 0;
      }

      if (!checkpointReached) {
         // currentLevel selects a 5-cell sector in a grid 4 sectors wide. For example, level 5
         // gives baseX 6 and baseY 6. The clamps keep the 2x2 base at least 2 cells from the
         // top-left edge and within mapWidth-4 / mapHeight-4.
         int baseX = currentLevel % 4 * 5 + 1;
         int baseY = currentLevel / 4 * 5 + 1;
         if (baseX < 2) {
            ++baseX;
         }

         if (baseY < 2) {
            ++baseY;
         }

         if (baseX > mapWidth - 4) {
            --baseX;
         }

         if (baseY > mapHeight - 4) {
            --baseY;
         }

         // look for a free 2x2 floor area for the base
         while(tileData[baseX][baseY][0] < 27 || tileData[baseX][baseY][0] >= 40 || (tileData[baseX][baseY][1] & 64) == 64 || tileData[baseX + 1][baseY][0] < 27 || tileData[baseX + 1][baseY][0] >= 40 || (tileData[baseX + 1][baseY][1] & 64) == 64 || tileData[baseX][baseY + 1][0] < 27 || tileData[baseX][baseY + 1][0] >= 40 || (tileData[baseX][baseY + 1][1] & 64) == 64 || tileData[baseX + 1][baseY + 1][0] < 27 || tileData[baseX + 1][baseY + 1][0] >= 40 || (tileData[baseX + 1][baseY + 1][1] & 64) == 64) {
            baseX = GameData.randomBelow(5) + currentLevel % 4 * 5;
            baseY = GameData.randomBelow(5) + currentLevel / 4 * 5;
         }

         // The search still runs in boss mode. With currentLevel 8 on the 10x15 map it settles
         // near the same spot that is then fixed here.
         if (bossMode) {
            baseX = 2;
            baseY = 11;
         }

         tileData[baseX][baseY][1] = (byte)(tileData[baseX][baseY][1] | 64);
         tileData[baseX + 1][baseY][1] = (byte)(tileData[baseX + 1][baseY][1] | 64);
         tileData[baseX][baseY + 1][1] = (byte)(tileData[baseX][baseY + 1][1] | 64);
         tileData[baseX + 1][baseY + 1][1] = (byte)(tileData[baseX + 1][baseY + 1][1] | 64);
         int entry = allocEntry(110, baseX * tileWidth, baseY * tileHeight, true);
         if (entry >= 0) {
            // Item slots are passed offset by 100, keeping them apart from the unit indices
            // spawnWave inserts directly.
            insertSorted((short)(entry + 100));
         }

         if (!bossMode) {
            defaultSpeed = (short)(helpFlag * 50);
         }

         pageIndex = (short)baseX;
         pageCount = (short)baseY;
      }

      int startX = footerWidth % 4 * 5 + GameData.randomBelow(5);
      int startY = footerWidth / 4 * 5 + GameData.randomBelow(5);

      // The player start must be floor, unoccupied, and between 2 and mapWidth-4 / mapHeight-4 in
      // each axis.
      while(tileData[startX][startY][0] < 27 || tileData[startX][startY][0] >= 40 || (tileData[startX][startY][1] & 64) == 64 || startX < 2 || startY < 2 || startX > mapWidth - 4 || startY > mapHeight - 4) {
         startX = footerWidth % 4 * 5 + GameData.randomBelow(5);
         startY = footerWidth / 4 * 5 + GameData.randomBelow(5);
      }

      tileData[startX][startY][1] = (byte)(tileData[startX][startY][1] | 64);
      playerX = (short)(startX * tileWidth);
      playerY2 = (short)(startY * tileHeight);
      int unitX;
      int unitY;
      if (!bossMode) {
         // The first unit goes in the 3x3 block around the player. The player's own cell already
         // carries bit 64, so it is rejected.
         unitX = playerX / tileWidth - 1 + GameData.randomBelow(3);
         unitY = playerY2 / tileHeight - 1 + GameData.randomBelow(3);

         while(tileData[unitX][unitY][0] < 27 || tileData[unitX][unitY][0] >= 40 || (tileData[unitX][unitY][1] & 64) == 64) {
            unitX = playerX / tileWidth - 1 + GameData.randomBelow(3);
            unitY = playerY2 / tileHeight - 1 + GameData.randomBelow(3);
         }
      } else {
         unitX = 5;
         unitY = 9;
      }

      spawnUnit(unitX, unitY);
      tileData[unitX][unitY][1] = (byte)(tileData[unitX][unitY][1] | 64);
      if (!bossMode) {
         // One room per 100 cells, plus one; a 15x15 map gets 3.
         placeRooms(mapWidth * mapHeight / 100 + 1);
      }

      if (!checkpointReached) {
         if (introFlag == 6) {
            placeUnits(altWeaponA, true);
         }

         if (levelSpriteB == 6) {
            placeUnits(altWeaponB, false);
         }

         if (introFlag == 5) {
            sceneHeight = (short)(altWeaponA * 50);
         }
      }

      enemyCount = 0;
      byte exitBits = (byte)(exitFlag | levelSpriteH);

      // count the set bits
      for(int bit = 64; bit >= 1; bit /= 2) {
         if ((exitBits & bit) == bit) {
            ++enemyCount;
         }
      }

      // These conversions run once, after every branch has set its raw values. For example
      // densityWeight 70 becomes (70-50)*2 = 40, so a raw 0 to 100 maps to -100 to 100.
      costSmall = (short)(costSmall * 5);
      boxHeight = (short)(boxHeight * 5);
      bgId = (short)(bgId * 3);
      levelOffset = (short)(levelOffset * 350);
      densityWeight = (short)((densityWeight - 50) * 2);
      aggression = (short)((aggression - 50) * 2);
      distanceWeight = (short)((distanceWeight - 50) * 2);
      timer = defaultSpeed;
   }

   public static void spawnWave() {
      int waveType = 0;
      boolean retry = true;

      // Rerolls until the wave type differs from the previous one (hintY) and passes the level
      // gates. Type 4 needs more bases as checkpointLevel rises (1, then 2 from level 8, 3 from
      // 16, 4 from 24) and is never chosen above level 31. Type 2 is barred below level 3.
      while(retry) {
         waveType = GameData.randomBelow(5);
         retry = false;
         if (waveType == hintY) {
            retry = true;
         }

         if (waveType == 4 && baseCount < 1) {
            retry = true;
         }

         if (waveType == 4 && baseCount < 2 && checkpointLevel > 7 && checkpointLevel < 16) {
            retry = true;
         }

         if (waveType == 4 && baseCount < 3 && checkpointLevel > 15 && checkpointLevel < 24) {
            retry = true;
         }

         if (waveType == 4 && baseCount < 4 && checkpointLevel > 23 && checkpointLevel < 32) {
            retry = true;
         }

         if (waveType == 4 && checkpointLevel > 31) {
            retry = true;
         }

         if (waveType == 2 && checkpointLevel < 3) {
            retry = true;
         }
      }

      // Every fifth call forces type 2 regardless of the roll; a type 2 wave also resets this
      // counter.
      if (hintWidth < 4) {
         ++hintWidth;
      } else {
         hintWidth = 0;
         waveType = 2;
      }

      // Each wave type sets the goal mode and target checked by checkGoal and adds time. For
      // example, type 0 at level 4 targets 5+2 = 7 and adds 300+140 = 440.
      if (waveType == 0) {
         mode = 2;
         currentWeaponAlt = (byte)(5 + checkpointLevel / 2);
         timer += 300 + currentWeaponAlt * 20;
      }

      if (waveType == 1) {
         mode = 1;
         // At level 9 the target is 40+15 = 55. It is capped at 75, and targets of 70 or more get
         // (target-65)*20 extra time; 75 adds 200.
         currentWeaponAlt = (byte)(40 + checkpointLevel / 3 * 5);
         if (currentWeaponAlt > 75) {
            currentWeaponAlt = 75;
         }

         timer += 300 + currentWeaponAlt * 10;
         if (currentWeaponAlt >= 70) {
            timer += (currentWeaponAlt - 65) * 20;
         }
      }

      if (waveType == 2) {
         mode = 3;
         currentWeaponAlt = (byte)(1 + checkpointLevel / 3);
         if (currentWeaponAlt > 6) {
            currentWeaponAlt = 6;
         }

         enemyCount = currentWeaponAlt;

         for(int unit = 0; unit < enemyCount; ++unit) {
            int x = GameData.randomBelow(mapWidth);
            int y = GameData.randomBelow(mapHeight);

            // Only the low six bits of layer 0 hold the tile type; isInBounds decides per unit
            // whether the cell is allowed.
            while((tileData[x][y][0] & 63) < 27 || (tileData[x][y][0] & 63) > 39 || !isInBounds(unit, x, y)) {
               x = GameData.randomBelow(mapWidth);
               y = GameData.randomBelow(mapHeight);
            }

            placeTarget(x, y, unit + activeOffset);
            insertSorted((short)(unit + activeOffset + 0));
            aimUnit(unit + activeOffset);
            ++minCellCount;
         }

         toggleUnitStates(63);
         timer += 300 + currentWeaponAlt * 150;
         hintWidth = 0;
      }

      if (waveType == 3) {
         mode = 6;
         currentWeaponAlt = (byte)(2 + checkpointLevel / 3);
         placeUnits(currentWeaponAlt, true);
         timer += 300 + currentWeaponAlt * 70;
      }

      if (waveType == 4) {
         mode = 4;
         currentWeaponAlt = (byte)(1 + checkpointLevel / 8);
         timer += 50 + currentWeaponAlt * 200;
      }

      addRandomBlots(6 + checkpointLevel, 4 + checkpointLevel / 2, playerX, playerY2, 6);
      // checkpointLevel is still the old value here, so the first wave (level 0) keeps the
      // defaults and skips the wall flags.
      if (checkpointLevel != 0) {
         armorPercent = (short)(10 + checkpointLevel * 2);
         boxY = (short)(50 + checkpointLevel * 5);
         effectTimer = (short)(5 + checkpointLevel / 2);
         markWallFlags(false);
      }

      // The clamp runs after all the time bonuses, so no wave pushes the timer past defaultSpeed.
      if (timer > defaultSpeed) {
         timer = defaultSpeed;
      }

      // Incremented before the message, so the first wave is announced as 1.
      ++checkpointLevel;
      hintY = (short)waveType;
      addMessage(new StringBuffer().append(GameData.getString(117)).append(" ").append(checkpointLevel).append(":").toString());
      // One message id per mode, from 99 for mode 1 upward.
      addMessage(GameData.getString(99 + mode - 1));
      comboTimer2 = 10;
      clearTileFlags();
      drawMapObjects();
   }

   public static void markLevelTiles(int level) {
      // Level is 1-based, so level 1 counts nothing. Each earlier level bumps the counter indexed
      // by column 55 of its table row.
      --level;

      for(int index = 0; index < level; ++index) {
         ++bitmapBytes[levelTable[index][55]];
      }

   }

   public static void adjustBonus(int value, int total) {
      // Value equal to total gives delta 0. With total 4000 the range is 70, and value 6000 gives
      // 105-70 = +35.
      int range = 60 + total / 400;
      int delta = value * range / total - range;
      if (delta < -75) {
         delta = -75;
      }

      if (delta > 75) {
         delta = 75;
      }

      // Steps are halved outside 200 to 800 and quartered outside 100 to 900, so bonus slows as it
      // nears its 0 to 1000 limits.
      if (bonus < 100 || bonus > 900) {
         delta /= 2;
      }

      if (bonus < 200 || bonus > 800) {
         delta /= 2;
      }

      bonus += delta;
      if (bonus < 0) {
         bonus = 0;
      }

      if (bonus > 1000) {
         bonus = 1000;
      }

   }

   /**
    * Uses the first row whose column 4 is 0 and returns its index, or -1 when all 100 rows are in
    * use. Columns are x, y, type, health (only for types 120 to 128, else 0) and state (2 primary,
    * 1 otherwise).
    */
   public static int allocEntry(int type, int x, int y, boolean primary) {
      int slot = -1;
      int freeCount = 0;

      for(int index = 0; index < 100; ++index) {
         if (itemTable[index][4] == 0) {
            ++freeCount;
         }
      }

      for(int index = 0; index < 100; ++index) {
         if (itemTable[index][4] == 0) {
            slot = index;
            index = 100;
         }
      }

      if (slot >= 0) {
         // Starts from the tile centre, subtracts half the sprite size to centre it, and adds
         // jitter scaled by frameTick/scaleDivisor. Type 110 sits exactly on the tile corner.
         int offsetX = tileWidth / 2;
         int offsetY = tileHeight / 2;
         itemTable[slot][3] = 0;
         if (type == 100) {
            int centeredX = offsetX - GameData.spriteData[384] / 2;
            offsetY = offsetY - GameData.spriteData[385] / 2 + (4 - GameData.randomBelow(9)) * frameTick / scaleDivisor;
            offsetX = centeredX + (5 - GameData.randomBelow(11)) * frameTick / scaleDivisor;
         }

         if (type == 150) {
            offsetX -= GameData.spriteData[414] / 2;
            offsetY = offsetY - GameData.spriteData[415] / 2 + (4 - GameData.randomBelow(9)) * frameTick / scaleDivisor;
         }

         if (type == 151) {
            offsetX -= GameData.spriteData[404] / 2;
            offsetY = offsetY - GameData.spriteData[405] / 2 + (4 - GameData.randomBelow(9)) * frameTick / scaleDivisor;
         }

         if (type >= 160 && type <= 162) {
            offsetX -= GameData.spriteData[434] / 2;
            offsetY = offsetY - GameData.spriteData[435] / 2 + (4 - GameData.randomBelow(9)) * frameTick / scaleDivisor;
         }

         if (type == 91) {
            offsetX -= GameData.spriteData[394] / 2;
            offsetY += GameData.spriteData[395] / 2;
         }

         if (type == 170) {
            offsetX -= GameData.spriteData[444] / 2;
            offsetY -= GameData.spriteData[445] / 2;
         }

         if (type == 171) {
            int centeredX = offsetX - GameData.spriteData[454] / 2;
            offsetY = offsetY - GameData.spriteData[455] / 2 + (3 - GameData.randomBelow(7)) * frameTick / scaleDivisor;
            offsetX = centeredX + (4 - GameData.randomBelow(9)) * frameTick / scaleDivisor;
         }

         if (type == 110) {
            offsetX = 0;
            offsetY = 0;
         }

         if (type >= 120 && type < 129) {
            offsetX = -GameData.spriteData[484] / 2;
            offsetY = -GameData.spriteData[485] / 2;
            itemTable[slot][3] = bossHealth;
         }

         itemTable[slot][0] = (short)(x + offsetX);
         itemTable[slot][1] = (short)(y + offsetY);
         itemTable[slot][2] = (short)type;
         if (primary) {
            itemTable[slot][4] = 2;
         } else {
            itemTable[slot][4] = 1;
         }

         ++itemCount;
         if (itemCount > 99) {
            itemCount = 99;
         }
      }

      return slot;
   }

   public static void placeUnits(byte count, boolean primary) {
      for(int placed = 0; placed < count; ++placed) {
         int x = GameData.randomBelow(mapWidth - 2) + 1;
         int y = GameData.randomBelow(mapHeight - 2) + 1;

         // Accepts interior cells with tile type 12 to 39 that are not yet taken.
         while((tileData[x][y][1] & 64) == 64 || (tileData[x][y][0] & 63) < 12 || (tileData[x][y][0] & 63) > 39) {
            x = GameData.randomBelow(mapWidth - 2) + 1;
            y = GameData.randomBelow(mapHeight - 2) + 1;
         }

         int entry = allocEntry(100, x * tileWidth, y * tileHeight, primary);
         if (entry >= 0) {
            // The cell is marked taken only when a slot was actually allocated.
            tileData[x][y][1] = (byte)(tileData[x][y][1] | 64);
            insertSorted((short)(entry + 100));
         }
      }

   }

   /**
    * Column 1 is recomputed from 50 on every call, so boosts never accumulate between calls. The
    * chance of an index is column 0 times column 1 over the total.
    */
   public static int pickWeightedIndex() {
      int picked = 0;

      for(int index = 0; index < 9; ++index) {
         enemyStats[index][1] = 50;
      }

      if (lives < 3) {
         enemyStats[3][1] += (3 - lives) * 50;
      }

      if (frameTotal > 1000) {
         if (bonusLuck < 50) {
            enemyStats[7][1] += (frameTotal - 1000) / 50;
         }

         enemyStats[8][1] += (frameTotal - 1000) / 25;
      }

      if (charge > 500) {
         if (bonusLuck < 50) {
            enemyStats[7][1] += (charge - 500) / 5;
         }

         enemyStats[8][1] += (charge - 500) / 10;
      }

      if (timer < 300 && bonusAttack < 50) {
         enemyStats[4][1] += 300 - timer;
      }

      if (bonusDefense < 100) {
         enemyStats[5][1] += 150 - bonusDefense + GameData.randomBelow(100);
      }

      if (bonusSpeed < 100) {
         enemyStats[6][1] += 150 - bonusSpeed + GameData.randomBelow(100);
      }

      if (bonusAttack < 50) {
         enemyStats[4][1] += 50 + GameData.randomBelow(50);
      }

      int totalWeight = 0;

      for(int index = 0; index < 9; ++index) {
         totalWeight += enemyStats[index][0] * enemyStats[index][1];
      }

      int roll = GameData.randomBelow(totalWeight + 1);
      int lowerBound = 0;

      for(int index = 0; index < 9; ++index) {
         if (roll >= lowerBound && roll < lowerBound + enemyStats[index][0] * enemyStats[index][1]) {
            picked = index;
         }

         lowerBound += enemyStats[index][0] * enemyStats[index][1];
      }

      return picked;
   }

   public static void addGold(int tier) {
      if (tier == 0) {
         gold += 5000;
      }

      if (tier == 1) {
         gold += 10000;
      }

      if (tier == 2) {
         gold += 20000;
      }

   }

   public static void addTimerBonus() {
      bonusTimer += 25;
   }

   public static void addAttackBonus() {
      bonusAttack += 300;
   }

   public static void addDefenseBonus() {
      bonusDefense += 300;
   }

   public static void addSpeedBonus() {
      bonusSpeed += 300;
   }

   public static void setLuckBonus() {
      bonusLuck = 300;
   }

   public static void setMagicBonus() {
      bonusMagic = 18;
   }

   public static short findOpenSide(int start) {
      short side = 0;

      // Checks the three rows in circular order from start; start 2 checks 2, 0, 1. Returns the
      // 1-based row of the first one present with bit 2 clear, or 0 if none qualifies.
      for(int index = start; index < start + 3; ++index) {
         if (blockGrid[index % 3][0] != 0 && (blockGrid[index % 3][3] & 2) == 0) {
            side = (short)(index % 3 + 1);
            index = start + 3;
         }
      }

      return side;
   }

   public static void clearInvalidEffect() {
      // The effect position is reset to -1,-1 when it lies outside the map or on a tile whose type
      // is not 27 to 39.
      if (effectX / tileWidth >= 0 && effectX / tileWidth < mapWidth && effectY / tileHeight >= 0 && effectY / tileHeight < mapHeight) {
         if ((tileData[effectX / tileWidth][effectY / tileHeight][0] & 63) < 27 || (tileData[effectX / tileWidth][effectY / tileHeight][0] & 63) > 39) {
            effectX = -1;
            effectY = -1;
         }
      } else {
         effectX = -1;
         effectY = -1;
      }

   }
}
