/*
 * Sets a four-digit keypad PIN in two passes. Keypad buttons append digits to a hidden text field,
 * capped at four. A text watcher fills the matching dot and, at the fourth digit, either keeps the
 * first entry and asks for it again, or compares the second entry with it. A match clears the lock
 * flags, stores the PIN under is_Keypad and leaves; a mismatch shakes the pad and clears the entry
 * while staying on the confirmation pass. The background shows the saved wallpaper, blurred when a
 * radius is stored, and an interstitial ad may show on leaving.
 */
package com.pelbelia.racecar.lockscreen.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pelbelia.racecar.lockscreen.R;
import com.pelbelia.racecar.lockscreen.util.ImageUtils;
import com.pelbelia.racecar.lockscreen.util.PreferenceUtils;

public class PasswordKeypadActivity extends AppCompatActivity {

    /**
     * Four indicator dots, one per entered digit; only clearPin empties them.
     */
    ImageView pinDot1, pinDot2, pinDot3, pinDot4;
    TableLayout padTable;
    private InterstitialAd interstitialAd;
    EditText passwordField;

    /**
     * First entry, kept until the confirmation matches. A mismatch keeps it, so the user retries
     * only the second pass.
     */
    private String firstPin;

    /**
     * 1 while taking the first entry and 2 while taking the confirmation; reset to 1 after a
     * successful save.
     */
    private int pinStep = 1;

    private void addPinWatcher() {
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Runs on every change, including the setText from clearPin. Length 0 falls
                    // through both checks, so clearing inside this callback does nothing further.
                    updatePinDots(passwordField.getText().length());
                    if (passwordField.getText().length() == 4) {
                        // Example: 1234 on the first pass is kept in firstPin and the label asks
                        // for re-entry. Then 1243 shakes and clears, and a later 1234 saves the
                        // PIN.
                        if (pinStep == 2) {
                            if (firstPin.equals(passwordField.getText().toString())) {
                                ImageUtils.clearLockFlags(PasswordKeypadActivity.this);
                                // The PIN is saved as the four digits entered, under is_Keypad.
                                PreferenceUtils.putString(getApplicationContext(), "is_Keypad", passwordField.getText().toString());
                                Toast.makeText(getApplicationContext(), "Pin set successfully", Toast.LENGTH_SHORT).show();
                                pinStep = 1;
                                onBackPressed();
                            } else {
                                shakePinEntry();
                                clearPin();
                            }
                        } else {
                            accessCodeLabel.setText("Re-Enter Passcode");
                            firstPin = passwordField.getText().toString();
                            clearPin();
                            pinStep++;
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        });
    }

    private void showAdIfReady() {
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            // The ad object is created only when isAdVisible is true, so this guard keeps isLoaded
            // off an unassigned field; an ad that has not loaded yet is skipped.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Fills only the dot for the new length and never empties dots, so removing digits relies on
     * clearPin. Lengths outside 1 to 4, such as 0 after clearing, change nothing.
     */
    public void updatePinDots(int length) {
        if (length == 1) {
            pinDot1.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (length == 2) {
            pinDot2.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (length == 3) {
            pinDot3.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (length == 4) {
            pinDot4.setBackgroundResource(R.drawable.pin_code_round_full);
        }
    }

    /**
     * Chooses the background the same way as the lock style preview: the saved Base64 image under
     * set_bit_wallpaper_all, or the bundled one, blurred through ImageUtils when the stored radius
     * is nonzero. backgroundLayout must already be assigned.
     */
    public void applyWallpaper(){
        Bitmap bitmap;
        if (PreferenceUtils.getString(getApplicationContext(),"set_bit_wallpaper_all",null) != null){
            bitmap = ImageUtils.decodeBase64Bitmap(PreferenceUtils.getString(getApplicationContext(),"set_bit_wallpaper_all",null));
        }
        else{
            bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.wb_1);
        }
        float blurRadius = PreferenceUtils.getFloat(getApplicationContext(),"lock_wallpaper_blur_radious",0f);
        if (blurRadius == 0){
            Drawable d = new BitmapDrawable(getResources(), bitmap);
            backgroundLayout.setBackground(d);
        }
        else{
            Drawable d= new BitmapDrawable(getResources(),ImageUtils.blurBitmap(this,bitmap,blurRadius));
            backgroundLayout.setBackground(d);        }
    }


    /**
     * Shakes the whole keypad table to signal a mismatched confirmation.
     */
    public void shakePinEntry() {
        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        padTable.startAnimation(shake);
    }

    /**
     * Empties all four dots and the field. The setText call re-enters the text watcher with length
     * 0, which does nothing.
     */
    public void clearPin() {
        pinDot1.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot2.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot3.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot4.setBackgroundResource(R.drawable.pin_code_round_empty);
        passwordField.setText("");
    }

    RelativeLayout backgroundLayout;

    @Override
    public void onBackPressed() {
        // The ad is shown before super finishes the activity, and the slide-right transition is
        // set after it.
        showAdIfReady();
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    TextView accessCodeLabel;

    /**
     * Handles every keypad button by id. Digits are appended only while fewer than four are
     * present, so a fifth press is ignored, and erase clears the whole entry rather than one
     * digit. The pressed view dims to half opacity and is restored after 100 ms through a Handler
     * on the calling thread's looper.
     */
    public void onClickEnter(final View v) {
        v.setAlpha(0.5F);
        switch (v.getId()) {
            case R.id.enter_value_1:
                if (passwordField.getText().length() < 4) {
                    passwordField.append("1");
                }
                break;
            case R.id.enter_value_2:
                if (passwordField.getText().length() < 4) {
                    passwordField.append("2");
                }
                break;
            case R.id.enter_value_3:
                if (passwordField.getText().length() < 4) {
                    passwordField.append("3");
                }
                break;
            case R.id.enter_value_4:
                if (passwordField.getText().length() < 4) {
                    passwordField.append("4");
                }
                break;
            case R.id.enter_value_5:
                if (passwordField.getText().length() < 4) {
                    passwordField.append("5");
                }
                break;
            case R.id.enter_value_6:
                if (passwordField.getText().length() < 4) {
                    passwordField.append("6");
                }
                break;
            case R.id.enter_value_7:
                if (passwordField.getText().length() < 4) {
                    passwordField.append("7");
                }
                break;
            case R.id.enter_value_8:
                if (passwordField.getText().length() < 4) {
                    passwordField.append("8");
                }
                break;
            case R.id.enter_value_9:
                if (passwordField.getText().length() < 4) {
                    passwordField.append("9");
                }
                break;
            case R.id.enter_value_0:
                if (passwordField.getText().length() < 4) {
                    passwordField.append("0");
                }
                break;
            case R.id.enter_value_erase:
                clearPin();
                break;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1);
            }
        }, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.fragment_keypad_lock);

        // The ad is built and its load started only when the isAdVisible resource is true;
        // failures here are printed, and the screen still opens.
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd = new InterstitialAd(PasswordKeypadActivity.this);
                interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
                interstitialAd.loadAd(adRequest);
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The layout is looked up before applyWallpaper, which sets its background.
            backgroundLayout = (RelativeLayout) findViewById(R.id.relKeypadBg);
            applyWallpaper();

            passwordField = (EditText) findViewById(R.id.keypad_edt_pass);
            // The field stays hidden, so digits reach it only through onClickEnter.
            passwordField.setVisibility(View.GONE);
            padTable = (TableLayout) findViewById(R.id.activity_keypad_login_pad_table_layout);
            accessCodeLabel = (TextView) findViewById(R.id.activity_keypad_login_access_code);
            accessCodeLabel.setVisibility(View.VISIBLE);
            pinDot1 = (ImageView) findViewById(R.id.pin_code_round1);
            pinDot2 = (ImageView) findViewById(R.id.pin_code_round2);
            pinDot3 = (ImageView) findViewById(R.id.pin_code_round3);
            pinDot4 = (ImageView) findViewById(R.id.pin_code_round4);

            // Resetting before addPinWatcher means this first clear does not pass through the
            // watcher.
            clearPin();

            addPinWatcher();

        } catch (Exception ignore) {

        }
    }
}
