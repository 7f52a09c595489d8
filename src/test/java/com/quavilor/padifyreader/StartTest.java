/*
 * Checks what a launcher start sets up. The carousel's WebView loads the bundled index page with
 * the PublicationHelper plugin, the billing and subscription managers exist, the daily alarm is
 * scheduled and a first restore of transactions has run. The file also checks that the
 * application's onCreate sets a download left running before a restart back to available. Finally,
 * it checks that web contents debugging stays off, read through a custom WebView shadow.
 */
package com.quavilor.padifyreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.webkit.WebView;

import com.quavilor.padifyreader.model.PublicationState;
import com.quavilor.padifyreader.net.PublicationManager;
import com.quavilor.padifyreader.net.PublicationStorageHelper;
import com.quavilor.padifyreader.plugin.PublicationHelper;
import com.quavilor.padifyreader.util.PersistanceManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * J1: the app starts from the launcher.
 */
public class StartTest extends AppHarness {

    @Test
    public void carouselLoadsTheCatalogWithThePluginAndStartsBillingAndTheAlarm() throws Exception {
        startCarousel();

        assertEquals("file:///android_asset/index.html", shadowOf(carousel.getWebView()).getLastLoadedUrl());
        assertTrue(carousel.getWebView().pluginManager.getPlugin("PublicationHelper") instanceof PublicationHelper);
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertNotNull(carousel.getPurchaseManager());
        assertNotNull(carousel.getSubscriptionManager());
        // The store's billing-supported answer reached GooglePurchaseManager, which then restored
        // the transactions once.
        assertTrue(PersistanceManager.getBoolean("already_restored_transactions"));
    }

    @Test
    public void aDownloadLeftRunningIsAvailableAgainAtTheNextStart() throws Exception {
        startCarousel();
        loadFeed(feedUrl("feed.json"));
        // The status is set in memory and then saved with every publication, as an interrupted
        // download would leave it.
        PublicationManager.getPublicationByUuid(FREE).setStatus(PublicationState.downloading);
        PublicationStorageHelper.savePublicationFeeds(PublicationStorageHelper.getAllPublication());

        newStart();
        // Calling onCreate again runs the app's startup, which must find the saved downloading
        // status and reset it.
        app.onCreate();

        assertEquals(PublicationState.available, PublicationManager.getPublicationByUuid(FREE).getStatus());
    }

    /**
     * Records the app's web contents debugging switch, which Robolectric's WebView drops.
     */
    @Implements(WebView.class)
    public static class DebuggingSwitch extends ShadowWebView {
        /**
         * Static, because the shadowed setter is static; it stays false unless the app turns the
         * switch on.
         */
        static boolean enabled;

        /**
         * Under this test's Config, this replaces WebView's static setter and records the value it
         * receives.
         */
        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            enabled = on;
        }
    }

    @Test
    @Config(shadows = DebuggingSwitch.class)
    public void aBuildThatIsNotDebuggableKeepsWebContentsDebuggingOff() {
        // A build without the debuggable flag must leave the switch off.
        assertFalse(DebuggingSwitch.enabled);
    }
}
