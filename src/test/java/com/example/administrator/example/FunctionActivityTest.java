/*
 * Tests the hand-driven test screen, with car A12345 saved in preferences and a booking at depot
 * 0A2L01 made through the backend before the screen is built. Lock writes are read back from log
 * entries tagged BLE, so a test can check both which writes happened and how many. Network replies
 * arrive on other threads, so each step waits through the helpers in AppTestSupport before it
 * asserts.
 */
package com.example.administrator.example;

import android.content.Intent;
import android.view.View;

import com.example.administrator.example.Activity.FunctionActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.FormBody;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The hand-driven test screen: space, position poll and unlock, the fixed test lock, clearing the data. */
public class FunctionActivityTest extends AppTestSupport {
    /**
     * The logged write that unlocks the booked space; it is the same text the open button writes.
     */
    private static final String UNLOCK = "write D6:70:88:98:84:11 4444544314FF140103363626314444544345750A";
    private FunctionActivity a;

    @Before
    public void openScreen() {
        // Saved before the screen is built because the screen reads car_num on start and shows it.
        prefs().edit().putString("car_num", "A12345").commit();
        post("/appoint.do", "car_num=A12345&depot_code=0A2L01");
        a = Robolectric.buildActivity(FunctionActivity.class).setup().get();
    }

    /**
     * Collects each BLE log message in log order and keeps duplicates, so counting entries shows
     * whether a write was repeated.
     */
    private static List<String> writes() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BLE")) {
            out.add(item.msg);
        }
        return out;
    }

    @Test
    public void spaceThenPollUnlocksItsLockOnce() {
        assertEquals("A12345", text(a, R.id.car_num));
        click(a, R.id.button1);
        // The space comes from the backend on another thread, so this waits for the message text
        // rather than reading it right after the click.
        await("space", () -> text(a, R.id.message).equals("0A2L01F01P01"));
        click(a, R.id.nagivation);
        // The navigate button starts the next screen straight away, so its intent is already
        // queued and needs no wait.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(".Activity.NavigationActivity", next.getAction());
        assertEquals("A12345", next.getStringExtra("car_num"));
        assertEquals("0A2L01", next.getStringExtra("depot_code"));
        assertEquals("0A2L01F01P01", next.getStringExtra("park_name"));
        click(a, R.id.button);
        await("unlock", () -> writes().contains(UNLOCK));
        // After the first unlock, 2.5 s of idling followed by a check for exactly one write shows
        // that the poll stops once it has unlocked.
        idleFor(2500);
        assertEquals(Collections.singletonList(UNLOCK), writes());
        assertEquals(View.GONE, a.findViewById(R.id.waiting).getVisibility());
    }

    @Test
    public void openAndCloseTheTestLock() {
        click(a, R.id.open);
        // The open write is the same text as UNLOCK, and the close write differs from it.
        await("open", () -> writes().contains("write D6:70:88:98:84:11 4444544314FF140103363626314444544345750A"));
        click(a, R.id.close);
        await("close", () -> writes().contains("write D6:70:88:98:84:11 4444544314FF140102363626314444544345750A"));
        assertEquals(View.GONE, a.findViewById(R.id.waiting).getVisibility());
    }

    @Test
    public void deleteClearsTheBookings() {
        click(a, R.id.delete);
        // Delete runs in the background, so this polls the backend until its navigation reply for
        // the car is an empty object.
        await("cleared", () -> post("/navigation.do", "car_num=A12345").equals("{}"));
        await("no overlay", () -> a.findViewById(R.id.waiting).getVisibility() == View.GONE);
    }

    @Test
    public void secondPollReplacesTheFirst() {
        // The booking is cancelled and park_num is set by hand, so both polls start while no
        // booking exists.
        post("/cancelAppoint.do", "car_num=A12345");
        prefs().edit().putString("park_num", "0A2L01F01P01").commit();
        click(a, R.id.button);
        // Two polls are started one after the other; only one unlock write may follow, so the
        // later poll must replace the earlier one.
        click(a, R.id.button);
        idleFor(1500);
        // The booking appears only after both polls have run for 1.5 s, so the unlock must come
        // from a poll that is still running.
        post("/appoint.do", "car_num=A12345&depot_code=0A2L01");
        await("unlock", () -> writes().contains(UNLOCK));
        idleFor(2500);
        assertEquals(Collections.singletonList(UNLOCK), writes());
    }

    @Test
    public void replyThatIsNoUserEndsTheWait() {
        // For request types 0 and 1, the overlay is shown first, then a version reply with no user
        // is delivered through drainTasks, and it must end up hidden.
        for (int type : new int[]{0, 1}) {
            a.waiting();
            a.request(a.getString(R.string.version), new FormBody.Builder().build(), type);
            drainTasks();
            assertEquals(View.GONE, a.findViewById(R.id.waiting).getVisibility());
        }
    }
}
