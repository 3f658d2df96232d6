/*
 * Tests navigation from end to end: the car park list starts NavigationActivity, which shows floor
 * F01 with its spaces coloured, draws a car marker and a route, asks for the route again as the
 * car moves, and unlocks the space on arrival through a logged BLE write. The map engine is
 * started and its memory cache cleared before each test; after each test, an opened screen is torn
 * down, the GL surface shadow is reset and the maps are stopped. A fresh backend from
 * AppTestSupport serves each test.
 */
package com.example.administrator.example;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.administrator.example.Activity.LocationFilter;
import com.example.administrator.example.Activity.LoginActivity;
import com.example.administrator.example.Activity.NavigationActivity;
import com.example.standin.AppBackend;
import com.example.standin.ShadowGLSurfaceView;
import com.midaza.gl.MapEngine;
import com.midaza.gl.MapTestSupport;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.maps.Midaza;
import com.midaza.gl.overlay.impl.SimpleImageMarker;
import com.midaza.gl.widget.impl.CompassView;
import com.midaza.gl.widget.impl.FloorView;
import com.midaza.gl.widget.impl.ScaleView;
import com.midaza.gl.widget.impl.ZoomView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.FormBody;

import static com.midaza.gl.MapTestSupport.fill;
import static com.midaza.gl.MapTestSupport.find;
import static com.midaza.gl.MapTestSupport.rgba;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Navigation to the booked space and its unlock, through the real screens, map and BLE stand-in. */
public class NavigationActivityTest extends AppTestSupport {
    /**
     * The same write text the test screen sends to unlock the booked space.
     */
    private static final String UNLOCK = "write D6:70:88:98:84:11 4444544314FF140103363626314444544345750A";
    /**
     * Null until a test opens the screen, so stopMaps and the loop in
     * backOrUpWhileNavigatingAsksFirst tear down only a screen that exists.
     */
    private ActivityController<NavigationActivity> controller;
    private NavigationActivity nav;
    private Midaza midaza;

    @Before
    public void startMaps() {
        MapTestSupport.startMaps();
        // Cleared so that a test does not reuse map data held in memory from an earlier one.
        MapEngine.clearMemoryCache();
    }

    @After
    public void stopMaps() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ShadowGLSurfaceView.reset();
        MapTestSupport.stopMaps();
    }

    /** From the car park list as the user sees it: pick Car Park A, book if asked, tap navigate. */
    private void navigate(Intent toStations, boolean book) {
        final LocationFilter f = Robolectric.buildActivity(LocationFilter.class, toStations).setup().get();
        // Both lists must be filled before a row is picked, since the backend data gives two
        // stations and two cars and the lists fill asynchronously.
        await("cars", () -> count(f, R.id.car_list) == 2 && count(f, R.id.station_list) == 2);
        pick(f, R.id.station_list, 0);
        if (book) {
            // The book button is enabled only for a free space; the latest dialog after the click
            // is the booking confirmation, and its positive button books.
            await("free", () -> enabled(f, R.id.book));
            click(f, R.id.book);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // The navigate button turns on only once the booking shows, whether it was made here or
        // beforehand.
        await("booked", () -> enabled(f, R.id.navigate));
        click(f, R.id.navigate);
        // The intent the list screen started is used as it is, so the screen gets exactly the
        // extras the app passes.
        controller = Robolectric.buildActivity(NavigationActivity.class, awaitStarted(f)).setup();
        nav = controller.get();
        midaza = nav.findViewById(R.id.midaza);
    }

    private void navigateBooked() {
        // a new booking each time, so the car starts again at the entrance
        post("/cancelAppoint.do", "car_num=A12345");
        // The booking is made before the list opens, so navigate is called with book false and
        // goes straight to the navigate button.
        post("/appoint.do", "car_num=A12345&depot_code=0A2L01");
        navigate(new Intent().putExtra("user", "test01"), false);
    }

    @Test
    public void carIsGuidedToItsSpaceWhichUnlocksOnArrival() {
        // Logs in through the real screen; the intent it starts opens the car park list for
        // test01.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.id, "test01");
        type(login, R.id.password, "123456");
        click(login, R.id.login);
        navigate(awaitStarted(login), true);
        assertEquals("0A2L01F01P01", ((Toolbar) nav.findViewById(R.id.toolBar)).getTitle());

        // The floor and the space colours appear only after the map data loads, so this waits for
        // all three: the booked P01 blue and P02 red.
        await("floor F01 coloured", () -> "0A2L01F01".equals(midaza.getCurrentFloorId())
                && rgba(Color.BLUE).equals(fill(midaza, "0A2L01F01P01")) && rgba(Color.RED).equals(fill(midaza, "0A2L01F01P02")));
        // The floor view's first child holds the name of the floor shown.
        assertEquals("F01", ((TextView) ((ViewGroup) find(midaza, FloorView.class)).getChildAt(0)).getText().toString());
        for (Class<?> widget : Arrays.asList(CompassView.class, ZoomView.class, ScaleView.class)) {
            assertEquals(View.VISIBLE, find(midaza, widget).getVisibility());
        }
        // P03 gets its own fill colour, different from the booked and red spaces.
        assertEquals(rgba(0xFFA5D6A7), fill(midaza, "0A2L01F01P03"));

        // The marker and the route come asynchronously, so both are awaited before the marker is
        // read.
        await("marker and route", () -> find(midaza, SimpleImageMarker.class) != null
                && midaza.getNavigationRouteSize() > 0);
        final SimpleImageMarker car = (SimpleImageMarker) find(midaza, SimpleImageMarker.class);
        assertEquals(R.mipmap.icon_geo, shadowOf(car.getDrawable()).getCreatedFromResId());
        // The first position and screen x are kept so the wait below can see the marker move in
        // both geographic and screen terms.
        final Coordinate first = car.getGeoCoordinate();
        final float firstX = car.getX();
        // the marker moves with the car and the route is asked again from where it now stands
        await("car moved", () -> car.getGeoCoordinate().x != first.x && car.getX() != firstX
                && midaza.getNavigationRouteSize() > 0
                && Math.abs(midaza.getNavigationRoute(0).getGeometry().getCoordinates()[0].x - car.getGeoCoordinate().x) < 1e-3);
        // The screen stays open while the car is still on its way.
        assertFalse(nav.isFinishing());

        await("unlock", () -> writes().contains(UNLOCK));
        // The unlock write closes the screen, and 2.5 s later there is still exactly one write, so
        // arrival unlocks only once.
        assertTrue(nav.isFinishing());
        idleFor(2500);
        assertEquals(Collections.singletonList(UNLOCK), writes());
    }

    @Test
    public void backOrUpWhileNavigatingAsksFirst() {
        // Runs once for the back key and once for the toolbar's up button, tearing down the
        // previous pass's screen and booking afresh each time.
        for (final boolean up : new boolean[]{false, true}) {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            navigateBooked();
            final Runnable leave = () -> {
                if (up) {
                    // The toolbar's up button is the first ImageButton found under it.
                    find(nav.findViewById(R.id.toolBar), ImageButton.class).performClick();
                } else {
                    nav.onBackPressed();
                }
            };
            leave.run();
            // In this dialog the positive button carries 否 and keeps the screen open, while the
            // negative button carries 是 and closes it.
            final AlertDialog no = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(texts(no.getWindow().getDecorView()).contains("正在导航是否强制退出\n"));
            assertEquals("否", no.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            no.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits for the dismissal to take effect before checking that the screen is still
            // open.
            await("dialog gone", () -> !no.isShowing());
            assertFalse(nav.isFinishing());
            // Leaving a second time must ask again, so a new dialog is read here.
            leave.run();
            AlertDialog yes = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("是", yes.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            yes.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            await("closed", nav::isFinishing);
        }
    }

    @Test
    public void serverThatDoesNotAnswerIsReported() {
        navigateBooked();
        // a reply that is no user is passed over
        nav.request(nav.getString(R.string.version), new FormBody.Builder().build(), 1);
        // Lets that reply be handled before the backend stops, so the timeout toast awaited next
        // cannot come from it.
        drainTasks();
        backend.stop();
        awaitToast("服务器超时");
        // Started again on the same port and data, so that stopBackend in AppTestSupport has a
        // running backend to stop.
        backend = AppBackend.start(8089, new File("stubs/data"));
    }

    /**
     * Same reading of BLE log messages as in FunctionActivityTest: in log order, with duplicates
     * kept.
     */
    private static List<String> writes() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BLE")) {
            out.add(item.msg);
        }
        return out;
    }
}
