import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.rms.RecordStore;

/** Starts GameMidlet once per JVM in MicroEmulator and drives it with the canvas's own keys. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    /** Canvas screen ids seen until the music question, and the menu that answering it opened. */
    static final List<Integer> startScreens = new ArrayList<Integer>();
    static boolean questionShown;
    static int menuAfterQuestion = -2;
    private static boolean started;

    interface Cond {
        boolean ok();
    }

    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMidlet"});
        long end = System.currentTimeMillis() + 30000;
        while (!(GameMidlet.menusEnabled && GameMidlet.currentScreen == 14) && System.currentTimeMillis() < end) {
            if (startScreens.isEmpty() || startScreens.get(startScreens.size() - 1) != GameCanvas.screenId) {
                startScreens.add(GameCanvas.screenId);
            }
            sleep(1);
        }
        if (startScreens.get(startScreens.size() - 1) != GameCanvas.screenId) {
            startScreens.add(GameCanvas.screenId);
        }
        questionShown = menu(14);
        press(RSOFT);
        menuAfterQuestion = GameMidlet.currentScreen;
    }

    static void waitFor(String what, long ms, Cond c) {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screen " + GameCanvas.screenId + ", menu " + GameMidlet.currentScreen + ")");
            }
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the game loop has finished n more frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            final long t = GameCanvas.lastFrameTime;
            waitFor("a frame", 5000, () -> GameCanvas.lastFrameTime != t);
        }
    }

    /** Presses between two frames' key handling, as a key event would come in while the loop sleeps. */
    static void hold(int key, int n) {
        waitFor("a pause between frames", 5000, () -> {
            long d = System.currentTimeMillis() - GameCanvas.lastFrameTime;
            return d >= 20 && d <= 80;
        });
        GameMidlet.canvas.keyPressed(key);
        frames(n);
        GameMidlet.canvas.keyReleased(key);
        frames(1);
    }

    static void press(int key) {
        hold(key, 2);
    }

    static boolean menu(int id) {
        return GameMidlet.menusEnabled && GameMidlet.currentScreen == id;
    }

    /** Moves the focus of the open menu down to the item with this command and selects it with FIRE. */
    static void choose(int command) {
        focus(command);
        press(FIRE);
    }

    static void focus(int command) {
        for (int i = 0; i <= GameMidlet.menuCount && command(GameMidlet.focusIndex) != command; i++) {
            press(DOWN);
        }
        if (command(GameMidlet.focusIndex) != command) {
            fail("no item with command " + command + " on menu " + GameMidlet.currentScreen);
        }
    }

    static int command(int item) {
        return GameMidlet.layouts[GameMidlet.currentScreen][item * 4 + 1];
    }

    /** Gets back to the main menu through the game's keys: resume, right soft, the in-game menu's Main menu. */
    static void toMainMenu() {
        start();
        long end = System.currentTimeMillis() + 30000;
        while (!(menu(0) && !GameMidlet.levelsShown && !GameMidlet.recordsShown && !GameCanvas.paused)) {
            if (System.currentTimeMillis() > end) {
                fail("main menu not reached (screen " + GameCanvas.screenId + ", menu " + GameMidlet.currentScreen + ")");
            }
            int s = GameCanvas.screenId;
            if (GameCanvas.paused) {
                press('0');
            } else if (menu(13)) {
                choose(15);
            } else if (menu(0) || menu(12) || menu(19) || menu(14)) {
                press(RSOFT);
            } else if (s == 81 || s == 84 || s == 97 || s == 113) {
                press(RSOFT);
            } else {
                frames(1);
            }
        }
    }

    /** Types a pause-screen code: its hex digits, '*' for 0. */
    static void typeCode(long code) {
        for (char c : Long.toHexString(code).toCharArray()) {
            press(c == '0' ? '*' : c);
        }
    }

    /** Main menu, Select level, the row of this level; returns when the level's screen 81 is up. */
    static void startLevel(final int level) {
        toMainMenu();
        choose(12);
        choose(8 | level << 8);
        waitFor("level " + level, 20000, () -> GameCanvas.screenId == 81 && GameCanvas.currentLevelNumber == level);
    }

    /** Record 1 of store "3", the save. */
    static DataInputStream saved() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("3", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("3");
        } catch (Exception e) {
        }
    }

    static int savedLevel() throws Exception {
        DataInputStream in = saved();
        in.readShort();
        return in.readShort();
    }

    /** Plays the level's intro scene to its end with FIRE and waits for play on screen 81. */
    static void skipScene() {
        waitFor("play screen", 20000, () -> GameCanvas.screenId == 81);
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.sceneActive && System.currentTimeMillis() < end) {
            press(FIRE);
        }
        waitFor("the scene's end", 5000, () -> !GameCanvas.sceneActive);
    }

    /** Stops the game loop, runs r, and starts the loop again as startApp does. */
    static void withLoopStopped(Runnable r) throws InterruptedException {
        GameCanvas c = GameMidlet.canvas;
        c.running = false;
        c.gameThread.join();
        try {
            r.run();
        } finally {
            c.running = true;
            c.gameThread = new Thread(c);
            c.gameThread.start();
        }
    }
}
