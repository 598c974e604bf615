package com.fendara.rambo;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Rules tested on one phone a class, with the game's timer stopped (Phone.bench). */
abstract class BenchTest {

    /**
     * Shared by every test of a class, so each test must set up the state it reads.
     */
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.bench();
    }

    @AfterClass
    public static void quit() {
        phone.quit();
    }
}
