/*
 * Fetches a list of sport events and the playable channels for one event from a configurable host,
 * turning each JSON array into Event or Channel objects. load and loadChannels each read the host
 * from Prefs on the calling thread, then give MovieBox.async a background task and the caller's
 * callback. Both tasks use get, which sends an HTTP GET asking for JSON and parses the reply.
 * loadChannels sends the event's links text, so its Event should come from load or fromJsonString.
 * toJsonString and fromJsonString write and read the host's own keys, so an Event can be stored as
 * text and rebuilt.
 */
package com.ixrelio.vistaflix;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sport Stream client: the event list and an event's channels from the host set in
 * Prefs.sportStreamHost, run through MovieBox.async and delivered on the main thread.
 */
public final class SportStreamApi {

    private SportStreamApi() { }

    public static final class Event {
        /**
         * Every text field starts as an empty string, so displayName, ended and live can call
         * isEmpty without null checks.
         */
        public String category = "", name = "", teamA = "", teamAFlag = "", teamB = "", teamBFlag = "";
        public String date = "", time = "", status = "", links = "";
        public JSONArray linkNames = new JSONArray();
        /**
         * A value of 0 means no time is known, and ended and live then never decide from it.
         */
        public long startMs, endMs;
        public boolean footballFallback;

        /** The status decides when set ("live"/"upcoming"/"finished"); otherwise the times, as Sport.Match does. */
        public boolean ended() {
            // A non-empty status overrides the clock. For example, status "upcoming" gives false
            // even after endMs has passed.
            if (!status.isEmpty()) return "finished".equalsIgnoreCase(status);
            return endMs > 0 && System.currentTimeMillis() >= endMs;
        }

        public boolean live() {
            if (!status.isEmpty()) return "live".equalsIgnoreCase(status);
            // With startMs in the past and endMs 0, ended returns false, so the event counts as
            // live indefinitely.
            return startMs > 0 && System.currentTimeMillis() >= startMs && !ended();
        }

        public String displayName() {
            // Teams "A" and "B" give "A vs B". If either team is empty, the name is used, then the
            // category.
            if (!teamA.isEmpty() && !teamB.isEmpty()) return teamA + " vs " + teamB;
            return !name.isEmpty() ? name : category;
        }

        /** Same keys as the host's event objects, so {@link #fromJsonString} reads it back. */
        public String toJsonString() {
            JSONObject o = new JSONObject();
            // The keys are constants and no double values are written, so the declared
            // JSONException is not expected here.
            try {
                o.put("category", category).put("name", name).put("teamA", teamA).put("teamAFlag", teamAFlag)
                        .put("teamB", teamB).put("teamBFlag", teamBFlag).put("date", date).put("time", time)
                        .put("startMs", startMs).put("endMs", endMs).put("status", status).put("links", links)
                        .put("linkNames", linkNames).put("footballFallback", footballFallback);
            } catch (JSONException ignored) {
            }
            return o.toString();
        }

        /** Rebuilds an event from toJsonString; null or unreadable text gives an empty Event. */
        public static Event fromJsonString(String json) {
            if (json == null) return new Event();
            try {
                return from(new JSONObject(json));
            } catch (JSONException e) {
                return new Event();
            }
        }

        /**
         * Missing numbers read as 0 and a missing flag reads as false. Without a linkNames array,
         * the empty default array stays.
         */
        static Event from(JSONObject o) {
            Event e = new Event();
            e.category = Title.str(o, "category");
            e.name = Title.str(o, "name");
            e.teamA = Title.str(o, "teamA");
            e.teamAFlag = Title.str(o, "teamAFlag");
            e.teamB = Title.str(o, "teamB");
            e.teamBFlag = Title.str(o, "teamBFlag");
            e.date = Title.str(o, "date");
            e.time = Title.str(o, "time");
            e.status = Title.str(o, "status");
            e.links = Title.str(o, "links");
            JSONArray names = o.optJSONArray("linkNames");
            if (names != null) e.linkNames = names;
            e.startMs = o.optLong("startMs");
            e.endMs = o.optLong("endMs");
            e.footballFallback = o.optBoolean("footballFallback");
            return e;
        }
    }

    public static final class Channel {
        public String name = "", tag = "", link = "", streamOptions = "", referer = "", api = "", scheme = "";
    }

    public static MovieBox.Handle load(final Context ctx, MovieBox.Callback<List<Event>> cb) {
        // No separator is added between host and path, so any trailing slash must come from the
        // stored host value.
        final String url = Prefs.sportStreamHost(ctx) + "events";
        return MovieBox.async(cancel -> {
            // A reply without an "events" array gives an empty list rather than an error, and
            // entries that are not objects are skipped.
            JSONArray a = get(cancel, url, "Sport events").optJSONArray("events");
            List<Event> out = new ArrayList<>();
            if (a != null) for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) out.add(Event.from(o));
            }
            return out;
        }, cb);
    }

    public static MovieBox.Handle loadChannels(final Context ctx, final Event event,
                                               MovieBox.Callback<List<Channel>> cb) {
        // The host is read before the task starts, so the background lambda captures only this
        // string and the event.
        final String host = Prefs.sportStreamHost(ctx);
        return MovieBox.async(cancel -> {
            JSONArray a = get(cancel, MovieBox.url(host, "channels",
                    MovieBox.params("links", event.links.trim())), "Sport channels").optJSONArray("channels");
            List<Channel> out = new ArrayList<>();
            if (a != null) for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                Channel c = new Channel();
                // The link is trimmed before the emptiness check, so a link made only of
                // whitespace is also dropped.
                c.link = Title.str(o, "link").trim();
                // A channel without a link has nothing to play.
                if (c.link.isEmpty()) continue;
                c.name = Title.str(o, "name");
                c.tag = Title.str(o, "tag");
                c.streamOptions = Title.str(o, "streamOptions");
                c.referer = Title.str(o, "referer");
                c.api = Title.str(o, "api");
                c.scheme = Title.str(o, "scheme");
                out.add(c);
            }
            return out;
        }, cb);
    }

    /**
     * Shared by both loaders: the cancel handle goes to send so the request can be stopped, and
     * operation is the label given to parseJson.
     */
    private static JSONObject get(MovieBox.Handle cancel, String url, String operation) throws Exception {
        MovieBox.Resp resp = MovieBox.send(cancel, MovieBox.rb(url, MovieBox.params(
                "User-Agent", MovieBox.UA, "Accept", "application/json")).get().build(), 2);
        return MovieBox.parseJson(resp, operation);
    }
}
