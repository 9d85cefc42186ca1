/*
 * Drives the native side of the Cordova bridge from a test, the way a page's script would. The
 * constructor finds the activity's WebView and replays a page load. It then sends the gap_init
 * prompt and keeps the number that comes back as the secret for every later call. exec and poll
 * pass that secret to the exposed native API. Each reply goes through decodeBatch, which splits it
 * into messages and builds their arguments with buildPayload into the shared received list. poll
 * hands out and empties that list, so answers that come back during exec wait there until the next
 * poll.
 */
package co.go.talrerex;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONTokener;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The page's side of the Cordova bridge, as cordova.js (exec.js) plays it: Robolectric's WebView runs
 * no JavaScript, so this makes the calls the page would make through the same entry points
 * (prompt 'gap_init', _cordovaNative.exec, retrieveJsMessages in POLLING mode) and decodes the
 * answers as exec.js processMessage/buildPayload do.
 */
public final class CordovaBridge {
    /**
     * Bridge mode sent with gap_init; the class then collects answers only through
     * retrieveJsMessages.
     */
    private static final int POLLING = 0;

    /** What cordova.callbackFromNative(callbackId, success, status, args, keepCallback) gets. */
    public static final class Answer {
        public final String callbackId;
        public final boolean success;
        public final int status;
        public final List<Object> args;
        public final boolean keepCallback;

        Answer(String callbackId, boolean success, int status, List<Object> args, boolean keepCallback) {
            this.callbackId = callbackId;
            this.success = success;
            this.status = status;
            this.args = args;
            this.keepCallback = keepCallback;
        }

        /**
         * First argument, or null when buildPayload added none, as it does for an empty payload
         * text.
         */
        public Object arg() {
            return args.isEmpty() ? null : args.get(0);
        }

        @Override
        public String toString() {
            return callbackId + (success ? " ok " : " error ") + status + " " + args + (keepCallback ? " (kept)" : "");
        }
    }

    public final WebView webView;
    public final ShadowWebView shadow;
    public final CordovaWebView cordovaWebView;
    private final ExposedJsApi nativeApi;
    /**
     * Answers decoded by exec or poll and not yet handed out; only poll empties it.
     */
    private final List<Answer> received = new ArrayList<>();
    /**
     * Number the gap_init prompt answered; every exec and retrieveJsMessages call passes it back.
     */
    private int bridgeSecret;
    /**
     * Keeps callback ids distinct within one bridge: the first exec of SignPLG gets "SignPLG1" and
     * the next gets "SignPLG2".
     */
    private int callbackSeq = 1;

    /** Plays the browser's load of the start page, then opens the bridge as cordova.js does. */
    public CordovaBridge(Activity activity) {
        // Expects the WebView to be the first child of the content view and to be an engine view;
        // otherwise one of the casts throws.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        cordovaWebView = ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView();
        shadow = shadowOf(webView);
        nativeApi = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
        String url = shadow.getLastLoadedUrl();
        // Replays, in a browser's order, the page start and finish that the shadow WebView never
        // reports itself, before the bridge is opened.
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        shadow.getWebViewClient().onPageFinished(webView, url);
        final String[] answer = new String[1];
        // The result's callback writes the confirmed string into the one-element array, because
        // the lambda can only write through an effectively final holder.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadow.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:" + POLLING, result);
        // parseInt throws unless the prompt was confirmed with a number, so construction fails
        // when the bridge did not open.
        bridgeSecret = Integer.parseInt(answer[0]);
    }

    /** cordova.exec(ok, fail, service, action, args): returns the callback id. */
    public String exec(String service, String action, JSONArray args) throws Exception {
        String callbackId = service + callbackSeq++;
        // Answers the native call returns at once are decoded into received and come out on the
        // next poll.
        decodeBatch(nativeApi.exec(bridgeSecret, service, action, callbackId, args.toString()));
        return callbackId;
    }

    /** exec.js pollOnce(): the answers sent since the last call, taken out of the queue. */
    public List<Answer> poll() throws Exception {
        decodeBatch(nativeApi.retrieveJsMessages(bridgeSecret, false));
        // Copied before clearing so that later decoding does not change the list the caller holds.
        List<Answer> answers = new ArrayList<>(received);
        received.clear();
        return answers;
    }

    private void decodeBatch(String batch) throws Exception {
        while (batch != null && !batch.isEmpty()) {
            // A lone "*" makes it fetch again. Decoding goes on until the native side returns null
            // or an empty string.
            if (batch.equals("*")) {
                batch = nativeApi.retrieveJsMessages(bridgeSecret, false);
                continue;
            }
            // Each message is its length, a space, then that many characters: "5 abcde7 ..."
            // yields "abcde" and leaves "7 ..." for the next round.
            int sp = batch.indexOf(' ');
            int len = Integer.parseInt(batch.substring(0, sp));
            String msg = batch.substring(sp + 1, sp + 1 + len);
            batch = batch.substring(sp + 1 + len);
            // S|F, keepCallback 0|1, status, ' ', callbackId, ' ', payload
            int first = msg.indexOf(' ', 2);
            int second = msg.indexOf(' ', first + 1);
            List<Object> payload = new ArrayList<>();
            buildPayload(payload, msg.substring(second + 1));
            received.add(new Answer(msg.substring(first + 1, second), msg.charAt(0) == 'S',
                    Integer.parseInt(msg.substring(2, first)), payload, msg.charAt(1) == '1'));
        }
    }

    private static void buildPayload(List<Object> payload, String m) throws Exception {
        // The first character picks the type; an empty payload gets kind 0 and adds no argument.
        char kind = m.isEmpty() ? 0 : m.charAt(0);
        switch (kind) {
            case 's': payload.add(m.substring(1)); break;
            case 't': payload.add(true); break;
            case 'f': payload.add(false); break;
            case 'N': payload.add(null); break;
            case 'n': payload.add(Double.parseDouble(m.substring(1))); break;
            case 'A': payload.add(Base64.getDecoder().decode(m.substring(1))); break;
            // Unlike "A", which stays a byte array, "S" turns each decoded byte into one char
            // through ISO-8859-1.
            case 'S': payload.add(new String(Base64.getDecoder().decode(m.substring(1)), "ISO-8859-1")); break;
            // "M" holds several length-framed parts, each decoded recursively into the same list,
            // so one message can yield several args.
            case 'M': {
                String rest = m.substring(1);
                while (!rest.isEmpty()) {
                    int sp = rest.indexOf(' ');
                    int len = Integer.parseInt(rest.substring(0, sp));
                    buildPayload(payload, rest.substring(sp + 1, sp + 1 + len));
                    rest = rest.substring(sp + 1 + len);
                }
                break;
            }
            case 0: break;
            // Any other text is parsed as JSON: "{\"a\":1}" gives a JSONObject and "42" a number.
            default: payload.add(new JSONTokener(m).nextValue());
        }
    }
}
