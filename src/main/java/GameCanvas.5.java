import javax.microedition.lcdui.Canvas;

/**
 * All state is static. Maps are indexed [x][y], and density cell (k*4+i, l*4+j) belongs to tile
 * (k, l).
 */
public final class GameCanvas extends Canvas implements Runnable {
   // -------- Game values --------
   public static short timer = 6000;
   public static short pageIndex, pageCount; // start column / row, in tiles
   public static int tileWidth;
   public static int tileHeight;

   public static short aimAngle, shotPower;
   public static short anchorX, anchorY;  // position computed by updateOffset()
   public static short bonusDefense, bonusSpeed;  // while > 0: larger blast radius / more blast damage
   public static short reloadTimer;
   public static short[][] offsetTable;  // per-angle x/y offsets
   public static int   enemyCount;

   public static short fontMetrics;
   public static short activeOffset;
   public static short armorPercent;  // damage reduction in percent
   public static int currentScore;
   public static int   gold;
   public static int effectX, effectY;  // position used by the next spawnEffect()
   public static short baseCount, currentCount, lastCount, bonus;
   public static short scaleDivisor, frameTick;
   public static short mapWidth, mapHeight;  // map width / height in tiles
   /**
    * [x][y][0] holds the type in its low six bits plus flag 0x40. [2] is a 1-based index into
    * blockSizes.
    */
   public static byte[][][] tileData;
   public static byte[][] densityMap;  // terrain density, 4x finer than tiles
   public static byte[][] overlayMap;  // per-tile animation state, bit 0x40 as flag
   public static short[][] unitData;
   public static short[][] blockSizes;
   public static boolean checkpointReached, bossMode;
   public static short bossX;
   public static short bossOffsetX, bossFrame;
   public static byte chargeLevel, attackSpeed;
   static int[] levelIds;


   /**
    * This rebuilds the 0x40 overlay flags from density, unit positions and type 45/50 tiles.
    */
   public static void updateVisibility() {
      int k, l, sx, sy;

      for (l = 0; l < mapHeight; l++) {
          for (k = 0; k < mapWidth; k++) {
              // Clear any old flags (0x40)
              overlayMap[k][l] = (byte) (overlayMap[k][l] & 0x3F);
          }
      }

      // Mark the density cell under each active unit
      for (k = activeOffset; k < activeOffset + enemyCount; k++) {
         // Only units in states 1 to 7 mark density.
         if (unitData[k][15] == 0 || unitData[k][15] >= 8) {
            continue;
        }
        // This takes the sprite's centre and divides by a quarter tile. For example, tileWidth 16,
        // x 10 and sprite width 8 give (10+4)/4 = 3.
        sx = (unitData[k][0] + Engine.spriteData[224]/2)/(tileWidth/ 4);
        sy = (unitData[k][1] + Engine.spriteData[225]/2)/(tileHeight / 4);
        if (densityMap[sx][sy] == 0) {
           densityMap[sx][sy] = 1;
        }
      }

      // Flag tiles that hold density, and their neighbours
      for (l = 0; l < mapHeight; l++) {
          for (k = 0; k < mapWidth; k++) {
              boolean blnBlock = false;
              // Does the current tile hold any density?
              for (sy=0; sy<4; sy++){
                 for (sx=0; sx<4; sx++){
                    if (densityMap[k*4+sx][l*4+sy]>0){
                        blnBlock=true;
                        // Setting both counters to 4 fails both loop tests, so the scan ends.
                        sx=sy=4; // break out
                    }
                 }
              }

              if (blnBlock)  {
                 // NW neighbour
                 if (k > 0 && l > 0 && densityMap[k*4][l*4] == 'y'){
                    overlayMap[k - 1][l - 1] = (byte) (overlayMap[k - 1][l - 1] | 0x40);
                 }
                 // N neighbour
                 if (l > 0 && densityMap[k*4][l*4] == 'y'){
                    overlayMap[k][l - 1] = (byte) (overlayMap[k][l - 1] | 0x40);
                 }
                 // NE neighbour
                 if (k < mapWidth - 1 && l > 0 && densityMap[k*4][l*4] == 'y'){
                    overlayMap[k + 1][l - 1] = (byte) (overlayMap[k + 1][l - 1] | 0x40);
                 }
                 // W neighbour
                 if (k > 0  && densityMap[k*4][l*4] == 'y'){
                    overlayMap[k - 1][l] = (byte) (overlayMap[k - 1][l] | 0x40);
                 }
                 // current tile
                 overlayMap[k][l] = (byte) (overlayMap[k][l] | 0x40);
                 // E neighbour
                 if (k < mapWidth - 1 && densityMap[k*4][l*4] == 'y'){
                    overlayMap[k + 1][l] = (byte) (overlayMap[k + 1][l] | 0x40);
                 }
                 // SW neighbour
                 if (k > 0 && l < mapHeight - 1 && densityMap[k*4][l*4] == 'y'){
                    overlayMap[k - 1][l + 1] = (byte) (overlayMap[k - 1][l + 1] | 0x40);
                 }
                 // S neighbour
                 if (l < mapHeight - 1 && densityMap[k*4][l*4] == 'y'){
                    overlayMap[k][l + 1] = (byte) (overlayMap[k][l + 1] | 0x40);
                 }
                 // SE neighbour
                 if (k < mapWidth - 1 && l < mapHeight - 1 && densityMap[k*4][l*4] == 'y'){
                    overlayMap[k + 1][l + 1] = (byte) (overlayMap[k + 1][l + 1] | 0x40);
                 }
              }
          }
      }

      // Check block layouts (type 45) and type 50 tiles for density
      currentCount = baseCount;
      for (l = 0; l < mapHeight; l++) {
          for (k = 0; k < mapWidth; k++) {
              // The low six bits hold the tile type; bit 0x40 is kept apart from it.
              if ((tileData[k][l][0] & 0x3F) ==  45) {
                 boolean blnBlock=false;
                 // bounds of the block layout, in density cells
                 int intXNorth = blockSizes[tileData[k+1][l+1][2]-1][2]*4+8;
                 int intXSouth = blockSizes[tileData[k+1][l+1][2]-1][3]*4+8;

                 // The scan starts one tile left of and above the block, so a type 45 tile needs k
                 // and l of at least 1.
                 for (sy=(l-1)*4; sy<intXSouth; sy++){
                    for (sx=(k-1)*4; sx<intXNorth; sx++){
                       if (densityMap[sx][sy]>19){
                          blnBlock=true;
                          sx=intXNorth;
                          sy=intXSouth; // break out
                       }
                    }
                 }
                 if (blnBlock) { 
                   // Each block that holds density above 19 lowers the count from baseCount.
                   currentCount--;
                   int intXNorth2 = blockSizes[tileData[k+1][l+1][2]-1][2]+1;
                   int intYNorth = blockSizes[tileData[k+1][l+1][2]-1][3]+1;

                   for (sy=l-1; sy<=intYNorth; sy++){
                      for (sx=k-1; sx<=intXNorth2; sx++){
                         densityMap[sx][sy]=(byte) 0;
                         overlayMap[sx][sy] = (byte) (overlayMap[sx][sy] | 0x40);
                      }
                   }
                 }
              }

              if ((tileData[k][l][0] & 0x3F) ==  50) {
                 boolean blnBlock=false;

                 // A type 50 tile covers 2x2 tiles (8x8 density cells) from its own corner, so
                 // tile k+1, l+1 must exist.
                 int intXNorth = k*4+8;
                 int intXSouth = l*4+8;
                 for (sy=l*4; sy<intXSouth; sy++){
                    for (sx=k*4; sx<intXNorth; sx++){
                       if (densityMap[sx][sy]>0){
                          blnBlock=true;
                          sx=intXNorth;
                          sy=intXSouth; // break out
                       }
                    }
                 }
                 if (blnBlock) {
                   int intXNorth2 = k+1;
                   int intYNorth = l+1;
                   // This flags the tile, its right and lower neighbours, and the diagonal one.
                   for (sy=l; sy<=intYNorth; sy++){
                      for (sx=k; sx<=intXNorth2; sx++){
                         overlayMap[sx][sy] = (byte) (overlayMap[sx][sy] |  0x40);
                      }
                   }
                 }
              }
          }
      }

      // -1 means there is no earlier count. Track 13 plays only when the count rose since the last
      // call.
      if (lastCount != -1 && lastCount < currentCount) { Engine.requestTrack(13); }
      lastCount=currentCount;
   }

   public static void advanceFrames() {
       for (int l = 0; l < mapHeight; l++) {
           for (int k = 0; k < mapWidth; k++) {
               // Tile flag set, overlay flag clear: count up to 12, then clear the tile flag
               if ((tileData[k][l][0] & 0x40) == 0x40 && (overlayMap[k][l] & 0x40) == 0) {
                   if (overlayMap[k][l] >  12) {
                     overlayMap[k][l] = 0;
                   }
                   overlayMap[k][l] += attackSpeed;
                   // The window catches the step that crosses 12. For example, with attackSpeed 4
                   // the counter runs 4, 8, 12 and the tile flag clears on the third call. Values
                   // above 12 restart from 0 at 183. overlayMap is a byte, so 76+attackSpeed must
                   // stay within 127.
                   if (overlayMap[k][l] >= 12 && overlayMap[k][l] <= 12+attackSpeed) {
                     tileData[k][l][0] = (byte) (tileData[k][l][0] & 0x3F);
                   }
               // Tile flag clear, overlay flag set: count up to 76, then set the tile flag
               } else if ((tileData[k][l][0] & 0x40) == 0 && (overlayMap[k][l] & 0x40) == 0x40) {
                   // 64 is flag 0x40 with the counter at 0, so the flag survives the restart.
                   if (overlayMap[k][l] >  76) {
                     overlayMap[k][l] = 64;
                   }
                   overlayMap[k][l] += attackSpeed;
                   if (overlayMap[k][l] >= 76 && overlayMap[k][l] <= 76+(attackSpeed)) {
                     tileData[k][l][0] = (byte) (tileData[k][l][0] | 0x40);
                   }
               // Other running counters stop at 28
               } else if ((overlayMap[k][l] & 0x3F) <= 28 && (overlayMap[k][l] & 0x3F) > 0) {
                   overlayMap[k][l] += attackSpeed;
                   if (overlayMap[k][l] >= 28 && overlayMap[k][l] <= 28+attackSpeed) {
                     overlayMap[k][l] = (byte) (overlayMap[k][l] & 0x40);
                   }
               }
           }
       }
   }

   public static short countFreeCells() {
       short count=0;
       for (int l = 0; l < mapHeight; l++) {
           for (int k = 0; k < mapWidth; k++) {
              // Negative bytes also count, as well as every tile with flag 0x40 clear.
              if (tileData[k][l][0]<0x40) {
                 count++;
              }
           }
       }
       return count;
   }

   public static void spreadTerrain(short sngMoss, short intXPos, short intSkipY) {
      int intSum, dx, dy;
      int intXPossible = 0, intYPossible = 0, intSkipY2 = 1;

      // at low charge only every second cell is processed, with a random start
      if (chargeLevel <= 40) {
         intXPossible=Engine.randomBelow(2);
         intYPossible=Engine.randomBelow(2);
         intSkipY2=2;
         sngMoss *= 2;
      }

      // intSkipY must be above 0, or the row loop never ends.
      for (int l = intXPos; l < mapHeight; l += intSkipY) { 
         for (int k = 0; k < mapWidth; k++) {
            for (int j = intYPossible; j < 4; j += intSkipY2) {
               for (int i = intXPossible; i < 4; i += intSkipY2) {
                  // Only cells with density between -50 and 110
                  if (densityMap[k*4+i][l*4+j]>-50 && densityMap[k*4+i][l*4+j]<110){
                     intSum=0;

                     // At very low charge a cheaper 4-neighbour sum is used, with the centre
                     // weighted x3.
                     if (chargeLevel<=20) {
                        intSum+=densityMap[k*4+i][l*4+j] * 3;
                        if ((l*4+j)>0) { // if not the top edge
                           intSum  +=  densityMap[k*4+i][l*4+j-1];
                        }
                        if ((l*4+j)<(mapHeight*4-1)) {
                           intSum  +=  densityMap[k*4+i][l*4+j+1];
                        }
                        if ((k*4+i)>0) { // if not the left edge
                           intSum  +=  densityMap[k*4+i-1][l*4+j];
                        }
                        if ((k*4+i)<(mapWidth*4-1)) {
                           intSum  +=  densityMap[k*4+i+1][l*4+j];
                        }
                     } else {  // 3x3 neighbourhood: centre x2, edges x1, diagonals /2
                        for (dx=-1; dx<2; dx++){
                           for (dy=-1; dy<2; dy++){
                             if ((k*4+i+dx)>0 && (k*4+i+dx)<mapWidth*4 &&
                                (l*4+j+dy)>0 && (l*4+j+dy)<mapHeight*4){
                                if ((dx==-1 && dy==-1) || (dx==1 && dy==-1) || (dx==-1 && dy==1) || (dx==1 && dy==1)){ // diagonal
                                   intSum+=(densityMap[k*4+i+dx][l*4+j+dy]/2);
                                } else if (dx==0 && dy==0){ // current square
                                   intSum+=(densityMap[k*4+i][l*4+j]*2);
                                } else {
                                   intSum+=  densityMap[k*4+i+dx][l*4+j+dy];
                                }
                             }
                           }
                        }
                     }

                     if (intSum > 20) {
                        // Division is left to right, so /1000 truncates before the bonus factor.
                        // For example, 300*50*1 = 15000 gives 15, then 15*(500+1500)/2000 = 15.
                        // intSkipY scales the rate because skipped rows are visited less often.
                        intSum = (short) ((intSum * sngMoss * intSkipY) / (1000) * (bonus+1500)/2000);
                        if (intSum > 0) {
                           // Small amounts raise the cell by one at random
                           if (intSum < 50 &&  densityMap[k*4+i][l*4+j] < 120) {
                              // Below 50, the cell rises by one with a chance that grows with
                              // intSum. Larger amounts add intSum/50, capped at 120.
                              if (intSum >= Engine.randomBelow(50))  {
                                 densityMap[k*4+i][l*4+j]++;
                              }
                           } else if (densityMap[k*4+i][l*4+j]+intSum/50<120){
                              densityMap[k*4+i][l*4+j] +=  intSum/50;
                           } else {
                              densityMap[k*4+i][l*4+j]=(byte) 120;
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   public static void updateOffset(int baseX, int baseY) {
       // For example, table entry 100, power 500, tick 20 and divisor 10 give 100*500*20/10000 =
       // 100. The result is cut to short.
       int nx = baseX + (offsetTable[aimAngle][0] *(shotPower)*(frameTick))/(1000*(scaleDivisor));
       int ny = baseY + (offsetTable[aimAngle][1] *(shotPower)*(frameTick))/(1000*(scaleDivisor));
       anchorX = (short) nx;
       anchorY = (short) ny;
   }

   public static void raiseTerrainArea(int areaSize, short gridX, short gridY, short minAmount, short maxAmount) {
      int dx, dy, intAmount;
      for (dx=-areaSize; dx<areaSize; dx++){
         for (dy=-areaSize; dy<areaSize; dy++){
            // dx and dy stop one short of areaSize, so the disc loses its right and bottom edge.
            if ((dx*dx+dy*dy)<=(areaSize*areaSize) && // circular shape
               (gridX/(6*frameTick/scaleDivisor)+dx)>=0 && 
               (gridX/(6*frameTick/scaleDivisor)+dx)<(mapWidth*4) && 
               (gridY/(6*frameTick/scaleDivisor)+dy)>=0 && 
               (gridY/(6*frameTick/scaleDivisor)+dy)<(mapHeight*4)){
               if (maxAmount>minAmount) {
                  intAmount = Engine.randomBelow((maxAmount-minAmount))+minAmount;
               } else {
                  intAmount = minAmount;
               }
               // Negative (blocked) cells are never raised.
               if (densityMap[gridX/(6*frameTick/scaleDivisor)+dx][gridY/(6*frameTick/scaleDivisor)+dy]>=0){  // if it's not blocked
                  if (densityMap[gridX/(6*frameTick/scaleDivisor)+dx][gridY/(6*frameTick/scaleDivisor)+dy]+intAmount<120){  // not too high
                     densityMap[gridX/(6*frameTick/scaleDivisor)+dx][gridY/(6*frameTick/scaleDivisor)+dy]  +=  intAmount;
                  } else {
                     densityMap[gridX/(6*frameTick/scaleDivisor)+dx][gridY/(6*frameTick/scaleDivisor)+dy]  =  (byte) 120;
                  }
               }
            }
         }
      }
   }

   // Applies a blast to the terrain, the boss and the units in range.
   public static void applyBlast(int areaSize, short laneX, short drawX, short minDmg, short maxDmg, short type) {
      int intStartY=0, intStepY=1, intDoTerrain=1, intDoUnits=1;
      int intAmount;
      // With bonus 500 the radius stays at areaSize. With bonus 0 it grows by a third.
      int intRadius=(short) (areaSize*(2000-bonus)/1500);
      // Only type 0 blasts get the bonusSpeed damage and the bonusDefense radius.
      if (bonusSpeed>0 && type==0){
         maxDmg=(short) (maxDmg*3/2);
         minDmg=(short) (minDmg*3/2);
      }
      // at low charge the work is spread over three frames
      if (chargeLevel<15){
         if (timer%3==0){
            intStartY=0;
            intStepY=2;
            intDoTerrain=1;
            intDoUnits=0;
         }
         if (timer%3==1){
            intStartY=1;
            intStepY=2;
            intDoTerrain=1;
            intDoUnits=0;
         }
         if (timer%3==2){
            intDoTerrain=0;
            intDoUnits=1;
         }
         maxDmg*=3;
         minDmg*=3;
      }
      int intRadius2=intRadius;
      if (bonusDefense>0 && type==0){
         intRadius2=intRadius2*3/2;
      }
      // Type 3 never deforms terrain.
      if (type!=3 && intDoTerrain!=0) {
         // Terrain deformation
         for (int intX=-intRadius2; intX<intRadius2; intX++){
            for (int intY=-intRadius2+intStartY; intY<intRadius2; intY+=intStepY){
               if (((intX*intX+intY*intY)<=(intRadius2*intRadius2)) && // circular shape
                  (!(type==2||type==4) || (intX*intX+intY*intY)>(intRadius2*intRadius2/2)) && // types 2 and 4 hit the outer ring only
                  (laneX/(6*frameTick/scaleDivisor)+intX)>=0 && 
                  (laneX/(6*frameTick/scaleDivisor)+intX)<(mapWidth*4) && 
                  (drawX/(6*frameTick/scaleDivisor)+intY)>=0 && 
                  (drawX/(6*frameTick/scaleDivisor)+intY)<(mapHeight*4)){
                  if (maxDmg>minDmg) {
                     intAmount = Engine.randomBelow((maxDmg-minDmg))+minDmg;
                  } else {
                     intAmount = minDmg;
                  }
                  // Only cells holding density are cut; 0 and -99 are skipped.
                  if (densityMap[laneX/(6*frameTick/scaleDivisor)+intX][drawX/(6*frameTick/scaleDivisor)+intY]>0){
                     // For example, amount 40 at bonus 500 gives 40*2000/2000 = 40.
                     short intDensityScar = (short) ((intAmount*(2500-bonus)/2000));
                     if (intDensityScar > 126) {
                        intDensityScar = 126;
                     }
                     // Effects appear only for dense cells inside half the radius (a quarter of
                     // the squared radius).
                     if (densityMap[laneX/(6*frameTick/scaleDivisor)+intX][drawX/(6*frameTick/scaleDivisor)+intY]>25 && (intX*intX+intY*intY)<=((intRadius2*intRadius2))/4){
                        // This centres the effect in the cell: cell index times cell size, plus
                        // half a cell.
                        effectX=(laneX/(6*frameTick/scaleDivisor)+intX)*(6*frameTick/scaleDivisor)+3*frameTick/scaleDivisor;
                        effectY=(drawX/(6*frameTick/scaleDivisor)+intY)*(6*frameTick/scaleDivisor)+3*frameTick/scaleDivisor;
                        spawnEffect();
                     }
                     // The cap of 126 at 379 keeps this byte subtraction in range: cells here are
                     // above 0 and at most 127, so the result lies between -125 and 126. Gold
                     // gains the whole scar, and a negative overshoot is then taken back with a
                     // flat 50 added.
                     densityMap[laneX/(6*frameTick/scaleDivisor)+intX][drawX/(6*frameTick/scaleDivisor)+intY]-=intDensityScar;
                     gold+=intDensityScar;
                     if (densityMap[laneX/(6*frameTick/scaleDivisor)+intX][drawX/(6*frameTick/scaleDivisor)+intY]  <  0){
                        gold+=densityMap[laneX/(6*frameTick/scaleDivisor)+intX][drawX/(6*frameTick/scaleDivisor)+intY]; // some gold is lost
                        densityMap[laneX/(6*frameTick/scaleDivisor)+intX][drawX/(6*frameTick/scaleDivisor)+intY]=(byte) 0;
                        gold+=50;
                     }
                  }
               }
            }
         }
      }

      // squared radius in map units, used for the boss and the units
      int intRadius3 = intRadius2*(tileWidth/4)*(intRadius2*(tileHeight/4));
      if (bossMode && bossOffsetX  >  0){
         int intDist=(laneX-bossOffsetX)*(laneX-bossOffsetX)+(drawX-bossX)*(drawX-bossX);
         if (intDist<intRadius3) { // if in range
            int intHits=1;
            // Hits fall in bands: within a third of the squared radius 4, within half 2, otherwise
            // 1.
            if (intDist<intRadius3/3) {intHits=4;} else if (intDist<intRadius3/2) {intHits=2;} else if (intDist<intRadius3) {intHits=1;}
            bossFrame+=intHits;
            currentScore+=intHits;
         }
      }

      if (intDoUnits!=0) {
         // Units before activeOffset take damage into [13] first. The overflow below 0 comes out
         // of [7], and [17] builds up to 1000.
         for (int intE=0; intE<activeOffset; intE++){
            if (unitData[intE][15]!=0 && unitData[intE][15]<7){  // if unit is active
               int intDist=(laneX-unitData[intE][0])*(laneX-unitData[intE][0])+(drawX-unitData[intE][1])*(drawX-unitData[intE][1]);
               if (intDist<intRadius3 &&
                  (!(type==2||type==4) || intDist>(intRadius3/2)) && // types 2 and 4 hit the outer ring only
                  unitData[intE][2]==1) {
                  int intDamage  =  Engine.randomBelow(maxDmg-minDmg)+minDmg;
                  if (intDist<intRadius3/3) {
                     intDamage = intDamage*100;
                  } else if (intDist<intRadius3/2) {
                     intDamage = intDamage*50;
                  } else if (intDist<intRadius3) {
                     intDamage = intDamage*25;
                  }
                  // For example, base damage 10 at the inner band gives 1000, unchanged at bonus
                  // 500.
                  short intDamage2 = (short) ((intDamage * (2000-bonus)/1500));
                  gold+=intDamage2/15;
                  unitData[intE][13]  -=  intDamage2;
                  unitData[intE][17]  +=  intDamage2;
                  if (unitData[intE][17]>1000) {unitData[intE][17]=1000;}
                  if (unitData[intE][13]<0) {
                     unitData[intE][7]+=(unitData[intE][13]);
                     unitData[intE][13]=0;
                     if (unitData[intE][7]<0){  // killed
                        // State 7 marks a kill. The active checks use state < 7, so a killed unit
                        // is not hit again.
                        unitData[intE][15]=7;
                        unitData[intE][7]=0;
                        unitData[intE][13]=10;
                        gold+=2500;
                        effectX=unitData[intE][0]+Engine.spriteData[324]/2;
                        effectY=unitData[intE][1]+Engine.spriteData[325]/2;
                        spawnEffect();
                        Engine.requestTrack(9);
                     }
                  }
                  // Type 4 returns units in state 2 or 3 to state 1 and restarts their reload.
                  if (type==4 && (unitData[intE][15]==2||unitData[intE][15]==3)){
                     unitData[intE][15]=1;
                     unitData[intE][14]=reloadTimer;
                  }
               }
            }
         }
         // Units from activeOffset on, with damage reduced by armour
         if (type!=3){
            // Type 3 leaves these units alone.
            for (int intE=activeOffset; intE<activeOffset+enemyCount; intE++){
               if (unitData[intE][15]!=0 && unitData[intE][15]<7){  // if unit is active
                  // Distance is measured to the sprite centre, not its corner.
                  int intDist=(laneX-(unitData[intE][0]+Engine.spriteData[224]/2))*(laneX-(unitData[intE][0]+Engine.spriteData[224]/2))+(drawX-(unitData[intE][1]+Engine.spriteData[225]/2))*(drawX-(unitData[intE][1]+Engine.spriteData[225]/2));
                  if (intDist<intRadius3 && // if in range
                     (type!=2 || intDist>(intRadius3/2)) && // type 2 hits the outer ring only
                     unitData[intE][2]==100){
                     int intDamage = Engine.randomBelow(maxDmg-minDmg)+minDmg;
                     if (intDist<intRadius3/3) {
                        intDamage = intDamage*12;
                     } else if (intDist<intRadius3/2) {
                        intDamage = intDamage*6;
                     } else if (intDist<intRadius3) {
                        intDamage  =  intDamage*3;
                     }
                     short intDamage3 = (short) ((intDamage * (2000-bonus)/1500));
                     // [17] rises by ten times the damage, capped at 1200.
                     unitData[intE][17]+=intDamage3*10;
                     if (unitData[intE][17]>1200) {unitData[intE][17]=1200;}
                     // For example, 30 damage with armorPercent 25 gives 22 by integer division;
                     // 100 armour blocks all of it.
                     int intArmoured=intDamage3*(100-armorPercent)/100;
                     gold+=10*intArmoured;
                     unitData[intE][7]-=intArmoured;
                     if (unitData[intE][7]<0) {  // killed
                        unitData[intE][15]=7;
                        unitData[intE][7]=0;
                        unitData[intE][13]=10;
                        gold+=2500*10;
                        effectX=unitData[intE][0]+Engine.spriteData[224]/2;
                        effectY=unitData[intE][1]+Engine.spriteData[225]/2;
                        spawnEffect();
                        Engine.requestTrack(10);
                     }
                  }
               }
            }
         }
      }
   }

   // Sets density cells to -99 according to the type of each tile
   public static void markBlockedCells() {
      int x, y, intXN3=0, intXN4=0, intYN3=0, intYN4=0;
      boolean[][] blnHaveWall = new boolean[4][4];

      for (int l = 0; l < mapHeight; l++) {
          for (int k = 0; k < mapWidth; k++) {
             // The bounds are reset per tile. Tile types not listed stay fully walled and open
             // nothing.
             intXN3=0; intXN4=0; intYN3=0; intYN4=0;
             for (x=0; x<4; x++){
                for (y=0; y<4; y++){
                   blnHaveWall[x][y]=true;
                }
             }
             // Area of the tile to open, by tile type
             int intTile = (tileData[k][l][0]&0x3F);
             if (intTile==0 || (intTile >= 12 &&  intTile <= 14) || (intTile >= 15 && intTile <= 17)){
                intXN3=0; intYN3=0; intXN4=4; intYN4=3;
             }
             if (intTile==1 || (intTile >= 21 &&  intTile <= 23)){
                intXN3=0; intYN3=0; intXN4=2; intYN4=4;
             }
             if (intTile==2 || (intTile >= 18 &&  intTile <= 20)){
                intXN3=0; intYN3=3; intXN4=4; intYN4=4;
             }
             if (intTile==3 || (intTile >= 24 &&  intTile <= 26)){
                intXN3=2; intYN3=0; intXN4=4; intYN4=4;
             }

             if (intTile==4) {
                intXN3=2; intYN3=0; intXN4=4; intYN4=3;
             }
             if (intTile==5) {
                intXN3=0; intYN3=0; intXN4=2; intYN4=3;
             }
             if (intTile==6) {
                intXN3=2; intYN3=2; intXN4=4; intYN4=4;
             }
             if (intTile==7) {
                intXN3=0; intYN3=2; intXN4=2; intYN4=2;
             }
             if (intTile==8 || intTile==9) {
                intXN3=0; intYN3=0; intXN4=4; intYN4=4;
             }
             if (intTile==10) {
                intXN3=2; intYN3=0; intXN4=4; intYN4=4;
                blnHaveWall[0][3]=false;
             }
             if (intTile==11) {
                intXN3=0; intYN3=0; intXN4=3; intYN4=4;
                blnHaveWall[3][3]=false;
             }
             if (intTile>=40 && intTile<=49) {
                intXN3=0; intXN4=4; intYN4=4; 
             }

             if (intTile==50) {
                intXN3=1; intYN3=1; intXN4=4; intYN4=4;
             }
             if (intTile==51) {
                intXN3=0; intYN3=1; intXN4=3; intYN4=4;
             }
             if (intTile==52) {
                intXN3=1; intYN3=0; intXN4=4; intYN4=3;
             }
             if (intTile==53) {
                intXN3=0; intYN3=0; intXN4=3; intYN4=3;
             }

             // This opens the half-open rectangle [intXN3,intXN4) x [intYN3,intYN4) of the tile's
             // 4x4 cells.
             for (x=intXN3; x<intXN4; x++){
                for (y=intYN3; y<intYN4; y++){
                   blnHaveWall[x][y]=false;
                }
             }
             // types 50 to 53 keep one inner cell
             if (intTile==50){blnHaveWall[1][1]=true;}
             if (intTile==51){blnHaveWall[2][1]=true;}
             if (intTile==52){blnHaveWall[1][2]=true;}
             if (intTile==53){blnHaveWall[2][2]=true;}
             for (x=0; x<4; x++){
                for (y=0; y<4; y++){
                   if (!blnHaveWall[x][y]) {
                      // -99 opens the cell. spreadTerrain (above -50), raiseTerrainArea (at least
                      // 0) and applyBlast (above 0) all skip such cells, so they never grow or get
                      // cut.
                      densityMap[k*4+x][l*4+y]=-99;
                   }
                }
             }
          }
      }

      // mark the area around the start position until checkpointReached is set
      if (!checkpointReached) {
         // This opens rows pageCount*4-1 to +7 and columns pageIndex*4-1 to +5, so pageIndex and
         // pageCount must be at least 1.
         for (int l = (pageCount*4)-1; l < (pageCount*4)+8; l += 1) {
             for (int k = (pageIndex*4)-1; k < (pageIndex*4)+6; k += 1) {
                 densityMap[k][l] = (byte) -99;
             }
         }
      }
   }
}
