import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose static fields hold the game's shared state. updateScreen() runs the
 * setup step for each screen id. Most fields are static, so every screen reads and writes the same
 * values.
 */
public final class GameCanvas
  extends Canvas
  implements Runnable
{
    boolean running = true;
    static boolean paused = false;
    static long lastFrameTime;
    Thread gameThread = null;
    static int screenWidth = 0;
    static int screenHeight = 0;
    /**
     * Layout and scoring values below are scaled as n * frameTick / scaleDivisor. With the
     * defaults 3 and 2 that is 1.5x, so 24 becomes 36.
     */
    static int[] palette;
    static Font[] fonts;
    static int[] levelIds;
    static long idleTime = 0;
    static Image backImage = null;
    static int frameCounter = 0;
    static boolean imageLoaded = false;
    static ProgressTask screen;
    /**
     * Holds the current screen id despite its name. It starts at -1, which matches no case in
     * updateScreen(), so nothing runs until setScreen() is called.
     */
    static int lastKey = -1;
    /**
     * Rows have different lengths (3, 4 or 17 entries), so code reading a row must check its
     * length rather than assume a fixed column count.
     */
    final static byte[][] layoutTable = {
        { 15, 15, 0, 7 },
        { 20, 15, 3, 13 },
        { 25, 15, 1, 9 },
        { 30, 15, 2, 11 },
        { 35, 15, 4, 10 },
        { 36, 15, 1, 9 },
        { 37, 15, 2, 11 },
        { 38, 15, 0, 7 },
        { 39, 15, 3, 13 },
        { 50, 0, 17 },
        { 45, 0, 18 },
        { 40, 0, 17 },
        { 51, 15, 0, 7 },
        { 52, 15, 3, 13 },
        { 55, 0, 0, 7 },
        { 56, 0, 3, 13 },
        { 57, 0, 1, 9 },
        { 58, 0, 2, 11 },
        { 65, 0, 4, 10 },
        { 85, 0, 17 },
        { 80, 0, 18 },
        { 90, 0, 5 },
        { 99, 0, 18, 17, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 4, 15, 16 }
    };

    /**
     * Static initializers run in textual order, so this must stay below layoutTable. It fixes
     * g_menuPlayerOverlay at one byte per layoutTable row.
     */
    static int layoutCount = layoutTable.length;
    static byte[] g_menuPlayerOverlay = new byte[layoutCount];
    static byte[] keyStates = new byte[22];
    static byte[] byteBufferC = new byte[22];
    short[] itemData = new short[100];
    short[] scrollState = new short[50];
    short[] itemIds = new short[10];
    String[] labelTexts = new String[1];
    public static short defaultSpeed = 6000;
    public static short timer = 6000;
    /**
     * Copies timer at class load, so it starts at 6000. Later changes to timer do not carry over.
     */
    public static short currentDelay = timer;
    public static short menuCursor;
    public static short playerY;
    public static short scrollY;
    public static short playerHeight;
    public static short scrollX;
    public static short cursorY;
    public static short focusY;
    public static short playerX;
    public static short playerY2;
    public static short prevX;
    public static short prevY;
    public static short pageIndex;
    public static short pageCount;
    public static short rowCount;
    public static short columnCount;
    public static short cellWidth;
    public static short cellHeight;
    public static short facingDir2;
    public static short animFrame2;
    public static short aimDir;
    public static boolean canScroll;
    public static short gearState;
    public static short hitY;
    public static int tileWidth;
    public static int tileHeight;
    public static short activeBallIndex;
    public static boolean attacking;
    public static short aimAngle;
    public static short shotPower;
    public static short anchorX;
    public static short anchorY;
    public static short aimStep;
    public static short bonusPoints;
    public static short chargeTicks;
    public static short comboTimer;
    public static short enemyCount3;
    public static short bonusAttack;
    public static short bonusTimer;
    public static short bonusDefense;
    public static short bonusSpeed;
    public static short bonusLuck;
    public static short bonusMagic;
    public static short shakeTimer;
    public static boolean gameOverFlag;
    public static short flashTimer;
    public static short ammoAmount;
    public static short reloadTimer;
    public static short bonusGold;
    public static short[][] offsetTable;
    public static short alertTimer;
    public static short mapOriginY = 4;
    public static short mapScale = 3;
    public static int alertDist;
    public static int distSq = 0;
    public static int endCount = 0;
    public static int boardCellCount;
    public static int nearDist;
    public static int activeUnits;
    public static int enemyCount;
    public static int minCellCount;
    public static byte[][] dialogFlags;
    public static short[][] itemTable;
    public static short itemCount;
    public static short levelSpeed;
    public static short densityWeight;
    public static short aggression;
    public static short distanceWeight;
    public static short costSmall;
    public static short anchorX2;
    public static short activeCount;
    public static short fontMetrics;
    public static short levelFireRate;
    public static short activeOffset;
    public static short idealRange;
    public static short armorPenalty;
    public static short baseTimer;
    public static short iconSize;
    public static short healAmount;
    public static short levelSpread;
    public static short effectTimer;
    public static short levelSpeedBoost;
    public static short armorPercent;
    public static short boxY;
    public static short boxWidth;
    public static short boxHeight;
    public static short hpLevel;
    public static short levelCritMultiplier;
    public static short levelDropRate;
    public static short friction;
    public static short footerX;
    public static short footerY;
    public static short footerWidth;
    public static short currentLevel;
    public static short buttonX;
    public static byte levelColorA;
    public static byte levelColorB;
    public static byte levelColorC;
    public static byte difficulty;
    public static byte levelColorE;
    public static byte inputMode;
    public static byte lastKey2;
    public static short levelOffset;
    public static int frameTotal;
    public static short charge;
    public static short chargeScale;
    public static short lives;
    public static short ammoTick;
    public static int currentScore;
    public static int currentDepth;
    public static int gold;
    public static int goldPending;
    public static short decayRate;
    public static int attackTimer;
    public static int cooldown;
    public static int attackAmount;
    public static int effectX;
    public static int effectY;
    public static short[][] enemyStats;
    public static short[][] drawQueue;
    public static short drawQueueSize;
    public static byte facingDir;
    public static byte levelFlagB;
    public static byte highWeight;
    public static short powerPct;
    public static short comboA;
    public static short comboB;
    public static short kills;
    public static short chaseX;
    public static short chaseY;
    public static short aimX;
    public static short aimY;
    public static int messageId;
    public static byte[][] roomRects;
    public static short baseCount;
    public static short currentCount;
    public static short lastCount;
    public static short sceneHeight;
    public static short exitX;
    public static short exitY;
    public static short bgId;
    public static byte introFlag;
    public static byte levelSpriteB;
    public static byte helpFlag;
    public static byte altWeaponA;
    public static byte altWeaponB;
    public static byte levelSpriteF;
    public static byte exitFlag;
    public static byte levelSpriteH;
    public static short bonus;
    public static byte weaponType;
    public static byte mode;
    public static byte currentWeaponAlt;
    public static short bossHealth;
    public static short bossPhase2;
    public static short[][] blockGrid;
    public static byte[] bitmapBytes;
    public static short alertLevel;
    public static boolean anyUnitHit;
    public static int effectId;
    public static int direction;
    public static boolean bossPresent;
    public static int menuWidth2;
    public static int menuX;
    public static int levelCount;
    public static int menuY;
    public static int remainingHeight;
    public static int menuOffset;
    public static int slotOffset;
    public static boolean autoFill;
    public static int[] colorPalette;
    public static boolean fireHeld;
    public static boolean menuVisible;
    public static short menuIndex;
    public static short menuColumns;
    public static int rotationStep;
    public static int angleDelta;
    public static int angleTotal;
    public static boolean bossSpawned;
    public static boolean fadeOut;
    public static boolean climbFlag;
    public static boolean bossFlag;
    public static short gravityX;
    public static short bossTimer;
    public static short comboKind;
    public static short comboCount;
    public static short accelX;
    public static short accelY;
    public static boolean comboBroken;
    public static boolean canAlert;
    public static short dashX;
    public static short dashY;
    public static short recoilX;
    public static short recoilY;
    public static short shakeOffset;
    public static String[] labels;
    public static short[][] messageTable;
    public static boolean actionLatched;
    public static short drainRate;
    public static short leftBound;
    public static short rightBound;
    public static short topBound;
    public static short bottomBound;
    public static short rowY;
    public static short marginUnit;
    public static short gapUnit;
    public static short infoX;
    public static short baseUnit;
    public static int infoIndex;
    public static int stageEndTick;
    public static boolean outOfTimeShown;
    public static short keyCode;
    public static short actionType;
    public static short menuWidth;
    public static short menuHeight;
    public static short aimX2;
    public static short aimY2;
    public static short cursorX;
    public static short cursorY2;
    public static short[][] highscoreTable;
    public static short eventTick;
    public static short eventInterval;
    public static int frameDeadline;
    public static byte lastDirection;
    public static long lastSampleTime;
    public static short blinkCount;
    public static int cheatLevel;
    public static int currentLevel2;
    public static int lifeBonus;
    public static int extraLifeStep;
    public static int bestScore;
    public static int bestDepth;
    public static int bestLevel;
    /**
     * Divisor in every frameTick scaling. Keep it non-zero; the multiply is done first so the
     * integer division loses as little as possible.
     */
    public static short scaleDivisor = 2;
    public static short frameTick = 3;
    public static boolean hasAltExit;
    public static short mapWidth;
    public static short mapHeight;
    public static byte[][][] tileData;
    public static byte[][] densityMap;
    public static byte[][] overlayMap;
    public static short[][] enemies;
    public static short enemyCount2;
    public static byte[][] colorTable;
    public static short[][] unitData;
    public static short[] sortedIds;
    public static short sortedCount;
    public static short[][] effectData;
    public static short effectCount2;
    public static boolean ballLost;
    public static short effectType;
    public static byte[][] levelTable;
    public static short bossPhase;
    public static short currentStage;
    public static boolean fadeFlag;
    public static boolean canAdvance;
    public static boolean entering;
    public static short fadeAlpha;
    public static short[] presetX;
    public static short[] presetY;
    public static short animFrame;
    public static short effectVolume;
    public static short frameTimer;
    public static short frameDelay;
    public static short[][] blockSizes;
    public static short effectCount;
    public static short[][][] pathTable;
    public static short[] pathLengths;
    public static byte[] digits;
    public static boolean checkpointReached;
    public static boolean tutorialFlag;
    public static short checkpointLevel;
    public static short hintY;
    public static short hintWidth;
    public static short expRequired;
    public static short comboTimer2;
    public static boolean bossMode;
    public static short dialogType;
    public static short maxLives;
    public static short roundTimer;
    public static boolean hasShield;
    public static boolean hasBoost;
    public static boolean ballReleased;
    public static boolean blockHit;
    public static boolean enemyHitAllowed;
    public static boolean bossHitAllowed;
    public static boolean blockHitAllowed;
    public static boolean collectedKey;
    public static boolean completed;
    public static boolean enemyPaused;
    public static short bonusCount;
    public static short bounceCount;
    public static short holdCounter;
    public static boolean endFlag;
    public static boolean hitFlag;
    public static short delayCounter;
    public static short bossX;
    public static short bossScrollX;
    public static short bossOffsetX;
    public static short bossSpeedX;
    public static short bossFrame;
    public static byte bossState;
    public static boolean isAltMode;
    public static boolean bonusFlag;
    public static short arrowAreaHeight;
    public static Object[] dialogSprites;
    public static int dialogWidth;
    public static int dialogX;
    public static int poolIndex;
    public static int poolFree;
    public static Object[] menuSprites;
    public static int menuPanelY;
    public static int menuPanelWidth;
    public static int menuPanelX;
    public static int menuRowHeight;
    public static int[] grayColors;
    public static int[] borderColors;
    public static int[] accentColors;
    public static int[] fontSpacing;
    public static short hudOffsetX;
    public static short animTick;
    public static short[] laneHeights;
    public static boolean dead;
    public static boolean forceAttack;
    public static boolean noStaminaLoss;
    public static int lastSelection = -1;
    public static boolean checkerPattern;
    public static boolean hideWalls;
    public static boolean hideDoors;
    public static boolean backlightFlag;
    public static boolean isStrong;
    public static byte colorModeByte;
    public static byte healthPercent;
    public static byte chargeLevel;
    public static byte attackRange;
    public static byte iconByte;
    public static byte attackSpeed;
    public static short[][] cellFlags;

    static {
        // Each row is a flat list of value pairs, and every row ends with a pair whose first value
        // is 2500. Some rows put a 2501 pair just before it. Readers step through in twos, so rows
        // must keep an even length.
        cellFlags = new short[][]{{16385, 1, 1001, 10, 16386, 1, 1002, 10, 1003, 10, 24579, 1, 2500, 1}, {1004, 10, 2500, 1},
                {16388, 1, 1005, 10, 16389, 1, 1006, 10, 16390, 1, 2500, 1},
                {1007, 10, 16391, 1, 1008, 10, 16392, 1, 1009, 10, 1010, 10, 2500, 1},
                {16393, 1, 501, 2, 16394, 1, 1011, 10, 502, 2, 16395, 1, 503, 2, 16396, 1, 8696, 2, 8697, 2, 5108, 10,
                506, 2, 16397, 1, 1013, 10, 16398, 1, 2500, 1}, {1014, 10, 2500, 1},
                {5111, 10, 16399, 1, 5112, 10, 16400, 1, 5113, 10, 16401, 1, 2500, 1}, {16402, 1, 1018, 10, 2500, 1},
                {8699, 2, 17885, 4, 1019, 10, 16403, 1, 5116, 10, 24597, 4, 2500, 1},
                {1021, 10, 20500, 1, 1022, 10, 2500, 1}, {5119, 10, 8700, 2, 20502, 1, 4605, 2, 16407, 1, 2500, 1},
                {1024, 10, 20504, 1, 2500, 1},
                {510, 2, 8703, 2, 16409, 1, 4608, 2, 4609, 13, 5121, 10, 16410, 1, 5122, 10, 2500, 1},
                {1027, 10, 24603, 1, 2500, 1}, {1028, 10, 24604, 1, 2500, 1}, {5125, 10, 20509, 1, 2500, 1},
                {1030, 10, 16414, 1, 2500, 1}, {514, 2, 515, 2, 21982, 4, 8708, 2, 17887, 14, 2500, 1},
                {16415, 1, 8709, 2, 5127, 3, 24608, 1, 2500, 1},
                {20513, 1, 4614, 2, 8711, 2, 16418, 1, 1032, 10, 2500, 1}, {5129, 12, 24611, 1, 1034, 10, 2500, 1},
                {20516, 1, 1035, 10, 1036, 15, 16421, 1, 5133, 10, 2500, 1}, {16422, 1, 1038, 16, 16423, 1, 2500, 1},
                {8712, 2, 20520, 1, 4617, 2, 8714, 3, 5135, 10, 16425, 1, 2500, 1}, {1040, 10, 523, 2, 2500, 1},
                {524, 2, 17888, 4, 8717, 2, 17889, 4, 24618, 1, 21986, 4, 5137, 10, 20523, 1, 2500, 1},
                {16428, 1, 526, 2, 4623, 2, 16429, 1, 1042, 10, 24622, 1, 2500, 1}, {16431, 1, 2500, 1},
                {5139, 14, 24624, 1, 5140, 15, 20529, 1, 2500, 1},
                {16434, 1, 5141, 10, 16435, 1, 5142, 10, 20532, 1, 2500, 1}, {20533, 1, 1047, 10, 16438, 1, 2500, 1},
                {528, 2, 16439, 1, 8721, 2, 4626, 2, 2500, 1}, {1048, 12, 1049, 10, 24632, 1, 2500, 1},
                {531, 2, 17891, 4, 532, 2, 5146, 10, 24633, 1, 2500, 1},
                {1051, 10, 1052, 16, 20538, 1, 1053, 10, 16443, 1, 2500, 1}, {1054, 10, 2500, 1},
                {16444, 1, 1055, 10, 20541, 1, 5152, 10, 17892, 4, 1509, 5, 17894, 4, 21991, 4, 17896, 4, 5153, 10,
                16446, 1, 2500, 1}, {5154, 10, 2500, 1}, {1059, 10, 2500, 1}, {5156, 11, 20543, 1, 2500, 1},
                {5157, 15, 2500, 1},
                {16448, 1, 1062, 10, 8725, 2, 534, 2, 1063, 16, 20545, 1, 24642, 1, 4631, 2, 2500, 1},
                {20547, 1, 5160, 3, 4632, 2, 21993, 4, 8729, 2, 1514, 5, 17899, 4, 5612, 5, 17901, 4, 24644, 1, 2500, 1},
                {1065, 10, 24645, 1, 2500, 1}, {8730, 2, 4635, 2, 16454, 1, 5162, 10, 1067, 10, 2500, 1},
                {20551, 1, 1068, 10, 2500, 1}, {24648, 1, 2500, 1}, {5165, 15, 2500, 1},
                {20553, 1, 1070, 10, 5167, 13, 24650, 1, 5168, 10, 2500, 1}, {16459, 1, 2500, 1},
                {540, 2, 20556, 1, 8733, 2, 2500, 1}, {1073, 12, 24653, 1, 2500, 1},
                {16462, 1, 8734, 2, 1074, 10, 2500, 1}, {1075, 10, 24655, 1, 2500, 1},
                {5172, 16, 5173, 10, 20560, 1, 2500, 1}, {20561, 1, 1078, 10, 2500, 1},
                {8735, 2, 20562, 1, 4640, 2, 8737, 2, 17902, 4, 5175, 10, 16467, 1, 5176, 10, 2500, 1},
                {24660, 1, 21999, 5, 1520, 6, 1521, 6, 20565, 1, 5618, 6, 2500, 1}, {5177, 10, 16470, 1, 2500, 1},
                {1082, 10, 16471, 1, 1083, 10, 20568, 1, 2500, 1}, {5180, 10, 5181, 15, 24665, 1, 2500, 1},
                {20570, 1, 2500, 1},
                {5182, 10, 16475, 1, 5183, 10, 25122, 2, 16931, 2, 92, 1, 25124, 2, 5184, 10, 16477, 1, 5185, 10, 16478,
                1, 2500, 1}, {1090, 10, 5187, 10, 20575, 1, 2500, 1}, {1092, 10, 2500, 1},
                {1093, 10, 20576, 1, 2500, 1}, {24673, 1, 1094, 10, 2500, 1}, {1095, 10, 2500, 1},
                {16482, 1, 1096, 15, 24675, 1, 2500, 1},
                {16484, 1, 1097, 10, 25125, 2, 16934, 2, 101, 1, 17482, 10, 4198, 1, 17483, 13, 8295, 1, 2500, 1},
                {8743, 2, 24680, 1, 2500, 1}, {25128, 2, 5196, 10, 2500, 1}, {20585, 1, 1101, 11, 24682, 1, 2500, 1},
                {20587, 1, 1102, 10, 20588, 1, 2500, 1}, {5199, 10, 1104, 10, 20589, 1, 1105, 10, 24686, 1, 2500, 1},
                {1106, 10, 24687, 1, 2500, 1}, {1107, 10, 24688, 1, 2500, 1},
                {16937, 2, 25130, 2, 5204, 10, 24689, 1, 1109, 10, 2500, 1}, {1110, 10, 2500, 1},
                {20594, 1, 21035, 2, 1153, 10, 16540, 1, 1154, 10, 1155, 10, 16541, 1, 1156, 10, 1157, 10, 2500, 1},
                {1111, 10, 20595, 1, 1112, 10, 16500, 1, 2500, 1},
                {1113, 10, 20597, 1, 1114, 10, 1115, 10, 16502, 1, 2500, 1}, {1116, 10, 24695, 1, 2500, 1},
                {1117, 10, 1119, 10, 1120, 10, 2500, 1}, {16505, 1, 5217, 10, 1122, 10, 2500, 1},
                {16506, 1, 1123, 10, 1124, 10, 1125, 10, 1126, 10, 20603, 1, 2500, 1}, {16508, 1, 1127, 10, 2500, 1},
                {1128, 10, 16509, 1, 1129, 10, 16510, 1, 1130, 10, 16511, 1, 2500, 1},
                {16512, 1, 1131, 10, 1132, 10, 20609, 1, 2500, 1},
                {16514, 1, 1133, 10, 1134, 10, 1135, 10, 16515, 1, 1136, 10, 2500, 1},
                {16516, 1, 1137, 10, 1138, 10, 2500, 1}, {20613, 1, 1139, 10, 24710, 1, 1140, 10, 1141, 10, 2500, 1},
                {1142, 10, 1143, 10, 1144, 10, 16521, 1, 1145, 10, 2500, 1},
                {16522, 1, 1146, 10, 16523, 1, 1147, 10, 2500, 1}, {1148, 10, 16524, 1, 1149, 10, 24717, 1, 2500, 1},
                {16537, 1, 1150, 10, 16538, 1, 1151, 10, 20635, 1, 1152, 10, 2500, 1}, {1158, 10, 2500, 1},
                {1159, 10, 2500, 1}, {1160, 10, 2500, 1}, {1161, 10, 2500, 1}, {1162, 10, 2500, 1},
                {12430, 32, 12431, 32, 12432, 33, 12433, 32, 18385, 35, 12434, 35, 18386, 35, 12435, 37, 18387, 37,
                12436, 37, 18388, 37, 12437, 37, 18389, 37, 12438, 37, 12439, 32, 12440, 40, 2501, 43, 2500, 43},
                {12450, 38, 2501, 34, 2500, 40}, {28835, 38, 2501, 34, 2500, 40},
                {24740, 1, 5260, 10, 20645, 1, 1165, 10, 2500, 1}, {5259, 10, 2500, 1},
                {18390, 41, 12446, 37, 18391, 37, 12447, 37, 18392, 37, 12448, 32, 12449, 32, 2500, 34}};
    }

    // Leaves the current screen, switches to the given id and runs its setup step.
    public static void setScreen(int id)
    {
        // The old screen is stopped before the id changes, so it still sees its own id while it
        // stops.
        GameMain.canvas.stopScreen();
        GameCanvas.lastKey = id;
        // Setup for some ids calls setScreen() again (82 to 81, 98 to 97, 114 to 113), so this can
        // run one more time before returning. The chained ids are either plain cases or hit
        // default, so the chain ends after one step.
        GameMain.canvas.updateScreen();
    }
    public void stopScreen() {
    }
    // Runs the setup step for the current screen id; some ids chain on to another screen.
    public void updateScreen()
    {
        // Ids with no case here, including 81 and the initial -1, only record the id and do
        // nothing else.
        switch (lastKey) {
            case 1:
                GameMain.disableInput();
                backImage = null;
                idleTime = 0;
                break;
            case 2:
                backImage = null;
                GameMain.disableInput();
                idleTime = 0;
                // Only id 2 counts up frameCounter; id 1 resets the same state without counting.
                frameCounter += 1;
                break;
            case 80:
                initGameState();
                // Slots 1 and 2 of these seven-entry arrays are never assigned and keep Java's
                // default of 0.
                grayColors = new int[7];
                grayColors[0] = 0x01;
                grayColors[4] = 0;
                grayColors[3] = 2;
                grayColors[5] = 0;
                grayColors[6] = 0;
                borderColors = new int[7];
                borderColors[0] = 0x01;
                borderColors[4] = 0;
                borderColors[3] = 2;
                borderColors[5] = 0x00ffffff;    // 0xRRGGBB
                borderColors[6] = 0;
                accentColors = new int[7];
                accentColors[0] = 0x01;
                accentColors[4] = 0x03;
                accentColors[3] = 2;
                accentColors[5] = 0x00ffff00;    // 0xRRGGBB
                accentColors[6] = 0x00ff0000;
                fontSpacing = new int[3];
                fontSpacing[0] = 0x01;
                if (checkpointReached) {
                    bonus = 0;
                }
                // The boss branch runs before attackTimer is copied from attackAmount below, so a
                // boss round starts its timer at 30000. That still fits a short, whose maximum is
                // 32767.
                if (bossMode) {
                    hasShield = true;
                    hasBoost = true;

                    enemyHitAllowed = false;
                    bossHitAllowed = false;
                    blockHitAllowed = false;
                    enemyPaused = false;

                    dialogType = 1;
                    bonusCount = 0;
                    roundTimer = 120;
                    collectedKey = false;
                    completed = false;

                    attackAmount = 30000;
                    bossHealth = 30000;

                    endFlag = false;
                    hitFlag = false;
                    bossFrame = 0;
                    angleDelta =
                      angleTotal =
                      rotationStep = 0;
                }
                // The score restarts from the depth carried over from earlier levels; case 96
                // later adds this level's gain to it.
                currentScore = currentDepth;
                gold = 0;
                goldPending = 0;
                attackTimer = attackAmount;
                arrowAreaHeight = (short) screenHeight;
                // Multiply before divide keeps precision. With the defaults, 24 * 3 / 2 = 36.
                tileWidth = 24 * frameTick / scaleDivisor;
                tileHeight = 24 * frameTick / scaleDivisor;

                drawQueue = new short[16][5];
                // Square of the board side in pixels. With defaults, 4 * 36 = 144 and 144 * 144 =
                // 20736, which is why the result is an int.
                boardCellCount = mapOriginY * tileWidth * (mapOriginY * tileWidth);
                // Saves only on reaching level 30 in a normal run, not after a checkpoint or in
                // boss mode.
                if (currentLevel2 == 30 && !checkpointReached && !bossMode) {
                    saveGame();
                }
                // Created only after all state above is set, since the task reads it.
                new ProgressTask(GameMain.canvas, 2, -1);
                break;
            case 82:
                loadLevel();
                // bitmapBytes entries are signed Java bytes, so a negative value lowers the
                // result. For example, 1 gives 120 + 20 = 140.
                shakeOffset = (short) (120 + 20 * bitmapBytes[8]);
                recoilY = (short) (125 + 25 * bitmapBytes[4]);
                // Evaluated left to right in int: with defaults and recoilY 150, 144 * 150 =
                // 21600, then / 100 gives 216, then * 144 gives 31104. Moving the /100 changes the
                // truncation.
                alertDist = mapOriginY * tileWidth *
                  recoilY / 100 *
                  (mapOriginY * tileHeight);
                // With defaults, 3 * 36 * 3 * 36 = 11664.
                nearDist = mapScale * tileWidth *
                  mapScale * tileHeight;
                insertSorted((short) 0x012c);
                GameMain.releaseAll();
                if (levelColorE != 0) {
                    bossPhase = levelColorE;
                    beginScene();
                    GameMain.requestTrack(4);
                } else {
                    fadeFlag = false;
                    canAdvance = false;
                    entering = false;
                    fadeAlpha = 0;
                    GameMain.isSettingSet(3);
                    if (GameMain.isSettingSet(1)) {
                        GameMain.requestTrack(6);
                    }
                }
                // Comes after the levelColorE branch so that boss mode overrides any bossPhase set
                // there.
                if (bossMode) {
                  bossPhase = 81;
                }
                fadeOut = true;
                bossTimer = 16;
                // Runs last because id 81 has no setup case; it only records the screen after this
                // one is fully prepared.
                setScreen(81);
                break;
            case 96:
                outOfTimeShown = false;
                // Keeps the score from before this level's bonus is added.
                infoIndex = currentScore;
                drainRate = 1;
                // Both operands are shorts promoted to int, so the product cannot wrap before it
                // is added. For example, timer 6000 with decayRate 2 adds 12000.
                currentScore += timer * decayRate;
                if (!noStaminaLoss) {
                    // Gets this level's gain only, because currentDepth still holds the old total
                    // here. It must run before currentDepth is updated.
                    placeUnit(currentScore - currentDepth, levelOffset);
                    // Indexed by the level just finished, so it must stay before the increment
                    // below.
                    laneHeights[currentLevel2] = bonus;
                }
                currentDepth = currentScore;
                currentLevel2 += 1;

                // cheatLevel only ever rises and is never set above 30; levels past 30 leave it
                // unchanged.
                if (currentLevel2 > cheatLevel &&
                      currentLevel2 <= 30) {
                    cheatLevel = currentLevel2;
                }
                new ProgressTask(GameMain.canvas, 3, -1);
                break;
            case 97:
                GameMain.releaseAll();
                GameMain.requestTrack(2);
                break;
            case 98:
                // Menu layout derived from sprite sizes and screen size
                rightBound =
                  (short) (
                    GameMain.spriteData[555] +
                    GameMain.spriteData[845] +
                    GameMain.spriteData[905] +
                    4 * frameTick / scaleDivisor
                  );
                // Vertical space left over. If the sprites are taller than the screen this goes
                // negative, and the positions below follow it.
                topBound =
                  (short) (screenHeight - rightBound);
                // A quarter of the spare space is used as the outer margin, for example 200 leaves
                // 50.
                bottomBound =
                  (short) (topBound / 4);
                // Left margin and first row position reuse the same quarter, so the content starts
                // one margin from the top.
                leftBound =
                  bottomBound;
                marginUnit =
                  leftBound;
                // Each next row starts below the previous sprite plus a margin and a 3-pixel gap
                // with defaults.
                gapUnit =
                  (short) (marginUnit +
                  GameMain.spriteData[845] +
                  bottomBound +
                  2 * frameTick / scaleDivisor);
                rowY =
                  (short) (gapUnit +
                  GameMain.spriteData[555] +
                  bottomBound +
                  2 * frameTick / scaleDivisor);
                // Half of the remaining width, which centres the row of sprites horizontally.
                baseUnit =
                  (short) ((screenWidth -
                  GameMain.spriteData[844] -
                  3 * GameMain.spriteData[904] -
                  GameMain.spriteData[914] -
                  2 * frameTick / scaleDivisor)
                  / 2);
                // Centres a run of six copies of sprite 904.
                infoX =
                  (short) ((screenWidth - 6 * GameMain.spriteData[904]) / 2);
                setScreen(97);
                break;
            case 112:
                initGameState();
                bossSpawned = false;
                eventTick = 0;
                eventInterval = 5;
                // A new array is already zero-filled in Java; the loop only makes the cleared
                // column explicit.
                highscoreTable = new short[10][5];
                for (int i = 0; i < 10; i++) {
                    highscoreTable[i][4] = 0;
                }
                // The phase for this mode is taken from keyCode, not from level data as in case
                // 82.
                bossPhase = keyCode;
                new ProgressTask(GameMain.canvas, 4, -1);
                break;
            case 113:
                GameMain.releaseAll();
                GameMain.requestTrack(3);
                break;
            case 114:
                beginScene();
                menuWidth = (short) (screenHeight - hudOffsetX);
                menuHeight = (short) screenWidth;
                // Half the spare width is used to centre the two sprites.
                aimX2 =
                  (short) ((menuHeight - GameMain.spriteData[554] - GameMain.spriteData[614]) / 2);
                aimY2 =
                  (short) ((menuWidth - GameMain.spriteData[615]) / 2);
                cursorX =
                  (short) (aimX2 + GameMain.spriteData[614]);
                cursorY2 =
                  (short) ((menuWidth - GameMain.spriteData[555]) / 2);
                // For these two key codes the cursor moves up by 10 * 1.5 = 15 pixels with
                // defaults.
                if (keyCode == 103 || keyCode == 104) {
                    cursorY2 -= (short) (10 * frameTick / scaleDivisor);
                    cursorY2 += 0;
                }
                // Replaces the value computed for aimY2 above, so the cursor row decides its final
                // position.
                aimY2 =
                    cursorY2;
                // Chains to 113 only after the layout values are set, because 113 starts the track
                // for this screen.
                setScreen(113);
                break;
            default:
                break;
        }
    }
}
