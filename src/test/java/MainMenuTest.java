/*
 * Checks main menu navigation: right steps 0, 1, 3, 4 and wraps to 0, left runs the same order in
 * reverse, so entry 2 is never selected, and -6 chooses entry 3, which opens state 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void leftAndRightCycleTheEntriesSkippingVibrationAndTheSoftKeyChooses() throws Exception {
        Game.start();
        Game.press(35);
        int[] right = {1, 3, 4, 0};
        for (int entry : right) {
            Game.press(-4);
            assertEquals(entry, SolarShooterCanvas.menuSelection);
        }
        int[] left = {4, 3, 1, 0, 4, 3};
        for (int entry : left) {
            Game.press(-3);
            assertEquals(entry, SolarShooterCanvas.menuSelection);
        }
        Game.press(-6);
        assertEquals(6, SolarShooterCanvas.state);
    }
}
