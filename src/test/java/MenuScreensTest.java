import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu's screens on a new game: status and points (2, party pick 13), the
 * items submenu (14), equipment (15), medicine (10), and the shop (5) in front of the shopkeeper
 * on map 1. The companion's joining (formation 1, the end of the scene on map 0) is set on the
 * canvas; points to spend (from level-ups in fights) and lost hp/mp too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
    static GameHarness h;
    static GameCanvas c;

    @BeforeClass
    public static void boot() {
        h = GameHarness.start();
        c = h.canvas;
        h.toTitle(-7);
        h.newGame();
    }

    /** Presses key, then waits for state s. */
    static void to(int key, int s) {
        h.press(key);
        h.await(s);
    }

    /** Asserts the open message (pages joined by "/" per line), then closes it with fire. */
    static void closeMessage(String text) {
        assertTrue(GameHarness.waitFor(() -> c.messageLines != null && c.messageBoxWidth == c.messageBoxMaxWidth
                && !c.messageResizing && c.messageBoxHeight == c.messageBoxMaxHeight, 3000));
        assertEquals(text, String.join("/", c.messageLines[0]));
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> c.messageLines == null, 3000));
    }

    @Test
    public void a_statusMovesPointsAndMinus7RaisesTheStats() {
        Actor hero = c.hero;
        c.statPoints[0] = 3;
        int attack = hero.attack, defense = hero.defense;
        to(-6, 0);
        assertEquals(0, c.selectedCell);
        to(-5, 2);
        assertSame(hero, c.pageActor);
        assertEquals(3, c.statAllot[4]);
        h.press(54, 54, 56, 54, 54); // two on row 0, one on row 1, the pool is empty
        assertArrayEquals(new int[] {2, 1, 0, 0, 0}, c.statAllot);
        h.press(52); // one back from row 1
        assertArrayEquals(new int[] {2, 0, 0, 0, 1}, c.statAllot);
        to(-7, 0);
        assertEquals(attack + 2, hero.attack);
        assertEquals(defense, hero.defense);
        assertEquals(2, c.attackAllot[0]);
        assertEquals(1, c.statPoints[0]);
        // with the companion in the party the member is picked first
        c.formation = 1;
        to(-5, 13);
        h.press(54);
        to(-5, 2);
        assertSame(c.companion, c.pageActor);
        assertEquals(0, c.statAllot[4]);
        to(-7, 13);
        to(-7, 0);
        to(-7, 7);
        assertNull(GameHarness.uncaught);
    }

    @Test
    public void b_itemsSubmenuPicksEquipmentOrMedicine() {
        to(-6, 0);
        h.press(-4);
        assertEquals(1, c.selectedCell);
        to(-5, 14);
        assertEquals(0, c.equipOrItems);
        h.press(54);
        assertEquals(1, c.equipOrItems);
        to(-5, 10);
        to(-7, 14);
        h.press(52);
        assertEquals(0, c.equipOrItems);
        to(-5, 13); // the companion is in the party: whose equipment
        to(-5, 15);
        to(-7, 13);
        to(-7, 14);
        to(-7, 0);
        assertNull(GameHarness.uncaught);
    }

    @Test
    public void c_equipmentSwapsTheWeaponOrRefuses() {
        Actor hero = c.hero;
        to(-5, 14); // menu cell 1 still chosen
        to(-5, 13);
        to(-5, 15);
        assertSame(hero, c.pageActor);
        // worn: the five slots; spares: 青钢剑 (as worn), 精钢剑, 玄铁剑 (level 5)
        assertArrayEquals(new int[] {3, 5, 4, 7, 6}, new int[] {c.weaponIds[0], c.helmetIds[0], c.armorIds[0],
                c.amuletIds[0], c.bootIds[0]});
        assertEquals(3, c.equipCounts[0]);
        h.press(-5);
        closeMessage("与目前装备相同");
        int attack = hero.attack;
        h.press(54, -5);
        closeMessage("<精钢剑>装备成功");
        assertEquals(8, c.weaponIds[0]);
        assertEquals(attack + 12 - 5, hero.attack);
        assertEquals("the old sword is back in the bag", 2, h.count(3));
        assertEquals(0, h.count(8));
        assertEquals(2, c.equipCounts[0]);
        assertEquals(1, c.equipCursor);
        h.press(-5);
        closeMessage("升至5级才可装备");
        assertEquals(8, c.weaponIds[0]);
        to(-7, 13);
        to(-7, 14);
        assertNull(GameHarness.uncaught);
    }

    @Test
    public void d_medicineRestoresCappedAndPicksTheMember() {
        Actor hero = c.hero, partner = c.companion;
        h.press(54);
        to(-5, 10);
        // 金创药 x3, 回气丹 x2
        assertEquals(2, c.medicineCount);
        hero.hp = hero.maxHp - 20;
        hero.mp = 0;
        c.formation = 0;
        h.press(-5);
        assertEquals("capped", hero.maxHp, hero.hp);
        assertEquals(2, h.count(0));
        h.press(54, -5);
        assertEquals(30, hero.mp);
        h.press(-5);
        assertEquals(60, hero.mp);
        assertEquals(0, h.count(1));
        assertEquals("the empty stack left the grid", 1, c.medicineCount);
        // with the companion: the first fire opens the member pick, the second uses it on him
        c.formation = 1;
        partner.hp = 10;
        h.press(52, -5);
        assertTrue(c.useTargetOpen);
        assertEquals(2, h.count(0));
        h.press(54, -5);
        assertFalse(c.useTargetOpen);
        assertEquals(60, partner.hp);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(1, h.count(0));
        to(-7, 14);
        to(-7, 0);
        to(-7, 7);
        assertNull(GameHarness.uncaught);
    }

    /** Moves the shop cursor down by rows, then along the row, to cell target. */
    static void shopCursorTo(int target) {
        while (c.shopCursor / 7 < target / 7) {
            h.press(56);
        }
        while (c.shopCursor != target) {
            h.press(c.shopCursor < target ? 54 : 52);
        }
    }

    static int bagIndex(int id) {
        for (int i = 0; i < c.inventory[0].length; i++) {
            if (c.inventory[0][i] == id) {
                return i;
            }
        }
        throw new AssertionError("no item " + id);
    }

    @Test
    public void e_shopBuysAndSellsInFrontOfTheShopkeeper() {
        assertTrue(h.holdUntil(-4, () -> c.mapId == 1, 5000));
        h.await(7);
        assertTrue(h.holdUntil(-4, () -> c.hero.posX / 16 == 10, 5000));
        assertTrue(GameHarness.waitFor(() -> c.hero.posX % 16 == 8 && c.hero.action < 4, 3000));
        assertTrue(h.holdUntil(-1, () -> c.screenState == 5, 5000));
        h.await(5);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, c.shopItems);
        assertEquals("the shopkeeper's kind gives the portrait", 3, c.shopKeeper);
        assertEquals(100, c.gold);
        int drugs = h.count(0);
        h.press(-5);
        closeMessage("购得 <金创药>/花费银两20两");
        assertEquals(80, c.gold);
        assertEquals(drugs + 1, h.count(0));
        shopCursorTo(2);
        h.press(-5);
        closeMessage("银两不足");
        assertEquals(80, c.gold);
        shopCursorTo(21 + bagIndex(3));
        h.press(-5);
        closeMessage("售出 <青钢剑>/得到银两33两");
        assertEquals(113, c.gold);
        assertEquals(1, h.count(3));
        shopCursorTo(21 + bagIndex(10));
        h.press(-5);
        closeMessage("任务物品，/不可出售！");
        assertEquals(1, h.count(10));
        to(-7, 7);
        GameHarness.waitFrames(5);
        assertEquals("the shop opens once", 7, c.screenState);
        assertEquals(6, c.hero.posY / 16);
        assertNull(GameHarness.uncaught);
    }
}
