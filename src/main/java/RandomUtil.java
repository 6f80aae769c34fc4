/*
 * Static helpers sharing one Random: bounded random numbers, clamping, unsigned byte packing, and
 * in-place sorts of entity index arrays by posY.
 */
import java.util.Random;

public final class RandomUtil {

    private static Random rng;

    static {
        rng = new Random();
    }

    public static short toUnsigned(byte b) {
        return (short)(b & 0xFF);
    }

    public static int[] sortVisible(int[] indices) {
        int n = indices.length;
        for (int i = 0; i < n - 1; i++) {
            // Exchange sort by ascending posY that skips invisible entities and leaves their
            // indices in their original slots; the same array is modified and returned.
            if (!Assets.entities[indices[i]].visible) continue;
            for (int j = i + 1; j < n; j++) {
                if (!Assets.entities[indices[j]].visible) continue;
                if (Assets.entities[indices[j]].posY < Assets.entities[indices[i]].posY) {
                    int tmp = indices[j];
                    indices[j] = indices[i];
                    indices[i] = tmp;
                }
            }
        }
        return indices;
    }

    /** Sort all entity indices by posY, ascending. */
    public static int[] sortAll(int[] indices) {
        int n = indices.length;
        for (int i = 0; i < n - 1; i++) {
            for (int j = i + 1; j < n; j++) {
                if (Assets.entities[indices[j]].posY < Assets.entities[indices[i]].posY) {
                    int tmp = indices[j];
                    indices[j] = indices[i];
                    indices[i] = tmp;
                }
            }
        }
        return indices;
    }

    /**
     * toUnsigned stops sign extension, so high 0x12 and low (byte)0xFF give 0x12FF rather than a
     * negative value.
     */
    public static int packBytes(byte high, byte low) {
        return (toUnsigned(high) << 8) | toUnsigned(low);
    }

    // ──── Math helpers ────

    public static int clamp(int val, int lo, int hi) {
        // This check runs first, so when lo exceeds hi the result is hi.
        if (val > hi) return hi;
        return val < lo ? lo : val;
    }

    public static int randomInRange(int lo, int hi) {
        // Both ends are included: randomInRange(4, 20) returns a value from 4 to 20.
        return lo + Math.abs(rng.nextInt() % (hi - lo + 1));
    }

    public static int randomInRangeOrdered(int lo, int hi) {
        if (hi == lo) {
            return lo;
        }
        // Swaps reversed bounds, so (9, 3) behaves like (3, 9).
        if (hi < lo) {
            int tmp = lo;
            lo = hi;
            hi = tmp;
        }
        int raw;
        if ((raw = rng.nextInt()) < 0) {
            raw = -raw;
        }
        return Math.abs(raw % (hi - lo + 1)) + lo;
    }
}
