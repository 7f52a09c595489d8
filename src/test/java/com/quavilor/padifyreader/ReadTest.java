/*
 * Opens issues from the carousel page and checks the PublicationViewer this starts. The checks
 * cover which address its WebView loads, and which events go back to the carousel page when that
 * WebView reports finishing a load or an error. Web issues get their query object appended to the
 * address. The viewer's own page can bring the carousel back to the front.
 */
package com.quavilor.padifyreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.quavilor.padifyreader.activity.CarouselActivity;
import com.quavilor.padifyreader.activity.PublicationViewer;
import com.quavilor.padifyreader.start.Page;

import org.json.JSONObject;
import org.junit.Test;

/**
 * J4: an unpacked issue is read; J5: a web issue is opened; J12: the publication page goes back to
 * the shop front.
 */
public class ReadTest extends AppHarness {

    @Test
    public void theViewerLoadsTheUnpackedIssueAndTellsThePageHowItWent() throws Exception {
        startCarousel();
        loadFeed(feedUrl("feed.json"));
        download(FREE);

        page.exec("publicationOpen", args(FREE));
        PublicationViewer viewer = startedActivity(carousel, PublicationViewer.class);

        // Robolectric's shadow records the URL without loading it, so the load events are posted
        // by hand below.
        String loaded = shadowOf(viewer.getWebView()).getLastLoadedUrl();
        // The local copy loads from the app's files directory as a file: address.
        assertTrue(loaded.startsWith("file:///") && loaded.endsWith(app.getFilesDir() + "/issue-2026-11/www/index.html"));
        // Posting onPageFinished makes the viewer tell the carousel page publicationDidLoad with
        // the issue's uuid.
        viewer.getWebView().postMessage("onPageFinished", loaded);
        assertTrue(page.received().endsWith("app.trigger('publicationDidLoad',{'uuid':\"" + FREE + "\"})"));
        // An error report for the same address gives publicationOpenDidFail with that uuid.
        viewer.getWebView().postMessage("onReceivedError", new JSONObject().put("errorCode", -6).put("description", "refused").put("url", loaded));
        assertTrue(page.received().endsWith("app.trigger('publicationOpenDidFail',{'uuid':\"" + FREE + "\"})"));
        // Releasing the back key finishes the viewer.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void anIssueThatIsNotReadyGivesError3() throws Exception {
        startCarousel();
        loadFeed(feedUrl("feed.json"));

        // This issue was never downloaded, so opening it gives error 3 with the not-purchased
        // message.
        page.exec("publicationOpen", args(PAID));

        assertTrue(page.received().endsWith(error(3) + "\"message\":\"This publication has not been purchased yet!\"})"));
    }

    @Test
    public void aWebAddressOpensWithTheQueryAppendedAlsoWhenNoIssueHasIt() throws Exception {
        startCarousel();
        loadFeed(feedUrl("feed.json"));

        // The second argument is an object of query parameters; they are joined after the trailing
        // ?, and the space is form-encoded as +.
        page.exec("publicationOpenURL", "[\"" + feedUrl("web/index.html?") + "\",{\"page\":\"2\",\"q\":\"a b\"}]");
        PublicationViewer viewer = startedActivity(carousel, PublicationViewer.class);

        assertEquals(feedUrl("web/index.html?page=2&q=a+b"), shadowOf(viewer.getWebView()).getLastLoadedUrl());

        // An address that no issue in the feed uses, with a null query, loads unchanged and
        // reports an empty uuid when it finishes.
        page.exec("publicationOpenURL", args(feedUrl("web/other.html"), null));
        viewer = startedActivity(carousel, PublicationViewer.class);
        assertEquals(feedUrl("web/other.html"), shadowOf(viewer.getWebView()).getLastLoadedUrl());
        viewer.getWebView().postMessage("onPageFinished", feedUrl("web/other.html"));
        assertTrue(page.received().endsWith("app.trigger('publicationDidLoad',{'uuid':\"\"})"));
    }

    @Test
    public void thePublicationPageBringsTheShopFrontBack() throws Exception {
        startCarousel();
        loadFeed(feedUrl("feed.json"));
        page.exec("publicationOpenURL", args(feedUrl("web/index.html?"), null));
        PublicationViewer viewer = startedActivity(carousel, PublicationViewer.class);

        // shopFrontView is called from the viewer's own page, not from the carousel page.
        new Page(viewer.getWebView()).exec("shopFrontView", "[]");

        Intent shopFront = shadowOf(viewer).getNextStartedActivity();
        assertEquals(CarouselActivity.class.getName(), shopFront.getComponent().getClassName());
        // Only FLAG_ACTIVITY_CLEAR_TOP is set, so the existing carousel is brought back and
        // activities above it, the viewer included, are cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shopFront.getFlags());
        // The carousel slides in from the left as the enter animation.
        assertEquals(R.anim.activity_move_in_from_left, shadowOf(viewer).getPendingTransitionEnterAnimationResourceId());
    }
}
