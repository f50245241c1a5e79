import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the MIDlet in MicroEmulator's headless mode and waits for its engine. */
public class Game {
    public static GameScreen start(String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader"));
        args.addAll(Arrays.asList(options));
        args.add("GameMIDlet");
        org.microemu.app.Headless.main(args.toArray(new String[0]));
        for (int i = 0; i < 200 && GameMIDlet.engine == null; i++) {
            Thread.sleep(50);
        }
        return GameMIDlet.engine;
    }
}
