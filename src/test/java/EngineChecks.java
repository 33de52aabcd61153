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
        byte[] row = rawTable()[4];
        GameCanvas.loadLevel((byte) 5);
        assertEquals(row[0], GameCanvas.growthRate);
        assertEquals(row[28], GameCanvas.mapWidth);
        assertEquals(row[29], GameCanvas.mapHeight);
        assertEquals(row[36], GameCanvas.introFlag);
        assertEquals(row[37], GameCanvas.altWeaponA);
        assertEquals(row[54], GameCanvas.levelOffset);
    }

    @Test
    public void saveRecordRoundTrip() throws Exception {
        GameCanvas.cheatLevel = 7;
        GameCanvas.checkpointX = 5;
        GameCanvas.checkpointDepth = 123456;
        GameCanvas.bestScore = 777777;
        GameCanvas.bestLevel = 9;
        GameCanvas.bestDepth = 888888;
        for (int i = 0; i < 30; i++) {
            GameCanvas.laneHeights[i] = (short) (100 + i);
        }
        GameCanvas.saveGame();
        RecordStore rs = RecordStore.openRecordStore("3", false);
        assertEquals(138, rs.getRecordSize(1));
        rs.closeRecordStore();
        GameCanvas.cheatLevel = GameCanvas.checkpointX = GameCanvas.checkpointDepth = 0;
        GameCanvas.bestScore = GameCanvas.bestLevel = GameCanvas.bestDepth = 0;
        GameCanvas.laneHeights = new short[31];
        GameCanvas.loadGame();
        assertEquals(7, GameCanvas.cheatLevel);
        assertEquals(5, GameCanvas.checkpointX);
        assertEquals(123456, GameCanvas.checkpointDepth);
        assertEquals(777777, GameCanvas.bestScore);
        assertEquals(9, GameCanvas.bestLevel);
        assertEquals(888888, GameCanvas.bestDepth);
        assertEquals(129, GameCanvas.laneHeights[29]);
        assertEquals(100, GameCanvas.laneHeights[0]);
    }

    @Test
    public void loadGameWithoutRecordUsesDefaults() throws Exception {
        Game.deleteSave();
        GameCanvas.checkpointX = 4;
        GameCanvas.bestLevel = 0;
        GameCanvas.laneHeights[3] = 0;
        GameCanvas.loadGame();
        assertEquals(0, GameCanvas.checkpointX);
        assertEquals(0, GameCanvas.cheatLevel);
        assertEquals(1, GameCanvas.bestLevel);
        assertEquals(250, GameCanvas.laneHeights[3]);
    }

    @Test
    public void keyTablePressOnlyAndHeldModes() throws Exception {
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
            GameMidlet.handleCommand(19 << 8 | 3, 0);
            assertEquals(19, GameMidlet.currentScreen);
            GameMidlet.popHistory();
            assertEquals(0, GameMidlet.currentScreen);
            GameMidlet.handleCommand(2 << 8 | 8, 0);
            assertEquals(2, GameCanvas.currentLevel2);
            assertEquals(-1, GameMidlet.currentScreen);
            assertEquals(9, GameCanvas.lastKey);
        });
    }

    @Test
    public void anOlderFloatingTextRisesALineAboveTheNewOne() throws Exception {
        Game.withLoopStopped(() -> {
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
        String[] lines = GameMidlet.wrapText("aa bb cc dd ee", f, f.stringWidth("aa bb cc"), 0);
        assertArrayEquals(new String[] {"aa bb cc", "dd ee"}, lines);
    }

    @Test
    public void wrapTextGivesALongWordItsOwnLine() {
        Font f = GameCanvas.fonts[0];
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
        assertTrue(b[0] >= 50 && b[0] < 50 + w / 4 && b[1] >= 30 && b[3] < 30 + h);
        b = box(2);
        assertTrue(b[2] < 50 && b[2] >= 50 - w / 4);
        b = box(1);
        assertTrue(Math.abs(b[0] + b[2] - 100) <= 2);
        b = box(32);
        assertTrue(b[3] < 30 && b[1] >= 30 - h);
        b = box(16);
        assertTrue(b[1] < 30 && b[3] > 30);
    }

    @Test
    public void randomBelowNonPositiveIsZero() {
        assertEquals(0, GameMidlet.randomBelow(0));
        assertEquals(0, GameMidlet.randomBelow(-5));
    }

    @Test
    public void randomBelowStaysInRange() {
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 1000; i++) {
            int r = GameMidlet.randomBelow(3);
            assertTrue(r >= 0 && r < 3);
            seen[r] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }
}
