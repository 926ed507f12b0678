/*
 * Offers three wallpaper sources for the lock screen: a solid color, a gallery picture, and a
 * separate screen of app wallpapers. The color and gallery paths each save an encoded bitmap
 * string under set_bit_wallpaper_all, plus their own key (set_bit_color or
 * set_bit_wallpaper_gallery). The preview icons are redrawn from those keys and from
 * set_bit_wallpaper_app. The gallery path runs as a chain: a storage permission request,
 * onPermissionGranted with code 200, a pick result with code 0 that is copied into tempFile, then
 * a crop of that file returning code 3, and finally saving and opening the lock-style preview. Ads
 * are set up and paused, resumed and destroyed as in the other selection screens.
 */
package com.pelbelia.racecar.lockscreen.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pelbelia.racecar.lockscreen.R;
import com.pelbelia.racecar.lockscreen.util.ImageUtils;
import com.pelbelia.racecar.lockscreen.util.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SelectWallpaperActivity extends PermissionActivity {
    ImageView backImage;
    LinearLayout colorLayout;
    ImageView colorIcon;
    LinearLayout galleryLayout;
    ImageView galleryIcon;
    LinearLayout appLayout;
    ImageView appIcon;
    private File tempFile;
    private InterstitialAd interstitialAd;
    private NativeExpressAdView nativeAdView;

    /**
     * Copies until read returns -1, in chunks of at most 1024 bytes; it neither flushes nor closes
     * either stream, which the caller owns. Example: a 2500-byte input is written as 1024, 1024
     * and 452 bytes.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int read = input.read(buffer);
            if (read == -1) {
                return;
            }
            output.write(buffer, 0, read);
        }
    }

    private void pickImageFromGallery() {
        // ACTION_PICK with an image MIME type lets the user choose a picture; the result returns
        // to onActivityResult with request code 0.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 0);
    }

    private void cropImage() {
        Intent intent = new Intent(this, CropImage.class);
        // The cropper gets the temp file's path and a 9:16 aspect, the shape of a portrait screen;
        // its result comes back with request code 3, and the image is then decoded from this same
        // path.
        intent.putExtra("image-path", this.tempFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 9);
        intent.putExtra("aspectY", 16);
        startActivityForResult(intent, 3);
    }

    private void showInterstitialAd() {
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            if (this.interstitialAd.isLoaded()) {
                this.interstitialAd.show();
            }
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Only code 200 opens the gallery picker; grants for any other code are ignored.
        if (requestCode == 200) {
            pickImageFromGallery();
        }
    }

    /**
     * A denial leaves the screen unchanged and shows no message.
     */
    @Override
    public void onPermissionDenied(int requestCode) {
    }

    public void chooseWallpaperColor() {
        try {
            // The picker opens on the color saved earlier, or on white when none is saved.
            ColorPickerDialogBuilder.with(this).setTitle("Choose color").initialColor(PreferenceUtils.getInt(getApplicationContext(), "set_bit_color", Color.WHITE)).wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12).setOnColorSelectedListener(new OnColorSelectedListener() {
                        // Live changes in the picker are ignored; only the OK button stores a
                        // color.
                        @Override
                        public void onColorSelected(int selectedColor) {
                        }
                    }).setPositiveButton("OK", new ColorPickerClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                            // The color is turned into a full-screen bitmap so that it is saved in
                            // the same form as picture wallpapers. Example: a 1080 x 1920 screen
                            // at ARGB_8888, 4 bytes per pixel, is 8,294,400 bytes before encoding.
                            DisplayMetrics displaymetrics = new DisplayMetrics();
                            SelectWallpaperActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                            Bitmap colorBitmap = Bitmap.createBitmap(displaymetrics.widthPixels, displaymetrics.heightPixels, Bitmap.Config.ARGB_8888);
                            colorBitmap.eraseColor(selectedColor);
                            String bitmapString = ImageUtils.encodeBitmap(colorBitmap);
                            // Stores the raw color for the picker and the swatch, the bitmap as
                            // the current wallpaper, and a blur radius of 0.0 that replaces any
                            // earlier value.
                            PreferenceUtils.putInt(SelectWallpaperActivity.this.getApplicationContext(), "set_bit_color", selectedColor);
                            PreferenceUtils.putString(SelectWallpaperActivity.this.getApplicationContext(), "set_bit_wallpaper_all", bitmapString);
                            PreferenceUtils.putFloat(SelectWallpaperActivity.this.getApplicationContext(), "lock_wallpaper_blur_radious", 0.0f);
                            SelectWallpaperActivity.this.colorIcon.setBackgroundColor(selectedColor);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        // Cancel keeps the previous color and wallpaper.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).build().show();
        } catch (Exception e) {
            // Errors from building or showing the picker are only logged.
            Log.e("Tag", "" + e);
        }
    }

    // Request code 0: image picked from the gallery, 3: image cropped
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the user cancels or the result fails, nothing is done and super is not called.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // data.getData() is the picked image's content URI; its bytes overwrite any
                // earlier copy in tempFile, because FileOutputStream truncates by default.
                case 0:
                    try {
                        // The temp file must be fully written and closed before cropImage starts,
                        // because the cropper reads that path; both streams close on error too.
                        try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                             FileOutputStream fileOutputStream = new FileOutputStream(this.tempFile)) {
                            copyStream(inputStream, fileOutputStream);
                        }
                        cropImage();
                        break;
                    } catch (Exception e) {
                        // If copying fails, the cropper is not started and the flow stops here.
                        Log.e("Tag", "Error while creating temp file", e);
                        break;
                    }
                case 3:
                    // Without the image-path extra the result counts as incomplete: the method
                    // returns early, skipping both the save and super.onActivityResult.
                    if (data.getStringExtra("image-path") != null) {
                        // The bitmap is decoded from tempFile's path, the same path that cropImage
                        // passed to the cropper.
                        Bitmap bitmap = BitmapFactory.decodeFile(this.tempFile.getPath());
                        try {
                            this.galleryIcon.setImageBitmap(bitmap);
                            String bitmapString = ImageUtils.encodeBitmap(bitmap);
                            // The picture is stored under the gallery key, which onCreate uses to
                            // restore galleryIcon, and under the shared wallpaper key.
                            PreferenceUtils.putString(getApplicationContext(), "set_bit_wallpaper_gallery", bitmapString);
                            PreferenceUtils.putString(getApplicationContext(), "set_bit_wallpaper_all", bitmapString);
                            Toast.makeText(getApplicationContext(), "Wallpaper set successfully!", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(this, LockStylePreviewActivity.class);
                            // The preview opens on the saved lock-style index (default 0), using
                            // the same "position" extra that the style grid sends.
                            intent.putExtra("position", PreferenceUtils.getInt(getApplicationContext(), PreferenceUtils.KEY_LOCK_STYLE, 0));
                            startActivity(intent);
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    } else {
                        return;
                    }
                default:
                    break;
            }
            // Reached after handling codes 0 and 3, including their caught errors, and for any
            // other request code with RESULT_OK.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // A loaded interstitial is shown before finishing; the exit animation must be set right
        // after super.onBackPressed.
        showInterstitialAd();
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_wallpaper2);
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                this.nativeAdView = (NativeExpressAdView) findViewById(R.id.adViewNative);
                AdRequest adRequest = new AdRequest.Builder().build();
                // The native ad is hidden when offline, but loadAd still runs in both cases.
                if (ImageUtils.isNetworkAvailable(this)) {
                    this.nativeAdView.setVisibility(View.VISIBLE);
                } else {
                    this.nativeAdView.setVisibility(View.GONE);
                }
                this.nativeAdView.loadAd(adRequest);
                this.interstitialAd = new InterstitialAd(this);
                this.interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
                this.interstitialAd.loadAd(adRequest);
                this.interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                    }
                });
            } catch (Exception e) {
                // Ad setup failures are only logged, so the wallpaper rows are still wired up.
                e.printStackTrace();
            }
        }
        this.backImage = (ImageView) findViewById(R.id.imgBack);
        this.galleryIcon = (ImageView) findViewById(R.id.imgSelectFromGallery);
        this.appIcon = (ImageView) findViewById(R.id.imgSelectFromApp);
        this.colorIcon = (ImageView) findViewById(R.id.imgSelectFromColor);
        this.galleryLayout = (LinearLayout) findViewById(R.id.linSelectFromGallery);
        this.appLayout = (LinearLayout) findViewById(R.id.linSelectFromApp);
        this.colorLayout = (LinearLayout) findViewById(R.id.linSelectFromColor);
        // The gallery icon is only replaced when a gallery picture was saved earlier; otherwise
        // the layout's own image stays.
        if (PreferenceUtils.getString(getApplicationContext(), "set_bit_wallpaper_gallery", null) != null) {
            this.galleryIcon.setImageBitmap(ImageUtils.decodeBase64Bitmap(PreferenceUtils.getString(getApplicationContext(), "set_bit_wallpaper_gallery", null)));
        }
        // The color swatch shows the saved color, or white when none is stored.
        this.colorIcon.setBackgroundColor(PreferenceUtils.getInt(getApplicationContext(), "set_bit_color", Color.WHITE));
        this.backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectWallpaperActivity.this.onBackPressed();
            }
        });
        this.galleryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gallery access goes through the permission step first; the picker itself opens
                // from onPermissionGranted.
                SelectWallpaperActivity.this.requestStoragePermission();
                SelectWallpaperActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        this.appLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SelectWallpaperActivity.this, SelectAppWallpaperActivity.class);
                SelectWallpaperActivity.this.startActivity(intent);
                SelectWallpaperActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        this.colorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The color picker saves its result straight away, without leaving this screen.
                SelectWallpaperActivity.this.chooseWallpaperColor();
            }
        });
        // tempFile is created here, at the end of onCreate, so every click handler that uses it
        // runs after it exists. It stays in the app's private files directory, out of other apps'
        // reach.
        this.tempFile = new File(getFilesDir(), "temp_photo.jpg");
    }

    @Override
    public void onDestroy() {
        // nativeAdView is only assigned when ads are enabled, hence the null checks here and in
        // onPause and onResume.
        if (this.nativeAdView != null) {
            this.nativeAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (this.nativeAdView != null) {
            this.nativeAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // This is read in onResume rather than onCreate, so a value stored under
        // set_bit_wallpaper_app while SelectAppWallpaperActivity was in front shows once this
        // screen returns.
        if (PreferenceUtils.getString(getApplicationContext(), "set_bit_wallpaper_app", null) != null) {
            this.appIcon.setImageBitmap(ImageUtils.decodeBase64Bitmap(PreferenceUtils.getString(getApplicationContext(), "set_bit_wallpaper_app", null)));
        }
        super.onResume();
        if (this.nativeAdView != null) {
            this.nativeAdView.resume();
        }
    }
}
