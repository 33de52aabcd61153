import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet, and the engine the canvas calls: sprites, texts and fonts, random numbers, sound,
 * the record store and the menu screens drawn over the canvas. All state is static.
 * Data: /sprites.txt (line i is sprite i: width height category), /img/i.png (sprite i's frames in
 * a grid, frame = column + 16 * row), /texts.txt (one "id=text" a line, id = bank << 16 | index).
 */
public class GameMidlet extends MIDlet {
    static GameMidlet midlet;
    static GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            midlet = this;
            GameCanvas.fonts = new Font[] {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)};
            GameCanvas.fontInfo = new int[3];
            for (int i = 0; i < 3; i++) {
                GameCanvas.fontInfo[i] = fontHeight(i) + 1 << 16;
            }
            // 7 and 8: loading text and its outline, 11: pause text, 16 to 23: splash backgrounds.
            GameCanvas.palette = new int[] {0, 0, 0, 0, 0, 0, 0, 0xFFFFFF, 0, 0, 0, 0xFFFF00, 0, 0, 0, 0,
                    0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
            canvas = new GameCanvas(this);
            GameCanvas.setScreen(1);
            canvas.gameThread = new Thread(canvas);
            canvas.gameThread.start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        GameCanvas.enterPause();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
        notifyDestroyed();
    }

    // ---- sprites: spriteData holds 10 shorts a sprite, [4] width, [5] height, [8] category, [9] load flag.
    // Categories: 1 menus, 2 HUD, 3 play, 4 result and story pictures, 5 portraits, 6 dialog panel.

    static short[] spriteData = new short[1030];
    /** The sprite table again, as the object table whose load flags enterStage sets. */
    static short[] objectData;
    /** Sprite images; a sprite whose flag is clear has none. */
    static Image[] objects;

    /** Reads the sprite table and counts the more-games previews. */
    static void initialize() {
        try {
            InputStream in = midlet.getClass().getResourceAsStream("/sprites.txt");
            int k = 0;
            int value = -1;
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c >= '0' && c <= '9') {
                    value = (value < 0 ? 0 : value * 10) + c - '0';
                } else if (value >= 0) {
                    spriteData[k / 3 * 10 + (k % 3 == 2 ? 8 : 4 + k % 3)] = (short) value;
                    k++;
                    value = -1;
                }
            }
            in.close();
        } catch (IOException e) {
        }
        while (midlet.getClass().getResourceAsStream("/mg/game" + (gameCount + 1) + ".png") != null) {
            gameCount++;
        }
    }

    static void loadObjects() {
        objects = new Image[spriteData.length / 10];
        objectData = spriteData;
    }

    /** Loads the images of flagged sprites and frees the others. */
    static void updateObjects() {
        for (int i = 0; i < objects.length; i++) {
            if (objectData[i * 10 + 9] == 0) {
                objects[i] = null;
            } else if (objects[i] == null) {
                try {
                    objects[i] = Image.createImage("/img/" + i + ".png");
                } catch (IOException e) {
                }
            }
        }
    }

    /** Draws one frame of a sprite with its top-left corner at x, y, inside the current clip. */
    static void drawSprite(Graphics g, int x, int y, int id, int frame) {
        int w = spriteData[id * 10 + 4];
        int h = spriteData[id * 10 + 5];
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(objects[id], x - (frame & 15) * w, y - (frame >> 4) * h, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    static int clipX, clipY, clipWidth, clipHeight;

    /** Sets the clip and keeps it as the one popClip goes back to. */
    static void resetClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    static void popClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // ---- texts and fonts

    static Hashtable texts = new Hashtable();
    static boolean textsLoaded;

    /** Only English texts are shipped, so the locale changes nothing. */
    static void setLocale(String locale) {
    }

    static void loadTexts() {
        try {
            InputStreamReader in = new InputStreamReader(midlet.getClass().getResourceAsStream("/texts.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c != '\n') {
                    line.append((char) c);
                } else {
                    String s = line.toString();
                    texts.put(Integer.valueOf(s.substring(0, s.indexOf('='))), s.substring(s.indexOf('=') + 1));
                    line.setLength(0);
                }
            }
            in.close();
        } catch (IOException e) {
        }
        textsLoaded = true;
    }

    /** Returns the literal "" for an absent text: the loading screen compares by reference. */
    static String getString(int id) {
        String s = (String) texts.get(new Integer(id));
        return s == null ? "" : s;
    }

    static int fontHeight(int font) {
        return GameCanvas.fonts[font].getHeight();
    }

    /** Splits a text at spaces into lines no wider than width (a longer word keeps its own line). */
    static String[] wrapText(String s, Font font, int width, int unused) {
        Vector lines = new Vector();
        String line = "";
        for (int start = 0; start <= s.length(); ) {
            int end = s.indexOf(' ', start);
            if (end < 0) {
                end = s.length();
            }
            String word = s.substring(start, end);
            if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = line.length() > 0 ? line + " " + word : word;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** 0: background, 1: text, 2: focused menu item. */
    static int[] colors = {0x000000, 0xFFFFFF, 0xFFFF00};

    /** Colour levels are used as given. */
    static int shade(int level) {
        return level;
    }

    /**
     * anchor: 1 x is the centre, 2 x is the right edge, 16 y is the middle, 32 y is the bottom.
     * style 8 outlines the text in color2, any other non-zero style shadows it. Font 99 draws the
     * digits with sprite `style`.
     */
    static void drawText(Graphics g, int x, int y, String s, int font, int anchor, int style, int color1, int color2) {
        if (font == 99) {
            for (int i = 0; i < s.length(); i++) {
                drawSprite(g, x + i * spriteData[style * 10 + 4], y, style, s.charAt(i) - '0');
            }
            return;
        }
        g.setFont(GameCanvas.fonts[font]);
        if ((anchor & 16) != 0) {
            y -= fontHeight(font) / 2;
        }
        int a = ((anchor & 1) != 0 ? Graphics.HCENTER : (anchor & 2) != 0 ? Graphics.RIGHT : Graphics.LEFT)
                | ((anchor & 32) != 0 ? Graphics.BOTTOM : Graphics.TOP);
        if (style != 0) {
            g.setColor(color2);
            g.drawString(s, x + 1, y + 1, a);
            if (style == 8) {
                g.drawString(s, x - 1, y - 1, a);
                g.drawString(s, x + 1, y - 1, a);
                g.drawString(s, x - 1, y + 1, a);
            }
        }
        g.setColor(color1);
        g.drawString(s, x, y, a);
    }

    static void drawLines(Graphics g, int x, int y, String[] lines, int font, int anchor, int style, int color1, int color2) {
        for (int i = 0; i < lines.length; i++) {
            drawText(g, x, y + i * fontHeight(font), lines[i], font, anchor, style, color1, color2);
        }
    }

    // ---- random numbers

    static Random rng = new Random();

    /** 0 to n - 1, and 0 when n is not positive. */
    static int randomBelow(int n) {
        return n <= 0 ? 0 : rng.nextInt(n);
    }

    static int randomInRange(int low, int high) {
        return low + randomBelow(high - low);
    }

    // ---- record store: record 1 of the store named after the number

    static ByteArrayOutputStream recordBuffer;
    static DataOutputStream recordOutput;
    static ByteArrayInputStream recordInputBytes;
    static DataInputStream recordInput;

    static void resetRecordBuffer() {
        recordBuffer = new ByteArrayOutputStream();
        recordOutput = new DataOutputStream(recordBuffer);
    }

    static void flushRecordBuffer(int store) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore("" + store, true);
        byte[] bytes = recordBuffer.toByteArray();
        if (rs.getNumRecords() == 0) {
            rs.addRecord(bytes, 0, bytes.length);
        } else {
            rs.setRecord(1, bytes, 0, bytes.length);
        }
        rs.closeRecordStore();
    }

    static boolean recordStoreExists(int store) {
        try {
            RecordStore.openRecordStore("" + store, false).closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    static void openRecordForReading(int store) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore("" + store, false);
        recordInputBytes = new ByteArrayInputStream(rs.getRecord(1));
        recordInput = new DataInputStream(recordInputBytes);
        rs.closeRecordStore();
    }

    // ---- sound and settings: track id plays /id.mid when that file exists and the music is on

    /** Bit 1: music (setting 3 is never switched on). */
    static int settings;
    static Player[] players = new Player[18];
    /** Per track: 1 requested, 2 paused by pauseTracks, 0 released. */
    static int[] playerStatus = new int[18];

    static boolean isSettingSet(int id) {
        return (settings & 1 << id) != 0;
    }

    static void requestTrack(int id) {
        InputStream in = isSettingSet(1) ? midlet.getClass().getResourceAsStream("/" + id + ".mid") : null;
        if (in == null) {
            return;
        }
        try {
            if (players[id] != null) {
                players[id].close();
            }
            players[id] = Manager.createPlayer(in, "audio/midi");
            players[id].start();
            playerStatus[id] = 1;
        } catch (Exception e) {
        }
    }

    static void releaseAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
            }
            players[i] = null;
            playerStatus[i] = 0;
        }
    }

    static void pauseTracks() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                try {
                    players[i].stop();
                } catch (MediaException e) {
                }
                playerStatus[i] = 2;
            }
        }
    }

    /** Resumes what pauseTracks paused. */
    static void resumeTracks() {
        for (int i = 0; i < players.length; i++) {
            if (playerStatus[i] == 2) {
                try {
                    players[i].start();
                } catch (MediaException e) {
                }
                playerStatus[i] = 1;
            }
        }
    }

    /** menusEnabled: the menus take the keys while a screen is open. */
    static void enableInput() {
        menusEnabled = true;
    }

    static void disableInput() {
        menusEnabled = false;
    }

    // ---- menu screens: 14 music question, 0 main menu, 13 in-game menu, 12 a more-games preview,
    // 19 the operator's page

    static boolean menusEnabled;
    static int currentScreen = -1;
    /** Bit 0: the game runs on under the menu, bit 1: the canvas screen is drawn under it. */
    static int menuFlags;
    /** Never set: an open menu is always drawn. */
    static boolean dialogHidden;
    static Vector history = new Vector();
    /** The focused item; on 12 and 19 the shown game. */
    static int focusIndex;
    /** Items on the screen; on 12 and 19 the number of games. */
    static int menuCount;
    /** Screen 19 holds one entry, reached past either end of the games. */
    static int extraItemCount = 1;
    static int leftSoftCommand = -1, rightSoftCommand = -1, selectCommand = -1;
    /** Per screen, 4 ints an item: text id, command (-1 none), number after the text (-1 none), second text id. */
    static int[][] layouts = new int[20][];
    /** The command of the entry that enterStage(9) fills with the selected game's texts. */
    static int linkCommand = 14;
    static int selectedGame, gameCount;
    static Image operatorLogo, gamePreview;

    static {
        layouts[12] = new int[] {0, 14, -1, 0};
        layouts[19] = new int[] {167, 14, -1, 0};
    }

    /** Opens a menu screen; the one it covers goes on the history, except 12 and 19, which replace each other. */
    static void enterScreen(int id) {
        if (currentScreen != -1 && currentScreen != 12 && currentScreen != 19) {
            history.addElement(new Integer(currentScreen));
        }
        currentScreen = id;
        refreshLayout();
        focusIndex = id == 12 ? selectedGame : 0;
        menuCount = id == 12 || id == 19 ? gameCount : layouts[id].length / 4;
        menuFlags = id == 13 ? 2 : 0;
        updateSoftKeys();
    }

    private static void closeMenu() {
        history.removeAllElements();
        currentScreen = -1;
        levelsShown = recordsShown = false;
    }

    /** The main menu shows the level list under Select level, and the records under Records, once chosen. */
    static boolean levelsShown, recordsShown;

    /** Builds the items that depend on the game state. */
    static void refreshLayout() {
        int musicText = isSettingSet(1) ? 156 : 157;
        int musicCommand = isSettingSet(1) ? 11 : 267;
        // commands (see handleCommand): 12 and 16 show or hide the levels and the records, 2309 more games, 772 exit
        Vector items = new Vector();
        addItem(items, 150, 6, -1);
        // Continue only with a saved level that the table holds
        if (GameCanvas.continueLevel > 0 && GameCanvas.continueLevel <= 30) {
            addItem(items, 151, 7, -1);
        }
        addItem(items, 152, 12, -1);
        for (int i = 1; levelsShown && i <= Math.max(1, GameCanvas.unlockedLevel); i++) {
            addItem(items, 49, 8 | i << 8, i);
        }
        addItem(items, 153, 9, -1);
        addItem(items, 154, 10, -1);
        addItem(items, 155, 16, -1);
        if (recordsShown) {
            addItem(items, 164, -1, GameCanvas.bestCampaignScore);
            addItem(items, 165, -1, GameCanvas.bestScore);
            addItem(items, 166, -1, GameCanvas.bestWave);
        }
        addItem(items, musicText, musicCommand, -1);
        addItem(items, 158, 2309, -1);
        addItem(items, 159, 772, -1);
        layouts[0] = new int[items.size()];
        for (int i = 0; i < layouts[0].length; i++) {
            layouts[0][i] = ((Integer) items.elementAt(i)).intValue();
        }
        menuCount = currentScreen == 0 ? layouts[0].length / 4 : menuCount;
        layouts[13] = new int[] {160, 13, -1, 0, musicText, musicCommand, -1, 0, 161, 15, -1, 0};
        layouts[14] = new int[] {162, 267, -1, 0, 163, 11, -1, 0};
    }

    private static void addItem(Vector items, int text, int command, int number) {
        items.addElement(new Integer(text));
        items.addElement(new Integer(command));
        items.addElement(new Integer(number));
        items.addElement(new Integer(0));
    }

    /** The slot of the entry with this command on screen 12. */
    static int lookupSlot(int command) {
        int slot = layouts[12].length / 4 - 1;
        while (slot > 0 && layouts[12][slot * 4 + 1] != command) {
            slot--;
        }
        return slot;
    }

    /** The music question answers with the soft keys; on 12 and 19 the left soft key opens the game. */
    static void updateSoftKeys() {
        leftSoftCommand = currentScreen == 14 ? 267 : currentScreen == 12 || currentScreen == 19 ? 14 : -1;
        rightSoftCommand = currentScreen == 14 ? 11 : -1;
    }

    static void moveUp() {
        moveFocus(menuCount - 1);
    }

    static void moveDown() {
        moveFocus(1);
    }

    /** Steps the focus over the items that show a value only. */
    private static void moveFocus(int step) {
        if (currentScreen != 12 && currentScreen != 19) {
            do {
                focusIndex = (focusIndex + step) % menuCount;
            } while (layouts[currentScreen][focusIndex * 4 + 1] < 0);
        }
    }

    static void activateItem() {
        int command = layouts[currentScreen][focusIndex * 4 + 1];
        if (command >= 0) {
            handleCommand(command, 0);
        }
    }

    /** Goes back one screen; back on the in-game menu resumes the game, on the main menu it hides the levels and records. */
    static void popHistory() {
        if (history.isEmpty()) {
            if (currentScreen == 13) {
                closeMenu();
            }
            int command = layouts[0][focusIndex * 4 + 1];
            levelsShown = recordsShown = false;
            refreshLayout();
            focusIndex = Math.min(focusIndex, menuCount - 1);
            // the rows above the focused item are gone: find it again by its command
            for (int i = 0; i < menuCount; i++) {
                if (layouts[0][i * 4 + 1] == command) {
                    focusIndex = i;
                }
            }
            return;
        }
        currentScreen = -1;
        int id = ((Integer) history.lastElement()).intValue();
        history.removeElementAt(history.size() - 1);
        enterScreen(id);
    }

    /**
     * Low byte the opcode, high byte its operand. 3: open screen; 4: close the menu and set the
     * canvas screen (772 exits); 5: run loading task 9 (the more-games preview, which then sends
     * 3075); 6 new game, 7 continue, 8 level (operand), 9 endless, 10 tutorial; 11: music off (11)
     * or on (267); 12 and 16: show or hide the levels and the records on the main menu; 13: resume;
     * 14: open the shown game's link; 15: quit to the main menu.
     */
    static void handleCommand(int command, int unused) {
        int op = command & 255;
        int operand = command >> 8;
        switch (op) {
        case 3:
            enterScreen(operand);
            break;
        case 4:
            closeMenu();
            GameCanvas.setScreen(operand);
            break;
        case 5:
            if (currentScreen == 0) {
                history.addElement(new Integer(0));
                focusIndex = 0;
            }
            selectedGame = focusIndex;
            currentScreen = -1;
            new ProgressTask(canvas, operand, 0);
            break;
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
            int level = op == 7 ? GameCanvas.continueLevel : op == 8 ? operand : 1;
            GameCanvas.currentLevelNumber = level;
            GameCanvas.levelStartScore = op == 7 ? GameCanvas.continueScore : 0;
            GameCanvas.currentDifficulty = GameCanvas.levelDifficulty[level - 1];
            GameCanvas.endlessMode = op == 9;
            GameCanvas.tutorialMode = op == 10;
            GameCanvas.continueAfterTutorial = op == 6;
            GameCanvas.storyScene = 102;
            closeMenu();
            GameCanvas.setScreen(op == 6 ? 112 : 80);
            break;
        case 12:
        case 16:
            levelsShown ^= op == 12;
            recordsShown ^= op == 16;
            refreshLayout();
            break;
        case 11:
            settings = operand << 1;
            releaseAll();
            requestTrack(currentScreen == 13 ? 6 : 1);
            if (currentScreen == 14) {
                closeMenu();
                enterScreen(0);
            } else {
                refreshLayout();
            }
            break;
        case 13:
            closeMenu();
            break;
        case 14:
            try {
                midlet.platformRequest(getString(currentScreen == 19 ? 32000 : 32001 + 3 * selectedGame));
            } catch (Exception e) {
            }
            break;
        case 15:
            releaseAll();
            requestTrack(1);
            closeMenu();
            enterScreen(0);
            GameCanvas.setScreen(4);
            break;
        }
    }

    /** Draws menu screen id: full screen over the scenery, or over the game for 13. */
    static void drawDialog(Graphics g, int id) {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        int lineHeight = fontHeight(1) + 4;
        if ((menuFlags & 2) == 0) {
            g.setColor(colors[0]);
            g.fillRect(0, 0, w, h);
            GameCanvas.drawScenery(g);
        }
        int[] items = layouts[id];
        if (id == 12 || id == 19) {
            if (operatorLogo != null) {
                g.drawImage(operatorLogo, w / 2, lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
            if (id == 12 && gamePreview != null) {
                g.drawImage(gamePreview, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            drawText(g, w / 2, h - 4 * lineHeight, "< " + getString(items[0]) + " >", 1, 1, 8, colors[2], 0);
            drawText(g, w / 2, h - 3 * lineHeight, getString(items[3]), 0, 1, 8, colors[1], 0);
        } else {
            int rows = Math.min(items.length / 4, h / lineHeight - 5);
            int first = Math.max(0, focusIndex - rows + 1);
            int y = (h - rows * lineHeight) / 2;
            drawText(g, w / 2, y - 2 * lineHeight, getString(200 + id), 1, 1, 8, colors[1], 0);
            for (int i = first; i < first + rows; i++, y += lineHeight) {
                String s = getString(items[i * 4]) + (items[i * 4 + 2] < 0 ? "" : " " + items[i * 4 + 2]);
                drawText(g, w / 2, y, s, 1, 1, 8, i == focusIndex && items[i * 4 + 1] >= 0 ? colors[2] : colors[1], 0);
            }
        }
        drawSprite(g, 2, h - spriteData[55] - 2, 5, 0);
        if (id == 13 || id == 14 || !history.isEmpty() || levelsShown || recordsShown) {
            drawSprite(g, w - spriteData[54] - 2, h - spriteData[55] - 2, 5, 1);
        }
    }
}
