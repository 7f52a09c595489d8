package com.quavilor.padifyreader.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

/**
 * Plays the catalog page's side of Cordova's bridge, which Robolectric's WebView runs no script
 * for: the prompts that cordova.js sends to start the bridge, call a plugin and poll for what the
 * app sends back.
 */
public class Page {

    private final CordovaWebView webView;
    private final CordovaChromeClient chromeClient;
    private final int secret;
    private int callbackId;
    private final StringBuilder received = new StringBuilder();

    public Page(CordovaWebView webView) {
        this.webView = webView;
        this.chromeClient = (CordovaChromeClient) shadowOf(webView).getWebChromeClient();
        // The bridge answers gap_init with the secret that every later prompt must carry; a
        // non-numeric answer throws here.
        this.secret = Integer.parseInt(prompt("", "gap_init:0"));
    }

    private String prompt(String message, String defaultValue) {
        // The receiver ignores completion. The answer is read right after onJsPrompt returns, so
        // only an answer given synchronously is seen.
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
        chromeClient.onJsPrompt(webView, "file:///android_asset/index.html", message, defaultValue, result);
        return result.getStringResult();
    }

    /**
     * Calls PublicationHelper as cordova.exec does.
     * @return the callback id that the answer to the call carries
     */
    public String exec(String action, String args) {
        // Ids count from 1 per Page, so the first call gets PublicationHelper1.
        String id = "PublicationHelper" + (++callbackId);
        String call = new JSONArray().put(secret).put("PublicationHelper").put(action).put(id).toString();
        // A result returned with the call itself is kept too, ahead of any polled messages.
        received.append(prompt(args, "gap:" + call));
        return id;
    }

    /**
     * @return everything the app sent to the page so far: callback results and script
     */
    public String received() {
        String messages;
        // Polls until the app has nothing queued. Messages add up across calls, so earlier ones
        // stay in the result.
        while (!(messages = prompt("0", "gap_poll:" + secret)).isEmpty()) {
            received.append(messages);
        }
        return received.toString();
    }

    /**
     * Lets the main looper run until the page has received the text, 10 seconds at most.
     */
    public String waitFor(String text) throws InterruptedException {
        // 100 rounds of 100 ms. If the text never arrives, whatever was received is returned
        // without an error.
        for (int i = 0; i < 100 && !received().contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return received();
    }
}
