import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Story levels played through their scripts, the level lists, free battle, pause and resume. */
public class LevelTest {
    private static int num(Object target, String field) throws Exception {
        return ((Integer) GameRun.read(target, field)).intValue();
    }

    private static int value(GameRun game, String className, String field) throws Exception {
        return ((Integer) game.get(className, field)).intValue();
    }

    /**
     * Plays the running level's script until the engine reaches the state given, fails (4), the
     * level changes or the battle ends (null): pages dialogs, ends turns, and on each turn takes a
     * move card and puts the soldier into the script's next zone, or, where the script waits for
     * the enemies to fall, downs them.
     */
    static Object play(GameRun game, int until) throws Exception {
        // The level at the start; a change of levelIndex ends the loop, so a script that moves the
        // story on returns the new engine.
        Object level = game.get("GameEngine", "levelIndex");
        // At most 1000 rounds, each taking at least one key press or sleep, before the level
        // counts as stuck.
        for (int i = 0; i < 1000; i++) {
            Object engine = game.get("GameCanvas", "stage");
            if (engine == null || !level.equals(game.get("GameEngine", "levelIndex"))) {
                return engine;
            }
            int state = num(engine, "state");
            // A pending state change means the screen is about to switch, so the turn states below
            // act only once it has taken place.
            boolean settled = num(engine, "requestedState") == state;
            // State 4 is returned even when another state was asked for, so callers see a failed
            // level at once.
            if (state == until || state == 4) {
                return engine;
            } else if (state == 1 || state == 27 || state == 24) {
                game.press(GameRun.FIRE);
            } else if (state == 7 && settled) {
                Object hud = GameRun.read(engine, "renderer");
                // Moves down at most four rows looking for the entry whose action id is 0; if none
                // is found, RIGHT is pressed instead of FIRE.
                for (int k = 0; k < 4 && ((int[]) game.get("BattleHud", "actionIds"))[num(hud, "selectedIndex")] != 0; k++) {
                    game.press(GameRun.DOWN);
                }
                game.press(((int[]) game.get("BattleHud", "actionIds"))[num(hud, "selectedIndex")] == 0 ? GameRun.FIRE : GameRun.RIGHT);
            } else if (state >= 8 && state <= 12 && settled) {
                game.press(GameRun.SOFT_LEFT);
            } else if (state == 15 && settled) {
                game.press(GameRun.FIRE);
            } else if (state == 13) {
                // Each script row holds a map row and column; a negative row means there is no
                // zone to walk to.
                int[][] zones = (int[][]) game.get("GameEngine", "script");
                int at = num(engine, "scriptRow");
                // Scripts whose first entry is 2 or 3 wait for the enemies, so all of them are set
                // dead on every turn of such a level.
                if (zones[0][0] == 2 || zones[0][0] == 3) {
                    Object[] enemies = (Object[]) GameRun.read(engine, "enemies");
                    for (int e = 0; e < enemies.length; e++) {
                        GameRun.write(enemies[e], "alive", Boolean.FALSE);
                    }
                }
                if (at < zones.length && zones[at][0] >= 0) {
                    GameRun.place(GameRun.read(engine, "player"), zones[at][0], zones[at][1]);
                }
                // Gives the engine time to see the new position before the state is read again.
                Thread.sleep(300);
            } else {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("level " + level + " stuck in state " + num(game.get("GameCanvas", "stage"), "state"));
    }

    /** Waits until the story has moved to the level given. */
    private static Object await(GameRun game, int level) throws Exception {
        // 300 polls of 50 ms give the story 15 s to move on.
        for (int i = 0; i < 300 && value(game, "GameEngine", "levelIndex") != level; i++) {
            Thread.sleep(50);
        }
        assertEquals(level, value(game, "GameEngine", "levelIndex"));
        return game.get("GameCanvas", "stage");
    }

    /**
     * Mission 6 (index 11) calls in its boss wave and ends when it is down; mission 7's countdown
     * sends the boss's sweep. Each mission's win shows the results and continuing moves the story
     * to the next level; the last level's win returns to the menu.
     */
    @Test
    public void storyScriptsRunToTheirEndsAndTheStoryMovesOn() throws Exception {
        GameRun game = GameRun.start();
        // Of mission 6's pickups, the first (id 0) was taken on an earlier try: each other one
        // lies on its cell again.
        game.awaitState(1, 10000);
        ((Vector) ((Object[]) game.get("GameCanvas", "slotLists"))[5]).addElement(Integer.valueOf(0));
        Object engine = game.battle(11);
        Object[] pickups = (Object[]) game.get("GameEngine", "effects");
        assertNull(pickups[12]);
        for (int i = 13; i < 18; i++) {
            assertNotNull(pickups[i]);
        }
        Object guard = ((Object[]) GameRun.read(engine, "enemies"))[0];
        assertEquals(18, num(play(game, 18), "state"));
        // A new object in the first enemy slot shows that the boss wave replaced the guard.
        assertNotSame(guard, ((Object[]) GameRun.read(engine, "enemies"))[0]);
        game.press(GameRun.FIRE);
        engine = await(game, 12);
        // With the countdown at 1, it runs out at its next step instead of after its full count.
        GameRun.write(engine, "sweepCountdown", Integer.valueOf(1));
        play(game, 7);
        game.press(GameRun.SOFT_LEFT);
        assertEquals(28, num(play(game, 28), "state"));
        assertEquals(18, num(play(game, 18), "state"));
        game.press(GameRun.FIRE);
        await(game, 13);
        assertEquals(13, value(game, "GameCanvas", "highestLevel"));

        // A fresh start, so the last level (17) begins from a new menu.
        game = GameRun.start();
        game.battle(17);
        // null means the stage was dropped: the last level's win leaves battle for the menu, not
        // for a next level.
        assertNull(play(game, 18));
        game.awaitState(5, 10000);
    }

    /** Opens PLAY and the given row of its list, then the first level of the list it shows. */
    private static Object fromList(GameRun game, int row) throws Exception {
        game.press(GameRun.FIRE);
        for (int i = 0; i < row; i++) {
            game.press(GameRun.DOWN);
        }
        game.press(GameRun.FIRE);
        // Rows after the first open a level list (state 7) whose first entry is picked with FIRE.
        if (row > 0) {
            game.awaitState(7, 10000);
            game.press(GameRun.FIRE);
        }
        game.awaitState(18, 30000);
        return game.get("GameCanvas", "stage");
    }

    /**
     * Free battle plays a mission with no results, gold or progress; once progress unlocks them,
     * an extra mission fails when a guard spots the soldier and a bonus mission ends, with its
     * results, when every enemy is down; both return to the menu.
     */
    @Test
    public void listLevelsKeepTheirOwnGoals() throws Exception {
        GameRun game = MenuTest.toMenu(false);
        int gold = value(game, "GameCanvas", "money");
        fromList(game, 0);
        // Mode 4 is free battle.
        assertEquals(4, GameRun.read(game.get("GameCanvas", "stage"), "mode"));
        assertNull(play(game, 18));
        game.awaitState(5, 10000);
        assertEquals(gold, value(game, "GameCanvas", "money"));
        // Free battle must leave both the gold and the story progress as they were.
        assertEquals(0, value(game, "GameCanvas", "highestLevel"));

        // One extra and one bonus level unlock the two list rows that fromList opens below.
        game.set("GameCanvas", "extraLevelCount", Integer.valueOf(1));
        game.set("GameCanvas", "bonusLevelCount", Integer.valueOf(1));
        Object engine = fromList(game, 1);
        play(game, 7);
        Object player = GameRun.read(engine, "player");
        // From row 19, column 3, one step down in the move phase (13) must fail the level (4) once
        // a guard sees the soldier.
        GameRun.place(player, 19, 3);
        play(game, 13);
        game.press(GameRun.DOWN);
        assertEquals(4, num(play(game, 4), "state"));
        // From the failed level, the right soft key leads to state 25, whose FIRE returns to the
        // menu.
        game.press(GameRun.SOFT_RIGHT);
        play(game, 25);
        game.press(GameRun.FIRE);
        game.awaitState(5, 10000);

        fromList(game, 2);
        assertEquals(18, num(play(game, 18), "state"));
        // Unlike free battle, the bonus win pays gold, yet the story level stays 0.
        assertTrue(value(game, "GameCanvas", "money") != gold);
        game.press(GameRun.FIRE);
        game.awaitState(5, 10000);
        assertEquals(0, value(game, "GameCanvas", "highestLevel"));
    }

    /** What the display shows once it shows the screen expected, or after two seconds. */
    private static Object shown(DisplayAccess display, Object expected) throws Exception {
        // 100 polls of 20 ms.
        for (int i = 0; i < 100 && display.getCurrent() != expected; i++) {
            Thread.sleep(20);
        }
        return display.getCurrent();
    }

    /**
     * The right soft key in the intro opens the pause menu and back resumes; an interruption opens
     * it too, with the paused alert, whose Ok returns to the game; startApp resumes the frames.
     */
    @Test
    public void thePauseMenuAndAnInterruptionReturnToTheBattle() throws Exception {
        GameRun game = GameRun.start();
        Object engine = game.battle(6);
        play(game, 2);
        game.press(GameRun.SOFT_RIGHT);
        game.awaitState(20, 5000);
        // The pause menu leaves the engine's own state at the intro (2).
        assertEquals(2, num(engine, "state"));
        game.press(GameRun.SOFT_LEFT);
        game.awaitState(18, 5000);
        DisplayAccess display = MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess();
        // pauseApp is what the emulator sends when an interruption such as a call arrives.
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        assertTrue((Boolean) game.canvas("paused"));
        Displayable alert = (Displayable) game.get("GameCanvas", "alert");
        assertEquals(alert, shown(display, alert));
        // showing the alert queued the canvas's hideNotify on the display's event thread; as on a
        // phone, the player answers only once the canvas is hidden
        assertTrue(game.awaitEvents());
        java.lang.reflect.Constructor<?> handler = game.type("CommandHandler").getDeclaredConstructor();
        handler.setAccessible(true);
        ((CommandListener) handler.newInstance()).commandAction(
                (Command) game.get("GameCanvas", "okCommand"), alert);
        // After Ok, startApp must bring back the canvas with the pause menu open, not the battle
        // itself.
        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        game.awaitState(20, 5000);
        assertEquals(game.get("GameCanvas", "canvasInstance"), shown(display, game.get("GameCanvas", "canvasInstance")));
        game.press(GameRun.SOFT_LEFT);
        game.awaitState(18, 5000);
        assertEquals(7, num(play(game, 7), "state"));
    }
}
