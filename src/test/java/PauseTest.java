/*
 * Pauses real play with -6 and then checks three pause menu choices. Resuming holds frameCounter
 * still until the closing animation's transitionFrame reaches 0, after which frames run again.
 * Down then select turns sound off and relabels the entry before -7 resumes, while key 50 then
 * select goes back to the main menu in state 2, freeing the scrolling background and every image
 * in the shared bank.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PauseTest {
    static void pause() throws Exception {
        Game.press(-6);
        assertEquals(7, SolarShooterCanvas.state);
        // Waits until the opening animation is well under way, so the next key reaches the pause
        // menu.
        Game.waitFor(() -> SolarShooterCanvas.transitionFrame > 10, 2000);
    }

    /** The closing animation holds the world still, then play goes on. */
    static void resumesAfterTheClosingAnimation() throws Exception {
        assertEquals(1, SolarShooterCanvas.state);
        assertTrue(SolarShooterCanvas.transitionFrame > 5);
        int frame = SolarShooterCanvas.frameCounter;
        Game.waitFor(() -> SolarShooterCanvas.transitionFrame == 0, 2000);
        // frameCounter must not have moved while the closing animation ran.
        assertEquals(frame, SolarShooterCanvas.frameCounter);
        Game.waitFor(() -> SolarShooterCanvas.frameCounter > frame, 1000);
    }

    @Test
    public void theLeftSoftKeyPausesAndTheMenuResumesTogglesSoundOrGoesBackToTheMainMenu() throws Exception {
        SolarShooterCanvas game = Game.start();
        Game.newGame();
        pause();
        Game.press(-5);
        resumesAfterTheClosingAnimation();

        pause();
        Game.press(-2);
        Game.press(-5);
        assertFalse(SolarShooterCanvas.soundEnabled);
        Game.waitFor(() -> SolarShooterCanvas.pauseMenuItems[1].equals(SolarShooterCanvas.pauseMenuLabels[4]), 1000);
        Game.press(-7);
        resumesAfterTheClosingAnimation();

        pause();
        Game.press(50);
        Game.press(-5);
        assertEquals(2, SolarShooterCanvas.state);
        assertNull(game.scrollBackground);
        assertTrue(Arrays.stream((Image[]) Game.get(SolarShooterCanvas.imageBank, "images")).allMatch(image -> image == null));
    }
}
