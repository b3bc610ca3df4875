/*
 * Drives the running game through its main menu by key and touch, and checks each result by
 * reading GameScreen fields by name. All tests share one game started once in startAtMenu, and
 * there is no @Before. So each test must leave the menu as it found it: the scrolling pages and
 * the leaderboard end by pressing SOFT_RIGHT and checking the return.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void startAtMenu() throws Exception {
        GameDriver.startAtMenu();
        // startAtMenu leaves sound off, while in StartTest pressing SOFT_LEFT at the prompt turns
        // it on.
        assertEquals(Boolean.FALSE, GameDriver.get("GameScreen", "soundOn"));
    }

    @Test
    public void leftAndRightCycleTheSixEntriesByKeyAndTouch() throws Exception {
        int first = GameDriver.getInt("GameScreen", "menuIndex");
        for (int i = 1; i <= 6; i++) {
            GameDriver.press(GameDriver.RIGHT);
            // menuIndex wraps modulo six: starting from 4, the third press expects 1 and the sixth
            // brings it back to 4.
            assertEquals((first + i) % 6, GameDriver.getInt("GameScreen", "menuIndex"));
        }
        while (GameDriver.getInt("GameScreen", "menuIndex") != 0) {
            GameDriver.press(GameDriver.RIGHT);
        }
        // From entry 0, LEFT wraps round to the last entry, 5.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(5, GameDriver.getInt("GameScreen", "menuIndex"));
        // A touch at x 170 steps right like the key, wrapping 5 to 0, and a touch at x 70 steps
        // left, from 0 back to 5.
        GameDriver.touch(170, 290);
        assertEquals(0, GameDriver.getInt("GameScreen", "menuIndex"));
        GameDriver.touch(70, 290);
        assertEquals(5, GameDriver.getInt("GameScreen", "menuIndex"));
    }

    /**
     * Choosing menu entry index opens the mode of the same number. The page must scroll on its own
     * within 300 ms, and SOFT_RIGHT then resets menuMode to -1.
     */
    private static void scrollsAndReturns(int index) throws Exception {
        GameDriver.menu(index);
        assertEquals(index, GameDriver.getInt("GameScreen", "menuMode"));
        int before = GameDriver.getInt("GameScreen", "scrollOffset");
        Thread.sleep(300);
        assertTrue(GameDriver.getInt("GameScreen", "scrollOffset") > before);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(-1, GameDriver.getInt("GameScreen", "menuMode"));
    }

    @Test
    public void aboutScrollsTheCreditsAndReturns() throws Exception {
        scrollsAndReturns(2);
    }

    @Test
    public void helpScrollsTheHelpTextAndReturns() throws Exception {
        scrollsAndReturns(3);
    }

    @Test
    public void leaderboardShowsTenDefaultEntriesAndReturns() throws Exception {
        GameDriver.menu(4);
        // Opening the leaderboard moves gameState to 21, and SOFT_RIGHT moves it back to 2, the
        // state the menu runs in.
        GameDriver.waitFor("GameScreen", "gameState", 21, 1000);
        String[] names = (String[]) GameDriver.get("GameScreen", "rankNames");
        int[] scores = (int[]) GameDriver.get("GameScreen", "rankScores");
        assertEquals(10, names.length);
        assertEquals("MIG", names[9]);
        // The default table holds its highest score first, and getRankTitle gives that score and
        // the tenth one different titles.
        assertEquals(57000, scores[0]);
        assertEquals("猛将", GameDriver.call("GameScreen", "getRankTitle", scores[0]));
        assertEquals("凡夫", GameDriver.call("GameScreen", "getRankTitle", scores[9]));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("GameScreen", "gameState", 2, 1000);
    }
}
