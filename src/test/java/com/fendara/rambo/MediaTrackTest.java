/*
 * Drives MediaTrack directly on the menu music, loaded the way GameCanvas loads it: release,
 * resource group 3, load 86, start the loop. Player events are delivered by calling playerUpdate
 * with the MMAPI event names, and waitForState is called with a state the player never reaches.
 */
package com.fendara.rambo;

import static com.fendara.rambo.Phone.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** MediaTrack's rules under the game's music: the device taken away, waits, switching off. */
public class MediaTrackTest extends BenchTest {

    /** The menu music, loaded and playing as the game plays it. */
    private Object music() {
        // Releasing first means each test starts with no track, whatever an earlier test on the
        // shared phone left playing.
        phone.call("GameCanvas", "releaseMusic");
        phone.set("GameCanvas", "resourceGroup", 3);
        phone.call("GameCanvas", "loadMusic", 86);
        phone.call("GameCanvas", "startLoop", true);
        phone.waitFor("the music", phone::playing);
        return phone.track();
    }

    @Test
    public void theMusicPlaysOnWhenTheDeviceComesBack() {
        Object track = music();
        Object player = field(track, "player");
        phone.call(track, "playerUpdate", player, "deviceUnavailable", null);
        phone.call(track, "playerUpdate", player, "deviceAvailable", null);
        assertTrue(phone.playing());
        // 400 is MMAPI's Player.STARTED, so after the device comes back the player is running
        // again, not just marked playing.
        assertEquals(400, (int) phone.call(player, "getState"));
    }

    @Test(timeout = 20000)
    public void waitingForAStateThePlayerNeverReachesEnds() {
        Object track = music();
        try {
            // 100 is Player.UNREALIZED, which a started player does not return to. Phone.call
            // wraps the thrown cause in an AssertionError, so the message is read from getCause.
            phone.call(track, "waitForState", 100);
        } catch (AssertionError e) {
            assertEquals("Waiting for state - Timeout", e.getCause().getMessage());
            return;
        }
        throw new AssertionError("no timeout");
    }

    @Test
    public void theMusicSwitchesOffAfterItsTrackWasReleased() {
        music();
        phone.call("GameCanvas", "releaseMusic");
        phone.call("GameCanvas", "setMusic", false);
        // The flag is read before setMusic(true) switches the music back on for later tests on the
        // shared phone.
        boolean enabled = (boolean) phone.get("MediaTrack", "mediaEnabled");
        phone.call("GameCanvas", "setMusic", true);
        assertFalse(enabled);
    }
}
