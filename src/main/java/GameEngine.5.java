import java.util.Vector;

import javax.microedition.lcdui.Image;

// Core game engine: event handling and state changes, camera scrolling and centering,
// step-by-step scroll movement, and rebuilding of the visible map cells and of the
// lists of actors to draw.
public final class GameEngine implements GameConstants {

    private final byte[][] tileData;
    private final int[][][] frameTables;
    private Vector eventQueue;
    private String statusText;
    private final int[][][] layerTables;
    private final int[][][] offsetTables;

    /** Direct reference to the game's player */
    public static BattleState player;
    
    /** Distance the level has been scrolled to the right (in pixel) */
    public static short scrollX = 0;
    /** Distance the level has been scrolled to down (in pixel) */
    public static short scrollY = 0;
    
    /** Horizontal scroll distance that went past the allowed margin */
    private static short animFrame = 0;
    /** Vertical scroll distance that went past the allowed margin */
    private static short animPhase = 0;
    
    /** Horizontal margin the view may scroll past the map edges */
    private static short cameraX = 0;
    /** Vertical margin the view may scroll past the map edges */
    private static short cameraY = 0;
    
    private static short dirX = 0;
    
    /** The screen width expressed in pixels */
    private static short screenWidth = 240;
    /** The screen height expressed in pixels */
    private static short screenHeight = 320;
    /** Number of tile columns held by the background buffer */
    private static int halfTilesWide = GameEngine.screenWidth / 20 + 2;
    /** Number of tile rows held by the background buffer */
    private static int halfTilesHigh = GameEngine.screenHeight / 20 + 2;
    
    /** Width of the background buffer in pixels */
    public static final int MAP_PIXEL_WIDTH = GameEngine.halfTilesWide * 20;
    /** Height of the background buffer in pixels */
    public static final int MAP_PIXEL_HEIGHT = GameEngine.halfTilesHigh * 20;

    /** Wrapping image buffer holding the drawn map tiles */
    public static Image backgroundImage = null;
    /** Graphics drawing into the background buffer */
    public static Painter bufferGraphics = null;
    /** Horizontal position of the view inside the background buffer */
    private int leftEdge;
    /** Vertical position of the view inside the background buffer */
    private int offsetY;
    
    /** Buffer width to the right of the view's position */
    private int moveCount;
    
    /** Buffer height below the view's position */
    private int bottomEdge;
    
    /** Tile coordinates of the buffer's top-left cell */
    private short minX, minY;
    
    /** Waypoints of the current scroll movement, passed one by one to centerOn() */
    private short[][] tileFlags;
    
    /** Index of the next waypoint of the current scroll movement */
    private int frameIndex;
    /** Set while a scroll movement is in progress */
    private static boolean animating = false;
    
    private boolean gameOver;
    
    /** Horizontal target of the last scroll movement */
    private int score;
    /** Vertical target of the last scroll movement */
    private int level;
    /** Forces the next scroll movement to be built even towards the same target */
    private boolean fleeing;
    
    private static int animTick = 0;
    
    /** Index of the current level */
    public static int levelIndex = 0;

    /** Width of the current map expressed in # of tiles */
    public static int mapWidth = 0;
    /** Height of the current map expressed in # of tiles */
    public static int mapHeight = 0;
    /** Current level cell map */
    private static byte[][] mapCells = null;
    /** Image IDs of the objects placed on each cell (-1 for none) */
    public static byte[][] collisionMap = null;
    /** Image IDs of the overlay blocks placed on each cell (-1 for none) */
    private static byte[][] blockMap = null;
    /** Per-cell flags; the low four bits extend an object's drawing depth */
    public static byte[][] cellFlags = null;

    private static boolean alarmed = false;

    private static int[][] exitZones;
    int coinCount;
    
    /** All enemies units that can be placed on the current map */
    public static Assets[] enemies;
    /** All effects of the current map */
    private static Turret[] effects;

    /** Index of the enemy the view follows */
    private int actorIndex;
    /** Index of first top row to paint */
    private int firstRow;
    /** Index of first leftmost column to paint */
    private int firstCol;
    /** Index of last bottom row to paint */
    private int gravity;
    /** Index of last rightmost column to paint */
    private int lastCol;
    /** Minimum y-coordinate where animation's graphics can be painted */
    private int clipTop;
    /** Maximum y-coordinate where animation's graphics can be painted */
    private int animFrame2;
    /** Minimum x-coordinate where animation's graphics can be painted */
    private int animTimer2;
    /** Maximum x-coordinate where animation's graphics can be painted */
    private int clipRight;
    /** Horizontal pixel offset of the first visible column inside its tile */
    private static int blinkTimer = 0;
    /** Vertical pixel offset of the first visible row inside its tile */
    private static int blinkPhase = 0;
    /** X-coordinate translation of the first painted column */
    private int baseX;
    /** Y-coordinate translation of the first painted row */
    private int baseY;
    private int elapsedTime;

    /** Sprites to draw, rebuilt by updateView() */
    private Vector actors;
    
    private int accumulatedDamage;
    
    /** Set while an event is being handled */
    private boolean canJump;
    /** Set while the end of an event is being handled */
    private boolean flagB;

    private int counterA;
    /** Current state identifier */
    private int state;
    private int nextState;
    
    /** Level sprites kept sorted by depth */
    private Vector activeSprites;
    private BattleHud renderer;
    
    private static boolean alarmPlayed = false;
    private int cooldown;
    private int delayTimer;
    private int dashTimer;
    private int phase;

    private boolean flagE, flagF;

    private int checkpointX;

    private boolean crouching, attacking;
    
    public final void drawFrame() {
        if (!this.flagE) {
            this.renderer.loadCard(player);
            this.renderer.loadUnits(enemies);
            this.renderer.setStage(this.state, this.counterA);
        }
    }
    
    /**
     * This method must be called to change the game engine state on event.
     * 
     * @param event
     *            New event to set
     */
    private void handleEvent(int event) {
        // canJump stays set while an event is handled and is cleared on every exit, including the
        // early returns.
        this.canJump = true;
        switch (event) {
            case 4:
                if (!this.crouching) {
                    GameCanvas.sound.play(1, 5, 0);
                }
                this.crouching = true;
            break;
            
            case 5:
                this.startScrollTo(player.posX, player.posY, 20);
                player.endTurn();
            break;

            case 7:
                this.renderer.openPanel();
                this.renderer.selectCard(player.pointer.getIndex());
                this.tileFlags = null;
                // Drops any running scroll and widens the margins to 200 px. finishEvent(7) later
                // resets them to 0.
                GameEngine.animating = false;
                cameraX = 200;
                cameraY = 200;
                this.fleeing = true;
                this.startScrollTo(player.posX, player.posY, 20);
            break;
            
            // This case falls through into case 9, so the panel is closed twice and reordering is
            // enabled.
            case 8:
                this.renderer.closePanel();
                this.canJump = false;
            case 9:
                this.renderer.enableReorder();
                this.renderer.closePanel();
            break;
            
            // This case falls through into case 24.
            case 10:
                this.renderer.closePanel();
                this.canJump = false;
            case 24:
                this.renderer.closePanel();
            break;
            
            case 11: {
                this.renderer.closePanel();
                final int[] iids = new int[enemies.length];
                int iLength = 0;
                player.wounded = false;
                // Collects indices of enemies with pendingA set. If there are none, wounded is set
                // and pathA is left as it was.
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].pendingA) {
                        iids[iLength] = i;
                        iLength++;
                    }
                }
                if (iLength > 0) {
                    player.pathA = new int[iLength];
                    for (int i = 0; i < iLength; i++) {
                        player.pathA[i] = iids[i];
                    }
                }
                else {
                    player.wounded = true;
                }
                int i = 0;
                final int[] bids = new int[effects.length];
                // Null effect slots are skipped. pathB is replaced only when at least one effect
                // has fired.
                for (int j = 0; j < effects.length; j++) {
                    if (effects[j] != null && effects[j].fired) {
                        bids[i] = j;
                        i++;
                    }
                }
                if (i > 0) {
                    player.pathB = new int[i];
                    for (int j = 0; j < i; j++) {
                        player.pathB[j] = bids[j];
                    }
                }
                player.attackTurn = 0;
                player.lunging = false;
                player.cancelAttack();
                this.startScrollTo(player.posX, player.posY, 20);
                this.elapsedTime = 0;
            break;
            }
            
            case 12:
                this.flagF = false;
            break;
            
            case 13:
                if (this.state == 7) {
                    this.renderer.closePanel();
                }
                // Range comes from the selected card when its type is 0, and is 3 otherwise.
                // States 14, 22 and 1 keep the current range.
                if (this.state != 14 && this.state != 22 && this.state != 1) {
                    if (CardCatalog.definitions[player.pointer.getIndex()].getType() == 0) {
                        player.setRange(CardCatalog.definitions[player.pointer.getIndex()].getRange());
                    }
                    else {
                        player.setRange(3);
                    }
                }
                updateSightings(10);
                this.updateView();
                this.elapsedTime = 0;
                // Each event 13 advances a running scroll by one waypoint.
                if (GameEngine.animating) {
                    this.stepScroll();
                    return;
                }
                this.canJump = false;
                return;
            
            case 15:
                GameCanvas.sound.stop();
                if (this.state != 22 && this.state != 17) {
                    this.renderer.closePanel();
                }
                this.fleeing = true;
                this.startScrollTo(player.posX, player.posY, 20);
                this.renderer.start();
            break;
            
            case 17:
                this.renderer.loadLines(539);
            break;
            
            case 18:
                if (this.coinCount == 0 && !this.attacking) {
                    this.buildHintText();
                }
                this.canJump = false;
                return;
            
            case 20:
                // The view follows the first sprite in the sorted list, whose pathMode is used as
                // an index into enemies.
                this.actorIndex = ((Assets) this.activeSprites.firstElement()).pathMode;
                if (GameEngine.enemies[this.actorIndex].phase <= 0) {
                    GameEngine.enemies[this.actorIndex].tickAiState();
                }
                // Scroll speed scales with GameCanvas.difficulty.
                this.startScrollTo(GameEngine.enemies[this.actorIndex].posX, GameEngine.enemies[this.actorIndex].posY, 20 * GameCanvas.difficulty);
            break;
            
            case 22:
                if (this.state != 13 && this.state != 14 && this.state != 15) {
                    this.renderer.closePanel();
                }
                GameEngine.updateSightings(10);
                GameEngine.animFrame = 0;
                GameEngine.animPhase = 0;
                this.fleeing = true;
                this.startScrollTo(player.posX, player.posY, 20);
                this.elapsedTime = 0;
            break;
            
            case 26:
                this.cooldown = 80;
            break;

            default:
            break;
        }
        this.canJump = false;
    }

    /**
     * This method must be called to change the game engine state on event ended
     * 
     * @param newState
     *            New event to set
     */
    private void finishEvent(int newState) {
        // flagB is set while the end of an event is handled, and every branch clears it.
        this.flagB = true;
        switch (newState) {
            case 1:
                this.renderer.clearMenu();
                this.flagB = false;
            break;
            case 3:
                // The level is loaded and set up only while flagE is set, and flagE is then
                // cleared.
                if (this.flagE) {
                    GameEngine.loadMapData(this.levelFiles[GameEngine.levelIndex]);
                    setupLevel(0);
                    this.flagE = false;
                }
                this.flagB = false;
            break;
            
            case 4:
                this.flagB = false;
            break;
            
            case 7:
                GameEngine.cameraX = 0;
                GameEngine.cameraY = 0;
                this.flagB = false;
            break;
            
            case 11:
                // The view snaps to the player instead of scrolling, and both attack paths are
                // cleared.
                centerOn(player.posX, player.posY);
                player.setDirection(player.dir);
                this.elapsedTime = 0;
                player.pathB = null;
                player.pathA = null;
                this.flagB = false;
            break;
            
            case 15:
                if (this.nextState != 25 && this.state != 25 && this.state != 17 && this.nextState != 17) {
                    GameCanvas.sound.play(1, GameConstants.stageMusic[GameEngine.levelIndex], -1);
                }
                this.renderer.reset();
                if (this.nextState == 23) {
                    if (this.checkpointX != -1) {
                        if (CardCatalog.definitions[this.checkpointX].getType() == 10) {
                            this.checkpointX = -1;
                        }
                        this.nextState = 5;
                    }
                    else {
                        // The player is removed and reinserted so activeSprites stays sorted by
                        // depth.
                        this.activeSprites.removeElement(player);
                        if (this.activeSprites.isEmpty()) {
                            this.activeSprites.addElement(player);
                        }
                        else {
                            insertSorted(player);
                        }
                    }
                }
                this.flagB = false;
            break;
            
            case 17:
                this.renderer.resetLines();
                this.flagB = false;
            break;
            
            case 20:
                // The first sprite is moved back into depth order only if the followed enemy is
                // still alive.
                if (this.nextState == 23 && enemies[this.actorIndex].alive) {
                    Assets temp = (Assets) this.activeSprites.firstElement();
                    this.activeSprites.removeElementAt(0);
                    this.insertSorted(temp);
                }
                this.flagB = false;
            break;
            
            case 25:
                this.flagB = false;
            break;
            
            case 27:
                this.renderer.clearMenu();
                this.flagB = false;
            break;
            
            case 28:
                player.frozen = false;
                for (int i = 0; i < GameEngine.enemies.length; i++) {
                    GameEngine.enemies[i].deathPending = false;
                }
                this.dashTimer = 140;
                this.phase = 0;
                this.delayTimer = 30;
                this.flagB = false;
            break;
            default:
                this.flagB = false;
            break;
        }
        // Every state change ends by sending input 0 to the player and clearing the key state.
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
        // Requires a non-empty list, because firstElement() throws on an empty Vector.
        final int depth = spr.depth;
        Sprite tempSpr = (Sprite) this.activeSprites.firstElement();
        this.activeSprites.trimToSize();
        if (depth < tempSpr.depth) {
            this.activeSprites.insertElementAt(spr, 0);
            spr.tag = 1;
        }
        else {
            int i = 0;
            while (i < this.activeSprites.size()) {
                tempSpr = (Sprite) this.activeSprites.elementAt(i);
                // The strict < places a new sprite after existing ones of equal depth. Tags hold
                // 1-based positions, and elements passed over are renumbered.
                if (depth < tempSpr.depth) {
                    this.activeSprites.insertElementAt(spr, i);
                    spr.tag = i + 1;
                    break;
                }
                tempSpr.tag = i + 1;
                i++;
            }
            // A sprite deeper than all others is appended at the end.
            if (i == this.activeSprites.size()) {
                this.activeSprites.addElement(spr);
                spr.tag = i + 1;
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
        // Rightward overflow first pays back any leftward overflow stored in animFrame. Only the
        // part that crosses zero moves scrollX.
        if (dx > 0) {
            if (GameEngine.animFrame < -GameEngine.cameraX) {
                if ((GameEngine.animFrame += dx) > 0) {
                    GameEngine.scrollX += GameEngine.animFrame;
                    GameEngine.animFrame = 0;
                }
            }
            else {
                // This is the right limit for scrollX. For example, mapWidth 30, width 240 and
                // cameraX 0 give 360. Moving from 350 by 20 leaves scrollX at 360 and animFrame at
                // 10.
                final int maxRight = GameEngine.mapWidth * 20 - GameEngine.screenWidth + GameEngine.cameraX;
                // The compound assignment narrows the sum back to short.
                final int leftX = (GameEngine.scrollX += dx) - maxRight;
                if (leftX > 0) {
                    GameEngine.animFrame += leftX;
                    GameEngine.scrollX -= leftX;
                }
            }
        }
        else if (dx < 0) {
            if (GameEngine.animFrame > GameEngine.cameraX) {
                if ((GameEngine.animFrame += dx) < 0) {
                    GameEngine.scrollX += GameEngine.animFrame;
                    GameEngine.animFrame = 0;
                }
            }
            else if ((GameEngine.scrollX += dx) < -GameEngine.cameraX) {
                GameEngine.animFrame += GameEngine.scrollX;
                GameEngine.scrollX = (short) -GameEngine.cameraX;
            }
        }
        // Vertical movement follows the same overflow rules with animPhase, cameraY and mapHeight.
        if (dy > 0) {
            if (GameEngine.animPhase < -GameEngine.cameraY) {
                if ((GameEngine.animPhase += dy) > 0) {
                    GameEngine.scrollY += GameEngine.animPhase;
                    GameEngine.animPhase = 0;
                }
            }
            else {
                final int maxDown = GameEngine.mapHeight * 20 - GameEngine.screenHeight + GameEngine.cameraY;
                final int bottomY = (GameEngine.scrollY += dy) - maxDown;
                if (bottomY > 0) {
                    GameEngine.animPhase += bottomY;
                    GameEngine.scrollY -= bottomY;
                }
            }
        }
        else if (dy < 0) {
            if (GameEngine.animPhase > GameEngine.cameraY) {
                if ((GameEngine.animPhase += dy) < 0) {
                    GameEngine.scrollY += GameEngine.animPhase;
                    GameEngine.animPhase = 0;
                }
            }
            else if ((GameEngine.scrollY += dy) < -GameEngine.cameraY) {
                GameEngine.animPhase += GameEngine.scrollY;
                GameEngine.scrollY = (short) -GameEngine.cameraY;
            }
        }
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
        // Clears the stored overflow so the move starts from the true scroll position.
        GameEngine.animFrame = 0;
        GameEngine.animPhase = 0;
        // Places x at screenWidth/2 - 20 from the left edge of the view, which is 100 px on a 240
        // px screen. y is placed at the vertical middle.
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
     * @param wDir
     *            Direction of the desired shift
     */
    private void centerOnDirection(final int x, final int y, final int wDir) {
        GameEngine.animFrame = 0;
        GameEngine.animPhase = 0;
        // 1 and 4 shift y by -60 and +60, while 8 and 2 shift x by +40 and -40. Any other value
        // changes nothing except resetting the overflow.
        switch (wDir) {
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
     * @param wDir
     *            Direction of the desired shift
     * @param speed
     *            Pixels covered by each scroll step
     */
    private void centerOnDirectionSpeed(final int x, final int y, final int wDir, final int speed) {
        GameEngine.animFrame = 0;
        GameEngine.animPhase = 0;
        switch (wDir) {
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
        // Uses the same convention as centerOn(), where the center sits 20 px left of the screen
        // middle. This keeps the first waypoint continuous with the current view.
        final int curCenterX = GameEngine.scrollX + (GameEngine.screenWidth >> 1) - 20;
        final int curCenterY = GameEngine.scrollY + (GameEngine.screenHeight >> 1);
        // Runs only when the view lies left of the allowed margin, for example just after cameraX
        // shrank. The && short-circuits, so tx is shifted by (scrollX - cameraX) only in that
        // case. tx is then raised to cameraX + screenWidth/2 - 20 if it is below that value.
        if (GameEngine.scrollX < -GameEngine.cameraX && (tx += -GameEngine.cameraX + GameEngine.scrollX) < GameEngine.cameraX + (GameEngine.screenWidth >> 1) - 20) {
            tx = GameEngine.cameraX + (GameEngine.screenWidth >> 1) - 20;
        }
        if (GameEngine.scrollY < -GameEngine.cameraY && (ty += -GameEngine.cameraY + GameEngine.scrollY) < GameEngine.cameraY + (GameEngine.screenHeight >> 1)) {
            ty = GameEngine.cameraY + (GameEngine.screenHeight >> 1);
        }
        // This is the mirror case for the right edge. tx is reduced by how far the view's right
        // side passes mapWidth*20 + cameraX, then capped at mapWidth*20 + cameraX - screenWidth/2
        // - 20.
        if (GameEngine.scrollX + GameEngine.screenWidth > GameEngine.mapWidth * 20 + GameEngine.cameraX && (tx -= GameEngine.scrollX + GameEngine.screenWidth - GameEngine.mapWidth * 20 - GameEngine.cameraX) + GameEngine.screenWidth - (GameEngine.screenWidth >> 1) > GameEngine.mapWidth * 20 + GameEngine.cameraX - 20) {
            tx = GameEngine.mapWidth * 20 + GameEngine.cameraX - (GameEngine.screenWidth >> 1) - 20;
        }
        if (GameEngine.scrollY + GameEngine.screenHeight > GameEngine.mapHeight * 20 + GameEngine.cameraY && (ty -= GameEngine.scrollY + GameEngine.screenHeight - GameEngine.mapHeight * 20 - GameEngine.cameraY) + GameEngine.screenHeight - (GameEngine.screenHeight >> 1) > GameEngine.mapHeight * 20 + GameEngine.cameraY) {
            ty = GameEngine.mapHeight * 20 + GameEngine.cameraY - (GameEngine.screenHeight >> 1);
        }
        final int incX = tx - curCenterX;
        final int incY = ty - curCenterY;
        final int absIncX = Math.abs(incX);
        final int absIncY = Math.abs(incY);
        // A zero-length move only refreshes the view. Any scroll movement already running is left
        // untouched.
        if (absIncX == 0 && absIncY == 0) {
            updateView();
            return;
        }
        // A repeat request for the last target is ignored while the previous path exists. Setting
        // fleeing forces a rebuild, and fleeing is cleared once the new path is built.
        if (!this.fleeing && tx == this.score && ty == this.level) {
            return;
        }
        final int stepX = sign(incX);
        final int stepY = sign(incY);
        // Each error term starts at half the major delta so the minor axis steps at the rounded
        // midpoint.
        int e = absIncY >> 1;
        int checkX = absIncX >> 1;
        int currX = curCenterX;
        int currY = curCenterY;
        // Bresenham line from the current center to the target, one waypoint per step
        if (absIncX >= absIncY) {
            // Sizes the waypoint list at one slot per velocity pixels of the major axis plus one
            // for the target. For example, a distance of 45 at velocity 20 gives 3 slots.
            this.tileFlags = new short[absIncX / velocity + 1][2];
            for (int i = 0; i < absIncX; i++) {
                if ((checkX += absIncY) >= absIncX) {
                    checkX -= absIncX;
                    currY += stepY;
                }
                currX += stepX;
                // Writes a point every velocity/2 steps into slot i/velocity, so a later write
                // overwrites an earlier one in the same slot. At velocity 20 a slot keeps the
                // point from step 10 of its group, and velocity 1 keeps every step. The last slot
                // is then set to the exact target.
                if (i % (velocity > 1 ? velocity >> 1 : 1) == 0) {
                    this.tileFlags[i / velocity][0] = (short) currX;
                    this.tileFlags[i / velocity][1] = (short) currY;
                }
            }
        }
        else {
            this.tileFlags = new short[absIncY / velocity + 1][2];
            for (int i = 0; i < absIncY; i++) {
                if ((e += absIncX) >= absIncY) {
                    e -= absIncY;
                    currX += stepX;
                }
                currY += stepY;
                if (i % (velocity > 1 ? velocity >> 1 : 1) == 0) {
                    this.tileFlags[i / velocity][0] = (short) currX;
                    this.tileFlags[i / velocity][1] = (short) currY;
                }
            }
        }
        if (this.tileFlags != null) {
            this.frameIndex = 0;
            // Forces the final waypoint onto the target, because the sampled Bresenham points need
            // not land exactly on it.
            this.tileFlags[this.tileFlags.length - 1][0] = (short) tx;
            this.tileFlags[this.tileFlags.length - 1][1] = (short) ty;
            this.score = tx;
            this.level = ty;
            this.fleeing = false;
            GameEngine.animating = true;
        }
    }

    /**
     * Consumes one waypoint per call. After the last one it clears the path and the animating
     * flag.
     */
    private void stepScroll() {
        if (GameEngine.animating) {
            this.centerOn(this.tileFlags[this.frameIndex][0], this.tileFlags[this.frameIndex][1]);
            if (++this.frameIndex >= this.tileFlags.length) {
                this.frameIndex = 0;
                GameEngine.animating = false;
                this.tileFlags = null;
                this.gameOver = false;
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
        // remainder. For example, scrollX 47 gives firstCol 1, blinkTimer -7 and lastCol 15,
        // capped at mapWidth - 1.
        if (GameEngine.scrollX < 20) {
            this.firstCol = 0;
            this.lastCol = this.firstCol + (GameEngine.screenWidth + GameEngine.scrollX) / 20 + 1;
            this.baseX = -GameEngine.scrollX;
            GameEngine.blinkTimer = 0;
        }
        else {
            this.firstCol = GameEngine.scrollX / 20 - 1;
            this.lastCol = this.firstCol + GameEngine.screenWidth / 20 + 2;
            if (this.lastCol >= GameEngine.mapWidth) {
                this.lastCol = GameEngine.mapWidth - 1;
            }
            this.baseX = -20;
            GameEngine.blinkTimer = -(GameEngine.scrollX % 20);
        }
        if (GameEngine.scrollY < 20) {
            this.firstRow = 0;
            this.gravity = this.firstRow + (GameEngine.screenHeight + GameEngine.scrollY) / 20 + 1;
            this.baseY = -GameEngine.scrollY;
            GameEngine.blinkPhase = 0;
        }
        else {
            this.firstRow = GameEngine.scrollY / 20 - 1;
            this.gravity = this.firstRow + GameEngine.screenHeight / 20 + 2;
            if (this.gravity >= GameEngine.mapHeight) {
                this.gravity = GameEngine.mapHeight - 1;
            }
            this.baseY = -20;
            GameEngine.blinkPhase = -(GameEngine.scrollY % 20);
        }

        // Screen positions must be current before the culling tests below use them.
        GameEngine.player.updateBounds();
        for (int i = 0; i < GameEngine.enemies.length; i++) {
            GameEngine.enemies[i].updateScreenPos();
        }
        // The buffer is created once. Its size comes from MAP_PIXEL_WIDTH and MAP_PIXEL_HEIGHT,
        // which are fixed when the class loads: 14 by 18 tiles, or 280 by 360 px.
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
        // Only the tile columns newly exposed since minX are drawn. For example, minX 3 to tileX 5
        // draws columns 17 and 18, and moving left draws from tileX up to at most 14 columns. The
        // loops use !=, so start must not exceed end.
        if (tileX != this.minX) {
            if (tileX < this.minX) {
                startX = tileX;
                if ((endX = this.minX) > tileX + GameEngine.halfTilesWide) {
                    endX = tileX + GameEngine.halfTilesWide;
                }
            }
            else {
                startX = this.minX + GameEngine.halfTilesWide;
                endX = tileX + GameEngine.halfTilesWide;
                if (tileX < 0) {
                    startX += tileX;
                }
            }
            for (int x = startX; x != endX; x++) {
                for (int y = tileY, rowEnd = tileY + GameEngine.halfTilesHigh; y != rowEnd; y++) {
                    GameEngine.drawCell(x, y);
                }
            }
            this.minX = (short) tileX;
        }
        // The row pass runs after minX is updated and spans the new tileX, so the corner exposed
        // by a diagonal move is drawn too.
        if (tileY != this.minY) {
            if (tileY < this.minY) {
                startY = tileY;
                if ((endY = this.minY) > tileY + GameEngine.halfTilesHigh) {
                    endY = tileY + GameEngine.halfTilesHigh;
                }
            }
            else {
                startY = this.minY + GameEngine.halfTilesHigh;
                endY = tileY + GameEngine.halfTilesHigh;
                if (tileY < 0) {
                    startY += tileY;
                }
            }
            for (int y = startY; y != endY; y++) {
                for (int x = tileX, colEnd = tileX + GameEngine.halfTilesWide; x != colEnd; x++) {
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
        // moveCount and bottomEdge give the buffer space left of the wrap point, where the view
        // has to be split in two.
        this.moveCount = GameEngine.MAP_PIXEL_WIDTH - this.leftEdge;
        if (tileY < 0) {
            this.offsetY = GameEngine.MAP_PIXEL_HEIGHT + GameEngine.scrollY;
        }
        else {
            this.offsetY = GameEngine.scrollY % GameEngine.MAP_PIXEL_HEIGHT;
        }
        this.bottomEdge = GameEngine.MAP_PIXEL_HEIGHT - this.offsetY;

        // Culling bounds
        this.clipTop = this.firstRow * 20 - 1;
        this.animFrame2 = this.gravity * 20 + 1;
        this.animTimer2 = this.firstCol * 20 - 1;
        this.clipRight = this.lastCol * 20 + 1;

        // Rebuild the sprites to draw
        this.actors.removeAllElements();
        // Overlay blocks are also inserted with depth 10000.
        this.accumulatedDamage = 10000;
        // Map objects and overlay blocks near the player are collected only when the player is
        // inside the bounds.
        if (GameEngine.player.posX >= this.animTimer2 && GameEngine.player.posX <= this.clipRight && GameEngine.player.posY >= this.clipTop && GameEngine.player.posY <= this.animFrame2) {
            this.insertActor(GameEngine.player);
            final int tpy = GameEngine.player.posY / 20;
            final int tpx = GameEngine.player.posX / 20;
            // The window is 4 by 4 cells: rows tpy-2 to tpy+1 and columns tpx-1 to tpx+2. Row 0
            // and column 0 are excluded by the > 0 tests.
            for (int py = tpy - 2; py < tpy + 2; py++) {
                for (int px = tpx - 1; px < tpx + 3; px++) {
                    if (py > 0 && py < GameEngine.mapHeight && px > 0 && px < GameEngine.mapWidth) {
                        if (GameEngine.collisionMap[py][px] != -1) {
                            // An object's depth is its row below the cell plus the low four bits
                            // of cellFlags, times 20. For example, row 5 with flag 2 gives 160.
                            this.insertActor(new Sprite(px * 20, py * 20, (py + (GameEngine.cellFlags[py][px] & 0xF) + 1) * 20, GameEngine.collisionMap[py][px]));
                        }
                        // Overlay blocks are left out of the neighbourhood while alarmed in state
                        // 13, or in state 22 with counterA 13. The distGrid pass below draws them
                        // then.
                        if ((this.state != 13 && (this.state != 22 || this.counterA != 13)) || !GameEngine.alarmed) {
                            if (GameEngine.blockMap[py][px] != -1) {
                                this.insertActor(new Sprite(px * 20, py * 20, 10000, GameEngine.blockMap[py][px]));
                            }
                        }
                    }
                }
            }
            // Each distGrid entry covers 2 by 2 tiles. The row is the doubled index plus
            // player.offX and the column is the doubled index plus player.offY. Only entries above
            // -2 that fall inside the buffer window are used.
            if ((this.state == 13 || this.nextState == 13 || (this.state == 22 && this.counterA == 13)) && GameEngine.alarmed && GameEngine.player.distGrid != null) {
                for (int py = 0; py < GameEngine.player.distGrid.length; py++) {
                    for (int px = 0; px < GameEngine.player.distGrid[py].length; px++) {
                        if (GameEngine.player.distGrid[py][px][0] > -2) {
                            final int fy = (py << 1) + GameEngine.player.offX;
                            final int fx = (px << 1) + GameEngine.player.offY;
                            if (fy >= this.minY && fy < this.minY + GameEngine.halfTilesHigh && fx >= this.minX && fx < this.minX + GameEngine.halfTilesWide) {
                                // The upper bounds of mapHeight - 1 and mapWidth - 1 keep the +1
                                // neighbours inside the map arrays.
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
            // Each enemy's bounds are widened by its own healthBar extents, so partly visible
            // units still get drawn.
            if (GameEngine.enemies[i].posX >= this.animTimer2 - GameEngine.enemies[i].healthBarWidth && GameEngine.enemies[i].posX <= this.clipRight + GameEngine.enemies[i].healthBarHeight && GameEngine.enemies[i].posY >= this.clipTop - GameEngine.enemies[i].healthBarMaxWidth && GameEngine.enemies[i].posY <= this.animFrame2 + GameEngine.enemies[i].healthBarMaxHeight) {
                this.insertActor(GameEngine.enemies[i]);
                this.spawnNear(GameEngine.enemies[i]);
            }
        }
        // Index 0 of effects is never drawn here, and null slots are skipped.
        for (int i = 1; i < GameEngine.effects.length; i++) {
            if (GameEngine.effects[i] != null) {
                if (GameEngine.effects[i].posX >= this.animTimer2 - GameEngine.effects[i].duration && GameEngine.effects[i].posX <= this.clipRight && GameEngine.effects[i].posY >= this.clipTop - GameEngine.effects[i].value && GameEngine.effects[i].posY <= this.animFrame2) {
                    // Effects with frame 91 are drawn only while exitZones[0][0] is 0 or 1.
                    if (GameEngine.effects[i].frame == 91) {
                        if (GameEngine.exitZones[0][0] == 0 || GameEngine.exitZones[0][0] == 1) {
                            this.insertActor(GameEngine.effects[i]);
                            this.spawnNear(GameEngine.effects[i]);
                        }
                    }
                    else {
                        this.insertActor(GameEngine.effects[i]);
                        this.spawnNear(GameEngine.effects[i]);
                    }
                }
            }
        }
    }
    
}
