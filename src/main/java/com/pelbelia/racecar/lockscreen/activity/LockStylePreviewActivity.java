/*
 * Previews a lock-screen style over the saved wallpaper and lets the user fit a photo into it. The
 * wallpaper is shown plain, or blurred through RenderScript at a radius set by a seek bar. The
 * style's mask is trimmed of transparent edges, which also records the offsets applyMask needs, so
 * trimming must run first. A picked photo is copied to a private temp file, cropped to the mask's
 * proportions, masked, put back at those offsets under the style's top layer, and saved as Base64
 * in preferences per style index. A background thread refreshes the clock text once a second until
 * onDestroy interrupts it.
 */
package com.pelbelia.racecar.lockscreen.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbelia.racecar.lockscreen.R;
import com.pelbelia.racecar.lockscreen.util.ImageUtils;
import com.pelbelia.racecar.lockscreen.util.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class LockStylePreviewActivity extends PermissionActivity {

    /**
     * Left and top edges of the opaque area that trimBitmap found in the mask resource; applyMask
     * draws the masked photo at this offset so it lands where the untrimmed mask had it.
     */
    int cropLeft;
    int cropTop;
    ImageView confirmImage;
    TextView dateText,timeText, nameText;
    Thread tickerThread;
    Runnable tickerTask;
    ImageView styleImage;
    /**
     * Style chosen by the caller's position extra. It indexes ImageUtils.styleMaskIds and
     * styleTopIds and is appended to the preference keys, so it must lie within those arrays.
     */
    int styleIndex;
    Bitmap wallpaperBitmap;
    /**
     * Preference key for this style's masked photo; style 2, for example, gives
     * lock_style_photo_with_masking2. applyMask writes here, and the confirm button stores the key
     * itself, not the image, under lock_style_photo.
     */
    String prefKey;
    LinearLayout wallpaperLayout;

    /**
     * Blur radius shared by the seek bar, blurBitmap and the confirm button; 0 means the wallpaper
     * is shown without blur.
     */
    static float blurRadius = 10;

    /**
     * Style mask after trimBitmap has cut away its transparent border. Its size sets both the crop
     * aspect extras and the size the photo is scaled to.
     */
    Bitmap maskBitmap;
    DiscreteSeekBar blurSeekBar;

    /**
     * Private copy of the picked image, created in onCreate. The crop screen gets its path as
     * image-path, and the crop result is decoded from the same path.
     */
    private File tempFile;

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream. Neither stream is closed
     * here, so the caller owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    private void cropImage() {
        // Use existing crop activity.
        Intent intent = new Intent(LockStylePreviewActivity.this, CropImage.class);
        // The aspect extras carry the trimmed mask's width and height as they are, not reduced
        // ratios; a 300x400 mask passes 300 and 400. Request code 3 routes the result to the crop
        // branch of onActivityResult.
        intent.putExtra("image-path", tempFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", maskBitmap.getWidth());
        intent.putExtra("aspectY", maskBitmap.getHeight());
        startActivityForResult(intent, 3);
    }

    /**
     * Returns a blurred copy at 30% of the input size, or null on any exception or out-of-memory
     * error. Callers must handle null; the seek bar listener does so by keeping the old
     * background.
     */
    public Bitmap blurBitmap(Context context, Bitmap bitmap) {
        Bitmap blurred = null;
        RenderScript rs = null;
        ScriptIntrinsicBlur intrinsicBlur = null;
        Allocation tmpIn = null;
        Allocation tmpOut = null;
        try {
            float scaleFactor = 0.3f;
            float radius = blurRadius;
            // Blurring a downscaled copy cuts the pixel work. A 1080x1920 wallpaper becomes
            // round(324.0) by round(576.0), which is 324x576.
            Bitmap overlay = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scaleFactor),
                    Math.round(bitmap.getHeight() * scaleFactor), false);
            // The output bitmap starts as a copy of the scaled input. Below API 17 no blur script
            // is created, so the result there is just the scaled, unblurred image.
            blurred = Bitmap.createBitmap(overlay);

            rs = RenderScript.create(context);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Use blur effect only for android 4.2 and up
                intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            }

            tmpIn = Allocation.createFromBitmap(rs, overlay);
            tmpOut = Allocation.createFromBitmap(rs, blurred);

            // ScriptIntrinsicBlur accepts radii above 0 and up to 25. Any other value makes
            // setRadius throw, and the catch turns that into a null result.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && intrinsicBlur != null) {

                // Use blur effect only for android 4.2 and up

                intrinsicBlur.setRadius(radius);
                intrinsicBlur.setInput(tmpIn);
                intrinsicBlur.forEach(tmpOut);
            }
            // Copies the script output back into the bitmap returned to the caller.
            tmpOut.copyTo(blurred);

        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            // Each seek bar change blurs again, so the RenderScript objects are freed every time.
            if (tmpIn != null) tmpIn.destroy();
            if (tmpOut != null) tmpOut.destroy();
            if (intrinsicBlur != null) intrinsicBlur.destroy();
            if (rs != null) rs.destroy();
        }
        return blurred;
    }

    /**
     * Finds the bounding box of non-transparent pixels and returns that sub-bitmap. It scans
     * columns from the left and from the right, and rows from the top and from the bottom,
     * stopping each scan at the first hit, and stores the left and top edges in cropLeft and
     * cropTop. Example: a 100x80 image that is opaque only in columns 10 to 89 and rows 5 to 74
     * yields cropLeft 10, cropTop 5 and an 80x70 result. A fully transparent image leaves every
     * edge at -1, and createBitmap then throws on the negative offset.
     */
    public Bitmap trimBitmap(Bitmap bmp) {
        int imgHeight = bmp.getHeight();
        int imgWidth  = bmp.getWidth();

        //LEFT
        cropLeft = -1;
        for(int x = 0; x < imgWidth; x++) {
            if (cropLeft != -1) break;
            for(int y = 0; y < imgHeight; y++) {
                // Only pixels exactly equal to Color.TRANSPARENT, all channels zero, count as
                // empty; any other value ends the scan.
                if (bmp.getPixel(x, y) != Color.TRANSPARENT) {
                    cropLeft = x;
                    break;
                }
            }
        }

        //RIGHT
        int cropRight = -1;
        for(int x = imgWidth-1; x >= 0; x--) {
            if (cropRight != -1) break;
            for(int y = 0; y < imgHeight; y++) {
                if (bmp.getPixel(x, y) != Color.TRANSPARENT) {
                    cropRight = x;
                    break;
                }
            }
        }

        //TOP
        cropTop = -1;
        for(int y = 0; y < imgHeight; y++) {
            if (cropTop != -1) break;
            for(int x = 0; x < imgWidth; x++) {
                if (bmp.getPixel(x, y) != Color.TRANSPARENT) {
                    cropTop = y;
                    break;
                }
            }
        }

        //BOTTOM
        int cropBottom = -1;
        for(int y = imgHeight-1; y >= 0; y--) {
            if (cropBottom != -1) break;
            for(int x = 0; x < imgWidth; x++) {
                if (bmp.getPixel(x, y) != Color.TRANSPARENT) {
                    cropBottom = y;
                    break;
                }
            }
        }

        return Bitmap.createBitmap(bmp, cropLeft, cropTop,
                cropRight-cropLeft+1, cropBottom-cropTop+1);
    }

    /**
     * Fits an image into the current style. It scales the image to the trimmed mask, keeps only
     * the parts under the mask, and draws that onto a canvas the size of the full mask resource at
     * (cropLeft, cropTop). It then draws the style's top layer over it. Each call also saves the
     * result under prefKey, so it relies on trimBitmap having run and on styleIndex being set.
     */
    public Bitmap applyMask(Bitmap maskedImage) {
        // Decoded only for its full, untrimmed size, which sets the size of the composed result.
        Bitmap frameOverlay = BitmapFactory.decodeResource(getResources(), ImageUtils.styleMaskIds[styleIndex]);
        Bitmap maskedCropped = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // Scale to masked area.
        maskedImage = Bitmap.createScaledBitmap(maskedImage, maskBitmap.getWidth(), maskBitmap.getHeight(), false);

        // Create mask.
        Canvas maskCanvas = new Canvas(maskedCropped);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the image already drawn and multiplies its alpha by the mask's alpha, so
        // pixels outside the mask become transparent. This only works because the image is drawn
        // before the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        maskCanvas.drawBitmap(maskedImage, 0f, 0f, null);
        maskCanvas.drawBitmap(maskBitmap, 0f, 0f, paint);

        // Add frame overlay.
        Bitmap masked = Bitmap.createBitmap(frameOverlay.getWidth(), frameOverlay.getHeight(), Bitmap.Config.ARGB_8888);
        // Top layer for this style; it is drawn last so it sits above the photo.
        Bitmap overlay = BitmapFactory.decodeResource(getResources(), ImageUtils.styleTopIds[styleIndex]);
        Canvas newCanvas = new Canvas(masked);

        // Add cropped bitmap.
        newCanvas.drawBitmap(maskedCropped, cropLeft, cropTop, null);

        // Add front overlay.
        newCanvas.drawBitmap(overlay, 0f, 0f, null);

        // Stores the composed image under this style's key, so later launches show it without
        // building it again.
        PreferenceUtils.putString(getApplicationContext(), prefKey, ImageUtils.encodeBitmap(masked));

        return masked;
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 0);
    }

    @Override
    public void onPermissionDenied(int requestCode) {
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Only request code 200 opens the gallery picker; other grants are ignored.
        switch (requestCode) {
            case 200:
                pickImage();
                break;
        }
    }

    /**
     * Posts a clock refresh to the UI thread, because ClockTicker calls this from its background
     * thread. The time uses 12-hour hh:mm with no AM/PM marker, so 14:05 shows as 02:05, and the
     * date shows the weekday name, month name and day. Text colour is read from set_color on each
     * refresh, defaulting to white, so a changed colour appears within a second.
     */
    public void updateClock(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    Calendar c = Calendar.getInstance();
                    @SuppressLint("SimpleDateFormat") String formattedTime = new SimpleDateFormat("hh:mm")
                            .format(c.getTime());
                    @SuppressLint("SimpleDateFormat") String formattedDate = new SimpleDateFormat("EEEE, MMMM d")
                            .format(c.getTime());


                    timeText.setText(formattedTime);
                    dateText.setText(formattedDate);
                    timeText.setTextColor(PreferenceUtils.getInt(LockStylePreviewActivity.this,"set_color",Color.WHITE));
                    dateText.setTextColor(PreferenceUtils.getInt(LockStylePreviewActivity.this,"set_color",Color.WHITE));
                }
                catch (Exception ignore){}
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not OK, such as a cancelled pick or crop, are dropped without changes
        // and without calling super.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                // Select photo from gallery.
                case 0:
                    try {
                        // Create a temp file so we can pass a path to the cropping activity.
                        try (InputStream imageStream = getContentResolver().openInputStream(data.getData());
                             FileOutputStream selectedImage = new FileOutputStream(tempFile)) {
                            copyStream(imageStream, selectedImage);
                        }
                        // Runs after try-with-resources has closed both streams, so the crop
                        // screen reads a fully written file.
                        cropImage();
                    } catch (Exception e) {
                        // Any failure to read the picked image or write the temp file is logged,
                        // and the crop step is skipped.
                        Log.e("Tag", "Error while creating temp file", e);
                    }
                    break;

                // Return from crop activity.
                case 3:
                    final String path = data.getStringExtra("image-path");
                    // A crop result without image-path returns early and skips
                    // super.onActivityResult.
                    if (path == null) {
                        return;
                    }

                    // Extract raw image content.
                    Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getPath());
                    try {
                        // Out-of-memory errors are caught too; if the first applyMask fails, the
                        // style image keeps its previous content.
                        styleImage.setImageBitmap(applyMask(bitmap));
                        String photo = ImageUtils.encodeBitmap(applyMask(bitmap));
                        PreferenceUtils.putString(getApplicationContext(), "lock_style_photo_with_masking" + styleIndex, photo);
                    } catch (Exception | OutOfMemoryError e) {
                        e.printStackTrace();
                    }

                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-right animation replaces the default exit transition. It comes after
        // super.onBackPressed so that it applies to this finish.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_lock_style);
        try {

            // The temp file stays in the app's own storage, out of other apps' reach.
            tempFile = new File(getFilesDir(), "temp_photo.jpg");
            styleImage = (ImageView) findViewById(R.id.imgSlideStyle);
            confirmImage = (ImageView) findViewById(R.id.imgLockStyleYes);
            blurSeekBar = (DiscreteSeekBar) findViewById(R.id.seekBarStyleBlur);
            wallpaperLayout = (LinearLayout) findViewById(R.id.linSlideBg);

            // Show blur wallpaper background.
            blurRadius = PreferenceUtils.getFloat(getApplicationContext(), "lock_wallpaper_blur_radious", 0f);
            // A user wallpaper stored as Base64 under set_bit_wallpaper_all takes priority;
            // otherwise a bundled wallpaper is used.
            if (PreferenceUtils.getString(getApplicationContext(), "set_bit_wallpaper_all", null) != null) {
                wallpaperBitmap = ImageUtils.decodeBase64Bitmap(PreferenceUtils.getString(getApplicationContext(), "set_bit_wallpaper_all", null));
            } else {
                wallpaperBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wb_1);
            }
            if (blurRadius == 0) {
                Drawable d = new BitmapDrawable(getResources(), wallpaperBitmap);
                wallpaperLayout.setBackground(d);
            } else {
                Drawable d = new BitmapDrawable(getResources(), blurBitmap(this, wallpaperBitmap));
                wallpaperLayout.setBackground(d);
            }

            // Grab selected preset and add photo bitmap.
            styleIndex = getIntent().getIntExtra("position", 0);
            Bitmap addImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style_add_photo);
            // Trimming here also sets cropLeft and cropTop, so it must run before any applyMask
            // call below.
            maskBitmap = trimBitmap(BitmapFactory.decodeResource(getResources(), ImageUtils.styleMaskIds[styleIndex]));

            // Add share pref key.
            prefKey = "lock_style_photo_with_masking" + styleIndex;

            // Hide add icon if 0 style is selected.
            if (styleIndex == 0) {
                styleImage.setVisibility(View.GONE);
            }

            // Add photo to frame mask.
            if (PreferenceUtils.getString(getApplicationContext(), "lock_style_photo_with_masking" + styleIndex, null) != null) {
                styleImage.setImageBitmap(ImageUtils.decodeBase64Bitmap(PreferenceUtils.getString(getApplicationContext(), "lock_style_photo_with_masking" + styleIndex, null)));
            } else {
                styleImage.setImageBitmap(applyMask(addImageBitmap));
            }

            // Listen for image clicks.
            styleImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onPermissionGranted opens the picker only when the grant arrives with
                    // request code 200.
                    requestStoragePermission();
                }
            });

            // On confirm.
            confirmImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For style 0, lock_style_photo is cleared. For any other style it stores the
                    // preference key that names this style's composite, not the image.
                    if (styleIndex == 0) {
                        PreferenceUtils.putString(getApplicationContext(), "lock_style_photo", null);
                    } else {
                        PreferenceUtils.putString(getApplicationContext(), "lock_style_photo", prefKey);
                    }
                    // Saves the current seek bar radius, so the blur previewed here is what
                    // lock_wallpaper_blur_radious holds after confirming.
                    PreferenceUtils.putFloat(getApplicationContext(), "lock_wallpaper_blur_radious", blurRadius);
                    PreferenceUtils.putInt(getApplicationContext(), PreferenceUtils.KEY_LOCK_STYLE, styleIndex);
                    Toast.makeText(getApplicationContext(), "Applied successfully!", Toast.LENGTH_SHORT).show();

                    // Leaves through onBackPressed so that its slide-right transition is reused.
                    onBackPressed();
                }
            });


            // Apply blurriness to background wallpaper.
            blurSeekBar.setProgress((int) blurRadius);
            blurSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

                    try {
                        // Each change replaces the shared radius and blurs the original wallpaper
                        // again, never the already blurred one, so lowering the value takes
                        // effect.
                        blurRadius = value;
                        if (blurRadius == 0) {
                            Drawable d = new BitmapDrawable(getResources(), wallpaperBitmap);
                            wallpaperLayout.setBackground(d);
                        } else {
                            Bitmap bitmap = blurBitmap(getApplicationContext(), wallpaperBitmap);
                            // A failed blur returns null, which leaves the previous background in
                            // place.
                            if (bitmap != null) {
                                Drawable d = new BitmapDrawable(getResources(), bitmap);
                                wallpaperLayout.setBackground(d);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Tag", "" + e);
                    }
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                }

            });


            timeText = (TextView) findViewById(R.id.tv_Time);
            dateText = (TextView) findViewById(R.id.tv_date);
            nameText = (TextView) findViewById(R.id.txt_LockName);
            tickerThread = null;

            // The ticker writes to the time and date views, so it starts only after they have been
            // looked up.
            tickerTask = new ClockTicker();
            tickerThread = new Thread(tickerTask);
            tickerThread.start();
            String displayName = PreferenceUtils.getString(this, "display_name", "");
            // A missing or empty name is replaced by Slide to unlock, which is also saved so that
            // later reads find it.
            if (displayName.length() != 0) {
                nameText.setText(displayName);
            } else {
                PreferenceUtils.putString(this, "display_name", "Slide to unlock");
                nameText.setText("Slide to unlock");
            }

        } catch (Exception ignore) {

        }catch (OutOfMemoryError ignore){}

    }

    @Override
    protected void onDestroy() {
        // Stops the clock thread, which would otherwise run on and hold the finished screen.
        if (tickerThread != null) {
            tickerThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Loops until interrupted, refreshing the clock once a second. Thread.sleep clears the
     * interrupt flag when it throws, so the catch sets it again to end the loop; other exceptions
     * are ignored and the loop continues.
     */
    private class ClockTicker implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    updateClock();
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        }
    }
}
