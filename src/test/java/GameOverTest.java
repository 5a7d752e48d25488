/*
 * Plays the real loop into game over: with one life and one energy point, an enemy shot on the
 * ship brings state 9, whose HUD shows the game over message. A key pressed at once leaves state
 * 9, while a key pressed after gameOverTimer passes 20 returns to state 2 and saves the beaten
 * score. The record 1, 23, 45 holds 12345 in base 100 (1 × 10000 + 23 × 100 + 45), and loading it
 * back gives 12345.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void theLastLifeLostShowsGameOverThenAKeySavesTheBeatenHighScore() throws Exception {
        SolarShooterCanvas game = Game.startInPlayFrozen();
        game.lives = 1;
        game.score = 12345;
        game.player.hitPoints = 1;
        game.sprites[99].copyFrom(game.spriteTemplates[3]);
        game.sprites[99].setPosition(game.player.posX, game.player.posY);
        SolarShooterCanvas.state = 1;
        Game.waitFor(() -> SolarShooterCanvas.state == 9, 3000);
        Recorder screen = new Recorder();
        Game.call(game, "drawHud", screen);
        assertTrue(screen.strings.contains(SolarShooterCanvas.messages[3]));
        Game.press(-5);
        assertEquals(9, SolarShooterCanvas.state);

        Game.waitFor(() -> SolarShooterCanvas.gameOverTimer > 20, 3000);
        Game.press(-5);
        assertEquals(2, SolarShooterCanvas.state);
        RecordStore store = RecordStore.openRecordStore("SolarSave", false);
        assertArrayEquals(new byte[] {1, 23, 45}, store.getRecord(1));
        store.closeRecordStore();
        game.highScore = 1000;
        Game.call(game, "loadHighScore");
        assertEquals(12345, game.highScore);
    }
}
