import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game once a test class (each runs in its own JVM), as the phone does:
 * MicroEmulator's Headless creates MyShotMidlet, whose canvas runs the game loop on its own
 * thread. Keys go to that canvas, and the results are read from the game's own fields.
 */
final class Game {
    static SolarShooterCanvas canvas;
    static Thread loop;

    static SolarShooterCanvas start() throws Exception {
        synchronized (Game.class) {
            if (canvas == null) {
                Thread phone = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "MyShotMidlet"}));
                phone.setDaemon(true);
                phone.start();
                waitFor(() -> MyShotMidlet.gameCanvas != null && SolarShooterCanvas.state == 2, 30000);
                canvas = MyShotMidlet.gameCanvas;
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    for (StackTraceElement e : t.getStackTrace()) {
                        if (e.getClassName().equals("SolarShooterCanvas") && e.getMethodName().equals("run")) {
                            loop = t;
                        }
                    }
                }
            }
        }
        return canvas;
    }

    /** Presses and releases a key, then waits until a frame has taken it and ended. */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        waitFor(() -> SolarShooterCanvas.pendingKeyCode == -1 && SolarShooterCanvas.lastKeyCode == -1, 5000);
    }

    /** From the main menu, as the player does: New game, then any key once loaded. */
    static void newGame() throws Exception {
        SolarShooterCanvas.transitionFrame = 0;
        SolarShooterCanvas.menuSelection = 0;
        press(-5);
        waitForLoaded();
        press(-5);
        waitFor(() -> SolarShooterCanvas.state == 1, 5000);
    }

    /** Waits until a level is loaded. */
    static void waitForLoaded() throws Exception {
        waitFor(() -> SolarShooterCanvas.state == 4 && SolarShooterCanvas.loadProgress == 100, 10000);
    }

    /** Stops the game loop's work (state 0 does nothing) so a test can call a rule directly. */
    static void freeze() throws Exception {
        SolarShooterCanvas.state = 0;
        Thread.sleep(120);
    }

    /** Starts a new game, then holds its loop still. */
    static SolarShooterCanvas startInPlayFrozen() throws Exception {
        start();
        newGame();
        freeze();
        return canvas;
    }

    /** Waits up to millis for the condition, and fails past that. */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    /** Calls the private method name on target (a class for a static one). */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Reads the private field name of target (a class for a static one). */
    static Object get(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }
}
