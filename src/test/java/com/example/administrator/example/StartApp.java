/*
 * Drives the app's launcher activity through a scripted list of steps under Robolectric and
 * reports each resulting screen. start brings up two in-process servers and stops them afterwards;
 * follow opens the launcher, then runs run, settle and show in that order for each step. The
 * activity controllers live in a stack shared by open, settle and top, so its top is the activity
 * that steps act on and that show reports. toasts and bleShown remember how much of the toast
 * count and BLE log was already printed, so each report adds only what is new.
 */
package com.example.administrator.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.example.standin.AppBackend;
import com.example.standin.MapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * The start: launches the launcher activity under Robolectric and follows the steps given in the
 * system property "steps" (separated by ';'): {@code type <viewId> <text>}, {@code click <viewId>},
 * {@code dialog <button text>}, {@code item <listViewId> <position>}, {@code back}, {@code wait <seconds>}.
 * The map-service and app-backend stand-ins run in-process on 18090 and 8089.
 * After each step it prints the screen (activity, visible texts, toasts, dialog), the frames written to
 * the locks over BLE, and saves a PNG in target/start.
 * Run: mvn -q test -Dtest=StartApp -Dsteps="click login"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    /**
     * Controllers of the activities opened so far, newest on top; open pushes, settle pops
     * finished ones. An empty stack means the app has closed, which settle stops on and show
     * reports.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Toast count at the previous report; a toast is printed only if the count grew since then,
     * e.g. 2 then 3 prints the latest one.
     */
    private int toasts;
    /**
     * Number of BLE log entries already printed, so the next report prints the entries from this
     * index to the end.
     */
    private int bleShown;

    @Test
    public void start() throws Exception {
        File data = new File("stubs/data");
        // Points the service URL at the map server started on the next line, before follow opens
        // any activity.
        System.setProperty("midaza.service.url", "http://127.0.0.1:18090");
        MapServer maps = MapServer.start(18090, data);
        AppBackend backend = AppBackend.start(8089, data);
        try {
            follow();
        } finally {
            backend.stop();
            maps.stop();
        }
    }

    private void follow() throws Exception {
        // Resolves the launch intent of the app's own package, the entry a home screen would
        // start.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launcher);
        // Gives the launcher time for its startup work and any activities it starts before report
        // 0.
        settle(1500);
        show(0, "start");
        // With no steps property the split yields one empty string, which the empty check skips,
        // so only report 0 is printed.
        String[] steps = System.getProperty("steps", "").split(";");
        // Counts only non-empty steps, so report numbers stay consecutive, e.g. "click a; ;click
        // b" gives step-1 and step-2.
        int n = 0;
        for (String step : steps) {
            step = step.trim();
            if (step.isEmpty()) continue;
            run(step);
            settle(1500);
            show(++n, step);
        }
    }

    private void run(String step) throws Exception {
        // At most three parts, so the text of a type step keeps its spaces, e.g. "type note two
        // words" gives type, note and "two words".
        String[] p = step.split("\\s+", 3);
        // Each step acts on the top of the stack; after the app has closed, top throws.
        Activity activity = top();
        switch (p[0]) {
            case "type":
                ((EditText) find(activity, p[1])).setText(p.length > 2 ? p[2] : "");
                break;
            case "click":
                // An activity the click starts is not opened here but picked up by the following
                // settle.
                find(activity, p[1]).performClick();
                break;
            case "dialog":
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The label is taken from the raw step after "dialog " (7 characters) instead of
                // from p, so labels of several words match, e.g. "dialog Not now" looks for "Not
                // now".
                View button = dialog == null ? null : findText(dialog.getWindow().getDecorView(), step.substring(7).trim());
                // A missing dialog and a missing button give the same error.
                if (button == null) throw new IllegalArgumentException("no dialog button " + step);
                button.performClick();
                break;
            case "item":
                AdapterView<?> list = (AdapterView<?>) find(activity, p[1]);
                // A step without a position throws ArrayIndexOutOfBoundsException here.
                int position = Integer.parseInt(p[2]);
                // The row view comes from the adapter rather than from the list's children, so
                // positions off screen work too; the id also comes from the adapter.
                list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
                break;
            case "back":
                // The activity only reacts here; if it finishes, settle pops it and resumes the
                // one below.
                activity.onBackPressed();
                break;
            case "wait":
                // Seconds may be fractional: "wait 0.5" runs the looper for 500 ms, on top of the
                // 1500 ms that follow adds after every step.
                settle((long) (Double.parseDouble(p[1]) * 1000));
                break;
            default:
                // An unknown command stops the whole run instead of being skipped.
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private Activity top() {
        // ArrayDeque.peek returns null when empty, so this throws NullPointerException once the
        // app has closed.
        return stack.peek().get();
    }

    private void open(Intent intent) {
        // Implicit intents are resolved through the package manager to a concrete activity class
        // before it can be built.
        if (intent.getComponent() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) return; // the system's permission screen is not part of the app
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        try {
            // A class that is not an Activity makes asSubclass throw ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The previous top is paused and stopped but not destroyed, so settle can restart it
            // when the new one finishes.
            if (!stack.isEmpty()) stack.peek().pause().stop();
            // setup takes the new activity through create, start and resume with this intent
            // attached.
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper for the given time, following started and finished activities. */
    private void settle(long millis) throws InterruptedException {
        // The body runs at least once, so settle(0) still idles the looper and handles one started
        // activity.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // At most one started activity is opened per pass; others wait for later passes, 20 ms
            // apart, or for the next settle.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) open(next);
            // Pops in a loop because the newly exposed activity may be finishing too; each popped
            // one is destroyed and the new top restarted and resumed.
            while (!stack.isEmpty() && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
            }
            // Nothing is left to idle for; continuing would call top on an empty stack.
            if (stack.isEmpty()) return;
            // Real time passes between passes, giving other threads time to post their results to
            // the looper.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void show(int n, String step) throws Exception {
        System.out.println("== step " + n + ": " + step);
        if (stack.isEmpty()) {
            System.out.println("activity: (none, the app closed)");
            return;
        }
        Activity activity = top();
        System.out.println("activity: " + activity.getClass().getSimpleName() + "  title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.print(texts);
        int count = ShadowToast.shownToastCount();
        // Only the latest toast's text is printed, even if several appeared during the step.
        if (count > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = count;
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog is still the latest one, so isShowing keeps it out of the report.
        View dialogRoot = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogRoot != null) {
            StringBuilder d = new StringBuilder();
            collect(dialogRoot, d);
            System.out.print("dialog:\n" + d);
        }
        List<ShadowLog.LogItem> ble = ShadowLog.getLogsForTag("BLE");
        // subList from bleShown yields just the entries logged since the previous report, empty if
        // there are none.
        for (ShadowLog.LogItem item : ble.subList(bleShown, ble.size())) System.out.println("lock: " + item.msg);
        bleShown = ble.size();
        File dir = new File("target/start");
        dir.mkdirs();
        // Each side is at least 1 because createBitmap rejects zero sizes, which a view not yet
        // laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialogRoot != null && dialogRoot.getWidth() > 0) {
            // Alpha 0x80 of 0xFF gives half-transparent black that dims the screen behind the
            // dialog.
            canvas.drawARGB(0x80, 0, 0, 0);
            // Centres the dialog: a 360 px wide screen and a 300 px wide dialog shift it right by
            // (360 - 300) / 2 = 30 px.
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        File png = new File(dir, "step-" + n + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getPath());
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not visible hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = text.getText().toString();
            // An empty field shows its hint in parentheses; a password field with text shows one
            // asterisk per character, e.g. "abc" gives "***".
            if (value.isEmpty() && text.getHint() != null) value = "(" + text.getHint() + ")";
            else if (text.getTransformationMethod() instanceof PasswordTransformationMethod) value = value.replaceAll(".", "*");
            if (!value.isEmpty()) {
                // Only views with a positive id get a label.
                String id = view.getId() > 0 ? name(view) + ": " : "";
                String state = view.isEnabled() ? "" : "  [disabled]";
                // Newlines become spaces so each text stays on one output line.
                out.append("  ").append(id).append(value.replace('\n', ' ')).append(state).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    private static String name(View view) {
        try {
            // getResourceEntryName throws for ids that have no resource entry, and then the bare
            // number is printed.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }

    private static View find(Activity activity, String idName) {
        // getIdentifier looks the name up among the ids of the app's package and returns 0 when
        // there is none, which counts as not found.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        // Throwing here stops the run on a wrong id and names both the id and the screen.
        if (view == null) throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
        return view;
    }

    private static View findText(View view, String text) {
        // Matches the whole text exactly, depth first with a parent before its children, and
        // ignores visibility; the first match wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
