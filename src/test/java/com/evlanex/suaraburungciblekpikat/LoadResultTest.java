/*
 * Checks LoadResult.parse on a stream server's status line: six comma-separated numbers followed
 * by a title, either on its own or inside the body of an HTML page. A page body has its HTML
 * entities decoded in the title. Any input that does not hold such a line gives back the shared
 * LoadResult.empty() instance, which is why assertSame is used.
 */
package com.evlanex.suaraburungciblekpikat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The rules of a live stream server's "7.html" status line.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadResultTest {

    @Test
    public void aStatusLineGivesItsSevenFieldsInOrder() {
        // Only the first six commas split fields; everything after the sixth, commas included, is
        // the song title.
        LoadResult result = LoadResult.parse("12,1,40,100,9,128,Bird songs, volume 2, side A");
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.serverStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Bird songs, volume 2, side A", result.getSongTitle());
    }

    @Test
    public void theLineIsReadFromTheBodyOfAPage() {
        LoadResult result = LoadResult.parse("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>3,0,5,32,4,64,Kicau &amp; ciblek</BODY></html>\n");
        assertEquals(3, result.currentListeners);
        assertEquals(0, result.serverStatus);
        assertEquals(64, result.bitrate);
        assertEquals("Kicau & ciblek", result.getSongTitle());
    }

    @Test
    public void whatIsNotAStatusLineGivesTheEmptyResult() {
        // Fails on "many" where a number is due; the next line has only six fields and no title.
        assertSame(LoadResult.empty(), LoadResult.parse("12,1,40,many,9,128,Song"));
        assertSame(LoadResult.empty(), LoadResult.parse("12,1,40,100,9,128"));
        assertSame(LoadResult.empty(), LoadResult.parse("<html><head><title>Welcome</title></head>"
                + "<body><p>It works.</p></body></html>"));
        assertSame(LoadResult.empty(), LoadResult.parse(""));
    }
}
