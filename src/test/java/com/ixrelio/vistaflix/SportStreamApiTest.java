package com.ixrelio.vistaflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SportStreamApiTest {
    @Test
    public void eventJsonStringReadsBackAsTheSameEvent() throws Exception {
        SportStreamApi.Event e = new SportStreamApi.Event();
        e.category = "Cricket"; e.name = "Test Series"; e.teamA = "India"; e.teamAFlag = "http://f/in.png";
        e.teamB = "Australia"; e.teamBFlag = "http://f/au.png"; e.date = "16 Dec"; e.time = "18:00";
        e.status = "live"; e.links = "101,102"; e.linkNames = new JSONArray("[\"Sky\",\"Willow\"]");
        e.startMs = 1765900000000L; e.endMs = 1765910000000L; e.footballFallback = true;
        SportStreamApi.Event back = SportStreamApi.Event.fromJsonString(e.toJsonString());
        assertEquals("Cricket|Test Series|India|http://f/in.png|Australia|http://f/au.png|16 Dec|18:00|live|101,102",
                String.join("|", back.category, back.name, back.teamA, back.teamAFlag, back.teamB, back.teamBFlag,
                        back.date, back.time, back.status, back.links));
        assertEquals("[\"Sky\",\"Willow\"]", back.linkNames.toString());
        assertEquals(1765900000000L, back.startMs);
        assertEquals(1765910000000L, back.endMs);
        assertTrue(back.footballFallback && back.live());
        assertEquals("India vs Australia", back.displayName());
        // No extra or an unreadable one gives an empty event, never null.
        assertEquals("", SportStreamApi.Event.fromJsonString(null).links);
        assertEquals("", SportStreamApi.Event.fromJsonString("oops").displayName());
    }
}
