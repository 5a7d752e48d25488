/*
 * Tests Sprite on its own: the box collision test, the reset when off screen, render's animation
 * with its start delay and cooldown, and the move patterns chosen by actionId. The at helper
 * builds a square sprite with the given half size and state, frames 0 to 3 and the other
 * constructor values fixed, placed in fixed point at 65536 per unit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class SpriteTest {
    static Sprite at(int halfSize, int state, int x, int y) {
        Sprite sprite = new Sprite(halfSize, halfSize, (byte) state, 1, 1, 4, 3, 0, 0, new byte[] {0, 1, 2, 3});
        sprite.setPosition(x, y);
        return sprite;
    }

    @Test
    public void spritesCollideOnlyWhenCloserThanTheirHalfSizesOnBothAxes() {
        // Half sizes 4 and 6 add up to 10 units, so centres one fixed point step closer than 10 on
        // both axes collide, while exactly 10 apart on either axis they do not.
        Sprite a = at(4, 4, 0, 0);
        assertTrue(a.collidesWith(at(6, 5, 10 * 65536 - 1, 10 * 65536 - 1)));
        assertFalse(a.collidesWith(at(6, 5, 10 * 65536, 0)));
        assertFalse(a.collidesWith(at(6, 5, 0, -10 * 65536)));
    }

    @Test
    public void spritesOutsideAreResetButEnemiesAreSparedAboveTheTop() {
        // Five units above the top, an enemy in state 4 is kept and a shot in state 5 is reset.
        int above = -5 * 65536;
        Sprite enemy = at(4, 4, 0, above);
        enemy.resetIfOutside();
        assertEquals(4, enemy.state);
        Sprite shot = at(4, 5, 0, above);
        shot.resetIfOutside();
        assertEquals(0, shot.state);
        // For half size 4, y 132 still counts as inside and y 133 is reset.
        Sprite edge = at(4, 5, 132 * 65536, 132 * 65536);
        edge.resetIfOutside();
        assertEquals(5, edge.state);
        Sprite below = at(4, 4, 0, 133 * 65536);
        below.resetIfOutside();
        assertEquals(0, below.state);
    }

    @Test
    public void renderWaitsOutAStartDelayCyclesTheFramesAndEndsAfterACooldown() throws Exception {
        Game.start();
        // An explosion in state 10 with frames 3 to 6 and frameTick -2: the first two renders only
        // count off the delay and draw nothing, then each frame is drawn three times, with widths
        // 8 to 14, and the sprite ends in state 0.
        Sprite explosion = new Sprite(0, 0, (byte) 10, 0, 0, 4, 3, 0, 0, new byte[] {3, 4, 5, 6});
        explosion.frameTick = -2;
        Recorder screen = new Recorder();
        for (int render = 0; render < 14; render++) {
            explosion.render(screen);
        }
        assertEquals(List.of(8, 8, 8, 10, 10, 10, 12, 12, 12, 14, 14, 14), screen.images.stream().map(image -> image.get(2)).collect(Collectors.toList()));
        assertEquals(0, explosion.state);

        // A looping sprite is back at frameTick 0 after 12 renders; with cooldown -1 it stays in
        // state 4 for nine more renders and resets on the tenth.
        Sprite looping = at(0, 4, 0, 0);
        for (int tick = 0; tick < 12; tick++) {
            looping.render(screen);
        }
        assertEquals(0, looping.frameTick);
        looping.cooldown = -1;
        for (int render = 0; render < 9; render++) {
            looping.render(screen);
        }
        assertEquals(4, looping.state);
        looping.render(screen);
        assertEquals(0, looping.state);
    }

    @Test
    public void movePatternsTurnAtTheirBoundsAndBands() {
        // Action 23 moves sideways: from the centre velX is -3 units, at x 9 it turns to +3, and
        // the next move keeps +3.
        Sprite bouncer = at(4, 4, 64 * 65536, 64 * 65536);
        bouncer.actionId = 23;
        bouncer.move();
        assertEquals(-196608, bouncer.velX);
        bouncer.posX = 9 * 65536;
        bouncer.move();
        assertEquals(196608, bouncer.velX);
        bouncer.move();
        assertEquals(196608, bouncer.velX);

        Sprite diver = at(4, 4, 0, 0);
        // Action 13 slows as it descends: 3 units per frame at y 0, 2 at y 43 and 1 at y 86.
        diver.actionId = 13;
        int[][] positionsAndSpeeds = {{0, 3}, {43, 2}, {86, 1}};
        for (int[] positionAndSpeed : positionsAndSpeeds) {
            diver.posY = positionAndSpeed[0] * 65536;
            diver.move();
            assertEquals(positionAndSpeed[1] * 65536, diver.velY);
        }

        // Action 57 in state 7 moves up at half the scroll speed at y 11 and down at one and a
        // half times it at y 9.
        Sprite pickup = at(4, 7, 0, 11 * 65536);
        pickup.actionId = 57;
        pickup.move();
        assertEquals(-SolarShooterCanvas.scrollSpeed / 2, pickup.velY);
        pickup.posY = 9 * 65536;
        pickup.move();
        assertEquals(SolarShooterCanvas.scrollSpeed * 3 / 2, pickup.velY);
    }
}
