package com.fendara.rambo;

import org.junit.After;

/** A way through the game played on a phone of its own, which is switched off after the test. */
abstract class JobTest {

    /**
     * Each test starts its own phone. It stays null if the test fails before Phone.start.
     */
    Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    int state() {
        return phone.i("GameCanvas", "state");
    }

    int screen() {
        return phone.i("MenuState", "screen");
    }

    /**
     * A text of the current language, by its id.
     */
    String text(int id) {
        return (String) phone.call("GameCanvas", "loadText", id);
    }

    int battleState() {
        return (int) Phone.field(phone.battle(), "state");
    }
}
