import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose static fields hold the game's shared state. setupScreen() runs the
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
     * Layout and scoring values below are scaled as n * scaleNumerator / scaleDivisor. With the
     * defaults 3 and 2 that is 1.5x, so 24 becomes 36.
     */
    static int[] palette;
    static Font[] fonts;
    static int[] fontInfo;
    static long epoch = 0;
    static Image backImage = null;
    static int splashIndex = 0;
    static boolean logoReady = false;
    static ProgressTask loadingTask;
    /**
     * Holds the current screen id. It starts at -1, which matches no case in
     * setupScreen(), so nothing runs until setScreen() is called.
     */
    static int screenId = -1;
    /**
     * Rows have different lengths (3, 4 or 17 entries), so code reading a row must check its
     * length rather than assume a fixed column count.
     */
    final static byte[][] keyBindings = {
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
     * Static initializers run in textual order, so this must stay below keyBindings. It fixes
     * bindingStates at one byte per keyBindings row.
     */
    static int keyBindingCount = keyBindings.length;
    static byte[] bindingStates = new byte[keyBindingCount];
    static byte[] keyStates = new byte[22];
    static byte[] keyReleases = new byte[22];
    short[] itemData = new short[100];
    short[] scrollState = new short[50];
    short[] scrollEdges = new short[10];
    String[] labelTexts = new String[1];
    public static short timeLimit = 6000;
    public static short timer = 6000;
    /**
     * Copies timer at class load, so it starts at 6000. Later changes to timer do not carry over.
     */
    public static short savedTimer = timer;
    public static short baseBlinkTimer;
    public static short viewTargetY;
    public static short scrollY;
    public static short viewTargetX;
    public static short scrollX;
    public static short focusX;
    public static short focusY;
    public static short playerX;
    public static short playerY;
    public static short prevX;
    public static short prevY;
    public static short baseTileX;
    public static short baseTileY;
    public static short velocityX;
    public static short velocityY;
    public static short maxSpeedX;
    public static short maxSpeedY;
    public static short playerDirection;
    public static short walkFrame;
    public static short aimDir;
    public static boolean directionHeld;
    public static short subPixelX;
    public static short subPixelY;
    public static int tileWidth;
    public static int tileHeight;
    public static short tapIndex;
    public static boolean hoseConnected;
    public static short aimAngle;
    public static short shotPower;
    public static short anchorX;
    public static short anchorY;
    public static short aimStep;
    public static short idleTicks;
    public static short chargeTicks;
    public static short pumpTicks;
    public static short turnTicks;
    public static short speedBoostTimer;
    public static short healTimer;
    public static short wideJetTimer;
    public static short strongJetTimer;
    public static short immunityTimer;
    public static short megaBlastTimer;
    public static short roundSprayLevel;
    public static boolean roundSprayHeld;
    public static short stunBlastTimer;
    public static short recallTimer;
    public static short stunDuration;
    public static short heatIconFrame;
    public static short[][] offsetTable;
    public static short keyCooldown;
    public static short hoseLimitTiles = 4;
    public static short nearDistTiles = 3;
    public static int longHoseLimitSq;
    public static int distSq = 0;
    public static int prevDistSq = 0;
    public static int hoseLimitSq;
    public static int nearDist;
    public static int creatureCount;
    public static int keeperCount;
    public static int keepersSpawned;
    public static byte[][] keeperData;
    public static short[][] itemTable;
    public static short itemCount;
    public static short growthRate;
    public static short densityWeight;
    public static short targetRandomness;
    public static short distanceWeight;
    public static short creatureSpeed;
    public static short creatureHealth;
    public static short startCreatures;
    public static short respawnDelay;
    public static short maxCreatures;
    public static short firstKeeperSlot;
    public static short preferredDistance;
    public static short actionCost;
    public static short actionDuration;
    public static short burstWeight;
    public static short burstDuration;
    public static short targetWeight;
    public static short targetDuration;
    public static short spawnWeight;
    public static short armorPercent;
    public static short keeperActivity;
    public static short moodThreshold;
    public static short keeperSpeed;
    public static short tapStartWater;
    public static short tapMinWater;
    public static short tapMaxWater;
    public static short pumpDrain;
    public static short tapRefill;
    public static short maxTaps;
    public static short startSector;
    public static short baseSector;
    public static short roomFillChance;
    public static byte slimeGrowthScale;
    public static byte creatureScale;
    public static byte tapScale;
    public static byte keeperScale;
    public static byte introScene;
    public static byte secondGoalScene;
    public static byte endScene;
    public static short parScore;
    public static int threat;
    public static short danger;
    public static short threatScale;
    public static short lives;
    public static short playerHealth;
    public static int currentScore;
    public static int levelStartScore;
    public static int rawPoints;
    public static int pendingScore;
    public static short timeBonusRate;
    public static int dropCountdown;
    public static int cooldown;
    public static int dropInterval;
    public static int dropX;
    public static int dropY;
    public static short[][] powerUpWeights;
    public static short[][] presetRooms;
    public static short presetRoomCount;
    public static byte wallWeight;
    public static byte buildingWeight;
    public static byte openCellWeight;
    public static short cleanTileCount;
    public static short keepersKilled;
    public static short creaturesKilled;
    public static short itemsCollected;
    public static short chaseX;
    public static short chaseY;
    public static short itemDistance;
    public static short nearestDistance;
    public static int markerSprite;
    public static byte[][] rooms;
    public static short buildingCount;
    public static short cleanBuildings;
    public static short lastCleanBuildings;
    public static short survivalTimer;
    public static short blotCount;
    public static short blotSize;
    public static short slimeGrowth;
    public static byte firstGoalMode;
    public static byte secondGoalMode;
    public static byte timeLimitUnits;
    public static byte firstGoalTarget;
    public static byte secondGoalTarget;
    public static byte secondGoalTime;
    public static byte startKeeperMask;
    public static byte secondGoalKeeperMask;
    public static short currentDifficulty;
    public static byte goalStage;
    public static byte goalMode;
    public static byte goalTarget;
    public static short powerUpLifetime;
    public static short respawnFailures;
    public static short[][] toolSlots;
    public static byte[] upgradeLevels;
    public static short selectedSlot;
    public static boolean nearTap;
    public static int portraitSprite;
    public static int portraitPose;
    public static boolean spawnBeacon;
    public static int toolMenuWidth;
    public static int menuX;
    public static int upgradeColumns;
    public static int menuY;
    public static int remainingHeight;
    public static int menuOffset;
    public static int slotOffset;
    public static boolean onBase;
    public static int[] upgradeOrder;
    public static boolean menuClosing;
    public static boolean menuOpening;
    public static short curtainHeight;
    public static short curtainSpeed;
    public static int waveCenterX;
    public static int waveCenterY;
    public static int waveRadius;
    public static boolean screenClosing;
    public static boolean fadingIn;
    public static boolean levelLost;
    public static boolean dimming;
    public static short lossCode;
    public static short transitionTimer;
    public static short tapDirection;
    public static short heldTicks;
    public static short releasedTicks;
    public static short lastHeldTicks;
    public static boolean doubleTapped;
    public static boolean canAlert;
    public static short roundSprayPower;
    public static short hunterSpeed;
    public static short hunterPower;
    public static short hoseExtensionPct;
    public static short speedBoostPct;
    public static String[] floatingTexts;
    public static short[][] floatingTextData;
    public static boolean actionHeld;
    public static short countStep;
    public static short leftBound;
    public static short resultContentHeight;
    public static short resultSpareHeight;
    public static short resultMargin;
    public static short rowY;
    public static short timerRowY;
    public static short resultPictureY;
    public static short infoX;
    public static short timerX;
    public static int timeBonusScore;
    public static int timerDigitX;
    public static boolean countFinished;
    public static short storyScene;
    public static short storyPicture;
    public static short storyAreaHeight;
    public static short storyAreaWidth;
    public static short sidePictureX;
    public static short sidePictureY;
    public static short storyPictureX;
    public static short storyPictureY;
    public static short[][] bubbles;
    public static short eventTick;
    public static short eventInterval;
    public static int repaintFlags;
    public static byte lastDirection;
    public static long keyBuffer;
    public static short blinkCount;
    public static int unlockedLevel;
    public static int currentLevelNumber;
    public static int continueScore;
    public static int continueLevel;
    public static int bestScore;
    public static int bestCampaignScore;
    public static int bestWave;
    /**
     * Divisor in every scaleNumerator scaling. Keep it non-zero; the multiply is done first so the
     * integer division loses as little as possible.
     */
    public static short scaleDivisor = 2;
    public static short scaleNumerator = 3;
    public static boolean continueAfterTutorial;
    public static short mapWidth;
    public static short mapHeight;
    public static byte[][][] tileData;
    public static byte[][] densityMap;
    public static byte[][] overlayMap;
    public static short[][] taps;
    public static short tapCount;
    public static byte[][] colorTable;
    public static short[][] units;
    public static short[] sortedIds;
    public static short sortedCount;
    public static short[][] hosePoints;
    public static short hosePointCount;
    public static boolean hoseRetracting;
    public static short hoseRetractStep;
    public static byte[][] levelTable;
    public static short missionNumber;
    public static short scriptStep;
    public static boolean sceneActive;
    public static boolean sceneStarting;
    public static boolean sceneEnding;
    public static short fadeAlpha;
    public static short[] hintX;
    public static short[] hintY;
    public static short hintIndex;
    public static short hintCount;
    public static short hintTimer;
    public static short hintStepPeriod;
    public static short[][] obstacleRects;
    public static short obstacleCount;
    public static short[][][] paths;
    public static short[] pathLengths;
    public static byte[] digits;
    public static boolean endlessMode;
    public static boolean tutorialFlag;
    public static short waveNumber;
    public static short lastWaveType;
    public static short wavesSinceKeeperWave;
    public static short waveBonus;
    public static short goalCheckDelay;
    public static boolean tutorialMode;
    public static short tutorialStep;
    public static short savedTutorialStep;
    public static short hintRepeatTimer;
    public static boolean walkAllowed;
    public static boolean aimAllowed;
    public static boolean toolSwitched;
    public static boolean toolUsed;
    public static boolean tapConnectAllowed;
    public static boolean baseMenuAllowed;
    public static boolean toolUseAllowed;
    public static boolean targetReached;
    public static boolean completed;
    public static boolean tutorialMarkerShown;
    public static short walkTicks;
    public static short pumpCount;
    public static short holdCounter;
    public static boolean tutorialTimerShown;
    public static boolean tutorialScoreShown;
    public static short delayCounter;
    public static short bossY;
    public static short bossScrollX;
    public static short bossOffsetX;
    public static short bossSpeedX;
    public static short bossDamage;
    public static byte markerEdges;
    public static boolean askingQuestion;
    public static boolean tutorialChosen;
    public static short playAreaHeight;
    public static Object[] messageBox;
    public static int messageHeight;
    public static int messageWidth;
    public static int messageX;
    public static int messageY;
    public static Object[] upgradeInfoBox;
    public static int upgradeInfoHeight;
    public static int upgradeInfoWidth;
    public static int menuPanelX;
    public static int menuPanelY;
    public static int[] plainStyle;
    public static int[] bodyStyle;
    public static int[] titleStyle;
    public static int[] spacerStyle;
    public static short messagePanelHeight;
    public static short animTick;
    public static short[] levelDifficulty;
    public static boolean dangerImmune;
    public static boolean forceGoal;
    public static boolean difficultyLocked;
    public static int levelTextId = -1;
    public static boolean reduceParticles;
    public static boolean minimalGraphics;
    public static boolean reduceAnimations;
    public static boolean reduceExplosions;
    public static boolean smoothScrolling;
    public static byte effectDensity;
    public static byte performanceLevel;
    public static byte detailLevel;
    public static byte hosePointLimit;
    public static byte spreadRowStep;
    public static byte overlayStep;
    public static short[][] missionScripts;
    public static short hintArrowOffset;
    public static short killCount;
    public static short lossCount;
    public static short builtCount;
    public static short destroyedCount;
    public static short bonusScore;
    public static short bonusCombo;
    public static short waveTimer;
    public static short reserveCount;
    public static short eventTimer;
    public static short cameraY;
    public static boolean bonusActive;

    static {
        // Each row is a flat list of value pairs, and every row ends with a pair whose first value
        // is 2500. Some rows put a 2501 pair just before it. Readers step through in twos, so rows
        // must keep an even length.
        missionScripts = new short[][]{{16385, 1, 1001, 10, 16386, 1, 1002, 10, 1003, 10, 24579, 1, 2500, 1}, {1004, 10, 2500, 1},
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
        GameMidlet.canvas.stopScreen();
        screenId = id;
        // Setup for some ids calls setScreen() again (82 to 81, 98 to 97, 114 to 113), so this can
        // run one more time before returning. The chained ids are either plain cases or hit
        // default, so the chain ends after one step.
        GameMidlet.canvas.setupScreen();
    }
    public void stopScreen() {
    }
    // Runs the setup step for the current screen id; some ids chain on to another screen.
    public void setupScreen()
    {
        // Ids with no case here, including 81 and the initial -1, only record the id and do
        // nothing else.
        switch (screenId) {
            case 1:
                GameMidlet.disableInput();
                backImage = null;
                epoch = 0;
                break;
            case 2:
                backImage = null;
                GameMidlet.disableInput();
                epoch = 0;
                // Only id 2 counts up splashIndex; id 1 resets the same state without counting.
                splashIndex += 1;
                break;
            case 80:
                initGameState();
                // Slots 1 and 2 of these seven-entry arrays are never assigned and keep Java's
                // default of 0.
                plainStyle = new int[7];
                plainStyle[0] = 0x01;
                plainStyle[4] = 0;
                plainStyle[3] = 2;
                plainStyle[5] = 0;
                plainStyle[6] = 0;
                bodyStyle = new int[7];
                bodyStyle[0] = 0x01;
                bodyStyle[4] = 0;
                bodyStyle[3] = 2;
                bodyStyle[5] = 0x00ffffff;    // 0xRRGGBB
                bodyStyle[6] = 0;
                titleStyle = new int[7];
                titleStyle[0] = 0x01;
                titleStyle[4] = 0x03;
                titleStyle[3] = 2;
                titleStyle[5] = 0x00ffff00;    // 0xRRGGBB
                titleStyle[6] = 0x00ff0000;
                spacerStyle = new int[3];
                spacerStyle[0] = 0x01;
                if (endlessMode) {
                    currentDifficulty = 0;
                }
                // The tutorial branch runs before dropCountdown is copied from dropInterval below, so a
                // tutorial starts its countdown at 30000. That still fits a short, whose maximum is
                // 32767.
                if (tutorialMode) {
                    walkAllowed = true;
                    aimAllowed = true;

                    tapConnectAllowed = false;
                    baseMenuAllowed = false;
                    toolUseAllowed = false;
                    tutorialMarkerShown = false;

                    tutorialStep = 1;
                    walkTicks = 0;
                    hintRepeatTimer = 120;
                    targetReached = false;
                    completed = false;

                    dropInterval = 30000;
                    powerUpLifetime = 30000;

                    tutorialTimerShown = false;
                    tutorialScoreShown = false;
                    bossDamage = 0;
                    waveCenterY =
                      waveRadius =
                      waveCenterX = 0;
                }
                // The score restarts from the depth carried over from earlier levels; case 96
                // later adds this level's gain to it.
                currentScore = levelStartScore;
                rawPoints = 0;
                pendingScore = 0;
                dropCountdown = dropInterval;
                playAreaHeight = (short) screenHeight;
                // Multiply before divide keeps precision. With the defaults, 24 * 3 / 2 = 36.
                tileWidth = 24 * scaleNumerator / scaleDivisor;
                tileHeight = 24 * scaleNumerator / scaleDivisor;

                presetRooms = new short[16][5];
                // Square of the board side in pixels. With defaults, 4 * 36 = 144 and 144 * 144 =
                // 20736, which is why the result is an int.
                hoseLimitSq = hoseLimitTiles * tileWidth * (hoseLimitTiles * tileWidth);
                // Saves only on reaching level 30 in a normal run, not in endless mode or in
                // the tutorial.
                if (currentLevelNumber == 30 && !endlessMode && !tutorialMode) {
                    saveGame();
                }
                // Created only after all state above is set, since the task reads it.
                new ProgressTask(GameMidlet.canvas, 2, -1);
                break;
            case 82:
                loadLevel();
                // upgradeLevels entries are signed Java bytes, so a negative value lowers the
                // result. For example, 1 gives 120 + 20 = 140.
                speedBoostPct = (short) (120 + 20 * upgradeLevels[8]);
                hoseExtensionPct = (short) (125 + 25 * upgradeLevels[4]);
                // Evaluated left to right in int: with defaults and hoseExtensionPct 150, 144 * 150 =
                // 21600, then / 100 gives 216, then * 144 gives 31104. Moving the /100 changes the
                // truncation.
                longHoseLimitSq = hoseLimitTiles * tileWidth *
                  hoseExtensionPct / 100 *
                  (hoseLimitTiles * tileHeight);
                // With defaults, 3 * 36 * 3 * 36 = 11664.
                nearDist = nearDistTiles * tileWidth *
                  nearDistTiles * tileHeight;
                insertSorted((short) 0x012c);
                GameMidlet.releaseAll();
                if (introScene != 0) {
                    missionNumber = introScene;
                    beginScene();
                    GameMidlet.requestTrack(4);
                } else {
                    sceneActive = false;
                    sceneStarting = false;
                    sceneEnding = false;
                    fadeAlpha = 0;
                    GameMidlet.isSettingSet(3);
                    if (GameMidlet.isSettingSet(1)) {
                        GameMidlet.requestTrack(6);
                    }
                }
                // Comes after the introScene branch so that the tutorial overrides any missionNumber set
                // there.
                if (tutorialMode) {
                  missionNumber = 81;
                }
                fadingIn = true;
                transitionTimer = 16;
                // Runs last because id 81 has no setup case; it only records the screen after this
                // one is fully prepared.
                setScreen(81);
                break;
            case 96:
                countFinished = false;
                // Keeps the score from before this level's bonus is added.
                timeBonusScore = currentScore;
                countStep = 1;
                // Both operands are shorts promoted to int, so the product cannot wrap before it
                // is added. For example, timer 6000 with timeBonusRate 2 adds 12000.
                currentScore += timer * timeBonusRate;
                if (!difficultyLocked) {
                    // Gets this level's gain only, because levelStartScore still holds the old total
                    // here. It must run before levelStartScore is updated.
                    adjustDifficulty(currentScore - levelStartScore, parScore);
                    // Indexed by the level just finished, so it must stay before the increment
                    // below.
                    levelDifficulty[currentLevelNumber] = currentDifficulty;
                }
                levelStartScore = currentScore;
                currentLevelNumber += 1;

                // unlockedLevel only ever rises and is never set above 30; levels past 30 leave it
                // unchanged.
                if (currentLevelNumber > unlockedLevel &&
                      currentLevelNumber <= 30) {
                    unlockedLevel = currentLevelNumber;
                }
                new ProgressTask(GameMidlet.canvas, 3, -1);
                break;
            case 97:
                GameMidlet.releaseAll();
                GameMidlet.requestTrack(2);
                break;
            case 98:
                // Menu layout derived from sprite sizes and screen size
                resultContentHeight =
                  (short) (
                    GameMidlet.spriteData[555] +
                    GameMidlet.spriteData[845] +
                    GameMidlet.spriteData[905] +
                    4 * scaleNumerator / scaleDivisor
                  );
                // Vertical space left over. If the sprites are taller than the screen this goes
                // negative, and the positions below follow it.
                resultSpareHeight =
                  (short) (screenHeight - resultContentHeight);
                // A quarter of the spare space is used as the outer margin, for example 200 leaves
                // 50.
                resultMargin =
                  (short) (resultSpareHeight / 4);
                // Left margin and first row position reuse the same quarter, so the content starts
                // one margin from the top.
                leftBound =
                  resultMargin;
                timerRowY =
                  leftBound;
                // Each next row starts below the previous sprite plus a margin and a 3-pixel gap
                // with defaults.
                resultPictureY =
                  (short) (timerRowY +
                  GameMidlet.spriteData[845] +
                  resultMargin +
                  2 * scaleNumerator / scaleDivisor);
                rowY =
                  (short) (resultPictureY +
                  GameMidlet.spriteData[555] +
                  resultMargin +
                  2 * scaleNumerator / scaleDivisor);
                // Half of the remaining width, which centres the row of sprites horizontally.
                timerX =
                  (short) ((screenWidth -
                  GameMidlet.spriteData[844] -
                  3 * GameMidlet.spriteData[904] -
                  GameMidlet.spriteData[914] -
                  2 * scaleNumerator / scaleDivisor)
                  / 2);
                // Centres a run of six copies of sprite 904.
                infoX =
                  (short) ((screenWidth - 6 * GameMidlet.spriteData[904]) / 2);
                setScreen(97);
                break;
            case 112:
                initGameState();
                screenClosing = false;
                eventTick = 0;
                eventInterval = 5;
                // A new array is already zero-filled in Java; the loop only makes the cleared
                // column explicit.
                bubbles = new short[10][5];
                for (int i = 0; i < 10; i++) {
                    bubbles[i][4] = 0;
                }
                // The phase for this mode is taken from storyScene, not from level data as in case
                // 82.
                missionNumber = storyScene;
                new ProgressTask(GameMidlet.canvas, 4, -1);
                break;
            case 113:
                GameMidlet.releaseAll();
                GameMidlet.requestTrack(3);
                break;
            case 114:
                beginScene();
                storyAreaHeight = (short) (screenHeight - messagePanelHeight);
                storyAreaWidth = (short) screenWidth;
                // Half the spare width is used to centre the two sprites.
                sidePictureX =
                  (short) ((storyAreaWidth - GameMidlet.spriteData[554] - GameMidlet.spriteData[614]) / 2);
                sidePictureY =
                  (short) ((storyAreaHeight - GameMidlet.spriteData[615]) / 2);
                storyPictureX =
                  (short) (sidePictureX + GameMidlet.spriteData[614]);
                // The pictures are drawn at storyPictureX - scrollX, so the play camera starts back at 0.
                scrollX = viewTargetX = 0;
                storyPictureY =
                  (short) ((storyAreaHeight - GameMidlet.spriteData[555]) / 2);
                // For these two key codes the cursor moves up by 10 * 1.5 = 15 pixels with
                // defaults.
                if (storyScene == 103 || storyScene == 104) {
                    storyPictureY -= (short) (10 * scaleNumerator / scaleDivisor);
                }
                // Replaces the value computed for sidePictureY above, so the cursor row decides its final
                // position.
                sidePictureY =
                    storyPictureY;
                // Chains to 113 only after the layout values are set, because 113 starts the track
                // for this screen.
                setScreen(113);
                break;
            default:
                break;
        }
    }

    /**
     * Runs one tick for the screen in screenId: 1 and 2 step through splash images, 3 exits, 80
     * passes to 81, 81 is gameplay, 84 slides the menu, 97 counts down the time bonus, 113 runs
     * the result screen.
     */
    public void update() {
        switch (screenId) {
            case 1:
                // An image is shown for at least 3000 ms. An epoch of 0 means the next image is
                // due at once, both on the first call and after a failed load.
                if (System.currentTimeMillis() >= epoch + 3000 || epoch == 0) {
                    epoch = System.currentTimeMillis();
                    try {
                        if (splashIndex == 3) {
                            new ProgressTask(GameMidlet.canvas, 1, 516);
                            backImage = null;
                            logoReady = true;
                        } else if (splashIndex < 3) {
                            // States 0 to 2 load zero-padded names, so state 2 loads "/s02.png".
                            // Only the else branch below drops the zero.
                            backImage = Image.createImage("/s0" + (splashIndex) + "." + ("png"));
                            logoReady = true;
                            splashIndex++;
                        } else {
                            backImage = Image.createImage("/s" + (splashIndex) + "." + ("png"));
                            logoReady = true;
                            splashIndex++;
                        }
                    } catch (Exception e) {
                        splashIndex++;
                        logoReady = false;
                        backImage = null;
                        epoch = 0;
                    }
                }
                break;
            case 2:
                if (System.currentTimeMillis() >= epoch + 3000 || epoch == 0) {
                    epoch = System.currentTimeMillis();
                    try {
                        // Indexes below 10 are zero-padded: 7 gives "/s07.png" and 12 gives
                        // "/s12.png".
                        if (splashIndex < 10) {
                            backImage = Image.createImage("/s0" + (splashIndex) + "." + ("png"));
                        } else {
                            backImage = Image.createImage("/s" + (splashIndex) + "." + ("png"));
                        }
                        splashIndex++;
                    } catch (Exception e) {
                        splashIndex++;
                        logoReady = false;
                        backImage = null;
                        epoch = 0;
                        // The splash run ends only when a load fails after index 6. If "/s07.png"
                        // is missing, splashIndex becomes 8 and the game moves on to screen 14.
                        if (splashIndex > 6) {
                            setScreen(4);
                            GameMidlet.enterScreen(14);
                            GameMidlet.enableInput();
                        }
                    }
                }
                break;
            case 3:
                GameMidlet.midlet.destroyApp(false);
                break;
            case 80:
                setScreen(81);
                break;
            case 81:
                // Main gameplay tick
                rawPoints = 0;
                dropX = -1;
                dropY = -1;
                if (!sceneActive) {
                    // Charge gauge update
                    if (detailLevel >= 50 || (detailLevel >= 25 && detailLevel < 50 && timer % 2 == 0) || (detailLevel < 25 && timer % 3 == 0)) {
                        threat = scoreThreat(playerX + GameMidlet.spriteData[154] / 2, playerY + GameMidlet.spriteData[155], 6) * threatScale / 100;
                    }
                    if (threat > 5000)
                        threat = 5000;

                    // The per-tick change is threat/50 - 50: 5000 gives +50, 2500 gives 0 and
                    // 1000 gives -30. Below 250 a further 50 - threat/5 is taken, so 0 costs
                    // 100 per tick. Charge is then kept in 0..1000, and is held at 0 while
                    // immunityTimer runs.
                    danger += threat / 50 - 50;
                    if (threat < 250)
                        danger -= 50 - threat / 5;
                    if (immunityTimer > 0)
                        danger = 0;
                    if (danger < 0)
                        danger = 0;
                    if (danger > 1000)
                        danger = 1000;

                    if (danger > 500 && !tutorialMode && !dangerImmune) {
                        // The divisor falls as currentDifficulty rises. With currentDifficulty 0, a danger of 1000 drains
                        // 520/25 = 20 per tick; with currentDifficulty 750 (the cap set below) the divisor is
                        // 10. A danger of 501 drains 21/25 = 0.
                        int drain = (danger - 480) / (25 - currentDifficulty / 50);
                        playerHealth -= drain;
                    }
                    // heatIconFrame 1 survives the reset and the 300 threshold, but a danger above 600
                    // overrides it with 3.
                    if (heatIconFrame != 1)
                        heatIconFrame = 0;
                    if (danger > 300 && heatIconFrame != 1)
                        heatIconFrame = 2;
                    if (danger > 600)
                        heatIconFrame = 3;
                    if (danger > 500 && danger < 750 && timer % 10 == 0 && !sceneActive && immunityTimer == 0) {
                    }
                    if (danger >= 750 && danger < 950 && timer % 10 == 0 && !sceneActive && immunityTimer == 0) {
                    }
                    if (danger >= 950 && timer % 10 == 0 && !sceneActive && immunityTimer == 0) {
                    }
                }

                // Running out of playerHealth costs a life and refills it to 1000. The last life
                // starts the end sequence with code 103, which is later copied to storyScene for
                // screen 112. The timeout at the end of the tick uses 104 instead.
                if (playerHealth < 0) {
                    lives--;
                    playerHealth = 1000;
                    if (lives == 0) {
                        levelLost = true;
                        lossCode = 103;
                        dimming = true;
                        screenClosing = true;
                        transitionTimer = 16;
                        if (endlessMode) {
                            transitionTimer += 28;
                            addMessage(GameMidlet.getString(58));
                            if (currentScore > bestScore)
                                addMessage(GameMidlet.getString(69));
                        }
                    }
                }

                // Outside endless mode, goalStage selects which pair of fields feeds mode and
                // goalTarget.
                if (!endlessMode) {
                    if (goalStage == 1) {
                        goalMode = firstGoalMode;
                        goalTarget = firstGoalTarget;
                    }
                    if (goalStage == 2) {
                        goalMode = secondGoalMode;
                        goalTarget = secondGoalTarget;
                    }
                }

                if (goalMode == 5 && survivalTimer > 0)
                    survivalTimer--;

                if (tutorialMode && !sceneActive && (tutorialStep == 8 || tutorialStep == 9 || tutorialStep == 10)) {
                    // Completion needs the filled count to reach the full cell count. With integer
                    // percent, 99 of 100 cells gives 99 and does not complete. mapWidth *
                    // mapHeight must not be zero.
                    cleanTileCount = countFreeCells();
                    if (cleanTileCount * 100 / (mapWidth * mapHeight) >= 100)
                        completed = true;
                }

                if (!tutorialMode) {
                    // After the goalStage 1 branch runs, goalCheckDelay blocks the button for 20
                    // ticks. forceGoal acts once and is then cleared.
                    if ((isGoalReached(goalMode) && goalCheckDelay == 0) || forceGoal) {
                        forceGoal = false;
                        if (endlessMode) {
                            itemsCollected = 0;
                            creaturesKilled = 0;
                            keepersKilled = 0;
                            spawnWave();
                            rawPoints += waveBonus * 50;
                        } else if (goalStage == 1 && secondGoalMode != 0) {
                            goalCheckDelay = 20;
                            // The remaining time is quartered and topped up, so 6000 becomes 1500
                            // + 50 * secondGoalTime. timeLimit only ever rises.
                            timer = (short) (timer / 4 + secondGoalTime * 50);
                            if (timer > timeLimit)
                                timeLimit = timer;
                            if (secondGoalScene != 0) {
                                missionNumber = secondGoalScene;
                                beginScene();
                                GameMidlet.releaseAll();
                                GameMidlet.requestTrack(4);
                            }
                        } else if (goalStage == 2 || (goalStage == 1 && secondGoalMode == 0)) {
                            // goalStage 3 makes the check after this block start the 16-tick
                            // countdown once.
                            goalStage = 3;
                            if (endScene != 0) {
                                missionNumber = endScene;
                                beginScene();
                                GameMidlet.releaseAll();
                                GameMidlet.requestTrack(4);
                            }
                        }
                    }
                } else {
                    if (!sceneActive) {
                        updateTutorial();
                    }
                }

                if (goalStage == 3 && !sceneActive && !screenClosing) {
                    screenClosing = true;
                    transitionTimer = 16;
                }

                if (!sceneActive) {
                    // spreadRowStep is the modulus here and must not be zero. timer * 23 steps the
                    // offset through its range as timer falls.
                    spreadTerrain(slimeGrowth, (short) (timer * 23 % (spreadRowStep)), spreadRowStep);
                    updateTaps();
                }
                int i;
                // Unit slots are laid out as firstKeeperSlot own units, then keeperCount units from
                // firstKeeperSlot, then toolSlots kind-3 units at firstKeeperSlot + 6 + i.
                for (i = 0; i < (firstKeeperSlot); i++) {
                    updateUnit(i);
                }
                for (i = 0; i < keeperCount; i++) {
                    updateUnit(i + firstKeeperSlot);
                }
                for (i = 0; i < 3; i++) {
                    if (toolSlots[i][0] == 3 && (toolSlots[i][3] & 64) == 64) {
                        updateUnit(i + firstKeeperSlot + 6);
                    }
                }

                updateOffset(playerX + GameMidlet.spriteData[154] / 2, playerY + GameMidlet.spriteData[155] / 2);

                // moveX and moveY are this tick's velocity. The leash and tile effects below scale
                // them without changing velocityX or velocityY, except where those are written
                // directly.
                int moveX = velocityX;
                int moveY = velocityY;

                if (hoseConnected) {
                    aimDir = -1;

                    // aimAngle runs in 64 steps. Facing covers 16-step bands centred on 0, 16, 32
                    // and 48. aimDir is set only within 3 of 8, 24, 40 or 56 and is
                    // otherwise -1. For example, 10 gives facing 3 and aimDir 3, while 13 gives
                    // facing 3 and aimDir -1.
                    if (aimAngle >= 56 || aimAngle < 8) playerDirection = 1;
                    if (aimAngle >= 8 && aimAngle < 24) playerDirection = 3;
                    if (aimAngle >= 24 && aimAngle < 40) playerDirection = 0;
                    if (aimAngle >= 40 && aimAngle < 56) playerDirection = 2;

                    if (aimAngle >= 5 && aimAngle <= 11) aimDir = 3;
                    if (aimAngle >= 21 && aimAngle <= 27) aimDir = 0;
                    if (aimAngle >= 37 && aimAngle <= 43) aimDir = 1;
                    if (aimAngle >= 53 && aimAngle <= 59) aimDir = 2;

                    idleTicks++;
                    chargeTicks++;
                    if (chargeTicks >= 2)
                        turnTicks = 0;
                    if (idleTicks >= 2)
                        pumpTicks = 0;

                    aimStep = 1;

                    // From the 4th connected tick shotPower decays, and the steps add up: at
                    // idleTicks 21 it loses 1+2+3+4+5 = 15 per tick. Speed beyond 50 on either
                    // axis costs another 15.
                    if (chargeTicks >= 4) {
                        shotPower--;
                        if (idleTicks > 5) shotPower -= 2;
                        if (idleTicks > 10) shotPower -= 3;
                        if (idleTicks > 15) shotPower -= 4;
                        if (idleTicks > 20) shotPower -= 5;
                    }
                    if ((velocityX > 50 || velocityY > 50 || velocityX < -50 || velocityY < -50)) {
                        shotPower -= 15;
                    }

                    // aimStep goes 1 → 2 → 4 as turnTicks passes 5 and 10. doubleTapped overrides
                    // it with 8.
                    if (turnTicks > 5) aimStep *= 2;
                    if (turnTicks > 10) aimStep *= 2;
                    if (doubleTapped) {
                        aimStep = 8;
                        shotPower -= 15;
                    }

                    // shotPower never drops below 10. At that floor, aimStep is 4, or 8 once
                    // idleTicks is positive.
                    if (shotPower <= 10) {
                        shotPower = 10;
                        aimStep = 4;
                        if (idleTicks > 0) aimStep = 8;
                    }
                    // prevDistSq keeps last tick's squared distance, so distSq > prevDistSq means the
                    // target is getting farther away.
                    prevDistSq = distSq;
                    distSq = (playerX + GameMidlet.spriteData[154] / 2 - taps[tapIndex][0]) * (playerX + GameMidlet.spriteData[154] / 2 - taps[tapIndex][0]);
                    distSq += (playerY + GameMidlet.spriteData[155] / 2 - taps[tapIndex][1]) * (playerY + GameMidlet.spriteData[155] / 2 - taps[tapIndex][1]);

                    // Pull only applies beyond nearDist and while moving away. pct falls linearly
                    // from 100 at nearDist to 0 at the limit. For example, limit 10000, nearDist
                    // 2500 and distSq 4000 give 6000*100/7500 = 80, which plays the alert once.
                    // canAlert is re-armed only back inside nearDist.
                    if (distSq > nearDist && distSq > prevDistSq) {
                        byte extensionSlot = -1;
                        // If several entries have kind 4, the last one wins. Its presence switches
                        // the limit from hoseLimitSq to longHoseLimitSq.
                        for (i = 0; i < 3; i++) {
                            if (toolSlots[i][0] == 4)
                                extensionSlot = (byte) i;
                        }

                        int pct;
                        if (extensionSlot == -1) {
                            pct = (hoseLimitSq - distSq) * 100 / (hoseLimitSq - nearDist);
                        } else {
                            pct = (longHoseLimitSq - distSq) * 100 / (longHoseLimitSq - nearDist);
                        }
                        if (pct <= 80 && canAlert) {
                            GameMidlet.requestTrack(14);
                            canAlert = false;
                        }
                        // The velocity scale never drops below a quarter.
                        if (pct < 25) pct = 25;
                        if (extensionSlot >= 0) {
                            toolSlots[extensionSlot][1]--;
                            toolSlots[extensionSlot][3] |= 64;
                        }
                        moveX = moveX * pct / 100;
                        moveY = moveY * pct / 100;

                        // Reaching the limit while still moving away drops the hose, clears the
                        // target's state 3 and starts the hoseRetracting trail replay.
                        if (distSq >= hoseLimitSq && distSq > prevDistSq && extensionSlot == -1
                                || distSq >= longHoseLimitSq && distSq > prevDistSq && extensionSlot >= 0) {
                            hoseConnected = false;
                            taps[tapIndex][3] = 0;
                            hoseRetracting = true;
                            GameMidlet.requestTrack(17);
                            keyCooldown = 10;
                        }
                    }
                    if (distSq < nearDist)
                        canAlert = true;

                    // Every third tick the player's foot point is written into hosePoints. The
                    // index advances only when hosePointLimit > 1, and reaching hosePointLimit calls
                    // trimPath.
                    if (timer % 3 == 0) {
                        hosePoints[hosePointCount][0] = (short) (playerX + GameMidlet.spriteData[154] / 2);
                        hosePoints[hosePointCount][1] = (short) (playerY + GameMidlet.spriteData[155]);

                        if (hosePointLimit > 1) {
                            hosePointCount++;
                            if (hosePointCount >= (hosePointLimit)) {
                                trimPath();
                                smoothPath((short) 15);
                            }
                        }
                    }

                    if (timer % 1 == 0) {
                        smoothPath((short) 15);
                    }

                    // Radius is 10 plus (shotPower - 50)/20, so 150 gives 15. Blast strength is
                    // shotPower/25 + 5, so 150 gives 11 and the floor of 10 gives 5.
                    int radius = 10;
                    if (shotPower > 50) radius += (shotPower - 50) / 20;

                    if (!sceneActive)
                        applyBlast((short) (shotPower / 25 + 5), anchorX, anchorY, (short) 2, (short) radius, (short) 0);
                }

                // hoseRetractStep steps once per tick until it catches up with hosePointCount, then the
                // replay ends.
                if (hoseRetracting) {
                    hoseRetractStep++;
                    if (timer % 3 == 0) {
                        hosePoints[hosePointCount][0] = (short) (playerX + GameMidlet.spriteData[154] / 2);
                        hosePoints[hosePointCount][1] = (short) (playerY + GameMidlet.spriteData[155]);
                        if (hosePointLimit > 1) {
                            hosePointCount++;
                            if (hosePointCount >= (hosePointLimit - 1)) {
                                trimPath();
                                smoothPath((short) 15);
                            }
                            smoothPath((short) 15);
                        }
                    }
                    if (hoseRetractStep >= hosePointCount) {
                        hoseRetracting = false;
                        hoseRetractStep = 0;
                    }
                }

                // While fading, timer is held above 50 by reloading savedTimer. In the tutorial, a
                // value in 28001..28999 jumps back to 29999, so a tutorial timer that starts above
                // 28000 never runs out.
                if (timer > 0) {
                    timer--;
                    if (sceneActive && timer < 50) {
                        timer = savedTimer;
                    }
                    if (tutorialMode && timer < 29000 && timer > 28000) {
                        timer = 29999;
                    }
                    if ((timer == 150 || timer == 100 || timer == 50) && !screenClosing && !sceneActive) {
                        GameMidlet.requestTrack(16);
                    }
                }
                // levelLost makes the timeout fire only once, with code 104. An endless run
                // adds 28 ticks so its messages can show.
                if (timer <= 0 && !levelLost) {
                    levelLost = true;
                    screenClosing = true;
                    dimming = true;
                    lossCode = 104;
                    transitionTimer = 16;
                    if (endlessMode) {
                        transitionTimer += 28;
                        addMessage(GameMidlet.getString(58));
                        if (currentScore > bestScore)
                            addMessage(GameMidlet.getString(69));
                    }
                }

                if (cooldown > 0) cooldown--;
                if (goalCheckDelay > 0) goalCheckDelay--;

                // In endless mode currentDifficulty grows by 1 every 10 ticks, up to 750.
                if (endlessMode && timer % 10 == 0) {
                    currentDifficulty++;
                    if (currentDifficulty > 750) currentDifficulty = 750;
                }

                // fadeAlpha rises 2 per tick up to 32, which takes 16 ticks from 0, matching the
                // 16-tick transitionTimer.
                if (dimming && transitionTimer <= 16) {
                    if (fadeAlpha < 32) fadeAlpha += 2;
                    else dimming = false;
                }

                // While fading, velocity decays to two thirds each tick; for example 90 → 60 → 40
                // → 26.
                if (sceneActive) {
                    velocityX = (short) (velocityX * 2 / 3);
                    velocityY = (short) (velocityY * 2 / 3);

                    if (sceneStarting) {
                        if (fadeAlpha < 32) fadeAlpha += 2;
                        else {
                            sceneStarting = false;
                            // Stage-end effects apply only when the scene reached is the one named
                            // by secondGoalScene. secondGoalMode 5, 6 and 7 each select a different item or
                            // timer change.
                            if (missionNumber == secondGoalScene) {
                                goalStage = 2;
                                itemsCollected = 0;
                                creaturesKilled = 0;
                                keepersKilled = 0;
                                if (secondGoalMode == 6) {
                                    for (i = 0; i < itemCount; i++) {
                                        if (itemTable[i][2] == 100 && itemTable[i][4] == 1)
                                            itemTable[i][4] = 2;
                                    }
                                }
                                if (secondGoalMode == 5) {
                                    // Mode 5 counts survivalTimer down every tick (see above). timer
                                    // is raised so it lasts at least that long; for example
                                    // secondGoalTarget 4 gives 200.
                                    survivalTimer = (short) (secondGoalTarget * 50);
                                    if (timer < survivalTimer) timer = survivalTimer;
                                }
                                if (secondGoalMode == 7) {
                                    for (i = 0; i < itemCount; i++) {
                                        if ((itemTable[i][2] == 90 || itemTable[i][2] == 91) && itemTable[i][4] == 1) {
                                            itemTable[i][4] = 2;
                                        } else if (itemTable[i][2] == 91 && itemTable[i][4] == 2) {
                                            itemTable[i][4] = 0;
                                            removeSorted((short) (100 + i));
                                        }
                                    }
                                }
                                setKeepersActive(secondGoalKeeperMask);
                                scaleStats();
                            }
                        }
                    }

                    if (sceneEnding) {
                        if (fadeAlpha > 0) fadeAlpha -= 2;
                        else {
                            sceneEnding = false;
                            sceneActive = false;
                            playAreaHeight = (short) screenHeight;
                            int key = -1;
                            // This scan covers a fixed 100 rows whatever itemCount is, so
                            // itemTable needs at least 100 rows. The last kind-50 row found gets a
                            // 10-tick timer.
                            for (i = 0; i < 100; i++)
                                if (itemTable[i][2] == 50) key = i;
                            if (key != -1) itemTable[key][3] = 10;
                            // String 99 goes with mode 1, 100 with mode 2, and so on.
                            if (goalStage < 3 && !tutorialMode) addMessage(GameMidlet.getString(99 + goalMode - 1));
                            if (goalStage != 3) {
                                GameMidlet.releaseAll();
                                GameMidlet.isSettingSet(3);
                                if (GameMidlet.isSettingSet(1))
                                    GameMidlet.requestTrack(6);
                            }
                        }
                    }
                }

                if (!sceneActive) {
                    // While running, both limits scale as 300 * speedBoostPct / 100, so speedBoostPct
                    // 50 gives 150. The tick the timer reaches 0 restores 300. None of these
                    // timers count down during a fade.
                    if (speedBoostTimer > 0) {
                        speedBoostTimer--;
                        if (speedBoostTimer != 0) {
                            maxSpeedY = (short) (300 * speedBoostPct / 100);
                            maxSpeedX = (short) (300 * speedBoostPct / 100);
                        } else {
                            maxSpeedY = 300;
                            maxSpeedX = 300;
                        }
                    }
                    if (wideJetTimer > 0) wideJetTimer--;
                    if (strongJetTimer > 0) strongJetTimer--;
                    if (immunityTimer > 0) immunityTimer--;
                }

                if (recallTimer > 0) {
                    recallTimer--;
                    // When the countdown reaches exactly 12, the player is moved onto the kind-110
                    // item, offset by 6 and 38 scaled pixels. scaleNumerator/scaleDivisor is the pixel
                    // scale used throughout.
                    if (recallTimer == 12) {
                        for (i = 0; i < 100; i++) {
                            if (itemTable[i][2] == 110) {
                                playerX = (short) (itemTable[i][0] + 6 * scaleNumerator / scaleDivisor);
                                playerY = (short) (itemTable[i][1] + 38 * scaleNumerator / scaleDivisor);
                                if (prevY > playerY) moveSorted((short) 300, true);
                                if (prevY < playerY) moveSorted((short) 300, false);
                                prevX = playerX;
                                prevY = playerY;
                            }
                        }
                    }
                }

                if (stunBlastTimer > 0) {
                    stunBlastTimer--;
                    // The blast grows by 2 per tick as stunBlastTimer falls. On its last tick, units
                    // in state 2 or 3 return to state 1 with stunDuration.
                    applyBlast(41 - stunBlastTimer * 2, (short) (playerX + GameMidlet.spriteData[154] / 2), (short) (playerY + GameMidlet.spriteData[155] / 2), (short) 1, (short) 4, (short) 4);
                    if (stunBlastTimer == 1) {
                        for (i = 0; i < firstKeeperSlot; i++) {
                            if (units[i][15] == 2 || units[i][15] == 3) {
                                units[i][15] = 1;
                                units[i][14] = stunDuration;
                            }
                        }
                    }
                }

                if (megaBlastTimer > 0) {
                    megaBlastTimer--;
                    applyBlast(20 - megaBlastTimer, (short) (playerX + GameMidlet.spriteData[154] / 2), (short) (playerY + GameMidlet.spriteData[155] / 2), (short) 50, (short) 100, (short) 2);
                }

                // roundSprayLevel is not counted down here. It is halved or cleared by the toolSlots
                // pass below.
                if (roundSprayLevel > 0) {
                    applyBlast(roundSprayLevel / 2 + 1, (short) (playerX + GameMidlet.spriteData[154] / 2), (short) (playerY + GameMidlet.spriteData[155] / 2), (short) (5 * roundSprayPower / 100), (short) (15 * roundSprayPower / 100), (short) 1);
                }

                // When it runs out, baseBlinkTimer reloads to a value from 5 to 54.
                if (baseBlinkTimer > 0) baseBlinkTimer--;
                else baseBlinkTimer = (short) (GameMidlet.randomBelow(50) + 5);

                // When transitionTimer runs out, one path is chosen. Without levelLost it goes to screen
                // 96. With levelLost outside endless mode, screen 112 gets storyScene 103 or 104.
                // Otherwise the best score is saved and the game returns to screen 0. The tutorial's end
                // resets currentDifficulty to 250 unless difficultyLocked is set.
                if (screenClosing || fadingIn) {
                    if (transitionTimer > 0) transitionTimer--;
                    else {
                        if (fadingIn) fadingIn = false;
                        if (screenClosing) {
                            if (!tutorialMode) {
                                screenClosing = false;
                                if (!levelLost) {
                                    levelTextId = -1;
                                    setScreen(96);
                                } else if (!endlessMode) {
                                    storyScene = lossCode;
                                    setScreen(112);
                                } else {
                                    if (currentScore > bestScore) {
                                        bestScore = currentScore;
                                        bestWave = waveNumber;
                                        saveGame();
                                    }
                                    GameMidlet.releaseAll();
                                    lastDirection = -1;
                                    GameMidlet.requestTrack(1);
                                    GameMidlet.history.removeAllElements();
                                    GameMidlet.enterScreen(0);
                                    GameMidlet.enableInput();
                                }
                            } else {
                                tutorialMode = false;
                                screenClosing = false;
                                if (!difficultyLocked) currentDifficulty = 250;
                                if (continueAfterTutorial) {
                                    setScreen(80);
                                } else {
                                    GameMidlet.releaseAll();
                                    lastDirection = -1;
                                    GameMidlet.requestTrack(1);
                                    GameMidlet.history.removeAllElements();
                                    GameMidlet.enterScreen(0);
                                    GameMidlet.enableInput();
                                }
                            }
                        }
                    }
                }

                // Column 3 is a per-item timer. A kind-50 item in state 2 is removed when its
                // timer reaches 1, and kinds 120..128 are removed when it reaches 0 outside a
                // fade. Sorted-list ids are unit index for units, 100 + index for items and 300
                // for the player.
                for (i = 0; i < itemCount; i++) {
                    if (itemTable[i][3] > 0) {
                        itemTable[i][3]--;
                        if (itemTable[i][3] == 1 && itemTable[i][2] == 50 && itemTable[i][4] == 2) {
                            itemTable[i][4] = 0;
                            removeSorted((short) (100 + i));
                        }
                        if (!sceneActive) {
                            if (itemTable[i][3] <= 0 && itemTable[i][2] >= 120 && itemTable[i][2] < 129) {
                                itemTable[i][4] = 0;
                                removeSorted((short) (100 + i));
                            }
                            if (itemTable[i][2] == 10 && itemTable[i][4] != 0) {
                                // For kind 10 the timer is an animation phase: +7 per tick, plus a
                                // random 10..30 when it lands on a multiple of 5. size is (phase %
                                // 5 + 4) squared, giving 16..64. offsetTable needs 64 rows, and
                                // its values are in thousandths.
                                itemTable[i][3] += 7;
                                if (itemTable[i][3] % 5 == 0)
                                    itemTable[i][3] += (GameMidlet.randomBelow(5) + 2) * 5;
                                short size = (short) ((itemTable[i][3] % 5 + 4) * (itemTable[i][3] % 5 + 4));
                                applyBlast(4, (short) (itemTable[i][0] + 8 * scaleNumerator / scaleDivisor + offsetTable[(itemTable[i][3] / 5) % 64][0] * size * scaleNumerator / (1000 * scaleDivisor)), (short) (itemTable[i][1] + 2 * scaleNumerator / scaleDivisor + offsetTable[(itemTable[i][3] / 5) % 64][1] * size * scaleNumerator / (1000 * scaleDivisor)), (short) (5), (short) (15), (short) 0);
                            }
                        }
                    }
                }

                updateMessages();

                // Each tick adds 25. Going past 1000 converts to a life while lives < 3, otherwise
                // it is capped; for example 990 + 25 with 2 lives becomes 3 lives and 15.
                if (healTimer > 0) {
                    healTimer--;
                    playerHealth += 25;
                    if (playerHealth > 1000) {
                        if (lives < 3) {
                            playerHealth -= 1000;
                            lives++;
                        } else
                            playerHealth = 1000;
                    }
                }

                // i is reused as a flag for any active entry without bit 2. firstSlot is 1-based,
                // so 0 means none.
                i = 0;
                int firstSlot = 0;
                for (int s = 0; s < 3; s++) {
                    if (toolSlots[s][0] != 0 && (toolSlots[s][3] & 2) == 0) {
                        i = 1;
                        if (firstSlot == 0) firstSlot = s + 1;
                    }

                    // Entries with bit 64 count down column 1. Kind 4 is counted at the leash
                    // instead, and kind 1 only counts while roundSprayHeld is set; otherwise it
                    // halves roundSprayLevel.
                    if (toolSlots[s][0] != 0 && (toolSlots[s][3] & 64) == 64) {
                        if (toolSlots[s][1] > 0 && toolSlots[s][0] != 1 && toolSlots[s][0] != 4) {
                            toolSlots[s][1]--;
                        }
                        if (toolSlots[s][0] == 1) {
                            if (roundSprayHeld)
                                toolSlots[s][1]--;
                            else roundSprayLevel /= 2;
                        }
                        // On expiry, kind 3 frees unit column 4 and kind 2 frees item column 4.
                        // Every kind then has column 0 cleared, so the slot is empty afterwards.
                        if (toolSlots[s][1] <= 0) {
                            if (toolSlots[s][0] == 3) {
                                units[toolSlots[s][4]][15] = 0;
                                removeSorted((short) (0 + toolSlots[s][4]));
                            }
                            if (toolSlots[s][0] == 2) {
                                itemTable[toolSlots[s][4]][4] = 0;
                                removeSorted((short) (100 + toolSlots[s][4]));
                            }
                            if (toolSlots[s][0] == 1) {
                                roundSprayLevel = 0;
                                keyCooldown = 10;
                                toolSlots[s][0] = 0;
                                toolSlots[s][3] = 2;
                                selectedSlot = findOpenSide(selectedSlot);
                            }
                            toolSlots[s][0] = 0;
                        }
                    }
                }

                if (i != 0 && selectedSlot == 0) selectedSlot = (short) firstSlot;
                if (i == 0 && selectedSlot > 0) selectedSlot = 0;

                if (keyCooldown > 0) keyCooldown--;

                boolean moved = false;
                // With no velocity, the walk frame resets and all movement and pickup checks are
                // skipped.
                if (velocityY == 0 && velocityX == 0) {
                    walkFrame = 0;
                } else {
                    prevX = playerX;
                    prevY = playerY;
                    // The tile is sampled 6 scaled pixels above the feet. tileOffsetX and tileOffsetY, the offsets
                    // inside that tile, are divided back to unscaled pixels, so the ranges below
                    // hold at any scale.
                    short tileX = (short) ((playerX + GameMidlet.spriteData[154] / 2) / tileWidth);
                    short tileY = (short) ((playerY + GameMidlet.spriteData[155] - 6 * scaleNumerator / scaleDivisor) / tileHeight);
                    short tileOffsetX = (short) (playerX + GameMidlet.spriteData[154] / 2 - tileX * tileWidth);
                    short tileOffsetY = (short) (playerY + GameMidlet.spriteData[155] - 6 * scaleNumerator / scaleDivisor - tileY * tileHeight);
                    tileOffsetX = (short) (tileOffsetX * scaleDivisor / scaleNumerator);
                    tileOffsetY = (short) (tileOffsetY * scaleDivisor / scaleNumerator);
                    // Tile ids 12..20 change vertical speed and 21..26 change horizontal speed, in
                    // opposite ways depending on direction. For example, ids 12..17 cut upward
                    // speed to 70% and boost downward speed to 150%.
                    byte tid = (byte) (tileData[tileX][tileY][0] & 63);

                    if (tid >= 12 && tid <= 17 && moveY < 0 && tileOffsetY > 2 && tileOffsetY < 11) {
                        moveY = moveY * 70 / 100;
                        velocityY += 5;
                    }
                    if (tid >= 12 && tid <= 17 && moveY > 0 && tileOffsetY > 2 && tileOffsetY < 11) {
                        moveY = moveY * 150 / 100;
                        velocityY -= 5;
                        if (velocityY < 0) velocityY = 0;
                    }
                    if (tid >= 18 && tid <= 20 && moveY < 0 && tileOffsetY > 10 && tileOffsetY < 15) {
                        moveY = moveY * 175 / 100;
                        velocityY += 8;
                    }
                    if (tid >= 18 && tid <= 20 && moveY > 0 && tileOffsetY > 10 && tileOffsetY < 15) {
                        moveY = moveY * 60 / 100;
                        velocityY -= 8;
                        if (velocityY < 0) velocityY = 0;
                    }

                    if (tid >= 21 && tid <= 23 && moveX < 0 && tileOffsetX > 2 && tileOffsetX < 11) {
                        moveX = moveX * 70 / 100;
                        velocityX += 5;
                        if (velocityX < -100) velocityY = (short) (velocityX / 2);
                    }
                    if (tid >= 21 && tid <= 23 && moveX > 0 && tileOffsetX > 2 && tileOffsetX < 11) {
                        moveX = moveX * 150 / 100;
                        velocityX -= 5;
                        if (velocityX < 0) velocityX = 0;
                        if (velocityX > 100) velocityY = (short) (velocityX / 2);
                    }
                    if (tid >= 24 && tid <= 26 && moveX < 0 && tileOffsetX > 5 && tileOffsetX < 14) {
                        moveX = moveX * 150 / 100;
                        velocityX += 5;
                        if (velocityX < -100) velocityY = (short) (-velocityX / 2);
                    }
                    if (tid >= 24 && tid <= 26 && moveX > 0 && tileOffsetX > 5 && tileOffsetX < 14) {
                        moveX = moveX * 70 / 100;
                        velocityX -= 5;
                        if (velocityX < 0) velocityX = 0;
                        if (velocityX > 100) velocityY = (short) (-velocityX / 2);
                    }

                    // Position is kept in hundredths of a pixel. At scale 1, moveX 250 moves 2
                    // pixels and leaves 50. The loops handle several pixels in one tick.
                    subPixelX += moveX * scaleNumerator / scaleDivisor;
                    subPixelY += moveY * scaleNumerator / scaleDivisor;

                    while (subPixelX >= 100) {
                        subPixelX -= 100;
                        playerX++;
                        moved = true;
                    }
                    while (subPixelX <= -100) {
                        subPixelX += 100;
                        playerX--;
                        moved = true;
                    }
                    while (subPixelY >= 100) {
                        subPixelY -= 100;
                        playerY++;
                        moved = true;
                    }
                    while (subPixelY <= -100) {
                        subPixelY += 100;
                        playerY--;
                        moved = true;
                    }

                    if (playerX < 0) playerX = 0;
                    // The top clamp lets the sprite rise partly above row 0. The bottom clamp
                    // keeps the feet 2 scaled pixels inside the map.
                    if (playerY < (-GameMidlet.spriteData[155] + 12 * scaleNumerator / scaleDivisor)) playerY = (short) (-GameMidlet.spriteData[155] + 12 * scaleNumerator / scaleDivisor);
                    if (playerX > mapWidth * tileWidth - GameMidlet.spriteData[154]) playerX = (short) (mapWidth * tileWidth - GameMidlet.spriteData[154]);
                    if (playerY > mapHeight * tileHeight - GameMidlet.spriteData[155] - 2 * scaleNumerator / scaleDivisor) playerY = (short) (mapHeight * tileHeight - GameMidlet.spriteData[155] - 2 * scaleNumerator / scaleDivisor);

                    short pxt2 = (short) ((playerX + GameMidlet.spriteData[154] / 2) / tileWidth);
                    short pyt2 = (short) ((playerY + GameMidlet.spriteData[155] - 2 * scaleNumerator / scaleDivisor) / tileHeight);
                    // Two probes 3 scaled pixels either side of the centre, near the feet, are
                    // checked. A hit restores the previous position and stops all velocity, while
                    // the sub-pixel remainder is kept.
                    if (isBlocked((short) (playerX + GameMidlet.spriteData[154] / 2 - 3 * scaleNumerator / scaleDivisor),
                            (short) (playerY + GameMidlet.spriteData[155] - 3 * scaleNumerator / scaleDivisor)) ||
                            isBlocked((short) (playerX + GameMidlet.spriteData[154] / 2 + 3 * scaleNumerator / scaleDivisor),
                                    (short) (playerY + GameMidlet.spriteData[155] - 3 * scaleNumerator / scaleDivisor))) {
                        playerX = prevX;
                        playerY = prevY;
                        velocityY = 0;
                        velocityX = 0;
                        moved = false;
                    }

                    // The player, id 300, is re-sorted whenever its y changes. The flag gives the
                    // direction.
                    if (prevY > playerY) moveSorted((short) 300, true);
                    if (prevY < playerY) moveSorted((short) 300, false);

                    if (moved) {
                        if (tutorialMode) walkTicks++;
                        short pickupX = (short) (playerX + GameMidlet.spriteData[154] / 2);
                        short pickupY = (short) (playerY + GameMidlet.spriteData[155] - 8 * scaleNumerator / scaleDivisor);
                        nearestDistance = 29999;
                        // At low detailLevel only every 2nd or 3rd item is checked, starting at
                        // timer % step, so each item is visited once every step ticks. The
                        // nearest-item search then covers only that subset.
                        int step = 1;
                        if (detailLevel < 20) step = 2;
                        if (detailLevel < 15) step = 3;
                        for (i = timer % step; i < itemCount; i += step) {
                            if (itemTable[i][2] == 100 && itemTable[i][4] == 2) {
                                itemDistance = (short) (Math.abs(pickupX - itemTable[i][0]) + Math.abs(pickupY - itemTable[i][1]));
                                if (nearestDistance > itemDistance) {
                                    chaseX = itemTable[i][0];
                                    chaseY = itemTable[i][1];
                                    nearestDistance = itemDistance;
                                }
                                // A kind-100 item is collected within an 8-pixel scaled margin.
                                // Clearing bits above 63 of tile layer 1 keeps only the low 6
                                // bits.
                                if (pickupX > itemTable[i][0] - 8 * scaleNumerator / scaleDivisor && pickupX <= itemTable[i][0] + GameMidlet.spriteData[384] + 8 * scaleNumerator / scaleDivisor && pickupY > itemTable[i][1] - 8 * scaleNumerator / scaleDivisor && pickupY <= itemTable[i][1] + GameMidlet.spriteData[385] + 8 * scaleNumerator / scaleDivisor) {
                                    tileData[itemTable[i][0] / tileWidth][itemTable[i][1] / tileHeight][1] &= 63;
                                    itemTable[i][4] = 0;
                                    itemsCollected++;
                                    removeSorted((short) (100 + i));
                                }
                            }
                            if ((itemTable[i][2] == 90 || itemTable[i][2] == 91) && itemTable[i][4] == 2) {
                                if (!tutorialMode) {
                                    chaseX = itemTable[i][0];
                                    chaseY = itemTable[i][1];
                                    if (pickupX > itemTable[i][0] - 24 * scaleNumerator / scaleDivisor && pickupX <= itemTable[i][0] + GameMidlet.spriteData[384] + 24 * scaleNumerator / scaleDivisor && pickupY > itemTable[i][1] - 24 * scaleNumerator / scaleDivisor && pickupY <= itemTable[i][1] + GameMidlet.spriteData[385] + 24 * scaleNumerator / scaleDivisor) {
                                        itemTable[i][2] = 0;
                                        itemsCollected++;
                                    }
                                } else {
                                    // In the tutorial the box uses chaseX and chaseY as set by
                                    // earlier items in this scan, not this item's own position.
                                    if (pickupX > chaseX - 2 * scaleNumerator / scaleDivisor && pickupX <= chaseX + 24 * scaleNumerator / scaleDivisor && pickupY > chaseY - 2 * scaleNumerator / scaleDivisor && pickupY <= chaseY + 24 * scaleNumerator / scaleDivisor) {
                                        itemTable[i][2] = 0;
                                        targetReached = true;
                                    }
                                }
                            }
                            if (itemTable[i][2] == 110) {
                                // onBase is reset for each kind-110 item, so the last one
                                // scanned decides. It is only re-evaluated on ticks when the
                                // player moves.
                                onBase = false;
                                if (pickupX > itemTable[i][0] - 4 * scaleNumerator / scaleDivisor && pickupX <= itemTable[i][0] + GameMidlet.spriteData[74] + 4 * scaleNumerator / scaleDivisor && pickupY > itemTable[i][1] - 4 * scaleNumerator / scaleDivisor && pickupY <= itemTable[i][1] + GameMidlet.spriteData[75] + 4 * scaleNumerator / scaleDivisor) {
                                    onBase = true;
                                }
                            }
                            if (itemTable[i][2] >= 120 && itemTable[i][2] < 129 && itemTable[i][4] == 2) {
                                if (pickupX > itemTable[i][0] - 4 * scaleNumerator / scaleDivisor && pickupX <= itemTable[i][0] + GameMidlet.spriteData[484] + 4 * scaleNumerator / scaleDivisor && pickupY > itemTable[i][1] - 4 * scaleNumerator / scaleDivisor && pickupY <= itemTable[i][1] + GameMidlet.spriteData[485] + 4 * scaleNumerator / scaleDivisor) {
                                    // The power-up kind is re-rolled at pickup, and the tutorial
                                    // always gives 128. Its message is string 108 + (kind - 120).
                                    itemTable[i][2] = (short) (120 + pickPowerUpKind());
                                    if (tutorialMode) itemTable[i][2] = 128;
                                    if (itemTable[i][2] == 120) applyBonus(0);
                                    if (itemTable[i][2] == 121) applyBonus(1);
                                    if (itemTable[i][2] == 122) applyBonus(2);
                                    if (itemTable[i][2] == 123) triggerHeal();
                                    if (itemTable[i][2] == 124) triggerSpeed();
                                    if (itemTable[i][2] == 125) triggerWideJet();
                                    if (itemTable[i][2] == 126) triggerStrongJet();
                                    if (itemTable[i][2] == 127) triggerImmunity();
                                    if (itemTable[i][2] == 128) triggerMegaBlast();
                                    addMessage(GameMidlet.getString(108 + (itemTable[i][2] - 120)));
                                    itemTable[i][4] = 0;
                                    removeSorted((short) (100 + i));
                                    GameMidlet.requestTrack(11);
                                }
                            }
                        }
                    }
                }

                if (moved) {
                    // The walk frame cycles 0..3 while moving and resets when stopped or when
                    // directionHeld is false.
                    walkFrame++;
                    if (walkFrame > 3)
                        walkFrame = 0;
                }
                if (!directionHeld)
                    walkFrame = 0;

                if (!dimming) {
                    // One unit of pending score per 50 rawPoints. Each tick a random 0..pendingScore/2
                    // is paid out, so 100 pending pays 0..50 and the rest trickles in over later
                    // ticks.
                    rawPoints /= 50;
                    pendingScore += rawPoints;
                    dropCountdown -= rawPoints;
                    if (pendingScore > 0) {
                        int drop = GameMidlet.randomBelow(pendingScore / 2 + 1);
                        pendingScore -= drop;
                        currentScore += drop;
                    }
                    // A drop needs the reward counter used up, a drop point, and cooldown 0.
                    // cooldown 3 spaces drops at least 3 ticks apart. A negative slot from allocEntry
                    // means no item was placed.
                    if (dropCountdown <= 0 && dropX >= 0 && dropY >= 0 && cooldown == 0) {
                        cooldown = 3;
                        dropCountdown += dropInterval;
                        i = allocEntry(120 + pickPowerUpKind(), dropX, dropY, true);
                        if (i >= 0)
                            insertSorted((short) (i + 100));
                    }
                }

                if (timer % 2 == 0)
                    updateVisibility();

                // Above detailLevel 30, frames advance every tick, otherwise on odd ticks only.
                if (detailLevel > 30 || timer % 2 == 1)
                    advanceFrames();

                if (!sceneActive) {
                    // The target is the top-left corner that centres the player. During a fade it
                    // follows the preset path indexed by hintIndex.
                    focusX = (short) (playerX + GameMidlet.spriteData[154] / 2 - screenWidth / 2);
                    focusY = (short) (playerY + GameMidlet.spriteData[155] / 2 - playAreaHeight / 2);
                } else {
                    focusX = hintX[hintIndex];
                    focusY = hintY[hintIndex];
                }
                // Together these two tests always set viewTargetX to focusX.
                if (focusX > viewTargetX)
                    viewTargetX = focusX;
                if (focusX < viewTargetX)
                    viewTargetX = focusX;
                if (focusY > viewTargetY)
                    viewTargetY = focusY;
                if (focusY < viewTargetY)
                    viewTargetY = focusY;

                // While the hose is connected, the view is pushed so the anchor stays at least 16 scaled
                // pixels inside each edge.
                if (hoseConnected && !sceneActive) {
                    int margin = 16 * scaleNumerator / scaleDivisor;
                    if (anchorX - margin < viewTargetX)
                        viewTargetX = (short) (anchorX - margin);
                    if (anchorY - margin < viewTargetY)
                        viewTargetY = (short) (anchorY - margin);
                    if (anchorX + margin > viewTargetX + screenWidth)
                        viewTargetX = (short) (anchorX - screenWidth + margin);
                    if (anchorY + margin > viewTargetY + playAreaHeight)
                        viewTargetY = (short) (anchorY - playAreaHeight + margin);
                }

                if (viewTargetX < 0) viewTargetX = 0;
                // The bound uses 24 scaled pixels per map column or row, not tileWidth or
                // tileHeight.
                if (viewTargetX > 24 * scaleNumerator / scaleDivisor * mapWidth - screenWidth)
                    viewTargetX = (short) (24 * scaleNumerator / scaleDivisor * mapWidth - screenWidth);
                if (viewTargetY < 0) viewTargetY = 0;
                if (viewTargetY > 24 * scaleNumerator / scaleDivisor * mapHeight - playAreaHeight)
                    viewTargetY = (short) (24 * scaleNumerator / scaleDivisor * mapHeight - playAreaHeight);

                if (!sceneActive) {
                    // The view closes half the gap each tick.
                    if (viewTargetY < scrollY) scrollY += (viewTargetY - scrollY) / 2;
                    if (viewTargetY > scrollY) scrollY += (viewTargetY - scrollY) / 2;
                    if (viewTargetX < scrollX) scrollX += (viewTargetX - scrollX) / 2;
                    if (viewTargetX > scrollX) scrollX += (viewTargetX - scrollX) / 2;
                } else {
                    // During a fade each step is capped at a quarter of the view, and the ±1 snap
                    // below lets the view land exactly on the target so the equality test can
                    // pass.
                    if (viewTargetY < scrollY) {
                        int step = (viewTargetY - scrollY) / 2;
                        if (step < -playAreaHeight / 4) step = -playAreaHeight / 4;
                        scrollY += step;
                    }
                    if (viewTargetY > scrollY) {
                        int step = (viewTargetY - scrollY) / 2;
                        if (step > playAreaHeight / 4) step = playAreaHeight / 4;
                        scrollY += step;
                    }
                    if (viewTargetX < scrollX) {
                        int step = (viewTargetX - scrollX) / 2;
                        if (step < -screenWidth / 4) step = -screenWidth / 4;
                        scrollX += step;
                    }
                    if (viewTargetX > scrollX) {
                        int step = (viewTargetX - scrollX) / 2;
                        if (step > screenWidth / 4) step = screenWidth / 4;
                        scrollX += step;
                    }

                    if (scrollX == viewTargetX && scrollY == viewTargetY) {
                        // missionNumber and scriptStep are 1-based. Event code 66 makes sure a
                        // kind-50 item exists and its timer is running.
                        if (missionScripts[missionNumber - 1][(scriptStep - 1) * 2 + 1] == 66) {
                            int keyEntry = -1;
                            for (i = 0; i < 100; i++)
                                if (itemTable[i][2] == 50) keyEntry = i;
                            if (keyEntry < 0) {
                                int kx = mapWidth / 2;
                                int ky = mapHeight / 2;
                                // Look for a free floor tile for the key
                                while ((tileData[kx][ky][1] & 64) == 64 || (tileData[kx][ky][0] & 63) < 12 || (tileData[kx][ky][0] & 63) > 39) {
                                    kx = GameMidlet.randomBelow(mapWidth - 4) + 2;
                                    ky = GameMidlet.randomBelow(mapHeight - 4) + 2;
                                }
                                i = allocEntry(50, kx * tileWidth, ky * tileHeight, true);
                                if (i >= 0) {
                                    insertSorted((short) (i + 100));
                                    itemTable[i][3] = 30000;
                                }
                            } else if (itemTable[keyEntry][3] == 0)
                                itemTable[keyEntry][3] = 30000;
                        }
                        // The preset index advances every hintStepPeriod + 1 ticks and stops at the
                        // last of hintCount entries.
                        if (hintIndex < hintCount - 1) {
                            if (hintTimer > 0)
                                hintTimer--;
                            else {
                                hintTimer = hintStepPeriod;
                                hintIndex++;
                            }
                        }
                    }

                    if (scrollY == viewTargetY + 1 || scrollY == viewTargetY - 1)
                        scrollY = viewTargetY;
                    if (scrollX == viewTargetX + 1 || scrollX == viewTargetX - 1)
                        scrollX = viewTargetX;
                }
                break;
            case 84:
                if (menuOpening) {
                    // The slide speed grows by 1 per tick up to 10 and stops at the target.
                    // Finishing the inward slide resumes gameplay on screen 81.
                    curtainHeight -= curtainSpeed * scaleNumerator / scaleDivisor;
                    if (curtainSpeed < 10) curtainSpeed++;
                    if (curtainHeight <= GameMidlet.spriteData[665]) {
                        curtainHeight = GameMidlet.spriteData[665];
                        menuOpening = false;
                    }
                }
                if (menuClosing) {
                    curtainHeight += curtainSpeed * scaleNumerator / scaleDivisor;
                    if (curtainSpeed < 10) curtainSpeed++;
                    if (curtainHeight >= menuY) {
                        curtainHeight = (short) menuY;
                        menuClosing = false;
                        GameMidlet.releaseAll();
                        GameMidlet.isSettingSet(3);
                        if (GameMidlet.isSettingSet(1)) GameMidlet.requestTrack(6);
                        setScreen(81);
                    }
                }
                break;
            case 97:
                // Count the remaining time into the bonus score
                timer -= countStep;
                if (timer < 0) {
                    timeBonusScore += timeBonusRate * countStep;
                    timeBonusScore += timer * timeBonusRate;
                    timer = 0;
                    countStep = 0;
                    if (!countFinished) {
                        countFinished = true;
                        GameMidlet.releaseAll();
                        GameMidlet.requestTrack(15);
                    }
                } else {
                    timeBonusScore += timeBonusRate * countStep;
                }
                if (countStep < 25 && timer > 0) {
                    countStep++;
                }
                break;
            case 113:
                if (keyCooldown > 0) {
                    keyCooldown--;
                }
                if (screenClosing) {
                    transitionTimer--;
                    // The countdown acts once transitionTimer drops below 0. storyScene 102 resumes with
                    // tutorialMode taken from tutorialChosen, and 107 saves and returns to screen 0. 103
                    // and 104, set by the lives and timeout paths, restore the score, take 50 from
                    // currentDifficulty into the 1-based levelDifficulty entry and retry.
                    if (transitionTimer < 0) {
                        if (storyScene == 102) {
                            screenClosing = false;
                            tutorialMode = tutorialChosen;
                            setScreen(80);
                        }
                        if (storyScene == 107) {
                            screenClosing = false;
                            GameMidlet.releaseAll();
                            lastDirection = -1;
                            GameMidlet.requestTrack(1);
                            if (bestCampaignScore < currentScore)
                                bestCampaignScore = currentScore;
                            saveGame();
                            GameMidlet.history.removeAllElements();
                            GameMidlet.enterScreen(0);
                            GameMidlet.enableInput();
                        }
                        if (storyScene == 103 || storyScene == 104) {
                            screenClosing = false;
                            currentScore = levelStartScore;
                            if (!difficultyLocked) {
                                currentDifficulty -= 50;
                                if (currentDifficulty < 0) currentDifficulty = 0;
                                if (currentDifficulty > 1000) currentDifficulty = 1000;
                                levelDifficulty[currentLevelNumber - 1] = currentDifficulty;
                            }
                            setScreen(80);
                        }
                    }
                }
                if (storyPicture == 43) {
                    eventTick++;
                    if (eventTick == eventInterval) {
                        eventInterval = (short) (10 + GameMidlet.randomBelow(8));
                        eventTick = 0;
                        int l = 0;
                        // Every 10..17 ticks the first free row (column 4 == 0) is started.
                        // Setting l to 10 ends the search.
                        while (l < 10) {
                            if (bubbles[l][4] == 0) {
                                bubbles[l][4] = 1;
                                bubbles[l][3] = (short) GameMidlet.randomBelow(32);
                                bubbles[l][2] = 0;
                                bubbles[l][0] = 0;
                                bubbles[l][1] = 0;
                                l = 10;
                            }
                            l++;
                        }
                    }
                    int j = 0;
                    while (j < 10) {
                        // Column 3 is age and column 2 a frame that cycles 0..3 every 4 ticks.
                        // Column 1 rises each tick and column 0 sways from offsetTable. A row is
                        // freed at age 50, and a random start age of 0..31 gives a life of 19..50
                        // ticks.
                        if (bubbles[j][4] == 1) {
                            bubbles[j][3]++;
                            if (bubbles[j][3] % 4 == 0) {
                                bubbles[j][2]++;
                                if (bubbles[j][2] > 3)
                                    bubbles[j][2] = 0;
                            }
                            bubbles[j][1] -= scaleNumerator / scaleDivisor;
                            bubbles[j][0] = (short) (offsetTable[(bubbles[j][3] * 2) % 32][0] * scaleNumerator / (scaleDivisor * 100));
                            if (bubbles[j][3] == 50) {
                                bubbles[j][4] = 0;
                            }
                        }
                        j++;
                    }
                }
                if (viewTargetX < scrollX)
                    scrollX += (viewTargetX - scrollX) / 2;
                if (viewTargetX > scrollX)
                    scrollX += (viewTargetX - scrollX) / 2;
                // Entering this screen starts the 16-tick countdown once.
                if (sceneEnding) {
                    sceneEnding = false;
                    screenClosing = true;
                    transitionTimer = 16;
                }
                break;
        }
    }

   public void drawFrame(Graphics graphics) {
      GameMidlet.resetClip(graphics, 0, 0, screenWidth, screenHeight);
      if (paused && loadingTask == null) {
         // Bit 30 (1 << 30) is set for the duration of the paused draw. The mask at the end clears
         // only that bit and keeps the others.
         repaintFlags |= 1073741824;
         if ((repaintFlags & 1073741824) != 0) {
            int height = fonts[1].getHeight();
            int red = GameMidlet.shade(64);
            // The box sits two text lines plus 10 px above the bottom. The three shades below step
            // 8 brighter and 4 px further in each time.
            int boxY = screenHeight - GameMidlet.fontHeight(1) * 2 - 10;
            graphics.setColor(red, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(red + 8, 0, 0);
            graphics.fillRect(4, boxY - height - 16, screenWidth - 8, 2 * height + 36);
            graphics.setColor(red + 16, 0, 0);
            graphics.fillRect(8, boxY - height - 8, screenWidth - 16, 2 * height + 24);
            graphics.setColor(red + 24, 0, 0);
            graphics.fillRect(12, boxY - height, screenWidth - 24, 2 * height + 12);
            GameMidlet.drawText(graphics, screenWidth / 2, boxY + GameMidlet.fontHeight(1) / 2 + 8, GameMidlet.getString(96) + " " + GameMidlet.getString(35), 1, 1, 8, palette[11], 0);
            GameMidlet.drawText(graphics, screenWidth / 2, boxY - 8, GameMidlet.getString(80), 1, 1, 8, palette[11], 0);
            if (screenId == 81 && (!GameMidlet.menusEnabled || GameMidlet.currentScreen == -1)) {
               // scaleNumerator / scaleDivisor is the pixel scale, and integer division truncates it.
               // With 3/2 the inset 2*3/2 is 3 px.
               drawMinimap(graphics, 2 * scaleNumerator / scaleDivisor, 2 * scaleNumerator / scaleDivisor, screenWidth - 4 * scaleNumerator / scaleDivisor, boxY - 4 * scaleNumerator / scaleDivisor - 8);
            }

            // Counts down one per paused frame and flashes white on odd values. Starting at 4
            // gives white on 3 and 1, which is two flashes.
            if (blinkCount > 0) {
               --blinkCount;
               if (blinkCount % 2 == 1) {
                  graphics.setColor(255, 255, 255);
                  graphics.fillRect(0, 0, screenWidth, screenHeight);
               }
            }

            repaintFlags &= -1073741825;
         }
      } else {
         if (!GameMidlet.menusEnabled || GameMidlet.currentScreen == -1 || (GameMidlet.menuFlags & 2) != 0) {
            this.drawScreen(graphics, screenId);
         }

         if (GameMidlet.menusEnabled && GameMidlet.currentScreen != -1 && !GameMidlet.dialogHidden) {
            GameMidlet.drawDialog(graphics, GameMidlet.currentScreen);
         }
      }

   }

   public void drawScreen(Graphics graphics, int id) {
      switch (id) {
         case 1:
         case 2:
            if (logoReady) {
               try {
                  // An index outside palette, or any other failure in the lookup, falls back to
                  // white.
                  graphics.setColor(palette[17 + splashIndex - 1]);
               } catch (Exception ex) {
                  graphics.setColor(16777215);
               }

               graphics.fillRect(0, 0, screenWidth, screenHeight);
               if (backImage != null) {
                  // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
                  graphics.drawImage(backImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
               }
            }
            break;
         case 5:
            graphics.setColor(8521746);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            GameMidlet.drawSprite(graphics, screenWidth >> 1, screenHeight >> 1, 0, 0);
            break;
         case 9:
            try {
               if (GameMidlet.textsLoaded && loadingTask != null && GameMidlet.getString(93) != "") {
                  int centerX = screenWidth >> 1;
                  int y = screenHeight >> 1;
                  switch(loadingTask.type) {
                     case 1: {
                        int height = fonts[1].getHeight();
                        int imageHeight = 0;
                        int halfImageHeight = 0;
                        int gap = height;
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.setColor(6916527);

                        try {
                           // Loaded once and kept. If loading fails, backImage stays null and the
                           // layout reserves no image height.
                           if (backImage == null) {
                              backImage = Image.createImage("/s03.png");
                           }
                        } catch (Exception ex) {
                        }

                        if (backImage != null) {
                           imageHeight = backImage.getHeight();
                           halfImageHeight = backImage.getHeight() / 2;
                        }

                        // limit is the bottom edge of the image when it is centred. total is the
                        // image plus text, the two gaps and 16 px for the bar. Example on a 320 px
                        // screen with a 100 px image and 16 px font: limit 210, total 164, so gap
                        // grows by 23 to 39. Content that is too tall moves up instead.
                        int limit = halfImageHeight + (screenHeight >> 1);
                        int total = imageHeight + (height + gap * 2 + 8 + 4 + 4);
                        if (total > limit) {
                           y -= total - limit;
                        } else {
                           gap += (limit - total) / 2;
                        }

                        if (backImage != null) {
                           graphics.drawImage(backImage, centerX, y, Graphics.HCENTER | Graphics.VCENTER);
                           y = y + backImage.getHeight() / 2 + gap;
                        }

                        graphics.setColor(0);
                        String message = GameMidlet.getString(93);

                        try {
                           // Anchor 17 is TOP|HCENTER.
                           graphics.drawString(message, centerX, y, Graphics.TOP | Graphics.HCENTER);
                           y += height;
                        } catch (Exception ex) {
                        }

                        y += 4;
                        break;
                     }
                     case 9: {
                        int height = fonts[1].getHeight();
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);

                        try {
                           GameMidlet.drawText(graphics, centerX, y - height, GameMidlet.getString(94), 1, 1, 0, GameMidlet.colors[1], GameMidlet.colors[1]);
                        } catch (Exception ex) {
                        }

                        y += 4;
                        graphics.setColor(GameMidlet.colors[1]);
                        break;
                     }
                     default: {
                        int height = fonts[1].getHeight();
                        y += height;
                        int red = GameMidlet.shade(64);
                        graphics.setColor(red, 0, 0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.setColor(red + 8, 0, 0);
                        graphics.fillRect(4, y - height - 16, screenWidth - 8, height + 24);
                        graphics.setColor(red + 16, 0, 0);
                        graphics.fillRect(8, y - height - 8, screenWidth - 16, height + 12);
                        graphics.setColor(red + 24, 0, 0);
                        graphics.fillRect(12, y - height, screenWidth - 24, height);

                        try {
                           GameMidlet.drawText(graphics, centerX, y - height, GameMidlet.getString(93), 1, 1, 8, palette[7], palette[8]);
                           // -1 means no selection, so the level line and wrapped text are
                           // skipped.
                           if (levelTextId != -1) {
                              GameMidlet.drawText(graphics, screenWidth / 2, (y - height) / 4, GameMidlet.getString(49) + " " + currentLevelNumber, 1, 1, 0, 16777215, 0);
                              drawWrappedText(GameMidlet.getString(levelTextId), 5, 1, graphics, 1, 16777215, 0);
                           }
                        } catch (Exception ex) {
                        }

                        y += 4;
                        graphics.setColor(palette[11]);
                        break;
                     }
                  }

                  int percent = 0;

                  try {
                     percent = ProgressTask.progress;
                  } catch (Exception ex) {
                  }

                  // Only the top is clamped, so the fill never grows past the outline.
                  if (percent > 100) {
                     percent = 100;
                  }

                  // progress bar
                  graphics.drawRect(centerX - (screenWidth >> 1) / 2, y, screenWidth >> 1, 8);
                  // On a 240 px screen the outline is 120 px wide, and the fill at 100% is 117 px
                  // starting 2 px inside.
                  graphics.fillRect(centerX + 2 - (screenWidth >> 1) / 2, y + 2, ((screenWidth >> 1) - 3) * percent / 100, 5);
               }
            } catch (Exception ex) {
            }
            break;
         case 81:
            GameMidlet.resetClip(graphics, 0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            short viewX = scrollX;
            short viewY = scrollY;
            // Draw order sets stacking: map, objects, boss, top layer, jet, bursts, effects,
            // transitions, then HUD last.
            drawMapLayer(graphics, viewX, viewY);
            drawObjectLayer(graphics, viewX, viewY);
            if (!sceneActive && tutorialMode && (tutorialStep == 13 || tutorialStep == 14)) {
               drawBossLayer(graphics, viewX, viewY, bossOffsetX);
            }

            drawTopLayer(graphics, viewX, viewY);
            if (hoseConnected) {
               int offsetX = 0;
               int offsetY = 0;
               if (playerDirection == 0) {
                  offsetX = -2 * scaleNumerator / scaleDivisor;
                  offsetY = 10 * scaleNumerator / scaleDivisor;
               }

               if (playerDirection == 1) {
                  offsetX = 2 * scaleNumerator / scaleDivisor;
                  offsetY = -10 * scaleNumerator / scaleDivisor;
               }

               if (playerDirection == 3) {
                  offsetX = 12 * scaleNumerator / scaleDivisor;
                  offsetY = 3 * scaleNumerator / scaleDivisor;
               }

               if (playerDirection == 2) {
                  offsetX = -12 * scaleNumerator / scaleDivisor;
                  offsetY = 3 * scaleNumerator / scaleDivisor;
               }

               // aimDir 0–3 is checked after playerDirection, so a set aim overrides the facing
               // offsets.
               if (aimDir == 0) {
                  offsetX = 4 * scaleNumerator / scaleDivisor;
                  offsetY = 9 * scaleNumerator / scaleDivisor;
               }

               if (aimDir == 1) {
                  offsetX = -9 * scaleNumerator / scaleDivisor;
                  offsetY = 9 * scaleNumerator / scaleDivisor;
               }

               if (aimDir == 2) {
                  offsetX = -6 * scaleNumerator / scaleDivisor;
                  offsetY = -3 * scaleNumerator / scaleDivisor;
               }

               if (aimDir == 3) {
                  offsetX = 9 * scaleNumerator / scaleDivisor;
                  offsetY = -3 * scaleNumerator / scaleDivisor;
               }

               // Offsets are measured from the centre of sprite frame 154/155.
               drawBurst(graphics, viewX, viewY, playerX + offsetX + GameMidlet.spriteData[154] / 2, playerY + offsetY + GameMidlet.spriteData[155] / 2, shotPower * scaleNumerator / scaleDivisor, aimAngle, effectDensity);
               drawBurst(graphics, viewX, viewY, playerX + offsetX + GameMidlet.spriteData[154] / 2, playerY + offsetY + GameMidlet.spriteData[155] / 2, shotPower * scaleNumerator / scaleDivisor, aimAngle, effectDensity);
            }

            if (megaBlastTimer > 0) {
               // The radius grows as megaBlastTimer counts down: 20 - megaBlastTimer.
               drawDebrisField(graphics, viewX, viewY, (short)(playerX + GameMidlet.spriteData[154] / 2), (short)(playerY + GameMidlet.spriteData[155] / 2), 20 - megaBlastTimer, 5 * effectDensity / 100, 2);
            }

            if (roundSprayLevel > 0) {
               drawDebrisField(graphics, viewX, viewY, (short)(playerX + GameMidlet.spriteData[154] / 2), (short)(playerY + GameMidlet.spriteData[155] / 2), roundSprayLevel / 2 + 1, 5 * effectDensity / 100, 3);
            }

            if (stunBlastTimer > 7) {
               // Drawn only while stunBlastTimer is above 7. The radius is 1 at 20 and grows to 25 at
               // 8.
               drawDebrisField(graphics, viewX, viewY, (short)(playerX + GameMidlet.spriteData[154] / 2), (short)(playerY + GameMidlet.spriteData[155] / 2), 41 - stunBlastTimer * 2, 5 * effectDensity / 100, 1);
            }

            drawFloatingTexts(graphics);
            if (screenClosing && transitionTimer <= 16) {
               drawTransition(graphics, transitionTimer);
            }

            if (fadingIn) {
               // Runs the same 16-step transition in reverse.
               drawTransition(graphics, 16 - transitionTimer);
            }

            if (!sceneActive) {
               drawRightSoftKey(graphics);
               drawPowerUpIcons(graphics);
               if (endlessMode && !fadingIn && !screenClosing) {
                  drawTopPanel(graphics, true, true, true, (short)0);
                  drawBottomPanel(graphics, false, true, true, (short)0);
               } else if (tutorialMode) {
                  if (!fadingIn && !screenClosing) {
                     drawTopPanel(graphics, tutorialTimerShown, tutorialScoreShown, true, (short)0);
                     drawBottomPanel(graphics, true, true, false, (short)0);
                  }
               } else if (!fadingIn && !screenClosing) {
                  drawTopPanel(graphics, true, true, true, (short)0);
                  drawBottomPanel(graphics, true, true, true, (short)0);
               }

               if (goalMode == 7 && chaseX != -1 && chaseY != -1 && detailLevel >= 20) {
                  // The last argument is ((w + h) / 4) squared. On 240x320 it is 140 * 140 =
                  // 19600.
                  drawTargetPointer(graphics, playerX, playerY, chaseX, chaseY, (screenWidth + screenHeight) / 4 * ((screenWidth + screenHeight) / 4));
               }

               if (goalMode == 6 && chaseX != -1 && chaseY != -1 && detailLevel >= 20) {
                  drawTargetPointer(graphics, playerX, playerY, chaseX, chaseY, (screenWidth + screenHeight) / 4 * ((screenWidth + screenHeight) / 4));
               }

               if (tutorialMarkerShown && tutorialMode) {
                  if (detailLevel >= 20) {
                     drawTargetPointer(graphics, playerX, playerY, chaseX, chaseY, (screenWidth + screenHeight) / 4 * ((screenWidth + screenHeight) / 4));
                  }

                  drawTargetArrows(graphics, viewX, viewY, markerEdges);
               }

               if (dimming) {
                  drawLetterbox(graphics, fadeAlpha);
               }
            } else {
               drawLetterbox(graphics, fadeAlpha);
               if (tutorialMode && !fadingIn && !screenClosing) {
                  // The panels slide off the top and the bottom at twice the fade value, the top
                  // one negative and the bottom one positive.
                  drawTopPanel(graphics, tutorialTimerShown, tutorialScoreShown, true, (short)(-fadeAlpha * 2));
                  drawBottomPanel(graphics, true, true, false, (short)(fadeAlpha * 2));
               } else if (!fadingIn && !screenClosing) {
                  drawTopPanel(graphics, true, true, true, (short)(-fadeAlpha * 2));
                  drawBottomPanel(graphics, true, true, true, (short)(fadeAlpha * 2));
               }

               // The backdrop appears once the fade passes 30.
               if (fadeAlpha > 30 && !screenClosing) {
                  drawDialogPanel(graphics);
               }
            }
            break;
         case 84:
            drawUpgradeMenu(graphics);
            drawMenu(graphics, curtainHeight);
            drawBottomPanel(graphics, true, false, false, (short)0);
            drawRightSoftKey(graphics);
            break;
         case 97:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawTimer(graphics, timerX, timerRowY);
            // timerDigitX is used here as a running x position for the timer digits.
            timerDigitX = timerX + GameMidlet.spriteData[844] + 2 * scaleNumerator / scaleDivisor;
            // timer counts 600 per minute and 10 per second. The start value 6000 shows "10" and
            // "00". 1234 shows "2" and "03".
            GameMidlet.drawText(graphics, timerDigitX, timerRowY + 2 * scaleNumerator / scaleDivisor, "" + timer / 600, 99, 0, 90, 0, 0);
            timerDigitX += GameMidlet.spriteData[904];
            GameMidlet.drawSprite(graphics, timerDigitX, timerRowY + 2 * scaleNumerator / scaleDivisor, 91, 2);
            timerDigitX += GameMidlet.spriteData[914];
            // Pads single-digit seconds with a leading zero.
            if (timer % 600 >= 100) {
               GameMidlet.drawText(graphics, timerDigitX, timerRowY + 2 * scaleNumerator / scaleDivisor, "" + timer % 600 / 10, 99, 0, 90, 0, 0);
            } else {
               GameMidlet.drawText(graphics, timerDigitX, timerRowY + 2 * scaleNumerator / scaleDivisor, "0" + timer % 600 / 10, 99, 0, 90, 0, 0);
            }

            drawDigits(graphics, infoX, rowY, timeBonusScore);
            GameMidlet.drawSprite(graphics, (screenWidth - GameMidlet.spriteData[554]) / 2, resultPictureY, 55, 0);
            GameMidlet.drawSprite(graphics, (screenWidth - GameMidlet.spriteData[554]) / 2 + 36 * scaleNumerator / scaleDivisor, resultPictureY + 28 * scaleNumerator / scaleDivisor, 59, 0);
            GameMidlet.drawSprite(graphics, (screenWidth - GameMidlet.spriteData[554]) / 2 + 15 * scaleNumerator / scaleDivisor, resultPictureY + 32 * scaleNumerator / scaleDivisor, 56, 0);
            drawRightSoftKey(graphics);
            drawLeftSoftKey(graphics);
            break;
         case 113:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawDialogPanel(graphics);
            if (storyPicture >= 32 && storyPicture <= 41) {
               GameMidlet.drawSprite(graphics, storyPictureX - scrollX, storyPictureY, 55, 0);
            }

            if (storyPicture == 34 || storyPicture == 38 || storyPicture == 39 || storyPicture == 37 || storyPicture == 40 || storyPicture == 41) {
               GameMidlet.drawSprite(graphics, storyPictureX - scrollX + 15 * scaleNumerator / scaleDivisor, storyPictureY + 32 * scaleNumerator / scaleDivisor, 56, 0);
            }

            if (storyPicture == 32 || storyPicture == 35) {
               GameMidlet.drawSprite(graphics, storyPictureX - scrollX + 15 * scaleNumerator / scaleDivisor, storyPictureY + 32 * scaleNumerator / scaleDivisor, 58, 0);
            }

            if (storyPicture == 33 || storyPicture == 36) {
               GameMidlet.drawSprite(graphics, storyPictureX - scrollX + 15 * scaleNumerator / scaleDivisor, storyPictureY + 32 * scaleNumerator / scaleDivisor, 57, 0);
            }

            if (storyPicture == 40 || storyPicture == 41) {
               GameMidlet.drawSprite(graphics, storyPictureX - scrollX + 36 * scaleNumerator / scaleDivisor, storyPictureY + 28 * scaleNumerator / scaleDivisor, 59, 0);
            }

            if (storyPicture == 42) {
               GameMidlet.drawSprite(graphics, storyPictureX - scrollX + 37 * scaleNumerator / scaleDivisor, storyPictureY + 28 * scaleNumerator / scaleDivisor, 60, 0);
            }

            if (storyPicture == 38 || storyPicture == 39) {
               GameMidlet.drawSprite(graphics, storyPictureX - scrollX + 31 * scaleNumerator / scaleDivisor, storyPictureY + 27 * scaleNumerator / scaleDivisor, 62, 0);
            }

            if (storyPicture == 35 || storyPicture == 36 || storyPicture == 37 || storyPicture == 41 || storyPicture == 39) {
               GameMidlet.drawSprite(graphics, sidePictureX - scrollX, sidePictureY, 61, 0);
            }

            if (storyPicture == 43) {
               // Rows run from 9 down to 0, so row 0 is drawn on top. The table needs at least 10
               // rows. Column 4 == 1 marks a visible row, and column 2 is the frame, with 3 shown
               // as frame 1.
               for(int row = 9; row >= 0; --row) {
                  if (bubbles[row][4] == 1) {
                     short frame = bubbles[row][2];
                     if (bubbles[row][2] == 3) {
                        frame = 1;
                     }

                     GameMidlet.drawSprite(graphics, storyPictureX - scrollX + bubbles[row][0] + GameMidlet.spriteData[554] / 2 - 10 * scaleNumerator / scaleDivisor, storyPictureY + bubbles[row][1] + GameMidlet.spriteData[555] / 2 - 10 * scaleNumerator / scaleDivisor, 63, frame);
                  }
               }
            }

            if (screenClosing) {
               drawTransition(graphics, transitionTimer);
            }
            break;
         default:
            break;
      }

   }

   protected void keyPressed(int keyCode) {
      // Marks every action as released and applies it, so a new press first drops all held keys
      // back to 10. Only one action stays active after this.
      resetKeys();
      updateKeys();
      int action = -1;
      switch (keyCode) {
         case -7:
            action = 17;
            break;
         case -6:
            action = 18;
            break;
         case -5:
            action = 4;
            break;
         case -4:
            action = 2;
            break;
         case -3:
            action = 1;
            break;
         case -2:
            action = 3;
            break;
         case -1:
            action = 0;
            break;
         // 35 and 42 are '#' and '*'. 48–57 are the digits 0–9, mapped to actions 5–14.
         case Canvas.KEY_POUND:
            action = 15;
            break;
         case Canvas.KEY_STAR:
            action = 16;
            break;
         case Canvas.KEY_NUM0:
            action = 5;
            break;
         case Canvas.KEY_NUM1:
            action = 6;
            break;
         case Canvas.KEY_NUM2:
            action = 7;
            break;
         case Canvas.KEY_NUM3:
            action = 8;
            break;
         case Canvas.KEY_NUM4:
            action = 9;
            break;
         case Canvas.KEY_NUM5:
            action = 10;
            break;
         case Canvas.KEY_NUM6:
            action = 11;
            break;
         case Canvas.KEY_NUM7:
            action = 12;
            break;
         case Canvas.KEY_NUM8:
            action = 13;
            break;
         case Canvas.KEY_NUM9:
            action = 14;
      }

      if (action >= 0) {
         // In states 1 and 2 a key press is not recorded. It only resets epoch.
         if (screenId != 2 && screenId != 1) {
            // 20 means went down since the last update. updateKeys turns it into 30, meaning held.
            keyStates[action] = 20;
            keyReleases[action] = 0;
         } else {
            epoch = 0L;
         }
      }

   }

   /**
    * Auto-repeat is ignored. Held keys repeat only through isKeyHeld on entries whose mode byte is
    * 15.
    */
   protected void keyRepeated(int keyCode) {
   }

   /**
    * Only marks a release. The key stays in its current state until the next updateKeys turns the
    * mark into 10.
    */
   protected void keyReleased(int keyCode) {
      switch (keyCode) {
         case -7:
            keyReleases[17] = 10;
            break;
         case -6:
            keyReleases[18] = 10;
            break;
         case -5:
            keyReleases[4] = 10;
            break;
         case -4:
            keyReleases[2] = 10;
            break;
         case -3:
            keyReleases[1] = 10;
            break;
         case -2:
            keyReleases[3] = 10;
            break;
         case -1:
            keyReleases[0] = 10;
            break;
         case Canvas.KEY_POUND:
            keyReleases[15] = 10;
            break;
         case Canvas.KEY_STAR:
            keyReleases[16] = 10;
            break;
         case Canvas.KEY_NUM0:
            keyReleases[5] = 10;
            break;
         case Canvas.KEY_NUM1:
            keyReleases[6] = 10;
            break;
         case Canvas.KEY_NUM2:
            keyReleases[7] = 10;
            break;
         case Canvas.KEY_NUM3:
            keyReleases[8] = 10;
            break;
         case Canvas.KEY_NUM4:
            keyReleases[9] = 10;
            break;
         case Canvas.KEY_NUM5:
            keyReleases[10] = 10;
            break;
         case Canvas.KEY_NUM6:
            keyReleases[11] = 10;
            break;
         case Canvas.KEY_NUM7:
            keyReleases[12] = 10;
            break;
         case Canvas.KEY_NUM8:
            keyReleases[13] = 10;
            break;
         case Canvas.KEY_NUM9:
            keyReleases[14] = 10;
      }

   }

   static void resetKeys() {
      for(int i = 0; i < 22; ++i) {
         keyReleases[i] = 10;
      }

   }

   /**
    * Once per key event, turns raw key states into per-entry states in bindingStates: 5 means one of
    * the entry's keys went down this update, 10 means held, 0 means none. A press is reported as 5
    * for exactly one update, because the loop below moves it from 20 to 30 only after every entry
    * has been scanned.
    */
   static void updateKeys() {
      int count = keyBindingCount;
      int entry = 0;

      while(true) {
         while(true) {
            int patternIndex;
            if (entry >= count) {
               // Runs after the entries are scanned, so a key pressed and released before this
               // update still counts as pressed once. A pending release (10 or 40) drops the key
               // to 10 and clears the release mark.
               for(entry = 0; entry < 22; ++entry) {
                  if (keyStates[entry] == 20) {
                     keyStates[entry] = 30;
                  }

                  if (keyReleases[entry] == 10 || keyReleases[entry] == 40) {
                     keyStates[entry] = 10;
                     keyReleases[entry] = 0;
                  }
               }

               return;
            }

            // Entry layout: [0] is the key code looked up by findKeyIndex, [1] is the repeat mode,
            // and [2] onward are action slots into keyStates.
            byte[] pattern = keyBindings[entry];
            // This always finds a slot, because the code comes from the table itself. If two
            // entries share a code, both write the later entry's slot, and the last one scanned
            // wins.
            patternIndex = findKeyIndex(pattern[0]);
            int length = pattern.length;
            boolean held = false;
            boolean pressed = false;

            for(int k = 2; k < length; ++k) {
               int key = pattern[k];
               if (keyStates[key] == 20) {
                  pressed = true;
               } else if (keyStates[key] == 30) {
                  held = true;
               }
            }

            if (pressed) {
               bindingStates[patternIndex] = 5;
            } else if (held) {
               bindingStates[patternIndex] = 10;
            } else {
               bindingStates[patternIndex] = 0;
            }

            ++entry;
         }
      }
   }

   static int findKeyIndex(int command) {
      int found = -1;

      // Searches from the end, so with duplicate codes the highest index is returned. -1 means the
      // code is not in the table.
      for(int index = keyBindingCount - 1; index >= 0; --index) {
         if (command == keyBindings[index][0]) {
            found = index;
            break;
         }
      }

      return found;
   }

   /**
    * Returns true on the update the key went down, and on later held updates only when the entry's
    * mode byte is 15. An unknown code gives false.
    */
   static boolean isKeyHeld(int command) {
      boolean held = false;
      int index = findKeyIndex(command);
      if (index >= 0) {
         held = bindingStates[index] == 5;
         if (!held) {
            byte[] pattern = keyBindings[index];
            boolean repeating;
            if (bindingStates[index] == 10) {
               repeating = true;
            } else {
               repeating = false;
            }

            if (repeating) {
               held = pattern[1] == 15;
            }
         }
      }

      return held;
   }

   static void clearPatternStates() {
      int length = bindingStates.length;

      for(int i = 0; i < length; ++i) {
         bindingStates[i] = 0;
      }

   }

   // Returns {header, items, item infos}.
   public static Object[] createTextBox(int width, int height, int flags, int arrowSprite) {
      Object[] buffer = new Object[3];
      int[] info = new int[13];
      info[0] = flags;
      info[2] = width;
      // A non-zero arrowSprite narrows the width by 6 scaled pixels to leave room for the arrows.
      if (arrowSprite != 0) {
         info[2] -= 6 * scaleNumerator / scaleDivisor;
      }

      info[3] = height;
      info[1] = arrowSprite;
      info[8] = 0;
      Vector items = new Vector();
      Vector itemInfos = new Vector();
      buffer[0] = info;
      buffer[1] = items;
      buffer[2] = itemInfos;
      return buffer;
   }

   /**
    * Adds one item and grows the running size in header[11] (width) and header[12] (height).
    * info[3] must already hold the font index. info[1] and info[2] are overwritten with the item's
    * width and height. Items of any other type are ignored.
    */
   public static void addTextItem(Object[] buffer, Object item, int[] info) {
      // Locks on the buffer array so concurrent appends do not interleave items with their infos.
      synchronized (buffer) {
         int[] header = (int[]) buffer[0];
         Vector items = (Vector) buffer[1];
         Vector itemInfos = (Vector) buffer[2];
         if (item instanceof String) {
            // Line height is bits 16–23 of the font's fontInfo word, minus one. The byte cast
            // makes values above 127 negative.
            int lineHeight = (byte) (fontInfo[info[3]] >> 16 & 0xff);
            lineHeight--;
            // With flag bit 0 set, the string is kept as one unwrapped item. With bits 0 and 2
            // both set, items run across: widths add and height is the maximum. With bit 0 alone,
            // items stack: width is the maximum and heights add.
            if ((header[0] & 1) == 1) {
               items.addElement(item);
               itemInfos.addElement(info);
               int stringWidth = fonts[info[3]].stringWidth((String) item);
               info[1] = stringWidth;
               info[2] = lineHeight;
               if ((header[0] & 5) == 5) {
                  header[11] += stringWidth;
                  header[12] = Math.max(header[12], lineHeight);
               } else {
                  header[11] = Math.max(header[11], stringWidth);
                  header[12] += lineHeight;
               }
            } else {
               // Wraps to header[2], the width passed to createTextBox. Every wrapped line shares
               // this same info array, so later changes to it affect all of them.
               String[] lines = GameMidlet.wrapText((String) item, fonts[info[3]], header[2], 0);
               int width;
               info[1] = width = header[2];
               info[2] = lineHeight;
               for (int index = 0; index < lines.length; index++) {
                  items.addElement(lines[index]);
                  itemInfos.addElement(info);
                  header[12] += lineHeight;
               }
               header[11] = Math.max(header[11], width);
            }
         }
         // A Byte item is a vertical gap of that many pixels, with no width.
         if (item instanceof Byte) {
            byte byteValue = ((Byte) item).byteValue();
            info[1] = 0;
            info[2] = byteValue;
            header[12] += byteValue;
            items.addElement(item);
            itemInfos.addElement(info);
         }
         if (item instanceof Integer) {
            // spriteData holds 10 shorts per sprite. Slot 4 is the width and slot 5 is the height.
            short spriteId = ((Integer) item).shortValue();
            short height = GameMidlet.spriteData[spriteId * 10 + 5];
            info[1] = GameMidlet.spriteData[spriteId * 10 + 4];
            info[2] = height;
            header[12] += height;
            items.addElement(item);
            itemInfos.addElement(info);
         }
         if (item instanceof IconText) {
            IconText iconText = (IconText) item;
            short iconHeight = GameMidlet.spriteData[iconText.sprite * 10 + 5];
            int fontHeight = (byte) (fontInfo[info[3]] >> 16 & 0xff);
            int height;
            // Height is the larger of font height minus one and the icon height.
            if (--fontHeight > iconHeight) {
               height = fontHeight;
            } else {
               height = iconHeight;
            }
            info[1] = GameMidlet.spriteData[iconText.sprite * 10 + 4] + fonts[info[3]].stringWidth(iconText.text);
            info[2] = height;
            header[12] += height;
            items.addElement(item);
            itemInfos.addElement(info);
         }
      }
   }

   public static void paintScrollPanel(Graphics g, Object[] pane, int x, int y, int anchor) {
      synchronized(pane) {
         // pane[0] holds the scroll state, pane[1] the items, pane[2] the layout of each item
         int[] state = (int[])pane[0];
         // An empty content size draws nothing and keeps the modulo below from dividing by zero.
         if (state[11] != 0 && state[12] != 0) {
            // When all content fits vertically and an arrow sprite is set, the pane moves right by
            // 6 * scaleNumerator / (2 * scaleDivisor). With scaleNumerator 10 and scaleDivisor 5 that is 6
            // pixels.
            if (state[3] >= state[12] && state[1] != 0) {
               x += 6 * scaleNumerator / (scaleDivisor * 2);
            }

            Vector items = (Vector)pane[1];
            Vector layouts = (Vector)pane[2];
            if (anchor != 0) {
               if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                  x -= state[2] / 2;
               } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                  x -= state[2];
               }

               if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                  y -= state[3] / 2;
               } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                  y -= state[3];
               }
            }

            if (!paused) {
               if (state[4] == 0) {
                  state[5] += state[9];
                  state[6] += state[10];
               }

               // Target mode eases y halfway to state[8] each frame. Going from 0 to 10 gives 5,
               // 7, 8, 9, then stops one pixel short, because (10 - 9) / 2 is 0.
               if (state[4] == 1) {
                  if (state[8] < state[6]) {
                     state[6] -= (state[6] - state[8]) / 2;
                  }

                  if (state[8] > state[6]) {
                     state[6] += (state[8] - state[6]) / 2;
                  }
               }
            }

            // Mode bit 2 wraps both offsets into the content size. Java % keeps the sign, so -3 %
            // 100 gives -3, which becomes 97. This bit wins over the modes below.
            if ((state[0] & 2) == 2) {
               state[5] %= state[11];
               state[6] %= state[12];
               if (state[5] < 0) {
                  state[5] += state[11];
               }

               if (state[6] < 0) {
                  state[6] += state[12];
               }
            } else if ((state[0] & 5) == 5) {
               if (state[11] > state[2]) {
                  state[5] %= state[11];
               } else {
                  state[5] = 0;
                  state[9] = 0;
               }
            } else if ((state[0] & 8) == 8) {
               if (state[5] > state[11] - state[2] || state[5] < 0) {
                  state[9] *= -1;
               }

               if (state[6] > state[12] - state[3] || state[6] < 0) {
                  state[10] *= -1;
               }
            } else {
               // If content is narrower than the pane, the max here is negative and x is pinned to
               // it.
               state[5] = clamp(state[5], 0, state[11] - state[2]);
               if (state[12] > state[3]) {
                  state[6] = clamp(state[6], 0, state[12] - state[3]);
               } else {
                  state[6] = 0;
                  state[10] = 0;
               }

               if (state[8] < 0) {
                  state[8] = 0;
               }

               if (state[8] > state[12] - state[3]) {
                  state[8] = state[12] - state[3];
               }
            }

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipHeight = g.getClipHeight();
            int clipWidth = g.getClipWidth();
            int left = Math.max(clipX, x);
            int top = Math.max(clipY, y);
            int width = Math.min(clipX - x + clipWidth, state[2]);
            int height = Math.min(clipY - y + clipHeight, state[3]);
            if (width > 0 && height > 0) {
               g.setClip(left, top, width, height);
               // Above the screen top the origin goes back to y, so rows stay aligned to the pane
               // rather than to the clipped edge.
               if (top >= y && y < 0) {
                  top = y;
               }

               if (left >= x && x < 0) {
                  left = x;
               }

               int start;
               int end;
               // Zero horizontal velocity lays items out top to bottom by layout[2] height.
               // Otherwise they run left to right by layout[1] width. layout[3] is the font and
               // layout[4..6] the colours.
               if (state[9] == 0) {
                  start = state[6];
                  end = start + state[3];
                  int pos = -start;

                  for(int index = 0; index < items.size(); ++index) {
                     Object item = items.elementAt(index);
                     int[] layout = (int[])layouts.elementAt(index);
                     if (pos + layout[2] < 0) {
                        pos += layout[2];
                     } else {
                        int drawY = pos + top;
                        if (item instanceof String) {
                           int drawX;
                           int align;
                           // Only an exact 1 (centre) or 8 (right) matches; combined bits such as
                           // 5 fall back to left alignment.
                           switch(layout[0] & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
                           case Graphics.HCENTER:
                              drawX = left + width / 2;
                              align = 1;
                              break;
                           case Graphics.RIGHT:
                              drawX = left + width;
                              align = 2;
                              break;
                           default:
                              drawX = left;
                              align = 0;
                           }

                           GameMidlet.drawText(g, drawX, drawY, (String)item, layout[3], align, layout[4], layout[5], layout[6]);
                        }

                        if (item instanceof Integer) {
                           short spriteId = ((Integer)item).shortValue();
                           int drawX;
                           switch(layout[0] & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
                           case Graphics.HCENTER:
                              drawX = left + (width - layout[1]) / 2;
                              break;
                           case Graphics.RIGHT:
                              drawX = left + width - layout[1];
                              break;
                           default:
                              drawX = left;
                           }

                           GameMidlet.drawSprite(g, drawX, drawY, spriteId, 0);
                        }

                        if (item instanceof IconText) {
                           IconText spriteItem = (IconText)item;
                           // Icon and text are centred in the item height. A row of 20 with an
                           // icon of 12 gives an offset of 4.
                           short iconOffset = (short)((layout[2] - GameMidlet.spriteData[spriteItem.sprite * 10 + 5]) / 2);
                           short textOffset = (short)((layout[2] - fonts[layout[3]].getHeight()) / 2);
                           int drawX;
                           switch(layout[0] & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
                           case Graphics.HCENTER:
                              drawX = left + (width - layout[1]) / 2;
                              break;
                           case Graphics.RIGHT:
                              drawX = left + width - layout[1];
                              break;
                           default:
                              drawX = left;
                           }

                           GameMidlet.drawSprite(g, drawX, drawY + iconOffset, spriteItem.sprite, 0);
                           GameMidlet.drawText(g, drawX + GameMidlet.spriteData[spriteItem.sprite * 10 + 4], drawY + textOffset, spriteItem.text, layout[3], 0, layout[4], layout[5], layout[6]);
                        }

                        pos += layout[2];
                        if (pos > end) {
                           break;
                        }
                     }
                  }
               } else {
                  start = state[5];
                  end = start + state[2];
                  int pos = -start;

                  for(int index = 0; index < items.size(); ++index) {
                     Object item = items.elementAt(index);
                     int[] layout = (int[])layouts.elementAt(index);
                     if (pos + layout[1] < 0) {
                        pos += layout[1];
                     } else {
                        int drawX = pos + left;
                        if (item instanceof String) {
                           int drawY;
                           int align;
                           // Only exactly 2 (middle) or 16 (top) match; anything else is bottom
                           // aligned.
                           switch(layout[0] & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM)) {
                           case Graphics.VCENTER:
                              drawY = top + height / 2;
                              align = 16;
                              break;
                           case Graphics.TOP:
                              drawY = top;
                              align = 0;
                              break;
                           default:
                              drawY = top + height;
                              align = 32;
                           }

                           String text = (String)item;
                           if (state[9] == 0) {
                              text = text + text;
                           }

                           GameMidlet.drawText(g, drawX, drawY, text, layout[3], align, layout[4], layout[5], layout[6]);
                        }

                        pos += layout[1];
                        if (pos > end) {
                           break;
                        }
                     }
                  }
               }

               GameMidlet.popClip(g);
               if (state[1] != 0) {
                  short arrowHeight = GameMidlet.spriteData[state[1] * 10 + 5];
                  if (state[6] > 0) {
                     GameMidlet.drawSprite(g, left + width - 1, top, state[1], 0);
                  }

                  // The down arrow shows only while content remains below the visible window, that
                  // is state[6] + state[3] < state[12].
                  if (state[3] < state[12] - state[6]) {
                     GameMidlet.drawSprite(g, left + width - 1, top + height - arrowHeight, state[1], 1);
                  }
               }

               g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
         }
      }
   }

   /**
    * When max is below min, any value not under min returns max.
    */
   private static final int clamp(int value, int min, int max) {
      if (value < min) {
         return min;
      } else {
         return value > max ? max : value;
      }
   }

   /**
    * Both velocity components change under the same lock as drawing, so a frame never sees a
    * half-updated pair.
    */
   public static void setScrollVelocity(Object[] pane, int dx, int dy) {
      synchronized(pane) {
         int[] state = (int[])pane[0];
         state[9] = dx;
         state[10] = dy;
      }
   }

   /**
    * This switches the pane to target mode. The target is clamped only at draw time, and only in
    * the default mode.
    */
   public static void scrollBy(Object[] pane, int amount) {
      int[] state = (int[])pane[0];
      state[4] = 1;
      state[8] += amount;
   }

   public void setVisible(int item, boolean visible) {
      if (visible) {
         this.itemData[item * 10 + 5] = 1;
      } else {
         this.itemData[item * 10 + 5] = 0;
      }
   }

   public void setBounds(int item, int x, int y, int width, int height) {
      this.itemData[item * 10 + 6] = (short)x;
      this.itemData[item * 10 + 7] = (short)y;
      this.itemData[item * 10 + 8] = (short)width;
      this.itemData[item * 10 + 9] = (short)height;
   }

   public void setTextArea(int item, int x, int y, int width, int height, int flags) {
      this.itemData[item * 10 + 0] = (short)x;
      this.itemData[item * 10 + 1] = (short)y;
      this.itemData[item * 10 + 2] = (short)width;
      this.itemData[item * 10 + 3] = (short)height;
      this.itemData[item * 10 + 4] = (short)flags;
      this.setVisible(item, true);
   }

   /**
    * Starting a new speed always resets the current offset to 0.
    */
   public void setScrollState(int item, int speedX, int speedY) {
      this.scrollState[item * 5 + 0] = (short)speedX;
      this.scrollState[item * 5 + 1] = (short)speedY;
      this.scrollState[item * 5 + 2] = 0;
   }

   /**
    * Setting both the delay and the countdown restarts the wait before scrolling.
    */
   public void setScrollLimit(int item, int delay) {
      this.scrollState[item * 5 + 3] = (short)delay;
      this.scrollState[item * 5 + 4] = (short)delay;
   }

   public void drawWrappedText(String text, int item, int font, Graphics g, int style, int textColor, int shadowColor) {
      if (this.itemData[item * 10 + 5] == 1) {
         boolean wrap = (this.itemData[item * 10 + 4] & 32) == 32;
         String[] lines;
         if (wrap) {
            lines = GameMidlet.wrapText(text, fonts[font], this.itemData[item * 10 + 2], 0);
         } else {
            // The shared one-element array is overwritten on every unwrapped call.
            lines = this.labelTexts;
            lines[0] = text;
         }
         this.drawTextLines(lines, item, font, g, style, textColor, shadowColor);
      }
   }

   public void drawTextLines(String[] text, int item, int font, Graphics g, int style, int textColor, int shadowColor) {
      if (this.itemData[item * 10 + 5] == 1) {
         short flags = this.itemData[item * 10 + 4];
         short boxX = this.itemData[item * 10 + 0];
         int textY = this.itemData[item * 10 + 1];
         short boxWidth = this.itemData[item * 10 + 2];
         short boxHeight = this.itemData[item * 10 + 3];
         int lineHeight = GameMidlet.fontHeight(font);
         if ((flags & 8) == 8) {
            // Flag 8 centres one line in the box. A 30 pixel box with 12 pixel lines shifts down
            // 9.
            textY += (boxHeight - lineHeight) / 2;
         }

         String[] lines = text;
         int textHeight = lines.length * lineHeight;
         int textWidth = fonts[font].stringWidth(lines[0]);
         boolean alignLeft = (flags & 1) == 1;
         boolean alignRight = (flags & 2) == 2;
         boolean alignCenter = (flags & 4) == 4;
         boolean scrolling = (flags & 16) == 16;
         boolean paging = (flags & 64) == 64;
         int lineX = 0;
         boolean scrollsHorizontally = this.scrollState[item * 5 + 0] != 0;
         int maxWidth = 0;
         short speedX = this.scrollState[item * 5 + 0];
         short speedY = this.scrollState[item * 5 + 1];
         boolean needsScroll = false;
         int wrapGap = -1;
         if (!paging) {
            if (scrolling) {
               // Text 100 wide in an 80 wide box resets after 2 * 100 - 80 + 40 = 160 pixels.
               int resetDistance = 2 * textWidth - boxWidth + 40;
               int scrolled = this.scrollState[item * 5 + 2];
               if (scrolled < 0) {
                  scrolled = -scrolled;
               }

               if (textWidth > boxWidth) {
                  needsScroll = true;
                  // count down the delay before scrolling starts
                  if (this.scrollState[item * 5 + 3] > 0 && this.scrollState[item * 5 + 4] >= 0) {
                     this.scrollState[item * 5 + 4]--;
                  }

                  // A second copy is drawn 20 pixels after the text's end so the marquee loops
                  // without a gap. -1 means no copy.
                  wrapGap = textWidth + 20;
               } else if (speedY == 0) {
                  this.scrollState[item * 5 + 2] = 0;
               }

               if (speedY != 0 && textHeight > boxHeight) {
                  needsScroll = true;
                  if (this.scrollState[item * 5 + 3] > 0 && this.scrollState[item * 5 + 4] >= 0) {
                     this.scrollState[item * 5 + 4]--;
                  }

                  // The absolute distance is used, so either speed sign restarts the text from the
                  // box bottom once it has fully passed.
                  if (textHeight <= scrolled) {
                     this.scrollState[item * 5 + 2] = boxHeight;
                  }
               } else {
                  if (speedX == 0) {
                     this.scrollState[item * 5 + 2] = 0;
                  }

                  if (scrolled >= resetDistance) {
                     this.scrollState[item * 5 + 2] = 0;
                  }
               }
            }
         } else if (scrolling) {
            if (textWidth > boxWidth) {
               needsScroll = true;
            } else if (speedY == 0) {
               this.scrollState[item * 5 + 2] = 0;
            }

            if (textHeight > boxHeight) {
               needsScroll = true;
            } else if (speedX == 0) {
               this.scrollState[item * 5 + 2] = 0;
            }
         }

         // Paging keeps the offset within [boxHeight - textHeight, 0]. scrollEdges records 1 at the
         // bottom limit, 2 at the top, 0 between.
         if (paging && needsScroll) {
            short offset = this.scrollState[item * 5 + 2];
            int minOffset = boxHeight - textHeight;
            this.scrollEdges[item] = 0;
            if (offset < minOffset) {
               this.scrollState[item * 5 + 2] = (short)minOffset;
               this.scrollEdges[item] = 1;
            }

            if (offset > 0) {
               this.scrollState[item * 5 + 2] = 0;
               this.scrollEdges[item] = 2;
            }
         }

         for(int line = 0; line < lines.length; ++line) {
            int lineWidth = fonts[font].stringWidth(lines[line]);
            if (lineWidth > maxWidth) {
               maxWidth = lineWidth;
            }

            if (alignLeft) {
               lineX = boxX;
            } else if (alignRight) {
               lineX = boxX + (boxWidth - lineWidth);
            } else if (alignCenter) {
               // The shift binds after the subtraction: (80 - 60) >> 1 = 10. Lines wider than the
               // box stay at its left edge.
               lineX = boxX + (boxWidth - lineWidth >> 1);
               if (lineX < this.itemData[item * 10 + 0]) {
                  lineX = this.itemData[item * 10 + 0];
               }
            }

            int lineY = textY;
            if (scrollsHorizontally) {
               speedX = this.scrollState[item * 5 + 0];
               if (speedX != 0) {
                  lineX += this.scrollState[item * 5 + 2];
                  // Once the line's trailing copy reaches the box's left edge, the offset resets,
                  // and the copy's position matches the restart.
                  if (lineWidth > boxWidth && lineX + wrapGap <= this.itemData[item * 10 + 0] && wrapGap != -1) {
                     this.scrollState[item * 5 + 2] = 0;
                  }
               }
            } else {
               lineY += this.scrollState[item * 5 + 2];
            }

            GameMidlet.drawText(g, lineX, lineY + line * lineHeight, lines[line], font, 0, style, textColor, shadowColor);
            if (wrapGap > 0) {
               GameMidlet.drawText(g, lineX + wrapGap, lineY + line * lineHeight, lines[line], font, 0, style, textColor, shadowColor);
            }
         }

         if (needsScroll) {
            fonts[font].stringWidth(lines[0]);
            // Paged items never advance on their own. A horizontal speed takes priority over a
            // vertical one.
            if (!paging && this.scrollState[item * 5 + 4] <= 0) {
               if (speedX != 0) {
                  this.scrollState[item * 5 + 2] = (short)(this.scrollState[item * 5 + 2] + speedX);
               } else {
                  this.scrollState[item * 5 + 2] = (short)(this.scrollState[item * 5 + 2] + speedY);
               }
            }

         }
      }
   }

   public static void saveGame() {
      try {
         GameMidlet.resetRecordBuffer();
         // Field order and widths must match loadGame exactly: short, short, int, int, short, int,
         // then 30 ints. unlockedLevel, continueLevel and bestWave are cut to 16 bits here.
         GameMidlet.recordOutput.writeShort((short)unlockedLevel);
         GameMidlet.recordOutput.writeShort((short)continueLevel);
         GameMidlet.recordOutput.writeInt(continueScore);
         GameMidlet.recordOutput.writeInt(bestScore);
         GameMidlet.recordOutput.writeShort((short)bestWave);
         GameMidlet.recordOutput.writeInt(bestCampaignScore);

         for(short i = 0; i < 30; ++i) {
            GameMidlet.recordOutput.writeInt(levelDifficulty[i]);
         }

         GameMidlet.flushRecordBuffer(3);
         // The buffers are released only after a successful write. Any exception is swallowed, so
         // a failed save goes unreported.
         GameMidlet.recordBuffer = null;
         GameMidlet.recordOutput = null;
         GameMidlet.recordInputBytes = null;
         GameMidlet.recordInput = null;
      } catch (Exception e) {
      }

   }

   public static void loadGame() {
      try {
         if (GameMidlet.recordStoreExists(3)) {
            GameMidlet.openRecordForReading(3);
            // An exception part way through leaves the earlier fields loaded and the rest
            // unchanged.
            unlockedLevel = GameMidlet.recordInput.readShort();
            continueLevel = GameMidlet.recordInput.readShort();
            continueScore = GameMidlet.recordInput.readInt();
            bestScore = GameMidlet.recordInput.readInt();
            bestWave = GameMidlet.recordInput.readShort();
            bestCampaignScore = GameMidlet.recordInput.readInt();

            for(short i = 0; i < 30; ++i) {
               // Lane heights are stored as ints but read back as shorts.
               levelDifficulty[i] = (short)GameMidlet.recordInput.readInt();
            }

            GameMidlet.recordBuffer = null;
            GameMidlet.recordOutput = null;
            GameMidlet.recordInputBytes = null;
            GameMidlet.recordInput = null;
         } else {
            // Without a stored record, defaults apply: level 1 and every lane at 250. levelDifficulty
            // must already hold at least 30 entries.
            unlockedLevel = 0;
            continueLevel = 0;
            continueScore = 0;
            bestScore = 0;
            bestWave = 1;
            bestCampaignScore = 0;

            for(short i = 0; i < 30; ++i) {
               levelDifficulty[i] = 250;
            }
         }
      } catch (Exception e) {
      }

   }

   public static int scoreThreat(int x, int y, int radius) {
      int score = 0;

      for(int dx = -radius; dx < radius; ++dx) {
         for(int dy = -radius; dy < radius; ++dy) {
            // Pixel coordinates become density-map cells of 6 * scaleNumerator / scaleDivisor pixels,
            // so the map spans mapWidth * 4 by mapHeight * 4 cells. Offsets run from -radius to
            // radius - 1, so the disc test drops the far edge. A cell weighs density * r² / (2dx²
            // + 2dy² + 1): with radius 3 and density 2, the centre adds 18 and a direct neighbour
            // adds 6.
            if (dx * dx + dy * dy <= radius * radius && x / (6 * scaleNumerator / scaleDivisor) + dx >= 0 && x / (6 * scaleNumerator / scaleDivisor) + dx < mapWidth * 4 && y / (6 * scaleNumerator / scaleDivisor) + dy >= 0 && y / (6 * scaleNumerator / scaleDivisor) + dy < mapHeight * 4 && densityMap[x / (6 * scaleNumerator / scaleDivisor) + dx][y / (6 * scaleNumerator / scaleDivisor) + dy] > 0) {
               score += densityMap[x / (6 * scaleNumerator / scaleDivisor) + dx][y / (6 * scaleNumerator / scaleDivisor) + dy] * (radius * radius) / (dx * 2 * dx + dy * 2 * dy + 1);
            }
         }
      }

      // This is a squared pixel radius compared against squared distances below. With radius 3 and
      // 16 by 16 tiles it is 12 * 12 = 144.
      int range = radius * (tileWidth / 4) * (radius * (tileHeight / 4));

      int unit;
      for(unit = 0; unit < firstKeeperSlot; ++unit) {
         if (units[unit][15] != 0 && units[unit][15] < 7) {
            // Distance is measured to the horizontal centre and bottom edge of the unit's sprite,
            // using the width and height entries of the stride-10 spriteData table.
            int distance = (x - (units[unit][0] + GameMidlet.spriteData[324] / 2)) * (x - (units[unit][0] + GameMidlet.spriteData[324] / 2)) + (y - (units[unit][1] + GameMidlet.spriteData[325])) * (y - (units[unit][1] + GameMidlet.spriteData[325]));
            if (distance < range) {
               score += 2000 * range / (distance / 50 * distance + 1);
            }
         }
      }

      // Units from firstKeeperSlot to firstKeeperSlot + keeperCount weigh three times the earlier units,
      // at 6000 against 2000.
      for(unit = firstKeeperSlot; unit < firstKeeperSlot + keeperCount; ++unit) {
         if (units[unit][15] != 0 && units[unit][15] < 7) {
            int distance = (x - (units[unit][0] + GameMidlet.spriteData[224] / 2)) * (x - (units[unit][0] + GameMidlet.spriteData[224] / 2)) + (y - (units[unit][1] + GameMidlet.spriteData[225])) * (y - (units[unit][1] + GameMidlet.spriteData[225]));
            if (distance < range) {
               score += 6000 * range / (distance / 50 * distance + 1);
            }
         }
      }

      // A currentDifficulty of 500 leaves the score unchanged and 0 halves it. The cap of 25000 keeps a
      // positive result inside a short.
      score = score * (currentDifficulty + 500) / 1000;
      if (score > 25000) {
         score = 25000;
      }

      return (short)score;
   }


   /**
    * This rebuilds the 0x40 overlay flags from density, unit positions and type 45/50 tiles.
    */
   public static void updateVisibility() {
      int k, l, sx, sy;

      for (l = 0; l < mapHeight; l++) {
          for (k = 0; k < mapWidth; k++) {
              // Clear any old flags (0x40)
              overlayMap[k][l] = (byte) (overlayMap[k][l] & 0x3F);
          }
      }

      // Mark the density cell under each active unit
      for (k = firstKeeperSlot; k < firstKeeperSlot + keeperCount; k++) {
         // Only units in states 1 to 7 mark density.
         if (units[k][15] == 0 || units[k][15] >= 8) {
            continue;
        }
        // This takes the sprite's centre and divides by a quarter tile. For example, tileWidth 16,
        // x 10 and sprite width 8 give (10+4)/4 = 3.
        sx = (units[k][0] + GameMidlet.spriteData[224]/2)/(tileWidth/ 4);
        sy = (units[k][1] + GameMidlet.spriteData[225]/2)/(tileHeight / 4);
        if (densityMap[sx][sy] == 0) {
           densityMap[sx][sy] = 1;
        }
      }

      // Flag tiles that hold density, and their neighbours
      for (l = 0; l < mapHeight; l++) {
          for (k = 0; k < mapWidth; k++) {
              boolean hasDensity = false;
              // Does the current tile hold any density?
              for (sy=0; sy<4; sy++){
                 for (sx=0; sx<4; sx++){
                    if (densityMap[k*4+sx][l*4+sy]>0){
                        hasDensity=true;
                        // Setting both counters to 4 fails both loop tests, so the scan ends.
                        sx=sy=4; // break out
                    }
                 }
              }

              if (hasDensity)  {
                 // NW neighbour
                 if (k > 0 && l > 0 && densityMap[k*4][l*4] == 121){
                    overlayMap[k - 1][l - 1] = (byte) (overlayMap[k - 1][l - 1] | 0x40);
                 }
                 // N neighbour
                 if (l > 0 && densityMap[k*4][l*4] == 121){
                    overlayMap[k][l - 1] = (byte) (overlayMap[k][l - 1] | 0x40);
                 }
                 // NE neighbour
                 if (k < mapWidth - 1 && l > 0 && densityMap[k*4][l*4] == 121){
                    overlayMap[k + 1][l - 1] = (byte) (overlayMap[k + 1][l - 1] | 0x40);
                 }
                 // W neighbour
                 if (k > 0  && densityMap[k*4][l*4] == 121){
                    overlayMap[k - 1][l] = (byte) (overlayMap[k - 1][l] | 0x40);
                 }
                 // current tile
                 overlayMap[k][l] = (byte) (overlayMap[k][l] | 0x40);
                 // E neighbour
                 if (k < mapWidth - 1 && densityMap[k*4][l*4] == 121){
                    overlayMap[k + 1][l] = (byte) (overlayMap[k + 1][l] | 0x40);
                 }
                 // SW neighbour
                 if (k > 0 && l < mapHeight - 1 && densityMap[k*4][l*4] == 121){
                    overlayMap[k - 1][l + 1] = (byte) (overlayMap[k - 1][l + 1] | 0x40);
                 }
                 // S neighbour
                 if (l < mapHeight - 1 && densityMap[k*4][l*4] == 121){
                    overlayMap[k][l + 1] = (byte) (overlayMap[k][l + 1] | 0x40);
                 }
                 // SE neighbour
                 if (k < mapWidth - 1 && l < mapHeight - 1 && densityMap[k*4][l*4] == 121){
                    overlayMap[k + 1][l + 1] = (byte) (overlayMap[k + 1][l + 1] | 0x40);
                 }
              }
          }
      }

      // Check block layouts (type 45) and type 50 tiles for density
      cleanBuildings = buildingCount;
      for (l = 0; l < mapHeight; l++) {
          for (k = 0; k < mapWidth; k++) {
              // The low six bits hold the tile type; bit 0x40 is kept apart from it.
              if ((tileData[k][l][0] & 0x3F) ==  45) {
                 boolean hasDensity=false;
                 // bounds of the block layout, in density cells
                 int scanEndX = obstacleRects[tileData[k+1][l+1][2]-1][2]*4+8;
                 int scanEndY = obstacleRects[tileData[k+1][l+1][2]-1][3]*4+8;

                 // The scan starts one tile left of and above the block, so a type 45 tile needs k
                 // and l of at least 1.
                 for (sy=(l-1)*4; sy<scanEndY; sy++){
                    for (sx=(k-1)*4; sx<scanEndX; sx++){
                       if (densityMap[sx][sy]>19){
                          hasDensity=true;
                          sx=scanEndX;
                          sy=scanEndY; // break out
                       }
                    }
                 }
                 if (hasDensity) { 
                   // Each block that holds density above 19 lowers the count from buildingCount.
                   cleanBuildings--;
                   int lastCol = obstacleRects[tileData[k+1][l+1][2]-1][2]+1;
                   int lastRow = obstacleRects[tileData[k+1][l+1][2]-1][3]+1;

                   for (sy=l-1; sy<=lastRow; sy++){
                      for (sx=k-1; sx<=lastCol; sx++){
                         densityMap[sx][sy]=0;
                         overlayMap[sx][sy] = (byte) (overlayMap[sx][sy] | 0x40);
                      }
                   }
                 }
              }

              if ((tileData[k][l][0] & 0x3F) ==  50) {
                 boolean hasDensity=false;

                 // A type 50 tile covers 2x2 tiles (8x8 density cells) from its own corner, so
                 // tile k+1, l+1 must exist.
                 int scanEndX = k*4+8;
                 int scanEndY = l*4+8;
                 for (sy=l*4; sy<scanEndY; sy++){
                    for (sx=k*4; sx<scanEndX; sx++){
                       if (densityMap[sx][sy]>0){
                          hasDensity=true;
                          sx=scanEndX;
                          sy=scanEndY; // break out
                       }
                    }
                 }
                 if (hasDensity) {
                   int lastCol = k+1;
                   int lastRow = l+1;
                   // This flags the tile, its right and lower neighbours, and the diagonal one.
                   for (sy=l; sy<=lastRow; sy++){
                      for (sx=k; sx<=lastCol; sx++){
                         overlayMap[sx][sy] = (byte) (overlayMap[sx][sy] |  0x40);
                      }
                   }
                 }
              }
          }
      }

      // -1 means there is no earlier count. Track 13 plays only when the count rose since the last
      // call.
      if (lastCleanBuildings != -1 && lastCleanBuildings < cleanBuildings) { GameMidlet.requestTrack(13); }
      lastCleanBuildings=cleanBuildings;
   }

   public static void advanceFrames() {
       for (int l = 0; l < mapHeight; l++) {
           for (int k = 0; k < mapWidth; k++) {
               // Tile flag set, overlay flag clear: count up to 12, then clear the tile flag
               if ((tileData[k][l][0] & 0x40) == 0x40 && (overlayMap[k][l] & 0x40) == 0) {
                   if (overlayMap[k][l] >  12) {
                     overlayMap[k][l] = 0;
                   }
                   overlayMap[k][l] += overlayStep;
                   // The window catches the step that crosses 12. For example, with overlayStep 4
                   // the counter runs 4, 8, 12 and the tile flag clears on the third call. Values
                   // above 12 restart from 0. overlayMap is a byte, so 76+overlayStep must
                   // stay within 127.
                   if (overlayMap[k][l] >= 12 && overlayMap[k][l] <= 12+overlayStep) {
                     tileData[k][l][0] = (byte) (tileData[k][l][0] & 0x3F);
                   }
               // Tile flag clear, overlay flag set: count up to 76, then set the tile flag
               } else if ((tileData[k][l][0] & 0x40) == 0 && (overlayMap[k][l] & 0x40) == 0x40) {
                   // 64 is flag 0x40 with the counter at 0, so the flag survives the restart.
                   if (overlayMap[k][l] >  76) {
                     overlayMap[k][l] = 64;
                   }
                   overlayMap[k][l] += overlayStep;
                   if (overlayMap[k][l] >= 76 && overlayMap[k][l] <= 76+(overlayStep)) {
                     tileData[k][l][0] = (byte) (tileData[k][l][0] | 0x40);
                   }
               // Other running counters stop at 28
               } else if ((overlayMap[k][l] & 0x3F) <= 28 && (overlayMap[k][l] & 0x3F) > 0) {
                   overlayMap[k][l] += overlayStep;
                   if (overlayMap[k][l] >= 28 && overlayMap[k][l] <= 28+overlayStep) {
                     overlayMap[k][l] = (byte) (overlayMap[k][l] & 0x40);
                   }
               }
           }
       }
   }

   public static short countFreeCells() {
       short count=0;
       for (int l = 0; l < mapHeight; l++) {
           for (int k = 0; k < mapWidth; k++) {
              // Negative bytes also count, as well as every tile with flag 0x40 clear.
              if (tileData[k][l][0]<0x40) {
                 count++;
              }
           }
       }
       return count;
   }

   public static void spreadTerrain(short spreadRate, short startRow, short rowStep) {
      int intSum, dx, dy;
      int cellStartX = 0, cellStartY = 0, cellStep = 1;

      // at low charge only every second cell is processed, with a random start
      if (detailLevel <= 40) {
         cellStartX=GameMidlet.randomBelow(2);
         cellStartY=GameMidlet.randomBelow(2);
         cellStep=2;
         spreadRate *= 2;
      }

      // rowStep must be above 0, or the row loop never ends.
      for (int l = startRow; l < mapHeight; l += rowStep) { 
         for (int k = 0; k < mapWidth; k++) {
            for (int j = cellStartY; j < 4; j += cellStep) {
               for (int i = cellStartX; i < 4; i += cellStep) {
                  // Only cells with density between -50 and 110
                  if (densityMap[k*4+i][l*4+j]>-50 && densityMap[k*4+i][l*4+j]<110){
                     intSum=0;

                     // At very low charge a cheaper 4-neighbour sum is used, with the centre
                     // weighted x3.
                     if (detailLevel<=20) {
                        intSum+=densityMap[k*4+i][l*4+j] * 3;
                        if ((l*4+j)>0) { // if not the top edge
                           intSum  +=  densityMap[k*4+i][l*4+j-1];
                        }
                        if ((l*4+j)<(mapHeight*4-1)) {
                           intSum  +=  densityMap[k*4+i][l*4+j+1];
                        }
                        if ((k*4+i)>0) { // if not the left edge
                           intSum  +=  densityMap[k*4+i-1][l*4+j];
                        }
                        if ((k*4+i)<(mapWidth*4-1)) {
                           intSum  +=  densityMap[k*4+i+1][l*4+j];
                        }
                     } else {  // 3x3 neighbourhood: centre x2, edges x1, diagonals /2
                        for (dx=-1; dx<2; dx++){
                           for (dy=-1; dy<2; dy++){
                             if ((k*4+i+dx)>=0 && (k*4+i+dx)<mapWidth*4 &&
                                (l*4+j+dy)>=0 && (l*4+j+dy)<mapHeight*4){
                                if ((dx==-1 && dy==-1) || (dx==1 && dy==-1) || (dx==-1 && dy==1) || (dx==1 && dy==1)){ // diagonal
                                   intSum+=(densityMap[k*4+i+dx][l*4+j+dy]/2);
                                } else if (dx==0 && dy==0){ // current square
                                   intSum+=(densityMap[k*4+i][l*4+j]*2);
                                } else {
                                   intSum+=  densityMap[k*4+i+dx][l*4+j+dy];
                                }
                             }
                           }
                        }
                     }

                     if (intSum > 20) {
                        // Division is left to right, so /1000 truncates before the currentDifficulty factor.
                        // For example, 300*50*1 = 15000 gives 15, then 15*(500+1500)/2000 = 15.
                        // rowStep scales the rate because skipped rows are visited less often.
                        intSum = (short) ((intSum * spreadRate * rowStep) / (1000) * (currentDifficulty+1500)/2000);
                        if (intSum > 0) {
                           // Small amounts raise the cell by one at random
                           if (intSum < 50 &&  densityMap[k*4+i][l*4+j] < 120) {
                              // Below 50, the cell rises by one with a chance that grows with
                              // intSum. Larger amounts add intSum/50, capped at 120.
                              if (intSum >= GameMidlet.randomBelow(50))  {
                                 densityMap[k*4+i][l*4+j]++;
                              }
                           } else if (densityMap[k*4+i][l*4+j]+intSum/50<120){
                              densityMap[k*4+i][l*4+j] +=  intSum/50;
                           } else {
                              densityMap[k*4+i][l*4+j]=120;
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   public static void updateOffset(int baseX, int baseY) {
       // For example, table entry 100, power 500, tick 20 and divisor 10 give 100*500*20/10000 =
       // 100. The result is cut to short.
       int nx = baseX + (offsetTable[aimAngle][0] *(shotPower)*(scaleNumerator))/(1000*(scaleDivisor));
       int ny = baseY + (offsetTable[aimAngle][1] *(shotPower)*(scaleNumerator))/(1000*(scaleDivisor));
       anchorX = (short) nx;
       anchorY = (short) ny;
   }

   public static void raiseTerrainArea(int areaSize, short centerX, short centerY, short minAmount, short maxAmount) {
      int dx, dy, intAmount;
      for (dx=-areaSize; dx<areaSize; dx++){
         for (dy=-areaSize; dy<areaSize; dy++){
            // dx and dy stop one short of areaSize, so the disc loses its right and bottom edge.
            if ((dx*dx+dy*dy)<=(areaSize*areaSize) && // circular shape
               (centerX/(6*scaleNumerator/scaleDivisor)+dx)>=0 && 
               (centerX/(6*scaleNumerator/scaleDivisor)+dx)<(mapWidth*4) && 
               (centerY/(6*scaleNumerator/scaleDivisor)+dy)>=0 && 
               (centerY/(6*scaleNumerator/scaleDivisor)+dy)<(mapHeight*4)){
               if (maxAmount>minAmount) {
                  intAmount = GameMidlet.randomBelow((maxAmount-minAmount))+minAmount;
               } else {
                  intAmount = minAmount;
               }
               // Negative (blocked) cells are never raised.
               if (densityMap[centerX/(6*scaleNumerator/scaleDivisor)+dx][centerY/(6*scaleNumerator/scaleDivisor)+dy]>=0){  // if it's not blocked
                  if (densityMap[centerX/(6*scaleNumerator/scaleDivisor)+dx][centerY/(6*scaleNumerator/scaleDivisor)+dy]+intAmount<120){  // not too high
                     densityMap[centerX/(6*scaleNumerator/scaleDivisor)+dx][centerY/(6*scaleNumerator/scaleDivisor)+dy]  +=  intAmount;
                  } else {
                     densityMap[centerX/(6*scaleNumerator/scaleDivisor)+dx][centerY/(6*scaleNumerator/scaleDivisor)+dy]  =  120;
                  }
               }
            }
         }
      }
   }

   // One step of an expanding wave: raises the ring of density cells between radius - 2 and
   // radius around a pixel point by minAmount to maxAmount, capped at 120 like raiseTerrainArea.
   public static void spreadWave(short radius, short centerX, short centerY, short minAmount, short maxAmount) {
      int cx = centerX/(6*scaleNumerator/scaleDivisor), cy = centerY/(6*scaleNumerator/scaleDivisor);
      for (int dx=-radius; dx<=radius; dx++){
         for (int dy=-radius; dy<=radius; dy++){
            int d = dx*dx+dy*dy;
            if (d<=radius*radius && d>(radius-2)*(radius-2) && cx+dx>=0 && cx+dx<mapWidth*4 && cy+dy>=0 && cy+dy<mapHeight*4 && densityMap[cx+dx][cy+dy]>=0){
               int amount = densityMap[cx+dx][cy+dy] + minAmount + GameMidlet.randomBelow(maxAmount-minAmount);
               densityMap[cx+dx][cy+dy] = (byte) (amount < 120 ? amount : 120);
            }
         }
      }
   }

   // Applies a blast to the terrain, the boss and the units in range.
   public static void applyBlast(int areaSize, short centerX, short centerY, short minDmg, short maxDmg, short type) {
      int intStartY=0, intStepY=1, intDoTerrain=1, intDoUnits=1;
      int intAmount;
      // With currentDifficulty 500 the radius stays at areaSize. With currentDifficulty 0 it grows by a third.
      int intRadius=(short) (areaSize*(2000-currentDifficulty)/1500);
      // Only type 0 blasts get the strongJetTimer damage and the wideJetTimer radius.
      if (strongJetTimer>0 && type==0){
         maxDmg=(short) (maxDmg*3/2);
         minDmg=(short) (minDmg*3/2);
      }
      // at low charge the work is spread over three frames
      if (detailLevel<15){
         if (timer%3==0){
            intStartY=0;
            intStepY=2;
            intDoTerrain=1;
            intDoUnits=0;
         }
         if (timer%3==1){
            intStartY=1;
            intStepY=2;
            intDoTerrain=1;
            intDoUnits=0;
         }
         if (timer%3==2){
            intDoTerrain=0;
            intDoUnits=1;
         }
         maxDmg*=3;
         minDmg*=3;
      }
      int blastRadius=intRadius;
      if (wideJetTimer>0 && type==0){
         blastRadius=blastRadius*3/2;
      }
      // Type 3 never deforms terrain.
      if (type!=3 && intDoTerrain!=0) {
         // Terrain deformation
         for (int intX=-blastRadius; intX<blastRadius; intX++){
            for (int intY=-blastRadius+intStartY; intY<blastRadius; intY+=intStepY){
               if (((intX*intX+intY*intY)<=(blastRadius*blastRadius)) && // circular shape
                  (!(type==2||type==4) || (intX*intX+intY*intY)>(blastRadius*blastRadius/2)) && // types 2 and 4 hit the outer ring only
                  (centerX/(6*scaleNumerator/scaleDivisor)+intX)>=0 && 
                  (centerX/(6*scaleNumerator/scaleDivisor)+intX)<(mapWidth*4) && 
                  (centerY/(6*scaleNumerator/scaleDivisor)+intY)>=0 && 
                  (centerY/(6*scaleNumerator/scaleDivisor)+intY)<(mapHeight*4)){
                  if (maxDmg>minDmg) {
                     intAmount = GameMidlet.randomBelow((maxDmg-minDmg))+minDmg;
                  } else {
                     intAmount = minDmg;
                  }
                  // Only cells holding density are cut; 0 and -99 are skipped.
                  if (densityMap[centerX/(6*scaleNumerator/scaleDivisor)+intX][centerY/(6*scaleNumerator/scaleDivisor)+intY]>0){
                     // For example, amount 40 at currentDifficulty 500 gives 40*2000/2000 = 40.
                     short intDensityScar = (short) ((intAmount*(2500-currentDifficulty)/2000));
                     if (intDensityScar > 126) {
                        intDensityScar = 126;
                     }
                     // Effects appear only for dense cells inside half the radius (a quarter of
                     // the squared radius).
                     if (densityMap[centerX/(6*scaleNumerator/scaleDivisor)+intX][centerY/(6*scaleNumerator/scaleDivisor)+intY]>25 && (intX*intX+intY*intY)<=((blastRadius*blastRadius))/4){
                        // This centres the effect in the cell: cell index times cell size, plus
                        // half a cell.
                        dropX=(centerX/(6*scaleNumerator/scaleDivisor)+intX)*(6*scaleNumerator/scaleDivisor)+3*scaleNumerator/scaleDivisor;
                        dropY=(centerY/(6*scaleNumerator/scaleDivisor)+intY)*(6*scaleNumerator/scaleDivisor)+3*scaleNumerator/scaleDivisor;
                        validateDropPoint();
                     }
                     // The cap of 126 above keeps this byte subtraction in range: cells here are
                     // above 0 and at most 127, so the result lies between -125 and 126. Gold
                     // gains the whole scar, and a negative overshoot is then taken back with a
                     // flat 50 added.
                     densityMap[centerX/(6*scaleNumerator/scaleDivisor)+intX][centerY/(6*scaleNumerator/scaleDivisor)+intY]-=intDensityScar;
                     rawPoints+=intDensityScar;
                     if (densityMap[centerX/(6*scaleNumerator/scaleDivisor)+intX][centerY/(6*scaleNumerator/scaleDivisor)+intY]  <  0){
                        rawPoints+=densityMap[centerX/(6*scaleNumerator/scaleDivisor)+intX][centerY/(6*scaleNumerator/scaleDivisor)+intY]; // some rawPoints is lost
                        densityMap[centerX/(6*scaleNumerator/scaleDivisor)+intX][centerY/(6*scaleNumerator/scaleDivisor)+intY]=0;
                        rawPoints+=50;
                     }
                  }
               }
            }
         }
      }

      // squared radius in map units, used for the boss and the units
      int squaredRange = blastRadius*(tileWidth/4)*(blastRadius*(tileHeight/4));
      if (tutorialMode && bossOffsetX  >  0){
         int intDist=(centerX-bossOffsetX)*(centerX-bossOffsetX)+(centerY-bossY)*(centerY-bossY);
         if (intDist<squaredRange) { // if in range
            int intHits=1;
            // Hits fall in bands: within a third of the squared radius 4, within half 2, otherwise
            // 1.
            if (intDist<squaredRange/3) {intHits=4;} else if (intDist<squaredRange/2) {intHits=2;} else if (intDist<squaredRange) {intHits=1;}
            bossDamage+=intHits;
            currentScore+=intHits;
         }
      }

      if (intDoUnits!=0) {
         // Units before firstKeeperSlot take damage into [13] first. The overflow below 0 comes out
         // of [7], and [17] builds up to 1000.
         for (int unit=0; unit<firstKeeperSlot; unit++){
            if (units[unit][15]!=0 && units[unit][15]<7){  // if unit is active
               int intDist=(centerX-units[unit][0])*(centerX-units[unit][0])+(centerY-units[unit][1])*(centerY-units[unit][1]);
               if (intDist<squaredRange &&
                  (!(type==2||type==4) || intDist>(squaredRange/2)) && // types 2 and 4 hit the outer ring only
                  units[unit][2]==1) {
                  int intDamage  =  GameMidlet.randomBelow(maxDmg-minDmg)+minDmg;
                  if (intDist<squaredRange/3) {
                     intDamage = intDamage*100;
                  } else if (intDist<squaredRange/2) {
                     intDamage = intDamage*50;
                  } else if (intDist<squaredRange) {
                     intDamage = intDamage*25;
                  }
                  // For example, base damage 10 at the inner band gives 1000, unchanged at currentDifficulty
                  // 500.
                  short scaledDamage = (short) ((intDamage * (2000-currentDifficulty)/1500));
                  rawPoints+=scaledDamage/15;
                  units[unit][13]  -=  scaledDamage;
                  units[unit][17]  +=  scaledDamage;
                  if (units[unit][17]>1000) {units[unit][17]=1000;}
                  if (units[unit][13]<0) {
                     units[unit][7]+=(units[unit][13]);
                     units[unit][13]=0;
                     if (units[unit][7]<0){  // killed
                        // State 7 marks a kill. The active checks use state < 7, so a killed unit
                        // is not hit again.
                        units[unit][15]=7;
                        units[unit][7]=0;
                        units[unit][13]=10;
                        rawPoints+=2500;
                        dropX=units[unit][0]+GameMidlet.spriteData[324]/2;
                        dropY=units[unit][1]+GameMidlet.spriteData[325]/2;
                        validateDropPoint();
                        GameMidlet.requestTrack(9);
                     }
                  }
                  // Type 4 returns units in state 2 or 3 to state 1 and restarts their reload.
                  if (type==4 && (units[unit][15]==2||units[unit][15]==3)){
                     units[unit][15]=1;
                     units[unit][14]=stunDuration;
                  }
               }
            }
         }
         // Units from firstKeeperSlot on, with damage reduced by armour
         if (type!=3){
            // Type 3 leaves these units alone.
            for (int unit=firstKeeperSlot; unit<firstKeeperSlot+keeperCount; unit++){
               if (units[unit][15]!=0 && units[unit][15]<7){  // if unit is active
                  // Distance is measured to the sprite centre, not its corner.
                  int intDist=(centerX-(units[unit][0]+GameMidlet.spriteData[224]/2))*(centerX-(units[unit][0]+GameMidlet.spriteData[224]/2))+(centerY-(units[unit][1]+GameMidlet.spriteData[225]/2))*(centerY-(units[unit][1]+GameMidlet.spriteData[225]/2));
                  if (intDist<squaredRange && // if in range
                     (type!=2 || intDist>(squaredRange/2)) && // type 2 hits the outer ring only
                     units[unit][2]==100){
                     int intDamage = GameMidlet.randomBelow(maxDmg-minDmg)+minDmg;
                     if (intDist<squaredRange/3) {
                        intDamage = intDamage*12;
                     } else if (intDist<squaredRange/2) {
                        intDamage = intDamage*6;
                     } else if (intDist<squaredRange) {
                        intDamage  =  intDamage*3;
                     }
                     short scaledDamage = (short) ((intDamage * (2000-currentDifficulty)/1500));
                     // [17] rises by ten times the damage, capped at 1200.
                     units[unit][17]+=scaledDamage*10;
                     if (units[unit][17]>1200) {units[unit][17]=1200;}
                     // For example, 30 damage with armorPercent 25 gives 22 by integer division;
                     // 100 armour blocks all of it.
                     int intArmoured=scaledDamage*(100-armorPercent)/100;
                     rawPoints+=10*intArmoured;
                     units[unit][7]-=intArmoured;
                     if (units[unit][7]<0) {  // killed
                        units[unit][15]=7;
                        units[unit][7]=0;
                        units[unit][13]=10;
                        rawPoints+=2500*10;
                        dropX=units[unit][0]+GameMidlet.spriteData[224]/2;
                        dropY=units[unit][1]+GameMidlet.spriteData[225]/2;
                        validateDropPoint();
                        GameMidlet.requestTrack(10);
                     }
                  }
               }
            }
         }
      }
   }

   // Sets density cells to -99 according to the type of each tile
   public static void markBlockedCells() {
      int x, y, openStartX=0, openEndX=0, openStartY=0, openEndY=0;
      boolean[][] blnHaveWall = new boolean[4][4];

      for (int l = 0; l < mapHeight; l++) {
          for (int k = 0; k < mapWidth; k++) {
             // The bounds are reset per tile. Tile types not listed stay fully walled and open
             // nothing.
             openStartX=0; openEndX=0; openStartY=0; openEndY=0;
             for (x=0; x<4; x++){
                for (y=0; y<4; y++){
                   blnHaveWall[x][y]=true;
                }
             }
             // Area of the tile to open, by tile type
             int intTile = (tileData[k][l][0]&0x3F);
             if (intTile==0 || (intTile >= 12 &&  intTile <= 14) || (intTile >= 15 && intTile <= 17)){
                openStartX=0; openStartY=0; openEndX=4; openEndY=3;
             }
             if (intTile==1 || (intTile >= 21 &&  intTile <= 23)){
                openStartX=0; openStartY=0; openEndX=2; openEndY=4;
             }
             if (intTile==2 || (intTile >= 18 &&  intTile <= 20)){
                openStartX=0; openStartY=3; openEndX=4; openEndY=4;
             }
             if (intTile==3 || (intTile >= 24 &&  intTile <= 26)){
                openStartX=2; openStartY=0; openEndX=4; openEndY=4;
             }

             if (intTile==4) {
                openStartX=2; openStartY=0; openEndX=4; openEndY=3;
             }
             if (intTile==5) {
                openStartX=0; openStartY=0; openEndX=2; openEndY=3;
             }
             if (intTile==6) {
                openStartX=2; openStartY=2; openEndX=4; openEndY=4;
             }
             if (intTile==7) {
                openStartX=0; openStartY=2; openEndX=2; openEndY=4;
             }
             if (intTile==8 || intTile==9) {
                openStartX=0; openStartY=0; openEndX=4; openEndY=4;
             }
             if (intTile==10) {
                openStartX=2; openStartY=0; openEndX=4; openEndY=4;
                blnHaveWall[0][3]=false;
             }
             if (intTile==11) {
                openStartX=0; openStartY=0; openEndX=3; openEndY=4;
                blnHaveWall[3][3]=false;
             }
             if (intTile>=40 && intTile<=49) {
                openStartX=0; openEndX=4; openEndY=4; 
             }

             if (intTile==50) {
                openStartX=1; openStartY=1; openEndX=4; openEndY=4;
             }
             if (intTile==51) {
                openStartX=0; openStartY=1; openEndX=3; openEndY=4;
             }
             if (intTile==52) {
                openStartX=1; openStartY=0; openEndX=4; openEndY=3;
             }
             if (intTile==53) {
                openStartX=0; openStartY=0; openEndX=3; openEndY=3;
             }

             // This opens the half-open rectangle [openStartX,openEndX) x [openStartY,openEndY) of the tile's
             // 4x4 cells.
             for (x=openStartX; x<openEndX; x++){
                for (y=openStartY; y<openEndY; y++){
                   blnHaveWall[x][y]=false;
                }
             }
             // types 50 to 53 keep one inner cell
             if (intTile==50){blnHaveWall[1][1]=true;}
             if (intTile==51){blnHaveWall[2][1]=true;}
             if (intTile==52){blnHaveWall[1][2]=true;}
             if (intTile==53){blnHaveWall[2][2]=true;}
             for (x=0; x<4; x++){
                for (y=0; y<4; y++){
                   if (!blnHaveWall[x][y]) {
                      // -99 opens the cell. spreadTerrain (above -50), raiseTerrainArea (at least
                      // 0) and applyBlast (above 0) all skip such cells, so they never grow or get
                      // cut.
                      densityMap[k*4+x][l*4+y]=-99;
                   }
                }
             }
          }
      }

      // mark the area around the start position until endlessMode is set
      if (!endlessMode) {
         // This opens rows baseTileY*4-1 to +7 and columns baseTileX*4-1 to +5, so baseTileX and
         // baseTileY must be at least 1.
         for (int l = (baseTileY*4)-1; l < (baseTileY*4)+8; l += 1) {
             for (int k = (baseTileX*4)-1; k < (baseTileX*4)+6; k += 1) {
                 densityMap[k][l] = -99;
             }
         }
      }
   }

    /** Seeds slime around the centre of tiles of types 40 to 49. */
    public static void seedSlime() {
        // Only the low six bits of byte 0 select the type. The two type sets below are disjoint,
        // so one tile gets at most one cluster.
        for ( int col = 0; col < mapWidth; col++ ) {
            for ( int row = 0; row < mapHeight; row++ ) {
                // these tile types always get a cluster of 3..5
                if (((tileData[col][row][0] & 0x3F) == 40)
                    || ((tileData[col][row][0] & 0x3F) == 42)
                    || ((tileData[col][row][0] & 0x3F) == 45)
                    || ((tileData[col][row][0] & 0x3F) == 47)) {
                    raiseTerrainArea(3 + GameMidlet.randomBelow( 3 ),
                        (short) (col * tileWidth + tileWidth / 2),
                        (short) (row * tileHeight + tileHeight / 2),
                        (short) 15, (short) 45 );
                }
                // these tile types occasionally get a cluster of 2..3
                if (((tileData[col][row][0] & 0x3F) == 41) || ((tileData[col][row][0] & 0x3F) == 46)
                    || ((tileData[col][row][0] & 0x3F) == 48) || ((tileData[col][row][0] & 0x3F) == 49)) {
                    if (GameMidlet.randomBelow( 5 ) == 0) {
                        raiseTerrainArea(2 + GameMidlet.randomBelow( 2 ),
                            (short) (col * tileWidth + tileWidth / 2),
                            (short) (row * tileHeight + tileHeight / 2),
                            (short) 10, (short) 30 );
                    }
                }
            }
        }
    }

    /** Builds the 64-entry direction table (sin/-cos * 1000). */
    public static void initSinCosTable() {
        // Entry i points 5.625 * i degrees clockwise from straight up in screen axes, where y
        // grows downward: 0 is up, 16 right, 32 down and 48 left. Entry 8 is 45 degrees, 707 on
        // each axis. Values are 1000 times the unit vector, so divide by 1000 after multiplying by
        // a length.
        offsetTable = new short[64][2];

        offsetTable[0][0] = 0;
        offsetTable[0][1] = -1000;
        offsetTable[1][0] = 98;
        offsetTable[1][1] = -995;
        offsetTable[2][0] = 195;
        offsetTable[2][1] = -980;
        offsetTable[3][0] = 290;
        offsetTable[3][1] = -957;
        offsetTable[4][0] = 383;
        offsetTable[4][1] = -923;
        offsetTable[5][0] = 471;
        offsetTable[5][1] = -882;
        offsetTable[6][0] = 556;
        offsetTable[6][1] = -831;
        offsetTable[7][0] = 634;
        offsetTable[7][1] = -773;
        offsetTable[8][0] = 707;
        offsetTable[8][1] = -707;
        offsetTable[9][0] = 773;
        offsetTable[9][1] = -634;
        offsetTable[10][0] = 831;
        offsetTable[10][1] = -556;
        offsetTable[11][0] = 882;
        offsetTable[11][1] = -471;
        offsetTable[12][0] = 923;
        offsetTable[12][1] = -383;
        offsetTable[13][0] = 957;
        offsetTable[13][1] = -290;
        offsetTable[14][0] = 980;
        offsetTable[14][1] = -195;
        offsetTable[15][0] = 995;
        offsetTable[15][1] = -98;
        offsetTable[16][0] = 1000;
        offsetTable[16][1] = 0;
        offsetTable[17][0] = 995;
        offsetTable[17][1] = 98;
        offsetTable[18][0] = 980;
        offsetTable[18][1] = 195;
        offsetTable[19][0] = 957;
        offsetTable[19][1] = 290;
        offsetTable[20][0] = 923;
        offsetTable[20][1] = 383;
        offsetTable[21][0] = 882;
        offsetTable[21][1] = 471;
        offsetTable[22][0] = 831;
        offsetTable[22][1] = 556;
        offsetTable[23][0] = 773;
        offsetTable[23][1] = 634;
        offsetTable[24][0] = 707;
        offsetTable[24][1] = 707;
        offsetTable[25][0] = 634;
        offsetTable[25][1] = 773;
        offsetTable[26][0] = 556;
        offsetTable[26][1] = 831;
        offsetTable[27][0] = 471;
        offsetTable[27][1] = 882;
        offsetTable[28][0] = 383;
        offsetTable[28][1] = 923;
        offsetTable[29][0] = 290;
        offsetTable[29][1] = 957;
        offsetTable[30][0] = 195;
        offsetTable[30][1] = 980;
        offsetTable[31][0] = 98;
        offsetTable[31][1] = 995;
        offsetTable[32][0] = 0;
        offsetTable[32][1] = 1000;
        offsetTable[33][0] = -98;
        offsetTable[33][1] = 995;
        offsetTable[34][0] = -195;
        offsetTable[34][1] = 980;
        offsetTable[35][0] = -290;
        offsetTable[35][1] = 957;
        offsetTable[36][0] = -383;
        offsetTable[36][1] = 923;
        offsetTable[37][0] = -471;
        offsetTable[37][1] = 882;
        offsetTable[38][0] = -556;
        offsetTable[38][1] = 831;
        offsetTable[39][0] = -634;
        offsetTable[39][1] = 773;
        offsetTable[40][0] = -707;
        offsetTable[40][1] = 707;
        offsetTable[41][0] = -773;
        offsetTable[41][1] = 634;
        offsetTable[42][0] = -831;
        offsetTable[42][1] = 556;
        offsetTable[43][0] = -882;
        offsetTable[43][1] = 471;
        offsetTable[44][0] = -923;
        offsetTable[44][1] = 383;
        offsetTable[45][0] = -957;
        offsetTable[45][1] = 290;
        offsetTable[46][0] = -980;
        offsetTable[46][1] = 195;
        offsetTable[47][0] = -995;
        offsetTable[47][1] = 98;
        offsetTable[48][0] = -1000;
        offsetTable[48][1] = 0;
        offsetTable[49][0] = -995;
        offsetTable[49][1] = -98;
        offsetTable[50][0] = -980;
        offsetTable[50][1] = -195;
        offsetTable[51][0] = -957;
        offsetTable[51][1] = -290;
        offsetTable[52][0] = -923;
        offsetTable[52][1] = -383;
        offsetTable[53][0] = -882;
        offsetTable[53][1] = -471;
        offsetTable[54][0] = -831;
        offsetTable[54][1] = -556;
        offsetTable[55][0] = -773;
        offsetTable[55][1] = -634;
        offsetTable[56][0] = -707;
        offsetTable[56][1] = -707;
        offsetTable[57][0] = -634;
        offsetTable[57][1] = -773;
        offsetTable[58][0] = -556;
        offsetTable[58][1] = -831;
        offsetTable[59][0] = -471;
        offsetTable[59][1] = -882;
        offsetTable[60][0] = -383;
        offsetTable[60][1] = -923;
        offsetTable[61][0] = -290;
        offsetTable[61][1] = -957;
        offsetTable[62][0] = -195;
        offsetTable[62][1] = -980;
        offsetTable[63][0] = -98;
        offsetTable[63][1] = -995;
    }

    /** Adds one unit at tile (col,row), at most 19 and at most {@link #maxTaps}. */
    public static void spawnTap(int col, int row) {
        if (tapCount >= 19 || tapCount >= maxTaps) return;

        // flag the tile and mark every tile within 3 tiles of it
        tileData[col][row][1] = (byte) (tileData[col][row][1] | 0x40);
        // Setting 0x40 in byte 2 over this 7x7 block keeps spawnRandomTaps from placing another
        // unit within 3 tiles. Only the neighbours are bounds-checked, so col and row themselves
        // must lie on the map.
        for (int nearCol = col - 3; nearCol <= col + 3; nearCol++) {
            for (int nearRow = row - 3; nearRow <= row + 3; nearRow++) {
                if (nearCol >= 0 && nearCol < mapWidth && nearRow >= 0 && nearRow < mapHeight) {
                    tileData[nearCol][nearRow][2] = (byte) (tileData[nearCol][nearRow][2] | 0x40);
                }
            }
        }

        // the unit is centred on the tile
        int x = col * tileWidth + (tileWidth / 2 - GameMidlet.spriteData[284] / 2);
        // Throughout this class spriteData[id * 10 + 4] and [id * 10 + 5] serve as the width and
        // height of sprite id, here sprite 28.
        int y = row * tileHeight + (tileHeight / 2 - GameMidlet.spriteData[285] / 2);
        taps[tapCount][0] = (short) x;
        taps[tapCount][1] = (short) y;
        // Column 2 starts at tapStartWater * 100. Columns 4 and 5 become the floor and ceiling that
        // updateTaps clamps it to. Column 3 is not set here, so a reused row keeps its old state.
        taps[tapCount][2] = (short) (tapStartWater * 100);
        taps[tapCount][4] = (short) (tapMinWater * 100);
        taps[tapCount][5] = (short) (tapMaxWater * 100);
        // insertSorted receives the index plus 200, not the bare index.
        insertSorted( (short) (tapCount + 200) );
        tapCount++;
    }

    /** Tries 400 random tiles and spawns a unit on each usable one until the unit limit is reached. */
    public static void spawnRandomTaps() {
        // A fixed 400 tries bounds the work, so a crowded map may end with fewer units than the
        // limit.
        for (int attempt = 0; attempt < 400; attempt++) {
            if (tapCount >= 19 || tapCount >= maxTaps) break;
            // The + 1 keeps row and column 0 out. The map must be more than 2 tiles wide and high.
            int col = GameMidlet.randomBelow( mapWidth - 2 ) + 1;
            int row = GameMidlet.randomBelow( mapHeight - 2 ) + 1;
            // only tile types 27..39, not flagged and not near another unit
            if ( (tileData[col][row][1] & 0x40) == 0 && (tileData[col][row][2] & 0x40) == 0
                && (tileData[col][row][0] & 0x3F) >= 0x1b && (tileData[col][row][0] & 0x3F) < 0x28) {
                // Types 27..39 stop just below the types 40..49 that seedSlime handles, so
                // unit tiles and cluster tiles never coincide.
                spawnTap(col, row);
            }
        }
    }

    /** Per-frame unit update: value regeneration, range checks against the player and drain of the active unit. */
    public static void updateTaps() {
        // Both sides of the range test are squared, so no square root is needed. Integer division
        // runs left to right: with scaleNumerator 3 and scaleDivisor 2, 16*3/2 = 24 and range = 576, a
        // 24-pixel radius.
        int range = 16 * scaleNumerator / scaleDivisor * (16 * scaleNumerator / scaleDivisor);
        int halfWidth = GameMidlet.spriteData[284] / 2;
        int halfHeight = GameMidlet.spriteData[285] / 2;
        // player centre
        int centerX = playerX + GameMidlet.spriteData[154] / 2;
        int centerY = playerY + GameMidlet.spriteData[155] / 2;
        nearTap = false;

        // All 20 rows are visited whatever tapCount is, so the buffer needs at least 20 rows
        // and unused rows are updated too.
        for (int idx = 0; idx < 20; idx++) {
            int dist = (centerX - (taps[idx][0] + halfWidth)) * (centerX - (taps[idx][0] + halfWidth))
                + (centerY - (taps[idx][1] + halfHeight)) * (centerY - (taps[idx][1] + halfHeight));

            // Regeneration pauses while the hose is connected unless idleTicks is above 2. The += narrows
            // back to short without a check.
            if (idleTicks > 2 || !hoseConnected) {
                taps[idx][2] += tapRefill;
            }
            // Only the ceiling in column 5 is enforced here. The floor in column 4 is applied to
            // the active unit alone, after the drain.
            if (taps[idx][2] > taps[idx][5]) {
                taps[idx][2] = taps[idx][5];
            }

            // states 0/1: 1 while the player is in range
            if (taps[idx][3] == 0 || taps[idx][3] == 1) {
                if (dist <= range) {
                    taps[idx][3] = 1;
                    nearTap = true;
                } else {
                    taps[idx][3] = 0;
                }
            }
            // states 2/3: 3 while the player is in range, unless it is the active unit
            if (taps[idx][3] == 2 || taps[idx][3] == 3) {
                // The active unit is always put in state 2, so the unit being drained never counts
                // as a hit.
                if (dist <= range && tapIndex != idx) {
                    taps[idx][3] = 3;
                    nearTap = true;
                } else {
                    taps[idx][3] = 2;
                }
            }
        }

        // The drain is shotPower / 25 per frame: shotPower 100 takes 4, and anything below 25
        // takes nothing.
        if (hoseConnected) {
            taps[tapIndex][2] -= shotPower / 25;
            if (taps[tapIndex][2] < taps[tapIndex][4]) {
                taps[tapIndex][2] = taps[tapIndex][4];
            }
        }
    }

    /** Pulls the path points toward the straight line from the active unit to the path's last point. */
    public static void smoothPath(short weight) {
        // hosePointCount must be at least 1 for the end point read below. With one point the loop
        // does nothing.
        short baseX = taps[tapIndex][0];
        short baseY = taps[tapIndex][1];
        // The line starts 7 and 1 scaled pixels from the unit's top-left corner.
        int startX = baseX + 7 * scaleNumerator / scaleDivisor;
        int startY = baseY + 1 * scaleNumerator / scaleDivisor;
        short endX = hosePoints[hosePointCount - 1][0];
        short endY = hosePoints[hosePointCount - 1][1];
        int dx = endX - startX;
        int dy = endY - startY;

        // The last point is the fixed anchor and is never moved.
        for (int k = 0; k < hosePointCount - 1; k++) {
            // Point k is blended toward the spot (k + 1) / hosePointCount along the line, in the
            // ratio 50 to weight. With weight 50 it moves halfway, and with weight 0 it stays. A
            // weight of -50 would divide by zero.
            int px = hosePoints[k][0] * 50 + (startX + dx * (k + 1) / hosePointCount) * weight;
            int py = hosePoints[k][1] * 50 + (startY + dy * (k + 1) / hosePointCount) * weight;
            int nx = px / (50 + weight);
            int ny = py / (50 + weight);
            hosePoints[k][0] = (short) nx;
            hosePoints[k][1] = (short) ny;
        }
    }

    /** Halves the path by keeping every second point. */
    public static void trimPath() {
        int remaining = hosePointCount;
        int i;
        // Keeps points 2, 4, 6 and so on. Copying in place works because the source (i + 1) * 2 is
        // always ahead of i. Example: 7 points leave 3 (old 2, 4, 6), so point 0 is always dropped
        // and the end point survives only when the count is odd.
        for (i = 0; i < (hosePointCount - 1) / 2; i++) {
            hosePoints[i][0] = hosePoints[ (i + 1) * 2][0];
            hosePoints[i][1] = hosePoints[ (i + 1) * 2][1];
            remaining--;
        }
        hosePointCount = (short) i;
    }

    /** Paints the top HUD strip: timer, score digits, three slot icons and the danger gauge. */
    public static void drawTopPanel(Graphics graphics, boolean showTimer, boolean showScore, boolean showAmmo, short baseY) {
        // barWidth is the screen width left over after the fixed-width pieces. Half of it goes
        // before the six digits and half after.
        short barWidth = (short) (screenWidth - GameMidlet.spriteData[844] - GameMidlet.spriteData[904] * 6 - 30 * scaleNumerator / scaleDivisor
            - GameMidlet.spriteData[894] - GameMidlet.spriteData[874]);
        short startX = (short) (GameMidlet.spriteData[844] + barWidth / 2);
        short offsetX = (short) (GameMidlet.spriteData[904] * 6 + barWidth / 2);

        GameMidlet.drawSprite(graphics, 0, baseY, 74, 0);
        GameMidlet.drawSprite(graphics, startX + offsetX + 28 * scaleNumerator / scaleDivisor, baseY, 76, 0);
        GameMidlet.drawSprite(graphics, startX + offsetX, baseY, 75, 0);

        if (showTimer) {
            drawTimer(graphics, 2 * scaleNumerator / scaleDivisor, baseY + 2 * scaleNumerator / scaleDivisor);
        }

        if (showScore) {
            drawDigits(graphics, startX, baseY, currentScore);
        }

        if (showAmmo) {
            short slotX = (short) (startX + offsetX + 1 * scaleNumerator / scaleDivisor);
            for (short slot = 0; slot < 3; slot++) {
                short slotState = 0;
                // Slot s stands for life 3 - s. It shows frame 0 while lives is higher and a frame
                // from playerHealth while lives equals it; below that it is hidden. Example: playerHealth
                // 500 gives frame 4, and playerHealth 0 gives 8, which is not drawn.
                if (lives == 3 - slot) {
                    slotState = (short) ((1000 - playerHealth) / 125);
                }
                if (lives < 3 - slot) {
                    slotState = 8;
                }
                if (slotState < 8 && slot != 1) {
                    GameMidlet.drawSprite(graphics, slotX, 2 * scaleNumerator / scaleDivisor + baseY, 88, slotState);
                }
                // the middle slot sits lower
                if (slotState < 8 && slot == 1) {
                    GameMidlet.drawSprite(graphics, slotX, 8 * scaleNumerator / scaleDivisor + baseY, 88, slotState);
                }
                slotX += GameMidlet.spriteData[884] - 5 * scaleNumerator / scaleDivisor;
            }

            // gauge: the filled frame is clipped to the danger level
            short gaugeX = (short) (startX + offsetX + 2 * scaleNumerator / scaleDivisor + 30 * scaleNumerator / scaleDivisor);
            GameMidlet.drawSprite(graphics, gaugeX, baseY, 89, 1);
            // Multiplying before dividing keeps precision: 40 inner pixels at danger 250 give 10.
            short gaugeHeight = (short) ((GameMidlet.spriteData[895] - 6 * scaleNumerator / scaleDivisor) * danger / 1000);
            // clipRect intersects with the current clip, so frame 0 shows only above the danger
            // level. At danger 1000 the clip height is 0 and only frame 1 remains.
            graphics.clipRect(gaugeX, baseY, screenWidth,
                GameMidlet.spriteData[895] - gaugeHeight - 6 * scaleNumerator / scaleDivisor);
            GameMidlet.drawSprite(graphics, gaugeX, baseY, 89, 0);
            // This resets to the full screen rather than restoring, so any clip the caller set is
            // gone afterwards.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            GameMidlet.drawSprite(graphics, (short) (gaugeX + GameMidlet.spriteData[894]), baseY, 87, heatIconFrame);
        }
    }

    /** Paints the timer dial; its hand blinks once the timer is below 50. */
    public static void drawTimer(Graphics graphics, int x, int y) {
        GameMidlet.drawSprite(graphics, x, y, 84, 0);

        // handFrame rises toward 11 as the timer runs down. With timeLimit 6000, timer 3000 gives 5
        // and timer 0 gives 11. A full timer gives -1, which is clamped to 0.
        short handFrame = (short) (11 - timer * 12 / timeLimit);
        if (handFrame < 0) {
            handFrame = 0;
        }
        if (handFrame > 11) {
            handFrame = 11;
        }

        // Below 50 the hand shows for two ticks and hides for two. At 0 or below it is never
        // drawn.
        if (timer > 0 && ((timer < 50 && (timer / 2) % 2 == 0) || timer >= 50)) {
            GameMidlet.drawSprite(graphics, x, y, 85, handFrame);
        }
    }

    /** Draws a 6-digit number by peeling decimal digits into {@link #digits} and stamping font sprite frames. */
    public static void drawDigits(Graphics graphics, int x, int y, int value) {
        // peel the decimal digits, least significant first
        int rest = value;
        // Only the lowest six digits are drawn, with leading zeros: 1234567 shows as 234567 and 42
        // as 000042. digits must hold at least 6 entries.
        for (int d = 0; d < 6; d++) {
            digits[d] = (byte) (rest % 10);
            rest /= 10;
        }
        // render most significant first
        for (int d = 0; d < 6; d++) {
            GameMidlet.drawSprite(graphics, x, 1 * scaleNumerator / scaleDivisor + y, 90, digits[5 - d]);
            x += GameMidlet.spriteData[904];
        }
    }

    /** Paints the bottom panel strip: frame icons, the three slots and the value selected by {@link #goalMode}. */
    public static void drawBottomPanel(Graphics graphics, boolean showBars, boolean showIcons, boolean showStats, short baseY) {
        short panelY = (short) (screenHeight - 14 * scaleNumerator / scaleDivisor - 2 * scaleNumerator / scaleDivisor + baseY);

        if (showIcons) {
            GameMidlet.drawSprite(graphics, -6 * scaleNumerator / scaleDivisor, panelY - 2 * scaleNumerator / scaleDivisor, 75, 0);
            GameMidlet.drawSprite(graphics, 15 * scaleNumerator / scaleDivisor, panelY - 2 * scaleNumerator / scaleDivisor, 77, 0);
            GameMidlet.drawSprite(graphics, 34 * scaleNumerator / scaleDivisor, panelY - 2 * scaleNumerator / scaleDivisor, 74, 0);
        }

        if (showBars) {
            for (short slot = 0; slot < 3; slot++) {
                int state;
                // Frame 1 is used when bit 2 of column 3 is set, or while nearTap,
                // hoseConnected or onBase is on.
                if ( (toolSlots[slot][3] & 2) != 2 && !nearTap && !hoseConnected && !onBase) {
                    state = 0;
                } else {
                    state = 1;
                }
                GameMidlet.drawSprite(graphics, (2 * slot + 2) * scaleNumerator / scaleDivisor + slot * GameMidlet.spriteData[794],
                    panelY + 1 * scaleNumerator / scaleDivisor, 79, state);

                // Counts 1..8 map to frames 0..7. A count of 0 or above 8 draws no icon.
                if (toolSlots[slot][0] > 0 && toolSlots[slot][0] < 9) {
                    GameMidlet.drawSprite(graphics, (2 * slot + 3) * scaleNumerator / scaleDivisor + slot * GameMidlet.spriteData[794],
                        panelY + 2 * scaleNumerator / scaleDivisor, 83, toolSlots[slot][0] - 1);
                    // overlay clipped to the fill ratio
                    if ((toolSlots[slot][3] & 64) == 64) {
                        // Column 2 must not be 0. The clip starts barHeight above the bottom, so
                        // the overlay fills upward: at height 20 with 5 of 10, the lower 10 rows
                        // show.
                        short barHeight = (short) (GameMidlet.spriteData[805] * toolSlots[slot][1] / toolSlots[slot][2]);
                        graphics.clipRect((2 * slot + 3) * scaleNumerator / scaleDivisor + slot * GameMidlet.spriteData[794],
                            panelY + 2 * scaleNumerator / scaleDivisor + GameMidlet.spriteData[805] - barHeight, screenWidth,
                            barHeight);
                        GameMidlet.drawSprite(graphics, (2 * slot + 3) * scaleNumerator / scaleDivisor + slot * GameMidlet.spriteData[794],
                            panelY + 2 * scaleNumerator / scaleDivisor, 80, 0);
                        GameMidlet.popClip(graphics);
                    }
                }

                // highlight the selected slot
                if (slot == selectedSlot - 1 && !nearTap && !hoseConnected && !onBase) {
                    GameMidlet.drawSprite(graphics, (2 * slot + 2) * scaleNumerator / scaleDivisor + slot * GameMidlet.spriteData[794],
                        panelY + 1 * scaleNumerator / scaleDivisor, 81, 0);
                }
            }
        }

        if (showStats) {
            // -1 means not shown
            int iconIndex = -1;
            int value = -1;
            int subIcon = -1;
            int subValue = -1;
            int altIcon = -1;
            // At a scale of 1, textX = 24 + 3 * 14 = 66.
            short textX = (short) ((23 + 1) * scaleNumerator / scaleDivisor + 3 * (14 * scaleNumerator / scaleDivisor));
            GameMidlet.drawSprite(graphics, textX - 8 * scaleNumerator / scaleDivisor, panelY - 2 * scaleNumerator / scaleDivisor, 76,
                    0);

            if (goalMode == 1) {
                // recount every third tick
                if (timer % 3 == 0) {
                    cleanTileCount = countFreeCells();
                }
                iconIndex = 2;
                // Example: on a 20x10 map with 50 counted cells and goalTarget 60, the value
                // is 60 - 25 = 35. mapWidth * mapHeight must not be 0.
                value = goalTarget
                        - cleanTileCount * 100 / (mapWidth * mapHeight);
                if (value < 0) {
                    value = 0;
                }
                altIcon = 1;
            }

            if (goalMode == 2) {
                iconIndex = 0;
                value = creaturesKilled;
                subIcon = 0;
                subValue = goalTarget;
            }

            if (goalMode == 3) {
                iconIndex = 1;
                value = keepersKilled;
                subIcon = 0;
                subValue = goalTarget;
            }

            if (goalMode == 6) {
                iconIndex = 5;
                value = itemsCollected;
                subIcon = 0;
                subValue = goalTarget;
            }

            if (goalMode == 4) {
                iconIndex = 3;
                value = cleanBuildings;
                subIcon = 0;
                subValue = goalTarget;
            }

            // minutes and seconds
            if (goalMode == 5) {
                iconIndex = 6;
                // The split is 600 units per minute and 10 per second, so survivalTimer 1234 shows
                // as 2 and 03.
                value = survivalTimer / 600;
                subIcon = 2;
                subValue = (survivalTimer % 600) / 10;
            }

            if (goalMode == 7) {
                iconIndex = 4;
                value = tileDistance(playerX, playerY, chaseX, chaseY);
            }

            GameMidlet.drawSprite(graphics, textX - 1 * scaleNumerator / scaleDivisor,
                    panelY + 1 * scaleNumerator / scaleDivisor, 79, 1);

            GameMidlet.drawSprite(graphics, textX, panelY + 2 * scaleNumerator / scaleDivisor, 78, iconIndex);

            short valueX = (short) (textX + (GameMidlet.spriteData[784] + 2 * scaleNumerator / scaleDivisor));
            GameMidlet.drawText(graphics, valueX, panelY + 5 * scaleNumerator / scaleDivisor, "" + value, 99, 0,
                90, 0, 0);

            // advance past the digits of the value
            short digitX = (short) (valueX + GameMidlet.spriteData[904]);
            // Only values of one to three digits get their own width here.
            if (value >= 10) {
                digitX += GameMidlet.spriteData[904];
            }
            if (value >= 100) {
                digitX += GameMidlet.spriteData[904];
            }

            if (subIcon != -1) {
                GameMidlet.drawSprite(graphics, digitX, panelY + 5 * scaleNumerator / scaleDivisor, 91, subIcon);
                digitX += GameMidlet.spriteData[914];
            }
            if (subValue != -1) {
                if (subValue < 10 && subIcon == 2) {
                    // seconds keep the leading zero
                    GameMidlet.drawText(graphics, digitX, panelY + 5 * scaleNumerator / scaleDivisor, "0" + subValue, 99, 0,
                        90, 0, 0);
                } else {
                    GameMidlet.drawText(graphics, digitX, panelY + 5 * scaleNumerator / scaleDivisor, "" + subValue, 99, 0,
                        90, 0, 0);
                }
            } else if (altIcon != -1) {
                // altIcon is drawn only when there is no subValue, which happens only in mode 1.
                GameMidlet.drawSprite(graphics, digitX, panelY + 5 * scaleNumerator / scaleDivisor, 91, altIcon);
            }
        }
    }

    /** Stamps the left command sprite. */
    public static void drawLeftSoftKey(Graphics graphics) {
        GameMidlet.drawSprite(graphics, 2, screenHeight - GameMidlet.spriteData[55], 5, 0);
    }

    /** Stamps the right command sprite. */
    public static void drawRightSoftKey(Graphics graphics) {
        // The - 1 keeps the sprite one pixel off the right edge.
        GameMidlet.drawSprite(graphics, screenWidth - 1 - GameMidlet.spriteData[54],
                screenHeight - GameMidlet.spriteData[55], 5, 2);
    }

    /** Draws an arrow at the screen edge pointing toward a target farther away than the threshold. */
    public static void drawTargetPointer(Graphics graphics, int originX, int originY, int targetX, int targetY, int threshold) {
        // The distance test multiplies the squared distance by scaleDivisor / scaleNumerator only once.
        // At a scale of 2 a 100-pixel gap gives 5000, so threshold is in those units.
        int markerType = 0;
        int markerX = 0;
        int markerY = 0;

        // squared distance, scaled
        if (((targetX - originX) * (targetX - originX) + (targetY - originY) * (targetY - originY)) * scaleDivisor
                / scaleNumerator > threshold) {
            // The four edge tests overlap on the diagonals and run in order, so a later match
            // wins: dx == dy > 0 ends on the bottom edge. Each branch divides only by a value its
            // own test has made nonzero.
            int dx = targetX - originX;
            int dy = targetY - originY;

            // right edge
            if (dx >= dy && dx > 0 && (dy > 0 || dx >= dy * -1)) {
                markerX = screenWidth - GameMidlet.spriteData[864];
                // The offset is scaled by dy / dx, which this branch keeps within -1..1, so the
                // marker stays inside the arrow area.
                markerY = (playAreaHeight / 2) + dy * ((playAreaHeight / 2) - GameMidlet.spriteData[865]) / dx;
                markerType = 3;
            }

            // bottom edge
            if (dy >= dx && dy > 0 && (dx > 0 || dy >= dx * -1)) {
                markerY = playAreaHeight - GameMidlet.spriteData[865];
                markerX = screenWidth / 2 + dx * (screenWidth / 2 - GameMidlet.spriteData[864]) / dy;
                markerType = 1;
            }

            // left edge
            if (dx <= dy && dx < 0 && (dy < 0 || dx <= dy * -1)) {
                markerX = 0;
                markerY = (playAreaHeight / 2) + -dy * ((playAreaHeight / 2) - GameMidlet.spriteData[865]) / dx;
                markerType = 2;
            }

            // top edge
            if (dy <= dx && dy < 0 && (dx < 0 || dy <= dx * -1)) {
                markerY = 0;
                markerX = screenWidth / 2 + -dx * (screenWidth / 2 - GameMidlet.spriteData[864]) / dy;
                markerType = 0;
            }

            // Frames by edge are 0 top, 1 bottom, 2 left and 3 right.
            GameMidlet.drawSprite(graphics, markerX, markerY, 86, markerType);
        }
    }

    /** Draws four pulsing corner brackets around a box. */
    public static void drawSelectionCorners(Graphics graphics, int camX, int camY, int boxX, int boxY, int spriteId) {
        // left top
        int left = boxX - (GameMidlet.spriteData[824] - ((timer % 4 + 2) * scaleNumerator / scaleDivisor));
        // timer % 4 + 2 runs 2..5. The left and top edges move inward as it rises, while the right
        // and bottom edges use 5 minus it, so all four brackets pulse together every 4 ticks.
        int top = boxY - (GameMidlet.spriteData[825] - ((timer % 4 + 2) * scaleNumerator / scaleDivisor));
        GameMidlet.drawSprite(graphics, left - camX, top - camY, 82, 1);

        // right top
        GameMidlet.drawSprite(
                graphics,
                boxX + GameMidlet.spriteData[spriteId * 10 + 4] + ((5 - (timer % 4 + 2)) * scaleNumerator / scaleDivisor)
                        - camX, top - camY, 82, 0);

        // left bottom
        int leftBottom = boxX - (GameMidlet.spriteData[824] - ((timer % 4 + 2) * scaleNumerator / scaleDivisor));
        // leftBottom equals left. spriteId selects the sprite whose width and height frame the box.
        int bottom = boxY + GameMidlet.spriteData[spriteId * 10 + 5] + ((5 - (timer % 4 + 2)) * scaleNumerator / scaleDivisor);
        GameMidlet.drawSprite(graphics, leftBottom - camX, bottom - camY, 82, 3);

        // right bottom
        GameMidlet.drawSprite(
                graphics,
                boxX + GameMidlet.spriteData[spriteId * 10 + 4] + ((5 - (timer % 4 + 2)) * scaleNumerator / scaleDivisor)
                        - camX, bottom - camY, 82, 2);
    }

    /** Draws pulsing arrows on the sides of the chased box selected by the bits of {@code edges}. */
    public static void drawTargetArrows(Graphics graphics, int camX, int camY, byte edges) {
        // top arrow
        int centerX = chaseX + (GameMidlet.spriteData[markerSprite * 10 + 4] - GameMidlet.spriteData[864]) / 2;
        // timer % 6 + 2 pushes the arrows 2..7 scaled pixels out and repeats every 6 ticks.
        int topY = chaseY - GameMidlet.spriteData[865] - ((timer % 6 + 2) * scaleNumerator / scaleDivisor);
        // The bits of edges are 1 top, 2 bottom, 4 left and 8 right.
        if ((edges & 1) == 1) {
            GameMidlet.drawSprite(graphics, centerX - camX, topY - camY, 86, 1);
        }

        // bottom arrow
        int bottomY = chaseY + GameMidlet.spriteData[markerSprite * 10 + 5] + ((timer % 6 + 2) * scaleNumerator / scaleDivisor);
        if ((edges & 2) == 2) {
            GameMidlet.drawSprite(graphics, centerX - camX, bottomY - camY, 86, 0);
        }

        // left arrow
        int centerY = chaseY + (GameMidlet.spriteData[markerSprite * 10 + 5] - GameMidlet.spriteData[865]) / 2;
        int leftX = chaseX - GameMidlet.spriteData[864] - ((timer % 6 + 2) * scaleNumerator / scaleDivisor);
        if ((edges & 4) == 4) {
            GameMidlet.drawSprite(graphics, leftX - camX, centerY - camY, 86, 3);
        }

        // right arrow
        int rightX = chaseX + GameMidlet.spriteData[markerSprite * 10 + 4] + ((timer % 6 + 2) * scaleNumerator / scaleDivisor);
        if ((edges & 8) == 8) {
            GameMidlet.drawSprite(graphics, rightX - camX, centerY - camY, 86, 2);
        }
    }

	public static void drawPowerUpIcons(Graphics g) {

  int activeCount=0;

  // activeCount is not used for layout below.
  if (speedBoostTimer > 0) activeCount++;
  if (healTimer > 0) activeCount++;
  if (wideJetTimer > 0) activeCount++;
  if (strongJetTimer > 0) activeCount++;
  if (immunityTimer > 0) activeCount++;
  if (megaBlastTimer > 0) activeCount++;

  int x       = 0;
  int y       = playAreaHeight - GameMidlet.spriteData[505] - 18 * scaleNumerator / scaleDivisor;
  int spacing = GameMidlet.spriteData[504] - scaleNumerator / scaleDivisor;

  // When spriteData[775] is 0, endless mode cancels the 18-unit lift; otherwise the icons
  // drop by 1 unit.
  if (GameMidlet.spriteData[775]==0){
  if (endlessMode) {
    y += 18 * scaleNumerator / scaleDivisor;
  } else {
    y += scaleNumerator / scaleDivisor;
  }	
  }
  

  
  // Icons pack left in this order, and inactive ones take no slot. Above 50 an icon is solid. At
  // 50 or below it shows while value%4 < 2, two ticks on and two off.
  if (speedBoostTimer > 0) {
    if (speedBoostTimer > 50 || speedBoostTimer % 4 < 2)  GameMidlet.drawSprite(g,0, y, 50, 1);
	  
	x += spacing;
  }
  
  if (wideJetTimer > 0) {
    if (wideJetTimer > 50 || wideJetTimer % 4 < 2) GameMidlet.drawSprite(g,x, y, 50, 2);
	 
	  x += spacing;
  }
  
  if (strongJetTimer > 0) {
    if (strongJetTimer > 50 || strongJetTimer % 4 < 2) GameMidlet.drawSprite(g,x, y, 50, 4);
	  
	  x += spacing;
  }
  
  if (immunityTimer > 0) {
    if (immunityTimer > 50 || immunityTimer % 4 < 2)  GameMidlet.drawSprite(g,x, y, 50, 3);
	  
	  x += spacing;
  }
  
  if (healTimer > 0) {
    if (healTimer > 50 || healTimer % 4 < 2) GameMidlet.drawSprite(g,x, y, 50, 0);
	  
	  x += spacing;
  }
  
  if (megaBlastTimer > 0) {
    if (megaBlastTimer > 50 || megaBlastTimer % 4 < 2) GameMidlet.drawSprite(g,x, y, 50, 5);
  }
}

	/**
	 * Top and bottom bars are t scaled units tall; t 0 draws nothing.
	 */
	public static void drawLetterbox(Graphics g, int t) {
  g.setColor(0, 0, 0);
  g.fillRect(0, 0, screenWidth, t*scaleNumerator/scaleDivisor);
  g.fillRect(0, screenHeight - (t*scaleNumerator/scaleDivisor), screenWidth, t*scaleNumerator/scaleDivisor);
}

	public static void drawDialogPanel(Graphics g) {
  // A negative portraitSprite draws nothing.
  if (portraitSprite>-1){  
  if(!askingQuestion){    
  int portraitX, y, panelLeft, panelRight, arrowX, arrowFrame;
  // the stage's cell flag picks the side of the panel
  if ((missionScripts[missionNumber-1][(scriptStep-1)*2] & 16384) == 0x4000) {
    portraitX = 0;
    panelLeft = GameMidlet.spriteData[portraitSprite * 10 + 4] + GameMidlet.spriteData[934] - 8*scaleNumerator/scaleDivisor;
    panelRight = screenWidth;
    arrowX = GameMidlet.spriteData[portraitSprite * 10 + 4] + scaleNumerator/scaleDivisor - 8*scaleNumerator/scaleDivisor;  
    arrowFrame = 0;
  } else {
    portraitX = screenWidth - GameMidlet.spriteData[portraitSprite * 10 + 4];
    panelLeft = 0;
    panelRight = screenWidth - GameMidlet.spriteData[portraitSprite * 10 + 4] - GameMidlet.spriteData[934] + 8*scaleNumerator/scaleDivisor;
    arrowX = panelRight - scaleNumerator/scaleDivisor;
    arrowFrame = 1;
  }

  GameMidlet.drawSprite(g, portraitX, screenHeight - GameMidlet.spriteData[portraitSprite * 10 + 5], portraitSprite, portraitPose);

  drawTiledRect(g, 92, (short)panelLeft, (short)(screenHeight - messagePanelHeight), (short)panelRight, (short)screenHeight);

  GameMidlet.drawSprite(g, arrowX, screenHeight - GameMidlet.spriteData[portraitSprite * 10 + 5] + (messagePanelHeight) / 2, 93, arrowFrame);
  if (messageBox != null) {
    messageX=(short)(panelLeft+4*scaleNumerator/scaleDivisor);
    messageY=(short)(screenHeight-messagePanelHeight+4*scaleNumerator/scaleDivisor);
    paintScrollPanel(g, messageBox, messageX, messageY, Graphics.TOP | Graphics.LEFT);
  }
  }else{
  drawTiledRect(g, 92, (short) 0, (short)(screenHeight - messagePanelHeight - GameMidlet.spriteData[55] - 2*scaleNumerator/scaleDivisor), (short) screenWidth, (short) screenHeight);
	
  if (messageBox != null) {
  messageX=(short)(4*scaleNumerator/scaleDivisor);
  messageY=(short)(screenHeight-messagePanelHeight-GameMidlet.spriteData[55]+2*scaleNumerator/scaleDivisor); 
  paintScrollPanel(g, messageBox, messageX, messageY, Graphics.TOP | Graphics.LEFT); 
  }  
  
  // messageX is only updated above when messageBox is non-null; otherwise it keeps its
  // previous value.
  GameMidlet.drawSprite(g,
    messageX,
    screenHeight - GameMidlet.spriteData[55] - (4*scaleNumerator/scaleDivisor),
    5,
    0
  );

  GameMidlet.drawSprite(g,
    screenWidth - (4*scaleNumerator/scaleDivisor) - GameMidlet.spriteData[54],
    screenHeight - GameMidlet.spriteData[55] - (4*scaleNumerator/scaleDivisor),
    5,
    1
  );	  
  }
  }
}

	public static void drawTransition(Graphics g, int step) {
  g.setColor(0, 0, 0);

  // 32*scaleNumerator/scaleDivisor must be at least 1, or this divides by zero.
  for (int x = 0; x <= screenWidth /(32*scaleNumerator/scaleDivisor); x++) {
    for (int y = 0; y <= screenHeight / (32*scaleNumerator/scaleDivisor); y++) {

      // Base block color
      if (step < 8)
        g.setColor(step * 8, 0, 0);
      else
        g.setColor((16 - step) * 8, 0, 0);

      // Draw the block
      g.fillRect(x *(32*scaleNumerator/scaleDivisor) + (8*scaleNumerator/scaleDivisor) - (16 - step)*scaleNumerator/ scaleDivisor,
        y *(32*scaleNumerator/scaleDivisor) + (8*scaleNumerator/scaleDivisor) - (16 - step)*scaleNumerator/ scaleDivisor,
        (32-step*2)*scaleNumerator/ scaleDivisor,
        (32-step*2)*scaleNumerator/ scaleDivisor
      );

      g.fillRect(x *(32*scaleNumerator/scaleDivisor) + (24*scaleNumerator/scaleDivisor) - (16 - step)*scaleNumerator/ scaleDivisor,
        y *(32*scaleNumerator/scaleDivisor) + (8*scaleNumerator/scaleDivisor) - (16 - step)*scaleNumerator/ scaleDivisor,
        (32-step*2)*scaleNumerator/ scaleDivisor,
        (32-step*2)*scaleNumerator/ scaleDivisor
      );

      g.fillRect(x *(32*scaleNumerator/scaleDivisor) + (8*scaleNumerator/scaleDivisor) - (16 - step)*scaleNumerator/ scaleDivisor,
        y *(32*scaleNumerator/scaleDivisor) + (24*scaleNumerator/scaleDivisor) - (16 - step)*scaleNumerator/ scaleDivisor,
        (32-step*2)*scaleNumerator/ scaleDivisor,
        (32-step*2)*scaleNumerator/ scaleDivisor
      );

      g.fillRect(x *(32*scaleNumerator/scaleDivisor) + (24*scaleNumerator/scaleDivisor) - (16 - step)*scaleNumerator/ scaleDivisor,
        y *(32*scaleNumerator/scaleDivisor) + (24*scaleNumerator/scaleDivisor) - (16 - step)*scaleNumerator/ scaleDivisor,
        (32-step*2)*scaleNumerator/ scaleDivisor,
        (32-step*2)*scaleNumerator/ scaleDivisor
      );

      // Black inner square, shifted by the offset table
      g.setColor(0, 0, 0);
      // Reading offsetTable[step*3] needs 49 rows for step 16.
      g.fillRect(x *(32*scaleNumerator/scaleDivisor) + (16*scaleNumerator/scaleDivisor) - (16 - step)*scaleNumerator/scaleDivisor + step*scaleNumerator * offsetTable[step * 3][0] / (500 * scaleDivisor),
        y *(32*scaleNumerator/scaleDivisor) + (16*scaleNumerator/scaleDivisor) - (16 - step)*scaleNumerator/scaleDivisor + step*scaleNumerator * offsetTable[step * 3][1] / (500 * scaleDivisor),
        (32-step*2)*scaleNumerator/scaleDivisor,
        (32-step*2)*scaleNumerator/scaleDivisor
      );
    }
  }
}

	public static void drawFloatingTexts(Graphics g) {
  int i, shadowColor, color;
  for (i = 0; i < 5; i++) {
    // Colour ramps with age: age 1 gives red 66, green 136; age 19 gives 156, 226. From 20 on it
    // stays 0xA1E7F8, the age-20 value.
    if (floatingTextData[i][2]<20)
      color = 0xF8 + (61+floatingTextData[i][2]*5) * 65536 + (131+floatingTextData[i][2]*5)*256;
    else
      color = 0xA1E7F8;

    // Copies one grey level into R, G and B, so an offset of 40 gives 0x0A0A0A.
    shadowColor = (offsetTable[floatingTextData[i][2] * 2 % 64][0]/4)*0x010101;
    // floatingTextData rows are x, y, age; age 0 is not drawn.
    if (floatingTextData[i][2]>0){
      String[] lines = GameMidlet.wrapText(floatingTexts[i], fonts[2], screenWidth -2, 0);
      GameMidlet.drawLines(g,floatingTextData[i][0], floatingTextData[i][1]-GameMidlet.fontHeight(2)-GameMidlet.spriteData[155], lines, 2, 1, 3, color, shadowColor);
    }
  }
}
	public static void drawTopLayer(Graphics g, int px, int py) {
	  int sw = screenWidth;
	  int sh = playAreaHeight;

	  // Tile index plus pixel offset inside it. For example, px 100 with tileWidth 24 gives tx 4,
	  // ox 4. A negative px truncates to tx 0 with a negative ox, and (x-tx)*tileWidth-ox still
	  // equals x*tileWidth-px.
	  int tx = px / tileWidth;
	  int ty = py / tileHeight;

	  int ox = px - tx * tileWidth;
	  int oy = py - ty * tileHeight;

	  // One extra column covers a partial tile, and the inclusive loop below adds another.
	  int cols = sw / tileWidth + 1;
	  int rows = sh / tileHeight + 1;

	  int txEnd = tx + cols;
	  int tyEnd = ty + rows;

	  for (int x = tx; x <= txEnd; x++) {
	    for (int y = ty; y <= tyEnd; y++) {

	      if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
	        continue;

	      // The low 6 bits pick the frame, and only 1-28 are drawn. data/4-1 maps 12 to frame 2
	      // and 28 to frame 6.
	      int data = overlayMap[x][y] & 0x3F;
	      if (data <= 0 || data > 28)
	        continue;

	      int drawX = (x - tx) * tileWidth - ox - ( 8 * scaleNumerator / scaleDivisor);
	      int drawY = (y - ty) * tileHeight - oy - ( 8 * scaleNumerator / scaleDivisor);

	      // Bit 0x40 selects sheet 27 over sheet 26. The two tests are exclusive.
	      if ((overlayMap[x][y] & 0x40) == 0) {
	        GameMidlet.drawSprite(g, drawX, drawY, 26, data / 4 - 1);
	      }

	      if ((overlayMap[x][y] & 0x40) == 64) {
	        GameMidlet.drawSprite(g, drawX, drawY, 27, data / 4 - 1);
	      }
	    }
	  }
	}
	public static void drawMapLayer(Graphics g, int px, int py) {
	  int layer = 0;

	  int viewWidth = screenWidth;
	  int viewHeight = playAreaHeight;

	  int tx = px / tileWidth;
	  int ty = py / tileHeight;

	  int ox = px - tx * tileWidth;
	  int oy = py - ty * tileHeight;

	  int cols = viewWidth / tileWidth + 1;
	  int rows = viewHeight / tileHeight + 1;

	  int txEnd = tx + cols;
	  int tyEnd = ty + rows;

	  int layerBase = 0;
	  int tileColumn = 0;
	  int tileRow = 0;

	  // base tiles
	  for (int x = tx; x <= txEnd; x++) {
		for (int y = ty; y <= tyEnd; y++) {
		  if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) continue;

		  // Tile values below 64 use sheets 9/11. Values of 64 or more have 64 removed and use
		  // sheets 10/12. The rest splits into decimal digits, ones as column and tens as row. For
		  // example, 87 becomes 23, which is column 3, row 2.
		  if (tileData[x][y][0] < 64) {
		    layerBase = 0;
		    tileColumn = (tileData[x][y][0] - layerBase) % 10;
		    tileRow = (tileData[x][y][0] - layerBase) / 10;
		    layer = 0;
		  }

		  if (tileData[x][y][0] >= 64) {
		    layerBase = 64;
		    tileColumn = (tileData[x][y][0] - layerBase) % 10;
		    tileRow = (tileData[x][y][0] - layerBase) / 10;
		    layer = 1;
		  }

		  // Value 62 (column 2, row 6) is drawn as column 7, row 2 instead.
		  if (tileColumn == 2 && tileRow == 6) {
		    tileColumn = 7;
		    tileRow = 2;
		  }

		  if (layer == 0) {
		    // Rows 0-4 pack the column into the low nibble and the row into the high one, so
		    // column 3, row 2 gives 0x23. Higher rows fold two columns per row: column 5, row 6
		    // gives row 6-5+2=3, column 1, which is 0x31.
		    if (tileRow < 5)
		      GameMidlet.drawSprite(g,
		        (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy,
		        9,
		        (tileColumn << 0) | (tileRow << 4)
		      );
		    else
		      GameMidlet.drawSprite(g,
		        (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy,
		        11,
		        ((tileRow - 5 + tileColumn / 2) << 4) | ((tileColumn % 2) << 0)
		      );
		  }

		  if (layer == 1) {
		    if (tileRow < 5)
		      GameMidlet.drawSprite(g,
		        (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy,
		        10,
		        (tileColumn << 0) | (tileRow << 4)
		      );
		    else
		      GameMidlet.drawSprite(g,
		        (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy,
		        12,
		        ((tileRow - 5 + tileColumn / 2) << 4) | ((tileColumn % 2) << 0)
		      );

		    if (tileRow == 4 && (tileColumn >= 3 || tileColumn <= 4) && smoothScrolling) {
		      int vx = 0, vy = 0;

		      // Columns 3 and 4 keep offset 0,0.
		      if (tileColumn == 0) {
		        vx = 6;
		        vy = -4;
		      }
		      if (tileColumn == 1) {
		        vy = -4;
		      }
		      if (tileColumn == 2) {
		        vx = -4;
		        vy = -4;
		      }
		      if (tileColumn == 5) {
		        vx = 6;
		        vy = 6;
		      }
		      if (tileColumn == 6) {
		        vy = 6;
		      }
		      if (tileColumn == 7) {
		        vx = -4;
		        vy = 6;
		      }
		      if (tileColumn == 8) {
		        vx = 6;
		      }
		      if (tileColumn == 9) {
		        vx = -4;
		      }

		      // pseudo-random sparkle frame from timer and tile position
		      int sparkleFrame = (60000 - timer) - x * 53 * y * 37;
		      if (sparkleFrame < 0) sparkleFrame *= -1;

		      sparkleFrame %= 67;

		      if (sparkleFrame < 5) {
		        GameMidlet.drawSprite(g,
		          (x - tx) * tileWidth - ox + ((8 + vx) * scaleNumerator / scaleDivisor),
		          (y - ty) * tileHeight - oy + ((8 + vy) * scaleNumerator / scaleDivisor),
		          47,
		          sparkleFrame
		        );
		      }
		    }
		  }
		}
	  }

	  // edge pieces next to wall tiles
	  if (!reduceAnimations) {
	    for (int x = tx; x <= txEnd; x++) {
	      for (int y = ty; y <= tyEnd; y++) {
	        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) continue;

	        // getTileFlags is 0 for layer-1 tiles, so edge pieces appear only on base tiles 0-3.
	        int flags = getTileFlags(x, y);

	        // Values 0 and 2 use west/east bits and shift half a tile sideways. Values 1 and 3 use
	        // north/south bits and shift half a tile vertically.
	        if (tileData[x][y][0] == 0 && (flags & 4) == 4) {
	          GameMidlet.drawSprite(g,
	            (x - tx) * tileWidth - ox - tileWidth / 2,
	            (y - ty) * tileHeight - oy,
	            14, 1
	          );
	        }

	        if (tileData[x][y][0] == 0 && (flags & 8) == 8) {
	          GameMidlet.drawSprite(g,
	            (x - tx) * tileWidth - ox + tileWidth / 2,
	            (y - ty) * tileHeight - oy,
	            14, 0
	          );
	        }

	        if (tileData[x][y][0] == 2 && (flags & 4) == 4) {
	          GameMidlet.drawSprite(g,
	            (x - tx) * tileWidth - ox - tileWidth / 2,
	            (y - ty) * tileHeight - oy,
	            14, 3
	          );
	        }

	        if (tileData[x][y][0] == 2 && (flags & 8) == 8) {
	          GameMidlet.drawSprite(g,
	            (x - tx) * tileWidth - ox + tileWidth / 2,
	            (y - ty) * tileHeight - oy,
	            14, 2
	          );
	        }

	        if (tileData[x][y][0] == 1 && (flags & 2) == 2) {
	          GameMidlet.drawSprite(g,
	            (x - tx) * tileWidth - ox,
	            (y - ty) * tileHeight - oy + tileHeight / 2,
	            14, 5
	          );
	        }

	        if (tileData[x][y][0] == 1 && (flags & 1) == 1) {
	          GameMidlet.drawSprite(g,
	            (x - tx) * tileWidth - ox,
	            (y - ty) * tileHeight - oy - tileHeight / 2,
	            14, 4
	          );
	        }

	        if (tileData[x][y][0] == 3 && (flags & 2) == 2) {
	          GameMidlet.drawSprite(g,
	            (x - tx) * tileWidth - ox,
	            (y - ty) * tileHeight - oy + tileHeight / 2,
	            14, 7
	          );
	        }

	        if (tileData[x][y][0] == 3 && (flags & 1) == 1) {
	          GameMidlet.drawSprite(g,
	            (x - tx) * tileWidth - ox,
	            (y - ty) * tileHeight - oy - tileHeight / 2,
	            14, 6
	          );
	        }
	      }
	    }
	  }

	  // wall borders and density overlay
	  for (int x = tx; x <= txEnd; x++) {
		for (int y = ty; y <= tyEnd; y++) {
		  if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) continue;

		  if (!minimalGraphics) {
		    int flags = getTileFlags(x, y);

		    // Straight borders need both adjacent sides clear. Masks 9, 5, 6 and 10 are corners
		    // (north+east, north+west, south+west, south+east). Several frames can stack on one
		    // tile.
		    if ((flags & 2) == 2 && (flags & 4) == 0 && (flags & 8) == 0)
		      GameMidlet.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 0);

		    if ((flags & 64) == 64 && (flags & 4) == 0 && (flags & 2) == 0)
		      GameMidlet.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 1);

		    if ((flags & 32) == 32 && (flags & 8) == 0 && (flags & 2) == 0)
		      GameMidlet.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 2);

		    if ((flags & 1) == 1 && (flags & 4) == 0 && (flags & 8) == 0)
		      GameMidlet.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 3);

		    if ((flags & 9) == 9)
		      GameMidlet.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 4);

		    if ((flags & 5) == 5)
		      GameMidlet.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 5);

		    if ((flags & 8) == 8 && (flags & 1) == 0 && (flags & 2) == 0)
		      GameMidlet.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 16);

		    if ((flags & 6) == 6)
		      GameMidlet.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 17);

		    if ((flags & 10) == 10)
		      GameMidlet.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 18);

		    if ((flags & 4) == 4 && (flags & 1) == 0 && (flags & 2) == 0)
		      GameMidlet.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 19);

		    if ((flags & 16) == 16 && (flags & 1) == 0 && (flags & 8) == 0)
		      GameMidlet.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 20);

		    if ((flags & 128) == 128 && (flags & 1) == 0 && (flags & 4) == 0)
		      GameMidlet.drawSprite(g, (x - tx) * tileWidth - ox, (y - ty) * tileHeight - oy, 13, 21);
		  }

		  // densityMap has four cells per tile in each direction, so it must be at least
		  // 4*mapWidth by 4*mapHeight. A quadrant counts as covered when all four of its cells
		  // exceed 100.
		  boolean nw = densityMap[x * 4][y * 4] > 100 && densityMap[x * 4 + 1][y * 4] > 100
		    && densityMap[x * 4][y * 4 + 1] > 100 && densityMap[x * 4 + 1][y * 4 + 1] > 100;

		  boolean ne = densityMap[x * 4 + 2][y * 4] > 100 && densityMap[x * 4 + 3][y * 4] > 100
		    && densityMap[x * 4 + 2][y * 4 + 1] > 100 && densityMap[x * 4 + 3][y * 4 + 1] > 100;

		  boolean sw = densityMap[x * 4][y * 4 + 2] > 100 && densityMap[x * 4 + 1][y * 4 + 2] > 100
		    && densityMap[x * 4][y * 4 + 3] > 100 && densityMap[x * 4 + 1][y * 4 + 3] > 100;

		  boolean se = densityMap[x * 4 + 2][y * 4 + 2] > 100 && densityMap[x * 4 + 3][y * 4 + 2] > 100
		    && densityMap[x * 4 + 2][y * 4 + 3] > 100 && densityMap[x * 4 + 3][y * 4 + 3] > 100;

		  if (nw && ne && sw && se) {
		    int cornerFrame = (timer + x * 53 + y * 17) % 4;

		    GameMidlet.drawSprite(g,
		      (x - tx) * tileWidth - ox + GameMidlet.randomBelow(3) - 1 - (3 * scaleNumerator / scaleDivisor),
		      (y - ty) * tileHeight - oy + GameMidlet.randomBelow(3) - 1 - (4 * scaleNumerator / scaleDivisor),
		      21,
		      cornerFrame
		    );

		    // This write changes the map during drawing. It sets the top-left cell to 121, which
		    // is above the 100 threshold.
		    densityMap[x * 4][y * 4] = 121;
		  } else {
		    for (int fx = 0; fx < 4; fx++)
		      for (int fy = 0; fy < 4; fy++) {

		        boolean uncovered =
		          ((fx == 0 || fx == 1) && (fy == 0 || fy == 1) && !nw)
		          || ((fx == 2 || fx == 3) && (fy == 0 || fy == 1) && !ne)
		          || ((fx == 0 || fx == 1) && (fy == 2 || fy == 3) && !sw)
		          || ((fx == 2 || fx == 3) && (fy == 2 || fy == 3) && !se);

		        // Cells above 21 draw sheet 19. The low nibble is density/21 minus a random 0 or
		        // 1, so 100 gives 4 or 3. reduceParticles keeps only cells where fx+fy is even.
		        if (uncovered && densityMap[x * 4 + fx][y * 4 + fy] > 21
		          && (!reduceParticles || (fx + fy) % 2 == 0)) {

		          GameMidlet.drawSprite(g,
		            (x - tx) * tileWidth - ox + fx * (6 * scaleNumerator / scaleDivisor) + GameMidlet.randomBelow(3) - 1,
		            (y - ty) * tileHeight - oy + fy * (6 * scaleNumerator / scaleDivisor) + GameMidlet.randomBelow(3) - 1 - (5 * scaleNumerator / scaleDivisor),
		            19,
		            (((densityMap[x * 4 + fx][y * 4 + fy] / 21 - GameMidlet.randomBelow(2)) << 0) | (GameMidlet.randomBelow(4) << 4))
		          );
		        }

		        // A covered quadrant draws one sprite 20, anchored at its top-left cell.
		        boolean quadrantStart =
		          (fx == 0 && fy == 0 && nw)
		          || (fx == 2 && fy == 0 && ne)
		          || (fx == 0 && fy == 2 && sw)
		          || (fx == 2 && fy == 2 && se);

		        if (quadrantStart) {
		          int quadrantFrame = (timer + fx + fy * 4 + x * 53 + y * 17) % 4;

		          GameMidlet.drawSprite(g,
		            (x - tx) * tileWidth - ox + (fx * (6 * scaleNumerator / scaleDivisor)) + GameMidlet.randomBelow(3) - 1 - (3 * scaleNumerator / scaleDivisor),
		            (y - ty) * tileHeight - oy + (fy * (6 * scaleNumerator / scaleDivisor)) + GameMidlet.randomBelow(3) - 1 - (4 * scaleNumerator / scaleDivisor),
		            20,
		            quadrantFrame
		          );
		        }
		      }
		  }
		}
	  }
	}


	/**
	 * Bit layout: 1 north, 2 south, 4 from isBlockedWest, 8 from isBlockedEast, 16 north-east, 32
	 * from isBlockedSouthEast, 64 from isBlockedSouthWest, 128 north-west. Only tiles below 64 get
	 * flags, so any tile of 64 or more always returns 0.
	 */
	public static short getTileFlags(int x, int y) {
	  short flags = 0;

	  if (tileData[x][y][0] < 64) {
	    if (hasNorthNeighbor(x, y)) {
	      flags = 1;
	    }
	    if (hasSouthNeighbor(x, y)) {
	      flags += 2;
	    }
	    if (isBlockedWest(x, y)) {
	      flags += 4;
	    }
	    if (isBlockedEast(x, y)) {
	      flags += 8;
	    }
	    if (hasNorthEastNeighbor(x, y)) {
	      flags += 16;
	    }
	    if (hasNorthWestNeighbor(x, y)) {
	      flags += 128;
	    }
	    if (isBlockedSouthEast(x, y)) {
	      flags += 32;
	    }
	    if (isBlockedSouthWest(x, y)) {
	      flags += 64;
	    }
	  }

	  return flags;
	}

	/**
	 * The y > 0 guard keeps row 0 from indexing -1, so the top row never has a north neighbour.
	 */
	public static boolean hasNorthNeighbor(int x, int y) {
	  boolean result = false;

	  if (y > 0 && tileData[x][y - 1][0] >= 64) {
	    result = true;
	  }

	  return result;
	}

	/**
	 * Both guards are needed; the last column has no east side.
	 */
	public static boolean hasNorthEastNeighbor(int x, int y) {
	  boolean result = false;

	  if (y > 0 && x < mapWidth - 1 && tileData[x + 1][y - 1][0] >= 64) {
	    result = true;
	  }

	  return result;
	}

	public static boolean hasNorthWestNeighbor(int x, int y) {
	  boolean result = false;

	  if (y > 0 && x > 0 && tileData[x - 1][y - 1][0] >= 64) {
	    result = true;
	  }

	  return result;
	}

	/**
	 * The bottom row never reports a south neighbour.
	 */
	public static boolean hasSouthNeighbor(int x, int y) {
	  boolean result = false;

	  if (y < mapHeight - 1 && tileData[x][y + 1][0] >= 64) {
	    result = true;
	  }

	  return result;
	}

    /**
     * A tile whose byte [0] is 64 or more blocks. Neighbours outside the map never block.
     */
    public static boolean isBlockedSouthEast(int x, int y) {
        boolean result = false;
        if (y < mapHeight - 1 && x < mapWidth - 1 && tileData[x + 1][y + 1][0] >= 64) {
            result = true;
        }
        return result;
    }

    public static boolean isBlockedSouthWest(int x, int y) {
        boolean result = false;
        if (y < mapHeight - 1 && x > 0 && tileData[x - 1][y + 1][0] >= 64) {
            result = true;
        }
        return result;
    }

    /**
     * Only x is bounds-checked here, so y must already be inside the map.
     */
    public static boolean isBlockedWest(int x, int y) {
        boolean result = false;
        if (x > 0 && tileData[x - 1][y][0] >= 64) {
            result = true;
        }
        return result;
    }

    public static boolean isBlockedEast(int x, int y) {
        boolean result = false;
        if (x < mapWidth - 1 && tileData[x + 1][y][0] >= 64) {
            result = true;
        }
        return result;
    }

    /**
     * Draws every entry of the sorted draw list relative to the camera.
     */
    public static void drawObjectLayer(Graphics graphics, int cameraX, int cameraY) {
        int sparkRange = 0;
        int sparkDx = 0;
        int sparkDy = 0;

        for (int index = 0; index < sortedCount; ++index) {
            short id = sortedIds[index];
            if (id >= 0 && id < 100) {
                int slot = id - 0;
                // Only states 1 to 7 and 10 are drawn. Any other state skips the unit, including
                // its sparkles.
                if (!(units[slot][15] != 0 && units[slot][15] < 8 || units[slot][15] == 10)) continue;
                int facing = 0;
                int frame = 0;
                // Eight facings from speed, with a dead zone of 30: 0 down, 1 down-left, 2 left, 3
                // up-left, 4 up, 5 up-right, 6 right, 7 down-right. Below 30 on both axes, facing
                // stays 0.
                if (units[slot][4] >= 30 && units[slot][3] < 30 && units[slot][3] > -30) {
                    facing = 0;
                }
                if (units[slot][4] >= 30 && units[slot][3] <= -30) {
                    facing = 1;
                }
                if (units[slot][3] <= -30 && units[slot][4] < 30 && units[slot][4] > -30) {
                    facing = 2;
                }
                if (units[slot][4] <= -30 && units[slot][3] <= -30) {
                    facing = 3;
                }
                if (units[slot][4] <= -30 && units[slot][3] < 30 && units[slot][3] > -30) {
                    facing = 4;
                }
                if (units[slot][4] <= -30 && units[slot][3] >= 30) {
                    facing = 5;
                }
                if (units[slot][3] >= 30 && units[slot][4] < 30 && units[slot][4] > -30) {
                    facing = 6;
                }
                if (units[slot][4] >= 30 && units[slot][3] >= 30) {
                    facing = 7;
                }
                // Frames 1 and 3 of the 4-step cycle select walk frames 1 and 2. Frames 0 and 2
                // use the standing frame 0.
                if (units[slot][14] % 4 == 1) {
                    frame = 1;
                }
                if (units[slot][14] % 4 == 3) {
                    frame = 2;
                }
                if (units[slot][2] == 101) {
                    // Unit sprites pack facing into the low nibble and frame into the high nibble.
                    GameMidlet.drawSprite(graphics, units[slot][0] - cameraX, units[slot][1] - cameraY, 33, (facing << 0) + (frame << 4));
                }
                if (units[slot][2] == 1) {
                    if (units[slot][15] == 7) {
                        if (units[slot][13] > 4) {
                            // Timer 10 down to 5 gives frames 0 to 2. At 4 and below, nothing is
                            // drawn.
                            frame = (10 - units[slot][13]) / 2;
                            GameMidlet.drawSprite(graphics, units[slot][0] - cameraX, units[slot][1] - cameraY, 34, frame);
                        }
                    } else if (units[slot][15] == 10) {
                        if (units[slot][13] > 2) {
                            frame = (10 - units[slot][13]) / 2;
                            GameMidlet.drawSprite(graphics, units[slot][0] - cameraX, units[slot][1] - cameraY, 35, frame);
                        } else {
                            GameMidlet.drawSprite(graphics, units[slot][0] - cameraX, units[slot][1] - cameraY, 32, 0);
                        }
                    } else {
                        int variant;
                        // State 1 draws a still unit: facing, frame and glow variant are all 0.
                        if (units[slot][15] == 1) {
                            variant = frame = 0;
                            facing = 0;
                        } else {
                            variant = GameMidlet.randomBelow(4);
                        }
                        GameMidlet.drawSprite(graphics, units[slot][0] - cameraX, units[slot][1] - cameraY, 32, facing << 0 | frame << 4);
                        // Charge level: [13] / 2000, capped at 4. For example, 5000 gives 2 and
                        // 9000 gives 4.
                        int intensity = units[slot][13] / 2000;
                        if (intensity > 4) {
                            intensity = 4;
                        }
                        int glowFrame = intensity + GameMidlet.randomBelow(2);
                        // The glow is skipped while reduceExplosions is set.
                        if (!reduceExplosions) {
                            GameMidlet.drawSprite(graphics, units[slot][0] - cameraX + 2 * scaleNumerator / scaleDivisor, units[slot][1] - cameraY - GameMidlet.spriteData[195] + 3 * scaleNumerator / scaleDivisor, 19, glowFrame << 0 | variant << 4);
                        }
                        if (units[slot][15] == 1) {
                            GameMidlet.drawSprite(graphics, units[slot][0] - cameraX + -1 * scaleNumerator / scaleDivisor, units[slot][1] - cameraY + 7 * scaleNumerator / scaleDivisor, 54, 0);
                        }
                    }
                }
                if (units[slot][2] == 100) {
                    if (units[slot][15] == 7) {
                        if (units[slot][13] > 2) {
                            int shrinkFrame = (10 - units[slot][13]) / 2;
                            if (shrinkFrame > 3) {
                                shrinkFrame = 3;
                            }
                            GameMidlet.drawSprite(graphics, units[slot][0] - cameraX, units[slot][1] - cameraY, 25, shrinkFrame);
                        }
                    } else if (units[slot][15] == 10) {
                        if (units[slot][13] > 2) {
                            int sleepFrame = (10 - units[slot][13]) / 2;
                            if (sleepFrame > 3) {
                                sleepFrame = 3;
                            }
                            GameMidlet.drawSprite(graphics, units[slot][0] - cameraX, units[slot][1] - cameraY, 23, sleepFrame);
                        } else {
                            GameMidlet.drawSprite(graphics, units[slot][0] - cameraX, units[slot][1] - cameraY, 22, 0);
                        }
                    } else {
                        if (units[slot][15] == 5 || units[slot][15] == 4) {
                            frame = timer % 2;
                            facing = 0;
                            // Vector from the unit's centre to the centre of its target tile, in
                            // pixels. keeperData is indexed by slot - firstKeeperSlot, so slot must
                            // not be below firstKeeperSlot.
                            int targetDx = keeperData[slot - firstKeeperSlot][4] * tileWidth + tileWidth / 2 - (units[slot][0] + GameMidlet.spriteData[224] / 2);
                            int targetDy = keeperData[slot - firstKeeperSlot][5] * tileHeight + tileHeight / 2 - (units[slot][1] + GameMidlet.spriteData[225] / 2);
                            // sparkDx and sparkDy outlive the loop iteration, and the sparkle code
                            // overwrites them. They are reset here before the beam uses them.
                            sparkDx = 0;
                            sparkDy = 0;
                            // An axis is chosen when the other component is within half of it.
                            // Otherwise the diagonal quadrant decides. If both are 0, facing stays
                            // 0 and sparkDx stays 0.
                            if (targetDy >= 1 && targetDx < targetDy / 2 && targetDx > -targetDy / 2) {
                                facing = 0;
                                sparkDx = 3 * scaleNumerator / scaleDivisor;
                            } else if (targetDy <= -1 && targetDx < -targetDy / 2 && targetDx > targetDy / 2) {
                                facing = 4;
                            } else if (targetDx <= -1 && targetDy < -targetDx / 2 && targetDy > targetDx / 2) {
                                facing = 2;
                                sparkDx = -1 * scaleNumerator / scaleDivisor;
                            } else if (targetDx >= 1 && targetDy < targetDx / 2 && targetDy > -targetDx / 2) {
                                facing = 6;
                                sparkDx = 10 * scaleNumerator / scaleDivisor;
                            } else {
                                if (targetDy >= 1 && targetDx <= -1) {
                                    facing = 1;
                                    sparkDx = -1 * scaleNumerator / scaleDivisor;
                                }
                                if (targetDy <= -1 && targetDx <= -1) {
                                    facing = 3;
                                    sparkDx = 2 * scaleNumerator / scaleDivisor;
                                }
                                if (targetDy <= -1 && targetDx >= 1) {
                                    facing = 5;
                                    sparkDx = 4 * scaleNumerator / scaleDivisor;
                                }
                                if (targetDy >= 1 && targetDx >= 1) {
                                    facing = 7;
                                    sparkDx = 8 * scaleNumerator / scaleDivisor;
                                }
                            }
                            // Facings 3 to 5 are drawn after the beam, so the body covers it.
                            // Every other facing is drawn here, before the beam, so the beam lies
                            // on top.
                            if (facing < 3 || facing > 5) {
                                GameMidlet.drawSprite(graphics, units[slot][0] - cameraX, units[slot][1] - cameraY, 24, facing << 0 | frame << 4);
                            }
                        }
                        if (units[slot][15] == 5) {
                            // Beam progress in percent, capped at 100. For example, actionDuration 200,
                            // [13] 150 and targetDuration 50 give (200 - 100) * 100 / 200 = 50.
                            // actionDuration must be nonzero.
                            int progress = (actionDuration - (units[slot][13] - targetDuration)) * 100 / actionDuration;
                            if (progress > 100) {
                                progress = 100;
                            }
                            drawBeam(graphics, cameraX, cameraY, units[slot][0] + sparkDx, units[slot][1] + sparkDy, keeperData[slot - firstKeeperSlot][4] * tileWidth + tileWidth / 2, keeperData[slot - firstKeeperSlot][5] * tileHeight + tileHeight / 2, progress, effectDensity);
                        }
                        if (units[slot][15] == 4) {
                            // Same as state 5, but with a fixed 10 where state 5 uses targetDuration.
                            int progress = (actionDuration - (units[slot][13] - 10)) * 100 / actionDuration;
                            if (progress > 100) {
                                progress = 100;
                            }
                            drawBeam(graphics, cameraX, cameraY, units[slot][0] + sparkDx, units[slot][1] + sparkDy, keeperData[slot - firstKeeperSlot][4] * tileWidth + tileWidth / 2, keeperData[slot - firstKeeperSlot][5] * tileHeight + tileHeight / 2, progress, effectDensity);
                        }
                        if (units[slot][15] == 5 || units[slot][15] == 4) {
                            if (facing >= 3 && facing <= 5) {
                                GameMidlet.drawSprite(graphics, units[slot][0] - cameraX, units[slot][1] - cameraY, 24, facing << 0 | frame << 4);
                            }
                        } else {
                            GameMidlet.drawSprite(graphics, units[slot][0] - cameraX, units[slot][1] - cameraY, 22, facing << 0 | frame << 4);
                        }
                        int maxHealth = GameMidlet.spriteData[224];
                        // Fill width scales with health. For example, health 3 of 4 with a
                        // 24-pixel bar gives 18. Max health must be nonzero.
                        int healthWidth = units[slot][7] * maxHealth / units[slot][8];
                        // Dark red background, bright red fill, then a black outline on top.
                        graphics.setColor(127, 0, 0);
                        graphics.fillRect(units[slot][0] - cameraX, units[slot][1] - cameraY - 6 * scaleNumerator / scaleDivisor, maxHealth, 4 * scaleNumerator / scaleDivisor);
                        graphics.setColor(255, 0, 0);
                        graphics.fillRect(units[slot][0] - cameraX, units[slot][1] - cameraY - 6 * scaleNumerator / scaleDivisor, healthWidth, 4 * scaleNumerator / scaleDivisor);
                        graphics.setColor(0, 0, 0);
                        graphics.drawRect(units[slot][0] - cameraX, units[slot][1] - cameraY - 6 * scaleNumerator / scaleDivisor, maxHealth, 4 * scaleNumerator / scaleDivisor);
                    }
                }
                if (units[slot][17] > 1) {
                    int numSparkles = 0;
                    // The sparkle count is charge / (7500 / effectDensity). With effectDensity 3
                    // and charge 6000 that is 6000 / 2500 = 2. effectDensity must be between 1 and
                    // 7500, or the inner division is by zero.
                    while (numSparkles < units[slot][17] / (7500 / effectDensity)) {
                        // Only ids 1 and 100 set sparkRange, and the modulo below needs it
                        // nonzero. Any other id keeps the range left from an earlier unit, or 0.
                        if (units[slot][2] == 1) {
                            sparkRange = GameMidlet.spriteData[324] * 2 / 3;
                            sparkDx = GameMidlet.spriteData[324] / 8;
                            sparkDy = GameMidlet.spriteData[324] / 8;
                        }
                        if (units[slot][2] == 100) {
                            sparkRange = GameMidlet.spriteData[224] * 2 / 3;
                            sparkDx = GameMidlet.spriteData[224] / 8;
                            sparkDy = GameMidlet.spriteData[224] / 8;
                        }
                        // Positions are hashed from timer, sparkle index and slot. Dividing by 5
                        // keeps each sparkle in place for 5 timer ticks.
                        int sparkX = ((10000 - timer + numSparkles * 37 + slot) / 5 * 7331) % sparkRange;
                        // The squared (…) % 5 term lifts the sparkle along a parabola that
                        // restarts every 5 ticks.
                        int sparkY = -((10000 - timer + numSparkles + slot) % 5 * ((10000 - timer + numSparkles + slot) % 5) * (scaleNumerator / scaleDivisor) / 2) + ((timer + numSparkles * 37 + slot) / 5 * 1337) % sparkRange + sparkDy;
                        GameMidlet.drawSprite(graphics, sparkX + sparkDx + units[slot][0] - cameraX, sparkY + units[slot][1] - cameraY, 36, GameMidlet.randomBelow(3));
                        ++numSparkles;
                    }
                }
                continue;
            }
            if (id >= 100 && id < 200) {
                int slot = id - 100;
                if (itemTable[slot][2] == 100 && itemTable[slot][4] == 2) {
                    GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX, itemTable[slot][1] - cameraY, 38, 0);
                }
                if (itemTable[slot][2] == 110 && itemTable[slot][4] == 2) {
                    int selectedFace;
                    GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX, itemTable[slot][1] - cameraY, 7, 0);
                    if (baseBlinkTimer > 0 && baseBlinkTimer < 4) {
                        // Cursor 1 or 3 shows face 0 and cursor 2 face 1. The face is shifted into
                        // the high nibble of the frame.
                        selectedFace = baseBlinkTimer == 1 || baseBlinkTimer == 3 ? 0 : 1;
                        GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX + 3 * scaleNumerator / scaleDivisor, itemTable[slot][1] - cameraY + 38 * scaleNumerator / scaleDivisor, 8, selectedFace * 16);
                    }
                    // The item's corners show only under onBase. The tap corners below need
                    // onBase off, so the two never show together.
                    if (onBase && (!tutorialMode || baseMenuAllowed)) {
                        drawSelectionCorners(graphics, cameraX, cameraY, itemTable[slot][0] - 3 * scaleNumerator / scaleDivisor, itemTable[slot][1] - 2 * scaleNumerator / scaleDivisor, 7);
                    }
                }
                if (itemTable[slot][2] == 50 && itemTable[slot][4] == 2) {
                    // The counter runs from 1 up to 29999. The body shows from 4 to 29996. Sprite
                    // 51 plays frames 0 to 4 over counts 1 to 5, and 4 to 0 over counts 29995 to
                    // 29999.
                    if (itemTable[slot][3] > 3 && itemTable[slot][3] < 29997) {
                        GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX, itemTable[slot][1] - cameraY, 46, 0);
                    }
                    if (itemTable[slot][3] > 0 && itemTable[slot][3] < 6) {
                        GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX + 4 * scaleNumerator / scaleDivisor, itemTable[slot][1] - cameraY + 6 * scaleNumerator / scaleDivisor, 51, itemTable[slot][3] - 1);
                    }
                    if (itemTable[slot][3] > 29994 && itemTable[slot][3] < 30000) {
                        GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX + 4 * scaleNumerator / scaleDivisor, itemTable[slot][1] - cameraY + 6 * scaleNumerator / scaleDivisor, 51, 29999 - itemTable[slot][3]);
                    }
                }
                if (itemTable[slot][2] == 10 && itemTable[slot][4] == 2) {
                    GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX, itemTable[slot][1] - cameraY, 29, timer % 4);
                    // Count 23 gives (3 + 4)² = 49 for the ring size and 23 / 5 % 64 = 4 for its
                    // phase. Sizes run from 16 to 64.
                    drawBurst(graphics, cameraX, cameraY, itemTable[slot][0] + 8 * scaleNumerator / scaleDivisor, itemTable[slot][1] + 2 * scaleNumerator / scaleDivisor, (itemTable[slot][3] % 5 + 4) * (itemTable[slot][3] % 5 + 4), itemTable[slot][3] / 5 % 64, effectDensity);
                }
                if (itemTable[slot][2] >= 120 && itemTable[slot][2] < 129 && itemTable[slot][4] == 2) {
                    // The last two counts before powerUpLifetime show sprite 49. Count powerUpLifetime gives
                    // frame 0, and powerUpLifetime - 1 gives frame 1.
                    if (itemTable[slot][3] > powerUpLifetime - 2) {
                        GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX, itemTable[slot][1] - cameraY, 49, powerUpLifetime - itemTable[slot][3]);
                    } else if (itemTable[slot][3] > 50 || itemTable[slot][3] % 4 < 2) {
                        GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX, itemTable[slot][1] - cameraY, 48, timer % 4);
                    }
                }
                if (itemTable[slot][2] >= 150 && itemTable[slot][2] <= 151) {
                    // Bit 64 of the tile under the item selects the still sprite. The item's pixel
                    // position must lie inside the map.
                    if ((tileData[itemTable[slot][0] / tileWidth][itemTable[slot][1] / tileHeight][0] & 64) == 64) {
                        GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX, itemTable[slot][1] - cameraY, 42, 0);
                    } else {
                        int spriteId = 0;
                        // Phase 0 to 15 walks a 16-step loop. Frames 0 to 3 and 16 to 19 slide
                        // between -3 and +3 scaled pixels. A negative remainder matches no branch
                        // and leaves frame 0 at offset 0.
                        int phase = (itemTable[slot][0] * 17 + itemTable[slot][1] * 47 - timer) % 32 / 2;
                        int offsetX = 0;
                        int phaseFrame = 0;
                        if (phase >= 0 && phase < 4) {
                            // Here the scale is truncated before multiplying. With scaleNumerator 3 and
                            // scaleDivisor 2, each step is 1 pixel, while 3 * scaleNumerator /
                            // scaleDivisor elsewhere gives 4.
                            offsetX = -phase * (scaleNumerator / scaleDivisor);
                            phaseFrame = phase;
                        }
                        if (phase == 4) {
                            offsetX = -3 * (scaleNumerator / scaleDivisor);
                            phaseFrame = 3;
                        }
                        if (phase > 4 && phase < 8) {
                            offsetX = (-7 + phase) * (scaleNumerator / scaleDivisor);
                            phaseFrame = 16 + phase - 5;
                        }
                        if (phase > 7 && phase < 12) {
                            offsetX = (-8 + phase) * (scaleNumerator / scaleDivisor);
                            phaseFrame = 16 + phase - 8;
                        }
                        if (phase == 12) {
                            offsetX = 3 * (scaleNumerator / scaleDivisor);
                            phaseFrame = 19;
                        }
                        if (phase > 12 && phase < 16) {
                            offsetX = (15 - phase) * (scaleNumerator / scaleDivisor);
                            phaseFrame = phase - 13;
                        }
                        if (itemTable[slot][2] == 150) {
                            spriteId = 41;
                        }
                        if (itemTable[slot][2] == 151) {
                            spriteId = 40;
                        }
                        if (phaseFrame >= 0 && phaseFrame <= 3 || phaseFrame >= 16 && phaseFrame <= 19) {
                            GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX + offsetX, itemTable[slot][1] - cameraY, spriteId, phaseFrame);
                        }
                    }
                }
                if (itemTable[slot][2] >= 160 && itemTable[slot][2] <= 162) {
                    if ((tileData[itemTable[slot][0] / tileWidth][itemTable[slot][1] / tileHeight][0] & 64) == 64) {
                        GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX, itemTable[slot][1] - cameraY, 43, itemTable[slot][2] - 160);
                    } else {
                        // With bit 64 clear, the frame moves to the second row, 16 frames on.
                        GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX, itemTable[slot][1] - cameraY, 43, itemTable[slot][2] - 160 + 16);
                    }
                }
                if (itemTable[slot][2] == 170) {
                    // This tile test looks 4 scaled pixels below the item's position.
                    if ((tileData[itemTable[slot][0] / tileWidth][(itemTable[slot][1] + 4 * scaleNumerator / scaleDivisor) / tileHeight][0] & 64) == 64) {
                        GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX, itemTable[slot][1] - cameraY, 44, 1);
                    } else {
                        GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX, itemTable[slot][1] - cameraY, 44, 0);
                    }
                }
                if (itemTable[slot][2] == 171) {
                    if ((tileData[itemTable[slot][0] / tileWidth][itemTable[slot][1] / tileHeight][0] & 64) == 64) {
                        GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX, itemTable[slot][1] - cameraY, 45, 1);
                    } else {
                        GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX, itemTable[slot][1] - cameraY, 45, 0);
                    }
                }
                if (itemTable[slot][2] == 91 && itemTable[slot][4] == 2) {
                    GameMidlet.drawSprite(graphics, itemTable[slot][0] - cameraX, itemTable[slot][1] - cameraY, 39, timer % 4);
                }
                continue;
            }
            if (id >= 200 && id < 300) {
                int slot = id - 200;
                // Tap level is [2] / 2500. For example, 7600 gives 3. The result is clamped to 0
                // to 4 after the flicker.
                int level = taps[slot][2] / 2500;
                if (hoseConnected && tapIndex == slot && idleTicks < 5 && level > 0) {
                    int flicker = timer % (level * 2 + 1);
                    // A triangle wave over timer: with level 3 the flicker values 0 to 6 give
                    // levels 3, 2, 1, 0, 1, 2, 3. It applies only to the slot of the connected tap,
                    // and only while idleTicks is below 5.
                    level = flicker <= level ? (level -= flicker) : (level -= level - (flicker - level));
                }
                if (level > 4) {
                    level = 4;
                }
                if (level < 0) {
                    level = 0;
                }
                GameMidlet.drawSprite(graphics, taps[slot][0] - cameraX, taps[slot][1] - cameraY, 28, level);
                // Corners need [3] == 1 and onBase off. In the tutorial they also need
                // tapConnectAllowed.
                if (taps[slot][3] == 1 && !(tutorialMode && !tapConnectAllowed) && !onBase) {
                    drawSelectionCorners(graphics, cameraX, cameraY, taps[slot][0] - 2 * scaleNumerator / scaleDivisor, taps[slot][1] - 2 * scaleNumerator / scaleDivisor, 28);
                }
                continue;
            }
            // every other id is the player
            if (recallTimer < 5 || recallTimer > 15) {
                if (hoseConnected || hoseRetracting) {
                    // the last path point follows the player
                    if (playerDirection == 0) {
                        hosePoints[hosePointCount - 1][0] = (short) (playerX + GameMidlet.spriteData[154] / 2 - 2 * scaleNumerator / scaleDivisor);
                        hosePoints[hosePointCount - 1][1] = (short) (playerY + GameMidlet.spriteData[155] / 2);
                        drawHosePath(graphics, cameraX, cameraY, hoseRetractStep);
                    }
                    if (playerDirection == 2) {
                        hosePoints[hosePointCount - 1][0] = (short) (playerX + GameMidlet.spriteData[154] / 2 + 4 * scaleNumerator / scaleDivisor);
                        hosePoints[hosePointCount - 1][1] = (short) (playerY + GameMidlet.spriteData[155] / 2 + 3 * scaleNumerator / scaleDivisor);
                        drawHosePath(graphics, cameraX, cameraY, hoseRetractStep);
                    }
                    if (playerDirection == 3) {
                        hosePoints[hosePointCount - 1][0] = (short) (playerX + GameMidlet.spriteData[154] / 2 - 4 * scaleNumerator / scaleDivisor);
                        hosePoints[hosePointCount - 1][1] = (short) (playerY + GameMidlet.spriteData[155] / 2 + 3 * scaleNumerator / scaleDivisor);
                        drawHosePath(graphics, cameraX, cameraY, hoseRetractStep);
                    }
                }
                short playerFacing = playerDirection;
                int playerFrame = 0;
                if (walkFrame == 1) {
                    playerFrame = 1;
                }
                if (walkFrame == 3) {
                    playerFrame = 2;
                }
                if (aimDir < 0 || !hoseConnected) {
                    // The player's packing is the reverse: frame in the low nibble, facing in the
                    // high nibble.
                    GameMidlet.drawSprite(graphics, playerX - cameraX, playerY - cameraY, 15, playerFrame << 0 | playerFacing << 4);
                }
                if (!hoseConnected && !hoseRetracting) {
                    GameMidlet.drawSprite(graphics, playerX - cameraX + 4 * scaleNumerator / scaleDivisor, playerY - cameraY + 10 * scaleNumerator / scaleDivisor, 16, playerFrame << 0 | playerFacing << 4);
                } else {
                    if (aimDir < 0) {
                        GameMidlet.drawSprite(graphics, playerX - cameraX, playerY - cameraY + 8 * scaleNumerator / scaleDivisor, 18, playerFrame << 0 | playerFacing << 4);
                    } else {
                        // While aiming, the aim direction alone picks the frame, in the high
                        // nibble.
                        GameMidlet.drawSprite(graphics, playerX - cameraX, playerY - cameraY, 17, 0 | aimDir << 4);
                    }
                    // Facing 1 draws the path after the body, so the path lies on top.
                    if (playerDirection == 1) {
                        hosePoints[hosePointCount - 1][0] = (short) (playerX + GameMidlet.spriteData[154] / 2 + 3 * scaleNumerator / scaleDivisor);
                        hosePoints[hosePointCount - 1][1] = (short) (playerY + GameMidlet.spriteData[155] / 2 + 5 * scaleNumerator / scaleDivisor);
                        drawHosePath(graphics, cameraX, cameraY, hoseRetractStep);
                    }
                }
            }
            // Amounts 1 to 5 play frames 0 to 4 and amounts 15 to 19 play frames 4 to 0. Both
            // reach frame 4 at the hidden-body limits 5 and 15.
            if (recallTimer > 0 && recallTimer < 6) {
                GameMidlet.drawSprite(graphics, playerX - cameraX + 4 * scaleNumerator / scaleDivisor, playerY - cameraY, 51, recallTimer - 1);
            }
            if (recallTimer > 14 && recallTimer < 20) {
                GameMidlet.drawSprite(graphics, playerX - cameraX + 4 * scaleNumerator / scaleDivisor, playerY - cameraY, 51, 19 - recallTimer);
            }
        }
    }

	public static void drawMinimap(Graphics graphics, int tileMapX, int tileMapY, int tileMapWidth, int tileMapHeight) {
		int color = 0;

		// Cells are a whole number of pixels, and the rest is split on both sides. Example: width
		// 100 over 30 tiles gives 3 px cells and a 5 px margin. mapWidth and mapHeight must be
		// nonzero.
		int miniTileWidth=tileMapWidth / mapWidth;
		int miniTileHeight=tileMapHeight / mapHeight;

		int marginX=(tileMapWidth-miniTileWidth*mapWidth)/2;
		int marginY=(tileMapHeight-miniTileHeight*mapHeight)/2;

		int densWidth=miniTileWidth*3/4;
		// scaleNumerator/scaleDivisor is the pixel unit used all through this class, so scaleDivisor
		// must be nonzero.
		int minDensWidth=scaleNumerator/scaleDivisor;
		int densHeight=miniTileHeight*3/4;
		int minDensHeight=scaleNumerator/scaleDivisor;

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
				if (tileData[t][y][0]>=50 && tileData[t][y][0]<=63) color=0x60B060;
				if (tileData[t][y][0]>=64 && tileData[t][y][0]<=90) color=0x303080;
				if (tileData[t][y][0]>=91 && tileData[t][y][0]<=103) color=0x000080;
				if (tileData[t][y][0]>=104 && tileData[t][y][0]<=106) color=0x800000;
				if (tileData[t][y][0]>=107 && tileData[t][y][0]<=108) color=0xFF0000;
				if (tileData[t][y][0]>=109 && tileData[t][y][0]<=113) color=0x800000;
				if (tileData[t][y][0]>=114) color=0x303080;
				graphics.setColor(color); graphics.fillRect(tileMapX+t*miniTileWidth+marginX, tileMapY+y*miniTileHeight+marginY, miniTileWidth, miniTileHeight);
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
				graphics.fillRect(tileMapX+((t/4)*miniTileWidth)+marginX + (t%4)*densWidth + (densWidth-realDensWidth)/2 ,tileMapY+((y/4)*miniTileHeight)+marginY + (y%4)*densHeight + (densHeight-realDensHeight)/2,realDensWidth,realDensHeight);
			}
		}

		graphics.setColor(255,255,255);
		// drawRect covers width+1 pixels, hence the -1. The grey frame sits one pixel outside the
		// white one.
		graphics.drawRect(tileMapX + marginX, tileMapY + marginY , tileMapWidth -1 -2*marginX, tileMapHeight-1-2*marginY);
		graphics.setColor(127,127,127);
		graphics.drawRect(tileMapX -1 + marginX, tileMapY-1 + marginY , tileMapWidth +1 -2*marginX, tileMapHeight+1-2*marginY);

		// World to minimap: x*tileMapWidth/(mapWidth*tileWidth). Example: x 160, 20 tiles of 16,
		// 100 px map gives 50. spriteData[1024]/[1025] are sprite 102's width and height under the
		// index*10+4/+5 layout.
		for (int t=0; t<itemCount; t++) {
			if (itemTable[t][2]==110)
				GameMidlet.drawSprite(graphics, tileMapX+marginX+itemTable[t][0]*tileMapWidth/(mapWidth*tileWidth)-GameMidlet.spriteData[1024]/2+miniTileWidth/2, tileMapY+marginY + itemTable[t][1]*tileMapHeight/(mapHeight*tileHeight) - GameMidlet.spriteData[1025]/2+miniTileHeight/2, 102, 0);
			if (itemTable[t][2]==100 && itemTable[t][4] ==2 && goalMode ==6)
				GameMidlet.drawSprite(graphics, tileMapX+marginX+itemTable[t][0]*tileMapWidth/(mapWidth*tileWidth)-GameMidlet.spriteData[1024]/2, tileMapY+marginY + itemTable[t][1]*tileMapHeight/(mapHeight*tileHeight) - GameMidlet.spriteData[1025]/2, 102, 1);
			if (itemTable[t][2]==91 && itemTable[t][4] ==2 && goalMode ==7)
				GameMidlet.drawSprite(graphics, tileMapX+marginX+itemTable[t][0]*tileMapWidth/(mapWidth*tileWidth)-GameMidlet.spriteData[1024]/2, tileMapY+marginY + itemTable[t][1]*tileMapHeight/(mapHeight*tileHeight) - GameMidlet.spriteData[1025]/2, 102, 1);
		}

		// Rows firstKeeperSlot to firstKeeperSlot+keeperCount-1 must exist in units.
		for(int t=firstKeeperSlot; t<(firstKeeperSlot+keeperCount); t++) {
			if ((goalMode==3)&& units[t][15]>=1 && units[t][15]<=7)
				GameMidlet.drawSprite(graphics, tileMapX+marginX+units[t][0]*tileMapWidth/(mapWidth*tileWidth)-GameMidlet.spriteData[1024]/2, tileMapY+marginY + units[t][1]*tileMapHeight/(mapHeight*tileHeight) - GameMidlet.spriteData[1025]/2, 102, 1);
		}

		// player marker
		GameMidlet.drawSprite(graphics, tileMapX+marginX+playerX*tileMapWidth/(mapWidth*tileWidth)-GameMidlet.spriteData[874]/2, tileMapY+marginY+ playerY*tileMapHeight/(mapHeight*tileHeight) - GameMidlet.spriteData[875]/2, 87, 0);
	}

	public static void drawHosePath(Graphics graphics, int mapX, int mapY, int startPoint) {
		short x = taps[tapIndex][0], y = taps[tapIndex][1];
		int startX = x + 7*scaleNumerator/scaleDivisor;
		int startY = y + 1*scaleNumerator/scaleDivisor;
		int prevX = startX, prevY = startY;
		// thick dark outline
		graphics.setColor(128, 64, 0);
		for(int t=0; t<hosePointCount; t++) {
			short pointX = hosePoints[t][0], pointY = hosePoints[t][1];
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
		for(int tt=0; tt<hosePointCount; tt++) {
			short pointX = hosePoints[tt][0], pointY = hosePoints[tt][1];
			if (tt>= startPoint){
				graphics.drawLine(prevX-mapX, prevY-mapY, pointX-mapX, pointY-mapY);
			}
			prevX=pointX; prevY=pointY;
		}
	}

	public static void drawBeam(Graphics graphics, int mapX, int mapY,
			int fromX, int fromY, int toX, int toY,
			int progress, int density) {
		int stage=0;
		// Shifted by half the size difference of sprites 19 and 22, so their centres line up.
		int begX=fromX - (GameMidlet.spriteData[194]/2 - GameMidlet.spriteData[224]/2);
		int begY=fromY - (GameMidlet.spriteData[195]/2 - GameMidlet.spriteData[225]/2);
		int endX=toX - GameMidlet.spriteData[194]/2;
		int endY=toY - GameMidlet.spriteData[195]/2;
		int dX=endX-begX;
		int dY=endY-begY;
		// only the first 'progress' percent of the way is drawn
		int tipX = begX + (progress*dX/100);
		int tipY = begY + (progress*dY/100);
		dX=tipX-begX;
		dY=tipY-begY;
		// The step is a random 0 to 200/density-1, plus 100/density, plus stage. Density
		// must stay between 1 and 100: at 0 the division throws, and above 100 the step can be 0
		// at t=0, where stage is still 0, so the loop never advances.
		for(int t=0; t<100; t+=GameMidlet.randomBelow(200/density)+(100/density)+stage) {
			if (t>30) stage=1;
			if (t>50) stage=2;
			if (t>70) stage=3;
			GameMidlet.drawSprite(graphics, begX+t*dX/100 - mapX, begY+t*dY/100 - mapY, 19, GameMidlet.randomBelow(2) + stage + GameMidlet.randomBelow(4)*16);
		}
	}

	public static void drawBurst(Graphics graphics, int mapX, int mapY, int burstX, int burstY, int intensity, int direction, int density) {
		int sprayX=0, sprayY=0, stage=0;
		int startX = burstX - GameMidlet.spriteData[304]/2;
		int startY = burstY - GameMidlet.spriteData[305]/2;
		int playCenterX=playerX + GameMidlet.spriteData[154]/2;
		int playCenterY=playerY + GameMidlet.spriteData[155]/2;
		for(int t=0; t<intensity; t+=GameMidlet.randomBelow(300/density)+(100/density)+stage) {
			if (t>(intensity*30/100)) stage=1;
			if (t>(intensity*50/100)) stage=2;
			if (t>(intensity*70/100)) stage=3;
			if (intensity <50) stage=0;
			// Caps by intensity: below 50 only type 0, below 75 at most 1, below 100 at most 2.
			if (intensity <75 && stage >1) stage=1;
			if (intensity <100 && stage >2) stage=2;
			// The offsetTable entries are scaled by t/1000. The jitter randomBelow(2+2k)-1-k spans
			// -1-k..k, for example -3..2 when k is 2.
			sprayX = startX + offsetTable[direction][0]*t/1000 + GameMidlet.randomBelow(2+stage*2)-1-stage;
			sprayY = startY + offsetTable[direction][1]*t/1000 + GameMidlet.randomBelow(2+stage*2)-1-stage;
			GameMidlet.drawSprite(graphics, sprayX - mapX, sprayY - mapY, 30, GameMidlet.randomBelow(2)+stage);
		}
		// With wideJetTimer the scatter grows, for example intensity 100 becomes 200. sprayX/sprayY
		// keep the last point of the first loop, or 0 if that loop did not run.
		if (wideJetTimer >0) intensity =(intensity*3/2)+50;
		// scatter around the last point; misses outside the circle are retried
		for (int t=0; t<intensity/(500/density) +2; t++) {
			int rngX = GameMidlet.randomBelow(intensity/3) - intensity/6;
			int rngY = GameMidlet.randomBelow(intensity/3) - intensity/6;
			if ((rngX*rngX + rngY*rngY)<=(intensity/6)*(intensity/6)) {
				int core;
				if ((rngX*rngX + rngY*rngY)<(intensity/8)*(intensity/8)) core=1;
				else core=0;
				GameMidlet.drawSprite(graphics, sprayX - rngX  - mapX, sprayY - rngY  - mapY, 30, GameMidlet.randomBelow(2)+core);
			} else {
				t--;
			}
		}
	}

	public static void drawDebrisField(Graphics graphics, int mapX, int mapY, int originX, int originY, int radiusMultiplier, int amount, int debrisKind) {
		int offsetX, offsetY;
		originX = originX - GameMidlet.spriteData[314]/2;
		originY = originY - GameMidlet.spriteData[315]/2;
		if (amount <1) amount=1;
		int radius = radiusMultiplier*(6*scaleNumerator/scaleDivisor);
		// pieces land in a ring between radius/sqrt(2) and radius
		for (int t=0; t<amount*radiusMultiplier*radiusMultiplier; t++){
			offsetX = GameMidlet.randomBelow(radius*2) - radius;
			offsetY = GameMidlet.randomBelow(radius*2) - radius;
			// The ring keeps roughly pi/8, about 39%, of the amount*radiusMultiplier^2 tries. A
			// debrisKind other than 1, 2 or 3 draws nothing.
			if ((offsetX*offsetX +offsetY*offsetY)<(radius*radius) && (offsetX*offsetX +offsetY*offsetY)>(radius*radius/2)) {
				if (debrisKind == 2)GameMidlet.drawSprite(graphics, originX-offsetX - mapX, originY-offsetY - mapY, 31, GameMidlet.randomBelow(8));
				if (debrisKind == 1)GameMidlet.drawSprite(graphics, originX-offsetX - mapX, originY-offsetY - mapY, 52, GameMidlet.randomBelow(3));
				if (debrisKind == 3)GameMidlet.drawSprite(graphics, originX-offsetX - mapX, originY-offsetY - mapY, 53, GameMidlet.randomBelow(3));
			}
		}
	}

	public static void drawScenery(Graphics graphics) {
		int swayOffset=0, swayPhase=0;
		animTick+=1;

		swayPhase=animTick;
		for (int y=0; y<16; y++) {
			swayPhase++;
			// swayPhase%8 maps to 0,1,2,1,0,-1,-2,-1, a triangle wave. Each of the 16 rows is one
			// step later in phase, and one step is half a pixel unit.
			if (swayPhase%8<2) swayOffset=swayPhase%8;
			else
			if (swayPhase%8<6) swayOffset = 4 - (swayPhase%8);
			else
			if (swayPhase%8<8) swayOffset = (swayPhase%8) - 8;
			// Starting at -1 and using <= covers both screen edges when the wave shifts tiles
			// sideways.
			for (int t=-1; t<=(screenWidth)/GameMidlet.spriteData[14]; t ++){
				GameMidlet.drawSprite(graphics, t*GameMidlet.spriteData[14] + scaleNumerator*swayOffset/(scaleDivisor*2), screenHeight-GameMidlet.spriteData[15]*(16-y), 1, y*16);
			}
		}
		swayPhase=animTick;
		// On about one frame in three the phase skips ahead by one, so the sway is irregular.
		if (GameMidlet.randomBelow(3)==0) swayPhase++;
		for (int t=-1; t<=(screenWidth)/GameMidlet.spriteData[44]; t ++){
			// 53, 71 and 67 put neighbouring columns out of step. Folding 0..7 gives frames
			// 0,1,2,3,3,2,1,0.
			int frame=(animTick + (t+1)*53)%8;
			if (frame>3) frame=7-frame;
			for (int y=0; y<6; y++) {
				swayPhase++;
				// swayPhase%12 maps to a triangle wave between -3 and 3, and swayPhase runs on through
				// all three layers.
				if (swayPhase%12<3) swayOffset=swayPhase%12;
				else
				if (swayPhase%12<9) swayOffset = 6 - (swayPhase%12);
				else
				if (swayPhase%12<12) swayOffset = (swayPhase%12) - 12;
				GameMidlet.drawSprite(graphics, t*GameMidlet.spriteData[44] + swayOffset*scaleNumerator/(scaleDivisor), screenHeight-GameMidlet.spriteData[45]*(6-y)-(2*scaleNumerator/scaleDivisor), 4, frame+y*16);
			}
		}
		for (int t=-1; t<=(screenWidth)/GameMidlet.spriteData[44]; t ++){
			int frame=(animTick + (t+1)*71)%8;
			if (frame>3) frame=7-frame;
			for (int y=0; y<6; y++) {
				swayPhase++;
				if (swayPhase%12<3) swayOffset=swayPhase%12;
				else
				if (swayPhase%12<9) swayOffset = 6 - (swayPhase%12);
				else
				if (swayPhase%12<12) swayOffset = (swayPhase%12) - 12;
				GameMidlet.drawSprite(graphics, t*GameMidlet.spriteData[44] + GameMidlet.spriteData[44]/2 + swayOffset*scaleNumerator/(scaleDivisor), screenHeight-GameMidlet.spriteData[45]*(6-y)+(2*scaleNumerator/scaleDivisor), 4, frame+y*16);
			}
		}
		// Third layer: twice as many columns at half spacing, 6 units lower.
		for (int t=-1; t<=(screenWidth)/GameMidlet.spriteData[44]*2; t ++){
			int frame=(animTick + (t+1)*67)%8;
			if (frame>3) frame=7-frame;
			for (int y=0; y<6; y++) {
				swayPhase++;
				if (swayPhase%12<3) swayOffset=swayPhase%12;
				else
				if (swayPhase%12<9) swayOffset = 6 - (swayPhase%12);
				else
				if (swayPhase%12<12) swayOffset = (swayPhase%12) - 12;
				GameMidlet.drawSprite(graphics, t*(GameMidlet.spriteData[44]/2) + GameMidlet.spriteData[44]/4 + swayOffset*scaleNumerator/(scaleDivisor), screenHeight-GameMidlet.spriteData[45]*(6-y)+(6*scaleNumerator/scaleDivisor), 4, frame+y*16);
			}
		}
	}

	public static void drawUpgradeMenu(Graphics graphics) {
		graphics.setColor(223, 2, 31);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		int t,y;

		for(int o=0; o<=screenWidth/GameMidlet.spriteData[644]; o ++){
			GameMidlet.drawSprite(graphics, o*GameMidlet.spriteData[644], 0, 64, 0);
			GameMidlet.drawSprite(graphics, o*GameMidlet.spriteData[644], screenHeight - GameMidlet.spriteData[655], 65, 0);
		}

		y=GameMidlet.spriteData[665] + 2*scaleNumerator/scaleDivisor;

		graphics.setColor(0, 0, 0);
		graphics.fillRect(menuX, 0, toolMenuWidth, menuY);

		GameMidlet.drawSprite(graphics, menuX, y, 68, 0);
		for (t=1; t<toolMenuWidth/GameMidlet.spriteData[684]; t++){
			GameMidlet.drawSprite(graphics, menuX + t*GameMidlet.spriteData[684], y, 68, 1);
		}
		// The right cap is aligned to the right edge and may overlap the last middle piece.
		GameMidlet.drawSprite(graphics, menuX + (toolMenuWidth-GameMidlet.spriteData[684]), y, 68, 2);
		y += GameMidlet.spriteData[685];

		for (t=0; t<upgradeColumns; t++) {
			// upgradeOrder values index upgradeLevels and, minus 1, sprite 83's frames, so they must
			// be at least 1. upgradeLevel 0 adds overlay 80, upgradeLevel n>1 adds n-1 markers, and upgradeLevel 1 adds
			// nothing.
			byte upgradeLevel=upgradeLevels[upgradeOrder[slotOffset+t]];
			GameMidlet.drawSprite(graphics, menuX + (t+1)*(2*scaleNumerator/scaleDivisor) + t*GameMidlet.spriteData[794], y, 79, 0);
			GameMidlet.drawSprite(graphics, 1*scaleNumerator/scaleDivisor+menuX + (t+1)*(2*scaleNumerator/scaleDivisor) + t*GameMidlet.spriteData[794], 1*scaleNumerator/scaleDivisor+y, 83, upgradeOrder[slotOffset+t]-1);
			if (upgradeLevel==0) GameMidlet.drawSprite(graphics, 1*scaleNumerator/scaleDivisor+menuX + (t+1)*(2*scaleNumerator/scaleDivisor) + t*GameMidlet.spriteData[794], 1*scaleNumerator/scaleDivisor+y, 80, 0);
			else if (upgradeLevel>1)
				for (int u=0; u<upgradeLevel-1; u++) {
					GameMidlet.drawSprite(graphics, 1*scaleNumerator/scaleDivisor+menuX + (t+1)*(2*scaleNumerator/scaleDivisor) + t*GameMidlet.spriteData[794] + u*(GameMidlet.spriteData[734]), 9*scaleNumerator/scaleDivisor+y, 73, 0);
				}

			if (menuOffset == t)
				GameMidlet.drawSprite(graphics, menuX + (t+1)*(2*scaleNumerator/scaleDivisor) + t*GameMidlet.spriteData[794], y, 81, 0);
		}

		// previous / next arrows
		if ((menuOffset + slotOffset)>0)
			GameMidlet.drawSprite(graphics, menuX - GameMidlet.spriteData[714] -4*scaleNumerator/scaleDivisor, y + 4*scaleNumerator/scaleDivisor, 71, 0);
		// The right arrow shows while menuOffset+slotOffset is below 7, so positions run 0 to 7.
		if ((menuOffset + slotOffset)<7)
			GameMidlet.drawSprite(graphics, menuX + toolMenuWidth +4*scaleNumerator/scaleDivisor, y + 4*scaleNumerator/scaleDivisor, 71, 1);

		y+=GameMidlet.spriteData[795];

		GameMidlet.drawSprite(graphics,menuX,y,69,0);
		for (t=1; t<toolMenuWidth/GameMidlet.spriteData[694]; t++){
			GameMidlet.drawSprite(graphics,menuX +t*GameMidlet.spriteData[694],y,69,1);
		}
		GameMidlet.drawSprite(graphics,menuX +(toolMenuWidth-GameMidlet.spriteData[694]),y,69,2);
		y += GameMidlet.spriteData[695];

		GameMidlet.drawSprite(graphics,menuX,y,70,0);
		for (t=1; t<toolMenuWidth/GameMidlet.spriteData[704]; t++){
			GameMidlet.drawSprite(graphics,menuX +t*GameMidlet.spriteData[704],y,70,1);
		}
		GameMidlet.drawSprite(graphics,menuX +(toolMenuWidth-GameMidlet.spriteData[704]),y,70,2);

		y += GameMidlet.spriteData[705];

		// Chosen so the bottom edge row sits one sprite height plus 2 units above menuY.
		remainingHeight=(menuY-y-GameMidlet.spriteData[705]-2*scaleNumerator/scaleDivisor);

		y += remainingHeight;

		GameMidlet.drawSprite(graphics,menuX,y,70,16);
		for (t=1; t<toolMenuWidth/GameMidlet.spriteData[704]; t++){
			GameMidlet.drawSprite(graphics,menuX +t*GameMidlet.spriteData[704],y,70,17);
		}
		GameMidlet.drawSprite(graphics,menuX +(toolMenuWidth-GameMidlet.spriteData[704]),y,70,18);

		if (upgradeInfoBox!=null)
			paintScrollPanel(graphics, upgradeInfoBox, menuPanelX, menuPanelY, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawMenu(Graphics graphics, int scrollOffset) {
		// The first row starts partly above the screen. Example: height 20, offset 45 gives rows
		// at -15, 5 and 25, and the marker goes on the row at 25.
		int y=-(GameMidlet.spriteData[665]-scrollOffset%GameMidlet.spriteData[665]);
		for (int t=0; t<=scrollOffset/GameMidlet.spriteData[665]; t++){
			GameMidlet.drawSprite(graphics, menuX, y, 66, 0);
			for (int u=1; u<toolMenuWidth/GameMidlet.spriteData[664]; u++)
				GameMidlet.drawSprite(graphics, menuX + u*GameMidlet.spriteData[664], y, 66, 1);
			GameMidlet.drawSprite(graphics, menuX + toolMenuWidth-GameMidlet.spriteData[664], y, 66, 2);
			y += GameMidlet.spriteData[665];
		}
		y -= GameMidlet.spriteData[665];
		GameMidlet.drawSprite(graphics, screenWidth/2-GameMidlet.spriteData[674]/2, y + 4*scaleNumerator/scaleDivisor, 67, 0);
	}

	public static void drawBossLayer(Graphics graphics, int mapX, int mapY, int barX) {
		short bossBarWidth=GameMidlet.spriteData[1004];
		// Example: bar 60 px wide, bossDamage 100 gives 40 px. At bossDamage 300 or more the bar is
		// not drawn.
		int hpWidth=(300-bossDamage)*bossBarWidth/300;

		// Sprite 101 goes behind the row and sprite 100 in front. bossY is subtracted from mapY,
		// so it is a vertical position here.
		if (barX > -GameMidlet.spriteData[1004])
			GameMidlet.drawSprite(graphics, barX - mapX + 2*scaleNumerator/scaleDivisor, bossY - mapY + GameMidlet.spriteData[995] - 6*scaleNumerator/scaleDivisor, 101, 0);
		drawSpriteRow(graphics, mapX, mapY, bossScrollX);
		if (barX > -GameMidlet.spriteData[1004])
			GameMidlet.drawSprite(graphics, barX - mapX, bossY - mapY -GameMidlet.spriteData[1005] + 8*scaleNumerator/scaleDivisor, 100, 0);
		// empty bar, remaining health, frame
		if (hpWidth >0) {
			graphics.setColor(127, 0, 0);
			graphics.fillRect(barX - mapX, bossY - mapY -GameMidlet.spriteData[1005], bossBarWidth, 4*scaleNumerator/scaleDivisor);
			graphics.setColor(255, 0, 0);
			graphics.fillRect(barX - mapX, bossY - mapY -GameMidlet.spriteData[1005], hpWidth, 4*scaleNumerator/scaleDivisor);
			graphics.setColor(0, 0, 0);
			graphics.drawRect(barX - mapX, bossY - mapY -GameMidlet.spriteData[1005], bossBarWidth, 4*scaleNumerator/scaleDivisor);
		}
	}

	public static void drawSpriteRow(Graphics graphics, int mapX, int mapY, int rowEnd) {
		// t+1 tiles are drawn so that the last one ends exactly at rowEnd. Example: width 16,
		// rowEnd 50 draws at -14, 2, 18 and 34.
		int t=rowEnd/GameMidlet.spriteData[994];
		int spriteX=t*GameMidlet.spriteData[994];
		spriteX = (rowEnd-(spriteX+GameMidlet.spriteData[994]));
		for (int o=0; o<=t; o ++){
			GameMidlet.drawSprite(graphics, spriteX - mapX, bossY - mapY, 99, 0);
			spriteX += GameMidlet.spriteData[994];
		}
	}

	public static void drawTiledRect(Graphics graphics, int spriteIndex, short minX, short minY, short maxX, short maxY) {
		short leftoverWidth, columns, leftoverHeight, rows;
		short curX, curY;

		short rectWidth=(short) (maxX-minX), rectHeight=(short) (maxY-minY);

		// sprite width and height sit at spriteIndex*10+4 and +5
		leftoverWidth=(short) (rectWidth % GameMidlet.spriteData[spriteIndex*10+4]);
		leftoverHeight=(short) (rectHeight % GameMidlet.spriteData[spriteIndex*10+5]);
		columns=(short) (rectWidth / GameMidlet.spriteData[spriteIndex*10+4]);
		rows=(short) (rectHeight / GameMidlet.spriteData[spriteIndex*10+5]);

		// The count rounds up. When the size divides evenly, leftoverWidth is a full tile.
		if(leftoverWidth!=0) columns++;
		else
			leftoverWidth= GameMidlet.spriteData[spriteIndex*10+4];

		if(leftoverHeight!=0) rows++;
		else
			leftoverHeight= GameMidlet.spriteData[spriteIndex*10+5];

		curY=minY;
		for(short y=0; y<rows; y++) {
			curX=minX;
			for(short t=0; t<columns; t++) {
				// frame: column 0/1/2 for left/middle/right, +16 middle row, +32 bottom row
				short frameBase=0;

				// A single column gets the right-edge frame 2, and a single row gets the bottom
				// +32.
				if (t>0 && t<columns-1) frameBase=1;

				if (t==columns-1) frameBase=2;

				if (y>0 && y<rows-1) frameBase+=16;

				if (y==rows-1) frameBase+=32;

				GameMidlet.drawSprite(graphics, curX, curY, spriteIndex, frameBase);
				if(t!=0)
					curX+=GameMidlet.spriteData[spriteIndex*10+4];
				else
					curX+=leftoverWidth;
			}

			if(y!=0)
				curY+=GameMidlet.spriteData[spriteIndex*10+5];
			else
				curY+=leftoverHeight;
		}
	}

	/**
	 * No bounds check: presetRoomCount must be below presetRooms.length and rows need 5 slots. Values
	 * are cut to 16 bits, so 70000 is stored as 4464.
	 */
	public static void addLayoutArea(int cellX1, int cellY1, int cellX2, int cellY2, int style) {
		presetRooms[presetRoomCount][0] = (short) cellX1;
		presetRooms[presetRoomCount][1] = (short) cellY1;
		presetRooms[presetRoomCount][2] = (short) cellX2;
		presetRooms[presetRoomCount][3] = (short) cellY2;
		presetRooms[presetRoomCount][4] = (short) style;
		presetRoomCount++;
	}

    /**
     * Creates 64 entries of (127, 127, 0); the first 12 end up as (0, 0, 0).
     */
    public static void initColorTable() {
        colorTable = new byte[64][3];
        for (int i = 0; i < 64; i++) {
            colorTable[i][0] = 127;
            colorTable[i][1] = 127;
            colorTable[i][2] = 0;
        }
        for (int i = 0; i < 12; i++) {
            colorTable[i][0] = 0;
            colorTable[i][1] = 0;
        }
    }

    // Ids 0-99 are units, 100-199 items, 200-299 taps; anything else is the player.
    public static int getSortY(short id) {
        // This is the key that orders sortedIds. The tick-based adjustments divide by scaleDivisor in
        // integer arithmetic, so scaleDivisor must be non-zero whenever one of them runs. For example,
        // tick 5 and scaleDivisor 10 make 8 * tick / scaleDivisor = 4. Ids outside 0-299, including
        // negatives, fall through to playerY.
        int sortY = 0;
        if (id >= 0 && id < 100) {
            int i = id - 0;
            short type = units[i][2];
            if (type == 1 || type == 101) {
                sortY = units[i][1] - 8 * scaleNumerator / scaleDivisor;
            }
            if (type == 100) {
                sortY = units[i][1] + 9 * scaleNumerator / scaleDivisor;
            }
        } else if (id >= 100 && id < 200) {
            int i = id - 100;
            sortY = itemTable[i][1];
            short type = itemTable[i][2];
            if (type == 100) {
                sortY -= 6 * scaleNumerator / scaleDivisor;
            }
            if (type >= 120 && type < 129) {
                sortY -= 8 * scaleNumerator / scaleDivisor;
            }
            if (type == 150) {
                sortY -= 6 * scaleNumerator / scaleDivisor;
            }
            if (type == 151) {
                sortY -= 6 * scaleNumerator / scaleDivisor;
            }
            if (type == 91) {
                sortY += 12 * scaleNumerator / scaleDivisor;
            }
            if (type == 170) {
                sortY += 4 * scaleNumerator / scaleDivisor;
            }
            if (type == 171) {
                sortY -= 8 * scaleNumerator / scaleDivisor;
            }
            if (type == 110) {
                sortY += 24 * scaleNumerator / scaleDivisor;
            }
            if (type == 50) {
                sortY += 1 * scaleNumerator / scaleDivisor;
            }
            if (type >= 160 && type <= 162) {
                sortY -= 6 * scaleNumerator / scaleDivisor;
            }
        } else if (id >= 200 && id < 300) {
            sortY = taps[id - 200][1];
        } else {
            sortY = playerY;
        }
        return sortY;
    }

    /**
     * Keeps sortedIds in ascending getSortY order. A new id goes before the first entry whose sort y
     * is equal or larger, so ties land in front. Setting i to sortedCount ends the scan early. The
     * shift starts at the incremented count, so sortedIds needs room for one element past it.
     */
    public static void insertSorted(short id) {
        int sortY = getSortY(id);
        int pos = 0;
        for (int i = 0; i < sortedCount; i++) {
            if (getSortY(sortedIds[i]) < sortY) {
                pos = i + 1;
            } else {
                pos = i;
                i = sortedCount;
            }
        }
        sortedCount++;
        for (int i = sortedCount; i > pos; i--) {
            sortedIds[i] = sortedIds[i - 1];
        }
        sortedIds[pos] = id;
    }

    /**
     * Removes only the first occurrence; setting i past sortedCount ends the loop. An absent id
     * leaves the list unchanged.
     */
    public static void removeSorted(short id) {
        for (int i = 0; i < sortedCount; i++) {
            if (sortedIds[i] == id) {
                sortedCount--;
                for (int j = i; j < sortedCount; j++) {
                    sortedIds[j] = sortedIds[j + 1];
                }
                i = sortedCount + 1;
            }
        }
    }

    /**
     * Moves one entry toward its place after its stat changed. It swaps only while strictly out of
     * order and stops at the first neighbour in order, so it assumes the rest of the list is
     * sorted. If the id appears more than once, the last match is moved. An absent id is treated
     * as position 0.
     */
    public static void moveSorted(short id, boolean up) {
        int pos = 0;
        for (int i = 0; i < sortedCount; i++) {
            if (sortedIds[i] == id) {
                pos = i;
            }
        }
        int sortY = getSortY(id);
        if (up && pos > 0) {
            int i = pos;
            while (i > 0) {
                if (sortY < getSortY(sortedIds[i - 1])) {
                    short temp = sortedIds[i];
                    sortedIds[i] = sortedIds[i - 1];
                    sortedIds[i - 1] = temp;
                    i--;
                } else {
                    i = 0;
                }
            }
        } else if (!up && pos < sortedCount - 1) {
            int i = pos;
            while (i < sortedCount - 1) {
                if (sortY > getSortY(sortedIds[i + 1])) {
                    short temp = sortedIds[i];
                    sortedIds[i] = sortedIds[i + 1];
                    sortedIds[i + 1] = temp;
                    i++;
                } else {
                    i = sortedCount - 1;
                }
            }
        }
    }

    // Each tile is split into an 8x8 grid; cells set to false are blocked.
    public static boolean isBlocked(short x, short y) {
        boolean[][] holes = new boolean[8][8];
        boolean blocked = false;
        int cellWidth = tileWidth * 10 / 8;
        int cellHeight = tileHeight * 10 / 8;
        int startX = 0;
        int startY = 0;
        int endX = 0;
        int endY = 0;
        // This is the cell index inside the tile, computed in tenths to keep precision. With
        // tileWidth 16, cellWidth is 20, and x = 37 gives (37 - 32) * 10 / 20 = 2.
        int cellX = (x - (x / tileWidth) * tileWidth) * 10 / cellWidth;
        int cellY = (y - (y / tileHeight) * tileHeight) * 10 / cellHeight;
        int tileCellX = (x / tileWidth) * 8;
        int tileCellY = (y / tileHeight) * 8;
        // Only the low 6 bits of layer 0 name the shape. x and y must be inside the map, or this
        // index throws.
        int id = tileData[x / tileWidth][y / tileHeight][0] & 0x3F;
        for (int i = 0; i < 8; i++) {
            for (int k = 0; k < 8; k++) {
                holes[i][k] = true;
            }
        }
        if (id == 0) {
            startX = 0;
            startY = 1;
            endX = 8;
            endY = 6;
        }
        if (id == 1) {
            startX = 1;
            startY = 0;
            endX = 5;
            endY = 8;
        }
        if (id == 2) {
            startX = 0;
            startY = 6;
            endX = 8;
            endY = 8;
        }
        if (id == 3) {
            startX = 4;
            startY = 0;
            endX = 7;
            endY = 8;
        }
        if (id == 4) {
            startX = 4;
            startY = 0;
            endX = 8;
            endY = 6;
        }
        if (id == 5) {
            startX = 0;
            startY = 0;
            endX = 5;
            endY = 5;
        }
        if (id == 6) {
            startX = 4;
            startY = 6;
            endX = 8;
            endY = 8;
        }
        if (id == 7) {
            startX = 0;
            startY = 6;
            endX = 4;
            endY = 8;
        }
        if (id == 8) {
            startX = 0;
            startY = 1;
            endX = 7;
            endY = 8;
        }
        if (id == 9) {
            startX = 0;
            startY = 1;
            endX = 8;
            endY = 8;
        }
        if (id == 10) {
            startX = 4;
            startY = 0;
            endX = 7;
            endY = 8;
            holes[0][7] = false;
            holes[1][7] = false;
            holes[2][7] = false;
            holes[0][6] = false;
            holes[1][6] = false;
            holes[2][6] = false;
        }
        if (id == 11) {
            startX = 1;
            startY = 0;
            endX = 5;
            endY = 8;
            holes[5][7] = false;
            holes[6][7] = false;
            holes[7][7] = false;
            holes[5][6] = false;
            holes[6][6] = false;
            holes[7][6] = false;
        }
        if (id == 15) {
            startX = 0;
            startY = 1;
            endX = 2;
            endY = 6;
        }
        if (id == 17) {
            startX = 5;
            startY = 1;
            endX = 8;
            endY = 6;
        }
        if (id == 18) {
            startX = 0;
            startY = 6;
            endX = 2;
            endY = 8;
        }
        if (id == 20) {
            startX = 5;
            startY = 6;
            endX = 8;
            endY = 8;
        }
        if (id == 21) {
            startX = 1;
            startY = 0;
            endX = 5;
            endY = 3;
        }
        if (id == 23) {
            startX = 1;
            startY = 6;
            endX = 5;
            endY = 8;
        }
        if (id == 24) {
            startX = 4;
            startY = 0;
            endX = 7;
            endY = 3;
        }
        if (id == 26) {
            startX = 4;
            startY = 6;
            endX = 7;
            endY = 8;
        }
        if (id == 40) {
            startX = 1;
            startY = 0;
            endX = 8;
            endY = 8;
        }
        if (id == 41) {
            startX = 0;
            startY = 0;
            endX = 8;
            endY = 8;
        }
        if (id == 42) {
            startX = 0;
            startY = 0;
            endX = 7;
            endY = 8;
        }
        if (id == 43 || id == 44) {
            startX = 0;
            startY = 0;
            endX = 8;
            endY = 8;
        }
        if (id == 45) {
            startX = 1;
            startY = 1;
            endX = 8;
            endY = 8;
        }
        if (id == 46) {
            startX = 0;
            startY = 1;
            endX = 8;
            endY = 6;
        }
        if (id == 47) {
            startX = 0;
            startY = 1;
            endX = 7;
            endY = 8;
        }
        if (id == 48) {
            startX = 1;
            startY = 0;
            endX = 8;
            endY = 8;
        }
        if (id == 49) {
            startX = 0;
            startY = 0;
            endX = 7;
            endY = 8;
        }
        if (id == 50) {
            startX = 2;
            startY = 3;
            endX = 8;
            endY = 8;
        }
        if (id == 51) {
            startX = 0;
            startY = 3;
            endX = 6;
            endY = 8;
        }
        if (id == 52) {
            startX = 2;
            startY = 0;
            endX = 8;
            endY = 6;
        }
        if (id == 53) {
            startX = 0;
            startY = 0;
            endX = 6;
            endY = 6;
        }
        // Each shape blocks the half-open rectangle [startX,endX) x [startY,endY). Ids not listed
        // keep 0..0 and leave the tile fully open. The cutouts below run after this fill, so they
        // can reopen cells inside it. Ids 10 and 11 block extra cells beforehand, outside their
        // rectangle.
        for (int i = startX; i < endX; i++) {
            for (int k = startY; k < endY; k++) {
                holes[i][k] = false;
            }
        }
        if (id == 8) {
            holes[0][6] = true;
            holes[1][6] = true;
            holes[2][6] = true;
            holes[3][6] = true;
            holes[0][7] = true;
            holes[1][7] = true;
            holes[2][7] = true;
            holes[3][7] = true;
        }
        if (id == 9) {
            holes[5][6] = true;
            holes[6][6] = true;
            holes[7][6] = true;
            holes[5][7] = true;
            holes[6][7] = true;
            holes[7][7] = true;
        }
        if (id == 50) {
            holes[2][3] = true;
        }
        if (id == 51) {
            holes[6][3] = true;
        }
        if (id == 52) {
            holes[2][6] = true;
        }
        if (id == 53) {
            holes[6][6] = true;
        }
        if (!holes[cellX][cellY]) {
            blocked = true;
        }
        // Outside endless mode, a fixed window of cells tied to baseTileX and baseTileY is blocked
        // whatever the tile. It is compared in whole-map cell units (tile index * 8 + cell), and
        // all bounds are exclusive.
        if (!endlessMode && tileCellX + cellX > baseTileX * 8 && tileCellX + cellX < baseTileX * 8 + 10 && tileCellY + cellY > baseTileY * 8 + 2 && tileCellY + cellY < baseTileY * 8 + 15) {
            blocked = true;
        }
        return blocked;
    }

    public static void addObstacle(int tx, int ty, int tx1, int ty1, int kind) {
        obstacleRects[obstacleCount][0] = (short) tx;
        obstacleRects[obstacleCount][1] = (short) ty;
        obstacleRects[obstacleCount][2] = (short) tx1;
        obstacleRects[obstacleCount][3] = (short) ty1;
        obstacleRects[obstacleCount][4] = (short) kind;
        obstacleCount++;
        // The outer ring assigns layer 1 outright, which wipes any earlier 64 flag on those tiles.
        // The kind 0 pass below runs afterwards, so its flag survives. The stamp is obstacleCount
        // after the increment, so record k is stamped as k+1. Since obstacleRects has 50 rows, the
        // stamp stays within 1-50 and never sets the 64 bit by itself.
        for (int i = tx - 1; i <= tx1 + 1; i++) {
            if (ty > 0 && i >= 0 && i < mapWidth) {
                tileData[i][ty - 1][1] = (byte) obstacleCount;
            }
            if (ty1 < mapHeight - 1 && i >= 0 && i < mapWidth) {
                tileData[i][ty1 + 1][1] = (byte) obstacleCount;
            }
        }
        for (int i = ty - 1; i <= ty1 + 1; i++) {
            if (tx > 0 && i >= 0 && i < mapHeight) {
                tileData[tx - 1][i][1] = (byte) obstacleCount;
            }
            if (tx1 < mapWidth - 1 && i >= 0 && i < mapHeight) {
                tileData[tx1 + 1][i][1] = (byte) obstacleCount;
            }
        }
        // The inner ring is written without bounds checks, so the rectangle must lie inside the
        // map. A rectangle narrower than three tiles writes only part of the ring, or none of it.
        for (int i = tx + 1; i <= tx1 - 1; i++) {
            tileData[i][ty + 1][2] = (byte) obstacleCount;
            tileData[i][ty1 - 1][2] = (byte) obstacleCount;
        }
        for (int i = ty + 1; i <= ty1 - 1; i++) {
            tileData[tx + 1][i][2] = (byte) obstacleCount;
            tileData[tx1 - 1][i][2] = (byte) obstacleCount;
        }
        if (kind == 0) {
            for (int k = tx - 1; k <= tx1 + 1; k++) {
                for (int l = ty - 1; l <= ty1 + 1; l++) {
                    if (k >= 0 && l >= 0 && l < mapHeight && k < mapWidth) {
                        tileData[k][l][1] = (byte) (tileData[k][l][1] | 64);
                    }
                }
            }
        }
    }

    /**
     * Each of the three type groups gets n / 3 spawns, so n = 10 yields 3 per group and the
     * remainder is dropped. An unsuitable tile repeats the attempt via i--, so each loop ends only
     * once enough untaken tiles with shape 27-39 are drawn. A map without such tiles never
     * finishes. A negative allocEntry result still uses up an attempt.
     */
    public static void spawnDecorations(int n) {
        int x;
        int y;
        int type;
        for (int i = 0; i < n / 3; i++) {
            x = GameMidlet.randomBelow(mapWidth);
            y = GameMidlet.randomBelow(mapHeight);
            type = GameMidlet.randomBelow(2) + 150;
            if ((tileData[x][y][1] & 64) == 0 && (tileData[x][y][0] & 63) >= 27 && (tileData[x][y][0] & 63) < 40) {
                int freeSlot = allocEntry(type, x * tileWidth, y * tileHeight, true);
                if (freeSlot >= 0) {
                    // Flag 64 marks the tile as taken, so later draws in every group skip it.
                    // Adding 100 to the slot puts the id in getSortY's item range.
                    tileData[x][y][1] = (byte) (tileData[x][y][1] | 64);
                    insertSorted((short) (freeSlot + 100));
                }
            } else {
                i--;
            }
        }
        for (int i = 0; i < n / 3; i++) {
            x = GameMidlet.randomBelow(mapWidth);
            y = GameMidlet.randomBelow(mapHeight);
            type = GameMidlet.randomBelow(3) + 160;
            if ((tileData[x][y][1] & 64) == 0 && (tileData[x][y][0] & 63) >= 27 && (tileData[x][y][0] & 63) < 40) {
                int freeSlot = allocEntry(type, x * tileWidth, y * tileHeight, true);
                if (freeSlot >= 0) {
                    tileData[x][y][1] = (byte) (tileData[x][y][1] | 64);
                    insertSorted((short) (freeSlot + 100));
                }
            } else {
                i--;
            }
        }
        for (int i = 0; i < n / 3; i++) {
            x = GameMidlet.randomBelow(mapWidth);
            y = GameMidlet.randomBelow(mapHeight);
            type = GameMidlet.randomBelow(2) + 170;
            if ((tileData[x][y][1] & 64) == 0 && (tileData[x][y][0] & 63) >= 27 && (tileData[x][y][0] & 63) < 40) {
                int freeSlot = allocEntry(type, x * tileWidth, y * tileHeight, true);
                if (freeSlot >= 0) {
                    tileData[x][y][1] = (byte) (tileData[x][y][1] | 64);
                    insertSorted((short) (freeSlot + 100));
                }
            } else {
                i--;
            }
        }
    }

    public static void fixTileEdges() {
        for (int v = 0; v < mapHeight; v++) {
            for (int u = 1; u < mapWidth - 1; u++) {
                // Shape 28 must have 29 to its right, and 35 must have 36. A broken pair is reset
                // to 27 on whichever side is unmatched. The last column is never compared as the
                // right-hand tile. Writing 27 replaces the whole byte, clearing any upper bits.
                if ((tileData[u - 1][v][0] & 63) == 28 && (tileData[u][v][0] & 63) != 29 || (tileData[u - 1][v][0] & 63) == 35 && (tileData[u][v][0] & 63) != 36) {
                    tileData[u - 1][v][0] = 27;
                }
                if ((tileData[u - 1][v][0] & 63) != 28 && (tileData[u][v][0] & 63) == 29 || (tileData[u - 1][v][0] & 63) != 35 && (tileData[u][v][0] & 63) == 36) {
                    tileData[u][v][0] = 27;
                }
            }
        }
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                // A border tile whose shape opens past the map edge becomes 62. Corner shapes
                // become a straight shape (0-3) away from the map corners and 62 at them.
                if (y == 0 && ((tileData[x][y][0] & 63) == 0 || (tileData[x][y][0] & 63) == 2)) {
                    tileData[x][y][0] = 62;
                }
                if (y == mapHeight - 1 && ((tileData[x][y][0] & 63) == 0 || (tileData[x][y][0] & 63) == 2)) {
                    tileData[x][y][0] = 62;
                }
                if (x == 0 && ((tileData[x][y][0] & 63) == 1 || (tileData[x][y][0] & 63) == 3)) {
                    tileData[x][y][0] = 62;
                }
                if (x == mapWidth - 1 && ((tileData[x][y][0] & 63) == 1 || (tileData[x][y][0] & 63) == 3)) {
                    tileData[x][y][0] = 62;
                }
                if (y == 0 && ((tileData[x][y][0] & 63) == 6 || (tileData[x][y][0] & 63) == 8)) {
                    if (x > 0 && x < mapWidth - 1) {
                        tileData[x][y][0] = 3;
                    } else {
                        tileData[x][y][0] = 62;
                    }
                }
                if (y == 0 && ((tileData[x][y][0] & 63) == 7 || (tileData[x][y][0] & 63) == 9)) {
                    if (x > 0 && x < mapWidth - 1) {
                        tileData[x][y][0] = 1;
                    } else {
                        tileData[x][y][0] = 62;
                    }
                }
                if (y == mapHeight - 1 && ((tileData[x][y][0] & 63) == 4 || (tileData[x][y][0] & 63) == 10)) {
                    if (x > 0 && x < mapWidth - 1) {
                        tileData[x][y][0] = 3;
                    } else {
                        tileData[x][y][0] = 62;
                    }
                }
                if (y == mapHeight - 1 && ((tileData[x][y][0] & 63) == 5 || (tileData[x][y][0] & 63) == 11)) {
                    if (x > 0 && x < mapWidth - 1) {
                        tileData[x][y][0] = 1;
                    } else {
                        tileData[x][y][0] = 62;
                    }
                }
                if (x == 0 && ((tileData[x][y][0] & 63) == 4 || (tileData[x][y][0] & 63) == 9)) {
                    if (y > 0 && y < mapHeight - 1) {
                        tileData[x][y][0] = 0;
                    } else {
                        tileData[x][y][0] = 62;
                    }
                }
                if (x == 0 && ((tileData[x][y][0] & 63) == 11 || (tileData[x][y][0] & 63) == 6)) {
                    if (y > 0 && y < mapHeight - 1) {
                        tileData[x][y][0] = 2;
                    } else {
                        tileData[x][y][0] = 62;
                    }
                }
                if (x == mapWidth - 1 && ((tileData[x][y][0] & 63) == 5 || (tileData[x][y][0] & 63) == 8)) {
                    if (y > 0 && y < mapHeight - 1) {
                        tileData[x][y][0] = 0;
                    } else {
                        tileData[x][y][0] = 62;
                    }
                }
                if (x == mapWidth - 1 && ((tileData[x][y][0] & 63) == 10 || (tileData[x][y][0] & 63) == 7)) {
                    if (y > 0 && y < mapHeight - 1) {
                        tileData[x][y][0] = 2;
                    } else {
                        tileData[x][y][0] = 62;
                    }
                }
                // Only border tiles reach the replacement below. This test reads the full byte
                // rather than the masked shape, so a tile with upper bits set is left alone.
                if (y != 0 && y != mapHeight - 1 && x != 0 && x != mapWidth - 1 || tileData[x][y][0] < 12 || tileData[x][y][0] > 26) {
                    continue;
                }
                tileData[x][y][0] = 62;
            }
        }
    }

    /**
     * Recreates the per-level arrays, but sortedCount and obstacleCount are not reset here.
     * tileData, mapWidth and mapHeight must be valid before fixTileEdges and the spawning steps
     * read them.
     */
    public static void loadLevel() {
        taps = new short[20][6];
        units = new short[30][18];
        sortedIds = new short[200];
        hosePoints = new short[200][2];
        obstacleRects = new short[50][5];
        paths = new short[30][20][2];
        pathLengths = new short[30];
        keeperData = new byte[6][7];
        itemTable = new short[100][5];
        startLevel(currentLevelNumber);
        fixTileEdges();
        if (!tutorialMode) {
            // The spawn budget scales with map area and treats performanceLevel as a percentage. A
            // 40x30 map gives 1200 / 20 + 2 = 62, and performanceLevel 50 makes that 31, which is 10
            // per group.
            spawnDecorations(((mapWidth * mapHeight) / 20 + 2) * performanceLevel / 100);
        }
        spawnRandomTaps();
        clearTileFlags();
        if (!endlessMode) {
            addRandomBlots(blotCount, blotSize, playerX, playerY, 10);
        }
        for (int i = 0; i < maxCreatures; i++) {
            if (i < startCreatures) {
                units[i][15] = 9;
            } else {
                units[i][15] = 8;
                // Units past the first startCreatures start in state 8, staggered by twice
                // respawnDelay each. With a step of 5, the unit where i - startCreatures = 2
                // gets 20.
                units[i][13] = (short) (respawnDelay * 2 * (i - startCreatures));
            }
        }
        for (int i = 0; i < keeperCount; i++) {
            int x = GameMidlet.randomBelow(mapWidth);
            int y = GameMidlet.randomBelow(mapHeight);
            // This redraws until the tile has shape 27-39 and isInKeeperArea accepts it. If no such
            // tile exists, it never ends.
            while ((tileData[x][y][0] & 63) < 27 || (tileData[x][y][0] & 63) > 39 || !isInKeeperArea(i, x, y)) {
                x = GameMidlet.randomBelow(mapWidth);
                y = GameMidlet.randomBelow(mapHeight);
            }
            spawnKeeper(x, y, i + firstKeeperSlot);
            // getSortY treats this id as a unit and indexes units, which has 30 rows, so
            // firstKeeperSlot + keeperCount must not exceed 30.
            insertSorted((short) (i + firstKeeperSlot + 0));
            chooseKeeperTarget(i + firstKeeperSlot);
            keepersSpawned++;
        }
        setKeepersActive(startKeeperMask);
        markBlockedCells();
        initColorTable();
        seedSlime();
        if (!tutorialMode) {
            markWallFlags(true);
        }
    }

	public static void carveRooms(int width, int height, int fillChance,
			int startX, int startY) {

		int roomW = width, roomH = height, filled = 0;

		boolean occupied[][] = new boolean[width][height];
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				occupied[x][y] = false;

		int x1, y1, x2, y2;
		short style;
		for (int q = 0; q < presetRoomCount; q++) {

			// Queue entries are inclusive rectangles in 5-tile cells, stored as {x1, y1, x2, y2,
			// style}; cell 2 covers tiles 10 to 14, hence the +4 on the far edge.
			x1 = (presetRooms[q][0] * 5);
			y1 = presetRooms[q][1] * 5;
			x2 = (presetRooms[q][2] * 5) + 4;
			y2 = (presetRooms[q][3] * 5) + 4;
			style = presetRooms[q][4];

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

			for (int x = presetRooms[q][0]; x <= presetRooms[q][2]; x++)
				for (int y = presetRooms[q][1]; y <= presetRooms[q][3]; y++) {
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

		if ((GameMidlet.randomBelow(2)) == 0) {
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
			if (GameMidlet.randomBelow(100) > fillChance) {
				if (roomW < roomH) {
					roomH--;
				} else if (roomW > roomH) {
					roomW--;
				} else {
					if ((GameMidlet.randomBelow(2)) == 0) {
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
			sx = GameMidlet.randomBelow(width - roomW + 1);
			sy = GameMidlet.randomBelow(height - roomH + 1);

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
				kind = GameMidlet.randomBelow(5);
				// wallWeight, buildingWeight and openCellWeight act as weights for three slots. With
				// weights 2, 1, 1, rolls 0-1 pick slot 0, roll 2 picks slot 1 and roll 3 picks
				// slot 2.
				roll = GameMidlet.randomBelow(wallWeight + buildingWeight
						+ openCellWeight);
				avail[0] = 0;
				avail[1] = 0;
				avail[2] = 0;
				if (roll < wallWeight)
					avail[0] = 1;
				if (roll >= wallWeight && roll < wallWeight + buildingWeight)
					avail[1] = 1;
				if (roll >= wallWeight + buildingWeight)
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
					tileData[x][y][0] = ((byte) (43 + GameMidlet.randomBelow(2)));
			}

		// Only the first 10 boxes are recorded; buildingCount keeps counting past that. Coordinates
		// are stored as bytes and must fit that range.
		if (buildingCount < 10) {

			rooms[buildingCount][0] = (byte) x1;
			rooms[buildingCount][1] = (byte) y1;
			rooms[buildingCount][2] = (byte) x2;
			rooms[buildingCount][3] = (byte) y2;
		}
		buildingCount++;
		addObstacle(x1, y1, x2, y2, 0);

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
				sx1 += GameMidlet.randomBelow(x2 - x1) / 2;
				sy1 += GameMidlet.randomBelow(y2 - y1) / 2;
				sx2 -= GameMidlet.randomBelow(x2 - x1) / 2;
				sy2 -= GameMidlet.randomBelow(y2 - y1) / 2;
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
				sx1 += GameMidlet.randomBelow(x2 - x1) / 2;
				sy1 += GameMidlet.randomBelow(y2 - y1) / 2;
				sx2 -= GameMidlet.randomBelow(x2 - x1) / 2;
				sy2 -= GameMidlet.randomBelow(y2 - y1) / 2;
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
				sx1 += GameMidlet.randomBelow(x2 - x1) / 2;
				sy1 += GameMidlet.randomBelow(y2 - y1) / 2;
				sx2 -= GameMidlet.randomBelow(x2 - x1) / 2;
				sy2 -= GameMidlet.randomBelow(y2 - y1) / 2;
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
			rx1 = x1 + 1 + GameMidlet.randomBelow(x2 - x1) / 2;
			ry1 = y1 + 1 + GameMidlet.randomBelow(y2 - y1) / 2;
			rx2 = x2 - 1 - GameMidlet.randomBelow(x2 - x1) / 2;
			ry2 = y2 - 1 - GameMidlet.randomBelow(y2 - y1) / 2;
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

		int requestedSides = 0;
		if (drawNorth)
			requestedSides += 1;
		if (drawSouth)
			requestedSides += 2;
		if (drawWest)
			requestedSides += 4;
		if (drawEast)
			requestedSides += 8;

		// openedSides collects the sides that received an opening
		int len, start, openedSides = 0;

		// Each opening starts at least one tile past the corner, so corner tiles are never
		// replaced. Sides on the map border get no opening.
		if ((requestedSides & 1) == 1 && y1 > 0) {
			if (x2 - x1 > 2) {
				len = GameMidlet.randomBelow(x2 - x1 - 4);
				if (len < 1 && x2 - x1 >= 1)
					len = 1;
				start = GameMidlet.randomBelow(x2 - x1 - len - 3);
				if (start < 0)
					start = 0;
				start += 1;
				tileData[x1 + start][y1][0] = 18;
				for (int k = x1 + start + 1; k <= x1 + start + len - 1; k++)
					tileData[k][y1][0] = 19;
				tileData[x1 + start + len][y1][0] = 20;
				openedSides = 1;
			}
		}
		if ((requestedSides & 2) == 2 && y2 < mapHeight - 1) {
			if (x2 - x1 > 2) {
				len = GameMidlet.randomBelow(x2 - x1 - 4);
				if (len < 1 && x2 - x1 >= 1)
					len = 1;
				start = GameMidlet.randomBelow(x2 - x1 - len - 3);
				if (start < 0)
					start = 0;
				start += 1;
				tileData[x1 + start][y2][0] = 12;
				for (int k = x1 + start + 1; k <= x1 + start + len - 1; k++)
					tileData[k][y2][0] = 13;
				tileData[x1 + start + len][y2][0] = 14;
				openedSides |= 2;
			}
		}

		if ((requestedSides & 4) == 4 && x1 > 0) {
			if (y2 - y1 > 2) {
				len = GameMidlet.randomBelow(y2 - y1 - 4);
				if (len < 1 && y2 - y1 > 1)
					len = 1;
				start = GameMidlet.randomBelow(y2 - y1 - len - 3);
				if (start < 0)
					start = 0;
				start += 1;
				tileData[x1][y1 + start][0] = 24;
				for (int k = y1 + start + 1; k <= y1 + start + len - 1; k++)
					tileData[x1][k][0] = 25;
				tileData[x1][y1 + start + len][0] = 26;
				openedSides |= 4;
			}
		}

		if ((requestedSides & 8) == 8 && x2 < mapWidth - 1) {
			if (y2 - y1 > 2) {
				len = GameMidlet.randomBelow(y2 - y1 - 4);
				if (len < 1 && y2 - y1 >= 2)
					len = 1;
				start = GameMidlet.randomBelow(y2 - y1 - len - 4);
				if (start < 0)
					start = 0;
				start += 1;
				tileData[x2][y1 + start][0] = 21;
				for (int k = y1 + start + 1; k <= y1 + start + len - 1; k++)
					tileData[x2][k][0] = 22;
				tileData[x2][y1 + start + len][0] = 23;
				openedSides |= 8;
			}
		}

		// Bits 1, 2, 4 and 8 mark the north, south, west and east sides that actually received an
		// opening.
		addObstacle(x1, y1, x2, y2, openedSides);

	}

	public static void placeBlocks(int blockCount) {

		// locate spots with no blocks nearby
		int startX, startY, tileX, tileY;
		boolean spaceBetween;
		for (int ct = 0; ct < blockCount; ct++) {

			startX = GameMidlet.randomBelow(mapWidth);
			startY = GameMidlet.randomBelow(mapHeight);
			// The scan wraps around from a random start, visiting each tile once, and after one
			// placement it jumps past the end. If no spot fits, nothing is placed for this round.
			for (int y = startY; y < startY + mapHeight; y++)
				for (int x = startX; x < startX + mapWidth; x++) {
					tileX = x % mapWidth;
					tileY = y % mapHeight;
					// test for open space
					if (tileX > 0 && tileX < mapWidth - 3 && tileY > 0
							&& tileY < mapHeight - 3) {
						spaceBetween = true;
						// Tests the 4x4 area from one tile before to two tiles past the block.
						// Layer 0 is masked to its low 6 bits so the 64 flag from markWallFlags
						// does not affect the test.
						for (int ox = -1; ox < 3; ox++)
							for (int oy = -1; oy < 3; oy++)
								if ((tileData[tileX + ox][tileY + oy][0] & 63) < 19
										|| (tileData[tileX + ox][tileY + oy][0] & 63) > 39
										|| tileData[tileX + ox][tileY + oy][1] > 0
										|| tileData[tileX + ox][tileY + oy][2] > 0) {
									spaceBetween = false;
									ox = 3;
									oy = 3;
								}

						if (spaceBetween) {
							placeBlock2x2(tileX, tileY);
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

		addObstacle(x, y, x + 1, y + 1, 0);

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

			bx = GameMidlet.randomBelow(mapWidth * 4 - 2) + 1;
			by = GameMidlet.randomBelow(mapHeight * 4 - 2) + 1;

			for (int k = 0; k < size * size; k++) {

				x = GameMidlet.randomBelow(size) - (size / 2);
				y = GameMidlet.randomBelow(size) - (size / 2);

				if (bx + x >= 0 && bx + x < mapWidth * 4 && by + y >= 0
						&& by + y < mapHeight * 4
						&& densityMap[bx + x][by + y] >= 0) {

					// keep the area around the target clear
					if ((cx - (bx + x)) * (cx - (bx + x)) + (cy - (by + y))
							* (cy - (by + y)) > clearDist * clearDist)
						if (densityMap[bx + x][by + y] >= 0)

							if (x * x + y * y < size * size / 4) {

								density = 25 + GameMidlet.randomBelow(50);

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

	public static void respawnCreatures() {

		int x, y, attempts;
		x = GameMidlet.randomBelow(mapWidth);
		y = GameMidlet.randomBelow(mapHeight);
		attempts = mapWidth * mapHeight / 4;

		boolean success;

		// Accepts codes 104 to 113 except 107 and 108, with at most a quarter of the map's tile
		// count in random tries.
		while ((tileData[x][y][0] < 104 || tileData[x][y][0] > 113
				|| tileData[x][y][0] == 107 || tileData[x][y][0] == 108)
				&& attempts > 0) {
			x = GameMidlet.randomBelow(mapWidth);
			y = GameMidlet.randomBelow(mapHeight);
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
			danger =
					(short) (densityMap[x * 4 + 1][y * 4 + 1]
							+ densityMap[x * 4 + 2][y * 4 + 1]
							+ densityMap[x * 4 + 1][y * 4 + 2] + densityMap[x * 4 + 2][y * 4 + 2]);
			while (danger < 100 && attempts > 0) {
				x++;
				attempts--;
				if (x == mapWidth) {
					x = 0;
					y++;
					if (y == mapHeight)
						y = 0;
				}
				danger =
						(short) (densityMap[x * 4 + 1][y * 4 + 1]
								+ densityMap[x * 4 + 2][y * 4 + 1]
								+ densityMap[x * 4 + 1][y * 4 + 2] + densityMap[x * 4 + 2][y * 4 + 2]);
			}

			if (attempts > 0)
				success = true;
		}

		if (success) {

			respawnFailures = 0;

			// spawn a new creature
			if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
				int slot = spawnCreature(x, y);
				if (slot >= 0) {
					insertSorted((short) (slot + 0));
					chooseCreatureTarget(slot);
					creatureCount++;
				}
			}

		} else {

			// Counts consecutive failures; in mode 2, more than 10 in a row add a blot, kept at
			// least 8 cells away from the player.
			respawnFailures++;
			if (respawnFailures > 10 && goalMode == 2) {
				respawnFailures = 0;
				addRandomBlots(1, 4, playerX, playerY, 8);
			}

		}

	}

	public static int spawnHunter(int x, int y, int index) {

		// The slot index is 6 + firstKeeperSlot + index, with no bounds or free-slot check.
		int slot = 6 + firstKeeperSlot + index;
		units[slot][0] = (short) x;
		units[slot][1] = (short) y;
		units[slot][2] = 101;
		units[slot][3] = 0;
		units[slot][4] = 0;
		units[slot][5] = 0;
		units[slot][6] = 0;
		units[slot][7] = 1000;
		units[slot][8] = 1000;
		units[slot][9] = 0;
		units[slot][10] = 0;
		units[slot][11] = 0;
		units[slot][12] = (short) slot;
		units[slot][13] = 10;
		units[slot][14] = 10000;
		units[slot][16] = 0;
		units[slot][17] = 0;
		units[slot][15] = 2;

		return slot;
	}

	public static int spawnCreature(int x, int y) {

		// first free slot among the first 30
		int slot = -1;
		// Slots whose field 15 is 0, 8 or 9 count as free; the result is -1 when all 30 are busy.
		for (int k = 0; k < 30; k++)
			if (units[k][15] == 9 || units[k][15] == 8
					|| units[k][15] == 0) {
				slot = k;
				k = 30; // done
			}

		if (slot >= 0) {

			units[slot][0] =
					(short) (x * tileWidth + (7 * scaleNumerator / scaleDivisor));
			units[slot][1] =
					(short) (y * tileHeight + (5 * scaleNumerator / scaleDivisor));
			units[slot][2] = 1;
			units[slot][3] = 0;
			units[slot][4] = 0;
			units[slot][5] = 0;
			units[slot][6] = 0;
			units[slot][7] = (short) (creatureHealth * 100);
			units[slot][9] = 0;
			units[slot][10] = 0;
			units[slot][11] = 0;
			units[slot][12] = (short) slot;
			units[slot][13] = 10;
			units[slot][14] = 10000;
			units[slot][16] = 0;
			units[slot][17] = 0;
			// 10 is outside the free set {0, 8, 9}, so the slot stays taken until its state
			// changes.
			units[slot][15] = 10;
			// Scales by (currentDifficulty + 500) / 1000; creatureHealth=10 gives 1000, or 500 when currentDifficulty is 0.
			// Field 8 starts equal to it.
			units[slot][7] =
					(short) (units[slot][7] * (currentDifficulty + 500) / 1000);
			units[slot][8] = units[slot][7];
		}

		return slot;
	}

	public static void setKeeperArea(int keeper, int minX, int minY, int maxX,
			int maxY) {

		// Writes bytes 0 to 3 truncated to byte and clears byte 6; bytes 4 and 5 are left as they
		// were.
		keeperData[keeper][0] = (byte) minX;
		keeperData[keeper][1] = (byte) minY;
		keeperData[keeper][2] = (byte) maxX;
		keeperData[keeper][3] = (byte) maxY;
		keeperData[keeper][6] = 0;
	}


   /**
    * Both bounds are inclusive and given in tiles.
    */
   public static boolean isInKeeperArea(int keeper, int x, int y) {
      boolean inside = false;
      if(x >= keeperData[keeper][0] && y >= keeperData[keeper][1] && x <= keeperData[keeper][2] && y <= keeperData[keeper][3]) {
         inside = true;
      }

      return inside;
   }

   /**
    * Reuses the first slot from firstKeeperSlot up to 29 that is empty (0) or dying (7); if none
    * is found, nothing is spawned. The keeper starts in state 10 and enters state 2 after 10
    * updates.
    */
   public static void spawnKeeper(int tileX, int tileY, int path) {
      int slot = -1;

      // first free or finished slot from the keeper range on
      for(int index = firstKeeperSlot; index < 30; ++index) {
         if(units[index][15] == 7 || units[index][15] == 0) {
            slot = index;
            // Setting the index to 30 stops the loop at the first match.
            index = 30;
         }
      }

      if(slot >= 0) {
         units[slot][0] = (short)(tileX * tileWidth);
         units[slot][1] = (short)(tileY * tileHeight - 14 * scaleNumerator / scaleDivisor);
         units[slot][2] = 100;
         units[slot][3] = 0;
         units[slot][4] = 0;
         units[slot][5] = 0;
         units[slot][6] = 0;
         units[slot][7] = 5000;
         units[slot][9] = 0;
         units[slot][10] = 0;
         units[slot][11] = 0;
         units[slot][12] = (short)path;
         units[slot][13] = 10;
         units[slot][14] = 10000;
         units[slot][16] = 0;
         units[slot][17] = 0;
         units[slot][15] = 10;
         // The base of 5000 becomes 2500 at difficulty 0 and 7500 at difficulty 1000. Field 8
         // keeps this value as the ceiling for field 7.
         units[slot][7] = (short)(units[slot][7] * (currentDifficulty + 500) / 1000);
         units[slot][8] = units[slot][7];
      }

   }

   /**
    * Bit k of mask belongs to keeper k. A set bit wakes a parked keeper (11 to 2). A clear bit
    * parks any keeper in states 1..10 except 7, so states 0 and 7 finish untouched.
    */
   public static void setKeepersActive(int mask) {
      int bit = 1;

      for(int keeper = 0; keeper < keeperCount; ++keeper) {
         if((mask & bit) == bit) {
            if(units[keeper + firstKeeperSlot][15] != 0 && units[keeper + firstKeeperSlot][15] == 11) {
               units[keeper + firstKeeperSlot][15] = 2;
            }
         } else if(units[keeper + firstKeeperSlot][15] != 0 && units[keeper + firstKeeperSlot][15] >= 1 && units[keeper + firstKeeperSlot][15] <= 10 && units[keeper + firstKeeperSlot][15] != 7) {
            units[keeper + firstKeeperSlot][15] = 11;
         }

         bit *= 2;
      }

   }

   /**
    * Closeness peaks at 20 when a tile lies exactly preferredDistance tiles from the player and
    * drops by one per tile either way. Only tiles whose low six bits are 27..39 and that lie
    * inside the keeper's area qualify. If none qualify, the target stays at tile (0,0).
    */
   public static void chooseKeeperTarget(int unit) {
      int keeper = unit - firstKeeperSlot;
      int bestX = 0;
      int bestY = 0;
      int bestScore = -9999999;

      for(int y = 0; y < mapHeight; ++y) {
         for(int x = 0; x < mapWidth; ++x) {
            short distance = tileDistance((short)(playerX / tileWidth), (short)(playerY / tileHeight), (short)x, (short)y);
            int closeness;
            if(distance < preferredDistance) {
               closeness = 20 - (preferredDistance - distance);
            } else {
               closeness = 20 - (distance - preferredDistance);
            }

            int score = closeness * (10 + GameMidlet.randomBelow(4));
            if(score > bestScore && (tileData[x][y][0] & 63) > 26 && (tileData[x][y][0] & 63) < 40 && isInKeeperArea(keeper, x, y)) {
               bestScore = score;
               bestX = x;
               bestY = y;
            }
         }
      }

      findPath(unit, (units[unit][0] + GameMidlet.spriteData[224] / 2) / tileWidth, (units[unit][1] + GameMidlet.spriteData[225] - 4 * scaleNumerator / scaleDivisor) / tileHeight, bestX, bestY);
   }

   /**
    * Only slots below firstKeeperSlot in states 1..3 are considered. Because tileDistance returns
    * a short, the 99999 sentinel survives only when no candidate exists, and then the hunter heads
    * for the player's tile.
    */
   public static void chaseNearestCreature(int unit) {
      int nearest = 0;
      int nearestDistance = 99999;

      for(int creature = 0; creature < firstKeeperSlot; ++creature) {
         if(units[creature][15] >= 1 && units[creature][15] <= 3) {
            short distance = tileDistance(units[unit][0], units[unit][1], units[creature][0], units[creature][1]);
            if(distance < nearestDistance) {
               nearest = creature;
               nearestDistance = distance;
            }
         }
      }

      if(nearestDistance != 99999) {
         findPath(unit, units[unit][0] / tileWidth, units[unit][1] / tileHeight, units[nearest][0] / tileWidth, units[nearest][1] / tileHeight);
      } else {
         findPath(unit, units[unit][0] / tileWidth, units[unit][1] / tileHeight, playerX / tileWidth, playerY / tileHeight);
      }

   }

   /**
    * Each tile sums its 16 field cells. Subtracting 960 makes an average level of 60 score zero.
    */
   public static void chooseCreatureTarget(int unit) {
      int bestX = 0;
      int bestY = 0;
      int bestScore = -9999999;

      for(int y = 0; y < mapHeight; ++y) {
         for(int x = 0; x < mapWidth; ++x) {
            int total = 0;

            // sum of the 4x4 field cells inside this tile
            for(int fineX = 0; fineX < 4; ++fineX) {
               for(int fineY = 0; fineY < 4; ++fineY) {
                  total += densityMap[x * 4 + fineX][y * 4 + fineY];
               }
            }

            int fieldScore = total - 960;
            // Tiles closer than (mapWidth+mapHeight)/4 to the player score positive. On a 20 by 20
            // map a tile 4 away scores 600.
            int distanceScore = ((mapWidth + mapHeight) / 4 - tileDistance((short)(playerX / tileWidth), (short)(playerY / tileHeight), (short)x, (short)y)) * 100;
            int score = (fieldScore * densityWeight + distanceScore * distanceWeight) * GameMidlet.randomInRange(100, targetRandomness + 200) / 100;
            int threshold = GameMidlet.randomBelow(150);
            // A higher randomness makes the score flip sign more often, which sends the creature
            // away from the usual best tiles.
            if(targetRandomness > threshold) {
               score *= -1;
            }

            if(score > bestScore && (tileData[x][y][0] & 63) > 26 && (tileData[x][y][0] & 63) < 40) {
               bestScore = score;
               bestX = x;
               bestY = y;
            }
         }
      }

      findPath(unit, units[unit][0] / tileWidth, units[unit][1] / tileHeight, bestX, bestY);
   }

   /**
    * Types are 1, 101 and 100, using creatureSpeed, hunterSpeed and keeperSpeed. Only states 2, 3
    * and 6 move. The other states count down.
    */
   public static void updateUnit(int unit) {
      int waypointX = 0;
      int waypointY = 0;
      int feetX = 0;
      int feetY = 0;
      short baseSpeed = 0;
      short unitType = units[unit][2];
      if(unitType == 1) {
         baseSpeed = creatureSpeed;
      }

      if(unitType == 101) {
         baseSpeed = (short)(creatureSpeed * 3 * hunterSpeed / 200);
      }

      if(unitType == 100) {
         baseSpeed = keeperSpeed;
      }

      // For example, baseSpeed 40 gives 40 at difficulty 500 and 26 at difficulty 0.
      short speed = (short)(baseSpeed * (currentDifficulty + 1000) / 1500);
      if(sceneActive) {
         speed = 0;
      }

      if(units[unit][15] != 2 && units[unit][15] != 3 && units[unit][15] != 6) {
         if(units[unit][15] == 9) {
            if(creatureCount < maxCreatures) {
               respawnCreatures();
            }
         } else if(units[unit][15] == 10) {
            units[unit][13]--;
            if(units[unit][13] == 0) {
               units[unit][15] = 2;
            }
         } else if(units[unit][15] == 8 && !sceneActive) {
            // The respawn wait only advances while the creature count is below maxCreatures.
            if(creatureCount < maxCreatures) {
               units[unit][13]--;
            }

            if(units[unit][13] == 0) {
               units[unit][15] = 9;
            }
         } else if(units[unit][15] == 7) {
            units[unit][13]--;
            if(units[unit][13] == 0) {
               if(unitType == 1) {
                  units[unit][15] = 8;
                  // Waits at least respawnDelay*5 updates plus a random part scaled by
                  // respawnDelay*10.
                  units[unit][13] = (short)(respawnDelay * 5 + GameMidlet.randomBelow(respawnDelay * 10));
                  ++creaturesKilled;
                  --creatureCount;
               }

               if(unitType == 101) {
                  units[unit][15] = 0;
               }

               if(unitType == 100) {
                  units[unit][15] = 0;
                  ++keepersKilled;
               }

               // Dropped from the sorted draw list once the slot is finished.
               removeSorted((short)(0 + unit));
            }
         } else if(units[unit][15] == 1) {
            units[unit][14]--;
            units[unit][3] /= 2;
            units[unit][4] /= 2;
            units[unit][17] /= 2;
            if(units[unit][14] <= 0) {
               units[unit][14] = 10000;
               units[unit][15] = 2;
            }
         }
      } else {
         short waypointIndex = units[unit][11];
         short plane = units[unit][12];
         short unitX = units[unit][0];
         short unitY = units[unit][1];
         if(unitType == 1 || unitType == 101) {
            waypointX = paths[plane][waypointIndex][0] * tileWidth + 7 * scaleNumerator / scaleDivisor;
            waypointY = paths[plane][waypointIndex][1] * tileHeight + 5 * scaleNumerator / scaleDivisor;
            feetX = unitX + GameMidlet.spriteData[324] / 2;
            feetY = unitY + GameMidlet.spriteData[325] - 4 * scaleNumerator / scaleDivisor;
         }

         if(unitType == 100) {
            waypointX = paths[plane][waypointIndex][0] * tileWidth;
            waypointY = paths[plane][waypointIndex][1] * tileHeight + -10 * scaleNumerator / scaleDivisor;
            feetX = unitX + GameMidlet.spriteData[224] / 2;
            feetY = unitY + GameMidlet.spriteData[225] - 4 * scaleNumerator / scaleDivisor;
         }

         // Outside a ±2 pixel band around the waypoint the unit accelerates by speed/4 per update.
         // Inside the band it is damped to 95% for creatures, 80% for hunters and 20% for keepers.
         if(unitX < waypointX - 2 * scaleNumerator / scaleDivisor) {
            units[unit][3] += speed / 4;
         } else if(unitX > waypointX + 2 * scaleNumerator / scaleDivisor) {
            units[unit][3] -= speed / 4;
         } else {
            if(unitType == 1) {
               units[unit][3] = (short)(units[unit][3] * 19 / 20);
            }

            if(unitType == 101) {
               units[unit][3] = (short)(units[unit][3] * 4 / 5);
            }

            if(unitType == 100) {
               units[unit][3] = (short)(units[unit][3] / 5);
            }
         }

         if(unitY < waypointY - 2 * scaleNumerator / scaleDivisor) {
            units[unit][4] += speed / 4;
         } else if(unitY > waypointY + 2 * scaleNumerator / scaleDivisor) {
            units[unit][4] -= speed / 4;
         } else {
            if(unitType == 1) {
               units[unit][4] = (short)(units[unit][4] * 19 / 20);
            }

            if(unitType == 101) {
               units[unit][4] = (short)(units[unit][4] * 4 / 5);
            }

            if(unitType == 100) {
               units[unit][4] = (short)(units[unit][4] / 5);
            }
         }

         // The speed cap scales with the ratio of field 7 to field 8, so a weakened unit moves
         // slower. For example, speed 40 with 2500 of 5000 caps speed at 20. Field 8 must not be
         // zero.
         short maxSpeed = (short)(speed * units[unit][7] / units[unit][8]);
         if(units[unit][3] > maxSpeed) {
            units[unit][3] = maxSpeed;
         }

         if(units[unit][3] < -maxSpeed) {
            units[unit][3] = (short)-maxSpeed;
         }

         if(units[unit][4] > maxSpeed) {
            units[unit][4] = maxSpeed;
         }

         if(units[unit][4] < -maxSpeed) {
            units[unit][4] = (short)-maxSpeed;
         }

         // Creatures standing on a tile whose value is below 64 move at half speed. The bounds are
         // checked first so feet off the map are never used as an index.
         if(feetX / tileWidth >= 0 && feetX / tileWidth < mapWidth && feetY / tileHeight >= 0 && feetY / tileHeight < mapHeight && tileData[feetX / tileWidth][feetY / tileHeight][0] < 64 && unitType == 1) {
            units[unit][3] /= 2;
            units[unit][4] /= 2;
         }

         units[unit][17] /= 2;
         if(units[unit][15] == 2) {
            if(unitType == 101 && !sceneActive) {
               applyBlast(4, units[unit][0], units[unit][1], (short)0, hunterPower, (short)3);
               // Field 14 drops only on updates where the unit moved, so the hunter re-targets
               // after every 60 moving updates.
               if(units[unit][14] % 60 == 0) {
                  chaseNearestCreature(unit);
               }
            }

            if(unitType == 1 && !sceneActive) {
               if(units[unit][17] > 0) {
                  units[unit][3] /= 2;
                  units[unit][4] /= 2;
               }

               // Growth raises field 13; above 10000 the creature switches to state 3. Field 7
               // recovers by growthRate*2, up to field 8.
               int growth = GameMidlet.randomBelow(growthRate);
               if(growth < growthRate) {
                  units[unit][13] += growth * 5;
                  units[unit][7] += growthRate * 2;
                  if(units[unit][7] > units[unit][8]) {
                     units[unit][7] = units[unit][8];
                  }

                  if(units[unit][13] > 10000) {
                     units[unit][15] = 3;
                  }
               }
            }

            if(unitType == 100 && !sceneActive) {
               if(keeperData[unit - firstKeeperSlot][6] < 100) {
                  // Excitement is 60 minus twice the tile distance to the player, plus a tenth of
                  // field 17. Mood only rises while it is below 100.
                  int excitement = units[unit][17] / 10 + (60 - tileDistance((short)(playerX / tileWidth), (short)(playerY / tileHeight), (short)(units[unit][0] / tileWidth),
                        (short)(units[unit][1] / tileHeight)) * 2);
                  if(excitement > moodThreshold) {
                     keeperData[unit - firstKeeperSlot][6] += (excitement - moodThreshold) / 20 + 1;
                  }
               }

               // Activity is scaled by the keeper's mood as a percentage, so a keeper with mood 0
               // never gains toward an action.
               int activity = GameMidlet.randomBelow(keeperActivity) * 10 * keeperData[unit - firstKeeperSlot][6] / 100;
               units[unit][13] += activity;
               if(units[unit][13] > 10000) {
                  int action = GameMidlet.randomBelow(burstWeight + targetWeight + spawnWeight);
                  if(action < burstWeight) {
                     units[unit][15] = 6;
                     units[unit][13] = burstDuration;
                     units[unit][7] -= actionCost;
                     keeperData[unit - firstKeeperSlot][4] = 0;
                     keeperData[unit - firstKeeperSlot][5] = 0;
                  }

                  if(action >= burstWeight && action < burstWeight + targetWeight) {
                     units[unit][15] = 5;
                     units[unit][13] = (short)(actionDuration + targetDuration);
                     units[unit][7] -= actionCost;
                     int tileX = (units[unit][0] + GameMidlet.spriteData[224] / 2) / tileWidth;
                     int tileY = (units[unit][1] + GameMidlet.spriteData[225] / 2) / tileHeight;
                     // Rolls 0..2 give offsets +1..+3 and rolls 3..5 give -1..-3, so the target is
                     // never the keeper's own tile on that axis. Targets are clamped to the map
                     // and stored as bytes.
                     int roll = GameMidlet.randomBelow(6);
                     int targetX;
                     if(roll < 3) {
                        targetX = tileX + (roll + 1);
                     } else {
                        targetX = tileX - (roll - 2);
                     }

                     roll = GameMidlet.randomBelow(6);
                     int targetY;
                     if(roll < 3) {
                        targetY = tileY + (roll + 1);
                     } else {
                        targetY = tileY - (roll - 2);
                     }

                     if(targetX < 0) {
                        targetX = 0;
                     }

                     if(targetY < 0) {
                        targetY = 0;
                     }

                     if(targetX > mapWidth - 1) {
                        targetX = mapWidth - 1;
                     }

                     if(targetY > mapHeight - 1) {
                        targetY = mapHeight - 1;
                     }

                     keeperData[unit - firstKeeperSlot][4] = (byte)targetX;
                     keeperData[unit - firstKeeperSlot][5] = (byte)targetY;
                  }

                  if(action >= burstWeight + targetWeight) {
                     units[unit][15] = 4;
                     units[unit][13] = (short)(actionDuration + 10);
                     units[unit][7] -= actionCost;
                     int tileX = (units[unit][0] + GameMidlet.spriteData[224] / 2) / tileWidth;
                     int tileY = (units[unit][1] + GameMidlet.spriteData[225] / 2) / tileHeight;
                     int rollX = GameMidlet.randomBelow(6);
                     int targetX;
                     if(rollX < 3) {
                        targetX = tileX + (rollX + 1);
                     } else {
                        targetX = tileX - (rollX - 2);
                     }

                     int rollY = GameMidlet.randomBelow(6);
                     int targetY;
                     if(rollY < 3) {
                        targetY = tileY + (rollY + 1);
                     } else {
                        targetY = tileY - (rollY - 2);
                     }

                     if(targetX < 0) {
                        targetX = 0;
                     }

                     if(targetY < 0) {
                        targetY = 0;
                     }

                     if(targetX > mapWidth - 1) {
                        targetX = mapWidth - 1;
                     }

                     if(targetY > mapHeight - 1) {
                        targetY = mapHeight - 1;
                     }

                     keeperData[unit - firstKeeperSlot][4] = (byte)targetX;
                     keeperData[unit - firstKeeperSlot][5] = (byte)targetY;
                  }
               }
            }
         } else if(units[unit][15] == 3) {
            if(timer % 5 == 0) {
               // Every fifth frame the field cell under the unit's feet gains 25 while it is below
               // 80, and the timer drops by 2500. From 10001 this runs 7501, 5001, 2501, 1, so
               // there are four deposits before the unit returns to state 2. Cells are tileWidth/4
               // by tileHeight/4 pixels.
               if(densityMap[feetX / (tileWidth / 4)][(feetY - 6 * scaleNumerator / scaleDivisor) / (tileHeight / 4)] < 80) {
                  densityMap[feetX / (tileWidth / 4)][(feetY - 6 * scaleNumerator / scaleDivisor) / (tileHeight / 4)] += 25;
               }

               units[unit][13] -= 2500;
               if(units[unit][13] <= 2500) {
                  units[unit][15] = 2;
               }
            }
         } else if(units[unit][15] == 6) {
            raiseTerrainArea(2, (short)feetX, (short)feetY, (short)5, (short)15);
            units[unit][13]--;
            if(units[unit][13] <= 0) {
               units[unit][15] = 2;
            }
         }

         // waypoint reached: advance along the path or pick a new target
         if(unitX >= waypointX - 4 * scaleNumerator / scaleDivisor && unitX <= waypointX + 4 * scaleNumerator / scaleDivisor && unitY >= waypointY - 4 * scaleNumerator / scaleDivisor && unitY <= waypointY + 4 * scaleNumerator / scaleDivisor) {
            if(waypointIndex + 1 < pathLengths[plane]) {
               units[unit][11]++;
            } else {
               // The new path is found for this unit, on its own plane.
               units[unit][12] = (short)unit;
               if(unitType == 1) {
                  chooseCreatureTarget(unit);
                  units[unit][11] = 0;
               }

               if(unitType == 101) {
                  chaseNearestCreature(unit);
                  units[unit][11] = 0;
               }

               if(unitType == 100) {
                  chooseKeeperTarget(unit);
                  units[unit][11] = 0;
               }
            }
         }

         // Velocity is kept in hundredths of a pixel and scaled by scale/scaleDivisor into the
         // remainder fields. Whole steps are moved out of the remainder. Keepers move in 2-pixel
         // steps, so a remainder of 250 moves them 2 pixels and leaves 50.
         units[unit][5] += units[unit][3] * scaleNumerator / scaleDivisor;
         units[unit][6] += units[unit][4] * scaleNumerator / scaleDivisor;
         boolean movedUp = false;
         boolean movedDown = false;
         boolean moved = false;
         int step;
         if(unitType == 100) {
            step = 2;
         } else {
            step = 1;
         }

         while(units[unit][5] >= 100 * step) {
            units[unit][5] -= 100 * step;
            units[unit][0] += step;
            moved = true;
         }

         while(units[unit][5] <= -100 * step) {
            units[unit][5] += step * 100;
            units[unit][0] -= step;
            moved = true;
         }

         while(units[unit][6] >= 100 * step) {
            units[unit][6] -= 100 * step;
            units[unit][1] += step;
            moved = true;
            movedDown = true;
         }

         while(units[unit][6] <= -100 * step) {
            units[unit][6] += 100 * step;
            units[unit][1] -= step;
            moved = true;
            movedUp = true;
         }

         // Only vertical movement re-sorts the draw order, and the direction tells moveSorted
         // which way to search.
         if(movedUp) {
            moveSorted((short)(0 + unit), true);
         }

         if(movedDown) {
            moveSorted((short)(0 + unit), false);
         }

         if(moved) {
            units[unit][14]--;
         }
      }

      // States 5 and 4 are handled outside the moving branch, so keepers in them stand still.
      // Particles increase as the timer runs down.
      if(units[unit][15] == 5) {
         int targetX = keeperData[unit - firstKeeperSlot][4] * tileWidth + tileWidth / 2;
         int targetY = keeperData[unit - firstKeeperSlot][5] * tileHeight + tileHeight / 2;
         if(units[unit][13] < targetDuration) {
            raiseTerrainArea((short)(targetDuration - units[unit][13]), (short)targetX, (short)targetY, (short)10, (short)15);
         }

         units[unit][13]--;
         if(units[unit][13] <= 0) {
            units[unit][15] = 2;
         }
      }

      if(units[unit][15] == 4) {
         byte targetX = keeperData[unit - firstKeeperSlot][4];
         byte targetY = keeperData[unit - firstKeeperSlot][5];
         // Spawning happens once, when the timer reads 10, which is actionDuration updates after
         // the action began. Creatures occupy the slots below firstKeeperSlot, so the count must
         // stay under it. A negative result from spawnCreature means no creature was made.
         if(units[unit][13] == 10 && creatureCount < firstKeeperSlot && (tileData[targetX][targetY][0] & 63) > 26 && (tileData[targetX][targetY][0] & 63) < 40) {
            int created = spawnCreature(targetX, targetY);
            if(created >= 0) {
               insertSorted((short)(created + 0));
               chooseCreatureTarget(created);
               ++creatureCount;
            }
         }

         units[unit][13]--;
         if(units[unit][13] <= 0) {
            units[unit][15] = 2;
         }
      }

   }

   /**
    * Manhattan distance computed in shorts. For example, (1,2) to (4,0) gives 5.
    */
   public static short tileDistance(short x1, short y1, short x2, short y2) {
      short dx = (short)(x2 - x1);
      if(dx < 0) {
         dx *= -1;
      }

      short dy = (short)(y2 - y1);
      if(dy < 0) {
         dy *= -1;
      }

      return (short)(dx + dy);
   }

    /**
     * Builds waypoints from the start toward the destination, going around or through blocks.
     * Points are gathered in a 50-entry buffer starting with the start point, then smoothed. At
     * most 19 are stored in paths[plane], with the count in pathLengths[plane].
     */
    public static void findPath(int plane, int startX, int startY, int destX, int destY) {
        boolean foundPath = false;
        // Set only in the layer-2 branch, when the tile also has a layer-1 block and the
        // destination is inside the layer-2 block. It lets the layer-1 branch take that same tile
        // on the next pass. That branch clears it once it finds the destination inside its own
        // block.
        boolean preferLayerOne = false;
        // Has 50 rows although the loop stops at 25 points, because one iteration can append
        // several corners plus the exit and entry points before the check runs again.
        short[][] tempPath = new short[50][2];
        tempPath[0][0] = (short) startX;
        tempPath[0][1] = (short) startY;
        short pathIndex = 1;
        short currentX = (short) startX;
        short currentY = (short) startY;

        // Runs only while both coordinates differ from the destination, so reaching its row or its
        // column also ends the search. A set foundPath or a 25-point path ends it too.
        while (destX != currentX && destY != currentY && !foundPath && pathIndex < 25) {
            // The layer-1 block is used unless a layer-2 block is also set and preferLayerOne is
            // still false.
            if ((tileData[currentX][currentY][1] & 0x3f) > 0
                    && (tileData[currentX][currentY][2] == 0 || preferLayerOne)) {
                tempPath[pathIndex][0] = currentX;
                tempPath[pathIndex][1] = currentY;
                pathIndex++;
                // Stored values are 1-based, so 0 can mean no block.
                int blockIndex = (tileData[currentX][currentY][1] & 0x3f) - 1;

                // The comparisons are strict, so a destination lying on an edge line counts as
                // outside the block.
                if (destX > obstacleRects[blockIndex][0]
                        && destX < obstacleRects[blockIndex][2]
                        && destY > obstacleRects[blockIndex][1]
                        && destY < obstacleRects[blockIndex][3]) {
                    preferLayerOne = false;
                    if (obstacleRects[blockIndex][4] != 0) {
                        short exitX = 0;
                        short exitY = 0;
                        short clockWise = 0;
                        short counterClockWise = 0;

                        // Walk around the block edge: first one way, then the other,
                        // then once more along the shorter side while recording corners.
                        int phase = 0;
                        // Direction codes: 0 raises y, 1 raises x, 2 lowers y, 3 lowers x. Phase 0
                        // walks one way and counts steps into counterClockWise. Phase 1 starts the
                        // opposite way and counts into clockWise. Then phase 2 repeats phase 0's
                        // way, or phase 3 repeats phase 1's, and records a point at each turn.
                        while (phase < 4) {
                            short direction = 0;
                            exitX = currentX;
                            exitY = currentY;

                            // From one tile outside an edge, step onto the edge line and pick the
                            // direction that runs along it. At a corner several tests match, and
                            // the last one wins.
                            if (exitX == obstacleRects[blockIndex][0] - 1) {
                                exitX = (short) (exitX + 1);
                                direction = 0;
                            }
                            if (exitX == obstacleRects[blockIndex][2] + 1) {
                                exitX = (short) (exitX - 1);
                                direction = 2;
                            }
                            if (exitY == obstacleRects[blockIndex][1] - 1) {
                                exitY = (short) (exitY + 1);
                                direction = 3;
                            }
                            if (exitY == obstacleRects[blockIndex][3] + 1) {
                                exitY = (short) (exitY - 1);
                                direction = 1;
                            }

                            // Odd phases start in the opposite direction.
                            if (phase == 1 || phase == 3) {
                                direction = (short) ((direction + 2) % 4);
                            }
                            boolean mapEdge = false;

                            // Walks until the tile code is within 12..26 or the map border is
                            // reached.
                            while (((tileData[exitX][exitY][0] & 0x3f) < 12
                                    || (tileData[exitX][exitY][0] & 0x3f) > 26)
                                    && !mapEdge) {
                                if (phase == 0) {
                                    counterClockWise++;
                                } else {
                                    clockWise++;
                                }

                                if (direction == 0) {
                                    if (exitY == obstacleRects[blockIndex][3]) {
                                        if (phase % 2 == 0) {
                                            direction = (short) (direction + 1);
                                        } else {
                                            direction = 3;
                                        }
                                        // Only the final pass writes points. It stores the tile
                                        // diagonally outside the corner just turned; turning at
                                        // (x0, y1) stores (x0 - 1, y1 + 1).
                                        if (phase > 1) {
                                            if (exitX == obstacleRects[blockIndex][0]) {
                                                tempPath[pathIndex][0] = (short) (exitX - 1);
                                            }
                                            if (exitX == obstacleRects[blockIndex][2]) {
                                                tempPath[pathIndex][0] = (short) (exitX + 1);
                                            }
                                            tempPath[pathIndex][1] = (short) (exitY + 1);
                                            pathIndex = (short) (pathIndex + 1);
                                        }
                                    } else if (exitY < mapHeight - 1) {
                                        exitY = (short) (exitY + 1);
                                    } else {
                                        // Reaching the map border marks this way as unusable. 9999
                                        // loses to any real count, and when both ways hit the
                                        // border the tie goes to phase 2.
                                        mapEdge = true;
                                        if (phase == 0) {
                                            counterClockWise = 9999;
                                        } else {
                                            clockWise = 9999;
                                        }
                                    }
                                } else if (direction == 1) {
                                    if (exitX == obstacleRects[blockIndex][2]) {
                                        if (phase % 2 == 0) {
                                            direction = (short) (direction + 1);
                                        } else {
                                            direction = (short) (direction - 1);
                                        }
                                        if (phase > 1) {
                                            if (exitY == obstacleRects[blockIndex][1]) {
                                                tempPath[pathIndex][1] = (short) (exitY - 1);
                                            }
                                            if (exitY == obstacleRects[blockIndex][3]) {
                                                tempPath[pathIndex][1] = (short) (exitY + 1);
                                            }
                                            tempPath[pathIndex][0] = (short) (exitX + 1);
                                            pathIndex = (short) (pathIndex + 1);
                                        }
                                    } else if (exitX < mapWidth - 1) {
                                        exitX = (short) (exitX + 1);
                                    } else {
                                        mapEdge = true;
                                        if (phase == 0) {
                                            counterClockWise = 9999;
                                        } else {
                                            clockWise = 9999;
                                        }
                                    }
                                } else if (direction == 2) {
                                    if (exitY == obstacleRects[blockIndex][1]) {
                                        if (phase % 2 == 0) {
                                            direction = (short) (direction + 1);
                                        } else {
                                            direction = (short) (direction - 1);
                                        }
                                        if (phase > 1) {
                                            if (exitX == obstacleRects[blockIndex][0]) {
                                                tempPath[pathIndex][0] = (short) (exitX - 1);
                                            }
                                            if (exitX == obstacleRects[blockIndex][2]) {
                                                tempPath[pathIndex][0] = (short) (exitX + 1);
                                            }
                                            tempPath[pathIndex][1] = (short) (exitY - 1);
                                            pathIndex = (short) (pathIndex + 1);
                                        }
                                    } else if (exitY > 1) {
                                        exitY = (short) (exitY - 1);
                                    } else {
                                        mapEdge = true;
                                        if (phase == 0) {
                                            counterClockWise = 9999;
                                        } else {
                                            clockWise = 9999;
                                        }
                                    }
                                } else if (direction == 3) {
                                    if (exitX == obstacleRects[blockIndex][0]) {
                                        if (phase % 2 == 0) {
                                            direction = 0;
                                        } else {
                                            direction = (short) (direction - 1);
                                        }
                                        if (phase > 1) {
                                            if (exitY == obstacleRects[blockIndex][1]) {
                                                tempPath[pathIndex][1] = (short) (exitY - 1);
                                            }
                                            if (exitY == obstacleRects[blockIndex][3]) {
                                                tempPath[pathIndex][1] = (short) (exitY + 1);
                                            }
                                            tempPath[pathIndex][0] = (short) (exitX - 1);
                                            pathIndex = (short) (pathIndex + 1);
                                        }
                                    } else if (exitX > 1) {
                                        exitX = (short) (exitX - 1);
                                    } else {
                                        mapEdge = true;
                                        if (phase == 0) {
                                            counterClockWise = 9999;
                                        } else {
                                            clockWise = 9999;
                                        }
                                    }
                                }
                            }

                            if (phase == 0) {
                                phase = 1;
                            } else if (phase == 1) {
                                // The shorter way is repeated; on a tie, phase 0's way is kept.
                                if (counterClockWise > clockWise) {
                                    phase = 3;
                                } else {
                                    phase = 2;
                                }
                            } else if (phase > 1) {
                                phase = 4;
                            }
                        }

                        // Move the found opening one tile off the block, unless that would leave
                        // the map.
                        if (exitX == obstacleRects[blockIndex][0] && exitX > 0) {
                            exitX = (short) (exitX - 1);
                        }
                        if (exitX == obstacleRects[blockIndex][2]
                                && exitX < mapWidth - 1) {
                            exitX = (short) (exitX + 1);
                        }
                        if (exitY == obstacleRects[blockIndex][1] && exitY > 0) {
                            exitY = (short) (exitY - 1);
                        }
                        if (exitY == obstacleRects[blockIndex][3]
                                && exitY < mapHeight - 1) {
                            exitY = (short) (exitY + 1);
                        }

                        tempPath[pathIndex][0] = exitX;
                        tempPath[pathIndex][1] = exitY;
                        pathIndex = (short) (pathIndex + 1);

                        // Jump two tiles from the outside point across the edge line, landing on
                        // the first tile inside the block. For example exitX = x0 - 1 gives
                        // currentX = x0 + 1. If no test matches, current keeps its value and is
                        // recorded again.
                        if (exitX + 1 == obstacleRects[blockIndex][0]) {
                            currentX = (short) (exitX + 2);
                            currentY = exitY;
                        }
                        if (exitX - 1 == obstacleRects[blockIndex][2]) {
                            currentX = (short) (exitX - 2);
                            currentY = exitY;
                        }
                        if (exitY + 1 == obstacleRects[blockIndex][1]) {
                            currentY = (short) (exitY + 2);
                            currentX = exitX;
                        }
                        if (exitY - 1 == obstacleRects[blockIndex][3]) {
                            currentY = (short) (exitY - 2);
                            currentX = exitX;
                        }

                        tempPath[pathIndex][0] = currentX;
                        tempPath[pathIndex][1] = currentY;
                        pathIndex = (short) (pathIndex + 1);
                    } else {
                        foundPath = true;
                    }
                } else {
                    // The destination is outside this block, so go around it to the outside corner
                    // nearest the destination.
                    short distNW = tileDistance((short) (obstacleRects[blockIndex][0] - 1),
                            (short) (obstacleRects[blockIndex][1] - 1), (short) destX, (short) destY);
                    if (destX == obstacleRects[blockIndex][0] - 1 && destY == obstacleRects[blockIndex][1] - 1
                            || destX == obstacleRects[blockIndex][2] + 1 && destY == obstacleRects[blockIndex][1] - 1
                            || destX == obstacleRects[blockIndex][0] - 1 && destY == obstacleRects[blockIndex][3] + 1
                            || destX == obstacleRects[blockIndex][2] + 1) {
                    }

                    // Pick the block corner closest to the destination.
                    short bestDist = distNW;
                    // Corners: 1 = (x0-1, y0-1), 2 = (x1+1, y0-1), 3 = (x1+1, y1+1), 4 = (x0-1,
                    // y1+1). The strict < keeps the earlier corner on ties.
                    short bestCorner = 1;
                    short distNE = tileDistance((short) (obstacleRects[blockIndex][2] + 1),
                            (short) (obstacleRects[blockIndex][1] - 1), (short) destX, (short) destY);
                    if (distNE < bestDist) {
                        bestDist = distNE;
                        bestCorner = 2;
                    }

                    short distSE = tileDistance((short) (obstacleRects[blockIndex][2] + 1),
                            (short) (obstacleRects[blockIndex][3] + 1), (short) destX, (short) destY);
                    if (distSE < bestDist) {
                        bestDist = distSE;
                        bestCorner = 3;
                    }

                    short distSW = tileDistance((short) (obstacleRects[blockIndex][0] - 1),
                            (short) (obstacleRects[blockIndex][3] + 1), (short) destX, (short) destY);
                    if (distSW < bestDist) {
                        bestCorner = 4;
                    }

                    short targetX = 0;
                    short targetY = 0;

                    if (bestCorner == 1) {
                        targetX = (short) (obstacleRects[blockIndex][0] - 1);
                        targetY = (short) (obstacleRects[blockIndex][1] - 1);
                    } else if (bestCorner == 2) {
                        targetX = (short) (obstacleRects[blockIndex][2] + 1);
                        targetY = (short) (obstacleRects[blockIndex][1] - 1);
                    } else if (bestCorner == 3) {
                        targetX = (short) (obstacleRects[blockIndex][2] + 1);
                        targetY = (short) (obstacleRects[blockIndex][3] + 1);
                    } else {
                        targetX = (short) (obstacleRects[blockIndex][0] - 1);
                        targetY = (short) (obstacleRects[blockIndex][3] + 1);
                    }

                    // Already standing on that corner: record it here, since the loop below adds
                    // nothing.
                    if (targetX == currentX && targetY == currentY) {
                        tempPath[pathIndex][0] = currentX;
                        tempPath[pathIndex][1] = currentY;
                        pathIndex = (short) (pathIndex + 1);
                    }

                    // Moves in straight legs along the outside rows and columns, storing the end
                    // of each leg.
                    while (targetX != currentX || targetY != currentY) {
                        if ((targetX == currentX && targetY < currentY)
                                || (targetX == currentX && targetY > currentY)) {
                            currentY = targetY;
                        } else if ((targetY == currentY && targetX < currentX)
                                || (targetY == currentY && targetX > currentX)) {
                            currentX = targetX;
                        } else if (currentY != obstacleRects[blockIndex][1] - 1
                                && currentY != obstacleRects[blockIndex][3] + 1) {
                            if (currentX == obstacleRects[blockIndex][0] - 1
                                    || currentX == obstacleRects[blockIndex][2] + 1) {
                                currentY = targetY;
                                // The corner lies off the map when the block touches row 0 (y0 - 1
                                // = -1). Go around via the row below y1 instead, then head for the
                                // corner's column. Row mapHeight - 1 is handled the same way by
                                // the next test.
                                if (currentY < 0) {
                                    currentY = (short) (obstacleRects[blockIndex][3] + 1);
                                    tempPath[pathIndex][0] = currentX;
                                    tempPath[pathIndex][1] = currentY;
                                    pathIndex = (short) (pathIndex + 1);
                                    currentX = targetX;
                                }
                                if (currentY > mapHeight - 1) {
                                    currentY = (short) (obstacleRects[blockIndex][1] - 1);
                                    tempPath[pathIndex][0] = currentX;
                                    tempPath[pathIndex][1] = currentY;
                                    pathIndex = (short) (pathIndex + 1);
                                    currentX = targetX;
                                }
                            }
                        } else {
                            currentX = targetX;
                            if (currentX < 0) {
                                currentX = (short) (obstacleRects[blockIndex][2] + 1);
                                tempPath[pathIndex][0] = currentX;
                                tempPath[pathIndex][1] = currentY;
                                pathIndex = (short) (pathIndex + 1);
                                currentY = targetY;
                            }
                            if (currentX > mapWidth - 1) {
                                currentX = (short) (obstacleRects[blockIndex][0] - 1);
                                tempPath[pathIndex][0] = currentX;
                                tempPath[pathIndex][1] = currentY;
                                pathIndex = (short) (pathIndex + 1);
                                currentY = targetY;
                            }
                        }

                        // Store the point clamped to the map.
                        if (currentX < 0) {
                            tempPath[pathIndex][0] = 0;
                            tempPath[pathIndex][1] = currentY;
                        } else if (currentY < 0) {
                            tempPath[pathIndex][0] = currentX;
                            tempPath[pathIndex][1] = 0;
                        } else if (currentX > mapWidth - 1) {
                            tempPath[pathIndex][0] = (short) (mapWidth - 1);
                            tempPath[pathIndex][1] = currentY;
                        } else if (currentY > mapHeight - 1) {
                            tempPath[pathIndex][0] = currentX;
                            tempPath[pathIndex][1] = (short) (mapHeight - 1);
                        } else {
                            tempPath[pathIndex][0] = currentX;
                            tempPath[pathIndex][1] = currentY;
                        }
                        pathIndex = (short) (pathIndex + 1);
                    }

                    if (currentX < 0) {
                        currentX = 0;
                    }
                    if (currentY < 0) {
                        currentY = 0;
                    }
                    if (currentX > mapWidth - 1) {
                        currentX = (short) (mapWidth - 1);
                    }
                    if (currentY > mapHeight - 1) {
                        currentY = (short) (mapHeight - 1);
                    }
                    startX = currentX;
                    startY = currentY;
                    if (tileData[currentX][currentY][2] != 0
                            && !preferLayerOne) {
                    } else {
                        // Take one step toward the destination: diagonally if that tile's code is
                        // within 12..39, otherwise along x only, then y only. Only a straight step
                        // is stored; a diagonal step is not.
                        int dirX = 0;
                        int dirY = 0;
                        if (currentX < destX) {
                            dirX = 1;
                        }
                        if (currentX > destX) {
                            dirX = -1;
                        }
                        if (currentY < destY) {
                            dirY = 1;
                        }
                        if (currentY > destY) {
                            dirY = -1;
                        }

                        if ((tileData[currentX + dirX][currentY + dirY][0] & 0x3f) <= 11
                                || (tileData[currentX + dirX][currentY + dirY][0] & 0x3f) >= 40) {
                            if ((tileData[currentX + dirX][currentY][0] & 0x3f) > 11
                                    && (tileData[currentX + dirX][currentY][0] & 0x3f) < 40) {
                                currentX += dirX;
                                tempPath[pathIndex][0] = currentX;
                                tempPath[pathIndex][1] = currentY;
                                pathIndex = (short) (pathIndex + 1);
                            } else if ((tileData[currentX][currentY + dirY][0] & 0x3f) > 11
                                    && (tileData[currentX][currentY + dirY][0] & 0x3f) < 40) {
                                currentY += dirY;
                                tempPath[pathIndex][0] = currentX;
                                tempPath[pathIndex][1] = currentY;
                                pathIndex = (short) (pathIndex + 1);
                            }
                        } else {
                            currentX += dirX;
                            currentY += dirY;
                        }
                    }
                }
            } else if (tileData[currentX][currentY][2] > 0) {
                // Layer 2 is used without the 0x3f mask, unlike layer 1.
                int blockIndex = tileData[currentX][currentY][2] - 1;
                if (destX > obstacleRects[blockIndex][0]
                        && destX < obstacleRects[blockIndex][2]
                        && destY > obstacleRects[blockIndex][1]
                        && destY < obstacleRects[blockIndex][3]) {
                    startX = currentX;
                    startY = currentY;
                    if ((tileData[currentX][currentY][1] & 0x3f) != 0) {
                        // Current is not moved. With the flag set, the next pass handles this same
                        // tile in the layer-1 branch.
                        preferLayerOne = true;
                    } else {
                        int dirX = 0;
                        int dirY = 0;
                        if (currentX < destX) {
                            dirX = 1;
                        }
                        if (currentX > destX) {
                            dirX = -1;
                        }
                        if (currentY < destY) {
                            dirY = 1;
                        }
                        if (currentY > destY) {
                            dirY = -1;
                        }

                        if ((tileData[currentX + dirX][currentY + dirY][0] & 0x3f) <= 11
                                || (tileData[currentX + dirX][currentY + dirY][0] & 0x3f) >= 40) {
                            if ((tileData[currentX + dirX][currentY][0] & 0x3f) > 11
                                    && (tileData[currentX + dirX][currentY][0] & 0x3f) < 40) {
                                currentX += dirX;
                                tempPath[pathIndex][0] = currentX;
                                tempPath[pathIndex][1] = currentY;
                                pathIndex = (short) (pathIndex + 1);
                            } else if ((tileData[currentX][currentY + dirY][0] & 0x3f) > 11
                                    && (tileData[currentX][currentY + dirY][0] & 0x3f) < 40) {
                                currentY += dirY;
                                tempPath[pathIndex][0] = currentX;
                                tempPath[pathIndex][1] = currentY;
                                pathIndex = (short) (pathIndex + 1);
                            }
                        } else {
                            currentX += dirX;
                            currentY += dirY;
                        }
                    }
                } else if (obstacleRects[blockIndex][4] != 0) {
                    short exitX = 0;
                    short exitY = 0;
                    short clockWise = 0;
                    short counterClockWise = 0;

                    // Same edge walk as above, seen from inside the block.
                    int phase = 0;
                    while (phase < 4) {
                        short direction = 0;
                        exitX = currentX;
                        exitY = currentY;

                        // From one tile inside an edge, step onto the edge line.
                        if (exitX == obstacleRects[blockIndex][0] + 1) {
                            exitX = (short) (exitX - 1);
                            direction = 0;
                        }
                        if (exitX == obstacleRects[blockIndex][2] - 1) {
                            exitX = (short) (exitX + 1);
                            direction = 2;
                        }
                        if (exitY == obstacleRects[blockIndex][1] + 1) {
                            exitY = (short) (exitY - 1);
                            direction = 3;
                        }
                        if (exitY == obstacleRects[blockIndex][3] - 1) {
                            exitY = (short) (exitY + 1);
                            direction = 1;
                        }

                        if (phase == 1 || phase == 3) {
                            direction = (short) ((direction + 2) % 4);
                        }
                        boolean mapEdge = false;

                        while (((tileData[exitX][exitY][0] & 0x3f) < 12
                                || (tileData[exitX][exitY][0] & 0x3f) > 26)
                                && !mapEdge) {
                            if (phase == 0) {
                                counterClockWise++;
                            } else {
                                clockWise++;
                            }

                            if (direction == 0) {
                                if (exitY == obstacleRects[blockIndex][3]) {
                                    if (phase % 2 == 0) {
                                        direction = (short) (direction + 1);
                                    } else {
                                        direction = 3;
                                    }
                                    // Mirror of the outside walk: the stored point is diagonally
                                    // inside the corner, for example (x0 + 1, y1 - 1).
                                    if (phase > 1) {
                                        if (exitX == obstacleRects[blockIndex][0]) {
                                            tempPath[pathIndex][0] = (short) (exitX + 1);
                                        }
                                        if (exitX == obstacleRects[blockIndex][2]) {
                                            tempPath[pathIndex][0] = (short) (exitX - 1);
                                        }
                                        tempPath[pathIndex][1] = (short) (exitY - 1);
                                        pathIndex = (short) (pathIndex + 1);
                                    }
                                } else if (exitY < mapHeight - 1) {
                                    exitY = (short) (exitY + 1);
                                } else {
                                    mapEdge = true;
                                    if (phase == 0) {
                                        counterClockWise = 9999;
                                    } else {
                                        clockWise = 9999;
                                    }
                                }
                            } else if (direction == 1) {
                                if (exitX == obstacleRects[blockIndex][2]) {
                                    if (phase % 2 == 0) {
                                        direction = (short) (direction + 1);
                                    } else {
                                        direction = (short) (direction - 1);
                                    }
                                    if (phase > 1) {
                                        if (exitY == obstacleRects[blockIndex][1]) {
                                            tempPath[pathIndex][1] = (short) (exitY + 1);
                                        }
                                        if (exitY == obstacleRects[blockIndex][3]) {
                                            tempPath[pathIndex][1] = (short) (exitY - 1);
                                        }
                                        tempPath[pathIndex][0] = (short) (exitX - 1);
                                        pathIndex = (short) (pathIndex + 1);
                                    }
                                } else if (exitX < mapWidth - 1) {
                                    exitX = (short) (exitX + 1);
                                } else {
                                    mapEdge = true;
                                    if (phase == 0) {
                                        counterClockWise = 9999;
                                    } else {
                                        clockWise = 9999;
                                    }
                                }
                            } else if (direction == 2) {
                                if (exitY == obstacleRects[blockIndex][1]) {
                                    if (phase % 2 == 0) {
                                        direction = (short) (direction + 1);
                                    } else {
                                        direction = (short) (direction - 1);
                                    }
                                    if (phase > 1) {
                                        if (exitX == obstacleRects[blockIndex][0]) {
                                            tempPath[pathIndex][0] = (short) (exitX + 1);
                                        }
                                        if (exitX == obstacleRects[blockIndex][2]) {
                                            tempPath[pathIndex][0] = (short) (exitX - 1);
                                        }
                                        tempPath[pathIndex][1] = (short) (exitY + 1);
                                        pathIndex = (short) (pathIndex + 1);
                                    }
                                } else if (exitY > 1) {
                                    exitY = (short) (exitY - 1);
                                } else {
                                    mapEdge = true;
                                    if (phase == 0) {
                                        counterClockWise = 9999;
                                    } else {
                                        clockWise = 9999;
                                    }
                                }
                            } else if (direction == 3) {
                                if (exitX == obstacleRects[blockIndex][0]) {
                                    if (phase % 2 == 0) {
                                        direction = 0;
                                    } else {
                                        direction = (short) (direction - 1);
                                    }
                                    if (phase > 1) {
                                        if (exitY == obstacleRects[blockIndex][1]) {
                                            tempPath[pathIndex][1] = (short) (exitY + 1);
                                        }
                                        if (exitY == obstacleRects[blockIndex][3]) {
                                            tempPath[pathIndex][1] = (short) (exitY - 1);
                                        }
                                        tempPath[pathIndex][0] = (short) (exitX + 1);
                                        pathIndex = (short) (pathIndex + 1);
                                    }
                                } else if (exitX > 1) {
                                    exitX = (short) (exitX - 1);
                                } else {
                                    mapEdge = true;
                                    if (phase == 0) {
                                        counterClockWise = 9999;
                                    } else {
                                        clockWise = 9999;
                                    }
                                }
                            }
                        }

                        if (phase == 0) {
                            phase = 1;
                        } else if (phase == 1) {
                            if (counterClockWise > clockWise) {
                                phase = 3;
                            } else {
                                phase = 2;
                            }
                        } else if (phase > 1) {
                            phase = 4;
                        }
                    }

                    // Move the found opening one tile back into the block.
                    if (exitX == obstacleRects[blockIndex][0] && exitX > 0) {
                        exitX = (short) (exitX + 1);
                    }
                    if (exitX == obstacleRects[blockIndex][2]
                            && exitX < mapWidth - 1) {
                        exitX = (short) (exitX - 1);
                    }
                    if (exitY == obstacleRects[blockIndex][1] && exitY > 0) {
                        exitY = (short) (exitY + 1);
                    }
                    if (exitY == obstacleRects[blockIndex][3]
                            && exitY < mapHeight - 1) {
                        exitY = (short) (exitY - 1);
                    }

                    tempPath[pathIndex][0] = exitX;
                    tempPath[pathIndex][1] = exitY;
                    pathIndex = (short) (pathIndex + 1);

                    // Jump two tiles out across the edge line. The guards keep the landing tile on
                    // the map; when none matches, current stays put and is recorded again.
                    if (exitX - 1 == obstacleRects[blockIndex][0]
                            && exitX > 1) {
                        currentX = (short) (exitX - 2);
                        currentY = exitY;
                    }
                    if (exitX + 1 == obstacleRects[blockIndex][2]
                            && exitX < mapWidth - 2) {
                        currentX = (short) (exitX + 2);
                        currentY = exitY;
                    }
                    if (exitY - 1 == obstacleRects[blockIndex][1]
                            && exitY > 1) {
                        currentY = (short) (exitY - 2);
                        currentX = exitX;
                    }
                    if (exitY + 1 == obstacleRects[blockIndex][3]
                            && exitY < mapHeight - 2) {
                        currentY = (short) (exitY + 2);
                        currentX = exitX;
                    }

                    tempPath[pathIndex][0] = currentX;
                    tempPath[pathIndex][1] = currentY;
                    pathIndex = (short) (pathIndex + 1);
                } else {
                    foundPath = true;
                }
            } else {
                // No block here: step diagonally toward the destination without checking tiles and
                // without recording the step.
                if (currentX < destX) {
                    currentX = (short) (currentX + 1);
                }
                if (currentX > destX) {
                    currentX = (short) (currentX - 1);
                }
                if (currentY < destY) {
                    currentY = (short) (currentY + 1);
                }
                if (currentY > destY) {
                    currentY = (short) (currentY - 1);
                }
            }
        }

        // Append the final position.
        tempPath[pathIndex][0] = currentX;
        tempPath[pathIndex][1] = currentY;
        pathIndex = (short) (pathIndex + 1);

        // At most 24 points go into smoothing. Any later ones, including the final position, are
        // dropped.
        if (pathIndex >= 25) {
            pathIndex = 24;
        }

        // Fewer smoothing passes while the charge is low.
        int optimizationCycles = 2;
        if (detailLevel < 25) {
            optimizationCycles = 1;
        }
        if (detailLevel < 15) {
            optimizationCycles = 0;
        }

        for (int optCycle = 0; optCycle < optimizationCycles; optCycle++) {
            for (int i = 0; i < pathIndex - 2; i++) {
                boolean bridgeBlocked = false;
                int distAB = tileDistance(tempPath[i][0], tempPath[i][1],
                        tempPath[i + 1][0], tempPath[i + 1][1]);
                int distBC = tileDistance(tempPath[i + 1][0], tempPath[i + 1][1],
                        tempPath[i + 2][0], tempPath[i + 2][1]);
                int distAC = tileDistance(tempPath[i][0], tempPath[i][1],
                        tempPath[i + 2][0], tempPath[i + 2][1]);

                // Only a middle point that makes a detour is tested for removal.
                if (distAB + distBC > distAC) {
                    int checkX = tempPath[i][0];
                    int checkY = tempPath[i][1];
                    short targetX = tempPath[i + 2][0];
                    short targetY = tempPath[i + 2][1];

                    // Walks diagonally from the first point and stops as soon as x or y matches
                    // the third. For example, from (2,2) toward (5,6) it tests (3,3), (4,4) and
                    // (5,5) but not the straight rest up to (5,6).
                    while (!bridgeBlocked && checkX != targetX && checkY != targetY) {
                        int dirX = 0;
                        int dirY = 0;
                        if (checkX < targetX) {
                            dirX = 1;
                        }
                        if (checkX > targetX) {
                            dirX = -1;
                        }
                        if (checkY < targetY) {
                            dirY = 1;
                        }
                        if (checkY > targetY) {
                            dirY = -1;
                        }

                        // Tile codes below 12, or 40 and above, block the shortcut.
                        if ((tileData[checkX + dirX][checkY + dirY][0] & 0x3f) < 12
                                || (tileData[checkX + dirX][checkY + dirY][0] & 0x3f) >= 40) {
                            bridgeBlocked = true;
                        } else {
                            checkX += dirX;
                            checkY += dirY;
                        }
                    }

                    // Drop the middle point when the direct line is walkable.
                    if (!bridgeBlocked) {
                        // Shift the later entries left to remove entry i + 1.
                        for (int j = i + 1; j < pathIndex - 1; j++) {
                            tempPath[j][0] = tempPath[j + 1][0];
                            tempPath[j][1] = tempPath[j + 1][1];
                        }
                        pathIndex = (short) (pathIndex - 1);
                        // Together with the loop's own increment, scanning resumes two entries on,
                        // so the new triple starting at i is not tested again in this pass.
                        i = i + 1;
                    }
                }
            }
        }

        // No more than 19 points are copied per plane; extra points are cut from the end.
        if (pathIndex >= 20) {
            pathIndex = 19;
        }

        pathLengths[plane] = pathIndex;
        for (int i = 0; i < pathIndex; i++) {
            paths[plane][i][0] = tempPath[i][0];
            paths[plane][i][1] = tempPath[i][1];
        }
    }

   /**
    * Tests whether the current mode's goal is met against the target in goalTarget. Mode 1
    * compares a whole percentage of map cells. For example, cleanTileCount 113 on a 15x15 map gives
    * 113*100/225 = 50. Mode 5 is met once survivalTimer drops to 0, and mode 7 only when itemsCollected is
    * exactly 1.
    */
   public static boolean isGoalReached(int value) {
      boolean reached = false;
      if (goalMode == 1 && cleanTileCount * 100 / (mapWidth * mapHeight) >= goalTarget) {
         reached = true;
      }

      if (goalMode == 2 && creaturesKilled >= goalTarget) {
         reached = true;
      }

      if (goalMode == 3 && keepersKilled >= goalTarget) {
         reached = true;
      }

      if (goalMode == 6 && itemsCollected >= goalTarget) {
         reached = true;
      }

      if (goalMode == 4 && cleanBuildings >= goalTarget) {
         reached = true;
      }

      if (goalMode == 5 && survivalTimer <= 0) {
         reached = true;
      }

      if (goalMode == 7 && itemsCollected == 1) {
         reached = true;
      }

      return reached;
   }

   /**
    * Each level colour byte is centred on 50, and 50 leaves a stat unchanged. With creatureScale 60,
    * distanceWeight gains 10, respawnDelay becomes 80% and creatureSpeed 110%. Products are truncated
    * by integer division.
    */
   public static void scaleStats() {
      slimeGrowth += (slimeGrowthScale - 50) * 5;
      if (slimeGrowth < 1) {
         slimeGrowth = 1;
      }

      distanceWeight = (short)(distanceWeight + (creatureScale - 50));
      // Keeps distanceWeight within -100 to 100, and respawnDelay and slimeGrowth at least 1.
      if (distanceWeight > 100) {
         distanceWeight = 100;
      }

      if (distanceWeight < -100) {
         distanceWeight = -100;
      }

      respawnDelay = (short)(respawnDelay * (100 - (creatureScale - 50) * 2) / 100);
      if (respawnDelay < 1) {
         respawnDelay = 1;
      }

      creatureSpeed = (short)(creatureSpeed * (100 + (creatureScale - 50)) / 100);
      keeperActivity = (short)(keeperActivity * (100 + (keeperScale - 50) * 2) / 100);
      keeperSpeed = (short)(keeperSpeed * (100 + (keeperScale - 50)) / 100);
      burstDuration = (short)(burstDuration * (100 + (keeperScale - 50)) / 100);
      targetDuration = (short)(targetDuration * (100 + (keeperScale - 50)) / 100);
      actionDuration = (short)(actionDuration * (100 - (keeperScale - 50)) / 100);
      pumpDrain = (short)(pumpDrain * (100 - (tapScale - 50) * 2) / 100);
      tapRefill = (short)(tapRefill * (100 + (tapScale - 50) * 2) / 100);
   }

   /**
    * Resets per-level counters, then configures the map in one of three ways: generated for endless
    * mode, the fixed tutorial layout, or loadLevel. It then fills and decorates the tile grid,
    * places base, player and units, and finally converts the raw tuning values.
    */
   public static void startLevel(int level) {
      goalStage = 1;
      buildingCount = 0;
      cleanTileCount = 0;
      keepersKilled = 0;
      creaturesKilled = 0;
      itemsCollected = 0;
      chaseX = -1;
      chaseY = -1;
      buildingCount = 0;
      cleanBuildings = 0;
      if (endlessMode) {
         mapWidth = 15;
         mapHeight = 15;
         wallWeight = (byte)(GameMidlet.randomBelow(30) + 5);
         buildingWeight = (byte)(GameMidlet.randomBelow(20) + 5);
         openCellWeight = (byte)(GameMidlet.randomBelow(10) + 5);
         preferredDistance = 4;
         actionCost = 25;
         burstWeight = 10;
         targetWeight = 15;
         spawnWeight = 15;
         armorPercent = 10;
         keeperActivity = 50;
         moodThreshold = 50;
         keeperSpeed = 20;
         tapStartWater = 100;
         tapMinWater = 1;
         tapMaxWater = 125;
         pumpDrain = 70;
         tapRefill = 60;
         maxTaps = 12;
         startCreatures = 2;
         maxCreatures = 10;
         firstKeeperSlot = 15;
         respawnDelay = 75;
         if (detailLevel < 20) {
            maxCreatures = 5;
            firstKeeperSlot = 7;
            respawnDelay = 50;
         }

         growthRate = 50;
         densityWeight = 70;
         targetRandomness = 60;
         distanceWeight = 60;
         creatureSpeed = 30;
         creatureHealth = 40;
         slimeGrowth = 20;
         actionDuration = 25;
         burstDuration = 20;
         targetDuration = 5;
         introScene = 0;
         secondGoalScene = 0;
         endScene = 0;
      } else if (tutorialMode) {
         loadLevel((byte)level);
         maxTaps = 1;
         mapWidth = 10;
         mapHeight = 15;
         pumpDrain = 25;
         tapRefill = 50;
         blotSize = 0;
         blotCount = 0;
         tapStartWater = 75;
         tapMinWater = 75;
         tapMaxWater = 50;
         wallWeight = 0;
         buildingWeight = 0;
         openCellWeight = 100;
         startSector = 8;
         baseSector = 8;
         slimeGrowth = 0;
         introScene = 81;
         timer = 30000;
         timeLimit = 30000;
         tutorialFlag = true;
      } else {
         loadLevel((byte)level);
         if (level == 1 && tutorialFlag) {
            introScene = 105;
         }

         tutorialFlag = false;
      }

      creatureCount = 0;
      keeperCount = 0;
      keepersSpawned = 0;
      tileData = new byte[mapWidth][mapHeight][3];
      densityMap = new byte[mapWidth * 4][mapHeight * 4];
      overlayMap = new byte[mapWidth][mapHeight];
      sortedCount = 0;
      obstacleCount = 0;

      // fill the map with random floor tiles; 28/29 and 35/36 are two-tile pieces
      for(int y = 0; y < mapHeight; ++y) {
         for(int x = 0; x < mapWidth; ++x) {
            overlayMap[x][y] = 64;
            // 13 tile types starting at 27. If randomBelow(n) yields 0 to n-1, these are 27 to 39,
            // the range the later placement loops accept as floor. Types 29 and 36 are folded into
            // 28 and 35 so they only ever appear as the right half of a pair.
            int tileType = GameMidlet.randomBelow(13) + 27;
            if (tileType == 29) {
               tileType = 28;
            }

            if (tileType == 36) {
               tileType = 35;
            }

            tileData[x][y][0] = (byte)tileType;
            // A 28 or 35 in the last column stays unpaired, because its right half would fall off
            // the map.
            if (tileType == 28 && x < mapWidth - 1) {
               // Advances x so the pair's right half is not overwritten on the next pass.
               ++x;
               tileData[x][y][0] = 29;
            }

            if (tileType == 35 && x < mapWidth - 1) {
               ++x;
               tileData[x][y][0] = 36;
            }
         }
      }

      for(int keeper = 0; keeper < 6; ++keeper) {
         setKeeperArea(keeper, 1, 1, mapWidth - 2, mapHeight - 2);
      }

      if (endlessMode) {
         timeLimit = 1800;
      } else if (tutorialMode) {
         addLayoutArea(0, 1, 0, 1, 2);
         addLayoutArea(1, 2, 1, 2, 2);
      } else {
         buildStage(level);
         grantEarlierUpgrades(level);
      }

      carveRooms((short)(mapWidth / 5), (short)(mapHeight / 5), roomFillChance, startSector % 4, startSector / 4);
      if (endlessMode) {
         spawnWave();
         startKeeperMask = 0;
         secondGoalKeeperMask = 0;
      }

      if (!endlessMode) {
         // baseSector selects a 5-cell sector in a grid 4 sectors wide. For example, level 5
         // gives baseX 6 and baseY 6. The clamps keep the 2x2 base at least 2 cells from the
         // top-left edge and within mapWidth-4 / mapHeight-4.
         int baseX = baseSector % 4 * 5 + 1;
         int baseY = baseSector / 4 * 5 + 1;
         if (baseX < 2) {
            ++baseX;
         }

         if (baseY < 2) {
            ++baseY;
         }

         if (baseX > mapWidth - 4) {
            --baseX;
         }

         if (baseY > mapHeight - 4) {
            --baseY;
         }

         // look for a free 2x2 floor area for the base
         while(tileData[baseX][baseY][0] < 27 || tileData[baseX][baseY][0] >= 40 || (tileData[baseX][baseY][1] & 64) == 64 || tileData[baseX + 1][baseY][0] < 27 || tileData[baseX + 1][baseY][0] >= 40 || (tileData[baseX + 1][baseY][1] & 64) == 64 || tileData[baseX][baseY + 1][0] < 27 || tileData[baseX][baseY + 1][0] >= 40 || (tileData[baseX][baseY + 1][1] & 64) == 64 || tileData[baseX + 1][baseY + 1][0] < 27 || tileData[baseX + 1][baseY + 1][0] >= 40 || (tileData[baseX + 1][baseY + 1][1] & 64) == 64) {
            baseX = GameMidlet.randomBelow(5) + baseSector % 4 * 5;
            baseY = GameMidlet.randomBelow(5) + baseSector / 4 * 5;
         }

         // The search still runs in the tutorial. With baseSector 8 on the 10x15 map it settles
         // near the same spot that is then fixed here.
         if (tutorialMode) {
            baseX = 2;
            baseY = 11;
         }

         tileData[baseX][baseY][1] = (byte)(tileData[baseX][baseY][1] | 64);
         tileData[baseX + 1][baseY][1] = (byte)(tileData[baseX + 1][baseY][1] | 64);
         tileData[baseX][baseY + 1][1] = (byte)(tileData[baseX][baseY + 1][1] | 64);
         tileData[baseX + 1][baseY + 1][1] = (byte)(tileData[baseX + 1][baseY + 1][1] | 64);
         int entry = allocEntry(110, baseX * tileWidth, baseY * tileHeight, true);
         if (entry >= 0) {
            // Item slots are passed offset by 100, keeping them apart from the unit indices
            // spawnWave inserts directly.
            insertSorted((short)(entry + 100));
         }

         if (!tutorialMode) {
            timeLimit = (short)(timeLimitUnits * 50);
         }

         baseTileX = (short)baseX;
         baseTileY = (short)baseY;
      }

      int startX = startSector % 4 * 5 + GameMidlet.randomBelow(5);
      int startY = startSector / 4 * 5 + GameMidlet.randomBelow(5);

      // The player start must be floor, unoccupied, and between 2 and mapWidth-4 / mapHeight-4 in
      // each axis.
      while(tileData[startX][startY][0] < 27 || tileData[startX][startY][0] >= 40 || (tileData[startX][startY][1] & 64) == 64 || startX < 2 || startY < 2 || startX > mapWidth - 4 || startY > mapHeight - 4) {
         startX = startSector % 4 * 5 + GameMidlet.randomBelow(5);
         startY = startSector / 4 * 5 + GameMidlet.randomBelow(5);
      }

      tileData[startX][startY][1] = (byte)(tileData[startX][startY][1] | 64);
      playerX = (short)(startX * tileWidth);
      playerY = (short)(startY * tileHeight);
      int unitX;
      int unitY;
      if (!tutorialMode) {
         // The first unit goes in the 3x3 block around the player. The player's own cell already
         // carries bit 64, so it is rejected.
         unitX = playerX / tileWidth - 1 + GameMidlet.randomBelow(3);
         unitY = playerY / tileHeight - 1 + GameMidlet.randomBelow(3);

         while(tileData[unitX][unitY][0] < 27 || tileData[unitX][unitY][0] >= 40 || (tileData[unitX][unitY][1] & 64) == 64) {
            unitX = playerX / tileWidth - 1 + GameMidlet.randomBelow(3);
            unitY = playerY / tileHeight - 1 + GameMidlet.randomBelow(3);
         }
      } else {
         unitX = 5;
         unitY = 9;
      }

      spawnTap(unitX, unitY);
      tileData[unitX][unitY][1] = (byte)(tileData[unitX][unitY][1] | 64);
      if (!tutorialMode) {
         // One block per 100 cells, plus one; a 15x15 map gets 3.
         placeBlocks(mapWidth * mapHeight / 100 + 1);
      }

      if (!endlessMode) {
         if (firstGoalMode == 6) {
            placeItems(firstGoalTarget, true);
         }

         if (secondGoalMode == 6) {
            placeItems(secondGoalTarget, false);
         }

         if (firstGoalMode == 5) {
            survivalTimer = (short)(firstGoalTarget * 50);
         }
      }

      keeperCount = 0;
      byte exitBits = (byte)(startKeeperMask | secondGoalKeeperMask);

      // count the set bits
      for(int bit = 64; bit >= 1; bit /= 2) {
         if ((exitBits & bit) == bit) {
            ++keeperCount;
         }
      }

      // These conversions run once, after every branch has set its raw values. For example
      // densityWeight 70 becomes (70-50)*2 = 40, so a raw 0 to 100 maps to -100 to 100.
      creatureSpeed = (short)(creatureSpeed * 5);
      keeperSpeed = (short)(keeperSpeed * 5);
      slimeGrowth = (short)(slimeGrowth * 3);
      parScore = (short)(parScore * 350);
      densityWeight = (short)((densityWeight - 50) * 2);
      targetRandomness = (short)((targetRandomness - 50) * 2);
      distanceWeight = (short)((distanceWeight - 50) * 2);
      timer = timeLimit;
   }

   public static void spawnWave() {
      int waveType = 0;
      boolean retry = true;

      // Rerolls until the wave type differs from the previous one (lastWaveType) and passes the level
      // gates. Type 4 needs more bases as waveNumber rises (1, then 2 from level 8, 3 from
      // 16, 4 from 24) and is never chosen above level 31. Type 2 is barred below level 3.
      while(retry) {
         waveType = GameMidlet.randomBelow(5);
         retry = false;
         if (waveType == lastWaveType) {
            retry = true;
         }

         if (waveType == 4 && buildingCount < 1) {
            retry = true;
         }

         if (waveType == 4 && buildingCount < 2 && waveNumber > 7 && waveNumber < 16) {
            retry = true;
         }

         if (waveType == 4 && buildingCount < 3 && waveNumber > 15 && waveNumber < 24) {
            retry = true;
         }

         if (waveType == 4 && buildingCount < 4 && waveNumber > 23 && waveNumber < 32) {
            retry = true;
         }

         if (waveType == 4 && waveNumber > 31) {
            retry = true;
         }

         if (waveType == 2 && waveNumber < 3) {
            retry = true;
         }
      }

      // Every fifth call forces type 2 regardless of the roll; a type 2 wave also resets this
      // counter.
      if (wavesSinceKeeperWave < 4) {
         ++wavesSinceKeeperWave;
      } else {
         wavesSinceKeeperWave = 0;
         waveType = 2;
      }

      // Each wave type sets the goal mode and target checked by isGoalReached and adds time. For
      // example, type 0 at level 4 targets 5+2 = 7 and adds 300+140 = 440.
      if (waveType == 0) {
         goalMode = 2;
         goalTarget = (byte)(5 + waveNumber / 2);
         timer += 300 + goalTarget * 20;
      }

      if (waveType == 1) {
         goalMode = 1;
         // At level 9 the target is 40+15 = 55. It is capped at 75, and targets of 70 or more get
         // (target-65)*20 extra time; 75 adds 200.
         goalTarget = (byte)Math.min(40 + waveNumber / 3 * 5, 75);
         if (goalTarget > 75) {
            goalTarget = 75;
         }

         timer += 300 + goalTarget * 10;
         if (goalTarget >= 70) {
            timer += (goalTarget - 65) * 20;
         }
      }

      if (waveType == 2) {
         goalMode = 3;
         goalTarget = (byte)(1 + waveNumber / 3);
         if (goalTarget > 6) {
            goalTarget = 6;
         }

         keeperCount = goalTarget;

         for(int unit = 0; unit < keeperCount; ++unit) {
            int x = GameMidlet.randomBelow(mapWidth);
            int y = GameMidlet.randomBelow(mapHeight);

            // Only the low six bits of layer 0 hold the tile type; isInKeeperArea decides per unit
            // whether the cell is allowed.
            while((tileData[x][y][0] & 63) < 27 || (tileData[x][y][0] & 63) > 39 || !isInKeeperArea(unit, x, y)) {
               x = GameMidlet.randomBelow(mapWidth);
               y = GameMidlet.randomBelow(mapHeight);
            }

            spawnKeeper(x, y, unit + firstKeeperSlot);
            insertSorted((short)(unit + firstKeeperSlot + 0));
            chooseKeeperTarget(unit + firstKeeperSlot);
            ++keepersSpawned;
         }

         setKeepersActive(63);
         timer += 300 + goalTarget * 150;
         wavesSinceKeeperWave = 0;
      }

      if (waveType == 3) {
         goalMode = 6;
         goalTarget = (byte)(2 + waveNumber / 3);
         placeItems(goalTarget, true);
         timer += 300 + goalTarget * 70;
      }

      if (waveType == 4) {
         goalMode = 4;
         goalTarget = (byte)(1 + waveNumber / 8);
         timer += 50 + goalTarget * 200;
      }

      addRandomBlots(6 + waveNumber, 4 + waveNumber / 2, playerX, playerY, 6);
      // waveNumber is still the old value here, so the first wave (level 0) keeps the
      // defaults and skips the wall flags.
      if (waveNumber != 0) {
         armorPercent = (short)(10 + waveNumber * 2);
         keeperActivity = (short)(50 + waveNumber * 5);
         targetDuration = (short)(5 + waveNumber / 2);
         markWallFlags(false);
      }

      // The clamp runs after all the time bonuses, so no wave pushes the timer past timeLimit.
      if (timer > timeLimit) {
         timer = timeLimit;
      }

      // Incremented before the message, so the first wave is announced as 1.
      ++waveNumber;
      lastWaveType = (short)waveType;
      addMessage(new StringBuffer().append(GameMidlet.getString(117)).append(" ").append(waveNumber).append(":").toString());
      // One message id per mode, from 99 for mode 1 upward.
      addMessage(GameMidlet.getString(99 + goalMode - 1));
      goalCheckDelay = 10;
      clearTileFlags();
      seedSlime();
   }

   public static void grantEarlierUpgrades(int level) {
      // Level is 1-based, so level 1 counts nothing. Each earlier level bumps the counter indexed
      // by column 55 of its table row.
      --level;

      for(int index = 0; index < level; ++index) {
         ++upgradeLevels[levelTable[index][55]];
      }

   }

   public static void adjustDifficulty(int value, int total) {
      // Value equal to total gives delta 0. With total 4000 the range is 70, and value 6000 gives
      // 105-70 = +35.
      int range = 60 + total / 400;
      int delta = value * range / total - range;
      if (delta < -75) {
         delta = -75;
      }

      if (delta > 75) {
         delta = 75;
      }

      // Steps are halved outside 200 to 800 and quartered outside 100 to 900, so currentDifficulty slows as it
      // nears its 0 to 1000 limits.
      if (currentDifficulty < 100 || currentDifficulty > 900) {
         delta /= 2;
      }

      if (currentDifficulty < 200 || currentDifficulty > 800) {
         delta /= 2;
      }

      currentDifficulty += delta;
      if (currentDifficulty < 0) {
         currentDifficulty = 0;
      }

      if (currentDifficulty > 1000) {
         currentDifficulty = 1000;
      }

   }

   /**
    * Uses the first row whose column 4 is 0 and returns its index, or -1 when all 100 rows are in
    * use. Columns are x, y, type, health (only for types 120 to 128, else 0) and state (2 primary,
    * 1 otherwise).
    */
   public static int allocEntry(int type, int x, int y, boolean primary) {
      int slot = -1;
      int freeCount = 0;

      for(int index = 0; index < 100; ++index) {
         if (itemTable[index][4] == 0) {
            ++freeCount;
         }
      }

      for(int index = 0; index < 100; ++index) {
         if (itemTable[index][4] == 0) {
            slot = index;
            index = 100;
         }
      }

      if (slot >= 0) {
         // Starts from the tile centre, subtracts half the sprite size to centre it, and adds
         // jitter scaled by scaleNumerator/scaleDivisor. Type 110 sits exactly on the tile corner.
         int offsetX = tileWidth / 2;
         int offsetY = tileHeight / 2;
         itemTable[slot][3] = 0;
         if (type == 100) {
            int centeredX = offsetX - GameMidlet.spriteData[384] / 2;
            offsetY = offsetY - GameMidlet.spriteData[385] / 2 + (4 - GameMidlet.randomBelow(9)) * scaleNumerator / scaleDivisor;
            offsetX = centeredX + (5 - GameMidlet.randomBelow(11)) * scaleNumerator / scaleDivisor;
         }

         if (type == 150) {
            offsetX -= GameMidlet.spriteData[414] / 2;
            offsetY = offsetY - GameMidlet.spriteData[415] / 2 + (4 - GameMidlet.randomBelow(9)) * scaleNumerator / scaleDivisor;
         }

         if (type == 151) {
            offsetX -= GameMidlet.spriteData[404] / 2;
            offsetY = offsetY - GameMidlet.spriteData[405] / 2 + (4 - GameMidlet.randomBelow(9)) * scaleNumerator / scaleDivisor;
         }

         if (type >= 160 && type <= 162) {
            offsetX -= GameMidlet.spriteData[434] / 2;
            offsetY = offsetY - GameMidlet.spriteData[435] / 2 + (4 - GameMidlet.randomBelow(9)) * scaleNumerator / scaleDivisor;
         }

         if (type == 91) {
            offsetX -= GameMidlet.spriteData[394] / 2;
            offsetY += GameMidlet.spriteData[395] / 2;
         }

         if (type == 170) {
            offsetX -= GameMidlet.spriteData[444] / 2;
            offsetY -= GameMidlet.spriteData[445] / 2;
         }

         if (type == 171) {
            int centeredX = offsetX - GameMidlet.spriteData[454] / 2;
            offsetY = offsetY - GameMidlet.spriteData[455] / 2 + (3 - GameMidlet.randomBelow(7)) * scaleNumerator / scaleDivisor;
            offsetX = centeredX + (4 - GameMidlet.randomBelow(9)) * scaleNumerator / scaleDivisor;
         }

         if (type == 110) {
            offsetX = 0;
            offsetY = 0;
         }

         if (type >= 120 && type < 129) {
            offsetX = -GameMidlet.spriteData[484] / 2;
            offsetY = -GameMidlet.spriteData[485] / 2;
            itemTable[slot][3] = powerUpLifetime;
         }

         itemTable[slot][0] = (short)(x + offsetX);
         itemTable[slot][1] = (short)(y + offsetY);
         itemTable[slot][2] = (short)type;
         if (primary) {
            itemTable[slot][4] = 2;
         } else {
            itemTable[slot][4] = 1;
         }

         ++itemCount;
         if (itemCount > 99) {
            itemCount = 99;
         }
      }

      return slot;
   }

   public static void placeItems(byte count, boolean primary) {
      for(int placed = 0; placed < count; ++placed) {
         int x = GameMidlet.randomBelow(mapWidth - 2) + 1;
         int y = GameMidlet.randomBelow(mapHeight - 2) + 1;

         // Accepts interior cells with tile type 12 to 39 that are not yet taken.
         while((tileData[x][y][1] & 64) == 64 || (tileData[x][y][0] & 63) < 12 || (tileData[x][y][0] & 63) > 39) {
            x = GameMidlet.randomBelow(mapWidth - 2) + 1;
            y = GameMidlet.randomBelow(mapHeight - 2) + 1;
         }

         int entry = allocEntry(100, x * tileWidth, y * tileHeight, primary);
         if (entry >= 0) {
            // The cell is marked taken only when a slot was actually allocated.
            tileData[x][y][1] = (byte)(tileData[x][y][1] | 64);
            insertSorted((short)(entry + 100));
         }
      }

   }

   /**
    * Column 1 is recomputed from 50 on every call, so boosts never accumulate between calls. The
    * chance of an index is column 0 times column 1 over the total.
    */
   public static int pickPowerUpKind() {
      int picked = 0;

      for(int index = 0; index < 9; ++index) {
         powerUpWeights[index][1] = 50;
      }

      if (lives < 3) {
         powerUpWeights[3][1] += (3 - lives) * 50;
      }

      if (threat > 1000) {
         if (immunityTimer < 50) {
            powerUpWeights[7][1] += (threat - 1000) / 50;
         }

         powerUpWeights[8][1] += (threat - 1000) / 25;
      }

      if (danger > 500) {
         if (immunityTimer < 50) {
            powerUpWeights[7][1] += (danger - 500) / 5;
         }

         powerUpWeights[8][1] += (danger - 500) / 10;
      }

      if (timer < 300 && speedBoostTimer < 50) {
         powerUpWeights[4][1] += 300 - timer;
      }

      if (wideJetTimer < 100) {
         powerUpWeights[5][1] += 150 - wideJetTimer + GameMidlet.randomBelow(100);
      }

      if (strongJetTimer < 100) {
         powerUpWeights[6][1] += 150 - strongJetTimer + GameMidlet.randomBelow(100);
      }

      if (speedBoostTimer < 50) {
         powerUpWeights[4][1] += 50 + GameMidlet.randomBelow(50);
      }

      int totalWeight = 0;

      for(int index = 0; index < 9; ++index) {
         totalWeight += powerUpWeights[index][0] * powerUpWeights[index][1];
      }

      int roll = GameMidlet.randomBelow(totalWeight);
      int lowerBound = 0;

      for(int index = 0; index < 9; ++index) {
         if (roll >= lowerBound && roll < lowerBound + powerUpWeights[index][0] * powerUpWeights[index][1]) {
            picked = index;
         }

         lowerBound += powerUpWeights[index][0] * powerUpWeights[index][1];
      }

      return picked;
   }

   public static void applyBonus(int tier) {
      if (tier == 0) {
         rawPoints += 5000;
      }

      if (tier == 1) {
         rawPoints += 10000;
      }

      if (tier == 2) {
         rawPoints += 20000;
      }

   }

   public static void triggerHeal() {
      healTimer += 25;
   }

   public static void triggerSpeed() {
      speedBoostTimer += 300;
   }

   public static void triggerWideJet() {
      wideJetTimer += 300;
   }

   public static void triggerStrongJet() {
      strongJetTimer += 300;
   }

   public static void triggerImmunity() {
      immunityTimer = 300;
   }

   public static void triggerMegaBlast() {
      megaBlastTimer = 18;
   }

   public static short findOpenSide(int start) {
      short side = 0;

      // Checks the three rows in circular order from start; start 2 checks 2, 0, 1. Returns the
      // 1-based row of the first one present with bit 2 clear, or 0 if none qualifies.
      for(int index = start; index < start + 3; ++index) {
         if (toolSlots[index % 3][0] != 0 && (toolSlots[index % 3][3] & 2) == 0) {
            side = (short)(index % 3 + 1);
            index = start + 3;
         }
      }

      return side;
   }

   public static void validateDropPoint() {
      // The effect position is reset to -1,-1 when it lies outside the map or on a tile whose type
      // is not 27 to 39.
      if (dropX / tileWidth >= 0 && dropX / tileWidth < mapWidth && dropY / tileHeight >= 0 && dropY / tileHeight < mapHeight) {
         if ((tileData[dropX / tileWidth][dropY / tileHeight][0] & 63) < 27 || (tileData[dropX / tileWidth][dropY / tileHeight][0] & 63) > 39) {
            dropX = -1;
            dropY = -1;
         }
      } else {
         dropX = -1;
         dropY = -1;
      }

   }

    /**
     * Reads scaleNumerator, scaleDivisor and detailLevel, so those must be set before this runs.
     */
    public static void initGameState() {
        digits = new byte[10];
        powerUpWeights = new short[9][2];
        toolSlots = new short[3][5];
        upgradeLevels = new byte[9];
        rooms = new byte[10][4];
        hintX = new short[10];
        hintY = new short[10];
        floatingTexts = new String[5];
        floatingTextData = new short[5][5];
        plainStyle = new int[7];
        plainStyle[0] = 1;
        plainStyle[4] = 0;
        plainStyle[3] = 2;
        plainStyle[5] = 0;
        plainStyle[6] = 0;
        bodyStyle = new int[7];
        bodyStyle[0] = 1;
        bodyStyle[4] = 0;
        bodyStyle[3] = 2;
        bodyStyle[5] = 16777215;
        bodyStyle[6] = 0;
        titleStyle = new int[7];
        titleStyle[0] = 1;
        titleStyle[4] = 3;
        titleStyle[3] = 2;
        titleStyle[5] = 16776960;
        titleStyle[6] = 16711680;
        spacerStyle = new int[3];
        spacerStyle[0] = 1;
        powerUpWeights[0][0] = 12;
        powerUpWeights[1][0] = 15;
        powerUpWeights[2][0] = 12;
        powerUpWeights[3][0] = 10;
        powerUpWeights[4][0] = 10;
        powerUpWeights[5][0] = 10;
        powerUpWeights[6][0] = 10;
        powerUpWeights[7][0] = 10;
        powerUpWeights[8][0] = 10;
        // Multiplying before dividing keeps precision. With a 3/2 scale, 30*3/2 = 45, while 3/2
        // first would give 30.
        messagePanelHeight = (short) (30 * scaleNumerator / scaleDivisor);
        maxSpeedY = 300;
        maxSpeedX = 300;
        killCount = 0;
        lossCount = 0;
        builtCount = 0;
        destroyedCount = 0;
        bonusScore = 0;
        bonusCombo = 0;
        waveTimer = 0;
        danger = 0;
        threatScale = 200;
        respawnFailures = 0;
        eventTimer = 0;
        baseBlinkTimer = 0;
        hoseConnected = false;
        hoseRetracting = false;
        fadingIn = false;
        levelLost = false;
        bonusActive = false;
        onBase = false;
        hoseRetractStep = 0;
        portraitSprite = -1;
        lastCleanBuildings = -1;
        levelTextId = -1;
        lives = 3;
        playerHealth = 1000;
        tapCount = 0;
        dropInterval = 600;
        powerUpLifetime = 200;
        waveBonus = 2000;
        waveNumber = 0;
        cameraY = 0;
        itemCount = 0;
        threat = 0;
        danger = 0;
        presetRoomCount = 0;
        timeBonusRate = 5;
        selectedSlot = 0;
        dropCountdown = 0;
        toolSlots[0][3] = 2;
        toolSlots[1][3] = 2;
        toolSlots[2][3] = 2;
        // Upgrade ids run 1 to 8; index 0 is not reset.
        for (int i = 1; i <= 8; i++) {
            upgradeLevels[i] = 0;
        }
        // Ids 1, 6 and 8 start owned; they are also the first three entries of upgradeOrder.
        upgradeLevels[1] = 1;
        upgradeLevels[6] = 1;
        upgradeLevels[8] = 1;
        // Rows between spread passes, capped at 22. detailLevel 100 from configurePerformance gives 10,
        // and a zero detailLevel throws ArithmeticException.
        spreadRowStep = (byte) (1000 / detailLevel);
        if (spreadRowStep > 22) {
            spreadRowStep = 22;
        }
    }

    // 更新飘字：先左右摆动，再向上飘走
    public static void updateMessages() {
        // Per slot: [0] x, [1] y, [2] age with 0 meaning free, [3] ticks of extra rise left, [4]
        // set to 1 on push.
        for (int i = 0; i < 5; i++) {
            if (floatingTextData[i][2] > 0) {
                // Age advances before the checks, and a slot is freed in the tick its age reaches
                // 46.
                floatingTextData[i][2]++;
                if (floatingTextData[i][2] < 20) {
                    // The swing around the screen centre shrinks to 0 at age 20. The sine index
                    // steps by 4 through 64 entries from an offset of 48; for example, age 10
                    // reads entry 24 with weight 10.
                    int swing = offsetTable[(floatingTextData[i][2] * 4 + 48) % 64][0] * (20 - floatingTextData[i][2]) * scaleNumerator / (scaleDivisor * 500);
                    floatingTextData[i][0] = (short) (screenWidth / 2 + swing);
                }
                if (floatingTextData[i][2] > 30) {
                    // From age 31 the text rises faster each tick by 2, 3 and so on scaled pixels;
                    // age 35 moves 6.
                    floatingTextData[i][1] -= (floatingTextData[i][2] - 29) * scaleNumerator / scaleDivisor;
                }
                if (floatingTextData[i][2] > 45) {
                    floatingTextData[i][2] = 0;
                }
                // Extra rise granted by pushFloatingText, so older texts move away from the new
                // one.
                if (floatingTextData[i][3] > 0) {
                    floatingTextData[i][3]--;
                    int rise = GameMidlet.fontHeight(2) / 4;
                    floatingTextData[i][1] -= rise;
                }
            }
        }
    }

    // 新飘字插入队首，旧的依次后移
    public static void addMessage(String s) {
        // Runs from the back so each slot is copied before it is overwritten; the old slot 4 is
        // dropped.
        for (int i = 3; i >= 0; i--) {
            for (int j = 0; j < 5; j++) {
                floatingTextData[i + 1][j] = floatingTextData[i][j];
            }
            floatingTexts[i + 1] = floatingTexts[i];
            // Every shifted slot, in use or free, gets 4 more ticks of extra rise.
            floatingTextData[i + 1][3] += 4;
        }
        floatingTexts[0] = s;
        // x is replaced by a position around the centre on the next update, while age is below 20.
        floatingTextData[0][0] = 0;
        floatingTextData[0][1] = (short) (screenHeight / 2);
        floatingTextData[0][2] = 1;
        floatingTextData[0][3] = 0;
        floatingTextData[0][4] = 1;
    }

    /**
     * performanceLevel is fixed at 100 here, so every threshold below takes its high branch. That
     * means no reductions, smooth scrolling on, 15 particles and overlayStep 4.
     */
    public static void configurePerformance() {
        performanceLevel = 100;
        detailLevel = 100;
        if (performanceLevel < 35) {
            reduceParticles = true;
        } else {
            reduceParticles = false;
        }
        if (performanceLevel < 10) {
            minimalGraphics = true;
        } else {
            minimalGraphics = false;
        }
        if (performanceLevel < 75) {
            reduceAnimations = true;
        } else {
            reduceAnimations = false;
        }
        if (performanceLevel < 40) {
            reduceExplosions = true;
        } else {
            reduceExplosions = false;
        }
        if (performanceLevel < 50) {
            smoothScrolling = false;
        } else {
            smoothScrolling = true;
        }
        effectDensity = performanceLevel;
        hosePointLimit = 15;
        // The thresholds descend, so the lowest one passed wins; a level of 50 would give 7.
        if (performanceLevel < 80) {
            hosePointLimit = 10;
        }
        if (performanceLevel < 60) {
            hosePointLimit = 7;
        }
        if (performanceLevel < 40) {
            hosePointLimit = 5;
        }
        if (performanceLevel < 20) {
            hosePointLimit = 1;
        }
        overlayStep = 4;
        if (performanceLevel < 45) {
            overlayStep *= 2;
        }
    }

    // 执行任务脚本的下一步：设置提示位置并生成对话框
    public static void nextScriptStep() {
        int textId = 0;
        // Each mission row holds pairs: the even index is a text code and the odd index is a hint
        // target. missionNumber is 1-based. The raw value 2500 ends the script, and scriptStep is
        // not advanced here, so later calls keep landing on the terminator.
        if (missionScripts[missionNumber - 1][scriptStep * 2] == 2500) {
            // This guard stops goalStage 3 from restarting its 16-tick victory delay on every call
            // after the end is reached.
            if (!screenClosing) {
                if (goalStage == 3) {
                    screenClosing = true;
                    transitionTimer = 16;
                } else {
                    sceneEnding = true;
                }
                // A hint position is the camera origin that centres the target: target x plus half
                // its sprite width minus half the screen. The vertical part uses playAreaHeight, not
                // screenHeight.
                hintX[0] = (short) (playerX + GameMidlet.spriteData[154] / 2 - screenWidth / 2);
                hintY[0] = (short) (playerY + GameMidlet.spriteData[155] / 2 - playAreaHeight / 2);
                hintCount = 1;
                // Restores the value saved into savedTimer by startMissionScript.
                timer = savedTimer;
            }
        } else {
            // hintCount starts at 1, so single-target cases need not set it. Only the multi-target
            // cases below can leave it at 0.
            hintIndex = 0;
            hintCount = 1;
            hintStepPeriod = 5;
            hintX[0] = 0;
            hintY[0] = 0;
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 1) {
                hintX[0] = (short) (playerX + GameMidlet.spriteData[154] / 2 - screenWidth / 2);
                hintY[0] = (short) (playerY + GameMidlet.spriteData[155] / 2 - playAreaHeight / 2);
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 2 || missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 66) {
                for (int j = 0; j < 100; j++) {
                    // There is no break, so if several objects match, the last one in the table
                    // wins.
                    if (itemTable[j][2] == 50) {
                        hintX[0] = (short) (itemTable[j][0] + GameMidlet.spriteData[464] / 2 - screenWidth / 2);
                        hintY[0] = (short) (itemTable[j][1] + GameMidlet.spriteData[465] / 2 - playAreaHeight / 2);
                    }
                }
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 3) {
                // Writes keeperCount entries into hintX and hintY, which hold 10, so keeperCount must
                // not exceed 10.
                for (int j = 0; j < keeperCount; j++) {
                    hintX[j] = (short) (units[j + firstKeeperSlot][0] + GameMidlet.spriteData[224] / 2 - screenWidth / 2);
                    hintY[j] = (short) (units[j + firstKeeperSlot][1] + GameMidlet.spriteData[225] / 2 - playAreaHeight / 2);
                }
                hintCount = (short) keeperCount;
            }
            // Targets 4 to 9 pick one squad member; target 4 is the unit at firstKeeperSlot.
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] >= 4 && missionScripts[missionNumber - 1][scriptStep * 2 + 1] <= 9) {
                hintX[0] = (short) (units[missionScripts[missionNumber - 1][scriptStep * 2 + 1] - 4 + firstKeeperSlot][0] + GameMidlet.spriteData[224] / 2 - screenWidth / 2);
                hintY[0] = (short) (units[missionScripts[missionNumber - 1][scriptStep * 2 + 1] - 4 + firstKeeperSlot][1] + GameMidlet.spriteData[225] / 2 - playAreaHeight / 2);
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 10) {
                for (int j = 0; j < 100; j++) {
                    if (itemTable[j][2] == 110) {
                        hintX[0] = (short) (itemTable[j][0] + GameMidlet.spriteData[74] / 2 - screenWidth / 2);
                        hintY[0] = (short) (itemTable[j][1] + GameMidlet.spriteData[75] / 2 - playAreaHeight / 2);
                    }
                }
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 11) {
                int room = GameMidlet.randomBelow(buildingCount);
                // Integer midpoint of the room's tile bounds, scaled to pixels. For example,
                // columns 3 and 8 give tile 5, and the tileWidth/2 below centres on that tile.
                int x = (rooms[room][0] + rooms[room][2]) / 2 * tileWidth;
                int y = (rooms[room][1] + rooms[room][3]) / 2 * tileHeight;
                hintX[0] = (short) (x + tileWidth / 2 - screenWidth / 2);
                hintY[0] = (short) (y + tileHeight / 2 - playAreaHeight / 2);
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 12) {
                short count = buildingCount;
                if (count > 10) {
                    count = 10;
                }
                for (int j = 0; j < count; j++) {
                    int x = (rooms[j][0] + rooms[j][2]) / 2 * tileWidth;
                    int y = (rooms[j][1] + rooms[j][3]) / 2 * tileHeight;
                    hintX[j] = (short) (x + tileWidth / 2 - screenWidth / 2);
                    hintY[j] = (short) (y + tileHeight / 2 - playAreaHeight / 2);
                }
                hintCount = buildingCount;
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 13) {
                short count = maxCreatures;
                if (count > 10) {
                    count = 10;
                }
                int found = 0;
                // Only the first 10 units are scanned, so the hint arrays cannot overrun.
                for (int j = 0; j < count; j++) {
                    if (units[j][2] == 1 && units[j][15] >= 1 && units[j][15] <= 3) {
                        hintX[found] = (short) (units[j][0] + GameMidlet.spriteData[324] / 2 - screenWidth / 2);
                        hintY[found] = (short) (units[j][1] + GameMidlet.spriteData[325] / 2 - playAreaHeight / 2);
                        found++;
                        // 只取第一个
                        j = count;
                    }
                }
                hintCount = (short) found;
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 14) {
                short count = maxCreatures;
                if (count > 10) {
                    count = 10;
                }
                int found = 0;
                for (int j = 0; j < count; j++) {
                    if (units[j][2] == 1 && units[j][15] >= 1 && units[j][15] <= 3) {
                        hintX[found] = (short) (units[j][0] + GameMidlet.spriteData[324] / 2 - screenWidth / 2);
                        hintY[found] = (short) (units[j][1] + GameMidlet.spriteData[325] / 2 - playAreaHeight / 2);
                        found++;
                    }
                }
                hintCount = (short) found;
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 15) {
                for (int j = 0; j < 100; j++) {
                    if (itemTable[j][2] == 90 || itemTable[j][2] == 91) {
                        // Types 90/91 and 100 use the object position directly, with no
                        // half-sprite offset.
                        hintX[0] = (short) (itemTable[j][0] - screenWidth / 2);
                        hintY[0] = (short) (itemTable[j][1] - playAreaHeight / 2);
                    }
                }
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 16) {
                for (int j = 0; j < 100; j++) {
                    if (itemTable[j][2] == 100) {
                        hintX[0] = (short) (itemTable[j][0] - screenWidth / 2);
                        hintY[0] = (short) (itemTable[j][1] - playAreaHeight / 2);
                    }
                }
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] == 17) {
                int found = 0;
                // All 100 object slots are scanned, so at most 10 objects of type 100 may exist or
                // hintX and hintY overrun.
                for (int j = 0; j < 100; j++) {
                    if (itemTable[j][2] == 100) {
                        hintX[found] = (short) (itemTable[j][0] - screenWidth / 2);
                        hintY[found] = (short) (itemTable[j][1] - playAreaHeight / 2);
                        found++;
                    }
                }
                hintCount = (short) found;
            }
            if (missionScripts[missionNumber - 1][scriptStep * 2 + 1] >= 32 && missionScripts[missionNumber - 1][scriptStep * 2 + 1] <= 43) {
                storyPicture = missionScripts[missionNumber - 1][scriptStep * 2 + 1];
                // Targets 35, 36, 37, 39 and 41 get no arrow offset; the rest of 32..43 get 20
                // scaled pixels.
                if (storyPicture != 35 && storyPicture != 36 && storyPicture != 37 && storyPicture != 39 && storyPicture != 41) {
                    hintArrowOffset = (short) (20 * scaleNumerator / scaleDivisor);
                } else {
                    hintArrowOffset = 0;
                }
            }
            // Falls back to the base when a multi-target search found nothing, for example target
            // 14 with no matching unit.
            if (hintCount == 0) {
                hintX[0] = (short) (playerX + GameMidlet.spriteData[154] / 2 - screenWidth / 2);
                hintY[0] = (short) (playerY + GameMidlet.spriteData[155] / 2 - playAreaHeight / 2);
                hintCount = 1;
            }
            hintTimer = hintStepPeriod;
            if (missionScripts[missionNumber - 1][scriptStep * 2] == 2500) {
                if (goalStage == 3) {
                    screenClosing = true;
                    transitionTimer = 16;
                } else {
                    sceneEnding = true;
                }
            }
            // 低12位按区间决定说话人头像及文本编号
            if ((missionScripts[missionNumber - 1][scriptStep * 2] & 0xfff) >= 0 && (missionScripts[missionNumber - 1][scriptStep * 2] & 0xfff) <= 499) {
                portraitSprite = 97;
                textId = (missionScripts[missionNumber - 1][scriptStep * 2] & 0xfff) - 0 + 65794 - 1;
            }
            if ((missionScripts[missionNumber - 1][scriptStep * 2] & 0xfff) >= 500 && (missionScripts[missionNumber - 1][scriptStep * 2] & 0xfff) <= 999) {
                portraitSprite = 98;
                // textId is the range base plus the offset within the range, minus 1. For example,
                // code 503 gives 65959 + 3 - 1 = 65961.
                textId = (missionScripts[missionNumber - 1][scriptStep * 2] & 0xfff) - 500 + 65959 - 1;
            }
            if ((missionScripts[missionNumber - 1][scriptStep * 2] & 0xfff) >= 1000 && (missionScripts[missionNumber - 1][scriptStep * 2] & 0xfff) <= 1499) {
                portraitSprite = 96;
                textId = (missionScripts[missionNumber - 1][scriptStep * 2] & 0xfff) - 1000 + 65603 - 1;
            }
            if ((missionScripts[missionNumber - 1][scriptStep * 2] & 0xfff) >= 1500 && (missionScripts[missionNumber - 1][scriptStep * 2] & 0xfff) <= 1999) {
                portraitSprite = 94;
                textId = (missionScripts[missionNumber - 1][scriptStep * 2] & 0xfff) - 1500 + 65538 - 1;
            }
            if ((missionScripts[missionNumber - 1][scriptStep * 2] & 0xfff) >= 2000 && (missionScripts[missionNumber - 1][scriptStep * 2] & 0xfff) <= 2499) {
                portraitSprite = 95;
                textId = (missionScripts[missionNumber - 1][scriptStep * 2] & 0xfff) - 2000 + 65595 - 1;
            }
            // Code 2501 shows no portrait and spans the screen minus an 8-pixel scaled margin. Its
            // text depends on faction, each such step adds 5 to keyCooldown, and its panel is 40
            // scaled pixels tall instead of 30.
            if ((missionScripts[missionNumber - 1][scriptStep * 2] & 0xfff) == 2501) {
                portraitPose = 0;
                portraitSprite = 0;
                messageWidth = (short) (screenWidth - 8 * scaleNumerator / scaleDivisor);
                askingQuestion = true;
                if (storyScene == 102) {
                    textId = 65537;
                }
                if (storyScene == 103 || storyScene == 104) {
                    textId = 65536;
                }
                keyCooldown += 5;
                messagePanelHeight = (short) (40 * scaleNumerator / scaleDivisor);
            } else {
                // Bits 12-13 select pose 0..3. For example, code 0x2000 | 10 gives pose 2 with
                // text offset 10 in the first range.
                portraitPose = (missionScripts[missionNumber - 1][scriptStep * 2] & 0x3000) / 4096;
                // Leaves room for the portrait chosen above, read from its sprite entry, so a
                // range match must have set portraitSprite first.
                messageWidth = (short) (screenWidth - GameMidlet.spriteData[portraitSprite * 10 + 4] - GameMidlet.spriteData[374]);
                askingQuestion = false;
                messagePanelHeight = (short) (30 * scaleNumerator / scaleDivisor);
            }
            // The text area is 8 scaled pixels shorter than its panel.
            messageHeight = (short) (messagePanelHeight - 8 * scaleNumerator / scaleDivisor);
            messageBox = null;
            messageBox = createTextBox(messageWidth, messageHeight, 0, 37);
            addTextItem(messageBox, null, null);
            String s = GameMidlet.getString(textId);
            addTextItem(messageBox, s, plainStyle);
            // Advanced only after the box is built, so the next call reads the following pair.
            scriptStep++;
        }
    }

    /**
     * Scans the current mission's script once for flags, may place the beacon object, then shows
     * the first step.
     */
    public static void beginScene() {
        int step = 0;
        int markBeacon = 1;
        scriptStep = 0;
        sceneActive = true;
        sceneStarting = true;
        sceneEnding = false;
        fadeAlpha = 0;
        // Saved so nextScriptStep can restore timer when the script ends.
        savedTimer = timer;
        spawnBeacon = false;
        // Relies on the row ending with 2500; without it the scan runs off the array.
        for (; missionScripts[missionNumber - 1][step * 2] != 2500; step++) {
            // Any speaker code in 500..999 requests the beacon. Any step targeting 66 stops the
            // beacon being marked with 30000.
            if ((missionScripts[missionNumber - 1][step * 2] & 0xfff) >= 500 && (missionScripts[missionNumber - 1][step * 2] & 0xfff) <= 999) {
                spawnBeacon = true;
            }
            if (missionScripts[missionNumber - 1][step * 2 + 1] == 66) {
                markBeacon = 0;
            }
        }
        if (spawnBeacon) {
            int tileX = mapWidth / 2;
            int tileY = mapHeight / 2;
            // 随机寻找一个可放置的地块
            for (; (tileData[tileX][tileY][1] & 0x40) == 64 || (tileData[tileX][tileY][0] & 0x3f) < 12 || (tileData[tileX][tileY][0] & 0x3f) > 39; tileX = GameMidlet.randomBelow(mapWidth
                    - 4) + 2, tileY = GameMidlet.randomBelow(mapHeight - 4) + 2) {}
            // Type 50 is the object that hint targets 2 and 66 look for.
            int index = allocEntry(50, tileX * tileWidth, tileY * tileHeight, true);
            if (index >= 0) {
                insertSorted((short) (index + 100));
                if (markBeacon != 0) {
                    itemTable[index][3] = 30000;
                }
            }
        }
        // Shows the first step at once.
        nextScriptStep();
    }

    public static void layoutMenu() {
        upgradeColumns = 8;
        toolMenuWidth = upgradeColumns * GameMidlet.spriteData[794] + (upgradeColumns + 1) * (2 * scaleNumerator / scaleDivisor);
        // Drops columns until the row fits the screen minus an 8-pixel scaled margin. For example,
        // with 20-pixel icons, a gap of 2 and a 176-pixel screen, 8 columns need 178 and 7 need
        // 156.
        while (toolMenuWidth > screenWidth - 8 * scaleNumerator / scaleDivisor) {
            upgradeColumns--;
            toolMenuWidth = upgradeColumns * GameMidlet.spriteData[794] + (upgradeColumns + 1) * (2 * scaleNumerator / scaleDivisor);
        }
        menuX = (screenWidth - toolMenuWidth) / 2;
        menuY = screenHeight - 28 * scaleNumerator / scaleDivisor;
        // Display order of upgrade ids. Cursor plus scroll indexes this array, so the sum must
        // stay below 8.
        upgradeOrder = new int[8];
        upgradeOrder[0] = 1;
        upgradeOrder[1] = 6;
        upgradeOrder[2] = 8;
        upgradeOrder[3] = 4;
        upgradeOrder[4] = 5;
        upgradeOrder[5] = 2;
        upgradeOrder[6] = 7;
        upgradeOrder[7] = 3;
        menuOffset = 0;
        slotOffset = 0;
        menuClosing = false;
        menuOpening = true;
        curtainHeight = (short) menuY;
        curtainSpeed = 1;
        upgradeInfoWidth = (short) (toolMenuWidth - 8 * scaleNumerator / scaleDivisor);
        // The info box fills the space between the header sprites and the menu row, less 6 scaled
        // pixels.
        upgradeInfoHeight = (short) (menuY - GameMidlet.spriteData[665] - 6 * scaleNumerator / scaleDivisor - GameMidlet.spriteData[685] - GameMidlet.spriteData[795] - GameMidlet.spriteData[695] - GameMidlet.spriteData[705]);
        menuPanelX = (short) (menuX + 4 * scaleNumerator / scaleDivisor);
        menuPanelY = (short) (GameMidlet.spriteData[665] + GameMidlet.spriteData[685] + GameMidlet.spriteData[795] + GameMidlet.spriteData[695] + GameMidlet.spriteData[705]);
        // Called last because it reads the order, cursor and box size set above.
        updateUpgradeInfo();
    }

    // 根据当前选中的升级项重建说明文本框
    public static void updateUpgradeInfo() {
        upgradeInfoBox = null;
        upgradeInfoBox = createTextBox(upgradeInfoWidth, upgradeInfoHeight, 0, 72);
        addTextItem(upgradeInfoBox, null, null);
        String title = GameMidlet.getString(65783 + upgradeOrder[slotOffset + menuOffset] - 1);
        addTextItem(upgradeInfoBox, title, titleStyle);
        // Spacer items carry their height as a Byte, scaled like the other sizes.
        addTextItem(upgradeInfoBox, new Byte((byte) (2 * scaleNumerator / scaleDivisor)), spacerStyle);
        // Unowned upgrades (level 0) show only one fixed text.
        if (upgradeLevels[upgradeOrder[slotOffset + menuOffset]] > 0) {
            String description = GameMidlet.getString(65769 + upgradeOrder[slotOffset + menuOffset] - 1);
            addTextItem(upgradeInfoBox, description, bodyStyle);
            addTextItem(upgradeInfoBox, new Byte((byte) (4 * scaleNumerator / scaleDivisor)), spacerStyle);
            // Stored level 1 shows the base values; for example, id 1 at stored level 3 shows 150%
            // and 20.
            int level = upgradeLevels[upgradeOrder[slotOffset + menuOffset]] - 1;
            if (upgradeOrder[slotOffset + menuOffset] == 1) {
                String firstDetail = new StringBuffer().append(GameMidlet.getString(65768)).append(": ").append(100 + level * 25).append("%")
                        .toString();
                addTextItem(upgradeInfoBox, firstDetail, bodyStyle);
                String secondDetail = new StringBuffer().append(GameMidlet.getString(65777)).append(": ").append(10 + level * 5).append(GameMidlet.getString(65793))
                        .toString();
                addTextItem(upgradeInfoBox, secondDetail, bodyStyle);
            }
            if (upgradeOrder[slotOffset + menuOffset] == 2) {
                String firstDetail = new StringBuffer().append(GameMidlet.getString(65768)).append(": ").append(100 + level * 25).append("%")
                        .toString();
                addTextItem(upgradeInfoBox, firstDetail, bodyStyle);
                String secondDetail = new StringBuffer().append(GameMidlet.getString(65777)).append(": ").append(35 + level * 10).append(GameMidlet.getString(65793))
                        .toString();
                addTextItem(upgradeInfoBox, secondDetail, bodyStyle);
            }
            if (upgradeOrder[slotOffset + menuOffset] == 3) {
                String firstDetail = new StringBuffer().append(GameMidlet.getString(65782)).append(": ").append(100 + level * 25).append("%")
                        .toString();
                addTextItem(upgradeInfoBox, firstDetail, bodyStyle);
                String secondDetail = new StringBuffer().append(GameMidlet.getString(65777)).append(": ").append(30 + level * 10).append(GameMidlet.getString(65793))
                        .toString();
                addTextItem(upgradeInfoBox, secondDetail, bodyStyle);
            }
            if (upgradeOrder[slotOffset + menuOffset] == 4) {
                String firstDetail = new StringBuffer().append(GameMidlet.getString(65792)).append(": ").append(125 + level * 25).append("%")
                        .toString();
                addTextItem(upgradeInfoBox, firstDetail, bodyStyle);
                String secondDetail = new StringBuffer().append(GameMidlet.getString(65777)).append(": ").append(20 + level * 10).append(GameMidlet.getString(65793))
                        .toString();
                addTextItem(upgradeInfoBox, secondDetail, bodyStyle);
            }
            if (upgradeOrder[slotOffset + menuOffset] == 6) {
                // Id 6 shows a different text per level instead of numbers.
                String firstDetail = GameMidlet.getString(65778 + level);
                addTextItem(upgradeInfoBox, firstDetail, bodyStyle);
            }
            if (upgradeOrder[slotOffset + menuOffset] == 7) {
                String firstDetail = new StringBuffer().append(GameMidlet.getString(65777)).append(": ").append(30 + level * 10).append(GameMidlet.getString(65793))
                        .toString();
                addTextItem(upgradeInfoBox, firstDetail, bodyStyle);
            }
            if (upgradeOrder[slotOffset + menuOffset] == 8) {
                String firstDetail = new StringBuffer().append(GameMidlet.getString(65782)).append(": ").append(150 + level * 15).append("%")
                        .toString();
                addTextItem(upgradeInfoBox, firstDetail, bodyStyle);
                String secondDetail = new StringBuffer().append(GameMidlet.getString(65777)).append(": ").append(30 + level * 15).append(GameMidlet.getString(65793))
                        .toString();
                addTextItem(upgradeInfoBox, secondDetail, bodyStyle);
            }
        } else {
            String description = GameMidlet.getString(65791);
            addTextItem(upgradeInfoBox, description, bodyStyle);
        }
        addTextItem(upgradeInfoBox, new Byte((byte) (4 * scaleNumerator / scaleDivisor)), spacerStyle);
    }

	public static void takeSelectedUpgrade() {
		// look for a free item slot
		int item = -1;
		// Setting i to 3 stops at the first slot whose type is 0.
		for (int i = 0; i < 3; i++) {
			if (toolSlots[i][0] == 0) {
				item = i;
				i=3;
			}
		}
		if (item >= 0) {
			int id = upgradeOrder[slotOffset + menuOffset];
			// upgradeLevels holds 0 for an item not owned, giving level -1, so nothing is placed.
			int level = upgradeLevels[id] - 1;
			if (level >= 0) {
				if (id == 1) {
					toolSlots[item][0] = 1;
					toolSlots[item][3] = 1;
					// For level 2: 100 + 5 * 2 * 10 = 200, and roundSprayPower = 100 + 25 * 2 = 150.
					toolSlots[item][1] = (short) (100 + 5 * level * 10);
					roundSprayPower = (short) (100 + 25 * level);
				}
				if (id == 2) {
					toolSlots[item][0] = 2;
					toolSlots[item][3] = 1;
					toolSlots[item][1] = (short) (350 + 10 * level * 10);
				}
				if (id == 3) {
					toolSlots[item][0] = 3;
					toolSlots[item][3] = 1;
					toolSlots[item][1] = (short) (300 + 10 * level * 10);
					hunterSpeed = (short) (100 + 25 * level);
					hunterPower = (short) (10 + level * 3);
				}
				if (id == 4) {
					toolSlots[item][0] = 4;
					toolSlots[item][3] = 2;
					toolSlots[item][1] = (short) (200 + 10 * level * 10);
				}
				if (id == 5) {
					toolSlots[item][0] = 5;
					toolSlots[item][3] = 1;
					toolSlots[item][1] = 20;
				}
				if (id == 6) {
					toolSlots[item][0] = 6;
					toolSlots[item][3] = 1;
					toolSlots[item][1] = (short) (17 + 8 * level);
				}
				if (id == 7) {
					stunDuration = (short) (300 + 10 * level * 10);
					toolSlots[item][0] = 7;
					toolSlots[item][3] = 1;
					toolSlots[item][1] = stunDuration;
				}
				if (id == 8) {
					toolSlots[item][0] = 8;
					toolSlots[item][3] = 1;
					toolSlots[item][1] = (short) (300 + 15 * level * 10);
				}
				// Column 2 starts equal to column 1 and column 4 starts at 0. An id outside 1 to 8
				// still writes these, but column 0 stays 0, so the slot remains free.
				toolSlots[item][2] = toolSlots[item][1];
				toolSlots[item][4] = 0;
			}
		}
		else if (!menuClosing) {
			menuClosing = true;
			menuOpening = false;
			curtainSpeed = 1;
		}
	}
	
	
	/**
	 * The step blocks run in order within one call, so a step that advances can be followed by the
	 * next step's block in the same call. Steps 19, 20 and 21 are chained with else-if, so 19 and
	 * 20 each advance no further than one step per call.
	 */
	public static void updateTutorial() {
		boolean skipStep = false;
	    // remember the current step and switch to state 25
	    if (hoseConnected || (tutorialStep <= 2 || tutorialStep >= 13)) {
	    } else {
	        savedTutorialStep = tutorialStep;
	        tapConnectAllowed = true;
	        tutorialMarkerShown = true;
	        markerEdges = 15;
	        chaseX = taps[0][0];
	        chaseY = taps[0][1];
	        markerSprite = 28;
	        tutorialStep = 25;
	        missionNumber = 87;
	        hintRepeatTimer = 0;
	        beginScene();
	    }
	    // return to the step before the remembered one and let it finish at once
	    if ((tutorialStep != 25 || !hoseConnected)) {
	    } else {
	        tutorialStep = (short)(savedTutorialStep - 1);
	        skipStep = true;
	    }
	    if ((tutorialStep != 1 || walkTicks <= 20)) {
	    } else {
	        tapConnectAllowed = true;
	        tutorialMarkerShown = true;
	        markerEdges = 15;
	        chaseX = taps[0][0];
	        chaseY = taps[0][1];
	        markerSprite = 28;
	        tutorialStep += 1;
	        missionNumber = 82;
	        hintRepeatTimer = 0;
	        beginScene();
	    }
	    if (tutorialStep == 2) {
	        if (!sceneActive && timer % 100 == 0) {
	            addMessage(GameMidlet.getString(11) + ":");
	            addMessage(GameMidlet.getString(30) + ", " + GameMidlet.getString(40));
	        }
	        if (hoseConnected) {
	            walkAllowed = false;
	            aimAllowed = false;
	            tutorialMarkerShown = false;
	            pumpCount = 0;
	            tutorialStep += 1;
	            missionNumber = 83;
	            hintRepeatTimer = 120;
	            beginScene();
	        }
	    }
	    if (tutorialStep == 3) {
	        if (pumpCount > 20) {
	            walkAllowed = false;
	            aimAllowed = true;
	            holdCounter = 0;
	            pumpCount = 0;
	            tutorialMarkerShown = true;
	            markerEdges = 1;
	            chaseX = playerX;
	            // Offsets scale by scaleNumerator / scaleDivisor, which must not be zero; with both
	            // equal this is 64 pixels below the player.
	            chaseY = (short)(playerY + (64 * scaleNumerator / scaleDivisor));
	            markerSprite = 28;
	            tutorialStep += 1;
	            missionNumber = 84;
	            hintRepeatTimer = 0;
	            beginScene();
	        }
	    }
	    // steps 4 to 7: hold a strong shot in the asked direction
	    if (tutorialStep == 4) {
	        // aimAngle is split into 16-wide bands: 24..39 here, 56..63 or 0..7 in step 5, 40..55
	        // in step 6 and 8..23 in step 7. holdCounter is not reset on a miss, so the six
	        // qualifying calls need not be consecutive.
	        if (shotPower > 35 && 24 <= aimAngle && aimAngle < 40) {
	            holdCounter += 1;
	        }
	        if (holdCounter > 5) {
	            markerEdges = 2;
	            holdCounter = 0;
	            pumpCount = 0;
	            chaseX = playerX;
	            chaseY = (short)(playerY - (64 * scaleNumerator / scaleDivisor));
	            markerSprite = 28;
	            tutorialStep += 1;
	        }
	    }
	    if (tutorialStep == 5) {
	        if ((aimAngle >= 56 || aimAngle < 8) && shotPower > 35) {
	            holdCounter += 1;
	        }
	        if (holdCounter > 5) {
	            markerEdges = 8;
	            holdCounter = 0;
	            pumpCount = 0;
	            chaseX = (short)(playerX - (64 * scaleNumerator / scaleDivisor));
	            chaseY = playerY;
	            markerSprite = 28;
	            tutorialStep += 1;
	        }
	    }
	    if (tutorialStep == 6) {
	        if (shotPower > 35 && 40 <= aimAngle && aimAngle < 56) {
	            holdCounter += 1;
	        }
	        if (holdCounter > 5) {
	            markerEdges = 4;
	            holdCounter = 0;
	            pumpCount = 0;
	            chaseX = (short)(playerX + (64 * scaleNumerator / scaleDivisor));
	            chaseY = playerY;
	            markerSprite = 28;
	            tutorialStep += 1;
	        }
	    }
	    if (tutorialStep == 7) {
	        if (shotPower > 30 && 8 <= aimAngle && aimAngle < 24) {
	            holdCounter += 1;
	        }
	        if (holdCounter > 5 || skipStep) {
	            // Each step that reads skipStep clears it, so one return from 25 skips at most one
	            // step.
	            skipStep = false;
	            chaseX = playerX;
	            chaseY = (short)(playerY - (48 * scaleNumerator / scaleDivisor));
	            raiseTerrainArea(5, chaseX, chaseY, (short)75, (short)100);
	            completed = false;
	            tutorialScoreShown = true;
	            tutorialMarkerShown = false;
	            markerEdges = 15;
	            tutorialStep += 1;
	            missionNumber = 85;
	            beginScene();
	        }
	    }
	    if (tutorialStep == 8 && (completed || skipStep)) {
	        skipStep = false;
	        completed = false;
	        tutorialMarkerShown = true;
	        walkAllowed = true;
	        chaseX = playerX;
	        chaseY = (short)(playerY - (64 * scaleNumerator / scaleDivisor));
	        allocEntry(90, chaseX, chaseY, true);
	        raiseTerrainArea(5, chaseX, (short)(chaseY - (52 * scaleNumerator / scaleDivisor)), (short)75, (short)100);
	        tutorialStep += 1;
	        missionNumber = 86;
	        beginScene();
	    }
	    if (tutorialStep == 9) {
	        if (targetReached || skipStep) {
	            targetReached = false;
	            tutorialMarkerShown = false;
	            tutorialStep += 1;
	            skipStep = false;
	        }
	        if (completed || skipStep) {
	            tutorialStep += 1;
	            skipStep = false;
	        }
	    }
	    if (tutorialStep == 10) {
	        if (completed || skipStep) {
	            skipStep = false;
	            completed = false;
	            tutorialMarkerShown = false;
	            walkAllowed = false;
	            dropX = -1;
	            dropY = -1;
	            currentScore = 0;
	            timer = 300;
	            timeLimit = 300;
	            tutorialTimerShown = true;
	            tutorialStep += 1;
	            missionNumber = 88;
	            beginScene();
	        }
	    }
	    if (tutorialStep == 11) {
	        if (timer % 50 == 25) {
	            // random neighbouring cell, never the player's own
	            short dx = (short)(GameMidlet.randomBelow(3) - 1);
	            short dy = (short)(GameMidlet.randomBelow(3) - 1);
	            // Redraws until the pair is not (0, 0), so the terrain rises in one of the 8 cells
	            // around the player.
	            for (; dx == 0 && dy == 0;) {
	                dx = (short)(GameMidlet.randomBelow(3) - 1);
	                dy = (short)(GameMidlet.randomBelow(3) - 1);
	            }
	            raiseTerrainArea(
	                4,
	                (short)(playerX + GameMidlet.spriteData[154] / 2 + dx * 48 * scaleNumerator / scaleDivisor),
	                (short)(playerY + GameMidlet.spriteData[155] / 2 + dy * 48 * scaleNumerator / scaleDivisor),
	                (short)75,
	                (short)100
	            );
	        }
	        if (timer == 15) {
	            chaseX = (short)(playerX - 12 * scaleNumerator / scaleDivisor);
	            chaseY = (short)(playerY + 6 * scaleNumerator / scaleDivisor);
	            markerSprite = 48;
	            int slot = allocEntry(128, (short)(chaseX + GameMidlet.spriteData[484] / 2), (short)(chaseY + GameMidlet.spriteData[485] / 2), true);
	            // A negative result means nothing was spawned, so nothing is inserted.
	            if (slot >= 0) {
	                insertSorted((short)(slot + 100));
	            }
	        }
	        // Setting timer and timeLimit to 30000 ends the countdown begun at 300 in step 10.
	        if (timer <= 5) {
	            walkAllowed = true;
	            tutorialMarkerShown = true;
	            timer = 30000;
	            timeLimit = 30000;
	            tutorialStep += 1;
	            missionNumber = 89;
	            beginScene();
	        }
	    }
	    if (tutorialStep == 12) {
	        if (megaBlastTimer > 15) {
	            walkAllowed = false;
	        }
	        if (megaBlastTimer == 1 || skipStep) {
	            tutorialMarkerShown = false;
	            tutorialStep += 1;
	            missionNumber = 90;
	            bossY = (short)(playerY - (32 * scaleNumerator / scaleDivisor));
	            bossScrollX = 0;
	            bossDamage = 0;
	            bossSpeedX = (short)(2 * scaleNumerator / scaleDivisor);
	            bossOffsetX = (short)-GameMidlet.spriteData[1004];
	            delayCounter = 50;
	            beginScene();
	        }
	    }
	    // scroll in, then move back and forth
	    if (tutorialStep == 13) {
	        if (bossScrollX < mapWidth * tileWidth) {
	            bossScrollX += 8 * scaleNumerator / scaleDivisor;
	        } else {
	            bossOffsetX += bossSpeedX;
	            // Once scrolled in, the boss turns back at half a screen past the player or at the
	            // map's right edge less the sprite width, and at zero or half a screen before the
	            // player.
	            if (bossOffsetX > playerX + screenWidth / 2 || bossOffsetX > mapWidth * tileWidth - GameMidlet.spriteData[1004]) {
	                bossSpeedX = (short)(-2 * scaleNumerator / scaleDivisor);
	            }
	            if (bossOffsetX < 0 || bossOffsetX < playerX - screenWidth / 2) {
	                bossSpeedX = (short)(2 * scaleNumerator / scaleDivisor);
	            }
	        }
	        if (bossDamage > 300) {
	            tutorialStep += 1;
	        }
	    }
	    // scroll back out
	    if (tutorialStep == 14) {
	        // The offset goes back to 0 before the scroll shrinks, and the next step starts only
	        // once both are 0.
	        if (bossOffsetX > 0) {
	            bossOffsetX -= 8 * scaleNumerator / scaleDivisor;
	        } else {
	            if (bossScrollX > 0) {
	                bossScrollX -= 8 * scaleNumerator / scaleDivisor;
	            } else {
	                walkAllowed = true;
	                tutorialStep += 1;
	                missionNumber = 91;
	                hintRepeatTimer = 80;
	                beginScene();
	            }
	        }
	    }
	    if (tutorialStep == 15) {
	        // With hintRepeatTimer starting at 80, the hint shows after 40 calls and then once in every
	        // 100-call repeat.
	        if (!sceneActive && hintRepeatTimer == 40) {
	            addMessage(GameMidlet.getString(12) + ":");
	            addMessage(GameMidlet.getString(47));
	        }
	        if (!hoseConnected) {
	            tutorialStep += 1;
	            missionNumber = 92;
	            hintRepeatTimer = 0;
	            chaseX = (short)(tileWidth * 2);
	            chaseY = (short)(tileHeight * 11);
	            markerSprite = 7;
	            baseMenuAllowed = true;
	            tutorialMarkerShown = true;
	            beginScene();
	        }
	    }
	    if (tutorialStep == 16 && !hoseConnected) {
	        tutorialStep += 1;
	    }
	    // wait until at least two item slots are in use
	    if (tutorialStep == 17) {
	        // Counts slots whose column 0 holds an item type, out of the three slots.
	        int count = 0;
	        for (int i = 0; i < 3; i++) {
	            if (toolSlots[i][0] != 0) {
	                count++;
	            }
	        }
	        if (count >= 2) {
	            toolSwitched = false;
	            tutorialMarkerShown = false;
	            toolUseAllowed = false;
	            delayCounter = 10;
	            tutorialStep += 1;
	            missionNumber = 93;
	            hintRepeatTimer = 80;
	            beginScene();
	        }
	    }
	    if (tutorialStep == 18) {
	        if (!sceneActive && hintRepeatTimer == 40) {
	            addMessage(GameMidlet.getString(15) + ":");
	            addMessage(GameMidlet.getString(47));
	        }
	        // The 10-call delay counts only while toolSwitched is set.
	        if (toolSwitched) {
	            delayCounter--;
	        }
	        if (delayCounter <= 0) {
	            toolUseAllowed = true;
	            toolSwitched = false;
	            toolUsed = false;
	            delayCounter = 30;
	            tutorialStep += 1;
	            missionNumber = 94;
	            hintRepeatTimer = 80;
	            beginScene();
	        }
	    }
	    if (tutorialStep == 19) {
	        if (toolUsed) {
	            delayCounter--;
	        }
	        if (delayCounter <= 0) {
	            toolUsed = false;
	            delayCounter = 60;
	            waveCenterX = GameMidlet.randomBelow(mapWidth * tileWidth);
	            waveCenterY = GameMidlet.randomBelow(mapHeight * tileHeight);
	            waveRadius = 2;
	            tutorialStep += 1;
	            missionNumber = 95;
	            hintRepeatTimer = 0;
	            beginScene();
	        }
	    } else if (tutorialStep == 20) {
	        // The counter drops before the test, so a new random centre is picked at 56, 49, ...,
	        // 7 and 0, and waveRadius restarts at 2 and then grows by 2 per call.
	        delayCounter--;
	        if (delayCounter % 7 == 0) {
	            waveCenterX = GameMidlet.randomBelow(mapWidth * tileWidth);
	            waveCenterY = GameMidlet.randomBelow(mapHeight * tileHeight);
	            waveRadius = 2;
	        }
	        spreadWave((short)waveRadius, (short)waveCenterX, (short)waveCenterY, (short)3, (short)7);
	        waveRadius += 2;
	        if (delayCounter <= 0) {
	            tutorialStep += 1;
	            missionNumber = 96;
	            beginScene();
	        }
	    } else if (tutorialStep == 21) {
	        // screenClosing keeps the boss start to the first call in step 21.
	        if (!screenClosing) {
	            screenClosing = true;
	            transitionTimer = 16;
	            dimming = true;
	        }
	    }
	    // repeat the hint of the current step when the timer runs out
	    if (hintRepeatTimer > 0) {
	        hintRepeatTimer--;
	        if (hintRepeatTimer == 0) {
	            hintRepeatTimer = 100;
	            if (tutorialStep == 1) {
	                missionNumber = 97;
	            }
	            if (tutorialStep == 3) {
	                missionNumber = 98;
	            }
	            if (tutorialStep == 15) {
	                missionNumber = 99;
	            }
	            if (tutorialStep == 18) {
	                missionNumber = 100;
	            }
	            if (tutorialStep == 19) {
	                missionNumber = 101;
	            }
	            beginScene();
	        }
	    }
	}
	
	/**
	 * levelNumber is 1-based; 0 or a number past the table throws. The row needs at least 55
	 * bytes, and the columns are not in field order.
	 */
	public static void loadLevel(byte levelNumber) {
		byte stage = (byte)(levelNumber - 1);
		// Each byte is sign-extended, so stored values read as -128 to 127; mapWidth and mapHeight
		// can be at most 127 tiles.
		growthRate = levelTable[stage][0];
		densityWeight = levelTable[stage][1];
		targetRandomness = levelTable[stage][2];
		distanceWeight = levelTable[stage][3];
		creatureSpeed = levelTable[stage][4];
		creatureHealth = levelTable[stage][5];
		startCreatures = levelTable[stage][6];
		respawnDelay = levelTable[stage][7];
		maxCreatures = levelTable[stage][8];
		firstKeeperSlot = levelTable[stage][9];
		preferredDistance = levelTable[stage][10];
		actionCost = levelTable[stage][11];
		keeperSpeed = levelTable[stage][12];
		burstWeight = levelTable[stage][13];
		targetWeight = levelTable[stage][14];
		moodThreshold = levelTable[stage][15];
		armorPercent = levelTable[stage][16];
		keeperActivity = levelTable[stage][17];
		actionDuration = levelTable[stage][18];
		burstDuration = levelTable[stage][19];
		targetDuration = levelTable[stage][20];
		spawnWeight = levelTable[stage][21];
		tapStartWater = levelTable[stage][22];
		tapMinWater = levelTable[stage][23];
		tapMaxWater = levelTable[stage][24];
		pumpDrain = levelTable[stage][25];
		tapRefill = levelTable[stage][26];
		maxTaps = levelTable[stage][27];
		mapWidth = levelTable[stage][28];
		mapHeight = levelTable[stage][29];
		startSector = levelTable[stage][30];
		baseSector = levelTable[stage][31];
		wallWeight = levelTable[stage][32];
		buildingWeight = levelTable[stage][33];
		openCellWeight = levelTable[stage][34];
		roomFillChance = levelTable[stage][35];
		firstGoalMode = levelTable[stage][36];
		firstGoalTarget = levelTable[stage][37];
		timeLimitUnits = levelTable[stage][38];
		startKeeperMask = levelTable[stage][39];
		secondGoalMode = levelTable[stage][40];
		secondGoalTarget = levelTable[stage][41];
		secondGoalTime = levelTable[stage][42];
		secondGoalKeeperMask = levelTable[stage][43];
		slimeGrowthScale = levelTable[stage][44];
		creatureScale = levelTable[stage][45];
		tapScale = levelTable[stage][46];
		keeperScale = levelTable[stage][47];
		introScene = levelTable[stage][48];
		secondGoalScene = levelTable[stage][49];
		endScene = levelTable[stage][50];
		blotCount = levelTable[stage][51];
		blotSize = levelTable[stage][52];
		slimeGrowth = levelTable[stage][53];
		parScore = levelTable[stage][54];
	}
	
	/**
	 * Format: a big-endian short row count, then per row a short length and that many bytes.
	 */
	public static void loadLevelTable() {
		DataInputStream is = null;

		try {
			is = new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream("/leveltable"));
			short levelCount = is.readShort();
			levelTable = new byte[levelCount][];
			
			for (int i = 0; i < levelCount; i++) {
				short rowLength = is.readShort();
				levelTable[i] = new byte[rowLength];
				is.readFully(levelTable[i]);
			}
		}
	    catch (Exception ex) {
	    }
	    finally {
	    	// When the stream was never opened, close throws and is swallowed here too.
	    	try {
	    		is.close();
	    	}
	    	catch (Exception ex2) {
	    	}
	    }
	}
	
	// places the fixed areas and spawns of the given stage
	public static void buildStage(int levelId) {
		if (levelId == 3) {
			addLayoutArea(0, 0, 0, 0, 1);
			addLayoutArea(2, 0, 2, 0, 1);
			addLayoutArea(1, 1, 1, 1, 1);
			addLayoutArea(0, 2, 0, 2, 1);
			addLayoutArea(2, 2, 2, 2, 1);
		}
		
		if (levelId == 6) {
			// baseSector picks a cell in a 4-column grid, and cells are 5 tiles apart. For
			// baseSector 5: cell (1, 1), spawn at tile (6, 7).
			int spawnTileX = (baseSector % 4) * 5 + 1;
			int spawnTileY = (baseSector / 4) * 5 + 2;
			allocEntry(90, spawnTileX * tileWidth, spawnTileY * tileHeight, true);
			addLayoutArea(baseSector % 4, baseSector / 4, baseSector % 4, baseSector / 4, 0);
		}
		
		if (levelId == 10) {
			int id = allocEntry(91, 2 * tileWidth, 2 * tileHeight, false);
			if (id >= 0) {
				// Spawned objects are inserted with the same +100 offset as in updateTutorial.
				insertSorted((short)(id + 100));
			}
			
			addLayoutArea(2, 0, 3, 1, 3);
			addLayoutArea(0, 2, 1, 3, 3);
			addLayoutArea(3, 3, 3, 3, 1);
			addLayoutArea(0, 0, 0, 0, 0);
		}
		
		if (levelId == 13) {
			int id = allocEntry(91, 15 * tileWidth, 11 * tileHeight, true);
			if (id >= 0) {
				insertSorted((short)(id + 100));
			}
			addLayoutArea(0, 0, 3, 0, 2);
			addLayoutArea(0, 3, 3, 3, 2);
			addLayoutArea(0, 1, 1, 1, 0);
			addLayoutArea(1, 2, 3, 2, 0);
		}
		
		if (levelId == 14) {
			addLayoutArea(0, 3, 0, 3, 1);
			addLayoutArea(3, 3, 3, 3, 1);
			addLayoutArea(0, 0, 0, 0, 1);
			addLayoutArea(3, 0, 3, 0, 1);
			addLayoutArea(2, 1, 2, 1, 0);
		}
		
		if (levelId == 16) {
			addLayoutArea(0, 0, 0, 1, 1);
			addLayoutArea(1, 3, 3, 3, 1);
			addLayoutArea(1, 0, 3, 2, 2);
		}
		
		if (levelId == 17) {
			addLayoutArea(1, 1, 2, 2, 1);
			addLayoutArea(0, 0, 3, 0, 2);
			addLayoutArea(0, 3, 3, 3, 2);
			addLayoutArea(0, 1, 0, 2, 0);
			addLayoutArea(3, 1, 3, 2, 0);
			
			int id = allocEntry(91, 18 * tileWidth, 14 * tileHeight, false);
			if (id >= 0) {
				insertSorted((short)(id + 100));
			}
		}
		
		if (levelId == 18) {
			addLayoutArea(0, 0, 0, 1, 1);
			addLayoutArea(0, 3, 0, 3, 1);
			addLayoutArea(1, 0, 3, 1, 4);
			addLayoutArea(2, 3, 3, 3, 4);
		}
		
		if (levelId == 19) {
			addLayoutArea(0, 2, 0, 2, 0);
			addLayoutArea(2, 0, 3, 1, 3);
			addLayoutArea(2, 2, 3, 3, 3);
		}
		
		if (levelId == 20) {
			addLayoutArea(1, 1, 2, 2, 4);
			
			int id = allocEntry(91, 18 * tileWidth, 2 * tileHeight, true);
			if (id >= 0) {
				insertSorted((short)(id + 100));
			}
		}
		
		if (levelId == 21) {
			addLayoutArea(0, 0, 0, 0, 1);
			addLayoutArea(3, 0, 3, 0, 1);
			addLayoutArea(0, 3, 0, 3, 1);
			addLayoutArea(3, 3, 3, 3, 1);
		}
		
		if (levelId == 24) {
			addLayoutArea(0, 0, 0, 0, 1);
			addLayoutArea(3, 1, 3, 2, 1);
			addLayoutArea(1, 3, 1, 3, 1);
			
			int id = allocEntry(91, 18 * tileWidth, 18 * tileHeight, false);
			if (id >= 0) {
				insertSorted((short)(id + 100));
			}
		}
		
		if (levelId == 26) {
			addLayoutArea(1, 0, 3, 1, 4);
			addLayoutArea(0, 2, 3, 3, 3);
		}
		
		if (levelId == 27) {
			int id = allocEntry(91, 3 * tileWidth, 3 * tileHeight, true);
			if (id >= 0) {
				insertSorted((short)(id + 100));
			}
		}
		
		if (levelId == 28) {
			addLayoutArea(0, 0, 0, 0, 1);
			addLayoutArea(1, 1, 1, 1, 1);
			addLayoutArea(2, 0, 2, 0, 1);
			addLayoutArea(3, 1, 3, 1, 1);
			addLayoutArea(0, 2, 0, 2, 1);
			addLayoutArea(2, 2, 2, 2, 1);
			addLayoutArea(1, 3, 1, 3, 1);
			addLayoutArea(3, 3, 3, 3, 1);
		}
		
		if (levelId == 30) {
			addLayoutArea(2, 0, 3, 1, 3);
			addLayoutArea(3, 3, 3, 3, 4);
			addLayoutArea(0, 2, 0, 2, 4);
			addLayoutArea(1, 2, 1, 2, 0);
			addLayoutArea(0, 3, 0, 3, 1);
			addLayoutArea(0, 0, 1, 0, 1);
		}
	}

	
	public GameCanvas(GameMidlet parent) {
		// Full-screen mode is set first so the sizes read next are the full-screen ones; the sizes
		// are static, so the last canvas built sets them.
		setFullScreenMode(true);
	    screenWidth = getWidth();
		screenHeight = getHeight();
	}

	
	public void paint(Graphics g) {
		drawFrame(g);
	}

    void handleKeys()
    {

        if( paused )
        {
            int digit = -1;
            if( isKeyHeld( 90 ) )
            {
                resumeGame();
            } else if( isKeyHeld( 85 ) && ( screenId > 9 || GameMidlet.menusEnabled && GameMidlet.currentScreen != -1 ) )
            {
                boolean canGoBackNow = true;

                if( GameMidlet.menusEnabled && GameMidlet.currentScreen != -1 )
                {
                    // The switch has only a default, so whenever a return screen is active
                    // canGoBackNow ends up false and the back key does not resume. Resuming
                    // happens only through the else path, which also clears history.
                    switch( GameMidlet.currentScreen )
                    {
                    default:
                        canGoBackNow = false;
                        break;
                    }
                } else
                {
                    GameMidlet.history.removeAllElements();
                }

                if( canGoBackNow )
                {
                    paused = false;
                    resumeGame();
                    GameMidlet.enterScreen( 13 );
                    GameMidlet.enableInput();
                    if( GameMidlet.playerStatus[6] != 0 )
                    {
                        GameMidlet.requestTrack( 6 );
                    }
                }
            } else if( keyStates[16] == 20 )
            {
                digit = 0;
            } else if( keyStates[6] == 20 )
            {
                digit = 1;
            } else if( keyStates[7] == 20 )
            {
                digit = 2;
            } else if( keyStates[8] == 20 )
            {
                digit = 3;
            } else if( keyStates[9] == 20 )
            {
                digit = 4;
            } else if( keyStates[10] == 20 )
            {
                digit = 5;
            } else if( keyStates[11] == 20 )
            {
                digit = 6;
            } else if( keyStates[12] == 20 )
            {
                digit = 7;
            } else if( keyStates[13] == 20 )
            {
                digit = 8;
            } else if( keyStates[14] == 20 )
            {
                digit = 9;
            }

            if( digit > -1 )
            {
                int codeMatched = 1;
                // digits typed while paused are shifted in as nibbles and matched against cheat codes
                keyBuffer <<= 4;
                keyBuffer |= digit;
                if( keyBuffer == 71645237L )
                {
                    unlockedLevel = 30;
                    blinkCount = 10;
                    keyBuffer = 0;
                }
                else if( keyBuffer == 4481944L )
                {
                    forceGoal = true;
                    blinkCount = 10;
                    keyBuffer = 0;
                }
                else if( keyBuffer == 71796601L )
                {
                    currentDifficulty = 0;
                    blinkCount = 10;
                    keyBuffer = 0;
                }
                else if( keyBuffer == 4469369L )
                {
                    currentDifficulty = 250;
                    blinkCount = 10;
                    keyBuffer = 0;
                }
                else if( keyBuffer == 1147565605L )
                {
                    currentDifficulty = 500;
                    blinkCount = 10;
                    keyBuffer = 0;
                }
                else if( keyBuffer == 4473459L )
                {
                    currentDifficulty = 1000;
                    blinkCount = 10;
                    keyBuffer = 0;
                }
                else if( keyBuffer == 4490104L )
                {
                    currentDifficulty = 600;
                    difficultyLocked = true;
                    blinkCount = 10;
                    keyBuffer = 0;
                }
                else if( keyBuffer == 1145189926L )
                {
                    dangerImmune = true;
                    blinkCount = 10;
                    keyBuffer = 0;
                }
                else
                {
                    codeMatched = 0;
                }
            }
        } else if( isKeyHeld( 90 ) )
        {
            enterPause();
        }
        else if( GameMidlet.menusEnabled && GameMidlet.currentScreen != -1 )
        {
            if( isKeyHeld( 56 ) )
            {
                GameMidlet.moveDown();
            }
            if( isKeyHeld( 55 ) )
            {
                GameMidlet.moveUp();
            }
            if( isKeyHeld( 80 ) )
            {
                if( GameMidlet.leftSoftCommand >= 0 )
                {
                    // On screens 12 and 19 the left command is replaced by command 14.
                    if( ( GameMidlet.currentScreen == 12 ) || ( GameMidlet.currentScreen == 19 ) )
                    {
                        GameMidlet.handleCommand( 14, 0 );
                    }
                    else
                    {
                        GameMidlet.handleCommand( GameMidlet.leftSoftCommand, 0 );
                    }
                } else
                {
                    GameMidlet.activateItem();
                }
            }
            if( isKeyHeld( 65 ) )
            {
                if( GameMidlet.selectCommand >= 0 )
                {
                    GameMidlet.handleCommand( GameMidlet.selectCommand, 0 );
                } else
                {
                    if( ( GameMidlet.currentScreen == 12 ) || ( GameMidlet.currentScreen == 19 ) )
                    {
                        GameMidlet.handleCommand( 14, 0 );
                    }
                    else
                    {
                        GameMidlet.activateItem();
                    }
                }
            }
            if( isKeyHeld( 85 ) )
            {
                if( GameMidlet.rightSoftCommand >= 0 )
                {
                    GameMidlet.handleCommand( GameMidlet.rightSoftCommand, 0 );
                } else
                {
                    GameMidlet.popHistory();
                }
            }
            if( isKeyHeld( 57 ) )
            {
                GameMidlet.updateSoftKeys();

                setScrollLimit( 4, 20 );
                if( GameMidlet.currentScreen == 12 )
                {
                    // Moving past either end of screen 12's list opens screen 19 when extra items
                    // exist. From screen 19, up puts focus on the last entry and down on the
                    // first.
                    GameMidlet.focusIndex--;
                    if( GameMidlet.focusIndex < 0 && GameMidlet.extraItemCount != 0 )
                    {
                        GameMidlet.enterScreen( 19 );
                    } else
                    {
                        GameMidlet.handleCommand( 2309, 0 );
                    }
                } else if( GameMidlet.currentScreen == 19 )
                {
                    GameMidlet.focusIndex = GameMidlet.menuCount - 1;
                    GameMidlet.handleCommand( 2309, 0 );
                }
            }
            if( isKeyHeld( 58 ) )
            {
                GameMidlet.updateSoftKeys();

                setScrollLimit( 4, 20 );
                if( GameMidlet.currentScreen == 12 )
                {
                    GameMidlet.focusIndex++;
                    if( GameMidlet.focusIndex >= GameMidlet.menuCount && GameMidlet.extraItemCount != 0 )
                    {
                        GameMidlet.enterScreen( 19 );
                    } else
                    {
                        GameMidlet.handleCommand( 2309, 0 );
                    }
                } else if( GameMidlet.currentScreen == 19 )
                {
                    GameMidlet.focusIndex = 0;
                    GameMidlet.handleCommand( 2309, 0 );
                }
            }
        }
        else if( isKeyHeld( 85 ) && ( screenId > 9 ) )
        {
            paused = false;
            GameMidlet.history.removeAllElements();
            if( screenId == 84 )
            {
                menuClosing = true;
                menuOpening = false;
                curtainSpeed = 1;
            }
            else if( ( screenId == 113 ) && ( askingQuestion ) )
            {
                if( keyCooldown == 0 )
                {
                    if( storyScene == 102 )
                    {
                        nextScriptStep();
                        keyCooldown = 5;
                        tutorialChosen = false;
                    }
                    if( ( storyScene == 103 ) || ( storyScene == 104 ) )
                    {
                        GameMidlet.releaseAll();
                        lastDirection = -1;
                        GameMidlet.requestTrack( 1 );
                        continueLevel = currentLevelNumber;
                        continueScore = levelStartScore;
                        // bestCampaignScore keeps the highest currentScore seen, and it is updated before
                        // saveGame so the save includes it.
                        if( bestCampaignScore < currentScore )
                        {
                            bestCampaignScore = currentScore;
                        }
                        saveGame();
                        GameMidlet.history.removeAllElements();
                        GameMidlet.enterScreen( 0 );
                        GameMidlet.enableInput();
                    }
                }
            }
            else
            {
                // The continue point is recorded only outside the tutorial and outside endless
                // mode. In endless mode the best score and its wave are kept instead.
                // Both updates must come before saveGame.
                if( !endlessMode && !tutorialMode )
                {
                    continueLevel = currentLevelNumber;
                    continueScore = levelStartScore;
                    if( bestCampaignScore < currentScore )
                    {
                        bestCampaignScore = currentScore;
                    }
                }
                if( endlessMode )
                {
                    if( currentScore > bestScore )
                    {
                        bestScore = currentScore;
                        bestWave = waveNumber;
                    }
                }
                {
                    saveGame();
                    GameMidlet.releaseAll();
                    GameMidlet.requestTrack( 6 );
                    GameMidlet.enterScreen( 13 );
                    GameMidlet.enableInput();
                }
            }
        } else
        {
            if( isKeyHeld( 99 ) )
            {
                switch( screenId )
                {

                case 5:
                    clearPatternStates();
                    epoch = 0;
                    break;
                default:
                    break;
                }
            }

            switch( screenId )
            {
            case 81:
                // roundSprayHeld is cleared at the start of every case 81 frame and set only by
                // hitting a type-1 cell, so it lasts one frame.
                roundSprayHeld = false;
                if( isKeyHeld( 20 ) )
                {
                    if( !sceneActive )
                    {
                        // Reversing direction first cancels speed in the opposite sign so the +75
                        // step starts from 0. The result is clamped to plus or minus maxSpeedY
                        // for this axis and maxSpeedX for the other.
                        if( velocityY < 0 )
                        {
                            velocityY = 0;
                        }

                        // aimAngle runs on a 64-step circle where 0, 16, 32 and 48 match
                        // playerDirection values 1, 3, 0 and 2. It steps by aimStep toward 32 from
                        // whichever side it is on and snaps to 32 if it overshoots. With aimStep
                        // 6, 28 becomes 34, which snaps to 32.
                        if( hoseConnected && aimAngle != 32 )
                        {
                            if( aimAllowed || !tutorialMode )
                            {

                                if( aimAngle < 32 )
                                {
                                    aimAngle += aimStep;
                                    if( ( aimAngle < 48 ) && ( aimAngle > 32 ) )
                                    {
                                        aimAngle = 32;
                                    }

                                } else
                                {
                                    aimAngle -= aimStep;
                                    if( ( aimAngle > 16 ) && ( aimAngle < 32 ) )
                                    {
                                        aimAngle = 32;
                                    }
                                }
                                chargeTicks = 0;
                                idleTicks = 0;
                                turnTicks++;
                                // This detects a double tap. On release, lastHeldTicks stores how many
                                // frames the key was held and releasedTicks counts frames released. If
                                // the same direction comes back after being held 1-2 frames and
                                // released 1-2 frames, doubleTapped is set and the combo resets.
                                // Any other timing just extends the count.
                                if( tapDirection == 1 )
                                {
                                    if( lastHeldTicks > 0 && lastHeldTicks < 3 && releasedTicks > 0 && releasedTicks < 3 )
                                    {
                                        doubleTapped = true;
                                        lastHeldTicks = heldTicks;
                                        tapDirection = 0;
                                        releasedTicks = 0;
                                        heldTicks = 0;
                                    } else
                                    {
                                        heldTicks++;
                                        releasedTicks = 0;
                                    }
                                } else
                                {
                                    tapDirection = 1;
                                    lastHeldTicks = heldTicks;
                                    heldTicks = 1;
                                    releasedTicks = 0;
                                }
                            }
                        } else
                        {
                            if( walkAllowed || !tutorialMode )
                            {
                                playerDirection = 0;
                                directionHeld = true;
                                doubleTapped = false;
                                velocityY += 75;

                                if( velocityY > maxSpeedY )
                                {
                                    velocityY = maxSpeedY;
                                }
                            }
                        }
                        // Integer halving followed by the < 35 test zeroes any negative value at
                        // once, while positive values decay: 200, 100, 50, then 0. Pressing a
                        // direction therefore stops sideways motion on the other axis within a few
                        // frames.
                        velocityX /= 2;
                        if( velocityX < 35 )
                        {
                            velocityX = 0;
                        }
                    } else
                    {
                        if( messageBox != null && fadeAlpha >= 30 )
                        {
                            scrollBy( messageBox,
                                      GameMidlet.fontHeight( 2 ) / 2 );
                            scrollBy( messageBox, -1 );
                        }
                    }
                }
                else if( isKeyHeld( 15 ) )
                {
                    if( !sceneActive )
                    {
                        if( velocityY > 0 )
                        {
                            velocityY = 0;
                        }

                        if( hoseConnected && aimAngle != 0 )
                        {
                            if( aimAllowed || !tutorialMode )
                            {
                                // Above 32 the angle keeps increasing and wraps at 64, so 60 + 6 =
                                // 66 wraps to 2, which snaps to 0. An angle of exactly 32 takes
                                // the decreasing path instead.
                                if( aimAngle > 32 )
                                {
                                    aimAngle += aimStep;
                                    if( aimAngle >= 64 )
                                    {
                                        aimAngle -= 64;
                                    }
                                    if( aimAngle < 16 )
                                    {
                                        aimAngle = 0;
                                    }
                                } else
                                {
                                    aimAngle -= aimStep;
                                    if( aimAngle < 0 )
                                    {
                                        aimAngle = 0;
                                    }
                                }
                                chargeTicks = 0;
                                idleTicks = 0;
                                turnTicks++;
                                if( tapDirection == 2 )
                                {
                                    if( lastHeldTicks > 0 && lastHeldTicks < 3 && releasedTicks > 0 && releasedTicks < 3 )
                                    {
                                        doubleTapped = true;
                                        lastHeldTicks = heldTicks;
                                        tapDirection = 0;
                                        releasedTicks = 0;
                                        heldTicks = 0;
                                    } else
                                    {
                                        heldTicks++;
                                        releasedTicks = 0;
                                    }
                                } else
                                {
                                    tapDirection = 2;
                                    lastHeldTicks = heldTicks;
                                    heldTicks = 1;
                                    releasedTicks = 0;
                                }
                            }
                        } else
                        {
                            if( walkAllowed || !tutorialMode )
                            {
                                playerDirection = 1;
                                directionHeld = true;
                                doubleTapped = false;
                                velocityY -= 75;

                                if( -velocityY > maxSpeedY )
                                {
                                    velocityY = (short)-maxSpeedY;
                                }
                            }
                        }
                        velocityX /= 2;
                        if( velocityX < 35 )
                        {
                            velocityX = 0;
                        }
                    } else
                    {
                        if( messageBox != null && fadeAlpha >= 30 )
                        {
                            scrollBy( messageBox,
                                      -GameMidlet.fontHeight( 2 ) / 2 );
                            scrollBy( messageBox, 1 );
                        }
                    }
                }
                else if( isKeyHeld( 25 ) )
                {
                    if( !sceneActive )
                    {
                        if( velocityX > 0 )
                        {
                            velocityX = 0;
                        }

                        if( hoseConnected && aimAngle != 48 )
                        {
                            if( aimAllowed || !tutorialMode )
                            {
                                // The 0-15 and 49-63 arcs approach 48 by decreasing and wrapping
                                // below 0, so 4 - 6 becomes 62. The 16-48 arc increases toward 48
                                // and snaps if it passes it.
                                if( ( aimAngle < 16 ) || ( ( aimAngle > 48 ) && ( aimAngle < 64 ) ) )
                                {
                                    aimAngle -= aimStep;
                                    if( aimAngle < 0 )
                                    {
                                        aimAngle += 64;
                                    }

                                    if( ( aimAngle < 48 ) && ( aimAngle > 32 ) )
                                    {
                                        aimAngle = 48;
                                    }

                                } else
                                {
                                    aimAngle += aimStep;
                                    if( ( aimAngle > 48 ) && ( aimAngle < 64 ) )
                                    {
                                        aimAngle = 48;
                                    }
                                }
                                chargeTicks = 0;
                                idleTicks = 0;
                                turnTicks++;
                                if( tapDirection == 3 )
                                {
                                    if( lastHeldTicks > 0 && lastHeldTicks < 3 && releasedTicks > 0 && releasedTicks < 3 )
                                    {
                                        doubleTapped = true;
                                        lastHeldTicks = heldTicks;
                                        tapDirection = 0;
                                        releasedTicks = 0;
                                        heldTicks = 0;
                                    } else
                                    {
                                        heldTicks++;
                                        releasedTicks = 0;
                                    }
                                } else
                                {
                                    tapDirection = 3;
                                    lastHeldTicks = heldTicks;
                                    heldTicks = 1;
                                    releasedTicks = 0;
                                }
                            }
                        } else
                        {
                            if( walkAllowed || !tutorialMode )
                            {
                                playerDirection = 2;
                                directionHeld = true;
                                doubleTapped = false;
                                velocityX -= 75;

                                if( -velocityX > maxSpeedX )
                                {
                                    velocityX = (short)-maxSpeedX;
                                }
                            }
                        }
                        velocityY /= 2;
                        if( velocityY < 35 )
                        {
                            velocityY = 0;
                        }
                    }
                }
                else if( isKeyHeld( 30 ) )
                {
                    if( !sceneActive )
                    {
                        if( velocityX < 0 )
                        {
                            velocityX = 0;
                        }

                        if( hoseConnected && aimAngle != 16 )
                        {
                            if( aimAllowed || !tutorialMode )
                            {
                                // The 0-15 and 49-63 arcs increase toward 16, wrapping 64 to 0.
                                // Angles from 16 to 48 decrease and clamp at 16.
                                if( ( aimAngle >= 0 && aimAngle < 16 ) || ( aimAngle > 48 ) )
                                {
                                    aimAngle += aimStep;

                                    if( aimAngle >= 64 )
                                    {
                                        aimAngle -= 64;
                                    }

                                    if( ( aimAngle > 16 ) && ( aimAngle < 32 ) )
                                    {
                                        aimAngle = 16;
                                    }

                                } else
                                {
                                    aimAngle -= aimStep;

                                    if( aimAngle < 16 )
                                    {
                                        aimAngle = 16;
                                    }
                                }
                                chargeTicks = 0;
                                idleTicks = 0;
                                turnTicks++;
                                if( tapDirection == 4 )
                                {
                                    if( lastHeldTicks > 0 && lastHeldTicks < 3 && releasedTicks > 0 && releasedTicks < 3 )
                                    {
                                        doubleTapped = true;
                                        lastHeldTicks = heldTicks;
                                        tapDirection = 0;
                                        releasedTicks = 0;
                                        heldTicks = 0;
                                    } else
                                    {
                                        heldTicks++;
                                        releasedTicks = 0;
                                    }
                                } else
                                {
                                    tapDirection = 4;
                                    lastHeldTicks = heldTicks;
                                    heldTicks = 1;
                                    releasedTicks = 0;
                                }
                            }
                        } else
                        {
                            if( walkAllowed || !tutorialMode )
                            {
                                playerDirection = 3;
                                directionHeld = true;
                                doubleTapped = false;
                                velocityX += 75;

                                if( velocityX > maxSpeedX )
                                {
                                    velocityX = maxSpeedX;
                                }
                            }
                        }
                        velocityY /= 2;
                        if( velocityY < 35 )
                        {
                            velocityY = 0;
                        }
                    }
                }
                else if( isKeyHeld( 45 ) )
                {
                    if( !sceneActive )
                    {
                        if( !nearTap && !hoseConnected )
                        {
                            selectedSlot = findOpenSide( selectedSlot );
                            if( tutorialMode )
                            {
                                toolSwitched = true;
                            }
                        }
                        // Releasing the selected tap also clears aimDir to -1 and sets
                        // hoseRetracting.
                        if( hoseConnected && ( !tutorialMode || walkAllowed ) )
                        {
                            hoseConnected = false;
                            taps[tapIndex][3] = 0;
                            hoseRetracting = true;
                            aimDir = -1;
                            keyCooldown = 2;
                            GameMidlet.requestTrack( 17 );
                        }
                    }
                }
                else if( isKeyHeld( 35 ) )
                {
                    // The combo resets even while a dialog is fading.
                    tapDirection = 0; // stop the combo

                    if( !sceneActive )
                    {
                        boolean selectionChanged = false;

                        velocityY /= 2;
                        if( velocityY < 35 )
                        {
                            velocityY = 0;
                        }
                        velocityX /= 2;
                        if( velocityX < 35 )
                        {
                            velocityX = 0;
                        }

                        doubleTapped = false;

                        for( int i = 0; i < tapCount; i++ )
                        {
                            // Selection sets keyCooldown to 5, and every branch needs keyCooldown ==
                            // 0. At most one tap is selected or released per press: the first
                            // match in index order.
                            if( ( taps[i][3] == 1 ) && ( keyCooldown == 0 ) && ( !tutorialMode || tapConnectAllowed ) ) // select
                            {
                                // The previous selection is cleared before the new one is marked
                                // 2, so only one tap is in state 2 at a time.
                                taps[tapIndex][3] = 0; // deselect previous index
                                taps[i][3] = 2;
                                selectionChanged = true;
                                hoseConnected = true;
                                hoseRetracting = false;
                                tapIndex = (short)i;
                                hosePointCount = 1;
                                // The effect starts at the player position offset by half of
                                // spriteData[154] and spriteData[155].
                                hosePoints[0][0] = (short)( playerX + GameMidlet.spriteData[154] / 2 );
                                hosePoints[0][1] = (short)( playerY + GameMidlet.spriteData[155] / 2 );
                                if( playerDirection == 1 )
                                {
                                    aimAngle = 0;
                                }
                                if( playerDirection == 3 )
                                {
                                    aimAngle = 16;
                                }
                                if( playerDirection == 0 )
                                {
                                    aimAngle = 32;
                                }
                                if( playerDirection == 2 )
                                {
                                    aimAngle = 48;
                                }
                                shotPower = 10;
                                keyCooldown = 5;
                                chargeTicks = 0;
                                turnTicks = 0;
                                pumpTicks = 0;
                                hoseRetractStep = 0;
                                GameMidlet.requestTrack( 8 );
                            }
                            else if( ( taps[i][3] == 3 ) && ( keyCooldown == 0 ) ) // deselect
                            {
                                taps[i][3] = 0;
                                selectionChanged = true;
                                hoseConnected = false;
                                // After release tapIndex is 0, not -1, so later uses of
                                // taps[tapIndex] address row 0.
                                tapIndex = 0;
                                keyCooldown = 5;
                            }
                        }
                        if( onBase && ( !tutorialMode || baseMenuAllowed ) )
                        {
                            keyCooldown = 5;
                            // Rows 0 to 2 must exist in toolSlots. When all three have a non-zero
                            // type the scene advances; otherwise the menu is laid out.
                            if( ( toolSlots[0][0] != 0 )
                                && ( toolSlots[1][0] != 0 )
                                && ( toolSlots[2][0] != 0 ) )
                            {
                                missionNumber = 106;
                                beginScene();
                                GameMidlet.releaseAll();
                                GameMidlet.requestTrack( 4 );
                            } else
                            {
                                layoutMenu();
                                GameMidlet.releaseAll();
                                GameMidlet.requestTrack( 5 );
                                setScreen( 84 );
                            }
                        } else if( hoseConnected && ( keyCooldown == 0 ) )
                        {
                            if( shotPower == 10 )
                            {
                                GameMidlet.requestTrack( 7 );
                            }
                            // Charge grows by 2 * pumpTicks for the first four frames, then by 8
                            // per frame. From 10 it goes 10, 12, 16, 22, 30, 38. Because the first
                            // step adds 0, shotPower is still 10 on the second frame, so track 7
                            // is requested on both of the first two charge frames.
                            if( pumpTicks < 4 )
                            {
                                shotPower += 2 * pumpTicks;
                            } else
                            {
                                shotPower += 8;
                            }
                            // Column 2 drops by pumpDrain each charge frame but never below the
                            // floor stored in column 4.
                            taps[tapIndex][2] -= pumpDrain;
                            if( taps[tapIndex][2] < taps[tapIndex][4] )
                            {
                                taps[tapIndex][2] = taps[tapIndex][4];
                            }
                            // This caps shotPower, never raises it, by the selected tap's column
                            // 2 value v. The cap is piecewise: v >= 10000 gives 100 + (v - 10000)
                            // / 30, so 13000 caps at 200. For 2000 < v < 10000 it is 100 - (10000
                            // - v) / 125, so 6000 caps at 68. At or below 2000 it is 36 - (2000 -
                            // v) / 75, so 500 caps at 16.
                            if( taps[tapIndex][2] >= 10000 )
                            {
                                if( shotPower > 100 + ( taps[tapIndex][2] - 10000 ) / 30 )
                                {
                                    shotPower = (short)( 100 + ( taps[tapIndex][2] - 10000 ) / 30 );
                                }
                            }
                            if( ( taps[tapIndex][2] > 2000 ) && ( taps[tapIndex][2] < 10000 ) )
                            {
                                if( shotPower > 100 - ( 10000 - taps[tapIndex][2] ) / 125 )
                                {
                                    shotPower = (short)( 100 - ( 10000 - taps[tapIndex][2] ) / 125 );
                                }
                            }
                            if( taps[tapIndex][2] <= 2000 )
                            {
                                if( shotPower > 36 - ( 2000 - taps[tapIndex][2] ) / 75 )
                                {
                                    shotPower = (short)( 36 - ( 2000 - taps[tapIndex][2] ) / 75 );
                                }
                            }
                            idleTicks = 0;
                            chargeTicks = 0;
                            turnTicks = 0;
                            pumpTicks++;
                            if( tutorialMode )
                            {
                                pumpCount++;
                            }
                        } else if( !selectionChanged && ( keyCooldown == 0 ) && ( selectedSlot > 0 ) && ( !tutorialMode || toolUseAllowed ) )
                        {
                            // selectedSlot is a 1-based cursor into toolSlots, and 0 means no cell,
                            // which the selectedSlot > 0 test above excludes. Column 0 holds the
                            // cell type and column 3 its state. The type checks below are separate
                            // ifs, so exactly one matches a given cell.
                            if( ( toolSlots[selectedSlot - 1][3] == 1 )
                                || ( toolSlots[selectedSlot - 1][0] == 1 ) )
                            {
                                if( tutorialMode )
                                {
                                    toolUsed = true;
                                }
                                if( toolSlots[selectedSlot - 1][0] == 2 )
                                {
                                    toolSlots[selectedSlot - 1][3] = 66;
                                    int slot = allocEntry( 10, playerX, playerY, true );
                                    if( slot >= 0 )
                                    {
                                        toolSlots[selectedSlot - 1][4] = (short)slot;
                                        insertSorted( (short)( slot + 100 ) );
                                        itemTable[slot][3] = 100;
                                    }
                                    GameMidlet.requestTrack( 12 );
                                }
                                if( toolSlots[selectedSlot - 1][0] == 3 )
                                {
                                    toolSlots[selectedSlot - 1][3] = 66;
                                    // The offsets multiply before dividing to keep integer
                                    // precision: scaleNumerator 10 with scaleDivisor 4 gives +10 and
                                    // +20. scaleDivisor must be non-zero or this throws
                                    // ArithmeticException.
                                    int slot = spawnHunter( playerX + 4 * scaleNumerator / scaleDivisor,
                                                             playerY + 8 * scaleNumerator / scaleDivisor, selectedSlot - 1 );

                                    if( slot >= 0 )
                                    {
                                        toolSlots[selectedSlot - 1][4] = (short)slot;
                                        insertSorted( (short)( slot + 0 ) );
                                        chaseNearestCreature( slot );
                                    }
                                    GameMidlet.requestTrack( 12 );
                                }
                                if( toolSlots[selectedSlot - 1][0] == 6 )
                                {
                                    toolSlots[selectedSlot - 1][3] = 66;
                                    healTimer += toolSlots[selectedSlot - 1][1];
                                    GameMidlet.requestTrack( 12 );
                                }
                                if( toolSlots[selectedSlot - 1][0] == 8 )
                                {
                                    toolSlots[selectedSlot - 1][3] = 66;
                                    speedBoostTimer += toolSlots[selectedSlot - 1][1];
                                    GameMidlet.requestTrack( 12 );
                                }
                                if( toolSlots[selectedSlot - 1][0] == 7 )
                                {
                                    toolSlots[selectedSlot - 1][3] = 66;
                                    stunBlastTimer = 20;
                                    GameMidlet.requestTrack( 12 );
                                }
                                if( toolSlots[selectedSlot - 1][0] == 5 )
                                {
                                    toolSlots[selectedSlot - 1][3] = 66;
                                    recallTimer = 20;
                                    GameMidlet.requestTrack( 12 );
                                }
                                if( toolSlots[selectedSlot - 1][0] == 1 )
                                {
                                    toolSlots[selectedSlot - 1][3] = 64;
                                    roundSprayHeld = true;

                                    roundSprayLevel++;
                                    if( roundSprayLevel > 10 )
                                    {
                                        roundSprayLevel = 10;
                                    }
                                }
                                // Only the code 66 (bit value 2 set) moves the cursor on to the
                                // next cell. Pickups of types 2, 3, 5, 6, 7 and 8 therefore
                                // advance it, while type 1 writes 64 and leaves the cursor on the
                                // same cell.
                                if( ( toolSlots[selectedSlot - 1][3] & 2 ) == 2 )
                                {
                                    keyCooldown = 5;
                                    selectedSlot = findOpenSide( selectedSlot );
                                }
                            }
                        }
                    } else if( keyCooldown == 0 && !actionHeld )
                    {
                        if( sceneStarting && fadeAlpha > 10 )
                        {
                            fadeAlpha = 30;
                        } else if( sceneEnding && fadeAlpha < 20 )
                        {
                            fadeAlpha = 2;
                        } else if( !sceneStarting && !sceneEnding )
                        {
                            nextScriptStep();
                        }

                        keyCooldown = 2;
                    }
                    // actionHeld stays true until a frame with no key in case 81, so the dialog
                    // branch above fires once per press, not once per frame.
                    actionHeld = true;
                }
                else
                {
                    directionHeld = false;
                    // Without a direction key, speeds are only halved, not zeroed at 35, so they
                    // fall gradually toward 0 by integer division.
                    velocityX /= 2;
                    velocityY /= 2;
                    releasedTicks++;
                    actionHeld = false;
                    lastHeldTicks = heldTicks;
                    heldTicks = 0;
                    doubleTapped = false;
                }
                break;
            case 84:
                if( isKeyHeld( 57 ) )
                {
                    menuOffset--;
                    if( menuOffset < 0 )
                    {
                        menuOffset++;
                        slotOffset--;
                        // menuOffset is the cursor inside a window of upgradeColumns rows and
                        // slotOffset is the window's start. Their sum stays within 0 to 7. For
                        // example, with upgradeColumns 4, menuOffset 3 and slotOffset 4, pressing down
                        // leaves menuOffset at 3 and tries slotOffset 5, which would make the sum
                        // 8, so it returns to 4.
                        if( menuOffset + slotOffset < 0 )
                        {
                            slotOffset++;
                        }
                    }
                    updateUpgradeInfo();
                }
                if( isKeyHeld( 58 ) )
                {
                    menuOffset++;
                    if( menuOffset >= upgradeColumns )
                    {
                        menuOffset--;
                        slotOffset++;
                        if( menuOffset + slotOffset == 8 )
                        {
                            slotOffset--;
                        }
                    }
                    updateUpgradeInfo();
                }
                if( isKeyHeld( 20 ) && upgradeInfoBox != null )
                {
                    scrollBy( upgradeInfoBox,
                              GameMidlet.fontHeight( 2 ) / 2 );
                    scrollBy( upgradeInfoBox, -1 );
                }
                if( isKeyHeld( 15 ) && upgradeInfoBox != null )
                {
                    scrollBy( upgradeInfoBox,
                              -GameMidlet.fontHeight( 2 ) / 2 );
                    scrollBy( upgradeInfoBox, 1 );
                }

                if( isKeyHeld( 65 ) && !menuOpening && !menuClosing )
                {
                    takeSelectedUpgrade();
                }
                break;
            case 97:
                if( !isKeyHeld( 65 ) && !isKeyHeld( 80 ) )
                {
                    break;
                }

                // Each press advances one stage and stops. The first press sets countStep to 100,
                // the second ends the timer and records the score in timeBonusScore, and once the timer
                // is 0 the next press triggers action 80, or action 112 beyond level 30.
                if( timer > 0 && countStep < 100 )
                {
                    countStep = 100;
                    break;
                }
                if( timer > 0 && countStep == 100 )
                {
                    timer = 0;
                    timeBonusScore = currentScore;
                    break;
                }
                if( currentLevelNumber <= 30 )
                {
                    setScreen( 80 );
                    break;
                }
                storyScene = 107;
                setScreen( 112 );
                break;

            case 113:
                if( isKeyHeld( 65 ) && !askingQuestion && keyCooldown == 0 )
                {
                    nextScriptStep();
                    keyCooldown = 5;
                }
                // Confirming here sets tutorialChosen true, while the back key at the same point with
                // storyScene 102 sets it false.
                if( isKeyHeld( 80 ) && askingQuestion && keyCooldown == 0 )
                {
                    if( storyScene == 102 )
                    {
                        nextScriptStep();
                        keyCooldown = 5;
                        tutorialChosen = true;
                    }
                    if( ( storyScene == 103 ) || ( storyScene == 104 ) )
                    {
                        nextScriptStep();
                        storyPicture = 40;
                        keyCooldown = 5;
                    }
                }

                if( isKeyHeld( 20 ) && ( messageBox != null ) )
                {
                    scrollBy( messageBox,
                              GameMidlet.fontHeight( 2 ) / 2 );
                    scrollBy( messageBox, -1 );
                }
                if( isKeyHeld( 15 ) && ( messageBox != null ) )
                {
                    scrollBy( messageBox,
                              -GameMidlet.fontHeight( 2 ) / 2 );
                    scrollBy( messageBox, 1 );
                }
                break;
            default:
                break;
            }
        }
        updateKeys();
    }

    /**
     * Runs when the canvas leaves the screen. showNotify does not clear paused, so play resumes
     * only through a key.
     */
    public void hideNotify()
    {
        enterPause();
    }

    public void showNotify()
    {
        repaintFlags = Integer.MAX_VALUE;
    }

    /**
     * Used both at start and to resume from pause, so it clears paused itself.
     */
    public void resumeGame()
    {
        paused = false;
        GameMidlet.resumeTracks();
        repaintFlags = Integer.MAX_VALUE;
        resetKeys();
        clearPatternStates();
        updateKeys();
    }

    public static void enterPause()
    {

        // States 1, 2 and 9 never set paused, but they can still release or pause audio through
        // the second test.
        if( screenId != 2 && screenId != 1 && screenId != 9 )
        {
            repaintFlags = Integer.MAX_VALUE;
            paused = true;
            keyBuffer = 0;
        }
        if( screenId > 9 || GameMidlet.menusEnabled && GameMidlet.currentScreen != -1 )
        {
            // Audio is released entirely unless setting 1 or 3 is on, in which case tracks are
            // only paused.
            if( !GameMidlet.isSettingSet( 1 ) && !GameMidlet.isSettingSet( 3 ) )
            {
                GameMidlet.releaseAll();
            } else
            {
                GameMidlet.pauseTracks();
            }
        }
    }

    public void run()
    {
        while( running )
        {
            handleKeys();

            // Game logic is frozen while paused, and while a return screen is shown unless bit 0
            // of menuFlags is set. Input is still read every frame so unpause keys work.
            if( ( !GameMidlet.menusEnabled || GameMidlet.currentScreen == -1
                || ( GameMidlet.menuFlags & 1 ) != 0 ) && ( !paused ) )
            {
                update();
            }

            // A failed paint is swallowed so one bad frame does not stop the loop.
            try
            {
                repaint();
                serviceRepaints();
            } catch( Exception e )
            {
            }

            // elapsedTime is the time since the previous frame ended, covering input, update
            // and paint. The loop sleeps only for the rest of a 100 ms slot, so it runs at most
            // about 10 frames a second. A frame that takes 130 ms is followed by no sleep at all.
            long elapsedTime = System.currentTimeMillis() - lastFrameTime;
            if( elapsedTime < 100 )
            {
                try
                {
                    Thread.sleep( 100 - elapsedTime );
                } catch( Exception e )
                {
                }
            }
            lastFrameTime = System.currentTimeMillis();

        }
        // After the loop stops, each layout entry whose slot holds 5 is changed to 10.
        for( int i = 0; i < keyBindingCount; i++ )
        {
            int slot = findKeyIndex( keyBindings[i][0] );
            if( bindingStates[slot] == 5 )
            {
                bindingStates[slot] = 10;
            }
        }
    }

    public void sizeChanged( int w, int h )
    {
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * Stage 1 loads texts, objects and level state; stages 2 to 4 reset object flags, and stage 9
     * prepares the game selection; any other value only runs the refresh steps at the end.
     */
    public void enterStage(int stage) {
        paused = false;
        Runtime.getRuntime();
        if (stage == 1) {
            GameMidlet.initialize();
            String property = System.getProperty("microedition.locale");
            // With no locale property, setLocale receives null; otherwise the locale is
            // upper-cased first.
            if (property != null) {
                property = property.toUpperCase();
            }
            GameMidlet.setLocale(property);
            GameMidlet.loadTexts();
        }
        // Object records are 10 entries wide: entry 8 holds the category, entry 9 its flag.
        switch (stage) {
            case 1:
                {
                    epoch = System.currentTimeMillis();
                    GameMidlet.loadObjects();
                    int length = GameMidlet.objects.length;
                    // Unlike later stages, stage 1 does not clear flags, so it only adds
                    // categories 1 and 2 to whatever loadObjects left.
                    while (--length >= 0) {
                        if (GameMidlet.objectData[length * 10 + 8] == 1) {
                            GameMidlet.objectData[length * 10 + 9] = 1;
                        }
                    }
                    int length1 = GameMidlet.objects.length;
                    while (--length1 >= 0) {
                        if (GameMidlet.objectData[length1 * 10 + 8] == 2) {
                            GameMidlet.objectData[length1 * 10 + 9] = 1;
                        }
                    }
                    levelDifficulty = new short[31];
                    loadGame();
                    initSinCosTable();
                    loadLevelTable();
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
                    int length = GameMidlet.objects.length;
                    while (--length >= 0) {
                        GameMidlet.objectData[length * 10 + 9] = 0;
                    }
                    levelTextId = -1;
                    if (!tutorialMode && !endlessMode) {
                        // The text id depends on the level and is only chosen outside the tutorial
                        // and outside endless mode; level 1 gives 65564.
                        levelTextId = 65564 + currentLevelNumber - 1;
                    }
                    if (levelTextId > -1) {
                        int height = fonts[1].getHeight();
                        String[] lines = GameMidlet.wrapText(GameMidlet.getString(levelTextId), fonts[1], screenWidth - 2, 0);
                        // The area starts a third of the way down the space above mid-screen:
                        // screenHeight 320 and height 16 give (160 - 16) / 3 + 16 = 64, and its
                        // height grows by one font line per wrapped line.
                        setTextArea(5, 0, ((screenHeight >> 1) - height) / 3 + height, screenWidth, height * lines.length, 36);
                    }
                    int length1 = GameMidlet.objects.length;
                    while (--length1 >= 0) {
                        if (GameMidlet.objectData[length1 * 10 + 8] == 2) {
                            GameMidlet.objectData[length1 * 10 + 9] = 1;
                        }
                    }
                    int length2 = GameMidlet.objects.length;
                    while (--length2 >= 0) {
                        if (GameMidlet.objectData[length2 * 10 + 8] == 1) {
                            GameMidlet.objectData[length2 * 10 + 9] = 1;
                        }
                    }
                    // Stage 2 enables categories 1, 2, 3, 5 and 6, while stages 3 and 4 enable 4
                    // in place of 3.
                    int length3 = GameMidlet.objects.length;
                    while (--length3 >= 0) {
                        if (GameMidlet.objectData[length3 * 10 + 8] == 6) {
                            GameMidlet.objectData[length3 * 10 + 9] = 1;
                        }
                    }
                    int length4 = GameMidlet.objects.length;
                    while (--length4 >= 0) {
                        if (GameMidlet.objectData[length4 * 10 + 8] == 5) {
                            GameMidlet.objectData[length4 * 10 + 9] = 1;
                        }
                    }
                    int length5 = GameMidlet.objects.length;
                    while (--length5 >= 0) {
                        if (GameMidlet.objectData[length5 * 10 + 8] == 3) {
                            GameMidlet.objectData[length5 * 10 + 9] = 1;
                        }
                    }
                    loadingTask.command = 20996;
                    lastDirection = 32;
                    break;
                }
            case 3:
                {
                    int length = GameMidlet.objects.length;
                    while (--length >= 0) {
                        GameMidlet.objectData[length * 10 + 9] = 0;
                    }
                    int length1 = GameMidlet.objects.length;
                    while (--length1 >= 0) {
                        if (GameMidlet.objectData[length1 * 10 + 8] == 2) {
                            GameMidlet.objectData[length1 * 10 + 9] = 1;
                        }
                    }
                    int length2 = GameMidlet.objects.length;
                    while (--length2 >= 0) {
                        if (GameMidlet.objectData[length2 * 10 + 8] == 1) {
                            GameMidlet.objectData[length2 * 10 + 9] = 1;
                        }
                    }
                    int length3 = GameMidlet.objects.length;
                    while (--length3 >= 0) {
                        if (GameMidlet.objectData[length3 * 10 + 8] == 6) {
                            GameMidlet.objectData[length3 * 10 + 9] = 1;
                        }
                    }
                    int length4 = GameMidlet.objects.length;
                    while (--length4 >= 0) {
                        if (GameMidlet.objectData[length4 * 10 + 8] == 5) {
                            GameMidlet.objectData[length4 * 10 + 9] = 1;
                        }
                    }
                    int length5 = GameMidlet.objects.length;
                    while (--length5 >= 0) {
                        if (GameMidlet.objectData[length5 * 10 + 8] == 4) {
                            GameMidlet.objectData[length5 * 10 + 9] = 1;
                        }
                    }
                    levelTextId = -1;
                    loadingTask.command = 25092;
                    lastDirection = 48;
                    break;
                }
            case 4:
                {
                    int length = GameMidlet.objects.length;
                    while (--length >= 0) {
                        GameMidlet.objectData[length * 10 + 9] = 0;
                    }
                    int length1 = GameMidlet.objects.length;
                    while (--length1 >= 0) {
                        if (GameMidlet.objectData[length1 * 10 + 8] == 2) {
                            GameMidlet.objectData[length1 * 10 + 9] = 1;
                        }
                    }
                    int length2 = GameMidlet.objects.length;
                    while (--length2 >= 0) {
                        if (GameMidlet.objectData[length2 * 10 + 8] == 1) {
                            GameMidlet.objectData[length2 * 10 + 9] = 1;
                        }
                    }
                    int length3 = GameMidlet.objects.length;
                    while (--length3 >= 0) {
                        if (GameMidlet.objectData[length3 * 10 + 8] == 6) {
                            GameMidlet.objectData[length3 * 10 + 9] = 1;
                        }
                    }
                    int length4 = GameMidlet.objects.length;
                    while (--length4 >= 0) {
                        if (GameMidlet.objectData[length4 * 10 + 8] == 5) {
                            GameMidlet.objectData[length4 * 10 + 9] = 1;
                        }
                    }
                    int length5 = GameMidlet.objects.length;
                    while (--length5 >= 0) {
                        if (GameMidlet.objectData[length5 * 10 + 8] == 4) {
                            GameMidlet.objectData[length5 * 10 + 9] = 1;
                        }
                    }
                    // Index 379 is 37 * 10 + 9, the flag entry of object 37, so this needs at
                    // least 38 objects and is set on top of the category passes.
                    GameMidlet.objectData[379] = 1;
                    levelTextId = -1;
                    loadingTask.command = 29188;
                    lastDirection = 64;
                    break;
                }
            case 9:
                {
                    ProgressTask.progress = 25;
                    Thread.yield();
                    // Layout row 12 holds four entries per slot, so slot n uses indices 4n to 4n +
                    // 3.
                    int slot = GameMidlet.lookupSlot(GameMidlet.linkCommand);
                    // The logo loads only while it is null, and a failed load leaves it null, so
                    // the next entry tries again.
                    if (GameMidlet.operatorLogo == null) {
                        try {
                            GameMidlet.operatorLogo = Image.createImage("/mg/operator.png");
                        } catch (Exception e) {}
                    }
                    // wrap the selected game index around the available games
                    if (GameMidlet.selectedGame > GameMidlet.gameCount - 1) {
                        GameMidlet.selectedGame = 0;
                    }
                    if (GameMidlet.selectedGame < 0) {
                        GameMidlet.selectedGame = GameMidlet.gameCount - 1;
                    }
                    // Each game owns three consecutive ids from 32001: selectedGame 2 gives base
                    // 32007, entry 0 gets 32009 and entry 3 gets 32008.
                    int imageBase = 32001 + GameMidlet.selectedGame * 3;
                    GameMidlet.layouts[12][(slot << 2) + 0] = (short) (imageBase + 2);
                    GameMidlet.layouts[12][(slot << 2) + 3] = (short) (imageBase + 1);
                    try {
                        // File names count from 1, so selectedGame 0 loads /mg/game1.png.
                        String fileName = new StringBuffer().append("game").append(String.valueOf(GameMidlet.selectedGame + 1)).append(".png")
                                .toString();
                        GameMidlet.gamePreview = Image.createImage(new StringBuffer().append("/mg/").append(fileName).toString());
                    } catch (Exception e) {
                        // A failed load sets the preview to null instead of keeping the previous
                        // game's image.
                        GameMidlet.gamePreview = null;
                    }
                    ProgressTask.progress = 100;
                    Thread.yield();
                    screenId = 4;
                    loadingTask.command = 3075;
                    break;
                }
            default:
                break;
        }
        repaintFlags = Integer.MAX_VALUE;
        // The layout, objects and screen are refreshed after every stage value, including ones
        // with no case.
        GameMidlet.refreshLayout();
        GameMidlet.updateObjects();
        configurePerformance();
    }
}
