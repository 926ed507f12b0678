/*
 * Robolectric tests for picking the wallpaper from the gallery or from the app's bundled images,
 * and for putting a picked photo into a lock style's frame. Storage permissions and a mounted
 * storage state are set before each test. The gallery and frame tests go through pickAndCrop,
 * which answers the ACTION_PICK request with a PNG written by png, runs CropImage in its own
 * controller and hands its result back, so the order is click, pick result, crop screen, crop
 * result. Saved images are read back from preferences as Base64 with
 * ImageUtils.decodeBase64Bitmap.
 */
package com.pelbelia.racecar.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import com.pelbelia.racecar.lockscreen.activity.CropImage;
import com.pelbelia.racecar.lockscreen.activity.LockStylePreviewActivity;
import com.pelbelia.racecar.lockscreen.activity.SelectAppWallpaperActivity;
import com.pelbelia.racecar.lockscreen.activity.SelectWallpaperActivity;
import com.pelbelia.racecar.lockscreen.util.ImageUtils;
import com.pelbelia.racecar.lockscreen.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The wallpaper from the gallery and from the app's own, and the lock style's photo in its frame. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperAndPhotoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Writes a bitmap of one solid colour to a temp file and returns its file Uri; PNG is
     * lossless, so every decoded pixel keeps the exact colour.
     */
    private static Uri png(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("picked", ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /**
     * Answers the activity's pick request with the image, runs the CropImage it starts, clicks the
     * given button there and feeds the crop's result back. Returns the crop request.
     */
    private static Intent pickAndCrop(Activity activity, Uri image, int button) {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the next recorded start-for-result, which must be the pick request the click made.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult delivers RESULT_OK with the image's Uri as data to the activity's result
        // handler, which then starts the crop.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        // The picked photo is copied into the app's own files, not onto shared storage.
        assertEquals(new File(activity.getFilesDir(), "temp_photo.jpg").getPath(), crop.getStringExtra("image-path"));
        // The crop activity is recorded but not run, so the test builds it from the recorded
        // intent.
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        cropImage.findViewById(button).performClick();
        assertTrue(cropImage.isFinishing());
        // Clearing the recorded starts means later checks see only what the crop result starts.
        shadow.clearNextStartedActivities();
        // Sends back whatever result code and intent CropImage set, so a cancel and a save each
        // reach the caller as CropImage reported them.
        shadow.receiveResult(crop, shadowOf(cropImage).getResultCode(), shadowOf(cropImage).getResultIntent());
        return crop;
    }

    @Test
    public void galleryImageIsCroppedTo9By16AndSaved() throws Exception {
        SelectWallpaperActivity activity = Robolectric.buildActivity(SelectWallpaperActivity.class).setup().get();
        activity.findViewById(R.id.linSelectFromGallery).performClick();
        Intent crop = pickAndCrop(activity, png(400, 400, Color.BLUE), R.id.btnCropSave);

        assertEquals(9, crop.getIntExtra("aspectX", 0));
        assertEquals(16, crop.getIntExtra("aspectY", 0));
        Bitmap saved = ImageUtils.decodeBase64Bitmap(PreferenceUtils.getString(app, "set_bit_wallpaper_all", null));
        // With a 9:16 crop of a 400 by 400 image, the height 400 fits and the width becomes 400 ×
        // 9 / 16 = 225.
        assertEquals(225, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // (100, 200) lies inside the 225 by 400 result, so it must keep the source blue.
        assertEquals(Color.BLUE, saved.getPixel(100, 200));
        assertEquals(LockStylePreviewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledCropSavesNothing() throws Exception {
        SelectWallpaperActivity activity = Robolectric.buildActivity(SelectWallpaperActivity.class).setup().get();
        activity.findViewById(R.id.linSelectFromGallery).performClick();
        pickAndCrop(activity, png(400, 300, Color.BLUE), R.id.btnCropCancel);

        // The null default shows the key was never written, and no preview was started.
        assertNull(PreferenceUtils.getString(app, "set_bit_wallpaper_all", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void appWallpaperTapShowsProgressSavesAndOpensPreview() throws Exception {
        SelectAppWallpaperActivity activity = Robolectric.buildActivity(SelectAppWallpaperActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gvBackground);
        // No executor is overridden here, so the encoding runs on a real background thread.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The wallpaper is encoded on a background thread; the preview opens once it is saved.
        Intent next = null;
        // Polls up to 250 times at 20 ms, about five seconds, and idles the main looper each time
        // so the work posted after encoding can run.
        for (int i = 0; i < 250 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(LockStylePreviewActivity.class.getName(), next.getComponent().getClassName());
        // The expected value is made with the same encodeBitmap from the same resource, so the
        // saved strings can be compared exactly for both keys.
        String expected = ImageUtils.encodeBitmap(BitmapFactory.decodeResource(activity.getResources(), ImageUtils.wallpaperIds[2]));
        assertEquals(expected, PreferenceUtils.getString(app, "set_bit_wallpaper_app", null));
        assertEquals(expected, PreferenceUtils.getString(app, "set_bit_wallpaper_all", null));
        assertFalse(progress.isShowing());
    }

    @Test
    public void pickedPhotoIsMaskedIntoTheStyleFrame() throws Exception {
        Intent start = new Intent(app, LockStylePreviewActivity.class).putExtra("position", 1);
        LockStylePreviewActivity activity = Robolectric.buildActivity(LockStylePreviewActivity.class, start).setup().get();
        // Tapping the style image starts the same pick request the gallery button does.
        activity.findViewById(R.id.imgSlideStyle).performClick();
        Intent crop = pickAndCrop(activity, png(300, 200, Color.RED), R.id.btnCropSave);

        // Mask index 1 matches the position 1 the preview was opened with.
        Bitmap mask = BitmapFactory.decodeResource(activity.getResources(), ImageUtils.styleMaskIds[1]);
        // The crop width ratio is positive and no wider than the mask.
        assertTrue(crop.getIntExtra("aspectX", 0) > 0 && crop.getIntExtra("aspectX", 0) <= mask.getWidth());
        Bitmap saved = ImageUtils.decodeBase64Bitmap(PreferenceUtils.getString(app, "lock_style_photo_with_masking1", null));
        // The saved image takes the mask's size, whatever the 300 by 200 input was.
        assertEquals(mask.getWidth(), saved.getWidth());
        assertEquals(mask.getHeight(), saved.getHeight());
        // The photo shows inside the mask's shape and nothing of it outside.
        assertEquals(Color.RED, saved.getPixel(mask.getWidth() / 2, mask.getHeight() / 2));
        // The top-left corner lies outside the mask's shape, so it must not be red.
        assertFalse(saved.getPixel(0, 0) == Color.RED);
    }
}
