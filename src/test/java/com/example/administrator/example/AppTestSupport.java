package com.example.administrator.example;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.standin.AppBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app's screens against the in-process app backend stand-in on 127.0.0.1:8089. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Holds a new backend in each test, and stopBackend stops whatever this field holds, so a test
     * that stops it must put a running one back.
     */
    protected AppBackend backend;

    @Before
    public void startBackend() {
        // The grants are made before any activity is built, so screens that check these
        // permissions on start find them already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT);
        backend = AppBackend.start(8089, new File("stubs/data"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Idles the paused main looper until done holds; fails after 10 s. */
    protected static void await(String what, BooleanSupplier done) {
        // The limit is wall-clock time, not looper time, because results come from real network
        // threads and not from scheduled looper tasks.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs everything already posted to the main looper, so callbacks that background
            // threads posted take effect before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the otherwise endless loop.
                fail("timed out waiting for " + what);
            }
            // The 20 ms pause gives background threads time to post before the next idle.
            sleep(20);
        }
    }

    /**
     * Idles for a fixed span of wall time without any condition, which lets a test show that
     * nothing more happens, such as a second lock write.
     */
    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /** Waits until every AsyncTask started so far has delivered its result. */
    protected static void drainTasks() {
        final AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this runnable runs only after the
        // background work of each task started earlier with execute(). It then posts behind the
        // results those tasks already posted to the main looper, so done turns true only after
        // they have been delivered.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> new Handler(Looper.getMainLooper()).post(() -> done.set(true)));
        await("tasks", done::get);
    }

    protected static void awaitToast(String text) {
        // showedToast matches any toast shown since the last ShadowToast.reset, not only the
        // latest one.
        await("toast " + text, () -> ShadowToast.showedToast(text));
    }

    protected static Intent awaitStarted(Activity activity) {
        // Peeks first so the intent is taken off the queue only once it is there; the one returned
        // is removed, so a later call waits for a new start.
        await("started activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A direct request to the backend, as a fixture. */
    protected static String post(String path, String form) {
        try {
            // Builds a new client for each call and reads the whole reply body into a string.
            return new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:8089" + path)
                    .post(RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), form))
                    .build()).execute().body().string();
        } catch (Exception e) {
            // Rethrown unchecked so fixture calls need no throws clause.
            throw new RuntimeException(e);
        }
    }

    protected static SharedPreferences prefs() {
        // Opens the same "user" preferences file the app uses, so tests can set or read values
        // such as car_num.
        return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static boolean enabled(Activity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static int count(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // Returns -1 when the list has no adapter yet, which keeps it apart from a filled but
        // empty list with a count of 0.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /**
     * Clicks the row with no view, using the position as the row id.
     */
    protected static void pick(Activity activity, int listId, int position) {
        ((ListView) activity.findViewById(listId)).performItemClick(null, position, position);
    }

    /** Every text shown under a view, one per line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Only visible text views add a line, and groups are walked depth first in child order; a
        // dialog with a title and a message gives "title\nmessage\n".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
