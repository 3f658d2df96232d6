/*
 * Tests the user jobs from registering and logging in through the car park list, booking,
 * cancelling and starting navigation, using the real screens and the app's tasks against the
 * backend from AppTestSupport. The backend data gives user test01 the cars A12345 and B67890, and
 * Car Park A with spaces; user other01 has one car booked and another already inside. Failure
 * paths either send requests to an address whose requests fail, or ask backend paths whose reply
 * lacks the fields a task expects. Each step waits for the toast, started activity or enabled
 * button it needs before it asserts.
 */
package com.example.administrator.example;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.example.administrator.example.Activity.LocationFilter;
import com.example.administrator.example.Activity.LoginActivity;
import com.example.administrator.example.Activity.RegisterActivity;
import com.example.administrator.example.Tool.BaseTask;
import com.example.administrator.example.Tool.GetMessage;
import com.example.administrator.example.Tool.LocationTask;
import com.example.administrator.example.Tool.LoginTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.FormBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs from log-in to navigation, through the real screens and tasks against the backend stand-in. */
public class ParkingJobsTest extends AppTestSupport {
    /**
     * Requests to this address fail, and each task reports that failure with its internet error
     * toast.
     */
    private static final String DEAD = "http://127.0.0.1:1/";

    /**
     * Opens the list for the given user and waits until both lists hold their two rows.
     */
    private static LocationFilter stations(String user) {
        LocationFilter a = Robolectric.buildActivity(LocationFilter.class, new Intent().putExtra("user", user))
                .setup().get();
        await("stations and cars", () -> count(a, R.id.station_list) == 2 && count(a, R.id.car_list) == 2);
        return a;
    }

    /**
     * The dialog shown last, which is the one the click before it opened.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void registerNewAccountThenSameAgain() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(a, R.id.id_register, "newuser1");
        type(a, R.id.password_register, "abcdef");
        type(a, R.id.password_register1, "abcdef");
        click(a, R.id.register1);
        // Registering starts the car park list for the new user, and the success toast has already
        // been shown by then.
        Intent next = awaitStarted(a);
        assertEquals(".Activity.LocationFilter", next.getAction());
        assertEquals("newuser1", next.getStringExtra("user"));
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        // The same fields are sent a second time; the backend answers 已存在, and no screen is
        // started.
        click(a, R.id.register1);
        awaitToast("已存在");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void registerWithEmptyPasswordIsRefusedByServer() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The task is run directly with an empty password, which the screen's own checks would
        // stop before any request, so the refusal comes from the backend.
        new LoginTask(a.getString(R.string.register_url), new FormBody.Builder().add("car_owner_um", "newuser2")
                .add("car_owner_pwd", "").add("car_owner_tel", "").build(), a, 1).execute();
        awaitToast("失败");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void repliesWithoutStateEndTheWait() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        FormBody none = new FormBody.Builder().build();
        // Replies from the version and navigation paths carry no state; type 1 shows 未知错误 for
        // each, with a reset in between so the second wait needs a new toast.
        new LoginTask(a.getString(R.string.version), none, a, 1).execute();
        awaitToast("未知错误");
        ShadowToast.reset();
        new LoginTask(a.getString(R.string.navigation_url), none, a, 1).execute();
        awaitToast("未知错误");
        // Type 0 shows the httpError text instead, which differs from 未知错误, so no reset is needed
        // before it.
        new LoginTask(a.getString(R.string.version), none, a, 0).execute();
        awaitToast(a.getString(R.string.httpError));
        // After all three replies the waiting overlay is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.waiting).getVisibility());
    }

    @Test
    public void logInWrongThenRight() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.id, "test01");
        type(a, R.id.password, "654321");
        click(a, R.id.login);
        // A wrong password shows loginError, hides the overlay and starts nothing; the right
        // password then opens the list for test01.
        awaitToast(a.getString(R.string.loginError));
        assertEquals(View.GONE, a.findViewById(R.id.waiting).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        type(a, R.id.password, "123456");
        click(a, R.id.login);
        Intent next = awaitStarted(a);
        assertEquals(".Activity.LocationFilter", next.getAction());
        assertEquals("test01", next.getStringExtra("user"));
    }

    @Test
    public void updateDialogOnlyForNewerVersion() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The navigation reply has no version number, so no dialog appears.
        new BaseTask(a.getString(R.string.navigation_url), new FormBody.Builder().build(), a).execute(); // no number
        drainTasks();
        assertNull(ShadowDialog.getLatestDialog());
        // With the latest version raised to 2, a newly built log-in screen asks for the version on
        // start and shows the update dialog.
        backend.setLatestVersion(2);
        Robolectric.buildActivity(LoginActivity.class).setup();
        await("update dialog", () -> ShadowDialog.getLatestDialog() != null);
        String shown = texts(dialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("提示\n") && shown.contains("是否下载最新版本\n"));
    }

    @Test
    public void stationsAndCarChoice() {
        LocationFilter a = stations("test01");
        ListView cars = a.findViewById(R.id.car_list);
        // A station row shows its name followed by free and total spaces.
        assertEquals("Car Park A  4/6", ((ListView) a.findViewById(R.id.station_list)).getItemAtPosition(0));
        assertEquals(View.GONE, a.findViewById(R.id.waiting1).getVisibility());
        // The first car is checked by default and saved as car_num; picking the second saves
        // B67890, and a newly opened list checks it again.
        assertEquals(0, cars.getCheckedItemPosition());
        assertEquals("A12345", prefs().getString("car_num", null));
        pick(a, R.id.car_list, 1);
        assertEquals(1, cars.getCheckedItemPosition());
        assertEquals("B67890", prefs().getString("car_num", null));
        assertEquals(1, ((ListView) stations("test01").findViewById(R.id.car_list)).getCheckedItemPosition());
    }

    @Test
    public void carParkDetails() {
        LocationFilter a = stations("test01");
        pick(a, R.id.station_list, 0);
        await("details", () -> text(a, R.id.depot_info).length() > 0 && enabled(a, R.id.book));
        // The details list the name, the address, the free count and free/total for each space
        // type.
        assertEquals("Car Park A\n1 Demo Road\n空闲 4/6\nstandard 2/4\ncharging 2/2", text(a, R.id.depot_info));
    }

    @Test
    public void failedRequestsAreReported() {
        LocationFilter a = stations("test01");
        FormBody none = new FormBody.Builder().build();
        // Request types 2 to 5 each report the internet error, and the car list keeps its two
        // rows, so a failed request leaves it as it was.
        for (String type : new String[]{"2", "3", "4", "5"}) {
            ShadowToast.reset();
            new GetMessage(DEAD, none, a, type).execute();
            awaitToast(a.getString(R.string.internetError));
        }
        assertEquals(2, count(a, R.id.car_list));
        ShadowToast.reset();
        // A failed LocationTask and a version reply with no station data both end with waiting1
        // hidden.
        new LocationTask(DEAD, none, a).execute();
        awaitToast(a.getString(R.string.internetError));
        assertEquals(View.GONE, a.findViewById(R.id.waiting1).getVisibility());
        new LocationTask(a.getString(R.string.version), none, a).execute();
        drainTasks();
        assertEquals(View.GONE, a.findViewById(R.id.waiting1).getVisibility());
    }

    @Test
    public void bookSeeBookedAndCancel() {
        LocationFilter a = stations("test01");
        pick(a, R.id.station_list, 0);
        await("free", () -> enabled(a, R.id.book));
        // Before booking, only the book button is enabled.
        assertFalse(enabled(a, R.id.cancel) || enabled(a, R.id.navigate));
        click(a, R.id.book);
        AlertDialog d = dialog();
        // The booking confirmation shows the car park name and the car.
        assertTrue(texts(d.getWindow().getDecorView()).contains("Car Park A\nA12345\n"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("booked", () -> enabled(a, R.id.cancel));
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing() || enabled(a, R.id.book));
        assertTrue(enabled(a, R.id.navigate));
        click(a, R.id.cancel);
        // The cancel confirmation shows the booked space.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("0A2L01F01P01\n"));
        ShadowToast.reset();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("free again", () -> enabled(a, R.id.book));
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookedCarStartsNavigation() {
        // The booking is made before the list opens, so the navigate button is enabled without
        // booking through the screen.
        post("/appoint.do", "car_num=A12345&depot_code=0A2L01");
        LocationFilter a = stations("test01");
        pick(a, R.id.station_list, 0);
        await("booked", () -> enabled(a, R.id.navigate));
        click(a, R.id.navigate);
        Intent next = awaitStarted(a);
        assertEquals(".Activity.NavigationActivity", next.getAction());
        assertEquals("A12345", next.getStringExtra("car_num"));
        assertEquals("0A2L01", next.getStringExtra("depot_code"));
        assertEquals("0A2L01F01P01", next.getStringExtra("park_name"));
    }

    @Test
    public void bookedAndParkedCarsOfAnotherUser() {
        // other01's booked car enables cancel and disables book; picking the second car toasts
        // 已在停车场内.
        LocationFilter a = stations("other01");
        pick(a, R.id.station_list, 0);
        await("booked", () -> enabled(a, R.id.cancel));
        assertFalse(enabled(a, R.id.book));
        pick(a, R.id.car_list, 1);
        awaitToast("已在停车场内");
    }

    @Test
    public void bookingGoneOnServer() {
        post("/appoint.do", "car_num=A12345&depot_code=0A2L01");
        LocationFilter a = stations("test01");
        pick(a, R.id.station_list, 0);
        await("booked", () -> enabled(a, R.id.cancel));
        // All backend data is deleted after the screen has seen the booking, so navigate toasts
        // 无导航信息 and starts nothing.
        post("/deleteDate.do", "");
        click(a, R.id.navigate);
        awaitToast("无导航信息");
        assertNull(shadowOf(a).getNextStartedActivity());
        click(a, R.id.cancel);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("free", () -> enabled(a, R.id.book));
        // After the cancel is confirmed the latest toast is still 无导航信息, so no success toast
        // followed, yet book becomes enabled again.
        assertEquals("无导航信息", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
    }
}
