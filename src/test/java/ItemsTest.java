/*
 * Starts one game on the fourth level, shared by all tests through the static hero and his live
 * stats array, so each test sees what earlier ones left; some copy and restore what they change.
 * Fights reuse EnemiesTest's watch and fight, and the checks read the hero's bubbles, stats and
 * Hero.timers by reflection.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** the 4th level: kills raise the hero's level, a slime leaves items */
public class ItemsTest {
    static Object hero;
    static short[] stats;

    @BeforeClass
    public static void startOnTheFourthLevel() throws Exception {
        GameDriver.startAtMenu();
        GameDriver.newGame();
        // Index 2 is cleared, so index 3, the fourth level, loads.
        GameDriver.set("GameScreen", "currentLevel", 2);
        FlowTest.clearLevel();
        GameDriver.waitFor("GameScreen", "gameState", 8, 5000); // the greeting
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("GameScreen", "gameState", 4, 2000);
        hero = GameDriver.hero();
        stats = GameDriver.stats(hero);
    }

    /**
     * Each bubble is a String[] whose first element is its text.
     */
    static boolean bubble(String text) throws Exception {
        return ((java.util.Vector<?>) GameDriver.get(hero, "bubbles")).stream().anyMatch(b -> ((String[]) b)[0].equals(text));
    }

    @Test
    public void aKillLevelsTheHeroUpAndASlimeLeavesAnItemThatHePicksUp() throws Exception {
        // One short of stats[19], so the kill should lift stats[0] to 2.
        stats[9] = (short) (stats[19] - 1);
        EnemiesTest.watch(1);
        EnemiesTest.fight("the kill", true, () -> stats[0] == 2);
        // stats[4] follows 20 per level plus 60: 100 at level 2, and 120 at level 3 below.
        assertEquals(2 * 20 + 60, stats[4]);
        assertTrue(bubble("s升级"));
        // Each poll fights slime 5 while it is alive and not in state 10, and succeeds once it
        // reaches state 10 with its item.
        GameDriver.until("an item", 30000, () -> {
            Object slime = GameDriver.actor(5);
            if (slime != null && !GameDriver.get(slime, "state").equals((short) 10)) {
                EnemiesTest.watch(5);
                EnemiesTest.fight("the slime's end", true, () -> GameDriver.get(slime, "state").equals((short) 10)
                    || GameDriver.actor(5) == null);
            }
            return slime != null && GameDriver.get(slime, "state").equals((short) 10);
        });
        Object slime = GameDriver.actor(5);
        short item = (Short) GameDriver.get(slime, "dropItem") ;
        // Health starting from 1 keeps the expected sums small: 51 or 151.
        short health = stats[3] = 1, defence = stats[8], attack = stats[7];
        // Standing on the slime picks the item up, which removes the actor.
        GameDriver.call(hero, "setPosition", GameDriver.data(slime)[8], GameDriver.data(slime)[9]);
        GameDriver.until("the pick-up", 2000, () -> GameDriver.actor(5) == null);
        String[][] info = (String[][]) GameDriver.get("Equipment", "itemInfo");
        assertTrue(bubble("s" + info[item][1]));
        int[] timers = (int[]) GameDriver.get("Hero", "timers");
        // Item 2 is expected to refill stats[5] to stats[6]; item 3 and the rest add a bonus that
        // runs on a Hero.timers entry.
        switch (item) {
            case 0: assertEquals(health + 50, stats[3]); break;
            case 1: assertEquals(health + 150, stats[3]); break;
            case 2: assertEquals(stats[6], stats[5]); break;
            case 3: assertEquals(defence + 10, stats[8]); assertTrue(timers[2] > 0); break;
            default: assertEquals(attack + 20, stats[7]); assertTrue(timers[3] > 0); break;
        }
    }

    @Test
    public void equipReplacesTheItemInItsSlotAndUnequipTakesItsValuesBack() throws Exception {
        short energy = stats[6], attack = stats[7], defence = stats[8];
        GameDriver.call("Equipment", "equip", (short) 5); // 长刀: energy +30, attack +5
        assertEquals(energy + 30, stats[6]);
        assertEquals(attack + 5, stats[7]);
        // Same slot: the second item replaces the first, so energy ends +50 and attack +10, not
        // the +80 and +15 of both.
        GameDriver.call("Equipment", "equip", (short) 6); // 大长刀 takes its place
        assertEquals(6, stats[20]);
        assertEquals(energy + 50, stats[6]);
        assertEquals(attack + 10, stats[7]);
        GameDriver.call("Equipment", "unequip", (short) 6);
        assertEquals(energy, stats[6]);
        assertEquals(attack, stats[7]);
        int[] timers = (int[]) GameDriver.get("Hero", "timers");
        // Zeroed so the first equip below starts the armour fresh.
        timers[2] = 0;
        GameDriver.call("Equipment", "equip", (short) 3); // 铠甲 for a minute
        GameDriver.call("Equipment", "equip", (short) 3); // again: the minute starts over, the defence is not doubled
        assertEquals(defence + 10, stats[8]);
        // One minute in 70 ms ticks: 60000 / 70 = 857.
        assertEquals(60 * 1000 / 70, timers[2]);
        // One tick left, so the armour runs out and defence returns within 1 s.
        timers[2] = 1;
        GameDriver.until("the armour's end", 1000, () -> stats[8] == defence);
    }

    @Test
    public void levelStatsAndTheHeroDamageOfEachAttack() throws Exception {
        short[] saved = stats.clone();
        GameDriver.call(hero, "setLevelStats", 3);
        assertArrayEquals(new short[] {3, 120, 65, 25, 11, 20}, new short[] {stats[0], stats[4], stats[6], stats[7], stats[8], stats[19]});
        int[] skills = {2, 0, 1, 4}; // key 1, 3, 7 and 5
        // With attack 25, integer division gives 31, 37, 43 and 25.
        int[] damage = {25 * 5 / 4, 25 * 6 / 4, 25 * 7 / 4, 25};
        for (int i = 0; i < skills.length; i++) {
            GameDriver.set(hero, "attackKind", skills[i]);
            // getDamage returns a boxed short, hence the cast on the expected value.
            assertEquals((short) damage[i], GameDriver.call(hero, "getDamage"));
        }
        System.arraycopy(saved, 0, stats, 0, stats.length);
    }

    @Test
    public void hitBoxesTurnWithTheActorAndTheAttackRangeLiesInFront() throws Exception {
        GameDriver.press(GameDriver.SOFT_LEFT); // paused: nothing moves
        GameDriver.waitFor("GameScreen", "gameState", 6, 1000);
        short[] data = GameDriver.data(hero);
        GameDriver.call(hero, "setFrame", (short) 6); // attacking to the left
        // data[14] picks the side: 0 puts the 30-wide box left of data[8], 1 mirrors it to the
        // right, both reaching 24 above data[9].
        data[14] = 0;
        assertArrayEquals(new short[] {(short) (data[8] - 34), (short) (data[9] - 24), (short) (data[8] - 4), data[9]},
            (short[]) GameDriver.call(hero, "getHitBox"));
        data[14] = 1;
        assertArrayEquals(new short[] {(short) (data[8] + 4), (short) (data[9] - 24), (short) (data[8] + 34), data[9]},
            (short[]) GameDriver.call(hero, "getHitBox"));
        Object walker = GameDriver.actor(6);
        short[] w = GameDriver.data(walker);
        // Standing 20 to the walker's left, the hero is in range only while data[14] is 0;
        // standing 20 to the right and 30 down, he is out of range.
        GameDriver.call(hero, "setPosition", (short) (w[8] - 20), w[9]);
        w[14] = 0;
        assertEquals(true, GameDriver.call(walker, "isPlayerInAttackRange"));
        w[14] = 1;
        assertEquals(false, GameDriver.call(walker, "isPlayerInAttackRange"));
        GameDriver.call(hero, "setPosition", (short) (w[8] + 20), (short) (w[9] + 30));
        assertEquals(false, GameDriver.call(walker, "isPlayerInAttackRange"));
        GameDriver.pauseChoose(0);
        GameDriver.waitFor("GameScreen", "gameState", 4, 1000);
    }
}
