import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Pause, touch, music by screen, leaving a game (240x320, sound on). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControlsTest {
    static GameHarness h;
    static GameCanvas c;

    @BeforeClass
    public static void boot() {
        h = GameHarness.start();
        c = h.canvas;
        h.toTitle(-6);
    }

    /** From loading a new game through the intro text (ended by fire) to the map. */
    static void newGameToMap(Runnable fire) {
        h.await(7);
        fire.run();
        assertTrue(GameHarness.waitFor(() -> !c.dialogActive && !c.inTransition, 5000));
        GameHarness.waitFrames(3);
    }

    /** The strings a paint call draws. */
    static List<String> texts(Consumer<Graphics> paint) {
        List<String> out = new ArrayList<>();
        paint.accept(new Graphics() {
            public void setClip(int x, int y, int w, int h) {}
            public void setColor(int rgb) {}
            public void setFont(Font f) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawString(String s, int x, int y, int a) { out.add(s); }
        });
        return out;
    }

    @Test
    public void a_hiddenOrPausedTheGameWaitsForTheRightSoftKeyOrATap() {
        h.awaitTitle();
        int cell = c.selectedCell;
        // another screen shown over the game: MicroEmulator sends the canvas hideNotify
        Display d = Display.getDisplay(h.midlet);
        d.setCurrent(new Form("x"));
        assertTrue(GameHarness.waitFor(() -> c.paused, 3000));
        d.setCurrent(c);
        assertTrue(GameHarness.waitFor(() -> GameHarness.current() == c, 3000));
        assertEquals(-1, MainMIDlet.musicTrack);
        assertEquals(Arrays.asList("游戏暂停中", "按右软键继续"), texts(c::paint));
        h.press(-4, -5); // only -7 resumes; nothing else acts meanwhile
        assertTrue(c.paused);
        h.press(-7);
        assertFalse(c.paused);
        assertEquals(0, c.screenState);
        assertEquals(cell, c.selectedCell);
        assertTrue(GameHarness.waitFor(() -> MainMIDlet.musicTrack == 0, 3000));
        // MicroEmulator pausing the MIDlet (its window iconified), then starting it again
        MIDletBridge.getMIDletAccess(h.midlet).pauseApp();
        assertTrue(c.paused);
        assertEquals(-1, MainMIDlet.musicTrack);
        try {
            MIDletBridge.getMIDletAccess(h.midlet).startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        GameHarness.waitFrames(3);
        assertTrue(c.paused);
        h.tap(120, 300);
        assertFalse(c.paused);
        assertEquals(cell, c.selectedCell);
        // after a touch the pause screen asks for a tap
        d.setCurrent(new Form("y"));
        assertTrue(GameHarness.waitFor(() -> c.paused, 3000));
        assertEquals(Arrays.asList("游戏暂停中", "点屏幕继续"), texts(c::paint));
        d.setCurrent(c);
        h.tap(10, 10);
        assertFalse(c.paused);
        h.awaitTitle();
    }

    @Test
    public void b_tapsBecomeTheKeysOfEachScreen() {
        h.awaitTitle();
        h.tap(120, 80); // cell 1: load
        assertEquals(1, c.selectedCell);
        h.await(1);
        h.tap(120, 173); // slot row 2 of 3
        assertEquals(2, c.saveSlotCursor);
        h.tap(220, 300); // bottom-right corner: -7
        h.awaitTitle();
        h.tap(40, 80); // cell 0: new game
        newGameToMap(() -> h.tap(120, 100)); // a tap ends the intro text
        h.tap(20, 300); // bottom-left corner: -6, the game menu
        h.await(0);
        assertFalse(c.atTitle);
        h.tap(40, 80); // cell 0: stats, with the key map strip at y 280
        h.await(2);
        int row = c.statRow;
        // the key is lit while the finger is down, on the slot touched (-2: x 84..108)
        assertTrue(h.touchUntil(96, 300, () -> GameHarness.pixel(96, 300) == 0x707070, 2000));
        assertEquals(0x303030, GameHarness.pixel(72, 300));
        assertEquals((row + 1) % 4, c.statRow);
        GameHarness.waitFrames(2);
        assertEquals(0x303030, GameHarness.pixel(96, 300));
        h.tap(72, 300); // -1
        assertEquals(row, c.statRow);
        h.tap(200, 300); // -7: back to the menu
        h.await(0);
        h.tap(220, 300);
        h.await(7);
    }

    @Test
    public void c_menuCell8LeavesTheGameForTheTitle() {
        h.await(7);
        assertTrue(h.holdUntil(-2, () -> c.hero.posY / 16 == 12, 3000));
        h.press(-6);
        h.await(0);
        h.press(-1, -3);
        assertEquals(8, c.selectedCell);
        h.press(-5);
        h.await(-5);
        assertEquals(Arrays.asList("退出游戏", "并返回主菜单?", "是", "否"), texts(g -> c.paintScreen(g, -5)));
        h.press(-7); // no: back to the game menu
        h.await(0);
        assertFalse(c.atTitle);
        assertNotNull(c.hero);
        h.press(-5);
        h.await(-5);
        c.inventory = new short[][] { { 1 }, { 1 } }; // something to drop
        h.press(-6); // yes: the game is dropped, the title menu shows
        h.awaitTitle();
        assertTrue(c.atTitle);
        assertNull(c.hero);
        assertEquals(0, c.selectedCell);
        h.press(-5); // a new game starts afresh
        newGameToMap(() -> h.press(-5));
        assertEquals(0, c.mapId);
        assertEquals(22, c.hero.posX / 16);
        assertEquals(11, c.hero.posY / 16);
        assertEquals(3, c.hero.direction);
        short[][] bag = MainMIDlet.loadShortTable("/game_data", 110); // the starting bag
        assertArrayEquals(bag[0], c.inventory[0]);
        assertArrayEquals(bag[1], c.inventory[1]);
    }

    @Test
    public void d_eachScreenPlaysItsTrackAndSoundOffStopsIt() {
        h.await(7);
        assertTrue(GameHarness.waitFor(() -> MainMIDlet.musicTrack == 2, 3000));
        h.press(-6);
        h.await(0);
        assertEquals(2, MainMIDlet.musicTrack); // the game menu keeps the map's track
        c.selectedCell = 5;
        h.press(-5);
        assertEquals(0, MainMIDlet.volume);
        assertTrue(GameHarness.waitFor(() -> MainMIDlet.musicTrack == -1, 3000));
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> MainMIDlet.musicTrack == 2, 3000));
        c.selectedCell = 8;
        h.press(-5);
        h.await(-5);
        h.press(-6);
        h.awaitTitle();
        assertTrue(GameHarness.waitFor(() -> MainMIDlet.musicTrack == 0, 3000));
    }
}
