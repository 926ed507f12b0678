/*
 * Robolectric tests for the settings screen and the screens it leads to: the lock switch and
 * overlay permission, the colour picker for the clock colour and for a plain wallpaper, the blur
 * bar in the style preview, the password style list, and the phone state permission result. The
 * helpers build SettingActivity with READ_PHONE_STATE granted and the overlay flag set per test,
 * fetch the newest dialog, press one of its buttons and flush the main looper, and pick the last
 * colour swatch found by walking the picker's view tree. Each test checks its outcome through
 * PreferenceUtils keys, services the shadow application records as started or stopped, toasts and
 * view visibility.
 */
package com.pelbelia.racecar.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbelia.racecar.lockscreen.activity.LockStylePreviewActivity;
import com.pelbelia.racecar.lockscreen.activity.SelectPasswordStyleActivity;
import com.pelbelia.racecar.lockscreen.activity.SelectWallpaperActivity;
import com.pelbelia.racecar.lockscreen.activity.SettingActivity;
import com.pelbelia.racecar.lockscreen.service.LockScreenService;
import com.pelbelia.racecar.lockscreen.util.ImageUtils;
import com.pelbelia.racecar.lockscreen.util.PreferenceUtils;
import com.rey.material.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SettingActivity settings(boolean overlay) {
        // Both the permission grant and the overlay flag are set before the activity is built, so
        // its setup already sees them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(overlay);
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static AlertDialog dialog() {
        // The cast assumes the newest dialog is an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Button handlers may post work, and idling runs it before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first walk in which a view counts as a swatch only if its class is exactly View and it
     * has a click listener; each later match replaces the earlier one, so the last one in tree
     * order is returned, or null if there is none.
     */
    private static View lastSwatch(View view) {
        View found = null;
        if (view.getClass() == View.class && view.hasOnClickListeners()) {
            found = view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View swatch = lastSwatch(((ViewGroup) view).getChildAt(i));
                found = swatch != null ? swatch : found;
            }
        }
        return found;
    }

    /** Taps the open picker's last swatch, presses OK and returns the swatch's colour. */
    private static int pickLastColour() {
        AlertDialog picker = dialog();
        View swatch = lastSwatch(picker.getWindow().getDecorView());
        swatch.performClick();
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // Reads the default colour of the swatch's GradientDrawable, which assumes every swatch's
        // background is a GradientDrawable with a colour set.
        return ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor();
    }

    private String lockStatus() {
        return PreferenceUtils.getString(app, "lock_status", "");
    }

    @Test
    public void switchOnStartsTheLockAndOffAsksBeforeStoppingIt() {
        Switch lockSwitch = settings(true).findViewById(R.id.switches_lock);
        lockSwitch.toggle();
        // "ONN" is the stored value for on, and "OFF" for off.
        assertEquals("ONN", lockStatus());
        // getNextStartedService takes the next recorded service start, so each call sees a start
        // only once.
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Lock Screen Activated!", ShadowToast.getTextOfLatestToast());

        lockSwitch.toggle();
        // Turning the lock off asks first, and the negative button leaves the switch checked and
        // the status unchanged.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(lockSwitch.isChecked());
        assertEquals("ONN", lockStatus());

        lockSwitch.toggle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(lockSwitch.isChecked());
        assertEquals("OFF", lockStatus());
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutTheOverlayTheSwitchStaysOffAndThePermissionDialogShows() {
        Switch lockSwitch = settings(false).findViewById(R.id.switches_lock);
        lockSwitch.toggle();
        // Without the overlay permission the toggle does not stick and no "ONN" status is written.
        assertFalse(lockSwitch.isChecked());
        assertNotEquals("ONN", lockStatus());
        TextView message = dialog().findViewById(android.R.id.message);
        assertTrue(dialog().isShowing());
        // The message is the app name, a space and the permission title, joined in that order.
        assertEquals(app.getString(R.string.app_name) + " " + app.getString(R.string.permission_info_title), message.getText().toString());
    }

    @Test
    public void pickedClockColourIsSavedAndShown() {
        SettingActivity activity = settings(true);
        activity.findViewById(R.id.ll_SetColor).performClick();
        int colour = pickLastColour();
        assertEquals(colour, PreferenceUtils.getInt(app, "set_color", 0));
        // The same colour appears both in preferences and as the plain colour background of the
        // preview swatch.
        assertEquals(colour, ((ColorDrawable) activity.findViewById(R.id.img_SelColor).getBackground()).getColor());
    }

    @Test
    public void wallpaperFromAColourSavesAScreenOfItAndResetsTheBlur() {
        // A nonzero blur is seeded so that the reset to 0 can be seen.
        PreferenceUtils.putFloat(app, "lock_wallpaper_blur_radious", 7f);
        SelectWallpaperActivity activity = Robolectric.buildActivity(SelectWallpaperActivity.class).setup().get();
        activity.findViewById(R.id.linSelectFromColor).performClick();
        int colour = pickLastColour();
        Bitmap wallpaper = ImageUtils.decodeBase64Bitmap(PreferenceUtils.getString(app, "set_bit_wallpaper_all", null));
        // The saved wallpaper is as wide as the display, and its centre pixel is the picked
        // colour.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, wallpaper.getWidth());
        assertEquals(colour, wallpaper.getPixel(wallpaper.getWidth() / 2, wallpaper.getHeight() / 2));
        // The default -1 cannot be mistaken for the written 0, and a delta of 0 makes the
        // comparison exact.
        assertEquals(0f, PreferenceUtils.getFloat(app, "lock_wallpaper_blur_radious", -1f), 0f);
    }

    private static void touch(View view, int action, float x) {
        // Every event uses time 0 and the bar's vertical centre, so only the action and x change.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void draggingTheBlurBarShowsItsValueAndRedrawsThePreview() throws Exception {
        ActivityController<LockStylePreviewActivity> controller = Robolectric.buildActivity(LockStylePreviewActivity.class,
                new Intent(app, LockStylePreviewActivity.class).putExtra("position", 1)).setup();
        LockStylePreviewActivity activity = controller.get();
        View bar = activity.findViewById(R.id.seekBarStyleBlur);
        View preview = activity.findViewById(R.id.linSlideBg);
        Drawable before = preview.getBackground();
        // The window manager shadow lists the views added to it; the count is taken before the
        // drag.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        int shown = windows.getViews().size();

        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.9f);
        // While the finger is down, the bar adds one view to the window, the value shown during
        // the drag, and the preview gets a new background object.
        assertEquals(shown + 1, windows.getViews().size());
        assertNotSame(before, preview.getBackground());

        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.9f);
        // Lifting the finger removes that view again, so the count returns to where it started.
        assertEquals(shown, windows.getViews().size());

        // Leaving the screen stops its clock thread.
        Field ticker = LockStylePreviewActivity.class.getDeclaredField("tickerThread");
        ticker.setAccessible(true);
        Thread clock = (Thread) ticker.get(activity);
        controller.pause().stop().destroy();
        // Waits up to three seconds for the thread to end after destroy before checking that it is
        // no longer alive.
        clock.join(3000);
        assertFalse(clock.isAlive());
    }

    @Test
    public void passwordStyleMarksTheSavedLockAndNoPasswordClearsAll() {
        PreferenceUtils.putString(app, "is_Keypad", "1234");
        PreferenceUtils.putString(app, "is_Love", "5678");
        SelectPasswordStyleActivity activity = Robolectric.buildActivity(SelectPasswordStyleActivity.class).setup().get();
        // With a keypad code and a love code both saved, only the keypad mark shows.
        assertTrue(activity.findViewById(R.id.imgViewSelectKeypad).isShown());
        assertFalse(activity.findViewById(R.id.imgViewSelectLove).isShown());
        // Building this screen starts LockScreenService.
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.relSelectNoPassword).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The null default proves both keys were set to "" and not merely left missing.
        assertEquals("", PreferenceUtils.getString(app, "is_Keypad", null));
        assertEquals("", PreferenceUtils.getString(app, "is_Love", null));
        assertTrue(activity.findViewById(R.id.imgViewSelectNoPassword).isShown());
        assertFalse(activity.findViewById(R.id.imgViewSelectKeypad).isShown());
    }

    @Test
    public void deniedPhoneStateShowsTheSnackbarAndDropsThePendingScreen() {
        // Phone state is not granted here, so clicking the lock style row leaves that screen
        // pending behind a permission request.
        ShadowSettings.setCanDrawOverlays(true);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.ll_setLockStyle).performClick();
        String[] phoneState = {Manifest.permission.READ_PHONE_STATE};
        // The result is delivered directly with request code 300, and the same code is used for
        // the later grant.
        activity.onRequestPermissionsResult(300, phoneState, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = activity.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.runtime_permission_msg), snackbar.getText().toString());

        // A later grant finds nothing pending, so no lock style screen opens.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(app).grantPermissions(phoneState);
        activity.onRequestPermissionsResult(300, phoneState, new int[]{PackageManager.PERMISSION_GRANTED});
        // The denial dropped the pending screen, so the grant has nothing left to open.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
