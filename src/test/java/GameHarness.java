import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.impl.DeviceImpl;

/**
 * Runs the real MainMIDlet on MicroEmulator's headless device (no window, record store in memory),
 * once per JVM, and drives it with key codes the way the emulator's keypad does: each key goes
 * through the Display's event queue to the current Displayable's keyPressed/keyReleased on
 * MicroEmulator's "event-thread", and the game acts on it in its own thread.
 *
 * A frame is one paint of the current Canvas. The game loop ends each pass with repaint() and
 * serviceRepaints(), so counting paints counts passes of the loop.
 */
final class GameHarness {
    /** Longest wait for start-up or for one step of a key press. */
    static final long STEP_TIMEOUT_MS = 5000;
    /** First exception that escaped any thread (event-thread, game loop...). */
    static volatile Throwable uncaught;

    private static final AtomicLong FRAMES = new AtomicLong();
    private static GameHarness started;

    final MainMIDlet midlet;
    final GameCanvas canvas;
    private final DisplayAccess input;

    /** Starts the game the first time; later calls return the same running game. */
    static synchronized GameHarness start() {
        return start(240, 320);
    }

    /** As start(), on a screen of w x h (only the first call of the JVM chooses it). */
    static synchronized GameHarness start(int w, int h) {
        if (started == null) {
            boot(w, h);
            started = new GameHarness();
        }
        return started;
    }

    /**
     * Starts the game again in the same emulator once it has quit, as a phone does: the record
     * store is kept. Returns the new game (the old harness is spent).
     */
    static synchronized GameHarness restart() {
        MainMIDlet.instance = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        started = new GameHarness();
        return started;
    }

    private GameHarness() {
        if (!waitFor(() -> MainMIDlet.instance != null && MainMIDlet.instance.canvas != null
                && current() == MainMIDlet.instance.canvas, STEP_TIMEOUT_MS)) {
            throw new IllegalStateException("MainMIDlet did not show its canvas; current: " + current(), uncaught);
        }
        midlet = MainMIDlet.instance;
        canvas = midlet.canvas;
        input = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private static void boot(int w, int h) {
        System.setProperty("java.awt.headless", "true");
        // An exception escaping keyPressed/keyReleased kills the event-thread for good: no more
        // keys or paints, and the game loop then blocks forever in serviceRepaints().
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (uncaught == null) {
                uncaught = e;
            }
            System.err.println("Uncaught in thread " + t.getName() + ":");
            e.printStackTrace();
        });
        // "system": MainMIDlet comes from the test's class loader, so MainMIDlet.instance here is
        // the running game's (otherwise MicroEmulator loads its own instrumented copy).
        // 240x320 as in the README's run command (the default device would be 176x220), or w x h.
        // Headless.main returns on this thread as soon as startApp() has returned.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "" + w, "" + h, "MainMIDlet"});
        ((NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent())
                .addDisplayRepaintListener(image -> FRAMES.incrementAndGet());
    }

    /** The Displayable on the emulated screen (null until the first setCurrent is done). */
    static Displayable current() {
        DisplayAccess da = MainMIDlet.instance == null || MIDletBridge.getMIDletContext(MainMIDlet.instance) == null
                ? null : MIDletBridge.getMIDletAccess(MainMIDlet.instance).getDisplayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** Presses and releases each key in turn, each time until the game loop has seen both. */
    void press(int... keys) {
        for (int key : keys) {
            hold(key, 0);
        }
    }

    /** Keeps a key down until cond holds (or timeoutMs passes), then releases it; returns cond. */
    boolean holdUntil(int key, BooleanSupplier cond, long timeoutMs) {
        input.keyPressed(key);
        settle();
        boolean met = waitFor(cond, timeoutMs);
        input.keyReleased(key);
        settle();
        return met;
    }

    /** Presses a key, keeps it down for ms more after the game has seen it, then releases it. */
    void hold(int key, long ms) {
        input.keyPressed(key);
        settle();
        sleep(ms);
        input.keyReleased(key);
        settle();
    }

    /** Answers the sound question with soundKey (-6 on, -7 off) and waits for the title grid. */
    void toTitle(int soundKey) {
        press(soundKey);
        if (!waitFor(() -> canvas.screenState == 0 && canvas.menuLoaded, 15000)) {
            throw new IllegalStateException("no title menu", uncaught);
        }
        press(-5);
        awaitTitle();
    }

    /** Waits for the title grid: state 0, fade over, menu data loaded, grid shown. */
    void awaitTitle() {
        if (!waitFor(() -> canvas.screenState == 0 && !canvas.inTransition && canvas.menuLoaded
                && canvas.menuGridShown, 5000)) {
            throw new IllegalStateException("not on the title grid", uncaught);
        }
    }

    /** Waits for screen state s with the fade over and the two-frame input guard past. */
    void await(int s) {
        if (!waitFor(() -> canvas.screenState == s && !canvas.inTransition, 10000)) {
            throw new AssertionError("state " + s + ", not " + canvas.screenState);
        }
        waitFrames(3);
    }

    /** From the title grid: the start cell, then fire through the intro text to the first map. */
    void newGame() {
        canvas.selectedCell = 0;
        press(-5);
        await(7);
        press(-5);
        if (!waitFor(() -> !canvas.dialogActive && !canvas.inTransition && canvas.mapShown, 5000)) {
            throw new AssertionError("no map after the intro text");
        }
        waitFrames(3);
    }

    /** In a fight, waits for the hero's turn: his gauge full and the command ring on attack (sequence 3). */
    void heroTurn() {
        if (!waitFor(() -> canvas.messageLines == null && canvas.actingMember == 0
                && canvas.heroFighter.actionGauge == canvas.maxTime && canvas.buttonSprite.sequenceIndex == 3, 20000)) {
            throw new AssertionError("not the hero's turn, hero hp " + canvas.heroFighter.hp);
        }
    }

    /** Waits until the fight's action has run out: gauges fill again. */
    void turnOver() {
        if (!waitFor(() -> !canvas.actionRunning && canvas.messageLines == null, 10000)) {
            throw new AssertionError("the action does not end");
        }
    }

    /** A message that closes by itself (messageAutoClose). */
    void shortMessage(String text) {
        if (!waitFor(() -> canvas.messageLines != null, 3000) || !text.equals(canvas.messageLines[0][0])
                || !waitFor(() -> canvas.messageLines == null, 3000)) {
            throw new AssertionError("no short message " + text);
        }
    }

    /** How many of item id the bag holds. */
    int count(int id) {
        for (int i = 0; canvas.inventory != null && i < canvas.inventory[0].length; i++) {
            if (canvas.inventory[0][i] == id) {
                return canvas.inventory[1][i];
            }
        }
        return 0;
    }

    /** What the emulator and the game print to System.out while r runs (and shortly after). */
    static String printedDuring(Runnable r) {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(seen, true));
        try {
            r.run();
            sleep(300);
        } finally {
            System.setOut(out);
        }
        return seen.toString();
    }

    /** Polls cond every 10 ms: true as soon as it holds, false after timeoutMs. */
    static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    /** Waits for n more frames; false if they did not come within STEP_TIMEOUT_MS. */
    static boolean waitFrames(int n) {
        long target = FRAMES.get() + n;
        return waitFor(() -> FRAMES.get() >= target, STEP_TIMEOUT_MS);
    }

    /** Empties the in-memory record store (saves, settings); the running game is not reset. */
    static void clearRecordStores() {
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits until the event queue has delivered all it holds, then for two frames: the first may
     * come from a loop pass begun before the delivery, the second cannot.
     */
    private void settle() {
        CountDownLatch delivered = new CountDownLatch(1);
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            return; // the game has quit (notifyDestroyed)
        }
        Display.getDisplay(midlet).callSerially(delivered::countDown);
        if (!waitFor(() -> delivered.getCount() == 0, STEP_TIMEOUT_MS)) {
            throw new IllegalStateException("MicroEmulator's event queue is stuck", uncaught);
        }
        if (!waitFrames(2) && uncaught != null) {
            throw new IllegalStateException("the game stopped painting", uncaught);
        }
    }

    /** Touches (x,y) until cond holds (or timeoutMs passes), then lifts, as holdUntil does a key. */
    boolean touchUntil(int x, int y, BooleanSupplier cond, long timeoutMs) {
        input.pointerPressed(x, y);
        settle();
        boolean met = waitFor(cond, timeoutMs);
        input.pointerReleased(x, y);
        settle();
        return met;
    }

    /** Taps (x,y): a touch the game loop has seen, then its release. */
    void tap(int x, int y) {
        touchUntil(x, y, () -> true, 0);
    }

    /** The RGB (0xRRGGBB) of the emulated screen's pixel (x,y) as last shown. */
    static int pixel(int x, int y) {
        return ((java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) ((NoUiDisplayComponent)
                DeviceImpl.getEmulatorContext().getDisplayComponent()).getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff;
    }
}
