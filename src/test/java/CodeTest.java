/*
 * Tests the code-entry screen reached through Extras. Letters are either typed, with DOWN presses
 * per letter and RIGHT to move on, or written straight into the screen's nameChars array; FIRE
 * then checks them. A matching code unlocks its card and adds one owned copy, while a non-matching
 * one puts the screen in state 1 with message 556 until FIRE returns it to state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodeTest {

    private static Object code(GameRun game, String field) throws Exception {
        return Extras.screen(game, "nameEntryScreen", field);
    }

    private static void press(GameRun game, int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            game.press(key);
        }
    }

    /** J16: typing CHIEF- grants its card, clears the letters, and leaving saves the card. */
    @Test
    public void aTypedCodeGrantsItsCard() throws Exception {
        GameRun game = Extras.start();
        Extras.open(game, Extras.CODE);
        game.press(GameRun.FIRE);
        // Each entry is the number of DOWN presses from A for one letter, so 2 gives C and 7 gives
        // H.
        int[] downs = {2, 7, 8, 4, 5};
        for (int letter : downs) {
            press(game, GameRun.DOWN, letter);
            game.press(GameRun.RIGHT);
        }
        // The sixth letter is still A; one UP from there gives the dash.
        game.press(GameRun.UP);
        assertEquals("CHIEF-", new String((char[]) code(game, "nameChars")));
        game.press(GameRun.FIRE);
        assertEquals(2, Extras.owned(game, 47));
        assertEquals(47, code(game, "selectedItem"));
        assertEquals("AAAAAA", new String((char[]) code(game, "nameChars")));
        game.press(GameRun.SOFT_LEFT);
        game.awaitState(5, 5000);
        // Owned is overwritten to 1, so reading 2 after loading proves the copy came from the
        // saved record.
        Extras.setCard(game, 47, true, 1, 1);
        Extras.load(game);
        assertEquals(2, Extras.owned(game, 47));
    }

    /** Every code in characterNames grants its card; a wrong or empty code shows 556 and keeps the letters. */
    @Test
    public void everyCodeAndWrongCodes() throws Exception {
        GameRun game = Extras.start();
        Extras.open(game, Extras.CODE);
        game.press(GameRun.FIRE);
        String[] names = (String[]) game.get("DefinitionTable", "characterNames");
        int[] cards = (int[]) game.get("DefinitionTable", "codeCards");
        char[] letters = (char[]) code(game, "nameChars");
        for (int i = 0; i < names.length; i++) {
            int owned = Extras.owned(game, cards[i]);
            (names[i] + "------").getChars(0, 6, letters, 0);
            game.press(GameRun.FIRE);
            assertEquals(names[i], owned + 1, Extras.owned(game, cards[i]));
            assertTrue(Extras.unlocked(game, cards[i]));
        }
        for (String wrong : new String[] {"AAAAAA", "------"}) {
            wrong.getChars(0, 6, letters, 0);
            game.press(GameRun.FIRE);
            assertEquals(1, code(game, "state"));
            assertEquals(556, code(game, "messageId"));
            game.press(GameRun.FIRE);
            assertEquals(0, code(game, "state"));
            assertEquals(wrong, new String((char[]) code(game, "nameChars")));
        }
    }
}
