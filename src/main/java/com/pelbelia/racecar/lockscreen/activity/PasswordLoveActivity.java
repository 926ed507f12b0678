/*
 * Runs a two-step setup of a four-digit passcode on a custom keypad. Each key tap appends a digit
 * to a hidden EditText, and a TextWatcher on that field fills the pin dots. At four digits, the
 * watcher either keeps the entry and asks for it again, or compares the second entry with the
 * first and, on a match, saves it and leaves. The keypad buttons are sized and placed in code from
 * the panel's measured width on the first layout pass. The background comes from a saved
 * wallpaper, blurred if a radius is stored. Leaving may show an interstitial ad when the resource
 * flag allows it.
 */
package com.pelbelia.racecar.lockscreen.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pelbelia.racecar.lockscreen.R;
import com.pelbelia.racecar.lockscreen.util.ImageUtils;
import com.pelbelia.racecar.lockscreen.util.PreferenceUtils;

public class PasswordLoveActivity extends AppCompatActivity {
    RelativeLayout loveBackground;
    EditText passwordInput;
    RelativeLayout passcodeView;
    TextView accessCodeText;
    ImageView pinDot1, pinDot2, pinDot3, pinDot4;

    RelativeLayout digitButton0, digitButton1, digitButton2, digitButton3, digitButton4, digitButton5, digitButton6, digitButton7, digitButton8,
            digitButton9;
    /**
     * The first complete four-digit entry. It is written when step 1 finishes and read only by the
     * step-2 comparison.
     */
    private String firstPasscode;
    /**
     * A value of 1 means the first entry is awaited and 2 means the confirmation is awaited. On a
     * mismatch it stays at 2, so the user retypes only the confirmation, which is checked against
     * the same first entry.
     */
    private int passcodeStep = 1;


    /**
     * Created only when isAdVisible is true; showInterstitialAd checks the same flag before
     * touching it.
     */
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_love_password);

        // The ad is requested at creation so it has time to load before the user leaves through
        // onBackPressed.
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
                interstitialAd.loadAd(adRequest);
                // Both callbacks are empty, so a failed load leaves isLoaded false and leaving
                // simply skips the ad.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                    }

                    @Override
                    public void onAdClosed() {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            loveBackground = (RelativeLayout) findViewById(R.id.relLoveBg);
            // loadWallpaper sets the background on loveBackground, so the view lookup above must
            // come first.
            loadWallpaper();

            passwordInput = (EditText) findViewById(R.id.edt_pass_love);
            // The field stays hidden and only buffers digits appended by onClickEnter; its text
            // watcher drives the passcode logic.
            passwordInput.setVisibility(View.GONE);
            passcodeView = (RelativeLayout) findViewById(R.id.relLovePasscodeView);

            digitButton0 = (RelativeLayout) findViewById(R.id.enter_value_0);
            digitButton1 = (RelativeLayout) findViewById(R.id.enter_value_1);
            digitButton2 = (RelativeLayout) findViewById(R.id.enter_value_2);
            digitButton3 = (RelativeLayout) findViewById(R.id.enter_value_3);
            digitButton4 = (RelativeLayout) findViewById(R.id.enter_value_4);
            digitButton5 = (RelativeLayout) findViewById(R.id.enter_value_5);
            digitButton6 = (RelativeLayout) findViewById(R.id.enter_value_6);
            digitButton7 = (RelativeLayout) findViewById(R.id.enter_value_7);
            digitButton8 = (RelativeLayout) findViewById(R.id.enter_value_8);
            digitButton9 = (RelativeLayout) findViewById(R.id.enter_value_9);

            accessCodeText = (TextView) findViewById(R.id.activity_login_access_code_love);
            // Shows the entry prompt, which is replaced with "Re-Enter Passcode" once the first
            // four digits are taken.
            accessCodeText.setVisibility(View.VISIBLE);

            pinDot1 = (ImageView) findViewById(R.id.pin_code_round1);
            pinDot2 = (ImageView) findViewById(R.id.pin_code_round2);
            pinDot3 = (ImageView) findViewById(R.id.pin_code_round3);
            pinDot4 = (ImageView) findViewById(R.id.pin_code_round4);


            // The listener runs once, on the first layout pass: the new layout params it sets
            // would otherwise start another pass, endlessly. Only the measured width of the panel
            // drives them.
            passcodeView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // Each key is 2/11 of the panel width and the panel is 4.4 keys tall; for a
                    // width of 1100 px, size is 200 and the height is 880. Multiplying before
                    // dividing keeps integer precision.
                    int size = (passcodeView.getMeasuredWidth() * 2) / 11;
                    int bottomSpace = (int) (size * 4.4);

                    // Every key first gets its size written into its existing params; keys 1–4 and
                    // 6–9 and 0 then receive new params carrying their placement rules, while key
                    // 5 keeps its layout-file rules and acts as the anchor.
                    passcodeView.getLayoutParams().height = bottomSpace;
                    digitButton0.getLayoutParams().width = size;
                    digitButton0.getLayoutParams().height = size;
                    digitButton1.getLayoutParams().width = size;
                    digitButton1.getLayoutParams().height = size;
                    digitButton2.getLayoutParams().width = size;
                    digitButton2.getLayoutParams().height = size;
                    digitButton3.getLayoutParams().width = size;
                    digitButton3.getLayoutParams().height = size;
                    digitButton4.getLayoutParams().width = size;
                    digitButton4.getLayoutParams().height = size;
                    digitButton5.getLayoutParams().width = size;
                    digitButton5.getLayoutParams().height = size;
                    digitButton6.getLayoutParams().width = size;
                    digitButton6.getLayoutParams().height = size;
                    digitButton7.getLayoutParams().width = size;
                    digitButton7.getLayoutParams().height = size;
                    digitButton8.getLayoutParams().width = size;
                    digitButton8.getLayoutParams().height = size;
                    digitButton9.getLayoutParams().width = size;
                    digitButton9.getLayoutParams().height = size;

                    // Keys 6 and 4 sit on either side of key 5 at the bottom, raised by 0.75 of a
                    // key (150 px for size 200). Negative side margins of a quarter key (−50 px)
                    // make them overlap key 5 slightly.
                    RelativeLayout.LayoutParams digitButton6Params = new RelativeLayout.LayoutParams(size, size);
                    digitButton6Params.setMargins(0, 0, -(size / 4), (int) (size * 0.75));
                    digitButton6Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    digitButton6Params.addRule(RelativeLayout.LEFT_OF, R.id.enter_value_5);
                    digitButton6.setLayoutParams(digitButton6Params);

                    RelativeLayout.LayoutParams digitButton4Params = new RelativeLayout.LayoutParams(size, size);
                    digitButton4Params.setMargins(-(size / 4), 0, 0, (int) (size * 0.75));
                    digitButton4Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    digitButton4Params.addRule(RelativeLayout.RIGHT_OF, R.id.enter_value_5);
                    digitButton4.setLayoutParams(digitButton4Params);

                    // Each remaining key is chained to one placed earlier: 7 above-left of 6, 3
                    // above-right of 4, 8 above 7, 2 above 3, 9 above-right of 8, 1 above-left of
                    // 2, and 0 below 9.
                    RelativeLayout.LayoutParams digitButton7Params = new RelativeLayout.LayoutParams(size, size);
                    digitButton7Params.setMargins(0, 0, -(size / 4), -(size / 4));
                    digitButton7Params.addRule(RelativeLayout.ABOVE, R.id.enter_value_6);
                    digitButton7Params.addRule(RelativeLayout.LEFT_OF, R.id.enter_value_6);
                    digitButton7.setLayoutParams(digitButton7Params);

                    RelativeLayout.LayoutParams digitButton3Params = new RelativeLayout.LayoutParams(size, size);
                    digitButton3Params.setMargins(-(size / 4), 0, 0, -(size / 4));
                    digitButton3Params.addRule(RelativeLayout.ABOVE, R.id.enter_value_4);
                    digitButton3Params.addRule(RelativeLayout.RIGHT_OF, R.id.enter_value_4);
                    digitButton3.setLayoutParams(digitButton3Params);

                    RelativeLayout.LayoutParams digitButton8Params = new RelativeLayout.LayoutParams(size, size);
                    digitButton8Params.setMargins(-(size / 4), 0, 0, size / 20);
                    digitButton8Params.addRule(RelativeLayout.ABOVE, R.id.enter_value_7);
                    digitButton8Params.addRule(RelativeLayout.ALIGN_LEFT, R.id.enter_value_7);
                    // ALIGN_START exists only from API 17; older devices rely on ALIGN_LEFT alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        digitButton8Params.addRule(RelativeLayout.ALIGN_START, R.id.enter_value_7);
                    }
                    digitButton8.setLayoutParams(digitButton8Params);

                    RelativeLayout.LayoutParams digitButton2Params = new RelativeLayout.LayoutParams(size, size);
                    // A positive left margin here mirrors the negative one on key 8, and the
                    // bottom gap is a twentieth of a key (10 px for size 200).
                    digitButton2Params.setMargins(size / 4, 0, 0, size / 20);
                    digitButton2Params.addRule(RelativeLayout.ABOVE, R.id.enter_value_3);
                    digitButton2Params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.enter_value_3);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        digitButton2Params.addRule(RelativeLayout.ALIGN_START, R.id.enter_value_3);
                    }
                    digitButton2.setLayoutParams(digitButton2Params);

                    RelativeLayout.LayoutParams digitButton9Params = new RelativeLayout.LayoutParams(size, size);
                    digitButton9Params.setMargins(-(size / 4), 0, 0, -(size / 4));
                    digitButton9Params.addRule(RelativeLayout.ABOVE, R.id.enter_value_8);
                    digitButton9Params.addRule(RelativeLayout.RIGHT_OF, R.id.enter_value_8);
                    digitButton9.setLayoutParams(digitButton9Params);

                    RelativeLayout.LayoutParams digitButton1Params = new RelativeLayout.LayoutParams(size, size);
                    // Key 1 is pulled right by half a key rather than a quarter, so it overlaps
                    // key 2 more than the other pairs overlap.
                    digitButton1Params.setMargins(0, 0, -(size / 2), -(size / 4));
                    digitButton1Params.addRule(RelativeLayout.ABOVE, R.id.enter_value_2);
                    digitButton1Params.addRule(RelativeLayout.LEFT_OF, R.id.enter_value_2);
                    digitButton1.setLayoutParams(digitButton1Params);

                    RelativeLayout.LayoutParams digitButton0Params = new RelativeLayout.LayoutParams(size, size);
                    // A top margin of minus a third of a key (−66 px for size 200) pulls key 0 up
                    // over the bottom edge of key 9.
                    digitButton0Params.setMargins(0, -(size / 3), 0, 0);
                    digitButton0Params.addRule(RelativeLayout.BELOW, R.id.enter_value_9);
                    digitButton0Params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    digitButton0.setLayoutParams(digitButton0Params);
                    passcodeView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                }
            });

            // Clearing runs before the watcher is attached, so its setText("") only resets the
            // dots and never reaches the passcode logic.
            clearPasscode();
            setupPasscodeListener();

        } catch (Exception e) {

        }
    }

    private void setupPasscodeListener() {
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                try {
                    // Only the dot for the current length is filled; dots are emptied solely by
                    // clearPasscode, since erasing removes all digits at once.
                    updatePinDots(passwordInput.getText().length());

                    // Length 4 is the maximum, because onClickEnter refuses to append beyond it.
                    if (passwordInput.getText().length() == 4) {

                        if (passcodeStep == 2) {
                            // This assumes step 1 has already stored firstPasscode, which is the
                            // only way passcodeStep reaches 2.
                            if (firstPasscode.equals(passwordInput.getText().toString())) {
                                ImageUtils.clearLockFlags(PasswordLoveActivity.this);
                                // The confirmed code is stored as its four-digit string under the
                                // key is_Love.
                                PreferenceUtils.putString(getApplicationContext(), "is_Love", passwordInput.getText().toString());
                                Toast.makeText(getApplicationContext(), "Password set successfully", Toast.LENGTH_SHORT).show();
                                // The step resets to 1 so a further four-digit entry would start a
                                // new pair.
                                passcodeStep = 1;
                                // Leaving goes through the same override as the back key, so the
                                // ad check and the exit transition both apply.
                                onBackPressed();
                            } else {
                                playShakeAnimation();
                                // clearPasscode's setText("") re-enters this watcher with length
                                // 0; updatePinDots ignores 0 and the length check fails, so the
                                // nested call does nothing.
                                clearPasscode();
                            }
                        } else {
                            accessCodeText.setText("Re-Enter Passcode");
                            // The entry is read before clearing, because clearPasscode empties the
                            // field.
                            firstPasscode = passwordInput.getText().toString();
                            clearPasscode();
                            // The step changes after the clear; the nested watcher call sees
                            // length 0, so it cannot act on the new step.
                            passcodeStep = passcodeStep + 1;
                        }
                    }


                } catch (Exception e) {

                }
            }
        });
    }

    private void showInterstitialAd() {
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            // Shown only once loading has finished; otherwise leaving continues without an ad.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Sizes outside 1–4, such as 0 after a clear, change no dot.
     */
    public void updatePinDots(int passwordInputSize) {
        if (passwordInputSize == 1) {
            pinDot1.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (passwordInputSize == 2) {
            pinDot2.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (passwordInputSize == 3) {
            pinDot3.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (passwordInputSize == 4) {
            pinDot4.setBackgroundResource(R.drawable.pin_code_round_full);
        }
    }

    //load the saved wallpaper (blurred if set) as background
    public void loadWallpaper() {
        Bitmap wallpaperBitmap;
        BitmapDrawable loveBackgroundBlur;

        // Without a saved wallpaper string, the bundled default image is used; otherwise the
        // stored Base64 text is decoded.
        if (PreferenceUtils.getString(getApplicationContext(), "set_bit_wallpaper_all", null) == null) {
            wallpaperBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wb_1);
        } else {
            wallpaperBitmap = ImageUtils.decodeBase64Bitmap(PreferenceUtils.getString(getApplicationContext(), "set_bit_wallpaper_all", null));
        }

        // A stored radius of 0, or none at all, means the wallpaper is shown unblurred.
        float blurRadius = PreferenceUtils.getFloat(getApplicationContext(), "lock_wallpaper_blur_radious", 0.0f);

        if (blurRadius == 0.0f) {
            loveBackgroundBlur = new BitmapDrawable(getResources(), wallpaperBitmap);
            loveBackground.setBackground(loveBackgroundBlur);
        } else {
            loveBackgroundBlur = new BitmapDrawable(getResources(), ImageUtils.blurBitmap(this, wallpaperBitmap, blurRadius));
            loveBackground.setBackground(loveBackgroundBlur);
        }
    }

    public void playShakeAnimation() {
        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        passcodeView.startAnimation(shake);
    }

    /**
     * Dots are emptied before the text is cleared; once the watcher is attached, the setText call
     * fires it with an empty field.
     */
    public void clearPasscode() {
        pinDot1.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot2.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot3.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot4.setBackgroundResource(R.drawable.pin_code_round_empty);
        passwordInput.setText("");
    }

    @Override
    public void onBackPressed() {
        // The ad is shown before the activity finishes; the transition override applies to the
        // finish that super.onBackPressed starts.
        showInterstitialAd();
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Handles a keypad tap by its view id: digits are appended while fewer than four are entered,
     * and the erase key clears everything.
     */
    public void onClickEnter(final View v) {

        // The key dims to half opacity as press feedback and is restored 100 ms later.
        v.setAlpha(0.5f);
        switch (v.getId()) {
            case R.id.enter_value_1:

                if (passwordInput.getText().length() < 4) {
                    passwordInput.append("1");
                }
                break;
            case R.id.enter_value_2:

                if (passwordInput.getText().length() < 4) {
                    passwordInput.append("2");
                }
                break;
            case R.id.enter_value_3:

                if (passwordInput.getText().length() < 4) {
                    passwordInput.append("3");
                }
                break;
            case R.id.enter_value_4:

                if (passwordInput.getText().length() < 4) {
                    passwordInput.append("4");
                }
                break;
            case R.id.enter_value_5:

                if (passwordInput.getText().length() < 4) {
                    passwordInput.append("5");
                }
                break;
            case R.id.enter_value_6:

                if (passwordInput.getText().length() < 4) {
                    passwordInput.append("6");
                }
                break;
            case R.id.enter_value_7:

                if (passwordInput.getText().length() < 4) {
                    passwordInput.append("7");
                }
                break;
            case R.id.enter_value_8:

                if (passwordInput.getText().length() < 4) {
                    passwordInput.append("8");
                }
                break;
            case R.id.enter_value_9:

                if (passwordInput.getText().length() < 4) {
                    passwordInput.append("9");
                }
                break;
            case R.id.enter_value_0:

                if (passwordInput.getText().length() < 4) {
                    passwordInput.append("0");
                }
                break;
            // Erase drops all entered digits, not just the last one, and leaves passcodeStep
            // unchanged.
            case R.id.enter_value_erase:
                clearPasscode();
                break;
        }

        // The Handler is created on the thread handling the tap, the UI thread, so the alpha reset
        // runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1.0f);
            }
        }, 100);


    }

}
