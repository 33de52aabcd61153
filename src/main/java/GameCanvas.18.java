import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static boolean paused = false;
    static long lastFrameTime;
    Thread gameThread = null;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static Font[] fonts;
    static int[] levelIds;
    static long idleTime = 0L;
    static int frameCounter = 0;
    static ProgressTask screen;
    static int lastKey = -1;
    static byte[] keyStates = new byte[22];
    public static short appFlags;
    public static short G_CAN_LADDER;
    public static short G_SMOKE_EFFECT;
    public static short M_STATE_STAND;
    public static int frameDeadline;
    public static byte lastDirection;
    public static int currentLevel2;
    public static boolean checkpointReached;
    public static boolean bossMode;
    public static short[] laneHeights;
    public static int lastSelection;

    /**
     * Stage 1 loads texts, objects and level state; stages 2 to 4 reset object flags, and stage 9
     * prepares the game selection; any other value only runs the refresh steps at the end.
     */
    public void enterStage(int stage) {
        paused = false;
        Runtime.getRuntime();
        if (stage == 1) {
            Resources.initialize();
            String property = System.getProperty("microedition.locale");
            // With no locale property, setLocale receives null; otherwise the locale is
            // upper-cased first.
            if (property != null) {
                property = property.toUpperCase();
            }
            Resources.setLocale(property);
            Resources.loadTexts();
        }
        // Object records are 10 entries wide: entry 8 holds the category, entry 9 its flag.
        switch (stage) {
            case 1:
                {
                    idleTime = System.currentTimeMillis();
                    Resources.loadObjects();
                    int length = Resources.objects.length;
                    // Unlike later stages, stage 1 does not clear flags, so it only adds
                    // categories 1 and 2 to whatever loadObjects left.
                    while (--length >= 0) {
                        if (Resources.objectData[length * 10 + 8] == 1) {
                            Resources.objectData[length * 10 + 9] = 1;
                        }
                    }
                    int length1 = Resources.objects.length;
                    while (--length1 >= 0) {
                        if (Resources.objectData[length1 * 10 + 8] == 2) {
                            Resources.objectData[length1 * 10 + 9] = 1;
                        }
                    }
                    laneHeights = new short[31];
                    resetLevelState();
                    resetControls();
                    startLevel();
                    // Yielding after updating the progress value gives other threads a chance to
                    // run and read it.
                    ProgressTask.progress = 25;
                    Thread.yield();
                    break;
                }
            case 2:
                {
                    // Flags are cleared first so categories enabled by an earlier stage do not
                    // stay on.
                    int length = Resources.objects.length;
                    while (--length >= 0) {
                        Resources.objectData[length * 10 + 9] = 0;
                    }
                    lastSelection = -1;
                    if (!bossMode && !checkpointReached) {
                        // The text id depends on the level and is only chosen outside boss mode
                        // and before a checkpoint; level 1 gives 65564.
                        lastSelection = 65564 + currentLevel2 - 1;
                    }
                    if (lastSelection > -1) {
                        int height = fonts[1].getHeight();
                        String[] lines = Resources.wrapText(Resources.getText(lastSelection), fonts[1], GameCanvas.screenWidth - 2, 0);
                        // The area starts a third of the way down the space above mid-screen:
                        // screenHeight 320 and height 16 give (160 - 16) / 3 + 16 = 64, and its
                        // height grows by one font line per wrapped line.
                        setTextArea(5, 0, ((screenHeight >> 1) - height) / 3 + height, GameCanvas.screenWidth, height * lines.length, 36);
                    }
                    int length1 = Resources.objects.length;
                    while (--length1 >= 0) {
                        if (Resources.objectData[length1 * 10 + 8] == 2) {
                            Resources.objectData[length1 * 10 + 9] = 1;
                        }
                    }
                    int length2 = Resources.objects.length;
                    while (--length2 >= 0) {
                        if (Resources.objectData[length2 * 10 + 8] == 1) {
                            Resources.objectData[length2 * 10 + 9] = 1;
                        }
                    }
                    // Stage 2 enables categories 1, 2, 3, 5 and 6, while stages 3 and 4 enable 4
                    // in place of 3.
                    int length3 = Resources.objects.length;
                    while (--length3 >= 0) {
                        if (Resources.objectData[length3 * 10 + 8] == 6) {
                            Resources.objectData[length3 * 10 + 9] = 1;
                        }
                    }
                    int length4 = Resources.objects.length;
                    while (--length4 >= 0) {
                        if (Resources.objectData[length4 * 10 + 8] == 5) {
                            Resources.objectData[length4 * 10 + 9] = 1;
                        }
                    }
                    int length5 = Resources.objects.length;
                    while (--length5 >= 0) {
                        if (Resources.objectData[length5 * 10 + 8] == 3) {
                            Resources.objectData[length5 * 10 + 9] = 1;
                        }
                    }
                    screen.state = 20996;
                    lastDirection = 32;
                    break;
                }
            case 3:
                {
                    int length = Resources.objects.length;
                    while (--length >= 0) {
                        Resources.objectData[length * 10 + 9] = 0;
                    }
                    int length1 = Resources.objects.length;
                    while (--length1 >= 0) {
                        if (Resources.objectData[length1 * 10 + 8] == 2) {
                            Resources.objectData[length1 * 10 + 9] = 1;
                        }
                    }
                    int length2 = Resources.objects.length;
                    while (--length2 >= 0) {
                        if (Resources.objectData[length2 * 10 + 8] == 1) {
                            Resources.objectData[length2 * 10 + 9] = 1;
                        }
                    }
                    int length3 = Resources.objects.length;
                    while (--length3 >= 0) {
                        if (Resources.objectData[length3 * 10 + 8] == 6) {
                            Resources.objectData[length3 * 10 + 9] = 1;
                        }
                    }
                    int length4 = Resources.objects.length;
                    while (--length4 >= 0) {
                        if (Resources.objectData[length4 * 10 + 8] == 5) {
                            Resources.objectData[length4 * 10 + 9] = 1;
                        }
                    }
                    int length5 = Resources.objects.length;
                    while (--length5 >= 0) {
                        if (Resources.objectData[length5 * 10 + 8] == 4) {
                            Resources.objectData[length5 * 10 + 9] = 1;
                        }
                    }
                    lastSelection = -1;
                    screen.state = 25092;
                    lastDirection = 48;
                    break;
                }
            case 4:
                {
                    int length = Resources.objects.length;
                    while (--length >= 0) {
                        Resources.objectData[length * 10 + 9] = 0;
                    }
                    int length1 = Resources.objects.length;
                    while (--length1 >= 0) {
                        if (Resources.objectData[length1 * 10 + 8] == 2) {
                            Resources.objectData[length1 * 10 + 9] = 1;
                        }
                    }
                    int length2 = Resources.objects.length;
                    while (--length2 >= 0) {
                        if (Resources.objectData[length2 * 10 + 8] == 1) {
                            Resources.objectData[length2 * 10 + 9] = 1;
                        }
                    }
                    int length3 = Resources.objects.length;
                    while (--length3 >= 0) {
                        if (Resources.objectData[length3 * 10 + 8] == 6) {
                            Resources.objectData[length3 * 10 + 9] = 1;
                        }
                    }
                    int length4 = Resources.objects.length;
                    while (--length4 >= 0) {
                        if (Resources.objectData[length4 * 10 + 8] == 5) {
                            Resources.objectData[length4 * 10 + 9] = 1;
                        }
                    }
                    int length5 = Resources.objects.length;
                    while (--length5 >= 0) {
                        if (Resources.objectData[length5 * 10 + 8] == 4) {
                            Resources.objectData[length5 * 10 + 9] = 1;
                        }
                    }
                    // Index 379 is 37 * 10 + 9, the flag entry of object 37, so this needs at
                    // least 38 objects and is set on top of the category passes.
                    Resources.objectData[379] = 1;
                    lastSelection = -1;
                    screen.state = 29188;
                    lastDirection = 64;
                    break;
                }
            case 9:
                {
                    ProgressTask.progress = 25;
                    Thread.yield();
                    // Layout row 12 holds four entries per slot, so slot n uses indices 4n to 4n +
                    // 3.
                    int slot = Resources.lookupSlot(Resources.menuId);
                    // The logo loads only while it is null, and a failed load leaves it null, so
                    // the next entry tries again.
                    if (Resources.operatorLogo == null) {
                        try {
                            Resources.operatorLogo = Image.createImage("/mg/operator.png");
                        } catch (Exception e) {}
                    }
                    // wrap the selected game index around the available games
                    if (Resources.selectedGame > Resources.gameCount - 1) {
                        Resources.selectedGame = 0;
                    }
                    if (Resources.selectedGame < 0) {
                        Resources.selectedGame = Resources.gameCount - 1;
                    }
                    // Each game owns three consecutive ids from 32001: selectedGame 2 gives base
                    // 32007, entry 0 gets 32009 and entry 3 gets 32008.
                    int imageBase = 32001 + Resources.selectedGame * 3;
                    Resources.layouts[12][(slot << 2) + 0] = (short) (imageBase + 2);
                    Resources.layouts[12][(slot << 2) + 3] = (short) (imageBase + 1);
                    try {
                        // File names count from 1, so selectedGame 0 loads /mg/game1.png.
                        String fileName = new StringBuffer().append("game").append(String.valueOf(Resources.selectedGame + 1)).append(".png")
                                .toString();
                        Resources.gamePreview = Image.createImage(new StringBuffer().append("/mg/").append(fileName).toString());
                    } catch (Exception e) {
                        // A failed load sets the preview to null instead of keeping the previous
                        // game's image.
                        Resources.gamePreview = null;
                    }
                    ProgressTask.progress = 100;
                    Thread.yield();
                    lastKey = 4;
                    screen.state = 3075;
                    break;
                }
            default:
                break;
        }
        frameDeadline = Integer.MAX_VALUE;
        // The layout, objects and screen are refreshed after every stage value, including ones
        // with no case.
        Resources.refreshLayout();
        Resources.updateObjects();
        refreshScreen();
    }
}
