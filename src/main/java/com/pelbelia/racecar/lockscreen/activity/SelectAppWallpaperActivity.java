/*
 * Shows a grid of bundled wallpapers and applies the one the user taps. A tap starts
 * SetWallpaperTask, which shows a progress dialog and encodes the chosen drawable on a background
 * thread. It stores the same string under two preference keys; the one ending "all" is what the
 * passcode and pattern screens load. It then opens LockStylePreviewActivity with the saved lock
 * style and dismisses the dialog. A banner ad is loaded when ads are enabled, and it follows the
 * activity's pause, resume and destroy.
 */
package com.pelbelia.racecar.lockscreen.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelbelia.racecar.lockscreen.R;
import com.pelbelia.racecar.lockscreen.adapter.WallpaperAdapter;
import com.pelbelia.racecar.lockscreen.util.ImageUtils;
import com.pelbelia.racecar.lockscreen.util.PreferenceUtils;

public class SelectAppWallpaperActivity extends AppCompatActivity {

    GridView wallpaperGrid;
    Dialog progressDialog;
    ImageView backButton;
    int thumbWidth, thumbHeight;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_app_wallpaper);

        if (getResources().getBoolean(R.bool.isAdVisible)) {
            /***********************initialize banner ad*******************************/
            try {
                adView = (AdView) findViewById(R.id.adView);

                AdRequest adRequest = new AdRequest.Builder().build();

                // Visibility follows network availability, but the ad is requested in both cases.
                if (ImageUtils.isNetworkAvailable(this)) {
                    adView.setVisibility(View.VISIBLE);
                } else {
                    adView.setVisibility(View.GONE);
                }

                adView.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Three thumbnails fit across the screen with 10 px taken off each; on a 1080 px wide
        // screen that gives 350, and a height of 350 * 17.3 / 10 = 605.5, truncated to 605.
        thumbWidth = metrics.widthPixels / 3 - 10;
        thumbHeight = (int) (thumbWidth * 17.3 / 10);

        wallpaperGrid = (GridView) findViewById(R.id.gvBackground);
        backButton = (ImageView) findViewById(R.id.imgBack);

        WallpaperAdapter wallpaperAdapter = new WallpaperAdapter(getApplicationContext(), ImageUtils.wallpaperIds, thumbWidth, thumbHeight);
        wallpaperGrid.setAdapter(wallpaperAdapter);

        wallpaperGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                try {
                    // Each tap starts a new task with the tapped index into
                    // ImageUtils.wallpaperIds.
                    new SetWallpaperTask(i).execute();
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void showProgressDialog() {

        try {
            // A new dialog is built on every call and replaces the field, which onPostExecute
            // later dismisses.
            progressDialog = new Dialog(this, R.style.Dialog_No_Border);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            progressDialog.setContentView(R.layout.dlg_progress);

            ProgressBar progress = (ProgressBar) progressDialog.findViewById(R.id.progressPasscode);
            com.github.ybq.android.spinkit.c.c progressDrawable = new com.github.ybq.android.spinkit.c.c();
            progress.setIndeterminateDrawable(progressDrawable);

            progressDialog.show();
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    private class SetWallpaperTask extends AsyncTask<Void, Void, Void> {
        /**
         * Index into ImageUtils.wallpaperIds, fixed when the task is created.
         */
        int position;

        SetWallpaperTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread; the full-size resource is decoded and then encoded, and
            // both preference keys receive the identical string.
            String bitmapString = ImageUtils.encodeBitmap(BitmapFactory.decodeResource(getResources(), ImageUtils.wallpaperIds[position]));
            PreferenceUtils.putString(getApplicationContext(), "set_bit_wallpaper_app", bitmapString);

            PreferenceUtils.putString(getApplicationContext(), "set_bit_wallpaper_all", bitmapString);

            return null;
        }

        @Override
        protected void onPostExecute(Void l) {
            super.onPostExecute(l);

            Toast.makeText(getApplicationContext(), "Wallpaper set successfully!", Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(SelectAppWallpaperActivity.this, LockStylePreviewActivity.class);
            // Passes the saved lock style index, or 0 if none has been saved, as the preview's
            // "position" extra.
            intent.putExtra("position", PreferenceUtils.getInt(getApplicationContext(), PreferenceUtils.KEY_LOCK_STYLE, 0));

            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onDestroy() {
        // adView is set only when ads are enabled, so it may be null in these lifecycle methods;
        // it is paused before super.onPause and resumed after super.onResume.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
