/**
 * Holds the item tables and applies items to the hero's stats array. Each item index selects a row
 * in three parallel tables: a name and description, the stats indices it changes, and the amounts
 * added to those indices, paired position by position. equip puts an item into one of three stats
 * entries by index range and unequips what that entry held. It then adds the item's amounts and
 * calls clampStats. unequip subtracts the same amounts, so both calls must read the same table
 * rows.
 */
public final class Equipment {
    // 物品名称与说明
    public static final String[][] itemInfo = {
            {"小鸡腿", "生命值加50点"},
            {"大鸡腿", "生命值加150点"},
            {"酒", "充满怒气"},
            {"铠甲", "防御加10点，持续1分钟"},
            {"宝剑", "武力20点，持续1分钟"},
            {"长刀", "增加武力5点30点怒气"},
            {"大长刀", "增加武力10点50点怒气"},
            {"偃月刀", "增加武力15点70点怒气"},
            {"青龙偃月刀", "增加武力20点100点怒气"},
            {"青铜甲", "增加防御力5点50点生命"},
            {"精铁甲", "增加防御力10点100点生命"},
            {"玄武甲", "增加防御力15点150点生命"},
            {"青龙甲", "增加防御力20点200点生命"},
            {"背水护符", "增加武力＋20防御力－20"},
            {"马镫", "可以骑马，生命＋200"},
            {"集气环", "每杀死一名敌人能额外获得5点怒气"},
            {"乱舞极书", "无双的威力＋3％和持续时间加长，加3秒"}};


    /**
     * Row i lists the stats indices that item i changes and must be as long as row i of
     * itemValues. The last three rows are empty, so those items change no stat through the loop
     * and are only found through the has methods.
     */
    public static final short[][] itemSlots = {{3}, {3}, {5}, {8}, {7}, {6, 7},
            {6, 7}, {6, 7}, {6, 7}, {4, 8}, {4, 8}, {4, 8}, {4, 8}, {7, 8},
            {}, {}, {}};


    public static final short[][] itemValues = {{50}, {150}, {0}, {10}, {20},
            {30, 5}, {50, 10}, {70, 15}, {100, 20}, {50, 5}, {100, 10},
            {150, 15}, {200, 20}, {20, -20}, {}, {}, {}};

    public static short[] equipped = {1, 1, 1, 1};

    static {
        String[] titles = {"险胜", "胜利", "大胜", "旋风", "疾风", "猛将", "武勇", "武圣"};
        int[][] titleValues = {{5, 1}, {9, 1}, {13, 2}, {10, 2}, {6, 2, 15, 3}, {11, 5}, {14, 4}, {16, 6}, {7, 5}, {12, 7, 8, 7},
                {}};
    }

    /**
     * True only while stats[22] holds item 14; the next two methods test for 15 and 16 the same
     * way.
     */
    public static final boolean hasStirrup() {
        if (GameScreen.hero.stats[22] == 14) {
            return true;
        }
        return false;
    }

    public static final boolean hasEnergyRing() {
        if (GameScreen.hero.stats[22] == 15) {
            return true;
        }
        return false;
    }

    public static final boolean hasDanceBook() {
        if (GameScreen.hero.stats[22] == 16) {
            return true;
        }
        return false;
    }

    /**
     * Item must be below 17, the table length, or the row lookups throw. Indices 13 and up go to
     * stats[22], 9 to 12 to stats[21] and 5 to 8 to stats[20]; 0 to 4 take no entry and show their
     * description instead.
     */
    public static final void equip(short item) {
        if (item < 0) {
            return;
        }
        if (item >= 13) {
            if (GameScreen.hero.stats[22] >= 0) {
                unequip(GameScreen.hero.stats[22]);
            }
            GameScreen.hero.stats[22] = item;
        } else if (item >= 9) {
            if (GameScreen.hero.stats[21] >= 0) {
                unequip(GameScreen.hero.stats[21]);
            }
            GameScreen.hero.stats[21] = item;
        } else if (item >= 5) {
            if (GameScreen.hero.stats[20] >= 0) {
                unequip(GameScreen.hero.stats[20]);
            }
            GameScreen.hero.stats[20] = item;
        }
        if (0 <= item && item <= 4) {
            GameScreen.hero.addBubble((byte) 0, new StringBuffer().append("s").append(itemInfo[item][1]).toString());
        }
        switch (item) {
            case 2:
                GameScreen.hero.stats[5] = GameScreen.hero.stats[6];
                return;
            case 3:
                boolean wasActive = Hero.timers[2] > 0;
                // Converts 60 seconds to ticks, e.g. 600 with a 100 ms period. If the timer was
                // already running, only the timer is renewed, so the bonus is not added a second
                // time.
                Hero.timers[2] = 60 * 1000 / GameScreen.TICK_PERIOD_MS;
                if (wasActive) {
                    return;
                }
                break;
            case 4:
                wasActive = Hero.timers[3] > 0;
                Hero.timers[3] = 60 * 1000 / GameScreen.TICK_PERIOD_MS;
                if (wasActive) {
                    return;
                }
                break;
        }
        for (int j = 0; j < itemSlots[item].length; j++) {
            GameScreen.hero.stats[itemSlots[item][j]] += itemValues[item][j];
        }
        GameScreen.hero.clampStats();
    }

    public static final void unequip(short item) {
        for (int j = 0; j < itemSlots[item].length; j++) {
            GameScreen.hero.stats[itemSlots[item][j]] -= itemValues[item][j];
        }
        GameScreen.hero.clampStats();
    }

    public static final short getEquipped(int index) {
        return equipped[index];
    }

    /**
     * Returns 15, 10 or 20 for indices 0 to 2, and 0 for any other index.
     */
    public static final int getSlotCost(int index) {
        int cost = 0;
        switch (index) {
            case 0:
                cost = 15;
                break;
            case 1:
                cost = 10;
                break;
            case 2:
                cost = 20;
        }
        return cost;
    }
}
