package com.fendara.rambo;

import static com.fendara.rambo.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** One test a job of JOBS.md: the game started in MicroEmulator and played with its keys. */
public class JobsTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    private int state() {
        return phone.i("GameCanvas", "state");
    }

    private int screen() {
        return phone.i("MenuState", "screen");
    }

    private String text(int id) {
        return (String) phone.call("GameCanvas", "loadText", id);
    }

    private int battleState() {
        return (int) field(phone.battle(), "state");
    }

    @Test
    public void job01_theIntroPlaysThenTheMenusOpen() throws Exception {
        phone = Phone.start();
        Object game = phone.get("Rambo", "game");
        Set<Integer> frames = new TreeSet<>();
        phone.waitFor("the frame that waits for 5", () -> {
            frames.add((int) field(game, "sequenceIndex"));
            return (int) field(game, "frameDelay") == -1;
        });
        assertTrue("frames 80 to 85 in turn: " + frames, frames.containsAll(List.of(6, 9, 12, 15, 18)));
        Thread.sleep(700);
        assertEquals("the last frame waits", 1, state());
        assertArrayEquals(new String[] {text(24)}, (String[]) phone.get("GameCanvas", "pauseText"));
        phone.press(FIVE);
        phone.waitFor("the menus", () -> state() == 2 && screen() == 2);
    }

    @Test
    public void job02_theLanguageListComesOnlyAtTheFirstStart() throws Exception {
        phone = Phone.start();
        phone.toMenus();
        assertEquals(2, screen());
        phone.press(DOWN, FIVE);
        phone.waitFor("the sound question", () -> screen() == 3);
        assertEquals("Son", text(28));
        phone.press(FIVE);
        phone.waitFor("the main menu", () -> screen() == 4);
        phone.restart();
        phone.toMenus();
        assertEquals("the language list is skipped", 3, screen());
        assertEquals("Son", text(28));
    }

    @Test
    public void job03_menusWrapOpenAndGoBack() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        assertEquals("no WAP-LINK, no more games", List.of(22, 21, 14, 25), phone.items());
        phone.press(UP);
        phone.waitFor("the highlight on the last item", () -> (int) field(phone.menu(), "left") == 3);
        phone.press(DOWN);
        phone.waitFor("the highlight on the first item", () -> (int) field(phone.menu(), "left") == 0);
        phone.choose(21);
        phone.waitFor("the options", () -> screen() == 6);
        phone.press(RIGHT_SOFT);
        phone.waitFor("the main menu", () -> screen() == 4);
    }

    @Test
    public void job04_helpDialogsScrollAndClose() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.choose(14);
        assertEquals(List.of(10, 8, 5), phone.items());
        phone.choose(10);
        phone.waitFor("how to play", () -> screen() == 7 && phone.is("dialogOpen"));
        String[] lines = (String[]) phone.get("GameCanvas", "dialogText");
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
    public void job05_optionsSwitchTheMusicAndTheLanguageAndSaveThem() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.choose(21);
        phone.choose(28);
        phone.choose(20);
        phone.waitFor("the music on", () -> screen() == 6 && phone.playing());
        assertEquals(1, phone.record()[1]);
        phone.choose(28);
        phone.choose(19);
        phone.waitFor("the music off", () -> screen() == 6 && !phone.playing());
        assertEquals(0, phone.record()[1]);
        phone.choose(16);
        phone.press(DOWN, DOWN, FIVE);
        phone.waitFor("the options in German", () -> screen() == 6 && "Optionen".equals(field(phone.menu(), "title")));
        assertEquals(2, phone.record()[0]);
    }

    @Test
    public void job06_playStartsContinuesOrAsksFirst() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.typeCheat();
        phone.choose(22);
        assertEquals("no save, no continue", List.of(13), phone.items());
        phone.choose(13);
        phone.waitFor("the story of level 0", () -> state() == 5 && phone.i("GameCanvas", "level") == 0);
        phone.pageTo(4);
        phone.waitFor("the battle", () -> phone.battle() != null && battleState() == 0);
        phone.press(RIGHT_SOFT, RIGHT_SOFT);
        phone.waitFor("the main menu", () -> state() == 2 && screen() == 4);
        phone.choose(22);
        assertEquals(List.of(27, 13), phone.items());
        phone.choose(13);
        phone.waitFor("the question", () -> screen() == 11);
        phone.press(RIGHT_SOFT);
        phone.waitFor("play", () -> screen() == 10);
        phone.choose(27);
        phone.waitFor("the story of level 1", () -> state() == 5 && phone.i("GameCanvas", "level") == 1);
    }

    @Test
    public void job07_storyPagesEndInBattlesAndTheEndingInTheMenu() throws Exception {
        phone = Phone.start();
        phone.writeRecord(0, 0, 5, 8, 4, 100, 1234, 4, 0, 0);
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
        phone.press(FIVE);
        phone.waitFor("page 2", () -> phone.i("GameCanvas", "actionIndex") == 6);
        phone.press(RIGHT_SOFT);
        phone.waitFor("page 3", () -> phone.i("GameCanvas", "actionIndex") == 12);
        phone.press(FIRE);
        phone.waitFor("the battle of level 8", () -> state() == 4 && phone.battle() != null && battleState() == 0);
        phone.press(RIGHT_SOFT);
        phone.waitFor("the results", () -> state() == 6);
        phone.press(FIVE);
        phone.waitFor("the ending", () -> state() == 5 && phone.i("GameCanvas", "level") == 9);
        phone.pageTo(2);
        phone.waitFor("the main menu", () -> screen() == 4);
        assertEquals(-1, phone.record()[2]);
    }

    @Test
    public void job08_theBattle() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.toBattle();
        Object battle = phone.battle();
        phone.hold(RIGHT, 300);
        assertTrue("the sight moves", (int) field(battle, "cursorX") > phone.i("GameCanvas", "screenWidth") / 2);
        phone.press(FIVE);
        phone.waitFor("firing", () -> battleState() == 1);
        phone.press(FIVE);
        phone.waitFor("not firing", () -> battleState() == 0);

        Object soldier = standingSoldier(battle);
        aimAt(battle, soldier);
        phone.press(FIVE);
        phone.waitFor("a hit that scores", () -> phone.i("GameCanvas", "score") >= 10 && phone.i("GameCanvas", "doneA") >= 1);
        phone.press(FIVE);
        phone.waitFor("enemy fire costs health", () -> phone.i("GameCanvas", "health") < 100);
        phone.waitFor("the sight back", () -> battleState() <= 1);
        phone.press(ZERO);
        phone.waitFor("a shield bomb", () -> phone.i("GameCanvas", "shield") == 3);
        assertTrue(phone.actors().stream().anyMatch(a -> (int) field(a, "type") == 14));
    }

    /** A soldier that has stopped on screen. */
    private Object standingSoldier(Object battle) {
        Object[] found = new Object[1];
        phone.waitFor("a soldier standing on screen", () -> {
            for (Object a : phone.actors()) {
                int type = (int) field(a, "type"), s = (int) field(a, "state");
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
        Object animation = field(actor, "animation");
        for (int tries = 0; tries < 60; tries++) {
            int x = ((int) field(actor, "posX") >> 8) - (int) field(battle, "scrollX");
            int y = ((int) field(actor, "posY") >> 8) - (int) field(battle, "scrollY") - (int) field(animation, "offsetY") / 2;
            int dx = x - (int) field(battle, "cursorX"), dy = y - (int) field(battle, "cursorY");
            if (Math.abs(dx) <= 3 && Math.abs(dy) <= 3) {
                return;
            }
            phone.hold(Math.abs(dx) > 3 ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 60);
        }
        throw new AssertionError("could not aim");
    }

    @Test
    public void job09_theInGameMenu() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.toBattle();
        Object battle = phone.battle();
        phone.press(LEFT_SOFT);
        phone.waitFor("the game menu", () -> (boolean) field(battle, "inMenu"));
        phone.press(DOWN, FIVE);
        phone.waitFor("the sound on", () -> phone.is("musicOn"));
        assertEquals(1, phone.record()[1]);
        phone.press(DOWN, FIVE);
        phone.waitFor("main menu asks first", () -> (int) field(battle, "menuIndex") == 80);
        phone.press(RIGHT_SOFT);
        phone.waitFor("back", () -> (int) field(battle, "menuIndex") == 2);
        phone.press(UP, UP, FIVE);
        phone.waitFor("the battle goes on", () -> !(boolean) field(battle, "inMenu") && phone.playing());
        phone.press(LEFT_SOFT, UP, FIVE);
        phone.waitFor("exit asks first", () -> (int) field(battle, "menuIndex") == 81);
        phone.press(FIVE);
        phone.waitFor("the MIDlet to end", () -> !phone.running());
    }

    @Test
    public void job10_theResultsAreSavedAndLeadOn() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.typeCheat();
        phone.toBattle();
        phone.press(RIGHT_SOFT);
        phone.waitFor("the results", () -> state() == 6);
        assertEquals(1, phone.i("GameCanvas", "level"));
        assertTrue("soldiers out of all", phone.i("GameCanvas", "totalA") > phone.i("GameCanvas", "doneA"));
        assertEquals("no bonus for an imperfect level", 0, phone.i("GameCanvas", "speed"));
        int[] saved = phone.record();
        assertEquals(5, saved[2]);
        assertEquals(1, saved[3]);
        phone.press(RIGHT_SOFT);
        phone.waitFor("the main menu", () -> state() == 2 && screen() == 4);
    }

    @Test
    public void job11_noHealthAndNoLifeIsGameOver() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.toBattle();
        phone.set("GameCanvas", "lives", 0);
        phone.set("GameCanvas", "health", 4);
        phone.waitFor("game over", () -> battleState() == 5);
        phone.waitFor("the main menu", () -> state() == 2 && screen() == 4);
    }

    @Test
    public void job12_hidingTheCanvasPauses() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(true);
        phone.toBattle();
        phone.waitFor("the battle music", phone::playing);
        Display display = Display.getDisplay(phone.midlet);
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        phone.waitFor("the pause", () -> phone.is("paused") && !phone.playing());
        display.setCurrent(canvas);
        phone.press(DOWN);
        assertTrue("only 5 resumes", phone.is("paused"));
        phone.press(FIVE);
        phone.waitFor("the battle again", () -> !phone.is("paused") && phone.playing());
    }

    @Test
    public void job13_exitEndsTheMidlet() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.choose(25);
        phone.waitFor("the question", () -> screen() == 9);
        phone.press(RIGHT_SOFT);
        phone.waitFor("the main menu", () -> screen() == 4);
        phone.choose(25);
        phone.press(FIVE);
        phone.waitFor("the MIDlet to end", () -> !phone.running());
    }

    @Test
    public void job14_progressComesBackAtTheNextStart() throws Exception {
        phone = Phone.start();
        phone.toMenus();
        phone.press(DOWN, FIVE);
        phone.waitFor("the sound question", () -> screen() == 3);
        phone.choose(20);
        phone.waitFor("the main menu", () -> screen() == 4);
        phone.typeCheat();
        phone.toBattle();
        phone.press(ZERO);
        phone.waitFor("a shield bomb", () -> phone.i("GameCanvas", "shield") == 3);
        phone.press(RIGHT_SOFT);
        phone.waitFor("the results", () -> state() == 6);
        String[] fields = {"savedCheckpoint", "savedState", "savedLevel", "lives", "score", "shield", "speed", "power"};
        Object[] saved = Arrays.stream(fields).map(f -> phone.get("GameCanvas", f)).toArray();
        phone.restart();
        assertArrayEquals(saved, Arrays.stream(fields).map(f -> phone.get("GameCanvas", f)).toArray());
        assertTrue(phone.is("musicOn"));
        assertEquals(3, phone.i("GameCanvas", "shield"));
    }

    @Test
    public void job15_moreGamesOpensTheWapLink() throws Exception {
        phone = Phone.start("WAP-LINK: localhost/games");
        phone.toMainMenu(false);
        assertEquals(List.of(22, 7, 21, 14, 25), phone.items());
        phone.choose(7);
        phone.waitFor("more games", () -> screen() == 12 && phone.i("GameCanvas", "leftIcon") == 0);
        phone.press(RIGHT_SOFT);
        phone.waitFor("the main menu", () -> screen() == 4);
        phone.choose(7);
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

    @Test
    public void job16_theCheatEndsALevel() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.toBattle();
        phone.press(RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals("no cheat yet", 4, state());
        phone.press(LEFT_SOFT, DOWN, DOWN, FIVE, FIVE);
        phone.waitFor("the main menu", () -> state() == 2 && screen() == 4);
        phone.typeCheat();
        assertTrue(phone.is("cheatUnlocked"));
        phone.toBattle();
        phone.press(RIGHT_SOFT);
        phone.waitFor("the level ended", () -> state() == 6);
    }

    @Test
    public void job17_menuAndBattleMusic() throws Exception {
        phone = Phone.start();
        phone.toMenus();
        assertFalse("no music on the language list", phone.playing());
        phone.press(FIVE);
        phone.choose(20);
        phone.waitFor("the menu music", () -> screen() == 4 && phone.playing());
        assertArrayEquals((byte[]) phone.call("ResourceLoader", "loadFile", 86, 3), (byte[]) field(phone.track(), "data"));
        phone.toBattle();
        phone.waitFor("the battle music", phone::playing);
        assertArrayEquals((byte[]) phone.call("ResourceLoader", "loadFile", 128, 5), (byte[]) field(phone.track(), "data"));
    }
}
