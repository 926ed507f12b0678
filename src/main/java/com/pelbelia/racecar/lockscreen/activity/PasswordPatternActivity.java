/*
 * Lets the user set an unlock pattern on a Lock9View by drawing it twice. The callback installed
 * by setPatternCallback accepts a first pattern of at least four characters, then shows a confirm
 * prompt and the reset button. On the next draw it compares the new pattern with the first. A
 * match clears lock flags, stores the pattern under "is_Pattern" and leaves through onBackPressed,
 * which first shows the interstitial ad if it has loaded. The reset button returns the screen to
 * the first step.
 */
package com.pelbelia.racecar.lockscreen.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pelbelia.racecar.lockscreen.R;
import com.pelbelia.racecar.lockscreen.util.ImageUtils;
import com.pelbelia.racecar.lockscreen.util.Lock9View;
import com.pelbelia.racecar.lockscreen.util.PreferenceUtils;

public class PasswordPatternActivity extends AppCompatActivity {

    Lock9View patternView;
    TextView titleText;
    Button resetButton;
    private RelativeLayout backgroundLayout;
    /**
     * First accepted pattern; it is read only while patternStep is 1, and that step is reached
     * only after the pattern is assigned.
     */
    String storedPattern = "";
    /**
     * 0 waits for the first pattern and 1 waits for the confirming draw; a mismatch leaves it at
     * 1.
     */
    private int patternStep = 0;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_pattern);

        if (getResources().getBoolean(R.bool.isAdVisible)) {
            /***********************initialize interstitial ad*******************************/
            try {

                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd = new InterstitialAd(PasswordPatternActivity.this);
                interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
                interstitialAd.loadAd(adRequest);

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {

                    }

                    @Override
                    public void onAdFailedToLoad(int error) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        backgroundLayout = (RelativeLayout) findViewById(R.id.relPatternPasswordBg);
        // loadWallpaper draws into backgroundLayout, so that view has to be found first.
        loadWallpaper();

        patternView = (Lock9View) findViewById(R.id.lock_9_view);
        titleText = (TextView) findViewById(R.id.txtPatternTitle);
        resetButton = (Button) findViewById(R.id.btnResetPattern);

        setPatternCallback();

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to the first step and hides the reset button; the null value is never
                // compared, because step 0 overwrites it before any comparison.
                storedPattern = null;
                patternStep = 0;
                titleText.setText("Draw an unlock pattern");
                resetButton.setVisibility(View.GONE);
            }
        });
    }

    private void showInterstitialAd() {

        if (getResources().getBoolean(R.bool.isAdVisible)) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    private void setPatternCallback() {
        patternView.setCallBack(new Lock9View.PatternCallback() {
            @Override
            public void onPatternDrawn(String patternString) {
                if (patternStep == 0) {

                    // The check uses the length of the string Lock9View reports, so a
                    // three-character string is rejected and the step stays 0.
                    if (patternString.length() < 4) {
                        Toast.makeText(PasswordPatternActivity.this, "Connect at least 4 dots. Try again.", Toast.LENGTH_SHORT).show();
                    } else {
                        storedPattern = patternString;

                        titleText.setText("Draw pattern again to confirm");
                        resetButton.setVisibility(View.VISIBLE);
                        patternStep = 1;
                    }

                } else {

                    // On a mismatch the stored pattern and the step are kept, so the user can draw
                    // again or press reset.
                    if (storedPattern.equals(patternString)) {

                        ImageUtils.clearLockFlags(PasswordPatternActivity.this);

                        PreferenceUtils.putString(getApplicationContext(), "is_Pattern", patternString);
                        Toast.makeText(PasswordPatternActivity.this, "Pattern Set Successfully.", Toast.LENGTH_SHORT).show();
                        onBackPressed();

                    } else {
                        Toast.makeText(PasswordPatternActivity.this, "Pattern not matched. Try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public void loadWallpaper() {

        Bitmap b;

        // Same source and fallback as the passcode screen: the encoded bitmap under
        // "set_bit_wallpaper_all", or the bundled drawable when that key is unset.
        if (PreferenceUtils.getString(getApplicationContext(), "set_bit_wallpaper_all", null) != null) {

            b = ImageUtils.decodeBase64Bitmap(PreferenceUtils.getString(getApplicationContext(), "set_bit_wallpaper_all", null));

        } else {

            b = BitmapFactory.decodeResource(getResources(), R.drawable.wb_1);
        }

        float wallpaperBlurRadius = PreferenceUtils.getFloat(getApplicationContext(), "lock_wallpaper_blur_radious", 0.0f);

        // A radius of 0, which is also the default, shows the bitmap unblurred.
        if (wallpaperBlurRadius == 0) {

            BitmapDrawable drawable = new BitmapDrawable(getResources(), b);
            backgroundLayout.setBackground(drawable);

        } else {

            BitmapDrawable drawable = new BitmapDrawable(getResources(), ImageUtils.blurBitmap(PasswordPatternActivity.this, b, wallpaperBlurRadius));
            backgroundLayout.setBackground(drawable);

        }
    }

    @Override
    public void onBackPressed() {
        // The ad is shown, if loaded, before the activity finishes, and the slide animation then
        // replaces the default transition.
        showInterstitialAd();
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
}
