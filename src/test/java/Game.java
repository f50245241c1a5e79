import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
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
                throw new AssertionError("timed out in state " + GameScreen.state + " screen " + GameScreen.screen
                        + " action " + GameScreen.action);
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
            // back to the online menu, actions 48 and 49 stay set until the next key
            waitFor(() -> GameScreen.action == 21 || GameScreen.screen == 22 && GameScreen.action >= 48, 5000);
        }
        Thread.sleep(150);
    }

    /** New game in slot 0 as AAA, then top speed 2, nitro, acceleration and armour from the garage. */
    public static void newCareer() throws Exception {
        press(SELECT, SELECT, RIGHT, RIGHT, RIGHT, SELECT);
        GameScreen.coins[0] = 2900;
        press(DOWN, SELECT, SELECT, SELECT, RIGHT, SELECT, RIGHT, SELECT, RIGHT, RIGHT, SELECT, SOFT_RIGHT);
    }

    /** From track select: starts the selected track and waits for the countdown to end. */
    public static void race() throws Exception {
        press(SELECT);
        waitFor(() -> GameScreen.state == 12 && !TrackRenderer.countdown, 15000);
    }

    /** Starts the MIDlet with the online attributes, its server on localhost at the given port. */
    public static void startOnline(int port) throws Exception {
        File jad = File.createTempFile("online", ".jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: Street Racer, , GameMIDlet\nMIDlet-Name: Street Racer\n"
                    + "UNITYDEPLOYED: 1\nUNITYENTRYPOINT: http://localhost:" + port + "/\n"
                    + "UNITYUSERID: tester\nUNITYDEVICEID: 7\nUNITYGAMEID: 3\nUNITYLANGUAGE: EN\n");
        }
        start("--propertiesjad", jad.getPath());
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static Racer player() {
        return Racer.racers[0];
    }

    public static void hold(int key) {
        GameMIDlet.engine.keyPressed(key);
    }

    public static void release(int key) {
        GameMIDlet.engine.keyReleased(key);
    }

    /** How crowded a line across the road is in the next 200 rows: cars and obstacles near it. */
    static int crowding(int line) {
        int count = 0;
        for (int i = 1; i < TrackRenderer.playerCount; i++) {
            int ahead = Racer.racers[i].distance - player().distance;
            if (ahead > -30 && ahead < 200 && Math.abs(Racer.racers[i].lateral - line) < 6000) {
                count++;
            }
        }
        for (int q = 0, k = TrackRenderer.head; q < TrackRenderer.queued; q++, k = (k + 1) % 35) {
            int ahead = TrackRenderer.rowTimes[k] - player().distance;
            if (TrackRenderer.rowKinds[k] != 1 && ahead > -20 && ahead < 200
                    && Math.abs((TrackRenderer.rowOffsets[k] << 8) - line) < 6000) {
                count++;
            }
        }
        return count;
    }

    /** Holds accelerate and taps the steering toward the clearest line, as a player does. */
    public static void drive(BooleanSupplier until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        hold(UP);
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("race did not end");
            }
            int lateral = player().lateral, target = 0, best = Integer.MAX_VALUE;
            for (int line = -10000; line <= 10000; line += 5000) {
                int cost = crowding(line) * 100000 + Math.abs(line - lateral);
                if (cost < best) {
                    best = cost;
                    target = line;
                }
            }
            int key = lateral > target + 1500 ? LEFT : lateral < target - 1500 ? RIGHT : 0;
            if (key != 0 && Math.abs(player().steer) < 2) {
                hold(key);
                Thread.sleep(35);
                release(key);
            }
            Thread.sleep(35);
        }
        release(UP);
    }

}
