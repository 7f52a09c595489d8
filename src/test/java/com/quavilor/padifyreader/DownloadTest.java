/*
 * Downloads issues from the page through the carousel, then checks the order of events the page
 * receives, the unpacked files and the stored status. Error reporting is driven by errors.json,
 * whose issues each fail in their own way and give their own error code. Error 3 comes from asking
 * again for an issue that is already ready. An issue in update state opens its installed copy when
 * offline instead of starting the download service.
 */
package com.quavilor.padifyreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.quavilor.padifyreader.activity.PublicationViewer;
import com.quavilor.padifyreader.model.PublicationState;
import com.quavilor.padifyreader.net.PublicationManager;

import org.junit.Test;

import java.io.File;

/**
 * J3: an issue is downloaded and unpacked; J14: the download service's reports (results 2, 4 and
 * 5) reach the page.
 */
public class DownloadTest extends AppHarness {

    @Test
    public void theIssueIsDownloadedAndUnpackedWithProgressAndStatusEvents() throws Exception {
        startCarousel();
        loadFeed(feedUrl("feed.json"));

        String page = download(FREE);

        // Event order comes from positions in the received text; indexOf gives -1 for a missing
        // event, which the first check rules out for downloading and the chain of < comparisons
        // catches for the rest.
        int downloading = page.indexOf(status(FREE, "downloading"));
        int done = page.indexOf("app.trigger(\"downloadProgress\", {\"id\":\"issue-2026-11\",\"percent\":100})");
        int unpacking = page.indexOf(status(FREE, "unpacking"));
        int ready = page.indexOf(status(FREE, "ready"));
        assertTrue(downloading >= 0 && downloading < done && done < unpacking && unpacking < ready);
        assertTrue(new File(app.getFilesDir(), "issue-2026-11/www/index.html").exists());
    }

    @Test
    public void failuresAreSentAsErrorEventsAndLeaveTheIssueAvailable() throws Exception {
        startCarousel();
        loadFeed(feedUrl("errors.json"));

        // Each uuid in errors.json fails differently, and each must give the page its own error
        // code: 1, 0 and 2 in turn.
        assertTrue(download("u-huge").contains(error(1)));
        assertTrue(download("u-missing").contains(error(0)));
        String page = download("u-broken");
        assertTrue(page.contains(error(2)));
        // After a failure the last event is the return to available, and the in-memory publication
        // agrees.
        assertTrue(page.endsWith(status("u-broken", "available")));
        assertEquals(PublicationState.available, PublicationManager.getPublicationByUuid("u-broken").getStatus());
    }

    @Test
    public void anIssueNeitherAvailableNorUpdatableGivesError3() throws Exception {
        startCarousel();
        loadFeed(feedUrl("feed.json"));
        // After this download the issue is ready, so a second request finds it neither available
        // nor updatable.
        download(FREE);

        page.exec("publicationDownload", args(FREE));

        assertTrue(page.received().endsWith(error(3) + "\"message\":\"You are not authorized to download this publication\"})"));
    }

    @Test
    public void offlineWithAnUpdatePendingTheInstalledCopyOpens() throws Exception {
        startCarousel();
        loadFeed(feedUrl("feed.json"));
        download(FREE);
        // Overwriting the stored modified date for this uuid makes the next feed load see the
        // served copy as changed, which puts the issue in update state, as the assert below
        // confirms.
        app.getSharedPreferences("modifiedDatesForUUID", Context.MODE_PRIVATE).edit().putString(FREE, "older").commit();
        loadFeed(feedUrl("feed.json"));
        assertEquals(PublicationState.update, PublicationManager.getPublicationByUuid(FREE).getStatus());
        setOnline(false);

        page.exec("publicationDownload", args(FREE));

        Intent viewer = shadowOf(carousel).getNextStartedActivity();
        assertEquals(PublicationViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(FREE, viewer.getStringExtra("publication_uuid"));
        // The installed copy opens without any download service being started.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
