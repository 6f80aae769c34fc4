import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's class loader (one per test class) and drives the game through it. */
final class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static ClassLoader loader;

    static void start() throws Exception {
        // The emulator and its class loader are built once and shared by every later test until
        // restart clears loader.
        if (loader != null) return;
        Headless.main(new String[] {"Midlet"});
        // Game classes must be loaded through the MIDlet's class loader. The same class name
        // loaded by the test's own loader is a separate class with separate static fields, so
        // every reflective read would miss the live game.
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
        return num(get(cls, name));
    }

    /** A boolean as 0 or 1, any number as an int. */
    static int num(Object v) {
        // Booleans read as 0 or 1, so flag fields work with getInt. Any other non-Number throws
        // ClassCastException.
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    /** arr[ix0][ix1].. as an int. */
    static int at(Object arr, int... ix) {
        // Every index but the last steps into a nested array, and the last picks the element. An
        // empty ix throws.
        for (int i = 0; i < ix.length - 1; i++) arr = Array.get(arr, ix[i]);
        return ((Number) Array.get(arr, ix[ix.length - 1])).intValue();
    }

    /** Sets arr[ix0][ix1].. (a byte, short or int array) to v. */
    static void put(Object arr, int v, int... ix) {
        for (int i = 0; i < ix.length - 1; i++) arr = Array.get(arr, ix[i]);
        int k = ix[ix.length - 1];
        // Any array that is not short[] or int[] is cast to byte[]. v is narrowed, so 200 stored
        // in a byte reads back as -56.
        if (arr instanceof short[]) ((short[]) arr)[k] = (short) v;
        else if (arr instanceof int[]) ((int[]) arr)[k] = v;
        else ((byte[]) arr)[k] = (byte) v;
    }

    static int state() throws Exception {
        return getInt("Game", "currentState");
    }

    static int gold() throws Exception {
        return getInt("GameData", "gold");
    }

    static int count(int item) throws Exception {
        return (Integer) call("GameData", "getItemCount", item);
    }

    /** The message box text, or "" while none shows. */
    static String message() throws Exception {
        return getInt("HudRenderer", "messageVisible") == 1 ? (String) get("HudRenderer", "message") : "";
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
            // Methods match by name and argument count only. If overloads share a count, the first
            // entry of getDeclaredMethods wins, and that order is unspecified.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    /** Presses and releases a key, each held until the game has run a whole frame, so two presses never merge. */
    static void press(int code) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(code);
        // It waits for two frame changes because the first may only end a frame already running
        // when the key went down. One change alone could release the key before the game polled
        // it.
        frames(2);
        d.keyReleased(code);
        frames(2);
    }

    /**
     * Waits until Game.frameCounter has changed n times (the first change may end a frame begun before the call);
     * gives up after 2 s per change, as when the game is paused or has ended.
     */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            int f = getInt("Game", "frameCounter");
            // A counter that stays unchanged for 2 s ends the whole wait without error, so a
            // paused or ended game never hangs the test.
            if (!until(2000, () -> getInt("Game", "frameCounter") != f)) return;
        }
    }

    static void keys(int... codes) throws Exception {
        for (int c : codes) press(c);
    }

    /** Waits until c holds; false after the time-out. */
    static boolean until(long ms, Callable<Boolean> c) throws Exception {
        // The condition is polled every 20 ms. With ms at 0 or less, c is never called and the
        // result is false.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) if (c.call()) return true;
        return false;
    }

    /** Waits until Game.currentState is one of the given states; false after the time-out. */
    static boolean waitState(long ms, int... states) throws Exception {
        return until(ms, () -> {
            int s = state();
            for (int st : states) if (s == st) return true;
            return false;
        });
    }

    /** Presses key until Game.currentState is one of the states (a box in the way is dismissed); false after time-out. */
    static boolean pressUntil(int key, long ms, int... states) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            // States already reached return before any press. Otherwise each press gets 200 ms for
            // the state to change before the next.
            if (waitState(200, states)) return true;
            press(key);
        }
        return false;
    }

    /** Holds a key down, once the game has it, through the ms / 50 frames (the frame loop's period) ms would run. */
    static void hold(int code, long ms) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(code);
        // Frame counting starts only once the game reports keyHeld. Before that, the frames spent
        // waiting would not count as held.
        until(2000, () -> getInt("Game", "keyHeld") != 0);
        // For example, 300 ms gives 6 frames. Under 50 ms gives 0 frames, so the key is released
        // as soon as the game has it.
        frames((int) (ms / 50));
        d.keyReleased(code);
        until(2000, () -> getInt("Game", "keyHeld") == 0);
        frames(2);
    }

    /** A field of an object by name (for entities and other instances). */
    static Object member(Object o, String name) throws Exception {
        // Superclasses are searched too, since an entity field may be declared on a parent class.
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

    /** Sets a field of an object. */
    static void setMember(Object o, String name, Object value) throws Exception {
        // Only the object's own class is searched, so an inherited field throws
        // NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Puts the leader at (x, y) facing dir (its position fields set, its animation restarted). */
    static void place(int x, int y, int dir) throws Exception {
        Object a = leader();
        // Values are boxed as the field's own type. Field.set widens but never narrows, so an
        // Integer written to a short or byte field would throw.
        setMember(a, "posX", (short) x);
        setMember(a, "posY", (short) y);
        setMember(a, "frame", (byte) 0);
        setMember(a, "tickCount", 0);
        setMember(a, "animIndex", (byte) dir);
        Thread.sleep(150);
    }

    /** Presses confirm until no text or notice box is open. */
    static void closeBoxes() throws Exception {
        // At most 20 presses, so a box that keeps reopening cannot loop forever.
        for (int i = 0; i < 20 && (getInt("Game", "boxOpen") == 1 || getInt("Game", "noticeOpen") == 1); i++) press(FIRE);
    }

    /**
     * From wherever the game is: back to the title, new game, and on through the opening scene to map play. The title is
     * entered while the frame loop is paused, so no script or map frame runs into the release.
     */
    static void newGame() throws Exception {
        start();
        // Waits up to 10 s (200 × 50 ms) for the game to leave state 0 before forcing the title.
        for (int i = 0; i < 200 && getInt("Game", "currentState") == 0; i++) Thread.sleep(50);
        whilePaused(() -> {
            call("Game", "enterState", 1, true);
            set("Game", "titleRow", 0);
            return null;
        });
        // The first FIRE takes title row 0. Pressing on until state 10 also closes the opening
        // scene's boxes.
        press(FIRE);
        if (!pressUntil(FIRE, 30000, 10)) throw new AssertionError("map play not reached");
    }

    /** Loads scene `code` (as an exit does, with the frame loop paused meanwhile) and goes on to map play there. */
    static void loadScene(int code) throws Exception {
        whilePaused(() -> {
            set("Game", "sceneCode", (byte) code);
            // The byte cast is needed because Method.invoke unboxes but never narrows, so an
            // Integer passed for a byte parameter throws IllegalArgumentException.
            return call("Game", "enterScene", (byte) 7);
        });
        if (!pressUntil(FIRE, 10000, 10)) throw new AssertionError("map play in scene " + code + " not reached");
    }

    /** Runs work with the frame loop paused, once the frame already running has had time to end. */
    static void whilePaused(Callable<?> work) throws Exception {
        set("Game", "paused", true);
        // The 150 ms sleep is three 50 ms frame periods, so a frame already in progress ends
        // before work touches the state it reads.
        Thread.sleep(150);
        work.call();
        set("Game", "paused", false);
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

    /** Scene 0 -> west exit (stage >= 1) -> scene 1 at its spawn. */
    static void toScene1(int stage) throws Exception {
        set("Game", "stage", stage);
        // From (24, 72) facing 2, holding left 100 ms (2 frames) crosses the west exit.
        walk(24, 72, 2, LEFT, 100);
        if (!waitState(3000, 10) || getInt("Game", "sceneCode") != 1) throw new AssertionError("scene 1 not reached");
    }

    /** Walks up to the object at (x, y) from 16 px below it and presses confirm (talk, open). */
    static void talk(int x, int y) throws Exception {
        // Starting 16 px below and facing 0, up is held 300 ms (6 frames) so the leader meets the
        // object before confirm.
        walk(x, y + 16, 0, UP, 300);
        press(FIRE);
    }

    /** Places the leader and walks with the key held. */
    static void walk(int x, int y, int dir, int key, long ms) throws Exception {
        place(x, y, dir);
        hold(key, ms);
    }
}
