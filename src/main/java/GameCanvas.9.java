import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All drawing here is static and reads shared static fields, which must be filled before painting.
 */
public final class GameCanvas extends Canvas implements Runnable {
	static boolean paused = false;
	static int screenWidth = 0;
	static int screenHeight = 0;
	static int[] levelIds;

	public static short playerX;
	public static short playerY2;
	public static int tileWidth;
	public static int tileHeight;
	public static short activeBallIndex;
	public static short bonusDefense;
	public static short[][] offsetTable;
	public static int enemyCount;
	public static short[][] itemTable;
	public static short itemCount;
	public static short fontMetrics;
	public static short activeOffset;
	public static short[][] drawQueue;
	public static short drawQueueSize;

	public static byte mode;
	public static byte[] bitmapBytes;
	public static int menuWidth2;
	public static int menuX;
	public static int levelCount;
	public static int menuY;
	public static int remainingHeight;
	public static int menuOffset;
	public static int slotOffset;
	public static int[] colorPalette;

	public static short scaleDivisor;
	public static short frameTick;
	public static short mapWidth;
	public static short mapHeight;
	public static byte[][][] tileData;
	public static byte[][] densityMap;
	public static short[][] enemies;
	public static short[][] unitData;
	public static short[][] effectData;
	public static short effectCount2;
	public static short bossX;
	public static short bossScrollX;
	public static short bossFrame;
	public static Object[] menuSprites;
	public static int menuPanelX;
	public static int menuRowHeight;
	public static short animTick;

	public static void drawTileMap(Graphics graphics, int tileMapX, int tileMapY, int tileMapWidth, int tileMapHeight) {
		int color = 0;

		// Cells are a whole number of pixels, and the rest is split on both sides. Example: width
		// 100 over 30 tiles gives 3 px cells and a 5 px margin. mapWidth and mapHeight must be
		// nonzero.
		int curWidth=tileMapWidth / mapWidth;
		int curHeight=tileMapHeight / mapHeight;

		int leftoverRight=(tileMapWidth-curWidth*mapWidth)/2;
		int leftoverDown=(tileMapHeight-curHeight*mapHeight)/2;

		int densWidth=curWidth*3/4;
		// frameTick/scaleDivisor is the pixel unit used all through this class, so scaleDivisor
		// must be nonzero.
		int minDensWidth=frameTick/scaleDivisor;
		int densHeight=curHeight*3/4;
		int minDensHeight=frameTick/scaleDivisor;

		// one coloured cell per tile, colour chosen by the tile id on the front layer
		for(int t=0; t<mapWidth; t++) {
			for(int y=0; y<mapHeight; y++) {
				// Later matching ranges win. color is not reset per cell, so an id in no range,
				// negative for example, keeps the previous cell's colour.
				if (tileData[t][y][0]>=0 && tileData[t][y][0]<=26) color=0x60B060;
				if (tileData[t][y][0]>=27 && tileData[t][y][0]<=39) color=0x00B000;
				if (tileData[t][y][0]>=40 && tileData[t][y][0]<=42) color=0x0080FF;
				if (tileData[t][y][0]>=43 && tileData[t][y][0]<=44) color=0x0000FF;
				if (tileData[t][y][0]>=45 && tileData[t][y][0]<=49) color=0x0080FF;
				if (tileData[t][y][0]>=50 && tileData[t][y][0]<=62) color=0x60B060;
				if (tileData[t][y][0]>=64 && tileData[t][y][0]<=90) color=0x303080;
				if (tileData[t][y][0]>=91 && tileData[t][y][0]<=103) color=0x000080;
				if (tileData[t][y][0]>=104 && tileData[t][y][0]<=106) color=0x800000;
				if (tileData[t][y][0]>=107 && tileData[t][y][0]<=108) color=0xFF0000;
				if (tileData[t][y][0]>=109 && tileData[t][y][0]<=113) color=0x800000;
				if (tileData[t][y][0]>=114) color=0x303080;
				graphics.setColor(color); graphics.fillRect(tileMapX+t*curWidth+leftoverRight, tileMapY+y*curHeight+leftoverDown, curWidth, curHeight);
			}
		}

		// density overlay: a red square per tile, sized by the density value
		for(int t=0; t<mapWidth*4; t+=4) {
			// t and y step by 4, so densityMap must have at least (mapWidth-1)*4+1 columns and
			// (mapHeight-1)*4+1 rows.
			for(int y=0; y<mapHeight*4; y+=4) {
				int dens = 0;
				for (int xx = 0; xx < 4; xx++) {
					for (int yy = 0; yy < 4; yy++) {
						dens+= densityMap[t][y]/20;
					}
				}
				// 16 additions of value/20, then divided by 8, gives dens = 2*(value/20). Example:
				// value 100 adds 5 each time, 80/8 = 10, so the square is full size.
				dens /= 8;
				int realDensHeight = 0;
				int realDensWidth = 0;
				if (dens >0) {
					if (dens >=10) {
						realDensHeight = densHeight;
						realDensWidth = densWidth;
					} else {
						realDensHeight = (densHeight*dens)/10;
						realDensWidth = (densWidth*dens)/10;
						if (realDensHeight <minDensHeight) realDensHeight=minDensHeight;
						if (realDensWidth <minDensWidth) realDensWidth=minDensWidth;
					}
				}
				// Only the red channel is set: dens 0 gives 127 and dens 10 gives 227.
				graphics.setColor((127+dens*10)*256*256);
				// Because t and y are multiples of 4, t/4 and y/4 are the tile indices and the %4
				// terms are 0. The square is centred in a densWidth by densHeight box at the
				// cell's top-left.
				graphics.fillRect(tileMapX+((t/4)*curWidth)+leftoverRight + (t%4)*densWidth + (densWidth-realDensWidth)/2 ,tileMapY+((y/4)*curHeight)+leftoverDown + (y%4)*densHeight + (densHeight-realDensHeight)/2,realDensWidth,realDensHeight);
			}
		}

		graphics.setColor(255,255,255);
		// drawRect covers width+1 pixels, hence the -1. The grey frame sits one pixel outside the
		// white one.
		graphics.drawRect(tileMapX + leftoverRight, tileMapY + leftoverDown , tileMapWidth -1 -2*leftoverRight, tileMapHeight-1-2*leftoverDown);
		graphics.setColor(127,127,127);
		graphics.drawRect(tileMapX -1 + leftoverRight, tileMapY-1 + leftoverDown , tileMapWidth +1 -2*leftoverRight, tileMapHeight+1-2*leftoverDown);

		// World to minimap: x*tileMapWidth/(mapWidth*tileWidth). Example: x 160, 20 tiles of 16,
		// 100 px map gives 50. spriteData[1024]/[1025] are sprite 102's width and height under the
		// index*10+4/+5 layout.
		for (int t=0; t<itemCount; t++) {
			if (itemTable[t][2]==110)
				GameMidlet.drawSprite(graphics, tileMapX+leftoverRight+itemTable[t][0]*tileMapWidth/(mapWidth*tileWidth)-GameMidlet.spriteData[1024]/2+curWidth/2, tileMapY+leftoverDown + itemTable[t][1]*tileMapHeight/(mapHeight*tileHeight) - GameMidlet.spriteData[1025]/2+curHeight/2, 102, 0);
			if (itemTable[t][2]==100 && itemTable[t][4] ==2 && mode ==6)
				GameMidlet.drawSprite(graphics, tileMapX+leftoverRight+itemTable[t][0]*tileMapWidth/(mapWidth*tileWidth)-GameMidlet.spriteData[1024]/2, tileMapY+leftoverDown + itemTable[t][1]*tileMapHeight/(mapHeight*tileHeight) - GameMidlet.spriteData[1025]/2, 102, 1);
			if (itemTable[t][2]==91 && itemTable[t][4] ==2 && mode ==7)
				GameMidlet.drawSprite(graphics, tileMapX+leftoverRight+itemTable[t][0]*tileMapWidth/(mapWidth*tileWidth)-GameMidlet.spriteData[1024]/2, tileMapY+leftoverDown + itemTable[t][1]*tileMapHeight/(mapHeight*tileHeight) - GameMidlet.spriteData[1025]/2, 102, 1);
		}

		// Rows activeOffset to activeOffset+enemyCount-1 must exist in unitData.
		for(int t=activeOffset; t<(activeOffset+enemyCount); t++) {
			if ((mode==3)&& unitData[t][15]>=1 && unitData[t][15]<=7)
				GameMidlet.drawSprite(graphics, tileMapX+leftoverRight+unitData[t][0]*tileMapWidth/(mapWidth*tileWidth)-GameMidlet.spriteData[1024]/2, tileMapY+leftoverDown + unitData[t][1]*tileMapHeight/(mapHeight*tileHeight) - GameMidlet.spriteData[1025]/2, 102, 1);
		}

		// player marker
		GameMidlet.drawSprite(graphics, tileMapX+leftoverRight+playerX*tileMapWidth/(mapWidth*tileWidth)-GameMidlet.spriteData[874]/2, tileMapY+leftoverDown+ playerY2*tileMapHeight/(mapHeight*tileHeight) - GameMidlet.spriteData[875]/2, 87, 0);
	}

	public static void drawPathLines(Graphics graphics, int mapX, int mapY, int startPoint) {
		short x = enemies[activeBallIndex][0], y = enemies[activeBallIndex][1];
		int startX = x + 7*frameTick/scaleDivisor;
		int startY = y + 1*frameTick/scaleDivisor;
		int prevX = startX, prevY = startY;
		// thick dark outline
		graphics.setColor(128, 64, 0);
		for(int t=0; t<effectCount2; t++) {
			short pointX = effectData[t][0], pointY = effectData[t][1];
			// Points before startPoint are not drawn but still become prev, so the first visible
			// segment joins point startPoint-1 to startPoint.
			if (t>= startPoint){
				// Nine copies shifted by -1..1 in x and y give a stroke about 3 px thick.
				for (int i=-1; i<2; i++)
					for (int j=-1; j<2; j++)
						graphics.drawLine(prevX+i-mapX, prevY+j-mapY, pointX+i-mapX, pointY+j-mapY);
			}
			prevX=pointX; prevY=pointY;
		}
		// thin light line on top, again from the start point
		prevX=startX; prevY=startY;
		graphics.setColor(192, 128, 64);
		for(int tt=0; tt<effectCount2; tt++) {
			short pointX = effectData[tt][0], pointY = effectData[tt][1];
			if (tt>= startPoint){
				graphics.drawLine(prevX-mapX, prevY-mapY, pointX-mapX, pointY-mapY);
			}
			prevX=pointX; prevY=pointY;
		}
	}

	public static void drawSparkRing(Graphics graphics, int mapX, int mapY,
			int fromX, int fromY, int toX, int toY,
			int progress, int density) {
		int temperatype=0;
		// Shifted by half the size difference of sprites 19 and 22, so their centres line up.
		int begX=fromX - (GameMidlet.spriteData[194]/2 - GameMidlet.spriteData[224]/2);
		int begY=fromY - (GameMidlet.spriteData[195]/2 - GameMidlet.spriteData[225]/2);
		int endX=toX - GameMidlet.spriteData[194]/2;
		int endY=toY - GameMidlet.spriteData[195]/2;
		int dX=endX-begX;
		int dY=endY-begY;
		// only the first 'progress' percent of the way is drawn
		int nJ = begX + (progress*dX/100);
		int mJ = begY + (progress*dY/100);
		dX=nJ-begX;
		dY=mJ-begY;
		// The step is a random 0 to 200/density-1, plus 100/density, plus temperatype. Density
		// must stay between 1 and 100: at 0 the division throws, and above 100 the step can be 0
		// at t=0, where temperatype is still 0, so the loop never advances.
		for(int t=0; t<100; t+=GameMidlet.randomBelow(200/density)+(100/density)+temperatype*1) {
			if (t>30) temperatype=1;
			if (t>50) temperatype=2;
			if (t>70) temperatype=3;
			GameMidlet.drawSprite(graphics, begX+t*dX/100 - mapX, begY+t*dY/100 - mapY, 19, GameMidlet.randomBelow(2) + temperatype + GameMidlet.randomBelow(4)*16);
		}
	}

	public static void drawBurst(Graphics graphics, int mapX, int mapY, int burstX, int burstY, int intensity, int towardsOffset, int density) {
		int ballX=0, ballY=0, temperatype=0;
		int startX = burstX - GameMidlet.spriteData[304]/2;
		int startY = burstY - GameMidlet.spriteData[305]/2;
		int playCenterX=playerX + GameMidlet.spriteData[154]/2;
		int playCenterY=playerY2 + GameMidlet.spriteData[155]/2;
		for(int t=0; t<intensity; t+=GameMidlet.randomBelow(300/density)+(100/density)+temperatype*1) {
			if (t>(intensity*30/100)) temperatype=1;
			if (t>(intensity*50/100)) temperatype=2;
			if (t>(intensity*70/100)) temperatype=3;
			if (intensity <50) temperatype=0;
			// Caps by intensity: below 50 only type 0, below 75 at most 1, below 100 at most 2.
			if (intensity <75 && temperatype >1) temperatype=1;
			if (intensity <100 && temperatype >2) temperatype=2;
			// The offsetTable entries are scaled by t/1000. The jitter randomBelow(2+2k)-1-k spans
			// -1-k..k, for example -3..2 when k is 2.
			ballX = startX + offsetTable[towardsOffset][0]*t/1000 + GameMidlet.randomBelow(2+temperatype*2)-1-temperatype*1;
			ballY = startY + offsetTable[towardsOffset][1]*t/1000 + GameMidlet.randomBelow(2+temperatype*2)-1-temperatype*1;
			GameMidlet.drawSprite(graphics, ballX - mapX, ballY - mapY, 30, GameMidlet.randomBelow(2)+temperatype+0);
		}
		// With bonusDefense the scatter grows, for example intensity 100 becomes 200. ballX/ballY
		// keep the last point of the first loop, or 0 if that loop did not run.
		if (bonusDefense >0) intensity =(intensity*3/2)+50;
		// scatter around the last point; misses outside the circle are retried
		for (int t=0; t<intensity/(500/density) +2; t++) {
			int rngX = GameMidlet.randomBelow(intensity/3) - intensity/6;
			int rngY = GameMidlet.randomBelow(intensity/3) - intensity/6;
			if ((rngX*rngX + rngY*rngY)<(intensity/6)*(intensity/6)) {
				int core;
				if ((rngX*rngX + rngY*rngY)<(intensity/8)*(intensity/8)) core=1;
				else core=0;
				GameMidlet.drawSprite(graphics, ballX - rngX  - mapX, ballY - rngY  - mapY, 30, GameMidlet.randomBelow(2)+core);
			} else {
				t--;
			}
		}
	}

	public static void drawDebrisField(Graphics graphics, int mapX, int mapY, int originX, int originY, int radiusMultiplier, int amount, int temperatype) {
		int somethingX, somethingY;
		originX = originX - GameMidlet.spriteData[314]/2;
		originY = originY - GameMidlet.spriteData[315]/2;
		if (amount <1) amount=1;
		int radius = radiusMultiplier*(6*frameTick/scaleDivisor);
		// pieces land in a ring between radius/sqrt(2) and radius
		for (int t=0; t<amount*radiusMultiplier*radiusMultiplier; t++){
			somethingX = GameMidlet.randomBelow(radius*2) - radius;
			somethingY = GameMidlet.randomBelow(radius*2) - radius;
			// The ring keeps roughly pi/8, about 39%, of the amount*radiusMultiplier^2 tries. A
			// temperatype other than 1, 2 or 3 draws nothing.
			if ((somethingX*somethingX +somethingY*somethingY)<(radius*radius) && (somethingX*somethingX +somethingY*somethingY)>(radius*radius/2)) {
				if (temperatype == 2)GameMidlet.drawSprite(graphics, originX-somethingX - mapX, originY-somethingY - mapY, 31, GameMidlet.randomBelow(8));
				if (temperatype == 1)GameMidlet.drawSprite(graphics, originX-somethingX - mapX, originY-somethingY - mapY, 52, GameMidlet.randomBelow(3));
				if (temperatype == 3)GameMidlet.drawSprite(graphics, originX-somethingX - mapX, originY-somethingY - mapY, 53, GameMidlet.randomBelow(3));
			}
		}
	}

	public static void drawScenery(Graphics graphics) {
		int temperatype=0, eteros=0;
		animTick+=1;

		eteros=animTick/1;
		for (int y=0; y<16; y++) {
			eteros++;
			// eteros%8 maps to 0,1,2,1,0,-1,-2,-1, a triangle wave. Each of the 16 rows is one
			// step later in phase, and one step is half a pixel unit.
			if (eteros%8<2) temperatype=eteros%8;
			else
			if (eteros%8<6) temperatype = 4 - (eteros%8);
			else
			if (eteros%8<8) temperatype = (eteros%8) - 8;
			// Starting at -1 and using <= covers both screen edges when the wave shifts tiles
			// sideways.
			for (int t=-1; t<=(screenWidth)/GameMidlet.spriteData[14]; t ++){
				GameMidlet.drawSprite(graphics, t*GameMidlet.spriteData[14] + GameCanvas.frameTick*(1*temperatype)/(GameCanvas.scaleDivisor*2), screenHeight-GameMidlet.spriteData[15]*(16-y), 1, y*16);
			}
		}
		eteros=GameCanvas.animTick;
		// On about one frame in three the phase skips ahead by one, so the sway is irregular.
		if (GameMidlet.randomBelow(3)==0) eteros++;
		for (int t=-1; t<=(screenWidth)/GameMidlet.spriteData[44]; t ++){
			// 53, 71 and 67 put neighbouring columns out of step. Folding 0..7 gives frames
			// 0,1,2,3,3,2,1,0.
			int frame=((GameCanvas.animTick + (t+1)*53)/1)%8;
			if (frame>3) frame=7-frame;
			for (int y=0; y<6; y++) {
				eteros++;
				// eteros%12 maps to a triangle wave between -3 and 3, and eteros runs on through
				// all three layers.
				if (eteros%12<3) temperatype=eteros%12;
				else
				if (eteros%12<9) temperatype = 6 - (eteros%12);
				else
				if (eteros%12<12) temperatype = (eteros%12) - 12;
				GameMidlet.drawSprite(graphics, t*GameMidlet.spriteData[44] + temperatype*GameCanvas.frameTick*(1)/(GameCanvas.scaleDivisor), screenHeight-GameMidlet.spriteData[45]*(6-y)-(2*GameCanvas.frameTick/GameCanvas.scaleDivisor), 4, frame+y*16);
			}
		}
		for (int t=-1; t<=(screenWidth)/GameMidlet.spriteData[44]; t ++){
			int frame=((GameCanvas.animTick + (t+1)*71)/1)%8;
			if (frame>3) frame=7-frame;
			for (int y=0; y<6; y++) {
				eteros++;
				if (eteros%12<3) temperatype=eteros%12;
				else
				if (eteros%12<9) temperatype = 6 - (eteros%12);
				else
				if (eteros%12<12) temperatype = (eteros%12) - 12;
				GameMidlet.drawSprite(graphics, t*GameMidlet.spriteData[44] + GameMidlet.spriteData[44]/2 + temperatype*GameCanvas.frameTick*(1)/(GameCanvas.scaleDivisor), screenHeight-GameMidlet.spriteData[45]*(6-y)+(2*GameCanvas.frameTick/GameCanvas.scaleDivisor), 4, frame+y*16);
			}
		}
		// Third layer: twice as many columns at half spacing, 6 units lower.
		for (int t=-1; t<=(screenWidth)/GameMidlet.spriteData[44]*2; t ++){
			int frame=((GameCanvas.animTick + (t+1)*67)/1)%8;
			if (frame>3) frame=7-frame;
			for (int y=0; y<6; y++) {
				eteros++;
				if (eteros%12<3) temperatype=eteros%12;
				else
				if (eteros%12<9) temperatype = 6 - (eteros%12);
				else
				if (eteros%12<12) temperatype = (eteros%12) - 12;
				GameMidlet.drawSprite(graphics, t*(GameMidlet.spriteData[44]/2) + GameMidlet.spriteData[44]/4 + temperatype*GameCanvas.frameTick*(1)/(GameCanvas.scaleDivisor), screenHeight-GameMidlet.spriteData[45]*(6-y)+(6*GameCanvas.frameTick/GameCanvas.scaleDivisor), 4, frame+y*16);
			}
		}
	}

	public static void drawInterface(Graphics graphics) {
		graphics.setColor(223, 2, 31);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		int t,y;

		for(int o=0; o<=screenWidth/GameMidlet.spriteData[644]; o ++){
			GameMidlet.drawSprite(graphics, o*GameMidlet.spriteData[644], 0, 64, 0);
			GameMidlet.drawSprite(graphics, o*GameMidlet.spriteData[644], screenHeight - GameMidlet.spriteData[655], 65, 0);
		}

		y=GameMidlet.spriteData[665] + 2*frameTick/scaleDivisor;

		graphics.setColor(0, 0, 0);
		graphics.fillRect(menuX, 0, menuWidth2, menuY);

		GameMidlet.drawSprite(graphics, menuX, y, 68, 0);
		for (t=1; t<menuWidth2/GameMidlet.spriteData[684]; t++){
			GameMidlet.drawSprite(graphics, menuX + t*GameMidlet.spriteData[684], y, 68, 1);
		}
		// The right cap is aligned to the right edge and may overlap the last middle piece.
		GameMidlet.drawSprite(graphics, menuX + (menuWidth2-GameMidlet.spriteData[684]), y, 68, 2);
		y += GameMidlet.spriteData[685];

		for (t=0; t<levelCount; t++) {
			// colorPalette values index bitmapBytes and, minus 1, sprite 83's frames, so they must
			// be at least 1. par 0 adds overlay 80, par n>1 adds n-1 markers, and par 1 adds
			// nothing.
			byte par=bitmapBytes[colorPalette[slotOffset+t]];
			GameMidlet.drawSprite(graphics, menuX + (t+1)*(2*frameTick/scaleDivisor) + t*GameMidlet.spriteData[794], y, 79, 0);
			GameMidlet.drawSprite(graphics, 1*frameTick/scaleDivisor+menuX + (t+1)*(2*frameTick/scaleDivisor) + t*GameMidlet.spriteData[794], 1*frameTick/scaleDivisor+y, 83, colorPalette[slotOffset+t]-1);
			if (par==0) GameMidlet.drawSprite(graphics, 1*frameTick/scaleDivisor+menuX + (t+1)*(2*frameTick/scaleDivisor) + t*GameMidlet.spriteData[794], 1*frameTick/scaleDivisor+y, 80, 0);
			else if (par>1)
				for (int u=0; u<par-1; u++) {
					GameMidlet.drawSprite(graphics, 1*frameTick/scaleDivisor+menuX + (t+1)*(2*frameTick/scaleDivisor) + t*GameMidlet.spriteData[794] + u*(GameMidlet.spriteData[734]), 9*frameTick/scaleDivisor+y, 73, 0);
				}

			if (menuOffset == t)
				GameMidlet.drawSprite(graphics, menuX + (t+1)*(2*frameTick/scaleDivisor) + t*GameMidlet.spriteData[794], y, 81, 0);
		}

		// previous / next arrows
		if ((menuOffset + slotOffset)>0)
			GameMidlet.drawSprite(graphics, menuX - GameMidlet.spriteData[714] -4*frameTick/scaleDivisor, y + 4*frameTick/scaleDivisor, 71, 0);
		// The right arrow shows while menuOffset+slotOffset is below 7, so positions run 0 to 7.
		if ((menuOffset + slotOffset)<7)
			GameMidlet.drawSprite(graphics, menuX + menuWidth2 +4*frameTick/scaleDivisor, y + 4*frameTick/scaleDivisor, 71, 1);

		y+=GameMidlet.spriteData[795];

		GameMidlet.drawSprite(graphics,menuX,y,69,0);
		for (t=1; t<menuWidth2/GameMidlet.spriteData[694]; t++){
			GameMidlet.drawSprite(graphics,menuX +t*GameMidlet.spriteData[694],y,69,1);
		}
		GameMidlet.drawSprite(graphics,menuX +(menuWidth2-GameMidlet.spriteData[694]),y,69,2);
		y += GameMidlet.spriteData[695];

		GameMidlet.drawSprite(graphics,menuX,y,70,0);
		for (t=1; t<menuWidth2/GameMidlet.spriteData[704]; t++){
			GameMidlet.drawSprite(graphics,menuX +t*GameMidlet.spriteData[704],y,70,1);
		}
		GameMidlet.drawSprite(graphics,menuX +(menuWidth2-GameMidlet.spriteData[704]),y,70,2);

		y += GameMidlet.spriteData[705];

		// Chosen so the bottom edge row sits one sprite height plus 2 units above menuY.
		remainingHeight=(menuY-y-GameMidlet.spriteData[705]-2*GameCanvas.frameTick/GameCanvas.scaleDivisor);

		y += remainingHeight;

		GameMidlet.drawSprite(graphics,menuX,y,70,16);
		for (t=1; t<menuWidth2/GameMidlet.spriteData[704]; t++){
			GameMidlet.drawSprite(graphics,menuX +t*GameMidlet.spriteData[704],y,70,17);
		}
		GameMidlet.drawSprite(graphics,menuX +(menuWidth2-GameMidlet.spriteData[704]),y,70,18);

		if (menuSprites!=null)
			paintScrollPanel(graphics, menuSprites, menuPanelX, menuRowHeight, 20);
	}

	public static void drawRowMarkers(Graphics graphics, int scrollOffset) {
		// The first row starts partly above the screen. Example: height 20, offset 45 gives rows
		// at -15, 5 and 25, and the marker goes on the row at 25.
		int y=-(GameMidlet.spriteData[665]-scrollOffset%GameMidlet.spriteData[665]);
		for (int t=0; t<=scrollOffset/GameMidlet.spriteData[665]; t++){
			GameMidlet.drawSprite(graphics, menuX, y, 66, 0);
			for (int u=1; u<menuWidth2/GameMidlet.spriteData[664]; u++)
				GameMidlet.drawSprite(graphics, menuX + u*GameMidlet.spriteData[664], y, 66, 1);
			GameMidlet.drawSprite(graphics, menuX + menuWidth2-GameMidlet.spriteData[664], y, 66, 2);
			y += GameMidlet.spriteData[665];
		}
		y -= GameMidlet.spriteData[665];
		GameMidlet.drawSprite(graphics, screenWidth/2-GameMidlet.spriteData[674]/2, y + 4*frameTick/scaleDivisor, 67, 0);
	}

	public static void drawHealthBar(Graphics graphics, int mapX, int mapY, int barX) {
		short bossBarWidth=GameMidlet.spriteData[1004];
		// Example: bar 60 px wide, bossFrame 100 gives 40 px. At bossFrame 300 or more the bar is
		// not drawn.
		int hpWidth=(300-bossFrame)*bossBarWidth/300;

		// Sprite 101 goes behind the row and sprite 100 in front. bossX is subtracted from mapY,
		// so it is a vertical position here.
		if (barX > -GameMidlet.spriteData[1004])
			GameMidlet.drawSprite(graphics, barX - mapX + 2*frameTick/scaleDivisor, bossX - mapY + GameMidlet.spriteData[995] - 6*frameTick/scaleDivisor, 101, 0);
		drawSpriteRow(graphics, mapX, mapY, bossScrollX);
		if (barX > -GameMidlet.spriteData[1004])
			GameMidlet.drawSprite(graphics, barX - mapX, bossX - mapY -GameMidlet.spriteData[1005] + 8*frameTick/scaleDivisor, 100, 0);
		// empty bar, remaining health, frame
		if (hpWidth >0) {
			graphics.setColor(127, 0, 0);
			graphics.fillRect(barX - mapX, bossX - mapY -GameMidlet.spriteData[1005], bossBarWidth, 4*frameTick/scaleDivisor);
			graphics.setColor(255, 0, 0);
			graphics.fillRect(barX - mapX, bossX - mapY -GameMidlet.spriteData[1005], hpWidth, 4*frameTick/scaleDivisor);
			graphics.setColor(0, 0, 0);
			graphics.drawRect(barX - mapX, bossX - mapY -GameMidlet.spriteData[1005], bossBarWidth, 4*frameTick/scaleDivisor);
		}
	}

	public static void drawSpriteRow(Graphics graphics, int mapX, int mapY, int rowEnd) {
		// t+1 tiles are drawn so that the last one ends exactly at rowEnd. Example: width 16,
		// rowEnd 50 draws at -14, 2, 18 and 34.
		int t=rowEnd/GameMidlet.spriteData[994];
		int rowWidth=t*GameMidlet.spriteData[994];
		rowWidth = (rowEnd-(rowWidth+GameMidlet.spriteData[994]));
		for (int o=0; o<=t; o ++){
			GameMidlet.drawSprite(graphics, rowWidth - mapX, bossX - mapY, 99, 0);
			rowWidth += GameMidlet.spriteData[994];
		}
	}

	public static void drawTiledRect(Graphics graphics, int spriteIndex, short minX, short minY, short maxX, short maxY) {
		short leftover, spriteCount, leftover2, spriteCount2;
		short curX, curY;

		short spriteWidth=(short) (maxX-minX), spriteHeight=(short) (maxY-minY);

		// sprite width and height sit at spriteIndex*10+4 and +5
		leftover=(short) (spriteWidth % GameMidlet.spriteData[spriteIndex*10+4]);
		leftover2=(short) (spriteHeight % GameMidlet.spriteData[spriteIndex*10+5]);
		spriteCount=(short) (spriteWidth / GameMidlet.spriteData[spriteIndex*10+4]);
		spriteCount2=(short) (spriteHeight / GameMidlet.spriteData[spriteIndex*10+5]);

		// The count rounds up. When the size divides evenly, leftover is a full tile.
		if(leftover!=0) spriteCount++;
		else
			leftover= GameMidlet.spriteData[spriteIndex*10+4];

		if(leftover2!=0) spriteCount2++;
		else
			leftover2= GameMidlet.spriteData[spriteIndex*10+5];

		curY=minY;
		for(short y=0; y<spriteCount2; y++) {
			curX=minX;
			for(short t=0; t<spriteCount; t++) {
				// frame: column 0/1/2 for left/middle/right, +16 middle row, +32 bottom row
				short frameBase=0;

				// A single column gets the right-edge frame 2, and a single row gets the bottom
				// +32.
				if (t>0 && t<spriteCount-1) frameBase=1;

				if (t==spriteCount-1) frameBase=2;

				if (y>0 && y<spriteCount2-1) frameBase+=16;

				if (y==spriteCount2-1) frameBase+=32;

				GameMidlet.drawSprite(graphics, curX, curY, spriteIndex, frameBase);
				if(t!=1)
					curX+=GameMidlet.spriteData[spriteIndex*10+4];
				else
					curX+=leftover;
			}

			if(y!=1)
				curY+=GameMidlet.spriteData[spriteIndex*10+5];
			else
				curY+=leftover2;
		}
	}

	/**
	 * No bounds check: drawQueueSize must be below drawQueue.length and rows need 5 slots. Values
	 * are cut to 16 bits, so 70000 is stored as 4464.
	 */
	public static void addToDrawQueue(int first, int second, int third, int fourth, int fifth) {
		drawQueue[drawQueueSize][0] = (short) first;
		drawQueue[drawQueueSize][1] = (short) second;
		drawQueue[drawQueueSize][2] = (short) third;
		drawQueue[drawQueueSize][3] = (short) fourth;
		drawQueue[drawQueueSize][4] = (short) fifth;
		drawQueueSize++;
	}
}
