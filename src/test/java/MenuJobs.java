/*
 * Checks the main menu of the running game through Game's key presses: the screens passed at
 * start-up, the records rows, the music toggle and the more-games browser with its links. Each
 * test begins at the main menu, reached by the @Before method, and checks what a key did by
 * reading the game's static fields. The start-up history comes from Game.start, which runs once
 * per JVM, so the first test only reads lists recorded then.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import javax.microedition.lcdui.Display;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MenuJobs {
    @Before
    public void mainMenu() {
        Game.toMainMenu();
    }

    @Test
    public void startGoesFromSplashThroughLoadingAndMusicQuestionToMainMenu() {
        // Only the part from the first screen 1 onward is compared, so screens recorded before the
        // splash do not count.
        int i = Game.startScreens.indexOf(1);
        assertTrue(Game.startScreens.toString(), i >= 0);
        assertEquals(Arrays.asList(1, 9, 2, 4), Game.startScreens.subList(i, Game.startScreens.size()));
        assertTrue(Game.questionShown);
        assertEquals(0, Game.menuAfterQuestion);
        assertSame(GameMidlet.canvas, Display.getDisplay(GameMidlet.midlet).getCurrent());
        assertEquals(30, GameCanvas.levelTable.length);
    }

    /**
     * Main-menu rows are groups of four ints in layouts[0], with the text id at offset 0, the
     * command at offset 1 and a number at offset 2. The first row whose text matches gives its
     * number: a row {164, c, 50, x} yields 50.
     */
    private static int number(int text) {
        int[] items = GameMidlet.layouts[0];
        for (int i = 0; i < items.length; i += 4) {
            if (items[i] == text) {
                return items[i + 2];
            }
        }
        throw new AssertionError("no row with text " + text);
    }

    @Test
    public void recordsShowTheBestValuesInTheMainMenu() {
        Game.choose(16);
        assertTrue(GameMidlet.recordsShown);
        assertEquals(GameCanvas.bestCampaignScore, number(164));
        assertEquals(GameCanvas.bestScore, number(165));
        assertEquals(GameCanvas.bestWave, number(166));
        // Setting 1 decides which of the two music commands the menu holds: 11 when it is set, 267
        // otherwise.
        int music = GameMidlet.isSettingSet(1) ? 11 : 267;
        Game.focus(music);
        Game.press(Game.RSOFT);
        assertFalse(GameMidlet.recordsShown);
        assertEquals("focus stays on the item under the rows", music, Game.command(GameMidlet.focusIndex));
    }

    @Test
    public void musicItemTogglesTheMusicSetting() {
        boolean on = GameMidlet.isSettingSet(1);
        // The second choose uses the other command, because the item changed with the setting, and
        // it leaves the setting as the test found it.
        Game.choose(on ? 11 : 267);
        assertEquals(!on, GameMidlet.isSettingSet(1));
        assertEquals(0, GameMidlet.currentScreen);
        Game.choose(on ? 267 : 11);
        assertEquals(on, GameMidlet.isSettingSet(1));
    }

    @Test
    public void moreGamesBrowsesPreviewsOpensTheirLinksAndGoesBack() {
        // the host gets each link through platformRequest: this passes it on and keeps it
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        final List<String> links = new ArrayList<String>();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        links.add((String) args[0]);
                    }
                    return method.invoke(host, args);
                }));
        Game.choose(2309);
        Game.waitFor("more games", 10000, () -> Game.menu(12));
        assertNotNull(GameMidlet.gamePreview);
        final int game = GameMidlet.selectedGame;
        // Menu 12's first entry is a text id that steps by three per game, so game 2 gives 32003 +
        // 6 = 32009.
        assertEquals(32003 + 3 * game, GameMidlet.layouts[12][0]);
        // This FIRE press, the one after RIGHT and the one on menu 19 each open a link, which the
        // proxy records.
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.waitFor("the next game", 10000, () -> Game.menu(12) && GameMidlet.selectedGame == game + 1);
        assertEquals(32003 + 3 * (game + 1), GameMidlet.layouts[12][0]);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT);
        Game.waitFor("the first game again", 10000, () -> Game.menu(12) && GameMidlet.selectedGame == game);
        // LEFT on the first game leaves menu 12 for menu 19 rather than wrapping round.
        Game.press(Game.LEFT);
        assertTrue("the operator's page past the first game", Game.menu(19));
        Game.press(Game.FIRE);
        Game.press(Game.RSOFT);
        assertTrue(Game.menu(0));
        MIDletBridge.setMicroEmulator(host);
        assertEquals("each entry hands the host its own link", 3, new HashSet<String>(links).size());
        assertFalse(links.contains(""));
    }
}
