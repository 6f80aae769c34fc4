/*
 * Starts the MIDlet through GameDriver and checks that it reaches the title state, 1, and that
 * Game.frameCounter keeps advancing.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void midletStartsGameThreadAndReachesTitle() throws Exception {
        GameDriver.start();
        assertTrue("title state", GameDriver.waitState(10000, 1));
        int frames = GameDriver.getInt("Game", "frameCounter");
        assertTrue("frame loop runs", GameDriver.until(2000, () -> GameDriver.getInt("Game", "frameCounter") != frames));
    }
}
