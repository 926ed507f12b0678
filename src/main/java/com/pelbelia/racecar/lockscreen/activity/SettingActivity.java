package com.pelbelia.racecar.lockscreen.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rey.material.widget.Switch;
import com.pelbelia.racecar.lockscreen.R;
import com.pelbelia.racecar.lockscreen.adapter.AdAppAdapter;
import com.pelbelia.racecar.lockscreen.service.LockScreenService;
import com.pelbelia.racecar.lockscreen.util.AdAppsLoader;
import com.pelbelia.racecar.lockscreen.util.ImageUtils;
import com.pelbelia.racecar.lockscreen.util.PreferenceUtils;

import java.io.File;

public class SettingActivity extends PermissionActivity implements View.OnClickListener {

    LinearLayout layoutSetWall;
    LinearLayout layoutLockStyle;
    LinearLayout layoutPasswordStyle;
    LinearLayout layoutSetColor;
    Switch lockSwitch;
    /**
     * 0 means nothing is pending. 1 enables the lock, 2 opens the password style screen and 3
     * opens the lock style screen. onPermissionGranted reads it and onPermissionDenied resets it
     * to 0.
     */
    int pendingAction = 0;              // Action to be performed after having permission.
    /**
     * The switch listener shows the disable dialog only when this is non-zero. While it is 0,
     * setting the switch to off, as updateLockStatus does on every resume, is a no-op rather than
     * a prompt.
     */
    int overlayGranted = 0;             // Set to 1 once the overlay permission check has passed
    /**
     * Compared case-insensitively with "ONN". Any other stored value, including the empty default,
     * counts as inactive.
     */
    String lockStatus = "";             // Lock Status[If 'ONN', Then Lock Screen will be Activated else not]

    private NativeExpressAdView nativeAdView;
    private ImageView selectedColorImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_view);
        // Starts the permission chain on launch with pendingAction still 0. If the overlay check
        // passes, only overlayGranted is set, and later switch-off events can then ask for
        // confirmation.
        requestPhoneStatePermission();

        // Setup Native Ads if needed
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                nativeAdView = (NativeExpressAdView) findViewById(R.id.adViewNative);
                AdRequest adRequest = new AdRequest.Builder().build();
                if (ImageUtils.isNetworkAvailable(this))
                    nativeAdView.setVisibility(View.VISIBLE);
                else
                    nativeAdView.setVisibility(View.GONE);
                nativeAdView.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Load the other/ad apps in the background when a network is available; their icons go
        // through the ImageLoader, which is set up first
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        if (ImageUtils.isNetworkAvailable(this))
            new AdAppsLoader().execute();

        /*
        Find the resources of Linear Layout and assign to LinearLayout variable
         */
        lockSwitch = (Switch) findViewById(R.id.switches_lock);
        layoutSetWall = (LinearLayout) findViewById(R.id.ll_setWall);
        layoutLockStyle = (LinearLayout) findViewById(R.id.ll_setLockStyle);
        layoutPasswordStyle = (LinearLayout) findViewById(R.id.ll_setPasswordStyle);
        layoutSetColor = (LinearLayout) findViewById(R.id.ll_SetColor);
        selectedColorImage = (ImageView) findViewById(R.id.img_SelColor);

        /*
        Set click listner on Linear Layout
         */
        layoutSetWall.setOnClickListener(this);
        layoutLockStyle.setOnClickListener(this);
        layoutPasswordStyle.setOnClickListener(this);
        layoutSetColor.setOnClickListener(this);

        lockSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                // updateLockStatus also fires this listener when it sets the switch. A lock that is
                // already stored as active is only shown, not enabled again.
                if (checked && lockStatus.equalsIgnoreCase("ONN")) return;
                if (checked) {
                    // Switch 'ON':: Lock Screen needs to be enabled
                    pendingAction = 1;
                    requestPhoneStatePermission();
                } else {
                    // Switch 'OFF':: Lock Screen need to be disable
                    if (overlayGranted != 0)
                        showDisableDialog("Disable " + getString(R.string.app_name), "Are you sure about disable lock screen?");
                }
            }
        });
    }

    /**
     * Called once the requested permissions are granted; runs the pending action
     * after the draw overlay permission check
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        // 300 is the request code used by requestPhoneStatePermission. Other codes, such as the
        // storage request's 200, are ignored here.
        if (requestCode == 300) {
            // The pending action runs only once both the phone state permission and the overlay
            // check succeed. If the overlay is still missing, the action stays pending until the
            // next grant callback.
            if (checkOverlayPermission()) {
                // Permission granted
                overlayGranted = 1;
                switch (pendingAction) {
                    case 1: {
                        // Enable Lock Screen when permission is granted
                        PreferenceUtils.putString(getActivityContext(), "lock_status", "ONN");
                        startLockService();
                        updateLockStatus();
                        Toast.makeText(this, "Lock Screen Activated!", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 2: {
                        // Select your favorite password style
                        startActivity(new Intent(this, SelectPasswordStyleActivity.class));
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        break;
                    }
                    case 3: {
                        // Select your favorite Lock Screen style
                        startActivity(new Intent(this, SelectLockStyleActivity.class));
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } else {
                // Permission not granted
                updateLockStatus();
            }
        }
    }

    /**
     * Action will be reset of permission is denied
     */
    @Override
    public void onPermissionDenied(int requestCode) {
        pendingAction = 0;
    }

    /*
    Check the draw overlay permission and ask the user to grant it if missing
     */
    private boolean checkOverlayPermission() {
        boolean granted = true;
        // Overlay permission exists only from API 23 (M). Older devices always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.app_name) + " " + getString(R.string.permission_info_title));
            builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = null;
                    // The outer condition already guarantees API 23 or higher, so the intent is
                    // always non-null at startActivity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    }
                    startActivity(intent);
                }
            });
            builder.show();
            // Returns false right after showing the prompt. The user's answer in system settings
            // is picked up only by a later call.
            granted = false;
        }
        return granted;
    }

    /**
     * Set the display name
     */
    private void initDisplayName() {
        try {
            // An empty stored name is replaced with the default text. A non-empty name is left as
            // it is.
            String displayName = PreferenceUtils.getString(getApplicationContext(), "display_name", "");
            if (displayName.length() == 0)
                PreferenceUtils.putString(getApplicationContext(), "display_name", "Slide to unlock");
        } catch (Exception e) {
            Log.e("SettingActivity_", String.valueOf(e));
            return;
        }
    }

    /**
     * Update the background color
     */
    public void updateBackgroundColor() {
        try {
            // White is the default colour until the picker has saved one.
            selectedColorImage.setBackgroundColor(PreferenceUtils.getInt(getApplicationContext(), "set_color", android.graphics.Color.WHITE));
        } catch (Exception e) {
            Log.e("SettingActivity_", String.valueOf(e));
            return;
        }
    }

    /**
     * Update all the settings
     */
    public void refreshSettings() {
        try {
            initDisplayName();
            updateLockStatus();
            updateBackgroundColor();
        } catch (Exception e) {
            Log.e("SettingActivity_", String.valueOf(e));
            return;
        }
    }

    /**
     * Update current lock status
     */
    public void updateLockStatus() {
        try {
            // getActivityContext is used here, while the colour and name preferences use
            // getApplicationContext.
            lockStatus = PreferenceUtils.getString(getActivityContext(), "lock_status", "");
            if (this.lockStatus.equalsIgnoreCase("ONN"))
                lockSwitch.setChecked(true);
            else {
                lockSwitch.setChecked(false);
                // Hides the lock notification whenever the status is not "ONN", on every refresh.
                ImageUtils.hideLockNotification(this);
            }
        } catch (Exception e) {
            Log.e("SettingActivity_", String.valueOf(e));
            return;
        }
    }

    /**
     * Return Activity context
     */
    public Activity getActivityContext() {
        return SettingActivity.this;
    }

    /**
     * Deletes the temporary photo file if it exists:
     * Then display confirmation popup
     */
    @Override
    public void onBackPressed() {
        // The path must match wherever temp_photo.jpg is written: the app's private files.
        File tempPhotoFile = new File(getFilesDir(), "temp_photo.jpg");
        if (tempPhotoFile.exists())
            tempPhotoFile.delete();

        // Exit application with the exit dialog
        showExitDialog();
    }

    /**
     * Linear Layout Click Listener
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                // Colour and wallpaper run immediately. Lock and password style go through the
                // permission chain via pendingAction.
                case R.id.ll_SetColor: {
                    showColorPicker();
                    break;
                }
                case R.id.ll_setWall: {
                    startActivity(new Intent(this, SelectWallpaperActivity.class));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                }
                case R.id.ll_setLockStyle: {
                    pendingAction = 3;
                    requestPhoneStatePermission();
                    break;
                }
                case R.id.ll_setPasswordStyle: {
                    pendingAction = 2;
                    requestPhoneStatePermission();
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("SettingActivity_", String.valueOf(e));
        }
    }

    /**
     * Destroy the native ad
     */
    @Override
    public void onDestroy() {
        // The ad view stays null when R.bool.isAdVisible is false, hence the guards here and in
        // pause and resume.
        if (nativeAdView != null) {
            nativeAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Pause the native ad
     */
    @Override
    public void onPause() {
        if (nativeAdView != null) {
            nativeAdView.pause();
        }
        super.onPause();
    }

    /**
     * Refresh the settings and resume the native ad
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on resume reflects changes made in the style screens or in system settings,
        // including a revoked status.
        refreshSettings();
        if (nativeAdView != null) {
            nativeAdView.resume();
        }
    }

    /**
     * Start the lock screen service
     */
    public void startLockService() {
        startService(new Intent(this, LockScreenService.class));
    }

    /**
     * Stop the lock screen service
     */
    public void stopLockService() {
        stopService(new Intent(this, LockScreenService.class));
    }

    /**
     * Show the color picker for set the lock screen background
     */
    public void showColorPicker() {
        try {
            ColorPickerDialogBuilder.with(this)
                    .setTitle("Choose color")
                    .initialColor(PreferenceUtils.getInt(getApplicationContext(), "set_color", android.graphics.Color.WHITE))
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(new OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int selectedColor) {
                        }
                    })
                    .setPositiveButton("OK", new ColorPickerClickListener() {
                        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                            // The chosen colour is saved first and then read back by
                            // updateBackgroundColor.
                            PreferenceUtils.putInt(SettingActivity.this.getApplicationContext(), "set_color", selectedColor);
                            SettingActivity.this.updateBackgroundColor();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).build().show();
        } catch (Exception ex) {
            Log.e("SettingActivity_", String.valueOf(ex));
        }
    }

    /**
     * Show the dialog to disable the lock screen
     */
    private void showDisableDialog(String title, String message) {
        try {
            // Create show dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Make the dialog not cancelable
            builder.setCancelable(false);
            // Set title and message for the dialog
            builder.setTitle(title);
            builder.setMessage(message);

            // Positive button event
            builder.setPositiveButton("DISABLE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Stores "OFF" before updateLockStatus, so the switch stays off and the
                    // notification is hidden before the service stops.
                    PreferenceUtils.putString(SettingActivity.this.getActivityContext(), "lock_status", "OFF");
                    updateLockStatus();
                    stopLockService();
                    dialog.dismiss();
                }
            });

            // Negative button event
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel re-reads the stored status, which turns the switch back on if the
                    // lock is still "ONN".
                    updateLockStatus();
                    dialog.dismiss();
                }
            });

            // Create AlertDialog
            AlertDialog dialog = builder.create();

            // Display dialog
            dialog.show();

            // Set positive button color
            Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (btnPositive != null)
                btnPositive.setTextColor(getResources().getColor(R.color.colorRed));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show the redirect dialog
     */
    private void showRedirectDialog(final String url, String title, String message) {
        try {
            // Create dialog and set title, message for this dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);

            // Yes button event of the dialog
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    dialog.dismiss();
                }
            });

            // No button event of the dialog
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            // Create alert dialog and display it
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show exit dialog
     */
    public void showExitDialog() {
        // Create custom dialog object and setup with dialog.xml file
        final Dialog exitDialog = new Dialog(SettingActivity.this, R.style.Dialog_No_Border);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater layoutInflater = LayoutInflater.from(SettingActivity.this);
        View exitView = layoutInflater.inflate(R.layout.dialog_exit, null);

        // Set ListView for other/ad apps
        final ListView listAdApp = (ListView) exitView.findViewById(R.id.listAdApp);
        // Ad apps load asynchronously on launch. If they have not arrived, or there was no
        // network, the list stays empty.
        if (ImageUtils.appList != null)
            listAdApp.setAdapter(new AdAppAdapter(SettingActivity.this, ImageUtils.appList));
        final TextView exitYes = (TextView) exitView.findViewById(R.id.txtExitYes);
        final TextView exitNo = (TextView) exitView.findViewById(R.id.txtExitNo);
        final TextView exitMore = (TextView) exitView.findViewById(R.id.txtExitMore);

        // Yes/No/More Apps click event
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    // Redirect to 'More Apps'
                    case R.id.txtExitMore: {
                        showRedirectDialog(ImageUtils.developerUrl, "More Apps", "Do you want to redirect to our other apps?");
                        break;
                    }
                    // Exit the application
                    case R.id.txtExitYes: {
                        exitDialog.dismiss();
                        finish();
                        break;
                    }
                    // Dismiss the dialog
                    case R.id.txtExitNo: {
                        exitDialog.dismiss();
                        break;
                    }
                }
            }
        };

        // Listener setup with button of dialog
        exitYes.setOnClickListener(onClickListener);
        exitNo.setOnClickListener(onClickListener);
        exitMore.setOnClickListener(onClickListener);
        // Listener setup with ad app list item click
        listAdApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The store link is built from the package text shown in the tapped row, so the
                // row layout must keep txtAdAppPackage.
                TextView txtAppPackage = (TextView) view.findViewById(R.id.txtAdAppPackage);
                TextView txtAppTitle = (TextView) view.findViewById(R.id.txtAdAppTitle);
                String url = "https://play.google.com/store/apps/details?id=" + txtAppPackage.getText().toString();
                showRedirectDialog(url, txtAppTitle.getText().toString(), "Do you want to redirect to this app?");
            }
        });

        // Setup the exit dialog and display it
        exitDialog.setContentView(exitView);
        exitDialog.show();
    }
}
