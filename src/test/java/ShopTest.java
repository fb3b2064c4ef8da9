import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ShopTest {

    private static int mode(GameRun game) throws Exception {
        return (Integer) Extras.screen(game, "shopScreen", "mode");
    }

    /**
     * J13: the editor adds a spare copy only while the deck holds fewer than 30 cards, removes
     * copies, and leaving saves the deck; the pool the next battle draws from holds it.
     */
    @Test
    public void deckEditorChangesTheDeckAndLeavingSavesIt() throws Exception {
        GameRun game = Extras.start();
        Extras.setCard(game, 0, true, 2, 3);
        Extras.save(game);
        Extras.open(game, Extras.SHOP);
        // The shop opens in mode 5; two FIREs lead to the editor in mode 1.
        assertEquals(5, mode(game));
        game.press(GameRun.FIRE);
        game.press(GameRun.FIRE);
        assertEquals(1, mode(game));
        // The starter deck already holds 30 cards, so this add is refused and the count stays 2.
        game.press(GameRun.RIGHT);
        assertEquals(2, Extras.count(game, 0));
        game.press(GameRun.LEFT);
        // With one copy removed the deck has 29 cards, so the spare copy goes back in.
        game.press(GameRun.RIGHT);
        assertEquals(2, Extras.count(game, 0));
        game.press(GameRun.LEFT);
        game.press(GameRun.LEFT);
        assertEquals(0, Extras.count(game, 0));
        // Both copies of card 0 removed: 30 - 2 = 28.
        assertEquals(28, Extras.deckSize(game));
        // Leaving the editor saves the deck before returning to the menu (state 5).
        game.press(GameRun.SOFT_LEFT);
        game.press(GameRun.FIRE);
        game.press(GameRun.SOFT_LEFT);
        game.awaitState(5, 5000);

        // Overwrites the in-memory card so that only the load can bring back the saved 0 copies.
        Extras.setCard(game, 0, true, 2, 3);
        Extras.load(game);
        assertEquals(0, Extras.count(game, 0));
        Vector<?> deck = (Vector<?>) game.read(game.get("GameCanvas", "pool"), "drawPile");
        assertEquals(28, deck.size());
        assertFalse(deck.contains(Integer.valueOf(0)));
    }

    /** Adding stops at the card's max and at its owned copies, removing at 0 copies and at 10 cards. */
    @Test
    public void deckLimits() throws Exception {
        GameRun game = Extras.start();
        Extras.onlyCards(game, new int[][] {{0, 3, 3}, {2, 0, 3}, {3, 0, 0}, {4, 2, 2}, {5, 2, 2}, {6, 3, 3}});
        Extras.save(game);
        Extras.open(game, Extras.SHOP);
        game.press(GameRun.FIRE);
        game.press(GameRun.FIRE);
        // The rows' deck copies add up to 3 + 0 + 0 + 2 + 2 + 3 = 10, so this removal is refused.
        game.press(GameRun.LEFT);
        assertEquals(3, Extras.count(game, 0));
        game.tap(GameRun.DOWN);
        game.press(GameRun.LEFT);
        // Three adds, but card 2 stops at 2 copies, taking the deck to 12.
        game.press(GameRun.RIGHT);
        game.press(GameRun.RIGHT);
        game.press(GameRun.RIGHT);
        assertEquals(2, Extras.count(game, 2));
        game.tap(GameRun.DOWN);
        // Card 3 owns no copies, so the add is refused; the removal finds 0 copies and changes
        // nothing.
        game.press(GameRun.RIGHT);
        game.press(GameRun.LEFT);
        assertEquals(0, Extras.count(game, 3));
        assertEquals(12, Extras.deckSize(game));
    }

    /**
     * J13 random fill: the deck is refilled from owned copies within each card's max, also when a
     * card is owned beyond its max and fewer than 30 copies fit.
     */
    @Test
    public void randomFillUsesTheCopiesThatFit() throws Exception {
        GameRun game = Extras.start();
        Extras.onlyCards(game, new int[][] {{0, 3, 12}, {2, 2, 2}, {3, 2, 2}, {4, 2, 2}, {5, 2, 2}});
        Extras.save(game);
        Extras.open(game, Extras.SHOP);
        game.press(GameRun.FIRE);
        game.press(GameRun.RIGHT);
        game.press(GameRun.FIRE);
        assertEquals(2, mode(game));
        game.press(GameRun.FIRE);
        assertEquals(0, mode(game));
        // 3 copies of card 0 despite 12 owned, plus 2 each of four cards: 3 + 8 = 11.
        assertEquals(11, Extras.deckSize(game));
        assertEquals(3, Extras.count(game, 0));
    }

    /**
     * J14: with enough money an upgrade makes the upgraded card owned, takes the price and one
     * copy (from the deck too when all are in it); the list stays usable after its last row is
     * bought; without enough money nothing changes. Buying the last upgradable card returns to
     * the tabs, and with none the upgrade tab does not open, nor the editor with no card owned.
     */
    @Test
    public void upgradeTakesThePriceOnlyWhenAffordable() throws Exception {
        GameRun game = Extras.start();
        game.set("GameCanvas", "money", 7500);
        Extras.save(game);
        Extras.open(game, Extras.SHOP);
        game.press(GameRun.FIRE);
        game.press(GameRun.RIGHT);
        game.press(GameRun.RIGHT);
        game.press(GameRun.FIRE);
        assertEquals(3, mode(game));
        game.press(GameRun.FIRE);
        // 7500 - 2000.
        assertEquals(5500, Extras.money(game));
        assertEquals(1, Extras.owned(game, 56));
        assertTrue(Extras.unlocked(game, 56));
        assertEquals(1, Extras.owned(game, 0));
        assertEquals(1, Extras.count(game, 0));
        // Both starter copies of card 0 sat in the deck, so the one taken leaves the deck at 29.
        assertEquals(29, Extras.deckSize(game));
        game.press(GameRun.FIRE);
        game.tap(GameRun.UP);
        game.press(GameRun.FIRE);
        // 5500 - 5000.
        assertEquals(500, Extras.money(game));
        assertFalse(Extras.unlocked(game, 47));
        game.press(GameRun.FIRE);
        game.press(GameRun.FIRE);
        assertEquals(3, mode(game));
        // With 500 left the purchase is refused: money, copies and the list mode stay as they
        // were.
        assertEquals(500, Extras.money(game));
        assertEquals(1, Extras.owned(game, 0));
        game.press(GameRun.SOFT_LEFT);
        game.press(GameRun.SOFT_LEFT);
        game.awaitState(5, 5000);

        game.set("GameCanvas", "money", 2000);
        Extras.onlyCards(game, new int[][] {{0, 0, 1}});
        Extras.save(game);
        Extras.open(game, Extras.SHOP);
        game.press(GameRun.RIGHT);
        game.press(GameRun.RIGHT);
        game.press(GameRun.FIRE);
        assertEquals(3, mode(game));
        game.press(GameRun.FIRE);
        assertFalse(Extras.unlocked(game, 0));
        // The upgrade takes the only owned copy of card 0 and all 2000.
        assertEquals(0, Extras.money(game));
        game.press(GameRun.FIRE);
        assertEquals(0, mode(game));
        game.press(GameRun.FIRE);
        assertEquals(0, mode(game));
        // No card owned, so the editor tab refuses to open below.
        Extras.onlyCards(game, new int[0][]);
        game.press(GameRun.LEFT);
        game.press(GameRun.LEFT);
        game.press(GameRun.FIRE);
        assertEquals(0, mode(game));
    }
}
