package com.quavilor.padifyreader.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.MarketBillingServiceStandIn;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The host's part under Robolectric: the store's billing service and the publisher's feed server
 * (both stand-ins from stubs/).
 */
public class Host {

    /**
     * Registers the store stand-in as the service that the billing client binds to.
     */
    public static MarketBillingServiceStandIn registerStore(Application application) {
        return registerStore(application, new MarketBillingServiceStandIn(application));
    }

    /**
     * Returns the store with its own type, so a caller can pass a subclass and keep using it.
     */
    public static <T extends MarketBillingServiceStandIn> T registerStore(Application application, T store) {
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "MarketBillingService"), store);
        return store;
    }

    /**
     * Starts stubs/feedserver/serve.py on a loopback port and waits until it answers.
     */
    public static Process startFeedServer(int port, String... extraDirs) throws IOException, InterruptedException {
        // For example, two extra dirs give five entries: python3, the script, the port, then the
        // two dirs.
        String[] command = new String[3 + extraDirs.length];
        command[0] = "python3";
        // The relative path resolves against the working directory, so the host must run from the
        // folder holding stubs/.
        command[1] = new File("stubs/feedserver/serve.py").getAbsolutePath();
        command[2] = String.valueOf(port);
        System.arraycopy(extraDirs, 0, command, 3, extraDirs.length);
        // Output is discarded, not piped, so the server cannot block on a full pipe that nobody
        // reads.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Up to 100 tries 100 ms apart, about 10 seconds. The first accepted connection counts as
        // ready and is closed at once.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        // Stops the server so a failed start leaves no process behind.
        process.destroy();
        throw new IOException("feed server did not start on port " + port);
    }

    /**
     * Port 0 lets the system pick a free port. It is released on return, so it may be taken again
     * before the server binds it.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs the app's services that it asked to start, as Android would: an IntentService's work
     * on this thread, another service through onStartCommand.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices(Application application) throws ClassNotFoundException {
        Intent intent;
        // Each started intent is taken off the queue once. Services started by the services run
        // here are picked up in the same loop.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // a bind to the store, which Robolectric lists too
            }
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent().destroy();
            } else {
                // Flags 0 and start id 1, as for a service's first start.
                Robolectric.buildService((Class<Service>) service, intent).create().startCommand(0, 1);
            }
        }
    }
}
