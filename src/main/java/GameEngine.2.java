import java.io.DataInputStream;
import java.util.Vector;

/**
 * One level's map layers and entity tables live in static fields, so building a new engine
 * replaces the previous level's state and the static instance for every reader.
 */
public final class GameEngine implements GameConstants {
    private final byte[][][] frames;
    private final byte[][] tileData;
    private final int[][][] animFrames;
    private final int[] levelBonus;
    private Vector cachedItems;
    private final int[][][] collisionMaps;
    private final int[][][] cellDirs;
    public static BattleState player;
    private static short cameraX = 0;
    private static short cameraY = 0;
    /**
     * Half the screen in 20-pixel tiles plus a margin of two; a 240-pixel-wide screen gives 240 /
     * 20 + 2 = 14.
     */
    private static int halfTilesWide = GameEngine.screenWidth / 20 + 2;
    private static int halfTilesHigh = GameEngine.screenHeight / 20 + 2;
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
    private boolean jumping;
    int coinCount;
    public static Assets[] enemies;
    private static Turret[] effects;
    private int actorIndex;
    private int firstRow;
    private int firstCol;
    private int gravity;
    private int lastCol;
    private int clipTop;
    private int animFrame2;
    private int animTimer2;
    private int clipRight;
    private int baseX;
    private int baseY;
    private int baseY2;
    private int elapsedTime;
    private Vector actors;
    private int accumulatedDamage;
    private boolean canJump;
    private boolean flagB;
    private int counterA;
    private int state;
    private int nextState;
    private int lastState;
    public boolean mod;
    private Vector activeSprites;
    private BattleHud renderer2;
    private boolean firstVisit;
    private boolean firstUpdate;
    public static GameEngine instance = null;
    private int bossHp;
    private int cooldown;
    private String commandText;
    private int hitRadius;
    private int dashTimer;
    private int phase;
    private boolean flagE;
    private int ladderCount;
    private int[][] hazardMap;
    private int animTimer;
    private int[][] controlPoints;
    private int[] bounds;
    private int comboCount;
    private boolean flagF;
    private boolean flagG;
    private int checkpointX;
    private int bonus;
    private int idleTimerB;
    private int coinsCollected;
    private int choiceIndex;
    private boolean flagH;
    private boolean crouching;
    private boolean attacking;

    /**
     * Per-level tables below are indexed by levelIndex and must stay in step: levels 0 to 5 use
     * only type 91 entries and null collision maps, and the later code relies on that.
     */
    public GameEngine(int levelNumber, int mode) {
        int[][] defaults = {{2}, {0, 45}};
        this.frames = new byte[][][]{{{0, 1, 11, 11, 4, -1}}, {{0, 1, 11, 11, 4, -1}}, {{0, 1, 11, 11, 4, -1}, {1, 1, 13, 1, 4, -1}}, {{0, 1, 9, 11, 4, -1}, {1, 1, 13, 1, 4, -1}}, {{0, 1, 11, 11, 4, -1}}, {{0, 1, 11, 11, 4, -1}}, {{0, 1, 23, 5, 2, 1}, {0, 1, 23, 9, 4, 1}, {1, 1, 21, 25, 2, 1}, {1, 1, 21, 25, 8, 1}, {2, 1, 9, 25, 2, -1}, {3, 1, 11, 5, 4, 1}, {3, 1, 7, 5, 4, 1}, {4, 9, 13, 17, 4, -1}}, {{0, 3, 23, 35, 2, 1}, {0, 3, 23, 29, 4, 1}, {1, 3, 25, 17, 4, 1}, {1, 3, 29, 17, 8, 1}, {2, 3, 13, 27, 8, 1}, {2, 3, 13, 33, 4, 1}, {3, 3, 9, 21, 8, 0}, {3, 3, 17, 21, 2, 0}, {3, 3, 17, 11, 1, 0}, {3, 3, 9, 11, 8, 0}}, {{0, 1, 13, 7, 8, -1}, {1, 2, 17, 15, 8, 2}, {1, 2, 17, 19, 8, 2}, {2, 2, 27, 27, 1, 1}, {2, 2, 23, 27, 8, 1}, {3, 1, 25, 41, 2, -1}, {4, 1, 13, 31, 8, 2}, {4, 1, 13, 35, 4, 2}, {5, 1, 7, 41, 4, 1}, {5, 1, 13, 41, 4, 1}}, {{0, 1, 21, 33, 1, 0}, {0, 1, 15, 33, 8, 0}, {0, 1, 15, 39, 4, 0}, {0, 1, 21, 39, 2, 0}, {1, 1, 25, 17, 4, 1}, {1, 1, 29, 17, 8, 1}, {2, 1, 31, 37, 2, 1}, {2, 1, 31, 31, 4, 1}, {3, 1, 17, 11, 1, 1}, {3, 1, 7, 11, 8, 1}, {3, 1, 7, 21, 4, 1}, {4, 1, 27, 47, 2, -1}, {5, 1, 7, 25, 4, -1}, {6, 9, 13, 39, 4, -1}}, {{0, 4, 9, 13, 4, -1}}, {{0, 1, 17, 7, 8, 2}, {0, 1, 17, 3, 1, 2}, {1, 1, 25, 7, 1, 1}, {1, 1, 25, 3, 8, 1}, {2, 1, 9, 21, 8, 0}, {2, 1, 17, 21, 2, 0}, {2, 1, 17, 11, 1, 0}, {2, 1, 9, 11, 8, 0}, {3, 1, 29, 41, 2, -1}, {4, 1, 17, 41, 2, -1}, {5, 9, 21, 27, 4, -1}}, {{0, 1, 65, 15, 2, 1}, {0, 1, 51, 11, 8, 1}, {1, 1, 55, 5, 8, 1}, {1, 1, 63, 5, 4, 1}, {1, 1, 63, 5, 8, 1}, {2, 1, 55, 15, 2, -1}, {3, 1, 49, 1, 8, -1}, {4, 1, 41, 5, 8, -1}, {5, 1, 9, 13, 4, 1}, {5, 1, 9, 15, 8, 0}, {5, 1, 17, 15, 4, 0}, {5, 1, 17, 11, 2, 1}, {6, 9, 9, 5, 4, -1}}, {{0, 1, 9, 6, 4, -1}, {1, 1, 13, 8, 4, -1}, {2, 1, 17, 6, 4, -1}, {3, 1, 21, 8, 4, -1}, {4, 1, 25, 6, 4, -1}, {5, 1, 29, 8, 4, -1}}, {{0, 3, 13, 21, 8, 0}, {0, 3, 13, 29, 4, 0}, {0, 3, 17, 29, 2, 1}, {0, 3, 17, 21, 1, 0}, {1, 3, 27, 15, 1, 2}, {1, 3, 27, 7, 8, 2}, {2, 3, 17, 7, 8, 1}, {2, 3, 17, 9, 4, 1}, {2, 3, 17, 15, 4, 1}, {3, 3, 13, 15, 2, 1}, {3, 3, 13, 7, 4, 1}}, {{0, 8, 15, 9, 2, 0}, {0, 8, 15, 11, 4, 1}, {0, 8, 19, 11, 4, 0}, {0, 8, 19, 13, 8, 1}, {1, 10, 9, 23, 4, -1}, {2, 8, 13, 29, 2, 0}, {2, 8, 13, 21, 4, 2}, {3, 10, 7, 39, 4, -1}, {4, 8, 13, 43, 2, 0}, {4, 8, 13, 37, 2, 2}, {5, 8, 11, 45, 4, 0}, {5, 8, 17, 45, 2, 2}, {6, 10, 5, 47, 4, -1}}, {{0, 4, 9, 13, 4, -1}, {1, 8, 9, 1, 4, -1}, {2, 8, 9, 23, 4, -1}, {3, 8, 17, 3, 8, -1}, {4, 8, 15, 19, 2, -1}}, {{0, 5, 9, 11, 4, -1}, {1, 7, 9, 7, 4, -1}, {2, 6, 9, 15, 4, -1}}};
        this.tileData = new byte[][]{{0, 3, 27, 25, 2, -1}, {1, 3, 23, 29, 2, -1}, {2, 3, 17, 15, 4, -1}, {3, 3, 19, 33, 4, -1}, {4, 3, 13, 27, 8, -1}, {5, 3, 37, 17, 4, -1}};
        this.animFrames = new int[][][]{{{5, 15, 91}}, {{5, 15, 91}}, {{5, 15, 91}}, {{5, 15, 91}}, {{5, 15, 91}}, {{5, 15, 91}}, {{25, 11, 91}, {23, 11, 28}, {21, 29, 91}, {19, 29, 28}, {7, 3, 91}, {7, 1, 28}, {23, 1, 32}, {5, 21, 32}, {17, 29, 32}}, {{5, 15, 91}, {15, 15, 22}, {21, 9, 22}, {19, 9, 22}, {31, 9, 22}, {21, 15, 22}, {23, 27, 23}, {11, 15, 32}, {29, 13, 32}}, {{3, 41, 91}, {10, 17, 19}, {14, 17, 20}, {10, 25, 19}, {14, 25, 20}, {19, 11, 32}, {23, 37, 32}, {13, 39, 32}}, {{11, 11, 91}, {15, 15, 22}, {21, 9, 22}, {19, 9, 22}, {31, 9, 22}, {21, 15, 22}, {23, 27, 23}, {7, 31, 32}, {27, 51, 32}, {11, 3, 32}}, {{11, 9, 92}, {9, 15, 92}, {7, 19, 92}, {11, 1, 92}, {19, 5, 92}, {15, 19, 92}, {25, 5, 92}, {23, 23, 92}, {27, 23, 32}, {27, 1, 32}, {7, 1, 32}, {7, 23, 32}, {5, 11, 32}}, {{27, 17, 91}, {15, 15, 22}, {21, 9, 22}, {19, 9, 22}, {31, 9, 22}, {21, 15, 22}, {23, 27, 23}, {9, 9, 32}, {17, 27, 32}, {17, 1, 32}, {41, 17, 32}, {27, 45, 32}, {19, 25, 32}}, {{9, 1, 91}, {65, 15, 32}, {41, 1, 32}, {35, 1, 32}, {29, 15, 32}, {13, 11, 32}, {13, 7, 32}, {59, 9, 32}, {45, 9, 32}}, {{9, 8, 32}, {11, 8, 32}}, {{11, 7, 21}, {9, 7, 21}, {15, 7, 22}, {19, 23, 22}, {21, 17, 23}, {21, 21, 10000}, {15, 21, 10000}, {25, 3, 32}, {25, 19, 32}, {21, 29, 32}, {15, 25, 32}, {9, 23, 32}, {7, 13, 32}, {15, 7, 32}}, {{17, 55, 91}, {15, 7, 32}, {13, 1, 32}, {17, 11, 32}, {9, 19, 32}, {7, 31, 32}, {21, 33, 32}, {5, 43, 32}}, {{11, 9, 92}}, {null}};
        this.levelBonus = new int[]{0, 0, 0, 0, 0, 0, 5000, 6000, 7000, 8000, 9000, 10000, 12000, 14000, 16000, 18000, 20000, 30000};
        this.collisionMaps = new int[][][]{{null}, {null}, {null}, {null}, {null}, {null}, {{23, 1, 99, 0}, {5, 21, 99, 1}, {17, 29, 99, 2}}, {{11, 15, 99, 0}, {29, 13, 99, 1}}, {{19, 11, 100, 0}, {23, 37, 100, 1}, {13, 39, 100, 2}}, {{7, 31, 100, 0}, {27, 51, 100, 1}, {11, 3, 99, 2}}, {{27, 23, 101, 0}, {27, 1, 99, 1}, {7, 1, 100, 2}, {7, 23, 101, 3}, {5, 11, 101, 4}}, {{9, 9, 100, 0}, {16, 27, 100, 1}, {17, 1, 99, 2}, {41, 17, 101, 3}, {27, 45, 101, 4}, {19, 25, 101, 5}}, {{65, 15, 102, 0}, {41, 1, 102, 1}, {35, 1, 99, 2}, {29, 15, 101, 3}, {13, 11, 101, 4}, {13, 7, 100, 5}, {59, 9, 102, 6}, {45, 9, 100, 7}}, {{9, 8, 102, 0}, {11, 8, 101, 1}}, {{25, 3, 102, 0}, {25, 19, 99, 1}, {21, 29, 100, 2}, {15, 25, 101, 3}, {9, 23, 102, 4}, {7, 13, 100, 5}, {15, 7, 101, 6}}, {{13, 1, 99, 0}, {17, 11, 100, 1}, {9, 19, 101, 2}, {7, 31, 102, 3}, {21, 33, 102, 4}, {5, 43, 102, 5}}, {null}, {null}};
        this.cellDirs = new int[][][]{{{-2, -2}, {-2, -1}, {-3, -1}, {-4, 0}, {-3, 1}, {-2, 1}, {-2, 2}}, {{2, -2}, {1, -2}, {1, -3}, {0, -4}, {-1, -3}, {-1, -2}, {-2, -2}}, {{2, -2}, {2, -1}, {3, -1}, {4, 0}, {3, 1}, {2, 1}, {2, 2}}, {{2, 2}, {1, 2}, {1, 3}, {0, 4}, {-1, 3}, {-1, 2}, {-2, 2}}};
        this.leftEdge = 0;
        this.offsetY = 0;
        this.moveCount = 0;
        this.bottomEdge = 0;
        this.minX = (short)(-halfTilesWide);
        this.minY = (short)(-halfTilesHigh);
        this.exitX = 0;
        this.exitY = 0;
        this.tileFlags = null;
        this.frameIndex = 0;
        this.gameOver = false;
        this.score = 0;
        this.level = 0;
        this.fleeing = false;
        this.hitPoints = 0;
        this.jumping = false;
        this.coinCount = 0;
        this.actorIndex = -1;
        this.firstRow = 0;
        this.firstCol = 0;
        this.gravity = 0;
        this.lastCol = 0;
        this.clipTop = 0;
        this.animFrame2 = 0;
        this.animTimer2 = 0;
        this.clipRight = 0;
        this.baseX = 0;
        this.baseY = 0;
        this.baseY2 = 0;
        this.elapsedTime = 0;
        this.accumulatedDamage = 10000;
        this.canJump = false;
        this.flagB = false;
        this.counterA = 0;
        this.state = 0;
        this.nextState = 2;
        this.lastState = 0;
        this.mod = false;
        this.renderer2 = null;
        this.firstVisit = true;
        this.firstUpdate = true;
        this.bossHp = 0;
        this.cooldown = 0;
        this.commandText = "";
        this.hitRadius = 30;
        this.dashTimer = 140;
        this.phase = 0;
        this.flagE = false;
        this.ladderCount = 4;
        this.hazardMap = new int[17][2];
        this.animTimer = 0;
        this.controlPoints = new int[][]{{0, 0}, {60, 120}, {120, 120}, {240, 0}};
        this.bounds = new int[24];
        this.comboCount = 0;
        this.flagF = false;
        this.flagG = false;
        this.checkpointX = -1;
        this.bonus = 0;
        this.idleTimerB = 0;
        this.coinsCollected = 0;
        this.choiceIndex = 40;
        this.flagH = false;
        this.crouching = false;
        this.attacking = false;
        // mode 3 remembers the requested level and plays one of two fixed maps instead
        if (mode == 3) {
            powerLevel = levelNumber;
            if (levelNumber < 4) {
                levelNumber = 10;
            } else {
                levelNumber = 17;
            }
        }

        // levelIndex and instance must be set before loadMapData, which reads the resource through
        // instance and applies a level-specific override by levelIndex.
        animating = false;
        levelIndex = levelNumber;
        instance = this;
        // setupLevel assigns the same value again.
        this.coinCount = mode;
        loadMapData(this.levelFiles[levelIndex]);
        setupLevel(mode);
    }

    /**
     * File layout is one width byte, one height byte, then five row-major width-by-height byte
     * layers in a fixed order; reordering the loops below changes which layer each block lands in.
     */
    private static void loadMapData(String path) {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
            // read() yields 0 to 255, or -1 at end of stream, which makes the array allocation
            // below throw.
            mapWidth = stream.read();
            mapHeight = stream.read();
            mapCells = new byte[mapHeight][mapWidth];
            collisionMap = new byte[mapHeight][mapWidth];
            blockMap = new byte[mapHeight][mapWidth];
            cellFlags = new byte[mapHeight][mapWidth];
            enemyData = new byte[mapHeight][mapWidth];
            itemData = new byte[mapHeight][mapWidth];

            int row;
            int col;
            for(row = 0; row < mapHeight; ++row) {
                for(col = 0; col < mapWidth; ++col) {
                    mapCells[row][col] = stream.readByte();
                }
            }

            for(row = 0; row < mapHeight; ++row) {
                for(col = 0; col < mapWidth; ++col) {
                    collisionMap[row][col] = stream.readByte();
                }
            }

            for(row = 0; row < mapHeight; ++row) {
                for(col = 0; col < mapWidth; ++col) {
                    blockMap[row][col] = stream.readByte();
                }
            }

            for(row = 0; row < mapHeight; ++row) {
                for(col = 0; col < mapWidth; ++col) {
                    cellFlags[row][col] = stream.readByte();
                }
            }

            for(row = 0; row < mapHeight; ++row) {
                for(col = 0; col < mapWidth; ++col) {
                    enemyData[row][col] = stream.readByte();
                    // itemData starts as a copy of the enemy layer, so the neighbour clearing
                    // below changes item cells only and leaves enemyData as loaded.
                    itemData[row][col] = enemyData[row][col];
                }
            }

            // Overrides applied after loading, so they replace whatever the file holds at these
            // four cells.
            if (levelIndex == 13) {
                enemyData[41][6] = 16;
                enemyData[41][8] = 16;
                enemyData[7][6] = 16;
                enemyData[7][8] = 16;
            }

            stream.close();

            // clear the item cells next to every cell whose low four flag bits are all set
            for(row = 0; row < mapHeight; ++row) {
                for(col = 0; col < mapWidth; ++col) {
                    if ((cellFlags[row][col] & 15) == 15) {
                        // A cell with all four low flag bits set must lie at least one cell in
                        // from every edge, or these writes throw and the catch below ends the
                        // pass.
                        itemData[row - 1][col] = 0;
                        itemData[row + 1][col] = 0;
                        itemData[row][col + 1] = 0;
                        itemData[row][col - 1] = 0;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is only printed; layers allocated before the failure stay partly filled
            // and the constructor carries on.
            ex.printStackTrace();
        }

    }

    /**
     * mode selects how the level script is patched: 1, 2 and 3 rewrite rows in place; any other
     * value leaves the script alone and sets hitPoints to 1.
     */
    private void setupLevel(int mode) {
        this.renderer2 = new BattleHud();
        this.renderer2.loadLayout();
        this.actors = new Vector();
        this.cachedItems = new Vector();
        this.firstVisit = true;
        this.crouching = false;
        this.flagH = false;
        this.attacking = false;
        player = new BattleState(this.levelSettings[levelIndex][0], this.levelSettings[levelIndex][1], this.levelSettings[levelIndex][0], this.levelSettings[levelIndex][2], this.levelSettings[levelIndex][3]);
        this.activeSprites = new Vector();
        this.activeSprites.addElement(player);
        // Read after addElement, so the player's slot is 1, not 0.
        player.slot = this.activeSprites.size();
        this.coinCount = mode;
        // This is the script array itself, not a copy, so the edits below persist in levelScripts
        // and are seen by later loads of the same level.
        exitZones = this.levelScripts[levelIndex];
        int index;
        int i;
        if (mode == 2 || mode == 3) {
            exitZones[0][0] = 2;

            // The script must hold a row with column 4 equal to 5 after row 0, or this search runs
            // past the end and throws.
            for(index = 1; exitZones[index][4] != 5; ++index) {
            }

            exitZones[index][0] = -1;
            exitZones[index][1] = -1;
            exitZones[index][2] = -1;
            exitZones[index][3] = -1;

            // Likewise a row with column 4 equal to 7 is required; the row just before it is
            // rewritten to type 0 with value 50.
            for(index = 1; exitZones[index][4] != 7; ++index) {
            }

            --index;
            exitZones[index][5] = 50;
            exitZones[index][4] = 0;
            // Level 7 also blanks the coordinates of the row two past the rewritten one.
            if (levelIndex == 7) {
                exitZones[index + 2][0] = -1;
                exitZones[index + 2][1] = -1;
                exitZones[index + 2][2] = -1;
                exitZones[index + 2][3] = -1;
            }

            // hitPoints keeps the index of the rewritten script row.
            this.hitPoints = index;
        } else if (mode == 1) {
            exitZones[0][0] = 1;

            // A row with column 4 equal to 0 must exist after row 0; the first such row gets 49
            // and every later one gets -1.
            for(i = 1; exitZones[i][4] != 0; ++i) {
            }

            exitZones[i][5] = 49;
            this.hitPoints = i;

            for(i = i + 1; i < exitZones.length; ++i) {
                if (exitZones[i][4] == 0) {
                    exitZones[i][5] = -1;
                }
            }
        } else {
            this.hitPoints = 1;
        }

        this.buildSprites(this.frames[levelIndex]);
        int count = 0;
        // A level whose entry is {null} has no objects, leaving count at 0 and effects with only
        // the five reserved slots.
        if (this.animFrames[levelIndex][0] != null) {
            count = this.animFrames[levelIndex].length;
        }

        // the first five slots stay free, level objects start at index 5
        effects = new Turret[count + 1 + 4];

        // Entry i of the level's object table always maps to effects[i + 5]; slots of type 32
        // objects that are not created stay null, so readers must check for null.
        for(i = 0; i < 5; ++i) {
            effects[i] = null;
        }

        Turret turret;
        for(i = 0; i < count; ++i) {
            switch(this.animFrames[levelIndex][i][2]) {
                // Type 32 objects occur only from level 6 on, so levelIndex - 6 below is never
                // negative.
                case 32:
                    // With no collision entries for the level, type 32 objects are never created.
                    if (this.collisionMaps[levelIndex][0] != null) {
                        // A slot list with at most one element creates every type 32 object;
                        // otherwise an object is created only when a collision entry at the same
                        // coordinates has an id (column 3) not found in the list from index 1 on.
                        if (Progress.slotLists[levelIndex - 6].size() > 1) {
                            for(int j = 0; j < this.collisionMaps[levelIndex].length; ++j) {
                                // Element 0 of the slot list is skipped by starting indexOf at 1.
                                if (this.collisionMaps[levelIndex][j][0] == this.animFrames[levelIndex][i][0] && this.collisionMaps[levelIndex][j][1] == this.animFrames[levelIndex][i][1] && Progress.slotLists[levelIndex - 6].indexOf(new Integer(this.collisionMaps[levelIndex][j][3]), 1) == -1) {
                                    turret = new Turret(this.animFrames[levelIndex][i][0], this.animFrames[levelIndex][i][1], this.animFrames[levelIndex][i][2]);
                                    // Several matching collision entries at the same coordinates
                                    // each create a new Turret, and the last one stays in the
                                    // slot.
                                    effects[i + 5] = turret;
                                }
                            }
                        } else {
                            turret = new Turret(this.animFrames[levelIndex][i][0], this.animFrames[levelIndex][i][1], this.animFrames[levelIndex][i][2]);
                            effects[i + 5] = turret;
                        }
                    }
                    break;
                default:
                    turret = new Turret(this.animFrames[levelIndex][i][0], this.animFrames[levelIndex][i][1], this.animFrames[levelIndex][i][2]);
                    effects[i + 5] = turret;
            }
        }

        this.minX = (short)(-halfTilesWide);
        this.minY = (short)(-halfTilesHigh);
        alarmed = false;
        cameraX = cameraY = 200;
        this.centerOn(player.tileX, player.tileY);
        player.refresh();
        this.updateView();
        this.updatePlayerCell();
        this.renderer2.allocUnitStats(enemies.length);
        this.renderer2.loadCard(player);
        this.renderer2.loadUnits(enemies);
        player.animation.start();
    }

}
