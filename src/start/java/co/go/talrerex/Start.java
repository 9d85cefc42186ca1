/*
 * Runs a scripted session against the app under Robolectric. It reads the steps, starts the
 * backend with the chosen data and opens an AppHost. A switch then sends each user step to the
 * host and each other-person step to VideoCallRoutes or ChatRoutes. Anything unrecognized goes to
 * the page bridge as a plugin call. After every step it drains the answers, prints the screen
 * texts, notifications, permission requests and new warning logs, and saves a numbered screenshot.
 * A Refused step is printed and skipped, while any other exception ends the run.
 */
package co.go.talrerex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import backend.Backend;
import backend.ChatRoutes;
import backend.VideoCallRoutes;
import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.ChatVW;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call.CallPT;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (README): runs the backend stand-in with the data of -Dbackend, then
 * MainActivity in Robolectric, its host, and plays the web page and the user. The calls come from -Dcalls: a file, a call
 * a line, or calls separated by ';'. Each is either a
 * page call "Plugin action [json args]" or a user's step: tap ID, type ID TEXT, draw ID,
 * pick ID N (row N of a list or spinner, N stars of a rating bar), button TEXT (of a dialog), press TEXT (the text's view, or the
 * nearest one around it that takes taps), row N (of a dialog's list), enter TEXT (into a dialog's
 * field), allow (the permissions asked for), save FILE (the camera, file picker or "save as" answers FILE), back, downloads (the
 * system finishes the app's downloads), play ID (the media player plays a VideoView's video), wait MS, home, front
 * (the app's icon), push JSON (FCM delivers the data), notification N [ACTION] (taps it, or its action); the other
 * person: call USER (USER calls the signed-in user), answer, say TEXT, hangup. A step that the phone would refuse is
 * printed as refused and the run goes on. After each it prints the answers that came back and the
 * texts on the screen, the warnings and errors the app logged, and saves the screen as
 * target/start/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        // Steps come from the start.calls property, read as a file when it names an existing one
        // and as the text itself otherwise; an empty value gives no steps.
        String calls = System.getProperty("start.calls", "");
        File given = new File(calls);
        List<String> lines = new ArrayList<>();
        // a file has a call on each line; the -Dcalls text separates them with ';'
        for (String line : given.isFile() ? new String(Files.readAllBytes(given.toPath()), StandardCharsets.UTF_8).split("\n") : calls.split(";")) {
            // Blank lines and lines starting with "#" are dropped, so a step file can carry
            // comments.
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) lines.add(line.trim());
        }
        File out = new File(System.getProperty("start.out", "target/start"));
        // The backend gets the start.backend data file and is started before the host opens the
        // app.
        Backend.start(new File(System.getProperty("start.backend", "stubs/backend/sample.json")));
        AppHost host = new AppHost();
        System.out.println("started " + host.top().getClass().getName() + " with " + host.bridge.shadow.getLastLoadedUrl());
        // 00.png shows the screen before any step; step n is saved as n in two digits, so the
        // third step gives 03.png.
        host.png(new File(out, "00.png"));
        printLog();
        int n = 0;
        for (String line : lines) {
            n++;
            System.out.println("> " + line);
            // The limit of three keeps spaces in the last word: "type name Ana Maria" gives
            // "type", "name" and "Ana Maria".
            String[] w = line.split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "tap": host.tap(w[1]); break;
                    case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "draw": host.draw(w[1]); break;
                    case "pick": host.pick(w[1], Integer.parseInt(w[2])); break;
                    // substring(7) drops "button" and its space so the whole dialog text, inner
                    // spaces included, is matched; enter, press, say and push cut their own word
                    // the same way.
                    case "button": host.button(line.substring(7).trim()); break;
                    case "back": host.back(); break;
                    case "row": host.row(Integer.parseInt(w[1])); break;
                    case "enter": host.enter(line.substring(5).trim()); break;
                    case "allow": host.allow(); break;
                    case "save": host.save(new File(w[1])); break;
                    case "home": host.home(); printState(host); break;
                    case "front": host.front(); printState(host); break;
                    // Every JSON value becomes a string extra, and idle lets the app handle the
                    // delivery before the screen is printed.
                    case "push": push(new JSONObject(line.substring(4).trim())); host.idle(); break;
                    case "notification": host.notification(Integer.parseInt(w[1]), w.length > 2 ? w[2] : null); break;
                    // the other person: calls the signed-in user, connects to the current call, writes, hangs up
                    case "call": VideoCallRoutes.call(w[1], me()); host.idle(); break;
                    case "answer": VideoCallRoutes.answer(me()); host.idle(); break;
                    case "say": say(host, line.substring(3).trim()); break;
                    case "hangup": VideoCallRoutes.hangUp(me()); host.idle(); break;
                    case "press": host.press(line.substring(6).trim()); break;
                    case "downloads": host.downloads(); break;
                    case "play": host.play(w[1]); break;
                    case "wait":
                        // real time for the network, the app's clock for its timers
                        Thread.sleep(Long.parseLong(w[1]));
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(w[1])));
                        host.idle();
                        break;
                    default:
                        // Any other first word is a plugin name: "Camera take [1]" calls take on
                        // Camera with [1], and no third word sends an empty array.
                        CordovaBridge.Answer a = host.call(w[0], w[1], new JSONArray(w.length > 2 ? w[2] : "[]"), 3000);
                        if (a != null) System.out.println("  answer: " + a);
                }
            } catch (AppHost.Refused refused) {
                // on a phone nothing happens: the run goes on
                System.out.println("  refused: " + refused.getMessage());
            }
            // Passing null accepts an answer for any callback; the loop ends when await returns
            // null.
            for (CordovaBridge.Answer a; (a = host.await(null, 300)) != null; ) System.out.println("  answer: " + a);
            System.out.println("  screen " + host.top().getClass().getSimpleName() + ": " + host.texts());
            if (!host.notifications().isEmpty()) System.out.println("  notifications: " + host.notifications());
            if (!host.asked().isEmpty()) System.out.println("  permissions asked: " + host.asked());
            printLog();
            host.png(new File(out, String.format("%02d.png", n)));
        }
        host.close();
    }

    /**
     * Index of the next ShadowLog entry not yet printed; it is kept across steps so printLog shows
     * only new lines.
     */
    private int logged;

    /** The user signed in on this phone. */
    private static String me() {
        // FirebaseAuth returns no current user when nobody is signed in, so these steps then
        // throw.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** FCM delivers a data message (its data as JSON) to the app. */
    private static void push(JSONObject json) {
        Bundle data = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optString turns every value into text, so {"n":3} becomes the extra n = "3".
            data.putString(key, json.optString(key));
        }
        Backend.push(RuntimeEnvironment.getApplication(), data);
    }

    /** The other person writes: in the current call's chat, else in the open chat screen. */
    private static void say(AppHost host, String text) throws Exception {
        // A running call takes precedence over an open chat screen.
        if (CallPT.getEnLlamada()) {
            VideoCallRoutes.say(me(), text);
        } else {
            Fragment chat = ((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.mdl_main_container);
            // With neither, the step is reported as refused and the run goes on.
            if (!(chat instanceof ChatVW)) throw new AppHost.Refused("no call and no chat open");
            Bundle args = chat.getArguments();
            // Both ids come from the arguments of the chat fragment on screen, so the message
            // lands in that conversation.
            ChatRoutes.send(args.getString("USER_REMOTE_ID"), args.getString("FIREBASE_USERID"), text);
        }
        host.idle();
    }

    /** MainActivity's foreground state and badge count. */
    private static void printState(AppHost host) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.main.get());
        // -1 means the key was never written.
        System.out.println("  stateapp=" + prefs.getInt("stateapp", -1) + " badges=" + prefs.getInt("badges", -1));
    }

    private void printLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logged < logs.size(); logged++) {
            ShadowLog.LogItem item = logs.get(logged);
            // Log levels are ordered, so ERROR and ASSERT pass as well as WARN; anything that is
            // not WARN gets the E/ prefix.
            if (item.type < Log.WARN) continue;
            System.out.println("  log " + (item.type == Log.WARN ? "W/" : "E/") + item.tag + ": " + item.msg);
            if (item.throwable != null) System.out.println("    " + item.throwable);
        }
    }
}
