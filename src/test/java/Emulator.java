/*
 * Test helper: starts the MIDlet Start in MicroEmulator's Headless runtime inside the test JVM,
 * waits for its canvas and drives it the way the runtime does.
 */
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Emulator {
    interface Condition {
        boolean met() throws Exception;
    }

    static MIDlet midlet;

    static MainCanvas start(String... args) throws Exception {
        String[] all = new String[args.length + 5];
        all[0] = "--rms";
        all[1] = "memory";
        all[2] = "--appclassloader";
        all[3] = "system";
        System.arraycopy(args, 0, all, 4, args.length);
        all[all.length - 1] = "Start";
        Headless.main(all);
        waitFor(() -> MainCanvas.instance != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        return MainCanvas.instance;
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
