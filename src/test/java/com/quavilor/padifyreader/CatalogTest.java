/*
 * Checks the catalog feed call from the page's side. Each test starts the carousel and asks for a
 * feed address, through loadFeed or page.exec of publicationList. It then searches the text the
 * page received for success (S01) or failure (F09) callbacks, event payloads and stored state. The
 * offline tests depend on call order: a feed must be loaded and stored before setOnline(false) for
 * the stored copy to be served, and with nothing stored the page gets the failure callback plus
 * the error(5) event.
 */
package com.quavilor.padifyreader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavilor.padifyreader.util.PersistanceManager;

import org.junit.Test;

import java.io.File;

/**
 * J2: the page loads the catalog feed.
 */
public class CatalogTest extends AppHarness {

    @Test
    public void theFeedReachesThePageAndIsStored() throws Exception {
        startCarousel();

        // Callback ids count up per call, so the first feed load answers as PublicationHelper1 and
        // a second as PublicationHelper2, as the last-but-one test shows.
        String page = loadFeed(feedUrl("feed.json"));

        assertTrue(page.contains("S01 PublicationHelper1 {"));
        assertTrue(page.contains("\"id\":\"issue-2026-12\""));
        assertTrue(PersistanceManager.getString("feed").contains("issue-2026-12"));
    }

    @Test
    public void offlineThePageGetsTheStoredFeed() throws Exception {
        startCarousel();
        loadFeed(feedUrl("feed.json"));
        setOnline(false);

        // This address is never served, so any issue id found after the answer marker can only
        // come from the feed stored by the earlier load.
        String answer = page.exec("publicationList", args(feedUrl("not-served.json")));

        assertTrue(page.waitFor(answer).contains("S01 " + answer + " {"));
        // split(answer)[1] keeps only what arrived after this call's id, so text from the earlier
        // online load can't satisfy the check.
        assertTrue(page.received().split(answer)[1].contains("\"id\":\"issue-2026-11\""));
    }

    @Test
    public void offlineWithNoStoredFeedThePageGetsAnErrorAndEvent5() throws Exception {
        startCarousel();
        setOnline(false);

        String page = loadFeed(feedUrl("feed.json"));

        assertTrue(page.contains("F09 PublicationHelper1 "));
        assertTrue(page.contains(error(5)));
    }

    @Test
    public void aFeedThatCantBeDownloadedOrReadGivesTheErrorCallback() throws Exception {
        startCarousel();

        assertTrue(loadFeed(feedUrl("not-served.json")).contains("F09 PublicationHelper1 "));
        // This address serves a page that exists but is HTML rather than a feed, so reading it
        // fails, and it gets the next callback id.
        assertTrue(loadFeed(feedUrl("web/index.html")).contains("F09 PublicationHelper2 "));
    }

    @Test
    public void aNewFeedUrlFirstClearsTheUnpackedIssues() throws Exception {
        startCarousel();
        loadFeed(feedUrl("feed.json"));
        download(FREE);
        File issue = new File(app.getFilesDir(), "issue-2026-11/www/index.html");
        assertTrue(issue.exists());

        // The query makes a feed address that differs from the stored one, and that difference is
        // what clears the unpacked issue.
        String answer = page.exec("publicationList", args(feedUrl("feed.json?new")));
        // Matching the id plus a space waits for the callback line whatever its result, since only
        // the side effects are checked afterwards.
        page.waitFor(answer + " ");

        assertFalse(issue.exists());
        assertFalse(page.received().split(answer)[1].contains("\"status\":\"ready\""));
    }
}
