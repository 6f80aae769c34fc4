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

    /** Holds a key down for ms milliseconds (about ms / 50 frames). */
    static void hold(int code, long ms) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(code);
        Thread.sleep(ms);
        d.keyReleased(code);
        Thread.sleep(60);
    }

    /** A field of an object by name (for entities and other instances). */
    static Object member(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Assets.entities[i]. */
    static Object entity(int i) throws Exception {
        return java.lang.reflect.Array.get(get("Assets", "entities"), i);
    }

    /** The controlled party sprite (Assets.entities[GameData.partyMembers[0]]). */
    static Object leader() throws Exception {
        return entity(((Number) java.lang.reflect.Array.get(get("GameData", "partyMembers"), 0)).intValue());
    }

    /** Entity position {posX, posY}. */
    static int[] pos(Object e) throws Exception {
        return new int[] {((Number) member(e, "posX")).intValue(), ((Number) member(e, "posY")).intValue()};
    }

    /** Index of the first entity (from 4) whose hit code is id (Entity.getHitCode read from its fields), or -1. */
    static int find(int id) throws Exception {
        int n = getInt("Assets", "objectCount");
        for (int i = 4; i < n; i++) {
            Object e = entity(i);
            boolean coded = (Boolean) member(e, "attacking") || (Boolean) member(e, "aggressive");
            if (coded && ((Number) member(e, "hitCode")).intValue() == id) return i;
        }
        return -1;
    }

    /** Sets a field of an object. */
    static void setMember(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Puts the leader at (x, y) facing dir (Entity.setPosition done through its fields, as
     * MicroEmulator's class loader refuses reflection's generated method accessors after 15 calls).
     */
    static void place(int x, int y, int dir) throws Exception {
        Object a = leader();
        setMember(a, "posX", (short) x);
        setMember(a, "posY", (short) y);
        setMember(a, "frame", (byte) 0);
        setMember(a, "tickCount", 0);
        setMember(a, "animIndex", (byte) dir);
        Thread.sleep(150);
    }

    /** Presses confirm until no text or notice box is open. */
    static void closeBoxes() throws Exception {
        for (int i = 0; i < 20 && (getInt("Game", "boxOpen") == 1 || getInt("Game", "noticeOpen") == 1); i++) press(FIRE);
    }

    /**
     * From wherever the game is: back to the title, new game, and on through the opening scene to map play. The title is
     * entered while the frame loop is paused, so no script or map frame runs into the release.
     */
    static void newGame() throws Exception {
        start();
        for (int i = 0; i < 200 && getInt("Game", "currentState") == 0; i++) Thread.sleep(50);
        set("Game", "paused", true);
        Thread.sleep(150);
        call("Game", "enterState", 1, true);
        set("Game", "titleRow", 0);
        set("Game", "paused", false);
        press(FIRE);
        if (!pressUntil(FIRE, 30000, 10)) throw new AssertionError("map play not reached");
    }

    /** Starts the MIDlet anew after it has ended (a new class loader, so all game state is fresh). */
    static void restart() throws Exception {
        loader = null;
        start();
    }

    /** New game with random encounters off, so walking is deterministic. */
    static void quietGame() throws Exception {
        newGame();
        set("Game", "encounters", false);
    }

    /** Places the leader and walks with the key held. */
    static void walk(int x, int y, int dir, int key, long ms) throws Exception {
        place(x, y, dir);
        hold(key, ms);
    }
}
