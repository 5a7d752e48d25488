/*
 * Starts a new game from the menu and waits for loading to reach 100, when the loading message is
 * drawn; a key, here 53, then starts level 1. Within its first 50 frames the HUD draws the level
 * title, the first planet's name and the high score label. Scores are drawn ten times their value,
 * padded to seven digits, so the default 1000 shows as 0010000 and a score of 12 as 0000120.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void loadingRunsToFullThenAKeyStartsLevelOneWithItsTitleAndTheHighScore() throws Exception {
        SolarShooterCanvas game = Game.start();
        Game.press(35);
        Game.press(-5);
        Game.waitForLoaded();
        Recorder screen = new Recorder();
        game.paint(screen);
        assertTrue(screen.strings.contains(SolarShooterCanvas.messages[5]));

        Game.press(53);
        assertEquals(1, SolarShooterCanvas.state);
        assertEquals(1, game.levelNumber);
        screen = new Recorder();
        Game.call(game, "drawHud", screen);
        assertTrue(SolarShooterCanvas.frameCounter <= 50);
        assertTrue(screen.strings.contains("\u7b2c 1 \u5173"));
        assertTrue(screen.strings.contains(SolarShooterCanvas.planetNames[0]));
        assertTrue(screen.strings.contains(SolarShooterCanvas.messages[7] + "0010000"));

        game.score = 12;
        screen = new Recorder();
        Game.call(game, "drawHud", screen);
        assertTrue(screen.strings.contains("0000120"));
    }
}
