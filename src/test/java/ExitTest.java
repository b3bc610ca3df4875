/*
 * From the main menu, LEFT then FIRE sets menuMode to 5; SOFT_RIGHT brings it back to -1, and FIRE
 * again then SOFT_LEFT leaves GameScreen.running false.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenAnotherKeyReturnsAndYesQuits() throws Exception {
        GameDriver.startAtMenu();
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, GameDriver.getInt("GameScreen", "menuMode"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(-1, GameDriver.getInt("GameScreen", "menuMode"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(Boolean.FALSE, GameDriver.get("GameScreen", "running"));
    }
}
