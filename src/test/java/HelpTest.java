/*
 * Drives the help screen, reached by moving right twice to entry 3, which opens state 6 at page 0.
 * Key 56 and -2 move forward and stop at page 2, key 50 and -1 move back and stop at 0, -5 cycles
 * with a wrap, and -7 returns to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
    @Test
    public void twoAndEightPageSelectWrapsAndTheRightSoftKeyReturns() throws Exception {
        Game.start();
        Game.press(35);
        Game.press(-4);
        Game.press(-4);
        Game.press(-5);
        assertEquals(6, SolarShooterCanvas.state);
        assertEquals(0, SolarShooterCanvas.helpPage);
        int[][] keysAndPages = {{56, 1}, {-2, 2}, {56, 2}, {50, 1}, {-1, 0}, {50, 0}, {-5, 1}, {-5, 2}, {-5, 0}};
        for (int[] keyAndPage : keysAndPages) {
            Game.press(keyAndPage[0]);
            assertEquals(keyAndPage[1], SolarShooterCanvas.helpPage);
        }
        Recorder screen = new Recorder();
        MyShotMidlet.gameCanvas.paint(screen);
        // On page 0 the third string drawn is the page's first help line.
        assertEquals(SolarShooterCanvas.helpTexts[0][0], screen.strings.get(2));
        Game.press(-7);
        assertEquals(2, SolarShooterCanvas.state);
    }
}
