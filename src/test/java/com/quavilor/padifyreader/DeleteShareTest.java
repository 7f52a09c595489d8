/*
 * Covers deleting a downloaded issue and sharing an article address. Deletion is checked through
 * three things: the status events the page receives, the files under the app's files directory and
 * the stored feed. Sharing is checked through the activities the carousel and the app start, and
 * through the toast shown once Robolectric refuses unresolved activities.
 */
package com.quavilor.padifyreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quavilor.padifyreader.util.PersistanceManager;
import com.quavilor.padifyreader.util.SharingUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * J6: an issue is deleted; J11: an article is shared.
 */
public class DeleteShareTest extends AppHarness {

    @Test
    public void deletingClearsTheIssueAndStoresTheFeed() throws Exception {
        startCarousel();
        loadFeed(feedUrl("feed.json"));
        download(FREE);

        page.exec("publicationDelete", args(FREE));
        // Waits until the available status arrives, then checks that clearing came before it.
        String events = page.waitFor(status(FREE, "available"));

        assertTrue(events.indexOf(status(FREE, "clearing")) < events.indexOf(status(FREE, "available")));
        assertFalse(new File(app.getFilesDir(), "issue-2026-11/www").exists());
        // The stored feed, and not just the page, must stop marking the issue as ready.
        assertFalse(PersistanceManager.getString("feed").contains("\"status\":\"ready\""));
    }

    @Test
    public void sharingOffersTheAddressToOtherAppsOrSaysNoneTakesIt() throws Exception {
        startCarousel();

        page.exec("shareArticle", "[{\"url\":\"http://127.0.0.1/article\"}]");
        Intent chooser = shadowOf(carousel).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1/article", send.getStringExtra(Intent.EXTRA_TEXT));

        // The direct call with the application context also ends in a chooser, so sharing doesn't
        // depend on the carousel activity.
        SharingUtil.shareArticle(app, "http://127.0.0.1/article");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

        // With checkActivities(true), starting an activity that nothing declares throws
        // ActivityNotFoundException, and the share call answers that with the toast.
        shadowOf(app).checkActivities(true);
        page.exec("shareArticle", "[{\"url\":\"http://127.0.0.1/article\"}]");
        assertEquals("No app can share this article", ShadowToast.getTextOfLatestToast());
    }
}
