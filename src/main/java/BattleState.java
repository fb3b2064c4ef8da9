/**
 * Represents one unit on a tile battle map. It keeps its tile cell and an 8-bit fixed-point pixel
 * position, plays animations through an Animator, and draws itself. handleInput is the per-tick
 * driver: it commits the shared nextState into state, then either turns an input direction into a
 * step or bump through tryStep, or waits for the running animation to finish before choosing the
 * next state; applyMotion moves the position on each frame of that animation. setRange snapshots
 * the unit and builds distGrid, a flood-filled map of moves left around it, which computeRange
 * refreshes after each step and restoreState uses to roll the turn back. Definitions held in slots
 * change drawing, damage and animation choice, and state, nextState and lastState are static, so
 * every instance drives one shared state machine.
 */
public final class BattleState extends Sprite implements ResourceList {

    /**
     * Static, so all instances share one sheet; the constructor replaces it only for flipX 1, and
     * draw, update, updateBounds and applyMotion all size things from it.
     */
    public static SpriteSheet snakeSheet;
    public Animator body;
    /**
     * Maps a logical animation index (the argument of playAnim and the constants in setDirection)
     * to an animation id in the sheet; the constructor picks one of the two 74-entry tables below.
     */
    private int[] frameIds;
    /**
     * Table used when flipX is not 1.
     */
    private static final int[] frameIdsNormal = {
             6,  7,  9,  8, 19, 20, 10,  1,
            21,  0, 28, 29, 31, 30, 67, 19,
            66, 20, 24, 25, 22, 23, 36, 37,
            39, 38, 41, 43, 40, 42, 17, 13,
            11, 15,  5,  3,  2,  4, 18, 14,
            12, 16, 75, 74, 72, 73, 68, 69,
            71, 70, 48, 49, 50, 53, 52, 55,
            51, 54, 65, 63, 62, 64, 35, 33,
            32, 34, 85, 86, 87, 90, 77, 78,
            80, 79
    };
    /**
     * Table used when flipX is 1, together with the alternate sheet.
     */
    private static final int[] frameIdsAlt = {
            29, 28, 30, 31, 53, 52,  6,  1,
             7,  0,  9,  8, 10, 11, 53, 53,
            52, 52, 32, 34, 33, 35, 45, 44,
            46, 47, 48, 51, 49, 50, 13, 12,
            14, 15,  5,  3,  2,  4, 18, 16,
            19, 17, 20, 21, 22, 23, 24, 25,
            26, 27, 37, 36, 38, 39, 40, 42,
            41, 43, 82, 81, 83, 84, 80, 78,
            77, 79, 62, 61, 63, 64, 54, 85,
            55, 56
    };
    /**
     * True from playAnim or playAnimReversed until tickAnimation sees the Animator stop; the
     * animated states in handleInput wait while it is set.
     */
    public boolean busy = false;
    private int boxW = 40;
    private int boxH = 40;
    /**
     * Both come to 2 with the 40 by 40 box, so one step moves two tile rows (stepX) or two tile
     * columns (stepY), which is 40 pixels; stepY comes from boxW and stepX from boxH.
     */
    private int stepY = boxW / 20;
    private int stepX = boxH / 20;
    public int range = 4;
    /**
     * Steps left this turn; each successful tryStep takes one, and beginWait, restoreState and
     * setRange can charge 2 more for waiting.
     */
    public int moves = 4;
    /**
     * Holds moves from before a wait charge and also goes down for each step taken while waiting,
     * so endWait gives back only what is left.
     */
    public int savedMoves = 0;
    /**
     * Built by setRange as a (2 * range + 1) square with one int per cell: the highest move count
     * left on reaching the cell, -1 for a cell reset by computeRange but not reached now, -2 for
     * one no fill has reached since setRange.
     */
    public int[][][] distGrid;
    /**
     * Grid cell (x, y) sits on map cell (2x + 1 + offX, 2y + offY); both are set once in setRange.
     */
    public int offX = 0;
    public int offY = 0;
    /**
     * Tile cell at the last setRange; computeRange's expression cancels it out, so the grid centre
     * follows the current tile instead.
     */
    public int startX;
    public int startY;
    private int stepDX = 0;
    private int stepDY = 0;
    /**
     * prevX holds tileRow and prevY holds tileCol as saved by setRange; restoreState copies them
     * back.
     */
    public int prevX;
    public int prevY;
    /**
     * These, with savedState, form the snapshot setRange takes and restoreState puts back.
     */
    private int saveDrawX;
    private int saveDrawY;
    private int saveLayer;
    private int savedDir;
    public int savedState;
    /**
     * Facing as a bit: 1 moves toward smaller posY, 2 toward smaller posX, 4 toward larger posY
     * and 8 toward larger posX (see applyMotion).
     */
    public int dir = 0;
    public boolean attacked = false;
    /**
     * Screen-space top-left of the body from updateBounds; drawX and drawY clip drawing, camX and
     * camY offset the Animator.
     */
    private int camX;
    private int camY;
    private int drawX;
    private int drawY;
    /**
     * Pixel position times 256; motion accumulates here so fractional per-frame steps add up, and
     * posX and posY are these shifted right by 8.
     */
    private int fixedY = 0;
    private int fixedX = 0;
    /**
     * Current cell; tryStep and tryJump change it at the start of a move, before the pixel
     * position catches up.
     */
    public int tileRow;
    public int tileCol;
    /**
     * Extra shift for the oval drawn by update; tickAnimation and setDirection reset it to 0.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Signed amount last applied by takeDamage; it is negative when the sign argument was -1,
     * which raises hp.
     */
    public int hitValue = -1;
    public int cooldown = 40;
    /**
     * Gate in handleInput: the state change is held only while both are true.
     */
    private boolean pendingA = false;
    private boolean pendingB = false;
    /**
     * Static: one state machine shared by every instance. handleInput copies nextState into state
     * and keeps the previous value here, which state 12 returns to.
     */
    private static int lastState = 0;
    public static int state = 1;
    public static int nextState = 1;
    public int hp = 500;
    public int maxHp = 500;
    /**
     * endTurn resets these each turn: both to 2, or actionsLeft to actionsPerTurn while a kind-7
     * boost definition is held.
     */
    public int actionsLeft = 0;
    public int actionsPerTurn = 2;
    public int slotCount = 2;
    public int boostTurnsLeft = 0;
    public int boostCard = -1;
    /**
     * Set to 18 by a hit or a jump; draw counts it down once per call.
     */
    public int blinkTimer = 0;
    public boolean hasTarget = false;
    public int targetX = 0;
    public int targetY = 0;
    /**
     * Each entry is a definition id or -1 for empty, and findSlot looks entries up by definition
     * type. The five-argument constructor fills it with -1; the array starts as zeros before that.
     */
    public int[] slots = new int[slotCount];
    public int[] slotAge = new int[slotCount];
    public int slotCursor = 0;
    public int[] enemyTargets = null;
    public int[] effectTargets = null;
    public boolean targetingEffects = false;
    public int targetIndex = -1;
    public boolean lunging = false;
    public boolean hasStruck = false;
    public boolean guarding = false;
    public boolean hasSwung = false;
    public boolean isPlayer = false;
    public boolean hitBySweep = false;
    /**
     * Shared pool from GameCanvas; the type of deck.getSelected() decides the state-4 pose and the
     * attack animations.
     */
    public Deck deck;
    /**
     * When set, addAccum ignores one call and clears it.
     */
    public boolean skipNext = false;

    
    public BattleState() {
    }
    
    /**
     * Tile (row, col) maps to pixels (col * 20, row * 20), so tileRow drives posY. The
     * matching fixed-point values are posX << 8 in fixedX and posY << 8 in fixedY; row 3 gives posY
     * 60 and fixedY 15360.
     */
    public BattleState(int row, int col, int layerRow, int initialDir, int flipX) {
        tileCol = col;
        tileRow = row;
        posX = col * 20;
        posY = row * 20;
        layer = layerRow * 20;
        fixedX = col * 20 << 8;
        fixedY = row * 20 << 8;
        dir = initialDir;
        // Resets the static state for every instance, so creating a unit restarts the shared state
        // machine at 1.
        lastState = 0;
        state = 1;
        nextState = 1;
        delay = 0;
        isPlayer = flipX == 1;
        // Only flipX 1 swaps the static sheet; any other value leaves whichever sheet was last
        // set, and the body Animator is built from it.
        if(flipX == 1) {
            snakeSheet = Assets.venusSheet;
            frameIds = frameIdsAlt;
        } else {
            frameIds = frameIdsNormal;
        }
        if(body == null) {
            body = new Animator(snakeSheet);
        }

        // updateBounds reads both body and the sheet, so it runs only after they are set.
        updateBounds();
        // Every unit shares GameCanvas.pool and reshuffles it when created.
        deck = GameCanvas.pool;
        deck.shuffle();
        for(int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
    }

    /**
     * Draws the body clipped to its bounds; while a kind-11 definition sits in a slot, image 35 is
     * drawn instead, centred on posX + 20 and 20 pixels above posY.
     */
    public final void draw(Painter paint) {
        paint.setClip(drawX, drawY, snakeSheet.getAnimWidth(body.getAnimation()), snakeSheet.getAnimHeight(body.getAnimation()));
        if(blinkTimer > 0) {
            // Blinking: the body is shown when blinkTimer % 4 is 1 or 2 and hidden on 0 and 3,
            // giving two frames on and two off. Each draw call uses up one blinkTimer tick.
            if(blinkTimer % 4 != 0 && blinkTimer % 4 != 3) {
                if(findSlot(11) != -1) {
                    paint.drawImage(GameCanvas.images[35], posX - GameEngine.scrollX + 20 - GameCanvas.imageWidths[35] / 2, posY - GameEngine.scrollY - 20);
                } else {
                    body.setOffset(camX, camY);
                    body.draw(paint);
                }
            }
            // Decrements after the test, so 18 gives shown on 18 and 17, hidden on 16 and 15,
            // shown on 14 and 13, and so on for 18 calls.
            blinkTimer--;
        } else if(findSlot(11) != -1){
            paint.drawImage(GameCanvas.images[35], posX - GameEngine.scrollX + 20 - GameCanvas.imageWidths[35] / 2, posY - GameEngine.scrollY - 20);
        }else {
            body.setOffset(camX, camY);
            body.draw(paint);
        }
    }

    /**
     * Draws a filled oval in the level's colour at the unit's position while hp is above 0; the
     * body itself is drawn by draw.
     */
    public final void update(Painter paint) {
        if(hp > 0){
            paint.setClip(drawX, drawY, snakeSheet.getAnimWidth(body.getAnimation()), snakeSheet.getAnimHeight(body.getAnimation()));
            paint.setColor(GameConstants.colorValues[GameEngine.levelIndex]);
            if(findSlot(11) != -1) {
                paint.fillOval(posX + 20 - 15 - GameEngine.scrollX, posY - GameEngine.scrollY - 2, 30, 15, 0, 360);
            } else {
                // The small oval is skipped while waiting (states 3 and 7), when entering 2 or 14,
                // and in state 12 reached from 3; offsetX and offsetY shift it.
                if(state != 3 && state != 7 && nextState != 2 && nextState != 14 && (state != 12 || lastState != 3)) {
                    paint.fillOval(posX + 20 - 10 - GameEngine.scrollX + offsetX, posY - GameEngine.scrollY - 2 + offsetY, 20, 10, 0, 360);
                }
            }
        }

    }

    /**
     * Advances the body one sub-frame; at each frame boundary (sub-frame 0) while still playing,
     * moves the unit one step through applyMotion. When playback stops it clears busy and the oval
     * offsets, which lets handleInput leave the current state.
     */
    private void tickAnimation() {
        if(this.busy) {
            body.advance();
            if(body.getSubFrame() == 0 && body.isPlaying()) {
                applyMotion();
                updateBounds();
            }
            if(!body.isPlaying()) {
                this.busy = false;
                offsetX = 0;
                offsetY = 0;
            }
        }
    }

    public final void handleInput(int input) {
        if(nextState != state) {
            // If pendingA is clear both flags end clear; if only pendingB is clear, pendingA is
            // cleared too. Only with both set is the switch held; for example, A true and B false
            // gives A false, so the switch goes ahead.
            if (!pendingA) {
                pendingB = false;
            }
            if (!pendingB) {
                pendingA = false;
            }
            if (!pendingA && !pendingB) {
                lastState = state;
                state = nextState;

            }
        }
        // Tested again after the switch, so the new state's work runs in the same tick; if the
        // switch was held, nothing runs.
        if(nextState == state) {
            switch(state) {
            // Idle states refresh the looping animation for dir, then try a step; a successful
            // step refreshes distGrid and the engine's monsters and sightings.
            case 1:
            case 2:
            case 3:
                setDirection(dir);
                if(tryStep(input)) {
                    computeRange();
                    GameEngine.updateMonsters();
                    GameEngine.updateSightings(10);
                    break;
                }
                
                break;
            // State 4 only refreshes the pose chosen by setDirection.
            case 4:
                setDirection(dir);
                break;

            // Walking: waits for the step animation, then chains another step from the held input.
            // If actionPending is true, the short-circuit skips tryStep and the else branch still
            // refreshes range and monsters.
            case 6:
                tickAnimation();
                if(this.busy) {
                    break;
                }
                if(!GameEngine.actionPending && !tryStep(input)){
                    // tryStep may have started a bump (state 9) while returning false; that state
                    // is kept instead of going idle.
                    if(nextState != 9) {
                        nextState = 1;
                    }
                } else {
                    computeRange();
                    GameEngine.updateMonsters();
                    GameEngine.updateSightings(10);
                }
                break;
            // Walking while waiting: same as state 6, but with no step it returns to 3 instead of
            // 1.
            case 7:
                tickAnimation();
                if(this.busy) {
                    break;
                }
                if(!tryStep(input)) {
                    nextState = 3;
                } else {
                    computeRange();
                    GameEngine.updateMonsters();
                    GameEngine.updateSightings(10);
                }
                break;
            // Bump and swing end in state 2; a finished swing (14) also sets hasSwung.
            case 9:
            case 14:
                tickAnimation();
                if(this.busy) {
                    break;
                }
                if(state == 14) {
                    hasSwung = true;
                }
                nextState = 2;
                break;
            // These end in state 1; a finished strike (15) also sets hasStruck.
            case 10:
            case 11:
            case 15:
            case 17:
                tickAnimation();
                if(this.busy) {
                    break;
                }
                if(state == 15) {
                    hasStruck = true;
                }
                nextState = 1;
                break;
            // Returns to whichever state was active before 12.
            case 12:
                tickAnimation();
                if(this.busy) {
                    break;
                }
                nextState = lastState;
                break;
            // State 13 only plays out; handleInput sets no exit from it.
            case 13:
                if(this.busy) {
                    tickAnimation();
                }
                break;
            default:
                break;
            }
        }

        
    }

    /**
     * Called between turns: in mode 2 the engine checks its zone first, then the strike and swing
     * flags are cleared and actionsLeft is refilled.
     */
    public final void endTurn() {
        if(GameEngine.instance.mode == 2) {
            GameEngine.instance.checkZone();
        }
        hasStruck = false;
        hasSwung = false;
        // boostCard holds a definition id, not a slot index. For a kind-7 definition, actionsLeft
        // follows actionsPerTurn and boostTurnsLeft counts down; boostTurnsLeft must start above
        // zero to ever clear boostCard.
        if (boostCard != -1) {
            if (DefinitionTable.definitions[boostCard].getType() != 7) {
                actionsLeft = 2;
                actionsPerTurn = 2;
            } else {
                actionsLeft = actionsPerTurn;
                boostTurnsLeft--;
                if (boostTurnsLeft == 0) {
                    boostCard = -1;
                }
            }
        } else {
            actionsLeft = 2;
            actionsPerTurn = 2;
        }

        
        
    }

    /**
     * Works out this frame's fixed-point step from nextState and the current animation's frame
     * count, then moves fixedX or fixedY along dir. playAnim calls it at once, so callers set
     * nextState before starting the animation.
     */
    private void applyMotion() {
        stepDX = 0;
        stepDY = 0;
        switch (nextState) {
            case 6:
                // 10240 is 40 pixels times 256, so a walk covers one 40-pixel step across the
                // animation; with 8 frames each call moves 1280, which is 5 pixels.
                stepDX = 10240 / snakeSheet.getAnimFrameCount(body.getAnimation());
                stepDY = 10240 / snakeSheet.getAnimFrameCount(body.getAnimation());
                break;
            case 7:
                // A third of the walk step per call: 8 frames gives 10240 / 24 = 426.
                stepDX = 10240 / (snakeSheet.getAnimFrameCount(body.getAnimation()) * 3);
                stepDY = 10240 / (snakeSheet.getAnimFrameCount(body.getAnimation()) * 3);
                break;
            // Bump: from the second frame it moves by -4096 / (frames - 1), 16 pixels over the
            // remaining frames, or 12 pixels (3072) when collisionMap marks the current cell with
            // dir 8 or the next column with dir 2. The sign is negative because tryStep turned dir
            // around, so the unit moves in the pressed direction.
            case 9:
                if(body.getFrame() > 0) {
                    if (((GameEngine.collisionMap[tileRow][tileCol] == -1) || dir != 8) && ((GameEngine.collisionMap[tileRow][tileCol + 1] == -1) || dir != 2)) {
                        stepDX = -(4096 / (snakeSheet.getAnimFrameCount(body.getAnimation()) - 1));
                        stepDY= -(4096 / (snakeSheet.getAnimFrameCount(body.getAnimation()) - 1));
                    } else {
                        stepDX= -(3072 / (snakeSheet.getAnimFrameCount(body.getAnimation()) - 1));
                        stepDY= -(3072 / (snakeSheet.getAnimFrameCount(body.getAnimation()) - 1));
                    }
                }

                // At the last frame the oval is shifted by (-240, -320); on any earlier frame it
                // goes back to 0.
                if(body.isAtEnd()) {
                        offsetX = -240;
                        offsetY = -320;
                } else {
                    offsetX = 0;
                    offsetY = 0;
                }
                break;
            // Same sizes as state 9 with a positive sign, moving the unit back; the offset applies
            // at the first frame because this animation is played backward.
            case 10:
                if(body.getFrame() > 0) {
                    if (((GameEngine.collisionMap[tileRow][tileCol] == -1) || dir != 8) && ((GameEngine.collisionMap[tileRow][tileCol + 1] == -1) || dir != 2)) {
                        stepDX = 4096 / (snakeSheet.getAnimFrameCount(body.getAnimation()) - 1);
                        stepDY = 4096 / (snakeSheet.getAnimFrameCount(body.getAnimation()) - 1);
                    } else {
                        stepDX = 3072 / (snakeSheet.getAnimFrameCount(body.getAnimation()) - 1);
                        stepDY = 3072 / (snakeSheet.getAnimFrameCount(body.getAnimation()) - 1);
                    }
                }

                if(body.isAtStart()) {
                        offsetX = -240;
                        offsetY = -320;
                }else {
                    offsetX = 0;
                    offsetY = 0;
                }

                break;
                // Jump: minus the walk step, with dir already turned around by tryJump, so the
                // unit travels 40 pixels toward the cell it jumped to.
                case 17:
                    stepDX = -(10240 / snakeSheet.getAnimFrameCount(body.getAnimation()));
                    stepDY = -(10240 / snakeSheet.getAnimFrameCount(body.getAnimation()));
                    break;
            default:
                break;


        }

        // fixedX tracks posX and fixedY tracks posY, both in 8-bit fixed point
        switch (dir) {
            // Directions 1 and 4 move along tileRow, which is screen Y; directions 2 and 8 move
            // along tileCol, which is screen X.
            case 1:
                fixedY = fixedY - stepDY;
                posY = fixedY >> 8;
                break;
            case 2:
                fixedX = fixedX - stepDX;
                posX = fixedX >> 8;
                break;
            case 4:
                // Tests state, not nextState, so the -5 lift is reapplied only on frames after
                // handleInput has committed the walk.
                if(state == 6) {
                    offsetY = -5;
                }
                fixedY = fixedY + stepDY;
                posY = fixedY >> 8;
                break;
            case 8:
                fixedX = fixedX + stepDX;
                posX = fixedX >> 8;
                break;
            default:
                break;
        }
        // Waiting units sit at layer -10000; otherwise layer follows posY.
        if (nextState == 7 || nextState == 3) {
            layer = -10000;
        } else {
            layer = posY;
        }
    }

    /**
     * Tries to start one move for input 1, 2, 4 or 8 and returns true only when a step began. Each
     * direction checks in order: state 2, the direction bit between cells with its bump, an
     * occupied destination, then the move budget.
     */
    private boolean tryStep(int input) {
        switch (input) {
            default:
                return false;
            case 1:
                // No step in state 2: pressing the facing direction replays that bump backward
                // (state 10). For example, the bump from input 4 plays animation 30 and turns dir
                // to 1, so input 1 here plays 30 reversed.
                if(state == 2) {
                    if(dir == 1) {
                        nextState = 10;
                        playAnimReversed(30, 0);
                    }
                    return false;
                }
                // Bit 1 of the cell above blocks this side. Outside waiting, if the cell two rows
                // up does not have a full low nibble (0xf) and no kind-11 slot is held, a bump
                // starts with dir turned to 4. Only a unit in state 3 may still cross, and only
                // into a cell whose cellFlags carry 0x10.
                if ((tileRow - 1) >= 0 && (GameEngine.enemyData[tileRow - 1][tileCol] & 1) != 0) {
                    if (state != 3 && state != 7 && (tileRow - stepX) >= 0 && (GameEngine.cellFlags[tileRow - stepX][tileCol] & 0xf) != 0xf && findSlot(11) == -1) {
                        nextState = 9;
                        fixedY = tileRow * 20 << 8;
                        playAnim(32, 0);
                        dir = 4;
                    }
                    if (state != 3 || (tileRow - stepX) < 0 || (GameEngine.cellFlags[tileRow - stepX][tileCol] & 0x10) != 0x10) {
                        return false;
                    }
                }
                // Bit 0x10 in enemyData at the destination blocks the step.
                if ((tileRow - stepX) >= 0 && (GameEngine.enemyData[tileRow - stepX][tileCol] & 0x10) != 0) {
                    return false;
                }
                // No moves left: only the idle animation is refreshed.
                if (moves <= 0) {
                    setDirection(dir);
                    return false;
                }
                // Snaps fixedY to the cell being left so the walk starts from an exact tile
                // position, then changes the tile at once; the pixel position catches up through
                // applyMotion.
                fixedY = tileRow * 20 << 8;
                tileRow = tileRow - stepX;
                if (dir != 1) {
                    setDirection(1);
                }
                // Normal units walk in state 6; waiting ones use state 7 and its own animation,
                // played with 2 repeats.
                if (state != 3 && state != 7) {
                    nextState = 6;
                    offsetY = -5;
                    playAnim(6, 0);
                } else {
                    nextState = 7;
                    playAnim(34, 2);
                }
                // Each step costs one move; while waiting it also comes off savedMoves, so endWait
                // does not give it back.
                moves--;
                if (state == 3 || state == 7) {
                    savedMoves--;
                }
                return true;
            // Same pattern toward smaller columns, but blocking bit 2 is read from the current
            // cell rather than the neighbour.
            case 2:
                if(state == 2) {
                    if(dir == 2) {
                        nextState = 10;
                        playAnimReversed(31, 0);
                    }
                    return false;
                }
                if ((GameEngine.enemyData[tileRow][tileCol] & 2) != 0) {
                    if (state != 3 && state != 7 && (tileCol - 1) >= 0 && (GameEngine.cellFlags[tileRow][tileCol - 1] & 0xf) != 0xf && findSlot(11) == -1) {
                        nextState = 9;
                        fixedX = tileCol * 20 << 8;
                        playAnim(33, 0);
                        dir = 8;
                    }
                    if (state != 3 || (tileCol - stepY) < 0 || (GameEngine.cellFlags[tileRow][tileCol - stepY] & 0x10) != 0x10) {
                        return false;
                    }
                }
                 if ((tileCol - stepY) >= 0 && (GameEngine.enemyData[tileRow][tileCol - stepY] & 0x10) != 0) {
                    return false;
                }
                if (moves <= 0) {
                    setDirection(dir);
                    return false;
                }
                fixedX = tileCol * 20 << 8;
                tileCol = tileCol - stepY;
                if (dir != 2) {
                    setDirection(2);
                }
                if (state != 3 && state != 7) {
                    nextState = 6;
                    offsetX = -5;
                    playAnim(7, 0);
                } else {
                    nextState = 7;
                    playAnim(35, 2);
                }
                moves--;
                if (state == 3 || state == 7) {
                    savedMoves--;
                }
                return true;
            // Toward larger rows, with blocking bit 4 read from the current cell and the map
            // height as the bound.
            case 4:
                if(state == 2) {
                    if(dir == 4) {
                        nextState = 10;
                        playAnimReversed(32, 0);
                    }
                    return false;
                }
                if ((GameEngine.enemyData[tileRow][tileCol] & 4) != 0) {
                    if (state != 3 && state != 7 && (tileRow + 1) < GameEngine.mapHeight && (GameEngine.cellFlags[tileRow + 1][tileCol] & 0xf) != 0xf && findSlot(11) == -1) {
                        nextState = 9;
                         fixedY = tileRow * 20 << 8;
                        playAnim(30, 0);
                        dir = 1;
                    }
                    if (state != 3 || (tileRow + stepX) >= GameEngine.mapHeight || (GameEngine.cellFlags[tileRow + stepX][tileCol] & 0x10) != 0x10) {
                        return false;
                    }
                }
                if ((tileRow + stepX) < GameEngine.mapHeight && (GameEngine.enemyData[tileRow + stepX][tileCol] & 0x10) != 0) {
                    return false;
                }
                if (moves <= 0) {
                    setDirection(dir);
                    return false;
                }
                fixedY = tileRow * 20 << 8;
                tileRow = tileRow + stepX;
                if (dir != 4) {
                    setDirection(4);
                }
                if (state != 3 && state != 7) {
                    nextState = 6;
                    offsetY = 0;
                    playAnim(8, 0);
                } else {
                    nextState = 7;
                    playAnim(36, 2);
                }
                moves--;
                if (state == 3 || state == 7) {
                    savedMoves--;
                }
                return true;
            // Toward larger columns, with blocking bit 8 read from the cell to the right; offsetX
            // is +5 where the left step uses -5.
            case 8:
             if(state == 2) {
                    if(dir == 8) {
                        nextState = 10;
                        playAnimReversed(33, 0);
                    }
                    return false;
                }
                if ((GameEngine.enemyData[tileRow][tileCol + 1] & 8) != 0) {
                    if (state != 3 && state != 7 && (tileCol + stepY) < GameEngine.mapWidth && (GameEngine.cellFlags[tileRow][tileCol + stepY] & 0xf) != 0xf && findSlot(11) == -1) {
                        nextState = 9;
                        fixedX = tileCol * 20 << 8;
                        playAnim(31, 0);
                        dir = 2;
                    }
                    if (state != 3 || (tileCol + stepY) >= GameEngine.mapWidth || (GameEngine.cellFlags[tileRow][tileCol + stepY] & 0x10) != 0x10) {
                        return false;
                    }
                }
                if ((tileCol + stepY) < GameEngine.mapWidth && (GameEngine.enemyData[tileRow][tileCol + stepY] & 0x10) != 0) {
                    return false;
                }
                if (moves <= 0) {
                    setDirection(dir);
                    return false;
                }
                fixedX = tileCol * 20 << 8;
                tileCol = tileCol + stepY;
                if (dir != 8) {
                    setDirection(8);
                }
                if (state != 3 && state != 7) {
                    nextState = 6;
                    offsetX = 5;
                    playAnim(9, 0);
                } else {
                    nextState = 7;
                    playAnim(37, 2);
                }
                moves--;
                if (state == 3 || state == 7) {
                    savedMoves--;
                }
                return true;
        }
    }

    /**
     * Rolls the unit back to the snapshot from setRange: full moves, tile, pixels, layer, state
     * and facing. It then charges the wait cost again when the saved state was 3 and refreshes
     * distGrid.
     */
    public final void restoreState() {
        moves = range;
        tileRow = prevX;
        tileCol = prevY;
        posX = saveDrawX;
        posY = saveDrawY;
        layer = saveLayer;
        nextState = savedState;
        // posY goes into fixedY and posX into fixedX, both in 8-bit fixed point (see the note in
        // applyMotion).
        fixedY = posY << 8;
        fixedX = posX << 8;
        setDirection(savedDir);
        updateBounds();

        // Example: range 4 with a saved wait gives moves 2 and savedMoves 4.
        if(nextState == 3) {
            savedMoves = moves;
            moves = moves - 2;
        }
        computeRange();
    }

    /**
     * Sets dir only for 1, 2, 4 or 8, so other values keep the current facing, then starts the
     * looping animation for the current state. Each group of four indices follows dir 1, 2, 4, 8
     * in order; for example, state 2 with dir 4 plays frameIds[60].
     */
    public final void setDirection(int direction) {
        switch (direction) {
            case 1:
                dir = 1;
                break;
            case 2:
                dir = 2;
                break;
            case 4:
                dir = 4;
                break;
            case 8:
                dir = 8;
                break;
            default:
        }
        switch (state) {
            case 1:
            case 6:
                switch (dir) {
                    case 1:
                        body.play(frameIds[10], true);
                        break;
                    case 2:
                        body.play(frameIds[11], true);
                        break;
                    case 4:
                        body.play(frameIds[12], true);
                        break;
                    case 8:
                        body.play(frameIds[13], true);
                        break;
                    default:
                }
                break;
            case 2:
                switch (dir) {
                    case 1:
                        body.play(frameIds[58], true);
                        break;
                    case 2:
                        body.play(frameIds[59], true);
                        break;
                    case 4:
                        body.play(frameIds[60], true);
                        break;
                    case 8:
                        body.play(frameIds[61], true);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (dir) {
                    case 1:
                        body.play(frameIds[62], true);
                        break;
                    case 2:
                        body.play(frameIds[63], true);
                        break;
                    case 4:
                        body.play(frameIds[64], true);
                        break;
                    case 8:
                        body.play(frameIds[65], true);
                        break;
                }
                break;
            case 4:
                // In state 4 the pose also depends on the selected definition's type: 23 uses
                // indices 66 to 69, any other type 70 to 73.
                int kind = DefinitionTable.definitions[deck.getSelected()].getType();
                switch (dir) {
                    case 1:
                        switch(kind) {
                            case 23:
                                body.play(frameIds[66], true);
                                break;
                            default:
                                body.play(frameIds[70], true);
                        }
                        break;
                    case 2:
                        switch(kind) {
                            case 23:
                                body.play(frameIds[67], true);
                                break;
                            default:
                                body.play(frameIds[71], true);
                        }
                        break;
                    case 4:
                        switch(kind) {
                            case 23:
                                body.play(frameIds[68], true);
                                break;
                            default:
                                body.play(frameIds[72], true);
                        }

                        break;
                    case 8:
                        switch(kind) {
                            case 23:
                                body.play(frameIds[69], true);
                                break;
                            default:
                                body.play(frameIds[73], true);
                        }
                }

                break;
            default:
                break;
        }
        // Clears the oval shift and recomputes bounds in every state, even when no animation
        // changed.
        offsetX = 0;
        offsetY = 0;
        updateBounds();
    }

    /**
     * Works only from state 1: keeps moves in savedMoves, charges 2 (floored at 0, so moves 1
     * becomes 0), enters state 3 and rebuilds distGrid, where state 3 also allows crossing cells
     * flagged 0x10.
     */
    public final void beginWait() {
        if(state == 1) {
            savedMoves = moves;
            moves = moves - 2;
            if(moves < 0) {
                moves = 0;
            }
            nextState = 3;
            computeRange();
            layer = -10000;
        }
    }

    /**
     * Trace: with moves 4, a wait gives savedMoves 4 and moves 2; one step while waiting leaves
     * moves 1 and savedMoves 3; endWait then sets moves to 3.
     */
    public final void endWait() {
        if(state == 3) {
            moves = savedMoves;
            nextState = 1;
            computeRange();
            layer = posY;
        }
    }

    /**
     * Drops any kind-11 definition and enters state 4, whose pose setDirection picks from the
     * selected definition.
     */
    public final void cancelAttack() {
        try {
            if(findSlot(11) != -1) {
                slots[findSlot(11)] = -1;
            }
        } catch (Exception e) {
            System.out.println("SET ATACK ERROR");
            e.printStackTrace();
        }
        nextState = 4;
    }

    public static void resetState() {
        nextState = 1;
    }

    /**
     * State 14 with animation 38 to 41 by dir; when it finishes, handleInput sets hasSwung and
     * moves to state 2.
     */
    public final void startSwing() {
        nextState = 14;
        switch (dir) {
            case 1:
                playAnim(38, 2);
                break;
            case 2:
                playAnim(39, 2);
                break;
            case 4:
                playAnim(40, 2);
                break;
            case 8:
                playAnim(41, 2);
                break;
        }
    }

    /**
     * Enters state 15. When its animation ends, handleInput sets hasStruck and returns to state 1;
     * endTurn clears hasStruck again.
     */
    public final void startStrike(int turn) {
        // Any kind-11 slot is dropped before the strike, which then records the target argument
        // and refreshes distGrid.
        if(findSlot(11) != -1) {
            slots[findSlot(11)] = -1;
        }
        nextState = 15;
        switch (dir) {
            case 1:
                playAnim(42, 0);
                break;
            case 2:
                playAnim(43, 0);
                break;
            case 4:
                playAnim(44, 0);
                break;
            case 8:
                playAnim(45, 0);
                break;
        }
        attacked = true;
        targetIndex = turn;
        computeRange();
    }

    /**
     * Picks the animation from moveType and the selected definition's type. moveType 1, 2, 4 and 8
     * are single directions, and 3, 6, 9 and 12 are sums of two. Type 23 uses 50 to 57, 26 reuses
     * 46 to 49, 27 uses 22 to 29, and other types use 0 to 3 and 18 to 21. An unmatched moveType
     * still sets state 11 but plays nothing.
     */
    public final void startAttackMove(int moveType) {
        int kind = DefinitionTable.definitions[deck.getSelected()].getType();
        nextState = 11;
        switch(moveType) {
            case 1:
                switch(kind) {
                    case 23:
                        playAnim(50, 3);
                        break;
                    case 26:
                        playAnim(46, 0);
                        break;
                    case 27:
                        playAnim(22, 0);
                        break;
                    default:
                        playAnim(0, 3);
                        break;
                }
                break;
            case 2:
                switch(kind) {
                    case 23:
                        playAnim(51, 3);
                        break;
                    case 26:
                        playAnim(47, 0);
                        break;
                    case 27:
                        playAnim(23, 0);
                        break;
                    default:
                        playAnim(1, 3);
                        break;
                }
                break;
            case 3:
                switch(kind) {
                    case 23:
                        playAnim(54, 3);
                        break;
                    case 26:
                        playAnim(46, 0);
                        break;
                    case 27:
                        playAnim(26, 0);
                        break;
                    default:
                        playAnim(18, 3);
                        break;
                }
                break;
            case 4:
                switch(kind) {
                    case 23:
                        playAnim(52, 3);
                        break;
                    case 26:
                        playAnim(48, 0);
                        break;
                    case 27:
                        playAnim(24, 0);
                        break;
                    default:
                        playAnim(2, 3);
                        break;
                }
                break;
            case 8:
                switch(kind) {
                    case 23:
                        playAnim(53, 3);
                        break;
                    case 26:
                        playAnim(49, 0);
                        break;
                    case 27:
                        playAnim(25, 0);
                        break;
                    default:
                        playAnim(3, 3);
                        break;
                }
                break;
            case 9:
                switch(kind) {
                    case 23:
                        playAnim(55, 3);
                        break;
                    case 26:
                        playAnim(46, 0);
                        break;
                    case 27:
                        playAnim(27, 0);
                        break;
                    default:
                        playAnim(19, 3);
                        break;
                }
                break;
            case 6:
                switch(kind) {
                    case 23:
                        playAnim(56, 3);
                        break;
                    case 26:
                        playAnim(48, 0);
                        break;
                    case 27:
                        playAnim(28, 0);
                        break;
                    default:
                        playAnim(20, 3);
                        break;
                }
                break;
            case 12:
                switch(kind) {
                    case 23:
                        playAnim(57, 3);
                        break;
                    case 26:
                        playAnim(48, 0);
                        break;
                    case 27:
                        playAnim(29, 0);
                        break;
                    default:
                        playAnim(21, 3);
                        break;
                }
                break;
            default:
                break;
        }
        // Set for every moveType, including one that started no animation.
        lunging = true;
    }

    /**
     * Tries a two-cell move (one full step) in a direction and turns dir around for the state-17
     * animation. The fixed position is snapped and the body stopped first, even when no jump
     * follows.
     */
    public final void tryJump(int direction) {
        fixedY = tileRow * 20 << 8;
        fixedX = tileCol * 20 << 8;
        body.stop();
        switch (direction) {
            default:
                break;
            case 1:
                 // Goes ahead when bit 1 of the cell above is clear or the cell two rows up has a
                 // full low nibble; the jump then happens only if that cell lacks 0x10 in
                 // enemyData.
                 if (!((((tileRow - 1) >= 0) && ((GameEngine.enemyData[tileRow - 1][tileCol] & 1) == 0)) || (((tileRow - 2) >= 0) && ((GameEngine.cellFlags[tileRow - 2][tileCol] & 0xf) == 0xf)))) {
                    break;
                }
                if (((tileRow - 2) >= 0) && (GameEngine.enemyData[tileRow - 2][tileCol] & 0x10) == 0) {
                    nextState = 17;
                    dir = 4;
                    playAnim(16, 0);
                    tileRow = tileRow - 2;
                }
                break;
            case 2:
                // Breaks only when bit 2 is set and the cell to the left lacks a full low nibble;
                // otherwise it jumps if the cell two columns left is in the map and free of 0x10.
                if (!((GameEngine.enemyData[tileRow][tileCol] & 2) == 0) && ((tileCol - 1) < 0 || (GameEngine.cellFlags[tileRow][tileCol - 1] & 0xf) != 0xf)) {
                    break;
                }
                if ((tileCol - 2) >= 0 && (GameEngine.enemyData[tileRow][tileCol - 2] & 0x10) == 0) {
                    nextState = 17;
                    dir = 8;
                    playAnim(17, 0);
                    tileCol = tileCol - 2;
                }
                break;
            case 4:
                if (!((GameEngine.enemyData[tileRow][tileCol] & 4) == 0) && ((tileRow + 1) >= GameEngine.mapHeight || (GameEngine.cellFlags[tileRow + 1][tileCol] & 0xf) != 0xf)) {
                    break;
                }
                if ((tileRow + 2) < GameEngine.mapHeight && (GameEngine.enemyData[tileRow + 2][tileCol] & 0x10) == 0) {
                    nextState = 17;
                    dir = 1;
                    playAnim(14, 0);
                    tileRow = tileRow + 2;
                }
                break;
            case 8:
                if (!((
                        (tileCol + 1) < GameEngine.mapWidth && 
                        (GameEngine.enemyData[tileRow][tileCol + 1] & 8) == 0
                        ) || ((tileCol + 2) < GameEngine.mapWidth && (GameEngine.cellFlags[tileRow][tileCol + 2] & 0xf) == 0xf))) {
                    break;
                }
                if ((tileCol + 2) < GameEngine.mapWidth && (GameEngine.enemyData[tileRow][tileCol + 2] & 0x10) == 0) {
                    nextState = 17;
                    dir = 2;
                    playAnim(15, 0);
                    tileCol += 2;
                }
                break;
        }
        // Runs after any move, or on the same cell when none happened: if the cell or its
        // neighbours above, right and above-right have a full low nibble, hp drops to 0; otherwise
        // the unit blinks for 18 draws.
        if ((GameEngine.cellFlags[tileRow][tileCol] & 0xf) == 0xf || (GameEngine.cellFlags[tileRow - 1][tileCol] & 0xf) == 0xf || (GameEngine.cellFlags[tileRow][tileCol + 1] & 0xf) == 0xf || (GameEngine.cellFlags[tileRow - 1][tileCol + 1] & 0xf) == 0xf) {
            hp = 0;
        } else {
            blinkTimer = 18;
        }

    }

    /**
     * Enters state 13 with animation 15 when facing 1 or 2 and 17 when facing 4 or 8; in that
     * state handleInput only ticks the animation.
     */
    public final void startHit() {
        nextState = 13;
        fixedY = tileRow * 20 << 8;
        fixedX = tileCol * 20 << 8;
        switch (dir) {
            case 1:
                playAnim(15, 0);
                break;
            case 2:
                playAnim(15, 0);
                break;
            case 4:
                playAnim(17, 0);
                break;
            case 8:
                playAnim(17, 0);
                break;
        }
    }

    /**
     * drawX sits a quarter of the animation width left of the on-screen posX; for example, width
     * 40 at posX 100 with no scroll gives 90.
     */
    public final void updateBounds() {
        drawX = posX - GameEngine.scrollX - (snakeSheet.getAnimWidth(body.getAnimation()) >> 2);
        // Integer division happens before the multiply: a height of 42 gives 42 / 5 * 3 =
        // 24.
        drawY = posY - GameEngine.scrollY - snakeSheet.getAnimHeight(body.getAnimation()) / 5 * 3;
        camX = drawX;
        camY = drawY;
        
    }

    // Flood-fills distGrid with remaining cost, allowing jumps over marked cells while depth lasts.
    private void spreadPathWithDepth(int x, int y, int cost, int depth) {
        // Grid cell (x, y) maps to map cell (2x + 1 + offX, 2y + offY). With tileRow 20,
        // tileCol 10 and range 4, offX is 11 and offY is 2, so cell (4, 4) maps back to (20, 10).
        int gx = (x << 1) + 1 + offX;
        int gy = (y << 1) + offY;
        // Stops on a spent cost, on a cell outside the grid or map, or on a map cell with 0x10 in
        // enemyData.
        if (cost <= -1 || x < 0 || y < 0 || gx >= GameEngine.mapHeight || gy >= GameEngine.mapWidth || y >= distGrid.length || x >= distGrid.length || (GameEngine.enemyData[gx][gy] & 0x10) != 0) {
            return;
        }
        // Only a lower cost than the stored one stops here; an equal cost fills again, and the
        // recursion still ends because the cost falls by one per call.
        if(cost < distGrid[x][y][0]) {
            return;
        }
        distGrid[x][y][0] = cost;
        // A neighbour is entered when its blocking bit is clear (the same bits as tryStep) or,
        // while depth lasts, across a map cell two away flagged 0x10. Depth falls with every move,
        // so with range 4 (depth 2) such crossings start only from the centre or its neighbours.
        if((gx - 1 > 0 && (GameEngine.enemyData[gx - 1][gy] & 1) == 0) || (depth > 0 && gx - 2 > 0 && (GameEngine.cellFlags[gx - 2][gy] & 0x10) != 0)) {
            spreadPathWithDepth(x - 1, y, cost - 1, depth - 1);
        }
        if((GameEngine.enemyData[gx][gy] & 4) == 0 || (depth > 0 && gx + 2 < GameEngine.mapHeight && (GameEngine.cellFlags[gx + 2][gy] & 0x10) != 0)) {
            spreadPathWithDepth(x + 1, y, cost - 1, depth - 1);
        }
        if((GameEngine.enemyData[gx][gy] & 2) == 0 || (depth > 0 && gy - 2 > 0 && (GameEngine.cellFlags[gx][gy - 2] & 0x10) != 0)) {
            spreadPathWithDepth(x, y - 1, cost - 1, depth - 1);
        }
        if((gy + 1 < GameEngine.mapWidth && (GameEngine.enemyData[gx][gy + 1] & 8) == 0) || (depth > 0 && gy + 2 < GameEngine.mapWidth && (GameEngine.cellFlags[gx][gy + 2] & 0x10) != 0)) {
            spreadPathWithDepth(x, y + 1, cost - 1, depth - 1);
        }
    }

    /**
     * Same fill as spreadPathWithDepth, except that crossings over 0x10 cells are allowed at any
     * distance, but only while nextState is 3 or 7.
     */
    private void spreadPath(int x, int y, int cost) {
        int gx = (x << 1) + 1 + offX;
        int gy = (y << 1) + offY;
        if (cost <= -1 || x < 0 || y < 0 || gx >= GameEngine.mapHeight || gy >= GameEngine.mapWidth || y >= distGrid.length || x >= distGrid.length || (GameEngine.enemyData[gx][gy] & 0x10) != 0) {
            return;
        }
        if(cost < distGrid[x][y][0]) {
            return;
        }
        distGrid[x][y][0] = cost;
        if((gx - 1 > 0 && (GameEngine.enemyData[gx - 1][gy] & 1) == 0) || ((nextState == 3 || nextState == 7) && gx - 2 > 0 && (GameEngine.cellFlags[gx - 2][gy] & 0x10) != 0)) {
            spreadPath(x - 1, y, cost - 1);
        }
        if((GameEngine.enemyData[gx][gy] & 4) == 0 || ((nextState == 3 || nextState == 7) && gx + 2 < GameEngine.mapHeight && (GameEngine.cellFlags[gx + 2][gy] & 0x10) != 0)) {
            spreadPath(x + 1, y, cost - 1);
        }
        if((GameEngine.enemyData[gx][gy] & 2) == 0 || ((nextState == 3 || nextState == 7) && gy - 2 > 0 && (GameEngine.cellFlags[gx][gy - 2] & 0x10) != 0)) {
            spreadPath(x, y - 1, cost - 1);
        }
        if((gy + 1 < GameEngine.mapWidth && (GameEngine.enemyData[gx][gy + 1] & 8) == 0) || ((nextState == 3 || nextState == 7) && gy + 2 < GameEngine.mapWidth && (GameEngine.cellFlags[gx][gy + 2] & 0x10) != 0)) {
            spreadPath(x, y + 1, cost - 1);
        }
    }

    /**
     * startX - (startX - tileRow) equals tileRow, so the centre is (tileRow - offX) >> 1. With
     * range 4 at tileRow 20, offX is 11 and the centre is (20 - 11) >> 1 = 4, the middle of the
     * 9-wide grid.
     */
    public final void computeRange() {
        int centerX = ((startX - (startX - tileRow)) - offX) >> 1;
        int centerY = ((startY - (startY - tileCol)) - offY) >> 1;
        for(int col = 0; col < distGrid.length; col++) {
            for(int row = 0; row < distGrid[col].length; row++) {
                // Resets only cells already reached (0 or more) to -1; -2 cells are left alone, so
                // -2 keeps marking cells no fill has reached since setRange.
                if(distGrid[col][row][0] >= 0) {
                    distGrid[col][row][0] = -1;
                }
            }
        }
        // Example: moves 4 puts 4 in the centre, 3 next to it, and so on down to 0 four cells
        // away.
        spreadPath(centerX, centerY, moves);
    }

    public final void setTarget(int x, int y) {
        hasTarget = true;
        targetX = x;
        targetY = y;
    }

    /**
     * Starts a turn's movement: snapshots the unit for restoreState, sets moves to range and
     * builds distGrid centred on it. It must run before computeRange, which reads distGrid.
     */
    public final void setRange(int range) {
        fixedY = posY << 8;
        fixedX = posX << 8;
        this.range = range;
        this.moves = range;
        prevX = tileRow;
        prevY = tileCol;
        saveDrawX = posX;
        saveDrawY = posY;
        saveLayer = layer;
        savedDir = dir;
        savedState = state;
        attacked = false;
        // halfX = (2r + 1) >> 1 = r, so for range 4 the grid is 9 wide and the centre is cell 4.
        int halfX = ((this.range << 1) + 1) >> 1;
        startX = tileRow;
        startY = tileCol;
        int halfY = ((this.range << 1) + 1) >> 1;
        // For range 4, offX = tileRow - 9 and offY = tileCol - 8, so the centre cell maps back
        // onto the unit's own tile.
        offX = tileRow - ((halfX << 1) + 1);
        offY = tileCol - (halfY << 1);
        distGrid = new int[(this.range << 1) + 1][(this.range << 1) + 1][1];
        for (int col = 0; col < (distGrid.length); col++) {
            for (int row = 0; row < distGrid[col].length; row++) {
                // -2 marks cells not yet reached; spreadPathWithDepth overwrites every cell it reaches.
                distGrid[col][row][0] = -2;
            }
        }

        // The first fill allows crossings within depth range - 2; computeRange then resets what it
        // reached to -1 and refills with the normal rules.
        spreadPathWithDepth(halfX, halfY, this.range, this.range - 2);
        computeRange();

        // A unit that was waiting pays the wait cost again: range 4 gives moves 2 and savedMoves
        // 4.
        if(savedState == 3) {
            savedMoves = moves;
            moves = moves - 2;
            computeRange();
        }
    }

    /**
     * Applies a hit after held definitions get their chance. Any kind-11 slot is dropped first. A
     * kind-6 slot may cut the amount by its value and is then used up; without one, a kind-15 slot
     * may cancel the hit entirely and is then used up.
     */
    public final void takeDamage(int amount, int sign) {
        int slotIndex;
        if(this.findSlot(11) != -1) {
            slotIndex = this.findSlot(11);
            this.slots[slotIndex] = -1;
        }
        int defId = -1;
        slotIndex = findSlot(6);
        if(slotIndex != -1) {
            defId = this.slots[slotIndex];
        }
        if ( defId != -1 ) {
            // Example: amount 30 with value 12 and a passing roll gives 18, and the slot clears;
            // value 40 would floor it at 0. A failed roll keeps both the slot and the full amount.
            if ( GameCanvas.randomInt(0, 100) <= DefinitionTable.definitions[defId].getPercent() ) {
                amount -= DefinitionTable.definitions[defId].getValue();
                if ( amount <= 0 ) {
                    amount = 0;
                }
                this.slots[slotIndex] = -1;
            }
        } else {
            // Kind 15 is checked only when no kind-6 definition is held.
            slotIndex = findSlot(15);
            if(slotIndex != -1) {
                defId = slots[slotIndex];
            }
            if(defId != -1) {
                if ( GameCanvas.randomInt(0, 100) <= DefinitionTable.definitions[defId].getPercent() ) {
                    this.slots[slotIndex] = -1;
                    // A cancelled hit leaves hp, hitValue, cooldown and blinkTimer as they were.
                    return;
                }
            }
        }
        // Sign -1 stores a negative hitValue, so the subtraction below adds to hp: amount 30
        // raises hp by 30 and starts no blink.
        if(sign == -1) {
            this.hitValue = -amount;
        }else {
            this.hitValue = amount;
            this.blinkTimer = 18;
            

        }
        // Every hit that lands restarts cooldown from 0.
        this.cooldown = 0;
        this.hp -= this.hitValue;
    }

    /**
     * Starts animation frameIds[index] with the repeat count and applies the first motion step at
     * once, so nextState and dir are read as they stand. An index past the table is ignored and
     * busy keeps its value.
     */
    public final void playAnim(int index, int repeats) {
        if(index < frameIds.length && frameIds[index] != -1) {
            busy = true;
            body.playRepeat(frameIds [index], repeats);
            applyMotion();
            updateBounds();
            return;
        }

    }

    /**
     * Same as playAnim but played backward; the second argument is not read, and 0 is always
     * passed on.
     */
    private void playAnimReversed(int index, int unused) {
        if(index < frameIds.length && frameIds[index] != -1) {
            busy = true;
            body.playReversed(frameIds[index], 0);
            applyMotion();
            updateBounds();
            return;
        }
    }

    /**
     * Returns the first slot whose definition has the given type, or -1; empty slots (-1) are
     * skipped before the table lookup.
     */
    public final int findSlot(int kind) {
        for(int i = 0; i < slots.length; i++) {
            if(slots[i] != -1 && kind == DefinitionTable.definitions[slots[i]].getType()) {
                return i;
            }
        }
        return -1;
    }

    public final void clearSlot(int index) {
        slots[index] = -1;
    }

    /**
     * Adds to the inherited delay unless skipNext is set, in which case exactly one call is
     * swallowed.
     */
    public final void addAccum(int amount) {
        if(skipNext) {
            skipNext = false;
            return;
        }
        delay += amount;
    }
    
}
