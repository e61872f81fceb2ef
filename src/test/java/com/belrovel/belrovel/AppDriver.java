/*
 * Lets the tests drive the app under Robolectric. The helpers start the launcher activity, follow
 * the intents it fires, tap views, and read text, toasts and dialogs; they also read and write the
 * preferences through TextCipher. Network work runs on AsyncTask threads while UI work is posted
 * to the paused main looper. For that reason waitUntil and settle alternate a real sleep with
 * advancing the looper's clock until the app catches up. post sends requests to the same
 * QuizServer, so tests can check what the app sent; launch and post both call QuizServer.start
 * before they need it.
 */
package com.belrovel.belrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.crypto.util.TextCipher;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import quizserver.QuizServer;

/** Drives the app in Robolectric as a user would: from the launcher, by taps, against the quiz server stand-in. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Starts the activity that the manifest names as the launcher, as a phone's launcher would. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        // Started before setup, since setup runs the activity's create, start and resume at once.
        QuizServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is taken from the launch intent, so the test follows whatever the manifest
        // declares; a launcher that is not an Activity fails with ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Starts the launcher activity and waits for its first logo. */
    public static MainActivity play() throws Exception {
        MainActivity main = (MainActivity) launch().get();
        // Returns only once the logo layout is shown, so callers can tap the answer buttons
        // straight away.
        waitUntil(() -> shown(main, R.id.linearLayoutLogo));
        return main;
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so each started activity can be followed
        // only once. An intent for another class fails the test instead of building the wrong
        // screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the look-up from the main screen's search button and asks for a logo number. */
    public static Logo lookUp(MainActivity main, String number) {
        tap(main, R.id.imageButtonSearch);
        // follow runs the new Logo's setup, which must show the number dialog; otherwise dialog()
        // fails.
        Logo logo = follow(main, Logo.class);
        ((EditText) dialog().findViewById(R.id.editText)).setText(number);
        dialog().findViewById(R.id.button).performClick();
        return logo;
    }

    /** Destroys the screen, as the system does once it is left, and checks that its loading dots and crossfade stop. */
    public static void assertStopsWhenDestroyed(Activity screen) {
        // The dots and the background are taken before destroy. Anything still animating
        // afterwards would change the text or swap the drawable.
        String dots = dots(screen);
        Drawable background = screen.findViewById(R.id.linearLayoutTop).getBackground();
        new Instrumentation().callActivityOnDestroy(screen);
        // Eleven seconds of looper time let any posts still scheduled after destroy run, so they
        // would show up in the comparison below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(dots, dots(screen));
        assertSame(background, screen.findViewById(R.id.linearLayoutTop).getBackground());
    }

    private static String dots(Activity screen) {
        return text(screen, R.id.textViewLoading1) + text(screen, R.id.textViewLoading2)
                + text(screen, R.id.textViewLoading3) + text(screen, R.id.textViewLoading4);
    }

    public static void offline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the connectivity service reports no connection to any code
        // that asks.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Lets the main looper's clock and the background tasks run until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 300 steps, each a 20 ms sleep plus 250 ms of looper time: about 6 s real time
        // and 75 s of looper time.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            step();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting");
        }
        // One more step after the condition holds lets the posts queued alongside it run, so
        // callers see a settled screen.
        step();
    }

    /** Lets pending posts, the background tasks (however long they take) and image loads finish. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // && binds tighter than ||, so at least 10 steps always run. After that, stepping goes on
        // only while the AsyncTask pool has an active or queued task, up to 300 steps. Example: a
        // pool idle from the start gives exactly 10 steps.
        for (int i = 0; i < 10 || (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && i < 300; i++) {
            step();
        }
    }

    private static void step() throws InterruptedException {
        // The sleep gives background threads real time to run; idleFor then runs the main-looper
        // posts they made and any timed posts that fall due.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    public static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    /** Decrypts a value that the screens keep in the preferences. */
    public static String stored(String key, String name) throws GeneralSecurityException {
        // A name never stored falls back to "", which holds no IV, so decrypt throws instead of
        // returning a value.
        return TextCipher.decrypt(key, preferences().getString(name, ""));
    }

    public static void store(String key, String name, String value) throws GeneralSecurityException {
        // commit writes synchronously, so a screen started right after reads the seeded value.
        preferences().edit().putString(name, TextCipher.encrypt(key, value)).commit();
    }

    /** Asks the quiz server as the app does. */
    public static JSONObject post(String endpoint, JSONObject request) throws Exception {
        QuizServer.start();
        HttpURLConnection connection = (HttpURLConnection) new URL("https://quiz-server.example/logo_quiz/" + endpoint).openConnection();
        // Writing a body with doOutput set turns the request into a POST; the JSON goes out raw,
        // with no content type set.
        connection.setDoOutput(true);
        connection.getOutputStream().write(request.toString().getBytes(StandardCharsets.UTF_8));
        // Reading the response sends the request and throws IOException on an error status, so a
        // failed call fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static String toast() {
        // Returns the latest toast of the whole test, or null if none; tests reset the toasts
        // between checks so an old toast can't pass for a new one.
        return ShadowToast.getTextOfLatestToast();
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so isShowing is checked to keep a closed dialog
        // from being used.
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog shown");
        }
        return dialog;
    }

    public static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick would run the listener of a hidden view too; this check fails the test
        // where a user could not tap.
        if (!view.isShown()) {
            throw new AssertionError("not shown: " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
    }
}
