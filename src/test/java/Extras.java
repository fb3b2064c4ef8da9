/** Reaches the main menu's EXTRAS entries and sets up cards, shared by the shop, market and code tests. */
final class Extras {
    /**
     * Canvas states awaited after opening each entry.
     */
    static final int SHOP = 15, MARKET = 14, CODE = 16;

    private Extras() {
    }

    /** Starts the game and passes language and sound to the main menu. */
    static GameRun start() throws Exception {
        return GameRun.start().toMenu();
    }

    /** From the main menu, opens EXTRAS and its entry for the state (deck editor, market, code entry). */
    static void open(GameRun game, int state) throws Exception {
        // EXTRAS is two entries below the first menu item.
        game.press(GameRun.DOWN);
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE);
        // Shop takes no press, the market one, code entry two.
        for (int i = state == SHOP ? 0 : state == MARKET ? 1 : 2; i > 0; i--) {
            game.press(GameRun.DOWN);
        }
        game.press(GameRun.FIRE);
        game.awaitState(state, 10000);
    }

    static Object card(GameRun game, int index) throws Exception {
        return ((Object[]) game.get("DefinitionTable", "definitions"))[index];
    }

    static int count(GameRun game, int index) throws Exception {
        // Reads the field directly and unboxes it; the field must hold an int.
        return (Integer) game.read(card(game, index), "count");
    }

    static int owned(GameRun game, int index) throws Exception {
        return (Integer) game.read(card(game, index), "owned");
    }

    static boolean unlocked(GameRun game, int index) throws Exception {
        return (Boolean) game.read(card(game, index), "unlocked");
    }

    /** Sets a card's state: unlocked, copies in deck, copies owned. */
    static void setCard(GameRun game, int index, boolean unlocked, int count, int owned) throws Exception {
        game.write(card(game, index), "unlocked", unlocked);
        game.write(card(game, index), "count", count);
        game.write(card(game, index), "owned", owned);
    }

    /** Leaves only the given cards unlocked: {index, copies in deck, copies owned} each. */
    static void onlyCards(GameRun game, int[][] cards) throws Exception {
        // Locks and empties all 100 entries before the chosen ones are set.
        for (int i = 0; i < 100; i++) {
            setCard(game, i, false, 0, 0);
        }
        for (int[] c : cards) {
            setCard(game, c[0], true, c[1], c[2]);
        }
    }

    /**
     * Writes the current cards, gold and level to the save record.
     */
    static void save(GameRun game) throws Exception {
        game.call("GameCanvas", "saveGame");
    }

    /** Reads the saved record back into the game. */
    static void load(GameRun game) throws Exception {
        game.invoke(game.type("GameCanvas"), "loadGame", 15);
    }

    /** A field of the screen object the canvas holds (shopScreen, marketScreen, nameEntryScreen). */
    static Object screen(GameRun game, String screen, String field) throws Exception {
        return game.read(game.canvas(screen), field);
    }

    static int money(GameRun game) throws Exception {
        return (Integer) game.get("GameCanvas", "money");
    }

    static int deckSize(GameRun game) throws Exception {
        return ((java.util.Vector<?>) game.read(game.get("GameCanvas", "pool"), "drawPile")).size();
    }
}
