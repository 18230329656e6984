import static org.junit.Assert.*;

import org.junit.Test;

/** On 360x640 the 240x320 picture is scaled above the key strip, whose row of buttons are the keys. */
public class LargeScreenTest {
    @Test
    public void pictureScaledAboveTheKeyStripAndItsButtonsAreKeys() {
        GameHarness h = GameHarness.start(360, 640);
        GameCanvas c = h.canvas;
        assertTrue(c.isLargeScreen);
        h.press(-7);
        assertTrue(GameHarness.waitFor(() -> c.screenState == 0 && c.menuLoaded, 15000));
        h.tap(315, 610); // any key leaves the cover: -7 is ignored there, -5 is not
        assertFalse(c.menuGridShown);
        h.tap(252, 610);
        h.awaitTitle();
        GameHarness.waitFrames(3);
        // the 240x320 picture fills 360x580, nearest neighbour; the strip's colour below
        int[][] points = { { 0, 0 }, { 70, 115 }, { 5, 45 }, { 239, 319 } };
        for (int[] p : points) {
            int x = (p[0] * 360 + 239) / 240, y = (p[1] * 580 + 319) / 320;
            int[] src = new int[1];
            c.paintBuffer.getRGB(src, 0, 1, p[0], p[1], 1, 1);
            assertEquals("at " + p[0] + "," + p[1], src[0] & 0xffffff, GameHarness.pixel(x, y));
        }
        assertEquals(0x303030, GameHarness.pixel(180, 610));
        // -6, -1..-5, -7 from left to right; a tap on the picture is no key
        c.selectedCell = 0;
        int[][] taps = { { 216, 1 }, { 144, 4 }, { 180, 3 }, { 108, 0 } };
        for (int[] t : taps) {
            h.tap(t[0], 610);
            assertEquals("tap at x " + t[0], t[1], c.selectedCell);
        }
        h.tap(100, 100);
        assertEquals(0, c.selectedCell);
        assertEquals(0, c.screenState);
        c.selectedCell = 4;
        h.tap(45, 610); // -6 selects like -5: help
        assertTrue(GameHarness.waitFor(() -> c.screenState == 4 && !c.inTransition, 5000));
        h.tap(315, 610);
        h.awaitTitle();
    }
}
