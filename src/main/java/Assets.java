/**
 * One creature on the tile map, built from a kind number. It holds its stats, its cell position
 * and collision marks, its patrol or chase path, its attacks on GameEngine.player and its drawing.
 * Throughout, GameEngine.player.tileRow is compared with rows and tileCol with columns. Pixel
 * positions are cell index × 20, and stepDirection moves 2 cells, which is 40 px. Direction codes
 * are 1 up (row falls), 2 left, 4 down and 8 right; the sums 3, 6, 9 and 12 are the diagonals in
 * playAttackAnim.
 */
public final class Assets extends Sprite implements ResourceList {

    /**
     * Sheets shared by every instance. The constructor assigns one of them to sprites according to
     * kind, and kill builds the death effect on explosionSheet. For kinds other than 6 and 7, the
     * constructor ends up calling updateScreenPos, which reads sprites. So the matching sheet has
     * to be set before such an entity is constructed.
     */
    public static SpriteSheet guardSheet;
    public static SpriteSheet guardFlameSheet;
    public static SpriteSheet rishikiSheet;
    public static SpriteSheet sukiyakiSheet;
    public static SpriteSheet metalGearSheet;
    public static SpriteSheet cameraSheet;
    public static SpriteSheet vinceSheet;
    public static SpriteSheet gunCypherSheet;
    public static SpriteSheet ocelotSheet;
    public static SpriteSheet liquidSheet;
    public static SpriteSheet venusSheet;
    public static SpriteSheet explosionSheet;
    /**
     * The sheet this instance draws from. Kinds 6 and 7 leave it null, which is why draw, update
     * and updateScreenPos skip their sprite code for those two kinds.
     */
    public SpriteSheet sprites;
    /**
     * Death effect animator. kill creates it the first time for frames 104 and 105 and reuses it
     * after that. draw shows and advances it only while the entity is dead and blinkTimer is still
     * above 0, so the effect runs for the 18 draws that kill grants.
     */
    private Animator effectSprite;
    /**
     * Plays this instance's animations from sprites. playAnim, setFacing and playIdleAnim pick
     * sequences through frameTable, and takeTurn advances it on every call while isActing is set.
     */
    public Animator animator;
    /**
     * Maps a sequence index to an animation number in sprites; it is null for kinds 6 and 7. An
     * entry of -1 means the kind has no such animation, and playAnim then does nothing for it.
     */
    private int[] frameTable;
    /**
     * Per-kind sequence tables. As the methods below use them, indices 0–3 are melee toward codes
     * 1, 2, 4 and 8, and 8–9 and 18–21 serve playIdleAnim and stepDirection. Indices 10–13 are
     * walking, 14–17 are the standing poses of setFacing, 22–25 are diagonal melee and 26–33 are
     * ranged. The 26-entry tables end before 26, so playAnim's length check skips ranged
     * animations for those kinds.
     */
    private static final int[] kind1Frames = {4, 7, 5, 6, -1, -1, -1, -1, 26, 27, 0, 3, 1, 2, 18, 21, 19, 20, 32, 16, 33, 17, 28, 30, 29, 31};
    private static final int[] kind8Frames = {12, 14, 13, 15, -1, -1, -1, -1, 22, 23, 8, 11, 9, 10, 0, 3, 1, 2, 24, 20, 25, 21, 18, 19, 16, 17};
    private static final int[] kind3Frames = {2, 0, 3, 1, -1, -1, -1, -1, -1, -1, 10, 8, 11, 9, 10, 8, 11, 9, 14, 12, 15, 13, 4, 5, 6, 7};
    private static final int[] kind2Frames = {2, 0, 3, 7, -1, -1, -1, -1, -1, -1, 10, 8, 11, 15, 10, 8, 11, 15, 18, 16, 19, 23, 1, 5, 4, 6};
    private static final int[] kind5Frames = {-1, 4, 3, 5, -1, -1, -1, -1, -1, -1, -1, 1, -1, 2, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private static final int[] kind9Frames = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * The tables for kinds 4, 11, 12 and 13 run to 34 entries, so only these kinds actually show
     * the ranged sequences 26–33.
     */
    private static final int[] kind4Frames = {10, 11, 9, 8, -1, -1, -1, -1, 27, 25, 7, 6, 5, 4, 2, 3, 0, 1, 26, 27, 24, 25, 14, 12, 15, 13, 18, 19, 17, 16, 22, 20, 23, 21};
    private static final int[] kind10Frames = {-1, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, 12, 14, 13, 15};
    private static final int[] kind11Frames = {5, 35, 6, 4, -1, -1, -1, -1, 28, 27, 2, 3, 1, 0, 19, 20, 22, 21, 29, 28, 30, 27, 9, 14, 8, 10, 12, 18, 13, 11, 16, 14, 15, 17};
    private static final int[] kind12Frames = {4, 5, 7, 6, -1, -1, -1, -1, 20, 21, 2, 1, 3, 0, 13, 12, 14, 15, 22, 20, 23, 21, 8, 10, 9, 11, 28, 29, 31, 30, 32, 34, 33, 11};
    private static final int[] kind13Frames = {37, 36, 38, 39, -1, -1, -1, -1, 53, 52, 6, 1, 7, 0, 9, 8, 10, 11, 53, 53, 52, 52, 40, 42, 41, 43, 45, 44, 46, 47, 48, 51, 49, 50};
    /**
     * Seven offset pairs per facing, listed in the order 1, 2, 4, 8 that computeReachable uses to
     * pick a set. In the facing 1 set the first value is negative, and in the facing 4 set it is
     * positive. In the facing 2 set the second value is negative, and in the facing 8 set it is
     * positive. So each pair reads as a row and column offset fanning out up to 4 cells ahead.
     */
    private final int[][][] directionOffsets = {{{-2, -2}, {-2, -1}, {-3, -1}, {-4, 0}, {-3, 1}, {-2, 1}, {-2, 2}}, {{2, -2}, {1, -2}, {1, -3}, {0, -4}, {-1, -3}, {-1, -2}, {-2, -2}}, {{2, -2}, {2, -1}, {3, -1}, {4, 0}, {3, 1}, {2, 1}, {2, 2}}, {{2, 2}, {1, 2}, {1, 3}, {0, 4}, {-1, 3}, {-1, 2}, {-2, 2}}};
    /**
     * Flat row, column pairs filled by computeReachable and scanned by spotPlayer and
     * spotPlayerUnlessHidden, which stop at the first -1 row entry. Most kinds get 24 slots, which
     * is 12 pairs. Kind 5 gets mapHeight × mapWidth slots so its whole-map scan fits.
     */
    public int[] reachableTiles = null;
    private int speedLimit = 40;
    private int defaultSpeed = 40;
    /**
     * Set when a walk, push or kind 5 shift animation starts. While it and isActing are both true,
     * applyMovementStep slides the pixel position. takeTurn clears it once the animation stops
     * playing.
     */
    private boolean pathDirty = false;
    /**
     * True only during a push started by stepDirection. It reverses the slide in
     * applyMovementStep, because stepDirection faces the entity opposite to its motion. It also
     * makes applyMovementStep's reset branch show the idle pose.
     */
    public boolean isMoving = false;
    /**
     * Turns left in the current aiState. takeDamage sets it to 2, 3 or 5 depending on the status,
     * and tickAiState counts it down once per turn.
     */
    private int stateTurnsLeft = 0;
    /**
     * Pixel position in 8.8 fixed point, i.e. the tile index × 20 shifted left by 8. Tile column 3
     * gives 60 px, stored as 15360. applyMovementStep adds fractional slices here and copies the
     * whole-pixel part, fixedX >> 8, into posX.
     */
    private int fixedX;
    private int fixedY;
    /**
     * Equals the 3 action points tickAiState grants. So in takeTurn, actionPoints ==
     * maxActionPoints means no step has been taken yet this turn, and attacks are tried only then.
     */
    public int maxActionPoints = 3;
    /**
     * Moves left this turn. tickAiState sets 3 and each path step in takeTurn spends 1. Any
     * attack, wait, replan or failed plan sets it to 0, which ends the turn's actions.
     */
    public int actionPoints = 0;
    /**
     * Current direction code, which is 1, 2, 4 or 8 on most paths. computeReachable picks its look
     * set from it and applyMovementStep slides along it. For frame 109 setFacing stores the code
     * unfiltered, so kind 5 can hold other values.
     */
    public int facing = 0;
    /**
     * Raised by tickAiState at the start of a turn. takeTurn clears it once the turn's closing
     * work (final facing and added delay) has run. So a true value with 0 actionPoints means that
     * closing work is still owed.
     */
    public boolean actionPending = false;
    /**
     * Where the animator is drawn. updateScreenPos copies it from screenX and screenY, and for
     * kind 10 draw adds bobOffset to the vertical value.
     */
    private int spriteX;
    private int spriteY;
    /**
     * Top left of the sprite box on screen after scrolling, worked out in updateScreenPos. draw
     * and update clip to a box that starts here.
     */
    private int screenX;
    private int screenY;
    /**
     * Size of the last change applied by takeDamage: positive for damage and negative for healing.
     */
    public int lastHitAmount = -1;
    public int hitTimer = 40;
    private int idleCounter = 0;
    private int moveCounter = 0;
    /**
     * Width of the beam glow in rings. takeTurn raises it at the start of a beam and lowers it at
     * the end, and draw paints one pair of tinted lines per ring.
     */
    private int glowLevel = 0;
    private int stripFrame = 0;
    /**
     * Kind 10 hover in draw. bobOffset moves by bobDirection on each frame, and the direction
     * flips once the offset reaches ±4, so the sprite floats between 4 px up and 4 px down.
     */
    private int bobDirection = 1;
    private int bobOffset = 0;
    public boolean standsGround = true;
    /**
     * True while an animation or beam runs. Until it clears, takeTurn only advances that animation
     * or beam and picks no new action.
     */
    public boolean isActing = false;
    /**
     * Cell position. Kinds other than 5, 6, 7 and 9 keep one 16 mark at this cell in
     * GameEngine.enemyData, and kind 5 marks a whole block. Every move must remove the old mark
     * before adding the new one so the counts stay right.
     */
    public int tileRow;
    public int tileCol;
    /**
     * Nonzero only for kind 5, which sets 240 on each side and 320 above and below.
     */
    public int drawMarginLeft = 0;
    public int drawMarginRight = 0;
    public int drawMarginTop = 0;
    public int drawMarginBottom = 0;
    public int enemyIndex = -1;
    /**
     * Waypoints, one int[] per stop: [0] row, [1] column, [2] the facing code to take there, and
     * [3] a wait. A wait of -1 stops for good, 0 moves straight on, and n stands for n turns.
     * There must be at least one stop, because the constructor reads entry 0.
     */
    private int[][] patrolRoute;
    /**
     * Index of the waypoint being walked to. It wraps back to 0 after the last entry.
     */
    private int routeIndex = 0;
    /**
     * Turns already waited at the current waypoint, compared against that waypoint's wait value.
     */
    private int routeStep = 0;
    /**
     * Index of the next cell in pathTiles. planPathTo starts it at the last entry and each step
     * counts it down, so -1 means the path is used up.
     */
    public int pathIndex = 0;
    /**
     * Route from GameEngine.findPath as row, column pairs, walked from the end toward index 0.
     * Null means there is no route, so takeTurn plans one or moves the patrol on.
     */
    private int[][] pathTiles;
    public int kind = 0;
    public int hitPoints = 0;
    public int maxHitPoints = 0;
    /**
     * Set to moveSpeed at the start of each normal turn and to 0 when a turn is cut short. Kinds
     * 11 and 12 read a value of 1 to hold back some of their choices.
     */
    public int phase = 0;
    public int moveSpeed = 2;
    /**
     * Size of the deck built in the constructor, which fills all 12 slots.
     */
    private int deckCapacity = 12;
    /**
     * Status state, where -1 is normal and takeDamage sets 0 to 4. States 1 and 2 drain hit points
     * each turn, and 3 and 4 skip turns. States 0 and 4 also block queueAttack and the idle pose
     * in kill, and 4 makes setFacing show reversed side frames.
     */
    public int aiState = -1;
    /**
     * Distance from GameEngine.manhattanDistance within which attacks may start. It stays 0 for
     * kinds that set no range.
     */
    private int attackRange = 0;
    /**
     * Bounds for GameEngine.randomBetween when a turn ends by waiting. thinkTimeMin is also the
     * delay added for each skipped turn in tickAiState, and thinkTimeMax is the delay after a kind
     * 5 shift.
     */
    private int thinkTimeMin = 0;
    private int thinkTimeMax = 0;
    /**
     * Delay costs. An attack normally adds a random amount between moveCost and attackCost. Kind 5
     * adds attackCost for a beam and moveCost for its other choices.
     */
    private int moveCost = 0;
    private int attackCost = 0;
    /**
     * Damage of a melee hit on the player. Kind 5's close attack uses bonusDamage instead.
     */
    private int meleeDamage = 0;
    /**
     * Heals that kind 11 may still use; each use spends one.
     */
    private int healCharges = 1;
    /**
     * Draws left of the hurt blink; engageHero and kill set it to 18.
     */
    public int blinkTimer = 0;
    public boolean alive = true;
    /**
     * hasTarget means locked on the player, and chasing means heading for a last known cell
     * without a lock. With both false, takeTurn patrols.
     */
    public boolean hasTarget = false;
    public boolean chasing = false;
    public boolean movedThisTurn = false;
    /**
     * While set, every attack test in takeTurn is skipped until the turn's closing step resets it.
     * It is set when a kind 11 roll declines to attack, or when a monster blocked by this one asks
     * it to keep moving.
     */
    public boolean skipAttack = false;
    /**
     * While set, kinds 4, 11, 12 and 13 keep their detour goal instead of retargeting the player,
     * and the spot check while walking is skipped. It is cleared at the turn's closing step or
     * when the next cell would be the player's.
     */
    private boolean flankMode = false;
    /**
     * When set, stepDirection does not push the entity and calls engageHero instead.
     */
    private boolean commandedOnly = false;
    /**
     * Read only by takeDamage: when true, canAttack refuses statuses 0 and 4, canRetreat refuses 1
     * and 2, and canSummon refuses 3.
     */
    public boolean canAttack = false;
    private boolean canSummon = true;
    public boolean canRetreat = false;
    /**
     * lastTargetRow and targetRow receive the player's tileRow, and the *Col fields receive its
     * tileCol. planPathTo(targetRow, targetCol) therefore passes them back in row, column order.
     */
    private int lastTargetCol = -1;
    private int lastTargetRow = -1;
    private int targetCol = -1;
    private int targetRow = -1;
    /**
     * One-shot sound guards. queueChase and queueAttack play sound 19 only the first time, until
     * resetChase clears these flags. kill sets attackWarned.
     */
    private boolean chaseWarned = false;
    private boolean attackWarned = false;
    public boolean wasHit = false;
    public boolean deathPending = false;
    public boolean attackedThisTurn = false;
    /**
     * Set before a ranged attack. playAttackAnim then picks sequences 26–33 and leaves
     * movedThisTurn alone.
     */
    public boolean rangedAttack = false;
    /**
     * Extra damage stat. In this class only kind 5's close attack applies it.
     */
    public int bonusDamage = 0;
    /**
     * Beam frames left, set to 40 when kind 5 fires. While it is positive, takeTurn only counts it
     * down and draw paints the beam.
     */
    private int beamTimer = 0;
    /**
     * Built in the constructor with deckCapacity slots.
     */
    public Deck deck;

    public Assets() {
    }

    /**
     * tileRow and tileCol place the entity, and mapRow only sets the draw layer at 20 px per row.
     * kind picks stats, sheet and table through the switch, and enemyIndex is stored as given.
     * Kinds 4, 5, 11, 12 and 13 read GameEngine.player's cell here, so the player must already
     * exist. GameEngine.enemyData must cover every cell that gets marked.
     */
    public Assets(int tileRow, int tileCol, int mapRow, int kind, int[][] patrolRoute, int enemyIndex) {
        this.tileCol = tileCol;
        this.tileRow = tileRow;
        // Pixels are 20 per cell: tile row 3, column 5 gives posX 100 and posY 60.
        this.posX = tileCol * 20;
        this.posY = tileRow * 20;
        this.layer = mapRow * 20;
        this.kind = kind;

        // Kinds 1, 2, 3, 8 and 10 get 200 hit points and melee stats. Kinds 4, 11, 12 and 13 get
        // 1000 and start aimed at the player, kind 5 gets 1500 and a block body, and kinds 6 and 7
        // get 300 and no sheet. Kind 9 gets 10, and any other kind takes kind 1's look with no
        // combat stats.
        switch (kind) {
            case 1:
                this.frame = 103;
                this.sprites = guardSheet;
                this.frameTable = kind1Frames;
                this.maxHitPoints = 200;
                this.hitPoints = this.maxHitPoints;
                this.attackRange = 8;
                this.thinkTimeMin = 4;
                this.thinkTimeMax = 5;
                this.moveCost = 6;
                this.attackCost = 8;
                this.meleeDamage = 60;
                break;
            case 2:
                this.frame = 104;
                this.sprites = sukiyakiSheet;
                this.frameTable = kind2Frames;
                this.maxHitPoints = 200;
                this.hitPoints = this.maxHitPoints;
                this.attackRange = 8;
                this.thinkTimeMin = 4;
                this.thinkTimeMax = 5;
                this.moveCost = 6;
                this.attackCost = 8;
                this.meleeDamage = 60;
                this.canAttack = true;
                this.canRetreat = true;
                this.canSummon = false;
                break;
            case 3:
                this.frame = 105;
                this.sprites = rishikiSheet;
                this.frameTable = kind3Frames;
                this.maxHitPoints = 200;
                this.hitPoints = this.maxHitPoints;
                this.attackRange = 8;
                this.thinkTimeMin = 4;
                this.thinkTimeMax = 5;
                this.moveCost = 6;
                this.attackCost = 8;
                this.meleeDamage = 60;
                this.canAttack = true;
                this.canRetreat = true;
                this.canSummon = false;
                break;
            case 4:
                this.frame = 106;
                this.sprites = vinceSheet;
                this.frameTable = kind4Frames;
                this.standsGround = false;
                this.maxHitPoints = 1000;
                this.hitPoints = this.maxHitPoints;
                // The starting target is the player's cell. Together with hasTarget this makes
                // takeTurn pursue from the very first turn.
                this.targetRow = GameEngine.player.tileRow;
                this.targetCol = GameEngine.player.tileCol;
                this.hasTarget = true;
                this.commandedOnly = true;
                this.canAttack = true;
                this.attackRange = 8;
                this.thinkTimeMin = 4;
                this.thinkTimeMax = 5;
                this.moveCost = 6;
                this.attackCost = 8;
                this.meleeDamage = 60;
                this.bonusDamage = 150;
                break;
            case 5:
                this.frame = 109;
                this.sprites = metalGearSheet;
                this.frameTable = kind5Frames;
                this.standsGround = false;
                this.commandedOnly = true;
                this.canAttack = true;
                this.canRetreat = true;
                this.maxHitPoints = 1500;
                this.hitPoints = this.maxHitPoints;
                this.targetRow = GameEngine.player.tileRow;
                this.targetCol = GameEngine.player.tileCol;
                this.attackRange = 10;
                this.thinkTimeMin = 5;
                this.thinkTimeMax = 5;
                this.moveCost = 7;
                this.attackCost = 15;
                this.meleeDamage = 150;
                this.bonusDamage = 80;

                // the large body occupies a block of tiles around its anchor
                for (int row = tileRow - 4; row < tileRow + 1; row += 2) {
                    // Rows tileRow-4, tileRow-2 and tileRow times columns tileCol-4 to tileCol+4
                    // in steps of 2 gives 3 × 5 = 15 marked cells. takeTurn lifts and re-marks
                    // this same block whenever kind 5 shifts sideways.
                    for (int col = tileCol - 4; col < tileCol + 5; col += 2) {
                        GameEngine.enemyData[row][col] += 16;
                    }
                }

                this.drawMarginLeft = 240;
                this.drawMarginRight = 240;
                this.drawMarginTop = 320;
                this.drawMarginBottom = 320;
                break;
            case 6:
            case 7:
                this.frame = 0;
                this.standsGround = false;
                this.maxHitPoints = 300;
                this.hitPoints = this.maxHitPoints;
                this.commandedOnly = true;
                this.canAttack = true;
                this.canRetreat = true;
                // Draw layer is set 5 rows, i.e. 100 px, lower than mapRow would give.
                this.layer = 20 * (mapRow + 5);
                break;
            case 8:
                this.frame = 107;
                this.sprites = guardFlameSheet;
                this.frameTable = kind8Frames;
                this.maxHitPoints = 200;
                this.hitPoints = this.maxHitPoints;
                this.attackRange = 2;
                this.thinkTimeMin = 4;
                this.thinkTimeMax = 5;
                this.moveCost = 6;
                this.attackCost = 8;
                this.meleeDamage = 60;
                break;
            case 9:
                this.frame = 18;
                this.sprites = cameraSheet;
                this.frameTable = kind9Frames;
                this.standsGround = false;
                // Raised 60 px. For frame 18, updateScreenPos then shifts it 20 px right with no
                // height adjustment from the sheet.
                this.posY -= 60;
                this.maxHitPoints = 10;
                this.hitPoints = this.maxHitPoints;
                this.commandedOnly = true;
                this.canAttack = true;
                this.canRetreat = false;
                this.canSummon = false;
                break;
            case 10:
                this.frame = 108;
                this.sprites = gunCypherSheet;
                this.frameTable = kind10Frames;
                this.maxHitPoints = 200;
                this.hitPoints = this.maxHitPoints;
                this.attackRange = 14;
                this.thinkTimeMin = 4;
                this.thinkTimeMax = 5;
                this.moveCost = 6;
                this.attackCost = 8;
                this.meleeDamage = 60;
                this.standsGround = false;
                this.commandedOnly = true;
                this.canAttack = true;
                break;
            case 11:
                this.frame = 110;
                this.sprites = ocelotSheet;
                this.frameTable = kind11Frames;
                this.standsGround = false;
                this.maxHitPoints = 1000;
                this.hitPoints = this.maxHitPoints;
                this.targetRow = GameEngine.player.tileRow;
                this.targetCol = GameEngine.player.tileCol;
                this.hasTarget = true;
                this.commandedOnly = true;
                this.canAttack = true;
                this.attackRange = 8;
                this.thinkTimeMin = 4;
                this.thinkTimeMax = 5;
                this.moveCost = 6;
                this.attackCost = 8;
                this.meleeDamage = 60;
                this.bonusDamage = 150;
                break;
            case 12:
                this.frame = 111;
                this.sprites = liquidSheet;
                this.frameTable = kind12Frames;
                this.standsGround = false;
                this.maxHitPoints = 1000;
                this.hitPoints = this.maxHitPoints;
                this.targetRow = GameEngine.player.tileRow;
                this.targetCol = GameEngine.player.tileCol;
                this.hasTarget = true;
                this.canAttack = true;
                this.attackRange = 8;
                this.thinkTimeMin = 4;
                this.thinkTimeMax = 5;
                this.moveCost = 6;
                this.attackCost = 8;
                this.meleeDamage = 60;
                this.bonusDamage = 150;
                break;
            case 13:
                this.frame = 112;
                this.sprites = venusSheet;
                this.frameTable = kind13Frames;
                this.standsGround = false;
                this.maxHitPoints = 1000;
                this.hitPoints = this.maxHitPoints;
                this.targetRow = GameEngine.player.tileRow;
                this.targetCol = GameEngine.player.tileCol;
                this.hasTarget = true;
                this.commandedOnly = true;
                this.canAttack = true;
                this.attackRange = 12;
                this.thinkTimeMin = 4;
                this.thinkTimeMax = 5;
                this.moveCost = 6;
                this.attackCost = 8;
                this.meleeDamage = 60;
                this.bonusDamage = 150;
                break;
            default:
                this.frame = 103;
                this.sprites = guardSheet;
                this.frameTable = kind1Frames;
                this.maxHitPoints = 200;
                this.hitPoints = this.maxHitPoints;
                break;
        }

        // The field starts out null, so a new Animator on the chosen sheet is made here. For kinds
        // 6 and 7 it is given a null sheet.
        if (this.animator == null) {
            this.animator = new Animator(this.sprites);
        }

        // patrolRoute is stored before setFacing reads the first stop's facing. setFacing in turn
        // needs the animator, which was just made.
        this.patrolRoute = patrolRoute;
        this.enemyIndex = enemyIndex;
        this.setFacing(patrolRoute[0][2]);
        this.delay = 0;
        this.routeIndex = 0;
        this.routeStep = 0;
        this.pathTiles = null;
        // Single-cell occupancy mark for kinds that walk on their own. Kind 5 already marked its
        // block above, and kinds 6, 7 and 9 take no cell.
        if (kind != 5 && kind != 6 && kind != 7 && kind != 9) {
            GameEngine.enemyData[tileRow][tileCol] += 16;
        }

        // Places the screen box now so the first draw lands correctly before any animation runs.
        this.updateScreenPos();
        if (kind == 5) {
            this.reachableTiles = new int[GameEngine.mapHeight * GameEngine.mapWidth];
        } else {
            this.reachableTiles = new int[24];
        }

        // Fills reachableTiles for the starting facing so that a spot check on the first turn has
        // data to scan.
        this.computeReachable();
        // Twelve entries alternating 14 and 0, matching deckCapacity, then 6 are drawn.
        this.deck = new Deck(this.deckCapacity, true);
        this.deck.addCard(14);
        this.deck.addCard(0);
        this.deck.addCard(14);
        this.deck.addCard(0);
        this.deck.addCard(14);
        this.deck.addCard(0);
        this.deck.addCard(14);
        this.deck.addCard(0);
        this.deck.addCard(14);
        this.deck.addCard(0);
        this.deck.addCard(14);
        this.deck.addCard(0);
        this.deck.drawCards(6);
    }

    /**
     * Draws one frame. For sprite kinds it clips to the current animation's box, using
     * getAnimWidth as the width and getAnimHeight as the height. Kinds 6 and 7 draw a
     * health bar while alive and an image strip after death. Each call also advances blinkTimer,
     * bobOffset, stripFrame and the death effect, so it must run exactly once per frame.
     */
    public final void draw(Painter gfx) {
        if (this.kind != 6 && this.kind != 7) {
            // The clip box is the current animation's size at screenX and screenY. So nothing
            // outside the sprite box is painted until the beam code widens the clip.
            gfx.setClip(this.screenX, this.screenY, this.sprites.getAnimWidth(this.animator.getAnimation()), this.sprites.getAnimHeight(this.animator.getAnimation()));
            // engageHero and kill set blinkTimer to 18, and it drops by one per draw. The sprite
            // shows only when blinkTimer % 4 is 1 or 2, giving two frames on and two off.
            if (this.blinkTimer > 0) {
                // blink while hurt
                if (this.blinkTimer % 4 != 0 && this.blinkTimer % 4 != 3) {
                    this.animator.setOffset(this.spriteX, this.spriteY);
                    this.animator.draw(gfx);
                }

                if (!this.alive && this.effectSprite != null) {
                    // Centres the effect on the sprite: ((2 × screenX) + sprite width − effect
                    // width) >> 1. With screenX 100, a 40 px sprite and a 60 px effect that is
                    // (200 + 40 − 60) >> 1 = 90, so the wider effect starts 10 px further left.
                    this.effectSprite.setOffset((this.screenX << 1) + this.sprites.getAnimWidth(this.animator.getAnimation()) - explosionSheet.getAnimWidth(this.effectSprite.getAnimation()) >> 1, (this.screenY << 1) + this.sprites.getAnimHeight(this.animator.getAnimation()) - explosionSheet.getAnimHeight(this.effectSprite.getAnimation()) >> 1);
                    this.effectSprite.draw(gfx);
                    this.effectSprite.advance();
                }

                --this.blinkTimer;
            } else if (this.alive) {
                // Starting from 0, the offset climbs 1, 2, 3, 4. Then 4 × 1 < 4 fails and the
                // direction flips, so it falls back to -4, where -4 × -1 < 4 fails again and it
                // turns once more.
                if (this.kind == 10) {
                    if (this.bobOffset * this.bobDirection < 4) {
                        this.bobOffset += this.bobDirection;
                    } else {
                        this.bobDirection = -this.bobDirection;
                    }

                    this.animator.setOffset(this.spriteX, this.spriteY + this.bobOffset);
                } else {
                    this.animator.setOffset(this.spriteX, this.spriteY);
                }

                this.animator.draw(gfx);
            }

            // The beam is drawn whether or not the sprite is blinking. The clip is widened to the
            // whole 240 × 320 area first so the line can reach the player's sprite.
            if (this.beamTimer > 0) {
                gfx.setClip(0, 0, 240, 320);
                gfx.drawLine(this.posX + 20 - GameEngine.scrollX, this.posY - GameEngine.scrollY, GameEngine.player.posX + 20 - GameEngine.scrollX, GameEngine.player.posY - GameEngine.scrollY);

                for (int ring = 0; ring < this.glowLevel; ++ring) {
                    // Each ring subtracts random amounts from white (16777215, all RGB channels
                    // full). Green loses between ring×15 and ring×20 and red between ring×20 and
                    // ring×25, so outer rings shift toward blue. Ring 0 stays pure white.
                    gfx.setColor(16777215 - (GameEngine.randomBetween(ring * 15, ring * 20) << 8) - (GameEngine.randomBetween(ring * 20, ring * 25) << 16));
                    gfx.drawLine(this.posX + 20 - GameEngine.scrollX - ring, this.posY - GameEngine.scrollY, GameEngine.player.posX + 20 - GameEngine.scrollX - ring, GameEngine.player.posY - GameEngine.scrollY);
                    gfx.drawLine(this.posX + 20 - GameEngine.scrollX + ring, this.posY - GameEngine.scrollY, GameEngine.player.posX + 20 - GameEngine.scrollX + ring, GameEngine.player.posY - GameEngine.scrollY);
                }
            }
        } else {
            int x;
            int y;
            // Kinds 6 and 7 have no sheet. Their marker sits 55 px above posY and is shifted 10 px
            // right for kind 6 and 30 px right for kind 7.
            if (this.kind == 6) {
                x = this.posX - GameEngine.scrollX + 10;
                y = this.posY - GameEngine.scrollY - 60 + 5;
            } else {
                x = this.posX - GameEngine.scrollX + 30;
                y = this.posY - GameEngine.scrollY - 60 + 5;
            }

            if (this.alive) {
                int barWidth;
                if (this.hitPoints != 0) {
                    // The bar is a whole percent scaled to 20 px. With 150 of 300 hit points: 150
                    // × 100 / 300 = 50, then × 100 = 5000, × 20 = 100000, / 10000 = 10 px. With
                    // 299 of 300 the truncated 99 percent gives 19 px.
                    barWidth = (this.hitPoints * 100 / this.maxHitPoints * 100) * 20 / 10000;
                } else {
                    barWidth = 0;
                }

                // Draws a black 20 × 6 box, then a white fill barWidth wide and 5 high, then a
                // black 19 × 5 outline over both.
                gfx.setClip(x, y, 20, 6);
                gfx.setColor(0);
                gfx.fillRect(x, y, 20, 6);
                gfx.setColor(16777215);
                gfx.fillRect(x, y, barWidth, 5);
                gfx.setColor(0);
                gfx.drawRect(x, y, 19, 5);
            } else {
                // After death the strip image is drawn only while enemies[0] is alive. It shows
                // one sixth of its height per frame, with stripFrame cycling 0–5.
                if (GameEngine.enemies[0].alive) {
                    // The strip is centred on x and raised by one band. With a 60 px high image
                    // each band is 10 px, and stripFrame 2 draws the image 20 px higher so its
                    // third band fills the clip.
                    x = x - GameCanvas.imageWidths[33] / 2;
                    y = y - GameCanvas.imageHeights[33] / 6;
                    ++this.stripFrame;
                    if (this.stripFrame > 5) {
                        this.stripFrame = 0;
                    }

                    gfx.setClip(x, y, GameCanvas.imageWidths[33], GameCanvas.imageHeights[33] / 6);
                    gfx.drawImage(GameCanvas.images[33], x, y - this.stripFrame * GameCanvas.imageHeights[33] / 6);
                }

            }
        }
    }

    /**
     * Fills a ground shape in the level's colour (GameConstants.colorValues at
     * GameEngine.levelIndex) under each live sprite, clipped to the sprite's current box. Kind 2
     * gets a 32 × 20 rectangle and kind 3 a 32 × 27 one. Other kinds get a 20 × 10 oval centred 20
     * px right of posX, and kind 5 also gets a 120 × 60 oval. Kinds 6, 7 and 10 paint nothing
     * here.
     */
    public final void update(Painter painter) {
        if (this.kind != 6 && this.kind != 7 && this.kind != 10) {
            painter.setClip(this.screenX, this.screenY, this.sprites.getAnimWidth(this.animator.getAnimation()), this.sprites.getAnimHeight(this.animator.getAnimation()));
            painter.setColor(GameConstants.colorValues[GameEngine.levelIndex]);
            if (this.alive) {
                if (this.kind == 5) {
                    painter.fillOval(this.posX - GameEngine.scrollX - 40, this.posY - GameEngine.scrollY - 40, 120, 60, 0, 360);
                }

                if (this.kind == 2) {
                    painter.fillRect(this.posX - GameEngine.scrollX + 5, this.posY - GameEngine.scrollY - 5, 32, 20);
                } else if (this.kind == 3) {
                    painter.fillRect(this.posX - GameEngine.scrollX + 5, this.posY - GameEngine.scrollY - 5 - 7, 32, 27);
                } else {
                    painter.fillOval(this.posX + 20 - 10 - GameEngine.scrollX, this.posY - GameEngine.scrollY - 2, 20, 10, 0, 360);
                }
            }

        }
    }

    /**
     * Start of a turn. Ordinary states get 3 action points, phase = moveSpeed and actionPending.
     * aiState 1 and 2 cost 30 or 50 hit points per turn for stateTurnsLeft turns, then revert to -1.
     * aiState 3 and 4 skip the turn and add thinkTimeMin to delay. Once stateTurnsLeft runs out, state
     * 3 always clears and state 4 clears only on a roll above 50. aiState 0 is not cleared here.
     */
    public final void tickAiState() {
        if (this.aiState != 4 && this.aiState != 3) {
            this.actionPoints = 3;
            this.phase = this.moveSpeed;
            // States 1 and 2 still act normally. With stateTurnsLeft 3 from takeDamage, state 1
            // costs 30 hit points on each of the next three turns, 90 in all, and reverts on the
            // fourth turn.
            if (this.aiState == 1 || this.aiState == 2) {
                if (this.stateTurnsLeft > 0) {
                    if (this.aiState == 1) {
                        this.takeDamage(30, 0, -1);
                    } else {
                        this.takeDamage(50, 0, -1);
                    }

                    --this.stateTurnsLeft;
                } else {
                    this.aiState = -1;
                }
            }

            this.actionPending = true;
            this.attackedThisTurn = false;
        } else {
            if (this.stateTurnsLeft <= 0) {
                // For state 4 with stateTurnsLeft 2, the first turn takes it to 1 and the second
                // to 0. From the third turn on, each turn rolls, clearing on a roll above 50 and
                // otherwise trying again the next turn.
                if (GameCanvas.randomInt(0, 100) > 50 || this.aiState == 3) {
                    this.aiState = -1;
                    this.actionPending = true;
                }
            } else {
                --this.stateTurnsLeft;
            }

            this.actionPoints = 0;
            // This is checked after the possible reset. A state just cleared to -1 skips it, so
            // actionPending stays true and no delay is added. A state that remains keeps the turn
            // idle and pushes delay by thinkTimeMin. Either way actionPoints is 0, so this turn
            // only runs takeTurn's closing step.
            if (this.aiState == 4 || this.aiState == 3) {
                this.actionPending = false;
                this.phase = 0;
                this.delay += this.thinkTimeMin;
            }
        }

        this.movedThisTurn = false;
        this.attackedThisTurn = false;
    }

    /**
     * One action of the current turn, called repeatedly. First it advances any running animation
     * or beam. Once idle, it picks a behaviour: kind 5's own logic, patrol while it has neither a
     * target nor a chase, otherwise pursuit and attacks. Each choice ends by spending action
     * points, clearing actionPending and adding a cost to delay.
     */
    public final void takeTurn() {
        // Any exception thrown during the action is caught and dropped, so the caller sees a
        // normal return and the action stops wherever it was when the exception was thrown.
        try {
            if (this.isActing) {
                if (this.beamTimer > 0) {
                    --this.beamTimer;
                    // beamTimer starts at 40. glowLevel rises while the timer is between 39 and
                    // 29 and falls from 10 down to 0: 11 steps each way, so it ends back at 0.
                    if (this.beamTimer > 28) {
                        ++this.glowLevel;
                    } else if (this.beamTimer <= 10) {
                        --this.glowLevel;
                    }

                    if (this.beamTimer <= 0) {
                        this.isActing = false;
                    }
                } else {
                    // Advances the running animation. On each call where a still-playing animation
                    // reports sub-frame 0, one movement slice is applied if a move is in progress
                    // and the screen box is refreshed. So the slide follows the animation's frames
                    // rather than the number of calls.
                    this.animator.advance();
                    if (this.animator.getSubFrame() == 0 && this.animator.isPlaying()) {
                        if (this.pathDirty) {
                            this.applyMovementStep();
                        }

                        this.updateScreenPos();
                    }

                    // The animation has ended. After a non-moving animation such as an attack,
                    // setFacing restores the standing pose for the current facing. After a move,
                    // the end position and frame are left as they are.
                    if (!this.animator.isPlaying()) {
                        this.isActing = false;
                        if (!this.pathDirty) {
                            this.setFacing(this.facing);
                        }

                        this.pathDirty = false;
                        if (this.isMoving) {
                            this.isMoving = false;
                        }
                    }

                    this.updateScreenPos();
                }
            }

            if (!this.isActing) {
                // Kind 5 never patrols or chases. It fires, waits or shifts 6 cells sideways, then
                // returns before the shared logic below.
                if (this.kind == 5) {
                    int row;
                    int roll;
                    int shiftDir;
                    if (this.actionPoints > 0) {
                        roll = GameEngine.randomBetween(0, 100);
                        shiftDir = 0;

                        // It attacks only while the player is on row 21 or above and
                        // canMoveDirection with code 4 succeeds toward the player from its anchor
                        // or from 2 columns either side.
                        if (GameEngine.player.tileRow <= 21 && (GameEngine.canMoveDirection(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 4) || GameEngine.canMoveDirection(this.tileRow, this.tileCol - 2, GameEngine.player.tileRow, GameEngine.player.tileCol, 4) || GameEngine.canMoveDirection(this.tileRow, this.tileCol + 2, GameEngine.player.tileRow, GameEngine.player.tileCol, 4))) {
                            // With enemies[1] and [2] both dead, a roll under 50 beams for 150, 50
                            // to 74 waits, and higher falls through to the shift. While either
                            // lives, under 20 beams, 20 to 49 marks a ranged attack, 50 to 79 is a
                            // close hit for bonusDamage, and higher shifts.
                            if (!GameEngine.enemies[1].alive && !GameEngine.enemies[2].alive) {
                                if (roll < 50) {
                                    // With isActing set, beamTimer 40 hands the next 40 calls to
                                    // the beam countdown at the top of this method.
                                    this.beamTimer = 40;
                                    this.movedThisTurn = true;
                                    this.isActing = true;
                                    this.attackedThisTurn = true;
                                    this.actionPending = false;
                                    this.actionPoints = 0;
                                    this.delay += this.attackCost;
                                    GameEngine.player.takeDamage(150, 0);
                                    return;
                                }

                                if (roll < 75) {
                                    this.actionPending = false;
                                    this.actionPoints = 0;
                                    this.delay += this.moveCost;
                                    return;
                                }
                            } else {
                                if (roll < 20) {
                                    this.beamTimer = 40;
                                    this.movedThisTurn = true;
                                    this.isActing = true;
                                    this.attackedThisTurn = true;
                                    this.actionPending = false;
                                    this.actionPoints = 0;
                                    this.delay += this.attackCost;
                                    GameEngine.player.takeDamage(150, 0);
                                    return;
                                }

                                if (roll < 50) {
                                    this.rangedAttack = true;
                                    this.attackedThisTurn = true;
                                    this.actionPending = false;
                                    this.actionPoints = 0;
                                    this.delay += this.moveCost;
                                    return;
                                }

                                if (roll < 80) {
                                    this.playAttackAnim(GameEngine.getDirectionMask(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 0));
                                    this.attackedThisTurn = true;
                                    this.actionPending = false;
                                    this.actionPoints = 0;
                                    this.delay += this.moveCost;
                                    GameEngine.player.takeDamage(this.bonusDamage, 0);
                                    return;
                                }
                            }
                        }

                        // Chooses the shift direction: columns above 11 go left, columns below 11
                        // go right, and at column 11 it moves toward the player's side. For
                        // example, tileCol 13 gives shiftDir 2 and ends at 7, and tileCol 11 with
                        // the player at column 15 goes right to 17.
                        if (this.tileCol >= 11) {
                            if (this.tileCol > 11) {
                                shiftDir = 2;
                            } else if (this.tileCol == 11) {
                                if (GameEngine.player.tileCol < this.tileCol) {
                                    shiftDir = 2;
                                } else {
                                    shiftDir = 8;
                                }
                            }
                        } else {
                            shiftDir = 8;
                        }

                        // The whole 15-cell block is lifted before tileCol changes, so the block
                        // at the new position can be marked cleanly afterwards.
                        for (row = this.tileRow - 4; row < this.tileRow + 1; row += 2) {
                            for (int col = this.tileCol - 4; col < this.tileCol + 5; col += 2) {
                                GameEngine.enemyData[row][col] -= 16;
                            }
                        }

                        // fixedX and fixedY are taken from the old anchor before the shift, so the
                        // slide starts where the body was last drawn.
                        this.fixedX = this.tileCol * 20 << 8;
                        this.fixedY = this.tileRow * 20 << 8;
                        // enemies[1] and [2] move 6 columns with the body. During the slide,
                        // applyMovementStep keeps their posX 80 px to either side of it.
                        if (shiftDir == 2) {
                            this.playAnim(11, 17);
                            this.facing = 2;
                            this.tileCol -= 6;
                            GameEngine.enemies[1].tileCol -= 6;
                            GameEngine.enemies[2].tileCol -= 6;
                        } else if (shiftDir == 8) {
                            this.playAnim(13, 17);
                            this.facing = 8;
                            this.tileCol += 6;
                            GameEngine.enemies[1].tileCol += 6;
                            GameEngine.enemies[2].tileCol += 6;
                        }

                        for (row = this.tileRow - 4; row < this.tileRow + 1; row += 2) {
                            for (int col = this.tileCol - 4; col < this.tileCol + 5; col += 2) {
                                // Landing on the player's cell sets the player's hp straight to 0
                                // instead of going through takeDamage.
                                if (row == GameEngine.player.tileRow && col == GameEngine.player.tileCol) {
                                    GameEngine.player.hp = 0;
                                }

                                GameEngine.enemyData[row][col] += 16;
                            }
                        }

                        // pathDirty lets this applyMovementStep and later animation frames slide
                        // the body. The turn ends with thinkTimeMax added to delay.
                        this.actionPoints = 0;
                        this.pathDirty = true;
                        this.applyMovementStep();
                        this.delay += this.thinkTimeMax;
                        return;
                    }

                    // With no action points left, it faces code 4, refreshes its look list and
                    // settles the turn.
                    if (this.actionPending) {
                        this.setFacing(4);
                        this.computeReachable();
                        this.actionPending = false;
                    }

                    return;
                }

                // Patrol mode: no lock and no chase. The current stop's wait value decides which
                // of the cases below runs.
                if (!this.hasTarget && !this.chasing) {
                    // A wait of -1 means it stays at this stop for good, turns to the stop's
                    // facing, and ends every turn there.
                    if (this.tileRow == this.patrolRoute[this.routeIndex][0] && this.tileCol == this.patrolRoute[this.routeIndex][1] && this.patrolRoute[this.routeIndex][3] == -1) {
                        this.setFacing(this.patrolRoute[this.routeIndex][2]);
                        this.computeReachable();
                        this.actionPoints = 0;
                        this.actionPending = false;
                        this.delay += GameEngine.randomBetween(this.thinkTimeMin, this.thinkTimeMax);
                        return;
                    }

                    // Closing step after the action points went to walking while actionPending
                    // stayed true. At the stop it turns to the stop's facing if needed and looks
                    // around, elsewhere it keeps its pose, and then it adds thinking delay.
                    if (this.actionPoints == 0 && this.actionPending) {
                        if (this.tileRow == this.patrolRoute[this.routeIndex][0] && this.tileCol == this.patrolRoute[this.routeIndex][1]) {
                            if (this.facing != this.patrolRoute[this.routeIndex][2]) {
                                this.setFacing(this.patrolRoute[this.routeIndex][2]);
                                this.computeReachable();
                                this.spotPlayerUnlessHidden();
                            }
                        } else {
                            this.setFacing(this.facing);
                        }

                        this.delay += GameEngine.randomBetween(this.thinkTimeMin, this.thinkTimeMax);
                        this.actionPending = false;
                    }

                    if (this.tileRow == this.patrolRoute[this.routeIndex][0] && this.tileCol == this.patrolRoute[this.routeIndex][1]) {
                        // A wait of 0 means it looks once, then heads straight for the next stop,
                        // and this same call takes the first step below.
                        if (this.patrolRoute[this.routeIndex][3] == 0) {
                            this.setFacing(this.patrolRoute[this.routeIndex][2]);
                            this.computeReachable();
                            this.spotPlayerUnlessHidden();
                            this.routeStep = 0;
                            ++this.routeIndex;
                            if (this.routeIndex >= this.patrolRoute.length) {
                                this.routeIndex = 0;
                            }

                            this.planPathTo(this.patrolRoute[this.routeIndex][0], this.patrolRoute[this.routeIndex][1]);
                        } else if (this.routeStep < this.patrolRoute[this.routeIndex][3]) {
                            this.setFacing(this.patrolRoute[this.routeIndex][2]);
                            this.computeReachable();
                            this.spotPlayerUnlessHidden();
                            if (this.pathTiles != null) {
                                this.pathTiles = null;
                            }

                            ++this.routeStep;
                            this.actionPoints = 0;
                            this.phase = 0;
                        } else if (this.pathTiles == null) {
                            this.routeStep = 0;
                            ++this.routeIndex;
                            if (this.routeIndex >= this.patrolRoute.length) {
                                this.routeIndex = 0;
                            }

                            this.planPathTo(this.patrolRoute[this.routeIndex][0], this.patrolRoute[this.routeIndex][1]);
                        }
                    } else if (this.pathTiles == null) {
                        this.routeStep = 0;
                        ++this.routeIndex;
                        if (this.routeIndex >= this.patrolRoute.length) {
                            this.routeIndex = 0;
                        }

                        this.planPathTo(this.patrolRoute[this.routeIndex][0], this.patrolRoute[this.routeIndex][1]);
                    }

                    if (this.pathTiles != null) {
                        if (this.actionPoints > 0) {
                            // 16 in the collision map marks an occupied tile
                            if ((GameEngine.enemyData[this.pathTiles[this.pathIndex][0]][this.pathTiles[this.pathIndex][1]] & 16) != 0) {
                                // The next cell is taken, so it gives up this turn's steps and
                                // replans from here. actionPending is still true, so the next call
                                // runs the closing step.
                                this.actionPoints = 0;
                                this.planPathTo(this.patrolRoute[this.routeIndex][0], this.patrolRoute[this.routeIndex][1]);
                                return;
                            }

                            // It turns toward the next cell before looking, so the look list
                            // covers the way ahead.
                            this.facing = GameEngine.directionBetween(this.tileRow, this.tileCol, this.pathTiles[this.pathIndex][0], this.pathTiles[this.pathIndex][1]);
                            this.computeReachable();
                            // Walking onto the player's cell while the player has something in
                            // slot 11 clears that slot. spotPlayerUnlessHidden can then find the
                            // player.
                            if (this.pathTiles[this.pathIndex][0] == GameEngine.player.tileRow && this.pathTiles[this.pathIndex][1] == GameEngine.player.tileCol && GameEngine.player.findSlot(11) != -1) {
                                GameEngine.player.clearSlot(GameEngine.player.findSlot(11));
                            }

                            // Seeing the player ends the turn in place. The check has already
                            // called queueAttack, so from the next turn takeTurn runs the pursuit
                            // branch.
                            if (this.spotPlayerUnlessHidden()) {
                                this.setFacing(this.facing);
                                this.actionPending = false;
                                this.actionPoints = 0;
                                this.delay += GameEngine.randomBetween(this.thinkTimeMin, this.thinkTimeMax);
                                return;
                            }

                            // The order matters: release the old cell, capture the pixel start
                            // from it, move, then claim the new cell. This keeps one 16 mark per
                            // occupant in enemyData.
                            GameEngine.enemyData[this.tileRow][this.tileCol] -= 16;
                            this.fixedX = this.tileCol * 20 << 8;
                            this.fixedY = this.tileRow * 20 << 8;
                            this.tileRow = this.pathTiles[this.pathIndex][0];
                            this.tileCol = this.pathTiles[this.pathIndex][1];
                            GameEngine.enemyData[this.tileRow][this.tileCol] += 16;
                            // playWalkAnim sets pathDirty and isActing, so the applyMovementStep
                            // right after it applies the first slice from the old cell's
                            // fixed-point position.
                            this.playWalkAnim();
                            this.applyMovementStep();
                            --this.pathIndex;
                            --this.actionPoints;
                            this.computeReachable();
                            this.spotPlayerUnlessHidden();
                            this.updateScreenPos();
                            return;
                        }
                    } else {
                        this.actionPoints = 0;
                        this.actionPending = false;
                        this.delay += GameEngine.randomBetween(this.thinkTimeMin, this.thinkTimeMax);
                    }

                    return;
                }

                // Kinds 4, 11, 12 and 13 follow the player's current cell on every action unless
                // flanking. Other kinds keep the cell that queueAttack or queueChase last gave
                // them.
                if ((this.kind == 4 || this.kind == 5 || this.kind == 11 || this.kind == 12 || this.kind == 13) && !this.flankMode) {
                    this.targetRow = GameEngine.player.tileRow;
                    this.targetCol = GameEngine.player.tileCol;
                }

                // && binds tighter than ||. A change in targetCol therefore always replans, while
                // a change in targetRow replans only when not flanking.
                if (this.lastTargetCol != this.targetCol || (this.lastTargetRow != this.targetRow) && !this.flankMode) {
                    this.planPathTo(this.targetRow, this.targetCol);
                    this.lastTargetCol = this.targetCol;
                    this.lastTargetRow = this.targetRow;
                }

                // A locked-on entity alerts others within 8 cells on every action; kind 10 does
                // not.
                if (this.hasTarget && this.kind != 10) {
                    GameEngine.notifyMonsters(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 8, false);
                }

                // Kind 10 never walks. A dummy one-cell path with pathIndex -1 lets it reach the
                // attack test and then the path-end handling, which ends its turn.
                if (this.kind == 10) {
                    if (this.pathTiles == null) {
                        this.pathTiles = new int[1][2];
                    }

                    this.pathIndex = -1;
                }

                if (this.pathTiles != null) {
                    // Attacks are tried only on the first action of a turn, and only while locked
                    // on.
                    if (this.actionPoints == this.maxActionPoints && this.hasTarget) {
                        int roll;
                        if (this.kind == 4) {
                            roll = GameEngine.randomBetween(0, 100);
                            // Kind 4 within 2 cells: a roll under 50 is melee for meleeDamage,
                            // 50–90 flanks, and above 90 plays a ranged animation. Farther away
                            // but within attackRange: under 50 is ranged, otherwise melee.
                            if (!this.skipAttack && GameEngine.manhattanDistance(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol) <= 2 && GameEngine.canMoveDirection(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, this.facing)) {
                                if (roll < 50) {
                                    this.playAttackAnim(GameEngine.getDirectionMask(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 0));
                                    GameEngine.player.takeDamage(this.meleeDamage, 0);
                                    this.attackedThisTurn = true;
                                    this.actionPoints = 0;
                                    this.delay += GameEngine.randomBetween(this.moveCost, this.attackCost);
                                    GameCanvas.sound.play(0, 16, 0);
                                    this.actionPending = false;
                                } else if (roll >= 50 && roll <= 90) {
                                    this.flankMode = true;
                                    // Flanking tries a goal 4 cells up, then down, right and left.
                                    // It takes the first that GameEngine.isPathClear allows,
                                    // skipping a side whose cell 2 away holds the player.
                                    // actionPoints stay untouched, so this call goes on to walk
                                    // the detour's first step below. If no side qualifies,
                                    // flankMode is set and the old path remains.
                                    if (GameEngine.isPathClear(this.tileRow, this.tileCol, this.tileRow - 4, this.tileCol) && GameEngine.player.tileRow != this.tileRow - 2) {
                                        this.planDetourTo(this.tileRow - 4, this.tileCol);
                                    } else if (GameEngine.isPathClear(this.tileRow, this.tileCol, this.tileRow + 4, this.tileCol) && GameEngine.player.tileRow != this.tileRow + 2) {
                                        this.planDetourTo(this.tileRow + 4, this.tileCol);
                                    } else if (GameEngine.isPathClear(this.tileRow, this.tileCol, this.tileRow, this.tileCol + 4) && GameEngine.player.tileCol != this.tileCol + 2) {
                                        this.planDetourTo(this.tileRow, this.tileCol + 4);
                                    } else if (GameEngine.isPathClear(this.tileRow, this.tileCol, this.tileRow, this.tileCol - 4) && GameEngine.player.tileCol != this.tileCol - 2) {
                                        this.planDetourTo(this.tileRow, this.tileCol - 4);
                                    }
                                } else {
                                    this.rangedAttack = true;
                                    this.attackedThisTurn = true;
                                    this.actionPoints = 0;
                                    this.delay += GameEngine.randomBetween(this.moveCost, this.attackCost);
                                    this.playAttackAnim(GameEngine.getDirectionMask(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 0));
                                    GameCanvas.sound.play(0, 17, 0);
                                    this.actionPending = false;
                                }
                            } else if (!this.skipAttack && GameEngine.manhattanDistance(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol) <= this.attackRange && GameEngine.canMoveDirection(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, this.facing)) {
                                if (roll < 50) {
                                    this.rangedAttack = true;
                                    this.attackedThisTurn = true;
                                    this.actionPoints = 0;
                                    this.playAttackAnim(GameEngine.getDirectionMask(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 0));
                                    GameCanvas.sound.play(0, 17, 0);
                                    this.delay += GameEngine.randomBetween(this.moveCost, this.attackCost);
                                } else {
                                    this.playAttackAnim(GameEngine.getDirectionMask(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 0));
                                    GameEngine.player.takeDamage(this.meleeDamage, 0);
                                    this.attackedThisTurn = true;
                                    this.actionPoints = 0;
                                    this.actionPending = false;
                                    GameCanvas.sound.play(0, 16, 0);
                                    this.delay += GameEngine.randomBetween(this.moveCost, this.attackCost);
                                }
                            }
                        } else {
                            if (this.kind == 11) {
                                // A heal is used once, when hit points fall below a quarter of
                                // maxHitPoints (below 250 of 1000). Passing damageType -1 to
                                // takeDamage adds 400, so 200 hit points become 600.
                                if (this.healCharges > 0 && this.hitPoints < this.maxHitPoints / 4) {
                                    this.takeDamage(400, -1, -1);
                                    this.actionPoints = 0;
                                    this.actionPending = false;
                                    this.delay += GameEngine.randomBetween(this.moveCost, this.attackCost);
                                    --this.healCharges;
                                    return;
                                }

                                roll = GameEngine.randomBetween(0, 100);
                                if (!this.skipAttack && GameEngine.manhattanDistance(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol) <= 2 && GameEngine.canMoveDirection(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, this.facing)) {
                                    // Within 2 cells, a roll of 75 or more flanks up to 90 and
                                    // fires a ranged attack above 90, unless phase is 1. Every
                                    // other case is a melee hit.
                                    if (roll >= 75 && this.phase != 1) {
                                        if (roll >= 75 && roll <= 90) {
                                            this.flankMode = true;
                                            if (GameEngine.isPathClear(this.tileRow, this.tileCol, this.tileRow - 4, this.tileCol) && GameEngine.player.tileRow != this.tileRow - 2) {
                                                this.planDetourTo(this.tileRow - 4, this.tileCol);
                                            } else if (GameEngine.isPathClear(this.tileRow, this.tileCol, this.tileRow + 4, this.tileCol) && GameEngine.player.tileRow != this.tileRow + 2) {
                                                this.planDetourTo(this.tileRow + 4, this.tileCol);
                                            } else if (GameEngine.isPathClear(this.tileRow, this.tileCol, this.tileRow, this.tileCol + 4) && GameEngine.player.tileCol != this.tileCol + 2) {
                                                this.planDetourTo(this.tileRow, this.tileCol + 4);
                                            } else if (GameEngine.isPathClear(this.tileRow, this.tileCol, this.tileRow, this.tileCol - 4) && GameEngine.player.tileCol != this.tileCol - 2) {
                                                this.planDetourTo(this.tileRow, this.tileCol - 4);
                                            }
                                        } else {
                                            this.rangedAttack = true;
                                            this.attackedThisTurn = true;
                                            this.actionPoints = 0;
                                            this.delay += GameEngine.randomBetween(this.moveCost, this.attackCost);
                                            this.playAttackAnim(GameEngine.getDirectionMask(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 0));
                                            GameCanvas.sound.play(0, 16, 0);
                                            this.actionPending = false;
                                        }
                                    } else {
                                        this.playAttackAnim(GameEngine.getDirectionMask(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 0));
                                        GameEngine.player.takeDamage(this.meleeDamage, 0);
                                        this.attackedThisTurn = true;
                                        this.actionPoints = 0;
                                        this.actionPending = false;
                                        GameCanvas.sound.play(0, 16, 0);
                                        this.delay += GameEngine.randomBetween(this.moveCost, this.attackCost);
                                    }
                                } else if (!this.skipAttack && GameEngine.manhattanDistance(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol) <= this.attackRange && GameEngine.canMoveDirection(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, this.facing)) {
                                    // Farther away but within range: under 25 is ranged, 25–74
                                    // melee, and otherwise it skips attacking.
                                    if (roll < 25) {
                                        this.rangedAttack = true;
                                        this.attackedThisTurn = true;
                                        this.actionPoints = 0;
                                        this.actionPending = false;
                                        this.playAttackAnim(GameEngine.getDirectionMask(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 0));
                                        GameCanvas.sound.play(0, 17, 0);
                                        this.delay += GameEngine.randomBetween(this.moveCost, this.attackCost);
                                    } else if (roll < 75) {
                                        this.playAttackAnim(GameEngine.getDirectionMask(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 0));
                                        GameEngine.player.takeDamage(this.meleeDamage, 0);
                                        this.attackedThisTurn = true;
                                        this.actionPoints = 0;
                                        this.actionPending = false;
                                        GameCanvas.sound.play(0, 16, 0);
                                        this.delay += GameEngine.randomBetween(this.moveCost, this.attackCost);
                                    } else {
                                        // skipAttack stays set until the turn's closing step
                                        // resets it, so later actions this turn do not retry an
                                        // attack.
                                        this.skipAttack = true;
                                    }
                                }
                            } else if (this.kind == 12) {
                                roll = GameEngine.randomBetween(0, 100);
                                if (!this.skipAttack && GameEngine.manhattanDistance(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol) <= 2 && GameEngine.canMoveDirection(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, this.facing)) {
                                    // Kind 12 within 2 cells flanks on a roll of 25 or more unless
                                    // phase is 1, and otherwise attacks in melee. Farther away but
                                    // within range: under 50 is ranged, otherwise melee. With
                                    // phase 1 it instead takes a cost back from delay, never below
                                    // 0.
                                    if (roll >= 25 && this.phase != 1) {
                                        this.flankMode = true;
                                        if (GameEngine.isPathClear(this.tileRow, this.tileCol, this.tileRow - 4, this.tileCol) && GameEngine.player.tileRow != this.tileRow - 2) {
                                            this.planDetourTo(this.tileRow - 4, this.tileCol);
                                        } else if (GameEngine.isPathClear(this.tileRow, this.tileCol, this.tileRow + 4, this.tileCol) && GameEngine.player.tileRow != this.tileRow + 2) {
                                            this.planDetourTo(this.tileRow + 4, this.tileCol);
                                        } else if (GameEngine.isPathClear(this.tileRow, this.tileCol, this.tileRow, this.tileCol + 4) && GameEngine.player.tileCol != this.tileCol + 2) {
                                            this.planDetourTo(this.tileRow, this.tileCol + 4);
                                        } else if (GameEngine.isPathClear(this.tileRow, this.tileCol, this.tileRow, this.tileCol - 4) && GameEngine.player.tileCol != this.tileCol - 2) {
                                            this.planDetourTo(this.tileRow, this.tileCol - 4);
                                        }
                                    } else {
                                        this.playAttackAnim(GameEngine.getDirectionMask(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 0));
                                        GameEngine.player.takeDamage(this.meleeDamage, 0);
                                        this.attackedThisTurn = true;
                                        this.actionPoints = 0;
                                        this.actionPending = false;
                                        GameCanvas.sound.play(0, 16, 0);
                                        this.delay += GameEngine.randomBetween(this.moveCost, this.attackCost);
                                    }
                                } else if (!this.skipAttack && GameEngine.manhattanDistance(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol) <= this.attackRange && GameEngine.canMoveDirection(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, this.facing)) {
                                    if (roll < 50) {
                                        this.rangedAttack = true;
                                        this.attackedThisTurn = true;
                                        this.actionPoints = 0;
                                        this.actionPending = false;
                                        this.playAttackAnim(GameEngine.getDirectionMask(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 0));
                                        GameCanvas.sound.play(0, 17, 0);
                                        this.delay += GameEngine.randomBetween(this.moveCost, this.attackCost);
                                    } else if (this.phase != 1) {
                                        this.playAttackAnim(GameEngine.getDirectionMask(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 0));
                                        GameEngine.player.takeDamage(this.meleeDamage, 0);
                                        this.attackedThisTurn = true;
                                        this.actionPoints = 0;
                                        this.actionPending = false;
                                        GameCanvas.sound.play(0, 16, 0);
                                        this.delay += GameEngine.randomBetween(this.moveCost, this.attackCost);
                                    } else {
                                        System.out.println("reduce cost");
                                        this.actionPoints = 0;
                                        this.actionPending = false;
                                        this.delay -= GameEngine.randomBetween(this.moveCost, this.attackCost);
                                        if (this.delay < 0) {
                                            this.delay = 0;
                                        }

                                        return;
                                    }
                                }
                            } else if (this.kind == 13) {
                                roll = GameEngine.randomBetween(0, 100);
                                // Kind 13 flanks from up to 4 cells away, aiming 8 cells past the
                                // player above, right, below and then left. approachDir is the
                                // direction toward the player, so the side it matches lies
                                // straight beyond the player and is skipped. If no side is clear,
                                // it fires a ranged attack instead.
                                if (!this.skipAttack && GameEngine.manhattanDistance(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol) <= 4 && GameEngine.canMoveDirection(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, this.facing)) {
                                    this.flankMode = true;
                                    int approachDir = GameEngine.directionBetween(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol);
                                    if (GameEngine.isPathClear(GameEngine.player.tileRow, GameEngine.player.tileCol, GameEngine.player.tileRow - 8, GameEngine.player.tileCol) && approachDir != 1) {
                                        this.planDetourTo(GameEngine.player.tileRow - 8, GameEngine.player.tileCol);
                                    } else if (GameEngine.isPathClear(GameEngine.player.tileRow, GameEngine.player.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol + 8) && approachDir != 8) {
                                        this.planDetourTo(GameEngine.player.tileRow, GameEngine.player.tileCol + 8);
                                    } else if (GameEngine.isPathClear(GameEngine.player.tileRow, GameEngine.player.tileCol, GameEngine.player.tileRow + 8, GameEngine.player.tileCol) && approachDir != 4) {
                                        this.planDetourTo(GameEngine.player.tileRow + 8, GameEngine.player.tileCol);
                                    } else if (GameEngine.isPathClear(GameEngine.player.tileRow, GameEngine.player.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol - 8) && approachDir != 2) {
                                        this.planDetourTo(GameEngine.player.tileRow, GameEngine.player.tileCol - 8);
                                    } else {
                                        this.flankMode = false;
                                        this.rangedAttack = true;
                                        this.attackedThisTurn = true;
                                        this.actionPoints = 0;
                                        this.actionPending = false;
                                        this.playAttackAnim(GameEngine.getDirectionMask(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 0));
                                        GameCanvas.sound.play(0, 17, 0);
                                        this.delay += GameEngine.randomBetween(this.moveCost, this.attackCost);
                                    }
                                } else if (!this.skipAttack && GameEngine.manhattanDistance(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol) <= this.attackRange && GameEngine.canMoveDirection(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, this.facing)) {
                                    if (roll < 50) {
                                        this.rangedAttack = true;
                                        this.attackedThisTurn = true;
                                        this.actionPoints = 0;
                                        this.actionPending = false;
                                        this.playAttackAnim(GameEngine.getDirectionMask(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 0));
                                        GameCanvas.sound.play(0, 17, 0);
                                        this.delay += GameEngine.randomBetween(this.moveCost, this.attackCost);
                                    } else {
                                        this.playAttackAnim(GameEngine.getDirectionMask(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 0));
                                        GameEngine.player.takeDamage(this.meleeDamage, 0);
                                        this.attackedThisTurn = true;
                                        this.actionPoints = 0;
                                        this.actionPending = false;
                                        GameCanvas.sound.play(0, 16, 0);
                                        this.delay += GameEngine.randomBetween(this.moveCost, this.attackCost);
                                    }
                                }
                            } else if (!this.skipAttack && GameEngine.manhattanDistance(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol) <= this.attackRange && GameEngine.canMoveDirection(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, this.facing)) {
                                // Other kinds attack only in melee: raise the alarm, alert others
                                // within 10 cells, and hit for meleeDamage.
                                GameEngine.setAlarm(true);
                                GameEngine.notifyMonsters(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 10, true);
                                this.playAttackAnim(GameEngine.getDirectionMask(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 0));
                                GameEngine.player.takeDamage(this.meleeDamage, 0);
                                this.attackedThisTurn = true;
                                this.actionPoints = 0;
                                this.actionPending = false;
                                GameCanvas.sound.play(0, 16, 0);
                                this.delay += GameEngine.randomBetween(this.moveCost, this.attackCost);
                            }
                        }
                    }

                    // The path is used up, or this is kind 10's dummy path.
                    if (this.pathIndex == -1) {
                        if (this.kind == 10) {
                            this.actionPoints = 0;
                            this.actionPending = false;
                            this.delay += GameEngine.randomBetween(this.thinkTimeMin, this.thinkTimeMax);
                        } else if (this.kind != 4 && this.kind != 13 && this.kind != 11 && this.kind != 12) {
                            if (!this.spotPlayerUnlessHidden()) {
                                if (this.chasing) {
                                    this.resetChase();
                                    this.actionPoints = 0;
                                    this.phase = 0;
                                    this.delay += GameEngine.randomBetween(this.thinkTimeMin, this.thinkTimeMax);
                                } else if (GameEngine.manhattanDistance(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol) > this.attackRange) {
                                    this.hasTarget = false;
                                    this.chasing = true;
                                    this.actionPoints = 0;
                                    this.phase = 0;
                                    this.delay += GameEngine.randomBetween(this.thinkTimeMin, this.thinkTimeMax);
                                } else {
                                    this.actionPoints = 0;
                                }
                            } else {
                                this.actionPoints = 0;
                            }
                        } else {
                            // Kinds 4, 11, 12 and 13 never give up. Clearing lastTargetRow and
                            // lastTargetCol forces a replan to the player's current cell on the
                            // next action.
                            this.lastTargetCol = -1;
                            this.lastTargetRow = -1;
                            this.targetRow = GameEngine.player.tileRow;
                            this.targetCol = GameEngine.player.tileCol;
                            this.actionPoints = 0;
                        }
                    }

                    // Steps along the path one cell per call while action points remain.
                    if (this.actionPoints > 0) {
                        this.facing = GameEngine.directionBetween(this.tileRow, this.tileCol, this.pathTiles[this.pathIndex][0], this.pathTiles[this.pathIndex][1]);
                        this.computeReachable();
                        // Spotting the player in range while walking raises the alarm, alerts
                        // others within 12 cells, locks on and ends the turn. lastTargetRow holds
                        // a row, so it is passed first, as the row.
                        if (!this.flankMode && !this.skipAttack && GameEngine.manhattanDistance(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol) <= this.attackRange && GameEngine.canMoveDirection(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, GameEngine.directionBetween(this.tileRow, this.tileCol, this.lastTargetRow, this.lastTargetCol))) {
                            GameEngine.setAlarm(true);
                            GameEngine.notifyMonsters(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, 12, true);
                            this.hasTarget = true;
                            this.setFacing(GameEngine.directionBetween(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol));
                            this.computeReachable();
                            this.actionPoints = 0;
                            return;
                        }

                        // The next cell is taken. The first live enemy found on it is asked to
                        // skip attacking, but only if it still has path left, so it keeps moving.
                        // This one then replans toward its target and stops for now.
                        if ((GameEngine.enemyData[this.pathTiles[this.pathIndex][0]][this.pathTiles[this.pathIndex][1]] & 16) != 0) {
                            int blocker = 0;

                            // tell the monster in the way to stop attacking so it keeps moving
                            while (blocker < GameEngine.enemies.length) {
                                if (GameEngine.enemies[blocker].alive && GameEngine.enemies[blocker].tileRow == this.pathTiles[this.pathIndex][0] && GameEngine.enemies[blocker].tileCol == this.pathTiles[this.pathIndex][1]) {
                                    if (GameEngine.enemies[blocker].pathIndex >= 0) {
                                        GameEngine.enemies[blocker].skipAttack = true;
                                    }
                                    break;
                                }

                                ++blocker;
                            }

                            this.actionPoints = 0;
                            this.planPathTo(this.targetRow, this.targetCol);
                            return;
                        }

                        // It never steps onto the player's cell. It stops here and drops the
                        // flank, so the next turn can attack from this spot.
                        if (this.pathTiles[this.pathIndex][0] == GameEngine.player.tileRow && this.pathTiles[this.pathIndex][1] == GameEngine.player.tileCol) {
                            this.flankMode = false;
                            this.actionPoints = 0;
                            return;
                        }

                        // Uses the same release, capture, move and claim order as the patrol step,
                        // for the same reason.
                        GameEngine.enemyData[this.tileRow][this.tileCol] -= 16;
                        this.fixedX = this.tileCol * 20 << 8;
                        this.fixedY = this.tileRow * 20 << 8;
                        this.tileRow = this.pathTiles[this.pathIndex][0];
                        this.tileCol = this.pathTiles[this.pathIndex][1];
                        GameEngine.enemyData[this.tileRow][this.tileCol] += 16;
                        --this.pathIndex;
                        --this.actionPoints;
                        this.playWalkAnim();
                        this.applyMovementStep();
                        this.computeReachable();
                        this.spotPlayerUnlessHidden();
                        // If the player's cell has cellFlags bit 32 clear and lies within 8 cells,
                        // queueAttack refreshes targetRow and targetCol. The next action then
                        // replans toward where the player now stands.
                        if (this.hasTarget && this.isTileReachable(GameEngine.player.tileRow, GameEngine.player.tileCol)) {
                            this.queueAttack(GameEngine.player.tileRow, GameEngine.player.tileCol);
                        }

                        this.updateScreenPos();
                        return;
                    }

                    // Closing step once the steps have run out. It resets attack suppression and
                    // flanking, and faces the player when within 8 cells and canMoveDirection
                    // allows that direction.
                    if (this.actionPending) {
                        this.skipAttack = false;
                        this.flankMode = false;
                        if (GameEngine.manhattanDistance(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol) <= 8 && GameEngine.canMoveDirection(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol, GameEngine.directionBetween(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol))) {
                            this.setFacing(GameEngine.directionBetween(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol));
                            this.computeReachable();
                            this.spotPlayerUnlessHidden();
                        } else {
                            this.setFacing(this.facing);
                        }

                        this.actionPending = false;
                        this.delay += GameEngine.randomBetween(this.thinkTimeMin, this.thinkTimeMax);
                    }

                    return;
                }

                // There is no route yet, so it plans toward the target and ends the turn, and the
                // next turn walks the route.
                this.planPathTo(this.targetRow, this.targetCol);
                this.actionPending = false;
                this.actionPoints = 0;
                this.delay += GameEngine.randomBetween(this.thinkTimeMin, this.thinkTimeMax);
                return;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Moves the pixel position by one slice of a 2-cell slide; it is called when a step starts and
     * again on later animation frames from takeTurn. A slice is 10240 (40 px in 8.8 fixed point)
     * divided by the animation's frame count times (1 + slowdown). With 8 frames and no slowdown
     * that is 1280, 5 px, and eight slices make 40 px. Vertical slices also copy posY into layer,
     * so draw order follows the row.
     */
    private void applyMovementStep() {
        int upSlowdown = 0;
        int downSlowdown = 0;

        int leftSlowdown;
        int rightSlowdown;
        chooseSlowdown:
        {
            // Frames 104 and 105 slow every axis by a factor of 6 when walking rather than being
            // pushed. Frame 109 slows only left and right by a factor of 18, and every other case
            // runs at full speed. With 8 frames and slowdown 5 a slice is 10240 / 48 = 213, under
            // 1 px.
            if (this.frame != 104 && this.frame != 105) {
                if (this.frame == 109) {
                    leftSlowdown = 17;
                    rightSlowdown = 17;
                    break chooseSlowdown;
                }
            } else if (!this.isMoving) {
                leftSlowdown = 5;
                rightSlowdown = 5;
                upSlowdown = 5;
                downSlowdown = 5;
                break chooseSlowdown;
            }

            leftSlowdown = 0;
            rightSlowdown = 0;
            upSlowdown = 0;
            downSlowdown = 0;
        }

        if (this.isActing && this.pathDirty) {
            if (this.animator.isPlaying()) {
                // A push from stepDirection adds the slice opposite to facing, because the facing
                // was reversed. The call at the animation's start is skipped and the divisor is
                // one smaller, so with 8 frames each slice is 10240 / 7 = 1462, about 5.7 px.
                if (this.isMoving && !this.animator.isAtStart()) {
                    switch (this.facing) {
                        case 1:
                            this.fixedY += 10240 / (this.sprites.getAnimFrameCount(this.animator.getAnimation()) * (1 + upSlowdown) - 1);
                            this.posY = this.fixedY >> 8;
                            this.layer = this.posY;
                            break;
                        case 2:
                            this.fixedX += 10240 / (this.sprites.getAnimFrameCount(this.animator.getAnimation()) * (1 + leftSlowdown) - 1);
                            this.posX = this.fixedX >> 8;
                            break;
                        case 4:
                            this.fixedY -= 10240 / (this.sprites.getAnimFrameCount(this.animator.getAnimation()) * (1 + downSlowdown) - 1);
                            this.posY = this.fixedY >> 8;
                            this.layer = this.posY;
                            break;
                        case 8:
                            this.fixedX -= 10240 / (this.sprites.getAnimFrameCount(this.animator.getAnimation()) * (1 + rightSlowdown) - 1);
                            this.posX = this.fixedX >> 8;
                    }
                } else if (!this.isMoving) {
                    // Kind 5 slides only sideways, by 30720 (120 px, 6 cells) spread over the
                    // animation. With 8 frames and slowdown 17 each slice is 30720 / 144 = 213.
                    // Its two companions are kept 80 px to either side.
                    if (this.kind == 5) {
                        switch (this.facing) {
                            case 1:
                            case 4:
                            case 6:
                            case 9:
                            case 12:
                            default:
                                break;
                            case 2:
                                this.fixedX -= 30720 / (this.sprites.getAnimFrameCount(this.animator.getAnimation()) * (1 + leftSlowdown));
                                this.posX = this.fixedX >> 8;
                                GameEngine.enemies[1].posX = this.posX - 80;
                                GameEngine.enemies[2].posX = this.posX + 80;
                                break;
                            case 8:
                                this.fixedX += 30720 / (this.sprites.getAnimFrameCount(this.animator.getAnimation()) * (1 + rightSlowdown));
                                this.posX = this.fixedX >> 8;
                                GameEngine.enemies[1].posX = this.posX - 80;
                                GameEngine.enemies[2].posX = this.posX + 80;
                        }
                    } else {
                        // A normal walk along facing: 1 moves up and 4 down, 2 left and 8 right.
                        switch (this.facing) {
                            case 1:
                                this.fixedY -= 10240 / (this.sprites.getAnimFrameCount(this.animator.getAnimation()) * (1 + upSlowdown));
                                this.posY = this.fixedY >> 8;
                                this.layer = this.posY;
                                break;
                            case 2:
                                this.fixedX -= 10240 / (this.sprites.getAnimFrameCount(this.animator.getAnimation()) * (1 + leftSlowdown));
                                this.posX = this.fixedX >> 8;
                                break;
                            case 4:
                                this.fixedY += 10240 / (this.sprites.getAnimFrameCount(this.animator.getAnimation()) * (1 + downSlowdown));
                                this.posY = this.fixedY >> 8;
                                this.layer = this.posY;
                                break;
                            case 8:
                                this.fixedX += 10240 / (this.sprites.getAnimFrameCount(this.animator.getAnimation()) * (1 + rightSlowdown));
                                this.posX = this.fixedX >> 8;
                        }
                    }
                }
            }
        } else {
            // When not acting or no move is pending, it clears the move flags and, if a push just
            // ended, shows the idle pose for the facing.
            this.pathDirty = false;
            if (this.isMoving) {
                this.playIdleAnim();
            }

            this.isMoving = false;
        }

    }

    /**
     * Asks GameEngine.findPath for a route from the current cell and starts pathIndex at the
     * route's last entry. On null it clears the turn's action points and actionPending but adds no
     * delay.
     */
    private void planPathTo(int goalRow, int goalCol) {
        this.pathTiles = GameEngine.findPath(this.tileRow, this.tileCol, goalRow, goalCol, false);
        if (this.pathTiles == null) {
            this.actionPoints = 0;
            this.actionPending = false;
        } else {
            this.pathIndex = this.pathTiles.length - 1;
        }
    }

    /**
     * Same as planPathTo but passes true as findPath's last argument; it is used for flanking
     * detours.
     */
    private void planDetourTo(int goalRow, int goalCol) {
        this.pathTiles = GameEngine.findPath(this.tileRow, this.tileCol, goalRow, goalCol, true);
        if (this.pathTiles == null) {
            this.actionPoints = 0;
            this.actionPending = false;
        } else {
            this.pathIndex = this.pathTiles.length - 1;
        }
    }

    /**
     * Refreshes reachableTiles, the cells that spotPlayer and spotPlayerUnlessHidden check for the
     * player. Those checks only read the list, so it is recomputed after every turn, step or
     * change of facing that precedes one.
     */
    private void computeReachable() {
        if (this.kind == 5) {
            int count = 0;

            // Kind 5 visits every odd row and column pair. It keeps only cells in rows 11 to 21
            // that canMoveDirection with code 4 reaches from the anchor or from 2 columns either
            // side. Each visited pair takes two slots either way, with -1, -1 for cells it does
            // not keep.
            for (int row = 1; row < GameEngine.mapWidth; row += 2) {
                for (int col = 1; col < GameEngine.mapHeight; col += 2) {
                    if (row <= 21 && row > 10 && (GameEngine.canMoveDirection(this.tileRow, this.tileCol, row, col, 4) || GameEngine.canMoveDirection(this.tileRow, this.tileCol - 2, row, col, 4) || GameEngine.canMoveDirection(this.tileRow, this.tileCol + 2, row, col, 4))) {
                        this.reachableTiles[count] = row;
                        this.reachableTiles[count + 1] = col;
                        count += 2;
                    } else {
                        this.reachableTiles[count] = -1;
                        this.reachableTiles[count + 1] = -1;
                        count += 2;
                    }
                }
            }

            // Pads any slots left over with -1.
            for (int rest = count; rest < this.reachableTiles.length; ++rest) {
                this.reachableTiles[rest] = -1;
            }

        } else {
            // Other kinds pick the offset set that matches facing; a facing outside 1, 2, 4 and 8
            // leaves it null. GameEngine.collectPath receives the set with reachableTiles, the
            // current cell and facing.
            int[][] offsetArray = null;
            switch (this.facing) {
                case 1:
                    offsetArray = this.directionOffsets[0];
                    break;
                case 2:
                    offsetArray = this.directionOffsets[1];
                    break;
                case 4:
                    offsetArray = this.directionOffsets[2];
                    break;
                case 8:
                    offsetArray = this.directionOffsets[3];
                    break;
                default:
                    break;
            }

            GameEngine.collectPath(offsetArray, this.reachableTiles, this.tileRow, this.tileCol, this.facing);
        }
    }

    /**
     * Turns to a direction code and, only while no animation runs, selects its standing pose from
     * frameTable entries 14 to 17 for codes 1, 2, 4 and 8. So a running walk or attack is not cut
     * off. Dead entities keep their facing, and other codes are ignored except for frame 109. It
     * ends by refreshing the screen position.
     */
    private void setFacing(int dir) {
        if (this.alive) {
            switch (this.frame) {
                case 18:
                case 104:
                case 105:
                    switch (dir) {
                        case 0:
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                        case 10:
                        case 11:
                        default:
                            break;
                        case 1:
                            if (!this.animator.isPlaying()) {
                                this.animator.playRepeat(this.frameTable[14], 0);
                                this.animator.stop();
                            }

                            this.facing = 1;
                            break;
                        case 2:
                            if (!this.animator.isPlaying()) {
                                this.animator.playRepeat(this.frameTable[15], 0);
                                this.animator.stop();
                            }

                            this.facing = 2;
                            break;
                        case 4:
                            if (!this.animator.isPlaying()) {
                                this.animator.playRepeat(this.frameTable[16], 0);
                                this.animator.stop();
                            }

                            this.facing = 4;
                            break;
                        case 8:
                            if (!this.animator.isPlaying()) {
                                this.animator.playRepeat(this.frameTable[17], 0);
                                this.animator.stop();
                            }

                            this.facing = 8;
                    }
                    break;
                // Frame 109 (kind 5) always uses entry 16 and stores dir exactly as given.
                case 109:
                    if (!this.animator.isPlaying()) {
                        this.animator.playRepeat(this.frameTable[16], 0);
                        this.animator.stop();
                    }

                    this.facing = dir;
                    break;
                default:
                    // In aiState 4 it shows side frame 9 for codes 1 and 8 and frame 8 for codes 2
                    // and 4, played reversed, and facing is left unchanged.
                    if (this.aiState == 4) {
                        if (!this.animator.isPlaying()) {
                            switch (dir) {
                                case 1:
                                case 8:
                                    this.animator.playReversed(this.frameTable[9], 0);
                                    this.animator.stop();
                                    break;
                                case 2:
                                case 4:
                                    this.animator.playReversed(this.frameTable[8], 0);
                                    this.animator.stop();
                            }
                        }
                    } else {
                        switch (dir) {
                            case 0:
                            case 3:
                            case 5:
                            case 6:
                            case 7:
                            case 9:
                            case 10:
                            case 11:
                            default:
                                break;
                            case 1:
                                if (!this.animator.isPlaying() && this.frameTable != null) {
                                    this.animator.playRepeat(this.frameTable[14], 0);
                                    this.animator.stop();
                                }

                                this.facing = 1;
                                break;
                            case 2:
                                if (!this.animator.isPlaying() && this.frameTable != null) {
                                    this.animator.playRepeat(this.frameTable[15], 0);
                                    this.animator.stop();
                                }

                                this.facing = 2;
                                break;
                            case 4:
                                if (!this.animator.isPlaying() && this.frameTable != null) {
                                    this.animator.playRepeat(this.frameTable[16], 0);
                                    this.animator.stop();
                                }

                                this.facing = 4;
                                break;
                            case 8:
                                if (!this.animator.isPlaying() && this.frameTable != null) {
                                    this.animator.playRepeat(this.frameTable[17], 0);
                                    this.animator.stop();
                                }

                                this.facing = 8;
                        }
                    }
            }
        }

        this.updateScreenPos();
    }

    /**
     * Starts walk sequence 10 to 13 for facing 1, 2, 4 or 8 and sets pathDirty so the slide runs.
     * Frames 104 and 105 pass animation index 5 rather than 0. facing must already point along the
     * step.
     */
    private void playWalkAnim() {
        switch (this.frame) {
            case 104:
            case 105:
                switch (this.facing) {
                    case 0:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    default:
                        break;
                    case 1:
                        this.playAnim(10, 5);
                        break;
                    case 2:
                        this.playAnim(11, 5);
                        break;
                    case 4:
                        this.playAnim(12, 5);
                        break;
                    case 8:
                        this.playAnim(13, 5);
                }
                break;
            default:
                switch (this.facing) {
                    case 0:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    default:
                        break;
                    case 1:
                        this.playAnim(10, 0);
                        break;
                    case 2:
                        this.playAnim(11, 0);
                        break;
                    case 4:
                        this.playAnim(12, 0);
                        break;
                    case 8:
                        this.playAnim(13, 0);
                }
        }

        this.pathDirty = true;
    }

    /**
     * Plays an attack toward a GameEngine.getDirectionMask code. Codes 1, 2, 4 and 8 use melee
     * sequences 0 to 3, and the diagonals 3, 9, 6 and 12 use 22 to 25. With rangedAttack set, each
     * of these codes uses one of the sequences 26 to 33 instead. Melee passes animation index 3
     * and ranged passes 0, and other codes play nothing.
     */
    private void playAttackAnim(int direction) {
        switch (direction) {
            case 0:
            case 5:
            case 7:
            case 10:
            case 11:
            default:
                break;
            case 1:
                if (this.rangedAttack) {
                    this.playAnim(26, 0);
                } else {
                    this.playAnim(0, 3);
                }
                break;
            case 2:
                if (this.rangedAttack) {
                    this.playAnim(27, 0);
                } else {
                    this.playAnim(1, 3);
                }
                break;
            case 4:
                if (this.rangedAttack) {
                    this.playAnim(28, 0);
                } else {
                    this.playAnim(2, 3);
                }
                break;
            case 8:
                if (this.rangedAttack) {
                    this.playAnim(29, 0);
                } else {
                    this.playAnim(3, 3);
                }
                break;
            case 12:
                if (this.rangedAttack) {
                    this.playAnim(33, 0);
                } else {
                    this.playAnim(25, 3);
                }
                break;
            case 9:
                if (this.rangedAttack) {
                    this.playAnim(31, 0);
                } else {
                    this.playAnim(23, 3);
                }
                break;
            case 6:
                if (this.rangedAttack) {
                    this.playAnim(32, 0);
                } else {
                    this.playAnim(24, 3);
                }
                break;
            case 3:
                if (this.rangedAttack) {
                    this.playAnim(30, 0);
                } else {
                    this.playAnim(22, 3);
                }
        }

        // A melee attack marks movedThisTurn; a ranged attack leaves it alone.
        if (!this.rangedAttack) {
            this.movedThisTurn = true;
        }

    }

    /**
     * Starts an 18-draw blink. Within 10 cells it chases when in aiState 0 or 4 without a lock,
     * since queueAttack ignores those states, and otherwise it locks on.
     */
    public final void engageHero() {
        this.blinkTimer = 18;
        if (GameEngine.manhattanDistance(this.tileRow, this.tileCol, GameEngine.player.tileRow, GameEngine.player.tileCol) <= 10) {
            if ((this.aiState == 0 || this.aiState == 4) && !this.hasTarget) {
                this.queueChase(GameEngine.player.tileRow, GameEngine.player.tileCol);
            } else {
                this.queueAttack(GameEngine.player.tileRow, GameEngine.player.tileCol);
            }
        }
    }

    /**
     * Pushes the entity 2 cells in direction while it faces the opposite way: code 1 faces 4, code
     * 2 faces 8, and the reverse. A call during a running push is ignored, and commandedOnly kinds
     * react through engageHero instead. After a push, action points are cleared and a route is
     * replanned from the new cell.
     */
    public final void stepDirection(int direction) {
        if (!this.isMoving) {
            if (this.commandedOnly) {
                this.engageHero();
            } else {
                // Snaps the pixel position to the current cell and stops any animation, so the
                // slide starts from an exact spot.
                this.fixedX = this.tileCol * 20 << 8;
                this.fixedY = this.tileRow * 20 << 8;
                this.posX = this.fixedX >> 8;
                this.posY = this.fixedY >> 8;
                this.animator.stop();
                // The cell mark is released before the tests and re-added afterwards on whichever
                // cell the entity ends on. So a refused push puts the mark back on the same cell.
                GameEngine.enemyData[this.tileRow][this.tileCol] -= 16;
                switch (direction) {
                    case 1:
                        this.facing = 4;
                        // Moving up is allowed when the cell above has enemyData bit 1 clear or
                        // the cell 2 up has all four low cellFlags bits set. The cell 2 up must
                        // also be on the map, carry no 16 mark and not be the player's cell. The
                        // other directions use the same kind of tests with bits 2, 4 and 8, and a
                        // refusal only restores the pose.
                        if ((this.tileRow - 1 >= 0 && (GameEngine.enemyData[this.tileRow - 1][this.tileCol] & 1) == 0 || this.tileRow - 2 >= 0 && (GameEngine.cellFlags[this.tileRow - 2][this.tileCol] & 15) == 15) && this.tileRow - 2 >= 0 && (GameEngine.enemyData[this.tileRow - 2][this.tileCol] & 16) == 0 && (this.tileCol != GameEngine.player.tileCol || this.tileRow - 2 != GameEngine.player.tileRow)) {
                            this.playAnim(20, 0);
                            this.tileRow -= 2;
                        } else {
                            this.setFacing(this.facing);
                        }
                        break;
                    case 2:
                        this.facing = 8;
                        if ((GameEngine.enemyData[this.tileRow][this.tileCol] & 2) != 0 && (this.tileCol - 1 < 0 || (GameEngine.cellFlags[this.tileRow][this.tileCol - 1] & 15) != 15) || this.tileCol - 2 < 0 || (GameEngine.enemyData[this.tileRow][this.tileCol - 2] & 16) != 0 || this.tileCol - 2 == GameEngine.player.tileCol && this.tileRow == GameEngine.player.tileRow) {
                            this.setFacing(this.facing);
                        } else {
                            this.playAnim(21, 0);
                            this.tileCol -= 2;
                        }
                        break;
                    case 4:
                        this.facing = 1;
                        if ((GameEngine.enemyData[this.tileRow][this.tileCol] & 4) != 0 && (this.tileRow + 1 >= GameEngine.mapHeight || (GameEngine.cellFlags[this.tileRow + 1][this.tileCol] & 15) != 15) || this.tileRow + 2 >= GameEngine.mapHeight || (GameEngine.enemyData[this.tileRow + 2][this.tileCol] & 16) != 0 || this.tileCol == GameEngine.player.tileCol && this.tileRow + 2 == GameEngine.player.tileRow) {
                            this.setFacing(this.facing);
                        } else {
                            this.playAnim(18, 0);
                            this.tileRow += 2;
                        }
                        break;
                    case 8:
                        this.facing = 2;
                        if ((this.tileCol + 1 >= GameEngine.mapWidth || (GameEngine.enemyData[this.tileRow][this.tileCol + 1] & 8) != 0) && (this.tileCol + 2 >= GameEngine.mapWidth || (GameEngine.cellFlags[this.tileRow][this.tileCol + 2] & 15) != 15) || this.tileCol + 2 >= GameEngine.mapWidth || (GameEngine.enemyData[this.tileRow][this.tileCol + 2] & 16) != 0 || this.tileCol + 2 == GameEngine.player.tileCol && this.tileRow == GameEngine.player.tileRow) {
                            this.setFacing(this.facing);
                        } else {
                            this.playAnim(19, 0);
                            this.tileCol += 2;
                        }
                }

                // isMoving and pathDirty make applyMovementStep slide against the facing. When
                // isActing is false, as after a refused push with nothing running, the call resets
                // the flags straight away.
                this.isMoving = true;
                this.pathDirty = true;
                this.applyMovementStep();
                GameEngine.enemyData[this.tileRow][this.tileCol] += 16;
                // If the new cell, the one above it, the one to its right or the one above-right
                // has all four low cellFlags bits set, hitPoints drops to 0 without a call to
                // kill. Otherwise the entity refreshes its look list and engages the hero.
                if ((GameEngine.cellFlags[this.tileRow][this.tileCol] & 15) != 15 && (GameEngine.cellFlags[this.tileRow - 1][this.tileCol] & 15) != 15 && (GameEngine.cellFlags[this.tileRow][this.tileCol + 1] & 15) != 15 && (GameEngine.cellFlags[this.tileRow - 1][this.tileCol + 1] & 15) != 15) {
                    this.computeReachable();
                    this.engageHero();
                } else {
                    this.hitPoints = 0;
                }

                // A patrolling entity replans toward its current stop, while one with a lock or a
                // chase replans toward its target.
                this.actionPoints = 0;
                if (!this.hasTarget && !this.chasing) {
                    this.planPathTo(this.patrolRoute[this.routeIndex][0], this.patrolRoute[this.routeIndex][1]);
                } else {
                    this.planPathTo(this.targetRow, this.targetCol);
                }
            }

        }
    }

    /**
     * Idle sequence for the facing: 18 for code 1, 8 for 2, 20 for 4 and 9 for 8. Other codes play
     * nothing.
     */
    public final void playIdleAnim() {
        switch (this.facing) {
            case 0:
            case 3:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            default:
                break;
            case 1:
                this.playAnim(18, 0);
                break;
            case 2:
                this.playAnim(8, 0);
                break;
            case 4:
                this.playAnim(20, 0);
                break;
            case 8:
                this.playAnim(9, 0);
        }

    }

    /**
     * Marks the entity dead and releases its cell, except for kinds 9, 6 and 7, which never marked
     * one. blinkTimer of 18 makes draw blink it and, for frames 104 and 105, play the effect.
     */
    public final void kill() {
        this.hitPoints = 0;
        this.actionPoints = 0;
        this.phase = 0;
        // States 0 and 4 keep their current frames instead of switching to the idle pose.
        if (this.aiState != 4 && this.aiState != 0) {
            this.playIdleAnim();
        }

        this.blinkTimer = 18;
        if (this.kind != 9 && this.kind != 6 && this.kind != 7) {
            GameEngine.enemyData[this.tileRow][this.tileCol] -= 16;
        }

        this.wasHit = false;
        this.hasTarget = false;
        this.attackWarned = true;
        this.alive = false;
        // Also switches off the player's targetingEffects flag.
        GameEngine.player.targetingEffects = false;
        switch (this.frame) {
            case 104:
            case 105:
                if (this.effectSprite == null) {
                    this.effectSprite = new Animator(explosionSheet);
                }

                this.effectSprite.playRepeat(1, 0);
            // There is no break, so frames 104 and 105 also run the mode check.
            default:
                if (GameEngine.instance.mode == 2) {
                    GameEngine.instance.checkZone();
                }

        }
    }

    /**
     * Recomputes screenX and screenY from posX, posY and the scroll for every kind except 6 and 7,
     * which draw relative to posX themselves. It must run after any pixel move or animation
     * change, because draw uses the stored values.
     */
    public final void updateScreenPos() {
        if (this.kind != 6 && this.kind != 7) {
            short animWidth = this.sprites.getAnimWidth(this.animator.getAnimation());
            short animHeight = this.sprites.getAnimHeight(this.animator.getAnimation());
            switch (this.frame) {
                case 18:
                    this.screenX = this.posX - GameEngine.scrollX + 20;
                    this.screenY = this.posY - GameEngine.scrollY;
                    break;
                case 109:
                    this.screenX = this.posX - GameEngine.scrollX - 100 + 10;
                    this.screenY = this.posY - 160 - GameEngine.scrollY;
                    break;
                default:
                    // Centres the sprite on the 40 px of its cell pair and lifts it by three
                    // fifths of its height. With posX 100, no scroll and a 48 × 50 animation:
                    // screenX = 100 − 24 + 20 = 96, and screenY = posY − 50 / 5 × 3 = posY − 30.
                    this.screenX = this.posX - GameEngine.scrollX - (animWidth >> 1) + 20;
                    this.screenY = this.posY - (animHeight) / 5 * 3 - GameEngine.scrollY;
            }

            this.spriteX = this.screenX;
            this.spriteY = this.screenY;
        }
    }

    /**
     * Looks for the player's cell in reachableTiles, but only when findSlot(11) returns -1, i.e.
     * the player has nothing in slot 11. A match calls queueAttack and returns true. The scan
     * stops at the first -1 row entry, so the list must be fresh.
     */
    private boolean spotPlayerUnlessHidden() {
        if (GameEngine.player.findSlot(11) == -1) {
            for (int i = 0; i < this.reachableTiles.length && this.reachableTiles[i] > -1; i += 2) {
                if (this.reachableTiles[i] == GameEngine.player.tileRow && this.reachableTiles[i + 1] == GameEngine.player.tileCol) {
                    this.queueAttack(GameEngine.player.tileRow, GameEngine.player.tileCol);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The same scan and lock-on as spotPlayerUnlessHidden, without the slot 11 test.
     */
    public final boolean spotPlayer() {
        for (int i = 0; i < this.reachableTiles.length && this.reachableTiles[i] > -1; i += 2) {
            if (this.reachableTiles[i] == GameEngine.player.tileRow && this.reachableTiles[i + 1] == GameEngine.player.tileCol) {
                this.queueAttack(GameEngine.player.tileRow, GameEngine.player.tileCol);
                return true;
            }
        }

        return false;
    }

    /**
     * Starts frameTable's sequence at sequenceIndex with animation index animIndex and raises
     * isActing, so takeTurn plays it through. An index past the table or an entry of -1 does
     * nothing and leaves isActing as it was.
     */
    private void playAnim(int sequenceIndex, int animIndex) {
        if (sequenceIndex < this.frameTable.length && this.frameTable[sequenceIndex] != -1) {
            this.isActing = true;
            this.animator.playRepeat(this.frameTable[sequenceIndex], animIndex);
            this.updateScreenPos();
        }
    }

    /**
     * True when the cell has cellFlags bit 32 clear and lies within 8 cells by
     * GameEngine.manhattanDistance.
     */
    public final boolean isTileReachable(int row, int col) {
        return (GameEngine.cellFlags[row][col] & 32) == 0 && GameEngine.manhattanDistance(this.tileRow, this.tileCol, row, col) <= 8;
    }

    /**
     * Sets a chase target only while unlocked and alive, so a locked-on entity keeps its target.
     * The first call plays sound 19, and later calls stay silent until resetChase clears
     * chaseWarned.
     */
    public final void queueChase(int row, int col) {
        if (!this.hasTarget && this.alive) {
            if (!this.chaseWarned) {
                GameCanvas.sound.play(0, 19, 0);
                this.chaseWarned = true;
            }

            this.chasing = true;
            this.targetRow = row;
            this.targetCol = col;
        }
    }

    /**
     * Locks on to the cell unless aiState is 0 or 4 or the entity is dead. Sound 19 plays only on
     * the first lock until resetChase clears attackWarned.
     */
    public final void queueAttack(int row, int col) {
        if (this.aiState != 4 && this.aiState != 0 && this.alive) {
            if (!this.attackWarned) {
                GameCanvas.sound.play(0, 19, 0);
                this.attackWarned = true;
            }

            this.hasTarget = true;
            this.targetRow = row;
            this.targetCol = col;
        }

    }

    /**
     * Drops lock, chase, sound guards and route, except for kinds 4, 5, 11, 12 and 13, which stay
     * on the player.
     */
    public final void resetChase() {
        if (this.kind != 4 && this.kind != 5 && this.kind != 11 && this.kind != 12 && this.kind != 13) {
            this.attackWarned = false;
            this.chaseWarned = false;
            this.hasTarget = false;
            this.chasing = false;
            this.pathTiles = null;
        }
    }

    /**
     * Applies damage, or healing when damageType is -1, with no cap at maxHitPoints. A status from
     * 0 to 4 may then start an aiState unless the matching flag refuses it. A status of -1 or any
     * value outside 0 to 4 changes nothing further.
     */
    public final void takeDamage(int damage, int damageType, int status) {
        // a damage type of -1 heals instead of hurting
        if (damageType == -1) {
            this.lastHitAmount = -damage;
        } else {
            this.lastHitAmount = damage;
        }

        this.hitTimer = 0;
        this.hitPoints -= this.lastHitAmount;
        // At 0 or below the turn is cut short. Only kinds 6 and 7 are marked dead here, and other
        // kinds keep alive as it was. Kind 5 reaching 0 also zeroes enemies[1] and [2] and marks
        // them dead.
        if (this.hitPoints <= 0) {
            this.actionPoints = 0;
            this.phase = 0;
            if (this.kind == 6 || this.kind == 7) {
                this.alive = false;
                this.wasHit = false;
                this.hitPoints = 0;
            } else if (this.kind == 5) {
                GameEngine.enemies[1].alive = false;
                GameEngine.enemies[1].hitPoints = 0;
                GameEngine.enemies[2].alive = false;
                GameEngine.enemies[2].hitPoints = 0;
            }
        }

        if (status > -1 && status < 5) {
            // Statuses 0 and 4 last 2 counts of stateTurnsLeft and end this turn at once.
            if ((status == 4 || status == 0) && !this.canAttack) {
                this.stateTurnsLeft = 2;
                this.aiState = status;
                this.actionPoints = 0;
                this.phase = 0;
                return;
            }

            // Statuses 1 and 2 last 3 counts, which tickAiState turns into damage once per turn.
            if ((status == 1 || status == 2) && !this.canRetreat) {
                this.stateTurnsLeft = 3;
                this.aiState = status;
                return;
            }

            // Status 3 with damageType 9 kills outright; otherwise the status lasts 5 counts.
            if (status == 3 && !this.canSummon) {
                if (damageType == 9) {
                    this.kill();
                    return;
                }

                this.stateTurnsLeft = 5;
                this.aiState = status;
            }
        }

    }
}
