/*
 * Runs the same search twice, with the server's tokens revoked in between. Each search must still
 * yield at least one title card through Title.collect, so the second search passes only if a
 * refused token is replaced and the request retried.
 */
package com.ixrelio.vistaflix;

import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** What no job test reaches: MovieBox replaces a token the server refuses. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    static { StandIn.start(); }

    private static List<Title> titles(JSONObject data) {
        List<Title> out = new ArrayList<>();
        Title.collect(data, out, new HashSet<>());
        return out;
    }

    @Test
    public void aRefusedTokenIsReplaced() {
        assertFalse(titles(StandIn.<JSONObject>await(cb -> MovieBox.search("lights", 1, 5, cb))).isEmpty());
        StandIn.server.revokeTokens();
        assertFalse(titles(StandIn.<JSONObject>await(cb -> MovieBox.search("lights", 1, 5, cb))).isEmpty());
    }
}
