/*
 * Runs the level flow against one MIDlet started with no records. Sorted by name, the no-save test
 * runs first, while nothing is saved yet; then clearing level 1 writes the save that the continue
 * test reads. clearLevel is shared with the other tests to finish whichever level is loaded.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** the level flow, in order: clear and save, then continue from the save */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {
    /**
     * clearLevel puts the hero at 26 * 24 = 624 on both axes.
     */
    static final int TILE = 24;

    @BeforeClass
    public static void startAtMenu() throws Exception {
        GameDriver.startAtMenu();
    }

    /** walks into the exit: the pop-up, 恭喜您顺利闯关！, the score report, then a key for the next level */
    static void clearLevel() throws Exception {
        GameDriver.call(GameDriver.hero(), "setPosition", (short) (26 * TILE), (short) (26 * TILE));
        GameDriver.waitFor("GameScreen", "gameState", 16, 5000);
        GameDriver.waitFor("GameScreen", "gameState", 17, 3000);
        GameDriver.press(GameDriver.FIRE); // the counting score jumps to its end
        assertEquals(GameDriver.getInt("GameScreen", "scoreTarget"), GameDriver.getInt("GameScreen", "scoreShown"));
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void clearingALevelShowsTheScoreSavesAndLoadsTheNext() throws Exception {
        GameDriver.newGame();
        GameDriver.set("GameScreen", "killCount", 3);
        clearLevel();
        // Ticks are 70 ms: 1000 ticks give 70 s and, with 3 kills, a target of 300 + 530 * 10 =
        // 5600.
        int seconds = GameDriver.getInt("GameScreen", "elapsedTicks") * 70 / 1000;
        assertEquals(3 * 100 + (600 - seconds) * 10, GameDriver.getInt("GameScreen", "scoreTarget"));
        GameDriver.waitFor("GameScreen", "gameState", 4, 5000);
        assertEquals(1, GameDriver.getInt("GameScreen", "currentLevel"));
        assertEquals(Boolean.TRUE, GameDriver.call("GameScreen", "loadData", "RMS_GAME_KDSG", 1));
        // The save holds the cleared index 0 while play has moved on to 1.
        assertEquals(0, GameDriver.getInt("GameScreen", "savedLevel"));
    }

    @Test
    public void continueStartsTheLevelAfterTheSavedOneWithTheSavedHero() throws Exception {
        // Cloned before leaving, so the hero made by continue is compared with a copy, not the
        // live array.
        short[] saved = ((short[]) GameDriver.stats(GameDriver.hero())).clone();
        GameDriver.backToMenu();
        GameDriver.menu(1);
        GameDriver.waitFor("GameScreen", "gameState", 4, 5000);
        assertEquals(1, GameDriver.getInt("GameScreen", "currentLevel"));
        assertArrayEquals(saved, GameDriver.stats(GameDriver.hero()));
    }

    @Test
    public void aContinueWithoutASaveShowsTheNoSavePrompt() throws Exception {
        GameDriver.menu(1);
        assertEquals(Boolean.TRUE, GameDriver.get("GameScreen", "promptShown"));
        assertEquals(2, GameDriver.getInt("GameScreen", "gameState"));
        GameDriver.until("the prompt ending", 3000, () -> GameDriver.get("GameScreen", "promptShown").equals(false));
    }

    @Test
    public void rankTitlesFollowTheScoreThresholds() throws Exception {
        // The thresholds are 56000, 45000 and 30000: each pair of scores straddles one, and the
        // lower score gets the next title.
        String[] titles = {"猛将", "校尉", "校尉", "百夫长", "百夫长", "凡夫"};
        int[] scores = {56000, 55999, 45000, 44999, 30000, 29999};
        for (int i = 0; i < scores.length; i++) {
            assertEquals(titles[i], GameDriver.call("GameScreen", "getRankTitle", scores[i]));
        }
    }

    @Test
    public void recordsRoundTripThroughTheRecordStore() throws Exception {
        String[] names = {"ABC", "D_F"};
        // A name with an underscore and a negative score must both survive the round trip.
        int[] scores = {12345, -1};
        GameDriver.set("GameScreen", "rankNames", names.clone());
        GameDriver.set("GameScreen", "rankScores", scores.clone());
        assertEquals(Boolean.TRUE, GameDriver.call("GameScreen", "saveData", "RMS_ML_KDSG", 1));
        // Nulled first, so equal arrays afterwards can only come from loadData.
        GameDriver.set("GameScreen", "rankNames", null);
        assertEquals(Boolean.TRUE, GameDriver.call("GameScreen", "loadData", "RMS_ML_KDSG", 1));
        assertArrayEquals(names, (String[]) GameDriver.get("GameScreen", "rankNames"));
        assertArrayEquals(scores, (int[]) GameDriver.get("GameScreen", "rankScores"));
        // A store that was never written makes loadData return FALSE.
        assertEquals(Boolean.FALSE, GameDriver.call("GameScreen", "loadData", "RMS_NONE", 1));
    }
}
