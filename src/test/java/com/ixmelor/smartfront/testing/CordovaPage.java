package com.ixmelor.smartfront.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.HandlerThread;
import android.os.Handler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the part of a page's cordova.js in a Cordova web view, which Robolectric's WebView does not run: opens the
 * bridge as cordova.js does (a {@code gap_init} prompt from the page's address), calls plugin actions through the
 * {@code _cordovaNative} interface on a bridge thread of its own (as the WebView's JavaBridge thread does), and reads
 * the plugins' answers back from the bridge's message queue. It also follows the page's links to files, as the web view
 * does.
 */
public class CordovaPage {

    /** An answer to a callback: the success or the error callback, and its value as cordova.js decodes it. */
    public static final class Answer {
        public final boolean ok;
        public final int status;
        /** A String, Double, Boolean, JSONObject, JSONArray or null. */
        public final Object value;

        Answer(boolean ok, int status, Object value) {
            this.ok = ok;
            this.status = status;
            this.value = value;
        }

        @Override
        public String toString() {
            return (ok ? "ok " : "error ") + status + " " + value;
        }
    }

    private final WebView view;
    private final String origin;
    private final ExposedJsApi api;
    private final Map<String, Answer> answers = new HashMap<>();
    private HandlerThread bridgeThread;
    private int secret = -1;
    private int nextId = 1;

    /** The page the web view of the activity (view id given) loaded last. */
    public CordovaPage(Activity activity, int webViewId) {
        view = activity.findViewById(webViewId);
        origin = shadowOf(view).getLastLoadedUrl();
        api = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
    }

    public String url() {
        return origin;
    }

    /** Asks for the bridge as cordova.js does when the page starts (polling mode); false when it is refused. */
    public boolean open() {
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, origin, "", "gap_init:0", result);
        String answer = result.getStringResult();
        secret = answer == null || answer.isEmpty() ? -1 : Integer.parseInt(answer);
        return secret != -1;
    }

    /** {@code cordova.exec(ok, error, service, action, args)}: returns the callback id the answers come under. */
    public String exec(String service, String action, Object... args) {
        final String callbackId = service + nextId++;
        final String arguments = new JSONArray(java.util.Arrays.asList(args)).toString();
        take(onBridgeThread(() -> api.exec(secret, service, action, callbackId, arguments)));
        return callbackId;
    }

    /** The answer to a callback, once the plugin gave one (null before). */
    public Answer answer(String callbackId) {
        String messages;
        do {
            messages = onBridgeThread(() -> api.retrieveJsMessages(secret, false));
            take(messages);
        } while (messages != null && messages.endsWith("*"));
        return answers.get(callbackId);
    }

    /**
     * Follows a link of the page to a file as the web view does: asks the server for it and hands its name, type and
     * length to the web view's download listener.
     */
    public void download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            String type = connection.getContentType();
            shadowOf(view).getDownloadListener().onDownloadStart(url, view.getSettings().getUserAgentString(),
                    connection.getHeaderField("Content-Disposition"), type == null ? null : type.split(";")[0].trim(),
                    connection.getContentLengthLong());
        } finally {
            connection.disconnect();
        }
    }

    /** Ends the bridge thread. */
    public void close() {
        if (bridgeThread != null) {
            bridgeThread.quitSafely();
        }
    }

    private interface BridgeCall {
        String call() throws Exception;
    }

    private String onBridgeThread(BridgeCall call) {
        if (bridgeThread == null) {
            bridgeThread = new HandlerThread("JavaBridge");
            bridgeThread.start();
        }
        FutureTask<String> task = new FutureTask<>(call::call);
        new Handler(bridgeThread.getLooper()).post(task);
        try {
            return task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes the bridge's packed messages: "<length> <message>" each, "*" at the end when more wait. */
    private void take(String packed) {
        int at = 0;
        while (packed != null && at < packed.length() && packed.charAt(at) != '*') {
            int space = packed.indexOf(' ', at);
            int length = Integer.parseInt(packed.substring(at, space));
            String message = packed.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            if (message.charAt(0) == 'S' || message.charAt(0) == 'F') {
                int first = message.indexOf(' ');
                int second = message.indexOf(' ', first + 1);
                answers.put(message.substring(first + 1, second), new Answer(message.charAt(0) == 'S',
                        Integer.parseInt(message.substring(2, first)), value(message.substring(second + 1))));
            }
        }
    }

    private static Object value(String payload) {
        try {
            switch (payload.isEmpty() ? 'N' : payload.charAt(0)) {
                case 's':
                    return payload.substring(1);
                case 'n':
                    return Double.valueOf(payload.substring(1));
                case 't':
                case 'f':
                    return payload.charAt(0) == 't';
                case 'N':
                    return null;
                case '{':
                    return new JSONObject(payload);
                case '[':
                    return new JSONArray(payload);
                default:
                    return payload;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(payload, e);
        }
    }
}
