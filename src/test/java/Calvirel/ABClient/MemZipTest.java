/*
 * Checks MemZip round trips, both as a Base64 string and as raw bytes, and the cap on inflated
 * length: the given size, or thirty times the deflated input when the size is -1.
 */
package Calvirel.ABClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Test;

public class MemZipTest
{
    @Test
    public void inflateOfDeflateGivesTheInputBack()
    {
        String text = "AutobahnClient ".repeat(100);
        byte[] deflated = Base64.decode(MemZip.Deflate(text, 200), Base64.NO_WRAP);
        assertEquals(text, new String(MemZip.Inflate(deflated, text.length()), StandardCharsets.UTF_8));
        // a megabyte that does not compress
        byte[] random = new byte[1 << 20];
        new Random(1).nextBytes(random);
        assertArrayEquals(random, MemZip.Inflate(MemZip.Deflate(random), random.length));
    }

    @Test
    public void inflateIsCappedAtTheSizeOrThirtyTimesTheInput()
    {
        byte[] zeros = new byte[100000];
        byte[] deflated = MemZip.Deflate(zeros);
        assertArrayEquals(new byte[10], MemZip.Inflate(deflated, 10));
        // 100000 zero bytes deflate to so few bytes that thirty times that length is far below
        // 100000, so the output is cut at the cap.
        assertEquals(deflated.length * 30, MemZip.Inflate(deflated, -1).length);
    }
}
