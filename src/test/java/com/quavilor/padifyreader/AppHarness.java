package com.quavilor.padifyreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.quavilor.padifyreader.activity.BaseCordovaActivity;
import com.quavilor.padifyreader.activity.CarouselActivity;
import com.quavilor.padifyreader.inapp.google.ResponseHandler;
import com.quavilor.padifyreader.net.PublicationStorageHelper;
import com.quavilor.padifyreader.start.Host;
import com.quavilor.padifyreader.start.Page;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Starts the app as the launcher does, with the store and feed server stand-ins, and plays its
 * catalog page. Robolectric keeps static fields between tests, so each test begins as a new start
 * of the app: no stored feed cached, no carousel, no purchase observer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * Issue uuids shared by the tests.
     */
    protected static final String FREE = "7d3c9a52-0b1e-4c1f-9a57-2026110000001";
    protected static final String PAID = "7d3c9a52-0b1e-4c1f-9a57-2026120000001";
    protected static final String WEB = "7d3c9a52-0b1e-4c1f-9a57-2026110000002";

    /**
     * Chosen once per test class; feedUrl builds every feed address on it.
     */
    private static int port;
    private static Process feedServer;

    protected Application app;
    protected MarketBillingServiceStandIn store;
    protected CarouselActivity carousel;
    protected Page page;

    @BeforeClass
    public static void startFeedServer() throws Exception {
        port = Host.freePort();
        // One feed server per test class serves the files under src/test/resources/feeds.
        feedServer = Host.startFeedServer(port, new File("src/test/resources/feeds").getAbsolutePath());
    }

    @AfterClass
    public static void stopFeedServer() {
        // Stops the server process so the next class can start its own.
        feedServer.destroy();
    }

    @Before
    public void newStart() throws Exception {
        // Clears the static publication cache by reflection so each test reads its feed anew.
        Field cache = PublicationStorageHelper.class.getDeclaredField("publicationList");
        cache.setAccessible(true);
        cache.set(null, null);
        // Stops an observer from an earlier test from receiving this test's billing results.
        ResponseHandler.register(null);
        PadifyReaderApp.setCarouselContext(null);
        app = RuntimeEnvironment.getApplication();
        store = registerStore();
    }

    protected MarketBillingServiceStandIn registerStore() {
        return Host.registerStore(app);
    }

    protected static String feedUrl(String name) {
        return "http://127.0.0.1:" + port + "/" + name;
    }

    /**
     * Launches the carousel and waits past its 3-second purchase-manager timer.
     */
    protected CarouselActivity startCarousel() throws InterruptedException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        carousel = Robolectric.buildActivity(CarouselActivity.class, launcher).setup().get();
        // The carousel makes its purchase manager after a 3-second timer. The loop then waits up
        // to 5 more seconds, 100 times 50 ms.
        Thread.sleep(3000);
        for (int i = 0; i < 100 && carousel.getSubscriptionManager() == null; i++) {
            Thread.sleep(50);
        }
        // Runs the main-looper tasks posted during the wait.
        idle();
        page = new Page(carousel.getWebView());
        return carousel;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String args(Object... values) {
        return new JSONArray(java.util.Arrays.asList(values)).toString();
    }

    /**
     * The page loads a feed and waits for its answer.
     */
    protected String loadFeed(String url) throws InterruptedException {
        // The exec's result followed by a space is the text waited for.
        return page.waitFor(page.exec("publicationList", args(url)) + " ");
    }

    /**
     * The page asks for a download, and the host runs the download service it started.
     */
    protected String download(String uuid) throws Exception {
        page.exec("publicationDownload", args(uuid));
        // The download runs in a started service, which the host runs here. idle then delivers
        // what the service posted to the main looper.
        Host.runStartedServices(app);
        idle();
        return page.received();
    }

    /**
     * Builds the activity that the given one started last.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends BaseCordovaActivity> T startedActivity(BaseCordovaActivity from, Class<T> type) {
        // Null when the activity started nothing since the last call.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The script that tells the page an issue's new status.
     */
    protected static String status(String uuid, String status) {
        // Built as the exact script text so tests can compare it with what the page received.
        return "app.trigger(\"publicationStatus\", {\"uuid\":\"" + uuid + "\",\"status\":\"" + status + "\"})";
    }

    protected static String error(int code) {
        // Only the start of the script, up to the code, so the message that follows may vary.
        return "app.trigger(\"error\", {\"code\":" + code + ",";
    }

    protected static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means a connected Wi-Fi network. Offline means no active network at all, which
        // NetworkUtil treats as disconnected.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
