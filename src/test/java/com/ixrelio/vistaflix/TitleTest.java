/*
 * Checks three of Title's JSON helpers: how imageUrl picks a URL from several keys and value
 * shapes, how collect gathers titles at any depth while skipping ids it has already seen, and that
 * parseHome gives lists even for a null payload.
 */
package com.ixrelio.vistaflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TitleTest {
    @Test
    public void imageUrlTakesTheFirstUsableForm() throws Exception {
        JSONObject o = new JSONObject("{\"bad\":\"ftp://x/a.png\",\"obj\":{\"url\":\"//cdn.x/o.png\"},"
                + "\"arr\":[\"\",{\"url\":\"https://cdn.x/a.png\"}],\"plain\":\"http://cdn.x/p.png\"}");
        // "bad" is passed over because it is an ftp URL. The protocol-relative "//cdn.x/o.png"
        // inside the "obj" object then comes back with "https:" in front, before "plain" is
        // reached.
        assertEquals("https://cdn.x/o.png", Title.imageUrl(o, "bad", "obj", "plain"));
        // The missing key is skipped, and inside "arr" the empty first element gives way to the
        // url of the next element.
        assertEquals("https://cdn.x/a.png", Title.imageUrl(o, "missing", "arr"));
        assertEquals("http://cdn.x/p.png", Title.imageUrl(o, "bad", "plain"));
        // When no key yields a usable URL, the result is the empty string, not null.
        assertEquals("", Title.imageUrl(o, "bad"));
        // The blank genre " " is dropped, and the rest are joined with a bare comma.
        assertEquals("a,b", Title.genreText(new JSONObject("{\"genre\":[\"a\",\" \",\"b\"]}")));
    }

    @Test
    public void collectWalksNestedNodesAndSkipsSeenIds() throws Exception {
        JSONObject data = new JSONObject("{\"items\":[{\"subjectId\":\"1\",\"title\":\"One\",\"subjectType\":2,"
                + "\"releaseDate\":\"2019-05-01\",\"hasResource\":false,\"genre\":\"Drama\"},"
                + "{\"subject\":{\"subjectId\":\"2\",\"title\":\"Two\"}},"
                + "{\"wrap\":{\"list\":[{\"subjectId\":\"1\",\"title\":\"Again\"},{\"subjectId\":\"3\",\"title\":\"Three\"}]}},"
                + "{\"subjectId\":\"4\"}]}");
        List<Title> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Marking id 3 as seen before the call means the nested "Three" must not be collected.
        seen.add("3");
        Title.collect(data, out, seen);
        // Only two titles come out: "Again" repeats id 1, which was already collected; id 3 was
        // seen beforehand; and the bare entry with id 4 is expected to be left out.
        assertEquals(2, out.size());
        Title one = out.get(0);
        assertEquals("One", one.title);
        assertEquals("2019", one.year);
        // subjectType 2 is expected to mark the title as a series.
        assertTrue(one.isSeries);
        assertFalse(one.hasResource);
        assertEquals("Two", out.get(1).title);
        // "Two" has no hasResource field, and the test expects true in that case.
        assertTrue(out.get(1).hasResource);
    }

    @Test
    public void parseHomeNeverReturnsNullLists() throws Exception {
        // A null payload must still give empty hero and section lists, so callers need no null
        // checks.
        Title.HomeData empty = Title.parseHome(null);
        assertTrue(empty.hero.isEmpty() && empty.sections.isEmpty());
        Title.HomeData home = Title.parseHome(new JSONObject("{\"hero\":[{\"subjectId\":\"9\",\"title\":\"Hero\"}],"
                + "\"sections\":[{\"title\":\"Soon\",\"comingSoon\":true,\"items\":[{\"subjectId\":\"9\",\"title\":\"Hero\"}]}]}"));
        assertEquals("Hero", home.hero.get(0).title);
        assertEquals("Soon", home.sections.get(0).title);
        assertTrue(home.sections.get(0).comingSoon);
        // Id 9 is both the hero and the section's only item. The section still keeps it, so titles
        // in the hero are not removed from sections.
        assertEquals(1, home.sections.get(0).items.size());
    }
}
