import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Fights from a new game (sound on). Walking down to the bandit of map 0 (id 10) gives a
 * word, then a boss fight with him and his two men; the bandit of map 1 (id 12) fights when the
 * hero faces him and fires. Rolls are seeded through GameCanvas.random.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    static GameHarness h;
    static GameCanvas c;

    @BeforeClass
    public static void boot() {
        h = GameHarness.start();
        c = h.canvas;
        h.toTitle(-6);
        h.newGame();
    }

    static int tx() { return c.hero.posX / 16; }
    static int ty() { return c.hero.posY / 16; }

    /** From the start (22,11): right to column 26, down to the bandit's word, through it. */
    static void toBossFight() {
        assertTrue(h.holdUntil(-4, () -> tx() == 26, 4000));
        assertTrue(h.holdUntil(-2, () -> c.screenState == 9, 4000));
        for (int i = 0; i < 20 && c.screenState == 9; i++) {
            h.press(-5);
        }
        h.await(8);
    }

    /**
     * Waits for an enemy's turn, the hero passing his own (no one escapes a boss); returns the
     * enemy, who has just chosen whom to strike and how hard (hitDamage).
     */
    static FightCharacter enemyTurn() {
        for (int i = 0; i < 6; i++) {
            assertTrue(GameHarness.waitFor(() -> c.actionRunning && c.messageLines == null, 10000));
            if (c.heroFighter.actionGauge < c.maxTime) {
                FightCharacter e = null;
                for (FightCharacter f : c.enemyFighters) {
                    e = f.actionGauge == c.maxTime ? f : e; // the last full gauge acts
                }
                return e;
            }
            h.heroTurn();
            h.press(52, -5);
            h.shortMessage("逃跑失败");
            h.turnOver();
        }
        throw new AssertionError("no enemy acts");
    }

    static void closeMessage(String first) {
        assertTrue(GameHarness.waitFor(() -> c.messageLines != null && c.messageBoxWidth == c.messageBoxMaxWidth
                && !c.messageResizing, 5000));
        assertEquals(first, String.join("", c.messageLines[c.messagePage]));
        h.press(-5);
    }

    @Test
    public void a_fightStartsFromTheMapAndTheFastestGaugeActsFirst() {
        toBossFight();
        Actor bandit = c.hero.opponent;
        assertEquals(10, bandit.id);
        assertEquals(2, bandit.fightMode);
        FightCharacter hero = c.heroFighter;
        assertEquals(0, hero.kind);
        assertEquals(c.hero.level, hero.level);
        assertEquals(Math.min(c.hero.hp, hero.maxHp), hero.hp);
        assertEquals(Math.min(c.hero.mp, hero.maxMp), hero.mp);
        // all five pieces of gear count in the fight as on the map, so a full hero stays full
        assertEquals(c.hero.maxHp * 1000 + c.hero.maxMp, hero.maxHp * 1000 + hero.maxMp);
        assertEquals(c.mainPosX * 1000 + c.mainPosY, hero.curX * 1000 + hero.curY);
        assertNull(c.partnerFighter);
        // the bandit stands first, his two men behind; all are drawn
        FightCharacter[] e = c.enemyFighters;
        assertArrayEquals(new int[] {4, 3, 5, 5}, new int[] {e[0].kind, e[0].level, e[1].kind, e[2].kind});
        assertEquals(4, c.fighterDrawOrder.length);
        assertEquals(-1, c.battleItem);
        assertTrue(GameHarness.waitFor(() -> MainMIDlet.musicTrack == 3, 3000));
        // the gauges fill by the speed stat; the hero's is the fastest and acts first
        assertTrue(hero.gaugeRate > c.enemyFighters[0].gaugeRate);
        h.heroTurn();
        for (FightCharacter f : e) {
            assertTrue(f.actionGauge > 0 && f.actionGauge < c.maxTime);
        }
    }

    @Test
    public void b_noEscapeFromABoss() {
        h.press(52); // attack -> escape
        assertEquals(6, c.buttonSprite.sequenceIndex);
        c.random = new Random(1); // a roll that would get away
        h.press(-5);
        h.shortMessage("逃跑失败");
        h.turnOver();
        assertEquals(8, c.screenState);
        assertEquals(0, c.heroFighter.actionGauge);
    }

    @Test
    public void c_anEnemyWalksUpStrikesAndTheHeroLosesHp() {
        FightCharacter foe = enemyTurn();
        int hp = c.heroFighter.hp, damage = c.hitDamage;
        assertTrue(GameHarness.waitFor(() -> foe.curX > foe.posX + 50, 3000)); // walked up to him
        assertTrue(GameHarness.waitFor(() -> c.heroFighter.actionIndex == 1, 3000)); // hit
        assertEquals(hp, c.heroFighter.hp);
        assertEquals(foe.posX, foe.curX);
        assertTrue(GameHarness.waitFor(() -> c.heroFighter.hp == hp - damage, 3000));
    }

    @Test
    public void d_attackPicksATargetTheHeroStrikesAndWalksBack() {
        h.heroTurn();
        h.press(-5);
        assertEquals(3, c.battleState);
        assertEquals(0, c.enemyCursor);
        h.press(54);
        assertEquals(1, c.enemyCursor);
        FightCharacter target = c.enemyFighters[1];
        int hp = target.hp;
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> c.heroFighter.curX < 100, 3000)); // walked up
        assertTrue(GameHarness.waitFor(() -> target.popupValue == -c.heroFighter.attackDamage, 3000));
        assertEquals(170, c.heroFighter.curX); // back in his place
        assertTrue(GameHarness.waitFor(() -> target.hp == hp - c.heroFighter.attackDamage, 3000));
        h.turnOver();
    }

    @Test
    public void f_victoryGivesExpLevelPointsDropAndTheMap() {
        Actor bandit = c.hero.opponent;
        while (c.screenState == 8) {
            int alive = 0;
            for (FightCharacter e : c.enemyFighters) {
                alive += e.hp > 0 ? 1 : 0;
            }
            if (alive == 0) {
                break;
            }
            h.heroTurn();
            c.random = new Random(1); // the last blow: a drop roll of 5, then 回气丹
            h.press(-5);
            if (c.battleState == 3) {
                h.press(54); // the next target: a fallen man is passed over
                assertTrue(c.enemyFighters[c.enemyCursor].hp > 0);
                h.press(-5);
            }
            assertTrue(GameHarness.waitFor(() -> !c.actionRunning || c.messageLines != null, 10000));
        }
        closeMessage("获得 <回气丹>");
        closeMessage("<杨文谦>升至2级");
        h.await(2);
        assertEquals(2, c.hero.level);
        assertEquals(3, c.statAllot[4]);
        h.press(54, -7); // one point to the first row, then done
        h.await(7);
        assertEquals(1, c.attackAllot[0]);
        assertEquals(2, c.statPoints[0]);
        assertTrue(bandit.removed);
        assertNull(c.hero.opponent);
        assertEquals(3, h.count(1));
    }

    @Test
    public void g_itemThenEscapeFromABanditMetOnMap1() {
        int exp = c.hero.exp;
        assertTrue(h.holdUntil(-1, () -> ty() == 11, 4000));
        assertTrue(h.holdUntil(-4, () -> c.mapId == 1, 6000));
        h.await(7);
        assertEquals("the exp won carries over to the next map", exp, c.hero.exp);
        assertTrue(h.holdUntil(-4, () -> tx() == 15, 6000));
        h.hold(-1, 600); // up to the bandit at (15,9)
        assertEquals(10, ty());
        h.press(-5);
        h.await(8);
        assertEquals(12, c.hero.opponent.id);
        assertEquals(1, c.enemyFighters.length);
        // the item grid: the medicines in bag order (sortItems ran at the drop), 金创药 first
        h.heroTurn();
        int hp0 = c.heroFighter.hp = c.heroFighter.maxHp - 60; // hurt, so the balm shows
        int balms = h.count(0);
        h.press(54, 54, -5);
        h.await(10);
        h.press(-5); // the first medicine: 金创药
        h.await(8);
        assertEquals(0, c.battleItem);
        h.press(-5);
        assertEquals(-1, c.battleItem);
        assertEquals(hp0 + 50, c.heroFighter.hp);
        assertEquals(balms - 1, h.count(0));
        h.turnOver();
        h.heroTurn();
        h.press(52);
        c.random = new Random(1); // a roll that gets away
        Actor bandit = c.hero.opponent;
        int hp = c.heroFighter.hp;
        h.press(-5);
        h.await(7);
        assertTrue(bandit.removed);
        assertEquals(hp, c.hero.hp);
        assertEquals(1, c.mapId);
    }

    @Test
    public void h_defeatEndsInTheLoadListAndLocksTheMenu() {
        h.press(-6);
        h.await(0);
        h.press(-1, -3, -5); // cell 8: exit to the title
        h.await(-5);
        h.press(-6);
        h.awaitTitle();
        h.newGame();
        toBossFight();
        c.heroFighter.hp = 1; // losing by turns would take long
        enemyTurn();
        closeMessage("游戏失败");
        h.await(1);
        assertEquals(4, c.selectedCell);
        assertEquals(0, c.saveSlotCursor);
        h.press(-7);
        h.await(0);
        h.press(-1, -3, -5); // cell 4 -> 0: the party's status
        assertEquals(0, c.selectedCell);
        closeMessage("游戏失败，请选择读档重新开始游戏。");
        assertTrue(GameHarness.waitFor(() -> c.messageLines == null, 3000));
        h.press(-2, -4, -5); // cell 4: slot 0 of the load list plays again
        h.await(1);
        h.press(-5);
        h.await(7);
        assertFalse(c.gameFailed);
        h.press(-5); // the intro text
        assertTrue(GameHarness.waitFor(() -> !c.dialogActive, 5000));
        h.await(7);
        assertTrue(h.holdUntil(-2, () -> ty() == 12, 3000));
        h.press(-6);
        h.await(0);
        h.press(-5); // the status is no longer locked
        h.await(2);
    }
}
