import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game once for the whole test run, as the phone does: MicroEmulator's Headless
 * creates MyShotMidlet, whose canvas runs the game loop on its own thread.
 */
final class Game {
    static SolarShooterCanvas start() throws Exception {
        synchronized (Game.class) {
            if (MyShotMidlet.gameCanvas == null) {
                Thread phone = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "MyShotMidlet"}));
                phone.setDaemon(true);
                phone.start();
            }
        }
        waitFor(() -> MyShotMidlet.gameCanvas != null && SolarShooterCanvas.state == 2, 30000);
        return MyShotMidlet.gameCanvas;
    }

    /** Waits up to millis for the condition, and fails past that. */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
