import org.microemu.app.Headless;

/**
 * Starts MicroEmulator's headless device once per test run, so the MIDP classes (record store,
 * fonts) work from the tests.
 */
public class Emulator {
    private static boolean started = false;

    public static synchronized void start() {
        if (!started) {
            Headless.main(new String[0]);
            started = true;
        }
    }
}
