/*
 * Draws weather particles and a screen flash. init picks a mode and allocates one short array per
 * particle. paint is called once per frame and hands off to the snow or flake routine, each of
 * which respawns, moves and draws its particles in place, so particle state advances once per
 * paint call. paintFlash runs separately and animates only while timer is below 9.
 */
import javax.microedition.lcdui.Graphics;

public final class Effects {
    public static int style;          // Value passed as the third argument of init
    public static int mode;   // Effect type / 0: snow; 1: flakes
    /**
     * Snow slots are life, x, y and length; flake slots are an alive flag, size, world x, world y
     * and a drift counter.
     */
    private static short[][] particles;         // [count][4] or [count][5]
    public static byte    wind;         // Wind: 0=none, negative=left, positive=right / 6
    public static int      timer;        // Screen flash timer / 9
    public static int      blinkTick;    // Blink counter / 0
    public static int      flashMode;    // Flash color / 0

    static {
        style    = -1;
        mode     = 0;
        wind     = 6;
        timer    = 9;
        blinkTick = 0;
        flashMode = 0;
    }

    public static void init(int type, int count, int styleValue) {
        style = styleValue;
        mode  = type;
        switch (type) {
            case 0: particles = new short[count][4]; break;
            case 1: particles = new short[count][5]; break;
        }
        // A count of 0 turns the effect off, because mode -1 makes paint draw nothing.
        if (count == 0) {
            particles = null;
            mode = -1;
        }
    }

    public static void paint(Graphics g) {
        switch (mode) {
            case 0: paintSnow(g);   break;
            case 1: paintFlakes(g); break;
            default: break;
        }
    }

    private static void paintSnow(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);

        for (byte i = 0; i < particles.length; i++) {
            // Life starts at 13..17 and counts down each frame; at 0 the particle respawns on this
            // frame.
            if (particles[i][0] == 0) {
                // Respawn particle
                particles[i][0] = (short) RandomUtil.randomInRange(0x0D, 0x11);
                // The spawn band is widened upwind by 240*wind/16 pixels, so slanted streaks still
                // cover the screen. Wind 6 gives x in 0..330, and wind -6 gives -90..240.
                if (Effects.wind > 0) {
                    particles[i][1] = (short) RandomUtil.randomInRange(0, 240 + (240 * Effects.wind >> 4));
                } else {
                    particles[i][1] = (short) RandomUtil.randomInRange(240 * Effects.wind >> 4, 240);
                }
                particles[i][2] = 0;
                particles[i][3] = (short) RandomUtil.randomInRange(4, 0x14);
            } else if (particles[i][2] > 320) {
                particles[i][0] = 0;
            } else {
                // In the last four frames of life, the streak becomes a growing splash ellipse
                // whose height is length >> life and whose width is twice that. Length 16 gives a
                // height of 1 at life 4 and 8 at life 1.
                if (particles[i][0] < 5) {
                    g.drawArc(particles[i][1] - (particles[i][3] >> particles[i][0]),
                              particles[i][2] - ((particles[i][3] >> particles[i][0]) >> 1),
                              particles[i][3] >> particles[i][0] << 1,
                              particles[i][3] >> particles[i][0],
                              0, 360);
                } else {
                    // Above life 4, the particle is drawn as a line slanted by the wind. It moves
                    // down by twice its length and sideways by length*wind/8, leftward when wind
                    // is positive.
                    g.drawLine(particles[i][1], particles[i][2],
                               particles[i][1] + ((particles[i][3] * Effects.wind) >> 4),
                               particles[i][2] - particles[i][3]);
                    particles[i][1] -= ((particles[i][3] * Effects.wind) >> 3);
                    particles[i][2] += particles[i][3] << 1;
                }
                particles[i][0]--;
            }
        }
    }

    private static void paintFlakes(Graphics g) {
        g.setClip(0, 0, Camera.mapPixelWidth(), Camera.mapPixelHeight());
        for (byte i = 0; i < particles.length; i++) {
            if (particles[i][0] == 0) {
                // New flakes start somewhere in the screen-height band above the camera, so they
                // fall into view. Their size of 4..6 is also their fall speed per frame.
                particles[i][0] = 1;
                particles[i][1] = (short) RandomUtil.randomInRange(0x04, 0x06);
                particles[i][2] = (short) RandomUtil.randomInRange(0, Camera.mapPixelWidth());
                particles[i][3] = (short) RandomUtil.randomInRange(Camera.getCameraY() - 320, Camera.getCameraY());
                particles[i][4] = particles[i][1];
            } else {
                particles[i][3] += particles[i][1];
                // The drift counter starts at the size, so it fires on the first tick and then on
                // every fourth. Each time, it shifts x by up to twice the size in either
                // direction.
                if (particles[i][4] > 0x02) {
                    particles[i][2] += RandomUtil.randomInRange(-particles[i][1] << 1, particles[i][1] << 1);
                    particles[i][4] = 0;
                } else {
                    particles[i][4]++;
                }

                // Positions are kept in map coordinates and turned into screen coordinates only
                // when drawn, so flakes scroll with the camera.
                drawFlake(g, particles[i][1],
                          particles[i][2] - Camera.getCameraX(),
                          particles[i][3] - Camera.getCameraY());

                // Fires once the flake falls below the screen's bottom edge.
                if (particles[i][3] > 320 + Camera.getCameraY()) particles[i][0] = 0;
            }
        }
    }

    /** Draw a simple flake (two filled white circles). */
    private static void drawFlake(Graphics g, int size, int px, int py) {
        g.setColor(0xFFFFFF);
        g.fillArc(px - (size >> 1), py - (size >> 1), size, size, 0, 360);
        g.setColor(0xFFFFFF);
        // The second circle is smaller: size 6 gives 6 - 2 - 0 = 4.
        int inner = size - 2 - (size >> 3);
        g.fillArc(px - (inner >> 1), py - (inner >> 1), inner, inner, 0, 360);
    }

    /**
     * Draw screen flash effect (briefly flashes the screen when triggered).
     * Timer counts up to 9; the flash shows on two of every three ticks.
     */
    public static void paintFlash(Graphics g) {
        HudRenderer.resetClip(g);
        // Active only while timer is below 9. Starting from timer 0 and blinkTick 0, the flash
        // lasts 9 calls and fills the screen on 6 of them. flashMode values other than 1 and 2
        // draw nothing but still advance both counters.
        if (timer < 9) {
            // Show on two of every three ticks
            if ((blinkTick % 3) < 2) {
                if (flashMode == 1) {
                    HudRenderer.fillScreen(g, 0xFFFFFF); // White flash
                } else if (flashMode == 2) {
                    HudRenderer.fillScreen(g, 0xFF0000); // Red flash
                }
            }
            blinkTick++;
            timer++;
        }
    }
}
