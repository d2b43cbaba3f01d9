/*
 * Exercises the Strings singleton's hex, padding, character and count formatting in one test, each
 * assertion tying one input to its output.
 */
package rs.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric, because the negative toHex case logs through android.util.Log
@RunWith(RobolectricTestRunner.class)
public class StringsTest {
    private final Strings s = Strings.INSTANCE;

    @Test
    public void formatsAndChecksStrings() {
        // stringToHex writes each char's code in hex without padding: 'A' is 41 and the newline is
        // a, giving "41a" rather than "410a".
        assertEquals("41a", s.stringToHex("A\n"));
        assertEquals("FF", s.toHex(255L));
        assertEquals("000A", s.toHex(10L, 4));
        // Zero gives an empty string with no width and "00" with width 2. Negative numbers give
        // null.
        assertEquals("", s.toHex(0L));
        assertEquals("00", s.toHex(0L, 2));
        assertNull(s.toHex(-1L));
        assertNull(s.toHex(-5L));
        assertEquals("07", s.padToTwoDigits(7));
        assertEquals("-5", s.padToTwoDigits(-5));
        assertTrue(s.containsCjk("ab\u4e2d"));
        assertFalse(s.containsCjk("\u3042"));
        assertTrue(s.isJapaneseChar('\u3042'));
        assertEquals("Paris", s.capitalize("paris"));
        assertNull(s.capitalize(null));
        assertTrue(s.contains(new String[]{"a", "b"}, "b"));
        assertEquals("a b&", s.urlDecode("a+b%26"));
        // formatCount keeps counts below 1000 as they are. Thousands get one decimal that is cut,
        // not rounded, so 1999 gives 1.9k. Millions get two decimals, and a billion gives a single
        // symbol.
        assertEquals("999", s.formatCount(999));
        assertEquals("1.5k", s.formatCount(1500));
        assertEquals("1.9k", s.formatCount(1999));
        assertEquals("1.23M", s.formatCount(1234567));
        assertEquals("\u221E", s.formatCount(1000000000L));
        assertEquals("-3", s.formatCount(-3));
    }
}
