/*
 * Starts the game cold and follows it from the splash image to the prompt in state 1. SOFT_LEFT
 * there turns sound on and reaches the menu, state 2, with the splash image still loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoThenSoundPromptThenMenuWithTitle() throws Exception {
        GameDriver.start();
        assertNotNull(GameDriver.get("GameScreen", "splashImage"));
        GameDriver.waitFor("GameScreen", "gameState", 1, 5000);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("GameScreen", "gameState", 2, 2000);
        assertEquals(Boolean.TRUE, GameDriver.get("GameScreen", "soundOn"));
        assertNotNull(GameDriver.get("GameScreen", "splashImage"));
    }
}
