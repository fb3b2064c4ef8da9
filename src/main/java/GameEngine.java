import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Per-level tables plus play state. Most fields are static, so their values belong to the class,
 * outlive any single GameEngine and are shared by every instance.
 */
public final class GameEngine implements GameConstants
{
    /**
     * Entry i names the map file for level i. Names repeat (tutorial.bin six times, level02.bin
     * three times, level05.bin twice), so the index, not the file, picks the row in levelSettings
     * and the script in animFrames. All three arrays hold 18 entries and must keep the same
     * length.
     */
    private final String[] levelFiles = {
        "tutorial.bin", "tutorial.bin", "tutorial.bin", "tutorial.bin", "tutorial.bin", "tutorial.bin", "level01.bin", "level02.bin", "level03.bin", "level02.bin",
        "level05.bin", "level02.bin", "level07.bin", "level08.bin", "level09.bin", "level10.bin", "level05.bin", "level12.bin"
    };
    /**
     * Four values per level. The first two of each row match the pair that opens the rows of that
     * level's script below. For example, index 3 has {15, 5, 8, 0} and its script rows start {15,
     * 5, 15, 5, ...}, so change both together. In the scripts, each row after the single-value
     * first row starts with one pair written twice or with four -1s. Position 4 then holds a code
     * that sets how many numbers follow: 1 and 7 take two; 0, 6 and 10 take one; 5, 8 and 9 take
     * none. Every script has one 7, 495, 496 row and, later, one 7, 495, 497 row. The number after
     * a 0 or 10 code is never reused across scripts.
     */
    private final int[][] levelSettings = {
        {21, 3, 1, 0}, {21, 3, 1, 0}, {21, 3, 1, 0}, {15, 5, 8, 0}, {21, 3, 1, 0}, {21, 3, 1, 0}, {33, 3, 1, 0}, {33, 9, 8, 0}, {21, 1, 8, 0}, {35, 31, 1, 0},
        {29, 13, 1, 0}, {9, 1, 8, 1}, {69, 9, 8, 1}, {39, 6, 1, 0}, {23, 25, 2, 1}, {17, 1, 8, 0}, {29, 13, 1, 1}, {23, 11, 1, 0}
    };
    // one script per level, indexed like levelFiles
    private final int animFrames[][][] = {
        {   //0
            {1},
            {21, 3, 21, 3, 0, 0},
            {21, 3, 21, 3, 1, 5, 15},
            {21, 3, 21, 3, 6, 30},
            {21, 3, 21, 3, 1, 21, 3},
            {21, 3, 21, 3, 7, 495, 496},
            {5, 15, 5, 15, 5},
            {-1, -1, -1, -1, 7, 495, 497},
            {-1, -1, -1, -1, 0, 1}
        },
        {   //1
            {1},
            {21, 3, 21, 3, 0, 2},
            {21, 3, 21, 3, 1, 5, 15},
            {21, 3, 21, 3, 6, 30},
            {21, 3, 21, 3, 1, 21, 3},
            {21, 3, 21, 3, 7, 495, 496},
            {5, 15, 5, 15, 5},
            {21, 3, 21, 3, 7, 495, 497},
            {5, 15, 5, 15, 0, 3}
        },
        {   //2
            {1},
            {21, 3, 21, 3, 0, 4},
            {21, 3, 21, 3, 1, 5, 15},
            {21, 3, 21, 3, 6, 30},
            {21, 3, 21, 3, 1, 21, 3},
            {21, 3, 21, 3, 7, 495, 496},
            {5, 15, 5, 15, 5},
            {21, 3, 21, 3, 7, 495, 497}
        },
        {   //3
            {1},
            {15, 5, 15, 5, 0, 5},
            {15, 5, 15, 5, 1, 5, 15},
            {15, 5, 15, 5, 6, 30},
            {15, 5, 15, 5, 1, 21, 3},
            {15, 5, 15, 5, 7, 495, 496},
            {5, 15, 5, 15, 5},
            {21, 3, 21, 3, 7, 495, 497}
        },
        {   //4
            {2},
            {21, 3, 21, 3, 0, 6},
            {21, 3, 21, 3, 7, 495, 496},
            {-1, -1, -1, -1, 5},
            {-1, -1, -1, -1, 7, 495, 497}
        },
        {   //5
            {0},
            {21, 3, 21, 3, 0, 7},
            {21, 3, 21, 3, 1, 5, 15},
            {21, 3, 21, 3, 6, 30},
            {21, 3, 21, 3, 1, 21, 3},
            {21, 3, 21, 3, 7, 495, 496},
            {5, 15, 5, 15, 5},
            {21, 3, 21, 3, 7, 495, 497},
            {21, 3, 21, 3, 0, 8}

        },
        {   //6
            {0},
            {33, 3, 33, 3, 10, 9},
            {33, 3, 33, 3, 0, 10},
            {33, 3, 33, 3, 1, 23, 9},
            {33, 3, 33, 3, 6, 20},
            {33, 3, 33, 3, 1, 21, 27},
            {33, 3, 33, 3, 6, 20},
            {33, 3, 33, 3, 1, 7, 3},
            {33, 3, 33, 3, 6, 20},
            {33, 3, 33, 3, 1, 13, 17},
            {33, 3, 33, 3, 6, 10},
            {33, 3, 33, 3, 0, 11},
            {33, 3, 33, 3, 1, 33, 3},
            {33, 3, 33, 3, 7, 495, 496},
            {25, 11, 25, 11, 0, 12},
            {21, 29, 21, 29, 0, 13},
            {7, 3, 7, 3, 5},
            {-1, -1, -1, -1, 0, 14},
            {-1, -1, -1, -1, 7, 495, 497},
            {-1, -1, -1, -1, 8}

        },
        {   //7
            {3},
            {33, 9, 33, 9, 0, 15},
            {33, 9, 33, 9, 7, 495, 496},
            {33, 9, 33, 9, 0, 50},
            {-1, -1, -1, -1, 1, 5, 15},
            {-1, -1, -1, -1, 6, 30},
            {5, 15, 5, 15, 5},
            {-1, -1, -1, -1, 0, 16},
            {-1, -1, -1, -1, 7, 495, 497},
            {-1, -1, -1, -1, 8}
        },
        {   //8
            {0},
            {21, 1, 21, 1, 0, 17},
            {21, 1, 21, 1, 1, 3, 41},
            {21, 1, 21, 1, 6, 30},
            {21, 1, 21, 1, 1, 21, 1},
            {21, 1, 21, 1, 7, 495, 496},
            {3, 41, 3, 41, 5},
            {-1, -1, -1, -1, 0, 18},
            {-1, -1, -1, -1, 7, 495, 497},
            {-1, -1, -1, -1, 8}

        },
        {   //9
            {0},
            {35, 31, 35, 31, 0, 19},
            {35, 31, 35, 31, 1, 11, 11},
            {35, 31, 35, 31, 6, 30},
            {35, 31, 35, 31, 1, 35, 31},
            {35, 31, 35, 31, 7, 495, 496},
            {11, 11, 11, 11, 5},
            {-1, -1, -1, -1, 7, 495, 497},
            {-1, -1, -1, -1, 8}

        },
        {   //10
            {2},
            {29, 13, 29, 13, 0, 20},
            {29, 13, 29, 13, 1, 9, 13},
            {29, 13, 29, 13, 6, 30},
            {29, 13, 29, 13, 0, 21},
            {29, 13, 29, 13, 1, 29, 13},
            {29, 13, 29, 13, 7, 495, 496},
            {-1, -1, -1, -1, 5},
            {-1, -1, -1, -1, 0, 23},
            {-1, -1, -1, -1, 7, 495, 497},
            {-1, -1, -1, -1, 0, 24},
            {-1, -1, -1, -1, 8}
        },
        {// 11
            {0},
            {9, 1, 9, 1, 0, 25},
            {9, 1, 9, 1, 1, 27, 17},
            {9, 1, 9, 1, 6, 30},
            {9, 1, 9, 1, 1, 9, 1},
            {9, 1, 9, 1, 7, 495, 496},
            {27, 17, 27, 17, 0, 26},
            {27, 17, 27, 17, 9},
            {-1, -1, -1, -1, 5},
            {-1, -1, -1, -1, 0, 27},
            {-1, -1, -1, -1, 7, 495, 497},
            {-1, -1, -1, -1, 8}
        },
        {// 12
            {0},
            {69, 9, 69, 9, 0, 28},
            {69, 9, 69, 9, 1, 9, 1},
            {69, 9, 69, 9, 6, 30},
            {69, 9, 69, 9, 1, 69, 9},
            {69, 9, 69, 9, 7, 495, 496},
            {9, 1, 9, 1, 5},
            {-1, -1, -1, -1, 0, 29},
            {-1, -1, -1, -1, 7, 495, 497},
            {-1, -1, -1, -1, 8}
        },
        {   //13
            {2},
            {39, 6, 39, 6, 10, 30},
            {39, 6, 39, 6, 0, 31},
            {39, 6, 39, 6, 7, 495, 496},
            {-1, -1, -1, -1, 5},
            {-1, -1, -1, -1, 7, 495, 497},
            {-1, -1, -1, -1, 8}

        },
        {   //14
            {0},
            {23, 25, 23, 25, 10, 33},
            {23, 25, 23, 25, 0, 34},
            {23, 25, 23, 25, 7, 495, 496},
            {5, 13, 5, 13, 5},
            {-1, -1, -1, -1, 0, 39},
            {-1, -1, -1, -1, 7, 495, 497},
            {-1, -1, -1, -1, 8}
        },
        {   //15
            {0},
            {17, 1, 17, 1, 0, 40},
            {17, 1, 17, 1, 1, 17, 55},
            {17, 1, 17, 1, 6, 30},
            {17, 1, 17, 1, 1, 17, 1},
            {17, 1, 17, 1, 7, 495, 496},
            {17, 55, 17, 55, 5},
            {-1, -1, -1, -1, 0, 41},
            {-1, -1, -1, -1, 7, 495, 497},
            {-1, -1, -1, -1, 8}

        },
        {   //16
            {2},
            {29, 13, 29, 13, 0, 42},
            {29, 13, 29, 13, 1, 9, 13},
            {29, 13, 29, 13, 0, 43},
            {29, 13, 29, 13, 1, 29, 13},
            {29, 13, 29, 13, 7, 495, 496},
            {-1, -1, -1, -1, 5},
            {-1, -1, -1, -1, 0, 45},
            {-1, -1, -1, -1, 7, 495, 497},
            {-1, -1, -1, -1, 8}

        },
        { //17
            {2},
            {23, 11, 23, 11, 0, 46},
            {23, 11, 23, 11, 1, 9, 11},
            {23, 11, 23, 11, 6, 30},
            {23, 11, 23, 11, 1, 23, 11},
            {23, 11, 23, 11, 7, 495, 496},
            {-1, -1, -1, -1, 5},
            {-1, -1, -1, -1, 0, 48},
            {-1, -1, -1, -1, 7, 495, 497}

        }
    };
    /**
     * These finals get no value here, so every constructor has to assign each exactly once or the
     * class will not compile.
     */
    private final byte[][][] tileData;
    private final byte frames[][];
    private final int[][][] levelScripts;
    private final int[] levelBonus;
    private Vector cachedItems;
    private String statusText;
    private final int[][][] collisionMaps;
    private final int[][][] triggerData;
    public static BattleState player;
    public static short scrollX = 0;
    public static short scrollY = 0;
    private static short animFrame = 0;
    private static short animPhase = 0;
    private static short cameraX = 0;
    private static short cameraY = 0;
    private static short dirX = 0;
    private static short dirY = 0;
    /**
     * Starting screen size in pixels. The fields below derive from it once, when the class loads.
     */
    private static short screenWidth = 240;
    private static short screenHeight = 320;
    /**
     * 240 / 20 + 2 = 14 and 320 / 20 + 2 = 18. These read screenWidth and screenHeight, so they
     * must stay declared after them.
     */
    private static int halfTilesWide = screenWidth / 20 + 2;
    private static int halfTilesHigh = screenHeight / 20 + 2;
    /**
     * 14 * 20 = 280 and 18 * 20 = 360. Being final, these keep the load-time values even if the
     * screen size fields change later.
     */
    public static final int MAP_PIXEL_WIDTH = halfTilesWide * 20;
    public static final int MAP_PIXEL_HEIGHT = halfTilesHigh * 20;
    public static Image backgroundImage = null;
    public static Painter bufferGraphics = null;
    private int leftEdge;
    private int offsetY;
    private int moveCount;
    private int bottomEdge;
    private short minX;
    private short minY;
    private short exitX;
    private short exitY;
    private short[][] tileFlags;
    private int frameIndex;
    private static boolean animating = false;
    private boolean gameOver;
    private int score;
    private int level;
    private boolean fleeing;
    private static int animTick = 0;
    public static int levelIndex = 0;
    private static int powerLevel = 0;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    private static byte[][] mapCells = null;
    public static byte[][] collisionMap = null;
    private static byte[][] blockMap = null;
    public static byte[][] cellFlags = null;
    public static byte[][] enemyData = null;
    public static byte[][] itemData = null;
    private static boolean alarmed = false;
    private static int[][] exitZones;
    private int hitPoints;
    public static boolean actionPending = false;
    private boolean jumping;
    int coinCount;
    public static Enemy[] enemies;
    private static Effect[] effects;
    private int actorIndex;
    private int firstRow;
    private int firstCol;
    private int gravity;
    private int lastCol;
    private int clipTop;
    private int animFrame2;
    private int animTimer2;
    private int clipRight;
    private static int blinkTimer = 0;
    private static int blinkPhase = 0;
    private int baseX;
    private int baseY;
    private int baseY2;
    private int elapsedTime;
    private Vector actors;
    private int accumulatedDamage;
    private boolean cameraLocked;
    private boolean mapDirty;
    private int stepCounter;
    private int state;
    private int nextState;
    private int lastState;
    public boolean debugMode;
    private Vector activeSprites;
    private BattleHud renderer;
    private boolean firstVisit;
    private boolean hintShown;
    /**
     * Static, so one reference is shared across the program. It stays null until something assigns
     * it.
     */
    public static GameEngine instance = null;
    private int respawnX;
    private static int alarmTimer = 0;
    private static int cautionTimer = 0;
    private static boolean alarmPlayed = false;
    private int bossHp;
    private int cooldown;
    private String commandText;
    private int retryCount;
    private int dashTimer;
    private int phase;
    private boolean canJump;
    private int ladderCount;
    private int[][] hazardMap;
    private int animTimer;
    private int[][] controlPoints;
    private int[] bounds;
    private int comboCount;
    private boolean bossActive;
    private boolean bossDefeated;
    private int checkpointX;
    private int bonus;
    private int idleTimer;
    private static int levelTimer = 0;
    private int coinsCollected;
    private int choiceIndex;
    private boolean crouching;
    private boolean attacking;
    private boolean levelComplete;
}
