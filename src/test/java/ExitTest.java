import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 2, job 5: the exit cell asks, -7 goes back, -6 shows the more-games page, -7 there quits. */
public class ExitTest {
    @Test
    public void exitCellConfirmsThenMoreGamesPageQuits() {
        GameHarness h = GameHarness.start();
        GameCanvas c = h.canvas;
        h.toTitle(-7);
        assertEquals("-7 at the sound question leaves sound off", 0, MainMIDlet.volume);
        assertEquals(-1, MainMIDlet.activeIndex);
        c.selectedCell = 6;
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> c.screenState == -4 && !c.inTransition, 5000));
        h.press(-7);
        h.awaitTitle();
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> c.screenState == -4 && !c.inTransition, 5000));
        h.press(-6);
        assertEquals(-4, c.screenState);
        assertTrue(c.autoRepeat);
        h.press(-7);
        assertTrue(GameHarness.waitFor(() -> !c.autoRepeat && GameHarness.current() != c, 5000));
    }
}
