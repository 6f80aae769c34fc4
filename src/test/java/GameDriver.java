import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's class loader (one per test class) and drives the game through it. */
final class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static ClassLoader loader;

    static void start() throws Exception {
        if (loader != null) return;
        Headless.main(new String[] {"Midlet"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static int getInt(String cls, String name) throws Exception {
        Object v = get(cls, name);
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    static void press(int code) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(code);
        Thread.sleep(120);
        d.keyReleased(code);
        Thread.sleep(120);
    }

    /** Waits until Game.currentState is one of the given states; false after the time-out. */
    static boolean waitState(long ms, int... states) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            int s = getInt("Game", "currentState");
            for (int st : states) if (s == st) return true;
        }
        return false;
    }

    /** Presses key until Game.currentState is one of the states (a box in the way is dismissed); false after time-out. */
    static boolean pressUntil(int key, long ms, int... states) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            if (waitState(200, states)) return true;
            press(key);
        }
        return false;
    }

    /** From wherever the game is: back to the title, new game, and on through the opening scene to map play. */
    static void newGame() throws Exception {
        start();
        waitState(10000, 1, 10);
        call("Game", "enterState", 1, true);
        waitState(2000, 1);
        set("Game", "titleRow", 0);
        press(FIRE);
        if (!pressUntil(FIRE, 30000, 10)) throw new AssertionError("map play not reached");
    }
}
