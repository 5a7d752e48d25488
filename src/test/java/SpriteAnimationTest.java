/*
 * Tests the sprite bank read from the /r.png resource: building a PNG for one frame, keeping every
 * byte of a stream, and skipping frames that fall wholly off the 128-unit screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class SpriteAnimationTest {
    static SpriteAnimation bank(int mode) throws Exception {
        return new SpriteAnimation(new DataInputStream(SpriteAnimationTest.class.getResourceAsStream("/r.png")), mode);
    }

    @Test
    public void buildPngGivesAPngOfTheFramesWidthAndHeight() throws Exception {
        SpriteAnimation bank = bank(1);
        // Frame 0 decodes as 12 by 12 and frame 78 as 74 by 64, and reading them back through
        // ImageIO shows the built bytes form a valid PNG.
        int[][] framesAndSizes = {{0, 12, 12}, {78, 74, 64}};
        for (int[] frameAndSize : framesAndSizes) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bank.buildPng((byte) frameAndSize[0])));
            assertEquals(List.of(frameAndSize[1], frameAndSize[2]), List.of(image.getWidth(), image.getHeight()));
        }
    }

    @Test
    public void theWholeStreamIsReadAcrossTheBuffersGrowth() throws Exception {
        // Two lengths, 1024 and 2500, with the byte at index i set to i, check that data keeps
        // every byte in order.
        for (int length : new int[] {1024, 2500}) {
            byte[] bytes = new byte[length];
            for (int i = 1; i < length; i++) {
                bytes[i] = (byte) i;
            }
            assertArrayEquals(bytes, new SpriteAnimation(new DataInputStream(new ByteArrayInputStream(bytes)), 1).data);
        }
    }

    @Test
    public void framesWhollyOffTheScreenAreNotDrawn() throws Exception {
        Game.start();
        SpriteAnimation bank = bank(1);
        Recorder screen = new Recorder();
        // Frame 17 is 4 by 4 and drawn centred, so at 129 its left edge 127 is on screen and at -1
        // its right edge reaches 1, while at 130 and -2 no pixel is left and nothing is drawn.
        int[][] places = {{129, 64}, {130, 64}, {-1, 64}, {-2, 64}, {64, 129}, {64, 130}, {64, -1}, {64, -2}};
        for (int[] place : places) {
            bank.draw(screen, 17, place[0], place[1]);
        }
        assertEquals(List.of(List.of(127, 62, 4, 4), List.of(-3, 62, 4, 4), List.of(62, 127, 4, 4), List.of(62, -3, 4, 4)), screen.images);
    }
}
