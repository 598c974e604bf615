/*
 * Drives the game through a Phone, pressing keys and polling its fields with waitFor, to check new
 * game against continue, the story pages, the results, the saved record and the cheat. Each test
 * starts its own Phone. For RIGHT_SOFT to end a level, typeCheat has to be called before the
 * battle, as theCheatEndsALevel shows, and the other tests use this to reach the results quickly.
 */
package com.fendara.rambo;

import static com.fendara.rambo.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Playing through: new game and continue, the story, the results, saving and the cheat. */
public class PlayJobsTest extends JobTest {

    @Test
    public void playStartsContinuesOrAsksFirst() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.typeCheat();
        phone.choose(22);
        // A fresh start has no record, so the menu offers item 13 alone; item 27 appears only once
        // a level's results have been left and saved.
        assertEquals("no save, no continue", List.of(13), phone.items());
        phone.choose(13);
        phone.waitFor("the story of level 0", () -> state() == 5 && phone.i("GameCanvas", "level") == 0);
        phone.pageTo(4);
        phone.waitFor("the battle", () -> phone.battle() != null && battleState() == 0);
        // With the cheat typed, the first RIGHT_SOFT ends the level and the second leaves the
        // results, which saves level 1.
        phone.press(RIGHT_SOFT, RIGHT_SOFT);
        phone.waitFor("the main menu", () -> state() == 2 && screen() == 4);
        phone.choose(22);
        assertEquals(List.of(27, 13), phone.items());
        phone.choose(13);
        // Choosing 13 while a save exists asks first; RIGHT_SOFT declines and returns to screen 10
        // with the save kept, so choosing 27 resumes at level 1.
        phone.waitFor("the question", () -> screen() == 11);
        phone.press(RIGHT_SOFT);
        phone.waitFor("play", () -> screen() == 10);
        phone.choose(27);
        phone.waitFor("the story of level 1", () -> state() == 5 && phone.i("GameCanvas", "level") == 1);
    }

    @Test
    public void storyPagesEndInBattlesAndTheEndingInTheMenu() throws Exception {
        phone = Phone.start();
        // Index 3 holds the level a continue resumes (8 here); index 2 is 5 now and must read -1
        // once the ending has been paged through.
        phone.writeRecord(0, 0, 5, 8, 4, 100, 1234, 4, 0, 0);
        // The restart makes the game read the record just written.
        phone.restart();
        phone.toMenus();
        phone.press(FIVE);
        phone.waitFor("the main menu", () -> screen() == 4);
        phone.typeCheat();
        phone.choose(22);
        phone.choose(27);
        phone.waitFor("the story of the last level", () -> state() == 5 && phone.i("GameCanvas", "level") == 8);
        phone.settle();
        assertEquals(0, phone.i("GameCanvas", "actionIndex"));
        // FIVE, RIGHT_SOFT and FIRE each turn a page; on this story a page is six actions (0, then
        // 6, then 12), and the last page leads into the battle.
        phone.press(FIVE);
        phone.waitFor("page 2", () -> phone.i("GameCanvas", "actionIndex") == 6);
        phone.press(RIGHT_SOFT);
        phone.waitFor("page 3", () -> phone.i("GameCanvas", "actionIndex") == 12);
        phone.press(FIRE);
        phone.waitFor("the battle of level 8", () -> state() == 4 && phone.battle() != null && battleState() == 0);
        phone.press(RIGHT_SOFT);
        phone.waitFor("the results", () -> state() == 6);
        // Leaving the results of level 8 opens level 9, the ending story, instead of a battle; its
        // two pages lead back to the main menu.
        phone.press(FIVE);
        phone.waitFor("the ending", () -> state() == 5 && phone.i("GameCanvas", "level") == 9);
        phone.pageTo(2);
        phone.waitFor("the main menu", () -> screen() == 4);
        assertEquals(-1, phone.record()[2]);
    }

    @Test
    public void theResultsAreSavedAndLeadOn() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.typeCheat();
        phone.toBattle();
        phone.press(RIGHT_SOFT);
        phone.waitFor("the results", () -> state() == 6);
        assertEquals(1, phone.i("GameCanvas", "level"));
        // The cheat ends the level with soldiers left, so the total exceeds those destroyed and no
        // gas bonus is given.
        assertTrue("soldiers out of all", phone.i("GameCanvas", "soldierTotal") > phone.i("GameCanvas", "soldiersDestroyed"));
        assertEquals("no bonus for an imperfect level", 0, phone.i("GameCanvas", "gas"));
        // The record is already written by the time the results show.
        int[] saved = phone.record();
        assertEquals(5, saved[2]);
        assertEquals(1, saved[3]);
        phone.press(RIGHT_SOFT);
        phone.waitFor("the main menu", () -> state() == 2 && screen() == 4);
    }

    @Test
    public void progressComesBackAtTheNextStart() throws Exception {
        phone = Phone.start();
        phone.toMenus();
        phone.press(DOWN, FIVE);
        phone.waitFor("the sound question", () -> screen() == 3);
        phone.choose(20);
        phone.waitFor("the main menu", () -> screen() == 4);
        phone.typeCheat();
        phone.toBattle();
        // ZERO in battle brings shield to 3, so a battle change is among the values that must
        // survive the restart.
        phone.press(ZERO);
        phone.waitFor("a shield bomb", () -> phone.i("GameCanvas", "shield") == 3);
        phone.press(RIGHT_SOFT);
        phone.waitFor("the results", () -> state() == 6);
        // Read at the results, after saving; each must come back equal after restart, and the
        // answer given with item 20 must leave musicOn set.
        String[] fields = {"language", "savedState", "savedLevel", "lives", "score", "shield", "gas", "power"};
        Object[] saved = Arrays.stream(fields).map(f -> phone.get("GameCanvas", f)).toArray();
        phone.restart();
        assertArrayEquals(saved, Arrays.stream(fields).map(f -> phone.get("GameCanvas", f)).toArray());
        assertTrue(phone.is("musicOn"));
        assertEquals(3, phone.i("GameCanvas", "shield"));
    }

    @Test
    public void theCheatEndsALevel() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.toBattle();
        phone.press(RIGHT_SOFT);
        // Nothing can be awaited for an event that must not happen, so the test waits 300 ms and
        // checks that battle state 4 is still current.
        Thread.sleep(300);
        assertEquals("no cheat yet", 4, state());
        // Leaves the unfinished battle for the main menu without the cheat.
        phone.press(LEFT_SOFT, DOWN, DOWN, FIVE, FIVE);
        phone.waitFor("the main menu", () -> state() == 2 && screen() == 4);
        phone.typeCheat();
        assertTrue(phone.is("cheatUnlocked"));
        phone.toBattle();
        phone.press(RIGHT_SOFT);
        phone.waitFor("the level ended", () -> state() == 6);
    }
}
