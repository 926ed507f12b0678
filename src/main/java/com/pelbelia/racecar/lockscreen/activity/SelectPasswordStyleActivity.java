/*
 * Lets the user choose one of four password styles (pattern, keypad, love, photo passcode), each
 * opening its own setup activity, or clear all of them through the no-password row. Each password
 * is stored in preferences as a string under its own key, and an empty string means not set.
 * loadPasswordSettings copies these strings into fields, and onResume uses the fields to mark the
 * active style; if any password is set, it also stores lock_status "ONN" and starts
 * LockScreenService. The no-password click reads the same fields, so it depends on onResume having
 * loaded them first. Ads follow the same pattern as in the style grid, with a native express view
 * in place of a banner.
 */
package com.pelbelia.racecar.lockscreen.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pelbelia.racecar.lockscreen.R;
import com.pelbelia.racecar.lockscreen.service.LockScreenService;
import com.pelbelia.racecar.lockscreen.util.ImageUtils;
import com.pelbelia.racecar.lockscreen.util.PreferenceUtils;

public class SelectPasswordStyleActivity extends AppCompatActivity {
    private String photoPasscodePassword;
    private String patternPassword;
    private String lovePassword;
    ImageView backImage;
    private InterstitialAd interstitialAd;
    private String keypadPassword;
    RelativeLayout keypadLayout;
    ImageView keypadIcon;
    RelativeLayout loveLayout;
    ImageView loveIcon;
    RelativeLayout noPasswordLayout;
    ImageView noPasswordIcon;
    RelativeLayout passcodeLayout;
    ImageView passcodeIcon;
    RelativeLayout patternLayout;
    ImageView patternIcon;
    private NativeExpressAdView nativeAdView;

    /**
     * Asks before clearing every stored password. OK clears them through ImageUtils.clearLockFlags and
     * then reloads the fields, so the empty-check on the no-password row matches storage again.
     */
    private void showConfirmDialog(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Hides every other marker so that only the no-password marker is visible once
                    // the stored values are cleared.
                    SelectPasswordStyleActivity.this.hideAllIcons();
                    SelectPasswordStyleActivity.this.noPasswordIcon.setVisibility(View.VISIBLE);
                    ImageUtils.clearLockFlags(SelectPasswordStyleActivity.this);
                    SelectPasswordStyleActivity.this.loadPasswordSettings();
                    dialogInterface.dismiss();
                }
            });
            // Cancel only closes the dialog; stored passwords and markers stay as they were.
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        } catch (Exception e) {
            // A failure while building or showing the dialog is only logged and leaves storage
            // unchanged.
            e.printStackTrace();
        }
    }

    private void showInterstitialAd() {
        // interstitialAd exists only when this flag is true, so the flag is checked before the
        // field.
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            if (this.interstitialAd.isLoaded()) {
                this.interstitialAd.show();
            }
        }
    }

    /**
     * Every caller hides all five markers before showing exactly one, so a single check mark is
     * ever on screen.
     */
    private void hideAllIcons() {
        this.passcodeIcon.setVisibility(View.GONE);
        this.keypadIcon.setVisibility(View.GONE);
        this.patternIcon.setVisibility(View.GONE);
        this.loveIcon.setVisibility(View.GONE);
        this.noPasswordIcon.setVisibility(View.GONE);
    }

    private void loadPasswordSettings() {
        // The empty default stands for not set, so the length() != 0 checks treat a missing key
        // and an empty stored value the same way.
        this.photoPasscodePassword = PreferenceUtils.getString(getApplicationContext(), "is_Photo_Passcode", "");
        this.patternPassword = PreferenceUtils.getString(getApplicationContext(), "is_Pattern", "");
        this.keypadPassword = PreferenceUtils.getString(getApplicationContext(), "is_Keypad", "");
        this.lovePassword = PreferenceUtils.getString(getApplicationContext(), "is_Love", "");
    }

    private void enableLockService() {
        // The status flag is written before the service starts. This runs on every onResume that
        // finds a password, so the start request repeats each time the screen returns; Android
        // delivers a repeated start to an already running service instead of creating a second
        // one.
        PreferenceUtils.putString(this, "lock_status", "ONN");
        startService(new Intent(this, LockScreenService.class));
    }

    @Override
    public void onBackPressed() {
        // A loaded interstitial is shown, then the activity finishes and the right-slide exit
        // animation is applied right after the finish.
        showInterstitialAd();
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_password_style);
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                this.nativeAdView = (NativeExpressAdView) findViewById(R.id.adViewNative);
                AdRequest adRequest = new AdRequest.Builder().build();
                // The native ad is hidden when offline, but the load request is sent in both
                // cases.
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
                // Ad setup failures are only logged, so the password rows below are still wired
                // up.
                e.printStackTrace();
            }
        }
        this.backImage = (ImageView) findViewById(R.id.imgBack);
        this.passcodeIcon = (ImageView) findViewById(R.id.imgViewSelectPPasscode);
        this.patternIcon = (ImageView) findViewById(R.id.imgViewSelectPattern);
        this.keypadIcon = (ImageView) findViewById(R.id.imgViewSelectKeypad);
        this.loveIcon = (ImageView) findViewById(R.id.imgViewSelectLove);
        this.noPasswordIcon = (ImageView) findViewById(R.id.imgViewSelectNoPassword);
        this.passcodeLayout = (RelativeLayout) findViewById(R.id.relSelectPPasscode);
        this.loveLayout = (RelativeLayout) findViewById(R.id.relSelectLove);
        this.patternLayout = (RelativeLayout) findViewById(R.id.relSelectPattern);
        this.keypadLayout = (RelativeLayout) findViewById(R.id.relSelectKeypad);
        this.noPasswordLayout = (RelativeLayout) findViewById(R.id.relSelectNoPassword);
        this.backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectPasswordStyleActivity.this.onBackPressed();
            }
        });
        this.loveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each style row starts its own setup activity with the forward slide; whatever
                // that activity stores is read by onResume when the user comes back.
                Intent intent = new Intent(SelectPasswordStyleActivity.this, PasswordLoveActivity.class);
                SelectPasswordStyleActivity.this.startActivity(intent);
                SelectPasswordStyleActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        this.passcodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SelectPasswordStyleActivity.this, PasswordPPasscodeActivity.class);
                SelectPasswordStyleActivity.this.startActivity(intent);
                SelectPasswordStyleActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        this.patternLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SelectPasswordStyleActivity.this, PasswordPatternActivity.class);
                SelectPasswordStyleActivity.this.startActivity(intent);
                SelectPasswordStyleActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        this.keypadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SelectPasswordStyleActivity.this, PasswordKeypadActivity.class);
                SelectPasswordStyleActivity.this.startActivity(intent);
                SelectPasswordStyleActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        this.noPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are filled in onResume, which runs before any click can arrive. If
                // every password is empty the click does nothing, because there is nothing to
                // disable; otherwise the user must confirm first.
                if (SelectPasswordStyleActivity.this.patternPassword.length() != 0 || SelectPasswordStyleActivity.this.photoPasscodePassword.length() != 0 || SelectPasswordStyleActivity.this.keypadPassword.length() != 0 || SelectPasswordStyleActivity.this.lovePassword.length() != 0) {
                    SelectPasswordStyleActivity.this.showConfirmDialog("Notice", "Disable all the password?");
                }
            }
        });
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
        // Reloading first lets the checks below see passwords that were set or cleared in the
        // setup activities.
        loadPasswordSettings();
        // The checks run in a fixed order: pattern, keypad, love, photo passcode, and only the
        // first non-empty one gets its marker. Example: with both a keypad and a love password
        // stored, only the keypad marker shows. When none is set, no branch runs and the markers
        // keep their current state.
        if (this.patternPassword.length() != 0) {
            hideAllIcons();
            this.patternIcon.setVisibility(View.VISIBLE);
            enableLockService();
        } else if (this.keypadPassword.length() != 0) {
            hideAllIcons();
            this.keypadIcon.setVisibility(View.VISIBLE);
            enableLockService();
        } else if (this.lovePassword.length() != 0) {
            hideAllIcons();
            this.loveIcon.setVisibility(View.VISIBLE);
            enableLockService();
        } else if (this.photoPasscodePassword.length() != 0) {
            hideAllIcons();
            this.passcodeIcon.setVisibility(View.VISIBLE);
            enableLockService();
        }
        super.onResume();
        if (this.nativeAdView != null) {
            this.nativeAdView.resume();
        }
    }
}
