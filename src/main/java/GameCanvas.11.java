import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

	static int[] scratchInts;
	static byte[] scratchBytes = new byte[22];
	public static short playerX;
	public static short playerY2;
	public static int tileWidth;
	public static int tileHeight;
	public static int activeUnits;
	public static byte[][] dialogFlags;
	public static short anchorX2;
	public static short activeOffset;
	public static short charge;
	public static short[][] drawQueue;
	public static short drawQueueSize;
	public static byte facingDir;
	public static byte levelFlagB;
	public static byte highWeight;
	public static byte[][] roomRects;
	public static short baseCount;
	public static short bonus;
	public static byte mode;
	public static short bossPhase2;
	public static short scaleDivisor;
	public static short frameTick;
	public static short mapWidth;
	public static short mapHeight;
	public static byte[][][] tileData;
	public static byte[][] densityMap;
	public static short[][] unitData;

	public static void carveRooms(int width, int height, int fillChance,
			int startX, int startY) {

		int roomW = width, roomH = height, filled = 0;

		boolean occupied[][] = new boolean[width][height];
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				occupied[x][y] = false;

		int x1, y1, x2, y2;
		short style;
		for (int q = 0; q < drawQueueSize; q++) {

			// Queue entries are inclusive rectangles in 5-tile cells, stored as {x1, y1, x2, y2,
			// style}; cell 2 covers tiles 10 to 14, hence the +4 on the far edge.
			x1 = (drawQueue[q][0] * 5);
			y1 = drawQueue[q][1] * 5;
			x2 = (drawQueue[q][2] * 5) + 4;
			y2 = (drawQueue[q][3] * 5) + 4;
			style = drawQueue[q][4];

			if (style == 0) {
				drawWall(x1, y1, x2, y2);
			}
			if (style == 1) {
				buildRandomRoom(x1, y1, x2, y2, false);
			}
			if (style == 2) {
				buildSplitWall(x1, y1, x2, y2, false);
			}
			if (style == 3) {
				subdivideRoom(x1, y1, x2, y2, false);
			}
			if (style == 4) {
				buildNestedWalls(x1, y1, x2, y2);
			}

			for (int x = drawQueue[q][0]; x <= drawQueue[q][2]; x++)
				for (int y = drawQueue[q][1]; y <= drawQueue[q][3]; y++) {
					occupied[x][y] = true;
					filled++;
				}

		}

		// The start cell is marked without being counted as a room, so no random room is placed
		// over it.
		if (!occupied[startX][startY]) {
			occupied[startX][startY] = true;
			filled++;
		}

		if ((Rng.randomBelow(2)) == 0) {
			roomW--;
		} else
			roomH--;
		if (roomW < 1) {
			roomW = 1;
			roomH--;
		}
		if (roomH < 1) {
			roomH = 1;
			roomW--;
		}

		int sx, sy;
		boolean fits, place;
		int kind, roll;
		int avail[] = { 1, 0, 0 };

		// Runs until every cell is marked. A room is placed only when its kind and the weighted
		// roll agree. Only kinds 0, 1 and 2 accept a 1x1 room, so the last gaps fill only if those
		// kinds can still be picked.
		while (filled < width * height) {

			// When the roll exceeds fillChance, the longer side shrinks by one cell, so a lower
			// fillChance moves toward small rooms sooner. Neither side goes below 1.
			if (Rng.randomBelow(100) > fillChance) {
				if (roomW < roomH) {
					roomH--;
				} else if (roomW > roomH) {
					roomW--;
				} else {
					if ((Rng.randomBelow(2)) == 0) {
						roomW--;
					} else
						roomH--;
				}
				if (roomW < 1)
					roomW = 1;
				if (roomH < 1)
					roomH = 1;
			}

			if (width - roomW < 0 || height - roomH < 0)
				continue;
			sx = Rng.randomBelow(width - roomW + 1);
			sy = Rng.randomBelow(height - roomH + 1);

			fits = true;
			for (int x = sx; x < sx + roomW; x++)
				for (int y = sy; y < sy + roomH; y++)
					if (occupied[x][y]) {
						fits = false;
						// fits is already false, so the indices jump forward to cut the scan
						// short.
						x += 5;
						y += 5;
					}

			if (fits) {

				place = false;
				kind = Rng.randomBelow(5);
				// facingDir, levelFlagB and highWeight act as weights for three slots. With
				// weights 2, 1, 1, rolls 0-1 pick slot 0, roll 2 picks slot 1 and roll 3 picks
				// slot 2.
				roll = Rng.randomBelow((int) facingDir + levelFlagB
						+ highWeight);
				avail[0] = 0;
				avail[1] = 0;
				avail[2] = 0;
				if (roll < facingDir)
					avail[0] = 1;
				if (roll >= facingDir && roll < facingDir + levelFlagB)
					avail[1] = 1;
				if (roll >= facingDir + levelFlagB)
					avail[2] = 1;

				if (kind == 0 && avail[2] == 1)
					if (roomW == 1 && roomH == 1)
						place = true;
				if (kind == 1 && avail[1] == 1) {
					place = true;
				}
				if (kind == 2 && avail[0] == 1)
					if (roomW <= 2 && roomH <= 2)
						place = true;
				if (kind == 3 && (avail[0] == 1 || avail[1] == 1))
					if (roomW >= 2 && roomH >= 2)
						place = true;
				if (kind == 4 && avail[0] == 1)
					if (roomW >= 2 && roomH >= 2)
						place = true;

				if (place) {

					for (int x = sx; x < sx + roomW; x++)
						for (int y = sy; y < sy + roomH; y++) {
							occupied[x][y] = true;
							filled++;
						}

					x1 = sx * 5;
					y1 = sy * 5;
					// Cells become inclusive tile bounds; sx=1 with roomW=2 gives tiles 5 to 14.
					x2 = sx * 5 + roomW * 5 - 1;
					y2 = sy * 5 + roomH * 5 - 1;
					if (kind == 0)
						drawWall(x1, y1, x2, y2);
					if (kind == 1)
						buildRandomRoom(x1, y1, x2, y2, true);
					if (kind == 2)
						buildSplitWall(x1, y1, x2, y2, true);
					if (kind == 3)
						subdivideRoom(x1, y1, x2, y2, true);
					if (kind == 4)
						buildNestedWalls(x1, y1, x2, y2);

				}

			}

		}

	}

	public static void drawWall(int x1, int y1, int x2, int y2) {
	}

	public static void buildWallBox(int x1, int y1, int x2, int y2) {

		for (int y = y1; y <= y2; y++)
			if (y == y1) {
				tileData[x1][y][0] = 45;
				tileData[x2][y][0] = 47;
				for (int x = x1 + 1; x <= x2 - 1; x++)
					tileData[x][y][0] = 46;
			} else if (y == y2) {
				tileData[x1][y][0] = 40;
				tileData[x2][y][0] = 42;
				for (int x = x1 + 1; x <= x2 - 1; x++)
					tileData[x][y][0] = 41;
			} else {
				tileData[x1][y][0] = 48;
				tileData[x2][y][0] = 49;
				for (int x = x1 + 1; x <= x2 - 1; x++)
					tileData[x][y][0] = ((byte) (43 + Rng.randomBelow(2)));
			}

		// Only the first 10 boxes are recorded; baseCount keeps counting past that. Coordinates
		// are stored as bytes and must fit that range.
		if (baseCount < 10) {

			roomRects[baseCount][0] = (byte) x1;
			roomRects[baseCount][1] = (byte) y1;
			roomRects[baseCount][2] = (byte) x2;
			roomRects[baseCount][3] = (byte) y2;
		}
		baseCount++;
		addEffect(x1, y1, x2, y2, 0);

	}

	public static void buildSplitWall(int x1, int y1, int x2, int y2,
			boolean randomize) {

		// surround with walls
		int sx1 = 0, sy1 = 0, sx2 = 0, sy2 = 0;

		// prevent conflict with regular walls
		if (x1 > 0)
			x1 += 1;
		if (x2 < mapWidth - 1)
			x2 -= 1;
		if (y1 > 0)
			y1 += 1;
		if (y2 < mapHeight - 1)
			y2 -= 1;

		int ddx = 0, ddy = 0;
		// Redraws until both spans are at least 2 and at least half the inset span. The inset
		// rectangle must therefore span at least 2 tiles each way, otherwise no draw can satisfy
		// the test.
		while (ddx < 2 || ddx < (x2 - x1) / 2 || ddy < 2
				|| ddy < (y2 - y1) / 2) {

			sx1 = x1;
			sy1 = y1;
			sx2 = x2;
			sy2 = y2;

			if (randomize) {
				sx1 += Rng.randomBelow(x2 - x1) / 2;
				sy1 += Rng.randomBelow(y2 - y1) / 2;
				sx2 -= Rng.randomBelow(x2 - x1) / 2;
				sy2 -= Rng.randomBelow(y2 - y1) / 2;
			}

			ddx = (sx2 - sx1);
			ddy = (sy2 - sy1);

		}

		drawWallEdges(sx1, sy1, sx2, sy2, true, true, true, true);

	}

	public static void buildRandomRoom(int x1, int y1, int x2, int y2,
			boolean randomize) {

		int sx1 = 0, sy1 = 0, sx2 = 0, sy2 = 0;

		// offset so no conflict with regular walls
		x1 += 1;
		x2 -= 1;
		y1 += 1;
		y2 -= 1;

		int ddx = 0, ddy = 0;
		while (ddx < 2 || ddx < (x2 - x1) / 2 || ddy < 2
				|| ddy < (y2 - y1) / 2) {

			sx1 = x1;
			sy1 = y1;
			sx2 = x2;
			sy2 = y2;

			if (randomize) {
				sx1 += Rng.randomBelow(x2 - x1) / 2;
				sy1 += Rng.randomBelow(y2 - y1) / 2;
				sx2 -= Rng.randomBelow(x2 - x1) / 2;
				sy2 -= Rng.randomBelow(y2 - y1) / 2;
			}

			ddx = (sx2 - sx1);
			ddy = (sy2 - sy1);

		}

		buildWallBox(sx1, sy1, sx2, sy2);

	}

	public static void subdivideRoom(int x1, int y1, int x2, int y2,
			boolean randomize) {

		// surround smaller room with walls
		int sx1 = 0, sy1 = 0, sx2 = 0, sy2 = 0;

		// prevent conflict with regular walls
		if (x1 > 0)
			x1 += 1;
		if (x2 < mapWidth - 1)
			x2 -= 1;
		if (y1 > 0)
			y1 += 1;
		if (y2 < mapHeight - 1)
			y2 -= 1;

		int ddx = 0, ddy = 0;
		// The outer box must span at least 6 tiles each way, so an inner room of span 2 or more
		// still fits inside its walls.
		while (ddx < 6 || ddy < 6) {

			sx1 = x1;
			sy1 = y1;
			sx2 = x2;
			sy2 = y2;

			if (randomize) {
				sx1 += Rng.randomBelow(x2 - x1) / 2;
				sy1 += Rng.randomBelow(y2 - y1) / 2;
				sx2 -= Rng.randomBelow(x2 - x1) / 2;
				sy2 -= Rng.randomBelow(y2 - y1) / 2;
			}

			ddx = (sx2 - sx1);
			ddy = (sy2 - sy1);

		}

		drawWallEdges(sx1, sy1, sx2, sy2, true, true, true, true);

		int rx1 = 0, rx2 = 0, ry1 = 0, ry2 = 0;
		x1 = sx1 + 1;
		x2 = sx2 - 1;
		y1 = sy1 + 1;
		y2 = sy2 - 1;

		ddx = 0;
		ddy = 0;
		while (ddx < 2 || ddy < 2) {
			// The inner room sits at least one tile inside the inset, leaving a floor gap between
			// it and the outer walls.
			rx1 = x1 + 1 + Rng.randomBelow(x2 - x1) / 2;
			ry1 = y1 + 1 + Rng.randomBelow(y2 - y1) / 2;
			rx2 = x2 - 1 - Rng.randomBelow(x2 - x1) / 2;
			ry2 = y2 - 1 - Rng.randomBelow(y2 - y1) / 2;
			ddx = rx2 - rx1;
			ddy = ry2 - ry1;
		}

		sx1 = rx1;
		sy1 = ry1;
		sx2 = rx2;
		sy2 = ry2;

		buildWallBox(sx1, sy1, sx2, sy2);

	}

	public static void buildNestedWalls(int x1, int y1, int x2, int y2) {

		int sx1 = x1, sy1 = y1, sx2 = x2, sy2 = y2;

		if (x1 >= 0)
			sx1 = x1 + 1;
		if (x2 <= mapWidth - 1)
			sx2 = x2 - 1;
		if (y1 >= 0)
			sy1 = y1 + 1;
		if (y2 <= mapHeight - 1)
			sy2 = y2 - 1;

		// Concentric rings 2 tiles apart; bounds 1..13 give rings at 1, 3 and 5, and 7..7 stops
		// the loop.
		while (sx2 - sx1 >= 3 && sy2 - sy1 >= 3) {
			drawWallEdges(sx1, sy1, sx2, sy2, true, true, true, true);
			sx1 += 2;
			sx2 -= 2;
			sy1 += 2;
			sy2 -= 2;
		}

	}

	public static void drawWallEdges(int x1, int y1, int x2, int y2,
			boolean drawNorth, boolean drawSouth, boolean drawWest,
			boolean drawEast) {

		for (int y = y1; y <= y2; y++)
			if (y == y1) {
				tileData[x1][y][0] = 6;
				tileData[x2][y][0] = 7;
				for (int x = x1 + 1; x <= x2 - 1; x++)
					tileData[x][y][0] = 2;
			} else if (y == y2) {
				tileData[x1][y][0] = 4;
				tileData[x2][y][0] = 5;
				for (int x = x1 + 1; x <= x2 - 1; x++)
					tileData[x][y][0] = 0;
			} else {
				tileData[x1][y][0] = 3;
				tileData[x2][y][0] = 1;
			}

		int dw = 0;
		if (drawNorth)
			dw += 1;
		if (drawSouth)
			dw += 2;
		if (drawWest)
			dw += 4;
		if (drawEast)
			dw += 8;

		// eris collects the sides that received an opening
		int len, start, eris = 0;

		// Each opening starts at least one tile past the corner, so corner tiles are never
		// replaced. Sides on the map border get no opening.
		if ((dw & 1) == 1 && y1 > 0) {
			if (x2 - x1 > 2) {
				len = Rng.randomBelow(x2 - x1 - 4);
				if (len < 1 && x2 - x1 >= 1)
					len = 1;
				start = Rng.randomBelow(x2 - x1 - len - 3);
				if (start < 0)
					start = 0;
				start += 1;
				tileData[x1 + start][y1][0] = 18;
				for (int k = x1 + start + 1; k <= x1 + start + len - 1; k++)
					tileData[k][y1][0] = 19;
				tileData[x1 + start + len][y1][0] = 20;
				eris = 1;
			}
		}
		if ((dw & 2) == 2 && y2 < mapHeight - 1) {
			if (x2 - x1 > 2) {
				len = Rng.randomBelow(x2 - x1 - 4);
				if (len < 1 && x2 - x1 >= 1)
					len = 1;
				start = Rng.randomBelow(x2 - x1 - len - 3);
				if (start < 0)
					start = 0;
				start += 1;
				tileData[x1 + start][y2][0] = 12;
				for (int k = x1 + start + 1; k <= x1 + start + len - 1; k++)
					tileData[k][y2][0] = 13;
				tileData[x1 + start + len][y2][0] = 14;
				eris |= 2;
			}
		}

		if ((dw & 4) == 4 && x1 > 0) {
			if (y2 - y1 > 2) {
				len = Rng.randomBelow(y2 - y1 - 4);
				if (len < 1 && y2 - y1 > 1)
					len = 1;
				start = Rng.randomBelow(y2 - y1 - len - 3);
				if (start < 0)
					start = 0;
				start += 1;
				tileData[x1][y1 + start][0] = 24;
				for (int k = y1 + start + 1; k <= y1 + start + len - 1; k++)
					tileData[x1][k][0] = 25;
				tileData[x1][y1 + start + len][0] = 26;
				eris |= 4;
			}
		}

		if ((dw & 8) == 8 && x1 < mapWidth - 1) {
			if (y2 - y1 > 2) {
				len = Rng.randomBelow(y2 - y1 - 4);
				if (len < 1 && y2 - y1 >= 2)
					len = 1;
				start = Rng.randomBelow(y2 - y1 - len - 4);
				if (start < 0)
					start = 0;
				start += 1;
				tileData[x2][y1 + start][0] = 21;
				for (int k = y1 + start + 1; k <= y1 + start + len - 1; k++)
					tileData[x2][k][0] = 22;
				tileData[x2][y1 + start + len][0] = 23;
				eris |= 8;
			}
		}

		// Bits 1, 2, 4 and 8 mark the north, south, west and east sides that actually received an
		// opening.
		int mask = eris;
		addEffect(x1, y1, x2, y2, mask);

	}

	public static void placeRooms(int roomCount) {

		// locate spots with no blocks nearby
		int xx, yy, xxx, yyy;
		boolean spaceBetween;
		for (int ct = 0; ct < roomCount; ct++) {

			xx = Rng.randomBelow(mapWidth);
			yy = Rng.randomBelow(mapHeight);
			// The scan wraps around from a random start, visiting each tile once, and after one
			// placement it jumps past the end. If no spot fits, nothing is placed for this round.
			for (int y = yy; y < yy + mapHeight; y++)
				for (int x = xx; x < xx + mapWidth; x++) {
					xxx = x % mapWidth;
					yyy = y % mapHeight;
					// test for open space
					if (xxx > 0 && xxx < mapWidth - 3 && yyy > 0
							&& yyy < mapHeight - 3) {
						spaceBetween = true;
						// Tests the 4x4 area from one tile before to two tiles past the block.
						// Layer 0 is masked to its low 6 bits so the 64 flag from markWallFlags
						// does not affect the test.
						for (int ox = -1; ox < 3; ox++)
							for (int oy = -1; oy < 3; oy++)
								if ((tileData[xxx + ox][yyy + oy][0] & 63) < 19
										|| (tileData[xxx + ox][yyy + oy][0] & 63) > 39
										|| tileData[xxx + ox][yyy + oy][1] > 0
										|| tileData[xxx + ox][yyy + oy][2] > 0) {
									spaceBetween = false;
									ox = 3;
									oy = 3;
								}

						if (spaceBetween) {
							placeBlock2x2(xxx, yyy);
							// finished placing block, proceed
							x += mapWidth;
							y += mapHeight;
						}
					}
				}

		}

	}

	public static void placeBlock2x2(int x, int y) {

		tileData[x][y][0] = 50;
		tileData[x + 1][y][0] = 51;
		tileData[x][y + 1][0] = 52;
		tileData[x + 1][y + 1][0] = 53;

		addEffect(x, y, x + 1, y + 1, 0);

	}

	public static void markWallFlags(boolean setHighBit) {

		for (int x = 0; x < mapWidth; x++)
			for (int y = 0; y < mapHeight; y++) {
				// top-left corner
				if (densityMap[x * 4][y * 4] == 0
						&& (tileData[x][y][0] < 40 || tileData[x][y][0] > 49))
					densityMap[x * 4][y * 4] = 1;

				// bottom-left corner
				if (densityMap[x * 4][y * 4 + 3] == 0
						&& (tileData[x][y][0] < 40 || tileData[x][y][0] > 49))
					densityMap[x * 4][y * 4 + 3] = 1;

				// top-right corner
				if (densityMap[x * 4 + 3][y * 4] == 0
						&& (tileData[x][y][0] < 40 || tileData[x][y][0] > 49))
					densityMap[x * 4 + 3][y * 4] = 1;

				// bottom-right corner
				if (densityMap[x * 4 + 3][y * 4 + 3] == 0
						&& (tileData[x][y][0] < 40 || tileData[x][y][0] > 49))
					densityMap[x * 4 + 3][y * 4 + 3] = 1;

				// set the high bit of the tile
				if (setHighBit)
					tileData[x][y][0] |= 64;
			}

	}

	public static void addRandomBlots(int count, int size, int targetX,
			int targetY, int clearDist) {

		// target position in density map cells
		int cx = targetX * 4 / tileWidth;
		int cy = targetY * 4 / tileHeight;

		int bx, by, density, x, y;
		for (int b = 0; b < count; b++) {

			bx = Rng.randomBelow(mapWidth * 4 - 2) + 1;
			by = Rng.randomBelow(mapHeight * 4 - 2) + 1;

			for (int k = 0; k < size * size; k++) {

				x = Rng.randomBelow(size) - (size / 2);
				y = Rng.randomBelow(size) - (size / 2);

				if (bx + x >= 0 && bx + x < mapWidth * 4 && by + y >= 0
						&& by + y < mapHeight * 4
						&& densityMap[bx + x][by + y] >= 0) {

					// keep the area around the target clear
					if ((cx - (bx + x)) * (cx - (bx + x)) + (cy - (by + y))
							* (cy - (by + y)) > clearDist * clearDist)
						if (densityMap[bx + x][by + y] >= 0)

							if (x * x + y * y < size * size / 4) {

								density = 25 + Rng.randomBelow(50);

								// apply change, capped at 120
								if (densityMap[bx + x][by + y] + density < 120)
									densityMap[bx + x][by + y] += density;
								else
									densityMap[bx + x][by + y] = 120;
							}

				}

			}

		}

	}

	public static void clearTileFlags() {

		for (int x = 0; x < mapWidth; x++) {
			for (int y = 0; y < mapHeight; y++) {

				// Keeps the low 6 bits of layer 2 and clears the top two.
				tileData[x][y][2] = ((byte) (tileData[x][y][2] & 63));

			}
		}

	}

	public static void spawnEntity() {

		int x, y, attempts;
		x = Rng.randomBelow(mapWidth);
		y = Rng.randomBelow(mapHeight);
		attempts = mapWidth * mapHeight / 4;

		boolean success;

		// Accepts codes 104 to 113 except 107 and 108, with at most a quarter of the map's tile
		// count in random tries.
		while ((tileData[x][y][0] < 104 || tileData[x][y][0] > 113
				|| tileData[x][y][0] == 107 || tileData[x][y][0] == 108)
				&& attempts > 0) {
			x = Rng.randomBelow(mapWidth);
			y = Rng.randomBelow(mapHeight);
			attempts--;
		}

		success = false;

		if (attempts > 0) {
			success = true;
			// Steps one tile off the found tile in the direction its code implies. The result can
			// leave the map, which the bounds test below catches.
			if (tileData[x][y][0] >= 104 && tileData[x][y][0] <= 106) {
				y++;
			} else if (tileData[x][y][0] >= 109 && tileData[x][y][0] <= 111) {
				y--;
			} else if (tileData[x][y][0] == 112) {
				x--;
			} else if (tileData[x][y][0] == 113) {
				x++;
			}
		} else {
			attempts = mapWidth * mapHeight / 2;

			// Fallback: scans row-major with wraparound for a tile whose four central density
			// cells sum to at least 100.
			charge =
					(short) (densityMap[x * 4 + 1][y * 4 + 1]
							+ densityMap[x * 4 + 2][y * 4 + 1]
							+ densityMap[x * 4 + 1][y * 4 + 2] + densityMap[x * 4 + 2][y * 4 + 2]);
			while (charge < 100 && attempts > 0) {
				x++;
				attempts--;
				if (x == mapWidth) {
					x = 0;
					y++;
					if (y == mapHeight)
						y = 0;
				}
				charge =
						(short) (densityMap[x * 4 + 1][y * 4 + 1]
								+ densityMap[x * 4 + 2][y * 4 + 1]
								+ densityMap[x * 4 + 1][y * 4 + 2] + densityMap[x * 4 + 2][y * 4 + 2]);
			}

			if (attempts > 0)
				success = true;
		}

		if (success) {

			bossPhase2 = 0;

			// spawn new block entity
			if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
				int slot = allocSprite(x, y);
				if (slot >= 0) {
					insertSorted((short) (slot + 0));
					moveToBestTile(slot);
					activeUnits++;
				}
			}

		} else {

			// Counts consecutive failures; in mode 2, more than 10 in a row add a blot, kept at
			// least 8 cells away from the player.
			bossPhase2++;
			if (bossPhase2 > 10 && mode == 2) {
				bossPhase2 = 0;
				addRandomBlots(1, 4, playerX, playerY2, 8);
			}

		}

	}

	public static int createEntity(int x, int y, int index) {

		// The slot index is 6 + activeOffset + index, with no bounds or free-slot check.
		int slot = 6 + activeOffset + index;
		unitData[slot][0] = (short) x;
		unitData[slot][1] = (short) y;
		unitData[slot][2] = 101;
		unitData[slot][3] = 0;
		unitData[slot][4] = 0;
		unitData[slot][5] = 0;
		unitData[slot][6] = 0;
		unitData[slot][7] = 1000;
		unitData[slot][8] = 1000;
		unitData[slot][9] = 0;
		unitData[slot][10] = 0;
		unitData[slot][11] = 0;
		unitData[slot][12] = (short) slot;
		unitData[slot][13] = 10;
		unitData[slot][14] = 10000;
		unitData[slot][16] = 0;
		unitData[slot][17] = 0;
		unitData[slot][15] = 2;

		return slot;
	}

	public static int allocSprite(int x, int y) {

		// first free slot among the first 30
		int particleSer = -1;
		// Slots whose field 15 is 0, 8 or 9 count as free; the result is -1 when all 30 are busy.
		for (int k = 0; k < 30; k++)
			if (unitData[k][15] == 9 || unitData[k][15] == 8
					|| unitData[k][15] == 0) {
				particleSer = k;
				k = 30; // done
			}

		if (particleSer >= 0) {

			unitData[particleSer][0] =
					(short) (x * tileWidth + (7 * frameTick / scaleDivisor));
			unitData[particleSer][1] =
					(short) (y * tileHeight + (5 * frameTick / scaleDivisor));
			unitData[particleSer][2] = 1;
			unitData[particleSer][3] = 0;
			unitData[particleSer][4] = 0;
			unitData[particleSer][5] = 0;
			unitData[particleSer][6] = 0;
			unitData[particleSer][7] = (short) (anchorX2 * 100);
			unitData[particleSer][9] = 0;
			unitData[particleSer][10] = 0;
			unitData[particleSer][11] = 0;
			unitData[particleSer][12] = (short) particleSer;
			unitData[particleSer][13] = 10;
			unitData[particleSer][14] = 10000;
			unitData[particleSer][16] = 0;
			unitData[particleSer][17] = 0;
			// 10 is outside the free set {0, 8, 9}, so the slot stays taken until its state
			// changes.
			unitData[particleSer][15] = 10;
			// Scales by (bonus + 500) / 1000; anchorX2=10 gives 1000, or 500 when bonus is 0.
			// Field 8 starts equal to it.
			unitData[particleSer][7] =
					(short) (unitData[particleSer][7] * (bonus + 500) / 1000);
			unitData[particleSer][8] = unitData[particleSer][7];
		}

		return particleSer;
	}

	public static void setTileData(int row, int value0, int value1, int value2,
			int value3) {

		// Writes bytes 0 to 3 truncated to byte and clears byte 6; bytes 4 and 5 are left as they
		// were.
		dialogFlags[row][0] = (byte) value0;
		dialogFlags[row][1] = (byte) value1;
		dialogFlags[row][2] = (byte) value2;
		dialogFlags[row][3] = (byte) value3;
		dialogFlags[row][6] = 0;
	}
}
