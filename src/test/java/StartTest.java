import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    /** The MIDlet starts in the emulator on the language list, its English text read. */
    @Test
    public void startsOnTheLanguageScreen() throws Exception {
        GameRun game = GameRun.start();
        game.awaitState(1, 10000);
        String[] strings = (String[]) game.get("GameCanvas", "strings");
        // The English string table has 569 entries; 504 and 509 are language names on the list.
        assertEquals(569, strings.length);
        assertEquals("ENGLISH", strings[504]);
        assertEquals("PORTUGU\u00caS", strings[509]);
    }

    /** English and a sound choice lead through splash and title to the main menu. */
    @Test
    public void languageAndSoundLeadToTheMainMenu() throws Exception {
        GameRun game = GameRun.start();
        game.awaitState(1, 10000);
        game.press(GameRun.FIRE);
        game.awaitState(2, 5000);
        game.press(GameRun.FIRE);
        // The long wait covers the splash and the title screen before the menu (state 5).
        game.awaitState(5, 15000);
        assertArrayEquals(new int[] {1, 5, 6, 7, 8, 9}, (int[]) game.get("GameCanvas", "menuIds"));
    }
}
