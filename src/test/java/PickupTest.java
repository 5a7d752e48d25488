/*
 * Runs the real loop with an enemy 30 units above the ship that carries energy pickup 54; the
 * ship's shots kill it for a score of 11, and the ship collects the drop, going from 3 to 8
 * energy.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PickupTest {
    @Test
    public void anEnemyCarryingEnergyDropsItWhenShotAndTheShipCollectsIt() throws Exception {
        SolarShooterCanvas game = Game.startInPlayFrozen();
        game.player.hitPoints = 3;
        Sprite enemy = game.sprites[99];
        enemy.copyFrom(game.spriteTemplates[17]);
        enemy.setPosition(game.player.posX, game.player.posY - 30 * 65536);
        enemy.hitPoints = 1;
        enemy.cooldown = 54;
        SolarShooterCanvas.state = 1;
        Game.waitFor(() -> game.player.hitPoints == 8, 5000);
        assertEquals(10 + 1, game.score);
    }
}
