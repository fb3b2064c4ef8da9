import java.util.Enumeration;
import java.util.Vector;

/**
 * Turn and state logic run once per frame. Most of its state is static and exposed through public
 * fields.
 */
public final class GameEngine implements GameConstants
{
    private final byte[][][] frames;
    private final byte[][] mapBytes;
    private final int[][][] animFrames;
    private final int[] valueTable;
    private Vector cachedItems;
    private String statusText;
    private final int[][][] collisionMaps;
    private final int[][][] cellDirs;
    public static Player player;
    public static short cameraX = 0;
    public static short cameraY = 0;
    private static short scrollDx = 0;
    private static short scrollDy = 0;
    private static short scrollTargetX = 0;
    private static short scrollTargetY = 0;
    private static short viewOffsetX = 0;
    private static short viewOffsetY = 0;
    private static short viewWidth = 240;
    private static short viewHeight = 320;
    /**
     * The null cast only names the type. MAP_COLUMNS is static, so it is resolved by type and the
     * null reference is never dereferenced. Every tile-to-position conversion in this class uses
     * 20 per cell, hence the factor.
     */
    public static final int MAP_PIXEL_WIDTH = ((GameEngine) null).MAP_COLUMNS * 20;
    public static final int MAP_PIXEL_HEIGHT = ((GameEngine) null).MAP_ROWS * 20;
    public static Stage currentStage = null;
    private int viewLeft;
    private int viewTop;
    private int viewSpan;
    private short panX;
    private short panY;
    private short panSpeedX;
    private short panSpeedY;
    private short[][] tileFlags;
    private int stepCounter;
    private static boolean animating = false;
    private boolean introPan;
    private int cursorX;
    private int cursorY;
    private boolean recentering;
    private static int tickTotal = 0;
    public static int levelIndex = 0;
    private static int mapWidth = 0;
    public static int mapHeight = 0;
    private static byte[][] baseCellFlags = null;
    public static byte[][] cellFlags = null;
    private static boolean mapLoaded = false;
    private static int[][] exitZones;
    private int zoneIndex;
    public static boolean actionPending = false;
    private boolean jumping;
    int gameMode;
    public static Enemy[] enemies;
    /**
     * Slot 0 holds a projectile, slots 1 to 4 placed effects, and slots from 5 pickups.
     */
    private static Effect[] effects;
    private int actorIndex;
    private int firstRow;
    private int firstCol;
    private int gravity;
    private int lastCol;
    private int clipTop;
    private static int baseX = 0;
    private static int baseY = 0;
    private int originX;
    private int originY;
    private int frameCounter;
    private int focusTimer;
    private Vector pendingSprites;
    private int hitPoints;
    private boolean holdLeave;
    private boolean holdEnter;
    private int previousState;
    private int currentState;
    private int requestedState;
    private int lastState;
    public boolean exitReached;
    /**
     * Turn queue ordered by delay; the front entry acts next, see state 23.
     */
    private Vector activeSprites;
    private Renderer renderer;
    private boolean firstVisit;
    private int selectedCard;
    private static int alarmLevel = 0;
    private static int alarmTimer = 0;
    private int introDelay;
    private int cooldown;
    private String commandText;
    private int stageHp;
    private int sweepX;
    private int sweepY;
    private boolean reloadPending;
    /**
     * Pairs of cell coordinates filled by collectPath; entries of -1 are skipped by the targeting
     * in state 12.
     */
    private int[] bounds;
    private int targetIndex;
    private boolean projectileFired;
    private boolean lobbedShot;
    private int trapCard;
    private int bonus;
    private int choiceIndex;
    private boolean hintShown;

    /**
     * keys is tested as a bitmask. Several branches return early, which also skips the stepScroll
     * call at the end.
     */
    public final void processInput(int keys) {
        frameCounter++;
        // Keeps frameCounter within 0 to 1000.
        if (frameCounter > 1000) {
            frameCounter = 0;
        }
        // Called every frame while actionPending is set; the result is not used here.
        if (actionPending) {
            checkZone();
        }
        // While introDelay is positive the frame is consumed, and bit 0x100 restores lastState.
        // The decrement still runs after a skip, leaving -1, which the positive test also treats
        // as finished.
        if (introDelay > 0) {
            if ((keys & 0x100) != 0) {
                currentState = lastState;
                introDelay = 0;
            }
            introDelay--;
            return;
        }
        // Dying effects play their animation once, frame 92 with animation 1 and all others with
        // 0. When it reaches its end the effect is hidden and no longer dying.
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
        // introPan is false after the step, lastState is restored. The return avoids a second
        // stepScroll at the end.
        if (introPan && lastState != 2) {
            if ((keys & 0x100) != 0) {
                currentState = lastState;
                introPan = false;
            }
            stepScroll();
            if (!introPan) {
                currentState = lastState;
            }
            return;
        }
        // With holdLeave set finishEvent is skipped, and with holdEnter handleEvent is skipped.
        // With either set currentState is not advanced, so this block runs again next frame. Keys
        // are cleared so the press that caused the change is not read by the new state in the same
        // frame.
        if (requestedState != currentState) {
            if (!holdLeave) {
                finishEvent(currentState);
            }
            if (!holdEnter) {
                handleEvent(requestedState);
            }
            if (!holdLeave && !holdEnter) {
                previousState = currentState;
                currentState = requestedState;
            }
            GameCanvas.clearKeys();
            keys = 0;
        }
        // This runs only when the switch above was committed or none was pending. While holdLeave
        // or holdEnter keeps the two states apart, the state logic is skipped every frame.
        if (requestedState == currentState) {
            switch (currentState) {
                case 1:
                    // Bits 0x10 and 0x200 advance the menu; bit 0x100 resets it and leaves at
                    // once.
                    if ((keys & 0x10) == 0 && (keys & 0x200) == 0) {
                        if ((keys & 0x100) != 0) {
                            renderer.resetMenu();
                            // From state 14 the menu does not go back there. It goes to state 7
                            // while actions and cards remain, else to 15. The same rule follows
                            // every spent action below.
                            if (previousState == 14) {
                                if (player.actionsLeft != 0 && player.hand.count() != 0) {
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
                    renderer.advanceMenu();
                    if (renderer.isMenuEmpty()) {
                        // Same return rule when the menu runs out.
                        if (previousState == 14) {
                            if (player.actionsLeft != 0 && player.hand.count() != 0) {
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
                    // Bit 0x100 skips the level intro. The camera jumps to the player and zones
                    // are stepped through until one of kind 7 runs its script step.
                    if ((keys & 0x100) != 0) {
                        tileFlags = null;
                        animating = false;
                        centerOn(player.posX, player.posY);
                        while (checkZone()) {
                            if (exitZones[zoneIndex][4] == 7) {
                                runScriptStep();
                                return;
                            }
                            zoneIndex++;
                        }
                        jumping = false;
                        actionPending = false;
                        GameCanvas.sound.play(1, GameConstants.stageMusic[levelIndex], -1);
                        requestedState = 23;
                    }
                    // Without a skip, the intro waits for animation to stop, then runs a pending
                    // zone or starts the turn cycle at state 23. A skip clears animating, so this
                    // block also runs in that frame.
                    if (!animating) {
                        if (checkZone()) {
                            runScriptStep();
                            break;
                        }
                        GameCanvas.sound.play(1, GameConstants.stageMusic[levelIndex], -1);
                        requestedState = 23;
                    }
                    break;
                case 3:
                    // exitReached is cleared on every frame this state runs.
                    exitReached = false;
                    if (zoneIndex < exitZones.length) {
                        // Zone filter by field 4: in modes 1, 2 and 3 only kinds 7 and 8 run, in
                        // mode 4 only kind 7, and in any other mode every kind. Unmatched zones
                        // are skipped, one zone per frame.
                        if ((gameMode != 2 && gameMode != 1 && gameMode != 3 || exitZones[zoneIndex][4] == 7
                                || exitZones[zoneIndex][4] == 8)
                                && (gameMode != 4 || exitZones[zoneIndex][4] == 7)) {
                            runScriptStep();
                            break;
                        }
                        zoneIndex++;
                        break;
                    }
                    // Level 17 and non-zero modes leave through nextState 5 instead of advancing.
                    if (gameMode == 0 && levelIndex != 17) {
                        clearScene();
                        if (!hintShown) {
                            buildHintText();
                        }
                        // The level always advances when demoFlag is 0, and only below level 6
                        // when it is set. Past that comes state 29 unless upsellFlag is set.
                        // displayLevel is capped at the last LEVELS entry, but levelIndex is not.
                        if (GameCanvas.demoFlag == 0) {
                            int nextLevel = levelIndex + 1;
                            levelIndex = nextLevel;
                            GameCanvas.displayLevel = nextLevel;
                            if (nextLevel >= GameConstants.LEVELS.length) {
                                GameCanvas.displayLevel = GameConstants.LEVELS.length - 1;
                            }
                            requestedState = 2;
                        } else if (GameCanvas.demoFlag != 0 && levelIndex < 6) {
                            int nextLevel = levelIndex + 1;
                            levelIndex = nextLevel;
                            GameCanvas.displayLevel = nextLevel;
                            if (nextLevel >= GameConstants.LEVELS.length) {
                                GameCanvas.displayLevel = GameConstants.LEVELS.length - 1;
                            }
                            requestedState = 2;
                        } else if (GameCanvas.upsellFlag == 0) {
                            requestedState = 29;
                        } else {
                            int nextLevel = levelIndex + 1;
                            levelIndex = nextLevel;
                            GameCanvas.displayLevel = nextLevel;
                            if (nextLevel >= GameConstants.LEVELS.length) {
                                GameCanvas.displayLevel = GameConstants.LEVELS.length - 1;
                            }
                            requestedState = 2;
                        }
                        // Saving and the ammo reset happen on every branch, including the one to
                        // state 29.
                        GameCanvas.saveGame();
                        GameCanvas.resetAmmo();
                        break;
                    }
                    GameCanvas.nextState = 5;
                    return;
                case 4:
                    if ((keys & 0x100) != 0) {
                        commandText = " ";
                        clearScene();
                        GameCanvas.resetAmmo();
                        // The map is reloaded only when reloadPending is set; otherwise only the
                        // scene is cleared.
                        if (reloadPending) {
                            loadMapData(levelFiles[levelIndex]);
                            setupLevel(gameMode);
                            reloadPending = false;
                        }
                        requestedState = 2;
                        break;
                    }
                    if ((keys & 0x200) != 0) {
                        renderer.setTitleKey(483);
                        requestedState = 25;
                    }
                    break;
                case 5:
                    if (!animating) {
                        requestedState = 6;
                    }
                    break;
                case 6:
                    // The first turn draws 6 cards, each later turn 2.
                    if (firstVisit) {
                        player.hand.drawCards(6);
                        firstVisit = false;
                    } else {
                        player.hand.drawCards(2);
                    }
                    player.hand.selectNext();
                    renderer.selectCard(player.hand.getSelected());
                    requestedState = 7;
                    break;
                case 7:
                    {
                        renderer.enablePanel();
                        int choice = 0;
                        if (player.hand.count() == 0) {
                            renderer.disablePanel();
                        } else {
                            // When Renderer.hasDeck() is false, the selection is pushed to the
                            // renderer again before the deck choice is read.
                            if (!Renderer.hasDeck()) {
                                renderer.selectCard(player.hand.getSelected());
                            }
                            choice = renderer.nextDeckCard();
                        }
                        // Without 0x10 or 0x200: bit 0x40 goes to state 22, bit 0x100 to 15, and
                        // bits 8 and 2 cycle the hand while the renderer is idle.
                        if ((keys & 0x10) == 0 && (keys & 0x200) == 0) {
                            if ((keys & 0x40) != 0) {
                                requestedState = 22;
                                GameCanvas.clearKeys();
                                break;
                            }
                            if ((keys & 0x100) != 0) {
                                renderer.clearPress();
                                renderer.resetPanel();
                                requestedState = 15;
                                GameCanvas.clearKeys();
                                break;
                            }
                            if ((keys & 8) != 0 && !renderer.isAnimating()) {
                                if (player.hand.count() != 0) {
                                    GameCanvas.sound.play(0, 18, 0);
                                    player.hand.selectNext();
                                    renderer.selectCard(player.hand.getSelected());
                                    renderer.slideNext();
                                    break;
                                }
                                renderer.disablePanel();
                                break;
                            }
                            if ((keys & 2) != 0 && !renderer.isAnimating()) {
                                if (player.hand.count() != 0) {
                                    GameCanvas.sound.play(0, 18, 0);
                                    player.hand.selectPrevious();
                                    renderer.selectCard(player.hand.getSelected());
                                    renderer.slidePrevious();
                                    break;
                                }
                                renderer.disablePanel();
                            }
                            break;
                        }
                        if (!renderer.isAnimating()) {
                            if (player.hand.count() != 0) {
                                selectedCard = player.hand.getSelected();
                                // The shown cost is 0 with freeCards. Type-5 cards show their
                                // value negated, matching the delay they remove in state 8.
                                int cost = player.freeCards ? 0 : Card.definitions[selectedCard].getCost();
                                if (Card.definitions[selectedCard].getType() == 5) {
                                    cost = -Card.definitions[selectedCard].getValue();
                                }
                                renderer.setPressValue(cost);
                                // Choice 0 goes to 13, 1 plays the card, 2 slots it through 9, and
                                // 3 discards it through 10.
                                switch (choice) {
                                    case 0:
                                        requestedState = 13;
                                        break;
                                    case 1:
                                        if (Card.definitions[selectedCard].getTarget() == 0) {
                                            // Target-0 cards are refused, with message 475, on a
                                            // cell with flag 0x20 or in Player.mode 2.
                                            if ((cellFlags[player.tileX][player.tileY] & 0x20) == 0 && Player.mode != 2) {
                                                if (Card.definitions[selectedCard].getType() == 26) {
                                                    int[][] directions = null;
                                                    // Facing values 1, 2, 4 and 8 select cellDirs 0 to
                                                    // 3; any other value leaves directions null.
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
                                                    collectPath(directions, bounds, player.tileX, player.tileY, player.dir);
                                                    // A bounds[0] of -1 means the path held no target,
                                                    // which gives message 474.
                                                    if (bounds[0] != -1) {
                                                        // lobbedShot selects the shot style used in state
                                                        // 12: type 26 fires direct, type 27 lobbed.
                                                        targetIndex = 0;
                                                        lobbedShot = false;
                                                        requestedState = 12;
                                                        break;
                                                    }
                                                    renderer.setTitleKey(474);
                                                    requestedState = 24;
                                                    break;
                                                }
                                                if (Card.definitions[selectedCard].getType() == 27) {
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
                                                    collectPath(directions, bounds, player.tileX, player.tileY, player.dir);
                                                    if (bounds[0] != -1) {
                                                        targetIndex = 0;
                                                        lobbedShot = true;
                                                        requestedState = 12;
                                                        break;
                                                    }
                                                    renderer.setTitleKey(474);
                                                    requestedState = 24;
                                                    break;
                                                }
                                                if (Card.definitions[selectedCard].getType() == 25) {
                                                    requestedState = 8;
                                                    break;
                                                }
                                                // Cell coordinates in this class step by 2 between
                                                // neighbours (the ±2 moves in state 12, the
                                                // distance-2 test in state 14, the doubled radius in
                                                // state 11), so the card's reach is doubled before
                                                // cells are marked.
                                                if (markReachable(Card.definitions[selectedCard].getReach() << 1)) {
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
                                        // Every target other than 0 goes to state 8.
                                        if (Card.definitions[selectedCard].getTarget() == 2) {
                                            requestedState = 8;
                                            break;
                                        }
                                        requestedState = 8;
                                        break;
                                    case 2:
                                        // Type-11 cards cannot be slotted in Player.mode 2 or 3.
                                        if (Card.definitions[selectedCard].getType() == 11 && (Player.mode == 3 || Player.mode == 2)) {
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
                                renderer.disablePanel();
                                renderer.reset();
                                requestedState = 15;
                            }
                        }
                        GameCanvas.clearKeys();
                        break;
                    }
                case 8:
                    renderer.enablePanel();
                    renderer.setTitleKey(476);
                    // Confirm is ignored while the renderer animates; bit 0x100 backs out to 7
                    // without cost.
                    if ((keys & 0x10) == 0 && (keys & 0x200) == 0 || renderer.isAnimating()) {
                        if ((keys & 0x100) != 0 && !renderer.isAnimating()) {
                            requestedState = 7;
                            renderer.clearPress();
                        }
                    } else {
                        if (Card.definitions[player.hand.getSelected()].getType() == 13) {
                            // Type 13 lowers alarmTimer by its value, and at 0 or below the alarm
                            // is cleared entirely.
                            if ((alarmTimer -= Card.definitions[player.hand.getSelected()].getValue()) <= 0) {
                                alarmTimer = 0;
                                alarmLevel = 0;
                                setAlarm(false);
                            }
                        } else if (Card.definitions[player.hand.getSelected()].getType() == 12) {
                            // hp is clamped to maxHp after takeDamage.
                            player.takeDamage(Card.definitions[player.hand.getSelected()].getValue(), -1);
                            if (player.hp > player.maxHp) {
                                player.hp = player.maxHp;
                            }
                        } else if (Card.definitions[player.hand.getSelected()].getType() == 7 && player.maxActions <= 4) {
                            player.maxActions += Card.definitions[player.hand.getSelected()].getValue();
                            player.actionsLeft += Card.definitions[player.hand.getSelected()].getValue();
                            player.targetSlot = player.hand.getSelected();
                            player.stepsLeft = Card.definitions[player.hand.getSelected()].getChance();
                        } else if (Card.definitions[player.hand.getSelected()].getType() == 25) {
                            // Type 25 goes into the first free slot of 1 to 4. With all four
                            // visible nothing is placed, yet the card is still spent.
                            for (int i = 1; i < 5; i++) {
                                if (effects[i] == null || !effects[i].visible) {
                                    effects[i] = new Effect(player.tileX, player.tileY, 26);
                                    effects[i].timer = Card.definitions[player.hand.getSelected()].getValue();
                                    break;
                                }
                            }
                        } else if (Card.definitions[player.hand.getSelected()].getType() == 10) {
                            trapCard = player.hand.getSelected();
                        }
                        // This uses selectedCard from state 7. Type 5 removes its value from
                        // delay, floored at 0; every other type adds its cost to delay and bonus.
                        if (Card.definitions[selectedCard].getType() == 5) {
                            if (player.delay >= Card.definitions[selectedCard].getValue()) {
                                player.delay -= Card.definitions[selectedCard].getValue();
                            } else {
                                player.delay = 0;
                            }
                        } else {
                            player.addDelay(Card.definitions[selectedCard].getCost());
                            bonus += Card.definitions[selectedCard].getCost();
                        }
                        if (Card.definitions[player.hand.getSelected()].getType() == 28) {
                            player.freeCards = true;
                        }
                        // Type 8 calls drawExtra instead of removeSelected.
                        if (Card.definitions[player.hand.getSelected()].getType() == 8) {
                            player.hand.drawExtra(Card.definitions[player.hand.getSelected()].getValue(),
                                    Card.definitions[player.hand.getSelected()].getChance());
                        } else {
                            player.hand.removeSelected();
                        }
                        renderer.disablePanel();
                        if (player.hand.count() != 0) {
                            renderer.selectCard(player.hand.getSelected());
                        } else {
                            renderer.disablePanel();
                        }
                        // Every played card spends one action.
                        player.actionsLeft--;
                        if (player.actionsLeft != 0 && player.hand.count() != 0) {
                            requestedState = 7;
                        } else {
                            requestedState = 15;
                        }
                        renderer.clearPress();
                    }
                    GameCanvas.clearKeys();
                    break;
                case 9:
                    // Message 478 is shown when the cursor slot already holds a card and 477 when
                    // it is -1; placing overwrites either way.
                    if (player.slots[player.slotCursor] != -1) {
                        renderer.setTitleKey(478);
                    } else {
                        renderer.setTitleKey(477);
                    }
                    if ((keys & 0x10) == 0 && (keys & 0x200) == 0 || renderer.isAnimating()) {
                        if ((keys & 0x100) != 0 && !renderer.isAnimating()) {
                            requestedState = 7;
                            renderer.clearPress();
                        } else if ((keys & 2) != 0 && !renderer.isAnimating()) {
                            // The slot cursor wraps at both ends of 0 to slotCount - 1.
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
                        player.addDelay(Card.definitions[player.hand.getSelected()].getCost());
                        bonus += Card.definitions[player.hand.getSelected()].getCost();
                        player.slots[player.slotCursor] = player.hand.getSelected();
                        // Types 5, 9 and 15 get slotAge uses: type 5 is spent by attacks in state
                        // 11, type 9 by pushes there, and type 15 by elapsed time in state 23.
                        if (Card.definitions[player.hand.getSelected()].getType() == 5
                                || Card.definitions[player.hand.getSelected()].getType() == 9
                                || Card.definitions[player.hand.getSelected()].getType() == 15) {
                            player.slotAge[player.slotCursor] = Card.definitions[player.hand.getSelected()].getCount();
                        }
                        player.hand.removeSelected();
                        renderer.disablePanel();
                        // The cursor returns to slot 0 after each placement.
                        player.slotCursor = 0;
                        if (player.hand.count() != 0) {
                            renderer.selectCard(player.hand.getSelected());
                        } else {
                            renderer.disablePanel();
                        }
                        if (player.actionsLeft != 0 && player.hand.count() != 0) {
                            requestedState = 7;
                        } else {
                            requestedState = 15;
                        }
                        renderer.clearPress();
                    }
                    GameCanvas.clearKeys();
                    break;
                case 10:
                    renderer.enablePanel();
                    renderer.setTitleKey(479);
                    renderer.setPressValue(3);
                    if ((keys & 0x10) == 0 && (keys & 0x200) == 0 || renderer.isAnimating()) {
                        if ((keys & 0x100) != 0 && !renderer.isAnimating()) {
                            requestedState = 7;
                            renderer.clearPress();
                        }
                    } else {
                        // A discard costs a fixed 3 delay, which setPressValue(3) shows.
                        player.delay += 3;
                        bonus += 3;
                        player.actionsLeft--;
                        player.hand.removeSelected();
                        renderer.disablePanel();
                        if (player.hand.count() != 0) {
                            renderer.selectCard(player.hand.getSelected());
                        }
                        if (player.actionsLeft != 0 && player.hand.count() != 0) {
                            requestedState = 7;
                        } else {
                            requestedState = 15;
                        }
                        renderer.clearPress();
                    }
                    GameCanvas.clearKeys();
                    break;
                case 11:
                    {
                        int slot;
                        int slotCard;
                        // While a type-5 slot is held, the shown cost is 0. A confirm then spends
                        // one of that slot's uses, clearing it at zero, instead of the attack,
                        // card and action below.
                        if ((slotCard = (slot = player.findSlot(5)) != -1 ? player.slots[slot] : -1) != -1) {
                            renderer.setPressValue(0);
                        }
                        // Input waits until both the renderer and the scene are idle.
                        if (!renderer.isAnimating() && !animating) {
                            if (player.targetingEffects) {
                                centerOnDirection(effects[player.effectTargets[player.targetCursor]].posX,
                                        effects[player.effectTargets[player.targetCursor]].posY, 20);
                            } else {
                                centerOnDirection(enemies[player.enemyTargets[player.targetCursor]].posX,
                                        enemies[player.enemyTargets[player.targetCursor]].posY, 20);
                            }
                            // When advanceUnits returns true the frame ends early, skipping
                            // stepScroll.
                            if (advanceUnits()) {
                                return;
                            }
                            if (player.lunging) {
                                if (checkZone()) {
                                    runScriptStep();
                                } else if (player.actionsLeft != 0 && player.hand.count() != 0) {
                                    requestedState = 7;
                                } else {
                                    requestedState = 15;
                                }
                            } else if ((keys & 8) == 0 && (keys & 4) == 0) {
                                if ((keys & 2) == 0 && (keys & 1) == 0) {
                                    if ((keys & 0x20) == 0 && (keys & 0x100) == 0) {
                                        if ((keys & 0x10) != 0 || (keys & 0x200) != 0) {
                                            if (slotCard != -1) {
                                                player.slotAge[slot]--;
                                                if (player.slotAge[slot] == 0) {
                                                    player.clearSlot(slot);
                                                }
                                            } else {
                                                // The action and the delay are paid when the lunge
                                                // starts. The state change waits for the lunge and
                                                // is handled through player.lunging on later frames.
                                                player.lunging = true;
                                                player.addDelay(Card.definitions[player.hand.getSelected()].getCost());
                                                bonus += Card.definitions[player.hand.getSelected()].getCost();
                                                player.actionsLeft--;
                                                // Element 8 attacks raise no noise alert.
                                                if (8 != Card.definitions[player.hand.getSelected()].getElement()) {
                                                    alertFromNoise(player.tileX, player.tileY);
                                                }
                                                if (player.targetingEffects) {
                                                    player.startAttackMove(getDirectionMask(player.tileX, player.tileY,
                                                            effects[player.effectTargets[player.targetCursor]].col,
                                                            effects[player.effectTargets[player.targetCursor]].row, 0));
                                                    effects[player.effectTargets[player.targetCursor]].kill();
                                                    triggerAreaEffect(effects[player.effectTargets[player.targetCursor]].col,
                                                            effects[player.effectTargets[player.targetCursor]].row, 1,
                                                            effects[player.effectTargets[player.targetCursor]].timer, 4);
                                                    GameCanvas.sound.play(0, 9, 0);
                                                } else {
                                                    switch (Card.definitions[player.hand.getSelected()].getType()) {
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
                                                    player.startAttackMove(getDirectionMask(player.tileX, player.tileY,
                                                            enemies[player.enemyTargets[player.targetCursor]].tileRow,
                                                            enemies[player.enemyTargets[player.targetCursor]].tileCol, 0));
                                                    // Area size is (radius + 1) squared: radius 0 gives
                                                    // 1 slot, radius 1 gives 4, radius 2 gives 9. Unused
                                                    // slots stay -1 and are skipped when damage is
                                                    // applied.
                                                    int radius = Card.definitions[player.hand.getSelected()].getRadius();
                                                    int side = radius + 1;
                                                    int areaSize = side * side;
                                                    int[] targets = new int[areaSize];
                                                    for (int k = 0; k < areaSize; k++) {
                                                        targets[k] = -1;
                                                    }
                                                    targets[0] = player.enemyTargets[player.targetCursor];
                                                    int centerCol = enemies[targets[0]].tileCol;
                                                    int centerRow = enemies[targets[0]].tileRow;
                                                    if (radius > 0) {
                                                        int found = 1;
                                                        // The search box spans radius cells each way,
                                                        // doubled for the 2-per-cell coordinates; e.g.
                                                        // radius 1 around column 10 covers columns 8 to 12.
                                                        int minCol = centerCol - (radius << 1);
                                                        int minRow = centerRow - (radius << 1);
                                                        int maxCol = centerCol + (radius << 1);
                                                        int maxRow = centerRow + (radius << 1);
                                                        for (int k = 0; k < enemies.length; k++) {
                                                            // Besides being alive, inside the box and passing
                                                            // canMoveDirection from the player, an extra target
                                                            // must differ from the centre in both row and
                                                            // column. This also keeps the first target from
                                                            // being added twice.
                                                            if (enemies[k].alive && enemies[k].tileRow >= minRow
                                                                    && enemies[k].tileRow <= maxRow && enemies[k].tileCol >= minCol
                                                                    && enemies[k].tileCol <= maxCol && canMoveDirection(player.tileX, player.tileY,
                                                                    enemies[k].tileRow, enemies[k].tileCol,
                                                                    directionBetween(player.tileX, player.tileY, enemies[k].tileRow, enemies[k].tileCol))
                                                                    && enemies[k].tileCol != centerCol && enemies[k].tileRow != centerRow) {
                                                                targets[found] = k;
                                                                found++;
                                                            }
                                                        }
                                                    }
                                                    // Each of count rolls hits when randomBetween(0,
                                                    // 100) is at most chance, and damage is value times
                                                    // the hits; e.g. count 3, value 10 and two hits give
                                                    // 20. Element 6 also adds one delay to every target
                                                    // per hit.
                                                    int damage = 0;
                                                    for (int k = 0; k < Card.definitions[player.hand.getSelected()].getCount(); k++) {
                                                        if (randomBetween(0, 100) <= Card.definitions[player.hand.getSelected()].getChance()) {
                                                            if (Card.definitions[player.hand.getSelected()].getElement() == 6) {
                                                                for (int m = 0; m < areaSize; m++) {
                                                                    if (targets[m] != -1) {
                                                                        enemies[targets[m]].delay++;
                                                                    }
                                                                }
                                                            }
                                                            damage += Card.definitions[player.hand.getSelected()].getValue();
                                                        }
                                                    }
                                                    if (Card.definitions[player.hand.getSelected()].getElement() == 6) {
                                                        // slowed units change the turn order, so the queue is rebuilt
                                                        activeSprites.removeElement(player);
                                                        activeSprites.trimToSize();
                                                        insertSorted(player);
                                                        // Kinds 6, 7 and 9 are neither removed nor
                                                        // reinserted, so they keep their queue positions.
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
                                                        // After the rebuild turnOrder is renumbered from 1
                                                        // in queue order.
                                                        int order = 1;
                                                        Enumeration enumeration = activeSprites.elements();
                                                        while (enumeration.hasMoreElements()) {
                                                            ((Sprite) enumeration.nextElement()).turnOrder = order;
                                                            order++;
                                                        }
                                                    }
                                                    for (int k = 0; k < areaSize; k++) {
                                                        if (targets[k] != -1) {
                                                            // Element 9 deals double damage to targets whose
                                                            // canRetreat is set.
                                                            if (Card.definitions[player.hand.getSelected()].getElement() == 9 && enemies[targets[k]].canRetreat) {
                                                                enemies[targets[k]].takeDamage(damage << 1, 0, Card.definitions[player.hand.getSelected()].getElement());
                                                            } else {
                                                                enemies[targets[k]].takeDamage(damage, 0, Card.definitions[player.hand.getSelected()].getElement());
                                                            }
                                                            if (Card.definitions[player.hand.getSelected()].getElement() == 4 && !enemies[targets[k]].canAttack) {
                                                                enemies[targets[k]].playIdleAnim();
                                                            }
                                                            // Element 7 pushes each target one step in the
                                                            // player's facing direction instead of engaging the
                                                            // hero.
                                                            if (Card.definitions[player.hand.getSelected()].getElement() == 7) {
                                                                enemies[targets[k]].stepDirection(player.dir);
                                                            } else {
                                                                enemies[targets[k]].engageHero();
                                                            }
                                                        }
                                                    }
                                                    int pushSlot;
                                                    int pushCard;
                                                    // A held type-9 slot spends one use per attack and
                                                    // pushes every target once more in the facing
                                                    // direction, so with element 7 a target is pushed
                                                    // twice.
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
                                                player.hand.removeSelected();
                                                if (player.hand.count() != 0) {
                                                    renderer.selectCard(player.hand.getSelected());
                                                } else {
                                                    renderer.disablePanel();
                                                }
                                                renderer.clearPress();
                                            }
                                        }
                                    } else {
                                        Player.resetState();
                                        renderer.clearPress();
                                        requestedState = 7;
                                    }
                                } else {
                                    // Past the last target the cursor wraps to 0 and swaps to the
                                    // other list, effects or enemies, when that list exists.
                                    focusTimer = 0;
                                    player.targetCursor++;
                                    int targetCount = player.targetingEffects ? player.effectTargets.length : player.enemyTargets.length;
                                    if (player.targetCursor >= targetCount) {
                                        player.targetCursor = 0;
                                        if (player.targetingEffects && player.enemyTargets != null) {
                                            player.targetingEffects = false;
                                        } else if (!player.targetingEffects && player.effectTargets != null) {
                                            player.targetingEffects = true;
                                        }
                                    }
                                }
                            } else {
                                focusTimer = 0;
                                // Before the first target the cursor lands on the last entry of
                                // the other list when it exists, otherwise on the last of the same
                                // list.
                                player.targetCursor--;
                                if (player.targetCursor < 0) {
                                    if (player.targetingEffects && player.enemyTargets != null) {
                                        player.targetCursor = player.enemyTargets.length - 1;
                                        player.targetingEffects = false;
                                    } else if (player.targetingEffects && player.enemyTargets == null) {
                                        player.targetCursor = player.effectTargets.length - 1;
                                    } else if (!player.targetingEffects && player.effectTargets == null) {
                                        player.targetCursor = player.enemyTargets.length - 1;
                                    } else {
                                        player.targetCursor = player.effectTargets.length - 1;
                                        player.targetingEffects = true;
                                    }
                                }
                            }
                            GameCanvas.clearKeys();
                        }
                        break;
                    }
                case 12:
                    // bounds holds (a, b) pairs and targetIndex is always the even index of the
                    // current pair. The camera uses b for x and a for y, at 20 per cell.
                    centerOnDirection(bounds[targetIndex + 1] * 20, bounds[targetIndex] * 20, 5);
                    if (!projectileFired) {
                        boolean matched = false;
                        // Bit 8 picks the pair with the same first value and a second value 2
                        // higher, or failing that any pair whose second value is 2 higher. Bit 2
                        // does the same with -2 on the second value, and bits 1 and 4 with -2 and
                        // +2 on the first.
                        if ((keys & 8) != 0) {
                            for (int k = 1; k < bounds.length; k += 2) {
                                if (bounds[k - 1] == bounds[targetIndex] && bounds[k] == bounds[targetIndex + 1] + 2) {
                                    matched = true;
                                    targetIndex = k - 1;
                                    break;
                                }
                            }
                            if (!matched) {
                                for (int k = 1; k < bounds.length; k += 2) {
                                    if (bounds[k] == bounds[targetIndex + 1] + 2) {
                                        targetIndex = k - 1;
                                        break;
                                    }
                                }
                            }
                        } else if ((keys & 2) != 0) {
                            for (int k = 1; k < bounds.length; k += 2) {
                                if (bounds[k] > -1 && bounds[k - 1] == bounds[targetIndex] && bounds[k] == bounds[targetIndex + 1] - 2) {
                                    matched = true;
                                    targetIndex = k - 1;
                                    break;
                                }
                            }
                            if (!matched) {
                                for (int k = 1; k < bounds.length; k += 2) {
                                    if (bounds[k] > -1 && bounds[k] == bounds[targetIndex + 1] - 2) {
                                        targetIndex = k - 1;
                                        break;
                                    }
                                }
                            }
                        } else if ((keys & 1) != 0) {
                            for (int k = 0; k < bounds.length; k += 2) {
                                if (bounds[k] > -1 && bounds[k + 1] == bounds[targetIndex + 1] && bounds[k] == bounds[targetIndex] - 2) {
                                    matched = true;
                                    targetIndex = k;
                                    break;
                                }
                            }
                            if (!matched) {
                                for (int k = 0; k < bounds.length; k += 2) {
                                    if (bounds[k] > -1 && bounds[k] == bounds[targetIndex] - 2) {
                                        targetIndex = k;
                                        break;
                                    }
                                }
                            }
                        } else if ((keys & 4) != 0) {
                            for (int k = 0; k < bounds.length; k += 2) {
                                if (bounds[k] > -1 && bounds[k + 1] == bounds[targetIndex + 1] && bounds[k] == bounds[targetIndex] + 2) {
                                    matched = true;
                                    targetIndex = k;
                                    break;
                                }
                            }
                            if (!matched) {
                                for (int k = 0; k < bounds.length; k += 2) {
                                    if (bounds[k] > -1 && bounds[k] == bounds[targetIndex] + 2) {
                                        targetIndex = k;
                                        break;
                                    }
                                }
                            }
                        }
                        if ((keys & 0x10) == 0 && (keys & 0x200) == 0 || renderer.isAnimating()) {
                            if ((keys & 0x100) != 0 && !renderer.isAnimating()) {
                                requestedState = 7;
                                renderer.clearPress();
                            }
                        } else {
                            // A lobbed shot passes 0 and true, a direct one 40 and false; both
                            // start 20 less on y than the player's cell.
                            int mask = getDirectionMask(player.tileX, player.tileY, bounds[targetIndex], bounds[targetIndex + 1], 0);
                            if (lobbedShot) {
                                player.startAttackMove(mask);
                                buildCurve(player.tileY * 20, player.tileX * 20 - 20, bounds[targetIndex + 1] * 20, bounds[targetIndex] * 20, 0, mask);
                                spawnProjectile(player.tileX, player.tileY, bounds[targetIndex], bounds[targetIndex + 1], true);
                            } else {
                                player.startAttackMove(getDirectionMask(player.tileX, player.tileY, bounds[targetIndex], bounds[targetIndex + 1], 0));
                                buildCurve(player.tileY * 20, player.tileX * 20 - 20, bounds[targetIndex + 1] * 20, bounds[targetIndex] * 20, 40, mask);
                                spawnProjectile(player.tileX, player.tileY, bounds[targetIndex], bounds[targetIndex + 1], false);
                            }
                            // The projectile's timer carries the card value.
                            effects[0].timer = Card.definitions[player.hand.getSelected()].getValue();
                            projectileFired = true;
                        }
                    } else if (effects[0] != null) {
                        player.handleInput(0);
                        if (Card.definitions[player.hand.getSelected()].getElement() == 3) {
                            spreadPathEffect(3);
                        } else {
                            spreadPathEffect(4);
                        }
                    } else {
                        if (advanceUnits()) {
                            return;
                        }
                        player.actionsLeft--;
                        player.addDelay(Card.definitions[player.hand.getSelected()].getCost());
                        bonus += Card.definitions[player.hand.getSelected()].getCost();
                        player.hand.removeSelected();
                        renderer.disablePanel();
                        if (player.hand.count() != 0) {
                            renderer.selectCard(player.hand.getSelected());
                        } else {
                            renderer.disablePanel();
                        }
                        if (checkZone()) {
                            runScriptStep();
                        } else if (player.actionsLeft != 0 && player.hand.count() != 0) {
                            requestedState = 7;
                        } else {
                            requestedState = 15;
                        }
                        renderer.clearPress();
                    }
                    GameCanvas.clearKeys();
                    break;
                case 13:
                    // Player.mode 7 moves the camera at speed 2 instead of 5.
                    if (Player.mode == 7) {
                        centerOnDirectionSpeed(player.posX, player.posY, player.dir, 2);
                    } else {
                        centerOnDirectionSpeed(player.posX, player.posY, player.dir, 5);
                    }
                    if ((keys & 0x100) != 0) {
                        // With no move spent yet (moves equals range, or saved state 3 with full
                        // range), 0x100 returns to the cards. After a move it undoes that move
                        // instead, provided no attack has happened.
                        if (player.moves == player.range || player.savedState == 3 && player.savedMoves == player.range) {
                            player.restoreState();
                            markReachable(10);
                            requestedState = 7;
                            renderer.clearPress();
                            if (player.hand.count() != 0) {
                                renderer.selectCard(player.hand.getSelected());
                            } else {
                                renderer.disablePanel();
                            }
                        } else if (!player.attacked) {
                            // The undo puts the player back on prevX, prevY, so an effect there
                            // that the move had highlighted is unhighlighted, or it would fire at
                            // once.
                            for (int i = 1; i < 5; i++) {
                                if (effects[i] != null && effects[i].visible && effects[i].highlighted && player.prevY == effects[i].row
                                        && player.prevX == effects[i].col) {
                                    effects[i].highlighted = false;
                                }
                            }
                            player.restoreState();
                            focusOn(player.posX, player.posY, player.dir);
                            tileFlags = null;
                            animating = false;
                            markReachable(10);
                            GameCanvas.clearKeys();
                        }
                    } else if ((keys & 0x40) != 0 && !player.busy) {
                        requestedState = 22;
                    } else if ((keys & 0x20) != 0) {
                        // In Player.mode 3, bit 0x20 ends waiting unless the cell has flag 0x20.
                        // Landing on a cell with flag 0x40 sets alarmLevel and alarmTimer to 100
                        // and calls notifyMonsters.
                        if (Player.mode == 3) {
                            if ((cellFlags[player.tileX][player.tileY] & 0x20) == 0) {
                                player.endWait();
                                updatePlayerCell();
                                if ((cellFlags[player.tileX][player.tileY] & 0x40) == 64) {
                                    alarmLevel = 100;
                                    alarmTimer = 100;
                                    notifyMonsters(player.tileX, player.tileY, player.tileX, player.tileY, 12, true);
                                }
                            }
                        } else if (Player.mode == 2) {
                            player.startSwing();
                            GameCanvas.sound.play(0, 11, 0);
                            alertFromNoise(player.tileX, player.tileY);
                        } else if (player.findSlot(11) == -1) {
                            player.beginWait();
                            updatePlayerCell();
                        }
                        GameCanvas.clearKeys();
                    }
                    player.handleInput(keys);
                    // Slots 1 to 4 hold placed effects. A freshly placed one is not highlighted,
                    // so it cannot fire under the player who placed it. It becomes highlighted
                    // only once the player has moved off its cell, and then fires when that cell
                    // is entered again.
                    for (int i = 1; i < 5; i++) {
                        if (effects[i] != null && effects[i].visible) {
                            if (effects[i].highlighted) {
                                if (player.tileX == effects[i].col && player.tileY == effects[i].row) {
                                    // The player snaps onto the effect's cell, and the movement
                                    // ends here because moves is zeroed and attacked is set.
                                    player.posY = effects[i].col * 20;
                                    player.posX = effects[i].row * 20;
                                    effects[i].kill();
                                    triggerAreaEffect(effects[i].col, effects[i].row, 1, effects[i].timer, 4);
                                    GameCanvas.sound.play(0, 9, 0);
                                    player.moves = 0;
                                    player.attacked = true;
                                    player.computeRange();
                                }
                            } else if (player.prevY == effects[i].row && player.prevX == effects[i].col
                                    && (player.tileY != effects[i].row || player.tileX != effects[i].col)) {
                                effects[i].highlighted = true;
                            }
                        }
                    }
                    updateGates();
                    // Pickups of frame 32 from slot 5 on are collected when stepped on, and
                    // matched in collisionMaps by entries of x, y, item and id.
                    for (int i = 5; i < effects.length; i++) {
                        if (effects[i] != null && effects[i].visible && effects[i].frame == 32 && player.tileX == effects[i].col
                                && player.tileY == effects[i].row) {
                            effects[i].visible = false;
                            for (int k = 0; k < collisionMaps[levelIndex].length; k++) {
                                if (collisionMaps[levelIndex][k][1] == player.tileY && collisionMaps[levelIndex][k][0] == player.tileX) {
                                    // Items 99 to 102 use strings 521 to 524; any other item is a
                                    // card and shows its name.
                                    switch (collisionMaps[levelIndex][k][2]) {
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
                                                    + GameCanvas.strings[Card.definitions[collisionMaps[levelIndex][k][2]].getNameId()];
                                            break;
                                    }
                                    // slotLists is indexed by levelIndex - 6, so a pickup needs
                                    // levelIndex of at least 6. The id is recorded only while the
                                    // list's first element is below the level's pickup count.
                                    if (((Integer) GameCanvas.slotLists[levelIndex - 6].firstElement()).intValue()
                                            < collisionMaps[levelIndex].length) {
                                        GameCanvas.slotLists[levelIndex - 6].addElement(new Integer(collisionMaps[levelIndex][k][3]));
                                    }
                                    cachedItems.addElement(new Integer(collisionMaps[levelIndex][k][2]));
                                    choiceIndex = 0;
                                    player.attacked = true;
                                }
                            }
                        }
                    }
                    // The facing is refreshed except while busy or in pose 6 or 7.
                    if (!player.busy && Player.pose != 6 && Player.pose != 7) {
                        player.setDirection(player.dir);
                    }
                    if ((keys & 0x10) != 0 || (keys & 0x200) != 0) {
                        // Confirm leads to state 14 only when idle and in Player.mode 1, 2 or 3;
                        // the key is consumed either way.
                        if (!player.busy && (Player.mode == 1 || Player.mode == 3 || Player.mode == 2)) {
                            requestedState = 14;
                        }
                        GameCanvas.clearKeys();
                    }
                    // Zones are checked only when the player is not busy, so a zone reached
                    // mid-animation runs after it ends.
                    if (checkZone() && !player.busy) {
                        runScriptStep();
                    }
                    break;
                case 14:
                    {
                        centerOnDirectionSpeed(player.posX, player.posY, player.dir, 5);
                        player.handleInput(0);
                        if (!player.busy && advanceUnits()) {
                            return;
                        }
                        int target = 0;
                        // A guard is possible only when not fleeing or busy and outside
                        // Player.mode 2 and 3. It picks the first live enemy at distance 2 in the
                        // facing direction whose state is not 4.
                        if (!player.fleeing && !player.busy) {
                            player.guarding = false;
                            if (Player.mode != 2 && Player.mode != 3) {
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i].alive && manhattanDistance(player.tileX, player.tileY, enemies[i].tileRow, enemies[i].tileCol) == 2
                                            && canMoveDirection(player.tileX, player.tileY, enemies[i].tileRow, enemies[i].tileCol, player.dir)
                                            && enemies[i].state != 4) {
                                        player.guarding = true;
                                        target = i;
                                        break;
                                    }
                                }
                            }
                        } else {
                            player.guarding = false;
                        }
                        if ((keys & 0x20) != 0) {
                            if (player.guarding) {
                                GameCanvas.sound.play(0, 15, 3);
                                // The guarded strike deals 30 with element 4 and pushes the enemy,
                                // and only when that enemy is not moving.
                                if (!enemies[target].isMoving) {
                                    player.guarding = false;
                                    enemies[target].takeDamage(30, 0, 4);
                                    enemies[target].stepDirection(player.dir);
                                    player.startDying(target);
                                }
                            }
                            GameCanvas.clearKeys();
                        } else if (!player.busy && checkZone()) {
                            runScriptStep();
                        } else if (Player.mode != 2) {
                            player.setDirection(keys);
                        }
                        markReachable(10);
                        // Bit 0x100 returns to state 13 before any cost is paid.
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
                        player.addDelay(Card.definitions[player.hand.getSelected()].getCost());
                        bonus += Card.definitions[player.hand.getSelected()].getCost();
                        player.actionsLeft--;
                        player.hand.removeSelected();
                        if (player.hand.count() != 0) {
                            renderer.selectCard(player.hand.getSelected());
                        } else {
                            renderer.disablePanel();
                        }
                        // On level 14 in modes 0 and 4 the message depends on Manhattan distance
                        // from (5, 13). Up to 8 gives layout[38], up to 16 [37], up to 24 [36],
                        // and beyond that [35]; e.g. distance 10 gives [37]. State 1 then returns
                        // to 7 or 15 through its previousState 14 rule.
                        if (levelIndex == 14 && (gameMode == 0 || gameMode == 4)) {
                            int distance;
                            if ((distance = manhattanDistance(player.tileX, player.tileY, 5, 13)) <= 8) {
                                renderer.setPressValue(MapLayout.layout[38]);
                            } else if (distance <= 16) {
                                renderer.setPressValue(MapLayout.layout[37]);
                            } else if (distance <= 24) {
                                renderer.setPressValue(MapLayout.layout[36]);
                            } else if (distance > 24) {
                                renderer.setPressValue(MapLayout.layout[35]);
                            }
                            requestedState = 1;
                            renderer.clearPress();
                            break;
                        }
                        if (player.actionsLeft != 0 && player.hand.count() != 0) {
                            requestedState = 7;
                        } else {
                            requestedState = 15;
                        }
                        renderer.clearPress();
                        break;
                    }
                case 15:
                    renderer.active = true;
                    if (!renderer.isAnimating()) {
                        int choice = renderer.nextSelection();
                        if ((keys & 0x10) == 0 && (keys & 0x200) == 0) {
                            // Bit 0x100 goes back to the cards only while actions remain and
                            // choice is not 0.
                            if ((keys & 0x100) != 0 && player.actionsLeft > 0) {
                                if (choice != 0) {
                                    if (player.hand.count() != 0) {
                                        renderer.selectCard(player.hand.getSelected());
                                        requestedState = 7;
                                        renderer.active = false;
                                    } else {
                                        renderer.disablePanel();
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
                                    // Ending a turn without spending any action adds 4 delay.
                                    if (player.actionsLeft == player.maxActions) {
                                        player.delay += 4;
                                        bonus += 4;
                                    }
                                    requestedState = 23;
                                    renderer.active = false;
                                    player.hand.endTurn();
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
                case 17:
                    if ((keys & 2) != 0) {
                        renderer.prevOption();
                    } else if ((keys & 8) != 0) {
                        renderer.nextOption();
                    } else if ((keys & 1) != 0) {
                        renderer.scrollLinesUp();
                    } else if ((keys & 4) != 0) {
                        renderer.scrollLinesDown();
                    } else if ((keys & 0x100) != 0) {
                        requestedState = previousState;
                    }
                    GameCanvas.clearKeys();
                    break;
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
                case 20:
                    if ((keys & 0x100) != 0) {
                        // Bit 0x100 cycles difficulty through 1, 2, 3 and back to 1. The loop
                        // below runs that many enemy steps per frame.
                        if (++GameCanvas.difficulty > 3) {
                            GameCanvas.difficulty = 1;
                        }
                        GameCanvas.clearKeys();
                        break;
                    }
                    // While animating, the frame waits if the enemy sits at its attack delay or
                    // has moved this turn.
                    if (animating && (enemies[actorIndex].actionPoints == enemies[actorIndex].attackDelay || enemies[actorIndex].movedThisTurn)) {
                        break;
                    }
                    for (int i = 0; i < GameCanvas.difficulty; i++) {
                        if (!enemies[actorIndex].actionPending && !enemies[actorIndex].rangedAttack) {
                            if (advanceUnits()) {
                                return;
                            }
                            if (enemies[actorIndex].alive) {
                                // Each finished action uses up one phase and one noteSequence
                                // entry. At 0 phases the turn passes back to state 23.
                                enemies[actorIndex].phase--;
                                enemies[actorIndex].noteSequence.selectNext();
                                enemies[actorIndex].noteSequence.removeSelected();
                            }
                            if (enemies[actorIndex].phase <= 0) {
                                requestedState = 23;
                                break;
                            }
                            // Each new action gets 3 action points.
                            enemies[actorIndex].actionPoints = 3;
                            enemies[actorIndex].actionPending = true;
                        } else {
                            // An enemy on a live placed effect in slots 1 to 4 sets it off and
                            // loses its remaining action points.
                            for (int k = 1; k < 5; k++) {
                                if (effects[k] != null && effects[k].visible && !effects[k].dead && enemies[actorIndex].tileRow == effects[k].col
                                        && enemies[actorIndex].tileCol == effects[k].row) {
                                    effects[k].kill();
                                    triggerAreaEffect(effects[k].col, effects[k].row, 1, effects[k].timer, 4);
                                    GameCanvas.sound.play(0, 9, 0);
                                    enemies[actorIndex].actionPoints = 0;
                                }
                            }
                            player.handleInput(0);
                            enemies[actorIndex].updateScreenPos();
                            enemies[actorIndex].takeTurn();
                            updateGates();
                            if (enemies[actorIndex].attackedThisTurn) {
                                centerOnDirection(player.posX, player.posY, 20);
                            } else {
                                centerOn(enemies[actorIndex].posX, enemies[actorIndex].posY);
                            }
                            if (enemies[actorIndex].rangedAttack) {
                                // A ranged attack spawns the projectile once, when slot 0 is empty
                                // and the scene is idle. It starts 10 less on y than the enemy's
                                // cell, and its timer carries bonusDamage.
                                if (effects[0] == null) {
                                    if (!animating) {
                                        int mask = getDirectionMask(enemies[actorIndex].tileRow, enemies[actorIndex].tileCol, player.tileX, player.tileY, 0);
                                        buildCurve(enemies[actorIndex].tileCol * 20, enemies[actorIndex].tileRow * 20 - 10, player.tileY * 20, player.tileX * 20, 0, mask);
                                        spawnProjectile(enemies[actorIndex].tileRow, enemies[actorIndex].tileCol, player.tileX, player.tileY, true);
                                        effects[0].timer = enemies[actorIndex].bonusDamage;
                                    }
                                } else {
                                    spreadPathEffect(4);
                                    // rangedAttack ends once the projectile slot is empty again.
                                    if (effects[0] == null) {
                                        enemies[actorIndex].rangedAttack = false;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 22:
                    if (!animating) {
                        boolean moved = false;
                        if ((keys & 8) != 0 && !renderer.isAnimating()) {
                            // Panning moves 96 >> 3 = 12 units per frame for each held direction.
                            panSpeedX = 96;
                            scrollBy(panSpeedX >> 3, 0);
                            moved = true;
                        }
                        if ((keys & 2) != 0 && !renderer.isAnimating()) {
                            panSpeedX = -96;
                            // The step is the negated shift of the magnitude rather than panSpeedX
                            // >> 3, so both directions move by the same amount. >> rounds toward
                            // negative infinity: -100 >> 3 is -13 while -(100 >> 3) is -12. For
                            // the fixed 96 both give 12.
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
                            // Same symmetric shift as the horizontal pan.
                            scrollBy(0, -(-panSpeedY >> 3));
                            moved = true;
                        }
                        if (!moved) {
                            panSpeedX = 0;
                            panSpeedY = 0;
                        }
                        scrollDx = 0;
                        scrollDy = 0;
                        if ((keys & 0x40) == 0 && (keys & 0x100) == 0 || renderer.isAnimating()) {
                            break;
                        }
                        // Returning to 7 or 15 leaves the camera where it was panned; other states
                        // recenter on the player.
                        if (previousState != 7 && previousState != 15) {
                            recentering = true;
                            centerOnDirectionSpeed(player.posX, player.posY, player.dir, 20);
                        }
                        requestedState = previousState;
                    }
                    break;
                case 23:
                    {
                        Sprite first;
                        // activeSprites is kept in turn order, so the front sprite's delay is the
                        // time until the next actor. That amount is taken off the player, every
                        // enemy, a type-15 slot and the alarm together. firstElement throws
                        // NoSuchElementException on an empty Vector, so the queue must not be
                        // empty here.
                        if ((first = (Sprite) activeSprites.firstElement()).delay > 0) {
                            int elapsed = first.delay;
                            // alarmTimer is recomputed from alarmLevel, not from its previous
                            // value, at 3 per elapsed unit. For example, level 100 with 40 elapsed
                            // gives -20, which turns the alarm off. While isAlarmSuppressed() is
                            // true the timer is left untouched.
                            if (alarmLevel > 0 && !isAlarmSuppressed() && (alarmTimer = alarmLevel - elapsed * 3) <= 0) {
                                setAlarm(false);
                            }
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
                            // On level 12 stageHp counts down by elapsed time. At 0 state 28
                            // starts and the frame ends.
                            if (levelIndex == 12) {
                                stageHp -= elapsed;
                                if (stageHp <= 0) {
                                    requestedState = 28;
                                    return;
                                }
                            }
                        }
                        // A player whose delay has run out is moved to the front, so on a tie with
                        // an enemy the player acts first.
                        if (player.delay <= 0) {
                            activeSprites.removeElement(player);
                            activeSprites.insertElementAt(player, 0);
                            first = player;
                        }
                        // The player's turn goes through state 5, which waits for animation to
                        // stop before state 6 draws cards.
                        if (first instanceof Player) {
                            requestedState = 5;
                            break;
                        }
                        // An enemy turn starts by drawing two entries into its noteSequence; state
                        // 20 discards one per finished phase.
                        Enemy next = (Enemy) activeSprites.firstElement();
                        next.noteSequence.drawCards(2);
                        next.noteSequence.selectNext();
                        requestedState = 20;
                        break;
                    }
                case 24:
                    // Any of 0x100, 0x10 or 0x200 dismisses the message once the renderer is idle.
                    if ((keys & 0x100) == 0 && (keys & 0x10) == 0 && (keys & 0x200) == 0 || renderer.isAnimating()) {
                        break;
                    }
                    requestedState = 7;
                    renderer.clearPress();
                    break;
                case 25:
                    if ((keys & 0x10) == 0 && (keys & 0x200) == 0) {
                        if ((keys & 0x100) != 0) {
                            requestedState = previousState;
                        }
                        break;
                    }
                    // Coming from state 18 in mode 0 below level 17 advances the level with the
                    // same demoFlag limit as state 3, then saves.
                    if (previousState == 18 && gameMode == 0 && levelIndex < 17) {
                        if (GameCanvas.demoFlag == 0) {
                            int nextLevel = levelIndex + 1;
                            levelIndex = nextLevel;
                            GameCanvas.displayLevel = nextLevel;
                            if (nextLevel >= GameConstants.LEVELS.length) {
                                GameCanvas.displayLevel = GameConstants.LEVELS.length - 1;
                            }
                        } else if (GameCanvas.demoFlag != 0 && levelIndex < 6) {
                            int nextLevel = levelIndex + 1;
                            levelIndex = nextLevel;
                            GameCanvas.displayLevel = nextLevel;
                            if (nextLevel >= GameConstants.LEVELS.length) {
                                GameCanvas.displayLevel = GameConstants.LEVELS.length - 1;
                            }
                        }
                        GameCanvas.saveGame();
                        GameCanvas.resetAmmo();
                    }
                    // pendingEnd with demoFlag 0 leads to nextState 6, any demoFlag to state 29,
                    // otherwise to nextState 5.
                    if (GameCanvas.pendingEnd && GameCanvas.demoFlag == 0) {
                        GameCanvas.nextState = 6;
                        break;
                    }
                    if (GameCanvas.demoFlag != 0) {
                        requestedState = 29;
                        break;
                    }
                    GameCanvas.nextState = 5;
                    break;
                case 26:
                    // Counts down one per frame, then returns to previousState.
                    cooldown--;
                    if (cooldown <= 0) {
                        requestedState = previousState;
                    }
                    break;
                case 27:
                    // Same menu handling as state 1, but it always returns to previousState.
                    if ((keys & 0x10) == 0 && (keys & 0x200) == 0) {
                        if ((keys & 0x100) != 0) {
                            renderer.resetMenu();
                            requestedState = previousState;
                        }
                        break;
                    }
                    renderer.advanceMenu();
                    if (renderer.isMenuEmpty()) {
                        requestedState = previousState;
                    }
                    GameCanvas.clearKeys();
                    break;
                case 28:
                    {
                        // The sweep's row is sweepY / 20 + 10, and it hits the column sweepX / 20
                        // and the one 2 on; e.g. sweepY 40 gives row 12.
                        int sweepRow = sweepY / 20 + 10;
                        int sweepCol = sweepX / 20;
                        // frozen and deathPending make each unit take the 150 damage only once.
                        if (!player.frozen && player.tileX == sweepRow && (player.tileY == sweepCol || player.tileY == sweepCol + 2)) {
                            player.takeDamage(150, 0);
                            player.playAnimation(4);
                            player.frozen = true;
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
                        // The sweep moves 20 per frame with the camera 200 ahead. It ends once
                        // sweepY passes mapHeight * 20 + 200.
                        sweepY += 20;
                        centerOn(sweepX, sweepY + 200);
                        if (sweepY > mapHeight * 20 + 200) {
                            requestedState = 23;
                        }
                        break;
                    }
                case 29:
                    if ((keys & 0x100) != 0) {
                        GameCanvas.nextState = 5;
                        break;
                    }
                    // The link is offered only when demoFlag is 2.
                    if ((keys & 0x200) != 0 && GameCanvas.demoFlag == 2) {
                        boolean launched = false;
                        try {
                            GameCanvas.leftApp = true;
                            // leftApp is set before the request. A true result from
                            // platformRequest means the MIDlet must exit before the request can
                            // proceed, so it is destroyed. A thrown exception leaves launched
                            // false and the screen stays.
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
        // Runs on every frame that reaches the end; the early returns skip it.
        stepScroll();
    }
}
