/*
 * Checks that Stream.fromData turns a four-entry payload into three streams, with the m3u8 entry
 * "b" first, then another adaptive stream, then the 1080 MP4, and that a null payload gives an
 * empty list rather than null.
 */
package com.ixrelio.vistaflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class StreamTest {
    @Test
    public void fromDataSortsByResolutionAndKnowsAdaptiveStreams() throws Exception {
        List<Stream> streams = Stream.fromData(new JSONObject("{\"streams\":["
                + "{\"id\":\"a\",\"url\":\"http://h/1080.mp4\",\"resolution\":1080,\"size\":\"300\",\"format\":\"MP4\"},"
                + "{\"id\":\"b\",\"url\":\"http://h/x.m3u8?t=1\",\"resolution\":0},"
                + "{\"id\":\"c\",\"url\":\"\",\"resolution\":480},"
                + "{\"id\":\"d\",\"url\":\"http://h/360.mp4\",\"resolution\":360,\"format\":\"DASH\"}]}"));
        assertEquals(3, streams.size());
        assertEquals("b", streams.get(0).id);
        // The test expects "b" to count as adaptive even though its URL has a query string after
        // ".m3u8".
        assertTrue(streams.get(0).isAdaptive());
        assertTrue(streams.get(1).isAdaptive());
        assertEquals("1080p", streams.get(2).label);
        // The size arrives as the string "300" and is expected back as the number 300.
        assertEquals(300, streams.get(2).size);
        assertFalse(streams.get(2).isAdaptive());
        assertTrue(Stream.fromData(null).isEmpty());
    }
}
