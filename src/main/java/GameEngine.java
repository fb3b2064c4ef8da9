/*
 * Runs one level of a turn-based tile game. The constructor picks a level index, loadMapData reads
 * the map resource into static byte layers, and setupLevel builds the player, the enemies from
 * levelEnemies and the effect slots from levelObjects, and patches the level script. Each frame
 * handleInput rechecks script zones; when requestedState differs from state it runs finishEvent
 * for the old state and handleEvent for the new one, then the per-state logic, and ends with one
 * stepScroll. draw copies a wrapping background buffer that updateView fills through drawCell,
 * then paints sprites sorted by layer and the overlays. Scroll position, map layers, enemies,
 * effects and alarm timers sit in static fields, so only one engine's level data is live at a
 * time.
 */
import java.util.Vector;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static instance field points at the most recently constructed engine. loadMapData reaches
 * the resource loader through it, so it must be set before any map is read.
 */
public final class GameEngine implements GameConstants
{
    /**
     * Entry i names the map file for level i. Names repeat (tutorial.bin six times, level02.bin
     * three times, level05.bin twice), so the index, not the file, picks the row in levelSettings
     * and the script in levelScripts. All three arrays hold 18 entries and must keep the same
     * length.
     */
    private final String[] levelFiles = {
        "tutorial.bin", "tutorial.bin", "tutorial.bin", "tutorial.bin", "tutorial.bin", "tutorial.bin", "level01.bin", "level02.bin", "level03.bin", "level02.bin",
        "level05.bin", "level02.bin", "level07.bin", "level08.bin", "level09.bin", "level10.bin", "level05.bin", "level12.bin"
    };
    /**
     * One row per level index, read only by setupLevel. Column 0 is passed as the first and third
     * BattleState argument, column 1 as the second, and columns 2 and 3 as the fourth and fifth.
     * Columns 0 and 1 repeat the first zone box of the level's script: for example level 6 has
     * {33, 3}, and its script rows start with {33, 3, 33, 3, ...}.
     */
    private final int[][] levelSettings = {
        {21, 3, 1, 0}, {21, 3, 1, 0}, {21, 3, 1, 0}, {15, 5, 8, 0}, {21, 3, 1, 0}, {21, 3, 1, 0}, {33, 3, 1, 0}, {33, 9, 8, 0}, {21, 1, 8, 0}, {35, 31, 1, 0},
        {29, 13, 1, 0}, {9, 1, 8, 1}, {69, 9, 8, 1}, {39, 6, 1, 0}, {23, 25, 2, 1}, {17, 1, 8, 0}, {29, 13, 1, 1}, {23, 11, 1, 0}
    };
    // one script per level, indexed like levelFiles
    private final int levelScripts[][][] = {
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
     * Per-level enemy records of six bytes: [0] enemy id, [1] the fourth Assets argument, [2] and
     * [3] the start cell, and [2] to [5] copied into that enemy's record table. buildEnemies sizes
     * enemies from the id in the last record, so records must be grouped by id with the largest id
     * last.
     */
    private final byte[][][] levelEnemies;
    /**
     * Enemy records in the levelEnemies layout. Script command 9 kills every live enemy and builds
     * this set in their place.
     */
    private final byte replacementEnemies[][];
    /**
     * Per-level (row, column, frame) triples. setupLevel turns entry i into a Turret in effects[i
     * + 5]; frame-32 entries are first checked against levelPickups and the level's slot list.
     */
    private final int[][][] levelObjects;
    /**
     * Fixed amount per level index, added to the score by script command 8. Levels 0 to 5 add
     * nothing.
     */
    private final int[] levelBonus;
    /**
     * Item codes picked up during this level, in pickup order. Script command 8 adds their count
     * to the level's stored total, and awardRewards turns each code into owned definitions.
     */
    private Vector cachedItems;
    /**
     * Text drawn above the player for 40 frames after a pickup. statusTextTimer counts those
     * frames.
     */
    private String statusText;
    /**
     * Per-level (row, column, item code, id) entries. Row and column match a frame-32 entry of
     * levelObjects, the item code picks the status text and the reward, and the id is what
     * GameCanvas.slotLists records as collected.
     */
    private final int[][][] levelPickups;
    /**
     * Four sets of seven (row, column) offsets, one for each facing 1, 2, 4 and 8 as chosen in
     * state 7. collectPath doubles every offset; entry 3 points straight ahead, so {-4, 0} in set
     * 0 reaches 8 rows up.
     */
    private final int[][][] cellDirs;
    /**
     * The player unit, built by setupLevel and dropped by dispose.
     */
    public static BattleState player;
    /**
     * Pixel position of the screen's top-left corner on the map. scrollBy keeps scrollX between
     * -scrollMarginX and mapWidth * 20 - screenWidth + scrollMarginX, and scrollY the same way.
     */
    public static short scrollX = 0;
    public static short scrollY = 0;
    /**
     * Distance scrollBy was pushed past a limit. Movement the other way pays it back before
     * scrollX or scrollY move again; centerOn and the state 22 pan reset it to 0.
     */
    private static short scrollOverflowX = 0;
    private static short scrollOverflowY = 0;
    /**
     * How far past each map edge, in pixels, the view may go. setupLevel and handleEvent(7) set
     * 200; finishEvent(7) sets 0.
     */
    private static short scrollMarginX = 0;
    private static short scrollMarginY = 0;
    private static short dirX = 0;
    private static short dirY = 0;
    /**
     * Screen size in pixels. The state 11, 12 and 22 overlays clip to the literal 240 by 320
     * instead.
     */
    private static short screenWidth = 240;
    private static short screenHeight = 320;
    /**
     * The background buffer holds two more tiles than the screen in each direction: 240 / 20 + 2 =
     * 14 columns and 320 / 20 + 2 = 18 rows.
     */
    private static int bufferTilesWide = screenWidth / 20 + 2;
    private static int bufferTilesHigh = screenHeight / 20 + 2;
    /**
     * Buffer size in pixels: 14 * 20 = 280 wide and 18 * 20 = 360 high.
     */
    public static final int MAP_PIXEL_WIDTH = bufferTilesWide * 20;
    public static final int MAP_PIXEL_HEIGHT = bufferTilesHigh * 20;
    /**
     * Ring buffer of pre-drawn map cells. The first updateView creates it, and reset() drops it.
     */
    public static Image backgroundImage = null;
    public static Painter bufferGraphics = null;
    /**
     * Where the view starts inside the ring buffer (left, top), and how much buffer lies right of
     * and below that point. updateView sets them and draw uses them for its four drawImage calls.
     */
    private int leftEdge;
    private int topEdge;
    private int rightEdge;
    private int bottomEdge;
    /**
     * Tile coordinates of the buffer window drawn so far. Starting at -bufferTilesWide and
     * -bufferTilesHigh makes the next updateView treat every visible cell as new.
     */
    private short minX;
    private short minY;
    /**
     * Set to 96 or -96 while panning in state 22; shifted right by 3 this moves the view 12 pixels
     * per frame.
     */
    private short panSpeedX;
    private short panSpeedY;
    /**
     * Waypoints of the view centre, built by startScrollTo and used one per frame by stepScroll.
     * It is null when no scroll runs.
     */
    private short[][] scrollPath;
    private int scrollPathIndex;
    /**
     * True while scrollPath is being used. Several states wait for it to clear before acting.
     */
    private static boolean scrolling = false;
    /**
     * Set by script command 1. While it is set and lastState is not 2, handleInput only advances
     * the pan; stepScroll clears it at the end of the path.
     */
    private boolean scriptedPan;
    /**
     * Target of the current or last path. A new request for the same target is ignored unless
     * rebuildScrollPath is set.
     */
    private int scrollTargetX;
    private int scrollTargetY;
    private boolean rebuildScrollPath;
    /**
     * Vertical offset added to level 13's animated tiles. It grows by 10 on each drawn frame.
     */
    private static int animTick = 0;
    /**
     * Index into every per-level table. States 3 and 25 move it on after a won level.
     */
    public static int levelIndex = 0;
    /**
     * The level number asked for in mode 3 before it was replaced by 10 or 17. buildEnemies reads
     * it to change the first enemy record.
     */
    private static int requestedLevel = 0;
    /**
     * Map size in cells, read from the first two bytes of the map resource.
     */
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    /**
     * All six layers are mapHeight by mapWidth. mapCells, collisionMap and blockMap hold tile ids
     * with -1 for empty. The low four bits of cellFlags feed draw depth, and handleInput and
     * updateMonsters test its bits 0x20 and 0x40. enemyData and itemData hold the bits read by
     * findPath and by the line tests.
     */
    private static byte[][] mapCells = null;
    public static byte[][] collisionMap = null;
    private static byte[][] blockMap = null;
    public static byte[][] cellFlags = null;
    public static byte[][] enemyData = null;
    public static byte[][] itemData = null;
    /**
     * Follows the last toggleFuses call. While set, the movement overlays and the draw list handle
     * overlay blocks differently.
     */
    private static boolean alarmed = false;
    /**
     * The current level's script. It is the same array object as levelScripts[levelIndex], so
     * edits by setupLevel and checkZone change that table for this engine. Row 0 holds the wait
     * mode; later rows are [minRow, minCol, maxRow, maxCol, command, arguments...].
     */
    private static int[][] script;
    /**
     * Index of the next script row. runScriptStep always advances it by one, and checkZone only
     * tests the row it points at.
     */
    private int scriptRow;
    /**
     * Set when checkZone finds the player in a zone or a win condition met, and cleared by
     * runScriptStep. While set, handleInput calls checkZone again each frame.
     */
    public static boolean actionPending = false;
    private boolean jumping;
    int mode;
    /**
     * Indexed by the enemy id from the first byte of each record.
     */
    public static Assets[] enemies;
    /**
     * Slot 0 holds the flying projectile, slots 1 to 4 units placed by type-25 cards, and slots
     * from 5 on the level objects.
     */
    private static Turret[] effects;
    /**
     * Index in enemies of the unit acting in state 20, taken from the head of activeSprites by
     * handleEvent(20).
     */
    private int actorIndex;
    /**
     * Visible cell range from updateView. Away from the top and left edges it reaches one cell
     * beyond the screen on each side.
     */
    private int firstRow;
    private int firstCol;
    private int lastRow;
    private int lastCol;
    /**
     * Pixel bounds used to cull sprites. They lie one pixel outside the visible cell range.
     */
    private int clipTop;
    private int clipBottom;
    private int clipLeft;
    private int clipRight;
    /**
     * Sub-tile shift of the view, 0 to -19, added to drawing positions of the grid overlays.
     */
    private static int tileOffsetX = 0;
    private static int tileOffsetY = 0;
    private int baseX;
    private int baseY;
    /**
     * Frame count from handleInput, reset to 0 after 1000. It drives the bouncing icon in draw.
     */
    private int frameCounter;
    /**
     * Sizes the target rings. It steps by 2 and wraps at 40, so the ring size 40 - pulse runs 40,
     * 38, ... 2.
     */
    private int pulse;
    /**
     * Draw list for the current view, kept in ascending layer order by insertActor and rebuilt by
     * updateView.
     */
    private Vector sprites;
    /**
     * Smallest layer inserted since the last rebuild; 10000 means nothing has been inserted yet.
     */
    private int frontDepth;
    /**
     * Set while handleEvent or finishEvent runs. When either returns with its flag still set, the
     * state change waits and is tried again next frame.
     */
    private boolean handlingEvent;
    private boolean finishingEvent;
    /**
     * previousState is the state left at the last committed change, requestedState the one asked
     * for, and lastState the one restored after a script pan or timed wait.
     */
    private int previousState;
    private int state;
    private int requestedState;
    private int lastState;
    public boolean debugMode;
    /**
     * Turn queue ordered by delay; its head acts next in state 23. Each entry's turnOrder holds
     * its 1-based place.
     */
    private Vector activeSprites;
    private BattleHud renderer;
    /**
     * The first player turn draws 6 cards, later ones 2.
     */
    private boolean firstTurn;
    /**
     * Forces one HUD render at the start of the first draw.
     */
    private boolean hudDirty;
    public static GameEngine instance = null;
    private int selectedCard;
    /**
     * Value passed to renderer.drawGauge. setAlarm sets it to 100, and draw moves it one step per
     * frame toward cautionTimer.
     */
    private static int alarmTimer = 0;
    /**
     * Alarm level. It falls by 3 per unit of elapsed turn time in state 23 and by the value of
     * type-13 cards; at 0 or below the alarm is cleared.
     */
    private static int cautionTimer = 0;
    /**
     * Keeps the alarm sound to one play until cautionTimer has run out.
     */
    private static boolean alarmPlayed = false;
    /**
     * Frames left in a script command 6 wait.
     */
    private int introDelay;
    /**
     * Frames left to show commandText in state 26. handleEvent(26) sets it to 80.
     */
    private int cooldown;
    private String commandText;
    /**
     * Level 12 sweep: sweepCountdown is turn time left before state 28 starts, and sweepX and
     * sweepY are the sweep's pixel position.
     */
    private int sweepCountdown;
    private int sweepX;
    private int sweepY;
    /**
     * Set by dispose. draw and update do nothing while it is set, and states 3 and 4 reload the
     * level when they see it.
     */
    private boolean disposed;
    /**
     * Bezier state for projectiles. Depth 4 gives 16 subdivided points plus the end point, which
     * fills curvePoints' 17 rows.
     */
    private int curveDepth;
    private int[][] curvePoints;
    private int curveIndex;
    private int[][] controlPoints;
    /**
     * Up to 12 (row, column) pairs of cells a shot can reach, filled by collectPath; -1 marks
     * unused slots.
     */
    private int[] targetCells;
    private int targetIndex;
    /**
     * Set once the shot in state 12 has left; handleEvent(12) clears it.
     */
    private boolean shotFired;
    /**
     * True for type-27 cards: state 12 then uses a flat curve and a frame-27 projectile instead of
     * the lifted curve and frame 25 used for type 26.
     */
    private boolean lobbedShot;
    /**
     * Card index of a played type-10 card. When the turn ends, it sends the player straight back
     * to state 5 once and is then reset to -1.
     */
    private int extraTurnCard;
    /**
     * Score from script command 8, built from killCount, alarmCount and timeSpent.
     */
    private int bonus;
    private int killCount;
    private static int alarmCount = 0;
    /**
     * Sum of card costs and other delay the player spent this level; each point costs 5 in the
     * bonus.
     */
    private int timeSpent;
    /**
     * Starts at 40 so no status text shows until a pickup resets it to 0.
     */
    private int statusTextTimer;
    /**
     * Keeps the handleEvent(4) sound to one play per level setup.
     */
    private boolean crouching;
    /**
     * Keeps grantLevelUnlocks from running twice for one level.
     */
    private boolean unlocksGranted;
    /**
     * Keeps the level 17 pan sound to one play per engine.
     */
    private boolean panSoundPlayed;

    /**
     * Per-level tables below are indexed by levelIndex and must stay in step: levels 0 to 5 use
     * only type 91 entries and null levelPickups entries, and the later code relies on that.
     */
    public GameEngine(int levelNumber, int mode) {
        // Entry i lists the enemy records of level i. Levels 0 to 5 use at most ids 0 and 1.
        this.levelEnemies = new byte[][][]{{{0, 1, 11, 11, 4, -1}}, {{0, 1, 11, 11, 4, -1}}, {{0, 1, 11, 11, 4, -1}, {1, 1, 13, 1, 4, -1}}, {{0, 1, 9, 11, 4, -1}, {1, 1, 13, 1, 4, -1}}, {{0, 1, 11, 11, 4, -1}}, {{0, 1, 11, 11, 4, -1}}, {{0, 1, 23, 5, 2, 1}, {0, 1, 23, 9, 4, 1}, {1, 1, 21, 25, 2, 1}, {1, 1, 21, 25, 8, 1}, {2, 1, 9, 25, 2, -1}, {3, 1, 11, 5, 4, 1}, {3, 1, 7, 5, 4, 1}, {4, 9, 13, 17, 4, -1}}, {{0, 3, 23, 35, 2, 1}, {0, 3, 23, 29, 4, 1}, {1, 3, 25, 17, 4, 1}, {1, 3, 29, 17, 8, 1}, {2, 3, 13, 27, 8, 1}, {2, 3, 13, 33, 4, 1}, {3, 3, 9, 21, 8, 0}, {3, 3, 17, 21, 2, 0}, {3, 3, 17, 11, 1, 0}, {3, 3, 9, 11, 8, 0}}, {{0, 1, 13, 7, 8, -1}, {1, 2, 17, 15, 8, 2}, {1, 2, 17, 19, 8, 2}, {2, 2, 27, 27, 1, 1}, {2, 2, 23, 27, 8, 1}, {3, 1, 25, 41, 2, -1}, {4, 1, 13, 31, 8, 2}, {4, 1, 13, 35, 4, 2}, {5, 1, 7, 41, 4, 1}, {5, 1, 13, 41, 4, 1}}, {{0, 1, 21, 33, 1, 0}, {0, 1, 15, 33, 8, 0}, {0, 1, 15, 39, 4, 0}, {0, 1, 21, 39, 2, 0}, {1, 1, 25, 17, 4, 1}, {1, 1, 29, 17, 8, 1}, {2, 1, 31, 37, 2, 1}, {2, 1, 31, 31, 4, 1}, {3, 1, 17, 11, 1, 1}, {3, 1, 7, 11, 8, 1}, {3, 1, 7, 21, 4, 1}, {4, 1, 27, 47, 2, -1}, {5, 1, 7, 25, 4, -1}, {6, 9, 13, 39, 4, -1}}, {{0, 4, 9, 13, 4, -1}}, {{0, 1, 17, 7, 8, 2}, {0, 1, 17, 3, 1, 2}, {1, 1, 25, 7, 1, 1}, {1, 1, 25, 3, 8, 1}, {2, 1, 9, 21, 8, 0}, {2, 1, 17, 21, 2, 0}, {2, 1, 17, 11, 1, 0}, {2, 1, 9, 11, 8, 0}, {3, 1, 29, 41, 2, -1}, {4, 1, 17, 41, 2, -1}, {5, 9, 21, 27, 4, -1}}, {{0, 1, 65, 15, 2, 1}, {0, 1, 51, 11, 8, 1}, {1, 1, 55, 5, 8, 1}, {1, 1, 63, 5, 4, 1}, {1, 1, 63, 5, 8, 1}, {2, 1, 55, 15, 2, -1}, {3, 1, 49, 1, 8, -1}, {4, 1, 41, 5, 8, -1}, {5, 1, 9, 13, 4, 1}, {5, 1, 9, 15, 8, 0}, {5, 1, 17, 15, 4, 0}, {5, 1, 17, 11, 2, 1}, {6, 9, 9, 5, 4, -1}}, {{0, 1, 9, 6, 4, -1}, {1, 1, 13, 8, 4, -1}, {2, 1, 17, 6, 4, -1}, {3, 1, 21, 8, 4, -1}, {4, 1, 25, 6, 4, -1}, {5, 1, 29, 8, 4, -1}}, {{0, 3, 13, 21, 8, 0}, {0, 3, 13, 29, 4, 0}, {0, 3, 17, 29, 2, 1}, {0, 3, 17, 21, 1, 0}, {1, 3, 27, 15, 1, 2}, {1, 3, 27, 7, 8, 2}, {2, 3, 17, 7, 8, 1}, {2, 3, 17, 9, 4, 1}, {2, 3, 17, 15, 4, 1}, {3, 3, 13, 15, 2, 1}, {3, 3, 13, 7, 4, 1}}, {{0, 8, 15, 9, 2, 0}, {0, 8, 15, 11, 4, 1}, {0, 8, 19, 11, 4, 0}, {0, 8, 19, 13, 8, 1}, {1, 10, 9, 23, 4, -1}, {2, 8, 13, 29, 2, 0}, {2, 8, 13, 21, 4, 2}, {3, 10, 7, 39, 4, -1}, {4, 8, 13, 43, 2, 0}, {4, 8, 13, 37, 2, 2}, {5, 8, 11, 45, 4, 0}, {5, 8, 17, 45, 2, 2}, {6, 10, 5, 47, 4, -1}}, {{0, 4, 9, 13, 4, -1}, {1, 8, 9, 1, 4, -1}, {2, 8, 9, 23, 4, -1}, {3, 8, 17, 3, 8, -1}, {4, 8, 15, 19, 2, -1}}, {{0, 5, 9, 11, 4, -1}, {1, 7, 9, 7, 4, -1}, {2, 6, 9, 15, 4, -1}}};
        this.replacementEnemies = new byte[][]{{0, 3, 27, 25, 2, -1}, {1, 3, 23, 29, 2, -1}, {2, 3, 17, 15, 4, -1}, {3, 3, 19, 33, 4, -1}, {4, 3, 13, 27, 8, -1}, {5, 3, 37, 17, 4, -1}};
        // The last entry {null} gives level 17 no objects: setupLevel reads a null first entry as
        // a count of 0.
        this.levelObjects = new int[][][]{{{5, 15, 91}}, {{5, 15, 91}}, {{5, 15, 91}}, {{5, 15, 91}}, {{5, 15, 91}}, {{5, 15, 91}}, {{25, 11, 91}, {23, 11, 28}, {21, 29, 91}, {19, 29, 28}, {7, 3, 91}, {7, 1, 28}, {23, 1, 32}, {5, 21, 32}, {17, 29, 32}}, {{5, 15, 91}, {15, 15, 22}, {21, 9, 22}, {19, 9, 22}, {31, 9, 22}, {21, 15, 22}, {23, 27, 23}, {11, 15, 32}, {29, 13, 32}}, {{3, 41, 91}, {10, 17, 19}, {14, 17, 20}, {10, 25, 19}, {14, 25, 20}, {19, 11, 32}, {23, 37, 32}, {13, 39, 32}}, {{11, 11, 91}, {15, 15, 22}, {21, 9, 22}, {19, 9, 22}, {31, 9, 22}, {21, 15, 22}, {23, 27, 23}, {7, 31, 32}, {27, 51, 32}, {11, 3, 32}}, {{11, 9, 92}, {9, 15, 92}, {7, 19, 92}, {11, 1, 92}, {19, 5, 92}, {15, 19, 92}, {25, 5, 92}, {23, 23, 92}, {27, 23, 32}, {27, 1, 32}, {7, 1, 32}, {7, 23, 32}, {5, 11, 32}}, {{27, 17, 91}, {15, 15, 22}, {21, 9, 22}, {19, 9, 22}, {31, 9, 22}, {21, 15, 22}, {23, 27, 23}, {9, 9, 32}, {17, 27, 32}, {17, 1, 32}, {41, 17, 32}, {27, 45, 32}, {19, 25, 32}}, {{9, 1, 91}, {65, 15, 32}, {41, 1, 32}, {35, 1, 32}, {29, 15, 32}, {13, 11, 32}, {13, 7, 32}, {59, 9, 32}, {45, 9, 32}}, {{9, 8, 32}, {11, 8, 32}}, {{11, 7, 21}, {9, 7, 21}, {15, 7, 22}, {19, 23, 22}, {21, 17, 23}, {21, 21, 10000}, {15, 21, 10000}, {25, 3, 32}, {25, 19, 32}, {21, 29, 32}, {15, 25, 32}, {9, 23, 32}, {7, 13, 32}, {15, 7, 32}}, {{17, 55, 91}, {15, 7, 32}, {13, 1, 32}, {17, 11, 32}, {9, 19, 32}, {7, 31, 32}, {21, 33, 32}, {5, 43, 32}}, {{11, 9, 92}}, {null}};
        this.levelBonus = new int[]{0, 0, 0, 0, 0, 0, 5000, 6000, 7000, 8000, 9000, 10000, 12000, 14000, 16000, 18000, 20000, 30000};
        // A null first entry marks a level without pickups: levels 0 to 5, 16 and 17. Every listed
        // entry shares its row and column with a frame-32 object of the same level.
        this.levelPickups = new int[][][]{{null}, {null}, {null}, {null}, {null}, {null}, {{23, 1, 99, 0}, {5, 21, 99, 1}, {17, 29, 99, 2}}, {{11, 15, 99, 0}, {29, 13, 99, 1}}, {{19, 11, 100, 0}, {23, 37, 100, 1}, {13, 39, 100, 2}}, {{7, 31, 100, 0}, {27, 51, 100, 1}, {11, 3, 99, 2}}, {{27, 23, 101, 0}, {27, 1, 99, 1}, {7, 1, 100, 2}, {7, 23, 101, 3}, {5, 11, 101, 4}}, {{9, 9, 100, 0}, {17, 27, 100, 1}, {17, 1, 99, 2}, {41, 17, 101, 3}, {27, 45, 101, 4}, {19, 25, 101, 5}}, {{65, 15, 102, 0}, {41, 1, 102, 1}, {35, 1, 99, 2}, {29, 15, 101, 3}, {13, 11, 101, 4}, {13, 7, 100, 5}, {59, 9, 102, 6}, {45, 9, 100, 7}}, {{9, 8, 102, 0}, {11, 8, 101, 1}}, {{25, 3, 102, 0}, {25, 19, 99, 1}, {21, 29, 100, 2}, {15, 25, 101, 3}, {9, 23, 102, 4}, {7, 13, 100, 5}, {15, 7, 101, 6}}, {{13, 1, 99, 0}, {17, 11, 100, 1}, {9, 19, 101, 2}, {7, 31, 102, 3}, {21, 33, 102, 4}, {5, 43, 102, 5}}, {null}, {null}};
        // Sets 2 and 3 are sets 0 and 1 with the first or the second component negated, for
        // example {-4, 0} in set 0 and {4, 0} in set 2.
        this.cellDirs = new int[][][]{{{-2, -2}, {-2, -1}, {-3, -1}, {-4, 0}, {-3, 1}, {-2, 1}, {-2, 2}}, {{2, -2}, {1, -2}, {1, -3}, {0, -4}, {-1, -3}, {-1, -2}, {-2, -2}}, {{2, -2}, {2, -1}, {3, -1}, {4, 0}, {3, 1}, {2, 1}, {2, 2}}, {{2, 2}, {1, 2}, {1, 3}, {0, 4}, {-1, 3}, {-1, 2}, {-2, 2}}};
        this.leftEdge = 0;
        this.topEdge = 0;
        this.rightEdge = 0;
        this.bottomEdge = 0;
        // Starting outside any real tile index makes the first updateView draw the whole buffer.
        this.minX = (short)(-bufferTilesWide);
        this.minY = (short)(-bufferTilesHigh);
        this.panSpeedX = 0;
        this.panSpeedY = 0;
        this.scrollPath = null;
        this.scrollPathIndex = 0;
        this.scriptedPan = false;
        this.scrollTargetX = 0;
        this.scrollTargetY = 0;
        this.rebuildScrollPath = false;
        this.scriptRow = 0;
        this.jumping = false;
        this.mode = 0;
        this.actorIndex = -1;
        this.firstRow = 0;
        this.firstCol = 0;
        this.lastRow = 0;
        this.lastCol = 0;
        this.clipTop = 0;
        this.clipBottom = 0;
        this.clipLeft = 0;
        this.clipRight = 0;
        this.baseX = 0;
        this.baseY = 0;
        this.frameCounter = 0;
        this.pulse = 0;
        this.frontDepth = 10000;
        this.handlingEvent = false;
        this.finishingEvent = false;
        this.previousState = 0;
        this.state = 0;
        // With state 0 and requestedState 2, the first handleInput runs the event hooks and
        // commits state 2, which starts the intro.
        this.requestedState = 2;
        this.lastState = 0;
        this.debugMode = false;
        this.renderer = null;
        this.firstTurn = true;
        this.hudDirty = true;
        this.introDelay = 0;
        this.cooldown = 0;
        this.commandText = "";
        // The level 12 sweep starts at x 140, y 0, with 30 units of turn time before it runs.
        this.sweepCountdown = 30;
        this.sweepX = 140;
        this.sweepY = 0;
        this.disposed = false;
        this.curveDepth = 4;
        // 17 rows: 2^curveDepth leaf points plus the end point written by buildCurve.
        this.curvePoints = new int[17][2];
        this.curveIndex = 0;
        // Every buildCurve call overwrites all four points.
        this.controlPoints = new int[][]{{0, 0}, {60, 120}, {120, 120}, {240, 0}};
        // Room for 12 (row, column) pairs for collectPath.
        this.targetCells = new int[24];
        this.targetIndex = 0;
        this.shotFired = false;
        this.lobbedShot = false;
        this.extraTurnCard = -1;
        this.bonus = 0;
        this.killCount = 0;
        this.timeSpent = 0;
        this.statusTextTimer = 40;
        this.panSoundPlayed = false;
        this.crouching = false;
        this.unlocksGranted = false;
        // mode 3 remembers the requested level and plays one of two fixed maps instead
        if (mode == 3) {
            requestedLevel = levelNumber;
            // Requested levels 0 to 3 play level index 10, and every other request plays 17.
            if (levelNumber < 4) {
                levelNumber = 10;
            } else {
                levelNumber = 17;
            }
        }

        // scrolling is static and may still be set by an earlier engine.
        scrolling = false;
        levelIndex = levelNumber;
        // Must be set before loadMapData, which loads the resource through instance.
        instance = this;
        this.mode = mode;
        loadMapData(this.levelFiles[levelIndex]);
        setupLevel(mode);
    }

    /**
     * Reads the level map from a class-path resource: width and height as one byte each, then
     * mapCells, collisionMap, blockMap and cellFlags in row-major order, then one more layer
     * copied into both enemyData and itemData. Any exception is printed and leaves the arrays as
     * far as they were filled.
     */
    private static void loadMapData(String path) {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
            // read() returns 0 to 255, so maps are at most 255 cells on a side. At end of stream
            // it gives -1, the allocations below throw, and the catch prints it.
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
                    // Both copies start equal. Only itemData is changed below, so findPath
                    // (enemyData) and the line tests (itemData) can see different bits.
                    itemData[row][col] = enemyData[row][col];
                }
            }

            // Level 13 sets four cells to 16. findPath treats bit 0x10 as an occupied cell and
            // does not route through them.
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
                    // The clearing writes row - 1, row + 1, col - 1 and col + 1, so a cell with
                    // all four low bits set must not lie on the map border.
                    if ((cellFlags[row][col] & 15) == 15) {
                        itemData[row - 1][col] = 0;
                        itemData[row + 1][col] = 0;
                        itemData[row][col + 1] = 0;
                        itemData[row][col - 1] = 0;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * mode selects how the level script is patched: 1, 2 and 3 rewrite rows in place; any other
     * value leaves the script alone and sets scriptRow to 1.
     */
    private void setupLevel(int mode) {
        // A fresh HUD, draw list and pickup list each time, since a retry or a new level calls
        // setupLevel again on the same engine.
        this.renderer = new BattleHud();
        this.renderer.loadLayout();
        this.sprites = new Vector();
        this.cachedItems = new Vector();
        this.firstTurn = true;
        this.crouching = false;
        this.panSoundPlayed = false;
        this.unlocksGranted = false;
        // The player is built from this level's levelSettings row and heads the turn queue with
        // turnOrder 1.
        player = new BattleState(this.levelSettings[levelIndex][0], this.levelSettings[levelIndex][1], this.levelSettings[levelIndex][0], this.levelSettings[levelIndex][2], this.levelSettings[levelIndex][3]);
        this.activeSprites = new Vector();
        this.activeSprites.addElement(player);
        player.turnOrder = this.activeSprites.size();
        this.mode = mode;
        script = this.levelScripts[levelIndex];
        int index;
        int i;
        if (mode == 2 || mode == 3) {
            script[0][0] = 2;

            // Needs a command-5 row in the script, and every row from 1 on must hold at least five
            // entries.
            for(index = 1; script[index][4] != 5; ++index) {
            }

            script[index][0] = -1;
            script[index][1] = -1;
            script[index][2] = -1;
            script[index][3] = -1;

            for(index = 1; script[index][4] != 7; ++index) {
            }

            --index;
            script[index][5] = 50;
            script[index][4] = 0;
            // For level 7 this is row 3, two rows after the rewritten one.
            if (levelIndex == 7) {
                script[index + 2][0] = -1;
                script[index + 2][1] = -1;
                script[index + 2][2] = -1;
                script[index + 2][3] = -1;
            }

            // scriptRow keeps the index of the rewritten script row.
            this.scriptRow = index;
        } else if (mode == 1) {
            script[0][0] = 1;

            for(i = 1; script[i][4] != 0; ++i) {
            }

            script[i][5] = 49;
            this.scriptRow = i;

            for(i = i + 1; i < script.length; ++i) {
                if (script[i][4] == 0) {
                    script[i][5] = -1;
                }
            }
        } else {
            // Row 0 holds only the wait mode, so the first zone is row 1.
            this.scriptRow = 1;
        }

        // buildEnemies appends each queued enemy after the player in activeSprites.
        this.buildEnemies(this.levelEnemies[levelIndex]);
        int count = 0;
        if (this.levelObjects[levelIndex][0] != null) {
            count = this.levelObjects[levelIndex].length;
        }

        // the first five slots stay free, level objects start at index 5
        effects = new Turret[count + 1 + 4];

        // Slot 0 (projectile) and slots 1 to 4 (placed units) start empty.
        for(i = 0; i < 5; ++i) {
            effects[i] = null;
        }

        for(i = 0; i < count; ++i) {
            switch(this.levelObjects[levelIndex][i][2]) {
                case 32:
                    // With no levelPickups for the level, type 32 objects are never created.
                    if (this.levelPickups[levelIndex][0] != null) {
                        // A slot list with at most one element creates every type 32 object;
                        // otherwise an object is created only when a levelPickups entry at the same
                        // coordinates has an id (column 3) not found in the list from index 1 on.
                        if (GameCanvas.slotLists[levelIndex - 6].size() > 1) {
                            for(int j = 0; j < this.levelPickups[levelIndex].length; ++j) {
                                if (this.levelPickups[levelIndex][j][0] == this.levelObjects[levelIndex][i][0] && this.levelPickups[levelIndex][j][1] == this.levelObjects[levelIndex][i][1] && GameCanvas.slotLists[levelIndex - 6].indexOf(new Integer(this.levelPickups[levelIndex][j][3]), 1) == -1) {
                                    // Several matching levelPickups entries at the same coordinates
                                    // each create a new Turret, and the last one stays in the
                                    // slot.
                                    effects[i + 5] = new Turret(this.levelObjects[levelIndex][i][0], this.levelObjects[levelIndex][i][1], this.levelObjects[levelIndex][i][2]);
                                }
                            }
                        } else {
                            effects[i + 5] = new Turret(this.levelObjects[levelIndex][i][0], this.levelObjects[levelIndex][i][1], this.levelObjects[levelIndex][i][2]);
                        }
                    }
                    break;
                default:
                    // Objects of any frame other than 32 are always created.
                    effects[i + 5] = new Turret(this.levelObjects[levelIndex][i][0], this.levelObjects[levelIndex][i][1], this.levelObjects[levelIndex][i][2]);
            }
        }

        // Resetting the drawn window makes the next updateView redraw the whole buffer for the new
        // map.
        this.minX = (short)(-bufferTilesWide);
        this.minY = (short)(-bufferTilesHigh);
        alarmed = false;
        // Margins of 200 let the first centring place the view up to 200 pixels past a map edge.
        scrollMarginX = scrollMarginY = 200;
        this.centerOn(player.tileRow, player.tileCol);
        player.updateBounds();
        // updateView draws the map buffer and builds the draw list before the HUD is loaded.
        this.updateView();
        this.updatePlayerCell();
        // The HUD gets one stats entry per enemy slot, including kinds left out of the turn queue.
        this.renderer.allocUnitStats(enemies.length);
        this.renderer.loadCard(player);
        this.renderer.loadUnits(enemies);
    }


    // 적 데이터를 읽어 같은 번호의 레코드를 하나의 적으로 묶는다
    private void buildEnemies(byte[][] data) {
        // One slot for each id from 0 to the id of the last record.
        enemies = new Assets[data[data.length - 1][0] + 1];
        // This writes into the table passed in, so in mode 3 the change stays in this engine's
        // levelEnemies for later setups.
        if (mode == 3) {
            switch (requestedLevel) {
                case 0:
                    data[0][1] = 11;
                    break;
                case 2:
                    data[0][1] = 12;
                    break;
                case 3:
                    data[0][1] = 13;
                    break;
                default:
                    break;
            }
        }
        // Only the first record of each id builds a unit; the inner loop counts the following
        // records with the same id. Example, level 6 id 0 has records {23, 5, 2, 1} and {23, 9, 4,
        // 1}, giving Assets(23, 5, 23, 1, {{23, 5, 2, 1}, {23, 9, 4, 1}}, 0).
        for (int index = 0; index < data.length; index++) {
            if (enemies[data[index][0]] == null) {
                byte enemyId = data[index][0];
                int count = 0;
                for (int next = index; next < data.length && enemyId == data[next][0]; next++) {
                    count++;
                }
                int[][] records = new int[count][4];
                for (int next = index; next < index + count; next++) {
                    records[next - index][0] = data[next][2];
                    records[next - index][1] = data[next][3];
                    records[next - index][2] = data[next][4];
                    records[next - index][3] = data[next][5];
                }
                enemies[data[index][0]] = new Assets(data[index][2], data[index][3], data[index][2], data[index][1], records, data[index][0]);
                // Kinds 6, 7 and 9 stay in enemies but are left out of activeSprites. turnOrder is
                // the list size after the add, so it counts from 1.
                if (enemies[data[index][0]].kind != 6 && enemies[data[index][0]].kind != 7 && enemies[data[index][0]].kind != 9) {
                    activeSprites.addElement(enemies[data[index][0]]);
                    enemies[data[index][0]].turnOrder = activeSprites.size();
                }
            }
        }
    }

    /**
     * Drops the level's objects and resets per-level counters so the engine can be set up again;
     * state 4 and finishEvent(3) reload the map when they see disposed. The static scroll position
     * and the background buffer are kept.
     */
    public final void dispose() {
        renderer.reset();
        cachedItems = null;
        player.body.stop();
        renderer = null;
        sprites = null;
        mapCells = null;
        collisionMap = null;
        blockMap = null;
        cellFlags = null;
        enemyData = null;
        player = null;
        activeSprites = null;
        for (int index = 0; index < enemies.length; index++) {
            enemies[index] = null;
        }
        enemies = null;
        for (int index = 0; index < effects.length; index++) {
            effects[index] = null;
        }
        effects = null;
        alarmTimer = 0;
        cautionTimer = 0;
        scrollPath = null;
        scrolling = false;
        minX = (short) -bufferTilesWide;
        minY = (short) -bufferTilesHigh;
        bonus = 0;
        killCount = 0;
        alarmCount = 0;
        timeSpent = 0;
        cooldown = 0;
        actionPending = false;
        disposed = true;
        Painter.collectGarbage();
    }

    /**
     * Paints one frame in layers: the ring buffer copied up to four times, black outside the map,
     * level 13's moving tiles, the sprites in layer order with the movement grid split around
     * them, then target markers, enemy marks, floating numbers and the HUD. It also advances
     * per-frame counters: animTick, pulse, hit timers, statusTextTimer and alarmTimer.
     */
    public final void draw(Painter painter) {
        // After dispose() every layer and list is null, so painting must stop here.
        if (disposed) {
            return;
        }
        if (hudDirty) {
            renderer.render(painter);
            hudDirty = false;
        }
        // In state 27 only the HUD is drawn; the map is not painted.
        if (requestedState == 27) {
            painter.setClip(0, 0, screenWidth, screenHeight);
            renderer.render(painter);
            return;
        }
        // When the camera is left of or above the map origin, the background clip starts at
        // -scrollX / -scrollY. That strip is filled black below. For example, scrollX = -30 clips
        // x from 30 with width 210 and fills 0..30.
        if (scrollY < 0 && scrollX < 0) {
            painter.setClip(0 - scrollX, 0 - scrollY, screenWidth + scrollX, screenHeight + scrollY);
        } else if (scrollX < 0) {
            painter.setClip(0 - scrollX, 0, screenWidth + scrollX, screenHeight);
        } else if (scrollY < 0) {
            painter.setClip(0, 0 - scrollY, screenWidth, screenHeight + scrollY);
        } else {
            painter.setClip(0, 0, screenWidth, screenHeight);
        }
        // The 280 by 360 buffer wraps, so the view is stitched from up to four copies. Example:
        // scrollX 100 gives leftEdge 100 and rightEdge 180; the first copy shows buffer x 100 to
        // 279 at screen x 0 to 179, and the copy at 180 shows buffer x 0 to 59.
        painter.drawImage(backgroundImage, -leftEdge, -topEdge);
        painter.drawImage(backgroundImage, -leftEdge, bottomEdge);
        painter.drawImage(backgroundImage, rightEdge, -topEdge);
        painter.drawImage(backgroundImage, rightEdge, bottomEdge);
        painter.setClip(0, 0, screenWidth, screenHeight);
        if (scrollX < 0) {
            painter.setColor(0);
            painter.fillRect(0, 0, -scrollX, screenHeight);
        }
        if (scrollY < 0) {
            painter.setColor(0);
            painter.fillRect(0, 0, screenWidth, -scrollY);
        }
        // Level 13 draws its cells with ids of 20 and up again every frame, because drawTile moves
        // those by animTick and the buffer holds them at a fixed place.
        if (levelIndex == 13) {
            if ((animTick += 10) >= Integer.MAX_VALUE) {
                animTick = 0;
            }
            int drawY = baseY;
            for (int row = firstRow; row <= lastRow; row++) {
                int drawX = baseX;
                for (int col = firstCol; col <= lastCol; col++) {
                    if (row >= 0 && col >= 0 && row < mapHeight && col < mapWidth && mapCells[row][col] != -1 && mapCells[row][col] >= 20) {
                        drawTile(painter, mapCells[row][col], drawX + tileOffsetX, drawY + tileOffsetY);
                    }
                    drawX += 20;
                }
                drawY += 20;
            }
        }
        // Every sprite gets its update call before any sprite is drawn.
        for (int index = 0; index < sprites.size(); index++) {
            ((Sprite) sprites.elementAt(index)).update(painter);
        }
        // 이동 범위: 스프라이트 아래에 그려지는 칸
        if (state == 13 || state == 22 && previousState == 13) {
            // distGrid covers every second cell around the move start. Its corner lies (length /
            // 2) * 2 cells before the start, for example 6 cells for length 7, and grid entry (r,
            // c) is drawn 2r rows and 2c columns from that corner.
            int startCol = player.startY - (player.distGrid.length >> 1 << 1);
            int startRow = player.startX - (player.distGrid.length >> 1 << 1);
            painter.setClip(0, 0, screenWidth, screenHeight);
            for (int r = 0; r < player.distGrid.length; r++) {
                for (int c = 0; c < player.distGrid[r].length; c++) {
                    if (player.distGrid[r][c][0] > -2) {
                        // The map cell of the grid entry, taken from offX and offY, used for the
                        // layer tests below.
                        int tileRow = (r << 1) + player.offX + 1;
                        int tileCol = (c << 1) + player.offY;
                        int drawX = ((c << 1) + startCol) * 20 - scrollX - tileOffsetX;
                        int drawY = ((r << 1) + startRow - 1) * 20 - scrollY - tileOffsetY;
                        // Colours: the previous cell gets 16777215, entries marked -1 get 4473924,
                        // the rest 15659277, and the player's own cell while BattleState.nextState
                        // is 6 or 7 gets 913393.
                        if (BattleState.nextState != 6 && BattleState.nextState != 7 || tileRow != player.tileRow || tileCol != player.tileCol) {
                            if (tileRow == player.prevX && tileCol == player.prevY) {
                                painter.setColor(16777215);
                            } else if (player.distGrid[r][c][0] == -1) {
                                painter.setColor(4473924);
                            } else {
                                painter.setColor(15659277);
                            }
                        } else {
                            painter.setColor(913393);
                        }
                        // Each entry is a 40 by 40 box split into a lower and an upper 20-pixel
                        // half. A half is drawn solid here, under the sprites, when its overlay
                        // cell is empty or alarmed is set, and at least one of its two collision
                        // cells is empty.
                        if ((blockMap[tileRow][tileCol] == -1 || alarmed) && (collisionMap[tileRow][tileCol] == -1 || collisionMap[tileRow][tileCol + 1] == -1)) {
                            for (int line = 0; line < 2; line++) {
                                painter.setClip(drawX + tileOffsetX, drawY + tileOffsetY + 20, 40, 20);
                                // Two rectangles inset by 3 and 4 pixels form a 2-pixel outline of
                                // 33 by 33 and 31 by 31.
                                painter.drawRect(drawX + tileOffsetX + 3 + line, drawY + tileOffsetY + 3 + line, 33 - line * 2, 33 - line * 2);
                            }
                        }
                        if ((blockMap[tileRow - 1][tileCol] == -1 || alarmed) && (collisionMap[tileRow - 1][tileCol] == -1 || collisionMap[tileRow - 1][tileCol + 1] == -1)) {
                            for (int line = 0; line < 2; line++) {
                                painter.setClip(drawX + tileOffsetX, drawY + tileOffsetY, 40, 20);
                                painter.drawRect(drawX + tileOffsetX + 3 + line, drawY + tileOffsetY + 3 + line, 33 - line * 2, 33 - line * 2);
                            }
                        }
                    }
                }
            }
        }
        painter.setClip(0, 0, screenWidth, screenHeight);
        // effects[0] is inserted by depth before the sprite list is drawn.
        if (effects[0] != null) {
            insertActor(effects[0]);
            insertNearbyObjects(effects[0]);
        }
        for (int index = 0; index < sprites.size(); index++) {
            ((Sprite) sprites.elementAt(index)).draw(painter);
        }
        // 이동 범위: 가려진 칸은 스프라이트 위에 점선으로 그린다
        if (state == 13 || state == 22 && previousState == 13) {
            painter.setClip(0, 0, screenWidth, screenHeight);
            painter.setStrokeStyle(Graphics.DOTTED);
            int startCol = player.startY - (player.distGrid.length >> 1 << 1);
            int startRow = player.startX - (player.distGrid.length >> 1 << 1);
            for (int r = 0; r < player.distGrid.length; r++) {
                for (int c = 0; c < player.distGrid[r].length; c++) {
                    if (player.distGrid[r][c][0] > -2) {
                        int tileRow = (r << 1) + player.offX + 1;
                        int tileCol = (c << 1) + player.offY;
                        int drawX = ((c << 1) + startCol) * 20 - scrollX - tileOffsetX;
                        int drawY = ((r << 1) + startRow - 1) * 20 - scrollY - tileOffsetY;
                        if (BattleState.nextState != 6 && BattleState.nextState != 7 || tileRow != player.tileRow || tileCol != player.tileCol) {
                            if (tileRow == player.prevX && tileCol == player.prevY) {
                                painter.setColor(16777215);
                            } else if (player.distGrid[r][c][0] == -1) {
                                painter.setColor(4473924);
                            } else {
                                painter.setColor(15659277);
                            }
                        } else {
                            painter.setColor(913393);
                        }
                        // This test is the exact negation of the solid pass, so each half is drawn
                        // once: solid under the sprites or dotted over them.
                        if (blockMap[tileRow][tileCol] != -1 && !alarmed || collisionMap[tileRow][tileCol] != -1 && collisionMap[tileRow][tileCol + 1] != -1) {
                            for (int line = 0; line < 2; line++) {
                                painter.setClip(drawX + tileOffsetX, drawY + tileOffsetY + 20, 40, 20);
                                painter.drawRect(drawX + tileOffsetX + 3 + line, drawY + tileOffsetY + 3 + line, 33 - line * 2, 33 - line * 2);
                            }
                        }
                        if (blockMap[tileRow - 1][tileCol] != -1 && !alarmed || collisionMap[tileRow - 1][tileCol] != -1 && collisionMap[tileRow - 1][tileCol + 1] != -1) {
                            for (int line = 0; line < 2; line++) {
                                painter.setClip(drawX + tileOffsetX, drawY + tileOffsetY, 40, 20);
                                painter.drawRect(drawX + tileOffsetX + 3 + line, drawY + tileOffsetY + 3 + line, 33 - line * 2, 33 - line * 2);
                            }
                        }
                    }
                }
            }
            painter.setStrokeStyle(Graphics.SOLID);
        }
        // State 22 shows the cells each on-screen enemy with aiState other than 0, 3 and 4 can
        // reach: filled where the cell above or to the right has neither a collision nor an
        // overlay tile, outlined otherwise.
        if (state == 22) {
            painter.setClip(0, 0, 240, 320);
            painter.setColor(5915624);
            painter.setStrokeStyle(Graphics.DOTTED);
            for (int n = 0; n < enemies.length && (levelIndex != 17 || n <= 0); n++) {
                if (enemies[n].alive && enemies[n].aiState != 3 && enemies[n].aiState != 4 && enemies[n].aiState != 0
                        && enemies[n].posX >= clipLeft - enemies[n].drawMarginLeft && enemies[n].posX <= clipRight + enemies[n].drawMarginRight
                        && enemies[n].posY >= clipTop - enemies[n].drawMarginTop && enemies[n].posY <= clipBottom + enemies[n].drawMarginBottom) {
                    // reachableTiles holds (row, col) pairs. A row of -1 marks an unused pair.
                    for (int k = 0; k < enemies[n].reachableTiles.length; k += 2) {
                        if (enemies[n].reachableTiles[k] > -1) {
                            if (collisionMap[enemies[n].reachableTiles[k] - 1][enemies[n].reachableTiles[k + 1]] == -1
                                    && blockMap[enemies[n].reachableTiles[k] - 1][enemies[n].reachableTiles[k + 1]] == -1
                                    || collisionMap[enemies[n].reachableTiles[k]][enemies[n].reachableTiles[k + 1] + 1] == -1
                                    && blockMap[enemies[n].reachableTiles[k]][enemies[n].reachableTiles[k + 1] + 1] == -1) {
                                // The 9 by 9 square sits around the cell corner at x column * 20 +
                                // 20 and y (row - 1) * 20 + 20.
                                painter.fillRect(enemies[n].reachableTiles[k + 1] * 20 - scrollX + 20 - 4,
                                        (enemies[n].reachableTiles[k] - 1) * 20 - scrollY + 20 - 4, 9, 9);
                            } else {
                                painter.drawRect(enemies[n].reachableTiles[k + 1] * 20 - scrollX + 20 - 4,
                                        (enemies[n].reachableTiles[k] - 1) * 20 - scrollY + 20 - 4, 9, 9);
                            }
                        }
                    }
                }
            }
            painter.setStrokeStyle(Graphics.SOLID);
        }
        // Shot target cells use the same fill rule as the state 22 cells; the selected pair is
        // drawn in 16743936, the others in 16711680.
        if (state == 12 && !shotFired) {
            painter.setClip(0, 0, 240, 320);
            painter.setStrokeStyle(Graphics.DOTTED);
            for (int k = 0; k < targetCells.length; k += 2) {
                // targetIndex is matched against the even index k, so it must hold the index of a
                // row entry, not a pair number.
                if (k == targetIndex) {
                    painter.setColor(16743936);
                } else {
                    painter.setColor(16711680);
                }
                if (targetCells[k] > -1) {
                    if (collisionMap[targetCells[k] - 1][targetCells[k + 1]] == -1 && blockMap[targetCells[k] - 1][targetCells[k + 1]] == -1
                            || collisionMap[targetCells[k]][targetCells[k + 1] + 1] == -1 && blockMap[targetCells[k]][targetCells[k + 1] + 1] == -1) {
                        painter.fillRect(targetCells[k + 1] * 20 - scrollX + 20 - 4, (targetCells[k] - 1) * 20 - scrollY + 20 - 4, 9, 9);
                    } else {
                        painter.drawRect(targetCells[k + 1] * 20 - scrollX + 20 - 4, (targetCells[k] - 1) * 20 - scrollY + 20 - 4, 9, 9);
                    }
                }
            }
            painter.setStrokeStyle(Graphics.SOLID);
        }
        // In states 13, 14 and 22, every live on-screen enemy with wasHit set (marked by
        // updateSightings) gets a shrinking ring and a dot.
        if (state == 13 || state == 14 || state == 22) {
            painter.setClip(0, 0, 240, 320);
            pulse += 2;
            pulse %= 40;
            for (int n = 0; n < enemies.length; n++) {
                if (enemies[n].alive && enemies[n].posX >= clipLeft && enemies[n].posX <= clipRight && enemies[n].posY >= clipTop && enemies[n].posY <= clipBottom
                        && enemies[n].wasHit) {
                    int size = 40 - pulse;
                    painter.setColor(16743936);
                    painter.drawOval(enemies[n].posX + 20 - scrollX - (size >> 1), enemies[n].posY - scrollY - (size >> 1), size, size, 0, 360);
                    painter.fillOval(enemies[n].posX + 20 - scrollX - 5, enemies[n].posY - scrollY - 5, 10, 10, 0, 360);
                }
            }
        }
        // 방향 선택 화살표
        if (state == 14 && BattleState.state != 2 && !player.busy) {
            // Sheet 36 is 4 frames wide and 2 high: the column picks the direction and the second
            // row is the highlighted version.
            int frameHeight = GameCanvas.imageHeights[36] / 2;
            int frameWidth = GameCanvas.imageWidths[36] / 4;
            // These locals shadow the baseX and baseY fields.
            int baseX = player.posX + 20 - frameWidth / 2 - scrollX;
            int baseY = player.posY - 25 - frameHeight / 2 - scrollY;
            // The arrows sit 15 pixels from the centre point: up for 0, left for 1, down for 2 and
            // right for 3.
            for (int dir = 0; dir < 4; dir++) {
                int selected = 0;
                // player.dir is a bitmask, so direction dir matches when player.dir == 1 << dir.
                if (1 << dir == player.dir) {
                    selected = 1;
                }
                switch (dir) {
                    case 0:
                        painter.setClip(baseX, baseY - 15, frameWidth, frameHeight);
                        painter.drawImage(GameCanvas.images[36], baseX, baseY - 15 - frameHeight * selected);
                        break;
                    case 1:
                        painter.setClip(baseX - 15, baseY, frameWidth, frameHeight);
                        painter.drawImage(GameCanvas.images[36], baseX - 15 - frameWidth * dir, baseY - frameHeight * selected);
                        break;
                    case 2:
                        painter.setClip(baseX, baseY + 15, frameWidth, frameHeight);
                        painter.drawImage(GameCanvas.images[36], baseX - frameWidth * dir, baseY + 15 - frameHeight * selected);
                        break;
                    case 3:
                        painter.setClip(baseX + 15, baseY, frameWidth, frameHeight);
                        painter.drawImage(GameCanvas.images[36], baseX + 15 - frameWidth * dir, baseY - frameHeight * selected);
                        break;
                    default:
                        break;
                }
            }
        }
        // While a target is picked in state 11, the current one gets the dot and shrinking ring,
        // read from effects or enemies by targetingEffects. hasPending tells the HUD that picking
        // is under way.
        if (state == 11 && !player.lunging) {
            renderer.hasPending = true;
            pulse += 2;
            pulse %= 40;
            int size = 40 - pulse;
            painter.setClip(0, 0, 240, 320);
            painter.setColor(16743936);
            int targetX;
            int targetY;
            if (player.targetingEffects) {
                targetX = effects[player.effectTargets[player.targetIndex]].posX;
                targetY = effects[player.effectTargets[player.targetIndex]].posY;
            } else {
                targetX = enemies[player.enemyTargets[player.targetIndex]].posX;
                targetY = enemies[player.enemyTargets[player.targetIndex]].posY;
            }
            painter.fillOval(targetX + 20 - scrollX - 5, targetY - scrollY - 5, 10, 10, 0, 360);
            painter.drawOval(targetX + 20 - scrollX - (size >> 1), targetY - scrollY - (size >> 1), size, size, 0, 360);
        } else {
            renderer.hasPending = false;
        }
        // The level 12 sweep image is drawn at sweepX, sweepY in map pixels.
        if (levelIndex == 12 && state == 28) {
            int drawX = sweepX - scrollX;
            int drawY = sweepY - scrollY;
            painter.setClip(drawX, drawY, GameCanvas.imageWidths[34], GameCanvas.imageHeights[34]);
            painter.drawImage(GameCanvas.images[34], drawX, drawY);
        }
        // For each live enemy: a target or chase mark from sheet 29, the aiState icon from sheet
        // 30 ten pixels further right, and a rising damage number.
        for (int n = 0; n < enemies.length; n++) {
            if (enemies[n].alive) {
                int drawX = enemies[n].posX + 10 - scrollX;
                int markY = enemies[n].posY - 30 - GameCanvas.imageHeights[29] - scrollY;
                // Sheet 29 holds two marks side by side. hasTarget shows the right half and
                // chasing the left half.
                if (enemies[n].alive) {
                    if (enemies[n].hasTarget) {
                        painter.setClip(drawX, markY, GameCanvas.imageWidths[29] / 2, GameCanvas.imageHeights[29]);
                        painter.drawImage(GameCanvas.images[29], drawX - GameCanvas.imageWidths[29] / 2, markY);
                    } else if (enemies[n].chasing) {
                        painter.setClip(drawX, markY, GameCanvas.imageWidths[29] / 2, GameCanvas.imageHeights[29]);
                        painter.drawImage(GameCanvas.images[29], drawX, markY);
                    }
                }
                drawX += 10;
                int iconY = enemies[n].posY - 30 - GameCanvas.imageHeights[30] - scrollY;
                // Sheet 30 has 5 frames, and aiState picks the frame.
                if (enemies[n].aiState != -1) {
                    painter.setClip(drawX, iconY, GameCanvas.imageWidths[30] / 5, GameCanvas.imageHeights[30]);
                    painter.drawImage(GameCanvas.images[30], drawX - GameCanvas.imageWidths[30] / 5 * enemies[n].aiState, iconY);
                }
                // The last hit value rises one pixel per frame for 40 frames; negative values are
                // drawn as their magnitude in font 13, others in font 14.
                if (enemies[n].hitTimer < 40) {
                    GameCanvas.textRenderer.setLetterSpacing(1);
                    if (enemies[n].lastHitAmount < 0) {
                        GameCanvas.textRenderer.drawText(painter, 13, Integer.toString(-enemies[n].lastHitAmount), enemies[n].posX - scrollX,
                                enemies[n].posY - scrollY - enemies[n].hitTimer, 41);
                    } else {
                        GameCanvas.textRenderer.drawText(painter, 14, Integer.toString(enemies[n].lastHitAmount), enemies[n].posX - scrollX,
                                enemies[n].posY - scrollY - enemies[n].hitTimer, 41);
                    }
                    GameCanvas.textRenderer.resetLetterSpacing();
                    enemies[n].hitTimer++;
                }
            }
        }
        // player.cooldown times the player's damage number in the same way.
        if (player.cooldown < 40) {
            GameCanvas.textRenderer.setLetterSpacing(1);
            if (player.hitValue < 0) {
                GameCanvas.textRenderer.drawText(painter, 13, Integer.toString(-player.hitValue), player.posX - scrollX, player.posY - scrollY - player.cooldown, 41);
            } else {
                GameCanvas.textRenderer.drawText(painter, 14, Integer.toString(player.hitValue), player.posX - scrollX, player.posY - scrollY - player.cooldown, 41);
            }
            GameCanvas.textRenderer.resetLetterSpacing();
            player.cooldown++;
        }
        if (statusTextTimer < 40) {
            GameCanvas.textRenderer.setLetterSpacing(1);
            // Anchor 37 normally, 35 when the player is in the left half of the screen.
            int anchor = 37;
            if (player.posX - scrollX < 120) {
                anchor = 35;
            }
            GameCanvas.textRenderer.drawText(painter, 7, statusText, player.posX - scrollX, player.posY - scrollY - statusTextTimer, anchor);
            GameCanvas.textRenderer.resetLetterSpacing();
            statusTextTimer++;
        }
        // The bouncing sheet-31 icon shows when both collision cells of the player's row are
        // filled and the player is in the draw list. Example, frameCounter 13: phase 13 folds to
        // 3, bounce 1 pixel.
        if (collisionMap[player.tileRow][player.tileCol] != -1 && collisionMap[player.tileRow][player.tileCol + 1] != -1 && sprites.contains(player)) {
            int iconHeight = GameCanvas.imageHeights[31];
            int iconWidth = GameCanvas.imageWidths[31];
            int drawX = player.posX + 20 - iconWidth / 2 - scrollX;
            int drawY = player.posY - 30 - iconHeight - scrollY;
            int phase;
            if ((phase = frameCounter % 16) > 8) {
                phase = 16 - phase;
            }
            int bounce = phase / 2;
            painter.setClip(drawX, drawY - bounce, iconWidth, iconHeight);
            painter.drawImage(GameCanvas.images[31], drawX, drawY - bounce);
        }
        // The HUD is drawn over the map on every frame, after the one-time render at the top.
        renderer.render(painter);
        // A fade is stepped only while alarmTimer is above 0. It moves one level per frame toward
        // cautionTimer and stops being drawn once it reaches 0.
        if (alarmTimer > 0) {
            if (alarmTimer > cautionTimer) {
                alarmTimer--;
            } else if (alarmTimer < cautionTimer) {
                alarmTimer++;
            }
            renderer.drawGauge(alarmTimer);
        }
        if (state == 26) {
            renderer.drawMessage(commandText);
        }
    }

    // 깊이 값 순서로 스프라이트 목록에 삽입한다
    private void insertActor(Sprite sprite) {
        int depth;
        // A depth at or below the smallest depth seen goes straight to the front. frontDepth is
        // only ever lowered here.
        if ((depth = sprite.layer) <= frontDepth) {
            sprites.insertElementAt(sprite, 0);
            frontDepth = depth;
            return;
        }
        int index;
        // The sprite goes before the first sprite with an equal or greater layer, so among equal
        // layers the newest comes first in the list and is drawn first.
        for (index = 0; index < sprites.size(); index++) {
            if (depth <= ((Sprite) sprites.elementAt(index)).layer) {
                sprites.insertElementAt(sprite, index);
                break;
            }
        }
        if (index == sprites.size()) {
            sprites.addElement(sprite);
        }
    }

    /**
     * Runs one frame of game logic for the given key bits, in a fixed order: zone recheck, a timed
     * wait that can end the frame, effect death animations, a scripted pan that can end the frame,
     * the state change with its exit and entry hooks, the per-state logic, and one scroll step.
     */
    public final void handleInput(int keys) {
        frameCounter++;
        if (frameCounter > 1000) {
            frameCounter = 0;
        }
        // A zone hit is rechecked each frame until runScriptStep clears actionPending.
        if (actionPending) {
            checkZone();
        }
        // A script command 6 wait uses up the frame; bit 0x100 restores lastState and ends it at
        // once.
        if (introDelay > 0) {
            if ((keys & 0x100) != 0) {
                state = lastState;
                introDelay = 0;
            }
            introDelay--;
            return;
        }
        // Each dead effect starts animation 1 (frame 92) or 0 when nothing is playing, and is
        // hidden once that animation reaches its end.
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null && effects[i].dead) {
                    if (!effects[i].animation.isPlaying()) {
                        switch (effects[i].frame) {
                            case 92:
                                effects[i].animation.playRepeat(1, 0);
                                break;
                            default:
                                effects[i].animation.playRepeat(0, 0);
                                break;
                        }
                    } else if (effects[i].animation.isAtEnd()) {
                        effects[i].dead = false;
                        effects[i].visible = false;
                    }
                    effects[i].updateAnimation();
                }
            }
        }
        // The intro pan owns the frame unless lastState is 2, and bit 0x100 cuts it short. Once
        // scriptedPan is false after the step, lastState is restored. The return avoids a second
        // stepScroll at the end.
        if (scriptedPan && lastState != 2) {
            if ((keys & 0x100) != 0) {
                state = lastState;
                scriptedPan = false;
            }
            stepScroll();
            if (!scriptedPan) {
                state = lastState;
            }
            return;
        }
        // With handlingEvent set finishEvent is skipped, and with finishingEvent handleEvent is
        // skipped. With either set state is not advanced, so this block runs again next frame. Keys
        // are cleared so the press that caused the change is not read by the new state in the same
        // frame.
        if (requestedState != state) {
            if (!handlingEvent) {
                finishEvent(state);
            }
            if (!finishingEvent) {
                handleEvent(requestedState);
            }
            if (!handlingEvent && !finishingEvent) {
                previousState = state;
                state = requestedState;
            }
            GameCanvas.clearKeys();
            keys = 0;
        }
        // This runs only when the switch above was committed or none was pending. While
        // handlingEvent or finishingEvent keeps the two states apart, the state logic is skipped
        // every frame.
        if (requestedState == state) {
            switch (state) {
                // Dialog: bit 0x10 or 0x200 advances a page and leaves when the dialog is empty,
                // bit 0x100 drops it. Coming from state 14 it goes to card choice (7) while
                // actions and cards remain, otherwise to state 15.
                case 1:
                    if ((keys & 0x10) == 0 && (keys & 0x200) == 0) {
                        if ((keys & 0x100) != 0) {
                            renderer.resetDialog();
                            if (previousState == 14) {
                                if (player.actionsLeft != 0 && player.deck.getHandSize() != 0) {
                                    requestedState = 7;
                                    break;
                                }
                                requestedState = 15;
                                break;
                            }
                            requestedState = previousState;
                        }
                        break;
                    }
                    renderer.advanceDialog();
                    if (renderer.isDialogEmpty()) {
                        if (previousState == 14) {
                            if (player.actionsLeft != 0 && player.deck.getHandSize() != 0) {
                                requestedState = 7;
                            } else {
                                requestedState = 15;
                            }
                        } else {
                            requestedState = previousState;
                        }
                    }
                    GameCanvas.clearKeys();
                    break;
                case 2:
                    if ((keys & 0x100) != 0) {
                        scrollPath = null;
                        scrolling = false;
                        centerOn(player.posX, player.posY);
                        // A skip runs through every zone the player already stands in; the first
                        // command-7 row it meets is run and the frame ends.
                        while (checkZone()) {
                            if (script[scriptRow][4] == 7) {
                                runScriptStep();
                                return;
                            }
                            scriptRow++;
                        }
                        jumping = false;
                        actionPending = false;
                        // The stage music starts when the intro ends.
                        GameCanvas.sound.play(1, GameConstants.stageMusic[levelIndex], -1);
                        requestedState = 23;
                    }
                    // Without a skip, the intro waits for scrolling to stop, then runs a pending
                    // zone or starts the turn cycle at state 23. A skip clears scrolling, so this
                    // block also runs in that frame.
                    if (!scrolling) {
                        if (checkZone()) {
                            runScriptStep();
                            break;
                        }
                        GameCanvas.sound.play(1, GameConstants.stageMusic[levelIndex], -1);
                        requestedState = 23;
                    }
                    break;
                case 3:
                    // debugMode is cleared on every frame this state runs.
                    debugMode = false;
                    // Runs the remaining rows one per frame: in mode 0 every row, in modes 1, 2
                    // and 3 only commands 7 and 8, in mode 4 only command 7. Other rows are
                    // skipped.
                    if (scriptRow < script.length) {
                        if ((mode != 2 && mode != 1 && mode != 3 || script[scriptRow][4] == 7
                                || script[scriptRow][4] == 8)
                                && (mode != 4 || script[scriptRow][4] == 7)) {
                            runScriptStep();
                            break;
                        }
                        scriptRow++;
                        break;
                    }
                    // In mode 0, except on level 17, the level is released and the next one
                    // chosen; any other case hands control to GameCanvas state 5.
                    if (mode == 0 && levelIndex != 17) {
                        dispose();
                        if (!unlocksGranted) {
                            grantLevelUnlocks();
                        }
                        // With demoFlag 0, or with demoFlag set and levelIndex below 6, play goes
                        // on to the next level; otherwise state 29 follows unless upsellFlag is
                        // set.
                        if (GameCanvas.demoFlag == 0) {
                            int nextLevel = levelIndex + 1;
                            levelIndex = nextLevel;
                            GameCanvas.highestLevel = nextLevel;
                            if (nextLevel >= levelFiles.length) {
                                GameCanvas.highestLevel = levelFiles.length - 1;
                            }
                            // dispose set disposed, so committing 3 to 2 on the next frame runs
                            // finishEvent(3), which loads the map of the new levelIndex and sets
                            // it up in mode 0.
                            requestedState = 2;
                        } else if (GameCanvas.demoFlag != 0 && levelIndex < 6) {
                            int nextLevel = levelIndex + 1;
                            levelIndex = nextLevel;
                            GameCanvas.highestLevel = nextLevel;
                            if (nextLevel >= levelFiles.length) {
                                GameCanvas.highestLevel = levelFiles.length - 1;
                            }
                            requestedState = 2;
                        } else if (GameCanvas.upsellFlag == 0) {
                            requestedState = 29;
                        } else {
                            int nextLevel = levelIndex + 1;
                            levelIndex = nextLevel;
                            GameCanvas.highestLevel = nextLevel;
                            if (nextLevel >= levelFiles.length) {
                                GameCanvas.highestLevel = levelFiles.length - 1;
                            }
                            requestedState = 2;
                        }
                        // Saving and the market restock happen on every branch, including the one
                        // to state 29.
                        GameCanvas.saveGame();
                        GameCanvas.restockMarket();
                        break;
                    }
                    GameCanvas.nextState = 5;
                    return;
                case 4:
                    // Bit 0x100 releases the level and reloads the same one with the current mode;
                    // bit 0x200 asks for confirmation in state 25 with title 483.
                    if ((keys & 0x100) != 0) {
                        commandText = " ";
                        dispose();
                        GameCanvas.restockMarket();
                        // The map is reloaded only when disposed is set; otherwise only the
                        // scene is cleared.
                        if (disposed) {
                            loadMapData(levelFiles[levelIndex]);
                            setupLevel(mode);
                            disposed = false;
                        }
                        requestedState = 2;
                        break;
                    }
                    if ((keys & 0x200) != 0) {
                        renderer.setTitleKey(483);
                        requestedState = 25;
                    }
                    break;
                // Waits for the scroll started by handleEvent(5) before cards are drawn.
                case 5:
                    if (!scrolling) {
                        requestedState = 6;
                    }
                    break;
                case 6:
                    if (firstTurn) {
                        player.deck.drawCards(6);
                        firstTurn = false;
                    } else {
                        player.deck.drawCards(2);
                    }
                    player.deck.nextCursor();
                    renderer.selectCard(player.deck.getSelected());
                    requestedState = 7;
                    break;
                // Card choice: bits 8 and 2 step through the hand, 0x40 opens the free map view
                // (22), 0x100 goes to state 15, and 0x10 or 0x200 act on the renderer's action: 0
                // leads to state 13, 1 is handled below, 2 leads to state 9 and 3 to state 10.
                case 7:
                    {
                        renderer.enterPanel();
                        int choice = 0;
                        // With an empty hand the panel is left and choice stays 0.
                        if (player.deck.getHandSize() == 0) {
                            renderer.leavePanel();
                        } else {
                            // When BattleHud.hasActions() is false, the selection is pushed to the
                            // renderer again before the deck choice is read.
                            if (!BattleHud.hasActions()) {
                                renderer.selectCard(player.deck.getSelected());
                            }
                            choice = renderer.nextAction();
                        }
                        if ((keys & 0x10) == 0 && (keys & 0x200) == 0) {
                            if ((keys & 0x40) != 0) {
                                requestedState = 22;
                                GameCanvas.clearKeys();
                                break;
                            }
                            if ((keys & 0x100) != 0) {
                                renderer.clearPowerPreview();
                                renderer.leavePanel();
                                requestedState = 15;
                                GameCanvas.clearKeys();
                                break;
                            }
                            if ((keys & 8) != 0 && !renderer.isAnimating()) {
                                if (player.deck.getHandSize() != 0) {
                                    GameCanvas.sound.play(0, 18, 0);
                                    player.deck.nextCursor();
                                    renderer.selectCard(player.deck.getSelected());
                                    renderer.shiftCardsForward();
                                    break;
                                }
                                renderer.leavePanel();
                                break;
                            }
                            if ((keys & 2) != 0 && !renderer.isAnimating()) {
                                if (player.deck.getHandSize() != 0) {
                                    GameCanvas.sound.play(0, 18, 0);
                                    player.deck.previousCursor();
                                    renderer.selectCard(player.deck.getSelected());
                                    renderer.shiftCardsBack();
                                    break;
                                }
                                renderer.leavePanel();
                            }
                            break;
                        }
                        // Confirm is ignored while the HUD animates.
                        if (!renderer.isAnimating()) {
                            if (player.deck.getHandSize() != 0) {
                                selectedCard = player.deck.getSelected();
                                // The shown cost is 0 with skipNext. Type-5 cards show their
                                // value negated, matching the delay they remove in state 8.
                                int cost = player.skipNext ? 0 : DefinitionTable.definitions[selectedCard].getCost();
                                if (DefinitionTable.definitions[selectedCard].getType() == 5) {
                                    cost = -DefinitionTable.definitions[selectedCard].getValue();
                                }
                                renderer.setPowerPreview(cost);
                                switch (choice) {
                                    case 0:
                                        requestedState = 13;
                                        break;
                                    case 1:
                                        // Category-0 cards need a target: types 26 and 27 collect
                                        // shot cells, type 25 goes to state 8 at once, and any
                                        // other type needs updateSightings to find a target within
                                        // twice the card range.
                                        if (DefinitionTable.definitions[selectedCard].getCategory() == 0) {
                                            // Target-0 cards are refused, with message 475, on a
                                            // cell with flag 0x20 or in BattleState.state 2.
                                            if ((cellFlags[player.tileRow][player.tileCol] & 0x20) == 0 && BattleState.state != 2) {
                                                if (DefinitionTable.definitions[selectedCard].getType() == 26) {
                                                    int[][] directions = null;
                                                    switch (player.dir) {
                                                        case 1:
                                                            directions = cellDirs[0];
                                                            break;
                                                        case 2:
                                                            directions = cellDirs[1];
                                                            break;
                                                        case 4:
                                                            directions = cellDirs[2];
                                                            break;
                                                        case 8:
                                                            directions = cellDirs[3];
                                                            break;
                                                    }
                                                    collectPath(directions, targetCells, player.tileRow, player.tileCol, player.dir);
                                                    // A targetCells[0] of -1 means the path held no
                                                    // target, which gives message 474.
                                                    if (targetCells[0] != -1) {
                                                        targetIndex = 0;
                                                        lobbedShot = false;
                                                        requestedState = 12;
                                                        break;
                                                    }
                                                    renderer.setTitleKey(474);
                                                    requestedState = 24;
                                                    break;
                                                }
                                                if (DefinitionTable.definitions[selectedCard].getType() == 27) {
                                                    int[][] directions = null;
                                                    switch (player.dir) {
                                                        case 1:
                                                            directions = cellDirs[0];
                                                            break;
                                                        case 2:
                                                            directions = cellDirs[1];
                                                            break;
                                                        case 4:
                                                            directions = cellDirs[2];
                                                            break;
                                                        case 8:
                                                            directions = cellDirs[3];
                                                            break;
                                                    }
                                                    collectPath(directions, targetCells, player.tileRow, player.tileCol, player.dir);
                                                    if (targetCells[0] != -1) {
                                                        targetIndex = 0;
                                                        lobbedShot = true;
                                                        requestedState = 12;
                                                        break;
                                                    }
                                                    renderer.setTitleKey(474);
                                                    requestedState = 24;
                                                    break;
                                                }
                                                if (DefinitionTable.definitions[selectedCard].getType() == 25) {
                                                    requestedState = 8;
                                                    break;
                                                }
                                                if (updateSightings(DefinitionTable.definitions[selectedCard].getRange() << 1)) {
                                                    requestedState = 11;
                                                    break;
                                                }
                                                renderer.setTitleKey(474);
                                                requestedState = 24;
                                                break;
                                            }
                                            renderer.setTitleKey(475);
                                            requestedState = 24;
                                            break;
                                        }
                                        if (DefinitionTable.definitions[selectedCard].getCategory() == 2) {
                                            requestedState = 8;
                                            break;
                                        }
                                        requestedState = 8;
                                        break;
                                    case 2:
                                        // Type-11 cards cannot be slotted in BattleState.state 2 or 3.
                                        if (DefinitionTable.definitions[selectedCard].getType() == 11 && (BattleState.state == 3 || BattleState.state == 2)) {
                                            renderer.setTitleKey(475);
                                            requestedState = 24;
                                            break;
                                        }
                                        requestedState = 9;
                                        break;
                                    case 3:
                                        requestedState = 10;
                                        break;
                                }
                            } else {
                                renderer.leavePanel();
                                renderer.reset();
                                requestedState = 15;
                            }
                        }
                        GameCanvas.clearKeys();
                        break;
                    }
                // Using a card: bit 0x100 goes back to state 7; confirm applies the effect of the
                // selected card's type, charges selectedCard's time and spends one action.
                case 8:
                    renderer.enterPanel();
                    renderer.setTitleKey(476);
                    if ((keys & 0x10) == 0 && (keys & 0x200) == 0 || renderer.isAnimating()) {
                        if ((keys & 0x100) != 0 && !renderer.isAnimating()) {
                            requestedState = 7;
                            renderer.clearPowerPreview();
                        }
                    } else {
                        if (DefinitionTable.definitions[player.deck.getSelected()].getType() == 13) {
                            // Type 13 lowers cautionTimer by its value, and at 0 or below the alarm
                            // is cleared entirely.
                            if ((cautionTimer -= DefinitionTable.definitions[player.deck.getSelected()].getValue()) <= 0) {
                                cautionTimer = 0;
                                alarmTimer = 0;
                                setAlarm(false);
                            }
                        } else if (DefinitionTable.definitions[player.deck.getSelected()].getType() == 12) {
                            // Type 12 passes its value to takeDamage, then hp is capped at maxHp.
                            player.takeDamage(DefinitionTable.definitions[player.deck.getSelected()].getValue(), -1);
                            if (player.hp > player.maxHp) {
                                player.hp = player.maxHp;
                            }
                        } else if (DefinitionTable.definitions[player.deck.getSelected()].getType() == 7 && player.actionsPerTurn <= 4) {
                            // Type 7 adds its value to this turn's actions and to actionsPerTurn,
                            // only while actionsPerTurn is at most 4; boostTurnsLeft comes from
                            // the card's chance value.
                            player.actionsPerTurn += DefinitionTable.definitions[player.deck.getSelected()].getValue();
                            player.actionsLeft += DefinitionTable.definitions[player.deck.getSelected()].getValue();
                            player.boostCard = player.deck.getSelected();
                            player.boostTurnsLeft = DefinitionTable.definitions[player.deck.getSelected()].getChance();
                        } else if (DefinitionTable.definitions[player.deck.getSelected()].getType() == 25) {
                            // Type 25 puts a frame-26 Turret on the player's cell in the first of
                            // slots 1 to 4 that is empty or hidden, with the card value as its
                            // blast damage. With all four in use nothing is placed, but the card
                            // is still spent.
                            for (int i = 1; i < 5; i++) {
                                if (effects[i] == null || !effects[i].visible) {
                                    effects[i] = new Turret(player.tileRow, player.tileCol, 26);
                                    effects[i].timer = DefinitionTable.definitions[player.deck.getSelected()].getValue();
                                    break;
                                }
                            }
                        } else if (DefinitionTable.definitions[player.deck.getSelected()].getType() == 10) {
                            extraTurnCard = player.deck.getSelected();
                        }
                        // This uses selectedCard from state 7. Type 5 removes its value from delay,
                        // floored at 0; every other type adds its cost to delay and timeSpent.
                        if (DefinitionTable.definitions[selectedCard].getType() == 5) {
                            if (player.delay >= DefinitionTable.definitions[selectedCard].getValue()) {
                                player.delay -= DefinitionTable.definitions[selectedCard].getValue();
                            } else {
                                player.delay = 0;
                            }
                        } else {
                            player.addAccum(DefinitionTable.definitions[selectedCard].getCost());
                            timeSpent += DefinitionTable.definitions[selectedCard].getCost();
                        }
                        if (DefinitionTable.definitions[player.deck.getSelected()].getType() == 28) {
                            player.skipNext = true;
                        }
                        // Type 8 calls refill instead of removeSelected.
                        if (DefinitionTable.definitions[player.deck.getSelected()].getType() == 8) {
                            player.deck.refill(DefinitionTable.definitions[player.deck.getSelected()].getValue(),
                                    DefinitionTable.definitions[player.deck.getSelected()].getChance());
                        } else {
                            player.deck.removeSelected();
                        }
                        renderer.leavePanel();
                        if (player.deck.getHandSize() != 0) {
                            renderer.selectCard(player.deck.getSelected());
                        } else {
                            renderer.leavePanel();
                        }
                        // One action is spent; with none left, or an empty hand, the turn goes to
                        // state 15.
                        player.actionsLeft--;
                        if (player.actionsLeft != 0 && player.deck.getHandSize() != 0) {
                            requestedState = 7;
                        } else {
                            requestedState = 15;
                        }
                        renderer.clearPowerPreview();
                    }
                    GameCanvas.clearKeys();
                    break;
                // Slotting: the title shows whether the slot under the cursor is taken, bits 2 and
                // 8 move the cursor with wrap-around, and confirm stores the card there, replacing
                // any earlier one.
                case 9:
                    if (player.slots[player.slotCursor] != -1) {
                        renderer.setTitleKey(478);
                    } else {
                        renderer.setTitleKey(477);
                    }
                    if ((keys & 0x10) == 0 && (keys & 0x200) == 0 || renderer.isAnimating()) {
                        if ((keys & 0x100) != 0 && !renderer.isAnimating()) {
                            requestedState = 7;
                            renderer.clearPowerPreview();
                        } else if ((keys & 2) != 0 && !renderer.isAnimating()) {
                            player.slotCursor--;
                            if (player.slotCursor < 0) {
                                player.slotCursor = player.slotCount - 1;
                            }
                        } else if ((keys & 8) != 0 && !renderer.isAnimating()) {
                            player.slotCursor++;
                            if (player.slotCursor > player.slotCount - 1) {
                                player.slotCursor = 0;
                            }
                        }
                    } else {
                        renderer.disableReorder();
                        player.actionsLeft--;
                        player.addAccum(DefinitionTable.definitions[player.deck.getSelected()].getCost());
                        timeSpent += DefinitionTable.definitions[player.deck.getSelected()].getCost();
                        player.slots[player.slotCursor] = player.deck.getSelected();
                        if (DefinitionTable.definitions[player.deck.getSelected()].getType() == 5
                                || DefinitionTable.definitions[player.deck.getSelected()].getType() == 9
                                || DefinitionTable.definitions[player.deck.getSelected()].getType() == 15) {
                            // Types 5, 9 and 15 get their stackCount as slot age, which the code
                            // using those slots counts down.
                            player.slotAge[player.slotCursor] = DefinitionTable.definitions[player.deck.getSelected()].getStackCount();
                        }
                        player.deck.removeSelected();
                        renderer.leavePanel();
                        // The cursor goes back to the first slot for the next time.
                        player.slotCursor = 0;
                        if (player.deck.getHandSize() != 0) {
                            renderer.selectCard(player.deck.getSelected());
                        } else {
                            renderer.leavePanel();
                        }
                        if (player.actionsLeft != 0 && player.deck.getHandSize() != 0) {
                            requestedState = 7;
                        } else {
                            requestedState = 15;
                        }
                        renderer.clearPowerPreview();
                    }
                    GameCanvas.clearKeys();
                    break;
                // Discarding costs a fixed 3 time and one action.
                case 10:
                    renderer.enterPanel();
                    renderer.setTitleKey(479);
                    renderer.setPowerPreview(3);
                    if ((keys & 0x10) == 0 && (keys & 0x200) == 0 || renderer.isAnimating()) {
                        if ((keys & 0x100) != 0 && !renderer.isAnimating()) {
                            requestedState = 7;
                            renderer.clearPowerPreview();
                        }
                    } else {
                        // A discard costs a fixed 3 delay, which setPowerPreview(3) shows.
                        player.delay += 3;
                        timeSpent += 3;
                        player.actionsLeft--;
                        player.deck.removeSelected();
                        renderer.leavePanel();
                        if (player.deck.getHandSize() != 0) {
                            renderer.selectCard(player.deck.getSelected());
                        }
                        if (player.actionsLeft != 0 && player.deck.getHandSize() != 0) {
                            requestedState = 7;
                        } else {
                            requestedState = 15;
                        }
                        renderer.clearPowerPreview();
                    }
                    GameCanvas.clearKeys();
                    break;
                // Attack targeting. With a type-5 card slotted, the preview shows 0 and confirm
                // only ages that slot instead of attacking.
                case 11:
                    {
                        int slot;
                        int slotCard;
                        if ((slotCard = (slot = player.findSlot(5)) != -1 ? player.slots[slot] : -1) != -1) {
                            renderer.setPowerPreview(0);
                        }
                        // Waits for HUD animation and scrolling, then keeps the camera moving to
                        // the current target.
                        if (!renderer.isAnimating() && !scrolling) {
                            if (player.targetingEffects) {
                                startScrollTo(effects[player.effectTargets[player.targetIndex]].posX,
                                        effects[player.effectTargets[player.targetIndex]].posY, 20);
                            } else {
                                startScrollTo(enemies[player.enemyTargets[player.targetIndex]].posX,
                                        enemies[player.enemyTargets[player.targetIndex]].posY, 20);
                            }
                            // advanceUnits returns true while units animate or a death is handled;
                            // the rest of the step waits for a later frame.
                            if (advanceUnits()) {
                                return;
                            }
                            // After the attack has started (lunging), the frame waits until units
                            // settle, then runs a zone or returns to card choice or state 15.
                            if (player.lunging) {
                                if (checkZone()) {
                                    runScriptStep();
                                } else if (player.actionsLeft != 0 && player.deck.getHandSize() != 0) {
                                    requestedState = 7;
                                } else {
                                    requestedState = 15;
                                }
                            } else if ((keys & 8) == 0 && (keys & 4) == 0) {
                                // Bits 2 or 1 pick the next target and bits 8 or 4 the previous
                                // one; 0x20 or 0x100 cancel to state 7; 0x10 or 0x200 attack.
                                if ((keys & 2) == 0 && (keys & 1) == 0) {
                                    if ((keys & 0x20) == 0 && (keys & 0x100) == 0) {
                                        if ((keys & 0x10) != 0 || (keys & 0x200) != 0) {
                                            if (slotCard != -1) {
                                                player.slotAge[slot]--;
                                                if (player.slotAge[slot] == 0) {
                                                    player.clearSlot(slot);
                                                }
                                            } else {
                                                // The attack is paid first: cost, time and one
                                                // action. Any element other than 8 alerts enemies
                                                // that can reach the player's cell.
                                                player.lunging = true;
                                                player.addAccum(DefinitionTable.definitions[player.deck.getSelected()].getCost());
                                                timeSpent += DefinitionTable.definitions[player.deck.getSelected()].getCost();
                                                player.actionsLeft--;
                                                if (8 != DefinitionTable.definitions[player.deck.getSelected()].getElement()) {
                                                    alertFromNoise(player.tileRow, player.tileCol);
                                                }
                                                if (player.targetingEffects) {
                                                    player.startAttackMove(getDirectionMask(player.tileRow, player.tileCol,
                                                            effects[player.effectTargets[player.targetIndex]].row,
                                                            effects[player.effectTargets[player.targetIndex]].col, 0));
                                                    // Attacking a sighted effect sets it off with its
                                                    // own timer as damage and status 4, which pushes
                                                    // units away.
                                                    effects[player.effectTargets[player.targetIndex]].kill();
                                                    triggerAreaEffect(effects[player.effectTargets[player.targetIndex]].row,
                                                            effects[player.effectTargets[player.targetIndex]].col, 1,
                                                            effects[player.effectTargets[player.targetIndex]].timer, 4);
                                                    GameCanvas.sound.play(0, 9, 0);
                                                } else {
                                                    switch (DefinitionTable.definitions[player.deck.getSelected()].getType()) {
                                                        case 19:
                                                            GameCanvas.sound.play(0, 14, 0);
                                                            break;
                                                        case 23:
                                                            GameCanvas.sound.play(0, 16, 0);
                                                            break;
                                                        case 27:
                                                            GameCanvas.sound.play(0, 17, 0);
                                                            break;
                                                    }
                                                    player.startAttackMove(getDirectionMask(player.tileRow, player.tileCol,
                                                            enemies[player.enemyTargets[player.targetIndex]].tileRow,
                                                            enemies[player.enemyTargets[player.targetIndex]].tileCol, 0));
                                                    // Area attack: with radius r, up to (r + 1)^2
                                                    // targets are collected from a box of 2r cells
                                                    // around the first. Example, radius 1 gives side 2,
                                                    // four slots and a box of plus or minus 2 cells.
                                                    int radius = DefinitionTable.definitions[player.deck.getSelected()].getRadius();
                                                    int side = radius + 1;
                                                    int areaSize = side * side;
                                                    int[] targets = new int[areaSize];
                                                    for (int k = 0; k < areaSize; k++) {
                                                        targets[k] = -1;
                                                    }
                                                    targets[0] = player.enemyTargets[player.targetIndex];
                                                    int centerCol = enemies[targets[0]].tileCol;
                                                    int centerRow = enemies[targets[0]].tileRow;
                                                    if (radius > 0) {
                                                        int found = 1;
                                                        int minCol = centerCol - (radius << 1);
                                                        int minRow = centerRow - (radius << 1);
                                                        int maxCol = centerCol + (radius << 1);
                                                        int maxRow = centerRow + (radius << 1);
                                                        for (int k = 0; k < enemies.length; k++) {
                                                            // Besides being alive, inside the box and passing
                                                            // canMoveDirection from the player, an extra target
                                                            // must differ from the centre in both row and
                                                            // column. This also keeps the first target from
                                                            // being added twice. Targets beyond the area's
                                                            // slots are left out.
                                                            if (enemies[k].alive && enemies[k].tileRow >= minRow
                                                                    && enemies[k].tileRow <= maxRow && enemies[k].tileCol >= minCol
                                                                    && enemies[k].tileCol <= maxCol && canMoveDirection(player.tileRow, player.tileCol,
                                                                    enemies[k].tileRow, enemies[k].tileCol,
                                                                    directionBetween(player.tileRow, player.tileCol, enemies[k].tileRow, enemies[k].tileCol))
                                                                    && enemies[k].tileCol != centerCol && enemies[k].tileRow != centerRow
                                                                    && found < areaSize) {
                                                                targets[found] = k;
                                                                found++;
                                                            }
                                                        }
                                                    }
                                                    // Each of stackCount rolls succeeds when
                                                    // randomBetween(0, 100) is at most the chance, and
                                                    // adds value to damage; for example 3 rolls of value
                                                    // 10 with 2 successes give 20. Element 6 also adds 1
                                                    // delay to every target per success.
                                                    int damage = 0;
                                                    for (int k = 0; k < DefinitionTable.definitions[player.deck.getSelected()].getStackCount(); k++) {
                                                        if (randomBetween(0, 100) <= DefinitionTable.definitions[player.deck.getSelected()].getChance()) {
                                                            if (DefinitionTable.definitions[player.deck.getSelected()].getElement() == 6) {
                                                                for (int m = 0; m < areaSize; m++) {
                                                                    if (targets[m] != -1) {
                                                                        enemies[targets[m]].delay++;
                                                                    }
                                                                }
                                                            }
                                                            damage += DefinitionTable.definitions[player.deck.getSelected()].getValue();
                                                        }
                                                    }
                                                    if (DefinitionTable.definitions[player.deck.getSelected()].getElement() == 6) {
                                                        // slowed units change the turn order, so the queue is rebuilt
                                                        activeSprites.removeElement(player);
                                                        activeSprites.trimToSize();
                                                        insertSorted(player);
                                                        for (int k = 0; k < enemies.length; k++) {
                                                            if (enemies[k].alive && enemies[k].kind != 6 && enemies[k].kind != 7
                                                                    && enemies[k].kind != 9) {
                                                                activeSprites.removeElement(enemies[k]);
                                                                activeSprites.trimToSize();
                                                            }
                                                        }
                                                        for (int k = 0; k < enemies.length; k++) {
                                                            if (enemies[k].alive && enemies[k].kind != 6 && enemies[k].kind != 7
                                                                    && enemies[k].kind != 9) {
                                                                insertSorted(enemies[k]);
                                                            }
                                                        }
                                                        // turnOrder is renumbered from 1 in the new queue
                                                        // order.
                                                        int order = 1;
                                                        Enumeration enumeration = activeSprites.elements();
                                                        while (enumeration.hasMoreElements()) {
                                                            ((Sprite) enumeration.nextElement()).turnOrder = order;
                                                            order++;
                                                        }
                                                    }
                                                    for (int k = 0; k < areaSize; k++) {
                                                        if (targets[k] != -1) {
                                                            // Element 9 doubles damage against units with
                                                            // canRetreat, element 4 plays the idle animation of
                                                            // units that cannot attack, and element 7 pushes
                                                            // targets in the player's facing while any other
                                                            // element makes them engage.
                                                            if (DefinitionTable.definitions[player.deck.getSelected()].getElement() == 9 && enemies[targets[k]].canRetreat) {
                                                                enemies[targets[k]].takeDamage(damage << 1, 0, DefinitionTable.definitions[player.deck.getSelected()].getElement());
                                                            } else {
                                                                enemies[targets[k]].takeDamage(damage, 0, DefinitionTable.definitions[player.deck.getSelected()].getElement());
                                                            }
                                                            if (DefinitionTable.definitions[player.deck.getSelected()].getElement() == 4 && !enemies[targets[k]].canAttack) {
                                                                enemies[targets[k]].playIdleAnim();
                                                            }
                                                            if (DefinitionTable.definitions[player.deck.getSelected()].getElement() == 7) {
                                                                enemies[targets[k]].stepDirection(player.dir);
                                                            } else {
                                                                enemies[targets[k]].engageHero();
                                                            }
                                                        }
                                                    }
                                                    int pushSlot;
                                                    int pushCard;
                                                    // A slotted type-9 card ages by one and pushes every
                                                    // target one step in the player's facing.
                                                    if ((pushCard = (pushSlot = player.findSlot(9)) != -1 ? player.slots[pushSlot] : -1) != -1) {
                                                        player.slotAge[pushSlot]--;
                                                        if (player.slotAge[pushSlot] == 0) {
                                                            player.clearSlot(pushSlot);
                                                        }
                                                        for (int k = 0; k < areaSize; k++) {
                                                            if (targets[k] != -1) {
                                                                enemies[targets[k]].stepDirection(player.dir);
                                                            }
                                                        }
                                                    }
                                                }
                                                player.deck.removeSelected();
                                                if (player.deck.getHandSize() != 0) {
                                                    renderer.selectCard(player.deck.getSelected());
                                                } else {
                                                    renderer.leavePanel();
                                                }
                                                renderer.clearPowerPreview();
                                            }
                                        }
                                    } else {
                                        BattleState.resetState();
                                        renderer.clearPowerPreview();
                                        requestedState = 7;
                                    }
                                } else {
                                    pulse = 0;
                                    // Stepping past the last target wraps to 0 and switches to the
                                    // other list when that list exists.
                                    player.targetIndex++;
                                    int targetCount = player.targetingEffects ? player.effectTargets.length : player.enemyTargets.length;
                                    if (player.targetIndex >= targetCount) {
                                        player.targetIndex = 0;
                                        if (player.targetingEffects && player.enemyTargets != null) {
                                            player.targetingEffects = false;
                                        } else if (!player.targetingEffects && player.effectTargets != null) {
                                            player.targetingEffects = true;
                                        }
                                    }
                                }
                            } else {
                                pulse = 0;
                                // Stepping below 0 moves to the other list's last entry when that
                                // list exists, otherwise to the end of the current list.
                                player.targetIndex--;
                                if (player.targetIndex < 0) {
                                    if (player.targetingEffects && player.enemyTargets != null) {
                                        player.targetIndex = player.enemyTargets.length - 1;
                                        player.targetingEffects = false;
                                    } else if (player.targetingEffects && player.enemyTargets == null) {
                                        player.targetIndex = player.effectTargets.length - 1;
                                    } else if (!player.targetingEffects && player.effectTargets == null) {
                                        player.targetIndex = player.enemyTargets.length - 1;
                                    } else {
                                        player.targetIndex = player.effectTargets.length - 1;
                                        player.targetingEffects = true;
                                    }
                                }
                            }
                            GameCanvas.clearKeys();
                        }
                        break;
                    }
                case 12:
                    // targetCells holds (a, b) pairs and targetIndex is always the even index of
                    // the current pair. The camera uses b for x and a for y, at 20 per cell.
                    startScrollTo(targetCells[targetIndex + 1] * 20, targetCells[targetIndex] * 20, 5);
                    if (!shotFired) {
                        boolean matched = false;
                        // Bit 8 moves to the pair 2 columns right on the same row, otherwise to
                        // the first pair 2 columns right; bit 2 does the same to the left, and
                        // bits 1 and 4 move 2 rows up or down. Without a match the selection
                        // stays.
                        if ((keys & 8) != 0) {
                            for (int k = 1; k < targetCells.length; k += 2) {
                                if (targetCells[k - 1] == targetCells[targetIndex] && targetCells[k] == targetCells[targetIndex + 1] + 2) {
                                    matched = true;
                                    targetIndex = k - 1;
                                    break;
                                }
                            }
                            if (!matched) {
                                for (int k = 1; k < targetCells.length; k += 2) {
                                    if (targetCells[k] == targetCells[targetIndex + 1] + 2) {
                                        targetIndex = k - 1;
                                        break;
                                    }
                                }
                            }
                        } else if ((keys & 2) != 0) {
                            for (int k = 1; k < targetCells.length; k += 2) {
                                if (targetCells[k] > -1 && targetCells[k - 1] == targetCells[targetIndex] && targetCells[k] == targetCells[targetIndex + 1] - 2) {
                                    matched = true;
                                    targetIndex = k - 1;
                                    break;
                                }
                            }
                            if (!matched) {
                                for (int k = 1; k < targetCells.length; k += 2) {
                                    if (targetCells[k] > -1 && targetCells[k] == targetCells[targetIndex + 1] - 2) {
                                        targetIndex = k - 1;
                                        break;
                                    }
                                }
                            }
                        } else if ((keys & 1) != 0) {
                            for (int k = 0; k < targetCells.length; k += 2) {
                                if (targetCells[k] > -1 && targetCells[k + 1] == targetCells[targetIndex + 1] && targetCells[k] == targetCells[targetIndex] - 2) {
                                    matched = true;
                                    targetIndex = k;
                                    break;
                                }
                            }
                            if (!matched) {
                                for (int k = 0; k < targetCells.length; k += 2) {
                                    if (targetCells[k] > -1 && targetCells[k] == targetCells[targetIndex] - 2) {
                                        targetIndex = k;
                                        break;
                                    }
                                }
                            }
                        } else if ((keys & 4) != 0) {
                            for (int k = 0; k < targetCells.length; k += 2) {
                                if (targetCells[k] > -1 && targetCells[k + 1] == targetCells[targetIndex + 1] && targetCells[k] == targetCells[targetIndex] + 2) {
                                    matched = true;
                                    targetIndex = k;
                                    break;
                                }
                            }
                            if (!matched) {
                                for (int k = 0; k < targetCells.length; k += 2) {
                                    if (targetCells[k] > -1 && targetCells[k] == targetCells[targetIndex] + 2) {
                                        targetIndex = k;
                                        break;
                                    }
                                }
                            }
                        }
                        if ((keys & 0x10) == 0 && (keys & 0x200) == 0 || renderer.isAnimating()) {
                            if ((keys & 0x100) != 0 && !renderer.isAnimating()) {
                                requestedState = 7;
                                renderer.clearPowerPreview();
                            }
                        } else {
                            // Lobbed shots curve with lift 0 and a frame-27 projectile, others
                            // with lift 40 and frame 25; both start 20 pixels above the player's
                            // cell.
                            int mask = getDirectionMask(player.tileRow, player.tileCol, targetCells[targetIndex], targetCells[targetIndex + 1], 0);
                            if (lobbedShot) {
                                player.startAttackMove(mask);
                                buildCurve(player.tileCol * 20, player.tileRow * 20 - 20, targetCells[targetIndex + 1] * 20, targetCells[targetIndex] * 20, 0, mask);
                                spawnProjectile(player.tileRow, player.tileCol, targetCells[targetIndex], targetCells[targetIndex + 1], true);
                            } else {
                                player.startAttackMove(getDirectionMask(player.tileRow, player.tileCol, targetCells[targetIndex], targetCells[targetIndex + 1], 0));
                                buildCurve(player.tileCol * 20, player.tileRow * 20 - 20, targetCells[targetIndex + 1] * 20, targetCells[targetIndex] * 20, 40, mask);
                                spawnProjectile(player.tileRow, player.tileCol, targetCells[targetIndex], targetCells[targetIndex + 1], false);
                            }
                            // The card value becomes the projectile's blast damage.
                            effects[0].timer = DefinitionTable.definitions[player.deck.getSelected()].getValue();
                            shotFired = true;
                        }
                    } else if (effects[0] != null) {
                        // While the projectile flies it moves one curve point per frame; element 3
                        // lands with status 3, others with status 4.
                        player.handleInput(0);
                        if (DefinitionTable.definitions[player.deck.getSelected()].getElement() == 3) {
                            advanceProjectile(3);
                        } else {
                            advanceProjectile(4);
                        }
                    } else {
                        // Once the projectile is gone and units have settled, the card is paid for
                        // and removed.
                        if (advanceUnits()) {
                            return;
                        }
                        player.actionsLeft--;
                        player.addAccum(DefinitionTable.definitions[player.deck.getSelected()].getCost());
                        timeSpent += DefinitionTable.definitions[player.deck.getSelected()].getCost();
                        player.deck.removeSelected();
                        renderer.leavePanel();
                        if (player.deck.getHandSize() != 0) {
                            renderer.selectCard(player.deck.getSelected());
                        } else {
                            renderer.leavePanel();
                        }
                        if (checkZone()) {
                            runScriptStep();
                        } else if (player.actionsLeft != 0 && player.deck.getHandSize() != 0) {
                            requestedState = 7;
                        } else {
                            requestedState = 15;
                        }
                        renderer.clearPowerPreview();
                    }
                    GameCanvas.clearKeys();
                    break;
                // Movement: player.handleInput moves the unit; 0x100 takes a step back, 0x40 opens
                // the map view, 0x20 calls endWait, startSwing or beginWait by BattleState.state,
                // and confirm goes to facing in state 14.
                case 13:
                    // BattleState.state 7 moves the camera at speed 2 instead of 5.
                    if (BattleState.state == 7) {
                        centerOnDirectionSpeed(player.posX, player.posY, player.dir, 2);
                    } else {
                        centerOnDirectionSpeed(player.posX, player.posY, player.dir, 5);
                    }
                    if ((keys & 0x100) != 0) {
                        // With no step taken yet (moves equal to range, or a saved state 3 with
                        // saved moves equal to range) undo leaves movement for card choice;
                        // otherwise one step is taken back, unless attacked is set.
                        if (player.moves == player.range || player.savedState == 3 && player.savedMoves == player.range) {
                            player.restoreState();
                            updateSightings(10);
                            requestedState = 7;
                            renderer.clearPowerPreview();
                            if (player.deck.getHandSize() != 0) {
                                renderer.selectCard(player.deck.getSelected());
                            } else {
                                renderer.leavePanel();
                            }
                        } else if (!player.attacked) {
                            // A placed unit highlighted by passing it loses the highlight when
                            // that step is taken back.
                            for (int i = 1; i < 5; i++) {
                                if (effects[i] != null && effects[i].visible && effects[i].highlighted && player.prevY == effects[i].col
                                        && player.prevX == effects[i].row) {
                                    effects[i].highlighted = false;
                                }
                            }
                            player.restoreState();
                            centerOnDirection(player.posX, player.posY, player.dir);
                            scrollPath = null;
                            scrolling = false;
                            updateSightings(10);
                            GameCanvas.clearKeys();
                        }
                    } else if ((keys & 0x40) != 0 && !player.busy) {
                        requestedState = 22;
                    } else if ((keys & 0x20) != 0) {
                        // In BattleState.state 3, bit 0x20 ends waiting unless the cell has flag 0x20.
                        // Landing on a cell with flag 0x40 sets alarmTimer and cautionTimer to 100
                        // and calls notifyMonsters.
                        if (BattleState.state == 3) {
                            if ((cellFlags[player.tileRow][player.tileCol] & 0x20) == 0) {
                                player.endWait();
                                updatePlayerCell();
                                if ((cellFlags[player.tileRow][player.tileCol] & 0x40) == 64) {
                                    alarmTimer = 100;
                                    cautionTimer = 100;
                                    notifyMonsters(player.tileRow, player.tileCol, player.tileRow, player.tileCol, 12, true);
                                }
                            }
                        } else if (BattleState.state == 2) {
                            player.startSwing();
                            GameCanvas.sound.play(0, 11, 0);
                            alertFromNoise(player.tileRow, player.tileCol);
                        } else if (player.findSlot(11) == -1) {
                            player.beginWait();
                            updatePlayerCell();
                        }
                        GameCanvas.clearKeys();
                    }
                    player.handleInput(keys);
                    // Placed units in slots 1 to 4 are armed by walking past them and go off when
                    // the player steps back onto one, which ends movement with moves 0 and
                    // attacked set.
                    for (int i = 1; i < 5; i++) {
                        if (effects[i] != null && effects[i].visible && !effects[i].dead) {
                            if (effects[i].highlighted) {
                                if (player.tileRow == effects[i].row && player.tileCol == effects[i].col) {
                                    player.posY = effects[i].row * 20;
                                    player.posX = effects[i].col * 20;
                                    effects[i].kill();
                                    triggerAreaEffect(effects[i].row, effects[i].col, 1, effects[i].timer, 4);
                                    GameCanvas.sound.play(0, 9, 0);
                                    player.moves = 0;
                                    player.attacked = true;
                                    player.computeRange();
                                }
                            } else if (player.prevY == effects[i].col && player.prevX == effects[i].row
                                    && (player.tileCol != effects[i].col || player.tileRow != effects[i].row)) {
                                effects[i].highlighted = true;
                            }
                        }
                    }
                    updateGates();
                    // Pickups of frame 32 from slot 5 on are collected when stepped on, and
                    // matched in levelPickups by entries of x, y, item and id.
                    for (int i = 5; i < effects.length; i++) {
                        if (effects[i] != null && effects[i].visible && effects[i].frame == 32 && player.tileRow == effects[i].row
                                && player.tileCol == effects[i].col) {
                            // The object is hidden, and the matching pickup sets the status text
                            // by its code, records its id in the level's slot list while the
                            // stored count is below the pickup count, and queues the code for
                            // awardRewards.
                            effects[i].visible = false;
                            for (int k = 0; k < levelPickups[levelIndex].length; k++) {
                                if (levelPickups[levelIndex][k][1] == player.tileCol && levelPickups[levelIndex][k][0] == player.tileRow) {
                                    switch (levelPickups[levelIndex][k][2]) {
                                        case 99:
                                            statusText = GameCanvas.strings[521] + " " + GameCanvas.strings[544];
                                            break;
                                        case 100:
                                            statusText = GameCanvas.strings[522] + " " + GameCanvas.strings[544];
                                            break;
                                        case 101:
                                            statusText = GameCanvas.strings[523] + " " + GameCanvas.strings[544];
                                            break;
                                        case 102:
                                            statusText = GameCanvas.strings[524] + " " + GameCanvas.strings[544];
                                            break;
                                        default:
                                            statusText = GameCanvas.strings[545] + " "
                                                    + GameCanvas.strings[DefinitionTable.definitions[levelPickups[levelIndex][k][2]].getNameKey()];
                                            break;
                                    }
                                    if (((Integer) GameCanvas.slotLists[levelIndex - 6].firstElement()).intValue()
                                            < levelPickups[levelIndex].length) {
                                        GameCanvas.slotLists[levelIndex - 6].addElement(new Integer(levelPickups[levelIndex][k][3]));
                                    }
                                    cachedItems.addElement(new Integer(levelPickups[levelIndex][k][2]));
                                    statusTextTimer = 0;
                                    // attacked is set so the pickup step cannot be taken back.
                                    player.attacked = true;
                                }
                            }
                        }
                    }
                    if (!player.busy && BattleState.nextState != 6 && BattleState.nextState != 7) {
                        player.setDirection(player.dir);
                    }
                    if ((keys & 0x10) != 0 || (keys & 0x200) != 0) {
                        // Confirm leads to state 14 only when idle and in BattleState.state 1, 2 or 3;
                        // the key is consumed either way.
                        if (!player.busy && (BattleState.state == 1 || BattleState.state == 3 || BattleState.state == 2)) {
                            requestedState = 14;
                        }
                        GameCanvas.clearKeys();
                    }
                    // Zones run only when the player is idle.
                    if (checkZone() && !player.busy) {
                        runScriptStep();
                    }
                    break;
                case 14:
                    {
                        // Facing: the camera leans toward the player's facing, and a guard is
                        // possible against an enemy two cells ahead.
                        centerOnDirectionSpeed(player.posX, player.posY, player.dir, 5);
                        player.handleInput(0);
                        if (!player.busy && advanceUnits()) {
                            return;
                        }
                        int target = 0;
                        // A guard is possible only when hasStruck and busy are clear and outside
                        // BattleState.state 2 and 3. It picks the first live enemy at distance 2 in the
                        // facing direction whose state is not 4.
                        if (!player.hasStruck && !player.busy) {
                            player.guarding = false;
                            if (BattleState.state != 2 && BattleState.state != 3) {
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i].alive && manhattanDistance(player.tileRow, player.tileCol, enemies[i].tileRow, enemies[i].tileCol) == 2
                                            && canMoveDirection(player.tileRow, player.tileCol, enemies[i].tileRow, enemies[i].tileCol, player.dir)
                                            && enemies[i].aiState != 4) {
                                        player.guarding = true;
                                        target = i;
                                        break;
                                    }
                                }
                            }
                        } else {
                            player.guarding = false;
                        }
                        // Bit 0x20 strikes the guarded enemy unless it is moving: 30 damage with
                        // status 4 and a push in the player's facing.
                        if ((keys & 0x20) != 0) {
                            if (player.guarding) {
                                GameCanvas.sound.play(0, 15, 3);
                                if (!enemies[target].isMoving) {
                                    player.guarding = false;
                                    enemies[target].takeDamage(30, 0, 4);
                                    enemies[target].stepDirection(player.dir);
                                    player.startStrike(target);
                                }
                            }
                            GameCanvas.clearKeys();
                        } else if (!player.busy && checkZone()) {
                            runScriptStep();
                        } else if (BattleState.state != 2) {
                            // Outside BattleState.state 2, the arrow bits turn the player.
                            player.setDirection(keys);
                        }
                        updateSightings(10);
                        // 0x100 returns to movement; without confirm, 0x40 opens the map view.
                        if ((keys & 0x100) != 0) {
                            requestedState = 13;
                            break;
                        }
                        if ((keys & 0x10) == 0 && (keys & 0x200) == 0) {
                            if ((keys & 0x40) != 0) {
                                requestedState = 22;
                            }
                            break;
                        }
                        // Confirm ends the move card: its cost, one action and the card itself are
                        // charged here.
                        player.addAccum(DefinitionTable.definitions[player.deck.getSelected()].getCost());
                        timeSpent += DefinitionTable.definitions[player.deck.getSelected()].getCost();
                        player.actionsLeft--;
                        player.deck.removeSelected();
                        if (player.deck.getHandSize() != 0) {
                            renderer.selectCard(player.deck.getSelected());
                        } else {
                            renderer.leavePanel();
                        }
                        // On level 14 in modes 0 and 4 the message depends on Manhattan distance
                        // from (5, 13). Up to 8 gives dialogLines[38], up to 16 [37], up to 24
                        // [36], and beyond that [35]; e.g. distance 10 gives [37]. State 1 then
                        // returns to 7 or 15 through its previousState 14 rule.
                        if (levelIndex == 14 && (mode == 0 || mode == 4)) {
                            int distance;
                            if ((distance = manhattanDistance(player.tileRow, player.tileCol, 5, 13)) <= 8) {
                                renderer.setDialog(MapLayout.dialogLines[38]);
                            } else if (distance <= 16) {
                                renderer.setDialog(MapLayout.dialogLines[37]);
                            } else if (distance <= 24) {
                                renderer.setDialog(MapLayout.dialogLines[36]);
                            } else if (distance > 24) {
                                renderer.setDialog(MapLayout.dialogLines[35]);
                            }
                            requestedState = 1;
                            renderer.clearPowerPreview();
                            break;
                        }
                        if (player.actionsLeft != 0 && player.deck.getHandSize() != 0) {
                            requestedState = 7;
                        } else {
                            requestedState = 15;
                        }
                        renderer.clearPowerPreview();
                        break;
                    }
                // Menu from renderer.nextSelection: 1 ends the turn, 2 shows help (17) and 5 asks
                // to quit (25); 0x100 with actions left goes back to card choice, and 0x40 opens
                // the map view.
                case 15:
                    renderer.active = true;
                    if (!renderer.isAnimating()) {
                        int choice = renderer.nextSelection();
                        if ((keys & 0x10) == 0 && (keys & 0x200) == 0) {
                            if ((keys & 0x100) != 0 && player.actionsLeft > 0) {
                                if (choice != 0) {
                                    if (player.deck.getHandSize() != 0) {
                                        renderer.selectCard(player.deck.getSelected());
                                        requestedState = 7;
                                        renderer.active = false;
                                    } else {
                                        renderer.leavePanel();
                                    }
                                }
                            } else if ((keys & 0x40) != 0) {
                                requestedState = 22;
                                renderer.active = false;
                            }
                        } else {
                            switch (choice) {
                                case 1:
                                    GameCanvas.sound.play(0, 12, 0);
                                    // Ending with all actions unused costs 4 time. Example,
                                    // actionsPerTurn 2 and actionsLeft 2 add 4 to delay and
                                    // timeSpent.
                                    if (player.actionsLeft == player.actionsPerTurn) {
                                        player.delay += 4;
                                        timeSpent += 4;
                                    }
                                    requestedState = 23;
                                    renderer.active = false;
                                    player.deck.resetCursor();
                                    break;
                                case 2:
                                    GameCanvas.sound.play(0, 12, 0);
                                    requestedState = 17;
                                    renderer.active = false;
                                    break;
                                case 3:
                                    GameCanvas.sound.play(0, 12, 0);
                                    break;
                                case 4:
                                    GameCanvas.sound.play(0, 13, 0);
                                    break;
                                case 5:
                                    GameCanvas.sound.play(0, 12, 0);
                                    renderer.setTitleKey(483);
                                    requestedState = 25;
                                    renderer.active = false;
                                    break;
                                case 6:
                                    GameCanvas.sound.play(0, 13, 0);
                                    break;
                                case 8:
                                    GameCanvas.sound.play(0, 13, 0);
                                    break;
                            }
                        }
                    }
                    GameCanvas.clearKeys();
                    break;
                // Help pages: bits 2 and 8 change the option, 1 and 4 turn pages, 0x100 returns.
                case 17:
                    if ((keys & 2) != 0) {
                        renderer.prevOption();
                    } else if ((keys & 8) != 0) {
                        renderer.nextOption();
                    } else if ((keys & 1) != 0) {
                        renderer.previousHelpPage();
                    } else if ((keys & 4) != 0) {
                        renderer.nextHelpPage();
                    } else if ((keys & 0x100) != 0) {
                        requestedState = previousState;
                    }
                    GameCanvas.clearKeys();
                    break;
                // Results list: bits 1 and 4 scroll, 0x100 asks to quit, and confirm continues the
                // script in state 3.
                case 18:
                    if ((keys & 1) != 0) {
                        renderer.scrollListUp();
                    } else if ((keys & 4) != 0) {
                        renderer.scrollListDown();
                    } else if ((keys & 0x100) != 0) {
                        renderer.setTitleKey(483);
                        requestedState = 25;
                    } else if ((keys & 0x10) != 0 || (keys & 0x200) != 0) {
                        requestedState = 3;
                    }
                    GameCanvas.clearKeys();
                    break;
                // Enemy turn. Bit 0x100 cycles difficulty through 1, 2 and 3, which is also the
                // number of enemy steps run per frame.
                case 20:
                    if ((keys & 0x100) != 0) {
                        if (++GameCanvas.difficulty > 3) {
                            GameCanvas.difficulty = 1;
                        }
                        GameCanvas.clearKeys();
                        break;
                    }
                    // While scrolling, the frame waits if the enemy is at its maxActionPoints or
                    // has moved this turn.
                    if (scrolling && (enemies[actorIndex].actionPoints == enemies[actorIndex].maxActionPoints || enemies[actorIndex].movedThisTurn)) {
                        break;
                    }
                    // Each step either finishes an idle action, spending a phase and a deck entry
                    // and giving 3 action points to the next one, or advances the running action.
                    for (int i = 0; i < GameCanvas.difficulty; i++) {
                        if (!enemies[actorIndex].actionPending && !enemies[actorIndex].rangedAttack) {
                            if (advanceUnits()) {
                                return;
                            }
                            if (enemies[actorIndex].alive) {
                                // Each finished action uses up one phase and one deck
                                // entry. At 0 phases the turn passes back to state 23.
                                enemies[actorIndex].phase--;
                                enemies[actorIndex].deck.nextCursor();
                                enemies[actorIndex].deck.removeSelected();
                            }
                            if (enemies[actorIndex].phase <= 0) {
                                requestedState = 23;
                                break;
                            }
                            enemies[actorIndex].actionPoints = 3;
                            enemies[actorIndex].actionPending = true;
                        } else {
                            // A unit standing on a placed unit sets it off and loses its remaining
                            // action points.
                            for (int k = 1; k < 5; k++) {
                                if (effects[k] != null && effects[k].visible && !effects[k].dead && enemies[actorIndex].tileRow == effects[k].row
                                        && enemies[actorIndex].tileCol == effects[k].col) {
                                    effects[k].kill();
                                    triggerAreaEffect(effects[k].row, effects[k].col, 1, effects[k].timer, 4);
                                    GameCanvas.sound.play(0, 9, 0);
                                    enemies[actorIndex].actionPoints = 0;
                                }
                            }
                            player.handleInput(0);
                            enemies[actorIndex].updateScreenPos();
                            enemies[actorIndex].takeTurn();
                            updateGates();
                            // After attacking, the camera heads back to the player; otherwise it
                            // jumps to the acting enemy.
                            if (enemies[actorIndex].attackedThisTurn) {
                                startScrollTo(player.posX, player.posY, 20);
                            } else {
                                centerOn(enemies[actorIndex].posX, enemies[actorIndex].posY);
                            }
                            // A ranged attack fires once scrolling stops: a flat curve from 10
                            // pixels above the enemy's cell to the player, with bonusDamage as
                            // blast damage. rangedAttack is cleared when the projectile is gone.
                            if (enemies[actorIndex].rangedAttack) {
                                if (effects[0] == null) {
                                    if (!scrolling) {
                                        int mask = getDirectionMask(enemies[actorIndex].tileRow, enemies[actorIndex].tileCol, player.tileRow, player.tileCol, 0);
                                        buildCurve(enemies[actorIndex].tileCol * 20, enemies[actorIndex].tileRow * 20 - 10, player.tileCol * 20, player.tileRow * 20, 0, mask);
                                        spawnProjectile(enemies[actorIndex].tileRow, enemies[actorIndex].tileCol, player.tileRow, player.tileCol, true);
                                        effects[0].timer = enemies[actorIndex].bonusDamage;
                                    }
                                } else {
                                    advanceProjectile(4);
                                    if (effects[0] == null) {
                                        enemies[actorIndex].rangedAttack = false;
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Free map view: each arrow pans 12 pixels per frame, and 0x40 or 0x100 return to
                // previousState, recentring on the player unless returning to card choice or state
                // 15.
                case 22:
                    if (!scrolling) {
                        boolean moved = false;
                        if ((keys & 8) != 0 && !renderer.isAnimating()) {
                            panSpeedX = 96;
                            scrollBy(panSpeedX >> 3, 0);
                            moved = true;
                        }
                        if ((keys & 2) != 0 && !renderer.isAnimating()) {
                            panSpeedX = -96;
                            scrollBy(-(-panSpeedX >> 3), 0);
                            moved = true;
                        }
                        if ((keys & 4) != 0 && !renderer.isAnimating()) {
                            panSpeedY = 96;
                            scrollBy(0, panSpeedY >> 3);
                            moved = true;
                        }
                        if ((keys & 1) != 0 && !renderer.isAnimating()) {
                            panSpeedY = -96;
                            scrollBy(0, -(-panSpeedY >> 3));
                            moved = true;
                        }
                        if (!moved) {
                            panSpeedX = 0;
                            panSpeedY = 0;
                        }
                        // Overflow is dropped each frame, so panning back moves the view at once.
                        scrollOverflowX = 0;
                        scrollOverflowY = 0;
                        if ((keys & 0x40) == 0 && (keys & 0x100) == 0 || renderer.isAnimating()) {
                            break;
                        }
                        if (previousState != 7 && previousState != 15) {
                            rebuildScrollPath = true;
                            centerOnDirectionSpeed(player.posX, player.posY, player.dir, 20);
                        }
                        requestedState = previousState;
                    }
                    break;
                case 23:
                    {
                        Sprite first;
                        if ((first = (Sprite) activeSprites.firstElement()).delay > 0) {
                            int elapsed = first.delay;
                            // cautionTimer runs down by 3 per elapsed unit from its previous
                            // value. For example, level 100 with 40 elapsed gives -20, which turns
                            // the alarm off.
                            if (alarmTimer > 0 && (cautionTimer -= elapsed * 3) <= 0) {
                                setAlarm(false);
                            }
                            // Example: a head delay of 5 takes 5 from the player and from every
                            // enemy, so their relative order stays the same.
                            player.delay -= elapsed;
                            int slot;
                            int slotCard;
                            if ((slotCard = (slot = player.findSlot(15)) != -1 ? player.slots[slot] : -1) != -1) {
                                player.slotAge[slot] -= elapsed;
                                if (player.slotAge[slot] <= 0) {
                                    player.slotAge[slot] = 0;
                                    player.clearSlot(slot);
                                }
                            }
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i].delay -= elapsed;
                            }
                            // On level 12 sweepCountdown counts down by elapsed time. At 0 state 28
                            // starts and the frame ends.
                            if (levelIndex == 12) {
                                sweepCountdown -= elapsed;
                                if (sweepCountdown <= 0) {
                                    requestedState = 28;
                                    return;
                                }
                            }
                        }
                        // The player at delay 0 or below moves to the head and acts first.
                        if (player.delay <= 0) {
                            activeSprites.removeElement(player);
                            activeSprites.insertElementAt(player, 0);
                            first = player;
                        }
                        if (first instanceof BattleState) {
                            requestedState = 5;
                            break;
                        }
                        // An enemy turn starts by drawing two entries in its deck; state
                        // 20 discards one per finished phase.
                        Assets next = (Assets) activeSprites.firstElement();
                        next.deck.drawCards(2);
                        next.deck.nextCursor();
                        requestedState = 20;
                        break;
                    }
                // Message box: 0x100, 0x10 or 0x200 return to card choice.
                case 24:
                    if ((keys & 0x100) == 0 && (keys & 0x10) == 0 && (keys & 0x200) == 0 || renderer.isAnimating()) {
                        break;
                    }
                    requestedState = 7;
                    renderer.clearPowerPreview();
                    break;
                case 25:
                    // Quit confirmation: 0x100 cancels.
                    if ((keys & 0x10) == 0 && (keys & 0x200) == 0) {
                        if ((keys & 0x100) != 0) {
                            requestedState = previousState;
                        }
                        break;
                    }
                    // Confirming from the results screen in mode 0 counts the level as won:
                    // levelIndex moves on, the game is saved and the market restocked.
                    if (previousState == 18 && mode == 0 && levelIndex < 17) {
                        if (GameCanvas.demoFlag == 0) {
                            int nextLevel = levelIndex + 1;
                            levelIndex = nextLevel;
                            GameCanvas.highestLevel = nextLevel;
                            if (nextLevel >= levelFiles.length) {
                                GameCanvas.highestLevel = levelFiles.length - 1;
                            }
                        } else if (GameCanvas.demoFlag != 0 && levelIndex < 6) {
                            int nextLevel = levelIndex + 1;
                            levelIndex = nextLevel;
                            GameCanvas.highestLevel = nextLevel;
                            if (nextLevel >= levelFiles.length) {
                                GameCanvas.highestLevel = levelFiles.length - 1;
                            }
                        }
                        GameCanvas.saveGame();
                        GameCanvas.restockMarket();
                    }
                    // Pending unlocks lead to GameCanvas state 6, a set demoFlag to state 29, and
                    // anything else to GameCanvas state 5.
                    if (GameCanvas.unlocksPending && GameCanvas.demoFlag == 0) {
                        GameCanvas.nextState = 6;
                        break;
                    }
                    if (GameCanvas.demoFlag != 0) {
                        requestedState = 29;
                        break;
                    }
                    GameCanvas.nextState = 5;
                    break;
                // Shows commandText until the 80-frame cooldown set on entry runs out.
                case 26:
                    cooldown--;
                    if (cooldown <= 0) {
                        requestedState = previousState;
                    }
                    break;
                // Dialog over the HUD only: 0x100 drops it, and 0x10 or 0x200 page through it.
                case 27:
                    if ((keys & 0x10) == 0 && (keys & 0x200) == 0) {
                        if ((keys & 0x100) != 0) {
                            renderer.resetDialog();
                            requestedState = previousState;
                        }
                        break;
                    }
                    renderer.advanceDialog();
                    if (renderer.isDialogEmpty()) {
                        requestedState = previousState;
                    }
                    GameCanvas.clearKeys();
                    break;
                case 28:
                    {
                        // The sweep hits one row, 10 rows below its y, at columns sweepCol and
                        // sweepCol + 2. Example, sweepX 140 and sweepY 60 hit row 13 at columns 7
                        // and 9.
                        int sweepRow = sweepY / 20 + 10;
                        int sweepCol = sweepX / 20;
                        // hitBySweep and deathPending make each unit take the 150 damage only once.
                        if (!player.hitBySweep && player.tileRow == sweepRow && (player.tileCol == sweepCol || player.tileCol == sweepCol + 2)) {
                            player.takeDamage(150, 0);
                            // state 12 plays the hit through (idle states do not) and returns
                            player.nextState = 12;
                            player.playAnim(4, 0);
                            player.hitBySweep = true;
                        }
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i].alive && !enemies[i].deathPending && enemies[i].tileRow == sweepRow
                                    && (enemies[i].tileCol == sweepCol || enemies[i].tileCol == sweepCol + 2)) {
                                enemies[i].takeDamage(150, 0, -1);
                                enemies[i].stepDirection(4);
                                enemies[i].deathPending = true;
                            }
                        }
                        if (advanceUnits()) {
                            return;
                        }
                        // The sweep moves 20 pixels per frame with the camera 200 pixels below it,
                        // and ends 200 pixels past the map bottom.
                        sweepY += 20;
                        centerOn(sweepX, sweepY + 200);
                        if (sweepY > mapHeight * 20 + 200) {
                            requestedState = 23;
                        }
                        break;
                    }
                // Bit 0x100 leaves; 0x200 with demoFlag 2 asks the platform to open demoUrl, and
                // the app exits only when platformRequest returns true.
                case 29:
                    if ((keys & 0x100) != 0) {
                        GameCanvas.nextState = 5;
                        break;
                    }
                    if ((keys & 0x200) != 0 && GameCanvas.demoFlag == 2) {
                        boolean launched = false;
                        try {
                            GameCanvas.leftApp = true;
                            launched = GameCanvas.midlet.platformRequest(GameCanvas.demoUrl);
                        } catch (Exception ex) {
                        }
                        if (launched) {
                            GameCanvas.midlet.notifyDestroyed();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // One scroll waypoint per frame, after the state logic may have started a new path.
        stepScroll();
    }

    /**
     * Pushes the player, the enemies and the current state pair to the HUD; skipped after dispose,
     * when those are null.
     */
    public final void update() {
        if (!this.disposed) {
            this.renderer.loadCard(player);
            this.renderer.loadUnits(enemies);
            this.renderer.setStage(this.state, this.previousState);
        }
    }
    
    /**
     * This method must be called to change the game engine state on event.
     * 
     * @param event
     *            New event to set
     */
    private void handleEvent(int event) {
        // handlingEvent stays set while an event is handled and is cleared on every exit, including
        // the early returns.
        this.handlingEvent = true;
        switch (event) {
            // Entering state 4 plays sound 5 once per level setup.
            case 4:
                if (!this.crouching) {
                    GameCanvas.sound.play(1, 5, 0);
                }
                this.crouching = true;
            break;
            
            // Entering state 5 starts the camera toward the player and calls endTurn.
            case 5:
                this.startScrollTo(player.posX, player.posY, 20);
                player.endTurn();
            break;

            // Card choice opens the panel, drops any running path and lets the view reach 200
            // pixels past the edges again; rebuildScrollPath makes the request below build a path
            // even for the same target.
            case 7:
                this.renderer.openPanel();
                this.renderer.selectCard(player.deck.getSelected());
                this.scrollPath = null;
                GameEngine.scrolling = false;
                scrollMarginX = 200;
                scrollMarginY = 200;
                this.rebuildScrollPath = true;
                this.startScrollTo(player.posX, player.posY, 20);
            break;
            
            case 8:
                this.renderer.closePanel();
                this.handlingEvent = false;
            case 9:
                this.renderer.enableReorder();
                this.renderer.closePanel();
            break;
            
            case 10:
                this.renderer.closePanel();
                this.handlingEvent = false;
            case 24:
                this.renderer.closePanel();
            break;
            
            case 11: {
                this.renderer.closePanel();
                final int[] enemyIndices = new int[enemies.length];
                int enemyCount = 0;
                player.targetingEffects = false;
                // Collects indices of enemies with wasHit set. If there are none, targetingEffects
                // is set and enemyTargets is left as it was.
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].wasHit) {
                        enemyIndices[enemyCount] = i;
                        enemyCount++;
                    }
                }
                if (enemyCount > 0) {
                    player.enemyTargets = new int[enemyCount];
                    for (int i = 0; i < enemyCount; i++) {
                        player.enemyTargets[i] = enemyIndices[i];
                    }
                }
                else {
                    player.targetingEffects = true;
                }
                int effectCount = 0;
                final int[] effectIndices = new int[effects.length];
                // Null effect slots are skipped. effectTargets is replaced only when at least one
                // effect has fired.
                for (int j = 0; j < effects.length; j++) {
                    if (effects[j] != null && effects[j].fired) {
                        effectIndices[effectCount] = j;
                        effectCount++;
                    }
                }
                if (effectCount > 0) {
                    player.effectTargets = new int[effectCount];
                    for (int j = 0; j < effectCount; j++) {
                        player.effectTargets[j] = effectIndices[j];
                    }
                }
                // Targeting starts at the first entry with lunging cleared.
                player.targetIndex = 0;
                player.lunging = false;
                player.cancelAttack();
                this.startScrollTo(player.posX, player.posY, 20);
                this.pulse = 0;
            break;
            }
            
            case 12:
                this.shotFired = false;
            break;
            
            // Movement: a type-0 card sets the move range to its own range and any other card to
            // 3, except when returning from state 14, 22 or 1, which keeps the range in use.
            case 13:
                if (this.state == 7) {
                    this.renderer.closePanel();
                }
                if (this.state != 14 && this.state != 22 && this.state != 1) {
                    if (DefinitionTable.definitions[player.deck.getSelected()].getType() == 0) {
                        player.setRange(DefinitionTable.definitions[player.deck.getSelected()].getRange());
                    }
                    else {
                        player.setRange(3);
                    }
                }
                updateSightings(10);
                this.updateView();
                this.pulse = 0;
                // While scrolling, this returns with handlingEvent still set, so the change to 13
                // waits and handleEvent(13) runs again each frame until the scroll ends.
                if (GameEngine.scrolling) {
                    this.stepScroll();
                    return;
                }
                this.handlingEvent = false;
                return;
            
            // State 15: the music stops, the panel closes unless coming from the map view or help,
            // and the camera returns to the player.
            case 15:
                GameCanvas.sound.stop();
                if (this.state != 22 && this.state != 17) {
                    this.renderer.closePanel();
                }
                this.rebuildScrollPath = true;
                this.startScrollTo(player.posX, player.posY, 20);
                this.renderer.start();
            break;
            
            case 17:
                this.renderer.loadHelpPages(539);
            break;
            
            // unlocksGranted keeps state 3 from granting the same unlocks again later.
            case 18:
                if (this.mode == 0 && !this.unlocksGranted) {
                    this.grantLevelUnlocks();
                }
                this.handlingEvent = false;
                return;
            
            case 20:
                // The view follows the first sprite in the sorted list, whose enemyIndex is used as
                // an index into enemies.
                this.actorIndex = ((Assets) this.activeSprites.firstElement()).enemyIndex;
                // An enemy with no phases left gets tickAiState before acting. The camera moves 20
                // pixels per waypoint times difficulty.
                if (GameEngine.enemies[this.actorIndex].phase <= 0) {
                    GameEngine.enemies[this.actorIndex].tickAiState();
                }
                this.startScrollTo(GameEngine.enemies[this.actorIndex].posX, GameEngine.enemies[this.actorIndex].posY, 20 * GameCanvas.difficulty);
            break;
            
            // Map view: sightings are refreshed, overflow dropped and a path back to the player
            // rebuilt.
            case 22:
                if (this.state != 13 && this.state != 14 && this.state != 15) {
                    this.renderer.closePanel();
                }
                GameEngine.updateSightings(10);
                GameEngine.scrollOverflowX = 0;
                GameEngine.scrollOverflowY = 0;
                this.rebuildScrollPath = true;
                this.startScrollTo(player.posX, player.posY, 20);
                this.pulse = 0;
            break;
            
            case 26:
                this.cooldown = 80;
            break;

            default:
            break;
        }
        this.handlingEvent = false;
    }

    /**
     * This method must be called to change the game engine state on event ended
     * 
     * @param endedState
     *            State being left
     */
    private void finishEvent(int endedState) {
        // finishingEvent is set while the end of an event is handled, and every branch clears it.
        this.finishingEvent = true;
        switch (endedState) {
            case 1:
                this.renderer.clearDialog();
                this.finishingEvent = false;
            break;
            case 3:
                // The level is loaded and set up only while disposed is set, and disposed is then
                // cleared.
                if (this.disposed) {
                    GameEngine.loadMapData(this.levelFiles[GameEngine.levelIndex]);
                    setupLevel(0);
                    this.disposed = false;
                }
                this.finishingEvent = false;
            break;
            
            case 4:
                this.finishingEvent = false;
            break;
            
            // Leaving card choice limits the view to the map again.
            case 7:
                GameEngine.scrollMarginX = 0;
                GameEngine.scrollMarginY = 0;
                this.finishingEvent = false;
            break;
            
            // Leaving targeting recentres on the player and drops both target lists.
            case 11:
                centerOn(player.posX, player.posY);
                player.setDirection(player.dir);
                this.pulse = 0;
                player.effectTargets = null;
                player.enemyTargets = null;
                this.finishingEvent = false;
            break;
            
            // Leaving state 15: the music restarts unless state 25 or 17 is involved.
            case 15:
                if (this.requestedState != 25 && this.state != 25 && this.state != 17 && this.requestedState != 17) {
                    GameCanvas.sound.play(1, GameConstants.stageMusic[GameEngine.levelIndex], -1);
                }
                this.renderer.reset();
                // Ending the turn: a played type-10 card sends play to state 5 here, and
                // handleInput reads the new requestedState when it calls handleEvent next.
                // Otherwise the player is put back into the queue by its delay.
                if (this.requestedState == 23) {
                    if (this.extraTurnCard != -1) {
                        if (DefinitionTable.definitions[this.extraTurnCard].getType() == 10) {
                            this.extraTurnCard = -1;
                        }
                        this.requestedState = 5;
                    }
                    else {
                        this.activeSprites.removeElement(player);
                        if (this.activeSprites.isEmpty()) {
                            this.activeSprites.addElement(player);
                        }
                        else {
                            insertSorted(player);
                        }
                    }
                }
                this.finishingEvent = false;
            break;
            
            case 17:
                this.renderer.resetLines();
                this.finishingEvent = false;
            break;
            
            // Leaving an enemy turn for state 23: the acting enemy, still at the head, is taken
            // out and sorted back in by its new delay.
            case 20:
                if (this.requestedState == 23 && enemies[this.actorIndex].alive) {
                    Assets firstSprite = (Assets) this.activeSprites.firstElement();
                    this.activeSprites.removeElementAt(0);
                    this.insertSorted(firstSprite);
                }
                this.finishingEvent = false;
            break;
            
            case 25:
                this.finishingEvent = false;
            break;
            
            case 27:
                this.renderer.clearDialog();
                this.finishingEvent = false;
            break;
            
            // Clears the sweep's one-hit marks and restarts its countdown at 30.
            case 28:
                player.hitBySweep = false;
                for (int i = 0; i < GameEngine.enemies.length; i++) {
                    GameEngine.enemies[i].deathPending = false;
                }
                this.sweepX = 140;
                this.sweepY = 0;
                this.sweepCountdown = 30;
                this.finishingEvent = false;
            break;
            default:
                this.finishingEvent = false;
            break;
        }
        // Every exit stops the player's input and clears held keys.
        player.handleInput(0);
        GameCanvas.clearKeys();
    }

    /**
     * This method insert sorts a sprite in the list from the first element
     * to the last, until it reaches a depth higher than the tested entity.
     * 
     * @param spr
     *            Sprite to add to the list
     */
    private void insertSorted(Sprite spr) {
        // Sorts by delay, not by layer: the sprite goes before the first entry with a greater
        // delay, so equal delays go after the existing entries. The list must not be empty, since
        // firstElement throws on an empty Vector.
        final int depth = spr.delay;
        Sprite listedSprite = (Sprite) this.activeSprites.firstElement();
        this.activeSprites.trimToSize();
        if (depth < listedSprite.delay) {
            this.activeSprites.insertElementAt(spr, 0);
            spr.turnOrder = 1;
        }
        else {
            int i = 0;
            while (i < this.activeSprites.size()) {
                listedSprite = (Sprite) this.activeSprites.elementAt(i);
                if (depth < listedSprite.delay) {
                    this.activeSprites.insertElementAt(spr, i);
                    spr.turnOrder = i + 1;
                    break;
                }
                // Entries passed over are renumbered 1, 2, ...; entries after the insertion point
                // keep their old turnOrder. Example: delays 2, 5, 9 and a new 5 give position 3
                // and turnOrder 3, and the 9 keeps its number.
                listedSprite.turnOrder = i + 1;
                i++;
            }
            if (i == this.activeSprites.size()) {
                this.activeSprites.addElement(spr);
                spr.turnOrder = i + 1;
            }
        }
    }

    /**
     * Effectively perform a scrolling specifying the amount to scroll
     * 
     * @param dx
     *            Horizontal scrolling offset
     * @param dy
     *            Vertical scrolling offset
     */
    private void scrollBy(final int dx, final int dy) {
        // Rightward overflow first pays back any leftward overflow stored in scrollOverflowX. Only
        // the part that crosses zero moves scrollX.
        if (dx > 0) {
            // Example, margin 0 and overflow -20: dx 12 leaves -8 and no move; another 12 reaches
            // 4, so scrollX moves 4 and the overflow resets.
            if (GameEngine.scrollOverflowX < -GameEngine.scrollMarginX) {
                if ((GameEngine.scrollOverflowX += dx) > 0) {
                    GameEngine.scrollX += GameEngine.scrollOverflowX;
                    GameEngine.scrollOverflowX = 0;
                }
            }
            else {
                // This is the right limit for scrollX. For example, mapWidth 30, width 240 and
                // scrollMarginX 0 give 360. Moving from 350 by 20 leaves scrollX at 360 and
                // scrollOverflowX at 10.
                final int maxRight = GameEngine.mapWidth * 20 - GameEngine.screenWidth + GameEngine.scrollMarginX;
                final int rightOverflow = (GameEngine.scrollX += dx) - maxRight;
                if (rightOverflow > 0) {
                    GameEngine.scrollOverflowX += rightOverflow;
                    GameEngine.scrollX -= rightOverflow;
                }
            }
        }
        else if (dx < 0) {
            // Leftward movement mirrors the right side: stored rightward overflow is paid back
            // first.
            if (GameEngine.scrollOverflowX > GameEngine.scrollMarginX) {
                if ((GameEngine.scrollOverflowX += dx) < 0) {
                    GameEngine.scrollX += GameEngine.scrollOverflowX;
                    GameEngine.scrollOverflowX = 0;
                }
            }
            else if ((GameEngine.scrollX += dx) < -GameEngine.scrollMarginX) {
                // Left limit: scrollX stops at -scrollMarginX and the rest is stored as negative
                // overflow. Example, margin 0, scrollX 10 and dx -30 leave scrollX 0 and overflow
                // -20.
                GameEngine.scrollOverflowX += GameEngine.scrollX;
                GameEngine.scrollX = (short) -GameEngine.scrollMarginX;
            }
        }
        // Vertical movement follows the same overflow rules with scrollOverflowY, scrollMarginY and
        // mapHeight.
        if (dy > 0) {
            if (GameEngine.scrollOverflowY < -GameEngine.scrollMarginY) {
                if ((GameEngine.scrollOverflowY += dy) > 0) {
                    GameEngine.scrollY += GameEngine.scrollOverflowY;
                    GameEngine.scrollOverflowY = 0;
                }
            }
            else {
                final int maxDown = GameEngine.mapHeight * 20 - GameEngine.screenHeight + GameEngine.scrollMarginY;
                final int bottomOverflow = (GameEngine.scrollY += dy) - maxDown;
                if (bottomOverflow > 0) {
                    GameEngine.scrollOverflowY += bottomOverflow;
                    GameEngine.scrollY -= bottomOverflow;
                }
            }
        }
        else if (dy < 0) {
            if (GameEngine.scrollOverflowY > GameEngine.scrollMarginY) {
                if ((GameEngine.scrollOverflowY += dy) < 0) {
                    GameEngine.scrollY += GameEngine.scrollOverflowY;
                    GameEngine.scrollOverflowY = 0;
                }
            }
            else if ((GameEngine.scrollY += dy) < -GameEngine.scrollMarginY) {
                GameEngine.scrollOverflowY += GameEngine.scrollY;
                GameEngine.scrollY = (short) -GameEngine.scrollMarginY;
            }
        }
        // Every scroll draws newly exposed buffer cells and rebuilds the draw list.
        this.updateView();
    }

    /**
     * This method centers the engine on the specified location
     * 
     * @param x
     *            X-coordinate to center on
     * @param y
     *            Y-coordinate to center on
     */
    private void centerOn(final int x, final int y) {
        GameEngine.scrollOverflowX = 0;
        GameEngine.scrollOverflowY = 0;
        // Asks for scrollX = x - 100 and scrollY = y - 160, which puts x + 20 in the middle across
        // and y in the middle down, within scrollBy's limits. Overflow is cleared first so the
        // whole move applies.
        scrollBy(x - GameEngine.scrollX - (GameEngine.screenWidth >> 1) + 20, y - GameEngine.scrollY - (GameEngine.screenHeight >> 1));
    }

    /**
     * This method centers the engine on the specified location, shifted 40 or
     * 60 pixels in the specified direction
     * 
     * @param x
     *            X-coordinate to center on
     * @param y
     *            Y-coordinate to center on
     * @param direction
     *            Direction of the desired shift
     */
    private void centerOnDirection(final int x, final int y, final int direction) {
        GameEngine.scrollOverflowX = 0;
        GameEngine.scrollOverflowY = 0;
        // Direction 1 shifts the point 60 pixels up, 4 shifts it 60 down, 2 shifts it 40 left and
        // 8 shifts it 40 right; other values, including combined bits, do nothing.
        switch (direction) {
            case 1:
                centerOn(x, y - 60);
            break;

            case 8:
                centerOn(x + 40, y);
            break;

            case 2:
                centerOn(x - 40, y);
            break;

            case 4:
                centerOn(x, y + 60);
            break;
        }
    }

    /**
     * This method starts scrolling towards the specified location, shifted 40
     * or 60 pixels in the specified direction
     * 
     * @param x
     *            X-coordinate to scroll to
     * @param y
     *            Y-coordinate to scroll to
     * @param direction
     *            Direction of the desired shift
     * @param speed
     *            Pixels covered by each scroll step
     */
    private void centerOnDirectionSpeed(final int x, final int y, final int direction, final int speed) {
        GameEngine.scrollOverflowX = 0;
        GameEngine.scrollOverflowY = 0;
        // Same shifts as centerOnDirection, but through startScrollTo so the camera glides.
        switch (direction) {
            case 1:
                startScrollTo(x, y - 60, speed);
            break;

            case 8:
                startScrollTo(x + 40, y, speed);
            break;

            case 2:
                startScrollTo(x - 40, y, speed);
            break;

            case 4:
                startScrollTo(x, y + 60, speed);
            break;
        }
    }

    /**
     * Prepare the engine to scroll at the prescribed location
     * 
     * @param tx
     *            X-coordinate to scroll to
     * @param ty
     *            Y-coordinate to scroll to
     * @param velocity
     *            Pixels covered by each scroll step
     */
    private void startScrollTo(int tx, int ty, int velocity) {
        // Current centre in centerOn's terms, so centerOn(curCenterX, curCenterY) would leave the
        // view where it is.
        final int curCenterX = GameEngine.scrollX + (GameEngine.screenWidth >> 1) - 20;
        final int curCenterY = GameEngine.scrollY + (GameEngine.screenHeight >> 1);
        // Runs only when the view lies left of the allowed margin, for example just after
        // scrollMarginX shrank. The && short-circuits, so tx is shifted by
        // (scrollX - scrollMarginX) only in that case. tx is then raised to
        // scrollMarginX + screenWidth/2 - 20 if it is below that value.
        if (GameEngine.scrollX < -GameEngine.scrollMarginX && (tx += -GameEngine.scrollMarginX + GameEngine.scrollX) < GameEngine.scrollMarginX + (GameEngine.screenWidth >> 1) - 20) {
            tx = GameEngine.scrollMarginX + (GameEngine.screenWidth >> 1) - 20;
        }
        if (GameEngine.scrollY < -GameEngine.scrollMarginY && (ty += -GameEngine.scrollMarginY + GameEngine.scrollY) < GameEngine.scrollMarginY + (GameEngine.screenHeight >> 1)) {
            ty = GameEngine.scrollMarginY + (GameEngine.screenHeight >> 1);
        }
        // This is the mirror case for the right edge. tx is reduced by how far the view's right
        // side passes mapWidth*20 + scrollMarginX, then capped at mapWidth*20 + scrollMarginX -
        // screenWidth/2 - 20.
        if (GameEngine.scrollX + GameEngine.screenWidth > GameEngine.mapWidth * 20 + GameEngine.scrollMarginX && (tx -= GameEngine.scrollX + GameEngine.screenWidth - GameEngine.mapWidth * 20 - GameEngine.scrollMarginX) + GameEngine.screenWidth - (GameEngine.screenWidth >> 1) > GameEngine.mapWidth * 20 + GameEngine.scrollMarginX - 20) {
            tx = GameEngine.mapWidth * 20 + GameEngine.scrollMarginX - (GameEngine.screenWidth >> 1) - 20;
        }
        if (GameEngine.scrollY + GameEngine.screenHeight > GameEngine.mapHeight * 20 + GameEngine.scrollMarginY && (ty -= GameEngine.scrollY + GameEngine.screenHeight - GameEngine.mapHeight * 20 - GameEngine.scrollMarginY) + GameEngine.screenHeight - (GameEngine.screenHeight >> 1) > GameEngine.mapHeight * 20 + GameEngine.scrollMarginY) {
            ty = GameEngine.mapHeight * 20 + GameEngine.scrollMarginY - (GameEngine.screenHeight >> 1);
        }
        final int incX = tx - curCenterX;
        final int incY = ty - curCenterY;
        final int absIncX = Math.abs(incX);
        final int absIncY = Math.abs(incY);
        // Already centred: only the view is refreshed, and any running path stays.
        if (absIncX == 0 && absIncY == 0) {
            updateView();
            return;
        }
        // A repeat request for the last target is ignored while the previous path exists. Setting
        // rebuildScrollPath forces a rebuild, and it is cleared once the new path is built.
        if (!this.rebuildScrollPath && tx == this.scrollTargetX && ty == this.scrollTargetY) {
            return;
        }
        final int stepX = sign(incX);
        final int stepY = sign(incY);
        // The error terms start at half the major length, the usual rounding of Bresenham's line
        // algorithm.
        int errorY = absIncY >> 1;
        int errorX = absIncX >> 1;
        int currX = curCenterX;
        int currY = curCenterY;
        // Bresenham line from the current center to the target, one waypoint per step
        if (absIncX >= absIncY) {
            // A waypoint is kept about every velocity pixels. Example, 100 pixels at velocity 20
            // give 6 slots; steps with i 0, 10, 20 and on write slot i / 20, so slots 0 to 4 end
            // with the points after 11, 31, 51, 71 and 91 steps, and slot 5 gets the target below.
            this.scrollPath = new short[absIncX / velocity + 1][2];
            for (int i = 0; i < absIncX; i++) {
                if ((errorX += absIncY) >= absIncX) {
                    errorX -= absIncX;
                    currY += stepY;
                }
                currX += stepX;
                if (i % (velocity > 1 ? velocity >> 1 : 1) == 0) {
                    this.scrollPath[i / velocity][0] = (short) currX;
                    this.scrollPath[i / velocity][1] = (short) currY;
                }
            }
        }
        else {
            this.scrollPath = new short[absIncY / velocity + 1][2];
            for (int i = 0; i < absIncY; i++) {
                if ((errorY += absIncX) >= absIncY) {
                    errorY -= absIncY;
                    currX += stepX;
                }
                currY += stepY;
                if (i % (velocity > 1 ? velocity >> 1 : 1) == 0) {
                    this.scrollPath[i / velocity][0] = (short) currX;
                    this.scrollPath[i / velocity][1] = (short) currY;
                }
            }
        }
        if (this.scrollPath != null) {
            this.scrollPathIndex = 0;
            // The last waypoint is always the exact target, however the division rounded.
            this.scrollPath[this.scrollPath.length - 1][0] = (short) tx;
            this.scrollPath[this.scrollPath.length - 1][1] = (short) ty;
            this.scrollTargetX = tx;
            this.scrollTargetY = ty;
            this.rebuildScrollPath = false;
            GameEngine.scrolling = true;
        }
    }

    /**
     * Consumes one waypoint per call. After the last one it clears the path and the scrolling
     * flag.
     */
    private void stepScroll() {
        if (GameEngine.scrolling) {
            // Waypoints are view centres, so centerOn turns each into a scroll position;
            // scrollBy's limits may stop the view short of them.
            this.centerOn(this.scrollPath[this.scrollPathIndex][0], this.scrollPath[this.scrollPathIndex][1]);
            if (++this.scrollPathIndex >= this.scrollPath.length) {
                this.scrollPathIndex = 0;
                GameEngine.scrolling = false;
                this.scrollPath = null;
                this.scriptedPan = false;
            }
        }
    }

    /**
     * This method recomputes the visible tile range, redraws the newly exposed
     * tiles into the background buffer and rebuilds the list of sprites to draw
     */
    private void updateView() {
        // Near the left edge no spare column is kept, and the view offset is the raw scroll.
        // Otherwise one extra column to the left is painted at baseX -20, shifted by the sub-tile
        // remainder. For example, scrollX 47 gives firstCol 1, tileOffsetX -7 and lastCol 15,
        // capped at mapWidth - 1.
        if (GameEngine.scrollX < 20) {
            this.firstCol = 0;
            this.lastCol = this.firstCol + (GameEngine.screenWidth + GameEngine.scrollX) / 20 + 1;
            this.baseX = -GameEngine.scrollX;
            GameEngine.tileOffsetX = 0;
        }
        else {
            this.firstCol = GameEngine.scrollX / 20 - 1;
            this.lastCol = this.firstCol + GameEngine.screenWidth / 20 + 2;
            if (this.lastCol >= GameEngine.mapWidth) {
                this.lastCol = GameEngine.mapWidth - 1;
            }
            this.baseX = -20;
            GameEngine.tileOffsetX = -(GameEngine.scrollX % 20);
        }
        // Rows follow the same rule. Example, scrollY 47 gives firstRow 1, tileOffsetY -7 and
        // lastRow 1 + 16 + 2 = 19, capped at mapHeight - 1.
        if (GameEngine.scrollY < 20) {
            this.firstRow = 0;
            this.lastRow = this.firstRow + (GameEngine.screenHeight + GameEngine.scrollY) / 20 + 1;
            this.baseY = -GameEngine.scrollY;
            GameEngine.tileOffsetY = 0;
        }
        else {
            this.firstRow = GameEngine.scrollY / 20 - 1;
            this.lastRow = this.firstRow + GameEngine.screenHeight / 20 + 2;
            if (this.lastRow >= GameEngine.mapHeight) {
                this.lastRow = GameEngine.mapHeight - 1;
            }
            this.baseY = -20;
            GameEngine.tileOffsetY = -(GameEngine.scrollY % 20);
        }

        // Units refresh their positions before culling reads them.
        GameEngine.player.updateBounds();
        for (int i = 0; i < GameEngine.enemies.length; i++) {
            GameEngine.enemies[i].updateScreenPos();
        }
        if (GameEngine.backgroundImage == null) {
            GameEngine.backgroundImage = Image.createImage(GameEngine.MAP_PIXEL_WIDTH, GameEngine.MAP_PIXEL_HEIGHT);
        }
        if (GameEngine.bufferGraphics == null) {
            GameEngine.bufferGraphics = new Painter(GameEngine.backgroundImage.getGraphics());
        }

        this.updatePlayerCell();

        // Draw the newly exposed tiles into the background buffer
        final int tileX = GameEngine.scrollX / 20;
        final int tileY = GameEngine.scrollY / 20;
        int startX, endX, startY, endY;
        // Only columns that entered the buffer window are drawn. Example, minX 0 and tileX 1 give
        // startX 14 and endX 15, so column 14 is drawn into ring column 0 for all 18 buffered
        // rows.
        if (tileX != this.minX) {
            if (tileX < this.minX) {
                startX = tileX;
                if ((endX = this.minX) > tileX + GameEngine.bufferTilesWide) {
                    endX = tileX + GameEngine.bufferTilesWide;
                }
            }
            else {
                startX = this.minX + GameEngine.bufferTilesWide;
                endX = tileX + GameEngine.bufferTilesWide;
                if (tileX < 0) {
                    startX += tileX;
                }
            }
            for (int x = startX; x != endX; x++) {
                for (int y = tileY, rowEnd = tileY + GameEngine.bufferTilesHigh; y != rowEnd; y++) {
                    GameEngine.drawCell(x, y);
                }
            }
            this.minX = (short) tileX;
        }
        // Rows are updated the same way as columns.
        if (tileY != this.minY) {
            if (tileY < this.minY) {
                startY = tileY;
                if ((endY = this.minY) > tileY + GameEngine.bufferTilesHigh) {
                    endY = tileY + GameEngine.bufferTilesHigh;
                }
            }
            else {
                startY = this.minY + GameEngine.bufferTilesHigh;
                endY = tileY + GameEngine.bufferTilesHigh;
                if (tileY < 0) {
                    startY += tileY;
                }
            }
            for (int y = startY; y != endY; y++) {
                for (int x = tileX, colEnd = tileX + GameEngine.bufferTilesWide; x != colEnd; x++) {
                    GameEngine.drawCell(x, y);
                }
            }
            this.minY = (short) tileY;
        }

        // Position of the view inside the wrapping back buffer
        if (tileX < 0) {
            this.leftEdge = GameEngine.MAP_PIXEL_WIDTH + GameEngine.scrollX;
        }
        else {
            this.leftEdge = GameEngine.scrollX % GameEngine.MAP_PIXEL_WIDTH;
        }
        // rightEdge and bottomEdge give the buffer space left of the wrap point, where the view
        // has to be split in two.
        this.rightEdge = GameEngine.MAP_PIXEL_WIDTH - this.leftEdge;
        if (tileY < 0) {
            this.topEdge = GameEngine.MAP_PIXEL_HEIGHT + GameEngine.scrollY;
        }
        else {
            this.topEdge = GameEngine.scrollY % GameEngine.MAP_PIXEL_HEIGHT;
        }
        this.bottomEdge = GameEngine.MAP_PIXEL_HEIGHT - this.topEdge;

        // Culling bounds
        this.clipTop = this.firstRow * 20 - 1;
        this.clipBottom = this.lastRow * 20 + 1;
        this.clipLeft = this.firstCol * 20 - 1;
        this.clipRight = this.lastCol * 20 + 1;

        // Rebuild the sprites to draw
        this.sprites.removeAllElements();
        this.frontDepth = 10000;
        // Scenery near a visible player is added as separate sprites sorted with it: collision
        // tiles get layer (row + (cellFlags & 0xF) + 1) * 20, for example 260 for row 10 with bits
        // 2, and overlay blocks get 10000, which puts them after everything else.
        if (GameEngine.player.posX >= this.clipLeft && GameEngine.player.posX <= this.clipRight && GameEngine.player.posY >= this.clipTop && GameEngine.player.posY <= this.clipBottom) {
            this.insertActor(GameEngine.player);
            final int playerRow = GameEngine.player.posY / 20;
            final int playerCol = GameEngine.player.posX / 20;
            // The window is 4 by 4 cells: rows playerRow-2 to playerRow+1 and columns playerCol-1 to playerCol+2. Row 0
            // and column 0 are excluded by the > 0 tests.
            for (int py = playerRow - 2; py < playerRow + 2; py++) {
                for (int px = playerCol - 1; px < playerCol + 3; px++) {
                    if (py > 0 && py < GameEngine.mapHeight && px > 0 && px < GameEngine.mapWidth) {
                        if (GameEngine.collisionMap[py][px] != -1) {
                            this.insertActor(new Sprite(px * 20, py * 20, (py + (GameEngine.cellFlags[py][px] & 0xF) + 1) * 20, GameEngine.collisionMap[py][px]));
                        }
                        // Overlay blocks are left out of the neighbourhood while alarmed in state
                        // 13, or in state 22 with previousState 13. The distGrid pass below draws them
                        // then.
                        if ((this.state != 13 && (this.state != 22 || this.previousState != 13)) || !GameEngine.alarmed) {
                            if (GameEngine.blockMap[py][px] != -1) {
                                this.insertActor(new Sprite(px * 20, py * 20, 10000, GameEngine.blockMap[py][px]));
                            }
                        }
                    }
                }
            }
            // While alarmed during movement, overlay blocks of the four cells at every reachable
            // grid entry inside the buffer window are added; the entry's row and column must not
            // be on the map border.
            if ((this.state == 13 || this.requestedState == 13 || (this.state == 22 && this.previousState == 13)) && GameEngine.alarmed && GameEngine.player.distGrid != null) {
                for (int py = 0; py < GameEngine.player.distGrid.length; py++) {
                    for (int px = 0; px < GameEngine.player.distGrid[py].length; px++) {
                        if (GameEngine.player.distGrid[py][px][0] > -2) {
                            final int fy = (py << 1) + GameEngine.player.offX;
                            final int fx = (px << 1) + GameEngine.player.offY;
                            if (fy >= this.minY && fy < this.minY + GameEngine.bufferTilesHigh && fx >= this.minX && fx < this.minX + GameEngine.bufferTilesWide) {
                                if (fy > 0 && fy < GameEngine.mapHeight - 1) {
                                    if (fx > 0 && fx < GameEngine.mapWidth - 1) {
                                        if (GameEngine.blockMap[fy][fx] != -1) {
                                            this.insertActor(new Sprite(fx * 20, fy * 20, 10000, GameEngine.blockMap[fy][fx]));
                                        }
                                        if (GameEngine.blockMap[fy + 1][fx] != -1) {
                                            this.insertActor(new Sprite(fx * 20, (fy + 1) * 20, 10000, GameEngine.blockMap[fy + 1][fx]));
                                        }
                                        if (GameEngine.blockMap[fy][fx + 1] != -1) {
                                            this.insertActor(new Sprite((fx + 1) * 20, fy * 20, 10000, GameEngine.blockMap[fy][fx + 1]));
                                        }
                                        if (GameEngine.blockMap[fy + 1][fx + 1] != -1) {
                                            this.insertActor(new Sprite((fx + 1) * 20, (fy + 1) * 20, 10000, GameEngine.blockMap[fy + 1][fx + 1]));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < GameEngine.enemies.length; i++) {
            // Each enemy's bounds are widened by its own drawMargin fields, so partly visible
            // units still get drawn.
            if (GameEngine.enemies[i].posX >= this.clipLeft - GameEngine.enemies[i].drawMarginLeft && GameEngine.enemies[i].posX <= this.clipRight + GameEngine.enemies[i].drawMarginRight && GameEngine.enemies[i].posY >= this.clipTop - GameEngine.enemies[i].drawMarginTop && GameEngine.enemies[i].posY <= this.clipBottom + GameEngine.enemies[i].drawMarginBottom) {
                this.insertActor(GameEngine.enemies[i]);
                this.insertNearbyObjects(GameEngine.enemies[i]);
            }
        }
        // Slot 0 is left out here; draw inserts it separately each frame.
        for (int i = 1; i < GameEngine.effects.length; i++) {
            if (GameEngine.effects[i] != null) {
                if (GameEngine.effects[i].posX >= this.clipLeft - GameEngine.effects[i].drawMarginLeft && GameEngine.effects[i].posX <= this.clipRight && GameEngine.effects[i].posY >= this.clipTop - GameEngine.effects[i].drawMarginTop && GameEngine.effects[i].posY <= this.clipBottom) {
                    // Effects with frame 91 are drawn only while script[0][0] is 0 or 1.
                    if (GameEngine.effects[i].frame == 91) {
                        if (GameEngine.script[0][0] == 0 || GameEngine.script[0][0] == 1) {
                            this.insertActor(GameEngine.effects[i]);
                            this.insertNearbyObjects(GameEngine.effects[i]);
                        }
                    }
                    else {
                        this.insertActor(GameEngine.effects[i]);
                        this.insertNearbyObjects(GameEngine.effects[i]);
                    }
                }
            }
        }
    }
    

   /**
    * Adds scenery from a 5 by 5 cell window around a sprite (rows -2 to +2, columns -1 to +3) with
    * the same layers updateView uses around the player. Row 0 and column 0 are never added.
    */
   private void insertNearbyObjects(Sprite sprite) {
      int rowCenter = sprite.posY / 20;
      int colCenter = sprite.posX / 20;

      for(int r = rowCenter - 2; r < rowCenter + 3; r++) {
         for(int c = colCenter - 1; c < colCenter + 4; c++) {
            if (r > 0 && r < mapHeight && c > 0 && c < mapWidth) {
               if (collisionMap[r][c] != -1) {
                  insertActor(new Sprite(c * 20, r * 20, (r + (cellFlags[r][c] & 15) + 1) * 20, collisionMap[r][c]));
               }

               if (blockMap[r][c] != -1) {
                  insertActor(new Sprite(c * 20, r * 20, 10000, blockMap[r][c]));
               }
            }
         }
      }
   }

   /**
    * Maps a tile id to one of five per-level sheets from GameConstants.stageAssets: ids 0 to 19,
    * 20 to 49, 50 to 86, 87 to 111 and 112 to 121, each sheet a vertical strip of 20-pixel tiles.
    * Example, id 55 uses the third sheet at source y 100. Any other id draws nothing.
    */
   public static void drawTile(Painter painter, int tileId, int screenX, int screenY) {
      int sheetId = 0;
      if (tileId >= 0 && tileId < 20) {
         sheetId = GameConstants.stageAssets[levelIndex][0];
      } else if (tileId >= 20 && tileId < 50) {
         tileId -= 20;
         sheetId = GameConstants.stageAssets[levelIndex][1];
         if (levelIndex == 13) {
            // Level 13's second-sheet tiles move down and wrap over screenHeight + 20 pixels.
            screenY = (screenY + animTick) % (screenHeight + 20) - 20;
         }
      } else if (tileId >= 50 && tileId < 87) {
         tileId -= 50;
         sheetId = GameConstants.stageAssets[levelIndex][2];
      } else if (tileId >= 87 && tileId < 112) {
         tileId -= 87;
         sheetId = GameConstants.stageAssets[levelIndex][3];
      } else {
         if (tileId < 112 || tileId >= 122) {
            return;
         }

         tileId -= 112;
         sheetId = GameConstants.stageAssets[levelIndex][4];
      }

      int srcY = tileId * 20;
      painter.setClip(screenX, screenY, 20, 20);
      // The clip lets only the chosen 20 by 20 tile of the strip through.
      painter.drawImage(GameCanvas.images[sheetId], screenX, screenY - srcY);
   }

   /**
    * The buffer is a ring of bufferTilesWide by bufferTilesHigh cells, and a map cell lands at its
    * coordinate modulo that size. The negative branch matches the modulo only for values down to
    * -bufferTilesWide.
    */
   private static void drawCell(int cellX, int cellY) {
      int drawX;
      // Example, cellX 15 lands in ring column 1 (drawX 20), and cellX -3 in ring column 11.
      if (cellX >= 0) {
         drawX = cellX % bufferTilesWide * 20;
      } else {
         drawX = (bufferTilesWide + cellX) * 20;
      }

      int drawY;
      if (cellY >= 0) {
         drawY = cellY % bufferTilesHigh * 20;
      } else {
         drawY = (bufferTilesHigh + cellY) * 20;
      }

      bufferGraphics.setClip(drawX, drawY, 20, 20);
      bufferGraphics.setColor(0);
      // Cells off the map are filled black; map cells stack the three tile layers, later layers
      // over earlier ones.
      if (cellY >= 0 && cellX >= 0 && cellX < mapWidth && cellY < mapHeight) {
         if (mapCells[cellY][cellX] != -1) {
            drawTile(bufferGraphics, mapCells[cellY][cellX], drawX, drawY);
         }

         if (collisionMap[cellY][cellX] != -1) {
            drawTile(bufferGraphics, collisionMap[cellY][cellX], drawX, drawY);
         }

         if (blockMap[cellY][cellX] != -1) {
            drawTile(bufferGraphics, blockMap[cellY][cellX], drawX, drawY);
         }
      } else {
         bufferGraphics.fillRect(drawX, drawY, 20, 20);
      }
   }

   /**
    * Forgets the background buffer so the next updateView creates a new one.
    */
   public static void reset() {
      bufferGraphics = null;
      backgroundImage = null;
   }

   /**
    * The player's cell is checked first, then the one at tileRow-1. hasTarget keeps
    * toggleFuses(true) from running again until the player leaves.
    */
   private void updatePlayerCell() {
      if (!player.hasTarget) {
         if (blockMap[player.tileRow][player.tileCol] != -1) {
            toggleFuses(true);
            player.setTarget(player.tileRow, player.tileCol);
         } else if (player.tileRow - 1 > 0 && blockMap[player.tileRow - 1][player.tileCol] != -1) {
            toggleFuses(true);
            player.setTarget(player.tileRow - 1, player.tileCol);
         }
      }

      // Leaving needs all four cells at tileRow-1..tileRow, tileCol..tileCol+1 to be empty in
      // blockMap; then the entries are stepped back.
      if (player.hasTarget
         && blockMap[player.tileRow][player.tileCol] == -1
         && blockMap[player.tileRow - 1][player.tileCol] == -1
         && blockMap[player.tileRow - 1][player.tileCol + 1] == -1
         && blockMap[player.tileRow][player.tileCol + 1] == -1) {
         toggleFuses(false);
         player.hasTarget = false;
      }
   }

   /**
    * Moves every positive blockMap id by one, up for true and down for false, so each overlay tile
    * shows the neighbouring image of its sheet; cells inside the drawn buffer window are redrawn
    * at once. Example, id 90 becomes 91, the fifth tile of the fourth sheet. Ids of 0 and below
    * stay as they are.
    */
   private void toggleFuses(boolean isDetectingPlayer) {
      for(int r = 0; r < blockMap.length; r++) {
         for(int c = 0; c < blockMap[r].length; c++) {
            if (blockMap[r][c] > 0) {
               if (isDetectingPlayer) {
                  blockMap[r][c]++;
               } else {
                  blockMap[r][c]--;
               }

               if (c >= minX && c < minX + bufferTilesWide && r >= minY && r < minY + bufferTilesHigh) {
                  drawCell(c, r);
               }
            }
         }
      }

      alarmed = isDetectingPlayer;
   }

   /**
    * Returns one direction bit for the main axis from start to target, with the first coordinates
    * taken as rows: 4 for a rising first, 8 for a rising second, 1 and 2 for falling ones.
    * Examples: (3, 1) gives 4, (1, 3) gives 8, (-2, -2) gives 2 and (2, -2) gives 4. The same cell
    * gives a random bit.
    */
   public static int directionBetween(int startX, int startY, int targetX, int targetY) {
      int dx = targetX - startX;
      int dy = targetY - startY;
      if (dx == 0 && dy == 0) {
         return 1 << GameCanvas.randomInt(0, 3);
      } else if (dx >= 0) {
         if (dy >= 0) {
            return dx > dy ? 4 : 8;
         } else {
            return -dy > dx ? 2 : 4;
         }
      } else if (dy >= 0) {
         return -dx > dy ? 1 : 8;
      } else {
         return -dx > -dy ? 1 : 2;
      }
   }

   // Exact diagonals yield the combined mask of both directions.
   public static int getDirectionMask(int startX, int startY, int targetX, int targetY, int defaultDir) {
      int dx = targetX - startX;
      int dy = targetY - startY;
      if (dx > 0) {
         if (dy > 0) {
            // dx >= dy && dx <= dy holds only when they are equal, so (0, 0) to (2, 2) gives 12,
            // while (0, 0) to (3, 1) gives 4.
            if (dx >= dy && dx <= dy) {
               return 12;
            } else {
               return dx > dy ? 4 : 8;
            }
         } else if (dy < 0) {
            if (-dx >= dy && -dx <= dy) {
               return 6;
            } else {
               return -dy > dx ? 2 : 4;
            }
         } else {
            return 4;
         }
      } else if (dx < 0) {
         if (dy > 0) {
            if (-dx >= dy && -dx <= dy) {
               return 9;
            } else {
               return -dx > dy ? 1 : 8;
            }
         } else if (dy < 0) {
            if (-dx >= -dy && -dx <= -dy) {
               return 3;
            } else {
               return -dx > -dy ? 1 : 2;
            }
         } else {
            return 1;
         }
      } else {
         // With dx 0 the result is 8 for dy above 0 and 2 otherwise, including the same cell.
         return dy > 0 ? 8 : 2;
      }
   }

   private static int sign(int x) {
      if (x > 0) {
         return 1;
      } else {
         return x < 0 ? -1 : 0;
      }
   }

   // Walks a line over the wall flags in itemData until a wall blocks it, adding the cells
   // at even offsets from the start as (x, y) pairs into the first free slots of hits.
   private static void traceLine(int startX, int startY, int endX, int endY, int[] hits) {
      int x = startX;
      int y = startY;
      int dy = endY - startY;
      int dx = endX - startX;
      int absDy = Math.abs(dy);
      int absDx = Math.abs(dx);
      int signDy = sign(dy);
      int signDx = sign(dx);
      // On an exact diagonal, a falling first coordinate moves start and end back by one, and a
      // rising second coordinate moves them forward by one, before the walk starts.
      if (absDy == absDx) {
         if (signDx < 0) {
            x--;
            endX--;
         }

         if (signDy > 0) {
            y++;
            endY++;
         }
      }

      int lastX = x;
      int lastY = y;
      int stepsY = endY - y;
      int stepsX = endX - x;
      int lenY = Math.abs(stepsY);
      int lenX = Math.abs(stepsX);
      int stepY = sign(stepsY);
      int stepX = sign(stepsX);
      int errX = lenX >> 1;
      int errY = lenY >> 1;

      // Each step moves one cell on the long axis and, when the error term overflows, one on the
      // short axis.
      while(x != endX || y != endY) {
         if (lenY >= lenX) {
            if ((errY += lenX) >= lenY) {
               errY -= lenY;
               x += stepX;
            }

            y += stepY;
         } else {
            if ((errX += lenY) >= lenX) {
               errX -= lenX;
               y += stepY;
            }

            x += stepX;
         }

         boolean diagonal = y != lastY && x != lastX;
         // A step along x checks the wall bit on both sides of the crossed edge: bit 1 behind and
         // bit 4 ahead when x falls, bit 4 behind and bit 1 ahead when it rises. Steps along y use
         // bits 2 and 8 the same way, and the bound tests end the walk at the map edge.
         if (x != lastX) {
            if (stepX < 0) {
               if (x + 1 >= mapHeight || (itemData[x + 1][lastY] & 1) != 0 || (itemData[x][y] & 4) != 0) {
                  return;
               }
            } else if (stepX > 0 && (x - 1 < 0 || (itemData[x - 1][lastY] & 4) != 0 || (itemData[x][y] & 1) != 0)) {
               return;
            }

            // On a diagonal step lastX is kept until the y edge has been checked, so both edges
            // are tested from the old position.
            if (!diagonal) {
               lastX = x;
            }
         }

         if (y != lastY) {
            if (stepY < 0) {
               if (y + 1 >= mapWidth || (itemData[lastX][y + 1] & 2) != 0 || (itemData[x][y] & 8) != 0) {
                  return;
               }
            } else if (stepY > 0 && (y - 1 < 0 || (itemData[lastX][y - 1] & 8) != 0 || (itemData[x][y] & 2) != 0)) {
               return;
            }

            lastY = y;
            if (diagonal) {
               lastX = x;
            }
         }

         int cellY = y;
         int cellX = x;
         boolean aligned = false;
         // The cell is snapped to an even offset from the start, trying (x, y), (x, y - 1), (x +
         // 1, y - 1) and (x + 1, y). Example, start (10, 10) and position x 11, y 13 snap to x 12,
         // y 12.
         if ((y - startY & 1) == 0 && (x - startX & 1) == 0) {
            aligned = true;
         } else if ((y - 1 - startY & 1) == 0 && (x - startX & 1) == 0) {
            cellY--;
            aligned = true;
         } else if ((y - 1 - startY & 1) == 0 && (x + 1 - startX & 1) == 0) {
            cellY--;
            cellX++;
            aligned = true;
         } else if ((y - startY & 1) == 0 && (x + 1 - startX & 1) == 0) {
            cellX++;
            aligned = true;
         }

         if (aligned && (cellY != startY || cellX != startX)) {
            // An equal pair already stored ends the search, so each cell is stored once.
            for(int slot = 0; slot < hits.length; slot += 2) {
               if (hits[slot] == -1) {
                  hits[slot] = cellX;
                  hits[slot + 1] = cellY;
                  slot = hits.length;
               } else if (hits[slot] == cellX && hits[slot + 1] == cellY) {
                  slot = hits.length;
               }
            }
         }
      }
   }

   /**
    * Tests whether the target lies on the side named by direction (1 needs a falling first
    * coordinate, 2 a falling second, 4 and 8 rising ones, each on the longer or equal axis) and
    * whether a line reaches it. Any other direction gives false.
    */
   public static boolean canMoveDirection(int startX, int startY, int endX, int endY, int direction) {
      int dy = endY - startY;
      int dx = endX - startX;
      int absDy = Math.abs(dy);
      int absDx = Math.abs(dx);
      if (absDy == absDx) {
         switch (direction) {
            case 1:
               if (dx < 0 && absDy <= absDx) {
                  return isPathClear(startX, startY, endX, endY);
               }

               return false;
            case 2:
               if (dy < 0 && absDx <= absDy) {
                  return isPathClear(startX, startY, endX, endY);
               }

               return false;
            case 4:
               if (dx > 0 && absDy <= absDx) {
                  return isPathClear(startX, startY, endX, endY);
               }

               return false;
            case 8:
               if (dy > 0 && absDx <= absDy) {
                  return isPathClear(startX, startY, endX, endY);
               }

               return false;
         }
      } else {
         // Off-diagonal targets pass when either of two parallel lines one cell apart is clear.
         // Example, direction 1 from (10, 10) to (6, 11) tests (9, 10) to (6, 11) and (9, 11) to
         // (6, 12).
         switch (direction) {
            case 1:
               if (dx < 0 && absDy <= absDx) {
                  if (!isPathClear(startX - 1, startY, endX, endY) && !isPathClear(startX - 1, startY + 1, endX, endY + 1)) {
                     return false;
                  }

                  return true;
               }

               return false;
            case 2:
               if (dy < 0 && absDx <= absDy) {
                  if (!isPathClear(startX, startY, endX, endY) && !isPathClear(startX - 1, startY, endX - 1, endY)) {
                     return false;
                  }

                  return true;
               }

               return false;
            case 4:
               if (dx > 0 && absDy <= absDx) {
                  if (!isPathClear(startX, startY, endX - 1, endY) && !isPathClear(startX, startY + 1, endX - 1, endY + 1)) {
                     return false;
                  }

                  return true;
               }

               return false;
            case 8:
               if (dy > 0 && absDx <= absDy) {
                  if (!isPathClear(startX, startY + 1, endX, endY) && !isPathClear(startX - 1, startY + 1, endX - 1, endY)) {
                     return false;
                  }

                  return true;
               }

               return false;
         }
      }

      return false;
   }

   // Returns whether a line from start to end crosses no wall flagged in itemData.
   public static boolean isPathClear(int startX, int startY, int endX, int endY) {
      int x = startX;
      int y = startY;
      int dy = endY - startY;
      int dx = endX - startX;
      int absDy = Math.abs(dy);
      int absDx = Math.abs(dx);
      int signDy = sign(dy);
      int signDx = sign(dx);
      // Same diagonal shift and wall tests as traceLine, without collecting cells.
      if (absDy == absDx) {
         if (signDx < 0) {
            x--;
            endX--;
         }

         if (signDy > 0) {
            y++;
            endY++;
         }
      }

      int lastX = x;
      int lastY = y;
      int stepsY = endY - y;
      int stepsX = endX - x;
      int lenY = Math.abs(stepsY);
      int lenX = Math.abs(stepsX);
      int stepY = sign(stepsY);
      int stepX = sign(stepsX);
      int errX = lenX >> 1;
      int errY = lenY >> 1;

      while(x != endX || y != endY) {
         if (lenY >= lenX) {
            if ((errY += lenX) >= lenY) {
               errY -= lenY;
               x += stepX;
            }

            y += stepY;
         } else {
            if ((errX += lenY) >= lenX) {
               errX -= lenX;
               y += stepY;
            }

            x += stepX;
         }

         boolean diagonal = y != lastY && x != lastX;
         if (x != lastX) {
            if (stepX < 0) {
               if (x + 1 >= mapHeight || (itemData[x + 1][lastY] & 1) != 0 || (itemData[x][y] & 4) != 0) {
                  return false;
               }
            } else if (stepX > 0 && (x - 1 < 0 || (itemData[x - 1][lastY] & 4) != 0 || (itemData[x][y] & 1) != 0)) {
               return false;
            }

            if (!diagonal) {
               lastX = x;
            }
         }

         if (y != lastY) {
            if (stepY < 0) {
               if (y + 1 >= mapWidth || (itemData[lastX][y + 1] & 2) != 0 || (itemData[x][y] & 8) != 0) {
                  return false;
               }
            } else if (stepY > 0 && (y - 1 < 0 || (itemData[lastX][y - 1] & 8) != 0 || (itemData[x][y] & 2) != 0)) {
               return false;
            }

            lastY = y;
            if (diagonal) {
               lastX = x;
            }
         }
      }

      // Reaching the end without crossing a wall means the line is clear; equal start and end
      // return true at once.
      return true;
   }

   // Fills hits with the cells seen along offsets 3, 0 and 6, then appends the end cells
   // of offsets 1, 2, 4 and 5 that can be reached in the given direction.
   public static void collectPath(int[][] offsets, int[] hits, int startX, int startY, int direction) {
      // A null offset set, from a facing other than 1, 2, 4 or 8, leaves hits untouched.
      if (offsets != null) {
         try {
            for(int i = 0; i < hits.length; i++) {
               hits[i] = -1;
            }

            // Straight ahead is traced first, then the two outer offsets; traced cells fill hits
            // in order.
            traceLine(startX, startY, startX + (offsets[3][0] << 1), startY + (offsets[3][1] << 1), hits);
            traceLine(startX, startY, startX + (offsets[0][0] << 1), startY + (offsets[0][1] << 1), hits);
            traceLine(startX, startY, startX + (offsets[6][0] << 1), startY + (offsets[6][1] << 1), hits);

            int next;
            // Finds the first free slot after the traced cells. With no free slot the index runs
            // past the end, and the exception is swallowed with nothing appended.
            for(next = 0; hits[next] != -1; next++) {
            }

            // Offsets 1, 2, 4 and 5 add only their end cell, and only when canMoveDirection allows
            // it.
            if (canMoveDirection(startX, startY, startX + (offsets[1][0] << 1), startY + (offsets[1][1] << 1), direction)) {
               hits[next] = startX + (offsets[1][0] << 1);
               hits[next + 1] = startY + (offsets[1][1] << 1);
               next += 2;
            }

            if (canMoveDirection(startX, startY, startX + (offsets[2][0] << 1), startY + (offsets[2][1] << 1), direction)) {
               hits[next] = startX + (offsets[2][0] << 1);
               hits[next + 1] = startY + (offsets[2][1] << 1);
               next += 2;
            }

            if (canMoveDirection(startX, startY, startX + (offsets[4][0] << 1), startY + (offsets[4][1] << 1), direction)) {
               hits[next] = startX + (offsets[4][0] << 1);
               hits[next + 1] = startY + (offsets[4][1] << 1);
               next += 2;
            }

            if (canMoveDirection(startX, startY, startX + (offsets[5][0] << 1), startY + (offsets[5][1] << 1), direction)) {
               hits[next] = startX + (offsets[5][0] << 1);
               hits[next + 1] = startY + (offsets[5][1] << 1);
            }
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Queues an attack on (px, py) for each live enemy within Manhattan distance r of (ax, ay);
    * with notifyAll false, enemies that already have a target are left alone.
    */
   public static void notifyMonsters(int ax, int ay, int px, int py, int r, boolean notifyAll) {
      for(int i = 0; i < enemies.length; i++) {
         if (enemies[i].alive && manhattanDistance(ax, ay, enemies[i].tileRow, enemies[i].tileCol) <= r && (notifyAll || !enemies[i].hasTarget)) {
            enemies[i].queueAttack(px, py);
         }
      }
   }

   /**
    * Runs sight checks for enemies near the player and raises the alarm level; returns true when
    * any enemy spotted the player in this call.
    */
   public static boolean updateMonsters() {
      boolean hitHero = false;

      for(int i = 0; i < enemies.length; i++) {
         // Only live enemies with aiState other than 0, 3 and 4 within 8 cells of the player look.
         if (enemies[i].alive
            && enemies[i].aiState != 3
            && enemies[i].aiState != 4
            && enemies[i].aiState != 0
            && manhattanDistance(GameEngine.player.tileRow, GameEngine.player.tileCol, enemies[i].tileRow, enemies[i].tileCol) <= 8) {
            boolean hadTarget = enemies[i].hasTarget;
            if (enemies[i].spotPlayer()) {
               hitHero = true;
               // A kind 9 hit raises the alarm and alerts every enemy within 12 tiles, even those
               // that already have a target.
               if (enemies[i].kind == 9) {
                  setAlarm(true);
                  notifyMonsters(enemies[i].tileRow, enemies[i].tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 12, true);
               } else if (alarmTimer > 0) {
                  cautionTimer = 100;
               }
            }

            // A newly gained target sets player.attacked, which blocks taking back the step.
            if (!hadTarget && enemies[i].hasTarget) {
               GameEngine.player.attacked = true;
            }

            // While cautionTimer is above 0, each looking enemy that can reach the player's cell
            // attacks it if it has a target and chases it otherwise. A slotted type-15 card, or
            // BattleState.state 3 or 7, prevents this.
            if (cautionTimer > 0) {
               int shieldSlot = GameEngine.player.findSlot(15);
               int shieldType = shieldSlot != -1 ? GameEngine.player.slots[shieldSlot] : -1;
               if (shieldType == -1 && BattleState.state != 3 && BattleState.state != 7 && enemies[i].isTileReachable(GameEngine.player.tileRow, GameEngine.player.tileCol)) {
                  if (enemies[i].hasTarget) {
                     enemies[i].queueAttack(GameEngine.player.tileRow, GameEngine.player.tileCol);
                  } else {
                     enemies[i].queueChase(GameEngine.player.tileRow, GameEngine.player.tileCol);
                  }
               }
            }
         }
      }

      // Standing on a cell with flag 0x40 outside BattleState.state 5 and 3 sets both timers to
      // 100 and alerts enemies within 12 cells.
      if ((cellFlags[GameEngine.player.tileRow][GameEngine.player.tileCol] & 64) == 64 && BattleState.state != 5 && BattleState.state != 3) {
         alarmTimer = 100;
         cautionTimer = 100;
         notifyMonsters(GameEngine.player.tileRow, GameEngine.player.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 12, true);
      }

      // Being spotted uses up a slotted type-11 card.
      if (hitHero && GameEngine.player.findSlot(11) != -1) {
         GameEngine.player.clearSlot(GameEngine.player.findSlot(11));
      }

      return hitHero;
   }

   /**
    * Each live enemy that can reach (row, col) starts chasing it, unless the player has a type-15
    * card slotted.
    */
   private static void alertFromNoise(int row, int col) {
      for(int i = 0; i < enemies.length; i++) {
         if (enemies[i].alive) {
            int shieldSlot = GameEngine.player.findSlot(15);
            int shieldType = shieldSlot != -1 ? GameEngine.player.slots[shieldSlot] : -1;
            if (shieldType == -1 && enemies[i].isTileReachable(row, col)) {
               System.out.println("set Caution from sound/knock");
               enemies[i].queueChase(row, col);
            }
         }
      }
   }

   /**
    * Marks what the player can target: enemies within range (Manhattan) that canMoveDirection sees
    * in the player's facing get wasHit, and effects with centered set get fired within 10 cells.
    * Returns true when anything was marked.
    */
   public static boolean updateSightings(int range) {
      boolean hasSighting = false;

      for(int i = 0; i < enemies.length; i++) {
         if (enemies[i].alive) {
            if (manhattanDistance(GameEngine.player.tileRow, GameEngine.player.tileCol, enemies[i].tileRow, enemies[i].tileCol) > range
               || !canMoveDirection(GameEngine.player.tileRow, GameEngine.player.tileCol, enemies[i].tileRow, enemies[i].tileCol, GameEngine.player.dir)) {
               enemies[i].wasHit = false;
            } else {
               enemies[i].wasHit = true;
               hasSighting = true;
            }
         }
      }

      for(int i = 0; i < effects.length; i++) {
         if (effects[i] != null && effects[i].centered) {
            if (manhattanDistance(GameEngine.player.tileRow, GameEngine.player.tileCol, effects[i].row, effects[i].col) > 10
               || !canMoveDirection(GameEngine.player.tileRow, GameEngine.player.tileCol, effects[i].row, effects[i].col, GameEngine.player.dir)) {
               effects[i].fired = false;
            } else {
               effects[i].fired = true;
               hasSighting = true;
            }
         }
      }

      return hasSighting;
   }

   /**
    * Example: (1, 2) to (4, 0) gives 3 + 2 = 5.
    */
   public static int manhattanDistance(int ax, int ay, int bx, int by) {
      return Math.abs(ay - by) + Math.abs(ax - bx);
   }


	/**
	 * A* search over every second cell from (locrow, loccol) to (destrow, destcol), reading the
	 * bits of enemyData. Returns one [column, row] pair per move, from the destination back toward
	 * the start with the start left out, or null when start and destination are the same or no
	 * path exists.
	 */
	public static int[][] findPath(int loccol, int locrow, int destcol, int destrow, boolean attack)
	{
		LayoutNode next = null;

		//two lists, open and closed
		final Hashtable open = new Hashtable();
		final Hashtable closed = new Hashtable();

		LayoutNode current = new LayoutNode();
		LayoutNode dest = new LayoutNode();

		//start location
		current.posX = locrow;
		current.posY = loccol;

		//destination
		dest.posX += destrow;
		dest.posY = destcol;

		current.cost = 0;

		int key = 0;

		//store a G/H/F value
		current.estimate = GameEngine.manhattanDistance(loccol, locrow, destcol, destrow);
		current.parent = null;

		current.computeTotal();

		if(current.estimate == 0) return null;

		// Keys put the column above bit 8 and the row in the low 8 bits, so rows up to 255, the
		// map size limit, keep keys distinct.
		open.put(new Integer((current.posY << 8) + current.posX), current);

		while(open.isEmpty() == false)
		{
			int bestScore = 10000;

			//loop through the choices and find the best one (lowest F value)
			Enumeration enu = open.elements();
			// The open set is scanned linearly for the lowest total; among ties, the first met in
			// Hashtable order wins.
			while(enu.hasMoreElements())
			{
				current = (LayoutNode)enu.nextElement();
				if(current.totalCost < bestScore)
				{
					bestScore			= current.totalCost;
					key					= (current.posY << 8) + current.posX;
				}
			}

			//move the best node to the closed list
			Integer ikey = new Integer(key);
			current = (LayoutNode)open.get(ikey);

			open.remove(ikey);
			closed.put(ikey, current);

			//destination found?
			if((current.posX == dest.posX) && (current.posY == dest.posY))
			{
				// Each move costs 2, so cost / 2 is the number of moves. Example, 3 moves give
				// cost 6 and three entries, destination first.
				int[][] nodes = new int[current.cost >> 1][2];

				for(int i = 0; i < nodes.length; i++)
				{
					nodes[i][0] = current.posY;
					nodes[i][1] = current.posX;
					current = current.parent;
				}

				return nodes;
			}

			//add adjacent tiles

			//0 = UP
			//1 = RIGHT
			//2 = DOWN
			//3 = LEFT
			int dir;

			boolean blocked;
			boolean occupied;

			for(dir = 0; dir < 4; dir++)
			{
				//reset flags
				blocked = false;
				occupied = false;
				key = 0;

				next = new LayoutNode();

				next.posX = current.posX;
				next.posY = current.posY;

				switch(dir)
				{
				// Row -2: bit 2 of the current cell blocks the move, and bit 0x10 at the landing
				// cell marks it occupied.
				case 0:
					//up selected
					if((next.posX - 2 >= 0) && ((enemyData[next.posY][next.posX] & 0x2) == 0x0))
					{
						//check for monsters/player
						if(next.posX - 2 >= 0 && (enemyData[next.posY][next.posX - 2] & 0x10) != 0) occupied = true;
					}
					else blocked = true;

					next.posX -= 2;
					break;

				// Row +2: bit 8 one row along blocks the move; bit 0x10 at the landing cell marks
				// it occupied.
				case 1:
					//right selected
					if(next.posX + 1 < GameEngine.mapWidth && (enemyData[next.posY][next.posX + 1] & 0x8) == 0x0)
					{
						//check for monsters/player
						if(next.posX + 2 < GameEngine.mapWidth && (enemyData[next.posY][next.posX + 2] & 0x10) != 0) occupied = true;
					}
					else blocked = true;

					next.posX += 2;
					break;

				// Column +2: bit 4 of the current cell blocks the move.
				case 2:
					//down selected
					if(next.posY + 2 < GameEngine.mapHeight && (enemyData[next.posY][next.posX] & 0x4) == 0x0)
					{
						//check for monsters/player
						if(next.posY + 2 < GameEngine.mapHeight && (enemyData[next.posY + 2][next.posX] & 0x10) != 0) occupied = true;
					}
					else blocked = true;

					next.posY += 2;
					break;

				// Column -2: bit 1 one column back blocks the move.
				case 3:
					//left selected
					if((next.posY - 1 >= 0) && ((enemyData[next.posY - 1][next.posX] & 0x1) == 0x0))
					{
						//check for monsters/player
						if(next.posY - 2 >= 0 && (enemyData[next.posY - 2][next.posX] & 0x10) != 0) occupied = true;
					}
					else blocked = true;

					next.posY -= 2;
					break;
				}

				// With attack set the player's own cell counts as blocked.
				if(attack && next.posX == GameEngine.player.tileCol && next.posY == GameEngine.player.tileRow) blocked = true;

				// An occupied cell is skipped; if an enemy standing there has pathIndex above 0,
				// its skipAttack is set.
				if(occupied)
				{
					for(int enemy = 0; enemy < GameEngine.enemies.length; enemy++)
					{
						// The enemy's tileRow is compared with next.posY and its tileCol with
						// next.posX, which matches how this method indexes enemyData by
						// [col][row].
						if(GameEngine.enemies[enemy].tileRow == next.posY && GameEngine.enemies[enemy].tileCol == next.posX)
						{
							if(GameEngine.enemies[enemy].pathIndex > 0)
							{
								GameEngine.enemies[enemy].skipAttack = true;
							}
							break;
						}
					}
				}

				if(blocked || occupied) continue;

				key = (next.posY << 8) + next.posX;

				// Closed cells are not visited again, and an open cell is replaced only by a
				// cheaper route.
				if(!closed.containsKey(new Integer(key)))
				{
					//generate the G/H/F score
					int h = GameEngine.manhattanDistance(next.posY, next.posX, dest.posY, dest.posX);
					next.cost += current.cost + 2;
					next.estimate = h;
					next.parent = current;
					next.computeTotal();

					LayoutNode nextOnList = null;

					if((nextOnList = (LayoutNode)open.get(new Integer(key))) == null) open.put(new Integer(key), next);
					else
					{
						//only add if it has a smaller G value
						if(next.cost < nextOnList.cost)
						{
							open.remove(new Integer(key));
							open.put(new Integer(key), next);
						}
					}
				}
			}
		}

		return null;
	}

	//generate a random number between the two values supplied
	public static int randomBetween(int first, int second)
	{
		// Both bounds are included: (0, 100) gives one of 101 values. A new Random is made on each
		// call.
		return (first + (Math.abs((new Random()).nextInt())) % (((second + 1) - first)));
	}

	//recursively subdivide the Bezier curve
	private void subdivideBezier(int[][] bezierPoints, int depth)
	{
		// Each leaf of the recursion writes its first point only, giving 2^depth points that run in
		// order from the start of the curve.
		try
		{
			//stop the recursive calls
			if(depth <= 0)
			{
				// Example, depth 4 writes 16 points, curvePoints[0] to [15], starting with the
				// curve's start point.
				curvePoints[curveIndex][0] = bezierPoints[0][0];
				curvePoints[curveIndex][1] = bezierPoints[0][1];
				curveIndex++;
				return;
			}

			//left and right halves of the current curve
			int[][] leftPoints = new int[4][2];
			int[][] rightPoints = new int[4][2];
	
			//set the control points
			leftPoints[0][0] = bezierPoints[0][0];
			// The split is de Casteljau's construction at the midpoint in integer arithmetic, so
			// each halving rounds toward zero.
			leftPoints[0][1] = bezierPoints[0][1];
			leftPoints[1][0] = ((bezierPoints[0][0] + bezierPoints[1][0]) / 2);
			leftPoints[1][1] = ((bezierPoints[0][1] + bezierPoints[1][1]) / 2);
			leftPoints[2][0] = ((bezierPoints[0][0] + 2 * bezierPoints[1][0] + bezierPoints[2][0]) / 4);
			leftPoints[2][1] = ((bezierPoints[0][1] + 2 * bezierPoints[1][1] + bezierPoints[2][1]) / 4);
			leftPoints[3][0] = ((bezierPoints[0][0] + 3 * bezierPoints[1][0] + 3 * bezierPoints[2][0] + bezierPoints[3][0]) / 8);
			leftPoints[3][1] = ((bezierPoints[0][1] + 3 * bezierPoints[1][1] + 3 * bezierPoints[2][1] + bezierPoints[3][1]) / 8);
			// Both halves share the midpoint, which the right half's first leaf records.
			rightPoints[0][0] = leftPoints[3][0];
			rightPoints[0][1] = leftPoints[3][1];
			rightPoints[1][0] = ((bezierPoints[1][0] + 2 * bezierPoints[2][0] + bezierPoints[3][0]) / 4);
			rightPoints[1][1] = ((bezierPoints[1][1] + 2 * bezierPoints[2][1] + bezierPoints[3][1]) / 4);
			rightPoints[2][0] = ((bezierPoints[2][0] + bezierPoints[3][0]) / 2);
			rightPoints[2][1] = ((bezierPoints[2][1] + bezierPoints[3][1]) / 2);
			rightPoints[3][0] = bezierPoints[3][0];
			rightPoints[3][1] = bezierPoints[3][1];
		
			//recursively call the method to subdivide the left and right side of the current control points even further
			//(recursion level determined by depth)
			subdivideBezier(leftPoints, depth - 1);
			subdivideBezier(rightPoints, depth - 1);
	
		}catch(Exception e){e.printStackTrace();}
	}

	//the direction mask moves the start control point by 20:
	//1 = up, 2 = left, 4 = down, 8 = right
	//3 = up/left, 6 = down/left, 12 = down/right, 9 = up/right
	//any other value leaves it unchanged
	private void buildCurve(final int sx, final int sy, final int ex, final int ey, final int ly, final int direction)
	{
		// Builds a cubic Bezier from (sx, sy) to (ex, ey) with inner control points at one and two
		// thirds of the way, raised by ly pixels. Example: (100, 80) to (160, 140) with no
		// direction shift and ly 40 give inner points (120, 60) and (140, 80).
		controlPoints[0][0] = sx;
		controlPoints[0][1] = sy;
		controlPoints[3][0] = ex;
		controlPoints[3][1] = ey;

		switch(direction)
		{
		case 1: controlPoints[0][1] -= 20; break;
		case 4: controlPoints[0][1] += 20; break;
		case 2: controlPoints[0][0] -= 20; break;
		case 8: controlPoints[0][0] += 20; break;
		
		case 3: 
			controlPoints[0][0] -= 20;
			controlPoints[0][1] -= 20;
			break;
			
		case 6: 
			controlPoints[0][0] -= 20;
			controlPoints[0][1] += 20;
			break;
			
		case 9: 
			controlPoints[0][0] += 20;
			controlPoints[0][1] -= 20;
			break;
			
		case 12: 
			controlPoints[0][0] += 20;
			controlPoints[0][1] += 20;
			break;

		default: break;
		}
		
		//x-coordinates
		if(controlPoints[3][0] > controlPoints[0][0])
		{
			controlPoints[1][0] = controlPoints[0][0] + ((controlPoints[3][0] - controlPoints[0][0]) / 3);
			controlPoints[2][0] = controlPoints[0][0] + (((controlPoints[3][0] - controlPoints[0][0]) << 1) / 3);
		}
		else if(controlPoints[3][0] < controlPoints[0][0])
		{
			controlPoints[1][0] = controlPoints[0][0] - ((controlPoints[0][0] - controlPoints[3][0]) / 3);
			controlPoints[2][0] = controlPoints[0][0] - (((controlPoints[0][0] - controlPoints[3][0]) << 1) / 3);
		}
		else
		{
			controlPoints[1][0] = controlPoints[0][0];
			controlPoints[2][0] = controlPoints[0][0];
		}

		//y-coordinates, lifted by ly
		if(controlPoints[3][1] > controlPoints[0][1])
		{
			controlPoints[1][1] = controlPoints[0][1] + ((controlPoints[3][1] - controlPoints[0][1]) / 3) - ly;
			controlPoints[2][1] = controlPoints[0][1] + (((controlPoints[3][1] - controlPoints[0][1]) << 1) / 3) - ly;
		}
		else if(controlPoints[3][1] < controlPoints[0][1])
		{
			controlPoints[1][1] = controlPoints[0][1] - ((controlPoints[0][1] - controlPoints[3][1]) / 3) - ly;
			controlPoints[2][1] = controlPoints[0][1] - (((controlPoints[0][1] - controlPoints[3][1]) << 1) / 3) - ly;
		}
		else
		{
			controlPoints[1][1] = controlPoints[0][1] - ly;
			controlPoints[2][1] = controlPoints[0][1] - ly;
		}

		// curveIndex is the write index for subdivideBezier. The leaves plus the end point
		// fill 2^curveDepth + 1 rows of curvePoints, so curvePoints needs at least that many.
		curveIndex = 0; //reset curve index
		subdivideBezier(controlPoints, curveDepth);
		curvePoints[curveIndex][0] = controlPoints[3][0];
		curvePoints[curveIndex][1] = controlPoints[3][1];
	}
	
	/**
	 * Puts the projectile in effects[0] on the landing cell (ex, ey) but places it at the curve
	 * start, so buildCurve must run first, since the start comes from controlPoints[0].
	 */
	private void spawnProjectile(final int sx, final int sy, final int ex, final int ey, final boolean up)
	{
		if(!up)
		{
			// Frame 25 gets its sheet frame from the curve index in advanceProjectile.
			effects[0] = new Turret(ex, ey, 25);
		}
		else
		{
			final int direction = getDirectionMask(sx, sy, ex, ey, 0);

			effects[0] = new Turret(ex, ey, 27);
			
			// Each direction owns an even frame and the odd frame after it. advanceProjectile flips
			// between the two, and an unlisted direction keeps the Turret's own sheetFrame.
			switch(direction)
			{
			case 8: effects[0].sheetFrame = 4; break;
			case 12: effects[0].sheetFrame = 6; break;
			case 4: effects[0].sheetFrame = 8; break;
			case 6: effects[0].sheetFrame = 10; break;
			case 2: effects[0].sheetFrame = 12; break;
			case 3: effects[0].sheetFrame = 14; break;
			case 1: effects[0].sheetFrame = 0; break;
			case 9: effects[0].sheetFrame = 2; break;
			}
		}

		effects[0].posX = controlPoints[0][0];
		effects[0].posY = controlPoints[0][1];
		// Draw depth starts at the start point's y.
		effects[0].layer = effects[0].posY;
		// advanceProjectile begins at index 1.
		curveIndex = 0;
	}
	
	private void advanceProjectile(final int status)
	{
		// The index is incremented before it is read, so curvePoints[0] is never shown from here.
		curveIndex++;

		if(curveIndex < curvePoints.length)
		{
			effects[0].posX = curvePoints[curveIndex][0];
			effects[0].posY = curvePoints[curveIndex][1];
			// Draw order follows a straight line from the start y to the y at index 16, ignoring
			// the arc's lift. For example, y 100 to 168 steps by 68 / 17 = 4 per tick. This needs
			// curvePoints to have at least 17 rows.
			effects[0].layer = curvePoints[0][1] + (((curvePoints[16][1] - curvePoints[0][1]) / 17) * curveIndex);
			
			// Frame 27 alternates between the direction's two frames on each tick.
			if(effects[0].frame != 25)
			{
				//toggle between the two frames of the current direction
				if(effects[0].sheetFrame % 2 == 0)
				{
					effects[0].sheetFrame++;
					return;
				}
				else
				{	
					effects[0].sheetFrame--;
					return;
				}
			}
			else if(curveIndex >= 0 && curveIndex <= 1 || (curveIndex >= 15 && curveIndex <= 16))
			{
				// Frame 25 uses frames 0 to 3 rising and falling with the curve index: 0 at
				// indexes 1 and 15 to 16, 1 at 2 to 3 and 13 to 14, 2 at 4 to 6 and 10 to 12, 3 at
				// 7 to 9.
				effects[0].sheetFrame = 0;
				return;
			}
			else if(curveIndex >= 2 && curveIndex <= 3 || (curveIndex >= 13 && curveIndex <= 14))
			{
				effects[0].sheetFrame = 1;
				return;
			}
			else if(curveIndex >= 4 && curveIndex <= 6 || (curveIndex >= 10 && curveIndex <= 12))
			{
				effects[0].sheetFrame = 2;
				return;
			}
			else if(curveIndex >= 7 && curveIndex <= 9)
			{
				effects[0].sheetFrame = 3;
				return;
			}
		}
		else 
		{
			// Past the last point the projectile blasts once at its cell; once handleInput's death
			// loop has hidden it, slot 0 is emptied.
			if(effects[0].visible && !effects[0].dead)
			{
				effects[0].kill();
				triggerAreaEffect(effects[0].row, effects[0].col, 1, effects[0].timer, status);
				
				GameCanvas.sound.play(0, 9, 0x0);
			}
			else
			{
				if(!effects[0].visible)
				{
					effects[0] = null;
					return;
				}
			}
		}
	}
	
	/**
	 * Blast of plus or minus 2 cells around (centerX, centerY), with centerX compared against rows
	 * and centerY against columns. Example, centre (10, 10) covers rows and columns 8 to 12.
	 */
	private void triggerAreaEffect(final int centerX, final int centerY, final int size, final int damage, final int status)
	{
		final int y1 = centerY - 2;
		final int x1 = centerX - 2;
		final int y2 = centerY + 2;
		final int x2 = centerX + 2;

		// The player is hit only while blinkTimer is 0; status 4 also makes it jump away from the
		// centre.
		if(player.tileRow >= x1 && player.tileRow <= x2 && player.tileCol >= y1 && player.tileCol <= y2 && player.blinkTimer == 0)
		{
			player.takeDamage(damage, 0);
			// A status value of 4 also knocks the target away from the center.
			if(status == 4)
			{
				player.tryJump(directionBetween(centerX, centerY, player.tileRow, player.tileCol));
			}
		}

		for(int index = 0; index < enemies.length; index++)
		{
			// Enemies need a line from the centre, or to stand on it, and must not be moving;
			// status 4 pushes them away from the centre, other statuses make them engage.
			if(enemies[index].alive && enemies[index].tileRow >= x1 && enemies[index].tileRow <= x2 && enemies[index].tileCol >= y1 && enemies[index].tileCol <= y2
				&& (canMoveDirection(centerX, centerY, enemies[index].tileRow, enemies[index].tileCol, directionBetween(centerX, centerY, enemies[index].tileRow, enemies[index].tileCol))
					|| enemies[index].tileCol == centerY && enemies[index].tileRow == centerX)
				&& !enemies[index].isMoving)
			{
				enemies[index].takeDamage(damage, 0, status);
				if(status == 4)
				{
					enemies[index].stepDirection(directionBetween(centerX, centerY, enemies[index].tileRow, enemies[index].tileCol));
				}
				else
				{
					enemies[index].engageHero();
				}
			}
		}

		for(int index = 0; index < effects.length; index++)
		{
			// Centered effects in range that the blast can reach go off too, each with its own
			// timer as damage, so blasts can chain.
			if(effects[index] != null && effects[index].visible && effects[index].centered && !effects[index].dead
				&& effects[index].row >= x1 && effects[index].row <= x2 && effects[index].col >= y1 && effects[index].col <= y2
				&& (canMoveDirection(centerX, centerY, effects[index].row, effects[index].col, directionBetween(centerX, centerY, effects[index].row, effects[index].col))
					|| effects[index].col == centerY && effects[index].row == centerX))
			{
				effects[index].kill();
				triggerAreaEffect(effects[index].row, effects[index].col, 1, effects[index].timer, 4);

				GameCanvas.sound.play(0, 9, 0x0);
			}
		}
	}

	private static void updateGates()
	{
		for(int index = 0; index < effects.length; index++)
		{
			boolean trapDoorBlocked = false;

			if(effects[index] != null)
			{
				// Kind 22 covers row and row + 2 in one column, and kind 23 covers col and col - 2
				// on one row. Either one is reversed while the player or any live enemy stands on
				// one of its tiles.
				if(effects[index].frame == 22)
				{
					if(player.tileCol == effects[index].col && player.tileRow == effects[index].row
							|| player.tileCol == effects[index].col && player.tileRow == effects[index].row + 2)
					{
						trapDoorBlocked = true;
					}

					for(int index2 = 0; index2 < enemies.length; index2++)
					{
						if(enemies[index2].alive &&
							(enemies[index2].tileCol == effects[index].col && enemies[index2].tileRow == effects[index].row
							|| enemies[index2].tileCol == effects[index].col && enemies[index2].tileRow == effects[index].row + 2))
						{
							trapDoorBlocked = true;
						}
					}

					effects[index].setReversed(trapDoorBlocked);
				}
				else if(effects[index].frame == 23)
				{
					if(player.tileCol == effects[index].col && player.tileRow == effects[index].row
						|| player.tileCol == effects[index].col - 2 && player.tileRow == effects[index].row)
					{
						trapDoorBlocked = true;
					}

					for(int index2 = 0; index2 < enemies.length; index2++)
					{
						if(enemies[index2].alive &&
							(enemies[index2].tileCol == effects[index].col && enemies[index2].tileRow == effects[index].row
							|| enemies[index2].tileCol == effects[index].col - 2 && enemies[index2].tileRow == effects[index].row))
						{
							trapDoorBlocked = true;
						}
					}

					effects[index].setReversed(trapDoorBlocked);
				}
			}
		}
	}

	final boolean checkZone()
	{
		// script[0][0] holds a wait mode. The rows indexed by scriptRow hold boxes as minX,
		// minY, maxX, maxY.
		if(script[0][0] != 0)
		{
			boolean clear = true;

			switch(script[0][0])
			{
			//wait until no enemy has a target
			case 1:
				// Wait mode 1: any enemy with a target requests state 4 and ends the check with
				// false.
				for(int index = 0; index < enemies.length; index++) {if(enemies[index].hasTarget) {requestedState = 4; return false;}}
				break;

				//wait until all enemies are dead
			case 2: 

				for(int index = 0; index < enemies.length; index++) 
				{
					if(enemies[index].alive) 
					{
						clear = false;
					}
				}

				//on levels 16 and 17 only the first enemy has to be dead
				if(levelIndex == 16 && !enemies[0].alive) clear = true;
				if(levelIndex == 17 && !enemies[0].alive) clear = true;

				// Wait mode 2 met: the level end, state 3, is requested.
				if(clear)
				{
					requestedState = 3;
					actionPending = true;
					return true;
				}

				break;

				//once all enemies are dead, the player's tile becomes the next two zones
			case 3:

				for(int index = 0; index < enemies.length; index++) {if(enemies[index].alive) {clear = false;}}

				if(clear)
				{
					// This needs scriptRow + 1 to be a valid row. Clearing the mode afterwards
					// makes this run only once.
					script[scriptRow][0] = player.tileRow;
					script[scriptRow][1] = player.tileCol;
					script[scriptRow][2] = player.tileRow;
					script[scriptRow][3] = player.tileCol;
					script[scriptRow + 1][0] = player.tileRow;
					script[scriptRow + 1][1] = player.tileCol;
					script[scriptRow + 1][2] = player.tileRow;
					script[scriptRow + 1][3] = player.tileCol;
					script[0][0] = 0;
					// The turn scheduler resumes, and the next zone checks fire on the player's
					// own cell.
					requestedState = 23;
					return true;
				}
				break;
			}
		}

		// Once scriptRow has passed the last zone, this never reports true.
		if(scriptRow < script.length)
		{
			if(player.tileRow >= script[scriptRow][0] && player.tileCol >= script[scriptRow][1]
				&& player.tileRow <= script[scriptRow][2] && player.tileCol <= script[scriptRow][3])
			{
				actionPending = true;
				return true;
			}
		}
		
		return false;
	}

	// Executes the current script command (column 4 holds its type) and moves on to the next one.
	private void runScriptStep() {
		// scriptRow is the script cursor here. Past the end of script nothing runs, but the
		// cursor still advances and actionPending is still cleared.
		if (scriptRow < script.length) {
			switch (script[scriptRow][4]) {
			// Command 0: dialog line from column 5 with a sound, shown in state 1; -1 shows
			// nothing.
			case 0:
				if (script[scriptRow][5] >= 0) {
					GameCanvas.sound.play(0, 8, 0);
					renderer.setDialog(
							MapLayout.dialogLines[script[scriptRow][5]]);
					requestedState = 1;
				}
				break;
			// Command 1: camera pan to column 6, row 5, in cells. state is set directly, not
			// through requestedState, so no event hooks run; handleInput's scriptedPan branch runs
			// the pan and restores lastState.
			case 1:
				lastState = state;
				state = 2;
				startScrollTo(script[scriptRow][6] * 20,
						script[scriptRow][5] * 20, 20);
				// This fires only when the target matches the row in levelScripts. That can differ
				// once script is changed at run time, as case 9 does. panSoundPlayed keeps the
				// sound to one play per engine.
				if (levelIndex == 17 && levelScripts[levelIndex][scriptRow][6] == script[scriptRow][6]
						&& levelScripts[levelIndex][scriptRow][5] == script[scriptRow][5] && !panSoundPlayed) {
					panSoundPlayed = true;
					GameCanvas.sound.play(1, 6, 0);
				}
				scriptedPan = true;
				break;
			// Command 5 ends the level through state 3.
			case 5:
				requestedState = 3;
				break;
			// Command 6: a wait of column 5 frames that 0x100 can skip; state is again set
			// directly.
			case 6:
				lastState = state;
				state = 2;
				introDelay = script[scriptRow][5];
				GameCanvas.clearKeys();
				break;
			// Command 7: commandText joins the strings named from column 5 on, each followed by a
			// space; two known pairs pick sounds 3 and 4. State 26 shows it.
			case 7:
				commandText = "";
				for (int k = 5; k < script[scriptRow].length; k++) {
					commandText += GameCanvas.strings[script[scriptRow][k]];
					commandText += " ";
				}
				if (commandText.equals(GameCanvas.strings[495] + " " + GameCanvas.strings[496] + " ")) {
					GameCanvas.sound.play(1, 3, 0);
				} else if (commandText.equals(GameCanvas.strings[495] + " " + GameCanvas.strings[497] + " ")) {
					GameCanvas.sound.play(1, 4, 0);
				}
				requestedState = 26;
				break;
			case 8:
				// (levelIndex - 6) / 100 is integer division, so the factor stays 1 for levels 6
				// to 105. Example: 4 kills, levelBonus 1000, alarmCount 2 and timeSpent 10 give
				// 4*300 + 1000 - (200 + 50) = 1950. The result can be negative.
				bonus = killCount * 300 * (1 + (levelIndex - 6) / 100) + levelBonus[levelIndex]
						- (alarmCount * 100 + timeSpent * 5);
				// The bonus is paid out at once, even when negative.
				GameCanvas.money += bonus;
				// slotLists is indexed from level 6, so this needs levelIndex >= 6. The limit is
				// checked before adding, so the stored count can end up above
				// levelPickups[levelIndex].length.
				if ((((Integer) GameCanvas.slotLists[levelIndex - 6].firstElement()))
						.intValue() < levelPickups[levelIndex].length) {
					GameCanvas.slotLists[levelIndex - 6].setElementAt(new Integer(
							((Integer) GameCanvas.slotLists[levelIndex - 6].elementAt(0)).intValue() + cachedItems.size()), 0);
				}
				// awardRewards unlocks and adds the rewards while building the list it returns.
				renderer.setList(timeSpent, killCount,
						alarmCount, bonus, GameCanvas.money,
						cachedItems.size(), levelPickups[levelIndex].length, awardRewards());
				alarmTimer = 0;
				requestedState = 18;
				break;
			case 9:
				// Sprites are rebuilt from scratch. The player is added after buildEnemies, so it
				// ends up last in activeSprites.
				activeSprites.removeAllElements();
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].alive) {
						enemies[i].kill();
					}
				}
				buildEnemies(replacementEnemies);
				player.delay = 0;
				activeSprites.addElement(player);
				// The replacement wave must be wiped out: wait mode 2.
				script[0][0] = 2;
				updateView();
				renderer.allocUnitStats(enemies.length);
				renderer.loadCard(player);
				renderer.loadUnits(enemies);
				requestedState = 23;
				break;
			// Command 10: dialog without sound, shown in state 27; -1 shows nothing.
			case 10:
				if (script[scriptRow][5] >= 0) {
					renderer.setDialog(MapLayout.dialogLines[script[scriptRow][5]]);
					requestedState = 27;
				}
				break;
			}
		}
		actionPending = false;
		scriptRow++;
	}

	public static void setAlarm(boolean raised) {
		if (raised) {
			if (!alarmPlayed) {
				GameCanvas.sound.play(0, 7, 0);
				alarmPlayed = true;
			}
			// alarmCount counts once each time the alarm is raised from below 100. Repeated calls
			// while it is at 100 add nothing.
			if (alarmTimer < 100) {
				alarmCount++;
			}
			// Raising always refills both timers to 100.
			alarmTimer = 100;
			cautionTimer = 100;
		} else {
			// The alarm sound may replay only after cautionTimer has run out. Clearing the alarm
			// earlier keeps it muted.
			if (cautionTimer <= 0) {
				alarmPlayed = false;
			}
			// Clearing calls resetChase on every enemy, dead ones included.
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].resetChase();
			}
		}
	}

	/**
	 * Returns the current state.
	 */
	public final int getId() {
		return state;
	}

	/**
	 * Advances unit animations for one frame and settles their results. Returns true while any
	 * enemy of a kind other than 6 and 7 acts or blinks, the player is busy, a death was just
	 * handled (one per call, with the camera on it) or the player has no hp; returns false, after
	 * a zone check, when all is idle.
	 */
	private boolean advanceUnits() {
		int anyActive = 0;
		player.handleInput(0);
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].kind != 6 && enemies[i].kind != 7) {
				if (enemies[i].isActing) {
					enemies[i].takeTurn();
					anyActive = 1;
				}
				if (enemies[i].blinkTimer > 0) {
					anyActive = 1;
				}
			}
		}
		if (!player.busy && anyActive == 0) {
			for (int i = 0; i < enemies.length; i++) {
				// Units of kind 9 do not set off placed units.
				if (enemies[i].kind != 9) {
					for (int k = 1; k < 5; k++) {
						if (effects[k] != null && effects[k].visible && !effects[k].dead
								&& enemies[i].tileRow == effects[k].row && enemies[i].tileCol == effects[k].col) {
							effects[k].kill();
							triggerAreaEffect(effects[k].row, effects[k].col, 1, effects[k].timer, 4);
							GameCanvas.sound.play(0, 9, 0);
							enemies[i].actionPoints = 0;
						}
					}
				}
				if (enemies[i].kind != 6 && enemies[i].kind != 7) {
					// A unit at 0 hp or less dies, counts toward killCount and leaves the turn
					// queue.
					if (enemies[i].alive && enemies[i].hitPoints <= 0) {
						enemies[i].kill();
						killCount++;
						activeSprites.removeElement(enemies[i]);
						activeSprites.trimToSize();
						centerOn(enemies[i].posX, enemies[i].posY);
						return true;
					} else {
						enemies[i].wasHit = false;
					}
				}
			}
			// At 0 hp startHit runs until BattleState.state is 13; from then on state 4 is
			// requested.
			if (player.hp <= 0) {
				if (BattleState.state != 13) {
					player.startHit();
				} else {
					requestedState = 4;
				}
				return true;
			} else {
				checkZone();
				return false;
			}
		}
		return true;
	}

	// Codes 99-102 each award three random picks from category (code - 99); other codes are awarded directly.
	private int[] awardRewards() {
		if (cachedItems.size() > 0) {
			int[] picks = { -1, -1, -1 };
			int totalSlots = 0;
			// For-sale definitions are split into four candidate lists by rarity.
			Vector[] candidateLists = new Vector[4];
			int[] candidateCounts = new int[4];
			for (int i = 0; i < 4; i++) {
				candidateLists[i] = new Vector(0);
				candidateCounts[i] = 0;
			}
			for (int i = 0; i < DefinitionTable.definitions.length; i++) {
				if (DefinitionTable.definitions[i].isForSale()) {
					// getRarity must return 0 to 3, since only four candidate lists exist.
					candidateCounts[DefinitionTable.definitions[i].getRarity()]++;
					candidateLists[DefinitionTable.definitions[i].getRarity()].addElement(new Integer(i));
				}
			}
			// Result size: 3 for each code 99 to 102 and 1 for any other code, so codes 99 and 45
			// give 4 entries.
			for (int i = 0; i < cachedItems.size(); i++) {
				switch (((Integer) cachedItems.elementAt(i)).intValue()) {
				case 99:
				case 100:
				case 101:
				case 102:
					totalSlots += 3;
					break;
				default:
					totalSlots++;
					break;
				}
			}
			int[] result = new int[totalSlots];
			int resultIndex = 0;
			for (int j = 0; j < cachedItems.size(); j++) {
				int code;
				switch (code = ((Integer) cachedItems.elementAt(j)).intValue()) {
				case 99:
				case 100:
				case 101:
				case 102:
					if (102 != code) {
						// Codes 99 to 101 redraw all three picks until they differ, which needs at
						// least three for-sale entries of that rarity; the -1 start makes the loop
						// run at least once.
						while (picks[0] == picks[1] || picks[1] == picks[2] || picks[2] == picks[0]) {
							for (int k = 0; k < picks.length; k++) {
								picks[k] = ((Integer) candidateLists[code - 99]
										.elementAt(GameCanvas.randomInt(0, candidateCounts[code - 99] - 1)))
										.intValue();
							}
						}
					} else {
						// Code 102 keeps duplicate picks.
						for (int k = 0; k < picks.length; k++) {
							picks[k] = ((Integer) candidateLists[code - 99]
									.elementAt(GameCanvas.randomInt(0, candidateCounts[code - 99] - 1)))
									.intValue();
						}
					}
					for (int k = 0; k < picks.length; k++) {
						if (!DefinitionTable.definitions[picks[k]].isUnlocked()) {
							DefinitionTable.definitions[picks[k]].unlock();
						}
						DefinitionTable.definitions[picks[k]].setOwned(DefinitionTable.definitions[picks[k]].getOwned() + 1);
						result[resultIndex] = picks[k];
						resultIndex++;
						// Picks reset to -1 so the next code starts a fresh draw.
						picks[k] = -1;
					}
					break;
				default:
					// Any other code is a definition index and is unlocked and owned directly.
					if (!DefinitionTable.definitions[code].isUnlocked()) {
						DefinitionTable.definitions[code].unlock();
					}
					DefinitionTable.definitions[code].setOwned(DefinitionTable.definitions[code].getOwned() + 1);
					result[resultIndex] = code;
					resultIndex++;
					break;
				}
			}
			return result;
		}
		return null;
	}

	/**
	 * Adds the progress earned for finishing levelIndex: extra and bonus level counts, gameMode
	 * and bossCount steps, and text for each in GameCanvas.unlockText.
	 */
	private void grantLevelUnlocks() {
		// Each unlock for the level is appended to GameCanvas.unlockText. A "|" separator is added
		// only when the text is not empty, and unlocksPending is set.
		unlocksGranted = true;
		switch (levelIndex) {
		case 6:
			// Level 6 starts both indexes from 0. Later levels read extraLevelIds[extraLevelCount - 1] and
			// bonusLevelIds[bonusLevelCount - 1], so they need both indexes to be at least 1.
			if (GameCanvas.extraLevelCount == 0) {
				GameCanvas.extraLevelCount++;
				GameCanvas.unlocksPending = true;
				// The level number shown is the id minus 5; for example id 8 shows 3.
				GameCanvas.unlockText = GameCanvas.strings[33] + "|" + GameCanvas.strings[493] + " "
						+ (GameConstants.extraLevelIds[GameCanvas.extraLevelCount - 1] - 6 + 1);
			}
			if (GameCanvas.bonusLevelCount == 0) {
				GameCanvas.bonusLevelCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[34] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.bonusLevelIds[GameCanvas.bonusLevelCount - 1] - 6 + 1);
			}
			break;
		case 7:
			// Each level raises gameMode or bossCount by at most one, up to that level's cap.
			// For gameMode the caps are 2, 3 and 4 on levels 7, 9 and 11. For bossCount they are
			// 1 to 5 on levels 8, 10, 13, 15 and 17.
			if (GameCanvas.gameMode < 2) {
				GameCanvas.gameMode++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[545] + " "
						+ GameCanvas.strings[544] + "|" + GameCanvas.strings[522];
			}
			if (GameConstants.extraLevelIds[GameCanvas.extraLevelCount - 1] < 7) {
				GameCanvas.extraLevelCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[33] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.extraLevelIds[GameCanvas.extraLevelCount - 1] - 6 + 1);
			}
			if (GameConstants.bonusLevelIds[GameCanvas.bonusLevelCount - 1] < 7) {
				GameCanvas.bonusLevelCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[34] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.bonusLevelIds[GameCanvas.bonusLevelCount - 1] - 6 + 1);
			}
			break;
		case 8:
			if (!GameCanvas.bonusEnabled) {
				GameCanvas.bonusEnabled = true;
			}
			if (GameCanvas.bossCount < 1) {
				GameCanvas.bossCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[35] + "|" + GameCanvas.strings[547];
			}
			if (GameConstants.extraLevelIds[GameCanvas.extraLevelCount - 1] < 8) {
				GameCanvas.extraLevelCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[33] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.extraLevelIds[GameCanvas.extraLevelCount - 1] - 6 + 1);
			}
			if (GameConstants.bonusLevelIds[GameCanvas.bonusLevelCount - 1] < 8) {
				GameCanvas.bonusLevelCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[34] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.bonusLevelIds[GameCanvas.bonusLevelCount - 1] - 6 + 1);
			}
			break;
		case 9:
			if (GameCanvas.gameMode < 3) {
				GameCanvas.gameMode++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[545] + " "
						+ GameCanvas.strings[544] + "|" + GameCanvas.strings[523];
			}
			if (GameConstants.extraLevelIds[GameCanvas.extraLevelCount - 1] < 9) {
				GameCanvas.extraLevelCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[33] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.extraLevelIds[GameCanvas.extraLevelCount - 1] - 6 + 1);
			}
			if (GameConstants.bonusLevelIds[GameCanvas.bonusLevelCount - 1] < 9) {
				GameCanvas.bonusLevelCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[34] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.bonusLevelIds[GameCanvas.bonusLevelCount - 1] - 6 + 1);
			}
			break;
		case 10:
			if (GameCanvas.bossCount < 2) {
				GameCanvas.bossCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[35] + "|" + GameCanvas.strings[548];
			}
			break;
		case 11:
			if (GameCanvas.gameMode < 4) {
				GameCanvas.gameMode++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[545] + " "
						+ GameCanvas.strings[544] + "|" + GameCanvas.strings[524];
			}
			if (GameConstants.extraLevelIds[GameCanvas.extraLevelCount - 1] < 11) {
				GameCanvas.extraLevelCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[33] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.extraLevelIds[GameCanvas.extraLevelCount - 1] - 6 + 1);
			}
			if (GameConstants.bonusLevelIds[GameCanvas.bonusLevelCount - 1] < 11) {
				GameCanvas.bonusLevelCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[34] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.bonusLevelIds[GameCanvas.bonusLevelCount - 1] - 6 + 1);
			}
			break;
		case 12:
			if (GameConstants.extraLevelIds[GameCanvas.extraLevelCount - 1] < 12) {
				GameCanvas.extraLevelCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[33] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.extraLevelIds[GameCanvas.extraLevelCount - 1] - 6 + 1);
			}
			if (GameConstants.bonusLevelIds[GameCanvas.bonusLevelCount - 1] < 12) {
				GameCanvas.bonusLevelCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[34] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.bonusLevelIds[GameCanvas.bonusLevelCount - 1] - 6 + 1);
			}
			break;
		case 13:
			if (GameCanvas.bossCount < 3) {
				GameCanvas.bossCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[35] + "|" + GameCanvas.strings[549];
			}
			if (GameConstants.bonusLevelIds[GameCanvas.bonusLevelCount - 1] < 13) {
				GameCanvas.bonusLevelCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[34] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.bonusLevelIds[GameCanvas.bonusLevelCount - 1] - 6 + 1);
			}
			break;
		// Levels 14 and 16 unlock nothing, but unlocksGranted is still set.
		case 14:
			break;
		case 15:
			if (GameCanvas.bossCount < 4) {
				GameCanvas.bossCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[35] + "|" + GameCanvas.strings[550];
			}
			if (GameConstants.extraLevelIds[GameCanvas.extraLevelCount - 1] < 15) {
				GameCanvas.extraLevelCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[33] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.extraLevelIds[GameCanvas.extraLevelCount - 1] - 6 + 1);
			}
			if (GameConstants.bonusLevelIds[GameCanvas.bonusLevelCount - 1] < 15) {
				GameCanvas.bonusLevelCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[34] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.bonusLevelIds[GameCanvas.bonusLevelCount - 1] - 6 + 1);
			}
			break;
		case 16:
			break;
		case 17:
			if (GameCanvas.bossCount < 5) {
				GameCanvas.bossCount++;
				GameCanvas.unlocksPending = true;
				if (!GameCanvas.unlockText.equals("")) {
					GameCanvas.unlockText = GameCanvas.unlockText + "|";
				}
				GameCanvas.unlockText = GameCanvas.unlockText + GameCanvas.strings[35] + "|" + GameCanvas.strings[551];
				break;
			}
			break;
		}
	}
}
