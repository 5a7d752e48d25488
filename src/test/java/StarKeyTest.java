/*
 * Checks that key 42 starts the second sound only on the twentieth press, and that a reset player
 * in a new game keeps three lives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

public class StarKeyTest {
    @Test
    public void twentyStarPressesPlayASoundAndThenNoLifeIsLost() throws Exception {
        SolarShooterCanvas game = Game.start();
        Sound[] sounds = (Sound[]) Game.get(SolarShooterCanvas.class, "soundArr");
        // The loop makes nineteen presses, and the twentieth follows the first assertion.
        for (int press = 1; press < 20; press++) {
            Game.press(42);
        }
        // The stub Sound reports 0 only while playing.
        assertNotEquals(0, sounds[1].getState());
        Game.press(42);
        assertEquals(0, sounds[1].getState());

        Game.newGame();
        Game.freeze();
        game.player.reset();
        SolarShooterCanvas.state = 1;
        // Waits up to 1000 for the player to reach state 1.
        Game.waitFor(() -> game.player.state == 1, 1000);
        assertEquals(3, game.lives);
    }
}
