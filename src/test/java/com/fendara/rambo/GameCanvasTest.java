/*
 * Checks GameCanvas rules by setting its static fields by reflection, with the timer stopped by
 * BenchTest so that calls such as saveGame and keyToMask run in the test thread. The save record
 * is read back with Phone.record, the cheat is typed through the game's key handlers, and the
 * results screen is entered by setting state 6 and ticking once. All tests share one phone, so
 * each sets the fields it relies on.
 */
package com.fendara.rambo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameCanvas's rules: the save record, the key masks, the cheat code, the results bonus. */
public class GameCanvasTest extends BenchTest {

    /**
     * These GameCanvas fields are listed in the order saveGame writes them, one int each; musicOn
     * is written as 1 or 0.
     */
    private static final String[] SAVED = {"language", "musicOn", "savedState", "savedLevel", "lives", "health",
        "score", "shield", "gas", "power"};

    @Test
    public void theSaveRecordKeepsItsFieldOrderAndALoadGivesTwoLivesAndFullHealth() throws Exception {
        Object[] values = {1, true, 5, 3, 3, 70, 1234, 5, 2, 45};
        for (int k = 0; k < SAVED.length; k++) {
            phone.set("GameCanvas", SAVED[k], values[k]);
        }
        phone.call("GameCanvas", "saveGame");
        assertArrayEquals(new int[] {1, 1, 5, 3, 3, 70, 1234, 5, 2, 45}, phone.record());

        // The record gives lives 1 and health 30, yet loadGame yields 2 lives and 100 health.
        // Every other field comes back as written, and musicOn 0 comes back as false.
        phone.writeRecord(2, 0, 5, 6, 1, 30, 4321, 7, 1, 60);
        phone.call("GameCanvas", "loadGame");
        Object[] loaded = new Object[SAVED.length];
        for (int k = 0; k < SAVED.length; k++) {
            loaded[k] = phone.get("GameCanvas", SAVED[k]);
        }
        assertArrayEquals(new Object[] {2, false, 5, 6, 2, 100, 4321, 7, 1, 60}, loaded);
    }

    @Test
    public void keysMapToMasks() {
        // Each row is a key code and its mask. The diagonals are unions of the direction masks: 49
        // gives 3 = 1|2 (the masks of 50 and 52), 51 gives 5 = 1|4, 55 gives 10 = 2|8 and 57 gives
        // 12 = 4|8. 116 and -1 share 50's mask, and 120 maps to nothing.
        int[][] table = {{-7, 64}, {-6, 32}, {48, 1024}, {49, 3}, {50, 1}, {51, 5}, {52, 2}, {53, 2048}, {54, 4},
            {55, 10}, {56, 8}, {57, 12}, {116, 1}, {120, 0}, {-1, 1}, {-2, 8}, {-5, 16}};
        for (int[] row : table) {
            assertEquals("key " + row[0], row[1], (int) phone.call("GameCanvas", "keyToMask", row[0]));
        }
    }

    private void type(int... codes) {
        Object game = phone.get("Rambo", "game");
        for (int code : codes) {
            // The keys go straight to the game's handlers, not through MicroEmulator, so no
            // waiting is needed between them.
            phone.call(game, "onKeyPressed", code);
            phone.call(game, "onKeyReleased", code);
        }
    }

    @Test
    public void theCheatCodeStartsAgainAfterAWrongKey() {
        // previousState 2 with screen 8 puts the game on the about screen of the menus, where
        // Phone.typeCheat also types the code.
        phone.set("GameCanvas", "previousState", 2);
        phone.set("MenuState", "screen", 8);
        phone.set("GameCanvas", "cheatUnlocked", false);
        // A fourth 6 after 666 breaks the sequence, so the following 999 does not unlock. The next
        // clean 666999 does, which shows that the matching started over.
        type(54, 54, 54, 54, 57, 57, 57);
        assertFalse(phone.is("cheatUnlocked"));
        type(54, 54, 54, 57, 57, 57);
        assertTrue(phone.is("cheatUnlocked"));
    }

    /** Enters the results screen after a level; perfect when every enemy counted was destroyed. */
    private void results(int level, boolean perfect, int lives) {
        phone.set("GameCanvas", "level", level);
        phone.set("GameCanvas", "lives", lives);
        phone.set("GameCanvas", "gas", 0);
        phone.set("GameCanvas", "soldierTotal", 4);
        phone.set("GameCanvas", "soldiersDestroyed", perfect ? 4 : 3);
        phone.set("GameCanvas", "vehicleTotal", 0);
        phone.set("GameCanvas", "vehiclesDestroyed", 0);
        // previousState -1 makes the next tick treat state 6 as newly entered and run its setup.
        // The results are applied in that single tick.
        phone.set("GameCanvas", "previousState", -1);
        phone.set("GameCanvas", "state", 6);
        phone.tick(1);
    }

    @Test
    public void aPerfectLevelGivesALifeAfterLevels3_6_9AndGasAfterTheOthers() throws Exception {
        // Level index 2 is the third level: a perfect run there adds a life (3 to 4), not gas. The
        // level moves on to 3, and record field 3 (savedLevel) saves it.
        results(2, true, 3);
        assertEquals(4, phone.i("GameCanvas", "lives"));
        assertEquals(0, phone.i("GameCanvas", "gas"));
        assertEquals(3, phone.i("GameCanvas", "level"));
        assertEquals(3, phone.record()[3]);
        // A perfect level index 5 with 4 lives already held stays at 4.
        results(5, true, 4);
        assertEquals("at most 4 lives", 4, phone.i("GameCanvas", "lives"));
        // A perfect level outside 2, 5 and 8 gives 3 gas instead of a life.
        results(0, true, 3);
        assertEquals(3, phone.i("GameCanvas", "gas"));
        assertEquals(3, phone.i("GameCanvas", "lives"));
        // An imperfect level gives nothing. Level index 8, the last, leaves savedLevel at the 1
        // that finishing level 0 set.
        results(8, false, 3);
        assertEquals(3, phone.i("GameCanvas", "lives"));
        assertEquals(0, phone.i("GameCanvas", "gas"));
        assertEquals("the last level keeps the resume point", 1, phone.i("GameCanvas", "savedLevel"));
    }
}
