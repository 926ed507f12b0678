/*
 * Robolectric tests that draw patterns on Lock9View with synthetic touches and check toasts, the
 * title and saved preferences, then check SettingActivity's exit dialog against a local HTTP
 * server that serves the app list. draw turns dot strings into coordinates from the pad's width,
 * so the pad must be laid out before it is called. The exit dialog test points the app at the
 * server through the applist.url system property, waits for ImageUtils.appList to fill, and stops
 * the server and clears the property in finally whether the test passes or not.
 */
package com.pelbelia.racecar.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbelia.racecar.lockscreen.activity.PasswordPatternActivity;
import com.pelbelia.racecar.lockscreen.activity.SettingActivity;
import com.pelbelia.racecar.lockscreen.util.ImageUtils;
import com.pelbelia.racecar.lockscreen.util.Lock9View;
import com.pelbelia.racecar.lockscreen.util.PreferenceUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import applist.AppListServer;

/** Setting a pattern on Lock9View, and the exit dialog's app list and links. */
@RunWith(RobolectricTestRunner.class)
public class PatternAndExitDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Drags a finger over the dots ('1' top left .. '9' bottom right) and lifts it. */
    private static void draw(Lock9View pad, String dots) {
        // The same cell size is used for x and y, so this assumes a square pad; with the 300 by
        // 300 layout each cell is 100.
        float cell = pad.getWidth() / 3f;
        long time = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < dots.length(); i++) {
            // Example: '6' gives dot 5, so x = 100 × (2 + 0.5) = 250 and y = 100 × (1 + 0.5) =
            // 150, the centre of the middle right cell.
            int dot = dots.charAt(i) - '1';
            x = cell * (dot % 3 + 0.5f);
            y = cell * (dot / 3 + 0.5f);
            // The first dot sends DOWN and each later dot sends MOVE, all with one timestamp.
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time,
                    i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // UP is sent at the last dot's position to end the gesture; an empty string sends only an
        // UP at (0, 0).
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String pref(String key) {
        // The empty default lets a missing key compare equal to "".
        return PreferenceUtils.getString(RuntimeEnvironment.getApplication(), key, "");
    }

    @Test
    public void patternNeedsFourDotsTwiceAlikeAndReplacesOtherLocks() {
        // A saved keypad code lets the test check that setting a pattern clears it.
        PreferenceUtils.putString(app, "is_Keypad", "1234");
        PasswordPatternActivity activity = Robolectric.buildActivity(PasswordPatternActivity.class).setup().get();
        Lock9View pad = (Lock9View) activity.findViewById(R.id.lock_9_view);
        // An explicit layout gives the pad a real width; if the width were 0, every touch would
        // land at (0, 0).
        pad.layout(0, 0, 300, 300);

        draw(pad, "123");
        assertEquals("Connect at least 4 dots. Try again.", ShadowToast.getTextOfLatestToast());
        // "1235" is taken as the first pattern and "1236" differs only in its last dot, so the
        // second draw is a mismatch.
        draw(pad, "1235");
        draw(pad, "1236");
        assertEquals("Pattern not matched. Try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("", pref("is_Pattern"));

        // Reset starts over: the next draw is a new first pattern.
        activity.findViewById(R.id.btnResetPattern).performClick();
        assertEquals("Draw an unlock pattern", ((TextView) activity.findViewById(R.id.txtPatternTitle)).getText().toString());
        draw(pad, "14789");
        draw(pad, "14789");
        assertEquals("14789", pref("is_Pattern"));
        assertEquals("", pref("is_Keypad"));
        assertTrue(activity.isFinishing());
    }

    private static void clickYes(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's follow-up work is posted to the main looper, and idling runs it before the
        // caller checks started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exitDialogListsServedAppsAndAsksBeforeOpeningLinks() throws Exception {
        // The URL below is built from the port the server reports, not from the argument passed
        // here.
        HttpServer server = AppListServer.start(0);
        try {
            System.setProperty("applist.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/app_list");
            // Clearing the list makes the wait below end on this fetch and not on a list left by
            // an earlier test.
            ImageUtils.appList = null;
            SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
            // Polls at most 250 times at 20 ms, about five seconds; if the list is still null, the
            // loop ends anyway and the later asserts fail.
            for (int i = 0; i < 250 && ImageUtils.appList == null; i++) {
                Thread.sleep(20);
            }
            // Delivers any main-thread work queued once the fetch is done.
            shadowOf(Looper.getMainLooper()).idle();

            activity.onBackPressed();
            Dialog exit = ShadowDialog.getLatestDialog();
            ListView list = (ListView) exit.findViewById(R.id.listAdApp);
            assertEquals(2, list.getAdapter().getCount());
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("Music Player", ((TextView) row.findViewById(R.id.txtAdAppTitle)).getText().toString());

            shadowOf(activity).clearNextStartedActivities();
            list.performItemClick(row, 1, 1);
            // Tapping a row starts nothing by itself; a confirm dialog opens first, and only its
            // positive button opens the store link.
            assertNull(shadowOf(activity).getNextStartedActivity());
            clickYes(ShadowDialog.getLatestDialog());
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.example.musicplayer", store.getDataString());

            exit.findViewById(R.id.txtExitMore).performClick();
            // The "more" link asks for the same confirmation before opening developerUrl.
            assertNull(shadowOf(activity).getNextStartedActivity());
            clickYes(ShadowDialog.getLatestDialog());
            assertEquals(ImageUtils.developerUrl, shadowOf(activity).getNextStartedActivity().getDataString());

            exit.findViewById(R.id.txtExitYes).performClick();
            assertFalse(exit.isShowing());
            assertTrue(activity.isFinishing());
        } finally {
            // Stops with no delay, so the port is freed before the next test.
            server.stop(0);
            System.clearProperty("applist.url");
        }
    }
}
