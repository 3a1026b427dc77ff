package com.ixrelio.vistaflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The app's API classes against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    static { StandIn.start(); }

    private static List<Title> titles(JSONObject data) {
        List<Title> out = new ArrayList<>();
        Title.collect(data, out, new HashSet<>());
        return out;
    }

    @Test
    public void homeFeedGivesHeroAndShelves() {
        Title.HomeData home = Title.parseHome(StandIn.<JSONObject>await(MovieBox::homeFeed));
        assertFalse(home.hero.isEmpty());
        assertTrue(home.sections.size() >= 2);
        assertTrue(home.sections.get(0).items.size() >= 5);
    }

    @Test
    public void searchFiltersByKeywordAndPages() {
        List<Title> harbor = titles(StandIn.<JSONObject>await(cb -> MovieBox.search("harbor", 1, 30, cb)));
        assertFalse(harbor.isEmpty());
        for (Title t : harbor) assertTrue(t.title.toLowerCase().contains("harbor"));
        // MovieBox asks for at least 20 a page: the 15 titles fill page 1 and leave page 2 empty.
        assertEquals(15, titles(StandIn.<JSONObject>await(cb -> MovieBox.search("", 1, 3, cb))).size());
        assertTrue(titles(StandIn.<JSONObject>await(cb -> MovieBox.search("", 2, 3, cb))).isEmpty());
    }

    @Test
    public void detailGivesSeasonsCastAndRelated() {
        MovieBox.Detail series = StandIn.await(cb -> MovieBox.detail("2001", cb));
        assertTrue(series.series);
        assertEquals(2, series.seasons.size());
        assertFalse(series.cast.isEmpty());
        assertFalse(series.related.isEmpty());
    }

    @Test
    public void playGivesStreamsAndSubtitles() {
        MovieBox.PlayResult r = StandIn.await(cb -> MovieBox.play("1001", "", 0, 0, cb));
        assertFalse(r.streams.isEmpty());
        assertFalse(r.subs.isEmpty());
    }

    @Test
    public void aRefusedTokenIsReplaced() {
        assertFalse(titles(StandIn.<JSONObject>await(cb -> MovieBox.search("lights", 1, 5, cb))).isEmpty());
        StandIn.server.revokeTokens();
        assertFalse(titles(StandIn.<JSONObject>await(cb -> MovieBox.search("lights", 1, 5, cb))).isEmpty());
    }

    @Test
    public void musicAndNovelsSearch() {
        AtomicReference<List<MusicApi.Track>> songs = new AtomicReference<>();
        MusicApi.search("", 1, new MusicApi.Callback<List<MusicApi.Track>>() {
            @Override public void ok(List<MusicApi.Track> value) { songs.set(value); }
            @Override public void error(String message) { throw new AssertionError(message); }
        });
        StandIn.waitFor(() -> songs.get() != null);
        assertFalse(songs.get().isEmpty());

        AtomicReference<Object> novels = new AtomicReference<>(), chapters = new AtomicReference<>(), text = new AtomicReference<>();
        NovelApi.search("cultivation", callback(novels));
        StandIn.waitFor(() -> novels.get() != null);
        @SuppressWarnings("unchecked") NovelApi.Novel novel = ((List<NovelApi.Novel>) novels.get()).get(0);
        NovelApi.chapters(novel.id, callback(chapters));
        StandIn.waitFor(() -> chapters.get() != null);
        @SuppressWarnings("unchecked") List<NovelApi.Chapter> list = (List<NovelApi.Chapter>) chapters.get();
        assertEquals(3, list.size());
        NovelApi.chapter(list.get(0), callback(text));
        StandIn.waitFor(() -> text.get() != null);
        assertTrue(((String) text.get()).length() > 20);
    }

    private static <T> NovelApi.Callback<T> callback(AtomicReference<Object> out) {
        return new NovelApi.Callback<T>() {
            @Override public void ok(T value) { out.set(value); }
            @Override public void error(String message) { throw new AssertionError(message); }
        };
    }

    @Test
    public void footballLeaguesMatchesDetailAndNews() {
        assertTrue(StandIn.<List<Sport.League>>await(Sport::leagues).size() >= 4);
        long now = System.currentTimeMillis();
        List<Sport.Group> today = StandIn.await(cb -> Sport.dayMatches(now - 12 * 3600_000L, now + 12 * 3600_000L, cb));
        assertFalse(today.isEmpty());
        Sport.Match first = today.get(0).matches.get(0);
        Sport.Match detail = StandIn.await(cb -> Sport.matchDetail(first.id, cb));
        assertEquals(first.id, detail.id);
        List<Sport.NewsItem> news = StandIn.await(Sport::news);
        assertFalse(news.isEmpty());
        Sport.Article article = StandIn.await(cb -> Sport.article(news.get(0).href, cb));
        assertFalse(article.body.isEmpty());
    }

    @Test
    public void updateCheckReportsTheServedVersion() {
        AppUpdater.Info info = StandIn.await(cb -> AppUpdater.check(RuntimeEnvironment.getApplication(), cb));
        assertEquals("99.0", info.latest);
        assertTrue(info.hasUpdate);
        assertNotNull(info.downloadUrl);
    }
}
