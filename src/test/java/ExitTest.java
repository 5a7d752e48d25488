/*
 * Checks that the main menu's exit entry ends both the game loop and the MIDlet: left from entry 0
 * wraps to entry 4, and -5 chooses it.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void theMenusExitEntryEndsTheGameLoopAndTheMidlet() throws Exception {
        Game.start();
        Game.press(35);
        Game.press(-3);
        Game.press(-5);
        Game.loop.join(2000);
        assertFalse(Game.loop.isAlive());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MyShotMidlet);
    }
}
