/*
 * Boots the game to the title, fires on grid cell 2, and checks that the press prints the portal
 * link and that the canvas stops running and is no longer the current one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The more-games cell opens the portal link and quits. */
public class MoreGamesTest {
    @Test
    public void moreGamesCellOpensLinkAndQuits() {
        GameHarness h = GameHarness.start();
        GameCanvas c = h.canvas;
        h.toTitle(-7);
        c.selectedCell = 2;
        String printed = GameHarness.printedDuring(() -> h.press(-5));
        assertTrue(printed, printed.contains("http://portal.example/go"));
        assertTrue(GameHarness.waitFor(() -> !c.running && GameHarness.current() != c, 8000));
    }
}
