/*
 * Runs the game from the sound question until it quits, then restarts it with GameHarness.restart
 * in the same emulator and quits it a second way; each key waits for the fade to end and checks
 * the canvas fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The exit cell asks, -7 goes back, -6 shows the more-games page, where -7 quits;
 * started again, -6 there opens the portal link and quits.
 */
public class ExitTest {
    @Test
    public void exitCellConfirmsThenMoreGamesPageQuits() {
        GameHarness h = GameHarness.start();
        GameCanvas c = h.canvas;
        h.toTitle(-7);
        assertEquals("-7 at the sound question leaves sound off", 0, MainMIDlet.volume);
        assertEquals(-1, MainMIDlet.musicTrack);
        c.selectedCell = 6;
        h.press(-5);
        // Fire on cell 6 leads to screen state -4; inTransition must clear first or the next key
        // could be lost in the fade.
        assertTrue(GameHarness.waitFor(() -> c.screenState == -4 && !c.inTransition, 5000));
        h.press(-7);
        h.awaitTitle();
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> c.screenState == -4 && !c.inTransition, 5000));
        h.press(-6);
        // The more-games page keeps state -4, so only the running flag shows that -6 did not quit.
        assertEquals(-4, c.screenState);
        assertTrue(c.running);
        h.press(-7);
        assertTrue(GameHarness.waitFor(() -> !c.running && GameHarness.current() != c, 5000));

        GameHarness again = GameHarness.restart();
        GameCanvas c2 = again.canvas;
        again.toTitle(-7);
        c2.selectedCell = 6;
        again.press(-5);
        assertTrue(GameHarness.waitFor(() -> c2.screenState == -4 && !c2.inTransition, 5000));
        again.press(-6);
        // The second -6 acts on the more-games page, so only its output is captured and searched
        // for the link.
        String printed = GameHarness.printedDuring(() -> again.press(-6));
        assertTrue(printed, printed.contains("http://portal.example/go"));
        assertTrue(GameHarness.waitFor(() -> !c2.running && GameHarness.current() != c2, 5000));
    }
}
