/*
 * Shows the lock-screen styles as a two-column thumbnail grid sized from the screen width, and
 * opens a preview screen for the tapped style, passing its index as the "position" extra. The
 * style index saved under PreferenceUtils.KEY_LOCK_STYLE sets the first scroll target in onCreate.
 * onResume reads it again to mark the selected thumbnail, so a value stored while this screen was
 * hidden shows on return. When R.bool.isAdVisible is true, onCreate also loads a banner and an
 * interstitial. The back handler shows the interstitial if it is loaded, and the lifecycle methods
 * pause, resume and destroy the banner.
 */
package com.pelbelia.racecar.lockscreen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pelbelia.racecar.lockscreen.R;
import com.pelbelia.racecar.lockscreen.adapter.LockStyleAdapter;
import com.pelbelia.racecar.lockscreen.util.ImageUtils;
import com.pelbelia.racecar.lockscreen.util.PreferenceUtils;

public class SelectLockStyleActivity extends AppCompatActivity {
    GridView lockStyleGrid;
    ImageView backImage;
    int itemWidth, itemHeight;
    private LockStyleAdapter lockStyleAdapter;
    private InterstitialAd interstitialAd;
    private AdView adView;

    /**
     * The resource flag is checked first because interstitialAd is only created in onCreate when
     * that flag is true; with the flag off the field stays null and is never touched.
     */
    private void showInterstitialAd() {
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A loaded interstitial is shown before the activity finishes, and one still loading is
        // skipped rather than waited for.
        showInterstitialAd();
        super.onBackPressed();
        // overridePendingTransition must follow super.onBackPressed directly, because Android
        // applies it to the transition that finish has just started.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_lock_style);
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                this.adView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                // The banner is hidden when offline, but loadAd still runs in both cases, with the
                // same request that the interstitial reuses.
                if (ImageUtils.isNetworkAvailable(this)) {
                    this.adView.setVisibility(View.VISIBLE);
                } else {
                    this.adView.setVisibility(View.GONE);
                }
                this.adView.loadAd(adRequest);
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
                // Any failure in ad setup is only logged, so the grid below is still built; if the
                // failure comes before the assignment, adView stays null, which the lifecycle null
                // checks allow for.
                e.printStackTrace();
            }
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Two columns; each preview keeps a 17.3:10 height-to-width ratio
        this.itemWidth = (displaymetrics.widthPixels / 2) - 10;
        // Example: a 1080-pixel-wide screen gives itemWidth 1080 / 2 - 10 = 530 and itemHeight
        // (int)(530 * 17.3 / 10) = (int) 916.9 = 916.
        this.itemHeight = (int) (this.itemWidth * 17.3 / 10);
        this.lockStyleGrid = (GridView) findViewById(R.id.gvLockStyle);
        this.backImage = (ImageView) findViewById(R.id.imgBack);
        this.lockStyleAdapter = new LockStyleAdapter(getApplicationContext(), ImageUtils.styleThumbIds, this.itemWidth, this.itemHeight);
        this.lockStyleGrid.setAdapter(this.lockStyleAdapter);
        // Scrolls to the saved style index, or to the first item (default 0) when nothing is
        // stored.
        this.lockStyleGrid.smoothScrollToPosition(PreferenceUtils.getInt(getApplicationContext(), PreferenceUtils.KEY_LOCK_STYLE, 0));
        this.lockStyleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    Intent intent = new Intent(SelectLockStyleActivity.this, LockStylePreviewActivity.class);
                    // The grid position is the style index that the preview activity receives.
                    intent.putExtra("position", position);
                    SelectLockStyleActivity.this.startActivity(intent);
                    SelectLockStyleActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectLockStyleActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onDestroy() {
        // adView is only assigned when ads are enabled, hence the null check; it is released
        // before super.onDestroy.
        if (this.adView != null) {
            this.adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Reads the saved style again each time the screen comes to the foreground, and redraws
        // the grid so the highlighted thumbnail matches storage.
        this.lockStyleAdapter.setSelectedPosition(PreferenceUtils.getInt(getApplicationContext(), PreferenceUtils.KEY_LOCK_STYLE, 0));
        this.lockStyleAdapter.notifyDataSetChanged();
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
    }
}
