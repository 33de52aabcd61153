/*
 * Runs inside the suite against the engine's static state, one check at a time: the level table
 * and its columns, the save record, the key table, command dispatch, floating messages, text
 * wrapping and anchors, tile blocking and wall edges, scroll panes, bursts and random numbers.
 * Each test starts from the main menu through the @Before method. Tests that call the canvas or
 * menu code step by step pass their body to Game.withLoopStopped, and several replace static
 * arrays such as the map or the message lists with their own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

public class EngineChecks {
    @Before
    public void mainMenu() {
        Game.toMainMenu();
    }

    /**
     * Reads /leveltable as a short row count, then for each row a short length and that many
     * bytes, giving the untouched bytes that the loaded table is compared with.
     */
    private static byte[][] rawTable() throws Exception {
        DataInputStream in = new DataInputStream(EngineChecks.class.getResourceAsStream("/leveltable"));
        byte[][] rows = new byte[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new byte[in.readShort()];
            in.readFully(rows[i]);
        }
        return rows;
    }

    @Test
    public void levelTableHasThirtyRowsOf56Bytes() throws Exception {
        // Cleared first, so a table left by an earlier test cannot pass: if loadLevelTable did not
        // fill it again, the length check would throw on null.
        GameCanvas.levelTable = null;
        GameCanvas.loadLevelTable();
        byte[][] raw = rawTable();
        assertEquals(30, GameCanvas.levelTable.length);
        for (int i = 0; i < 30; i++) {
            assertEquals(56, GameCanvas.levelTable[i].length);
            assertArrayEquals(raw[i], GameCanvas.levelTable[i]);
        }
    }

    @Test
    public void loadLevelPutsColumnsInTheirFields() throws Exception {
        // Level 5 is row index 4, since loadLevel takes a level number from 1 while the raw rows
        // count from 0.
        byte[] row = rawTable()[4];
        GameCanvas.loadLevel((byte) 5);
        assertEquals(row[0], GameCanvas.growthRate);
        assertEquals(row[28], GameCanvas.mapWidth);
        assertEquals(row[29], GameCanvas.mapHeight);
        assertEquals(row[36], GameCanvas.firstGoalMode);
        assertEquals(row[37], GameCanvas.firstGoalTarget);
        assertEquals(row[54], GameCanvas.parScore);
    }

    @Test
    public void saveRecordRoundTrip() throws Exception {
        GameCanvas.unlockedLevel = 7;
        GameCanvas.continueLevel = 5;
        GameCanvas.continueScore = 123456;
        GameCanvas.bestScore = 777777;
        GameCanvas.bestWave = 9;
        GameCanvas.bestCampaignScore = 888888;
        for (int i = 0; i < 30; i++) {
            GameCanvas.levelDifficulty[i] = (short) (100 + i);
        }
        // All fields are set to distinct values first, so a field written to or read from the
        // wrong place shows up after the round trip.
        GameCanvas.saveGame();
        RecordStore rs = RecordStore.openRecordStore("3", false);
        // The stored record of store "3" is checked only by its size, 138 bytes.
        assertEquals(138, rs.getRecordSize(1));
        rs.closeRecordStore();
        // Every field is zeroed and levelDifficulty replaced by a new array, so the values
        // asserted below can only come from the record.
        GameCanvas.unlockedLevel = GameCanvas.continueLevel = GameCanvas.continueScore = 0;
        GameCanvas.bestScore = GameCanvas.bestWave = GameCanvas.bestCampaignScore = 0;
        GameCanvas.levelDifficulty = new short[31];
        GameCanvas.loadGame();
        assertEquals(7, GameCanvas.unlockedLevel);
        assertEquals(5, GameCanvas.continueLevel);
        assertEquals(123456, GameCanvas.continueScore);
        assertEquals(777777, GameCanvas.bestScore);
        assertEquals(9, GameCanvas.bestWave);
        assertEquals(888888, GameCanvas.bestCampaignScore);
        // Slot 29 held 100 + 29 = 129 when saved.
        assertEquals(129, GameCanvas.levelDifficulty[29]);
        assertEquals(100, GameCanvas.levelDifficulty[0]);
    }

    @Test
    public void loadGameWithoutRecordUsesDefaults() throws Exception {
        Game.deleteSave();
        // These values differ from the expected defaults, so loadGame must reset continueLevel
        // from 4 to 0, bestWave from 0 to 1 and slot 3 from 0 to 250 when no record exists.
        GameCanvas.continueLevel = 4;
        GameCanvas.bestWave = 0;
        GameCanvas.levelDifficulty[3] = 0;
        GameCanvas.loadGame();
        assertEquals(0, GameCanvas.continueLevel);
        assertEquals(0, GameCanvas.unlockedLevel);
        assertEquals(1, GameCanvas.bestWave);
        assertEquals(250, GameCanvas.levelDifficulty[3]);
    }

    @Test
    public void keyTablePressOnlyAndHeldModes() throws Exception {
        // After FIRE goes down, the first updateKeys reports codes 65 and 35; the second clears
        // 65, which holds for one update only, while 35 stays as long as the key is down. After
        // the release two updates clear 35.
        Game.withLoopStopped(() -> {
            GameMidlet.canvas.keyPressed(Game.FIRE);
            GameCanvas.updateKeys();
            assertTrue(GameCanvas.isKeyHeld(65));
            assertTrue(GameCanvas.isKeyHeld(35));
            GameCanvas.updateKeys();
            assertFalse("press-only code repeats", GameCanvas.isKeyHeld(65));
            assertTrue("held code stops", GameCanvas.isKeyHeld(35));
            assertFalse(GameCanvas.isKeyHeld(30));
            GameMidlet.canvas.keyReleased(Game.FIRE);
            GameCanvas.updateKeys();
            GameCanvas.updateKeys();
            assertFalse(GameCanvas.isKeyHeld(35));
            assertFalse(GameCanvas.isKeyHeld(1));
        });
    }

    @Test
    public void handleCommandSplitsOpcodeAndOperand() throws Exception {
        Game.withLoopStopped(() -> {
            // 19 << 8 | 3 is opcode 3 with operand 19, which opens screen 19; the main menu it
            // covers goes on the history, so popHistory comes back to 0.
            GameMidlet.handleCommand(19 << 8 | 3, 0);
            assertEquals(19, GameMidlet.currentScreen);
            GameMidlet.popHistory();
            assertEquals(0, GameMidlet.currentScreen);
            // 2 << 8 | 8 is opcode 8, start level 2; the menu closes, leaving currentScreen at -1.
            GameMidlet.handleCommand(2 << 8 | 8, 0);
            assertEquals(2, GameCanvas.currentLevelNumber);
            assertEquals(-1, GameMidlet.currentScreen);
            assertEquals(9, GameCanvas.screenId);
        });
    }

    @Test
    public void anOlderFloatingTextRisesALineAboveTheNewOne() throws Exception {
        Game.withLoopStopped(() -> {
            // Fresh lists of five messages with five shorts each; slot 1 of a message's data is
            // the value compared, and after four updates the first two messages must differ in it
            // by at least fontHeight(2) - 3.
            GameCanvas.floatingTexts = new String[5];
            GameCanvas.floatingTextData = new short[5][5];
            GameCanvas.addMessage("Wave 1:");
            GameCanvas.addMessage("Clean the town");
            for (int i = 0; i < 4; i++) {
                GameCanvas.updateMessages();
            }
            assertTrue("a line apart", GameCanvas.floatingTextData[0][1] - GameCanvas.floatingTextData[1][1] >= GameMidlet.fontHeight(2) - 3);
        });
    }

    @Test
    public void wrapTextKeepsLinesWithinWidth() {
        Font f = GameCanvas.fonts[0];
        // The width fits "aa bb cc" exactly, so adding " dd" overflows and starts a new line, and
        // "dd ee" is what remains.
        String[] lines = GameMidlet.wrapText("aa bb cc dd ee", f, f.stringWidth("aa bb cc"), 0);
        assertArrayEquals(new String[] {"aa bb cc", "dd ee"}, lines);
    }

    @Test
    public void wrapTextGivesALongWordItsOwnLine() {
        Font f = GameCanvas.fonts[0];
        // "a bbbb…" is wider than "a c", so "a" is pushed; the long word then starts an empty line
        // and stays alone, and adding " c" overflows again, giving three lines.
        String[] lines = GameMidlet.wrapText("a bbbbbbbbbbbbbbbbbbbb c", f, f.stringWidth("a c"), 0);
        assertArrayEquals(new String[] {"a", "bbbbbbbbbbbbbbbbbbbb", "c"}, lines);
    }

    /** Bounding box {left, top, right, bottom} of "HH" drawn at 50, 30 with this anchor. */
    private static int[] box(int anchor) {
        Image img = Image.createImage(100, 60);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 60);
        GameMidlet.drawText(g, 50, 30, "HH", 1, anchor, 0, 0xFFFFFF, 0);
        int[] px = new int[100 * 60];
        img.getRGB(px, 0, 100, 0, 0, 100, 60);
        // Starts inverted, so a bitmap with no lit pixel returns {100, 60, -1, -1}; i % 100 is the
        // column and i / 100 the row.
        int[] b = {100, 60, -1, -1};
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) != 0) {
                b[0] = Math.min(b[0], i % 100);
                b[1] = Math.min(b[1], i / 100);
                b[2] = Math.max(b[2], i % 100);
                b[3] = Math.max(b[3], i / 100);
            }
        }
        return b;
    }

    @Test
    public void drawTextAnchors() {
        int w = GameCanvas.fonts[1].stringWidth("HH");
        int h = GameMidlet.fontHeight(1);
        int[] b = box(0);
        // Anchor 0 is top-left: the ink starts at or within a quarter of the text width right of
        // 50, and lies between 30 and 30 plus one font height.
        assertTrue(b[0] >= 50 && b[0] < 50 + w / 4 && b[1] >= 30 && b[3] < 30 + h);
        b = box(2);
        assertTrue(b[2] < 50 && b[2] >= 50 - w / 4);
        b = box(1);
        // Centred: left plus right is within 2 of 100, so the midpoint is within a pixel of 50.
        assertTrue(Math.abs(b[0] + b[2] - 100) <= 2);
        b = box(32);
        assertTrue(b[3] < 30 && b[1] >= 30 - h);
        b = box(16);
        // Anchor 16 moves y up by half the font height, so the ink straddles row 30.
        assertTrue(b[1] < 30 && b[3] > 30);
    }

    /** A map of w by h tiles of this shape, every field cell at 0. */
    private static void map(int w, int h, int shape) {
        GameCanvas.mapWidth = (short) w;
        GameCanvas.mapHeight = (short) h;
        GameCanvas.tileData = new byte[w][h][3];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                GameCanvas.tileData[x][y][0] = (byte) shape;
            }
        }
        // The density grid has 4 cells per tile side; obstacles start empty.
        GameCanvas.densityMap = new byte[w * 4][h * 4];
        GameCanvas.obstacleRects = new short[50][5];
        GameCanvas.obstacleCount = 0;
    }

    @Test
    public void tileShapesWallTheirCornersAndBorderWallsGetNoDoor() throws Exception {
        Game.startLevel(1);
        Game.toMainMenu(); // the map below is the test's own, and the menu draws none
        Game.withLoopStopped(() -> {
            int w = GameCanvas.tileWidth, h = GameCanvas.tileHeight;
            short page = GameCanvas.baseTileX, pages = GameCanvas.baseTileY;
            GameCanvas.baseTileX = GameCanvas.baseTileY = 1; // the start area, off tile 0, 0
            map(3, 3, 20);
            // On shape 20 a point seven eighths across and down the tile is blocked, while one an
            // eighth across at the same height is not.
            assertTrue("bottom-right band of shape 20", GameCanvas.isBlocked((short) (w * 7 / 8), (short) (h * 7 / 8)));
            assertFalse(GameCanvas.isBlocked((short) (w / 8), (short) (h * 7 / 8)));
            map(3, 3, 7);
            GameCanvas.markBlockedCells();
            // Cell [0][3] is the first column and last row of tile 0, 0, its lower-left quarter,
            // which shape 7 marks with -99; [3][0], the upper-right, stays 0.
            assertEquals("lower-left quadrant of shape 7", -99, GameCanvas.densityMap[0][3]);
            assertEquals(0, GameCanvas.densityMap[3][0]);
            // The saved base values go back before the 6 by 6 map, so drawWallEdges sees the
            // level's own values.
            GameCanvas.baseTileX = page;
            GameCanvas.baseTileY = pages;
            map(6, 6, 40);
            GameCanvas.drawWallEdges(1, 0, 5, 5, false, false, true, true);
            boolean westDoor = false;
            for (int y = 0; y < 6; y++) {
                // Shapes 24 to 26 in column 1 count as a west door; shapes 21 to 23 must not
                // appear in column 5, the map's last column.
                westDoor |= GameCanvas.tileData[1][y][0] >= 24 && GameCanvas.tileData[1][y][0] <= 26;
                assertFalse("no door in the east side on the map border", GameCanvas.tileData[5][y][0] >= 21 && GameCanvas.tileData[5][y][0] <= 23);
            }
            assertTrue(westDoor);
        });
    }

    /** Style of a pane item: top-left, font 1, white. */
    private static final int[] WHITE = {16, 0, 0, 1, 0, 0xFFFFFF, 0};

    /** Rightmost lit column of a pane painted on black, or -1. */
    private static int rightEdge(Object[] pane) {
        Image img = Image.createImage(240, 60);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 60);
        GameCanvas.paintScrollPanel(g, pane, 0, 0, 0);
        int[] px = new int[240 * 60];
        img.getRGB(px, 0, 240, 0, 0, 240, 60);
        int right = -1;
        // The pixel index modulo 240 is the column.
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) != 0) {
                right = Math.max(right, i % 240);
            }
        }
        return right;
    }

    @Test
    public void scrollPanesDrawIconTextsAndRunningLabelsOnce() {
        int hh = GameCanvas.fonts[1].stringWidth("HH");
        IconText item = new IconText();
        item.sprite = 5;
        item.text = "HH";
        Object[] pane = GameCanvas.createTextBox(200, 50, 0, 0);
        GameCanvas.addTextItem(pane, "H", WHITE.clone());
        GameCanvas.addTextItem(pane, item, WHITE.clone());
        int right = rightEdge(pane);
        // Sprite 5's width is spriteData[5 * 10 + 4], slot 54, so the lit area must end after the
        // icon and within the width of "HH" plus 2 past it.
        assertTrue("text after the icon", right >= GameMidlet.spriteData[54] && right < GameMidlet.spriteData[54] + hh + 2);
        pane = GameCanvas.createTextBox(200, 50, 0, 0);
        GameCanvas.addTextItem(pane, "HH", WHITE.clone());
        ((int[]) pane[0])[9] = 1;
        right = rightEdge(pane);
        assertTrue("HH drawn once: " + right, right >= hh / 2 && right < hh + 2);
    }

    /**
     * The timeout fails the test if drawBurst does not return for some intensity from 0 to 5 with
     * wideJetTimer at 0.
     */
    @Test(timeout = 30000)
    public void aWeakJetStillDraws() {
        Game.startLevel(1);
        GameCanvas.wideJetTimer = 0;
        for (int intensity = 0; intensity < 6; intensity++) {
            GameCanvas.drawBurst(Image.createImage(100, 100).getGraphics(), 0, 0, 50, 50, intensity, 0, 100);
        }
    }

    @Test
    public void randomBelowNonPositiveIsZero() {
        assertEquals(0, GameMidlet.randomBelow(0));
        assertEquals(0, GameMidlet.randomBelow(-5));
    }

    @Test
    public void randomBelowStaysInRange() {
        // A thousand draws must stay within 0 to 2 and hit each of the three values at least once.
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 1000; i++) {
            int r = GameMidlet.randomBelow(3);
            assertTrue(r >= 0 && r < 3);
            seen[r] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }
}
