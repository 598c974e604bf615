/*
 * Plays battles end to end on a new phone for each test, with the game's own timer running: keys
 * go in through MicroEmulator and game fields are read by reflection. Each test walks from the
 * intro through the main menu into a battle with the Phone helpers. It then drives the sight, the
 * in-game menu or the display, and polls until the expected state appears or the 30-second limit
 * in waitFor fails the test. The aiming helpers read the actor and battle fields again on every
 * pass, because both keep moving between reads.
 */
package com.fendara.rambo;

import static com.fendara.rambo.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** In battle: the sight and fire, the in-game menu, game over, the pause and the music. */
public class BattleJobsTest extends JobTest {

    @Test
    public void theBattle() throws Exception {
        // A new phone starts with an empty record store, so toMainMenu(false) passes the language
        // list and answers the sound question with the music off.
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.toBattle();
        Object battle = phone.battle();
        phone.hold(RIGHT, 300);
        // cursorX is compared with half of screenWidth, so this passes only if holding RIGHT for
        // 300 ms left the sight right of the middle.
        assertTrue("the sight moves", (int) field(battle, "cursorX") > phone.i("GameCanvas", "screenWidth") / 2);
        phone.press(FIVE);
        // Battle state 1 is firing and 0 is aiming (the AIMING and FIRING constants in
        // BattleTest), so each press of 5 switches between them.
        phone.waitFor("firing", () -> battleState() == 1);
        phone.press(FIVE);
        phone.waitFor("not firing", () -> battleState() == 0);

        // This loop has its own 30-second deadline because each pass may aim and fire again. It
        // ends only when score has reached 10 and at least one soldier is counted as destroyed.
        long end = System.currentTimeMillis() + 30000;
        while (phone.i("GameCanvas", "score") < 10 || phone.i("GameCanvas", "soldiersDestroyed") < 1) {
            assertTrue("waited for a hit that scores", System.currentTimeMillis() < end);
            // enemy fire, or a 5 pressed while hurt, leaves the sight not firing: aim and fire again
            if (battleState() == 0) {
                aimAt(battle, standingSoldier(battle));
                phone.press(FIVE);
            }
            Thread.sleep(100);
        }
        phone.press(FIVE);
        // Enemy fire has to get through here, and it lowers health below the 100 that a new game
        // starts with.
        phone.waitFor("enemy fire costs health", () -> phone.i("GameCanvas", "health") < 100);
        // A state of 1 or below means the sight is aiming or firing again.
        phone.waitFor("the sight back", () -> battleState() <= 1);
        // With no gas and no bonus power, ZERO spends a shield bomb, which leaves shield at 3 and
        // adds an actor of type 14.
        phone.press(ZERO);
        phone.waitFor("a shield bomb", () -> phone.i("GameCanvas", "shield") == 3);
        assertTrue(phone.actors().stream().anyMatch(a -> (int) field(a, "type") == 14));
    }

    /** A soldier that has stopped on screen. */
    private Object standingSoldier(Object battle) {
        // The one-element array carries the actor found out of the lambda, which can only read
        // effectively final locals.
        Object[] found = new Object[1];
        phone.waitFor("a soldier standing on screen", () -> {
            for (Object a : phone.actors()) {
                int type = (int) field(a, "type"), s = (int) field(a, "state");
                // Types 5, 6 and 7 with variant 0 are taken as soldiers, and states 0 and 1 as
                // standing. isOnScreen leaves out soldiers that the sight cannot reach.
                if (Arrays.asList(5, 6, 7).contains(type) && (int) field(a, "variant") == 0 && (s == 0 || s == 1)
                        && (boolean) phone.call(a, "isOnScreen")) {
                    found[0] = a;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Steers the sight with the keys onto the middle of the actor's box. */
    private void aimAt(Object battle, Object actor) throws InterruptedException {
        // Only boxHeight is read from the animation, so that the sight aims at the middle of the
        // box rather than at its foot.
        Object animation = field(actor, "animation");
        for (int tries = 0; tries < 60; tries++) {
            // Positions carry 8 fraction bits, so >> 8 gives pixels, and subtracting the scroll
            // gives the screen coordinates the cursor uses. For example, posX 25600 is pixel 100,
            // which at scrollX 40 is screen x 60.
            int x = ((int) field(actor, "posX") >> 8) - (int) field(battle, "scrollX");
            int y = ((int) field(actor, "posY") >> 8) - (int) field(battle, "scrollY") - (int) field(animation, "boxHeight") / 2;
            int dx = x - (int) field(battle, "cursorX"), dy = y - (int) field(battle, "cursorY");
            if (Math.abs(dx) <= 3 && Math.abs(dy) <= 3) {
                return;
            }
            // Any horizontal error over 3 pixels is corrected first; only then does the sight move
            // vertically. Each try is one 60 ms hold, up to 60 tries.
            phone.hold(Math.abs(dx) > 3 ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 60);
        }
        throw new AssertionError("could not aim");
    }

    @Test
    public void theInGameMenu() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.toBattle();
        Object battle = phone.battle();
        phone.press(LEFT_SOFT);
        phone.waitFor("the game menu", () -> (boolean) field(battle, "inMenu"));
        // DOWN then 5 switches the sound on, and record field 1 (musicOn in the save order)
        // changes at once.
        phone.press(DOWN, FIVE);
        phone.waitFor("the sound on", () -> phone.is("musicOn"));
        assertEquals(1, phone.record()[1]);
        phone.press(DOWN, FIVE);
        // menuIndex 80 is the question asked before leaving for the main menu. RIGHT_SOFT declines
        // it, and the index goes back to 2, the item the highlight was on.
        phone.waitFor("main menu asks first", () -> (int) field(battle, "menuIndex") == 80);
        phone.press(RIGHT_SOFT);
        phone.waitFor("back", () -> (int) field(battle, "menuIndex") == 2);
        // Item 0 resumes the battle. playing() also confirms that the music came back, since the
        // sound is now on.
        phone.press(UP, UP, FIVE);
        phone.waitFor("the battle goes on", () -> !(boolean) field(battle, "inMenu") && phone.playing());
        phone.press(LEFT_SOFT, UP, FIVE);
        // menuIndex 81 is the question asked before exiting; 5 confirms it and the MIDlet ends.
        phone.waitFor("exit asks first", () -> (int) field(battle, "menuIndex") == 81);
        phone.press(FIVE);
        phone.waitFor("the MIDlet to end", () -> !phone.running());
    }

    @Test
    public void noHealthAndNoLifeIsGameOver() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.toBattle();
        // With no lives left, health 4 leaves no margin: BattleTest shows a single damagePlayer(4)
        // taking 4. The game should then reach battle state 5 and fall back to GameCanvas state 2
        // on screen 4.
        phone.set("GameCanvas", "lives", 0);
        phone.set("GameCanvas", "health", 4);
        phone.waitFor("game over", () -> battleState() == 5);
        phone.waitFor("the main menu", () -> state() == 2 && screen() == 4);
    }

    @Test
    public void hidingTheCanvasPauses() throws Exception {
        phone = Phone.start();
        // The music is switched on here so that its stop during the pause can be checked.
        phone.toMainMenu(true);
        phone.toBattle();
        phone.waitFor("the battle music", phone::playing);
        Display display = Display.getDisplay(phone.midlet);
        Displayable canvas = display.getCurrent();
        // Making a Form current hides the canvas, as an incoming call would. The game must then
        // set paused and stop the music.
        display.setCurrent(new Form("call"));
        phone.waitFor("the pause", () -> phone.is("paused") && !phone.playing());
        display.setCurrent(canvas);
        // DOWN must leave the game paused; only 5 resumes the battle and its music.
        phone.press(DOWN);
        assertTrue("only 5 resumes", phone.is("paused"));
        phone.press(FIVE);
        phone.waitFor("the battle again", () -> !phone.is("paused") && phone.playing());
    }

    @Test
    public void menuAndBattleMusic() throws Exception {
        phone = Phone.start();
        phone.toMenus();
        // The language list comes before the sound question, so no music may play there yet.
        assertFalse("no music on the language list", phone.playing());
        phone.press(FIVE);
        phone.choose(20);
        phone.waitFor("the menu music", () -> screen() == 4 && phone.playing());
        // The menu music must be the bytes of resource 86 in group 3, and the battle music those
        // of resource 128 in group 5. The bytes are compared with what the track holds.
        assertArrayEquals((byte[]) phone.call("ResourceLoader", "loadFile", 86, 3), (byte[]) field(phone.track(), "data"));
        phone.toBattle();
        phone.waitFor("the battle music", phone::playing);
        assertArrayEquals((byte[]) phone.call("ResourceLoader", "loadFile", 128, 5), (byte[]) field(phone.track(), "data"));
    }
}
