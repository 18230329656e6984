import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The scripted scene on map 0 (action rows 5-14), walked left along the path from the
 * start: 樵夫's dialog (col 16), a notice (col 13), then at col 9 horn waves, 猎户 appears and walks
 * up, talks, 林冲 steps out, talks, teaches the hero two skills (row 100) and walks back (quest 0
 * done, quest 1 added); the tasks page; the message box; at col 6 a notice that leads to map 1;
 * the skills in the next fight.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActionTest {
    static GameHarness h;
    static GameCanvas c;

    @BeforeClass
    public static void boot() {
        h = GameHarness.start();
        c = h.canvas;
        h.toTitle(-7);
        h.newGame();
        awaitMap();
    }

    static void awaitMap() {
        // the hero takes keys only once the camera rests
        assertTrue(GameHarness.waitFor(() -> c.screenState == 7 && !c.inTransition && c.mapShown && cameraRests(), 10000));
        GameHarness.waitFrames(3);
    }

    static boolean cameraRests() {
        return c.cameraX == c.cameraTargetX && c.cameraY == c.cameraTargetY;
    }

    static Actor actor(int id) {
        for (Actor a : c.actors) {
            if (a.id == id) {
                return a;
            }
        }
        throw new AssertionError("no actor " + id);
    }

    static boolean at(Actor a, int tx, int ty) {
        return a.posX == tx * 16 + 8 && a.posY == ty * 16 + 12;
    }

    static boolean pageShown() {
        int last = c.visibleDialogLines.length - 1;
        return c.lineIndex == last && c.charIndex == c.visibleDialogLines[last].length();
    }

    /** Presses fire until the conversation is over: every page is shown whole, then turned. */
    static void fireThroughDialog() {
        for (int i = 0; i < 30 && c.screenState == 9; i++) {
            h.press(-5);
        }
        assertNotEquals(9, c.screenState);
    }

    @Test
    public void a_dialogTriggerPansTypesPagesAndAddsAQuest() {
        assertTrue(h.holdUntil(-3, () -> c.screenState == 9, 5000));
        assertTrue(at(c.hero, 16, 11));
        Actor woodcutter = actor(8);
        assertSame(woodcutter, c.hero.partner);
        assertEquals("centred on him", 120 - woodcutter.posX, c.cameraTargetX);
        assertFalse("the camera pans to the speaker", cameraRests());
        assertTrue(GameHarness.waitFor(ActionTest::cameraRests, 3000));
        assertEquals("樵夫", c.speakerNames[c.dialogSpeakers[c.dialogPageIndex]]);
        assertEquals(4, c.dialogIcons[c.dialogSpeakers[c.dialogPageIndex]]);
        assertArrayEquals(new String[] {"两位少侠留步！", "林子西边有恶狼出没，"}, c.visibleDialogLines);
        // typed a character a frame; fire shows the whole page, the next fire turns it
        assertTrue(GameHarness.waitFor(() -> c.charIndex > 0, 2000));
        assertFalse(pageShown());
        h.press(-5);
        assertTrue(GameHarness.waitFor(ActionTest::pageShown, 1000));
        h.press(-5);
        assertArrayEquals(new String[] {"已伤了好几个过路人。"}, c.visibleDialogLines);
        assertTrue(GameHarness.waitFor(ActionTest::pageShown, 3000));
        h.press(-5);
        assertEquals("杨文谦", c.speakerNames[c.dialogSpeakers[c.dialogPageIndex]]);
        assertEquals(0, c.dialogIcons[c.dialogSpeakers[c.dialogPageIndex]]);
        fireThroughDialog();
        // end effects: quest 0 added, its title in the message box; then the camera goes home
        assertFalse(c.actionActive);
        assertEquals(1, c.actionTable[5][5]);
        assertArrayEquals(new int[][] {{0}, {0}}, c.questStates);
        assertArrayEquals(new String[] {"樵夫的请托"}, c.messageLines[0]);
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> c.messageLines == null, 3000));
        assertTrue(GameHarness.waitFor(ActionTest::cameraRests, 3000));
        assertSame(c.hero, c.controlledActor);
        assertEquals(120 - c.hero.posX, c.groundLayer.offsetX);
    }

    @Test
    public void b_tasksPageFromTheMapAndFromTheMenu() {
        awaitMap();
        h.press(-7);
        assertTrue(GameHarness.waitFor(() -> c.screenState == 11 && !c.inTransition, 3000));
        GameHarness.waitFrames(2);
        assertNull(GameHarness.uncaught);
        h.press(-7);
        awaitMap();
        h.press(-6);
        assertTrue(GameHarness.waitFor(() -> c.screenState == 0 && !c.inTransition, 3000));
        h.press(-3); // cell 0 -> 2
        assertEquals(2, c.selectedCell);
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> c.screenState == 11 && !c.inTransition, 3000));
        h.press(-7);
        assertTrue(GameHarness.waitFor(() -> c.screenState == 0 && !c.inTransition, 3000));
        h.press(-7);
        awaitMap();
        assertNull(GameHarness.uncaught);
    }

    @Test
    public void c_noticeScrollsUntilFireThenTheMapResumes() {
        awaitMap();
        assertTrue(h.holdUntil(-3, () -> c.actionActive, 5000));
        assertEquals(6, c.actionIndex);
        assertTrue(GameHarness.waitFor(() -> !c.mapShown && !c.inTransition, 3000));
        assertEquals("二人别过樵夫，", c.noticeLines[0]);
        int y = c.textScrollY;
        GameHarness.waitFrames(3);
        assertTrue("the narration scrolls up", c.textScrollY < y);
        h.press(-5);
        awaitMap();
        assertFalse(c.actionActive);
        assertEquals(0, c.mapId);
        assertTrue(at(c.hero, 13, 11));
    }

    @Test
    public void d_walkAndAnimateRows() {
        awaitMap();
        Actor hunter = actor(9);
        assertTrue("out until his scene (map event 0)", hunter.removed);
        assertTrue(h.holdUntil(-3, () -> c.actionActive, 5000));
        assertEquals(7, c.actionIndex);
        assertTrue(c.waveActive);
        // type 3: the camera goes to him, he appears and plays pose 8 to its end
        assertTrue(GameHarness.waitFor(() -> c.actionIndex == 8, 3000));
        assertTrue(GameHarness.waitFor(() -> hunter.action == 8, 3000));
        assertFalse(hunter.removed);
        assertFalse(hunter.animation.finished);
        // type 0: he walks the path pairs (6,10) then (9,10) and ends facing down (final frame 1)
        assertTrue(GameHarness.waitFor(() -> c.actionIndex == 9, 3000));
        assertTrue(GameHarness.waitFor(() -> at(hunter, 6, 10), 3000));
        assertTrue(GameHarness.waitFor(() -> c.actionIndex == 10, 3000));
        assertTrue(at(hunter, 9, 10));
        assertEquals(1, hunter.direction);
        assertEquals(0, c.mapEvents[0][1]);
        assertTrue(GameHarness.waitFor(() -> c.screenState == 9, 1000)); // his dialog
    }

    @Test
    public void e_companionStepsOutOfTheHeroAndWalks() {
        Actor companion = c.companion;
        assertTrue(companion.hidden);
        fireThroughDialog();
        assertEquals(11, c.actionIndex);
        assertSame(companion, c.controlledActor);
        assertFalse(companion.hidden);
        assertFalse(companion.removed);
        assertTrue(GameHarness.waitFor(() -> at(companion, 10, 11), 3000));
        assertTrue(GameHarness.waitFor(() -> c.screenState == 9, 3000)); // 林冲 talks (row 12)
        assertEquals(2, companion.direction);
        assertEquals("林冲", c.speakerNames[c.dialogSpeakers[0]]);
        assertEquals(0, c.formation);
        fireThroughDialog();
        // row 100: he teaches the hero, who knows two skills at its end
        assertTrue(GameHarness.waitFor(() -> c.screenState == 9 || c.messageLines != null, 3000));
        fireThroughDialog();
        assertEquals(100, c.actionIndex);
        assertEquals(3, c.skillCounts[0]); // two skills and cancel
        assertTrue(GameHarness.waitFor(() -> c.messageLines != null && c.messageBoxWidth == c.messageBoxMaxWidth, 3000));
        assertEquals("<杨文谦>掌握寒光剑法", c.messageLines[0][0]);
        assertEquals("<杨文谦>掌握流云剑阵", c.messageLines[1][0]);
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> c.messagePage == 1 && !c.messageResizing, 3000));
        h.press(-5);
        // row 81 (type 7): he walks back into the hero and leaves the map; the code makes row 81
        // the one where he joins the party
        assertTrue(GameHarness.waitFor(() -> companion.removed, 3000));
        assertTrue(at(companion, 9, 11));
        assertEquals(1, c.formation);
    }

    @Test
    public void f_twoMessagesQueueFirePagesTheLastCloses() {
        assertTrue(GameHarness.waitFor(() -> c.messageLines != null && c.messageBoxWidth == c.messageBoxMaxWidth, 3000));
        assertEquals(2, c.messageLines.length);
        assertArrayEquals(new String[] {"获得 <金创药>"}, c.messageLines[0]);
        assertArrayEquals(new String[] {"前往清风镇"}, c.messageLines[1]);
        assertArrayEquals(new int[][] {{0, 1}, {1, 0}}, c.questStates);
        assertEquals(0, c.messagePage);
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> c.messagePage == 1 && !c.messageResizing, 3000));
        assertNotNull(c.messageLines);
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> c.messageLines == null, 3000));
        // with quest 0 done the notice at col 6 fires; its fire takes them to 清风镇
        awaitMap();
        assertTrue(h.holdUntil(-3, () -> c.actionActive, 5000));
        assertEquals(14, c.actionIndex);
        assertTrue(GameHarness.waitFor(() -> !c.mapShown && !c.inTransition, 5000));
        GameHarness.waitFrames(3);
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> c.mapId == 1 && !c.inTransition, 5000));
        assertNull(GameHarness.uncaught);
    }

    @Test
    public void g_theNextFightListsTheTwoSkillsLearned() {
        // back to map 0 by the left edge, then down to the bandit: a boss fight beside 林冲
        awaitMap();
        assertTrue(h.holdUntil(-3, () -> c.mapId == 0, 6000));
        awaitMap();
        assertTrue(h.holdUntil(-3, () -> c.hero.posX / 16 == 26, 4000));
        assertTrue(h.holdUntil(-2, () -> c.screenState == 9, 4000));
        fireThroughDialog();
        h.await(8);
        assertNotNull(c.partnerFighter);
        h.heroTurn();
        c.heroFighter.mp = 9; // short of the second skill's 10, enough for the first's 5
        h.press(54, -5);
        assertEquals(4, c.battleState);
        GameHarness.waitFrames(2);
        List<String> drawn = new ArrayList<>();
        c.drawFight(new Graphics() { // the strings the list draws
            public void setClip(int x, int y, int w, int h) {}
            public void setColor(int rgb) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawLine(int x, int y, int x2, int y2) {}
            public void drawRect(int x, int y, int w, int h) {}
            public void drawImage(Image i, int x, int y, int a) {}
            public void drawString(String s, int x, int y, int a) { drawn.add(s); }
        }, false);
        assertTrue(drawn.containsAll(Arrays.asList("寒光剑法", "流云剑阵", "取　　消")));
        assertFalse(drawn.contains("惊鸿一剑"));
        assertTrue(c.skillDescriptions[0][0].startsWith("寒光剑法，可造成敌人"));
        int x = c.tickerX;
        GameHarness.waitFrames(2);
        assertTrue("the damage line scrolls", c.tickerX < x);
        h.press(56, -5); // down: the second skill costs more mp than he has
        assertEquals(1, c.skillCursor);
        h.shortMessage("内力不足");
        assertFalse(c.skillTargetPick);
        h.press(50, -5); // up to the first skill: pick its target
        assertTrue(c.skillTargetPick);
        FightCharacter target = c.enemyFighters[c.enemyCursor];
        int hp = target.hp, s = c.heroFighter.spirit;
        short[] skill = c.skillTable[0][0];
        int damage = skill[1] + s * 3 / 10 + skill[1] * s * (s - skill[0]) / 1000;
        h.press(-5);
        assertTrue(GameHarness.waitFor(() -> c.heroFighter.mp == 9 - skill[2], 3000));
        assertTrue(GameHarness.waitFor(() -> target.hp == Math.max(0, hp - damage), 3000));
        h.turnOver();
    }
}
