/*
 * Plays the last two levels from a new game, then follows the end screens: the score report, name
 * entry, the leaderboard, and back to the main menu. A restart that keeps the records then checks
 * that the entered name was stored.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FinaleTest {
    @Test
    public void afterTheEighthLevelTheRatingTheNameAndTheSavedLeaderboard() throws Exception {
        GameDriver.startAtMenu();
        GameDriver.newGame();
        GameDriver.set("GameScreen", "currentLevel", 6); // cleared as the 7th level: the 8th loads
        FlowTest.clearLevel();
        GameDriver.waitFor("GameScreen", "gameState", 4, 5000);
        assertEquals(7, GameDriver.getInt("GameScreen", "currentLevel"));
        FlowTest.clearLevel();
        GameDriver.waitFor("GameScreen", "gameState", 18, 3000);
        int total = GameDriver.getInt("GameScreen", "totalScore");
        GameDriver.press(GameDriver.FIRE);
        // The report's scrollOffset must reach the total within 3 s of the first FIRE.
        GameDriver.until("the total", 3000, () -> GameDriver.getInt("GameScreen", "scrollOffset") == total);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("GameScreen", "gameState", 20, 2000);
        GameDriver.press(GameDriver.UP); // M -> L
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.DOWN); // I -> J
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("GameScreen", "gameState", 19, 2000);
        int rank = GameDriver.getInt("GameScreen", "newRankIndex");
        assertEquals("LJG", ((String[]) GameDriver.get("GameScreen", "rankNames"))[rank]);
        int[] scores = (int[]) GameDriver.get("GameScreen", "rankScores");
        assertEquals(total, scores[rank]);
        // Entry i held 57000 - 7000 i before; for rank 1, the old 50000 is now at index 2.
        assertEquals(57000 - rank * 7000, scores[rank + 1]); // the lower entries move down
        Thread.sleep(1200);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("GameScreen", "gameState", 2, 2000);
        Thread.sleep(300);
        assertEquals(2, GameDriver.getInt("GameScreen", "gameState"));
        // The restart keeps the records, so the same name at the same rank shows it was saved.
        GameDriver.restart();
        GameDriver.answerSoundPrompt();
        GameDriver.menu(4);
        GameDriver.waitFor("GameScreen", "gameState", 21, 2000);
        assertEquals("LJG", ((String[]) GameDriver.get("GameScreen", "rankNames"))[rank]);
    }
}
