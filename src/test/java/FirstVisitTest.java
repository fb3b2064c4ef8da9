import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class FirstVisitTest {

    /**
     * Deck editor, market and code entry each open on their one-time message (LS leaves), the
     * next visit opens without it, and the cleared flag is in the save.
     */
    @Test
    public void eachScreenShowsItsMessageOnceAndSavesTheFlag() throws Exception {
        GameRun game = Extras.start();
        // Each row holds the screen to open, its object's field, the state field, the state
        // expected on the first visit only, and the GameCanvas flag that marks the message as
        // still to show.
        Object[][] screens = {
            {Extras.SHOP, "shopScreen", "mode", 5, "shopIntroPending"},
            {Extras.MARKET, "marketScreen", "state", 6, "marketIntroPending"},
            {Extras.CODE, "nameEntryScreen", "state", 2, "nameEntryIntroPending"}};
        for (Object[] s : screens) {
            for (int visit = 0; visit < 2; visit++) {
                Extras.open(game, (Integer) s[0]);
                // The second visit must open in state 0, the screen without its message.
                assertEquals(s[1] + " visit " + visit, visit == 0 ? s[3] : 0,
                    Extras.screen(game, (String) s[1], (String) s[2]));
                game.press(GameRun.SOFT_LEFT);
                game.awaitState(5, 5000);
            }
            // The flag is set back to true before the load, so reading false afterwards can only
            // come from the save.
            game.set("GameCanvas", (String) s[4], true);
            Extras.load(game);
            assertFalse((Boolean) game.get("GameCanvas", (String) s[4]));
        }
    }
}
