import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the MIDlet in MicroEmulator's headless mode and plays it through its key handler. */
public class Game {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    public static GameScreen start(String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader"));
        args.addAll(Arrays.asList(options));
        args.add("GameMIDlet");
        org.microemu.app.Headless.main(args.toArray(new String[0]));
        waitFor(() -> GameMIDlet.engine != null, 10000);
        return GameMIDlet.engine;
    }

    /** Waits for the intro to end on the main menu. */
    public static void toMenu() throws Exception {
        waitFor(() -> GameScreen.state == 14 && GameScreen.screen == 0 && GameScreen.action == 21, 15000);
        Thread.sleep(200);
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Presses and releases each key as a player does, letting the menu settle after each. */
    public static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            Thread.sleep(150);
            GameMIDlet.engine.keyPressed(key);
            GameMIDlet.engine.keyReleased(key);
            waitFor(() -> GameScreen.action == 21, 5000);
        }
        Thread.sleep(150);
    }
}
