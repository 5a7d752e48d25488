/*
 * Checks the canvas's own rules by calling its private methods through reflection on one game,
 * started once for the class and frozen in state 0 so the loop thread leaves the fields alone.
 * Tests write the spawn arrays, frame counter, state and high score directly, then read back the
 * fields the rule changed. Every test shares that game, so spawn empties the sprite pool first,
 * and endCheckAt puts state back to 0 after each check so the loop stays idle.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of SolarShooterCanvas, called on the started game while its loop is held still. */
public class CanvasRulesTest {
    static SolarShooterCanvas game;

    @BeforeClass
    public static void startAndFreeze() throws Exception {
        // Starts the phone, begins a new game and sets state 0, so each test runs against a loaded
        // level with no frame running.
        game = Game.startInPlayFrozen();
    }

    @Test
    public void deviceKeyCodesFoldIntoTheFifteenKeyBits() throws Exception {
        // Pairs of device key code and the key bit it folds into; several codes share a bit, such
        // as -10 and -5 both giving 12 and -8 and 35 both giving 14, while digit codes 48, 53 and
        // 57 give 0, 5 and 9.
        int[][] codesAndKeys = {{-10, 12}, {-5, 12}, {-6, 10}, {-7, 11}, {-1, 2}, {-2, 8}, {-3, 4}, {-4, 6}, {42, 13}, {48, 0}, {53, 5}, {57, 9}, {35, 14}, {-8, 14}};
        for (int[] codeAndKey : codesAndKeys) {
            assertEquals(codeAndKey[1], Game.call(game, "mapKeyCode", codeAndKey[0]));
        }
    }

    @Test
    public void replaceAllReplacesEveryOccurrence() throws Exception {
        // Both occurrences of the pattern are replaced, and a string without it comes back
        // unchanged.
        assertEquals("12-12", Game.call(game, "replaceAll", "%1-%1", "%1", "12"));
        assertEquals("abc", Game.call(game, "replaceAll", "abc", "%1", "12"));
    }

    @Test
    public void clampMagnitudeRaisesSmallValuesToTheThresholdKeepingTheSign() throws Exception {
        // Magnitudes below the threshold are raised to it with the sign kept, so 52428 becomes
        // 65536 and -3 becomes -65536; zero is treated as negative, and -200000, already past the
        // threshold, is left as is.
        assertEquals(65536, Game.call(game, "clampMagnitude", 52428, 65536));
        assertEquals(-65536, Game.call(game, "clampMagnitude", -3, 65536));
        assertEquals(-65536, Game.call(game, "clampMagnitude", 0, 65536));
        assertEquals(-200000, Game.call(game, "clampMagnitude", -200000, 65536));
    }

    @Test
    public void theSpawnListIsSortedByUnsignedTimeWithEachEntryKeptWhole() throws Exception {
        // Time 200 is negative as a signed byte, so the expected order 5, 100, 200 shows the sort
        // compares times as unsigned, and each type, x and flag moved together with its time.
        game.planetIndex = 9;
        Game.call(game, "loadLevelData");
        assertArrayEquals(new byte[] {5, 100, (byte) 200}, game.entityTimes);
        assertArrayEquals(new byte[] {12, 13, 11}, game.entityTypes);
        assertArrayEquals(new byte[] {20, 30, 10}, game.entityX);
        assertArrayEquals(new byte[] {54, 0, 0}, game.entityFlags);
        assertEquals(2500, game.bossTime);
    }

    /** Spawns one level entry at x and y percent, and returns the sprites it made. */
    static List<Sprite> spawn(int type, int x, int y, int drop) throws Exception {
        // Empties the pool so that the only active sprites after the call are the ones this entry
        // made, listed in pool order.
        for (Sprite sprite : game.sprites) {
            sprite.reset();
        }
        // A one-entry spawn list at time 1, with frameCounter set to 10 so the entry is due on the
        // single updateEnemySpawns call.
        game.entityTimes = new byte[] {1};
        game.entityTypes = new byte[] {(byte) type};
        game.entityX = new byte[] {(byte) x};
        game.entityY = new byte[] {(byte) y};
        game.entityFlags = new byte[] {(byte) drop};
        game.entityCount = 1;
        game.entityIndex = 0;
        SolarShooterCanvas.frameCounter = 10;
        Game.call(game, "updateEnemySpawns");
        List<Sprite> spawned = new ArrayList<>();
        for (Sprite sprite : game.sprites) {
            // State 0 marks a free slot, so any other state is a sprite this spawn created.
            if (sprite.state != 0) {
                spawned.add(sprite);
            }
        }
        return spawned;
    }

    /**
     * Positions are fixed point with 65536 per screen unit; posY is the given y less the sprite's
     * half height, and cooldown holds the drop the sprite carries.
     */
    static void assertAt(Sprite sprite, int x, int y, int drop) {
        assertEquals(x * 65536, sprite.posX);
        assertEquals(y * 65536 - sprite.halfHeight * 65536, sprite.posY);
        assertEquals(drop, sprite.cooldown);
    }

    @Test
    public void formationsPlaceTheirSpritesAroundTheEntryAndGiveTheDropToOne() throws Exception {
        // Type -13 at 50 percent puts the entry at 64 of 128 units; its three sprites sit 30 apart
        // at x 34, 64 and 94, the middle one 10 lower, and only that one carries drop 54.
        List<Sprite> v = spawn(-13, 50, 50, 54);
        assertEquals(3, v.size());
        assertAt(v.get(0), 34, 54, 0);
        assertAt(v.get(1), 64, 64, 54);
        assertAt(v.get(2), 94, 54, 0);

        // Type -11 stacks four sprites upward 30 units apart, each with a frameTick 5 less than
        // the one below, and the top one (n = 3) carries the drop.
        List<Sprite> column = spawn(-11, 50, 50, 55);
        assertEquals(4, column.size());
        for (int n = 0; n < 4; n++) {
            assertAt(column.get(n), 64, 64 - 30 * n, n == 3 ? 55 : 0);
            assertEquals(25 - 5 * n, column.get(n).frameTick);
        }

        // Type -12 at 25 percent gives two sprites at 32 and 96, mirrored about the centre 64, and
        // neither carries the drop.
        List<Sprite> pair = spawn(-12, 25, 50, 54);
        assertAt(pair.get(0), 32, 64, 0);
        assertAt(pair.get(1), 96, 64, 0);

        // Type -15 puts the drop on the centre sprite, with one sprite 20 units above and two 10
        // below and 14 to each side.
        List<Sprite> diamond = spawn(-15, 50, 50, 56);
        assertAt(diamond.get(0), 64, 64, 56);
        assertAt(diamond.get(1), 64, 44, 0);
        assertAt(diamond.get(2), 78, 74, 0);
        assertAt(diamond.get(3), 50, 74, 0);

        // Type -16 makes twelve sprites; the first starts above the screen at -55 units (-55 ×
        // 65536 = -3604480), and the second uses action 17.
        List<Sprite> field = spawn(-16, 50, 50, 0);
        assertEquals(12, field.size());
        assertEquals(-3604480, field.get(0).posY);
        assertEquals(17, field.get(1).actionId);
    }

    @Test
    public void aFullPoolDropsNewSpritesAndTheSpawnListGoesOn() throws Exception {
        // Fills every slot with template 11, so the pool has no free slot.
        for (Sprite sprite : game.sprites) {
            sprite.copyFrom(game.spriteTemplates[11]);
        }
        game.entityTimes = new byte[] {1, 1};
        // Two due entries, one single and one formation; neither can spawn, yet entityIndex still
        // moves past both, so a full pool does not stall the spawn list.
        game.entityTypes = new byte[] {16, -16};
        game.entityX = new byte[] {50, 50};
        game.entityY = new byte[] {50, 50};
        game.entityFlags = new byte[] {0, 0};
        game.entityCount = 2;
        game.entityIndex = 0;
        SolarShooterCanvas.frameCounter = 10;
        Game.call(game, "updateEnemySpawns");
        assertEquals(2, game.entityIndex);
        // Every slot still holds its template 11 sprite, so nothing was overwritten.
        assertTrue(Arrays.stream(game.sprites).allMatch(s -> s.actionId == 11));
    }

    /** Runs the level's end check at the given frame, and returns the state it leaves. */
    static int endCheckAt(int frame) throws Exception {
        // State 1 is set only around the call and 0 restored after it, so the frozen loop runs no
        // frame between checks.
        SolarShooterCanvas.frameCounter = frame;
        SolarShooterCanvas.state = 1;
        Game.call(game, "checkLevelEnd");
        int state = SolarShooterCanvas.state;
        SolarShooterCanvas.state = 0;
        return state;
    }

    @Test
    public void theLevelEndsOnlyOnceItsTimeIsUpAndNoEnemyIsLeft() throws Exception {
        Sprite enemy = spawn(16, 50, 50, 0).get(0);
        Sprite enemyShot = game.sprites[1];
        enemyShot.copyFrom(game.spriteTemplates[3]);
        game.bossTime = 90;
        // At frame 900 the live enemy keeps the state at 1.
        assertEquals(1, endCheckAt(900));
        // With the enemy gone, frame 899 is still too early, while 900 moves the state to 5 and
        // clears the leftover enemy shot.
        enemy.reset();
        assertEquals(1, endCheckAt(899));
        assertEquals(5, endCheckAt(900));
        assertEquals(0, enemyShot.state);
    }

    @Test
    public void aStoredScoreBelowTheDefaultLeavesTheDefault() throws Exception {
        // Saving 999 and then loading over a current value of 1000 keeps 1000, so a lower stored
        // score does not replace it.
        game.highScore = 999;
        Game.call(game, "saveHighScore");
        game.highScore = 1000;
        Game.call(game, "loadHighScore");
        assertEquals(1000, game.highScore);
    }

    @Test
    public void afterTheNinthPlanetTheFirstComesAgain() throws Exception {
        // Index 9 wraps to planet 0 and resets the level number to 1; state is put back to 0 so
        // the loop stays idle.
        Game.call(game, "startLevel", 9);
        SolarShooterCanvas.state = 0;
        assertEquals(0, game.planetIndex);
        assertEquals(1, game.levelNumber);
    }
}
