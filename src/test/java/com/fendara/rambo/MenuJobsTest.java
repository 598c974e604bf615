/*
 * Plays the start-up and the menus end to end on a new phone for each test, with the game timer
 * running: keys go in through MicroEmulator while the test polls GameCanvas and MenuState fields.
 * Menu items are found by text id through Phone.items and choose, so the tests follow whatever
 * order the menu has. Several tests read the saved record after a menu choice. One restarts the
 * phone on the same record store to see what a second start skips.
 */
package com.fendara.rambo;

import static com.fendara.rambo.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** The start, the menus, help, options, exit and more games, played with the keys. */
public class MenuJobsTest extends JobTest {

    @Test
    public void theIntroPlaysThenTheMenusOpen() throws Exception {
        phone = Phone.start();
        Object game = phone.get("Rambo", "game");
        Set<Integer> frames = new TreeSet<>();
        // sequenceIndex is sampled on every 20 ms poll to collect the frames the intro passes
        // through. frameDelay -1 marks the frame that waits for a key.
        phone.waitFor("the frame that waits for 5", () -> {
            frames.add((int) field(game, "sequenceIndex"));
            return (int) field(game, "frameDelay") == -1;
        });
        assertTrue("frames 80 to 85 in turn: " + frames, frames.containsAll(List.of(6, 9, 12, 15, 18)));
        Thread.sleep(700);
        // After 700 ms more, the game is still in state 1, so the waiting frame does not move on
        // by itself; its pause text is the single line of text 24.
        assertEquals("the last frame waits", 1, state());
        assertArrayEquals(new String[] {text(24)}, (String[]) phone.get("GameCanvas", "pauseText"));
        phone.press(FIVE);
        phone.waitFor("the menus", () -> state() == 2 && screen() == 2);
    }

    @Test
    public void theLanguageListComesOnlyAtTheFirstStart() throws Exception {
        phone = Phone.start();
        phone.toMenus();
        assertEquals(2, screen());
        // DOWN picks the second language on the list, and text 28 is then read in that language.
        phone.press(DOWN, FIVE);
        phone.waitFor("the sound question", () -> screen() == 3);
        assertEquals("Son", text(28));
        phone.press(FIVE);
        phone.waitFor("the main menu", () -> screen() == 4);
        // The restart keeps the record store, so the language saved at the first start sends
        // toMenus straight to screen 3.
        phone.restart();
        phone.toMenus();
        assertEquals("the language list is skipped", 3, screen());
        assertEquals("Son", text(28));
    }

    @Test
    public void menusWrapOpenAndGoBack() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        // With no WAP-LINK line in the JAD, the main menu has four items.
        assertEquals("no WAP-LINK, no more games", List.of(22, 21, 14, 25), phone.items());
        // UP from the first item wraps to index 3, and DOWN from the last wraps back to 0.
        phone.press(UP);
        phone.waitFor("the highlight on the last item", () -> (int) field(phone.menu(), "selection") == 3);
        phone.press(DOWN);
        phone.waitFor("the highlight on the first item", () -> (int) field(phone.menu(), "selection") == 0);
        phone.choose(21);
        phone.waitFor("the options", () -> screen() == 6);
        phone.press(RIGHT_SOFT);
        phone.waitFor("the main menu", () -> screen() == 4);
    }

    @Test
    public void helpDialogsScrollAndClose() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.choose(14);
        assertEquals(List.of(10, 8, 5), phone.items());
        phone.choose(10);
        phone.waitFor("how to play", () -> screen() == 7 && phone.is("dialogOpen"));
        String[] lines = (String[]) phone.get("GameCanvas", "dialogText");
        // The how-to-play text has more lines than visibleLines, so DOWN and UP each scroll it by
        // one line.
        assertTrue("longer than its box", lines.length > phone.i("GameCanvas", "visibleLines"));
        phone.press(DOWN);
        phone.waitFor("scrolled down", () -> phone.i("GameCanvas", "scrollLine") == 1);
        phone.press(UP);
        phone.waitFor("scrolled up", () -> phone.i("GameCanvas", "scrollLine") == 0);
        phone.press(FIVE);
        phone.waitFor("help", () -> screen() == 5 && !phone.is("dialogOpen"));
        phone.choose(8);
        phone.waitFor("the credits", () -> screen() == 13 && phone.is("dialogOpen"));
        phone.press(FIVE);
        phone.choose(5);
        phone.waitFor("about", () -> screen() == 8);
        lines = (String[]) phone.get("GameCanvas", "dialogText");
        assertEquals("v01.00.20", lines[0]);
        assertTrue(String.join(" ", lines).contains(text(6).substring(0, 10)));
    }

    @Test
    public void optionsSwitchTheMusicAndTheLanguageAndSaveThem() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.choose(21);
        // In the options, 28 opens the sound choice, where 20 switches it on and 19 off. Record
        // field 1 follows each choice.
        phone.choose(28);
        phone.choose(20);
        phone.waitFor("the music on", () -> screen() == 6 && phone.playing());
        assertEquals(1, phone.record()[1]);
        phone.choose(28);
        phone.choose(19);
        phone.waitFor("the music off", () -> screen() == 6 && !phone.playing());
        assertEquals(0, phone.record()[1]);
        phone.choose(16);
        // From the language list, DOWN, DOWN, 5 picks the third entry. The options title then
        // reads in German, and record field 0 becomes 2.
        phone.press(DOWN, DOWN, FIVE);
        phone.waitFor("the options in German", () -> screen() == 6 && "Optionen".equals(field(phone.menu(), "title")));
        assertEquals(2, phone.record()[0]);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.choose(25);
        // Screen 9 is the exit question: RIGHT_SOFT declines it, and 5 accepts it and ends the
        // MIDlet.
        phone.waitFor("the question", () -> screen() == 9);
        phone.press(RIGHT_SOFT);
        phone.waitFor("the main menu", () -> screen() == 4);
        phone.choose(25);
        phone.press(FIVE);
        phone.waitFor("the MIDlet to end", () -> !phone.running());
    }

    @Test
    public void moreGamesOpensTheWapLink() throws Exception {
        // The WAP-LINK line adds item 7, more games, in second place on the main menu.
        phone = Phone.start("WAP-LINK: localhost/games");
        phone.toMainMenu(false);
        assertEquals(List.of(22, 7, 21, 14, 25), phone.items());
        phone.choose(7);
        phone.waitFor("more games", () -> screen() == 12 && phone.i("GameCanvas", "leftIcon") == 0);
        phone.press(RIGHT_SOFT);
        phone.waitFor("the main menu", () -> screen() == 4);
        phone.choose(7);
        // requests is cleared first so that earlier messages cannot satisfy the check. It is
        // locked because the listener adds to it from MicroEmulator's thread.
        synchronized (requests) {
            requests.clear();
        }
        phone.press(LEFT_SOFT);
        phone.waitFor("the MIDlet to end", () -> !phone.running());
        phone.waitFor("the link opened", () -> {
            synchronized (requests) {
                return requests.stream().anyMatch(r -> r.contains("http://localhost/games"));
            }
        });
    }
}
