/*
 * Drives LockScreenService under Robolectric: each test sets preferences, starts the service,
 * sends screen-off broadcasts and inspects the windows the shadow WindowManager recorded. The
 * helpers mirror the service's own geometry and key ids: press taps pad keys by digit, and draw
 * touches dot centres the way Lock9View computes them. setUp sets lock_status to ONN for every
 * test; the last test overrides it.
 */
package com.pelbelia.racecar.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelbelia.racecar.lockscreen.service.LockScreenService;
import com.pelbelia.racecar.lockscreen.util.ImageUtils;
import com.pelbelia.racecar.lockscreen.util.Lock9View;
import com.pelbelia.racecar.lockscreen.util.PreferenceUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LockScreenServiceTest {

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceUtils.putString(app, "lock_status", "ONN");
    }

    private ServiceController<LockScreenService> start() {
        // create, then a single start, which registers the screen-off receiver and posts the
        // notification.
        return Robolectric.buildService(LockScreenService.class).create().startCommand(0, 0);
    }

    private void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered on the main looper, which must be idled before windows are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Views currently added through the WindowManager; the lock pager is the only one the
        // service adds.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private ViewPager lockPager() {
        // Requires exactly one window, so a second pager added by a repeated screen-off fails
        // here.
        assertEquals(1, windows().size());
        return (ViewPager) windows().get(0);
    }

    private void press(ViewPager pager, String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' turns a digit character into its index in enterValueIds.
            pager.findViewById(ImageUtils.enterValueIds[c - '0']).performClick();
        }
    }

    /** Drags over the given dots (0 top left to 8 bottom right) and releases. */
    private void draw(View view, int... dots) {
        // Same arithmetic as Lock9View's cellSize, dotX and dotY, so each touch lands on a dot's
        // centre.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - 3 * cell) / 2, top = (view.getHeight() - 3 * cell) / 2;
        for (int i = 0; i < dots.length; i++) {
            // The first point is DOWN and the rest are MOVE; the UP position does not matter
            // because only DOWN and MOVE add dots.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    left + cell * (dots[i] % 3 + 0.5f), top + cell * (dots[i] / 3 + 0.5f), 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void screenOffShowsLockOnceAndSlideUnlocksWithoutPassword() {
        PreferenceUtils.putString(app, "display_name", "Hello");
        PreferenceUtils.putInt(app, "set_color", 0xFF00FF00);
        start();
        screenOff();
        // A second screen-off must not add another window.
        screenOff();
        ViewPager pager = lockPager();
        assertEquals("Hello", ((TextView) pager.findViewById(R.id.txt_LockName)).getText().toString());
        TextView time = (TextView) pager.findViewById(R.id.tv_Time);
        // Two digits, a colon and two digits, as the hh:mm format produces.
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(0xFF00FF00, time.getCurrentTextColor());

        // No password is saved, so selecting page 1 removes the window.
        pager.setCurrentItem(1);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void keypadLockOpensOnlyWithSavedPin() {
        PreferenceUtils.putString(app, "is_Keypad", "1234");
        start();
        screenOff();
        ViewPager pager = lockPager();
        pager.setCurrentItem(1);
        // The fourth press triggers the check; 1235 is wrong, so the window stays and the pad
        // panel carries the shake animation.
        press(pager, "1235");
        assertEquals(1, windows().size());
        assertNotNull(pager.findViewById(R.id.activity_keypad_login_pad_table_layout).getAnimation());

        // The wrong entry left the dots empty, so these four presses form a fresh entry.
        press(pager, "1234");
        assertTrue(windows().isEmpty());
    }

    @Test
    public void patternLockOpensOnlyWithSavedPattern() {
        PreferenceUtils.putString(app, "is_Pattern", "1235");
        start();
        screenOff();
        ViewPager pager = lockPager();
        pager.setCurrentItem(1);
        View pattern = null;
        // The pattern view is the password page itself, a direct child of the pager.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof Lock9View) {
                pattern = pager.getChildAt(i);
            }
        }
        // Dots 0, 1, 2, 5 send "1236", not the saved "1235".
        draw(pattern, 0, 1, 2, 5);
        assertEquals(1, windows().size());
        assertNotNull(pattern.getAnimation());

        // Dots 0, 1, 2, 4 send "1235", which matches.
        draw(pattern, 0, 1, 2, 4);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void stoppingRemovesLockAndNotification() {
        ServiceController<LockScreenService> controller = start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(LockScreenService.NOTIFICATION_ID));
        screenOff();
        assertEquals(1, windows().size());

        // destroy runs onDestroy, which removes the window and cancels the notification.
        controller.destroy();
        assertTrue(windows().isEmpty());
        assertNull(shadowOf(nm).getNotification(LockScreenService.NOTIFICATION_ID));
    }

    @Test
    public void stopsItselfWhenLockIsOff() {
        PreferenceUtils.putString(app, "lock_status", "OFF");
        LockScreenService service = start().get();
        // lock_status is not ONN, so the service stops itself without registering a receiver, and
        // screen-off then adds nothing.
        assertTrue(shadowOf(service).isStoppedBySelf());
        screenOff();
        assertTrue(windows().isEmpty());
    }
}
