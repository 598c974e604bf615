/*
 * Calls ResourceLoader, the game's BitmapFont and ClippedDrawer directly on the packs
 * MakeResources builds. A file is loaded from the pack chosen by its group, and each group's bytes
 * are cached. Strings depend on a shared language setting, which tests change and english() resets
 * to 0 after each test.
 */
package com.fendara.rambo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** ResourceLoader's packs and strings, BitmapFont's line breaking and ClippedDrawer, on the game's own data. */
public class ResourcesTest extends BenchTest {

    /**
     * The language is shared state; resetting it keeps one test's choice from leaking into the
     * next.
     */
    @After
    public void english() {
        phone.call("ResourceLoader", "setLanguage", 0);
    }

    private byte[] file(int id, int group) {
        return (byte[]) phone.call("ResourceLoader", "loadFile", id, group);
    }

    private String string(int id) {
        return (String) phone.call("ResourceLoader", "loadString", id, 0);
    }

    @Test
    public void theIdTableFindsEachEntryAndTheCacheIsReadAgainAfterEviction() {
        // Group is the pack number: in MakeResources' FIRST_ID, pack 3 holds ids 86 to 87 and pack
        // 5 holds ids 95 to 184.
        byte[] midi = file(86, 3);
        assertEquals("MThd", new String(midi, 0, 4));
        assertEquals("PNG", new String(file(184, 5), 1, 3));
        byte[][] cache = (byte[][]) phone.get("ResourceLoader", "cache");
        assertNotNull(cache[3]);
        // The test holds the same cache array, so it sees slot 3 cleared; the next load must read
        // the pack again and give identical bytes.
        phone.call("ResourceLoader", "evictCache", 3);
        assertNull(cache[3]);
        assertArrayEquals(midi, file(86, 3));
        assertNotNull(cache[3]);
        // Only packs 0 to 5 are written, so group 9 yields null.
        assertNull("no such pack", file(0, 9));
    }

    @Test
    public void stringsTakeTheLanguagesPiece() {
        // A string holds one '|'-separated piece per language, and setLanguage picks the piece
        // that loadString returns.
        phone.call("ResourceLoader", "setLanguage", 2);
        assertEquals("Neues Spiel", string(13));
        assertEquals("a string without '|' is the same in every language", "Français", string(1));
        phone.call("ResourceLoader", "setLanguage", 4);
        assertEquals("Nueva partida", string(13));
        phone.call("ResourceLoader", "setLanguage", 5);
        assertEquals("Bad Language", string(13));
    }

    private String[] wrap(String text, int width) {
        return (String[]) phone.call(phone.get("GameCanvas", "font"), "wrap", text, width);
    }

    private int width(String text) {
        return (int) phone.call(phone.get("GameCanvas", "font"), "measureWidth", text);
    }

    /**
     * The timeout turns a wrap that never finishes at a very narrow width into a failure instead
     * of a hang.
     */
    @Test(timeout = 20000)
    public void wrapBreaksAtTheLastSpaceAndInsideLongWords() {
        // The width fits "aaa bbb c" but not "aaa bbb ccc", so the break falls at the last space;
        // '\n' breaks whatever the width.
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, wrap("aaa bbb ccc", width("aaa bbb c")));
        assertArrayEquals(new String[] {"one", "two three"}, wrap("one\ntwo three", 500));
        // A word wider than the line is cut: "abcdefghij" at the width of "abcde" gives two
        // pieces, none wider than that.
        String[] pieces = wrap("abcdefghij", width("abcde"));
        assertEquals("abcdefghij", String.join("", pieces));
        assertEquals(2, pieces.length);
        Arrays.stream(pieces).forEach(p -> assertTrue(p, width(p) <= width("abcde")));
        // At width 1 no glyph fits, yet each line still takes one glyph, so wrap keeps moving
        // forward.
        pieces = wrap("Wi", 1);
        assertEquals("a glyph wider than the line sits alone on it", "W", pieces[0]);
        assertEquals("Wi", String.join("", pieces));
    }

    @Test
    public void wrapKeepsAColonQuestionOrExclamationMarkOnItsWord() {
        for (String mark : new String[] {":", "?", "!"}) {
            // "aaa bbb :" overflows only by the mark; instead of leaving the mark alone on the
            // next line, wrap carries "bbb" down with it.
            assertArrayEquals(new String[] {"aaa", "bbb " + mark}, wrap("aaa bbb " + mark, width("aaa bbb")));
        }
    }

    @Test
    public void aRegionStartingLeftOfOrAboveTheImageIsCutAndItsPixelsStayInPlace() {
        int[] source = new int[16];
        for (int k = 0; k < 16; k++) {
            // An opaque grey ramp: k = 5 gives 0xFF505050, so every source pixel is distinct and a
            // misplaced one shows.
            source[k] = 0xFF000000 | k * 0x101010;
        }
        Image target = Image.createImage(6, 5);
        // The region starts at (-2, -1) with size 4x4; the part off the image is cut, and source
        // (0, 0) still lands at target (2, 1).
        phone.call("ClippedDrawer", "drawClipped", target.getGraphics(), Image.createRGBImage(source, 4, 4, false),
            -2, -1, 4, 4, 0, 0, 0, 0);
        int[] drawn = new int[30], expected = new int[30];
        target.getRGB(drawn, 0, 6, 0, 0, 6, 5);
        for (int k = 0; k < 30; k++) {
            int x = k % 6, y = k / 6;
            // Source columns 0-1 and rows 0-2 land at target columns 2-3 and rows 1-3, so target
            // (3, 2) expects source[5]; the rest of the new image stays white, and alpha is masked
            // off both sides.
            expected[k] = x < 2 || x > 3 || y < 1 || y > 3 ? 0xFFFFFF : source[(y - 1) * 4 + x - 2] & 0xFFFFFF;
            drawn[k] &= 0xFFFFFF;
        }
        assertArrayEquals(expected, drawn);
    }
}
