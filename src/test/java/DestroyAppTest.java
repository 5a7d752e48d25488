/*
 * Checks that the MIDlet's destroyApp stops the canvas's game loop thread within two seconds.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DestroyAppTest {
    @Test
    public void thePhonesDestroyAppEndsTheGameLoop() throws Exception {
        Game.start();
        MyShotMidlet.instance.destroyApp(true);
        Game.loop.join(2000);
        assertFalse(Game.loop.isAlive());
    }
}
