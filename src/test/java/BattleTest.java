import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Collections;
import java.util.Vector;

import org.junit.Test;

/**
 * Battles as GameCanvas runs them: level set, state 18 entered, keys pressed. Level 0 is the first
 * training map (one guard at row 11, column 11, facing down), level 6 the first mission.
 */
public class BattleTest {
    /**
     * Works only for int fields; any other field type fails the cast.
     */
    private static int num(Object target, String field) throws Exception {
        return ((Integer) GameRun.read(target, field)).intValue();
    }

    /**
     * Hand size is the length of the deck's hand vector.
     */
    private static int hand(Object player) throws Exception {
        return ((Vector) GameRun.read(GameRun.read(player, "deck"), "hand")).size();
    }

    /**
     * Waits for the engine and its renderer to settle in a state, as a player waits for the screen
     * before a key (a sliding panel drops fire); dialogs on the way are paged with fire.
     */
    private static void until(GameRun game, Object engine, int state) throws Exception {
        // Gives up after 600 rounds of at least 100 ms, about a minute.
        for (int i = 0; i < 600; i++) {
            int now = num(engine, "state");
            // All four must hold: a key pressed while a state change is pending, the view scrolls,
            // or the renderer animates can be lost.
            if (now == state && num(engine, "requestedState") == state && !((Boolean) game.get("GameEngine", "scrolling")).booleanValue()
                    && !((Boolean) GameRun.read(GameRun.read(engine, "renderer"), "animating")).booleanValue()) {
                // One more frame of slack before the caller presses.
                Thread.sleep(100);
                return;
            }
            // States 1 and 27 are dialogs, paged with fire so the wait can go on.
            if (now == 1 || now == 27) {
                game.press(GameRun.FIRE);
            } else {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("engine state " + state + " not reached; at " + num(engine, "state"));
    }

    /**
     * Starts the level and skips its dialogs and intro up to the first card choice. The given
     * cards are drawn first.
     */
    private static Object turn(GameRun game, int level, int... first) throws Exception {
        Object engine = game.battle(level);
        // The battle has shuffled the deck; the tests draw it in the pool's order, pistols first.
        Vector pile = (Vector) GameRun.read(GameRun.read(GameRun.read(engine, "player"), "deck"), "drawPile");
        // Ascending card ids, so the pistols come first.
        Collections.sort(pile);
        // Runs backwards, inserting each at the top, so first[0] ends on top: {34, 38, 46} leaves
        // the pile starting 34, 38, 46. Only one copy of each is moved; further copies stay in
        // sorted place.
        for (int i = first.length - 1; i >= 0; i--) {
            pile.removeElement(Integer.valueOf(first[i]));
            pile.insertElementAt(Integer.valueOf(first[i]), 0);
        }
        // Left soft skips the level's dialogs and intro; state 7 is the card choice.
        while (num(engine, "state") == 1 || num(engine, "state") == 27) {
            game.press(GameRun.SOFT_LEFT);
        }
        until(game, engine, 7);
        return engine;
    }

    /** Moves the action cursor of the selected card to the action id (0 move, 1 use, 3 discard). */
    private static void action(GameRun game, Object engine, int id) throws Exception {
        Object hud = GameRun.read(engine, "renderer");
        // Four presses at most, enough to pass every entry of the action list once.
        for (int i = 0; i < 4 && ((int[]) game.get("BattleHud", "actionIds"))[num(hud, "selectedIndex")] != id; i++) {
            game.press(GameRun.DOWN);
        }
    }

    /** Presses a direction in the move phase and waits for the step to end (its idle pose set). */
    private static void step(GameRun game, int key) throws Exception {
        game.press(key);
        // Up to 50 × 100 ms = 5 s, until both the current and the next BattleState are 1.
        for (int i = 0; i < 50 && (((Integer) game.get("BattleState", "state")).intValue() != 1
                || ((Integer) game.get("BattleState", "nextState")).intValue() != 1); i++) {
            Thread.sleep(100);
        }
    }

    /** Plays the selected card as a move: the given steps, then fire twice (finish, facing). */
    private static void move(GameRun game, Object engine, int... keys) throws Exception {
        action(game, engine, 0);
        game.press(GameRun.FIRE);
        // State 13 is the step phase; fire in it finishes, state 14 takes the facing.
        until(game, engine, 13);
        for (int key : keys) {
            step(game, key);
        }
        // The last step may still be running when the loop ends.
        until(game, engine, 13);
        game.press(GameRun.FIRE);
        until(game, engine, 14);
        game.press(GameRun.FIRE);
    }

    /**
     * First turn: six cards drawn; a move card steps two cells, costs an action, its delay and a
     * card; the alarm runs down by the delay that then passes.
     */
    @Test
    public void aTurnDrawsSixCardsAndAMoveCostsItsDelay() throws Exception {
        GameRun game = GameRun.start();
        Object engine = turn(game, 0);
        Object player = GameRun.read(engine, "player");
        assertEquals(6, hand(player));
        assertEquals(2, num(player, "actionsLeft"));
        Object deck = GameRun.read(player, "deck");
        // Cost is read while the card is still selected, before the move takes it from the hand.
        int card = ((Integer) deck.getClass().getMethod("getSelected").invoke(deck)).intValue();
        Object[] defs = (Object[]) game.get("DefinitionTable", "definitions");
        int cost = ((Integer) defs[card].getClass().getMethod("getCost").invoke(defs[card])).intValue();
        move(game, engine, GameRun.RIGHT);
        until(game, engine, 7);
        // Start at row 21, column 3; one step right moves two cells to column 5.
        assertEquals(21, num(player, "tileRow"));
        assertEquals(5, num(player, "tileCol"));
        assertEquals(5, hand(player));
        assertEquals(1, num(player, "actionsLeft"));
        // The delay charged equals the card's cost, and so does the time that passes.
        assertEquals(cost, num(player, "delay"));
        assertEquals(cost, num(engine, "timeSpent"));
        // An alarm near its end runs out while that delay passes, whatever the gauge still shows.
        game.press(GameRun.SOFT_LEFT);
        until(game, engine, 15);
        // Caution at 1 ends within the delay, while the alarm timer still reads 100.
        game.set("GameEngine", "alarmTimer", Integer.valueOf(100));
        game.set("GameEngine", "cautionTimer", Integer.valueOf(1));
        game.press(GameRun.FIRE);
        until(game, engine, 7);
        assertTrue(((Integer) game.get("GameEngine", "cautionTimer")).intValue() <= 0);
    }

    /**
     * Each kind of card offers what the engine does with it: the box (an equip card) offers EQUIP
     * and goes into a slot, the jammer (support) offers USE and clears the alert, and RUN (a move
     * card) offers MOVE.
     */
    @Test
    public void cardsOfferEquipUseOrMoveByKind() throws Exception {
        GameRun game = GameRun.start();
        Object engine = turn(game, 0, 34, 38, 46);
        Object player = GameRun.read(engine, "player");
        // Four actions, so equip and use do not end the turn before the move.
        GameRun.write(player, "actionsLeft", 4);
        // The box on top offers 2 equip, 0 move, 3 discard.
        assertArrayEquals(new int[] {2, 0, 3}, (int[]) game.get("BattleHud", "actionIds"));
        action(game, engine, 2);
        game.press(GameRun.FIRE);
        until(game, engine, 9);
        game.press(GameRun.FIRE);
        until(game, engine, 7);
        // Equipping puts card 34 into the first slot.
        assertEquals(34, ((int[]) GameRun.read(player, "slots"))[0]);
        assertArrayEquals(new int[] {1, 3}, (int[]) game.get("BattleHud", "actionIds"));
        // Nonzero timers so the jammer's clearing to 0 shows.
        game.set("GameEngine", "cautionTimer", Integer.valueOf(30));
        game.set("GameEngine", "alarmTimer", Integer.valueOf(30));
        action(game, engine, 1);
        game.press(GameRun.FIRE);
        until(game, engine, 8);
        game.press(GameRun.FIRE);
        until(game, engine, 7);
        assertEquals(0, ((Integer) game.get("GameEngine", "cautionTimer")).intValue());
        assertEquals(0, ((Integer) game.get("GameEngine", "alarmTimer")).intValue());
        // RUN, now selected, offers 0 move and 3 discard.
        assertArrayEquals(new int[] {0, 3}, (int[]) game.get("BattleHud", "actionIds"));
        move(game, engine, GameRun.RIGHT);
        until(game, engine, 7);
        assertEquals(5, num(player, "tileCol"));
    }

    /** Steps go two cells while moves last; a wall stops a step; left soft undoes the last step. */
    @Test
    public void wallsAndTheMoveBudgetStopSteps() throws Exception {
        GameRun game = GameRun.start();
        Object engine = turn(game, 0);
        Object player = GameRun.read(engine, "player");
        action(game, engine, 0);
        game.press(GameRun.FIRE);
        until(game, engine, 13);
        int moves = num(player, "moves");
        // One step more than the budget; that step must do nothing.
        for (int i = 0; i < moves + 1; i++) {
            step(game, GameRun.RIGHT);
        }
        // Two cells per step from column 3: with 2 moves the soldier stands at column 7.
        assertEquals(3 + 2 * moves, num(player, "tileCol"));
        assertEquals(0, num(player, "moves"));
        // One press returns him to column 3 with every move given back.
        game.press(GameRun.SOFT_LEFT);
        until(game, engine, 13);
        assertEquals(3, num(player, "tileCol"));
        assertEquals(moves, num(player, "moves"));
        // Row 20 holds a wall over columns 9 to 12.
        GameRun.place(player, 21, 9);
        step(game, GameRun.UP);
        assertEquals(21, num(player, "tileRow"));
        assertEquals(moves, num(player, "moves"));
    }

    /**
     * Ending a turn without acting adds 4 delay; the enemies then act lowest delay first while the
     * left soft key changes their speed, and the next turn draws 2 cards.
     */
    @Test
    public void enemiesTakeTheirTurnsInDelayOrder() throws Exception {
        GameRun game = GameRun.start();
        Object engine = turn(game, 6);
        Object player = GameRun.read(engine, "player");
        // Two discards use both actions and end the turn.
        for (int i = 0; i < 2; i++) {
            until(game, engine, 7);
            action(game, engine, 3);
            game.press(GameRun.FIRE);
            until(game, engine, 10);
            game.press(GameRun.FIRE);
        }
        until(game, engine, 15);
        // 6 drawn less 2 discarded.
        assertEquals(4, hand(player));
        assertEquals(6, num(player, "delay"));
        Object[] enemies = (Object[]) GameRun.read(engine, "enemies");
        int[] before = new int[enemies.length * 2];
        for (int i = 0; i < enemies.length; i++) {
            before[2 * i] = num(enemies[i], "tileRow");
            before[2 * i + 1] = num(enemies[i], "tileCol");
        }
        // Speed cycles 1, 2, 3, 1: speed % 3 + 1 turns 3 into 1.
        int speed = ((Integer) game.get("GameCanvas", "difficulty")).intValue();
        game.press(GameRun.FIRE);
        // State 20 is the enemies acting.
        while (num(engine, "state") != 20) {
            Thread.sleep(20);
        }
        // Frames that change state drop keys, so the press is repeated while the enemies act.
        for (int i = 0; i < 5 && num(engine, "state") == 20 && ((Integer) game.get("GameCanvas", "difficulty")).intValue() == speed; i++) {
            game.press(GameRun.SOFT_LEFT);
        }
        assertEquals(speed % 3 + 1, ((Integer) game.get("GameCanvas", "difficulty")).intValue());
        until(game, engine, 7);
        // The 4 kept plus 2 drawn.
        assertEquals(6, hand(player));
        assertEquals(2, num(player, "actionsLeft"));
        boolean moved = false;
        for (int i = 0; i < enemies.length; i++) {
            moved |= before[2 * i] != num(enemies[i], "tileRow") || before[2 * i + 1] != num(enemies[i], "tileCol");
        }
        assertTrue("a guard walked its patrol", moved);
        // The turn queue stays sorted by delay and numbered from 1; the player acts now, at 0.
        Vector queue = (Vector) GameRun.read(engine, "activeSprites");
        assertEquals(player, queue.firstElement());
        assertEquals(0, num(player, "delay"));
        for (int i = 0; i < queue.size(); i++) {
            // turnOrder follows queue position: element 0 is 1.
            assertEquals(i + 1, num(queue.elementAt(i), "turnOrder"));
            assertTrue(i == 0 || num(queue.elementAt(i - 1), "delay") <= num(queue.elementAt(i), "delay"));
        }
    }

    /** A guard that sees the soldier marks him, raises the alarm on its turn and hits for its damage. */
    @Test
    public void aGuardSpotsRaisesTheAlarmAndAttacks() throws Exception {
        GameRun game = GameRun.start();
        Object engine = turn(game, 6);
        Object player = GameRun.read(engine, "player");
        Object guard = ((Object[]) GameRun.read(engine, "enemies"))[0];
        // One step down from row 19 puts the soldier at row 21, in the first guard's sight.
        GameRun.place(player, 19, 3);
        move(game, engine, GameRun.DOWN);
        until(game, engine, 7);
        assertTrue(((Boolean) GameRun.read(guard, "hasTarget")).booleanValue());
        // The alarm waits for the guard's own turn.
        assertEquals(0, ((Integer) game.get("GameEngine", "cautionTimer")).intValue());
        game.press(GameRun.SOFT_LEFT);
        until(game, engine, 15);
        game.press(GameRun.FIRE);
        until(game, engine, 7);
        assertTrue(((Integer) game.get("GameEngine", "cautionTimer")).intValue() > 0);
        assertEquals(1, ((Integer) game.get("GameEngine", "alarmCount")).intValue());
        // HP starts at 500; every hit takes 60, so the loss is a multiple of 60, none included.
        assertEquals(0, (500 - num(player, "hp")) % 60);
    }

    /**
     * With no one in reach the pistol warns; in reach it hits the chosen guard for 30 per
     * successful roll of two, and the guard turns on the soldier.
     */
    @Test
    public void attacksWarnWithoutTargetAndDealRolledDamage() throws Exception {
        GameRun game = GameRun.start();
        Object engine = turn(game, 6);
        Object player = GameRun.read(engine, "player");
        Object guard = ((Object[]) GameRun.read(engine, "enemies"))[0];
        // At the start no guard is in reach: state 24 is the warning, and it costs no action.
        action(game, engine, 1);
        game.press(GameRun.FIRE);
        until(game, engine, 24);
        game.press(GameRun.FIRE);
        until(game, engine, 7);
        // From row 27, column 3 the first guard is in reach.
        GameRun.place(player, 27, 3);
        action(game, engine, 1);
        game.press(GameRun.FIRE);
        until(game, engine, 11);
        game.press(GameRun.FIRE);
        until(game, engine, 7);
        // Guard HP is 200; two rolls of 30 give a loss of 0, 30 or 60.
        int lost = 200 - num(guard, "hitPoints");
        assertTrue("damage " + lost, lost == 0 || lost == 30 || lost == 60);
        assertTrue(((Boolean) GameRun.read(guard, "hasTarget")).booleanValue());
        // Only the hit took an action; the warning did not.
        assertEquals(1, num(player, "actionsLeft"));
    }

    /**
     * An area card hits the chosen guard and, in its other places, those on the cells diagonal to
     * it in line of sight: the scattergun (radius 1) has four places, and five stand there.
     */
    @Test
    public void anAreaCardHitsAsManyGuardsAsItHasPlaces() throws Exception {
        GameRun game = GameRun.start();
        Object engine = turn(game, 6, 53);
        Object[] defs = (Object[]) game.get("DefinitionTable", "definitions");
        // Chance 100 makes every roll hit, so the count depends only on the places.
        GameRun.write(defs[53], "chance", 100);
        GameRun.place(GameRun.read(engine, "player"), 23, 7);
        Object[] enemies = (Object[]) GameRun.read(engine, "enemies");
        // The chosen guard stands two rows above the soldier at 23, 7; the other four sit on its
        // diagonals two cells off, one more than the four places hold.
        int[][] cells = {{19, 7}, {17, 5}, {17, 9}, {21, 5}, {21, 9}};
        int[] before = new int[cells.length];
        for (int i = 0; i < cells.length; i++) {
            GameRun.write(enemies[i], "tileRow", cells[i][0]);
            GameRun.write(enemies[i], "tileCol", cells[i][1]);
            // Pixel position is 20 per cell, kept in step with the tile so drawing and sight
            // agree.
            GameRun.write(enemies[i], "posX", cells[i][1] * 20);
            GameRun.write(enemies[i], "posY", cells[i][0] * 20);
            before[i] = num(enemies[i], "hitPoints");
        }
        action(game, engine, 1);
        game.press(GameRun.FIRE);
        until(game, engine, 11);
        game.press(GameRun.FIRE);
        until(game, engine, 7);
        int hit = 0;
        for (int i = 0; i < cells.length; i++) {
            hit += num(enemies[i], "hitPoints") < before[i] ? 1 : 0;
        }
        assertEquals(4, hit);
    }

    /**
     * Reaching the exit shows the results (time, kills, alerts, bonus), adds the bonus to the
     * gold, and continuing moves the story to the next level and saves it.
     */
    @Test
    public void winningShowsResultsGivesRewardsAndSaves() throws Exception {
        GameRun game = GameRun.start();
        Object engine = turn(game, 6);
        Object player = GameRun.read(engine, "player");
        int gold = ((Integer) game.get("GameCanvas", "money")).intValue();
        // The script's zones come in order: two talks on the way, then the exit at row 7, column 3.
        GameRun.place(player, 27, 11);
        move(game, engine, GameRun.UP);
        until(game, engine, 7);
        GameRun.place(player, 23, 29);
        move(game, engine, GameRun.UP);
        until(game, engine, 15);
        game.press(GameRun.FIRE);
        until(game, engine, 7);
        // One step up from row 9 reaches the exit at row 7.
        GameRun.place(player, 9, 3);
        action(game, engine, 0);
        game.press(GameRun.FIRE);
        until(game, engine, 13);
        step(game, GameRun.UP);
        until(game, engine, 18);
        Object hud = GameRun.read(engine, "renderer");
        int time = num(hud, "timeSpent");
        assertTrue(time > 0);
        assertEquals(0, num(hud, "kills"));
        // Example: no alarms and 40 time units give 5000 − 0 − 200 = 4800.
        int bonus = 5000 - num(hud, "alarmCount") * 100 - time * 5;
        assertEquals(bonus, num(hud, "bonus"));
        assertEquals(gold + bonus, ((Integer) game.get("GameCanvas", "money")).intValue());
        game.press(GameRun.FIRE);
        until(game, engine, 7);
        assertEquals(7, ((Integer) game.get("GameEngine", "levelIndex")).intValue());
        assertEquals(7, ((Integer) game.get("GameCanvas", "highestLevel")).intValue());
        // Skips two ints, four booleans and four ints to reach the level, then the gold.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream((byte[]) game.call("GameCanvas", "readSaveRecord")));
        saved.readInt();
        saved.readInt();
        for (int i = 0; i < 4; i++) {
            saved.readBoolean();
        }
        for (int i = 0; i < 4; i++) {
            saved.readInt();
        }
        assertEquals(7, saved.readInt());
        assertEquals(gold + bonus, saved.readInt());
    }

    /** Out of hit points the mission fails; the quit prompt goes back, retry restarts the level. */
    @Test
    public void losingOffersRetryAndQuit() throws Exception {
        GameRun game = GameRun.start();
        Object engine = turn(game, 6);
        Object player = GameRun.read(engine, "player");
        // 60 HP dies to a single guard hit.
        GameRun.write(player, "hp", 60);
        GameRun.place(player, 21, 3);
        // Ends turns for up to ten rounds, until state 4, the failure screen.
        for (int i = 0; i < 10 && num(engine, "state") != 4; i++) {
            game.press(GameRun.SOFT_LEFT);
            until(game, engine, 15);
            game.press(GameRun.FIRE);
            // Up to 30 s per round for the enemies to finish or the mission to fail.
            for (int k = 0; k < 300 && num(engine, "state") != 7 && num(engine, "state") != 4; k++) {
                Thread.sleep(100);
            }
        }
        until(game, engine, 4);
        // State 25 is the quit prompt; left soft returns to 4, and left soft there retries through
        // state 2.
        game.press(GameRun.SOFT_RIGHT);
        until(game, engine, 25);
        game.press(GameRun.SOFT_LEFT);
        until(game, engine, 4);
        game.press(GameRun.SOFT_LEFT);
        until(game, engine, 2);
        player = GameRun.read(engine, "player");
        // The retry reads the new player back: full 500 HP at the start row 33.
        assertEquals(500, num(player, "hp"));
        assertEquals(33, num(player, "tileRow"));
    }

    /** The turn menu: help and back, speed cycles, quit asks first and then leaves to the menu. */
    @Test
    public void theTurnMenuOffersHelpSpeedAndQuit() throws Exception {
        GameRun game = GameRun.start();
        Object engine = turn(game, 0);
        game.press(GameRun.SOFT_LEFT);
        until(game, engine, 15);
        // Help is the second entry; state 17 shows it.
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE);
        until(game, engine, 17);
        game.press(GameRun.SOFT_LEFT);
        until(game, engine, 15);
        int speed = ((Integer) game.get("GameCanvas", "difficulty")).intValue();
        // Three presses from help reach the speed entry.
        for (int i = 0; i < 3; i++) {
            game.press(GameRun.DOWN);
        }
        game.press(GameRun.FIRE);
        assertEquals(speed % 3 + 1, ((Integer) game.get("GameCanvas", "difficulty")).intValue());
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE);
        until(game, engine, 25);
        game.press(GameRun.SOFT_LEFT);
        until(game, engine, 15);
        game.press(GameRun.UP);
        game.press(GameRun.FIRE);
        until(game, engine, 25);
        // Fire confirms the quit prompt; state 5 is the main menu.
        game.press(GameRun.FIRE);
        game.awaitState(5, 10000);
    }
}
