/*
 * Drives one shared canvas through the opening screens, with the tests run in name order so each
 * starts where the previous one left off. The first test answers the sound question with -6, waits
 * through the logo until the title grid has loaded, and leaves the cover with fire. The later
 * tests assume the grid is showing and check cursor moves, the help and about screens, and the
 * sound toggle through canvas fields and the MainMIDlet volume and music track.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sound question, the logo, the title grid, help/about and the sound cell. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    static GameHarness h;
    static GameCanvas c;

    @BeforeClass
    public static void boot() {
        h = GameHarness.start();
        c = h.canvas;
    }

    @Test
    public void a_soundQuestionThenLogoThenTitle() {
        assertEquals(-2, c.screenState);
        h.press(-6);
        assertEquals(-3, c.screenState);
        assertTrue(GameHarness.waitFor(() -> c.screenState == 0 && c.menuLoaded, 15000));
        assertEquals(80, MainMIDlet.volume);
        // the first fire leaves the "press a key" cover for the grid
        h.press(-5);
        h.awaitTitle();
        assertTrue(GameHarness.waitFor(() -> MainMIDlet.musicTrack == 0, 3000));
    }

    @Test
    public void b_cursorMovesOverTheGrid() {
        h.awaitTitle();
        c.selectedCell = 0;
        // Each pair is a key and the cell expected after it: from 0, -4 gives 1, 54 gives 2, and
        // 54 again wraps to 0.
        int[][] moves = { { -4, 1 }, { 54, 2 }, { 54, 0 }, { -3, 2 }, { -2, 5 }, { 56, 2 }, { 52, 1 },
                { -1, 4 }, { 50, 1 }, { -2, 4 }, { -2, 1 }, { -1, 4 }, { -1, 1 }, { -3, 0 }, { -1, 6 }, { -4, 6 } };
        for (int[] m : moves) {
            h.press(m[0]);
            assertEquals("after key " + m[0], m[1], c.selectedCell);
        }
    }

    @Test
    public void c_helpAndAboutScrollAndReturn() {
        for (int[] cell : new int[][] { { 4, 4 }, { 5, 3 } }) {
            h.awaitTitle();
            c.selectedCell = cell[0];
            h.press(-5);
            assertTrue(GameHarness.waitFor(() -> c.screenState == cell[1] && !c.inTransition, 5000));
            // Cell 4 shows text 1 and cell 5 shows text 0.
            assertSame(c.helpAboutTexts[cell[0] == 4 ? 1 : 0], c.helpLines);
            int top = c.textScrollY;
            h.hold(56, 400);
            assertTrue("8 scrolls up", c.textScrollY < top);
            int low = c.textScrollY;
            h.hold(50, 400);
            assertTrue("2 scrolls back", c.textScrollY > low);
            h.press(-7);
            h.awaitTitle();
        }
    }

    @Test
    public void d_soundCellTogglesSettingAndMusic() {
        h.awaitTitle();
        // The first fire on cell 3 sets volume 0 and stops the music (track -1); the second fire
        // restores 80 and track 0.
        c.selectedCell = 3;
        h.press(-5);
        assertEquals(0, MainMIDlet.volume);
        assertTrue(GameHarness.waitFor(() -> MainMIDlet.musicTrack == -1, 3000));
        h.press(-5);
        assertEquals(80, MainMIDlet.volume);
        assertTrue(GameHarness.waitFor(() -> MainMIDlet.musicTrack == 0, 3000));
    }
}
