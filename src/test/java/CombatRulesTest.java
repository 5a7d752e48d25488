/*
 * Checks how the canvas resolves shots, kills, pickups, ship collisions, respawn and enemy fire by
 * calling its private rules through reflection on one game frozen in state 0. Before each test the
 * pool is emptied and the player is restored from its template. place then fills the first free
 * slot from a sprite template at the player's position, so every placed sprite overlaps the ship
 * and every other placed sprite. Results are read back from sprite hit points and states and from
 * the game's score, energy, speed and weapon fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Hits, kills, pickups and damage, called on the started game while its loop is held still. */
public class CombatRulesTest {
    static SolarShooterCanvas game;

    @BeforeClass
    public static void startAndFreeze() throws Exception {
        game = Game.startInPlayFrozen();
    }

    @Before
    public void emptyThePool() {
        for (Sprite sprite : game.sprites) {
            sprite.reset();
        }
        game.player.copyFrom(game.playerTemplate);
    }

    /** Puts a sprite from the template with that index at the player's place. */
    static Sprite place(int template) {
        // Takes the first slot in state 0; get() throws if the pool is full.
        Sprite sprite = Arrays.stream(game.sprites).filter(s -> s.state == 0).findFirst().get();
        sprite.copyFrom(game.spriteTemplates[template]);
        sprite.setPosition(game.player.posX, game.player.posY);
        return sprite;
    }

    /**
     * Lists sprites in the given state in pool order; the tests read fired enemy shots as state 5,
     * dropped pickups as 7 and explosions as 10.
     */
    static List<Sprite> inState(int state) {
        return Arrays.stream(game.sprites).filter(s -> s.state == state).collect(Collectors.toList());
    }

    @Test
    public void shotsSpareTargetsAboveAThousandAndBeamsHitOrdinaryEnemiesOnOddFramesOnly() throws Exception {
        Sprite armoured = place(11);
        // With 1001 hit points the target is above the threshold, so the shot of template 41 is
        // spent without harming it.
        armoured.hitPoints = 1001;
        Sprite shot = place(41);
        Game.call(game, "checkBulletHits");
        assertEquals(1001, armoured.hitPoints);
        assertEquals(0, shot.state);
        armoured.reset();

        // Template 11 starts with 6 hit points; the beam of template 43 spares it on even frame 2
        // and takes one point on odd frame 3, after which the beam is at 0 hit points yet stays in
        // state 2.
        Sprite enemy = place(11);
        Sprite beam = place(43);
        SolarShooterCanvas.frameCounter = 2;
        Game.call(game, "checkBulletHits");
        assertEquals(6, enemy.hitPoints);
        SolarShooterCanvas.frameCounter = 3;
        Game.call(game, "checkBulletHits");
        assertEquals(5, enemy.hitPoints);
        assertEquals(0, beam.hitPoints);
        assertEquals(2, beam.state);
        enemy.reset();

        // The boss of template 71 is hit by the beam even on an even frame and ends at 599.
        Sprite boss = place(71);
        place(43);
        SolarShooterCanvas.frameCounter = 2;
        Game.call(game, "checkBulletHits");
        assertEquals(599, boss.hitPoints);
    }

    @Test
    public void aKilledCarrierDropsARandomWeaponAndAKilledBossLeavesTenStaggeredExplosions() throws Exception {
        Sprite carrier = place(11);
        // With one hit point the carrier dies to the shot; the score rises by 14, and its cooldown
        // of 57 makes it drop one pickup whose action lies in 57 to 59.
        carrier.hitPoints = 1;
        carrier.cooldown = 57;
        place(41);
        int score = game.score;
        Game.call(game, "checkBulletHits");
        assertEquals(score + 14, game.score);
        List<Sprite> pickups = inState(7);
        assertEquals(1, pickups.size());
        assertTrue(pickups.get(0).actionId >= 57 && pickups.get(0).actionId <= 59);
        emptyThePool();

        // Killing a boss leaves eleven sprites in state 10: ten whose frameTick runs from -9 to 0,
        // so they start one after another, plus one more at 0.
        place(71).hitPoints = 1;
        place(41);
        Game.call(game, "checkBulletHits");
        List<Integer> ticks = inState(10).stream().map(s -> s.frameTick).sorted().collect(Collectors.toList());
        assertEquals(List.of(-9, -8, -7, -6, -5, -4, -3, -2, -1, 0, 0), ticks);
    }

    @Test
    public void pickupsCapEnergyAtTenSpeedAtSixAndTheHeldWeaponsLevelAtFour() throws Exception {
        // Energy 54 adds five points up to ten (8 becomes 10, 2 becomes 7); 56 raises speed to at
        // most 6; the held weapon's own pickup raises its level to at most 4, another weapon
        // switches to it at level 1, and 55 changes none of the four values.
        int[][] pickups = {
            // pickup, hit points, speed, weapon type, weapon level, then the same after collecting it
            {54, 8, 3, 57, 1, 10, 3, 57, 1}, {54, 2, 3, 57, 1, 7, 3, 57, 1}, {56, 10, 5, 57, 1, 10, 6, 57, 1},
            {56, 10, 6, 57, 1, 10, 6, 57, 1}, {58, 10, 3, 58, 3, 10, 3, 58, 4}, {58, 10, 3, 58, 4, 10, 3, 58, 4},
            {59, 10, 3, 58, 4, 10, 3, 59, 1}, {55, 10, 3, 57, 2, 10, 3, 57, 2}};
        for (int[] p : pickups) {
            game.player.hitPoints = (short) p[1];
            game.speed = p[2];
            game.weaponType = p[3];
            game.weaponLevel = p[4];
            Sprite pickup = place(p[0]);
            Game.call(game, "checkPickups");
            assertEquals(0, pickup.state);
            // The row is the failure message, so a mismatch names its case.
            assertEquals(Arrays.toString(p), List.of(p[5], p[6], p[7], p[8]), List.of((int) game.player.hitPoints, game.speed, game.weaponType, game.weaponLevel));
        }
    }

    @Test
    public void shotsDrainEnergyButNotWhileImmuneAndADyingShipDropsItsUpgrades() throws Exception {
        // With actionId -1 the ship is immune, so the enemy shot is removed and energy stays at
        // 10.
        game.player.actionId = -1;
        Sprite shot = place(3);
        Game.call(game, "checkPlayerCollisions");
        assertEquals(10, game.player.hitPoints);
        assertEquals(0, shot.state);

        // Touching an ordinary enemy while not immune costs the ship two points and cuts the enemy
        // to 1 hit point.
        game.player.actionId = 0;
        Sprite enemy = place(11);
        Game.call(game, "checkPlayerCollisions");
        assertEquals(8, game.player.hitPoints);
        assertEquals(1, enemy.hitPoints);
        enemy.reset();

        // On its last point the ship goes to state 10 and drops its upgrades in order: weapon
        // pickup 58, then speed pickup 56.
        game.player.hitPoints = 1;
        game.weaponType = 58;
        game.weaponLevel = 2;
        game.speed = 4;
        place(3);
        Game.call(game, "checkPlayerCollisions");
        assertEquals(10, game.player.state);
        assertEquals(List.of(58, 56), inState(7).stream().map(s -> (int) s.actionId).collect(Collectors.toList()));
    }

    @Test
    public void aLostShipComesBackImmuneForItsFirstCycleWithTheBaseWeaponAndSpeed() throws Exception {
        // A reset player with lives left is rebuilt by updateWorld with one life used, state 1,
        // actionId -1 for immunity, weapon level 1 and speed 3.
        game.lives = 3;
        game.weaponLevel = 3;
        game.speed = 5;
        game.player.reset();
        Game.call(game, "updateWorld");
        assertEquals(2, game.lives);
        assertEquals(List.of(1, -1, 1, 3), List.of((int) game.player.state, (int) game.player.actionId, game.weaponLevel, game.speed));
        // Forty-eight renders take the ship through its first animation cycle, after which
        // actionId is back to 0.
        for (int frame = 0; frame < 48; frame++) {
            game.player.render(null);
        }
        assertEquals(0, game.player.actionId);
    }

    @Test
    public void enemiesFireOnlyOnTheirPatternsTicks() throws Exception {
        // Template 12 fires only on some frameTicks: tick 4 fires nothing, while tick 3 fires
        // three shots, one straight down at 5 units per frame and two at 3 across and 4 down.
        Sprite enemy = place(12);
        enemy.frameTick = 4;
        Game.call(game, "fireEnemyWeapons", enemy);
        assertEquals(List.of(), inState(5));
        enemy.frameTick = 3;
        Game.call(game, "fireEnemyWeapons", enemy);
        assertEquals(List.of(List.of(0, 327680), List.of(196608, 262144), List.of(-196608, 262144)),
                inState(5).stream().map(s -> List.of(s.velX, s.velY)).collect(Collectors.toList()));
        emptyThePool();

        // The boss of template 74 holds fire at tick 20 and fires one shot at tick 100.
        Sprite boss = place(74);
        boss.frameTick = 20;
        Game.call(game, "fireEnemyWeapons", boss);
        assertEquals(List.of(), inState(5));
        boss.frameTick = 100;
        Game.call(game, "fireEnemyWeapons", boss);
        assertEquals(1, inState(5).size());
    }
}
