import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
   static boolean statusFlag = false;
   static byte[] statusBytes = new byte[22];
   public static short frameCounter = 6000;
   public static short playerX;
   public static short playerY;
   public static int tileWidth;
   public static int tileHeight;
   public static int creatureCount;
   public static int keeperCount;
   // per keeper: 0..3 area bounds in tiles, 4,5 target tile, 6 mood
   public static byte[][] keeperData;
   public static short growthRate;
   public static short fieldWeight;
   public static short randomness;
   public static short distanceWeight;
   public static short creatureSpeed;
   public static short respawnDelay;
   public static short maxCreatures;
   public static short firstKeeperIndex;
   public static short preferredDistance;
   public static short actionCost;
   public static short actionDuration;
   public static short burstWeight;
   public static short burstDuration;
   public static short targetWeight;
   public static short targetDuration;
   public static short spawnWeight;
   public static short keeperActivity;
   public static short moodThreshold;
   public static short keeperSpeed;
   public static short keepersLost;
   public static short creaturesLost;
   public static short difficulty;
   public static short hunterSpeed;
   public static short hunterTrail;
   public static short scaleDivisor;
   public static short scale;
   public static short mapWidth;
   public static short mapHeight;
   public static byte[][][] tiles;
   public static byte[][] fieldLevels;
   // per unit: 0,1 position, 2 type, 3,4 velocity, 5,6 sub-pixel remainder, 11 waypoint, 12 path, 13 timer, 15 state
   public static short[][] units;
   public static boolean paused;
   public static short[][][] paths;
   public static short[] pathLengths;


   /**
    * Both bounds are inclusive and given in tiles.
    */
   public static boolean isInKeeperArea(int keeper, int x, int y) {
      boolean inside = false;
      if(x >= keeperData[keeper][0] && y >= keeperData[keeper][1] && x <= keeperData[keeper][2] && y <= keeperData[keeper][3]) {
         inside = true;
      }

      return inside;
   }

   /**
    * Reuses the first slot from firstKeeperIndex up to 29 that is empty (0) or dying (7); if none
    * is found, nothing is spawned. The keeper starts in state 10 and enters state 2 after 10
    * updates.
    */
   public static void spawnKeeper(int tileX, int tileY, int path) {
      int slot = -1;

      // first free or finished slot from the keeper range on
      for(int index = firstKeeperIndex; index < 30; ++index) {
         if(units[index][15] == 7 || units[index][15] == 0) {
            slot = index;
            // Setting the index to 30 stops the loop at the first match.
            index = 30;
         }
      }

      if(slot >= 0) {
         units[slot][0] = (short)(tileX * tileWidth + 0 * scale / scaleDivisor);
         units[slot][1] = (short)(tileY * tileHeight - 14 * scale / scaleDivisor);
         units[slot][2] = 100;
         units[slot][3] = 0;
         units[slot][4] = 0;
         units[slot][5] = 0;
         units[slot][6] = 0;
         units[slot][7] = 5000;
         units[slot][9] = 0;
         units[slot][10] = 0;
         units[slot][11] = 0;
         units[slot][12] = (short)path;
         units[slot][13] = 10;
         units[slot][14] = 10000;
         units[slot][16] = 0;
         units[slot][17] = 0;
         units[slot][15] = 10;
         // The base of 5000 becomes 2500 at difficulty 0 and 7500 at difficulty 1000. Field 8
         // keeps this value as the ceiling for field 7.
         units[slot][7] = (short)(units[slot][7] * (difficulty + 500) / 1000);
         units[slot][8] = units[slot][7];
      }

   }

   /**
    * Bit k of mask belongs to keeper k. A set bit wakes a parked keeper (11 to 2). A clear bit
    * parks any keeper in states 1..10 except 7, so states 0 and 7 finish untouched.
    */
   public static void setKeepersActive(int mask) {
      int bit = 1;

      for(int keeper = 0; keeper < keeperCount; ++keeper) {
         if((mask & bit) == bit) {
            if(units[keeper + firstKeeperIndex][15] != 0 && units[keeper + firstKeeperIndex][15] == 11) {
               units[keeper + firstKeeperIndex][15] = 2;
            }
         } else if(units[keeper + firstKeeperIndex][15] != 0 && units[keeper + firstKeeperIndex][15] >= 1 && units[keeper + firstKeeperIndex][15] <= 10 && units[keeper + firstKeeperIndex][15] != 7) {
            units[keeper + firstKeeperIndex][15] = 11;
         }

         bit *= 2;
      }

   }

   /**
    * Closeness peaks at 20 when a tile lies exactly preferredDistance tiles from the player and
    * drops by one per tile either way. Only tiles whose low six bits are 27..39 and that lie
    * inside the keeper's area qualify. If none qualify, the target stays at tile (0,0).
    */
   public static void chooseKeeperTarget(int unit) {
      int xd = unit - firstKeeperIndex;
      int yd = 0;
      int xi = 0;
      int in = -9999999;

      for(int cond = 0; cond < mapHeight; ++cond) {
         for(int x = 0; x < mapWidth; ++x) {
            short distance = tileDistance((short)(playerX / tileWidth), (short)(playerY / tileHeight), (short)x, (short)cond);
            int closeness;
            if(distance < preferredDistance) {
               closeness = 20 - (preferredDistance - distance);
            } else {
               closeness = 20 - (distance - preferredDistance);
            }

            int score = closeness * (10 + Utils.random(4));
            if(score > in && (tiles[x][cond][0] & 63) > 26 && (tiles[x][cond][0] & 63) < 40 && isInKeeperArea(xd, x, cond)) {
               in = score;
               yd = x;
               xi = cond;
            }
         }
      }

      findPath(unit, (units[unit][0] + Utils.frameSizes[224] / 2) / tileWidth, (units[unit][1] + Utils.frameSizes[225] - 4 * scale / scaleDivisor) / tileHeight, yd, xi);
   }

   /**
    * Only slots below firstKeeperIndex in states 1..3 are considered. Because tileDistance returns
    * a short, the 99999 sentinel survives only when no candidate exists, and then the hunter heads
    * for the player's tile.
    */
   public static void chaseNearestCreature(int c) {
      int nearest = 0;
      int nearestDistance = 99999;

      for(int loc = 0; loc < firstKeeperIndex; ++loc) {
         if(units[loc][15] >= 1 && units[loc][15] <= 3) {
            short distance = tileDistance(units[c][0], units[c][1], units[loc][0], units[loc][1]);
            if(distance < nearestDistance) {
               nearest = loc;
               nearestDistance = distance;
            }
         }
      }

      if(nearestDistance != 99999) {
         findPath(c, units[c][0] / tileWidth, units[c][1] / tileHeight, units[nearest][0] / tileWidth, units[nearest][1] / tileHeight);
      } else {
         findPath(c, units[c][0] / tileWidth, units[c][1] / tileHeight, playerX / tileWidth, playerY / tileHeight);
      }

   }

   /**
    * Each tile sums its 16 field cells. Subtracting 960 makes an average level of 60 score zero.
    */
   public static void chooseCreatureTarget(int unit) {
      int bestX = 0;
      int bestY = 0;
      int bestScore = -9999999;

      for(int y = 0; y < mapHeight; ++y) {
         for(int x = 0; x < mapWidth; ++x) {
            int total = 0;

            // sum of the 4x4 field cells inside this tile
            for(int fineX = 0; fineX < 4; ++fineX) {
               for(int fineY = 0; fineY < 4; ++fineY) {
                  total += fieldLevels[x * 4 + fineX][y * 4 + fineY];
               }
            }

            int fieldScore = total - 960;
            // Tiles closer than (mapWidth+mapHeight)/4 to the player score positive. On a 20 by 20
            // map a tile 4 away scores 600.
            int distanceScore = ((mapWidth + mapHeight) / 4 - tileDistance((short)(playerX / tileWidth), (short)(playerY / tileHeight), (short)x, (short)y)) * 100;
            int score = (fieldScore * fieldWeight + distanceScore * distanceWeight) * Utils.randomInRange(100, randomness + 200) / 100;
            int threshold = Utils.random(150);
            // A higher randomness makes the score flip sign more often, which sends the creature
            // away from the usual best tiles.
            if(randomness > threshold) {
               score *= -1;
            }

            if(score > bestScore && (tiles[x][y][0] & 63) > 26 && (tiles[x][y][0] & 63) < 40) {
               bestScore = score;
               bestX = x;
               bestY = y;
            }
         }
      }

      findPath(unit, units[unit][0] / tileWidth, units[unit][1] / tileHeight, bestX, bestY);
   }

   /**
    * Types are 1, 101 and 100, using creatureSpeed, hunterSpeed and keeperSpeed. Only states 2, 3
    * and 6 move. The other states count down.
    */
   public static void updateUnit(int c) {
      int xi = 0;
      int yi = 0;
      int minux = 0;
      int minuy = 0;
      short spmax = 0;
      short anim = units[c][2];
      if(anim == 1) {
         spmax = creatureSpeed;
      }

      if(anim == 101) {
         spmax = (short)(creatureSpeed * 3 * hunterSpeed / 200);
      }

      if(anim == 100) {
         spmax = keeperSpeed;
      }

      // For example, spmax 40 gives 40 at difficulty 500 and 26 at difficulty 0.
      short spac = (short)(spmax * (difficulty + 1000) / 1500);
      if(paused) {
         spac = 0;
      }

      if(units[c][15] != 2 && units[c][15] != 3 && units[c][15] != 6) {
         if(units[c][15] == 9) {
            if(creatureCount < maxCreatures) {
               respawnCreatures();
            }
         } else if(units[c][15] == 10) {
            units[c][13]--;
            if(units[c][13] == 0) {
               units[c][15] = 2;
            }
         } else if(units[c][15] == 8 && !paused) {
            // The respawn wait only advances while the creature count is below maxCreatures.
            if(creatureCount < maxCreatures) {
               units[c][13]--;
            }

            if(units[c][13] == 0) {
               units[c][15] = 9;
            }
         } else if(units[c][15] == 7) {
            units[c][13]--;
            if(units[c][13] == 0) {
               if(anim == 1) {
                  units[c][15] = 8;
                  // Waits at least respawnDelay*5 updates plus a random part scaled by
                  // respawnDelay*10.
                  units[c][13] = (short)(respawnDelay * 5 + Utils.random(respawnDelay * 10));
                  ++creaturesLost;
                  --creatureCount;
               }

               if(anim == 101) {
                  units[c][15] = 0;
               }

               if(anim == 100) {
                  units[c][15] = 0;
                  ++keepersLost;
               }

               // Dropped from the sorted draw list once the slot is finished.
               removeSorted((short)(0 + c));
            }
         } else if(units[c][15] == 1) {
            units[c][14]--;
            units[c][3] /= 2;
            units[c][4] /= 2;
            units[c][17] /= 2;
            if(units[c][14] <= 0) {
               units[c][14] = 10000;
               units[c][15] = 2;
            }
         }
      } else {
         short in = units[c][11];
         short vw = units[c][12];
         short vl = units[c][0];
         short vh = units[c][1];
         if(anim == 1 || anim == 101) {
            xi = paths[vw][in][0] * tileWidth + 7 * scale / scaleDivisor;
            yi = paths[vw][in][1] * tileHeight + 5 * scale / scaleDivisor;
            minux = vl + Utils.frameSizes[324] / 2;
            minuy = vh + Utils.frameSizes[325] - 4 * scale / scaleDivisor;
         }

         if(anim == 100) {
            xi = paths[vw][in][0] * tileWidth + 0 * scale / scaleDivisor;
            yi = paths[vw][in][1] * tileHeight + -10 * scale / scaleDivisor;
            minux = vl + Utils.frameSizes[224] / 2;
            minuy = vh + Utils.frameSizes[225] - 4 * scale / scaleDivisor;
         }

         // Outside a ±2 pixel band around the waypoint the unit accelerates by spac/4 per update.
         // Inside the band it is damped to 95% for creatures, 80% for hunters and 20% for keepers.
         if(vl < xi - 2 * scale / scaleDivisor) {
            units[c][3] += spac / 4;
         } else if(vl > xi + 2 * scale / scaleDivisor) {
            units[c][3] -= spac / 4;
         } else {
            if(anim == 1) {
               units[c][3] = (short)(units[c][3] * 19 / 20);
            }

            if(anim == 101) {
               units[c][3] = (short)(units[c][3] * 4 / 5);
            }

            if(anim == 100) {
               units[c][3] = (short)(units[c][3] / 5);
            }
         }

         if(vh < yi - 2 * scale / scaleDivisor) {
            units[c][4] += spac / 4;
         } else if(vh > yi + 2 * scale / scaleDivisor) {
            units[c][4] -= spac / 4;
         } else {
            if(anim == 1) {
               units[c][4] = (short)(units[c][4] * 19 / 20);
            }

            if(anim == 101) {
               units[c][4] = (short)(units[c][4] * 4 / 5);
            }

            if(anim == 100) {
               units[c][4] = (short)(units[c][4] / 5);
            }
         }

         // The speed cap scales with the ratio of field 7 to field 8, so a weakened unit moves
         // slower. For example, spac 40 with 2500 of 5000 caps speed at 20. Field 8 must not be
         // zero.
         short maxSpeed = (short)(spac * units[c][7] / units[c][8]);
         if(units[c][3] > maxSpeed) {
            units[c][3] = maxSpeed;
         }

         if(units[c][3] < -maxSpeed) {
            units[c][3] = (short)-maxSpeed;
         }

         if(units[c][4] > maxSpeed) {
            units[c][4] = maxSpeed;
         }

         if(units[c][4] < -maxSpeed) {
            units[c][4] = (short)-maxSpeed;
         }

         // Creatures standing on a tile whose value is below 64 move at half speed. The bounds are
         // checked first so feet off the map are never used as an index.
         if(minux / tileWidth >= 0 && minux / tileWidth < mapWidth && minuy / tileHeight >= 0 && minuy / tileHeight < mapHeight && tiles[minux / tileWidth][minuy / tileHeight][0] < 64 && anim == 1) {
            units[c][3] /= 2;
            units[c][4] /= 2;
         }

         units[c][17] /= 2;
         if(units[c][15] == 2) {
            if(anim == 101 && !paused) {
               addEffect(4, units[c][0], units[c][1], (short)0, hunterTrail, (short)3);
               // Field 14 drops only on updates where the unit moved, so the hunter re-targets
               // after every 60 moving updates.
               if(units[c][14] % 60 == 0) {
                  chaseNearestCreature(c);
               }
            }

            if(anim == 1 && !paused) {
               if(units[c][17] > 0) {
                  units[c][3] /= 2;
                  units[c][4] /= 2;
               }

               // Growth raises field 13; above 10000 the creature switches to state 3. Field 7
               // recovers by growthRate*2, up to field 8.
               int minup = Utils.random(growthRate);
               if(minup < growthRate) {
                  units[c][13] += minup * 5;
                  units[c][7] += growthRate * 2;
                  if(units[c][7] > units[c][8]) {
                     units[c][7] = units[c][8];
                  }

                  if(units[c][13] > 10000) {
                     units[c][15] = 3;
                  }
               }
            }

            if(anim == 100 && !paused) {
               if(keeperData[c - firstKeeperIndex][6] < 100) {
                  // Excitement is 60 minus twice the tile distance to the player, plus a tenth of
                  // field 17. Mood only rises while it is below 100.
                  int excitement = units[c][17] / 10 + (60 - tileDistance((short)(playerX / tileWidth), (short)(playerY / tileHeight), (short)(units[c][0] / tileWidth),
                        (short)(units[c][1] / tileHeight)) * 2);
                  if(excitement > moodThreshold) {
                     keeperData[c - firstKeeperIndex][6] += (excitement - moodThreshold) / 20 + 1;
                  }
               }

               // Activity is scaled by the keeper's mood as a percentage, so a keeper with mood 0
               // never gains toward an action.
               int minup = Utils.random(keeperActivity) * 10 * keeperData[c - firstKeeperIndex][6] / 100;
               units[c][13] += minup;
               if(units[c][13] > 10000) {
                  int action = Utils.random(burstWeight + targetWeight + spawnWeight);
                  if(action < burstWeight) {
                     units[c][15] = 6;
                     units[c][13] = burstDuration;
                     units[c][7] -= actionCost;
                     keeperData[c - firstKeeperIndex][4] = 0;
                     keeperData[c - firstKeeperIndex][5] = 0;
                  }

                  if(action >= burstWeight && action < burstWeight + targetWeight) {
                     units[c][15] = 5;
                     units[c][13] = (short)(actionDuration + targetDuration);
                     units[c][7] -= actionCost;
                     int tileX = (units[c][0] + Utils.frameSizes[224] / 2) / tileWidth;
                     int tileY = (units[c][1] + Utils.frameSizes[225] / 2) / tileHeight;
                     // Rolls 0..2 give offsets +1..+3 and rolls 3..5 give -1..-3, so the target is
                     // never the keeper's own tile on that axis. Targets are clamped to the map
                     // and stored as bytes.
                     int roll = Utils.random(6);
                     int targetX;
                     if(roll < 3) {
                        targetX = tileX + (roll + 1);
                     } else {
                        targetX = tileX - (roll - 2);
                     }

                     action = Utils.random(6);
                     int targetY;
                     if(action < 3) {
                        targetY = tileY + (action + 1);
                     } else {
                        targetY = tileY - (action - 2);
                     }

                     if(targetX < 0) {
                        targetX = 0;
                     }

                     if(targetY < 0) {
                        targetY = 0;
                     }

                     if(targetX > mapWidth - 1) {
                        targetX = mapWidth - 1;
                     }

                     if(targetY > mapHeight - 1) {
                        targetY = mapHeight - 1;
                     }

                     keeperData[c - firstKeeperIndex][4] = (byte)targetX;
                     keeperData[c - firstKeeperIndex][5] = (byte)targetY;
                  }

                  if(action >= burstWeight + targetWeight) {
                     units[c][15] = 4;
                     units[c][13] = (short)(actionDuration + 10);
                     units[c][7] -= actionCost;
                     int tileX = (units[c][0] + Utils.frameSizes[224] / 2) / tileWidth;
                     int tileY = (units[c][1] + Utils.frameSizes[225] / 2) / tileHeight;
                     int rollX = Utils.random(6);
                     int targetX;
                     if(rollX < 3) {
                        targetX = tileX + (rollX + 1);
                     } else {
                        targetX = tileX - (rollX - 2);
                     }

                     int rollY = Utils.random(6);
                     int targetY;
                     if(rollY < 3) {
                        targetY = tileY + (rollY + 1);
                     } else {
                        targetY = tileY - (rollY - 2);
                     }

                     if(targetX < 0) {
                        targetX = 0;
                     }

                     if(targetY < 0) {
                        targetY = 0;
                     }

                     if(targetX > mapWidth - 1) {
                        targetX = mapWidth - 1;
                     }

                     if(targetY > mapHeight - 1) {
                        targetY = mapHeight - 1;
                     }

                     keeperData[c - firstKeeperIndex][4] = (byte)targetX;
                     keeperData[c - firstKeeperIndex][5] = (byte)targetY;
                  }
               }
            }
         } else if(units[c][15] == 3) {
            if(frameCounter % 5 == 0) {
               // Every fifth frame the field cell under the unit's feet gains 25 while it is below
               // 80, and the timer drops by 2500. From 10001 this runs 7501, 5001, 2501, 1, so
               // there are four deposits before the unit returns to state 2. Cells are tileWidth/4
               // by tileHeight/4 pixels.
               if(fieldLevels[minux / (tileWidth / 4)][(minuy - 6 * scale / scaleDivisor) / (tileHeight / 4)] < 80) {
                  fieldLevels[minux / (tileWidth / 4)][(minuy - 6 * scale / scaleDivisor) / (tileHeight / 4)] += 25;
               }

               units[c][13] -= 2500;
               if(units[c][13] <= 2500) {
                  units[c][15] = 2;
               }
            }
         } else if(units[c][15] == 6 && frameCounter % 1 == 0) {
            addParticles(2, (short)minux, (short)minuy, (short)5, (short)15);
            units[c][13]--;
            if(units[c][13] <= 0) {
               units[c][15] = 2;
            }
         }

         // waypoint reached: advance along the path or pick a new target
         if(vl >= xi - 4 * scale / scaleDivisor && vl <= xi + 4 * scale / scaleDivisor && vh >= yi - 4 * scale / scaleDivisor && vh <= yi + 4 * scale / scaleDivisor) {
            if(in + 1 < pathLengths[vw]) {
               units[c][11]++;
            } else {
               if(anim == 1) {
                  chooseCreatureTarget(vw);
                  units[c][11] = 0;
               }

               if(anim == 101) {
                  chaseNearestCreature(vw);
                  units[c][11] = 0;
               }

               if(anim == 100) {
                  chooseKeeperTarget(vw);
                  units[c][11] = 0;
               }
            }
         }

         // Velocity is kept in hundredths of a pixel and scaled by scale/scaleDivisor into the
         // remainder fields. Whole steps are moved out of the remainder. Keepers move in 2-pixel
         // steps, so a remainder of 250 moves them 2 pixels and leaves 50.
         units[c][5] += units[c][3] * scale / scaleDivisor;
         units[c][6] += units[c][4] * scale / scaleDivisor;
         boolean movedUp = false;
         boolean movedDown = false;
         boolean moved = false;
         int step;
         if(anim == 100) {
            step = 2;
         } else {
            step = 1;
         }

         while(units[c][5] >= 100 * step) {
            units[c][5] -= 100 * step;
            units[c][0] += step;
            moved = true;
         }

         while(units[c][5] <= -100 * step) {
            units[c][5] += step * 100;
            units[c][0] -= step;
            moved = true;
         }

         while(units[c][6] >= 100 * step) {
            units[c][6] -= 100 * step;
            units[c][1] += step;
            moved = true;
            movedDown = true;
         }

         while(units[c][6] <= -100 * step) {
            units[c][6] += 100 * step;
            units[c][1] -= step;
            moved = true;
            movedUp = true;
         }

         // Only vertical movement re-sorts the draw order, and the direction tells resortUnit
         // which way to search.
         if(movedUp) {
            resortUnit((short)(0 + c), true);
         }

         if(movedDown) {
            resortUnit((short)(0 + c), false);
         }

         if(moved) {
            units[c][14]--;
         }
      }

      // States 5 and 4 are handled outside the moving branch, so keepers in them stand still.
      // Particles increase as the timer runs down.
      if(units[c][15] == 5) {
         int targetX = keeperData[c - firstKeeperIndex][4] * tileWidth + tileWidth / 2;
         int targetY = keeperData[c - firstKeeperIndex][5] * tileHeight + tileHeight / 2;
         if(units[c][13] < targetDuration) {
            addParticles((short)(targetDuration - units[c][13] / 1), (short)targetX, (short)targetY, (short)10, (short)15);
         }

         units[c][13]--;
         if(units[c][13] <= 0) {
            units[c][15] = 2;
         }
      }

      if(units[c][15] == 4) {
         byte targetX = keeperData[c - firstKeeperIndex][4];
         byte targetY = keeperData[c - firstKeeperIndex][5];
         // Spawning happens once, when the timer reads 10, which is actionDuration updates after
         // the action began. Creatures occupy the slots below firstKeeperIndex, so the count must
         // stay under it. A negative result from createCreature means no creature was made.
         if(units[c][13] == 10 && creatureCount < firstKeeperIndex && (tiles[targetX][targetY][0] & 63) > 26 && (tiles[targetX][targetY][0] & 63) < 40) {
            int created = createCreature(targetX, targetY);
            if(created >= 0) {
               insertSorted((short)(created + 0));
               chooseCreatureTarget(created);
               ++creatureCount;
            }
         }

         units[c][13]--;
         if(units[c][13] <= 0) {
            units[c][15] = 2;
         }
      }

   }

   /**
    * Manhattan distance computed in shorts. For example, (1,2) to (4,0) gives 5.
    */
   public static short tileDistance(short x1, short y1, short x2, short y2) {
      short dx = (short)(x2 - x1);
      if(dx < 0) {
         dx *= -1;
      }

      short dy = (short)(y2 - y1);
      if(dy < 0) {
         dy *= -1;
      }

      return (short)(dx + dy);
   }

}
