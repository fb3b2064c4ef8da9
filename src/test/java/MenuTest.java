import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Language and sound prompts, the main menu and its screens, settings and the quit prompt. */
public class MenuTest {

    /** Starts the game and goes through language (English) and sound (the given row) to the menu. */
    static GameRun toMenu(boolean soundOn, String... properties) throws Exception {
        // States 1, 2 and 5 are the language list, the sound prompt and the menu; UP in the prompt
        // picks the ON row.
        GameRun game = GameRun.start(properties);
        game.awaitState(1, 10000);
        game.press(GameRun.FIRE);
        game.awaitState(2, 5000);
        if (soundOn) {
            game.press(GameRun.UP);
        }
        game.press(GameRun.FIRE);
        game.awaitState(5, 15000);
        return game;
    }

    /** The battle engine ends its level as when the player reaches the exit: the script is done. */
    static Object finishLevel(GameRun game) throws Exception {
        Object stage = game.get("GameCanvas", "stage");
        // No script is that long, so the engine finds its script done.
        GameRun.write(stage, "scriptRow", Integer.valueOf(1000));
        GameRun.write(stage, "requestedState", Integer.valueOf(3));
        return stage;
    }

    /** A call comes in during the battle; the player answers the "Game Paused" alert with Ok. */
    static void pauseBattleAndQuit(GameRun game) throws Exception {
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        Object alert = game.get("GameCanvas", "alert");
        // The alert must be current before Ok is answered, as a player sees it first.
        while (MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess().getCurrent() != alert) {
            Thread.sleep(20);
        }
        Constructor<?> handler = game.type("CommandHandler").getDeclaredConstructor();
        handler.setAccessible(true);
        ((CommandListener) handler.newInstance()).commandAction((Command) game.get("GameCanvas", "okCommand"),
                (Displayable) alert);
        // Ok opens the pause menu (20); UP then FIRE opens the quit prompt (17), whose FIRE
        // answers yes.
        game.awaitState(20, 5000);
        game.press(GameRun.UP);
        game.press(GameRun.FIRE);
        game.awaitState(17, 5000);
        game.press(GameRun.FIRE);
    }

    private static int intOf(GameRun game, String field) throws Exception {
        return ((Integer) game.get("GameCanvas", field)).intValue();
    }

    /**
     * Each of the six languages is read when chosen, in that language, and the fonts can measure
     * every string of it; without a save the sound prompt goes back to the list; the left soft
     * key on the list opens the quit prompt, whose "no" returns and whose "yes" ends the MIDlet
     * without saving.
     */
    @Test
    public void eachLanguageIsReadAndTheListQuitsWithoutSaving() throws Throwable {
        GameRun game = GameRun.start();
        game.awaitState(1, 10000);
        // strings[536] in each language, in the order of the language list.
        String[] help = {"HELP", "AIDE", "AIUTO", "HILFE", "AYUDA", "AJUDA"};
        Object fonts = game.get("GameCanvas", "textRenderer");
        // a method handle, as reflection's generated accessors are refused by the MIDlet class loader
        MethodHandle width = MethodHandles.publicLookup().findVirtual(fonts.getClass(), "getTextWidth",
                MethodType.methodType(int.class, int.class, String.class));
        int secretWidth = 0;
        int numberWidth = 0;
        for (int lang = 0; lang < 6; lang++) {
            Object before = game.get("GameCanvas", "strings");
            game.press(GameRun.FIRE);
            game.awaitState(2, 5000);
            assertEquals(lang, intOf(game, "langIndex"));
            assertNotSame(before, game.get("GameCanvas", "strings"));
            String[] strings = (String[]) game.get("GameCanvas", "strings");
            // Every language has 569 strings.
            assertEquals(569, strings.length);
            assertEquals(help[lang], strings[536]);
            // one font of each width table: cards, labels, menus, dialogue, deck editor
            for (int font : new int[] {0, 1, 4, 7, 11}) {
                for (String text : strings) {
                    width.invoke(fonts, font, text);
                }
            }
            // the sell list sizes its category column from 524 in font 4, the English one at most;
            // the rarities 521-523 stand in it, and the id heading 482 is no wider than "NO."
            int column = (int) width.invoke(fonts, 4, strings[524]);
            // English sets the widths every other language is held to.
            if (lang == 0) {
                secretWidth = column;
                numberWidth = (int) width.invoke(fonts, 4, strings[482]);
            }
            assertTrue(strings[524], column <= secretWidth);
            for (int rarity = 521; rarity < 524; rarity++) {
                assertTrue(strings[rarity], (int) width.invoke(fonts, 4, strings[rarity]) <= column);
            }
            assertTrue(strings[482], (int) width.invoke(fonts, 4, strings[482]) <= numberWidth);
            // Without a save, back from the sound prompt returns to the list, where DOWN moves to
            // the next language.
            game.press(GameRun.SOFT_LEFT);
            game.awaitState(1, 5000);
            game.press(GameRun.DOWN);
        }
        // Six steps down over six languages wrap the cursor back to the first.
        assertEquals(0, intOf(game, "langIndex"));
        // Back on the list opens the quit prompt, whose back ("no") returns to the list; the
        // second time, FIRE answers yes.
        game.press(GameRun.SOFT_LEFT);
        game.awaitState(17, 5000);
        game.press(GameRun.SOFT_LEFT);
        game.awaitState(1, 5000);
        game.press(GameRun.SOFT_LEFT);
        game.awaitState(17, 5000);
        game.press(GameRun.FIRE);
        Thread.sleep(300);
        // No MIDlet context means the MIDlet ended; no record stores means nothing was saved.
        assertNull(MIDletBridge.getMIDletContext(game.midlet));
        assertNull(MIDletBridge.getRecordStoreManager().listRecordStores());
    }

    /** ON in the sound prompt turns music on and the title starts it; effects stay off. */
    @Test
    public void soundOnStartsTheMenuMusic() throws Exception {
        GameRun game = toMenu(true);
        assertEquals(Boolean.TRUE, game.get("SoundPlayer", "musicOn"));
        assertEquals(Boolean.FALSE, game.get("SoundPlayer", "sfxOn"));
        assertTrue(GameRun.read(game.get("GameCanvas", "sound"), "player") != null);
    }

    /**
     * The full game's menu: play, story and extras open their submenus, help, settings and about
     * their screens, and back returns each time; back at the root asks to quit, and "no" returns.
     */
    @Test
    public void eachMenuEntryOpensAndBackReturns() throws Exception {
        GameRun game = toMenu(false);
        assertFalse(((Boolean) game.get("SoundPlayer", "musicOn")).booleanValue());
        // The submenu ids shown by play, story and extras, the first three menu entries.
        int[][] submenus = {{15}, {19}, {21, 22, 23}};
        for (int i = 0; i < submenus.length; i++) {
            game.press(GameRun.FIRE);
            assertArrayEquals(submenus[i], (int[]) game.get("GameCanvas", "subMenuIds"));
            game.press(GameRun.SOFT_LEFT);
            assertNull(game.get("GameCanvas", "subMenuIds"));
            game.press(GameRun.DOWN);
        }
        // the cursor is on help; back from a screen puts it on the first entry
        int[][] screensAndUps = {{9, 0}, {8, 2}, {10, 1}};
        for (int i = 0; i < screensAndUps.length; i++) {
            for (int up = 0; up < screensAndUps[i][1]; up++) {
                game.press(GameRun.UP);
            }
            game.press(GameRun.FIRE);
            game.awaitState(screensAndUps[i][0], 5000);
            game.press(GameRun.SOFT_LEFT);
            game.awaitState(5, 5000);
        }
        // Back at the root opens the quit prompt (17), and back there returns to the menu.
        game.press(GameRun.SOFT_LEFT);
        game.awaitState(17, 5000);
        game.press(GameRun.SOFT_LEFT);
        game.awaitState(5, 5000);
    }

    /** Help: left and right turn the topic, up and down its pages. */
    @Test
    public void helpTopicsAndPagesTurn() throws Exception {
        GameRun game = toMenu(false);
        // Three steps up from the first entry reach help.
        game.press(GameRun.UP);
        game.press(GameRun.UP);
        game.press(GameRun.UP);
        game.press(GameRun.FIRE);
        game.awaitState(9, 5000);
        game.press(GameRun.RIGHT);
        assertEquals(1, ((Integer) game.canvas("helpTopic")).intValue());
        assertTrue(((String[]) game.canvas("helpPages")).length > 1);
        game.press(GameRun.DOWN);
        assertEquals(1, ((Integer) game.canvas("helpPageIndex")).intValue());
        game.press(GameRun.LEFT);
        assertEquals(0, ((Integer) game.canvas("helpTopic")).intValue());
        assertEquals(0, ((Integer) game.canvas("helpPageIndex")).intValue());
    }

    /** About shows the MIDlet's name and version from game.jad. */
    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        GameRun game = toMenu(false);
        game.press(GameRun.UP);
        game.press(GameRun.FIRE);
        game.awaitState(10, 5000);
        String[] pages = (String[]) game.canvas("creditLines");
        // The credits text joins its lines with "|", starting with the name and version from
        // game.jad.
        assertTrue(pages[0].startsWith("CARD TACTICS|V1.0.0|"));
    }

    /**
     * Settings: game speed, sound mode and language change; they are saved on leaving and read
     * by the next start, where the sound prompt no longer goes back to the language list.
     */
    @Test
    public void settingsAreSavedAndReadAfterARestart() throws Exception {
        GameRun game = toMenu(false);
        game.press(GameRun.UP);
        game.press(GameRun.UP);
        game.press(GameRun.FIRE);
        game.awaitState(8, 5000);
        game.press(GameRun.FIRE);
        game.press(GameRun.UP);
        game.press(GameRun.FIRE);
        assertEquals(3, intOf(game, "difficulty"));
        game.press(GameRun.UP);
        game.press(GameRun.FIRE);
        game.press(GameRun.DOWN);
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE);
        assertEquals(2, intOf(game, "langIndex"));
        assertEquals("AIUTO", ((String[]) game.get("GameCanvas", "strings"))[536]);
        game.press(GameRun.UP);
        game.press(GameRun.FIRE);
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE);
        assertEquals(Boolean.TRUE, game.get("SoundPlayer", "musicOn"));
        // each sound that starts keeps the game busy for a while
        game.pressWhenIdle(GameRun.FIRE);
        game.press(GameRun.UP);
        game.press(GameRun.FIRE);
        assertEquals(Boolean.TRUE, game.get("SoundPlayer", "sfxOn"));
        assertEquals(Boolean.FALSE, game.get("SoundPlayer", "musicOn"));
        game.pressWhenIdle(GameRun.SOFT_LEFT);
        game.awaitState(5, 5000);
        // Changed after leaving settings, so 3 and 2 after the restart can only come from the
        // save.
        game.set("GameCanvas", "difficulty", Integer.valueOf(1));
        game.set("GameCanvas", "langIndex", Integer.valueOf(0));
        game.midlet.notifyDestroyed();

        GameRun again = game.restart();
        again.awaitState(1, 10000);
        assertEquals(3, intOf(again, "difficulty"));
        assertEquals(2, intOf(again, "langIndex"));
        again.press(GameRun.FIRE);
        again.awaitState(2, 5000);
        assertEquals("AIUTO", ((String[]) again.get("GameCanvas", "strings"))[536]);
        // With a save, back in the sound prompt stays in state 2 instead of returning to the list.
        again.press(GameRun.SOFT_LEFT);
        Thread.sleep(300);
        assertEquals(2, ((Integer) again.canvas("currentState")).intValue());
    }

    /**
     * Finishing story mission 1 unlocks the extra and bonus lists; quitting the next level shows
     * the unlock messages, and the play submenu then has the two lists.
     */
    @Test
    public void unlockMessagesShowAfterALevelUnlocksLists() throws Exception {
        GameRun game = toMenu(false);
        // Level 6 is the one the story entry starts here; winning it raises highestLevel to 7.
        game.set("GameCanvas", "highestLevel", Integer.valueOf(6));
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE);
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE);
        game.awaitState(18, 30000);
        Object stage = finishLevel(game);
        long end = System.currentTimeMillis() + 20000;
        while (((Integer) game.canvas("selectedIndex")).intValue() != 7 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(7, intOf(game, "highestLevel"));
        Thread.sleep(500);
        // Requesting state 25 quits the next level, which shows the unlock messages (state 6).
        GameRun.write(stage, "requestedState", Integer.valueOf(25));
        Thread.sleep(300);
        game.press(GameRun.FIRE);
        game.awaitState(6, 10000);
        String[] strings = (String[]) game.get("GameCanvas", "strings");
        // The messages are in upper case, so string 33 is compared upper-cased.
        assertTrue(String.join("|", (String[]) game.canvas("messageLines")).contains(strings[33].toUpperCase()));
        game.press(GameRun.SOFT_RIGHT);
        game.awaitState(5, 5000);
        // The text is cleared once shown, so the messages do not come back.
        assertEquals("", game.get("GameCanvas", "unlockText"));
        game.press(GameRun.FIRE);
        // The play submenu now holds the two lists as well as free battle.
        assertArrayEquals(new int[] {15, 16, 17}, (int[]) game.get("GameCanvas", "subMenuIds"));
    }

    /** The quit prompt opened from the pause menu in a battle returns to the main menu. */
    @Test
    public void quitFromThePauseMenuReturnsToTheMenu() throws Exception {
        GameRun game = toMenu(false);
        game.press(GameRun.FIRE);
        game.press(GameRun.FIRE);
        game.awaitState(18, 30000);
        pauseBattleAndQuit(game);
        game.awaitState(5, 10000);
        // Quitting from a battle drops the battle engine.
        assertNull(game.get("GameCanvas", "stage"));
    }
}
