/*
 * Lets the user choose a four-digit passcode by entering it twice on an on-screen keypad.
 * onClickEnter appends digits to a hidden EditText, capped at four. The TextWatcher from
 * addPasscodeWatcher fills one pin dot per digit. At four digits it either records the first entry
 * and asks for a repeat, or compares the repeat with the first entry. A match clears lock flags,
 * stores the code under "is_Photo_Passcode" and leaves through onBackPressed, which first shows
 * the interstitial ad if it has loaded; a mismatch shakes the keypad and clears the entry but
 * keeps the first code.
 */
package com.pelbelia.racecar.lockscreen.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

public class PasswordPPasscodeActivity extends AppCompatActivity {
    /**
     * Keypad cells for digits 0 to 8, the keypad container and the layout that takes the
     * wallpaper; they are assigned only in onCreate, and the keys are resized there once the
     * container has been laid out.
     */
    RelativeLayout key0, key1, key2, key3, key4, key5, key6, key7, key8, passcodeView, passcodeBackground;
    ImageView pinDot1, pinDot2, pinDot3, pinDot4;
    TextView passcodePromptText;
    EditText passcodeInput;
    private InterstitialAd interstitialAd;
    /**
     * First complete entry, null until step 1 finishes; it is read only when passcodeStep is 2.
     */
    private String firstPasscode;
    /**
     * 1 means the next four-digit entry is the first one and 2 means it is the confirmation; only
     * a successful match sets it back to 1.
     */
    private int passcodeStep = 1;

    private void addPasscodeWatcher() {

        passcodeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                try {

                    // Only the dot for the current length is filled, which is enough because
                    // digits arrive one at a time and the earlier dots are already full.
                    updatePinDots(passcodeInput.getText().length());

                    // An exact test of 4 works because onClickEnter refuses a fifth digit, so the
                    // length never passes 4.
                    if (passcodeInput.getText().length() == 4) {

                        if (passcodeStep == 2) {

                            if (firstPasscode.equals(passcodeInput.getText().toString())) {

                                ImageUtils.clearLockFlags(PasswordPPasscodeActivity.this);

                                // The preference is written only after a confirmed match, and the
                                // stored value is the four-digit text itself, for example "1234".
                                PreferenceUtils.putString(getApplicationContext(), "is_Photo_Passcode", passcodeInput.getText().toString());

                                Toast.makeText(getApplicationContext(), "Passcode set successfully", Toast.LENGTH_SHORT).show();

                                // The step is reset before leaving, so a repeated run of this
                                // watcher starts again from a first entry.
                                passcodeStep = 1;
                                onBackPressed();

                            } else {
                                shakePasscodeView();
                                clearPasscodeInput();
                            }

                        } else {
                            passcodePromptText.setText("Re-Enter Passcode");
                            // The first code is captured before clearPasscodeInput empties the
                            // field; swapping these two lines would store an empty string.
                            firstPasscode = passcodeInput.getText().toString();
                            clearPasscodeInput();
                            // Only this branch advances the step, from 1 to 2.
                            passcodeStep++;
                        }
                    }

                } catch (Exception e) {
                    // Any exception is only logged, and the watcher stays attached for the next
                    // change.
                    Log.e("LockScreenActivity_", "" + e);
                }
            }
        });
    }

    private void showInterstitialAd() {

        // The flag is checked first because onCreate creates interstitialAd only under this same
        // flag.
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Maps lengths 1 to 4 onto the four dots; 0 or any other value changes nothing, so emptying
     * the dots is left to clearPasscodeInput.
     */
    public void updatePinDots(int passcodeInputLength) {

        if (passcodeInputLength == 1) {
            pinDot1.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (passcodeInputLength == 2) {
            pinDot2.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (passcodeInputLength == 3) {
            pinDot3.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (passcodeInputLength == 4) {
            pinDot4.setBackgroundResource(R.drawable.pin_code_round_full);
        }
    }

    public void loadWallpaper() {

        Bitmap b;

        // Uses the encoded bitmap saved under "set_bit_wallpaper_all" when present, otherwise a
        // bundled drawable; the preference is read twice, once to test and once to decode.
        if (PreferenceUtils.getString(getApplicationContext(), "set_bit_wallpaper_all", null) != null) {

            b = ImageUtils.decodeBase64Bitmap(PreferenceUtils.getString(getApplicationContext(), "set_bit_wallpaper_all", null));

        } else {

            b = BitmapFactory.decodeResource(getResources(), R.drawable.wb_1);
        }

        float wallpaperBlurRadius = PreferenceUtils.getFloat(getApplicationContext(), "lock_wallpaper_blur_radious", 0.0f);

        // An unset radius defaults to 0.0f, which takes the unblurred branch; any nonzero value is
        // passed to the blur helper.
        if (wallpaperBlurRadius == 0) {

            BitmapDrawable drawable = new BitmapDrawable(getResources(), b);
            passcodeBackground.setBackground(drawable);

        } else {

            BitmapDrawable drawable = new BitmapDrawable(getResources(), ImageUtils.blurBitmap(PasswordPPasscodeActivity.this, b, wallpaperBlurRadius));
            passcodeBackground.setBackground(drawable);

        }
    }

    public void shakePasscodeView() {

        //use our custom shake animation
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        passcodeView.startAnimation(animation);
    }

    /**
     * Empties all four dots and the text but leaves passcodeStep and firstPasscode alone, so
     * erasing during confirmation still compares against the first code.
     */
    public void clearPasscodeInput() {
        pinDot1.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot2.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot3.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot4.setBackgroundResource(R.drawable.pin_code_round_empty);
        passcodeInput.setText("");
    }

    @Override
    public void onBackPressed() {
        // The ad is shown, if loaded, before super.onBackPressed finishes the activity, and the
        // slide animation then replaces the default transition.
        showInterstitialAd();
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Each digit view's id maps to one digit, which is appended only while fewer than four digits
     * are present. Erase clears the whole entry rather than one digit. Unknown ids only get the
     * press feedback.
     */
    public void onClickEnter(final View view) {

        // The tapped view is dimmed to half opacity as press feedback, and the Handler below
        // restores it after 100 ms.
        view.setAlpha(0.5f);

        switch (view.getId()) {

            case R.id.enter_value_1:

                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("1");
                }
                break;

            case R.id.enter_value_2:

                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("2");
                }
                break;

            case R.id.enter_value_3:

                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("3");
                }
                break;

            case R.id.enter_value_4:

                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("4");
                }
                break;

            case R.id.enter_value_5:

                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("5");
                }
                break;

            case R.id.enter_value_6:

                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("6");
                }
                break;

            case R.id.enter_value_7:

                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("7");
                }
                break;

            case R.id.enter_value_8:

                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("8");
                }
                break;

            case R.id.enter_value_0:

                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("0");
                }
                break;

            case R.id.enter_value_erase:
                clearPasscodeInput();
                break;

            default:
                break;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1);
            }
        }, 100);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.fragment_ppasscode);

        if (getResources().getBoolean(R.bool.isAdVisible)) {
            /***********************initialize interstitial ad*******************************/
            try {

                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd = new InterstitialAd(PasswordPPasscodeActivity.this);
                interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
                // The ad starts loading here, so showInterstitialAd only finds it ready if loading
                // has finished by the time the user leaves.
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

        // An exception in this block is swallowed, which leaves any views after the failing lookup
        // unassigned.
        try {
            passcodeBackground = (RelativeLayout) findViewById(R.id.relPinBg);
            // loadWallpaper draws into passcodeBackground, so that view has to be found first.
            loadWallpaper();

            passcodeInput = (EditText) findViewById(R.id.edt_pass_ppasscode);
            // The field is hidden; it serves only as the buffer that drives the watcher, while the
            // pin dots show progress.
            passcodeInput.setVisibility(View.GONE);

            passcodePromptText = (TextView) findViewById(R.id.activity_login_access_code);
            passcodePromptText.setVisibility(View.VISIBLE);

            pinDot1 = (ImageView) findViewById(R.id.pin_code_round1);
            pinDot2 = (ImageView) findViewById(R.id.pin_code_round2);
            pinDot3 = (ImageView) findViewById(R.id.pin_code_round3);
            pinDot4 = (ImageView) findViewById(R.id.pin_code_round4);

            passcodeView = (RelativeLayout) findViewById(R.id.relPPasscodeView);
            key0 = (RelativeLayout) findViewById(R.id.enter_value_0);
            key1 = (RelativeLayout) findViewById(R.id.enter_value_1);
            key2 = (RelativeLayout) findViewById(R.id.enter_value_2);
            key3 = (RelativeLayout) findViewById(R.id.enter_value_3);
            key4 = (RelativeLayout) findViewById(R.id.enter_value_4);
            key5 = (RelativeLayout) findViewById(R.id.enter_value_5);
            key6 = (RelativeLayout) findViewById(R.id.enter_value_6);
            key7 = (RelativeLayout) findViewById(R.id.enter_value_7);
            key8 = (RelativeLayout) findViewById(R.id.enter_value_8);


            // Measured sizes are known only after layout. The listener is never removed, so the
            // sizes are recomputed on every layout pass.
            passcodeView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Sets the container's height to its measured width, making the keypad square.
                    passcodeView.getLayoutParams().height = passcodeView.getMeasuredWidth();

                    // Key 0 gets 35% of the keypad width; for a width of 1000 px it becomes 350 by
                    // 350.
                    int pinButtonWidth = (int) (passcodeView.getMeasuredWidth() * 3.5 / 10);

                    key0.getLayoutParams().width = pinButtonWidth;
                    key0.getLayoutParams().height = pinButtonWidth;

                    Log.e("LockScreenActivity_", "width =  " + passcodeView.getMeasuredWidth());
                    Log.e("LockScreenActivity_", "height =  " + passcodeView.getMeasuredHeight());

                    // The other keys get two thirds of that with integer division, so 350 becomes
                    // 700 / 3 = 233 px square.
                    pinButtonWidth = pinButtonWidth * 2 / 3;

                    key1.getLayoutParams().height = pinButtonWidth;
                    key2.getLayoutParams().height = pinButtonWidth;
                    key3.getLayoutParams().height = pinButtonWidth;
                    key4.getLayoutParams().height = pinButtonWidth;
                    key5.getLayoutParams().height = pinButtonWidth;
                    key6.getLayoutParams().height = pinButtonWidth;
                    key7.getLayoutParams().height = pinButtonWidth;
                    key8.getLayoutParams().height = pinButtonWidth;

                    key1.getLayoutParams().width = pinButtonWidth;
                    key2.getLayoutParams().width = pinButtonWidth;
                    key3.getLayoutParams().width = pinButtonWidth;
                    key4.getLayoutParams().width = pinButtonWidth;
                    key5.getLayoutParams().width = pinButtonWidth;
                    key6.getLayoutParams().width = pinButtonWidth;
                    key7.getLayoutParams().width = pinButtonWidth;
                    key8.getLayoutParams().width = pinButtonWidth;
                }
            });

            // Clearing before the watcher is attached sets the empty dots without running the
            // watcher logic.
            clearPasscodeInput();
            addPasscodeWatcher();

        } catch (Exception e) {

        }
    }
}
