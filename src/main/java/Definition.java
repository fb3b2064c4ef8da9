/**
 * One card of DefinitionTable: its fixed columns, and the state that the game changes and saves
 * (unlocked, copies in the deck, copies owned).
 */
public final class Definition {

    /**
     * Fixed columns, set once by the constructor; only unlocked, count and owned below ever
     * change.
     */
    private final int id, nameKey, category, cost, effectType, type, value, chance, percent, rarity,
        descriptionKey, max, upgradeId, price, radius, stackCount, range, element;
    private final boolean upgradable, forSale;

    /**
     * The saved state of the card, changed by unlock, lock, clear, reset and the two setters.
     */
    private boolean unlocked;
    private int count, owned;

    /**
     * count, unlocked and owned sit among the fixed columns, and almost every parameter is an int,
     * so arguments passed out of order still compile and land in the wrong field.
     */
    public Definition(int id, int nameKey, int category, int cost, int effectType, int type, int value,
            int chance, int percent, int rarity, int descriptionKey, int count, boolean unlocked, int max,
            int owned, boolean upgradable, int upgradeId, int price, int radius, int stackCount, int range,
            int element, boolean forSale) {
        this.id = id;
        this.nameKey = nameKey;
        this.category = category;
        this.cost = cost;
        this.effectType = effectType;
        this.type = type;
        this.value = value;
        this.chance = chance;
        this.percent = percent;
        this.rarity = rarity;
        this.descriptionKey = descriptionKey;
        this.count = count;
        this.unlocked = unlocked;
        this.max = max;
        this.owned = owned;
        this.upgradable = upgradable;
        this.upgradeId = upgradeId;
        this.price = price;
        this.radius = radius;
        this.stackCount = stackCount;
        this.range = range;
        this.element = element;
        this.forSale = forSale;
    }

    /** Card number, 1 to 100. */
    public int getId() { return id; }
    /** strings[] index of the name. */
    public int getNameKey() { return nameKey; }
    /** 0 weapon, 1 action, 2 support, 3 item, 4 character. */
    public int getCategory() { return category; }
    public int getCost() { return cost; }
    /** 1 = used, 2 = equipped. */
    public int getEffectType() { return effectType; }
    /** Effect or weapon kind. */
    public int getType() { return type; }
    public int getValue() { return value; }
    public int getChance() { return chance; }
    public int getPercent() { return percent; }
    /** Market bundle and reward pack category, 0 to 3. */
    public int getRarity() { return rarity; }
    public int getDescriptionKey() { return descriptionKey; }
    /** Most copies in a deck. */
    public int getMax() { return max; }
    public boolean isUpgradable() { return upgradable; }
    /** Id of the card this one upgrades into, 0 for none. */
    public int getUpgradeId() { return upgradeId; }
    public int getPrice() { return price; }
    public int getRadius() { return radius; }
    public int getStackCount() { return stackCount; }
    public int getRange() { return range; }
    /** Status effect of a weapon, -1 for none. */
    public int getElement() { return element; }
    /** Sold in the market and found in reward packs; false for upgrades. */
    public boolean isForSale() { return forSale; }

    public boolean isUnlocked() { return unlocked; }
    public void unlock() { unlocked = true; }
    /** Leaves the lists; the counts stay. */
    public void lock() { unlocked = false; }
    /** Unlocked with no copies, before a saved entry is read in. */
    public void clear() { unlocked = true; count = 0; owned = 0; }
    /** Locked with no copies. */
    public void reset() { unlocked = false; count = 0; owned = 0; }

    /** Copies in the deck. */
    public int getCount() { return count; }
    /**
     * Stores any value, with no check against max or zero.
     */
    public void setCount(int count) { this.count = count; }
    /** Copies owned. */
    public int getOwned() { return owned; }
    /**
     * Stores any value as given, negative included.
     */
    public void setOwned(int owned) { this.owned = owned; }
}
