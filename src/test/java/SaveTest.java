import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The record store: the first start, the save on quitting and the next start reading it. */
public class SaveTest {

    /** Each card's unlocked flag, copies in the deck and copies owned. */
    private static int[] cards(GameRun game) throws Exception {
        Object[] definitions = (Object[]) game.get("DefinitionTable", "definitions");
        int[] cards = new int[definitions.length];
        for (int i = 0; i < definitions.length; i++) {
            // Packs unlocked, copies in the deck and owned copies into one number, e.g. unlocked,
            // 2 in the deck, 3 owned gives 10203; fields stay apart only while both counts are
            // below 100.
            cards[i] = (((Boolean) GameRun.read(definitions[i], "unlocked")).booleanValue() ? 10000 : 0)
                    + 100 * ((Integer) GameRun.read(definitions[i], "count")).intValue()
                    + ((Integer) GameRun.read(definitions[i], "owned")).intValue();
        }
        return cards;
    }

    private static int deckSize(GameRun game) throws Exception {
        return ((Vector<?>) GameRun.read(game.get("GameCanvas", "pool"), "drawPile")).size();
    }

    /**
     * A first start without a record store builds the 30-card starter deck; progress, money,
     * owned cards and the deck saved by the quit prompt are read back by the next start.
     */
    @Test
    public void aSaveIsReadBackByTheNextStart() throws Exception {
        // false starts without a record store, so the deck checked next is the freshly built
        // starter deck.
        GameRun game = MenuTest.toMenu(false);
        assertEquals(30, deckSize(game));
        game.set("GameCanvas", "highestLevel", Integer.valueOf(4));
        game.set("GameCanvas", "money", Integer.valueOf(1234));
        Object[] definitions = (Object[]) game.get("DefinitionTable", "definitions");
        GameRun.write(definitions[1], "unlocked", Boolean.TRUE);
        GameRun.write(definitions[1], "owned", Integer.valueOf(2));
        // Taken before quitting, so the comparison after the restart covers exactly what the quit
        // prompt saved.
        int[] cards = cards(game);
        // The left soft key opens the quit prompt (state 17), and FIRE confirms it, which writes
        // the save.
        game.press(GameRun.SOFT_LEFT);
        game.awaitState(17, 5000);
        game.press(GameRun.FIRE);
        // Gives the emulator time to finish destroying the MIDlet; a null context means it has
        // gone.
        Thread.sleep(300);
        assertNull(MIDletBridge.getMIDletContext(game.midlet));

        GameRun again = game.restart();
        // State 1 is the language screen; the save is read by the time it shows.
        again.awaitState(1, 10000);
        assertEquals(4, ((Integer) again.get("GameCanvas", "highestLevel")).intValue());
        assertEquals(1234, ((Integer) again.get("GameCanvas", "money")).intValue());
        assertArrayEquals(cards, cards(again));
        assertEquals(30, deckSize(again));
    }
}
