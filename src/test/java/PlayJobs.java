/*
 * Plays levels through keys and through direct writes to the game's static fields. It checks
 * walking, the hose joining a tap, spraying, unit paths, drawing near the map corner, level
 * completion, pausing, saving and level selection. Tests that change internal state do so inside
 * Game.withLoopStopped, so the game thread has been joined before any field is written and is
 * restarted afterwards. Most of them put back the values they changed. Several tests type a
 * pause-screen code with Game.typeCode between two presses of '0', which open and close the pause
 * screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class PlayJobs {
    @Before
    public void mainMenu() {
        Game.toMainMenu();
    }

    /** Puts the player on the tap farthest from the base (FIRE at the base opens the tool menu): the map is random, so a walk there may be blocked. */
    private static void standAtTap() throws InterruptedException {
        Game.withLoopStopped(() -> {
            // The base is the last item whose third field is 110; if no item has it, distances are
            // measured from (0, 0).
            int bx = 0, by = 0, t = 0;
            for (int i = 0; i < GameCanvas.itemCount; i++) {
                if (GameCanvas.itemTable[i][2] == 110) {
                    bx = GameCanvas.itemTable[i][0];
                    by = GameCanvas.itemTable[i][1];
                }
            }
            // Starts from tap 0 and keeps the index with the larger Manhattan distance from the
            // base. On a tie the earlier tap stays: two taps both 7 away keep the first.
            for (int i = 1; i < GameCanvas.tapCount; i++) {
                t = Math.abs(GameCanvas.taps[i][0] - bx) + Math.abs(GameCanvas.taps[i][1] - by)
                    > Math.abs(GameCanvas.taps[t][0] - bx) + Math.abs(GameCanvas.taps[t][1] - by) ? i : t;
            }
            short[] s = GameMidlet.spriteData;
            // Shifts the tap's corner by half the difference of two sprite-data sizes, e.g. 20 / 2
            // - 8 / 2 = 6 pixels.
            GameCanvas.playerX = (short) (GameCanvas.taps[t][0] + s[284] / 2 - s[154] / 2);
            GameCanvas.playerY = (short) (GameCanvas.taps[t][1] + s[285] / 2 - s[155] / 2);
            GameCanvas.velocityY = GameCanvas.velocityX = 0;
            GameCanvas.onBase = false; // away from the base, as a walk there would leave it
        });
        // Two frames let the loop act on the new position before the caller reads nearTap.
        Game.frames(2);
    }

    @Test
    public void levelPlaysWalkConnectAndSpray() throws InterruptedException {
        Game.startLevel(1);
        Game.skipScene();
        assertFalse("no hose joined at the start", GameCanvas.hoseConnected);
        int x = GameCanvas.playerX, y = GameCanvas.playerY;
        // Tries UP, DOWN, LEFT and RIGHT in turn (codes -1 down to -4). It stops at the first key
        // that moves the player, since some directions may be blocked.
        for (int key = Game.UP; key >= Game.RIGHT && GameCanvas.playerX == x && GameCanvas.playerY == y; key--) {
            Game.hold(key, 4);
        }
        assertTrue("walked", GameCanvas.playerX != x || GameCanvas.playerY != y);
        standAtTap();
        assertTrue("next to a tap", GameCanvas.nearTap);
        assertFalse(GameCanvas.hoseConnected);
        // With the player next to a tap and no hose joined, a FIRE press must join it.
        Game.press(Game.FIRE);
        assertTrue("connected", GameCanvas.hoseConnected);
        short power = GameCanvas.shotPower;
        // Holding FIRE for 15 frames must raise shotPower above its value at joining.
        Game.hold(Game.FIRE, 15);
        assertTrue("spraying harder", GameCanvas.shotPower > power);
    }

    @Test
    public void hoseTrailReplayStaysWithinItsPointLimit() throws InterruptedException {
        Game.startLevel(1);
        Game.skipScene();
        Game.withLoopStopped(() -> {
            byte limit = GameCanvas.hosePointLimit;
            // Retraction starts with the trail one point under a limit of 15, and each of six
            // updates must keep the count below 15.
            GameCanvas.hosePointLimit = 15;
            GameCanvas.hoseConnected = false;
            GameCanvas.hoseRetracting = true;
            GameCanvas.hoseRetractStep = 0;
            GameCanvas.hosePointCount = 14;
            for (int i = 0; i < 6; i++) {
                GameMidlet.canvas.update();
                assertTrue("trail points " + GameCanvas.hosePointCount, GameCanvas.hosePointCount < 15);
            }
            GameCanvas.hosePointLimit = limit;
        });
    }

    @Test
    public void aUnitAtItsPathsEndFindsANewPathFromWhereItStands() throws InterruptedException {
        Game.startLevel(1);
        Game.skipScene();
        Game.withLoopStopped(() -> {
            short[][] u = GameCanvas.units;
            short[] u0 = u[0].clone(), u1 = u[1].clone();
            int tw = GameCanvas.tileWidth, th = GameCanvas.tileHeight;
            u[0][15] = u[1][15] = 2;
            u[0][2] = u[1][2] = 1;
            u[0][7] = u[0][8] = u[1][7] = u[1][8] = 5000;
            // Unit 1 is put at the pixel corner of tile (1, 1), away from unit 0's spot near the
            // far corner.
            u[1][0] = (short) tw;
            u[1][1] = (short) th;
            // unit 0 follows path 1, and stands at its last point, far from unit 1
            GameCanvas.pathLengths[1] = 1;
            GameCanvas.paths[1][0][0] = (short) (GameCanvas.mapWidth - 2);
            GameCanvas.paths[1][0][1] = (short) (GameCanvas.mapHeight - 2);
            u[0][12] = 1;
            u[0][11] = 0;
            // The pixel position lies inside the path's last tile. With tile 18, width 16 and
            // scale 1/1, this gives 18 * 16 + 7 = 295, and 295 / 16 gives tile 18 again.
            u[0][0] = (short) (GameCanvas.paths[1][0][0] * tw + 7 * GameCanvas.scaleNumerator / GameCanvas.scaleDivisor);
            u[0][1] = (short) (GameCanvas.paths[1][0][1] * th + 5 * GameCanvas.scaleNumerator / GameCanvas.scaleDivisor);
            for (int i = 3; i < 7; i++) {
                u[0][i] = 0;
            }
            // The tile under unit 0 is taken before updateUnit can move it.
            int x = u[0][0] / tw, y = u[0][1] / th;
            GameCanvas.updateUnit(0);
            // The start of whichever path the unit holds after the update. Both units are put back
            // before the assertions, so a failed check still leaves them as they were.
            short[] start = GameCanvas.paths[u[0][12]][0];
            u[0] = u0;
            u[1] = u1;
            assertEquals(x, start[0]);
            assertEquals(y, start[1]);
        });
    }

    @Test
    public void anItemNearTheMapCornerIsDrawnWhileTheTimerIsHigh() throws InterruptedException {
        Game.startLevel(1);
        Game.skipScene();
        Game.withLoopStopped(() -> {
            short count = GameCanvas.sortedCount, first = GameCanvas.sortedIds[0], timer = GameCanvas.timer;
            short[] item = GameCanvas.itemTable[0].clone();
            byte tile = GameCanvas.tileData[0][0][0];
            GameCanvas.sortedCount = 1;
            GameCanvas.sortedIds[0] = 100;
            GameCanvas.itemTable[0][0] = GameCanvas.itemTable[0][1] = 0;
            GameCanvas.itemTable[0][2] = 150;
            GameCanvas.timer = 6001; // (0 - 6001) % 32 / 2 is -8
            GameCanvas.tileData[0][0][0] = 0;
            // A black 20x20 image, so any pixel at (2, 2) that is not black came from drawing the
            // corner item.
            Image img = Image.createImage(20, 20);
            Graphics g = img.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 20, 20);
            GameCanvas.drawObjectLayer(g, 0, 0);
            GameCanvas.sortedCount = count;
            GameCanvas.sortedIds[0] = first;
            GameCanvas.timer = timer;
            GameCanvas.itemTable[0] = item;
            GameCanvas.tileData[0][0][0] = tile;
            int[] px = new int[1];
            // Reads the pixel at (2, 2); getRGB gives ARGB, so the mask drops the alpha byte.
            img.getRGB(px, 0, 1, 2, 2, 1, 1);
            assertTrue("frame 0 drawn", (px[0] & 0xFFFFFF) != 0);
        });
    }

    @Test
    public void completedLevelShowsTimeBonusAndLeadsToNextLevel() {
        Game.startLevel(1);
        int score = 0;
        long end = System.currentTimeMillis() + 60000;
        // Frames pass while screen 81 is not up or is closing, and FIRE skips a scene. During play
        // the pause code is typed, with score keeping the last value seen before that.
        while (GameCanvas.screenId != 97 && System.currentTimeMillis() < end) {
            if (GameCanvas.screenId != 81 || GameCanvas.screenClosing) {
                Game.frames(1);
            } else if (GameCanvas.sceneActive) {
                Game.press(Game.FIRE);
            } else {
                score = GameCanvas.currentScore;
                Game.press('0');
                Game.typeCode(0x446398);
                Game.press('0');
            }
        }
        assertEquals(97, GameCanvas.screenId);
        assertEquals(2, GameCanvas.currentLevelNumber);
        assertTrue(GameCanvas.timer > 0);
        // The score must rise by at least five points per remaining timer unit: a timer of 40 adds
        // at least 200.
        assertTrue(GameCanvas.currentScore >= score + 5 * GameCanvas.timer);
        // At most five FIRE presses to leave screen 97.
        for (int i = 0; i < 5 && GameCanvas.screenId == 97; i++) {
            Game.press(Game.FIRE);
        }
        Game.waitFor("level 2", 20000, () -> GameCanvas.screenId == 81);
        assertEquals(2, GameCanvas.currentLevelNumber);
    }

    @Test
    public void pauseResumeAndPauseScreenCode() {
        Game.startLevel(1);
        Game.press('0');
        assertTrue(GameCanvas.paused);
        Game.press('0');
        assertFalse(GameCanvas.paused);
        // Set to 1, so the typed code must be what raises it to 30.
        GameCanvas.unlockedLevel = 1;
        Game.press('0');
        Game.typeCode(0x4453835);
        assertEquals(30, GameCanvas.unlockedLevel);
        Game.press('0');
        assertFalse(GameCanvas.paused);
    }

    @Test
    public void inGameMenuSavesAndContinueResumesAfterRestart() throws Exception {
        GameCanvas.unlockedLevel = Math.max(GameCanvas.unlockedLevel, 3);
        Game.startLevel(3);
        // The save is deleted after the level starts, so the record read below must come from the
        // RSOFT press that opens menu 13.
        Game.deleteSave();
        Game.press(Game.RSOFT);
        assertTrue(Game.menu(13));
        // savedLevel skips the first short of record 1 and returns the second.
        assertEquals(3, Game.savedLevel());
        Game.choose(15);
        assertTrue(Game.menu(0));
        // Progress held in memory is zeroed, so the 3 checked later can only come from the save
        // read while loading.
        GameCanvas.unlockedLevel = GameCanvas.continueLevel = GameCanvas.continueScore = 0;
        // Input is turned off and no menu is set, then a ProgressTask runs loading again, which
        // must end at the music question.
        GameMidlet.disableInput();
        GameMidlet.currentScreen = -1;
        new ProgressTask(GameMidlet.canvas, 1, 516);
        Game.waitFor("music question", 20000, () -> Game.menu(14));
        // toMainMenu answers the music question with RSOFT on menu 14.
        Game.toMainMenu();
        assertEquals(3, GameCanvas.continueLevel);
        // Command 7 must start the saved level 3.
        Game.choose(7);
        Game.waitFor("the saved level", 20000, () -> GameCanvas.screenId == 81);
        assertEquals(3, GameCanvas.currentLevelNumber);
    }

    @Test
    public void selectLevelStartsTheChosenLevel() {
        GameCanvas.unlockedLevel = Math.max(GameCanvas.unlockedLevel, 3);
        // level 3 has a fixed layout of 5 rooms, and each start lays it out again
        for (int i = 0; i < 4; i++) {
            Game.startLevel(3);
            // Map size must equal columns 28 and 29 of row 2, the row for level 3, on every start.
            assertEquals(GameCanvas.levelTable[2][28], GameCanvas.mapWidth);
            assertEquals(GameCanvas.levelTable[2][29], GameCanvas.mapHeight);
        }
    }
}
