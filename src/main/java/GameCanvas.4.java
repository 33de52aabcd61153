import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   static boolean paused = false;
   static Font[] fonts;
   static int lastKey = -1;
   static byte[] keyStates = new byte[22];
   short[] itemData = new short[100];
   short[] scrollState = new short[50];
   short[] itemIds = new short[10];
   String[] labelTexts = new String[1];
   public static int tileWidth;
   public static int tileHeight;
   public static int enemyCount;
   public static short fontMetrics;
   public static short activeOffset;
   public static short bonus;
   public static int cheatLevel;
   public static int checkpointDepth;
   public static int checkpointX;
   public static int bestScore;
   public static int bestDepth;
   public static int bestLevel;
   public static short scaleDivisor;
   public static short frameTick;
   public static short mapWidth;
   public static short mapHeight;
   public static byte[][] densityMap;
   public static short[][] unitData;
   public static short[] laneHeights;

   public static void drawScrollPane(Graphics g, Object[] pane, int x, int y, int anchor) {
      synchronized(pane) {
         // pane[0] holds the scroll state, pane[1] the items, pane[2] the layout of each item
         int[] state = (int[])pane[0];
         // An empty content size draws nothing and keeps the modulo below from dividing by zero.
         if (state[11] != 0 && state[12] != 0) {
            // When all content fits vertically and an arrow sprite is set, the pane moves right by
            // 6 * frameTick / (2 * scaleDivisor). With frameTick 10 and scaleDivisor 5 that is 6
            // pixels.
            if (state[3] >= state[12] && state[1] != 0) {
               x += 6 * frameTick / (scaleDivisor * 2);
            }

            Vector items = (Vector)pane[1];
            Vector layouts = (Vector)pane[2];
            if (anchor != 0) {
               if ((anchor & 1) == 1) {
                  x -= state[2] / 2;
               } else if ((anchor & 8) == 8) {
                  x -= state[2];
               }

               if ((anchor & 2) == 2) {
                  y -= state[3] / 2;
               } else if ((anchor & 32) == 32) {
                  y -= state[3];
               }
            }

            if (!paused) {
               if (state[4] == 0) {
                  state[5] += state[9];
                  state[6] += state[10];
               }

               // Target mode eases y halfway to state[8] each frame. Going from 0 to 10 gives 5,
               // 7, 8, 9, then stops one pixel short, because (10 - 9) / 2 is 0.
               if (state[4] == 1) {
                  if (state[8] < state[6]) {
                     state[6] -= (state[6] - state[8]) / 2;
                  }

                  if (state[8] > state[6]) {
                     state[6] += (state[8] - state[6]) / 2;
                  }
               }
            }

            // Mode bit 2 wraps both offsets into the content size. Java % keeps the sign, so -3 %
            // 100 gives -3, which becomes 97. This bit wins over the modes below.
            if ((state[0] & 2) == 2) {
               state[5] %= state[11];
               state[6] %= state[12];
               if (state[5] < 0) {
                  state[5] += state[11];
               }

               if (state[6] < 0) {
                  state[6] += state[12];
               }
            } else if ((state[0] & 5) == 5) {
               if (state[11] > state[2]) {
                  state[5] %= state[11];
               } else {
                  state[5] = 0;
                  state[9] = 0;
               }
            } else if ((state[0] & 8) == 8) {
               if (state[5] > state[11] - state[2] || state[5] < 0) {
                  state[9] *= -1;
               }

               if (state[6] > state[12] - state[3] || state[6] < 0) {
                  state[10] *= -1;
               }
            } else {
               // If content is narrower than the pane, the max here is negative and x is pinned to
               // it.
               state[5] = clamp(state[5], 0, state[11] - state[2]);
               if (state[12] > state[3]) {
                  state[6] = clamp(state[6], 0, state[12] - state[3]);
               } else {
                  state[6] = 0;
                  state[10] = 0;
               }

               if (state[8] < 0) {
                  state[8] = 0;
               }

               if (state[8] > state[12] - state[3]) {
                  state[8] = state[12] - state[3];
               }
            }

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipHeight = g.getClipHeight();
            int clipWidth = g.getClipWidth();
            int left = Math.max(clipX, x);
            int top = Math.max(clipY, y);
            int width = Math.min(clipX - x + clipWidth, state[2]);
            int height = Math.min(clipY - y + clipHeight, state[3]);
            if (width > 0 && height > 0) {
               g.setClip(left - 0, top, width + 0, height);
               // Above the screen top the origin goes back to y, so rows stay aligned to the pane
               // rather than to the clipped edge.
               if (top >= y && y < 0) {
                  top = y;
               }

               if (left >= x && x < 0) {
                  left = x;
               }

               int start;
               int end;
               // Zero horizontal velocity lays items out top to bottom by layout[2] height.
               // Otherwise they run left to right by layout[1] width. layout[3] is the font and
               // layout[4..6] the colours.
               if (state[9] == 0) {
                  start = state[6];
                  end = start + state[3];
                  int pos = -start;

                  for(int index = 0; index < items.size(); ++index) {
                     Object item = items.elementAt(index);
                     int[] layout = (int[])layouts.elementAt(index);
                     if (pos + layout[2] < 0) {
                        pos += layout[2];
                     } else {
                        int drawY = pos + top;
                        if (item instanceof String) {
                           drawY += 0;
                           int drawX;
                           int align;
                           // Only an exact 1 (centre) or 8 (right) matches; combined bits such as
                           // 5 fall back to left alignment.
                           switch(layout[0] & 13) {
                           case 1:
                              drawX = left + width / 2;
                              align = 1;
                              break;
                           case 8:
                              drawX = left + width;
                              align = 2;
                              break;
                           default:
                              drawX = left;
                              align = 0;
                           }

                           GameEngine.drawText(g, drawX, drawY, (String)item, layout[3], align, layout[4], layout[5], layout[6]);
                        }

                        if (item instanceof Integer) {
                           short spriteId = ((Integer)item).shortValue();
                           int drawX;
                           switch(layout[0] & 13) {
                           case 1:
                              drawX = left + (width - layout[1]) / 2;
                              break;
                           case 8:
                              drawX = left + width - layout[1];
                              break;
                           default:
                              drawX = left;
                           }

                           GameEngine.drawSprite(g, drawX, drawY, spriteId, 0);
                        }

                        if (item instanceof SpriteItem) {
                           SpriteItem spriteItem = (SpriteItem)item;
                           // Icon and text are centred in the item height. A row of 20 with an
                           // icon of 12 gives an offset of 4.
                           short iconOffset = (short)((layout[2] - GameEngine.spriteData[5]) / 2);
                           short textOffset = (short)((layout[2] - fonts[layout[3]].getHeight()) / 2);
                           int drawX;
                           switch(layout[0] & 13) {
                           case 1:
                              drawX = left + (width - layout[1]) / 2;
                              break;
                           case 8:
                              drawX = left + width - layout[1];
                              break;
                           default:
                              drawX = left;
                           }

                           GameEngine.drawSprite(g, drawX, drawY + iconOffset, 0, 0);
                           GameEngine.drawText(g, drawX + GameEngine.spriteData[4], drawY + textOffset, (String)null, layout[3], 0, layout[4], layout[5], layout[6]);
                        }

                        pos += layout[2];
                        if (pos > end) {
                           break;
                        }
                     }
                  }
               } else {
                  start = state[5];
                  end = start + state[2];
                  int pos = -start;

                  for(int index = 0; index < items.size(); ++index) {
                     Object item = items.elementAt(index);
                     int[] layout = (int[])layouts.elementAt(index);
                     if (pos + layout[1] < 0) {
                        pos += layout[1];
                     } else {
                        int drawX = pos + left;
                        if (item instanceof String) {
                           int drawY;
                           int align;
                           // Only exactly 2 (middle) or 16 (top) match; anything else is bottom
                           // aligned.
                           switch(layout[0] & 50) {
                           case 2:
                              drawY = top + height / 2;
                              align = 16;
                              break;
                           case 16:
                              drawY = top;
                              align = 0;
                              break;
                           default:
                              drawY = top + height;
                              align = 32;
                           }

                           drawY += 0;
                           String text = (String)item;
                           if (state[9] == 0) {
                              text = text + text;
                           }

                           GameEngine.drawText(g, drawX, drawY, text + text, layout[3], align, layout[4], layout[5], layout[6]);
                        }

                        pos += layout[1];
                        if (pos > end) {
                           break;
                        }
                     }
                  }
               }

               GameEngine.popClip(g);
               if (state[1] != 0) {
                  short arrowHeight = GameEngine.spriteData[state[1] * 10 + 5];
                  if (state[6] > 0) {
                     GameEngine.drawSprite(g, left + width - 1, top, state[1], 0);
                  }

                  // The down arrow shows only while content remains below the visible window, that
                  // is state[6] + state[3] < state[12].
                  if (state[3] < state[12] - state[6]) {
                     GameEngine.drawSprite(g, left + width - 1, top + height - arrowHeight, state[1], 1);
                  }
               }

               g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
         }
      }
   }

   /**
    * When max is below min, any value not under min returns max.
    */
   private static final int clamp(int value, int min, int max) {
      if (value < min) {
         return min;
      } else {
         return value > max ? max : value;
      }
   }

   /**
    * Both velocity components change under the same lock as drawing, so a frame never sees a
    * half-updated pair.
    */
   public static void setScrollVelocity(Object[] pane, int dx, int dy) {
      synchronized(pane) {
         int[] state = (int[])pane[0];
         state[9] = dx;
         state[10] = dy;
      }
   }

   /**
    * This switches the pane to target mode. The target is clamped only at draw time, and only in
    * the default mode.
    */
   public static void scrollBy(Object[] pane, int amount) {
      int[] state = (int[])pane[0];
      state[4] = 1;
      state[8] += amount;
   }

   public void setVisible(int item, boolean visible) {
      if (visible) {
         this.itemData[item * 10 + 5] = 1;
      } else {
         this.itemData[item * 10 + 5] = 0;
      }
   }

   public void setBounds(int item, int x, int y, int width, int height) {
      this.itemData[item * 10 + 6] = (short)x;
      this.itemData[item * 10 + 7] = (short)y;
      this.itemData[item * 10 + 8] = (short)width;
      this.itemData[item * 10 + 9] = (short)height;
   }

   public void defineItem(int item, int x, int y, int width, int height, int flags) {
      this.itemData[item * 10 + 0] = (short)x;
      this.itemData[item * 10 + 1] = (short)y;
      this.itemData[item * 10 + 2] = (short)width;
      this.itemData[item * 10 + 3] = (short)height;
      this.itemData[item * 10 + 4] = (short)flags;
      this.setVisible(item, true);
   }

   /**
    * Starting a new speed always resets the current offset to 0.
    */
   public void setScrollState(int item, int speedX, int speedY) {
      this.scrollState[item * 5 + 0] = (short)speedX;
      this.scrollState[item * 5 + 1] = (short)speedY;
      this.scrollState[item * 5 + 2] = 0;
   }

   /**
    * Setting both the delay and the countdown restarts the wait before scrolling.
    */
   public void setScrollLimit(int item, int delay) {
      this.scrollState[item * 5 + 3] = (short)delay;
      this.scrollState[item * 5 + 4] = (short)delay;
   }

   public void drawText(String text, int item, int font, Graphics g, int color, int outlineColor, int shadowColor) {
      if (this.itemData[item * 10 + 5] == 1) {
         boolean wrap = (this.itemData[item * 10 + 4] & 32) == 32;
         String[] lines;
         if (wrap) {
            lines = GameEngine.wrapText(text, fonts[font], this.itemData[item * 10 + 2], 0);
         } else {
            // The shared one-element array is overwritten on every unwrapped call.
            lines = this.labelTexts;
            lines[0] = text;
         }
         this.drawTextLines(lines, item, font, g, color, outlineColor, shadowColor);
      }
   }

   public void drawTextLines(String[] text, int item, int font, Graphics g, int color, int outlineColor, int shadowColor) {
      if (this.itemData[item * 10 + 5] == 1) {
         short flags = this.itemData[item * 10 + 4];
         short boxX = this.itemData[item * 10 + 0];
         int textY = this.itemData[item * 10 + 1];
         short boxWidth = this.itemData[item * 10 + 2];
         short boxHeight = this.itemData[item * 10 + 3];
         int lineHeight = GameEngine.fontHeight(font);
         if ((flags & 8) == 8) {
            // Flag 8 centres one line in the box. A 30 pixel box with 12 pixel lines shifts down
            // 9.
            textY += (boxHeight - lineHeight) / 2;
         }

         String[] lines = text;
         int textHeight = lines.length * lineHeight;
         int textWidth = fonts[font].stringWidth(lines[0]);
         boolean alignLeft = (flags & 1) == 1;
         boolean alignRight = (flags & 2) == 2;
         boolean alignCenter = (flags & 4) == 4;
         boolean scrolling = (flags & 16) == 16;
         boolean paging = (flags & 64) == 64;
         int lineX = 0;
         boolean scrollsHorizontally = this.scrollState[item * 5 + 0] != 0;
         int maxWidth = 0;
         short speedX = this.scrollState[item * 5 + 0];
         short speedY = this.scrollState[item * 5 + 1];
         boolean needsScroll = false;
         int wrapGap = -1;
         if (!paging) {
            if (scrolling) {
               // Text 100 wide in an 80 wide box resets after 2 * 100 - 80 + 40 = 160 pixels.
               int resetDistance = 2 * textWidth - boxWidth + 40;
               int scrolled = this.scrollState[item * 5 + 2];
               if (scrolled < 0) {
                  scrolled = -scrolled;
               }

               if (textWidth > boxWidth) {
                  needsScroll = true;
                  // count down the delay before scrolling starts
                  if (this.scrollState[item * 5 + 3] > 0 && this.scrollState[item * 5 + 4] >= 0) {
                     this.scrollState[item * 5 + 4]--;
                  }

                  // A second copy is drawn 20 pixels after the text's end so the marquee loops
                  // without a gap. -1 means no copy.
                  wrapGap = textWidth + 20;
               } else if (speedY == 0) {
                  this.scrollState[item * 5 + 2] = 0;
               }

               if (speedY != 0 && textHeight > boxHeight) {
                  needsScroll = true;
                  if (this.scrollState[item * 5 + 3] > 0 && this.scrollState[item * 5 + 4] >= 0) {
                     this.scrollState[item * 5 + 4]--;
                  }

                  // The absolute distance is used, so either speed sign restarts the text from the
                  // box bottom once it has fully passed.
                  if (textHeight <= scrolled) {
                     this.scrollState[item * 5 + 2] = (short)boxHeight;
                  }
               } else {
                  if (speedX == 0) {
                     this.scrollState[item * 5 + 2] = 0;
                  }

                  if (scrolled >= resetDistance) {
                     this.scrollState[item * 5 + 2] = 0;
                  }
               }
            }
         } else if (scrolling) {
            if (textWidth > boxWidth) {
               needsScroll = true;
            } else if (speedY == 0) {
               this.scrollState[item * 5 + 2] = 0;
            }

            if (textHeight > boxHeight) {
               needsScroll = true;
            } else if (speedX == 0) {
               this.scrollState[item * 5 + 2] = 0;
            }
         }

         // Paging keeps the offset within [boxHeight - textHeight, 0]. itemIds records 1 at the
         // bottom limit, 2 at the top, 0 between.
         if (paging && needsScroll) {
            short offset = this.scrollState[item * 5 + 2];
            int minOffset = boxHeight - textHeight;
            this.itemIds[item * 1 + 0] = 0;
            if (offset < minOffset) {
               this.scrollState[item * 5 + 2] = (short)minOffset;
               this.itemIds[item * 1 + 0] = 1;
            }

            if (offset > 0) {
               this.scrollState[item * 5 + 2] = 0;
               this.itemIds[item * 1 + 0] = 2;
            }
         }

         for(int line = 0; line < lines.length; ++line) {
            int lineWidth = fonts[font].stringWidth(lines[line]);
            if (lineWidth > maxWidth) {
               maxWidth = lineWidth;
            }

            if (alignLeft) {
               lineX = boxX;
            } else if (alignRight) {
               lineX = boxX + (boxWidth - lineWidth);
            } else if (alignCenter) {
               // The shift binds after the subtraction: (80 - 60) >> 1 = 10. Lines wider than the
               // box stay at its left edge.
               lineX = boxX + (boxWidth - lineWidth >> 1);
               if (lineX < this.itemData[item * 10 + 0]) {
                  lineX = this.itemData[item * 10 + 0];
               }
            }

            int lineY = textY;
            if (scrollsHorizontally) {
               speedX = this.scrollState[item * 5 + 0];
               if (speedX != 0) {
                  lineX += this.scrollState[item * 5 + 2];
                  // Once the line's trailing copy reaches the box's left edge, the offset resets,
                  // and the copy's position matches the restart.
                  if (lineWidth > boxWidth && lineX + wrapGap <= this.itemData[item * 10 + 0] && wrapGap != -1) {
                     this.scrollState[item * 5 + 2] = 0;
                  }
               }
            } else {
               lineY += this.scrollState[item * 5 + 2];
            }

            GameEngine.drawText(g, lineX, lineY + line * lineHeight, lines[line], font, 0, color, outlineColor, shadowColor);
            if (wrapGap > 0) {
               GameEngine.drawText(g, lineX + wrapGap, lineY + line * lineHeight, lines[line], font, 0, color, outlineColor, shadowColor);
            }
         }

         if (needsScroll) {
            fonts[font].stringWidth(lines[0]);
            // Paged items never advance on their own. A horizontal speed takes priority over a
            // vertical one.
            if (!paging && this.scrollState[item * 5 + 4] <= 0) {
               if (speedX != 0) {
                  this.scrollState[item * 5 + 2] = (short)(this.scrollState[item * 5 + 2] + speedX);
               } else {
                  this.scrollState[item * 5 + 2] = (short)(this.scrollState[item * 5 + 2] + speedY);
               }
            }

         }
      }
   }

   public static void saveGame() {
      try {
         GameEngine.resetRecordBuffer();
         // Field order and widths must match loadGame exactly: short, short, int, int, short, int,
         // then 30 ints. cheatLevel, checkpointX and bestLevel are cut to 16 bits here.
         GameEngine.recordOutput.writeShort((short)cheatLevel);
         GameEngine.recordOutput.writeShort((short)checkpointX);
         GameEngine.recordOutput.writeInt(checkpointDepth);
         GameEngine.recordOutput.writeInt(bestScore);
         GameEngine.recordOutput.writeShort((short)bestLevel);
         GameEngine.recordOutput.writeInt(bestDepth);

         for(short i = 0; i < 30; ++i) {
            GameEngine.recordOutput.writeInt(laneHeights[i]);
         }

         GameEngine.flushRecordBuffer(3);
         // The buffers are released only after a successful write. Any exception is swallowed, so
         // a failed save goes unreported.
         GameEngine.recordBuffer = null;
         GameEngine.recordOutput = null;
         GameEngine.recordInputBytes = null;
         GameEngine.recordInput = null;
      } catch (Exception e) {
      }

   }

   public static void loadGame() {
      try {
         if (GameEngine.recordStoreExists(3)) {
            GameEngine.openRecordForReading(3);
            // An exception part way through leaves the earlier fields loaded and the rest
            // unchanged.
            cheatLevel = GameEngine.recordInput.readShort();
            checkpointX = GameEngine.recordInput.readShort();
            checkpointDepth = GameEngine.recordInput.readInt();
            bestScore = GameEngine.recordInput.readInt();
            bestLevel = GameEngine.recordInput.readShort();
            bestDepth = GameEngine.recordInput.readInt();

            for(short i = 0; i < 30; ++i) {
               // Lane heights are stored as ints but read back as shorts.
               laneHeights[i] = (short)GameEngine.recordInput.readInt();
            }

            GameEngine.recordBuffer = null;
            GameEngine.recordOutput = null;
            GameEngine.recordInputBytes = null;
            GameEngine.recordInput = null;
         } else {
            // Without a stored record, defaults apply: level 1 and every lane at 250. laneHeights
            // must already hold at least 30 entries.
            cheatLevel = 0;
            checkpointX = 0;
            checkpointDepth = 0;
            bestScore = 0;
            bestLevel = 1;
            bestDepth = 0;

            for(short i = 0; i < 30; ++i) {
               laneHeights[i] = 250;
            }
         }
      } catch (Exception e) {
      }

   }

   public static int scoreThreat(int x, int y, int radius) {
      int score = 0;

      for(int dx = -radius; dx < radius; ++dx) {
         for(int dy = -radius; dy < radius; ++dy) {
            // Pixel coordinates become density-map cells of 6 * frameTick / scaleDivisor pixels,
            // so the map spans mapWidth * 4 by mapHeight * 4 cells. Offsets run from -radius to
            // radius - 1, so the disc test drops the far edge. A cell weighs density * r² / (2dx²
            // + 2dy² + 1): with radius 3 and density 2, the centre adds 18 and a direct neighbour
            // adds 6.
            if (dx * dx + dy * dy <= radius * radius && x / (6 * frameTick / scaleDivisor) + dx >= 0 && x / (6 * frameTick / scaleDivisor) + dx < mapWidth * 4 && y / (6 * frameTick / scaleDivisor) + dy >= 0 && y / (6 * frameTick / scaleDivisor) + dy < mapHeight * 4 && densityMap[x / (6 * frameTick / scaleDivisor) + dx][y / (6 * frameTick / scaleDivisor) + dy] > 0) {
               score += densityMap[x / (6 * frameTick / scaleDivisor) + dx][y / (6 * frameTick / scaleDivisor) + dy] * (radius * radius) / (dx * 2 * dx + dy * 2 * dy + 1);
            }
         }
      }

      // This is a squared pixel radius compared against squared distances below. With radius 3 and
      // 16 by 16 tiles it is 12 * 12 = 144.
      int range = radius * (tileWidth / 4) * (radius * (tileHeight / 4));

      int unit;
      for(unit = 0; unit < activeOffset; ++unit) {
         if (unitData[unit][15] != 0 && unitData[unit][15] < 7) {
            // Distance is measured to the horizontal centre and bottom edge of the unit's sprite,
            // using the width and height entries of the stride-10 spriteData table.
            int distance = (x - (unitData[unit][0] + GameEngine.spriteData[324] / 2)) * (x - (unitData[unit][0] + GameEngine.spriteData[324] / 2)) + (y - (unitData[unit][1] + GameEngine.spriteData[325])) * (y - (unitData[unit][1] + GameEngine.spriteData[325]));
            if (distance < range) {
               score += 2000 * range / (distance / 50 * distance + 1);
            }
         }
      }

      // Units from activeOffset to activeOffset + enemyCount weigh three times the earlier units,
      // at 6000 against 2000.
      for(unit = activeOffset; unit < activeOffset + enemyCount; ++unit) {
         if (unitData[unit][15] != 0 && unitData[unit][15] < 7) {
            int distance = (x - (unitData[unit][0] + GameEngine.spriteData[224] / 2)) * (x - (unitData[unit][0] + GameEngine.spriteData[224] / 2)) + (y - (unitData[unit][1] + GameEngine.spriteData[225])) * (y - (unitData[unit][1] + GameEngine.spriteData[225]));
            if (distance < range) {
               score += 6000 * range / (distance / 50 * distance + 1);
            }
         }
      }

      // A bonus of 500 leaves the score unchanged and 0 halves it. The cap of 25000 keeps a
      // positive result inside a short.
      score = score * (bonus + 500) / 1000;
      if (score > 25000) {
         score = 25000;
      }

      return (short)score;
   }

}
