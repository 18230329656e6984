import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The three save slots; save, load from the game menu and the title, restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    static GameHarness h;
    static GameCanvas c;
    /** What the save in slot 2 holds, as {@link #state} wrote it. */
    static String saved;

    @BeforeClass
    public static void boot() {
        h = GameHarness.start();
        c = h.canvas;
        h.toTitle(-7);
    }

    /** Every saved value of the party, bag, quests, actions, map events and actors. */
    static String state() {
        StringBuilder b = new StringBuilder("map " + c.mapId + " silver " + c.gold + " step " + c.questStep
                + " party " + c.formation);
        for (int[] v : new int[][] { c.statPoints, c.attackAllot, c.defenseAllot, c.agilityAllot, c.magicAllot, c.helmetIds,
                c.amuletIds, c.weaponIds, c.armorIds, c.bootIds, c.skillCounts }) {
            b.append(Arrays.toString(v));
        }
        b.append(Arrays.deepToString(c.inventory)).append(Arrays.deepToString(c.questStates));
        for (short[] row : c.actionTable) {
            b.append(row[5]);
        }
        for (short[] row : c.mapEvents) {
            b.append(row[1]);
        }
        for (Actor a : c.actors) {
            b.append("\n" + a.posX / 16 + "," + a.posY / 16 + " facing " + a.direction + " action " + a.action
                    + " state " + a.state + "/" + a.progress + " removed " + a.removed + " hidden " + a.hidden
                    + " level " + a.level + " hp " + a.hp + "/" + a.maxHp + " mp " + a.mp + "/" + a.maxMp);
        }
        return b.toString();
    }

    /** Opens the game menu with -6 on the map and moves to a cell with the arrow keys. */
    static void menu(int... arrows) {
        h.press(-6);
        h.await(0);
        h.press(arrows);
    }

    /** Waits until the message box is fully open, checks its text and closes it with fire. */
    static void closeMessage(String text) {
        assertTrue(GameHarness.waitFor(() -> c.messageLines != null && c.messageBoxWidth == c.messageBoxMaxWidth
                && c.messageBoxHeight == c.messageBoxMaxHeight, 3000));
        assertEquals(text, c.messageLines[0][0]);
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> c.messageLines == null, 3000));
    }

    /** Fire on a saved slot: the loading bar fills, then the map shows. */
    static void loadSlot() {
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> c.screenState == 6, 3000));
        h.await(7);
        assertEquals(c.loadMax, c.loadProgress);
        assertFalse(c.dialogActive);
    }

    static String today() {
        Calendar now = Calendar.getInstance();
        return String.format("%02d/%02d/%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void a_menuCell3SavesInAChosenSlot() {
        c.selectedCell = 0;
        h.press(-5);
        h.await(7);
        h.press(-5); // the intro text
        assertTrue(GameHarness.waitFor(() -> !c.dialogActive, 5000));
        h.await(7);
        assertTrue(h.holdUntil(-2, () -> c.hero.posY == 12 * 16 + 12, 3000));
        assertTrue(GameHarness.waitFor(() -> c.hero.action < 4, 3000));
        // what a longer game would have changed: the companion in the party, levels, points,
        // equipment, bag, silver, quests, an action run, a map event and an NPC's state
        c.formation = 1;
        c.companion.hidden = false;
        c.companion.posX = 21 * 16 + 8;
        c.companion.posY = 12 * 16 + 12;
        c.companion.direction = 2;
        c.companion.setAction(2);
        c.gold = 777;
        c.questStep = 3;
        c.statPoints[0] = 4;
        c.attackAllot[1] = 2;
        c.helmetIds[1] = 2;
        c.skillCounts[0] = 2;
        c.hero.loadStats(3);
        c.hero.hp = 50;
        c.companion.loadStats(2);
        c.companion.mp = 8;
        c.inventory = new short[][] { { 1, 2 }, { 3, 1 } };
        c.questStates = new int[][] { { 1 }, { 0 } };
        c.actionTable[2][5] = 1;
        c.mapEvents[3][1] = 1;
        c.actors[0].state = 1;
        c.actors[0].progress = 2;
        c.actors[0].removed = true;
        saved = state();

        menu(-2);
        assertEquals(3, c.selectedCell);
        h.press(-5);
        h.await(1);
        // slots 1..3 only: 2 wraps from 1 to 3, 8 from 3 to 1 and on to 2
        assertEquals(1, c.saveSlotCursor);
        h.press(50);
        assertEquals(3, c.saveSlotCursor);
        h.press(56, -2);
        assertEquals(2, c.saveSlotCursor);
        h.press(-5);
        h.await(7);
        closeMessage("保存成功");
        assertEquals("<存档1>林间小道", c.saveSlots[4]);
        assertEquals(today(), c.saveSlots[5]);
        assertEquals("", c.saveSlots[2]);
        assertEquals("", c.saveSlots[6]);
    }

    @Test
    public void b_menuCell4LoadsASlotOrStartsANewGame() {
        // walk on to map 1, spend silver, then load the map 0 save
        assertTrue(h.holdUntil(-1, () -> c.hero.posY == 11 * 16 + 12, 3000));
        assertTrue(h.holdUntil(-4, () -> c.mapId == 1, 6000));
        h.await(7);
        c.gold = 1;
        menu(-2, -4);
        h.press(-5);
        h.await(1);
        // slot 0 "<新游戏>" is listed first; 2 wraps to 3, which is empty: fire does nothing
        assertEquals(4, c.selectedCell);
        assertEquals(0, c.saveSlotCursor);
        h.press(-1);
        assertEquals(3, c.saveSlotCursor);
        h.press(-5);
        GameHarness.waitFrames(5);
        assertEquals(1, c.screenState);
        h.press(-1);
        loadSlot();
        assertEquals(saved, state());

        menu(-2, -4);
        h.press(-5);
        h.await(1);
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> c.screenState == 6, 3000));
        h.await(7);
        assertTrue("the intro text types", c.dialogActive);
        assertEquals(0, c.mapId);
        assertEquals(100, c.gold);
        assertEquals(22 * 16 + 8, c.hero.posX);
        assertEquals(11 * 16 + 12, c.hero.posY);
        assertEquals(1, c.hero.level);
        assertEquals(0, c.actionTable[2][5]);
        assertNull(c.questStates);
        // a new game: the starting bag and a party of one, whatever the loaded game had
        assertArrayEquals(new short[][] { { 0, 1, 3, 8, 9, 10 }, { 3, 2, 1, 1, 1, 1 } }, c.inventory);
        assertEquals(0, c.formation);
    }

    @Test
    public void c_titleLoadsASavedSlot() {
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> !c.dialogActive, 5000));
        h.await(7);
        menu(-1, -3); // cell 8: exit to the title
        h.press(-5);
        h.await(-5);
        h.press(-6);
        h.awaitTitle();
        h.press(-4);
        h.press(-5);
        h.await(1);
        assertEquals(1, c.saveSlotCursor);
        h.press(-5); // slot 1 is empty
        GameHarness.waitFrames(5);
        assertEquals(1, c.screenState);
        h.press(56);
        loadSlot();
        assertEquals(saved, state());
    }

    @Test
    public void e_labelsAndCounterSurviveARestart() {
        menu(-1, -3, -5); // cell 8: exit to the title
        h.await(-5);
        h.press(-6);
        h.awaitTitle();
        h.press(-1, -5); // title cell 6: quit through the more-games page
        h.await(-4);
        h.press(-6, -7);
        assertTrue(GameHarness.waitFor(() -> !c.running && GameHarness.current() != c, 5000));

        h = GameHarness.restart();
        c = h.canvas;
        h.toTitle(-7);
        assertEquals(Arrays.asList("", "", "<存档1>林间小道", today(), "", ""),
                Arrays.asList(c.saveSlots).subList(2, 8));
        assertEquals(1, c.saveCount);
        // the next save is number 2
        h.press(-4, -5);
        h.await(1);
        h.press(56);
        loadSlot();
        menu(-2);
        h.press(-5);
        h.await(1);
        h.press(50, -5);
        h.await(7);
        closeMessage("保存成功");
        assertEquals("<存档2>林间小道", c.saveSlots[6]);
        assertEquals(2, c.saveCount);
    }
}
