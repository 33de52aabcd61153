import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lengths are scaled as n*frameTick/scaleDivisor, multiplying first. With frameTick 3 and
 * scaleDivisor 2, 18 units become 27 px; dividing first would give 18.
 */
public final class GameCanvas extends Canvas implements Runnable {

	static int screenWidth=0, screenHeight=0;
	static Font[] fonts;
	static int[] levelIds;

	static byte[] keyStates = new byte[22];

	public static short timer=6000;
	public static int tileWidth, tileHeight;
	public static short bonusAttack, bonusTimer, bonusDefense, bonusSpeed, bonusLuck, bonusMagic;

	public static short[][] offsetTable;

	public static short fontMetrics; 
	public static int effectId, direction;
	public static String labels[];
	public static short[][] messageTable;

	public static short scaleDivisor; // divisor for screen scaling
	public static short frameTick;

	public static short mapWidth, mapHeight;
	public static byte[][][] tileData; // Tile data, used to check blocked tiles.
	public static byte[][] densityMap; // 4x4 sub-cells per tile
	public static byte[][] overlayMap; // overlay sprite in the low 6 bits, variant in bit 6
	public static short bossPhase;
	public static short currentStage;
	public static boolean checkpointReached;
	public static boolean isAltMode;

	public static short arrowAreaHeight;
	public static Object[] dialogSprites;
	public static int poolIndex, poolFree; // text panel position
	public static short hudOffsetX; //HUD offset
	public static boolean checkerPattern, hideWalls, hideDoors;
	public static boolean isStrong;
	public static short[][] cellFlags;

	public static void drawBuffIcons(Graphics g) {

  int activeCount=0;

  // activeCount is not used for layout below.
  if (bonusAttack > 0) activeCount++;
  if (bonusTimer > 0) activeCount++;
  if (bonusDefense > 0) activeCount++;
  if (bonusSpeed > 0) activeCount++;
  if (bonusLuck > 0) activeCount++;
  if (bonusMagic > 0) activeCount++;

  int x       = 0;
  int y       = 0 + arrowAreaHeight - HG.spriteData[505] - 18 * frameTick / scaleDivisor;
  int spacing = HG.spriteData[504] - frameTick / scaleDivisor;

  // When spriteData[775] is 0, a reached checkpoint cancels the 18-unit lift; otherwise the icons
  // drop by 1 unit.
  if (HG.spriteData[775]==0){
  if (checkpointReached) {
    y += 18 * frameTick / scaleDivisor;
  } else {
    y += frameTick / scaleDivisor;
  }	
  }
  

  
  // Icons pack left in this order, and inactive ones take no slot. Above 50 an icon is solid. At
  // 50 or below it shows while value%4 < 2, two ticks on and two off.
  if (bonusAttack > 0) {
    if (bonusAttack > 50 || bonusAttack % 4 < 2)  HG.drawSprite(g,0, y, 50, 1);
	  
	x += spacing;
  }
  
  if (bonusDefense > 0) {
    if (bonusDefense > 50 || bonusDefense % 4 < 2) HG.drawSprite(g,x, y, 50, 2);
	 
	  x += spacing;
  }
  
  if (bonusSpeed > 0) {
    if (bonusSpeed > 50 || bonusSpeed % 4 < 2) HG.drawSprite(g,x, y, 50, 4);
	  
	  x += spacing;
  }
  
  if (bonusLuck > 0) {
    if (bonusLuck > 50 || bonusLuck % 4 < 2)  HG.drawSprite(g,x, y, 50, 3);
	  
	  x += spacing;
  }
  
  if (bonusTimer > 0) {
    if (bonusTimer > 50 || bonusTimer % 4 < 2) HG.drawSprite(g,x, y, 50, 0);
	  
	  x += spacing;
  }
  
  if (bonusMagic > 0) {
    if (bonusMagic > 50 || bonusMagic % 4 < 2) HG.drawSprite(g,x, y, 50, 5);
  }
}

	/**
	 * Top and bottom bars are t scaled units tall; t 0 draws nothing.
	 */
	public static void drawLetterbox(Graphics g, int t) {
  g.setColor(0, 0, 0);
  g.fillRect(0, 0, screenWidth, t*frameTick/scaleDivisor);
  g.fillRect(0, screenHeight - (t*frameTick/scaleDivisor), screenWidth, t*frameTick/scaleDivisor);
}

	public static void drawMenuPanel(Graphics g) {
  // A negative effectId draws nothing.
  if (effectId>-1){  
  if(!isAltMode){    
  int x, y, x2, x3, arrow, num3;
  // the stage's cell flag picks the side of the panel
  if ((cellFlags[bossPhase-1][(currentStage-1)*2] & 16384) == 0x4000) {
    x = 0;
    x2 = HG.spriteData[effectId * 10 + 4] + HG.spriteData[934] - 8*frameTick/scaleDivisor;
    x3 = screenWidth;
    arrow = HG.spriteData[effectId * 10 + 4] + frameTick/scaleDivisor - 8*frameTick/scaleDivisor;  
    num3 = 0;
  } else {
    x = screenWidth - HG.spriteData[effectId * 10 + 4];
    x2 = 0;
    x3 = screenWidth - HG.spriteData[effectId * 10 + 4] - HG.spriteData[934] + 8*frameTick/scaleDivisor;
    arrow = x3 - frameTick/scaleDivisor;
    num3 = 1;
  }

  HG.drawSprite(g, x, screenHeight - HG.spriteData[effectId * 10 + 5], effectId, direction);

  drawTiledRect(g, 92, (short)x2, (short)(screenHeight - hudOffsetX), (short)x3, (short)screenHeight);

  HG.drawSprite(g, arrow, screenHeight - HG.spriteData[effectId * 10 + 5] + (hudOffsetX) / 2, 93, num3);
  if (dialogSprites != null) {
    poolIndex=(short)(x2+4*frameTick/scaleDivisor);
    poolFree=(short)(screenHeight-hudOffsetX+4*frameTick/scaleDivisor);
    paintScrollPanel(g, dialogSprites, poolIndex, poolFree, 20);
  }
  }else{
  drawTiledRect(g, 92, (short) 0, (short)(screenHeight - hudOffsetX - HG.spriteData[55] - 2*frameTick/scaleDivisor), (short) screenWidth, (short) screenHeight);
	
  if (dialogSprites != null) {
  poolIndex=(short)(0+4*frameTick/scaleDivisor);
  poolFree=(short)(screenHeight-hudOffsetX-HG.spriteData[55]+2*frameTick/scaleDivisor); 
  paintScrollPanel(g, dialogSprites, poolIndex, poolFree, 20); 
  }  
  
  // poolIndex is only updated above when dialogSprites is non-null; otherwise it keeps its
  // previous value.
  HG.drawSprite(g,
    poolIndex,
    screenHeight - HG.spriteData[55] - (4*frameTick/scaleDivisor),
    5,
    0
  );

  HG.drawSprite(g,
    screenWidth - (4*frameTick/scaleDivisor) - HG.spriteData[54],
    screenHeight - HG.spriteData[55] - (4*frameTick/scaleDivisor),
    5,
    1
  );	  
  }
  }
}

	public static void drawPulseGrid(Graphics g, int level) {
  g.setColor(0, 0, 0);

  // 32*frameTick/scaleDivisor must be at least 1, or this divides by zero.
  for (int x = 0; x <= screenWidth /(32*frameTick/scaleDivisor); x++) {
    for (int y = 0; y <= screenHeight / (32*frameTick/scaleDivisor); y++) {

      // Base block color
      if (level < 8)
        g.setColor(level * 8, 0, 0);
      else
        g.setColor((16 - level) * 8, 0, 0);

      // Draw the block
      g.fillRect(x *(32*frameTick/scaleDivisor) + (8*frameTick/scaleDivisor) - (16 - level)*frameTick/ (scaleDivisor*1),
        y *(32*frameTick/scaleDivisor) + (8*frameTick/scaleDivisor) - (16 - level)*frameTick/ (scaleDivisor*1),
        (32-level*2)*frameTick/ (scaleDivisor*1),
        (32-level*2)*frameTick/ (scaleDivisor*1)
      );

      g.fillRect(x *(32*frameTick/scaleDivisor) + (24*frameTick/scaleDivisor) - (16 - level)*frameTick/ (scaleDivisor*1),
        y *(32*frameTick/scaleDivisor) + (8*frameTick/scaleDivisor) - (16 - level)*frameTick/ (scaleDivisor*1),
        (32-level*2)*frameTick/ (scaleDivisor*1),
        (32-level*2)*frameTick/ (scaleDivisor*1)
      );

      g.fillRect(x *(32*frameTick/scaleDivisor) + (8*frameTick/scaleDivisor) - (16 - level)*frameTick/ (scaleDivisor*1),
        y *(32*frameTick/scaleDivisor) + (24*frameTick/scaleDivisor) - (16 - level)*frameTick/ (scaleDivisor*1),
        (32-level*2)*frameTick/ (scaleDivisor*1),
        (32-level*2)*frameTick/ (scaleDivisor*1)
      );

      g.fillRect(x *(32*frameTick/scaleDivisor) + (24*frameTick/scaleDivisor) - (16 - level)*frameTick/ (scaleDivisor*1),
        y *(32*frameTick/scaleDivisor) + (24*frameTick/scaleDivisor) - (16 - level)*frameTick/ (scaleDivisor*1),
        (32-level*2)*frameTick/ (scaleDivisor*1),
        (32-level*2)*frameTick/ (scaleDivisor*1)
      );

      // Black inner square, shifted by the offset table
      g.setColor(0, 0, 0);
      // Reading offsetTable[level*3] needs 49 rows for level 16.
      g.fillRect(x *(32*frameTick/scaleDivisor) + (16*frameTick/scaleDivisor) - (16 - level)*frameTick/scaleDivisor + level*frameTick * offsetTable[level * 3][0] / (500 * scaleDivisor),
        y *(32*frameTick/scaleDivisor) + (16*frameTick/scaleDivisor) - (16 - level)*frameTick/scaleDivisor + level*frameTick * offsetTable[level * 3][1] / (500 * scaleDivisor),
        (32-level*2)*frameTick/scaleDivisor,
        (32-level*2)*frameTick/scaleDivisor
      );
    }
  }
}

	public static void drawLabels(Graphics g) {
  int i, n, color;
  for (i = 0; i < 5; i++) {
    // Colour ramps with age: age 1 gives red 66, green 136; age 19 gives 156, 226. From 20 on it
    // stays 0xA1E7F8, the age-20 value.
    if (messageTable[i][2]<20)
      color = 0xF8 + (61+messageTable[i][2]*5) * 65536 + (131+messageTable[i][2]*5)*256;
    else
      color = 0xA1E7F8;

    // Copies one grey level into R, G and B, so an offset of 40 gives 0x0A0A0A.
    n = (offsetTable[messageTable[i][2] * 2 % 64][0]/4)*0x010101;
    // messageTable rows are x, y, age; age 0 is not drawn.
    if (messageTable[i][2]>0){
      String[] lines = HG.wrapText(labels[i], fonts[2], screenWidth -2, 0);
      HG.drawLines(g,messageTable[i][0], messageTable[i][1]-HG.fontHeight(2)-HG.spriteData[155], lines, 2, 1, 3, color, n);
    }
  }
}
	public static void drawOverlayTiles(Graphics g, int px, int py) {
	  int sw = screenWidth;
	  int sh = arrowAreaHeight;

	  // Tile index plus pixel offset inside it. For example, px 100 with tileWidth 24 gives tx 4,
	  // ox 4. A negative px truncates to tx 0 with a negative ox, and (x-tx)*tileWidth-ox still
	  // equals x*tileWidth-px.
	  int tx = px / tileWidth;
	  int ty = py / tileHeight;

	  int ox = px - tx * tileWidth;
	  int oy = py - ty * tileHeight;

	  // One extra column covers a partial tile, and the inclusive loop below adds another.
	  int cols = sw / tileWidth + 1;
	  int rows = sh / tileHeight + 1;

	  int txEnd = tx + cols;
	  int tyEnd = ty + rows;

	  for (int x = tx; x <= txEnd; x++) {
	    for (int y = ty; y <= tyEnd; y++) {

	      if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
	        continue;

	      // The low 6 bits pick the frame, and only 1-28 are drawn. data/4-1 maps 12 to frame 2
	      // and 28 to frame 6.
	      int data = overlayMap[x][y] & 0x3F;
	      if (data <= 0 || data > 28)
	        continue;

	      int drawX = (x - tx) * tileWidth - ox - ( 8 * frameTick / scaleDivisor);
	      int drawY = (y - ty) * tileHeight - oy - ( 8 * frameTick / scaleDivisor);

	      // Bit 0x40 selects sheet 27 over sheet 26. The two tests are exclusive.
	      if ((overlayMap[x][y] & 0x40) == 0) {
	        HG.drawSprite(g, drawX, drawY, 26, data / 4 - 1);
	      }

	      if ((overlayMap[x][y] & 0x40) == 64) {
	        HG.drawSprite(g, drawX, drawY, 27, data / 4 - 1);
	      }
	    }
	  }
	}
	public static void drawMapTiles(Graphics g, int px, int py) {
	  int layer = 0;

	  int viewWidth = screenWidth;
	  int viewHeight = arrowAreaHeight;

	  int tx = px / tileWidth;
	  int ty = py / tileHeight;

	  int ox = px - tx * tileWidth;
	  int oy = py - ty * tileHeight;

	  int cols = viewWidth / tileWidth + 1;
	  int rows = viewHeight / tileHeight + 1;

	  int txEnd = tx + cols;
	  int tyEnd = ty + rows;

	  int data = 0;
	  int ty_index = 0;
	  int tileRow = 0;

	  // base tiles
	  for (int x = tx; x <= txEnd; x++) {
		for (int y = ty; y <= tyEnd; y++) {
		  if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) continue;

		  // Tile values below 64 use sheets 9/11. Values of 64 or more have 64 removed and use
		  // sheets 10/12. The rest splits into decimal digits, ones as column and tens as row. For
		  // example, 87 becomes 23, which is column 3, row 2.
		  if (tileData[x][y][0] < 64) {
		    data = 0;
		    ty_index = (tileData[x][y][0] - data) % 10;
		    tileRow = (tileData[x][y][0] - data) / 10;
		    layer = 0;
		  }

		  if (tileData[x][y][0] >= 64) {
		    data = 64;
		    ty_index = (tileData[x][y][0] - data) % 10;
		    tileRow = (tileData[x][y][0] - data) / 10;
		    layer = 1;
		  }

		  // Value 62 (column 2, row 6) is drawn as column 7, row 2 instead.
		  if (ty_index == 2 && tileRow == 6) {
		    ty_index = 7;
		    tileRow = 2;
		  }

		  if (layer == 0) {
		    // Rows 0-4 pack the column into the low nibble and the row into the high one, so
		    // column 3, row 2 gives 0x23. Higher rows fold two columns per row: column 5, row 6
		    // gives row 6-5+2=3, column 1, which is 0x31.
		    if (tileRow < 5)
		      HG.drawSprite(g,
		        (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy,
		        9,
		        (ty_index << 0) | (tileRow << 4)
		      );
		    else
		      HG.drawSprite(g,
		        (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy,
		        11,
		        ((tileRow - 5 + ty_index / 2) << 4) | ((ty_index % 2) << 0)
		      );
		  }

		  if (layer == 1) {
		    if (tileRow < 5)
		      HG.drawSprite(g,
		        (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy,
		        10,
		        (ty_index << 0) | (tileRow << 4)
		      );
		    else
		      HG.drawSprite(g,
		        (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy,
		        12,
		        ((tileRow - 5 + ty_index / 2) << 4) | ((ty_index % 2) << 0)
		      );

		    if (tileRow == 4 && (ty_index >= 3 || ty_index <= 4) && isStrong) {
		      int vx = 0, vy = 0;

		      // Columns 3 and 4 keep offset 0,0.
		      if (ty_index == 0) {
		        vx = 6;
		        vy = -4;
		      }
		      if (ty_index == 1) {
		        vy = -4;
		      }
		      if (ty_index == 2) {
		        vx = -4;
		        vy = -4;
		      }
		      if (ty_index == 5) {
		        vx = 6;
		        vy = 6;
		      }
		      if (ty_index == 6) {
		        vy = 6;
		      }
		      if (ty_index == 7) {
		        vx = -4;
		        vy = 6;
		      }
		      if (ty_index == 8) {
		        vx = 6;
		      }
		      if (ty_index == 9) {
		        vx = -4;
		      }

		      // pseudo-random sparkle frame from timer and tile position
		      int sparkleFrame = (60000 - timer) - x * 53 * y * 37;
		      if (sparkleFrame < 0) sparkleFrame *= -1;

		      sparkleFrame %= 67;

		      if (sparkleFrame < 5) {
		        HG.drawSprite(g,
		          (x - tx) * tileWidth - ox + ((8 + vx) * frameTick / scaleDivisor),
		          (y - ty) * tileHeight - oy + ((8 + vy) * frameTick / scaleDivisor),
		          47,
		          sparkleFrame
		        );
		      }
		    }
		  }
		}
	  }

	  // edge pieces next to wall tiles
	  if (!hideDoors) {
	    for (int x = tx; x <= txEnd; x++) {
	      for (int y = ty; y <= tyEnd; y++) {
	        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) continue;

	        // getTileFlags is 0 for layer-1 tiles, so edge pieces appear only on base tiles 0-3.
	        int flags = getTileFlags(x, y);

	        // Values 0 and 2 use west/east bits and shift half a tile sideways. Values 1 and 3 use
	        // north/south bits and shift half a tile vertically.
	        if (tileData[x][y][0] == 0 && (flags & 4) == 4) {
	          HG.drawSprite(g,
	            (x - tx) * tileWidth - ox - tileWidth / 2,
	            (y - ty) * tileHeight - oy,
	            14, 1
	          );
	        }

	        if (tileData[x][y][0] == 0 && (flags & 8) == 8) {
	          HG.drawSprite(g,
	            (x - tx) * tileWidth - ox + tileWidth / 2,
	            (y - ty) * tileHeight - oy,
	            14, 0
	          );
	        }

	        if (tileData[x][y][0] == 2 && (flags & 4) == 4) {
	          HG.drawSprite(g,
	            (x - tx) * tileWidth - ox - tileWidth / 2,
	            (y - ty) * tileHeight - oy,
	            14, 3
	          );
	        }

	        if (tileData[x][y][0] == 2 && (flags & 8) == 8) {
	          HG.drawSprite(g,
	            (x - tx) * tileWidth - ox + tileWidth / 2,
	            (y - ty) * tileHeight - oy,
	            14, 2
	          );
	        }

	        if (tileData[x][y][0] == 1 && (flags & 2) == 2) {
	          HG.drawSprite(g,
	            (x - tx) * tileWidth - ox,
	            (y - ty) * tileHeight - oy + tileHeight / 2,
	            14, 5
	          );
	        }

	        if (tileData[x][y][0] == 1 && (flags & 1) == 1) {
	          HG.drawSprite(g,
	            (x - tx) * tileWidth - ox,
	            (y - ty) * tileHeight - oy - tileHeight / 2,
	            14, 4
	          );
	        }

	        if (tileData[x][y][0] == 3 && (flags & 2) == 2) {
	          HG.drawSprite(g,
	            (x - tx) * tileWidth - ox,
	            (y - ty) * tileHeight - oy + tileHeight / 2,
	            14, 7
	          );
	        }

	        if (tileData[x][y][0] == 3 && (flags & 1) == 1) {
	          HG.drawSprite(g,
	            (x - tx) * tileWidth - ox,
	            (y - ty) * tileHeight - oy - tileHeight / 2,
	            14, 6
	          );
	        }
	      }
	    }
	  }

	  // wall borders and density overlay
	  for (int x = tx; x <= txEnd; x++) {
		for (int y = ty; y <= tyEnd; y++) {
		  if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) continue;

		  if (!hideWalls) {
		    int flags = getTileFlags(x, y);

		    // Straight borders need both adjacent sides clear. Masks 9, 5, 6 and 10 are corners
		    // (north+east, north+west, south+west, south+east). Several frames can stack on one
		    // tile.
		    if ((flags & 2) == 2 && (flags & 4) == 0 && (flags & 8) == 0)
		      HG.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 0);

		    if ((flags & 64) == 64 && (flags & 4) == 0 && (flags & 2) == 0)
		      HG.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 1);

		    if ((flags & 32) == 32 && (flags & 8) == 0 && (flags & 2) == 0)
		      HG.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 2);

		    if ((flags & 1) == 1 && (flags & 4) == 0 && (flags & 8) == 0)
		      HG.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 3);

		    if ((flags & 9) == 9)
		      HG.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 4);

		    if ((flags & 5) == 5)
		      HG.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 5);

		    if ((flags & 8) == 8 && (flags & 1) == 0 && (flags & 2) == 0)
		      HG.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 16);

		    if ((flags & 6) == 6)
		      HG.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 17);

		    if ((flags & 10) == 10)
		      HG.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 18);

		    if ((flags & 4) == 4 && (flags & 1) == 0 && (flags & 2) == 0)
		      HG.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 19);

		    if ((flags & 16) == 16 && (flags & 1) == 0 && (flags & 8) == 0)
		      HG.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 20);

		    if ((flags & 128) == 128 && (flags & 1) == 0 && (flags & 4) == 0)
		      HG.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 21);
		  }

		  // densityMap has four cells per tile in each direction, so it must be at least
		  // 4*mapWidth by 4*mapHeight. A quadrant counts as covered when all four of its cells
		  // exceed 100.
		  boolean nw = densityMap[x * 4][y * 4] > 100 && densityMap[x * 4 + 1][y * 4] > 100
		    && densityMap[x * 4][y * 4 + 1] > 100 && densityMap[x * 4 + 1][y * 4 + 1] > 100;

		  boolean ne = densityMap[x * 4 + 2][y * 4] > 100 && densityMap[x * 4 + 3][y * 4] > 100
		    && densityMap[x * 4 + 2][y * 4 + 1] > 100 && densityMap[x * 4 + 3][y * 4 + 1] > 100;

		  boolean sw = densityMap[x * 4][y * 4 + 2] > 100 && densityMap[x * 4 + 1][y * 4 + 2] > 100
		    && densityMap[x * 4][y * 4 + 3] > 100 && densityMap[x * 4 + 1][y * 4 + 3] > 100;

		  boolean se = densityMap[x * 4 + 2][y * 4 + 2] > 100 && densityMap[x * 4 + 3][y * 4 + 2] > 100
		    && densityMap[x * 4 + 2][y * 4 + 3] > 100 && densityMap[x * 4 + 3][y * 4 + 3] > 100;

		  if (nw && ne && sw && se) {
		    int cornerFrame = (timer + x * 53 + y * 17) % 4;

		    HG.drawSprite(g,
		      (x - tx) * tileWidth - ox + HG.randomBelow(3) - 1 - (3 * frameTick / scaleDivisor),
		      (y - ty) * tileHeight - oy + HG.randomBelow(3) - 1 - (4 * frameTick / scaleDivisor),
		      21,
		      cornerFrame
		    );

		    // This write changes the map during drawing. It sets the top-left cell to 121, which
		    // is above the 100 threshold.
		    densityMap[x * 4][y * 4] = 121;
		  } else {
		    for (int fx = 0; fx < 4; fx++)
		      for (int fy = 0; fy < 4; fy++) {

		        boolean uncovered =
		          ((fx == 0 || fx == 1) && (fy == 0 || fy == 1) && !nw)
		          || ((fx == 2 || fx == 3) && (fy == 0 || fy == 1) && !ne)
		          || ((fx == 0 || fx == 1) && (fy == 2 || fy == 3) && !sw)
		          || ((fx == 2 || fx == 3) && (fy == 2 || fy == 3) && !se);

		        // Cells above 21 draw sheet 19. The low nibble is density/21 minus a random 0 or
		        // 1, so 100 gives 4 or 3. checkerPattern keeps only cells where fx+fy is even.
		        if (uncovered && densityMap[x * 4 + fx][y * 4 + fy] > 21
		          && (!checkerPattern || (fx + fy) % 2 == 0)) {

		          HG.drawSprite(g,
		            (x - tx) * tileWidth - ox + fx * (6 * frameTick / scaleDivisor) + HG.randomBelow(3) - 1,
		            (y - ty) * tileHeight - oy + fy * (6 * frameTick / scaleDivisor) + HG.randomBelow(3) - 1 - (5 * frameTick / scaleDivisor),
		            19,
		            (((densityMap[x * 4 + fx][y * 4 + fy] / 21 - HG.randomBelow(2)) << 0) | (HG.randomBelow(4) << 4))
		          );
		        }

		        // A covered quadrant draws one sprite 20, anchored at its top-left cell.
		        boolean angle =
		          (fx == 0 && fy == 0 && nw)
		          || (fx == 2 && fy == 0 && ne)
		          || (fx == 0 && fy == 2 && sw)
		          || (fx == 2 && fy == 2 && se);

		        if (angle) {
		          int av = (timer + fx + fy * 4 + x * 53 + y * 17) % 4;

		          HG.drawSprite(g,
		            (x - tx) * tileWidth - ox + (fx * (6 * frameTick / scaleDivisor)) + HG.randomBelow(3) - 1 - (3 * frameTick / scaleDivisor),
		            (y - ty) * tileHeight - oy + (fy * (6 * frameTick / scaleDivisor)) + HG.randomBelow(3) - 1 - (4 * frameTick / scaleDivisor),
		            20,
		            av
		          );
		        }
		      }
		  }
		}
	  }
	}


	/**
	 * Bit layout: 1 north, 2 south, 4 from isBlockedWest, 8 from isBlockedEast, 16 north-east, 32
	 * from isBlockedSouthEast, 64 from isBlockedSouthWest, 128 north-west. Only tiles below 64 get
	 * flags, so any tile of 64 or more always returns 0.
	 */
	public static short getTileFlags(int x, int y) {
	  short flags = 0;

	  if (tileData[x][y][0] < 64) {
	    if (hasNorthNeighbor(x, y)) {
	      flags = 1;
	    }
	    if (hasSouthNeighbor(x, y)) {
	      flags += 2;
	    }
	    if (isBlockedWest(x, y)) {
	      flags += 4;
	    }
	    if (isBlockedEast(x, y)) {
	      flags += 8;
	    }
	    if (hasNorthEastNeighbor(x, y)) {
	      flags += 16;
	    }
	    if (hasNorthWestNeighbor(x, y)) {
	      flags += 128;
	    }
	    if (isBlockedSouthEast(x, y)) {
	      flags += 32;
	    }
	    if (isBlockedSouthWest(x, y)) {
	      flags += 64;
	    }
	  }

	  return flags;
	}

	/**
	 * The y > 0 guard keeps row 0 from indexing -1, so the top row never has a north neighbour.
	 */
	public static boolean hasNorthNeighbor(int x, int y) {
	  boolean result = false;

	  if (y > 0 && tileData[x][y - 1][0] >= 64) {
	    result = true;
	  }

	  return result;
	}

	/**
	 * Both guards are needed; the last column has no east side.
	 */
	public static boolean hasNorthEastNeighbor(int x, int y) {
	  boolean result = false;

	  if (y > 0 && x < mapWidth - 1 && tileData[x + 1][y - 1][0] >= 64) {
	    result = true;
	  }

	  return result;
	}

	public static boolean hasNorthWestNeighbor(int x, int y) {
	  boolean result = false;

	  if (y > 0 && x > 0 && tileData[x - 1][y - 1][0] >= 64) {
	    result = true;
	  }

	  return result;
	}

	/**
	 * The bottom row never reports a south neighbour.
	 */
	public static boolean hasSouthNeighbor(int x, int y) {
	  boolean result = false;

	  if (y < mapHeight - 1 && tileData[x][y + 1][0] >= 64) {
	    result = true;
	  }

	  return result;
	}
}
