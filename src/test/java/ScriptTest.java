/*
 * Plays level 1's scripted events: talking to the elder, opening a gate, teleporting and counting
 * a defeat. It checks the dialog fields, task states and system variables the scripts write. Other
 * tests call script helpers directly: setting a map cell by column and row, the comparison
 * operators and the number reader. Each test starts from the menu with a new game, so task and
 * variable changes do not carry over.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptTest {
    static final int TILE = 24;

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

    private static void placeHero(int tileX, int tileY) throws Exception {
        // Positions are tile centres: tile (5, 3) becomes pixel (132, 84).
        GameDriver.call(GameDriver.hero(), "setPosition", (short) (tileX * TILE + TILE / 2), (short) (tileY * TILE + TILE / 2));
    }

    private static short task(int index) throws Exception {
        // In the tests below a task reads 0 before it advances, and 1 or 2 after.
        return ((short[]) GameDriver.get("GameScreen", "taskStates"))[index];
    }

    /** talks to the elder next to him: the dialog with his portrait and marks, then the choice */
    private static Object talkToTheElder() throws Exception {
        Object elder = GameDriver.actor(4);
        placeHero(5, 3);
        // FIRE is tapped until gameState reaches 7, and the dialog then opens in state 8.
        GameDriver.tap(GameDriver.FIRE, () -> GameDriver.getInt("GameScreen", "gameState") == 7);
        GameDriver.waitFor("GameScreen", "gameState", 8, 2000);
        assertSame(elder, GameDriver.get("GameScreen", "dialogActor"));
        assertEquals(1, GameDriver.getInt("GameScreen", "dialogSpeakerId"));
        assertEquals("少侠，北边的营地被黄巾贼占了。老朽可以为你打开石门。", GameDriver.get("GameScreen", "dialogText"));
        // Marks come as triples of position, mark and value. Seven marks fill 21 ints, and only
        // those are compared.
        assertEquals(7, GameDriver.getInt("GameScreen", "dialogSignCount"));
        int[] signs = (int[]) GameDriver.get("GameScreen", "dialogSigns"); // position, mark, value
        assertArrayEquals(new int[] {0, 0, -1, 3, 4, 0xFFFF00, 8, 4, 0xFFFFFF, 15, 2, 0, 16, 3, 0, 21, 5, 1, 23, 5, 0},
            java.util.Arrays.copyOf(signs, 21));
        // While the text shows, the letterbox slides in and the elder's emote changes to 0. FIRE
        // then moves on to the choice, dialogKind 2, with 3 options.
        GameDriver.until("the letterbox", 1000, () -> GameDriver.getInt("GameScreen", "letterboxOffset") > 0);
        GameDriver.until("smile", 2000, () -> GameDriver.get(elder, "emoteId").equals(0));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.until("choice", 2000, () -> GameDriver.getInt("GameScreen", "dialogKind") == 2);
        assertEquals(3, GameDriver.getInt("GameScreen", "choiceCount"));
        return elder;
    }

    @Test
    public void theElderTalksOpensTheGateAndTheWayTeleports() throws Exception {
        Object elder = talkToTheElder();
        GameDriver.press(GameDriver.FIRE); // 是
        // Accepting leads through state 11, and layer 1 of the gate cell at tile (14, 3) must then
        // become -1.
        GameDriver.waitFor("GameScreen", "gameState", 11, 3000); // after the pop-up, the camera pans to the gate
        GameDriver.until("the gate opening", 6000,
            () -> GameDriver.call("TileMap", "getLayerValue", (byte) 1, 14 * TILE, 3 * TILE).equals((byte) -1));
        // pendingCount reaching 1 marks the scripted walk before play resumes in state 4.
        GameDriver.until("the hero walking", 8000, () -> GameDriver.getInt("Actor", "pendingCount") == 1);
        GameDriver.waitFor("GameScreen", "gameState", 4, 5000);
        short[] hero = GameDriver.data(GameDriver.hero());
        // After the script the hero is at tile (10, 4) and the elder at column 12 with data[7] at
        // 1. Task 0 is 2, health is 80, and the camera follows the hero again.
        assertEquals(10 * TILE + TILE / 2, hero[8]);
        assertEquals(4 * TILE + TILE / 2, hero[9]);
        assertEquals(12 * TILE + TILE / 2, GameDriver.data(elder)[8]);
        assertEquals(1, GameDriver.data(elder)[7]);
        assertEquals(2, task(0));
        assertEquals(80, GameDriver.stats(GameDriver.hero())[3]);
        assertSame(GameDriver.hero(), GameDriver.get("GameScreen", "followTarget"));
        // Stepping onto tile (16, 3) passes through state 10 and back to 4, leaving the hero at
        // column 24 and task 2 at 1.
        placeHero(16, 3);
        GameDriver.waitFor("GameScreen", "gameState", 10, 3000);
        GameDriver.waitFor("GameScreen", "gameState", 4, 8000);
        assertEquals(24 * TILE + TILE / 2, GameDriver.data(GameDriver.hero())[8]);
        assertEquals(1, task(2));
    }

    @Test
    public void answering否LeadsToTheOtherScriptAndTheElderAsksAgain() throws Exception {
        talkToTheElder();
        // DOWN selects the second option. Declining ends in a prompt-only dialog, and once FIRE
        // closes it, task 0 and system variable 1 are still 0.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.until("the prompt", 3000, () -> GameDriver.get("GameScreen", "dialogPromptOnly").equals(true)
            && GameDriver.getInt("GameScreen", "gameState") == 8);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("GameScreen", "gameState", 4, 2000);
        assertEquals(0, task(0));
        assertEquals(0, ((short[]) GameDriver.get("GameScreen", "systemVars"))[1]);
    }

    @Test
    public void theDefeatedWatchmanCountsInASystemVariable() throws Exception {
        Object watchman = GameDriver.actor(1);
        // With health 1 the watchman falls to a single hit. The loop re-aims the hero beside it
        // until task 1 reaches 1.
        GameDriver.stats(watchman)[3] = 1;
        short[] data = GameDriver.data(watchman);
        GameDriver.until("the defeat", 10000, () -> {
            if ((data[2] & 16) == 0) {
                GameDriver.call(GameDriver.hero(), "setPosition", (short) (data[8] + 24), data[9]);
                GameDriver.call(GameDriver.hero(), "setDirection", (short) 0);
                GameDriver.press(GameDriver.FIRE);
            }
            return task(1) == 1;
        });
        // The defeat also sets system variable 7 to 1.
        assertEquals(1, ((short[]) GameDriver.get("GameScreen", "systemVars"))[7]);
    }

    @Test
    public void aScriptSetsTheDataLayerByColumnAndRow() throws Exception {
        byte[] cells = (byte[]) GameDriver.get("TileMap", "layerData");
        // The byte loop writes 1 and then 0, so the cell ends at 0.
        for (byte value = 1; value >= 0; value--) {
            // setLayerValueByIndex takes layer, column, row and value, and returns the cell index
            // row * 30 + column, here 5 * 30 + 7 = 157, which layerData must then hold.
            assertEquals((short) (5 * 30 + 7), GameDriver.call("TileMap", "setLayerValueByIndex", (byte) 2, 7, 5, value));
            assertEquals(value, cells[5 * 30 + 7]);
        }
    }

    @Test
    public void comparisonsReadTheirOperators() throws Exception {
        // Each row is op, value, expected, and compare(value, op, 1) tests value against 1. For
        // example, {0, 2, 1} asks that op 0 holds for 2, and {6, 1, 0} that op 6 fails for 1.
        int[][] cases = {{0, 2, 1}, {0, 1, 0}, {1, 1, 1}, {1, 0, 0}, {2, 1, 1}, {2, 2, 0},
            {3, 1, 1}, {3, 2, 0}, {4, 0, 1}, {4, 1, 0}, {5, 2, 1}, {5, 1, 0}, {6, 1, 0}};
        for (int[] c : cases) { // op, value compared with 1, expected
            assertEquals("op " + c[0] + " value " + c[1], c[2] == 1, GameDriver.call("GameScreen", "compare", c[1], c[0], 1));
        }
    }

    @Test
    public void argumentsAreSignedBigEndianOfOneOrTwoBytes() throws Exception {
        // readNumber(code, offset, length) reads signed big-endian numbers: the single byte -3
        // stays -3, bytes 1 and 2 give 256 + 2 = 258, and bytes 0xFF and 0xF2 give 0xFFF2, which
        // as a signed 16-bit value is -14.
        byte[] code = {-3, 1, 2, -1, -14};
        assertEquals(-3, GameDriver.call("Collision", "readNumber", code, 0, 1));
        assertEquals(258, GameDriver.call("Collision", "readNumber", code, 1, 2));
        assertEquals(-14, GameDriver.call("Collision", "readNumber", code, 3, 2));
    }
}
