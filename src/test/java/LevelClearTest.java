/*
 * Runs the real loop from one frame before the level's end time with no sprites and no entries
 * left, so the state turns to 5. During the clear sequence the ship flies off the top, its 10
 * energy points become 100 score, and the next level then loads as level 2 on planet 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelClearTest {
    @Test
    public void onceTheTimeIsUpAndNoEnemyIsLeftEnergyTurnsToScoreAndTheNextPlanetLoads() throws Exception {
        SolarShooterCanvas game = Game.startInPlayFrozen();
        for (Sprite sprite : game.sprites) {
            sprite.reset();
        }
        game.entityIndex = game.entityCount;
        SolarShooterCanvas.frameCounter = game.bossTime * game.timeScale - 1;
        int score = game.score;
        SolarShooterCanvas.state = 1;
        Game.waitFor(() -> SolarShooterCanvas.state == 5, 1000);
        Game.waitFor(() -> SolarShooterCanvas.levelClearTimer >= 85, 10000);
        assertTrue(game.player.posY < 0);
        assertEquals(score + 100, game.score);
        assertEquals(0, game.player.hitPoints);

        Game.waitForLoaded();
        Game.press(-5);
        assertEquals(1, SolarShooterCanvas.state);
        assertEquals(2, game.levelNumber);
        assertEquals(1, game.planetIndex);
    }
}
