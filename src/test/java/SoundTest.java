/*
 * Checks that the main menu's sound entry, one step to the right, toggles soundEnabled and swaps
 * its label. playSound is called directly and the static sound array is read: with sound off,
 * sound 5 is left in a non-zero state, and once sound is back on the same call leaves it in state
 * 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theMenuEntryTurnsSoundOffAndOnAndOnlyThenSoundsPlay() throws Exception {
        Game.start();
        Game.press(35);
        Sound[] sounds = (Sound[]) Game.get(SolarShooterCanvas.class, "soundArr");
        Game.press(-4);
        Game.press(-5);
        assertFalse(SolarShooterCanvas.soundEnabled);
        Game.waitFor(() -> SolarShooterCanvas.mainMenuItems[1].equals(SolarShooterCanvas.mainMenuLabels[6]), 1000);
        Game.call(SolarShooterCanvas.class, "playSound", 5, false);
        assertNotEquals(0, sounds[5].getState());

        Game.press(-5);
        assertTrue(SolarShooterCanvas.soundEnabled);
        Game.waitFor(() -> SolarShooterCanvas.mainMenuItems[1].equals(SolarShooterCanvas.mainMenuLabels[1]), 1000);
        Game.call(SolarShooterCanvas.class, "playSound", 5, false);
        assertEquals(0, sounds[5].getState());
    }
}
