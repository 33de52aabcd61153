import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   static boolean paused = false;
   Thread gameThread = null;
   static int screenWidth = 0;
   static int screenHeight = 0;
   static int[] palette;
   static Font[] fonts;
   static int[] levelIds;
   static long idleTime = 0L;
   static Image backImage = null;
   static int frameCounter = 0;
   static boolean imageLoaded = false;
   static ProgressTask screen;
   static int lastKey = -1;
   static int layoutCount = layoutTable.length;
   /**
    * One state slot per layout entry, written by updateKeys.
    */
   static byte[] byteBufferA = new byte[layoutCount];
   /**
    * One slot per action. keyPressed uses actions 0–18.
    */
   static byte[] keyStates = new byte[22];
   static byte[] byteBufferC = new byte[22];
   /**
    * 6000 is 10 minutes at 600 per minute, as shown on screen 97.
    */
   public static short timer = 6000;
   public static short scrollY;
   public static short scrollX;
   public static short playerX;
   public static short playerY2;
   public static short facingDir2;
   public static short aimDir;
   public static boolean attacking;
   public static short aimAngle;
   public static short shotPower;
   public static short bonusMagic;
   public static short shakeTimer;
   public static short flashTimer;
   public static short fontMetrics;
   public static short chaseX;
   public static short chaseY;
   public static byte mode;
   public static short menuIndex;
   public static boolean bossSpawned;
   public static boolean fadeOut;
   public static boolean bossFlag;
   public static short bossTimer;
   public static short rowY;
   public static short marginUnit;
   public static short gapUnit;
   public static short infoX;
   public static short baseUnit;
   public static int infoIndex;
   public static int stageEndTick;
   public static short actionType;
   public static short aimX2;
   public static short aimY2;
   public static short cursorX;
   public static short cursorY2;
   public static short[][] highscoreTable;
   public static int frameDeadline;
   public static short blinkCount;
   public static int currentLevel2;
   public static short scaleDivisor;
   public static short frameTick;
   public static boolean fadeFlag;
   public static short fadeAlpha;
   public static boolean checkpointReached;
   public static boolean bossMode;
   public static short dialogType;
   public static boolean enemyPaused;
   public static boolean endFlag;
   public static boolean hitFlag;
   public static short bossOffsetX;
   public static byte bossState;
   public static int lastSelection;
   public static byte colorModeByte;
   public static byte chargeLevel;

   public void drawFrame(Graphics graphics) {
      Engine.resetClip(graphics, 0, 0, screenWidth, screenHeight);
      if (paused && screen == null) {
         // Bit 30 (1 << 30) is set for the duration of the paused draw. The mask at the end clears
         // only that bit and keeps the others.
         frameDeadline |= 1073741824;
         if ((frameDeadline & 1073741824) != 0) {
            int height = fonts[1].getHeight();
            int val1 = Engine.shade(64);
            // The box sits two text lines plus 10 px above the bottom. The three shades below step
            // 8 brighter and 4 px further in each time.
            int boxY = screenHeight - Engine.lineHeight(1) * 2 - 10;
            graphics.setColor(val1, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(val1 + 8, 0, 0);
            graphics.fillRect(4, boxY - height - 16, screenWidth - 8, 2 * height + 36);
            graphics.setColor(val1 + 16, 0, 0);
            graphics.fillRect(8, boxY - height - 8, screenWidth - 16, 2 * height + 24);
            graphics.setColor(val1 + 24, 0, 0);
            graphics.fillRect(12, boxY - height, screenWidth - 24, 2 * height + 12);
            Engine.drawText(graphics, screenWidth / 2, boxY + Engine.lineHeight(1) / 2 + 8, Engine.text(96) + " " + Engine.text(35), 1, 1, 8, palette[11], 0);
            Engine.drawText(graphics, screenWidth / 2, boxY - 8, Engine.text(80), 1, 1, 8, palette[11], 0);
            if (lastKey == 81 && (!Engine.dialogActive || Engine.dialogId == -1)) {
               // frameTick / scaleDivisor is the pixel scale, and integer division truncates it.
               // With 3/2 the inset 2*3/2 is 3 px.
               drawGameArea(graphics, 2 * frameTick / scaleDivisor, 2 * frameTick / scaleDivisor, screenWidth - 4 * frameTick / scaleDivisor, boxY - 4 * frameTick / scaleDivisor - 8);
            }

            // Counts down one per paused frame and flashes white on odd values. Starting at 4
            // gives white on 3 and 1, which is two flashes.
            if (blinkCount > 0) {
               --blinkCount;
               if (blinkCount % 2 == 1) {
                  graphics.setColor(255, 255, 255);
                  graphics.fillRect(0, 0, screenWidth, screenHeight);
               }
            }

            frameDeadline &= -1073741825;
         }
      } else {
         if (!Engine.dialogActive || Engine.dialogId == -1 || (Engine.dialogFlags & 2) != 0) {
            this.drawScreen(graphics, lastKey);
         }

         if (Engine.dialogActive && Engine.dialogId != -1 && !Engine.dialogHidden) {
            Engine.drawDialog(graphics, Engine.dialogId);
         }
      }

   }

   public void drawScreen(Graphics graphics, int state) {
      switch (state) {
         case 1:
         case 2:
            if (imageLoaded) {
               try {
                  // An index outside palette, or any other failure in the lookup, falls back to
                  // white.
                  graphics.setColor(palette[17 + frameCounter - 1]);
               } catch (Exception ex) {
                  graphics.setColor(16777215);
               }

               graphics.fillRect(0, 0, screenWidth, screenHeight);
               if (backImage != null) {
                  // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
                  graphics.drawImage(backImage, screenWidth / 2, screenHeight / 2, 3);
               }
            }
            break;
         case 5:
            graphics.setColor(8521746);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            Engine.drawSprite(graphics, screenWidth >> 1, screenHeight >> 1, 0, 0);
            break;
         case 9:
            try {
               if (Engine.textsLoaded && screen != null && Engine.text(93) != "") {
                  int centerX = screenWidth >> 1;
                  int y = screenHeight >> 1;
                  switch(screen.type) {
                     case 1: {
                        int height = fonts[1].getHeight();
                        int imageHeight = 0;
                        int halfImageHeight = 0;
                        int gap = height;
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.setColor(6916527);

                        try {
                           // Loaded once and kept. If loading fails, backImage stays null and the
                           // layout reserves no image height.
                           if (backImage == null) {
                              backImage = Image.createImage("/s03.png");
                           }
                        } catch (Exception ex) {
                        }

                        if (backImage != null) {
                           imageHeight = backImage.getHeight();
                           halfImageHeight = backImage.getHeight() / 2;
                        }

                        // limit is the bottom edge of the image when it is centred. total is the
                        // image plus text, the two gaps and 16 px for the bar. Example on a 320 px
                        // screen with a 100 px image and 16 px font: limit 210, total 164, so gap
                        // grows by 23 to 39. Content that is too tall moves up instead.
                        int limit = halfImageHeight + (screenHeight >> 1);
                        int total = imageHeight + (height + gap * 2 + 8 + 4 + 4);
                        if (total > limit) {
                           y -= total - limit;
                        } else {
                           gap += (limit - total) / 2;
                        }

                        if (backImage != null) {
                           graphics.drawImage(backImage, centerX, y, 3);
                           y = y + backImage.getHeight() / 2 + gap;
                        }

                        graphics.setColor(0);
                        String message = Engine.text(93);

                        try {
                           // Anchor 17 is TOP|HCENTER.
                           graphics.drawString(message, centerX, y, 17);
                           y += height;
                        } catch (Exception ex) {
                        }

                        y += 4;
                        break;
                     }
                     case 9: {
                        int height = fonts[1].getHeight();
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);

                        try {
                           Engine.drawText(graphics, centerX, y - height, Engine.text(94), 1, 1, 0, Engine.colors[1], Engine.colors[1]);
                        } catch (Exception ex) {
                        }

                        y += 4;
                        graphics.setColor(Engine.colors[1]);
                        break;
                     }
                     default: {
                        int height = fonts[1].getHeight();
                        y += height;
                        int red = Engine.shade(64);
                        graphics.setColor(red, 0, 0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.setColor(red + 8, 0, 0);
                        graphics.fillRect(4, y - height - 16, screenWidth - 8, height + 24);
                        graphics.setColor(red + 16, 0, 0);
                        graphics.fillRect(8, y - height - 8, screenWidth - 16, height + 12);
                        graphics.setColor(red + 24, 0, 0);
                        graphics.fillRect(12, y - height, screenWidth - 24, height);

                        try {
                           Engine.drawText(graphics, centerX, y - height, Engine.text(93), 1, 1, 8, palette[7], palette[8]);
                           // -1 means no selection, so the level line and wrapped text are
                           // skipped.
                           if (lastSelection != -1) {
                              Engine.drawText(graphics, screenWidth / 2, (y - height) / 4, Engine.text(49) + " " + currentLevel2, 1, 1, 0, 16777215, 0);
                              drawWrappedText(Engine.text(lastSelection), 5, 1, graphics, 1, 16777215, 0);
                           }
                        } catch (Exception ex) {
                        }

                        y += 4;
                        graphics.setColor(palette[11]);
                        break;
                     }
                  }

                  int percent = 0;

                  try {
                     percent = ProgressTask.progress;
                  } catch (Exception ex) {
                  }

                  // Only the top is clamped, so the fill never grows past the outline.
                  if (percent > 100) {
                     percent = 100;
                  }

                  // progress bar
                  graphics.drawRect(centerX - (screenWidth >> 1) / 2, y, screenWidth >> 1, 8);
                  // On a 240 px screen the outline is 120 px wide, and the fill at 100% is 117 px
                  // starting 2 px inside.
                  graphics.fillRect(centerX + 2 - (screenWidth >> 1) / 2, y + 2, ((screenWidth >> 1) - 3) * percent / 100, 5);
               }
            } catch (Exception ex) {
            }
            break;
         case 81:
            Engine.resetClip(graphics, 0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            short viewX = scrollX;
            short viewY = scrollY;
            // Draw order sets stacking: map, objects, boss, top layer, attack, bursts, effects,
            // transitions, then HUD last.
            drawMapLayer(graphics, viewX, viewY - 0);
            drawObjectLayer(graphics, viewX, viewY - 0);
            if (!fadeFlag && bossMode && (dialogType == 13 || dialogType == 14)) {
               drawBossLayer(graphics, viewX, viewY, bossOffsetX);
            }

            drawTopLayer(graphics, viewX, viewY - 0);
            if (attacking) {
               int offsetX = 0;
               int offsetY = 0;
               if (facingDir2 == 0) {
                  offsetX = -2 * frameTick / scaleDivisor;
                  offsetY = 10 * frameTick / scaleDivisor;
               }

               if (facingDir2 == 1) {
                  offsetX = 2 * frameTick / scaleDivisor;
                  offsetY = -10 * frameTick / scaleDivisor;
               }

               if (facingDir2 == 3) {
                  offsetX = 12 * frameTick / scaleDivisor;
                  offsetY = 3 * frameTick / scaleDivisor;
               }

               if (facingDir2 == 2) {
                  offsetX = -12 * frameTick / scaleDivisor;
                  offsetY = 3 * frameTick / scaleDivisor;
               }

               // aimDir 0–3 is checked after facingDir2, so a set aim overrides the facing
               // offsets.
               if (aimDir == 0) {
                  offsetX = 4 * frameTick / scaleDivisor;
                  offsetY = 9 * frameTick / scaleDivisor;
               }

               if (aimDir == 1) {
                  offsetX = -9 * frameTick / scaleDivisor;
                  offsetY = 9 * frameTick / scaleDivisor;
               }

               if (aimDir == 2) {
                  offsetX = -6 * frameTick / scaleDivisor;
                  offsetY = -3 * frameTick / scaleDivisor;
               }

               if (aimDir == 3) {
                  offsetX = 9 * frameTick / scaleDivisor;
                  offsetY = -3 * frameTick / scaleDivisor;
               }

               // Offsets are measured from the centre of sprite frame 154/155.
               drawAttack(graphics, viewX, viewY - 0, playerX + offsetX + Engine.spriteData[154] / 2, playerY2 + offsetY + Engine.spriteData[155] / 2, shotPower * frameTick / scaleDivisor, aimAngle, colorModeByte);
               drawAttack(graphics, viewX, viewY - 0, playerX + offsetX + Engine.spriteData[154] / 2, playerY2 + offsetY + Engine.spriteData[155] / 2, shotPower * frameTick / scaleDivisor, aimAngle, colorModeByte);
            }

            if (bonusMagic > 0) {
               // The radius grows as bonusMagic counts down: 20 - bonusMagic.
               drawBurst(graphics, viewX, viewY - 0, (short)(playerX + Engine.spriteData[154] / 2), (short)(playerY2 + Engine.spriteData[155] / 2), 20 - bonusMagic, 5 * colorModeByte / 100, 2);
            }

            if (shakeTimer > 0) {
               drawBurst(graphics, viewX, viewY - 0, (short)(playerX + Engine.spriteData[154] / 2), (short)(playerY2 + Engine.spriteData[155] / 2), shakeTimer / 2 + 1, 5 * colorModeByte / 100, 3);
            }

            if (flashTimer > 7) {
               // Drawn only while flashTimer is above 7. The radius is 1 at 20 and grows to 25 at
               // 8.
               drawBurst(graphics, viewX, viewY - 0, (short)(playerX + Engine.spriteData[154] / 2), (short)(playerY2 + Engine.spriteData[155] / 2), 41 - flashTimer * 2, 5 * colorModeByte / 100, 1);
            }

            drawEffects(graphics);
            if (bossSpawned && bossTimer <= 16) {
               drawTransition(graphics, bossTimer);
            }

            if (fadeOut) {
               // Runs the same 16-step transition in reverse.
               drawTransition(graphics, 16 - bossTimer);
            }

            if (!fadeFlag) {
               drawHud(graphics);
               drawGauges(graphics);
               if (checkpointReached && !fadeOut && !bossSpawned) {
                  drawLeftButtons(graphics, true, true, true, (short)0);
                  drawRightButtons(graphics, false, true, true, (short)0);
               } else if (bossMode) {
                  if (!fadeOut && !bossSpawned) {
                     drawLeftButtons(graphics, endFlag, hitFlag, true, (short)0);
                     drawRightButtons(graphics, true, true, false, (short)0);
                  }
               } else if (!fadeOut && !bossSpawned) {
                  drawLeftButtons(graphics, true, true, true, (short)0);
                  drawRightButtons(graphics, true, true, true, (short)0);
               }

               if (mode == 7 && chaseX != -1 && chaseY != -1 && chargeLevel >= 20) {
                  // The last argument is ((w + h) / 4) squared. On 240x320 it is 140 * 140 =
                  // 19600.
                  drawTargetPointer(graphics, playerX, playerY2, chaseX, chaseY, (screenWidth + screenHeight) / 4 * ((screenWidth + screenHeight) / 4));
               }

               if (mode == 6 && chaseX != -1 && chaseY != -1 && chargeLevel >= 20) {
                  drawTargetPointer(graphics, playerX, playerY2, chaseX, chaseY, (screenWidth + screenHeight) / 4 * ((screenWidth + screenHeight) / 4));
               }

               if (enemyPaused && bossMode) {
                  if (chargeLevel >= 20) {
                     drawTargetPointer(graphics, playerX, playerY2, chaseX, chaseY, (screenWidth + screenHeight) / 4 * ((screenWidth + screenHeight) / 4));
                  }

                  drawBossMarker(graphics, viewX, viewY, bossState);
               }

               if (bossFlag) {
                  drawFade(graphics, fadeAlpha);
               }
            } else {
               drawFade(graphics, fadeAlpha);
               if (bossMode && !fadeOut && !bossSpawned) {
                  // The buttons slide off the sides at twice the fade value, left negative and
                  // right positive.
                  drawLeftButtons(graphics, endFlag, hitFlag, true, (short)(-fadeAlpha * 2));
                  drawRightButtons(graphics, true, true, false, (short)(fadeAlpha * 2));
               } else if (!fadeOut && !bossSpawned) {
                  drawLeftButtons(graphics, true, true, true, (short)(-fadeAlpha * 2));
                  drawRightButtons(graphics, true, true, true, (short)(fadeAlpha * 2));
               }

               // The backdrop appears once the fade passes 30.
               if (fadeAlpha > 30 && !bossSpawned) {
                  drawBackdrop(graphics);
               }
            }
            break;
         case 84:
            drawMenuBackground(graphics);
            drawMenu(graphics, menuIndex);
            drawRightButtons(graphics, true, false, false, (short)0);
            drawHud(graphics);
            break;
         case 97:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawTimerFrame(graphics, baseUnit, marginUnit);
            // stageEndTick is used here as a running x position for the timer digits.
            stageEndTick = baseUnit + Engine.spriteData[844] + 2 * frameTick / scaleDivisor;
            // timer counts 600 per minute and 10 per second. The start value 6000 shows "10" and
            // "00". 1234 shows "2" and "03".
            Engine.drawText(graphics, stageEndTick, marginUnit + 2 * frameTick / scaleDivisor, "" + timer / 600, 99, 0, 90, 0, 0);
            stageEndTick += Engine.spriteData[904];
            Engine.drawSprite(graphics, stageEndTick, marginUnit + 2 * frameTick / scaleDivisor, 91, 2);
            stageEndTick += Engine.spriteData[914];
            // Pads single-digit seconds with a leading zero.
            if (timer % 600 >= 100) {
               Engine.drawText(graphics, stageEndTick, marginUnit + 2 * frameTick / scaleDivisor, "" + timer % 600 / 10, 99, 0, 90, 0, 0);
            } else {
               Engine.drawText(graphics, stageEndTick, marginUnit + 2 * frameTick / scaleDivisor, "0" + timer % 600 / 10, 99, 0, 90, 0, 0);
            }

            drawCounter(graphics, infoX, rowY, infoIndex);
            Engine.drawSprite(graphics, (screenWidth - Engine.spriteData[554]) / 2, gapUnit, 55, 0);
            Engine.drawSprite(graphics, (screenWidth - Engine.spriteData[554]) / 2 + 36 * frameTick / scaleDivisor, gapUnit + 28 * frameTick / scaleDivisor, 59, 0);
            Engine.drawSprite(graphics, (screenWidth - Engine.spriteData[554]) / 2 + 15 * frameTick / scaleDivisor, gapUnit + 32 * frameTick / scaleDivisor, 56, 0);
            drawHud(graphics);
            drawSoftKeys(graphics);
            break;
         case 113:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawBackdrop(graphics);
            if (actionType >= 32 && actionType <= 41) {
               Engine.drawSprite(graphics, cursorX - scrollX, cursorY2, 55, 0);
            }

            if (actionType == 34 || actionType == 38 || actionType == 39 || actionType == 37 || actionType == 40 || actionType == 41) {
               Engine.drawSprite(graphics, cursorX - scrollX + 15 * frameTick / scaleDivisor, cursorY2 + 32 * frameTick / scaleDivisor, 56, 0);
            }

            if (actionType == 32 || actionType == 35) {
               Engine.drawSprite(graphics, cursorX - scrollX + 15 * frameTick / scaleDivisor, cursorY2 + 32 * frameTick / scaleDivisor, 58, 0);
            }

            if (actionType == 33 || actionType == 36) {
               Engine.drawSprite(graphics, cursorX - scrollX + 15 * frameTick / scaleDivisor, cursorY2 + 32 * frameTick / scaleDivisor, 57, 0);
            }

            if (actionType == 40 || actionType == 41) {
               Engine.drawSprite(graphics, cursorX - scrollX + 36 * frameTick / scaleDivisor, cursorY2 + 28 * frameTick / scaleDivisor, 59, 0);
            }

            if (actionType == 42) {
               Engine.drawSprite(graphics, cursorX - scrollX + 37 * frameTick / scaleDivisor, cursorY2 + 28 * frameTick / scaleDivisor, 60, 0);
            }

            if (actionType == 38 || actionType == 39) {
               Engine.drawSprite(graphics, cursorX - scrollX + 31 * frameTick / scaleDivisor, cursorY2 + 27 * frameTick / scaleDivisor, 62, 0);
            }

            if (actionType == 35 || actionType == 36 || actionType == 37 || actionType == 41 || actionType == 39) {
               Engine.drawSprite(graphics, aimX2 - scrollX, aimY2, 61, 0);
            }

            if (actionType == 43) {
               // Rows run from 9 down to 0, so row 0 is drawn on top. The table needs at least 10
               // rows. Column 4 == 1 marks a visible row, and column 2 is the frame, with 3 shown
               // as frame 1.
               for(int row = 9; row >= 0; --row) {
                  if (highscoreTable[row][4] == 1) {
                     short frame = highscoreTable[row][2];
                     if (highscoreTable[row][2] == 3) {
                        frame = 1;
                     }

                     Engine.drawSprite(graphics, cursorX - scrollX + highscoreTable[row][0] + Engine.spriteData[554] / 2 - 10 * frameTick / scaleDivisor, cursorY2 + highscoreTable[row][1] + Engine.spriteData[555] / 2 - 10 * frameTick / scaleDivisor, 63, frame);
                  }
               }
            }

            if (bossSpawned) {
               drawTransition(graphics, bossTimer);
            }
            break;
         default:
            break;
      }

   }

   protected void keyPressed(int keyCode) {
      // Marks every action as released and applies it, so a new press first drops all held keys
      // back to 10. Only one action stays active after this.
      resetKeys();
      updateKeys();
      int action = -1;
      switch (keyCode) {
         case -7:
            action = 17;
            break;
         case -6:
            action = 18;
            break;
         case -5:
            action = 4;
            break;
         case -4:
            action = 2;
            break;
         case -3:
            action = 1;
            break;
         case -2:
            action = 3;
            break;
         case -1:
            action = 0;
            break;
         // 35 and 42 are '#' and '*'. 48–57 are the digits 0–9, mapped to actions 5–14.
         case 35:
            action = 15;
            break;
         case 42:
            action = 16;
            break;
         case 48:
            action = 5;
            break;
         case 49:
            action = 6;
            break;
         case 50:
            action = 7;
            break;
         case 51:
            action = 8;
            break;
         case 52:
            action = 9;
            break;
         case 53:
            action = 10;
            break;
         case 54:
            action = 11;
            break;
         case 55:
            action = 12;
            break;
         case 56:
            action = 13;
            break;
         case 57:
            action = 14;
      }

      if (action >= 0) {
         // In states 1 and 2 a key press is not recorded. It only resets idleTime.
         if (lastKey != 2 && lastKey != 1) {
            // 20 means went down since the last update. updateKeys turns it into 30, meaning held.
            keyStates[action] = 20;
            byteBufferC[action] = 0;
         } else {
            idleTime = 0L;
         }
      }

   }

   /**
    * Auto-repeat is ignored. Held keys repeat only through isKeyHeld on entries whose mode byte is
    * 15.
    */
   protected void keyRepeated(int keyCode) {
   }

   /**
    * Only marks a release. The key stays in its current state until the next updateKeys turns the
    * mark into 10.
    */
   protected void keyReleased(int keyCode) {
      switch (keyCode) {
         case -7:
            byteBufferC[17] = 10;
            break;
         case -6:
            byteBufferC[18] = 10;
            break;
         case -5:
            byteBufferC[4] = 10;
            break;
         case -4:
            byteBufferC[2] = 10;
            break;
         case -3:
            byteBufferC[1] = 10;
            break;
         case -2:
            byteBufferC[3] = 10;
            break;
         case -1:
            byteBufferC[0] = 10;
            break;
         case 35:
            byteBufferC[15] = 10;
            break;
         case 42:
            byteBufferC[16] = 10;
            break;
         case 48:
            byteBufferC[5] = 10;
            break;
         case 49:
            byteBufferC[6] = 10;
            break;
         case 50:
            byteBufferC[7] = 10;
            break;
         case 51:
            byteBufferC[8] = 10;
            break;
         case 52:
            byteBufferC[9] = 10;
            break;
         case 53:
            byteBufferC[10] = 10;
            break;
         case 54:
            byteBufferC[11] = 10;
            break;
         case 55:
            byteBufferC[12] = 10;
            break;
         case 56:
            byteBufferC[13] = 10;
            break;
         case 57:
            byteBufferC[14] = 10;
      }

   }

   static void resetKeys() {
      for(int i = 0; i < 22; ++i) {
         byteBufferC[i] = 10;
      }

   }

   /**
    * Once per key event, turns raw key states into per-entry states in byteBufferA: 5 means one of
    * the entry's keys went down this update, 10 means held, 0 means none. A press is reported as 5
    * for exactly one update, because the loop below moves it from 20 to 30 only after every entry
    * has been scanned.
    */
   static void updateKeys() {
      int count = layoutCount;
      int entry = 0;

      while(true) {
         while(true) {
            int patternIndex;
            if (entry >= count) {
               // Runs after the entries are scanned, so a key pressed and released before this
               // update still counts as pressed once. A pending release (10 or 40) drops the key
               // to 10 and clears the release mark.
               for(entry = 0; entry < 22; ++entry) {
                  if (keyStates[entry] == 20) {
                     keyStates[entry] = 30;
                  }

                  if (byteBufferC[entry] == 10 || byteBufferC[entry] == 40) {
                     keyStates[entry] = 10;
                     byteBufferC[entry] = 0;
                  }
               }

               return;
            }

            // Entry layout: [0] is the key code looked up by findKeyIndex, [1] is the repeat mode,
            // and [2] onward are action slots into keyStates.
            byte[] pattern = layoutTable[entry];
            // This always finds a slot, because the code comes from the table itself. If two
            // entries share a code, both write the later entry's slot, and the last one scanned
            // wins.
            patternIndex = findKeyIndex(pattern[0]);
            int length = pattern.length;
            boolean held = false;
            boolean pressed = false;

            for(int k = 2; k < length; ++k) {
               int key = pattern[k];
               if (keyStates[key] == 20) {
                  pressed = true;
               } else if (keyStates[key] == 30) {
                  held = true;
               }
            }

            if (pressed) {
               byteBufferA[patternIndex] = 5;
            } else if (held) {
               byteBufferA[patternIndex] = 10;
            } else {
               byteBufferA[patternIndex] = 0;
            }

            ++entry;
         }
      }
   }

   static int findKeyIndex(int keyCode) {
      int found = -1;

      // Searches from the end, so with duplicate codes the highest index is returned. -1 means the
      // code is not in the table.
      for(int index = layoutCount - 1; index >= 0; --index) {
         if (keyCode == layoutTable[index][0]) {
            found = index;
            break;
         }
      }

      return found;
   }

   /**
    * Returns true on the update the key went down, and on later held updates only when the entry's
    * mode byte is 15. An unknown code gives false.
    */
   static boolean isKeyHeld(int keyCode) {
      boolean held = false;
      int index = findKeyIndex(keyCode);
      if (index >= 0) {
         held = byteBufferA[index] == 5;
         if (!held) {
            byte[] pattern = layoutTable[index];
            boolean repeating;
            if (byteBufferA[index] == 10) {
               repeating = true;
            } else {
               repeating = false;
            }

            if (repeating) {
               held = pattern[1] == 15;
            }
         }
      }

      return held;
   }

   static void clearPatternStates() {
      int length = byteBufferA.length;

      for(int i = 0; i < length; ++i) {
         byteBufferA[i] = 0;
      }

   }

   // Returns {header, items, item infos}.
   public static Object[] createTextBuffer(int x, int fontIndex, int flags, int align) {
      Object[] buffer = new Object[3];
      int[] info = new int[13];
      info[0] = flags;
      info[2] = x;
      // Any non-zero align moves the start left by 6 scaled pixels.
      if (align != 0) {
         info[2] -= 6 * frameTick / scaleDivisor;
      }

      info[3] = fontIndex;
      info[1] = align;
      info[8] = 0;
      Vector items = new Vector();
      Vector itemInfos = new Vector();
      buffer[0] = info;
      buffer[1] = items;
      buffer[2] = itemInfos;
      return buffer;
   }

   /**
    * Adds one item and grows the running size in header[11] (width) and header[12] (height).
    * info[3] must already hold the font index. info[1] and info[2] are overwritten with the item's
    * width and height. Items of any other type are ignored.
    */
   public static void appendTextItem(Object[] buffer, Object item, int[] info) {
      // Locks on the buffer array so concurrent appends do not interleave items with their infos.
      synchronized (buffer) {
         int[] header = (int[]) buffer[0];
         Vector items = (Vector) buffer[1];
         Vector itemInfos = (Vector) buffer[2];
         if (item instanceof String) {
            // Line height is bits 16–23 of the font's levelIds word, minus one. The byte cast
            // makes values above 127 negative.
            int lineHeight = (byte) (levelIds[info[3]] >> 16 & 0xff);
            lineHeight--;
            // With flag bit 0 set, the string is kept as one unwrapped item. With bits 0 and 2
            // both set, items run across: widths add and height is the maximum. With bit 0 alone,
            // items stack: width is the maximum and heights add.
            if ((header[0] & 1) == 1) {
               items.addElement(item);
               itemInfos.addElement(info);
               int stringWidth = fonts[info[3]].stringWidth((String) item);
               info[1] = stringWidth;
               info[2] = lineHeight;
               if ((header[0] & 5) == 5) {
                  header[11] += stringWidth;
                  header[12] = Math.max(header[12], lineHeight);
               } else {
                  header[11] = Math.max(header[11], stringWidth);
                  header[12] += lineHeight;
               }
            } else {
               // Wraps to header[2], the x passed to createTextBuffer. Every wrapped line shares
               // this same info array, so later changes to it affect all of them.
               String[] lines = Engine.wrapText((String) item, fonts[info[3]], header[2], 0);
               int width;
               info[1] = width = header[2];
               info[2] = lineHeight;
               for (int index = 0; index < lines.length; index++) {
                  items.addElement(lines[index]);
                  itemInfos.addElement(info);
                  header[12] += lineHeight;
               }
               header[11] = Math.max(header[11], width);
            }
         }
         // A Byte item is a vertical gap of that many pixels, with no width.
         if (item instanceof Byte) {
            byte byteValue = ((Byte) item).byteValue();
            info[1] = 0;
            info[2] = byteValue;
            header[12] += byteValue;
            items.addElement(item);
            itemInfos.addElement(info);
         }
         if (item instanceof Integer) {
            // spriteData holds 10 shorts per sprite. Slot 4 is the width and slot 5 is the height.
            short spriteId = ((Integer) item).shortValue();
            short height = Engine.spriteData[spriteId * 10 + 5];
            info[1] = Engine.spriteData[spriteId * 10 + 4];
            info[2] = height;
            header[12] += height;
            items.addElement(item);
            itemInfos.addElement(info);
         }
         if (item instanceof IconText) {
            IconText iconText = (IconText) item;
            short iconHeight = Engine.spriteData[5];
            int fontHeight = (byte) (levelIds[info[3]] >> 16 & 0xff);
            int height;
            // Height is the larger of font height minus one and the icon height.
            if (--fontHeight > iconHeight) {
               height = fontHeight;
            } else {
               height = iconHeight;
            }
            info[1] = Engine.spriteData[4] + fonts[info[3]].stringWidth(null);
            info[2] = height;
            header[12] += height;
            items.addElement(item);
            itemInfos.addElement(info);
         }
      }
   }
}
