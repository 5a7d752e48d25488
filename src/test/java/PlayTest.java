/*
 * Plays the real loop by holding keys for a counted number of frames. Key 54 moves the ship right
 * in steps of three units, holding -3 for 40 frames stops it at x 0, and rising shots of action 41
 * appear without a fire key. The ship is then steered under an enemy of action 11 until the score
 * rises, and after frame 80 the HUD draws four images at fixed places and a seven-digit score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PlayTest {
    /** Holds a key for the given number of frames. */
    static void hold(int keyCode, int frames) throws Exception {
        // The key stays down until frameCounter has advanced the given number of frames.
        int until = SolarShooterCanvas.frameCounter + frames;
        MyShotMidlet.gameCanvas.keyPressed(keyCode);
        Game.waitFor(() -> SolarShooterCanvas.frameCounter >= until, 5000);
        MyShotMidlet.gameCanvas.keyReleased(keyCode);
    }

    @Test
    public void theShipMovesFiresByItselfAndShootsTheLevelsEnemiesForScore() throws Exception {
        SolarShooterCanvas game = Game.start();
        Game.newGame();
        Sprite ship = game.player;
        int x = ship.posX;
        hold(54, 5);
        assertTrue(ship.posX > x && (ship.posX - x) % (3 * 65536) == 0);
        hold(-3, 40);
        assertEquals(0, ship.posX);
        assertTrue(Arrays.stream(game.sprites).anyMatch(s -> s.state == 2 && s.actionId == 41 && s.velY < 0));

        Game.waitFor(() -> Arrays.stream(game.sprites).anyMatch(s -> s.state == 4 && s.actionId == 11), 5000);
        Sprite enemy = Arrays.stream(game.sprites).filter(s -> s.state == 4 && s.actionId == 11).findFirst().get();
        int enemyX = enemy.posX;
        game.keyPressed(-4);
        Game.waitFor(() -> ship.posX >= enemyX - 2 * 65536, 5000);
        game.keyReleased(-4);
        Game.waitFor(() -> game.score > 0, 5000);

        Game.waitFor(() -> SolarShooterCanvas.frameCounter > 80, 5000);
        Recorder screen = new Recorder();
        Game.call(game, "drawHud", screen);
        assertEquals(List.of(List.of(115, 60, 10, 61), List.of(113, 3, 12, 10), List.of(98, 3, 12, 10), List.of(4, 120, 12, 8)), screen.images);
        assertTrue(screen.strings.stream().anyMatch(text -> text.matches("\\d{7}")));
    }
}
