/*
 * Tests three helpers with fixed inputs: lenient JSON getters that turn strings, numbers and
 * booleans into each other, enum lookups by id, label or name prefix through IEnum, and
 * OnvifPacket's conversion between escaped text and raw bytes. Each test holds its own fixtures,
 * and the only shared piece is the small Kind enum used by the lookup test.
 */
package com.peltanex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.jalrovan.onvif.models.OnvifPacket;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JSONHelper lenient getters, IEnum lookups, OnvifPacket text/bytes conversion. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * A two-constant enum with ids 7 and 9 and lowercase labels, giving IEnum's lookups a known
     * table.
     */
    enum Kind implements IEnum.EnumInterface {
        FOO(7, "foo label"), BAR(9, "bar label");
        final int id; final String label;
        Kind(int id, String label) { this.id = id; this.label = label; }
        public int id() { return id; }
        public String label() { return label; }
    }

    @Test
    public void jsonHelperAcceptsNumbersStringsAndBooleans() throws Exception {
        JSONObject o = new JSONObject("{\"n\":5,\"s\":\"12\",\"b\":true,\"d\":2.5,\"x\":\"abc\"}");
        assertEquals(5, JSONHelper.getLong(o, "n", -1));
        // The lenient getters parse a numeric string and read true as 1.
        assertEquals(12, JSONHelper.getInt(o, "s", -1));
        assertEquals(1, JSONHelper.getInt(o, "b", -1));
        assertEquals(-1, JSONHelper.getLong(o, "missing", -1));
        // A nonzero number, whole or fractional, reads as true.
        assertTrue(JSONHelper.getBoolean(o, "n", false));
        assertTrue(JSONHelper.getBoolean(o, "d", false));
        // The opt variants return the default for text that is neither a number nor a boolean,
        // where the get variants below throw JSONException.
        assertEquals(3, JSONHelper.optInt(o, "x", 3));
        assertEquals(4, JSONHelper.optLong(o, "x", 4));
        assertTrue(JSONHelper.optBoolean(o, "x", true));
        try {
            JSONHelper.getInt(o, "x", 0);
            fail("a value that is neither number nor boolean must throw");
        } catch (JSONException expected) {
        }
        try {
            JSONHelper.getBoolean(o, "x", false);
            fail("a text that is no boolean or number must throw");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void enumLookupsByIdLabelAndPrefix() {
        // Lookup by id, or by label ignoring case. "bar_7" gives BAR and not FOO, which has id 7,
        // so the part before the underscore decides.
        assertEquals(Kind.BAR, IEnum.as(Kind.class, 9));
        assertEquals(Kind.FOO, IEnum.as(Kind.class, "FOO LABEL"));
        assertEquals(Kind.BAR, IEnum.as(Kind.class, "bar_7"));
        // With two keys, the unmatched id 99 falls back to the label, and the unmatched text
        // "nothing" falls back to id 9.
        assertEquals(Kind.FOO, IEnum.as(Kind.class, 99, "foo label"));
        assertEquals(Kind.BAR, IEnum.as(Kind.class, "nothing", 9));
        // identity returns the text after the colon, or an empty string when there is no colon.
        assertEquals("42", IEnum.identity(Kind.class, "FOO:42"));
        assertEquals("", IEnum.identity(Kind.class, "FOO"));
        // Id 1, empty text and an unknown name must each throw IllegalArgumentException; the loop
        // runs each lambda in turn.
        for (Runnable r : new Runnable[] {
                () -> IEnum.as(Kind.class, 1),
                () -> IEnum.as(Kind.class, ""),
                () -> IEnum.as(Kind.class, "zzz") }) {
            try {
                r.run();
                fail("no match must throw");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void onvifPacketConvertsEscapesBothWays() {
        // asciiToBytes reads backslash escapes: \0a is a hex byte, \r and \n give CR and LF, and
        // \ff gives 0xFF.
        assertArrayEquals(new byte[] {0x41, 0x0A, 0x42}, OnvifPacket.asciiToBytes("A\\0aB"));
        assertArrayEquals(new byte[] {0x0D, 0x0A, (byte) 0xFF}, OnvifPacket.asciiToBytes("\\r\\n\\ff"));
        // The raw newline is skipped, and the trailing \0, which has no second hex digit, comes
        // out as 0x30.
        assertArrayEquals(new byte[] {0x41, 0x30}, OnvifPacket.asciiToBytes("A\n\\0"));
        byte[] raw = {0x48, 0x0D, 0x0A, 0x05, (byte) 0xFF, 0x7E};
        // toAscii writes CR and LF as \r and \n, writes 0x05 and 0xFF as a backslash with two hex
        // digits, and keeps printable bytes. The text parses back to the same six bytes and holds
        // no raw newline.
        String text = new OnvifPacket().toAscii(raw);
        assertEquals("H\\r\\n\\05\\ff~", text);
        assertArrayEquals(raw, OnvifPacket.asciiToBytes(text));
        assertFalse(text.contains("\n"));
    }
}
