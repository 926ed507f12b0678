/*
 * Robolectric tests that run the three four-digit passcode screens through one shared checker,
 * then confirm a lock style in its preview and follow it into the style grid and the app wallpaper
 * grid. checkPasscodeScreen seeds a pattern lock, clicks keys through press and reads back what
 * PreferenceUtils stored, so the three passcode tests differ only in screen class, preference key
 * and view ids. The lock style test depends on its own order: the preview saves style 3 first, and
 * both the grid's mark and the wallpaper grid's next preview read that saved value. That test
 * makes AsyncTasks run inline, and tearDown undoes this.
 */
package com.pelbelia.racecar.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbelia.racecar.lockscreen.activity.LockStylePreviewActivity;
import com.pelbelia.racecar.lockscreen.activity.PasswordKeypadActivity;
import com.pelbelia.racecar.lockscreen.activity.PasswordLoveActivity;
import com.pelbelia.racecar.lockscreen.activity.PasswordPPasscodeActivity;
import com.pelbelia.racecar.lockscreen.activity.SelectAppWallpaperActivity;
import com.pelbelia.racecar.lockscreen.activity.SelectLockStyleActivity;
import com.pelbelia.racecar.lockscreen.util.ImageUtils;
import com.pelbelia.racecar.lockscreen.util.PreferenceUtils;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The keypad, love and photo passcodes (four digits twice), and confirming a lock style: the grid
 * marking it, an app wallpaper opening its preview.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    /**
     * Preferences written through this application context are the same ones the activities read,
     * so the test can seed and check them directly.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The lock style test calls overrideExecutor to run tasks on the calling thread, and reset
        // puts the default back so later tests do not run their tasks inline too.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Only digits and 'x' are expected: 'x' clicks the erase key, and a digit d clicks
     * enterValueIds[d], so "12x" clicks the views at index 1 and 2 and then erase.
     */
    private static void press(Activity activity, String keys) {
        for (char key : keys.toCharArray()) {
            int id = key == 'x' ? R.id.enter_value_erase : ImageUtils.enterValueIds[key - '0'];
            activity.findViewById(id).performClick();
        }
    }

    /** Each screen: its class, the key it saves, its hidden field, its prompt and its key panel. */
    private void checkPasscodeScreen(Class<? extends Activity> screen, String key, int field, int prompt, int panel) {
        // Seeding a pattern lets the checker show that a mismatch leaves the pattern in place and
        // that a saved passcode clears it.
        PreferenceUtils.putString(context, "is_Pattern", "2580");
        // setup() takes the activity through create, start and resume, so the key views exist and
        // respond to performClick.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        EditText input = (EditText) activity.findViewById(field);

        // Erase drops every digit entered so far.
        press(activity, "12x");
        assertEquals("", input.getText().toString());

        // The first entry is taken, the prompt asks for it again.
        press(activity, "1234");
        // No confirm key is pressed, so the fourth digit alone completes the entry and empties the
        // field.
        assertEquals("", input.getText().toString());
        assertEquals("Re-Enter Passcode", ((TextView) activity.findViewById(prompt)).getText().toString());

        // A different second entry shakes the panel, clears and saves nothing.
        press(activity, "5678");
        // A non-null animation on the key panel is taken as the shake.
        assertNotNull(activity.findViewById(panel).getAnimation());
        assertEquals("", input.getText().toString());
        assertEquals("", PreferenceUtils.getString(context, key, ""));
        assertEquals("2580", PreferenceUtils.getString(context, "is_Pattern", ""));

        // The matching entry saves the code, clears the other lock and leaves the screen.
        press(activity, "1234");
        // The screen's simple name is the failure message, so a failing run names the screen under
        // test.
        assertEquals(screen.getSimpleName(), "1234", PreferenceUtils.getString(context, key, ""));
        assertEquals("", PreferenceUtils.getString(context, "is_Pattern", ""));
        assertTrue(activity.isFinishing());

        // A saved wallpaper that is not valid Base64 leaves the keys working.
        PreferenceUtils.putString(context, "set_bit_wallpaper_all", "abcde");
        // A fresh instance starts at the first entry, so four digits should move the prompt to
        // "Re-Enter Passcode" even with the bad wallpaper string stored.
        Activity again = Robolectric.buildActivity(screen).setup().get();
        press(again, "4321");
        assertEquals("Re-Enter Passcode", ((TextView) again.findViewById(prompt)).getText().toString());
    }

    @Test
    public void keypadPinIsSetByEnteringItTwice() {
        // Each screen uses different ids for its hidden field, prompt and panel, so they are
        // passed in rather than shared.
        checkPasscodeScreen(PasswordKeypadActivity.class, "is_Keypad", R.id.keypad_edt_pass,
                R.id.activity_keypad_login_access_code, R.id.activity_keypad_login_pad_table_layout);
    }

    @Test
    public void lovePasscodeIsSetByEnteringItTwice() {
        checkPasscodeScreen(PasswordLoveActivity.class, "is_Love", R.id.edt_pass_love,
                R.id.activity_login_access_code_love, R.id.relLovePasscodeView);
    }

    @Test
    public void photoPasscodeIsSetByEnteringItTwice() {
        checkPasscodeScreen(PasswordPPasscodeActivity.class, "is_Photo_Passcode", R.id.edt_pass_ppasscode,
                R.id.activity_login_access_code, R.id.relPPasscodeView);
    }

    @Test
    public void confirmedLockStyleIsSavedMarkedAndReopenedFromAnAppWallpaper() {
        // The preview of style 3: drag the blur bar, then confirm.
        Activity preview = Robolectric.buildActivity(LockStylePreviewActivity.class,
                new Intent(context, LockStylePreviewActivity.class).putExtra("position", 3)).setup().get();
        DiscreteSeekBar blur = (DiscreteSeekBar) preview.findViewById(R.id.seekBarStyleBlur);
        // Half the bar's height keeps every touch inside the bar vertically; the drag goes from x
        // 0 to the middle of the bar.
        float y = blur.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        blur.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
        blur.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, blur.getWidth() / 2f, y, 0));
        blur.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, blur.getWidth() / 2f, y, 0));
        preview.findViewById(R.id.imgLockStyleYes).performClick();

        // The default 0 differs from 3, so a pass shows the preview wrote the style it was opened
        // with.
        assertEquals(3, PreferenceUtils.getInt(context, PreferenceUtils.KEY_LOCK_STYLE, 0));
        float radius = PreferenceUtils.getFloat(context, "lock_wallpaper_blur_radious", 0f);
        // Only a range is checked, because the exact radius depends on where the middle of the
        // laid-out bar falls.
        assertTrue("blur " + radius, radius > 0 && radius <= 25);
        // lock_style_photo holds the name of another key, "lock_style_photo_with_masking" plus the
        // position, and the next line checks that this key holds a value.
        assertEquals("lock_style_photo_with_masking3", PreferenceUtils.getString(context, "lock_style_photo", null));
        assertNotNull(PreferenceUtils.getString(context, "lock_style_photo_with_masking3", null));
        assertTrue(preview.isFinishing());

        // The style grid marks style 3 and no other.
        Activity styles = Robolectric.buildActivity(SelectLockStyleActivity.class).setup().get();
        GridView grid = (GridView) styles.findViewById(R.id.gvLockStyle);
        // getView builds a fresh cell for position 3 from the adapter, so the mark comes from
        // saved state and not from an earlier touch.
        ImageView thumb = (ImageView) grid.getAdapter().getView(3, null, grid);
        int marked = ((ColorDrawable) thumb.getBackground()).getColor();
        // Style 3's cell shows style 3's picture.
        assertTrue(((BitmapDrawable) thumb.getDrawable()).getBitmap().sameAs(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.style_top_3)));
        View other = grid.getAdapter().getView(4, null, grid);
        // The top byte of an ARGB colour is its alpha, so a nonzero result means the mark colour
        // is not fully transparent.
        assertNotEquals(0, marked & 0xFF000000);
        // Cell 4 passes when it has no plain colour background or one that differs from the mark.
        assertTrue(!(other.getBackground() instanceof ColorDrawable) || ((ColorDrawable) other.getBackground()).getColor() != marked);

        // Picking an app wallpaper saves it and opens the preview on the saved style.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity wallpapers = Robolectric.buildActivity(SelectAppWallpaperActivity.class).setup().get();
        GridView cells = (GridView) wallpapers.findViewById(R.id.gvBackground);
        cells.performItemClick(cells.getAdapter().getView(2, null, cells), 2, 2);
        // Idling the main looper runs the work the task posted there, such as saving and starting
        // the preview.
        shadowOf(Looper.getMainLooper()).idle();

        String saved = PreferenceUtils.getString(context, "set_bit_wallpaper_all", null);
        // Decoding the saved string gives an image whose pixel at (5, 5) matches wb_3's, which
        // ties cell 2 to that drawable.
        assertEquals(BitmapFactory.decodeResource(context.getResources(), R.drawable.wb_3).getPixel(5, 5),
                ImageUtils.decodeBase64Bitmap(saved).getPixel(5, 5));
        Intent next = shadowOf(wallpapers).getNextStartedActivity();
        assertEquals(LockStylePreviewActivity.class.getName(), next.getComponent().getClassName());
        // The preview opens on 3, the style saved earlier in this test, and not on the clicked
        // cell's index 2.
        assertEquals(3, next.getIntExtra("position", -1));
    }
}
