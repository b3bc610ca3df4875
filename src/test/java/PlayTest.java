/*
 * Plays level 1 through the game's own input paths and checks movement, camera, combat, damage,
 * draw order, pausing and death by reading actor arrays and GameScreen fields. Each test starts
 * from the menu with a new game, so moved actors or spent energy do not carry into the next test.
 * In an actor's data array, indices 8 and 9 hold the x and y that setPosition writes, and bit 16
 * of index 2 is set once health reaches 0. In its stats array, index 3 is health, bounded by index
 * 4. Tiles are 24 pixels square.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    @BeforeClass
    public static void startAtMenu() throws Exception {
        GameDriver.startAtMenu();
    }

    /** each test plays a fresh level 1, started from the menu */
    @Before
    public void newGame() throws Exception {
        GameDriver.backToMenu();
        GameDriver.newGame();
    }

    private static void place(Object actor, int x, int y) throws Exception {
        // setPosition takes shorts, so the ints are narrowed before the reflective call.
        GameDriver.call(actor, "setPosition", (short) x, (short) y);
    }

    @Test
    public void newGameLoadsLevelOneOnAMapLargerThanTheScreen() throws Exception {
        assertEquals(0, GameDriver.getInt("GameScreen", "currentLevel"));
        assertNotNull(GameDriver.hero());
        // The map must exceed 240 by 320 pixels for the camera checks below to mean anything.
        assertTrue(GameDriver.getInt("TileMap", "pixelWidth") > 240);
        assertTrue(GameDriver.getInt("TileMap", "pixelHeight") > 320);
        assertNotNull(GameDriver.actor(1));
    }

    @Test
    public void heroWalksByKeyAndTouchTheCameraFollowsAndObstaclesBlock() throws Exception {
        short[] hero = GameDriver.data(GameDriver.hero());
        int y = hero[9];
        GameDriver.hold(GameDriver.DOWN, 1500);
        // Holding DOWN for 1.5 s must move the hero more than 40 pixels and pull cameraY above
        // zero.
        assertTrue(hero[9] > y + 40);
        assertTrue(GameDriver.getInt("GameScreen", "cameraY") > 0);
        int x = hero[8];
        // The touch lands near the right edge at the hero's screen row, which is world y minus
        // cameraY, and must walk the hero right.
        GameDriver.touch(230, hero[9] - GameDriver.getInt("GameScreen", "cameraY"));
        assertTrue(hero[8] > x);
        place(GameDriver.hero(), 7 * 24 + 12, 5 * 24 + 12); // left of the rocks at tiles (8, 4..6)
        GameDriver.hold(GameDriver.RIGHT, 800);
        // Placed at x 180, the centre of tile 7, the hero stops at the rock edge at 192 with up to
        // 4 pixels of gap, so x ends between 188 and 191.
        assertTrue(hero[8] < 8 * 24 && hero[8] >= 8 * 24 - 4);
        place(GameDriver.hero(), 2 * 24 + 12, 24 + 12); // below the wall round the map
        GameDriver.hold(GameDriver.UP, 500);
        // From y 36, the centre of row 1, the wall stops the hero with y between 24 and 27.
        assertTrue(hero[9] >= 24 && hero[9] < 28);
    }

    @Test
    public void fireAttacksAndSkillsThrowBulletsWhileEnergyLasts() throws Exception {
        final Object hero = GameDriver.hero();
        GameDriver.press(GameDriver.FIRE);
        // FIRE must put the hero into state 5 within 500 ms.
        GameDriver.until("attack", 500, () -> GameDriver.get(hero, "state").equals((short) 5));
        short[] stats = GameDriver.stats(hero);
        // Keys 3, 7 and 1 cost 15, 10 and 20 energy, 45 in all. Before each key, the test waits
        // for the hero to return to state 0.
        int[] keys = {'3', '7', '1'};
        int[] costs = {15, 10, 20};
        for (int i = 0; i < keys.length; i++) {
            GameDriver.until("idle", 2000, () -> GameDriver.get(hero, "state").equals((short) 0));
            int energy = stats[5];
            GameDriver.press(keys[i]);
            if (keys[i] != '1') { // 1 dashes, 3 and 7 throw
                // Thrown bullets must appear and then all expire before the energy is checked.
                GameDriver.until("bullets", 1000, () -> GameDriver.getInt("Bullet", "activeCount") > 0);
                GameDriver.until("bullets ending", 3000, () -> GameDriver.getInt("Bullet", "activeCount") == 0);
            }
            GameDriver.until("energy spent", 1000, () -> stats[5] < energy);
            assertEquals(energy - costs[i], stats[5]);
        }
        // Below 20 energy the dash key must do nothing: no bullets appear and the hero does not
        // enter state 5.
        assertTrue(stats[5] < 20);
        GameDriver.press('1');
        Thread.sleep(300);
        assertEquals(0, GameDriver.getInt("Bullet", "activeCount"));
        assertNotEquals((short) 5, GameDriver.get(hero, "state"));
    }

    @Test
    public void monsterTakesDamageNumbersDiesAndTheKillShowsOnTheHud() throws Exception {
        final Object monster = GameDriver.actor(1);
        short[] stats = GameDriver.stats(monster);
        short[] data = GameDriver.data(monster);
        // While the monster lives, the hero is put 24 pixels to its right, turned to direction 0
        // and fires again, so every swing starts from the same spot beside it.
        GameDriver.until("kill", 20000, () -> {
            if ((data[2] & 16) == 0) {
                place(GameDriver.hero(), data[8] + 24, data[9]);
                GameDriver.call(GameDriver.hero(), "setDirection", (short) 0);
                GameDriver.press(GameDriver.FIRE);
            }
            return GameDriver.getInt("GameScreen", "killCount") == 1;
        });
        assertEquals(0, stats[3]);
        // Right after the kill, the HUD's hitFlashTimer must still be above 42.
        assertTrue(GameDriver.getInt("GameScreen", "hitFlashTimer") > 42);
        // The dead monster must leave its slot: actor(1) becomes null within 2 s.
        GameDriver.until("removal", 2000, () -> GameDriver.actor(1) == null);
    }

    @Test
    public void damageIsThreeQuartersLessDefencePlusAQuarterAndHealthStaysInItsBounds() throws Exception {
        Object hero = GameDriver.hero();
        short[] stats = GameDriver.stats(hero);
        stats[4] = 500;
        stats[3] = 300;
        stats[8] = 10;
        // With max health 500, health 300 and defence 10, a hit of 100 does 100 * 3 / 4 - 10 + 25
        // = 90, leaving 210.
        assertEquals(75 - 10 + 25, GameDriver.call(hero, "damage", 100));
        assertEquals(300 - 90, stats[3]);
        stats[8] = 100;
        // Defence 100 exceeds three quarters of the hit, yet the damage still comes out at 25, the
        // quarter alone.
        assertEquals(25, GameDriver.call(hero, "damage", 100));
        assertEquals(300 - 90 - 25, stats[3]);
        GameDriver.call(hero, "adjustHealth", -1000);
        assertEquals(0, stats[3]);
        // adjustHealth clamps health at 0 and sets bit 16 of data[2]; a large positive call clamps
        // it at the maximum, stats[4].
        assertTrue(GameDriver.data(hero)[2] % 32 >= 16);
        GameDriver.call(hero, "adjustHealth", 1000);
        assertEquals(stats[4], stats[3]);
    }

    @Test
    public void actorsInOneCellAreDrawnInTheOrderOfTheirLayers() throws Exception {
        // While paused (state 6) the draw list is not rebuilt by the game, so the order produced
        // by the calls below can be read.
        GameDriver.press(GameDriver.SOFT_LEFT); // paused: the draw list stays as built here
        GameDriver.waitFor("GameScreen", "gameState", 6, 1000);
        Object[] actors = {GameDriver.actor(1), GameDriver.actor(4), GameDriver.hero()};
        byte[] layers = (byte[]) GameDriver.get("GameScreen", "objectLayers");
        byte[] saved = layers.clone();
        for (Object actor : actors) {
            place(actor, 5 * 24 + 12, 5 * 24 + 12);
            // data[0] indexes the actor's entry in objectLayers. All three actors get layer 0, so
            // the first build shows their order at equal layers.
            layers[GameDriver.data(actor)[0]] = 0;
        }
        GameDriver.call("GameScreen", "rebuildDrawList");
        // Layer 1 of the cell holds a negative group mark, and each group takes five slots in
        // groupIds: for example, a mark of -3 gives first = 5 * (-2 + 3) = 5.
        int first = 5 * (-2 - (Byte) GameDriver.call("TileMap", "getLayerValue", (byte) 1, 5 * 24 + 12, 5 * 24 + 12));
        short[] ids = (short[]) GameDriver.get("TileMap", "groupIds");
        Object[] all = (Object[]) GameDriver.get("GameScreen", "actors");
        // The layers are reassigned so the hero, at 1, falls between the two actors, at 0 and 2.
        layers[GameDriver.data(all[ids[first]])[0]] = 0; // as built: two actors, then the hero
        layers[GameDriver.data(all[ids[first + 1]])[0]] = 2;
        layers[GameDriver.data(GameDriver.hero())[0]] = 1;
        short low = ids[first], high = ids[first + 1];
        GameDriver.call("GameScreen", "rebuildDrawList");
        // After the rebuild, the hero, whose id in the list is 120, must sit between the two
        // actors.
        assertArrayEquals(new short[] {low, 120, high}, java.util.Arrays.copyOfRange(ids, first, first + 3));
        // objectLayers is restored before pause choice 1 leaves for the menu.
        System.arraycopy(saved, 0, layers, 0, layers.length);
        GameDriver.pauseChoose(1);
    }

    @Test
    public void pauseMenuResumesAndReturnsToTheMainMenu() throws Exception {
        GameDriver.press(GameDriver.SOFT_LEFT);
        // Pause choice 0 resumes play (state 4), and choice 1 returns to the menu (state 2).
        GameDriver.pauseChoose(0);
        GameDriver.waitFor("GameScreen", "gameState", 4, 1000);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.pauseChoose(1);
        GameDriver.waitFor("GameScreen", "gameState", 2, 1000);
    }

    @Test
    public void heroFallsTheScreenFadesAndTheMenuReturns() throws Exception {
        Object monster = GameDriver.actor(1);
        short[] data = GameDriver.data(monster);
        // With 1 health and placed next to the monster, the hero falls: gameState reaches 5 within
        // 10 s, then the menu state 2 within 5 s.
        GameDriver.stats(GameDriver.hero())[3] = 1;
        place(GameDriver.hero(), data[8] + 20, data[9]);
        GameDriver.waitFor("GameScreen", "gameState", 5, 10000);
        GameDriver.waitFor("GameScreen", "gameState", 2, 5000);
    }
}
