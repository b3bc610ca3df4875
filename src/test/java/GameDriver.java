import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CMIDlet in MicroEmulator (headless, the MIDlet in the emulator's own class loader)
 * and drives it through the emulator's display: keys, touch, and the game's static state.
 */
public final class GameDriver {
    /**
     * Negative key codes for arrows, fire and soft keys, passed to the canvas as they are.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** starts the MIDlet with no saved records (the tests' user.home is under target/) */
    public static void start() throws Exception {
        // Removes the emulator's storage under user.home, so no save or leaderboard from an
        // earlier test remains.
        delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
        restart();
    }

    private static void delete(java.io.File file) {
        java.io.File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /** starts the MIDlet again, keeping the records */
    public static void restart() throws Exception {
        // "--rms file" keeps records on disk, so they survive restart; the screen is 240 by 320.
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "CMIDlet"});
        waitFor("GameScreen", "gameState", 0, 5000);
    }

    /** starts and answers the sound prompt with 否, so the main menu shows */
    public static void startAtMenu() throws Exception {
        start();
        answerSoundPrompt();
    }

    public static void answerSoundPrompt() throws Exception {
        waitFor("GameScreen", "gameState", 1, 5000);
        press(SOFT_RIGHT);
        waitFor("GameScreen", "gameState", 2, 5000);
    }

    public static Class<?> type(String name) throws Exception {
        // Classes must come from the MIDlet's loader; the test's own loader would give separate
        // copies with their own statics.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    private static Field field(String type, String name) throws Exception {
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(String type, String name) throws Exception {
        // Static fields only: the target is null.
        return field(type, name).get(null);
    }

    public static int getInt(String type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    public static void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    public static Object call(String type, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : type(type).getDeclaredMethods()) {
            // Matches name and argument count only, and the first match wins. Arguments are boxed,
            // so a short parameter needs a Short, hence the casts in the tests.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Field field(Object target, String name) throws Exception {
        // Walks up from the runtime class because a field may sit in a superclass; past the top
        // the NoSuchFieldException is rethrown.
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** an instance field of a game object */
    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    /** calls a method of a game object */
    public static Object call(Object target, String method, Object... args) throws Exception {
        // Subclass first, so an override is found before the method it overrides.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    public static Object hero() throws Exception {
        return get("GameScreen", "hero");
    }

    public static short[] data(Object actor) throws Exception {
        return (short[]) get(actor, "data");
    }

    public static short[] stats(Object actor) throws Exception {
        return (short[]) get(actor, "stats");
    }

    /** the active actor made from scene actor id */
    public static Object actor(int id) throws Exception {
        int slot = ((short[]) get("GameScreen", "actorSlot"))[id];
        // A negative slot means the scene actor has no active object.
        return slot < 0 ? null : ((Object[]) get("GameScreen", "actors"))[slot];
    }

    /** chooses the main menu entry */
    public static void menu(int index) throws Exception {
        while (getInt("GameScreen", "menuIndex") != index) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** from play, the pause menu's 返回主菜单 */
    public static void backToMenu() throws Exception {
        until("play or the menu", 10000, () -> {
            int state = getInt("GameScreen", "gameState");
            // State 8 is a dialog waiting for FIRE; closing it lets play come back.
            if (state == 8) {
                press(FIRE); // a dialog left open
            }
            return state == 4 || state == 2;
        });
        if (getInt("GameScreen", "gameState") == 4) {
            press(SOFT_LEFT);
            pauseChoose(1);
        }
        waitFor("GameScreen", "gameState", 2, 5000);
    }

    /** chooses an entry of the open pause menu */
    public static void pauseChoose(int index) throws Exception {
        waitFor("GameScreen", "gameState", 6, 1000);
        while (getInt("GameScreen", "pauseIndex") != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** from the main menu, 初入江湖 until level 1 is in play */
    public static void newGame() throws Exception {
        menu(0);
        waitFor("GameScreen", "gameState", 4, 5000);
        // Lets play run a few frames after the state changes.
        Thread.sleep(200);
    }

    /** waits until the condition holds; fails after timeout */
    public static void until(String what, long timeout, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what);
            }
            Thread.sleep(10);
        }
    }

    /** presses a key for a few frames, as a player does */
    public static void press(int keyCode) throws Exception {
        hold(keyCode, 150);
    }

    /** presses a key and lets it go as soon as the game has taken it */
    public static void tap(int keyCode, java.util.concurrent.Callable<Boolean> taken) throws Exception {
        // For keys that must count once: released as soon as taken reports true, within 1 s.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        until("the key taken", 1000, taken);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    public static void hold(int keyCode, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // Both sleeps give the game frames to see the press and act on the release.
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(100);
    }

    public static void touch(int x, int y) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
        Thread.sleep(100);
    }

    /** waits until the static int field has the value; fails after timeout */
    public static void waitFor(String type, String name, int value, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        // Any Number field works: byte, short and int values compare as ints.
        while (getInt(type, name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(type + "." + name + " is " + getInt(type, name) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }
}
