/*
 * Starts the game, checks the intro and the 88 loaded frames, and checks that key 35 moves
 * transitionFrame into 0 to 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void phoneStartsTheGameIntoTheMenuWhoseIntroAnyKeySkips() throws Exception {
        SolarShooterCanvas game = Game.start();
        assertTrue(SolarShooterCanvas.transitionFrame < -30);
        assertEquals(88, SolarShooterCanvas.imageBank.frameCount);
        Game.press(35);
        assertTrue(SolarShooterCanvas.transitionFrame >= 0 && SolarShooterCanvas.transitionFrame < 10);

        Recorder screen = new Recorder();
        // Recorder keeps each image call's four numbers and each drawn string, so the logo screen
        // must draw exactly one image and message 6.
        Game.call(game, "drawLogoScreen", screen);
        assertEquals(List.of(List.of(64, 0, 96, 64)), screen.images);
        assertEquals(List.of(SolarShooterCanvas.messages[6]), screen.strings);
    }
}
