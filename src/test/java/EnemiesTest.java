/*
 * Drives each enemy kind through scripted fights in the emulated game by reflection. watch stores
 * the chosen actor and its live data array in static fields that fight and the condition lambdas
 * read, so watch must run before each fight. fight refills the hero in every 50 ms round, places
 * him beside the actor and fires or stands aside, until its condition holds or 15 s pass. The main
 * test fights the first level's enemies, then, for each level from 1 to 7, sets currentLevel one
 * lower and clears it so that level loads.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** every class that Actor.createActor makes, on the levels that place them */
public class EnemiesTest {
    /**
     * Shared by every helper and never reset, so a condition reads whichever actor was watched
     * last.
     */
    static Object actor;
    static short[] data;

    /** keeps the hero alive and beside the actor, attacking it or, a step aside, not, until the condition holds */
    static void fight(String what, boolean attack, Callable<Boolean> condition) throws Exception {
        GameDriver.until(what, 15000, () -> {
            short[] hero = GameDriver.stats(GameDriver.hero());
            // Both stats are refilled every round, so damage taken between polls never adds up
            // across rounds.
            hero[4] = hero[3] = 999;
            // When bit 16 or bit 32 of the actor's data[2] is set, the hero is neither moved nor
            // fires; the round only waits and polls.
            if ((data[2] & 48) == 0) {
                // For an actor at (100, 200) the hero goes to (126, 200) to attack, or to (134,
                // 218) to stand aside.
                GameDriver.call(GameDriver.hero(), "setPosition", (short) (data[8] + (attack ? 26 : 34)),
                    (short) (data[9] + (attack ? 0 : 18))); // a bullet needs a free cell
                if (attack) {
                    // Set before every press, so each attack is made with direction 0 whatever
                    // turned the hero since the last round.
                    GameDriver.call(GameDriver.hero(), "setDirection", (short) 0);
                    GameDriver.press(GameDriver.FIRE);
                }
            }
            Thread.sleep(50);
            return condition.call();
        });
    }

    /**
     * GameDriver.actor gives null once the id's actorSlot entry is negative.
     */
    static Callable<Boolean> gone(int id) {
        return () -> GameDriver.actor(id) == null;
    }

    static void watch(int id) throws Exception {
        actor = GameDriver.actor(id);
        data = GameDriver.data(actor);
    }

    /**
     * Any live bullet ends the first phase, since Bullet.activeCount is not tied to this actor.
     */
    static void shootsThenDies(int id) throws Exception {
        watch(id);
        fight("a shot", false, () -> GameDriver.getInt("Bullet", "activeCount") > 0);
        fight("the end of " + actor, true, gone(id));
    }

    /** the talker's new spot is a free cell inside the map, else the spot it stands on */
    static void talkerPicksAFreeSpot() throws Exception {
        watch(4);
        GameDriver.press(GameDriver.SOFT_LEFT); // paused: the talker picks only when called here
        GameDriver.waitFor("GameScreen", "gameState", 6, 1000);
        GameDriver.call(GameDriver.hero(), "setPosition", (short) 36, (short) 36); // by the map's top left corner
        // The spot must have both coordinates above zero and be a cell that TileMap.isBlocked
        // reports as free.
        int[] spot = (int[]) GameDriver.call(actor, "pickTarget", 0, 0, 2);
        assertTrue(spot[0] > 0 && spot[1] > 0);
        assertEquals(Boolean.FALSE, GameDriver.call("TileMap", "isBlocked", spot[0], spot[1]));
        byte[] cells = (byte[]) GameDriver.get("TileMap", "layerData");
        byte[] saved = cells.clone();
        // With every cell set to 1, both calls below must return the passed 7, 9 unchanged.
        java.util.Arrays.fill(cells, (byte) 1);
        GameDriver.stats(actor)[28] = 0; // never the hero's own spot
        assertArrayEquals(new int[] {7, 9}, (int[]) GameDriver.call(actor, "pickTarget", 7, 9, 1));
        assertArrayEquals(new int[] {7, 9}, (int[]) GameDriver.call(actor, "pickTarget", 7, 9, 2));
        // Writing back into the same array restores the live map for the fights that follow.
        System.arraycopy(saved, 0, cells, 0, cells.length);
        GameDriver.pauseChoose(0);
    }

    @Test
    public void everyClassWatchesAttacksShootsAndDiesAsItsCodeSays() throws Exception {
        GameDriver.startAtMenu();
        GameDriver.newGame();
        shootsThenDies(6); // EnemyChaser
        watch(1); // WalkerActor
        fight("the end of the watchman", true, gone(1));
        // Level 1 sets currentLevel to 0, and clearing it loads index 1, as FlowTest also checks.
        for (int level = 1; level < 8; level++) {
            GameDriver.set("GameScreen", "currentLevel", level - 1);
            FlowTest.clearLevel();
            GameDriver.waitFor("GameScreen", "gameState", 4, 5000);
            GameDriver.waitFor("GameScreen", "gameState", 8, 2000); // the greeting
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("GameScreen", "gameState", 4, 2000);
            switch (level) {
                case 1:
                    talkerPicksAFreeSpot();
                    watch(4); // TalkerActor hides and comes back
                    // The state field is compared with a boxed short, since a Short never equals
                    // an Integer.
                    fight("going to hide", true, () -> GameDriver.get(actor, "state").equals((short) 10));
                    // The two waits run in order: the bit must first appear, then clear again.
                    fight("hiding", false, () -> (data[2] & 512) != 0);
                    fight("coming back", false, () -> (data[2] & 512) == 0);
                    fight("the end of the talker", true, gone(4));
                    watch(5); // WalkerActor
                    fight("an attack", false, () -> GameDriver.get(actor, "state").equals((short) 5));
                    fight("the end of the walker", true, gone(5));
                    shootsThenDies(6); // EnemyChaser
                    break;
                case 2:
                    watch(4); // General blocks and counters
                    fight("a block", true, () -> GameDriver.get(actor, "state").equals((short) 7));
                    // Health is set down to 1, so the next hits are expected to end the actor
                    // quickly.
                    GameDriver.stats(actor)[3] = 1;
                    shootsThenDies(4);
                    watch(5); // Guard goes back and forth
                    int top = ((short[][]) GameDriver.get("Actor", "actorTable"))[5][9];
                    // With top at 100, the guard must pass 160 and then come back under 110.
                    GameDriver.until("the way down", 10000, () -> data[9] > top + 60);
                    GameDriver.until("the way back", 10000, () -> data[9] < top + 10);
                    break;
                case 3:
                    shootsThenDies(4); // Soldier
                    break;
                case 4:
                    shootsThenDies(4); // Skeleton
                    watch(5); // TriggeredEnemy appears in its bounds, then goes
                    assertEquals(Boolean.FALSE, GameDriver.get(actor, "appeared"));
                    GameDriver.call(GameDriver.hero(), "setPosition", (short) (data[10] + 10), (short) (data[11] + 10));
                    GameDriver.until("its appearance", 1000, () -> GameDriver.get(actor, "appeared").equals(true));
                    // The hero does not attack here; the actor is expected to go by itself within
                    // 8 s.
                    GameDriver.until("its end", 8000, gone(5));
                    break;
                case 5:
                    shootsThenDies(4); // ShooterAi
                    watch(5); // GuardEnemy
                    fight("the end of the guard", true, gone(5));
                    break;
                case 6:
                    watch(4); // ChaserActor
                    fight("a charge", false, () -> GameDriver.get(actor, "state").equals((short) 5));
                    watch(5); // Arrow flies and comes back
                    int from = ((short[][]) GameDriver.get("Actor", "actorTable"))[5][8];
                    GameDriver.until("the flight", 5000, () -> data[8] > from + 60);
                    GameDriver.until("the return", 5000, () -> data[8] < from + 10);
                    break;
                default:
                    watch(4); // ChaserAi blocks
                    fight("a block", true, () -> GameDriver.get(actor, "state").equals((short) 7));
                    GameDriver.stats(actor)[3] = 1;
                    fight("the end of the chaser", true, gone(4));
                    break;
            }
        }
        assertTrue(GameDriver.getInt("GameScreen", "killCount") > 0);
    }
}
