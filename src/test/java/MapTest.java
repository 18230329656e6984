import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game loads map 0; the hero walks, is blocked, scrolls the view; exits; the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static GameHarness h;
    static GameCanvas c;

    @BeforeClass
    public static void boot() {
        h = GameHarness.start();
        c = h.canvas;
        h.toTitle(-7);
    }

    static int tx() { return c.hero.posX / 16; }
    static int ty() { return c.hero.posY / 16; }

    /** Waits until the hero stands still on a tile anchor of the map. */
    static void awaitStanding() {
        assertTrue(GameHarness.waitFor(() -> c.hero.posX % 16 == 8 && c.hero.posY % 16 == 12
                && c.hero.action < 4, 3000));
    }

    @Test
    public void a_startCellLoadsTheFirstMap() {
        c.selectedCell = 0;
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> c.screenState == 6, 3000));
        assertTrue(GameHarness.waitFor(() -> c.screenState == 7 && !c.inTransition, 10000));
        assertEquals(c.loadMax, c.loadProgress);
        // the new game opens on the intro text; fire shows it whole, then the map shows
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> !c.dialogActive && !c.inTransition, 5000));
        assertEquals(0, c.mapId);
        assertEquals("林间小道", c.mapNames[c.mapId]);
        assertEquals(22, tx());
        assertEquals(11, ty());
        assertEquals(3, c.hero.direction);
    }

    @Test
    public void b_heroWalksTileByTileIsBlockedAndScrolls() {
        h.await(7);
        // down: one tile at a time while held, then the wall at (22,14) stops him at 13
        assertTrue(h.holdUntil(-2, () -> ty() == 12, 3000));
        awaitStanding();
        assertEquals(12, ty());
        assertEquals(1, c.hero.direction);
        h.hold(56, 1500);
        awaitStanding();
        assertEquals(13, ty());
        // up: the NPC at (22,8) stops him at 9; actors are drawn from the top of the map down
        h.hold(-1, 2500);
        awaitStanding();
        assertEquals(9, ty());
        assertEquals(0, c.hero.direction);
        assertTrue(c.visibleCount > 1);
        for (int i = 1; i < c.visibleCount; i++) {
            assertTrue(c.actors[c.drawOrder[1][i - 1]].posY <= c.actors[c.drawOrder[1][i]].posY);
        }
        // left scrolls the view with him; right to the map's edge clamps it at 240 - 480
        int view = c.groundLayer.offsetX;
        assertTrue(h.holdUntil(52, () -> tx() == 18, 4000));
        awaitStanding();
        assertTrue(c.groundLayer.offsetX > view);
        assertTrue(h.holdUntil(-2, () -> ty() == 11, 3000));
        awaitStanding();
        assertTrue(h.holdUntil(54, () -> tx() == 28, 5000));
        awaitStanding();
        assertEquals(240 - 480, c.groundLayer.offsetX);
    }

    @Test
    public void c_exitLeadsToTheOtherMap() {
        assertTrue(h.holdUntil(-4, () -> c.mapId == 1, 5000));
        h.await(7);
        awaitStanding();
        assertEquals(1, tx());
        assertEquals(11, ty());
        assertEquals(3, c.hero.direction);
        assertEquals("清风镇", c.mapNames[c.mapId]);
    }

    @Test
    public void d_softKeyOpensTheGameMenuAndBack() {
        h.await(7);
        h.press(-6);
        assertTrue(GameHarness.waitFor(() -> c.screenState == 0 && !c.inTransition, 3000));
        assertFalse(c.atTitle);
        h.press(-7);
        assertTrue(GameHarness.waitFor(() -> c.screenState == 7 && !c.inTransition, 3000));
        assertEquals(1, c.mapId);
    }
}
