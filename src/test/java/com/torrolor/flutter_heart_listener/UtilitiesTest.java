/*
 * Checks two utilities: ThreeDesUtil, which must round-trip text, encode the same text differently
 * on each call, still read an older message and give null for empty text; and the bean Test's main
 * method, whose console output is captured by swapping System.out.
 */
package com.torrolor.flutter_heart_listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrolor.flutter_heart_listener.tools.ThreeDesUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /** U1 */
    @Test
    public void threeDesRoundTripsTextAndGivesNullForEmptyText() {
        String encoded = ThreeDesUtil.encode("心音 DS88 2021-02-08 12:12:12");
        // The encoded form may hold only letters, digits, '.' and '_', with '=' padding allowed
        // only at the end.
        assertTrue(encoded.matches("[A-Za-z0-9._]+=*"));
        assertEquals("心音 DS88 2021-02-08 12:12:12", ThreeDesUtil.decode(encoded));
        assertNotEquals(encoded, ThreeDesUtil.encode("心音 DS88 2021-02-08 12:12:12"));
        // a message from before the random IV, with the built-in key and IV
        assertEquals("DS88 2021-02-08", ThreeDesUtil.decode("MBbH3wWZmzhdVNxrvEgPng=="));
        assertNull(ThreeDesUtil.encode(""));
        assertNull(ThreeDesUtil.decode(""));
    }

    /** U2 */
    @Test
    public void beanTestPrintsTheMatchAndTheStamp() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once, and the finally below puts the
        // real stream back even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            com.torrolor.flutter_heart_listener.bean.Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("true" + System.lineSeparator() + "20170607135112" + System.lineSeparator(), printed.toString());
    }
}
