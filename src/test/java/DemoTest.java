import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The demo (ms-demoMode, ms-demoUrl) and upsell (ms-upSell, ms-upSellUrl) properties. */
public class DemoTest {
    private static final String URL = "http://example.com/card-tactics";
    /**
     * The demo properties as the emulator reads them, "key: value".
     */
    private static final String[] DEMO = {"ms-demoMode: 2", "ms-demoUrl: " + URL};

    /** What the emulator was asked to open through MIDlet.platformRequest. */
    private static final List<String> requests = new Vector<String>();

    static {
        // Registered once per class; every emulator message text lands in requests, which is
        // cleared before each check.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.add(text);
            }
        });
    }

    private static int engineState(GameRun game) throws Exception {
        return ((Integer) GameRun.read(game.get("GameCanvas", "stage"), "state")).intValue();
    }

    /** The demo menu's play entry starts the highest level after its notice. */
    private static GameRun playDemo(int level) throws Exception {
        GameRun game = MenuTest.toMenu(false, DEMO);
        // Demo menu ids; the play entry is the second one.
        assertArrayEquals(new int[] {2, 3, 6, 7, 8, 9}, (int[]) game.get("GameCanvas", "menuIds"));
        // The play entry starts this level.
        game.set("GameCanvas", "highestLevel", Integer.valueOf(level));
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE);
        // State 13 is the notice before play; fire leaves it, then up to 30 s for state 18.
        game.awaitState(13, 5000);
        game.press(GameRun.FIRE);
        game.awaitState(18, 30000);
        return game;
    }

    /**
     * Finishing the demo's last level (mission 1) leads to the demo-end screen instead of the
     * next level; its link goes through platformRequest and back returns to the menu.
     */
    @Test
    public void theDemoStopsAfterItsLastLevel() throws Exception {
        GameRun game = playDemo(6);
        MenuTest.finishLevel(game);
        long end = System.currentTimeMillis() + 10000;
        // Polls up to 10 s for state 29, the demo-end screen.
        while (engineState(game) != 29 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(29, engineState(game));
        // Neither the level nor the highest level moves past mission 1.
        assertEquals(6, ((Integer) game.get("GameEngine", "levelIndex")).intValue());
        assertEquals(6, ((Integer) game.get("GameCanvas", "highestLevel")).intValue());
        requests.clear();
        game.press(GameRun.SOFT_RIGHT);
        // Time for the link request to reach the listener.
        Thread.sleep(300);
        // endsWith, as the message text may carry more before the link.
        assertTrue(requests.toString(), requests.get(0).endsWith(URL));
        game.press(GameRun.SOFT_LEFT);
        game.awaitState(5, 10000);
    }

    /** In the demo the quit prompt of the pause menu ends on the demo-end screen. */
    @Test
    public void quitFromThePauseMenuEndsOnTheDemoEndScreen() throws Exception {
        GameRun game = playDemo(0);
        MenuTest.pauseBattleAndQuit(game);
        game.awaitState(22, 10000);
        game.press(GameRun.SOFT_LEFT);
        game.awaitState(5, 10000);
    }

    /** Upsell: the full menu with MORE GAMES, whose flag-1 entry shows the notice screen. */
    @Test
    public void upsellMenuHasMoreGames() throws Exception {
        GameRun game = MenuTest.toMenu(false, "ms-upSell: 1", "ms-upSellUrl: " + URL);
        // The full menu's ids, one more entry than the demo's.
        assertArrayEquals(new int[] {1, 4, 5, 6, 7, 8, 9}, (int[]) game.get("GameCanvas", "menuIds"));
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE);
        game.awaitState(11, 5000);
        game.press(GameRun.SOFT_LEFT);
        game.awaitState(5, 5000);
    }
}
