import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MarketTest {

    private static Object market(GameRun game, String field) throws Exception {
        return Extras.screen(game, "marketScreen", field);
    }

    private static int[] owned(GameRun game) throws Exception {
        // Card ids run from 0 to 99.
        int[] owned = new int[100];
        for (int i = 0; i < 100; i++) {
            owned[i] = Extras.owned(game, i);
        }
        return owned;
    }

    /** Opens the market past its first-visit message and the BUY button, on the packs (tab 0) or offers (tab 1). */
    private static GameRun openBuy(int tab, int money) throws Exception {
        GameRun game = Extras.start();
        game.set("GameCanvas", "money", money);
        Extras.open(game, Extras.MARKET);
        // The first FIRE closes the first-visit message and the second opens BUY; the tab's list
        // is state 3 for packs and 4 for offers.
        game.press(GameRun.FIRE);
        game.press(GameRun.FIRE);
        if (tab == 1) {
            game.press(GameRun.RIGHT);
        }
        game.press(GameRun.FIRE);
        assertEquals(3 + tab, market(game, "state"));
        return game;
    }

    /** J15: a pack gives three different cards of its category, an offer its card, each for its price. */
    @Test
    public void buyingPacksAndOffersGivesTheirCards() throws Exception {
        GameRun game = openBuy(0, 100000);
        int[] before = owned(game);
        game.press(GameRun.FIRE);
        int[] after = owned(game);
        int gained = 0;
        for (int i = 0; i < 100; i++) {
            if (after[i] != before[i]) {
                assertEquals(before[i] + 1, after[i]);
                // Every card gained from pack 0 has rarity 0 and is unlocked.
                assertEquals(0, game.read(Extras.card(game, i), "rarity"));
                assertTrue(Extras.unlocked(game, i));
                gained++;
            }
        }
        assertEquals(3, gained);
        // Pack 0 costs 1200, and its stock falls from 10 to 9.
        assertEquals(100000 - 1200, Extras.money(game));
        assertEquals(9, ((int[]) game.get("GameCanvas", "packStock"))[0]);
        // Closes the result, goes back to the buy tabs and opens the offers.
        game.press(GameRun.FIRE);
        game.press(GameRun.SOFT_LEFT);
        game.press(GameRun.RIGHT);
        game.press(GameRun.FIRE);
        int offer = ((int[]) game.get("GameCanvas", "marketOffers"))[0];
        int owned = Extras.owned(game, offer);
        int price = (Integer) game.read(Extras.card(game, offer), "price");
        game.press(GameRun.FIRE);
        assertEquals(owned + 1, Extras.owned(game, offer));
        assertEquals(100000 - 1200 - price, Extras.money(game));
        // A bought offer leaves -1 in its slot, and FIRE on it again charges nothing.
        assertEquals(-1, ((int[]) game.get("GameCanvas", "marketOffers"))[0]);
        game.press(GameRun.FIRE);
        assertEquals(100000 - 1200 - price, Extras.money(game));
    }

    /**
     * J15: selling takes the chosen spare copies (not those in the deck) and pays a tenth of the
     * price for each; selling the last card left in the list returns to the market menu, whose
     * list then does not open.
     */
    @Test
    public void sellingPaysATenthOfThePrice() throws Exception {
        GameRun game = Extras.start();
        Extras.setCard(game, 0, true, 2, 4);
        Extras.open(game, Extras.MARKET);
        game.press(GameRun.FIRE);
        game.press(GameRun.RIGHT);
        game.press(GameRun.FIRE);
        assertEquals(2, market(game, "state"));
        // Two steps right raise the quantity to sell to 2.
        game.press(GameRun.RIGHT);
        game.press(GameRun.RIGHT);
        assertEquals(2, market(game, "quantity"));
        game.press(GameRun.FIRE);
        game.press(GameRun.FIRE);
        // Owned and count both equal 2 after the sale: the two copies sold came from the spare
        // ones.
        assertEquals(2, Extras.owned(game, 0));
        assertEquals(2, Extras.count(game, 0));
        // 400 after two copies and 600 after a third below: each copy sold here pays 200.
        assertEquals(400, Extras.money(game));
        assertEquals(2, market(game, "state"));

        Extras.onlyCards(game, new int[][] {{0, 0, 1}});
        game.press(GameRun.RIGHT);
        game.press(GameRun.FIRE);
        game.press(GameRun.FIRE);
        assertFalse(Extras.unlocked(game, 0));
        assertEquals(600, Extras.money(game));
        // With no card left, selling returns to the market menu (state 0), and FIRE there keeps it
        // at 0.
        assertEquals(0, market(game, "state"));
        game.press(GameRun.FIRE);
        assertEquals(0, market(game, "state"));
    }

    /**
     * Too little money shows the pack and the offer message and returns; a sold-out pack does
     * nothing; after a completed level (resetAmmo, called by GameEngine) packs and offers are full
     * again, a sold offer too.
     */
    @Test
    public void moneyAndStockRules() throws Exception {
        GameRun game = openBuy(0, 1000);
        game.press(GameRun.FIRE);
        assertEquals(5, market(game, "state"));
        // State 5 is the message; 541 is the pack one and 542 the offer one, and FIRE returns to
        // the list.
        assertEquals(541, market(game, "messageId"));
        game.press(GameRun.FIRE);
        assertEquals(3, market(game, "state"));
        ((int[]) game.get("GameCanvas", "packStock"))[0] = 0;
        game.set("GameCanvas", "money", 5000);
        game.press(GameRun.FIRE);
        assertEquals(3, market(game, "state"));
        assertFalse((Boolean) market(game, "hasMessage"));
        assertEquals(5000, Extras.money(game));

        game.press(GameRun.SOFT_LEFT);
        game.press(GameRun.RIGHT);
        game.press(GameRun.FIRE);
        game.set("GameCanvas", "money", 1000);
        game.press(GameRun.FIRE);
        assertEquals(542, market(game, "messageId"));
        game.press(GameRun.FIRE);
        assertEquals(4, market(game, "state"));
        game.set("GameCanvas", "money", 100000);
        game.press(GameRun.FIRE);
        assertEquals(-1, ((int[]) game.get("GameCanvas", "marketOffers"))[0]);

        game.press(GameRun.SOFT_LEFT);
        game.press(GameRun.SOFT_LEFT);
        // Restocks as a completed level does, without playing one.
        game.call("GameCanvas", "restockMarket");
        game.press(GameRun.FIRE);
        // Pack stock is back at 10 and no offer slot is still -1.
        assertEquals(1, market(game, "state"));
        assertEquals(10, ((int[]) game.get("GameCanvas", "packStock"))[0]);
        for (int slot : (int[]) game.get("GameCanvas", "marketOffers")) {
            assertNotEquals(-1, slot);
        }
    }
}
